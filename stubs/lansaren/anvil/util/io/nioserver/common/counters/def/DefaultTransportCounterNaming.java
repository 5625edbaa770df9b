// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.io.nioserver.common.counters.def;

public class DefaultTransportCounterNaming {

    public String bytesSent() {
        return "transport.bytesSent";
    }

    public String messagesSent() {
        return "transport.messagesSent";
    }

    public String outboundBackPressureDisconnects() {
        return "transport.outboundBackPressureDisconnects";
    }

    public String activeTime() {
        return "transport.activeTimeNs";
    }
}
