/*
 * Records one scan outcome for an attachment in attachment_scan_events. It ties the outcome to the
 * attachment, an optional version id and an optional actor, and stores the state, engine, threat
 * and optional release details. No field declares a builder default except id, so callers must
 * fill createdAt themselves.
 */
package com.eldanix.model;

import com.eldanix.scan.AttachmentScanState;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "attachment_scan_events")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AttachmentScanEvent {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID attachmentId;

    /**
     * Nullable, unlike attachmentId.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "version_id", columnDefinition = "CHAR(36)")
    private UUID versionId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "actor_id", columnDefinition = "CHAR(36)")
    private UUID actorId;

    /**
     * A primitive long, so it is 0 when the builder leaves it unset.
     */
    @Column(name = "content_version")
    private long contentVersion;

    /**
     * Stored by constant name, matching the scanState column on Attachment.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "scan_state")
    private AttachmentScanState scanState;

    @Column(name = "scan_engine", columnDefinition = "TEXT")
    private String scanEngine;

    @Column(name = "scan_threat", columnDefinition = "TEXT")
    private String scanThreat;

    /**
     * releasedBy and releasedAt are both nullable and are set independently of each other here.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "released_by", columnDefinition = "CHAR(36)")
    private UUID releasedBy;

    @Column(name = "released_at")
    private Instant releasedAt;

    /**
     * Non-null in the schema, but the builder supplies no default, so it must be set before
     * persisting.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;
}
