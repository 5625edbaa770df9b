// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.gflog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes through java.util.logging. Each call takes a template; every with(...) fills its next
 * %s, and the line is written once all of them are filled.
 */
public final class Log {

    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public LogEntry debug(String template) {
        return new LogEntry(logger, Level.FINE, template);
    }

    public LogEntry info(String template) {
        return new LogEntry(logger, Level.INFO, template);
    }

    public LogEntry warn(String template) {
        return new LogEntry(logger, Level.WARNING, template);
    }
}
