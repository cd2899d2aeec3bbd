/*
 * Six speech act constants, ASSERTION through RESULT_REPORT, with no behavior.
 */
package com.eldanix.service.projectcontinuity.domain;

public enum SpeechAct {
    ASSERTION,
    COMMITMENT,
    QUESTION,
    OBJECTION,
    PROPOSAL,
    RESULT_REPORT
}
