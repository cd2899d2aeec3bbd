/*
 * Appends notice audit events and reads them back newest first. record turns an Entry, usually
 * built through Entry.of and its builder, into a persisted event. Along the way it trims the
 * reason and serialises the details map to JSON. recent pages through the repository with a
 * clamped limit, and toPayload flattens one event into an ordered map for the response.
 */
package com.eldanix.network.notice;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Writes the notice audit log (see {@link NoticeAuditEvent}).
 *
 * <p>The append is best-effort: the event is built and returned regardless,
 * and a failed write is logged instead of thrown.
 */
@Service
public class NoticeJournal {

    private static final Logger log = LoggerFactory.getLogger(NoticeJournal.class);
    private static final int MAX_PAGE = 500;

    private final NoticeAuditEventRepository repository;
    private final ObjectMapper json;

    public NoticeJournal(NoticeAuditEventRepository repository, ObjectMapper json) {
        this.repository = repository;
        this.json = json;
    }

    /** Append one action. A failed save is logged, not thrown. */
    public NoticeAuditEvent record(Entry entry) {
        // The id and createdAt are set here, so the returned event has them even when the save
        // below fails.
        NoticeAuditEvent event = NoticeAuditEvent.builder()
                .id(UUID.randomUUID())
                .action(entry.action().name())
                .actor(entry.actor())
                .nodeId(entry.nodeId())
                .noticeId(entry.noticeId())
                .replacementNodeId(entry.replacementNodeId())
                .keyFingerprint(entry.keyFingerprint())
                .reason(trim(entry.reason(), 1000))
                .detailsJson(toJson(entry.details()))
                .createdAt(new Date())
                .build();
        // On a failed save the unsaved event is returned, and callers cannot tell it apart from a
        // stored one.
        try {
            return repository.save(event);
        } catch (RuntimeException e) {
            log.warn("network: could not write notice audit entry {}: {}", entry.action(), e.toString());
            return event;
        }
    }

    /** Newest first; the limit defaults to 100 and is capped at {@link #MAX_PAGE}. */
    public List<NoticeAuditEvent> recent(int limit) {
        // Only the first page is read. For example, a limit of 0 reads 100 events, 40 reads 40 and
        // 750 reads 500.
        return repository.findAllByOrderByCreatedAtDesc(PageRequest.of(0, clamp(limit)));
    }

    /** The wire shape of one event. */
    public Map<String, Object> toPayload(NoticeAuditEvent e) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", e.getId() == null ? null : e.getId().toString());
        // The Date is converted to an Instant, so the time is written as an ISO-8601 UTC string.
        p.put("at", e.getCreatedAt() == null ? null : e.getCreatedAt().toInstant().toString());
        p.put("action", e.getAction());
        p.put("actor", e.getActor());
        p.put("nodeId", e.getNodeId());
        p.put("noticeId", e.getNoticeId() == null ? null : e.getNoticeId().toString());
        p.put("replacementNodeId", e.getReplacementNodeId());
        p.put("keyFingerprint", e.getKeyFingerprint());
        p.put("reason", e.getReason());
        return p;
    }

    /** One audit entry to append; build it, not positionally. */
    public record Entry(
            NoticeAuditEvent.Action action,
            String actor,
            String nodeId,
            UUID noticeId,
            String replacementNodeId,
            String keyFingerprint,
            String reason,
            Map<String, Object> details
    ) {
        /**
         * Action and actor are fixed at the start; every other field stays null unless its setter
         * is called.
         */
        public static Builder of(NoticeAuditEvent.Action action, String actor) {
            return new Builder(action, actor);
        }

        public static final class Builder {
            private final NoticeAuditEvent.Action action;
            private final String actor;
            private String nodeId;
            private UUID noticeId;
            private String replacementNodeId;
            private String keyFingerprint;
            private String reason;
            private Map<String, Object> details;

            private Builder(NoticeAuditEvent.Action action, String actor) {
                this.action = action;
                this.actor = actor;
            }

            public Builder node(String nodeId) { this.nodeId = nodeId; return this; }
            public Builder notice(UUID noticeId) { this.noticeId = noticeId; return this; }
            public Builder replacement(String nodeId) { this.replacementNodeId = nodeId; return this; }
            public Builder keyFingerprint(String fp) { this.keyFingerprint = fp; return this; }
            public Builder reason(String reason) { this.reason = reason; return this; }
            public Builder details(Map<String, Object> details) { this.details = details; return this; }

            /**
             * Each call creates a fresh Entry from the current builder state, so the builder can
             * be changed and built again.
             */
            public Entry build() {
                return new Entry(action, actor, nodeId, noticeId, replacementNodeId,
                        keyFingerprint, reason, details);
            }
        }
    }

    private static int clamp(int limit) {
        // Zero or a negative limit falls back to 100 and is not treated as an error.
        if (limit <= 0) return 100;
        return Math.min(limit, MAX_PAGE);
    }

    private String toJson(Map<String, Object> details) {
        // No JSON is written for a null or empty map, so the event stores null and not an empty
        // object.
        if (details == null || details.isEmpty()) return null;
        try {
            return json.writeValueAsString(details);
        } catch (Exception e) {
            // Details that cannot be serialised are dropped; the entry is still written.
            return null;
        }
    }

    private static String trim(String s, int max) {
        if (s == null) return null;
        // Surrounding whitespace is removed before measuring: "  abc  " becomes "abc", and a
        // 1200-character reason keeps its first 1000 characters.
        String t = s.trim();
        return t.length() <= max ? t : t.substring(0, max);
    }
}
