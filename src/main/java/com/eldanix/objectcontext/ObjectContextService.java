package com.eldanix.objectcontext;

import com.eldanix.analytics.SignupAttribution;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Tracks a user's journey with a single object: where it was entered from,
 * whether it was reopened on a later day, what the first deliberate action was,
 * and whether it was shared.
 *
 * Design:
 *  - first open / first action / first share are recorded once per
 *    (user, object), so concurrent calls cannot double count;
 *  - the store is written first, the analytics event second; failures are
 *    logged or swallowed and never propagate to the caller;
 *  - {@code objectId} is opaque client data, validated and capped here.
 */
@Slf4j
public class ObjectContextService {

    /** Accepted object kinds; {@code page} is the untyped fallback. */
    public static final Set<String> KINDS = Set.of("page", "docx", "xlsx", "pptx", "form");

    /** Where a journey came from; anything else becomes "direct". */
    public static final Set<String> SOURCES =
            Set.of("from_tag", "invite", "share_link", "external_room", "direct");

    /** Actions that count as the first deliberate action on an object. */
    public static final Set<String> ACTIONS =
            Set.of("edit", "comment", "share", "download", "copy", "print",
                    "export", "fill", "ai", "run");

    /** Ways an object can be shared. */
    public static final Set<String> SHARE_VIA =
            Set.of("invite", "access", "public_link", "external_room");

    /** Hints that can be shown inside the object context. */
    public static final Set<String> HINTS =
            Set.of("run_macros", "make_quiz", "fill_by_questions");

    /** Hint events that are recorded. */
    public static final Set<String> HINT_EVENTS = Set.of("shown", "clicked", "closed");

    /** Letters, digits and dashes, at most 64 characters. */
    private static final Pattern OBJECT_ID = Pattern.compile("^[A-Za-z0-9-]{1,64}$");

    private final ObjectContextStore store;
    private final ProductAnalyticsService analytics;
    private final Clock clock;
    private final boolean hintsEnabled;

    /**
     * What {@link #open} decided.
     *
     * @param firstOpen    this open was the first one for the (user, object) pair
     * @param hintsEnabled whether hints are enabled; false when the open was rejected or failed
     */
    public record OpenOutcome(boolean firstOpen, boolean hintsEnabled) {}

    public ObjectContextService(ObjectContextStore store,
                                ProductAnalyticsService analytics,
                                Clock clock,
                                boolean hintsEnabled) {
        this.store = store;
        this.analytics = analytics;
        this.clock = clock;
        this.hintsEnabled = hintsEnabled;
    }

    /** Whether hints are enabled by configuration. */
    public boolean hintsEnabled() {
        return hintsEnabled;
    }

