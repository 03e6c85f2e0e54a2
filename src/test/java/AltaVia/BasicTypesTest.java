/*
 * Exercises the small value and helper types directly, each test building its own object and
 * checking exact expected values: escaping, parsing, matching, stack growth, bit tests with deep
 * copy, and little-endian reads. No test shares state with another.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import org.junit.jupiter.api.Test;

/** The jobs of the small value and helper types. */
class BasicTypesTest {

    @Test
    void escapesJson() {
        // Quote, slash and newline are backslash-escaped; a null input gives null, not an empty
        // string.
        assertEquals("a\\\"b\\/c\\n", JsonEscaper.escape("a\"b/c\n"));
        assertNull(JsonEscaper.escape(null));
    }

    @Test
    void parsesServerIdentityAndFindsItInASet() {
        // The text splits at @ and / into name, server and database, and hostKey keeps
        // name@server.
        ServerIdentity id = new ServerIdentity("myhost@1433/sales");
        assertEquals("myhost", id.name);
        assertEquals("1433", id.server);
        assertEquals("sales", id.database);
        assertEquals("myhost@1433", id.hostKey);
        assertEquals("myhost@1433/sales", id.hostKeyWithDb);
        HashSet<ServerIdentity> set = new HashSet<>();
        set.add(id);
        // A differently cased name built by the two-argument constructor, with no database, still
        // matches the stored identity.
        assertTrue(set.contains(new ServerIdentity("MYHOST", "1433")));
    }

    @Test
    void parsesListingLinesByTemplate() {
        // Each template word names one whitespace-separated column; the repeated filetime joins
        // two values with a space into one time.
        FileInfo info = new FileInfo("filename filetime filetime filesize");
        info.parseValues("report.csv 2024-05-01 12:30 1024");
        assertEquals("report.csv", info.getFileNameValue());
        assertEquals("2024-05-01 12:30", info.getFileTime());
        assertEquals(1024, info.getFileSize());
        // Parsing again replaces the previous time rather than appending to it.
        info.parseValues("b.txt 2024-06-01 08:00 7");
        assertEquals("2024-06-01 08:00", info.getFileTime());
    }

    @Test
    void intStackGrowsPastSixteen() {
        IntStack stack = new IntStack();
        // Forty pushes force the stack to grow; after one pop, depth counts the 39 items left and
        // peek sees 38.
        for (int i = 0; i < 40; i++) {
            stack.push(i);
        }
        assertEquals(39, stack.pop());
        assertEquals(38, stack.peek());
        assertEquals(39, stack.depth());
    }

    @Test
    void alterOptionsTestFlagsAndCopyDeeply() {
        AlterOptions options = new AlterOptions();
        options.flagBits = 4;
        options.optionBits = 32;
        options.modeBits = 2;
        assertTrue(options.hasFlag(4));
        assertFalse(options.hasFlag(1));
        assertTrue(options.hasOption(32));
        assertFalse(options.hasOption(16));
        assertTrue(options.hasMode(2));
        options.schema = "dbo";
        options.internalFlags = 8;
        AlterOptions copy = options.copy();
        assertNotSame(options, copy);
        assertEquals("dbo", copy.schema);
        assertTrue(copy.hasFlag(4) && copy.hasOption(32) && copy.hasInternalFlag(8));
        // Changing the copy leaves the original's bits untouched.
        copy.optionBits = 0;
        assertTrue(options.hasOption(32));
    }

    @Test
    void readsLittleEndianValues() throws IOException {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 'h', 'i'};
        // An in-memory reader over data; read masks each byte to 0-255.
        ByteStreamReader reader = new ByteStreamReader() {
            int pos;
            public int read() { return data[pos++] & 255; }
            public boolean hasMore() { return pos < data.length; }
            public int readRange(byte[] b, int off, int count) {
                System.arraycopy(data, pos, b, off, count);
                pos += count;
                return count;
            }
        };
        // Values are assembled low byte first: bytes 1,2 give 0x0201, then 3,4,5 give 0x050403.
        assertEquals(0x0201, reader.readUnsignedShort());
        assertEquals(0x050403, reader.readUnsigned24());
        assertEquals(6, reader.readUnsignedByte());
        assertEquals(0x0807, reader.readUnsignedShort());
        assertEquals("hi", reader.readString(2, StandardCharsets.US_ASCII));
        // A second reader starting again at byte 0 without masking; all eight bytes are below
        // 0x80, so readLong gives 0x0807060504030201 with no sign extension showing.
        assertEquals(0x0807060504030201L, new ByteStreamReader() {
            int pos;
            public int read() { return data[pos++]; }
            public boolean hasMore() { return true; }
            public int readRange(byte[] b, int off, int count) {
                System.arraycopy(data, pos, b, off, count);
                pos += count;
                return count;
            }
        }.readLong());
        // The little-endian bytes 00 00 C0 3F form the IEEE 754 bits 0x3FC00000, which is 1.5.
        assertEquals(1.5f, ByteStreamReader.readFloat(new byte[] {0, 0, (byte) 0xc0, 0x3f}));
    }

    @Test
    void buildsTraceTexts() {
        TraceMessage message = TraceMessage.traced("x").appendText("y");
        assertEquals("xy", message.getText());
        assertTrue(message.isVisible());
        // An untraced message stays invisible after withText.
        assertFalse(TraceMessage.untraced("z").withText("w").isVisible());
    }

    @Test
    void resourceRefBuildsFullPathAndMatches() {
        ResourceRef ref = new ResourceRef("L", "orders", "/api", "ord");
        assertEquals("/api/orders", ref.getFullPath());
        // A trailing slash on the base path is not doubled.
        assertEquals("/api/orders", new ResourceRef("L", "orders", "/api/", "ord").getFullPath());
        // matches compares case-insensitively with either the short name or the full path.
        assertTrue(ref.matches("ORD"));
        assertTrue(ref.matches("/API/orders"));
        assertFalse(ref.matches("other"));
    }
}
