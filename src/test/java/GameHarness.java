import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless mode on its 240x320 device and drives it through
 * the canvas, as the host does for a player.
 */
public class GameHarness
{
  public static void start()
  {
    Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "MainMidlet"});
    waitFor("the game loop", () -> MainMidlet.screen != null && SpaceRacerScreen.gfx != null);
  }

  /** Starts the game and ends its loop, so that nothing but the test draws or reads keys. */
  public static void startStill()
  {
    start();
    SpaceRacerScreen.looping = false;
    waitFor("the loop to end", () -> !SpaceRacerScreen.thread.isAlive());
  }

  public static void waitFor(String what, BooleanSupplier condition)
  {
    waitFor(what, 15000, condition);
  }

  public static void waitFor(String what, long timeout, BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + timeout;
    while(!condition.getAsBoolean())
    {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      sleep(10);
    }
  }

  public static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch(InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }

  public static int key(int gameAction)
  {
    return MainMidlet.screen.getKeyCode(gameAction);
  }

  /** Presses a key code and releases it once the frame that reads it has passed. */
  public static void press(int keyCode)
  {
    MainMidlet.screen.keyPressed(keyCode);
    sleep(150);
    MainMidlet.screen.keyReleased(keyCode);
  }

  public static void command(Command c)
  {
    MainMidlet.screen.commandAction(c, MainMidlet.screen);
    sleep(150);
  }

  /** Waits until a mode is shown, its loads are done and no fade is running. */
  public static void waitForMode(int mode)
  {
    waitFor("mode " + mode, () -> SpaceRacerScreen.mode == mode && SpaceRacerScreen.modeInited[mode]
      && !ResourceLoader.batching && SpaceRacerScreen.pendingMode == 0);
  }

  /** Starts the game and passes the intro to the main menu. */
  public static void startAtMenu()
  {
    start();
    waitFor("the title", () -> SpaceRacerScreen.introStage == 2 && SpaceRacerScreen.titleImage != null);
    press(key(Canvas.FIRE));
    waitForMode(2);
  }

  /** From the main menu, starts a race on the first track. */
  public static void startRace()
  {
    press(key(Canvas.FIRE));
    waitFor("track select", () -> SpaceRacerScreen.subMode == 2);
    press(key(Canvas.FIRE));
    waitForMode(3);
  }

  public static void waitForStart()
  {
    waitFor("the start", () -> SpaceRacerScreen.countdownTimer <= 0);
  }

  /** Puts the player a few steps before the end of the third lap and waits for the finish. */
  public static void finishAhead()
  {
    SpaceRacerScreen.player.distRemainder = (3 * SpaceRacerScreen.totalLength - 30) * 100;
    waitFor("the finish", () -> SpaceRacerScreen.finishTimer > 0);
  }
}
