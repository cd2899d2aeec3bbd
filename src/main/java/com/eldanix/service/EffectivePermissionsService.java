package com.eldanix.service;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.EffectivePermission;
import com.eldanix.model.EffpermMutex;
import com.eldanix.model.Group;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EffectivePermissionRepository;
import com.eldanix.repository.EffpermMutexRepository;
import com.eldanix.repository.EntityManager;

import jakarta.transaction.Transactional;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Materializes effective permissions per workspace item as one public row
 * plus per-user rows, used as a fast lookup cache for rights checks.
 */
@Service
public class EffectivePermissionsService {

    @Value("${features.fast-permissions.projects:false}")
    private boolean fastProjectsEnabled;

    @Value("${features.fast-permissions.sprints:false}")
    private boolean fastSprintsEnabled;

    // Bit positions define the mask schema
    public static final int BIT_VIEW = 1 << 0;
    /**
     * These bits are stored in persisted rows, so changing a position leaves existing rows wrong
     * until they are recomputed.
     */
    public static final int BIT_EDIT = 1 << 1;
    public static final int BIT_DELETE = 1 << 2;
    public static final int BIT_PUBLISH = 1 << 3;
    public static final int BIT_COMMENT = 1 << 4;

    private final AclCacheService aclCache;
    private final EntityManager entityManager;
    private final EffectivePermissionRepository effRepo;
    private final LoggingService logging;
    private final EffpermMutexRepository lockRepo;
    private final ObjectProvider<AccessManager> accessManagerRef;
    
    public EffectivePermissionsService(
        AclCacheService aclCache,
        EntityManager entityManager,
        EffectivePermissionRepository effRepo,
        EffpermMutexRepository lockRepo,
        LoggingService logging,
        ObjectProvider<AccessManager> accessManagerRef
        
    ) {
        this.accessManagerRef = accessManagerRef;
        this.aclCache = aclCache;
        this.entityManager = entityManager;
        this.effRepo = effRepo;
        this.lockRepo = lockRepo;
        this.logging = logging;
    }

    /**
     * Recompute effective rows for all items in the subtree of the given workspace item.
     */
    @Transactional
    public void recomputeWorkspace(UUID workspaceId) {
        try {
            // An unknown id recomputes nothing.
            WorkspaceItem root = entityManager.findAnyParentItem(workspaceId);
            if (root == null)
                return;
            // Collect the non-deleted subtree
            List<WorkspaceItem> all = collectSubtree(root.getId(), false);
            // Recompute rows per item
            for (WorkspaceItem wi : all) {
                recomputeItem(wi.getId());
            }
        } catch (Exception e) {
            logging.logException(e);
        }
    }

    /**
     * Recompute effective rows for all items in a subtree rooted at the given item.
     */
    @Transactional
    public void recomputeSubtree(UUID rootItemId) {
        try {
            List<WorkspaceItem> all = collectSubtree(rootItemId, false);
            for (WorkspaceItem wi : all) {
                recomputeItem(wi.getId());
            }
        } catch (Exception e) {
            logging.logException(e);
        }
    }   

    /**
     * Reads only the user rows and their Npp masks; the public row is not consulted. Empty means
     * there is no user row.
     */
    public Optional<Boolean> hasViewNoPublicNoPinFast(UUID userId, UUID itemId) {
        List<EffectivePermission> list = effRepo.findForUserOnly(itemId, userId);
        if (list == null || list.isEmpty()) return Optional.empty();
        int mask = 0;
        for (EffectivePermission ep : list) {
            mask |= ep.getRightsMaskNpp();
        }
        // 1 is BIT_VIEW.
        boolean ok = (mask & 1) != 0; // VIEW bit
        return Optional.of(ok);
    }

    /**
     * Empty means no rows exist for this user or the public. Otherwise the answer is the union of
     * the user rows and the public row.
     */
    public Optional<Boolean> hasRightFast(UUID userId, UUID itemId, AccessRight right) {
        // Single read of the user rows and the public row
        List<EffectivePermission> list = effRepo.findForUserOrPublic(itemId.toString(), userId.toString());
        if (list == null || list.isEmpty()) {
            // Nothing materialized -> caller falls back to the full check
            return Optional.empty();
        }
        int mask = 0;
        for (EffectivePermission ep : list) {
            mask |= ep.getRightsMask(); // union of user rows and public row
        }
        int need = bitOf(right);
        return Optional.of((mask & need) != 0);
    }

    // ---------- Internal helpers ----------

