/*
 * Spring Data JPA access to DirectoryPeer rows keyed by UUID, with lookup by base URL and all
 * peers listed oldest-created first.
 */
package com.eldanix.network.directory;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DirectoryPeerRepository extends JpaRepository<DirectoryPeer, UUID> {

    Optional<DirectoryPeer> findByBaseUrl(String baseUrl);

    List<DirectoryPeer> findAllByOrderByCreatedAtAsc();

}
