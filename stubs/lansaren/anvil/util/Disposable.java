// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util;

/**
 * Marks an object that holds resources released by its close method.
 */
public interface Disposable {
}
