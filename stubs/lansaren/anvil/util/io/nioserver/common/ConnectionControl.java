// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.io.nioserver.common;

public interface ConnectionControl {

    void disconnect(long connectionId, DisconnectReason reason);
}
