/*
 * The outgoing transport side: it requests disconnects, enables or disables, and sends data either
 * encoded from a message or as raw buffer bytes. Each method returns a boolean the engine checks
 * before changing its state.
 */
package lansaren.ebit.gateway.session;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoEncoder;

public interface TransportSender {

    boolean sendDisconnectRequest(long connectionId);

    boolean sendDisableRequest();

    boolean sendEnableRequest();

	<M> boolean sendDataMessage(long connectionId, M message, MonoEncoder<M> encoder);

    boolean sendDataMessage(long connectionId, int type, Buffer buffer, int offset, int length);

    // TODO sendNewConnection?
}
