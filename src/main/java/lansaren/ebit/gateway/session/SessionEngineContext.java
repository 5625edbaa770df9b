/*
 * Holds engine-level settings built from a GatewayContext. The base settings, the cached clock and
 * the application id and version are copied in. The transport sender and receiver are not copied
 * and must be set through setters before an engine is built from this context.
 */
package lansaren.ebit.gateway.session;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.ebit.gateway.GatewayContext;

import java.util.Objects;

// Maybe move to GatewayContext or nothing?
// Maybe pass sessionFactory here? We need it for every engine, so why not?
public class SessionEngineContext extends BasicContext {

    protected CachedEpochClock cachedEpochClock;
    protected TransportSender transportSender;
    protected TransportReceiver transportReceiver;

    // FIXME We need these fields when handling logon.
    @Alphanumeric
    private long applicationId;
    /**
     * The engine compares the application id and version with each logon for exact equality, and a
     * mismatch in either rejects the logon.
     */
    private int applicationVersion;

    public SessionEngineContext(GatewayContext gatewayContext) {
        gatewayContext.copyTo(this);

        cachedEpochClock = gatewayContext.getCachedEpochClock();

        applicationId = gatewayContext.getApplicationId();
        applicationVersion = gatewayContext.getApplicationVersion();
    }

    public CachedEpochClock getCachedEpochClock() {
        return cachedEpochClock;
    }

    public void setCachedEpochClock(CachedEpochClock cachedEpochClock) {
        this.cachedEpochClock = cachedEpochClock;
    }

    public TransportSender getTransportSender() {
        return transportSender;
    }

    public void setTransportSender(TransportSender transportSender) {
        this.transportSender = transportSender;
    }

    public TransportReceiver getTransportReceiver() {
        return transportReceiver;
    }

    public void setTransportReceiver(TransportReceiver transportReceiver) {
        this.transportReceiver = transportReceiver;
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

    /**
     * Only the cached clock is checked here. The engine constructor calls this and then uses the
     * receiver directly, so it must already be set.
     */
    @Override
    public void conclude() {
        super.conclude();

        Objects.requireNonNull(cachedEpochClock);
    }

}
