/*
 * Answers access questions for users on workspace items and attachments, and stores the
 * permissions, roles and groups those answers rest on. Each check walks chain(), the list of ids
 * from an item up to the first node that blocks inheritance. collect() then folds the permissions
 * and roles met on that walk into two bit masks and a highest role, read from the ACL cache or,
 * when fresh, from the repositories. Fast variants first ask EffectivePermissionsService for
 * materialized rows and fall back to collect(). Each write versions or soft-deletes a row and logs
 * it to the change log, then runs aclChanged() or groupChanged(). Those evict cached data down the
 * affected subtrees, queue the workspace for recalculation and publish AclChangedEvent.
 */
package com.eldanix.service;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessData;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentPermission;
import com.eldanix.model.Folder;
import com.eldanix.model.Group;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.SystemDiskFolders;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.AccessReadCache;
import com.eldanix.repository.AttachmentPermissionRepository;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.GroupRepository;
import com.eldanix.repository.PermissionRepository;
import com.eldanix.repository.RecalcQueueItemRepository;
import com.eldanix.repository.RoleRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.UserPrincipal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Decides who may read and change which item, and keeps the grants.
 *
 * <p>A user's rights on an item are gathered from the item upward through its parents, stopping after
 * a node that blocks inheritance (see {@link #blocksInheritedAccess}). At each node count:
 * <ul>
 *   <li>permissions: PUBLIC ones for everyone; ones for the user or for a group the user belongs to;
 *       ones for neither user nor group (workspace-scoped) for members of the item's workspace,
 *       capped by that member's workspace role;</li>
 *   <li>roles of the user or of the user's groups (mO/OWNER, mA: view, edit, delete, publish; mSO:
 *       view, edit, delete; mP: view, edit, comment; mG: view);</li>
 *   <li>for an attachment, its owner holds every right and its parent's rights carry over.</li>
 * </ul>
 * EDIT implies VIEW and DELETE implies EDIT and VIEW. The "NoPublicNoPin" checks leave out public
 * grants and grants whose method chain asks for a PIN or OTP. After a change the caches are dropped,
 * the workspace is queued for a membership sync and an {@link AclChangedEvent} is published.
 */
@Service
public class AccessManager {

    /**
     * The bit values come from EffectivePermissionsService, so masks built here and the
     * materialized rows it reads use one encoding; every mask in this class is an OR of these
     * five.
     */
    static final int BIT_VIEW = EffectivePermissionsService.BIT_VIEW;
    static final int BIT_EDIT = EffectivePermissionsService.BIT_EDIT;
    static final int BIT_DELETE = EffectivePermissionsService.BIT_DELETE;
    static final int BIT_PUBLISH = EffectivePermissionsService.BIT_PUBLISH;
    static final int BIT_COMMENT = EffectivePermissionsService.BIT_COMMENT;

    /** Outcome of the collaborative-editing handshake check. */
    public record CollabAccess(boolean canView, boolean canEdit, String source) {
    }

    /** Batch view answer with how many came from the materialized rows and how many from the full check. */
    public record BatchViewResult(Map<UUID, Boolean> results, int fastAllowCount, int fallbackCount) {
    }

    /**
     * Repositories for the grant rows; reads that pass fresh=true and all writes go to these
     * directly instead of through aclCache.
     */
    @Autowired private PermissionRepository permissionRepository;
    @Autowired private RoleRepository roleRepository;
    @Autowired private GroupRepository groupRepository;
    @Autowired private AttachmentPermissionRepository attachmentPermissionRepository;
    @Autowired private AttachmentRepository attachmentRepository;
    @Autowired private UserRepository userRepository;
    @Autowired private RecalcQueueItemRepository recalcQueueItemRepository;
    @Autowired private EntityManager entityManager;
    @Autowired private AclCacheService aclCache;
    @Autowired private ChangeLogService changeLogService;
    @Autowired private CacheManager cacheManager;
    @Autowired private ApplicationEventPublisher eventPublisher;
    @Autowired private LoggingService loggingService;
    /**
     * Injected lazily: Spring hands in a proxy that resolves the bean on its first call.
     */
    @Autowired @Lazy private AccessDerivedCacheService derivedCache;
    @Autowired @Lazy private EffectivePermissionsService effectivePermissionsService;

    // ------------------------------------------------------------------ rights

    /** Rights gathered for one user on one item. */
    private static final class Grants {
        /**
         * Every right the user holds on the item, public grants included.
         */
        int mask;
        /**
         * Rights from the user's own, group, workspace-scoped, role and attachment-owner grants
         * only; public permissions and permissions whose method chain holds PIN or OTP never set
         * bits here.
         */
        int maskNpp;
        /**
         * Highest role met on the chain as ranked by priority(), with OWNER counted as mO; null
         * when no role applies.
         */
        RoleType role;
    }

    /**
     * Always runs the full walk. A blank or non-UUID user id parses to null, and collect() then
     * counts only PUBLIC permissions, so such a caller still gets any rights that public links
     * give.
     */
    public boolean hasPermission(String userId, UUID itemId, AccessRight right) {
        if (itemId == null || right == null) return false;
        UUID uid = parseUuid(userId);
        return (collect(uid, itemId, false).mask & bitOf(right)) != 0;
    }

    /**
     * Parses the string id and delegates; an unparsable id becomes null and so skips the fast
     * path.
     */
    public boolean hasPermissionFast(String userId, UUID itemId, AccessRight right) {
        return hasPermissionFast(parseUuid(userId), itemId, right);
    }

    /** Reads the materialized rows first; without rows, runs the full check. */
    public boolean hasPermissionFast(UUID userId, UUID itemId, AccessRight right) {
        // An empty Optional from the materialized rows means they hold no answer, not a denial. An
        // exception is logged and treated the same way, so the full check decides. A null user
        // never reaches the fast path and ends up with public-only rights.
        if (itemId == null || right == null) return false;
        if (userId != null) {
            try {
                Optional<Boolean> fast = effectivePermissionsService.hasRightFast(userId, itemId, right);
                if (fast.isPresent()) return fast.get();
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
        return hasPermission(userId == null ? null : userId.toString(), itemId, right);
    }

    /** VIEW through the user's own, group, role or workspace grants: no public link, no PIN/OTP grant. */
    public boolean hasPermissionNoPublicNoPin(UUID userId, UUID itemId) {
        // Tests maskNpp, so a user whose only VIEW comes from a public link or from a
        // PIN/OTP-guarded permission gets false.
        if (userId == null || itemId == null) return false;
        return (collect(userId, itemId, false).maskNpp & BIT_VIEW) != 0;
    }

    /**
     * Empty for a null user or item, which the batch caller treats as no fast answer.
     */
    public Optional<Boolean> hasViewNoPublicNoPinFast(UUID userId, UUID itemId) {
        if (userId == null || itemId == null) return Optional.empty();
        return effectivePermissionsService.hasViewNoPublicNoPinFast(userId, itemId);
    }

    /**
     * Drops the two counters and keeps only the per-item answers.
     */
    public Map<UUID, Boolean> hasViewNoPublicNoPinBatch(UUID userId, Collection<UUID> itemIds) {
        return hasViewNoPublicNoPinBatchDetailedFastDeny(userId, itemIds).results();
    }

    /**
     * Ids are deduplicated in first-seen order and null ids are skipped. Fast answers are stored
     * as given, and fastAllowCount counts only fast true answers, so fast denials appear in
     * neither counter. Example: three ids whose rows say true, false and nothing give
     * fastAllowCount 1 and fallbackCount 1. With a null user every id falls back and every answer
     * is false.
     */
    public BatchViewResult hasViewNoPublicNoPinBatchDetailedFastDeny(UUID userId, Collection<UUID> itemIds) {
        Map<UUID, Boolean> out = new LinkedHashMap<>();
        if (itemIds == null || itemIds.isEmpty()) return new BatchViewResult(out, 0, 0);
        int fastAllow = 0;
        int fallback = 0;
        for (UUID id : new LinkedHashSet<>(itemIds)) {
            if (id == null) continue;
            Optional<Boolean> fast = hasViewNoPublicNoPinFast(userId, id);
            if (fast.isPresent()) {
                out.put(id, fast.get());
                if (fast.get()) fastAllow++;
            } else {
                fallback++;
                out.put(id, hasPermissionNoPublicNoPin(userId, id));
            }
        }
        return new BatchViewResult(out, fastAllow, fallback);
    }

    public Map<UUID, Boolean> hasPermissionBatch(String userId, Collection<UUID> itemIds, AccessRight right) {
        Map<UUID, Boolean> out = new LinkedHashMap<>();
        if (itemIds == null) return out;
        UUID uid = parseUuid(userId);
        for (UUID id : itemIds) {
            // containsKey skips repeated ids. Each id goes through the fast path with the same
            // parsed user, and a null right gives false for every item.
            if (id != null && !out.containsKey(id)) out.put(id, hasPermissionFast(uid, id, right));
        }
        return out;
    }

    /**
     * False when the user has no role on the item or roles is null. The effective role never
     * equals OWNER, since collect() maps it to mO, so a set holding only OWNER matches nothing.
     */
    public boolean hasAnyRole(String userId, UUID itemId, Collection<RoleType> roles) {
        RoleType effective = getEffectiveRoleType(parseUuid(userId), itemId);
        return effective != null && roles != null && roles.contains(effective);
    }

    /** The highest role the user holds on the item, directly, through a group or inherited; null if none. */
    public RoleType getEffectiveRoleType(UUID userId, UUID itemId) {
        // Reads through the caches; the role is the role part of the same walk that gathers
        // rights.
        if (userId == null || itemId == null) return null;
        return collect(userId, itemId, false).role;
    }

    /** As {@link #getEffectiveRoleType} but read from the database, past every cache. */
    public RoleType getEffectiveRoleTypeFresh(UUID userId, UUID itemId) {
        // fresh=true reads permissions, roles and groups from the repositories, skipping deleted
        // rows, so the answer does not depend on the state of any cache.
        if (userId == null || itemId == null) return null;
        return collect(userId, itemId, true).role;
    }

    /** The user's role on the workspace that holds the item (its direct roles only); null for non-members. */
    public RoleType workspaceRoleCapFor(UUID userId, UUID itemId) {
        // Looks only at roles on the workspace node itself, not on the item or its other parents,
        // and counts OWNER as mO. The workspace comes from resolveWorkspaceId, so every item in
        // one workspace gets the same cap.
        if (userId == null || itemId == null) return null;
        UUID workspaceId = resolveWorkspaceId(itemId);
        if (workspaceId == null) return null;
        RoleType best = null;
        for (Role r : aclCache.getActiveRolesForItem(workspaceId)) {
            if (appliesTo(r.getUserId(), r.getGroupId(), userId, false)) best = higher(best, ownerAsMO(r.getRoleType()));
        }
        return best;
    }

    /** The lower of the candidate role and the workspace role; null when the user has no workspace role. */
    public RoleType clampToWorkspaceRole(RoleType candidate, RoleType cap) {
        if (candidate == null || cap == null) return null;
        // Both roles are compared through priority(), and a tie keeps the candidate. Example:
        // candidate mA (4) with cap mP (2) gives mP; candidate mG (1) with cap mA gives mG.
        return priority(candidate) <= priority(cap) ? candidate : cap;
    }

    public CollabAccess checkCollabAccess(UUID userId, UUID itemId) {
        // source names the right that decided: edit, view or none.
        if (userId == null || itemId == null) return new CollabAccess(false, false, "none");
        Grants g = collect(userId, itemId, false);
        boolean edit = (g.mask & BIT_EDIT) != 0;
        boolean view = (g.mask & BIT_VIEW) != 0;
        // An EDIT bit without VIEW is reported as both rights, with its own source string, so the
        // handshake keeps the rule that edit implies view.
        if (edit && !view) return new CollabAccess(true, true, "edit_without_view_recovered");
        return new CollabAccess(view, edit, edit ? "edit" : view ? "view" : "none");
    }

    /**
     * Permissions along the inheritance chain that apply to the user (public ones included) and
     * grant at least {@code right}.
     */
    public List<Permission> findAllPermissionsForUserExtended(UUID userId, UUID itemId, AccessRight right) {
        // The request is tested as a single bit while each permission contributes its expanded
        // mask, so asking for VIEW also returns EDIT and DELETE permissions. A null right gives
        // bit 0 and so an empty list.
        List<Permission> out = new ArrayList<>();
        int need = bitOf(right);
        for (UUID cur : chain(itemId)) {
            for (Permission p : aclCache.getActivePermissionsForItem(cur)) {
                if ((maskFromAccessRight(p.getAccessRight()) & need) == 0) continue;
                if (p.getAccessType() == AccessType.PUBLIC) {
                    out.add(p);
                } else if (p.getUserId() == null && p.getGroupId() == null) {
                    // Workspace-scoped permissions are listed for any workspace member, without
                    // the role cap that collect() applies to their bits.
                    if (userId != null && workspaceRoleCapFor(userId, cur) != null) out.add(p);
                } else if (appliesTo(p.getUserId(), p.getGroupId(), userId, false)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** Users who can view the item through a user, group or role grant (public links excluded). */
    public Set<UUID> computeUsersWithViewAccess(UUID itemId) {
        // Grantees are gathered across the whole chain. Group grants are expanded to their
        // members, and member entries that are not UUIDs are dropped.
        Set<UUID> users = new LinkedHashSet<>();
        if (itemId == null) return users;
        boolean workspaceScoped = false;
        for (UUID cur : chain(itemId)) {
            for (Permission p : aclCache.getActivePermissionsForItem(cur)) {
                if (p.getAccessType() == AccessType.PUBLIC) continue;
                if ((maskFromAccessRight(p.getAccessRight()) & BIT_VIEW) == 0) continue;
                if (p.getUserId() == null && p.getGroupId() == null) workspaceScoped = true;
                addGrantees(users, p.getUserId(), p.getGroupId());
            }
            // Every role counts as a view grant here, whatever its type.
            for (Role r : aclCache.getActiveRolesForItem(cur)) {
                addGrantees(users, r.getUserId(), r.getGroupId());
            }
        }
        // A single workspace-scoped VIEW permission anywhere on the chain makes every user or
        // group member holding a role on the workspace node a viewer. The workspace is looked up
        // from the starting item.
        if (workspaceScoped) {
            UUID workspaceId = resolveWorkspaceId(itemId);
            if (workspaceId != null) {
                for (Role r : aclCache.getActiveRolesForItem(workspaceId)) addGrantees(users, r.getUserId(), r.getGroupId());
            }
        }
        return users;
    }

    public Set<UUID> getAllUsersWithViewAccess(UUID itemId) {
        // Served from derivedCache, whose per-item entry is dropped by evictAclCachesForItem.
        return derivedCache.getAllUsersWithViewAccess(itemId);
    }

    public List<UUID> getAuthorizedUserIds(UUID itemId) {
        // Returns a new list each call.
        return new ArrayList<>(getAllUsersWithViewAccess(itemId));
    }

    /** Viewers of the item split into users and groups, with the given user's effective role. */
    public AccessData computeFullAccessData(UUID itemId, UUID userId) {
        // Unlike computeUsersWithViewAccess, groups stay unexpanded and workspace-scoped
        // permissions add nobody. A grant naming both a user and a group is filed under the user
        // only.
        AccessData data = new AccessData();
        Set<UUID> viewUsers = new LinkedHashSet<>();
        Set<UUID> viewGroups = new LinkedHashSet<>();
        for (UUID cur : chain(itemId)) {
            for (Permission p : aclCache.getActivePermissionsForItem(cur)) {
                if (p.getAccessType() == AccessType.PUBLIC) continue;
                if ((maskFromAccessRight(p.getAccessRight()) & BIT_VIEW) == 0) continue;
                if (p.getUserId() != null) viewUsers.add(p.getUserId());
                else if (p.getGroupId() != null) viewGroups.add(p.getGroupId());
            }
            for (Role r : aclCache.getActiveRolesForItem(cur)) {
                if (r.getUserId() != null) viewUsers.add(r.getUserId());
                else if (r.getGroupId() != null) viewGroups.add(r.getGroupId());
            }
        }
        data.setViewUsers(viewUsers);
        data.setViewGroups(viewGroups);
        data.setEffectiveRole(userId == null ? null : getEffectiveRoleType(userId, itemId));
        return data;
    }

    public AccessData getAccessDataForItem(UUID itemId, UUID userId) {
        return derivedCache.getAccessDataForItem(itemId, userId);
    }

    /** A member must hold access of their own (not only a public link) to leave a workspace. */
    public void assertCanLeaveWorkspace(UUID workspaceId, UUID userId) throws IllegalAccessException {
        // Uses the no-public, no-PIN check, so access held only through a public link or a
        // PIN/OTP-guarded grant does not count as membership.
        if (!hasPermissionNoPublicNoPin(userId, workspaceId)) {
            throw new IllegalAccessException("You are not a member of this workspace");
        }
    }

    // ------------------------------------------------------------------ inheritance

    /** A node stops inheritance when it is isolated, or (outside Disk) inherits neither access nor roles. */
    public boolean blocksInheritedAccess(WorkspaceItem item) {
        // A missing item blocks, which ends the walk there. Example: a folder with both inherit
        // flags off blocks unless it lies under the Disk root, while a folder marked isolated
        // blocks even with both flags on.
        if (item == null) return true;
        if (item.isAccessIsolated()) return true;
        if (item.isInheritAccess() || item.isInheritRoles()) return false;
        return !isInsideDisk(item);
    }

    /** Whether the item is the Disk root folder or lies under it. */
    public boolean isInsideDisk(WorkspaceItem item) {
        // seen stops the walk on a parent cycle. The loop also ends at a null id, at a parent that
        // cannot be found, or at an item that names itself as its parent.
        Set<UUID> seen = new HashSet<>();
        WorkspaceItem cur = item;
        while (cur != null && cur.getId() != null && seen.add(cur.getId())) {
            // Matches on the folder name against the Disk root constant, so the item itself may be
            // that root.
            if (cur instanceof Folder f && SystemDiskFolders.ROOT_DISK.equals(f.getName())) return true;
            UUID parentId = cur.getParentId();
            if (parentId == null || parentId.equals(cur.getId())) return false;
            cur = entityManager.findAnyParentItem(parentId);
        }
        return false;
    }

    public UUID resolveWorkspaceId(UUID itemId) {
        if (itemId == null) return null;
        // An id that is not a workspace item is tried as an attachment, which takes its parent
        // item's workspace; the result is null when neither lookup resolves.
        WorkspaceItem item = entityManager.findAnyParentItem(itemId);
        if (item == null) {
            Optional<Attachment> att = attachmentRepository.findById(itemId);
            if (att.isEmpty() || att.get().getParentId() == null) return null;
            item = entityManager.findAnyParentItem(att.get().getParentId());
            if (item == null) return null;
        }
        return entityManager.findTopWorkspaceIdForItem(item);
    }

    /** Ids from the item up to where inheritance stops. */
    private List<UUID> chain(UUID itemId) {
        // The starting id is always the first entry. A node that blocks inheritance is still
        // included, and only its parents are cut off. visited ends the walk on a cycle.
        List<UUID> out = new ArrayList<>();
        Set<UUID> visited = new HashSet<>();
        UUID cur = itemId;
        while (cur != null && visited.add(cur)) {
            out.add(cur);
            ParentType pt = entityManager.detectParentType(cur);
            // Ids with no detected type are tried as attachments too; an id that is neither stops
            // the walk after it has been added.
            if (pt == null || pt == ParentType.NONE || pt == ParentType.ATTACHMENT) {
                // An attachment passes on to its parent's grants.
                Optional<Attachment> att = attachmentRepository.findById(cur);
                if (att.isEmpty()) break;
                cur = att.get().getParentId();
                continue;
            }
            Optional<WorkspaceItem> opt = entityManager.findWorkspaceItemById(cur, pt);
            if (opt.isEmpty()) break;
            WorkspaceItem item = opt.get();
            if (blocksInheritedAccess(item)) break;
            UUID parentId = item.getParentId();
            // A null parent or a self-reference marks the top of the tree.
            if (parentId == null || parentId.equals(cur)) break;
            cur = parentId;
        }
        return out;
    }

    private Grants collect(UUID userId, UUID itemId, boolean fresh) {
        Grants g = new Grants();
        if (itemId == null) return g;
        // The workspace cap is loaded at most once per call, and only when a workspace-scoped
        // permission is met, since it needs extra lookups.
        RoleType workspaceCap = null;
        boolean capLoaded = false;
        for (UUID cur : chain(itemId)) {
            for (Permission p : permissionsOf(cur, fresh)) {
                int bits = maskFromAccessRight(p.getAccessRight());
                // Public grants count for everyone, the anonymous caller included, but only in
                // mask and never in maskNpp.
                if (p.getAccessType() == AccessType.PUBLIC) {
                    g.mask |= bits;
                    continue;
                }
                // Without a user only public permissions can count, so the rest of the node is
                // skipped.
                if (userId == null) continue;
                // A permission naming neither user nor group is capped by the member's workspace
                // role. Example: DELETE expands to VIEW|EDIT|DELETE, and with cap mG the AND with
                // roleMask leaves VIEW only. A user with no workspace role gets nothing from it.
                if (p.getUserId() == null && p.getGroupId() == null) {
                    if (!capLoaded) {
                        workspaceCap = workspaceRoleCapFor(userId, itemId);
                        capLoaded = true;
                    }
                    if (workspaceCap == null) continue;
                    bits &= roleMask(workspaceCap);
                } else if (!appliesTo(p.getUserId(), p.getGroupId(), userId, fresh)) {
                    continue;
                }
                g.mask |= bits;
                // A null method chain counts as empty, so such a grant also goes into maskNpp.
                List<AccessMethod> chain = p.getMethodChain() == null ? List.of() : p.getMethodChain();
                if (!chain.contains(AccessMethod.PIN) && !chain.contains(AccessMethod.OTP)) g.maskNpp |= bits;
            }
            if (userId == null) continue;
            // Roles set bits in both masks with no public or PIN test, and raise the tracked role.
            for (Role r : rolesOf(cur, fresh)) {
                if (!appliesTo(r.getUserId(), r.getGroupId(), userId, fresh)) continue;
                int bits = roleMask(r.getRoleType());
                g.mask |= bits;
                g.maskNpp |= bits;
                g.role = higher(g.role, ownerAsMO(r.getRoleType()));
            }
            // The owner of an attachment on the chain gets all five bits. The chain passes from an
            // attachment to its parent, so this can only match attachment ids.
            Attachment att = attachmentOwnerCheck(cur);
            if (att != null && userId.equals(att.getOwnerId())) {
                int all = BIT_VIEW | BIT_EDIT | BIT_DELETE | BIT_PUBLISH | BIT_COMMENT;
                g.mask |= all;
                g.maskNpp |= all;
            }
        }
        return g;
    }

    private Attachment attachmentOwnerCheck(UUID id) {
        // The detected type is checked before loading, so ordinary items need no attachment
        // lookup.
        return entityManager.detectParentType(id) == ParentType.ATTACHMENT
                ? attachmentRepository.findById(id).orElse(null) : null;
    }

    private List<Permission> permissionsOf(UUID itemId, boolean fresh) {
        if (!fresh) return aclCache.getActivePermissionsForItem(itemId);
        // Fresh reads filter out soft-deleted rows here, since the repository returns them.
        return permissionRepository.findByWorkspaceItemId(itemId).stream().filter(p -> !p.isDeleted()).toList();
    }

    private List<Role> rolesOf(UUID itemId, boolean fresh) {
        if (!fresh) return aclCache.getActiveRolesForItem(itemId);
        return roleRepository.findByWorkspaceItemId(itemId).stream().filter(r -> !r.isDeleted()).toList();
    }

    /**
     * A user id on the grant decides alone, and any group id on it is then ignored. Group members
     * are stored as strings and compared with the user's UUID in toString form. A group that is
     * missing, or deleted on a fresh read, matches no one.
     */
    private boolean appliesTo(UUID grantUserId, UUID grantGroupId, UUID userId, boolean fresh) {
        if (userId == null) return false;
        if (grantUserId != null) return grantUserId.equals(userId);
        if (grantGroupId == null) return false;
        Group group = fresh ? groupRepository.findById(grantGroupId).filter(x -> !x.isDeleted()).orElse(null)
                : aclCache.getGroupOrNull(grantGroupId);
        return group != null && group.getUserIds() != null && group.getUserIds().contains(userId.toString());
    }

    /**
     * A user grant adds just that user; a group grant adds every parseable member of the cached
     * group.
     */
    private void addGrantees(Set<UUID> users, UUID userId, UUID groupId) {
        if (userId != null) {
            users.add(userId);
            return;
        }
        if (groupId == null) return;
        Group group = aclCache.getGroupOrNull(groupId);
        if (group == null || group.getUserIds() == null) return;
        for (String s : group.getUserIds()) {
            UUID id = parseUuid(s);
            if (id != null) users.add(id);
        }
    }

    /**
     * Expands a stored right into the bits it grants: EDIT includes VIEW, DELETE includes EDIT and
     * VIEW, and PUBLISH and COMMENT stand alone. Example: DELETE gives
     * BIT_VIEW|BIT_EDIT|BIT_DELETE.
     */
    static int maskFromAccessRight(AccessRight ar) {
        if (ar == null) return 0;
        return switch (ar) {
            case VIEW -> BIT_VIEW;
            case EDIT -> BIT_VIEW | BIT_EDIT;
            case DELETE -> BIT_VIEW | BIT_EDIT | BIT_DELETE;
            case PUBLISH -> BIT_PUBLISH;
            case COMMENT -> BIT_COMMENT;
            case NONE -> 0;
        };
    }

    /**
     * The single bit to test for a requested right, unlike maskFromAccessRight. NONE and null give
     * 0, so any test against them fails.
     */
    static int bitOf(AccessRight ar) {
        if (ar == null) return 0;
        return switch (ar) {
            case VIEW -> BIT_VIEW;
            case EDIT -> BIT_EDIT;
            case DELETE -> BIT_DELETE;
            case PUBLISH -> BIT_PUBLISH;
            case COMMENT -> BIT_COMMENT;
            case NONE -> 0;
        };
    }

    /**
     * Bits a role grants; any role type not listed, and null, give 0.
     */
    static int roleMask(RoleType roleType) {
        if (roleType == null) return 0;
        return switch (roleType) {
            case mO, mA -> BIT_VIEW | BIT_EDIT | BIT_DELETE | BIT_PUBLISH;
            case mSO -> BIT_VIEW | BIT_EDIT | BIT_DELETE;
            case mP -> BIT_VIEW | BIT_EDIT | BIT_COMMENT;
            case mG -> BIT_VIEW;
            default -> 0;
        };
    }

    /**
     * Ranks roles for comparison, where a higher number wins; unlisted types and null rank 0.
     */
    static int priority(RoleType roleType) {
        if (roleType == null) return 0;
        return switch (roleType) {
            case mO -> 5;
            case mA -> 4;
            case mSO -> 3;
            case mP -> 2;
            case mG -> 1;
            default -> 0;
        };
    }

    /** OWNER (set on items some services create) is the owner role mO. */
    private static RoleType ownerAsMO(RoleType roleType) {
        return roleType == RoleType.OWNER ? RoleType.mO : roleType;
    }

    /**
     * Keeps a on a tie, so the first role met at an equal rank stays. null ranks 0, so any listed
     * role beats it.
     */
    private static RoleType higher(RoleType a, RoleType b) {
        return priority(b) > priority(a) ? b : a;
    }

    /**
     * Surrounding spaces are trimmed; blank or malformed input gives null instead of throwing.
     */
    private static UUID parseUuid(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return UUID.fromString(s.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ reads

    public List<Permission> getPermissionsForItem(UUID itemId) {
        // Cached rows of this item only, without the inheritance chain.
        return aclCache.getActivePermissionsForItem(itemId);
    }

    public Map<UUID, List<Permission>> getPermissionsForItems(Collection<UUID> itemIds) {
        return aclCache.getActivePermissionsForItems(itemIds);
    }

    public Map<UUID, List<Role>> getRolesForItems(Collection<UUID> itemIds) {
        return aclCache.getActiveRolesForItems(itemIds);
    }

    /** Live roles of the item (cached). */
    public List<Role> findByWorkspaceItemId(UUID itemId) {
        return aclCache.getActiveRolesForItem(itemId);
    }

    /**
     * Read straight from the repository, with deleted rows filtered out.
     */
    public List<Role> findActiveRolesByWorkspaceItemIdFresh(UUID itemId) {
        return rolesOf(itemId, true);
    }

    public List<AttachmentPermission> getAttachmentPermissions(UUID attachmentId) {
        // A direct repository read, not cached, with deleted rows dropped.
        return attachmentPermissionRepository.findByAttachmentId(attachmentId).stream()
                .filter(p -> !p.isDeleted()).toList();
    }

    public Map<UUID, List<AttachmentPermission>> getAttachmentPermissionsByAttachmentIds(Collection<UUID> attachmentIds) {
        Map<UUID, List<AttachmentPermission>> out = new HashMap<>();
        if (attachmentIds == null || attachmentIds.isEmpty()) return out;
        // Nulls and duplicates are removed before the IN query. An attachment with no live grants
        // has no key in the result.
        List<UUID> ids = attachmentIds.stream().filter(Objects::nonNull).distinct().toList();
        if (ids.isEmpty()) return out;
        for (AttachmentPermission p : attachmentPermissionRepository.findByAttachmentIdIn(ids)) {
            if (!p.isDeleted()) out.computeIfAbsent(p.getAttachmentId(), k -> new ArrayList<>()).add(p);
        }
        return out;
    }

    /** Live attachment grants made to the user directly or to one of the user's groups. */
    public List<AttachmentPermission> findAttachmentsSharedWithUser(UUID userId) {
        // userId must not be null, since its string form is taken. Group grants are found by
        // scanning every group and keeping those that list the user, so the cost grows with the
        // total number of groups.
        List<AttachmentPermission> out = new ArrayList<>(attachmentPermissionRepository.findByUserIdAndDeletedFalse(userId));
        String uid = userId.toString();
        for (Group g : groupRepository.findAll()) {
            if (g.isDeleted() || g.getUserIds() == null || !g.getUserIds().contains(uid)) continue;
            for (AttachmentPermission p : attachmentPermissionRepository.findByGroupId(g.getId())) {
                if (!p.isDeleted()) out.add(p);
            }
        }
        return out;
    }

    /**
     * Distinct group ids in first-seen order; a group the cache does not return is left out.
     */
    public List<Group> getGroupsForPermissions(List<Permission> permissions) {
        if (permissions == null) return List.of();
        Set<UUID> ids = new LinkedHashSet<>();
        for (Permission p : permissions) if (p != null && p.getGroupId() != null) ids.add(p.getGroupId());
        List<Group> out = new ArrayList<>();
        for (UUID id : ids) {
            Group g = aclCache.getGroupOrNull(id);
            if (g != null) out.add(g);
        }
        return out;
    }

    /** Live groups granted a permission or a role on the workspace. */
    public List<Group> getGroupsForWorkspace(UUID workspaceId) {
        // Reads grants on the workspace node only, fresh from the repositories, then loads those
        // groups and drops deleted ones.
        Set<UUID> ids = new LinkedHashSet<>();
        for (Permission p : permissionsOf(workspaceId, true)) if (p.getGroupId() != null) ids.add(p.getGroupId());
        for (Role r : rolesOf(workspaceId, true)) if (r.getGroupId() != null) ids.add(r.getGroupId());
        return groupRepository.findAllById(ids).stream().filter(g -> !g.isDeleted()).toList();
    }

    /** The live group; NoSuchElementException when missing or deleted. */
    public Group getGroupById(UUID groupId) {
        return findGroupById(groupId).orElseThrow(() -> new NoSuchElementException("Group not found: " + groupId));
    }

    public Optional<Group> findGroupById(UUID groupId) {
        // Empty for a null id or for a group the cache does not return.
        if (groupId == null) return Optional.empty();
        return Optional.ofNullable(aclCache.getGroupOrNull(groupId));
    }

    public Group getGroupByIdOrNull(UUID groupId) {
        return findGroupById(groupId).orElse(null);
    }

    public Optional<Role> findRoleById(UUID roleId) {
        // These finders treat deleted rows as absent.
        return roleRepository.findById(roleId).filter(r -> !r.isDeleted());
    }

    public Optional<Permission> findPermissionById(UUID permissionId) {
        return permissionRepository.findById(permissionId).filter(p -> !p.isDeleted());
    }

    public Optional<AttachmentPermission> findAttachmentPermissionById(UUID permissionId) {
        return attachmentPermissionRepository.findById(permissionId).filter(p -> !p.isDeleted());
    }

    public Optional<User> findUserById(UUID userId) {
        return userRepository.findById(userId);
    }

    /** Workspaces in which the group holds a live permission or role on some item. */
    public Set<UUID> findWorkspaceIdsAffectedByGroup(UUID groupId) {
        // Collects items from live permissions, roles and attachment grants, then maps each item
        // to its top workspace. Items that resolve to no workspace are dropped, and repeated
        // workspaces collapse.
        Set<UUID> items = new LinkedHashSet<>();
        for (Permission p : permissionRepository.findByGroupId(groupId)) if (!p.isDeleted()) items.add(p.getWorkspaceItemId());
        for (Role r : roleRepository.findByGroupId(groupId)) if (!r.isDeleted()) items.add(r.getWorkspaceItemId());
        for (AttachmentPermission p : attachmentPermissionRepository.findByGroupId(groupId)) if (!p.isDeleted()) items.add(p.getAttachmentId());
        Set<UUID> out = new LinkedHashSet<>();
        for (UUID id : items) {
            UUID ws = resolveWorkspaceId(id);
            if (ws != null) out.add(ws);
        }
        return out;
    }

    /** Inside an open {@link AccessReadCache} scope, loads the permission and role rows of all items at once. */
    public void prefetchAccessRows(Collection<UUID> itemIds, UUID userId) {
        // Does nothing outside an open AccessReadCache scope, since primed entries live only
        // there. Two IN queries replace a query per item for permissions and another for roles.
        if (!AccessReadCache.isOpen() || itemIds == null || itemIds.isEmpty()) return;
        List<UUID> ids = itemIds.stream().filter(Objects::nonNull).distinct().toList();
        if (ids.isEmpty()) return;
        Map<UUID, List<Permission>> perms = new HashMap<>();
        for (Permission p : permissionRepository.findByWorkspaceItemIdIn(ids)) {
            perms.computeIfAbsent(p.getWorkspaceItemId(), k -> new ArrayList<>()).add(p);
        }
        Map<UUID, List<Role>> roles = new HashMap<>();
        for (Role r : roleRepository.findByWorkspaceItemIdIn(ids)) {
            roles.computeIfAbsent(r.getWorkspaceItemId(), k -> new ArrayList<>()).add(r);
        }
        for (UUID id : ids) {
            // Items with no rows are primed with an empty list, so they get an entry as well.
            AccessReadCache.prime("permissions", id, null, perms.getOrDefault(id, new ArrayList<>()));
            AccessReadCache.prime("roles", id, null, roles.getOrDefault(id, new ArrayList<>()));
        }
    }

    /** Warms the group cache. */
    public void prefetchGroups(Collection<UUID> groupIds) {
        // Each lookup fills the cache as a side effect; the returned group is discarded.
        if (groupIds == null) return;
        for (UUID id : new LinkedHashSet<>(groupIds)) {
            if (id != null) aclCache.getGroupOrNull(id);
        }
    }

    // ------------------------------------------------------------------ caches

    public void invalidateViewCacheForItem(UUID itemId) {
        // Evicts only the entry keyed by this item id.
        evict("viewUsers", itemId);
    }

    public void invalidateItemAccessDataCacheFor(UUID itemId) {
        derivedCache.evictAccessDataForItem(itemId);
    }

    public void evictAclCachesForItem(UUID itemId) {
        // Drops the item's cached permissions, roles, viewer set and access data; a null id does
        // nothing.
        if (itemId == null) return;
        evict("permsByItem", itemId);
        evict("rolesByItem", itemId);
        invalidateViewCacheForItem(itemId);
        invalidateItemAccessDataCacheFor(itemId);
    }

    /** Drops the group and everything derived from the items it is granted on. */
    public void evictAclCachesForGroup(UUID groupId) {
        if (groupId == null) return;
        evict("groupById", groupId);
        // Items come from every grant row of the group, deleted ones included. Each item's whole
        // subtree is evicted, because rights inherited below it may have changed.
        Set<UUID> items = new LinkedHashSet<>();
        for (Permission p : permissionRepository.findByGroupId(groupId)) items.add(p.getWorkspaceItemId());
        for (Role r : roleRepository.findByGroupId(groupId)) items.add(r.getWorkspaceItemId());
        for (UUID id : items) evictSubtree(id);
    }

    /** The item's inheritance changed: its whole subtree's caches and materialized rows are stale. */
    public void onInheritFlagsChanged(UUID itemId) {
        if (itemId == null) return;
        // Takes the same steps as aclChanged: evict the subtree, queue the workspace, publish the
        // event.
        evictSubtree(itemId);
        enqueueRecalc(itemId);
        eventPublisher.publishEvent(new AclChangedEvent(itemId));
    }

    private void evictSubtree(UUID rootId) {
        // A breadth-first walk over a list that grows while it is read. visited keeps each item
        // from being evicted twice and stops cycles.
        Set<UUID> visited = new HashSet<>();
        List<UUID> queue = new ArrayList<>();
        queue.add(rootId);
        for (int i = 0; i < queue.size(); i++) {
            UUID id = queue.get(i);
            if (id == null || !visited.add(id)) continue;
            evictAclCachesForItem(id);
            for (WorkspaceItem ch : entityManager.getChildrenFast(id, true)) queue.add(ch.getId());
        }
    }

    private void evict(String cacheName, Object key) {
        Cache cache = cacheManager.getCache(cacheName);
        // A cache name the manager does not know, or a null key, is skipped.
        if (cache != null && key != null) cache.evict(key);
    }

    /** After a grant changed on an item: fresh caches, rows and a membership sync of its workspace. */
    private void aclChanged(UUID itemId) {
        if (itemId == null) return;
        // The whole subtree is evicted because children may inherit the changed grant.
        evictSubtree(itemId);
        enqueueRecalc(itemId);
        eventPublisher.publishEvent(new AclChangedEvent(itemId));
    }

    private void enqueueRecalc(UUID itemId) {
        // Failures are logged and not thrown, so a queue error does not undo the grant change. An
        // item with no workspace queues nothing.
        try {
            UUID workspaceId = resolveWorkspaceId(itemId);
            if (workspaceId != null) {
                recalcQueueItemRepository.enqueueIfAbsent(UUID.randomUUID().toString(), workspaceId.toString(), new Date());
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    private void groupChanged(UUID groupId) {
        // A membership change alters rights wherever the group is granted. This evicts those
        // subtrees, queues each affected workspace and publishes one event per item with a live
        // group grant. Unlike enqueueRecalc, errors from the queue are not caught here.
        evictAclCachesForGroup(groupId);
        for (UUID ws : findWorkspaceIdsAffectedByGroup(groupId)) {
            recalcQueueItemRepository.enqueueIfAbsent(UUID.randomUUID().toString(), ws.toString(), new Date());
        }
        Set<UUID> items = new LinkedHashSet<>();
        for (Permission p : permissionRepository.findByGroupId(groupId)) if (!p.isDeleted()) items.add(p.getWorkspaceItemId());
        for (Role r : roleRepository.findByGroupId(groupId)) if (!r.isDeleted()) items.add(r.getWorkspaceItemId());
        for (UUID id : items) eventPublisher.publishEvent(new AclChangedEvent(id));
    }

    /** The signed-in user making the change; the given id when the change runs outside a request. */
    private static UUID actor(UUID fallback) {
        // Uses the id of a UserPrincipal in the security context; any other principal type, or no
        // authentication, gives the fallback.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() instanceof UserPrincipal up && up.getId() != null) return up.getId();
        return fallback;
    }

    private static long nextVersion(Long v) {
        // Rows are created at version 0, so the first change gives 1; a null version also becomes
        // 1.
        return v == null ? 1L : v + 1;
    }

    // ------------------------------------------------------------------ permissions

    @Transactional
    public Permission createPermission(UUID itemId, UUID userId, UUID groupId, AccessRight right, AccessType type,
                                       List<AccessMethod> methodChain, UUID deviceId) {
        // The initiator is the signed-in user, or the grantee's id when no one is signed in.
        return createPermissionEx(itemId, userId, groupId, right, type, methodChain, actor(userId), deviceId);
    }

    @Transactional
    public Permission createPermissionEx(UUID itemId, UUID userId, UUID groupId, AccessRight right, AccessType type,
                                         List<AccessMethod> methodChain, UUID initiatorId, UUID deviceId) {
        // Missing values default to VIEW and PRIVATE. The method chain is copied, so later changes
        // to the caller's list do not reach the row.
        if (itemId == null) throw new IllegalArgumentException("workspaceItemId is required");
        Date now = new Date();
        Permission p = new Permission();
        p.setId(UUID.randomUUID());
        p.setWorkspaceItemId(itemId);
        p.setUserId(userId);
        p.setGroupId(groupId);
        p.setAccessRight(right == null ? AccessRight.VIEW : right);
        p.setAccessType(type == null ? AccessType.PRIVATE : type);
        p.setMethodChain(methodChain == null ? new ArrayList<>() : new ArrayList<>(methodChain));
        p.setVersion(0L);
        p.setDeleted(false);
        // Live rows carry the epoch as deletedAt rather than null.
        p.setDeletedAt(new Date(0));
        p.setCreatedAt(now);
        p.setUpdatedAt(now);
        // The row is saved first and then logged with its stored version. aclChanged runs last, so
        // the published event names a row that exists.
        Permission saved = permissionRepository.save(p);
        changeLogService.logChange(saved, initiatorId, deviceId, "CREATE", saved.getVersion());
        aclChanged(itemId);
        return saved;
    }

    /** Changes a permission; null arguments keep the stored value. */
    @Transactional
    public Permission updatePermission(UUID permissionId, AccessRight right, AccessType type,
                                       List<AccessMethod> methodChain, UUID initiatorId, UUID deviceId) {
        // A missing or soft-deleted permission throws NoSuchElementException.
        Permission p = permissionRepository.findById(permissionId).filter(x -> !x.isDeleted())
                .orElseThrow(() -> new NoSuchElementException("Permission not found: " + permissionId));
        if (right != null) p.setAccessRight(right);
        if (type != null) p.setAccessType(type);
        // A null chain keeps the stored one, while an empty list replaces it with an empty chain.
        if (methodChain != null) p.setMethodChain(new ArrayList<>(methodChain));
        p.setVersion(nextVersion(p.getVersion()));
        p.setUpdatedAt(new Date());
        Permission saved = permissionRepository.save(p);
        changeLogService.logChange(saved, initiatorId, deviceId, "UPDATE", saved.getVersion());
        // Uses the saved row's item id, since the caller passes only the permission id.
        aclChanged(saved.getWorkspaceItemId());
        return saved;
    }

    /**
     * Changes the live permission the user (or group, or with neither: the item's general permission)
     * holds on the item, creating it when there is none.
     */
    @Transactional
    public Permission updatePermissionByItemId(UUID itemId, String userId, String groupId, AccessRight right,
                                               AccessType type, List<String> methodChain, UUID initiatorId, UUID deviceId) {
        // Blank or non-UUID ids become null. A bad group id therefore targets the user's own
        // permission, and bad values for both target the item's general permission.
        UUID uid = parseUuid(userId);
        UUID gid = parseUuid(groupId);
        List<AccessMethod> chain = null;
        if (methodChain != null) {
            chain = new ArrayList<>();
            // valueOf throws IllegalArgumentException for an unknown method name before anything
            // is read or written.
            for (String m : methodChain) chain.add(AccessMethod.valueOf(m));
        }
        // Takes the first live permission whose user and group both equal the parsed pair, nulls
        // included.
        Optional<Permission> existing = permissionRepository.findByWorkspaceItemId(itemId).stream()
                .filter(p -> !p.isDeleted())
                .filter(p -> Objects.equals(p.getUserId(), uid) && Objects.equals(p.getGroupId(), gid))
                .findFirst();
        if (existing.isPresent()) {
            // Both paths run in this transaction and end in aclChanged.
            return updatePermission(existing.get().getId(), right, type, chain, initiatorId, deviceId);
        }
        return createPermissionEx(itemId, uid, gid, right, type, chain, initiatorId, deviceId);
    }

    @Transactional
    public void deletePermission(UUID permissionId, UUID initiatorId, UUID deviceId) {
        // Soft delete: the row stays, with the deleted flag, a timestamp and a raised version, and
        // drops out of every live read.
        Permission p = permissionRepository.findById(permissionId).filter(x -> !x.isDeleted())
                .orElseThrow(() -> new NoSuchElementException("Permission not found: " + permissionId));
        p.setDeleted(true);
        p.setDeletedAt(new Date());
        p.setUpdatedAt(new Date());
        p.setVersion(nextVersion(p.getVersion()));
        Permission saved = permissionRepository.save(p);
        changeLogService.logChange(saved, initiatorId, deviceId, "DELETE", saved.getVersion());
        aclChanged(saved.getWorkspaceItemId());
    }

    // ------------------------------------------------------------------ attachment permissions

    @Transactional
    public AttachmentPermission createAttachmentPermission(UUID attachmentId, UUID userId, UUID groupId, AccessRight right,
                                                           AccessType type, List<AccessMethod> methodChain, UUID deviceId) {
        // Defaults match those for item permissions, and the actor falls back to the grantee when
        // no one is signed in. aclChanged receives the attachment id, which resolveWorkspaceId
        // maps through the attachment's parent.
        Date now = new Date();
        AttachmentPermission p = new AttachmentPermission();
        p.setId(UUID.randomUUID());
        p.setAttachmentId(attachmentId);
        p.setUserId(userId);
        p.setGroupId(groupId);
        p.setAccessRight(right == null ? AccessRight.VIEW : right);
        p.setAccessType(type == null ? AccessType.PRIVATE : type);
        p.setVersion(0L);
        p.setDeleted(false);
        p.setDeletedAt(new Date(0));
        p.setCreatedAt(now);
        p.setUpdatedAt(now);
        AttachmentPermission saved = attachmentPermissionRepository.save(p);
        changeLogService.logChange(saved, actor(userId), deviceId, "CREATE", saved.getVersion());
        aclChanged(attachmentId);
        return saved;
    }

    @Transactional
    public AttachmentPermission updateAttachmentPermission(UUID permissionId, AccessRight right, AccessType type,
                                                           List<AccessMethod> methodChain, UUID initiatorId, UUID deviceId) {
        // Only live rows are found; null arguments keep the stored values.
        AttachmentPermission p = findAttachmentPermissionById(permissionId)
                .orElseThrow(() -> new NoSuchElementException("Attachment permission not found: " + permissionId));
        if (right != null) p.setAccessRight(right);
        if (type != null) p.setAccessType(type);
        p.setVersion(nextVersion(p.getVersion()));
        p.setUpdatedAt(new Date());
        AttachmentPermission saved = attachmentPermissionRepository.save(p);
        changeLogService.logChange(saved, initiatorId, deviceId, "UPDATE", saved.getVersion());
        aclChanged(saved.getAttachmentId());
        return saved;
    }

    @Transactional
    public void deleteAttachmentPermission(UUID permissionId, UUID initiatorId, UUID deviceId) {
        // Soft delete, as for item permissions; a missing or already deleted row throws
        // NoSuchElementException.
        AttachmentPermission p = findAttachmentPermissionById(permissionId)
                .orElseThrow(() -> new NoSuchElementException("Attachment permission not found: " + permissionId));
        p.setDeleted(true);
        p.setDeletedAt(new Date());
        p.setUpdatedAt(new Date());
        p.setVersion(nextVersion(p.getVersion()));
        AttachmentPermission saved = attachmentPermissionRepository.save(p);
        changeLogService.logChange(saved, initiatorId, deviceId, "DELETE", saved.getVersion());
        aclChanged(saved.getAttachmentId());
    }

    // ------------------------------------------------------------------ roles

    @Transactional
    public Role createRole(UUID itemId, UUID userId, UUID groupId, RoleType roleType, UUID deviceId) {
        // Item and role type are both required; the initiator falls back to the grantee when no
        // one is signed in.
        if (itemId == null) throw new IllegalArgumentException("workspaceItemId is required");
        if (roleType == null) throw new IllegalArgumentException("roleType is required");
        Date now = new Date();
        Role r = new Role();
        r.setId(UUID.randomUUID());
        r.setWorkspaceItemId(itemId);
        r.setUserId(userId);
        r.setGroupId(groupId);
        r.setRoleType(roleType);
        r.setVersion(0L);
        r.setDeleted(false);
        r.setDeletedAt(new Date(0));
        r.setCreatedAt(now);
        r.setUpdatedAt(now);
        Role saved = roleRepository.save(r);
        changeLogService.logChange(saved, actor(userId), deviceId, "CREATE", saved.getVersion());
        aclChanged(itemId);
        return saved;
    }

    /** Makes sure the user (or group) holds at least this role on the item: keeps a higher one, raises a lower one. */
    @Transactional
    public Role createRoleAtLeast(UUID itemId, UUID userId, UUID groupId, RoleType roleType, UUID deviceId) {
        // Reads live roles fresh and picks the highest-ranked one held by exactly this user and
        // group pair. Example: an existing mP (2) with mA (4) requested is raised to mA, while mG
        // (1) requested returns the mP row unchanged. Other rows for the same pair are left as
        // they are.
        Optional<Role> existing = rolesOf(itemId, true).stream()
                .filter(r -> Objects.equals(r.getUserId(), userId) && Objects.equals(r.getGroupId(), groupId))
                .max((a, b) -> Integer.compare(priority(a.getRoleType()), priority(b.getRoleType())));
        if (existing.isEmpty()) return createRole(itemId, userId, groupId, roleType, deviceId);
        Role r = existing.get();
        if (priority(r.getRoleType()) >= priority(roleType)) return r;
        // The user id is passed as the initiator of the update.
        return updateRole(r.getId(), roleType, userId, deviceId);
    }

    @Transactional
    public Role updateRole(UUID roleId, RoleType roleType, UUID initiatorId, UUID deviceId) {
        Role r = findRoleById(roleId).orElseThrow(() -> new NoSuchElementException("Role not found: " + roleId));
        if (roleType != null) r.setRoleType(roleType);
        r.setVersion(nextVersion(r.getVersion()));
        r.setUpdatedAt(new Date());
        Role saved = roleRepository.save(r);
        changeLogService.logChange(saved, initiatorId, deviceId, "UPDATE", saved.getVersion());
        aclChanged(saved.getWorkspaceItemId());
        return saved;
    }

    /** The group's single live role on the item: created, or changed to the given type. */
    @Transactional
    public Role upsertRoleForGroup(UUID itemId, UUID groupId, RoleType roleType, UUID initiatorId, UUID deviceId) {
        // Rows beyond the first are soft-deleted, each through deleteRole and so each with its own
        // aclChanged. The kept row is updated only when its type differs.
        List<Role> existing = roleRepository.findByWorkspaceItemIdAndGroupIdAndDeletedFalse(itemId, groupId);
        if (existing.isEmpty()) {
            // Created with no user, so the row is a pure group grant.
            return createRole(itemId, null, groupId, roleType, deviceId);
        }
        Role keep = existing.get(0);
        for (int i = 1; i < existing.size(); i++) deleteRole(existing.get(i).getId(), initiatorId, deviceId);
        if (keep.getRoleType() == roleType) return keep;
        return updateRole(keep.getId(), roleType, initiatorId, deviceId);
    }

    @Transactional
    public void deleteRole(UUID roleId, UUID initiatorId, UUID deviceId) {
        Role r = findRoleById(roleId).orElseThrow(() -> new NoSuchElementException("Role not found: " + roleId));
        r.setDeleted(true);
        r.setDeletedAt(new Date());
        r.setUpdatedAt(new Date());
        r.setVersion(nextVersion(r.getVersion()));
        Role saved = roleRepository.save(r);
        changeLogService.logChange(saved, initiatorId, deviceId, "DELETE", saved.getVersion());
        aclChanged(saved.getWorkspaceItemId());
    }

    // ------------------------------------------------------------------ groups

    @Transactional
    public Group createGroup(String name, List<String> userIds, UUID createdBy, UUID deviceId, String icon) {
        // Member ids are parsed and stored in canonical UUID string form, the form appliesTo
        // compares against; duplicates collapse and unparsable entries are dropped. The new random
        // id appears in no grant yet, so no cache is evicted.
        Date now = new Date();
        Group g = new Group();
        g.setId(UUID.randomUUID());
        g.setName(name);
        g.setIcon(icon);
        g.setCreatedBy(createdBy);
        Set<String> members = new LinkedHashSet<>();
        if (userIds != null) for (String u : userIds) if (parseUuid(u) != null) members.add(parseUuid(u).toString());
        g.setUserIds(members);
        g.setVersion(0L);
        g.setDeleted(false);
        g.setDeletedAt(new Date(0));
        g.setCreatedAt(now);
        g.setUpdatedAt(now);
        Group saved = groupRepository.save(g);
        changeLogService.logChange(saved, createdBy, deviceId, "CREATE", saved.getVersion());
        return saved;
    }

    /** Changes name, members (when given) and icon; null arguments keep the stored value. */
    @Transactional
    public Group updateGroup(UUID groupId, String name, List<String> userIds, UUID initiatorId, UUID deviceId, String icon) {
        // A null member list keeps the members, while an empty one clears them. saveGroup then
        // evicts caches and notifies for every item the group is granted on.
        Group g = groupRepository.findById(groupId).filter(x -> !x.isDeleted())
                .orElseThrow(() -> new NoSuchElementException("Group not found: " + groupId));
        if (name != null) g.setName(name);
        if (icon != null) g.setIcon(icon);
        if (userIds != null) {
            Set<String> members = new LinkedHashSet<>();
            for (String u : userIds) if (parseUuid(u) != null) members.add(parseUuid(u).toString());
            g.setUserIds(members);
        }
        return saveGroup(g, initiatorId, deviceId, "UPDATE");
    }

    @Transactional
    public Group addUserToGroup(UUID groupId, String userId, UUID initiatorId, UUID deviceId) {
        // Unparsable ids are rejected. An existing member gets the stored group back with no save,
        // version bump or events.
        UUID uid = parseUuid(userId);
        if (uid == null) throw new IllegalArgumentException("Invalid userId: " + userId);
        Group g = groupRepository.findById(groupId).filter(x -> !x.isDeleted())
                .orElseThrow(() -> new NoSuchElementException("Group not found: " + groupId));
        Set<String> members = new LinkedHashSet<>(g.getUserIds() == null ? Set.of() : g.getUserIds());
        if (!members.add(uid.toString())) return g;
        g.setUserIds(members);
        return saveGroup(g, initiatorId, deviceId, "UPDATE");
    }

    @Transactional
    public Group removeUserFromGroup(UUID groupId, String userId, UUID initiatorId, UUID deviceId) {
        Group g = groupRepository.findById(groupId).filter(x -> !x.isDeleted())
                .orElseThrow(() -> new NoSuchElementException("Group not found: " + groupId));
        // A value that is not a UUID is removed as the raw string, so malformed entries can still
        // be taken out. A non-member gets the group back without a save.
        UUID uid = parseUuid(userId);
        Set<String> members = new LinkedHashSet<>(g.getUserIds() == null ? Set.of() : g.getUserIds());
        if (!members.remove(uid == null ? userId : uid.toString())) return g;
        g.setUserIds(members);
        return saveGroup(g, initiatorId, deviceId, "UPDATE");
    }

    /** Only the group's owner may hand it over, and only to one of its members. */
    @Transactional
    public Group transferGroupOwnership(UUID groupId, UUID newOwnerId, UUID callerId, UUID deviceId)
            throws IllegalAccessException {
        // The caller must equal createdBy, else IllegalAccessException; the new owner must already
        // be a listed member, else IllegalStateException. Handing the group to its current owner
        // returns without saving.
        Group g = groupRepository.findById(groupId).filter(x -> !x.isDeleted())
                .orElseThrow(() -> new NoSuchElementException("Group not found: " + groupId));
        if (!Objects.equals(g.getCreatedBy(), callerId)) {
            throw new IllegalAccessException("Only the group owner can transfer ownership");
        }
        if (newOwnerId == null || g.getUserIds() == null || !g.getUserIds().contains(newOwnerId.toString())) {
            throw new IllegalStateException("New owner must be a member of the group");
        }
        if (newOwnerId.equals(g.getCreatedBy())) return g;
        g.setCreatedBy(newOwnerId);
        return saveGroup(g, callerId, deviceId, "UPDATE");
    }

    @Transactional
    public void deleteGroup(UUID groupId, UUID initiatorId, UUID deviceId) {
        Group g = groupRepository.findById(groupId).filter(x -> !x.isDeleted())
                .orElseThrow(() -> new NoSuchElementException("Group not found: " + groupId));
        // Item ids are gathered from the group's live grants, and each then gets aclChanged so
        // rights below it are recalculated. The group's own cache entry is evicted separately,
        // since aclChanged only clears item caches.
        Set<UUID> items = new LinkedHashSet<>();
        for (Permission p : permissionRepository.findByGroupId(groupId)) if (!p.isDeleted()) items.add(p.getWorkspaceItemId());
        for (Role r : roleRepository.findByGroupId(groupId)) if (!r.isDeleted()) items.add(r.getWorkspaceItemId());
        g.setDeleted(true);
        g.setDeletedAt(new Date());
        g.setUpdatedAt(new Date());
        g.setVersion(nextVersion(g.getVersion()));
        Group saved = groupRepository.save(g);
        changeLogService.logChange(saved, initiatorId, deviceId, "DELETE", saved.getVersion());
        evict("groupById", groupId);
        for (UUID id : items) aclChanged(id);
    }

    private Group saveGroup(Group g, UUID initiatorId, UUID deviceId, String op) {
        // Shared tail of every group change: bump the version, save, log, then groupChanged so the
        // group's subtrees, workspaces and events follow.
        g.setVersion(nextVersion(g.getVersion()));
        g.setUpdatedAt(new Date());
        Group saved = groupRepository.save(g);
        changeLogService.logChange(saved, initiatorId, deviceId, op, saved.getVersion());
        groupChanged(saved.getId());
        return saved;
    }
}
