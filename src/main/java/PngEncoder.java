import javax.microedition.lcdui.Image;

public class PngEncoder
{
  // PNG is written directly into this buffer: signature → IHDR → PLTE → tRNS →
  // IDAT header → pixel data (with per-row 0x00 byte) → Adler-32 → CRC → IEND
  private static byte[] fb = new byte[9216];
  private static int pos;
  private static int pixStart;  // offset of first pixel byte in fb
  private static int palLen; // numColors * 3
  private static int imgW;
  private static int imgH;
  private static int totalLen; // full PNG output length
  private static int pdLen; // uncompressed pixel data length (with filter bytes)

  private static boolean compDirty; // when false, toImage writes Adler-32, IDAT CRC and IEND
  private static boolean palDirty; // palette CRC is written in toImage

  private static final byte[] PNG_SIG = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
  // 5-byte IHDR tail (depth=8, colorType=3 indexed, compression, filter, interlace)
  private static final byte[] IHDR_TAIL = {0x08, 0x03, 0x00, 0x00, 0x00};
  // 7-byte IDAT chunk header (type+zlib header)
  private static final byte[] IDAT_HEADER_BYTES = {
    0x49, 0x44, 0x41, 0x54, 0x78, -38, 0x01
  };
  // 13-byte tRNS chunk template (index 0 transparent)
  private static final byte[] TRNS_CHUNK = {
    0, 0, 0, 1, 0x74, 0x52, 0x4e, 0x53, 0x00, 0x40, -26, -40, 102 // transparency=0, CRC
  };
  // 12-byte IEND chunk (static)
  private static final byte[] IEND_CHUNK_BYTES = {
    0, 0, 0, 0, 0x49, 0x45, 0x4e, 0x44, -82, 0x42, 0x60, -126
  };

  // write raw bytes into fb at the current position
  private static void writeBytes(byte[] data)
  {
    int i = 0;
    while (i < data.length)
    {
      fb[pos] = data[i];
      i++;
      pos++;
    }
  }

  // write 4-byte big-endian int into fb at the current position
  private static void writeInt(int value)
  {
    fb[pos + 3] = (byte) (value >>> 0);
    fb[pos + 2] = (byte) (value >>> 8);
    fb[pos + 1] = (byte) (value >>> 16);
    fb[pos + 0] = (byte) (value >>> 24);
    pos += 4;
  }

  // write 2-byte little-endian short into fb at the current position
  private static void writeShort(int value)
  {
    fb[pos + 0] = (byte) (value >>> 0);
    fb[pos + 1] = (byte) (value >>> 8);
    pos += 2;
  }

  // write ASCII string into fb at the current position
  private static void writeString(String str)
  {
    int i = 0;
    int len = str.length();
    while (i < len)
      fb[pos++] = (byte) str.charAt(i++);
  }
  
  // -------------------------------------------------------
  // Begin encoding a new standalone PNG file.
  // Writes all chunks up through IDAT header; mark dirty.
  // -------------------------------------------------------
  public static final void begin(int w, int h, int numColors)
  {
    imgW = w;
    imgH = h;
    palLen = numColors * 3;
    pdLen = (w + 1) * h; // +1 per row for PNG filter byte
    compDirty = false;
    palDirty = true;
    // 93 fixed bytes: 8 signature, 25 IHDR, 12 PLTE overhead, 13 tRNS, 4 IDAT length, 7 header, 4
    // LEN/NLEN, 4 Adler-32, 4 IDAT CRC, 12 IEND.
    totalLen = 93 + palLen + pdLen;
    pos = 0;
    // PNG signature
    writeBytes(PNG_SIG);

    // IHDR chunk (13 bytes of data)
    writeInt(13);
    writeString("IHDR");
    writeInt(w);
    writeInt(h);
    writeBytes(IHDR_TAIL);
    // The CRC covers 17 bytes from offset 12: the "IHDR" type plus its 13 data bytes.
    writeInt(crc32(fb, 12, 17)); // CRC of type+data

    // PLTE chunk (palette)
    writeInt(palLen);
    writeString("PLTE");
    pos += palLen + 4; // skip palette data and its CRC (filled in later)

    // tRNS chunk (transparency for index 0)
    writeBytes(TRNS_CHUNK);

    // IDAT chunk: length + type + zlib header
    writeInt(pdLen + 11);
    writeBytes(IDAT_HEADER_BYTES);
    // A stored block's LEN and its complement NLEN are little-endian, unlike PNG's big-endian
    // fields, and limit pdLen to 65535.
    writeShort(pdLen);
    writeShort(~pdLen);
    pixStart = pos; // pixel data starts here
  }

  // -------------------------------------------------------
  // Finish palette writing: read it from the resource stream,
  // then compute the palette CRC.
  // -------------------------------------------------------
  public static final void finishPalette()
  {
    ResourceLoader.readFully(fb, 41, palLen);
    pos = 41 + palLen;

    // compute palette CRC (type + data)
    writeInt(crc32(fb, 37, palLen + 4));
  }

  // Copy palette from a byte array at offset.
  // The palette CRC is written in toImage.
  public static final void setPalette(byte[] source, int offset)
  {
    System.arraycopy(source, offset, fb, 41, palLen);
    palDirty = true;
  }

  // Set one row of pixels directly (no transform).
  // Prepends PNG filter byte (0x00 = none).
  public static final void setRow(byte[] data, int offset, int row)
  {
    // Rows are imgW+1 bytes apart because of the filter byte. With imgW 32, row 2 starts at
    // pixStart + 66.
    int off = pixStart + row * imgW + row; // +row for filter bytes
    fb[off] = 0;
    System.arraycopy(data, offset, fb, off + 1, imgW);
  }

