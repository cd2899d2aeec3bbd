/*
 * Looks up or removes the single focus row of a server URL, and the delete opens its own
 * transaction when none is active.
 */
package com.eldanix.desktop.model;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface DesktopFocusContextRepository extends JpaRepository<DesktopFocusContext, Long> {

    Optional<DesktopFocusContext> findByServerUrl(String serverUrl);

    @Transactional
    void deleteByServerUrl(String serverUrl);
}
