/*
 * Stores a user's pinned direct-message rooms with a position, listed lowest position first, plus
 * lookup and removal of one pin.
 */
package com.eldanix.repository;

import com.eldanix.model.UserDmPin;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserDmPinRepository extends JpaRepository<UserDmPin, UUID> {

    List<UserDmPin> findByUserIdOrderByPositionAsc(UUID userId);

    Optional<UserDmPin> findByUserIdAndRoomId(UUID userId, UUID roomId);

    /**
     * Returns the rows removed, 0 when no such pin exists; other pins keep their positions, so
     * gaps can appear.
     */
    @Modifying
    @Query("DELETE FROM UserDmPin p WHERE p.userId = :userId AND p.roomId = :roomId")
    int deleteByUserIdAndRoomId(@Param("userId") UUID userId, @Param("roomId") UUID roomId);
}
