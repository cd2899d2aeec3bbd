/*
 * JPA entity recording one guest upload made through a file request, linking the request's id to
 * the attachment it produced along with the guest's typed name and email, an address hash, the
 * size and the creation time. Both link columns are indexed, so rows can be found by request or by
 * attachment.
 */
package com.eldanix.filerequest;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One file a guest uploaded through a {@link FileRequest}: who sent it (as the guest typed it),
 * from which address hash, and the attachment it became.
 */
@Entity
@Table(name = "file_request_upload", indexes = {
        @Index(name = "idx_file_request_upload_attachment", columnList = "attachment_id"),
        @Index(name = "idx_file_request_upload_request", columnList = "request_id")
})
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class FileRequestUpload {

    // Stored as 36-character text; no generator is declared, so the id must be set before the
    // entity is persisted.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    // Owning request's id, non-null and indexed by idx_file_request_upload_request.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "request_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID requestId;

    // The attachment created from this upload, non-null and indexed.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    // Optional, at most 160 characters in the column.
    @Column(name = "guest_name", length = 160)
    private String guestName;

    // Optional, at most 320 characters in the column.
    @Column(name = "guest_email", length = 320)
    private String guestEmail;

    /** Salted hash of the uploader's address; never the address itself. */
    @Column(name = "ip_hash", length = 64)
    private String ipHash;

    // Boxed, so the size may be absent.
    @Column(name = "size_bytes")
    private Long sizeBytes;

    // Required upload time, kept as a full timestamp.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
