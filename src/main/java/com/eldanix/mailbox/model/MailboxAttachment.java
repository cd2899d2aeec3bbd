/*
 * JPA entity for one MIME part of a stored message, kept in table mailbox_message_attachments. The
 * declared unique constraint on message_id and part_path allows each part path only once per
 * message, and the message_id index serves lookups of all parts of one message. Lombok supplies
 * the builder, both constructors and accessors.
 */
package com.eldanix.mailbox.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "mailbox_message_attachments", uniqueConstraints = {
        @UniqueConstraint(name = "uq_mailbox_attachment_part", columnNames = {"message_id", "part_path"})
}, indexes = {
        @Index(name = "idx_mailbox_attachment_message", columnList = "message_id")
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MailboxAttachment {
    // Generated in Java rather than by the database. It is stored as 36-character text because of
    // the CHAR type code. @Builder.Default keeps the random value when the builder is used without
    // setting an id.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "message_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID messageId;

    // Part paths longer than 64 characters won't fit the column.
    @Column(name = "part_path", nullable = false, length = 64)
    private String partPath;

    @Column(name = "file_name", length = 512)
    private String fileName;

    @Column(name = "content_type", nullable = false, length = 255)
    private String contentType;

    @Column(name = "size_bytes", nullable = false)
    private long sizeBytes;

    @Column(name = "content_id", length = 255)
    private String contentId;

    // The Java field named inline maps to column inline_part.
    @Column(name = "inline_part", nullable = false)
    private boolean inline;

    // Defaults to the moment the object is created, not when it is persisted.
    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Date createdAt = new Date();
}
