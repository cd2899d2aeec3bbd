package com.eldanix.device;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Shared merge/serialize helpers for the list of client kinds a user is present on.
 * <p>
 * A {@link Entry} is one connected client of a given {@link ClientKind} with the instant it was last
 * active. A merged list carries at most one entry per kind; {@link #primary} is the most recently
 * active kind.
 */
public final class PresenceDevices {

    /** One connected client: its kind and when it was last active ({@code null} if unknown). */
    public record Entry(ClientKind kind, Instant lastActiveAt) {}

    /** Signals that the presence visibility of a user's devices changed. */
    public record VisibilityChanged(UUID userId) {}

    private PresenceDevices() {}

    /**
     * Deduplicates {@code sources} so each kind appears once, keeping the most recently active
     * occurrence. Ordered most-recently-active first, with unknown times counted as the epoch and
     * ties broken by kind.
     */
    @SafeVarargs
    public static List<Entry> merge(Collection<Entry>... sources) {
        // EnumMap keeps one instant per kind, and merge keeps the later of two.
        Map<ClientKind, Instant> best = new EnumMap<>(ClientKind.class);
        for (Collection<Entry> source : sources) {
            if (source == null) continue;
            for (Entry e : source) {
                if (e == null || e.kind() == null) continue;
                // Unknown times become the epoch, so any known time wins for the same kind, and
                // the merge never meets null.
                Instant at = e.lastActiveAt() != null ? e.lastActiveAt() : Instant.EPOCH;
                best.merge(e.kind(), at, (a, b) -> a.isAfter(b) ? a : b);
            }
        }
        List<Entry> out = new ArrayList<>();
        best.forEach((k, lastActive) -> out.add(new Entry(k, Instant.EPOCH.equals(lastActive) ? null : lastActive)));
        // Equal times fall back to the kind's enum order, so the result is deterministic.
        out.sort(Comparator
                .comparing((Entry e) -> e.lastActiveAt() != null ? e.lastActiveAt() : Instant.EPOCH,
                        Comparator.reverseOrder())
                .thenComparing(Entry::kind));
        return out;
    }

    /** The most recently active entry's kind, or {@code null} when the user has no entry. */
    public static ClientKind primary(List<Entry> devices) {
        // Relies on merge's ordering: the first entry is the most recently active.
        return devices == null || devices.isEmpty() ? null : devices.get(0).kind();
    }

    /** Signature of the primary kind plus the sorted set of kinds, used to detect changes. */
    public static String signature(List<Entry> devices) {
        // Format: primary value, "|", then every kind's value followed by "," in enum order.
        // Timestamps and non-primary reordering don't change it. Empty input gives "".
        if (devices == null || devices.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(devices.get(0).kind().getApiValue()).append('|');
        devices.stream().map(Entry::kind).sorted().forEach(k -> sb.append(k.getApiValue()).append(','));
        return sb.toString();
    }

    /**
     * Writes the presence device fields onto {@code payload}: the primary kind under {@code device}
     * plus the full visible set under {@code devices} (per-kind last-active timestamps). A user with
     * no visible entry contributes nothing.
     */
    public static void putInto(Map<String, Object> payload, List<Entry> devices) {
        // With no entries the "device" key is absent rather than null.
        if (payload == null || devices == null || devices.isEmpty()) return;
        payload.put("device", primary(devices).getApiValue());
        List<Map<String, Object>> list = new ArrayList<>(devices.size());
        for (Entry e : devices) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("kind", e.kind().getApiValue());
            // Instant.toString gives ISO-8601 in UTC.
            d.put("lastActiveAt", e.lastActiveAt() != null ? e.lastActiveAt().toString() : null);
            list.add(d);
        }
        payload.put("devices", list);
    }
}
