package com.eldanix.network.endpoint;

import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.directory.DirectoryEntry;
import com.eldanix.network.directory.DirectoryEntryRepository;
import com.eldanix.network.directory.NeighbourDirectoryClient;
import com.eldanix.network.directory.NetworkDirectoryService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * One full recurring pass of the endpoint loop.
 *
 * <p>Per sweep, for a batch of at most {@code probeLimit} directory-known nodes:
 * <ol>
 *   <li>reconcile the node's card-advertised door set into the endpoint registry;</li>
 *   <li>probe each door's presence card, recording a per-door success or failure;</li>
 *   <li>run the LIFECYCLE engine and record a transition on change.</li>
 * </ol>
 *
 * Scheduling + the cluster lock live in {@link EndpointProbeJob}. A broken peer never breaks
 * the sweep — a failed dial is a recorded per-door failure, not a thrown error.
 */
@Service
public class EndpointProbeService {

    private static final Logger log = LoggerFactory.getLogger(EndpointProbeService.class);

    private final DirectoryEntryRepository entries;
    private final NodeEndpointRepository endpoints;
    private final NodeEndpointService endpointService;
    private final LifecycleEngine lifecycle;
    private final NetworkDirectoryService directory;
    private final NeighbourDirectoryClient client;
    private final NodeIdentityService identity;

    /** How many directory entries (or offline doors) one pass probes, most-stale-first. */
    @Value("${network.endpoint.probeLimit:25}")
    private int probeLimit;

    /**
     * A directory entry is "freshly probed" when its last-successful/failed-probe is within this
     * window — the sweep then trusts the existing directory probe for the primary door instead of
     * re-dialling it.
     */
    @Value("${network.directory.freshMinutes:30}")
    private long freshMinutes;

    public EndpointProbeService(DirectoryEntryRepository entries,
                                NodeEndpointRepository endpoints,
                                NodeEndpointService endpointService,
                                LifecycleEngine lifecycle,
                                NetworkDirectoryService directory,
                                NeighbourDirectoryClient client,
                                NodeIdentityService identity) {
        this.entries = entries;
        this.endpoints = endpoints;
        this.endpointService = endpointService;
        this.lifecycle = lifecycle;
        this.directory = directory;
        this.client = client;
        this.identity = identity;
    }

    /**
     * Offline-recovery pass — the fast sibling of {@link #sweep()}. Re-probes ONLY non-retired
     * doors currently persisted {@code OFFLINE}, bounded by the same {@code probeLimit}.
     *
     * <p>A presence-card answer from the door's own node records a probe success; any other outcome
     * records a probe failure. Each node with a recovered door has its lifecycle re-evaluated.
     *
     * @return {@code {checked, recovered, at}} for the pass
     */
    public Map<String, Object> recoverOffline() {
        Instant now = Instant.now();
        Date at = Date.from(now);
        String probedBy = identity.nodeId();

        // Loads every non-retired door and filters in memory. The status match ignores case. The
        // batch follows repository order, not staleness, and a probeLimit of zero or less still
        // probes one door.
        List<NodeEndpoint> offline = endpoints.findByRetiredAtIsNull().stream()
                .filter(d -> NodeEndpoint.EndpointStatus.OFFLINE.name().equalsIgnoreCase(d.getStatus()))
                .limit(Math.max(1, probeLimit))
                .toList();

        int recovered = 0;
        // A set, so a node with several recovered doors is re-evaluated once.
        Set<String> touched = new HashSet<>();
        for (NodeEndpoint door : offline) {
            try {
                var answer = client.presenceCard(door.getUrl());
                String answeringNode = answer.succeeded() && answer.value().card() != null
                        ? answer.value().card().nodeId() : null;
                if (answeringNode != null && answeringNode.equals(door.getNodeId())) {
                    // The door answered again.
                    endpointService.recordProbeSuccess(door, null, probedBy, at);
                    recovered++;
                    // Only nodes with a recovered door are re-evaluated. A still-failing door
                    // never triggers a lifecycle change from this pass.
                    touched.add(door.getNodeId());
                } else {
                    // Still down.
                    endpointService.recordProbeFailure(door, answer.succeeded()
                            ? "another node answers at this address" : answer.error(), probedBy, at);
                }
            } catch (RuntimeException e) {
                log.debug("network: offline-recovery probe of {} failed: {}", door.getUrl(), e.toString());
            }
        }

        // A door coming back can change a node's lifecycle; re-evaluate each touched node once.
        for (String nodeId : touched) {
            try {
                lifecycle.evaluateAndRecord(nodeId, identity.nodeId(), now);
            } catch (RuntimeException e) {
                log.debug("network: offline-recovery lifecycle eval for {} failed: {}", nodeId, e.toString());
            }
        }
        if (recovered > 0) {
            log.info("network: offline-recovery brought {} of {} down doors back online", recovered, offline.size());
        }
        return Map.of("checked", offline.size(), "recovered", recovered, "at", now.toString());
    }

    /** Run one full pass over a bounded batch of directory-known nodes. Returns {@code {nodes,doors,at}}. */
    public Map<String, Object> sweep() {
        Instant now = Instant.now();
        // Most-stale-first by the last successful/failed probe, limited to probeLimit entries.
        List<DirectoryEntry> candidates = entries.findAllByOrderByLastSeenAtDesc().stream()
                .sorted(Comparator.comparing(EndpointProbeService::lastChecked))
                .limit(Math.max(1, probeLimit))
                .toList();

        int nodes = 0;
        int doors = 0;
        for (DirectoryEntry entry : candidates) {
            try {
                // probeNode either finishes or throws, so nodes and doors count only fully probed
                // nodes.
                doors += probeNode(entry, now);
                nodes++;
            } catch (RuntimeException e) {
                // Defensive: a broken peer/row must never abort the whole sweep.
                log.warn("network: endpoint probe for {} failed: {}", entry.getNodeId(), e.toString());
            }
        }
        return Map.of("nodes", nodes, "doors", doors, "at", now.toString());
    }

