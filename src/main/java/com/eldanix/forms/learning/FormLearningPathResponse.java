package com.eldanix.forms.learning;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The learning-path view of one submission: overall score, per-topic scores, the ordered recap
 * path over weak topics and the comparison with the visitor's previous attempt.
 * Totals, topics, path and previousAttempt are null when the attempt is not scored.
 */
@Value
@Builder
public class FormLearningPathResponse {

    boolean scored;
    boolean hasTopics;
    Double totalPoints;
    Double maxPoints;
    Integer percent;
    List<TopicView> topics;
    /** Topic ids of the weak topics, in recap order. */
    List<String> path;
    AttemptView previousAttempt;

    /** One topic of the attempt. */
    @Value
    @Builder
    public static class TopicView {
        String topicId;
        String title;
        FormTopicMaterial material;
        int questionCount;
        double points;
        double maxPoints;
        int percent;
        boolean weak;
        boolean pendingReview;
        double pendingPoints;
        boolean completed;
        /** Epoch milliseconds. */
        Long completedAt;
        Integer previousPercent;
        Integer deltaPercent;
    }

    /** The visitor's previous scored attempt. */
    @Value
    @Builder
    public static class AttemptView {
        String submissionId;
        /** Epoch milliseconds. */
        Long submittedAt;
        int percent;
    }
}
