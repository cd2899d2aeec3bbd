/*
 * Maps each workspace API token to a row in workspace_api_tokens, with its name, scopes string,
 * expiry, last use and revoked flag. There is no builder, so the initializers on id and isRevoked
 * apply on construction.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * An API token of a user for one workspace. Only the hash and a short prefix are stored.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "workspace_api_tokens")
public class WorkspaceApiToken {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID userId;

    private String name;

    /**
     * Unique, so two tokens with the same hash value cannot both be stored.
     */
    @Column(unique = true)
    private String tokenHash;

    private String tokenPrefix;

    private String scopes;

    private Date createdAt;

    private Date expiresAt;

    private Date lastUsedAt;

    /**
     * A boxed Boolean on a non-null column, so setting it to null makes the row fail against that
     * column on flush.
     */
    @Column(nullable = false)
    @ColumnDefault("FALSE")
    private Boolean isRevoked = false;
}
