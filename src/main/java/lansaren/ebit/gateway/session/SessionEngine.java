/*
 * Drives a group of client sessions over one transport. Each doWork call refreshes the cached
 * clock, drains transport events up to MESSAGES_LIMIT, runs timers once per new clock value and
 * advances the shutdown state machine. Transport events arrive through the inner listener. It
 * queues new connections as pending, routes data to the session bound to that connection, and
 * otherwise accepts only a logon. A logon that matches the configured application id and version
 * goes to the subclass, which picks a session; that session is then bound in both the connection
 * map and the session list. Connections still without a session after the logon timeout are
 * disconnected.
 */
package lansaren.ebit.gateway.session;

import lansaren.anvil.util.ObjectPool;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.ebit.core.codec.LogonRequestCodec;
import lansaren.ebit.core.codec.LogonResponseCodec;
import lansaren.ebit.core.message.LogonRequest;
import lansaren.ebit.core.message.LogonResponse;
import lansaren.ebit.gateway.transport.BinaryGatewayEventListener;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.generated.LongToIntegerHashMap;
import lansaren.util.collections.generated.LongToObjectHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.BiConsumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

import org.agrona.collections.ArrayListUtil;

// TODO Move to 'gateway' package
/**
 * Handles a set of related {@link Session} instances (a client may establish more than one session when working with
 * the gateway).
 *
 * @param <S> Type of {@link Session} implementation
 */
public abstract class SessionEngine<S extends Session> extends AbstractWorker {

    protected static final Log LOG = LogFactory.getLog(SessionEngine.class);
    /**
     * Message cap passed from doWork through poll to the transport receiver on each call.
     */
    protected static final int MESSAGES_LIMIT = 1024;

    /**
     * Default for remoteIpByConnectionId lookups; disconnectIfNotLoggedIn reads it as a connection
     * that has already closed.
     */
    protected static final int IP_NOT_FOUND = Integer.MIN_VALUE;

    // TODO Find a way to get rid of these maps. Possible solution: put all this data to BinaryGatewayEvent,
    // so that it's passed to this instance. But this means running through that interface and into AxonSocketServer.

    // Connection ID -> Session instance
    protected final LongToObjectHashMap<S> sessionByConnectionId = new LongToObjectHashMap<>();

    /**
     * Filled in onNewConnection and cleared in onDisconnect, so a present key also marks a
     * connection that is still open.
     */
    protected final LongToIntegerHashMap remoteIpByConnectionId = new LongToIntegerHashMap();

    // Stores timeouts for connections of which no business session has been established.
    protected final ArrayDeque<PendingConnection> pendingConnections = new ArrayDeque<>();
    /**
     * Supplies reusable PendingConnection objects; an entry goes back to the pool, after reset,
     * only once pollLogonTimeout dequeues it.
     */
    protected final ObjectPool<PendingConnection> pendingConnectionPool;

    /**
     * Single decode target, overwritten by every logon that is received.
     */
    protected final LogonRequest logonRequest = new LogonRequest();
    protected final LogonResponse logonResponse = new LogonResponse();

    /**
     * Holds the same sessions as the map's values, kept in a list for indexed round-robin timer
     * polling and for enable, disable, close and shutdown fan-out.
     */
    protected final ArrayList<S> sessions = new ArrayList<>();
    protected final SessionEngineContext context;
    protected final EpochClock epochClock;
    protected final CachedEpochClock cachedEpochClock;
    protected final TransportSender transportSender;
    protected final TransportReceiver transportReceiver;

    protected final TransportEventListener transportEventListener;

    protected BiConsumer<SessionEngineStatus, SessionEngineStatus> statusListener;
    protected SessionEngineStatus status = SessionEngineStatus.CREATED;

    /**
     * Starts at Long.MIN_VALUE so the very first pollTimer call always runs the timers.
     */
    @Timestamp
    protected long timeOfLastTimerPoll = Long.MIN_VALUE;
    /**
     * Start offset for pollSessionTimers, advanced by one on each timer round.
     */
    protected int sessionRoundRobinIndex;

    /**
     * Changes only when the transport sender accepts an enable or disable request.
     */
    protected boolean enabled = false;
    /**
     * Volatile so signalToClose can be called from another thread; pollStatus picks it up while
     * WORKING.
     */
    protected volatile boolean closeSignal;

    /**
     * The context is concluded before any field is read from it, and registering the listener
     * means later receive calls dispatch events into this engine.
     */
    public SessionEngine(SessionEngineContext context) {
        context.conclude();
        this.context = context;

        epochClock = context.getEpochClock();
        cachedEpochClock = context.getCachedEpochClock();
        transportSender = context.getTransportSender();

        pendingConnectionPool = new ObjectPool<>(0, PendingConnection::new);

        transportEventListener = new TransportEventListener();
        transportReceiver = context.getTransportReceiver();
        transportReceiver.setHandler(transportEventListener);
    }


