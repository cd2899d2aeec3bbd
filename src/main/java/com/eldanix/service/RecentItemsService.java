/*
 * Records when a user opens a folder or attachment, and builds that user's "Recent" listing from
 * those records. touch calls writeTouch, which either skips a repeat open inside the debounce
 * window or updates or inserts a single row; it retries once after an insert collision. getRecent
 * reads the rows newest first and resolves each one to a live folder or attachment. It applies
 * type, kind, disk-scope, permission and title filters, then maps each survivor to an ItemContent
 * card. The fill methods then enrich all kept cards in batched lookups through a map of cards
 * keyed by item id. Pagination happens during the scan for the default recency order, or after
 * sorting for an explicit sort.
 */
package com.eldanix.service;

import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Favorite;
import com.eldanix.model.Folder;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.RecentItem;
import com.eldanix.model.RoleType;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.FolderContentsResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.FavoriteRepository;
import com.eldanix.repository.PermissionRepository;
import com.eldanix.repository.RecentItemRepository;
import com.eldanix.util.ItemKind;
import com.eldanix.util.UserAvatarUrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Logs workspace items a user opens and lists the most recent ones still
 * accessible to them. The recents list is filtered by permission at read time.
 */
@Service
public class RecentItemsService {

    /**
     * DEFAULT_LIMIT replaces a non-positive page size, and MAX_LIMIT caps larger requests;
     * normalizeLimit applies both.
     */
    private static final int DEFAULT_LIMIT = 40;
    private static final int MAX_LIMIT = 200;
    /** How many raw recents to scan when sorting in memory before paginating. */
    private static final int SORT_SCAN_LIMIT = 500;

    /**
     * entityManager resolves folders, parent chains and authors, and accessManager supplies both
     * the visibility check and the effective role shown on each card.
     */
    private final RecentItemRepository recentItemRepository;
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final AttachmentRepository attachmentRepository;
    private final FavoriteRepository favoriteRepository;
    private final FolderService folderService;
    private final PermissionRepository permissionRepository;

    /**
     * Sixty seconds: a repeat open of the same item within a minute of its last recorded open, in
     * the same workspace, writes nothing.
     */
    private static final long TOUCH_DEBOUNCE_MS = 60000L;
    /**
     * Maximum number of folders isOnDisk inspects on the way up; a chain longer than this counts
     * as not on the disk.
     */
    private static final int DISK_WALK_LIMIT = 64;

    public RecentItemsService(RecentItemRepository recentItemRepository,
            EntityManager entityManager,
            AccessManager accessManager,
            AttachmentRepository attachmentRepository,
            FavoriteRepository favoriteRepository,
            FolderService folderService,
            PermissionRepository permissionRepository) {
        this.recentItemRepository = recentItemRepository;
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.attachmentRepository = attachmentRepository;
        this.favoriteRepository = favoriteRepository;
        this.folderService = folderService;
        this.permissionRepository = permissionRepository;
    }

    /**
     * Records that the user opened an item. Two concurrent opens of the same
     * item can both miss the lookup and both insert; one retry after a
     * refreshed lookup absorbs that race.
     */
    public void touch(UUID userId, UUID itemId, ParentType itemType, UUID workspaceId) {
        // Missing identifiers make the call a silent no-op, but a null workspaceId is allowed and
        // keeps whatever workspace the row already has.
        if (userId == null || itemId == null || itemType == null) {
            return;
        }
        if (writeTouch(userId, itemId, itemType, workspaceId)) {
            return;
        }
        // The second attempt's result is ignored, so a second collision ends the call without a
        // write and without an exception.
        writeTouch(userId, itemId, itemType, workspaceId);
    }

