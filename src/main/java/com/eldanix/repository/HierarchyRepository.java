package com.eldanix.repository;

import com.eldanix.model.HierarchyEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Read-only graph queries over hierarchy_entity using PostgreSQL recursive CTEs.
 */
public interface HierarchyRepository extends JpaRepository<HierarchyEntity, UUID> {

  // ==== Child listing (immediate children only) ==============================
  List<HierarchyEntity> findByParentId(UUID parentId);
  /**
   * One query covers many parents. Soft-deleted children are included.
   */
  List<HierarchyEntity> findByParentIdIn(Collection<UUID> parentIds);

  // ==== Quick lookups / validation ===========================================
  @Query("select h.type from HierarchyEntity h where h.id = :id and h.deleted = false")
  Optional<String> findTypeById(UUID id);

  // Projections: only the columns needed.
  interface IdAndType { UUID getId(); String getType(); }
  /**
   * Deleted and unknown ids are simply missing from the result, and its order is unspecified.
   */
  @Query("select h.id as id, h.type as type from HierarchyEntity h where h.id in :ids and h.deleted = false")
  List<IdAndType> findTypesByIds(Collection<UUID> ids);

  // ==== Live-child listing ===================================================
  /** Immediate children with {@code is_deleted = false}. */
  List<HierarchyEntity> findByParentIdAndDeletedFalse(UUID parentId);

  /** Live children for many parents in one call. */
  List<HierarchyEntity> findByParentIdInAndDeletedFalse(Collection<UUID> parentIds);

  // ==== Name-resolution batch lookup =========================================
  interface ItemRow {
    /**
     * Getter names must match the query aliases id, name, type and parentId for the projection to
     * bind.
     */
    UUID getId();
    String getName();
    String getType();
    UUID getParentId();
  }

  /**
   * Batch-resolve {@code id → name + type + parentId} for the given ids in a
   * single round-trip.
   * <p>Live (not deleted) rows only.
   */
  @Query("select h.id as id, h.name as name, h.type as type, h.parentId as parentId "
      + "from HierarchyEntity h where h.id in :ids and h.deleted = false")
  List<ItemRow> findRowsByIds(Collection<UUID> ids);

  // ==== Depth guards (ancestors / descendants) ================================
  interface PathRow { String getId(); String getParentId(); String getType(); Integer getDepth(); }

  /**
   * Walk up the tree from a leaf to the top, root first. Uses a recursive CTE
   * bounded at depth 128; deleted rows are excluded when {@code onlyActive=true}.
   */
  default List<PathRow> findPathToRoot(UUID leafId, boolean onlyActive) {
    // The native query binds the id in its string form. A null id is passed on as null, not
    // rejected here.
    return findPathToRootRaw(leafId == null ? null : leafId.toString(), onlyActive);
  }

  /**
   * Depth 0 is the leaf and each step adds one. c.depth < 128 caps the walk at 129 rows, so a
   * parent cycle can't loop forever. With onlyActive, a deleted node ends the chain. A deleted
   * leaf yields no rows. DESC puts the topmost ancestor first. The quoted "parentId" alias keeps
   * its case so it maps to getParentId.
   */
  @Query(
    value = """
      WITH RECURSIVE chain(id, parent_id, type, depth) AS (
        SELECT h.id, h.parent_id, h.type, 0
        FROM hierarchy_entity h
        WHERE h.id = :leafId
          AND (:onlyActive = false OR h.is_deleted = false)
        UNION ALL
        SELECT p.id, p.parent_id, p.type, c.depth + 1
        FROM hierarchy_entity p
        JOIN chain c ON p.id = c.parent_id
        WHERE (:onlyActive = false OR p.is_deleted = false)
          AND c.depth < 128
      )
      SELECT id AS id,
             parent_id AS "parentId",
             type,
             depth FROM chain ORDER BY depth DESC
      """,
    nativeQuery = true
  )
  List<PathRow> findPathToRootRaw(@Param("leafId") String leafId,
                                  @Param("onlyActive") boolean onlyActive);

  // ==== Descendant lookups ===================================================

  /**
   * All descendants of {@code rootId}, deleted or not. Includes the root
   * itself. Depth-bounded at 128 to mirror {@code findPathToRoot}.
   */
  default List<PathRow> findSubtree(UUID rootId) {
    // Same string binding as findPathToRoot. A null root is passed on as null.
    return findSubtreeRaw(rootId == null ? null : rootId.toString());
  }

  /**
   * Walks downward through parent_id with no deleted filter, so deleted nodes and their subtrees
   * appear. Depth 0 is the root, and s.depth < 128 stops at 128 levels below it. UNION ALL keeps
   * repeats, so a node in a cycle recurs until that cap.
   */
  @Query(
    value = """
      WITH RECURSIVE sub(id, parent_id, type, depth) AS (
        SELECT h.id, h.parent_id, h.type, 0
          FROM hierarchy_entity h
         WHERE h.id = :rootId
        UNION ALL
        SELECT c.id, c.parent_id, c.type, s.depth + 1
          FROM hierarchy_entity c
          JOIN sub s ON c.parent_id = s.id
         WHERE s.depth < 128
      )
      SELECT id       AS id,
             parent_id AS "parentId",
             type,
             depth
        FROM sub
       ORDER BY depth ASC
      """,
    nativeQuery = true
  )
  List<PathRow> findSubtreeRaw(@Param("rootId") String rootId);
}
