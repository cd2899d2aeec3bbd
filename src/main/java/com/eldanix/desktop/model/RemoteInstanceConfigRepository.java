/*
 * Repository for per-server config rows. findByServerUrl returns empty when no row exists for that
 * URL.
 */
package com.eldanix.desktop.model;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RemoteInstanceConfigRepository extends JpaRepository<RemoteInstanceConfig, Long> {

    Optional<RemoteInstanceConfig> findByServerUrl(String serverUrl);
}
