/*
 * Spring REST controller for workspace invite links. It covers creating, listing, revoking and
 * deleting the links of a workspace, a public lookup by token, and joining a workspace through a
 * token. Every endpoint except the public lookup requires an authenticated caller and passes that
 * caller's id to WorkspaceInviteLinkService, which does the work. Create, join and revoke are
 * throttled by user id and the public lookup by client IP, all through assertNotRateLimited. The
 * two exception handlers turn service and throttling failures into ApiErrorResponse bodies.
 */
package com.eldanix.controller;

import com.eldanix.config.RateLimiter;
import com.eldanix.exception.InviteLinkException;
import com.eldanix.exception.WorkspaceMemberLimitExceededException;
import com.eldanix.payload.request.CreateWorkspaceInviteLinkRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.InviteLinkListResponse;
import com.eldanix.payload.response.InviteLinkPublicResponse;
import com.eldanix.payload.response.WorkspaceInviteLinkResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.WorkspaceInviteLinkService;
import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/invite-links")
@Tag(name = "Workspace Invite Links", description = "Invite links for joining workspaces")
public class WorkspaceInviteLinkController {

    private final WorkspaceInviteLinkService service;
    private final RateLimiter rateLimiter;

    public WorkspaceInviteLinkController(WorkspaceInviteLinkService service, RateLimiter rateLimiter) {
        this.service = service;
        this.rateLimiter = rateLimiter;
    }

    @PostMapping("/workspaces/{workspaceId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create workspace invite link")
    public ResponseEntity<WorkspaceInviteLinkResponse> createWorkspaceInviteLink(
            @PathVariable UUID workspaceId,
            @Valid @RequestBody(required = false) CreateWorkspaceInviteLinkRequest request,
            @CurrentUser UserPrincipal currentUser) {
        // The limiter is consulted before the service, so a throttled caller creates no link.
        assertNotRateLimited(currentUser.getId().toString());
        return ResponseEntity.ok(service.createLink(workspaceId, currentUser.getId(), request));
    }

    // Public preview of an invite link; works without a session and is rate-limited per client IP.
    @GetMapping("/public/{token}")
    @Operation(summary = "Resolve invite link details (public, no auth required)")
    public ResponseEntity<InviteLinkPublicResponse> resolveInviteLinkPublic(
            @PathVariable String token,
            HttpServletRequest request,
            @CurrentUser UserPrincipal currentUser) {
        // The invite_public: prefix keeps these anonymous, IP-based counts apart from the per-user
        // keys held by the same limiter.
        assertNotRateLimited("invite_public:" + resolveClientIp(request));
        // This endpoint has no PreAuthorize, so currentUser is null for anonymous callers and the
        // service then receives a null caller id.
        UUID callerId = currentUser != null ? currentUser.getId() : null;
        return ResponseEntity.ok(service.resolvePublic(token, callerId));
    }

    @PostMapping("/{token}/join")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Join workspace by invite link token")
    public ResponseEntity<WorkspaceInviteLinkService.JoinResult> joinWorkspaceByInviteLink(
            @PathVariable String token,
            @CurrentUser UserPrincipal currentUser) {
        // Joining is throttled per user id, the same key that create and revoke use.
        assertNotRateLimited(currentUser.getId().toString());
        return ResponseEntity.ok(service.joinViaLink(token, currentUser.getId()));
    }

    @GetMapping("/workspaces/{workspaceId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List all invite links for a workspace (active + revoked)")
    public ResponseEntity<InviteLinkListResponse> listWorkspaceInviteLinks(
            @PathVariable UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        // Not rate-limited. Whether the caller may see the links is left to the service, which
        // receives their id.
        return ResponseEntity.ok(service.listLinks(workspaceId, currentUser.getId()));
    }

    @PostMapping("/workspaces/{workspaceId}/{token}/revoke")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Revoke workspace invite link")
    public ResponseEntity<Map<String, Object>> revokeWorkspaceInviteLink(
            @PathVariable UUID workspaceId,
            @PathVariable String token,
            @CurrentUser UserPrincipal currentUser) {
        assertNotRateLimited(currentUser.getId().toString());
        // revokeLink returns nothing. Any failure reaches the client as an exception through the
        // handlers, and otherwise the reply is success true.
        service.revokeLink(workspaceId, token, currentUser.getId());
        return ResponseEntity.ok(Map.of("success", true));
    }

    @DeleteMapping("/workspaces/{workspaceId}/{token}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete a revoked invite link")
    public ResponseEntity<Map<String, Object>> deleteInviteLink(
            @PathVariable UUID workspaceId,
            @PathVariable String token,
            @CurrentUser UserPrincipal currentUser) {
        // Not rate-limited. Success is reported whenever deleteLink returns without throwing.
        service.deleteLink(workspaceId, token, currentUser.getId());
        return ResponseEntity.ok(Map.of("success", true));
    }

    @DeleteMapping("/workspaces/{workspaceId}/revoked")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete all revoked invite links for a workspace")
    public ResponseEntity<Map<String, Object>> deleteAllRevokedLinks(
            @PathVariable UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        // The count the service reports is returned as deletedCount; for example, three removed
        // links give deletedCount 3.
        int count = service.deleteAllRevoked(workspaceId, currentUser.getId());
        return ResponseEntity.ok(Map.of("success", true, "deletedCount", count));
    }

    /**
     * Applies to exceptions from this controller's endpoints, including the 429 thrown by
     * assertNotRateLimited. The response uses the status and code carried by the exception.
     */
    @ExceptionHandler(InviteLinkException.class)
    public ResponseEntity<ApiErrorResponse> handleInviteLinkException(InviteLinkException e) {
        return ResponseEntity.status(e.getStatus())
                .body(new ApiErrorResponse(false, e.getMessage(), e.getCode()));
    }

    /**
     * Answers 409 with the fixed code ERR_WORKSPACE_MEMBER_LIMIT rather than a code taken from the
     * exception.
     */
    @ExceptionHandler(WorkspaceMemberLimitExceededException.class)
    public ResponseEntity<ApiErrorResponse> handleMemberLimit(
            WorkspaceMemberLimitExceededException e) {
        return ResponseEntity.status(409)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_WORKSPACE_MEMBER_LIMIT"));
    }

    /**
     * Throwing lets the endpoints keep their typed return values. handleInviteLinkException then
     * builds the 429 body with code ERR888.
     */
    private void assertNotRateLimited(String key) {
        if (rateLimiter.isRateLimited(key)) {
            throw new InviteLinkException(HttpStatus.TOO_MANY_REQUESTS, "Rate limit exceeded", "ERR888");
        }
    }

    /**
     * The resolved address, prefixed with invite_public:, is the rate-limit key for the public
     * lookup.
     */
    private String resolveClientIp(HttpServletRequest request) {
        return ClientIpResolver.resolve(request);
    }
}
