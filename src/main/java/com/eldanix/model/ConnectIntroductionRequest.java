/*
 * JPA entity that records one introduction request between two typed subjects in a workspace. Each
 * side is stored as a type string of at most 16 characters plus a CHAR(36) UUID. The request's
 * state is held in a free-text status column, and the class constants give its allowed values.
 * Only Lombok getters and setters are generated, so instances come from the implicit no-argument
 * constructor and are filled field by field.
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

/**
 * Introduction request from subject A to subject B within a workspace.
 */
@Getter
@Setter
@Entity
@Table(name = "connect_introduction_request")
public class ConnectIntroductionRequest {

	/**
	 * Each value fits the 16-character limit on the status column; the column itself accepts any
	 * string.
	 */
	public static final String STATUS_A_INTERESTED = "A_INTERESTED";
	public static final String STATUS_MUTUAL = "MUTUAL";
	public static final String STATUS_DECLINED = "DECLINED";
	public static final String STATUS_WITHDRAWN = "WITHDRAWN";

	/**
	 * Unlike Comment, the id has no default, so the caller must assign it before persisting.
	 */
	@Id
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(columnDefinition = "CHAR(36)", nullable = false)
	private UUID id;

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
	private UUID workspaceId;

	@Column(name = "from_subject_type", nullable = false, length = 16)
	private String fromSubjectType;

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "from_subject_id", columnDefinition = "CHAR(36)", nullable = false)
	private UUID fromSubjectId;

	@Column(name = "to_subject_type", nullable = false, length = 16)
	private String toSubjectType;

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "to_subject_id", columnDefinition = "CHAR(36)", nullable = false)
	private UUID toSubjectId;

	/** A_INTERESTED = A asked, waiting for B. MUTUAL = both see each other. DECLINED = B said no. WITHDRAWN = A cancelled. */
	@Column(nullable = false, length = 16)
	private String status;

	/** Optional short justification / context for the introduction ask. */
	@Column(name = "grounds", length = 1000)
	private String grounds;

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "initiated_by_user_id", columnDefinition = "CHAR(36)")
	private UUID initiatedByUserId;

	/**
	 * Nullable, as are respondedAt and initiatedByUserId, so a pending request can leave them
	 * empty.
	 */
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(name = "decided_by_user_id", columnDefinition = "CHAR(36)")
	private UUID decidedByUserId;

	@Column(name = "responded_at")
	private Date respondedAt;

	/**
	 * Both timestamps are non-null and have no default, so they must be set before saving.
	 */
	@Column(name = "created_at", nullable = false)
	private Date createdAt;

	@Column(name = "updated_at", nullable = false)
	private Date updatedAt;
}
