// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util;

import java.util.ArrayDeque;
import java.util.function.Supplier;

/**
 * Single-threaded pool: borrow takes a released object or makes a new one.
 */
public class ObjectPool<T> {

    private final ArrayDeque<T> free = new ArrayDeque<>();
    private final Supplier<T> factory;

    public ObjectPool(int initialSize, Supplier<T> factory) {
        this.factory = factory;
        for (int i = 0; i < initialSize; i++)
            free.add(factory.get());
    }

    public T borrow() {
        T item = free.poll();
        return item != null ? item : factory.get();
    }

    public void release(T item) {
        free.add(item);
    }
}
