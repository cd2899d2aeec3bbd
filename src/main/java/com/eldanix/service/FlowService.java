/*
 * Manages flow workspace items: creating them under an optional parent, reading, patching,
 * replacing their graph, deleting, and converting entities into FlowResponse DTOs. Each write
 * resolves the device id to a UUID, loads the flow through EntityManager, checks an access right
 * through the private can helper, then saves through EntityManager along with the acting user and
 * device. Creation also writes an OWNER role and a private EDIT permission for the creator, then
 * sends a create notification, all after the item is saved. Reads load the payload-bearing entity
 * through FlowRepository, and mapToFlowResponse merges it with the caller's permissions and the
 * item's ACL data.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Flow;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.payload.request.CreateFlowRequest;
import com.eldanix.payload.request.UpdateFlowRequest;
import com.eldanix.payload.response.FlowResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.FlowRepository;
import com.eldanix.security.UserPrincipal;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring singleton: collaborators arrive through the constructor and are final, while the three
 * feature flags are injected into fields after construction, so the constructor must not read
 * them.
 */
@Service
public class FlowService {

    // Сервисы
    private final EntityManager entityManager;
    /**
     * Holds roles, permissions and ACL data, and runs both the regular and the fast permission
     * check.
     */
    private final AccessManager accessManager;
    /**
     * Used only to load a flow with its payload in findFlowWithPayloadOrThrow; every other lookup
     * goes through entityManager.
     */
    private final FlowRepository flowRepository;
    /**
     * Converts the raw device id from a request into UUID or string form; every write passes the
     * resulting UUID on.
     */
    private final DeviceIdResolver deviceIdResolver;

    // Feature toggle: включить «быстрые» проверки прав для типов проектов/спринтов/flow
    @Value("${features.fast-permissions.projects:false}")
    private boolean fastProjectsEnabled;

    /**
     * Each flag defaults to false when its property is absent, so the fast check is opt-in per
     * parent type; the projects flag above works the same way.
     */
    @Value("${features.fast-permissions.sprints:false}")
    private boolean fastSprintsEnabled;

    @Value("${features.fast-permissions.flows:false}")
    private boolean fastFlowsEnabled;

    public FlowService(
            EntityManager entityManager,
            AccessManager accessManager,
            FlowRepository flowRepository,
            DeviceIdResolver deviceIdResolver
    ) {
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.flowRepository = flowRepository;
        this.deviceIdResolver = deviceIdResolver;
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  REQUEST VALIDATION
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Проверка access-right'а на flow или любой элемент рабочей области.
     * Если parentType = PROJECT, SPRINT или FLOW и соответствующий fast-flag включён, используется быстрый алгоритм,
     * иначе accessManager.hasPermission(...).
     */
    private boolean can(String userId, UUID itemId, AccessRight right) {
        // The type is detected for the item being checked, so when a flow is created it is the
        // parent's type that picks the algorithm.
        ParentType pt = entityManager.detectParentType(itemId);
        // Example: with only the sprints flag on, a SPRINT item takes the fast path, while PROJECT
        // or FLOW items still use hasPermission; any other detected type always uses
        // hasPermission.
        boolean useFast =
                (fastProjectsEnabled && pt == ParentType.PROJECT)
                        || (fastSprintsEnabled && pt == ParentType.SPRINT)
                        || (fastFlowsEnabled && (pt == ParentType.FLOW));

        // Both branches take the same arguments and return a plain yes or no; the user id is a
        // string here, which is why callers call toString on their UUID.
        return useFast
                ? accessManager.hasPermissionFast(userId, itemId, right)
                : accessManager.hasPermission(userId, itemId, right);
    }

    /**
     * Public string form of the device id for outside callers; the methods in this service use the
     * UUID form instead.
     */
    public String ensureDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolveToString(deviceIdCandidate);
    }

