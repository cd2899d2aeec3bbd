/*
 * Spring Data queries derived from method names over UserCardState.
 */
package com.eldanix.cards;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserCardStateRepository extends JpaRepository<UserCardState, UserCardStateId> {
    List<UserCardState> findByUserId(UUID userId);

    List<UserCardState> findByCardIdAndState(String cardId, String state);

    /**
     * Returns the card's rows whose test call time is at or before the given instant, and rows
     * with a null testCallAt never match.
     */
    List<UserCardState> findByCardIdAndTestCallAtLessThanEqual(String cardId, Date testCallAt);
}