    private static class IntPair {
        /**
         * mask holds every grant; maskNoPinOtp holds only grants whose method chain has neither
         * PIN nor OTP.
         */
        int mask;
        int maskNoPinOtp;
    }

    private static class ComputeResult {
        final Map<UUID, IntPair> userMasks = new HashMap<>();
        int publicMask = 0;
        int publicMaskNpp = 0;
    }

    /** BFS over the subtree; deleted nodes are skipped unless includeDeleted is set. */
    private List<WorkspaceItem> collectSubtree(UUID rootId, boolean includeDeleted) {
        List<WorkspaceItem> out = new ArrayList<>();
        Deque<UUID> dq = new ArrayDeque<>();
        dq.add(rootId);

        while (!dq.isEmpty()) {
            UUID id = dq.poll();
            WorkspaceItem item = entityManager.findAnyParentItem(id);
            if (item == null || (!includeDeleted && item.isDeleted()))
                continue;
            out.add(item);
            // Children are queued only after their parent passes the deleted check, so skipping a
            // deleted node also skips its whole subtree.
            for (WorkspaceItem ch : entityManager.getChildrenFast(id, includeDeleted)) {
                dq.add(ch.getId());
            }
        }
        return out;
    }

    /**
     * Recompute the canonical effective row set for one item:
     * - iterate the chain with the same stop rules as AccessManager,
     * - fold all permissions and all roles encountered,
     * - map rightsets to masks, union duplicates, propagate group memberships,
     * - handle one public row + per-user rows.
     */
    private ComputeResult computeEffectiveForItem(UUID itemId) {
        ComputeResult res = new ComputeResult();

        // Walk upward, collecting perms/roles until stop conditions (mirror AccessManager)
        collectPermissionsWithInheritance(itemId, res);
        // Roles walk the chain separately with the same stop rules.
        collectRolesWithInheritance(itemId, res);

        return res;
    }

    /** Collect direct perms at each node, walking upward as long as inheritance is allowed */
    private void collectPermissionsWithInheritance(UUID startItemId, ComputeResult res) {
        Set<UUID> visited = new HashSet<>();

        // The visited set ends the walk on a cycle in the parent chain. A node's own grants are
        // added before the stop checks, so a blocking node still contributes and only its
        // ancestors are cut off.
        for (UUID cur = startItemId; cur != null && visited.add(cur);) {
            // collect direct perms (cache-first)
            List<Permission> perms = aclCache.getActivePermissionsForItem(cur);
            for (Permission p : perms)
                applyPermissionContribution(res, p);

            // stop if this node blocks inheritance
            ParentType pt = entityManager.detectParentType(cur);
            // The parent type decides how the item is looked up; an item that cannot be found ends
            // the walk.
            Optional<WorkspaceItem> opt = entityManager.findWorkspaceItemById(cur, pt);
            if (opt.isEmpty())
                break;

            WorkspaceItem item = opt.get();
            if (blocksInheritance(item))
                break;

            UUID parentId = item.getParentId();
            if (parentId == null || parentId.equals(cur))
                break;

            cur = parentId;
        }
    }

    private void collectRolesWithInheritance(UUID startItemId, ComputeResult res) {
        Set<UUID> visited = new HashSet<>();

        for (UUID cur = startItemId; cur != null && visited.add(cur);) {
            // collect direct roles (cache-first)
            List<Role> roles = aclCache.getActiveRolesForItem(cur);
            for (Role r : roles)
                applyRoleContribution(res, r);

            ParentType pt = entityManager.detectParentType(cur);
            Optional<WorkspaceItem> opt = entityManager.findWorkspaceItemById(cur, pt);
            if (opt.isEmpty())
                break;

            WorkspaceItem item = opt.get();
            if (blocksInheritance(item))
                break;

            UUID parentId = item.getParentId();
            if (parentId == null || parentId.equals(cur))
                break;

            cur = parentId;
        }
    }

    /**
     * A node blocks further inheritance if it is access-isolated, the AccessManager
     * says so, or (without an AccessManager) it inherits neither access nor roles.
     */
    private boolean blocksInheritance(WorkspaceItem item) {
        if (item == null)
            return true;

        if (item.isAccessIsolated()) {
            return true;
        }

        // When an AccessManager bean is available, it decides alone after the isolation check. The
        // two inherit flags are used only without one.
        AccessManager accessManager = accessManagerRef == null ? null
                : accessManagerRef.getIfAvailable();
        if (accessManager != null) {
            return accessManager.blocksInheritedAccess(item);
        }
        return !item.isInheritAccess() && !item.isInheritRoles();
    }

