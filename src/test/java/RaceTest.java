/*
 * Plays one full race on the first track: the countdown holds every racer still, LEFT and key 3
 * move the ship, the track curves, the lap messages come in order, and the finish message matches
 * the final place before track select returns.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest
{
  /**
   * A race runs far longer than the harness's default 15 s wait, so each message gets 60 s.
   */
  private static void waitForMessage(String message)
  {
    GameHarness.waitFor(message, 60000, () -> message.equals(SpaceRacerScreen.message));
  }

  @Test
  public void aRaceCountsDownRunsThreeLapsAndReturnsToTrackSelect()
  {
    GameHarness.startAtMenu();
    GameHarness.startRace();
    Fish player = SpaceRacerScreen.player;
    assertTrue(SpaceRacerScreen.segmentCount > 1);

    waitForMessage("3");
    int held = player.stepTotal;
    int racerHeld = SpaceRacerScreen.racers[2].stepTotal;
    waitForMessage("2");
    waitForMessage("1");
    assertEquals("the countdown holds the player", held, player.stepTotal);
    assertEquals("and the racers", racerHeld, SpaceRacerScreen.racers[2].stepTotal);
    waitForMessage("START!");
    GameHarness.waitFor("the countdown to end", () -> SpaceRacerScreen.countdownTimer <= 0);
    int start = player.stepTotal;
    int racerStart = SpaceRacerScreen.racers[0].stepTotal;
    // Holding LEFT for 300 ms must move x by more than 1024, that is 4 << 8.
    int x = player.posX;
    MainMidlet.screen.keyPressed(GameHarness.key(Canvas.LEFT));
    GameHarness.sleep(300);
    MainMidlet.screen.keyReleased(GameHarness.key(Canvas.LEFT));
    assertTrue("left steers left", player.posX < x - 1024);
    int y = player.posY;
    GameHarness.press(Canvas.KEY_NUM3);
    assertTrue("3 steers up", player.posY > y);
    assertTrue(player.stepTotal > start);
    assertTrue(SpaceRacerScreen.racers[0].stepTotal > racerStart);
    assertTrue(SpaceRacerScreen.hudWidth > 0);

    // Waits up to 30 s for a frame in which both track offsets are off zero.
    GameHarness.waitFor("a curve", 30000, () -> SpaceRacerScreen.trackPosX != 0 && SpaceRacerScreen.trackPosY != 0);
    waitForMessage("2 LAPS LEFT!");
    assertEquals(1, SpaceRacerScreen.lapIndex);
    waitForMessage("FINAL LAP!");
    GameHarness.waitFor("the finish", 60000, () -> SpaceRacerScreen.finishTimer > 0);
    assertEquals(SpaceRacerScreen.finalPosition == 1 ? "YOU WIN!" : "YOU LOSE", SpaceRacerScreen.message);
    GameHarness.waitForMode(2);
    assertEquals(2, SpaceRacerScreen.subMode);
  }
}
