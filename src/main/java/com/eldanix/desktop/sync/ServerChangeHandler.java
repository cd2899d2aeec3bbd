package com.eldanix.desktop.sync;

import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.exception.VersionConflictException;
import com.eldanix.log.LoggingService;
import com.eldanix.repository.EntityManager;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Handles application of server-originated change log entries to local db.
 */
@Service
@Profile("desktop")
@RequiredArgsConstructor
public class ServerChangeHandler {

    private final LoggingService loggingService;
    private final EntityManager entityManager;

    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Retries a few times with growing delay while SQLite reports "database is locked". */
    private void withSqliteRetry(ThrowingRunnable r) {
        int attempts = 0;
        while (true) {
            try {
                r.run();
                return;
            } catch (Exception e) {
                String msg = e.getMessage();
                boolean locked = msg != null && msg.toLowerCase(Locale.ROOT).contains("database is locked");
                // Post-increment allows three retries after the first failure, so at most four
                // runs; the sleeps are 150, 300 and 450 ms.
                if (locked && attempts++ < 3) {
                    try {
                        Thread.sleep(150L * attempts);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                    continue;
                }
                // Every failure is wrapped here, even one that is already a RuntimeException, so
                // callers must search the cause chain rather than catch by type.
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Throwable> T findCause(Throwable t, Class<T> clazz) {
        Throwable cur = t;
        // Returns the outermost match in the cause chain, or null if none matches.
        while (cur != null) {
            if (clazz.isInstance(cur)) return (T) cur;
            cur = cur.getCause();
        }
        return null;
    }
    /**
     * Applies a single change entry. A VersionConflictException found anywhere in the cause chain
     * of a failure is unwrapped and rethrown; other RuntimeExceptions are passed on unchanged.
     */
    public void apply(ChangeLogEntryDTO change) throws VersionConflictException {
        if (change == null) return;

        // Null operation or type becomes "", which the switch sends to the default branch;
        // switching on a null String would throw NullPointerException.
        String operation = change.getOperation() != null ? change.getOperation().toUpperCase(java.util.Locale.ROOT) : "";
        String type = change.getEntityType() != null ? change.getEntityType().toUpperCase(java.util.Locale.ROOT) : "";

        // DEVICE changes from the server feed are never applied locally.
        if ("DEVICE".equals(type)) {
            loggingService.logInfo("Skip DEVICE change from server feed: op=" + operation + " id=" + change.getEntityId());
            return;
        }

        // USER changes: create only if missing, update with create fallback, deletes skipped.
        if ("USER".equals(type)) {
            if ("CREATE".equals(operation)) {
                // Existing local USER rows are left untouched.
                if (entityManager.findUserById(change.getEntityId()).isPresent()) {
                    return;
                }
                withSqliteRetry(() -> entityManager.applyCreateChange("USER",
                        change.getEntityId(), change.getData(), change.getUserId(), change.getDeviceId(), change.getVersion()));
                return;
            } else if ("UPDATE".equals(operation)) {
                // Try the update first; if it fails for a reason other than a version conflict, create instead.
                try {
                    withSqliteRetry(() -> entityManager.applyUpdateChange("USER",
                            change.getEntityId(), change.getData(), change.getUserId(), change.getDeviceId(), change.getVersion()));
                } catch (RuntimeException ex) {
                    // Version conflicts are propagated to the caller.
                    VersionConflictException vce = findCause(ex, VersionConflictException.class);
                    if (vce != null) throw vce;
                    // Failures of this fallback create are not unwrapped and reach the caller
                    // wrapped in RuntimeException.
                    withSqliteRetry(() -> entityManager.applyCreateChange("USER",
                            change.getEntityId(), change.getData(), change.getUserId(), change.getDeviceId(), change.getVersion()));
                }
                return;
            } else if ("DELETE".equals(operation)) {
                loggingService.logInfo("Skip USER DELETE from server feed: id=" + change.getEntityId());
                return;
            }
        }

        try {
            switch (operation) {
                case "CREATE" -> withSqliteRetry(() -> entityManager.applyCreateChange(type,
                        change.getEntityId(), change.getData(), change.getUserId(), change.getDeviceId(), change.getVersion()));
                case "UPDATE" -> withSqliteRetry(() -> entityManager.applyUpdateChange(type,
                        change.getEntityId(), change.getData(), change.getUserId(), change.getDeviceId(), change.getVersion()));
                case "DELETE" -> withSqliteRetry(() -> entityManager.applyDeleteChange(type,
                        change.getEntityId(), change.getData(), change.getUserId(), change.getDeviceId(), change.getVersion()));
                default -> loggingService.logInfo("Unknown operation: " + operation + " type=" + type + " id=" + change.getEntityId());
            }
        } catch (RuntimeException ex) {
            // Unwrapping the version conflict keeps it as the checked exception that this method
            // declares.
            VersionConflictException vce = findCause(ex, VersionConflictException.class);
            if (vce != null) throw vce;
            // Any other failure is rethrown still wrapped by withSqliteRetry.
            throw ex;
        }
    }
}
