/*
 * Turns mentions in new or edited HTML content, plus explicitly passed mention references, into
 * attention records and notifications for each mentioned user. processNew extracts every mention
 * from the HTML, while processUpdate uses whatever the extractor's diff of old and new HTML
 * returns. Both merge in the explicit references as an ordered, de-duplicated set of user ids and
 * pass it to dispatch. Dispatch skips the acting user and, for each remaining user, upserts an
 * attention fact anchored by that user's explicit reference, then sends a notification. A failure
 * for one user is logged at debug level and does not stop the rest.
 */
package com.eldanix.service;

import com.eldanix.attention.service.AttentionFactUpsertService;
import com.eldanix.model.NotificationType;
import com.eldanix.model.ParentType;
import com.eldanix.payload.request.MentionRef;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class MentionProcessorService {

    private final MentionExtractorService mentionExtractor;
    private final AttentionFactUpsertService attentionFactUpsertService;
    private final NotificationService notificationService;
    private final NotificationSseService notificationSseService;

    public void processNew(UUID actorUserId, ParentType objectType, UUID objectId, String objectName,
                           String objectLink, NotificationType notifType,
                           String html, List<MentionRef> explicitMentions) {
        // Passing null as the old HTML makes collectAll extract every mention rather than diff.
        Set<UUID> userIds = collectAll(null, html, explicitMentions);
        dispatch(userIds, actorUserId, objectType, objectId, objectName, objectLink, notifType, explicitMentions);
    }

    public void processUpdate(UUID actorUserId, ParentType objectType, UUID objectId, String objectName,
                              String objectLink, NotificationType notifType,
                              String oldHtml, String newHtml, List<MentionRef> explicitMentions) {
        Set<UUID> userIds = collectAll(oldHtml, newHtml, explicitMentions);
        dispatch(userIds, actorUserId, objectType, objectId, objectName, objectLink, notifType, explicitMentions);
    }

    private Set<UUID> collectAll(String oldHtml, String newHtml, List<MentionRef> explicitMentions) {
        // The linked set means a user found both in the HTML and in an explicit reference gets one
        // upsert and one notification. It also keeps insertion order, so HTML mentions come first.
        Set<UUID> userIds = new LinkedHashSet<>();
        if (oldHtml != null) {
            userIds.addAll(mentionExtractor.diff(oldHtml, newHtml));
        } else {
            userIds.addAll(mentionExtractor.extract(newHtml));
        }
        if (explicitMentions != null) {
            for (MentionRef m : explicitMentions) {
                // Null references and references without a user id add nothing.
                if (m != null && m.getUserId() != null) {
                    userIds.add(m.getUserId());
                }
            }
        }
        return userIds;
    }

    private void dispatch(Set<UUID> mentionedUserIds, UUID actorUserId, ParentType objectType, UUID objectId,
                          String objectName, String objectLink, NotificationType notifType,
                          List<MentionRef> explicitMentions) {
        if (mentionedUserIds.isEmpty()) {
            return;
        }
        for (UUID userId : mentionedUserIds) {
            // Users do not get attention facts or notifications for mentioning themselves.
            if (userId.equals(actorUserId)) {
                continue;
            }
            // The catch is per user, so one failing upsert or notification does not stop the users
            // after it.
            try {
                String anchorType = resolveAnchorType(userId, explicitMentions);
                UUID anchorId = resolveAnchorId(userId, explicitMentions);
                attentionFactUpsertService.upsertMention(userId, objectType, objectId,
                        anchorType, anchorId, actorUserId, buildSnippet(objectName));
                notificationService.notifyMention(userId, actorUserId, notifType, objectId, objectName,
                        objectLink, notificationSseService);
            } catch (Exception e) {
                log.debug("Mention processing failed for userId={} objectId={}", userId, objectId, e);
            }
        }
    }

    /**
     * Returns the trimmed anchor type of the first explicit reference for this user that has one,
     * and otherwise "block". For example, a user found only in the HTML gets "block".
     */
    private static String resolveAnchorType(UUID userId, List<MentionRef> explicit) {
        if (explicit == null) return "block";
        for (MentionRef m : explicit) {
            if (m != null && userId.equals(m.getUserId()) && m.getAnchorType() != null) {
                return m.getAnchorType().trim();
            }
        }
        return "block";
    }

    private static UUID resolveAnchorId(UUID userId, List<MentionRef> explicit) {
        if (explicit == null) return null;
        for (MentionRef m : explicit) {
            // This match ignores whether the anchor id is null. When a user has several
            // references, the id may therefore come from a different reference than the anchor
            // type.
            if (m != null && userId.equals(m.getUserId())) {
                return m.getAnchorId();
            }
        }
        return null;
    }

    private static String buildSnippet(String objectName) {
        // A blank or null object name gives no snippet rather than an empty one.
        if (objectName == null || objectName.isBlank()) return null;
        return objectName.trim();
    }
}
