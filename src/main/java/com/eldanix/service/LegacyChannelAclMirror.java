/*
 * Mirrors room membership changes onto the ACL of the folder linked to a room converted from a
 * channel. A grant gives EDIT to owners and admins and VIEW to everyone else. A revoke deletes the
 * user's direct permissions and roles on that folder and then checks whether VIEW access remains.
 * Each call does nothing when the mirror is disabled, an id is null, or no live folder backs the
 * room. Failures are counted and logged, never thrown, so the caller's membership change goes
 * ahead. Changes are attributed to the actor, or else to the affected user, with a fixed system
 * device id.
 */
package com.eldanix.service;

import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Folder;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.Permission;
import com.eldanix.model.Role;
import com.eldanix.repository.FolderRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.PermissionRepository;
import com.eldanix.repository.RoleRepository;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LegacyChannelAclMirror {

    private static final Logger log = LoggerFactory.getLogger(LegacyChannelAclMirror.class);

    /**
     * nameUUIDFromBytes yields a name-based UUID, so the value is the same on every start.
     */
    private static final UUID SYSTEM_DEVICE_ID =
            UUID.nameUUIDFromBytes("layers-livekit-system".getBytes(StandardCharsets.UTF_8));

    private final LiveKitRoomRepository roomRepository;
    private final FolderRepository folderRepository;
    private final PermissionRepository permissionRepository;
    private final RoleRepository roleRepository;
    private final AccessManager accessManager;
    private final ConnectMetrics metrics;

    /**
     * Defaults to on when the property is absent.
     */
    @Value("${layers.connect.legacy-channel-mirror.enabled:true}")
    private boolean enabled;

    public LegacyChannelAclMirror(LiveKitRoomRepository roomRepository,
                                  FolderRepository folderRepository,
                                  PermissionRepository permissionRepository,
                                  RoleRepository roleRepository,
                                  AccessManager accessManager,
                                  ConnectMetrics metrics) {
        this.roomRepository = roomRepository;
        this.folderRepository = folderRepository;
        this.permissionRepository = permissionRepository;
        this.roleRepository = roleRepository;
        this.accessManager = accessManager;
        this.metrics = metrics;
    }

    /**
     * Lets same-package code switch the mirror without the property.
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void memberGranted(UUID roomId, UUID userId, GroupMemberRole role, UUID actorId) {
        if (!enabled || roomId == null || userId == null) {
            return;
        }
        Folder folder = backingFolder(roomId);
        if (folder == null) {
            return;
        }
        try {
            // Any other role, including null, gets VIEW.
            AccessRight right = (role == GroupMemberRole.OWNER || role == GroupMemberRole.ADMIN)
                    ? AccessRight.EDIT : AccessRight.VIEW;
            accessManager.updatePermissionByItemId(folder.getId(), userId.toString(), null, right,
                    AccessType.PRIVATE, null, actorId != null ? actorId : userId, SYSTEM_DEVICE_ID);
            metrics.legacyMirror("grant").increment();
        } catch (Exception e) {
            metrics.legacyMirror("failed").increment();
            log.warn("Legacy ACL mirror failed to grant user {} on folder {} (room {}): {}",
                    userId, folder.getId(), roomId, e.toString());
        }
    }

    public void memberRevoked(UUID roomId, UUID userId, UUID actorId) {
        if (!enabled || roomId == null || userId == null) {
            return;
        }
        Folder folder = backingFolder(roomId);
        if (folder == null) {
            return;
        }
        UUID actor = actorId != null ? actorId : userId;
        try {
            // Only live rows for this user are deleted, each with its own call; if one throws,
            // earlier deletions remain and the revoke counter is not incremented.
            List<Permission> perms = permissionRepository.findByWorkspaceItemId(folder.getId());
            if (perms != null) {
                for (Permission p : perms) {
                    if (p != null && !p.isDeleted() && Objects.equals(p.getUserId(), userId)) {
                        accessManager.deletePermission(p.getId(), actor, SYSTEM_DEVICE_ID);
                    }
                }
            }
            List<Role> roles = roleRepository.findByWorkspaceItemId(folder.getId());
            if (roles != null) {
                for (Role r : roles) {
                    if (r != null && !r.isDeleted() && Objects.equals(r.getUserId(), userId)) {
                        accessManager.deleteRole(r.getId(), actor, SYSTEM_DEVICE_ID);
                    }
                }
            }
            // Counted before the residual check, so revoke_incomplete is a subset of revoke.
            metrics.legacyMirror("revoke").increment();
            // Deleting the user's direct permissions and roles on the folder does not remove access
            // that comes from inheritance, workspace roles or folder ownership. Surface it instead
            // of pretending it was revoked.
            if (accessManager.hasPermission(userId.toString(), folder.getId(), AccessRight.VIEW)) {
                metrics.legacyMirror("revoke_incomplete").increment();
                log.warn("Legacy ACL mirror could not fully revoke user {} on folder {} (room {}): access still comes from inheritance, a workspace role or folder ownership. On rollback this person keeps access to a conversation they were removed from.",
                        userId, folder.getId(), roomId);
            }
        } catch (Exception e) {
            metrics.legacyMirror("failed").increment();
            log.warn("Legacy ACL mirror failed to revoke user {} on folder {} (room {}): {}",
                    userId, folder.getId(), roomId, e.toString());
        }
    }

    /**
     * Returns null silently for a missing room, an unconverted room or one without a linked item;
     * only a missing or deleted folder is counted as no_folder.
     */
    private Folder backingFolder(UUID roomId) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        if (room == null || !room.isConvertedFromChannel() || room.getLinkedItemId() == null) {
            return null;
        }
        Folder folder = folderRepository.findById(room.getLinkedItemId()).orElse(null);
        if (folder == null || folder.isDeleted()) {
            metrics.legacyMirror("no_folder").increment();
            return null;
        }
        return folder;
    }
}
