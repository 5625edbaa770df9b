/*
 * Accepts TCP connections and moves frames between their sockets and one listener, all on the
 * thread that calls doWork and the two direct facades. bind opens the listening socket, and the
 * sender facade's enable request lets doWork accept. Each accepted socket gets a new connection
 * id, a pooled sender endpoint and a receiver endpoint that is also mapped by that id. The
 * receiver facade polls every receiver into the listener, which must be set through setHandler
 * before accepting starts or receive is called. Disconnect requests from endpoints or the listener
 * are only queued; the next doWork removes both endpoints and then tells the listener.
 */
package lansaren.ebit.gateway.transport;

import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.ObjectPool;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.io.NioSocketChannel;
import lansaren.anvil.util.io.nioserver.TransportContext;
import lansaren.anvil.util.io.nioserver.common.ConnectionControl;
import lansaren.anvil.util.io.nioserver.common.DisconnectReason;
import lansaren.anvil.util.io.nioserver.common.counters.TransportControl;
import lansaren.ebit.gateway.session.TransportReceiver;
import lansaren.ebit.gateway.session.TransportSender;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.agrona.collections.Long2ObjectHashMap;
import org.agrona.collections.LongArrayQueue;

/**
 * Non-blocking TCP server driven by doWork on the caller's thread. It accepts only while enabled;
 * disconnects are queued and carried out in doWork, never inside the call that asked for them.
 */
public class BinaryGatewayServer implements ConnectionControl {

    private static final Log LOG = LogFactory.getLog(BinaryGatewayServer.class);

    private final TransportContext context;
    private final String name;
    private final TransportControl transportControl;
    private final boolean unbindPortsWhenDisabled;

    private final BinarySenderEndpoints senderEndpoints = new BinarySenderEndpoints();
    private final BinaryReceiverEndpoints receiverEndpoints = new BinaryReceiverEndpoints();
    private final Long2ObjectHashMap<BinaryReceiverEndpoint> receiverByConnectionId = new Long2ObjectHashMap<>();
    private final ObjectPool<BinarySenderEndpoint> senderPool;
    /**
     * Ids waiting for carryOutDisconnects; a duplicate is harmless because the second finds no
     * receiver in the map and is skipped.
     */
    private final LongArrayQueue disconnectRequests = new LongArrayQueue();

    private ServerSocketChannel serverChannel;
    private InetSocketAddress address;
    private int backlog;
    private boolean enabled;
    /**
     * doWork calls since the last accept check; accepting runs only on every Nth call, N being the
     * context's new-connection check ratio.
     */
    private int workCount;
    /**
     * Ids start at 1 and only grow, so no two connections of one server share an id.
     */
    private long nextConnectionId = 1;
    private BinaryGatewayEventListener listener;

    public BinaryGatewayServer(TransportContext context, String name, TransportControl transportControl,
                               boolean unbindPortsWhenDisabled) throws IOException {
        this.context = context;
        this.name = name;
        this.transportControl = transportControl;
        this.unbindPortsWhenDisabled = unbindPortsWhenDisabled;
        // Sender endpoints are borrowed from this pool when a connection is accepted and released
        // back to it on disconnect.
        this.senderPool = new ObjectPool<>(0, () -> new BinarySenderEndpoint(transportControl));
        // The channel is opened here but bound only by bind; listen replaces it if a disable
        // closed it.
        this.serverChannel = ServerSocketChannel.open();
    }

    /**
     * Opens the listening socket; host null listens on every interface.
     */
    public void bind(int port, String host, int backlog) {
        this.address = host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
        this.backlog = backlog;
        listen();
    }

