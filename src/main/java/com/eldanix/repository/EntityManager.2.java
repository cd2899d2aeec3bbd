package com.eldanix.repository;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.WorkspaceItemMetrics;
import com.eldanix.model.Actions;
import com.eldanix.model.Attachment;
import com.eldanix.model.Change;
import com.eldanix.model.Device;
import com.eldanix.model.Folder;
import com.eldanix.model.Group;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.Milestone;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Project;
import com.eldanix.model.Role;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.security.TokenBlacklistService;
import com.eldanix.service.ChangeLogSeqService;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.ParentTypeCacheService;
import com.eldanix.service.WorkspaceItemChangedEvent;

import jakarta.persistence.PersistenceContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Spring service that shares its name with the JPA EntityManager, so the JPA one is referenced by
 * its fully qualified name.
 */
@Service
public class EntityManager {

    @Autowired
    private PageRepository pageRepository;

    @Autowired
    private ProjectRepository projectRepository;

    @Autowired
    private SprintRepository sprintRepository;

    @Autowired
    private MilestoneRepository milestoneRepository;

    @Autowired
    private TaskRepository taskRepository;

    @Autowired
    private FolderRepository folderRepository;

    @Autowired
    private FormRepository formRepository;

    @Autowired
    private FlowRepository flowRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private DeviceRepository deviceRepository;

    @Autowired
    private ChangeLogService changeLogService;

    @Autowired
    private LoggingService loggingService;

    @Autowired
    private PermissionRepository permissionRepository;

    @Autowired
    private GroupRepository groupRepository;

    @PersistenceContext
    private jakarta.persistence.EntityManager jpaEntityManager;

    @Autowired
    private HierarchyRepository hierarchyRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private AttachmentRepository attachmentRepository;

    @Autowired
    private TokenBlacklistService tokenBlacklistService;

    @Autowired
    private ParentTypeCacheService parentTypeCache;

    @Autowired
    private ApplicationEventPublisher publisher;

    @Autowired
    private ChangeLogSeqService changeLogSeqService;

    @Autowired
    private WorkspaceItemMetrics workspaceItemMetrics;

    // Per-entity quick map: id -> topId
    private final Map<UUID, UUID> topWorkspaceCache = new ConcurrentHashMap<>();

    /**
     * Saves the item as an update, keeping its deleted flag as it is, then drops it from the
     * search index after commit rather than reindexing it. The cached top-workspace entry is
     * removed before the root is computed, so no mapping cached under an old parent survives for
     * this id.
     */
    public <T extends WorkspaceItem> T updateWorkspaceItemAndDelete(T item, UUID userId, UUID deviceId) throws IOException {
        // Invalidate top-level cache entry for this item
        if (item.getId() != null) topWorkspaceCache.remove(item.getId());

        item.setUpdatedAt(new Date());
        // A null version counts as 0, so the first save stores 1 and a stored 4 becomes 5.
        Long v = item.getVersion() == null ? 0L : item.getVersion();
        item.setVersion(v + 1);
        item.setDeleted(item.isDeleted());
        item.setUpdatedBy(userId);

        // compute and persist owning workspace root
        UUID topWs = findTopWorkspaceIdForItem(item);
        item.setRootId(topWs);

        T updatedItem = saveWorkspaceItem(item);

        // Only an existing hierarchy row is synced with the new name and parent. No row is created
        // here, unlike on delete.
        hierarchyRepository.findById(item.getId()).ifPresent(hierarchyEntity -> {
            hierarchyEntity.setName(item.getName());
            hierarchyEntity.setParentId(item.getParentId());
            hierarchyEntity.setUpdatedAt(new Date());
            saveHierarchyEntity(hierarchyEntity);
        });
        // The change log records the saved entity's version, or 0 if it came back null.
        changeLogService.logChange(updatedItem, userId, deviceId, "UPDATE", updatedItem.getVersion() != null ? updatedItem.getVersion() : 0L);
        loggingService.logInfo("Updated WorkspaceItem: id=" + updatedItem.getId() + ", type=" +
                updatedItem.getClass().getSimpleName() + ", name=" + updatedItem.getName());

        // Remove the item from the index once the transaction commits
        removeFromIndexAfterCommit(updatedItem.getId());

        return updatedItem;
    }

