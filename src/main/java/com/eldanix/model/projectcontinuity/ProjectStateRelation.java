/*
 * Maps one row of project_state_relation, a directed link from a source item to a target item.
 * Each row carries a relation label, an optional confidence, review and lifecycle statuses and an
 * optional validity window. Lombok generates every getter and setter. No id or timestamp is
 * generated, so callers fill every value before saving.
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
@Table(name = "project_state_relation")
@Getter
@Setter
public class ProjectStateRelation {
	/**
	 * Assigned by the caller, since no generator is declared; stored as the 36-character text of
	 * the UUID rather than binary.
	 */
	@Id
	@JdbcTypeCode(Types.CHAR)
	@Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
	private UUID id;

	/**
	 * Both project keys are nullable and nothing here requires either one, so a row may be scoped
	 * by the UUID, the network string, or neither.
	 */
	@JdbcTypeCode(Types.CHAR)
	@Column(name = "project_id", columnDefinition = "CHAR(36)")
	private UUID projectId;

	@Column(name = "project_network_id", length = 255)
	private String projectNetworkId;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "source_item_id", nullable = false, columnDefinition = "CHAR(36)")
	private UUID sourceItemId;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "target_item_id", nullable = false, columnDefinition = "CHAR(36)")
	private UUID targetItemId;

	@Column(name = "relation", nullable = false, length = 32)
	private String relation;

	/**
	 * Boxed so that a missing score stays null instead of becoming 0.0.
	 */
	@Column(name = "confidence")
	private Double confidence;

	@Column(name = "source_label", nullable = false, length = 32)
	private String sourceLabel;

	@Column(name = "verification_status", length = 32)
	private String verificationStatus;

	@Column(name = "review_status", nullable = false, length = 32)
	private String reviewStatus;

	/**
	 * A JSON list of evidence ids held as a plain string; this class neither parses nor checks it,
	 * so callers serialize and read it themselves.
	 */
	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "support_evidence_ids_json", columnDefinition = "TEXT")
	private String supportEvidenceIdsJson;

	/**
	 * Required and at most 64 characters; nothing in this class derives it from the other fields.
	 */
	@Column(name = "fingerprint", nullable = false, length = 64)
	private String fingerprint;

	/**
	 * Both bounds are nullable, so a window may be open at either end; no ordering between them is
	 * enforced here.
	 */
	@Column(name = "valid_from")
	private Date validFrom;

	@Column(name = "valid_to")
	private Date validTo;

	@Column(name = "status", nullable = false, length = 32)
	private String status;

	@Column(name = "superseded_at")
	private Date supersededAt;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "created_by", columnDefinition = "CHAR(36)")
	private UUID createdBy;

	/**
	 * Neither timestamp is filled automatically, and both columns are non-null, so they must be
	 * set before insert.
	 */
	@Column(name = "created_at", nullable = false)
	private Date createdAt;

	@Column(name = "updated_at", nullable = false)
	private Date updatedAt;
}
