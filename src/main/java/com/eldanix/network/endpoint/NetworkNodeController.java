/*
 * Serves two read-only, admin-only GET views of one node: its live endpoints with their latest
 * probe facts, and its lifecycle event history. Each handler checks the admin guard first, reads
 * one clock instant, and asks both engines for the node's availability and lifecycle as of that
 * instant. The handlers then assemble ordered maps for the JSON body. The payload helpers flatten
 * entities into string-keyed maps, turning UUIDs into strings and Dates into ISO-8601 instants,
 * with null kept as null.
 */
package com.eldanix.network.endpoint;

import com.eldanix.network.NetworkAdminGuard;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint and lifecycle visibility for one node.
 *
 * <p>Reads only observed facts. Nothing here changes a node's state.
 */
@RestController
@RequestMapping("/v1/network/nodes")
@RequiredArgsConstructor
public class NetworkNodeController {

    private final NodeEndpointRepository endpoints;
    private final NodeProbeStateRepository probeStates;
    private final NodeLifecycleEventRepository events;
    private final AvailabilityEngine availability;
    private final LifecycleEngine lifecycle;
    private final NetworkAdminGuard admin;

    /**
     * Every live door this node has, ordered by priority, with what was last observed.
     */
    @GetMapping("/{nodeId}/endpoints")
    @Operation(summary = "Every door a node has, with its probe status (owner only)")
    public ResponseEntity<?> endpoints(HttpServletRequest request, @PathVariable String nodeId) {
        // The guard runs before any repository or engine call, so a non-admin request reads
        // nothing and gets the 403 body from forbidden().
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        // One instant is shared by both engine calls and generatedAt, so the reported
        // availability, lifecycle and timestamp all describe the same moment.
        Instant now = Instant.now();
        // Retired doors are filtered out by the query, and its priority order carries straight
        // into the response list. An unknown node yields an empty list and still answers 200.
        List<NodeEndpoint> live = endpoints.findByNodeIdAndRetiredAtIsNullOrderByPriorityAsc(nodeId);
        List<Map<String, Object>> doors = new ArrayList<>();
        for (NodeEndpoint door : live) {
            doors.add(endpointPayload(door));
        }
        // LinkedHashMap keeps keys in insertion order, so the JSON fields appear in the order they
        // are put here.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("nodeId", nodeId);
        // Engine results are emitted as enum constant names rather than objects.
        body.put("availability", availability.availability(nodeId, now).name());
        body.put("lifecycle", lifecycle.lifecycle(nodeId, now).name());
        body.put("endpoints", doors);
        body.put("generatedAt", now.toString());
        return ResponseEntity.ok(body);
    }

    /**
     * A node's lifecycle history, newest first, plus the lifecycle state as of now.
     */
    @GetMapping("/{nodeId}/lifecycle")
    @Operation(summary = "A node's observed lifecycle history (owner only)")
    public ResponseEntity<?> lifecycle(HttpServletRequest request, @PathVariable String nodeId) {
        if (!admin.isAdmin(request)) {
            return forbidden();
        }
        Instant now = Instant.now();
        List<Map<String, Object>> history = new ArrayList<>();
        // The query returns newest events first, and the loop keeps that order in the history
        // list.
        for (NodeLifecycleEvent event : events.findByNodeIdOrderByOccurredAtDesc(nodeId)) {
            history.add(eventPayload(event));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("nodeId", nodeId);
        body.put("current", lifecycle.lifecycle(nodeId, now).name());
        body.put("availability", availability.availability(nodeId, now).name());
        body.put("history", history);
        body.put("generatedAt", now.toString());
        return ResponseEntity.ok(body);
    }

    // ── payloads ────────────────────────────────────────────────────────────

    private Map<String, Object> endpointPayload(NodeEndpoint door) {
        Map<String, Object> m = new LinkedHashMap<>();
        // A row without an id yields a null field instead of the text "null".
        m.put("id", door.getId() == null ? null : door.getId().toString());
        m.put("kind", door.getEndpointKind());
        m.put("url", door.getUrl());
        m.put("host", door.getHost());
        m.put("ipHint", door.getIpHint());
        m.put("priority", door.getPriority());
        m.put("status", door.getStatus());
        m.put("lastSuccessfulProbeAt", iso(door.getLastSuccessfulProbeAt()));
        m.put("lastFailedProbeAt", iso(door.getLastFailedProbeAt()));
        m.put("failureReason", door.getFailureReason());
        // This is one extra lookup per door. When no probe state exists, the "probe" key is
        // omitted entirely rather than set to null.
        probeStates.findByEndpointId(door.getId()).ifPresent(state -> {
            Map<String, Object> probe = new LinkedHashMap<>();
            probe.put("latencyMs", state.getLatencyMs());
            probe.put("consecutiveFailures", state.getConsecutiveFailures());
            probe.put("lastSuccessfulAt", iso(state.getLastSuccessfulAt()));
            probe.put("lastFailedAt", iso(state.getLastFailedAt()));
            probe.put("probedBy", state.getProbedBy());
            m.put("probe", probe);
        });
        return m;
    }

    private Map<String, Object> eventPayload(NodeLifecycleEvent event) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", event.getId() == null ? null : event.getId().toString());
        m.put("atNodeId", event.getAtNodeId());
        m.put("fromStatus", event.getFromStatus());
        m.put("toStatus", event.getToStatus());
        m.put("evidenceKind", event.getEvidenceKind());
        m.put("noticeId", event.getNoticeId() == null ? null : event.getNoticeId().toString());
        m.put("reason", event.getReason());
        m.put("occurredAt", iso(event.getOccurredAt()));
        return m;
    }

    /**
     * Date goes through Instant.toString, giving UTC text ending in Z, such as
     * 2020-01-01T00:00:00Z. A null Date yields null.
     */
    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }

    /**
     * Both handlers share this fixed 403 body, so changing the message here changes it for both.
     */
    private ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("message", "Это решает владелец установки"));
    }
}
