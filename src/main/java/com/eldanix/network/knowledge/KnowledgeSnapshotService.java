/*
 * Builds, signs and stores this node's snapshot of its endpoint probe results, and verifies and
 * stores the snapshots, single observations and claims that other nodes send. Publishing turns
 * each live endpoint's latest probe into a signed observation and hashes their
 * target|endpoint|status parts. It then hands back the previous own snapshot when that hash is
 * unchanged and more than an hour of validity remains; otherwise it saves a new row with the next
 * epoch. Receiving checks the publisher card carried inside the snapshot, then the snapshot
 * signature and the summary hash, and stores every observation through store. store re-verifies
 * each one under its observer's key and keeps one row per observationId. New publications,
 * receptions and refusals are written to the journal, and the read methods list stored rows or
 * group live observations per target.
 */
package com.eldanix.network.knowledge;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeCardSigner;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactStatus;
import com.eldanix.network.contact.NetworkContactRepository;
import com.eldanix.network.contact.NetworkContactService;
import com.eldanix.network.endpoint.NodeEndpoint;
import com.eldanix.network.endpoint.NodeEndpointRepository;
import com.eldanix.network.transfer.RecipientCardResolver;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
 * This node's signed picture of the network and the pictures neighbours hand it.
 *
 * <p>A snapshot body is {@code {snapshot: {snapshotId, publisherNodeId, networkScope, epoch,
 * createdAt, validUntil, observedUntil, summaryHash, nodeCardRefs, endpointObservations},
 * signature}}. The signature covers {@link SnapshotSigner#canonicalBytes}; {@code summaryHash}
 * covers the observed statuses ({@code target|endpoint|status}, sorted); {@code nodeCardRefs}
 * carries {@code {card, signature}} pairs and always the publisher's own card, which is how a
 * receiver learns the publisher's key. Each observation is signed by its observer
 * ({@link ObservationSigner}).
 */
@Service
public class KnowledgeSnapshotService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeSnapshotService.class);

    private final KnowledgeSnapshotRepository snapshots;
    private final RouteObservationRepository observations;
    private final RouteKnowledgeClaimRepository claims;
    private final NodeEndpointRepository endpoints;
    private final SnapshotSigner snapshotSigner;
    private final ObservationSigner observationSigner;
    private final ClaimSigner claimSigner;
    private final NodeCardSigner cardSigner;
    private final NodeIdentityService identity;
    /**
     * Resolves node cards by id for observations and claims pushed on their own, which carry no
     * cards.
     */
    private final RecipientCardResolver cards;
    /**
     * Used with contactService only by trustOf to rate a snapshot's publisher.
     */
    private final NetworkContactRepository contacts;
    private final NetworkContactService contactService;
    private final KnowledgeJournal journal;
    private final ObjectMapper json;

    /**
     * Used whenever buildOwnSnapshot is called with a null or blank scope.
     */
    @Value("${network.knowledge.scope:default}")
    private String defaultScope;

    /** How long a published snapshot stays valid. */
    @Value("${network.knowledge.snapshot.validHours:24}")
    private long validHours;

    /** How long an observation this node makes is worth believing. */
    @Value("${network.knowledge.observation.ttlHours:24}")
    private long observationTtlHours;

    public KnowledgeSnapshotService(KnowledgeSnapshotRepository snapshots, RouteObservationRepository observations,
                                    RouteKnowledgeClaimRepository claims, NodeEndpointRepository endpoints,
                                    SnapshotSigner snapshotSigner, ObservationSigner observationSigner,
                                    ClaimSigner claimSigner, NodeCardSigner cardSigner, NodeIdentityService identity,
                                    RecipientCardResolver cards, NetworkContactRepository contacts,
                                    NetworkContactService contactService, KnowledgeJournal journal,
                                    ObjectMapper json) {
        this.snapshots = snapshots;
        this.observations = observations;
        this.claims = claims;
        this.endpoints = endpoints;
        this.snapshotSigner = snapshotSigner;
        this.observationSigner = observationSigner;
        this.claimSigner = claimSigner;
        this.cardSigner = cardSigner;
        this.identity = identity;
        this.cards = cards;
        this.contacts = contacts;
        this.contactService = contactService;
        this.journal = journal;
        this.json = json;
    }

    /** This node's snapshot row and the signed body handed to neighbours. */
    public record PublishedSnapshot(KnowledgeSnapshot snapshot, Map<String, Object> body) {
    }

    /** What became of a received snapshot. */
    public record Reception(KnowledgeSnapshot.ReceptionStatus status, String reason, KnowledgeSnapshot snapshot,
                            int addedNodes, int observations) {
        /**
         * Convenience tests on the status; a REFUSED reception carries no snapshot row.
         */
        public boolean accepted() { return status == KnowledgeSnapshot.ReceptionStatus.ACCEPTED; }
        public boolean stale() { return status == KnowledgeSnapshot.ReceptionStatus.STALE; }
        public boolean refused() { return status == KnowledgeSnapshot.ReceptionStatus.REFUSED; }
    }

    /** Every live sighting of one target, and whether they disagree. No winner is picked. */
    public record TargetConflict(String targetNodeId, int sourceCount, int uniqueValueCount, boolean conflicted,
                                 List<ConflictingValue> values) {
    }

    /**
     * One per live observation; the stored signature is carried along with the values.
     */
    public record ConflictingValue(String observerNodeId, String sourceSnapshotId, String endpoint,
                                   RouteObservation.ObservedStatus status, Integer confidence,
                                   RouteObservation.SourceKind source, String signature, Date observedAt) {
    }

    // --- Publishing ---

    /**
     * This node's current snapshot for {@code scope} (null: the configured scope). The stored one
     * is handed out again while it is valid and its observed statuses have not changed; otherwise
     * a new one is signed with the next epoch.
     */
    @Transactional
    public PublishedSnapshot buildOwnSnapshot(String scope) {
        // A null or blank scope becomes the configured default; any other is trimmed, so " eu "
        // and "eu" name the same scope.
        String networkScope = scope == null || scope.isBlank() ? defaultScope : scope.trim();
        String me = identity.nodeId();
        // Cut to milliseconds because a Date holds no finer time. The signed createdAt and
        // observedUntil then equal the values body() later reads back from the row, so the
        // signature still checks out.
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        List<Map<String, Object>> obs = ownObservations(me, now);
        // Only target, endpoint and status feed the hash, so a newer probe time or a changed
        // failure reason alone does not force a new snapshot.
        String summaryHash = snapshotSigner.summaryHash(summaryParts(obs));

        KnowledgeSnapshot previous = ownLatest(me, networkScope);
        // Reuse needs the same hash and more than an hour of validity left. With 24-hour validity,
        // a snapshot valid until 10:00 is reused at 08:30, but at 09:30 only 30 minutes remain and
        // a new one is signed.
        if (previous != null && summaryHash.equals(previous.getSummaryHash()) && previous.getValidUntil() != null
                && previous.getValidUntil().toInstant().isAfter(now.plus(Duration.ofHours(1)))) {
            // The stored body is returned with its original observations and signatures; the
            // observations just computed are discarded.
            return new PublishedSnapshot(previous, body(previous));
        }

        // Epochs count up per scope: 1 for the first own snapshot, otherwise the latest own
        // snapshot's epoch plus one.
        long epoch = previous == null || previous.getEpoch() == null ? 1 : previous.getEpoch() + 1;
        // "ks_" followed by the 32 hex digits of a random UUID with its dashes removed.
        String snapshotId = "ks_" + UUID.randomUUID().toString().replace("-", "");
        // A validHours below 1 still gives one hour of validity.
        Instant validUntil = now.plus(Duration.ofHours(Math.max(1, validHours)));
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
        // Only this node's card is included, which is enough because every observation built here
        // names this node as observer.
        List<Map<String, Object>> cardRefs = List.of(cardRef(ourCard.card().toMap(), ourCard.signature()));
        // Argument order must match the canonicalBytes call in receiveSnapshot. createdAt and
        // observedUntil are both now.
        String signature = identity.signCanonical(snapshotSigner.canonicalBytes(snapshotId, me, networkScope, epoch,
                now, validUntil, now, summaryHash));
        Date nowDate = Date.from(now);
        // The cards and observations are stored as JSON text so that body() can rebuild the exact
        // body that was signed. The publisher's own row is marked SELF, ACCEPTED and fully fresh.
        KnowledgeSnapshot row = snapshots.save(KnowledgeSnapshot.builder()
                .id(UUID.randomUUID())
                .snapshotId(snapshotId)
                .publisherNodeId(me)
                .networkScope(networkScope)
                .epoch(epoch)
                .createdAt(nowDate)
                .validUntil(Date.from(validUntil))
                .observedUntil(nowDate)
                .summaryHash(summaryHash)
                .signature(signature)
                .nodeCardRefs(write(cardRefs))
                .endpointObservations(write(obs))
                .sourceSummary(obs.size() + " observations")
                .freshnessScore(100)
                .receivedAt(nowDate)
                .publisherTrust("SELF")
                .receptionStatus(KnowledgeSnapshot.ReceptionStatus.ACCEPTED.name())
                .stale(false)
                .build());
        journal.record(KnowledgeEvent.Event.SNAPSHOT_PUBLISHED, "system", snapshotId, me, null,
                Map.of("epoch", epoch, "observations", obs.size()));
        return new PublishedSnapshot(row, body(row));
    }

    /**
     * Walks every stored snapshot, newest received first, in pages of 200. It returns the first
     * one published by this node in the scope, or null once a page comes back empty.
     */
    private KnowledgeSnapshot ownLatest(String me, String scope) {
        for (int page = 0; ; page++) {
            var batch = snapshots.findByOrderByReceivedAtDesc(PageRequest.of(page, 200));
            if (batch.isEmpty()) {
                return null;
            }
            for (KnowledgeSnapshot s : batch) {
                if (me.equals(s.getPublisherNodeId()) && scope.equals(s.getNetworkScope())) {
                    return s;
                }
            }
        }
    }

    /** This node's own signed sightings of other nodes' doors, from its probes. */
    private List<Map<String, Object>> ownObservations(String me, Instant now) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Skips endpoints with no node id or no URL, and endpoints of this node itself.
        for (NodeEndpoint e : endpoints.findByRetiredAtIsNull()) {
            if (e.getNodeId() == null || me.equals(e.getNodeId()) || e.getUrl() == null) continue;
            Date ok = e.getLastSuccessfulProbeAt();
            Date failed = e.getLastFailedProbeAt();
            // An endpoint that has never been probed has nothing to report.
            if (ok == null && failed == null) continue;
            // The later of the last success and last failure; a tie goes to the failure. Success
            // at 10:00 and failure at 10:05 gives 10:05, and equal times also give the failure
            // time.
            Date seen = ok == null ? failed : failed == null ? ok : (ok.after(failed) ? ok : failed);
            Instant observedAt = seen.toInstant().truncatedTo(ChronoUnit.MILLIS);
            // The sighting expires at the probe time plus the TTL, at least one hour. With a
            // 24-hour TTL, a probe made 25 hours ago is left out.
            Instant expiresAt = observedAt.plus(Duration.ofHours(Math.max(1, observationTtlHours)));
            if (!expiresAt.isAfter(now)) continue;
            // A null or unrecognised endpoint status is reported as UNKNOWN.
            String status = RouteObservation.ObservedStatus.parse(e.getStatus(),
                    RouteObservation.ObservedStatus.UNKNOWN).name();
            // Compares references: the failure reason is sent only when the chosen time is the
            // very Date object from the last failed probe.
            String failure = seen == failed ? e.getFailureReason() : null;
            Integer confidence = 90;
            // Built from observer, target, URL, status and time, so the same probe result gets the
            // same id on every build, and receivers keep one row per id. The hash text must be at
            // least 32 characters long.
            String observationId = "ob_" + snapshotSigner.summaryHash(
                    List.of(me, e.getNodeId(), e.getUrl(), status, observedAt.toString())).substring(0, 32);
            // Latency is signed as null. The signed values must equal the map fields below,
            // because store on the receiving side rebuilds the bytes from those fields.
            String signature = identity.signCanonical(observationSigner.canonicalBytes(observationId, me,
                    e.getNodeId(), e.getUrl(), status, null, failure, observedAt, expiresAt, confidence));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("observationId", observationId);
            m.put("observerNodeId", me);
            m.put("targetNodeId", e.getNodeId());
            m.put("targetEndpoint", e.getUrl());
            m.put("observedStatus", status);
            m.put("latencyMs", null);
            m.put("failureReason", failure);
            m.put("confidence", confidence);
            m.put("source", RouteObservation.SourceKind.DIRECT.name());
            m.put("signature", signature);
            m.put("observedAt", observedAt.toString());
            m.put("expiresAt", expiresAt.toString());
            out.add(m);
        }
        return out;
    }

    /**
     * Dates go out as ISO-8601 text. Stored JSON that cannot be read comes back as an empty list,
     * which would no longer match the signed summary hash.
     */
    private Map<String, Object> body(KnowledgeSnapshot row) {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("snapshotId", row.getSnapshotId());
        snapshot.put("publisherNodeId", row.getPublisherNodeId());
        snapshot.put("networkScope", row.getNetworkScope());
        snapshot.put("epoch", row.getEpoch());
        snapshot.put("createdAt", iso(row.getCreatedAt()));
        snapshot.put("validUntil", iso(row.getValidUntil()));
        snapshot.put("observedUntil", iso(row.getObservedUntil()));
        snapshot.put("summaryHash", row.getSummaryHash());
        snapshot.put("nodeCardRefs", readList(row.getNodeCardRefs()));
        snapshot.put("endpointObservations", readList(row.getEndpointObservations()));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("snapshot", snapshot);
        body.put("signature", row.getSignature());
        return body;
    }

    // --- Receiving ---

    /** The gate a neighbour's snapshot passes: signature, freshness, then its observations. */
    @Transactional
    public Reception receiveSnapshot(Map<String, Object> snapshot, String signature) {
        // A missing block is refused before any field is read; the journal then records the actor
        // as "node:null".
        if (snapshot == null) {
            return refuse(null, null, "нет блока snapshot");
        }
        String snapshotId = str(snapshot.get("snapshotId"));
        String publisher = str(snapshot.get("publisherNodeId"));
        String scope = str(snapshot.get("networkScope"));
        // Accepts a JSON number or numeric text; anything else becomes null and is still signed
        // and compared as null.
        Long epoch = toLong(snapshot.get("epoch"));
        Instant createdAt;
        Instant validUntil;
        Instant observedUntil;
        // Malformed date text refuses the whole snapshot, while a missing date just becomes null.
        try {
            createdAt = instant(snapshot.get("createdAt"));
            validUntil = instant(snapshot.get("validUntil"));
            observedUntil = instant(snapshot.get("observedUntil"));
        } catch (RuntimeException e) {
            return refuse(snapshotId, publisher, "даты снимка не в формате ISO-8601");
        }
        String summaryHash = str(snapshot.get("summaryHash"));
        if (snapshotId == null || publisher == null) {
            return refuse(snapshotId, publisher, "у снимка нет snapshotId или publisherNodeId");
        }
        // This node's own snapshot coming back from a neighbour is refused even when it is valid.
        if (publisher.equals(identity.nodeId())) {
            return refuse(snapshotId, publisher, "это наш собственный снимок");
        }
        List<Map<String, Object>> refs = maps(snapshot.get("nodeCardRefs"));
        // The publisher's key comes only from a verified, self-certifying card inside this
        // snapshot; the card resolver is not consulted.
        Map<String, NodeCard> verifiedCards = verifiedCards(refs);
        NodeCard publisherCard = verifiedCards.get(publisher);
        if (publisherCard == null) {
            return refuse(snapshotId, publisher, "в снимке нет подтверждённой карточки издателя");
        }
        // The bytes are rebuilt from the received values in the same order buildOwnSnapshot signs
        // them.
        if (!snapshotSigner.verify(snapshotSigner.canonicalBytes(snapshotId, publisher, scope, epoch, createdAt,
                validUntil, observedUntil, summaryHash), signature, publisherCard.publicKey())) {
            return refuse(snapshotId, publisher, "подпись снимка не подтвердилась");
        }
        List<Map<String, Object>> obs = maps(snapshot.get("endpointObservations"));
        // The hash is recomputed over the observations as sent. Their order does not matter
        // because the parts are sorted, but any changed target, endpoint or status does.
        if (summaryHash == null || !summaryHash.equals(snapshotSigner.summaryHash(summaryParts(obs)))) {
            return refuse(snapshotId, publisher, "сводка снимка не совпадает с наблюдениями");
        }

        // A repeat of a stored snapshotId returns the stored row as STALE, without saving or
        // journalling anything.
        Optional<KnowledgeSnapshot> held = snapshots.findBySnapshotId(snapshotId);
        if (held.isPresent()) {
            return new Reception(KnowledgeSnapshot.ReceptionStatus.STALE, "снимок уже получен", held.get(), 0, 0);
        }
        Date now = new Date();
        // The newest snapshot from this publisher in any scope; its epoch only counts below when
        // its scope matches.
        KnowledgeSnapshot newest = snapshots.findFirstByPublisherNodeIdOrderByReceivedAtDesc(publisher).orElse(null);
        // Stale when validUntil is missing or past, or when the epoch is not above the newest
        // known one in the same scope. With epoch 7 already held, an incoming 7 is stale and an
        // incoming 8 is accepted; a null epoch skips the epoch test.
        boolean stale = validUntil == null || validUntil.isBefore(now.toInstant())
                || (newest != null && newest.getEpoch() != null && epoch != null && epoch <= newest.getEpoch()
                && java.util.Objects.equals(scope, newest.getNetworkScope()));

        int added = 0;
        int taken = 0;
        // Stale snapshots are stored as well; they only skip taking in observations.
        KnowledgeSnapshot row = KnowledgeSnapshot.builder()
                .id(UUID.randomUUID())
                .snapshotId(snapshotId)
                .publisherNodeId(publisher)
                .networkScope(scope)
                .epoch(epoch)
                .createdAt(createdAt == null ? null : Date.from(createdAt))
                .validUntil(validUntil == null ? null : Date.from(validUntil))
                .observedUntil(observedUntil == null ? null : Date.from(observedUntil))
                .summaryHash(summaryHash)
                .signature(signature)
                .nodeCardRefs(write(refs))
                .endpointObservations(write(obs))
                .receivedAt(now)
                .publisherTrust(trustOf(publisher))
                .freshnessScore(freshness(createdAt, validUntil, now.toInstant()))
                .receptionStatus((stale ? KnowledgeSnapshot.ReceptionStatus.STALE
                        : KnowledgeSnapshot.ReceptionStatus.ACCEPTED).name())
                .stale(stale)
                .build();
        if (!stale) {
            // Counts every verified card except this node's own, whether or not the node was known
            // before.
            added = (int) verifiedCards.keySet().stream().filter(id -> !id.equals(identity.nodeId())).count();
            // An observation is taken only when its observer's card came verified in this same
            // snapshot. store checks its signature, and the count includes rows that already
            // existed.
            for (Map<String, Object> o : obs) {
                NodeCard observer = verifiedCards.get(str(o.get("observerNodeId")));
                if (observer != null && store(o, observer, RouteObservation.SourceKind.SNAPSHOT, snapshotId).isPresent()) {
                    taken++;
                }
            }
        }
        // Cards are counted after verification, observations as received.
        row.setSourceSummary(verifiedCards.size() + " cards, " + obs.size() + " observations");
        row = snapshots.save(row);
        // Map.of rejects null values, so a missing epoch is journalled as -1.
        journal.record(stale ? KnowledgeEvent.Event.SNAPSHOT_STALE : KnowledgeEvent.Event.SNAPSHOT_RECEIVED,
                "node:" + publisher, snapshotId, publisher, null, Map.of("epoch", epoch == null ? -1 : epoch,
                        "observations", taken));
        return new Reception(stale ? KnowledgeSnapshot.ReceptionStatus.STALE : KnowledgeSnapshot.ReceptionStatus.ACCEPTED,
                stale ? "снимок устарел или не новее уже известного" : null, row, added, taken);
    }

    /** One signed sighting pushed by its observer. */
    @Transactional
    public Optional<RouteObservation> receiveObservation(Map<String, Object> observation, String signature) {
        // Copied so the signature can be added for store without changing the caller's map;
        // observation must not be null.
        Map<String, Object> o = new LinkedHashMap<>(observation);
        o.put("signature", signature);
        String observerId = str(o.get("observerNodeId"));
        // The resolved card must report the same node id that was asked for; otherwise the
        // observation is refused.
        NodeCard observer = observerId == null ? null : cards.resolve(observerId);
        if (observer == null || !observerId.equals(observer.nodeId())) {
            journal.record(KnowledgeEvent.Event.OBSERVATION_REFUSED, "node:" + observerId, null, observerId,
                    "ключ наблюдателя неизвестен", null);
            return Optional.empty();
        }
        // Pushed observations are stored as DIRECT, with no source snapshot.
        Optional<RouteObservation> saved = store(o, observer, RouteObservation.SourceKind.DIRECT, null);
        journal.record(saved.isPresent() ? KnowledgeEvent.Event.OBSERVATION_RECEIVED
                        : KnowledgeEvent.Event.OBSERVATION_REFUSED, "node:" + observerId, null, observerId,
                saved.isPresent() ? null : "наблюдение не прошло проверку", null);
        return saved;
    }

    /** A neighbour's signed announcement that it holds a fresh snapshot. */
    @Transactional
    public Optional<RouteKnowledgeClaim> receiveClaim(Map<String, Object> claim, String signature) {
        // claim must not be null. The fields are read raw here and checked only by the signature
        // below.
        String claimId = str(claim.get("claimId"));
        String publisher = str(claim.get("publisherNodeId"));
        String scope = str(claim.get("networkScope"));
        Long epoch = toLong(claim.get("epoch"));
        String snapshotId = str(claim.get("snapshotId"));
        String summaryHash = str(claim.get("summaryHash"));
        Instant observedUntil;
        // Unreadable date text becomes null instead of refusing. The signature is then checked
        // over a null date, so a claim signed with a date fails.
        try {
            observedUntil = instant(claim.get("observedUntil"));
        } catch (RuntimeException e) {
            observedUntil = null;
        }
        NodeCard card = publisher == null ? null : cards.resolve(publisher);
        // Refused when there is no claimId, no resolvable card, a card for another node id, or a
        // signature that does not verify under that card's key.
        if (claimId == null || card == null || !publisher.equals(card.nodeId())
                || !claimSigner.verify(claimSigner.canonicalBytes(claimId, publisher, scope, epoch, observedUntil,
                snapshotId, summaryHash), signature, card.publicKey())) {
            journal.record(KnowledgeEvent.Event.CLAIM_REFUSED, "node:" + publisher, snapshotId, publisher,
                    "заявление не прошло проверку", null);
            return Optional.empty();
        }
        // A repeated claimId returns the stored row without saving or journalling again.
        Optional<RouteKnowledgeClaim> known = claims.findByClaimId(claimId);
        if (known.isPresent()) return known;
        Date now = new Date();
        RouteKnowledgeClaim row = claims.save(RouteKnowledgeClaim.builder()
                .id(UUID.randomUUID())
                .claimId(claimId)
                .publisherNodeId(publisher)
                .networkScope(scope)
                .epoch(epoch)
                .observedUntil(observedUntil == null ? null : Date.from(observedUntil))
                .snapshotId(snapshotId)
                .summaryHash(summaryHash)
                .signature(signature)
                .createdAt(now)
                .receivedAt(now)
                .build());
        journal.record(KnowledgeEvent.Event.CLAIM_RECEIVED, "node:" + publisher, snapshotId, publisher, null, null);
        return Optional.of(row);
    }

    // --- Reading ---

    public Optional<KnowledgeSnapshot> findSnapshot(String snapshotId) {
        return snapshots.findBySnapshotId(snapshotId);
    }

    /**
     * A limit below 1 becomes 1; PageRequest rejects page sizes under 1.
     */
    public List<RouteKnowledgeClaim> recentClaims(int limit) {
        return claims.findByOrderByCreatedAtDesc(PageRequest.of(0, Math.max(1, limit)));
    }

    public List<RouteObservation> observationsFor(String target) {
        // A null or blank target gives an empty list; otherwise the trimmed id is looked up.
        return target == null || target.isBlank() ? List.of()
                : observations.findByTargetNodeIdOrderByObservedAtDesc(target.trim());
    }

    /** For one target (or every observed target), the live sightings side by side. */
    public List<TargetConflict> conflicts(String target) {
        // With no target given, every target that has observations is checked.
        List<String> targets = target == null || target.isBlank()
                ? observations.findDistinctTargetNodeIds() : List.of(target.trim());
        Date now = new Date();
        List<TargetConflict> out = new ArrayList<>();
        for (String t : targets) {
            // Only observations whose expiry lies after now are compared.
            List<RouteObservation> live = observations.findByTargetNodeIdAndExpiresAtAfterOrderByObservedAtDesc(t, now);
            if (live.isEmpty()) continue;
            Set<String> observers = new LinkedHashSet<>();
            Set<String> valuesSeen = new LinkedHashSet<>();
            List<ConflictingValue> values = new ArrayList<>();
            for (RouteObservation o : live) {
                observers.add(o.getObserverNodeId());
                // A value is endpoint plus status. Two observers reporting the same endpoint with
                // the same status give one value and no conflict. The same endpoint with two
                // different statuses gives two values and counts as conflicted.
                valuesSeen.add(o.getTargetEndpoint() + "|" + o.statusOrUnknown().name());
                values.add(new ConflictingValue(o.getObserverNodeId(), o.getSourceSnapshotId(), o.getTargetEndpoint(),
                        o.statusOrUnknown(), o.getConfidence(),
                        RouteObservation.SourceKind.parse(o.getSourceKind(), null), o.getSignature(), o.getObservedAt()));
            }
            out.add(new TargetConflict(t, observers.size(), valuesSeen.size(), valuesSeen.size() > 1, values));
        }
        return out;
    }

    // --- internals ---

    /** Verifies one observation under its observer's key and stores it once. */
    private Optional<RouteObservation> store(Map<String, Object> o, NodeCard observer,
                                             RouteObservation.SourceKind source, String sourceSnapshotId) {
        // Any runtime failure, such as unparseable dates, skips just this observation; it is
        // logged at debug level.
        try {
            String observationId = str(o.get("observationId"));
            String target = str(o.get("targetNodeId"));
            String endpoint = str(o.get("targetEndpoint"));
            String status = str(o.get("observedStatus"));
            Long latency = toLong(o.get("latencyMs"));
            String failure = str(o.get("failureReason"));
            Instant observedAt = instant(o.get("observedAt"));
            Instant expiresAt = instant(o.get("expiresAt"));
            Long confidence = toLong(o.get("confidence"));
            Integer conf = confidence == null ? null : confidence.intValue();
            String signature = str(o.get("signature"));
            // The observer named in the map must be the card's node, so the key used below belongs
            // to the claimed observer.
            if (observationId == null || target == null || !observer.nodeId().equals(str(o.get("observerNodeId")))) {
                return Optional.empty();
            }
            // Field order must match the signing call in ownObservations.
            if (!observationSigner.verify(observationSigner.canonicalBytes(observationId, observer.nodeId(), target,
                    endpoint, status, latency, failure, observedAt, expiresAt, conf), signature, observer.publicKey())) {
                return Optional.empty();
            }
            Optional<RouteObservation> known = observations.findByObservationId(observationId);
            // A known observationId returns the existing row, so the first source kind and
            // snapshot id recorded for it are kept.
            if (known.isPresent()) return known;
            return Optional.of(observations.save(RouteObservation.builder()
                    .id(UUID.randomUUID())
                    .observationId(observationId)
                    .observerNodeId(observer.nodeId())
                    .targetNodeId(target)
                    .targetEndpoint(endpoint)
                    .observedStatus(status)
                    .latencyMs(latency)
                    .failureReason(failure)
                    .observedAt(observedAt == null ? null : Date.from(observedAt))
                    .expiresAt(expiresAt == null ? null : Date.from(expiresAt))
                    .confidence(conf)
                    .signature(signature)
                    .sourceKind(source.name())
                    .sourceSnapshotId(sourceSnapshotId)
                    .createdAt(new Date())
                    .build()));
        } catch (RuntimeException e) {
            log.debug("network: observation skipped: {}", e.toString());
            return Optional.empty();
        }
    }

    /** The cards in a snapshot that verify and are self-certifying, by node id. */
    private Map<String, NodeCard> verifiedCards(List<Map<String, Object>> refs) {
        // Keeps the first card seen for each node id; later cards for the same id are ignored.
        Map<String, NodeCard> out = new LinkedHashMap<>();
        for (Map<String, Object> ref : refs) {
            Object raw = ref.get("card");
            @SuppressWarnings("unchecked")
            NodeCard card = raw instanceof Map<?, ?> m ? NodeCard.fromMap((Map<String, Object>) m) : null;
            // The card must carry a node id, pass its signature check and have an id that matches
            // its own key.
            if (card != null && card.nodeId() != null && cardSigner.verify(card, str(ref.get("signature")))
                    && cardSigner.idMatchesKey(card)) {
                out.putIfAbsent(card.nodeId(), card);
            }
        }
        return out;
    }

    /**
     * Null fields appear as the text "null". The parts are sorted in natural order, so the order
     * of observations does not change the hash.
     */
    private static List<String> summaryParts(List<Map<String, Object>> obs) {
        List<String> parts = new ArrayList<>();
        for (Map<String, Object> o : obs) {
            parts.add(str(o.get("targetNodeId")) + "|" + str(o.get("targetEndpoint")) + "|" + str(o.get("observedStatus")));
        }
        parts.sort(null);
        return parts;
    }

    private static Map<String, Object> cardRef(Map<String, Object> card, String signature) {
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("card", card);
        ref.put("signature", signature);
        return ref;
    }

    /**
     * TRUSTED for a mutually confirmed, undeleted contact and KNOWN for any other undeleted
     * contact. UNKNOWN when there is no contact or it is deleted.
     */
    private String trustOf(String nodeId) {
        return contacts.findByRemoteNodeId(nodeId)
                .filter(c -> c.getDeletedAt() == null)
                .map(c -> contactService.statusOf(c) == ContactStatus.MUTUAL_CONFIRMED ? "TRUSTED" : "KNOWN")
                .orElse("UNKNOWN");
    }

    /** 0..100: the share of its validity window a snapshot still has left. */
    private static Integer freshness(Instant createdAt, Instant validUntil, Instant now) {
        // Missing dates or an empty or reversed window give 0. With a window from 00:00 to 24:00
        // and now 18:00, 6 of 24 hours remain, so 6 × 100 / 24 = 25. A past validUntil gives 0,
        // and a createdAt still in the future is capped at 100.
        if (createdAt == null || validUntil == null || !validUntil.isAfter(createdAt)) return 0;
        long total = Duration.between(createdAt, validUntil).toMillis();
        long left = Math.max(0, Duration.between(now, validUntil).toMillis());
        return (int) Math.min(100, left * 100 / total);
    }

    /**
     * Journals the reason and returns REFUSED with no row and zero counts.
     */
    private Reception refuse(String snapshotId, String publisher, String reason) {
        journal.record(KnowledgeEvent.Event.SNAPSHOT_REFUSED, "node:" + publisher, snapshotId, publisher, reason, null);
        return new Reception(KnowledgeSnapshot.ReceptionStatus.REFUSED, reason, null, 0, 0);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object raw) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            }
        }
        return out;
    }

    private List<Map<String, Object>> readList(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        try {
            // Text that does not parse as a JSON list yields an empty list instead of an error.
            return maps(json.readValue(raw, List.class));
        } catch (Exception e) {
            return List.of();
        }
    }

    private String write(Object value) {
        try {
            return json.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException("snapshot part not serialisable", e);
        }
    }

    private static Instant instant(Object raw) {
        // A null or blank value gives null. Other text must be ISO-8601 or Instant.parse throws,
        // and callers choose whether that refuses or is skipped.
        if (raw == null || String.valueOf(raw).isBlank()) return null;
        return Instant.parse(String.valueOf(raw).trim());
    }

    private static Long toLong(Object raw) {
        // Numbers are truncated to long, so 3.9 becomes 3. Non-numeric text gives null instead of
        // throwing.
        if (raw instanceof Number n) return n.longValue();
        if (raw == null || String.valueOf(raw).isBlank()) return null;
        try {
            return Long.parseLong(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Non-text values become their text form, so the number 5 becomes "5".
     */
    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }
}
