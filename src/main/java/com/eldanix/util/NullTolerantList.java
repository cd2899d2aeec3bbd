/*
 * Makes a read-only snapshot of a list, returning an empty immutable list for null or empty input.
 */
package com.eldanix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NullTolerantList {
    private NullTolerantList() {
    }

    public static <T> List<T> copyOf(List<T> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        // Copying first means later changes to the source do not show through.
        return Collections.unmodifiableList(new ArrayList<>(source));
    }
}
