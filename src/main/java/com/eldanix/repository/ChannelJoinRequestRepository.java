/*
 * Spring Data JPA access to channel join requests, keyed by room, requester session and status.
 * The bulk methods move PENDING or ACCEPTED rows to EXPIRED and stamp decidedAt. The retention
 * delete then removes only rows that are no longer PENDING.
 */
package com.eldanix.repository;

import com.eldanix.model.ChannelJoinRequest;
import com.eldanix.model.JoinRequestStatus;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ChannelJoinRequestRepository extends JpaRepository<ChannelJoinRequest, UUID> {

    /**
     * Oldest first, which gives a room's queue in arrival order.
     */
    List<ChannelJoinRequest> findByRoomIdAndStatusOrderByCreatedAtAsc(UUID roomId, JoinRequestStatus status);

    /**
     * Matches any status, so if more than one row exists for the session and room, Spring Data
     * throws instead of picking one.
     */
    Optional<ChannelJoinRequest> findByRequesterSessionIdAndRoomId(UUID requesterSessionId, UUID roomId);

    /**
     * Adding the status narrows the match, for example to the single PENDING request of a session
     * in a room.
     */
    Optional<ChannelJoinRequest> findByRequesterSessionIdAndRoomIdAndStatus(
            UUID requesterSessionId, UUID roomId, JoinRequestStatus status);

    /**
     * Checks by user rather than by session, and only within one call session id.
     */
    boolean existsByRequesterUserIdAndRoomIdAndStatusAndCallSessionId(
            UUID requesterUserId, UUID roomId, JoinRequestStatus status, UUID callSessionId);

    /**
     * Bulk-expire PENDING requests past their expiry time. Returns the number
     * of rows updated.
     */
    @Modifying
    @Query("UPDATE ChannelJoinRequest r SET r.status = com.eldanix.model.JoinRequestStatus.EXPIRED, " +
            "    r.decidedAt = :now " +
            "WHERE r.status = com.eldanix.model.JoinRequestStatus.PENDING AND r.expiresAt < :now")
    int markExpired(@Param("now") java.util.Date now);

    /**
     * Bulk-expire a room's ACCEPTED requests and clear their issued tokens in
     * the same statement. Returns the number of rows updated.
     */
    @Modifying
    @Query("UPDATE ChannelJoinRequest r SET r.status = com.eldanix.model.JoinRequestStatus.EXPIRED, " +
            "    r.issuedToken = null, " +
            "    r.decidedAt = :now " +
            "WHERE r.roomId = :roomId AND r.status = com.eldanix.model.JoinRequestStatus.ACCEPTED")
    int expireAcceptedForRoom(@Param("roomId") UUID roomId, @Param("now") java.util.Date now);

    /**
     * Selects the same rows that markExpired updates for the same now. Read them before calling
     * markExpired, because afterwards they are no longer PENDING and nothing is returned. Expiry
     * is strictly less-than, so a row whose expiresAt equals now is left out.
     */
    @Query("SELECT r FROM ChannelJoinRequest r WHERE r.status = com.eldanix.model.JoinRequestStatus.PENDING " +
            "AND r.expiresAt < :now")
    List<ChannelJoinRequest> findExpiringPending(@Param("now") java.util.Date now);

    // Retention cleanup: delete non-PENDING requests decided before the cutoff.
    @Modifying
    @Query("DELETE FROM ChannelJoinRequest r WHERE r.status <> com.eldanix.model.JoinRequestStatus.PENDING " +
            "AND r.decidedAt < :cutoff")
    int deleteSettledBefore(@Param("cutoff") java.util.Date cutoff);

    /**
     * Counts one room's requests in one status, for example pending requests still awaiting a
     * decision.
     */
    long countByRoomIdAndStatus(UUID roomId, JoinRequestStatus status);
}
