/*
 * Quits during a running race: the prompt must freeze the player's step total, No must let the
 * race go on, and Quit then Yes must fade back to the main menu list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LeaveRaceTest
{
  @Test
  public void quitAsksFirstNoGoesOnAndYesReturnsToTheMenu()
  {
    GameHarness.startAtMenu();
    GameHarness.startRace();
    GameHarness.waitForStart();
    GameHarness.command(SpaceRacerScreen.cmdQuit);
    assertTrue(SpaceRacerScreen.exitConfirm);
    int steps = SpaceRacerScreen.player.stepTotal;
    // 300 ms spans several frames, so an unchanged step total shows that the prompt stopped the
    // race.
    GameHarness.sleep(300);
    assertEquals("the prompt freezes the race", steps, SpaceRacerScreen.player.stepTotal);

    GameHarness.command(SpaceRacerScreen.cmdNo);
    assertFalse(SpaceRacerScreen.exitConfirm);
    GameHarness.waitFor("the race to go on", () -> SpaceRacerScreen.player.stepTotal > steps);

    GameHarness.command(SpaceRacerScreen.cmdQuit);
    GameHarness.command(SpaceRacerScreen.cmdYes);
    GameHarness.waitForMode(2);
    assertEquals(0, SpaceRacerScreen.subMode);
  }
}
