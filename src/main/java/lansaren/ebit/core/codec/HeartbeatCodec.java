/*
 * Encodes a heartbeat as a bare header, because the message has no fields to write.
 */
package lansaren.ebit.core.codec;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.ebit.core.message.Header;
import lansaren.ebit.core.message.Heartbeat;

public enum HeartbeatCodec implements MonoEncoder<Heartbeat> {
    INSTANCE;

    @Override
    public int encode(Heartbeat message, Buffer buffer, int offset) {
        // A zero body length needs no padding, so the frame is 8 bytes.
        return Header.encode(buffer, offset, Heartbeat.TYPE, 0);
    }
}
