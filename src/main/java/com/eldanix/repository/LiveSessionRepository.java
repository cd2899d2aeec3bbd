/*
 * Spring Data JPA repository for live sessions, with finders by room name, owner and status, plus
 * two counter updates that change viewer counts in the database rather than through loaded
 * entities.
 */
package com.eldanix.repository;

import com.eldanix.model.LiveSession;
import com.eldanix.model.LiveSessionStatus;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LiveSessionRepository extends JpaRepository<LiveSession, UUID> {
    Optional<LiveSession> findByLivekitRoomName(String livekitRoomName);
    List<LiveSession> findByOwnerIdAndStatusIn(UUID ownerId, List<LiveSessionStatus> statuses);
    List<LiveSession> findByStatus(LiveSessionStatus status);
    boolean existsByOwnerIdAndStatusIn(UUID ownerId, List<LiveSessionStatus> statuses);

    /**
     * Flushes pending changes before the update and clears the persistence context after it, so
     * later reads see the new count. The CASE compares against viewerCount + 1 so it matches the
     * new value. Example: count 4 with max 4 becomes 5 with max 5, and count 2 with max 7 becomes
     * 3 with max 7.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("UPDATE LiveSession s SET s.viewerCount = s.viewerCount + 1, "
            + "s.maxViewerCount = CASE WHEN s.viewerCount + 1 > s.maxViewerCount THEN s.viewerCount + 1 ELSE s.maxViewerCount END "
            + "WHERE s.id = :id")
    int incrementViewerCount(@Param("id") UUID id);

    /**
     * Floors at zero: 3 becomes 2, but 0 stays 0.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("UPDATE LiveSession s SET s.viewerCount = CASE WHEN s.viewerCount > 0 THEN s.viewerCount - 1 ELSE 0 END "
            + "WHERE s.id = :id")
    int decrementViewerCount(@Param("id") UUID id);
}
