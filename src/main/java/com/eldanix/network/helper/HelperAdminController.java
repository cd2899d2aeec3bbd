/*
 * Exposes owner-only REST endpoints for managing helper hosts, node-to-helper approvals and
 * mailbox bindings, and for previewing route resolution. Each endpoint handler first asks the
 * admin guard about the request and returns 403 if it says no. Otherwise it hands the work to the
 * host or mailbox service and turns the returned entities into ordered maps for the response. A
 * HelperException thrown by either service during a handler lands in the local exception handler,
 * which turns its kind into an HTTP status.
 */
package com.eldanix.network.helper;

import com.eldanix.network.NetworkAdminGuard;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Управляющий API для owner-панели: хосты-помощники, их привязки к node,
 * почтовые ящики-помощники и решение маршрута. Каждая операция доступна
 * только владельцу установки.
 */
@RestController
@RequiredArgsConstructor
public class HelperAdminController {

    /**
     * Lombok generates a constructor for these final fields, so Spring injects the services and
     * the guard through it.
     */
    private final HelperHostService hostService;
    private final MailboxService mailbox;
    private final NetworkAdminGuard admin;

    // ── Хосты-помощники ─────────────────────────────────────────────────

    @GetMapping("/v1/network/helper-hosts")
    @Operation(summary = "List helper hosts (owner only)")
    public ResponseEntity<?> listHosts(HttpServletRequest request) {
        // The guard check comes before any service call, so a non-owner request never reads or
        // changes data. The same check opens every other endpoint.
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(Map.of("hosts",
                hostService.listHosts().stream().map(HelperAdminController::host).toList()));
    }

