/*
 * Spring Data JPA repository for Form rows with the same finder set as FlowRepository: parent
 * lookups split by deleted state, a payload entity graph and a recent-item projection.
 */
package com.eldanix.repository;

import com.eldanix.model.Form;
import com.eldanix.model.WorkspaceItem;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Jpa Repository for Form.
 */
@Repository
public interface FormRepository extends JpaRepository<Form, UUID> {
    /**
     * Returns every child form, soft-deleted ones included.
     */
    List<Form> findByParentId(UUID parentId);

    /**
     * Typed as WorkspaceItem so callers can merge forms with other item kinds in one collection.
     */
    Collection<? extends WorkspaceItem> findByParentIdAndDeletedTrue(UUID parentId);
    Collection<? extends WorkspaceItem> findByParentIdAndDeletedFalse(UUID parentId);
    Collection<? extends WorkspaceItem> findAllByParentId(UUID parentId);
    Collection<? extends WorkspaceItem> findByParentIdOrderByCreatedAtDesc(UUID parentId);
    /**
     * parentType is compared as a raw int.
     */
    List<Form> findByParentIdAndParentType(UUID parentId, int parentType);
    Collection<? extends WorkspaceItem> findByParentIdAndParentTypeAndDeletedFalse(UUID parentId, int parentType);

    /**
     * Fetches the attributes named by the Form.withPayload graph together with the form.
     */
    @EntityGraph(value = "Form.withPayload", type = EntityGraph.EntityGraphType.LOAD)
    Optional<Form> findOneWithPayloadById(UUID formId);

    /**
     * Only live forms among ids are projected; missing or deleted ids are dropped, and the result
     * order follows the database, not the ids collection, so callers match rows by id.
     */
    @Query("""
        select f.id as id,
               f.rootId as rootId,
               f.updatedAt as updatedAt,
               f.name as name,
               f.icon as icon,
               f.isPublic as isPublic
          from Form f
         where f.id in :ids
           and f.deleted = false
        """)
    List<WorkspaceItemRecentProjection> findRecentMetaByIdIn(@Param("ids") Collection<UUID> ids);
}
