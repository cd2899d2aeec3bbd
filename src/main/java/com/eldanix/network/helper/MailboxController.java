/*
 * REST endpoints under /v1/network/mailbox that delegate to MailboxService. Each endpoint first
 * returns 503 when the service reports itself disabled, then rejects a missing body with 400, then
 * passes the body's fields through unchanged and copies the result into an insertion-ordered JSON
 * map. A HelperException thrown by the service or by date parsing is turned into an error status
 * by the local handler. A deposit answers 202, including when a concurrent write of the same
 * envelope causes a data-integrity or optimistic-lock failure.
 */
package com.eldanix.network.helper;

import com.eldanix.network.NodeCard;

import io.swagger.v3.oas.annotations.Operation;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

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
 * Public mailbox API. {@code deposit} parks a sealed envelope for a node;
 * {@code pull} lets a node fetch its own parked envelopes, authenticated by
 * its key.
 */
@RestController
@RequestMapping("/v1/network/mailbox")
@RequiredArgsConstructor
public class MailboxController {

    private final MailboxService mailbox;

    @PostMapping("/deposit")
    @Operation(summary = "Deposit a sealed envelope in a node's mailbox")
    public ResponseEntity<?> deposit(@RequestBody(required = false) DepositBody body) {
        // Checked before the body, so a disabled node answers 503 even to an empty request.
        if (!mailbox.isEnabled()) return disabled();
        if (body == null) return badRequest("тело должно содержать конверт");
        try {
            MailboxService.Deposit d = mailbox.deposit(body.recipientNodeId(),
                    body.envelopeId(), body.sealedEnvelope(), body.contentType(), body.senderNodeId());
            // LinkedHashMap keeps the keys in the order envelopeId, status, idempotent in the
            // JSON.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("envelopeId", d.envelopeId());
            out.put("status", d.status());
            out.put("idempotent", d.idempotent());
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(out);
        } catch (DataIntegrityViolationException
                | OptimisticLockingFailureException raced) {
            // A concurrent deposit of the same envelope won the write; report
            // the envelope as parked and the call as idempotent.
            Map<String, Object> out = new LinkedHashMap<>();
            // The service result is unavailable here, so the id comes from the request and PARKED
            // is reported without reading storage.
            out.put("envelopeId", body.envelopeId());
            out.put("status", MailboxItem.Status.PARKED.name());
            out.put("idempotent", true);
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(out);
        }
    }

    @PostMapping("/pull")
    @Operation(summary = "A node pulls its own parked envelopes, authenticated by its key")
    public ResponseEntity<?> pull(@RequestBody(required = false) PullBody body) {
        if (!mailbox.isEnabled()) return disabled();
        // Only the card is checked here. A null nodeId, pulledAt or signature is left for the
        // service to judge.
        if (body == null || body.nodeCard() == null) {
            return badRequest("тело должно содержать nodeCard, nodeId, pulledAt и signature");
        }
        NodeCard card = NodeCard.fromMap(body.nodeCard());
        // Parsed before the service call, so a malformed timestamp becomes INVALID and a 400
        // through the handler, while a blank one is passed on as null.
        Instant pulledAt = parseInstant(body.pulledAt());
        MailboxService.Pulled pulled = mailbox.pull(card, body.cardSignature(), body.nodeId(),
                pulledAt, body.signature());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("nodeId", pulled.nodeId());
        out.put("envelopes", pulled.envelopes());
        // The count always equals the number of envelopes returned.
        out.put("count", pulled.envelopes().size());
        return ResponseEntity.ok(out);
    }

    @ExceptionHandler(HelperException.class)
    public ResponseEntity<?> handle(HelperException e) {
        // The switch has no default, so a new HelperException kind stops compilation until it is
        // mapped here.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        // String.valueOf turns a null message into the text "null", because Map.of rejects null
        // values.
        return ResponseEntity.status(status).body(Map.of(
                "error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    private static Instant parseInstant(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return Instant.parse(raw.trim());
        } catch (RuntimeException e) {
            throw HelperException.invalid("pulledAt не является ISO-8601 датой");
        }
    }

    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.badRequest().body(Map.of("error", "INVALID", "message", message));
    }

    private static ResponseEntity<?> disabled() {
        // The MAILBOX_DISABLED error code lets clients tell a switched-off mailbox apart from the
        // helper error kinds.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(Map.of("error", "MAILBOX_DISABLED", "message",
                        "mailbox на этом узле выключен (network.mailbox.enabled=false)"));
    }

    /**
     * Jackson binds the JSON fields by component name, and a missing field leaves that component
     * null.
     */
    public record DepositBody(String recipientNodeId, String envelopeId, String sealedEnvelope,
                              String contentType, String senderNodeId) {
    }

    public record PullBody(Map<String, Object> nodeCard, String cardSignature, String nodeId,
                           String pulledAt, String signature) {
    }
}
