/*
 * JPA entity for table live_document_recipient, holding one row per user id with the object id the
 * user arrived through, the sign-up time and an optional time of becoming a sender.
 */
package com.eldanix.livedocument;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "live_document_recipient")
@Getter
@Setter
@NoArgsConstructor
public class LiveDocumentRecipient {

    /**
     * UUIDs are stored as 36-character text rather than binary.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "via_object_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID viaObjectId;

    @Column(name = "signed_up_at", nullable = false)
    private Instant signedUpAt;

    /**
     * Nullable, unlike the other columns.
     */
    @Column(name = "became_sender_at")
    private Instant becameSenderAt;
}
