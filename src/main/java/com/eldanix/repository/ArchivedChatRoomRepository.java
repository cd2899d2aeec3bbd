/*
 * Stores per-user archive rows for chat rooms: lists a user's archives newest first, finds or
 * deletes one (user, room) row, and clears a room's rows for every user.
 */
package com.eldanix.repository;

import com.eldanix.model.ArchivedChatRoom;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ArchivedChatRoomRepository extends JpaRepository<ArchivedChatRoom, UUID> {

    List<ArchivedChatRoom> findByUserIdOrderByArchivedAtDesc(UUID userId);

    Optional<ArchivedChatRoom> findByUserIdAndRoomId(UUID userId, UUID roomId);

    @Transactional
    void deleteByUserIdAndRoomId(UUID userId, UUID roomId);

    /**
     * Remove ALL per-user archive rows for a room.
     */
    @Transactional
    void deleteByRoomId(UUID roomId);
}