    private class TransportEventListener implements BinaryGatewayEventListener {

        // TODO Check that accepting messages or data is not prohibited for some reason

        @Override
        public boolean canAcceptNewConnectionNotificationMessage() {
            // FIXME run checks
            return true;
        }

        @Override
        public boolean canReceiveData() {
            // FIXME run checks
            return true;
        }

        @Override
        public void onNewConnection(long connectionId, int remoteIp) {
            remoteIpByConnectionId.put(connectionId, remoteIp);
            // The stamp comes from the cached clock, which pollClock refreshes at the start of
            // each poll, so connections seen in the same receive call share one timestamp.
            PendingConnection pendingConnection = pendingConnectionPool.borrow().populate(connectionId, cachedEpochClock.time());
            pendingConnections.add(pendingConnection);
        }

        @Override
        public boolean onDisconnect(long connectionId) {
            // A null result means the connection never completed a logon, or its session was
            // already moved to a newer connection.
            S session = sessionByConnectionId.get(connectionId, null);
            if (session != null) {
                session.onDisconnect();
                sessionByConnectionId.remove(connectionId);
                // Unordered removal moves the last session into the freed slot, so list positions
                // used by round-robin polling shift.
                ArrayListUtil.fastUnorderedRemove(sessions, session);
                LOG.debug("Removed session for disconnected connectionId=%s").with(connectionId);
                // TODO Notify?
            } else {
                LOG.debug("No session found for disconnected connectionId=%s").with(connectionId);
            }

            // Dropping the IP makes the still-queued pending entry for this connection count as
            // closed when its timeout comes due.
            remoteIpByConnectionId.remove(connectionId);
            return true;
        }

        @Override
        public boolean receiveData(long connectionId, int type, Buffer buffer, int offset, int length) {
            // Data for a bound connection goes straight to its session; anything else must be a
            // logon.
            Session session = sessionByConnectionId.get(connectionId, null);
            if (session != null)
                session.handleMessage(type, buffer, offset, length);
            else
                handleInternalMessagesWithoutActiveSession(connectionId, type, buffer, offset);

            return true;
        }

        // Without an established session only a logon is accepted; any other message leads to a disconnect.
        private void handleInternalMessagesWithoutActiveSession(long connectionId, int type, Buffer buffer, int offset) {
            if (type == LogonRequest.TYPE) {
                handleLogon(connectionId, buffer, offset);
                return;
            }

            sendDisconnect(connectionId);
            LOG.warn("Client did not send Logon for connection %s. Got message type: %s").with(connectionId).with(type);
        }

        private void handleLogon(long connectionId, Buffer buffer, int offset) {
            // Decodes into the shared logonRequest, replacing whatever the previous logon left
            // there.
            LogonRequestCodec.INSTANCE.decode(logonRequest, buffer, offset);

            // Yields IP_NOT_FOUND if onNewConnection was never seen for this connection, or it has
            // already disconnected.
            int remoteIp = remoteIpByConnectionId.get(connectionId, IP_NOT_FOUND);

            // TODO Protocol versions check:

//                 Session - check only static data: app id, app version, sender comp id
//                 Engine (check connections count)
//                 Create new session, call its onLogon(...), pass parsed and checked data there.
//                 If ok, put session to maps in the engine.
//                 else send reject, response and disconnect

            // TODO if in READY_TO_CLOSE mode, send disconnect and remove, no reject response

            LogonResponse.Code checkResult = checkApplication(logonRequest);
            // On a mismatch the response carrying the reason is sent before the disconnect
            // request, and no session is assigned.
            if (checkResult != LogonResponse.Code.OK) {
                LOG.info("LogOn rejected for connection %s: %s").with(connectionId).with(checkResult);
                sendLogonResponse(connectionId, checkResult);
                sendDisconnect(connectionId);
                return;
            }

            // A null result refuses the logon with a disconnect and no logon response.
            S session = assignSessionForConnection(connectionId, remoteIp, logonRequest);
            if (session != null) { // TODO LogonResponse with rejection code
                long oldConnectionId = session.getConnectionId();
                // Long.MIN_VALUE marks a session not bound to any connection; any other value
                // means a reconnect takes over a live session.
                if (oldConnectionId != Long.MIN_VALUE) {
                    // Session already exists, override session's connectionId
                    sendDisconnect(oldConnectionId);
                    // Removing the old binding from both the map and the list keeps the session
                    // from appearing twice once it is re-added below.
                    sessionByConnectionId.remove(oldConnectionId);
                    ArrayListUtil.fastUnorderedRemove(sessions, session);
                }
                // The new connection id is set before onConnect and onLogon run, so those
                // callbacks already see it.
                session.connectionId = connectionId;
                session.onConnect(connectionId, remoteIp);
                session.onLogon(logonRequest, remoteIp);
                sessionByConnectionId.put(connectionId, session);
                sessions.add(session);
            } else {
                LOG.info("LogOn rejected for connection %s").with(connectionId);
                sendDisconnect(connectionId);
            }
        }

    }

