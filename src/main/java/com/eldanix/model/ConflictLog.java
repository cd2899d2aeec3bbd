/*
 * Maps one recorded sync conflict to conflict_log. It names the entity and the device, and keeps
 * both the client's and the server's version numbers together with a TEXT payload. The builder
 * stamps createdAt with the time of building.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "conflict_log")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ConflictLog {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * No length is declared, so the provider's default varchar size applies.
     */
    private String entityType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID entityId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID deviceId;

    /**
     * clientVersion and serverVersion are boxed, so either can be null.
     */
    private Long clientVersion;

    private Long serverVersion;

    @Column(columnDefinition = "TEXT")
    private String data;

    /**
     * Set to the current time when the builder builds, not when the row is inserted.
     */
    @Builder.Default
    private Date createdAt = new Date();
}
