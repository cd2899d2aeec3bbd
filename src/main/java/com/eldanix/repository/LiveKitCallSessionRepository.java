package com.eldanix.repository;

import com.eldanix.model.LiveKitCallSession;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * A session is open while endedAt is null. With a 60-second grace and now at 10:01:30, a cutoff of
 * 10:00:30 picks sessions whose last leave was at 10:00:29 or earlier.
 */
@Repository
public interface LiveKitCallSessionRepository extends JpaRepository<LiveKitCallSession, UUID> {

    /**
     * Returns sessions whose grace period has expired: all participants left, but
     * the call has not been finalised.
     * A session is considered grace-expired when the last 'LEFT' event was
     * recorded before {@code cutoff}.
     */
    @Query("SELECT s FROM LiveKitCallSession s " +
            "WHERE s.endedAt IS NULL " +
            "AND s.lastLeftAt IS NOT NULL " +
            "AND s.lastLeftAt < :cutoff")
    List<LiveKitCallSession> findGraceExpired(@Param("cutoff") java.util.Date cutoff);

    /**
     * Only finished sessions of one room, latest start first; the list is unpaged.
     */
    List<LiveKitCallSession> findByRoomIdAndEndedAtIsNotNullOrderByStartedAtDesc(UUID roomId);

    // Finished sessions only, most recently ended first.
    List<LiveKitCallSession> findByEndedAtIsNotNullOrderByEndedAtDesc(
            org.springframework.data.domain.Pageable pageable);

    // Same as above, scoped to a set of rooms.
    List<LiveKitCallSession> findByRoomIdInAndEndedAtIsNotNullOrderByEndedAtDesc(
            java.util.Collection<UUID> roomIds,
            org.springframework.data.domain.Pageable pageable);
}
