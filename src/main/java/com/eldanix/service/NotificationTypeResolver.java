/*
 * Turns an item action log entry into a NotificationType using the item type, the action and, for
 * task updates, the changed field and its old and new values. The shorter resolve overloads fill
 * the missing values with null and fall through to the five-argument form, which upper-cases the
 * type and action and picks a per-type helper. Workspaces and the six plain item kinds map only
 * the action, while tasks also look at the field and values. The result is null for an unknown
 * type or an unmatched non-task action, but never null for a task.
 */
package com.eldanix.service;

import com.eldanix.model.NotificationType;

/**
 * Maps an item action log row (item_type + action + field)
 * to a specific {@link NotificationType}.
 *
 * <p>Designed as a pure static utility — no Spring dependencies, fully testable.</p>
 */
public class NotificationTypeResolver {

    /**
     * Resolve notification type from the item action log fields.
     *
     * @param itemType  "WorkSpace", "PAGE", "PROJECT", "SPRINT", "PROJECTTASK", "TASK", "FORM", "FLOW", "FOLDER"
     * @param action    "CREATE", "UPDATE", "DELETE", "RESTORE", "RESTORED"
     * @param field     changed field name (only for UPDATE on tasks)
     * @return specific NotificationType, or null when nothing matches
     */
    public static NotificationType resolve(String itemType, String action, String field) {
        // Passes null for oldValue, so the task branches that compare values treat the old value
        // as empty.
        return resolve(itemType, action, field, null);
    }

    /**
     * Passes null for newValue, so an assignee change resolved through this overload always yields
     * TASK_UNASSIGNED.
     */
    public static NotificationType resolve(String itemType, String action, String field, String oldValue) {
        return resolve(itemType, action, field, oldValue, null);
    }

    public static NotificationType resolve(String itemType, String action, String field, String oldValue, String newValue) {
        // Without both strings no branch can be chosen, so null comes back instead of a guess.
        if (itemType == null || action == null) return null;

        // Upper-casing makes matching case-insensitive, so "WorkSpace" reaches the "WORKSPACE"
        // case and "update" matches "UPDATE".
        String type = itemType.toUpperCase();
        String act  = action.toUpperCase();

        return switch (type) {
            case "WORKSPACE" -> resolveWorkspace(act);
            case "PAGE"      -> resolveCrud(act,
                NotificationType.PAGE_CREATED, NotificationType.PAGE_UPDATED,
                NotificationType.PAGE_DELETED,  NotificationType.PAGE_RESTORED);
            case "PROJECT"   -> resolveCrud(act,
                NotificationType.PROJECT_CREATED, NotificationType.PROJECT_UPDATED,
                NotificationType.PROJECT_DELETED,  NotificationType.PROJECT_RESTORED);
            case "SPRINT"    -> resolveCrud(act,
                NotificationType.SPRINT_CREATED, NotificationType.SPRINT_UPDATED,
                NotificationType.SPRINT_DELETED,  NotificationType.SPRINT_RESTORED);
            // Both item type spellings share one task resolver.
            case "PROJECTTASK", "TASK" -> resolveTask(act, field, oldValue, newValue);
            case "FORM"      -> resolveCrud(act,
                NotificationType.FORM_CREATED, NotificationType.FORM_UPDATED,
                NotificationType.FORM_DELETED,  NotificationType.FORM_RESTORED);
            case "FLOW"      -> resolveCrud(act,
                NotificationType.FLOW_CREATED, NotificationType.FLOW_UPDATED,
                NotificationType.FLOW_DELETED,  NotificationType.FLOW_RESTORED);
            case "FOLDER"    -> resolveCrud(act,
                NotificationType.FOLDER_CREATED, NotificationType.FOLDER_UPDATED,
                NotificationType.FOLDER_DELETED,  NotificationType.FOLDER_RESTORED);
            // Any item type outside the listed ones yields null.
            default          -> null;
        };
    }

    // ── WorkSpace — only CREATE/UPDATE/DELETE (no RESTORE) ───────────────────────

    private static NotificationType resolveWorkspace(String action) {
        // Workspaces have no restore mapping, so RESTORE or RESTORED yields null here.
        return switch (action) {
            case "CREATE" -> NotificationType.WORKSPACE_CREATED;
            case "UPDATE" -> NotificationType.WORKSPACE_UPDATED;
            case "DELETE" -> NotificationType.WORKSPACE_DELETED;
            default       -> null;
        };
    }

    // ── Generic CRUD: Page, Project, Sprint, Form, Flow, Folder ──────────────────

    private static NotificationType resolveCrud(String action,
                                                NotificationType created,
                                                NotificationType updated,
                                                NotificationType deleted,
                                                NotificationType restored) {
        return switch (action) {
            case "CREATE"            -> created;
            case "UPDATE"            -> updated;
            case "DELETE"            -> deleted;
            // Both spellings of the restore action map to the same restored type.
            case "RESTORE", "RESTORED" -> restored;
            default                  -> null;
        };
    }

