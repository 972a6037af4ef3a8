/*
 * Checks that a first run lists one planet and Back leaves track select, and that with three
 * planets UP wraps to the third, whose race sets lastTrack to 3 and trackIndex to 2.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TrackSelectTest
{
  @Test
  public void listsTheUnlockedPlanetsAndStartsARaceOnTheChosenOne()
  {
    GameHarness.startAtMenu();
    assertEquals("a first run unlocks one planet", 1, SpaceRacerScreen.trackCount);
    GameHarness.press(GameHarness.key(Canvas.FIRE));
    assertEquals(2, SpaceRacerScreen.subMode);
    GameHarness.command(SpaceRacerScreen.cmdBack);
    assertEquals(0, SpaceRacerScreen.subMode);

    SpaceRacerScreen.trackCount = 3;
    GameHarness.press(GameHarness.key(Canvas.FIRE));
    GameHarness.press(GameHarness.key(Canvas.UP));
    assertEquals("up at the top wraps to the last planet", 2, SpaceRacerScreen.trackSelection);
    GameHarness.press(GameHarness.key(Canvas.FIRE));
    GameHarness.waitForMode(3);
    // lastTrack is one above the chosen index.
    assertEquals(3, SpaceRacerScreen.lastTrack);
    assertEquals(2, SpaceRacerScreen.trackIndex);
  }
}
