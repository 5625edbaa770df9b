/*
 * Holds the settings for one session, taken from an engine. The constructor copies the engine
 * context's base settings and shares that context's cached clock and transport sender. conclude
 * then checks the sender and fills defaults for fields left null.
 */
package lansaren.ebit.gateway.session;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.io.nioserver.common.counters.noop.NoOpTransportControl;

import java.util.Objects;

public class SessionContext extends BasicContext {

    protected EpochClock cachedEpochClock;
    protected TransportSender transportSender;

    public SessionContext(SessionEngine engine) {
        SessionEngineContext context = engine.getContext();

        context.copyTo(this);
        cachedEpochClock = context.getCachedEpochClock();
        transportSender = context.getTransportSender();
    }

    public EpochClock getCachedEpochClock() {
        return cachedEpochClock;
    }

    public void setCachedEpochClock(EpochClock cachedEpochClock) {
        this.cachedEpochClock = cachedEpochClock;
    }

    public TransportSender getTransportSender() {
        return transportSender;
    }

    public void setTransportSender(TransportSender transportSender) {
        this.transportSender = transportSender;
    }


    @Override
    public void conclude() {
        super.conclude();

        // A sender is required, but the clock and the control fall back to the plain epoch clock
        // and a no-op instance.
        Objects.requireNonNull(transportSender);

        // TODO Why is it OK to replace cachedEpochClock with regular epochClock silently?
        if (cachedEpochClock == null)
            cachedEpochClock = epochClock;

        // TODO Why is it OK to replace gatewayControl with NoOp one silently?
        if (gatewayControl == null)
            gatewayControl = NoOpTransportControl.INSTANCE;
    }

}
