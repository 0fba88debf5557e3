/*
 * Stand-in for the maker's base library ch.abacus.java, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package ch.abacus.java;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public final class LogUtil {

    /** The time within which the same message is not logged again. */
    private static final long THROTTLE_MS = 60_000;

    private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

    private LogUtil() {
    }

    /**
     * Logs the formatted message, unless the same message was logged within the last minute.
     */
    public static void throttleLog(@Nonnull Logger logger, @Nonnull Level level, @Nonnull String format, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        final String message = String.format(format, args);
        final long now = System.currentTimeMillis();
        final Long last = LAST_LOGGED.get(message);
        if (last != null && now - last < THROTTLE_MS) {
            return;
        }
        LAST_LOGGED.put(message, now);
        logger.log(level, message);
    }
}
