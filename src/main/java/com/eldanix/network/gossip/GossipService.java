package com.eldanix.network.gossip;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.directory.DirectoryPeer;
import com.eldanix.network.directory.DirectoryPeerRepository;
import com.eldanix.network.knowledge.ClaimSigner;
import com.eldanix.network.knowledge.KnowledgeSnapshot;
import com.eldanix.network.knowledge.KnowledgeSnapshotRepository;
import com.eldanix.network.knowledge.KnowledgeSnapshotService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The gossip/anti-entropy loop: announce fresh claims to peers and pull any snapshot
 * that is fresher than what the store already has.
 *
 * <p>Two cooperating mechanisms:
 * <ul>
 *   <li><b>Gossip</b> ({@link #gossipRound}): for every enabled peer not paused, blocked
 *       or in backoff,
 *       (a) push this node's freshly signed claim, and
 *       (b) pull the peer's latest snapshot and hand it to
 *           {@link KnowledgeSnapshotService#receiveSnapshot}, which decides whether it
 *           is accepted, stale or refused.</li>
 *   <li><b>Anti-entropy</b> ({@link #antiEntropyCompare}): diff a peer's known-
 *       snapshot set against ours and report the gap.</li>
 * </ul>
 *
 * <p>Gossip is gated by {@code network.gossip.enabled} (on by default). With no
 * eligible peers, a round is a cheap no-op returning a well-formed summary.
 *
 * <p><b>Backoff.</b> A failing peer must not be hammered every round, so a
 * consecutive-failure counter drives an exponential backoff: skip until
 * {@code backoffUntil} elapses, doubling per failure up to
 * {@code network.gossip.backoff.maxMinutes}. Backoff is keyed to the peer's state row.
 *
 * <p>The only thing this service signs is our own claim, via
 * {@link ClaimSigner} + {@link NodeIdentityService}.
 */
@Service
public class GossipService {

    private static final Logger log = LoggerFactory.getLogger(GossipService.class);

    /** Base unit of the exponential backoff. */
    private static final long BASE_BACKOFF_MINUTES = 5L;

    private final DirectoryPeerRepository directoryPeers;
    private final GossipPeerStateRepository states;
    private final AntiEntropyEventRepository events;
    private final KnowledgeSnapshotRepository snapshots;
    private final GossipClient client;
    private final KnowledgeSnapshotService knowledge;
    private final ClaimSigner claimSigner;
    private final NodeIdentityService identity;
    private final ObjectMapper json;

    /** Master gate; on unless explicitly disabled. */
    @Value("${network.gossip.enabled:true}")
    private boolean enabled;

    @Value("${network.gossip.backoff.maxMinutes:360}")
    private long maxBackoffMinutes;

    @Value("${network.gossip.antiEntropy.compareLimit:200}")
    private int compareLimit;

    public GossipService(DirectoryPeerRepository directoryPeers, GossipPeerStateRepository states,
                         AntiEntropyEventRepository events, KnowledgeSnapshotRepository snapshots,
                         GossipClient client, KnowledgeSnapshotService knowledge,
                         ClaimSigner claimSigner, NodeIdentityService identity,
                         ObjectMapper json) {
        this.directoryPeers = directoryPeers;
        this.states = states;
        this.events = events;
        this.snapshots = snapshots;
        this.client = client;
        this.knowledge = knowledge;
        this.claimSigner = claimSigner;
        this.identity = identity;
        this.json = json;
    }

    /**
     * One gossip round: for every eligible peer, push our fresh claim and pull theirs.
     * Each push/pull is isolated per peer — a failure updates that peer's backoff state
     * and never aborts the round. Returns a small tally for the operator endpoint.
     */
    public Map<String, Object> gossipRound() {
        if (!enabled) {
            // A disabled round returns only this flag, with no tally and no timestamp.
            return Map.of("enabled", false);
        }
        Date now = new Date();
        List<DirectoryPeer> targets = new ArrayList<>();
        // Peers are visited oldest-created first.
        for (DirectoryPeer peer : directoryPeers.findAllByOrderByCreatedAtAsc()) {
            // Peers without a node id are skipped because gossip state and backoff are keyed by
            // node id.
            if (!peer.isEnabled() || isBlank(peer.getNodeId()) || skip(peer.getNodeId(), now)) {
                continue;
            }
            targets.add(peer);
        }

        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("enabled", true);
        summary.put("eligiblePeers", targets.size());
        // An empty round returns before any claim is built or signed.
        if (targets.isEmpty()) {
            summary.put("at", now.toInstant().toString());
            return summary;
        }

        // The claim is built and signed once for the whole round with no scope. It sits outside
        // the per-peer try, so an exception here leaves the round without contacting any peer.
        ClaimAnnouncement own = buildOwnAnnouncement(null);
        int announced = 0;
        int pulled = 0;
        for (DirectoryPeer peer : targets) {
            try {
                // Push our fresh claim to the peer.
                if (own != null && announceTo(peer, own).succeeded()) {
                    announced++;
                }
                // Pull the peer's latest snapshot and let the reception gate decide.
                GossipResult pull = pullFrom(peer);
                // UP_TO_DATE pulls are not counted, so this count includes only snapshots the gate
                // actually examined and did not refuse.
                if (pull.outcome() == AntiEntropyEvent.Outcome.ACCEPTED
                        || pull.outcome() == AntiEntropyEvent.Outcome.STALE) {
                    pulled++;
                }
            } catch (RuntimeException e) {
                // pullFrom/announceTo already classify and record their own failures;
                // this guard only protects the round from an unexpected throw.
                log.warn("network: gossip with {} failed: {}", peer.getBaseUrl(), e.toString());
            }
        }
        summary.put("announced", announced);
        summary.put("pulled", pulled);
        summary.put("at", now.toInstant().toString());
        return summary;
    }

    /**
     * Push a freshly signed claim to one peer. A failed push is recorded as
     * UNREACHABLE. {@code own} is the pre-built claim so a round signs once.
     */
    @Transactional
    public GossipResult announceTo(DirectoryPeer peer, ClaimAnnouncement own) {
        if (own == null) {
            return new GossipResult(AntiEntropyEvent.Outcome.SKIPPED, "nothing to announce");
        }
        // A failed push is recorded but does not touch the peer's backoff state. Only pulls decide
        // whether a peer is skipped.
        GossipClient.Answer<Void> answer = client.announceClaim(peer.getBaseUrl(), own.body());
        AntiEntropyEvent.Outcome outcome = answer.succeeded()
                ? AntiEntropyEvent.Outcome.ANNOUNCED : AntiEntropyEvent.Outcome.UNREACHABLE;
        record(AntiEntropyEvent.Direction.PUSH, peer.getNodeId(), own.scope(), own.epoch(),
                own.snapshotId(), outcome, answer.error());
        return new GossipResult(outcome, answer.error());
    }

    /**
     * Fetch a peer's latest snapshot and hand it to the reception gate. An
     * already-seen / not-fresher epoch is short-circuited (no receive call, recorded
     * {@link AntiEntropyEvent.Outcome#UP_TO_DATE}); an unreachable peer backs off.
     */
    @Transactional
    public GossipResult pullFrom(DirectoryPeer peer) {
        Date now = new Date();
        GossipPeerState state = resolveState(peer.getNodeId(), peer.getBaseUrl(), now);
        // A state row created by resolveState exists only in memory until one of the saves below,
        // or the save in backoff, runs.
        state.setSyncStatus(GossipPeerState.SyncStatus.SYNCING.name());
        state.setLastSyncAt(now);

        GossipClient.Answer<GossipClient.SnapshotEnvelope> answer = client.fetchLatestSnapshot(peer.getBaseUrl());
        if (!answer.succeeded()) {
            backoff(state, now, answer.error());
            record(AntiEntropyEvent.Direction.PULL, peer.getNodeId(), null, null, null,
                    AntiEntropyEvent.Outcome.UNREACHABLE, answer.error());
            return new GossipResult(AntiEntropyEvent.Outcome.UNREACHABLE, answer.error());
        }

        GossipClient.SnapshotEnvelope env = answer.value();
        Long theirEpoch = env.epoch();
        // A successful fetch clears the failure streak and backoff even if the snapshot later
        // turns out not fresher or is refused. Only an unreachable pull backs a peer off.
        state.setLastSuccessfulSyncAt(now);
        state.setConsecutiveFailures(0);
        state.setBackoffUntil(null);
        state.setLastError(null);
        // The stored URL is refreshed from the directory on every successful fetch. After a failed
        // fetch the state keeps its older URL.
        state.setPeerBaseUrl(peer.getBaseUrl());

        // Not fresher than what we already track → nothing to do.
        if (state.getLastEpochSeen() != null && theirEpoch != null
                && theirEpoch <= state.getLastEpochSeen()) {
            // An equal epoch counts as not fresher. When either epoch is null, this check is
            // bypassed and the snapshot always goes to the reception gate.
            state.setSyncStatus(GossipPeerState.SyncStatus.IDLE.name());
            state.setUpdatedAt(now);
            states.save(state);
            record(AntiEntropyEvent.Direction.PULL, peer.getNodeId(), env.scope(), theirEpoch,
                    env.snapshotId(), AntiEntropyEvent.Outcome.UP_TO_DATE,
                    "not fresher than last seen (epoch " + state.getLastEpochSeen() + ")");
            return new GossipResult(AntiEntropyEvent.Outcome.UP_TO_DATE, null);
        }

        // Hand the snapshot to the reception gate.
        KnowledgeSnapshotService.Reception reception = knowledge.receiveSnapshot(env.snapshot(), env.signature());
        // This switch covers every reception status with no default branch. A new status needs a
        // mapping here or the switch no longer compiles.
        AntiEntropyEvent.Outcome outcome = switch (reception.status()) {
            case ACCEPTED -> AntiEntropyEvent.Outcome.ACCEPTED;
            case STALE -> AntiEntropyEvent.Outcome.STALE;
            case REFUSED -> AntiEntropyEvent.Outcome.REFUSED;
        };
        // Only accepted or stale snapshots move the last-seen epoch. A refused snapshot leaves it
        // unchanged, so the same epoch is offered to the gate again next round. A null epoch never
        // overwrites a known one.
        if (reception.accepted() || reception.stale()) {
            if (theirEpoch != null) {
                state.setLastEpochSeen(theirEpoch);
            }
            state.setLastSnapshotSeen(env.snapshotId());
            if (reception.snapshot() != null) {
                // Trust is updated only when the gate returns a stored snapshot.
                state.setTrustLevel(reception.snapshot().getPublisherTrust());
            }
        }
        state.setSyncStatus(GossipPeerState.SyncStatus.IDLE.name());
        state.setUpdatedAt(now);
        states.save(state);
        record(AntiEntropyEvent.Direction.PULL, peer.getNodeId(), env.scope(), theirEpoch,
                env.snapshotId(), outcome, reception.reason());
        return new GossipResult(outcome, reception.reason());
    }

    /**
     * Build and sign THIS node's freshly derived claim. Reuses
     * {@link KnowledgeSnapshotService#buildOwnSnapshot} for the snapshot fields, then
     * signs the claim's canonical bytes with
     * {@link ClaimSigner} + {@link NodeIdentityService}.
     */
    @Transactional
    public ClaimAnnouncement buildOwnAnnouncement(String scope) {
        KnowledgeSnapshotService.PublishedSnapshot published = knowledge.buildOwnSnapshot(scope);
        KnowledgeSnapshot snap = published.snapshot();
        // Every announcement gets a new claim id ("kc_" plus 32 hex characters), even when the
        // snapshot it references is unchanged.
        String claimId = "kc_" + UUID.randomUUID().toString().replace("-", "");
        String publisher = snap.getPublisherNodeId();
        String networkScope = snap.getNetworkScope();
        Long epoch = snap.getEpoch();
        String snapshotId = snap.getSnapshotId();
        String summaryHash = snap.getSummaryHash();
        Instant observedUntil = snap.getObservedUntil() == null ? null : snap.getObservedUntil().toInstant();

        // The signature covers only the fields passed to canonicalBytes. A field added to the
        // claim map below must also be passed here, or it travels unsigned.
        String signature = identity.signCanonical(
                claimSigner.canonicalBytes(claimId, publisher, networkScope, epoch, observedUntil, snapshotId, summaryHash));

        // LinkedHashMap keeps the keys in insertion order when the body is written out.
        Map<String, Object> claim = new LinkedHashMap<>();
        claim.put("claimId", claimId);
        claim.put("publisherNodeId", publisher);
        claim.put("networkScope", networkScope);
        claim.put("epoch", epoch);
        // Serialized with Instant.toString, the ISO-8601 UTC form.
        claim.put("observedUntil", observedUntil == null ? null : observedUntil.toString());
        claim.put("snapshotId", snapshotId);
        claim.put("summaryHash", summaryHash);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("claim", claim);
        body.put("signature", signature);
        return new ClaimAnnouncement(body, networkScope, epoch, snapshotId);
    }

    /**
     * Anti-entropy comparison (read-only). Given the set of snapshot ids a peer reports
     * knowing, and our own store scoped to {@code scope}, report what WE hold that the
     * peer lacks ({@code missing}) plus our latest-epoch snapshot for the scope.
     * Bounded by {@code compareLimit} most recently received snapshots.
     */
    public Map<String, Object> antiEntropyCompare(String scope, Set<String> knownSnapshotIds) {
        Set<String> known = knownSnapshotIds == null ? Set.of() : knownSnapshotIds;
        // The window is taken before the scope filter. Fewer than compareLimit snapshots of the
        // requested scope may be examined, and older ones in that scope are never reported. The
        // floor of 1 keeps a zero or negative limit from making PageRequest throw.
        List<KnowledgeSnapshot> recent = snapshots.findByOrderByReceivedAtDesc(
                PageRequest.of(0, Math.max(1, compareLimit)));

        List<Map<String, Object>> missing = new ArrayList<>();
        KnowledgeSnapshot latest = null;
        for (KnowledgeSnapshot s : recent) {
            if (!scopeMatches(scope, s.getNetworkScope())) {
                continue;
            }
            // Latest means the highest epoch in the window. On a tie, the more recently received
            // snapshot is kept. A snapshot with a null epoch is kept only until any snapshot with
            // an epoch appears.
            if (latest == null || greater(s.getEpoch(), latest.getEpoch())) {
                latest = s;
            }
            // Snapshots without an id are never reported as missing. With a null known set, every
            // snapshot with an id is reported.
            if (s.getSnapshotId() != null && !known.contains(s.getSnapshotId())) {
                Map<String, Object> ref = new LinkedHashMap<>();
                ref.put("snapshotId", s.getSnapshotId());
                ref.put("networkScope", s.getNetworkScope());
                ref.put("epoch", s.getEpoch());
                ref.put("summaryHash", s.getSummaryHash());
                missing.add(ref);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("scope", scope);
        out.put("missing", missing);
        // The latest entry is left out entirely when no snapshot in the window matches the scope.
        if (latest != null) {
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("snapshotId", latest.getSnapshotId());
            l.put("networkScope", latest.getNetworkScope());
            l.put("epoch", latest.getEpoch());
            l.put("summaryHash", latest.getSummaryHash());
            out.put("latest", l);
        }
        return out;
    }

    /** Per-peer sync state, newest activity first. */
    public List<GossipPeerState> peerStates() {
        return states.findByOrderByUpdatedAtDesc();
    }

    /** Audit trail of gossip/anti-entropy events, newest first. */
    public List<AntiEntropyEvent> recentEvents(int limit) {
        return events.findByOrderByCreatedAtDesc(PageRequest.of(0, clamp(limit)));
    }

    // ---- internals -----------------------------------------------------------------

    /**
     * True when the peer must be skipped this round: a pause/block status, or an
     * active backoff window at {@code now}.
     */
    private boolean skip(String peerNodeId, Date now) {
        // A peer with no state row has never been contacted and is always eligible.
        Optional<GossipPeerState> existing = states.findByPeerNodeId(peerNodeId);
        if (existing.isEmpty()) {
            return false;
        }
        GossipPeerState state = existing.get();
        GossipPeerState.SyncStatus status = state.statusOrIdle();
        if (status == GossipPeerState.SyncStatus.PAUSED || status == GossipPeerState.SyncStatus.BLOCKED) {
            return true;
        }
        return state.inBackoff(now);
    }

    private GossipPeerState resolveState(String peerNodeId, String baseUrl, Date now) {
        return states.findByPeerNodeId(peerNodeId)
                .orElseGet(() -> GossipPeerState.builder()
                        .id(UUID.randomUUID())
                        .peerNodeId(peerNodeId)
                        .peerBaseUrl(baseUrl)
                        .syncStatus(GossipPeerState.SyncStatus.IDLE.name())
                        .consecutiveFailures(0)
                        .updatedAt(now)
                        .build());
    }

    /** Exponential backoff: 5 min · 2^failures, clamped to {@code maxBackoffMinutes}. */
    private void backoff(GossipPeerState state, Date now, String error) {
        // A state row with no failure count starts from zero. The count only grows here and is
        // reset only by a successful fetch in pullFrom.
        int fails = (state.getConsecutiveFailures() == null ? 0 : state.getConsecutiveFailures()) + 1;
        state.setConsecutiveFailures(fails);
        state.setSyncStatus(GossipPeerState.SyncStatus.FAILED.name());
        state.setLastError(trim(error, 500));
        // Shift is capped so a very long failure streak cannot overflow the multiplier.
        long minutes = Math.min(maxBackoffMinutes, BASE_BACKOFF_MINUTES * (1L << Math.min(fails, 10)));
        state.setBackoffUntil(Date.from(now.toInstant().plus(Duration.ofMinutes(minutes))));
        state.setUpdatedAt(now);
        states.save(state);
        log.info("network: gossip peer {} unreachable ({}); backing off {} min",
                state.getPeerNodeId(), error, minutes);
    }

    private void record(AntiEntropyEvent.Direction direction, String peerNodeId, String scope, Long epoch,
                        String snapshotId, AntiEntropyEvent.Outcome outcome, String detail) {
        // The row is built outside the try, so only a failed save is absorbed.
        AntiEntropyEvent row = AntiEntropyEvent.builder()
                .id(UUID.randomUUID())
                .peerNodeId(peerNodeId)
                .direction(direction.name())
                .scope(scope)
                .epoch(epoch)
                .snapshotId(snapshotId)
                .outcome(outcome.name())
                .detail(trim(detail, 4000))
                .createdAt(new Date())
                .build();
        try {
            events.save(row);
        } catch (RuntimeException e) {
            // Audit write must never break a gossip round.
            log.warn("network: could not write anti-entropy event: {}", e.toString());
        }
    }

    private static boolean scopeMatches(String requested, String stored) {
        if (requested == null || requested.isBlank()) {
            return true;
        }
        // Only the requested scope is trimmed, so a stored scope with surrounding spaces, or a
        // null one, never matches a non-blank request.
        return requested.trim().equals(stored);
    }

    private static boolean greater(Long a, Long b) {
        if (a == null) {
            return false;
        }
        if (b == null) {
            return true;
        }
        return a > b;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String trim(String s, int max) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // Trimmed first, then cut to max characters. Errors keep at most 500 characters and event
        // details at most 4000.
        return t.length() <= max ? t : t.substring(0, max);
    }

    /**
     * A limit of zero or less means 100, and anything above 500 is capped, so 0 gives 100 and 1000
     * gives 500.
     */
    private static int clamp(int limit) {
        if (limit <= 0) {
            return 100;
        }
        return Math.min(limit, 500);
    }

    /** Sets the configuration values directly, bypassing property injection. */
    void configure(boolean enabled, long maxBackoffMinutes, int compareLimit) {
        this.enabled = enabled;
        this.maxBackoffMinutes = maxBackoffMinutes;
        this.compareLimit = compareLimit;
    }

    /**
     * Outcome of one gossip exchange (push or pull) with a single peer.
     *
     * @param outcome classification — see {@link AntiEntropyEvent.Outcome}
     * @param detail  human-readable reason, if any
     */
    public record GossipResult(AntiEntropyEvent.Outcome outcome, String detail) {

        /** True when the exchange advanced local knowledge (or was a no-op we accepted). */
        public boolean succeeded() {
            // STALE and UP_TO_DATE count as success. REFUSED, UNREACHABLE and SKIPPED do not.
            return outcome == AntiEntropyEvent.Outcome.ANNOUNCED
                    || outcome == AntiEntropyEvent.Outcome.ACCEPTED
                    || outcome == AntiEntropyEvent.Outcome.STALE
                    || outcome == AntiEntropyEvent.Outcome.UP_TO_DATE;
        }
    }

    /**
     * The body we PUSH to peers: a single signed claim referencing our latest snapshot.
     *
     * @param body       {"claim": {...}, "signature": "..."}
     * @param scope      the claim's network scope, for event recording
     * @param epoch      the claim's epoch, for event recording
     * @param snapshotId the snapshot the claim references
     */
    public record ClaimAnnouncement(Map<String, Object> body, String scope, Long epoch, String snapshotId) {
    }
}
