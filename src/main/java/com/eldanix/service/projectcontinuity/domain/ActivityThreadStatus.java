/*
 * Nine activity thread statuses, EMERGING through SUPERSEDED, as plain constants.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ActivityThreadStatus {
    EMERGING,
    DEVELOPING,
    HUMAN_CONFIRMED,
    FORMALIZED,
    ACTIVE,
    PAUSED,
    COMPLETED,
    REJECTED,
    SUPERSEDED
}
