/*
 * Holds, per thread, the origin of a change being applied: withOrigin sets it around a supplier,
 * which reads it through currentOrigin, then restores the earlier value.
 */
package com.eldanix.officebox;

import java.util.function.Supplier;

final class OfficeBoxSyncContext {

    record Origin(String nodeId, String operationId) {
    }

    private static final ThreadLocal<Origin> ORIGIN = new ThreadLocal<>();

    private OfficeBoxSyncContext() {
    }

    static Origin currentOrigin() {
        return ORIGIN.get();
    }

    static <T> T withOrigin(Origin origin, Supplier<T> supplier) {
        Origin previous = ORIGIN.get();
        ORIGIN.set(origin);
        try {
            return supplier.get();
        } finally {
            // A null earlier value clears the slot instead of storing null in it.
            if (previous == null) {
                ORIGIN.remove();
            } else {
                ORIGIN.set(previous);
            }
        }
    }
}
