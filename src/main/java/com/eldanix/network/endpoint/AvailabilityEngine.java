package com.eldanix.network.endpoint;

import com.eldanix.network.directory.DirectoryEntry;
import com.eldanix.network.directory.DirectoryEntryRepository;
import com.eldanix.network.presence.AvailabilityStatus;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** Pure AVAILABILITY read model. */
@Service
public class AvailabilityEngine {

    private final NodeEndpointRepository endpoints;
    private final DirectoryEntryRepository directory;

    @Value("${network.availability.staleDays:7}")
    private long staleDays;

    public AvailabilityEngine(NodeEndpointRepository endpoints,
                               DirectoryEntryRepository directory) {
        this.endpoints = endpoints;
        this.directory = directory;
    }

    /** Availability for a directory-known node — pulls its doors + card heartbeat from local rows. */
    public AvailabilityStatus availability(String nodeId, Instant now) {
        List<NodeEndpoint> live =
                endpoints.findByNodeIdAndRetiredAtIsNullOrderByPriorityAsc(nodeId);
        // A node with no directory row gets a null last-seen, so with no known doors it reads
        // UNKNOWN, never STALE.
        Instant lastSeen = directory.findByNodeId(nodeId)
                .map(DirectoryEntry::getLastSeenAt)
                .map(java.util.Date::toInstant)
                .orElse(null);
        return compute(live, lastSeen, now);
    }

    /**
     * Pure: derive AVAILABILITY from a node's doors + its card's last heartbeat.
     *
     * <ul>
     *   <li>any DEGRADED door → DEGRADED;</li>
     *   <li>all known doors ONLINE → ONLINE; all known doors OFFLINE → OFFLINE; a mix → DEGRADED;
     *       UNKNOWN doors are not counted;</li>
     *   <li>no known doors → STALE if the card last-seen is past the stale window, else UNKNOWN.</li>
     * </ul>
     */
    public AvailabilityStatus compute(List<NodeEndpoint> live, Instant cardLastSeen, Instant now) {
        if (live == null || live.isEmpty()) {
            return staleOrUnknown(cardLastSeen, now);
        }
        int online = 0, offline = 0, degraded = 0;
        for (NodeEndpoint e : live) {
            switch (e.statusOrUnknown()) {
                case ONLINE -> online++;
                case OFFLINE -> offline++;
                case DEGRADED -> degraded++;
                default -> { /* UNKNOWN doors neither help nor widen the degraded surface */ }
            }
        }
        int known = online + offline + degraded;
        if (known == 0) {
            // Doors exist but were never probed — can't claim online, can't claim offline.
            return staleOrUnknown(cardLastSeen, now);
        }
        if (degraded > 0) {
            return AvailabilityStatus.DEGRADED;   // a reachable-but-degraded door wins
        }
        // known > 0 and no DEGRADED doors here, so zero offline means at least one door is ONLINE.
        if (offline == 0) {
            return AvailabilityStatus.ONLINE;     // every known door healthy
        }
        if (online == 0) {
            return AvailabilityStatus.OFFLINE;    // all known doors down
        }
        return AvailabilityStatus.DEGRADED;       // mixed: part publicly unreachable
    }

    private AvailabilityStatus staleOrUnknown(Instant cardLastSeen, Instant now) {
        // Zero or negative staleDays is clamped to one day. With the default of 7 and now at day
        // 10, the cutoff is day 3.
        Instant staleBefore = now.minus(Duration.ofDays(Math.max(1L, staleDays)));
        // A null last-seen is never STALE. A last-seen exactly at the cutoff is not before it, so
        // it reads UNKNOWN.
        if (cardLastSeen != null && cardLastSeen.isBefore(staleBefore)) {
            return AvailabilityStatus.STALE;
        }
        return AvailabilityStatus.UNKNOWN;
    }

    /**
     * Package-private override of the injected window, used without a Spring context.
     */
    void configure(long staleDays) { this.staleDays = staleDays; }
}
