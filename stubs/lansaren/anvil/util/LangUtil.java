// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util;

public final class LangUtil {

    private LangUtil() {
    }

    /**
     * Throws the given throwable unchanged, checked or not; declared to return so that callers
     * can write {@code throw LangUtil.rethrowUnchecked(e)}.
     */
    public static RuntimeException rethrowUnchecked(Throwable throwable) {
        throw LangUtil.<RuntimeException>sneakyThrow(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
