/*
 * Draws strings with a TextRenderer whose font is a 4x16 sheet of 1x1 glyphs in distinct colours,
 * so each pixel shows which cell a character used. Each draw gets a fresh white 8x4 image whose
 * Graphics becomes the game's shared gfx.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRendererTest
{
  private static TextRenderer text = new TextRenderer();
  private static Image screen;

  /** An extended sheet of 1x1 glyphs, 4 columns of 16, each cell in a colour of its own. */
  @BeforeClass
  public static void makeSheet()
  {
    GameHarness.startStill();
    Image sheet = Image.createImage(4, 16);
    Graphics g = sheet.getGraphics();
    // Cell n sits at column n / 16 and row n % 16, so cells run down each column first.
    for(int n = 0; n < 64; n++)
    {
      g.setColor(cellColour(n));
      g.fillRect(n / 16, n % 16, 1, 1);
    }
    text.setSheet(sheet, true, 4);
  }

  private static int cellColour(int n)
  {
    // Red from bits 0 to 2 and blue from bits 3 to 5, in steps of 32 with green fixed at 0x80,
    // give each of the 64 cells its own colour.
    return ((n & 7) * 32) << 16 | 0x80 << 8 | (n >> 3) * 32;
  }

  private static Image draw(String s, int x, int y)
  {
    screen = Image.createImage(8, 4);
    SpaceRacerScreen.gfx = screen.getGraphics();
    text.drawString(s, x, y, 0);
    return screen;
  }

  private static int at(int x, int y)
  {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  public void setPaddedNumberPadsWithZerosUpToTheWidth()
  {
    assertEquals("007", text.setPaddedNumber(7, 3).toString());
    assertEquals("1234", text.setPaddedNumber(1234, 3).toString());
    assertEquals("0", text.setPaddedNumber(0, 1).toString());
  }

  @Test
  public void lettersAndSignsMapToTheirSheetCells()
  {
    draw("AZ0? B", 0, 0);
    assertEquals(cellColour(0), at(0, 0));
    assertEquals(cellColour(25), at(1, 0));
    // Letters run from cell 0 for A, '0' maps to cell 33 and '?' to cell 48.
    assertEquals(cellColour(33), at(2, 0));
    assertEquals(cellColour(48), at(3, 0));
    assertEquals("a space draws nothing", 0xffffff, at(4, 0));
    assertEquals(cellColour(1), at(5, 0));
  }

  @Test
  public void wrappedTextBreaksBetweenWordsAndStopsAtTheBottom()
  {
    draw("", 0, 0);
    // "AA AA" is five glyphs in a four-wide area, so the second word goes to row 1; drawWrapped
    // returns false while the text fits, and the clip is back at the 240-pixel screen width.
    text.setWrapArea(0, 0, 4, 2);
    text.setText("AA AA");
    assertFalse(text.drawWrapped());
    assertEquals(240, SpaceRacerScreen.gfx.getClipWidth());
    assertEquals(cellColour(0), at(0, 1));
    assertEquals(cellColour(0), at(1, 1));
    assertEquals("the second word went to the next line", 0xffffff, at(3, 0));
    text.newLine();
    text.setText("Z");
    assertTrue("the third line is below the area", text.drawWrapped());
    assertEquals(0xffffff, at(0, 2));
  }
}
