package com.eldanix.payload.response;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The graded result of one form submission as the respondent sees it. perQuestion is null when
 * the breakdown is not revealed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FormAttemptResultResponse {
    private boolean scored;
    private double totalPoints;
    private double maxPoints;
    private double percent;
    /** Null when the form has no pass percent. */
    private Boolean passed;
    private List<QuestionResult> perQuestion;
    private int attemptNo;
    private Boolean official;
    private boolean pendingManualReview;
    private int keyVersion;
    private Date scoredAt;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class QuestionResult {
        private String questionId;
        private boolean correct;
        private boolean partial;
        private boolean unanswered;
        private boolean manualReview;
        private double points;
        private double maxPoints;
    }
}
