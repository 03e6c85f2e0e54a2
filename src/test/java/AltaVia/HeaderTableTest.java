/*
 * Checks HeaderTable lookups against the QPACK static table and the indexes it hands out for
 * dynamic entries. The static entries run from 0 to 98, so with the constructor argument false a
 * new dynamic entry takes index 99, while with true the first one takes 0.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The QPACK static table (RFC 9204 Appendix A) and dynamic entries. */
class HeaderTableTest {

    @Test
    void findsStaticEntriesAndAddsDynamicOnes() {
        HeaderTable table = new HeaderTable(false);
        assertEquals(17, table.indexOfEntry(":method", "GET"));
        assertEquals(44, table.indexOfName("content-type"));
        // A name that is present but paired with another value gives -1 from indexOfEntry.
        assertEquals(-1, table.indexOfEntry(":method", "PATCH"));
        assertEquals(99, table.addEntry("x-a", "1"));
        // An entry's size is its name and value lengths plus 32: 3 + 1 + 32 = 36.
        assertEquals(36, table.tableSize);
        assertEquals(99, table.indexOfEntry("x-a", "1"));
        assertEquals("1", table.getEntry(99).getValue());
        assertEquals(0, new HeaderTable(true).addEntry("x-a", "1"));
    }

    @Test
    void holdsTheEntriesOfRfc9204() {
        HeaderTable table = new HeaderTable(false);
        // Spot checks spread across the table, including values with unusual spacing and case,
        // which must match byte for byte.
        assertEquals(33, table.indexOfName("access-control-allow-headers"));
        assertEquals(80, table.indexOfName("access-control-request-headers"));
        assertEquals(52, table.indexOfEntry("content-type", "text/html; charset=utf-8"));
        assertEquals(54, table.indexOfEntry("content-type", "text/plain;charset=utf-8"));
        assertEquals(58, table.indexOfEntry("strict-transport-security", "max-age=31536000; includesubdomains; preload"));
        assertEquals(62, table.indexOfEntry("x-xss-protection", "1; mode=block"));
        assertEquals(85, table.indexOfEntry("content-security-policy", "script-src 'none'; object-src 'none'; base-uri 'none'"));
        assertEquals(98, table.indexOfEntry("x-frame-options", "sameorigin"));
    }
}
