package com.eldanix.network;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The approval boundary: where another node's request for compute becomes a decision a human makes.
 *
 * <p>The three verbs:
 * <ul>
 *   <li>{@link #submit} — a peer asks for help. Verify its card is genuine, record the ask, do nothing
 *       else. The peer is added to nothing and granted nothing; the row sits in the queue.</li>
 *   <li>{@link #approve} — the operator says yes. Mint a token, store only its hash, record how we will
 *       meter the grant, and write it down. This is the ONLY method that produces a
 *       {@link ComputeGrant}.</li>
 *   <li>{@link #decline} — a deliberate no, kept distinct from "never answered".</li>
 * </ul>
 *
 * <p>Everything after approval is mechanical and lives in the grant: {@link #authorize} checks a
 * presented token against a capability, {@link #recordUsage} meters work, {@link #revoke} closes the
 * door. Once a grant exists, the <em>token</em> is what the node authenticates with.
 */
@Service
public class ComputeAccessService {

    private static final Logger log = LoggerFactory.getLogger(ComputeAccessService.class);

    private final ComputeAccessRequestRepository requests;
    private final ComputeGrantRepository grants;
    private final NodeIdentityService identity;
    private final ComputeGrantTokens tokens;
    private final NetworkDecisionJournal journal;
    private final ObjectMapper json;

    /**
     * Not final so tests can swap it through setClock; every timestamp and usage day in this class
     * is read from this clock.
     */
    private Clock clock = Clock.systemUTC();

    public ComputeAccessService(ComputeAccessRequestRepository requests, ComputeGrantRepository grants,
                                NodeIdentityService identity, ComputeGrantTokens tokens,
                                NetworkDecisionJournal journal, ObjectMapper json) {
        this.requests = requests;
        this.grants = grants;
        this.identity = identity;
        this.tokens = tokens;
        this.journal = journal;
        this.json = json;
    }

    /** Deterministic time for tests. */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    // ---- Intake ----------------------------------------------------------

    /**
     * Record a peer's request for help.
     *
     * <p>Before anything is stored the card's signature is checked against the key it ships with — a
     * card we cannot attribute is not recorded at all. A second ask from a node that already has one
     * open refreshes that row instead of piling up duplicates, so a peer retrying cannot flood the
     * operator's queue.
     */
    @Transactional
    public ComputeAccessRequest submit(NodeCard card, String signature, List<String> wanted) {
        // Nothing is stored or looked up before this check passes. The card may be null here,
        // which is why the refusal journal entry guards every card access.
        NodeIdentityService.CardVerification verification = identity.verifyForeign(card, signature);
        if (!verification.valid()) {
            // Journal the refusal before rejecting the card.
            journal.record(NetworkDecisionJournal.Entry.of(
                            NetworkDecisionEvent.Action.REQUEST_REFUSED, actorForNode(card))
                    .node(card == null ? null : card.nodeId(), card == null ? null : card.name())
                    .reason(verification.reason())
                    .build());
            throw new NetworkAccessException(NetworkAccessException.Kind.INVALID, verification.reason());
        }
        // This runs only after verification, so card is non-null. A node's own card would
        // otherwise sit in its own queue.
        if (card.nodeId().equals(identity.nodeId())) {
            throw new NetworkAccessException(NetworkAccessException.Kind.INVALID,
                    "a node cannot ask itself for help");
        }
        // Unknown names are dropped silently. The ask is refused only if nothing recognisable is
        // left: ["TRANSCRIPTION", "FOO"] is kept as {TRANSCRIPTION}, while ["FOO"] is refused.
        Set<ComputeCapability> asked = ComputeCapability.parseAll(wanted);
        if (asked.isEmpty()) {
            journal.record(NetworkDecisionJournal.Entry.of(
                            NetworkDecisionEvent.Action.REQUEST_REFUSED, actorForNode(card))
                    .node(card.nodeId(), card.name())
                    .reason("no recognised capability requested")
                    .build());
            throw new NetworkAccessException(NetworkAccessException.Kind.INVALID,
                    "wanted must name at least one of TRANSCRIPTION, DIARIZATION, MEETING_ANALYSIS");
        }

        // One open request per peer: re-asking widens/refreshes it rather than queuing a second row.
        Optional<ComputeAccessRequest> open = requests
                .findFirstByRequesterNodeIdAndStatusOrderByCreatedAtDesc(
                        card.nodeId(), ComputeAccessRequest.Status.PENDING.name());
        // The refresh overwrites name, version, endpoint, card JSON and signature, but keeps the
        // key id and public key from the first ask. createdAt also stays unchanged, so the row
        // keeps its place in the newest-first inbox. No journal entry is written for a refresh.
        if (open.isPresent()) {
            ComputeAccessRequest existing = open.get();
            existing.setRequesterName(card.name());
            existing.setRequesterVersion(card.version());
            existing.setRequesterEndpoint(firstEndpoint(card));
            // Wanted only ever grows. If the open row has TRANSCRIPTION and the new ask is
            // {DIARIZATION}, the stored value becomes "TRANSCRIPTION,DIARIZATION".
            existing.setWanted(ComputeCapability.join(mergeWanted(existing.getWanted(), asked)));
            existing.setNodeCardJson(toJson(card));
            existing.setSignature(signature);
            existing.setUpdatedAt(now());
            return requests.save(existing);
        }

        Date now = now();
        ComputeAccessRequest request = ComputeAccessRequest.builder()
                .id(UUID.randomUUID())
                .requesterNodeId(card.nodeId())
                .requesterName(card.name())
                .requesterKeyId(card.keyId())
                .requesterPublicKey(card.publicKey())
                .requesterEndpoint(firstEndpoint(card))
                .requesterVersion(card.version())
                .nodeCardJson(toJson(card))
                .signature(signature)
                .wanted(ComputeCapability.join(asked))
                .status(ComputeAccessRequest.Status.PENDING.name())
                .createdAt(now)
                .updatedAt(now)
                .build();
        ComputeAccessRequest saved = requests.save(request);

        journal.record(NetworkDecisionJournal.Entry.of(
                        NetworkDecisionEvent.Action.REQUEST_RECEIVED, actorForNode(card))
                .node(card.nodeId(), card.name())
                .request(saved.getId())
                .capabilities(asked)
                .reason("signature verified")
                .build());
        return saved;
    }

    /** The inbox, newest first. {@code null} or {@code "ALL"} returns everything. */
    public List<ComputeAccessRequest> listRequests(String status) {
        // A blank filter is treated the same as null or "ALL".
        if (status == null || status.isBlank() || "ALL".equalsIgnoreCase(status)) {
            return requests.findAllByOrderByCreatedAtDesc();
        }
        // Filters are normalised, so " pending " matches the stored PENDING.
        return requests.findByStatusOrderByCreatedAtDesc(status.trim().toUpperCase(Locale.ROOT));
    }

    // ---- Decisions -------------------------------------------------------

    /**
     * Approve a request, granting {@code allowed} for the peer and issuing its token.
     *
     * <p>A token that is minted here is never minted again: re-approving a request is a
     * {@link NetworkAccessException} rather than quietly reissuing.
     *
     * @param allowed what to actually grant; {@code null} or empty grants everything that was asked
     *                for and which this node can also perform
     */
    @Transactional
    public Approval approve(UUID requestId, List<String> allowed, Limits limits, Instant expiresAt,
                            String decidedBy) {
        ComputeAccessRequest request = requests.findById(requestId)
                .orElseThrow(() -> new NetworkAccessException(
                        NetworkAccessException.Kind.NOT_FOUND, "no such request"));
        // Any status other than pending blocks a second decision, so one request can produce at
        // most one grant.
        if (request.statusOrPending() != ComputeAccessRequest.Status.PENDING) {
            throw new NetworkAccessException(NetworkAccessException.Kind.ALREADY_DECIDED,
                    "request is already " + request.getStatus());
        }

        // Start from what was asked unless the operator names the set, cap it at what this node can do.
        Set<ComputeCapability> asked = ComputeCapability.split(request.getWanted());
        // A non-empty operator list replaces the asked set; it is not intersected with it. A list
        // that holds only unrecognised names parses to empty and ends in the INVALID below.
        Set<ComputeCapability> granted = (allowed == null || allowed.isEmpty())
                ? asked
                : ComputeCapability.parseAll(allowed);
        Set<ComputeCapability> possible = identity.capabilities();
        // If this node reports no capabilities, no cap is applied and the grant stays as chosen.
        if (!possible.isEmpty()) {
            granted = intersect(granted, possible);
        }
        if (granted.isEmpty()) {
            throw new NetworkAccessException(NetworkAccessException.Kind.INVALID,
                    "nothing left to allow: this node cannot do the work requested");
        }

        // Only the hash is stored; the raw token is handed back once in the Approval.
        String rawToken = tokens.mint();
        String hash = tokens.hash(rawToken);

        Date now = now();
        // A null limits argument means no ceilings. Every limit column then stays null.
        Limits safeLimits = (limits == null) ? Limits.none() : limits;
        ComputeGrant grant = ComputeGrant.builder()
                .id(UUID.randomUUID())
                .requestId(request.getId())
                .granteeNodeId(request.getRequesterNodeId())
                .granteeName(request.getRequesterName())
                .granteePublicKey(request.getRequesterPublicKey())
                .allowed(ComputeCapability.join(granted))
                .tokenHash(hash)
                .tokenFingerprint(tokens.fingerprintOfHash(hash))
                .maxJobsPerDay(safeLimits.maxJobsPerDay())
                .maxMinutesPerDay(safeLimits.maxMinutesPerDay())
                .maxConcurrentJobs(safeLimits.maxConcurrentJobs())
                .issuedAt(now)
                .issuedBy(decidedBy)
                .expiresAt(expiresAt == null ? null : Date.from(expiresAt))
                .status(ComputeGrant.Status.ACTIVE.name())
                .usedJobsTotal(0L)
                .usedSecondsTotal(0L)
                .usedJobsToday(0L)
                .usedSecondsToday(0L)
                .usageDay(today())
                .createdAt(now)
                .updatedAt(now)
                .build();
        ComputeGrant savedGrant = grants.save(grant);

        // The request is updated after the grant is saved because it records the saved grant's id.
        // Both writes share this method's transaction.
        request.setStatus(ComputeAccessRequest.Status.APPROVED.name());
        request.setDecidedAt(now);
        request.setDecidedBy(decidedBy);
        request.setGrantId(savedGrant.getId());
        request.setUpdatedAt(now);
        requests.save(request);

        Map<String, Object> details = new LinkedHashMap<>();
        details.put("maxJobsPerDay", safeLimits.maxJobsPerDay());
        details.put("maxMinutesPerDay", safeLimits.maxMinutesPerDay());
        details.put("maxConcurrentJobs", safeLimits.maxConcurrentJobs());
        details.put("expiresAt", expiresAt == null ? null : expiresAt.toString());
        journal.record(NetworkDecisionJournal.Entry.of(NetworkDecisionEvent.Action.APPROVED, decidedBy)
                .node(request.getRequesterNodeId(), request.getRequesterName())
                .request(request.getId())
                .grant(savedGrant.getId())
                .capabilities(granted)
                .tokenFingerprint(savedGrant.getTokenFingerprint())
                .details(details)
                .build());
        log.info("network: granted {} to node {} (token {})", ComputeCapability.join(granted),
                request.getRequesterNodeId(), savedGrant.getTokenFingerprint());
        // This is the one point where the raw token leaves the service.
        return new Approval(savedGrant, rawToken);
    }

    /** Close a request without granting anything. */
    @Transactional
    public ComputeAccessRequest decline(UUID requestId, String reason, String decidedBy) {
        ComputeAccessRequest request = requests.findById(requestId)
                .orElseThrow(() -> new NetworkAccessException(
                        NetworkAccessException.Kind.NOT_FOUND, "no such request"));
        if (request.statusOrPending() != ComputeAccessRequest.Status.PENDING) {
            throw new NetworkAccessException(NetworkAccessException.Kind.ALREADY_DECIDED,
                    "request is already " + request.getStatus());
        }
        Date now = now();
        request.setStatus(ComputeAccessRequest.Status.DECLINED.name());
        request.setDecidedAt(now);
        request.setDecidedBy(decidedBy);
        // The reason is stored and journalled as given, including null.
        request.setDecisionReason(reason);
        request.setUpdatedAt(now);
        ComputeAccessRequest saved = requests.save(request);

        journal.record(NetworkDecisionJournal.Entry.of(NetworkDecisionEvent.Action.DECLINED, decidedBy)
                .node(request.getRequesterNodeId(), request.getRequesterName())
                .request(request.getId())
                .capabilities(ComputeCapability.split(request.getWanted()))
                .reason(reason)
                .build());
        return saved;
    }

    // ---- Grants ----------------------------------------------------------

    public List<ComputeGrant> listGrants(String status) {
        // A blank filter means all grants, the same as in listRequests.
        List<ComputeGrant> found = (status == null || status.isBlank() || "ALL".equalsIgnoreCase(status))
                ? grants.findAllByOrderByIssuedAtDesc()
                : grants.findByStatusOrderByIssuedAtDesc(status.trim().toUpperCase(Locale.ROOT));
        // Reconcile anything that has run out of time, so callers never see a lapsed grant as active.
        found.forEach(this::expireIfDue);
        return found;
    }

    /** Revoke now. Revoking an already revoked grant changes nothing. */
    @Transactional
    public ComputeGrant revoke(UUID grantId, String reason, String revokedBy) {
        ComputeGrant grant = grants.findById(grantId).orElseThrow(() -> new NetworkAccessException(
                NetworkAccessException.Kind.NOT_FOUND, "no such grant"));
        Date now = now();
        // Any status other than REVOKED is revoked, including EXPIRED. Only a repeat revoke is a
        // no-op, and it writes no journal entry.
        if (grant.statusOrActive() != ComputeGrant.Status.REVOKED) {
            grant.setStatus(ComputeGrant.Status.REVOKED.name());
            grant.setRevokedAt(now);
            grant.setRevokedBy(revokedBy);
            grant.setRevokeReason(reason);
            grant.setUpdatedAt(now);
            grant = grants.save(grant);
            journal.record(NetworkDecisionJournal.Entry.of(NetworkDecisionEvent.Action.REVOKED, revokedBy)
                    .node(grant.getGranteeNodeId(), grant.getGranteeName())
                    .request(grant.getRequestId())
                    .grant(grant.getId())
                    .capabilities(ComputeCapability.split(grant.getAllowed()))
                    .tokenFingerprint(grant.getTokenFingerprint())
                    .reason(reason)
                    .build());
            log.info("network: revoked access for node {} (token {})", grant.getGranteeNodeId(),
                    grant.getTokenFingerprint());
        }
        return grant;
    }

    // ---- The check a presented token has to pass -------------------------

    /**
     * Is this token good for {@code capability} right now?
     *
     * <p>Every refusal names its {@link ComputeAccessDecision.Reason}. Expiry is checked here on every
     * call, so a lapsed grant is refused as soon as its end date passes.
     */
    @Transactional
    public ComputeAccessDecision authorize(String rawToken, ComputeCapability capability) {
        // A null or blank token is refused before any hashing or lookup.
        if (rawToken == null || rawToken.isBlank()) {
            return ComputeAccessDecision.denied(ComputeAccessDecision.Reason.NO_TOKEN);
        }
        // hash() trims, so a token sent with surrounding whitespace still finds its grant.
        Optional<ComputeGrant> found = grants.findByTokenHash(tokens.hash(rawToken));
        if (found.isEmpty()) {
            return ComputeAccessDecision.denied(ComputeAccessDecision.Reason.UNKNOWN_TOKEN);
        }
        return evaluate(found.get(), capability);
    }

    /** The same check as {@link #authorize(String, ComputeCapability)}, for a grant known by id. */
    @Transactional
    public ComputeAccessDecision authorizeGrant(UUID grantId, ComputeCapability capability) {
        if (grantId == null) {
            return ComputeAccessDecision.denied(ComputeAccessDecision.Reason.NO_TOKEN);
        }
        Optional<ComputeGrant> found = grants.findById(grantId);
        if (found.isEmpty()) {
            return ComputeAccessDecision.denied(ComputeAccessDecision.Reason.UNKNOWN_TOKEN);
        }
        return evaluate(found.get(), capability);
    }

    private ComputeAccessDecision evaluate(ComputeGrant raw, ComputeCapability capability) {
        // Expiry is settled first, so a grant past its end date reports EXPIRED rather than being
        // checked against its allowlist.
        ComputeGrant grant = expireIfDue(raw);
        // Any status other than REVOKED or EXPIRED falls through to the allowlist and limit
        // checks.
        return switch (grant.statusOrActive()) {
            case REVOKED -> ComputeAccessDecision.denied(ComputeAccessDecision.Reason.REVOKED, grant);
            case EXPIRED -> ComputeAccessDecision.denied(ComputeAccessDecision.Reason.EXPIRED, grant);
            default -> {
                Set<ComputeCapability> allowed = ComputeCapability.split(grant.getAllowed());
                // A null capability skips the allowlist, leaving only status and daily limits.
                if (capability != null && !allowed.contains(capability)) {
                    // Allowlisted for some work, just not this. Either way, do not do it.
                    yield ComputeAccessDecision.denied(ComputeAccessDecision.Reason.NOT_ALLOWED, grant);
                }
                // The daily tallies are reset in memory if the day has changed, so yesterday's
                // usage does not count against today.
                if (overDailyAllowance(grant)) {
                    yield ComputeAccessDecision.denied(ComputeAccessDecision.Reason.LIMIT_EXCEEDED, grant);
                }
                yield ComputeAccessDecision.allowed(grant);
            }
        };
    }

    /**
     * Authorize when the work is known only by name — e.g. a job type string.
     *
     * <p>A recognised name is checked against the allowlist. An UNRECOGNISED one is refused as
     * {@code NOT_ALLOWED} once the token itself checks out; it is never converted into a grant for
     * something else.
     */
    @Transactional
    public ComputeAccessDecision authorize(String rawToken, String capability) {
        if (capability != null && !capability.isBlank()) {
            Optional<ComputeCapability> parsed = ComputeCapability.parse(capability);
            if (parsed.isEmpty()) {
                // A bad token still reports its own reason; a good one is refused for the unknown work.
                ComputeAccessDecision resolved = authorize(rawToken, (ComputeCapability) null);
                if (!resolved.granted()) {
                    return resolved;
                }
                // This refusal carries no grant, unlike the refusals in evaluate.
                return ComputeAccessDecision.denied(ComputeAccessDecision.Reason.NOT_ALLOWED);
            }
            return authorize(rawToken, parsed.get());
        }
        return authorize(rawToken, (ComputeCapability) null);
    }

    /** Authorize with no specific capability in mind — token validity and limits only. */
    public ComputeAccessDecision authorize(String rawToken) {
        return authorize(rawToken, (ComputeCapability) null);
    }

    // ---- Metering --------------------------------------------------------

    /**
     * Record work delivered under a grant, resetting the daily tallies first if the day has changed.
     * Negative figures count as zero.
     */
    @Transactional
    public Optional<ComputeGrant> recordUsage(UUID grantId, long audioSeconds, int jobs) {
        // An unknown grant id yields empty rather than an error. Usage is recorded whatever the
        // grant's status.
        Optional<ComputeGrant> found = grants.findById(grantId);
        if (found.isEmpty()) {
            return Optional.empty();
        }
        // The day is rolled before adding, so the first work of a new day starts today's tallies
        // from zero.
        ComputeGrant grant = rollDay(found.get());
        // Negative inputs are clamped to zero: jobs = -3 adds nothing.
        long safeJobs = Math.max(0, jobs);
        long safeSeconds = Math.max(0L, audioSeconds);
        grant.setUsedJobsTotal(grant.usedJobsTotalOrZero() + safeJobs);
        grant.setUsedSecondsTotal(grant.usedSecondsTotalOrZero() + safeSeconds);
        grant.setUsedJobsToday(grant.usedJobsTodayOrZero() + safeJobs);
        grant.setUsedSecondsToday(grant.usedSecondsTodayOrZero() + safeSeconds);
        grant.setLastUsedAt(now());
        grant.setUpdatedAt(now());
        return Optional.of(grants.save(grant));
    }

    // ---- Internals -------------------------------------------------------

    /**
     * Move an active grant to {@code EXPIRED} if its end date has passed, recording that in the
     * journal as a system action.
     */
    private ComputeGrant expireIfDue(ComputeGrant grant) {
        // Only ACTIVE grants can expire; revoked and already expired grants are returned
        // untouched.
        if (grant.statusOrActive() != ComputeGrant.Status.ACTIVE) {
            return grant;
        }
        Date expiresAt = grant.getExpiresAt();
        // The end instant itself counts as expired: expiresAt equal to now is refused.
        if (expiresAt != null && !expiresAt.toInstant().isAfter(clock.instant())) {
            grant.setStatus(ComputeGrant.Status.EXPIRED.name());
            grant.setUpdatedAt(now());
            ComputeGrant saved = grants.save(grant);
            journal.record(NetworkDecisionJournal.Entry.of(NetworkDecisionEvent.Action.EXPIRED, "system")
                    .node(saved.getGranteeNodeId(), saved.getGranteeName())
                    .request(saved.getRequestId())
                    .grant(saved.getId())
                    .capabilities(ComputeCapability.split(saved.getAllowed()))
                    .tokenFingerprint(saved.getTokenFingerprint())
                    .reason("the end date set at approval has passed")
                    .build());
            return saved;
        }
        return grant;
    }

    /** Reset the "used today" tallies the first time a grant is touched on a new day. */
    private ComputeGrant rollDay(ComputeGrant grant) {
        LocalDate today = today();
        // A null usage day also differs from today, so it triggers a reset.
        if (!today.equals(grant.getUsageDay())) {
            grant.setUsageDay(today);
            grant.setUsedJobsToday(0L);
            grant.setUsedSecondsToday(0L);
        }
        return grant;
    }

    private boolean overDailyAllowance(ComputeGrant grant) {
        ComputeGrant rolled = rollDay(grant);
        Integer maxJobs = rolled.getMaxJobsPerDay();
        // A non-positive or null limit means unlimited. With maxJobsPerDay 10, the grant is
        // refused once 10 jobs are recorded today.
        if (maxJobs != null && maxJobs > 0 && rolled.usedJobsTodayOrZero() >= maxJobs) {
            return true;
        }
        Long maxMinutes = rolled.getMaxMinutesPerDay();
        // Minutes are compared in seconds: a limit of 30 means refusal once 1800 seconds have been
        // used today.
        return maxMinutes != null && maxMinutes > 0
                && rolled.usedSecondsTodayOrZero() >= maxMinutes * 60L;
    }

    private static Set<ComputeCapability> intersect(Set<ComputeCapability> a, Set<ComputeCapability> b) {
        // The result keeps the order of the first set.
        Set<ComputeCapability> out = new LinkedHashSet<>(a);
        out.retainAll(b);
        return out;
    }

    private static Set<ComputeCapability> mergeWanted(String existing, Set<ComputeCapability> asked) {
        Set<ComputeCapability> merged = new LinkedHashSet<>(ComputeCapability.split(existing));
        merged.addAll(asked);
        return merged;
    }

    private static String firstEndpoint(NodeCard card) {
        List<String> endpoints = card.endpoints();
        return (endpoints == null || endpoints.isEmpty()) ? null : endpoints.get(0);
    }

    /**
     * The actor string is "node:<id>", falling back to "node:unknown" when the card or its id is
     * null.
     */
    private static String actorForNode(NodeCard card) {
        if (card != null && card.nodeId() != null) {
            return "node:" + card.nodeId();
        }
        return "node:unknown";
    }

    private Date now() {
        return Date.from(clock.instant());
    }

    private LocalDate today() {
        // The usage day is in UTC, so daily tallies reset at midnight UTC, not at local midnight.
        return LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC);
    }

    private String toJson(NodeCard card) {
        try {
            // Any serialisation failure yields null, and the request is still saved without the
            // JSON copy.
            return json.writeValueAsString(card.toMap());
        } catch (Exception e) {
            // A card that cannot be serialised is stored without its JSON copy.
            return null;
        }
    }

    /** Operator-chosen ceilings for a grant. A null or non-positive daily limit means unlimited. */
    public record Limits(Integer maxJobsPerDay, Long maxMinutesPerDay, Integer maxConcurrentJobs) {

        /**
         * All ceilings null: no daily job, minute or concurrency limit.
         */
        public static Limits none() {
            return new Limits(null, null, null);
        }
    }

    /**
     * What approval produced. {@code token} is the only place the raw key exists after this returns —
     * store it now, the operator cannot read it back later.
     */
    public record Approval(ComputeGrant grant, String token) {}
}
