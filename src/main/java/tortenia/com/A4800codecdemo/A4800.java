/*
 * Converts between little-endian byte arrays and 16-bit sample arrays or integers, so the codec
 * can turn WAV bytes into shorts and back and can build its 2- and 4-byte header fields.
 */
package tortenia.com.A4800codecdemo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class A4800 {
    public static short[] byteArrayToShortArray(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            // Byte pairs are read low byte first, so bytes {0x34, 0x12} become 0x1234, and an odd
            // trailing byte is dropped.
            shorts[i] = (short) (((bytes[i * 2 + 1] & 0xFF) << 8) | (bytes[i * 2] & 0xFF));
        }
        return shorts;
    }
    public static byte[] shortArrayToByteArray(short[] array) {
        int srcLength = array.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(srcLength * 2);
        // Little-endian order makes this the inverse of byteArrayToShortArray, so a short 0x1234
        // comes out as bytes 0x34, 0x12.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; srcLength > i; i++) {
            byteBuffer.putShort(array[i]);
        }
        return byteBuffer.array();
    }
    public static int byteArrayToLongInt(byte[] b) {
        // b must hold at least four bytes, read low byte first.
        return b[0] & 0xFF | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }
    public static int byteArrayToShortInt(byte[] b) {
        // The result is unsigned, from 0 to 65535.
        return b[0] & 0xFF | (b[1] & 0xFF) << 8;
    }
    public static final byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)value,
                (byte)(value >>> 8)
        };
    }
    public static final byte[] intTo4ByteArray(int value) {
        return new byte[] {
                (byte)value,
                (byte)(value >>> 8),
                (byte)(value >>> 16),
                (byte)(value >>> 24)
        };
    }
}
