/*
 * Serves the signed-in user's replies over HTTP. GET calls PublicShareService.repliesFor and marks
 * the response no-store; POST /seen calls markRepliesSeen and returns its result under the key
 * "seen". Both pass the user's id, or null when no principal is resolved. The bean exists only
 * under the server profile and when layers.public-share.enabled is true.
 */
package com.eldanix.publicshare;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Ответы получателей на ссылки «Отправить».
 *
 * Список ответов отдаётся с {@code Cache-Control: no-store}.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.public-share.enabled", havingValue = "true")
@RequestMapping("/v1/share-replies")
@Tag(name = "Share replies", description = "Ответы получателей на ссылки «Отправить»")
public class ShareRepliesController {

    private final PublicShareService service;

    public ShareRepliesController(PublicShareService service) {
        this.service = service;
    }

    /** Ответы, пришедшие на ссылки пользователя, свежие сверху. */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Ответы получателей, свежие сверху")
    public ResponseEntity<Object> list(@Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        try {
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .body(service.repliesFor(user == null ? null : user.getId()));
        } catch (PublicShareService.Rejected e) {
            // A Rejected from the service becomes its own HTTP status with an {"error": code} body
            // instead of an exception response.
            return ResponseEntity.status(e.status).body(Map.of("error", e.code));
        }
    }

    /** Отмечает все ответы просмотренными, не трогая сами ответы. */
    @PostMapping("/seen")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> seen(@Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        try {
            // Map.of rejects null values, so a null result from markRepliesSeen would throw here
            // rather than return a body.
            return ResponseEntity.ok(Map.of("seen",
                    service.markRepliesSeen(user == null ? null : user.getId())));
        } catch (PublicShareService.Rejected e) {
            return ResponseEntity.status(e.status).body(Map.of("error", e.code));
        }
    }
}