    // ── Task — field + old/new values determine specific sub-type ────────────────

    private static NotificationType resolveTask(String action, String field, String oldValue, String newValue) {
        // Create, delete and restore are decided by the action alone, whatever the field or values
        // hold.
        if ("CREATE".equals(action))  return NotificationType.TASK_CREATED;
        if ("DELETE".equals(action))  return NotificationType.TASK_DELETED;
        if ("RESTORE".equals(action) || "RESTORED".equals(action)) return NotificationType.TASK_RESTORED;

        // Only an UPDATE that names a field is refined further. An UPDATE without a field, or any
        // other action, falls through to the final TASK_UPDATED.
        if ("UPDATE".equals(action) && field != null) {
            // Lower-casing the field lets "StatusId", "statusId" and "statusid" all match the same
            // case.
            return switch (field.toLowerCase()) {
                case "status", "statusid"
                     -> NotificationType.TASK_STATUS_CHANGED;
                case "priority", "priorityid"
                     -> NotificationType.TASK_PRIORITY_CHANGED;
                case "type", "typeid"
                     -> NotificationType.TASK_TYPE_CHANGED;
                // Only the new value decides. For example, null or the literal text "null" gives
                // TASK_UNASSIGNED, while "abc" gives TASK_ASSIGNED.
                case "assignee", "assigneeid", "assignees", "performerid", "performerids"
                     -> (newValue == null || "null".equals(newValue))
                         ? NotificationType.TASK_UNASSIGNED
                         : NotificationType.TASK_ASSIGNED;
                // A value counts as empty when it is null or the text "null". Old "x" with new
                // null gives REMOVED, old null with new "y" gives ADDED, and old "x" with new "y"
                // gives CHANGED. When both are empty, oldEmpty still wins and the result is ADDED.
                case "duedate", "due_date", "enddate", "end_date"
                     -> {
                         boolean newEmpty = (newValue == null || "null".equals(newValue));
                         boolean oldEmpty = (oldValue == null || "null".equals(oldValue));
                         yield (newEmpty && !oldEmpty)
                             ? NotificationType.TASK_DUE_DATE_REMOVED
                             : (oldEmpty)
                                 ? NotificationType.TASK_DUE_DATE_ADDED
                                 : NotificationType.TASK_DUE_DATE_CHANGED;
                    }
                case "startdate", "start_date"
                     -> {
                         boolean newEmpty = (newValue == null || "null".equals(newValue));
                         boolean oldEmpty = (oldValue == null || "null".equals(oldValue));
                         yield (newEmpty && !oldEmpty)
                             ? NotificationType.TASK_START_DATE_REMOVED
                             : (oldEmpty)
                                 ? NotificationType.TASK_START_DATE_ADDED
                                 : NotificationType.TASK_START_DATE_CHANGED;
                    }
                case "estimated", "estimate", "timeestimate", "time_estimate"
                     -> {
                         // Here "0" also counts as empty. So old "0" with new "30" gives
                         // TASK_TIME_ESTIMATE_ADDED, and old "30" with new "0" gives
                         // TASK_TIME_ESTIMATE_REMOVED.
                         boolean newEmpty = (newValue == null || "null".equals(newValue) || "0".equals(newValue));
                         boolean oldEmpty = (oldValue == null || "null".equals(oldValue) || "0".equals(oldValue));
                         yield (newEmpty && !oldEmpty)
                             ? NotificationType.TASK_TIME_ESTIMATE_REMOVED
                             : (oldEmpty)
                                 ? NotificationType.TASK_TIME_ESTIMATE_ADDED
                                 : NotificationType.TASK_TIME_ESTIMATE_CHANGED;
                    }
                // Only the new value is checked, so setting a parent where there was none also
                // gives TASK_PARENT_CHANGED.
                case "parentid", "parent_id"
                     -> {
                         boolean newEmpty = (newValue == null || "null".equals(newValue));
                         yield (newEmpty)
                             ? NotificationType.TASK_PARENT_REMOVED
                             : NotificationType.TASK_PARENT_CHANGED;
                    }
                case "title", "name"
                     -> NotificationType.TASK_TITLE_CHANGED;
                case "description"
                     -> NotificationType.TASK_DESCRIPTION_CHANGED;
                case "comment"
                     -> NotificationType.TASK_COMMENT_ADDED;
                case "attachment"
                     -> NotificationType.TASK_ATTACHMENT_ADDED;
                // A field name that is not listed still yields a general task update, never null.
                default -> NotificationType.TASK_UPDATED;
            };
        }

        // Reached for an UPDATE with a null field and for any unrecognised action, for example
        // "ARCHIVE", so tasks always resolve to a type.
        return NotificationType.TASK_UPDATED;
    }
}
