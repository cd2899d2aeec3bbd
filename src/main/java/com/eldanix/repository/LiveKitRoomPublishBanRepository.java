/*
 * Spring Data JPA repository for per-room publish bans, looked up by room or by room and user, and
 * removed in bulk for a whole room.
 */
package com.eldanix.repository;

import com.eldanix.model.LiveKitRoomPublishBan;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface LiveKitRoomPublishBanRepository extends JpaRepository<LiveKitRoomPublishBan, UUID> {
    List<LiveKitRoomPublishBan> findByRoomId(UUID roomId);
    Optional<LiveKitRoomPublishBan> findByRoomIdAndUserId(UUID roomId, UUID userId);
    @Transactional
    void deleteByRoomId(UUID roomId);
}
