import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads image groups in queued batches and decodes indexed sprite data into PNG images through
 * PngEncoder.
 */
public class ResourceLoader extends SpaceRacerScreen
{
  // --- queue fields ---
  public static int queueSize; // number of queued entries
  /**
   * One batch holds at most 8 entries. Type and index are stored as bytes, so an index above 127
   * comes back negative.
   */
  public static byte[][] queue = new byte[8][2]; // [i][0]=type, [i][1]=arg
  public static int[] queueCost = new int[8];
  public static int totalCost; // total cost of queued entries
  public static int loadStep; // current progress step

  public static boolean batching; // true while a queued load is pending

  public static int memoryUsed; // running memory estimate

  // --- queue entry types ---
  static final byte TYPE_MENU = 0;
  static final byte TYPE_THEME = 1;
  static final byte TYPE_EFFECTS = 2;
  static final byte TYPE_HUD = 3;
  static final byte TYPE_SHIP = 4;

  // per-type cost units (index matches type id)
  public static final byte[] costTable = {3, 52, 4, 3, 55};

  // palette offset override for PngEncoder palette
  public static int paletteOffset = -1;

  // number of images loaded
  public static int imageCount = 0;

  // -------------------------------------------------------
  // Enqueue a resource load by type and index.
  // Starts a new batch when none is pending.
  // -------------------------------------------------------
  public static void enqueue(int type, int index)
  {
    // A new batch starts only at the first enqueue after a flush. Later calls add to the pending
    // batch.
    if (!batching)
    {
      queueSize = 0;
      totalCost = 0;
      memoryUsed = 0;
      batching = true;
    }
    queue[queueSize][0] = (byte) type;
    queue[queueSize][1] = (byte) index;
    queueSize++;
    totalCost += costTable[type];
  }

  // -------------------------------------------------------
  // Execute the current queue with progress display.
  // Called from the main loop while a batch is pending.
  // -------------------------------------------------------
  public static void flush()
  {
    reset();
    loadStep = 0;

    // Entries run in enqueue order. loadHud reads the trackIndex set by loadTheme, so a theme must
    // be queued before the HUD.
    for (int i = 0; i < queueSize; i++)
      dispatch(queue[i][0], queue[i][1], false);

    batching = false;
    
    
    System.out.println(memoryUsed);
    
  }

  // -------------------------------------------------------
  // Dispatch a single entry to its loader.
  // -------------------------------------------------------
  public static void dispatch(int type, int index, boolean isRemote)
  {
    switch (type)
    {
      case TYPE_MENU:
        loadMenu(isRemote);
        break;
      case TYPE_THEME:
        loadTheme(index, isRemote);
        break;
      case TYPE_EFFECTS:
        loadSpecialEffects(isRemote);
        break;
      case TYPE_HUD:
        loadHud(isRemote);
        break;
      case TYPE_SHIP:
        loadShip(isRemote);
        break;
    }
  }

  // -------------------------------------------------------
  // Force-refresh the canvas to show progress during loading.
  // -------------------------------------------------------
  private static void refreshScreen()
  {
    // Every decoded image or sheet moves progress on by one step and repaints at once, because the
    // main loop is blocked while loading.
    loadStep++;
    Canvas c = MainMidlet.screen;
    c.repaint();
    c.serviceRepaints();
  }

  // Draws the loading screen and its progress bar.
 public static void drawLoading()
  {
    // The bar fills at most 206 px inside the 210 px frame. For example, 55 of 110 steps gives 103
    // px.
    int barWidth = loadStep * 206 / totalCost;
    Graphics g = gfx;
    g.setClip(0, 0, 240, 266);
    // The background, frame and caption are drawn only on the first two steps. After that each
    // repaint just widens the bar over what was already drawn.
    if (loadStep < 2)
    {
      g.setColor(0x000000);
      g.fillRect(0, 0, 240, 266);
      g.setColor(0xffffff);
      g.drawRect(15, 125, 210, 16);
      fontBig.drawString("LOADING", 120, 104, 12);
    }
    g.setColor(0xffffff);
    g.fillRect(17, 127, barWidth, 13);
  }

  // -------------------------------------------------------
  // Per-type loaders; each returns early if its images
  // are already loaded.
  // -------------------------------------------------------
  private static void loadMenu(boolean isRemote)
  {
    // Each loader checks one image it sets and returns if that image exists, so repeated batches
    // skip groups already loaded.
    if (menuBackground != null) return;

    menuBackground = loadImage("/menu.png");
    menuButton = loadImage("/buttons.png");
    textFont.setSheet(loadImage("/bfonts.png"), false, 2);
  }

