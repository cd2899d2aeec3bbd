package com.eldanix.forms.learning;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The server's marking decision for ONE question, read back out of a graded result.
 *
 * <p>The learning path aggregates decisions the server has already made and does not
 * compute correctness itself. This class carries the awarded points, the maximum, and the
 * result flags; it has no field for the correct answer.</p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FormQuestionOutcome {

    /** Key used to match a question to a topic. */
    private String questionId;

    /**
     * The grading flag as the result carries it. The recap's "weak" decision uses
     * {@link #points} against {@link #maxPoints} instead.
     */
    private boolean correct;

    /** The answer earned partial credit. */
    private boolean partial;

    /** Marks awarded for this question. */
    private double points;

    /** Marks available for this question. */
    private double maxPoints;

    /**
     * The answer still awaits manual review. Its eventual mark is unknown, so it must
     * neither move the weak meter nor be reported as a mistake.
     */
    private boolean manualReview;
}
