/*
 * Maps one abuse report: what was reported through targetType and targetId, the reason and status
 * as enum names, optional reporter details and the user who filed it. Builders give a random UUID
 * id, and Hibernate fills createdAt once, when the row is inserted.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * An abuse report about a page, attachment or folder.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "reports")
public class Report {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    /**
     * Both target fields are free text rather than an enum or UUID, so any kind of target and id
     * format fits, with the type limited to 32 characters.
     */
    @Column(length = 32, nullable = false)
    private String targetType;

    @Column(nullable = false)
    private String targetId;

    /**
     * Stored by constant name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32, nullable = false)
    private ReportReason reason;

    private String reporterEmail;

    @Column(columnDefinition = "TEXT")
    private String description;

    private String ip;

    @Column(length = 512)
    private String userAgent;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID createdByUserId;

    /**
     * Non-null with no builder default, so the caller must set a status before saving.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32, nullable = false)
    private ReportStatus status;

    /**
     * Taken from the JVM clock at insert; the updatable flag keeps later saves from rewriting it.
     */
    @CreationTimestamp
    @Column(updatable = false)
    private Date createdAt;
}
