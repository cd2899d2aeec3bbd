/*
 * REST endpoints under /v1/web-push that let an authenticated user read the push settings and
 * register or remove a browser push subscription. The bean exists only under the "server" profile,
 * and every method requires authentication. Each handler passes work to WebPushService, using the
 * caller's id from the security principal. The nested records define the validated JSON bodies.
 */
package com.eldanix.webpush;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@RequestMapping("/v1/web-push")
@PreAuthorize("isAuthenticated()")
public class WebPushController {

    private final WebPushService service;

    public WebPushController(WebPushService service) {
        this.service = service;
    }

    @GetMapping("/config")
    public ResponseEntity<Map<String, Object>> config() {
        // no-store stops clients and proxies from caching the reply, so a client sees at once when
        // push is switched on or off or the public key changes.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.publicConfig());
    }

    @PostMapping("/subscriptions")
    public ResponseEntity<Void> subscribe(@CurrentUser UserPrincipal user,
                                          @Valid @RequestBody SubscriptionRequest body) {
        // The owner comes from the principal, never from the body, so a client cannot register a
        // subscription for another user; a successful call answers 204 with no body.
        service.subscribe(user.getId(), body);
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("/subscriptions")
    public ResponseEntity<Void> unsubscribe(@CurrentUser UserPrincipal user,
                                            @Valid @RequestBody UnsubscribeRequest body) {
        // Also answers 204 when nothing matched, because the service ignores unknown endpoints and
        // rows owned by other users.
        service.unsubscribe(user.getId(), body.endpoint());
        return ResponseEntity.noContent().build();
    }

    public record SubscriptionRequest(
            @NotBlank @Size(max = 8192) String endpoint,
            @NotNull @Valid Keys keys,
            Date expirationTime,
            @Size(max = 128) String workspaceRef
    ) {}

    /**
     * Browser-supplied key material, stored unchanged and later handed to the push library to
     * encrypt each payload.
     */
    public record Keys(
            @NotBlank @Size(max = 4096) String p256dh,
            @NotBlank @Size(max = 4096) String auth
    ) {}

    public record UnsubscribeRequest(@NotBlank @Size(max = 8192) String endpoint) {}
}
