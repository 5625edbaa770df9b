// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.gflog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One log line being filled in.
 */
public final class LogEntry {

    private final Logger logger;
    private final Level level;
    private final StringBuilder text = new StringBuilder();
    private String rest;

    LogEntry(Logger logger, Level level, String template) {
        this.logger = logger;
        this.level = level;
        this.rest = template;
        appendUpToNextPlaceholder();
    }

    public LogEntry with(Object value) {
        if (rest != null) {
            text.append(value);
            rest = rest.substring(2);
            appendUpToNextPlaceholder();
        }
        return this;
    }

    private void appendUpToNextPlaceholder() {
        int next = rest.indexOf("%s");
        if (next < 0) {
            text.append(rest);
            rest = null;
            logger.logp(level, logger.getName(), null, text.toString());
        } else {
            text.append(rest, 0, next);
            rest = rest.substring(next);
        }
    }
}
