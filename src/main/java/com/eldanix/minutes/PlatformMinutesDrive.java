/*
 * Finds where a user's minutes should land and stores them there. myDisk looks up the user, picks
 * a workspace, makes sure the system disk folders exist, then searches the disk root's children
 * for the folder named by MY_DISK. Every miss along that chain returns null rather than throwing.
 * create turns a file description into an ingest init request and maps the ingest service's known
 * exceptions to MinutesRefusal codes. saveNextTo writes the document into the recording's own
 * parent, then gives the saver an owner role and edit permission on the new attachment.
 */
package com.eldanix.minutes;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.video.VideoInitRequestDTO;
import com.eldanix.dto.video.VideoInitResponseDTO;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Folder;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.SystemDiskFolderService;
import com.eldanix.service.VideoIngestService;
import com.eldanix.util.InMemoryMultipartFile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Resolves where a user's minutes land and lands them there — the Drive and
 * Uploads ports of the quick-minutes flow.
 *
 * The target folder and its workspace are derived from the same lookup, so the
 * two always belong together.
 */
final class PlatformMinutesDrive implements MinutesPorts.Drive, MinutesPorts.Uploads {

    /**
     * Matched by exact equality in myDiskFolder, so a folder with any other name is not found and
     * myDisk returns null.
     */
    private static final String MY_DISK = "_system.myDisk";

    private final UserRepository users;
    private final UserWorkspaceMembershipRepository memberships;
    private final EntityManager entityManager;
    private final SystemDiskFolderService systemDiskFolders;
    private final AttachmentService attachments;
    private final AccessManager accessManager;
    private final DeviceIdResolver deviceIds;
    private final VideoIngestService ingest;

    PlatformMinutesDrive(
            UserRepository users,
            UserWorkspaceMembershipRepository memberships,
            EntityManager entityManager,
            SystemDiskFolderService systemDiskFolders,
            AttachmentService attachments,
            AccessManager accessManager,
            DeviceIdResolver deviceIds,
            VideoIngestService ingest) {
        this.users = users;
        this.memberships = memberships;
        this.entityManager = entityManager;
        this.systemDiskFolders = systemDiskFolders;
        this.attachments = attachments;
        this.accessManager = accessManager;
        this.deviceIds = deviceIds;
        this.ingest = ingest;
    }

    @Override
    public Target myDisk(UUID userId) {
        // An unknown user, no usable workspace, no disk root or no myDisk child all end in null,
        // so callers must handle a null Target.
        User user = users.findById(userId).orElse(null);
        if (user == null) {
            return null;
        }
        Workspace workspace = targetWorkspace(user).orElse(null);
        if (workspace == null) {
            return null;
        }

        // No request header is available here, so the resolver gets null; its result must be
        // non-null because toString is called on it next.
        UUID device = deviceIds.resolve(null);
        // A null root id from the folder service ends the lookup with null.
        UUID diskRootId = systemDiskFolders.ensureDiskSystemFolders(user, workspace, device.toString());
        if (diskRootId == null) {
            return null;
        }

        Folder myDisk = myDiskFolder(diskRootId).orElse(null);
        // The workspace id comes from the same targetWorkspace result that was used to create the
        // folders.
        return myDisk == null ? null : new Target(myDisk.getId(), workspace.getId());
    }

    @Override
    public Created create(UUID userId, UUID folderId, String fileName, String contentType,
                          long bytesTotal, String deviceIdHeader) {
        VideoInitRequestDTO req = new VideoInitRequestDTO();
        // The parent is always a folder here, and folderId must be non-null or toString throws
        // before ingest is reached.
        req.setParentId(folderId.toString());
        req.setParentType(ParentType.FOLDER.name());
        req.setFile(new VideoInitRequestDTO.FileMeta(fileName, contentType, bytesTotal));
        // No automatic generation for this upload.
        req.setAutogenDisabled(true);

        try {
            // Unlike myDisk and saveNextTo, the caller's device header is passed to the resolver
            // here.
            VideoInitResponseDTO resp = ingest.init(req, userId, deviceIds.resolve(deviceIdHeader));
            return new Created(resp.getVideoId(), resp.getSourceAttachmentId());
        } catch (StorageLimitExceededException e) {
            throw new MinutesRefusal(507, "ERR_STORAGE_LIMIT", e.getMessage());
        } catch (SecurityException e) {
            // The security exception's message is replaced with fixed text rather than passed
            // through.
            throw new MinutesRefusal(403, "MINUTES_FORBIDDEN", "Forbidden");
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from ingest is read as a bad file and maps to 400 with its
            // message.
            throw new MinutesRefusal(400, "MINUTES_BAD_FILE", e.getMessage());
        }
    }

