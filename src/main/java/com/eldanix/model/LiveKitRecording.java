/*
 * Persists one room recording or imported meeting video together with what was produced from it:
 * the file with its size and duration, a video, summary and decisions pages, and an action
 * project. It also holds the AI-processing request, the minutes auto-share state and soft-delete
 * fields. isOrganizer is the only logic and compares a user with startedBy.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A recording of a LiveKit room (room composite egress) or an imported meeting video.
 */
@Entity
@Table(name = "livekit_recordings")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LiveKitRecording {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "calendar_event_id", columnDefinition = "CHAR(36)")
    private UUID calendarEventId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "started_by", columnDefinition = "CHAR(36)")
    private UUID startedBy;

    @Column(name = "started_reason", length = 64)
    private String startedReason;

    /**
     * egressId is a free string of up to 255 characters, and no constraint makes it unique.
     */
    @Column(name = "egress_id", length = 255)
    private String egressId;

    @Column(name = "status", length = 32)
    private String status;

    @Column(name = "file_url", length = 1024)
    private String fileUrl;

    /**
     * fileSizeBytes and durationSec are nullable Longs, so an unknown size or length stays null
     * rather than 0.
     */
    @Column(name = "file_size_bytes")
    private Long fileSizeBytes;

    @Column(name = "duration_sec")
    private Long durationSec;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)")
    private UUID sourceAttachmentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "summary_page_id", columnDefinition = "CHAR(36)")
    private UUID summaryPageId;

    @Column(name = "summary_page_state", length = 64)
    private String summaryPageState;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "decisions_page_id", columnDefinition = "CHAR(36)")
    private UUID decisionsPageId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "action_project_id", columnDefinition = "CHAR(36)")
    private UUID actionProjectId;

    /**
     * Primitive booleans in required columns start false unless the caller sets them.
     */
    @Column(name = "ai_processing_requested", nullable = false)
    private boolean aiProcessingRequested;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "ai_processing_requested_by", columnDefinition = "CHAR(36)")
    private UUID aiProcessingRequestedBy;

    // Read and written by MeetingMinutesShareStore through SQL.
    @Column(name = "minutes_auto_share", nullable = false)
    private boolean minutesAutoShare;

    @Column(name = "minutes_auto_shared_at")
    private Date minutesAutoSharedAt;

    /**
     * A soft-delete flag, recorded together with deletedAt and deletedBy. Nothing in this entity
     * filters deleted rows out of queries.
     */
    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    @Column(name = "deleted_at")
    private Date deletedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "deleted_by", columnDefinition = "CHAR(36)")
    private UUID deletedBy;

    @Column(name = "started_at")
    private Date startedAt;

    @Column(name = "ended_at")
    private Date endedAt;

    /**
     * This column is required and has no builder default, so the caller must supply it.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    /** The user who started the recording counts as its organizer. */

    public boolean isOrganizer(UUID userId) {

        // A null argument returns false, and a null startedBy also gives false, because equals on
        // a UUID is false for null. Example: with startedBy = u1, isOrganizer(u1) is true, while
        // isOrganizer(u2) and isOrganizer(null) are false.
        return userId != null && userId.equals(startedBy);

    }
}