    @PostMapping("/v1/network/helper-hosts")
    @Operation(summary = "Add a helper host (owner only)")
    public ResponseEntity<?> createHost(HttpServletRequest request,
                                        @RequestBody HelperHostService.HostForm form) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(Map.of("host", host(hostService.createHost(form))));
    }

    @PutMapping("/v1/network/helper-hosts/{helperHostId}")
    @Operation(summary = "Edit a helper host (owner only)")
    public ResponseEntity<?> updateHost(HttpServletRequest request,
                                        @PathVariable UUID helperHostId,
                                        @RequestBody HelperHostService.HostForm form) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(Map.of("host", host(hostService.updateHost(helperHostId, form))));
    }

    @DeleteMapping("/v1/network/helper-hosts/{helperHostId}")
    @Operation(summary = "Remove a helper host (owner only)")
    public ResponseEntity<?> deleteHost(HttpServletRequest request, @PathVariable UUID helperHostId) {
        if (!admin.isAdmin(request)) return forbidden();
        // Success is reported only if deleteHost returns. If it throws a HelperException instead,
        // the handler below builds the response.
        hostService.deleteHost(helperHostId);
        return ResponseEntity.ok(Map.of("deleted", true));
    }

    // ── Привязки node ↔ helper ──────────────────────────────────────────

    @GetMapping("/v1/network/node/helper-bindings")
    @Operation(summary = "List this node's approved helpers (owner only)")
    public ResponseEntity<?> listBindings(HttpServletRequest request) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(Map.of("bindings",
                hostService.listBindings().stream().map(HelperAdminController::binding).toList()));
    }

    @PostMapping("/v1/network/node/helper-bindings")
    @Operation(summary = "Approve a helper for a node (owner only)")
    public ResponseEntity<?> approve(HttpServletRequest request, @RequestBody ApproveBody body) {
        if (!admin.isAdmin(request)) return forbidden();
        // Only helperHostId is checked here. nodeId and status go to the service as they are,
        // possibly null.
        if (body == null || body.helperHostId() == null) {
            return ResponseEntity.badRequest().body(Map.of(
                    "error", "INVALID", "message", "нужен helperHostId"));
        }
        // The approver is recorded as "admin:" followed by the guard's subject for this request. A
        // subject of "alice" becomes "admin:alice".
        NodeHelperBinding row = hostService.approve(body.nodeId(), body.helperHostId(),
                body.status(), "admin:" + admin.subject(request));
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(Map.of("binding", binding(row)));
    }

    @DeleteMapping("/v1/network/node/helper-bindings/{id}")
    @Operation(summary = "Remove a helper approval (owner only)")
    public ResponseEntity<?> deleteBinding(HttpServletRequest request, @PathVariable UUID id) {
        if (!admin.isAdmin(request)) return forbidden();
        hostService.deleteBinding(id);
        return ResponseEntity.ok(Map.of("deleted", true));
    }

    // ── Почтовые ящики-помощники ────────────────────────────────────────

    @GetMapping("/v1/network/node/mailbox-bindings")
    @Operation(summary = "List mailbox bindings this host holds (owner only)")
    public ResponseEntity<?> listMailboxBindings(HttpServletRequest request) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.ok(Map.of("bindings",
                mailbox.listBindings().stream().map(HelperAdminController::mailboxBinding).toList()));
    }

    @PostMapping("/v1/network/node/mailbox-bindings")
    @Operation(summary = "Open a mailbox binding (owner only)")
    public ResponseEntity<?> createMailboxBinding(HttpServletRequest request,
                                                  @RequestBody MailboxService.BindingForm form) {
        if (!admin.isAdmin(request)) return forbidden();
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(Map.of("binding", mailboxBinding(mailbox.createBinding(form))));
    }

    @PutMapping("/v1/network/node/mailbox-bindings/{bindingId}")
    @Operation(summary = "Change a mailbox binding's status (owner only)")
    public ResponseEntity<?> updateMailboxBinding(HttpServletRequest request,
                                                  @PathVariable UUID bindingId,
                                                  @RequestBody StatusBody body) {
        if (!admin.isAdmin(request)) return forbidden();
        // If the body is missing, a null status goes to the service, and that method decides what
        // a null status means.
        return ResponseEntity.ok(Map.of("binding",
                mailboxBinding(mailbox.updateBindingStatus(bindingId, body == null ? null : body.status()))));
    }

    @DeleteMapping("/v1/network/node/mailbox-bindings/{bindingId}")
    @Operation(summary = "Close a mailbox binding (owner only)")
    public ResponseEntity<?> deleteMailboxBinding(HttpServletRequest request,
                                                  @PathVariable UUID bindingId) {
        if (!admin.isAdmin(request)) return forbidden();
        mailbox.deleteBinding(bindingId);
        return ResponseEntity.ok(Map.of("deleted", true));
    }

    // ── Резолвер маршрута ───────────────────────────────────────────────

    @PostMapping("/v1/network/routing/resolve")
    @Operation(summary = "Show which route a destination would take (owner only)")
    public ResponseEntity<?> resolve(HttpServletRequest request, @RequestBody ResolveBody body) {
        if (!admin.isAdmin(request)) return forbidden();
        // Whitespace-only ids are rejected as well as missing ones, because isBlank is true for "
        // ".
        if (body == null || body.recipientNodeId() == null || body.recipientNodeId().isBlank()) {
            return ResponseEntity.badRequest().body(Map.of(
                    "error", "INVALID", "message", "нужен recipientNodeId"));
        }
        // A missing onlineDirect flag counts as false. null gives false, and Boolean.TRUE gives
        // true. Whatever the service returns is sent back as the response body unchanged.
        return ResponseEntity.ok(hostService.resolveRoute(body.recipientNodeId(),
                body.onlineDirect() != null && body.onlineDirect()));
    }

    // ── Ошибки доменного уровня ─────────────────────────────────────────

    @ExceptionHandler(HelperException.class)
    public ResponseEntity<?> handle(HelperException e) {
        // The switch expression covers every Kind constant and has no default branch, so adding a
        // constant to HelperException.Kind stops compilation until a case is added here. For
        // example, RATE_LIMITED becomes 429.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        // Map.of rejects null values, so the message goes through String.valueOf. A null message
        // becomes the text "null" instead of causing an exception while the error response is
        // built.
        return ResponseEntity.status(status)
                .body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    /**
     * This response carries only a message and no "error" code, unlike the INVALID and
     * domain-error bodies.
     */
    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("message", "Это настраивает владелец установки"));
    }

    private static Map<String, Object> host(HelperHost h) {
        // A LinkedHashMap is used because several values can be null, which Map.of would reject.
        // It also keeps keys in insertion order for the response.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("helperHostId", str(h.getHelperHostId()));
        m.put("nodeId", h.getNodeId());
        m.put("hostKind", h.getHostKind());
        m.put("capabilities", h.getCapabilities());
        m.put("endpointHints", h.getEndpointHints());
        m.put("trustLevel", h.getTrustLevel());
        m.put("allowedContentTypes", h.getAllowedContentTypes());
        m.put("allowedClassifications", h.getAllowedClassifications());
        m.put("retentionPolicy", h.getRetentionPolicy());
        m.put("priority", h.getPriority());
        m.put("status", h.getStatus());
        m.put("lastProbeAt", iso(h.getLastProbeAt()));
        m.put("createdAt", iso(h.getCreatedAt()));
        return m;
    }

    /**
     * Converts a binding to a map in the same way as host, including the null-tolerant UUID and
     * date conversion.
     */
    private static Map<String, Object> binding(NodeHelperBinding b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", str(b.getId()));
        m.put("nodeId", b.getNodeId());
        m.put("helperHostId", str(b.getHelperHostId()));
        m.put("status", b.getStatus());
        m.put("approvedBy", b.getApprovedBy());
        m.put("note", b.getNote());
        m.put("createdAt", iso(b.getCreatedAt()));
        return m;
    }

    private static Map<String, Object> mailboxBinding(MailboxBinding b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("bindingId", str(b.getBindingId()));
        m.put("nodeId", b.getNodeId());
        m.put("helperHostId", str(b.getHelperHostId()));
        m.put("mailboxAddress", b.getMailboxAddress());
        m.put("allowedSendersPolicy", b.getAllowedSendersPolicy());
        m.put("allowedContentTypes", b.getAllowedContentTypes());
        m.put("ttlPolicy", b.getTtlPolicy());
        m.put("status", b.getStatus());
        m.put("createdAt", iso(b.getCreatedAt()));
        return m;
    }

    /**
     * Passes null through, so an unset id appears as null instead of throwing.
     */
    private static String str(UUID id) {
        return id == null ? null : id.toString();
    }

    /**
     * Formats the date as an ISO-8601 UTC instant, for example 2024-01-02T03:04:05Z. A null date
     * stays null.
     */
    private static String iso(Date d) {
        return d == null ? null : d.toInstant().toString();
    }

    /**
     * Request bodies for the approve, mailbox-status and resolve endpoints. Fields left out of the
     * JSON arrive as null.
     */
    public record ApproveBody(String nodeId, UUID helperHostId, String status) {}
    public record StatusBody(String status) {}
    public record ResolveBody(String recipientNodeId, Boolean onlineDirect) {}
}
