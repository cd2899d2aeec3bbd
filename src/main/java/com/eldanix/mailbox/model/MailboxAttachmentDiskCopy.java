/*
 * JPA entity linking one message part, identified by user, message and part path, to a disk
 * attachment id. The declared unique constraint on those three columns allows at most one row per
 * user, message and part. Lombok provides the builder, both constructors and accessors.
 */
package com.eldanix.mailbox.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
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
@Table(name = "mailbox_attachment_disk_copies", uniqueConstraints = {
        @UniqueConstraint(name = "uq_mailbox_attachment_disk_copy", columnNames = {"user_id", "message_id", "part_path"})
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MailboxAttachmentDiskCopy {
    // Generated in Java and stored as CHAR(36) text. @Builder.Default keeps this random value for
    // builder-made instances.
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

    @Column(name = "part_path", nullable = false, length = 64)
    private String partPath;

    // Required UUID of the linked disk attachment, stored as text like the other ids.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "disk_attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID diskAttachmentId;

    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Date createdAt = new Date();
}
