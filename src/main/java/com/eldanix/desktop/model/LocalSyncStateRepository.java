/*
 * Repository for the global per-server sync row. Its single-row lookup is built on a list query.
 */
package com.eldanix.desktop.model;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LocalSyncStateRepository extends JpaRepository<LocalSyncState, UUID> {

    List<LocalSyncState> findAllByUserIdAndServerUrl(UUID userId, String serverUrl);

    default Optional<LocalSyncState> findByUserIdAndServerUrl(UUID userId, String serverUrl) {
        // Picks the row with the latest lastUpdateDate. Null dates sort first, so any dated row
        // beats an undated one. An empty list gives an empty Optional.
        return findAllByUserIdAndServerUrl(userId, serverUrl).stream()
                .max(Comparator.comparing(LocalSyncState::getLastUpdateDate, Comparator.nullsFirst(Comparator.naturalOrder())));
    }
}
