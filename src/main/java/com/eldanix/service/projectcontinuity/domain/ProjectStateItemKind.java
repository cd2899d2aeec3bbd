/*
 * Twenty item kinds, from CURRENT_STATE to VALUE_HYPOTHESIS, with UNKNOWN as the last constant.
 * Unlike ContinuityProvenance, it has no method that parses text.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ProjectStateItemKind {
    CURRENT_STATE,
    DESIRED_STATE,
    PROBLEM,
    GAP,
    PRINCIPLE,
    REQUIREMENT,
    DECISION,
    PLAN,
    PROPOSAL,
    ACTION,
    OPEN_QUESTION,
    RISK,
    DEPENDENCY,
    CONSTRAINT,
    ASSUMPTION,
    OBJECTION,
    COMMERCIAL_MODEL,
    OBSERVED_RESULT,
    VALUE_HYPOTHESIS,
    UNKNOWN
}
