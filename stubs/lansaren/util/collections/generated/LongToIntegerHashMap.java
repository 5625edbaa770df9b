// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.util.collections.generated;

import org.agrona.collections.Long2LongHashMap;

/**
 * Map from primitive long keys to int values, on Agrona's Long2LongHashMap.
 */
public class LongToIntegerHashMap {

    private static final long MISSING = Long.MIN_VALUE;

    private final Long2LongHashMap map = new Long2LongHashMap(MISSING);

    public void put(long key, int value) {
        map.put(key, value);
    }

    public int get(long key, int orElse) {
        long value = map.get(key);
        return value == MISSING ? orElse : (int) value;
    }

    public void remove(long key) {
        map.remove(key);
    }
}
