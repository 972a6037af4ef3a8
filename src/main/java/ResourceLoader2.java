import java.io.InputStream;

public class ResourceLoader2
{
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
