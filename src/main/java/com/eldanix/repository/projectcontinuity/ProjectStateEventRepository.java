/*
 * Spring Data derives each query from its method name: a project's events ordered by creation time
 * or by sequence number, its highest-sequence event, and a lookup by project and idempotency key.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectStateEvent;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectStateEventRepository extends JpaRepository<ProjectStateEvent, UUID> {
    List<ProjectStateEvent> findByProjectIdOrderByCreatedAtAsc(UUID projectId);
    List<ProjectStateEvent> findByProjectIdOrderBySequenceNoAsc(UUID projectId);
    /**
     * Returns null rather than an empty Optional when the project has no events.
     */
    ProjectStateEvent findFirstByProjectIdOrderBySequenceNoDesc(UUID projectId);
    Optional<ProjectStateEvent> findFirstByProjectIdAndIdempotencyKey(UUID projectId, String idempotencyKey);
}
