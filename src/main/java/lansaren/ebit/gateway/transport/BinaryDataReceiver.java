package lansaren.ebit.gateway.transport;

import lansaren.anvil.util.buffer.Buffer;

/**
 * Takes the whole messages that the receiver endpoints cut from their connections' input.
 */
public interface BinaryDataReceiver {

    /**
     * Checked before polling; while it is false, no connection is read at all.
     */
    boolean canReceiveData();

    /**
     * Returns false when the message was not taken; it is handed on again at the next receive.
     */
    boolean receiveData(long connectionId, int type, Buffer buffer, int offset, int length);
}
