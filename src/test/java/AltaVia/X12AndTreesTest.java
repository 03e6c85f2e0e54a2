/*
 * Parses X12 interchanges, from a classpath resource or an inline string, and compares the
 * listener callbacks recorded as short strings with expected sequences. After a parse, the same
 * parser answers XPath selection and config queries on the tree it built. Other tests cover parser
 * options (schemas, trailing separators, short ISA headers, delimiter changes, validation level)
 * and separate helpers: JSON path splitting, LDAP binary attribute decoding, schema loop pruning
 * and small value holders.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** X12 parsing into events and a tree, XPath selection, JSON paths, LDAP binary values, schema loops and small values. */
class X12AndTreesTest {

    /** Writes down each listener call, under the event the parser fires it for. */
    static class Recorder implements X12EventListener {
        /**
         * Each callback appends a fixed prefix and some of its arguments in call order; the
         * expected lists in the tests are written with these prefixes.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Set by parse before parsing starts, so interchangeEvent can reconfigure the parser in
         * the middle of a parse.
         */
        X12Parser parser;
        /**
         * When set, this config string is applied on each interchange callback, which lets a test
         * change a delimiter after the ISA has been read.
         */
        String onInterchange;

        public void interchangeEvent(String tag, String control, String extra) {
            calls.add("IX " + tag + " " + control);
            if (onInterchange != null)
                parser.config(onInterchange);
        }
        public void groupEndEvent(String tag, String control, String extra) { calls.add("GS " + tag + " " + control); }
        public void groupEvent(String tag, String set, String schemaId, String extra) { calls.add("ST " + tag + " " + set); }
        public void segmentEvent(String name) { calls.add("SEG " + name); }
        public void transactionEndEvent(String tag, String name, String data, String extra) { calls.add("EL " + name + "=" + data); }
        public void endOfData() { calls.add("/SEG"); }
        public void elementEvent(String tag, String control, int count, String extra) { calls.add("SE " + control + " " + count); }
        public void elementEndEvent(String tag, String control, int count, String extra) { calls.add("GE " + control + " " + count); }
        public void transactionEvent(String tag, String control, String extra) { calls.add("IEA " + control); }
        public void messageEvent(String set, String source) { calls.add("RESOLVE " + set); }
        public void errorEvent(int code, String text) { calls.add("ERR " + code); }
        public void errorDetailEvent(int err, String text, int index, String tag, String eName, String eRef, String data, int pos) {
            // Records the error number, its text, the segment index, the tag and the position.
            calls.add("DOCERR " + err + " " + text + " @" + index + " " + tag + " " + pos);
        }
    }

    static InputStream po850() {
        // Resolved relative to this class's package; the stream is null if the resource is absent.
        return X12AndTreesTest.class.getResourceAsStream("po850.x12");
    }

    static InputStream text(String x12) {
        // Uses the platform default charset; the inline fixtures are plain ASCII.
        return new ByteArrayInputStream(x12.getBytes());
    }

    static X12Parser parse(Recorder rec, InputStream in) throws Exception {
        X12Parser parser = new X12Parser(rec, null);
        // Must be set before parse, because callbacks fired during the parse can use it.
        rec.parser = parser;
        parser.parse(in);
        return parser;
    }

    /**
     * A fixed-width ISA header with padded fields, ending with '>' and the '~' terminator; the
     * segments appended to it use '*' and '~' in the same way.
     */
    static final String ISA = "ISA*00*          *00*          *ZZ*SENDERID       *ZZ*RECEIVERID     *210101*1200*U*00401*000000001*0*P*>~";

    @Test
    void parsesAPurchaseOrderIntoEvents() throws Exception {
        Recorder rec = new Recorder();
        parse(rec, po850());
        // Without a schema, ERR 1005 comes before the ST event, and elements are named by segment
        // plus a two-digit position; the empty BEG04 is still reported.
        assertEquals(List.of("IX ISA 000000001", "GS GS 1", "RESOLVE 850", "ERR 1005", "ST ST 850",
                "SEG BEG", "EL BEG01=00", "EL BEG02=SA", "EL BEG03=PO-1001", "EL BEG04=", "EL BEG05=20210101", "/SEG"),
                rec.calls.subList(0, 12));
        // Checks the trailer events in any order: two transaction sets, 0001 with 8 and 0002 with
        // 5, and two groups, 1 and 2.
        assertTrue(rec.calls.containsAll(List.of("SE 0001 8", "GE 1 1", "SE 0002 5", "GE 2 1", "IEA 000000001")));
        assertEquals("IEA 000000001", rec.calls.get(rec.calls.size() - 1));
    }

