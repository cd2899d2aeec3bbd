/*
 * Builds the read models for navigating the item hierarchy. These are a paged one-level tree under
 * a root item, a breadcrumb path from the top down to an item, and a context branch that combines
 * breadcrumbs, the parent's other children and the item's own children. Items are loaded through
 * EntityManager and HierarchyRepository, checked with hasPermissionNoPublicNoPin, ordered and
 * sliced into a page before the page is mapped to response nodes. Role lists are batch-loaded into
 * a per-request map that getRolesForItem extends on a miss, and that map is passed through view
 * filtering, node mapping and sharedAt resolution. Shared and trash views also add attachment
 * nodes, which are checked through an AttachmentService obtained at use time.
 */
package com.eldanix.service;

import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentPermission;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.Milestone;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.Sprint;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.CoverPictureResponse;
import com.eldanix.payload.response.BreadcrumbNode;
import com.eldanix.payload.response.BreadcrumbsResponse;
import com.eldanix.payload.response.ContextBranchResponse;
import com.eldanix.payload.response.ItemTreeEnvelopeResponse;
import com.eldanix.payload.response.ItemTreeNodeResponse;
import com.eldanix.payload.response.Slice;
import com.eldanix.payload.response.TreePaginationResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.HierarchyRepository;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ItemKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Lombok's RequiredArgsConstructor generates a constructor over the final fields, so Spring
 * injects every collaborator below through that constructor.
 */
@Service
@RequiredArgsConstructor
public class ItemsTreeService {

    /**
     * Applied by normalizeLimit: a null, zero or negative limit becomes 20, and a limit of 120 is
     * capped to 50.
     */
    private static final int DEFAULT_LIMIT = 20;
    private static final int MAX_LIMIT = 50;

    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final HierarchyRepository hierarchyRepository;
    private final AclCacheService aclCacheService;
    private final AttachmentRepository attachmentRepository;
    /**
     * Resolved with getObject only when an attachment check runs, not when this service is built.
     */
    private final ObjectProvider<AttachmentService> attachmentServiceProvider;

