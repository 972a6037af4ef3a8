/*
 * Builds small indexed images with PngEncoder and checks every pixel: index 0 comes out
 * transparent, flips mirror rows or columns, a transpose swaps the sides, and ResourceLoader
 * splits a sheet into frames and applies a palette entry. The host must run first so that Image
 * can be created.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PngEncoderTest
{
  private static final int CLEAR = 0, RED = 0xffff0000, BLUE = 0xff0000ff;
  /**
   * Three RGB entries: index 0 black, 1 red, 2 blue.
   */
  private static final byte[] PALETTE = {0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255};

  @BeforeClass
  public static void startHost()
  {
    GameHarness.start();
  }

  /**
   * Feeds w*h row-major indices row by row, then transposes before any flip; bit 0 of flips
   * mirrors columns and bit 1 mirrors rows.
   */
  private static Image encode(int w, int h, byte[] pixels, boolean transpose, int flips)
  {
    PngEncoder.begin(w, h, 3);
    PngEncoder.setPalette(PALETTE, 0);
    for(int row = 0; row < h; row++)
      PngEncoder.setRow(pixels, row * w, row);
    if(transpose)
      PngEncoder.transpose();
    if((flips & 1) != 0)
      PngEncoder.flipHorizontal();
    if((flips & 2) != 0)
      PngEncoder.flipVertical();
    return PngEncoder.toImage();
  }

  private static void assertPixels(Image image, int w, int h, int... expected)
  {
    assertEquals(w, image.getWidth());
    assertEquals(h, image.getHeight());
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    for(int i = 0; i < rgb.length; i++)
      assertEquals("pixel " + i, expected[i], rgb[i] >>> 24 == 0 ? CLEAR : rgb[i]);
  }

  private static final byte[] PIXELS = {1, 2, 0, 2, 1, 1};

  @Test
  public void encodesIndexedPixelsWithIndexZeroTransparent()
  {
    assertPixels(encode(3, 2, PIXELS, false, 0), 3, 2, RED, BLUE, CLEAR, BLUE, RED, RED);
  }

  @Test
  public void flipsMirrorRowsAndColumnsAndTransposeSwapsThem()
  {
    // Mirroring columns turns rows 1 2 0 and 2 1 1 into 0 2 1 and 1 1 2.
    assertPixels(encode(3, 2, PIXELS, false, 1), 3, 2, CLEAR, BLUE, RED, RED, RED, BLUE);
    // A transpose swaps the sides, and flips apply after it.
    assertPixels(encode(3, 2, PIXELS, true, 0), 2, 3, RED, BLUE, BLUE, RED, CLEAR, RED);
    // The transposed rows are (1,2), (2,1), (0,1); flipping both ways reverses all six, giving RED
    // CLEAR RED BLUE BLUE RED.
    assertPixels(encode(3, 2, PIXELS, true, 3), 2, 3, RED, CLEAR, RED, BLUE, BLUE, RED);
  }

  @Test
  public void aSheetSplitsIntoFramesAndAPaletteEntryOverridesItsColours()
  {
    // Entry 0: a 4x1 sheet of two colours, split into two 2x1 frames. Entry 1: a palette whose
    // colour 1 is blue.
    ResourceLoader.preloaded = new byte[]{2, 0, 11, 0, 4, 0, 1, 0, 2, 0, 0, 0, 0, 0, 0,
      (byte) 255, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, (byte) 255};
    Image[] frames = ResourceLoader.loadImageStrip(0, 2, 1, 1);
    assertEquals(2, frames.length);
    assertPixels(frames[0], 2, 1, RED, RED);
    assertPixels(frames[1], 2, 1, RED, CLEAR);
    ResourceLoader.setPalette(1);
    Image blue = ResourceLoader.loadFrame(0, 4);
    ResourceLoader.clearPalette();
    assertPixels(blue, 1, 4, BLUE, BLUE, CLEAR, BLUE);
  }
}
