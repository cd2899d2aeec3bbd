package com.eldanix.service.meetinganalysis;

import java.util.LinkedHashMap;
import java.util.Map;

import com.eldanix.service.meetinganalysis.ai.MeetingAnalysisStage;
import com.eldanix.service.meetinganalysis.ai.StageModelConfig;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the meeting analysis (V2). The top-level values are the defaults
 * of every stage; {@code stages.<key>} overrides them for one stage, keyed by
 * {@link MeetingAnalysisStage#propertyKey()}.
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "meeting.analysis.v2")
public class MeetingAnalysisProperties {

    /** Master switch of the V2 analysis. */
    private boolean enabled = false;

    private String provider;
    /** Wire protocol: CHAT or RESPONSES. */
    private String protocol = "CHAT";
    private String model;
    private String endpoint;
    private String apiKey;
    private Integer maxOutputTokens;
    private String reasoningEffort;
    private String verbosity;
    private boolean supportsReasoning = false;
    private boolean supportsVerbosity = false;
    private Boolean store;
    private int connectTimeoutMs = 10_000;
    private int readTimeoutMs = 180_000;
    private int maxAttempts = 2;

    /** Per-stage overrides; a blank value falls back to the default above. */
    private Map<String, Stage> stages = new LinkedHashMap<>();

    /** The settings a stage is called with: its own values over the defaults. */
    public StageModelConfig configFor(MeetingAnalysisStage stage) {
        Stage s = stage == null ? null : stages.get(stage.propertyKey());
        if (s == null) {
            s = new Stage();
        }
        return new StageModelConfig(
                pick(s.getProvider(), provider),
                pick(s.getProtocol(), protocol),
                pick(s.getModel(), model),
                pick(s.getEndpoint(), endpoint),
                pick(s.getApiKey(), apiKey),
                s.getMaxOutputTokens() != null ? s.getMaxOutputTokens() : maxOutputTokens,
                pick(s.getReasoningEffort(), reasoningEffort),
                pick(s.getVerbosity(), verbosity),
                s.getSupportsReasoning() != null ? s.getSupportsReasoning() : supportsReasoning,
                s.getSupportsVerbosity() != null ? s.getSupportsVerbosity() : supportsVerbosity,
                s.getStore() != null ? s.getStore() : store,
                s.getConnectTimeoutMs() != null ? s.getConnectTimeoutMs() : connectTimeoutMs,
                s.getReadTimeoutMs() != null ? s.getReadTimeoutMs() : readTimeoutMs,
                s.getMaxAttempts() != null ? s.getMaxAttempts() : maxAttempts);
    }

    /** Switched on, and the extraction stage has everything a call needs. */
    public boolean canRun() {
        return enabled && configFor(MeetingAnalysisStage.EXTRACTION).isUsable();
    }

    private static String pick(String own, String fallback) {
        return own == null || own.isBlank() ? fallback : own;
    }

    @Getter
    @Setter
    public static class Stage {
        private String provider;
        private String protocol;
        private String model;
        private String endpoint;
        private String apiKey;
        private Integer maxOutputTokens;
        private String reasoningEffort;
        private String verbosity;
        private Boolean supportsReasoning;
        private Boolean supportsVerbosity;
        private Boolean store;
        private Integer connectTimeoutMs;
        private Integer readTimeoutMs;
        private Integer maxAttempts;
    }
}
