/*
 * Manages workspaces and the item trees below them. It creates a workspace together with the
 * creator's role, permission, membership and default system folders, and it updates, soft-deletes,
 * restores and hard-deletes workspaces and items. It also removes members (kick or leave), builds
 * permission-filtered and public hierarchy trees, and recalculates storage use per file category.
 * Most public operations follow the same steps: look up the target through entityManager, check a
 * right through accessManager, change data, then notify or publish an event. Removing a workspace
 * or a member moves affected users' active workspace through assignAnyAliveWorkspaceOrDefault.
 * Tree building shares one PermsCtx cache per request, filled level by level before the recursive
 * descent.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.config.RateLimiter;
import com.eldanix.dto.WorkspaceDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.manager.FavoriteManager;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.AccessData;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentVersion;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.Group;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.PlanType;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.Sprint;
import com.eldanix.model.StorageCategory;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.SystemType;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.CoverPictureResponse;
import com.eldanix.payload.request.CreateFolderRequest;
import com.eldanix.payload.request.CreateWorkspaceRequest;
import com.eldanix.payload.request.UpdateWorkspaceRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.HierarchyNodeResponse;
import com.eldanix.payload.response.WorkspaceResponse;
import com.eldanix.payments.PaymentsProperties;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.AttachmentVersionRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.HierarchyRepository;
import com.eldanix.repository.PermissionRepository;
import com.eldanix.repository.RoleRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.security.UserPrincipal;
import com.eldanix.socket.NotificationSocketService;
import com.eldanix.util.UserAvatarUrl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class WorkspaceService {
    /**
     * Compared against the upper-cased simple class name of an item; such items are left out of
     * the authenticated tree unless that type is explicitly requested.
     */
    private static final String ASSISTANT_CHAT_TYPE = "ASSISTANTCHAT";

    private final LoggingService loggingService;
    private final UserRepository userRepository;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    private final HierarchyRepository hierarchyRepository;
    private final AttachmentRepository attachmentRepository;

    /**
     * Optional bean; when it is null, sumStorageViaHierarchy counts only current attachment sizes
     * and skips stored versions.
     */
    @Autowired(required = false)
    private AttachmentVersionRepository attachmentVersionRepository;

    /**
     * Optional bean; when it is null, cleanupHardDeleteReferences skips deleting attachment
     * versions but still publishes the deletion event.
     */
    @Autowired(required = false)
    private AttachmentVersionService attachmentVersionService;

    private final WorkspaceItemService workspaceItemService;
    private final PermissionRepository permissionRepository;
    private final RoleRepository roleRepository;
    private final WorkspaceRepository workspaceRepository;

    private final DtoMapper dtoMapper;
    private final RateLimiter rateLimiter;
    private final UserWorkspaceMembershipRepository membershipRepository;
    private final NotificationSocketService notificationSocketService;

    @Autowired(required = false)
    private NotificationService notificationServiceForKick;
    @Autowired(required = false)
    private NotificationSseService notificationSseServiceForKick;


    private final FolderService folderService;
    private final FavoriteManager favoriteManager;
    private final PublicAliasService publicAliasService;
    private final PinService pinService;
    private final TotpService totpService;
    private final SystemDiskFolderService systemDiskFolderService;
    private final ExternalConfig externalConfig;
    private final PaymentsProperties paymentsProperties;

    /**
     * Field-injected publisher used by kick and leave for WorkspaceMemberLeftEvent and by
     * hard-delete cleanup for AttachmentsDeletedEvent.
     */
    @Autowired
    private org.springframework.context.ApplicationEventPublisher eventPublisher;

    /**
     * Fallback value written to a user's active workspace id when no live workspace can be found
     * among their memberships.
     */
    private static final UUID DEFAULT_WS_UUID =
            UUID.fromString("00000000-0000-0000-0000-000000000123");


    /**
     * rollbackFor = Exception.class makes checked exceptions such as IOException from folder
     * bootstrap roll back too; by default Spring rolls back only on unchecked exceptions, so
     * without it a half-created workspace could be committed.
     */
    @Transactional(rollbackFor = Exception.class)
    public WorkspaceResponse createWorkspace(CreateWorkspaceRequest wsRequest, UUID userId, String deviceId) throws IOException {
        User user = userRepository.findById(userId).orElseThrow(() -> new NoSuchElementException("User not found"));


        // Normalised first because the value is parsed with UUID.fromString in several later
        // calls, which would throw on a non-UUID device id.
        deviceId = ensureDeviceId(deviceId);

        // The id is generated before the entity exists so the public alias can be prepared for it;
        // the alias is registered only after the save succeeds.
        UUID workspaceId = UUID.randomUUID();

        String aliasToSave = publicAliasService.prepareWorkspaceAliasForCreate(
                workspaceId,
                wsRequest.getWorkspaceAlias(),
                wsRequest.getWorkspaceName()
        );

        Workspace workspace = new Workspace();
        workspace.setName(wsRequest.getWorkspaceName());
        workspace.setIcon(wsRequest.getWorkspaceIcon());
        workspace.setAvatarUrl(wsRequest.getAvatarUrl());

        // Only a non-SaaS installation with payments disabled gets ENTERPRISE; otherwise the plan
        // stays unset and resolveWorkspacePlan reports it as "FREE".
        if (!externalConfig.isSaas() && !paymentsProperties.enabled()) {
            workspace.setPlan(PlanType.ENTERPRISE);
        }

        workspace.setPublic(false);

        workspace.setUpdatedAt(new Date());
        workspace.setCreatedAt(new Date());
        // A not-deleted workspace carries the epoch as deletedAt instead of null, together with
        // deleted = false.
        workspace.setDeletedAt(new Date(0));
        workspace.setDeleted(false);
        workspace.setVersion(0L);

        workspace.setInheritRoles(true);
        workspace.setInheritAccess(true);

        Workspace savedWorkspace = entityManager.createWorkspaceItemById(workspace, workspaceId, userId, UUID.fromString(deviceId));

        publicAliasService.registerWorkspaceAlias(workspaceId, aliasToSave);

        // The new workspace becomes the creator's active one right away.
        user.setActiveWorkspaceId(savedWorkspace.getId().toString());
        entityManager.updateUser(user);

        // The creator receives the mO role and a direct EDIT permission with PRIVATE access and a
        // one-element chain [NONE]; the member entry in the response repeats exactly these values.
        accessManager.createRole(savedWorkspace.getId(), user.getId(), null, RoleType.mO, UUID.fromString(deviceId));
        List<AccessMethod> chain = new ArrayList<>();
        chain.add(AccessMethod.NONE);
        AccessType accessType = AccessType.PRIVATE;
        accessManager.createPermission(savedWorkspace.getId(), user.getId(), null, AccessRight.EDIT, accessType, chain, UUID.fromString(deviceId));

        entityManager.notifyAboutWorkspaceItemChange(
                savedWorkspace.getId(),
                savedWorkspace.getClass().getSimpleName(),
                "create",
                savedWorkspace.getName(),
                savedWorkspace.getRootId(),
                userId);

        // Upserts the creator's membership row, so repeating the call for the same pair does not
        // create a second row.
        addMembershipRecordSync(userId, savedWorkspace.getId());

        // Runs last inside the same transaction, so an IOException here also rolls back the
        // workspace, alias, role and permission.
        createDefaultFoldersForWorkspace(user, savedWorkspace, deviceId);

        return new WorkspaceResponse(
                savedWorkspace.getId().toString(),
                savedWorkspace.getName(),
                savedWorkspace.getIcon(),
                List.of(new WorkspaceResponse.MemberResponse(
                        user.getId().toString(),
                        RoleType.mO.name(),
                        AccessRight.EDIT.name(),
                        user.getName(),
                        UserAvatarUrl.of(user)
                )),
                savedWorkspace.getCreatedAt(),
                savedWorkspace.getUpdatedAt(),
                new ArrayList<>(),
                savedWorkspace.getAvatarUrl(),
                resolveWorkspacePlan(savedWorkspace),
                savedWorkspace.isPublic(),
                savedWorkspace.isDeleted()
        );
    }


    /**
     * Disk system folders are ensured first, then four root folders named "_system." plus each
     * SystemType code are created under the workspace. Map.of has no defined iteration order, so
     * their creation order can differ between runs. An IllegalAccessException for one folder is
     * swallowed so the remaining folders are still created.
     */
    private void createDefaultFoldersForWorkspace(User user, Workspace workspace, String deviceId) throws IOException {
        systemDiskFolderService.ensureDiskSystemFolders(user, workspace, deviceId);

        Map<String, SystemType> roots = Map.of(
                "_system." + SystemType.FLOWS.code, SystemType.FLOWS,
                "_system." + SystemType.FORMS.code, SystemType.FORMS,
                "_system." + SystemType.PAGES.code, SystemType.PAGES,
                "_system." + SystemType.PROJECTS.code, SystemType.PROJECTS
        );

        for (var e : roots.entrySet()) {
            try {
                folderService.createFolderForBootstrap(
                        createFolderReq(e.getKey(), workspace.getId(), ParentType.WORKSPACE, e.getValue()),
                        user.getId(),
                        deviceId
                );
            } catch (IllegalAccessException ignore) {
            }
        }
    }

    /**
     * Builds a bootstrap folder request with neutral defaults: empty colour, icon and description,
     * zero order and size, not pinned, shared or archived, and no last-opened date.
     */
    private CreateFolderRequest createFolderReq(String name, UUID parentId, ParentType parentType, SystemType systemType) {
        CreateFolderRequest req = new CreateFolderRequest();
        req.setName(name);
        req.setParentId(parentId.toString());
        req.setParentType(parentType.getValue());
        req.setSystemType(systemType.code);
        req.setColor("");
        req.setIcon("");
        req.setPinned(false);
        req.setShared(false);
        req.setArchived(false);
        req.setDescription("");
        req.setSortOrder(0);
        req.setOrder(0);
        req.setLastOpened(null);
        req.setSize(0L);
        return req;
    }

    /**
     * Upserts the membership for (uid, workspaceId). An existing row is reused, marked not deleted
     * and given version + 1 (a null version becomes 0). A new row gets a random id and version 0.
     * Either way roleType is set to mO and updatedAt to now. If either id is null, nothing
     * happens.
     */
    private void addMembershipRecordSync(UUID uid, UUID workspaceId) {
        if (uid == null || workspaceId == null) return;
        final RoleType roleType = RoleType.mO;
        final Date now = new Date();

        // Reusing the first existing row, including a soft-deleted one, reactivates it instead of
        // adding a duplicate membership.
        var existingOpt = membershipRepository.findFirstByUserIdAndWorkspaceId(uid, workspaceId);

        UserWorkspaceMembership membership = existingOpt.orElseGet(() -> {
            UserWorkspaceMembership mm = new UserWorkspaceMembership();
            mm.setId(UUID.randomUUID());
            mm.setUserId(uid);
            mm.setWorkspaceId(workspaceId);
            mm.setVersion(0L);
            return mm;
        });

        membership.setRoleType(roleType.name());
        membership.setDeleted(false);
        membership.setUpdatedAt(now);

        if (existingOpt.isPresent()) {
            Long v = membership.getVersion();
            membership.setVersion(v == null ? 0L : v + 1);
        }

        membershipRepository.save(membership);

    }


    /**
     * Looks up the item as a WORKSPACE, requires VIEW for the caller, and builds the response with
     * members derived from the workspace's permissions and roles.
     */
    public WorkspaceResponse getWorkspaceById(UUID id, UserPrincipal currentUser) throws NoSuchElementException, IllegalAccessException {
        Workspace workspace = (Workspace) entityManager
                .findWorkspaceItemById(id, ParentType.WORKSPACE)
                .orElseThrow(() -> new NoSuchElementException("Workspace not found"));

        // Проверяем права доступа
        if (!accessManager.hasPermission(currentUser.getId().toString(), workspace.getId(), AccessRight.VIEW)) {
            throw new IllegalAccessException("No access");
        }

        // Получаем участников воркспейса (включая группы)
        List<WorkspaceResponse.MemberResponse> memberResponses = getWorkspaceMembers(workspace);

        return new WorkspaceResponse(
                workspace.getId().toString(),
                workspace.getName(),
                workspace.getIcon(),
                memberResponses,
                workspace.getCreatedAt(),
                workspace.getUpdatedAt(),
                new ArrayList<>(),
                workspace.getAvatarUrl(),
                resolveWorkspacePlan(workspace),
                workspace.isPublic(),
                workspace.isDeleted()
        );
    }

    /**
     * Returns the plan's enum name, or "FREE" when the workspace or its plan is null.
     */
    private String resolveWorkspacePlan(Workspace workspace) {
        if (workspace != null && workspace.getPlan() != null) {
            return workspace.getPlan().name();
        }
        return "FREE";
    }

    /**
     * Reads the entity directly from workspaceRepository and still enforces VIEW before mapping it
     * to a DTO.
     */
    public WorkspaceDTO getRawWorkspaceById(UUID id, UserPrincipal currentUser) throws NoSuchElementException, IllegalAccessException {
        // 1) Находим воркспейс (напрямую, без ParentType)
        Workspace workspace = workspaceRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Workspace not found"));

        // 2) Проверяем, что у пользователя есть доступ к воркспейсу
        if (!accessManager.hasPermission(currentUser.getId().toString(), workspace.getId(), AccessRight.VIEW)) {
            throw new IllegalAccessException("No access");
        }

        // 3) Возвращаем «сырой» DTO (без полей с доступом, участниками и пр.)
        return dtoMapper.convertToWorkspaceDTO(workspace);
    }

    /**
     * Requires EDIT. Each field is changed only when the request value is non-null and differs
     * from the current one, so null means "leave unchanged" and no field can be cleared this way.
     * The write happens only if at least one field changed, so a no-op request creates no update.
     */
    public void updateWorkspace(UUID workspaceId, UpdateWorkspaceRequest updateRequest, UUID userId, String deviceId) throws NoSuchElementException, IllegalAccessException, IOException {
        deviceId = ensureDeviceId(deviceId);
        Optional<? extends WorkspaceItem> optItem = entityManager.findWorkspaceItemById(workspaceId, ParentType.WORKSPACE);
        Workspace workspace = (Workspace) optItem.orElseThrow(() -> new NoSuchElementException("Workspace not found"));
        if (!accessManager.hasPermission(userId.toString(), workspace.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("Access Denied");
        }

        boolean changed = false;

        if (updateRequest.getWorkspaceName() != null && !updateRequest.getWorkspaceName().equals(workspace.getName())) {
            workspace.setName(updateRequest.getWorkspaceName());
            changed = true;
        }
        if (updateRequest.getWorkspaceIcon() != null && !updateRequest.getWorkspaceIcon().equals(workspace.getIcon())) {
            workspace.setIcon(updateRequest.getWorkspaceIcon());
            changed = true;
        }
        if (updateRequest.getAvatarUrl() != null && !updateRequest.getAvatarUrl().equals(workspace.getAvatarUrl())) {
            workspace.setAvatarUrl(updateRequest.getAvatarUrl());
            changed = true;
        }
        // getIsPublic() is a Boolean; after the null check, != unboxes it and compares the values.
        if (updateRequest.getIsPublic() != null && updateRequest.getIsPublic() != workspace.isPublic()) {
            workspace.setPublic(updateRequest.getIsPublic());
            changed = true;
        }
        if (updateRequest.getMetadata() != null && !updateRequest.getMetadata().equals(workspace.getMetadata())) {
            workspace.setMetadata(updateRequest.getMetadata());
            changed = true;
        }
        if (updateRequest.getCustomizationAsString() != null && !updateRequest.getCustomizationAsString().equals(workspace.getCustomizationAsString())) {
            workspace.setCustomizationAsString(updateRequest.getCustomizationAsString());
            changed = true;
        }

        if (changed) {
            entityManager.updateWorkspaceItem(workspace, userId, UUID.fromString(deviceId));
        }
    }


    /**
     * Requires EDIT. The workspace itself is marked deleted first, then its hierarchy is
     * soft-deleted, and finally every user whose active workspace was this one is moved to
     * another.
     */
    public void deleteWorkspace(UUID workspaceId, UUID userId, String deviceId) throws NoSuchElementException, IllegalAccessException, IOException {
        deviceId = ensureDeviceId(deviceId);
        Optional<? extends WorkspaceItem> optItem = entityManager.findWorkspaceItemById(workspaceId, ParentType.WORKSPACE);
        Workspace workspace = (Workspace) optItem.orElseThrow(() -> new NoSuchElementException("Workspace not found"));

        if (!accessManager.hasPermission(userId.toString(), workspace.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("Access Denied");
        }

        // Помечаем воркспейс как удалённый через менеджер сущностей, затем удаляем его иерархию
        entityManager.deleteWorkspaceItem(workspace, userId, UUID.fromString(deviceId));

        workspaceItemService.deleteHierarchy(workspace, userId, UUID.fromString(deviceId));
        reassignActiveWorkspaceForAllUsers(workspaceId);
    }

    /**
     * Only users that are not deleted and not access-disabled are considered. Each one is given a
     * new active workspace in memory, and then all of them are saved together.
     */
    private void reassignActiveWorkspaceForAllUsers(UUID workspaceIdToRemove) {
        List<User> users =
                userRepository.findAllByActiveWorkspaceIdAndDeletedIsFalseAndAccessDisabledIsFalse(
                        workspaceIdToRemove.toString()
                );

        for (User user : users) {
            assignAnyAliveWorkspaceOrDefault(user);
        }

        userRepository.saveAll(users);
    }

    // ============================
    // Вспомогательный метод: собираем список участников воркспейса (userPermission + groups)
    // ============================
    private List<WorkspaceResponse.MemberResponse> getWorkspaceMembers(Workspace workspace) {
        // Builds one entry per member access path. A direct user permission yields that user with
        // their direct role, or "" if none. A group permission expands to every group member, and
        // each member takes their direct role if one exists, otherwise the group's role. A user
        // who has both a direct and a group permission appears more than once.
        List<WorkspaceResponse.MemberResponse> members = new ArrayList<>();
        List<Permission> permissions = permissionRepository.findByWorkspaceItemId(workspace.getId())
                .stream()
                .filter(p -> !p.isDeleted())
                .toList();
        List<Role> roles = roleRepository.findByWorkspaceItemId(workspace.getId())
                .stream()
                .filter(r -> !r.isDeleted())
                .toList();

        // ---------------------------------------------------------------------
        // Создаём отображения для быстрого поиска ролей
        // userRoleMap: прямые пользовательские роли
        // groupRoleMap: роли, выданные группам
        // ---------------------------------------------------------------------
        Map<UUID, String> userRoleMap = new HashMap<>();
        Map<UUID, String> groupRoleMap = new HashMap<>();
        // If several roles exist for the same user or group, the last one read overwrites the
        // earlier ones in the map.
        for (Role role : roles) {
            if (role.getUserId() != null) {
                userRoleMap.put(role.getUserId(), role.getRoleType().name());
            }
            if (role.getGroupId() != null) {
                groupRoleMap.put(role.getGroupId(), role.getRoleType().name());
            }
        }

        // ---------------------------------------------------------------------
        // Основной цикл по всем permission-объектам сущности
        // ---------------------------------------------------------------------
        for (Permission permission : permissions) {
            // The permission's right applies to every entry produced from it, including each
            // expanded group member.
            String accessRight = permission.getAccessRight().name();

            if (permission.getUserId() != null) {
                UUID uid = permission.getUserId();
                String roleName = userRoleMap.getOrDefault(uid, "");
                var memberUser = userRepository.findById(uid).orElse(null);
                String memberName = (memberUser != null ? memberUser.getName() : "");
                String memberAvatar = UserAvatarUrl.of(memberUser);
                members.add(new WorkspaceResponse.MemberResponse(
                        uid.toString(), roleName, accessRight, memberName, memberAvatar));
            }

            if (permission.getGroupId() != null) {
                Group group = accessManager.getGroupById(permission.getGroupId());
                String groupRoleName = groupRoleMap.getOrDefault(permission.getGroupId(), "");
                Set<String> gu = group.getUserIds();
                if (gu != null) {
                    for (String memberIdStr : gu) {
                        UUID memberId = UUID.fromString(memberIdStr);
                        // Example: the group role is mA, and member U also holds a direct mO role;
                        // U is listed with mO, while other members of the group get mA.
                        String finalRole = userRoleMap.getOrDefault(memberId, groupRoleName);
                        var memberUser = userRepository.findById(memberId).orElse(null);
                        String memberName = (memberUser != null ? memberUser.getName() : "");
                        String memberAvatar = UserAvatarUrl.of(memberUser);
                        members.add(new WorkspaceResponse.MemberResponse(
                                memberIdStr, finalRole, accessRight, memberName, memberAvatar));
                    }
                }
            }
        }

        return members;
    }

    /**
     * Исключить пользователя (targetUserId) из рабочего пространства.
     * Выполняет каскадное удаление всех Role/Permission/GroupMembers,
     * если пользователь не единственный владелец воркспейса.
     */
    public void kickUserFromWorkspace(UUID workspaceId, UUID targetUserId, UUID initiatorUserId, UUID deviceId)
            throws NoSuchElementException, IllegalAccessException, IllegalStateException {
        // 1) Проверяем, что workspace существует
        Optional<? extends WorkspaceItem> wsOpt = entityManager.findWorkspaceItemById(workspaceId, ParentType.WORKSPACE);
        // The looked-up item is kept because its class name is later used as the entity type in
        // the socket notification.
        if (wsOpt.isEmpty()) {
            throw new NoSuchElementException("Workspace not found: " + workspaceId);
        }

        // 2) Проверяем, что initiatorUserId имеет право на удаление участников (EDIT)
        if (!accessManager.hasPermission(initiatorUserId.toString(), workspaceId, AccessRight.EDIT)) {
            throw new IllegalAccessException("No permission to kick user from this workspace");
        }

        // 3) Получаем все роли на этом воркспейсе
        List<Role> allRoles = entityManager.getRolesForItem(workspaceId).stream()
                .filter(role -> !role.isDeleted())
                .toList();

        // 4) Вычисляем всех эффективных владельцев (OWNER): прямых и через группы
        Set<UUID> effectiveOwners = new HashSet<>();
        // Effective owners are every direct mO role holder plus every member of a group that holds
        // mO; group member ids that are not valid UUIDs are skipped. Example: A is a direct owner
        // and group G = {B, C} holds mO, so the owners are {A, B, C} and kicking A is allowed.
        for (Role r : allRoles) {
            if (r.getRoleType() != RoleType.mO) continue;
            if (r.getUserId() != null) {
                effectiveOwners.add(r.getUserId());
            }
            if (r.getGroupId() != null) {
                accessManager.findGroupById(r.getGroupId()).ifPresent(group -> {
                    Set<String> ids = group.getUserIds();
                    if (ids != null) {
                        for (String uidStr : ids) {
                            try {
                                effectiveOwners.add(UUID.fromString(uidStr));
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                });
            }
        }

        // The block applies only when the target is the single effective owner; a target who owns
        // nothing, or a workspace with no owners at all, passes this check.
        boolean targetIsOwner = effectiveOwners.contains(targetUserId);
        // Если пользователь — единственный владелец, нельзя его кикать
        if (targetIsOwner && effectiveOwners.size() == 1) {
            throw new IllegalStateException("Cannot kick the only owner of this workspace");
        }

        // 5) Удаляем все Permission этого пользователя на данном воркспейсе
        List<Permission> perms = accessManager.getPermissionsForItem(workspaceId);
        // Only permissions granted directly to the target are removed; the initiator is recorded
        // as the actor.
        for (Permission p : perms) {
            if (targetUserId.equals(p.getUserId())) {
                accessManager.deletePermission(p.getId(), initiatorUserId, deviceId);
            }
        }

        // 6) Удаляем все прямые Role для этого пользователя
        for (Role r : allRoles) {
            if (targetUserId.equals(r.getUserId())) {
                accessManager.deleteRole(r.getId(), initiatorUserId, deviceId);
            }
        }

        // 7) Удаляем пользователя из всех групп (GroupMember)
        List<Group> groups = accessManager.getGroupsForWorkspace(workspaceId);
        // Group membership is removed as a separate step because group-granted permissions and
        // roles are left in place by the two loops above.
        for (Group g : groups) {
            Set<String> gu = g.getUserIds();
            if (gu != null && gu.contains(targetUserId.toString())) {
                accessManager.removeUserFromGroup(g.getId(), targetUserId.toString(), initiatorUserId, deviceId);
            }
        }

        // Если удалённый пользователь активный в этом workspace — назначить другой ws или дефолтный
        userRepository.findById(targetUserId).ifPresent(u -> {
            // The active workspace is reassigned and saved only when the target's active workspace
            // is this one.
            if (workspaceId.toString().equals(u.getActiveWorkspaceId())) {
                assignAnyAliveWorkspaceOrDefault(u);
                userRepository.save(u);
            }
        });

        // 8) Удаляем membership-одну запись
        membershipRepository.deleteByWorkspaceIdAndUserId(workspaceId, targetUserId);

        // 9) Публикуем событие о выходе участника из пространства
        eventPublisher.publishEvent(new WorkspaceMemberLeftEvent(workspaceId, targetUserId));

        // 10) Уведомляем участников воркспейса через сокет об изменении состава
        Set<UUID> watchers = accessManager.getAllUsersWithViewAccess(workspaceId);
        // Watchers are read after the target's rights are removed; the target is also removed
        // explicitly in case access remains through another path.
        watchers.remove(targetUserId);
        notificationSocketService.notifyUsers(
                new ArrayList<>(watchers),
                wsOpt.get().getClass().getSimpleName(),
                workspaceId,
                "USER_KICKED",
                "membership",
                targetUserId,
                initiatorUserId,
                workspaceId,
                initiatorUserId
        );
    }

    /**
     * Returns a usable device UUID string. A null or blank value gets a random UUID. A trimmed
     * value that parses as a UUID is returned unchanged. Any other string is hashed into a
     * name-based UUID from its UTF-8 bytes, so the same device label always maps to the same UUID
     * across calls.
     */
    private String ensureDeviceId(String deviceId) {
        if (deviceId == null || deviceId.isBlank()) {
            return UUID.randomUUID().toString();
        }
        String normalized = deviceId.trim();
        try {
            UUID.fromString(normalized);
            return normalized;
        } catch (IllegalArgumentException ex) {
            return UUID.nameUUIDFromBytes(normalized.getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    /**
     * Pages use their title when it is non-empty and fall back to their name; every other item
     * uses its name.
     */
    private String extractTitle(WorkspaceItem item) {
        if (item instanceof Page p) {
            return p.getTitle() != null && !p.getTitle().isEmpty() ? p.getTitle() : p.getName();
        }
        return item.getName();
    }

    public List<HierarchyNodeResponse> getWorkspaceHierarchyTreeByIdMultiple(
            UUID id,
            UserPrincipal currentUser,
            Integer depth,
            List<String> entityTypes,
            String deletedFilter,
            String filterScope,
            String parentTypeStr
    ) throws NoSuchElementException, IllegalAccessException {

        // Short per-call id that ties together the log entries of a single tree request.
        final String rid = UUID.randomUUID().toString().substring(0, 8);
        final UUID userId = (currentUser != null) ? currentUser.getId() : null;

        try {
            // A depth that is null, zero or negative becomes 2.
            final int maxDepth = (depth == null || depth <= 0) ? 2 : depth;

            // === определение parentType: пусто -> WORKSPACE, AUTO/DETECT -> автоопределение ===
            ParentType resolvedParentType;
            // Parent type resolution: blank means WORKSPACE; AUTO or DETECT asks entityManager to
            // detect the type from the id; anything else is tried as an enum name and then as an
            // entity type name. A null result or NONE is rejected as not found.
            if (parentTypeStr == null || parentTypeStr.isBlank()) {
                resolvedParentType = ParentType.WORKSPACE;
            } else if ("AUTO".equalsIgnoreCase(parentTypeStr) || "DETECT".equalsIgnoreCase(parentTypeStr)) {
                ParentType detected = entityManager.detectParentType(id);
                if (detected == null || detected == ParentType.NONE) {
                    throw new NoSuchElementException("Cannot detect parentType for id=" + id);
                }
                resolvedParentType = detected;
            } else {
                ParentType parsed;
                try {
                    parsed = ParentType.valueOf(parentTypeStr.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    parsed = entityManager.getParentTypeForEntityType(parentTypeStr);
                }
                if (parsed == null || parsed == ParentType.NONE) {
                    throw new NoSuchElementException("Unsupported parentType: " + parentTypeStr);
                }
                resolvedParentType = parsed;
            }

            WorkspaceItem root = entityManager.findWorkspaceItemById(id, resolvedParentType)
                    .orElseThrow(() -> (resolvedParentType == ParentType.WORKSPACE)
                            ? new NoSuchElementException("Workspace not found")
                            : new NoSuchElementException("Item not found: " + id + " with parentType=" + resolvedParentType));

            // Only the root is checked here against the full VIEW rule; descendants are checked
            // one by one during the descent with the no-public, no-pin rule.
            if (!accessManager.hasPermission(currentUser.getId().toString(), root.getId(), AccessRight.VIEW)) {
                throw new IllegalAccessException("No access");
            }

            // === фильтры ===
            final Set<String> typesSet = (entityTypes == null || entityTypes.isEmpty())
                    ? null
                    : entityTypes.stream()
                    .filter(Objects::nonNull)
                    .map(s -> s.trim().toUpperCase(Locale.ROOT))
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toSet());
            final TypeFilterScope scope = TypeFilterScope.from(filterScope);

            // === кэш прав ===
            final PermsCtx ctx = new PermsCtx();

            // предзагрузка дочерних и строк доступа
            prefetchDescendants(root.getId(), !"onlyActive".equalsIgnoreCase(String.valueOf(deletedFilter)), ctx, maxDepth);
            // All children up to maxDepth levels are loaded level by level into ctx, and then the
            // access rows for every id seen are fetched in one batch, so the recursion mostly
            // reads from cache. Deleted children are included unless the filter is exactly
            // onlyActive; a null filter becomes the string "null" and therefore includes them.
            accessManager.prefetchAccessRows(prefetchedIds(root.getId(), ctx), userId);

            // построение узлов
            List<HierarchyNodeResponse> roots = buildHierarchyNodesMultiple(
                    root, currentUser, maxDepth, entityTypes, deletedFilter, ctx, scope, 0, typesSet
            );

            // ===== Обогащение флагами shared* =====
            try {
                // Shared flags are recomputed in one batch and overwrite the per-node value set
                // during the build. A failure here is logged with the request id, and the tree is
                // still returned.
                enrichWithSharedFlags(roots);
            } catch (Exception ex) {
                loggingService.logException(new RuntimeException(
                        "[RID " + rid + "] enrichWithSharedFlags failed (root=" + id + ", user=" + userId + ")", ex));
                // не прерываем ответ
            }

            return roots;

        } catch (NoSuchElementException | IllegalAccessException e) {
            throw e;
        } catch (Exception e) {
            loggingService.logException(new RuntimeException(
                    "[RID " + rid + "] getWorkspaceHierarchyTreeByIdMultiple failed "
                            + "(id=" + id + ", user=" + userId + ", depth=" + depth
                            + ", deletedFilter=" + deletedFilter + ", filterScope=" + filterScope
                            + ", parentTypeStr=" + parentTypeStr + ")", e));
            throw e;
        }
    }

    /**
     * Overload that derives typesSet from entityTypes itself; here upper-casing uses the default
     * locale, while the entry method uses Locale.ROOT.
     */
    private List<HierarchyNodeResponse> buildHierarchyNodesMultiple(
            WorkspaceItem item,
            UserPrincipal currentUser,
            int maxDepth,
            List<String> entityTypes,
            String deletedFilter,
            PermsCtx ctx,
            TypeFilterScope scope,
            int level
    ) {
        // подготовим множество типов для контекстной фильтрации/пропускания
        Set<String> typesSet = (entityTypes == null || entityTypes.isEmpty())
                ? null
                : entityTypes.stream().filter(Objects::nonNull).map(String::trim).map(String::toUpperCase)
                .filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        return buildHierarchyNodesMultiple(item, currentUser, maxDepth, entityTypes, deletedFilter, ctx, scope, level, typesSet);
    }

    // основной спуск
    private List<HierarchyNodeResponse> buildHierarchyNodesMultiple(
            WorkspaceItem item,
            UserPrincipal currentUser,
            int maxDepth,
            List<String> entityTypes,
            String deletedFilter,
            PermsCtx ctx,
            TypeFilterScope scope,
            int level,
            Set<String> typesSet
    ) {
        // --- 1) Решаем: применяем ли фильтр по типу к ЭТОМУ узлу (контекстная логика) ---
        boolean applyTypeHere = switch (scope) {
            // ALL filters at every level, FIRST_LEVEL only at direct children of the root (level
            // 1), TOP_ONLY only at the root (level 0), and NONE never.
            case ALL -> true;
            case FIRST_LEVEL -> (level == 1);
            case TOP_ONLY -> (level == 0);
            case NONE -> false; // фильтра по типам нет никогда
        };

        // --- 2) Проверки фильтров и прав на текущем узле ---
        String itype = item.getClass().getSimpleName().toUpperCase();

        // itype is the upper-cased simple class name, such as PAGE or FOLDER, and has to equal a
        // requested type exactly.
        boolean typeRequested = typesSet != null && typesSet.contains(itype); // строгий матч

        boolean typeOk = true;
        if (applyTypeHere && typesSet != null && !typesSet.isEmpty()) {
            typeOk = typeRequested;
        }

        // Assistant chat items are rejected in every scope unless their type is explicitly
        // requested, even when no type filter applies to this level.
        if (ASSISTANT_CHAT_TYPE.equals(itype) && !typeRequested) {
            typeOk = false;
        }
        boolean deletedOk = passDeletedFilter(item, deletedFilter);
        // Public flags and pins do not count here, so a node appears only through real
        // permissions; the result is cached per user and item in ctx.
        boolean accessOk = hasViewCachedNoPublicNoPin(currentUser.getId(), item, ctx); // БЕЗ пина/паблика

        boolean itemAccepted = typeOk && deletedOk && accessOk;

        // --- 3) Спускаемся к детям, если глубина позволяет или узел не принят ---
        List<HierarchyNodeResponse> childNodesAll = new ArrayList<>();
        // A rejected node does not use up depth: its children are walked with the same maxDepth,
        // so accepted descendants are lifted up. Example: filter PAGE, scope ALL, maxDepth 2. A
        // rejected folder passes depth 2 to its pages; each page is accepted and passes depth 1 to
        // its own children; at depth 1 those children are not expanded further.
        if (maxDepth > 1 || !itemAccepted) {
            boolean includeDeleted = !"onlyActive".equalsIgnoreCase(String.valueOf(deletedFilter));
            // Children are shown newest first, sorted by createdAt in descending order.
            List<WorkspaceItem> rawChildren = childrenOf(item.getId(), includeDeleted, ctx)
                    .stream()
                    .sorted(Comparator.comparing(WorkspaceItem::getCreatedAt).reversed())
                    .toList();
            // Grandchildren for all these children are loaded in one batch before recursing,
            // instead of one query per child.
            prefetchChildren(
                    rawChildren.stream()
                            .map(WorkspaceItem::getId)
                            .toList(),
                    includeDeleted,
                    ctx
            );

            for (WorkspaceItem child : rawChildren) {
                // depth: -1 только если текущий узел принят; иначе depth не меняем
                int nextDepth = itemAccepted ? (maxDepth - 1) : maxDepth;
                childNodesAll.addAll(buildHierarchyNodesMultiple(
                        child, currentUser, nextDepth, entityTypes, deletedFilter,
                        ctx, scope, level + 1, typesSet
                ));
            }
        }
        // --- 4) Если текущий узел не проходит фильтры — возвращаем только детей (поднятие) ---
        if (!itemAccepted) {
            // A rejected node contributes only its accepted descendants, which then appear in
            // place of the node in its parent's list.
            return childNodesAll;
        }

        // --- 5) Узел принят — формируем ноду и добавляем уже отфильтрованных детей ---
        HierarchyNodeResponse node = new HierarchyNodeResponse();
        node.setId(item.getId().toString());
        node.setType(itype);

        // Title and name both come from extractTitle, so pages show their title in both fields
        // when one is set.
        node.setTitle(extractTitle(item));
        node.setName(extractTitle(item));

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

        // Icon, colour and order depend on the concrete type, and order is sent as a string.
        // Workspaces and project tasks get an empty order, unknown types get null, and only
        // folders carry systemType and only pages a cover picture.
        if (item instanceof Project project) {
            node.setIcon(project.getIcon() != null ? project.getIcon().toString() : null);
            node.setColor(project.getColor());
            node.setOrder(String.valueOf(project.getOrder()));
        } else if (item instanceof Sprint sprint) {
            node.setIcon(sprint.getIcon());
            node.setColor(sprint.getColor());
            node.setOrder(String.valueOf(sprint.getOrder()));
        } else if (item instanceof Folder folder) {
            node.setIcon(folder.getIcon());
            node.setColor(folder.getColor());
            node.setSystemType(folder.getSystemType());
            node.setOrder(String.valueOf(folder.getOrder()));
        } else if (item instanceof Form form) {
            node.setIcon(form.getIcon());
            node.setColor(form.getColor());
            node.setOrder(String.valueOf(form.getOrder()));
        } else if (item instanceof Flow flow) {
            node.setIcon(flow.getIcon());
            node.setColor(flow.getColor());
            node.setOrder(String.valueOf(flow.getOrder()));
        } else if (item instanceof Workspace ws) {
            node.setIcon(ws.getIcon());
            node.setColor(null);
            node.setOrder("");
        } else if (item instanceof Page page) {
            node.setIcon(page.getIcon());
            node.setColor(null);
            node.setOrder(String.valueOf(page.getOrder()));
            if (page.getCoverPictureUrl() != null) {
                CoverPictureResponse cp = new CoverPictureResponse();
                cp.setUrl(page.getCoverPictureUrl());
                cp.setVerticalPosition(page.getVerticalPosition());
                node.setCoverPicture(cp);
            }
        } else if (item instanceof ProjectTask) {
            node.setIcon(null);
            node.setColor(null);
            node.setOrder("");
        } else {
            node.setIcon(null);
            node.setColor(null);
            node.setOrder(null);
        }

        // Access data is cached per item id only, which works because one ctx serves a single
        // user's request.
        AccessData data = ctx.accessDataCache.computeIfAbsent(
                item.getId(), k -> accessManager.getAccessDataForItem(k, currentUser.getId())
        );
        if (data.getEffectiveRole() != null) {
            node.setRoleType(data.getEffectiveRole().name());
        }

        // The direct sharing computation fills the user and group lists; its shared value can
        // later be overwritten by enrichWithSharedFlags.
        SharingInfo si = computeSharing(item, data, currentUser.getId(),
                () -> accessManager.findAllPermissionsForUserExtended(
                        currentUser.getId(),
                        item.getId(),
                        AccessRight.VIEW));
        node.setShared(si.shared());
        node.setSharedWithUser(si.sharedWithUser());
        node.setSharedWithGroup(si.sharedWithGroup());

        // The caller counts as owner by holding the mO effective role, by having created the item,
        // or by being the project's owner. sharedWithMe is simply "not owner", whether or not
        // anything is actually shared.
        boolean iAmOwner = (data.getEffectiveRole() == RoleType.mO)
                || Objects.equals(item.getCreatedBy(), currentUser.getId())
                || (item instanceof Project pr && Objects.equals(pr.getOwnerId(), currentUser.getId()));
        node.setSharedByMe(iAmOwner && si.shared());
        node.setSharedWithMe(!iAmOwner);

        node.getChildren().addAll(childNodesAll);
        return List.<HierarchyNodeResponse>of(node);
    }

    /* ===================== Sharing info ===================== */

    private SharingInfo computeSharing(WorkspaceItem item,
                                       AccessData acl,
                                       UUID currentUserId,
                                       Supplier<List<Permission>> viewPermsSupplier) {
        // Shared means that someone other than the caller and the owners can view the item. Viewer
        // users lose the caller, the owner (the project owner if set, otherwise the creator) and
        // the direct mO holders. A viewer group counts only if at least one member is left after
        // the same removals. Example: viewers {caller, X}, creator X, groups {G = {caller}} gives
        // no users, no groups and shared = false.
        Objects.requireNonNull(viewPermsSupplier, "viewPermsSupplier");

        final UUID itemId = item.getId();

        Set<UUID> users = new HashSet<>();
        Set<UUID> groups = new HashSet<>();

        if (acl != null) {
            if (acl.getViewUsers() != null) users.addAll(acl.getViewUsers());
            if (acl.getViewGroups() != null) groups.addAll(acl.getViewGroups());
        }

        users.remove(currentUserId);

        UUID ownerId = null;
        if (item instanceof Project p && p.getOwnerId() != null) {
            ownerId = p.getOwnerId();
        }
        if (ownerId == null) ownerId = item.getCreatedBy();
        if (ownerId != null) users.remove(ownerId);

        Set<UUID> localOwners = new HashSet<>();
        // Local owners come from direct mO roles on this item only; group-held roles are not
        // counted here.
        for (Role r : accessManager.findByWorkspaceItemId(itemId)) {
            if (r.getRoleType() == RoleType.mO && r.getUserId() != null) {
                localOwners.add(r.getUserId());
            }
        }
        users.removeAll(localOwners);

        Set<UUID> filteredGroups = new HashSet<>();
        for (UUID gid : groups) {
            Group g = accessManager.getGroupByIdOrNull(gid);
            if (g == null) continue;

            Set<UUID> members = new HashSet<>();
            if (g.getUserIds() != null) {
                for (String s : g.getUserIds()) {
                    try {
                        members.add(UUID.fromString(s));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }

            members.remove(currentUserId);
            if (ownerId != null) members.remove(ownerId);
            members.removeAll(localOwners);

            // Group member ids that are not valid UUIDs are skipped, so a group made up only of
            // such ids does not count as shared.
            if (!members.isEmpty()) filteredGroups.add(gid);
        }

        boolean shared = !filteredGroups.isEmpty() || !users.isEmpty();
        return new SharingInfo(
                shared,
                users.stream().map(UUID::toString).toList(),
                filteredGroups.stream().map(UUID::toString).toList()
        );
    }

    /**
     * ===== Enrichment shared*.
     * Данные берём через entityManager.computeSharedFlags(ids, ownerById).
     */
    private void enrichWithSharedFlags(List<HierarchyNodeResponse> roots) {
        // Two passes over the whole tree using an explicit stack. The first collects every valid
        // node id with its creator as owner (null if missing or not a UUID). The second sets
        // shared only where the batch result has an entry, so nodes missing from the map keep the
        // value from computeSharing.
        if (roots == null || roots.isEmpty()) return;

        // 1) Собираем id узлов и owner-id (если есть)
        Set<UUID> ids = new HashSet<>();
        Map<UUID, UUID> ownerById = new HashMap<>();

        Deque<HierarchyNodeResponse> stack = new ArrayDeque<>(roots);
        while (!stack.isEmpty()) {
            HierarchyNodeResponse n = stack.pop();
            if (n.getId() != null) {
                try {
                    UUID nid = UUID.fromString(n.getId());
                    ids.add(nid);

                    UUID owner = null;
                    if (n.getCreatedBy() != null) {
                        try {
                            owner = UUID.fromString(n.getCreatedBy());
                        } catch (IllegalArgumentException ignore) { /* ignore */ }
                    }
                    // The owner entry is written even when null, so every collected id is present
                    // in ownerById.
                    ownerById.put(nid, owner);
                } catch (IllegalArgumentException ignore) { /* ignore */ }
            }
            if (n.getChildren() != null && !n.getChildren().isEmpty()) {
                stack.addAll(n.getChildren());
            }
        }
        if (ids.isEmpty()) return;

        // 2) Пакетный расчёт флагов через entityManager
        Map<UUID, Boolean> sharedMap = entityManager.computeSharedFlags(ids, ownerById);

        // 3) Проставляем что пришло
        stack.clear();
        stack.addAll(roots);
        while (!stack.isEmpty()) {
            HierarchyNodeResponse n = stack.pop();
            if (n.getId() != null) {
                try {
                    UUID id = UUID.fromString(n.getId());
                    Boolean flag = sharedMap.get(id);
                    if (flag != null) {
                        n.setShared(flag);
                    }
                } catch (IllegalArgumentException ignore) { /* ignore */ }
            }
            if (n.getChildren() != null && !n.getChildren().isEmpty()) {
                stack.addAll(n.getChildren());
            }
        }
    }


    /**
     * A null filter or an unknown value lets everything through; onlyActive and onlyDeleted are
     * matched case-insensitively.
     */
    private boolean passDeletedFilter(WorkspaceItem item, String deletedFilter) {
        if (deletedFilter == null) return true;
        return switch (deletedFilter.toLowerCase(Locale.ROOT)) {
            case "onlyactive" -> !item.isDeleted();
            case "onlydeleted" -> item.isDeleted();
            default -> true;
        };
    }

    /**
     * Soft-deletes an item and its hierarchy. It returns 404 when the item is missing, and 403 for
     * system folders (checked before permissions) or when EDIT is missing. On success it notifies
     * about the change and returns a success body.
     */
    public ResponseEntity<Object> deleteHierarchy(UUID itemId, ParentType pt, UUID userId, UUID devId) {
        Optional<? extends WorkspaceItem> opt = entityManager.findWorkspaceItemById(itemId, pt);
        if (opt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false,
                            "Item not found for type=" + pt + ", id=" + itemId,
                            "ERR_ITEM_NOT_FOUND"));
        }

        WorkspaceItem item = opt.get();
        if (SystemDiskFolders.isSystemFolder(item)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "System folders are protected", "ERR_NO_PERMISSION"));
        }
        // Проверка прав: нужно право EDIT
        boolean canEdit = accessManager.hasPermission(String.valueOf(userId), item.getId(), AccessRight.EDIT);
        if (!canEdit) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No permission to delete item", "ERR_NO_PERMISSION"));
        }

        workspaceItemService.deleteHierarchy(item, userId, devId);
        // Items without a stored root id get their top workspace looked up, so the notification is
        // still scoped to a workspace.
        UUID rootId = item.getRootId() != null ? item.getRootId() : entityManager.findTopWorkspaceIdForItem(item);
        entityManager.notifyAboutWorkspaceItemChange(
                item.getId(),
                item.getClass().getSimpleName(),
                "delete",
                item.getName(),
                rootId,
                userId
        );
        return ResponseEntity.ok().body(new ApiErrorResponse(true,
                "Item hierarchy soft-deleted successfully", "SUCCESS_DELETE"));
    }

    /**
     * Restores an item and its hierarchy after an EDIT check. workspaceItemService restores first
     * and entityManager.restoreTree second; an IOException from the second step is reported as 404
     * even though the first step has already run. System folders are not excluded here, and no
     * change notification is sent.
     */
    public ResponseEntity<Object> restoreHierarchy(UUID itemId, ParentType pt, UUID userId, UUID devId) {
        Optional<? extends WorkspaceItem> opt = entityManager.findWorkspaceItemById(itemId, pt);
        if (opt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false,
                            "Item not found for type=" + pt + ", id=" + itemId,
                            "ERR_ITEM_NOT_FOUND"));
        }

        WorkspaceItem item = opt.get();

        // Проверка прав: нужно право EDIT
        boolean canEdit = accessManager.hasPermission(String.valueOf(userId), item.getId(), AccessRight.EDIT);
        if (!canEdit) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No permission to restore item", "ERR_NO_PERMISSION"));
        }

        workspaceItemService.restoreHierarchy(item, userId, devId);
        try {
            entityManager.restoreTree(itemId, userId, devId);
        } catch (IOException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false,
                            "Item error =" + pt + ", id=" + itemId,
                            "ERR_ITEM_NOT_FOUND"));
        }

        return ResponseEntity.ok()
                .body(new ApiErrorResponse(true, "Item hierarchy restored successfully", "SUCCESS_RESTORE"));
    }

    /**
     * Покинуть рабочее пространство (удалить все собственные доступы пользователя к workspace
     * и его запись UserWorkspaceMembership).
     * Если пользователь — единственный участник или единственный владелец, операция запрещена.
     */
    public void leaveWorkspace(UUID workspaceId, UUID userId, UUID deviceId)
            throws NoSuchElementException, IllegalAccessException, IllegalStateException, IllegalMonitorStateException {

        // 1) Проверка существования
        Optional<WorkspaceItem> wsOpt = entityManager.findWorkspaceItemById(workspaceId, ParentType.WORKSPACE);
        // The looked-up item is kept because its class name is used as the entity type in the
        // later notification.
        if (wsOpt.isEmpty()) throw new NoSuchElementException("Workspace not found: " + workspaceId);

        // 2) Проверка что пользователь имеет доступ
        if (!accessManager.hasPermission(userId.toString(), workspaceId, AccessRight.VIEW)) {
            throw new IllegalAccessException("No permission to leave this workspace");
        }

        // 3) Дополнительные guard-проверки в AccessManager
        accessManager.assertCanLeaveWorkspace(workspaceId, userId);

        // 4) Нельзя выйти если вы единственный участник
        Set<UUID> allUsers = accessManager.getAllUsersWithViewAccess(workspaceId);
        // The sole-viewer case throws IllegalMonitorStateException, while the sole-owner case
        // below throws IllegalStateException, so callers can tell the two apart.
        if (allUsers.size() == 1 && allUsers.contains(userId)) {
            throw new IllegalMonitorStateException("You are the only user in this workspace. You cannot leave.");
        }

        // 5) Если вы — единственный владелец (прямой или через группу) — нельзя покинуть
        // Проверяем эффективных владельцев: прямые роли + роли, выданные группам
        List<Role> allRoles = entityManager.getRolesForItem(workspaceId).stream()
                .filter(r -> !r.isDeleted())
                .toList();
        // Same effective-owner calculation as in kickUserFromWorkspace: direct mO holders plus
        // members of groups holding mO, skipping group member ids that are not valid UUIDs.
        Set<UUID> effectiveOwners = new HashSet<>();
        for (Role r : allRoles) {
            if (r.getRoleType() != RoleType.mO) continue;
            if (r.getUserId() != null) effectiveOwners.add(r.getUserId());
            if (r.getGroupId() != null) {
                accessManager.findGroupById(r.getGroupId()).ifPresent(group -> {
                    Set<String> ids = group.getUserIds();
                    if (ids != null) {
                        for (String uidStr : ids) {
                            try {
                                effectiveOwners.add(UUID.fromString(uidStr));
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                });
            }
        }

        boolean iAmOwner = effectiveOwners.contains(userId);
        if (iAmOwner && effectiveOwners.size() == 1) {
            throw new IllegalStateException("You are the only owner of this workspace. Transfer ownership before leaving.");
        }

        // 6) Удаляем все прямые Permissions пользователя на этом workspace
        List<Permission> perms = accessManager.getPermissionsForItem(workspaceId);
        for (Permission p : perms) {
            if (userId.equals(p.getUserId())) {
                // When leaving, the user is recorded as the actor of their own permission, role
                // and group removals.
                accessManager.deletePermission(p.getId(), userId, deviceId);
            }
        }

        // 7) Удаляем все прямые Role пользователя
        for (Role r : allRoles) {
            if (userId.equals(r.getUserId())) {
                accessManager.deleteRole(r.getId(), userId, deviceId);
            }
        }

        // 8) Удаляем пользователя из всех групп, где он состоит (GroupMember)
        List<Group> groups = accessManager.getGroupsForWorkspace(workspaceId);
        for (Group g : groups) {
            Set<String> gu = g.getUserIds();
            if (gu != null && gu.contains(userId.toString())) {
                accessManager.removeUserFromGroup(g.getId(), userId.toString(), userId, deviceId);
            }
        }

        // 9) После удаления доступов — если у пользователя active workspace = этот, переключаем на другой
        // живой ws или на DEFAULT_WS_UUID
        User user = userRepository.findById(userId)
                .orElseThrow(() -> new NoSuchElementException("User not found: " + userId));
        // The active workspace moves only if it was this one; the updated user is saved right
        // away.
        if (workspaceId.toString().equals(user.getActiveWorkspaceId())) {
            assignAnyAliveWorkspaceOrDefault(user);
            userRepository.save(user);
        }
        // 10) Уведомим других участников про смену состава (сокет)
        // Используем текущий набор пользователей, у которых есть вьюхи (уже после удаления ваших прав)
        Set<UUID> watchers = accessManager.getAllUsersWithViewAccess(workspaceId);
        // убедимся, что текущего пользователя в watchers нет
        watchers.remove(userId);

        // удаляем membership запись
        membershipRepository.deleteByWorkspaceIdAndUserId(workspaceId, userId);
        // The membership row is deleted and the event published before the remaining viewers are
        // notified with USER_LEFT; the initiator argument is null because the user acted on their
        // own.
        eventPublisher.publishEvent(new WorkspaceMemberLeftEvent(workspaceId, userId));

        // Формируем список для отправки событий
        List<UUID> watcherIds = new ArrayList<>(watchers);

        // Уведомляем остальных через сокет
        notificationSocketService.notifyUsers(
                watcherIds,
                wsOpt.get().getClass().getSimpleName(),
                workspaceId,
                "USER_LEFT",
                "membership",
                userId,
                null,
                workspaceId,
                userId
        );
    }


    /**
     * Only public workspaces are returned; a private one is reported with the same
     * NoSuchElementException as a missing one, so callers cannot tell the two cases apart.
     */
    public Workspace findWorkspaceByIdOrThrow(UUID workspaceId) {
        Workspace w = workspaceRepository.findById(workspaceId)
                .orElseThrow(() -> new NoSuchElementException("Workspace not found: " + workspaceId));
        if (!w.isPublic()) throw new NoSuchElementException("Workspace is not public: " + workspaceId);
        return w;
    }

    /**
     * Returns the workspace regardless of its public flag.
     */
    public Workspace findAnyWorkspaceByIdOrThrow(UUID workspaceId) {
        return workspaceRepository.findById(workspaceId)
                .orElseThrow(() -> new NoSuchElementException("Workspace not found: " + workspaceId));
    }

    /**
     * Same lookup as findAnyWorkspaceByIdOrThrow: no public or access check.
     */
    public Workspace getWorkspaceByIdOrThrow(UUID workspaceId) {
        return workspaceRepository.findById(workspaceId)
                .orElseThrow(() -> new NoSuchElementException("Workspace not found: " + workspaceId));
    }

    public Optional<Workspace> findWorkspaceById(UUID workspaceId) {
        return workspaceRepository.findById(workspaceId);
    }

    /**
     * Public view: the workspace must be public, a depth of zero or less becomes 2, only active
     * items are included and there is no type filter.
     */
    public List<HierarchyNodeResponse> getPublicWorkspaceHierarchy(UUID workspaceId, int depth) {
        Workspace w = findWorkspaceByIdOrThrow(workspaceId); // выполняет public-проверку
        int maxDepth = (depth <= 0) ? 2 : depth;
        return buildPublicHierarchyNodes(w, maxDepth, null, "onlyActive", false);
    }

    // ========== PUBLIC ITEMS ==========

    public WorkspaceItem findItemOrThrow(UUID itemId) {
        // A missing item and a non-public item both throw NoSuchElementException.
        WorkspaceItem item = workspaceItemService.findWorkspaceItemById(itemId);
        if (item == null) throw new NoSuchElementException("Item not found: " + itemId);
        if (!item.isPublic()) throw new NoSuchElementException("Item is not public: " + itemId);
        return item;
    }

    public List<HierarchyNodeResponse> getPublicItemHierarchy(UUID itemId, int depth) {
        WorkspaceItem item = findItemOrThrow(itemId);
        int maxDepth = (depth <= 0) ? 2 : depth;
        return buildPublicHierarchyNodes(item, maxDepth, null, "onlyActive", false);
    }


    /**
     * Builds the anonymous tree. Visibility passes down: once an ancestor is public, every
     * descendant counts as published. Unlike the authenticated tree, depth decreases at every
     * level, even for skipped nodes. Nodes that are not published, are deleted, or do not match
     * the type filter are replaced by their own children.
     */
    private List<HierarchyNodeResponse> buildPublicHierarchyNodes(
            WorkspaceItem item,
            int maxDepth,
            String entityTypeFilter,
            String deletedFilter,
            boolean insidePublication
    ) {
        boolean published = insidePublication || item.isPublic();
        String itemType = item.getClass().getSimpleName().toUpperCase();
        // When the type does not match, the children are still walked with depth - 1 and lifted,
        // but at depth 1 nothing is returned for this branch.
        if (entityTypeFilter != null && !entityTypeFilter.isEmpty()) {
            if (!itemType.equals(entityTypeFilter.toUpperCase())) {
                if (maxDepth > 1) {
                    List<WorkspaceItem> rawChildren = getPublicChildrenOrdered(item.getId());
                    List<HierarchyNodeResponse> liftedChildren = new ArrayList<>();
                    for (WorkspaceItem child : rawChildren) {
                        liftedChildren.addAll(buildPublicHierarchyNodes(child, maxDepth - 1, entityTypeFilter, deletedFilter, published));
                    }
                    return liftedChildren;
                }
                return Collections.emptyList();
            }
        }
        List<WorkspaceItem> rawChildren = getPublicChildrenOrdered(item.getId());
        List<HierarchyNodeResponse> childNodesAll = new ArrayList<>();
        // Every child is recursed with depth - 1 and the inherited published flag; the type and
        // deletion checks for a child happen inside its own call.
        if (maxDepth > 1) {
            for (WorkspaceItem child : rawChildren) {
                String ctype = child.getClass().getSimpleName().toUpperCase();

                if (entityTypeFilter != null && !entityTypeFilter.isEmpty() && !ctype.equals(entityTypeFilter.toUpperCase())) {
                    childNodesAll.addAll(buildPublicHierarchyNodes(
                            child,
                            maxDepth - 1,
                            entityTypeFilter,
                            deletedFilter,
                            published
                    ));
                } else {
                    if (!passDeletedFilter(child, deletedFilter)) {
                        childNodesAll.addAll(buildPublicHierarchyNodes(
                                child,
                                maxDepth - 1,
                                entityTypeFilter,
                                deletedFilter,
                                published
                        ));
                    } else {
                        childNodesAll.addAll(buildPublicHierarchyNodes(
                                child,
                                maxDepth - 1,
                                entityTypeFilter,
                                deletedFilter,
                                published
                        ));
                    }
                }
            }
        }

        // Example: a deleted folder with two active public pages returns just those two pages,
        // which then attach to the folder's parent.
        if (!passDeletedFilter(item, deletedFilter)) {
            return childNodesAll;
        }
        if (!published) {
            return childNodesAll;
        }

        HierarchyNodeResponse node = new HierarchyNodeResponse();
        node.setId(item.getId().toString());
        node.setType(itemType);
        node.setTitle(extractTitle(item));
        node.setName(extractTitle(item));
        // The flag reflects inherited publication, not only the item's own isPublic value.
        node.setPublicFlag(published);
        node.setAccessMethods(item.getAccessMethods());
        if (item.getRootId() != null) node.setRootId(item.getRootId().toString());
        if (item.getPublicRootId() != null) node.setPublicRootId(item.getPublicRootId().toString());
        if (item.getParentId() != null) node.setParentId(item.getParentId().toString());
        if (item.getParentType() != null) node.setParentType(item.getParentType().name());
        node.setCreatedAt(item.getCreatedAt());
        node.setUpdatedAt(item.getUpdatedAt());
        node.setDeletedAt(item.getDeletedAt());

        if (item instanceof Workspace ws) {
            node.setIcon(ws.getIcon());
            node.setColor(null);
            node.setOrder("");
        } else if (item instanceof Folder fol) {
            node.setIcon(fol.getIcon());
            node.setColor(fol.getColor());
            node.setSystemType(fol.getSystemType());
            node.setOrder(String.valueOf(fol.getOrder()));
        } else if (item instanceof Page pg) {
            node.setIcon(pg.getIcon());
            node.setColor(null);
            node.setOrder(String.valueOf(pg.getOrder()));
            node.setCoverPicture(null);
            if (pg.getCoverPictureUrl() != null) {
                CoverPictureResponse cp = new CoverPictureResponse();
                cp.setUrl(pg.getCoverPictureUrl());
                cp.setVerticalPosition(pg.getVerticalPosition());
                node.setCoverPicture(cp);
            }
        } else if (item instanceof Project pr) {
            node.setIcon(pr.getIcon());
            node.setColor(pr.getColor());
            node.setOrder(String.valueOf(pr.getOrder()));
        } else if (item instanceof Sprint sp) {
            node.setIcon(sp.getIcon());
            node.setColor(sp.getColor());
            node.setOrder(String.valueOf(sp.getOrder()));
        } else if (item instanceof Form fm) {
            node.setIcon(fm.getIcon());
            node.setColor(fm.getColor());
            node.setOrder(String.valueOf(fm.getOrder()));
        } else if (item instanceof Flow fl) {
            node.setIcon(fl.getIcon());
            node.setColor(fl.getColor());
            node.setOrder(String.valueOf(fl.getOrder()));
        } else if (item instanceof ProjectTask) {
            node.setIcon(null);
            node.setColor(null);
            node.setOrder("");
        } else {
            node.setIcon(null);
            node.setColor(null);
            node.setOrder(null);
        }

        node.getChildren().addAll(childNodesAll);
        // Anonymous viewers have no role, so the role type is always null in this tree.
        node.setRoleType(null);
        return List.of(node);
    }

    /**
     * Children come from workspaceItemService rather than the PermsCtx cache and are sorted for a
     * stable public order.
     */
    private List<WorkspaceItem> getPublicChildrenOrdered(UUID parentId) {
        List<WorkspaceItem> rawChildren = workspaceItemService
                .getChildren(parentId);
        if (rawChildren == null || rawChildren.isEmpty()) {
            return List.of();
        }
        return rawChildren.stream()
                .sorted(PUBLIC_HIERARCHY_CHILD_COMPARATOR)
                .toList();
    }

    /**
     * Sorted by ascending order value, then oldest createdAt first with nulls last, then by id.
     * Example: two folders with order 0 are ordered by creation time, and a project task, which
     * has no order value, goes after every ordered item.
     */
    private static final Comparator<WorkspaceItem> PUBLIC_HIERARCHY_CHILD_COMPARATOR =
            Comparator.comparingInt(WorkspaceService::extractOrderForPublicSort)
                    .thenComparing(WorkspaceItem::getCreatedAt, Comparator.nullsLast(Date::compareTo))
                    .thenComparing(WorkspaceItem::getId, Comparator.nullsLast(UUID::compareTo));

    /**
     * Types without an order value return Integer.MAX_VALUE so they sort last.
     */
    private static int extractOrderForPublicSort(WorkspaceItem item) {
        if (item instanceof Project project) {
            return project.getOrder();
        }
        if (item instanceof Sprint sprint) {
            return sprint.getOrder();
        }
        if (item instanceof Folder folder) {
            return folder.getOrder();
        }
        if (item instanceof Form form) {
            return form.getOrder();
        }
        if (item instanceof Flow flow) {
            return flow.getOrder();
        }
        if (item instanceof Page page) {
            return page.getOrder();
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns null when the caller may proceed, so callers must treat null as success. The rate
     * limit is checked before permissions and yields 429; a missing right yields 403.
     */
    public ResponseEntity<Object> checkRateLimitAndPermissions(UUID callerId, UUID workspaceItemId)
    {
        if (rateLimiter.isRateLimited(callerId.toString())) {
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        }


        if (!canModifyAccess(callerId, workspaceItemId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No permission to modify access", "ERR403"));
        }
        return null;
    }


    /**
     * Проверяет, есть ли у callerId право менять Permission на itemId.
     * Нужна прямая роль OWNER/ADMIN и право EDIT.
     */
    private boolean canModifyAccess(UUID callerId, UUID workspaceItemId) {
        // Only roles granted directly to the caller count; group roles do not. The caller needs mO
        // or mA, and also EDIT through hasPermission.
        List<Role> callerRoles = entityManager.getRolesForItem(workspaceItemId)
                .stream()
                .filter(r -> callerId.equals(r.getUserId()))
                .toList();
        boolean hasAppropriateRole = callerRoles
                .stream()
                .anyMatch(r -> (r.getRoleType() == RoleType.mO
                        || r.getRoleType() == RoleType.mA));

        boolean hasEditAccess = accessManager.hasPermission(callerId.toString(), workspaceItemId, AccessRight.EDIT);

        return hasAppropriateRole && hasEditAccess;
    }


    /**
     * Полный пересчёт используемого места и раскладки по категориям для ОДНОГО workspace.
     */
    public void recalcStorageForWorkspace(UUID workspaceId) {
        Workspace ws = entityManager.findWorkspaceById(workspaceId)
                .orElseThrow(() -> new NoSuchElementException("Workspace not found: " + workspaceId));

        // Every category starts at 0, so the stored JSON lists all categories, including empty
        // ones.
        Map<StorageCategory, Long> usageMap = new HashMap<>();
        for (StorageCategory cat : StorageCategory.values()) {
            usageMap.put(cat, 0L);
        }

        // Current attachments and their stored versions are both counted in the total.
        long totalUsed = sumStorageViaHierarchy(ws.getId(), usageMap);

        ws.setStorageUsedBytes(totalUsed);
        String catJson = buildCategoryJson(usageMap);
        ws.setStorageByCategoryJson(catJson);
        workspaceRepository.save(ws);
    }

    /**
     * Walks the hierarchy subtree of the workspace. Ids that cannot be parsed are skipped and
     * duplicates removed, deleted or untyped entities are dropped, and the rest are grouped by
     * upper-cased type. Each group is used as the attachment parentType in IN queries of up to 500
     * ids. Every non-deleted attachment's size, and the sizes of its versions when the version
     * repository exists, are added to its extension category and to the total.
     */
    private long sumStorageViaHierarchy(UUID workspaceId, Map<StorageCategory, Long> usageMap) {
        if (workspaceId == null) return 0L;

        List<HierarchyRepository.PathRow> rows = hierarchyRepository.findSubtree(workspaceId);
        if (rows == null || rows.isEmpty()) return 0L;

        LinkedHashSet<UUID> subtreeIds = new LinkedHashSet<>(rows.size());
        for (HierarchyRepository.PathRow r : rows) {
            if (r == null) continue;
            String raw = r.getId();
            if (raw == null || raw.isBlank()) continue;
            try {
                subtreeIds.add(UUID.fromString(raw));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (subtreeIds.isEmpty()) return 0L;

        Map<UUID, HierarchyEntity> byId = new HashMap<>();
        for (HierarchyEntity he : hierarchyRepository.findAllById(subtreeIds)) {
            if (he == null || he.getId() == null) continue;
            byId.put(he.getId(), he);
        }

        Map<String, List<UUID>> idsByType = new HashMap<>();
        for (UUID id : subtreeIds) {
            HierarchyEntity he = byId.get(id);
            if (he == null || he.isDeleted()) continue;

            String type = he.getType();
            if (type == null || type.isBlank()) continue;

            // The hierarchy type, trimmed and upper-cased with Locale.ROOT, is used as the
            // attachment parentType in the query.
            String parentType = type.trim().toUpperCase(Locale.ROOT);
            idsByType.computeIfAbsent(parentType, __ -> new ArrayList<>()).add(id);
        }

        long total = 0L;
        // Caps the size of each IN list; for example, 1200 ids of one type are queried as chunks
        // of 500, 500 and 200.
        final int chunkSize = 500;

        for (Map.Entry<String, List<UUID>> e : idsByType.entrySet()) {
            String parentType = e.getKey();
            List<UUID> parentIds = e.getValue();

            if (parentType == null || parentType.isBlank()) continue;
            if (parentIds == null || parentIds.isEmpty()) continue;

            for (int i = 0; i < parentIds.size(); i += chunkSize) {
                List<UUID> chunk = parentIds.subList(i, Math.min(parentIds.size(), i + chunkSize));
                List<Attachment> attachments = attachmentRepository
                        .findByParentTypeAndParentIdInAndDeletedFalse(parentType, chunk);

                for (Attachment att : attachments) {
                    if (att == null) continue;

                    String ext = getExtensionFromFilename(att.getFileName());
                    StorageCategory cat = detectCategoryByExtension(ext);

                    long oldVal = usageMap.getOrDefault(cat, 0L);
                    long newVal = oldVal + att.getFileSize();
                    usageMap.put(cat, newVal);

                    total += att.getFileSize();
                }

                // Versions are looked up only for attachments in this chunk, so each version is
                // counted once with the chunk that holds its attachment.
                if (attachmentVersionRepository != null && !attachments.isEmpty()) {
                    List<UUID> attachmentIds = attachments.stream()
                            .map(Attachment::getId)
                            .filter(java.util.Objects::nonNull)
                            .toList();

                    if (!attachmentIds.isEmpty()) {
                        for (AttachmentVersion version : attachmentVersionRepository
                                .findByAttachmentIdIn(attachmentIds)) {
                            if (version == null) continue;

                            StorageCategory category =
                                    detectCategoryByExtension(getExtensionFromFilename(version.getFileName()));
                            // Each version falls into a category by its own file name, which may
                            // differ from the current attachment's extension.
                            usageMap.merge(category, version.getFileSize(), Long::sum);
                            total += version.getFileSize();
                        }
                    }
                }
            }
        }

        return total;
    }

    /**
     * Преобразуем карту "StorageCategory -> байты" в JSON (List), например:
     * [
     * {"type": "documents", "usedKb": 1234},
     * {"type": "images", "usedKb": 5678},
     * ...
     * ]
     */
    private String buildCategoryJson(Map<StorageCategory, Long> usageMap) {
        // Превратить enum->bytes в массив обьектов type+usedKb
        List<Map<String, Object>> list = new ArrayList<>();
        // Bytes are converted with integer division, so values round down: 1500 bytes becomes 1 KB
        // and 1023 bytes becomes 0. Entry order follows the HashMap and is not fixed.
        for (Map.Entry<StorageCategory, Long> entry : usageMap.entrySet()) {
            Map<String, Object> obj = new HashMap<>();
            // Lower-cases with the default locale.
            obj.put("type", entry.getKey().name().toLowerCase()); // "documents", "images", etc.
            // Переводим байты в Кб
            long kb = entry.getValue() / 1024;
            obj.put("usedKb", kb);
            list.add(obj);
        }
        try {
            return new com.fasterxml.jackson.databind.ObjectMapper()
                    .writeValueAsString(list);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            return "[]"; // fallback
        }
    }

    /**
     * Returns the text from the last dot on, including the dot, in lower case. For example
     * "report.final.PDF" gives ".pdf", "a.tar.gz" gives ".gz", a name with no dot gives "" and
     * "name." gives ".".
     */
    private String getExtensionFromFilename(String filename) {
        if (filename == null) return "";
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex == -1) return "";
        return filename.substring(dotIndex).toLowerCase(); // ".jpg", ".pdf", etc.
    }

    /**
     * Each pattern must match the whole extension including its leading dot, tested in category
     * order. For example ".JPG" is lower-cased and becomes IMAGES, ".gz" becomes ARCHIVES, and ""
     * or "pdf" without a dot becomes OTHER.
     */
    public StorageCategory detectCategoryByExtension(String extension) {
        if (extension == null) extension = "";
        String ext = extension.toLowerCase();

        // ====== Список расширений по категориям ======
        if (ext.matches("\\.(pdf|docx?|dotx?|rtf|txt|odt|pages|xlsx?|xlsm|xltx?|csv|tsv|pptx?|ppsx?)$")) {
            return StorageCategory.DOCUMENTS;
        }
        if (ext.matches("\\.(jpg|jpeg|png|gif|bmp|tiff?|svg|webp|ico)$")) {
            return StorageCategory.IMAGES;
        }
        if (ext.matches("\\.(mp4|mov|avi|wmv|flv|mkv|webm)$")) {
            return StorageCategory.VIDEOS;
        }
        if (ext.matches("\\.(mp3|wav|m4a|ogg|flac|aac)$")) {
            return StorageCategory.AUDIO;
        }
        if (ext.matches("\\.(zip|rar|7z|tar|gz|bz2|xz)$")) {
            return StorageCategory.ARCHIVES;
        }
        if (ext.matches("\\.(js|ts|html?|css|json|java|py|cs|cpp|cxx|hpp|h|php|rb|go|rs|swift)$")) {
            return StorageCategory.CODE;
        }
        // Всё остальное => OTHER
        return StorageCategory.OTHER;
    }

    /**
     * Decides at which tree levels the type filter applies; from() maps null or any unknown text
     * to ALL, ignoring case and surrounding spaces.
     */
    private enum TypeFilterScope {
        ALL, FIRST_LEVEL, TOP_ONLY, NONE;

        static TypeFilterScope from(String s) {
            if (s == null) return ALL;
            try {
                return TypeFilterScope.valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignore) {
                return ALL;
            }
        }
    }

    /**
     * Per-request cache shared by the prefetch and the recursive tree build. The map holds view
     * results by user and then by item, accessDataCache holds access data by item, and
     * childrenCache holds each parent's loaded children.
     */
    private static final class PermsCtx {
        // Кеш доступа по пользователю (без public/pin)
        private final Map<UUID, Map<UUID, Boolean>> map = new ConcurrentHashMap<>();

        final Map<UUID, AccessData> accessDataCache = new ConcurrentHashMap<>();
        final Map<UUID, List<Role>> rolesCache = new ConcurrentHashMap<>();

        // Кэш детей
        final Map<UUID, List<WorkspaceItem>> childrenCache = new ConcurrentHashMap<>();

        Map<UUID, Boolean> byUser(UUID userId) {
            return map.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
        }
    }

    /**
     * Loads the tree breadth-first, one batch per level, for at most max(1, maxDepth) levels. For
     * example, with maxDepth 2 the root's children and grandchildren are cached. Deeper nodes
     * reached under rejected items are loaded later, one at a time, by childrenOf.
     */
    private void prefetchDescendants(UUID rootId, boolean includeDeleted, PermsCtx ctx, int maxDepth) {
        List<UUID> frontier = List.of(rootId);
        int level = 0;
        while (level < Math.max(1, maxDepth) && !frontier.isEmpty()) {
            prefetchChildren(frontier, includeDeleted, ctx);
            frontier = frontier.stream()
                    .flatMap(parentId -> ctx.childrenCache.getOrDefault(parentId, List.of()).stream())
                    .map(WorkspaceItem::getId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
            level++;
        }
    }

    /**
     * Collects the root, every cached parent and every cached child id, in insertion order and
     * without duplicates, for the batch access prefetch.
     */
    private static Set<UUID> prefetchedIds(UUID rootId, PermsCtx ctx) {
        Set<UUID> ids = new LinkedHashSet<>();
        ids.add(rootId);
        ctx.childrenCache.forEach((parentId, children) -> {
            ids.add(parentId);
            children.stream().map(WorkspaceItem::getId).filter(Objects::nonNull).forEach(ids::add);
        });
        return ids;
    }

    /**
     * Returns the cached list when present; otherwise loads once and caches it, so whichever
     * includeDeleted value loaded a parent first decides its cached children.
     */
    private List<WorkspaceItem> childrenOf(UUID parentId, boolean includeDeleted, PermsCtx ctx) {
        List<WorkspaceItem> cached = ctx.childrenCache.get(parentId);
        if (cached != null) return cached;

        List<WorkspaceItem> loaded = entityManager.getChildrenFast(parentId, includeDeleted);
        ctx.childrenCache.put(parentId, loaded);
        return loaded;
    }

    /**
     * Loads only the distinct non-null parents that are not cached yet, in one call. Parents
     * missing from the result get an empty list, so they are not queried again, and each child is
     * registered with entityManager.
     */
    private void prefetchChildren(List<UUID> parentIds, boolean includeDeleted, PermsCtx ctx) {
        if (parentIds == null || parentIds.isEmpty()) return;
        List<UUID> missing = parentIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .filter(id -> !ctx.childrenCache.containsKey(id))
                .toList();
        if (missing.isEmpty()) return;

        Map<UUID, List<WorkspaceItem>> loaded = entityManager.getChildrenFast(missing, includeDeleted);
        for (UUID parentId : missing) {
            List<WorkspaceItem> children = loaded.getOrDefault(parentId, List.of());
            ctx.childrenCache.put(parentId, children);
            children.forEach(entityManager::rememberLoaded);
        }
    }

    /**
     * Проверка просмотра без public/pin:
     * - пробует быстрый путь (если реализовано в AccessManager) — через Optional
     * - иначе обычная проверка hasPermissionNoPublicNoPin(...)
     * - дополнительно: если доступ есть, но item не наследует ни доступ, ни роли -> перепроверяем через AccessManager
     */
    private boolean hasViewCachedNoPublicNoPin(UUID userId, WorkspaceItem item, PermsCtx ctx) {
        // Checks the per-user cache first. On a miss, the fast path is tried and the standard
        // check is used if it has no answer. A positive result for an item that inherits neither
        // access nor roles is confirmed with the standard check. Both positive and negative
        // results are cached.
        UUID itemId = item.getId();
        Map<UUID, Boolean> byItem = ctx.byUser(userId);
        Boolean cached = byItem.get(itemId);
        if (cached != null) return cached;

        // 1) пробуем быстрый путь, если он есть
        boolean result = accessManager.hasViewNoPublicNoPinFast(userId, itemId).orElseGet(() ->
                // 2) fallback на стандартную проверку
                accessManager.hasPermissionNoPublicNoPin(userId, itemId)
        );

        // 3) если доступ есть, но у item нет наследования доступа и ролей -> перепроверим через AccessManager
        if (result && !item.isInheritAccess() && !item.isInheritRoles()) {
            result = accessManager.hasPermissionNoPublicNoPin(userId, itemId);
        }

        // 4) кэшируем и возвращаем
        byItem.put(itemId, result);
        return result;
    }


    /**
     * Result of computeSharing: whether anyone besides the caller and the owners can view the
     * item, plus the ids of those users and of the groups that count.
     */
    record SharingInfo(boolean shared, List<String> sharedWithUser, List<String> sharedWithGroup) {
    }




    // ==================== SINGLE: hard delete; с withChildren удаляет всё поддерево, иначе только узел, сохраняя потомков ====================

    public ResponseEntity<Object> hardDeleteSingle(UUID itemId, ParentType pt, UUID userId, UUID devId, boolean withChildren) {
        // Hard-deletes an item. It returns 404 when the item is missing, and 403 for system
        // folders or when EDIT is missing. With withChildren the whole subtree is removed;
        // otherwise only this node is removed and its descendants are kept. Afterwards it sends a
        // hard_delete notification.
        Optional<? extends WorkspaceItem> opt = entityManager.findWorkspaceItemById(itemId, pt);
        if (opt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false,
                            "Item not found for type=" + pt + ", id=" + itemId,
                            "ERR_ITEM_NOT_FOUND"));
        }
        WorkspaceItem item = opt.get();
        if (SystemDiskFolders.isSystemFolder(item)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "System folders are protected", "ERR_NO_PERMISSION"));
        }

        boolean canEdit = accessManager.hasPermission(String.valueOf(userId), item.getId(), AccessRight.EDIT);
        if (!canEdit) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No permission to hard-delete item", "ERR_NO_PERMISSION"));
        }

        // The subtree, including soft-deleted nodes, is collected before any cleanup or deletion
        // changes the tree.
        List<WorkspaceItem> subtree = collectSubtreeForHardDelete(item);

        // Важно: cleanup запускаем только для реально удаляемых узлов.
        for (WorkspaceItem subtreeNode : (withChildren ? subtree : List.of(item))) {
            cleanupHardDeleteReferences(subtreeNode, userId, devId);
        }

        if (withChildren) {
            // deepest-first
            for (int i = subtree.size() - 1; i >= 0; i--) {
                workspaceItemService.hardDeletePreserveChildren(subtree.get(i), userId, devId);
            }
        } else {
            // корень удаляем жестко, его дочерние узлы сохраняются (hardDeletePreserveChildren)
            workspaceItemService.hardDeletePreserveChildren(item, userId, devId);
        }

        UUID rootId = item.getRootId() != null ? item.getRootId() : entityManager.findTopWorkspaceIdForItem(item);
        entityManager.notifyAboutWorkspaceItemChange(
                item.getId(),
                item.getClass().getSimpleName(),
                "hard_delete",
                item.getName(),
                rootId,
                userId
        );

        return ResponseEntity.ok().body(new ApiErrorResponse(true,
                "Item subtree hard-deleted successfully", "SUCCESS_HARD_DELETE"));
    }

    /**
     * Removes data tied to one item: attachment versions (when the service exists), an
     * AttachmentsDeletedEvent with the attachment ids, favourites and public aliases. Pin and TOTP
     * removal run last, and their failures are ignored so they do not stop the hard delete.
     */
    private void cleanupHardDeleteReferences(WorkspaceItem item, UUID actorUserId, UUID deviceId) {
        UUID itemId = item.getId();

        List<Attachment> files = attachmentRepository.findByParentId(itemId);
        if (attachmentVersionService != null) {
            for (Attachment attachment : files) {
                attachmentVersionService.deleteAllForAttachment(attachment.getId());
            }
        }
        if (eventPublisher != null && files != null && !files.isEmpty()) {
            eventPublisher.publishEvent(new AttachmentsDeletedEvent(files.stream().map(Attachment::getId).toList()));
        }

        // ЖЕСТКО удаляем избранное для item
        favoriteManager.deleteFavoritesForWorkspaceItem(itemId, actorUserId, deviceId);

        // ЖЕСТКО убираем публичный алиас item
        publicAliasService.deleteAliasesForItem(itemId);

        // пин/тотп - best-effort
        try {
            pinService.removePin(itemId);
        } catch (Exception ignore) {
        }
        try {
            totpService.removeTotp(itemId);
        } catch (Exception ignore) {
        }
    }

    /**
     * Iterative depth-first walk from the root, including soft-deleted children. The visited set
     * makes each id appear once, even if it is reached more than once. Because a node is added
     * when popped and its children are pushed afterwards, in a tree every parent comes before its
     * descendants.
     */
    private List<WorkspaceItem> collectSubtreeForHardDelete(WorkspaceItem root) {
        if (root == null || root.getId() == null) return List.of();

        List<WorkspaceItem> out = new ArrayList<>();
        Set<UUID> visited = new HashSet<>();
        Deque<WorkspaceItem> stack = new ArrayDeque<>();
        stack.push(root);

        while (!stack.isEmpty()) {
            WorkspaceItem cur = stack.pop();
            if (cur == null || cur.getId() == null) continue;
            if (!visited.add(cur.getId())) continue;
            out.add(cur);

            // includeDeleted=true, чтобы убрать и уже мягко-удалённые узлы
            for (WorkspaceItem child : entityManager.getChildrenFast(cur.getId(), true)) {
                stack.push(child);
            }
        }
        return out;
    }

    /**
     * Выбор активного workspace для пользователя.
     * 1) Ищем живой WS из membership (берём первый).
     * 2) Если WS не найден — ставим DEFAULT_WS_UUID.
     */
    private void assignAnyAliveWorkspaceOrDefault(User user) {
        // Sets the user's active workspace to the first live workspace among their memberships, or
        // to DEFAULT_WS_UUID if there is none, and bumps updatedAt and the version (a null version
        // counts as 0). The user is not saved here; each caller saves it.
        UUID userId = user.getId();

        List<UUID> memberWs = membershipRepository.findAliveWorkspaceIdsForUser(userId);
        UUID candidate = null;

        if (memberWs != null && !memberWs.isEmpty()) {
            // отфильтровать «живые» из БД и взять первый
            List<UUID> alive = workspaceRepository.filterAlive(memberWs);
            if (alive != null && !alive.isEmpty()) {
                candidate = alive.getFirst();
            }
        }

        user.setActiveWorkspaceId((candidate != null ? candidate : DEFAULT_WS_UUID).toString());
        user.setUpdatedAt(new Date());
        long v = user.getVersion() == null ? 0L : user.getVersion();
        user.setVersion(v + 1);
    }
}
