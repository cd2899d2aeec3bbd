/*
 * Reads permissions, roles and groups for workspace items and drops soft-deleted rows. The
 * single-item lookups go through both AccessReadCache.memoList and a Spring cache keyed by item or
 * group id. The bulk lookups for many items run one repository query each and return results
 * grouped by item id, without caching. The item lookups return empty results instead of null for
 * absent input or rows.
 */
package com.eldanix.service;

import com.eldanix.model.Group;
import com.eldanix.model.Permission;
import com.eldanix.model.Role;
import com.eldanix.repository.AccessReadCache;
import com.eldanix.repository.GroupRepository;
import com.eldanix.repository.PermissionRepository;
import com.eldanix.repository.RoleRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * Service for ACL (Access Control List) lookups with caching.
 * Uses batch fetching and caching to minimize database queries.
 */
@Service
public class AclCacheService {

    private final PermissionRepository permissionRepository;
    private final RoleRepository roleRepository;
    private final GroupRepository groupRepository;
    
    public AclCacheService(PermissionRepository permissionRepository, 
                          RoleRepository roleRepository,
                          GroupRepository groupRepository) {
        this.permissionRepository = permissionRepository;
        this.roleRepository = roleRepository;
        this.groupRepository = groupRepository;
    }

    /**
     * Gets active (non-deleted) permissions for a specific item with caching.
     */
    @Cacheable(cacheNames = "permsByItem", key = "#itemId")
    public List<Permission> getActivePermissionsForItem(UUID itemId) {
        // The repository query is passed to AccessReadCache.memoList as a supplier rather than
        // called directly; a null result becomes an empty list below.
        List<Permission> rows = AccessReadCache.memoList(
                "permissions",
                itemId,
                null,
                () -> permissionRepository.findByWorkspaceItemId(itemId));
        if (rows == null) {
            return List.of();
        }
        return rows.stream()
                .filter(p -> p != null && !p.isDeleted())
                .toList();
    }

    /**
     * Gets active (non-deleted) permissions for multiple items in one query.
     */
    public Map<UUID, List<Permission>> getActivePermissionsForItems(Collection<UUID> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Null ids are dropped and duplicates removed before querying, so [a, null, a, b] becomes
        // [a, b].
        List<UUID> ids = itemIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        // groupingBy creates keys only for ids with at least one active permission, so callers
        // must treat a missing key as no permissions.
        return permissionRepository.findByWorkspaceItemIdIn(ids).stream()
                .filter(p -> !p.isDeleted())
                .collect(Collectors.groupingBy(Permission::getWorkspaceItemId));
    }

    /**
     * Gets active (non-deleted) roles for a specific item with caching.
     */
    @Cacheable(cacheNames = "rolesByItem", key = "#itemId")
    public List<Role> getActiveRolesForItem(UUID itemId) {
        List<Role> rows = AccessReadCache.memoList(
                "roles",
                itemId,
                null,
                () -> roleRepository.findByWorkspaceItemId(itemId));
        if (rows == null) {
            return List.of();
        }
        return rows.stream()
                .filter(r -> r != null && !r.isDeleted())
                .toList();
    }
    
    /**
     * Gets a non-deleted group with caching, or null.
     */
    @Cacheable(cacheNames = "groupById", key = "#groupId")
    public Group getGroupOrNull(UUID groupId) {
        // A soft-deleted group is reported the same way as a missing one, as null.
        return groupRepository.findById(groupId)
                .filter(g -> !g.isDeleted())
                .orElse(null);
    }

    /**
     * Gets active (non-deleted) roles for multiple items in bulk; not cached.
     */
    public Map<UUID, List<Role>> getActiveRolesForItems(Collection<UUID> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Cleans ids the same way as the permission bulk lookup; items with no active roles are
        // absent from the resulting map.
        List<UUID> ids = itemIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        return roleRepository.findByWorkspaceItemIdIn(ids).stream()
                .filter(r -> !r.isDeleted())
                .collect(Collectors.groupingBy(Role::getWorkspaceItemId));
    }
}
