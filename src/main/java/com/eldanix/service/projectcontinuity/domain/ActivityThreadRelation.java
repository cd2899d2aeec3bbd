/*
 * Eight relation kinds for activity threads, from PART_OF through SUCCESSOR_OF, declared as plain
 * constants.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ActivityThreadRelation {
    PART_OF,
    ENABLES,
    DEPENDS_ON,
    CONFLICTS_WITH,
    SHARES_FOUNDATION_WITH,
    SPLIT_FROM,
    MERGED_INTO,
    SUCCESSOR_OF
}
