/*
 * Spring Data JPA repository for ItemStatus rows; both finders return only non-deleted rows under
 * one parent id.
 */
package com.eldanix.repository;

import com.eldanix.model.ItemStatus;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ItemStatusRepository extends JpaRepository<ItemStatus, UUID> {
    List<ItemStatus> findByParentIdAndDeletedFalse(UUID parentId);

    /**
     * parentType is compared as a plain String.
     */
    List<ItemStatus> findByParentIdAndParentTypeAndDeletedFalse(UUID parentId, String parentType);
}
