/*
 * REST endpoints under /v1/network that let an organisation publish its presence and let the owner
 * manage it. Only the presence-card GET answers anyone; every other handler returns 403 through
 * forbidden() unless NetworkAdminGuard accepts the request, and on writes it hands
 * admin.subject(request) to the service as the acting party. Card and visibility writes answer by
 * calling node() again, so callers get the same shape as GET /node. Contact writes copy request
 * fields onto an entity with fromRequest and render it back through contactPayload.
 */
package com.eldanix.network.presence;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.network.primarycontact.PrimaryContactRoutingPolicy;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The presence surface: what organisations say about themselves, and where a
 * visitor can reach them.
 */
@RestController
@RequestMapping("/v1/network")
@RequiredArgsConstructor
public class NetworkPresenceController {
    /**
     * Every read and write of node state goes through this service; the controller only checks
     * ownership, validates input and shapes responses.
     */
    private final NodePresenceService presence;
    private final NetworkAdminGuard admin;

    // ─── The public card — what organisations say about THEMSELVES ──────────

    /**
     * This organisation's signed public presence card. Unauthenticated — anyone
     * may ask "who are you?"
     */
    @GetMapping("/node/presence-card")
    @Operation(summary = "This organisation's signed public presence card")
    public ResponseEntity<?> presenceCard() {
        // The card and its signature are read from one signedCard() result rather than fetched
        // separately. The LinkedHashMap keeps the JSON keys in insertion order: card, signature,
        // published, visibility.
        NodePresenceService.SignedPresenceCard card = presence.signedCard();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("card", card.card().toMap());
        out.put("signature", card.signature());
        out.put("published", presence.publishable());
        out.put("visibility", presence.effectiveVisibility().name());
        return ResponseEntity.ok(out);
    }

    // ─── This node: state, readiness, and what we can honestly say about it ─

    /** What this node is, how visible it is, and the readiness breakdown behind that answer. */
    @GetMapping("/node")
    @Operation(summary = "This node's presence, visibility and readiness (owner only)")
    public ResponseEntity<?> node(HttpServletRequest request) {
        // Effective and default visibility are reported side by side with the audit fields of the
        // last change. Those timestamps pass through iso, so a value that was never set shows as
        // null instead of failing.
        if (!admin.isAdmin(request)) return forbidden();
        NodePresence row = presence.presence();
        NodePresenceService.Readiness readiness = presence.readiness();
        Map<String, Object> visibility = new LinkedHashMap<>();
        visibility.put("effective", presence.effectiveVisibility().name());
        visibility.put("default", presence.defaultVisibility().name());
        visibility.put("decided", presence.visibilityDecided());
        visibility.put("changedAt", iso(row.getVisibilityChangedAt()));
        visibility.put("changedBy", row.getVisibilityChangedBy());
        visibility.put("reason", row.getVisibilityReason());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("nodeId", row.getNodeId());
        out.put("kind", presence.kind().name());
        out.put("visibility", visibility);
        out.put("readiness", readiness.toMap());
        out.put("card", presence.card().toMap());
        // Contacts use contactPayload, so this list has the same element shape as GET
        // /primary-contacts.
        out.put("primaryContacts", presence.allContacts().stream().map(this::contactPayload).toList());
        return ResponseEntity.ok(out);
    }

    /**
     * Edit what this organisation says about itself. Owner only.
     */
    @PutMapping("/node/presence-card")
    @Operation(summary = "Edit what this organisation says about itself (owner only)")
    public ResponseEntity<?> editPresence(HttpServletRequest request,
                                          @RequestBody NodePresenceService.PresenceEdit edit) {
        if (!admin.isAdmin(request)) return forbidden();
        // After the update, node(request) rebuilds the whole view from the service, so the reply
        // shows the stored state rather than echoing the request.
        presence.update(edit, admin.subject(request));
        // Answer with the full, fresh self-description — same shape as GET /node.
        return node(request);
    }

    /**
     * Set or clear the visibility override. Body: {@code {"visibility":"LISTED","reason":"…"}}.
     * An empty/blank {@code visibility} clears the override. Owner only.
     */
    @PutMapping("/node/visibility")
    @Operation(summary = "Set or clear this organisation's visibility (owner only)")
    public ResponseEntity<?> setVisibility(HttpServletRequest request,
                                           @RequestBody VisibilityRequest body) {
        if (!admin.isAdmin(request)) return forbidden();
        // A missing body, a null visibility or a blank visibility all give null, which clears the
        // override. Parsing falls back to null too, so unknown text also lands on null here.
        NodeVisibility wanted = body == null || body.visibility() == null || body.visibility().isBlank()
                ? null
                : NodeVisibility.parse(body.visibility(), null);
        // This second test tells an unknown value apart from a deliberate clear. For example ""
        // clears the override, but "BOGUS" parses to null while being non-blank, so it gets a 400
        // instead of silently clearing.
        if (body != null && body.visibility() != null && !body.visibility().isBlank() && wanted == null) {
            return ResponseEntity.badRequest().body(Map.of(
                    "message", "Не знаю такого состояния видимости: " + body.visibility()));
        }
        // The reason is passed on both set and clear; with no body it is null.
        presence.setVisibility(wanted, admin.subject(request),
                body == null ? null : body.reason());
        return node(request);
    }

    // ─── Primary contacts — the front doors ─────────────────────────────────

    @GetMapping("/primary-contacts")
    @Operation(summary = "This organisation's front doors (owner only)")
    public ResponseEntity<?> contacts(HttpServletRequest request) {
        if (!admin.isAdmin(request)) return forbidden();
        List<Map<String, Object>> out = new ArrayList<>();
        for (PrimaryContact contact : presence.allContacts()) {
            out.add(contactPayload(contact));
        }
        return ResponseEntity.ok(Map.of("contacts", out));
    }