  // Read one row of pixels from the resource stream.
  // Prepends PNG filter byte (0x00 = none).
  public static final void readRow(int row)
  {
    int off = pixStart + row * imgW + row;
    fb[off] = 0; // filter byte: none
    ResourceLoader.readFully(fb, off + 1, imgW);
  }

  // -------------------------------------------------------
  // In-place pixel transforms (applied to fb pixel data)
  // -------------------------------------------------------

  // Reverse each row: swap left↔right pixels to mirror horizontally.
  public static final void flipHorizontal()
  {
    int rowStart = pixStart;
    int y = 0;
    while (y < imgH)
    {
      // Index 0 is the filter byte, so pixels lie at 1..imgW.
      for (int a = 1, b = imgW; a < b; a++, b--)
      {
        byte tmp = fb[rowStart + a];
        fb[rowStart + a] = fb[rowStart + b];
        fb[rowStart + b] = tmp;
      }
      rowStart += imgW + 1;
      y++;
    }
  }

  // Swap rows: top↔bottom to flip vertically.
  public static final void flipVertical()
  {
    int topRow = pixStart;
    int stride = imgW + 1;
    // botRow starts at the last row. The loop stops when the two pointers meet, so an odd middle
    // row stays where it is.
    int botRow = pixStart + stride * imgH - stride;
    while (topRow < botRow)
    {
      for (int x = 1; x < stride; x++)
      {
        byte tmp = fb[topRow + x];
        fb[topRow + x] = fb[botRow + x];
        fb[botRow + x] = tmp;
      }
      topRow += stride;
      botRow -= stride;
    }
  }

  // Transpose: swap rows↔columns (width↔height transformation).
  // Writes transposed data to a temp buffer, then copies back.
  // Updates IDAT header and IHDR dimensions in place.
  public static final void transpose()
  {
    int oldW = imgW;
    int oldH = imgH;
    int newStride = oldH + 1;
    // oldW * (oldH+1), which equals the new (w+1)*h, so the data length is the same after
    // transposing.
    pdLen = oldH * oldW + oldW;

    // temp buffer sized for transposed data
    byte[] tmp = new byte[pdLen];
    int srcPtr = pixStart;
    // The new array is zero-filled, so every destination filter byte is already 0.
    int dstRow = 1; // skip filter byte in destination
    int y = oldH;

    while (y-- > 0)
    {
      srcPtr++; // skip filter byte in source
      int dst = dstRow;
      int x = oldW;
      while (x-- > 0)
      {
        tmp[dst] = fb[srcPtr++];
        dst += newStride;
      }
      dstRow++;
    }

    // copy transposed data back to fb
    System.arraycopy(tmp, 0, fb, pixStart, pdLen);

    // update IDAT chunk: length, type, and zlib block size
    pos = pixStart - 4 - IDAT_HEADER_BYTES.length - 4;
    writeInt(pdLen + 11);
    writeBytes(IDAT_HEADER_BYTES);
    writeShort(pdLen);
    writeShort(~pdLen);

    // update IHDR: width and height swapped
    pos = 16;
    writeInt(oldH);
    writeInt(oldW);
    writeBytes(IHDR_TAIL);
    writeInt(crc32(fb, 12, 17));

    imgW = oldH;
    imgH = oldW;

    // recompute total length for new dims
    totalLen = 93 + palLen + pdLen;
    tmp = null;
    System.gc();
  }

  // Flush all deferred work and produce the final PNG image.
  // Fills in palette CRC, Adler-32, IDAT CRC, and IEND.
  public static final Image toImage()
  {
    if (palDirty)
    {
      pos = 41 + palLen;
      writeInt(crc32(fb, 37, palLen + 4));
    }
    if (!compDirty)
    {
      // zlib stored-block trailer
      pos = pixStart + pdLen;
      writeInt(adler32(fb, pixStart, pdLen));
      // IDAT data CRC
      writeInt(crc32(fb, pixStart - 11, 15 + pdLen));
      writeBytes(IEND_CHUNK_BYTES);
    }

    return Image.createImage(fb, 0, totalLen);
  }

  // -------------------------------------------------------
  // CRC-32 (PNG chunk checksum, reflected polynomial 0xEDB88320)
  // -------------------------------------------------------
  public static int[] crcTable;

  private static final int crcByte(int val)
  {
    val &= 255;
    int i = 8;
    while (i-- > 0)
    {
      if ((val & 1) != 0)
        val = val >>> 1 ^ 0xedb88320;
      else
        val >>>= 1;
    }
    return val;
  }

  public static final int crc32(byte[] data, int off, int len)
  {
    int crc = -1;
    // The table is built on the first call and then reused.
    if (crcTable == null)
    {
      crcTable = new int[256];
      int i = 256;
      while (i-- > 0)
        crcTable[i] = crcByte(i);
    }
    int end = len + off;
    int j = off;
    while (j < end)
    {
      int b = data[j] & 255;
      // ^ binds more loosely than &, so this computes b ^ (crc & 255).
      crc = crc >>> 8 ^ crcTable[b ^ crc & 255];
      j++;
    }
    return ~crc;
  }

  // -------------------------------------------------------
  // Adler-32 (zlib checksum)
  // -------------------------------------------------------
  public static final int adler32(byte[] data, int off, int len)
  {
    int a = 1;
    int b = 0;
    int end = len + off;
    int i = off;
    while (i < end)
    {
      // Taking the modulus after every byte keeps both sums far below int overflow.
      a = (a + (data[i] & 255)) % 65521;
      b = (b + a) % 65521;
      i++;
    }
    return b << 16 | a;
  }
}
/*********************eof***********************/
