/*
 * Spring Data repository for presence cards keyed by UUID, adding one derived query that lists all
 * cards oldest first by creation time.
 */
package com.eldanix.network.presence;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodePresenceRepository extends JpaRepository<NodePresence, UUID> {

    List<NodePresence> findAllByOrderByCreatedAtAsc();
}