    /**
     * Saves the finished document beside the recording and makes the saver its
     * owner with edit rights.
     */
    @Override
    public UUID saveNextTo(VideoAsset video, UUID userId, String fileName, String mediaType, byte[] bytes) {
        // The parent id and type are passed as a pair to every attachment call below, so both must
        // be present.
        if (video.getParentId() == null || video.getParentType() == null) {
            throw new IllegalStateException("The recording has no folder to put the minutes in");
        }
        // The device is resolved once and reused for the save, the role and the permission.
        UUID device = deviceIds.resolve(null);
        String parentType = video.getParentType();
        try {
            // Pick a name that does not collide with an existing file in the folder.
            String displayName = attachments.availableUploadName(video.getParentId(), parentType, fileName);
            InMemoryMultipartFile file = new InMemoryMultipartFile("file", displayName, mediaType, bytes);
            Attachment saved = attachments.saveAttachmentIncremental(file, video.getParentId(), parentType, userId, device);
            // saved is reassigned so that the id returned and granted below comes from the entity
            // applyUploadDisplayName returns.
            saved = attachments.applyUploadDisplayName(saved, displayName);
            // The saver owns it, otherwise the returned id could not be opened.
            accessManager.createRole(saved.getId(), userId, null, RoleType.mO, device);
            // Grants edit as a private right to this user only, with no access method.
            accessManager.createPermission(saved.getId(), userId, null, AccessRight.EDIT,
                    AccessType.PRIVATE, List.of(AccessMethod.NONE), device);
            return saved.getId();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not save the minutes: " + e.getMessage(), e);
        }
    }

    /**
     * The user's active workspace when they are a member of it, otherwise the
     * oldest workspace they own.
     */
    private Optional<Workspace> targetWorkspace(User user) {
        // A blank or malformed active id parses to null and goes straight to the owned-workspace
        // fallback.
        UUID active = parse(user.getActiveWorkspaceId());
        // The membership must not be deleted, so an active id for a workspace the user has left
        // falls through to the fallback.
        if (active != null && memberships.existsByUserIdAndWorkspaceIdAndDeletedFalse(user.getId(), active)) {
            Optional<Workspace> workspace = entityManager.findWorkspaceById(active);
            if (workspace.isPresent()) {
                return workspace;
            }
        }
        // Oldest first, so the first owned id that still resolves wins: for owned [A, B] where A
        // no longer loads, B is returned.
        List<UUID> owned = memberships.findOwnedWorkspaceIdsOldestFirst(user.getId());
        // A null list is treated like an empty one.
        if (owned == null) {
            return Optional.empty();
        }
        for (UUID id : owned) {
            Optional<Workspace> workspace = entityManager.findWorkspaceById(id);
            if (workspace.isPresent()) {
                return workspace;
            }
        }
        return Optional.empty();
    }

    /**
     * Finds the non-deleted {@code myDisk} folder among the disk root's children by
     * its exact name.
     */
    private Optional<Folder> myDiskFolder(UUID diskRootId) {
        Optional<WorkspaceItem> diskRoot = entityManager.findWorkspaceItemById(diskRootId, ParentType.FOLDER);
        if (diskRoot.isEmpty()) {
            return Optional.empty();
        }
        // The first non-deleted child with the exact name is returned; deleted folders of that
        // name are skipped.
        for (WorkspaceItem child : entityManager.findChildren(diskRoot.get())) {
            if (child instanceof Folder folder && !folder.isDeleted() && MY_DISK.equals(folder.getName())) {
                return Optional.of(folder);
            }
        }
        return Optional.empty();
    }

    /**
     * Trims before parsing, and returns null instead of throwing on blank or invalid text.
     */
    private static UUID parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
