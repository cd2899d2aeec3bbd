/*
 * Turns committed workspace item change events into stored notifications, live pushes and a socket
 * broadcast, and runs off the publishing thread. Recipients start as the users the access manager
 * reports for the item. Freshly created items that inherit access widen them to workspace members.
 * Task events replace them with the task's assignee, creator and performers, and page, project,
 * form and flow deletes or restores add the creator plus permission and role holders. The event is
 * mapped to a notification type, and unknown, non-whitelisted or "_system." events only reach the
 * socket. Otherwise the private resolvers turn ids into display names, and each recipient other
 * than the initiator whose preferences allow it gets a stored notification and an SSE event.
 * Assignments also get mobile push and mail when those optional beans exist.
 */
package com.eldanix.service;

import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.loopmail.TaskMailService;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.mobilepush.PushTexts;
import com.eldanix.model.NotificationType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.PermissionRepository;
import com.eldanix.repository.PriorityRepository;
import com.eldanix.repository.ProjectStatusRepository;
import com.eldanix.repository.RoleRepository;
import com.eldanix.repository.TaskTypeRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.socket.NotificationSocketService;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Lombok builds a constructor for the final fields only, so the two optional services below are
 * field-injected and the listener still starts when no bean of their type exists.
 */
@Component
@RequiredArgsConstructor
public class WorkspaceItemChangeListener {

    private final AccessManager accessManager;
    private final NotificationSocketService notificationSocketService;
    private final NotificationService notificationService;
    private final NotificationSseService notificationSseService;
    private final NotificationPreferenceService notificationPreferenceService;
    /**
     * Used directly for entity lookups and for native SQL on the pages, projects, forms, flows and
     * task_performers tables.
     */
    private final EntityManager entityManager;
    private final PermissionRepository permissionRepository;
    private final RoleRepository roleRepository;
    private final ProjectStatusRepository projectStatusRepository;
    private final PriorityRepository priorityRepository;
    private final TaskTypeRepository taskTypeRepository;
    private final UserWorkspaceMembershipRepository userWorkspaceMembershipRepository;

    /**
     * Left null when no push bean exists, and checked for null before each push attempt.
     */
    @Autowired(required = false)
    private MobilePushService mobilePushService;
    /** Optional mail service; may be absent. */
    @Autowired(required = false)
    private TaskMailService taskMailService;

    /**
     * Delay, in seconds, before re-reading {@code inheritAccess} for
     * {@code action=create}, giving a follow-up update of that column time
     * to commit.
     */
    @org.springframework.beans.factory.annotation.Value(
            "${notifications.create-fanout-delay-seconds:3}")
    private long createFanoutDelaySeconds;

    /**
     * Whitelist of types that produce stored notifications; a resolved type outside it makes the
     * event go only to the socket broadcast.
     */
    private static final Set<NotificationType> ALLOWED_TYPES = Set.of(
            NotificationType.MENTION_IN_PAGE,
            NotificationType.MENTION_IN_TASK,
            NotificationType.MENTION_IN_COMMENT,
            NotificationType.TASK_ASSIGNED,
            NotificationType.TASK_UNASSIGNED,
            NotificationType.ACCESS_GRANTED,
            NotificationType.ACCESS_REVOKED,
            NotificationType.TASK_DELETED,
            NotificationType.TASK_RESTORED,
            NotificationType.TASK_STATUS_CHANGED,
            NotificationType.TASK_PRIORITY_CHANGED,
            NotificationType.TASK_TYPE_CHANGED,
            NotificationType.TASK_TITLE_CHANGED,
            NotificationType.TASK_COMMENT_ADDED,
            NotificationType.TASK_DUE_DATE_ADDED,
            NotificationType.TASK_DUE_DATE_CHANGED,
            NotificationType.TASK_DUE_DATE_REMOVED,
            NotificationType.TASK_START_DATE_ADDED,
            NotificationType.TASK_START_DATE_CHANGED,
            NotificationType.TASK_START_DATE_REMOVED,
            NotificationType.TASK_TIME_ESTIMATE_ADDED,
            NotificationType.TASK_TIME_ESTIMATE_CHANGED,
            NotificationType.TASK_TIME_ESTIMATE_REMOVED,
            NotificationType.TASK_PARENT_CHANGED,
            NotificationType.TASK_PARENT_REMOVED,
            NotificationType.PAGE_DELETED,
            NotificationType.PAGE_RESTORED,
            NotificationType.PROJECT_DELETED,
            NotificationType.PROJECT_RESTORED,
            NotificationType.FORM_DELETED,
            NotificationType.FORM_RESTORED,
            NotificationType.FLOW_DELETED,
            NotificationType.FLOW_RESTORED,
            NotificationType.PAGE_CREATED,
            NotificationType.PROJECT_CREATED,
            NotificationType.FORM_CREATED,
            NotificationType.FLOW_CREATED
    );

