/*
 * Queries poisoned changes by key, by server and surface, or oldest-seen first, and purges old
 * rows. The indexes on server_url with surface and on last_seen_at back these lookups.
 */
package com.eldanix.desktop.model;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface DesktopPoisonedSyncChangeRepository extends JpaRepository<DesktopPoisonedSyncChange, Long> {

    Optional<DesktopPoisonedSyncChange> findByPoisonKey(String poisonKey);

    List<DesktopPoisonedSyncChange> findByServerUrl(String serverUrl);

    List<DesktopPoisonedSyncChange> findByServerUrlAndSurface(String serverUrl, String surface);

    List<DesktopPoisonedSyncChange> findByServerUrlOrderByLastSeenAtAsc(String serverUrl);

    /**
     * Removes rows whose lastSeenAt is strictly earlier than cutoff and returns how many were
     * deleted, so a row seen exactly at cutoff stays.
     */
    @Transactional
    long deleteByLastSeenAtBefore(Instant cutoff);
}
