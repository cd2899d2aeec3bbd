/*
 * Maps one row of project_state_snapshot, a whole project state stored as JSON text as of a given
 * moment. The state is tagged with a version number, a last sequence number and a hash, and may be
 * tied to a workspace and an activity thread. Lombok supplies accessors, and the id and every
 * timestamp come from the caller.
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
@Table(name = "project_state_snapshot")
@Getter
@Setter
public class ProjectStateSnapshot {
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

	/**
	 * Boxed Long, so a Java null is possible, but the column is non-null and the row cannot be
	 * written until both counters are set.
	 */
	@Column(name = "version_no", nullable = false)
	private Long versionNo;

	@Column(name = "last_sequence_no", nullable = false)
	private Long lastSequenceNo;

	@Column(name = "as_of", nullable = false)
	private Date asOf;

	/**
	 * One TEXT column with no length cap; snapshotHash is not computed from it here, so any
	 * agreement between the two rests on the caller.
	 */
	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "snapshot_json", nullable = false, columnDefinition = "TEXT")
	private String snapshotJson;

	@Column(name = "snapshot_hash", nullable = false, length = 64)
	private String snapshotHash;

	@Column(name = "status", nullable = false, length = 32)
	private String status;

	@Column(name = "created_at", nullable = false)
	private Date createdAt;

	@Column(name = "updated_at", nullable = false)
	private Date updatedAt;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "activity_thread_id", columnDefinition = "CHAR(36)")
	private UUID activityThreadId;
}
