/*
 * Fills a logon request from a received body: the int64 application id at the body's start and the
 * int32 version eight bytes after it, both little-endian.
 */
package lansaren.ebit.core.codec;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.ebit.core.message.LogonRequest;
import lansaren.ebit.core.message.Protocol;

public enum LogonRequestCodec {
    INSTANCE;

    public void decode(LogonRequest message, Buffer buffer, int bodyOffset) {
        message.setApplicationId(buffer.getLong(bodyOffset, Protocol.BYTE_ORDER));
        message.setApplicationVersion(buffer.getInt(bodyOffset + 8, Protocol.BYTE_ORDER));
    }
}
