/*
 * Handles disk folders as workspace items through the entity manager. Creation gives the creator
 * an OWNER role and a private EDIT permission; updates are field by field; deletion trashes the
 * folder and can first trash its content recursively; reads map a folder to FolderResponse for a
 * given viewer. The member listing, the public listing and workspace search all gather children
 * and files, run them through build into a Listing, fill in sharing, roles, favorites and authors,
 * then hand them to pageOf, which sorts and cuts a page whose next cursor encodes an offset.
 * Member ZIPs go to the disk selection service; public ZIPs are written here.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.AccessData;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Favorite;
import com.eldanix.model.Folder;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.RoleType;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.CreateFolderRequest;
import com.eldanix.payload.request.UpdateFolderRequest;
import com.eldanix.payload.response.FolderContentsResponse;
import com.eldanix.payload.response.FolderResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.FavoriteRepository;
import com.eldanix.repository.PermissionRepository;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ItemKind;
import com.eldanix.util.UserAvatarUrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Disk folders: create, read, update and delete, the paged and filtered contents listing
 * (members and public links), workspace-wide disk search, recursive sizes and ZIP downloads.
 */
@Service
public class FolderService {

    /**
     * Id passed as the viewer when nobody is signed in. mapToFolderResponse skips the role lookup
     * for it, and the public listing builds its cards with it.
     */
    private static final UUID ANONYMOUS_USER_ID = new UUID(0L, 0L);
    /**
     * Page size when the caller asks for zero or fewer items; larger requests are capped at
     * MAX_LIMIT.
     */
    private static final int DEFAULT_LIMIT = 100;
    private static final int MAX_LIMIT = 500;
    /** Deepest subfolder level walked by the public ZIP. */
    private static final int MAX_ZIP_DEPTH = 32;

    /** Creating into a parent that is in the trash. */
    public static class ParentInTrashException extends IllegalStateException {
        public ParentInTrashException(String message) {
            super(message);
        }
    }

    /** A contents cursor that this service did not issue. */
    public static class InvalidCursorException extends RuntimeException {
        public InvalidCursorException(String message) {
            super(message);
        }
    }

    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final DeviceIdResolver deviceIdResolver;
    private final FavoriteRepository favoriteRepository;
    private final PermissionRepository permissionRepository;
    private final DiskSelectionZipService diskSelectionZipService;
    private final ObjectProvider<AttachmentService> attachmentServiceProvider;

    public FolderService(EntityManager entityManager,
                         AccessManager accessManager,
                         DeviceIdResolver deviceIdResolver,
                         FavoriteRepository favoriteRepository,
                         PermissionRepository permissionRepository,
                         DiskSelectionZipService diskSelectionZipService,
                         ObjectProvider<AttachmentService> attachmentServiceProvider) {
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.deviceIdResolver = deviceIdResolver;
        this.favoriteRepository = favoriteRepository;
        this.permissionRepository = permissionRepository;
        this.diskSelectionZipService = diskSelectionZipService;
        this.attachmentServiceProvider = attachmentServiceProvider;
    }

