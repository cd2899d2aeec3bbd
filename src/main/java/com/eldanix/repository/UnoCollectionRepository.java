/*
 * Lists collections created by a user, either across all workspaces or within one workspace.
 */
package com.eldanix.repository;

import com.eldanix.model.UnoCollection;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UnoCollectionRepository extends JpaRepository<UnoCollection, UUID> {

    List<UnoCollection> findByCreatedBy(UUID createdBy);

    List<UnoCollection> findByCreatedByAndWorkspaceId(UUID createdBy, UUID workspaceId);
}
