/*
 * Records the heavy-analysis status of one meeting recording. The video id is the primary key, so
 * each video has at most one row. Alongside the status it keeps who started the run, its start and
 * finish times and a short failure reason.
 */
package com.eldanix.model.heavyanalysis;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "meeting_heavy_analysis_state")
public class MeetingHeavyAnalysisState {

    public static final String STATUS_NOT_STARTED = "NOT_STARTED";
    public static final String STATUS_RUNNING = "RUNNING";
    public static final String STATUS_READY = "READY";
    public static final String STATUS_FAILED = "FAILED";

    @Id
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID videoId;

    /**
     * Holds one of the STATUS_ constants above; it is not nullable and has no field default, so it
     * must be set before the row is saved.
     */
    @Column(name = "status", nullable = false, length = 32)
    private String status;

    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "started_by", columnDefinition = "CHAR(36)")
    private UUID startedBy;

    @Column(name = "started_at")
    private Date startedAt;

    @Column(name = "finished_at")
    private Date finishedAt;

    @Column(name = "failure_reason", length = 64)
    private String failureReason;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    /**
     * Set when the object is constructed; nothing in this class refreshes it on later saves.
     */
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
