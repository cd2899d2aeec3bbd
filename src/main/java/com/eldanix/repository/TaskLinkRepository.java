/*
 * Lists the live outgoing links of a task, matched on the source task id, leaving out soft-deleted
 * links.
 */
package com.eldanix.repository;

import com.eldanix.model.TaskLink;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskLinkRepository extends JpaRepository<TaskLink, UUID> {
    List<TaskLink> findBySourceTaskIdAndDeletedFalse(UUID sourceTaskId);
}
