/*
 * Twelve delta operations, ADD through REJECT, as constants with no attached data.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ProjectDeltaOperation {
    ADD,
    UPDATE,
    CONFIRM,
    REFINE,
    SUPERSEDE,
    RESOLVE,
    REOPEN,
    BLOCK,
    UNBLOCK,
    COMPLETE,
    OBSERVE,
    REJECT
}
