// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.io.nioserver.common.counters.noop;

import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.io.nioserver.common.counters.TransportControl;

/**
 * Counts nothing and reads no clock.
 */
public final class NoOpTransportControl implements TransportControl {

    public static final NoOpTransportControl INSTANCE = new NoOpTransportControl();

    private static final Counter COUNTER = NoOpCounterFactory.INSTANCE.newCounter("no-op");

    @Override
    public Counter bytesSent() {
        return COUNTER;
    }

    @Override
    public Counter messagesSent() {
        return COUNTER;
    }

    @Override
    public Counter outboundBackPressureDisconnects() {
        return COUNTER;
    }

    @Override
    public long onWorkStart() {
        return 0;
    }

    @Override
    public void onWorkEnd(long workStart, int work) {
    }
}
