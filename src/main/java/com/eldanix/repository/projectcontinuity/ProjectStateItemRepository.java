/*
 * Derived queries over project state items: all items of a project, those with an exact lifecycle
 * status string, and at most one item by project and fingerprint.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectStateItem;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectStateItemRepository extends JpaRepository<ProjectStateItem, UUID> {
    List<ProjectStateItem> findByProjectIdAndLifecycleStatus(UUID projectId, String lifecycleStatus);
    List<ProjectStateItem> findByProjectId(UUID projectId);
    /**
     * Spring Data throws if more than one row matches, because the return holds a single result.
     */
    Optional<ProjectStateItem> findByProjectIdAndFingerprint(UUID projectId, String fingerprint);
}
