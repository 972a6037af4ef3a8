import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PngEncoderTest
{
  private static final int CLEAR = 0, RED = 0xffff0000, BLUE = 0xff0000ff;
  private static final byte[] PALETTE = {0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255};

  @BeforeClass
  public static void startHost()
  {
    GameHarness.start();
  }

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
  public void flipsMirrorRowsAndColumns()
  {
    assertPixels(encode(3, 2, PIXELS, false, 1), 3, 2, CLEAR, BLUE, RED, RED, RED, BLUE);
    assertPixels(encode(1, 3, new byte[]{1, 0, 2}, false, 2), 1, 3, BLUE, CLEAR, RED);
  }

  @Test
  public void transposeSwapsTheSidesAndFlipsApplyAfterIt()
  {
    assertPixels(encode(3, 2, PIXELS, true, 0), 2, 3, RED, BLUE, BLUE, RED, CLEAR, RED);
    assertPixels(encode(3, 2, PIXELS, true, 3), 2, 3, RED, CLEAR, RED, BLUE, BLUE, RED);
  }

  @Test
  public void everyChunkChecksumAndTheZlibStreamAreValid() throws Exception
  {
    encode(3, 2, PIXELS, true, 0);
    Field fb = PngEncoder.class.getDeclaredField("fb");
    Field totalLen = PngEncoder.class.getDeclaredField("totalLen");
    fb.setAccessible(true);
    totalLen.setAccessible(true);
    byte[] png = (byte[]) fb.get(null);
    int end = totalLen.getInt(null);
    ByteArrayOutputStream idat = new ByteArrayOutputStream();
    int pos = 8;
    String type = "";
    while(pos < end)
    {
      int len = ((png[pos] & 0xff) << 24) | ((png[pos + 1] & 0xff) << 16) | ((png[pos + 2] & 0xff) << 8) | (png[pos + 3] & 0xff);
      type = new String(png, pos + 4, 4, "US-ASCII");
      CRC32 crc = new CRC32();
      crc.update(png, pos + 4, len + 4);
      int stored = ((png[pos + 8 + len] & 0xff) << 24) | ((png[pos + 9 + len] & 0xff) << 16) | ((png[pos + 10 + len] & 0xff) << 8) | (png[pos + 11 + len] & 0xff);
      assertEquals(type + " CRC", (int) crc.getValue(), stored);
      if(type.equals("IDAT"))
        idat.write(png, pos + 8, len);
      pos += len + 12;
    }
    assertEquals("IEND", type);
    assertEquals(end, pos);
    Inflater inflater = new Inflater();
    inflater.setInput(idat.toByteArray());
    byte[] rows = new byte[9];
    assertEquals(9, inflater.inflate(rows));
    assertTrue("the Adler-32 check passes", inflater.finished());
    assertArrayEquals(new byte[]{0, 1, 2, 0, 2, 1, 0, 0, 1}, rows);
  }

  @Test
  public void aSheetSplitsIntoFramesAndAPaletteEntryOverridesItsColours()
  {
    // Entry 0: a 4x1 sheet of two colours, split into two 2x1 frames. Entry 1: a palette whose
    // colour 1 is blue.
    ResourceLoader2.preloaded = new byte[]{2, 0, 11, 0, 4, 0, 1, 0, 2, 0, 0, 0, 0, 0, 0,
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
