/*
 * Exposes the contact book over HTTP to admin callers: every endpoint first asks the guard whether
 * the request comes from an admin and answers 401 if not, then hands off to the contact service,
 * or to the confirmation service for confirmation requests. Results go back wrapped in a
 * single-key map. Every endpoint that changes something passes an actor string built from the
 * guard's subject, so the services receive who acted. Service failures arrive as ContactException
 * and are mapped to HTTP statuses by kind, while data-layer write races become a 409.
 */
package com.eldanix.network.contact;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.network.confirmation.ContactConfirmationService;
import com.eldanix.network.confirmation.ContactRequest;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The contact book's REST surface for the admin UI.
 *
 * <p>Every endpoint checks [NetworkAdminGuard] first.
 */
@RestController
@RequestMapping("/v1/network/contacts")
@RequiredArgsConstructor
public class NetworkContactController {

    /**
     * Serves both the reads and changes of the book and the conversion of an entity into a
     * response payload via payload().
     */
    private final NetworkContactService contacts;
    /**
     * Used only by requestConfirmation, which also uses this service's own payload() for its
     * response.
     */
    private final ContactConfirmationService confirmations;
    /**
     * Supplies both the admin check and the subject that actor() prefixes.
     */
    private final NetworkAdminGuard admin;

    @Operation(summary = "The address book, optionally narrowed to one status")
    @GetMapping
    public ResponseEntity<?> list(
            @RequestParam(required = false) String status, HttpServletRequest req) {
        // The status filter is passed on exactly as given, and is null when the query parameter is
        // absent; Map.of rejects null values, so the service's list must be non-null.
        if (!admin.isAdmin(req)) return unauthorized();
        return ResponseEntity.ok(Map.of("contacts", contacts.list(status)));
    }

    @Operation(summary = "One contact, with status, allowed actions and provenance")
    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable UUID id, HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        return ResponseEntity.ok(Map.of("contact", contacts.get(id)));
    }

    @Operation(summary = "Take a node into the book, by id, handle or address")
    @PostMapping("/add")
    public ResponseEntity<?> add(
            @RequestBody(required = false) AddBody body, HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        // A non-blank nodeId wins; otherwise handle is used even if it is null or blank, so
        // {nodeId:" ", handle:"@x"} gives "@x", and a missing body gives a null needle, which is
        // left for the service to reject.
        String needle = body == null ? null
                : (body.nodeId() != null && !body.nodeId().isBlank()) ? body.nodeId() : body.handle();
        // The source is optional and reaches the service as null when the body or the field is
        // absent.
        var contact = contacts.addContact(needle, body == null ? null : body.source(), actor(req));
        return ResponseEntity.ok(Map.of("contact", contacts.payload(contact)));
    }

    @Operation(summary = "Change the note — the one field the remote node has no say over")
    @PutMapping("/{id}")
    public ResponseEntity<?> update(@PathVariable UUID id,
                                    @RequestBody(required = false) NoteBody body,
                                    HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        // A missing body or note passes null, and the service decides what a null note means.
        var contact = contacts.updateNote(id, body == null ? null : body.note(), actor(req));
        return ResponseEntity.ok(Map.of("contact", contacts.payload(contact)));
    }

    @Operation(summary = "Ask the node's own address for a fresh card")
    @PostMapping("/{id}/refresh-card")
    public ResponseEntity<?> refreshCard(@PathVariable UUID id, HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        // The refresh runs first and its returned entity is then converted, so the response
        // reflects the refreshed card.
        return ResponseEntity.ok(Map.of("contact", contacts.payload(contacts.refreshCard(id, actor(req)))));
    }

    @Operation(summary = "Block the node: nothing delivered, nothing accepted, nothing disclosed")
    @PostMapping("/{id}/block")
    public ResponseEntity<?> block(@PathVariable UUID id,
                                   @RequestBody(required = false) ReasonBody body,
                                   HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        // The reason is optional and reaches the service as null when no body is sent.
        var contact = contacts.block(id, body == null ? null : body.reason(), actor(req));
        return ResponseEntity.ok(Map.of("contact", contacts.payload(contact)));
    }

    @Operation(summary = "Release the block; the pair of decisions goes back to undecided")
    @PostMapping("/{id}/unblock")
    public ResponseEntity<?> unblock(@PathVariable UUID id, HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        return ResponseEntity.ok(Map.of("contact", contacts.payload(contacts.unblock(id, actor(req)))));
    }

    @Operation(summary = "Let the contact go (soft; meeting the node again revives the history)")
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable UUID id, HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        // The service call runs before the response is built, so a ContactException thrown here
        // produces the mapped error instead of 204.
        contacts.delete(id, actor(req));
        return ResponseEntity.noContent().build();
    }

    @Operation(summary = "Ask the contact to confirm the relationship (repeat = redelivery)")
    @PostMapping("/{id}/request-confirmation")
    public ResponseEntity<?> requestConfirmation(@PathVariable UUID id,
                                                 @RequestBody(required = false) MessageBody body,
                                                 HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        // The message is optional and is null when no body is sent.
        ContactRequest request = confirmations.requestConfirmation(
                id, body == null ? null : body.message(), actor(req));
        return ResponseEntity.ok(Map.of("request", confirmations.payload(request)));
    }

    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // An exhaustive switch expression over the kinds with no default, so a new kind added
        // without a case here fails compilation rather than falling through.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        // String.valueOf turns a null exception message into the text "null", because Map.of would
        // throw on a null value.
        return ResponseEntity.status(status)
                .body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    /**
     * A concurrent write to the same contact is answered with the same 409 a
     * CONFLICT kind of [ContactException] gets, so the admin re-reads and retries.
     */
    @ExceptionHandler({DataIntegrityViolationException.class, OptimisticLockingFailureException.class})
    public ResponseEntity<?> handleRace(RuntimeException e) {
        // The exception's own text is not returned; the body keeps the same two keys as handle(),
        // with error set to the same CONFLICT name.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(Map.of("error", "CONFLICT",
                        "message", "контакт был изменён одновременно другим действием — обновите и повторите"));
    }

    /**
     * For a subject "ops" this gives "admin:ops"; a null subject becomes "admin:null" through
     * string concatenation.
     */
    private String actor(HttpServletRequest req) {
        return "admin:" + admin.subject(req);
    }

    /**
     * The body uses the same error and message keys as the exception handlers, so clients can
     * parse every failure the same way.
     */
    private static ResponseEntity<?> unauthorized() {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(Map.of("error", "UNAUTHORIZED", "message", "требуется вход администратора (God Mode)"));
    }

    /**
     * Each record field arrives as null when it is absent from the JSON.
     */
    public record AddBody(String nodeId, String handle, String source) {}
    public record NoteBody(String note) {}
    public record ReasonBody(String reason) {}
    public record MessageBody(String message) {}
}
