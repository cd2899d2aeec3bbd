package com.eldanix.controller;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.SyncPokeService;
import com.eldanix.sync.SyncDeviceKeyResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Server-Sent Events endpoint for authenticated clients. Each connection is
 * registered with the poke service, which emits a small {@code poke} event
 * when new remote changes are available.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/sync")
@Tag(name = "Sync")
@CrossOrigin(originPatterns = "*", allowCredentials = "true")
@RequiredArgsConstructor
public class SyncStreamController {

    private final SyncPokeService pokeService;

    /**
     * Opens the SSE channel for the current user.
     *
     * @param deviceId optional device UUID. If absent or blank, the
     *                 {@code X-Device-Id} header is used instead. If neither
     *                 yields a valid UUID, a name-based UUID is derived from
     *                 the user id and the key from {@link SyncDeviceKeyResolver}.
     */
    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "SSE channel that emits 'poke' when new remote changes are available")
    public SseEmitter stream(@CurrentUser UserPrincipal principal,
                             @RequestParam(value = "deviceId", required = false) String deviceId,
                             HttpServletRequest request,
                             HttpServletResponse response) {
        UUID userId = principal.getId();

        UUID resolvedDevice = null;
        String rawId = (deviceId != null && !deviceId.isBlank()) ? deviceId.trim() : null;
        if (rawId == null || rawId.isBlank()) {
            String headerValue = request.getHeader("X-Device-Id");
            if (headerValue != null && !headerValue.isBlank()) {
                rawId = headerValue.trim();
            }
        }
        if (rawId != null && !rawId.isBlank()) {
            try {
                resolvedDevice = UUID.fromString(rawId);
            } catch (IllegalArgumentException ignored) {
                // Falls through to synthetic UUID below.
            }
        }
        if (resolvedDevice == null) {
            String deviceKey = SyncDeviceKeyResolver.resolveDeviceKey(request);
            String seed = userId.toString() + "|" + deviceKey;
            resolvedDevice = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
        }

        // Disable caching and proxy buffering so events are delivered immediately.
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("X-Accel-Buffering", "no");

        return pokeService.register(userId, resolvedDevice);
    }
}
