/*
 * Looks up, lists and deletes download policy rows by server URL and workspace; lookups return at
 * most one row because of the unique pair, and listings put the newest update first.
 */
package com.eldanix.desktop.model;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface DesktopWorkspaceDownloadPrefsRepository extends JpaRepository<DesktopWorkspaceDownloadPrefs, Long> {

    Optional<DesktopWorkspaceDownloadPrefs> findByServerUrlAndWorkspaceId(String serverUrl, UUID workspaceId);

    List<DesktopWorkspaceDownloadPrefs> findByServerUrlOrderByUpdatedAtDesc(String serverUrl);

    @Transactional
    void deleteByServerUrlAndWorkspaceId(String serverUrl, UUID workspaceId);
}
