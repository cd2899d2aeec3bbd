/*
 * Maps rows of totp_auth, each tying a secret string to a workspace item id and keeping a count of
 * failed attempts; ids are random UUIDs stored as CHAR(36) text.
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
@Table(name = "totp_auth")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TotpAuth {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * The mapping puts no unique constraint here, so more than one row may share a workspace item
     * id.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceItemId;

    @Column(nullable = false)
    private String secret;

    @Builder.Default
    private int failedAttempts = 0; // счётчик неуспешных попыток
}
