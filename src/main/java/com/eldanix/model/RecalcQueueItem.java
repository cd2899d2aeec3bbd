/*
 * Maps a row of recalc_queue holding a required workspace id, a creation time and an optional
 * processing time. Lombok @Data supplies accessors, equals, hashCode and toString over all fields.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.Data;

@Entity
@Table(name = "recalc_queue")
@Data
public class RecalcQueueItem {

    /**
     * Hibernate generates the UUID on persist, so it is null before then; updatable=false keeps it
     * fixed afterward.
     */
    @jakarta.persistence.Id
    @jakarta.persistence.GeneratedValue
    @org.hibernate.annotations.UuidGenerator
    @org.hibernate.annotations.JdbcTypeCode(java.sql.Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true, updatable = false)
    private UUID id;

    @org.hibernate.annotations.JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "workspace_id", nullable = false)
    private UUID workspaceId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    @org.hibernate.annotations.CreationTimestamp
    private Date createdAt;

    /**
     * Null until a caller sets it; no callback in this class fills it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "processed_at")
    private Date processedAt;
}
