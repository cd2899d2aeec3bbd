/*
 * Handles OpenAI-style chat completion requests: each request is tied to an installation through
 * its bearer token, and the raw body goes to AiGateService.complete. The token is resolved first,
 * and a missing or unrecognised token returns a JSON 401 without calling complete. The optional
 * workspace header is parsed leniently into a UUID or null. The service's status and body are
 * returned as-is with a JSON content type. The controller is not registered under the "desktop"
 * profile.
 */
package com.eldanix.aigate;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Публичный OpenAI-совместимый endpoint шлюза: установка ходит сюда со своим токеном.
 */
@RestController
@RequestMapping("/v1/ai-gate")
@Profile("!desktop")
public class AiGateController {

    private final AiGateService gate;

    public AiGateController(AiGateService gate) {
        this.gate = gate;
    }

    /**
     * Принимает запрос в формате OpenAI chat completions; без признанного токена — 401.
     */
    @PostMapping(value = "/chat/completions",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(
            summary = "Вычисления для установки",
            description = "Совместимо с OpenAI. Узел ходит сюда своим токеном; провайдера и наш ключ "
                    + "видит только шлюз. Считает токены и списывает с пакета установки."
    )
    public ResponseEntity<String> completions(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "X-Layers-Workspace", required = false) String workspaceId,
            @RequestBody String body) {
        // An absent header yields a null token, which is still passed to byToken.
        String token = bearer(authorization);
        AiGateInstallation installation = gate.byToken(token).orElse(null);
        if (installation == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body("{\"error\":{\"code\":\"AI_GATE_UNAUTHORIZED\",\"message\":\"Токен установки не признан\"}}");
        }
        // The controller never inspects the answer, so every non-401 status and error body comes
        // from the service.
        AiGateService.Answer answer = gate.complete(installation, body, uuidOrNull(workspaceId));
        return ResponseEntity.status(answer.status())
                .contentType(MediaType.APPLICATION_JSON)
                .body(answer.body());
    }

    private static String bearer(String authorization) {
        if (authorization == null) {
            return null;
        }
        String value = authorization.trim();
        // The "Bearer " prefix is matched case-insensitively: "bearer abc" gives "abc". A header
        // without the prefix is used whole as the token, so "abc" also gives "abc".
        return value.regionMatches(true, 0, "Bearer ", 0, 7) ? value.substring(7).trim() : value;
    }

    private static UUID uuidOrNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // A malformed workspace header is treated like an absent one rather than failing the
            // request.
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
