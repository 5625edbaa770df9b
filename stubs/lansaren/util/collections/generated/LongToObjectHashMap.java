// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.util.collections.generated;

import org.agrona.collections.Long2ObjectHashMap;

/**
 * Map from primitive long keys, on Agrona's Long2ObjectHashMap.
 */
public class LongToObjectHashMap<V> extends Long2ObjectHashMap<V> {

    public V get(long key, V orElse) {
        return getOrDefault(key, orElse);
    }
}
