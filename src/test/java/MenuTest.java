/*
 * Checks main-menu navigation over four entries: UP from the first wraps to the last, DOWN wraps
 * back to the first, and the Select command on HELP opens subMode 1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest
{
  @Test
  public void upAndDownWrapAndSelectConfirms()
  {
    GameHarness.startAtMenu();
    assertEquals(0, SpaceRacerScreen.menuSelection);
    GameHarness.press(GameHarness.key(Canvas.UP));
    assertEquals("up at the top wraps to QUIT", 3, SpaceRacerScreen.menuSelection);
    GameHarness.press(GameHarness.key(Canvas.DOWN));
    assertEquals(0, SpaceRacerScreen.menuSelection);
    // From entry 0, two DOWN presses reach index 2.
    GameHarness.press(GameHarness.key(Canvas.DOWN));
    GameHarness.press(GameHarness.key(Canvas.DOWN));
    assertEquals("HELP", SpaceRacerScreen.menuLabels[SpaceRacerScreen.menuSelection]);
    GameHarness.command(SpaceRacerScreen.cmdSelect);
    assertEquals(1, SpaceRacerScreen.subMode);
  }
}
