/*
 * Exposes workspace archive-audit jobs over HTTP: starting a job, polling it, cancelling it and
 * downloading its report as CSV or XLSX. Every handler calls requireAdmin first and then delegates
 * to ArchiveAuditService. call() maps service exceptions to HTTP statuses, and download() wraps
 * report bytes as attachments.
 */
package com.eldanix.archiveaudit;

import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/workspaces/{workspaceId}/audit")
@PreAuthorize("isAuthenticated()")
public class ArchiveAuditController {

    /**
     * Membership role codes that grant audit access. They are compared exactly, so case matters.
     */
    private static final Set<String> ADMIN_ROLES = Set.of("mO", "mSO", "mA");
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private final ArchiveAuditService audits;
    private final UserWorkspaceMembershipRepository memberships;

    public ArchiveAuditController(ArchiveAuditService audits,
            UserWorkspaceMembershipRepository memberships) {
        this.audits = audits;
        this.memberships = memberships;
    }

    @PostMapping
    public ArchiveAuditReport start(@PathVariable UUID workspaceId,
            @RequestBody(required = false) StartRequest request,
            @CurrentUser UserPrincipal user) {
        requireAdmin(workspaceId, user);
        try {
            // A missing body is allowed and passes a null folder id to the service.
            return audits.start(workspaceId, request == null ? null : request.folderId());
        } catch (RejectedExecutionException busy) {
            throw new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS, "Очередь аудита занята");
        }
    }

    @GetMapping("/{jobId}")
    public ArchiveAuditReport status(@PathVariable UUID workspaceId,
            @PathVariable UUID jobId,
            @CurrentUser UserPrincipal user) {
        // Authorisation runs before the lookup, so a caller without rights gets 403 even for a job
        // id that does not exist.
        requireAdmin(workspaceId, user);
        return call(() -> audits.get(workspaceId, jobId));
    }

    @PostMapping("/{jobId}/cancel")
    public ArchiveAuditReport cancel(@PathVariable UUID workspaceId,
            @PathVariable UUID jobId,
            @CurrentUser UserPrincipal user) {
        requireAdmin(workspaceId, user);
        return call(() -> audits.cancel(workspaceId, jobId));
    }

    @GetMapping(value = "/{jobId}/report.csv", produces = "text/csv")
    public ResponseEntity<byte[]> csv(@PathVariable UUID workspaceId,
            @PathVariable UUID jobId,
            @CurrentUser UserPrincipal user) {
        requireAdmin(workspaceId, user);
        return download(call(() -> audits.csv(workspaceId, jobId)),
                "archive-audit.csv", "text/csv; charset=UTF-8");
    }

    @GetMapping(value = "/{jobId}/report.xlsx", produces = XLSX)
    public ResponseEntity<byte[]> xlsx(@PathVariable UUID workspaceId,
            @PathVariable UUID jobId,
            @CurrentUser UserPrincipal user) {
        requireAdmin(workspaceId, user);
        return download(call(() -> audits.xlsx(workspaceId, jobId)),
                "archive-audit.xlsx", XLSX);
    }

    /**
     * Checks run in order. No principal gives 401. A global ROLE_ADMIN authority passes without a
     * database lookup. Otherwise the user's membership in this workspace must exist, must not be
     * deleted and must hold one of ADMIN_ROLES, or the result is 403. For example, a member whose
     * membership is deleted but has role "mA" is refused.
     */
    private void requireAdmin(UUID workspaceId, UserPrincipal user) {
        if (user == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        boolean global = user.getAuthorities() != null
                && user.getAuthorities().stream().anyMatch(value -> "ROLE_ADMIN".equals(value.getAuthority()));
        if (global) return;
        boolean allowed = memberships.findFirstByUserIdAndWorkspaceId(user.getId(), workspaceId)
                .filter(value -> !value.isDeleted())
                .map(UserWorkspaceMembership::getRoleType)
                .filter(ADMIN_ROLES::contains)
                .isPresent();
        if (!allowed) throw new ResponseStatusException(HttpStatus.FORBIDDEN);
    }

    /**
     * Maps NoSuchElementException to 404 and IllegalStateException to 409, sending the exception
     * message to the client. Any other exception passes through.
     */
    private static <T> T call(Supplier<T> action) {
        try {
            return action.get();
        } catch (NoSuchElementException missing) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        } catch (IllegalStateException notReady) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, notReady.getMessage());
        }
    }

    /**
     * The file name is inserted into the header without escaping, so it must not contain quotes.
     * The type string is parsed on every call.
     */
    private static ResponseEntity<byte[]> download(byte[] bytes, String name, String type) {
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + name + "\"")
                .contentType(MediaType.parseMediaType(type))
                .body(bytes);
    }

    /**
     * Optional body for start; folderId may be null.
     */
    public record StartRequest(UUID folderId) {}
}
