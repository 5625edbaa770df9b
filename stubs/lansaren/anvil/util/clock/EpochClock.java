// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.clock;

public interface EpochClock {

    /**
     * Milliseconds since the epoch.
     */
    long time();
}
