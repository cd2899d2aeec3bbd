/*
 * Stores, per user and idempotency key, the response already produced as JSON text together with
 * its creation time.
 */
package com.eldanix.carecall;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "card_answer_receipt")
@IdClass(CareAnswerReceiptId.class)
@Getter
@Setter
public class CareAnswerReceipt {
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;
    /**
     * The key column is limited to 128 characters.
     */
    @Id
    @Column(name = "idempotency_key", length = 128)
    private String idempotencyKey;
    @Column(name = "response_json", nullable = false, columnDefinition = "TEXT")
    private String responseJson;
    /**
     * createdAt is the value CareAnswerReceiptRepository.deleteOlderThan compares against when
     * purging old receipts.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
