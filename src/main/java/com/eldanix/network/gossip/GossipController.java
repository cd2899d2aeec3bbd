/*
 * Serves neighbours and the node owner under /v1/network/knowledge. The sync and anti-entropy
 * endpoints answer neighbours and are refused with 503 when network.knowledge.enabled is false;
 * peers and conflicts open only when NetworkAdminGuard accepts the request and otherwise return
 * 403. sync builds this node's own snapshot through KnowledgeSnapshotService, anti-entropy hands
 * the known ids to GossipService, and the owner views turn peer states, events and conflicts into
 * ordered maps with dates as ISO-8601 text. gossipEnabled is only reported in the peers view and
 * gates nothing here.
 */
package com.eldanix.network.gossip;

import com.eldanix.network.NetworkAdminGuard;
import com.eldanix.network.knowledge.KnowledgeSnapshotService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * HTTP endpoints of knowledge gossip: sync and anti-entropy for neighbours, and the
 * owner-only views of peer state and conflicts.
 */
@RestController
@RequestMapping("/v1/network/knowledge")
@RequiredArgsConstructor
public class GossipController {

    private final GossipService gossip;
    private final KnowledgeSnapshotService knowledge;
    private final NetworkAdminGuard admin;

    /**
     * Left out of the generated constructor because it is not final; Spring sets it after
     * construction, and it is true when the property is absent.
     */
    @Value("${network.knowledge.enabled:true}")
    private boolean knowledgeEnabled;
    /**
     * Read only to echo it in the peers answer.
     */
    @Value("${network.gossip.enabled:true}")
    private boolean gossipEnabled;

