/*
 * Spring Data JPA repository for Folder rows, mixing name-derived finders with JPQL for name
 * search over a given id set, for system folders in one workspace, and for system folders a user
 * can see through live roles or permissions. Finders ending in DeletedFalse return live rows only,
 * those ending in DeletedTrue only soft-deleted ones, and the plain parent finders return both.
 */
package com.eldanix.repository;

import com.eldanix.model.Folder;
import com.eldanix.model.WorkspaceItem;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Jpa Repository for Folder.
 */
@Repository
public interface FolderRepository extends JpaRepository<Folder, UUID> {
  // "Name contains" over the given LIVE folder ids (callers pass the needle lowercased);
  // {_system.* machine rows excluded}.
  @Query("""
    select f from Folder f
     where f.deleted = false
       and f.id in :ids
       and lower(f.name) like concat('%', :needle, '%')
       and f.name not like '\\_system.%' escape '\\'
    """)
  List<Folder> searchLiveByIdsAndName(
    @Param("ids") Collection<UUID> ids,
    @Param("needle") String needle,
    Pageable pageable);

  /**
   * Returns live and soft-deleted children alike.
   */
  List<Folder> findByParentId(UUID parentId);

  /**
   * Children of many parents in one query, soft-deleted ones included; no order is given, so
   * callers group by parentId themselves.
   */
  List<Folder> findByParentIdIn(Collection<UUID> parentIds);

  /**
   * Live-only form of the batch lookup above.
   */
  List<Folder> findByParentIdInAndDeletedFalse(Collection<UUID> parentIds);

  /**
   * Matches on rootId, not parentId; the system-type query below binds that same column as
   * workspaceId.
   */
  List<Folder> findByRootIdAndDeletedFalse(UUID rootId);

  Collection<? extends WorkspaceItem> findByParentIdAndDeletedTrue(UUID parentId);
  Collection<? extends WorkspaceItem> findByParentIdAndDeletedFalse(UUID parentId);
  Collection<? extends WorkspaceItem> findAllByParentId(UUID parentId);
  /**
   * Newest first by createdAt, soft-deleted folders included.
   */
  Collection<? extends WorkspaceItem> findByParentIdOrderByCreatedAtDesc(UUID parentId);
  /**
   * parentType is compared as a raw int.
   */
  List<Folder> findByParentIdAndParentType(UUID parentId, int parentType);
  Collection<? extends WorkspaceItem> findByParentIdAndParentTypeAndDeletedFalse(UUID parentId, int parentType);

  /**
   * The Folder.withPayload entity graph fetches the attributes it names along with the folder;
   * attributes outside it keep their mapped fetch type.
   */
  @EntityGraph(value = "Folder.withPayload", type = EntityGraph.EntityGraphType.LOAD)
  Optional<Folder> findOneWithPayloadById(UUID folderId);

  /**
   * The parameter called workspaceId is matched against rootId, and systemType is an exact String
   * match. Every live match is returned, so a workspace holding two folders of one system type
   * yields two rows.
   */
  @Query("SELECT f FROM Folder f WHERE f.rootId = :workspaceId "
       + "AND f.systemType = :systemType "
       + "AND f.deleted = false")
  List<Folder> findByWorkspaceIdAndSystemTypeAndDeletedFalse(
    @Param("workspaceId") UUID workspaceId,
    @Param("systemType") String systemType
  );

  /**
   * Live folders of the given {@code systemType}, across all workspaces, that the user can see:
   * those on which the user holds a live role, or a live permission other than
   * {@code AccessRight.NONE}. Visibility is filtered in SQL; every match is returned.
   */
  @Query("SELECT DISTINCT f FROM Folder f\n"
      + " WHERE f.systemType = :systemType\n"
      + "   AND f.deleted = false\n"
      + "   AND (\n"
      + "     EXISTS (\n"
      + "       SELECT 1 FROM Role r\n"
      + "        WHERE r.workspaceItemId = f.id\n"
      + "          AND r.userId = :userId\n"
      + "          AND r.deleted = false\n"
      + "     )\n"
      + "     OR EXISTS (\n"
      + "       SELECT 1 FROM Permission p\n"
      + "        WHERE p.workspaceItemId = f.id\n"
      + "          AND p.userId = :userId\n"
      + "          AND p.deleted = false\n"
      + "          AND p.accessRight <> com.eldanix.model.AccessRight.NONE\n"
      + "     )\n"
      + "   )\n")
  List<Folder> findVisibleSystemFoldersForUser(
      @Param("userId") UUID userId,
      @Param("systemType") String systemType);
}
