package com.eldanix.network.helper;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Persistence for {@link RendezvousSession}. */
public interface RendezvousSessionRepository extends JpaRepository<RendezvousSession, UUID> {

    /**
     * Exact match on the stored caller id, which is either the trimmed caller id or this node's
     * own id.
     */
    List<RendezvousSession> findByCallerNodeId(String callerNodeId);

    /** Sessions still in one of {@code statuses} whose {@code expires_at} has already passed — the expiry sweep's working set. */
    List<RendezvousSession> findByStatusInAndExpiresAtBefore(List<String> statuses, Date now);

    /** Newest first. */
    List<RendezvousSession> findAllByOrderByCreatedAtDesc();
}
