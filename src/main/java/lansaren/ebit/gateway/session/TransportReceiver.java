/*
 * Passes transport events to one registered handler; the engine counts the result of receive as
 * work.
 */
package lansaren.ebit.gateway.session;

import lansaren.ebit.gateway.transport.BinaryGatewayEventListener;

public interface TransportReceiver {

    void setHandler(BinaryGatewayEventListener handler);

    int receive(int messagesLimit);

}
