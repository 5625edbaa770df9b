/*
 * Tests the gateway end to end: each test adjusts the shared context, starts a Gateway on a port
 * found free in setUp and connects non-blocking socket clients. Nothing runs in the background;
 * await spins doWork on the test thread until a condition holds or five seconds pass, and every
 * client read goes through it. The epoch clock returns the field now, so logon, heartbeat,
 * keep-alive and logout timeouts fire only when a test advances it. The default engine hands out
 * TestSessions whose close only records the call, steered by the refuseLogons and
 * sameSessionForEveryLogon flags.
 */
package lansaren.ebit.gateway;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.io.nioserver.common.counters.def.DefaultTransportCounterNaming;
import lansaren.ebit.core.message.Header;
import lansaren.ebit.core.message.Heartbeat;
import lansaren.ebit.core.message.LogonRequest;
import lansaren.ebit.core.message.LogonResponse;
import lansaren.ebit.core.message.Logout;
import lansaren.ebit.gateway.example.EchoGateway;
import lansaren.ebit.gateway.session.SessionContext;
import lansaren.ebit.gateway.session.SessionStatus;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives a real Gateway on a free loopback port from the test thread, with plain socket clients
 * that write and read the frames of the wire format.
 */
class GatewayTest {

    /**
     * A type the gateway treats as an application message, so the echo session sends it back.
     */
    static final int APP_TYPE = 0x41;

    final GatewayContext context = new GatewayContext("TEST");
    final List<Client> clients = new ArrayList<>();
    /**
     * Counters made by the context's counter factory, kept by name so tests can look them up with
     * the transport counter names.
     */
    final Map<String, TestCounter> counters = new HashMap<>();
    final DefaultTransportCounterNaming counterNames = new DefaultTransportCounterNaming();
    Gateway gateway;
    /**
     * The gateway's epoch clock: timeouts run only when a test moves it.
     */
    long now = 1_000_000;
    boolean refuseLogons;
    boolean sameSessionForEveryLogon;

    /**
     * Plain fields are enough because the gateway, and so every counter update, runs on the test
     * thread.
     */
    static class TestCounter implements Counter {
        long value;

        @Override
        public void addOrdered(long increment) {
            value += increment;
        }

        @Override
        public void incrementOrdered() {
            value++;
        }
    }

    class TestSession extends EchoGateway.EchoSession {
        boolean closed;

        TestSession(SessionContext context) {
            super(context);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @BeforeEach
    void setUp() throws IOException {
        // Binding port 0 makes the OS pick a free port, which is released again before the gateway
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            context.setPort(socket.getLocalPort());
        }
        context.setHost("localhost");
        context.setEpochClock(() -> now);
        context.setApplicationId(1);
        context.setApplicationVersion(1);
        context.setCounterFactory(name -> counters.computeIfAbsent(name, key -> new TestCounter()));
        context.setSessionEngineFactory(engineContext -> new EchoGateway.EchoEngine(engineContext) {
            TestSession session;

            @Override
            protected EchoGateway.EchoSession assignSessionForConnection(long connectionId, int remoteIp, LogonRequest request) {
                // A null session means the engine refuses the logon.
                if (refuseLogons)
                    return null;
                // With sameSessionForEveryLogon the first session is handed to every later logon;
                // otherwise each logon gets a new TestSession.
                if (session == null || !sameSessionForEveryLogon)
                    session = new TestSession(new SessionContext(this));
                return session;
            }
        });
    }

    @AfterEach
    void tearDown() throws IOException {
        // Clients are closed before the gateway, and onClose runs only if the test created a
        // gateway.
        for (Client client : clients)
            client.channel.close();
        if (gateway != null)
            gateway.onClose();
    }

    void start() {
        gateway = new Gateway(context);
        gateway.onOpen();
        gateway.enable();
    }