    /** Returns false only when a retry-worthy concurrent insert collision occurred. */
    private boolean writeTouch(UUID userId, UUID itemId, ParentType itemType, UUID workspaceId) {
        Date now = new Date();
        // Looks up the newest row for this user and item in any workspace, so each user/item pair
        // is normally kept as one row that is updated in place.
        RecentItem existing = recentItemRepository
                .findFirstByUserIdAndItemIdOrderByOpenedAtDesc(userId, itemId)
                .orElse(null);
        // Skip the write when the item was already opened within the debounce window.
        if (existing != null
                && existing.getOpenedAt() != null
                && now.getTime() - existing.getOpenedAt().getTime() < TOUCH_DEBOUNCE_MS
                && (workspaceId == null || workspaceId.equals(existing.getWorkspaceId()))) {
            // A debounced skip counts as success. Example: last open at t, touch at t+30000 ms
            // gives 30000 < 60000, so nothing is written. The same touch with a different
            // workspaceId falls through and moves the row to that workspace.
            return true;
        }

        // Reuses the existing row, or builds a new one with a fresh id and createdAt; only the
        // new-row path can collide with a concurrent insert.
        RecentItem row = Optional.ofNullable(existing).orElseGet(() -> RecentItem.builder()
                .id(UUID.randomUUID())
                .userId(userId)
                .itemId(itemId)
                .createdAt(now)
                .build());
        row.setItemType(itemType);
        // A null workspaceId leaves the stored workspace unchanged rather than clearing it.
        if (workspaceId != null) {
            row.setWorkspaceId(workspaceId);
        }
        row.setOpenedAt(now);
        row.setUpdatedAt(now);
        try {
            // saveAndFlush sends the SQL immediately, so a constraint violation surfaces inside
            // this try instead of later at commit.
            recentItemRepository.saveAndFlush(row);
            return true;
        } catch (DataIntegrityViolationException collision) {
            // Retry only when the collision happened while inserting a new row.
            return existing != null;
        }
    }

    @Transactional(readOnly = true)
    public FolderContentsResponse getRecent(UUID userId, UUID workspaceId,
            String filterType, String kinds, int limit, int offset) {
        // The shorter overloads pass null for every trailing parameter they lack: sortBy, order,
        // scope and search.
        return getRecent(userId, workspaceId, filterType, kinds, limit, offset, null, null);
    }

    @Transactional(readOnly = true)
    public FolderContentsResponse getRecent(UUID userId, UUID workspaceId,
            String filterType, String kinds, int limit, int offset,
            String sortBy, String order) {
        return getRecent(userId, workspaceId, filterType, kinds, limit, offset, sortBy, order, null);
    }

    /**
     * @param scope when {@code "disk"}, only items living under the Root Disk
     *              folder are kept.
     */
    @Transactional(readOnly = true)
    public FolderContentsResponse getRecent(UUID userId, UUID workspaceId,
            String filterType, String kinds, int limit, int offset,
            String sortBy, String order, String scope) {
        return getRecent(userId, workspaceId, filterType, kinds, limit, offset, sortBy, order, scope, null);
    }

