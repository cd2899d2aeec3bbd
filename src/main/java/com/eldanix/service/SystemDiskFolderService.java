/*
 * Makes sure a workspace has its disk system folders: a root folder named
 * SystemDiskFolders.ROOT_DISK directly under the workspace and, under it, one folder for each name
 * in SystemDiskFolders.DISK_CHILDREN. ensureDiskSystemFolders looks the root up among the
 * workspace children and creates it through FolderService only when the lookup succeeds and finds
 * none. It then adds whichever children are missing. Both kinds of folder come from one request
 * template marked SystemType.DISK, and errors are logged and turned into a null result or a
 * skipped step instead of being thrown.
 */
package com.eldanix.service;

import com.eldanix.model.Folder;
import com.eldanix.model.ParentType;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.SystemType;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.CreateFolderRequest;
import com.eldanix.repository.EntityManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SystemDiskFolderService {

    private static final Logger log = LoggerFactory.getLogger(SystemDiskFolderService.class);

    private final FolderService folderService;
    private final EntityManager entityManager;

    public SystemDiskFolderService(FolderService folderService, EntityManager entityManager) {
        this.folderService = folderService;
        this.entityManager = entityManager;
    }

    /**
     * Returns the disk root id, or null when the user or workspace is null, when the root lookup
     * throws, or when creating the root fails. The id is still returned if reading or creating the
     * children fails, because ensureDiskChildren only logs those errors.
     */
    public UUID ensureDiskSystemFolders(User user, Workspace workspace, String deviceId) {
        if (user == null || workspace == null) {
            return null;
        }
        String normalizedDeviceId = folderService.ensureDeviceId(deviceId);

        // A failed lookup returns null here without creating a new root.
        UUID diskRootId;
        try {
            diskRootId = findDiskRootId(workspace);
        } catch (IllegalStateException ex) {
            return null;
        }
        if (diskRootId == null) {
            diskRootId = createDiskRoot(user, workspace.getId(), normalizedDeviceId);
        }
        if (diskRootId == null) {
            return null;
        }

        ensureDiskChildren(user, diskRootId, normalizedDeviceId);
        return diskRootId;
    }

    private UUID findDiskRootId(Workspace workspace) {
        try {
            List<WorkspaceItem> children = entityManager.findChildren(workspace);
            for (WorkspaceItem item : children) {
                // Items that are not folders are skipped, and Objects.equals keeps a null name
                // from throwing. If several folders carry the root name, the first one returned
                // wins.
                if (item instanceof Folder folder && Objects.equals(SystemDiskFolders.ROOT_DISK, folder.getName())) {
                    return folder.getId();
                }
            }
        } catch (Exception ex) {
            log.warn("Failed to find disk root for workspace {}", workspace.getId(), ex);
            // Rethrowing instead of returning null lets the caller tell a failed lookup apart from
            // a workspace that simply has no root yet.
            throw new IllegalStateException("Failed to find disk root", ex);
        }
        return null;
    }

    private UUID createDiskRoot(User user, UUID workspaceId, String deviceId) {
        try {
            Folder folder = folderService.createFolderForBootstrap(
                    createFolderReq(SystemDiskFolders.ROOT_DISK, workspaceId, ParentType.WORKSPACE, SystemType.DISK),
                    user.getId(), deviceId);
            return folder.getId();
        } catch (IllegalAccessException | IOException ex) {
            log.warn("Failed to create disk root for workspace {}", workspaceId, ex);
            return null;
        }
    }

    /**
     * Creates only the names not already present, so repeating the call adds only what is still
     * missing.
     */
    private void ensureDiskChildren(User user, UUID diskRootId, String deviceId) {
        Set<String> existing = new HashSet<>();
        try {
            Folder diskRoot = entityManager.findWorkspaceItemById(diskRootId, ParentType.FOLDER)
                    .map(Folder.class::cast)
                    .orElseGet(() -> {
                        Folder f = new Folder();
                        f.setId(diskRootId);
                        return f;
                    });
            List<WorkspaceItem> children = entityManager.findChildren(diskRoot);
            for (WorkspaceItem item : children) {
                if (item instanceof Folder folder && folder.getName() != null) {
                    existing.add(folder.getName());
                }
            }
        } catch (Exception ex) {
            log.warn("Failed to read disk children for diskRootId {}", diskRootId, ex);
            // Without a list of existing names, no child is created at all.
            return;
        }

        for (String name : SystemDiskFolders.DISK_CHILDREN) {
            if (existing.contains(name)) {
                continue;
            }
            try {
                folderService.createFolderForBootstrap(
                        createFolderReq(name, diskRootId, ParentType.FOLDER, SystemType.DISK),
                        user.getId(), deviceId);
            } catch (IllegalAccessException | IOException ex) {
                // A failed child is logged and the remaining names are still tried.
                log.warn("Failed to create disk child {} for diskRootId {}", name, diskRootId, ex);
            }
        }
    }

    /**
     * Builds the shared request with empty color, icon and description, zeroed order fields and
     * size, and every flag off. parentId must be non-null because toString is called on it.
     */
    private CreateFolderRequest createFolderReq(
            String name,
            UUID parentId,
            ParentType parentType,
            SystemType systemType
    ) {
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
}