    void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            // Parks 0.1 ms only after a round that did no work, so rounds with work follow at
            // once.
            if (gateway.doWork() == 0)
                LockSupport.parkNanos(100_000);
        }
    }

    Client connect() throws IOException {
        Client client = new Client();
        clients.add(client);
        return client;
    }

    Client logon() throws IOException {
        Client client = connect();
        client.logon(1, 1);
        assertEquals(LogonResponse.TYPE, client.read().type);
        return client;
    }

    record Frame(int type, byte[] body) {
        int code() {
            return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
    }

    class Client {
        final SocketChannel channel = SocketChannel.open();
        final ByteBuffer in = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        boolean closed;

        Client() throws IOException {
            // Small, so that a client that stops reading backs the gateway up quickly.
            channel.setOption(StandardSocketOptions.SO_RCVBUF, 32 * 1024);
            // The connect blocks until the OS completes it through the listen backlog, so it
            // succeeds even while the gateway is not accepting.
            channel.connect(new InetSocketAddress("localhost", context.getPort()));
            channel.configureBlocking(false);
        }

        void send(int type) throws IOException {
            send(type, new byte[0]);
        }

        void send(int type, byte[] body) throws IOException {
            // The length field counts header plus body but not padding: a 13-byte body gives
            // length 21 and 24 bytes on the wire.
            ByteBuffer frame = ByteBuffer.allocate(Header.LENGTH + Header.align(body.length)).order(ByteOrder.LITTLE_ENDIAN);
            // clear rewinds to position 0 with limit at capacity, so the zeroed padding is written
            // too.
            frame.putInt(Header.LENGTH + body.length).putInt(type).put(body).clear();
            while (frame.hasRemaining())
                channel.write(frame);
        }

        void logon(long applicationId, int applicationVersion) throws IOException {
            // A 12-byte logon body: the int64 application id, then the int32 version.
            send(LogonRequest.TYPE, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(applicationId).putInt(applicationVersion).array());
        }

        /**
         * Takes in what has arrived; returns a whole frame, or null while there is none.
         */
        Frame poll() {
            try {
                // An end of stream marks the client closed, but bytes already read can still be
                // parsed below.
                closed |= channel.read(in) < 0;
            } catch (IOException e) {
                closed = true;
            }
            if (in.position() < Header.LENGTH)
                return null;
            // The padded size includes the header, so length 21 waits for 24 bytes.
            int length = in.getInt(0), padded = Header.align(length);
            if (in.position() < padded)
                return null;
            byte[] body = new byte[length - Header.LENGTH];
            in.get(Header.LENGTH, body);
            Frame frame = new Frame(in.getInt(4), body);
            // Flipping and then skipping the padded frame leaves only the bytes after it, which
            // compact moves to the start.
            in.flip().position(padded);
            in.compact();
            return frame;
        }

        Frame read() {
            // A one-element array lets the lambda hand the frame out.
            Frame[] frame = new Frame[1];
            await(() -> (frame[0] = poll()) != null);
            return frame[0];
        }

        void awaitClosed() {
            await(() -> {
                assertNull(poll(), "no frame before the close");
                return closed;
            });
        }
    }

    TestSession session() {
        // Takes the first session in the gateway's list.
        return (TestSession) gateway.getSessions().get(0);
    }

    @Test
    void echoesApplicationMessagesAfterLogon() throws IOException {
        // Uses the plain echo engine instead of the TestSession one.
        context.setSessionEngineFactory(EchoGateway.EchoEngine::new);
        start();
        Client client = connect();
        client.logon(1, 1);
        Frame response = client.read();
        assertEquals(LogonResponse.TYPE, response.type);
        assertEquals(LogonResponse.Code.OK.ordinal(), response.code());
        assertEquals(SessionStatus.SESSION_CONNECTED, gateway.getSessions().get(0).getSessionStatus());

        // A 13-byte body arrives padded to 16; the position check shows poll consumed the 3
        // padding bytes with the frame.
        byte[] body = "thirteen byte".getBytes();
        client.send(APP_TYPE, body);
        Frame echo = client.read();
        assertEquals(APP_TYPE, echo.type);
        assertArrayEquals(body, echo.body);
        assertEquals(0, client.in.position(), "padding is consumed with the frame");
    }

    @Test
    void onCloseClosesTheEnginesSessions() throws IOException {
        start();
        logon();
        TestSession session = session();
        // Closing without signalToClose still closes the engine's session.
        gateway.onClose();
        assertTrue(session.closed);
        assertEquals(GatewayStatus.CLOSED, gateway.getGatewayStatus());
    }

    @Test
    void secondLogonTakesOverTheSessionThatTheEngineHandsItAgain() throws IOException {
        // Both logons get the same session, so the second connection takes it over and the first
        // is closed without a frame.
        sameSessionForEveryLogon = true;
        start();
        Client first = logon();
        Client second = logon();
        first.awaitClosed();
        assertEquals(1, gateway.getSessions().size());
        assertEquals(SessionStatus.SESSION_CONNECTED, session().getSessionStatus());
        second.send(APP_TYPE, new byte[] {7});
        assertArrayEquals(new byte[] {7}, second.read().body);
    }

    @Test
    void clientThatStopsReadingIsDisconnectedOnceForBackPressure() throws IOException {
        // A small gateway send buffer and the client's small receive buffer let 64 unread 64 KiB
        // sends back up quickly.
        context.setSocketSendBufferSize(32 * 1024);
        start();
        logon();
        Buffer message = new Buffer(new byte[64 * 1024]);
        for (int i = 0; i < 64; i++)
            session().sendOrDisconnect(APP_TYPE, message, 0, message.capacity());
        await(() -> gateway.getSessions().isEmpty());
        // Only one back-pressure disconnect is counted for the whole burst.
        assertEquals(1, counters.get(counterNames.outboundBackPressureDisconnects()).value);
    }

    @Test
    void configurationNeedsAnEngineFactoryAndFeedsTheCallersCounters() throws IOException {
        NullPointerException missing = assertThrows(NullPointerException.class, () -> new Gateway(new GatewayContext("BARE")));
        assertEquals("session engine factory is not specified", missing.getMessage());

        start();
        Client client = logon();
        client.send(APP_TYPE, new byte[3]);
        client.read();
        // Two 16-byte frames: the logon response, a 4-byte body padded to 8, and the echo of a
        // 3-byte body padded to 8.
        assertEquals(16 + 16, counters.get(counterNames.bytesSent()).value);
        assertEquals(2, counters.get(counterNames.messagesSent()).value);
    }

    @Test
    void rejectedLogonIsAnsweredWithItsReasonAndClosed() throws IOException {
        start();
        Client wrongId = connect();
        // Each mismatching logon is answered with its own code and then closed by the gateway.
        wrongId.logon(2, 1);
        Client wrongVersion = connect();
        wrongVersion.logon(1, 2);
        assertEquals(LogonResponse.Code.APPLICATION_ID_MISMATCH.ordinal(), wrongId.read().code());
        assertEquals(LogonResponse.Code.APPLICATION_VERSION_MISMATCH.ordinal(), wrongVersion.read().code());
        wrongId.awaitClosed();
        wrongVersion.awaitClosed();

        // When the engine gives no session, the connection closes with no frame and no session is
        // kept.
        refuseLogons = true;
        Client refused = connect();
        refused.logon(1, 1);
        refused.awaitClosed();
        assertTrue(gateway.getSessions().isEmpty());
    }

    @Test
    void connectionThatDoesNotLogOnIsClosed() throws IOException {
        start();
        Client heartbeatFirst = connect();
        // A heartbeat before logon closes the connection at once, while a silent one stays open
        // until the test clock passes the logon timeout.
        heartbeatFirst.send(Heartbeat.TYPE);
        Client silent = connect();
        heartbeatFirst.awaitClosed();
        assertNull(silent.poll());
        assertFalse(silent.closed);
        now += context.getLogonTimeout();
        silent.awaitClosed();
    }

    @Test
    void quietSessionSendsHeartbeatsAndClientHeartbeatsKeepItAlive() throws IOException {
        // Each 200 step exceeds the 100 heartbeat timeout, so the gateway sends a heartbeat, while
        // the client's heartbeat keeps the session alive; the last 300 with no client traffic
        // closes it.
        context.setHeartbeatTimeout(100);
        context.setKeepAliveTimeout(300);
        start();
        Client client = logon();
        for (int i = 0; i < 3; i++) {
            client.send(Heartbeat.TYPE);
            now += 200;
            assertEquals(Heartbeat.TYPE, client.read().type);
        }
        now += 300;
        client.awaitClosed();
    }

    @Test
    void logoutFromEitherSideClosesTheConnection() throws IOException {
        start();
        Client client = logon();
        // A client logout is answered with a logout and then the connection closes.
        client.send(Logout.TYPE);
        assertEquals(Logout.TYPE, client.read().type);
        client.awaitClosed();

        Client answering = logon();
        // A gateway logout answered by the client closes at once; the unanswered one below closes
        // only once the logout timeout passes.
        session().logout("bye");
        assertEquals(Logout.TYPE, answering.read().type);
        answering.send(Logout.TYPE);
        answering.awaitClosed();

        Client silent = logon();
        session().logout("bye");
        assertEquals(Logout.TYPE, silent.read().type);
        assertNull(silent.poll());
        now += context.getLogoutTimeout();
        silent.awaitClosed();
    }

    @Test
    void peerThatClosesLosesItsSession() throws IOException {
        start();
        Client client = logon();
        TestSession session = session();
        // Closing the socket makes the receiver read end of stream, so the session is dropped as
        // transport-disconnected.
        client.channel.close();
        await(() -> gateway.getSessions().isEmpty());
        assertEquals(SessionStatus.TRANSPORT_DISCONNECTED, session.getSessionStatus());
    }

    @Test
    void acceptsOnlyWhileEnabledAndReleasesThePortWhenDisabled() throws IOException {
        // Opened but not enabled: the connect succeeds through the backlog, but the logon gets no
        // answer however often doWork runs.
        gateway = new Gateway(context);
        gateway.onOpen();
        Client early = connect();
        early.logon(1, 1);
        for (int i = 0; i < 50; i++)
            gateway.doWork();
        assertNull(early.poll());

        gateway.enable();
        assertEquals(LogonResponse.Code.OK.ordinal(), early.read().code());
        // Disabling logs the session out and refuses new connects; enabling again rebinds and
        // accepts logons.
        gateway.disable();
        assertEquals(Logout.TYPE, early.read().type);
        assertThrows(ConnectException.class, this::connect);

        gateway.enable();
        logon();
    }

    @Test
    void signalToCloseLogsSessionsOutAndEndsClosed() throws IOException {
        List<String> statuses = new ArrayList<>();
        start();
        gateway.getSessionEngine().setStatusListener((from, to) -> statuses.add(from + ">" + to));
        Client client = logon();
        // After signalToClose the port is refused and the session is logged out, but the gateway
        // is ready to close only once the client answers.
        gateway.signalToClose();
        assertEquals(Logout.TYPE, client.read().type);
        assertThrows(ConnectException.class, this::connect);
        assertFalse(gateway.readyToClose());

        client.send(Logout.TYPE);
        await(gateway::readyToClose);
        assertEquals(List.of("WORKING>PREPARING_TO_CLOSE", "PREPARING_TO_CLOSE>CLOSING", "CLOSING>READY_TO_CLOSE"), statuses);
        gateway.onClose();
        assertEquals(GatewayStatus.CLOSED, gateway.getGatewayStatus());
    }

    @Test
    void clientMistakeClosesOnlyThatConnection() throws IOException {
        start();
        Client unknownAdminType = logon();
        Client secondLogon = logon();
        Client bystander = logon();
        // An unknown type 5 and a second logon on a logged-on connection each close only their own
        // connection; the bystander keeps echoing.
        unknownAdminType.send(5);
        secondLogon.logon(1, 1);
        unknownAdminType.awaitClosed();
        secondLogon.awaitClosed();

        bystander.send(APP_TYPE, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, bystander.read().body);
        assertEquals(1, gateway.getSessions().size());
    }

    @Test
    void frameSplitAcrossReadsArrivesWholeAndBadLengthsClose() throws IOException {
        context.setReceiverBufferSize(1024);
        start();
        Client client = logon();
        ByteBuffer frame = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(Header.LENGTH + 5).putInt(APP_TYPE).put(new byte[] {1, 2, 3, 4, 5}).clear();
        // Sends 6 of the 16 bytes first, less than a header, so the receiver keeps them and
        // delivers nothing.
        client.channel.write(frame.limit(6));
        for (int i = 0; i < 10; i++)
            gateway.doWork();
        // The rest completes the frame, its 3 padding bytes included.
        client.channel.write(frame.limit(16));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, client.read().body);

        // Length 4 is shorter than a header and 1032 exceeds the 1024-byte receive buffer, so each
        // closes its connection.
        for (int length : new int[] {4, 1024 + Header.LENGTH}) {
            Client bad = logon();
            bad.channel.write(ByteBuffer.allocate(Header.LENGTH).order(ByteOrder.LITTLE_ENDIAN).putInt(length).putInt(APP_TYPE).clear());
            bad.awaitClosed();
        }
        // Only the first client's session remains.
        assertEquals(1, gateway.getSessions().size());
    }
}