    /**
     * Saves the item, syncs its hierarchy row, writes the change log, schedules reindexing and
     * publishes one changed event per entry in changes. A null changes list skips only the events.
     */
    public <T extends WorkspaceItem> T updateWorkspaceItem(T item, UUID userId, UUID deviceId, java.util.List<com.eldanix.model.Change> changes) throws IOException {
        // detect rename
        boolean isRename = false;
        // A rename is any change whose field equals "name", ignoring case. Errors here are
        // swallowed, so the metric can never block the update.
        try {
            if (changes != null) {
                for (com.eldanix.model.Change ch : changes) {
                    if (ch == null) continue;
                    if ("name".equalsIgnoreCase(ch.getField())) {
                        isRename = true;
                        break;
                    }
                }
            }
        } catch (Exception ignore) {}

        if (isRename) {
            try { workspaceItemMetrics.renameAttemptCounter.increment(); } catch (Exception ignore) {}
        }

        // Invalidate top-level cache entry for this item
        if (item.getId() != null) topWorkspaceCache.remove(item.getId());

        // This try covers everything from the save through event publishing, so a failure at any
        // of those steps counts as a failed rename.
        try {
            item.setUpdatedAt(new Date());
            Long v = item.getVersion() == null ? 0L : item.getVersion();
            item.setVersion(v + 1);
            item.setDeleted(item.isDeleted());
            item.setUpdatedBy(userId);

            // compute and persist owning workspace root
            UUID topWs = findTopWorkspaceIdForItem(item);
            item.setRootId(topWs);

        T updatedItem = saveWorkspaceItem(item);

        hierarchyRepository.findById(item.getId()).ifPresent(hierarchyEntity -> {
            hierarchyEntity.setName(item.getName());
            hierarchyEntity.setParentId(item.getParentId());
            hierarchyEntity.setUpdatedAt(new Date());
            saveHierarchyEntity(hierarchyEntity);
        });
        changeLogService.logChange(updatedItem, userId, deviceId, "UPDATE", updatedItem.getVersion() != null ? updatedItem.getVersion() : 0L);
        loggingService.logInfo("Updated WorkspaceItem: id=" + updatedItem.getId() + ", type=" +
                updatedItem.getClass().getSimpleName() + ", name=" + updatedItem.getName());

        // keep search index up to date after commit
        indexWorkspaceItemAfterCommit(updatedItem, topWs);

        // publish invalidation events per change
        if (changes != null) {
            // Each change gets its own event. A null entry or a failing listener throws inside the
            // try and skips only that event, not the rest.
            for (com.eldanix.model.Change ch : changes) {
                try {
                    // The null default keeps a missing value as null rather than the text "null".
                    String oldVal = java.util.Objects.toString(ch.getOldValue(), null);
                    String newVal = java.util.Objects.toString(ch.getNewValue(), null);
                    publisher.publishEvent(new WorkspaceItemChangedEvent(updatedItem.getId(), updatedItem.getClass().getSimpleName(), "update", ch.getField(), oldVal, newVal, topWs, userId));
                } catch (Exception ignore) {}
            }
        }

        return updatedItem;
        } catch (RuntimeException e) {
            // Counted only for rename attempts; the original exception is rethrown unchanged.
            if (isRename) {
                try { workspaceItemMetrics.renameErrorCounter.increment(); } catch (Exception ignore) {}
            }
            throw e;
        } catch (IOException e) {
            if (isRename) {
                try { workspaceItemMetrics.renameErrorCounter.increment(); } catch (Exception ignore) {}
            }
            throw e;
        }
    }