    @PostMapping("/primary-contacts")
    @Operation(summary = "Add a front door (owner only)")
    public ResponseEntity<?> addContact(HttpServletRequest request,
                                        @RequestBody ContactRequest body) {
        if (!admin.isAdmin(request)) return forbidden();
        // Only creation requires an address. editContact does not check it, so an edit can leave
        // the stored address untouched.
        if (body == null || body.address() == null || body.address().isBlank()) {
            return ResponseEntity.badRequest().body(Map.of(
                    "message", "Нужен адрес: куда именно писать или звонить"));
        }
        // A fresh entity goes through fromRequest, which also fills in the default kind and label
        // before the service saves it.
        PrimaryContact saved = presence.saveContact(fromRequest(new PrimaryContact(), body), admin.subject(request));
        return ResponseEntity.ok(contactPayload(saved));
    }

    @PutMapping("/primary-contacts/{id}")
    @Operation(summary = "Edit a front door (owner only)")
    public ResponseEntity<?> editContact(HttpServletRequest request, @PathVariable UUID id,
                                         @RequestBody ContactRequest body) {
        if (!admin.isAdmin(request)) return forbidden();
        // Only fields present in the body overwrite the stored contact. An unknown id gives 404
        // without saving anything.
        return presence.contact(id)
                .map(existing -> ResponseEntity.ok(contactPayload(
                        presence.saveContact(fromRequest(existing, body), admin.subject(request)))))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("message", "Не нашли такую точку контакта")));
    }

    /**
     * Retire a front door instead of deleting it.
     */
    @DeleteMapping("/primary-contacts/{id}")
    @Operation(summary = "Retire a front door (owner only)")
    public ResponseEntity<?> retireContact(HttpServletRequest request, @PathVariable UUID id) {
        if (!admin.isAdmin(request)) return forbidden();
        // The service returns the retired row, so the payload carries its retiredAt. An unknown id
        // gives 404.
        return presence.retireContact(id, admin.subject(request))
                .map(retired -> ResponseEntity.ok(contactPayload(retired)))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("message", "Не нашли такую точку контакта")));
    }

    /**
     * A null request field means "leave as is", which lets create and edit share this method.
     * Strings are trimmed, except description. An unrecognised kind falls back to OFFICE. Actions
     * are stored comma-joined, so ["call","email"] becomes "call,email"; contactPayload splits
     * them back into a list.
     */
    private PrimaryContact fromRequest(PrimaryContact target, ContactRequest body) {
        if (body.label() != null) target.setLabel(body.label().trim());
        if (body.displayName() != null) target.setDisplayName(body.displayName().trim());
        if (body.kind() != null) target.setContactKind(PrimaryContactKind.parse(body.kind(), PrimaryContactKind.OFFICE).name());
        if (body.description() != null) target.setDescription(body.description());
        if (body.address() != null) target.setAddress(body.address().trim());
        if (body.actions() != null) target.setActions(String.join(",", body.actions()));
        if (body.workingHours() != null) target.setWorkingHours(body.workingHours().trim());
        if (body.position() != null) target.setPosition(body.position());
        if (body.routingPolicy() != null) {
            // A blank routing policy clears it to null. Unrecognised text falls back to OPEN, so
            // "xyz" is stored as "OPEN".
            String raw = body.routingPolicy().trim();
            target.setRoutingPolicy(raw.isEmpty() ? null
                    : PrimaryContactRoutingPolicy.parse(raw, PrimaryContactRoutingPolicy.OPEN).name());
        }
        // The required fields must be present whichever path created the row;
        // default them rather than fail.
        if (target.getContactKind() == null) target.setContactKind(PrimaryContactKind.OFFICE.name());
        // These defaults only apply when the row still has no kind or label, which in practice
        // means a new contact whose request left them out.
        if (target.getLabel() == null) target.setLabel("office");
        return target;
    }

    /**
     * The id is null for an entity that has not been assigned one yet. Actions are turned back
     * from comma-joined text into a list.
     */
    private Map<String, Object> contactPayload(PrimaryContact contact) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", contact.getId() == null ? null : contact.getId().toString());
        m.put("label", contact.getLabel());
        m.put("displayName", contact.getDisplayName());
        m.put("kind", contact.getContactKind());
        m.put("description", contact.getDescription());
        m.put("address", contact.getAddress());
        m.put("actions", NodePresenceService.splitCsv(contact.getActions()));
        m.put("workingHours", contact.getWorkingHours());
        m.put("position", contact.getPosition());
        m.put("routingPolicy", contact.getRoutingPolicy());
        m.put("retiredAt", iso(contact.getRetiredAt()));
        return m;
    }

    /**
     * The same 403 body is used by every owner-only endpoint.
     */
    private ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of(
                "message", "Это решает владелец установки"));
    }

    /**
     * Instant.toString gives ISO-8601 in UTC with a trailing Z. A null date stays null, so missing
     * timestamps serialise as JSON null.
     */
    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }

    /**
     * Both fields may be null; a null or blank visibility means "clear the override".
     */
    public record VisibilityRequest(String visibility, String reason) {
    }

    /**
     * Every field may be null. On edit, null leaves the stored value unchanged; on create, kind
     * and label then get defaults.
     */
    public record ContactRequest(String label, String displayName, String kind, String description,
                                 String address, List<String> actions, String workingHours,
                                 Integer position, String routingPolicy) {
    }
}
