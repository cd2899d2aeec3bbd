/*
 * Exposes HTTP endpoints under /v1/disk-guard for listing a workspace's open incidents, unfreezing
 * one and rolling one back, with the work itself delegated to DiskGuardService. Every endpoint
 * first runs requireAdmin. The incident endpoints load the stored incident to learn its workspace,
 * so rights are checked against that workspace rather than against any value the caller supplies.
 * Incidents are copied into IncidentResponse before being returned, while rollback returns the
 * service's own report as is.
 */
package com.eldanix.diskguard;

import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/disk-guard")
public class DiskGuardController {
    /**
     * Membership role values that grant admin rights within one workspace; Set.contains matches
     * them exactly and case-sensitively.
     */
    private static final Set<String> ADMIN_ROLES = Set.of("mO", "mSO", "mA");
    private final DiskGuardService guard;
    private final DiskGuardIncidentRepository incidents;
    private final UserWorkspaceMembershipRepository memberships;

    public DiskGuardController(
        DiskGuardService guard,
        DiskGuardIncidentRepository incidents,
        UserWorkspaceMembershipRepository memberships
    ) {
        this.guard = guard;
        this.incidents = incidents;
        this.memberships = memberships;
    }

    @GetMapping("/incidents")
    public List<IncidentResponse> active(
        @RequestParam UUID workspaceId,
        @CurrentUser UserPrincipal user
    ) {
        requireAdmin(workspaceId, user);
        return guard.active(workspaceId).stream().map(IncidentResponse::from).toList();
    }

    @PostMapping("/incidents/{incidentId}/unfreeze")
    public IncidentResponse unfreeze(
        @PathVariable UUID incidentId,
        @CurrentUser UserPrincipal user
    ) {
        // An unknown incident id makes orElseThrow raise NoSuchElementException before any rights
        // check or service call.
        requireIncidentAdmin(incidentId, user);
        guard.unfreeze(incidentId, user.getId());
        // The incident is loaded again after unfreeze ran instead of reusing the copy from the
        // rights check, so the response is built from a fresh load.
        return IncidentResponse.from(incidents.findById(incidentId).orElseThrow());
    }

    @PostMapping("/incidents/{incidentId}/rollback")
    public DiskGuardService.RollbackReport rollback(
        @PathVariable UUID incidentId,
        @RequestBody(required = false) RollbackRequest request,
        @CurrentUser UserPrincipal user
    ) {
        requireIncidentAdmin(incidentId, user);
        // The body is optional; without one, since is passed as null and the service decides what
        // that means.
        return guard.rollback(incidentId, request == null ? null : request.since(), user.getId());
    }

    private DiskGuardIncident requireIncidentAdmin(UUID incidentId, UserPrincipal user) {
        DiskGuardIncident incident = incidents.findById(incidentId).orElseThrow();
        requireAdmin(incident.getWorkspaceId(), user);
        return incident;
    }

    private void requireAdmin(UUID workspaceId, UserPrincipal user) {
        // Checked first so an unauthenticated request gets 401 rather than failing on a null
        // principal further down.
        if (user == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        // Holders of the global ROLE_ADMIN authority pass for every workspace without any
        // membership lookup.
        boolean global = user.getAuthorities().stream()
            .anyMatch(value -> "ROLE_ADMIN".equals(value.getAuthority()));
        if (global) {
            return;
        }
        // Only the first membership row found is considered, and it passes only if it is not
        // deleted and its role is in ADMIN_ROLES. For example, role mSO passes, but a deleted row
        // with role mO, or no row at all, yields 403.
        boolean allowed = memberships.findFirstByUserIdAndWorkspaceId(user.getId(), workspaceId)
            .filter(value -> !value.isDeleted())
            .map(UserWorkspaceMembership::getRoleType)
            .filter(ADMIN_ROLES::contains)
            .isPresent();
        if (!allowed) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
    }

    public record RollbackRequest(Instant since) {}

    public record IncidentResponse(
        UUID id,
        UUID workspaceId,
        UUID actorId,
        String sourceId,
        Instant detectedAt,
        Instant windowStartedAt,
        int fileCount,
        int suspiciousCount,
        boolean frozen,
        Instant resolvedAt,
        Instant rollbackCompletedAt
    ) {
        static IncidentResponse from(DiskGuardIncident value) {
            return new IncidentResponse(
                value.getId(),
                value.getWorkspaceId(),
                value.getActorId(),
                value.getSourceId(),
                value.getDetectedAt(),
                value.getWindowStartedAt(),
                value.getFileCount(),
                value.getSuspiciousCount(),
                value.isFrozen(),
                value.getResolvedAt(),
                value.getRollbackCompletedAt()
            );
        }
    }
}
