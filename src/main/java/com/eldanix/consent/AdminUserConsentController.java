/*
 * Serves admins one user's full consent journal, pairing each row with the archived wording found
 * by its type, language and version. The bean is registered only under the server Spring profile.
 */
package com.eldanix.consent;

import com.eldanix.appstore.RequireAdmin;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read-only admin export of one user's consent history, with the archived wording behind each row
 * ({@code null} when no snapshot was stored for it).
 */
@Profile("server")
@RequireAdmin
@RestController
@RequestMapping("/data/auth/admin/api/user-consents")
public class AdminUserConsentController {

    private final ConsentService consentService;

    public AdminUserConsentController(ConsentService consentService) {
        this.consentService = consentService;
    }

    @Operation(summary = "Выгрузка согласий пользователя")
    @GetMapping("/{userId}")
    public ResponseEntity<Object> consentsOf(@PathVariable UUID userId) {
        // Rows arrive oldest first from historyFor. Each row then makes one more repository
        // lookup, so a long journal costs that many extra queries.
        List<Map<String, Object>> items = consentService.historyFor(userId).stream().map(consent -> {
            // LinkedHashMap is used because documentText may be null, which Map.of rejects. It
            // also keeps consent ahead of documentText in the output.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("consent", UserConsentResponse.from(consent));
            // This is empty when the row lacks a language or version, or when no snapshot matches.
            // The archivist skips keys that already exist, so rows sharing a key share one text.
            row.put("documentText", consentService.documentBehind(consent)
                    .map(ConsentDocument::getContent)
                    .orElse(null));
            return row;
        }).toList();
        // An unknown userId yields an empty list with count 0 and status 200, not a 404.
        return ResponseEntity.ok(Map.of("userId", userId, "consents", items, "count", items.size()));
    }
}
