/*
 * Each user's AI profile is exposed here: the caller can read it and set or clear their own OpenAI
 * and MCP keys, and an admin can set another user's privileged flag. Every handler converts the
 * service's UserAiProfile through toDto. Responses therefore carry only the privileged flag and
 * whether each key is present, never the key values. Each handler catches its own exceptions. In
 * the two update handlers, IllegalArgumentException becomes a 400 carrying its message, and
 * anything else becomes a 500 with a fixed message.
 */
package com.eldanix.controller;

import com.eldanix.dto.user.UserAiProfileAdminUpdateRequestDTO;
import com.eldanix.dto.user.UserAiProfileDTO;
import com.eldanix.dto.user.UserAiProfileUpdateRequestDTO;
import com.eldanix.model.UserAiProfile;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.UserAiProfileService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints to configure per-user privileges and BYO API keys.
 *
 * @see UserAiProfileService
 */
@RestController
@RequestMapping("/v1/users")
@RequiredArgsConstructor
public class UserAiProfileController {

    private final UserAiProfileService aiProfileService;

    @GetMapping("/me/ai-profile")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get current user's AI profile", description = "Returns flags + booleans; does not expose secret values.")
    public ResponseEntity<?> getMyProfile(@CurrentUser UserPrincipal currentUser) {
        try {
            // A user with no stored profile yields null here, which toDto turns into an all-false
            // DTO, so a first read answers 200 rather than 404.
            var p = aiProfileService.find(currentUser.getId()).orElse(null);
            return ResponseEntity.ok(toDto(p));
        } catch (Exception e) {
            // Any failure gives a fixed 500 message; the exception text is not returned.
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error reading AI profile", "ERR_AI_PROFILE"));
        }
    }

    @PutMapping(value = "/me/ai-profile", consumes = "application/json")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Update current user's AI profile", description = "Stores BYO OpenAI key and/or MCP secret. Send null/blank to clear.")
    public ResponseEntity<?> updateMyProfile(
            @RequestBody UserAiProfileUpdateRequestDTO req,
            @CurrentUser UserPrincipal currentUser
    ) {
        try {
            // A null body sends both keys as null, the same as a body with both fields absent.
            // updateOwn decides what null or blank does to a stored key.
            String openAiKey = req == null ? null : req.getOpenAiApiKey();
            String mcpKey = req == null ? null : req.getMcpSecretKey();
            var p = aiProfileService.updateOwn(currentUser.getId(), openAiKey, mcpKey);
            return ResponseEntity.ok(toDto(p));
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException exposes its message to the client. This catch must
            // precede the Exception catch, because Java rejects a subclass catch placed after its
            // superclass.
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error updating AI profile", "ERR_AI_PROFILE_UPDATE"));
        }
    }

    @PutMapping(value = "/{userId}/ai-profile", consumes = "application/json")
    @PreAuthorize("hasRole('ADMIN')")
    @Operation(summary = "Admin: update AI profile flags", description = "Currently supports setting privileged=true/false.")
    public ResponseEntity<?> adminUpdate(
            @PathVariable UUID userId,
            @RequestBody UserAiProfileAdminUpdateRequestDTO req
    ) {
        try {
            // A null body counts as privileged=false, so an empty request revokes the flag instead
            // of failing.
            boolean privileged = req != null && req.isPrivileged();
            // The target is the path userId, not the caller; only the hasRole('ADMIN') check
            // restricts who may do this.
            var p = aiProfileService.setPrivileged(userId, privileged);
            return ResponseEntity.ok(toDto(p));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Error updating AI profile", "ERR_AI_PROFILE_ADMIN"));
        }
    }

    /**
     * Builds the public DTO with arguments in the order privileged, hasOpenAiKey, hasMcpKey.
     */
    private static UserAiProfileDTO toDto(UserAiProfile p) {
        if (p == null) {
            return new UserAiProfileDTO(false, false, false);
        }
        // A key counts as present only if it has a non-whitespace character: e.g. "abc" gives
        // true, while "" or "   " gives false. The trim before isBlank does not change the
        // outcome.
        boolean hasOpenAiKey = p.getOpenAiApiKey() != null && !p.getOpenAiApiKey().trim().isBlank();
        boolean hasMcpKey = p.getMcpSecretKey() != null && !p.getMcpSecretKey().trim().isBlank();
        return new UserAiProfileDTO(p.isPrivileged(), hasOpenAiKey, hasMcpKey);
    }
}
