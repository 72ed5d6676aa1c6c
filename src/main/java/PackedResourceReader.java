import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from a resource with a simple packing method where resource entries can
 * be seeked.<p />
 *
 * The first two bytes of the file are a short value telling how many entries
 * there are in this packed file. Following that are short values telling the
 * size of each entry. These are used to situate the stream at the beginning of
 * a particular file (entry).
 */
public class PackedResourceReader {
    private String resourceName;
    private int entryCount,
			        entryOffsets[];
    private short[] entrySizes;
    private int entryIndex, bytePosition, dataStart;
    private InputStream stream;
    public byte[] lastEntry;

    public PackedResourceReader(String resourceName) {
        this.resourceName = resourceName;
        try {
            stream = this.getClass().getResourceAsStream(this.resourceName);
            DataInputStream header = new DataInputStream(stream);
            // Counts and sizes are big-endian 16-bit values; data starts after the count and the
            // size table, at (count + 1) * 2 bytes.
            entryCount = header.readUnsignedShort();
            entryOffsets = new int[entryCount];
            entrySizes = new short[entryCount];
            int offset = ((entryCount + 1) << 1);
            dataStart = offset;
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = offset;
                // Sizes are stored as signed shorts, so entries above 32767 bytes read as
                // negative.
                entrySizes[i] = header.readShort();
                offset += entrySizes[i];
            }
            bytePosition = dataStart;
        } catch (Exception e) {
            // a missing resource or a truncated header leaves no entries to read
            throw new RuntimeException("Cannot read " + resourceName);
        }
    }

    public byte[] readEntry() {
        try {
            // Entries are read in order from the current stream position, one per call.
            short size = entrySizes[entryIndex];
            lastEntry = new byte[size];
            // read() may return fewer bytes than requested
            int read = 0;
            // Stops early at end of stream, leaving the rest of the array zero.
            while (read < size) {
                int n = stream.read(lastEntry, read, size - read);
                if (n < 0)
                    break;
                read += n;
            }
            bytePosition += size;
            entryIndex++;
        } catch (IOException e) {
            return null;
        }
        return lastEntry;
    }

    public final byte[] readEntryAt(int index) {
        seekEntry(index);
        return readEntry();
    }

    public void seekEntry(int entry) {
        try {
            if (entry > entryIndex) {
                skipBytes(entryOffsets[entry] - bytePosition);
                entryIndex = entry;
            } else if (entry < entryIndex) {
                // Seeking backwards reopens the resource and skips from its start, since the
                // stream cannot rewind.
                stream.close();
                stream = this.getClass().getResourceAsStream(resourceName);
                int offset = entryOffsets[entry];
                bytePosition = 0;
                skipBytes(offset);
                entryIndex = entry;
            }
        } catch (IOException e) {}
    }

    private final void skipBytes(int i) throws IOException {
        long s = stream.skip(i);
        // skip may skip fewer bytes than asked, so it repeats until all are skipped or, where a
        // read finds none left, the stream ends.
        while (s < i) {
            long n = stream.skip(i - s);
            if (n <= 0 && stream.read() < 0)
                break;
            s += (n > 0) ? n : 1;
        }
        bytePosition += i;
    }
}
