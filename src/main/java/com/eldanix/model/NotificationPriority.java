package com.eldanix.model;

import java.util.Set;

/**
 * Notification priority.
 *
 * <p>IMPORTANT directly involves the recipient (mentions, assignments, roles, access,
 * deletions). NORMAL covers everything else.</p>
 *
 * <p>Derived from {@link NotificationType} rather than stored.</p>
 */
public enum NotificationPriority {

    /**
     * Directly involves the recipient.
     */
    IMPORTANT,

    /**
     * Informational — every type not listed as important.
     */
    NORMAL;

    /**
     * Independent of NotificationCategory. For example, MENTION_IN_CHAT_DM is MENTIONS_DIRECT but
     * NORMAL, and TASK_DELETED is TASKS but IMPORTANT.
     */
    private static final Set<NotificationType> IMPORTANT_TYPES = Set.of(
            // Direct mentions
            NotificationType.MENTION_IN_PAGE,
            NotificationType.MENTION_IN_TASK,
            NotificationType.MENTION_IN_COMMENT,
            // Task assignments
            NotificationType.TASK_ASSIGNED,
            NotificationType.TASK_UNASSIGNED,
            NotificationType.TASK_DUE_DATE_ADDED,
            NotificationType.TASK_DUE_DATE_CHANGED,
            // Invitations, roles and access grants
            NotificationType.INVITATION_CREATED,
            NotificationType.INVITATION_ROLE_CHANGED,
            NotificationType.INVITATION_ROLE_CHANGED_BY_OWNER,
            NotificationType.ACCESS_GRANTED,
            NotificationType.GROUP_ADDED,
            // Deletions
            NotificationType.PAGE_DELETED,
            NotificationType.PROJECT_DELETED,
            NotificationType.TASK_DELETED
    );

    /**
     * A null type throws NullPointerException, because sets from Set.of reject contains(null).
     */
    public static NotificationPriority of(NotificationType type) {
        return IMPORTANT_TYPES.contains(type) ? IMPORTANT : NORMAL;
    }
}
