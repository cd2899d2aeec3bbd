/*
 * Reads and updates the signed-in user's consent to meeting voiceprints. Both endpoints return the
 * same body, built from the stored consent and from whether the voiceprint feature is enabled. A
 * withdrawal also erases the user's voiceprints and adds the erased count.
 */
package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.MeetingVoiceprintService;
import com.eldanix.service.VoiceprintConsentService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lets the current user give or withdraw consent to a meeting voiceprint.
 * Withdrawing consent erases the user's stored voiceprints and reports how many were erased.
 */
@RestController
@RequestMapping("/v1/me/voiceprint-consent")
@AllArgsConstructor
@PreAuthorize("isAuthenticated()")
public class VoiceprintConsentController {

    private final VoiceprintConsentService consents;
    private final MeetingVoiceprintService voiceprints;

    @Operation(summary = "Whether I let meetings recognise my voice")
    @GetMapping
    public ResponseEntity<Object> get(@Parameter(hidden = true) @CurrentUser UserPrincipal me) {
        return ResponseEntity.ok(body(me.getId(), null));
    }

    @Operation(summary = "Give or withdraw consent to a meeting voiceprint")
    @PutMapping
    public ResponseEntity<Object> put(@RequestBody(required = false) ConsentRequest request,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal me,
                                      HttpServletRequest http) {
        // accepted is a Boolean so that an absent or null value can be told apart from false; it
        // is refused with 400 rather than treated as a withdrawal.
        if (request == null || request.accepted() == null) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "accepted is required", "ERR_ACCEPTED_REQUIRED"));
        }
        // Consent is recorded before any erasure, so the body built below already shows the new
        // state.
        consents.record(me.getId(), request.accepted(), http);
        // Erasure runs only on withdrawal; when consent is given, erased stays null and its key is
        // left out.
        Integer erased = request.accepted() ? null : Integer.valueOf(voiceprints.eraseForUser(me.getId()));
        return ResponseEntity.ok(body(me.getId(), erased));
    }

    private Map<String, Object> body(UUID userId, Integer erased) {
        // LinkedHashMap keeps the keys in insertion order: available, consented, then erased when
        // present.
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("available", voiceprints.isEnabled());
        dto.put("consented", consents.hasConsent(userId));
        if (erased != null) dto.put("erased", erased);
        return dto;
    }

    public record ConsentRequest(Boolean accepted) {}
}
