/*
 * Persists one signature event on an attachment as a JPA entity. It links the signed attachment,
 * an optional attachment that holds the signature, and the signing user to the certificate data,
 * file hash and size, signing time, mode and legal-significance flag. UUIDs are stored as
 * 36-character text columns. Both attachment columns are indexed, so rows can be looked up from
 * either side.
 */
package com.eldanix.esign;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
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
@Table(name = "attachment_signatures", indexes = {
        @Index(name = "idx_attachment_signatures_attachment", columnList = "attachment_id"),
        @Index(name = "idx_attachment_signatures_sig", columnList = "signature_attachment_id")
})
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttachmentSignature {

    // Builder.Default keeps the random UUID for objects made with the builder, which would
    // otherwise leave id null. The no-args constructor also assigns a random id, which is replaced
    // when a row is loaded.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @lombok.Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID attachmentId;

    // Unlike attachmentId this column is nullable, so a record can exist with no signature
    // attachment.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "signature_attachment_id", columnDefinition = "CHAR(36)")
    private UUID signatureAttachmentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @Column(name = "signer_name", length = 255)
    private String signerName;

    @Column(name = "certificate_serial", length = 80)
    private String certificateSerial;

    @Column(name = "certificate_issuer", length = 512)
    private String certificateIssuer;

    @Column(name = "certificate_not_after")
    private Instant certificateNotAfter;

    @Column(name = "certificate_not_before")
    private Instant certificateNotBefore;

    // A length of 64 fits a SHA-256 digest written as hex: 32 bytes at two characters each.
    @Column(name = "file_sha256", length = 64)
    private String fileSha256;

    @Column(name = "file_size")
    private Long fileSize;

    // The default is taken when the object is created, not when the row is inserted.
    @Column(name = "signed_at", nullable = false)
    @lombok.Builder.Default
    private Instant signedAt = Instant.now();

    @Column(name = "mode", length = 64)
    private String mode;

    @Column(name = "legally_significant", nullable = false)
    @lombok.Builder.Default
    private boolean legallySignificant = false;

    @Column(name = "client_ip", length = 64)
    private String clientIp;
}
