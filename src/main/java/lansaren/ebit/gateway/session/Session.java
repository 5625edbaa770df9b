/*
 * Server side of one client session. It tracks the session status, routes incoming admin and
 * application messages, sends logon responses, logouts and heartbeats, and enforces timeouts. Its
 * caller reports transport events through onConnect, onLogon, handleMessage and onDisconnect, and
 * calls pollTimer repeatedly. An accepted logon moves the status from TRANSPORT_CONNECTED to
 * SESSION_CONNECTED, and a logout moves it to SESSION_LOGOUT_REQUESTED before disconnecting. A
 * message in the wrong status, an expired timeout or a failed send starts a disconnect, and the
 * timer retries that disconnect until the transport accepts it. Subclasses supply onAppMessage and
 * may override onAdminMessage and onSessionStatusUpdate.
 */
package lansaren.ebit.gateway.session;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.ebit.core.codec.HeartbeatCodec;
import lansaren.ebit.core.codec.LogonResponseCodec;
import lansaren.ebit.core.codec.LogoutCodec;
import lansaren.ebit.core.message.Heartbeat;
import lansaren.ebit.core.message.LogonRequest;
import lansaren.ebit.core.message.LogonResponse;
import lansaren.ebit.core.message.Logout;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import javax.annotation.CheckReturnValue;

public abstract class Session implements Disposable {

    protected static final Log LOG = LogFactory.getLog(Session.class);

    protected final String gatewayName;
    protected final EpochClock epochClock;
    /**
     * All send and receive timestamps in this class come from this cached clock.
     */
    protected final EpochClock cachedEpochClock;
    protected final TransportSender transportSender;

    protected int remoteIp;
    /**
     * Long.MIN_VALUE until it is assigned, and every send and disconnect request is addressed with
     * this value.
     */
    protected long connectionId = Long.MIN_VALUE;
    protected int applicationFlags;

    protected final int heartbeatTimeout;
    protected final int keepAliveTimeout;
    protected final int logoutTimeout;

    /**
     * Before anything is sent or received, adding a timeout to Long.MIN_VALUE still gives a huge
     * negative number, so any timeout check against these fields passes on the first poll.
     */
    @Timestamp protected long lastSentTime = Long.MIN_VALUE;
    @Timestamp protected long lastReceivedTime = Long.MIN_VALUE;

    /**
     * Every session starts disconnected, and only updateSessionStatus changes this field after
     * construction.
     */
    protected SessionStatus sessionStatus = SessionStatus.TRANSPORT_DISCONNECTED;
    /**
     * Once either flag is set, verifyLogon answers further logons with a logout instead of a logon
     * response.
     */
    protected boolean closing;
    protected boolean disabled;

    protected final LogonResponse logonResponse = new LogonResponse();
    protected final Logout logout = new Logout();
    protected final Heartbeat heartbeat = new Heartbeat();

    public Session(SessionContext context) {
        // The context is concluded here, and its values are copied into final fields, so changes
        // made to the context later are not seen by this session.
        context.conclude();

        this.gatewayName = context.getGatewayName();
        this.epochClock = context.getEpochClock();
        this.cachedEpochClock = context.getCachedEpochClock();

        this.transportSender = context.getTransportSender();

        this.heartbeatTimeout = context.getHeartbeatTimeout();
        this.keepAliveTimeout = context.getKeepAliveTimeout();
        this.logoutTimeout = context.getLogoutTimeout();
    }

    /**
     * Called after physical connection
     * @param connectionId connection identifier
     */
    protected void onConnect(long connectionId, int remoteIp) {
        // Resetting the receive time makes the keep-alive timeout count from the moment of
        // connection, not from Long.MIN_VALUE.
        this.lastReceivedTime = cachedEpochClock.time();
        this.remoteIp = remoteIp;
        updateSessionStatus(SessionStatus.TRANSPORT_CONNECTED);
    }

    /**
     * Called after physical disconnection.
     */
    protected void onDisconnect() {
        // Only the status changes; the timestamps and the closing and disabled flags are kept.
        updateSessionStatus(SessionStatus.TRANSPORT_DISCONNECTED);
    }

