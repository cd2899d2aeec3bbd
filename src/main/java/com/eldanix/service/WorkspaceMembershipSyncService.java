/*
 * Reconciles the stored per-user membership rows of one workspace with the set of users the access
 * manager currently grants view access to. syncWorkspace first evicts ACL caches for the workspace
 * and for every group named in its permissions or roles. It then computes the target users and
 * gives each of them a row carrying their effective role type. Rows of users who are no longer
 * targeted are soft-deleted, and every changed row is written in a single saveAll call. Afterwards
 * the same target set goes to the optional group roster service, and the counts are logged and
 * returned as SyncStats.
 */
package com.eldanix.service;

import com.eldanix.log.LoggingService;
import com.eldanix.model.Permission;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.model.Workspace;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class WorkspaceMembershipSyncService {

    private final UserWorkspaceMembershipRepository membershipRepository;
    private final WorkspaceRepository workspaceRepository;
    private final AccessManager accessManager;
    private final LoggingService loggingService;

    /**
     * Optional dependency: when no such bean exists the field stays null and the roster step at
     * the end is skipped.
     */
    @Autowired(required = false)
    private WorkspaceGroupRosterService workspaceGroupRosterService;

    @Transactional
    public SyncStats syncWorkspace(UUID workspaceId) {
        // A null id returns zero counts with a null workspaceId, without touching any repository.
        if (workspaceId == null) return new SyncStats(null, 0, 0, 0);

        Optional<Workspace> wsOpt = workspaceRepository.findById(workspaceId);
        // A missing or soft-deleted workspace yields zero counts, and its existing membership rows
        // are left exactly as they are.
        if (wsOpt.isEmpty() || wsOpt.get().isDeleted()) return new SyncStats(workspaceId, 0, 0, 0);

        // One timestamp is shared by every row written in this run.
        Date now = new Date();

        Set<UUID> targetUserIds;
        // If anything in this block throws, the sync stops with zero counts and writes nothing.
        try {
            // Evict ACL caches so we compute against fresh ACLs.
            accessManager.evictAclCachesForItem(workspaceId);

            // If ACLs are driven by groups, evict those too so membership expansion can't go stale.
            Set<UUID> groupIds = new HashSet<>();
            // Both permissions and roles are scanned because either can reference a group; the set
            // keeps each group id once, so each group is evicted once.
            List<Permission> perms = accessManager.getPermissionsForItem(workspaceId);
            if (perms != null) {
                for (Permission p : perms) {
                    if (p == null) continue;
                    if (p.getGroupId() != null) groupIds.add(p.getGroupId());
                }
            }
            List<Role> roles = accessManager.findByWorkspaceItemId(workspaceId);
            if (roles != null) {
                for (Role r : roles) {
                    if (r == null) continue;
                    if (r.getGroupId() != null) groupIds.add(r.getGroupId());
                }
            }
            // Eviction must happen before computeUsersWithViewAccess so that the computation does
            // not read cached ACL results.
            for (UUID gid : groupIds) accessManager.evictAclCachesForGroup(gid);

            targetUserIds = accessManager.computeUsersWithViewAccess(workspaceId);
        } catch (Exception ex) {
            loggingService.logException(ex);
            return new SyncStats(workspaceId, 0, 0, 0);
        }

        // Treat "null" as "no target users".
        if (targetUserIds == null) targetUserIds = Collections.emptySet();

        // Soft-deleted rows are indexed too, so a user who regains access gets their old row
        // revived instead of a second row.
        List<UserWorkspaceMembership> existingRows = membershipRepository.findByWorkspaceId(workspaceId);
        Map<UUID, UserWorkspaceMembership> byUserId = new HashMap<>();
        for (UserWorkspaceMembership m : existingRows) {
            // Rows with a null user id are skipped here and never touched later. For duplicate
            // user ids only the first row is tracked, so later duplicates are neither updated nor
            // soft-deleted.
            if (m == null || m.getUserId() == null) continue;
            // If duplicates exist, keep first.
            byUserId.putIfAbsent(m.getUserId(), m);
        }

        int added = 0;
        int updated = 0;
        int softDeleted = 0;

        // 1) Upsert memberships for all effective users (ACL-derived) with effective role type.
        List<UserWorkspaceMembership> toSave = new ArrayList<>();
        for (UUID uid : targetUserIds) {
            if (uid == null) continue;

            RoleType effective = null;
            try {
                // On failure the user is skipped entirely: no new row, no update, and because the
                // user is still in targetUserIds the stale pass below leaves their existing row
                // alone.
                effective = accessManager.getEffectiveRoleType(uid, workspaceId);
            } catch (Exception ex) {
                // If role resolution fails, leave this user's row untouched.
                loggingService.logException(ex);
                continue;
            }
            // RoleType.mG is used when resolution returns null.
            if (effective == null) effective = RoleType.mG;

            UserWorkspaceMembership m = byUserId.get(uid);
            if (m == null) {
                // New rows start undeleted at version 0 and count as added.
                UserWorkspaceMembership nm = new UserWorkspaceMembership();
                nm.setId(UUID.randomUUID());
                nm.setUserId(uid);
                nm.setWorkspaceId(workspaceId);
                nm.setRoleType(effective.name());
                nm.setDeleted(false);
                nm.setUpdatedAt(now);
                nm.setVersion(0L);
                toSave.add(nm);
                added++;
                continue;
            }

            // Existing rows are always saved with a new updatedAt and a bumped version, but only a
            // revival or a role change counts as updated. Example: a live row at version 3 with
            // the same role is saved at version 4 while updated stays unchanged.
            boolean changed = false;
            if (m.isDeleted()) {
                m.setDeleted(false);
                changed = true;
            }
            if (!Objects.equals(m.getRoleType(), effective.name())) {
                m.setRoleType(effective.name());
                changed = true;
            }
            m.setUpdatedAt(now);
            Long v = m.getVersion();
            // A null version becomes 0 rather than 1.
            m.setVersion(v == null ? 0L : (v + 1L));
            toSave.add(m);
            if (changed) updated++;
        }

        // 2) Soft-delete stale ACL-derived rows that are no longer eligible.
        for (UserWorkspaceMembership m : byUserId.values()) {
            // Rows already soft-deleted are skipped so their version and timestamp do not move
            // again.
            UUID uid = m == null ? null : m.getUserId();
            if (uid == null) continue;
            if (targetUserIds.contains(uid)) continue;
            if (m.isDeleted()) continue;

            m.setDeleted(true);
            m.setUpdatedAt(now);
            Long v = m.getVersion();
            m.setVersion(v == null ? 0L : (v + 1L));
            toSave.add(m);
            softDeleted++;
        }

        // toSave is empty only when no target user resolved and nothing needed soft-deleting.
        if (!toSave.isEmpty()) {
            membershipRepository.saveAll(toSave);
        }

        // Keep derived group roster in sync.
        if (workspaceGroupRosterService != null) {
            try {
                // The roster receives the full target set, including users whose role resolution
                // failed; its exception is logged and not rethrown, so the counts are still
                // returned.
                workspaceGroupRosterService.syncWorkspace(workspaceId, targetUserIds);
            } catch (Exception ex) {
                loggingService.logException(ex);
            }
        }

        loggingService.logInfo(
                "[MEMBERSHIP_SYNC] ws=" + workspaceId
                        + " target=" + targetUserIds.size()
                        + " added=" + added
                        + " updated=" + updated
                        + " softDeleted=" + softDeleted
        );

        return new SyncStats(workspaceId, added, updated, softDeleted);
    }

    /**
     * Counts of rows created, revived or re-roled, and newly soft-deleted; workspaceId is null
     * only for a null input.
     */
    public record SyncStats(UUID workspaceId, int added, int updated, int softDeleted) {}
}
