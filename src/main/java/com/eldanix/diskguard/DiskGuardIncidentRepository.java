/*
 * Spring Data derived queries over incidents, both limited to open ones (resolvedAt null) and
 * ordered newest detectedAt first; the first returns only the latest one for an actor.
 */
package com.eldanix.diskguard;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DiskGuardIncidentRepository extends JpaRepository<DiskGuardIncident, UUID> {
    Optional<DiskGuardIncident> findFirstByActorIdAndResolvedAtIsNullOrderByDetectedAtDesc(UUID actorId);

    List<DiskGuardIncident> findByWorkspaceIdAndResolvedAtIsNullOrderByDetectedAtDesc(UUID workspaceId);
}
