/*
 * Serves the owner-only HTTP endpoints under /v1/network for moving objects to and from other
 * installations. Each handler first asks NetworkAdminGuard whether the caller is the owner and
 * returns 403 if not. Otherwise it hands sending, the outbox and receive codes to TransferService,
 * and inbox listing, accept, reject and download to TransferInboundService. It wraps what comes
 * back in small JSON maps. State-changing calls pass an actor string built by actor(), and
 * ContactException thrown by either service is turned into an HTTP status by handle().
 */
package com.eldanix.network.transfer;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.network.contact.ContactException;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
 * Moving objects between installations, from the owner's side of it: sending, the outbox,
 * receive codes and the inbox. Owner-only.
 */
@RestController
@RequestMapping("/v1/network")
@RequiredArgsConstructor
public class TransferController {

    /**
     * Outbound sends, the outbox, and minting, listing and revoking receive codes all go through
     * this service.
     */
    private final TransferService transfer;
    /**
     * Inbox listing, summary, accept, reject and file download go through this service; one() also
     * uses its listing to find a single item.
     */
    private final TransferInboundService inbound;
    /**
     * Decides owner access for each request and supplies the subject that actor() prefixes with
     * "admin:".
     */
    private final NetworkAdminGuard admin;

    // --- Sending ---

    @PostMapping("/send")
    @Operation(summary = "Seal and send an object to another installation (owner only)")
    public ResponseEntity<?> send(HttpServletRequest request,
                                  @RequestBody(required = false) SendBody body) {
        // The owner check comes first in every handler, so a non-owner gets 403 before the body is
        // inspected or any service is called.
        if (!admin.isAdmin(request)) return forbidden();
        // Only a missing body or contentType is refused here; a missing target is not checked at
        // this point and reaches the service as a Target whose three fields are all null.
        if (body == null || body.contentType() == null) {
            return badRequest("нужно указать contentType и target");
        }
        // parse returns null for an unrecognised name, and that null becomes a 400 response
        // instead of an exception.
        var type = TransferItem.ContentType.parse(body.contentType());
        if (type == null) return badRequest("неизвестный тип содержимого");

        var target = new TransferService.Target(
                body.target() == null ? null : body.target().contactId(),
                body.target() == null ? null : body.target().nodeId(),
                body.target() == null ? null : body.target().receiveCode());
        // A missing source is replaced by an all-null SourceBody, so the Source below can be built
        // without a null check on each field.
        var s = body.source() == null
                ? new SourceBody(null, null, null, null, null) : body.source();
        var source = new TransferPayloadFactory.Source(
                s.text(), s.url(), s.taskId(), s.pageId(), s.attachmentId());

        // The sender is recorded as "admin:<subject>"; a ContactException thrown here is turned
        // into a status by handle().
        TransferItem row = transfer.send(target, type, source, body.classification(), actor(request));
        return ResponseEntity.ok(Map.of("item", transfer.payload(row)));
    }

    @GetMapping("/outgoing")
    @Operation(summary = "This installation's outbound transfers (owner only)")
    public ResponseEntity<?> outgoing(HttpServletRequest request,
                                      @RequestParam(required = false) String status) {
        if (!admin.isAdmin(request)) return forbidden();
        // status is passed through as given, null included, and each returned row is converted to
        // a map by the service's payload().
        List<Map<String, Object>> rows = transfer.listOutbox(status).stream()
                .map(transfer::payload).toList();
        return ResponseEntity.ok(Map.of("items", rows));
    }

