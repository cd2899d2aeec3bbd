/*
 * Serves the current user's four privacy doors over HTTP. GET reads them through the service's
 * viewFor. PUT parses each optional field into a PrivacyAudience and passes the four values to the
 * service's update. Both replies are built by dto, which adds the list of allowed values. A
 * missing or blank field reaches the service as null, which leaves that door unchanged.
 */
package com.eldanix.privacy;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * «Мои настройки приватности»: указывает, кому доступны двери приватности.
 *
 * <pre>
 * GET /v1/me/privacy -> { "whoCanDm": "CONTACTS_AND_COLLEAGUES", "options": [...] }
 * PUT /v1/me/privacy  body { "whoCanDm": "NOBODY" }
 * </pre>
 */
@RestController
@RequestMapping("/v1/me/privacy")
public class UserPrivacyController {

    private final UserPrivacyService service;

    public UserPrivacyController(UserPrivacyService service) {
        this.service = service;
    }

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Мои настройки приватности")
    public ResponseEntity<Object> mine(@CurrentUser UserPrincipal currentUser) {
        // viewFor returns a default object when no row exists, so dto always has settings to read.
        return ResponseEntity.ok(dto(service.viewFor(currentUser.getId())));
    }

    @PutMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Изменить настройки приватности (передавать только меняемые двери)")
    public ResponseEntity<Object> update(@RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
        PrivacyAudience dm;
        PrivacyAudience call;
        PrivacyAudience group;
        PrivacyAudience story;
        // All four fields are parsed before the service is called, so one bad value rejects the
        // whole request and nothing is saved.
        try {
            dm = parse(body.get("whoCanDm"));
            call = parse(body.get("whoCanCall"));
            group = parse(body.get("whoCanAddToGroups"));
            story = parse(body.get("whoCanSeeStories"));
        } catch (IllegalArgumentException bad) {
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false, "errorCode", "ERR_VALIDATION",
                    "message", "недопустимое значение; допустимы: " + allowed()));
        }
        // A body with no known fields passes four nulls, and the service still saves the row with
        // a new updatedAt.
        return ResponseEntity.ok(dto(service.update(currentUser.getId(), dm, call, group, story)));
    }

    private static PrivacyAudience parse(Object raw) {
        // Null and blank both mean "leave unchanged".
        if (raw == null) return null;
        String v = String.valueOf(raw).trim();
        // Matching ignores case, so "nobody" maps to NOBODY. An unknown name makes valueOf throw
        // IllegalArgumentException, which update turns into a 400 reply. A non-string such as 5
        // becomes "5" and fails the same way.
        return v.isEmpty() ? null : PrivacyAudience.valueOf(v.toUpperCase());
    }

    private static List<String> allowed() {
        // Names come in enum declaration order: EVERYONE, CONTACTS_AND_COLLEAGUES, CONTACTS,
        // NOBODY.
        return Arrays.stream(PrivacyAudience.values()).map(Enum::name).toList();
    }

    private static Map<String, Object> dto(UserPrivacySettings s) {
        // LinkedHashMap keeps the JSON keys in insertion order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("whoCanDm", s.getWhoCanDm().name());
        out.put("whoCanCall", s.getWhoCanCall().name());
        out.put("whoCanAddToGroups", s.getWhoCanAddToGroups().name());
        out.put("whoCanSeeStories", s.getWhoCanSeeStories().name());
        out.put("options", allowed());
        return out;
    }
}
