/*
 * Serves workspace AI readiness over GET /v1/ai/readiness, except under the desktop profile. A
 * request with no current user gets 403. Otherwise the membership guard runs first, then
 * AiReadiness.forWorkspace, and the result is flattened into a small map body.
 */
package com.eldanix.ai.registry;

import com.eldanix.ai.assistant.AssistantWorkspaceGuard;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Готовность ИИ для пользователя пространства.
 */
@RestController
@Profile("!desktop")
@RequestMapping("/v1/ai/readiness")
public class AiReadinessController {

    private final AiReadiness readiness;
    private final AssistantWorkspaceGuard guard;

    public AiReadinessController(AiReadiness readiness, AssistantWorkspaceGuard guard) {
        this.readiness = readiness;
        this.guard = guard;
    }

    /** Готовность ИИ для пространства; 403 без пользователя. */
    @GetMapping
    @Operation(summary = "Состояние функций ИИ для пространства")
    public ResponseEntity<?> forWorkspace(@RequestParam UUID workspaceId,
                                          @CurrentUser UserPrincipal currentUser) {
        // This check must come before the guard call, which reads currentUser.getId().
        if (currentUser == null) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        // The membership check runs before any readiness data is read for the workspace.
        guard.requireMember(currentUser.getId(), workspaceId);
        WorkspaceReadiness view = readiness.forWorkspace(workspaceId, currentUser.getId());
        // LinkedHashMap keeps insertion order, so the response keys come out as features,
        // modelChoice, premiumAllowed.
        Map<String, Object> body = new LinkedHashMap<>();
        // The feature map goes through AiFeatureNames.of before serialisation, not as the raw
        // EnumMap.
        body.put("features", AiFeatureNames.of(view.features()));
        body.put("modelChoice", view.modelChoice());
        body.put("premiumAllowed", view.premiumAllowed());
        return ResponseEntity.ok(body);
    }
}
