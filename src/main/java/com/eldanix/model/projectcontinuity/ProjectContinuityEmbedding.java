/*
 * Maps a row of project_continuity_embedding, storing one vector for an object identified by a
 * type string and an id string, along with the model name, dimension count and a source hash. Only
 * a creation time is kept, with no update column.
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
@Table(name = "project_continuity_embedding")
public class ProjectContinuityEmbedding {

    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(name = "object_type", length = 32, nullable = false)
    private String objectType;

    /**
     * objectId is a 255-character string rather than a UUID column, so it can hold identifiers of
     * any form.
     */
    @Column(name = "object_id", length = 255, nullable = false)
    private String objectId;

    @Column(name = "model", length = 128, nullable = false)
    private String model;

    @Column(name = "dims", nullable = false)
    private Integer dims;

    /**
     * The vector is stored as TEXT; nothing here checks that its length agrees with dims.
     */
    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "embedding", columnDefinition = "TEXT", nullable = false)
    private String embedding;

    @Column(name = "source_hash", length = 64, nullable = false)
    private String sourceHash;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
