/*
 * Looks up permission entries by one workspace item, by a list of workspace items in a single
 * query, or by group.
 */
package com.eldanix.repository;

import com.eldanix.model.Permission;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PermissionRepository extends JpaRepository<Permission, UUID> {
    List<Permission> findByWorkspaceItemId(UUID workspaceItemId);
    List<Permission> findByWorkspaceItemIdIn(List<UUID> workspaceItemIds);
    List<Permission> findByGroupId(UUID groupId);

}
