package com.eldanix.network.route;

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
 * The relay endpoint — whether THIS node accepts an envelope another node
 * hands it.
 *
 * <p>The relay's only job here is to park an already-sealed envelope and
 * forward it onward. Accepting a forward is not unconditional: the envelope
 * must match the signed {@code NodeCard} of the node that sent it (checked via
 * {@code NodeIdentityService#verifyForeign}), and the received blocks are
 * parked as they came so the recipient can still verify them.
 */
@RestController
@RequestMapping("/v1/network/relay")
@RequiredArgsConstructor
public class RelayForwardController {

    private final RelayForwardService relay;

    @Value("${network.relay.enabled:true}")
    private boolean enabled;

    public record ForwardBody(Map<String, Object> envelope, String envelopeSignature,
                              String sealedPayload, Map<String, Object> senderNodeCard,
                              String senderCardSignature, String recipientNodeId) {}

    /**
     * Accept a sealed envelope for forwarding. {@code recipientNodeId} in the
     * body is accepted but never trusted — the recipient is taken from the
     * signed envelope inside.
     */
    @PostMapping("/forward")
    @Operation(summary = "Another node hands this relay a sealed envelope to forward to its recipient")
    public ResponseEntity<?> forward(@RequestBody(required = false) ForwardBody body) {
        // The flag is checked on every request, so a disabled relay answers 503 before the body is
        // looked at.
        if (!enabled) {
            return disabled();
        }
        // Only the envelope block is required here. accept() rejects missing or invalid signatures
        // and cards.
        if (body == null || body.envelope() == null) {
            return badRequest("тело должно содержать блоки envelope, envelopeSignature и senderNodeCard");
        }
        try {
            // The body's recipientNodeId is never passed on. accept() reads the recipient from the
            // signed envelope.
            return accepted(relay.accept(body.envelope(), body.envelopeSignature(),
                    body.sealedPayload(), body.senderNodeCard(), body.senderCardSignature()));
        } catch (DataIntegrityViolationException
                | OptimisticLockingFailureException e) {
            // A concurrent accept of the same envelope won the insert; answer with its state.
            UUID envelopeId = tryParseEnvelopeId(body.envelope());
            // Without a usable id there is no row to report, so the original exception propagates.
            if (envelopeId == null) {
                throw e;
            }
            // Returns NEW if the winning row cannot be found.
            return accepted(relay.current(envelopeId));
        }
    }

    /**
     * Returns null instead of throwing, so the caller can rethrow the original exception.
     */
    private static UUID tryParseEnvelopeId(Map<String, Object> envelope) {
        if (envelope == null) {
            return null;
        }
        Object raw = envelope.get("envelopeId");
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(String.valueOf(raw).trim());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // This switch expression has no default, so a new ContactException kind will not compile
        // until it is mapped here.
        HttpStatus status = switch (e.getKind()) {
            case INVALID -> HttpStatus.BAD_REQUEST;
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
            case CONFLICT -> HttpStatus.CONFLICT;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
        };
        // String.valueOf turns a null message into "null", because Map.of rejects null values.
        return ResponseEntity.status(status).body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    private static ResponseEntity<?> accepted(RelayForwardService.Parked parked) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("envelopeId", parked.envelopeId().toString());
        out.put("forwardStatus", parked.forwardStatus());
        // A fresh accept and a duplicate both answer 202, carrying the row's current status.
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(out);
    }

    private ResponseEntity<?> disabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(Map.of("error", "RELAY_DISABLED", "message",
                        "ретрансляция на этом узле выключена (network.relay.enabled=false)"));
    }

    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.badRequest().body(Map.of("error", "INVALID", "message", message));
    }
}