    /**
     * Holds both the deleted and the restored types for pages, projects, forms and flows, and both
     * trigger the same recipient widening; task deletes and restores are not here and follow the
     * TASK_ path instead.
     */
    private static final Set<NotificationType> DELETED_TYPES = Set.of(
            NotificationType.PAGE_DELETED,
            NotificationType.PAGE_RESTORED,
            NotificationType.PROJECT_DELETED,
            NotificationType.PROJECT_RESTORED,
            NotificationType.FORM_DELETED,
            NotificationType.FORM_RESTORED,
            NotificationType.FLOW_DELETED,
            NotificationType.FLOW_RESTORED
    );

    /**
     * Fallback labels indexed by priority weight when a stored priority name is empty, e.g. weight
     * 3 gives "High"; weights outside 0 to 4 give "".
     */
    private static final String[] DEFAULT_PRIORITY_NAMES = {"None", "Low", "Normal", "High", "Urgent"};
    /**
     * Fallback labels indexed by status order index when the stored name is empty, e.g. index 2
     * gives "In progress"; indexes outside 0 to 5 give "".
     */
    private static final String[] DEFAULT_STATUS_NAMES = {"Backlog", "To do", "In progress", "Code review", "Testing / QA", "Done"};

    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onWorkspaceItemChanged(WorkspaceItemChangedEvent ev) {
        // Initial recipient list; every later branch either widens it or, for TASK_ types,
        // replaces it.
        List<UUID> userIds = accessManager.getAuthorizedUserIds(ev.itemId());

        // Post-create fanout: when the new item inherits access, add the
        // workspace members to the recipients. Only for action=create.
        boolean fanoutFired = false;
        // The fan-out check runs only for creates that have a workspace id and where the access
        // manager reports at most one user; a list of two or more skips the delay and the query
        // entirely.
        if ("create".equalsIgnoreCase(ev.action())
                && userIds.size() <= 1
                && ev.rootId() != null) {
            // Sleep before re-reading inheritAccess so a follow-up update
            // of that column can commit first.
            try {
                // Blocks this async worker for the configured seconds, 3 by default, which is 3000
                // ms; a value of 0 means no wait.
                Thread.sleep(java.util.concurrent.TimeUnit.SECONDS
                        .toMillis(createFanoutDelaySeconds));
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and abandons the whole event, so not even the socket
                // broadcast is sent.
                Thread.currentThread().interrupt();
                return;
            }
            try {
                // Maps the item type to its table, case-insensitively; a null type becomes "" and,
                // like any unknown type, yields null so the fan-out is skipped. The table name
                // comes only from these fixed literals.
                String table = switch (ev.itemType() == null ? "" : ev.itemType().toLowerCase()) {
                    case "page" -> "pages";
                    case "project" -> "projects";
                    case "form" -> "forms";
                    case "flow" -> "flows";
                    default -> null;
                };
                if (table != null) {
                    // The id is bound as a string because the column is compared with the UUID's
                    // text form.
                    var qr = entityManager.createNativeQuery(
                            "SELECT inherit_access FROM " + table + " WHERE id = :id")
                            .setParameter("id", ev.itemId().toString())
                            .getResultList();
                    org.slf4j.LoggerFactory.getLogger(WorkspaceItemChangeListener.class)
                            .info("[notif-debug] fanout query: table={} id={} rows.size={} firstVal={} firstClass={}",
                                    table, ev.itemId(), qr.size(),
                                    qr.isEmpty() ? "<empty>" : qr.get(0),
                                    qr.isEmpty() ? "<empty>" : qr.get(0).getClass().getSimpleName());
                    // Native queries can return the boolean column as Boolean, Number,
                    // Character or String depending on the driver.
                    boolean inheritAccess = !qr.isEmpty() && isTruthyDatabaseValue(qr.get(0));
                    if (inheritAccess) {
                        var members = userWorkspaceMembershipRepository
                                .findByWorkspaceIdAndDeletedFalse(ev.rootId());
                        // A LinkedHashSet keeps the original recipients first and drops
                        // duplicates, so a creator who is also a workspace member appears once.
                        Set<UUID> fanout = new java.util.LinkedHashSet<>(userIds);
                        for (var m : members) {
                            if (m.getUserId() != null) fanout.add(m.getUserId());
                        }
                        userIds = new ArrayList<>(fanout);
                        fanoutFired = true;
                    }
                }
            } catch (Exception fanoutEx) {
                // Any failure in the query or membership lookup is logged and processing continues
                // with the unwidened list.
                org.slf4j.LoggerFactory.getLogger(WorkspaceItemChangeListener.class)
                        .warn("[notif-debug] fanout failed: {}", fanoutEx.toString());
            }
        }
        org.slf4j.LoggerFactory.getLogger(WorkspaceItemChangeListener.class)
                .info("[notif-debug] action={} itemType={} itemId={} initiator={} fanout={} userIds.size={}",
                        ev.action(), ev.itemType(), ev.itemId(), ev.initiatorUserId(),
                        fanoutFired, userIds.size());
        // A null new value becomes "" so the prefix check below cannot throw, and it also serves
        // as the default object name.
        String rawValue = ev.newValue() != null ? ev.newValue() : "";

        // Internal values prefixed "_system." are broadcast to the socket only, with no stored
        // notification and no preference check.
        if (rawValue.startsWith("_system.")) {
            notificationSocketService.notifyUsers(userIds, ev.itemType(), ev.itemId(), ev.action(),
                    ev.field(), ev.oldValue(), ev.newValue(), ev.rootId(), ev.initiatorUserId());
            return;
        }

        // Yields null when the event matches no notification type.
        NotificationType notifType = NotificationTypeResolver.resolve(
                ev.itemType(), ev.action(), ev.field(), ev.oldValue(), ev.newValue());

        // Unmapped or non-whitelisted events still refresh clients through the socket but create
        // no stored notification.
        if (notifType == null || !ALLOWED_TYPES.contains(notifType)) {
            notificationSocketService.notifyUsers(userIds, ev.itemType(), ev.itemId(), ev.action(),
                    ev.field(), ev.oldValue(), ev.newValue(), ev.rootId(), ev.initiatorUserId());
            return;
        }

        // title = notification type name, objectName = display title / item name
        String objectName = rawValue;
        // A display name is looked up only when the event names a field or the type is a TASK_
        // type; otherwise, e.g. PAGE_CREATED with no field, the object name stays the raw new
        // value.
        if (ev.field() != null || notifType.name().startsWith("TASK_")) {
            try {
                String resolvedName = null;
                if (notifType.name().startsWith("TASK_")) {
                    // Uses the task title, falling back to the name only when the title is null;
                    // an empty title is kept as is here.
                    ProjectTask task = entityManager.find(ProjectTask.class, ev.itemId());
                    if (task != null) {
                        resolvedName = task.getTitle() != null ? task.getTitle() : task.getName();
                    }
                } else {
                    WorkspaceItem item = entityManager.find(WorkspaceItem.class, ev.itemId());
                    if (item != null) resolvedName = item.getName();
                }

                // When the lookup finds nothing or throws, the raw new value stays as the object
                // name.
                if (resolvedName != null) {
                    objectName = resolvedName;
                }
            } catch (Exception ignored) {}
        }

        // For title changes, a non-blank new value from the event overrides whatever name was
        // looked up.
        if (notifType == NotificationType.TASK_TITLE_CHANGED && ev.newValue() != null && !ev.newValue().isBlank()) {
            objectName = ev.newValue();
        }

        // For TASK_ types the recipients are replaced, not merged, which discards the
        // access-manager list. If the set ends up empty, for example from an unparseable assignee
        // id, nobody is notified and the closing broadcast goes to an empty list.
        if (notifType.name().startsWith("TASK_")) {
            Set<UUID> related = new java.util.LinkedHashSet<>();
            // An assignment notifies only the new assignee taken from the new value, and an
            // unassignment notifies only the previous one taken from the old value.
            if (notifType == NotificationType.TASK_ASSIGNED && ev.newValue() != null) {
                try { related.add(UUID.fromString(ev.newValue())); } catch (IllegalArgumentException ignored) {}
            } else if (notifType == NotificationType.TASK_UNASSIGNED && ev.oldValue() != null) {
                try { related.add(UUID.fromString(ev.oldValue())); } catch (IllegalArgumentException ignored) {}
            } else {
                try {
                    // For every other task event, the recipients are the single performer and the
                    // creator, then any extra performers from the join table.
                    ProjectTask taskItem = entityManager.find(ProjectTask.class, ev.itemId());
                    if (taskItem != null) {
                        if (taskItem.getPerformerId() != null) related.add(taskItem.getPerformerId());
                        if (taskItem.getCreatedBy() != null) related.add(taskItem.getCreatedBy());
                    }
                } catch (Exception ignored) {}
                try {
                    @SuppressWarnings("unchecked")
                    List<String> performerIds = entityManager.createNativeQuery(
                            "SELECT performer_id FROM task_performers WHERE task_id = :tid")
                        .setParameter("tid", ev.itemId().toString())
                        .getResultList();
                    // Blank or non-UUID performer ids are skipped one by one, without dropping the
                    // rest.
                    for (String pid : performerIds) {
                        if (pid != null && !pid.isBlank()) {
                            try { related.add(UUID.fromString(pid)); } catch (IllegalArgumentException ignored) {}
                        }
                    }
                } catch (Exception ignored) {}
            }
            // Order is performer, creator, then join-table performers, with duplicates removed.
            userIds = new ArrayList<>(related);
        }

        // Deletes and restores of pages, projects, forms and flows keep the authorized users and
        // add the creator, permission and role holders, and workspace members when access is
        // inherited. Each source fails on its own without affecting the others.
        if (DELETED_TYPES.contains(notifType)) {
            Set<UUID> recipients = new java.util.LinkedHashSet<>(userIds);
            try {
                WorkspaceItem item = entityManager.find(WorkspaceItem.class, ev.itemId());
                if (item != null && item.getCreatedBy() != null) {
                    recipients.add(item.getCreatedBy());
                }
            } catch (Exception ignored) {}
            // Re-include holders of non-deleted and recently-deleted (within the
            // last minute) permission rows; older tombstones drop out.
            try {
                // Deleted permission rows count for one minute. A row deleted 30 s ago gives 30000
                // < 60000 and is kept, one deleted 90 s ago is dropped, and a null or epoch-zero
                // deletedAt is always dropped.
                long recentWindowMs = 60_000L;
                long now = System.currentTimeMillis();
                permissionRepository.findByWorkspaceItemId(ev.itemId())
                        .stream()
                        .filter(p -> p.getUserId() != null)
                        .filter(p -> {
                            if (!p.isDeleted()) return true;
                            java.util.Date d = p.getDeletedAt();
                            return d != null && d.getTime() > 0 && (now - d.getTime()) < recentWindowMs;
                        })
                        .forEach(p -> recipients.add(p.getUserId()));
            } catch (Exception ignored) {}
            // Same for role rows.
            try {
                // Same one-minute rule as for permission rows, applied to role rows.
                long recentWindowMs = 60_000L;
                long now = System.currentTimeMillis();
                roleRepository.findByWorkspaceItemId(ev.itemId())
                        .stream()
                        .filter(r -> r.getUserId() != null)
                        .filter(r -> {
                            if (!r.isDeleted()) return true;
                            java.util.Date d = r.getDeletedAt();
                            return d != null && d.getTime() > 0 && (now - d.getTime()) < recentWindowMs;
                        })
                        .forEach(r -> recipients.add(r.getUserId()));
            } catch (Exception ignored) {}
            // Items that inherit access: include the workspace members, as on create.
            if (ev.rootId() != null && ev.itemType() != null) {
                try {
                    // No null guard is needed here because the enclosing check already requires a
                    // non-null item type.
                    String table = switch (ev.itemType().toLowerCase()) {
                        case "page" -> "pages";
                        case "project" -> "projects";
                        case "form" -> "forms";
                        case "flow" -> "flows";
                        default -> null;
                    };
                    if (table != null) {
                        var qr = entityManager.createNativeQuery(
                                        "SELECT inherit_access FROM " + table + " WHERE id = :id")
                                .setParameter("id", ev.itemId().toString())
                                .getResultList();
                        boolean inheritAccess = !qr.isEmpty() && isTruthyDatabaseValue(qr.get(0));
                        if (inheritAccess) {
                            userWorkspaceMembershipRepository.findByWorkspaceIdAndDeletedFalse(ev.rootId())
                                    .forEach(m -> {
                                        if (m.getUserId() != null) recipients.add(m.getUserId());
                                    });
                        }
                    }
                } catch (Exception ignored) {}
            }
            // Final recipient list for deletes and restores, still including the initiator, who is
            // skipped in the loop below.
            userIds = new ArrayList<>(recipients);
        }

        // The enum name is the title key, and the description key is the same name with "_DESC"
        // appended.
        String title = notifType.name();
        // Computed once before the loop and shared by every recipient's notification.
        String parentIdStr = resolveParentIdStr(ev.itemId(), notifType);
        UUID workspaceId = ev.rootId();
        boolean created = false;

        // Status, priority and type changes always get both keys, possibly "". Date and estimate
        // keys are added only when their value is non-null, and parent keys only when a non-empty
        // title resolves.
        Map<String, String> params = new java.util.HashMap<>();
        if (notifType == NotificationType.TASK_STATUS_CHANGED) {
            // Ids are turned into display names because the event carries ids, not labels.
            params.put("newValue", resolveStatusName(ev.newValue()));
            params.put("oldValue", resolveStatusName(ev.oldValue()));
        } else if (notifType == NotificationType.TASK_PRIORITY_CHANGED) {
            params.put("newValue", resolvePriorityName(ev.newValue()));
            params.put("oldValue", resolvePriorityName(ev.oldValue()));
        } else if (notifType == NotificationType.TASK_TYPE_CHANGED) {
            params.put("newValue", resolveTaskTypeName(ev.newValue()));
            params.put("oldValue", resolveTaskTypeName(ev.oldValue()));
        } else if (notifType == NotificationType.TASK_START_DATE_CHANGED ||
                   notifType == NotificationType.TASK_DUE_DATE_CHANGED ||
                   notifType == NotificationType.TASK_START_DATE_ADDED ||
                   notifType == NotificationType.TASK_DUE_DATE_ADDED ||
                   notifType == NotificationType.TASK_START_DATE_REMOVED ||
                   notifType == NotificationType.TASK_DUE_DATE_REMOVED) {
            // Normalize Date.toString() values to yyyy-MM-dd.
            if (ev.newValue() != null) params.put("newValue", normalizeDate(ev.newValue()));
            if (ev.oldValue() != null) params.put("oldValue", normalizeDate(ev.oldValue()));
        } else if (notifType == NotificationType.TASK_TIME_ESTIMATE_ADDED ||
                   notifType == NotificationType.TASK_TIME_ESTIMATE_CHANGED ||
                   notifType == NotificationType.TASK_TIME_ESTIMATE_REMOVED) {
            // Time estimates are passed through unchanged, with no formatting.
            if (ev.newValue() != null) params.put("newValue", ev.newValue());
            if (ev.oldValue() != null) params.put("oldValue", ev.oldValue());
        } else if (notifType == NotificationType.TASK_PARENT_CHANGED ||
                   notifType == NotificationType.TASK_PARENT_REMOVED) {
            // Unknown, blank or literal "null" parent ids resolve to "" and are then left out of
            // the map.
            String newName = resolveTaskTitleById(ev.newValue());
            String oldName = resolveTaskTitleById(ev.oldValue());
            if (newName != null && !newName.isEmpty()) params.put("newValue", newName);
            if (oldName != null && !oldName.isEmpty()) params.put("oldValue", oldName);
        }

        // For TASK_* notifications add the `<projectKey>-<sequence>` reference;
        // skipped when the task, project, key or sequence is missing.
        if (notifType.name().startsWith("TASK_")) {
            try {
                // Builds the human task reference, e.g. project key "ABC" and sequence 42 give
                // "ABC-42".
                ProjectTask task = entityManager.find(ProjectTask.class, ev.itemId());
                if (task != null && task.getProjectId() != null && task.getSequence() != null) {
                    com.eldanix.model.Project project = entityManager.find(
                            com.eldanix.model.Project.class, task.getProjectId());
                    if (project != null && project.getKey() != null) {
                        params.put("taskKey", project.getKey() + "-" + task.getSequence());
                    }
                }
            } catch (Exception ignored) {}
        }

        // An empty map is sent as null, e.g. a comment-added event whose project has no key
        // carries no params.
        if (params.isEmpty()) params = null;

        // Preference-blocked users and the initiator are skipped only here, so they still receive
        // the closing socket broadcast.
        for (UUID uid : userIds) {
            // Don't notify the person who made the change
            if (ev.initiatorUserId() != null && ev.initiatorUserId().equals(uid)) {
                continue;
            }
            // The preference check is per user, workspace and type; a blocked user gets no stored
            // notification, SSE event, push or mail.
            if (!notificationPreferenceService.isNotificationAllowed(uid, workspaceId, notifType)) {
                continue;
            }

            // The mention flag is true exactly for MENTION_* types.
            notificationService.addNotification(new NotificationCreateRequest(
                    uid, ev.initiatorUserId(), workspaceId, notifType,
                    title, title + "_DESC",
                    parentIdStr, ev.itemId(), objectName,
                    notifType.name().startsWith("MENTION"), params));
            created = true;

            // The SSE event is sent after the notification is stored.
            notificationSseService.sendNotificationCreated(uid, title, ev.itemId());

            // Push goes out only for assignments, and only when a push bean exists.
            if (notifType == NotificationType.TASK_ASSIGNED && mobilePushService != null) {
                try {
                    var assignedTask = entityManager.find(ProjectTask.class, ev.itemId());
                    java.util.Date dueDate = assignedTask != null ? assignedTask.getDueDate() : null;
                    // The version is the task's last-update time in millis, or the current time
                    // when unknown. It ends the final push argument, so two pushes for the same
                    // task state and user carry the same string.
                    long version = assignedTask != null && assignedTask.getUpdatedAt() != null
                            ? assignedTask.getUpdatedAt().getTime()
                            : System.currentTimeMillis();
                    // With a due date, the text uses the "task.assignedDue" key with the date
                    // normalized to yyyy-MM-dd, and the due instant is passed too; without one,
                    // the plain "task.assigned" text and a null instant are used.
                    mobilePushService.pushTaskEvent(
                            uid,
                            "task.assigned",
                            workspaceId,
                            ev.itemId(),
                            objectName,
                            dueDate == null
                                    ? PushTexts.t(mobilePushService.recipientLang(uid), "task.assigned")
                                    : PushTexts.t(
                                            mobilePushService.recipientLang(uid),
                                            "task.assignedDue",
                                            "date",
                                            normalizeDate(dueDate.toString())),
                            dueDate == null ? null : dueDate.toInstant(),
                            "task:assigned:" + ev.itemId() + ":" + uid + ":" + version);
                } catch (Exception pushFailure) {
                    // A push failure is logged and the loop continues with mail and the next
                    // recipient.
                    org.slf4j.LoggerFactory.getLogger(WorkspaceItemChangeListener.class)
                            .warn(
                                    "Task assignment push failed taskId={} userId={}: {}",
                                    ev.itemId(),
                                    uid,
                                    pushFailure.toString());
                }
            }

            if (notifType == NotificationType.TASK_ASSIGNED && taskMailService != null) {
                // Mail failures are only logged and don't affect the notifications above.
                try {
                    // Mail is sent per recipient, after the push attempt.
                    taskMailService.assigned(ev.itemId(), uid, ev.initiatorUserId());
                } catch (Exception mailFailure) {
                    org.slf4j.LoggerFactory.getLogger(WorkspaceItemChangeListener.class)
                            .warn(
                                    "Task assignment mail failed taskId={} userId={}: {}",
                                    ev.itemId(),
                                    uid,
                                    mailFailure.toString());
                }
            }
        }

        // WebSocket always fires (live UI refresh), regardless of notification preferences.
        notificationSocketService.notifyUsers(userIds, ev.itemType(), ev.itemId(), ev.action(),
                ev.field(), ev.oldValue(), ev.newValue(), ev.rootId(), ev.initiatorUserId());
    }

