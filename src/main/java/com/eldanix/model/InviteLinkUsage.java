/*
 * JPA entity recording that a user joined through an invite link, one row per use, holding the
 * link id, the user id and the join time. Lombok generates the accessors, equals/hashCode, the
 * builder and both constructors.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;

/** Appartenance d'un utilisateur via un lien d'invitation. */
@Entity
@Table(name = "invite_link_usages")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InviteLinkUsage {

    /**
     * The UUID is stored as 36-character text, and the builder generates it in Java, so it exists
     * before the row is written.
     */
    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    /**
     * Plain UUID columns, not JPA associations, so loading a usage fetches neither the link nor
     * the user.
     */
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "invite_link_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID inviteLinkId;

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    /**
     * Set to the moment the object is built, not when it is saved.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "joined_at", nullable = false)
    @Builder.Default
    private Date joinedAt = new Date();
}