    /**
     * Called on a logon request.
     */
    protected void onLogon(LogonRequest logon, int remoteIp) {
        handleLogon(logon, remoteIp);
    }

    /**
     *
     * Callback for application messages
     *
     * @param type Message type
     * @param body Message body
     * @param offset Message offset
     * @param length Message length
     */
    protected abstract void onAppMessage(int type, Buffer body, int offset, int length);


    /**
     *
     * Callback for admin messages
     *
     * @param type Message type
     * @param body Message body
     * @param offset Message offset
     * @param length Message length
     */
    protected void onAdminMessage(int type, Buffer body, int offset, int length) {
        // do nothing
    }

    public long getConnectionId() {
        return connectionId;
    }

    public void setApplicationFlags(int applicationFlags) {
        this.applicationFlags = applicationFlags;
    }

    public int getApplicationFlags() {
        return applicationFlags;
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public void open() {
        // nothing to do
    }

    public void close() {
        // nothing to do
    }

    public void signalToClose() {
        // closing is set before the logout, so a logon that arrives later is refused even if no
        // logout was sent.
        closing = true;
        logout("Closing session");
    }

    public void enable() {
        disabled = false;
    }

    public void disable() {
        disabled = true;
        logout("Disabling session");
    }

    public void logout(CharSequence text) {
        // A logout is requested only from SESSION_CONNECTED; in every other status this call does
        // nothing.
        if (sessionStatus == SessionStatus.SESSION_CONNECTED)
            requestLogout();
    }

    public boolean canSendMessage() {
        return sessionStatus == SessionStatus.SESSION_CONNECTED;
    }

    public boolean canReceiveMessage() {
        // This is also true in TRANSPORT_DISCONNECTED and during logout; only the two
        // disconnect-request statuses block receiving.
        return sessionStatus != SessionStatus.TRANSPORT_DISCONNECT_REQUESTING &&
                sessionStatus != SessionStatus.TRANSPORT_DISCONNECT_REQUESTED;
    }

    /**
     * Any Throwable from timer handling goes to onError, which disconnects, so one failure cannot
     * stop the polling loop.
     */
    public int pollTimer(@Timestamp long now) {
        try {
            return onTimer(now);
        }
        catch (Throwable e) {
            return onError(e);
        }
    }

    /**
     * Returns 1 when the poll did some work. In SESSION_CONNECTED the keep-alive check runs first,
     * and if it expires the heartbeat check is skipped.
     */
    protected int onTimer(@Timestamp long now) {
        boolean workDone = false;

        switch (sessionStatus) {
            case TRANSPORT_DISCONNECT_REQUESTING:
                // This status means an earlier disconnect request was refused, so it is retried on
                // every poll until the transport accepts it.
                workDone = disconnect();
                break;
            case SESSION_CONNECTED:
                workDone = verifyKeepAliveTimeout(now) || verifyHeartbeatTimeout(now);
                break;
            case SESSION_LOGOUT_REQUESTED:
                workDone = verifyLogoutTimeout(now);
                break;
            default:
                break;
        }

        return workDone ? 1 : 0;
    }

    /**
     * Does nothing if the session is already disconnected or a request was already accepted. A
     * refused request moves the status to TRANSPORT_DISCONNECT_REQUESTING so the timer retries it.
     * Returns true only when the transport accepts the request.
     */
    protected boolean disconnect() {
        if (sessionStatus != SessionStatus.TRANSPORT_DISCONNECTED && sessionStatus != SessionStatus.TRANSPORT_DISCONNECT_REQUESTED) {
            if (transportSender.sendDisconnectRequest(connectionId)) {
                updateSessionStatus(SessionStatus.TRANSPORT_DISCONNECT_REQUESTED);
                return true;
            }
            else if (sessionStatus != SessionStatus.TRANSPORT_DISCONNECT_REQUESTING) {
                updateSessionStatus(SessionStatus.TRANSPORT_DISCONNECT_REQUESTING);
            }
        }

        return false;
    }

    protected void replyLogon() {
        // If the logon response cannot be sent, the session disconnects instead of becoming
        // SESSION_CONNECTED.
        if (sendLogonResponse(LogonResponse.Code.OK))
            updateSessionStatus(SessionStatus.SESSION_CONNECTED);
        else
            disconnect();
    }

    protected void requestLogout() {
        // The status becomes SESSION_LOGOUT_REQUESTED only when the logout was actually sent;
        // otherwise the session disconnects at once.
        if (sendLogout())
            updateSessionStatus(SessionStatus.SESSION_LOGOUT_REQUESTED);
        else
            disconnect();
    }

    protected void replyLogout() {
        // The send result is ignored on purpose, since the connection is dropped right after
        // either way.
        sendLogout();
        disconnect();
    }

    protected void updateSessionStatus(SessionStatus newStatus) {
        SessionStatus oldStatus = sessionStatus;

        // The hook runs only on a real change, so setting the same status again does not call
        // onSessionStatusUpdate.
        if (newStatus != oldStatus) {
            this.sessionStatus = newStatus;
            onSessionStatusUpdate(oldStatus, newStatus);
        }
    }

    protected void onSessionStatusUpdate(SessionStatus oldStatus, SessionStatus newStatus) {

    }

    /**
     * The error is counted as one unit of work, so the caller's loop sees that something happened.
     */
    protected int onError(Throwable e) {
        LOG.warn("%s. Error occurred: %s").with(gatewayName).with(e);
        disconnect();
        return 1;
    }

    protected void handleMessage(int type, Buffer buffer, int offset, int length) {
        // Every message refreshes the receive time before it is checked, even one that is then
        // rejected for the wrong status.
        lastReceivedTime = cachedEpochClock.time();

        if (isAdminMessage(type)) {
            handleAdminMessage(type, buffer, offset, length);
        }
        else {
            handleAppMessage(type, buffer, offset, length);
        }
    }

    private boolean isAdminMessage(int type) {
        // Types up to and including 0x40 are admin messages; for example, 0x40 is admin and 0x41
        // is an application message.
        return type <= 0x40;
    }

    protected void handleAdminMessage(int type, Buffer buffer, int offset, int length) {
        switch (type) {
            case Logout.TYPE:
                handleLogout(type, buffer, offset, length);
                break;
            case Heartbeat.TYPE:
                handleHeartbeat(type, buffer, offset, length);
                break;
            default:
                // An unknown admin type throws out of handleMessage to whoever called it; it does
                // not cause a disconnect here.
                throw new IllegalStateException("Type processing is not implemented: " + type);
        }
    }

    protected void handleLogon(LogonRequest logon, int remoteIp) {
        // A logon in any status other than TRANSPORT_CONNECTED disconnects through
        // verifySessionStatus. When verifyLogon refuses, it has already replied with a logout.
        if (verifySessionStatus(SessionStatus.TRANSPORT_CONNECTED) && verifyLogon(logon)) {
            replyLogon();
        }
    }

    protected void handleHeartbeat(int type, Buffer buffer, int offset, int length) {

        // A heartbeat is only passed on to onAdminMessage. The liveness effect comes from
        // handleMessage having already refreshed lastReceivedTime.
        if (verifySessionStatus(SessionStatus.SESSION_CONNECTED, SessionStatus.SESSION_LOGOUT_REQUESTED)) {
            onAdminMessage(type, buffer, offset, length);
        }
    }

    protected void handleLogout(int type, Buffer buffer, int offset, int length) {
        if (verifySessionStatus(SessionStatus.SESSION_LOGOUT_REQUESTED, SessionStatus.SESSION_CONNECTED)) {
            onAdminMessage(type, buffer, offset, length);
            // If this side asked for the logout, the peer's logout is the answer, so the session
            // just disconnects. If the peer started it, the session replies with a logout and then
            // disconnects.
            if (sessionStatus == SessionStatus.SESSION_LOGOUT_REQUESTED)
                disconnect();
            else
                replyLogout();
        }
    }

    protected void handleAppMessage(int type, Buffer buffer, int offset, int length) {
        // Application messages are still delivered during SESSION_LOGOUT_REQUESTED, so traffic
        // already in flight is not lost while the logout completes.
        if (verifySessionStatus(SessionStatus.SESSION_CONNECTED, SessionStatus.SESSION_LOGOUT_REQUESTED)) {
            onAppMessage(type, buffer, offset, length);
        }
    }

    @CheckReturnValue
    protected boolean sendLogonResponse(LogonResponse.Code statusCode) {
        // The same LogonResponse instance is refilled on every call, and the logout and heartbeat
        // objects are reused the same way.
        logonResponse.setCode(statusCode);
        return send(logonResponse, LogonResponseCodec.INSTANCE);
    }

    @CheckReturnValue
    protected boolean sendHeartbeat() {
        return send(heartbeat, HeartbeatCodec.INSTANCE);
    }

    @CheckReturnValue
    protected boolean sendLogout() {
        return send(logout, LogoutCodec.INSTANCE);
    }

    @CheckReturnValue
    protected boolean send(int type, Buffer message, int offset, int length) {
        // lastSentTime moves only on an accepted send, and every such send pushes the next
        // heartbeat back.
        boolean sent = transportSender.sendDataMessage(connectionId, type, message, offset, length);

        if (sent)
            this.lastSentTime = cachedEpochClock.time();

        return sent;
    }

    @CheckReturnValue
    public <M> boolean send(M message, MonoEncoder<M> encoder) {
        boolean sent = transportSender.sendDataMessage(connectionId, message, encoder);

        if (sent)
            this.lastSentTime = cachedEpochClock.time();

        return sent;
    }

    public boolean sendOrDisconnect(int type, Buffer message, int offset, int length) {
        // false means the transport refused the message, and a disconnect has already been
        // started.
        if (!send(type, message, offset, length)) {
            LOG.warn("%s. Disconnecting due to back pressure.").with(gatewayName);
            disconnect();
            return false;
        }
        else {
            return true;
        }
    }

    public <M> boolean sendOrDisconnect(M message, MonoEncoder<M> encoder) {
        if (!send(message, encoder)) {
            LOG.warn("%s. Disconnecting due to back pressure.").with(gatewayName);
            disconnect();
            return false;
        }
        else {
            return true;
        }
    }

    protected boolean verifyLogon(LogonRequest logon) {
        // A closing or disabled session answers the logon with a logout and a disconnect, and
        // returns false so that handleLogon sends no logon response.
        if (!closing && !disabled) {
            return true;
        }
        else {
            replyLogout();
            return false;
        }
    }

    protected boolean verifyLogoutTimeout(@Timestamp long now) {
        // Measured from the last send, which is normally the logout itself; for example, with
        // lastSentTime 1000 and a timeout of 5000, the session disconnects at now 6000.
        if (now >= lastSentTime + logoutTimeout) {
            LOG.warn("%s. Logout timeout expired.").with(gatewayName);
            disconnect();
            return true;
        }

        return false;
    }

    protected boolean verifyHeartbeatTimeout(@Timestamp long now) {
        // A heartbeat is due when nothing has been sent for heartbeatTimeout; for example, with a
        // last send at 10000, it is due at 40000. If the heartbeat is refused, nothing is counted
        // and it is retried on the next poll.
        if (now >= lastSentTime + heartbeatTimeout && sendHeartbeat()) {
            LOG.debug("%s. Heartbeat timeout expired.").with(gatewayName);
            return true;
        }

        return false;
    }

    protected boolean verifyKeepAliveTimeout(@Timestamp long now) {
        // Measured from the last receive; for example, with a last receive at 10000 and a timeout
        // of 45000, the session disconnects at 55000.
        if (now >= lastReceivedTime + keepAliveTimeout) {
            LOG.warn("%s. Keep alive timeout expired.").with(gatewayName);
            disconnect();
            return true;
        }

        return false;
    }

    protected boolean verifySessionStatus(SessionStatus expected) {
        // Any mismatch is treated as a protocol error: it is logged and the session disconnects.
        if (sessionStatus != expected) {
            LOG.warn("%s. Session status: %s. Expected: %s.").with(gatewayName).with(sessionStatus).with(expected);
            disconnect();
            return false;
        }

        return true;
    }

    protected boolean verifySessionStatus(SessionStatus expected1, SessionStatus expected2) {
        if (sessionStatus != expected1 && sessionStatus != expected2) {
            LOG.warn("%s. Session status: %s. Expected: %s or %s.").with(gatewayName).with(sessionStatus).with(expected1).with(expected2);
            disconnect();
            return false;
        }

        return true;
    }

}
