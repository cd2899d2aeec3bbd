/*
 * Lists live priority entries attached to a parent given by a type string and an id.
 */
package com.eldanix.repository;

import com.eldanix.model.Priority;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PriorityRepository extends JpaRepository<Priority, UUID> {
    List<Priority> findByParentTypeAndParentIdAndDeletedFalse(String parentType, UUID parentId);
}
