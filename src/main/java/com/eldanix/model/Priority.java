/*
 * A soft-deletable, named and ordered priority entity stored in the priorities table, tied to an
 * owner through a parentType string plus an optional parentId. Lifecycle hooks stamp the creation
 * and update times and fill a null version with 0 before each insert or update. Deletion is
 * recorded by a flag and a timestamp rather than by removing the row.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "priorities")
public class Priority {

	/**
	 * The builder generates a random UUID unless one is supplied, and it is stored as 36-character
	 * text.
	 */
	@Id
	@JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
	@Builder.Default
	private UUID id = UUID.randomUUID();

	/**
	 * parentType is required while parentId may be null.
	 */
	@Column(nullable = false)
	private String parentType;

	@JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
	private UUID parentId;

	@Column(nullable = false)
	private String name;

	@Column(name = "st_icon")
	private String icon;

	@Column(name = "order_index")
	private int orderIndex;

	/**
	 * weight defaults to 0 when built without one.
	 */
	@Column(name = "weight")
	@Builder.Default
	private int weight = 0;

	@Column(name = "is_deleted", nullable = false)
	@ColumnDefault("FALSE")
	@Builder.Default
	private boolean deleted = false;

	// Epoch time marks a record that has not been deleted
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "deleted_at", nullable = false)
	@Builder.Default
	private Date deletedAt = new Date(0);

	private Long version;

	/**
	 * Marked not updatable, so later changes to createdAt are not written back.
	 */
	@Column(nullable = false, updatable = false)
	private Date createdAt;

	@Column(nullable = false)
	private Date updatedAt;

	/**
	 * Both timestamps come from one Date, so a new row starts with createdAt equal to updatedAt.
	 */
	@PrePersist
	public void onCreate() {
		createdAt = new Date();
		updatedAt = createdAt;
		if (version == null)
			version = 0L;
	}

	@PreUpdate
	public void onUpdate() {
		updatedAt = new Date();
		if (version == null)
			version = 0L;
	}

}
