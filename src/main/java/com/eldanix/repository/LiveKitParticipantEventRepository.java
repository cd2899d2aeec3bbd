/*
 * JPA repository for participant events per room and user. It lists events newest first, checks
 * presence, finds a user's rooms, fetches a time window across rooms and deletes a room's events.
 */
package com.eldanix.repository;

import com.eldanix.model.LiveKitParticipantEvent;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface LiveKitParticipantEventRepository extends JpaRepository<LiveKitParticipantEvent, UUID> {
    List<LiveKitParticipantEvent> findByRoomIdOrderByCreatedAtDesc(UUID roomId);

    List<LiveKitParticipantEvent> findByUserIdOrderByCreatedAtDesc(UUID userId);

    boolean existsByRoomIdAndUserId(UUID roomId, UUID userId);

    /**
     * Counts events in the room whose userId is non-null and differs from the given one, then maps
     * count > 0 to true. Events with a null userId never count.
     */
    @Query("select case when count(e) > 0 then true else false end from LiveKitParticipantEvent e where e.roomId = :roomId and e.userId is not null and e.userId <> :userId")
    boolean existsOtherUserInRoom(@Param("roomId") UUID roomId, @Param("userId") UUID userId);

    /**
     * Between is inclusive at both ends, and rows come oldest first.
     */
    List<LiveKitParticipantEvent> findByRoomIdInAndCreatedAtBetweenOrderByCreatedAtAsc(
            java.util.Collection<UUID> roomIds,
            java.util.Date createdAfter,
            java.util.Date createdBefore);

    /**
     * Distinct room ids in no set order, skipping events with a null roomId.
     */
    @Query("select distinct e.roomId from LiveKitParticipantEvent e where e.userId = :userId and e.roomId is not null")
    List<UUID> findRoomIdsByUserId(@Param("userId") UUID userId);

    // Derived delete of every event recorded for a room.
    @Transactional
    void deleteByRoomId(UUID roomId);
}
