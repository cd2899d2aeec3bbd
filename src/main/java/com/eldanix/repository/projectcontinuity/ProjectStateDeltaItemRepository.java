/*
 * Spring Data repository of project state delta items, read as the items of one delta.
 */
package com.eldanix.repository.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectStateDeltaItem;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectStateDeltaItemRepository extends JpaRepository<ProjectStateDeltaItem, UUID> {

    /**
     * Empty list when the delta has no items.
     */
    List<ProjectStateDeltaItem> findByDeltaId(UUID deltaId);
}
