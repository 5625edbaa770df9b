// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.counter;

/**
 * Makes counters that count nothing.
 */
public final class NoOpCounterFactory implements CounterFactory {

    public static final NoOpCounterFactory INSTANCE = new NoOpCounterFactory();

    private static final Counter NO_OP_COUNTER = new Counter() {
        @Override
        public void addOrdered(long increment) {
        }

        @Override
        public void incrementOrdered() {
        }
    };

    @Override
    public Counter newCounter(String name) {
        return NO_OP_COUNTER;
    }
}