    /**
     * Performs a logical delete and emits change-log and invalidation events.
     */
    public <T extends WorkspaceItem> T deleteWorkspaceItem(T item, UUID userId, UUID deviceId) throws IOException {
        // Invalidate top-level cache entry for this item
        if(item.getId() != null) topWorkspaceCache.remove(item.getId());

        // Allocate a sequence for this delete up-front.
        long seq = changeLogSeqService.nextSeq();

        // perform logical delete first
        item.setDeleted(true);
        Long v = item.getVersion() == null ? 0L : item.getVersion();
        item.setVersion(v + 1);
        item.setDeletedAt(new Date());
        item.setUpdatedAt(new Date());
        item.setUpdatedBy(userId);

        // Save the soft-deleted entity
        T updatedItem = saveWorkspaceItem(item);
        loggingService.logInfo("Deleted WorkspaceItem: id=" + updatedItem.getId() + ", type=" +
                updatedItem.getClass().getSimpleName() + ", name=" + updatedItem.getName());

        // Ensure hierarchy row exists for this entity and carry seq metadata
        HierarchyEntity he = hierarchyRepository.findById(updatedItem.getId()).orElseGet(HierarchyEntity::new);
        // A missing hierarchy row is created here, so a delete always leaves a row behind. Its
        // created seq then takes this delete's seq.
        he.setId(updatedItem.getId());
        he.setName(updatedItem.getName() != null ? updatedItem.getName() : updatedItem.getClass().getSimpleName());
        he.setParentId(updatedItem.getParentId());
        // The type is the upper-cased class name, for example Folder becomes FOLDER. This matches
        // the FOLDER filter in findAllFolderIdsUnderWorkspace.
        he.setType(updatedItem.getClass().getSimpleName().toUpperCase());

        // Fill default additional data when missing
        if (he.getAdditionalData() == null) {
            he.setAdditionalData(buildDefaultAdditionalData(updatedItem));
        }

        // An existing created time is kept. Only a new or incomplete row takes the item's, or now.
        if (he.getCreatedAt() == null) {
            he.setCreatedAt(updatedItem.getCreatedAt() != null ? updatedItem.getCreatedAt() : new Date());
        }
        he.setUpdatedAt(new Date());
        // set delete bookkeeping
        he.setDeleted(true);
        he.setDeletedAt(updatedItem.getDeletedAt() != null ? updatedItem.getDeletedAt() : new Date());

        // populate seq fields
        if (he.getCreatedSeq() == 0L) he.setCreatedSeq(seq);
        // Always bump updated_seq and deleted_seq so the persisted value reflects this delete allocation
        he.setUpdatedSeq(seq);
        // The seq was taken before the save, so a failure after allocation leaves that number
        // unused. On success the row and the DELETE change log share the same seq.
        he.setDeletedSeq(seq);

        saveHierarchyEntity(he);

        // Evict the cached parent type for this item
        parentTypeCache.evictParentTypeCacheFor(updatedItem.getId());

        // Remove from index on the post-commit path so readers never see a
        // logically-deleted item as active.
        removeFromIndexAfterCommit(updatedItem.getId());

        // Publish invalidation event (delete)
        UUID topWs = findTopWorkspaceIdForItem(item);
        // The event goes out before the change log is written. For a delete the field and old
        // value are null, and the item name fills the third value slot.
        publisher.publishEvent(new WorkspaceItemChangedEvent(updatedItem.getId(), updatedItem.getClass().getSimpleName(), "delete", null, null, updatedItem.getName(), topWs, userId));

        // Log the DELETE change with the allocated seq
        changeLogService.logChangeWithSeq(updatedItem, userId, deviceId, "DELETE", updatedItem.getVersion() != null ? updatedItem.getVersion() : 0L, seq);

        return updatedItem;
    }

