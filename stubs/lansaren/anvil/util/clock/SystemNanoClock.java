// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.clock;

public final class SystemNanoClock implements NanoClock {

    public static final SystemNanoClock INSTANCE = new SystemNanoClock();

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }
}
