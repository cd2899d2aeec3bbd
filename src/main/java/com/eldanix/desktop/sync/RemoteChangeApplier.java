/*
 * Runs incoming server changes and arbitrary callbacks inside ChangeLogService.withLocalOnly,
 * while keeping the checked VersionConflictException that the server change handler may raise.
 */
package com.eldanix.desktop.sync;

import com.eldanix.dto.ChangeLogEntryDTO;
import com.eldanix.exception.VersionConflictException;
import com.eldanix.service.ChangeLogService;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
@RequiredArgsConstructor
public class RemoteChangeApplier {

    private final ServerChangeHandler serverChangeHandler;

    public void apply(ChangeLogEntryDTO change) throws VersionConflictException {
        if (change == null) return;
        // A null change has already returned before this scope is entered. Only a
        // VersionConflictException found in the cause chain is rethrown as itself; any other
        // runtime exception propagates unchanged.
        try {
            ChangeLogService.withLocalOnly(() -> {
                try {
                    serverChangeHandler.apply(change);
                } catch (VersionConflictException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (RuntimeException re) {
            // Unwrap the checked conflict that was tunnelled through the Runnable
            VersionConflictException vce = findCause(re, VersionConflictException.class);
            if (vce != null) throw vce;
            throw re;
        }
    }

    public void runLocalOnly(Runnable r) {
        if (r == null) return;
        ChangeLogService.withLocalOnly(r);
    }

    /**
     * A null supplier returns null without entering the local-only scope, just as a null runnable
     * is ignored in runLocalOnly.
     */
    public <T> T supplyLocalOnly(Supplier<T> s) {
        if (s == null) return null;
        return ChangeLogService.withLocalOnly(s);
    }

    /**
     * Returns the first throwable in the chain, starting with t itself, that is an instance of
     * clazz, or null if there is none.
     */
    private static <T extends Throwable> T findCause(Throwable t, Class<T> clazz) {
        Throwable cur = t;
        while (cur != null) {
            if (clazz.isInstance(cur)) {
                return clazz.cast(cur);
            }
            cur = cur.getCause();
        }
        return null;
    }
}
