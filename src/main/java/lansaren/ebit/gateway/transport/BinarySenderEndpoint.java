/*
 * Writes outgoing messages for one connection to a socket channel, either as a header, a
 * caller-supplied body and zero padding sent in one gathering write, or as an already framed and
 * aligned message. Each send makes at most four writes. If bytes are still left after that, or a
 * write makes no progress, the connection is disconnected through the connection control as back
 * pressure; an IOException disconnects it with an IO reason. The object is reusable:
 * setupForConnection must run before sending, and cleanup resets the per-connection state,
 * including the flag that turns later sends into no-ops.
 */
package lansaren.ebit.gateway.transport;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.io.NioSocketChannel;
import lansaren.anvil.util.io.nioserver.common.ConnectionControl;
import lansaren.anvil.util.io.nioserver.common.DisconnectReason;
import lansaren.anvil.util.io.nioserver.common.counters.TransportControl;
import lansaren.ebit.core.message.Header;
import lansaren.ebit.core.message.Protocol;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
class BinarySenderEndpoint {

    /**
     * Caps channel.write calls per message; a socket that cannot take the whole message within
     * this many writes is treated as back pressure.
     */
    private static final byte MAX_PARTIAL_WRITE_ATTEMPTS = 4;

    private NioSocketChannel channel;
    private long connectionId;
    private final ByteBuffer headerBuffer, tailBuffer;
    private ByteBuffer cachedBodyBuffer;		// byte buffer wrapping last body byte array.
    private final ByteBuffer[] outBuffers;		// Array of buffers to write

    /**
     * Set once a disconnect is requested so later sends on this connection return at once; cleared
     * only by cleanup.
     */
    private boolean hasDisconnected = false;
    private ConnectionControl connectionControl;

    private final Counter serverBytesSent;
    private final Counter serverMessagesSent;
    private final Counter serverBackPressureDisconnects;

    public BinarySenderEndpoint(TransportControl gatewayControl) {
        // The header carries the length at index 0 and the type at index 4, both ints in protocol
        // byte order, rewritten in place for each message.
        headerBuffer = ByteBuffer.allocateDirect(Header.LENGTH);
        headerBuffer.order(Protocol.BYTE_ORDER);
        cachedBodyBuffer = ByteBuffer.wrap(new byte[0]);
        // Padding source that is never written to, so it keeps the zeros a direct buffer is
        // allocated with; its limit is set per message to the padding size.
        tailBuffer = ByteBuffer.allocateDirect(8);
        // Slot 1 is filled with the body buffer on each sendMessageBody call, so one gathering
        // write covers header, body and padding.
        outBuffers = new ByteBuffer[]{headerBuffer, null, tailBuffer};

        serverBytesSent = gatewayControl.bytesSent();
        serverMessagesSent = gatewayControl.messagesSent();
        serverBackPressureDisconnects = gatewayControl.outboundBackPressureDisconnects();
    }

    /**
     * Must precede any send, since both send paths dereference channel and connectionControl.
     */
    public BinarySenderEndpoint setupForConnection(
            NioSocketChannel channel,
            long connectionId,
            ConnectionControl connectionControl) {
        this.channel = channel;
        this.connectionId = connectionId;
        this.connectionControl = connectionControl;
        return this;
    }

    /**
     * Does not close the channel; close() does that.
     */
    public BinarySenderEndpoint cleanup() {
        hasDisconnected = false;
        channel = null;
        connectionId = 0;
        connectionControl = null;
        return this;
    }

    public long connectionId() {
        return connectionId;
    }

    public void close() {
        closeResources();
    }

    private void closeResources() {
        try { channel.close(); } catch (Exception e) {}
    }

    /**
     * The flag is set first so every later send on this endpoint is skipped.
     */
    private void disconnectEndpoint(DisconnectReason reason) {
        hasDisconnected = true;
        connectionControl.disconnect(connectionId, reason);
    }

