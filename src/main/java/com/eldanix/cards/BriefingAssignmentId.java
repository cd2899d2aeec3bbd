/*
 * Composite key for BriefingAssignment. JPA needs it Serializable with a no-argument constructor
 * and field names matching the entity's @Id fields. Equality and hashing use both ids and tolerate
 * nulls.
 */
package com.eldanix.cards;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/** Ключ назначения: инструктаж × исполнитель. */
public class BriefingAssignmentId implements Serializable {

    public UUID briefingId;
    public UUID userId;

    public BriefingAssignmentId() {
    }

    public BriefingAssignmentId(UUID briefingId, UUID userId) {
        this.briefingId = briefingId;
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BriefingAssignmentId b
                && Objects.equals(briefingId, b.briefingId) && Objects.equals(userId, b.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(briefingId, userId);
    }
}
