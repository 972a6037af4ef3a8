import static org.junit.Assert.*;

import org.junit.Test;

public class ResourceLoader2Test
{
  @Test
  public void theOffsetTableCountsTwoByteUnitsAndEntriesRunToTheNextOffset()
  {
    // Offsets 3, 5 and 6 units: entry 0 is bytes 6 to 9, entry 1 bytes 10 and 11.
    ResourceLoader2.preloaded = new byte[]{3, 0, 5, 0, 6, 0, 1, 2, 3, 4, 5, 6};
    ResourceLoader2.seekEntry(1);
    assertEquals(10, ResourceLoader2.position);
    assertEquals(4, ResourceLoader2.entryLength(0));
    assertEquals(2, ResourceLoader2.entryLength(1));
    // A high byte counts too: 0x0102 units is byte 516.
    ResourceLoader2.preloaded = new byte[]{2, 1};
    ResourceLoader2.seekEntry(0);
    assertEquals(516, ResourceLoader2.position);
  }

  @Test
  public void anInvalidNextOffsetMakesTheEntryRunToTheEnd()
  {
    // The next offset lies before the entry's start.
    ResourceLoader2.preloaded = new byte[]{3, 0, 1, 0, 0, 0, 9, 9, 9, 9};
    assertEquals(4, ResourceLoader2.entryLength(0));
    // The next offset is 0.
    ResourceLoader2.preloaded = new byte[]{2, 0, 0, 0, 9, 9, 9, 9};
    assertEquals(4, ResourceLoader2.entryLength(0));
  }
}
