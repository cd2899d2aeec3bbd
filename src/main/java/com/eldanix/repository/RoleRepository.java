/*
 * Lists roles by workspace item, by group, or for many items at once.
 */
package com.eldanix.repository;

import com.eldanix.model.Role;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RoleRepository extends JpaRepository<Role, UUID> {
    /**
     * Includes deleted roles; only the item-and-group finder filters them out.
     */
    List<Role> findByWorkspaceItemId(UUID workspaceItemId);
    List<Role> findByWorkspaceItemIdAndGroupIdAndDeletedFalse(UUID workspaceItemId, UUID groupId);
    List<Role> findByGroupId(UUID groupId);
    /**
     * Fetches the roles for every id in the collection in one query.
     */
    List<Role> findByWorkspaceItemIdIn(Collection<UUID> workspaceItemIds);
}
