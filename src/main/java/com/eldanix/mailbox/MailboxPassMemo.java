package com.eldanix.mailbox;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Per-pass memoization.
 * <p>
 * {@link #open()} binds a thread-local memo for the extent of one pass;
 * {@link #memo} collapses repeat reads of the same key to one load. When no
 * memo is open {@code memo} degenerates to a plain supplier call.
 */
public final class MailboxPassMemo {

    /**
     * The memo is per thread, so work handed to another thread runs without it. The plain HashMap
     * is never shared across threads.
     */
    private static final ThreadLocal<Map<Object, Object>> CURRENT = new ThreadLocal<>();

    private MailboxPassMemo() {
    }

    /**
     * Open a pass if none is active on this thread. The returned handle
     * closes the pass it opened; an already-active pass yields a no-op
     * handle, so nested entry points share the outermost memo.
     */
    public static AutoCloseable open() {
        if (CURRENT.get() != null) {
            // An inner caller closing this handle must not drop the outer pass's memo.
            return () -> {
            };
        }
        CURRENT.set(new HashMap<>());
        // The pass ends only when this handle is closed on the opening thread. Use
        // try-with-resources, or the memo outlives the pass on a pooled thread.
        return CURRENT::remove;
    }

    /** {@code true} inside an open pass on this thread. */
    public static boolean isOpen() {
        return CURRENT.get() != null;
    }

    /** One load per key per pass; a plain call when no pass is open. */
    @SuppressWarnings("unchecked")
    public static <T> T memo(Object key, Supplier<T> loader) {
        Map<Object, Object> memo = CURRENT.get();
        if (memo == null) {
            return loader.get();
        }
        // containsKey is used instead of a null check, so a null result is memoized too and not
        // loaded again.
        if (memo.containsKey(key)) {
            return (T) memo.get(key);
        }
        T value = loader.get();
        memo.put(key, value);
        return value;
    }
}
