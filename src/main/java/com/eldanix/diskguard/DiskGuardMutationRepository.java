/*
 * Spring Data access to mutations: derived lookups by actor and time or by incident, both returned
 * oldest first, an existence check for changes by other actors, and a native delete that removes
 * old unlinked rows in batches.
 */
package com.eldanix.diskguard;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface DiskGuardMutationRepository extends JpaRepository<DiskGuardMutation, UUID> {
    /**
     * The bound is strict, so only rows with occurredAt later than the given instant are returned,
     * oldest first.
     */
    List<DiskGuardMutation> findByActorIdAndOccurredAtAfterOrderByOccurredAtAsc(UUID actorId, Instant after);

    List<DiskGuardMutation> findByIncidentIdOrderByOccurredAtAsc(UUID incidentId);

    /**
     * True when some other actor changed the same attachment strictly after the given time.
     */
    boolean existsByAttachmentIdAndOccurredAtAfterAndActorIdNot(
        UUID attachmentId,
        Instant occurredAt,
        UUID actorId
    );

    /**
     * Удаляет старые не связанные с инцидентами мутации пачкой размером не более {@code batch}.
     */
    @Modifying
    @Transactional
    @Query(
        value = "DELETE FROM disk_guard_mutations WHERE id IN (" +
            "SELECT id FROM disk_guard_mutations " +
            "WHERE incident_id IS NULL AND occurred_at < :before LIMIT :batch)",
        nativeQuery = true
    )
    int deleteUnattachedBefore(@Param("before") Instant before, @Param("batch") int batch);
}
