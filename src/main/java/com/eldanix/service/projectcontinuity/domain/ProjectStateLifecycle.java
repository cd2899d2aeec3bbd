/*
 * Eight lifecycle states, PROPOSED through RETIRED, as plain constants.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ProjectStateLifecycle {
    PROPOSED,
    ACTIVE,
    BLOCKED,
    RESOLVED,
    COMPLETED,
    SUPERSEDED,
    REJECTED,
    RETIRED
}
