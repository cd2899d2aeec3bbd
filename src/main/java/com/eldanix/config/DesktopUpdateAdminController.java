/*
 * Serves admin-only desktop-update endpoints under the server profile: list releases, create or
 * update a release, and list update events, each delegating to DesktopUpdateService. Each handler
 * checks the request's JWT claims before doing anything else and answers 401 in plain text for
 * non-admins.
 */
package com.eldanix.config;

import com.eldanix.dto.desktopupdate.DesktopReleaseUpsertRequest;
import com.eldanix.service.DesktopUpdateService;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/data/auth/admin/api/desktop-updates")
@Profile("server")
@RequiredArgsConstructor
public class DesktopUpdateAdminController {
    private final DesktopUpdateService desktopUpdateService;

    @GetMapping("/releases")
    public ResponseEntity<?> listReleases(
            HttpServletRequest request,
            @RequestParam(name = "limit", defaultValue = "50") int limit) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        return ResponseEntity.ok(desktopUpdateService.listReleases(limit));
    }

    @PutMapping("/releases")
    public ResponseEntity<?> upsertRelease(HttpServletRequest request, @RequestBody DesktopReleaseUpsertRequest payload) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        // A null body and an IllegalArgumentException from the service both give 400 with the
        // INVALID_PAYLOAD code; any other exception propagates out of the handler.
        if (payload == null) {
            return ResponseEntity.badRequest().body(error("INVALID_PAYLOAD", "Payload is required"));
        }
        try {
            return ResponseEntity.ok(desktopUpdateService.upsertRelease(payload));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(error("INVALID_PAYLOAD", e.getMessage()));
        }
    }

    @GetMapping("/events")
    public ResponseEntity<?> listEvents(
            HttpServletRequest request,
            @RequestParam(name = "limit", defaultValue = "100") int limit,
            @RequestParam(name = "deviceId", required = false) String deviceId) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        // deviceId is passed as null when absent; the default limit is 100 here but 50 for
        // releases.
        return ResponseEntity.ok(desktopUpdateService.listEvents(limit, deviceId));
    }

    private boolean isAdmin(HttpServletRequest request) {
        // Admin means the claims request attribute is present and its subject is exactly admin; a
        // missing attribute counts as unauthorized.
        Claims claims = (Claims) request.getAttribute("claims");
        return claims != null && "admin".equals(claims.getSubject());
    }

    /**
     * Unlike error(), this body is plain text rather than the ok/code/message map.
     */
    private ResponseEntity<String> unauthorizedResponse() {
        return ResponseEntity.status(401).body("Unauthorized access");
    }

    private Map<String, Object> error(String code, String message) {
        // LinkedHashMap keeps ok, code and message in that order in the serialized JSON.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("ok", false);
        payload.put("code", code);
        payload.put("message", message);
        return payload;
    }
}
