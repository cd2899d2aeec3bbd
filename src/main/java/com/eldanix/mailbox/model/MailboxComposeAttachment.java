package com.eldanix.mailbox.model;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A file uploaded while composing: an image pasted into the body or a draft attachment. Held until
 * the message is sent or the cleanup job removes it.
 */
@Entity
@Table(name = "mailbox_compose_attachments", indexes = {
        @Index(name = "idx_mailbox_compose_attachment_created", columnList = "created_at")
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MailboxComposeAttachment {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "file_name", length = 512)
    private String fileName;

    @Column(name = "content_type", nullable = false, length = 255)
    private String contentType;

    @Column(name = "size_bytes", nullable = false)
    private long sizeBytes;

    @Basic(fetch = FetchType.LAZY)
    @Column(name = "content", nullable = false)
    private byte[] content;

    /** Null on rows written before kinds existed; those count as inline images. */
    @Enumerated(EnumType.STRING)
    @Column(name = "kind", length = 32)
    private MailboxComposeAttachmentKind kind;

    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Date createdAt = new Date();

    public MailboxComposeAttachmentKind effectiveKind() {
        return kind == null ? MailboxComposeAttachmentKind.INLINE_IMAGE : kind;
    }
}
