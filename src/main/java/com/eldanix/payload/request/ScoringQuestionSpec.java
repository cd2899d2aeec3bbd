package com.eldanix.payload.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ключ ответа одного оцениваемого вопроса. Which correct* field is read depends on the control
 * type: option ids, yes/no, accepted texts or a number with tolerance.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScoringQuestionSpec {
    private String questionId;
    private String type;
    private double points;
    private List<String> correctOptionIds;
    private boolean partialCredit;
    private Boolean correctBoolean;
    private List<String> correctText;
    private boolean caseSensitive;
    private Double correctNumber;
    private double tolerance;
    private boolean manualReview;
    private String topicId;
}