    /**
     * @param search case-insensitive substring filter applied to item titles before
     *               pagination.
     */
    @Transactional(readOnly = true)
    public FolderContentsResponse getRecent(UUID userId, UUID workspaceId,
            String filterType, String kinds, int limit, int offset,
            String sortBy, String order, String scope, String search) {
        // A null needle disables title filtering.
        String searchNeedle = normalizeSearch(search);
        // Without a workspace, the user's recents from all workspaces are read; either query
        // returns rows newest first, which the scan-as-needed pagination relies on.
        List<RecentItem> rows = workspaceId != null
                ? recentItemRepository.findByUserIdAndWorkspaceIdOrderByOpenedAtDesc(userId, workspaceId)
                : recentItemRepository.findByUserIdOrderByOpenedAtDesc(userId);

        // filterType null, blank or "all" keeps both kinds, "folder" keeps only folders and "file"
        // keeps only attachments. Any other value, for example "docs", sets both flags false, and
        // the result is empty.
        boolean allTypes = filterType == null || filterType.isBlank() || "all".equalsIgnoreCase(filterType);
        boolean includeFolders = allTypes || "folder".equalsIgnoreCase(filterType);
        boolean includeFiles = allTypes || "file".equalsIgnoreCase(filterType);
        // An empty set means no kind filtering. A kinds string whose tokens all fail to parse
        // therefore filters nothing.
        Set<ItemKind> kindFilter = parseKinds(kinds);
        // Only "disk", ignoring case and surrounding spaces, restricts results to the Root Disk
        // tree.
        boolean diskOnly = "disk".equalsIgnoreCase(scope == null ? "" : scope.trim());

        int maxItems = normalizeLimit(limit);
        // A negative offset is treated as 0.
        int toSkip = Math.max(0, offset);
        // Explicit sorts must rank the whole visible list; the default recency
        // order keeps the cheap scan-as-needed pagination.
        boolean explicitSort = ItemContentSort.isExplicit(sortBy);
        // In recency mode the scan stops once a page is filled. In sort mode at most 500 visible
        // items are gathered before sorting: with limit 40 and offset 480 the page holds items
        // 480–499, and any offset of 500 or more yields an empty page.
        int scanLimit = explicitSort ? SORT_SCAN_LIMIT : maxItems;

        List<FolderContentsResponse.ItemContent> items = new ArrayList<>();
        List<Folder> folders = new ArrayList<>();
        // Cards keyed by item id let the batch fill steps update the same objects that are held in
        // items.
        Map<UUID, FolderContentsResponse.ItemContent> itemsById = new HashMap<>();
        Map<UUID, UUID> authorIdByItemId = new HashMap<>();

        for (RecentItem row : rows) {
            if (items.size() >= scanLimit) {
                break;
            }
            // Rows that are null or lack an item id are skipped without counting toward the
            // offset.
            if (row == null || row.getItemId() == null) {
                continue;
            }
            FolderContentsResponse.ItemContent item = null;
            Folder folder = null;
            UUID authorId = null;
            // Rows of any other ParentType, or of a type excluded by filterType, leave item null
            // and are skipped below.
            if (row.getItemType() == ParentType.FOLDER && includeFolders) {
                folder = resolveVisibleFolder(row.getItemId(), userId);
                if (folder != null && diskOnly && !isOnDisk(folder)) {
                    folder = null;
                }
                // For folders the kind filter is checked here, after visibility; for attachments
                // it is checked inside resolveVisibleAttachment.
                if (folder != null && (kindFilter.isEmpty() || kindFilter.contains(ItemKind.FOLDER))) {
                    item = mapFolder(folder, row, userId);
                    // A folder's author is its creator, while an attachment's author is its owner.
                    authorId = folder.getCreatedBy();
                }
            } else if (row.getItemType() == ParentType.ATTACHMENT && includeFiles) {
                Attachment attachment = resolveVisibleAttachment(row.getItemId(), userId, kindFilter);
                if (attachment != null && diskOnly && !isOnDisk(attachment)) {
                    attachment = null;
                }
                if (attachment != null) {
                    item = mapAttachment(attachment, row, userId);
                    authorId = attachment.getOwnerId();
                }
            }
            // The search needle is matched against the card title: the folder name or the
            // attachment's original file name.
            if (item == null || !matchesSearch(item.getTitle(), searchNeedle)) {
                continue;
            }
            // Without an explicit sort, paginate as the rows are scanned.
            if (!explicitSort && toSkip > 0) {
                toSkip--;
                continue;
            }
            items.add(item);
            // If two rows share an item id, both cards are listed, but the map keeps only the
            // later one, so the fill steps only reach that card.
            itemsById.put(row.getItemId(), item);
            // Only folders are collected for size calculation, because attachments already carry
            // their size.
            if (folder != null) {
                folders.add(folder);
            }
            if (authorId != null) {
                authorIdByItemId.put(row.getItemId(), authorId);
            }
        }

        // Fill folder sizes, attribution, favorites and public flags
        // (files already carry fileSize from their attachment row).
        fillFolderSizes(folders, itemsById);
        // These steps run on every card scanned, which can be up to 500 in sort mode, before the
        // page is cut out.
        fillAuthors(authorIdByItemId, itemsById);
        fillFavorites(userId, itemsById);
        fillPublicFlags(itemsById);

        if (explicitSort) {
            items.sort(ItemContentSort.comparator(sortBy, order));
            // Both bounds are clamped. For example, with 120 items, offset 100 and limit 40, from
            // is 100 and to is 120; with offset 150 both are 120, giving an empty page.
            int from = Math.min(toSkip, items.size());
            int to = Math.min(from + maxItems, items.size());
            // Copying the subList keeps the response from holding a view onto the full scanned
            // list.
            items = new ArrayList<>(items.subList(from, to));
        }

        FolderContentsResponse response = new FolderContentsResponse();
        // The listing is always labelled as the "recent" pseudo-folder named "Recent".
        response.setType("recent");
        response.setName("Recent");
        response.setContents(items);
        return response;
    }

