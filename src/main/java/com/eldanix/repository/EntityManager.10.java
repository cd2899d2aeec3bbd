package com.eldanix.repository;
import com.eldanix.config.ExternalConfig;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.ParentTypeCacheService;
import com.eldanix.service.WorkspaceItemChangedEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EntityManager {

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ChangeLogService changeLogService;

    @Autowired
    private LoggingService loggingService;

    @Autowired
    private HierarchyRepository hierarchyRepository;

    @Autowired
    private ParentTypeCacheService parentTypeCache;

    @Autowired
    private ApplicationEventPublisher publisher;

    @Autowired
    private ExternalConfig externalConfig;

    private final Map<UUID, UUID> topWorkspaceCache = new ConcurrentHashMap<>();

    public <T extends WorkspaceItem> T restoreWorkspaceItem(T item, UUID userId, UUID deviceId) throws java.io.IOException {
        if (item.getId() != null) {
            // The cached top workspace is dropped even when the item turns out not to be deleted.
            topWorkspaceCache.remove(item.getId());
        }

        // if already not deleted → nothing to do
        if (!item.isDeleted()) {
            loggingService.logInfo("Attempt to restore an item that is not deleted: " + item.getId());
            return item;
        }

        // set flags / metadata
        item.setDeleted(false);
        // deletedAt is set to the epoch (0 ms), not null.
        item.setDeletedAt(new Date(0L));
        // A null version counts as 0, so the first restore yields version 1.
        Long v = item.getVersion() == null ? 0L : item.getVersion();
        item.setVersion(v + 1L);
        item.setUpdatedBy(userId);

        // persist via generic method
        T updatedItem = saveWorkspaceItem(item);

        // update hierarchy as well
        hierarchyRepository.findById(updatedItem.getId()).ifPresent(hierarchyEntity -> {
            hierarchyEntity.setDeleted(false);
            hierarchyEntity.setParentId(updatedItem.getParentId());
            hierarchyEntity.setUpdatedAt(new Date());
            saveHierarchyEntity(hierarchyEntity);
        });

        // invalidate parent type cache entry for this item
        parentTypeCache.evictParentTypeCacheFor(updatedItem.getId());

        UUID topWs = findTopWorkspaceIdForItem(item);

        indexWorkspaceItemAfterCommit(updatedItem, topWs);

        // publish restored event
        publisher.publishEvent(new WorkspaceItemChangedEvent(
                updatedItem.getId(),
                updatedItem.getClass().getSimpleName(),
                "restored",
                null,
                null,
                updatedItem.getName(),
                topWs,
                userId
        ));

        // log change
        changeLogService.logChange(updatedItem, userId, deviceId, "RESTORE", updatedItem.getVersion() != null ? updatedItem.getVersion() : 0L);

        return updatedItem;
    }

    /**
     * Ancestors are restored before the subtree so every restored item ends up under an undeleted
     * parent chain. The whole pass runs in one transaction.
     */
    @Transactional
    public void restoreTree(UUID itemId, UUID userId, UUID deviceId) throws java.io.IOException {
        // 1) Wiederherstelle Vorfahren (Pfad zurück zur Wurzel)
        List<HierarchyRepository.PathRow> path = hierarchyRepository.findPathToRoot(itemId, false);
        for (HierarchyRepository.PathRow row : path) {
            UUID id = UUID.fromString(row.getId());
            Optional<HierarchyEntity> heOpt = hierarchyRepository.findById(id);
            if (heOpt.isEmpty()) continue;
            ParentType pt = toParentTypeOrNone(heOpt.get().getType());
            if (pt == ParentType.NONE) continue;
            findWorkspaceItemById(id, pt).ifPresent(wi -> {
                try {
                    if (wi.isDeleted()) {
                        restoreWorkspaceItem(wi, userId, deviceId);
                    }
                } catch (java.io.IOException e) {
                    // Lambdas cannot throw the checked IOException, so it is wrapped. As an
                    // unchecked exception it also rolls back the Spring transaction by default.
                    throw new RuntimeException(e);
                }
            });
        }

        // 2) Wiederherstelle Subtree unter item
        List<HierarchyRepository.PathRow> sub = hierarchyRepository.findSubtree(itemId);
        for (HierarchyRepository.PathRow row : sub) {
            UUID id = UUID.fromString(row.getId());
            Optional<HierarchyEntity> heOpt = hierarchyRepository.findById(id);
            if (heOpt.isEmpty()) continue;
            ParentType pt = toParentTypeOrNone(heOpt.get().getType());
            if (pt == ParentType.NONE) continue;
            findWorkspaceItemById(id, pt).ifPresent(wi -> {
                try {
                    if (wi.isDeleted()) {
                        restoreWorkspaceItem(wi, userId, deviceId);
                    }
                    // Sync hierarchy parentId deterministisch mit WI
                    hierarchyRepository.findById(wi.getId()).ifPresent(h -> {
                        h.setParentId(wi.getParentId());
                        h.setDeleted(false);
                        h.setUpdatedAt(new Date());
                        saveHierarchyEntity(h);
                    });
                    // Cache leeren
                    parentTypeCache.evictParentTypeCacheFor(wi.getId());
                    topWorkspaceCache.remove(wi.getId());
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    public <T extends WorkspaceItem> T createWorkspaceItemAtEnd(T item, UUID userId, UUID deviceId) throws java.io.IOException {
        UUID parentId = item.getParentId();
        if (parentId != null) {
            // The next slot is one past the highest sibling order; for example, orders 0,1,4 give
            // 5, and no children gives 0. Items without a parent keep their order.
            int nextOrder = getChildrenFast(parentId, false).stream()
                    .mapToInt(this::getOrderSafe)
                    .max().orElse(-1) + 1;
            setOrderSafe(item, nextOrder);
        }
        return createWorkspaceItem(item, userId, deviceId);
    }

    public <T extends WorkspaceItem> T deleteWorkspaceItemWithReorder(T item, UUID userId, UUID deviceId) throws java.io.IOException {
        // The parent is read before deleting so the remaining siblings can be renumbered to close
        // the gap.
        UUID parentId = item.getParentId();
        T deleted = deleteWorkspaceItem(item, userId, deviceId);
        if (parentId != null) {
            normalizeChildrenOrder(parentId, userId, deviceId);
        }
        return deleted;
    }

    /**
     * Renumbers children to 0..n-1 in their current order; for example, orders 0,2,2,5 become
     * 0,1,2,3. Only children whose order changes are written.
     */
    public void normalizeChildrenOrder(UUID parentId, UUID userId, UUID deviceId) throws java.io.IOException {
        if (parentId == null) return;
        List<WorkspaceItem> children = getChildren(parentId, false);
        if (children.isEmpty()) return;
        // stabile Basis-Sortierung: order, createdAt
        children.sort(Comparator.comparingInt((WorkspaceItem w) -> getOrderSafe(w))
                .thenComparing(WorkspaceItem::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder())));
        // A null deviceId is resolved once for all child updates.
        UUID devId = deviceId != null ? deviceId : resolveDeviceId(null);
        for (int i = 0; i < children.size(); i++) {
            WorkspaceItem child = children.get(i);
            if (getOrderSafe(child) != i) {
                setOrderSafe(child, i);
                updateWorkspaceItem(child, userId, devId);
            }
        }
    }

    private String resolveLocalAttachmentFileName(Attachment attachment, String incomingFileName, boolean preserveLocalBytes) {
        if (attachment == null) {
            return incomingFileName;
        }
        // Non-local attachments take the incoming name unless local bytes are to be preserved.
        if (!preserveLocalBytes && attachment.getStorageType() != FileStorageType.LOCAL) {
            return incomingFileName;
        }

        String currentFileName = attachment.getFileName();
        if (currentFileName == null || currentFileName.isBlank()) {
            return incomingFileName;
        }
        if (Objects.equals(currentFileName, incomingFileName)) {
            return incomingFileName;
        }
        // Without preserveLocalBytes, the current name is kept only if its file is still on disk.
        // With it, the current name wins whenever it is non-blank.
        if (!preserveLocalBytes && !localAttachmentFileExists(attachment.getStoragePath(), currentFileName)) {
            return incomingFileName;
        }
        return currentFileName;
    }

    private boolean hasLocalAttachmentFile(Attachment attachment) {
        if (attachment == null) {
            return false;
        }
        String currentFileName = attachment.getFileName();
        if (currentFileName == null || currentFileName.isBlank()) {
            return false;
        }
        return localAttachmentFileExists(attachment.getStoragePath(), currentFileName);
    }

    private void setLocalAttachmentStoragePath(Attachment attachment) {
        String base = externalConfig != null ? externalConfig.getFileStorageLocation() : null;
        if (base != null && !base.isBlank()) {
            // The stored path is absolute and normalized; an unset or blank location stores null.
            attachment.setStoragePath(Path.of(base).toAbsolutePath().normalize().toString());
        } else {
            attachment.setStoragePath(null);
        }
    }

    private boolean localAttachmentFileExists(String storagePath, String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }

        String base = storagePath;
        if (base == null || base.isBlank()) {
            // An attachment without its own storage path falls back to the configured storage
            // location.
            base = externalConfig != null ? externalConfig.getFileStorageLocation() : null;
        }
        if (base == null || base.isBlank()) {
            return false;
        }

        try {
            Path root = Path.of(base).toAbsolutePath().normalize();
            // only the bare file name is used, so the file must lie directly inside the storage root
            Path safeName = Path.of(fileName).getFileName();
            // getFileName is null for a bare root such as "/", which has no file to check.
            if (safeName == null) {
                return false;
            }
            Path localFile = root.resolve(safeName).normalize();
            // The prefix check keeps the resolved file inside the storage root. Any path error,
            // such as an invalid name, counts as not existing.
            return localFile.startsWith(root) && Files.isRegularFile(localFile);
        } catch (Exception ex) {
            return false;
        }
    }

    private void applyUserEmailFromSync(User user, String incomingEmail, UUID userId) {
        if (user == null || incomingEmail == null || incomingEmail.isBlank()) {
            return;
        }

        String currentEmail = user.getEmail();
        if (currentEmail == null || currentEmail.isBlank()) {
            user.setEmail(resolveUserEmailForSyncCreate(userId, incomingEmail));
            return;
        }
        // Emails differing only in case are left unchanged.
        if (currentEmail.equalsIgnoreCase(incomingEmail)) {
            return;
        }
        // An existing synthetic email is never replaced by the incoming one.
        if (isDesktopSyntheticEmail(currentEmail)) {
            loggingService.logInfo("Desktop sync: preserving server-scoped local user email '" + currentEmail
                    + "' for user " + userId + " instead of applying incoming email '" + incomingEmail + "'");
            return;
        }

        user.setEmail(incomingEmail);
    }

    private String resolveUserEmailForSyncCreate(UUID userId, String incomingEmail) {
        if (incomingEmail == null || incomingEmail.isBlank()) {
            return incomingEmail;
        }
        // Outside a local-only context the incoming email is always used as is.
        if (!ChangeLogService.isLocalOnlyContext()) {
            return incomingEmail;
        }

        Optional<User> existing = userRepository.findByEmail(incomingEmail);
        if (existing.isEmpty()) {
            return incomingEmail;
        }

        UUID existingId = existing.get().getId();
        if (existingId != null && existingId.equals(userId)) {
            return incomingEmail;
        }

        // The result has the form incoming + "@@" + userId; a random UUID stands in when userId is
        // null.
        String syntheticEmail = incomingEmail + "@@" + (userId != null ? userId : UUID.randomUUID());
        loggingService.logInfo("Desktop sync: using server-scoped synthetic email '" + syntheticEmail
                + "' for user " + userId + " because email '" + incomingEmail + "' already belongs to user " + existingId);
        return syntheticEmail;
    }

    private boolean isDesktopSyntheticEmail(String email) {
        // Any email containing "@@" counts as synthetic.
        return email != null && email.contains("@@");
    }

}
