/*
 * Looks up sprints by parent, by project and by deletion flag. Several finders return a wildcard
 * collection, so callers can read those elements only as WorkspaceItem.
 */
package com.eldanix.repository;

import com.eldanix.model.Sprint;
import com.eldanix.model.WorkspaceItem;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SprintRepository extends JpaRepository<Sprint, UUID> {
    /**
     * Includes soft-deleted sprints.
     */
    List<Sprint> findByParentId(UUID parentId);
    List<Sprint> findByProjectIdAndDeletedFalse(UUID projectId);
    Collection <? extends WorkspaceItem> findByParentIdAndDeletedTrue(UUID parentId);
    Collection<? extends WorkspaceItem> findByParentIdAndDeletedFalse(UUID parentId);
    /**
     * Runs the same query as findByParentId, since Spring Data ignores All in the method name.
     */
    Collection <? extends WorkspaceItem> findAllByParentId(UUID parentId);
    Collection<? extends WorkspaceItem> findByParentIdOrderByCreatedAtDesc(UUID parentId);
    /**
     * parentType is a primitive int here, so it cannot be passed as null.
     */
    List<Sprint> findByParentIdAndParentType(UUID parentId, int parentType);
    Collection<? extends WorkspaceItem> findByParentIdAndParentTypeAndDeletedFalse(UUID parentId, int parentType);
}
