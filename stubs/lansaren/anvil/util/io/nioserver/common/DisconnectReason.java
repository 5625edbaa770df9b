// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.io.nioserver.common;

public enum DisconnectReason {
    REQUESTED,
    PEER_CLOSED,
    IO_EXCEPTION_ON_RECEIVE,
    INVALID_MESSAGE,
    RECEIVER_ERROR,
    IO_EXCEPTION_ON_SEND,
    BACKPRESURE_ON_SEND,
    BACKPRESURE_ON_SEND_TOO_MANY_ATTEMPTS
}
