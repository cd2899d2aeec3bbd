/*
 * Checks a shared internal token, loosely parses the JSON body of a subscription event into typed
 * arguments, passes them to PaidLicenseService.apply and maps its Outcome onto the HTTP response;
 * the token is checked before the body is read.
 */
package com.eldanix.license.paid;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Внутренний эндпоинт платных подписок: принимает событие подписки (тариф применён/снят) и передаёт его в
 * {@link PaidLicenseService}, который выпускает или отзывает лицензионные ключи.
 *
 * <p>Авторизация: заголовок {@value #TOKEN_HEADER}, совпадающий с {@code infra.services.internal-token}.
 */
@Profile("server")
@RestController
@RequestMapping("/v1/internal/licenses")
public class PaidLicenseController {

    public static final String TOKEN_HEADER = "X-Internal-Admin-Token";

    private final PaidLicenseService service;

    /**
     * The empty default leaves the token blank when the property is unset, so every call then gets
     * 503.
     */
    @Value("${infra.services.internal-token:}")
    private String internalToken;

    public PaidLicenseController(PaidLicenseService service) {
        this.service = service;
    }

    /**
     * Package-private, so code in the same package can set the token without the Spring property.
     */
    void setInternalToken(String token) {
        this.internalToken = token;
    }

    @PostMapping("/paid")
    public ResponseEntity<Map<String, Object>> paid(
            @RequestHeader(value = TOKEN_HEADER, required = false) String token,
            @RequestBody(required = false) Map<String, Object> body) {
        // This runs before the comparison, so a blank configured token can never be matched by a
        // blank header.
        if (internalToken == null || internalToken.isBlank()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("ok", false, "message", "internal token is not configured"));
        }
        // MessageDigest.isEqual compares the byte arrays in time that does not depend on where
        // they first differ.
        if (token == null || !MessageDigest.isEqual(token.getBytes(), internalToken.getBytes())) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("ok", false, "message", "unauthorized"));
        }
        // A missing body becomes an empty map, so every field below resolves to null.
        Map<String, Object> in = body == null ? Map.of() : body;
        UUID workspaceId = null;
        // An absent, non-string or blank workspaceId stays null; only a non-blank malformed value,
        // e.g. "abc", yields 400.
        if (in.get("workspaceId") instanceof String s && !s.isBlank()) {
            try {
                workspaceId = UUID.fromString(s.trim());
            } catch (IllegalArgumentException ex) {
                return ResponseEntity.badRequest().body(Map.of("ok", false, "message", "bad workspaceId"));
            }
        }
        // Any JSON number is truncated to long; a non-number becomes null, which the service
        // treats as "use the default term".
        Long periodEnd = in.get("currentPeriodEnd") instanceof Number n ? n.longValue() : null;
        @SuppressWarnings("unchecked")
        Map<String, Object> device = in.get("device") instanceof Map<?, ?> m ? (Map<String, Object>) m : null;

        // Нестроковые значения полей считаются отсутствующими.
        PaidLicenseService.Outcome out = service.apply(
                workspaceId,
                in.get("plan") instanceof String p ? p : null,
                in.get("customerEmail") instanceof String email ? email : null,
                in.get("subscriptionId") instanceof String sid ? sid : null,
                periodEnd,
                device);

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", out.ok());
        answer.put("message", out.message());
        if (out.keyId() != null) answer.put("keyId", out.keyId());
        if (out.userId() != null) answer.put("userId", out.userId().toString());
        // Every ok=false outcome, such as no user being resolved, is reported as 404; keyId and
        // userId appear only when present.
        return ResponseEntity.status(out.ok() ? HttpStatus.OK : HttpStatus.NOT_FOUND).body(answer);
    }
}
