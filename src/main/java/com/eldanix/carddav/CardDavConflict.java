/*
 * JPA entity for the carddav_conflicts table, holding one rejected device edit per row. UUIDs are
 * stored as 36-character text, and the owner/created_at index matches the repository's per-owner,
 * newest-first lookup.
 */
package com.eldanix.carddav;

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
 * An edit a device made that lost to a newer server version. The server's copy
 * already won; this row keeps the rejected vCard around until the user decides.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "carddav_conflicts", indexes = {
        @Index(name = "ix_carddav_conflicts_owner", columnList = "owner_id, created_at")
})
public class CardDavConflict {

    // Builder.Default keeps the random UUID when the object is made through the builder; without
    // it, builder-created rows would start with a null id.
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

    @Column(name = "uid", nullable = false, length = 64)
    private String uid;

    // The vCard body goes in an unbounded TEXT column and may be null, unlike the 64-character
    // etag and uid columns.
    @Column(name = "vcard", columnDefinition = "TEXT")
    private String vcard;

    @Column(name = "server_etag", length = 64)
    private String serverEtag;

    @Column(name = "client_etag", length = 64)
    private String clientEtag;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    // Null means the conflict is still open; the repository queries select rows only on this being
    // null.
    @Column(name = "resolved_at")
    private Date resolvedAt;
}
