/*
 * Reads one connection's bytes, hands each whole frame's body to a receiver and reports every
 * failure as a queued disconnect instead of throwing. Between polls the buffer holds unconsumed
 * bytes at its start; each poll reads in after them, parses from offset 0 and compacts what is
 * left back to the start.
 */
package lansaren.ebit.gateway.transport;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.io.NioSocketChannel;
import lansaren.anvil.util.io.nioserver.GenericTransportPoller;
import lansaren.anvil.util.io.nioserver.common.ConnectionControl;
import lansaren.anvil.util.io.nioserver.common.DisconnectReason;
import lansaren.ebit.core.message.Header;
import lansaren.ebit.core.message.Protocol;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * One connection's input side: reads into its own buffer and cuts the stream into frames; a
 * partial frame waits for the next read.
 */
@ParametersAreNonnullByDefault
class BinaryReceiverEndpoint implements GenericTransportPoller.Endpoint<BinaryDataReceiver> {

    private static final Log LOG = LogFactory.getLog(BinaryReceiverEndpoint.class);

    private final NioSocketChannel channel;
    private final long connectionId;
    private final ConnectionControl connectionControl;
    private final ByteBuffer byteBuffer;
    private final Buffer buffer;

    BinaryReceiverEndpoint(NioSocketChannel channel, long connectionId, ConnectionControl connectionControl, int bufferSize) {
        this.channel = channel;
        this.connectionId = connectionId;
        this.connectionControl = connectionControl;
        this.byteBuffer = ByteBuffer.allocateDirect(bufferSize);
        this.buffer = new Buffer(byteBuffer);
    }

    @Override
    public int poll(BinaryDataReceiver receiver, int limit) {
        int read;
        try {
            // Reads whatever fits after the kept bytes; an end of stream is held in read and acted
            // on only after the frames already buffered are handed on.
            read = channel.read(byteBuffer);
        } catch (IOException e) {
            connectionControl.disconnect(connectionId, DisconnectReason.IO_EXCEPTION_ON_RECEIVE);
            return 0;
        }

        final int end = byteBuffer.position();
        int offset = 0;
        int handled = 0;
        while (handled < limit && end - offset >= Header.LENGTH) {
            int length = buffer.getInt(offset, Protocol.BYTE_ORDER);
            // The whole frame, padding included, must fit the buffer.
            if (length < Header.LENGTH || length > (byteBuffer.capacity() & ~7)) {
                LOG.warn("Invalid frame length %s on connection %s").with(length).with(connectionId);
                connectionControl.disconnect(connectionId, DisconnectReason.INVALID_MESSAGE);
                return handled;
            }
            // Example: a length of 13, header plus a 5-byte body, makes a 16-byte frame; with
            // capacity 1024 the largest accepted length is 1024, and 1032 is refused.
            int frameLength = Header.align(length);
            if (end - offset < frameLength)
                break;

            int type = buffer.getInt(offset + 4, Protocol.BYTE_ORDER);
            try {
                // A false return leaves this frame and those after it in the buffer for the next
                // poll; the body handed on excludes the padding.
                if (!receiver.receiveData(connectionId, type, buffer, offset + Header.LENGTH, length - Header.LENGTH))
                    break;
            } catch (Throwable e) {
                LOG.warn("Message type %s on connection %s failed: %s").with(type).with(connectionId).with(e);
                connectionControl.disconnect(connectionId, DisconnectReason.RECEIVER_ERROR);
                // A throwing receiver counts the frame as handled and ends the poll without
                // compacting, with the connection already queued to close.
                return handled + 1;
            }
            offset += frameLength;
            handled++;
        }

        // Moves the unconsumed tail, from offset to end, to the buffer's start and leaves the
        // position after it for the next read.
        byteBuffer.limit(end).position(offset);
        byteBuffer.compact();

        if (read < 0)
            connectionControl.disconnect(connectionId, DisconnectReason.PEER_CLOSED);
        return handled;
    }
}
