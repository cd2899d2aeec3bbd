/*
 * Nine relation kinds, CONTINUES through RELATED_BUT_SEPARATE, which include NEW_THREAD as its own
 * constant.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum MeetingThreadRelation {
    CONTINUES,
    REFINES,
    EXPANDS,
    SPLITS_FROM,
    MERGES_WITH,
    CONTRADICTS,
    COMPLETES,
    NEW_THREAD,
    RELATED_BUT_SEPARATE
}
