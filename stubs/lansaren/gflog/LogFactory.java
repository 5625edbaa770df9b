// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.gflog;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
