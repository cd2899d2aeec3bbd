package com.eldanix.network.endpoint;

import com.eldanix.network.directory.DirectoryEntry;
import com.eldanix.network.directory.DirectoryEntryRepository;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reconciles a node's HTTP reachability — the {@code node_endpoint} slots and
 * their probe state — and applies relocations.
 *
 * <p>Probe <em>failure</em> is recorded on the endpoint and its probe state only;
 * it never changes the node's status here.
 *
 * <p>The {@code directory_entry.endpoint} column is kept as a <strong>primary-endpoint
 * mirror</strong> of the {@code node_endpoint} rows.
 */
@Service
public class NodeEndpointService {

    private static final Logger log = LoggerFactory.getLogger(NodeEndpointService.class);

    private final NodeEndpointRepository endpoints;
    private final NodeProbeStateRepository probeStates;
    private final DirectoryEntryRepository directory;

    public NodeEndpointService(NodeEndpointRepository endpoints,
                               NodeProbeStateRepository probeStates,
                               DirectoryEntryRepository directory) {
        this.endpoints = endpoints;
        this.probeStates = probeStates;
        this.directory = directory;
    }

    /**
     * Reconcile the node's advertised endpoint set. {@code advertisedUrls} is ordered by
     * preference (index 0 = primary).
     *
     * <p>Listed URLs are upserted in priority order; previously-known endpoints omitted
     * from the list are <em>retired</em> (never deleted). The primary
     * is written through to {@code directory_entry.endpoint}.
     */
    @Transactional
    public void reconcile(DirectoryEntry entry, List<String> advertisedUrls, Date now) {
        List<String> cleaned = reconcileEndpoints(entry.getNodeId(), advertisedUrls, now);
        // An empty cleaned list gives a null primary, so the directory column keeps its old value
        // even when every endpoint row has just been retired.
        mirrorPrimary(entry, cleaned.isEmpty() ? null : cleaned.get(0), now);
    }

    /**
     * Relocation: make the new address primary, keep any extras, and mirror the
     * primary onto the node's directory entry if it exists.
     */
    @Transactional
    public void applyRelocation(String nodeId, List<String> newHints, Date now) {
        List<String> cleaned = reconcileEndpoints(nodeId, newHints, now);
        directory.findByNodeId(nodeId).ifPresent(entry ->
                mirrorPrimary(entry, cleaned.isEmpty() ? null : cleaned.get(0), now));
    }

    /**
     * Normalise, dedupe, upsert and retire {@code node_endpoint} rows for the node;
     * returns the cleaned, priority-ordered URL list (index 0 = primary) so a caller
     * can mirror the primary to {@code directory_entry.endpoint}.
     */
    private List<String> reconcileEndpoints(String nodeId, List<String> advertisedUrls, Date now) {
        List<String> cleaned = normalise(advertisedUrls);

        // Loaded once, before any inserts, so the retire pass below only looks at rows that
        // existed before this call. Rows created in the loop are never candidates for retirement.
        List<NodeEndpoint> existing = endpoints.findByNodeId(nodeId);
        for (int i = 0; i < cleaned.size(); i++) {
            String url = cleaned.get(i);
            // Priority is the list position, so 0 is the primary. Because blanks and duplicates
            // are already removed, the priorities run 0..n-1 with no gaps.
            int priority = i;
            Optional<NodeEndpoint> match = existing.stream()
                    .filter(e -> url.equals(e.getUrl()))
                    .findFirst();
            if (match.isPresent()) {
                NodeEndpoint e = match.get();
                e.setPriority(priority);
                e.setHost(hostOf(url));
                e.setRetiredAt(null);       // re-advertised → live again
                e.setUpdatedAt(now);
                endpoints.save(e);
            } else {
                NodeEndpoint e = NodeEndpoint.builder()
                        .id(UUID.randomUUID())
                        .nodeId(nodeId)
                        .endpointKind(NodeEndpoint.EndpointKind.DIRECT.name())
                        .url(url)
                        .host(hostOf(url))
                        .priority(priority)
                        .status(NodeEndpoint.EndpointStatus.UNKNOWN.name())
                        .createdAt(now)
                        .updatedAt(now)
                        .build();
                endpoints.save(e);
            }
        }

        // Retire previously-known endpoints that were not re-advertised; rows already
        // retired are left untouched.
        for (NodeEndpoint e : existing) {
            // Matching is by exact string against the normalised list, so a stored URL that
            // differs only by a trailing slash counts as not listed.
            if (e.getRetiredAt() == null && !cleaned.contains(e.getUrl())) {
                e.setRetiredAt(now);
                e.setUpdatedAt(now);
                endpoints.save(e);
                log.info("network: retired endpoint {} for {} (no longer listed)",
                        e.getUrl(), nodeId);
            }
        }

        return cleaned;
    }

