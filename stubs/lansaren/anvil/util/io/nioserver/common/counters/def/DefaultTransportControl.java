// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.io.nioserver.common.counters.def;

import lansaren.anvil.util.clock.NanoClock;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.io.nioserver.common.counters.TransportControl;

/**
 * Counters made by the factory; with measureActiveTime it also adds up the nanoseconds of each
 * transport doWork that did work.
 */
public class DefaultTransportControl implements TransportControl {

    private final Counter bytesSent;
    private final Counter messagesSent;
    private final Counter outboundBackPressureDisconnects;
    private final Counter activeTime;
    private final boolean measureActiveTime;
    private final NanoClock nanoClock;

    public DefaultTransportControl(DefaultTransportCounterNaming naming, CounterFactory factory,
                                   boolean measureActiveTime, NanoClock nanoClock) {
        bytesSent = factory.newCounter(naming.bytesSent());
        messagesSent = factory.newCounter(naming.messagesSent());
        outboundBackPressureDisconnects = factory.newCounter(naming.outboundBackPressureDisconnects());
        activeTime = measureActiveTime ? factory.newCounter(naming.activeTime()) : null;
        this.measureActiveTime = measureActiveTime;
        this.nanoClock = nanoClock;
    }

    @Override
    public Counter bytesSent() {
        return bytesSent;
    }

    @Override
    public Counter messagesSent() {
        return messagesSent;
    }

    @Override
    public Counter outboundBackPressureDisconnects() {
        return outboundBackPressureDisconnects;
    }

    @Override
    public long onWorkStart() {
        return measureActiveTime ? nanoClock.nanoTime() : 0;
    }

    @Override
    public void onWorkEnd(long workStart, int work) {
        if (measureActiveTime && work > 0)
            activeTime.addOrdered(nanoClock.nanoTime() - workStart);
    }
}
