/*
 * Serves owner-only endpoints under /v1/network: reading the ledger of received notices together
 * with the newest 200 audit journal entries, carrying a relationship across to a tombstone's
 * successor, and signing and broadcasting this node's own relocation or retirement. Each handler
 * checks the admin guard before doing anything else. Loose JSON bodies are converted by str and
 * strList before being passed to NoticeIssuer. Any ContactException raised by the services is
 * turned into an HTTP status by handle.
 */
package com.eldanix.network.notice;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.network.contact.ContactException;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import org.springframework.web.bind.annotation.RestController;

/**
 * The owner-only side of node lifecycle: the ledger of notices this node has received, carrying an
 * old relationship across to a tombstone's named successor, and issuing this node's own signed
 * relocation and retirement notices.
 *
 * <p>Every endpoint is owner-only.
 */
@RestController
@RequestMapping("/v1/network")
@RequiredArgsConstructor
public class NoticeAdminController {

    private final NoticeService notices;
    private final NoticeIssuer issuer;
    private final NoticeJournal journal;
    private final NetworkAdminGuard admin;

    /** The received notices together with the recent audit journal. */
    @GetMapping("/notices")
    @Operation(summary = "The ledger of relocation and tombstone notices received (owner only)")
    public ResponseEntity<?> received(HttpServletRequest request) {
        // The guard runs before anything is read, so a non-owner gets 403 without the ledger or
        // journal being queried.
        if (!admin.isAdmin(request)) return forbidden();
        // LinkedHashMap keeps "notices" ahead of "audit" in the JSON output.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("notices", notices.received());
        List<Map<String, Object>> audit = new ArrayList<>();
        // The audit list is capped at 200 entries, and each entity is converted by
        // journal.toPayload, so the response carries maps rather than entities.
        for (NoticeAuditEvent e : journal.recent(200)) audit.add(journal.toPayload(e));
        body.put("audit", audit);
        return ResponseEntity.ok(body);
    }

    /** Carry an old relationship across to the successor a tombstone named. Owner only. */
    @PostMapping("/notices/{noticeId}/accept-replacement")
    @Operation(summary = "Carry the old relationship across to a tombstone's named successor (owner only)")
    public ResponseEntity<?> acceptReplacement(HttpServletRequest request, @PathVariable String noticeId) {
        if (!admin.isAdmin(request)) return forbidden();
        UUID id = parseId(noticeId);
        // parseId gives null for any string that UUID.fromString rejects, so a bad path segment
        // answers 400 instead of raising an exception.
        if (id == null) return badRequest("noticeId не является UUID");
        // admin.subject(request) supplies the acting owner; a ContactException thrown by
        // acceptReplacement is answered by handle.
        return ResponseEntity.ok(notices.acceptReplacement(id, admin.subject(request)));
    }

    // --- this node's own lifecycle, announced to its neighbours -----------------------

    /** Sign and broadcast this node's own relocation. Owner action. */
    @PostMapping("/node/relocation-notice")
    @Operation(summary = "Sign and broadcast this node's own relocation to its neighbours (owner only)")
    public ResponseEntity<?> issueRelocation(HttpServletRequest request,
                                             @RequestBody(required = false) Map<String, Object> body) {
        if (!admin.isAdmin(request)) return forbidden();
        // A missing body is treated as an empty map, so every field reads as absent rather than
        // causing a NullPointerException.
        Map<String, Object> in = body == null ? Map.of() : body;
        // If newEndpointHints is missing, the issuer gets an empty list; if reason is missing, it
        // gets null.
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(
                issuer.issueRelocation(strList(in.get("newEndpointHints")), str(in.get("reason"))));
    }

    /**
     * Sign and broadcast this node's own closure. Owner action. A replacement may be named; a node
     * may equally close with {@code replacementNodeId} absent.
     */
    @PostMapping("/node/retirement-notice")
    @Operation(summary = "Sign and broadcast this node's own closure to its neighbours (owner only)")
    public ResponseEntity<?> issueRetirement(HttpServletRequest request,
                                             @RequestBody(required = false) Map<String, Object> body) {
        if (!admin.isAdmin(request)) return forbidden();
        Map<String, Object> in = body == null ? Map.of() : body;
        // If replacementNodeId is absent, str passes null, which is how a closure with no
        // successor is expressed.
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(issuer.issueRetirement(
                str(in.get("reason")),
                str(in.get("replacementNodeId")),
                strList(in.get("replacementHints"))));
    }

    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // kind to ContactException forces a choice here.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        // String.valueOf turns a null message into the text "null", because Map.of rejects null
        // values.
        return ResponseEntity.status(status).body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    private static UUID parseId(String raw) {
        // Surrounding whitespace is trimmed, and any runtime failure, including a malformed
        // string, yields null rather than an exception.
        try { return UUID.fromString(raw.trim()); } catch (RuntimeException e) { return null; }
    }

    private static String str(Object value) {
        // A null value stays null, and any other value is stringified; for example, the number 5
        // becomes "5".
        return value == null ? null : String.valueOf(value);
    }

    private static java.util.List<String> strList(Object value) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // A non-iterable value, such as a lone string or null, yields an empty list, and null
        // elements are skipped; for example, ["a", null, 3] becomes ["a", "3"].
        if (value instanceof Iterable<?> it) {
            for (Object e : it) if (e != null) out.add(String.valueOf(e));
        }
        return out;
    }

    private ResponseEntity<?> forbidden() {
        // This body carries only a message, unlike badRequest and handle, which also carry an
        // error key.
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of("message", "Это решает владелец установки"));
    }

    private static ResponseEntity<?> badRequest(String message) {
        // This uses the same error/message shape that handle produces for INVALID, so clients see
        // one format for bad input.
        return ResponseEntity.badRequest().body(Map.of("error", "INVALID", "message", message));
    }
}
