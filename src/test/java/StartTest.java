/*
 * Follows the intro in mode 5: a first picture held more than 1.5 s, a second at stage 1, then the
 * title at stage 2, which waits for a key; LEFT fades to the main menu list of four entries.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
  @Test
  public void introShowsThePicturesThenTheTitleAndAnyKeyFadesToTheMenu()
  {
    GameHarness.start();
    assertEquals(5, SpaceRacerScreen.mode);
    GameHarness.waitFor("the first picture", () -> SpaceRacerScreen.bgImage != null);
    Image first = SpaceRacerScreen.bgImage;
    long shown = System.currentTimeMillis();
    GameHarness.waitFor("the logo", () -> SpaceRacerScreen.bgImage != first);
    assertTrue(System.currentTimeMillis() - shown > 1500);
    assertEquals(1, SpaceRacerScreen.introStage);
    GameHarness.waitFor("the title", () -> SpaceRacerScreen.introStage == 2 && SpaceRacerScreen.titleImage != null);
    GameHarness.sleep(300);
    assertEquals("the title waits for a key", 5, SpaceRacerScreen.mode);
    GameHarness.press(GameHarness.key(Canvas.LEFT));
    GameHarness.waitForMode(2);
    assertEquals(0, SpaceRacerScreen.subMode);
    assertEquals(4, SpaceRacerScreen.menuCount);
  }
}
