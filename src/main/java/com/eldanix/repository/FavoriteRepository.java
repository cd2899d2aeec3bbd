/*
 * Spring Data JPA derives each query from its method name, and every finder keeps only Favorite
 * rows whose deleted flag is false, so soft-deleted favorites never reach callers.
 */
package com.eldanix.repository;

import com.eldanix.model.Favorite;
import com.eldanix.model.ParentType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Jpa Repository.
 */
public interface FavoriteRepository extends JpaRepository<Favorite, UUID> {
  /**
   * Empty when no live row matches; Spring Data throws if two live favorites share user, item and
   * workspace, so at most one may exist.
   */
  Optional<Favorite> findByUserIdAndWorkspaceItemIdAndWorkspaceIdAndDeletedFalse(UUID userId, UUID workspaceItemId, UUID workspaceId);
  List<Favorite> findByUserIdAndWorkspaceIdAndDeletedFalse(UUID userId, UUID workspaceId);
  List<Favorite> findByUserIdAndWorkspaceIdAndParentTypeAndDeletedFalse(UUID userId, UUID workspaceId, ParentType parentType);
  List<Favorite> findByWorkspaceItemIdAndDeletedFalse(UUID workspaceItemId);
  /**
   * Batch check for many items at once, not scoped to a workspace.
   */
  List<Favorite> findByUserIdAndWorkspaceItemIdInAndDeletedFalse(UUID userId, Collection<UUID> workspaceItemIds);
}