  private static void loadHud(boolean isRemote)
  {
    // Tracks 0 and 3 share HUD slot 1, which takes its palette from entry 0. All other tracks use
    // slot 0 with the file's own palettes.
    int slot = (trackIndex == 0 || trackIndex == 3) ? 1 : 0;
    selectedTheme = slot;
    if (hudPanel[slot] != null) return;
    loadResource("/hud");
    if (slot == 1) setPalette(0);
    hudPanel[slot] = loadFrame(1, 0);
    hudBadge[slot] = loadFrame(2, 0);
    hudBottom[slot] = loadFrame(3, 0);
    // The override is cleared so later loads read their own palettes again.
    clearPalette();

    unload();
  }

  private static void loadSpecialEffects(boolean isRemote)
  {
    if (speedBar != null) return;
    loadResource("/sp");
    positionMarkers = loadImageStrip(0, 6, 1, 0);
    shadowImages = loadImageStrip(1, 5, 1, 0);
    speedBar = loadFrame(2, 0);
    bonusImage = loadFrame(3, 0);
    unload();
  }

  private static void loadShip(boolean isRemote)
  {
    if (playerImages[0][0] != null) return;
    loadResource("/ship");

    // player ship strips
    playerImages[0][0] = loadImageStrip(4, 3, 1, 1);
    playerImages[0][1] = loadImageStrip(0, 3, 1, 0);
    playerImages[0][2] = loadImageStrip(4, 3, 1, 0);

    // racer sprites: 4 palette variants, 5 frame sets each
    for (int v = 0; v < 4; v++)
    {
      Image[][][] frames = racerSprites[v];
      // The 4 racer variants reuse the same pixel entries and differ only in palette entry 10 + v.
      setPalette(10 + v);
      for (int f = 0; f < 4; f++)
      {
        frames[f][0] = loadImageStrip(4 + f, 3, 1, 1);
        frames[f][1] = loadImageStrip(0 + f, 3, 1, 0);
        frames[f][2] = loadImageStrip(4 + f, 3, 1, 0);
      }
      // Frame set 4 shares one strip across all three slots.
      frames[4][0] = loadImageStrip(8, 3, 1, 0);
      frames[4][1] = frames[4][0];
      frames[4][2] = frames[4][0];
    }
    clearPalette();

    unload();
  }

  private static void loadTheme(int theme, boolean isRemote)
  {
    // trackIndex is set even when the theme is cached, so loadHud always sees the current track.
    trackIndex = theme; // always assigned, even on re-entry
    if (backSprites[theme][0] != null) return; // already loaded

    loadResource("/t" + theme);
    leftSprites[theme][0] = loadImageStrip(6, 4, 1, 0);
    leftSprites[theme][1] = loadImageStrip(5, 4, 1, 0);
    leftSprites[theme][2] = loadImageStrip(6, 4, 1, 2);
    backSprites[theme][0] = loadImageStrip(6, 4, 1, 1);
    backSprites[theme][1] = loadImageStrip(5, 4, 1, 1);
    backSprites[theme][2] = loadImageStrip(6, 4, 1, 3);
    frontSprites[theme][0] = loadImageStrip(7, 4, 1, 2);
    frontSprites[theme][1] = loadImageStrip(8, 4, 1, 2);
    frontSprites[theme][2] = loadImageStrip(9, 4, 1, 2);
    rightSprites[theme][0] = loadImageStrip(7, 4, 1, 0);
    rightSprites[theme][1] = loadImageStrip(8, 4, 1, 0);
    rightSprites[theme][2] = loadImageStrip(9, 4, 1, 0);

    // 5 sprite types × 8 orientation frames
    for (int i = 0; i < 5; i++)
    {
      Image[] frames = ringImages[theme][i];
      frames[0] = loadFrame(i, 0);
      frames[1] = loadFrame(i, 7);
      frames[2] = loadFrame(i, 5);
      frames[3] = loadFrame(i, 2);
      frames[4] = loadFrame(i, 3);
      frames[5] = loadFrame(i, 4);
      frames[6] = loadFrame(i, 6);
      frames[7] = loadFrame(i, 1);

      // derive per-orientation anchor offsets from frame sizes and pivot
      int[][] pts = spriteOffsets[i];
      // Frames 1, 5 and 6 are loaded with the transpose bit set, so their width and height are
      // frame 0's swapped. Example: w0=20, h0=10, pivot (4,3) gives cy=7, cx=16, pts[3]=(4,7),
      // pts[4]=(16,7) and pts[7]=(16,3).
      int w0 = frames[0].getWidth();
      int w1 = frames[1].getWidth();
      int h0 = frames[0].getHeight();
      int h1 = frames[1].getHeight();
      int px = levelTable[i][0];
      int py = levelTable[i][1];
      int cy = h0 - py;
      int cx = w0 - px;
      pts[0][0] = px;
      pts[0][1] = py;
      pts[1][0] = cy;
      pts[1][1] = cx;
      pts[2][0] = cy;
      pts[2][1] = h1 - cx;
      pts[3][0] = px;
      pts[3][1] = h0 - py;
      pts[4][0] = w0 - px;
      pts[4][1] = h0 - py;
      pts[5][0] = w1 - cy;
      pts[5][1] = h1 - cx;
      pts[6][0] = w1 - cy;
      pts[6][1] = cx;
      pts[7][0] = w0 - px;
      pts[7][1] = py;
    }

    unload();
  }