    /**
     * Give a requesting neighbour this node's own signed snapshot for the scope it named.
     *
     * <p>If the neighbour already has this epoch or a later one, only an
     * {@code UP_TO_DATE} status with the epoch goes back.
     */
    @PostMapping("/sync")
    @Operation(summary = "Hand a requesting neighbour this node's own signed snapshot for a scope")
    public ResponseEntity<?> sync(@RequestBody(required = false) SyncRequest body) {
        // Checked before the body is read, so a disabled node never builds a snapshot.
        if (!knowledgeEnabled) return knowledgeDisabled();
        // A missing body is allowed and means no scope and no epoch, both passed on as null.
        String scope = body == null ? null : body.scope();
        Long since = body == null ? null : body.sinceEpoch();

        // The snapshot is built anew on each request for the named scope, which may be null.
        KnowledgeSnapshotService.PublishedSnapshot published = knowledge.buildOwnSnapshot(scope);
        Long epoch = published.snapshot().getEpoch();
        // With sinceEpoch 5, an epoch of 5 or 4 gets UP_TO_DATE and an epoch of 6 gets the full
        // body; if either epoch is null, the full body goes out.
        if (since != null && epoch != null && epoch <= since) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("status", "UP_TO_DATE");
            out.put("epoch", epoch);
            return ResponseEntity.ok(out);
        }
        // The body goes out as built.
        return ResponseEntity.ok(published.body());
    }

    /**
     * Answer which of this node's snapshots a neighbour is missing, given the ids it knows.
     */
    @PostMapping("/anti-entropy")
    @Operation(summary = "Answer which of this node's snapshots a neighbour is missing")
    public ResponseEntity<?> antiEntropy(@RequestBody(required = false) AntiEntropyRequest body) {
        if (!knowledgeEnabled) return knowledgeDisabled();
        String scope = body == null ? null : body.scope();
        // The set drops duplicate ids while keeping the order the neighbour sent them in; a null
        // list leaves it empty, so the comparison runs against no known ids.
        Set<String> known = new LinkedHashSet<>();
        if (body != null && body.knownSnapshotIds() != null) known.addAll(body.knownSnapshotIds());
        // What counts as missing, and the shape of the answer, is decided by GossipService.
        return ResponseEntity.ok(gossip.antiEntropyCompare(scope, known));
    }

    /** The state of gossip with each neighbour, and the recent anti-entropy events. */
    @GetMapping("/peers")
    @Operation(summary = "The state of gossip with each neighbour (owner only)")
    public ResponseEntity<?> peers(HttpServletRequest request) {
        // There is no knowledgeEnabled check here, so the owner views stay open when knowledge
        // exchange is switched off.
        if (!admin.isAdmin(request)) return forbidden();
        List<Map<String, Object>> peers = new ArrayList<>();
        for (GossipPeerState state : gossip.peerStates()) peers.add(peerPayload(state));
        List<Map<String, Object>> recent = new ArrayList<>();
        // Passes a limit of 100 to recentEvents and keeps the order it returns.
        for (AntiEntropyEvent event : gossip.recentEvents(100)) recent.add(eventPayload(event));
        Map<String, Object> body = new LinkedHashMap<>();
        // Reports the configured gossip switch alongside the peer list.
        body.put("enabled", gossipEnabled);
        body.put("peers", peers);
        body.put("recentEvents", recent);
        return ResponseEntity.ok(body);
    }

    /**
     * Where contested knowledge about a target came from.
     *
     * <p>Each value carries its observer, the snapshot it travelled in, and its signature.
     */
    @GetMapping("/conflicts")
    @Operation(summary = "Where contested knowledge about a target came from — no winner (owner only)")
    public ResponseEntity<?> conflicts(HttpServletRequest request,
                                       @RequestParam(value = "target", required = false) String target) {
        if (!admin.isAdmin(request)) return forbidden();
        List<Map<String, Object>> out = new ArrayList<>();
        // Without a target the service gets null; which targets it then returns is up to
        // KnowledgeSnapshotService.
        for (KnowledgeSnapshotService.TargetConflict conflict : knowledge.conflicts(target)) {
            out.add(conflictPayload(conflict));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        // The target key appears only when a target was asked for, so an unfiltered answer holds
        // just the conflicts list.
        if (target != null) body.put("target", target);
        body.put("conflicts", out);
        return ResponseEntity.ok(body);
    }

    /**
     * Copies each field into an insertion-ordered map so the JSON keys keep this order; the four
     * dates become ISO text and may be null.
     */
    private Map<String, Object> peerPayload(GossipPeerState state) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("peerNodeId", state.getPeerNodeId());
        m.put("peerBaseUrl", state.getPeerBaseUrl());
        m.put("lastSnapshotSeen", state.getLastSnapshotSeen());
        m.put("lastEpochSeen", state.getLastEpochSeen());
        m.put("syncStatus", state.getSyncStatus());
        m.put("trustLevel", state.getTrustLevel());
        m.put("consecutiveFailures", state.getConsecutiveFailures());
        m.put("lastError", state.getLastError());
        m.put("lastSyncAt", iso(state.getLastSyncAt()));
        m.put("lastSuccessfulSyncAt", iso(state.getLastSuccessfulSyncAt()));
        m.put("backoffUntil", iso(state.getBackoffUntil()));
        m.put("updatedAt", iso(state.getUpdatedAt()));
        return m;
    }

    private Map<String, Object> eventPayload(AntiEntropyEvent event) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("peerNodeId", event.getPeerNodeId());
        m.put("direction", event.getDirection());
        m.put("scope", event.getScope());
        m.put("epoch", event.getEpoch());
        m.put("snapshotId", event.getSnapshotId());
        m.put("outcome", event.getOutcome());
        m.put("detail", event.getDetail());
        m.put("createdAt", iso(event.getCreatedAt()));
        return m;
    }

    /**
     * Lists every value with its observer, source snapshot and signature side by side, without
     * picking a winner among them.
     */
    private Map<String, Object> conflictPayload(KnowledgeSnapshotService.TargetConflict conflict) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("targetNodeId", conflict.targetNodeId());
        m.put("sourceCount", conflict.sourceCount());
        m.put("uniqueValueCount", conflict.uniqueValueCount());
        m.put("conflicted", conflict.conflicted());
        List<Map<String, Object>> values = new ArrayList<>();
        for (KnowledgeSnapshotService.ConflictingValue v : conflict.values()) {
            Map<String, Object> vm = new LinkedHashMap<>();
            vm.put("observerNodeId", v.observerNodeId());
            vm.put("sourceSnapshotId", v.sourceSnapshotId());
            vm.put("endpoint", v.endpoint());
            // Enums go out by name, and a null status or source stays null instead of throwing.
            vm.put("status", v.status() == null ? null : v.status().name());
            vm.put("confidence", v.confidence());
            vm.put("source", v.source() == null ? null : v.source().name());
            vm.put("signature", v.signature());
            vm.put("observedAt", iso(v.observedAt()));
            values.add(vm);
        }
        m.put("values", values);
        return m;
    }

    /**
     * Instant.toString gives ISO-8601 text in UTC, ending in Z.
     */
    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }

    /**
     * Answers with status 503, a fixed error code and a human message that names the property
     * which switched exchange off.
     */
    private ResponseEntity<?> knowledgeDisabled() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                "error", "KNOWLEDGE_DISABLED",
                "message", "обмен знанием о сети на этом узле выключен"
                        + " (network.knowledge.enabled=false)"));
    }

    /**
     * Both owner views share this same 403 body.
     */
    private ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("message", "Это решает владелец установки"));
    }

    /** A neighbour asking for this node's snapshot of a scope, with the epoch it already has. */
    public record SyncRequest(String scope, Long sinceEpoch) {
    }

    /** The snapshot ids a neighbour already knows for a scope. */
    public record AntiEntropyRequest(String scope, List<String> knownSnapshotIds) {
    }
}
