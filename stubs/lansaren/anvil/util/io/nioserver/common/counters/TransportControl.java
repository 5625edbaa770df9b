// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.io.nioserver.common.counters;

import lansaren.anvil.util.counter.Counter;

/**
 * The counters of a transport.
 */
public interface TransportControl {

    Counter bytesSent();

    Counter messagesSent();

    Counter outboundBackPressureDisconnects();

    /**
     * Called as a transport doWork starts; returns what onWorkEnd takes.
     */
    long onWorkStart();

    void onWorkEnd(long workStart, int work);
}
