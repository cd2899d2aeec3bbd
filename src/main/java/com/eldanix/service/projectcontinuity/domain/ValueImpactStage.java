/*
 * Five impact stages declared from DISCUSSED to HUMAN_CONFIRMED, so ordinal and compareTo follow
 * that order.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ValueImpactStage {
    DISCUSSED,
    EXPECTED,
    REPORTED_OBSERVED,
    SYSTEM_OBSERVED,
    HUMAN_CONFIRMED
}