    /**
     * The id is checked before the version, so a request wrong in both reports
     * APPLICATION_ID_MISMATCH; values must match exactly.
     */
    private LogonResponse.Code checkApplication(LogonRequest logonRequest) {
        if (logonRequest.getApplicationId() != context.getApplicationId()) {
            return LogonResponse.Code.APPLICATION_ID_MISMATCH;
        }

        if (logonRequest.getApplicationVersion() != context.getApplicationVersion()) {
            return LogonResponse.Code.APPLICATION_VERSION_MISMATCH;
        }

        return LogonResponse.Code.OK;
    }

    /**
     * Picks or creates the session for a validated logon, or returns null to refuse it. A returned
     * session that is still bound to another connection gets that connection dropped.
     */
    @Nullable
    protected abstract S assignSessionForConnection(
            long connectionId, int remoteIp, LogonRequest logonRequest);

    enum ApplicationCheckResult {
        OK,
        APPLICATION_ID_MISMATCH,
        APPLICATION_VERSION_MISMATCH,
    }

    private void sendDisconnect(long connectionId) {
        this.transportSender.sendDisconnectRequest(connectionId);
    }

    public TransportEventListener getTransportEventListener() {
        return transportEventListener;
    }

    public SessionEngineContext getContext() {
        return context;
    }

    public void onOpen() {
        status = SessionEngineStatus.WORKING;
    }

    /**
     * Closes every session currently in the list; sessions are not removed from it here.
     */
    public void onClose() {
        getSessions().forEach(Session::close);
    }

    public void signalToClose() {
        closeSignal = true;
    }

    public boolean readyToClose() {
        return status == SessionEngineStatus.READY_TO_CLOSE;
    }

    /**
     * Both calls are idempotent, and the flag only flips when the sender accepts the request. For
     * example, enable while disabled with the sender refusing returns false and leaves sessions
     * untouched, so the caller must retry.
     */
    @CheckReturnValue
    public boolean enable() {
        if (!enabled && transportSender.sendEnableRequest()) {
            getSessions().forEach(Session::enable);
            enabled = true;
        }

        return enabled;
    }

    @CheckReturnValue
    public boolean disable() {
        if (enabled && transportSender.sendDisableRequest()) {
            getSessions().forEach(Session::disable);
            enabled = false;
        }

        return !enabled;
    }

    // TODO Do we need this method?
    public ArrayList<S> getSessions() {
        return sessions;
    }

    @Override
    public int doWork() {
        return poll(MESSAGES_LIMIT);
    }

    /**
     * The clock is refreshed first so the transport and timer steps read the same current cached
     * time; the sum is the work count for this call.
     */
    public int poll(int messagesLimit) {
        return pollClock() +
                pollTransport(messagesLimit) +
                pollTimer() +
                pollStatus();
    }

    /**
     * Keeps the cached clock in step with the real clock on every poll, without counting that as
     * work.
     */
    protected int pollClock() {
        long now = epochClock.time();
        cachedEpochClock.update(now);
        return 0; // do NOT consider this as work
    }

    protected int pollTransport(int messagesLimit) {
        return transportReceiver.receive(messagesLimit);
    }

    /**
     * Timers run at most once per distinct cached clock value, so repeated polls within one clock
     * tick skip them.
     */
    protected int pollTimer() {
        int work = 0;

        long now = cachedEpochClock.time();
        if (now != timeOfLastTimerPoll) {
            timeOfLastTimerPoll = now;
            work += pollLogonTimeout(now);
            work += pollSessionTimers(now);
        }
        return work;
    }

    // TODO Use special Clock class, that accounts for UTC time sync/shift etc: probably, this one:
    //com.epam.lansaren.axon.clock.AccurateClock;

