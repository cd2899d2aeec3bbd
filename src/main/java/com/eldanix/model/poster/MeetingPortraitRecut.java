package com.eldanix.model.poster;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Poster Re-cut — a re-cut of an existing meeting poster
 * ({@link MeetingPoster}), keyed by the attachment it was generated from.
 */
@Getter
@Setter
@Entity
@Table(name = "meeting_portrait_recuts",
        indexes = @Index(name = "idx_meeting_portrait_recut_source",
                columnList = "source_attachment_id"))
public class MeetingPortraitRecut {

    /**
     * The id is generated in Java at construction. Lookups by source_attachment_id use the index
     * declared on the table.
     */
    @Id
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    /** The poster attachment this recut was generated from. */
    @org.hibernate.annotations.JdbcTypeCode(org.hibernate.type.SqlTypes.CHAR)
    @Column(name = "source_attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID sourceAttachmentId;

    /** Recut generation number. */
    @Column(name = "generation", nullable = false)
    private Integer generation;

    /** Number of portraits dropped for this generation. */
    @Column(name = "dropped_portraits")
    private Integer droppedPortraits;

    /**
     * Set when the Java object is constructed, not at insert time. Rows loaded from the database
     * carry their stored value instead.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();
}
