/*
 * Keeps one row for each media output to produce from a source attachment of a video, with its
 * status, outcome, attempt count, next retry time, last error and lifecycle times. Ids are held as
 * 36-character strings, not UUID objects, and nothing is defaulted, so the caller must set id,
 * status and both timestamps before saving.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * File de travaux pour produire et retenter chaque livrable média.
 */
@Entity
@Table(name = "media_artifact_tasks")
@Getter
@Setter
public class MediaArtifactTask {

    /**
     * No generator: the id must be assigned before persisting.
     */
    @Id
    @Column(length = 36, nullable = false)
    private String id;

    @Column(name = "video_id", length = 36, nullable = false)
    private String videoId;

    @Column(name = "source_attachment_id", length = 36, nullable = false)
    private String sourceAttachmentId;

    @Column(name = "artifact_type", length = 48, nullable = false)
    private String artifactType;

    @Column(length = 32, nullable = false)
    private String status;

    @Column(length = 48)
    private String outcome;

    /**
     * A primitive int, so it starts at 0 and can never be null.
     */
    @Column(name = "attempt_count", nullable = false)
    private int attemptCount;

    @Column(name = "next_attempt_at")
    private Date nextAttemptAt;

    @Column(name = "last_error_category", length = 64)
    private String lastErrorCategory;

    /**
     * The column holds at most 1024 characters.
     */
    @Column(name = "last_error_message", length = 1024)
    private String lastErrorMessage;

    @Column(name = "dependency_reason", length = 255)
    private String dependencyReason;

    @Column(name = "started_at")
    private Date startedAt;

    @Column(name = "completed_at")
    private Date completedAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    public UUID videoUuid() {
        // UUID.fromString throws if videoId is null or not a valid UUID string.
        return UUID.fromString(videoId);
    }
}
