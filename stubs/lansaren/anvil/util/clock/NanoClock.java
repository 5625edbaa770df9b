// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.clock;

public interface NanoClock {

    long nanoTime();
}
