/*
 * Stores focus records for a user and device pair, each with a workspace and an expiry instant.
 * Lookups and deletes key on the user and device pair, a bulk delete purges rows whose expiry has
 * passed, and a query lists the devices whose focus is still live in a workspace.
 */
package com.eldanix.repository;

import com.eldanix.model.SyncDeviceFocus;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface SyncDeviceFocusRepository extends JpaRepository<SyncDeviceFocus, Long> {
    Optional<SyncDeviceFocus> findByUserIdAndDeviceId(UUID userId, UUID deviceId);

    @Transactional
    void deleteByUserIdAndDeviceId(UUID userId, UUID deviceId);

    @Transactional
    long deleteByExpiresAtBefore(Instant expiresAt);

    /**
     * The check is strictly greater-than, so a focus expiring exactly at now is already left out
     * here, yet deleteByExpiresAtBefore(now) also keeps it until a later purge.
     */
    @Query("""
            select f.deviceId
            from SyncDeviceFocus f
            where f.userId = :userId
              and f.workspaceId = :workspaceId
              and f.expiresAt > :now
            """)
    List<UUID> findFocusedDeviceIds(
            @Param("userId") UUID userId,
            @Param("workspaceId") UUID workspaceId,
            @Param("now") Instant now
    );
}
