/*
 * Implements form operations over workspace items: creation, lookup, partial update, deletion,
 * hierarchy listing and mapping to response objects. Every rights check here goes through the
 * private can helper, which picks the fast or the regular permission check of the access manager
 * from the detected type of the item and three feature flags. Creation stores the form through the
 * entity manager, then gives the creator a role and a private EDIT permission, and only then sends
 * a change notification. Device identifiers arrive as strings and are turned into UUIDs by the
 * device resolver before they reach persistence or access calls.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.AccessData;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Form;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.RoleType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.CreateFormRequest;
import com.eldanix.payload.request.UpdateFormRequest;
import com.eldanix.payload.response.FormResponse;
import com.eldanix.payload.response.ItemHierarchyResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.FormRepository;
import com.eldanix.security.UserPrincipal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FormService {
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final WorkspaceItemService workspaceItemService;
    private final PinService pinService;
    private final TotpService totpService;
    private final FormRepository formRepository;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Each flag comes from configuration and is false when the property is absent; when a flag is
     * on, can() uses the fast permission check for items whose detected type matches it.
     */
    @Value("${features.fast-permissions.projects:false}")
    private boolean fastProjectsEnabled;
    @Value("${features.fast-permissions.sprints:false}")
    private boolean fastSprintsEnabled;
    @Value("${features.fast-permissions.forms:false}")
    private boolean fastFormsEnabled;

    public FormService(EntityManager entityManager, AccessManager accessManager,
                       WorkspaceItemService workspaceItemService, PinService pinService, TotpService totpService,
                       FormRepository formRepository, DeviceIdResolver deviceIdResolver) {
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.workspaceItemService = workspaceItemService;
        this.pinService = pinService;
        this.totpService = totpService;
        this.formRepository = formRepository;
        this.deviceIdResolver = deviceIdResolver;
    }

    /**
     * Public wrapper over can(), so outside callers get the same flag-driven choice between the
     * fast and the regular permission check.
     */
    public boolean canAccessForm(String userId, UUID formId, AccessRight right) {
        return can(userId, formId, right);
    }

    /** Проверка через fast-path для FORM когда включён features.fast-permissions.forms
     *  (или projects/sprints для соответствующих типов). */
    private boolean can(String userId, UUID itemId, AccessRight right) {
        // The type is detected by the entity manager from the id, not passed in, so the flag that
        // applies is the item's own; e.g. with only the forms flag on, a FORM item uses
        // hasPermissionFast while a PROJECT item still uses hasPermission.
        ParentType pt = entityManager.detectParentType(itemId);
        boolean useFast = (fastProjectsEnabled && pt == ParentType.PROJECT)
                || (fastSprintsEnabled && pt == ParentType.SPRINT)
                || (fastFormsEnabled && pt == ParentType.FORM);
        return useFast ? accessManager.hasPermissionFast(userId, itemId, right)
                       : accessManager.hasPermission(userId, itemId, right);
    }

    /**
     * Every write method calls this as its first step, so if the resolver throws, nothing has been
     * read, checked or saved yet.
     */
    private UUID resolveDeviceId(String deviceId) {
        return deviceIdResolver.resolve(deviceId);
    }

    /**
     * Exposes the resolver result as text for callers that need the device identifier as a string.
     */
    public String ensureDeviceId(String deviceId) {
        return resolveDeviceId(deviceId).toString();
    }

    /**
     * Regular creation path: the skip flag is false, so the caller needs EDIT on the parent, and
     * the saved entity is mapped for the creator.
     */
    public FormResponse createForm(CreateFormRequest req, UUID userId, String deviceId) throws IOException, IllegalAccessException {
        Form savedForm = createFormInternal(req, userId, deviceId, false);
        return mapToFormResponse(savedForm, userId);
    }

    /**
     * Creates a new {@link Form} for bootstrap flows without additional permission checks.
     *
     * @param req      the form creation request
     * @param userId   the user creating the form
     * @param deviceId optional device identifier
     * @return the persisted {@link Form}
     */
    public Form createFormForBootstrap(CreateFormRequest req, UUID userId, String deviceId) throws IOException, IllegalAccessException {
        // Passes true, so only the parent EDIT check is skipped; the role, the permission and the
        // notification are still created exactly as in the regular path.
        return createFormInternal(req, userId, deviceId, true);
    }

    private Form createFormInternal(CreateFormRequest req, UUID userId, String deviceId,
                                    boolean skipParentEditCheck) throws IOException, IllegalAccessException {
        UUID devId = resolveDeviceId(deviceId);
        ParentType parentType = ParentType.fromValue(req.getParentType());
        // Both null and an empty parentId mean no parent; any other text must parse as a UUID,
        // otherwise UUID.fromString throws IllegalArgumentException before any check or write.
        UUID parentUUID = (req.getParentId() == null || req.getParentId().isEmpty()) ? null : UUID.fromString(req.getParentId());
        // With no parent there is nothing to check, so a root-level form is created for any
        // caller; with a parent the caller needs EDIT on it unless the bootstrap path asked to
        // skip.
        if (!skipParentEditCheck && parentUUID != null && !can(userId.toString(), parentUUID, AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on parent for creating form");
        }

        Form form = new Form();
        form.setIcon(req.getIcon());
        form.setName(req.getName());
        form.setFormData(req.getFormData());
        form.setDeleted(false);
        form.setCreatedAt(new Date());
        form.setUpdatedAt(new Date());
        // A live form gets the epoch as deletedAt rather than null, and its version starts at 0.
        form.setDeletedAt(new Date(0));
        form.setVersion(0L);

        form.setParentId(parentUUID);
        form.setParentType(parentType);
        form.setPinned(req.isPinned());
        form.setArchived(req.isArchived());
        form.setShared(req.isShared());
        form.setDescription(req.getDescription());
        form.setSortOrder(req.getSortOrder());
        form.setOrder(req.getOrder());
        form.setLastOpened(req.getLastOpened());
        form.setEditorConfig(req.getEditorConfig());
        form.setUiConfig(req.getUiConfig());
        form.setSize(req.getSize());
        // Role and access inheritance from the parent are turned off, so the role and permission
        // created below are the only access entries this method adds for the form.
        form.setInheritRoles(false);
        form.setInheritAccess(false);
        form.setPublicConfig(req.getPublicConfig());

        // The returned entity is the stored one; its id is what the role, permission and
        // notification calls below refer to.
        Form savedForm = entityManager.createWorkspaceItem(form, userId, devId);

        // The creator gets the mO role and a PRIVATE EDIT permission whose method chain is only
        // NONE.
        accessManager.createRole(savedForm.getId(), userId, null, RoleType.mO, devId);
        accessManager.createPermission(savedForm.getId(), userId, null, AccessRight.EDIT,
                AccessType.PRIVATE, List.of(AccessMethod.NONE), devId);

        // The notification goes out last, after the access entries exist, carrying the simple
        // class name and the action "create".
        entityManager.notifyAboutWorkspaceItemChange(savedForm.getId(), savedForm.getClass().getSimpleName(),
                "create", savedForm.getName(), savedForm.getRootId(), userId);

        return savedForm;
    }

    public FormResponse getFormById(UUID formId, UserPrincipal currentUser) throws NoSuchElementException, IllegalAccessException {
        // The VIEW check runs before the load, so a caller who fails it gets
        // IllegalAccessException before it is known whether the form exists.
        if (!can(currentUser.getId().toString(), formId, AccessRight.VIEW)) {
            throw new IllegalAccessException("No VIEW permission on form");
        }
        Form form = findFormWithPayloadOrThrow(formId);
        return mapToFormResponse(form, currentUser.getId());
    }

    /**
     * Загружает форму по UUID из репозитория.
     * Используется там, где нужно получить форму без проверки прав доступа.
     *
     * @param id идентификатор формы
     * @return форма
     * @throws java.util.NoSuchElementException если форма не найдена
     */
    public Form findFormWithPayloadOrThrow(UUID id) {
        // An empty repository result becomes NoSuchElementException with the id in its message.
        return formRepository.findOneWithPayloadById(id)
                .orElseThrow(() -> new java.util.NoSuchElementException("Form not found: " + id));
    }

    /**
     * Same as findFormWithPayloadOrThrow, with no rights check; the overload below adds a VIEW
     * check before loading.
     */
    public Form getFormOrThrow(UUID formId) throws NoSuchElementException {
        return findFormWithPayloadOrThrow(formId);
    }

    public Form getFormOrThrow(UUID formId, UUID userId) throws NoSuchElementException, IllegalAccessException {
        if (!can(userId.toString(), formId, AccessRight.VIEW)) {
            throw new IllegalAccessException("No VIEW permission on form");
        }
        return findFormWithPayloadOrThrow(formId);
    }

    /**
     * Сохраняет уже изменённую форму после проверки прав EDIT.
     *
     * @param form     уже загруженная форма
     * @param userId   пользователь, для которого проверяются права
     * @param deviceId идентификатор устройства
     * @throws IllegalAccessException если нет прав EDIT
     * @throws IOException если произошла ошибка сохранения
     */
    public void updateFormEditorUiConfig(Form form, UUID userId, String deviceId) throws IllegalAccessException, IOException {
        // Unlike updateForm, nothing is reloaded or compared: whatever the caller already changed
        // on the object is saved, and updatedAt is refreshed on every call that passes the EDIT
        // check.
        UUID devId = resolveDeviceId(deviceId);
        if (!can(userId.toString(), form.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on form");
        }
        form.setUpdatedAt(new Date());
        entityManager.updateWorkspaceItem(form, userId, devId);
    }

    public void updateForm(UUID formId, UpdateFormRequest req, UUID userId, String deviceId)
            throws NoSuchElementException, IllegalAccessException, IOException {
        UUID devId = resolveDeviceId(deviceId);
        // The item is looked up with type FORM and cast before the EDIT check, so a missing id
        // gives NoSuchElementException whatever the caller's rights.
        Form form = (Form) entityManager.findWorkspaceItemById(formId, ParentType.FORM)
                .orElseThrow(() -> new NoSuchElementException("Form not found"));
        if (!can(userId.toString(), form.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on form");
        }

        // Set only when some value really differs, so a request that repeats the current values
        // writes nothing and keeps updatedAt as it was.
        boolean changed = false;

        // For every field, a null in the request means "leave unchanged".
        if (req.getName() != null && !Objects.equals(req.getName(), form.getName())) {
            form.setName(req.getName());
            changed = true;
        }
        if (req.getIcon() != null && !Objects.equals(req.getIcon(), form.getIcon())) {
            form.setIcon(req.getIcon());
            changed = true;
        }
        if (req.getFormData() != null && !Objects.equals(req.getFormData(), form.getFormData())) {
            form.setFormData(req.getFormData());
            changed = true;
        }
        // The request's booleans are boxed so that null can mean unchanged; e.g. pinned=false on a
        // pinned form unpins it, while pinned=null leaves it pinned.
        if (req.getPinned() != null && req.getPinned().booleanValue() != form.isPinned()) {
            form.setPinned(req.getPinned());
            changed = true;
        }
        if (req.getArchived() != null && req.getArchived().booleanValue() != form.isArchived()) {
            form.setArchived(req.getArchived());
            changed = true;
        }
        if (req.getShared() != null && req.getShared().booleanValue() != form.isShared()) {
            form.setShared(req.getShared());
            changed = true;
        }
        if (req.getDescription() != null && !Objects.equals(req.getDescription(), form.getDescription())) {
            form.setDescription(req.getDescription());
            changed = true;
        }
        if (req.getSortOrder() != null && !Objects.equals(req.getSortOrder(), form.getSortOrder())) {
            form.setSortOrder(req.getSortOrder());
            changed = true;
        }
        if (req.getOrder() != null && !Objects.equals(req.getOrder(), form.getOrder())) {
            form.setOrder(req.getOrder());
            changed = true;
        }
        if (req.getLastOpened() != null && !Objects.equals(req.getLastOpened(), form.getLastOpened())) {
            form.setLastOpened(req.getLastOpened());
            changed = true;
        }
        if (req.getSize() != null && !Objects.equals(req.getSize(), form.getSize())) {
            form.setSize(req.getSize());
            changed = true;
        }
        if (req.getEditorConfig() != null && !Objects.equals(req.getEditorConfig(), form.getEditorConfig())) {
            form.setEditorConfig(req.getEditorConfig());
            changed = true;
        }
        if (req.getUiConfig() != null && !Objects.equals(req.getUiConfig(), form.getUiConfig())) {
            form.setUiConfig(req.getUiConfig());
            changed = true;
        }
        // Since null always means unchanged, a field can be replaced but not cleared to null here;
        // parent, deleted state and the inheritance flags are not touched at all.
        if (req.getPublicConfig() != null && !Objects.equals(req.getPublicConfig(), form.getPublicConfig())) {
            form.setPublicConfig(req.getPublicConfig());
            changed = true;
        }

        // Only a real change refreshes updatedAt and writes through the entity manager.
        if (changed) {
            form.setUpdatedAt(new Date());
            entityManager.updateWorkspaceItem(form, userId, devId);
        }
    }

    public void deleteForm(UUID formId, UUID userId, String deviceId)
            throws NoSuchElementException, IllegalAccessException, IOException {
        UUID devId = resolveDeviceId(deviceId);
        // As in updateForm, existence is checked before rights, so a missing form gives
        // NoSuchElementException even to a caller without EDIT.
        Form form = (Form) entityManager.findWorkspaceItemById(formId, ParentType.FORM)
                .orElseThrow(() -> new NoSuchElementException("Form not found"));
        if (!can(userId.toString(), form.getId(), AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on form");
        }
        // How the item is removed is left to the entity manager; this method only loads it and
        // checks EDIT.
        entityManager.deleteWorkspaceItem(form, userId, devId);
    }

    public ItemHierarchyResponse getFormHierarchyById(UUID formId,
                                                      UserPrincipal currentUser, Integer depth)
            throws NoSuchElementException, IllegalAccessException {
        // Null, zero or negative depth falls back to 2; depth 1 returns the form alone, depth 2
        // adds its direct children but none of theirs.
        int maxDepth = (depth != null && depth > 0) ? depth : 2;

        Form form = (Form) entityManager.findWorkspaceItemById(formId, ParentType.FORM)
                .orElseThrow(() -> new NoSuchElementException("Form not found"));

        if (!can(currentUser.getId().toString(), form.getId(), AccessRight.VIEW)) {
            throw new IllegalAccessException("No VIEW permission on form");
        }

        return buildHierarchy(form, currentUser, maxDepth);
    }

    public FormResponse mapToFormResponse(Form form, UUID currentUserId) {
        // Gathers every VIEW permission the access manager finds for this user and form and merges
        // their method chains into one set; null chains are skipped.
        List<Permission> viewPerms = accessManager.findAllPermissionsForUserExtended(
                currentUserId, form.getId(), AccessRight.VIEW);
        Set<AccessMethod> union = new HashSet<>();
        for (Permission p : viewPerms) {
            if (p.getMethodChain() != null) union.addAll(p.getMethodChain());
        }
        // NONE is dropped when any other method is present, so e.g. {NONE, X} becomes {X}, while a
        // set holding only NONE keeps it.
        if (union.contains(AccessMethod.NONE) && union.size() > 1) {
            union.remove(AccessMethod.NONE);
        }
        // A HashSet has no fixed order, so the names in methodChain come in no guaranteed order.
        List<String> methodChain = union.stream().map(Enum::name).toList();

        AccessData acl = accessManager.getAccessDataForItem(form.getId(), currentUserId);
        // A copy is made so removing the author does not touch the ACL object; a null user set
        // counts as empty.
        Set<UUID> users = new HashSet<>(acl.getViewUsers() != null ? acl.getViewUsers() : Collections.emptySet());
        UUID author = form.getCreatedBy();
        // The author is left out, so a form that only its creator can view is not reported as
        // shared.
        if (author != null) users.remove(author);

        boolean hasPublicView = viewPerms.stream().anyMatch(perm -> perm.getAccessType() == AccessType.PUBLIC);
        // The shared value in the response comes from the ACL, not from the stored shared flag;
        // e.g. one other viewer or one view group is enough to make it true.
        boolean isShared = !users.isEmpty()
                || (acl.getViewGroups() != null && !acl.getViewGroups().isEmpty());
        List<String> sharedUsers = users.stream().map(UUID::toString).toList();
        List<String> sharedGroups = acl.getViewGroups() != null
                ? acl.getViewGroups().stream().map(UUID::toString).toList()
                : Collections.emptyList();

        // Editor and UI configs are returned only to users with EDIT; others get null for both.
        boolean canEdit = can(currentUserId.toString(), form.getId(), AccessRight.EDIT);
        String editorCfg = canEdit ? form.getEditorConfig() : null;
        String uiCfg = canEdit ? form.getUiConfig() : null;
        // isPublic is true if the stored flag is set or if any VIEW permission found above has
        // access type PUBLIC.
        return FormResponse.builder()
                .icon(form.getIcon()).id(form.getId().toString())
                .name(form.getName())
                .formData(form.getFormData())
                .pinned(form.isPinned())
                .archived(form.isArchived())
                .shared(isShared)
                .description(form.getDescription())
                .sortOrder(form.getOrder())
                .deleted(form.isDeleted())
                .lastOpened(form.getLastOpened())
                .size(form.getSize())
                .parentId(form.getParentId() != null ? form.getParentId().toString() : null)
                .parentType(form.getParentType() != null ? form.getParentType().name() : null)
                .createdAt(form.getCreatedAt())
                .updatedAt(form.getUpdatedAt())
                .editorConfig(editorCfg)
                .uiConfig(uiCfg)
                .publicConfig(form.getPublicConfig())
                .methodChain(methodChain)
                .sharedWithUser(sharedUsers)
                .sharedWithGroup(sharedGroups)
                .isPublic(form.isPublic() || hasPublicView)
                .build();
    }

    /**
     * Builds a node for the form, then recurses into child forms with one less depth, while any
     * other child becomes a leaf node.
     */
    private ItemHierarchyResponse buildHierarchy(Form form, UserPrincipal currentUser, int maxDepth) {
        ItemHierarchyResponse current = new ItemHierarchyResponse(
                form.getId().toString(),
                form.getName(),
                form.getClass().getSimpleName().toUpperCase(),
                form.getCreatedAt(),
                form.getUpdatedAt(),
                form.isDeleted(),
                form.isShared(),
                Collections.emptyList()
        );
        if (maxDepth > 1) {
            // Each child costs one VIEW check for the current user; children that fail it are left
            // out of the tree entirely.
            List<WorkspaceItem> children = workspaceItemService.getChildren(form.getId()).stream()
                    .filter(child -> can(currentUser.getId().toString(), child.getId(), AccessRight.VIEW))
                    .toList();
            List<ItemHierarchyResponse> childResponses = new ArrayList<>();
            for (WorkspaceItem ch : children) {
                // Only Form children are expanded further; other children get shared false and no
                // children, whatever their own state.
                if (ch instanceof Form childForm) {
                    childResponses.add(buildHierarchy(childForm, currentUser, maxDepth - 1));
                } else {
                    childResponses.add(new ItemHierarchyResponse(
                            ch.getId().toString(),
                            ch.getName(),
                            ch.getClass().getSimpleName().toUpperCase(),
                            ch.getCreatedAt(),
                            ch.getUpdatedAt(),
                            ch.isDeleted(),
                            false,
                            Collections.emptyList()
                    ));
                }
            }
            // When maxDepth is 1 this is skipped and the node keeps the empty child list from its
            // constructor.
            current.setChildren(childResponses);
        }
        return current;
    }

    /**
     * Reuses mapToFormResponse, then replaces the payload and all three configs with null and the
     * name and icon with empty strings before adding the status chain; the sharing, method chain
     * and date fields from the mapping stay in the response.
     */
    public FormResponse buildRestrictedFormResponse(Form form, String statusChain) {
        FormResponse resp = mapToFormResponse(form, new UUID(0, 0));
        resp.setFormData(null);
        resp.setEditorConfig(null);
        resp.setUiConfig(null);
        resp.setPublicConfig(null);
        resp.setName("");
        resp.setIcon("");
        resp.setStatusChain(statusChain);
        return resp;
    }

    public boolean checkPinIfPresent(UUID pageId, String providedPin) {
        // A null pin is replaced with an empty string, so the pin service always gets a non-null
        // value.
        String pinValue = providedPin != null ? providedPin : "";
        return pinService.checkPin(pageId, pinValue);
    }

    public boolean checkOtpIfPresent(UUID pageId, String providedCode) {
        // Same null handling as checkPinIfPresent, delegated to the TOTP service.
        String code = providedCode != null ? providedCode : "";
        return totpService.checkTotp(pageId, code);
    }

    public FormResponse createFormUi(CreateFormRequest req, UUID userId, String deviceId)
            throws IOException, IllegalAccessException {
        // Follows the same steps as createFormInternal, with the parent EDIT check always on.
        UUID devId = resolveDeviceId(deviceId);
        UUID parentUUID = (req.getParentId() == null || req.getParentId().isEmpty()) ? null : UUID.fromString(req.getParentId());
        ParentType parentType = ParentType.fromValue(req.getParentType());
        if (parentUUID != null && !can(userId.toString(), parentUUID, AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on parent for creating form");
        }

        Form form = new Form();
        form.setIcon(req.getIcon());
        form.setName(req.getName());
        form.setFormData(req.getFormData());
        form.setDeleted(false);
        form.setCreatedAt(new Date());
        form.setUpdatedAt(new Date());
        form.setDeletedAt(new Date(0));
        form.setVersion(0L);

        form.setParentId(parentUUID);
        form.setParentType(parentType);
        form.setPinned(req.isPinned());
        form.setArchived(req.isArchived());
        form.setShared(req.isShared());
        form.setDescription(req.getDescription());
        form.setSortOrder(req.getSortOrder());
        form.setOrder(req.getOrder());
        form.setLastOpened(req.getLastOpened());
        form.setEditorConfig(req.getEditorConfig());
        form.setUiConfig(req.getUiConfig());
        form.setSize(req.getSize());
        form.setInheritRoles(false);
        form.setInheritAccess(false);
        form.setPublicConfig(req.getPublicConfig());
        // Unlike createFormInternal, the form is also marked non-public with no public root.
        form.setPublic(false);
        form.setPublicRootId(null);

        // Stored through createWorkspaceItemAtEnd rather than createWorkspaceItem as in
        // createFormInternal.
        Form savedForm = entityManager.createWorkspaceItemAtEnd(form, userId, devId);

        accessManager.createRole(savedForm.getId(), userId, null, RoleType.mO, devId);
        accessManager.createPermission(savedForm.getId(), userId, null, AccessRight.EDIT,
                AccessType.PRIVATE, List.of(AccessMethod.NONE), devId);

        entityManager.notifyAboutWorkspaceItemChange(savedForm.getId(), savedForm.getClass().getSimpleName(),
                "create", savedForm.getName(), savedForm.getRootId(), userId);

        // The saved entity is mapped for the creator, as createForm does.
        return mapToFormResponse(savedForm, userId);
    }
}
