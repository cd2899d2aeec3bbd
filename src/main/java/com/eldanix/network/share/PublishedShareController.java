/*
 * Serves the owner's share endpoints under the same base path as the public controller:
 * publishing, listing, inspecting and revoking snapshots, pushing one to a mirror host, and
 * listing or dropping mirrors this host keeps for other nodes. Every handler runs the same two
 * gates in the same order, first the enabled flag (503) and then NetworkAdminGuard.isAdmin (403),
 * before calling PublishedShareService. Entities are flattened into insertion-ordered maps by
 * ownerPayload and mirrorPayload, with dates as ISO-8601 instants. A ShareException from the
 * service becomes a status code in the local handler.
 */
package com.eldanix.network.share;

import com.eldanix.network.NetworkAdminGuard;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The owner's view of published snapshots: publishing, listing, revoking,
 * pushing to mirror hosts, and managing the mirrors this host holds for
 * other nodes. Everything here is owner-only.
 */
@RestController
@RequestMapping("/v1/network/shares")
@RequiredArgsConstructor
public class PublishedShareController {

    private final PublishedShareService shares;
    private final NetworkAdminGuard admin;

    /**
     * This is the same property the public controller reads, so one switch turns off both the
     * owner and the public endpoints.
     */
    @Value("${network.shares.enabled:true}")
    private boolean enabled;

    @PostMapping("/publish")
    @Operation(summary = "Publish an object as a portable snapshot with its own link (owner only)")
    public ResponseEntity<?> publish(HttpServletRequest request,
                                     @RequestBody(required = false)
                                     PublishedShareService.PublishInput body) {
        // Because the flag is checked before the admin check, anyone, owner or not, gets 503 while
        // sharing is off instead of a 403.
        if (!enabled) {
            return disabled();
        }
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        // The body may be null (required = false), and checking it is left to publish;
        // admin.subject(request) is passed along as the acting user.
        PublishedSnapshot saved = shares.publish(body, admin.subject(request));
        return ResponseEntity.ok(ownerPayload(saved));
    }

    @GetMapping
    @Operation(summary = "Every snapshot this installation has published (owner only)")
    public ResponseEntity<?> list(HttpServletRequest request) {
        if (!enabled) {
            return disabled();
        }
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // Unlike the public listing, each entry goes through ownerPayload, which also exposes the
        // share token and the revocation fields.
        for (PublishedSnapshot s : shares.all()) {
            out.add(ownerPayload(s));
        }
        return ResponseEntity.ok(Map.of("shares", out));
    }

