/*
 * Records network decisions as rows. A caller starts with Entry.of(action, actor), sets only the
 * fields that apply, builds the Entry and passes it to record. record assigns a random id and the
 * current time, trims node name, capabilities and reason to their column widths, and serializes
 * details to JSON. A save that throws a RuntimeException is logged and the unsaved event is
 * returned, so the result never tells the caller whether the row was stored.
 */
package com.eldanix.network;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Appends network decisions (see {@link NetworkDecisionEvent}). Best-effort: a failed write is
 * logged, never thrown, so a decision is not undone by its journal line.
 */
@Service
public class NetworkDecisionJournal {

    private static final Logger log = LoggerFactory.getLogger(NetworkDecisionJournal.class);

    private final NetworkDecisionEventRepository repository;
    private final ObjectMapper json;

    public NetworkDecisionJournal(NetworkDecisionEventRepository repository, ObjectMapper json) {
        this.repository = repository;
        this.json = json;
    }

    /** Append one decision. */
    public NetworkDecisionEvent record(Entry entry) {
        // The action must be non-null, because its name is read here outside the try. Capabilities
        // are joined with String.valueOf, so a list of "COMPUTE" and null becomes "COMPUTE,null",
        // and an empty collection stores null.
        NetworkDecisionEvent event = NetworkDecisionEvent.builder()
                .id(UUID.randomUUID())
                .action(entry.action().name())
                .actor(entry.actor())
                .nodeId(entry.nodeId())
                .nodeName(trim(entry.nodeName(), 255))
                .requestId(entry.requestId())
                .grantId(entry.grantId())
                .capabilities(entry.capabilities() == null || entry.capabilities().isEmpty() ? null
                        : trim(entry.capabilities().stream().map(String::valueOf)
                                .collect(Collectors.joining(",")), 255))
                .tokenFingerprint(entry.tokenFingerprint())
                .reason(trim(entry.reason(), 1000))
                .detailsJson(toJson(entry.details()))
                .createdAt(new Date())
                .build();
        // Only the save is guarded. Exceptions thrown while building the event above still
        // propagate to the caller.
        try {
            return repository.save(event);
        } catch (RuntimeException e) {
            log.warn("network: could not write decision journal entry {}: {}", entry.action(), e.toString());
            // The unsaved event is returned so the caller's decision stands; the warning is the
            // only trace of the lost line.
            return event;
        }
    }

    /** One decision to append; start with {@link #of} and set only what applies. */
    public record Entry(
            NetworkDecisionEvent.Action action,
            String actor,
            String nodeId,
            String nodeName,
            UUID requestId,
            UUID grantId,
            Collection<?> capabilities,
            String tokenFingerprint,
            String reason,
            Map<String, Object> details
    ) {
        /**
         * Only action and actor are fixed at the start. Every other field stays null unless its
         * setter is called.
         */
        public static Builder of(NetworkDecisionEvent.Action action, String actor) {
            return new Builder(action, actor);
        }

        public static final class Builder {
            private final NetworkDecisionEvent.Action action;
            private final String actor;
            private String nodeId;
            private String nodeName;
            private UUID requestId;
            private UUID grantId;
            private Collection<?> capabilities;
            private String tokenFingerprint;
            private String reason;
            private Map<String, Object> details;

            private Builder(NetworkDecisionEvent.Action action, String actor) {
                this.action = action;
                this.actor = actor;
            }

            /**
             * Node id and name are set together, so a second call replaces both.
             */
            public Builder node(String nodeId, String nodeName) {
                this.nodeId = nodeId;
                this.nodeName = nodeName;
                return this;
            }
            public Builder request(UUID requestId) { this.requestId = requestId; return this; }
            public Builder grant(UUID grantId) { this.grantId = grantId; return this; }
            public Builder capabilities(Collection<?> capabilities) { this.capabilities = capabilities; return this; }
            public Builder tokenFingerprint(String fp) { this.tokenFingerprint = fp; return this; }
            public Builder reason(String reason) { this.reason = reason; return this; }
            public Builder details(Map<String, Object> details) { this.details = details; return this; }

            /**
             * Each build takes the current field values, so one Builder can produce several
             * entries. The capabilities collection and details map are passed by reference, not
             * copied.
             */
            public Entry build() {
                return new Entry(action, actor, nodeId, nodeName, requestId, grantId, capabilities,
                        tokenFingerprint, reason, details);
            }
        }
    }

    /**
     * Null or empty details store no JSON. A serialization failure also gives null without a log,
     * dropping all details but keeping the entry.
     */
    private String toJson(Map<String, Object> details) {
        if (details == null || details.isEmpty()) return null;
        try {
            return json.writeValueAsString(details);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Trims whitespace before cutting to max chars. For example, "  node  " with max 255 becomes
     * "node", and a 1200-character reason keeps its first 1000. Null passes through unchanged.
     */
    private static String trim(String s, int max) {
        if (s == null) return null;
        String t = s.trim();
        return t.length() <= max ? t : t.substring(0, max);
    }
}
