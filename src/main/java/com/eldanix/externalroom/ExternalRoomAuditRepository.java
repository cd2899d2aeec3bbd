/*
 * Spring Data repository for room history entries, adding one query that returns a room's events
 * oldest first.
 */
package com.eldanix.externalroom;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ExternalRoomAuditRepository extends JpaRepository<ExternalRoomAuditEvent, UUID> {

    /** The room's history, oldest first. */
    List<ExternalRoomAuditEvent> findByRoomIdOrderByCreatedAtAsc(UUID roomId);
}
