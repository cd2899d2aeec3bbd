/*
 * Read model of a form's scoring setup; its question and topic lists reuse the request-side spec
 * types from com.eldanix.payload.request.
 */
package com.eldanix.payload.response;

import com.eldanix.payload.request.ScoringQuestionSpec;
import com.eldanix.payload.request.ScoringTopicSpec;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FormScoringConfigResponse {
    private String formId;
    private boolean enabled;
    /**
     * Boxed, so it can be null, unlike the primitive fields around it.
     */
    private Integer passPercent;
    private boolean revealToRespondent;
    private String retakePolicy;
    private int keyVersion;
    private Date updatedAt;
    private List<ScoringQuestionSpec> questions;
    private List<ScoringTopicSpec> topics;
}