    /**
     * Returns the item's own order for the kinds that carry one. Kinds not listed here, and a null
     * order, both map to Integer.MAX_VALUE and therefore sort after every ordered item.
     */
    private static int orderValueAsc(WorkspaceItem it) {
        if (it instanceof Page p) return safeOrder(p.getOrder());
        if (it instanceof Sprint s) return safeOrder(s.getOrder());
        if (it instanceof Milestone ms) return safeOrder(ms.getOrder());
        if (it instanceof Folder f) return safeOrder(f.getOrder());
        if (it instanceof Form fm) return safeOrder(fm.getOrder());
        if (it instanceof Flow fl) return safeOrder(fl.getOrder());
        if (it instanceof Project pr) return safeOrder(pr.getOrder());
        if (it instanceof ProjectTask pt) return safeOrder(pt.getOrder());
        return Integer.MAX_VALUE;
    }
    /**
     * Also used by mapNode, so a missing order renders as the text form of Integer.MAX_VALUE
     * rather than as blank.
     */
    private static int safeOrder(Integer v) {
        return v != null ? v : Integer.MAX_VALUE;
    }
    /**
     * Gives a total, repeatable order for paging: order ascending, then createdAt ascending with
     * null last, then id. For example, a page with order 1 precedes one with a null order, and two
     * items both at order 3 fall back to their creation times.
     */
    private static final Comparator<WorkspaceItem> FIRST_LEVEL_ORDER =
            Comparator.comparingInt(ItemsTreeService::orderValueAsc)
                    .thenComparing(WorkspaceItem::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(WorkspaceItem::getId);
    private boolean canViewInternal(UserPrincipal currentUser, UUID itemId) {
        if (currentUser == null || currentUser.getId() == null || itemId == null) return false;
        return accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), itemId);
    }
    /**
     * Delegates with null sortBy and order; the next overload then adds null search and kinds.
     */
    public ItemTreeEnvelopeResponse getTree(
            UUID rootId,
            String parentTypeParam,
            Collection<String> entityTypesParam,
            String deletedFilter,
            String viewType,
            Integer limit,
            Integer offset,
            Integer depth,
            UserPrincipal currentUser
    ) throws IllegalAccessException, NoSuchElementException {
        return getTree(rootId, parentTypeParam, entityTypesParam, deletedFilter, viewType, limit, offset, depth, null, null, currentUser);
    }

    /**
     * Tree/list API for drive and item lists. When {@code sortBy} is present, the root's children are
     * sorted server-side (see {@link ItemTreeSort}) before pagination.
     */
    public ItemTreeEnvelopeResponse getTree(
            UUID rootId,
            String parentTypeParam,
            Collection<String> entityTypesParam,
            String deletedFilter,
            String viewType,
            Integer limit,
            Integer offset,
            Integer depth,
            String sortBy,
            String order,
            UserPrincipal currentUser
    ) throws IllegalAccessException, NoSuchElementException {
        // Delegates with null search and kinds, so no text or kind filtering is applied.
        return getTree(rootId, parentTypeParam, entityTypesParam, deletedFilter, viewType, limit, offset, depth, sortBy, order, null, null, currentUser);
    }

    /**
     * Runs the full tree pipeline. It resolves and authorises the root, gathers candidate children
     * (direct children, trash descendants or workspace-shared folders), filters them by view type,
     * search and kinds, and sorts and slices them. It then maps the page, appends attachment nodes
     * for shared and trash views, resolves sharedAt and hasChildren, and fills in pagination.
     */
    public ItemTreeEnvelopeResponse getTree(
            UUID rootId,
            String parentTypeParam,
            Collection<String> entityTypesParam,
            String deletedFilter,
            String viewType,
            Integer limit,
            Integer offset,
            Integer depth,
            String sortBy,
            String order,
            String search,
            String kinds,
            UserPrincipal currentUser
    ) throws IllegalAccessException, NoSuchElementException {
        // Depth is clamped to exactly 2: null or 1 becomes 2, and 3 throws
        // IllegalArgumentException before any lookup is made.
        int d = depth == null ? 2 : depth;
        if (d < 2) d = 2;
        if (d > 2)
            throw new IllegalArgumentException("Only depth up to 2 (root + 1 level) is supported for /items/tree");

        // An unparseable parentTypeParam does not fail here; it falls back to type detection by
        // id.
        ParentType rootType = parseOrDetectParentType(rootId, parentTypeParam);
        Optional<? extends WorkspaceItem> rootOpt = entityManager.findWorkspaceItemById(rootId, rootType);
        // NoSuchElementException is thrown when the root cannot be loaded for the resolved type.
        WorkspaceItem root = rootOpt.orElseThrow(() -> new NoSuchElementException("Root not found: " + rootId));

        // The root is authorised before any children are loaded, so a caller without access learns
        // nothing about its contents.
        if (!accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), root.getId()))
            throw new IllegalAccessException("No access");

        // Shared, shared-with-me and trash views default to every tree type when no entity types are given.
        boolean collectsEverything = "shared".equalsIgnoreCase(safe(viewType))
                || "sharedWithMe".equalsIgnoreCase(safe(viewType))
                || "onlyDeleted".equalsIgnoreCase(safe(deletedFilter));
        // The strings are later matched against the uppercased simple class name of each item.
        // With no types and viewType "shared", every tree type applies. With no types and no
        // special view, only PAGE applies. The input ["folder", " page "] yields {FOLDER, PAGE}.
        Set<String> allowedTypes = (entityTypesParam == null || entityTypesParam.isEmpty())
                ? (collectsEverything ? ALL_TREE_TYPES : Set.of("PAGE"))
                : normalizeTypes(entityTypesParam);

        // True for a null or unknown filter too, so deleted children are fetched and then kept by
        // passDeletedFilter, which passes unknown filters through.
        boolean includeDeleted = !"onlyActive".equalsIgnoreCase(safe(deletedFilter));
        // Trash view on a live root collects deleted descendants from the whole subtree; a deleted
        // root lists its direct children through getChildrenFast.
        boolean isTrashView = "onlyDeleted".equalsIgnoreCase(safe(deletedFilter));
        boolean rootIsDeleted = root.isDeleted();
        List<WorkspaceItem> allChildrenPre;
        // A live root in trash view lists deleted items from its whole subtree, not just its
        // direct children.
        if (isTrashView && !rootIsDeleted) {
            allChildrenPre = collectDeletedDescendantsForTrash(root.getId(), allowedTypes, currentUser);
        } else {
            // When the root itself is deleted in trash view, children are loaded with deleted rows
            // included and the per-item deleted filter is bypassed. This lists a deleted folder's
            // contents whatever their own flag. Every other path applies the type, deleted-filter
            // and per-item access checks, then FIRST_LEVEL_ORDER.
            allChildrenPre = entityManager.getChildrenFast(root.getId(), includeDeleted || (isTrashView && rootIsDeleted))
                    .stream()
                    .filter(it -> allowedTypes.contains(it.getClass().getSimpleName().toUpperCase(Locale.ROOT)))
                    .filter(it -> (isTrashView && rootIsDeleted) || passDeletedFilter(it, deletedFilter))
                    .filter(it -> accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), it.getId()))
                    .sorted(FIRST_LEVEL_ORDER)
                    .collect(Collectors.toList());
        }

        // Workspace "shared" flat list: add folders anywhere under the workspace that carry a
        // workspace-wide view grant or a personal invitation, and remember them in
        // workspaceSharedFolderIds.
        Set<UUID> workspaceSharedFolderIds = new HashSet<>();
        // Folder collection happens only when the root is a Workspace, the view is shared or
        // sharedWithMe, and FOLDER is among the allowed types.
        boolean workspaceSharedCollection = "shared".equalsIgnoreCase(safe(viewType))
                || "sharedWithMe".equalsIgnoreCase(safe(viewType));
        boolean workspaceSharedWithMe = "sharedWithMe".equalsIgnoreCase(safe(viewType));
        if (root instanceof Workspace && workspaceSharedCollection && allowedTypes.contains("FOLDER")) {
            // Every folder id under the workspace is a candidate, at any depth, not only direct
            // children.
            List<UUID> diskFolderIds = entityManager.findAllFolderIdsUnderWorkspace(root.getId());
            if (!diskFolderIds.isEmpty()) {
                // Grants and roles are loaded once for all candidate folders, so the filter below
                // does no per-folder queries apart from group lookups.
                Map<UUID, List<Permission>> grants = accessManager.getPermissionsForItems(diskFolderIds);
                Map<UUID, List<Role>> diskRoles = aclCacheService.getActiveRolesForItems(diskFolderIds);
                // Caches group-membership answers by group id across all folders in this request,
                // so each group is resolved at most once.
                Map<UUID, Boolean> myGroups = new HashMap<>();
                Set<UUID> invitedIds = new HashSet<>();
                // A folder qualifies through a workspace-wide view grant, or through a personal
                // grant or role for the current user. Only the second kind is recorded in
                // invitedIds, which the creator check below depends on.
                List<UUID> sharedIds = diskFolderIds.stream()
                        .filter(id -> {
                            List<Permission> itemGrants = grants.getOrDefault(id, List.of());
                            if (hasWorkspaceViewGrant(itemGrants)) return true;
                            if (isPersonallyInvited(currentUser.getId(), itemGrants, diskRoles.getOrDefault(id, List.of()), myGroups)) {
                                invitedIds.add(id);
                                return true;
                            }
                            return false;
                        })
                        .toList();
                if (!sharedIds.isEmpty()) {
                    // Visibility is checked in one batch for the qualifying folders; an id missing
                    // from the result counts as not visible.
                    Map<UUID, Boolean> visible = accessManager.hasViewNoPublicNoPinBatch(currentUser.getId(), sharedIds);
                    Collection<WorkspaceItem> nested = entityManager.findWorkspaceItemsByIds(
                            sharedIds.stream().collect(Collectors.toMap(id -> id, id -> ParentType.FOLDER)), false).values();
                    // A LinkedHashMap keeps the existing children in their sorted order. A folder
                    // that is already a direct child stays in its position, because re-putting an
                    // existing key keeps its place. Newly found folders are appended after the
                    // sorted children in the order the lookup returns them.
                    Map<UUID, WorkspaceItem> unique = new LinkedHashMap<>();
                    allChildrenPre.forEach(item -> unique.put(item.getId(), item));
                    nested.stream()
                            .filter(item -> Boolean.TRUE.equals(visible.get(item.getId())))
                            .filter(item -> !workspaceSharedWithMe
                                    || !currentUser.getId().equals(item.getCreatedBy()))
                            // Folders I created that are shared only by personal invitation are skipped.
                            .filter(item -> !invitedIds.contains(item.getId())
                                    || !currentUser.getId().equals(item.getCreatedBy()))
                            .filter(item -> passDeletedFilter(item, deletedFilter))
                            .forEach(item -> {
                                // Recording the id lets these folders bypass matchesViewType
                                // below, and later lets their nodes be marked sharedWithMe.
                                workspaceSharedFolderIds.add(item.getId());
                                unique.put(item.getId(), item);
                            });
                    allChildrenPre = new ArrayList<>(unique.values());
                }
            }
        }

        // Aggregate views (shared, shared-with-me, trash) leave out system folders.
        if (collectsEverything) {
            // System folders are identified by SystemDiskFolders.isSystemFolder.
            allChildrenPre.removeIf(SystemDiskFolders::isSystemFolder);
        }

        // Sharing info is computed for the root and all candidate children, not only the page,
        // because view filtering needs it before slicing.
        Set<UUID> sharingIds = new HashSet<>();
        sharingIds.add(root.getId());
        allChildrenPre.forEach(it -> sharingIds.add(it.getId()));
        // Items absent from this map get SharingInfo.empty() when mapped, but matchesViewType
        // receives null for them.
        Map<UUID, EntityManager.SharingInfo> sharing =
                entityManager.computeSharingInfo(sharingIds);

        // An unrecognised or blank viewType parses to ALL, which keeps every candidate.
        ViewTypeParam vt = ViewTypeParam.parse(viewType);
        // The root and all candidates share one mutable role map; prefetchRoles also adds the
        // rootId of inheriting items so workspace roles are usually already present.
        Map<UUID, List<Role>> preloadedRoles = prefetchRoles(union(root, allChildrenPre));
        // Any view other than ALL filters through matchesViewType, except folders collected as
        // workspace-shared, which are kept without that check.
        List<WorkspaceItem> allChildren = switch (vt) {
            case ALL -> allChildrenPre;
            default -> allChildrenPre.stream()
                    .filter(it -> workspaceSharedFolderIds.contains(it.getId())
                            || matchesViewType(it, sharing.get(it.getId()), vt, currentUser, preloadedRoles))
                    .collect(Collectors.toList());
        };

        // Search and kind filtering happen before sorting and slicing, so total and hasMore
        // reflect the filtered list.
        String searchNeedle = ItemTreeSort.normalizeSearch(search);
        Set<ItemKind> kindFilter = ItemTreeSort.parseKinds(kinds);
        if (searchNeedle != null || !kindFilter.isEmpty()) {
            allChildren = allChildren.stream()
                    .filter(it -> ItemTreeSort.matchesSearch(it, searchNeedle))
                    .filter(it -> ItemTreeSort.matchesKinds(it, kindFilter))
                    .collect(Collectors.toList());
        }

        // A null comparator keeps the order already built, normally FIRST_LEVEL_ORDER. The list is
        // copied before sorting because Collectors.toList gives no guarantee that its result is
        // mutable.
        Comparator<WorkspaceItem> itemOrder = ItemTreeSort.itemComparator(sortBy, order);
        if (itemOrder != null) {
            allChildren = new ArrayList<>(allChildren);
            allChildren.sort(itemOrder);
        }

        // Example: with 45 items, limit 20 and offset 40, from is 40 and to is 45, giving 5 items.
        // An offset of 60 clamps both bounds to 45 and returns an empty page rather than throwing.
        int lim = normalizeLimit(limit);
        int off = normalizeOffset(offset);
        int total = allChildren.size();
        int from = Math.min(off, total);
        int to = Math.min(off + lim, total);
        // subList is a view over allChildren, which is not modified afterwards while the slice is
        // in use.
        var slice = allChildren.subList(from, to);

        // The root is mapped even when the page is empty, and it uses empty sharing info if none
        // was computed for it.
        ItemTreeNodeResponse rootNode = mapNode(root, currentUser,
                sharing.getOrDefault(root.getId(), EntityManager.SharingInfo.empty()),
                preloadedRoles);

        // Only the rendered page is mapped, which limits the per-node role-type and permission
        // lookups in mapNode to at most lim calls.
        List<ItemTreeNodeResponse> children = slice.stream()
                .map(it -> mapNode(it, currentUser,
                        sharing.getOrDefault(it.getId(), EntityManager.SharingInfo.empty()),
                        preloadedRoles))
                .collect(Collectors.toList());

        // Workspace-shared folders are flagged sharedWithMe when the current user neither created
        // them nor holds role type mO on them. This overrides the value mapNode set from explicit
        // recipients.
        if (!workspaceSharedFolderIds.isEmpty()) {
            for (ItemTreeNodeResponse node : children) {
                if (workspaceSharedFolderIds.contains(toUUID(node.getId()))
                        && !Objects.equals(currentUser.getId().toString(), node.getCreatedBy())
                        && !RoleType.mO.name().equals(node.getRoleType())) {
                    node.setSharedWithMe(true);
                }
            }
        }

        // Attachment nodes are appended to the first page only, after the item list has been
        // sliced, so limit never applies to them. Their count is added to total, while to still
        // indexes only the item list.
        if (vt == ViewTypeParam.SHARED_WITH_ME || vt == ViewTypeParam.SHARED) {
            // The attachment nodes reach this point already carrying sharedAt and sharedWithMe.
            // Later pages skip them but still count them in total, so total stays the same across
            // pages.
            List<ItemTreeNodeResponse> attachmentNodes = loadSharedAttachmentNodes(currentUser, root);
            if (!attachmentNodes.isEmpty()) {
                List<ItemTreeNodeResponse> combined = new ArrayList<>(children);
                if (off == 0) combined.addAll(attachmentNodes);
                children = combined;
                total += attachmentNodes.size();
            }
        }

        // Trash view also lists deleted attachments whose parent is the root or any folder below it.
        boolean trashAttachmentsRequested = isTrashView
                && allowedTypes.stream().anyMatch(t -> "ATTACHMENT".equalsIgnoreCase(t));
        if (trashAttachmentsRequested) {
            // Deleted attachments are found by parent id first, then reduced to those the user can
            // view.
            List<ItemTreeNodeResponse> deletedAttachmentNodes = visibleAttachmentNodes(
                    loadDeletedAttachmentNodesForWorkspace(root), currentUser);
            if (!deletedAttachmentNodes.isEmpty()) {
                List<ItemTreeNodeResponse> combined = new ArrayList<>(children);
                if (off == 0) combined.addAll(deletedAttachmentNodes);
                children = combined;
                total += deletedAttachmentNodes.size();
            }
        }

        // This runs after attachment nodes are appended, so their permission rows are looked up
        // too. It fills only a null sharedAt, which leaves the dates already set on shared
        // attachments intact.
        applySharedAt(rootNode, children, currentUser, preloadedRoles);

        // This second sort works on mapped nodes, so on the first page the appended attachment
        // nodes are interleaved with items rather than left at the end.
        Comparator<ItemTreeNodeResponse> nodeOrder = ItemTreeSort.comparator(sortBy, order);
        if (nodeOrder != null) {
            children = new ArrayList<>(children);
            children.sort(nodeOrder);
        }

        rootNode.setChildren(children);

        // Populate hasChildren for the root and every rendered child in a single batch query.
        Set<UUID> hasChildrenParentIds = new HashSet<>();
        hasChildrenParentIds.add(root.getId());
        for (WorkspaceItem child : slice) {
            hasChildrenParentIds.add(child.getId());
        }
        Map<UUID, Boolean> hasChildrenMap = resolveHasChildrenBatch(
                hasChildrenParentIds, allowedTypes, deletedFilter, currentUser);
        rootNode.setHasChildren(hasChildrenMap.getOrDefault(root.getId(), false));
        for (ItemTreeNodeResponse ch : children) {
            // Every child id here comes from UUID.toString in mapNode or mapAttachmentNode, so
            // parsing it cannot fail.
            UUID pid = UUID.fromString(ch.getId());
            ch.setHasChildren(hasChildrenMap.getOrDefault(pid, false));
        }

        // total may exceed the item count by the number of attachment nodes, while hasMore
        // compares only against the item list.
        TreePaginationResponse pagination = new TreePaginationResponse();
        pagination.setTotal(total);
        pagination.setLimit(lim);
        pagination.setOffset(off);
        pagination.setHasMore(to < allChildren.size());

        ItemTreeEnvelopeResponse out = new ItemTreeEnvelopeResponse();
        out.setRoot(rootNode);
        out.setPagination(pagination);
        return out;
    }

    /**
     * Maps the viewType string case-insensitively. "sharedWithMe" and "shared_with_me" both give
     * SHARED_WITH_ME, "private" gives PRIVATE, and null, blank or "xyz" give ALL.
     */
    private enum ViewTypeParam { ALL, PRIVATE, SHARED, SHARED_WITH_ME, WORKSPACE;
        static ViewTypeParam parse(String s) {
            if (s == null || s.isBlank()) return ALL;
            String normalized = s.trim().toUpperCase(Locale.ROOT);

            if ("SHAREDWITHME".equals(normalized) || "SHARED_WITH_ME".equals(normalized)) {
                return SHARED_WITH_ME;
            }

            try {
                return ViewTypeParam.valueOf(normalized);
            } catch (IllegalArgumentException e) {
                return ALL;
            }
        }
    }

    /**
     * Decides whether one item belongs in a non-ALL view. All the flags are computed first and the
     * switch picks which of them count. Building the flags can call getEffectiveRoleType and a
     * group lookup for each group id, for every candidate item.
     */
    private boolean matchesViewType(WorkspaceItem it,
                                    EntityManager.SharingInfo si,
                                    ViewTypeParam vt,
                                    UserPrincipal currentUser,
                                    Map<UUID, List<Role>> preloadedRoles) {
        // Inheritance here comes from the item's own flags only; the parent's sharing is not
        // consulted.
        boolean inherits = it.isInheritAccess() || it.isInheritRoles();
        boolean sharedExplicit = hasExplicitRecipients(it, si, preloadedRoles);

        // Only real sharing on the item counts as shared; inheriting access alone does not.
        boolean sharedActive = (si != null && si.shared());

        UUID currentUserId = currentUser != null ? currentUser.getId() : null;
        String currentUserIdStr = currentUserId != null ? currentUserId.toString() : null;
        // Counts as owner when the user created the item or holds effective role type mO on it;
        // the role lookup is skipped once the creator check succeeds.
        boolean iAmOwner = (currentUserId != null)
                && (Objects.equals(it.getCreatedBy(), currentUserId)
                || accessManager.getEffectiveRoleType(currentUserId, it.getId()) == RoleType.mO);
        boolean directlySharedWithMe = currentUserIdStr != null
                && si != null
                && si.sharedWithUser() != null
                && si.sharedWithUser().contains(currentUserIdStr);
        // Each listed group id is resolved by findGroupById until one contains the user; nothing
        // is cached across items here.
        boolean sharedWithMyGroups = currentUserId != null
                && si != null
                && si.sharedWithGroup() != null
                && si.sharedWithGroup().stream().anyMatch(groupId -> isUserInGroup(currentUserId, groupId));

        // Role recipients cover the item's roles plus, for inheriting items, the workspace's
        // roles, with the item's creator removed from the users.
        ShareAgg roleRecipients = recipientsFromRoles(it, preloadedRoles);

        boolean sharedWithMeByRole = currentUserIdStr != null && roleRecipients.users().contains(currentUserIdStr);
        boolean sharedWithMyGroupsByRole = currentUserId != null
                && roleRecipients.groups().stream().anyMatch(groupId -> isUserInGroup(currentUserId, groupId));

        // SHARED shows owners only items with permission-based sharing, and shows others items
        // shared to them directly or through a group by permission. SHARED_WITH_ME never includes
        // owned items but also accepts role-based recipients. WORKSPACE needs inheritance. The
        // default covers PRIVATE: no explicit recipients and no inheritance.
        return switch (vt) {
            case ALL -> true;
            case SHARED -> {
                if (iAmOwner) {
                    yield sharedActive;
                }

                yield directlySharedWithMe || sharedWithMyGroups;
            }
            case SHARED_WITH_ME -> {
                if (iAmOwner) yield false;
                yield directlySharedWithMe || sharedWithMyGroups || sharedWithMeByRole || sharedWithMyGroupsByRole;
            }
            case WORKSPACE -> inherits;
            default -> !sharedExplicit && !inherits;
        };
    }

    /**
     * Returns false for a blank or non-UUID group id and for a group that cannot be found.
     * Membership compares the user id's string form against the group's userIds.
     */
    private boolean isUserInGroup(UUID userId, String groupIdString) {
        if (userId == null || groupIdString == null || groupIdString.isBlank()) {
            return false;
        }

        try {
            UUID groupId = UUID.fromString(groupIdString);

            return accessManager.findGroupById(groupId)
                    .map(g -> g.getUserIds() != null && g.getUserIds().contains(userId.toString()))
                    .orElse(false);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
    private boolean hasExplicitRecipients(WorkspaceItem it, EntityManager.SharingInfo si) {
        if (si != null && si.shared()) return true;
        ShareAgg viaRoles = recipientsFromRoles(it, new HashMap<>());
        return !viaRoles.users().isEmpty() || !viaRoles.groups().isEmpty();
    }

    /**
     * Permission-based sharing wins first. Otherwise any user or group remaining after
     * recipientsFromRoles drops deleted roles, mO roles and the creator counts as an explicit
     * recipient.
     */
    private boolean hasExplicitRecipients(WorkspaceItem it,
                                          EntityManager.SharingInfo si,
                                          Map<UUID, List<Role>> preloadedRoles) {
        if (si != null && si.shared()) return true;
        ShareAgg viaRoles = recipientsFromRoles(it, preloadedRoles);
        return !viaRoles.users().isEmpty() || !viaRoles.groups().isEmpty();
    }

    /**
     * "Is this item actually shared?" — requires real sharing artefacts (permission rows or role
     * recipients), not just the {@code inherit_access} / {@code inherit_roles} flags.
     */
    private boolean isEffectivelyShared(WorkspaceItem it, EntityManager.SharingInfo si) {
        boolean byPermissions = si != null && si.shared();
        if (byPermissions) return true;
        ShareAgg viaRoles = recipientsFromRoles(it, new HashMap<>());
        return !viaRoles.users().isEmpty() || !viaRoles.groups().isEmpty();
    }

    /**
     * Example: "folder" parses to FOLDER. "bogus" is swallowed and the type is detected from the
     * id, just as when no type is given.
     */
    private ParentType parseOrDetectParentType(UUID id, String parentTypeParam) {
        if (parentTypeParam != null && !parentTypeParam.isBlank()) {
            try { return ParentType.valueOf(parentTypeParam.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) {}
        }
        return entityManager.detectParentType(id);
    }

    /**
     * Null or empty input yields {PAGE}. Null and blank entries are dropped, so [" ", null] yields
     * an empty set and no item type will match.
     */
    private Set<String> normalizeTypes(Collection<String> names) {
        if (names == null || names.isEmpty()) return Set.of("PAGE");
        return names.stream()
                .filter(Objects::nonNull)
                .map(s -> s.trim().toUpperCase(Locale.ROOT))
                .filter(s -> !s.isBlank())
                .collect(Collectors.toSet());
    }

    /**
     * Compares case-insensitively. Any value other than onlyActive or onlyDeleted, including
     * "all", lets every item through.
     */
    private boolean passDeletedFilter(WorkspaceItem item, String deletedFilter) {
        if (deletedFilter == null) return true;
        return switch (deletedFilter.toLowerCase(Locale.ROOT)) {
            case "onlyactive" -> !item.isDeleted();
            case "onlydeleted" -> item.isDeleted();
            default -> true;
        };
    }

    private int normalizeLimit(Integer limit) {
        if (limit == null || limit <= 0) return DEFAULT_LIMIT;
        return Math.min(limit, MAX_LIMIT);
    }

    /**
     * Negative or null offsets become 0; there is no upper bound, since slicing clamps offsets
     * beyond the list.
     */
    private int normalizeOffset(Integer offset) {
        if (offset == null || offset < 0) return 0;
        return offset;
    }

    /**
     * Lets the equalsIgnoreCase and toLowerCase calls in this class run on a null parameter
     * without a null check at each site.
     */
    private String safe(String s) { return s == null ? "" : s; }

    /**
     * Does the given item have at least one child of an allowed type that passes the deleted filter
     * and that the current user may see?
     */
    private boolean resolveHasChildren(UUID parentId, Set<String> allowedTypes,
                                       String deletedFilter, UserPrincipal currentUser) {
        // Children are loaded with deleted rows included, so the deleted filter alone decides what
        // counts. anyMatch stops at the first visible child, so access checks run only until a
        // match is found.
        List<WorkspaceItem> kids = entityManager.getChildrenFast(parentId, true);
        return kids.stream()
                .filter(it -> allowedTypes.contains(it.getClass().getSimpleName().toUpperCase(Locale.ROOT)))
                .filter(it -> passDeletedFilter(it, deletedFilter))
                .anyMatch(it -> accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), it.getId()));
    }

    /**
     * Collect deleted items of the allowed types anywhere below the given root for trash-view
     * listings. The subtree comes from the {@code hierarchy} table; the rows are then loaded,
     * filtered to {@code deleted=true} and checked for access.
     */
    private List<WorkspaceItem> collectDeletedDescendantsForTrash(UUID rootId,
                                                                  Set<String> allowedTypes,
                                                                  UserPrincipal currentUser) {
        // Runs only for a live root in trash view. The subtree comes from the hierarchy table
        // rather than from child links.
        if (rootId == null) return Collections.emptyList();

        List<HierarchyRepository.PathRow> subtree = hierarchyRepository.findSubtree(rootId);
        if (subtree == null || subtree.isEmpty()) return Collections.emptyList();

        // Bucket descendant ids by parent type so the final lookup knows each id's type.
        Map<ParentType, List<UUID>> idsByType = new HashMap<>();
        for (HierarchyRepository.PathRow row : subtree) {
            if (row == null || row.getId() == null) continue;
            // A row with a null depth is not treated as the root and is kept.
            if (row.getDepth() != null && row.getDepth() == 0) continue; // skip the root itself
            // Rows are skipped when their type is not allowed, is not a ParentType constant, or
            // has an unparseable id. A bad row therefore drops out instead of failing the listing.
            String typeStr = row.getType() == null ? "" : row.getType().toUpperCase(Locale.ROOT);
            if (!allowedTypes.contains(typeStr)) continue;

            ParentType pt;
            try {
                pt = ParentType.valueOf(typeStr);
            } catch (IllegalArgumentException ignore) {
                continue;
            }
            UUID id;
            try {
                id = UUID.fromString(row.getId());
            } catch (IllegalArgumentException ignore) {
                continue;
            }
            idsByType.computeIfAbsent(pt, k -> new ArrayList<>()).add(id);
        }
        if (idsByType.isEmpty()) return Collections.emptyList();

        // findWorkspaceItemsByIds takes an id-to-type map, so the buckets are flattened back into
        // one entry per id.
        Map<UUID, ParentType> typedIds = new HashMap<>();
        idsByType.forEach((pt, list) -> list.forEach(id -> typedIds.put(id, pt)));
        Map<UUID, WorkspaceItem> byId = entityManager.findWorkspaceItemsByIds(typedIds, true);

        UUID meId = currentUser != null ? currentUser.getId() : null;
        // Loaded items are checked again for the deleted flag and for type by their actual class
        // name, since hierarchy rows carry their own type and deleted values.
        return byId.values().stream()
                .filter(Objects::nonNull)
                .filter(WorkspaceItem::isDeleted)
                .filter(it -> allowedTypes.contains(it.getClass().getSimpleName().toUpperCase(Locale.ROOT)))
                // Per-item access check, as on the getChildrenFast path.
                .filter(it -> meId == null || accessManager.hasPermissionNoPublicNoPin(meId, it.getId()))
                .sorted(FIRST_LEVEL_ORDER)
                .collect(Collectors.toList());
    }

    /**
     * True if any row of the item is a workspace-wide view grant; an empty list gives false.
     */
    private static boolean hasWorkspaceViewGrant(List<Permission> grants) {
        return grants.stream().anyMatch(p -> isWorkspaceViewGrant(
                p.isDeleted(), p.getAccessType(), p.getAccessRight(), p.getUserId(), p.getGroupId()));
    }

    /**
     * True when {@code userId} holds an active non-public grant or an active non-owner role on the
     * item, directly or via one of their groups.
     */
    private boolean isPersonallyInvited(UUID userId, List<Permission> grants, List<Role> roles,
                                        Map<UUID, Boolean> myGroups) {
        // Permission rows count only when active, not PUBLIC, and carrying a right other than
        // NONE. Roles count only when active and not of type mO. Either kind matches the user
        // directly or through a group, and group checks go through the shared myGroups cache.
        if (userId == null) return false;
        for (Permission p : grants) {
            if (p == null || p.isDeleted() || p.getAccessType() == AccessType.PUBLIC
                    || p.getAccessRight() == null || p.getAccessRight() == AccessRight.NONE) continue;
            if (userId.equals(p.getUserId())) return true;
            if (p.getGroupId() != null && isMyGroup(userId, p.getGroupId(), myGroups)) return true;
        }
        for (Role r : roles) {
            if (r == null || r.isDeleted() || r.getRoleType() == RoleType.mO) continue;
            if (userId.equals(r.getUserId())) return true;
            if (r.getGroupId() != null && isMyGroup(userId, r.getGroupId(), myGroups)) return true;
        }
        return false;
    }

    /**
     * The cache is keyed by group id alone, so one map must serve a single user. getTree creates a
     * fresh map per request for the current user.
     */
    private boolean isMyGroup(UUID userId, UUID groupId, Map<UUID, Boolean> myGroups) {
        return myGroups.computeIfAbsent(groupId, id -> isUserInGroup(userId, id.toString()));
    }

    /**
     * True when this permission row is a workspace-wide view grant: an active, non-public grant
     * with neither userId nor groupId and VIEW or EDIT rights.
     */
    private static boolean isWorkspaceViewGrant(boolean deleted, AccessType type, AccessRight right,
                                                UUID userId, UUID groupId) {
        // Example: an active VIEW grant with no user and no group is a workspace grant. The same
        // grant with a userId, with type PUBLIC, or with right NONE is not.
        return !deleted
                && type != AccessType.PUBLIC
                && userId == null
                && groupId == null
                && (right == AccessRight.VIEW || right == AccessRight.EDIT);
    }

    /**
     * "Shared with me" attachment injection.
     *
     * <p>Two sources are unioned:</p>
     * <ol>
     *   <li><b>Explicit recipient</b> — {@link AttachmentPermission} rows shared with the user.</li>
     *   <li><b>Folder cascade</b> — for Workspace roots, attachments in workspace folders (or at the
     *       workspace root) that carry a workspace-wide view grant and that the current user can
     *       view (via {@link AttachmentService#canViewAttachment(Attachment, UUID)}).</li>
     * </ol>
     * The user's own attachments and deleted ones are filtered out; duplicates are collapsed by id.
     */
    private List<ItemTreeNodeResponse> loadSharedAttachmentNodes(UserPrincipal currentUser,
                                                                 WorkspaceItem root) {
        // Without an authenticated user id no attachments are returned.
        if (currentUser == null || currentUser.getId() == null) return Collections.emptyList();

        List<AttachmentPermission> perms =
                accessManager.findAttachmentsSharedWithUser(currentUser.getId());

        // A LinkedHashSet keeps the permission order and collapses duplicates. The cascade below
        // also uses its add result to skip attachments already listed.
        Set<UUID> attachmentIds = new LinkedHashSet<>();
        for (AttachmentPermission p : perms) {
            if (p.getAttachmentId() != null) attachmentIds.add(p.getAttachmentId());
        }

        // Keeps the earliest share time per attachment: with grants created at t2 and then t1,
        // where t1 is before t2, the merge keeps t1. Permissions without a createdAt are ignored.
        Map<UUID, Date> sharedAtByAttachmentId = new HashMap<>();
        for (AttachmentPermission p : perms) {
            if (p.getAttachmentId() == null || p.getCreatedAt() == null) continue;
            sharedAtByAttachmentId.merge(
                    p.getAttachmentId(), p.getCreatedAt(),
                    (a, b) -> b.before(a) ? b : a);
        }

        // The repository is skipped when there are no ids. The result is wrapped in an ArrayList
        // so cascade attachments can be appended.
        List<Attachment> attachments = new ArrayList<>(
                attachmentIds.isEmpty() ? List.of() : attachmentRepository.findAllById(attachmentIds));

        // Folder cascade — collect workspace-shared files of folders under this workspace and at its root.
        if (root instanceof Workspace) {
            // Candidates come from folders at any depth under the workspace plus files stored
            // directly at the workspace root.
            List<UUID> folderIds =
                    entityManager.findAllFolderIdsUnderWorkspace(root.getId());
            List<Attachment> candidates = new ArrayList<>();
            if (!folderIds.isEmpty()) {
                candidates.addAll(attachmentRepository.findWorkspaceSharedByFolderIds(folderIds));
            }
            candidates.addAll(attachmentRepository.findWorkspaceSharedAtWorkspaceRoot(root.getId()));
            if (!candidates.isEmpty()) {
                // Permission rows and attachment-permission rows are both loaded in one batch each
                // for every candidate.
                List<UUID> candidateIds = candidates.stream().map(Attachment::getId).toList();
                Map<UUID, List<Permission>> grants = accessManager.getPermissionsForItems(candidateIds);
                // Only workspace-wide view grants (from permissions or attachment permissions) cascade;
                // personal grants are covered by the explicit feed above.
                Map<UUID, List<AttachmentPermission>> fileGrants =
                        accessManager.getAttachmentPermissionsByAttachmentIds(candidateIds);
                for (Attachment candidate : candidates) {
                    List<Permission> itemGrants = grants.getOrDefault(candidate.getId(), List.of());
                    // Collects the creation times of all workspace-wide view grants from both
                    // sources; a non-empty list means the file is shared with the workspace.
                    List<Date> workspaceGrantDates = Stream.concat(
                                    itemGrants.stream()
                                            .filter(p -> isWorkspaceViewGrant(
                                                    p.isDeleted(), p.getAccessType(), p.getAccessRight(),
                                                    p.getUserId(), p.getGroupId()))
                                            .map(Permission::getCreatedAt),
                                    fileGrants.getOrDefault(candidate.getId(), List.of()).stream()
                                            .filter(p -> isWorkspaceViewGrant(
                                                    p.isDeleted(), p.getAccessType(), p.getAccessRight(),
                                                    p.getUserId(), p.getGroupId()))
                                            .map(AttachmentPermission::getCreatedAt))
                            .toList();
                    boolean workspaceShared = !workspaceGrantDates.isEmpty();
                    // The conditions short-circuit in order, so the AttachmentService is fetched
                    // only for workspace-shared files the user does not own. attachmentIds.add
                    // runs last, so a file is marked seen only after it passes canViewAttachment.
                    if (workspaceShared
                            && !currentUser.getId().equals(candidate.getOwnerId())
                            && attachmentServiceProvider.getObject()
                            .canViewAttachment(candidate, currentUser.getId())
                            && attachmentIds.add(candidate.getId())) {
                        attachments.add(candidate);
                        // Because add returned true, no explicit permission was listed for this
                        // file and no sharedAt was set from one. The earliest cascade grant date
                        // therefore overwrites nothing.
                        workspaceGrantDates.stream().filter(Objects::nonNull).min(Date::compareTo)
                                .ifPresent(date -> sharedAtByAttachmentId.put(candidate.getId(), date));
                    }
                }
            }
        }

        // Deleted files and files owned by the current user are removed from both sources here,
        // and every remaining node is flagged sharedWithMe.
        UUID me = currentUser.getId();
        return attachments.stream()
                .filter(a -> !a.isDeleted())
                .filter(a -> !me.equals(a.getOwnerId())) // exclude my own files
                .map(a -> {
                    ItemTreeNodeResponse node = mapAttachmentNode(a);
                    node.setSharedAt(sharedAtByAttachmentId.get(a.getId()));
                    node.setSharedWithMe(true);
                    return node;
                })
                .collect(Collectors.toList());
    }

    /**
     * Deleted attachments whose parent is the given root or any folder below it, found by walking
     * the folder tree breadth-first.
     */
    private List<ItemTreeNodeResponse> loadDeletedAttachmentNodesForWorkspace(WorkspaceItem root) {
        // Collects deleted attachments for the trash view, starting from the root regardless of
        // its type.
        if (root == null || root.getId() == null) return Collections.emptyList();

        // BFS over folders from the root; the collected ids are the candidate attachment parents.
        Set<UUID> parentIds = new LinkedHashSet<>();
        // The visited set starts with the root, and a folder is queued only the first time its id
        // is added, so a folder reached twice is expanded once.
        parentIds.add(root.getId());
        Deque<UUID> queue = new ArrayDeque<>();
        queue.add(root.getId());
        // Bounds the walk: once the set holds 50,000 ids no further folder is expanded. The check
        // runs per dequeued folder, so the set can overshoot; at 49,999 ids, a folder with 10
        // subfolders brings it to 50,009 before the loop stops.
        final int SAFE_TRAVERSAL_LIMIT = 50_000;
        while (!queue.isEmpty() && parentIds.size() < SAFE_TRAVERSAL_LIMIT) {
            UUID current = queue.poll();
            // Deleted folders are included and expanded, so attachments inside a deleted folder
            // are still found.
            List<WorkspaceItem> children = entityManager.getChildrenFast(current, true);
            for (WorkspaceItem child : children) {
                if (child instanceof Folder && child.getId() != null && parentIds.add(child.getId())) {
                    queue.add(child.getId());
                }
            }
        }
        if (parentIds.isEmpty()) return Collections.emptyList();

        // The result covers attachments whose parent is any collected id, including the root
        // itself.
        List<Attachment> attachments = attachmentRepository.findDeletedByParentIdIn(parentIds);
        return attachments.stream()
                .filter(Objects::nonNull)
                .map(a -> {
                    ItemTreeNodeResponse node = mapAttachmentNode(a);
                    // Surface the deletion timestamp for the trash view.
                    node.setDeletedAt(a.getDeletedAt());
                    return node;
                })
                .collect(Collectors.toList());
    }

    /**
     * Filters nodes to those whose attachment the user can view, by reloading the attachments by
     * id. Nodes with an unparseable id or no loaded attachment are dropped, and the input order is
     * kept.
     */
    private List<ItemTreeNodeResponse> visibleAttachmentNodes(List<ItemTreeNodeResponse> nodes,
                                                              UserPrincipal currentUser) {
        if (nodes.isEmpty() || currentUser == null || currentUser.getId() == null) return Collections.emptyList();
        Set<UUID> ids = nodes.stream().map(n -> toUUID(n.getId())).filter(Objects::nonNull).collect(Collectors.toSet());
        if (ids.isEmpty()) return Collections.emptyList();
        AttachmentService attachmentService = attachmentServiceProvider.getObject();
        Set<UUID> visible = attachmentRepository.findAllById(ids).stream()
                .filter(Objects::nonNull)
                .filter(a -> attachmentService.canViewAttachment(a, currentUser.getId()))
                .map(Attachment::getId)
                .collect(Collectors.toSet());
        return nodes.stream()
                .filter(n -> visible.contains(toUUID(n.getId())))
                .collect(Collectors.toList());
    }

    /**
     * Maps an {@link Attachment} to the same tree-node shape used by pages/folders. The display
     * name is {@link Attachment#getOriginalFileName}, falling back to the stored file name.
     */
    private ItemTreeNodeResponse mapAttachmentNode(Attachment a) {
        // Attachments carry no icon, colour or order, so order is the empty string, as for a
        // workspace node.
        ItemTreeNodeResponse node = new ItemTreeNodeResponse();
        node.setId(a.getId().toString());
        node.setType("ATTACHMENT");
        String title = (a.getOriginalFileName() != null) ? a.getOriginalFileName() : a.getFileName();
        node.setTitle(title);
        node.setName(title);
        if (a.getParentId() != null) node.setParentId(a.getParentId().toString());
        if (a.getParentType() != null) node.setParentType(a.getParentType());
        if (a.getOwnerId() != null) node.setCreatedBy(a.getOwnerId().toString());
        node.setCreatedAt(a.getCreatedAt());
        node.setUpdatedAt(a.getUpdatedAt());
        node.setOrder("");
        return node;
    }

    private ItemTreeNodeResponse mapNode(WorkspaceItem item, UserPrincipal currentUser, EntityManager.SharingInfo si,
                                         Map<UUID, List<Role>> preloadedRoles) {
        ItemTreeNodeResponse node = new ItemTreeNodeResponse();
        node.setId(item.getId().toString());
        // The type string is the uppercased simple class name, the same form getTree matches
        // against allowedTypes.
        node.setType(item.getClass().getSimpleName().toUpperCase(Locale.ROOT));
        String title = extractTitle(item);
        node.setTitle(title);
        // Display name for every node kind, not only pages.
        node.setName(title);

        node.setPublicFlag(item.isPublic());
        node.setAccessMethods(item.getAccessMethods());

        if (item.getRootId() != null) node.setRootId(item.getRootId().toString());
        if (item.getPublicRootId() != null) node.setPublicRootId(item.getPublicRootId().toString());
        if (item.getParentId() != null) node.setParentId(item.getParentId().toString());
        if (item.getParentType() != null) node.setParentType(item.getParentType().name());
        if (item.getCreatedBy() != null) node.setCreatedBy(item.getCreatedBy().toString());
        if (item.getUpdatedBy() != null) node.setUpdatedBy(item.getUpdatedBy().toString());
        node.setCreatedAt(item.getCreatedAt());
        node.setUpdatedAt(item.getUpdatedAt());
        node.setDeletedAt(item.getDeletedAt());

        // Each known kind sets icon, colour and order. A Project icon is converted to a string,
        // and kinds not listed here get null icon and colour with an empty order.
        if (item instanceof Workspace ws) { node.setIcon(ws.getIcon()); node.setColor(null); node.setOrder(""); }
        else if (item instanceof Project pr) { node.setIcon(pr.getIcon() != null ? pr.getIcon().toString() : null); node.setColor(pr.getColor()); node.setOrder(String.valueOf(safeOrder(pr.getOrder()))); }
        else if (item instanceof Sprint sp){ node.setIcon(sp.getIcon());node.setColor(sp.getColor());node.setOrder(String.valueOf(safeOrder(sp.getOrder())));}
        else if (item instanceof Milestone ms){ node.setIcon(ms.getIcon());node.setColor(null);node.setOrder(String.valueOf(safeOrder((ms.getOrder()))));}
        else if (item instanceof Folder fol) { node.setIcon(fol.getIcon()); node.setColor(fol.getColor()); node.setOrder(String.valueOf(safeOrder(fol.getOrder()))); }
        else if (item instanceof Form fm) { node.setIcon(fm.getIcon()); node.setColor(fm.getColor()); node.setOrder(String.valueOf(safeOrder(fm.getOrder()))); }
        else if (item instanceof Flow fl) { node.setIcon(fl.getIcon()); node.setColor(fl.getColor()); node.setOrder(String.valueOf(safeOrder(fl.getOrder()))); }
        else if (item instanceof Page pg) {
            node.setIcon(pg.getIcon()); node.setColor(null);node.setOrder(String.valueOf(safeOrder(pg.getOrder())));
            // A cover picture is attached only when the page has a URL; the vertical position is
            // copied alongside it.
            if (pg.getCoverPictureUrl() != null) {
                CoverPictureResponse cp = new CoverPictureResponse();
                cp.setUrl(pg.getCoverPictureUrl());
                cp.setVerticalPosition(pg.getVerticalPosition());
                node.setCoverPicture(cp);
            }
        }

        else if (item instanceof ProjectTask pt) { node.setIcon(null); node.setColor(null); node.setOrder(String.valueOf(safeOrder(pt.getOrder()))); }

        else { node.setIcon(null); node.setColor(null); node.setOrder(""); }

        // One role-type lookup is made per mapped node; a null result leaves roleType null.
        RoleType rt = accessManager.getEffectiveRoleType(currentUser.getId(), item.getId());
        node.setRoleType(rt != null ? rt.name() : null);

        // Ownership means role type mO or being the creator, the same rule matchesViewType uses.
        boolean iAmOwner = (rt == RoleType.mO) || (item.getCreatedBy() != null && item.getCreatedBy().equals(currentUser.getId()));

        // Merges permission-based and role-based recipients into insertion-ordered sets, so the
        // same id from both sources appears once.
        Set<String> withUser = new LinkedHashSet<>();
        Set<String> withGroup = new LinkedHashSet<>();
        if (si != null) {
            withUser.addAll(si.sharedWithUser());
            withGroup.addAll(si.sharedWithGroup());
        }
        ShareAgg viaRoles = recipientsFromRoles(item, preloadedRoles);
        withUser.addAll(viaRoles.users());
        withGroup.addAll(viaRoles.groups());

        boolean sharedExplicit = !withUser.isEmpty() || !withGroup.isEmpty();
        boolean inherits = item.isInheritAccess() || item.isInheritRoles();
        // Unlike the SHARED view filter, this flag also counts inheritance, so a node can show
        // shared=true while matchesViewType treats it as not actively shared.
        boolean shared = sharedExplicit || inherits;

        node.setShared(shared);
        node.setSharedWithUser(new ArrayList<>(withUser));
        node.setSharedWithGroup(new ArrayList<>(withGroup));

        node.setSharedByMe(iAmOwner && shared);
        // A non-owner counts as a recipient only when the item has explicit recipients and the
        // user passes the access check. The user need not be one of those recipients.
        boolean amExplicitRecipient = !iAmOwner
                && sharedExplicit
                && accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), item.getId());
        node.setSharedWithMe(amExplicitRecipient);

        return node;
    }

    /**
     * Example: a page with title "" or null shows its name; every other kind always uses getName.
     */
    private String extractTitle(WorkspaceItem item) {
        if (item instanceof Page p) {
            if (p.getTitle() != null && !p.getTitle().isEmpty()) return p.getTitle();
            return p.getName();
        }
        return item.getName();
    }


    private static final Comparator<Date> CREATED_DESC_NULLS_LAST = Comparator.nullsLast(Comparator.<Date>reverseOrder());
    /**
     * Returns null instead of throwing for a null or malformed id, which lets callers skip such
     * entries.
     */
    private static UUID toUUID(String s) {
        if (s == null) return null;
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Builds the path from the top of the hierarchy down to the leaf. The leaf must exist and be
     * accessible, or NoSuchElementException or IllegalAccessException is thrown. Ancestors the
     * user cannot see are redacted rather than omitted, so the path keeps its shape.
     */
    public BreadcrumbsResponse getBreadcrumbs(UUID leafId,
                                              String parentTypeParam,
                                              String deletedFilter,
                                              UserPrincipal currentUser)
            throws IllegalAccessException, NoSuchElementException {

        ParentType leafType = parseOrDetectParentType(leafId, parentTypeParam);
        WorkspaceItem leaf = entityManager.findWorkspaceItemById(leafId, leafType)
                .orElseThrow(() -> new NoSuchElementException("Item not found: " + leafId));
        if (!accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), leaf.getId()))
            throw new IllegalAccessException("No access");

        boolean onlyActive = "onlyActive".equalsIgnoreCase(safe(deletedFilter));
        // Entries are appended in row order. getContextBranch reads the next-to-last entry as the
        // leaf's parent, so it relies on these rows running from the top down to the leaf.
        List<HierarchyRepository.PathRow> rows = hierarchyRepository.findPathToRoot(leafId, onlyActive);
        if (rows.isEmpty()) {
            // No hierarchy rows for this item: walk the parent links instead.
            return buildBreadcrumbsFallback(leaf, onlyActive, deletedFilter, currentUser);
        }

        // Build quick lookup from id->type to infer parentType when needed
        Map<UUID, String> idToType = new LinkedHashMap<>();
        for (var r : rows) {
            UUID id = toUUID(r.getId());
            if (id != null) idToType.put(id, r.getType());
        }

        List<BreadcrumbNode> path = new ArrayList<>();
        // A repeated id in the rows is emitted only once, at its first position.
        Set<UUID> alreadyInPath = new HashSet<>();
        for (var r : rows) {
            UUID id = toUUID(r.getId());
            if (id == null || !alreadyInPath.add(id)) {
                continue;
            }
            String etype = r.getType();
            // A null or blank type means the item is not loaded at all, and its node is redacted.
            ParentType pt = (etype == null || etype.isBlank())
                    ? null
                    : entityManager.getParentTypeForEntityType(etype);
            Optional<? extends WorkspaceItem> itOpt = (pt == null)
                    ? Optional.empty()
                    : entityManager.findWorkspaceItemById(id, pt);
            boolean redacted = false;
            WorkspaceItem it = null;
            // A node is redacted when its item cannot be loaded or fails the access check.
            if (itOpt.isEmpty()) {
                redacted = true;
            } else {
                it = itOpt.get();
                if (!accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), it.getId())) {
                    redacted = true;
                }
            }

            BreadcrumbNode node = new BreadcrumbNode();
            node.setId(id.toString());
            node.setType(etype != null ? etype.toUpperCase(Locale.ROOT) : "UNKNOWN");

            UUID pId = toUUID(r.getParentId());
            node.setParentId(pId != null ? pId.toString() : null);

            // When the parent is not among the path rows, resolveType returns "" and parentType
            // stays null.
            ParentType pEnum = null;
            if (pId != null) {
                String pTypeStr = resolveType(idToType, pId);
                if (pTypeStr != null && !pTypeStr.isBlank()) {
                    pEnum = entityManager.getParentTypeForEntityType(pTypeStr);
                }
            }
            node.setParentType(pEnum != null ? pEnum.name() : null);

            node.setRedacted(redacted);
            if (!redacted && it != null) {
                node.setIcon(extractIcon(it));
                String title = extractTitle(it);
                node.setTitle(title);
                // Display name for all breadcrumb kinds (Workspace, Folder, Page, ...).
                node.setName(title);
                // hasChildren counts only PAGE children here, whatever types the caller lists
                // elsewhere.
                node.setHasChildren(resolveHasChildren(it.getId(), Set.of("PAGE"), deletedFilter, currentUser));
            } else {
                node.setIcon(null);
                // Masked nodes keep id, type and parent ids but hide title, name and icon;
                // hasChildren is null rather than false.
                String mask = "•••";
                node.setTitle(mask);
                node.setName(mask);
                node.setHasChildren(null);
            }

            path.add(node);
        }

        BreadcrumbsResponse resp = new BreadcrumbsResponse();
        resp.setPath(path);
        return resp;
    }

    /**
     * Used when the hierarchy table has no rows for the leaf. It follows parent links upward, then
     * reverses the chain so the output also runs from the top down.
     */
    private BreadcrumbsResponse buildBreadcrumbsFallback(WorkspaceItem leaf,
                                                         boolean onlyActive,
                                                         String deletedFilter,
                                                         UserPrincipal currentUser) {
        List<WorkspaceItem> chain = new ArrayList<>();
        WorkspaceItem current = leaf;
        int guard = 0;
        // At most 128 items are collected, which bounds the walk if parent links form a cycle.
        while (current != null && guard++ < 128) {
            // With onlyActive, the walk stops at the first deleted item. A deleted leaf yields an
            // empty path, which getContextBranch turns into NoSuchElementException.
            if (onlyActive && current.isDeleted()) break;
            chain.add(current);
            UUID parentId = current.getParentId();
            ParentType parentType = current.getParentType();
            // The walk also ends at a missing parent id or type, at ParentType.NONE, or when the
            // parent cannot be loaded.
            if (parentId == null || parentType == null || parentType == ParentType.NONE) break;
            Optional<? extends WorkspaceItem> parentOpt = entityManager.findWorkspaceItemById(parentId, parentType);
            if (parentOpt.isEmpty()) break;
            current = parentOpt.get();
        }
        Collections.reverse(chain);

        List<BreadcrumbNode> path = new ArrayList<>();
        for (WorkspaceItem it : chain) {
            // Each ancestor is checked separately, and the rules for redacted nodes match the main
            // breadcrumb path.
            boolean redacted = !accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), it.getId());
            BreadcrumbNode node = new BreadcrumbNode();
            node.setId(it.getId().toString());
            node.setType(it.getClass().getSimpleName().toUpperCase(Locale.ROOT));
            node.setParentId(it.getParentId() != null ? it.getParentId().toString() : null);
            ParentType parentType = it.getParentType();
            node.setParentType(parentType != null && parentType != ParentType.NONE ? parentType.name() : null);
            node.setRedacted(redacted);
            if (!redacted) {
                node.setIcon(extractIcon(it));
                String title = extractTitle(it);
                node.setTitle(title);
                node.setName(title);
                node.setHasChildren(resolveHasChildren(it.getId(), Set.of("PAGE"), deletedFilter, currentUser));
            } else {
                node.setIcon(null);
                String mask = "•••";
                node.setTitle(mask);
                node.setName(mask);
                node.setHasChildren(null);
            }
            path.add(node);
        }
        BreadcrumbsResponse resp = new BreadcrumbsResponse();
        resp.setPath(path);
        return resp;
    }

    /** Composite breadcrumb chain + siblings of parent + children of current. */
    public ContextBranchResponse getContextBranch(
            UUID leafId,
            String parentTypeParam,
            Collection<String> entityTypesParam,
            String deletedFilter,
            Integer siblingsLimit,
            Integer siblingsOffset,
            Integer childrenLimit,
            Integer childrenOffset,
            UserPrincipal currentUser) throws IllegalAccessException, NoSuchElementException {

        // Breadcrumbs run first, so the leaf's existence and access check happen before any
        // sibling or child query.
        BreadcrumbsResponse breadcrumbs = getBreadcrumbs(leafId, parentTypeParam, deletedFilter, currentUser);
        List<BreadcrumbNode> path = breadcrumbs.getPath();
        if (path.isEmpty()) {
            throw new NoSuchElementException("Path is empty for: " + leafId);
        }

        String parentIdStr = null;
        // The parent is the next-to-last path entry; with a single-entry path there is no parent
        // and siblings are left empty. A redacted parent still supplies its id.
        if (path.size() >= 2) {
            parentIdStr = path.get(path.size() - 2).getId();
        }

        // Unlike getTree, missing entity types here always default to PAGE, whatever the view.
        Set<String> allowedTypes = normalizeTypes(entityTypesParam);
        boolean includeDeleted = !"onlyActive".equalsIgnoreCase(safe(deletedFilter));

        Slice<ItemTreeNodeResponse> siblingsSlice = new Slice<>();
        if (parentIdStr != null) {
            UUID parentId = UUID.fromString(parentIdStr);
            List<WorkspaceItem> allSiblings = entityManager.getChildrenFast(parentId, includeDeleted).stream()
                    .filter(it -> allowedTypes.contains(it.getClass().getSimpleName().toUpperCase(Locale.ROOT)))
                    .filter(it -> passDeletedFilter(it, deletedFilter))
                    .filter(it -> accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), it.getId()))
                    .sorted(FIRST_LEVEL_ORDER)
                    .collect(Collectors.toList());

            // The leaf is removed before paging, so sibling totals and offsets exclude it.
            allSiblings.removeIf(it -> it.getId().equals(leafId));

            int sLim = normalizeLimit(siblingsLimit);
            int sOff = normalizeOffset(siblingsOffset);
            int sTotal = allSiblings.size();
            int sFrom = Math.min(sOff, sTotal);
            int sTo = Math.min(sOff + sLim, sTotal);
            List<WorkspaceItem> sSlice = allSiblings.subList(sFrom, sTo);
            Set<UUID> sIds = sSlice.stream().map(WorkspaceItem::getId).collect(Collectors.toSet());
            // Sharing info and roles are loaded only for the sliced siblings, since no view
            // filtering needs the full list.
            Map<UUID, EntityManager.SharingInfo> sShare = entityManager.computeSharingInfo(sIds);
            Map<UUID, List<Role>> sRoles = prefetchRoles(sSlice);

            List<ItemTreeNodeResponse> sItems = sSlice.stream()
                    .map(it -> mapNode(it, currentUser, sShare.getOrDefault(it.getId(), EntityManager.SharingInfo.empty()), sRoles))
                    .collect(Collectors.toList());

            siblingsSlice.setItems(sItems);
            siblingsSlice.setTotal(sTotal);
            siblingsSlice.setLimit(sLim);
            siblingsSlice.setOffset(sOff);
            siblingsSlice.setHasMore(sTo < sTotal);
        } else {
            // An empty slice still reports the normalised limit and offset, so clients see the
            // same paging shape either way.
            siblingsSlice.setItems(List.of());
            siblingsSlice.setTotal(0);
            siblingsSlice.setLimit(normalizeLimit(siblingsLimit));
            siblingsSlice.setOffset(normalizeOffset(siblingsOffset));
            siblingsSlice.setHasMore(false);
        }

        Slice<ItemTreeNodeResponse> childrenSlice = new Slice<>();
        // Children use the same type, deleted and access filters as siblings, with their own limit
        // and offset.
        List<WorkspaceItem> allChildren = entityManager.getChildrenFast(leafId, includeDeleted).stream()
                .filter(it -> allowedTypes.contains(it.getClass().getSimpleName().toUpperCase(Locale.ROOT)))
                .filter(it -> passDeletedFilter(it, deletedFilter))
                .filter(it -> accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), it.getId()))
                .sorted(FIRST_LEVEL_ORDER)
                .collect(Collectors.toList());

        int cLim = normalizeLimit(childrenLimit);
        int cOff = normalizeOffset(childrenOffset);
        int cTotal = allChildren.size();
        int cFrom = Math.min(cOff, cTotal);
        int cTo = Math.min(cOff + cLim, cTotal);
        List<WorkspaceItem> cSlice = allChildren.subList(cFrom, cTo);
        Set<UUID> cIds = cSlice.stream().map(WorkspaceItem::getId).collect(Collectors.toSet());
        Map<UUID, EntityManager.SharingInfo> cShare = entityManager.computeSharingInfo(cIds);
        Map<UUID, List<Role>> cRoles = prefetchRoles(cSlice);

        List<ItemTreeNodeResponse> cItems = cSlice.stream()
                .map(it -> mapNode(it, currentUser, cShare.getOrDefault(it.getId(), EntityManager.SharingInfo.empty()), cRoles))
                .collect(Collectors.toList());

        childrenSlice.setItems(cItems);
        childrenSlice.setTotal(cTotal);
        childrenSlice.setLimit(cLim);
        childrenSlice.setOffset(cOff);
        childrenSlice.setHasMore(cTo < cTotal);

        ContextBranchResponse resp = new ContextBranchResponse();
        resp.setBreadcrumbs(breadcrumbs);
        resp.setParentSiblings(siblingsSlice);
        resp.setCurrentChildren(childrenSlice);
        return resp;
    }

    private String extractIcon(WorkspaceItem item) {
        // Mirrors the icon rules in mapNode; ProjectTask and unlisted kinds give null.
        if (item instanceof Workspace ws) return ws.getIcon();
        if (item instanceof Folder fol) return fol.getIcon();
        if (item instanceof Page pg) return pg.getIcon();
        if (item instanceof Project pr) return pr.getIcon() != null ? pr.getIcon().toString() : null;
        if (item instanceof Sprint sp) return sp.getIcon();
        if (item instanceof Milestone ms) return ms.getIcon();
        if (item instanceof Form fm) return fm.getIcon();
        if (item instanceof Flow fl) return fl.getIcon();
        return null;
    }

    /**
     * Returns "" for an unknown id; the caller treats blank as no type.
     */
    private String resolveType(Map<UUID, String> idToType, UUID id) {
        String t = idToType.get(id);
        return t != null ? t : "";
    }

    /**
     * Collects role recipients for an item from its active roles other than mO. For inheriting
     * items it adds the workspace's roles, looked up by rootId or, failing that, by
     * findTopWorkspaceIdForItem. Only the creator is removed from users, so a group containing the
     * creator is still listed.
     */
    private ShareAgg recipientsFromRoles(WorkspaceItem it, Map<UUID, List<Role>> preloadedRoles) {
        Set<String> users = new LinkedHashSet<>();
        Set<String> groups = new LinkedHashSet<>();

        for (Role r : getRolesForItem(it.getId(), preloadedRoles)) {
            if (r == null || r.isDeleted()) continue;
            if (r.getRoleType() == RoleType.mO) continue;
            if (r.getUserId() != null) users.add(r.getUserId().toString());
            if (r.getGroupId() != null) groups.add(r.getGroupId().toString());
        }

        boolean inherits = it.isInheritAccess() || it.isInheritRoles();
        if (inherits) {
            // Prefer the stored rootId; otherwise look up the top workspace for the item.
            UUID wsId = it.getRootId();
            if (wsId == null) {
                wsId = entityManager.findTopWorkspaceIdForItem(it);
            }
            // A null workspace id gives an empty list from getRolesForItem rather than an error.
            for (Role r : getRolesForItem(wsId, preloadedRoles)) {
                if (r == null || r.isDeleted()) continue;
                if (r.getRoleType() == RoleType.mO) continue;
                if (r.getUserId() != null) users.add(r.getUserId().toString());
                if (r.getGroupId() != null) groups.add(r.getGroupId().toString());
            }
        }

        if (it.getCreatedBy() != null) {
            users.remove(it.getCreatedBy().toString());
        }

        return new ShareAgg(users, groups);
    }

    /**
     * Sets sharedAt on each node that lacks one. It prefers the earliest grant or role given to
     * the current user, otherwise the earliest given to anyone else. Permissions are loaded in one
     * batch for the root and all children, including attachment nodes.
     */
    private void applySharedAt(ItemTreeNodeResponse rootNode,
                               List<ItemTreeNodeResponse> children,
                               UserPrincipal currentUser,
                               Map<UUID, List<Role>> preloadedRoles) {
        if (currentUser == null || currentUser.getId() == null) {
            return;
        }

        Set<UUID> ids = new HashSet<>();
        addNodeId(ids, rootNode);
        for (ItemTreeNodeResponse child : children) {
            addNodeId(ids, child);
        }
        if (ids.isEmpty()) {
            return;
        }

        Map<UUID, List<Permission>> permissionsByItem = accessManager.getPermissionsForItems(ids);
        UUID me = currentUser.getId();

        for (ItemTreeNodeResponse node : union(rootNode, children)) {
            UUID id = parseUuid(node.getId());
            if (id == null) {
                continue;
            }

            UUID owner = parseUuid(node.getCreatedBy());

            Date toMe = null;
            Date toAnyone = null;

            for (Permission p : permissionsByItem.getOrDefault(id, List.of())) {
                // PUBLIC grants, grants with no creation time and grants with no right or right
                // NONE never count as sharing.
                if (p == null || p.getAccessType() == AccessType.PUBLIC || p.getCreatedAt() == null
                        || p.getAccessRight() == null || p.getAccessRight() == AccessRight.NONE) {
                    continue;
                }

                if (me.equals(p.getUserId())) {
                    toMe = earliest(toMe, p.getCreatedAt());
                    continue;
                }

                // A grant with no group that targets nobody or the owner is not a share. For
                // example, a workspace-wide row with no user and no group is skipped here, while a
                // row for another user counts.
                if (p.getGroupId() == null && (p.getUserId() == null || p.getUserId().equals(owner))) {
                    continue;
                }

                toAnyone = earliest(toAnyone, p.getCreatedAt());
            }

            for (Role r : getRolesForItem(id, preloadedRoles)) {
                if (r == null || r.getCreatedAt() == null) {
                    continue;
                }

                if (me.equals(r.getUserId())) {
                    toMe = earliest(toMe, r.getCreatedAt());
                    continue;
                }

                if (r.getGroupId() == null && (r.getUserId() == null || r.getUserId().equals(owner))) {
                    continue;
                }

                toAnyone = earliest(toAnyone, r.getCreatedAt());
            }

            // Nodes that already carry sharedAt keep it, which preserves the dates set on shared
            // attachments.
            if (node.getSharedAt() == null) {
                node.setSharedAt(toMe != null ? toMe : toAnyone);
            }
        }
    }

    private static void addNodeId(Set<UUID> ids, ItemTreeNodeResponse node) {
        UUID id = node == null ? null : parseUuid(node.getId());
        if (id != null) {
            ids.add(id);
        }
    }

    /**
     * Returns a new list with the root first; the inputs are not modified.
     */
    private static List<ItemTreeNodeResponse> union(ItemTreeNodeResponse rootNode, List<ItemTreeNodeResponse> children) {
        List<ItemTreeNodeResponse> all = new ArrayList<>();
        if (rootNode != null) {
            all.add(rootNode);
        }
        if (children != null) {
            all.addAll(children);
        }
        return all;
    }

    /**
     * Blank and malformed strings both give null, so callers skip those nodes.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Example: with a current time t2 and a candidate t1 before it, the result is t1. A null
     * candidate keeps the current value, and a null current value takes the candidate.
     */
    private static Date earliest(Date current, Date candidate) {
        if (candidate == null) {
            return current;
        }
        return current != null && !candidate.before(current) ? current : candidate;
    }

    /**
     * Loads active roles for the items and for the rootId of every inheriting item, so
     * recipientsFromRoles finds workspace roles without extra calls. The result is copied into a
     * HashMap so getRolesForItem can add later misses.
     */
    private Map<UUID, List<Role>> prefetchRoles(Collection<WorkspaceItem> items) {
        if (items == null || items.isEmpty()) {
            return new HashMap<>();
        }

        Set<UUID> ids = new HashSet<>();
        for (WorkspaceItem item : items) {
            if (item == null || item.getId() == null) {
                continue;
            }

            ids.add(item.getId());

            if ((item.isInheritAccess() || item.isInheritRoles()) && item.getRootId() != null) {
                ids.add(item.getRootId());
            }
        }

        return new HashMap<>(aclCacheService.getActiveRolesForItems(ids));
    }

    /**
     * Serves roles from the request map and caches a miss there after a single-item load. The map
     * must therefore be mutable, which prefetchRoles ensures.
     */
    private List<Role> getRolesForItem(UUID itemId, Map<UUID, List<Role>> preloadedRoles) {
        if (itemId == null) {
            return List.of();
        }

        List<Role> roles = preloadedRoles.get(itemId);
        if (roles != null) {
            return roles;
        }

        roles = aclCacheService.getActiveRolesForItem(itemId);
        preloadedRoles.put(itemId, roles);
        return roles;
    }

    /**
     * Same as the node overload: a new list, root first, with null inputs ignored.
     */
    private List<WorkspaceItem> union(WorkspaceItem root, List<WorkspaceItem> children) {
        List<WorkspaceItem> all = new ArrayList<>();

        if (root != null) {
            all.add(root);
        }

        if (children != null && !children.isEmpty()) {
            all.addAll(children);
        }

        return all;
    }

    /**
     * Batched existence check for "does this parent have any visible child of allowed type?",
     * using one {@code hierarchy} query for all parents.
     */
    private Map<UUID, Boolean> resolveHasChildrenBatch(Collection<UUID> parentIds,
                                                       Set<String> allowedTypes,
                                                       String deletedFilter,
                                                       UserPrincipal currentUser) {
        // Answers hasChildren for many parents with one hierarchy query, then runs access checks
        // per parent until the first visible child is found. Example: with parents A and B,
        // allowed types {PAGE}, A having an inaccessible PAGE and a FOLDER, and B having none,
        // both map to false.
        Map<UUID, Boolean> result = new HashMap<>();
        if (parentIds == null || parentIds.isEmpty()) return result;
        // An empty type set means no child can match, so every parent maps to false without a
        // query.
        if (allowedTypes == null || allowedTypes.isEmpty()) {
            for (UUID pid : parentIds) result.put(pid, false);
            return result;
        }

        String mode = safe(deletedFilter).toLowerCase(Locale.ROOT);
        boolean onlyDeleted = "onlydeleted".equals(mode);
        // onlyActive filters deleted rows in the query; onlyDeleted loads all rows and keeps the
        // deleted ones below; any other mode counts both.
        List<HierarchyEntity> rows = "onlyactive".equals(mode)
                ? hierarchyRepository.findByParentIdInAndDeletedFalse(parentIds)
                : hierarchyRepository.findByParentIdIn(parentIds);

        Map<UUID, List<HierarchyEntity>> byParent = rows.stream()
                .filter(he -> he.getType() != null)
                .filter(he -> allowedTypes.contains(he.getType().toUpperCase(Locale.ROOT)))
                .filter(he -> !onlyDeleted || he.isDeleted())
                .collect(Collectors.groupingBy(HierarchyEntity::getParentId));

        UUID userId = currentUser != null ? currentUser.getId() : null;
        for (UUID pid : parentIds) {
            boolean visible = false;
            List<HierarchyEntity> kids = byParent.getOrDefault(pid, List.of());
            // Without a user id no child counts as visible, so every parent maps to false.
            if (userId != null) {
                for (HierarchyEntity he : kids) {
                    if (accessManager.hasPermissionNoPublicNoPin(userId, he.getId())) {
                        visible = true;
                        break;
                    }
                }
            }
            result.put(pid, visible);
        }
        return result;
    }

    /**
     * Default types for shared, shared-with-me and trash views when the caller names none.
     */
    private static final Set<String> ALL_TREE_TYPES = Set.of(
            "PAGE", "FOLDER", "ATTACHMENT", "FORM", "FLOW", "PROJECT");

    /**
     * Holds user and group ids as strings, in insertion order, with no duplicates.
     */
    private record ShareAgg(Set<String> users, Set<String> groups) {}
}
