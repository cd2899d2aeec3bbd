/*
 * Exposes the minutes-share service under /v1. It has four sender endpoints per recording that
 * require authentication, and four recipient endpoints keyed by a token in the path. Every handler
 * passes its work as a supplier to call, which returns the result with status 200 and turns a
 * Rejected exception into that exception's status and code. It exists only under the server
 * profile when the same two properties as the share configuration are both true.
 */
package com.eldanix.meetingshare;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Authenticated endpoints to send the final Meeting Minutes, plus the PUBLIC recipient endpoints
 * authorising on the token in the path.
 */
@RestController
@RequestMapping("/v1")
@Profile("server")
@ConditionalOnProperty(name = {"layers.meeting-minutes-share.enabled", "layers.reminders.enabled"}, havingValue = "true")
public class MeetingMinutesShareController {

    private final MeetingMinutesShareService service;

    public MeetingMinutesShareController(MeetingMinutesShareService service) {
        this.service = service;
    }

    // ── authenticated sender ──────────────────────────────────────────────

    @GetMapping("/meeting-recordings/{recordingId}/minutes-shares")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> list(@PathVariable UUID recordingId, @CurrentUser UserPrincipal user) {
        return call(() -> service.list(recordingId, user.getId()));
    }

    @PostMapping("/meeting-recordings/{recordingId}/minutes-shares")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> send(@PathVariable UUID recordingId,
                                  @RequestBody MeetingMinutesShareService.SendRequest request,
                                  @CurrentUser UserPrincipal user) {
        return call(() -> service.send(recordingId, user.getId(), request));
    }

    @GetMapping("/meeting-recordings/{recordingId}/minutes-auto-share")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> autoShare(@PathVariable UUID recordingId, @CurrentUser UserPrincipal user) {
        return call(() -> service.autoShareState(recordingId, user.getId()));
    }

    @PutMapping("/meeting-recordings/{recordingId}/minutes-auto-share")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> setAutoShare(@PathVariable UUID recordingId,
                                          @RequestBody Map<String, Object> body,
                                          @CurrentUser UserPrincipal user) {
        // A null body or a missing key leaves this null, which fails the check below.
        Object enabled = body == null ? null : body.get("enabled");
        // Only a JSON boolean passes. A string such as "true" or a number such as 1 gets a 400
        // with this code, and the service is not called.
        if (!(enabled instanceof Boolean flag)) {
            return ResponseEntity.badRequest().body(Map.of("code", "MEETING_MINUTES_AUTO_SHARE_INVALID"));
        }
        return call(() -> service.setAutoShare(recordingId, user.getId(), flag));
    }

    // ── public recipient endpoints (token in path) ────────────────────────

    @GetMapping("/public/meeting-minutes/{token}")
    public ResponseEntity<?> open(@PathVariable String token) {
        // There is no authentication requirement here, so the path token is the only thing the
        // service receives to identify the share.
        return call(() -> service.open(token));
    }

    @PostMapping("/public/meeting-minutes/{token}/tasks/{candidateId}")
    public ResponseEntity<?> respond(@PathVariable String token, @PathVariable UUID candidateId,
                                     @RequestBody MeetingMinutesShareService.FeedbackRequest request) {
        return call(() -> service.respond(token, candidateId, request));
    }

    @PostMapping("/public/meeting-minutes/{token}/unsubscribe")
    public ResponseEntity<?> unsubscribe(@PathVariable String token) {
        // unsubscribe returns nothing, so a fixed ok body is supplied for the 200 response.
        return call(() -> {
            service.unsubscribe(token);
            return Map.of("ok", true);
        });
    }

    /**
     * Recipient signup for a shared meeting; the caller may be anonymous, in which case the
     * service receives a null user id.
     */
    @PostMapping("/public/meeting-minutes/{token}/recipient-signup")
    public ResponseEntity<?> recipientSignup(@PathVariable String token,
                                             @AuthenticationPrincipal UserPrincipal user) {
        // Same fixed body as unsubscribe. Any Rejected thrown by the signup still maps to its own
        // status.
        return call(() -> {
            service.recipientSignup(token, user == null ? null : user.getId());
            return Map.of("ok", true);
        });
    }

    // Only Rejected is translated here. Any other exception propagates to Spring's usual error
    // handling.
    private static ResponseEntity<?> call(Supplier<Object> action) {
        try {
            return ResponseEntity.ok(action.get());
        } catch (MeetingMinutesShareService.Rejected r) {
            // For example, a Rejected with status 409 and code C produces a 409 response whose
            // body is {"code": C}.
            return ResponseEntity.status(r.status).body(Map.of("code", r.code));
        }
    }
}
