package com.eldanix.model;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * User-facing preference category.
 *
 * <ul>
 *   <li>{@link #MENTIONS_DIRECT}    — direct mentions, task assignments and access changes; non-disablable</li>
 *   <li>{@link #TASKS}              — task updates; disablable</li>
 *   <li>{@link #CONTENT}            — page/project deletions, meeting/recording/video media events
 *       and file request uploads; disablable</li>
 *   <li>{@link #INVITATIONS}        — invitations and role changes; disablable</li>
 *   <li>{@link #SYSTEM}             — disablable, disabled by default</li>
 * </ul>
 *
 * <p>Categories are looked up by their {@link #getId()} value in {@link #fromId(int)}.</p>
 */
public enum NotificationCategory {

    /**
     * fromId matches on these numbers, so each must stay unique. Renumbering one changes which
     * category an already issued id resolves to.
     */
    MENTIONS_DIRECT(1, false, true),
    TASKS(2, true, true),
    CONTENT(3, true, true),
    INVITATIONS(4, true, true),
    /**
     * No type is mapped to SYSTEM below, so of() never returns it.
     */
    SYSTEM(5, true, false);

    private final int id;
    private final boolean userCanDisable;
    private final boolean defaultEnabled;

    NotificationCategory(int id, boolean userCanDisable, boolean defaultEnabled) {
        this.id = id;
        this.userCanDisable = userCanDisable;
        this.defaultEnabled = defaultEnabled;
    }

    /** Numeric id of the category. */
    public int getId() {
        return id;
    }

    /** True if users can disable this category. */
    public boolean isUserCanDisable() {
        return userCanDisable;
    }

    /** Whether this category is enabled by default. */
    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<NotificationType, NotificationCategory> TYPE_MAP;

    static {
        TYPE_MAP = new EnumMap<>(NotificationType.class);

        // Mentions & direct address
        for (NotificationType t : Set.of(
                NotificationType.MENTION_IN_PAGE,
                NotificationType.MENTION_IN_TASK,
                NotificationType.MENTION_IN_COMMENT,
                NotificationType.MENTION_IN_CHAT_CHANNEL,
                NotificationType.MENTION_IN_CHAT_DM,
                NotificationType.TASK_ASSIGNED,
                NotificationType.TASK_UNASSIGNED,
                NotificationType.ACCESS_GRANTED,
                NotificationType.ACCESS_REVOKED,
                NotificationType.GROUP_ADDED)) {
            TYPE_MAP.put(t, MENTIONS_DIRECT);
        }

        // Tasks
        for (NotificationType t : Set.of(
                NotificationType.TASK_DELETED,
                NotificationType.TASK_STATUS_CHANGED,
                NotificationType.TASK_COMMENT_ADDED,
                NotificationType.TASK_DUE_DATE_ADDED,
                NotificationType.TASK_DUE_DATE_CHANGED)) {
            TYPE_MAP.put(t, TASKS);
        }

        // Content & media
        for (NotificationType t : Set.of(
                NotificationType.PAGE_DELETED,
                NotificationType.PROJECT_DELETED,
                NotificationType.MEETING_RECORDING_READY,
                NotificationType.MEETING_RECORDING_NOT_FILED,
                NotificationType.MEETING_TRANSCRIPT_READY,
                NotificationType.MEETING_SUMMARY_READY,
                NotificationType.VIDEO_PROCESSING_READY,
                NotificationType.FILE_REQUEST_UPLOAD)) {
            TYPE_MAP.put(t, CONTENT);
        }

        // Invitations, status, and role management
        for (NotificationType t : Set.of(
                NotificationType.INVITATION_CREATED,
                NotificationType.INVITATION_SENT,
                NotificationType.INVITATION_ACCEPTED,
                NotificationType.INVITATION_ACCEPTED_BY,
                NotificationType.INVITATION_DECLINED_BY,
                NotificationType.INVITATION_DELETED,
                NotificationType.INVITATION_REVOKED,
                NotificationType.INVITATION_ROLE_CHANGED,
                NotificationType.INVITATION_ROLE_CHANGED_BY_OWNER)) {
            TYPE_MAP.put(t, INVITATIONS);
        }
    }

    /** Resolve the category for a concrete notification type; null if the type is not mapped. */
    public static NotificationCategory of(NotificationType type) {
        // An unmapped type yields null, as does a null argument, since EnumMap.get accepts null.
        return TYPE_MAP.get(type);
    }

    /**
     * Reverse lookup: id → category.
     * @throws IllegalArgumentException if no category has that id
     */
    public static NotificationCategory fromId(int id) {
        // Linear scan, which is cheap with five constants.
        for (NotificationCategory c : values()) {
            if (c.id == id) return c;
        }
        throw new IllegalArgumentException("Unknown notification category id: " + id);
    }
}
