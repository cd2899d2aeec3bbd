/*
 * Lets an admin read and change the per-message chat attachment limits, active under the server
 * profile. GET returns the values from the bound properties object plus two unlimited flags. PUT
 * validates the body, writes any limit it provides to the external property store, and then
 * refreshes the configuration context. It rebuilds and returns the same body afterwards. Access
 * requires claims whose subject is exactly admin.
 */
package com.eldanix.config;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/data/auth/admin/api/chat-attachments")
@RequiredArgsConstructor
@Profile("server")
public class ChatAttachmentAdminController {
    /**
     * Both fields are optional: a null field leaves that limit unchanged. 0 passes validation, and
     * the error messages describe it as unlimited.
     */
    public record LimitsRequest(
            Long maxBytesPerMessage,
            Integer maxAttachmentsPerMessage
    ) {
    }

    private static final String KEY_MAX_BYTES = "layers.chat.attachments.max-bytes-per-message";
    private static final String KEY_MAX_COUNT = "layers.chat.attachments.max-attachments-per-message";

    private final ChatAttachmentProperties properties;
    private final AdminExternalPropertiesService externalProperties;
    /**
     * The refresher is selected by bean name; refresh() reloads the environment so the stored
     * values can reach the properties object.
     */
    @Qualifier("configDataContextRefresher")
    private final ContextRefresher contextRefresher;

    @GetMapping
    public ResponseEntity<?> current(HttpServletRequest request) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        return ResponseEntity.ok(body());
    }

    @PutMapping
    public ResponseEntity<?> update(HttpServletRequest request,
                                    @RequestBody LimitsRequest payload) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        if (payload == null) {
            return ResponseEntity.badRequest().body(error("INVALID_PAYLOAD", "Payload is required"));
        }
        // Both fields are validated before anything is written, so an invalid second field never
        // leaves the first one half-applied.
        if (payload.maxBytesPerMessage() != null && payload.maxBytesPerMessage() < 0) {
            return ResponseEntity.badRequest().body(error("INVALID_LIMIT",
                    "maxBytesPerMessage must be >= 0 (0 means unlimited)"));
        }
        if (payload.maxAttachmentsPerMessage() != null && payload.maxAttachmentsPerMessage() < 0) {
            return ResponseEntity.badRequest().body(error("INVALID_LIMIT",
                    "maxAttachmentsPerMessage must be >= 0 (0 means unlimited)"));
        }

        if (payload.maxBytesPerMessage() != null) {
            externalProperties.update(KEY_MAX_BYTES, Long.toString(payload.maxBytesPerMessage()));
        }
        if (payload.maxAttachmentsPerMessage() != null) {
            externalProperties.update(KEY_MAX_COUNT, Integer.toString(payload.maxAttachmentsPerMessage()));
        }
        // Refresh runs once, after both writes, and the response is then built from the refreshed
        // properties.
        contextRefresher.refresh();
        return ResponseEntity.ok(body());
    }

    private Map<String, Object> body() {
        // Copies the contract map so the two unlimited flags can be added without changing what
        // asContract returned.
        Map<String, Object> row = new LinkedHashMap<>(properties.asContract());
        row.put("bytesUnlimited", properties.isUnlimitedBytes());
        row.put("countUnlimited", properties.isUnlimitedCount());
        return row;
    }

    private boolean isAdmin(HttpServletRequest request) {
        Claims claims = (Claims) request.getAttribute("claims");
        // This check differs from the sync admin controller's: it requires the subject to equal
        // lowercase admin exactly, rather than checking a typ claim.
        return claims != null && "admin".equals(claims.getSubject());
    }

    private ResponseEntity<String> unauthorizedResponse() {
        return ResponseEntity.status(401).body("Unauthorized access");
    }

    /**
     * Error bodies carry ok=false, a machine-readable code and a readable message.
     */
    private Map<String, Object> error(String code, String message) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("ok", false);
        payload.put("code", code);
        payload.put("message", message);
        return payload;
    }
}
