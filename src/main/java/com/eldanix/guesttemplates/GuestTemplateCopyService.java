/*
 * Copies a catalog file into the user's drive. copy checks that the template has bytes; copyFile
 * resolves a target folder through myDiskTarget; copyFileInto saves the bytes as a new attachment
 * and grants the user a role and edit permission on it. myDiskTarget tries candidate workspaces in
 * priority order, the active one first and then owned ones oldest first, without duplicates, and
 * takes the first whose disk root has a live child folder named MY_DISK. existing rebuilds a Copy
 * for an earlier attachment the user owns.
 */
package com.eldanix.guesttemplates;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Folder;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.SystemDiskFolderService;
import com.eldanix.util.InMemoryMultipartFile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Copies template files into the user's My Disk folder as new attachments owned by the user.
 */
@Service
public class GuestTemplateCopyService {

    /**
     * Name of the folder looked for among the disk root's children; deleted folders with this name
     * are ignored.
     */
    private static final String MY_DISK = "_system.myDisk";

    private final UserRepository users;
    private final UserWorkspaceMembershipRepository memberships;
    private final EntityManager entityManager;
    private final SystemDiskFolderService systemDiskFolders;
    private final AttachmentService attachments;
    private final AccessManager accessManager;
    private final DeviceIdResolver deviceIds;

    public GuestTemplateCopyService(
            UserRepository users,
            UserWorkspaceMembershipRepository memberships,
            EntityManager entityManager,
            SystemDiskFolderService systemDiskFolders,
            AttachmentService attachments,
            AccessManager accessManager,
            DeviceIdResolver deviceIds) {
        this.users = users;
        this.memberships = memberships;
        this.entityManager = entityManager;
        this.systemDiskFolders = systemDiskFolders;
        this.attachments = attachments;
        this.accessManager = accessManager;
        this.deviceIds = deviceIds;
    }

    public record Copy(UUID attachmentId, UUID folderId, UUID workspaceId, String fileName) {}
    /**
     * Unchecked, so it passes through the throws Exception signatures; its message is the reason
     * the last candidate was rejected.
     */
    public static class NoDiskException extends IllegalStateException {
        public NoDiskException(String message) {
            super(message);
        }
    }

    /**
     * Page-only templates and those with empty bytes are rejected before any repository lookup.
     */
    public Copy copy(java.util.UUID userId, GuestTemplateCatalog.Template template) throws Exception {
        if (template == null || !template.isFile()) {
            throw new IllegalArgumentException("template");
        }
        return copyFile(userId, template.fileName(), template.mediaType(), template.bytes());
    }

    public record Target(java.util.UUID workspaceId, java.util.UUID myDiskId) {}

    /**
     * Resolves the user's My Disk folder.
     *
     * <p>Probes the active workspace first, then owned workspaces oldest first, ensuring each
     * one's system disk folders. In a workspace the user doesn't own, My Disk is used only with
     * edit permission.
     */
    public Target myDiskTarget(java.util.UUID userId) {
        User user = users.findById(userId).orElseThrow(() -> new NoDiskException("user not found"));
        UUID deviceId = deviceIds.resolve(null);
        // Overwritten by each rejected candidate, so "no workspace" survives only when there are
        // no candidates. Example: active non-owned A fails the EDIT check ("no writable my disk"),
        // then owned B has no disk root ("no disk"); the thrown message is "no disk".
        String lastReason = "no workspace";
        for (Candidate candidate : candidateWorkspaces(user)) {
            // A null id means this workspace has no disk root; the loop moves on to the next
            // candidate.
            UUID myDiskId = systemDiskFolders.ensureDiskSystemFolders(user, candidate.workspace(), deviceId.toString());
            if (myDiskId == null) {
                lastReason = "no disk";
                continue;
            }
            Optional<Folder> disk = myDisk(myDiskId);
            if (disk.isEmpty()) {
                lastReason = "no my disk";
                continue;
            }
            // Owned workspaces skip the permission check; only an active workspace the user does
            // not own needs EDIT on its My Disk folder.
            if (!candidate.owned()
                    && !accessManager.hasPermission(userId.toString(), disk.get().getId(), AccessRight.EDIT)) {
                lastReason = "no writable my disk";
                continue;
            }
            return new Target(candidate.workspace().getId(), disk.get().getId());
        }
        throw new NoDiskException(lastReason);
    }

    private record Candidate(Workspace workspace, boolean owned) {}

