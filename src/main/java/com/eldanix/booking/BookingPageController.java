package com.eldanix.booking;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.sendlink.SendLinkLoop;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The owner's one-link booking page.
 * Self-service surface at {@code /v1/booking-page}; the service's flag gate makes these paths
 * answer 404 off {@code server.saas} / outside the rollout.
 * {@code PUT /me} publishing the link fires the {@code booking_published} step.
 */
@RestController
@RequestMapping("/v1/booking-page")
@PreAuthorize("isAuthenticated()")
@Profile("server")
public class BookingPageController {

    private final BookingPageService service;
    private final ObjectProvider<SendLinkLoop> loop;

    public BookingPageController(BookingPageService service, ObjectProvider<SendLinkLoop> loop) {
        this.service = service;
        this.loop = loop;
    }

    /** The caller's own booking page (204 No Content when they have none). */
    @GetMapping("/me")
    public ResponseEntity<?> mine(@CurrentUser UserPrincipal user,
                                  @RequestParam java.util.UUID workspaceId) {
        try {
            // An owner without a page gets 204 rather than 404. A 404 from this path means the
            // feature gate refused.
            return service.mine(user.getId(), workspaceId)
                    .<ResponseEntity<?>>map(ResponseEntity::ok)
                    .orElseGet(() -> ResponseEntity.noContent().build());
        } catch (BookingPageService.Rejected e) {
            return refusal(e);
        }
    }

    /** Create or update settings; creates the offering + public code on first save. */
    @PutMapping("/me")
    public ResponseEntity<?> save(@CurrentUser UserPrincipal user,
                                  @RequestBody BookingPageService.Settings settings) {
        try {
            // The save finishes before the funnel call, so a rejected save never records a publish
            // step.
            BookingPageService.Settings saved = service.save(user.getId(), settings);
            // The link is live: record the publish step in the send-link funnel.
            SendLinkLoop funnel = loop.getIfAvailable();
            if (funnel != null) {
                funnel.bookingPublished(user.getId(), saved.code());
            }
            return ResponseEntity.ok(saved);
        } catch (BookingPageService.Rejected e) {
            return refusal(e);
        }
    }

    /** Disable the link; the offering is deactivated too. */
    @DeleteMapping("/me")
    public ResponseEntity<?> disable(@CurrentUser UserPrincipal user) {
        try {
            // With no page the service returns without checking the flag, so this still answers
            // 200 with enabled false.
            service.disable(user.getId());
            return ResponseEntity.ok(Map.of("enabled", false));
        } catch (BookingPageService.Rejected e) {
            return refusal(e);
        }
    }

    /**
     * Maps a service refusal to its HTTP status: 400 for invalid input, 403 for a non-member, 404
     * for the gate or an unknown code. The body carries the refusal code under both keys.
     */
    private static ResponseEntity<?> refusal(BookingPageService.Rejected e) {
        return ResponseEntity.status(e.status())
                .body(java.util.Map.of("code", e.code(), "message", e.code()));
    }
}
