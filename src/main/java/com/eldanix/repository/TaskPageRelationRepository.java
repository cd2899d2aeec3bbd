/*
 * Links tasks and pages through relations typed by a string, with one exact lookup on the triple
 * and lists from either side, newest first.
 */
package com.eldanix.repository;

import com.eldanix.model.TaskPageRelation;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TaskPageRelationRepository extends JpaRepository<TaskPageRelation, UUID> {
    Optional<TaskPageRelation> findByTaskIdAndPageIdAndRelationType(UUID taskId, UUID pageId, String relationType);

    List<TaskPageRelation> findByTaskIdOrderByCreatedAtDesc(UUID taskId);

    List<TaskPageRelation> findByPageIdOrderByCreatedAtDesc(UUID pageId);
}
