package com.eldanix.desktop.editor;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Local-file editor checkout endpoints. A checkout binds an editor session to the local flat file; a
 * save lands on {@code changed}, which enqueues the upload of the single attachment.
 * Failures map to 404 for a missing attachment and 409 otherwise.
 */
@Profile("desktop")
@RestController
@RequestMapping("/desktop/editors")
@RequiredArgsConstructor
@Hidden
public class DesktopEditorsController {

    private final DesktopEditorCheckoutService checkoutService;
    private final DesktopEditorSessionService sessionService;

    /** Checks out the local flat file for an editor session. */
    @PostMapping("/{attachmentId}/checkout")
    public ResponseEntity<?> checkout(@PathVariable UUID attachmentId,
                                      @RequestParam(value = "serverUrl", required = false) String serverUrl) {
        // Only EditorCheckoutException is mapped here; any other exception propagates to Spring's
        // default handling.
        try {
            return ResponseEntity.ok(checkoutService.checkout(serverUrl, attachmentId));
        } catch (EditorCheckoutException e) {
            return failure(e);
        }
    }

    /** Editor save → enqueues the replace of the server copy with the local file. */
    @PostMapping("/{attachmentId}/changed")
    public ResponseEntity<?> changed(@PathVariable UUID attachmentId,
                                     @RequestParam(value = "serverUrl", required = false) String serverUrl) {
        try {
            // A replace that was not enqueued is still 200; the body's queued flag carries that
            // outcome.
            return ResponseEntity.ok(checkoutService.markChanged(serverUrl, attachmentId));
        } catch (EditorCheckoutException e) {
            return failure(e);
        }
    }

    /** Releases a checkout. */
    @DeleteMapping("/{attachmentId}/checkout")
    public ResponseEntity<Void> release(@PathVariable UUID attachmentId) {
        // 204 when a session existed, 404 otherwise, including a second release of the same
        // checkout.
        return checkoutService.release(attachmentId)
                ? ResponseEntity.noContent().build()
                : ResponseEntity.notFound().build();
    }

    /** Currently-open sessions. */
    @GetMapping("/sessions")
    public ResponseEntity<List<SessionDTO>> sessions() {
        // active() purges expired sessions first. openedAt is the ISO-8601 text of
        // Instant.toString, and lastTouchedAt is not exposed.
        return ResponseEntity.ok(sessionService.active().stream()
                .map(session -> new SessionDTO(session.attachmentId(), session.serverUrl(),
                        session.path().toString(), session.openedAt().toString()))
                .toList());
    }

    private static ResponseEntity<Map<String, String>> failure(EditorCheckoutException e) {
        // Only ATTACHMENT_NOT_FOUND gives 404. NO_SERVER, CONTENT_UNAVAILABLE and LOCAL_FILE_EMPTY
        // all give 409.
        HttpStatus status = e.failure() == EditorCheckoutException.Failure.ATTACHMENT_NOT_FOUND
                ? HttpStatus.NOT_FOUND : HttpStatus.CONFLICT;
        // The body is {"error": <failure enum name>}, so renaming an enum constant changes the API
        // response.
        return ResponseEntity.status(status).body(Map.of("error", e.failure().name()));
    }

    /** Serialized view of an open session. */
    public record SessionDTO(UUID attachmentId, String serverUrl, String path, String openedAt) {
    }
}
