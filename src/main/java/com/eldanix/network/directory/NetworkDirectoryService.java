package com.eldanix.network.directory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.presence.AvailabilityStatus;
import com.eldanix.network.presence.LifecycleStatus;
import com.eldanix.network.presence.NodeVisibility;
import com.eldanix.network.presence.PresenceCard;
import com.eldanix.network.presence.PresenceCardSigner;
import com.eldanix.network.presence.VerificationStatus;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The directory itself: ingest signed cards from anywhere, and answer what
 * this node knows.
 *
 * <p>Ingest is keyed on {@code nodeId} and never destructive. Each card's
 * signature is checked; a card that does not verify is still
 * <em>recorded</em>, marked unverified, so an operator can see the neighbour
 * misbehaving.</p>
 */
@Service
public class NetworkDirectoryService {

    private static final Logger log = LoggerFactory.getLogger(NetworkDirectoryService.class);

    private final DirectoryEntryRepository entries;
    private final PresenceCardSigner signer;
    private final NodeIdentityService identity;
    private final ObjectMapper json;

    @Value("${network.directory.freshMinutes:30}")
    private long freshMinutes;

    @Value("${network.directory.staleHours:48}")
    private long staleHours;

    @Value("${network.directory.recentDays:14}")
    private long recentDays;

    public NetworkDirectoryService(DirectoryEntryRepository entries, PresenceCardSigner signer,
                                   NodeIdentityService identity, ObjectMapper json) {
        this.entries = entries;
        this.signer = signer;
        this.identity = identity;
        this.json = json;
    }

    // ---- ingest ---------------------------------------------------------

    /**
     * Record one signed card, wherever it came from. Returns the stored entry,
     * or empty if the card named this node (we know ourselves already) — or was
     * so malformed no record could be made of it.
     */
    @Transactional
    public Optional<DirectoryEntry> observe(PresenceCard card, String signature, Origin origin) {
        // A missing or blank nodeId leaves nothing to key on, so no record is made and nothing is
        // written.
        if (card == null || card.nodeId() == null || card.nodeId().isBlank()) {
            return Optional.empty();
        }
        // A card naming this node is never stored, so this node never appears among its own
        // directory entries.
        if (card.nodeId().equals(identity.nodeId())) {
            return Optional.empty();
        }

        boolean verified = signer.verify(card, signature);
        // There are three outcomes. A bad signature gives UNVERIFIED. A good signature gives
        // SELF_VERIFIED if we fetched the card ourselves, and SIGNATURE_VERIFIED if a neighbour
        // relayed it.
        VerificationStatus verification = !verified ? VerificationStatus.UNVERIFIED
                : (origin.direct() ? VerificationStatus.SELF_VERIFIED
                : VerificationStatus.SIGNATURE_VERIFIED);

        Optional<DirectoryEntry> existing = entries.findByNodeId(card.nodeId());
        // A card whose signature does not hold never replaces one that did:
        // the verified entry keeps its name, handle and endpoint.
        if (!verified && existing.isPresent()
                && existing.get().getVerification() != null
                && !VerificationStatus.UNVERIFIED.name().equals(existing.get().getVerification())) {
            log.warn("network: unverified card for {} from {} ignored; keeping the verified entry",
                    card.nodeId(), origin.sourceLabel());
            // The caller gets the untouched verified entry back, so the sync does not count this
            // card as rejected and still treats the node as listed.
            return existing;
        }

        Date now = new Date();
        // firstSeenAt is set only when the entry is created. Later observations keep it, and
        // recent() relies on that.
        DirectoryEntry entry = existing
                .orElseGet(() -> DirectoryEntry.builder()
                        .id(UUID.randomUUID())
                        .nodeId(card.nodeId())
                        .firstSeenAt(now)
                        .createdAt(now)
                        .build());

        // Read before the overwrite below, so the refresh check compares the previous card with
        // the new one.
        String priorCard = entry.getCardJson();
        // A card that cannot be serialised throws out of this transaction, and no change is saved.
        String newCard = writeCard(card);

        // A node we reached ourselves is at least as credible as one a peer
        // relays; never let a relayed card downgrade a direct observation.
        boolean keepStrongerVerification =
                VerificationStatus.SELF_VERIFIED.name().equals(entry.getVerification())
                        && verification == VerificationStatus.SIGNATURE_VERIFIED;

        // Every card field replaces the stored one, and a null in the card clears the stored
        // value.
        entry.setHandle(card.handle());
        entry.setDisplayName(card.displayName());
        entry.setActorKind(card.actorKind());
        entry.setDescription(card.description());
        entry.setCardJson(newCard);
        entry.setSignature(signature);
        // An UNVERIFIED card never reaches this point over a verified entry, so the only case left
        // is a relayed card arriving over a direct one.
        if (!keepStrongerVerification) {
            entry.setVerification(verification.name());
        }
        // LISTED and ACTIVE are the fallbacks passed to parse.
        entry.setListingStatus(NodeVisibility.parse(card.visibility(), NodeVisibility.LISTED).name());
        entry.setLifecycleStatus(LifecycleStatus.parse(card.lifecycleStatus(), LifecycleStatus.ACTIVE).name());
        // Only the first endpoint is kept. A card with no endpoints keeps the one already stored.
        entry.setEndpoint(card.endpoints().isEmpty() ? entry.getEndpoint() : card.endpoints().get(0));

        // The source always follows the latest observation. A direct one has no peerId, so
        // markWithdrawn for a neighbour no longer reaches this entry until that neighbour relays
        // it again.
        entry.setSourceNodeId(origin.sourceNodeId());
        entry.setSourceLabel(origin.sourceLabel());
        entry.setSourcePeerId(origin.peerId());
        // direct only ever moves to true here. A relayed card sets it only when it has never been
        // set.
        if (origin.direct() || entry.getDirect() == null) {
            entry.setDirect(origin.direct());
        }

        // lastSeenAt moves on every observation, even when the card is byte-for-byte the same.
        entry.setLastSeenAt(now);
        // Count it as a card refresh only when the card itself changed.
        if (priorCard == null || !priorCard.equals(newCard)) {
            entry.setLastCardRefreshAt(now);
        }
        entry.setWithdrawnAt(null);   // a node that drops out and comes back is listed again
        entry.setUpdatedAt(now);

        return Optional.of(entries.save(entry));
    }

