/*
 * Exposes the knowledge-exchange endpoints under /v1/network/knowledge. The three POST handlers
 * take a neighbour's snapshot, observation or claim as a free-form map plus a separate signature
 * string, pass both to KnowledgeSnapshotService, and turn its verdict into 202 or 422. The GET
 * handlers serve this node's own snapshot, one stored snapshot by id and a list of claims, each
 * shaped into an ordered map. Every exchange endpoint checks the enabled flag first and answers
 * 503 when it is off; the observations listing is gated by the admin guard instead and ignores
 * that flag.
 */
package com.eldanix.network.knowledge;

import com.eldanix.network.NetworkAdminGuard;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Рукопожатия и публичные просмотры обмена знаниями об узлах. Push-эндпоинты
 * принимают то, что нам прислал партнёр; их подписи проверяет
 * {@link KnowledgeSnapshotService}, так что путь открытый и защищён подписью,
 * а не bearer-токеном.
 */
@RestController
@RequestMapping("/v1/network/knowledge")
@RequiredArgsConstructor
public class KnowledgeController {

    /**
     * All acceptance decisions and storage go through this service; the controller only validates
     * the body's shape and formats replies.
     */
    private final KnowledgeSnapshotService knowledge;
    /**
     * Used only by the observations listing, which is the one endpoint here that needs the
     * installation owner.
     */
    private final NetworkAdminGuard admin;

    /** Kill-switch: выключено — эндпоинты обмена отвечают 503. */
    @Value("${network.knowledge.enabled:true}")
    private boolean enabled;

    @PostMapping("/snapshots")
    @Operation(summary = "A neighbour hands this node its signed picture of the network")
    public ResponseEntity<?> receiveSnapshot(@RequestBody(required = false) SnapshotBody body) {
        // The flag is checked before the body, so a disabled node answers 503 even to an empty or
        // malformed request.
        if (!enabled) {
            return disabled();
        }
        // Only the snapshot block is required here; a missing signature is passed on as null and
        // left for the service to judge.
        if (body == null || body.snapshot() == null) {
            return badRequest("тело должно содержать блоки snapshot и signature");
        }
        KnowledgeSnapshotService.Reception reception =
                knowledge.receiveSnapshot(body.snapshot(), body.signature());
        // LinkedHashMap keeps keys in insertion order in the JSON; reason and snapshotId appear
        // only when the reception carries them.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", reception.status().name());
        out.put("addedNodes", reception.addedNodes());
        out.put("observations", reception.observations());
        if (reception.reason() != null) {
            out.put("reason", reception.reason());
        }
        if (reception.snapshot() != null) {
            out.put("snapshotId", reception.snapshot().getSnapshotId());
        }
        // Отказ — ошибка по вине отправителя (422), а не запрос с неверным телом (400):
        // мы всё распарсили, просто не признали знание достойным.
        HttpStatus status = reception.refused() ? HttpStatus.UNPROCESSABLE_ENTITY : HttpStatus.ACCEPTED;
        // The body is the same map for both outcomes, so a refusal still reports counts and, when
        // set, the reason.
        return ResponseEntity.status(status).body(out);
    }

