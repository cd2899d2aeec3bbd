/*
 * Serves the admin-only send, call and ledger endpoints. Each handler asks the admin guard about
 * the request first and returns 401 before anything else is read. The send and call handlers wrap
 * contactId and nodeId in a Target and pass it to the action service with an actor string of the
 * form "admin:<subject>". They then return the service's message payload plus its delivery fields
 * in an ordered map. Any ContactException thrown by a handler here is turned into an HTTP status
 * by the local exception handler.
 */
package com.eldanix.network.primarycontact;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.network.contact.ContactException;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Администраторские действия Primary Contact.
 *
 * /message и /call отправляют сообщение или звонок на переднюю дверь другой ноды и сразу
 * возвращают статус доставки. /messages — журнал приёмной этой установки в обе стороны,
 * новые сверху. Все методы доступны только администратору.
 */
@RestController
@RequestMapping("/v1/network/actions")
@RequiredArgsConstructor
public class PrimaryContactActionsController {

    private final PrimaryContactActionService actions;
    /**
     * Used on every request, both to gate access and to supply the subject for the actor string.
     */
    private final NetworkAdminGuard admin;

    /**
     * contactId, nodeId and text are passed on unchanged; this controller does not check them, so
     * any validation happens in the service.
     */
    public record MessageBody(UUID contactId, String nodeId, String contactLabel, String text) { }

    public record CallBody(UUID contactId, String nodeId, String contactLabel) { }

    @PostMapping("/message")
    @Operation(summary = "Write to a node's front door")
    public ResponseEntity<?> message(@RequestBody(required = false) MessageBody body,
                                     HttpServletRequest req) {
        // The admin check runs before the body check, so a caller who is not an admin gets 401
        // even when no body is sent.
        if (!admin.isAdmin(req)) return unauthorized();
        // Because the body is optional, a missing body arrives as null instead of a framework
        // error; this reply has the same INVALID shape as the exception handler.
        if (body == null) return badRequest("нужно тело запроса");
        PrimaryContactMessage row = actions.sendMessage(
                new PrimaryContactActionService.Target(body.contactId(), body.nodeId()),
                body.contactLabel(), body.text(), actor(req));
        // LinkedHashMap keeps the JSON key order. Unlike Map.of, it also accepts null values, such
        // as an empty delivery error.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("message", actions.payload(row));
        out.put("deliveryStatus", row.getDeliveryStatus());
        out.put("error", row.getLastDeliveryError());
        return ResponseEntity.ok(out);
    }

    @PostMapping("/call")
    @Operation(summary = "Place a call at a node's front door")
    public ResponseEntity<?> call(@RequestBody(required = false) CallBody body,
                                  HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        if (body == null) return badRequest("нужно тело запроса");
        // placeCall returns both the stored message row and a call URL, so both can go into the
        // response.
        PrimaryContactActionService.Placed placed = actions.placeCall(
                new PrimaryContactActionService.Target(body.contactId(), body.nodeId()),
                body.contactLabel(), actor(req));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("message", actions.payload(placed.message()));
        out.put("callUrl", placed.callUrl());
        out.put("deliveryStatus", placed.message().getDeliveryStatus());
        return ResponseEntity.ok(out);
    }

    @GetMapping("/messages")
    @Operation(summary = "This installation's reception ledger, both directions, newest first")
    public ResponseEntity<?> messages(@RequestParam(required = false) String direction,
                                      @RequestParam(required = false) String kind,
                                      @RequestParam(required = false) String status,
                                      HttpServletRequest req) {
        if (!admin.isAdmin(req)) return unauthorized();
        // The filters are passed through as raw strings, and any of them may be null. Each row
        // goes through the same payload mapping as the send endpoints, so all three endpoints
        // return one message shape.
        List<Map<String, Object>> rows = actions.listOwn(direction, kind, status).stream()
                .map(actions::payload).toList();
        return ResponseEntity.ok(Map.of("messages", rows));
    }

    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // A switch expression over the enum must cover every constant, so adding a kind without a
        // case here stops compilation; for example, RATE_LIMITED maps to 429.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        // String.valueOf turns a null message into the text "null", because Map.of rejects null
        // values.
        return ResponseEntity.status(status).body(Map.of("error", e.getKind().name(),
                "message", String.valueOf(e.getMessage())));
    }

    private String actor(HttpServletRequest req) {
        // A subject of "ops" gives "admin:ops"; a null subject gives "admin:null".
        return "admin:" + admin.subject(req);
    }

    private static ResponseEntity<?> unauthorized() {
        // The error/message pair matches the shape produced by the exception handler.
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of(
                "error", "UNAUTHORIZED", "message", "требуется вход администратора (God Mode)"));
    }

    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.badRequest().body(Map.of("error", "INVALID", "message", message));
    }
}