    /**
     * Mirror the primary URL onto the {@code directory_entry.endpoint} column.
     * {@code null} primary (no endpoints) leaves the column as is.
     */
    private void mirrorPrimary(DirectoryEntry entry, String primary, Date now) {
        // Skipping an unchanged primary avoids a save and leaves updatedAt alone.
        if (primary == null || primary.equals(entry.getEndpoint())) {
            return;
        }
        entry.setEndpoint(primary);
        entry.setUpdatedAt(now);
        directory.save(entry);
    }

    /**
     * Lazy backfill: seed a {@code node_endpoint} row from the stored
     * {@code directory_entry.endpoint} when the node has none yet.
     * Idempotent — a no-op once any endpoint exists.
     */
    @Transactional
    public void backfillFromDirectory(DirectoryEntry entry, Date now) {
        // A null or blank stored endpoint has nothing to seed from.
        if (entry.getEndpoint() == null || entry.getEndpoint().isBlank()) {
            return;
        }
        // Any existing row, retired ones included, blocks the backfill. A node whose endpoints
        // were all retired is not reseeded from the directory.
        if (!endpoints.findByNodeId(entry.getNodeId()).isEmpty()) {
            return;
        }
        reconcile(entry, List.of(entry.getEndpoint()), now);
    }

    // ------------------------------------------------------------------
    // Probe state
    // ------------------------------------------------------------------

    /** Record a successful readiness probe: the endpoint is reachable now. */
    @Transactional
    public void recordProbeSuccess(NodeEndpoint endpoint, Long latencyMs,
                                   String probedBy, Date now) {
        endpoint.setStatus(NodeEndpoint.EndpointStatus.ONLINE.name());
        endpoint.setLastSuccessfulProbeAt(now);
        endpoint.setFailureReason(null);
        endpoint.setUpdatedAt(now);
        endpoints.save(endpoint);

        NodeProbeState s = stateFor(endpoint);
        s.setLatencyMs(latencyMs);
        // A success ends the failure streak, so the count restarts from zero on the next failure.
        s.setConsecutiveFailures(0);
        s.setLastSuccessfulAt(now);
        s.setProbedBy(probedBy);
        s.setUpdatedAt(now);
        probeStates.save(s);
    }

    /**
     * Record a probe failure. This sets the <em>endpoint</em> OFFLINE — a fact about
     * reachability — and never touches the node's lifecycle status. The next successful
     * probe brings it straight back ONLINE.
     */
    @Transactional
    public void recordProbeFailure(NodeEndpoint endpoint, String reason, String probedBy, Date now) {
        endpoint.setStatus(NodeEndpoint.EndpointStatus.OFFLINE.name());
        endpoint.setLastFailedProbeAt(now);
        // Stored trimmed and cut to at most 500 characters. A null reason stays null.
        endpoint.setFailureReason(trim(reason, 500));
        endpoint.setUpdatedAt(now);
        endpoints.save(endpoint);

        NodeProbeState s = stateFor(endpoint);
        // A missing count is read as 0, so the first failure stores 1.
        int failures = s.getConsecutiveFailures() == null ? 0 : s.getConsecutiveFailures();
        s.setConsecutiveFailures(failures + 1);
        s.setLastFailedAt(now);
        s.setProbedBy(probedBy);
        s.setUpdatedAt(now);
        probeStates.save(s);
    }

    /**
     * When no state exists, this returns a new unsaved object with a fresh id and zero failures.
     * Both callers save it themselves.
     */
    private NodeProbeState stateFor(NodeEndpoint endpoint) {
        return probeStates.findByEndpointId(endpoint.getId())
                .orElseGet(() -> NodeProbeState.builder()
                        .id(UUID.randomUUID())
                        .endpointId(endpoint.getId())
                        .nodeId(endpoint.getNodeId())
                        .consecutiveFailures(0)
                        .build());
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Trim, strip trailing slashes, drop blanks, dedupe — preserving preference order. */
    private static List<String> normalise(List<String> urls) {
        List<String> out = new ArrayList<>();
        if (urls == null) {
            return out;
        }
        for (String raw : urls) {
            if (raw == null) {
                continue;
            }
            String s = raw.trim();
            while (s.endsWith("/")) {
                s = s.substring(0, s.length() - 1);
            }
            if (!s.isEmpty() && !out.contains(s)) {
                out.add(s);
            }
        }
        return out;
    }

    private static String hostOf(String url) {
        try {
            // This is null for URIs without an authority part. A malformed string makes URI.create
            // throw, which is also mapped to null. The row is still saved either way.
            String host = URI.create(url).getHost();
            return host == null ? null : host;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String trim(String s, int max) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // Surrounding whitespace is removed before the length check, so only the visible text
        // counts toward max.
        return t.length() <= max ? t : t.substring(0, max);
    }
}
