/*
 * Composite identifier pairing a user with an idempotency key; equality and hashing cover both
 * fields, so two instances holding the same pair act as one key.
 */
package com.eldanix.carecall;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

// JPA-ключ составного PK квитанции ответа.
public class CareAnswerReceiptId implements Serializable {
    public UUID userId;
    public String idempotencyKey;

    /** JPA needs the no-argument constructor. */
    public CareAnswerReceiptId() {
    }

    public CareAnswerReceiptId(UUID userId, String idempotencyKey) {
        this.userId = userId;
        this.idempotencyKey = idempotencyKey;
    }

    /**
     * Objects.equals is used, so a null field matches only another null field.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof CareAnswerReceiptId id && Objects.equals(userId, id.userId)
                && Objects.equals(idempotencyKey, id.idempotencyKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, idempotencyKey);
    }
}
