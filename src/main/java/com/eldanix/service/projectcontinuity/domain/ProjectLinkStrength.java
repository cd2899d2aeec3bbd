/*
 * Four strengths declared from VERY_HIGH down to LOW, so ordinal and compareTo put VERY_HIGH first
 * and LOW last.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ProjectLinkStrength {
    VERY_HIGH,
    HIGH,
    MEDIUM,
    LOW
}
