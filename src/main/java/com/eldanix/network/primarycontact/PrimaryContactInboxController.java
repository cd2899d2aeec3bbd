package com.eldanix.network.primarycontact;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.network.contact.ContactException;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The owner's inbox of what arrived at the organisation's front doors.
 *
 * <p>Owner-only: every endpoint is checked against {@link NetworkAdminGuard}.
 */
@RestController
@RequestMapping("/v1/network/primary-contacts/inbox")
@RequiredArgsConstructor
public class PrimaryContactInboxController {

    private final PrimaryContactInboundService reception;
    private final NetworkAdminGuard admin;

    @GetMapping
    @Operation(summary = "What arrived at the front doors (owner only)")
    public ResponseEntity<?> list(HttpServletRequest request,
                                  @RequestParam(required = false) String label,
                                  @RequestParam(required = false) String status,
                                  @RequestParam(required = false) String kind) {
        // The admin check comes before any service call, so a non-owner request never reaches the
        // repository.
        if (!admin.isAdmin(request)) return forbidden();
        final List<Map<String, Object>> rows = reception.listInbox(label, status, kind).stream()
                .map(reception::payload)
                .toList();
        // Rows are returned as an unpaged list inside a "messages" wrapper; each goes through
        // payload, the same shape the seen, close and block-sender responses use.
        return ResponseEntity.ok(Map.of("messages", rows));
    }

    /**
     * How much is waiting at the front doors.
     *
     * <p>Its own endpoint rather than a field on the list, so the owner does not have to pull every row to
     * learn whether there is mail.
     */
    @GetMapping("/summary")
    @Operation(summary = "How much is waiting at the front doors (owner only)")
    public ResponseEntity<?> summary(HttpServletRequest request) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(reception.summary());
    }

    @PostMapping("/{messageId}/seen")
    @Operation(summary = "Mark a message seen (owner only)")
    public ResponseEntity<?> seen(HttpServletRequest request, @PathVariable UUID messageId) {
        if (!admin.isAdmin(request)) return forbidden();
        // markSeen returns the updated row, so the response shows its state after the change
        // without a second read.
        return ResponseEntity.ok(Map.of(
                "message", reception.payload(reception.markSeen(messageId, actor(request)))));
    }

    @PostMapping("/{messageId}/close")
    @Operation(summary = "Close a message (owner only)")
    public ResponseEntity<?> close(HttpServletRequest request, @PathVariable UUID messageId) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(Map.of(
                "message", reception.payload(reception.close(messageId, actor(request)))));
    }

    /**
     * Block the sender of an inbound row — future knocks from the same node are quietly refused.
     */
    @PostMapping("/{messageId}/block-sender")
    @Operation(summary = "Block the sender of a message; their future knocks are quietly refused")
    public ResponseEntity<?> blockSender(HttpServletRequest request,
                                            @PathVariable UUID messageId,
                                            @RequestBody(required = false) ReasonBody body) {
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        // A missing body and a body without reason both reach the service as a null reason.
        final PrimaryContactMessage row =
                reception.blockSender(messageId, actor(request), body == null ? null : body.reason());
        return ResponseEntity.ok(Map.of("message", reception.payload(row)));
    }

    /**
     * JSON body for {@link #blockSender}; reason is an optional free-text note.
     */
    public record ReasonBody(String reason) {}

    /** Maps a {@link ContactException} to its HTTP status. */
    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // No default branch: adding a kind to ContactException makes this switch fail to compile
        // until it is mapped.
        final HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        // Map.of rejects null values, hence String.valueOf for a possibly null message.
        return ResponseEntity.status(status).body(Map.of(
                "error", e.getKind().name(),
                "message", String.valueOf(e.getMessage())));
    }

    /**
     * Who did it, as recorded for an owner action: the admin subject of the request.
     */
    private String actor(HttpServletRequest request) {
        // The "admin:" prefix sets owner actions apart from other actors in the recorded trail.
        return "admin:" + admin.subject(request);
    }

    /**
     * This body carries only a message key, with no "error" code.
     */
    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of(
                "message", "Это читает владелец установки"));
    }
}
