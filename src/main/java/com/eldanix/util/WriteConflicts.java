package com.eldanix.util;

import jakarta.persistence.OptimisticLockException;

import java.util.Locale;

import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.dao.QueryTimeoutException;

/**
 * Classifies database write contention that callers may retry or settle without blaming
 * the user or returning raw persistence details.
 */
public final class WriteConflicts {

    /**
     * Caps the walk so that a cause cycle longer than one step cannot loop forever.
     */
    private static final int MAX_CAUSE_DEPTH = 32;

    private WriteConflicts() {}

    /**
     * Walks the cause chain (bounded depth) looking for a known locking exception type or a
     * message that mentions lock contention.
     */
    public static boolean isWriteConflict(Throwable failure) {
        int depth = 0;
        Throwable current = failure;
        // At most 32 throwables are checked, including failure itself. A null failure yields
        // false.
        while (current != null && depth++ < MAX_CAUSE_DEPTH) {
            if (current instanceof OptimisticLockingFailureException
                    || current instanceof OptimisticLockException
                    || current instanceof CannotAcquireLockException
                    || current instanceof PessimisticLockingFailureException
                    || current instanceof QueryTimeoutException
                    || mentionsLockContention(current.getMessage())) {
                return true;
            }
            Throwable next = current.getCause();
            // A throwable whose cause is itself ends the walk here.
            if (next == current) break;
            current = next;
        }
        return false;
    }

    /** Matches database error messages that describe lock contention. */
    private static boolean mentionsLockContention(String message) {
        if (message == null) return false;
        // Locale.ROOT keeps lowercasing independent of the default locale.
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("lock timeout")
                || lower.contains("deadlock")
                || lower.contains("could not serialize access")
                || lower.contains("concurrent update");
    }
}
