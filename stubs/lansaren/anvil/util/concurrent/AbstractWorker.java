// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.concurrent;

/**
 * Work that a caller drives by calling doWork in a loop on one thread.
 */
public abstract class AbstractWorker {

    /**
     * Returns the amount of work done, 0 when there was none.
     */
    public abstract int doWork();
}
