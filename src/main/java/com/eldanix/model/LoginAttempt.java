/*
 * Records one sign-in event per row: the email as typed, the matched user id if any, an outcome
 * string, client IP, user agent and time. A new instance already has a random id, outcome FAILED
 * and the current time, so a caller that never sets the outcome stores a failure. The three
 * indexes let rows be searched by time, by email or by user.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

@Entity
@Table(name = "login_attempts", indexes = {
        @Index(name = "idx_login_attempts_at",      columnList = "attempted_at"),
        @Index(name = "idx_login_attempts_email",   columnList = "email"),
        @Index(name = "idx_login_attempts_user",    columnList = "user_id")
})
@Getter
@Setter
@NoArgsConstructor
public class LoginAttempt {

    // Outcome values kept in the outcome column; TWO_FACTOR_REQUIRED is a separate value, not a
    // failure.
    public static final String OUTCOME_SUCCESS = "SUCCESS";
    public static final String OUTCOME_FAILED = "FAILED";
    public static final String OUTCOME_TWO_FACTOR_REQUIRED = "TWO_FACTOR_REQUIRED";

    // The id is generated when the object is built, not by the database, and stored as
    // 36-character text.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    /**
     * Email exact introduit (peut être inexistant ou différent d'un compte).
     */
    @Column(name = "email", length = 255)
    private String email;

    // Nullable, so an attempt with an unknown email can still be recorded.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(name = "outcome", nullable = false, length = 32)
    private String outcome = OUTCOME_FAILED;

    @Column(name = "ip_address", length = 64)
    private String ipAddress;

    @Column(name = "user_agent", length = 512)
    private String userAgent;

    // Set when the object is constructed, not when the row is written.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "attempted_at", nullable = false)
    private Date attemptedAt = new Date();

    /** Renvoie {@code true} si l'événement correspond à un échec de connexion. */
    public boolean isFailure() {
        // Calling equals on the constant means a null outcome gives false instead of throwing;
        // TWO_FACTOR_REQUIRED also gives false.
        return OUTCOME_FAILED.equals(outcome);
    }
}
