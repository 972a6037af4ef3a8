/*
 * Pauses and resumes the MIDlet through the emulator's host access during a race, and checks that
 * the step total holds while paused, rises after startApp, and that the same screen and loop
 * thread carry on.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest
{
  @Test
  public void aPausedRaceStandsStillAndGoesOnAfterTheResume() throws Exception
  {
    GameHarness.startAtMenu();
    GameHarness.startRace();
    GameHarness.waitForStart();
    SpaceRacerScreen screen = MainMidlet.screen;
    Thread loop = SpaceRacerScreen.thread;
    MIDletAccess host = MIDletBridge.getMIDletAccess(MainMidlet.instance);

    host.pauseApp();
    // The 100 ms lets a frame already under way finish before the count is taken.
    GameHarness.sleep(100);
    int steps = SpaceRacerScreen.player.stepTotal;
    GameHarness.sleep(500);
    assertEquals(steps, SpaceRacerScreen.player.stepTotal);

    host.startApp();
    GameHarness.waitFor("the race to go on", () -> SpaceRacerScreen.player.stepTotal > steps);
    assertSame(screen, MainMidlet.screen);
    assertSame(loop, SpaceRacerScreen.thread);
  }
}
