/*
 * Keeps a table of neighbour directories and syncs this node's directory from them. Peers come
 * from configuration at seeding or from an administrator, and each peer row records its own sync
 * status. `refresh` first asks every enabled peer for its published feed and folds each card into
 * the directory as relayed. It then marks entries that the peer stopped listing as withdrawn, and
 * finally probes node endpoints directly, feeding their cards back in as direct observations. Peer
 * changes and unverified cards go to the decision journal when one is present.
 */
package com.eldanix.network.directory;

import com.eldanix.network.NetworkDecisionEvent;
import com.eldanix.network.NetworkDecisionJournal;
import com.eldanix.network.presence.PresenceCard;
import com.eldanix.network.presence.VerificationStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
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
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stitches the discovery phases together on the consumer side: it asks
 * configured neighbours for their directories, and probes nodes directly.
 *
 * <p>A neighbour that cannot be reached keeps its last known map and is marked
 * failed; a card that does not verify is recorded as such and shown as such.</p>
 */
@Service
public class NetworkDirectorySync {

    private static final Logger log = LoggerFactory.getLogger(NetworkDirectorySync.class);

    private final DirectoryPeerRepository peers;
    private final DirectoryEntryRepository entries;
    private final NetworkDirectoryService directory;
    private final NeighbourDirectoryClient client;
    /**
     * When no journal bean exists, `record` and `recordRejected` do nothing, and the other work
     * goes ahead unchanged.
     */
    private final Optional<NetworkDecisionJournal> journal;

    /**
     * Only `refresh` checks this flag. `askNeighbours` and `probeNodes` do not check it
     * themselves.
     */
    @Value("${network.directory.enabled:true}")
    private boolean enabled;

    /** Neighbour nodes to treat as the discovery source, comma-separated base URLs. */
    @Value("${network.directory.peers:}")
    private String configuredPeers;

    /**
     * `probeNodes` raises values below 1 to 1, so each pass probes at least one node.
     */
    @Value("${network.directory.probeLimit:25}")
    private int probeLimit;

    public NetworkDirectorySync(DirectoryPeerRepository peers, DirectoryEntryRepository entries,
                                NetworkDirectoryService directory, NeighbourDirectoryClient client,
                                Optional<NetworkDecisionJournal> journal) {
        this.peers = peers;
        this.entries = entries;
        this.directory = directory;
        this.client = client;
        this.journal = journal;
    }

    /**
     * Add each configured neighbour that is not yet known. Peers already
     * present, configured or manually added, are left untouched.
     */
    @Transactional
    public void seedConfiguredPeers() {
        if (configuredPeers == null || configuredPeers.isBlank()) {
            return;
        }
        // Each comma-separated item is normalised first. Blank items, such as the middle of
        // "a,,b", become null and are skipped.
        for (String raw : configuredPeers.split(",")) {
            String baseUrl = normalise(raw);
            if (baseUrl == null) {
                continue;
            }
            // The lookup uses the normalised URL, so a trailing slash does not make a second peer.
            // An existing peer is left as it is even if disabled, which keeps a removed configured
            // peer disabled.
            if (peers.findByBaseUrl(baseUrl).isPresent()) {
                continue;
            }
            Date now = new Date();
            peers.save(DirectoryPeer.builder()
                    .id(UUID.randomUUID())
                    .baseUrl(baseUrl)
                    .label(hostOf(baseUrl))
                    .origin("CONFIG")
                    .enabled(true)
                    .syncStatus("IDLE")
                    .createdAt(now)
                    .updatedAt(now)
                    .build());
            log.info("network: directory neighbour {} taken from configuration", baseUrl);
        }
    }

    // ---- peer management ------------------------------------------------

    public List<DirectoryPeer> peers() {
        return peers.findAllByOrderByCreatedAtAsc();
    }

    @Transactional
    public DirectoryPeer addPeer(String baseUrl, String label, String actor) {
        String normalised = normalise(baseUrl);
        if (normalised == null) {
            throw new IllegalArgumentException("address is empty");
        }
        // Re-adding a known address re-enables that peer and relabels it, but keeps its original
        // origin and creation time.
        Optional<DirectoryPeer> existing = peers.findByBaseUrl(normalised);
        Date now = new Date();
        DirectoryPeer peer = existing.orElseGet(() -> DirectoryPeer.builder()
                .id(UUID.randomUUID())
                .baseUrl(normalised)
                .origin("ADMIN")
                .syncStatus("IDLE")
                .createdAt(now)
                .build());
        // With no usable label, the host part of the address is used. If no host can be read, the
        // whole address is used.
        peer.setLabel(label != null && !label.isBlank() ? label.trim() : hostOf(normalised));
        peer.setEnabled(true);
        peer.setUpdatedAt(now);
        DirectoryPeer saved = peers.save(peer);
        record(actor, "added " + normalised, Map.of("baseUrl", normalised));
        return saved;
    }

