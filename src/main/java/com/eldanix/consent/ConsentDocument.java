/*
 * JPA entity for one archived wording, keyed by a random UUID and unique on consent type, language
 * and version. ConsentDocumentArchivist writes it, and ConsentService.documentBehind reads it back
 * by that triple. Every column is updatable=false, so later saves leave a stored snapshot
 * unchanged.
 */
package com.eldanix.consent;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Snapshot of one consent-bearing document in the exact wording stored under a given type, language
 * and version.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(
        name = "consent_documents",
        indexes = {
                @Index(name = "uq_consent_documents",
                        columnList = "consent_type, language, version", unique = true)
        }
)
public class ConsentDocument {

    // The id is assigned in Java when the object is built and is stored as 36-character text.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    private UUID id = UUID.randomUUID();

    // Stored by constant name, so renaming a ConsentType constant leaves older rows unmatched.
    @Enumerated(EnumType.STRING)
    @Column(name = "consent_type", length = 32, nullable = false, updatable = false)
    private ConsentType consentType;

    // Holds the normalized short code, such as en taken from en-US.
    @Column(name = "language", length = 8, nullable = false, updatable = false)
    private String language;

    // Holds a sha256:, builtin:, unpublished or unreadable value, cut by ConsentService to 64
    // characters.
    @Column(name = "version", length = 64, nullable = false, updatable = false)
    private String version;

    // Null when the settings served no wording, for example when only a builtin edition exists or
    // the read failed.
    @Column(name = "content", columnDefinition = "TEXT", updatable = false)
    private String content;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "captured_at", nullable = false, updatable = false)
    private Date capturedAt = new Date();
}
