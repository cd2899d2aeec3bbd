/*
 * JPA entity for one row of shared_mailbox_members, linking a shared mailbox to a user at an
 * access level stored as text. Lombok generates accessors, a builder and field-wise equals,
 * hashCode and toString. UUID columns are stored as CHAR(36) text through JdbcTypeCode.
 */
package com.eldanix.mailbox.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A member of a shared mailbox: who may work the box, and at what level.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "shared_mailbox_members")
public class SharedMailboxMember {

    /**
     * Primary key of the membership row, held as 36-character text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * The shared mailbox this membership belongs to.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "mailbox_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID mailboxId;

    /**
     * The user holding the access.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    /** READ, REPLY or MANAGE — see {@link SharedMailboxAccess}. */
    @Column(name = "access", nullable = false, length = 16)
    private String access;

    /**
     * The user who granted the access; the column allows null, unlike the other ids.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "added_by", columnDefinition = "CHAR(36)")
    private UUID addedBy;

    /**
     * Creation time, which orders the roster oldest-first in the repository.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
