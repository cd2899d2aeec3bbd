/*
 * Spring Data JPA lookups for per-user room pins.
 */
package com.eldanix.repository;

import com.eldanix.model.ChatRoomPin;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ChatRoomPinRepository extends JpaRepository<ChatRoomPin, UUID> {
    /**
     * Returns at most one pin for each room and user pair.
     */
    Optional<ChatRoomPin> findByRoomIdAndUserId(UUID roomId, UUID userId);
    List<ChatRoomPin> findByUserId(UUID userId);
}
