/*
 * Renders text from a bitmap glyph sheet, and falls back to the system font with a one-pixel black
 * shadow for characters the sheet lacks. Text goes into a static buffer through setText or
 * setPaddedNumber, which clear textLength so the next draw copies it into charBuffer. The buffers,
 * wrap cursor and font are static, so every instance shares them. measureWidth runs after that
 * copy and sets lineHeight, which both draw methods use. setWrapArea must come before drawWrapped,
 * which keeps its cursor between calls so several strings flow into one box.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class TextRenderer
{
	public Image sheet;
	public boolean wavy;
	public int glyphWidth;
	public int glyphHeight;
	public int lineHeight;
	public int glyphRows;
	public static Font font;
	public final static byte[] extraCharTable;
	public static final byte[] waveOffsets = new byte []
	{
		-2, -1, 0, 1, 2, 1, 0, -1
	};
	public static StringBuffer textBuffer = new StringBuffer(256);
	/**
	 * Holds the text plus a 0 terminator, so the text must be under 256 characters.
	 */
	public static char[] charBuffer = new char[256];
	public static int textLength;
	public static int altCharset;

	static
	{
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		extraCharTable = new byte[]{-57, -48, -35, -42, -34, -36, 36, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 46, 44, 58, 59, 33, 63, 40, 41, 60, 62, 47, 42, 45, 43, 92, 95, 34, 39};
	}

	public TextRenderer()
	{
		wavy = false;
	}

	public final StringBuffer setText(String value)
	{
		textBuffer.setLength(0);
		textBuffer.append(value);
		textLength = 0;
		altCharset = 0;
		return textBuffer;
	}

	public final StringBuffer setPaddedNumber(int value, int pad)
	{
		textBuffer.setLength(0);
		textBuffer.append(value);
		while(textBuffer.length() < pad)
			textBuffer.insert(0, '0');
		textLength = 0;
		altCharset = 0;
		return textBuffer;
	}

	public final void setSheet(Image img, boolean extended, int scale)
	{
		sheet = img;
		glyphWidth = img.getWidth() / scale;
		// The sheet is laid out in columns of glyphRows cells and scale is the number of columns;
		// an extended sheet with scale 2 has 32 rows in each of 2 columns.
		glyphRows = (extended ? 64 : 26) / scale;
		glyphHeight = img.getHeight() / glyphRows;
	}

	private final void copyToChars()
	{
		// A textLength of 0 marks text not yet copied, so empty text is simply copied again on
		// each draw.
		if(textLength == 0)
		{
			textLength = textBuffer.length();
			textBuffer.getChars(0, textLength, charBuffer, 0);
			charBuffer[textLength] = 0;
		}
	}

	// 0 = blank, positive = 1-based glyph in the sheet, negative = drawn with the system font
	private final int glyphIndex(char c)
	{
		if(c <= ' ')
			return 0;
		// For example, 'C' maps to 3.
		if(c >= 'A' && c <= 'Z')
			return 1 + (c - 'A');
		int index;
		if(altCharset == 0)
		{
			index = "\u00c7\u011e\u0130\u00d6\u015e\u00dc$0123456789.,:;!?()<>/*-+\\_\"'".indexOf(c);
			if(index >= 0)
				return 27 + index;
		} else
		{
			// The alternate set compares only the low byte of the character against the table.
			byte lo = (byte)c;
			for(index = 0; index < extraCharTable.length; index++)
				if(lo == extraCharTable[index])
					return 27 + index;

		}
		return -1;
	}

	public int measureWidth()
	{
		int total = 0;
		// lineHeight grows to the font height if any character falls back to the system font.
		lineHeight = glyphHeight;
		for(int i = 0; i < textLength; i++)
			if(glyphIndex(charBuffer[i]) < 0)
			{
				total += font.charWidth(charBuffer[i]);
				lineHeight = font.getHeight();
			} else
			{
				total += glyphWidth;
			}

		return total;
	}

	public final void drawString(String s, int x, int y, int anchor)
	{
		setText(s);
		drawAligned(x, y, anchor);
	}

	private static int marginX;
	private static int marginY;
	private static int rightLimit;
	private static int bottomLimit;
	private static int cursorX;
	private static int cursorY;
	private static int savedWidth;

	public final void setWrapArea(int x, int y, int w, int h)
	{
		marginX = x;
		marginY = y;
		// rightLimit and bottomLimit are compared directly with cursor coordinates, so they are
		// absolute edges rather than sizes.
		rightLimit = w;
		bottomLimit = h;
		savedWidth = glyphWidth;
		cursorX = x;
		cursorY = y;
	}

	public final void newLine()
	{
		cursorX = marginX;
		cursorY += lineHeight;
	}

	public final boolean drawWrapped()
	{
		copyToChars();
		measureWidth();
		int length = textLength;
		int clipX = SpaceRacerScreen.gfx.getClipX();
		int clipY = SpaceRacerScreen.gfx.getClipY();
		int clipWidth = SpaceRacerScreen.gfx.getClipWidth();
		int clipHeight = SpaceRacerScreen.gfx.getClipHeight();
		SpaceRacerScreen.gfx.setFont(font);
		for(int j = 0; j < length;)
		{
			int k;
			// Scans to the next space or the 0 terminator; a run of spaces yields empty words.
			for(k = j; charBuffer[k] != 0 && charBuffer[k] != ' '; k++);
			int word = k - j;
			// The word width is estimated with glyphWidth only, even when fallback characters are
			// wider.
			if(cursorX + word * glyphWidth > rightLimit)
			{
				cursorX = marginX;
				cursorY += lineHeight;
			}
			if(cursorY + lineHeight > bottomLimit)
			{
				// Each glyph narrowed the clip, so the caller's clip is restored.
				SpaceRacerScreen.gfx.setClip(clipX, clipY, clipWidth, clipHeight);
				// Returns true with the cursor on the line that did not fit and the rest left
				// undrawn; false means all the text was placed.
				return true;
			}
			int x = cursorX;
			int y = cursorY;
			for(int ch = 0; ch < word; ch++)
			{
				char c = charBuffer[j + ch];
				int idx = glyphIndex(c);
				if(idx > 0)
				{
					// Rows above the top of the clip are skipped but still use up their width.
					if(y >= clipY)
					{
						idx--;
						SpaceRacerScreen.gfx.setClip(x, y, glyphWidth, glyphHeight);
						// Shifting the sheet left by column and up by row puts the wanted cell at
						// x, y under the one-glyph clip; with 26 rows, 'B' (index 1) is column 0,
						// row 1. Anchor 20 is top-left.
						SpaceRacerScreen.gfx.drawImage(sheet, x - idx / glyphRows * glyphWidth, y - idx % glyphRows * glyphHeight, 20);
					}
					x += glyphWidth;
				} else
				if(idx < 0)
				{
					int chWidth = font.charWidth(c);
					SpaceRacerScreen.gfx.setClip(x, y, chWidth, lineHeight);
					SpaceRacerScreen.gfx.setColor(0);
					SpaceRacerScreen.gfx.drawChar(c, x + 1, y + 1, 20);
					SpaceRacerScreen.gfx.setColor(0x10ffff);
					SpaceRacerScreen.gfx.drawChar(c, x, y, 20);
					x += chWidth;
				} else
				{
					x += glyphWidth;
				}
			}

			// The +1 skips the space, and the cursor gets one glyph of gap.
			j += word + 1;
			cursorX = x + glyphWidth;
		}

		SpaceRacerScreen.gfx.setClip(clipX, clipY, clipWidth, clipHeight);
		return false;
	}

	public final void drawAligned(int dx, int dy, int flags)
	{
		copyToChars();
		int length = textLength;
		int width = measureWidth();
		// Flag 1 anchors right, 4 centres horizontally, 2 anchors bottom and 8 centres vertically.
		if((flags & 1) != 0)
			dx -= width;
		else
		if((flags & 4) != 0)
			dx -= width >> 1;
		if((flags & 2) != 0)
			dy -= lineHeight;
		else
		if((flags & 8) != 0)
			dy -= lineHeight >> 1;
		SpaceRacerScreen.gfx.setFont(font);
		int baseY = dy;
		int x = dx;
		int y = dy;
		for(int i = 0; i < length; i++)
		{
			if(wavy)
				y = baseY + waveOffsets[SpaceRacerScreen.tickCount + i & 7];
			char ch = charBuffer[i];
			int idx = glyphIndex(ch);
			if(idx > 0)
			{
				idx--;
				SpaceRacerScreen.gfx.setClip(x, y, glyphWidth, glyphHeight);
				SpaceRacerScreen.gfx.drawImage(sheet, x - idx / glyphRows * glyphWidth, y - idx % glyphRows * glyphHeight, 20);
				x += glyphWidth;
			} else
			if(idx < 0)
			{
				int chWidth = font.charWidth(ch);
				SpaceRacerScreen.gfx.setClip(x, y, chWidth, lineHeight);
				SpaceRacerScreen.gfx.setColor(0);
				SpaceRacerScreen.gfx.drawChar(ch, x + 1, y + 1, 20);
				SpaceRacerScreen.gfx.setColor(0x10ffff);
				SpaceRacerScreen.gfx.drawChar(ch, x, y, 20);
				x += chWidth;
			} else
			{
				x += glyphWidth;
			}
		}

		// Leaves the clip at the full 240 by 266 area, not at the caller's clip.
		SpaceRacerScreen.gfx.setClip(0, 0, 240, 266);
	}
}
