/*
 * Encodes a logon response as a header and a body holding the result code's ordinal, 16 bytes in
 * all.
 */
package lansaren.ebit.core.codec;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.ebit.core.message.Header;
import lansaren.ebit.core.message.LogonResponse;
import lansaren.ebit.core.message.Protocol;

public enum LogonResponseCodec implements MonoEncoder<LogonResponse> {
    INSTANCE;

    @Override
    public int encode(LogonResponse message, Buffer buffer, int offset) {
        buffer.putInt(offset + Header.LENGTH, message.getCode().ordinal(), Protocol.BYTE_ORDER);
        // Header.encode pads the 4-byte body to 8 bytes with zeros.
        return Header.encode(buffer, offset, LogonResponse.TYPE, 4);
    }
}