    @Test
    void selectsTreeNodesByXPath() throws Exception {
        X12Parser parser = parse(new Recorder(), po850());
        parser.setXPath("/ISA/GS/ST");
        // ExtraData gives the segment text of the node the last setXPath selected.
        assertEquals("ST*850*0001", parser.config("ExtraData"));
        parser.setXPath("/ISA/GS[@GS06='2']/ST/BEG/BEG03");
        assertEquals("1/2/1/2", parser.config("SegmentIdxPath"));
        // last() and last()-1 count from the end; with two groups, last()-1 is the first one.
        parser.setXPath("/ISA/GS[last()]/ST");
        assertEquals("ST*850*0002", parser.config("ExtraData"));
        parser.setXPath("/ISA/GS[last()-1]");
        assertEquals("GS*PO*SENDERID*RECEIVERID*20210101*1200*1*X*004010", parser.config("ExtraData"));
        parser.setXPath("ST[1]");
        // This path has no leading slash, so it is resolved from the group selected just before.
        assertEquals("ST*850*0001", parser.config("ExtraData"), "a relative path starts at the node selected");
        assertEquals("true", parser.config("HasXPath=/ISA/GS[2]/ST/PO1/PO107"));
        assertEquals("false", parser.config("HasXPath=/ISA/GS[3]"));
        // A step naming no existing node throws instead of leaving the old selection, with code
        // 1012.
        ProtocolException e = assertThrows(ProtocolException.class, () -> parser.setXPath("/ISA/XX"));
        assertEquals(1012, e.getCode());
        // ConvertToXML turns raw segment text into elements whose data elements are attributes,
        // without changing the parsed tree.
        assertEquals("<REF REF01=\"DP\" REF02=\"038\"/><CTT CTT01=\"1\"/>", parser.config("ConvertToXML=REF*DP*038~CTT*1~"));
        // printXml indents two spaces per level and ends lines with CRLF; element nodes repeat
        // their segment in a tag attribute.
        assertTrue(parser.printXml().contains("    <ST ST01=\"850\" ST02=\"0002\">\r\n      <BEG>\r\n        <BEG01 tag=\"BEG\" BEG01=\"00\"/>"));
    }

    @Test
    void pathFiltersMatchPositionsAndAttributes() throws Exception {
        X12Parser parser = parse(new Recorder(), po850());
        // [name] without a value matches a node that has the attribute
        assertEquals("true", parser.config("HasXPath=/ISA/GS[GS08]"));
        // Checks for an attribute that no GS node has.
        assertEquals("false", parser.config("HasXPath=/ISA/GS[GS10]"));
        assertEquals("true", parser.config("HasXPath=/ISA/GS[GS06=2]/ST/PO1"));
        assertEquals("false", parser.config("HasXPath=/ISA/GS[@GS06='3']"));
        // A position past the number of groups, or last()-2 with only two groups, matches nothing
        // instead of failing.
        assertEquals("false", parser.config("HasXPath=/ISA/GS[9]"));
        assertEquals("false", parser.config("HasXPath=/ISA/GS[last()-2]"));
    }

    @Test
    void namesElementsFromTheSchemaOfTheTransactionSet() throws Exception {
        SchemaMap schema = new SchemaMap();
        SchemaSegment beg = new SchemaSegment();
        beg.elements.add(new SchemaElement("PurposeCode"));
        beg.elements.add(new SchemaElement("OrderType"));
        schema.segments.put("BEG", beg);
        // The transaction set is linked to the map that holds the BEG definition, and only BEG
        // gets element names.
        schema.transactionSets.add(new SchemaTransactionSet("850", schema));
        Recorder rec = new Recorder();
        X12Parser parser = new X12Parser(rec, null);
        parser.addSchema(schema);
        parser.parse(po850());
        assertFalse(rec.calls.contains("ERR 1005"));
        // The indices shift by one because ERR 1005 is absent; the first two elements take schema
        // names, and the third, which the schema does not list, keeps its positional name.
        assertEquals(List.of("SEG BEG", "EL PurposeCode=00", "EL OrderType=SA", "EL BEG03=PO-1001"), rec.calls.subList(3, 7));
    }

