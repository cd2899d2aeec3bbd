/*
 * Topic record made with the Lombok builder or from JSON; unknown JSON keys are skipped, so extra
 * client fields do not make deserialization fail.
 */
package com.eldanix.payload.request;

import com.eldanix.forms.learning.FormTopicMaterial;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Тема вопросов формы: id, заголовок и материал для повторения.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScoringTopicSpec {
    private String id;
    private String title;
    private FormTopicMaterial material;
}
