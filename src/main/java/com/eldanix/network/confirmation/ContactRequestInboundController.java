/*
 * Takes the two node-to-node POST bodies, checks only that the required block is present, and
 * passes every signed piece to ContactConfirmationService, whose Receipt becomes the 202 body
 * built by accepted. When the service's write fails with a unique-constraint or optimistic-lock
 * error, the handler pulls the requestId out of the posted block and answers with the service's
 * current receipt for that id. If no id can be read, the error is rethrown unchanged.
 * ContactException raised by either endpoint is turned by the local handler into a status and an
 * {error, message} body.
 */
package com.eldanix.network.confirmation;

import com.eldanix.network.contact.ContactException;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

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
 * Node-to-node side of contact confirmation: another node's signed request to become a
 * contact, and its signed decision on ours (the paths {@link ContactRequestSender} posts to).
 * Every accepted outcome, a lost write race included, answers 202 {@code {requestId, status}}.
 */
@RestController
@RequestMapping("/v1/network/contact-requests")
@RequiredArgsConstructor
public class ContactRequestInboundController {

    /**
     * Receives the posted pieces unchanged; this controller checks nothing but the presence of the
     * main block.
     */
    private final ContactConfirmationService confirmations;

    @PostMapping("/inbound")
    @Operation(summary = "Another node asks to become a confirmed contact")
    public ResponseEntity<?> inbound(@RequestBody(required = false) InboundBody body) {
        // Only the request map is required here; a missing signature or node card is passed on as
        // null and left to the service.
        if (body == null || body.request() == null) {
            return badRequest("тело должно содержать блоки request, requestSignature и senderNodeCard");
        }
        try {
            // The sender's presence card may be absent from the body and is then passed as null.
            return accepted(confirmations.receiveInbound(body.request(), body.requestSignature(),
                    body.senderNodeCard(), body.senderCardSignature(), body.senderPresenceCard()));
        } catch (DataIntegrityViolationException | OptimisticLockingFailureException e) {
            // The service's write lost to a concurrent one, so the stored receipt for this id is
            // read back. A missing or unparseable requestId leaves nothing to look up, and the
            // original exception propagates.
            UUID requestId = tryParse(body.request());
            if (requestId == null) throw e;
            // The receipt reflects whatever the winning write stored, so the caller sees that
            // status instead of an error.
            return accepted(confirmations.currentReceipt(requestId));
        }
    }

    @PostMapping("/decisions")
    @Operation(summary = "Another node returns its signed decision on our contact request")
    public ResponseEntity<?> decisions(@RequestBody(required = false) DecisionBody body) {
        if (body == null || body.decision() == null) {
            return badRequest("тело должно содержать блоки decision, decisionSignature и deciderNodeCard");
        }
        try {
            return accepted(confirmations.receiveDecision(body.decision(), body.decisionSignature(),
                    body.deciderNodeCard(), body.deciderCardSignature()));
        } catch (DataIntegrityViolationException | OptimisticLockingFailureException e) {
            // A decision block carries the requestId of the request it answers, so the same
            // read-back works here.
            UUID requestId = tryParse(body.decision());
            if (requestId == null) throw e;
            return accepted(confirmations.currentReceipt(requestId));
        }
    }

    /**
     * Declared in this controller, so it handles ContactException from these two endpoints only.
     */
    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // A switch expression with no default: adding a kind to the enum needs a matching case
        // here before this compiles.
        HttpStatus status = switch (e.getKind()) {
            case INVALID -> HttpStatus.BAD_REQUEST;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
        };
        // Map.of rejects null values, so String.valueOf turns a null message into the text "null".
        return ResponseEntity.status(status).body(Map.of(
                "error", e.getKind().name(),
                "message", String.valueOf(e.getMessage())));
    }

    /**
     * A null block, a missing key or text that is not a UUID all give null; surrounding spaces are
     * trimmed first.
     */
    private static UUID tryParse(Map<String, Object> block) {
        Object raw = block == null ? null : block.get("requestId");
        if (raw == null) return null;
        try {
            // String.valueOf lets a non-string value be tried as well; IllegalArgumentException
            // from malformed text is caught as a RuntimeException.
            return UUID.fromString(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * LinkedHashMap keeps requestId before status in the JSON and, unlike Map.of, accepts a null
     * status.
     */
    private static ResponseEntity<?> accepted(ContactConfirmationService.Receipt receipt) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("requestId", receipt.requestId().toString());
        out.put("status", receipt.status());
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(out);
    }

    private static ResponseEntity<?> badRequest(String message) {
        // Same {error, message} shape and INVALID code that the ContactException handler gives for
        // that kind.
        return ResponseEntity.badRequest().body(Map.of("error", "INVALID", "message", message));
    }

    /**
     * Bound from JSON by field name; the blocks stay raw maps and nothing in them is typed or
     * checked here.
     */
    public record InboundBody(Map<String, Object> request, String requestSignature,
                               Map<String, Object> senderNodeCard, String senderCardSignature,
                               Map<String, Object> senderPresenceCard) {
    }

    /**
     * Same binding as InboundBody, for a decision on a request this node sent.
     */
    public record DecisionBody(Map<String, Object> decision, String decisionSignature,
                               Map<String, Object> deciderNodeCard, String deciderCardSignature) {
    }
}