    /** Reconcile + probe one node's doors, then land its lifecycle. Returns door count. */
    private int probeNode(DirectoryEntry entry, Instant now) {
        Date at = Date.from(now);

        // Reconcile the card-advertised doors.
        endpointService.reconcile(entry, cardEndpoints(entry), at);

        List<NodeEndpoint> live =
                endpoints.findByNodeIdAndRetiredAtIsNullOrderByPriorityAsc(entry.getNodeId());

        // probeDoor does not catch. One thrown dial skips the node's remaining doors and its
        // lifecycle evaluation, and sweep() logs it.
        for (NodeEndpoint door : live) {
            probeDoor(entry, door, now);
        }

        // Lifecycle is re-evaluated from the door health just recorded.
        lifecycle.evaluateAndRecord(entry.getNodeId(), identity.nodeId(), now);
        return live.size();
    }

    /**
     * Record one door's probe outcome. The PRIMARY door (the entry's own endpoint) reuses the
     * directory's probe result while it is fresh; otherwise the door's presence card is fetched
     * through {@link NeighbourDirectoryClient#presenceCard(String)}, and a card naming another node
     * is a recorded failure, not a success.
     */
    private void probeDoor(DirectoryEntry entry, NodeEndpoint door, Instant now) {
        Date at = Date.from(now);
        String probedBy = identity.nodeId();
        // Primary means exact string equality with the entry's endpoint. A door with a null URL is
        // never primary.
        boolean primary = door.getUrl() != null && door.getUrl().equals(entry.getEndpoint());

        // Reuse the directory's probe result for the primary door only while it is still fresh.
        if (primary && directoryProbeFresh(entry, now)) {
            if (directorySucceededLast(entry)) {
                endpointService.recordProbeSuccess(door, null, probedBy, at);
            } else {
                // The failure reuses the directory's stored probe error as this door's error.
                endpointService.recordProbeFailure(door, entry.getProbeError(), probedBy, at);
            }
            return;
        }

        // Other doors (or a primary without a fresh probe): fetch the presence card and check
        // that it belongs to this node.
        var answer = client.presenceCard(door.getUrl());
        if (!answer.succeeded()) {
            endpointService.recordProbeFailure(door, answer.error(), probedBy, at);
            return;
        }
        // A missing card counts as another node answering and is recorded as a failure.
        String answeringNode = answer.value().card() == null ? null : answer.value().card().nodeId();
        if (answeringNode != null && answeringNode.equals(entry.getNodeId())) {
            endpointService.recordProbeSuccess(door, null, probedBy, at);
        } else {
            endpointService.recordProbeFailure(door, "another node answers at this address", probedBy, at);
        }
    }

    /** The node's card-advertised endpoint origins. */
    private List<String> cardEndpoints(DirectoryEntry entry) {
        var card = directory.readCard(entry);
        // Only a List value is used. Null items are skipped, and other items are stringified as
        // they are.
        if (card != null && card.get("endpoints") instanceof List<?> list) {
            List<String> urls = new ArrayList<>();
            for (Object o : list) {
                if (o != null) {
                    urls.add(String.valueOf(o));
                }
            }
            if (!urls.isEmpty()) {
                return urls;
            }
        }
        // Fall back to the entry's own endpoint, if any.
        return entry.getEndpoint() == null || entry.getEndpoint().isBlank()
                ? List.of() : List.of(entry.getEndpoint());
    }

    /**
     * True when this node's directory-level probe is recent enough to trust as the PRIMARY door's
     * reachability — i.e. its last successful/failed probe is within {@code freshMinutes}.
     */
    private boolean directoryProbeFresh(DirectoryEntry e, Instant now) {
        // freshMinutes below one is clamped to one. With the default of 30, a probe 29 minutes ago
        // is fresh. One exactly 30 minutes ago is not, because isAfter is strict.
        Instant fresh = now.minus(Duration.ofMinutes(Math.max(1L, freshMinutes)));
        Instant ok = instant(e.getLastSuccessfulProbeAt());
        Instant failed = instant(e.getLastFailedProbeAt());
        Instant latest = later(ok, failed);
        return latest != null && latest.isAfter(fresh);
    }

    /** Did the directory's last probe of this node SUCCEED (after any failure)? */
    private static boolean directorySucceededLast(DirectoryEntry e) {
        Instant ok = instant(e.getLastSuccessfulProbeAt());
        Instant failed = instant(e.getLastFailedProbeAt());
        // Never succeeded means false, even when no failure is recorded.
        if (ok == null) {
            return false;
        }
        // On equal timestamps the failure wins, because isAfter is strict.
        return failed == null || ok.isAfter(failed);
    }

    private static java.util.Date lastChecked(DirectoryEntry e) {
        java.util.Date ok = e.getLastSuccessfulProbeAt();
        java.util.Date failed = e.getLastFailedProbeAt();
        if (ok == null && failed == null) {
            // Epoch 0, so never-probed entries sort ahead of every probed one.
            return new java.util.Date(0L);
        }
        if (ok == null) {
            return failed;
        }
        if (failed == null) {
            return ok;
        }
        return ok.after(failed) ? ok : failed;
    }

    private static Instant instant(java.util.Date d) {
        return d == null ? null : d.toInstant();
    }

    private static Instant later(Instant a, Instant b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.isAfter(b) ? a : b;
    }

    void configure(int probeLimit, long freshMinutes) {
        this.probeLimit = probeLimit;
        this.freshMinutes = freshMinutes;
    }
}
