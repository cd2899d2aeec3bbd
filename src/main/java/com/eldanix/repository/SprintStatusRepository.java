/*
 * Fetches the statuses under a parent, either only those not marked deleted or all of them,
 * deleted ones included.
 */
package com.eldanix.repository;

import com.eldanix.model.SprintStatus;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SprintStatusRepository extends JpaRepository<SprintStatus, UUID> {
    List<SprintStatus> findByParentIdAndDeletedFalse(UUID parentId);

    List<SprintStatus> findByParentId(UUID parentId);

}