    /** Record the result of probing a node's own endpoint directly. */
    @Transactional
    public void probeSucceeded(String nodeId) {
        // An unknown nodeId is a no-op.
        entries.findByNodeId(nodeId).ifPresent(entry -> {
            Date now = new Date();
            entry.setLastSuccessfulProbeAt(now);
            entry.setProbeError(null);
            // lastFailedProbeAt is left alone. availability() compares the two times, so the newer
            // one decides.
            entry.setDirect(true);
            entry.setUpdatedAt(now);
            entries.save(entry);
        });
    }

    @Transactional
    public void probeFailed(String nodeId, String reason) {
        entries.findByNodeId(nodeId).ifPresent(entry -> {
            Date now = new Date();
            entry.setLastFailedProbeAt(now);
            // The reason has its whitespace trimmed and is then cut to 500 characters. The last
            // success time is kept.
            entry.setProbeError(trim(reason, 500));
            entry.setUpdatedAt(now);
            entries.save(entry);
        });
    }

    /**
     * Any directory entry traced to the given neighbour which is <em>not</em>
     * in {@code stillListed} is marked withdrawn. The entry and its cached card
     * are kept. Returns how many entries were newly withdrawn.
     */
    @Transactional
    public int markWithdrawn(UUID peerId, Set<String> stillListed) {
        int changed = 0;
        for (DirectoryEntry entry : entries.findBySourcePeerId(peerId)) {
            // Skipping entries that are already withdrawn keeps their original withdrawnAt and
            // counts only new withdrawals.
            if (stillListed.contains(entry.getNodeId()) || entry.getWithdrawnAt() != null) {
                continue;
            }
            entry.setWithdrawnAt(new Date());
            entry.setUpdatedAt(new Date());
            entries.save(entry);
            changed++;
            log.info("network: {} is no longer listed by its source; keeping the card", entry.getNodeId());
        }
        return changed;
    }

    // ---- queries --------------------------------------------------------

    /** Everything we have ever learned of, most recently seen first. Includes withdrawn entries. */
    public List<DirectoryEntry> all() {
        return entries.findAllByOrderByLastSeenAtDesc();
    }

