/*
 * Lists live task types owned by a parent given as a type string and id, leaving out soft-deleted
 * ones.
 */
package com.eldanix.repository;

import com.eldanix.model.TaskType;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskTypeRepository extends JpaRepository<TaskType, UUID> {
    List<TaskType> findByParentTypeAndParentIdAndDeletedFalse(String parentType, UUID parentId);
}
