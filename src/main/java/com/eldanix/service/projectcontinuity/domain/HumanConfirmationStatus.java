/*
 * Three confirmation states, PROPOSED, CONFIRMED and REJECTED, as plain constants.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum HumanConfirmationStatus {
    PROPOSED,
    CONFIRMED,
    REJECTED
}
