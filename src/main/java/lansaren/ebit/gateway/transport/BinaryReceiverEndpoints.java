/*
 * Binds the generic transport poller to binary data receivers and their endpoints, supplying a
 * factory for typed endpoint arrays of the requested size.
 */
package lansaren.ebit.gateway.transport;

import lansaren.anvil.util.io.nioserver.GenericTransportPoller;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
class BinaryReceiverEndpoints extends GenericTransportPoller<BinaryDataReceiver, BinaryReceiverEndpoint> {
    @Override
    protected BinaryReceiverEndpoint[] createArray(int size) {
        return new BinaryReceiverEndpoint[size];
    }
}