    private void listen() {
        try {
            // A closed channel cannot be bound again, so after a disable that unbound the port a
            // new one is opened.
            if (!serverChannel.isOpen())
                serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            // SO_REUSEADDR lets the same port be bound again right after the previous channel
            // closed, which the disable and enable cycle depends on.
            serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            serverChannel.bind(address, backlog);
        } catch (IOException e) {
            // Bind failures, such as a port already in use, surface unchecked from bind or from
            // sendEnableRequest.
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public void onOpen() {
        // bind has opened the listening socket; accepting waits for an enable request.
    }

    public void onClose() {
        closeServerChannel();
        senderEndpoints.close();
    }

    /**
     * Disconnects run before accepts; the returned count of disconnects and accepts lets the
     * caller's idle strategy back off on zero.
     */
    public int doWork() {
        long workStart = transportControl.onWorkStart();
        int work = carryOutDisconnects();
        // Example: with a ratio of 4, calls 4, 8, 12 and so on accept; a ratio of 1 or less
        // accepts on every call.
        if (++workCount >= context.getNewConnectionCheckRatio()) {
            workCount = 0;
            work += acceptNewConnections();
        }
        transportControl.onWorkEnd(workStart, work);
        return work;
    }

    @Override
    public void disconnect(long connectionId, DisconnectReason reason) {
        // Only queues the id; the reason is logged here and goes no further, so the listener never
        // learns it.
        LOG.debug("%s: disconnect requested for connection %s: %s").with(name).with(connectionId).with(reason);
        disconnectRequests.addLong(connectionId);
    }

    private int carryOutDisconnects() {
        int work = 0;
        while (!disconnectRequests.isEmpty()) {
            long connectionId = disconnectRequests.pollLong();
            BinaryReceiverEndpoint receiver = receiverByConnectionId.remove(connectionId);
            // An id already handled, or never connected, has no receiver and is skipped without
            // counting as work.
            if (receiver == null)
                continue;
            receiverEndpoints.remove(receiver);
            // The sender endpoint is cleaned up and handed back to the pool, ready for the next
            // accepted connection.
            senderPool.release(senderEndpoints.removeConnection(connectionId).cleanup());
            // The listener hears of the disconnect only after both endpoints and the map entry are
            // gone; its return value is not used.
            listener.onDisconnect(connectionId);
            work++;
        }
        return work;
    }

    private int acceptNewConnections() {
        int accepted = 0;
        try {
            SocketChannel socket;
            // Stops when disabled, when the listener cannot take another new-connection notice, or
            // when no connection is pending, since a non-blocking accept then returns null.
            while (enabled && listener.canAcceptNewConnectionNotificationMessage() && (socket = serverChannel.accept()) != null) {
                try {
                    addConnection(socket);
                    accepted++;
                } catch (IOException e) {
                    LOG.warn("%s: could not set up a new connection: %s").with(name).with(e);
                    socket.close();
                }
            }
        } catch (IOException e) {
            // A failing accept ends only this round; the next accept check tries again.
            LOG.warn("%s: accept failed: %s").with(name).with(e);
        }
        return accepted;
    }

    private void addConnection(SocketChannel socket) throws IOException {
        setBufferSize(socket, StandardSocketOptions.SO_RCVBUF, context.getSocketReceiveBufferSize());
        setBufferSize(socket, StandardSocketOptions.SO_SNDBUF, context.getSocketSendBufferSize());
        byte[] ip = ((InetSocketAddress) socket.getRemoteAddress()).getAddress().getAddress();
        int remoteIp = ByteBuffer.wrap(ip, ip.length - 4, 4).getInt();

        NioSocketChannel channel = new NioSocketChannel(socket);
        long connectionId = nextConnectionId++;
        senderEndpoints.add(senderPool.borrow().setupForConnection(channel, connectionId, this));
        // The receiver gets its own direct buffer of the context's receive size, which also caps
        // the largest frame it accepts.
        BinaryReceiverEndpoint receiver = new BinaryReceiverEndpoint(channel, connectionId, this, context.getReceiveBufferSize());
        receiverEndpoints.add(receiver);
        receiverByConnectionId.put(connectionId, receiver);
        // The listener is told last, once both endpoints and the map entry exist, so it can send
        // to or disconnect the new id at once.
        listener.onNewConnection(connectionId, remoteIp);
    }

    private void setBufferSize(SocketChannel socket, SocketOption<Integer> option, int size) throws IOException {
        socket.setOption(option, size);
        // The OS may grant less than asked; a shortfall is only logged, and only when the context
        // enables the check.
        int granted = socket.getOption(option);
        if (context.isSocketCheckBufferSize() && granted < size)
            LOG.warn("%s: %s is %s, not the %s asked for").with(name).with(option).with(granted).with(size);
    }

    private void closeServerChannel() {
        try {
            serverChannel.close();
        } catch (IOException e) {
            LOG.warn("%s: closing the listening socket failed: %s").with(name).with(e);
        }
    }

    public TransportSender createDirectTransportSender(int bufferSize) {
        // Each encoder send writes its frame at offset 0 of this one buffer, overwriting the
        // previous frame.
        final Buffer sendBuffer = new Buffer(ByteBuffer.allocateDirect(bufferSize));
        return new TransportSender() {
            @Override
            public boolean sendDisconnectRequest(long connectionId) {
                disconnect(connectionId, DisconnectReason.REQUESTED);
                return true;
            }

            @Override
            public boolean sendDisableRequest() {
                // Stops accepting while existing connections stay open; with
                // unbindPortsWhenDisabled the port is also released, so new connects are refused.
                enabled = false;
                if (unbindPortsWhenDisabled)
                    closeServerChannel();
                return true;
            }

            @Override
            public boolean sendEnableRequest() {
                // Rebinds only if a disable closed the channel; a second enable leaves the bound
                // channel as it is.
                if (!serverChannel.isOpen())
                    listen();
                enabled = true;
                return true;
            }

            @Override
            public <M> boolean sendDataMessage(long connectionId, M message, MonoEncoder<M> encoder) {
                int length = encoder.encode(message, sendBuffer, 0);
                // The encoder wrote the whole frame, header and padding included, so it goes out
                // as is; true is returned whatever the endpoints did with it.
                senderEndpoints.sendFullMessage(connectionId, sendBuffer, 0, length);
                return true;
            }

            @Override
            public boolean sendDataMessage(long connectionId, int type, Buffer buffer, int offset, int length) {
                // Only a body is given here; the type goes to the sender endpoints, which build
                // the frame around it.
                senderEndpoints.sendMessageBody(connectionId, type, buffer, offset, length);
                return true;
            }
        };
    }

    public TransportReceiver createDirectTransportReceiver() {
        return new TransportReceiver() {
            @Override
            public void setHandler(BinaryGatewayEventListener handler) {
                listener = handler;
            }

            @Override
            public int receive(int messagesLimit) {
                // While the listener cannot take data no socket is read, so input waits in the OS
                // buffers; messagesLimit is passed on to the endpoints' poll.
                return listener.canReceiveData() ? receiverEndpoints.poll(listener, messagesLimit) : 0;
            }
        };
    }
}
