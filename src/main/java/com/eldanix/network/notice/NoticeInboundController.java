package com.eldanix.network.notice;

import com.eldanix.network.contact.ContactException;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * {@code POST /v1/network/notices/{relocation,tombstone}} — how a node learns that another node's
 * endpoint has moved or closed.
 *
 * <p>A received notice answers {@code 202} with a receipt. If storing it races with a concurrent
 * delivery of the same notice, the call is retried once so the client still gets the receipt.
 */
@RestController
@RequestMapping("/v1/network/notices")
@RequiredArgsConstructor
public class NoticeInboundController {

    private final NoticeService notices;

    /** On by default. */
    @Value("${network.notices.enabled:true}")
    private boolean enabled;

    /** A node announces, with its old key, that it has moved. */
    @PostMapping("/relocation")
    @Operation(summary = "A node announces, with its old key, that it has moved")
    public ResponseEntity<?> relocation(@RequestBody(required = false) Map<String, Object> body) {
        // The switch is checked before the body, so a disabled node answers 503 even to empty
        // requests.
        if (!enabled) return disabled();
        if (body == null) return badRequest("тело должно содержать notice о переезде и его подпись");
        try {
            // Constraint and optimistic-lock failures are the signs of a concurrent delivery of
            // the same notice. Other exceptions are not caught here.
            return accepted(notices.receiveRelocation(body));
        } catch (DataIntegrityViolationException | OptimisticLockingFailureException e) {
            return idempotentRelocation(body, e);
        }
    }

    /** A write race on redelivery is retried; without a notice id the original failure is rethrown. */
    private ResponseEntity<?> idempotentRelocation(Map<String, Object> body, RuntimeException race) {
        UUID noticeId = tryParseNoticeId(body);
        // A body with no parseable noticeId is not treated as a redelivery, and the original
        // storage failure propagates.
        if (noticeId == null) throw race;
        // This retries exactly once with the same body. If the retry races again, its exception
        // leaves this handler. The parsed id only decides whether to retry.
        return accepted(notices.receiveRelocation(body));
    }

    /** A node announces, with its old key, that it has closed. */
    @PostMapping("/tombstone")
    @Operation(summary = "A node announces, with its old key, that it has closed")
    public ResponseEntity<?> tombstone(@RequestBody(required = false) Map<String, Object> body) {
        if (!enabled) return disabled();
        if (body == null) return badRequest("тело должно содержать notice о закрытии и его подпись");
        try {
            return accepted(notices.receiveTombstone(body));
        } catch (DataIntegrityViolationException | OptimisticLockingFailureException e) {
            return idempotentTombstone(body, e);
        }
    }

    /** A write race on redelivery is retried; without a notice id the original failure is rethrown. */
    private ResponseEntity<?> idempotentTombstone(Map<String, Object> body, RuntimeException race) {
        UUID noticeId = tryParseNoticeId(body);
        if (noticeId == null) throw race;
        return accepted(notices.receiveTombstone(body));
    }

    /** Best-effort id extraction: returns null for a missing or malformed id. */
    private static UUID tryParseNoticeId(Map<String, Object> body) {
        // Both callers already reject a null body. This check keeps the helper usable on its own.
        if (body == null) return null;
        Object raw = body.get("noticeId");
        if (raw == null) return null;
        // Non-string values are stringified before parsing, so a numeric noticeId fails the parse
        // and yields null.
        try { return UUID.fromString(String.valueOf(raw).trim()); } catch (RuntimeException e) { return null; }
    }

    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // Same kind-to-status mapping as the owner controller, and exhaustive in the same way.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        return ResponseEntity.status(status).body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    // --- response shaping -------------------------------------------------------------

    /** {@code 202} with the receipt of the recorded notice. */
    private static ResponseEntity<?> accepted(NoticeService.Receipt receipt) {
        Map<String, Object> out = new LinkedHashMap<>();
        // The receipt's noticeId must be non-null or toString throws. LinkedHashMap still accepts
        // a null status or nodeId, which Map.of would reject.
        out.put("noticeId", receipt.noticeId().toString());
        out.put("status", receipt.status());
        out.put("nodeId", receipt.nodeId());
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(out);
    }

    private ResponseEntity<?> disabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                "error", "NOTICES_DISABLED",
                "message", "приём notice на этом узле выключен (network.notices.enabled=false)"));
    }

    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.badRequest().body(Map.of("error", "INVALID", "message", message));
    }
}
