package com.eldanix.repository;

import com.eldanix.model.DmCallRingingSession;

import jakarta.persistence.LockModeType;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Read/write access to DM call ringing sessions.
 */
@Repository
public interface DmCallRingingSessionRepository extends JpaRepository<DmCallRingingSession, UUID> {

    /**
     * Active (non-closed, non-expired) rings for a room, latest expiry first, under a
     * pessimistic write lock.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("SELECT s FROM DmCallRingingSession s " +
        "WHERE s.roomId = :roomId AND s.closedAt IS NULL AND s.expiresAt > :now " +
        "ORDER BY s.expiresAt DESC")
    List<DmCallRingingSession> findActiveByRoomIdForUpdate(
        @Param("roomId") UUID roomId,
        @Param("now") Date now);

    /**
     * Active ring sessions where the user is the caller or the callee.
     */
    @Query("SELECT s FROM DmCallRingingSession s " +
        "WHERE s.closedAt IS NULL AND s.expiresAt > :now " +
        "AND (s.callerId = :userId OR s.calleeId = :userId) " +
        "ORDER BY s.expiresAt ASC")
    List<DmCallRingingSession> findActiveForUser(
        @Param("userId") UUID userId,
        @Param("now") Date now);

    /**
     * Expired rows that are not yet closed.
     */
    @Query("SELECT s FROM DmCallRingingSession s " +
        "WHERE s.closedAt IS NULL AND s.expiresAt <= :now " +
        "ORDER BY s.expiresAt ASC")
    List<DmCallRingingSession> findExpired(@Param("now") Date now);

    /**
     * Idempotent close — only updates rows where {@code closed_at IS NULL}. Returns the number
     * of rows updated.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("UPDATE DmCallRingingSession s " +
        "SET s.closedAt = :closedAt, s.closeReason = :reason " +
        "WHERE s.id = :id AND s.closedAt IS NULL")
    int closeIfOpen(
        @Param("id") UUID id,
        @Param("closedAt") Date closedAt,
        @Param("reason") String reason);
}
