/*
 * Maps one row of project_success_criterion, a titled goal for a project that may be linked to a
 * value profile. It carries a metric type, a numeric or text target, a unit and a due date, plus
 * source, confirmation and lifecycle statuses. Lombok generates accessors, and the id and
 * timestamps are set by callers before saving.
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
@Table(name = "project_success_criterion")
@Getter
@Setter
public class ProjectSuccessCriterion {
	@Id
	@JdbcTypeCode(Types.CHAR)
	@Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
	private UUID id;

	/**
	 * Optional link to a value profile, stored as a bare UUID column rather than a mapped
	 * association.
	 */
	@JdbcTypeCode(Types.CHAR)
	@Column(name = "value_profile_id", columnDefinition = "CHAR(36)")
	private UUID valueProfileId;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "project_id", columnDefinition = "CHAR(36)")
	private UUID projectId;

	@Column(name = "project_network_id", length = 255)
	private String projectNetworkId;

	@Column(name = "title", nullable = false, length = 1000)
	private String title;

	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "description", columnDefinition = "TEXT")
	private String description;

	/**
	 * Required, yet both target fields below are nullable, so a criterion may hold a number, a
	 * text, both or neither; nothing here ties the target kind to the metric type.
	 */
	@Column(name = "metric_type", nullable = false, length = 32)
	private String metricType;

	@Column(name = "target_value")
	private Double targetValue;

	@Column(name = "target_text", length = 2000)
	private String targetText;

	@Column(name = "unit", length = 128)
	private String unit;

	@Column(name = "due_at")
	private Date dueAt;

	@Column(name = "source_label", nullable = false, length = 32)
	private String sourceLabel;

	/**
	 * confirmationStatus and status are separate required columns, and each has its own setter, so
	 * they can change on their own.
	 */
	@Column(name = "confirmation_status", nullable = false, length = 32)
	private String confirmationStatus;

	@Column(name = "status", nullable = false, length = 32)
	private String status;

	@JdbcTypeCode(Types.CHAR)
	@Column(name = "created_by", columnDefinition = "CHAR(36)")
	private UUID createdBy;

	/**
	 * Neither timestamp is set automatically, and both are non-null, so callers fill them before
	 * insert.
	 */
	@Column(name = "created_at", nullable = false)
	private Date createdAt;

	@Column(name = "updated_at", nullable = false)
	private Date updatedAt;
}