    /**
     * Apply one direct Permission row into the result maps.
     */
    private void applyPermissionContribution(ComputeResult res, Permission p) {
        int add = maskFromAccessRight(p.getAccessRight());

        List<AccessMethod> chain = p.getMethodChain() == null
                ? List.of()
                : p.getMethodChain();

        boolean hasPinOrOtp = chain.contains(AccessMethod.PIN) || chain.contains(AccessMethod.OTP);

        // Public
        if (p.getAccessType() == AccessType.PUBLIC) {
            // PUBLIC is checked first, so a public permission feeds only the public mask even if a
            // user or group id is also set.
            res.publicMask |= add;
            if (!hasPinOrOtp) {
                res.publicMaskNpp |= add;
            }
            return;
        }

        // User-scoped
        if (p.getUserId() != null) {
            // A user id wins over a group id when both are set.
            addToUser(res.userMasks, p.getUserId(), add, hasPinOrOtp);
            return;
        }

        // Group-scoped: expand
        if (p.getGroupId() != null) {
            // A missing group or a null member list contributes nothing.
            Group g = aclCache.getGroupOrNull(p.getGroupId());
            if (g != null && g.getUserIds() != null) {
                for (String uidStr : g.getUserIds()) {
                    try {
                        // Member ids are strings, and malformed ones are dropped silently.
                        UUID uid = UUID.fromString(uidStr);
                        addToUser(res.userMasks, uid, add, hasPinOrOtp);
                    } catch (IllegalArgumentException ignored) { /* skip malformed ids */ }
                }
            }
        }
    }

