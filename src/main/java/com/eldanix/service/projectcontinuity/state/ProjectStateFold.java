/*
 * Makes one pass over the event list, carrying two insertion-ordered maps keyed by item id and
 * relation id, plus running counters. fold records each event's sequence number and effective time
 * before handing it to apply, so ignored events still move those values. apply changes the maps
 * and reports whether the event took effect. Any exception it raises, such as an unknown type name
 * or malformed payload JSON, is caught in fold and counted as ignored, so one bad row never stops
 * the rest. Items and relations come out in the order they first appeared.
 */
package com.eldanix.service.projectcontinuity.state;

import com.eldanix.model.projectcontinuity.ProjectStateEvent;
import com.eldanix.model.projectcontinuity.ProjectStateItem;
import com.eldanix.model.projectcontinuity.ProjectStateRelation;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;
import com.eldanix.service.projectcontinuity.domain.ProjectStateEventType;
import com.eldanix.service.projectcontinuity.domain.ProjectStateLifecycle;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Folds a project's journal, in the order given, into the state items and
 * relations it describes. Pure: reads nothing, writes nothing.
 *
 * <p>Item events carry the item as it stood after the change (kind, text,
 * lifecycle, source label, review status), so each one sets those fields on
 * its target. {@code RELATION_CONFIRMED} adds a confirmed relation and
 * {@code RELATION_RETRACTED} retires it. Events about results, tasks,
 * milestones and values do not shape the state and are counted as ignored,
 * as are events that cannot be read.
 */
public final class ProjectStateFold {

    /**
     * Only static methods; no instances.
     */
    private ProjectStateFold() {
    }

    /**
     * Result of one fold: applied plus ignored equals the number of non-null events,
     * lastSequenceNo is 0 when no event carried a number, and lastEffectiveAt is null when none
     * carried a time.
     */
    public record Folded(List<ProjectStateItem> items, List<ProjectStateRelation> relations,
                         long lastSequenceNo, Instant lastEffectiveAt, int applied, int ignored) {
    }

    /**
     * projectId is stamped on every item and relation the fold creates rather than read from the
     * events; a null list folds to empty lists and zero counts.
     */
    public static Folded fold(ObjectMapper objectMapper, UUID projectId, List<ProjectStateEvent> events) {
        Map<UUID, ProjectStateItem> items = new LinkedHashMap<>();
        Map<UUID, ProjectStateRelation> relations = new LinkedHashMap<>();
        long lastSequence = 0;
        Instant lastEffective = null;
        int applied = 0;
        int ignored = 0;

        for (ProjectStateEvent event : events == null ? List.<ProjectStateEvent>of() : events) {
            if (event == null) {
                continue;
            }
            if (event.getSequenceNo() != null) {
                // Maximum rather than last, so an unordered list still reports the highest number:
                // 3, 5, 4 gives 5.
                lastSequence = Math.max(lastSequence, event.getSequenceNo());
            }
            // Unlike the sequence, this is the last time seen, not the latest: 10:00 followed by
            // 09:00 leaves 09:00.
            if (event.getEffectiveAt() != null) {
                lastEffective = event.getEffectiveAt().toInstant();
            }
            boolean done;
            try {
                done = apply(objectMapper, projectId, event, items, relations);
            } catch (Exception unreadable) {
                done = false;
            }
            if (done) {
                applied++;
            } else {
                ignored++;
            }
        }
        return new Folded(new ArrayList<>(items.values()), new ArrayList<>(relations.values()),
                lastSequence, lastEffective, applied, ignored);
    }