    /**
     * Disconnects, if the business session attached to the given TCP connection has not been established
     * within the given timeout.
     */
    private int pollLogonTimeout(long now) {
        // For example, with logonTimeout 5000 and now 20000 the deadline is 15000, so an entry
        // stamped 14000 expires and one stamped 16000 ends the scan.
        long deadline = now - context.logonTimeout;
        int count = 0;
        while (!pendingConnections.isEmpty()) {
            PendingConnection conn = pendingConnections.peek();
            // Entries are queued in arrival order, so the first one not yet due ends the scan, as
            // long as the cached clock does not move backwards.
            if (conn.connectTimestamp > deadline)
                return count; // important optimization
            pendingConnections.remove();
            // The id is read before reset clears the object and returns it to the pool.
            long connectionId = conn.connectionId;
            pendingConnectionPool.release(conn.reset());
            count += disconnectIfNotLoggedIn(connectionId);
        }
        return count;
    }

    /**
     * Returns 1 only when a disconnect is actually sent, and 0 if the connection has closed or has
     * logged in.
     */
    private int disconnectIfNotLoggedIn(long connectionId) {
        int remoteIp = remoteIpByConnectionId.get(connectionId, IP_NOT_FOUND);
        if (remoteIp == IP_NOT_FOUND)
            return 0; // connection was closed by the client

        S session = sessionByConnectionId.get(connectionId, null);
        if (session != null) {
            // TODO verify that session is running
            return 0; // session established
        }

        LOG.info("LogOn timed out for connection %s").with(connectionId);
        sendDisconnect(connectionId);
        return 1;
    }

    protected int pollSessionTimers(@Timestamp long now) {
        int work = 0;
        int size = sessions.size();
        // begin a new round
        if (++sessionRoundRobinIndex > size)
            sessionRoundRobinIndex = 0;
        int i;
        for (i = sessionRoundRobinIndex; i < size; i++)  {
            Session session = sessions.get(i);
            work += session.pollTimer(now);
        }
        for (i = 0; i < sessionRoundRobinIndex; i++)  {
            Session session = sessions.get(i);
            work += session.pollTimer(now);
        }
        return work;
    }

    /**
     * Shutdown runs in order WORKING, PREPARING_TO_CLOSE, CLOSING, READY_TO_CLOSE, with each
     * transition counted as one unit of work. PREPARING_TO_CLOSE retries until the disable request
     * is accepted, and CLOSING waits until disconnects have emptied the session list. CREATED and
     * READY_TO_CLOSE do nothing here.
     */
    protected int pollStatus() {
        int work = 0;
        switch (status) {
            case WORKING:
                if (closeSignal) {
                    updateStatus(SessionEngineStatus.PREPARING_TO_CLOSE);
                    work++;
                }
                break;
            case PREPARING_TO_CLOSE:
                if (transportSender.sendDisableRequest()) {
                    sessions.forEach(Session::signalToClose);
                    updateStatus(SessionEngineStatus.CLOSING);
                    work++;
                }
                break;
            case CLOSING:
                if (sessions.isEmpty()) {
                    updateStatus(SessionEngineStatus.READY_TO_CLOSE);
                    work++;
                }
                break;
        }
        return work;
    }

    public void setStatusListener(BiConsumer<SessionEngineStatus, SessionEngineStatus> listener) {
        statusListener = listener;
    }

    /**
     * The status is updated before the listener is called, so readyToClose already reflects the
     * new value inside the callback.
     */
    private void updateStatus(SessionEngineStatus newStatus) {
        SessionEngineStatus oldStatus = status;
        status = newStatus;
        if (statusListener != null)
            statusListener.accept(oldStatus, newStatus);
    }

    /**
     * Pairs a connection id with its connect time for the logon timeout queue; reset zeroes both
     * fields before the object is pooled.
     */
    private static class PendingConnection {
        long connectionId;
        long connectTimestamp;

        public PendingConnection populate(long connectionId, long connectTimestamp) {
            this.connectionId = connectionId;
            this.connectTimestamp = connectTimestamp;
            return this;
        }

        public PendingConnection reset() {
            this.connectionId = 0;
            this.connectTimestamp = 0;
            return this;
        }
    }

    /**
     * Returns the sender's result: false means the message was not accepted.
     */
    @CheckReturnValue
    public <M> boolean send(long connectionId, M message, MonoEncoder<M> encoder) {
        // TODO Check runtime state, etc., fail fast
        return transportSender.sendDataMessage(connectionId, message, encoder);
    }

    /**
     * Reuses the single logonResponse instance and sets only its code before encoding.
     */
    protected boolean sendLogonResponse(long connectionId, LogonResponse.Code statusCode) {
        logonResponse.setCode(statusCode);
        return send(connectionId, logonResponse, LogonResponseCodec.INSTANCE);
    }


}
