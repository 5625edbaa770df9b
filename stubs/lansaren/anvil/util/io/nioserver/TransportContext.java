// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.io.nioserver;

/**
 * Transport settings. The arguments named ignored are settings that this project leaves at their
 * defaults; this stand-in takes them and does nothing with them.
 */
public class TransportContext {

    private final int socketReceiveBufferSize;
    private final int socketSendBufferSize;
    private final int receiveBufferSize;
    private final int newConnectionCheckRatio;
    private final boolean socketCheckBufferSize;

    /**
     * @param socketReceiveBufferSize SO_RCVBUF of each accepted socket
     * @param socketSendBufferSize SO_SNDBUF of each accepted socket
     * @param receiveBufferSize size of each connection's own receive buffer; a larger frame is refused
     * @param newConnectionCheckRatio new connections are accepted on every this-many-th doWork
     * @param socketCheckBufferSize warn when the OS grants smaller socket buffers than asked for
     */
    public TransportContext(Object ignored,
                            int socketReceiveBufferSize,
                            int socketSendBufferSize,
                            int receiveBufferSize,
                            int ignoredNumber,
                            int ignoredOtherNumber,
                            int newConnectionCheckRatio,
                            boolean ignoredFlag,
                            boolean socketCheckBufferSize) {
        this.socketReceiveBufferSize = socketReceiveBufferSize;
        this.socketSendBufferSize = socketSendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
        this.newConnectionCheckRatio = newConnectionCheckRatio;
        this.socketCheckBufferSize = socketCheckBufferSize;
    }

    public int getSocketReceiveBufferSize() {
        return socketReceiveBufferSize;
    }

    public int getSocketSendBufferSize() {
        return socketSendBufferSize;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public int getNewConnectionCheckRatio() {
        return newConnectionCheckRatio;
    }

    public boolean isSocketCheckBufferSize() {
        return socketCheckBufferSize;
    }
}