    // buffer holds only the message body; the header and alignment padding are written here
    public void sendMessageBody(int type, Buffer buffer, int offset, int length) {
        if (hasDisconnected)
            return;

        // PREPARE HEADERS ==========================
        headerBuffer.putInt(0, length + Header.LENGTH);
        headerBuffer.putInt(4, type);
        headerBuffer.position(0);
        headerBuffer.limit(Header.LENGTH);

        ByteBuffer byteBuffer = buffer.byteBuffer();
        int oldPosition = 0;
        int oldLimit = 0;
        try {
            if (byteBuffer != null) {
                // The caller's buffer is narrowed to the body slice in place; the finally block
                // restores its position and limit so the caller sees it unchanged.
                oldPosition = byteBuffer.position();
                oldLimit = byteBuffer.limit();
                byteBuffer.limit(offset + length);
                byteBuffer.position(offset);

                outBuffers[1] = byteBuffer;
            } else {
                final byte[] byteArray = buffer.byteArray();
                // The wrapper is reused while the same array keeps arriving, which avoids one
                // allocation per message.
                if (cachedBodyBuffer.array() != byteArray) {
                    cachedBodyBuffer = ByteBuffer.wrap(byteArray);
                }

                // Shifts the caller's offset into the coordinates of the backing array.
                offset += buffer.wrapAdjustment();
                cachedBodyBuffer.limit(offset + length);
                cachedBodyBuffer.position(offset);

                outBuffers[1] = cachedBodyBuffer;
            }

            final int alignedLength = Header.align(length);

            // tail pads the body up to the aligned length
            tailBuffer.position(0);
            // For example, if Header.align(13) is 16, the tail supplies 3 padding bytes.
            tailBuffer.limit(alignedLength - length);

            int totalLength = Header.LENGTH + alignedLength;

            long actuallyWritten = 0;
            long justWritten;

            byte attempts = 0;
            try {
                // Each gathering write resumes from the positions the previous one advanced; the
                // loop ends when everything is out, after four writes, or when a write returns
                // zero.
                while (actuallyWritten < totalLength &&
                        attempts < MAX_PARTIAL_WRITE_ATTEMPTS &&
                        (justWritten = channel.write(outBuffers)) > 0) {
                    actuallyWritten += justWritten;
                    attempts++;
                }
            } catch (IOException e) {
                disconnectEndpoint(DisconnectReason.IO_EXCEPTION_ON_SEND);
                return;
            }

            // Bytes from a partial write are counted as well, even though the message then leads
            // to a disconnect.
            serverBytesSent.addOrdered(  actuallyWritten );

            // A short write leaves the stream in the middle of a frame, so the connection is
            // dropped instead of being retried later.
            if (actuallyWritten < totalLength) {
                disconnectDueToBackPressure(attempts);
            } else {
                serverMessagesSent.incrementOrdered();
            }
        } finally {
            if (byteBuffer != null) {
                byteBuffer.limit(oldLimit);
                byteBuffer.position(oldPosition);
            }
        }
    }


    /**
     * The length must already be aligned; otherwise the method throws IllegalArgumentException
     * before anything is written.
     */
    public void sendFullMessage(Buffer buffer, int offset, int length) {
        if (hasDisconnected)
            return;

        int alignedLength = Header.align(length);
        if (alignedLength != length)
            throw new IllegalArgumentException("Length is not aligned: " + length);

        ByteBuffer byteBuffer = buffer.byteBuffer();
        if (byteBuffer == null) {
            if (cachedBodyBuffer.array() != buffer.byteArray()) {
                cachedBodyBuffer = ByteBuffer.wrap(buffer.byteArray());
            }
            byteBuffer = cachedBodyBuffer;
        }
        // Saved for restoration in the finally block, which also runs on the IOException path.
        final int oldPosition = byteBuffer.position();
        final int oldLimit = byteBuffer.limit();

        offset += buffer.wrapAdjustment();
        byteBuffer.limit(offset + length);
        byteBuffer.position(offset);

        long actuallyWritten = 0;
        long justWritten;
        byte attempts = 0;
        try {
            // The same bounded loop as in sendMessageBody, but over a single buffer.
            while (actuallyWritten < length && attempts < MAX_PARTIAL_WRITE_ATTEMPTS && (justWritten = channel.write(byteBuffer)) > 0) {
                actuallyWritten += justWritten;
                attempts++;
            }
        } catch (IOException e) {
            disconnectEndpoint(DisconnectReason.IO_EXCEPTION_ON_SEND);
            return;
        } finally {
            byteBuffer.limit(oldLimit);
            byteBuffer.position(oldPosition);
        }

        serverBytesSent.addOrdered(actuallyWritten);

        if (actuallyWritten < length) {
            disconnectDueToBackPressure(attempts);
        } else {
            serverMessagesSent.incrementOrdered();
        }
    }

    /**
     * With 4 attempts the cap was reached and the too-many-attempts reason is used; fewer attempts
     * mean a write returned zero, for example attempts 1 means the second write made no progress.
     */
    private void disconnectDueToBackPressure(int attemptNumber) {
        if (attemptNumber >= MAX_PARTIAL_WRITE_ATTEMPTS) {
            disconnectEndpoint(DisconnectReason.BACKPRESURE_ON_SEND_TOO_MANY_ATTEMPTS);
        } else {
            disconnectEndpoint(DisconnectReason.BACKPRESURE_ON_SEND);
        }
        serverBackPressureDisconnects.incrementOrdered();
    }
}
