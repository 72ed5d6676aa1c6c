/*
 * Reads the shipped packs with PackedResourceReader and checks three things: that readEntry walks
 * the entries in order, that readEntryAt seeks both forward and back and then sets where readEntry
 * continues, and that a missing resource fails in the constructor. Image entries are told apart by
 * their PNG width.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PackedResourceReaderTest {

    // width of a PNG entry, from its header
    private static int width(byte[] png) {
        // A PNG stores its width as a big-endian int in bytes 16 to 19; the two low bytes are
        // enough for small images.
        return ((png[18] & 0xff) << 8) | (png[19] & 0xff);
    }

    @Test
    public void readsEntriesInOrderAndSeeksForwardAndBack() {
        PackedResourceReader reader = new PackedResourceReader("/res/b");
        // the player's masks, then its frames
        assertEquals(2, reader.readEntry()[0]);
        assertEquals(12, width(reader.readEntry()));
        assertEquals(23, width(reader.readEntryAt(25)));
        assertEquals(15, width(reader.readEntryAt(24)));
        byte[] masks = reader.readEntryAt(0);
        assertEquals(2, masks[0]);
        assertSame(masks, reader.lastEntry);
        // After the seek back to entry 0, readEntry goes on with entry 1, the 12-pixel-wide image.
        assertEquals(12, width(reader.readEntry()));
    }

    @Test(expected = RuntimeException.class)
    public void aMissingResourceFailsWhenOpened() {
        new PackedResourceReader("/res/none");
    }
}
