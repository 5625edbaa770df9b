/*
 * Encodes a logout as a header with no body, an 8-byte frame, like the heartbeat but with its own
 * type.
 */
package lansaren.ebit.core.codec;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.ebit.core.message.Header;
import lansaren.ebit.core.message.Logout;

public enum LogoutCodec implements MonoEncoder<Logout> {
    INSTANCE;

    @Override
    public int encode(Logout message, Buffer buffer, int offset) {
        return Header.encode(buffer, offset, Logout.TYPE, 0);
    }
}
