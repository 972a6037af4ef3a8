import static org.junit.Assert.*;

import org.junit.Test;

public class LoadingTest
{
  @Test
  public void theMenuBatchDecodesTheMenuShipAndEffectsWithProgress()
  {
    GameHarness.startAtMenu();
    // Effects 4, ship 55 and menu 3 cost units; every decoded image or strip is one step.
    assertEquals(62, ResourceLoader.totalCost);
    assertEquals(4 + 3 + 4 * 13, ResourceLoader.loadStep);
    assertEquals(240, SpaceRacerScreen.menuBackground.getWidth());
    assertEquals(60, SpaceRacerScreen.speedBar.getWidth());
    assertEquals(32, SpaceRacerScreen.playerImages[0][1][2].getWidth());
    assertEquals(8, SpaceRacerScreen.racerSprites[1][4][2][0].getWidth());
    assertNull(ResourceLoader.loadBytes("/none"));
  }
}
