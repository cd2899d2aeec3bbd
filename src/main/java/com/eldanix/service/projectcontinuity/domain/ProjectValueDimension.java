/*
 * Seven value dimensions, which include COST and RISK beside the value kinds.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ProjectValueDimension {
    USER_VALUE,
    ECONOMIC_VALUE,
    STRATEGIC_VALUE,
    ORGANIZATIONAL_VALUE,
    LEARNING_VALUE,
    COST,
    RISK
}
