/*
 * Spring Data JPA repository for Flow rows: most finders are derived from method names, while the
 * JPQL queries match text inside the nodes and uiConfig columns and project recent-item metadata.
 * Several finders return Collection<? extends WorkspaceItem>, so callers can gather flows
 * alongside other item types.
 */
package com.eldanix.repository;

import com.eldanix.model.Flow;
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
 * Jpa Repository for Flow.
 */
@Repository
public interface FlowRepository extends JpaRepository<Flow, UUID> {
  List<Flow> findByParentId(UUID parentId);

  /**
   * Substring match on the stored nodes text: with kind = task the pattern becomes
   * %"kind":"task"%, so a flow qualifies only when that exact key-value spelling appears, within
   * the workspace's live flows.
   */
  @Query("SELECT f FROM Flow f WHERE f.parentId = :workspaceId "
    + "AND f.deleted = false AND f.nodes LIKE "
    + "CONCAT('%\"kind\":\"', :kind, '\"%')")
  List<Flow> findReferencingObjectKind(
    @Param("workspaceId") UUID workspaceId,
    @Param("kind") String kind);

  /**
   * Only soft-deleted flows, the counterpart of the next finder.
   */
  Collection<? extends WorkspaceItem> findByParentIdAndDeletedTrue(UUID parentId);
  Collection<? extends WorkspaceItem> findByParentIdAndDeletedFalse(UUID parentId);
  Collection<? extends WorkspaceItem> findAllByParentId(UUID parentId);
  Collection<? extends WorkspaceItem> findByParentIdOrderByCreatedAtDesc(UUID parentId);
  /**
   * parentType is compared as a raw int against the stored column.
   */
  List<Flow> findByParentIdAndParentType(UUID parentId, int parentType);
  Collection<? extends WorkspaceItem> findByParentIdAndParentTypeAndDeletedFalse(UUID parentId, int parentType);

  /**
   * The Flow.withPayload entity graph fetches the attributes it names together with the flow;
   * under LOAD, attributes outside it keep their mapped fetch type.
   */
  @EntityGraph(value = "Flow.withPayload", type = EntityGraph.EntityGraphType.LOAD)
  Optional<Flow> findOneWithPayloadById(UUID flowId);

  /**
   * Interface projection: each alias must match a getter on WorkspaceItemRecentProjection. Deleted
   * or unknown ids drop out, so the list can be shorter than ids, and its order follows the
   * database.
   */
  @Query("""
      select f.id as id,
             f.rootId as rootId,
             f.updatedAt as updatedAt,
             f.name as name,
             f.icon as icon,
             f.isPublic as isPublic
        from Flow f
       where f.id in :ids
         and f.deleted = false
      """)
  List<WorkspaceItemRecentProjection> findRecentMetaByIdIn(@Param("ids") Collection<UUID> ids);

  // Live flows under a parent whose uiConfig matches the given LIKE marker, oldest first.
  @Query("""
      select f
        from Flow f
       where f.parentId = :parentId
         and f.deleted = false
         and f.uiConfig like :marker
       order by f.createdAt asc
      """)
  List<Flow> findLineMapsByParentAndMarker(@Param("parentId") UUID parentId, @Param("marker") String marker);
}