    @GetMapping("/outgoing/{envelopeId}")
    @Operation(summary = "One outbound transfer (owner only)")
    public ResponseEntity<?> outgoingOne(HttpServletRequest request, @PathVariable UUID envelopeId) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(Map.of("item", transfer.payload(transfer.get(envelopeId))));
    }

    @PostMapping("/outgoing/{envelopeId}/retry")
    @Operation(summary = "Try an undelivered outbound transfer again (owner only)")
    public ResponseEntity<?> retry(HttpServletRequest request, @PathVariable UUID envelopeId) {
        if (!admin.isAdmin(request)) return forbidden();
        TransferItem row = transfer.retry(envelopeId, actor(request));
        return ResponseEntity.ok(Map.of("item", transfer.payload(row)));
    }

    @PostMapping("/outgoing/{envelopeId}/cancel")
    @Operation(summary = "Cancel an outbound transfer not yet received (owner only)")
    public ResponseEntity<?> cancel(HttpServletRequest request, @PathVariable UUID envelopeId) {
        if (!admin.isAdmin(request)) return forbidden();
        TransferItem row = transfer.cancel(envelopeId, actor(request));
        return ResponseEntity.ok(Map.of("item", transfer.payload(row)));
    }

    // --- Receive codes ---

    @PostMapping("/receive-codes")
    @Operation(summary = "Mint a receive code shown once (owner only)")
    public ResponseEntity<?> mintCode(HttpServletRequest request,
                                      @RequestBody(required = false) CodeBody body) {
        if (!admin.isAdmin(request)) return forbidden();
        // ttl defaults to 60 minutes when the body or its ttlMinutes is absent, while maxUses and
        // the allowed types pass through as null; the Long is unboxed only after its null check.
        long ttl = body == null || body.ttlMinutes() == null ? 60 : body.ttlMinutes();
        Integer maxUses = body == null ? null : body.maxUses();
        List<String> allowed = body == null ? null : body.allowedContentTypes();
        TransferService.MintedCode minted = transfer.createReceiveCode(
                allowed, ttl, maxUses, actor(request));
        // LinkedHashMap is used because Map.of rejects null values and expiresAt can be null; it
        // also keeps the JSON key order code, fingerprint, expiresAt, id.
        Map<String, Object> out = new LinkedHashMap<>();
        // This response is the only place in this controller that returns the plain code;
        // listCodes returns the service's listing instead.
        out.put("code", minted.code());
        out.put("fingerprint", minted.fingerprint());
        // The Instant string is ISO-8601 in UTC with a trailing Z.
        out.put("expiresAt", minted.expiresAt() == null ? null : minted.expiresAt().toInstant().toString());
        out.put("id", minted.id().toString());
        return ResponseEntity.ok(out);
    }

    @GetMapping("/receive-codes")
    @Operation(summary = "This installation's receive codes, fingerprints only (owner only)")
    public ResponseEntity<?> listCodes(HttpServletRequest request) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(Map.of("codes", transfer.listReceiveCodes()));
    }

    @PostMapping("/receive-codes/{id}/revoke")
    @Operation(summary = "Revoke a receive code (owner only)")
    public ResponseEntity<?> revokeCode(HttpServletRequest request, @PathVariable UUID id) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(Map.of("code", transfer.revokeReceiveCode(id, actor(request))));
    }

    // --- Inbox ---

    @GetMapping("/inbox")
    @Operation(summary = "Objects that arrived from other installations (owner only)")
    public ResponseEntity<?> inbox(HttpServletRequest request,
                                   @RequestParam(required = false) String status,
                                   @RequestParam(required = false) String contentType) {
        if (!admin.isAdmin(request)) return forbidden();
        List<Map<String, Object>> rows = inbound.listInbox(status, contentType).stream()
                .map(inbound::payload).toList();
        return ResponseEntity.ok(Map.of("items", rows));
    }

    @GetMapping("/inbox/summary")
    @Operation(summary = "How much is waiting in the transfer inbox (owner only)")
    public ResponseEntity<?> inboxSummary(HttpServletRequest request) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(inbound.summary());
    }

    @GetMapping("/inbox/{envelopeId}")
    @Operation(summary = "One inbound object, its sealed payload opened for display (owner only)")
    public ResponseEntity<?> inboxOne(HttpServletRequest request, @PathVariable UUID envelopeId) {
        if (!admin.isAdmin(request)) return forbidden();
        // one() finds the item by scanning the unfiltered inbox listing and throws a NOT_FOUND
        // ContactException, mapped to 404, when no envelope id matches.
        return ResponseEntity.ok(Map.of("item", inbound.payload(one(envelopeId))));
    }

    @PostMapping("/inbox/{envelopeId}/accept")
    @Operation(summary = "Accept an inbound object; a signed receipt goes back (owner only)")
    public ResponseEntity<?> accept(HttpServletRequest request, @PathVariable UUID envelopeId) {
        if (!admin.isAdmin(request)) return forbidden();
        TransferItem item = inbound.accept(envelopeId, actor(request));
        return ResponseEntity.ok(Map.of("item", inbound.payload(item)));
    }

    @PostMapping("/inbox/{envelopeId}/reject")
    @Operation(summary = "Reject an inbound object; a signed receipt goes back (owner only)")
    public ResponseEntity<?> reject(HttpServletRequest request, @PathVariable UUID envelopeId) {
        if (!admin.isAdmin(request)) return forbidden();
        TransferItem item = inbound.reject(envelopeId, actor(request));
        return ResponseEntity.ok(Map.of("item", inbound.payload(item)));
    }

    @GetMapping("/inbox/{envelopeId}/file")
    @Operation(summary = "Download the decrypted bytes of an accepted file (owner only)")
    public ResponseEntity<?> file(HttpServletRequest request, @PathVariable UUID envelopeId) {
        if (!admin.isAdmin(request)) return forbidden();
        TransferInboundService.DownloadedFile file = inbound.downloadFile(envelopeId);
        HttpHeaders headers = new HttpHeaders();
        // A null or blank stored type falls back to application/octet-stream; a non-blank type
        // that cannot be parsed makes parseMediaType throw InvalidMediaTypeException.
        headers.setContentType(file.contentType() != null && !file.contentType().isBlank()
                ? MediaType.parseMediaType(file.contentType())
                : MediaType.APPLICATION_OCTET_STREAM);
        // The attachment disposition makes the browser download the file; "file.bin" is used when
        // no name was stored.
        headers.setContentDisposition(ContentDisposition.attachment()
                .filename(file.fileName() == null ? "file.bin" : file.fileName()).build());
        // The whole decrypted file is held in memory as one byte array and sent in a single
        // response.
        return new ResponseEntity<>(new ByteArrayResource(file.bytes()), headers, HttpStatus.OK);
    }

    private TransferItem one(UUID envelopeId) {
        // Scans the full inbox list in order, so the cost grows with inbox size; the first item
        // whose envelope id equals the argument is returned.
        return inbound.listInbox(null, null).stream()
                .filter(i -> envelopeId.equals(i.getEnvelopeId()))
                .findFirst()
                .orElseThrow(() -> ContactException
                        .notFound("объект не найден"));
    }

    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // The switch expression has no default, so adding a kind to ContactException's enum
        // without a case here stops compilation.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND ->
                HttpStatus.NOT_FOUND;
            case CONFLICT ->
                HttpStatus.CONFLICT;
            case INVALID ->
                HttpStatus.BAD_REQUEST;
            case RATE_LIMITED ->
                HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN ->
                HttpStatus.FORBIDDEN;
        };
        // String.valueOf turns a null message into the text "null" because Map.of would throw on a
        // null value; error carries the kind name, matching the "INVALID" that badRequest() sends.
        return ResponseEntity.status(status).body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    private String actor(HttpServletRequest request) {
        // The prefix makes every actor passed to the services read as "admin:<subject>".
        return "admin:" + admin.subject(request);
    }

    private static ResponseEntity<?> forbidden() {
        // Owner denial sends only a message field, unlike handle() and badRequest(), which also
        // send an error code.
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("message", "Это доступно владельцу установки"));
    }

    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.badRequest().body(Map.of("error", "INVALID", "message", message));
    }

    /**
     * Request body for send; any field left out of the JSON arrives as null.
     */
    public record SendBody(TargetBody target, String contentType, SourceBody source,
                           String classification) {
    }

    /**
     * Three ways of naming the recipient, copied unchanged into TransferService.Target.
     */
    public record TargetBody(UUID contactId, String nodeId, String receiveCode) {
    }

    /**
     * Fields copied unchanged, in the same order, into TransferPayloadFactory.Source.
     */
    public record SourceBody(String text, String url, UUID taskId, UUID pageId, UUID attachmentId) {
    }

    /**
     * Wrapper types let each setting be omitted; only ttlMinutes gets a default in mintCode.
     */
    public record CodeBody(List<String> allowedContentTypes, Long ttlMinutes, Integer maxUses) {
    }
}
