/*
 * Admin REST endpoints that list, create or update, and delete feature-flag rules through
 * FeatureFlagService. Every handler first reads the "claims" request attribute and goes on only if
 * its subject is "admin"; otherwise it answers 401 with plain text. Upsert turns null fields into
 * false or empty lists, and reports an IllegalArgumentException from the service as a 400 JSON
 * error.
 */
package com.eldanix.config;

import com.eldanix.service.FeatureFlagService;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Without the "server" profile this bean is not created, and these paths are not mapped.
 */
@Profile("server")
@RestController
@RequestMapping({
        "/data/auth/admin/api/feature-flags"
})
@RequiredArgsConstructor
public class FeatureFlagAdminController {

    private final FeatureFlagService featureFlagService;

    @GetMapping("/rules")
    public ResponseEntity<?> listRules(HttpServletRequest request) {
        if (!isAdmin(request)) return unauthorizedResponse();
        return ResponseEntity.ok(featureFlagService.list());
    }

    @PutMapping("/rules/{key}")
    public ResponseEntity<?> upsertRule(HttpServletRequest request,
                                        @PathVariable String key,
                                        @RequestBody UpsertRequest payload) {
        if (!isAdmin(request)) return unauthorizedResponse();
        if (payload == null) return ResponseEntity.badRequest().body(error("INVALID_PAYLOAD", "Payload is required"));
        // A missing or null enabled field counts as false.
        boolean enabled = Boolean.TRUE.equals(payload.enabled());
        // Null target lists become empty immutable lists, so the service never receives null.
        List<UUID> users = payload.userTargets() == null ? List.of() : payload.userTargets();
        List<UUID> workspaces = payload.workspaceTargets() == null ? List.of() : payload.workspaceTargets();
        try {
            // isAdmin has already required the subject "admin", so here this always returns
            // "admin".
            String updatedBy = adminSubject(request);
            FeatureFlagService.RuleView out = featureFlagService.upsert(key, enabled, users, workspaces, updatedBy);
            return ResponseEntity.ok(out);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException maps to 400; any other exception propagates.
            return ResponseEntity.badRequest().body(error("INVALID_KEY", e.getMessage()));
        }
    }

    @DeleteMapping("/rules/{key}")
    public ResponseEntity<?> deleteRule(HttpServletRequest request, @PathVariable String key) {
        if (!isAdmin(request)) return unauthorizedResponse();
        featureFlagService.delete(key);
        return ResponseEntity.ok(Map.of("ok", true));
    }

    private boolean isAdmin(HttpServletRequest request) {
        // A "claims" attribute of another type throws ClassCastException here.
        Claims claims = (Claims) request.getAttribute("claims");
        return claims != null && "admin".equals(claims.getSubject());
    }

    private String adminSubject(HttpServletRequest request) {
        Claims claims = (Claims) request.getAttribute("claims");
        return claims == null ? "admin" : claims.getSubject();
    }

    private ResponseEntity<String> unauthorizedResponse() {
        // A plain string body, unlike the JSON map that error builds.
        return ResponseEntity.status(401).body("Unauthorized access");
    }

    private Map<String, Object> error(String code, String message) {
        // LinkedHashMap keeps insertion order, so the JSON lists ok, code, then message.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("ok", false);
        payload.put("code", code);
        payload.put("message", message);
        return payload;
    }

    public record UpsertRequest(Boolean enabled, List<UUID> userTargets, List<UUID> workspaceTargets) {}
}
