/*
 * Adds, removes and lists a user's favorites in a workspace, checking VIEW permission through
 * AccessManager before handing the work to FavoriteManager. addFavorite asks EntityManager what
 * kind of item the id names. Ordinary items are checked directly, while attachments, and ids the
 * EntityManager reports as NONE, are looked up in AttachmentRepository and checked through their
 * parent item. The three-argument listing method checks workspace access, parses an optional type
 * filter and builds the favorite hierarchy. The longer overloads reuse it, then narrow the result
 * by name search and item kind and sort it with FavoriteSort. Every refusal, including not-found
 * and bad input, surfaces as NoAccessException.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.exception.NoAccessException;
import com.eldanix.manager.FavoriteManager;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.Favorite;
import com.eldanix.model.ParentType;
import com.eldanix.payload.response.FavoriteItemResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.util.ItemKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class FavoriteService {
    private final FavoriteManager favoriteManager;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    private final AttachmentRepository attachmentRepository;
    private final DeviceIdResolver deviceIdResolver;

    public FavoriteService(FavoriteManager favoriteManager, AccessManager accessManager, EntityManager entityManager, AttachmentRepository attachmentRepository, DeviceIdResolver deviceIdResolver) {
        this.favoriteManager = favoriteManager;
        this.accessManager = accessManager;
        this.entityManager = entityManager;
        this.attachmentRepository = attachmentRepository;
        this.deviceIdResolver = deviceIdResolver;
    }

    private UUID resolveDeviceId(String deviceIdStr) {
        return deviceIdResolver.resolve(deviceIdStr);
    }

    /**
     * Turns the UUID into text so both overloads go through the same string resolver; a null id is
     * passed on as null.
     */
    private UUID resolveDeviceId(UUID deviceId) {
        return deviceIdResolver.resolve(deviceId == null ? null : deviceId.toString());
    }

    public UUID addFavorite(UUID userId, UUID workspaceId, UUID workspaceItemId, String deviceIdStr) {
        UUID deviceId = resolveDeviceId(deviceIdStr);
        
        // 1. Detect parentType of the item
        ParentType pt = entityManager.detectParentType(workspaceItemId);

        // NONE and ATTACHMENT both take the else branch. An id EntityManager does not recognise is
        // therefore tried as an attachment, and ends in "Item not found" if it is not one either.
        if (pt != ParentType.NONE && pt != ParentType.ATTACHMENT) {
            if (entityManager.findWorkspaceItemById(workspaceItemId, pt).isEmpty()) {
                throw new NoAccessException("Item not found");
            }
            // For ordinary items, VIEW is checked on the item itself.
            if (!accessManager.hasPermission(userId.toString(), workspaceItemId, AccessRight.VIEW)) {
                throw new NoAccessException("No VIEW access to this item");
            }
        } else {
            // 2. Attachments are checked through their parent item
            Optional<Attachment> attOpt = attachmentRepository.findById(workspaceItemId);
            if (attOpt.isEmpty()) {
                throw new NoAccessException("Item not found");
            }

            Attachment att = attOpt.get();
            UUID parentId = att.getParentId();
            String parentTp = att.getParentType();
            // Both parent references must be present before the parent can be loaded or checked.
            if (parentId == null || parentTp == null) {
                throw new NoAccessException("Attachment has no parent reference");
            }

            ParentType parentTypeEnum;
            try {
                // valueOf needs the exact constant name, with no case folding. A bad stored value
                // becomes NoAccessException rather than leaking IllegalArgumentException.
                parentTypeEnum = ParentType.valueOf(parentTp);
            } catch (IllegalArgumentException ex) {
                throw new NoAccessException("Unknown parentType for attachment");
            }

            if (entityManager.findWorkspaceItemById(parentId, parentTypeEnum).isEmpty()) {
                throw new NoAccessException("Parent item not found");
            }
            // Access to an attachment is decided by VIEW on its parent. No permission is ever
            // looked up for the attachment id itself.
            if (!accessManager.hasPermission(userId.toString(), parentId, AccessRight.VIEW)) {
                throw new NoAccessException("No VIEW access to parent item");
            }
            // From here pt is the attachment type, so the favorite keeps the attachment's own id
            // paired with its own type.
            pt = ParentType.ATTACHMENT;
        }

        // 3. Check user has VIEW access to target workspace
        if (!accessManager.hasPermission(userId.toString(), workspaceId, AccessRight.VIEW)) {
            // The workspace check runs only after the item checks pass, so a caller with no
            // workspace access still sees item errors such as "Item not found" first.
            throw new NoAccessException("No access to the workspace");
        }

        // 4. Create favorite via FavoriteManager
        return favoriteManager.createFavorite(userId, workspaceId, workspaceItemId, pt, deviceId);
    }

    /**
     * Resolves the device id before delegating. The ownership check and the deletion itself happen
     * in FavoriteManager.deleteFavorite.
     */
    public void removeFavorite(UUID userId, UUID favoriteId, UUID deviceId) {
        UUID devId = resolveDeviceId(deviceId);
        favoriteManager.deleteFavorite(userId, favoriteId, devId);
    }

    public List<FavoriteItemResponse> getFavoritesForWorkspace(UUID userId, UUID workspaceId, String parentTypeStr) {
        if (!accessManager.hasPermission(userId.toString(), workspaceId, AccessRight.VIEW)) {
            throw new NoAccessException("No access to this workspace");
        }

        ParentType filter = null;
        // A null or blank filter means no type filter. The value is upper-cased first, so
        // "attachment" maps to ATTACHMENT, and an unknown name is refused as NoAccessException.
        if (parentTypeStr != null && !parentTypeStr.isBlank()) {
            try {
                filter = ParentType.valueOf(parentTypeStr.toUpperCase());
            } catch (IllegalArgumentException ex) {
                throw new NoAccessException("Invalid parentType value");
            }
        }

        // The filter is passed on as null when none was given.
        List<Favorite> favorites = favoriteManager.findFavoritesByWorkspaceAndUser(workspaceId, userId, filter);

        // Build the hierarchy of favorite items
        return favoriteManager.buildFavoriteHierarchy(favorites, userId);
    }

    public List<FavoriteItemResponse> getFavoritesForWorkspace(UUID userId, UUID workspaceId, String parentTypeStr,
                                                                String sortBy, String order) {
        // Same as the full overload with no name search and no kind filter.
        return getFavoritesForWorkspace(userId, workspaceId, parentTypeStr, sortBy, order, null, null);
    }

    /**
     * Favorites filtered by name search and {@link ItemKind}, optionally sorted. Sorting puts containers first, then
     * orders by the requested column/direction with the id as a stable tie-breaker.
     */
    public List<FavoriteItemResponse> getFavoritesForWorkspace(UUID userId, UUID workspaceId, String parentTypeStr,
                                                               String sortBy, String order, String search, String kinds) {
        // Going through the three-argument method means the workspace access check and the
        // parentType filter always apply before search, kinds and sorting.
        List<FavoriteItemResponse> favorites = getFavoritesForWorkspace(userId, workspaceId, parentTypeStr);

        String needle = FavoriteSort.normalizeSearch(search);
        Set<ItemKind> kindFilter = FavoriteSort.parseKinds(kinds);
        // When there is neither a search needle nor a kind filter, the stream is skipped and the
        // list is left as built. An unknown kind token gives an empty set, so it filters nothing.
        if (needle != null || !kindFilter.isEmpty()) {
            favorites = favorites.stream()
                    .filter(item -> FavoriteSort.matchesSearch(item, needle))
                    .filter(item -> FavoriteSort.matchesKinds(item, kindFilter))
                    .toList();
        }

        // A blank sortBy returns the items in hierarchy order, without FavoriteSort's
        // container-first grouping.
        if (sortBy == null || sortBy.isBlank()) {
            return favorites;
        }
        // Copied into an ArrayList because Stream.toList returns an unmodifiable list, which sort
        // would reject.
        List<FavoriteItemResponse> sorted = new ArrayList<>(favorites);
        // Containers (WORKSPACE, PROJECT, SPRINT, FOLDER) always come first, then the column, then
        // the id. With sortBy "size" and order "desc", a folder still precedes every attachment.
        // Among attachments the larger ones come first, and null sizes move to the front because
        // reversing the comparator also reverses nullsLast.
        sorted.sort(FavoriteSort.comparator(sortBy, order));
        return sorted;
    }
}
