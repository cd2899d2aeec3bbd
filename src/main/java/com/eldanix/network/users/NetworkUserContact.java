/*
 * JPA entity for one entry in a local user's contact list that points at a user on another node,
 * with a snapshot of that user's profile plus trust and provenance fields. A unique index on
 * owner, remote node and remote user ref allows only one row per triple. Soft-deleted rows keep
 * their triple, so re-adding a deleted contact must reuse the existing row rather than insert a
 * new one.
 */
package com.eldanix.network.users;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * Запись локальной контакт-книги: пользователь удалённой ноды в контактах
 * локального владельца.
 *
 * <p>PK — surrogate {@link #id} + {@code UNIQUE(ownerUserId,
 * remoteNodeId, remoteUserRef)} — один контакт на тройку.
 */
@Entity
@Table(name = "network_user_contact", indexes = {
        @Index(name = "idx_network_user_contact_triple",
                columnList = "owner_user_id, remote_node_id, remote_user_ref", unique = true),
        @Index(name = "idx_network_user_contact_owner", columnList = "owner_user_id")
})
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NetworkUserContact {

    // Surrogate key stored as 36-character text, which is the hyphenated UUID string form.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** Локальный владелец контакта. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_user_id", columnDefinition = "CHAR(36)")
    private UUID ownerUserId;

    @Column(name = "remote_node_id", length = 64)
    private String remoteNodeId;

    /** Ref пользователя на удалённой ноде. */
    @Column(name = "remote_user_ref", length = 255)
    private String remoteUserRef;

    /** Снимок данных удалённого пользователя. */
    @Column(name = "remote_username", length = 64)
    private String remoteUsername;

    @Column(name = "remote_email", length = 255)
    private String remoteEmail;

    @Column(name = "remote_display_name", length = 255)
    private String remoteDisplayName;

    @Column(name = "remote_org_name", length = 255)
    private String remoteOrgName;

    // A TEXT column with no length cap, unlike the other snapshot fields.
    @Column(name = "remote_avatar", columnDefinition = "TEXT")
    private String remoteAvatar;

    // ── Trust контакта ───────────────────
    @Column(name = "local_trust", length = 16)
    private String localTrust;

    // Capped at 16 characters like localTrust, so longer values will not fit the column.
    @Column(name = "remote_trust", length = 16)
    private String remoteTrust;

    @Column(name = "provenance", length = 32)
    private String provenance;

    @Column(name = "created_at")
    private Date createdAt;

    // The owner-list repository query sorts by this column, newest first.
    @Column(name = "updated_at")
    private Date updatedAt;

    /** Мягкое удаление — не физическое стирание строки. */
    @Column(name = "deleted_at")
    private Date deletedAt;
}
