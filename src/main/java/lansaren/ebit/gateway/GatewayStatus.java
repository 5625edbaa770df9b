/*
 * Gateway lifecycle: CREATED until onOpen, then RUNNING, then CLOSED after onClose.
 */
package lansaren.ebit.gateway;

public enum GatewayStatus {
    CREATED,
    RUNNING,
    CLOSED
}
