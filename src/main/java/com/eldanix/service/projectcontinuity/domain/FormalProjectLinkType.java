/*
 * Five formal project link types, from EXECUTION_CONTAINER to REPORTING_CONTEXT, with no behavior.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum FormalProjectLinkType {
    EXECUTION_CONTAINER,
    SUBPROJECT,
    TASK_CONTAINER,
    SOURCE_CONTEXT,
    REPORTING_CONTEXT
}
