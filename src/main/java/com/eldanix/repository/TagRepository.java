/*
 * Looks up tags attached to a parent identified by a type string and id, either only live ones or
 * including soft-deleted ones.
 */
package com.eldanix.repository;

import com.eldanix.model.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TagRepository extends JpaRepository<Tag, UUID> {
    List<Tag> findByParentTypeAndParentIdAndDeletedFalse(String parentType, UUID parentId);

    List<Tag> findByParentTypeAndParentId(String parentType, UUID parentId);
}
