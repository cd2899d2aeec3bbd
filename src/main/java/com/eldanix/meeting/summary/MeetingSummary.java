/*
 * JPA entity holding one stored meeting summary per video, keyed by the video id, along with where
 * the text came from and when the row was created and updated.
 */
package com.eldanix.meeting.summary;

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

@Entity
@Table(name = "meeting_summary")
@Getter
@Setter
public class MeetingSummary {

    /**
     * Values for the source column, which holds at most 16 characters.
     */
    public static final String SOURCE_AI = "AI";
    public static final String SOURCE_NEIGHBOUR = "NEIGHBOUR";

    /**
     * Stored as 36-character text, the hyphenated UUID form.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID videoId;

    @Column(name = "summary", columnDefinition = "TEXT", nullable = false)
    private String summary;

    @Column(name = "source", length = 16)
    private String source;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
