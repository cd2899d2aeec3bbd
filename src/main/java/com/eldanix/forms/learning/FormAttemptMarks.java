package com.eldanix.forms.learning;

import java.util.List;

/**
 * Баллы попытки формы: сумма баллов и максимум, при наличии — баллы по
 * вопросам. Если форма не числовая, {@link #isScored()} = false.
 *
 * <p>Три уровня: {@link #none()} (баллов нет), {@link #totalsOnly} (есть сумма
 * и максимум, но по вопросам баллы не заведены), {@link #detailed} (есть баллы и
 * по вопросам).
 */
public final class FormAttemptMarks {

    private static final FormAttemptMarks NONE =
            new FormAttemptMarks(false, false, 0, 0, List.of());

    private final boolean scored;
    private final boolean detailed;
    private final double points;
    private final double maxPoints;
    private final List<FormQuestionOutcome> questions;

    private FormAttemptMarks(boolean scored, boolean detailed, double points,
                             double maxPoints, List<FormQuestionOutcome> questions) {
        this.scored = scored;
        this.detailed = detailed;
        this.points = points;
        this.maxPoints = maxPoints;
        this.questions = questions;
    }

    /** Нет числовых баллов. */
    public static FormAttemptMarks none() {
        return NONE;
    }

    /** Есть сумма и максимум, но по вопросам баллы не заведены. */
    public static FormAttemptMarks totalsOnly(double points, double maxPoints) {
        return new FormAttemptMarks(true, false, points, maxPoints, List.of());
    }

    /** Полные баллы: сумма и максимум, баллы по каждому вопросу. */
    public static FormAttemptMarks detailed(double points, double maxPoints,
                                            List<FormQuestionOutcome> questions) {
        return new FormAttemptMarks(true, true, points, maxPoints,
                questions == null ? List.of() : List.copyOf(questions));
    }

    /** Форма числовая (есть общий балл)? */
    public boolean isScored() { return scored; }

    /** Есть ли баллы по каждому вопросу. */
    public boolean isDetailed() { return detailed; }

    public double getPoints() { return points; }

    public double getMaxPoints() { return maxPoints; }

    public List<FormQuestionOutcome> getQuestions() { return questions; }
}
