import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LoadingTest
{
  private static int pixel(Image image)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  public void theMenuBatchDecodesTheMenuShipAndEffectsWithProgress()
  {
    GameHarness.startAtMenu();
    // Effects 4, ship 55 and menu 3 cost units; every decoded image or strip is one step.
    assertEquals(62, ResourceLoader.totalCost);
    assertEquals(4 + 3 + 4 * 13, ResourceLoader.loadStep);
    assertEquals(240, SpaceRacerScreen.menuBackground.getWidth());
    assertEquals(6, SpaceRacerScreen.positionMarkers.length);
    assertEquals(5, SpaceRacerScreen.shadowImages.length);
    assertEquals(60, SpaceRacerScreen.lapBar.getWidth());
    assertEquals(0xfa7800, pixel(SpaceRacerScreen.lapBar));
    Image player = SpaceRacerScreen.playerImages[0][1][2];
    assertEquals(32, player.getWidth());
    assertEquals(24, player.getHeight());
    // Each racer takes its colours from its own palette entry.
    assertEquals(0xff3c3c, pixel(SpaceRacerScreen.racerSprites[0][0][1][0]));
    assertEquals(0xffff3c, pixel(SpaceRacerScreen.racerSprites[3][2][0][1]));
    assertEquals(8, SpaceRacerScreen.racerSprites[1][4][2][0].getWidth());
  }
}
