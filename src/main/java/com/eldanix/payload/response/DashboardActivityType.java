package com.eldanix.payload.response;

/**
 * Kinds of activity entries shown on the dashboard.
 */
public enum DashboardActivityType {
    /**
     * Jackson writes these by constant name by default, so renaming one changes the value clients
     * see.
     */
    TASK_CREATED,
    TASK_UPDATED,
    TASK_DELETED,
    TASK_COMMENTED,
    TASK_ASSIGNED,
    TASK_UNASSIGNED,
    SUBTASK_ADDED,
    SUBTASK_REMOVED,
    RELATION_ADDED,
    RELATION_REMOVED,
    ATTACHMENT_ADDED,
    ATTACHMENT_REMOVED,
    MILESTONE_REOPENED,
    MILESTONE_CONFIRMED
}