    @Test
    void reportsMissingControlNumbersAndTrailingSeparators() throws Exception {
        // GS06 is empty, CTT ends with a separator, and GE has no control number.
        String x12 = ISA + "GS*PO*S*R*20210101*1200**X*004010~ST*850*0001~CTT*1*~SE*3*0001~GE*1*~IEA*1*000000001~";
        Recorder rec = new Recorder();
        parse(rec, text(x12));
        // The segment index counts from the ISA as 1, so GS is 2 and CTT is 4.
        assertTrue(rec.calls.contains("DOCERR 10 GS Control Number is missing. @2 GS 9"), rec.calls.toString());
        assertTrue(rec.calls.contains("DOCERR 11 Segment CTT ends with an element separator. @4 CTT 2"), rec.calls.toString());
        // By default the empty element after the trailing separator is still reported.
        assertTrue(rec.calls.contains("EL CTT02="));

        Recorder allowing = new Recorder();
        X12Parser parser = new X12Parser(allowing, null);
        // With this option the trailing separator adds no empty element.
        parser.config("AllowTrailingSeparator=true");
        parser.parse(text(x12));
        assertFalse(allowing.calls.contains("EL CTT02="));
        assertTrue(allowing.calls.contains("EL CTT01=1"));
    }

    @Test
    void readsDelimitersFromTheIsaAndLetsTheListenerChangeThem() throws Exception {
        X12Parser parser = new X12Parser(new Recorder(), null);
        // Before any ISA has been parsed, setting a delimiter is refused with code 1100.
        ProtocolException early = assertThrows(ProtocolException.class, () -> parser.config("ElementDelimiter=|"));
        assertEquals(1100, early.getCode());

        Recorder rec = new Recorder();
        // The element delimiter is switched when the interchange event fires, so every segment
        // after the ISA is split on '|'.
        rec.onInterchange = "ElementDelimiter=|";
        String x12 = ISA + "GS|PO|S|R|20210101|1200|7|X|004010~ST|850|0001~BEG|00|SA~SE|3|0001~GE|1|7~IEA|1|000000001~";
        parse(rec, text(x12));
        assertTrue(rec.calls.containsAll(List.of("GS GS 7", "EL BEG02=SA", "IEA 000000001")), rec.calls.toString());

        // The ISA fields are not padded, and each segment ends in a newline instead of '~'.
        String shortIsa = "ISA*00**00**ZZ*S*ZZ*R*210101*1200*U*00401*1*0*P*:\nGS*PO*S*R*20210101*1200*1*X*004010\nGE*0*1\nIEA*1*1\n";
        X12Parser strict = new X12Parser(new Recorder(), null);
        assertEquals(1003, assertThrows(ProtocolException.class, () -> strict.parse(text(shortIsa))).getCode());
        Recorder lenient = new Recorder();
        X12Parser parser2 = new X12Parser(lenient, null);
        parser2.config("AllowShortISA=true");
        parser2.parse(text(shortIsa));
        // GE*0*1 gives "GE 1 0" because the recorder writes the control value before the count.
        assertEquals(List.of("IX ISA 1", "GS GS 1", "GE 1 0", "IEA 1"), lenient.calls);
        // The segment delimiter was taken from the short ISA and is a newline.
        assertEquals("\n", parser2.config("SegmentDelimiter"));

        // Input that does not begin with an ISA is rejected with code 1001.
        assertEquals(1001, assertThrows(ProtocolException.class, () -> strict.parse(text("GS*PO~"))).getCode());
    }

    @Test
    void validationLevelThreeBuildsNoTree() throws Exception {
        X12Parser parser = new X12Parser(new Recorder(), null);
        parser.setValidationLevel(3);
        parser.parse(po850());
        // At validation level 3 no tree is kept, so any XPath fails with code 1013.
        assertEquals(1013, assertThrows(ProtocolException.class, () -> parser.setXPath("/ISA")).getCode());
    }

