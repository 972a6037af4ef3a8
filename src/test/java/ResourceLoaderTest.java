import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest
{
  @BeforeClass
  public static void startHost()
  {
    GameHarness.start();
  }

  @Test
  public void theOffsetTableCountsTwoByteUnitsAndEntriesRunToTheNextOffset()
  {
    // Offsets 3, 5 and 6 units: entry 0 is bytes 6 to 9, entry 1 bytes 10 and 11.
    ResourceLoader.preloaded = new byte[]{3, 0, 5, 0, 6, 0, 1, 2, 3, 4, 5, 6};
    ResourceLoader.seekEntry(1);
    assertEquals(10, ResourceLoader.position);
    assertEquals(4, ResourceLoader.entryLength(0));
    assertEquals(2, ResourceLoader.entryLength(1));
    // A high byte counts too: 0x0102 units is byte 516.
    ResourceLoader.preloaded = new byte[]{2, 1};
    ResourceLoader.seekEntry(0);
    assertEquals(516, ResourceLoader.position);
  }

  @Test
  public void anInvalidNextOffsetMakesTheEntryRunToTheEnd()
  {
    // The next offset lies before the entry's start.
    ResourceLoader.preloaded = new byte[]{3, 0, 1, 0, 0, 0, 9, 9, 9, 9};
    assertEquals(4, ResourceLoader.entryLength(0));
    // The next offset is 0.
    ResourceLoader.preloaded = new byte[]{2, 0, 0, 0, 9, 9, 9, 9};
    assertEquals(4, ResourceLoader.entryLength(0));
  }
}
