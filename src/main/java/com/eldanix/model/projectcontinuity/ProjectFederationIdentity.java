/*
 * Maps one row of project_federation_identity to a mutable JPA entity whose accessors Lombok
 * generates, pairing local UUID references with string identifiers for a project network and its
 * nodes. No relationships, generators or lifecycle callbacks are declared, so code that builds the
 * object fills every column, including the key and both timestamps.
 */
package com.eldanix.model.projectcontinuity;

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

@Getter
@Setter
@Entity
@Table(name = "project_federation_identity")
public class ProjectFederationIdentity {

    /**
     * The key has no generator, so it must be assigned before persisting; the CHAR type code with
     * CHAR(36) stores the UUID as its 36-character text form.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @Column(name = "subject_kind", length = 32)
    private String subjectKind;

    /**
     * Plain UUID columns, not associations: loading this entity never loads the referenced
     * project, thread or workspace.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "local_project_id", columnDefinition = "CHAR(36)")
    private UUID localProjectId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "local_thread_id", columnDefinition = "CHAR(36)")
    private UUID localThreadId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    /**
     * Required strings; nothing in Java checks the 255-character limit.
     */
    @Column(name = "project_network_id", length = 255, nullable = false)
    private String projectNetworkId;

    @Column(name = "home_node_id", length = 255, nullable = false)
    private String homeNodeId;

    @Column(name = "ownership", length = 32)
    private String ownership;

    @Column(name = "local_node_id", length = 255)
    private String localNodeId;

    @Column(name = "share_mode", length = 32, nullable = false)
    private String shareMode;

    @Column(name = "status", length = 32, nullable = false)
    private String status;

    /**
     * Wrapper type, so a row with no remote version reads back as null rather than 0.
     */
    @Column(name = "remote_version")
    private Long remoteVersion;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    /**
     * unlinkedAt and unlinkedBy are separate nullable columns; nothing here sets or clears them
     * together.
     */
    @Column(name = "unlinked_at")
    private Date unlinkedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "unlinked_by", columnDefinition = "CHAR(36)")
    private UUID unlinkedBy;

    /**
     * With no creation or update hook present, createdAt and updatedAt must be set by the saving
     * code, since both are declared NOT NULL.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
