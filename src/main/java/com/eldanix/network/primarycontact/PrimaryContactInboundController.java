package com.eldanix.network.primarycontact;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * What another node sends to <b>our</b> front doors — the door of this organisation for the label.
 *
 * <p>The callers are other nodes, so there is no user authorization here; the service checks the signed
 * blocks they send. The two endpoints are the same request with one difference — the verb says which kind
 * of front door was knocked on.
 */
@RestController
@RequestMapping("/v1/network/primary-contacts")
@RequiredArgsConstructor
public class PrimaryContactInboundController {

    private final PrimaryContactInboundService reception;

    @Value("${network.reception.enabled:true}")
    private boolean enabled;

    /**
     * The door's body: the signed message block and the sender's node card with its signature, plus an
     * optional {@code senderPresenceCard}.
     */
    public record InboundBody(
            Map<String, Object> message,
            String messageSignature,
            Map<String, Object> senderNodeCard,
            String senderCardSignature,
            Map<String, Object> senderPresenceCard) {}

    @PostMapping("/{idOrLabel}/message")
    @Operation(summary = "Another node writes to one of this organisation's front doors")
    public ResponseEntity<?> message(@PathVariable String idOrLabel,
                                     @RequestBody(required = false) InboundBody body) {
        return handle(idOrLabel, PrimaryContactMessage.Kind.MESSAGE, body);
    }

    @PostMapping("/{idOrLabel}/call")
    @Operation(summary = "Another node calls one of this organisation's front doors")
    public ResponseEntity<?> call(@PathVariable String idOrLabel,
                                  @RequestBody(required = false) InboundBody body) {
        return handle(idOrLabel, PrimaryContactMessage.Kind.CALL, body);
    }

    private ResponseEntity<?> handle(String idOrLabel, PrimaryContactMessage.Kind kind,
                                     InboundBody body) {
        // The switch is checked before any parsing, so a disabled node answers 503 even to
        // malformed or empty bodies.
        if (!enabled) return disabled();
        // "inbox" is the owner's route under the same prefix, never a front door.
        if ("inbox".equalsIgnoreCase(idOrLabel)) {
            // Same status as an unknown door, so callers learn nothing about the owner's route
            // from this path.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of(
                    "error", "NOT_FOUND",
                    "message", "такой приёмной здесь нет"));
        }
        // Only the presence of the message block is checked here. A null body or null message gets
        // the 400 below, and the signature and card checks are left to the service.
        if (body != null && body.message() != null) {
            try {
                return accepted(reception.receiveInbound(idOrLabel, kind,
                        body.message(),
                        body.messageSignature(),
                        body.senderNodeCard(),
                        body.senderCardSignature(),
                        body.senderPresenceCard()));
            } catch (DataIntegrityViolationException | OptimisticLockingFailureException ex) {
                // A concurrent delivery of the same message won the race. If the messageId can be read,
                // serve the stored outcome; otherwise the failure is something else and is rethrown.
                final UUID messageId = tryParseMessageId(body.message());
                // Without a readable messageId the stored outcome cannot be found, so the original
                // persistence exception propagates unchanged.
                if (messageId == null) {
                    throw ex;
                }
                // A duplicate delivery that lost the race still gets 202 with the receipt already
                // stored. A retrying sender therefore sees the same answer as the first attempt.
                return accepted(reception.currentReceipt(messageId));
            }
        }
        return badRequest("тело должно содержать блоки message, messageSignature и senderNodeCard");
    }

    /**
     * Returns null rather than throwing. A missing key, a non-UUID value or any parse failure all
     * count as unreadable. Non-string values go through String.valueOf and are trimmed, so " 3f…-…
     * " still parses.
     */
    private static java.util.UUID tryParseMessageId(java.util.Map<String, Object> block) {
        if (block == null) {
            return null;
        }
        final Object raw = block.get("messageId");
        if (raw == null) {
            return null;
        }
        try {
            return java.util.UUID.fromString(String.valueOf(raw).trim());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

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
        return ResponseEntity.status(status).body(Map.of(
                "error", e.getKind().name(),
                "message", String.valueOf(e.getMessage())));
    }

    private static ResponseEntity<?> accepted(PrimaryContactInboundService.Receipt receipt) {
        // LinkedHashMap keeps messageId before status in the JSON and, unlike Map.of, accepts a
        // null status.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("messageId", receipt.messageId().toString());
        out.put("status", receipt.status());
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(out);
    }

    private ResponseEntity<?> disabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                "error", "RECEPTION_DISABLED",
                "message", "приём обращений на этом узле выключен (network.reception.enabled=false)"));
    }

    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.badRequest().body(Map.of(
                "error", "INVALID",
                "message", message));
    }
}
