/*
 * Chooses QUIT, reached by UP wrapping from the first entry, and checks that the loop thread ends
 * and the emulator no longer holds this MIDlet as current.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
{
  @Test
  public void quitInTheMainMenuEndsTheMidlet()
  {
    GameHarness.startAtMenu();
    GameHarness.press(GameHarness.key(Canvas.UP));
    assertEquals("QUIT", SpaceRacerScreen.menuLabels[SpaceRacerScreen.menuSelection]);
    GameHarness.press(GameHarness.key(Canvas.FIRE));
    GameHarness.waitFor("the loop to end", () -> !SpaceRacerScreen.thread.isAlive());
    assertNotSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
  }
}
