/*
 * Builds QUIC Handshake packets and protects them through a client-side QuicSession made from a
 * known client secret. It compares the result byte for byte with reference packets, then reads the
 * packets back through sessions built from the same secrets with false as the first argument. Two
 * packets are written into one buffer, so reading has to stop at the end of the first and carry on
 * with the second. A second test flips single bits to show that tampered packets are refused.
 */
package AltaVia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** QUIC Handshake packets protected with known keys, against packets made by Python's cryptography package. */
class HandshakePacketTest {
    static final HexFormat HEX = HexFormat.of();
    // the client secrets of RFC 9001 A.1 and RFC 9369 A.1 (client key 1f3696... and 8b1a0b...)
    static final String V1 = "c00cf151ca5be075ed0ebfb5c80323c42d6b7db67881289af4008f1f6c357aea";
    static final String V2 = "14ec9d6eb9fd7af83bf5a668bc17a7e283766aade7ecd0891f70f9ff7f4bf47b";
    static final byte[] SERVER = new byte[32];
    static final byte[] FRAMES = HEX.parseHex("06000568656c6c6f"); // CRYPTO "hello"

    /**
     * The connection ids and the CRYPTO payload are fixed; only the version and the packet number
     * vary between calls.
     */
    static HandshakePacket packet(long version, long number) {
        HandshakePacket p = new HandshakePacket(version);
        p.destConnectionId = HEX.parseHex("8394c8f03e515708");
        p.sourceConnectionId = HEX.parseHex("f067a550");
        p.packetNumber = number;
        p.payload = FRAMES;
        return p;
    }

    @ParameterizedTest
    @CsvSource({ "1, " + V1 + ", 224, e300000001088394c8f03e51570804f067a5501961d1b18c14b304f33ab4c146b8e0d06b5b3c4756d6d234397c",
            "1798521807, " + V2 + ", 240, f76b3343cf088394c8f03e51570804f067a5501906ffe63ef3d8b72e1a21df3e7fe4e1d3b507e61141adb30d1a" })
    void writesAndReadsBackCoalescedPackets(long version, String secret, int firstByte, String expected) throws Exception {
        QuicSession client = new QuicSession(true, version, HEX.parseHex(secret), SERVER);
        PacketBuffer out = new PacketBuffer(200);
        packet(version, 2).writeRecord(out, client);
        assertEquals(expected, HEX.formatHex(out.toByteArray()));
        // This packet is appended right after the first one; 300 is above 255, so its number needs
        // two bytes, where 2 needed one.
        packet(version, 300).writeRecord(out, client);

        PacketBuffer in = new PacketBuffer(out.toByteArray());
        HandshakePacket first = new HandshakePacket(version);
        first.readRecord(in, new QuicSession(false, version, HEX.parseHex(secret), SERVER));
        // readRecord leaves the packet's first byte rewritten in the buffer; the test expects
        // firstByte there, whose low bits give the packet-number length.
        assertEquals(firstByte, in.array()[0] & 0xff);
        assertEquals(2, first.packetNumber);
        assertEquals(version, first.version);
        assertArrayEquals(FRAMES, first.payload);
        // length is the whole packet's size in bytes, and the hex string has two digits per byte.
        assertEquals(expected.length() / 2, first.length);
        assertEquals(1, first.getPacketNumberSpace());

        HandshakePacket second = new HandshakePacket(version);
        second.readRecord(in, new QuicSession(false, version, HEX.parseHex(secret), SERVER));
        assertEquals(firstByte | 1, in.array()[first.length] & 0xff); // two-byte packet number
        assertEquals(300, second.packetNumber);
        assertArrayEquals(FRAMES, second.payload);
        // Both coalesced packets have been consumed, with nothing left over.
        assertEquals(in.limit(), in.position());
    }

    @ParameterizedTest
    @CsvSource({ "30, Failed to decrypt", "0, Not the expected" })
    void refusesAlteredPackets(int index, String error) throws Exception {
        QuicSession client = new QuicSession(true, 1, HEX.parseHex(V1), SERVER);
        PacketBuffer out = new PacketBuffer(100);
        packet(1, 2).writeRecord(out, client);
        byte[] bytes = out.toByteArray();
        // Index 30 lies past the 19 bytes of fixed header fields (1 + 4 + 1 + 8 + 1 + 4) and past
        // the length and packet-number bytes, so it falls inside the sealed payload and
        // authentication fails. Flipping 0x10 in byte 0 alters the long-header type bits instead,
        // so the packet is refused as the wrong type.
        bytes[index] ^= 0x10;
        JoseException e = assertThrows(JoseException.class, () -> new HandshakePacket(1)
                .readRecord(new PacketBuffer(bytes), new QuicSession(false, 1, HEX.parseHex(V1), SERVER)));
        assertTrue(e.getMessage().startsWith(error), e.getMessage());
    }
}
