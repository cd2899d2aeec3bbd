/*
 * Stores one change to a single section of a video's generated summary. The section can be hidden,
 * its text body replaced, or its bullet items replaced. The row records the editor and the edit
 * time.
 */
package com.eldanix.model.meetingsummary;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Per-section override row for a video's AI-generated summary.
 */
@Getter
@Setter
@Entity
@Table(name = "meeting_summary_override")
public class MeetingSummaryOverride {

    /**
     * Section names are stored as these lowercase strings; the section column is a plain
     * 32-character string, so nothing in the mapping rejects other values.
     */
    public static final String SECTION_OVERVIEW = "overview";
    public static final String SECTION_TOPICS = "topics";
    public static final String SECTION_DECISIONS = "decisions";
    public static final String SECTION_ACTIONS = "actions";
    public static final String SECTION_HIGHLIGHTS = "highlights";
    public static final String SECTION_NOTES = "notes";

    /**
     * A random UUID is assigned at construction; video and section are ordinary columns, so
     * nothing in this mapping limits a video to one row per section.
     */
    @Id
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID videoId;

    @Column(name = "section", nullable = false, length = 32)
    private String section;

    // Soft-hide: when true the section is hidden; the data is kept.
    @Column(name = "hidden", nullable = false)
    @org.hibernate.annotations.ColumnDefault("false")
    private boolean hidden = false;

    // Body-only edit
    @Column(name = "body", columnDefinition = "TEXT")
    private String body;

    // Bullet-list edit
    @Column(name = "items", columnDefinition = "TEXT")
    private String items;

    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "edited_by", columnDefinition = "CHAR(36)")
    private UUID editedBy;

    /**
     * Defaults to construction time and, unlike editedBy, may not be null.
     */
    @Column(name = "edited_at", nullable = false)
    private Date editedAt = new Date();

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();
}
