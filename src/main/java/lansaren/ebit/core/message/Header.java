package lansaren.ebit.core.message;

import lansaren.anvil.util.buffer.Buffer;

/**
 * The 8-byte frame header: int32 length (header plus body, padding not counted) at 0, int32 type
 * at 4.
 */
public final class Header {

    public static final int LENGTH = 8;

    private Header() {
    }

    /**
     * Rounds a body length up to a multiple of 8; the body is padded to it on the wire.
     */
    public static int align(int length) {
        // Rounds up to a multiple of 8: 0 stays 0, 5 becomes 8, 8 stays 8, 13 becomes 16.
        return (length + 7) & ~7;
    }

    /**
     * Writes the header at offset and zeroes the body's padding; returns the frame's length.
     */
    public static int encode(Buffer buffer, int offset, int type, int bodyLength) {
        // The length field leaves padding out (13 for a 5-byte body), but the return value
        // includes it (16), so callers advance by the padded size.
        buffer.putInt(offset, LENGTH + bodyLength, Protocol.BYTE_ORDER);
        buffer.putInt(offset + 4, type, Protocol.BYTE_ORDER);
        int alignedLength = align(bodyLength);
        buffer.setMemory(offset + LENGTH + bodyLength, alignedLength - bodyLength, (byte) 0);
        return LENGTH + alignedLength;
    }
}