    public HierarchyEntity saveHierarchyEntity(HierarchyEntity entity) {
        return hierarchyRepository.save(entity);
    }

    private boolean isWorkspaceItem(Object entity) {
        return entity instanceof WorkspaceItem;
    }

    /**
     * Always assigns a fresh random id, replacing any id on the input. createUserById keeps the
     * caller's id.
     */
    public User createUser(User user) {
        user.setId(UUID.randomUUID());
        user.setCreatedAt(new Date());
        user.setUpdatedAt(new Date());
        user.setVersion(0L);

        UUID resolvedDeviceId = resolveDeviceId(user.getDeviceId());
        user.setDeviceId(resolvedDeviceId);

        User savedUser = userRepository.save(user);
        // The new user is recorded as its own actor, with version 0.
        changeLogService.logChange(savedUser, savedUser.getId(), resolvedDeviceId, "CREATE", 0L);
        loggingService.logInfo("Created User: id=" + savedUser.getId());

        return savedUser;
    }

    public User createUserById(User user) {
        user.setCreatedAt(new Date());
        user.setUpdatedAt(new Date());
        user.setVersion(0L);

        UUID resolvedDeviceId = resolveDeviceId(user.getDeviceId());
        user.setDeviceId(resolvedDeviceId);

        User savedUser = userRepository.save(user);
        changeLogService.logChange(savedUser, savedUser.getId(), resolvedDeviceId, "CREATE", 0L);
        loggingService.logInfo("Created User: id=" + savedUser.getId());

        return savedUser;
    }

    public Optional<User> findUserById(UUID id) {
        return userRepository.findById(id);
    }

