/*
 * Spring Data JPA repository for the users marked as speakers in a room, with an existence check
 * for one user and a bulk delete per room.
 */
package com.eldanix.repository;

import com.eldanix.model.LiveKitRoomSpeaker;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface LiveKitRoomSpeakerRepository extends JpaRepository<LiveKitRoomSpeaker, UUID> {
    List<LiveKitRoomSpeaker> findByRoomId(UUID roomId);
    Optional<LiveKitRoomSpeaker> findByRoomIdAndUserId(UUID roomId, UUID userId);
    boolean existsByRoomIdAndUserId(UUID roomId, UUID userId);
    @Transactional
    void deleteByRoomId(UUID roomId);
}
