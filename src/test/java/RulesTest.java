import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
  private static final int UP = 4, DOWN = 8, FIRE = 16, CONFIRM = 1 << 21, CANCEL = 1 << 22;

  @BeforeClass
  public static void startHost()
  {
    GameHarness.startStill();
  }

  private static int navigate(int keys, int selection, int count)
  {
    SpaceRacerScreen.pressedKeys = keys;
    return SpaceRacerScreen.navigateMenu(selection, count);
  }

  @Test
  public void navigateMenuWrapsBothWaysAndConfirmsWithFireOrSelect()
  {
    assertEquals(3, navigate(UP, 0, 4));
    assertEquals(0, SpaceRacerScreen.pressedKeys);
    assertEquals(0, navigate(DOWN, 3, 4));
    assertEquals(2, navigate(DOWN, 1, 4));
    assertEquals(1, navigate(0, 1, 4));
    assertEquals(-3, navigate(FIRE, 2, 4));
    assertEquals(0, SpaceRacerScreen.pressedKeys);
    assertEquals("a confirmed first entry stays apart from a plain 0", -1, navigate(CONFIRM, 0, 4));
    assertEquals(0, navigate(DOWN, 0, 1));
  }

  @Test
  public void keysAddUpInTheMaskAndCommandsReplaceIt()
  {
    SpaceRacerScreen screen = MainMidlet.screen;
    assertEquals(0, screen.gameActionToMask(0));
    assertEquals(1 << 9, screen.gameActionToMask(Canvas.KEY_NUM0));
    assertEquals(1 << 20, screen.gameActionToMask(Canvas.KEY_POUND));
    SpaceRacerScreen.pressedKeys = 0;
    screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
    screen.keyPressed(Canvas.KEY_NUM9);
    assertTrue((SpaceRacerScreen.pressedKeys & 1) != 0);
    assertTrue((SpaceRacerScreen.pressedKeys & 1 << 18) != 0);
    screen.keyReleased(screen.getKeyCode(Canvas.LEFT));
    assertEquals(0, SpaceRacerScreen.pressedKeys & 1);
    assertTrue("other held keys stay", (SpaceRacerScreen.pressedKeys & 1 << 18) != 0);
    screen.commandAction(SpaceRacerScreen.cmdYes, screen);
    assertEquals(CONFIRM, SpaceRacerScreen.pressedKeys);
    screen.commandAction(SpaceRacerScreen.cmdBlank, screen);
    assertEquals(CANCEL, SpaceRacerScreen.pressedKeys);
  }

  @Test
  public void speedsStayInsideTheirLimits()
  {
    Fish fish = new Fish();
    fish.setCruiseSpeed(10);
    assertEquals(25, fish.cruiseSpeed);
    fish.setCruiseSpeed(200);
    assertEquals(100, fish.cruiseSpeed);
    fish.setSpeed(150);
    assertEquals(100, fish.speed);
    fish.setSpeed(-5);
    assertEquals("only stop() halts", 1, fish.speed);
    fish.setSpeed(80);
    fish.setCruiseSpeed(60);
    assertEquals("a lower cruise speed pulls the speed down", 60, fish.speed);
    fish.stop();
    assertEquals(0, fish.speed);
  }

  @Test
  public void stepsCountPerHundredAndTimersCarryTheirRemainder()
  {
    Fish fish = new Fish();
    fish.setCruiseSpeed(50);
    fish.setSpeed(50);
    assertEquals(20, fish.advance(40));
    assertEquals(30, fish.advance(60));
    assertEquals(50, fish.stepTotal);
    fish.stop();
    assertEquals(0, fish.advance(40));
    assertEquals("a stopped racer keeps its last step count", 30, fish.stepDelta);

    SpaceRacerScreen.frameDelta = 300;
    fish.accelerate(1);
    assertEquals(50, fish.cruiseSpeed);
    fish.accelerate(1);
    assertEquals("600 ms hold one whole 500 ms", 51, fish.cruiseSpeed);
    SpaceRacerScreen.frameDelta = 170;
    fish.setSpeed(40);
    fish.speedUp(3);
    assertEquals("170 ms hold two whole 80 ms", 46, fish.speed);
    fish.slowDown(3);
    assertEquals(40, fish.speed);
  }

  @Test
  public void theFirstRunStoresTheDefaultsAndARecordRoundTrips() throws Exception
  {
    RecordStore.deleteRecordStore("cosmo");
    SpaceRacerScreen.saveData[2] = 5;
    assertFalse("a first run has nothing to read", GameCanvas.loadRecord());
    SpaceRacerScreen.saveData[2] = 0;
    assertTrue(GameCanvas.loadRecord());
    assertEquals("the first run stored the defaults", 5, SpaceRacerScreen.saveData[2]);
    SpaceRacerScreen.saveData[2] = 7;
    GameCanvas.saveRecord();
    SpaceRacerScreen.saveData[2] = 0;
    assertTrue(GameCanvas.loadRecord());
    assertEquals(7, SpaceRacerScreen.saveData[2]);
    assertEquals(4, SpaceRacerScreen.saveData.length);
  }
}