    /** Lowercased query, or null when blank (matches all). */
    private static String normalizeSearch(String search) {
        if (search == null) {
            return null;
        }
        String trimmed = search.trim();
        // Locale.ROOT keeps lowercasing independent of the server locale, such as Turkish dotted
        // and dotless i.
        return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    private static boolean matchesSearch(String title, String needle) {
        if (needle == null) {
            return true;
        }
        // A null title never matches a non-null needle; with no needle, even untitled items pass.
        return title != null && title.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Climbs the parent chain (bounded depth) to decide whether a folder lives
     * under the Root Disk folder.
     */
    private boolean isOnDisk(Folder folder) {
        // The walk starts at the folder itself, so the Root Disk folder counts as being on the
        // disk.
        WorkspaceItem cursor = folder;
        // Bounded depth against a corrupted parent cycle.
        for (int depth = 0; cursor != null && depth < DISK_WALK_LIMIT; depth++) {
            // The Root Disk folder is recognised by its name, not by an id.
            if (cursor instanceof Folder current && SystemDiskFolders.ROOT_DISK.equals(current.getName())) {
                return true;
            }
            UUID parentId = cursor.getParentId();
            ParentType parentType = cursor.getParentType();
            // A parent that is not a folder, or no parent at all, ends the walk with false.
            if (parentId == null || parentType != ParentType.FOLDER) {
                return false;
            }
            // A parent that cannot be found sets cursor to null, which ends the loop with false.
            cursor = entityManager.findWorkspaceItemById(parentId, parentType).orElse(null);
        }
        return false;
    }

    private boolean isOnDisk(Attachment attachment) {
        // An attachment's parent type is a String here, compared without case to the enum name;
        // attachments not directly under a folder are never on the disk.
        if (!ParentType.FOLDER.name().equalsIgnoreCase(attachment.getParentType())) {
            return false;
        }
        Optional<WorkspaceItem> parent = entityManager.findWorkspaceItemById(
                attachment.getParentId(), ParentType.FOLDER);
        // The walk starts from the attachment's parent folder.
        return parent.isPresent() && parent.get() instanceof Folder folder && isOnDisk(folder);
    }

    private Folder resolveVisibleFolder(UUID folderId, UUID userId) {
        Optional<WorkspaceItem> opt = entityManager.findWorkspaceItemById(folderId, ParentType.FOLDER);
        // Missing, non-Folder or soft-deleted folders drop out of the listing.
        if (opt.isEmpty() || !(opt.get() instanceof Folder folder) || folder.isDeleted()) {
            return null;
        }
        // Visibility is decided on the folder's own id, so recents vanish from the list once the
        // user loses access.
        if (!accessManager.hasPermissionNoPublicNoPin(userId, folder.getId())) {
            return null;
        }
        return folder;
    }

    private Attachment resolveVisibleAttachment(UUID attachmentId, UUID userId, Set<ItemKind> kindFilter) {
        Optional<Attachment> opt = attachmentRepository.findById(attachmentId);
        if (opt.isEmpty()) {
            return null;
        }
        Attachment att = opt.get();
        // Attachments without a parent are dropped; mapAttachment depends on a non-null parentId
        // when it calls toString.
        if (att.isDeleted() || att.getParentId() == null) {
            return null;
        }
        // The kind comes from both content type and original file name, and it is checked before
        // the permission lookup.
        if (!kindFilter.isEmpty() && !kindFilter.contains(ItemKind.of(att.getContentType(), att.getOriginalFileName()))) {
            return null;
        }
        // Attachment access is decided by permission on the parent item, not the attachment
        // itself.
        if (!accessManager.hasPermissionNoPublicNoPin(userId, att.getParentId())) {
            return null;
        }
        return att;
    }

    private FolderContentsResponse.ItemContent mapFolder(Folder folder, RecentItem row, UUID userId) {
        // The content type is an empty string and the size is 0. fillFolderSizes overwrites the
        // size when it gets a non-null value for this folder.
        FolderContentsResponse.ItemContent item = new FolderContentsResponse.ItemContent(
                folder.getId().toString(),
                folder.getName(),
                "FOLDER",
                folder.getUpdatedAt(),
                folder.getParentId() != null ? folder.getParentId().toString() : null,
                folder.getParentType() != null ? folder.getParentType().name() : null,
                folder.isDeleted(),
                folder.getDeletedAt(),
                null,
                null,
                "",
                0L
        );
        item.setCreatedAt(folder.getCreatedAt());
        item.setColor(folder.getColor());
        item.setIcon(folder.getIcon());
        item.setLastOpenedAt(row.getOpenedAt());
        // The folder's own public flag is set first, and fillPublicFlags can only raise it to
        // true, never clear it.
        item.setPublic(folder.isPublic());
        RoleType roleType = accessManager.getEffectiveRoleType(userId, folder.getId());
        // When no effective role is found, roleType is null rather than a default.
        item.setRoleType(roleType != null ? roleType.name() : null);
        return item;
    }

    private FolderContentsResponse.ItemContent mapAttachment(Attachment att, RecentItem row, UUID userId) {
        // Unlike folders, attachment cards take no public flag from the entity; only
        // fillPublicFlags can set one.
        FolderContentsResponse.ItemContent item = new FolderContentsResponse.ItemContent(
                att.getId().toString(),
                att.getOriginalFileName(),
                "ATTACHMENT",
                att.getUpdatedAt(),
                att.getParentId().toString(),
                att.getParentType(),
                att.isDeleted(),
                att.getDeletedAt(),
                null,
                att.getFileName(),
                att.getContentType(),
                att.getFileSize()
        );
        item.setCreatedAt(att.getCreatedAt());
        item.setLastOpenedAt(row.getOpenedAt());
        // The role shown is the one on the parent, matching the visibility check.
        RoleType roleType = accessManager.getEffectiveRoleType(userId, att.getParentId());
        item.setRoleType(roleType != null ? roleType.name() : null);
        return item;
    }

    /** Marks the cards whose item has a non-deleted PUBLIC permission. */
    private void fillPublicFlags(Map<UUID, FolderContentsResponse.ItemContent> itemsById) {
        if (itemsById.isEmpty()) return;
        // A single query covers all card ids. Deleted permissions and non-PUBLIC access types are
        // ignored, and cards with no matching permission keep their current flag.
        for (Permission permission : permissionRepository.findByWorkspaceItemIdIn(new ArrayList<>(itemsById.keySet()))) {
            if (permission == null || permission.isDeleted() || permission.getAccessType() != AccessType.PUBLIC) {
                continue;
            }
            com.eldanix.payload.response.FolderContentsResponse.ItemContent item =
                    itemsById.get(permission.getWorkspaceItemId());
            if (item != null) {
                item.setPublic(true);
            }
        }
    }

    private void fillFolderSizes(List<Folder> folders, Map<UUID, FolderContentsResponse.ItemContent> itemsById) {
        if (folders.isEmpty()) {
            return;
        }
        // Sizes are computed in one call for all collected folders; a missing or null entry leaves
        // that card's size at 0.
        Map<UUID, Long> sizes = folderService.calculateFolderSizes(folders, false);
        for (var entry : sizes.entrySet()) {
            FolderContentsResponse.ItemContent item = itemsById.get(entry.getKey());
            if (item != null && entry.getValue() != null) {
                item.setFileSize(entry.getValue());
            }
        }
    }

    private void fillAuthors(Map<UUID, UUID> authorIdByItemId,
            Map<UUID, FolderContentsResponse.ItemContent> itemsById) {
        if (authorIdByItemId.isEmpty()) {
            return;
        }
        // Author ids are deduplicated, so many cards by the same author cost one lookup entry.
        Map<UUID, User> usersById = entityManager.findUsersByIds(new HashSet<>(authorIdByItemId.values()));
        // With no users resolved, every card is left without an author.
        if (usersById == null || usersById.isEmpty()) {
            return;
        }
        for (var entry : authorIdByItemId.entrySet()) {
            FolderContentsResponse.ItemContent item = itemsById.get(entry.getKey());
            User user = usersById.get(entry.getValue());
            if (item == null || user == null) {
                continue;
            }
            item.setAuthor(new FolderContentsResponse.AuthorInfo(
                    user.getId().toString(),
                    user.getName(),
                    user.getEmail(),
                    UserAvatarUrl.of(user)
            ));
        }
    }

    /**
     * Looks up which recents the user has favorited, in one query, and hands
     * the favorite row id to each matching card.
     */
    private void fillFavorites(UUID userId,
            Map<UUID, FolderContentsResponse.ItemContent> itemsById) {
        if (itemsById.isEmpty()) {
            return;
        }
        for (Favorite favorite : favoriteRepository
                .findByUserIdAndWorkspaceItemIdInAndDeletedFalse(userId, itemsById.keySet())) {
            if (favorite == null || favorite.getWorkspaceItemId() == null) {
                continue;
            }
            FolderContentsResponse.ItemContent item = itemsById.get(favorite.getWorkspaceItemId());
            // Keep the first favorite row when an item has duplicates.
            if (item != null && item.getFavoriteId() == null) {
                // The favorite row's id is stored on the card.
                item.setFavoriteId(favorite.getId().toString());
            }
        }
    }

    private Set<ItemKind> parseKinds(String kinds) {
        if (kinds == null || kinds.isBlank()) {
            // The shared immutable empty set means no kind filter; callers only read it.
            return Set.of();
        }
        Set<ItemKind> parsed = EnumSet.noneOf(ItemKind.class);
        // Tokens are comma-separated, and a token that ItemKind.parse maps to null is dropped.
        for (String raw : kinds.split(",")) {
            ItemKind kind = ItemKind.parse(raw);
            if (kind != null) {
                parsed.add(kind);
            }
        }
        return parsed;
    }

    private int normalizeLimit(int limit) {
        // Examples: 0 or -5 gives 40, 75 stays 75, and 500 is capped to 200.
        if (limit <= 0) {
            return DEFAULT_LIMIT;
        }
        return Math.min(limit, MAX_LIMIT);
    }
}
