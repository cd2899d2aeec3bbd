/*
 * Records attention facts for users as best-effort upserts and marks them resolved, each row keyed
 * by a dedupe key together with the recipient. Each public upsert checks its inputs and finds the
 * workspace that owns the target object. It then builds a kind-specific dedupe key, a JSON payload
 * and a link, and hands everything to the shared upsert. That upsert reuses the row for the key or
 * creates one, reopens it and overwrites its fields, and if a unique-key clash happens during save
 * it retries once on the winning row. Each resolve method rebuilds the exact key its matching
 * upsert used and marks that row resolved.
 */
package com.eldanix.attention.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.attention.model.AttentionFact;
import com.eldanix.attention.model.AttentionObjectType;
import com.eldanix.attention.model.AttentionPriority;
import com.eldanix.attention.model.AttentionReasonType;
import com.eldanix.attention.model.AttentionStatus;
import com.eldanix.attention.model.AttentionVerb;
import com.eldanix.attention.repo.AttentionFactRepository;
import com.eldanix.model.Comment;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserRepository;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class AttentionFactUpsertService {

    private final AttentionFactRepository factRepository;
    /**
     * Used only by the workspace walk, to load comments and workspace items and to find an item's
     * top-level workspace id.
     */
    private final EntityManager entityManager;
    private final CommentRepository commentRepository;
    /**
     * Used only to look up the actor's display name for invitation snippets.
     */
    private final UserRepository userRepository;
    /**
     * Serialises payload maps into the stored JSON text in toJson.
     */
    private final ObjectMapper objectMapper;

    /**
     * Best-effort upsert of an invitation fact.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Optional<AttentionFact> upsertInvited(UUID forUserId,
                                                ParentType objectType,
                                                UUID objectId,
                                                UUID actorUserId,
                                                UUID invitationId,
                                                String invitedEmail,
                                                String role) {
        // Returns empty when the recipient or target is missing. actorUserId, invitationId, email
        // and role may be null and are then stored as null payload values.
        if (forUserId == null || objectId == null || objectType == null) return Optional.empty();

        // A fact must belong to a workspace, so an object whose owning workspace can't be found
        // produces no fact at all.
        UUID workspaceId = resolveWorkspaceId(objectType, objectId);
        if (workspaceId == null) {
            // Logged at debug only, and the caller just sees an empty result.
            log.debug("Cannot resolve workspaceId for invite. objectType={} objectId={} forUserId={}", objectType, objectId, forUserId);
            return Optional.empty();
        }

        AttentionObjectType aType = mapObjectType(objectType);
        // Example: an invite to a PROJECTTASK gives INVITED:TASK:<objectId>:<forUserId>, the same
        // key that resolveInvited builds. This keeps one row per object and recipient, and
        // inviting again reopens and refreshes that row.
        String dedupeKey = "INVITED:" + aType + ":" + objectId + ":" + forUserId;

        Map<String, Object> payload = new HashMap<>();
        payload.put("invitationId", invitationId == null ? null : invitationId.toString());
        payload.put("invitedEmail", invitedEmail);
        payload.put("role", role);
        payload.put("objectType", objectType.name());
        payload.put("objectId", objectId.toString());

        // The name falls back to the user's email when it is blank. The snippet stays null when
        // the actor is absent, unknown or has neither a name nor an email.
        String inviterName = resolveUserDisplayName(actorUserId);
        String snippet = inviterName == null ? null : ("Приглашил: " + inviterName);
        // The link uses the raw ParentType name, for example PROJECTTASK, while the key and the
        // stored objectType use the mapped type, for example TASK.
        String link = "/v1/audit/items/" + objectType.name() + "/" + objectId;

        // An invitation needs a decision, is high priority and is anchored on the invitation id,
        // so the anchor fields point at the invitation and not at the object.
        return upsert(
                forUserId,
                workspaceId,
                AttentionReasonType.INVITED,
                AttentionVerb.DECIDE,
                AttentionPriority.HIGH,
                true,
                aType,
                objectId,
                "invitation",
                invitationId,
                actorUserId,
                snippet,
                payload,
                link,
                dedupeKey
        );
    }

    /**
     * Best-effort resolve of an invitation fact.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void resolveInvited(UUID forUserId,
                              ParentType objectType,
                              UUID objectId) {
        // Resolving needs no workspace lookup, because the key depends only on the type, the
        // object and the recipient.
        if (forUserId == null || objectType == null || objectId == null) return;
        AttentionObjectType aType = mapObjectType(objectType);
        String dedupeKey = "INVITED:" + aType + ":" + objectId + ":" + forUserId;
        resolveByDedupeKey(forUserId, dedupeKey);
    }

    /**
     * "Задача на мне": best-effort upsert of an assignment fact.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<AttentionFact> upsertAssigned(UUID forUserId,
                                                 ParentType objectType,
                                                 UUID objectId,
                                                 UUID actorUserId,
                                                 String objectTitle) {
        if (forUserId == null || objectType == null || objectId == null) return Optional.empty();

        UUID workspaceId = resolveWorkspaceId(objectType, objectId);
        if (workspaceId == null) return Optional.empty();

        AttentionObjectType aType = mapObjectType(objectType);
        // The ASSIGNED prefix keeps an assignment apart from an invitation or a mention for the
        // same object and user, so each of them is its own row.
        String dedupeKey = "ASSIGNED:" + aType + ":" + objectId + ":" + forUserId;

        Map<String, Object> payload = new HashMap<>();
        payload.put("objectType", objectType.name());
        payload.put("objectId", objectId.toString());
        payload.put("title", objectTitle);

        // A blank title becomes a null snippet, while the payload still keeps the raw title, even
        // when it is blank.
        String snippet = (objectTitle != null && !objectTitle.isBlank()) ? objectTitle : null;
        String link = "/v1/audit/items/" + objectType.name() + "/" + objectId;

        return upsert(
                forUserId,
                workspaceId,
                AttentionReasonType.ASSIGNED,
                AttentionVerb.START,
                AttentionPriority.HIGH,
                true,
                aType,
                objectId,
                null,
                null,
                actorUserId,
                snippet,
                payload,
                link,
                dedupeKey
        );
    }

    /**
     * Best-effort resolve of an assignment fact.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void resolveAssigned(UUID forUserId,
                               ParentType objectType,
                               UUID objectId) {
        if (forUserId == null || objectType == null || objectId == null) return;
        AttentionObjectType aType = mapObjectType(objectType);
        // This must match the key from upsertAssigned exactly. Otherwise the lookup finds nothing
        // and the call quietly does nothing.
        String dedupeKey = "ASSIGNED:" + aType + ":" + objectId + ":" + forUserId;
        resolveByDedupeKey(forUserId, dedupeKey);
    }

    /**
     * Informational (no action required) fact about an access change.
     * Best-effort upsert.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<AttentionFact> upsertAclChanged(UUID forUserId,
                                                    ParentType objectType,
                                                    UUID objectId,
                                                    UUID actorUserId,
                                                    String snippet) {
        if (forUserId == null || objectType == null || objectId == null) return Optional.empty();

        UUID workspaceId = resolveWorkspaceId(objectType, objectId);
        if (workspaceId == null) return Optional.empty();

        AttentionObjectType aType = mapObjectType(objectType);
        // dedupeKey includes objectId + forUserId, so repeated frequent changes are still collapsed into one row.
        String dedupeKey = "ACL_CHANGED:" + aType + ":" + objectId + ":" + forUserId;

        Map<String, Object> payload = new HashMap<>();
        payload.put("objectType", objectType.name());
        payload.put("objectId", objectId.toString());
        payload.put("kind", "ACL_CHANGED");

        String link = "/v1/audit/items/" + objectType.name() + "/" + objectId;

        // requiresAction is false, so the fact never appears in findInbox or countNeedAttention.
        // Once reopened it shows up in findInboxInfo.
        return upsert(
                forUserId,
                workspaceId,
                AttentionReasonType.ACL_CHANGED,
                AttentionVerb.REVIEW,
                AttentionPriority.MED,
                false,
                aType,
                objectId,
                null,
                null,
                actorUserId,
                snippet,
                payload,
                link,
                dedupeKey
        );
    }

    /**
     * Best-effort mention upsert.
     * Separate deduplication scope by object + anchor + user.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<AttentionFact> upsertMention(UUID forUserId,
                                                 ParentType objectType,
                                                 UUID objectId,
                                                 String anchorType,
                                                 UUID anchorId,
                                                 UUID actorUserId,
                                                 String snippet) {
        if (forUserId == null || objectType == null || objectId == null) return Optional.empty();

        UUID workspaceId = resolveWorkspaceId(objectType, objectId);
        if (workspaceId == null) return Optional.empty();

        AttentionObjectType aType = mapObjectType(objectType);
        // A null anchor becomes the placeholder _. Example: mentions of one user in anchors A and
        // B on the same page give two rows, while all anchorless mentions of that user on that
        // page share one row.
        String dedupeKey = "MENTION:" + aType + ":" + objectId + ":" + (anchorId == null ? "_" : anchorId) + ":" + forUserId;

        Map<String, Object> payload = new HashMap<>();
        payload.put("objectType", objectType.name());
        payload.put("objectId", objectId.toString());
        payload.put("anchorType", anchorType);
        payload.put("anchorId", anchorId == null ? null : anchorId.toString());

        String link = "/v1/audit/items/" + objectType.name() + "/" + objectId;

        return upsert(
                forUserId,
                workspaceId,
                AttentionReasonType.MENTION,
                AttentionVerb.RESPOND,
                AttentionPriority.MED,
                true,
                aType,
                objectId,
                anchorType,
                anchorId,
                actorUserId,
                snippet,
                payload,
                link,
                dedupeKey
        );
    }

    /**
     * Action-required fact tied to a meeting summary page.
     * Deduplicated by dedupeScope and user; dueAt is stored as validUntil.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public Optional<AttentionFact> upsertMeetingObligation(UUID forUserId,
                                                           UUID workspaceId,
                                                           UUID summaryPageId,
                                                           AttentionVerb verb,
                                                           AttentionPriority priority,
                                                           String dedupeScope,
                                                           String snippet,
                                                           Map<String, Object> evidence,
                                                           Instant dueAt) {
        // dedupeScope is required because the whole key is built from it. Verb, priority, snippet
        // and dueAt may be null and are passed on as given.
        if (forUserId == null || workspaceId == null || summaryPageId == null || dedupeScope == null) {
            return Optional.empty();
        }
        // The evidence is copied into a new map, so the caller's map is left unchanged. objectType
        // and objectId then overwrite any evidence entries with the same names.
        Map<String, Object> payload = new HashMap<>(evidence == null ? Map.of() : evidence);
        payload.put("objectType", ParentType.PAGE.name());
        payload.put("objectId", summaryPageId.toString());
        // Stored as a RISK_INSIGHT on the summary page, with no actor and no anchor id. Example:
        // scope S for user U gives key S:U, so repeating the same scope refreshes that row.
        return upsert(
                forUserId,
                workspaceId,
                AttentionReasonType.RISK_INSIGHT,
                verb,
                priority,
                true,
                AttentionObjectType.PAGE,
                summaryPageId,
                "meeting",
                null,
                null,
                snippet,
                payload,
                "/v1/pages/" + summaryPageId,
                dedupeScope + ":" + forUserId,
                dueAt
        );
    }

    /**
     * Passes a null validUntil, which leaves any expiry already set on a reused row untouched.
     */
    private Optional<AttentionFact> upsert(UUID forUserId,
                                          UUID workspaceId,
                                          AttentionReasonType reasonType,
                                          AttentionVerb verb,
                                          AttentionPriority priority,
                                          boolean requiresAction,
                                          AttentionObjectType objectType,
                                          UUID objectId,
                                          String anchorType,
                                          UUID anchorId,
                                          UUID actorUserId,
                                          String snippet,
                                          Map<String, Object> payload,
                                          String link,
                                          String dedupeKey) {
        return upsert(forUserId, workspaceId, reasonType, verb, priority, requiresAction,
                objectType, objectId, anchorType, anchorId, actorUserId, snippet, payload, link, dedupeKey, null);
    }

    /**
     * Best-effort upsert; save failures are logged and yield an empty result.
     */
    private Optional<AttentionFact> upsert(UUID forUserId,
                                          UUID workspaceId,
                                          AttentionReasonType reasonType,
                                          AttentionVerb verb,
                                          AttentionPriority priority,
                                          boolean requiresAction,
                                          AttentionObjectType objectType,
                                          UUID objectId,
                                          String anchorType,
                                          UUID anchorId,
                                          UUID actorUserId,
                                          String snippet,
                                          Map<String, Object> payload,
                                          String link,
                                          String dedupeKey,
                                          Instant validUntil) {
        // Returns empty instead of saving a row that lacks a recipient, a workspace, a target or a
        // non-blank key.
        if (forUserId == null || workspaceId == null) return Optional.empty();
        if (objectType == null || objectId == null) return Optional.empty();
        if (dedupeKey == null || dedupeKey.isBlank()) return Optional.empty();

        // One timestamp serves as both createdAt and updatedAt, so on a new row the two are equal.
        Instant now = Instant.now();

        // Look up an existing row first; create a new one only if none is found.
        AttentionFact fact = factRepository.findByDedupeKeyAndForUserId(dedupeKey, forUserId).orElse(null);
        // createdAt is set only for a new row, so a reused row keeps its first creation time while
        // updatedAt moves forward.
        boolean isNew = (fact == null);
        if (isNew) {
            fact = new AttentionFact();
            fact.setCreatedAt(now);
        }

        // Any non-OPEN status (including previously resolved or snoozed rows) is reopened.
        if (fact.getStatus() == null || fact.getStatus() != AttentionStatus.OPEN) {
            fact.setStatus(AttentionStatus.OPEN);
        }

        // Every descriptive field is overwritten, so the latest event wins. A null anchor, actor
        // or snippet replaces an earlier non-null value.
        fact.setForUserId(forUserId);
        fact.setWorkspaceId(workspaceId);
        fact.setReasonType(reasonType);
        fact.setVerb(verb);
        fact.setPriority(priority);
        fact.setRequiresAction(requiresAction);
        fact.setDedupeKey(dedupeKey);
        fact.setObjectType(objectType);
        fact.setObjectId(objectId);
        fact.setAnchorType(anchorType);
        fact.setAnchorId(anchorId);
        fact.setActorUserId(actorUserId);
        fact.setSnippet(snippet);
        // The payload is stored as JSON text, or as null when toJson can't produce it.
        fact.setPayloadJson(toJson(payload));
        fact.setLink(link);
        if (validUntil != null) fact.setValidUntil(validUntil);

        fact.setUpdatedAt(now);

        // save either inserts the new entity or updates the one that was loaded. The
        // DataIntegrityViolationException handler has to come before the general Exception
        // handler, or it would never be reached.
        try {
            return Optional.of(factRepository.save(fact));
        } catch (DataIntegrityViolationException conflict) {
            // Real concurrency: two inserts with the same (for_user_id, dedupe_key).
            // Refetch winner and update it.
            try {
                // Re-reads the row the other writer saved. If it still can't be seen, this update
                // is dropped and empty is returned.
                AttentionFact winner = factRepository.findByDedupeKeyAndForUserId(dedupeKey, forUserId).orElse(null);
                if (winner == null) {
                    log.debug("AttentionFact upsert conflict but winner not found. forUserId={} dedupeKey={}", forUserId, dedupeKey);
                    return Optional.empty();
                }
                // Applies the same reopen and overwrite as the main path, so the stored result
                // matches what an upsert without a race would give.
                if (winner.getStatus() == null || winner.getStatus() != AttentionStatus.OPEN) {
                    winner.setStatus(AttentionStatus.OPEN);
                }
                winner.setForUserId(forUserId);
                winner.setWorkspaceId(workspaceId);
                winner.setReasonType(reasonType);
                winner.setVerb(verb);
                winner.setPriority(priority);
                winner.setRequiresAction(requiresAction);
                winner.setDedupeKey(dedupeKey);
                winner.setObjectType(objectType);
                winner.setObjectId(objectId);
                winner.setAnchorType(anchorType);
                winner.setAnchorId(anchorId);
                winner.setActorUserId(actorUserId);
                winner.setSnippet(snippet);
                winner.setPayloadJson(toJson(payload));
                winner.setLink(link);
                if (validUntil != null) winner.setValidUntil(validUntil);
                winner.setUpdatedAt(now);
                // This second save is not retried. Any failure is logged and yields empty.
                return Optional.of(factRepository.save(winner));
            } catch (Exception e) {
                log.warn("AttentionFact upsert failed after conflict. forUserId={} dedupeKey={} error={}", forUserId, dedupeKey, e.toString());
                return Optional.empty();
            }
        } catch (Exception e) {
            // Any other save failure is logged at warn level with only e.toString() and no stack
            // trace, so the caller never sees the exception.
            log.warn("AttentionFact upsert failed. forUserId={} dedupeKey={} error={}", forUserId, dedupeKey, e.toString());
            return Optional.empty();
        }
    }

    /**
     * A missing row is a no-op. An existing row becomes RESOLVED whatever its current status,
     * which drops it from findInboxInfo, and a later upsert with the same key reopens it.
     * Exceptions from the lookup or the save are not caught here.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void resolveByDedupeKey(UUID forUserId, String dedupeKey) {
        if (forUserId == null || dedupeKey == null || dedupeKey.isBlank()) return;
        factRepository.findByDedupeKeyAndForUserId(dedupeKey, forUserId).ifPresent(f -> {
            f.setStatus(AttentionStatus.RESOLVED);
            f.setUpdatedAt(Instant.now());
            factRepository.save(f);
        });
    }

    /**
     * Starts the walk at depth 0 with an empty set of seen comment ids. Any exception it throws
     * becomes null and is logged at debug.
     */
    private UUID resolveWorkspaceId(ParentType objectType, UUID objectId) {
        if (objectType == null || objectId == null) return null;
        try {
            return resolveWorkspaceIdInner(objectType, objectId, 0, new HashSet<>());
        } catch (Exception e) {
            log.debug("resolveWorkspaceId failed. objectType={} objectId={}", objectType, objectId, e);
            return null;
        }
    }

    private UUID resolveWorkspaceIdInner(ParentType objectType, UUID objectId, int depth, Set<UUID> seenCommentIds) {
        if (objectType == null || objectId == null) return null;
        // Caps the walk at nine calls, depths 0 through 8, so a long chain of comments on comments
        // ends with null.
        if (depth > 8) return null;

        // WORKSPACE is the entity itself
        if (objectType == ParentType.WORKSPACE) return objectId;

        // For COMMENT we need to go one level up
        if (objectType == ParentType.COMMENT) {
            // A comment id that was seen before means the parent chain loops back on itself, so
            // the walk stops with null instead of recursing.
            if (seenCommentIds != null && !seenCommentIds.add(objectId)) return null;
            try {
                Object obj = entityManager.findNonWorkspaceEntityById("Comment", objectId);
                if (!(obj instanceof Comment c)) return null;
                // comment.parentType holds a ParentType name
                ParentType pt = ParentType.valueOf(c.getParentType());
                UUID pid = c.getParentId();
                if (pt == null || pid == null) return null;
                // Example: reply C2 on comment C1 on page P goes C2 at depth 0, then C1 at depth
                // 1, then P at depth 2, and finally P's top workspace.
                return resolveWorkspaceIdInner(pt, pid, depth + 1, seenCommentIds);
            } catch (Exception e) {
                return null;
            }
        }

        // Any other type is loaded as a workspace item and asked for its top-level workspace. An
        // unknown id gives null.
        Optional<? extends WorkspaceItem> itemOpt = entityManager.findWorkspaceItemById(objectId, objectType);
        WorkspaceItem item = itemOpt.orElse(null);
        if (item == null) return null;
        return entityManager.findTopWorkspaceIdForItem(item);
    }

    /**
     * PROJECTTASK becomes TASK, and a null or unlisted type falls back to WORKSPACE. Since keys
     * use this mapped value, two parent types that map to the same attention type share a key
     * space.
     */
    private static AttentionObjectType mapObjectType(ParentType t) {
        if (t == null) return AttentionObjectType.WORKSPACE;
        return switch (t) {
            case WORKSPACE -> AttentionObjectType.WORKSPACE;
            case PROJECT -> AttentionObjectType.PROJECT;
            case PAGE -> AttentionObjectType.PAGE;
            case PROJECTTASK -> AttentionObjectType.TASK;
            case FORM -> AttentionObjectType.FORM;
            case FLOW -> AttentionObjectType.FLOW;
            case FOLDER -> AttentionObjectType.FOLDER;
            case COMMENT -> AttentionObjectType.COMMENT;
            default -> AttentionObjectType.WORKSPACE;
        };
    }

    private String toJson(Map<String, Object> map) {
        // An empty map gives null as well, so an empty payload is stored the same as no payload. A
        // serialisation error is logged at debug and also gives null.
        if (map == null || map.isEmpty()) return null;
        try {
            return objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            log.debug("Failed to serialize payload JSON", e);
            return null;
        }
    }

    /**
     * Any lookup failure gives null, so a missing actor never stops the invitation fact from being
     * saved.
     */
    private String resolveUserDisplayName(UUID userId) {
        if (userId == null) return null;
        try {
            User u = userRepository.findById(userId).orElse(null);
            if (u == null) return null;
            String name = u.getName();
            if (name != null && !name.isBlank()) return name;
            // This can still be null when the user has no email either.
            return u.getEmail();
        } catch (Exception ignored) {
            return null;
        }
    }
}
