/*
 * Three link states: PROPOSED, CONFIRMED or REJECTED.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum FormalProjectLinkStatus {
    PROPOSED,
    CONFIRMED,
    REJECTED
}
