/*
 * Persists one versioned snapshot of another record in versions_history, keyed by entity type,
 * entity UUID and version number. Lombok supplies getters, setters, a builder and both
 * constructors, and Jackson skips unknown JSON properties when reading it.
 */
package com.eldanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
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

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "versions_history")
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionHistory {

    /**
     * UUIDs here are stored as 36-character text rather than binary, so the column holds the
     * dashed string form of each id.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "entity_type", nullable = false)
    private String entityType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID entityId;

    @Column(name = "version_number", nullable = false)
    private Long versionNumber;

    /**
     * Nullable, unlike entityId, so a version can be saved without anyone recorded as its author.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID changedBy;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "device_id", columnDefinition = "CHAR(36)")
    private UUID deviceId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "changed_at", nullable = false)
    private Date changedAt;

    @Lob
    @Column(name = "snapshot_json", columnDefinition = "TEXT")
    private String snapshotJson;

    private String origin;
}