    /**
     * Null, blank or literal "null" ids give "". A non-UUID id throws inside the try and also
     * gives "". An empty status name falls back to its order index, e.g. index 5 gives "Done" and
     * index 6 gives "".
     */
    private String resolveStatusName(String idStr) {
        if (idStr == null || idStr.isBlank() || "null".equals(idStr)) return "";
        try {
            return projectStatusRepository.findById(UUID.fromString(idStr))
                    .map(s -> {
                        String n = s.getName();
                        if (n != null && !n.isEmpty()) return n;
                        int idx = s.getOrderIndex();
                        if (idx >= 0 && idx < DEFAULT_STATUS_NAMES.length) return DEFAULT_STATUS_NAMES[idx];
                        return "";
                    })
                    .orElse("");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Reads the inherit-access flag whatever Java type the driver returns. Numbers go through
     * intValue, so 0 gives false and 1 gives true, and 0.5 truncates to 0 and gives false. Strings
     * are trimmed and lower-cased, so " Yes" gives true. null and other types give false.
     */
    private boolean isTruthyDatabaseValue(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            return n.intValue() != 0;
        }
        if (value instanceof Character c) {
            return c == '1' || c == 't' || c == 'T' || c == 'y' || c == 'Y';
        }
        if (value instanceof String s) {
            String normalized = s.trim().toLowerCase(java.util.Locale.ROOT);
            return normalized.equals("true")
                    || normalized.equals("t")
                    || normalized.equals("1")
                    || normalized.equals("yes")
                    || normalized.equals("y");
        }
        return false;
    }

    /**
     * Same null and parse rules as the status lookup; an empty name falls back to the weight, e.g.
     * 0 gives "None" and 5 gives "".
     */
    private String resolvePriorityName(String idStr) {
        if (idStr == null || idStr.isBlank() || "null".equals(idStr)) return "";
        try {
            return priorityRepository.findById(UUID.fromString(idStr))
                    .map(p -> {
                        String n = p.getName();
                        if (n != null && !n.isEmpty()) return n;
                        int w = p.getWeight();
                        if (w >= 0 && w < DEFAULT_PRIORITY_NAMES.length) return DEFAULT_PRIORITY_NAMES[w];
                        return "";
                    })
                    .orElse("");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Converts a {@code Date.toString()} value (e.g. "Sun Sep 21 00:00:00 GMT+00:00 2026")
     * to {@code yyyy-MM-dd}. Values already starting with {@code yyyy-MM-dd} and
     * unparseable values are returned as-is.
     */
    private static String normalizeDate(String raw) {
        // Null and blank input are returned unchanged.
        if (raw == null || raw.isBlank()) return raw;
        // ISO-prefixed input keeps any suffix, e.g. "2026-09-21T10:00:00" is returned whole, time
        // included.
        if (raw.matches("\\d{4}-\\d{2}-\\d{2}.*")) return raw;
        try {
            // Fresh formatters are made per call because SimpleDateFormat is not thread-safe. The
            // output formatter uses the JVM default time zone, so the printed day follows that
            // zone, not the zone named in the input.
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(
                    "EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.ENGLISH);
            java.util.Date d = in.parse(raw);
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format(d);
        } catch (Exception e) {
            return raw;
        }
    }

    /**
     * Returns the title when non-empty, else the name, else ""; unknown or unparseable ids give
     * "".
     */
    private String resolveTaskTitleById(String idStr) {
        if (idStr == null || idStr.isBlank() || "null".equals(idStr)) return "";
        try {
            ProjectTask task = entityManager.find(ProjectTask.class, UUID.fromString(idStr));
            if (task == null) return "";
            return task.getTitle() != null && !task.getTitle().isEmpty()
                    ? task.getTitle() : (task.getName() != null ? task.getName() : "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * An unknown id, a null name or a parse failure gives "".
     */
    private String resolveTaskTypeName(String idStr) {
        if (idStr == null || idStr.isBlank() || "null".equals(idStr)) return "";
        try {
            return taskTypeRepository.findById(UUID.fromString(idStr))
                    .map(t -> t.getName() != null ? t.getName() : "")
                    .orElse("");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * TASK_ types with a project return the project id. Otherwise, including tasks without a
     * project, it falls back to the workspace item's parent id, and null when neither exists or a
     * lookup throws.
     */
    private String resolveParentIdStr(UUID itemId, NotificationType notifType) {
        try {
            if (notifType.name().startsWith("TASK_")) {
                ProjectTask task = entityManager.find(ProjectTask.class, itemId);
                if (task != null && task.getProjectId() != null) {
                    return task.getProjectId().toString();
                }
            }
            WorkspaceItem item = entityManager.find(WorkspaceItem.class, itemId);
            return (item != null && item.getParentId() != null) ? item.getParentId().toString() : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
