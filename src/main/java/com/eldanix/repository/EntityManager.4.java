package com.eldanix.repository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.assistant.AssistantChat;
import com.eldanix.dto.WorkspaceDTO;
import com.eldanix.dto.WorkspaceItemDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.service.AclChangedEvent;
import com.eldanix.service.ChangeLogSeqService;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.IndexingService;
import com.eldanix.service.ParentTypeCacheService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EntityManager {

    // Items for which the owner ACL bootstrap is skipped on the current thread
    private final ThreadLocal<Set<UUID>> syncAclBootstrapSkipItems = ThreadLocal.withInitial(Collections::emptySet);

    @Autowired
    private WorkspaceRepository workspaceRepository;

    @Autowired
    private ChangeLogService changeLogService;

    @Autowired
    private LoggingService loggingService;

    @Autowired
    private IndexingService indexingService;

    @Autowired
    private PermissionRepository permissionRepository;

    @Autowired
    private HierarchyRepository hierarchyRepository;

    @Autowired
    private com.eldanix.repository.RoleRepository roleRepository;

    @Autowired
    private ConflictLogRepository conflictLogRepository;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ParentTypeCacheService parentTypeCache;

    @Autowired
    private org.springframework.context.ApplicationEventPublisher publisher;

    @Autowired
    private ChangeLogSeqService changeLogSeqService;


    // ── Синхронизация Workspace ──────────────────────────────────────────────

    /**
     * Создаёт или обновляет пространство (Workspace) на основе пришедшего WorkspaceDTO.
     * Использует системный userId для sync.
     */
    public void saveOrUpdateWorkspaceFromDTO(WorkspaceItemDTO workspaceDto) throws IOException {
        // 1) проверяем тип
        if (!(workspaceDto instanceof WorkspaceDTO wDto)) {
            loggingService.logInfo(
                    "Expected a WorkspaceDTO but got: "
                            + (workspaceDto == null ? "null" : workspaceDto.getClass().getName())
            );
            return;
        }
        if (wDto.getId() == null) {
            loggingService.logInfo("WorkspaceDTO.id is null, skip");
            return;
        }

        // 2) ключевые поля
        UUID wsId = wDto.getId();

        java.util.UUID deviceId;
        try {
            deviceId = com.eldanix.config.RateLimiter.getDeviceId();
        } catch (Exception ex) {
            deviceId = java.util.UUID.fromString("00000000-0000-0000-0000-000000000001");
        }

        java.util.UUID syncUserId = java.util.UUID.fromString("00000000-0000-0000-0000-000000000002");

        java.util.UUID rootId = (wDto.getRootId() != null) ? wDto.getRootId() : wsId;

        java.util.UUID publicRootId = (wDto.getPublicRootId() != null)
                ? wDto.getPublicRootId()
                : (wDto.isPublic() ? rootId : null); // fallback

        // 3) upsert в БД
        java.util.Optional<com.eldanix.model.Workspace> existing = workspaceRepository.findById(wsId);

        if (existing.isPresent()) {
            com.eldanix.model.Workspace w = existing.get();
            w.setId(wsId);
            w.setName(wDto.getName());
            w.setAvatarUrl(wDto.getAvatarUrl());
            w.setIcon(wDto.getIcon());
            w.setMetadata(wDto.getMetadata());
            w.setPublic(wDto.isPublic());
            w.setRootId(rootId);
            w.setPublicRootId(publicRootId);
            w.setCustomizationAsString(wDto.getCustomizationAsString());

            if (w.getCreatedAt() == null && wDto.getCreatedAt() != null) {
                w.setCreatedAt(wDto.getCreatedAt());
            }
            if (wDto.getUpdatedAt() != null) {
                w.setUpdatedAt(wDto.getUpdatedAt());
            }

            w.setDeleted(wDto.isDeleted());
            if (wDto.getDeletedAt() != null) {
                w.setDeletedAt(wDto.getDeletedAt());
            } else if (w.getDeletedAt() == null) {
                w.setDeletedAt(new java.util.Date(0L));
            }

            w.setVersion(wDto.getVersion() != null ? wDto.getVersion().longValue()
                    : (w.getVersion() == null ? 0L : w.getVersion().longValue()));

            try {
                if (wDto.getCreatedBy() != null) {
                    w.setCreatedBy(wDto.getCreatedBy());
                }
                if (wDto.getUpdatedBy() != null) {
                    w.setUpdatedBy(wDto.getUpdatedBy());
                }
            } catch (Exception ignoredMeta) {
            }

            updateWorkspaceItemForSync(w, syncUserId, deviceId);
        } else {
            com.eldanix.model.Workspace w = new com.eldanix.model.Workspace();

            w.setId(wsId);
            w.setName(wDto.getName());
            w.setAvatarUrl(wDto.getAvatarUrl());
            w.setIcon(wDto.getIcon());
            w.setMetadata(wDto.getMetadata());
            w.setPublic(wDto.isPublic());
            w.setRootId(rootId);
            w.setPublicRootId(publicRootId);
            w.setCustomizationAsString(wDto.getCustomizationAsString());

            w.setCreatedAt(wDto.getCreatedAt() != null ? wDto.getCreatedAt() : new java.util.Date());
            w.setUpdatedAt(wDto.getUpdatedAt() != null ? wDto.getUpdatedAt() : w.getCreatedAt());

            w.setDeleted(wDto.isDeleted());
            w.setDeletedAt(wDto.getDeletedAt() != null ? wDto.getDeletedAt() : new java.util.Date(0L));

            w.setVersion(wDto.getVersion() != null ? wDto.getVersion().longValue() : 0L);

            try {
                if (wDto.getCreatedBy() != null) {
                    w.setCreatedBy(wDto.getCreatedBy());
                }
                if (wDto.getUpdatedBy() != null) {
                    w.setUpdatedBy(wDto.getUpdatedBy());
                }
            } catch (Exception ignoredMeta) {
            }

            createWorkspaceItemForSync(w, syncUserId, deviceId);
        }
    }

    /**
     * Записывает конфликт в журнал конфликтов.
     */
    private void recordConflict(String entityType,
                                UUID entityId,
                                Long clientVersion,
                                Long serverVersion,
                                UUID deviceId,
                                String data) {
        com.eldanix.model.ConflictLog conflict = new com.eldanix.model.ConflictLog();
        conflict.setEntityType(entityType);
        conflict.setEntityId(entityId);
        conflict.setClientVersion(clientVersion);
        conflict.setServerVersion(serverVersion);
        conflict.setDeviceId(deviceId);
        conflict.setData(data);
        conflictLogRepository.save(conflict);

        loggingService.logInfo("Conflict recorded: entityId=" + entityId
                + ", clientVersion=" + clientVersion + ", serverVersion=" + serverVersion);
    }



    private long safeVersion(Long v) {
        return v == null ? 0L : v;
    }

    /**
     * Stale check for local replay: compares the incoming version only to the
     * current persisted version.
     */
    private boolean isStaleForLocalApply(Long currentVersion, Long incomingVersion) {
        if (incomingVersion == null) {
            return false;
        }
        long curr = safeVersion(currentVersion);
        return incomingVersion < curr;
    }

    private boolean shouldSkipDeleteForLocalApply(Long currentVersion, Long incomingVersion, boolean alreadyDeleted) {
        return ChangeLogService.isLocalOnlyContext()
                && alreadyDeleted
                && isStaleForLocalApply(currentVersion, incomingVersion);
    }

    private Boolean extractIncomingDeletedFlag(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }
        try {
            JsonNode node = objectMapper.readTree(data);
            if (node == null || node.isNull()) {
                return null;
            }

            JsonNode deletedNode = node.get("deleted");
            if (deletedNode == null || deletedNode.isNull()) {
                deletedNode = node.get("isDeleted");
            }
            if (deletedNode == null || deletedNode.isNull()) {
                deletedNode = node.get("is_deleted");
            }
            if (deletedNode == null || deletedNode.isNull()) {
                return null;
            }

            if (deletedNode.isBoolean()) {
                return deletedNode.asBoolean();
            }
            if (deletedNode.isInt() || deletedNode.isLong()) {
                return deletedNode.asLong() != 0L;
            }
            if (deletedNode.isTextual()) {
                String raw = deletedNode.asText();
                if (raw == null) {
                    return null;
                }
                String v = raw.trim().toLowerCase(java.util.Locale.ROOT);
                if (v.isEmpty()) {
                    return null;
                }
                if ("true".equals(v) || "1".equals(v) || "yes".equals(v)) {
                    return true;
                }
                if ("false".equals(v) || "0".equals(v) || "no".equals(v)) {
                    return false;
                }
                return null;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private Long resolveVersionForSyncApply(String entityType,
                                            UUID entityId,
                                            Long currentVersion,
                                            Long clientVersion,
                                            UUID deviceId,
                                            String data) {
        if (ChangeLogService.isLocalOnlyContext()) {
            long cur = safeVersion(currentVersion);
            if (clientVersion == null) {
                return cur;
            }
            return Math.max(cur, clientVersion);
        }

        long cur = safeVersion(currentVersion);
        if (clientVersion == null) {
            return cur + 1L;
        }
        if (clientVersion > cur) {
            return clientVersion;
        }
        if (clientVersion.longValue() == cur) {
            return cur;
        }

        recordConflict(entityType, entityId, clientVersion, cur, deviceId, data);
        return cur + 1L;
    }

    private final java.util.Map<UUID, UUID> topWorkspaceCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Создаёт новый WorkspaceItem при синхронизации.
     * Логика:
     * 1) Подготовить поля item
     * 2) Сохранить item в соответствующий репозиторий
     * 3) Создать запись в HierarchyEntity (parentId, ...)
     * 4) Логировать изменения в ChangeLog
     */
    public <T extends WorkspaceItem> T createWorkspaceItemForSync(T item, UUID userId, UUID deviceId) throws IOException {
        // Сброс кэша «к какому workspace относится item», т.к. создаём новую сущность
        if (item != null && item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }

        // Унифицированная подготовка полей
        if (item != null) {
            normalizeForSync(item, userId);
        }
        long seq = changeLogSeqService.nextSeq();

        // Гарантируем корректные таймстемпы (для всех сущностей)
        java.util.Date now = new java.util.Date();
        if (item.getCreatedAt() == null) item.setCreatedAt(now);
        if (item.getUpdatedAt() == null) item.setUpdatedAt(now);
        if (item.getDeletedAt() == null) item.setDeletedAt(new java.util.Date(0L));

        // 2) Сохраняем в соответствующий репозиторий
        T savedItem = saveWorkspaceItem(item);

        ensureOwnerAccessBootstrapForSync(savedItem, userId, deviceId);

        loggingService.logInfo("Created (Sync) WorkspaceItem: id=" + savedItem.getId()
                + ", type=" + savedItem.getClass().getSimpleName()
                + ", name=" + savedItem.getName());

        // 3) HierarchyEntity
        HierarchyEntity he = hierarchyRepository.findById(savedItem.getId()).orElseGet(HierarchyEntity::new);
        he.setId(savedItem.getId());
        he.setName(savedItem.getName() != null ? savedItem.getName() : savedItem.getClass().getSimpleName());
        he.setParentId(savedItem.getParentId());
        he.setType(savedItem.getClass().getSimpleName().toUpperCase(Locale.ROOT));

        if (he.getAdditionalData() == null) {
            he.setAdditionalData(buildDefaultAdditionalData(savedItem));
        }

        // created/updated и deleted
        if (he.getCreatedAt() == null) {
            he.setCreatedAt(savedItem.getCreatedAt() != null ? savedItem.getCreatedAt() : now);
        }
        he.setUpdatedAt(savedItem.getUpdatedAt() != null ? savedItem.getUpdatedAt() : now);
        he.setDeleted(savedItem.isDeleted());
        he.setDeletedAt(savedItem.isDeleted()
                ? (savedItem.getDeletedAt() != null ? savedItem.getDeletedAt() : now)
                : new java.util.Date(0L));

        if (he.getCreatedSeq() == 0L) {
            he.setCreatedSeq(seq);
        }
        he.setUpdatedSeq(seq);
        if (savedItem.isDeleted()) {
            he.setDeletedSeq(seq);
        } else {
            he.setDeletedSeq(null);
        }

        saveHierarchyEntity(he);

        parentTypeCache.evictParentTypeCacheFor(savedItem.getId());

        changeLogService.logChangeWithSeq(savedItem, userId, deviceId, "CREATE",
                savedItem.getVersion() == null ? 0L : savedItem.getVersion(), seq);
        indexWorkspaceItemSafe(savedItem);

        return savedItem;
    }

    /**
     * Deleted items are removed from the search index. Everything else is
     * (re)indexed together with its top-level workspace id.
     */
    private void indexWorkspaceItemSafe(WorkspaceItem item) {
        if (item == null || item.getId() == null) {
            return;
        }
        if (item.isDeleted()) {
            removeFromIndexAfterCommit(item.getId());
            return;
        }
        UUID workspaceId = findTopWorkspaceIdForItem(item);
        indexWorkspaceItemAfterCommit(item, workspaceId);
    }

    /**
     * Schedules indexing to happen only after the surrounding database
     * transaction commits, via afterCommit().
     *
     * AssistantChat items are never indexed. For pages getPlainText() is
     * invoked eagerly, before the deferral.
     */
    private void indexWorkspaceItemAfterCommit(WorkspaceItem item, UUID workspaceId) {
        if (item == null || item.getId() == null) {
            return;
        }
        if (item instanceof AssistantChat) {
            return;
        }

        if (item instanceof com.eldanix.model.Page page) {
            page.getPlainText();
        }

        afterCommit(
                () -> indexingService.indexWorkspaceItem(item, workspaceId),
                "index workspace item " + item.getId()
        );
    }

    private void removeFromIndexAfterCommit(UUID itemId) {
        if (itemId == null) {
            return;
        }
        afterCommit(
                () -> indexingService.removeWorkspaceItem(itemId),
                "remove from index " + itemId
        );
    }

    private void afterCommit(Runnable action, String description) {
        Runnable guarded = () -> {
            try {
                action.run();
            } catch (Exception e) {
                loggingService.logInfo("[SEARCH] failed to " + description + ": " + e.getMessage());
                loggingService.logException(e);
            }
        };

        if (!org.springframework.transaction.support.TransactionSynchronizationManager.isSynchronizationActive()) {
            guarded.run();
            return;
        }

        org.springframework.transaction.support.TransactionSynchronizationManager.registerSynchronization(
                new org.springframework.transaction.support.TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        guarded.run();
                    }
                }
        );
    }

    /**
     * Makes sure the owner (the creator, or the sync actor as fallback) has an owner role
     * and a private EDIT permission on the item; publishes an AclChangedEvent if anything
     * was created.
     */
    void ensureOwnerAccessBootstrapForSync(WorkspaceItem item, UUID syncActorUserId, UUID deviceIdCandidate) {
        if (item == null || item.getId() == null) {
            return;
        }
        if (syncAclBootstrapSkipItems.get().contains(item.getId())) {
            return;
        }

        UUID ownerUserId = item.getCreatedBy() != null ? item.getCreatedBy() : syncActorUserId;
        if (ownerUserId == null) {
            return;
        }
        UUID deviceId = resolveDeviceId(deviceIdCandidate);
        Date now = new Date();
        boolean aclTouched = false;

        boolean hasOwnerRole = roleRepository.findByWorkspaceItemId(item.getId()).stream()
                .filter(Objects::nonNull)
                .filter(role -> !role.isDeleted())
                .anyMatch(role -> role.getGroupId() == null
                        && ownerUserId.equals(role.getUserId())
                        && role.getRoleType() == com.eldanix.model.RoleType.mO);

        if (!hasOwnerRole) {
            com.eldanix.model.Role role = new com.eldanix.model.Role();
            role.setId(UUID.randomUUID());
            role.setWorkspaceItemId(item.getId());
            role.setUserId(ownerUserId);
            role.setGroupId(null);
            role.setRoleType(com.eldanix.model.RoleType.mO);
            role.setVersion(0L);
            role.setDeleted(false);
            role.setCreatedAt(now);
            role.setUpdatedAt(now);
            role.setDeletedAt(new Date(0L));
            com.eldanix.model.Role savedRole = roleRepository.save(role);
            changeLogService.logChange(savedRole, ownerUserId, deviceId, "CREATE", 0L);
            aclTouched = true;
        }

        boolean hasPrivateEditPermission = permissionRepository.findByWorkspaceItemId(item.getId()).stream()
                .filter(Objects::nonNull)
                .filter(permission -> !permission.isDeleted())
                .anyMatch(permission -> permission.getGroupId() == null
                        && ownerUserId.equals(permission.getUserId())
                        && permission.getAccessType() == com.eldanix.model.AccessType.PRIVATE
                        && permission.getAccessRight() == com.eldanix.model.AccessRight.EDIT);

        if (!hasPrivateEditPermission) {
            com.eldanix.model.Permission permission = new com.eldanix.model.Permission();
            permission.setId(UUID.randomUUID());
            permission.setWorkspaceItemId(item.getId());
            permission.setUserId(ownerUserId);
            permission.setGroupId(null);
            permission.setAccessRight(com.eldanix.model.AccessRight.EDIT);
            permission.setAccessType(com.eldanix.model.AccessType.PRIVATE);
            permission.setVersion(0L);
            permission.setDeleted(false);
            permission.setCreatedAt(now);
            permission.setUpdatedAt(now);
            permission.setDeletedAt(new Date(0L));
            permission.setMethodChain(new java.util.ArrayList<>(java.util.List.of(com.eldanix.model.AccessMethod.NONE)));
            com.eldanix.model.Permission savedPermission = permissionRepository.save(permission);
            changeLogService.logChange(savedPermission, ownerUserId, deviceId, "CREATE", 0L);
            aclTouched = true;
        }

        if (aclTouched && publisher != null) {
            publisher.publishEvent(new AclChangedEvent(item.getId()));
        }
    }

    // ── SYNC‑эквиваленты CRUD ────────────────────────────────────────────────

    /**
     * Обновляет WorkspaceItem при синхронизации на стороне сервера.
     */
    public <T extends WorkspaceItem> T updateWorkspaceItemForSync(T item, UUID userId, UUID deviceId) throws IOException {
        // Унифицированная подготовка полей
        if (item != null && item.getId() != null) {
            topWorkspaceCache.remove(item.getId());
        }
        if (item != null) {
            normalizeForSync(item, userId);
        }
        long seq = changeLogSeqService.nextSeq();

        // Гарантируем заполнение мета-полей
        java.util.Date now = new java.util.Date();
        if (item.getCreatedAt() == null) item.setCreatedAt(now);
        if (item.getUpdatedAt() == null) item.setUpdatedAt(now);
        if (item.getDeletedAt() == null) item.setDeletedAt(new java.util.Date(0L));

        // 1) Сохранение сущности
        T updatedItem = saveWorkspaceItem(item);
        loggingService.logInfo("Updated (Sync) WorkspaceItem: id=" + updatedItem.getId()
                + ", type=" + updatedItem.getClass().getSimpleName()
                + ", name=" + updatedItem.getName());

        // 2) Обновление HierarchyEntity
        HierarchyEntity he = hierarchyRepository.findById(updatedItem.getId()).orElseGet(HierarchyEntity::new);
        he.setId(updatedItem.getId());
        he.setName(updatedItem.getName() != null
                ? updatedItem.getName()
                : updatedItem.getClass().getSimpleName());
        he.setParentId(updatedItem.getParentId());
        he.setType(updatedItem.getClass().getSimpleName().toUpperCase());
        if (he.getAdditionalData() == null) {
            he.setAdditionalData(buildDefaultAdditionalData(updatedItem));
        }

        if (he.getCreatedAt() == null) {
            he.setCreatedAt(updatedItem.getCreatedAt() != null ? updatedItem.getCreatedAt() : now);
        }
        he.setUpdatedAt(updatedItem.getUpdatedAt() != null ? updatedItem.getUpdatedAt() : now);
        he.setDeleted(updatedItem.isDeleted());
        he.setDeletedAt(updatedItem.isDeleted()
                ? (updatedItem.getDeletedAt() != null ? updatedItem.getDeletedAt() : now)
                : new java.util.Date(0L));

        if (he.getCreatedSeq() == 0L) {
            he.setCreatedSeq(seq);
        }
        he.setUpdatedSeq(seq);
        if (updatedItem.isDeleted()) {
            he.setDeletedSeq(seq);
        } else {
            he.setDeletedSeq(null);
        }

        saveHierarchyEntity(he);
        parentTypeCache.evictParentTypeCacheFor(updatedItem.getId());

        // 3) Логируем
        changeLogService.logChangeWithSeq(updatedItem, userId, deviceId, "UPDATE",
                updatedItem.getVersion() == null ? 0L : updatedItem.getVersion(), seq);
        indexWorkspaceItemSafe(updatedItem);

        return updatedItem;
    }
    /**
     * Получает order из любой из твоих сущностей, даже если нет общего родителя.
     */
    private int getOrderSafe(WorkspaceItem w) {
        try {
            return (Integer) w.getClass().getMethod("getOrder").invoke(w);
        } catch (Exception e) {
            throw new IllegalStateException("Нет getOrder() в " + w.getClass().getSimpleName(), e);
        }
    }

    /**
     * Устанавливает порядок сущности (сеттер должен существовать!).
     */
    private void setOrderSafe(WorkspaceItem w, int val) {
        try {
            w.getClass().getMethod("setOrder", int.class).invoke(w, val);
        } catch (Exception e) {
            throw new IllegalStateException("Нет setOrder(int) в " + w.getClass().getSimpleName(), e);
        }
    }

    public ParentType getParentTypeForEntityType(String entityType) {
        return switch (entityType.toUpperCase(Locale.ROOT)) {
            case "WORKSPACE" -> ParentType.WORKSPACE;
            case "PAGE" -> ParentType.PAGE;
            case "PROJECT" -> ParentType.PROJECT;
            case "SPRINT" -> ParentType.SPRINT;
            case "MILESTONE" -> ParentType.MILESTONE;
            case "PROJECTTASK", "TASK" -> ParentType.PROJECTTASK;
            case "FORM" -> ParentType.FORM;
            case "FLOW" -> ParentType.FLOW;
            case "FOLDER" -> ParentType.FOLDER;
            default -> null;
        };
    }

    // ── Hot workspace read cache ─────────────────────────────────────────────

    public <T extends WorkspaceItem> Optional<T> findWorkspaceItemById(UUID id, ParentType parentType) {
        if (id == null) {
            return Optional.empty();
        }
        return WorkspaceItemReadCache.get(id, parentType, () -> loadWorkspaceItemById(id, parentType));
    }
}
