/*
 * Lists session states: transport disconnecting or disconnected, transport connected, session
 * connected and logout requested.
 */
package lansaren.ebit.gateway.session;

public enum SessionStatus {

    // TRANSPORT DISCONNECTED

    TRANSPORT_DISCONNECTED,
    TRANSPORT_DISCONNECT_REQUESTING,
    TRANSPORT_DISCONNECT_REQUESTED,

    // TRANSPORT CONNECTED

    TRANSPORT_CONNECTED,

    // SESSION CONNECTED

    SESSION_CONNECTED,
    SESSION_LOGOUT_REQUESTED,
}
