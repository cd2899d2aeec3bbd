/*
 * Seven thread support source types, from MEETING to HUMAN_DECLARATION, as constants.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum ThreadSupportType {
    MEETING,
    FINDING,
    COMMUNICATION_FRAME,
    DOCUMENT,
    MESSAGE,
    OBSERVED_RESULT,
    HUMAN_DECLARATION
}
