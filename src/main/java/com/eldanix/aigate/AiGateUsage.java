/*
 * Maps one row of the ai_gate_usage table, which records a single gated AI call: who made it,
 * which feature and model, its token and audio counts, the reserved and final cost in micro-USD,
 * and an outcome status. The status and feature constants are the values written into those string
 * columns. The repository's token and money sums count only rows whose status equals STATUS_OK.
 */
package com.eldanix.aigate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "ai_gate_usage")
public class AiGateUsage {

    /**
     * Values for the non-null status column of length 24; every constant here fits. Only OK rows
     * are summed by the repository queries.
     */
    public static final String STATUS_OK = "OK";
    public static final String STATUS_NO_FUNDS = "NO_FUNDS";
    public static final String STATUS_UPSTREAM_ERROR = "UPSTREAM_ERROR";
    public static final String STATUS_LIMIT = "LIMIT";
    public static final String STATUS_PRICE_ABOVE_MAX = "PRICE_ABOVE_MAX";
    public static final String STATUS_FEATURE_DISABLED = "FEATURE_DISABLED";

    /**
     * Values for the feature column, which is limited to 32 characters.
     */
    public static final String FEATURE_ASSISTANT = "ASSISTANT";
    public static final String FEATURE_SMART_PASTE = "SMART_PASTE";
    public static final String FEATURE_EDITOR = "EDITOR";
    public static final String FEATURE_PROMPT = "PROMPT";
    public static final String FEATURE_FLOW = "FLOW";
    public static final String FEATURE_PODCAST = "PODCAST";
    public static final String FEATURE_WIZARD = "WIZARD";
    public static final String FEATURE_PERSON_SEARCH = "PERSON_SEARCH";
    public static final String FEATURE_MEETING_ANALYSIS = "MEETING_ANALYSIS";
    public static final String FEATURE_TRANSCRIPTION = "TRANSCRIPTION";
    public static final String FEATURE_EMBEDDINGS = "EMBEDDINGS";
    public static final String FEATURE_GATE = "GATE";

    /**
     * Every UUID field is stored as 36-character text. The id has no generator, so it must be set
     * before the row is saved.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "installation_id", columnDefinition = "CHAR(36)")
    private UUID installationId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(length = 32)
    private String feature;

    // The model the caller asked for and the model that actually answered.
    @Column(name = "requested_model", length = 128)
    private String requestedModel;

    @Column(name = "answered_model", length = 128)
    private String answeredModel;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(length = 128)
    private String model;

    /**
     * The token counts are nullable. The repository's coalesce turns an empty sum into 0.
     */
    @Column(name = "prompt_tokens")
    private Integer promptTokens;

    @Column(name = "completion_tokens")
    private Integer completionTokens;

    @Column(name = "total_tokens")
    private Integer totalTokens;

    @Column(name = "cached_tokens")
    private Integer cachedTokens;

    @Column(name = "reasoning_tokens")
    private Integer reasoningTokens;

    @Column(name = "audio_seconds")
    private Integer audioSeconds;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "operation_id", columnDefinition = "CHAR(36)")
    private UUID operationId;

    /**
     * Amounts are whole micro-USD in Long, so 1,500,000 means 1.50 USD.
     */
    @Column(name = "reserved_micro_usd")
    private Long reservedMicroUsd;

    @Column(name = "cost_micro_usd")
    private Long costMicroUsd;

    @Column(nullable = false, length = 24)
    private String status;

    @Column(name = "error_text", length = 500)
    private String errorText;

    @Column(name = "tariff_micro_usd_per_m")
    private Long tariffMicroUsdPerMillion;

    @Column(name = "donor_base_micro_usd")
    private Long donorBaseMicroUsd;

    @Column(name = "markup_micro_usd")
    private Long markupMicroUsd;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "markup_rule_id", columnDefinition = "CHAR(36)")
    private UUID markupRuleId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "resource_id", columnDefinition = "CHAR(36)")
    private UUID resourceId;

    @Column(name = "refused_period", length = 16)
    private String refusedPeriod;

    /**
     * Looked up through an Optional-returning repository method, so a key must match at most one
     * row; a second match makes that lookup fail.
     */
    @Column(name = "idempotency_key", length = 128)
    private String idempotencyKey;

    /**
     * Nothing here sets this field. A row with a null createdAt never passes the repository's >=
     * or < time filters.
     */
    @Column(name = "created_at")
    private Date createdAt;
}
