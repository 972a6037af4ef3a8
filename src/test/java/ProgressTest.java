/*
 * Wins on the first planet to unlock a second, checks that a win on the second keeps the count at
 * 2, then clears the count in memory and reruns init to see it come back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ProgressTest
{
  @Test
  public void aFirstPlaceUnlocksTheNextPlanetAndTheNextStartReadsItBack()
  {
    GameHarness.startAtMenu();
    GameHarness.startRace();
    GameHarness.waitForStart();
    GameHarness.finishAhead();
    assertEquals("YOU WIN!", SpaceRacerScreen.message);
    GameHarness.waitForMode(2);
    assertEquals(2, SpaceRacerScreen.subMode);
    assertEquals(2, SpaceRacerScreen.trackCount);
    GameHarness.press(GameHarness.key(Canvas.FIRE));
    GameHarness.waitForMode(3);
    GameHarness.waitForStart();
    GameHarness.finishAhead();
    GameHarness.waitForMode(2);
    assertEquals(2, SpaceRacerScreen.trackCount);

    // With both saveData[2] and trackCount zeroed or reset, init must restore 2 from what the wins
    // stored.
    SpaceRacerScreen.saveData[2] = 0;
    SpaceRacerScreen.trackCount = 1;
    SpaceRacerScreen.init();
    assertEquals(2, SpaceRacerScreen.trackCount);
  }
}