    /**
     * Batch lookup variant of {@link #findUserById(UUID)} to avoid per-id query fan-out.
     */
    public Map<UUID, User> findUsersByIds(Collection<UUID> ids) {
        // Returns an empty map for null or empty input. Ids with no stored user are absent from
        // the result, and if two users share an id, the first one wins.
        if (ids == null || ids.isEmpty()) return Collections.emptyMap();

        // Remove duplicates and nulls to reduce batch size.
        List<UUID> uniqueIds = ids.stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (uniqueIds.isEmpty()) return Collections.emptyMap();

        // Return a simple id->user map for downstream O(1) lookups.
        return userRepository.findAllById(uniqueIds).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(User::getId, user -> user, (a, b) -> a));
    }

    /**
     * Only "email" is supported, matched ignoring case. Any other field throws.
     */
    public Optional<User> findUserByField(String field, String value) {
        if ("email".equalsIgnoreCase(field)) {
            return userRepository.findByEmail(value);
        }
        throw new IllegalArgumentException("Unsupported field for User: " + field);
    }

    public User updateUser(User user) {
        user.setUpdatedAt(new Date());
        Long v = user.getVersion() == null ? 0L : user.getVersion();
        user.setVersion(v + 1);
        User updatedUser = userRepository.save(user);
        changeLogService.logChange(updatedUser, updatedUser.getId(), updatedUser.getDeviceId(),
                Actions.UPDATE.name(), 0L);
        loggingService.logInfo("Updated User: id=" + updatedUser.getId());
        return updatedUser;
    }

    public User deleteUser(User user) {
        user.setUpdatedAt(new Date());
        Long v = user.getVersion() == null ? 0L : user.getVersion();
        user.setVersion(v + 1);
        user.setDeleted(true);
        User updatedUser = userRepository.save(user);
        changeLogService.logChange(updatedUser, updatedUser.getId(), updatedUser.getDeviceId(),
                Actions.DELETE.name(), 0L);
        loggingService.logInfo("Updated User: id=" + updatedUser.getId());
        // All of the user's tokens are blacklisted only after the soft delete has been saved.
        tokenBlacklistService.blacklistAllTokensForUser(updatedUser.getId());
        return updatedUser;
    }

    /**
     * Upserts by the resolved device id string. An existing row is merged and logged as UPDATE;
     * otherwise a new row is inserted and logged as CREATE.
     */
    public Device createDevice(Device device, UUID deviceId) {
        UUID resolvedDeviceId = resolveDeviceId(deviceId);
        String normalizedDeviceId = resolvedDeviceId.toString();
        Date now = new Date();

        device.setDeviceId(normalizedDeviceId);
        device.setLastActiveAt(now);

        Optional<Device> existingDevice = deviceRepository.findByDeviceId(normalizedDeviceId);
        if (existingDevice.isPresent()) {
            Device existing = existingDevice.get();
            mergeDevice(existing, device, now);
            deviceRepository.save(existing);
            changeLogService.logChange(existing, existing.getUserId(), resolvedDeviceId, "UPDATE", 0L);
            loggingService.logInfo("Updated Device: id=" + existing.getId());
            return existing;
        }

        try {
            Device savedDevice = deviceRepository.save(device);
            changeLogService.logChange(savedDevice, device.getUserId(), resolvedDeviceId, "CREATE", 0L);
            loggingService.logInfo("Created Device: id=" + savedDevice.getId());
            return savedDevice;
        } catch (DataIntegrityViolationException race) {
            // A concurrent writer created the same deviceId — recover idempotently.
            Optional<Device> concurrent = deviceRepository.findByDeviceId(normalizedDeviceId);
            // If the insert hit a constraint and a row for this device id now exists, it is merged
            // as if it had been found first. If no row exists, the original exception is rethrown.
            if (concurrent.isPresent()) {
                Device existing = concurrent.get();
                mergeDevice(existing, device, now);
                deviceRepository.save(existing);
                changeLogService.logChange(existing, existing.getUserId(), resolvedDeviceId, "UPDATE", 0L);
                loggingService.logInfo("Updated Device after race: id=" + existing.getId());
                return existing;
            }
            throw race;
        }
    }

    /**
     * User id and last-active time are always overwritten, the user id even when null. Revocation
     * is cleared, so re-registering reactivates a revoked device. Other fields change only when
     * the source supplies a value.
     */
    private void mergeDevice(Device target, Device source, Date now) {
        target.setUserId(source.getUserId());
        target.setLastActiveAt(now);
        target.setRevokedAt(null);
        if (source.getDeviceType() != null) target.setDeviceType(source.getDeviceType());
        if (source.getName() != null) target.setName(source.getName());
        if (source.getIpAddress() != null) target.setIpAddress(source.getIpAddress());
        if (source.getUserAgent() != null) target.setUserAgent(source.getUserAgent());
        if (source.getLocation() != null) target.setLocation(source.getLocation());
    }

    public Optional<Device> findDeviceById(String deviceId) {
        return deviceRepository.findByDeviceId(deviceId);
    }

    /**
     * Unlike createDevice, this writes no change-log entry.
     */
    public Device updateDevice(Device device) {
        device.setLastActiveAt(new Date()); // Update last active time
        Device updatedDevice = deviceRepository.save(device);
        loggingService.logInfo("Updated Device: id=" + updatedDevice.getId());
        return updatedDevice;
    }

    // Fetch all children of a parent across different repositories
    public List<WorkspaceItem> getChildren(UUID parentId) {
        // This overload includes deleted children, while findChildren(parent) excludes them.
        return getChildren(parentId, true);
    }

    public List<Milestone> findActiveMilestonesByProject(UUID projectId) {
        return milestoneRepository.findByProjectIdAndDeletedFalse(projectId);
    }

    // Fetch all children of a parent across different repositories
    public List<WorkspaceItem> getChildren(UUID parentId, boolean includeDeleted) {
        // Results are concatenated per type in this order, with no sorting or de-duplication.
        // Milestones are not included.
        List<WorkspaceItem> children = new ArrayList<>();
        if (includeDeleted) {
            children.addAll(pageRepository.findByParentId(parentId));
            children.addAll(folderRepository.findByParentId(parentId));
            children.addAll(formRepository.findByParentId(parentId));
            children.addAll(flowRepository.findByParentId(parentId));
            children.addAll(projectRepository.findByParentId(parentId));
            children.addAll(sprintRepository.findByParentId(parentId));
            children.addAll(taskRepository.findByParentId(parentId));
        } else {
            children.addAll(pageRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(folderRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(formRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(flowRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(projectRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(sprintRepository.findByParentIdAndDeletedFalse(parentId));
            children.addAll(taskRepository.findByParentIdAndDeletedFalse(parentId));
        }
        return children;
    }

    /**
     * Filtering is done in memory. A null userId matches permissions whose user id is null.
     */
    public List<Permission> getPermissionsForWorkspace(UUID userId, UUID workspaceId) {
        return permissionRepository.findByWorkspaceItemId(workspaceId).stream()
                .filter(permission -> Objects.equals(permission.getUserId(), userId))
                .collect(Collectors.toList());
    }

    public List<Group> getGroupsForWorkspace(UUID workspaceId) {
        List<Permission> permissions = permissionRepository.findByWorkspaceItemId(workspaceId);

        // Only permissions carrying a group id contribute, and the set collapses repeats.
        Set<UUID> groupIds = permissions.stream()
                .map(Permission::getGroupId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        return groupRepository.findAllById(groupIds);
    }

    /**
     * Batch detection of parent item types.
     * Prefers a single repository lookup and only falls back to per-id detection for misses.
     */
    public Map<UUID, ParentType> detectParentTypes(Collection<UUID> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) return Collections.emptyMap();
        Map<UUID, ParentType> result = new HashMap<>(itemIds.size());
        Set<UUID> found = new HashSet<>();
        // Single-pass: ask the hierarchy repository for all ids at once
        var rows = hierarchyRepository.findTypesByIds(itemIds);
        // A hierarchy row's type wins. Unknown type strings map through toParentTypeOrNone.
        for (var r : rows) {
            UUID id = r.getId();
            ParentType pt = toParentTypeOrNone(r.getType());
            result.put(id, pt);
            found.add(id);
        }
        // Fallback: for any ids not present in hierarchy-only results, attempt standard per-id lookup
        for (UUID id : itemIds) {
            // Ids with no hierarchy row fall back to a per-id lookup through the parent-type
            // cache. Duplicate input ids collapse to one map entry.
            if (found.contains(id)) continue;
            result.put(id, parentTypeCache.detectParentType(id));
        }
        return result;
    }

    /**
     * Return any WorkspaceItem that matches the given id by detecting its parent type
     * and performing a typed lookup via findWorkspaceItemById(...).
     */
    public WorkspaceItem findAnyParentItem(UUID itemId) {
        // Returns null for a null id, an undetectable or NONE type, or a typed lookup that finds
        // nothing.
        if (itemId == null) return null;
        ParentType pt = parentTypeCache.detectParentType(itemId);
        if (pt == null || pt == ParentType.NONE) return null;
        return findWorkspaceItemById(itemId, pt).orElse(null);
    }

    public void clearPersistenceContext() {
        // Flushing before clearing writes pending changes instead of discarding them. Afterwards,
        // entities loaded earlier are detached.
        jpaEntityManager.flush(); // Ensures pending changes are saved
        jpaEntityManager.clear(); // Clears the persistence context, detaching all entities
    }

    public List<Role> getRolesForItem(UUID workspaceItemId) {
        return roleRepository.findByWorkspaceItemId(workspaceItemId);
    }

    // Method to fetch pages by parent (folder or project)
    public List<Page> findPagesByParent(UUID parentId, ParentType parentType) {
        // Deleted pages are filtered in memory. findProjectsByParent below returns deleted
        // projects too.
        return pageRepository.findByParentIdAndParentType(parentId, parentType.getValue()).stream()
                .filter(page -> !page.isDeleted())
                .toList();
    }

    // Method to fetch projects by workspace (folder or root)
    public List<Project> findProjectsByParent(UUID parentId, ParentType parentType) {
        return projectRepository.findByParentIdAndParentType(parentId, parentType.getValue());
    }

    // Method to fetch folders by parent id
    public List<Folder> findFolderByParentId(UUID folderId) {
        return folderRepository.findByParentId(folderId);
    }

    // Batch fetch all folders for many parentIds in one query
    public java.util.List<Folder> findFoldersByParentIds(java.util.Collection<java.util.UUID> folderIds, boolean includeDeleted) {
        if (folderIds == null || folderIds.isEmpty()) return java.util.List.of();
        // Null or empty input returns an empty list without querying.
        return includeDeleted
                ? folderRepository.findByParentIdIn(folderIds)
                : folderRepository.findByParentIdInAndDeletedFalse(folderIds);
    }

    public java.util.List<java.util.UUID> findAllFolderIdsUnderWorkspace(java.util.UUID workspaceId) {
        if (workspaceId == null) return Collections.emptyList();
        var subtree = hierarchyRepository.findSubtree(workspaceId);
        if (subtree == null || subtree.isEmpty()) return Collections.emptyList();

        List<java.util.UUID> ids = new ArrayList<>();
        for (var row : subtree) {
            // Rows missing an id or type are skipped, as are non-folder rows, compared ignoring
            // case.
            if (row == null || row.getId() == null || row.getType() == null) continue;
            if (!"FOLDER".equalsIgnoreCase(row.getType())) continue;
            try {
                ids.add(java.util.UUID.fromString(row.getId()));
            } catch (IllegalArgumentException ignore) {
                // skip malformed id rows
            }
        }
        return ids;
    }

    public java.util.List<java.util.UUID> findLiveAttachmentIdsUnder(java.util.Collection<java.util.UUID> folderIds) {
        if (folderIds == null || folderIds.isEmpty()) return Collections.emptyList();

        // Only attachments whose stored parent type equals the enum name FOLDER and that are not
        // deleted are matched.
        return attachmentRepository.findByParentTypeAndParentIdInAndDeletedFalse(
                        ParentType.FOLDER.name(), folderIds).stream()
                .map(Attachment::getId)
                .filter(Objects::nonNull)
                .toList();
    }

    public java.util.Optional<Attachment> findAttachmentForIndex(java.util.UUID attachmentId) {
        if (attachmentId == null) return java.util.Optional.empty();

        return attachmentRepository.findById(attachmentId);
    }

    // Method to fetch attachments by parent folder id
    public List<Attachment> findAttachmentByParentId(UUID folderId, String parentType) {
        return attachmentRepository.findByParentIdAndParentType(folderId, parentType);
    }

    // Batch fetch all attachments for many parent folder ids
    public java.util.List<Attachment> findAttachmentsByParentIds(java.util.Collection<java.util.UUID> folderIds, boolean includeDeleted) {
        if (folderIds == null || folderIds.isEmpty()) return java.util.List.of();
        // Parent type is matched by enum name, while findAttachmentByParentId takes the caller's
        // string as given.
        String type = ParentType.FOLDER.name();
        return includeDeleted
                ? attachmentRepository.findByParentTypeAndParentIdIn(type, folderIds)
                : attachmentRepository.findByParentTypeAndParentIdInAndDeletedFalse(type, folderIds);
    }

    public Optional<User> findByNicknameIgnoreCase(String baseNickname) {
        return this.userRepository.findByNicknameIgnoreCase(baseNickname);
    }

    // Default method to fetch children without including deleted items
    public List<WorkspaceItem> findChildren(WorkspaceItem parent) {
        return findChildren(parent, false);
    }

}