    /**
     * Remove a peer. A configured one is <em>disabled</em> rather than deleted,
     * so seeding from configuration does not bring it back.
     */
    @Transactional
    public Optional<DirectoryPeer> removePeer(UUID id, String actor) {
        return peers.findById(id).map(peer -> {
            // Deleting a configured peer would let the next seeding re-create it, so it is only
            // switched off.
            if (peer.fromConfig()) {
                peer.setEnabled(false);
                peer.setUpdatedAt(new Date());
                peers.save(peer);
                record(actor, "disabled " + peer.getBaseUrl(), Map.of("baseUrl", peer.getBaseUrl()));
                return peer;
            }
            peers.delete(peer);
            record(actor, "removed " + peer.getBaseUrl(), Map.of("baseUrl", peer.getBaseUrl()));
            return peer;
        });
    }

    // ---- syncing --------------------------------------------------------

    /**
     * Ask every enabled neighbour for its published directory and fold the
     * cards in, then probe known nodes. Reports what happened, per neighbour,
     * so the operator can tell the difference between an empty directory and
     * one nobody could reach.
     */
    public Map<String, Object> refresh() {
        if (!enabled) {
            return Map.of("enabled", false);
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("enabled", true);
        summary.put("peers", askNeighbours());
        summary.put("probed", probeNodes());
        summary.put("at", new Date().toInstant().toString());
        return summary;
    }

    @Transactional
    public List<Map<String, Object>> askNeighbours() {
        List<Map<String, Object>> results = new ArrayList<>();
        for (DirectoryPeer peer : peers()) {
            if (!peer.isEnabled()) {
                continue;
            }
            results.add(ask(peer));
        }
        return results;
    }

    private Map<String, Object> ask(DirectoryPeer peer) {
        // This single timestamp is used for both the attempt time and, on success, the
        // successful-sync time.
        Date now = new Date();
        NeighbourDirectoryClient.Answer<NeighbourDirectoryClient.Feed> answer =
                client.published(peer.getBaseUrl());

        peer.setLastSyncAt(now);
        peer.setUpdatedAt(now);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("baseUrl", peer.getBaseUrl());

        // `markWithdrawn` is not reached on this path, so every entry sourced from this peer stays
        // listed as it was.
        if (!answer.succeeded()) {
            // Keep the last known map. A failed fetch must not empty the
            // directory: the information is still there, it is just not current.
            peer.setSyncStatus("FAILED");
            peer.setLastError(trim(answer.error(), 500));
            peers.save(peer);
            result.put("ok", false);
            result.put("error", answer.error());
            log.info("network: neighbour {} unreachable ({}); keeping the last known map", peer.getBaseUrl(), answer.error());
            return result;
        }

        NeighbourDirectoryClient.Feed feed = answer.value();
        // This holds only node ids that `observe` stored or kept. Cards with a blank id, and cards
        // naming this node, are left out, so entries under those ids are withdrawn below.
        Set<String> listed = new LinkedHashSet<>();
        int rejected = 0;

        for (NeighbourDirectoryClient.SignedCard signed : feed.cards()) {
            PresenceCard card = signed.card();
            Optional<DirectoryEntry> stored = directory.observe(card, signed.signature(),
                    NetworkDirectoryService.Origin.relayed(peer));
            if (stored.isEmpty()) {
                continue;
            }
            listed.add(card.nodeId());
            // An unverified card that met an already verified entry comes back as the verified
            // entry, so it is not counted here.
            if (VerificationStatus.UNVERIFIED.name().equals(stored.get().getVerification())) {
                rejected++;
                recordRejected(card, peer);
            }
        }

        // Entries this neighbour no longer lists are withdrawn, not deleted.
        int withdrawn = directory.markWithdrawn(peer.getId(), listed);

        // The publisher id is set only after the loop. On a peer's first successful sync,
        // `recordRejected` therefore logs an empty node id.
        if (feed.publisherNodeId() != null) {
            peer.setNodeId(feed.publisherNodeId());
        }
        if (peer.getLabel() == null && feed.publisherName() != null) {
            peer.setLabel(feed.publisherName());
        }
        peer.setSyncStatus("OK");
        peer.setLastError(null);
        peer.setLastSuccessfulSyncAt(now);
        // This counts every card in the feed, including ones that `observe` skipped.
        peer.setLastCardCount(feed.cards().size());
        peers.save(peer);

        result.put("ok", true);
        result.put("cards", feed.cards().size());
        result.put("unverified", rejected);
        result.put("withdrawn", withdrawn);
        return result;
    }

    // ---- probing --------------------------------------------------------

    /**
     * Probe known nodes directly. Least-recently-checked first, at most
     * {@code probeLimit} per pass, so a long list is covered over several
     * passes.
     */
    @Transactional
    public List<Map<String, Object>> probeNodes() {
        // Candidates are ordered by `lastChecked`, oldest first. The stream sort is stable, so
        // ties keep the last-seen-newest order. With a limit of 25 and 60 entries that have
        // endpoints, each probe moves a node to the back, so the next pass takes the following 25.
        List<DirectoryEntry> candidates = entries.findAllByOrderByLastSeenAtDesc().stream()
                .filter(e -> e.getEndpoint() != null && !e.getEndpoint().isBlank())
                .sorted(Comparator.comparing(NetworkDirectorySync::lastChecked))
                .limit(Math.max(1, probeLimit))
                .toList();

        List<Map<String, Object>> results = new ArrayList<>();
        for (DirectoryEntry entry : candidates) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("nodeId", entry.getNodeId());
            NeighbourDirectoryClient.Answer<NeighbourDirectoryClient.SignedCard> answer =
                    client.presenceCard(entry.getEndpoint());
            if (!answer.succeeded()) {
                directory.probeFailed(entry.getNodeId(), answer.error());
                result.put("ok", false);
                result.put("error", answer.error());
                results.add(result);
                continue;
            }
            PresenceCard card = answer.value().card();
            // A different node answering at the endpoint counts as a failed
            // probe for the node we intended to reach.
            if (card.nodeId() == null || !card.nodeId().equals(entry.getNodeId())) {
                directory.probeFailed(entry.getNodeId(), "another node answers at this address");
                result.put("ok", false);
                result.put("error", "different node at endpoint");
                results.add(result);
                continue;
            }
            // A direct origin carries no peer id, so `observe` clears this entry's source peer.
            // Later withdrawals by that neighbour will not touch it until the neighbour relays the
            // card again.
            directory.observe(card, answer.value().signature(),
                    NetworkDirectoryService.Origin.direct(entry.getSourceLabel()));
            // This runs even if `observe` kept an existing verified entry because the probed card
            // did not verify. It marks the node as directly reached and clears any earlier probe
            // error.
            directory.probeSucceeded(entry.getNodeId());
            result.put("ok", true);
            results.add(result);
        }
        return results;
    }

