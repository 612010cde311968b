/*
 * Calls MainActivity's static packet builders and byte helpers directly and compares the results
 * as hex or bytes. The inputs include empty arrays, bytes with the sign bit set and numbers beyond
 * the field widths.
 */
package co.fenrira.polytronaudiopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packet rules that MainActivity's comments give. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    @Test
    public void buildersWriteTheGivenPackets() {
        // Checksum: -(0x04 + 0x02 + 0x04 + 0x01) = -0x0B = 0xF5.
        assertEquals("55AA04020400000001F5", MainActivity.bytesToHex(MainActivity.buildFileRequest(1)));
        assertEquals("55AA01010203F9", MainActivity.bytesToHex(MainActivity.buildSetModePacket(3)));
        // above 65535 only the top two of three bytes are kept
        assertEquals("55AA04020400000123D2", MainActivity.bytesToHex(MainActivity.buildFileRequest(0x12345)));
        // 300 as the two bytes 01 2C.
        assertEquals("55AA04030D0000012CBF", MainActivity.bytesToHex(MainActivity.buildPlaySoundPacket(new byte[] {1, 0x2C})));
    }

    @Test
    public void byteHelpersAtTheirEdges() {
        // (byte) 0xF6 is -10 in Java; the helper reads it as unsigned.
        assertEquals(246, MainActivity.hexByteToInt((byte) 0xF6));
        assertEquals(0, MainActivity.hexByteToInt((byte) 0));

        assertEquals(300, MainActivity.bytesToInt(new byte[] {0x01, 0x2C}));
        // Both no bytes at all and four bytes with the top bit set throw instead of giving a
        // value.
        assertThrows(NumberFormatException.class, () -> MainActivity.bytesToInt(new byte[0]));
        assertThrows(NumberFormatException.class, () -> MainActivity.bytesToInt(new byte[] {(byte) 0x80, 0, 0, 0}));

        assertEquals((byte) 0xFF, MainActivity.intToHexInt("255"));
        // 300 is 0x012C and gives 0x01, not its low byte; -1 gives 0xFF.
        assertEquals(0x01, MainActivity.intToHexInt("300"));
        assertEquals((byte) 0xFF, MainActivity.intToHexInt("-1"));
        assertThrows(NumberFormatException.class, () -> MainActivity.intToHexInt("null"));

        // 0 gives one byte, 300 its two big-endian bytes, and -1 four bytes of 0xFF.
        assertArrayEquals(new byte[] {0}, MainActivity.intToBytes(0));
        assertArrayEquals(new byte[] {0x01, 0x2C}, MainActivity.intToBytes(300));
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, MainActivity.intToBytes(-1));
    }
}
