package com.eldanix.repository;

import com.eldanix.ai.assistant.AssistantChatRepository;
import com.eldanix.dto.GroupDTO;
import com.eldanix.dto.PermissionDTO;
import com.eldanix.dto.RoleDTO;
import com.eldanix.dto.UserDTO;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.Attachment;
import com.eldanix.model.Favorite;
import com.eldanix.model.Group;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Role;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.service.WorkspaceItemChangedEvent;
import com.eldanix.util.UserAvatarUrl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class EntityManager {

    @Autowired private WorkspaceRepository workspaceRepository;
    @Autowired private PageRepository pageRepository;
    @Autowired private ProjectRepository projectRepository;
    @Autowired private SprintRepository sprintRepository;
    @Autowired private MilestoneRepository milestoneRepository;
    @Autowired private TaskRepository taskRepository;
    @Autowired private FolderRepository folderRepository;
    @Autowired private FormRepository formRepository;
    @Autowired private FlowRepository flowRepository;
    @Autowired private com.eldanix.ai.assistant.AssistantChatRepository assistantChatRepository;
    @Autowired private UserRepository userRepository;
    @Autowired private PermissionRepository permissionRepository;
    @Autowired private GroupRepository groupRepository;
    @Autowired private HierarchyRepository hierarchyRepository;
    @Autowired private RoleRepository roleRepository;
    @Autowired private FavoriteRepository favoriteRepository;
    @Autowired private DtoMapper dtoMapper;
    @Autowired private AttachmentRepository attachmentRepository;
    /**
     * Spring's event publisher, used to publish WorkspaceItemChangedEvent instances.
     */
    @Autowired private org.springframework.context.ApplicationEventPublisher publisher;

    /* =======================================================================
       CHILD LOOKUPS
       ======================================================================= */
    public List<WorkspaceItem> findChildren(WorkspaceItem parent, boolean includeDeleted) {
        UUID parentId = parent.getId();
        ParentType parentOwnType = getParentTypeForEntityType(parent.getClass().getSimpleName());
        int parentTypeValue = (parentOwnType != null ? parentOwnType : ParentType.NONE).getValue();
        List<WorkspaceItem> result = new ArrayList<>();

        if (includeDeleted) {
            result.addAll(pageRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(folderRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(projectRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(sprintRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(taskRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(formRepository.findByParentIdAndParentType(parentId, parentTypeValue));
            result.addAll(flowRepository.findByParentIdAndParentType(parentId, parentTypeValue));
        } else {
            result.addAll(pageRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(folderRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(projectRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(sprintRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(taskRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(formRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
            result.addAll(flowRepository.findByParentIdAndParentTypeAndDeletedFalse(parentId, parentTypeValue));
        }
        return result;
    }

    /** Live (non-deleted) attachments directly attached to {@code parent}. */
    public List<Attachment> findAttachmentsByParent(WorkspaceItem parent) {
        String parentTypeStr = parent.getClass().getSimpleName().toUpperCase(java.util.Locale.ROOT);
        return attachmentRepository.findByParentIdAndParentType(parent.getId(), parentTypeStr)
                .stream()
                .filter(a -> !a.isDeleted())
                .toList();
    }

    /** Direct lookup by id (returns Optional<Workspace>). */
    public Optional<Workspace> findWorkspaceById(UUID workspaceId) {
        return workspaceRepository.findById(workspaceId);
    }

    public Optional<User> findUserByEmail(String email) {
        return userRepository.findByEmail(email);
    }

    public static class PermissionsAndGroups {
        private List<Permission> permissions;
        private List<Group> groups;

        public PermissionsAndGroups(List<Permission> permissions, List<Group> groups) {
            this.permissions = permissions;
            this.groups = groups;
        }

        public List<Permission> getPermissions() {
            return permissions;
        }

        public List<Group> getGroups() {
            return groups;
        }
    }

    /**
     * Emit a workspace-item change event.
     *
     * @param itemId id of the changed item
     * @param itemType type of the changed item
     * @param action the kind of change
     * @param itemName best-effort; null is acceptable
     * @param rootId root the item belongs to
     * @param initiatorUserId user who caused the change; nullable
     */
    public void notifyAboutWorkspaceItemChange(UUID itemId, String itemType, String action,
                                               String itemName, UUID rootId, UUID initiatorUserId) {
        publisher.publishEvent(new com.eldanix.service.WorkspaceItemChangedEvent(
                itemId, itemType, action, null, null, itemName, rootId, initiatorUserId));
    }

    /* ===========================================================================================
       FAST HELPERS (WorkspaceItem-based)
       =========================================================================================== */

    @SuppressWarnings("unchecked")
    public List<WorkspaceItem> getChildrenFast(UUID parentId) {
        return getChildrenFast(parentId, false);
    }

    @SuppressWarnings("unchecked")
    public List<WorkspaceItem> getChildrenFast(UUID parentId, boolean includeDeleted) {
        List<HierarchyEntity> rows = includeDeleted
                ? hierarchyRepository.findByParentId(parentId)
                : hierarchyRepository.findByParentIdAndDeletedFalse(parentId);
        if (rows.isEmpty()) return List.of();

        // preserve order
        Map<UUID, Integer> order = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) order.put(rows.get(i).getId(), i);

        Map<String, List<UUID>> idsByType = rows.stream()
                .collect(Collectors.groupingBy(
                        he -> he.getType().toUpperCase(Locale.ROOT),
                        Collectors.mapping(HierarchyEntity::getId, Collectors.toList())
                ));

        List<WorkspaceItem> out = new ArrayList<>();
        for (Map.Entry<String, List<UUID>> e : idsByType.entrySet()) {
            String type = e.getKey();
            List<UUID> ids = e.getValue();
            switch (type) {
                case "WORKSPACE"            -> out.addAll(workspaceRepository.findAllById(ids));
                case "PAGE"                 -> out.addAll(pageRepository.findAllById(ids));
                case "PROJECT"              -> out.addAll(projectRepository.findAllById(ids));
                case "SPRINT"               -> out.addAll(sprintRepository.findAllById(ids));
                case "MILESTONE"            -> out.addAll(milestoneRepository.findAllById(ids));
                case "PROJECTTASK"          -> out.addAll(taskRepository.findAllById(ids));
                case "FOLDER"               -> out.addAll(folderRepository.findAllById(ids));
                case "FORM"                 -> out.addAll(formRepository.findAllById(ids));
                case "FLOW"                 -> out.addAll(flowRepository.findAllById(ids));
                case "ASSISTANTCHAT"        -> out.addAll(assistantChatRepository.findAllById(ids));
            }
        }
        if (!includeDeleted) {
            out.removeIf(WorkspaceItem::isDeleted);
        }

        out.sort(Comparator.comparingInt(wi -> order.getOrDefault(wi.getId(), Integer.MAX_VALUE)));
        return out;
    }

    /**
     * Batched variant of {@link #getChildrenFast(UUID, boolean)}: returns the
     * direct children for every parent id in {@code parentIds} using ONE
     * hierarchy query plus one batched load per item type, instead of N
     * separate queries. Every requested parent id gets an entry in the result
     * (possibly an empty list), so callers can look up ids that have no
     * children without a containsKey check.
     */
    @SuppressWarnings("unchecked")
    public Map<UUID, List<WorkspaceItem>> getChildrenFast(Collection<UUID> parentIds, boolean includeDeleted) {
        Map<UUID, List<WorkspaceItem>> result = new HashMap<>();
        if (parentIds == null || parentIds.isEmpty()) return result;

        List<UUID> distinctParents = parentIds.stream().filter(Objects::nonNull).distinct().toList();
        for (UUID parentId : distinctParents) result.put(parentId, new ArrayList<>());
        if (distinctParents.isEmpty()) return result;

        List<HierarchyEntity> rows = includeDeleted
                ? hierarchyRepository.findByParentIdIn(distinctParents)
                : hierarchyRepository.findByParentIdInAndDeletedFalse(distinctParents);
        if (rows.isEmpty()) return result;

        // Record the per-child position and parent mapping, then batch-load per type.
        Map<UUID, Integer> order = new HashMap<>();
        Map<UUID, UUID> parentByChild = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            HierarchyEntity row = rows.get(i);
            order.put(row.getId(), i);
            parentByChild.put(row.getId(), row.getParentId());
        }

        Map<String, List<UUID>> idsByType = rows.stream()
                .collect(Collectors.groupingBy(
                        he -> he.getType().toUpperCase(Locale.ROOT),
                        Collectors.mapping(HierarchyEntity::getId, Collectors.toList())
                ));

        List<WorkspaceItem> loaded = new ArrayList<>();
        for (Map.Entry<String, List<UUID>> e : idsByType.entrySet()) {
            List<UUID> ids = e.getValue();
            switch (e.getKey()) {
                case "WORKSPACE"     -> loaded.addAll(workspaceRepository.findAllById(ids));
                case "PAGE"          -> loaded.addAll(pageRepository.findAllById(ids));
                case "PROJECT"       -> loaded.addAll(projectRepository.findAllById(ids));
                case "SPRINT"        -> loaded.addAll(sprintRepository.findAllById(ids));
                case "MILESTONE"     -> loaded.addAll(milestoneRepository.findAllById(ids));
                case "PROJECTTASK"   -> loaded.addAll(taskRepository.findAllById(ids));
                case "FOLDER"        -> loaded.addAll(folderRepository.findAllById(ids));
                case "FORM"          -> loaded.addAll(formRepository.findAllById(ids));
                case "FLOW"          -> loaded.addAll(flowRepository.findAllById(ids));
                case "ASSISTANTCHAT" -> loaded.addAll(assistantChatRepository.findAllById(ids));
            }
        }
        if (!includeDeleted) {
            loaded.removeIf(WorkspaceItem::isDeleted);
        }

        for (WorkspaceItem item : loaded) {
            UUID parentId = parentByChild.get(item.getId());
            List<WorkspaceItem> siblings = result.get(parentId);
            if (siblings != null) siblings.add(item); // defensive: skip rows for unrequested parents
        }
        for (List<WorkspaceItem> siblings : result.values()) {
            siblings.sort(Comparator.comparingInt(wi -> order.getOrDefault(wi.getId(), Integer.MAX_VALUE)));
        }
        return result;
    }

    public List<WorkspaceItem> findChildrenFast(WorkspaceItem parent, boolean includeDeleted) {
        UUID parentId = parent.getId();
        return getChildrenFast(parentId, includeDeleted);
    }

    public List<HierarchyEntity> getChildrenH(UUID parentId) {
        return getChildrenH(parentId, true);
    }

    public List<HierarchyEntity> getChildrenH(UUID parentId, boolean includeDeleted) {
        if (includeDeleted) {
            return hierarchyRepository.findByParentId(parentId);
        } else {
            return hierarchyRepository.findByParentIdAndDeletedFalse(parentId);
        }
    }

    public Optional<HierarchyEntity> findHierarchyById(UUID id) { return hierarchyRepository.findById(id); }

    /**
     * LWW upsert for a single Favorite row, keyed by id.
     *
     * <ul>
     *   <li>If the row doesn't exist → insert, using the provided version (0 when absent).</li>
     *   <li>If an existing row has a lower version → overwrite with the incoming
     *       values. Any stale duplicate (version <= existing) is ignored so an older
     *       change can't clobber a newer one.</li>
     * </ul>
     */
    public void saveOrUpdateFavorite(Favorite fav, UUID userId, UUID deviceId) {
        if (fav == null) {
            throw new IllegalArgumentException("Favorite is required");
        }
        if (fav.getId() == null) {
            throw new IllegalArgumentException("Favorite: id is required for sync-upsert");
        }
        Long incomingVersion = (fav.getVersion() == null) ? 0L : fav.getVersion();

        Favorite existing = favoriteRepository.findById(fav.getId()).orElse(null);
        if (existing != null
                && existing.getVersion() != null
                && incomingVersion <= existing.getVersion()) {
            // Stale — a newer or equal version is already stored. Drop.
            return;
        }

        Favorite entity = (existing != null) ? existing : new Favorite();
        entity.setId(fav.getId());
        entity.setWorkspaceItemId(fav.getWorkspaceItemId());
        entity.setUserId(fav.getUserId());
        // workspaceId is required — fall back to the stored row, otherwise throw
        // rather than pass null through to the repository.
        UUID workspaceId = (fav.getWorkspaceId() != null)
                ? fav.getWorkspaceId()
                : (existing != null ? existing.getWorkspaceId() : null);
        if (workspaceId == null) {
            throw new IllegalArgumentException(
                    "Favorite: workspaceId is required for sync-upsert");
        }
        entity.setWorkspaceId(workspaceId);
        entity.setDeleted(fav.isDeleted());
        java.util.Date now = new java.util.Date();
        java.util.Date createdAt = entity.getCreatedAt() != null
                ? entity.getCreatedAt()
                : (fav.getCreatedAt() != null ? fav.getCreatedAt() : now);
        entity.setCreatedAt(createdAt);
        java.util.Date updatedAt = (fav.getUpdatedAt() != null)
                ? fav.getUpdatedAt()
                : (entity.getUpdatedAt() != null ? entity.getUpdatedAt() : now);
        entity.setUpdatedAt(updatedAt);
        // deletedAt is always set. For alive rows the deletion timestamp is
        // epoch (1970-01-01); for deleted rows, the actual delete time.
        if (entity.isDeleted()) {
            entity.setDeletedAt(fav.getDeletedAt() != null ? fav.getDeletedAt() : updatedAt);
        } else {
            entity.setDeletedAt(new java.util.Date(0L));
        }
        entity.setVersion(incomingVersion);

        favoriteRepository.save(entity);
    }

    /**
     * Batch-save Permissions and Groups from a single request
     */
    public void savePermissionsAndGroups(List<PermissionDTO> permissions, List<GroupDTO> groups) {
        for (PermissionDTO p : permissions) {
            Permission p_db = dtoMapper.dtoToPermission(p);
            Optional<Permission> existingOpt = permissionRepository.findById(p_db.getId());
            if (existingOpt.isPresent()) {
                Permission oldP = existingOpt.get();
                oldP.setAccessRight(p_db.getAccessRight());
                oldP.setAccessType(p_db.getAccessType());
                oldP.setWorkspaceItemId(p_db.getWorkspaceItemId());
                oldP.setUserId(p_db.getUserId());
                oldP.setGroupId(p_db.getGroupId());
                oldP.setUpdatedAt(p_db.getUpdatedAt());
                oldP.setCreatedAt(p_db.getCreatedAt());
                oldP.setDeleted(p_db.isDeleted());
                oldP.setVersion(p_db.getVersion());
                oldP.setMethodChain(p_db.getMethodChain());
                permissionRepository.save(oldP);
            } else {
                permissionRepository.save(p_db);
            }
        }

        for (GroupDTO g : groups) {
            Group g_db = dtoMapper.dtoToGroup(g);
            Optional<Group> existingOpt = groupRepository.findById(g_db.getId());
            if (existingOpt.isPresent()) {
                Group oldG = existingOpt.get();
                oldG.setName(g_db.getName());
                oldG.setUserIds(g_db.getUserIds());
                oldG.setUpdatedAt(g_db.getUpdatedAt());
                oldG.setCreatedAt(g_db.getCreatedAt());
                oldG.setDeleted(g_db.isDeleted());
                oldG.setVersion(g_db.getVersion());
                groupRepository.save(oldG);
            } else {
                groupRepository.save(g_db);
            }
        }
    }

    /* ---------- Permission ---------- */

    public void saveOrUpdatePermissions(List<PermissionDTO> permDtos, UUID userId, UUID deviceId) {
        for (PermissionDTO dto : permDtos) {
            Permission entity = dtoMapper.dtoToPermission(dto);
            permissionRepository.save(entity);
        }
    }

    /* ---------- Roles ---------- */

    public void saveOrUpdateRoles(List<RoleDTO> roleDtos, UUID userId, UUID deviceId) {
        for (RoleDTO dto : roleDtos) {
            Role entity = dtoMapper.dtoToRole(dto);
            roleRepository.save(entity);
        }
    }

    /* ---------- User ---------- */

    /**
     * Upserts a user arriving from sync: looks the user up by id, or creates
     * a new user with that id when it is unknown.
     */
    public void saveOrUpdateUserFromDTO(UserDTO userDto) {
        if (userDto == null || userDto.getId() == null) return;
        UUID serverUserId = userDto.getId();
        java.util.Optional<User> existing = userRepository.findById(serverUserId);

        User u = existing.orElseGet(() -> {
            User nu = new User();
            nu.setId(serverUserId);
            return nu;
        });

        u.setName(userDto.getName());
        applyUserEmailFromSync(u, userDto.getEmail(), serverUserId);
        u.setDarkMode(userDto.isDarkMode());
        u.setMetaData(userDto.getMetaData());
        u.setNickname(userDto.getNickname());
        u.setTimeZone(userDto.getTimeZone());
        u.setCountry(userDto.getCountry());
        u.setRegion(userDto.getRegion());
        u.setTwoFactorEnabled(userDto.isTwoFactorEnabled());
        u.setTotpSecret(userDto.getTotpSecret());
        // UserAvatarUrl.storable picks the avatar URL to keep from the incoming and current values.
        u.setProfilePictureUrl(com.eldanix.util.UserAvatarUrl.storable(
                userDto.getProfilePictureUrl(), u.getProfilePictureUrl()));
        u.setLang(userDto.getLang());
        u.setConfirmed(userDto.isConfirmed());
        u.setActiveWorkspaceId(userDto.getActiveWorkspaceId() != null
                ? userDto.getActiveWorkspaceId().toString() : null);
        u.setVersion(userDto.getVersion() != null ? userDto.getVersion() : 0L);
        u.setDeleted(userDto.isDeleted());
        u.setAccessDisabled(userDto.isAccessDisabled());
        try {
            u.getGroupIds().clear();
            if (userDto.getGroupIds() != null) {
                for (UUID gId : userDto.getGroupIds()) {
                    if (gId != null) u.getGroupIds().add(gId.toString());
                }
            }
        } catch (Exception ignore) {}

        if (userDto.getDeviceId() != null) u.setDeviceId(userDto.getDeviceId());

        // Audit timestamps are never left null, even if the payload skipped
        // them. Preserve existing values on updates; fall back to
        // 1970-01-01 (epoch) for new rows that arrive without a timestamp.
        if (userDto.getCreatedAt() != null) {
            u.setCreatedAt(userDto.getCreatedAt());
        } else if (u.getCreatedAt() == null) {
            u.setCreatedAt(new java.util.Date(0L));
        }
        if (userDto.getUpdatedAt() != null) {
            u.setUpdatedAt(userDto.getUpdatedAt());
        } else if (u.getUpdatedAt() == null) {
            u.setUpdatedAt(u.getCreatedAt() != null ? u.getCreatedAt() : new java.util.Date(0L));
        }
        if (userDto.getDeletedAt() != null) {
            u.setDeletedAt(userDto.getDeletedAt());
        } else if (u.getDeletedAt() == null) {
            u.setDeletedAt(new java.util.Date(0L));
        }
        if (userDto.getAccessDisabledAt() != null) {
            u.setAccessDisabledAt(userDto.getAccessDisabledAt());
        } else if (u.getAccessDisabledAt() == null) {
            u.setAccessDisabledAt(new java.util.Date(0L));
        }

        userRepository.save(u);
    }


}