    private List<Candidate> candidateWorkspaces(User user) {
        // A null result from the repository is treated as no owned workspaces.
        List<UUID> owned = memberships.findOwnedWorkspaceIdsOldestFirst(user.getId());
        if (owned == null) owned = List.of();
        java.util.LinkedHashMap<UUID, Candidate> candidates = new java.util.LinkedHashMap<>();
        // The active id is stored as a string; a blank or malformed value parses to null and the
        // active step is skipped.
        UUID active = parse(user.getActiveWorkspaceId());
        // The active workspace counts only with a non-deleted membership; its owned flag comes
        // from the owned list, so a non-owned active workspace gets the edit check later.
        if (active != null && memberships.existsByUserIdAndWorkspaceIdAndDeletedFalse(user.getId(), active)) {
            var workspace = entityManager.findWorkspaceById(active);
            if (workspace.isPresent()) {
                candidates.put(active, new Candidate(workspace.get(), owned.contains(active)));
            }
        }
        for (UUID owned1 : owned) {
            // Keyed by id in insertion order, so an owned active workspace is probed once.
            // Example: active B, owned [A, B, C] gives B, A, C.
            if (candidates.containsKey(owned1)) continue;
            var workspace = entityManager.findWorkspaceById(owned1);
            // Owned ids whose workspace no longer resolves are skipped silently.
            workspace.ifPresent(value -> candidates.put(owned1, new Candidate(value, true)));
        }
        return List.copyOf(candidates.values());
    }

    public Copy copyFile(java.util.UUID userId, String fileName, String mediaType, byte[] bytes) throws Exception {
        // Repeated because copyFile is public and can be called without copy's template check.
        if (bytes == null || bytes.length == 0) throw new IllegalArgumentException("file");
        Target target = myDiskTarget(userId);
        return copyFileInto(userId, target.myDiskId(), target.workspaceId(), fileName, mediaType, bytes);
    }

    /**
     * Copies into a folder the caller already resolved, under a free name, and gives the user the
     * owner role and edit permission on the new attachment.
     */
    public Copy copyFileInto(java.util.UUID userId, java.util.UUID folderId, java.util.UUID workspaceId, String fileName, String mediaType, byte[] bytes) throws Exception {
        if (bytes == null || bytes.length == 0) throw new IllegalArgumentException("file");
        UUID deviceId = deviceIds.resolve(null);
        // Per the method's contract, the requested name is adjusted to one still free in the
        // target folder before saving.
        String displayName = attachments.availableUploadName(folderId, ParentType.FOLDER.name(), fileName);
        var input = new InMemoryMultipartFile("file", displayName, mediaType, bytes);
        Attachment created = attachments.saveAttachmentIncremental(input, folderId, ParentType.FOLDER.name(), userId, deviceId);
        // The returned attachment replaces the saved one so the Copy reports the name after the
        // display name is applied.
        created = attachments.applyUploadDisplayName(created, displayName);
        accessManager.createRole(created.getId(), userId, null, RoleType.mO, deviceId);
        accessManager.createPermission(created.getId(), userId, null, AccessRight.EDIT, AccessType.PRIVATE, List.of(AccessMethod.NONE), deviceId);
        // fileName is read back from the stored attachment, not taken from the requested name.
        return new Copy(created.getId(), folderId, workspaceId, created.getOriginalFileName());
    }

    /**
     * Returns a Copy only for a non-deleted attachment that has a parent and is owned by userId;
     * null arguments, a missing attachment or any other owner give empty. folderId is the parent
     * id and workspaceId is resolved from it.
     */
    public java.util.Optional<Copy> existing(java.util.UUID userId, java.util.UUID attachmentId) {
        if (userId == null || attachmentId == null) return java.util.Optional.empty();
        var found = attachments.findById(attachmentId);
        if (found.isEmpty()) return java.util.Optional.empty();
        var attachment = found.get();
        if (attachment.isDeleted() || attachment.getParentId() == null || !userId.equals(attachment.getOwnerId())) {
            return java.util.Optional.empty();
        }
        UUID workspaceId = accessManager.resolveWorkspaceId(attachment.getParentId());
        return java.util.Optional.of(new Copy(attachment.getId(), attachment.getParentId(), workspaceId, attachment.getOriginalFileName()));
    }

    private Optional<Folder> myDisk(UUID diskId) {
        Optional<WorkspaceItem> disk = entityManager.findWorkspaceItemById(diskId, ParentType.FOLDER);
        if (disk.isEmpty()) return Optional.empty();
        // Scans the disk root's children and returns the first live Folder with the My Disk name;
        // no match, or no root, yields empty.
        for (WorkspaceItem child : entityManager.findChildren(disk.get())) {
            if (child instanceof Folder folder && !folder.isDeleted() && MY_DISK.equals(folder.getName())) {
                return Optional.of(folder);
            }
        }
        return Optional.empty();
    }

    private static UUID parse(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            // Surrounding whitespace is trimmed first; an unparsable value returns null instead of
            // throwing.
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
