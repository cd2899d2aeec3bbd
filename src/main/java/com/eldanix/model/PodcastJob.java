/*
 * JPA entity tracking one podcast generation run for a page and a user. It holds a status string
 * and integer progress, the resulting audio attachment and its duration, the title and HTML input,
 * and any error text. Unlike Pin, jobId has no default, so it must be set before persisting.
 * createdAt and updatedAt are non-null columns that this class leaves unfilled.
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

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "podcast_job")
public class PodcastJob {

	@Id
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "job_id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
	private UUID jobId;

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "page_id", columnDefinition = "CHAR(36)", nullable = false)
	private UUID pageId;

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
	private UUID userId;

	@Column(name = "status", nullable = false)
	private String status;

	/**
	 * Primitive int, so a new job starts at 0 rather than null, matching the non-null column.
	 */
	@Column(name = "progress", nullable = false)
	private int progress;

	@Column(name = "message")
	private String message;

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "audio_attachment_id", columnDefinition = "CHAR(36)")
	private UUID audioAttachmentId;

	/** Audio attachment being replaced. */
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "previous_audio_attachment_id", columnDefinition = "CHAR(36)")
	private UUID previousAudioAttachmentId;

	/**
	 * Boxed Double so the column can hold null, unlike progress.
	 */
	@Column(name = "duration_seconds")
	private Double durationSeconds;

	/** JSON of voice config used for this run (optional). */
	@Column(name = "voice_config_json", columnDefinition = "TEXT")
	private String voiceConfigJson;

	@Column(name = "title", columnDefinition = "TEXT")
	private String title;

	@Column(name = "content_html", columnDefinition = "TEXT")
	private String contentHtml;

	@Column(name = "error_message", columnDefinition = "TEXT")
	private String errorMessage;

	@Column(name = "created_at", nullable = false)
	private Date createdAt;

	@Column(name = "updated_at", nullable = false)
	private Date updatedAt;
	
}
