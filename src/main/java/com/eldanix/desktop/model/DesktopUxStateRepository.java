/*
 * Looks up the single UX-state row for a server URL, which the table keeps unique.
 */
package com.eldanix.desktop.model;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DesktopUxStateRepository extends JpaRepository<DesktopUxState, Long> {
    Optional<DesktopUxState> findByServerUrl(String serverUrl);
}