  // -------------------------------------------------------
  // Image creation helpers
  // -------------------------------------------------------

  // Convenience wrapper for single-image loads by filename.
  // Returns null (and swallows exception) on failure.
  public static Image loadImage(String filename)
  {
    Image img = null;
    try
    {
      img = Image.createImage(filename);
    }
    catch (Exception e)
    {
    }
    return img;
  }

  // -- palette override --

  // Use the palette stored at the given entry for subsequent loads.
  public static void setPalette(int entryIndex)
  {
    seekEntry(entryIndex);
    // The override holds the stream position just after seeking the entry. Loaders test it with >
    // 0, so an offset of 0 acts the same as no override.
    paletteOffset = position;
  }

  // Clear the palette override so later loads read the
  // palette from the resource stream.
  public static void clearPalette()
  {
    paletteOffset = -1;
  }

  // -- image loaders --

  // Load all frames of a sprite sheet entry.
  // direction bit flags: 1=hflip, 2=vflip
  public static Image[] loadImageStrip(int entryIndex, int cols,
    int rows, int direction)
  {
    seekEntry(entryIndex);
    Image[] images = splitSheet(cols, rows, direction);
    imageCount += images.length;
    for (int i = 0; i < images.length; i++)
      memoryUsed += images[i].getWidth()*images[i].getHeight() * 2;
    return images;
  }

  // Load a single standalone image.
  // direction bit flags: 1=hflip, 2=vflip, 4=transpose
  public static Image loadFrame(int entryIndex, int direction)
  {
    seekEntry(entryIndex);
    Image img = decodeImage(direction);
    imageCount++;
    memoryUsed += img.getWidth() * img.getHeight() * 2;
    return img;
  }

  // -- sprite sheet splitting --

