/*
 * Starts a quick race from the second menu entry and checks that it picks a planet from 0 to 7
 * whose low two bits give the track, and that winning returns to the menu list with nothing
 * unlocked.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuickRaceTest
{
  @Test
  public void aQuickRaceOnARandomPlanetReturnsToTheMenuAndUnlocksNothing()
  {
    GameHarness.startAtMenu();
    GameHarness.press(GameHarness.key(Canvas.DOWN));
    GameHarness.press(GameHarness.key(Canvas.FIRE));
    GameHarness.waitForMode(3);
    int planet = SpaceRacerScreen.trackSelection;
    assertTrue(planet >= 0 && planet < 8);
    assertEquals(planet & 3, SpaceRacerScreen.trackIndex);
    GameHarness.waitForStart();
    GameHarness.finishAhead();
    assertEquals("YOU WIN!", SpaceRacerScreen.message);
    GameHarness.waitForMode(2);
    assertEquals(0, SpaceRacerScreen.subMode);
    assertEquals(1, SpaceRacerScreen.trackCount);
    assertEquals(1, SpaceRacerScreen.saveData[2]);
  }
}
