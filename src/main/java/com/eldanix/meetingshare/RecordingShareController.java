/*
 * Exposes two HTTP endpoints over RecordingShareService: an authenticated POST that shares a
 * recording as the current user, and a public GET that opens a share by its token. Both run
 * through call, which turns a successful result into 200 and a Rejected exception into its status
 * with a code body.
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1")
@Profile("server")
@ConditionalOnProperty(name = {"layers.meeting-minutes-share.enabled", "layers.reminders.enabled"}, havingValue = "true")
public class RecordingShareController {
    private final RecordingShareService service;
    public RecordingShareController(RecordingShareService service) { this.service = service; }

    @PostMapping("/meeting-recordings/{recordingId}/recording-share")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> share(@PathVariable UUID recordingId, @CurrentUser UserPrincipal user) {
        return call(() -> service.share(recordingId, user.getId()));
    }

    // No PreAuthorize here: access rests on the token in the path alone.
    @GetMapping("/public/recordings/{token}")
    public ResponseEntity<?> open(@PathVariable String token) {
        return call(() -> service.open(token));
    }

    // Only Rejected is mapped, to its status and a body of the form {"code": ...}; any other
    // exception propagates to the framework's error handling.
    private static ResponseEntity<?> call(Supplier<Object> action) {
        try { return ResponseEntity.ok(action.get()); }
        catch (MeetingMinutesShareService.Rejected r) { return ResponseEntity.status(r.status).body(Map.of("code", r.code)); }
    }
}
