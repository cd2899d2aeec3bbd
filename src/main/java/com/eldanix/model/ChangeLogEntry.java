/*
 * Maps one entry of the change feed to change_log. It holds the affected entity as a type string
 * plus an id, the operation name, a TEXT payload, the user and device responsible, a timestamp,
 * and a feed position. The localOnly and synced flags default to false through the builder.
 * Nothing here maps relationships; every reference is a raw UUID.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "change_log")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ChangeLogEntry {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * Limited to 64 characters; longer type names fail on insert or are cut off, depending on the
     * database.
     */
    @Column(length = 64)
    private String entityType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID entityId;

    /**
     * Limited to 32 characters.
     */
    @Column(length = 32)
    private String operation;

    /**
     * Unbounded text; its format is decided by whoever writes the entry.
     */
    @Column(columnDefinition = "TEXT")
    private String data;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID deviceId;

    private Long version;

    /**
     * Epoch milliseconds of the change.
     */
    @Column(nullable = false)
    private Long timestamp;

    /**
     * Position in the server-wide change feed.
     */
    @Column(nullable = false)
    private Long seq;

    /**
     * Both flags are primitive booleans, so a no-arg-constructed entry also starts with false.
     */
    @Column(name = "local_only", nullable = false)
    @Builder.Default
    private boolean localOnly = false;

    @Column(nullable = false)
    @Builder.Default
    private boolean synced = false;
}
