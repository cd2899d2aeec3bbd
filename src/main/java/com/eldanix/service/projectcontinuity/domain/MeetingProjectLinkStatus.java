/*
 * Four link states, which add SUPERSEDED to PROPOSED, CONFIRMED and REJECTED.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum MeetingProjectLinkStatus {
    PROPOSED,
    CONFIRMED,
    REJECTED,
    SUPERSEDED
}
