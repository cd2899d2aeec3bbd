/*
 * Maps one row of project_state_transition, a link from a predecessor item to a successor item.
 * Each row holds a relation name, a short ground label with its required supporting text, and an
 * optional shared object and purpose. It also references the video, recording and runs it came
 * from. Review fields record who reviewed the row and when, beside required review and lifecycle
 * statuses.
 */
package com.eldanix.model.projectcontinuity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "project_state_transition")
@Getter
@Setter
public class ProjectStateTransition {
	@Id
	@JdbcTypeCode(Types.CHAR)
	@Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
	private UUID id;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "project_id", columnDefinition = "CHAR(36)")
	private UUID projectId;

	@Column(name = "project_network_id", length = 255)
	private String projectNetworkId;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "workspace_id", columnDefinition = "CHAR(36)")
	private UUID workspaceId;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "activity_thread_id", columnDefinition = "CHAR(36)")
	private UUID activityThreadId;

	/**
	 * Both ends are required; nothing in this mapping stops a predecessor from equalling its
	 * successor or the same pair from being stored twice.
	 */
	@JdbcTypeCode(Types.CHAR)
	@Column(name = "predecessor_item_id", nullable = false, columnDefinition = "CHAR(36)")
	private UUID predecessorItemId;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "successor_item_id", nullable = false, columnDefinition = "CHAR(36)")
	private UUID successorItemId;

	@Column(name = "relation", nullable = false, length = 32)
	private String relation;

	/**
	 * A short label capped at 48 characters, while groundingText keeps the full supporting text in
	 * an unbounded TEXT column and is also required.
	 */
	@Column(name = "ground", nullable = false, length = 48)
	private String ground;

	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "grounding_text", nullable = false, columnDefinition = "TEXT")
	private String groundingText;

	/**
	 * Capped at 1000 characters as a VARCHAR, whereas sharedPurpose and modelReason use TEXT with
	 * no length limit here.
	 */
	@Column(name = "shared_object", length = 1000)
	private String sharedObject;

	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "shared_purpose", columnDefinition = "TEXT")
	private String sharedPurpose;

	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "model_reason", columnDefinition = "TEXT")
	private String modelReason;

	/**
	 * JSON text of finding ids kept as a raw string, with no parsing or checking in this class.
	 */
	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "support_finding_ids_json", columnDefinition = "TEXT")
	private String supportFindingIdsJson;

	/**
	 * Optional references, each stored as 36-character UUID text; none is a mapped JPA
	 * association, so loading a transition never loads these rows.
	 */
	@JdbcTypeCode(Types.CHAR)
	@Column(name = "video_id", columnDefinition = "CHAR(36)")
	private UUID videoId;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "recording_id", columnDefinition = "CHAR(36)")
	private UUID recordingId;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "analysis_run_id", columnDefinition = "CHAR(36)")
	private UUID analysisRunId;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "continuity_run_id", columnDefinition = "CHAR(36)")
	private UUID continuityRunId;

	@Column(name = "occurred_at")
	private Date occurredAt;

	@Column(name = "confidence")
	private Double confidence;

	@Column(name = "source_label", nullable = false, length = 32)
	private String sourceLabel;

	@Column(name = "review_status", nullable = false, length = 32)
	private String reviewStatus;

	@Column(name = "status", nullable = false, length = 32)
	private String status;

	@Column(name = "prompt_version", length = 64)
	private String promptVersion;

	/**
	 * reviewedBy and reviewedAt are nullable and have their own setters, so nothing here keeps
	 * them in step with the required reviewStatus.
	 */
	@JdbcTypeCode(Types.CHAR)
	@Column(name = "reviewed_by", columnDefinition = "CHAR(36)")
	private UUID reviewedBy;

	@Column(name = "reviewed_at")
	private Date reviewedAt;

	@Column(name = "created_at", nullable = false)
	private Date createdAt;

	@Column(name = "updated_at", nullable = false)
	private Date updatedAt;
}
