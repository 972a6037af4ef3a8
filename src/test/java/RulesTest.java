/*
 * Checks game rules with the loop stopped, so that only the test reads and writes pressedKeys and
 * saveData: menu navigation, speed limits, step counting and the record store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
  /**
   * Bit masks in pressedKeys as navigateMenu reads them; CONFIRM is bit 21.
   */
  private static final int UP = 4, DOWN = 8, FIRE = 16, CONFIRM = 1 << 21;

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
    // A confirmed choice returns -(selection + 1), so FIRE on entry 2 gives -3 and CONFIRM on
    // entry 0 gives -1, and the keys are consumed.
    assertEquals(-3, navigate(FIRE, 2, 4));
    assertEquals(0, SpaceRacerScreen.pressedKeys);
    assertEquals("a confirmed first entry stays apart from a plain 0", -1, navigate(CONFIRM, 0, 4));
  }

  @Test
  public void speedsStayInsideTheirLimits()
  {
    Fish fish = new Fish();
    fish.setCruiseSpeed(10);
    // Cruise speed is held to 25..100 and speed to 1..100, so 10 becomes 25 and 200 becomes 100.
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
  public void stepsCountPerHundredOfSpeedAndAStoppedRacerKeepsItsLastCount()
  {
    Fish fish = new Fish();
    fish.setCruiseSpeed(50);
    fish.setSpeed(50);
    // advance returns speed * time / 100 steps: 50 * 40 / 100 = 20 and 50 * 60 / 100 = 30, and
    // stepTotal sums them.
    assertEquals(20, fish.advance(40));
    assertEquals(30, fish.advance(60));
    assertEquals(50, fish.stepTotal);
    fish.stop();
    assertEquals(0, fish.advance(40));
    assertEquals("a stopped racer keeps its last step count", 30, fish.stepDelta);
  }

  @Test
  public void theFirstRunStoresTheDefaultsAndARecordRoundTrips() throws Exception
  {
    // With the store deleted, the next load is a first run: it must return false and store the
    // current saveData, here 5, as the defaults.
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
