/*
 * Buffers user notifications in memory and writes them to the notification repository in batches.
 * It also serves the queries and the read and archive updates behind the notification list. Create
 * calls build a Notification, filling in workspace, category, priority and JSON params, then put
 * it into a concurrent map that a scheduled job drains every five seconds; flushNow and shutdown
 * drain it too. A shared key set suppresses repeats of access, once-only and mention notifications
 * between flushes, and it is cleared right after each scheduled flush. addNotificationOnceAndFlush
 * instead writes straight to the database in its own transaction.
 */
package com.eldanix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.dto.UnreadCountsDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Notification;
import com.eldanix.model.NotificationCategory;
import com.eldanix.model.NotificationPriority;
import com.eldanix.model.NotificationType;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.NotificationRepository;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class NotificationService {

    /**
     * Used only to turn request params into the JSON string stored on the notification.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final NotificationRepository notificationRepository;
    private final LoggingService         loggingService;

    /**
     * Lazily injected and read only in resolveWorkspaceId, which also handles it being null.
     */
    @Autowired
    @Lazy
    private EntityManager entityManagerForWorkspaceResolution;

    /**
     * Notifications waiting for the next flush. Each put uses a fresh random key, so entries never
     * replace each other, and flushNotificationsToDB removes only the keys it saved.
     */
    private final ConcurrentHashMap<String, Notification> notificationBuffer = new ConcurrentHashMap<>();
    /**
     * Soft cap: reaching it only logs a message, and the notification is still buffered.
     */
    private static final int MAX_BUFFER_SIZE = 5_000;

    /** Category value for chat-channel @mentions. */
    public static final int CATEGORY_MENTION_IN_CHAT = 12;

    /**
     * Dedup keys shared by three callers and told apart by prefix: "ADD:" for access and group
     * notifications, "ONCE:" for addNotificationOnce, and type-object-user-link keys for mentions.
     * scheduledFlush clears the set, so in-memory suppression lasts at most until the next
     * scheduled flush.
     */
    private final Set<String> recentMentionKeys = ConcurrentHashMap.newKeySet();

    /**
     * Mentions in pages and tasks take their category from the link's section instead of from the
     * type. For example, "/forms/x" gives FORM and "/projects/p" gives PROJECT, while
     * "/projects/p/issues/7", a null link and any unlisted prefix keep the type's category. A null
     * type gives 0.
     */
    private static int resolveCategory(NotificationCreateRequest req) {
        NotificationType t = req.notificationType();
        int base = t != null ? t.category() : 0;
        if (t != null
                && (t == NotificationType.MENTION_IN_PAGE
                || t == NotificationType.MENTION_IN_TASK)) {
            String link = req.link();
            if (link == null) {
                return base;
            }
            if (link.startsWith("/forms/")) {
                return ParentType.FORM.getValue();
            }
            if (link.startsWith("/flow/")) {
                return ParentType.FLOW.getValue();
            }
            if (link.startsWith("/folders/")) {
                return ParentType.FOLDER.getValue();
            }
            // Issue links under a project are excluded here and fall back to the type's category.
            if (link.startsWith("/projects/") && !link.contains("/issues/")) {
                return ParentType.PROJECT.getValue();
            }
            return base;
        }
        return base;
    }

    // ─── Buffered create ─────────────────────────────────────────────────────

    public void addNotification(UUID userId, int category, String title,
                                String description, String link,
                                UUID objectId, String objectName) {
        // Builds a notification from bare fields with the caller's category as given. No type,
        // actor, workspace, priority or dedup is applied; only the given fields, unread state and
        // the current time are set.
        if (notificationBuffer.size() >= MAX_BUFFER_SIZE) {
            loggingService.logInfo("Notification buffer at capacity (" + MAX_BUFFER_SIZE + "), awaiting scheduled flush");
        }
        Notification notif = new Notification();
        notif.setUserId(userId);
        notif.setCategory(category);
        notif.setTitle(title);
        notif.setDescription(description);
        notif.setLink(link);
        notif.setObjectId(objectId);
        notif.setObjectName(objectName);
        notif.setRead(false);
        notif.setCreatedAt(new Date());
        String key = UUID.randomUUID() + "#" + System.currentTimeMillis();
        notificationBuffer.put(key, notif);
    }

    /**
     * Builds the notification from the request and buffers it. For ACCESS_GRANTED, ACCESS_REVOKED
     * and GROUP_ADDED with type, object and user all present, a second request for the same type,
     * object and user before the next scheduled flush is dropped without notice.
     */
    public void addNotification(NotificationCreateRequest req) {
        if (notificationBuffer.size() >= MAX_BUFFER_SIZE) {
            loggingService.logInfo("Notification buffer at capacity (" + MAX_BUFFER_SIZE + "), awaiting scheduled flush");
        }
        if (req.notificationType() != null && req.objectId() != null && req.userId() != null) {
            NotificationType t = req.notificationType();
            boolean shouldDedup = t == NotificationType.ACCESS_GRANTED
                    || t == NotificationType.ACCESS_REVOKED
                    || t == NotificationType.GROUP_ADDED;
            if (shouldDedup) {
                String dedupKey = "ADD:" + t.name() + ":" + req.objectId() + ":" + req.userId();
                // Set.add returns false when the key is already present, which is what marks the
                // repeat.
                if (!recentMentionKeys.add(dedupKey)) {
                    return;
                }
            }
        }
        Notification notif = buildNotification(req);
        String key = UUID.randomUUID() + "#" + System.currentTimeMillis();
        notificationBuffer.put(key, notif);
    }

    /**
     * Shared by the buffered path and by addNotificationOnceAndFlush. The workspace is resolved
     * from the object when none is given. Priority and notification category come from the type,
     * so requests without a type carry neither.
     */
    private Notification buildNotification(NotificationCreateRequest req) {
        Notification notif = new Notification();
        notif.setUserId(req.userId());
        notif.setActorUserId(req.actorUserId());
        notif.setWorkspaceId(resolveWorkspaceId(req.workspaceId(), req.objectId()));
        notif.setNotificationType(req.notificationType());
        notif.setCategory(resolveCategory(req));
        notif.setTitle(req.title());
        notif.setDescription(req.description());
        notif.setLink(req.link());
        notif.setObjectId(req.objectId());
        notif.setObjectName(req.objectName());
        notif.setMention(req.mention());
        notif.setRead(false);
        notif.setCreatedAt(new Date());

        if (req.notificationType() != null) {
            notif.setPriority(NotificationPriority.of(req.notificationType()).name());
            NotificationCategory cat = NotificationCategory.of(req.notificationType());
            if (cat != null) notif.setNotificationCategory(cat.name());
        }

        // Null or empty params leave the column unset, and a serialization failure leaves it unset
        // too.
        if (req.params() != null && !req.params().isEmpty()) {
            try {
                notif.setParams(OBJECT_MAPPER.writeValueAsString(req.params()));
            } catch (JsonProcessingException ignored) { /* best-effort */ }
        }
        return notif;
    }

    /**
     * Returns true only when the notification was handed to the buffer. It returns false when a
     * key field is missing, when the same type, object and user was already seen since the last
     * scheduled flush, or when the repository already holds such a row.
     */
    public boolean addNotificationOnce(NotificationCreateRequest req) {
        if (req == null || req.userId() == null || req.notificationType() == null || req.objectId() == null) {
            return false;
        }
        String dedupKey = "ONCE:" + req.notificationType().name() + ":" + req.objectId() + ":" + req.userId();
        // The key is claimed before the database check because notifications still in the buffer
        // are not visible to that check. A refused call keeps its key, so repeats inside the
        // window skip the query.
        if (!recentMentionKeys.add(dedupKey)) {
            return false;
        }

        try {
            if (notificationRepository.existsByUserIdAndNotificationTypeAndObjectId(
                    req.userId(), req.notificationType(), req.objectId())) {
                return false;
            }
        } catch (Exception ignored) {
            // Best-effort DB check; if it fails, fall back to in-memory dedup only.
        }

        addNotification(req);
        return true;
    }

    /**
     * Skips the buffer and the in-memory keys: it checks the repository and saves in a new
     * transaction. The row is therefore committed when this returns, whatever transaction the
     * caller has open.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean addNotificationOnceAndFlush(NotificationCreateRequest req) {
        if (req == null || req.userId() == null || req.notificationType() == null || req.objectId() == null) {
            return false;
        }

        if (notificationRepository.existsByUserIdAndNotificationTypeAndObjectId(
                req.userId(), req.notificationType(), req.objectId())) {
            return false;
        }

        notificationRepository.saveAndFlush(buildNotification(req));
        return true;
    }

    /**
     * Synchronous flush for callers that need the buffered rows in the database before continuing.
     * Unlike scheduledFlush, it leaves the dedup keys in place.
     */
    public void flushNow() {
        flushNotificationsToDB();
    }

    /**
     * Number of notifications buffered but not yet saved.
     */
    public int pendingBufferSize() {
        return notificationBuffer.size();
    }

    public int cacheEntryCount() {
        return 0;
    }

    /**
     * Uses the explicit id when one is given. Otherwise it walks from the object to its parent
     * item and then to that item's top workspace. Any missing piece or lookup exception gives
     * null, so creation never fails on this step.
     */
    private UUID resolveWorkspaceId(UUID explicit, UUID objectId) {
        if (explicit != null) return explicit;
        if (objectId == null) return null;
        if (entityManagerForWorkspaceResolution == null) return null;
        try {
            WorkspaceItem item = entityManagerForWorkspaceResolution.findAnyParentItem(objectId);
            if (item == null) return null;
            return entityManagerForWorkspaceResolution.findTopWorkspaceIdForItem(item);
        } catch (Exception e) {
            return null;
        }
    }

    public void notifyChatMention(UUID mentionedUserId, UUID actorId,
                                  UUID roomId, UUID workspaceId, String roomName, boolean isDm) {
        // Only channel mentions are notified. Direct-message rooms, and calls that lack a user,
        // room or workspace, produce nothing.
        if (mentionedUserId == null || roomId == null || workspaceId == null) return;
        if (isDm) {
            return;
        }
        NotificationType type = NotificationType.MENTION_IN_CHAT_CHANNEL;
        String title = type.name();
        String description = title + "_DESC";
        String link = isDm ? "/connect/dm/" + roomId : "/connect/" + roomId;
        // Buffered directly, without the mention dedup keys or the SSE push that notifyMention
        // applies.
        addNotification(new NotificationCreateRequest(
                mentionedUserId,
                actorId,
                workspaceId,
                type,
                title,
                description,
                link,
                roomId,
                roomName != null ? roomName : (isDm ? "Direct message" : "Channel"),
                true,
                null));
    }

    // ─── Scheduled flush ─────────────────────────────────────────────────────

    private synchronized void flushNotificationsToDB() {
        // Synchronized so the scheduled, manual and shutdown flushes never save the same snapshot
        // twice. Notifications added after the key snapshot stay buffered for the next run.
        try {
            if (notificationBuffer.isEmpty()) return;
            // The keys are copied up front so that exactly the saved set can be removed
            // afterwards.
            var keysToFlush = new ArrayList<>(notificationBuffer.keySet());
            List<Notification> batch = keysToFlush.stream()
                    .map(notificationBuffer::get)
                    .filter(Objects::nonNull)
                    .toList();
            if (!batch.isEmpty()) {
                // Keys are removed only after saveAll returns. If it throws, the entries stay in
                // the buffer for the next flush and the exception is logged below.
                notificationRepository.saveAll(batch);
                keysToFlush.forEach(notificationBuffer::remove);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    // ─── Queries ─────────────────────────────────────────────────────────────

    public Page<Notification> getNotifications(UUID userId, NotificationTab tab,
                                               boolean unreadOnly,
                                               List<Integer> sourceCategories,
                                               UUID workspaceId,
                                               int page, int size) {
        // With source categories, the ALL and MENTIONS tabs both use the same category queries, so
        // the tab makes no difference there, while ARCHIVE ignores the categories. Otherwise a
        // workspace id selects the workspace-scoped queries, and the tab picks all, mention-only
        // or archived rows. unreadOnly is not applied to ARCHIVE.
        Pageable pageable = PageRequest.of(page, size);
        boolean hasSources = sourceCategories != null && !sourceCategories.isEmpty();

        if (hasSources && tab != NotificationTab.ARCHIVE) {
            if (workspaceId != null) {
                return unreadOnly
                        ? notificationRepository.findByUserIdAndWorkspaceAndCategoriesNotArchivedUnread(userId, workspaceId, sourceCategories, pageable)
                        : notificationRepository.findByUserIdAndWorkspaceAndCategoriesNotArchived(userId, workspaceId, sourceCategories, pageable);
            } else {
                return unreadOnly
                        ? notificationRepository.findByUserIdAndCategoriesNotArchivedUnread(userId, sourceCategories, pageable)
                        : notificationRepository.findByUserIdAndCategoriesNotArchived(userId, sourceCategories, pageable);
            }
        }

        if (workspaceId != null) {
            return switch (tab) {
                case ALL -> unreadOnly
                        ? notificationRepository.findByUserIdAndWorkspaceScopedAndArchivedFalseAndUnread(userId, workspaceId, pageable)
                        : notificationRepository.findByUserIdAndWorkspaceScopedAndArchivedFalse(userId, workspaceId, pageable);
                case MENTIONS -> unreadOnly
                        ? notificationRepository.findByUserIdAndWorkspaceScopedAndMentionsUnread(userId, workspaceId, pageable)
                        : notificationRepository.findByUserIdAndWorkspaceScopedAndMentions(userId, workspaceId, pageable);
                case ARCHIVE -> notificationRepository.findByUserIdAndWorkspaceScopedAndArchived(userId, workspaceId, pageable);
            };
        }

        return switch (tab) {
            case ALL -> unreadOnly
                    ? notificationRepository.findByUserIdAndArchivedFalseAndReadFalseOrderByCreatedAtDesc(userId, pageable)
                    : notificationRepository.findByUserIdAndArchivedFalseOrderByCreatedAtDesc(userId, pageable);
            case MENTIONS -> unreadOnly
                    ? notificationRepository.findByUserIdAndArchivedFalseAndMentionTrueAndReadFalseOrderByCreatedAtDesc(userId, pageable)
                    : notificationRepository.findByUserIdAndArchivedFalseAndMentionTrueOrderByCreatedAtDesc(userId, pageable);
            case ARCHIVE -> notificationRepository.findByUserIdAndArchivedTrueOrderByCreatedAtDesc(userId, pageable);
        };
    }

    /**
     * Same counts without a category filter.
     */
    public UnreadCountsDTO getUnreadCounts(UUID userId, UUID workspaceId) {
        return getUnreadCounts(userId, workspaceId, null);
    }

    /**
     * Returns the unread count and the unread mention count. Both counts narrow by workspace when
     * one is given, and by category when the list is non-empty.
     */
    public UnreadCountsDTO getUnreadCounts(UUID userId, UUID workspaceId, List<Integer> sourceCategories) {
        boolean hasSources = sourceCategories != null && !sourceCategories.isEmpty();
        if (workspaceId != null) {
            long all = hasSources
                    ? notificationRepository.countWorkspaceScopedUnreadWithCategories(userId, workspaceId, sourceCategories)
                    : notificationRepository.countWorkspaceScopedUnread(userId, workspaceId);
            long mentions = hasSources
                    ? notificationRepository.countWorkspaceScopedMentionsUnreadWithCategories(userId, workspaceId, sourceCategories)
                    : notificationRepository.countWorkspaceScopedMentionsUnread(userId, workspaceId);
            return new UnreadCountsDTO(all, mentions);
        }
        long all = hasSources
                ? notificationRepository.countByUserIdAndArchivedFalseAndReadFalseWithCategories(userId, sourceCategories)
                : notificationRepository.countByUserIdAndArchivedFalseAndReadFalse(userId);
        long mentions = hasSources
                ? notificationRepository.countByUserIdAndArchivedFalseAndMentionTrueAndReadFalseWithCategories(userId, sourceCategories)
                : notificationRepository.countByUserIdAndArchivedFalseAndMentionTrueAndReadFalse(userId);
        return new UnreadCountsDTO(all, mentions);
    }

    /**
     * Full history across tabs, newest first.
     */
    public Page<Notification> getUserNotifications(UUID userId, int page, int size) {
        return notificationRepository.findByUserIdOrderByCreatedAtDesc(
                userId, PageRequest.of(page, size, Sort.by("createdAt").descending()));
    }

    public Page<Notification> getUserNotificationsByCategory(UUID userId, int category, int page, int size) {
        return notificationRepository.findByUserIdAndCategoryOrderByCreatedAtDesc(
                userId, category, PageRequest.of(page, size, Sort.by("createdAt").descending()));
    }

    /**
     * This derived count filters only on read being false, so, unlike getUnreadCounts, it includes
     * archived notifications.
     */
    public long getUnreadCount(UUID userId) {
        return notificationRepository.countByUserIdAndReadFalse(userId);
    }

    public long getUnreadCountByCategory(UUID userId, int category) {
        return notificationRepository.countByUserIdAndCategoryAndReadFalse(userId, category);
    }

    // ─── Mark as read ────────────────────────────────────────────────────────

    @Transactional
    public void markAllAsRead(UUID userId) {
        notificationRepository.markAllNonArchivedAsRead(userId);
    }

    @Transactional
    public void markSpecificAsRead(UUID userId, List<Long> notificationIds) {
        notificationRepository.markSpecificAsReadForUser(userId, notificationIds);
    }

    @Transactional
    public void markAsUnread(UUID userId, List<Long> notificationIds) {
        notificationRepository.markSpecificAsUnread(userId, notificationIds);
    }

    @Transactional
    public int archiveNotifications(UUID userId, List<Long> ids) {
        // Returns the number of rows the repository reports as changed.
        return notificationRepository.archiveByIds(userId, ids);
    }

    @Transactional
    public int unarchiveNotifications(UUID userId, List<Long> ids) {
        return notificationRepository.unarchiveByIds(userId, ids);
    }

    @Transactional
    public int archiveAll(UUID userId) {
        return notificationRepository.archiveAllForUser(userId);
    }

    @Transactional
    public int archiveRead(UUID userId) {
        return notificationRepository.archiveReadForUser(userId);
    }

    // ─── @Mention notifications ───────────────────────────────────────────────

    public void notifyMention(UUID mentionedUserId, UUID actorUserId,
                              NotificationType objectType, UUID objectId,
                              String objectName, String link,
                              NotificationSseService sseService) {
        // Delegates with no params.
        notifyMention(mentionedUserId, actorUserId, objectType, objectId, objectName, link, sseService, null);
    }

    public void notifyMention(UUID mentionedUserId, UUID actorUserId,
                              NotificationType objectType, UUID objectId,
                              String objectName, String link,
                              NotificationSseService sseService,
                              Map<String, String> params) {
        // Passes a null workspace so buildNotification resolves it from the object.
        notifyMention(mentionedUserId, actorUserId, null,
                objectType, objectId, objectName, link, sseService, params);
    }

    public void notifyMention(UUID mentionedUserId, UUID actorUserId, UUID workspaceId,
                              NotificationType objectType, UUID objectId,
                              String objectName, String link,
                              NotificationSseService sseService,
                              Map<String, String> params) {
        // The key includes the link. The same object mentioning the same user at two different
        // links gives two notifications, while repeats at the same link are dropped until the next
        // scheduled flush. A null link becomes an empty suffix.
        String dedupKey = objectType.name() + ":" + objectId + ":" + mentionedUserId + ":" + (link == null ? "" : link);
        if (!recentMentionKeys.add(dedupKey)) return;

        try {
            // A matching row in the repository stops the notification; if the check itself fails,
            // the mention is still created.
            if (notificationRepository.existsMentionForLink(objectType, mentionedUserId, objectId, link)) return;
        } catch (Exception ignored) {
        }

        String title       = objectType.name();
        String description = title + "_DESC";
        addNotification(new NotificationCreateRequest(
                mentionedUserId, actorUserId, workspaceId, objectType,
                title, description, link, objectId, objectName, true, params));
        // The push goes out as soon as the notification is buffered, before it is saved, so a
        // client that loads the list at once may not see it until the next flush.
        if (sseService != null) {
            sseService.sendNotificationCreated(mentionedUserId, objectType.name(), objectId);
        }
    }

    /**
     * Runs five seconds after the previous run ends. Flushing before clearing the keys puts the
     * covered rows in the database before the in-memory guard is dropped, unless the flush failed.
     * From then on, the repository checks in addNotificationOnce and notifyMention can find those
     * rows.
     */
    @Scheduled(fixedDelay = 5_000, initialDelay = 5_000)
    public void scheduledFlush() {
        flushNotificationsToDB();
        recentMentionKeys.clear();
    }

    /**
     * Saves whatever is still buffered when the bean is destroyed; a failure is only logged.
     */
    @PreDestroy
    public void onShutdown() {
        flushNotificationsToDB();
    }
}
