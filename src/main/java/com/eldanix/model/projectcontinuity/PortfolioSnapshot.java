/*
 * Maps a row of portfolio_snapshot, holding a serialized portfolio state as TEXT together with a
 * version number, an as-of time and a hash of at most 64 characters. The workspace and hypothesis
 * references are optional UUIDs stored as CHAR(36), with no entity associations.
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

@Getter
@Setter
@Entity
@Table(name = "portfolio_snapshot")
public class PortfolioSnapshot {

    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "hypothesis_id", columnDefinition = "CHAR(36)")
    private UUID hypothesisId;

    @Column(name = "version_no", nullable = false)
    private Long versionNo;

    @Column(name = "as_of", nullable = false)
    private Date asOf;

    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "snapshot_json", columnDefinition = "TEXT", nullable = false)
    private String snapshotJson;

    @Column(name = "snapshot_hash", length = 64, nullable = false)
    private String snapshotHash;

    @Column(name = "status", length = 32, nullable = false)
    private String status;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