    /**
     * Called first in every write, so the device UUID is ready for the save, role and permission
     * calls that follow.
     */
    private UUID ensureDeviceUuid(String deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate);
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  CREATE
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Создать новый flow (с проверкой parentType/Id).
     * При создании flow всегда регистрируем роль/permission для создателя.
     */
    public FlowResponse createFlow(CreateFlowRequest req, UUID userId, String deviceId) throws IOException, IllegalAccessException {
        // The parent EDIT check happens inside createFlowInternal; the DTO is mapped for the
        // creator only after their role and permission have been written.
        Flow saved = createFlowInternal(req, userId, deviceId, false);
        return mapToFlowResponse(saved, userId);
    }

    /**
     * Same creation path with the parent EDIT check switched off; it returns the raw entity
     * without mapping.
     */
    public Flow createFlowForBootstrap(CreateFlowRequest req, UUID userId, String deviceId) throws IOException, IllegalAccessException {
        return createFlowInternal(req, userId, deviceId, true);
    }

    private Flow createFlowInternal(CreateFlowRequest req, UUID userId, String deviceId, boolean skipParentEditCheck) throws IOException, IllegalAccessException {
        UUID devId = ensureDeviceUuid(deviceId);
        ParentType parentType = ParentType.fromValue(req.getParentType());

        // A null or empty parentId means no parent; any other value must be a valid UUID, or
        // UUID.fromString throws IllegalArgumentException before any permission check or write.
        UUID parentUUID = (req.getParentId() == null || req.getParentId().isEmpty())
                ? null
                : UUID.fromString(req.getParentId());

        // With no parent there is nothing to check, so root-level creation needs no right; the
        // bootstrap path skips the check even when a parent is given.
        if (!skipParentEditCheck && parentUUID != null) {
            boolean canEditParent = can(userId.toString(), parentUUID, AccessRight.EDIT);
            if (!canEditParent) {
                throw new IllegalAccessException("No EDIT permission on parent for creating flow");
            }
        }

        // Request values are copied as they are, with no validation here; the request's order
        // value goes into sortOrder.
        Flow flow = Flow.builder()
                .name(req.getName())
                .icon(req.getIcon())
                .description(req.getDescription())
                .nodes(req.getNodes())
                .edges(req.getEdges())
                .pinned(req.isPinned())
                .archived(req.isArchived())
                .shared(req.isShared())
                .color(req.getColor())
                .sortOrder(req.getOrder())
                .lastOpened(req.getLastOpened())
                .size(req.getSize())
                .editorConfig(req.getEditorConfig())
                .uiConfig(req.getUiConfig())
                .parentId(parentUUID)
                .build();

        // Bookkeeping is set after build: both timestamps start at the same moment, version starts
        // at 0, and role and access inheritance are off, so rights on the new flow come only from
        // the entries written below.
        flow.setParentType(parentType);
        flow.setCreatedAt(new Date());
        flow.setUpdatedAt(new Date());
        // deletedAt gets the epoch instant rather than null, so mapToFlowResponse renders it as
        // 1970-01-01T00:00:00Z instead of leaving it out.
        flow.setDeletedAt(new Date(0));
        flow.setVersion(0L);
        flow.setInheritRoles(false);
        flow.setInheritAccess(false);

        // From here on the saved instance is used, because the role, permission and notification
        // calls need its id and root id.
        Flow saved = entityManager.createWorkspaceItem(flow, userId, devId);

        // сразу создаём owner-роль + EDIT-permission для создателя
        accessManager.createRole(saved.getId(), userId, null, RoleType.OWNER, devId);
        // The role and this permission are written after the save and before the notification; if
        // either call throws, the flow already exists but no create notification has been sent.
        accessManager.createPermission(
                saved.getId(),
                userId,
                null,
                AccessRight.EDIT,
                AccessType.PRIVATE,
                List.of(AccessMethod.NONE),
                devId
        );

        // The type label is the fixed string Flow here, while createFlowUi takes it from the
        // runtime class name.
        entityManager.notifyAboutWorkspaceItemChange(
                saved.getId(),
                "Flow",
                "create",
                saved.getName(),
                saved.getRootId(),
                userId
        );
        return saved;
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  GET
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Получить «полный» Flow (с полем payload). Возвращаем DTO (FlowResponse).
     */
    public FlowResponse getFlowById(UUID flowId, UserPrincipal currentUser) throws NoSuchElementException, IllegalAccessException {
        // Проверяем VIEW на flowId
        if (!can(currentUser.getId().toString(), flowId, AccessRight.VIEW)) {
            // Here the VIEW check runs before the flow is loaded; the update and delete methods
            // load first and check second.
            throw new IllegalAccessException("No VIEW permission on flow");
        }

        // Loaded through the repository so the payload fields are present; an unknown id raises
        // NoSuchElementException.
        Flow flow = findFlowWithPayloadOrThrow(flowId);
        return mapToFlowResponse(flow, currentUser.getId());
    }

    /**
     * Загрузить Flow по id и бросить NoSuchElementException,
     * если ничего не нашлось. Возвращаем сам entity (с payload).
     */
    public Flow findFlowWithPayloadOrThrow(UUID id) {
        return flowRepository.findOneWithPayloadById(id)
                .orElseThrow(() -> new NoSuchElementException("Flow not found: " + id));
    }


    // -----------------------------------------------------------------------------------------------------------------
    //  UPDATE (полное изменение параметров — patch)
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Обновить поля flow (по DTO UpdateFlowRequest). Требуется EDIT на flowId.
     */
    public void updateFlow(UUID flowId, UpdateFlowRequest req, UUID userId, String deviceId)
            throws NoSuchElementException, IllegalAccessException, IOException {
        UUID devId = ensureDeviceUuid(deviceId);

        // The item is looked up as a FLOW and cast; an unknown id fails with
        // NoSuchElementException before any permission check.
        Flow flow = entityManager.findWorkspaceItemById(flowId, ParentType.FLOW)
                .map(item -> (Flow) item)
                .orElseThrow(() -> new NoSuchElementException("Flow not found"));

        // The check uses the loaded entity's id, after the existence check above.
        if (!can(userId.toString(), flow.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on flow");
        }

        // Tracks whether anything differs, so a request that changes nothing writes nothing and
        // leaves updatedAt alone.
        boolean changed = false;

        // PUBLIC ACCESS
        UpdateFlowRequest.PublicAccessRequest pa = req.getPublicAccess();
        // When publicAccess is present, each of its four values is compared and applied; the block
        // has no per-field skip, so all four must be sent as intended.
        if (pa != null) {
            if (flow.isCanDuplicate() != pa.isCanDuplicate()) {
                flow.setCanDuplicate(pa.isCanDuplicate());
                changed = true;
            }
            if (flow.isShowSidebar() != pa.isShowSidebar()) {
                flow.setShowSidebar(pa.isShowSidebar());
                changed = true;
            }
            if (flow.isShowHeader() != pa.isShowHeader()) {
                flow.setShowHeader(pa.isShowHeader());
                changed = true;
            }
            if (flow.isCanCopySelection() != pa.isCanCopySelection()) {
                flow.setCanCopySelection(pa.isCanCopySelection());
                changed = true;
            }
        }

        // Outside publicAccess, null means leave unchanged, so no field can be cleared to null
        // through this method; a value equal to the current one does not count as a change.
        if (req.getName() != null && !req.getName().equals(flow.getName())) {
            flow.setName(req.getName()); changed = true;
        }
        if (req.getIcon() != null && !req.getIcon().equals(flow.getIcon())) {
            flow.setIcon(req.getIcon()); changed = true;
        }
        if (req.getDescription() != null && !req.getDescription().equals(flow.getDescription())) {
            flow.setDescription(req.getDescription()); changed = true;
        }
        if (req.getNodes() != null && !req.getNodes().equals(flow.getNodes())) {
            flow.setNodes(req.getNodes()); changed = true;
        }
        if (req.getEdges() != null && !req.getEdges().equals(flow.getEdges())) {
            flow.setEdges(req.getEdges()); changed = true;
        }
        // Example: getPinned() returns TRUE on an unpinned flow, so pinned is set and changed
        // becomes true; a null value leaves pinned as it was.
        if (req.getPinned() != null && req.getPinned() != flow.isPinned()) {
            flow.setPinned(req.getPinned()); changed = true;
        }
        if (req.getArchived() != null && req.getArchived() != flow.isArchived()) {
            flow.setArchived(req.getArchived()); changed = true;
        }
        if (req.getShared() != null && req.getShared() != flow.isShared()) {
            flow.setShared(req.getShared()); changed = true;
        }
        if (req.getColor() != null && !req.getColor().equals(flow.getColor())) {
            flow.setColor(req.getColor()); changed = true;
        }
        // sortOrder and order are separate request fields, each compared and set on its own.
        if (req.getSortOrder() != null && req.getSortOrder() != flow.getSortOrder()) {
            flow.setSortOrder(req.getSortOrder()); changed = true;
        }
        if (req.getOrder() != null && req.getOrder() != flow.getOrder()) {
            flow.setOrder(req.getOrder()); changed = true;
        }
        if (req.getLastOpened() != null && !req.getLastOpened().equals(flow.getLastOpened())) {
            flow.setLastOpened(req.getLastOpened()); changed = true;
        }
        if (req.getSize() != null && req.getSize() != flow.getSize()) {
            flow.setSize(req.getSize()); changed = true;
        }
        // editorConfig and uiConfig are compared with equals, so an identical value does not
        // trigger a save.
        if (req.getEditorConfig() != null && !req.getEditorConfig().equals(flow.getEditorConfig())) {
            flow.setEditorConfig(req.getEditorConfig()); changed = true;
        }
        if (req.getUiConfig() != null && !req.getUiConfig().equals(flow.getUiConfig())) {
            flow.setUiConfig(req.getUiConfig()); changed = true;
        }

        // Only here are updatedAt refreshed and the item persisted, once for all the changed
        // fields.
        if (changed) {
            flow.setUpdatedAt(new Date());
            entityManager.updateWorkspaceItem(flow, userId, devId);
        }
    }

    /**
     * Runs the same load and EDIT check as updateFlow without changing anything, so a caller can
     * fail early with the same exceptions.
     */
    public void requireEditable(UUID flowId, UUID userId) throws java.util.NoSuchElementException,
            IllegalAccessException {
        Flow flow = entityManager.findWorkspaceItemById(flowId, ParentType.FLOW)
                .map(item -> (Flow) item)
                .orElseThrow(() -> new java.util.NoSuchElementException("Flow not found"));

        if (!can(userId.toString(), flow.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on flow");
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  UPDATE GRAPH ONLY
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Обновить только nodes/edges (graph mutations).
     * Требует EDIT на flowId.
     */
    public void updateFlowGraph(UUID flowId, String nodesJson, String edgesJson, UUID userId, String deviceId)
            throws NoSuchElementException, IllegalAccessException, IOException {
        UUID devId = ensureDeviceUuid(deviceId);

        Flow flow = entityManager.findWorkspaceItemById(flowId, ParentType.FLOW)
                .map(item -> (Flow) item)
                .orElseThrow(() -> new NoSuchElementException("Flow not found"));

        if (!can(userId.toString(), flow.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on flow");
        }

        // Both values are written as given, including null, with no comparison, so every call
        // saves the flow and moves updatedAt.
        flow.setNodes(nodesJson);
        flow.setEdges(edgesJson);
        flow.setUpdatedAt(new Date());
        entityManager.updateWorkspaceItem(flow, userId, devId);
    }

    /**
     * Обновить flow, который был сгенерирован автоматически.
     * В отличие от обычного updateFlow(...), этот метод НЕ проверяет прав доступа.
     */
    public void refreshGeneratedFlow(UUID flowId, String name, String description, String nodesJson, String edgesJson, UUID userId, String deviceId)
            throws NoSuchElementException, IOException {
        UUID devId = ensureDeviceUuid(deviceId);

        // Loaded the same way as the other updates; a missing flow raises NoSuchElementException
        // before any field is touched.
        Flow flow = entityManager.findWorkspaceItemById(flowId, ParentType.FLOW)
                .map(item -> (Flow) item)
                .orElseThrow(() -> new NoSuchElementException("Flow not found"));

        // A null or blank name keeps the current name, but description, nodes and edges are
        // replaced on every call, even with null.
        if (name != null && !name.isBlank()) {
            flow.setName(name);
        }
        flow.setDescription(description);
        flow.setNodes(nodesJson);
        flow.setEdges(edgesJson);
        flow.setUpdatedAt(new Date());
        // Always persists, with the given user and device recorded by EntityManager.
        entityManager.updateWorkspaceItem(flow, userId, devId);
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  DELETE
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Удалить flow. Требуется EDIT на flowId.
     */
    public void deleteFlow(UUID flowId, UUID userId, String deviceId) throws NoSuchElementException, IllegalAccessException, IOException {
        UUID devId = ensureDeviceUuid(deviceId);

        Flow flow = entityManager.findWorkspaceItemById(flowId, ParentType.FLOW)
                .map(item -> (Flow) item)
                .orElseThrow(() -> new NoSuchElementException("Flow not found"));

        // Deletion requires EDIT; no separate delete right is checked here.
        if (!can(userId.toString(), flow.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on flow");
        }

        // The removal itself, and any effect on related items, is left to deleteWorkspaceItem.
        entityManager.deleteWorkspaceItem(flow, userId, devId);
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  MAPPER
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Преобразует сущность Flow → DTO FlowResponse.
     * Добавляем methodChain (объединённый список) и итоговые accessRight/accessType.
     */
    public FlowResponse mapToFlowResponse(Flow flow, UUID currentUserId) {
        // 1) Собираем все VIEW-разрешения, которые дают возможность просмотра текущему пользователю
        List<com.eldanix.model.Permission> viewPerms =
                accessManager.findAllPermissionsForUserExtended(
                        currentUserId,
                        flow.getId(),
                        AccessRight.VIEW
                );

        // 2) Объединяем методики: берём methodChain из всех подходящих записей
        Set<com.eldanix.model.AccessMethod> union = new HashSet<>();
        // Method chains from all matching VIEW permissions are merged into one set, so duplicates
        // collapse; null chains are skipped.
        for (com.eldanix.model.Permission p : viewPerms) {
            if (p.getMethodChain() != null) {
                union.addAll(p.getMethodChain());
            }
        }
        // Если почему-то в объединении есть NONE и ещё что-то — убираем NONE
        if (union.contains(com.eldanix.model.AccessMethod.NONE) && union.size() > 1) {
            // Example: NONE plus one other method leaves only the other, while NONE alone is kept;
            // the names then come from a HashSet, so their order in the list is not fixed.
            union.remove(com.eldanix.model.AccessMethod.NONE);
        }
        // Имена методик в List<String>
        List<String> methodChain = union.stream().map(Enum::name).toList();

        // 3) Выставляем итоговое accessRight и accessType по самым «высоким» найденным permission
        com.eldanix.model.AccessRight effRight = com.eldanix.model.AccessRight.NONE;
        com.eldanix.model.AccessType effType = com.eldanix.model.AccessType.PRIVATE;
        for (com.eldanix.model.Permission p : viewPerms) {
            // A permission wins only when its right has a strictly greater ordinal, so the result
            // follows the enum's declaration order; on a tie the earlier winner's right stays.
            if (p.getAccessRight().ordinal() > effRight.ordinal()) {
                effRight = p.getAccessRight();
                // If the winning permission has a null type, effType keeps its previous value,
                // which starts as PRIVATE.
                if (p.getAccessType() != null) {
                    effType = p.getAccessType();
                }
            } else if (p.getAccessRight() == effRight && p.getAccessType() == com.eldanix.model.AccessType.PUBLIC) {
                // Example: two permissions with the same right, the first PRIVATE and the second
                // PUBLIC: the first sets the right with PRIVATE, and the second raises the type to
                // PUBLIC; a later tie never lowers PUBLIC back to PRIVATE.
                effType = com.eldanix.model.AccessType.PUBLIC;
            }
        }

        com.eldanix.model.AccessData acl = accessManager.getAccessDataForItem(flow.getId(), currentUserId);
        // Copied into a new set so that removing the author does not change the ACL's own set;
        // null view users become an empty set.
        Set<UUID> users = new HashSet<>(acl.getViewUsers() != null ? acl.getViewUsers() : Collections.emptySet());
        UUID author = flow.getCreatedBy();
        // The author is removed so that a flow visible only to its creator is not reported as
        // shared.
        if (author != null) {
            users.remove(author);
        }

        boolean hasPublicView = viewPerms.stream()
                .anyMatch(perm -> perm.getAccessType() == com.eldanix.model.AccessType.PUBLIC);

        // Example: viewUsers {author} with no groups leaves users empty, so shared is false;
        // adding one group makes it true. The entity's own shared flag is not used for the
        // response.
        boolean isShared = !users.isEmpty()
                || (acl.getViewGroups() != null && !acl.getViewGroups().isEmpty());

        List<String> sharedUsers = users.stream()
                .map(UUID::toString)
                .toList();

        List<String> sharedGroups = acl.getViewGroups() != null
                ? acl.getViewGroups().stream().map(UUID::toString).toList()
                : Collections.emptyList();

        // Public if the entity flag is set or any VIEW permission has PUBLIC type.
        boolean isPublic = flow.isPublic() || hasPublicView;

        // Public access settings
        FlowResponse.PublicAccessResponse pa = new FlowResponse.PublicAccessResponse();
        pa.setCanDuplicate(flow.isCanDuplicate());
        pa.setShowSidebar(flow.isShowSidebar());
        pa.setShowHeader(flow.isShowHeader());
        pa.setCanCopySelection(flow.isCanCopySelection());

        // deleted / deletedAt
        boolean deleted = flow.isDeleted();
        // A null deletedAt stays null, and the epoch value set at creation is formatted like any
        // other date.
        String deletedAt = formatDate(flow.getDeletedAt());

        // sortOrder in the response is read from getOrder, not from getSortOrder.
        return FlowResponse.builder()
                .id(flow.getId())
                .name(flow.getName())
                .icon(flow.getIcon())
                .description(flow.getDescription())
                .createdAt(formatDate(flow.getCreatedAt()))
                .updatedAt(formatDate(flow.getUpdatedAt()))
                .deleted(deleted)
                .deletedAt(deletedAt)
                .parentId(flow.getParentId())
                .parentType(flow.getParentType() != null ? flow.getParentType().getValue() : null)
                .nodes(flow.getNodes())
                .edges(flow.getEdges())
                .pinned(flow.isPinned())
                .archived(flow.isArchived())
                .shared(isShared)
                .color(flow.getColor())
                .sortOrder(flow.getOrder())
                .lastOpened(flow.getLastOpened())
                .size(flow.getSize())
                // methodChain и accessRight/accessType
                .methodChain(methodChain)
                .accessRight(effRight.name())
                .accessType(effType.name())
                .sharedWithUser(sharedUsers)
                .sharedWithGroup(sharedGroups)
                .isPublic(isPublic)
                .publicRootId(flow.getPublicRootId())
                .version(flow.getVersion())
                .publicAccess(pa)
                .build();
    }

    private String formatDate(java.util.Date date) {
        // Formats the instant in UTC with ISO_INSTANT, for example new Date(0) becomes
        // 1970-01-01T00:00:00Z; null in gives null out.
        return date == null
                ? null
                : DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }

    /**
     * Строит "облегчённый" FlowResponse для случая, когда доступ к flow ограничен.
     * Маппит flow от имени анонимного пользователя без nodes/edges, названия, иконки и описания,
     * а причину записывает в statusChain.
     */
    public FlowResponse buildRestrictedFlowResponse(Flow flow, String reason) {
        UUID anon = new UUID(0L, 0L);
        // Access fields are still computed by mapToFlowResponse, for the id built above rather
        // than for any caller; only content fields are cleared afterwards.
        FlowResponse dto = mapToFlowResponse(flow, anon);
        dto.setNodes(null);
        dto.setEdges(null);
        // Name, icon and description become empty strings, while nodes and edges become null.
        dto.setName("");
        dto.setIcon("");
        dto.setDescription("");
        // The reason is stored as given, without validation.
        dto.setStatusChain(reason);
        return dto;
    }

    /**
     * Создать новый flow (UI-вариант, добавляется в конец).
     */
    public FlowResponse createFlowUi(CreateFlowRequest req, UUID userId, String deviceId) throws IOException, IllegalAccessException {
        UUID devId = ensureDeviceUuid(deviceId);
        // Same parent id rules as createFlowInternal: null or empty means none, and a malformed
        // value throws before any check.
        UUID parentId = (req.getParentId() == null || req.getParentId().isEmpty())
                ? null
                : UUID.fromString(req.getParentId());
        ParentType parentType = ParentType.fromValue(req.getParentType());

        // Same parent EDIT rule as createFlow, with no bypass flag.
        if (parentId != null) {
            boolean canEditParent = can(userId.toString(), parentId, AccessRight.EDIT);
            if (!canEditParent) {
                throw new IllegalAccessException("No EDIT permission on parent for creating flow");
            }
        }

        // Built with setters: the id is generated here before the save, and deleted and
        // publicRootId are set explicitly; shared, size, editorConfig and uiConfig from the
        // request are not copied.
        Flow flow = new Flow();
        flow.setId(UUID.randomUUID());
        flow.setParentId(parentId);
        flow.setParentType(parentType);
        flow.setName(req.getName());
        flow.setIcon(req.getIcon());
        flow.setColor(req.getColor());
        flow.setPinned(req.isPinned());
        flow.setArchived(req.isArchived());
        flow.setDescription(req.getDescription());

        // The request's order goes into order here, whereas createFlowInternal puts it into
        // sortOrder.
        flow.setOrder(req.getOrder());
        flow.setLastOpened(req.getLastOpened());

        flow.setNodes(req.getNodes());
        flow.setEdges(req.getEdges());

        flow.setPublicRootId(null);
        flow.setInheritRoles(false);
        flow.setInheritAccess(false);
        flow.setDeleted(false);
        flow.setCreatedAt(new Date());
        flow.setUpdatedAt(new Date());
        // deletedAt gets the same epoch value as in createFlowInternal.
        flow.setDeletedAt(new Date(0));
        flow.setVersion(0L);

        // Saved with createWorkspaceItemAtEnd instead of createWorkspaceItem; the returned entity
        // supplies the id and root id used below.
        Flow savedFlow = entityManager.createWorkspaceItemAtEnd(flow, userId, devId);

        // Сделать создателя владельцем
        accessManager.createRole(savedFlow.getId(), userId, null, RoleType.OWNER, devId);

        // И дать EDIT-permission
        accessManager.createPermission(
                savedFlow.getId(),
                userId,
                null,
                AccessRight.EDIT,
                AccessType.PRIVATE,
                List.of(AccessMethod.NONE),
                devId
        );

        // The type label is the runtime class's simple name, not a fixed string.
        entityManager.notifyAboutWorkspaceItemChange(
                savedFlow.getId(),
                savedFlow.getClass().getSimpleName(),
                "create",
                savedFlow.getName(),
                savedFlow.getRootId(),
                userId
        );

        // Mapped only after the role, permission and notification calls have run.
        return mapToFlowResponse(savedFlow, userId);
    }

}
