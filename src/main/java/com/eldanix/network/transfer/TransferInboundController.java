/*
 * Receives three kinds of node-to-node POST request and passes each to TransferInboundService: a
 * sealed object another node announces, the encrypted bytes of a file it announced, and a signed
 * verdict on something this node sent. Each endpoint checks the enabled flag first, then the shape
 * of the body, and only then calls the service, answering 202 with the envelope id and status it
 * returns. A ContactException thrown by the service becomes an HTTP status through the local
 * handler. A database race on inbound or receipts is answered with the row's current receipt
 * instead of an error.
 */
package com.eldanix.network.transfer;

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
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/v1/network/transfer")
@RequiredArgsConstructor
public class TransferInboundController {

    /**
     * The single service behind all three endpoints, set through the Lombok-generated constructor
     * because the field is final.
     */
    private final TransferInboundService transfer;

    /**
     * Defaults to true when the property is absent. When false, every endpoint answers 503 before
     * reading the body; the rate-limit filter does not read this flag, so requests are still
     * counted and can get 429 first.
     */
    @Value("${network.transfer.enabled:true}")
    private boolean enabled;

    /**
     * Accepts a sealed object that another node hands to this installation.
     */
    @PostMapping(value = "/inbound")
    @Operation(summary = "Another node hands this installation a sealed object")
    public ResponseEntity<?> inbound(@RequestBody(required = false) InboundBody body) {
        if (!enabled) {
            return disabled();
        }
        // Only the envelope block is checked here; signature, payload, sender card, file and
        // receive code go to the service as received, possibly null.
        if (body == null || body.envelope() == null) {
            return badRequest("тело должно содержать блоки envelope, envelopeSignature и senderNodeCard");
        }
        try {
            TransferInboundService.Receipt receipt = transfer.receiveInbound(
                    body.envelope(), body.envelopeSignature(), body.sealedPayload(),
                    body.senderNodeCard(), body.senderCardSignature(),
                    body.file(), body.receiveCode());
            return accepted(receipt);
        } catch (DataIntegrityViolationException | OptimisticLockingFailureException e) {
            // A duplicate key or a concurrent update: another write for this
            // envelope won the race, so answer with that row's current receipt.
            UUID envelopeId = tryParseEnvelopeId(body.envelope());
            // Without a parseable envelopeId there is no row to look up, so the original database
            // exception propagates unchanged.
            if (envelopeId == null) {
                throw e;
            }
            return accepted(transfer.currentReceipt(envelopeId));
        }
    }

    /**
     * Receives the encrypted bytes of a file announced in an earlier envelope.
     */
    @PostMapping(value = "/blob/{envelopeId}")
    @Operation(summary = "Another node streams the encrypted bytes of a file it already announced")
    public ResponseEntity<?> blob(@PathVariable UUID envelopeId, @RequestPart("file") MultipartFile file) {
        if (!enabled) {
            return disabled();
        }
        // An upload with zero bytes is rejected here the same way as a missing file part.
        if (file == null || file.isEmpty()) {
            return badRequest("нет файла в multipart-поле file");
        }
        TransferInboundService.Receipt receipt = transfer.receiveBlob(envelopeId, file);
        return accepted(receipt);
    }

    /**
     * Receives another node's signed verdict on an object we sent it.
     */
    @PostMapping(value = "/receipts")
    @Operation(summary = "Another node returns its signed verdict on an object we sent it")
    public ResponseEntity<?> receipts(@RequestBody(required = false) ReceiptBody body) {
        if (!enabled) {
            return disabled();
        }
        // Only the receipt block is checked; signature and decider card go through as received.
        if (body == null || body.receipt() == null) {
            return badRequest("тело должно содержать блоки receipt, receiptSignature и deciderNodeCard");
        }
        try {
            TransferInboundService.Receipt given = transfer.receiveReceipt(body.receipt(), body.receiptSignature(),
                    body.deciderNodeCard(), body.deciderCardSignature());
            return accepted(given);
        } catch (DataIntegrityViolationException | OptimisticLockingFailureException e) {
            // See inbound() above -- same recovery: the row's current status,
            // read after the race.
            UUID envelopeId = tryParseEnvelopeId(body.receipt());
            if (envelopeId == null) {
                throw e;
            }
            return accepted(transfer.currentReceipt(envelopeId));
        }
    }

    /**
     * Best-effort read of the envelopeId field; null when it is missing or
     * not a valid UUID.
     */
    private static UUID tryParseEnvelopeId(Map<String, Object> block) {
        if (block == null) {
            return null;
        }
        // The value may be any JSON type; String.valueOf plus trim also accepts a UUID string with
        // surrounding spaces.
        Object raw = block.get("envelopeId");
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // The switch expression has no default branch, so a kind added to the enum stops this from
        // compiling until it is mapped.
        HttpStatus status = switch (e.getKind()) {
            case INVALID -> HttpStatus.BAD_REQUEST;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
        };
        // Map.of rejects null values, which is why a null message is sent as the text "null"
        // rather than left out.
        return ResponseEntity.status(status).body(Map.of(
                "error", e.getKind().name(),
                "message", String.valueOf(e.getMessage())));
    }

    private static ResponseEntity<?> accepted(TransferInboundService.Receipt receipt) {
        Map<String, Object> out = new LinkedHashMap<>();
        // LinkedHashMap keeps envelopeId before status in the JSON; receipt.envelopeId() must be
        // non-null or toString throws.
        out.put("envelopeId", receipt.envelopeId().toString());
        out.put("status", receipt.status());
        // Every success path answers 202, the race-recovery path included.
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(out);
    }

    private ResponseEntity<?> disabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(Map.of("error", "TRANSFER_DISABLED",
                        "message", "приём передач на этом узле выключен (network.transfer.enabled=false)"));
    }

    private static ResponseEntity<?> badRequest(String message) {
        // Same error/message shape as handle(), with kind INVALID, so callers parse one format.
        return ResponseEntity.badRequest().body(Map.of("error", "INVALID", "message", message));
    }

    /**
     * Mirrors the JSON body of inbound; any field absent from the request arrives as null.
     */
    public record InboundBody(Map<String, Object> envelope,
                              String envelopeSignature,
                              String sealedPayload,
                              Map<String, Object> senderNodeCard,
                              String senderCardSignature,
                              Map<String, Object> file,
                              String receiveCode) {
    }

    /**
     * Mirrors the JSON body of receipts; absent fields arrive as null.
     */
    public record ReceiptBody(Map<String, Object> receipt,
                              String receiptSignature,
                              Map<String, Object> deciderNodeCard,
                              String deciderCardSignature) {
    }
}