    /**
     * Records an object open. The first open per (user, object) sends
     * {@code object_first_open}; every open that is not on the same day as the
     * previous one (including the first) sends {@code object_open}.
     *
     * @param entrySource source of the open (see {@link #SOURCES});
     *                    anything unknown collapses to "direct"
     * @param fromTag     only used for "from_tag"; normalized by {@link #fromTag}
     */
    public OpenOutcome open(UUID userId, String objectId, String objectKind,
                            String entrySource, String fromTag) {
        // Anonymous opens and invalid kinds or ids are not tracked.
        String kind = kind(objectKind);
        // Ids are trimmed, checked against OBJECT_ID, then lower-cased, so "AbC-1" and " abc-1 "
        // share one store row.
        String id = objectId(objectId);
        if (userId == null || kind == null || id == null) {
            return new OpenOutcome(false, false);
        }
        String source = source(entrySource);
        // A tag is kept only for a "from_tag" source. It is still null when the raw tag fails
        // normalization.
        String tag = "from_tag".equals(source) ? fromTag(fromTag) : null;
        Instant now = clock.instant();
        ObjectContextStore.OpenResult result;
        try {
            // The day is the UTC calendar day, so "same day" for object_open means the same UTC
            // date, whatever the user's local time zone.
            result = store.open(userId, id, kind, source, tag, now,
                    LocalDate.ofInstant(now, ZoneOffset.UTC));
        } catch (RuntimeException e) {
            log.warn("object context open failed: {}", e.toString());
            return new OpenOutcome(false, false);
        }
        if (result == ObjectContextStore.OpenResult.FIRST) {
            // Report the entry source the store holds, which may have been
            // preset earlier (e.g. by an invite), not the one passed in.
            String recorded;
            try {
                recorded = store.find(userId, id)
                        .map(ObjectContextStore.Row::entrySource)
                        .orElse(source);
            } catch (RuntimeException e) {
                log.warn("object context lookup failed: {}", e.toString());
                recorded = source;
            }
            // The event goes out only after the store has committed the first open. Concurrent
            // first opens cannot both see FIRST.
            Map<String, Object> data = base(id, kind);
            data.put("entrySource", recorded);
            // The store writes from_tag only when no entry source was preset. Sending the tag only
            // for a recorded "from_tag" keeps the event in line with the row.
            if (tag != null && "from_tag".equals(recorded)) {
                data.put("fromTag", tag);
            }
            record(userId, "object_first_open", data);
        }
        // FIRST also passes this check, so a first open sends both object_first_open and
        // object_open.
        if (result != ObjectContextStore.OpenResult.SAME_DAY) {
            // At most once per calendar day: a reload or reconnect on the same
            // day is not counted again.
            record(userId, "object_open", base(id, kind));
        }
        return new OpenOutcome(result == ObjectContextStore.OpenResult.FIRST, hintsEnabled);
    }

    /**
     * Records the first deliberate action on an object. Only the call that
     * actually sets it returns {@code true} and sends {@code object_first_action}.
     */
    public boolean action(UUID userId, String objectId, String objectKind, String action) {
        String kind = kind(objectKind);
        String id = objectId(objectId);
        String act = lower(action);
        // Actions are compared after trimming and lower-casing, so " Edit " counts as "edit".
        if (userId == null || kind == null || id == null || act == null || !ACTIONS.contains(act)) {
            return false;
        }
        try {
            // A false result means an earlier action already holds the slot. No event is sent and
            // the earlier action is kept.
            if (!store.markFirstAction(userId, id, kind, act, clock.instant())) {
                return false;
            }
        } catch (RuntimeException e) {
            log.warn("object context action failed: {}", e.toString());
            return false;
        }
        Map<String, Object> data = base(id, kind);
        data.put("action", act);
        // The event is best-effort. True is still returned if analytics fails, because the store
        // write already happened.
        record(userId, "object_first_action", data);
        return true;
    }

    /**
     * Records that an object was shared. The first share sends
     * {@code object_shared}; a share also counts as a "share" action.
     */
    public void shared(UUID userId, String objectId, String objectKind, String via) {
        String kind = kind(objectKind);
        String id = objectId(objectId);
        String v = lower(via);
        if (userId == null || kind == null || id == null || v == null || !SHARE_VIA.contains(v)) {
            return;
        }
        boolean first;
        try {
            // A store failure returns before the "share" action below, so neither marker is set
            // for this call.
            first = store.markShared(userId, id, kind, clock.instant());
        } catch (RuntimeException e) {
            log.warn("object context share failed: {}", e.toString());
            return;
        }
        if (first) {
            Map<String, Object> data = base(id, kind);
            data.put("via", v);
            record(userId, "object_shared", data);
        }
        // This runs on every valid share, not only the first. It claims first action as "share"
        // only if no other action came earlier. The id and kind are already normalized and pass
        // validation again unchanged.
        action(userId, id, kind, "share");
    }

    /**
     * Presets "invite" as the entry source, which only takes effect while the
     * object has not been opened yet and has no entry source. Failures are
     * logged and swallowed.
     */
    public void invited(UUID userId, String objectId, String objectKind) {
        String kind = kind(objectKind);
        String id = objectId(objectId);
        if (userId == null || kind == null || id == null) {
            return;
        }
        try {
            // The store ignores the preset when the object was already opened or already has a
            // source. Repeated invites are harmless.
            store.presetEntry(userId, id, kind, "invite");
        } catch (RuntimeException e) {
            log.warn("object context invite failed: {}", e.toString());
        }
    }

