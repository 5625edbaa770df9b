package lansaren.ebit.gateway.transport;

/**
 * What the transport tells its engine: new connections, disconnects and each message received.
 */
public interface BinaryGatewayEventListener extends BinaryDataReceiver {

    /**
     * Checked before each accept; while it is false, pending connections stay in the backlog.
     */
    boolean canAcceptNewConnectionNotificationMessage();

    void onNewConnection(long connectionId, int remoteIp);

    boolean onDisconnect(long connectionId);
}
