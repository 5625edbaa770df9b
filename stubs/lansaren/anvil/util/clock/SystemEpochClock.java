// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.clock;

public final class SystemEpochClock implements EpochClock {

    public static final SystemEpochClock INSTANCE = new SystemEpochClock();

    @Override
    public long time() {
        return System.currentTimeMillis();
    }
}
