/*
 * Holds a form's topic list and its question-to-topic lookup. The builder defaults both to
 * immutable empty collections, so a view built without them starts empty rather than null.
 */
package com.eldanix.payload.response;

import com.eldanix.payload.request.ScoringTopicSpec;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A form's stored topic list plus the question id → topic id lookup.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FormScoringTopicsView {
    @Builder.Default
    private List<ScoringTopicSpec> topics = List.of();
    @Builder.Default
    private Map<String, String> topicIdByQuestionId = Map.of();

    public static FormScoringTopicsView empty() {
        return FormScoringTopicsView.builder().build();
    }

    @JsonIgnore
    public boolean isEmpty() {
        // Null counts as empty for each part, because setters can still store null. The view is
        // empty only when both parts are.
        return (topics == null || topics.isEmpty())
                && (topicIdByQuestionId == null || topicIdByQuestionId.isEmpty());
    }
}