    @Test
    void splitsAJsonPath() {
        PathTokenizer tokens = new PathTokenizer();
        tokens.setPath("$.store.book[0].title");
        List<String> parts = new ArrayList<>();
        while (tokens.hasMoreSegments())
            parts.add(tokens.nextSegment());
        // The root '$' is its own segment, and an index keeps its brackets.
        assertEquals(List.of("$", "store", "book", "[0]", "title"), parts);
        tokens.setPath("a.b['c d'][2]");
        assertEquals("a", tokens.nextSegment());
        assertEquals("b", tokens.nextSegment());
        // A quoted name in brackets comes back without the brackets and quotes, spaces kept.
        assertEquals("c d", tokens.nextSegment());
        assertEquals("[2]", tokens.nextSegment());
        // Returns null once the path is used up.
        assertNull(tokens.nextSegment());
        assertTrue(PathTokenizer.isPathExpression("$.a"));
        assertTrue(PathTokenizer.isPathExpression("a.b"));
        assertFalse(PathTokenizer.isPathExpression("/x/y"));
        // Slash paths and paths with an empty segment between dots are not path expressions.
        assertFalse(PathTokenizer.isPathExpression("a..b"));
    }

    @Test
    void decodesLdapSidsAndGuids() {
        AttributeFormatter v3 = new AttributeFormatter(3, true, true);
        byte[] sid = { 1, 5, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, 16, 0, 0, 0, 32, 0, 0, 0, 48, 0, 0, 0, (byte) 0xE9, 3, 0, 0 };
        // With the decoding formatter, objectSid and objectGUID bytes become their text forms, and
        // the charset reported is UTF8.
        assertEquals("S-1-5-21-16-32-48-1001", new String(new BinaryAttribute(v3, "objectSid", sid, 0).getDecodedValue()));
        byte[] guid = { 0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66, (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
                (byte) 0xDD, (byte) 0xEE, (byte) 0xFF };
        assertEquals("00112233-4455-6677-8899-aabbccddeeff", new String(new BinaryAttribute(v3, "objectGUID", guid, 0).getDecodedValue()));
        assertEquals("UTF8", new BinaryAttribute(v3, "objectGUID", guid, 0).getCharset());

        AttributeFormatter plain = new AttributeFormatter(2, false, false);
        // The plain formatter returns the bytes unchanged and reports ISO8859_1.
        assertArrayEquals(sid, new BinaryAttribute(plain, "objectSid", sid, 0).getDecodedValue());
        assertEquals("ISO8859_1", new BinaryAttribute(plain, "objectSid", sid, 0).getCharset());
        byte[] shortSid = { 1, 5, 0, 0, 0, 0, 0, 5, 21 };
        // A value too short to be a whole SID is returned as it was given.
        assertArrayEquals(shortSid, new BinaryAttribute(v3, "objectSid", shortSid, 0).getDecodedValue(), "a cut value stays as it is");
    }

    @Test
    void prunesUnusedSchemaLoops() {
        SchemaMap map = new SchemaMap();
        LoopNode n1a = new LoopNode("N1"), n1b = new LoopNode("N1"), po1 = new LoopNode("PO1");
        po1.children.add(new LoopNode("PID"));
        map.rootLoops.addAll(List.of(n1a, po1, n1b));
        map.addLoop(n1a);
        map.addLoop(po1);
        // The first call only marks loops as removable and leaves all three in place.
        map.pruneUnusedLoops();
        assertTrue(n1a.removable && n1b.removable && !po1.removable);
        assertEquals(3, map.rootLoops.size());
        // The second call removes the loops marked before, leaving only po1; the two passes must
        // run in this order.
        map.pruneUnusedLoops();
        assertEquals(List.of(po1), map.rootLoops);
    }

    @Test
    void holdsSmallValues() throws Exception {
        // toString puts the type in brackets before the name.
        assertEquals("{[int]id=5}", new NameValuePair("id", "5", "int").toString());
        TextPair pair = new TextPair();
        pair.setFirst("a");
        // A pair is complete only once both of its values are set.
        assertFalse(pair.isComplete());
        pair.setSecond("b");
        assertTrue(pair.isComplete());
        byte[] data = { 1, 2 };
        BinaryAttachment att = new BinaryAttachment("a.bin", null, true);
        att.setData(data);
        // Changing the caller's array after setData leaves the stored data as it was.
        data[0] = 9;
        assertEquals(1, att.getData()[0], "setData keeps a copy");
        // clone returns a different object.
        assertNotSame(att, att.clone());
    }
}
