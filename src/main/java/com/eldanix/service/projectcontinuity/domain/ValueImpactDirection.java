/*
 * Four impact directions, with UNKNOWN beside POSITIVE, NEGATIVE and MIXED.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ValueImpactDirection {
    POSITIVE,
    NEGATIVE,
    MIXED,
    UNKNOWN
}
