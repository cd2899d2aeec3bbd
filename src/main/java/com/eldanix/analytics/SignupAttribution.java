package com.eldanix.analytics;

import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Signup attribution: records a {@code signup} event ({@code from} = referring tag or
 * {@code organic}) through the telemetry path, then notifies the registered listeners.
 * Best-effort — failures never affect the signup it observes.
 */
@Service
public class SignupAttribution {

    /** Referral markers are short opaque strings: alphanumeric start, then letters, digits, '.', '_', '-'. */
    public static final java.util.regex.Pattern MARKER =
            java.util.regex.Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,79}");

    /** The {@code from} value recorded when there is no valid tag. */
    public static final String ORGANIC = "organic";

    /** Send-link signups. */
    public static final String SEND_LINK = "send-link";

    /** Live-object signups. */
    public static final String LIVE_OBJECT = "live-object";

    /** The accepted signup {@code source} values. */
    public static final Set<String> SOURCES = Set.of("live", "save-copy", "guest-file", "share", "signup",
            SEND_LINK, LIVE_OBJECT);

    /**
     * Is this a send-link signup? True when the trimmed {@code source} or {@code via} equals
     * {@link #SEND_LINK}. Null-tolerant.
     */
    public static boolean fromSendLink(String source, String via) {
        // The comparison is case-sensitive after trimming, so "Send-Link" is not a send-link
        // signup.
        return (source != null && SEND_LINK.equals(source.trim()))
                || (via != null && SEND_LINK.equals(via.trim()));
    }

    /**
     * Downstream observers for signups, given the user id and the raw source, via and inviter values.
     * Their failures are swallowed.
     */
    public interface Listener {
        void signedUp(java.util.UUID userId, String source, String via, String inviterCode);
    }

    /**
     * Defaults to empty so record() works when no Listener beans exist.
     */
    private List<Listener> listeners = List.of();

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void setListeners(List<Listener> listeners) { this.listeners = listeners == null ? List.of() : List.copyOf(listeners); }

    private final ProductAnalyticsService analytics;

    public SignupAttribution(ProductAnalyticsService analytics) {
        this.analytics = analytics;
    }

    /** The trimmed value if it matches the marker shape, else empty. */
    public Optional<String> sanitize(String raw) {
        return marker(raw);
    }

    /**
     * The marker guard: the trimmed value only when it matches {@link #MARKER}, else empty.
     * Shared by the signup intake ({@link #sanitize}) and {@code LiveWeekController}.
     */
    public static Optional<String> marker(String raw) {
        if (raw == null) return Optional.empty();
        String v = raw.trim();
        // matches() must cover the whole trimmed value, from 1 to 80 characters. " abc " becomes
        // "abc", while "a b" and ".abc" are rejected.
        return MARKER.matcher(v).matches() ? Optional.of(v) : Optional.empty();
    }

    /** The marker shape, excluding a bare {@code google} (case-insensitive). */
    public static Optional<String> fromTag(String raw) {
        // Only an exact "google", in any case, is dropped. "google.com" or "google-ads" still
        // pass.
        return marker(raw).filter(t -> !"google".equalsIgnoreCase(t));
    }

    /** The trimmed value if it is one of {@link #SOURCES}, else empty. */
    public static Optional<String> source(String raw) {
        if (raw == null) return Optional.empty();
        String value = raw.trim();
        // The match is exact and case-sensitive against SOURCES, so "Live" is rejected.
        return SOURCES.contains(value) ? Optional.of(value) : Optional.empty();
    }

    /** Variant carrying the template slug. */
    public void record(java.util.UUID userId, String from, String template) {
        record(userId, from, template, null);
    }

    /** Variant carrying the signup source; blank/invalid → untagged. */
    public void record(java.util.UUID userId, String from, String template, String source) {
        record(userId, from, template, source, null);
    }

    /** Variant carrying the inviter tag. */
    public void record(java.util.UUID userId, String from, String template, String source,
                       String invitedBy) {
        record(userId, from, template, source, invitedBy, null);
    }

    /** Variant carrying the {@code via} tag. */
    public void record(java.util.UUID userId, String from, String template, String source,
                       String invitedBy, String via) {
        record(userId, from, template, source, invitedBy, via, null);
    }

    /**
     * Records one {@code signup} event for {@code userId} and notifies the listeners. {@code invitedBy}
     * is omitted for send-link, live-object and booking-via signups. Swallows all failures.
     */
    public void record(java.util.UUID userId, String from, String template, String source,
                       String invitedBy, String via, String firstTouch) {
        // A null user id records nothing and notifies no listener.
        if (userId == null) return;
        Map<String, Object> data = new LinkedHashMap<>();
        // Valid tag, else organic.
        Optional<String> fromTag = fromTag(from);
        data.put("from", fromTag.orElse(ORGANIC));
        FirstTouch.ads(firstTouch).ifPresent(fc -> data.put("first_touch", fc));
        // via is recorded only when from is a valid tag and via is valid and distinct from it.
        fromTag.flatMap(base -> fromTag(via).filter(v -> !v.equals(base)))
                .ifPresent(v -> data.put("via", v));
        sanitize(template).ifPresent(t -> data.put("template", t));
        source(source).ifPresent(s -> data.put("source", s));
        // The live-object, send-link and booking checks all trim their input.
        boolean omitInviter = fromSendLink(source, via)
                || LIVE_OBJECT.equals(source == null ? null : source.trim())
                || "booking".equals(via == null ? null : via.trim());
        if (!omitInviter) {
            sanitize(invitedBy).ifPresent(iv -> data.put("invited_by", iv));
        }
        try {
            // The event is server-side, so the event time and the received time are the same
            // instant.
            long now = System.currentTimeMillis();
            TelemetryEventDTO e = new TelemetryEventDTO();
            e.setType("signup"); e.setTsMs(now); e.setReceivedAtMs(now); e.setServer(true);
            e.setData(data);
            analytics.recordTelemetryEvents(userId, null, null, List.of(e));
        } catch (RuntimeException ignore) { /* analytics must never break a signup */ }
        // Listeners receive the raw, unsanitized arguments. They run even when the telemetry write
        // failed, and one failing listener does not stop the others.
        for (Listener l : listeners) {
            try { l.signedUp(userId, source, via, invitedBy); } catch (RuntimeException ignore) { /* isolated */ }
        }
    }
}