    /**
     * Converts the client's device id candidate to the resolver's string form.
     */
    public String ensureDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolveToString(deviceIdCandidate);
    }

    // -----------------------------------------------------------------------------------------
    //  CREATE
    // -----------------------------------------------------------------------------------------

    public FolderResponse createFolder(CreateFolderRequest req, UUID userId, String deviceId)
            throws IOException, IllegalAccessException {
        return mapToFolderResponse(createInternal(req, userId, deviceId, false, false), userId);
    }

    /** Workspace and system-folder bootstrap: no EDIT check on the parent. */
    public Folder createFolderForBootstrap(CreateFolderRequest req, UUID userId, String deviceId)
            throws IOException, IllegalAccessException {
        // Passing skipParentEditCheck as true still requires the parent to exist and not be in the
        // trash; only the EDIT check is skipped.
        return createInternal(req, userId, deviceId, true, false);
    }

    /** UI variant: the folder is appended after its siblings. */
    public FolderResponse createFolderUi(CreateFolderRequest req, UUID userId, String deviceId)
            throws IOException, IllegalAccessException {
        return mapToFolderResponse(createInternal(req, userId, deviceId, false, true), userId);
    }

    private Folder createInternal(CreateFolderRequest req, UUID userId, String deviceId,
                                  boolean skipParentEditCheck, boolean atEnd)
            throws IOException, IllegalAccessException {
        // Resolved first, so every later write in this call carries the same device id.
        UUID devId = deviceIdResolver.resolve(deviceId);
        ParentType parentType = ParentType.fromValue(req.getParentType());
        // A blank or missing parentId creates a folder with no parent. A malformed id throws
        // IllegalArgumentException from UUID.fromString.
        UUID parentId = req.getParentId() == null || req.getParentId().isBlank()
                ? null : UUID.fromString(req.getParentId());

        if (parentId != null) {
            WorkspaceItem parent = entityManager.findWorkspaceItemById(parentId, parentType)
                    .orElseThrow(() -> new NoSuchElementException("Parent not found: " + parentId));
            // The trash check runs before the permission check, so a trashed parent raises
            // ParentInTrashException even for users without EDIT.
            if (parent.isDeleted()) {
                throw new ParentInTrashException("Parent is in the trash: " + parentId);
            }
            if (!skipParentEditCheck && !accessManager.hasPermission(userId.toString(), parentId, AccessRight.EDIT)) {
                throw new IllegalAccessException("No EDIT permission on parent for creating folder");
            }
        }

        Folder folder = new Folder();
        folder.setId(UUID.randomUUID());
        // The name is trimmed; a null name stays null.
        folder.setName(req.getName() == null ? null : req.getName().trim());
        folder.setIcon(req.getIcon());
        folder.setColor(req.getColor());
        // A blank system type is stored as null.
        folder.setSystemType(req.getSystemType() == null || req.getSystemType().isBlank() ? null : req.getSystemType());
        folder.setPinned(req.isPinned());
        folder.setArchived(req.isArchived());
        folder.setShared(req.isShared());
        folder.setDescription(req.getDescription());
        folder.setSortOrder(req.getSortOrder());
        folder.setOrder(req.getOrder());
        folder.setLastOpened(req.getLastOpened());
        folder.setSize(req.getSize());
        folder.setParentId(parentId);
        folder.setParentType(parentType);
        // New folders inherit no roles or access. The OWNER role and EDIT permission created below
        // are what give the creator access.
        folder.setInheritRoles(false);
        folder.setInheritAccess(false);
        folder.setDeleted(false);
        folder.setCreatedAt(new Date());
        folder.setUpdatedAt(new Date());
        // A live folder's deletedAt is the epoch, not null.
        folder.setDeletedAt(new Date(0));
        folder.setVersion(0L);

        // atEnd places the folder after its siblings; otherwise createWorkspaceItem decides the
        // position.
        Folder saved = atEnd
                ? entityManager.createWorkspaceItemAtEnd(folder, userId, devId)
                : entityManager.createWorkspaceItem(folder, userId, devId);

        // The role and permission are created after the save, so they refer to the persisted id.
        accessManager.createRole(saved.getId(), userId, null, RoleType.OWNER, devId);
        accessManager.createPermission(saved.getId(), userId, null, AccessRight.EDIT, AccessType.PRIVATE,
                List.of(AccessMethod.NONE), devId);

        // The change notification is sent last, after the access records exist.
        entityManager.notifyAboutWorkspaceItemChange(saved.getId(), "Folder", "create",
                saved.getName(), saved.getRootId(), userId);
        return saved;
    }

    // -----------------------------------------------------------------------------------------
    //  READ / UPDATE / DELETE
    // -----------------------------------------------------------------------------------------

    public FolderResponse getFolderById(UUID folderId, UserPrincipal currentUser, String deletedFilter)
            throws IllegalAccessException {
        Folder folder = findFolder(folderId);
        // A folder excluded by the deleted filter is reported as not found, and this happens
        // before the VIEW check.
        if (!passesDeletedFilter(folder.isDeleted(), deletedFilter)) {
            throw new NoSuchElementException("Folder not found: " + folderId);
        }
        if (!accessManager.hasPermission(currentUser.getId().toString(), folderId, AccessRight.VIEW)) {
            throw new IllegalAccessException("No VIEW permission on folder");
        }
        return mapToFolderResponse(folder, currentUser.getId());
    }

    /** Fields left null in the request are not changed. Requires EDIT on the folder. */
    public void updateFolder(UUID folderId, UpdateFolderRequest req, UUID userId, String deviceId)
            throws IllegalAccessException, IOException {
        UUID devId = deviceIdResolver.resolve(deviceId);
        Folder folder = findFolder(folderId);
        if (!accessManager.hasPermission(userId.toString(), folderId, AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on folder");
        }

        boolean changed = false;
        // Every field is compared before it is set. The name is trimmed before the comparison, so
        // " Docs " against "Docs" counts as no change.
        if (req.getName() != null && !req.getName().trim().equals(folder.getName())) {
            folder.setName(req.getName().trim()); changed = true;
        }
        if (req.getIcon() != null && !req.getIcon().equals(folder.getIcon())) {
            folder.setIcon(req.getIcon()); changed = true;
        }
        if (req.getColor() != null && !req.getColor().equals(folder.getColor())) {
            folder.setColor(req.getColor()); changed = true;
        }
        // A non-null Boolean compared with != against a primitive is unboxed, so this compares
        // values, not references.
        if (req.getPinned() != null && req.getPinned() != folder.isPinned()) {
            folder.setPinned(req.getPinned()); changed = true;
        }
        if (req.getArchived() != null && req.getArchived() != folder.isArchived()) {
            folder.setArchived(req.getArchived()); changed = true;
        }
        if (req.getShared() != null && req.getShared() != folder.isShared()) {
            folder.setShared(req.getShared()); changed = true;
        }
        if (req.getDescription() != null && !req.getDescription().equals(folder.getDescription())) {
            folder.setDescription(req.getDescription()); changed = true;
        }
        if (req.getSortOrder() != null && !req.getSortOrder().equals(folder.getSortOrder())) {
            folder.setSortOrder(req.getSortOrder()); changed = true;
        }
        if (req.getOrder() != null && req.getOrder() != folder.getOrder()) {
            folder.setOrder(req.getOrder()); changed = true;
        }
        if (req.getLastOpened() != null && !req.getLastOpened().equals(folder.getLastOpened())) {
            folder.setLastOpened(req.getLastOpened()); changed = true;
        }
        if (req.getSize() != null && !req.getSize().equals(folder.getSize())) {
            folder.setSize(req.getSize()); changed = true;
        }
        // Only a real difference bumps updatedAt and writes; a request with no differing fields
        // makes no write at all.
        if (changed) {
            folder.setUpdatedAt(new Date());
            entityManager.updateWorkspaceItem(folder, userId, devId);
        }
    }

    /**
     * Moves the folder to the trash. With recursive, its live content (subfolders, files and other
     * items) is trashed as well. System folders cannot be deleted.
     */
    public void deleteFolder(UUID folderId, UUID userId, String deviceId, boolean recursive)
            throws IllegalAccessException, IOException {
        UUID devId = deviceIdResolver.resolve(deviceId);
        Folder folder = findFolder(folderId);
        // System folders are refused before the permission check, whatever rights the caller has.
        if (SystemDiskFolders.isSystemFolder(folder)) {
            throw new IllegalArgumentException("System folders cannot be deleted");
        }
        if (!accessManager.hasPermission(userId.toString(), folderId, AccessRight.EDIT)) {
            throw new IllegalAccessException("No EDIT permission on folder");
        }
        // The content is trashed before the folder itself.
        if (recursive) {
            deleteContent(folderId, userId, devId, 0);
        }
        entityManager.deleteWorkspaceItemWithReorder(folder, userId, devId);
    }

    private void deleteContent(UUID folderId, UUID userId, UUID devId, int depth) throws IOException {
        // Recursion stops beyond MAX_ZIP_DEPTH levels; content deeper than that is not visited
        // here.
        if (depth > MAX_ZIP_DEPTH) return;
        AttachmentService attachments = attachmentServiceProvider.getObject();
        // Each live file directly in this folder is deleted through AttachmentService, one call
        // per file.
        for (Attachment att : entityManager.findAttachmentsByParentIds(List.of(folderId), false)) {
            attachments.deleteAttachment(att.getId(), userId, devId);
        }
        // Depth first: a subfolder's content is emptied before the subfolder itself is trashed.
        // Children that are not folders are trashed directly.
        for (WorkspaceItem child : entityManager.getChildrenFast(folderId, false)) {
            if (child instanceof Folder) {
                deleteContent(child.getId(), userId, devId, depth + 1);
            }
            entityManager.deleteWorkspaceItem(child, userId, devId);
        }
    }

    // -----------------------------------------------------------------------------------------
    //  CONTENTS
    // -----------------------------------------------------------------------------------------

    public FolderContentsResponse getFolderContents(UUID folderId, UserPrincipal currentUser, String filterType,
                                                    String viewType, String deletedFilter, String sortBy,
                                                    String order, int page, int limit)
            throws IllegalAccessException {
        // Convenience overload with no search, kind, owner or date filters, no cursor and no
        // total.
        return getFolderContents(folderId, currentUser, filterType, viewType, deletedFilter, sortBy, order,
                page, limit, null, null, null, null, null, null, false);
    }

    /**
     * One page of a folder's direct content (subfolders, files, other linked items) the user can
     * see, filtered, sorted with {@link ItemContentSort} and paged by page/limit or by cursor.
     */
    public FolderContentsResponse getFolderContents(UUID folderId, UserPrincipal currentUser, String filterType,
                                                    String viewType, String deletedFilter, String sortBy,
                                                    String order, int page, int limit, String search,
                                                    String kinds, String ownerIds, String createdFrom,
                                                    String createdTo, String cursor, boolean withTotal)
            throws IllegalAccessException {
        Folder folder = findFolder(folderId);
        UUID userId = currentUser.getId();
        // The cursor is decoded only after this access check, so a caller without access gets
        // IllegalAccessException even when the cursor is malformed.
        if (!accessManager.hasPermissionNoPublicNoPin(userId, folderId)) {
            throw new IllegalAccessException("No access to folder");
        }
        int offset = decodeCursor(cursor);

        // Deleted children are fetched unless the filter is onlyActive, and passesDeletedFilter
        // then keeps only what the filter asks for. A blank filter still fetches deleted rows,
        // then drops them.
        boolean includeDeleted = !"onlyActive".equalsIgnoreCase(safe(deletedFilter));
        List<WorkspaceItem> items = new ArrayList<>();
        for (WorkspaceItem child : entityManager.getChildrenFast(folderId, includeDeleted)) {
            if (passesDeletedFilter(child.isDeleted(), deletedFilter)) items.add(child);
        }
        // Visibility is checked in one batch call. Ids that are missing from the map or mapped to
        // false are removed.
        Map<UUID, Boolean> visible = accessManager.hasViewNoPublicNoPinBatch(userId,
                items.stream().map(WorkspaceItem::getId).toList());
        items.removeIf(it -> !Boolean.TRUE.equals(visible.get(it.getId())));
        List<Attachment> files = new ArrayList<>();
        // Files get no batch visibility check of their own; they rely on the folder access check
        // above.
        for (Attachment att : entityManager.findAttachmentsByParentIds(List.of(folderId), includeDeleted)) {
            if (passesDeletedFilter(att.isDeleted(), deletedFilter)) files.add(att);
        }

        // The end of the created range is exclusive: a plain date becomes the next day's UTC
        // midnight.
        Filter filter = new Filter(filterType, search, parseKinds(kinds), parseIds(ownerIds),
                parseDate(createdFrom, false), parseDate(createdTo, true));
        Listing listing = build(items, files, filter, userId);

        // Every card's shared flag is set from computeSharingInfo.
        Set<UUID> sharedIds = sharedIds(listing.byId.keySet());
        for (var entry : listing.byId.entrySet()) {
            entry.getValue().setShared(sharedIds.contains(entry.getKey()));
        }
        String vt = safe(viewType).toLowerCase(Locale.ROOT);
        // A blank or "all" view type keeps everything. Other values filter on the shared flag, and
        // unknown values keep every card through matchesViewType's default.
        if (!vt.isEmpty() && !"all".equals(vt)) {
            listing.cards.removeIf(card -> !matchesViewType(card, vt, sharedIds.contains(UUID.fromString(card.getId())),
                    listing.authorIds.get(UUID.fromString(card.getId())), userId));
        }
        fillRoles(listing, userId);
        fillFavorites(listing, userId);
        // Members see authors' e-mails; the public listing passes false.
        fillAuthors(listing, true);
        return page(folder, listing, sortBy, order, page, limit, offset, withTotal);
    }

    /**
     * Contents of a published folder for an anonymous viewer (gates already passed): live
     * subfolders (no system folders) and files, without roles, favorites or author e-mails.
     */
    public FolderContentsResponse getPublicFolderContents(Folder folder, String filterType, String sortBy,
                                                          String order, int page, int limit, String search,
                                                          String kinds, String cursor, boolean withTotal) {
        // The public listing has no owner or date filters. Subfolders must be live and not system
        // folders; files must be live, and resolvePublicAccess must report them publiclyViewable.
        int offset = decodeCursor(cursor);
        List<WorkspaceItem> items = new ArrayList<>();
        for (WorkspaceItem child : entityManager.getChildrenFast(folder.getId(), false)) {
            if (child instanceof Folder sub && !SystemDiskFolders.isSystemFolder(sub)) items.add(sub);
        }
        AttachmentService attachments = attachmentServiceProvider.getObject();
        List<Attachment> files = new ArrayList<>(entityManager.findAttachmentsByParentIds(List.of(folder.getId()), false));
        files.removeIf(att -> !attachments.resolvePublicAccess(att).publiclyViewable());
        Filter filter = new Filter(filterType, search, parseKinds(kinds), Set.of(), null, null);
        // Built as the anonymous viewer, with no sharing, role or favorite fill-in, and authors
        // without e-mail.
        Listing listing = build(items, files, filter, ANONYMOUS_USER_ID);
        fillAuthors(listing, false);
        return page(folder, listing, sortBy, order, page, limit, offset, withTotal);
    }

    /** Folders and files anywhere in the workspace's Disk that the user can see, matching the search. */
    public FolderContentsResponse searchDiskFiles(UUID workspaceId, UserPrincipal currentUser, String needle,
                                                  String kinds, String sortBy, String order, int page,
                                                  int limit, boolean withTotal) {
        UUID userId = currentUser.getId();
        List<UUID> folderIds = entityManager.findAllFolderIdsUnderWorkspace(workspaceId);
        // All folder ids under the workspace are checked in one batch; when there are none, the
        // call is skipped.
        Map<UUID, Boolean> visible = folderIds.isEmpty()
                ? Map.of() : accessManager.hasViewNoPublicNoPinBatch(userId, folderIds);
        List<UUID> visibleIds = folderIds.stream().filter(id -> Boolean.TRUE.equals(visible.get(id))).toList();

        Map<UUID, ParentType> types = new HashMap<>();
        visibleIds.forEach(id -> types.put(id, ParentType.FOLDER));
        List<WorkspaceItem> folders = new ArrayList<>();
        for (WorkspaceItem it : entityManager.findWorkspaceItemsByIds(types, false).values()) {
            // Only live folders that are not system folders become folder cards.
            if (it instanceof Folder f && !f.isDeleted() && !SystemDiskFolders.isSystemFolder(f)) folders.add(f);
        }
        List<Attachment> files = entityManager.findAttachmentsByParentIds(visibleIds, false);

        // The type is fixed to "all"; the needle filters both folders and files by name.
        Filter filter = new Filter("all", needle, parseKinds(kinds), Set.of(), null, null);
        Listing listing = build(folders, files, filter, userId);
        Set<UUID> sharedIds = sharedIds(listing.byId.keySet());
        for (var entry : listing.byId.entrySet()) {
            entry.getValue().setShared(sharedIds.contains(entry.getKey()));
        }
        fillRoles(listing, userId);
        fillFavorites(listing, userId);
        fillAuthors(listing, true);

        // Pages by page and limit only; the cursor offset is always 0.
        FolderContentsResponse out = pageOf(listing, sortBy, order, page, limit, 0, withTotal);
        out.setId(workspaceId.toString());
        out.setType("WORKSPACE");
        return out;
    }

    // -----------------------------------------------------------------------------------------
    //  SIZES
    // -----------------------------------------------------------------------------------------

    /** Recursive byte size of each folder: the file sizes of its whole subtree. */
    public Map<UUID, Long> calculateFolderSizes(List<Folder> folders, boolean includeDeleted) {
        Map<UUID, Long> sizes = new HashMap<>();
        if (folders == null) return sizes;
        for (Folder folder : folders) {
            // Null folders and repeated ids are skipped. Each listed folder is summed on its own,
            // so a nested folder in the list has its subtree walked again.
            if (folder == null || folder.getId() == null || sizes.containsKey(folder.getId())) continue;
            // Breadth first, one batched query per tree level, with seen guarding against a folder
            // being reached twice. Example: a root holding 10- and 20-byte files and one subfolder
            // holding 5 bytes gives 35.
            Set<UUID> seen = new HashSet<>(List.of(folder.getId()));
            List<UUID> frontier = List.of(folder.getId());
            long total = 0L;
            while (!frontier.isEmpty()) {
                for (Attachment att : entityManager.findAttachmentsByParentIds(frontier, includeDeleted)) {
                    // A negative stored size counts as 0.
                    total += Math.max(0L, att.getFileSize());
                }
                List<UUID> next = new ArrayList<>();
                for (Folder sub : entityManager.findFoldersByParentIds(frontier, includeDeleted)) {
                    if (seen.add(sub.getId())) next.add(sub.getId());
                }
                frontier = next;
            }
            sizes.put(folder.getId(), total);
        }
        return sizes;
    }

    // -----------------------------------------------------------------------------------------
    //  MAPPING
    // -----------------------------------------------------------------------------------------

    /** The folder as the given user sees it: sharing, public state, method chain and role. */
    public FolderResponse mapToFolderResponse(Folder folder, UUID currentUserId) {
        // The method chain is the union over every VIEW permission the user holds on the folder.
        List<Permission> viewPerms = accessManager.findAllPermissionsForUserExtended(
                currentUserId, folder.getId(), AccessRight.VIEW);
        Set<AccessMethod> union = EnumSet.noneOf(AccessMethod.class);
        for (Permission p : viewPerms) {
            if (p.getMethodChain() != null) union.addAll(p.getMethodChain());
        }
        // NONE is dropped when a real method is also present: {NONE, X} becomes {X}, while {NONE}
        // alone stays.
        if (union.contains(AccessMethod.NONE) && union.size() > 1) union.remove(AccessMethod.NONE);
        boolean hasPublicView = viewPerms.stream().anyMatch(p -> p.getAccessType() == AccessType.PUBLIC);

        AccessData acl = accessManager.getAccessDataForItem(folder.getId(), currentUserId);
        // Copied, so removing the creator leaves acl's set untouched. Leaving the creator out
        // means the owner alone never marks the folder as shared.
        Set<UUID> users = new HashSet<>(acl.getViewUsers() != null ? acl.getViewUsers() : Collections.emptySet());
        if (folder.getCreatedBy() != null) users.remove(folder.getCreatedBy());
        List<String> sharedGroups = acl.getViewGroups() != null
                ? acl.getViewGroups().stream().map(UUID::toString).toList() : List.of();
        // An anonymous viewer gets no role.
        RoleType role = ANONYMOUS_USER_ID.equals(currentUserId)
                ? null : accessManager.getEffectiveRoleType(currentUserId, folder.getId());
        // The recursive size over live files is computed on every mapping.
        Long size = calculateFolderSizes(List.of(folder), false).get(folder.getId());

        return FolderResponse.builder()
                .folderId(folder.getId().toString())
                .name(folder.getName())
                .icon(folder.getIcon())
                .color(folder.getColor())
                .systemType(folder.getSystemType())
                .pinned(folder.isPinned())
                .archived(folder.isArchived())
                .shared(!users.isEmpty() || !sharedGroups.isEmpty())
                .description(folder.getDescription())
                .sortOrder(folder.getSortOrder() == null ? 0 : folder.getSortOrder())
                .order(folder.getOrder())
                .lastOpened(folder.getLastOpened())
                .size(size == null ? 0L : size)
                .parentId(folder.getParentId() != null ? folder.getParentId().toString() : null)
                .parentType(folder.getParentType() != null ? folder.getParentType().name() : null)
                .publicRootId(folder.getPublicRootId() != null ? folder.getPublicRootId().toString() : null)
                .createdAt(folder.getCreatedAt())
                .updatedAt(folder.getUpdatedAt())
                .deleted(folder.isDeleted())
                .deletedAt(folder.getDeletedAt())
                .version(folder.getVersion())
                .roleType(role != null ? role.name() : null)
                .methodChain(union.stream().map(Enum::name).sorted().toList())
                .sharedWithUser(users.stream().map(UUID::toString).toList())
                .sharedWithGroup(sharedGroups)
                .isPublic(folder.isPublic() || hasPublicView)
                .build();
    }

    /** A locked folder: mapped anonymously without name, description, icon or size. */
    public FolderResponse buildRestrictedFolderResponse(Folder folder, String reason) {
        // Maps the folder as the anonymous id, so no role is looked up, then blanks the
        // identifying fields. Sharing and method chain are still computed for that id.
        FolderResponse dto = mapToFolderResponse(folder, ANONYMOUS_USER_ID);
        dto.setName("");
        dto.setDescription("");
        dto.setIcon("");
        dto.setSize(0L);
        dto.setStatusChain(reason);
        return dto;
    }

    // -----------------------------------------------------------------------------------------
    //  ZIP
    // -----------------------------------------------------------------------------------------

    /** The folder a member may download; system folders are refused. */
    public Folder getFolderForZipDownload(UUID folderId, UserPrincipal currentUser) throws IllegalAccessException {
        Folder folder = findFolder(folderId);
        // A trashed folder is reported as not found. System folders are refused before the access
        // check.
        if (folder.isDeleted()) throw new NoSuchElementException("Folder not found: " + folderId);
        if (SystemDiskFolders.isSystemFolder(folder)) {
            throw new IllegalArgumentException("System folders cannot be downloaded");
        }
        if (!accessManager.hasPermissionNoPublicNoPin(currentUser.getId(), folderId)) {
            throw new IllegalAccessException("No access to folder");
        }
        return folder;
    }

    public String buildZipArchiveName(Folder folder) {
        // Falls back to "folder-" plus the id when the name sanitizes to nothing usable.
        return safeZipSegment(folder.getName(), "folder-" + folder.getId()) + ".zip";
    }

    /** Streams what the user may view under the folder, within the Disk ZIP caps. */
    public void streamFolderZip(Folder folder, UUID userId, OutputStream out) throws IOException {
        // Caps and traversal are left to DiskSelectionZipService; only the folder id is passed,
        // with no file ids.
        DiskSelectionZipService.Plan plan = diskSelectionZipService.plan(
                userId, List.of(), List.of(folder.getId()), null);
        diskSelectionZipService.stream(plan, out);
    }

    /** Streams the live content of a published folder: publicly viewable files and non-system subfolders. */
    public void streamPublicFolderZip(Folder folder, OutputStream out) throws IOException {
        AttachmentService attachments = attachmentServiceProvider.getObject();
        // try-with-resources closes the ZipOutputStream, which also closes the caller's out.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Starts with an empty prefix, fresh used-name and visited sets, and depth 1.
            writePublicFolder(zip, attachments, folder.getId(), "", new HashSet<>(), new HashSet<>(), 1);
            zip.finish();
        }
    }

    private void writePublicFolder(ZipOutputStream zip, AttachmentService attachments, UUID folderId, String prefix,
                                   Set<String> used, Set<UUID> visited, int depth) throws IOException {
        // visited keeps a folder reached twice from being written again, and depth caps the
        // recursion at MAX_ZIP_DEPTH levels.
        if (!visited.add(folderId) || depth > MAX_ZIP_DEPTH) return;
        byte[] buffer = new byte[64 * 1024];
        for (Attachment att : entityManager.findAttachmentsByParentIds(List.of(folderId), false)) {
            // Each file's public visibility is checked again. Content that cannot be opened,
            // whether the result is empty or opening throws a runtime error, is skipped without
            // adding an entry.
            if (!attachments.resolvePublicAccess(att).publiclyViewable()) continue;
            Optional<StreamedContent> content;
            try {
                content = attachments.openAttachmentContentStream(att, false);
            } catch (RuntimeException notReadable) {
                content = Optional.empty();
            }
            if (content.isEmpty()) continue;
            // Entry names are unique within the archive, ignoring case: two files named a.txt
            // become "a.txt" and "a (2).txt".
            ZipEntry entry = new ZipEntry(uniqueZipEntryName(
                    prefix + safeZipSegment(resolveAttachmentEntryName(att), "attachment-" + att.getId()), used));
            // The entry time follows the file's updatedAt when it is known.
            if (att.getUpdatedAt() != null) entry.setTime(att.getUpdatedAt().getTime());
            zip.putNextEntry(entry);
            try (InputStream in = content.get().stream()) {
                int read;
                // Loops until read returns -1, skipping zero-length reads.
                while ((read = in.read(buffer)) >= 0) {
                    if (read > 0) zip.write(buffer, 0, read);
                }
            } finally {
                // closeEntry runs in finally, so a read error still closes the entry before the
                // exception propagates.
                zip.closeEntry();
            }
        }
        // Files are written before subfolders. Each subfolder gets an explicit directory entry
        // even if nothing is written inside it.
        for (Folder sub : entityManager.findFoldersByParentIds(List.of(folderId), false)) {
            if (SystemDiskFolders.isSystemFolder(sub) || visited.contains(sub.getId())) continue;
            // Directory names are made unique the same way, keeping the trailing slash.
            String dir = uniqueZipEntryName(prefix + safeZipSegment(sub.getName(), "folder-" + sub.getId()) + "/", used);
            zip.putNextEntry(new ZipEntry(dir));
            zip.closeEntry();
            writePublicFolder(zip, attachments, sub.getId(), dir, used, visited, depth + 1);
        }
    }

    /**
     * One path segment safe for a ZIP entry: separators, control and reserved characters become
     * "_"; blank, "." and ".." give the fallback. At most 200 characters.
     */
    public static String safeZipSegment(String name, String fallback) {
        if (name == null) return fallback;
        // Backslash, slash, colon, star, question mark, double quote, angle brackets, pipe and
        // control characters become "_", then the result is trimmed.
        String s = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Trimmed again, because the cut can leave trailing spaces.
        if (s.length() > 200) s = s.substring(0, 200).trim();
        // "." and ".." are refused, so a segment cannot name the current or parent directory
        // inside the archive.
        if (s.isEmpty() || ".".equals(s) || "..".equals(s)) return fallback;
        return s;
    }

    /**
     * The name itself when unused, else "name (2).ext", "name (3).ext"... (directories keep their
     * trailing "/"). Names are compared ignoring case; the chosen one is recorded in used.
     */
    public static String uniqueZipEntryName(String name, Set<String> used) {
        // The lowercase form is recorded, so "Report.pdf" after "report.pdf" already counts as
        // used.
        if (used.add(name.toLowerCase(Locale.ROOT))) return name;
        boolean dir = name.endsWith("/");
        String body = dir ? name.substring(0, name.length() - 1) : name;
        int slash = body.lastIndexOf('/');
        // Directories get no extension split. A dot before the last slash, or at the start of the
        // last segment, is not treated as an extension: "a/b.txt" becomes "a/b (2).txt", but
        // "docs/.env" becomes "docs/.env (2)".
        int dot = dir ? -1 : body.lastIndexOf('.');
        if (dot <= slash + 1) dot = -1;
        String stem = dot < 0 ? body : body.substring(0, dot);
        String ext = (dot < 0 ? "" : body.substring(dot)) + (dir ? "/" : "");
        // Counts up from 2 until a lowercase candidate is unused; that candidate is recorded in
        // used.
        for (int n = 2; ; n++) {
            String candidate = stem + " (" + n + ")" + ext;
            if (used.add(candidate.toLowerCase(Locale.ROOT))) return candidate;
        }
    }

    /** The name a file gets inside an archive: its original name, else its stored name. */
    public static String resolveAttachmentEntryName(Attachment att) {
        // A blank original name falls back to the stored name. If that is null too, safeZipSegment
        // supplies its fallback.
        if (att.getOriginalFileName() != null && !att.getOriginalFileName().isBlank()) {
            return att.getOriginalFileName();
        }
        return att.getFileName();
    }

    // -----------------------------------------------------------------------------------------
    //  LISTING HELPERS
    // -----------------------------------------------------------------------------------------

    private record Filter(String type, String search, Set<ItemKind> kinds, Set<UUID> owners,
                          Date createdFrom, Date createdToExclusive) {}

    /** Cards by id in discovery order, with each card's author id and the folders among them. */
    private static final class Listing {
        /**
         * cards keeps insertion order and is what gets filtered and paged. byId holds the same
         * card objects for lookup by id, and removeIf on cards leaves byId unchanged.
         */
        final List<FolderContentsResponse.ItemContent> cards = new ArrayList<>();
        final Map<UUID, FolderContentsResponse.ItemContent> byId = new LinkedHashMap<>();
        final Map<UUID, UUID> authorIds = new HashMap<>();
        /**
         * roleTargets maps each card to the item whose role applies: the item itself for workspace
         * items, the parent for files.
         */
        final Map<UUID, UUID> roleTargets = new HashMap<>();
        /**
         * Only the folders among the cards, collected for the batched size computation.
         */
        final List<Folder> folders = new ArrayList<>();

        /**
         * Callers add each id once, so all four maps stay keyed by the same ids.
         */
        void add(UUID id, FolderContentsResponse.ItemContent card, UUID author, UUID roleTarget) {
            cards.add(card);
            byId.put(id, card);
            if (author != null) authorIds.put(id, author);
            roleTargets.put(id, roleTarget);
        }
    }

    private Listing build(List<WorkspaceItem> items, List<Attachment> files, Filter filter, UUID userId) {
        String type = safe(filter.type()).toLowerCase(Locale.ROOT);
        // Types match by prefix: "folder" or "folders" keeps folders only; "file", "files" or
        // "attachment..." keeps files only; anything else keeps both.
        boolean foldersOnly = type.startsWith("folder");
        boolean filesOnly = type.startsWith("file") || type.startsWith("attachment");
        String needle = filter.search() == null || filter.search().isBlank()
                ? null : filter.search().trim().toLowerCase(Locale.ROOT);
        Listing listing = new Listing();

        if (!filesOnly) {
            for (WorkspaceItem it : items) {
                // The kind shown is the entity's simple class name in upper case.
                String kind = it.getClass().getSimpleName().toUpperCase(Locale.ROOT);
                if (foldersOnly && !(it instanceof Folder)) continue;
                // When any kind filter is set, workspace items other than folders are dropped, and
                // folders stay only if FOLDER is among the kinds.
                if (!filter.kinds().isEmpty() && !(it instanceof Folder && filter.kinds().contains(ItemKind.FOLDER))) continue;
                // Workspace items match on name and creator.
                if (!matches(it.getName(), needle, it.getCreatedBy(), it.getCreatedAt(), filter)) continue;
                FolderContentsResponse.ItemContent card = new FolderContentsResponse.ItemContent(
                        it.getId().toString(), it.getName(), kind, it.getUpdatedAt(),
                        it.getParentId() != null ? it.getParentId().toString() : null,
                        it.getParentType() != null ? it.getParentType().name() : null,
                        it.isDeleted(), it.getDeletedAt(), null, null, "", 0L);
                card.setCreatedAt(it.getCreatedAt());
                card.setPublic(it.isPublic());
                if (it instanceof Folder f) {
                    card.setColor(f.getColor());
                    card.setIcon(f.getIcon());
                    card.setLastOpenedAt(f.getLastOpened());
                    listing.folders.add(f);
                }
                // The creator is the author, and the role target is the item's own id.
                listing.add(it.getId(), card, it.getCreatedBy(), it.getId());
            }
        }
        if (!foldersOnly) {
            for (Attachment att : files) {
                // A file's kind is derived from its content type and original name.
                if (!filter.kinds().isEmpty()
                        && !filter.kinds().contains(ItemKind.of(att.getContentType(), att.getOriginalFileName()))) continue;
                // Files match on original name and owner id.
                if (!matches(att.getOriginalFileName(), needle, att.getOwnerId(), att.getCreatedAt(), filter)) continue;
                FolderContentsResponse.ItemContent card = new FolderContentsResponse.ItemContent(
                        att.getId().toString(), att.getOriginalFileName(), "ATTACHMENT", att.getUpdatedAt(),
                        att.getParentId() != null ? att.getParentId().toString() : null, att.getParentType(),
                        att.isDeleted(), att.getDeletedAt(), null, att.getFileName(), att.getContentType(),
                        att.getFileSize());
                card.setCreatedAt(att.getCreatedAt());
                // The role target is the file's parent, so a file shows the role the user holds on
                // that parent.
                listing.add(att.getId(), card, att.getOwnerId(), att.getParentId());
            }
        }

        // Folder sizes, and the public flag from PUBLIC permissions, in batches.
        Map<UUID, Long> sizes = calculateFolderSizes(listing.folders, false);
        // Folder cards get their recursive size in place of the 0 given to the card.
        sizes.forEach((id, size) -> {
            FolderContentsResponse.ItemContent card = listing.byId.get(id);
            if (card != null) card.setFileSize(size);
        });
        if (!listing.byId.isEmpty()) {
            // One query fetches every permission on the listed ids. Any non-deleted PUBLIC one
            // marks the card public, in addition to the item's own isPublic.
            for (Permission p : permissionRepository.findByWorkspaceItemIdIn(new ArrayList<>(listing.byId.keySet()))) {
                if (p == null || p.isDeleted() || p.getAccessType() != AccessType.PUBLIC) continue;
                FolderContentsResponse.ItemContent card = listing.byId.get(p.getWorkspaceItemId());
                if (card != null) card.setPublic(true);
            }
        }
        return listing;
    }

    private static boolean matches(String title, String needle, UUID owner, Date createdAt, Filter filter) {
        // Every condition must hold. The search is a case-insensitive substring match. An owner or
        // date bound excludes items that have no owner or no creation date.
        if (needle != null && (title == null || !title.toLowerCase(Locale.ROOT).contains(needle))) return false;
        if (!filter.owners().isEmpty() && (owner == null || !filter.owners().contains(owner))) return false;
        // The start bound is inclusive and the end bound exclusive: with a plain end date, items
        // created before the next day's UTC midnight match.
        if (filter.createdFrom() != null && (createdAt == null || createdAt.before(filter.createdFrom()))) return false;
        return filter.createdToExclusive() == null
                || (createdAt != null && createdAt.before(filter.createdToExclusive()));
    }

    private static boolean matchesViewType(FolderContentsResponse.ItemContent card, String viewType, boolean shared,
                                           UUID author, UUID userId) {
        return switch (viewType) {
            case "private" -> !shared;
            case "shared" -> shared;
            // "Shared with me" means shared and authored by someone else; a missing author counts
            // as someone else.
            case "sharedwithme", "shared_with_me" -> shared && !userId.equals(author);
            default -> true;
        };
    }

    private Set<UUID> sharedIds(Collection<UUID> ids) {
        Set<UUID> out = new HashSet<>();
        // Skips the sharing query when there are no ids.
        if (ids.isEmpty()) return out;
        entityManager.computeSharingInfo(ids).forEach((id, info) -> {
            if (info != null && info.shared()) out.add(id);
        });
        return out;
    }

    private void fillRoles(Listing listing, UUID userId) {
        Map<UUID, RoleType> byTarget = new HashMap<>();
        for (var entry : listing.roleTargets.entrySet()) {
            if (entry.getValue() == null) continue;
            // Non-null roles are cached per target, so files in the same folder need one lookup.
            // computeIfAbsent stores no null result, so targets without a role are looked up
            // again, and their cards get no role.
            RoleType role = byTarget.computeIfAbsent(entry.getValue(), target -> accessManager.getEffectiveRoleType(userId, target));
            if (role != null) listing.byId.get(entry.getKey()).setRoleType(role.name());
        }
    }

    private void fillFavorites(Listing listing, UUID userId) {
        if (listing.byId.isEmpty()) return;
        for (Favorite favorite : favoriteRepository.findByUserIdAndWorkspaceItemIdInAndDeletedFalse(userId, listing.byId.keySet())) {
            FolderContentsResponse.ItemContent card = favorite == null ? null : listing.byId.get(favorite.getWorkspaceItemId());
            // When several favorites point at one item, only the first keeps its id on the card.
            if (card != null && card.getFavoriteId() == null) card.setFavoriteId(favorite.getId().toString());
        }
    }

    private void fillAuthors(Listing listing, boolean withEmail) {
        if (listing.authorIds.isEmpty()) return;
        Map<UUID, User> users = entityManager.findUsersByIds(new HashSet<>(listing.authorIds.values()));
        // With no users map, no authors are filled.
        if (users == null) return;
        for (var entry : listing.authorIds.entrySet()) {
            User user = users.get(entry.getValue());
            if (user == null) continue;
            // The e-mail is included only when withEmail is true.
            listing.byId.get(entry.getKey()).setAuthor(new FolderContentsResponse.AuthorInfo(
                    user.getId().toString(), user.getName(), withEmail ? user.getEmail() : null, UserAvatarUrl.of(user)));
        }
    }

    private FolderContentsResponse page(Folder folder, Listing listing, String sortBy, String order, int page,
                                        int limit, int cursorOffset, boolean withTotal) {
        FolderContentsResponse out = pageOf(listing, sortBy, order, page, limit, cursorOffset, withTotal);
        // The page metadata names the folder itself.
        out.setId(folder.getId().toString());
        out.setName(folder.getName());
        out.setType("FOLDER");
        return out;
    }

    /** Sorts, then cuts one page: from the cursor offset when one was given, else from page/limit. */
    private static FolderContentsResponse pageOf(Listing listing, String sortBy, String order, int page, int limit,
                                                 int cursorOffset, boolean withTotal) {
        List<FolderContentsResponse.ItemContent> all = new ArrayList<>(listing.cards);
        all.sort(ItemContentSort.comparator(sortBy, order));
        // A limit of 0 or less becomes 100, and anything above 500 becomes 500.
        int lim = limit <= 0 ? DEFAULT_LIMIT : Math.min(limit, MAX_LIMIT);
        // A positive cursor offset takes precedence over page, and a page below 1 counts as 1.
        // Example: page 3 with limit 50 gives start 100. Long arithmetic keeps a large page from
        // overflowing an int.
        long start = cursorOffset > 0 ? cursorOffset : (long) (Math.max(page, 1) - 1) * lim;
        // A start past the end gives an empty page instead of an error.
        int from = (int) Math.min(start, all.size());
        int to = Math.min(from + lim, all.size());

        FolderContentsResponse out = new FolderContentsResponse();
        out.setContents(new ArrayList<>(all.subList(from, to)));
        // The next cursor encodes this page's end index and is present only when more items
        // follow. The total is included only when requested.
        out.setNextCursor(to < all.size() ? encodeCursor(to) : null);
        out.setTotal(withTotal ? (long) all.size() : null);
        return out;
    }

    private static String encodeCursor(int offset) {
        // "o:" followed by the offset, URL-safe Base64 without padding; decodeCursor reverses
        // this.
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("o:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    /** 0 without a cursor; a cursor not made by encodeCursor throws InvalidCursorException. */
    private static int decodeCursor(String cursor) {
        if (cursor == null || cursor.isBlank()) return 0;
        try {
            String raw = new String(Base64.getUrlDecoder().decode(cursor.trim()), StandardCharsets.UTF_8);
            // Bad Base64 and NumberFormatException are both IllegalArgumentException. A wrong
            // prefix, a non-number and a negative offset therefore all end up as
            // InvalidCursorException.
            if (!raw.startsWith("o:")) throw new IllegalArgumentException();
            int offset = Integer.parseInt(raw.substring(2));
            if (offset < 0) throw new IllegalArgumentException();
            return offset;
        } catch (IllegalArgumentException e) {
            throw new InvalidCursorException("Invalid cursor");
        }
    }

    private static Set<ItemKind> parseKinds(String kinds) {
        if (kinds == null || kinds.isBlank()) return Set.of();
        Set<ItemKind> parsed = EnumSet.noneOf(ItemKind.class);
        for (String raw : kinds.split(",")) {
            // Unknown kind tokens are ignored. If none parse, the set is empty and no kind filter
            // applies.
            ItemKind kind = ItemKind.parse(raw);
            if (kind != null) parsed.add(kind);
        }
        return parsed;
    }

    private static Set<UUID> parseIds(String ids) {
        if (ids == null || ids.isBlank()) return Set.of();
        Set<UUID> out = new HashSet<>();
        for (String raw : ids.split(",")) {
            try {
                // An unparseable id is skipped. If none parse, the set is empty and no owner
                // filter applies.
                out.add(UUID.fromString(raw.trim()));
            } catch (IllegalArgumentException ignored) {
                // Unparseable ids match nothing.
            }
        }
        return out;
    }

    /** A date (yyyy-MM-dd, UTC) or an ISO instant; an end date counts its whole day. Unparseable → no bound. */
    private static Date parseDate(String raw, boolean endExclusive) {
        if (raw == null || raw.isBlank()) return null;
        String s = raw.trim();
        try {
            // A 10-character value is parsed as a date. As an end bound it moves to the next day's
            // UTC midnight; otherwise it is that day's UTC midnight.
            if (s.length() == 10) {
                LocalDate day = LocalDate.parse(s);
                return Date.from((endExclusive ? day.plusDays(1) : day).atStartOfDay(ZoneOffset.UTC).toInstant());
            }
            Instant at = Instant.parse(s);
            // An exact end instant gets one millisecond added, so the instant itself is included.
            return Date.from(endExclusive ? at.plusMillis(1) : at);
        } catch (RuntimeException e) {
            // Any parse error means no bound rather than a failure.
            return null;
        }
    }

    private static boolean passesDeletedFilter(boolean deleted, String deletedFilter) {
        String f = safe(deletedFilter);
        // Blank or onlyActive keeps live items, onlyDeleted keeps trashed ones, and any other
        // value keeps both.
        if (f.isEmpty() || "onlyActive".equalsIgnoreCase(f)) return !deleted;
        if ("onlyDeleted".equalsIgnoreCase(f)) return deleted;
        return true;
    }

    private Folder findFolder(UUID folderId) {
        // The item must exist and be a Folder instance; anything else is reported as not found.
        return entityManager.findWorkspaceItemById(folderId, ParentType.FOLDER)
                .filter(Folder.class::isInstance)
                .map(Folder.class::cast)
                .orElseThrow(() -> new NoSuchElementException("Folder not found: " + folderId));
    }

    private static String safe(String s) {
        // Null becomes empty, and other values are trimmed, so the filter and type checks ignore
        // surrounding spaces.
        return s == null ? "" : s.trim();
    }
}