    /** Apply one Role row into the result maps */
    private void applyRoleContribution(ComputeResult res, Role r) {
        Set<AccessRight> rights = mapRoleToRights(r.getRoleType());
        int add = 0;
        for (AccessRight ar : rights) {
            add |= maskFromAccessRight(ar);
        }

        // Roles carry no method chain, so they always feed both masks.
        if (r.getUserId() != null) {
            addToUser(res.userMasks, r.getUserId(), add, false); // roles didn't consider PIN in entity; treat as true
                                                                 // access
            return;
        }

        if (r.getGroupId() != null) {
            Group g = aclCache.getGroupOrNull(r.getGroupId());
            if (g != null && g.getUserIds() != null) {
                for (String uidStr : g.getUserIds()) {
                    try {
                        UUID uid = UUID.fromString(uidStr);
                        addToUser(res.userMasks, uid, add, false);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Contributions are OR-ed, so grants repeated across levels, groups and roles merge into one
     * entry per user. For example, plain VIEW plus EDIT behind PIN gives mask 3 and maskNoPinOtp
     * 1.
     */
    private void addToUser(
            Map<UUID, IntPair> map,
            UUID userId, int addMask, boolean hasPinOrOtp) {
        IntPair p = map.computeIfAbsent(userId, k -> new IntPair());
        p.mask |= addMask;
        if (!hasPinOrOtp) {
            p.maskNoPinOtp |= addMask;
        }
    }

    /**
     * Stored masks include implied rights: EDIT also sets VIEW, and DELETE sets VIEW and EDIT.
     * DELETE therefore stores 1|2|4 = 7. The enum switch has no default, so a new AccessRight must
     * be mapped here.
     */
    private int maskFromAccessRight(AccessRight ar) {
        return switch (ar) {
            case VIEW -> BIT_VIEW;
            case EDIT -> BIT_VIEW | BIT_EDIT;
            case DELETE -> BIT_VIEW | BIT_EDIT | BIT_DELETE;
            case PUBLISH -> BIT_PUBLISH;
            case COMMENT -> BIT_COMMENT;
            case NONE -> 0;
        };
    }

    /** Roles -> AccessRight map based on RoleType semantics */
    private Set<AccessRight> mapRoleToRights(RoleType roleType) {
        // Any other RoleType adds no bits, but addToUser still creates an entry, so such a user
        // gets a row with both masks 0.
        return switch (roleType) {
            case mO ->
                Set.of(AccessRight.VIEW, AccessRight.EDIT, AccessRight.DELETE, AccessRight.PUBLISH);
            case mA ->
                Set.of(AccessRight.VIEW, AccessRight.EDIT, AccessRight.DELETE, AccessRight.PUBLISH);
            case mSO ->
                Set.of(AccessRight.VIEW, AccessRight.EDIT, AccessRight.DELETE);
            case mP ->
                Set.of(AccessRight.VIEW, AccessRight.EDIT, AccessRight.COMMENT);
            case mG ->
                Set.of(AccessRight.VIEW);
            default ->
                Set.of();
        };
    }

    /**
     * A check needs only the single bit, while stored masks hold implied bits. A stored DELETE
     * grant (7) answers a VIEW check, since 7 & 1 != 0. NONE needs 0 and never passes.
     */
    private int bitOf(AccessRight ar) {
        return switch (ar) {
            case VIEW -> BIT_VIEW;
            case EDIT -> BIT_EDIT;
            case DELETE -> BIT_DELETE;
            case PUBLISH -> BIT_PUBLISH;
            case COMMENT -> BIT_COMMENT;
            case NONE -> 0;
        };
    }

    @Transactional
    public void recomputeSubtreeFastOnly(UUID rootItemId) {
        // Unlike recomputeSubtree, traversal errors propagate here. Ineligible items keep their
        // existing rows, but their descendants are still visited.
        List<WorkspaceItem> all = collectSubtree(rootItemId, false);
        for (WorkspaceItem wi : all) {
            if (isFastEligible(wi.getId())) {
                recomputeItem(wi.getId());
            }
        }
    }

    private boolean isFastEligible(UUID itemId) {
        ParentType pt = entityManager.detectParentType(itemId);
        // Both flags default to false, so nothing is eligible unless configured.
        return (fastProjectsEnabled && pt == ParentType.PROJECT)
            || (fastSprintsEnabled  && pt == ParentType.SPRINT);
    }

    @Transactional
    public void recomputeItem(UUID itemId) {
        // Failures are logged and not rethrown, so a caller looping over a subtree goes on with
        // the next item.
        try {
            // Lock the item's mutex row to serialize writers.
            lockRowOrCreate(itemId);
            // Compute rows
            ComputeResult res = computeEffectiveForItem(itemId);

            // Replace-all semantics for this item
            effRepo.deleteByItemId(itemId);
            // Push deletes before inserting
            effRepo.flush();

            // Capacity leaves room for the optional public row.
            List<EffectivePermission> rows = new ArrayList<>(res.userMasks.size() + 1);
            // One timestamp keeps createdAt and updatedAt equal across all rows of this recompute.
            Date now = new Date();

            // Public row
            if (res.publicMask != 0 || res.publicMaskNpp != 0) {
                // A public row is written only when some public bit is set.
                EffectivePermission pub = new EffectivePermission();
                pub.setId(UUID.randomUUID());
                pub.setItemId(itemId);
                pub.setUserId(null);
                pub.setPublic(true);
                pub.setRightsMask(res.publicMask);
                pub.setRightsMaskNpp(res.publicMaskNpp);
                pub.setVersion(0L);
                pub.setCreatedAt(now);
                pub.setUpdatedAt(now);
                rows.add(pub);
            }

            // User rows
            for (Map.Entry<UUID, IntPair> e : res.userMasks.entrySet()) {
                EffectivePermission ep = new EffectivePermission();
                ep.setId(UUID.randomUUID());
                ep.setItemId(itemId);
                ep.setUserId(e.getKey());
                ep.setPublic(false);
                ep.setRightsMask(e.getValue().mask);
                ep.setRightsMaskNpp(e.getValue().maskNoPinOtp);
                ep.setVersion(0L);
                ep.setCreatedAt(now);
                ep.setUpdatedAt(now);
                rows.add(ep);
            }

            // With no rows, the item is left with nothing materialized after the delete, so
            // hasRightFast returns empty and its caller runs the full check.
            if (!rows.isEmpty()) {
                effRepo.saveAll(rows);
                // Push inserts
                effRepo.flush();
            }
        } catch (Exception e) {
            logging.logException(e);
        }
    }

    // Take (and hold, via transaction) the mutex row for this item only.
    private void lockRowOrCreate(UUID itemId) {
        // The row lock lasts until the surrounding transaction ends, so two recomputes of the same
        // item run one after the other. When called from a subtree pass, every item's mutex stays
        // held until that whole pass commits.
        Optional<EffpermMutex> locked = lockRepo.lockById(itemId);
        if (locked.isPresent())
            return;
        // create then lock; if someone else created it, the insert does nothing and we proceed
        lockRepo.createIfAbsent(itemId.toString(), new Date());
        // The lock is taken again whether this insert won or a concurrent insert had made the row.
        // If the row is still absent, orElseThrow throws and recomputeItem logs it without writing
        // rows.
        lockRepo.lockById(itemId).orElseThrow();
    }
}
