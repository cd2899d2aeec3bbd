/*
 * Maps one row of ai_purchased_resource: a batch of tokens granted to an acceptor, how many are
 * used, where the batch came from, its lifecycle status and its validity window. Status and source
 * are plain strings meant to take the constants below. UUID keys are stored as 36-character text
 * through the CHAR JDBC type code. Lombok generates the getters and setters, and the only logic is
 * the remaining-token count.
 */
package com.eldanix.aigate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Купленный ресурс токенов acceptor-а: сколько выдано, сколько израсходовано
 * и в какие сроки ресурс действует.
 */
@Entity
@Table(name = "ai_purchased_resource")
@Getter
@Setter
public class AiPurchasedResource {

    /**
     * These are the values for the 16-character status column, and nothing in this class checks
     * that status holds one of them.
     */
    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_EXHAUSTED = "EXHAUSTED";
    public static final String STATUS_EXPIRED = "EXPIRED";
    public static final String STATUS_REVOKED = "REVOKED";

    public static final String SOURCE_PREPAID = "PREPAID";
    public static final String SOURCE_MANUAL = "MANUAL";

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "order_id", columnDefinition = "CHAR(36)")
    private UUID orderId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "payment_id", columnDefinition = "CHAR(36)")
    private UUID paymentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "acceptor_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID acceptorId;

    @Column(name = "granted_tokens", nullable = false)
    private long grantedTokens;

    @Column(name = "consumed_tokens", nullable = false)
    private long consumedTokens;

    @Column(length = 16)
    private String source;

    @Column(nullable = false, length = 16)
    private String status;

    @Column(name = "valid_from")
    private Date validFrom;

    @Column(name = "expires_at")
    private Date expiresAt;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    public long remainingTokens() {
        // The result is clamped at zero, so overconsumption reads as nothing left: 100 granted and
        // 130 consumed gives 0, not -30.
        return Math.max(0L, grantedTokens - consumedTokens);
    }
}
