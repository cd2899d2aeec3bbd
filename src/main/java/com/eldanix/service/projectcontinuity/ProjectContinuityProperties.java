package com.eldanix.service.projectcontinuity;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Настройки контура непрерывности проекта. По умолчанию модуль выключен, а теневой режим включён.
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "project.continuity")
public class ProjectContinuityProperties {

    /** Глобальный выключатель модуля. false — контур не работает вовсе. */
    private boolean enabled = false;

    /** Теневой режим. */
    private boolean shadow = true;

    /** Запускать контур автоматически после завершения встречи. */
    private boolean autoRunAfterMeeting = false;

    /** Автоматически предлагать связи встреча ↔ проект. */
    private boolean autoSuggestProjectLinks = true;

    /** Требовать подтверждения человеком привязки к проекту. */
    private boolean requireHumanProjectConfirmation = true;

    private boolean requireHumanDeltaApply = true;

    /** Портфельное сравнение проектов. */
    private boolean portfolioEnabled = false;

    /** Федеративный слой. */
    private boolean federationEnabled = false;

    /** Сколько кандидатов-проектов рассматривается за раз. */
    private int maxCandidateProjects = 12;

    /** Сколько единиц состояния передаётся на один проект. */
    private int maxStateItemsPerProjectInput = 200;

    /** Ниже этого эмбеддинг-сходства кандидат не рассматривается. */
    private double candidateEmbeddingFloor = 0.45;

    /** Порог предложения связи «высокая уверенность». */
    private double highSuggestionThreshold = 0.82;

    /** Порог «средняя уверенность — на ручную проверку». */
    private double reviewSuggestionThreshold = 0.62;

    /** Стадии по ключу. Пустая модель = стадия не сконфигурирована. */
    private Map<String, Stage> stages = new LinkedHashMap<>();

    /** Разрешён ли запуск стадии: модуль включён и у стадии задана модель. */
    public boolean stageReady(final String stageKey) {
        // With the module switched off no stage counts as ready, whatever the stage map holds.
        if (!enabled) {
            return false;
        }
        // Keys are looked up exactly as given; an unknown key yields null and so "not ready".
        final Stage stage = stages.get(stageKey);
        // A missing stage, a null model and a blank model all count as not configured, so a stage
        // entry with only whitespace in its model never runs.
        return stage != null && stage.getModel() != null && !stage.getModel().isBlank();
    }

    @Getter
    @Setter
    public static class Stage {
        private String model;
        /**
         * May be null when it is not set in configuration.
         */
        private Integer maxOutputTokens;

    }

}
