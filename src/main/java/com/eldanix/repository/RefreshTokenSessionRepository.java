/*
 * Finds refresh-token sessions by token hash, by the session they were rotated from, and by user,
 * device, revocation and expiry.
 */
package com.eldanix.repository;

import com.eldanix.model.RefreshTokenSession;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RefreshTokenSessionRepository extends JpaRepository<RefreshTokenSession, UUID> {
    /**
     * Returns a single result, so duplicate hashes would make Spring Data throw.
     */
    Optional<RefreshTokenSession> findByTokenHash(String tokenHash);

    /**
     * Finds the session whose rotatedFromId equals the given session id.
     */
    Optional<RefreshTokenSession> findByRotatedFromId(UUID rotatedFromId);

    List<RefreshTokenSession> findByUserIdAndDeviceIdAndRevokedAtIsNull(UUID userId, String deviceId);

    /**
     * Все активные (не отозванные) refresh-сессии пользователя.
     */
    List<RefreshTokenSession> findByUserIdAndRevokedAtIsNull(UUID userId);

    /**
     * Compares expiry strictly before the given date and skips revoked sessions, so it yields
     * sessions that have lapsed but were never revoked.
     */
    List<RefreshTokenSession> findByUserIdAndExpiresAtBeforeAndRevokedAtIsNull(UUID userId, Date now);
}
