/*
 * JPA entity for the permissions table, recording one access right on a workspace item with
 * optional user and group ids, soft deletion, and a list of access methods stored as text. Lombok
 * generates accessors, both constructors and a builder; the builder keeps the initialisers marked
 * @Builder.Default, so built rows get a fresh random id, deleted false and deletedAt at the epoch.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.JdbcTypeCode;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "permissions")
@Builder
public class Permission {

	/**
	 * The UUID is stored as 36-character text through the CHAR JDBC type rather than as binary.
	 */
	@Id
	@Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
	@JdbcTypeCode(Types.CHAR)
	@Builder.Default
	private UUID id = UUID.randomUUID();

	@Column(columnDefinition = "CHAR(36)", nullable = false)
	@JdbcTypeCode(Types.CHAR)
	private UUID workspaceItemId;

	@Column(columnDefinition = "CHAR(36)")
	@JdbcTypeCode(Types.CHAR)
	private UUID userId;

	@Column(columnDefinition = "CHAR(36)")
	@JdbcTypeCode(Types.CHAR)
	private UUID groupId;

	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private AccessRight accessRight;

	@Enumerated(EnumType.STRING)
	@Column(name = "access_type")
	private AccessType accessType;

	private Long version;

	@Builder.Default
	@Column(name = "is_deleted", nullable = false)
	@ColumnDefault("FALSE")
	private boolean deleted = false;

	/**
	 * The column is non-null, so a row that is not deleted holds the epoch, new Date(0), instead
	 * of null.
	 */
	@Builder.Default
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "deleted_at", nullable = false)
	private Date deletedAt = new Date(0);

	/**
	 * Filled by Hibernate on insert and left out of updates.
	 */
	@Column(nullable = false, updatable = false)
	@CreationTimestamp
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

	/**
	 * Persisted as one TEXT column through AccessMethodListConverter; builder-made rows start with
	 * an empty list.
	 */
	@Builder.Default
	@Column(name = "method_chain", columnDefinition = "TEXT")
	@Convert(converter = AccessMethodListConverter.class)
	private List<AccessMethod> methodChain = new ArrayList<>();
}
