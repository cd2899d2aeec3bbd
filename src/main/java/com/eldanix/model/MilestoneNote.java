/*
 * JPA entity for a text note attached to a milestone, stored in the milestone_status_notes table.
 * Each note holds both the milestone id and the project id, each as a 36-character text UUID. It
 * also records timestamps for creation, update and soft deletion.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "milestone_status_notes")
@Getter
@Setter
public class MilestoneNote {

    /**
     * With no builder, the initializer runs on every new instance, so each note gets a random id
     * before it is saved.
     */
    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "milestone_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID milestoneId;

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID projectId;

    @Column(name = "note", columnDefinition = "TEXT", nullable = false)
    private String note;

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "author_id", columnDefinition = "CHAR(36)")
    private UUID authorId;

    /**
     * Nothing here sets this value, so the caller must fill it before persisting or the non-null
     * column rejects the insert.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    private boolean deleted = false;

    /**
     * Nullable, and kept alongside the deleted flag, which only says whether the note is deleted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at")
    private Date deletedAt;
}
