/*
 * Fetches the statuses attached to a parent, either all of them or only those not marked deleted.
 */
package com.eldanix.repository;

import com.eldanix.model.ProjectStatus;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectStatusRepository extends JpaRepository<ProjectStatus, UUID> {
    List<ProjectStatus> findByParentId(UUID parentId);

    List<ProjectStatus> findByParentIdAndDeletedFalse(UUID parentId);
}
