/*
 * Receives signed requests from other nodes and hands each one to a service: resolve goes to
 * NetworkUserResolveService, call and call teardown go to NetworkUserCallService, and typing/read
 * signals go to NetworkDmService. Every handler first checks only that the body and its core block
 * are present, answering 400 INVALID otherwise, and leaves the card, signature and gate checks to
 * the service it calls. Any ContactException a service throws reaches handle, which maps its kind
 * to an HTTP status and an {error, message} body.
 */
package com.eldanix.network.users;

import com.eldanix.network.contact.ContactException;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Входящие network-роуты поиска людей: resolve (запросы поиска людей), звонки (call/control) и сигналы
 * кросс-организационных DM (dm/control). Гейтится feature-флагом {@code network.users.enabled}.
 * <p><b>Инвариант NON-ENUMERATION:</b> {@code POST .../call} и {@code POST .../call/control} отдают одну и ту же
 * форму {@code {callId, status:"ACCEPTED"}} (202) для каждого принятого запроса. Не возвращай другой
 * status/код/тело в зависимости от адресата — это выдаст, существует ли пользователь.
 */
@RestController
@RequestMapping("/v1/network/users")
@ConditionalOnProperty(name = "network.users.enabled", havingValue = "true", matchIfMissing = false)
@RequiredArgsConstructor
public class NetworkUserResolveController {

    private final NetworkUserResolveService resolve;
    private final NetworkUserCallService calls;
    private final NetworkDmService dm;

    /**
     * Field names match the JSON that the outbound client posts. issuedAt stays a string here and
     * is parsed, and its freshness checked, by the service.
     */
    public record ResolveBody(
            Map<String, Object> requesterNodeCard,
            String requesterCardSignature,
            String query,
            String issuedAt,
            String requestSignature) {
    }

    @Operation(summary = "Another node asks whether a person by username or email lives here")
    @PostMapping("/resolve")
    public ResponseEntity<?> resolve(@RequestBody(required = false) ResolveBody body) {
        // A blank query gets a 400 here before the service is called, so no card verification runs
        // for it.
        if (body == null || body.query() == null || body.query().isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "INVALID",
                    "message", "тело должно содержать query и карточку узла"));
        }
        NetworkUserResolveService.Resolution result = resolve.resolve(
                body.requesterNodeCard(),
                body.requesterCardSignature(),
                body.query(),
                body.issuedAt(),
                body.requestSignature());
        // The answer is copied into fresh maps instead of serializing the records. A LinkedHashMap
        // keeps orgName before matches in the JSON.
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("orgName", result.orgName());
        java.util.List<java.util.Map<String, Object>> matches = new java.util.ArrayList<>();
        // With no matches the loop does not run and the answer still carries "matches": [] rather
        // than leaving the key out.
        for (NetworkUserResolveService.Match m : result.matches()) {
            java.util.Map<String, Object> mm = new java.util.LinkedHashMap<>();
            mm.put("remoteUserRef", m.remoteUserRef());
            mm.put("username", m.username());
            mm.put("displayName", m.displayName());
            mm.put("avatar", m.avatar());
            matches.add(mm);
        }
        out.put("matches", matches);
        return ResponseEntity.ok(out);
    }

    /**
     * The call block and its signature travel with the sender's node card and card signature. All
     * four are passed through unchanged to the call service.
     */
    public record CallBody(
            Map<String, Object> call,
            String callSignature,
            Map<String, Object> senderNodeCard,
            String senderCardSignature) {
    }

    /**
     * Shared by /call/control and /dm/control. Only control is checked here, and the other three
     * fields may be null when they reach the services.
     */
    public record ControlBody(
            Map<String, Object> control,
            String controlSignature,
            Map<String, Object> senderNodeCard,
            String senderCardSignature) {
    }

    @Operation(summary = "Another node rings one of our people — signed, gated, quietly non-enumerating")
    @PostMapping("/call")
    public ResponseEntity<?> call(@RequestBody(required = false) CallBody body) {
        if (body == null || body.call() == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "INVALID",
                    "message", "тело должно содержать блок call и карточку узла"));
        }
        NetworkUserCallService.Receipt receipt = calls.receiveInboundCall(
                body.call(), body.callSignature(), body.senderNodeCard(), body.senderCardSignature());
        // NON-ENUMERATION: одна и та же форма для каждого принятого запроса — см. заголовок класса.
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        // callId may be null. A LinkedHashMap accepts a null value where Map.of would throw, so
        // the key is still put and the response keeps the same shape.
        out.put("callId", receipt.callId() == null ? null : receipt.callId().toString());
        out.put("status", "ACCEPTED");
        return ResponseEntity.accepted().body(out);
    }

    @Operation(summary = "The other end tears a call down (declined/cancelled) — signed, gated, idempotent")
    @PostMapping("/call/control")
    public ResponseEntity<?> callControl(@RequestBody(required = false) ControlBody body) {
        if (body == null || body.control() == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "INVALID",
                    "message", "тело должно содержать блок control и карточку узла"));
        }
        NetworkUserCallService.Receipt receipt = calls.receiveInboundControl(
                body.control(), body.controlSignature(), body.senderNodeCard(), body.senderCardSignature());
        // NON-ENUMERATION: та же форма, что у /call — см. заголовок класса.
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        // The same null handling as in call, so both routes build an identical shape.
        out.put("callId", receipt.callId() == null ? null : receipt.callId().toString());
        out.put("status", "ACCEPTED");
        return ResponseEntity.accepted().body(out);
    }

    @Operation(summary = "The other end signals typing / read on a cross-org DM — signed, gated, ephemeral")
    @PostMapping("/dm/control")
    public ResponseEntity<?> dmControl(@RequestBody(required = false) ControlBody body) {
        if (body == null || body.control() == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "INVALID",
                    "message", "тело должно содержать блок control и карточку узла"));
        }
        // No receipt to echo back — the answer carries only the status.
        dm.receiveInboundControl(
                body.control(), body.controlSignature(), body.senderNodeCard(), body.senderCardSignature());
        // Map.of is fine here because the only value is a constant.
        return ResponseEntity.accepted().body(java.util.Map.of("status", "ACCEPTED"));
    }

    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // A switch expression over an enum with no default must cover every constant. A new
        // ContactException kind therefore will not compile until it is mapped here.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        return ResponseEntity.status(status)
                .body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }
}