    /**
     * Spring prefers literal paths such as /listed and /mirrors over this pattern, so those
     * requests never reach here; a segment that is not a UUID fails conversion before the method
     * runs.
     */
    @GetMapping("/{snapshotId}")
    @Operation(summary = "One published snapshot, owner's full view (owner only)")
    public ResponseEntity<?> one(HttpServletRequest request, @PathVariable UUID snapshotId) {
        if (!enabled) {
            return disabled();
        }
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        // A missing snapshot gives 404 with only a message key, with no "error" key like the
        // ShareException responses. The explicit type witness on map lets both branches agree on
        // ResponseEntity<?>.
        return shares.get(snapshotId)
                .<ResponseEntity<?>>map(s -> ResponseEntity.ok(ownerPayload(s)))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("message", "нет такой публикации")));
    }

    @PostMapping("/{snapshotId}/revoke")
    @Operation(summary = "Withdraw a published snapshot; its link stops resolving (owner only)")
    public ResponseEntity<?> revoke(HttpServletRequest request, @PathVariable UUID snapshotId) {
        if (!enabled) {
            return disabled();
        }
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        // Answers with the snapshot the service returns after revoking, in the same shape as list
        // and one.
        return ResponseEntity.ok(ownerPayload(shares.revoke(snapshotId, admin.subject(request))));
    }

    @PostMapping("/{snapshotId}/mirror")
    @Operation(summary = "Push a snapshot to another host so it survives us going offline (owner only)")
    public ResponseEntity<?> mirror(HttpServletRequest request,
                                    @PathVariable UUID snapshotId,
                                    @RequestBody(required = false) MirrorRequest body) {
        if (!enabled) {
            return disabled();
        }
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        // Only null or blank is rejected here; the host value is otherwise passed through to the
        // service as given.
        if (body == null || body.mirrorHost() == null || body.mirrorHost().isBlank()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("message", "нужен адрес хоста-зеркала"));
        }
        // A failed delivery still answers 200, and the outcome is read from "delivered" and
        // "error". A LinkedHashMap is used because error may be null, which Map.of would reject.
        ShareMirrorSender.Delivery delivery = shares.publishToMirror(
                snapshotId, body.mirrorHost(), admin.subject(request));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("delivered", delivery.ok());
        out.put("error", delivery.error());
        return ResponseEntity.ok(out);
    }

    @GetMapping("/mirrors")
    @Operation(summary = "Snapshots this host is mirroring for other nodes (owner only)")
    public ResponseEntity<?> mirrors(HttpServletRequest request) {
        if (!enabled) {
            return disabled();
        }
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (ShareMirror m : shares.heldMirrors()) {
            out.add(mirrorPayload(m));
        }
        return ResponseEntity.ok(Map.of("mirrors", out));
    }

    @DeleteMapping("/mirrors/{mirrorId}")
    @Operation(summary = "Stop mirroring another node's snapshot (owner only)")
    public ResponseEntity<?> dropMirror(HttpServletRequest request,
                                        @PathVariable UUID mirrorId) {
        if (!enabled) {
            return disabled();
        }
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        // The service returns false when there is nothing to drop, which becomes 404 here rather
        // than an exception.
        boolean dropped = shares.dropMirror(mirrorId, admin.subject(request));
        if (!dropped) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(Map.of("message", "нет такого зеркала"));
        }
        return ResponseEntity.ok(Map.of("dropped", true));
    }

    private Map<String, Object> ownerPayload(PublishedSnapshot s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("snapshotId", s.getId().toString());
        m.put("sourceEntityType", s.getSourceEntityType());
        m.put("sourceEntityId", s.getSourceEntityId());
        m.put("title", s.getTitle());
        m.put("excerpt", s.getExcerpt());
        m.put("contentRef", s.getContentRef());
        m.put("shareToken", s.getShareToken());
        m.put("visibility", s.getVisibility());
        m.put("classification", s.getClassification());
        m.put("createdBy", s.getCreatedBy());
        m.put("createdAt", iso(s.getCreatedAt()));
        m.put("expiresAt", iso(s.getExpiresAt()));
        m.put("revokedAt", iso(s.getRevokedAt()));
        m.put("revokedBy", s.getRevokedBy());
        // Liveness depends only on revokedAt being null, so a snapshot whose expiresAt has already
        // passed still reports live as true.
        m.put("live", s.getRevokedAt() == null);
        return m;
    }

    /**
     * This payload has no share token, excerpt or content reference, only metadata about the
     * mirrored snapshot and its verification result.
     */
    private Map<String, Object> mirrorPayload(ShareMirror m) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mirrorId", m.getId().toString());
        out.put("snapshotId", m.getSnapshotId());
        out.put("sourceNodeId", m.getSourceNodeId());
        out.put("sourceNodeName", m.getSourceNodeName());
        out.put("sourceEntityType", m.getSourceEntityType());
        out.put("title", m.getTitle());
        out.put("visibility", m.getVisibility());
        out.put("classification", m.getClassification());
        out.put("verification", m.getVerification());
        out.put("revokedAt", iso(m.getRevokedAt()));
        out.put("receivedAt", iso(m.getReceivedAt()));
        return out;
    }

    public record MirrorRequest(String mirrorHost) { }

    @ExceptionHandler(ShareException.class)
    public ResponseEntity<?> handle(ShareException e) {
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        return ResponseEntity.status(status).body(Map.of(
                "error", e.getKind().name(),
                "message", String.valueOf(e.getMessage())));
    }

    /**
     * The 403 body carries only a message key, with no "error" code.
     */
    private ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("message", "Это решает владелец установки"));
    }

    private ResponseEntity<?> disabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                "error", "SHARES_DISABLED",
                "message", "публикации выключены на этом узле "
                        + "(network.shares.enabled=false)"));
    }

    /**
     * Instant.toString gives UTC ISO-8601 ending in Z; null stays null, so unset timestamps show
     * up as JSON null.
     */
    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }
}
