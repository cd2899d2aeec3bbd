/*
 * Holds one depth-triage result per video, with the verdict, score, reasons, summary, and tasks
 * and signals kept as raw JSON text.
 */
package com.eldanix.model.triage;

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

/**
 * Triagem de profundidade de um video: decide se a reuniao vale a analise
 * profunda.
 *
 * <p>{@code videoId} e PK (uma linha por video). Status:
 * {@value #STATUS_SKIPPED}, {@value #STATUS_READY} ou {@value #STATUS_FAILED}.
 */
@Entity
@Table(name = "meeting_triage")
@Getter
@Setter
public class MeetingTriage {

    public static final String STATUS_SKIPPED = "SKIPPED";
    public static final String STATUS_READY = "READY";
    public static final String STATUS_FAILED = "FAILED";

    /**
     * The key is not generated, so a caller must set videoId before saving, and there can be only
     * one row per video; it is mapped with SqlTypes.UUID rather than as CHAR(36) text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.UUID)
    @Column(name = "video_id", nullable = false)
    private UUID videoId;

    @Column(name = "status", nullable = false, length = 32)
    private String status;

    /**
     * worthDeepAnalysis and score are boxed, so they can stay null when no verdict was recorded
     * instead of reading as false or zero.
     */
    @Column(name = "worth_deep_analysis")
    private Boolean worthDeepAnalysis;

    @Column(name = "score")
    private Integer score;

    @Column(name = "reasons", columnDefinition = "text")
    private String reasons;

    @Column(name = "summary", columnDefinition = "text")
    private String summary;

    @Column(name = "tasks_json", columnDefinition = "text")
    private String tasksJson;

    @Column(name = "signals_json", columnDefinition = "text")
    private String signalsJson;

    @Column(name = "model", length = 128)
    private String model;

    @Column(name = "failure_reason", length = 128)
    private String failureReason;

    /**
     * Neither timestamp has a default here, so callers must fill both.
     */
    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
