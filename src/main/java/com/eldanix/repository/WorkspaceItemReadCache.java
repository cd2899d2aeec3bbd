package com.eldanix.repository;

import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Per-request L1 read cache для иерархии {@link WorkspaceItem}.
 *
 * <p>ThreadLocal-кэш открывается filter'ом на read-запросах и закрывается после
 * ответа. В нём {@code (UUID, ParentType)} → {@code Optional<T>} (включая negative
 * ответы — иначе повторный lookup того же missing ID не закэшируется).
 *
 * <p>Когда кэш не открыт, {@link #isOpen()} = false, и {@link #get} работает как
 * прозрачное прокси: каждый вызов — fresh-чтение через {@code loader}.
 *
 * <p>{@link #prime(WorkspaceItem)} позволяет кормить кэш уже загруженной entity.
 */
public final class WorkspaceItemReadCache {

    /**
     * A null map means the cache is closed. A plain HashMap suffices because each map is reachable
     * only from its own thread.
     */
    private static final ThreadLocal<Map<Key, Optional<? extends WorkspaceItem>>> CONTEXT
            = new ThreadLocal<>();

    private WorkspaceItemReadCache() {}

    /** Открыть новый пустой кэш для текущего потока. */
    public static void open() {
        // Replaces any existing map, so a second open() discards the entries cached so far.
        CONTEXT.set(new HashMap<>());
    }

    /** Закрыть и очистить кэш текущего потока. Идемпотентно. */
    public static void close() {
        // remove() leaves no map behind on a pooled thread for the next request.
        CONTEXT.remove();
    }

    /** Открыт ли кэш сейчас. {@code true} только между open() и close(). */
    static boolean isOpen() {
        return CONTEXT.get() != null;
    }

    /**
     * Cache-aware get для (id, parentType). При открытом контексте:
     * первый вызов идёт в {@code loader} и кэширует результат (включая
     * {@link Optional#empty()}); последующие — отдают из памяти.
     *
     * <p>При закрытом контексте — прокси {@code loader.get()} без кэширования.
     */
    @SuppressWarnings("unchecked")
    static <T extends WorkspaceItem> Optional<T> get(
            UUID id, ParentType parentType, Supplier<Optional<T>> loader) {
        Map<Key, Optional<? extends WorkspaceItem>> map = CONTEXT.get();
        if (map == null) {
            return loader.get();
        }
        // The loader must not return null or touch this cache. HashMap.computeIfAbsent stores
        // nothing for null, and it throws ConcurrentModificationException if the map is modified
        // meanwhile.
        Optional<? extends WorkspaceItem> hit = map.computeIfAbsent(
                new Key(id, parentType),
                k -> loader.get());
        // The key holds no T. All callers must use one entity type per parentType, or a
        // ClassCastException appears where the value is used.
        return (Optional<T>) hit;
    }

    /**
     * Положить в кэш уже загруженную entity, если её ключа там ещё нет.
     *
     * <p>Noop, если кэш не открыт или entity null / нет id. Тип ключа — значение
     * {@link ParentType} с именем простого имени класса entity в верхнем регистре;
     * если такого значения нет — noop.
     */
    public static void prime(WorkspaceItem item) {
        Map<Key, Optional<? extends WorkspaceItem>> map = CONTEXT.get();
        if (map == null || item == null || item.getId() == null) {
            return;
        }
        ParentType t;
        try {
            // Locale.ROOT keeps the upper-casing independent of the server locale.
            t = ParentType.valueOf(item.getClass().getSimpleName().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            // Тип не из ParentType — не кэшируем.
            return;
        }
        // Never overwrites an earlier entry, including a cached empty result.
        map.putIfAbsent(new Key(item.getId(), t), Optional.of(item));
    }

    /** Ключ кэша: пара (entityId, parentType). */
    private static final class Key {
        private final UUID id;
        private final ParentType parentType;

        Key(UUID id, ParentType parentType) {
            this.id = id;
            this.parentType = parentType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key k = (Key) o;
            return Objects.equals(id, k.id) && parentType == k.parentType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, parentType);
        }
    }
}
