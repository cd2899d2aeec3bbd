/*
 * JPA entity that stores one signed passport per attachment version: the payload as JSON text
 * alongside its detached signature, the algorithm and the key id, under a random UUID key. The
 * unique constraint on attachment_id and version_number allows at most one row per version, so a
 * second insert for the same pair fails in the database.
 */
package com.eldanix.passport;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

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
@Table(name = "attachment_version_passports",
        uniqueConstraints = @UniqueConstraint(
                name = "uk_attachment_version_passport",
                columnNames = {"attachment_id", "version_number"}
        ))
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DocumentPassportRecord {

    // Builder.Default keeps the random UUID for builder-made records; without it the builder would
    // leave id null. Stored as 36-character text.
    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    // CHAR type code stores this UUID as text, like id.
    @Column(name = "attachment_id", nullable = false)
    @JdbcTypeCode(SqlTypes.CHAR)
    private UUID attachmentId;

    @Column(name = "version_number", nullable = false)
    private long versionNumber;

    // The serialized payload, kept verbatim in TEXT so its length is not bounded by the column.
    @Column(name = "payload_json", nullable = false, columnDefinition = "TEXT")
    private String payloadJson;

    @Column(name = "signature_algorithm", nullable = false, length = 128)
    private String signatureAlgorithm;

    @Column(name = "key_id", nullable = false, length = 80)
    private String keyId;

    @Column(name = "signature_base64", nullable = false, columnDefinition = "TEXT")
    private String signatureBase64;

    // Ordering key for findFirstByAttachmentIdOrderByCreatedAtDesc.
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;
}
