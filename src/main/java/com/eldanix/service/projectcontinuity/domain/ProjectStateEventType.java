/*
 * Twenty-one project state event types covering item changes, reported or observed results, task
 * and milestone links, value profile and success criterion changes, and relation confirmation or
 * retraction.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ProjectStateEventType {
    ITEM_ADDED,
    ITEM_UPDATED,
    ITEM_REFINED,
    ITEM_CONFIRMED,
    ITEM_REJECTED,
    ITEM_SUPERSEDED,
    ITEM_RESOLVED,
    ITEM_REOPENED,
    ITEM_BLOCKED,
    ITEM_UNBLOCKED,
    ITEM_COMPLETED,
    RESULT_REPORTED,
    RESULT_OBSERVED,
    TASK_LINKED,
    TASK_STATUS_CHANGED,
    MILESTONE_LINKED,
    MILESTONE_STATUS_CHANGED,
    VALUE_PROFILE_CHANGED,
    SUCCESS_CRITERION_CHANGED,
    RELATION_CONFIRMED,
    RELATION_RETRACTED
}
