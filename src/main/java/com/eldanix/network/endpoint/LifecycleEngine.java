package com.eldanix.network.endpoint;

import com.eldanix.network.directory.DirectoryEntry;
import com.eldanix.network.directory.DirectoryEntryRepository;
import com.eldanix.network.notice.RelocationNotice;
import com.eldanix.network.notice.RelocationNoticeRepository;
import com.eldanix.network.notice.TombstoneNotice;
import com.eldanix.network.notice.TombstoneNoticeRepository;
import com.eldanix.network.presence.LifecycleStatus;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * LIFECYCLE derivation + landing.
 *
 * <p>{@link #compute} is a <em>pure</em> precedence over {@link LifecycleStatus} — same inputs,
 * same answer, no clock beyond the {@code now} it is handed. Precedence, first match wins:
 *
 * <ol>
 *   <li>an applied signed notice: its outcome — {@code RETIRED} (tombstone) or
 *       {@code RELOCATED} (relocation);</li>
 *   <li>a directly known host whose doors failed and have not succeeded within the orphan
 *       window → ORPHANED;</li>
 *   <li>otherwise the card-declared lifecycle — {@code SUSPENDED} or {@code PAUSED} carried
 *       as is, anything else → ACTIVE.</li>
 * </ol>
 *
 * <p>{@link #evaluateAndRecord} feeds live inputs and writes a
 * {@link NodeLifecycleEvent} ONLY on change. {@link #lifecycle} is the read path —
 * it never writes.
 */
@Service
public class LifecycleEngine {

    private static final Logger log = LoggerFactory.getLogger(LifecycleEngine.class);

    private final DirectoryEntryRepository directory;
    private final NodeEndpointRepository endpoints;
    private final NodeLifecycleEventRepository events;
    private final RelocationNoticeRepository relocations;
    private final TombstoneNoticeRepository tombstones;

    /** Unreachable own host for longer than this → ORPHANED (no signed notice). Default 14d. */
    @Value("${network.lifecycle.orphanDays:14}")
    private long orphanDays;

    public LifecycleEngine(DirectoryEntryRepository directory,
                           NodeEndpointRepository endpoints,
                           NodeLifecycleEventRepository events,
                           RelocationNoticeRepository relocations,
                           TombstoneNoticeRepository tombstones) {
        this.directory = directory;
        this.endpoints = endpoints;
        this.events = events;
        this.relocations = relocations;
        this.tombstones = tombstones;
    }

    /**
     * The applied signed notice about a node as the engine consumes it: the lifecycle
     * {@code outcome} the notice dictates, plus its id — {@code RELOCATED} (relocation notice)
     * or {@code RETIRED} (tombstone).
     */
    public record SignedNotice(LifecycleStatus outcome, UUID noticeId) {
    }

    /**
     * Point-in-time facts about one node, gathered by the caller. {@code null} times = never observed.
     *
     * @param cardLifecycleStatus   the lifecycle advertised by the node's card (may be null)
     * @param notice                the applicable signed notice about this node, or null
     * @param ownHost               whether the node is directly known to this host
     * @param knownSince            first directory evidence of the node
     * @param lastSuccessfulProbeAt latest success across the node's doors
     * @param lastFailedProbeAt     latest failure across the node's doors
     */
    public record Inputs(String cardLifecycleStatus,
                         SignedNotice notice,
                         boolean ownHost,
                         Instant knownSince,
                         Instant lastSuccessfulProbeAt,
                         Instant lastFailedProbeAt) {
    }

    /** Pure lifecycle derivation. */
    public LifecycleStatus compute(Inputs in, Instant now) {
        // (1) A signed notice decides.
        if (in.notice() != null && in.notice().outcome() != null) {
            // A notice with a null outcome is ignored, and precedence falls through to the orphan
            // check.
            return in.notice().outcome();
        }
        // (2) Our host, unreachable beyond the orphan window with no signed notice beats the card.
        if (in.ownHost() && silentBeyondOrphan(in, now)) {
            return LifecycleStatus.ORPHANED;
        }
        // (3) The card's own lifecycle.
        return fromCard(in.cardLifecycleStatus());
    }

    /** True when a door has failed and nothing has worked for longer than the orphan window. */
    private boolean silentBeyondOrphan(Inputs in, Instant now) {
        // Any recorded failure qualifies, however old. A node that has never failed is never
        // ORPHANED, even with no success ever.
        if (in.lastFailedProbeAt() == null) {
            return false; // never failed → not silent
        }
        // orphanDays below one is clamped to one. With the default of 14, a last success 15 days
        // ago plus any failure gives ORPHANED. A success 13 days ago does not.
        Instant threshold = now.minus(Duration.ofDays(Math.max(1L, orphanDays)));
        Instant success = in.lastSuccessfulProbeAt();
        if (success != null) {
            return success.isBefore(threshold);
        }
        // With no success ever, first-seen stands in. An unknown first-seen is never orphaned.
        Instant since = in.knownSince();
        return since != null && since.isBefore(threshold);
    }

    /** Carry the card lifecycle string into the vocabulary (unknown → ACTIVE). */
    private static LifecycleStatus fromCard(String raw) {
        // ACTIVE is the default handed to parse.
        LifecycleStatus parsed = LifecycleStatus.parse(raw, LifecycleStatus.ACTIVE);
        // SUSPENDED and PAUSED carried as is; everything else reads as ACTIVE.
        return switch (parsed) {
            case SUSPENDED, PAUSED -> parsed;
            // RETIRED, RELOCATED and ORPHANED cannot come from a card. They read as ACTIVE, so
            // only a notice or the orphan rule yields them.
            default -> LifecycleStatus.ACTIVE;
        };
    }

    // ---- read path: no write ----

    /** Lifecycle for a node read from local evidence only — no event is written. */
    public LifecycleStatus lifecycle(String nodeId, Instant now) {
        // A node with no directory row reads ACTIVE here, while evaluateAndRecord records nothing
        // for it.
        return directory.findByNodeId(nodeId)
                .map(e -> compute(inputsFor(e, now), now))
                .orElse(LifecycleStatus.ACTIVE);
    }

    // ---- write path: one event on change ----

    /**
     * Evaluate LIFECYCLE for a node from current evidence and record a probe- or notice-evidenced
     * {@link NodeLifecycleEvent} only when it differs from the node's latest recorded status.
     */
    @Transactional
    public Optional<NodeLifecycleEvent> evaluateAndRecord(String nodeId, String atNodeId, Instant now) {
        Optional<DirectoryEntry> found = directory.findByNodeId(nodeId);
        if (found.isEmpty()) {
            return Optional.empty(); // no evidence to evaluate yet
        }
        Inputs in = inputsFor(found.get(), now);
        LifecycleStatus computed = compute(in, now);

        List<NodeLifecycleEvent> history = events.findByNodeIdOrderByOccurredAtDesc(nodeId);
        // The previous status is the latest event of any evidence kind, so a NOTICE event is also
        // compared against.
        String previous = history.isEmpty() ? null : history.get(0).getToStatus();
        // With no history, previous is null, so the first evaluation always writes an event, even
        // for ACTIVE.
        if (computed.name().equals(previous)) {
            return Optional.empty(); // no change → no event
        }
        // A status that comes from an applied signed notice is recorded with that notice as its
        // evidence.
        boolean byNotice = in.notice() != null && computed == in.notice().outcome();
        NodeLifecycleEvent event = NodeLifecycleEvent.builder()
                .id(UUID.randomUUID())
                .nodeId(nodeId)
                .atNodeId(atNodeId)
                .fromStatus(previous)
                .toStatus(computed.name())
                .evidenceKind((byNotice ? NodeLifecycleEvent.EvidenceKind.NOTICE
                        : NodeLifecycleEvent.EvidenceKind.PROBE).name())
                .noticeId(byNotice ? in.notice().noticeId() : null)
                .reason(reasonFor(computed))
                .occurredAt(Date.from(now))
                .build();
        log.info("network: node {} lifecycle {} -> {}", nodeId, previous, computed);
        return Optional.of(events.save(event));
    }

    // ---- the latest applied signed notice: a tombstone wins over a relocation ----

    private SignedNotice noticeFor(String nodeId) {
        // A tombstone is checked first, so RETIRED wins over any relocation regardless of applied
        // times. Status is matched by enum name.
        Optional<TombstoneNotice> tombstone = tombstones
                .findFirstByNodeIdAndStatusOrderByAppliedAtDesc(nodeId, TombstoneNotice.Status.APPLIED.name());
        if (tombstone.isPresent()) {
            return new SignedNotice(LifecycleStatus.RETIRED, tombstone.get().getNoticeId());
        }
        Optional<RelocationNotice> relocation = relocations
                .findFirstByNodeIdAndStatusOrderByAppliedAtDesc(nodeId, RelocationNotice.Status.APPLIED.name());
        return relocation.map(r -> new SignedNotice(LifecycleStatus.RELOCATED, r.getNoticeId()))
                .orElse(null);
    }

    // ---- notice landing: relocation ⇒ RELOCATED, tombstone ⇒ RETIRED ----

    /**
     * Land a signed notice's lifecycle consequence. Idempotent: if the node already reads at
     * {@code outcome} the call is a no-op (replay-safe, mirrors {@link #evaluateAndRecord}).
     */
    @Transactional
    public Optional<NodeLifecycleEvent> recordNotice(String nodeId,
                                                     String atNodeId,
                                                     LifecycleStatus outcome,
                                                     UUID noticeId,
                                                     String reason,
                                                     Instant now) {
        List<NodeLifecycleEvent> history = events.findByNodeIdOrderByOccurredAtDesc(nodeId);
        String previous = history.isEmpty() ? null : history.get(0).getToStatus();
        // Replay is detected only against the latest event. An earlier identical transition
        // followed by another status is recorded again.
        if (outcome.name().equals(previous)) {
            return Optional.empty();
        }
        NodeLifecycleEvent event = NodeLifecycleEvent.builder()
                .id(UUID.randomUUID())
                .nodeId(nodeId)
                .atNodeId(atNodeId)
                .fromStatus(previous)
                .toStatus(outcome.name())
                .evidenceKind(NodeLifecycleEvent.EvidenceKind.NOTICE.name())
                .noticeId(noticeId)
                .reason(reason)
                .occurredAt(Date.from(now))
                .build();
        log.info("network: node {} lifecycle {} -> {} by signed notice", nodeId, previous, outcome);
        return Optional.of(events.save(event));
    }

    // ---- internals ----

    private static String reasonFor(LifecycleStatus status) {
        return switch (status) {
            case SUSPENDED -> "the card reports the organisation suspended";
            case PAUSED -> "the card reports the organisation paused";
            case ORPHANED -> "host silent beyond the orphan window with no signed notice";
            case RETIRED -> "an applied signed tombstone retires the node";
            case RELOCATED -> "an applied signed relocation notice relocates the node";
            default -> "active";
        };
    }

    /**
     * Point-in-time, read-only inputs from the local directory, endpoint and notice rows.
     * No node is dialled here.
     */
    private Inputs inputsFor(DirectoryEntry entry, Instant now) {
        // Retired doors are excluded. No live doors leaves success and failure null, which never
        // yields ORPHANED.
        List<NodeEndpoint> live =
                endpoints.findByNodeIdAndRetiredAtIsNullOrderByPriorityAsc(entry.getNodeId());
        Instant success = null;
        Instant failed = null;
        for (NodeEndpoint e : live) {
            success = later(success, instant(e.getLastSuccessfulProbeAt()));
            failed = later(failed, instant(e.getLastFailedProbeAt()));
        }
        // Latest success and failure across all live doors.
        return new Inputs(entry.getLifecycleStatus(), noticeFor(entry.getNodeId()),
                Boolean.TRUE.equals(entry.getDirect()),
                instant(entry.getFirstSeenAt()), success, failed);
    }

    private static Instant instant(Date d) {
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

    /**
     * Package-private override of the injected orphan window, used without a Spring context.
     */
    void configure(long orphanDays) { this.orphanDays = orphanDays; }
}
