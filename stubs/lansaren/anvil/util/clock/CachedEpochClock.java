// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.clock;

/**
 * Returns the time last given to update.
 */
public class CachedEpochClock extends org.agrona.concurrent.CachedEpochClock implements EpochClock {
}
