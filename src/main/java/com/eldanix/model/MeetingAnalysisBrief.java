/*
 * Holds the AI-written summary of one video from one analysis run: an executive summary, sections
 * and highlighted finding ids as JSON text, plus language and prompt version. Each row carries a
 * status from the three constants. The index on video_id, status and created_at fits looking up a
 * video's briefs by status in creation order. No field has a default, so the caller supplies id,
 * status and timestamps.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Synthèse structurée IA d'un média vidéo.
 */
@Entity
@Table(name = "meeting_analysis_brief", indexes = {
        @Index(name = "idx_meeting_analysis_brief_video", columnList = "video_id, status, created_at")
})
@Getter
@Setter
public class MeetingAnalysisBrief {

    // Plain strings in the status column; the column does not restrict it to these values.
    public static final String STATUS_CURRENT = "CURRENT";
    public static final String STATUS_SUPERSEDED = "SUPERSEDED";
    public static final String STATUS_FAILED = "FAILED";

    // No generator: the id must be set before saving.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID videoId;

    // Optional, unlike videoId and analysisRunId, which are required.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "recording_id", columnDefinition = "CHAR(36)")
    private UUID recordingId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID analysisRunId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "transcript_revision_id", columnDefinition = "CHAR(36)")
    private UUID transcriptRevisionId;

    @Column(length = 16)
    private String language;

    // Required and unbounded TEXT, while sectionsJson is also required.
    @Column(name = "executive_summary", columnDefinition = "TEXT", nullable = false)
    private String executiveSummary;

    /** JSON de sections structurées. */
    @Column(name = "sections_json", columnDefinition = "TEXT", nullable = false)
    private String sectionsJson;

    /** JSON des identifiants de findings mis en avant. */
    @Column(name = "highlighted_finding_ids_json", columnDefinition = "TEXT")
    private String highlightedFindingIdsJson;

    // Length 32 fits every status constant.
    @Column(nullable = false, length = 32)
    private String status;

    @Column(name = "prompt_version", length = 64)
    private String promptVersion;

    // Nullable; nothing here sets it when the status changes.
    @Column(name = "superseded_at")
    private Date supersededAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
