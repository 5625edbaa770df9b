/*
 * Routes sends by connection id to the sender endpoint registered for it, and silently drops
 * messages for unknown ids. An endpoint is registered under the id it holds when added, so
 * setupForConnection must run before add. Removing an endpoint closes its channel and returns the
 * endpoint to the caller.
 */
package lansaren.ebit.gateway.transport;

import lansaren.anvil.util.buffer.Buffer;

import javax.annotation.ParametersAreNonnullByDefault;

import org.agrona.collections.Long2ObjectHashMap;

@ParametersAreNonnullByDefault
class BinarySenderEndpoints {
    private final Long2ObjectHashMap<BinarySenderEndpoint> connectionIdToSenderEndpoint = new Long2ObjectHashMap<>();

    void add(BinarySenderEndpoint senderEndPoint) {
        // A second endpoint with the same id replaces the first without closing it.
        connectionIdToSenderEndpoint.put(senderEndPoint.connectionId(), senderEndPoint);
    }

    BinarySenderEndpoint removeConnection(long connectionId) {
        final BinarySenderEndpoint senderEndPoint = connectionIdToSenderEndpoint.remove(connectionId);
        if (senderEndPoint != null) {
            senderEndPoint.close();
        }
        return senderEndPoint;
    }

    /**
     * Closes every channel but leaves the entries in the map.
     */
    public void close() {
        for (BinarySenderEndpoint endpoint : connectionIdToSenderEndpoint.values()) {
            endpoint.close();
        }
    }

    void sendMessageBody(long connectionId, int type, Buffer buffer, int offset, int size) {
        final BinarySenderEndpoint endPoint = connectionIdToSenderEndpoint.get(connectionId);
        if (endPoint != null)
            endPoint.sendMessageBody(type, buffer, offset, size);
    }

    void sendFullMessage(long connectionId, Buffer buffer, int offset, int size) {
        final BinarySenderEndpoint endPoint = connectionIdToSenderEndpoint.get(connectionId);
        if (endPoint != null)
            endPoint.sendFullMessage(buffer, offset, size);
    }
}
