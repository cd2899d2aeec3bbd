/*
 * Spring Data repository for per-workspace sync rows, with queries derived from method names.
 */
package com.eldanix.desktop.model;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DesktopWorkspaceSyncStateRepository extends JpaRepository<DesktopWorkspaceSyncState, Long> {

    /**
     * Throws if more than one row matches.
     */
    Optional<DesktopWorkspaceSyncState> findByUserIdAndServerUrlAndWorkspaceId(UUID userId, String serverUrl, UUID workspaceId);

    /**
     * Returns every match, empty when none exist.
     */
    List<DesktopWorkspaceSyncState> findAllByUserIdAndServerUrlAndWorkspaceId(UUID userId, String serverUrl, UUID workspaceId);

    /**
     * Uses the user and server index.
     */
    List<DesktopWorkspaceSyncState> findByUserIdAndServerUrl(UUID userId, String serverUrl);
}
