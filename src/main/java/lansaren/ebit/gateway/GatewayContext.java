/*
 * Holds gateway settings on top of the settings shared with sessions: listen address, socket and
 * buffer sizes, clocks, application identity, and the factory that builds the session engine. The
 * setters only store values, and conclude turns them into a usable configuration. conclude fills
 * the counter factory through the superclass and creates a cached epoch clock if none is set. It
 * also picks a transport control that matches the counter factory, then fails if no engine factory
 * was given. Gateway's constructor calls conclude, so every setting must be made before the
 * gateway is built.
 */
package lansaren.ebit.gateway;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.anvil.util.clock.NanoClock;
import lansaren.anvil.util.clock.SystemNanoClock;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.io.nioserver.common.counters.def.DefaultTransportControl;
import lansaren.anvil.util.io.nioserver.common.counters.def.DefaultTransportCounterNaming;
import lansaren.anvil.util.io.nioserver.common.counters.noop.NoOpTransportControl;
import lansaren.ebit.gateway.session.BasicContext;
import lansaren.ebit.gateway.session.SessionEngine;
import lansaren.ebit.gateway.session.SessionEngineContext;

import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nullable;

public class GatewayContext extends BasicContext {

    protected int port;
    /**
     * This stays null unless it is set, and Gateway.onOpen passes it unchanged to the transport
     * bind call.
     */
    protected String host = null;

    protected CachedEpochClock cachedEpochClock;
    /**
     * This is read only when conclude builds a DefaultTransportControl, so changing it after
     * conclude has no effect on the control.
     */
    protected boolean measureActiveTime = false;
    @Nullable
    protected NanoClock nanoClock = SystemNanoClock.INSTANCE;

    /**
     * The socket send buffer is 2,097,152 bytes and the socket receive buffer is 1,048,576 bytes;
     * both go into the TransportContext built by Gateway.
     */
    protected int socketSendBufferSize = 2 * 1024 * 1024;
    protected int socketReceiveBufferSize = 1024 * 1024;
    /**
     * Each of these is 131,072 bytes. The receiver size goes into the TransportContext, and the
     * sender size goes to createDirectTransportSender.
     */
    protected int receiverBufferSize = 128 * 1024;
    protected int senderBufferSize = 128 * 1024;
    /**
     * This is passed to the TransportContext as is; how it is interpreted is up to the transport.
     */
    protected int newConnectionCheckRatio = 10;
    /**
     * This is passed to BinaryGatewayServer when it is created.
     */
    protected boolean unbindPortsWhenDisabled = true;

    @Alphanumeric private long applicationId;
    private int applicationVersion;
    private boolean socketCheckBufferSize = true;
    /**
     * Builds the session engine from a SessionEngineContext. It has no default, and conclude
     * rejects a null value.
     */
    private Function<SessionEngineContext, SessionEngine<?>> sessionEngineFactory;

    public GatewayContext(String name) {
        // The name given here replaces the default gateway name set in BasicContext.
        this.gatewayName = name;
    }

    public CachedEpochClock getCachedEpochClock() {
        return cachedEpochClock;
    }

    public void setCachedEpochClock(CachedEpochClock cachedEpochClock) {
        this.cachedEpochClock = cachedEpochClock;
    }

    public boolean isMeasureActiveTime() {
        return measureActiveTime;
    }

    public void setMeasureActiveTime(boolean measureActiveTime) {
        this.measureActiveTime = measureActiveTime;
    }

    @Nullable
    public NanoClock getNanoClock() {
        return nanoClock;
    }

    public void setNanoClock(@Nullable NanoClock nanoClock) {
        this.nanoClock = nanoClock;
    }

    public int getSocketSendBufferSize() {
        return socketSendBufferSize;
    }

    public void setSocketSendBufferSize(int socketSendBufferSize) {
        this.socketSendBufferSize = socketSendBufferSize;
    }

    public int getSocketReceiveBufferSize() {
        return socketReceiveBufferSize;
    }

    public void setSocketReceiveBufferSize(int socketReceiveBufferSize) {
        this.socketReceiveBufferSize = socketReceiveBufferSize;
    }

    public int getReceiverBufferSize() {
        return receiverBufferSize;
    }

    public void setReceiverBufferSize(int receiverBufferSize) {
        this.receiverBufferSize = receiverBufferSize;
    }

    public int getSenderBufferSize() {
        return senderBufferSize;
    }

    public void setSenderBufferSize(int senderBufferSize) {
        this.senderBufferSize = senderBufferSize;
    }

    public int getNewConnectionCheckRatio() {
        return newConnectionCheckRatio;
    }

    public void setNewConnectionCheckRatio(int newConnectionCheckRatio) {
        this.newConnectionCheckRatio = newConnectionCheckRatio;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public int getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public Function<SessionEngineContext, SessionEngine<?>> getSessionEngineFactory() {
        return sessionEngineFactory;
    }

    public void setSessionEngineFactory(Function<SessionEngineContext, SessionEngine<?>> sessionEngineFactory) {
        this.sessionEngineFactory = sessionEngineFactory;
    }

    public boolean isUnbindPortsWhenDisabled() {
        return unbindPortsWhenDisabled;
    }

    public void setUnbindPortsWhenDisabled(boolean unbindPortsWhenDisabled) {
        this.unbindPortsWhenDisabled = unbindPortsWhenDisabled;
    }

    public boolean isSocketCheckBufferSize() {
        return socketCheckBufferSize;
    }

    public void setSocketCheckBufferSize(boolean socketCheckBufferSize) {
        this.socketCheckBufferSize = socketCheckBufferSize;
    }

    /**
     * This fluent form stores the same field as setSessionEngineFactory and returns this, so calls
     * can be chained.
     */
    public GatewayContext sessionEngineFactory(Function<SessionEngineContext, SessionEngine<?>> sessionEngineFactory) {
        this.sessionEngineFactory = sessionEngineFactory;
        return this;
    }

    @Override
    public void conclude() {
        // The superclass runs first so that counterFactory is never null when it is compared
        // below.
        super.conclude();

        if (cachedEpochClock == null)
            cachedEpochClock = new CachedEpochClock();

        // A control set by the caller is kept as is; a default is chosen only when none was set.
        if (gatewayControl == null) {
            assert counterFactory != null;
            // The comparison is by identity against the no-op singleton. Any other factory gets a
            // counting control that uses the naming, measureActiveTime and nanoClock values
            // current at this moment.
            if (counterFactory == NoOpCounterFactory.INSTANCE) {
                this.gatewayControl = NoOpTransportControl.INSTANCE;
            } else {
                this.gatewayControl = new DefaultTransportControl(
                        new DefaultTransportCounterNaming(),
                        counterFactory,
                        measureActiveTime,
                        nanoClock
                );
            }
        }

        // This check comes last, so the defaults above are already applied when a missing factory
        // causes the NullPointerException.
        Objects.requireNonNull(sessionEngineFactory, "session engine factory is not specified");
    }

}
