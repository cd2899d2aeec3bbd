package com.eldanix.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Per-thread memo of access reads. Between {@link #open()} and {@link #close()} repeated reads for the same
 * (kind, item, user) key return the first non-null result; outside that scope every read goes to the loader.
 */
public final class AccessReadCache {

    /**
     * Record equality covers all three fields, so the same item read for another user or under
     * another kind gets its own entry.
     */
    private record Key(String kind, UUID itemId, UUID userId) {}

    /**
     * Each thread has its own map, present only between open() and close().
     */
    private static final ThreadLocal<Map<Key, Object>> CONTEXT = new ThreadLocal<>();

    private AccessReadCache() {}

    public static void open() {
        // Calling open() again replaces the map and drops earlier entries, so nested scopes do not
        // stack.
        CONTEXT.set(new HashMap<>());
    }

    public static void close() {
        // Pooled threads keep the map until this runs, so close() belongs in a finally block.
        CONTEXT.remove();
    }

    public static boolean isOpen() {
        return CONTEXT.get() != null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T memo(String kind, UUID itemId, UUID userId, Supplier<T> loader) {
        Map<Key, Object> ctx = CONTEXT.get();
        if (ctx == null) return loader.get();
        Key k = new Key(kind, itemId, userId);
        Object hit = ctx.get(k);
        // Null results are never stored, so a loader that returns null runs again on every read.
        if (hit != null) return (T) hit;
        T loaded = loader.get();
        if (loaded != null) ctx.put(k, loaded);
        return loaded;
    }

    public static <T> void prime(String kind, UUID itemId, UUID userId, T value) {
        Map<Key, Object> ctx = CONTEXT.get();
        // putIfAbsent keeps an entry that is already there: a primed value never replaces an
        // earlier load.
        if (ctx != null && value != null) ctx.putIfAbsent(new Key(kind, itemId, userId), value);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> memoList(String kind, UUID itemId, UUID userId, Supplier<List<T>> loader) {
        // Shares the key space with memo, so a list read should use a kind distinct from
        // single-value reads.
        return memo(kind, itemId, userId, loader);
    }
}
