/*
 * Two subject kinds, each able to give a short text prefix.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum FederationSubjectKind {
    ACTIVITY_THREAD,
    FORMAL_PROJECT;

    /**
     * ACTIVITY_THREAD yields "thread", and every other constant, such as FORMAL_PROJECT, yields
     * "project".
     */
    public String prefix() {
        return this == ACTIVITY_THREAD ? "thread" : "project";
    }
}
