/*
 * Spring REST controller, registered only under the server profile and requiring an authenticated
 * caller, that lets workspace members create, list and revoke API tokens for one workspace. Every
 * endpoint first requires VIEW permission through AccessManager, and creating a token whose scopes
 * WorkspaceApiTokenFilter.allowsWriting accepts also requires EDIT. Callers holding a role checked
 * by administers see and may revoke every token in the workspace, while others see only tokens
 * whose userId matches their own id and may revoke only tokens they own. WorkspaceApiTokenService
 * generates, looks up and revokes the tokens. The full raw token appears only in the create
 * response, and listing exposes just tokenPrefix.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.RoleType;
import com.eldanix.model.WorkspaceApiToken;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.security.WorkspaceApiTokenFilter;
import com.eldanix.service.AccessManager;
import com.eldanix.service.WorkspaceApiTokenService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@RequestMapping("/v1/workspaces/{workspaceId}/api-tokens")
@PreAuthorize("isAuthenticated()")
public class WorkspaceApiTokenController {

    private final WorkspaceApiTokenService tokenService;
    private final AccessManager accessManager;

    public WorkspaceApiTokenController(WorkspaceApiTokenService tokenService,
                                       AccessManager accessManager) {
        this.tokenService = tokenService;
        this.accessManager = accessManager;
    }

    @PostMapping
    public ResponseEntity<Map<String, Object>> createToken(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID workspaceId,
            @RequestBody CreateTokenRequest body) {

        // VIEW is checked first, so a caller without any workspace access gets ERR_FORBIDDEN
        // before the requested scopes are looked at.
        if (!accessManager.hasPermission(
                user.getId().toString(), workspaceId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
                    Map.of("success", false, "error", "ERR_FORBIDDEN"));
        }

        // Only write-capable scopes need EDIT, so a member with VIEW alone can still create a
        // token whose scopes allowsWriting rejects.
        if (WorkspaceApiTokenFilter.allowsWriting(body.scopes()) && !accessManager.hasPermission(
                user.getId().toString(), workspaceId, AccessRight.EDIT)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
                    Map.of("success", false, "error", "WRITE_SCOPE_REQUIRES_EDIT_ACCESS"));
        }

        WorkspaceApiTokenService.CreateTokenResult result;
        try {
            // The service receives expiresInDays unchanged, even when it is null. An
            // IllegalArgumentException from the service becomes a 400 whose error field is the
            // exception message.
            result = tokenService.generateToken(
                    workspaceId, user.getId(), body.name(), body.scopes(), body.expiresInDays());
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.badRequest().body(
                    Map.of("success", false, "error", ex.getMessage()));
        }

        WorkspaceApiToken entity = result.entity();

        // A LinkedHashMap keeps the JSON keys in the order they are put, with id first and
        // expiresAt last.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("id", entity.getId().toString());
        response.put("token", result.rawToken());
        response.put("name", entity.getName());
        response.put("scopes", entity.getScopes());
        response.put("createdAt", entity.getCreatedAt());
        response.put("expiresAt", entity.getExpiresAt());

        return ResponseEntity.ok(response);
    }

    @GetMapping
    public ResponseEntity<List<Map<String, Object>>> listTokens(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID workspaceId) {

        if (!accessManager.hasPermission(
                user.getId().toString(), workspaceId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        // Callers who pass administers get every token in the workspace. Anyone else gets
        // listOwnTokens filtered by their own id.
        List<WorkspaceApiToken> tokens = administers(user, workspaceId)
                ? tokenService.listTokens(workspaceId)
                : tokenService.listOwnTokens(workspaceId, user.getId());

        // Build the response with LinkedHashMaps, not Map.of — userId, expiresAt and lastUsedAt
        // may be null and Map.of rejects null values.
        List<Map<String, Object>> result = tokens.stream().map(t -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", t.getId().toString());
            m.put("name", t.getName());
            m.put("tokenPrefix", t.getTokenPrefix());
            m.put("scopes", t.getScopes());
            m.put("userId", t.getUserId() != null ? t.getUserId().toString() : null);
            // A token with no userId is never marked own, even for an administrator.
            m.put("own", t.getUserId() != null && t.getUserId().equals(user.getId()));
            m.put("createdAt", t.getCreatedAt());
            m.put("expiresAt", t.getExpiresAt());
            m.put("lastUsedAt", t.getLastUsedAt());
            return m;
        }).toList();

        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/{tokenId}")
    public ResponseEntity<Void> revokeToken(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID workspaceId,
            @PathVariable UUID tokenId) {

        if (!accessManager.hasPermission(
                user.getId().toString(), workspaceId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        // An empty result, meaning no owner was found for this token id within this workspace,
        // gives 404 before any ownership rule is applied.
        Optional<UUID> owner = tokenService.ownerOf(tokenId, workspaceId);
        if (owner.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        // The owner may always revoke their own token. Anyone else must pass administers,
        // otherwise the response is 403.
        if (!owner.get().equals(user.getId()) && !administers(user, workspaceId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        // If the service reports that nothing was revoked even after the ownership check passed,
        // the response is still 404.
        boolean revoked = tokenService.revokeToken(tokenId, workspaceId);
        if (!revoked) {
            return ResponseEntity.notFound().build();
        }

        return ResponseEntity.noContent().build();
    }

    /**
     * True when the caller holds any of mO, mSO or mA in the workspace. Both listing and
     * revocation use it to choose between all tokens and the caller's own.
     */
    private boolean administers(UserPrincipal user, UUID workspaceId) {
        return accessManager.hasAnyRole(user.getId().toString(), workspaceId,
                Set.of(RoleType.mO, RoleType.mSO, RoleType.mA));
    }

    /**
     * Create body. scopes is a single string given as is both to allowsWriting and to the service,
     * and expiresInDays is a nullable Integer.
     */
    public record CreateTokenRequest(
            String name,
            String scopes,
            Integer expiresInDays
    ) {}
}
