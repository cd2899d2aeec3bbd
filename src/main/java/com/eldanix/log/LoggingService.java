/*
 * Writes through one SLF4J logger: info lines, with an optional tag prefix, errors with their
 * stack traces that are also sent to Sentry when enabled, and debug lines that list only the keys
 * of a fetched body.
 */
package com.eldanix.log;

import io.sentry.Sentry;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Application log: informational lines and caught exceptions (also reported to Sentry when it is set up).
 */
@Service
public class LoggingService {

    private static final Logger log = LoggerFactory.getLogger(LoggingService.class);

    public void logInfo(String message) {
        log.info(message);
    }

    public void logInfo(String tag, String message) {
        log.info("[{}] {}", tag, message);
    }

    public void logException(Throwable e) {
        // A null throwable is ignored.
        if (e == null) return;
        log.error(e.toString(), e);
        if (Sentry.isEnabled()) {
            Sentry.captureException(e);
        }
    }

    public void logFetchedDetailedObject(String itemType, UUID itemId, Map<String, Object> body) {
        // Only the key names are logged, never the values.
        log.debug("Fetched detailed object type={} id={} keys={}", itemType, itemId,
                body == null ? null : body.keySet());
    }
}
