package com.eldanix.consent;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One recorded consent decision, accepted or refused. The journal is append-only: the newest row of a
 * type is the user's current decision.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(
        name = "user_consents",
        indexes = {
                @Index(name = "idx_user_consents_user_type", columnList = "user_id, consent_type, recorded_at")
        }
)
public class UserConsent {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false, updatable = false)
    private UUID userId;

    @Enumerated(EnumType.STRING)
    @Column(name = "consent_type", length = 32, nullable = false, updatable = false)
    private ConsentType consentType;

    @Column(name = "accepted", nullable = false, updatable = false)
    private boolean accepted;

    @Column(name = "document_version", length = 64, updatable = false)
    private String documentVersion;

    @Column(name = "document_language", length = 8, updatable = false)
    private String documentLanguage;

    @Column(name = "source", length = 64, nullable = false, updatable = false)
    private String source;

    @Column(name = "ip_address", length = 64, updatable = false)
    private String ipAddress;

    @Column(name = "user_agent", length = 512, updatable = false)
    private String userAgent;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "recorded_at", nullable = false, updatable = false)
    private Date recordedAt = new Date();
}