    // ---- helpers --------------------------------------------------------

    private static java.util.Date lastChecked(DirectoryEntry e) {
        // Returns the later of the two probe times. For example, a success at 10:00 and a failure
        // at 11:00 give 11:00.
        Date ok = e.getLastSuccessfulProbeAt();
        Date failed = e.getLastFailedProbeAt();
        if (ok == null && failed == null) {
            // Never checked comes first.
            return new Date(0);
        }
        if (ok == null) {
            return failed;
        }
        if (failed == null) {
            return ok;
        }
        return ok.after(failed) ? ok : failed;
    }

    /**
     * Peer additions, removals and disablings all share one action type. The reason text tells
     * them apart.
     */
    private void record(String actor, String reason, Map<String, Object> details) {
        journal.ifPresent(j -> j.record(NetworkDecisionJournal.Entry.of(
                        NetworkDecisionEvent.Action.DIRECTORY_PEER_CHANGED, actor)
                .reason(reason)
                .details(details)
                .build()));
    }

    private void recordRejected(PresenceCard card, DirectoryPeer peer) {
        // The actor is the relaying peer's node id prefixed with "node:". It is only "node:" while
        // that id is still unknown.
        journal.ifPresent(j -> j.record(NetworkDecisionJournal.Entry.of(
                        NetworkDecisionEvent.Action.DIRECTORY_CARD_REJECTED, "node:" + nz(peer.getNodeId()))
                .node(card.nodeId(), card.displayName())
                .reason("signature does not hold; card kept and marked unverified")
                .details(Map.of("via", nz(peer.getBaseUrl())))
                .build()));
    }

    /**
     * Strips surrounding whitespace and every trailing slash, so a value ending in "//" loses
     * both. A value made only of slashes or spaces becomes null.
     */
    static String normalise(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Syntax errors from `URI.create` and addresses without a host, such as ones missing a scheme,
     * fall back to the address itself. The label is therefore never null.
     */
    private static String hostOf(String baseUrl) {
        try {
            String host = URI.create(baseUrl).getHost();
            return host == null ? baseUrl : host;
        } catch (RuntimeException e) {
            return baseUrl;
        }
    }

    /**
     * Unlike the directory service's helper, this one does not strip whitespace. It only cuts the
     * text to `max` characters.
     */
    private static String trim(String s, int max) {
        if (s == null) {
            return null;
        }
        return s.length() <= max ? s : s.substring(0, max);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    void configure(boolean enabled, String peers, int probeLimit) {
        this.enabled = enabled;
        this.configuredPeers = peers;
        this.probeLimit = probeLimit;
    }
}
