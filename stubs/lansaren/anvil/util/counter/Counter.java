// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.counter;

public interface Counter {

    void addOrdered(long increment);

    void incrementOrdered();
}