    /**
     * A guest opened the object from an external room. Only an analytics event
     * without a user is recorded; guests are never written to the store.
     */
    public void guestOpened(String objectId, String objectKind) {
        String kind = kind(objectKind);
        String id = objectId(objectId);
        if (kind == null || id == null) {
            return;
        }
        Map<String, Object> data = base(id, kind);
        data.put("entrySource", "external_room");
        data.put("guest", true);
        // No user id and no store write, so every guest open sends object_first_open. Nothing
        // deduplicates guest opens.
        record(null, "object_first_open", data);
    }

    /** Records a hint event as {@code hint_<event>}; returns false for invalid input. */
    public boolean hint(UUID userId, String objectKind, String hint, String event) {
        String kind = kind(objectKind);
        String h = lower(hint);
        String e = lower(event);
        if (userId == null || kind == null || h == null || !HINTS.contains(h)
                || e == null || !HINT_EVENTS.contains(e)) {
            return false;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("hint", h);
        data.put("objectKind", kind);
        // The event type is built from a validated name, for example "hint_shown".
        record(userId, "hint_" + e, data);
        return true;
    }

    /**
     * File extension -> object kind; null when the extension has no matching kind.
     */
    public static String kindOfFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Only the last extension counts: "a.b.docx" gives "docx", ".docx" gives "docx", and
        // "name." gives an empty extension and null. "page" and "form" are never returned.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return switch (fileName.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "docx", "docm", "doc", "dotx", "dotm" -> "docx";
            case "xlsx", "xlsm", "xls", "xltx", "xltm" -> "xlsx";
            case "pptx", "pptm", "ppt", "potx" -> "pptx";
            default -> null;
        };
    }

    /**
     * Normalizes a tag the same way as {@link SignupAttribution}; an invalid
     * tag becomes null.
     */
    static String fromTag(String raw) {
        return SignupAttribution.fromTag(raw).orElse(null);
    }

    private static String source(String raw) {
        String s = lower(raw);
        // Null, blank and unknown sources all become "direct", so the store never receives a null
        // source from open.
        return s != null && SOURCES.contains(s) ? s : "direct";
    }

    private static String kind(String raw) {
        String k = lower(raw);
        return k != null && KINDS.contains(k) ? k : null;
    }

    private static String objectId(String raw) {
        // The 64-character limit applies after trimming. Surrounding whitespace does not count.
        return raw == null ? null : (OBJECT_ID.matcher(raw = raw.trim()).matches()
                ? raw.toLowerCase(Locale.ROOT) : null);
    }

    private static String lower(String raw) {
        if (raw == null) {
            return null;
        }
        // Whitespace-only input becomes null, so callers treat it like a missing value.
        String v = raw.trim().toLowerCase(Locale.ROOT);
        return v.isEmpty() ? null : v;
    }

    private static Map<String, Object> base(String objectId, String objectKind) {
        // Insertion order puts objectId and objectKind first in the event data. The map is mutable
        // so callers can add fields.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("objectId", objectId);
        data.put("objectKind", objectKind);
        return data;
    }

    /**
     * Sends a single server-side telemetry event; failures are swallowed so
     * analytics never breaks the product.
     */
    private void record(UUID userId, String type, Map<String, Object> data) {
        // With no analytics service, store writes still happen and only events are skipped.
        if (analytics == null) {
            return;
        }
        try {
            TelemetryEventDTO event = new TelemetryEventDTO();
            // Server events use one clock reading for both the event time and the receive time.
            long now = clock.millis();
            event.setType(type);
            event.setTsMs(now);
            event.setReceivedAtMs(now);
            event.setServer(true);
            event.setData(data);
            analytics.recordTelemetryEvents(userId, null, null, List.of(event));
        } catch (RuntimeException ignored) {
            // best-effort
        }
    }
}
