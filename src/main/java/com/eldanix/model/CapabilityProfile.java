/*
 * Maps one row of capability_profile through JPA: a workspace-scoped record whose subjectType, one
 * of the constants below, says what kind of subject subjectId refers to, with a separate publicId
 * and an optional headline.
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
 * A workspace-scoped profile of one person or organization, holding the
 * headline; its structured entries are {@link CapabilityItem}s.
 */
@Entity
@Table(name = "capability_profile")
@Getter
@Setter
public class CapabilityProfile {

    public static final String SUBJECT_PERSON = "PERSON";
    public static final String SUBJECT_ORG = "ORG";

    /**
     * No value is generated, so the caller assigns both id and publicId before persisting; they
     * are separate columns.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    @Column(name = "subject_type", nullable = false, length = 16)
    private String subjectType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "subject_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID subjectId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "public_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID publicId;

    /**
     * The headline is the only nullable content column, capped at 500 characters; both timestamps
     * below are required and have no default.
     */
    @Column(length = 500)
    private String headline;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
