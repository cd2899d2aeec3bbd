/*
 * Lets the current user read and change their feature toggles, here a single smart paste flag kept
 * in the user's AI profile. GET reads the flag through the service; PATCH forwards the requested
 * value and returns the flag as saved.
 */
package com.eldanix.controller;

import com.eldanix.dto.user.UserFeaturesDTO;
import com.eldanix.dto.user.UserFeaturesPatchRequestDTO;
import com.eldanix.model.UserAiProfile;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.UserAiProfileService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/me/features")
@RequiredArgsConstructor
@Tag(name = "User Features", description = "Per-user feature toggle endpoints")
public class UserFeaturesController {

    private final UserAiProfileService userAiProfileService;

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get current user's feature toggles")
    public ResponseEntity<UserFeaturesDTO> getMyFeatures(@CurrentUser UserPrincipal currentUser) {
        // The flag is read by user id through the service, not from the principal.
        boolean enabled = userAiProfileService.isSmartPasteEnabled(currentUser.getId());
        return ResponseEntity.ok(new UserFeaturesDTO(enabled));
    }

    @PatchMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Patch current user's feature toggles")
    public ResponseEntity<UserFeaturesDTO> patchMyFeatures(
            @CurrentUser UserPrincipal currentUser,
            @RequestBody(required = false) UserFeaturesPatchRequestDTO req
    ) {
        // Boxed Boolean so an absent body or field reaches the service as null rather than false.
        Boolean enabled = req == null ? null : req.getSmartPasteEnabled();
        UserAiProfile updated = userAiProfileService.patchFeatures(currentUser.getId(), enabled);
        // The response reflects the saved profile, not the request, so the client sees the stored
        // value.
        return ResponseEntity.ok(new UserFeaturesDTO(updated.isSmartPasteEnabled()));
    }
}
