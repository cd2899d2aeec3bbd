/*
 * Thirteen role constants, from DEFINES_PROBLEM to MENTIONED, with no data or methods. Their
 * declaration order sets their ordinal values.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum MeetingProjectRole {
    DEFINES_PROBLEM,
    FORMS_INTENT,
    REFINES_STRATEGY,
    DEFINES_REQUIREMENTS,
    MAKES_DECISION,
    PLANS_DELIVERY,
    COMMERCIALIZES,
    VALIDATES,
    REPORTS_RESULT,
    DISCOVERS_CONSTRAINTS,
    COORDINATES,
    CONTRIBUTES,
    MENTIONED
}
