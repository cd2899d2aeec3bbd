package com.eldanix.ai.registry;

import com.eldanix.payload.response.ApiErrorResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Node-wide AI feature switches of the operator's admin API. A feature off on the node is off in every workspace.
 */
@RestController
@Profile("server")
@RequestMapping("/data/auth/admin/api/ai/features")
public class AiNodeFeaturesAdminController {

    private final AiFeatureToggles toggles;

    public AiNodeFeaturesAdminController(AiFeatureToggles toggles) {
        this.toggles = toggles;
    }

    @GetMapping
    public ResponseEntity<?> features(HttpServletRequest request) {
        if (request.getAttribute("claims") == null) return unauthorized();
        return ResponseEntity.ok(Map.of("features", toggles.nodeMap()));
    }

    @PutMapping("/{feature}")
    public ResponseEntity<?> setFeature(HttpServletRequest request, @PathVariable String feature,
                                        @RequestBody Map<String, Object> body) {
        if (request.getAttribute("claims") == null) return unauthorized();
        AiFeature known = AiFeature.of(feature).orElse(null);
        if (known == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "неизвестная функция: " + feature));
        }
        toggles.setNode(known, Boolean.parseBoolean(String.valueOf(body.get("enabled"))));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("feature", known.name());
        answer.put("enabled", toggles.nodeEnabled(known));
        return ResponseEntity.ok(answer);
    }

    private static ResponseEntity<?> unauthorized() {
        return ResponseEntity.status(401)
                .body(new ApiErrorResponse(false, "Admin authentication required", "ERR_UNAUTHORIZED"));
    }
}