    private static boolean apply(ObjectMapper objectMapper, UUID projectId, ProjectStateEvent event,
                                 Map<UUID, ProjectStateItem> items, Map<UUID, ProjectStateRelation> relations)
            throws Exception {
        ProjectStateEventType type = ProjectStateEventType.valueOf(event.getEventType());
        // A missing payload is read as an empty object, so every text() lookup below returns null
        // instead of failing.
        JsonNode payload = event.getPayloadJson() == null ? objectMapper.createObjectNode()
                : objectMapper.readTree(event.getPayloadJson());
        switch (type) {
            case ITEM_ADDED, ITEM_UPDATED, ITEM_REFINED, ITEM_CONFIRMED, ITEM_REJECTED, ITEM_SUPERSEDED,
                 ITEM_RESOLVED, ITEM_REOPENED, ITEM_BLOCKED, ITEM_UNBLOCKED, ITEM_COMPLETED -> {
                UUID target = event.getTargetStateItemId();
                if (target == null) {
                    return false;
                }
                ProjectStateItem item = items.get(target);
                if (item == null) {
                    // Only an event that says what the item is can bring it into the state.
                    if (text(payload, "kind") == null) {
                        return false;
                    }
                    item = new ProjectStateItem();
                    item.setId(target);
                    item.setProjectId(projectId);
                    item.setWorkspaceId(event.getWorkspaceId());
                    // Starting at ACTIVE gives lifecycleOf a current value to keep when the first
                    // event is ITEM_ADDED and states no lifecycle.
                    item.setLifecycleStatus(ProjectStateLifecycle.ACTIVE.name());
                    item.setActivityThreadId(event.getActivityThreadId());
                    items.put(target, item);
                }
                // A field is overwritten only when the payload states it, so an ITEM_CONFIRMED
                // carrying only reviewStatus keeps the earlier kind and text.
                if (text(payload, "kind") != null) item.setKind(text(payload, "kind"));
                if (text(payload, "text") != null) item.setCanonicalText(text(payload, "text"));
                if (text(payload, "sourceLabel") != null) item.setSourceLabel(text(payload, "sourceLabel"));
                if (text(payload, "reviewStatus") != null) item.setReviewStatus(text(payload, "reviewStatus"));
                String lifecycle = text(payload, "lifecycleStatus");
                // A stated lifecycle always wins; otherwise the event type decides, and types
                // without their own lifecycle keep the current one.
                item.setLifecycleStatus(lifecycle != null ? lifecycle : lifecycleOf(type, item.getLifecycleStatus()));
                return true;
            }
            case RELATION_CONFIRMED -> {
                UUID id = uuid(payload, "relationId");
                UUID source = uuid(payload, "sourceItemId");
                UUID target = uuid(payload, "targetItemId");
                if (id == null || source == null || target == null) {
                    return false;
                }
                // Confirming an id already present replaces the whole relation, so it returns to
                // ACTIVE with no validTo; the endpoints are not checked against the items.
                ProjectStateRelation relation = new ProjectStateRelation();
                relation.setId(id);
                relation.setProjectId(projectId);
                relation.setSourceItemId(source);
                relation.setTargetItemId(target);
                relation.setRelation(text(payload, "relation"));
                relation.setReviewStatus(ContinuityReviewStatus.CONFIRMED.name());
                relation.setStatus(ProjectStateLifecycle.ACTIVE.name());
                relation.setValidFrom(event.getEffectiveAt());
                relations.put(id, relation);
                return true;
            }
            case RELATION_RETRACTED -> {
                UUID id = uuid(payload, "relationId");
                // Retracting an id the fold has not seen is ignored. Retracting twice succeeds
                // both times, and validTo moves to the later event's time.
                ProjectStateRelation relation = id == null ? null : relations.get(id);
                if (relation == null) {
                    return false;
                }
                relation.setStatus(ProjectStateLifecycle.RETIRED.name());
                relation.setValidTo(event.getEffectiveAt());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** The lifecycle an item event implies when its payload does not state one. */
    private static String lifecycleOf(ProjectStateEventType type, String current) {
        // For example, ITEM_REOPENED on a COMPLETED item with no stated lifecycle gives ACTIVE;
        // ITEM_UPDATED keeps COMPLETED.
        return switch (type) {
            case ITEM_REJECTED -> ProjectStateLifecycle.REJECTED.name();
            case ITEM_SUPERSEDED -> ProjectStateLifecycle.SUPERSEDED.name();
            case ITEM_RESOLVED -> ProjectStateLifecycle.RESOLVED.name();
            case ITEM_COMPLETED -> ProjectStateLifecycle.COMPLETED.name();
            case ITEM_BLOCKED -> ProjectStateLifecycle.BLOCKED.name();
            case ITEM_UNBLOCKED, ITEM_REOPENED -> ProjectStateLifecycle.ACTIVE.name();
            default -> current;
        };
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        // asText turns numbers and booleans into their text (5 becomes "5") and gives empty text
        // for objects and arrays, which is not null and so still counts as present.
        return v == null || v.isNull() ? null : v.asText();
    }

    private static UUID uuid(JsonNode node, String field) {
        String v = text(node, field);
        try {
            // A malformed UUID gives null, so the relation event that needs it is ignored.
            return v == null ? null : UUID.fromString(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
