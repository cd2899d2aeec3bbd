/*
 * JPA entity recording one change to an attachment by an actor from a source: the operation, the
 * prior version and name, the new name, whether it was flagged suspicious, and when it happened. A
 * null incidentId marks a row not tied to any incident, and only such rows are eligible for the
 * batched delete in the mutation repository.
 */
package com.eldanix.diskguard;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
@Table(name = "disk_guard_mutations")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiskGuardMutation {
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * Nullable; null is what deleteUnattachedBefore looks for when pruning.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "incident_id", columnDefinition = "CHAR(36)")
    private UUID incidentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "actor_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID actorId;

    @Column(name = "source_id", nullable = false, length = 128)
    private String sourceId;

    /**
     * Operation label, limited to 16 characters by the column.
     */
    @Column(nullable = false, length = 16)
    private String operation;

    /**
     * These are boxed or nullable, so a change with no earlier version or name can still be
     * stored.
     */
    @Column(name = "previous_version")
    private Long previousVersion;

    @Column(name = "previous_name", columnDefinition = "TEXT")
    private String previousName;

    @Column(name = "current_name", columnDefinition = "TEXT")
    private String currentName;

    @Column(nullable = false)
    private boolean suspicious;

    @Column(name = "occurred_at", nullable = false)
    private Instant occurredAt;
}