    /**
     * Unlike snapshots, a refusal here returns only status REFUSED with no reason, because the
     * service gives back an empty Optional rather than a reception record.
     */
    @PostMapping("/observations")
    @Operation(summary = "A neighbour reports one signed sighting of a door")
    public ResponseEntity<?> receiveObservation(@RequestBody(required = false) ObservationBody body) {
        if (!enabled) {
            return disabled();
        }
        if (body == null || body.observation() == null) {
            return badRequest("тело должно содержать блоки observation и signature");
        }
        // The cast to Object fixes the mapped type as ResponseEntity<Object>, so the refusal
        // branch in orElseGet has a matching type.
        return knowledge.receiveObservation(body.observation(), body.signature())
                .map(saved -> ResponseEntity.status(HttpStatus.ACCEPTED)
                        .body((Object) Map.of("status", "ACCEPTED",
                                "observationId", saved.getObservationId())))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                        .body(Map.of("status", "REFUSED")));
    }

    /**
     * Same shape as the observation handler: a present Optional becomes 202 with the stored
     * claimId, an empty one becomes 422.
     */
    @PostMapping("/claims")
    @Operation(summary = "A neighbour announces it holds a fresh snapshot")
    public ResponseEntity<?> receiveClaim(@RequestBody(required = false) ClaimBody body) {
        if (!enabled) {
            return disabled();
        }
        if (body == null || body.claim() == null) {
            return badRequest("тело должно содержать блоки claim и signature");
        }
        return knowledge.receiveClaim(body.claim(), body.signature())
                .map(saved -> ResponseEntity.status(HttpStatus.ACCEPTED)
                        .body((Object) Map.of("status", "ACCEPTED",
                                "claimId", saved.getClaimId())))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                        .body(Map.of("status", "REFUSED")));
    }

    @GetMapping("/snapshots/latest")
    @Operation(summary = "This node's own freshest snapshot, for a neighbour to fetch")
    public ResponseEntity<?> latest() {
        if (!enabled) {
            return disabled();
        }
        // Calls buildOwnSnapshot with a null argument on each request and returns only the body
        // part of its result.
        return ResponseEntity.ok(knowledge.buildOwnSnapshot(null).body());
    }

    @GetMapping("/snapshots/{snapshotId}")
    @Operation(summary = "One snapshot as this node holds it")
    public ResponseEntity<?> snapshot(@PathVariable String snapshotId) {
        if (!enabled) {
            return disabled();
        }
        // A snapshot the service does not find gives 404 with a message rather than an empty 200.
        return knowledge.findSnapshot(snapshotId)
                .map(row -> ResponseEntity.ok((Object) snapshotPayload(row)))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("message", "Такого снимка мы не держим")));
    }

    @GetMapping("/claims")
    @Operation(summary = "Recent 'I have a fresh snapshot' announcements")
    public ResponseEntity<?> claims() {
        if (!enabled) {
            return disabled();
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // Passes 100 to recentClaims; with no claims the reply is {"claims": []} rather than 404.
        for (RouteKnowledgeClaim claim : knowledge.recentClaims(100)) {
            out.add(claimPayload(claim));
        }
        return ResponseEntity.ok(Map.of("claims", out));
    }

    @GetMapping("/observations")
    @Operation(summary = "Every sighting of a target, conflicts included (owner only)")
    public ResponseEntity<?> observations(HttpServletRequest request,
                                          @RequestParam("target") String target) {
        // The admin check comes before the target is used; Spring rejects a missing target
        // parameter with 400 before this method runs.
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (RouteObservation obs : knowledge.observationsFor(target)) {
            out.add(observationPayload(obs));
        }
        // The target is echoed back so the reply identifies what was asked even when the list is
        // empty.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("target", target);
        body.put("observations", out);
        return ResponseEntity.ok(body);
    }

    // --- представления + тела ---

    private Map<String, Object> snapshotPayload(KnowledgeSnapshot row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("snapshotId", row.getSnapshotId());
        m.put("publisherNodeId", row.getPublisherNodeId());
        m.put("networkScope", row.getNetworkScope());
        m.put("epoch", row.getEpoch());
        m.put("summaryHash", row.getSummaryHash());
        m.put("signature", row.getSignature());
        m.put("createdAt", iso(row.getCreatedAt()));
        m.put("validUntil", iso(row.getValidUntil()));
        m.put("observedUntil", iso(row.getObservedUntil()));
        m.put("receivedAt", iso(row.getReceivedAt()));
        m.put("publisherTrust", row.getPublisherTrust());
        m.put("receptionStatus", row.getReceptionStatus());
        // A null stale value is reported as false, so this key is always a boolean while the other
        // fields may be null.
        m.put("stale", Boolean.TRUE.equals(row.getStale()));
        m.put("freshnessScore", row.getFreshnessScore());
        m.put("sourceSummary", row.getSourceSummary());
        return m;
    }

    private Map<String, Object> claimPayload(RouteKnowledgeClaim claim) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("claimId", claim.getClaimId());
        m.put("publisherNodeId", claim.getPublisherNodeId());
        m.put("networkScope", claim.getNetworkScope());
        m.put("epoch", claim.getEpoch());
        m.put("snapshotId", claim.getSnapshotId());
        m.put("summaryHash", claim.getSummaryHash());
        m.put("observedUntil", iso(claim.getObservedUntil()));
        m.put("createdAt", iso(claim.getCreatedAt()));
        return m;
    }

    private Map<String, Object> observationPayload(RouteObservation obs) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("observationId", obs.getObservationId());
        m.put("observerNodeId", obs.getObserverNodeId());
        m.put("targetNodeId", obs.getTargetNodeId());
        m.put("targetEndpoint", obs.getTargetEndpoint());
        m.put("observedStatus", obs.getObservedStatus());
        m.put("latencyMs", obs.getLatencyMs());
        m.put("failureReason", obs.getFailureReason());
        m.put("confidence", obs.getConfidence());
        // The JSON key is "source" although the entity field is sourceKind; clients read the key
        // name, not the getter.
        m.put("source", obs.getSourceKind());
        m.put("sourceSnapshotId", obs.getSourceSnapshotId());
        m.put("signature", obs.getSignature());
        m.put("observedAt", iso(obs.getObservedAt()));
        m.put("expiresAt", iso(obs.getExpiresAt()));
        return m;
    }

    /**
     * Converts through Instant, so output is ISO-8601 in UTC regardless of server time zone; null
     * stays null.
     */
    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }

    /**
     * Shared by every exchange endpoint so a disabled node answers all of them with the same error
     * code and message.
     */
    private ResponseEntity<?> disabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                "error", "KNOWLEDGE_DISABLED",
                "message", "обмен знанием о сети на этом узле выключен (network.knowledge.enabled=false)"));
    }

    /**
     * Error code INVALID marks a body whose required block is missing, distinct from the 422 given
     * to a parsed but refused item.
     */
    private static ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.badRequest().body(Map.of("error", "INVALID", "message", message));
    }

    /**
     * Carries only a message and no error code, unlike the 503 and 400 replies.
     */
    private ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("message", "Это решает владелец установки"));
    }

    // --- тела пуша: карточка читается как свободный объект, подпись — отдельная строка ---

    public record SnapshotBody(Map<String, Object> snapshot, String signature) {}

    /**
     * Jackson binds observation as a plain map, so the service sees the fields as sent, alongside
     * the separate signature string.
     */
    public record ObservationBody(Map<String, Object> observation, String signature) {}

    /**
     * Same shape for claims: the claim map and its signature arrive side by side in one body.
     */
    public record ClaimBody(Map<String, Object> claim, String signature) {}
}
