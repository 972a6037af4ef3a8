/*
 * Runs one race through ordered tests that share the player and the running loop; the a to d
 * prefixes fix the order, each test puts the ship back near the centre for the next, and the last
 * ends the race. Positions are written in the game's shifted form, value << 8.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/** The rules of a running race, on the first planet. The last test finishes the race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest
{
  /**
   * Set once before all tests, since every test acts on this same race.
   */
  private static Fish player;

  @BeforeClass
  public static void startRace()
  {
    GameHarness.startAtMenu();
    GameHarness.startRace();
    GameHarness.waitForStart();
    player = SpaceRacerScreen.player;
  }

  @Test
  public void a_flyingOutPastTheWallStopsTheShipAndShakesTheView()
  {
    GameHarness.waitFor("full speed", () -> SpaceRacerScreen.crashTimer <= 0 && player.speed > 30);
    // A frame at the centre saves a spot to return to.
    player.posX = 0;
    GameHarness.sleep(100);
    // Jumping from the saved centre spot straight past x = 95 must count as a wall hit, not as a
    // scrape.
    player.posX = 95 << 8;
    GameHarness.waitFor("the wall", () -> SpaceRacerScreen.crashTimer > 0);
    GameHarness.sleep(100);
    assertEquals(0, player.speed);
    assertTrue("the ship is put back inside", player.posX < 95 << 8);
    GameHarness.waitFor("the shake", () -> SpaceRacerScreen.cameraShift != 0);
  }

  @Test
  public void b_scrapingTheRingSlowsTheShip()
  {
    GameHarness.waitFor("full speed again", 20000, () -> SpaceRacerScreen.crashTimer <= 0 && player.speed == player.cruiseSpeed);
    int cruise = player.cruiseSpeed;
    int side = SpaceRacerScreen.ringX[3] > 0 ? -1 : 1;
    // The ship is put back at x = ±86 on every poll so that it holds that spot across frames; it
    // must fall more than 6 below cruise.
    GameHarness.waitFor("a slower ship", () -> {
      player.posX = side * 86 << 8;
      player.posY = 0;
      return player.speed < cruise - 6;
    });
    assertTrue("scraping is no wall hit", SpaceRacerScreen.crashTimer <= 0);
    player.posX = 0;
  }

  @Test
  public void c_aPowerUpFromATriggerRowGivesBurst()
  {
    // The test reads element 0 as the power-up's presence and elements 1 and 2 as the spot to fly
    // to.
    GameHarness.waitFor("a power-up", 20000, () -> SpaceRacerScreen.bursts[0][0] != 0);
    int[] burst = SpaceRacerScreen.bursts[0];
    // A power-up that passes by is dropped, and the next trigger row fills the slot again.
    GameHarness.waitFor("BURST", 20000, () -> {
      player.posX = burst[1];
      player.posY = burst[2];
      return "BURST".equals(SpaceRacerScreen.message);
    });
    assertEquals(0, burst[0]);
    // Collecting BURST lifts cruise speed to 100, the cap that setCruiseSpeed keeps.
    assertEquals(100, player.cruiseSpeed);
    assertTrue(SpaceRacerScreen.boostTimer > 0);
    player.posX = 0;
    player.posY = 0;
  }

  @Test
  public void d_aLostRaceUnlocksNothing()
  {
    Fish leader = SpaceRacerScreen.racers[1];
    // Racer 1 is set 200 steps past three laps before the player finishes, so the player can only
    // place second.
    leader.distRemainder = (3 * SpaceRacerScreen.totalLength + 200) * 100;
    GameHarness.sleep(100);
    GameHarness.finishAhead();
    assertEquals("YOU LOSE", SpaceRacerScreen.message);
    assertEquals(2, SpaceRacerScreen.finalPosition);
    GameHarness.waitForMode(2);
    assertEquals(2, SpaceRacerScreen.subMode);
    // A second place leaves the unlocked count at one.
    assertEquals(1, SpaceRacerScreen.trackCount);
  }
}
