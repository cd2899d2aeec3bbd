/*
 * Composite identifier for UserCardState, pairing a user id with a card id.
 */
package com.eldanix.cards;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

// JPA-ключ составного PK.
public class UserCardStateId implements Serializable {
    public UUID userId;
    public String cardId;

    public UserCardStateId() {
    }

    public UserCardStateId(UUID userId, String cardId) {
        this.userId = userId;
        this.cardId = cardId;
    }

    @Override
    public boolean equals(Object other) {
        // Both parts are compared with Objects.equals, so null parts match each other, and
        // hashCode uses the same pair.
        return other instanceof UserCardStateId id && Objects.equals(userId, id.userId) && Objects.equals(cardId, id.cardId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, cardId);
    }
}
