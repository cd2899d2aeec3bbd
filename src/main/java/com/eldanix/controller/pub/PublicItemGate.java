package com.eldanix.controller.pub;

import com.eldanix.linkexpiry.PublicLinkExpiryService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AccessManager;
import com.eldanix.service.PageService;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Single gate that decides whether a {@link WorkspaceItem} is reachable through a public link,
 * revoked, time-expired, or protected by PIN/OTP — and which methods must be cleared.
 *
 * <p>PIN/OTP checks are delegated to {@link PageService}, link expiry to the optional
 * {@link PublicLinkExpiryService}; without the latter nothing is treated as expired.
 *
 * <p>The checks run in a fixed precedence, short-circuiting at the first that decides:
 * <ol>
 *   <li>no public ancestor &rarr; {@link Status#EXPIRED} if an expired link caused it, else {@link Status#REVOKED}</li>
 *   <li>least-restrictive required-method set across the anonymous VIEW permissions</li>
 *   <li>PIN required &rarr; verify, with lockout &rarr; {@link Status#THROTTLED}</li>
 *   <li>OTP required &rarr; verify &rarr; {@link Status#RESTRICTED} envelope on failure</li>
 * </ol>
 */
@Component
@RequiredArgsConstructor
public class PublicItemGate {

    /** All-zero UUID — the anonymous actor id the public surface resolves access as. */
    private static final UUID ANONYMOUS_USER_ID = new UUID(0L, 0L);

    /** Overall outcome of a public-access check. */
    public enum Status {
        /** No public, unexpired item on the parent chain. */
        REVOKED,
        /** A public link on the item or its parent chain has expired. */
        EXPIRED,
        /** A required guard (PIN/OTP) was not satisfied; see {@link Verdict#methods()}. */
        RESTRICTED,
        /** PIN attempt budget exhausted; see {@link Verdict#retryAfterSeconds()}. */
        THROTTLED,
        /** Access granted; render the full resource. */
        OPEN
    }

    /**
     * @param status the decision
     * @param methods the guard methods the caller must (or did) satisfy; used to
     *                drive a restricted response or to expose the unlock chain on success
     * @param retryAfterSeconds non-zero only for {@link Status#THROTTLED}
     */
    public record Verdict(Status status, Set<AccessMethod> methods, long retryAfterSeconds) {}

    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final PageService pageService;

    /** Optional link expiry; when absent nothing is ever expired. */
    @Autowired(required = false)
    private PublicLinkExpiryService publicLinkExpiry;

    void setPublicLinkExpiry(PublicLinkExpiryService publicLinkExpiry) { this.publicLinkExpiry = publicLinkExpiry; }

    /**
     * Apply the full gate to {@code item} given optional guard params. Pure decision — never
     * audits, never touches HTTP; callers turn the {@link Verdict} into their own response shape.
     */
    public Verdict check(WorkspaceItem item, String pinParam, String otpParam) {
        // 1) No public ancestor ends publication before any grant logic.
        if (publicationRoot(item) == null) {
            // Report EXPIRED when an expired link on the chain is the cause, otherwise REVOKED.
            return new Verdict(hasExpiredLink(item) ? Status.EXPIRED : Status.REVOKED, Set.of(), 0);
        }

        // 2) Anonymous VIEW permissions on the item.
        List<Permission> allViewPerms = accessManager.findAllPermissionsForUserExtended(
                ANONYMOUS_USER_ID, item.getId(), AccessRight.VIEW);

        // NONE and null entries are dropped, so an item listing only NONE has no lock of its own.
        Set<AccessMethod> itemMethods = protectedItemMethods(item);

        // 3) Least-restrictive required method set: when several permissions grant access, the
        //    one requiring the fewest guards applies. The item's own methods are added to it.
        Set<AccessMethod> required = leastRestrictiveRequiredMethods(allViewPerms);
        // The item's own lock methods always apply, so no permission, guard-free or not, waives
        // them.
        if (!itemMethods.isEmpty()) {
            required = new HashSet<>(required);
            required.addAll(itemMethods);
        }
        
        // 4) Also require any PIN/OTP lock baked into the publication checkpoint.
        if (!required.contains(AccessMethod.PIN) && pageService.requiresPublishedPin(item)) {
            // required may be the immutable Set.of(), so it is copied before adding.
            required = new HashSet<>(required);
            required.add(AccessMethod.PIN);
        }
        if (!required.contains(AccessMethod.OTP) && pageService.requiresPublishedOtp(item)) {
            required = new HashSet<>(required);
            required.add(AccessMethod.OTP);
        }

        // Expose the required methods together with the item's own lock methods.
        Set<AccessMethod> methodsToExpose = new HashSet<>(required);

        // 5) PIN first; a failed PIN may be throttled.
        if (required.contains(AccessMethod.PIN)
                && !pageService.checkInheritedPin(item, pinParam)) {
            // The retry delay is asked for only after a failed PIN. Zero means a plain RESTRICTED
            // answer.
            long retry = pageService.pinThrottleRetryAfterSeconds(item, pinParam);
            if (retry > 0) return new Verdict(Status.THROTTLED, methodsToExpose, retry);
            return new Verdict(Status.RESTRICTED, methodsToExpose, 0);
        }

        // 6) OTP second.
        if (required.contains(AccessMethod.OTP)
                && !pageService.checkInheritedOtp(item, otpParam)) {
            // Reached only when any required PIN has passed, so a wrong PIN never leads to an OTP
            // check.
            return new Verdict(Status.RESTRICTED, methodsToExpose, 0);
        }

        return new Verdict(Status.OPEN, methodsToExpose, 0);
    }

    /**
     * Return {@code item} itself if it is public and unexpired, otherwise walk UP to the nearest
     * ancestor that is public and unexpired; null if none exists.
     */
    public WorkspaceItem publicationRoot(WorkspaceItem item) {
        if (item == null) return null;
        // An expired item is skipped like a private one, so a live public ancestor can still grant
        // access below an expired link.
        if (item.isPublic() && !expired(item)) return item;
        java.util.Set<UUID> visited = new java.util.HashSet<>();
        visited.add(item.getId());
        UUID pid = item.getParentId();
        ParentType pt = item.getParentType();
        // visited stops the walk on a cyclic parent chain. A missing parent, a null type or NONE
        // also ends it.
        while (pid != null && pt != null && pt != ParentType.NONE && visited.add(pid)) {
            Optional<WorkspaceItem> pOpt = entityManager.findWorkspaceItemById(pid, pt);
            if (pOpt.isEmpty()) break;
            WorkspaceItem parent = pOpt.get();
            if (parent.isPublic() && !expired(parent)) return parent;  // nearest public ancestor wins.
            pid = parent.getParentId();
            pt = parent.getParentType();
        }
        return null;
    }

    private boolean expired(WorkspaceItem item) {
        // Without the expiry service nothing counts as expired, so the first step of check can
        // only report REVOKED.
        return publicLinkExpiry != null && item != null && publicLinkExpiry.isExpired(item.getId());
    }

    /**
     * True when the item or any ancestor on its parent chain has an expired public link.
     * Always {@code false} when no expiry service is wired.
     */
    boolean hasExpiredLink(WorkspaceItem item) {
        if (publicLinkExpiry == null || item == null) return false;
        if (expired(item)) return true;
        java.util.Set<UUID> visited = new java.util.HashSet<>();
        visited.add(item.getId());
        UUID pid = item.getParentId();
        ParentType pt = item.getParentType();
        // Unlike publicationRoot, this checks every ancestor's expiry regardless of its public
        // flag.
        while (pid != null && pt != null && pt != ParentType.NONE && visited.add(pid)) {
            java.util.Optional<WorkspaceItem> pOpt = entityManager.findWorkspaceItemById(pid, pt);
            if (pOpt.isEmpty()) break;
            WorkspaceItem parent = pOpt.get();
            if (expired(parent)) return true;
            pid = parent.getParentId();
            pt = parent.getParentType();
        }
        return false;
    }

    private Set<AccessMethod> protectedItemMethods(WorkspaceItem item) {
        Set<AccessMethod> methods = new HashSet<>();
        if (item == null || item.getAccessMethodList() == null) return methods;
        for (AccessMethod method : item.getAccessMethodList()) {
            if (method != null && method != AccessMethod.NONE) {
                methods.add(method);
            }
        }
        return methods;
    }

    private Set<AccessMethod> leastRestrictiveRequiredMethods(List<Permission> permissions) {
        if (permissions == null || permissions.isEmpty()) return Set.of();

        Set<AccessMethod> required = null;
        for (Permission permission : permissions) {
            Set<AccessMethod> methods = new HashSet<>();
            if (permission.getMethodChain() != null) {
                for (AccessMethod method : permission.getMethodChain()) {
                    if (method != null && method != AccessMethod.NONE) {
                        methods.add(method);
                    }
                }
            }
            // Strict less-than keeps the earlier permission on ties, so chains [PIN] then [OTP]
            // give {PIN}, while [PIN, OTP] then [OTP] give {OTP}. Duplicates collapse, so [PIN,
            // PIN] counts as one.
            if (required == null || methods.size() < required.size()) {
                required = methods;
            }
        }
        return required == null ? Set.of() : required;
    }
}
