/*
 * Builds sync payloads for a client in two forms: a first snapshot of the user, their active
 * workspace, workspace permissions, groups, and workspace-level comments and attachments, and
 * paged full syncs of workspace hierarchies. getFullSync walks each accessible workspace tree
 * depth-first and filters entities by type and, optionally, by sequence visibility. It fills one
 * page using a match counter and a visited set shared across all workspaces, and stops as soon as
 * the page is full. Only after that does it batch-load permissions, roles and groups for the page,
 * and, when asked, related records such as comments, attachments, statuses, task types, tags,
 * custom fields and links. getFullSyncOld builds every tree completely before filtering and
 * slicing. The private mappers copy entity fields into sync DTOs, and each one calls
 * fillAclForEntity, which runs two repository queries to attach that single entity's permissions
 * and roles.
 */
package com.eldanix.service;

import com.eldanix.dto.PermissionDTO;
import com.eldanix.dto.RoleDTO;
import com.eldanix.dto.SyncInitResponseDTO;
import com.eldanix.dto.WorkspaceItemDTO;
import com.eldanix.dto.WorkspaceItemMetaDTO;
import com.eldanix.dto.sync.AttachmentSyncDTO;
import com.eldanix.dto.sync.CommentSyncDTO;
import com.eldanix.dto.sync.CustomFieldSyncDTO;
import com.eldanix.dto.sync.FieldOptionSyncDTO;
import com.eldanix.dto.sync.ItemStatusSyncDTO;
import com.eldanix.dto.sync.ProjectStatusSyncDTO;
import com.eldanix.dto.sync.SprintStatusSyncDTO;
import com.eldanix.dto.sync.TagSyncDTO;
import com.eldanix.dto.sync.TaskAttributeValueSyncDTO;
import com.eldanix.dto.sync.TaskLinkSyncDTO;
import com.eldanix.dto.sync.TaskTypeSyncDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.CustomField;
import com.eldanix.model.FieldOption;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.Group;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.ItemStatus;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.ProjectStatus;
import com.eldanix.model.Role;
import com.eldanix.model.SprintStatus;
import com.eldanix.model.Tag;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.model.TaskLink;
import com.eldanix.model.TaskType;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItemMetaH;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.GroupRepository;
import com.eldanix.repository.PermissionRepository;
import com.eldanix.repository.RoleRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SyncService {

    /**
     * This is the repository-package EntityManager, not the JPA one. It supplies the lookups for
     * users, workspaces, hierarchy entities and their children that both sync paths use.
     */
    private final EntityManager entityManager;
    private final WorkspaceItemService workspaceItemService;
    private final LoggingService loggingService;
    private final DtoMapper dtoMapper;

    private final CommentService commentService;
    private final AttachmentService attachmentService;
    private final TaskLinkService taskLinkService;
    private final ProjectStatusService projectStatusService;
    private final SprintStatusService sprintStatusService;
    private final ItemStatusService itemStatusService;

    private final TaskTypeService taskTypeService;
    private final TagService tagService;
    private final CustomFieldService customFieldService;
    private final FieldOptionService fieldOptionService;
    private final TaskAttributeValueService taskAttributeValueService;

    /**
     * These repositories serve two patterns: batch lookups by many item ids for a page, and
     * single-id ACL lookups made for each mapped DTO.
     */
    private final PermissionRepository permissionRepository;
    private final RoleRepository roleRepository;
    private final GroupRepository groupRepository;
    private final CommentRepository commentRepository;
    private final AttachmentRepository attachmentRepository;

    // ------------------------------------------------------------------------
    // INIT SYNC
    // ------------------------------------------------------------------------
    public SyncInitResponseDTO initializeSync(UUID userId) {
        // An unknown user id fails the call with IllegalArgumentException before any other lookup
        // runs.
        User user = entityManager.findUserById(userId)
                .orElseThrow(() -> new IllegalArgumentException("User not found"));

        // The stored active workspace id is a string, so UUID.fromString parses it first. A
        // malformed value throws IllegalArgumentException, and a null value throws
        // NullPointerException, before the workspace lookup runs.
        Workspace activeWorkspace = entityManager.findWorkspaceById(UUID.fromString(user.getActiveWorkspaceId()))
                .orElseThrow(() -> new IllegalArgumentException("Active workspace not found"));

        // Permissions are scoped to both the user and the active workspace, while the groups are
        // every group of that workspace.
        List<Permission> permissions = entityManager.getPermissionsForWorkspace(userId, activeWorkspace.getId());
        List<Group> groups = entityManager.getGroupsForWorkspace(activeWorkspace.getId());

        // Only comments tied to the workspace
        List<Comment> comments = commentService
                .findByParentTypeAndParentId(activeWorkspace.getId(), ParentType.WORKSPACE.name());
        // Only comments whose parent is the workspace itself are included. Each mapped comment
        // triggers its own permission and role lookup in fillAclForEntity.
        List<CommentSyncDTO> commentDtos = comments.stream().map(this::mapCommentToSyncDTO).toList();

        // Only attachments tied to the workspace
        List<Attachment> attachments = attachmentService
                .findByParent(activeWorkspace.getId(), ParentType.WORKSPACE.name());
        // The same rule applies as for comments: only attachments whose parent is the workspace.
        // Each attachment also gets its own ACL lookup and a content-availability check.
        List<AttachmentSyncDTO> attachmentDtos = attachments.stream().map(this::mapAttachmentToSyncDTO).toList();

        // Build Workspace DTO + ACL
        WorkspaceItemDTO wsDto = dtoMapper.convertToWorkspaceDTO(activeWorkspace);
        // ACL is attached to the workspace DTO separately, because convertToWorkspaceDTO is not
        // relied on to fill permissions or roles. The WorkspaceItemDTO branch of fillAclForEntity
        // sets them.
        fillAclForEntity(wsDto, wsDto.getId());

        // The constructor arguments are positional: user, workspace, permissions, groups,
        // comments, attachments.
        return new SyncInitResponseDTO(
                dtoMapper.convertToUserDTO(user),
                wsDto,
                permissions.stream().map(dtoMapper::convertToPermissionDTO).toList(),
                groups.stream().map(dtoMapper::convertToGroupDTO).toList(),
                commentDtos,
                attachmentDtos
        );
    }

    // ------------------------------------------------------------------------
    // FULL SYNC
    // ------------------------------------------------------------------------

    /**
     * Full sync (HIERARCHY-ONLY) without row seq (live).
     */
    @Transactional(readOnly = true)
    public List<WorkspaceItemMetaDTO> getFullSync(UUID userId,
                                                  int limit,
                                                  int offset,
                                                  Integer depth,
                                                  String entityTypeFilter,
                                                  boolean includeRelated,
                                                  UUID workspaceId) {
        // Passing a null asOfSeq turns off sequence visibility checks, so the traversal sees the
        // current live hierarchy.
        return getFullSync(userId, limit, offset, depth, entityTypeFilter, includeRelated, workspaceId, null);
    }

    /**
     * Full sync (Hierarchy-only) with optional row seq and pagination on hierarchy ENTITIES.
     *
     * Pagination is applied to the number of hierarchy entities RETURNED (filtered by type),
     * NOT to the depth level.
     *
     * Traversal stops as soon as the page is full.
     */
    @Transactional(readOnly = true)
    public List<WorkspaceItemMetaDTO> getFullSync(UUID userId,
                                                  int limit,
                                                  int offset,
                                                  Integer depth,
                                                  String entityTypeFilter,
                                                  boolean includeRelated,
                                                  UUID workspaceId,
                                                  Long asOfSeq) {

        // A negative offset is clamped to zero rather than rejected.
        if (offset < 0) offset = 0;
        // A limit of zero or less falls back to 100. Larger requests are capped below, so a limit
        // of 1000 becomes 500 and a limit of 50 stays 50.
        if (limit <= 0) limit = 100;   // default page size
        final int MAX_LIMIT = 500;
        limit = Math.min(limit, MAX_LIMIT);

        // A depth that is null, zero or negative means unlimited depth. A positive depth of 2 lets
        // traversal reach children and grandchildren of the workspace root.
        final int maxDepth = (depth == null || depth <= 0) ? Integer.MAX_VALUE : depth;

        // Determine target workspaces:
        // - if caller passed workspaceId => treat it as the "root workspace" (still one workspace,
        //   taken from the workspaces accessible to the user)
        // - otherwise: all accessible workspaces for the user
        final List<Workspace> targetWorkspaces;

        if (workspaceId != null) {
            // The requested workspace must be one of the user's accessible workspaces. An
            // inaccessible or unknown id throws IllegalArgumentException instead of returning an
            // empty page.
            Workspace ws = workspaceItemService.getAccessibleWorkspaces(userId.toString()).stream()
                    .filter(w -> w != null && workspaceId.equals(w.getId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Workspace not found: " + workspaceId));
            targetWorkspaces = List.of(ws);
        } else {
            // Without a workspace id, every accessible workspace is traversed in the order the
            // service returns them. Paging runs across all of them as one continuous sequence.
            targetWorkspaces = workspaceItemService.getAccessibleWorkspaces(userId.toString());
        }

        // With no workspaces to traverse, the method returns before touching any repository.
        if (targetWorkspaces.isEmpty()) return Collections.emptyList();

        // ---- Hierarchy-only paging accumulator ----
        final List<HierarchyEntity> page = new ArrayList<>(limit);
        // An AtomicInteger serves as a mutable counter shared by considerForPage and the recursive
        // traversal. It counts every type-matching entity seen so far across all workspaces, which
        // is what the offset is compared against.
        final java.util.concurrent.atomic.AtomicInteger matchedIndex = new java.util.concurrent.atomic.AtomicInteger(0);
        // The visited set is shared across workspaces, so an entity reachable from two places is
        // counted and paged only once. Its initial capacity is eight times the limit, which is a
        // sizing guess and not a bound.
        final java.util.Set<UUID> visited = new java.util.HashSet<>(limit * 8);

        // Traverse each target workspace tree in a streaming "stop early" way.
        for (Workspace ws : targetWorkspaces) {
            // Root entity itself must be considered (depth 0)
            Optional<HierarchyEntity> rootOpt = entityManager.findHierarchyById(ws.getId());
            // A workspace with no hierarchy entity is skipped silently and contributes nothing to
            // the counter.
            if (rootOpt.isEmpty()) continue;

            HierarchyEntity root = rootOpt.get();

            if (root.getId() == null) continue;

            // When a sequence is given and the root is not visible at it, the whole workspace
            // subtree is skipped without loading any children.
            if (asOfSeq != null) {
                // If root not visible at asOfSeq => skip traversal completely (faster)
                if (!visibleAtSeq(root, asOfSeq)) continue;
            }

            // The root goes into the visited set before its children are read, so a child entry
            // that points back to the root is ignored.
            visited.add(root.getId());

            // If root is accepted and we are done => break out entirely
            if (considerForPage(root, entityTypeFilter, offset, limit, matchedIndex, page)) {
                break;
            }

            // Traverse children (depth 1..maxDepth) with early stop
            if (traverseChildrenForPage(
                    ws.getId(), 1, maxDepth,
                    entityTypeFilter,
                    offset, limit,
                    matchedIndex,
                    page,
                    visited,
                    asOfSeq
            )) {
                break;
            }
        }

        // An empty page, for example when the offset is past all matching entities, returns before
        // any ACL queries.
        if (page.isEmpty()) return Collections.emptyList();

        // ---- Bulk fetch permissions/roles ONLY for the page ----
        // This is O(limit + related IDs) instead of O(total).
        final List<UUID> pageIds = page.stream()
                .map(HierarchyEntity::getId)
                .filter(Objects::nonNull)
                .toList();

        // Deleted permissions are dropped here. They therefore appear neither in the meta grouping
        // nor in the permission DTOs attached later.
        List<Permission> permsFlat = permissionRepository.findByWorkspaceItemIdIn(pageIds).stream()
                .filter(Objects::nonNull)
                .filter(p -> !p.isDeleted())
                .toList();

        // Permissions are grouped by the item they belong to, so each page entity can look up its
        // own list. Items without permissions get no key and fall back to empty lists later.
        Map<UUID, List<Permission>> permsByItem = permsFlat.stream()
                .collect(Collectors.groupingBy(Permission::getWorkspaceItemId));

        // Only group ids referenced by the surviving permissions are collected, so at most one
        // group query runs per page.
        Set<UUID> groupIds = permsFlat.stream()
                .map(Permission::getGroupId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // When no permission references a group, the group repository is not called. Deleted
        // groups are excluded and so never reach any item's group list.
        Map<UUID, Group> groupsById = groupIds.isEmpty()
                ? Collections.emptyMap()
                : groupRepository.findAllById(groupIds).stream()
                .filter(Objects::nonNull)
                .filter(g -> !g.isDeleted())
                .collect(Collectors.toMap(Group::getId, g -> g));

        // Each item's groups are derived from its permissions. The LinkedHashSet removes a group
        // named by several permissions while keeping first-seen order. For example, permissions
        // naming groups G1, G2 and G1 yield [G1, G2].
        Map<UUID, List<Group>> groupsByItem = new HashMap<>();
        for (Map.Entry<UUID, List<Permission>> e : permsByItem.entrySet()) {
            UUID itemId = e.getKey();
            LinkedHashSet<Group> uniq = new LinkedHashSet<>();
            for (Permission p : e.getValue()) {
                UUID gid = p.getGroupId();
                if (gid == null) continue;
                Group g = groupsById.get(gid);
                if (g != null) uniq.add(g);
            }
            groupsByItem.put(itemId, new ArrayList<>(uniq));
        }

        // Roles are loaded in one query for the whole page, and deleted roles are filtered out the
        // same way as permissions.
        List<Role> rolesFlat = roleRepository.findByWorkspaceItemIdIn(pageIds).stream()
                .filter(Objects::nonNull)
                .filter(r -> !r.isDeleted())
                .toList();

        Map<UUID, List<Role>> rolesByItem = rolesFlat.stream()
                .collect(Collectors.groupingBy(Role::getWorkspaceItemId));

        // Pre-map Permission -> DTO and Role -> DTO per item
        Map<UUID, List<PermissionDTO>> permDtosByItem = new HashMap<>();
        for (UUID id : pageIds) {
            List<Permission> pp = permsByItem.getOrDefault(id, List.of());
            permDtosByItem.put(id, pp.stream().map(dtoMapper::convertToPermissionDTO).toList());
        }

        // Role DTOs follow the same pattern, so each page id has a ready list of RoleDTOs.
        Map<UUID, List<RoleDTO>> roleDtosByItem = new HashMap<>();
        for (UUID id : pageIds) {
            List<Role> rr = rolesByItem.getOrDefault(id, List.of());
            roleDtosByItem.put(id, rr.stream().map(dtoMapper::convertToRoleDTO).toList());
        }

        // ---- Build meta DTOs ONLY for the page ----
        List<WorkspaceItemMetaDTO> results = new ArrayList<>(page.size());
        for (HierarchyEntity he : page) {
            UUID itemId = he.getId();
            if (itemId == null) continue;

            // The meta holder combines the entity with its non-deleted permissions and groups,
            // which the mapper uses to build the DTO.
            WorkspaceItemMetaH metaH = new WorkspaceItemMetaH(
                    he,
                    permsByItem.getOrDefault(itemId, List.of()),
                    groupsByItem.getOrDefault(itemId, List.of())
            );

            WorkspaceItemMetaDTO dto = dtoMapper.convertToWorkspaceItemMetaDTOH(metaH);

            // attach ACL lists using the pre-mapped DTO caches (avoid re-mapping)
            if (dto.getItem() != null) {
                dto.getItem().setPermissions(permDtosByItem.getOrDefault(itemId, List.of()));
                dto.getItem().setRoles(roleDtosByItem.getOrDefault(itemId, List.of()));
            }

            results.add(dto);
        }

        // ---- Related data, only for the page IDs ----
        if (!includeRelated) return results;

        // Item ids are bucketed by upper-cased type, so comments and attachments need one query
        // per distinct type instead of one per item. A page of three TASK items and two PROJECT
        // items gives two comment queries and two attachment queries.
        Map<String, List<UUID>> idsByType = new HashMap<>();
        for (WorkspaceItemMetaDTO m : results) {
            if (m.getItem() == null || m.getItem().getId() == null || m.getItem().getType() == null) continue;
            idsByType.computeIfAbsent(m.getItem().getType().toUpperCase(), k -> new ArrayList<>())
                    .add(m.getItem().getId());
        }

        // Comments are keyed by their parent id, so each item picks up its own list. Each mapped
        // comment still performs its own ACL lookup.
        Map<UUID, List<CommentSyncDTO>> commentsById = new HashMap<>();
        for (Map.Entry<String, List<UUID>> e : idsByType.entrySet()) {
            List<Comment> cc = commentRepository.findByParentTypeAndParentIdIn(e.getKey(), e.getValue());
            for (Comment c : cc) {
                commentsById.computeIfAbsent(c.getParentId(), k -> new ArrayList<>())
                        .add(mapCommentToSyncDTO(c));
            }
        }

        // Attachments are keyed by parent id in the same way. Mapping each one also checks content
        // availability and runs an ACL lookup.
        Map<UUID, List<AttachmentSyncDTO>> attachmentsById = new HashMap<>();
        for (Map.Entry<String, List<UUID>> e : idsByType.entrySet()) {
            List<Attachment> aa = attachmentRepository.findByParentTypeAndParentIdIn(e.getKey(), e.getValue());
            for (Attachment a : aa) {
                attachmentsById.computeIfAbsent(a.getParentId(), k -> new ArrayList<>())
                        .add(mapAttachmentToSyncDTO(a));
            }
        }

        // The remaining extras are loaded with per-item queries. Items missing a type or id keep
        // the defaults the mapper gave them.
        for (WorkspaceItemMetaDTO meta : results) {
            if (meta.getItem() == null) continue;
            final String itemType = meta.getItem().getType();
            final UUID itemId = meta.getItem().getId();
            if (itemType == null || itemType.isBlank() || itemId == null) continue;

            // Comments
            meta.setComments(commentsById.getOrDefault(itemId, List.of()));

            // Attachments
            meta.setAttachments(attachmentsById.getOrDefault(itemId, List.of()));

            // TaskLinks (if task)
            if ("PROJECTTASK".equalsIgnoreCase(itemType) || "TASK".equalsIgnoreCase(itemType)) {
                List<TaskLink> taskLinks = taskLinkService.findLinksBySource(itemId);
                meta.setTaskLinks(taskLinks.stream().map(this::mapTaskLinkToSyncDTO).toList());
            }

            // If itemType == PROJECT => project statuses + types + tags + custom fields
            if ("PROJECT".equalsIgnoreCase(itemType)) {
                List<ProjectStatus> stats = projectStatusService.findByParent(itemId);
                meta.setProjectStatuses(stats.stream().map(this::mapProjectStatusToSyncDTO).toList());

                List<TaskType> types = taskTypeService.findByParent("PROJECT", itemId);
                meta.setTaskTypes(types.stream().map(this::mapTaskTypeToSyncDTO).toList());

                List<Tag> tags = tagService.findByParent("PROJECT", itemId);
                meta.setTags(tags.stream().map(this::mapTagToSyncDTO).toList());

                // Each custom field triggers a further query for its options, so a project with
                // five fields makes five option queries on top of the field query.
                List<CustomField> fields = customFieldService.findByParent(itemId);
                List<CustomFieldSyncDTO> fieldDtos = fields.stream().map(cf -> {
                    CustomFieldSyncDTO cfDto = mapCustomFieldToSyncDTO(cf);
                    List<FieldOption> opts = fieldOptionService.findByCustomFieldId(cf.getId());
                    List<FieldOptionSyncDTO> optDtos = opts.stream().map(this::mapFieldOptionToSyncDTO).toList();
                    cfDto.setOptions(optDtos);
                    return cfDto;
                }).toList();
                meta.setCustomFields(fieldDtos);
            }

            // Sprint statuses are attached only to items whose type is SPRINT.
            if ("SPRINT".equalsIgnoreCase(itemType)) {
                List<SprintStatus> sStats = sprintStatusService.findByParent(itemId);
                meta.setSprintStatuses(sStats.stream().map(this::mapSprintStatusToSyncDTO).toList());
            }

            // itemStatuses for the supported item types
            if ("PROJECTTASK".equalsIgnoreCase(itemType)
                    || "TASK".equalsIgnoreCase(itemType)
                    || "PROJECT".equalsIgnoreCase(itemType)
                    || "SPRINT".equalsIgnoreCase(itemType)
                    || "FOLDER".equalsIgnoreCase(itemType)
                    || "FORM".equalsIgnoreCase(itemType)
                    || "WORKSPACE".equalsIgnoreCase(itemType)
                    || "PAGE".equalsIgnoreCase(itemType)) {

                List<ItemStatus> iStats = itemStatusService.findByParent(itemId, itemType);
                meta.setItemStatuses(iStats.stream().map(this::mapItemStatusToSyncDTO).toList());
            }
        }

        return results;
    }

    // --- Paging helpers (entity-based) ---

    /** Returns true if page is complete (stop traversal). */
    private boolean considerForPage(HierarchyEntity e,
                                    String typeFilter,
                                    int offset,
                                    int limit,
                                    java.util.concurrent.atomic.AtomicInteger matchedIndex,
                                    List<HierarchyEntity> page) {

        // A null entity never matches, and it leaves the counter unchanged.
        if (e == null) return false;

        // A null or blank filter accepts every type. Otherwise the entity's type must equal the
        // filter ignoring case, so a filter of "task" matches "TASK".
        if (typeFilter != null && !typeFilter.isBlank()) {
            if (e.getType() == null || !e.getType().equalsIgnoreCase(typeFilter)) {
                return false;
            }
        }

        // The counter advances only for entities that passed the type filter, so the offset skips
        // filtered matches and not raw entities. With offset 2 and limit 2 over matches A to E: A
        // (index 0) and B (index 1) are skipped, C is added, D is added and the page is full, so E
        // is never visited.
        int idx = matchedIndex.getAndIncrement();
        // Skipped entities return false, so traversal keeps going until the offset is passed.
        if (idx < offset) return false;

        // This guard covers a page that is already full when another match arrives. It reports
        // completion without adding anything.
        if (page.size() >= limit) return true;

        page.add(e);
        // The method returns true on the add that fills the page, which lets the callers stop at
        // once.
        return page.size() >= limit;
    }

    /**
     * Traverse children of parentId and consider each child for paging.
     * Returns true if page is complete (stop traversal).
     */
    private boolean traverseChildrenForPage(UUID parentId,
                                            int depthOfChildren,
                                            int maxDepth,
                                            String typeFilter,
                                            int offset,
                                            int limit,
                                            java.util.concurrent.atomic.AtomicInteger matchedIndex,
                                            List<HierarchyEntity> page,
                                            java.util.Set<UUID> visited,
                                            Long asOfSeq) {

        // Children beyond the maximum depth are not loaded. With the default unlimited depth, only
        // the visited set and the tree size bound the recursion.
        if (depthOfChildren > maxDepth) return false;

        List<HierarchyEntity> children = entityManager.getChildrenH(parentId);
        for (HierarchyEntity child : children) {
            // Null children and children without an id are skipped without being counted.
            if (child == null || child.getId() == null) continue;

            // cycle protection
            if (!visited.add(child.getId())) continue;

            // The child is already in the visited set at this point. A child hidden at asOfSeq is
            // therefore skipped together with its whole subtree, and it is not revisited from
            // another path.
            if (asOfSeq != null) {
                if (!visibleAtSeq(child, asOfSeq)) continue;
            }

            // Consider child entity itself at this depthOfChildren
            if (considerForPage(child, typeFilter, offset, limit, matchedIndex, page)) {
                // Once the page is full, true propagates up through every recursion level and out
                // of the workspace loop.
                return true;
            }

            // Recurse deeper
            if (depthOfChildren < maxDepth) {
                // The depth check before recursing avoids calling down only to return immediately
                // at the top of the next level.
                if (traverseChildrenForPage(child.getId(), depthOfChildren + 1, maxDepth,
                        typeFilter, offset, limit, matchedIndex, page, visited, asOfSeq)) {
                    return true;
                }
            }
        }
        // False means this subtree was exhausted without filling the page.
        return false;
    }

    /**
     * A created sequence of zero or less counts as always created. A null deleted sequence means
     * the entity was never deleted. An entity deleted at exactly asOfSeq is already gone. For
     * created 5 and deleted 9: asOf 4 gives false, 5 and 8 give true, and 9 gives false. Callers
     * check asOfSeq for null before calling, because it is unboxed here.
     */
    private boolean visibleAtSeq(HierarchyEntity h, long asOfSeq) {
        long created = h.getCreatedSeq();
        Long deleted = h.getDeletedSeq();
        boolean createdOk = (created <= 0L) || (created <= asOfSeq);
        boolean notDeleted = (deleted == null) || (deleted > asOfSeq);
        return createdOk && notDeleted;
    }

    // Older full sync that builds the complete meta tree before paging
    public List<WorkspaceItemMetaDTO> getFullSyncOld(
            UUID userId,
            int limit,
            int offset,
            Integer depth,
            String entityTypeFilter,
            boolean includeRelated
    ) {
        // 1) Gather all accessible Workspaces (entities)
        List<Workspace> accessibleWorkspaces =
                workspaceItemService.getAccessibleWorkspaces(userId.toString());

        // 2) For each workspace, build a *hierarchical tree*
        List<WorkspaceItemMetaH> allMeta = new ArrayList<>();
        // getFullSyncOld builds every accessible workspace's full meta tree, filters it by type,
        // then slices out the page. Its cost grows with the total tree size, whatever the page
        // size. Unlike getFullSync, it does not cap the limit and does not filter by sequence.
        int maxDepth = (depth == null || depth <= 0) ? Integer.MAX_VALUE : depth;

        for (Workspace w : accessibleWorkspaces) {
            // The deep tree builder receives the user id and the depth. All of its entries are
            // collected before any paging takes place.
            List<WorkspaceItemMetaH> metaTree =
                    workspaceItemService.buildMetaTreeDeep(
                            w.getId(), userId.toString(), maxDepth
                    );
            allMeta.addAll(metaTree);
        }

        // 3) Filter by entityType if needed
        if (entityTypeFilter != null && !entityTypeFilter.isEmpty()) {
            // Filtering ignores case and drops entries with a null item or type. Here an empty
            // filter means no filtering.
            allMeta = allMeta.stream()
                    .filter(h -> h.getItem() != null
                            && h.getItem().getType() != null
                            && h.getItem().getType().equalsIgnoreCase(entityTypeFilter))
                    .toList();
        }

        // 4) Pagination
        if (offset < 0) offset = 0;
        if (limit <= 0) limit = 100;

        // An offset at or past the list size gives an empty page. With ten entries, offset 8 and
        // limit 5, the slice covers entries 8 to 9.
        if (offset < allMeta.size()) {
            int toIndex = Math.min(allMeta.size(), offset + limit);
            allMeta = allMeta.subList(offset, toIndex);
        } else {
            allMeta = Collections.emptyList();
        }

        // 5) Convert to final DTOs
        List<WorkspaceItemMetaDTO> results = allMeta.stream()
                .map(dtoMapper::convertToWorkspaceItemMetaDTOH)
                .toList();

        // 6) Attach ACL and related data
        for (WorkspaceItemMetaDTO meta : results) {
            String itemType = meta.getItem().getType();
            UUID itemId = meta.getItem().getId();

            WorkspaceItemDTO itemDto = meta.getItem();
            // ACL is filled per item with two repository queries each, instead of the batched
            // lookups that getFullSync uses.
            fillAclForEntity(itemDto, itemDto.getId());

            // Comments
            List<Comment> comments = commentService.findByParentTypeAndParentId(itemId, itemType);
            List<CommentSyncDTO> commentDtos = comments.stream().map(this::mapCommentToSyncDTO).toList();
            meta.setComments(commentDtos);

            // Attachments
            List<Attachment> attachments = attachmentService.findByParent(itemId, itemType);
            List<AttachmentSyncDTO> attachmentDtos = attachments.stream().map(this::mapAttachmentToSyncDTO).toList();
            meta.setAttachments(attachmentDtos);

            // TaskLinks (if type == TASK)
            if ("TASK".equalsIgnoreCase(itemType)) {
                List<TaskLink> links = taskLinkService.findLinksBySource(itemId);
                List<TaskLinkSyncDTO> linkDtos = links.stream().map(this::mapTaskLinkToSyncDTO).toList();
                meta.setTaskLinks(linkDtos);
            }

            // Project expansions
            if ("PROJECT".equalsIgnoreCase(itemType)) {
                List<ProjectStatus> stats = projectStatusService.findByParent(itemId);
                List<ProjectStatusSyncDTO> statusDtos = stats.stream().map(this::mapProjectStatusToSyncDTO).toList();
                meta.setProjectStatuses(statusDtos);

                List<TaskType> types = taskTypeService.findByParent("PROJECT", itemId);
                List<TaskTypeSyncDTO> ttDtos = types.stream().map(this::mapTaskTypeToSyncDTO).toList();
                meta.setTaskTypes(ttDtos);

                // Project expansion here covers statuses, task types and custom fields with their
                // options. Tags are not loaded in this method.
                List<CustomField> fields = customFieldService.findByParent(itemId);
                List<CustomFieldSyncDTO> fieldDtos = fields.stream().map(cf -> {
                    CustomFieldSyncDTO cfDto = mapCustomFieldToSyncDTO(cf);
                    List<FieldOption> opts = fieldOptionService.findByCustomFieldId(cf.getId());
                    List<FieldOptionSyncDTO> optDtos = opts.stream().map(this::mapFieldOptionToSyncDTO).toList();
                    cfDto.setOptions(optDtos);
                    return cfDto;
                }).toList();
                meta.setCustomFields(fieldDtos);
            }

            // Sprint statuses
            if ("SPRINT".equalsIgnoreCase(itemType)) {
                List<SprintStatus> sStats = sprintStatusService.findByParent(itemId);
                List<SprintStatusSyncDTO> ssDtos = sStats.stream().map(this::mapSprintStatusToSyncDTO).toList();
                meta.setSprintStatuses(ssDtos);
            }

            // Task attribute values
            if ("TASK".equalsIgnoreCase(itemType)) {
                List<TaskAttributeValue> tVals = taskAttributeValueService.findValuesForParent(itemId);
                List<TaskAttributeValueSyncDTO> tValDtos = tVals.stream().map(this::mapTaskAttrValueToSyncDTO).toList();
                meta.setTaskAttributeValues(tValDtos);
            }

            // itemStatuses
            if ("PROJECT".equalsIgnoreCase(itemType)
                    || "SPRINT".equalsIgnoreCase(itemType)
                    || "FOLDER".equalsIgnoreCase(itemType)
                    || "FORM".equalsIgnoreCase(itemType)
                    || "WORKSPACE".equalsIgnoreCase(itemType)
                    || "PAGE".equalsIgnoreCase(itemType)
                    || "PROJECTTASK".equalsIgnoreCase(itemType)
                    || "TASK".equalsIgnoreCase(itemType)) {

                // These are the same eight types that getFullSync uses for item statuses.
                List<ItemStatus> iStats = itemStatusService.findByParent(itemId, itemType);
                List<ItemStatusSyncDTO> iStatDtos = iStats.stream().map(this::mapItemStatusToSyncDTO).toList();
                meta.setItemStatuses(iStatDtos);
            }
        }

        return results;
    }

    // ------------------------------------------------------------------------
    // Mappers to Sync DTO
    // ------------------------------------------------------------------------
    private ItemStatusSyncDTO mapItemStatusToSyncDTO(ItemStatus is) {
        // Each mapper copies fields one by one into a new sync DTO and then attaches ACL, which
        // costs two repository queries per mapped record.
        ItemStatusSyncDTO dto = new ItemStatusSyncDTO();
        dto.setId(is.getId());
        dto.setParentType(is.getParentType());
        dto.setParentId(is.getParentId());
        dto.setName(is.getName());
        dto.setIcon(is.getIcon());
        dto.setPattern(is.getPattern());
        dto.setGroup(is.getGroup());
        dto.setOrderIndex(is.getOrderIndex());
        dto.setDeleted(is.isDeleted());
        dto.setVersion(is.getVersion());
        dto.setCreatedAt(is.getCreatedAt());
        dto.setUpdatedAt(is.getUpdatedAt());
        dto.setDeletedAt(is.getDeletedAt());
        // The ACL lookup uses the status's own id, not the id of its parent item.
        fillAclForEntity(dto, is.getId());
        return dto;
    }

    /**
     * Comment mapping copies text, parent, author and timestamps, then adds resolution and edit
     * details.
     */
    private CommentSyncDTO mapCommentToSyncDTO(Comment c) {
        CommentSyncDTO dto = new CommentSyncDTO();
        dto.setId(c.getId());
        dto.setText(c.getText());
        dto.setParentType(c.getParentType());
        dto.setParentId(c.getParentId());
        dto.setAuthorId(c.getAuthorId());
        dto.setVersion(c.getVersion());
        dto.setCreatedAt(c.getCreatedAt());
        dto.setUpdatedAt(c.getUpdatedAt());
        dto.setDeletedAt(c.getDeletedAt());
        dto.setDeletedAt(c.getDeletedAt());
        // A missing resolution is sent as the literal "NONE", so clients always receive a string.
        // Otherwise the enum constant's name is sent.
        if (c.getResolution() != null) {
            dto.setResolution(c.getResolution().name());
        } else {
            dto.setResolution("NONE");
        }

        // Resolution and edit details
        dto.setResolvedByUserId(c.getResolvedByUserId());
        // The comment type is copied as-is, next to the resolver id, the resolved time and the
        // edited flag.
        dto.setCommentType(c.getCommentType());
        dto.setResolvedAt(c.getResolvedAt());
        dto.setEdited(c.isEdited());

        fillAclForEntity(dto, c.getId());
        return dto;
    }

    /**
     * Besides copying file metadata, attachment mapping asks the attachment service whether the
     * content is available, which may cost more than a field copy.
     */
    private AttachmentSyncDTO mapAttachmentToSyncDTO(Attachment a) {
        AttachmentSyncDTO dto = new AttachmentSyncDTO();
        dto.setId(a.getId());
        dto.setOriginalFileName(a.getOriginalFileName());
        dto.setFileName(a.getFileName());
        dto.setContentType(a.getContentType());
        dto.setFileSize(a.getFileSize());
        dto.setContentAvailable(attachmentService.isContentAvailable(a));
        dto.setStorageType(a.getStorageType());
        // The storage path is exposed only for S3 storage. Every other storage type sends null.
        dto.setStoragePath(a.getStorageType() == FileStorageType.S3 ? a.getStoragePath() : null);
        dto.setParentType(a.getParentType());
        // String.valueOf turns the parent id into text, so a null parent id becomes the string
        // "null" rather than a null field.
        dto.setParentId(String.valueOf(a.getParentId()));
        dto.setOwnerId(a.getOwnerId());
        dto.setDeleted(a.isDeleted());
        dto.setVersion(a.getVersion());
        dto.setCreatedAt(a.getCreatedAt());
        dto.setUpdatedAt(a.getUpdatedAt());
        dto.setDeletedAt(a.getDeletedAt());
        fillAclForEntity(dto, a.getId());
        return dto;
    }

    /**
     * The ACL is looked up by the link's own id.
     */
    private TaskLinkSyncDTO mapTaskLinkToSyncDTO(TaskLink link) {
        TaskLinkSyncDTO dto = new TaskLinkSyncDTO();
        dto.setId(link.getId());
        dto.setSourceTaskId(link.getSourceTaskId());
        dto.setTargetTaskId(link.getTargetTaskId());
        dto.setLinkType(link.getLinkType());
        dto.setDeleted(link.isDeleted());
        dto.setVersion(link.getVersion());
        dto.setCreatedAt(link.getCreatedAt());
        dto.setUpdatedAt(link.getUpdatedAt());
        dto.setDeletedAt(link.getDeletedAt());
        fillAclForEntity(dto, link.getId());
        return dto;
    }

    /**
     * Project statuses carry a colour, a pattern, a group and an order index, besides the usual
     * parent, version and timestamp fields.
     */
    private ProjectStatusSyncDTO mapProjectStatusToSyncDTO(ProjectStatus ps) {
        ProjectStatusSyncDTO dto = new ProjectStatusSyncDTO();
        dto.setId(ps.getId());
        dto.setParentType(ps.getParentType());
        dto.setParentId(ps.getParentId());
        dto.setName(ps.getName());
        dto.setColor(ps.getColor());
        dto.setPattern(ps.getPattern());
        dto.setGroup(ps.getGroup());
        dto.setOrderIndex(ps.getOrderIndex());
        dto.setDeleted(ps.isDeleted());
        dto.setVersion(ps.getVersion());
        dto.setCreatedAt(ps.getCreatedAt());
        dto.setUpdatedAt(ps.getUpdatedAt());
        dto.setDeletedAt(ps.getDeletedAt());
        fillAclForEntity(dto, ps.getId());
        return dto;
    }

    /**
     * Sprint statuses are copied like project statuses, but without a group field.
     */
    private SprintStatusSyncDTO mapSprintStatusToSyncDTO(SprintStatus ss) {
        SprintStatusSyncDTO dto = new SprintStatusSyncDTO();
        dto.setId(ss.getId());
        dto.setParentType(ss.getParentType());
        dto.setParentId(ss.getParentId());
        dto.setName(ss.getName());
        dto.setColor(ss.getColor());
        dto.setPattern(ss.getPattern());
        dto.setOrderIndex(ss.getOrderIndex());
        dto.setDeleted(ss.isDeleted());
        dto.setVersion(ss.getVersion());
        dto.setCreatedAt(ss.getCreatedAt());
        dto.setUpdatedAt(ss.getUpdatedAt());
        dto.setDeletedAt(ss.getDeletedAt());
        fillAclForEntity(dto, ss.getId());
        return dto;
    }

    /**
     * Task types also carry their own type value and an icon, which is set after the timestamps.
     */
    private TaskTypeSyncDTO mapTaskTypeToSyncDTO(TaskType tt) {
        TaskTypeSyncDTO dto = new TaskTypeSyncDTO();
        dto.setId(tt.getId());
        dto.setParentType(tt.getParentType());
        dto.setParentId(tt.getParentId());
        dto.setName(tt.getName());
        dto.setColor(tt.getColor());
        dto.setPattern(tt.getPattern());
        dto.setOrderIndex(tt.getOrderIndex());
        dto.setType(tt.getType());
        dto.setDeleted(tt.isDeleted());
        dto.setVersion(tt.getVersion());
        dto.setCreatedAt(tt.getCreatedAt());
        dto.setUpdatedAt(tt.getUpdatedAt());
        dto.setDeletedAt(tt.getDeletedAt());
        dto.setIcon(tt.getIcon());
        fillAclForEntity(dto, tt.getId());
        return dto;
    }

    /**
     * Tags are copied with their colour, icon and order, then passed to fillAclForEntity like
     * every other mapped DTO.
     */
    private TagSyncDTO mapTagToSyncDTO(Tag tag) {
        TagSyncDTO dto = new TagSyncDTO();
        dto.setId(tag.getId());
        dto.setParentType(tag.getParentType());
        dto.setParentId(tag.getParentId());
        dto.setName(tag.getName());
        dto.setColor(tag.getColor());
        dto.setIcon(tag.getIcon());
        dto.setOrderIndex(tag.getOrderIndex());
        dto.setDeleted(tag.isDeleted());
        dto.setVersion(tag.getVersion());
        dto.setCreatedAt(tag.getCreatedAt());
        dto.setUpdatedAt(tag.getUpdatedAt());
        dto.setDeletedAt(tag.getDeletedAt());
        fillAclForEntity(dto, tag.getId());
        return dto;
    }

    /**
     * The field type is copied as-is. The options are added later by the project branches of the
     * sync methods.
     */
    private CustomFieldSyncDTO mapCustomFieldToSyncDTO(CustomField cf) {
        CustomFieldSyncDTO dto = new CustomFieldSyncDTO();
        dto.setId(cf.getId());
        dto.setParentType(cf.getParentType());
        dto.setParentId(cf.getParentId());
        dto.setName(cf.getName());
        dto.setFieldType(cf.getFieldType());
        dto.setOrderIndex(cf.getOrderIndex());
        dto.setDeleted(cf.isDeleted());
        dto.setVersion(cf.getVersion());
        dto.setCreatedAt(cf.getCreatedAt());
        dto.setUpdatedAt(cf.getUpdatedAt());
        dto.setDeletedAt(cf.getDeletedAt());
        fillAclForEntity(dto, cf.getId());
        return dto;
    }

    /**
     * Field options carry a parent id but no parent type, matching the fields this mapper copies.
     */
    private FieldOptionSyncDTO mapFieldOptionToSyncDTO(FieldOption fo) {
        FieldOptionSyncDTO dto = new FieldOptionSyncDTO();
        dto.setId(fo.getId());
        dto.setParentId(fo.getParentId());
        dto.setIcon(fo.getIcon());
        dto.setColor(fo.getColor());
        dto.setOrderIndex(fo.getOrderIndex());
        dto.setDeleted(fo.isDeleted());
        dto.setVersion(fo.getVersion());
        dto.setCreatedAt(fo.getCreatedAt());
        dto.setUpdatedAt(fo.getUpdatedAt());
        dto.setDeletedAt(fo.getDeletedAt());
        fillAclForEntity(dto, fo.getId());
        return dto;
    }

    /**
     * An attribute value links a parent to a custom field through customFieldId and carries the
     * stored value as-is.
     */
    private TaskAttributeValueSyncDTO mapTaskAttrValueToSyncDTO(TaskAttributeValue av) {
        TaskAttributeValueSyncDTO dto = new TaskAttributeValueSyncDTO();
        dto.setId(av.getId());
        dto.setParentType(av.getParentType());
        dto.setParentId(av.getParentId());
        dto.setCustomFieldId(av.getCustomFieldId());
        dto.setValue(av.getValue());
        dto.setDeleted(av.isDeleted());
        dto.setVersion(av.getVersion());
        dto.setCreatedAt(av.getCreatedAt());
        dto.setUpdatedAt(av.getUpdatedAt());
        dto.setDeletedAt(av.getDeletedAt());
        fillAclForEntity(dto, av.getId());
        return dto;
    }

    // ------------------------------------------------------------------------
    // Helper to fill ACL in DTO
    // ------------------------------------------------------------------------
    private void fillAclForEntity(Object dto, UUID entityId) {
        // Permissions and roles are fetched for exactly one entity id, and deleted ones are
        // removed before mapping, so each call costs two queries.
        List<Permission> perms = permissionRepository.findByWorkspaceItemId(entityId);
        List<PermissionDTO> permDtos = perms.stream()
                .filter(p -> !p.isDeleted())
                .map(p -> {
                    PermissionDTO pdto = new PermissionDTO();
                    pdto.setId(p.getId());
                    pdto.setWorkspaceItemId(p.getWorkspaceItemId());
                    pdto.setUserId(p.getUserId());
                    pdto.setGroupId(p.getGroupId());
                    // Access right and access type are sent as enum constant names.
                    pdto.setAccessRight(p.getAccessRight().name());
                    pdto.setAccessType(p.getAccessType().name());
                    pdto.setVersion(p.getVersion());
                    pdto.setDeleted(p.isDeleted());
                    pdto.setCreatedAt(p.getCreatedAt());
                    pdto.setUpdatedAt(p.getUpdatedAt());
                    pdto.setDeletedAt(p.getDeletedAt());
                    pdto.setMethodChain(p.getMethodChain());
                    return pdto;
                })
                .toList();

        // Roles are mapped by hand in the same way, with the role type sent as its enum name.
        List<Role> roles = roleRepository.findByWorkspaceItemId(entityId);
        List<RoleDTO> roleDtos = roles.stream()
                .filter(r -> !r.isDeleted())
                .map(r -> {
                    RoleDTO rdto = new RoleDTO();
                    rdto.setId(r.getId());
                    rdto.setRoleType(r.getRoleType().name());
                    rdto.setVersion(r.getVersion());
                    rdto.setDeleted(r.isDeleted());
                    rdto.setWorkspaceItemId(r.getWorkspaceItemId());
                    rdto.setUserId(r.getUserId());
                    rdto.setGroupId(r.getGroupId());
                    rdto.setCreatedAt(r.getCreatedAt());
                    rdto.setUpdatedAt(r.getUpdatedAt());
                    rdto.setDeletedAt(r.getDeletedAt());
                    return rdto;
                })
                .toList();

        // Set permissions/roles on typed DTO
        if (dto instanceof CommentSyncDTO cDto) {
            cDto.setPermissions(permDtos);
            cDto.setRoles(roleDtos);
        } else if (dto instanceof AttachmentSyncDTO aDto) {
            aDto.setPermissions(permDtos);
            aDto.setRoles(roleDtos);
        } else if (dto instanceof TaskLinkSyncDTO lDto) {
            lDto.setPermissions(permDtos);
            lDto.setRoles(roleDtos);
        } else if (dto instanceof ProjectStatusSyncDTO psDto) {
            psDto.setPermissions(permDtos);
            psDto.setRoles(roleDtos);
        } else if (dto instanceof SprintStatusSyncDTO ssDto) {
            ssDto.setPermissions(permDtos);
            ssDto.setRoles(roleDtos);
        } else if (dto instanceof ItemStatusSyncDTO itemStatusDto) {
            itemStatusDto.setPermissions(permDtos);
            itemStatusDto.setRoles(roleDtos);
        } else if (dto instanceof TaskTypeSyncDTO ttDto) {
            ttDto.setPermissions(permDtos);
            ttDto.setRoles(roleDtos);
        } else if (dto instanceof CustomFieldSyncDTO cfDto) {
            cfDto.setPermissions(permDtos);
            cfDto.setRoles(roleDtos);
        } else if (dto instanceof FieldOptionSyncDTO foDto) {
            foDto.setPermissions(permDtos);
            foDto.setRoles(roleDtos);
        } else if (dto instanceof TaskAttributeValueSyncDTO tavDto) {
            tavDto.setPermissions(permDtos);
            tavDto.setRoles(roleDtos);
        } else if (dto instanceof WorkspaceItemDTO wiDto) {
            wiDto.setPermissions(permDtos);
            wiDto.setRoles(roleDtos);
        } else {
            // A DTO type missing from the chain only produces an info log. The permission and role
            // lists computed above are then discarded.
            loggingService.logInfo(
                    "fillAclForEntity: unrecognized DTO type for entityId=" + entityId
            );
        }
    }
}
