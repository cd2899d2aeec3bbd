/*
 * Five review states, from UNREVIEWED to SUPERSEDED, as plain constants.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ContinuityReviewStatus {
    UNREVIEWED,
    CONFIRMED,
    EDITED,
    REJECTED,
    SUPERSEDED
}