  // Split a sprite sheet into cols×rows frames.
  // Pixel data is 8bpp, taken from the preloaded buffer if present.
  // direction bit flags: 1=hflip, 2=vflip
  public static Image[] splitSheet(int cols, int rows, int direction)
  {
    // Frames are stored row-major, with columns changing fastest. Integer division drops leftover
    // pixels: a 100 px sheet split into 3 columns gives 33 px frames, and the last column of
    // pixels is ignored.
    Image[] result = new Image[cols * rows];

    // read sprite sheet header
    int sheetW = readShort();
    int sheetH = readShort();
    int numColors = readShort();
    readShort();
    int frameW = sheetW / cols;
    int frameH = sheetH / rows;

    // init PNG encoder for a single sub-frame
    PngEncoder.begin(frameW, frameH, numColors);

    // load palette: use paletteOffset override or read from stream
    if (paletteOffset > 0)
    {
      // The override palette is read from the preloaded buffer, so preloaded must be set. The
      // stream's own palette bytes are still skipped to keep the stream aligned.
      PngEncoder.setPalette(preloaded, paletteOffset);
      // skip palette data (3 bytes per color)
      skip(numColors * 3);
    }
    else
    PngEncoder.finishPalette();

    // get pixel data: use preloaded buffer or read into temp
    int pixelBaseOffset = 0;
    byte[] pixelData;
    if (preloaded != null)
    {
     pixelData = preloaded;
      pixelBaseOffset = position;
    }
    else
    {
      pixelData = new byte[sheetW * sheetH];
      readFully(pixelData);
    }

    // extract frames row by row from the sheet
    int idx = 0;
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        // Offset of the frame's top-left pixel in the sheet. For example, sheetW 96 with 3 columns
        // gives frameW 32, so column 2 of row 0 starts at base + 64.
        int rowPtr = pixelBaseOffset + (row * frameH) * sheetW + col * frameW;
        int rowsLeft = frameH;
        while (rowsLeft-- > 0)
        {
          // rowsLeft has already been decremented here, so the target row runs from 0 to frameH-1.
          PngEncoder.setRow(pixelData, rowPtr, frameH - rowsLeft - 1);
          rowPtr += sheetW;
        }

        // apply direction flags
        if ((direction & 1) != 0) PngEncoder.flipHorizontal();
        // Flips are applied only after every row of the frame has been written.
        if ((direction & 2) != 0) PngEncoder.flipVertical();
        result[idx++] = PngEncoder.toImage();
      }
    }

    // free temp buffer
    pixelData = null;
    System.gc();
    refreshScreen();
    return result;
  }

  // Decode a single standalone image from the resource stream.
  // direction bit flags: 1=hflip, 2=vflip, 4=transpose
  public static Image decodeImage(int direction)
  {
    int w = readShort();
    int h = readShort();
    int numColors = readShort();
    readShort();
    PngEncoder.begin(w, h, numColors);
    if (paletteOffset > 0)
    {
      PngEncoder.setPalette(preloaded, paletteOffset);
      skip(numColors * 3);
    }
    else
    PngEncoder.finishPalette();
    for (int r = 0; r < h; r++)
      PngEncoder.readRow(r);

// transpose first
    if ((direction & 4) != 0) PngEncoder.transpose();

// then apply flip flags at post-transpose dimensions
    if ((direction & 1) != 0) PngEncoder.flipHorizontal();
    if ((direction & 2) != 0) PngEncoder.flipVertical();
    Image img = PngEncoder.toImage();
    refreshScreen();
    return img;
  }

  // -------------------------------------------------------
  // Packed resource data, read from the preloaded buffer or
  // from the open resource stream.
  // -------------------------------------------------------
	public static InputStream stream;
	public static byte[] preloaded;
	public static int position;

	/**
	 * The table at the data start holds little-endian 16-bit offsets counted in 2-byte units.
	 * Bytes 0x10, 0x00 give position 32.
	 */
	public static void seekEntry(int index)
	{
		position = ((preloaded[index * 2 + 0] & 0xff) | (preloaded[index * 2 + 1] & 0xff) << 8) << 1;
	}

	public static int entryLength(int index)
	{
		seekEntry(index + 0);
		int start = position;
		seekEntry(index + 1);
		int end = position;
		// An invalid next offset makes the entry run to the end of the data.
		if(end <= 0 || end >= preloaded.length || end < start)
			end = preloaded.length;
		return end - start;
	}

	public static boolean open(String resource)
	{
		stream = MainMidlet.instance.getClass().getResourceAsStream(resource);
		if (stream == null)
		{
			return false;
		}
		// Clearing the preloaded data switches every read method to the stream.
		preloaded = null;
		System.gc();
		return true;
	}

	public static void close()
	{
		try
		{
			stream.close();
			stream = null;
			preloaded = null;
			System.gc();
		} catch(Exception e)
		{
		}
	}

	public static void loadResource(String resource)
	{
		System.gc();
		position = 0;
		preloaded = loadBytes(resource);
	}

	public static void unload()
	{
		preloaded = null;
		System.gc();
	}

	public static void skip(int n)
	{
		if(preloaded != null)
			position += n;
		else
			try
			{
				stream.skip(n);
			} catch(Exception e)
			{
			}
	}

	public static int readShort()
	{
		if(preloaded != null)
		{
			int result = (preloaded[position] & 0xff) | (preloaded[position + 1] & 0xff) << 8;
			position += 2;
			return result;
		} else
		{
			try
			{
				return (stream.read() & 0xff) | (stream.read() & 0xff) << 8;
			} catch(Exception e)
			{
			}
			return -1;
		}
	}

	public static int readInt()
	{
		if(preloaded != null)
		{
			int result = (preloaded[position + 0] & 0xff) | (preloaded[position + 1] & 0xff) << 8 | (preloaded[position + 2] & 0xff) << 16 | (preloaded[position + 3] & 0xff) << 24;
			position += 4;
			return result;
		} else
		{
			try
			{
				return (stream.read() & 0xff) | (stream.read() & 0xff) << 8 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 24;
			} catch(Exception e)
			{
			}
			return -1;
		}
	}

	public static void readFully(byte[] b)
	{
		readFully(b, 0, b.length);
	}

	public static void readFully(byte[] b, int off, int len)
	{
		if(preloaded != null)
		{
			System.arraycopy(preloaded, position, b, off, len);
			position += len;
		} else
		{
			try
			{
				// read may return fewer bytes than asked, so reading loops. At end of stream or on
				// an exception it stops with the rest of b untouched.
				do
				{
					int n = stream.read(b, off, len);
					if(n > 0)
					{
						off += n;
						len -= n;
					} else
					{
						return;
					}
				} while(len > 0);
			} catch(Exception e)
			{
			}
		}
	}

	/**
	 * The resource starts with a 4-byte little-endian length, followed by that many bytes.
	 */
	public static byte[] loadBytes(String resource)
	{
		if(!open(resource))
			return null;
		int len = readInt();
		byte[] buf = new byte[len];
		readFully(buf, 0, len);
		// close also clears preloaded, so loadResource assigns the result only afterwards.
		close();
		return buf;
	}
}
/*********************eof***********************/