    /** Visible and not withdrawn, ordered by display name. */
    public List<DirectoryEntry> listed() {
        // The sort ignores case. A null display name sorts as an empty one, so it comes first.
        return all().stream()
                .filter(e -> e.getWithdrawnAt() == null)
                .filter(e -> NodeVisibility.LISTED.name().equals(e.getListingStatus()))
                .sorted(Comparator.comparing(e -> nz(e.getDisplayName()).toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Listed <em>and</em> first observed recently — by when this node
     * <em>learned about</em> the card, not when it was last refreshed. Newest
     * first.
     */
    public List<DirectoryEntry> recent() {
        // A setting below 1 is raised to one day. With 14, only entries first seen within the last
        // 14 days pass.
        Instant cutoff = Instant.now().minus(Duration.ofDays(Math.max(1, recentDays)));
        return listed().stream()
                .filter(e -> e.getFirstSeenAt() != null && e.getFirstSeenAt().toInstant().isAfter(cutoff))
                .sorted(Comparator.comparing(DirectoryEntry::getFirstSeenAt).reversed())
                .toList();
    }

    /** Entries whose availability is stale or offline. */
    public List<DirectoryEntry> stale() {
        // One instant is used for every entry, so all are judged against the same thresholds.
        Instant now = Instant.now();
        return all().stream()
                .filter(e -> {
                    AvailabilityStatus status = availability(e, now);
                    return status == AvailabilityStatus.STALE || status == AvailabilityStatus.OFFLINE;
                })
                .toList();
    }

    /** Entries their source no longer lists, whose cards we still hold. */
    public List<DirectoryEntry> withdrawn() {
        return all().stream().filter(e -> e.getWithdrawnAt() != null).toList();
    }

    public List<DirectoryEntry> search(String query) {
        // A blank query shows the listed view. A real query also matches UNLISTED entries; only
        // withdrawn ones are excluded.
        if (query == null || query.isBlank()) {
            return listed();
        }
        // Matching is a case-insensitive substring test on name, handle, description or nodeId.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        return all().stream()
                .filter(e -> e.getWithdrawnAt() == null)
                .filter(e -> contains(e.getDisplayName(), needle)
                        || contains(e.getHandle(), needle)
                        || contains(e.getDescription(), needle)
                        || contains(e.getNodeId(), needle))
                .sorted(Comparator.comparing(e -> nz(e.getDisplayName()).toLowerCase(Locale.ROOT)))
                .toList();
    }

    public Optional<DirectoryEntry> find(String nodeIdOrHandle) {
        if (nodeIdOrHandle == null || nodeIdOrHandle.isBlank()) {
            return Optional.empty();
        }
        String needle = nodeIdOrHandle.trim();
        // An exact nodeId match wins. Otherwise the handle is compared ignoring case, including
        // withdrawn entries. If handles repeat, the most recently seen entry is returned.
        Optional<DirectoryEntry> byId = entries.findByNodeId(needle);
        if (byId.isPresent()) {
            return byId;
        }
        return all().stream()
                .filter(e -> needle.equalsIgnoreCase(e.getHandle()))
                .findFirst();
    }

    // ---- availability ---------------------------------------------------

    /**
     * Classify a card's availability at a given instant, read off the probe
     * and sighting times.
     */
    public AvailabilityStatus availability(DirectoryEntry entry, Instant now) {
        // Settings below 1 are raised to one minute or one hour. With 30 and 48, a success in the
        // last 30 minutes counts as fresh, and a sighting more than 48 hours ago counts as stale.
        Instant fresh = now.minus(Duration.ofMinutes(Math.max(1, freshMinutes)));
        Instant stale = now.minus(Duration.ofHours(Math.max(1, staleHours)));

        Instant success = instant(entry.getLastSuccessfulProbeAt());
        Instant failed = instant(entry.getLastFailedProbeAt());
        Instant seen = instant(entry.getLastSeenAt());

        // This check comes first, so a fresh success outranks a later failure. Success at 10:00,
        // failure at 10:05, now 10:10 gives ONLINE.
        if (success != null && success.isAfter(fresh)) {
            return AvailabilityStatus.ONLINE;
        }
        // A probe failure after the last good one is stronger evidence than an
        // old success: the node was reachable, and now it is not.
        if (failed != null && (success == null || failed.isAfter(success))) {
            // With no success on record, any failure, however old, gives OFFLINE.
            return AvailabilityStatus.OFFLINE;
        }
        // An entry never seen at all counts as STALE.
        if (seen == null || seen.isBefore(stale)) {
            return AvailabilityStatus.STALE;
        }
        // Seen recently, but no recent successful probe.
        return AvailabilityStatus.UNKNOWN;
    }

    // ---- payloads -------------------------------------------------------

    public Map<String, Object> toPayload(DirectoryEntry entry, Instant now) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nodeId", entry.getNodeId());
        m.put("displayName", entry.getDisplayName());
        m.put("handle", entry.getHandle());
        m.put("actorKind", entry.getActorKind());
        m.put("description", entry.getDescription());
        m.put("endpoint", entry.getEndpoint());
        m.put("visibility", entry.getListingStatus());
        m.put("lifecycleStatus", entry.getLifecycleStatus());
        m.put("availability", availability(entry, now).name());
        m.put("verification", entry.getVerification());
        // Always false, because observe() never stores this node's own card.
        m.put("self", false);

        Map<String, Object> source = new LinkedHashMap<>();
        source.put("nodeId", entry.getSourceNodeId());
        source.put("label", entry.getSourceLabel());
        // A direct flag that was never set is reported as false.
        source.put("direct", Boolean.TRUE.equals(entry.getDirect()));
        m.put("source", source);

        Map<String, Object> freshness = new LinkedHashMap<>();
        freshness.put("firstSeenAt", iso(entry.getFirstSeenAt()));
        freshness.put("lastSeenAt", iso(entry.getLastSeenAt()));
        freshness.put("lastCardRefreshAt", iso(entry.getLastCardRefreshAt()));
        freshness.put("lastSuccessfulProbeAt", iso(entry.getLastSuccessfulProbeAt()));
        freshness.put("lastFailedProbeAt", iso(entry.getLastFailedProbeAt()));
        freshness.put("probeError", entry.getProbeError());
        // If lastSeenAt is ahead of the given instant, the age is 0 rather than negative.
        freshness.put("ageSeconds", ageSeconds(entry.getLastSeenAt(), now));
        m.put("freshness", freshness);

        m.put("withdrawnAt", iso(entry.getWithdrawnAt()));
        m.put("card", readCard(entry));
        m.put("signature", entry.getSignature());
        return m;
    }

    public Map<String, Object> readCard(DirectoryEntry entry) {
        // A null, blank or unparseable card gives null, so one bad row does not break a whole
        // payload list.
        if (entry.getCardJson() == null || entry.getCardJson().isBlank()) {
            return null;
        }
        try {
            return json.readValue(entry.getCardJson(), Map.class);
        } catch (Exception e) {
            log.warn("network: unreadable cached card for {}", entry.getNodeId());
            return null;
        }
    }

    private String writeCard(PresenceCard card) {
        try {
            // The stored JSON is the card's toMap form. observe() compares these strings to decide
            // whether a card was refreshed.
            return json.writeValueAsString(card.toMap());
        } catch (Exception e) {
            throw new IllegalStateException("could not serialise a presence card", e);
        }
    }

    // ---- helpers --------------------------------------------------------

    /**
     * Where a card came from, for the purpose of ranking confidence. A peer
     * that was reached directly "self-verified"; one relayed by another neighbour
     * is signature-verified at best.
     */
    public record Origin(UUID peerId, String sourceNodeId, String sourceLabel, boolean direct) {

        /**
         * A direct origin has no peer. Entries it touches lose their link to the neighbour that
         * relayed them.
         */
        public static Origin direct(String label) {
            return new Origin(null, null, label, true);
        }

        public static Origin relayed(DirectoryPeer peer) {
            return new Origin(peer.getId(), peer.getNodeId(), peer.getLabel(), false);
        }
    }

    private static boolean contains(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static Instant instant(Date d) {
        return d == null ? null : d.toInstant();
    }

    static String iso(Date d) {
        return d == null ? null : d.toInstant().toString();
    }

    private static Long ageSeconds(Date seen, Instant now) {
        if (seen == null) {
            return null;
        }
        return Math.max(0, Duration.between(seen.toInstant(), now).getSeconds());
    }

    private static String trim(String s, int max) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // Whitespace is trimmed before the cut, so the 500 characters are all content.
        return t.length() <= max ? t : t.substring(0, max);
    }

    /** Sets the thresholds without a Spring context. */
    void configure(long freshMinutes, long staleHours, long recentDays) {
        this.freshMinutes = freshMinutes;
        this.staleHours = staleHours;
        this.recentDays = recentDays;
    }

    public List<Map<String, Object>> payloads(List<DirectoryEntry> rows) {
        // One instant is shared across all rows, so ages and availability are consistent within a
        // response.
        Instant now = Instant.now();
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (DirectoryEntry row : rows) {
            out.add(toPayload(row, now));
        }
        return out;
    }
}
