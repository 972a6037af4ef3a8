/*
 * Opens help from the main menu and checks its scroll offset under held keys: UP at the top keeps
 * it at 0, held DOWN raises it until it stops, held UP brings it back to 0, and Back leaves help.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest
{
  private static int settledScroll()
  {
    // The array lets the lambda keep the previous reading; -1 is never an offset, so at least two
    // reads 400 ms apart are taken before the offset counts as settled.
    int[] last = {-1};
    GameHarness.waitFor("the scrolling to stop", () -> {
      int seen = last[0];
      last[0] = SpaceRacerScreen.helpScroll;
      GameHarness.sleep(400);
      return seen == last[0];
    });
    return last[0];
  }

  @Test
  public void holdingDownScrollsUntilTheLastLineShowsAndUpScrollsBack()
  {
    GameHarness.startAtMenu();
    GameHarness.press(GameHarness.key(Canvas.DOWN));
    GameHarness.press(GameHarness.key(Canvas.DOWN));
    GameHarness.press(GameHarness.key(Canvas.FIRE));
    assertEquals(1, SpaceRacerScreen.subMode);
    int up = GameHarness.key(Canvas.UP);
    GameHarness.press(up);
    assertEquals("up at the top stays there", 0, SpaceRacerScreen.helpScroll);

    int down = GameHarness.key(Canvas.DOWN);
    MainMidlet.screen.keyPressed(down);
    GameHarness.waitFor("scrolling", () -> SpaceRacerScreen.helpScroll > 0);
    int end = settledScroll();
    // The text runs about seventy pixels past its area, at 16 ms a pixel.
    assertTrue(end > 800 && end < 1600);
    MainMidlet.screen.keyReleased(down);

    MainMidlet.screen.keyPressed(up);
    GameHarness.waitFor("scrolling back", () -> SpaceRacerScreen.helpScroll == 0);
    MainMidlet.screen.keyReleased(up);
    GameHarness.command(SpaceRacerScreen.cmdBack);
    assertEquals(0, SpaceRacerScreen.subMode);
  }
}
