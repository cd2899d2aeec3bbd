/*
 * Five portfolio intent states, from EMERGING through REJECTED, as plain constants.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum PortfolioIntentStatus {
    EMERGING,
    DEVELOPING,
    ESTABLISHED,
    SUPERSEDED,
    REJECTED
}
