package com.eldanix.payload.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * Настройки оценки формы. Неизвестные поля при десериализации игнорируются.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormScoringConfigRequest {

    /** Оценка включена. */
    private boolean enabled;

    /** Процент правильных ответов, необходимый для зачёта. */
    private Integer passPercent;

    /** Показать респонденту результат. */
    private Boolean revealToRespondent;

    /** Политика повторного прохождения. */
    private String retakePolicy;

    /** Оцениваемые вопросы. */
    private List<ScoringQuestionSpec> questions;

    /** Темы вопросов. */
    private List<ScoringTopicSpec> topics;
}
