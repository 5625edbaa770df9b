/*
 * Settings shared by gateway and session contexts: a name, an epoch clock, a counter factory, a
 * transport control and four timeouts. conclude replaces a missing counter factory with the no-op
 * one. copyTo assigns every one of these fields to another context, so a derived context can start
 * from its parent's values.
 */
package lansaren.ebit.gateway.session;

import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.io.nioserver.common.counters.TransportControl;

public class BasicContext {

    /**
     * GatewayContext's constructor replaces this default name.
     */
    protected String gatewayName = "GATEWAY";
    protected EpochClock epochClock = SystemEpochClock.INSTANCE;

    protected CounterFactory counterFactory;

    /**
     * These timeouts are in the same unit as the epoch clock timestamps that Session adds them to;
     * for example, a heartbeat is due once now reaches lastSentTime plus 30000.
     */
    @Duration protected int heartbeatTimeout = 30000;
    @Duration protected int keepAliveTimeout = 45000;
    @Duration protected int logonTimeout = 5000;
    @Duration protected int logoutTimeout = 5000;

    /**
     * This stays null until a caller sets it or GatewayContext.conclude chooses one.
     */
    protected TransportControl gatewayControl;

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public CounterFactory getCounterFactory() {
        return counterFactory;
    }

    public void setCounterFactory(CounterFactory counterFactory) {
        this.counterFactory = counterFactory;
    }

    public EpochClock getEpochClock() {
        return epochClock;
    }

    public void setEpochClock(EpochClock epochClock) {
        this.epochClock = epochClock;
    }

    public int getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public void setHeartbeatTimeout(int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(int keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    public int getLogonTimeout() {
        return logonTimeout;
    }

    public void setLogonTimeout(int logonTimeout) {
        this.logonTimeout = logonTimeout;
    }

    public int getLogoutTimeout() {
        return logoutTimeout;
    }

    public void setLogoutTimeout(int logoutTimeout) {
        this.logoutTimeout = logoutTimeout;
    }

    public TransportControl getGatewayControl() {
        return gatewayControl;
    }

    public void setGatewayControl(TransportControl gatewayControl) {
        this.gatewayControl = gatewayControl;
    }

    /**
     * Calling this again changes nothing, because a counter factory that is already set is kept.
     */
    public void conclude() {
        if (counterFactory == null) {
            counterFactory = NoOpCounterFactory.INSTANCE;
        }
    }

    /**
     * Copies references, not objects, so both contexts share the same clock, counter factory and
     * transport control. Fields added by subclasses are not copied.
     */
    public void copyTo(BasicContext that) {
        that.gatewayName = gatewayName;
        that.counterFactory = counterFactory;
        that.epochClock = epochClock;
        that.heartbeatTimeout = heartbeatTimeout;
        that.keepAliveTimeout = keepAliveTimeout;
        that.logonTimeout = logonTimeout;
        that.logoutTimeout = logoutTimeout;
        that.gatewayControl = gatewayControl;
    }

}
