package com.eldanix.carddav;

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

/**
 * One vCard of an owner's address book, projected from an accepted contact. A removed card stays
 * as a tombstone ({@code deleted}, no vcard) so sync clients learn about the removal;
 * {@code changeSeq} orders the owner's changes for the sync token.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "carddav_cards",
        uniqueConstraints = @UniqueConstraint(name = "uq_carddav_cards_owner_uid", columnNames = {"owner_id", "uid"}),
        indexes = @Index(name = "ix_carddav_cards_owner_seq", columnList = "owner_id, change_seq"))
public class CardDavCard {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID ownerId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "contact_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID contactId;

    /** The card's uid in its href, as the client or the projection named it. */
    @Column(name = "uid", nullable = false, length = 64)
    private String uid;

    /** The vCard text; null on a tombstone. */
    @Column(name = "vcard", columnDefinition = "TEXT")
    private String vcard;

    /** Unquoted entity tag of {@link #vcard} ({@link CardDavETag#of}). */
    @Column(name = "etag", nullable = false, length = 64)
    private String etag;

    @Column(name = "change_seq", nullable = false)
    private long changeSeq;

    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
