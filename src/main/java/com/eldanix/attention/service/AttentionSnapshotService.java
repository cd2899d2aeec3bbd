/*
 * Builds a per-user attention snapshot for a desktop client. Open facts become action cards, ACKED
 * or SNOOZED facts become info cards, and a pulse reports how many audit changes happened since
 * the user's baseline. The baseline is a row keyed by user and workspace, or by the global key
 * when workspaceId is null, holding a time and, for a workspace, an audit chain sequence. visit
 * advances or creates that row, and snapshot reads it. The status actions (ack, resolve, dismiss,
 * snooze) rewrite a single fact owned by the user, and each public entry point hands its work as a
 * callback to AttentionMetrics.
 */
package com.eldanix.attention.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.attention.metrics.AttentionMetrics;
import com.eldanix.attention.model.AttentionBaseline;
import com.eldanix.attention.model.AttentionFact;
import com.eldanix.attention.model.AttentionReasonType;
import com.eldanix.attention.model.AttentionStatus;
import com.eldanix.attention.repo.AttentionBaselineRepository;
import com.eldanix.attention.repo.AttentionFactRepository;
import com.eldanix.audit.AccessEventRepo;
import com.eldanix.desktop.sync.attention.DesktopServerAttentionSnapshotDTO;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.security.UserPrincipal;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Server-side Attention Snapshot.
 *
 * <p>Contract principles:
 * <ul>
 *   <li>Truth/eligibility is server-owned</li>
 *   <li>RISK_INSIGHT requires payload.evidence (non-empty). Otherwise dropped and counted.</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AttentionSnapshotService {

    /**
     * Sentinel workspaceId for personal (global) attention baselines.
     * (00000000-0000-0000-0000-000000000000)
     */
    public static final UUID GLOBAL_WORKSPACE_ID = new UUID(0L, 0L);

    /**
     * Used by normalizeLimit when the caller gives no usable limit. The same value sizes both the
     * action query and the info query, so a snapshot can hold up to twice this many fact cards.
     */
    private static final int DEFAULT_LIMIT = 5;
    /**
     * Upper clamp on the page size: a request for 50 gets 20 per list, so at most 40 fact cards
     * plus the pulse.
     */
    private static final int MAX_LIMIT = 20;

    private final AttentionFactRepository factRepo;
    private final AttentionBaselineRepository baselineRepo;
    /**
     * Audit event store: it supplies the chain sequence stamped on baselines and the change counts
     * shown in the pulse.
     */
    private final AccessEventRepo accessEventRepo;
    private final ObjectMapper objectMapper;
    private final AttentionMetrics metrics;
    /**
     * Only read by computeChangesCount for the global baseline, to limit counting to the workspace
     * ids returned for the user.
     */
    private final UserWorkspaceMembershipRepository memberships;

    public DesktopServerAttentionSnapshotDTO snapshot(UserPrincipal user, UUID workspaceId, String cursor, Integer limit) {
        return metrics.recordSnapshot(() -> {
            // One instant is shared by the default baseline and the returned DTO, so both report
            // the same time.
            Instant at = Instant.now();
            int lim = normalizeLimit(limit);

            UUID userId = user.getId();

            // baseline (unsaved default when none exists yet)
            UUID baselineKeyWs = (workspaceId == null) ? GLOBAL_WORKSPACE_ID : workspaceId;
            // The default baseline is built in memory and never saved here; only visit persists
            // baselines. Its time is now and its sequence is the current chain head, so a first
            // snapshot's pulse counts nothing yet, apart from events written in between.
            AttentionBaseline baseline = baselineRepo.findByUserIdAndWorkspaceId(userId, baselineKeyWs)
                .orElseGet(() -> {
                    AttentionBaseline b = new AttentionBaseline();
                    b.setUserId(userId);
                    b.setWorkspaceId(baselineKeyWs);
                    b.setBaselineAt(at);
                    // Takes the raw workspaceId, not baselineKeyWs, so a global default gets a
                    // null sequence and is counted by time.
                    b.setBaselineSeq(currentChainSeq(workspaceId));
                    return b;
                });

            // Fetch raw facts (bounded). Filter evidence AFTER parsing payload.
            List<AttentionFact> rawActionFacts = factRepo.findInbox(
                userId,
                workspaceId,
                AttentionStatus.OPEN,
                PageRequest.of(0, lim)
            );

            // A one-element array lets the callback passed to recordCardGen bump a counter,
            // because locals captured by a lambda must be effectively final.
            int[] droppedNoEvidenceBox = new int[] {0};
            List<DesktopServerAttentionSnapshotDTO.Card> inboxAction = metrics.recordCardGen("inbox_action", () -> {
                List<DesktopServerAttentionSnapshotDTO.Card> cards = new ArrayList<>();

                for (AttentionFact f : rawActionFacts) {
                    if (f == null) continue;
                    Map<String, Object> payload = parsePayload(f.getPayloadJson());
                    // Drop risk without evidence (and count it)
                    if (f.getReasonType() == AttentionReasonType.RISK_INSIGHT && !hasEvidence(payload)) {
                        // Only drops counted here are later subtracted from the open total.
                        droppedNoEvidenceBox[0]++;
                        continue;
                    }
                    // The payload parsed for the evidence check is the same map the card carries.
                    DesktopServerAttentionSnapshotDTO.Card c = toCard(f, payload);
                    cards.add(c);
                    metrics.cardGenerated("inbox_action");
                }

                return cards;
            });

            // Copied into a plain local so the later pulse code works with a fixed number.
            int droppedNoEvidence = droppedNoEvidenceBox[0];

            // INFO inbox: ACKed / SNOOZED
            List<AttentionFact> rawInfoFacts = factRepo.findInboxInfo(
                userId,
                workspaceId,
                List.of(AttentionStatus.ACKED, AttentionStatus.SNOOZED),
                PageRequest.of(0, lim)
            );
            // Info cards pass the same evidence filter, but their drops do not touch the open
            // count, which covers OPEN facts only.
            List<DesktopServerAttentionSnapshotDTO.Card> inboxInfo = metrics.recordCardGen("inbox_info", () -> {
                List<DesktopServerAttentionSnapshotDTO.Card> cards = new ArrayList<>();
                for (AttentionFact f : rawInfoFacts) {
                    if (f == null) continue;
                    Map<String, Object> payload = parsePayload(f.getPayloadJson());
                    // Same rule for info channel
                    if (f.getReasonType() == AttentionReasonType.RISK_INSIGHT && !hasEvidence(payload)) {
                        // For INFO channel drops are not counted.
                        continue;
                    }
                    DesktopServerAttentionSnapshotDTO.Card c = toCard(f, payload);
                    cards.add(c);
                    metrics.cardGenerated("inbox_info");
                }
                return cards;
            });

            // Subtract dropped risk-without-evidence from the open count, if any.
            long needAttentionCount = factRepo.countNeedAttention(userId, workspaceId, AttentionStatus.OPEN);
            // Example: 7 open facts with 2 risk cards dropped from the page gives 5. Drops are
            // only known within the fetched page, so unevidenced risk facts beyond the first lim
            // stay in the count.
            if (droppedNoEvidence > 0) {
                // Math.max keeps the result from going below zero.
                needAttentionCount = Math.max(0L, needAttentionCount - droppedNoEvidence);
            }
            // Final copy so the pulse lambda can capture it.
            long finalNeedAttentionCount = needAttentionCount;

            // pulse
            DesktopServerAttentionSnapshotDTO.Pulse pulse = metrics.recordCardGen("pulse", () -> {
                // The summary comes from the first action card: its snippet clipped to 120
                // characters, or its reason type name when the snippet is blank. It is null when
                // there are no action cards.
                DesktopServerAttentionSnapshotDTO.Pulse p = new DesktopServerAttentionSnapshotDTO.Pulse(
                        baseline.getBaselineAt(),
                        computeChangesCount(workspaceId, baseline),
                        finalNeedAttentionCount,
                        inboxAction.isEmpty() ? null : bestSummary(inboxAction.get(0))
                );
                metrics.cardGenerated("pulse");
                return p;
            });

            // next cursor: created_at of the first INBOX_ACTION card.
            // The incoming cursor is accepted but not used yet.
            String cursorNext = null;
            if (!inboxAction.isEmpty()) {
                DesktopServerAttentionSnapshotDTO.Card first = inboxAction.get(0);
                // A card without a creation time yields a null cursor even when cards exist.
                cursorNext = (first.createdAt() == null) ? null : first.createdAt().toString();
            }

            // Gauges (best-effort): counts fetched vs returned vs dropped.
            int factCount = rawActionFacts.size() + rawInfoFacts.size();
            // The pulse always counts as one card, so an empty inbox still reports a card count of
            // 1.
            int cardCount = inboxAction.size() + inboxInfo.size() + 1; // +pulse
            metrics.recordSnapshotSizes(factCount, cardCount, inboxAction.size(), inboxInfo.size(), droppedNoEvidence);

            return new DesktopServerAttentionSnapshotDTO(
                at,
                pulse,
                inboxAction,
                inboxInfo,
                cursorNext
            );
        });
    }

    /**
     * Update baseline to now (workspace or global).
     * Semantics: monotonic – never move baseline backwards.
     */
    @Transactional
    public void visit(UserPrincipal user, UUID workspaceId) {
        // The steps are a conditional update, then an insert, then one more update if the insert
        // collides. Repository failures on these paths are logged or ignored rather than rethrown.
        metrics.recordVisit(() -> {
            Instant now = Instant.now();
            UUID userId = user.getId();
            UUID keyWs = (workspaceId == null) ? GLOBAL_WORKSPACE_ID : workspaceId;
            // Null for the global baseline, so its stored sequence stays null and change counting
            // for it goes by time.
            Long chainSeq = currentChainSeq(workspaceId);

            // Prefer a single atomic monotonic UPDATE to avoid races.
            try {
                int updated = baselineRepo.advanceBaselineIfOlder(userId, keyWs, now, chainSeq);
                // A positive count ends the visit. Zero means either that no row exists or that
                // the row was not moved, and both cases go on to the insert attempt.
                if (updated > 0) {
                    metrics.visitBaselineUpdated();
                    return null;
                }
            } catch (Exception e) {
                log.debug("[Attention] baseline advance failed; falling back to insert. err={}", e.toString());
            }

            // Fallback: try insert (may conflict if row exists but monotonic update didn't run)
            AttentionBaseline b = new AttentionBaseline();
            b.setUserId(userId);
            b.setWorkspaceId(keyWs);
            b.setCreatedAt(now);
            b.setUpdatedAt(now);
            b.setBaselineAt(now);
            b.setBaselineSeq(chainSeq);

            try {
                baselineRepo.save(b);
                metrics.visitBaselineInserted();
            } catch (DataIntegrityViolationException conflict) {
                // A data integrity conflict is taken as a row already existing. The advance is
                // retried once, and a failure of that retry is swallowed.
                metrics.visitBaselineInsertConflict();
                // Another request created it; attempt monotonic advance again.
                try {
                    int updated = baselineRepo.advanceBaselineIfOlder(userId, keyWs, now, chainSeq);
                    if (updated > 0) {
                        metrics.visitBaselineUpdated();
                    }
                } catch (Exception ignore) {}
            } catch (Exception e) {
                // Any other insert failure is only logged at debug level.
                log.debug("[Attention] baseline insert failed. err={}", e.toString());
            }
            return null;
        });
    }

    // ----------------------------
    // Actions: status transitions
    // ----------------------------

    public void ack(UserPrincipal user, UUID factId) {
        setStatus(user, factId, AttentionStatus.ACKED);
    }

    public void resolve(UserPrincipal user, UUID factId) {
        setStatus(user, factId, AttentionStatus.RESOLVED);
    }

    public void dismiss(UserPrincipal user, UUID factId) {
        setStatus(user, factId, AttentionStatus.DISMISSED);
    }

    public void snooze(UserPrincipal user, UUID factId) {
        setStatus(user, factId, AttentionStatus.SNOOZED);
    }

    /**
     * The fact is looked up by id together with the user, so a fact owned by someone else fails
     * exactly like an unknown id, with IllegalArgumentException. The new status is then written
     * whatever the current one is.
     */
    private void setStatus(UserPrincipal user, UUID factId, AttentionStatus status) {
        metrics.recordStatus(() -> {
            // Passes null as the metric label when status is null.
            metrics.statusAction(status == null ? null : status.name());
            UUID userId = user.getId();
            AttentionFact fact = factRepo.findByIdAndForUserId(factId, userId)
                    .orElseThrow(() -> new IllegalArgumentException("AttentionFact not found or not owned by user"));
            fact.setStatus(status);
            factRepo.save(fact);
            return null;
        });
    }

    // ----------------------------
    // Helpers
    // ----------------------------

    private static int normalizeLimit(Integer limit) {
        // Examples: null, 0 or -3 give 5; 12 gives 12; 50 gives 20.
        if (limit == null || limit <= 0) return DEFAULT_LIMIT;
        return Math.min(limit, MAX_LIMIT);
    }

    private Map<String, Object> parsePayload(String payloadJson) {
        // Blank or null JSON gives an empty map, so a risk fact with no payload is dropped.
        if (payloadJson == null || payloadJson.isBlank()) return Map.of();
        try {
            return objectMapper.readValue(payloadJson, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            log.debug("Failed to parse AttentionFact payload JSON. Using empty payload. err={}", e.toString());
            // Unparseable JSON gives a one-entry map holding the raw text under "_raw". That map
            // has no "evidence" key, so a risk fact with broken JSON is dropped as well.
            return Map.of("_raw", payloadJson);
        }
    }

    private static boolean hasEvidence(Map<String, Object> payload) {
        // Examples: {"evidence":"  "} and {"evidence":[]} are rejected, while {"evidence":["log"]}
        // passes.
        if (payload == null || payload.isEmpty()) return false;
        Object ev = payload.get("evidence");
        if (ev == null) return false;
        // Blank strings and empty collections/maps count as no evidence; any other value counts.
        if (ev instanceof String s) return !s.isBlank();
        if (ev instanceof Collection<?> c) return !c.isEmpty();
        if (ev instanceof Map<?, ?> m) return !m.isEmpty();
        // Numbers, booleans and any other object count as evidence, so {"evidence":false} or
        // {"evidence":0} passes.
        return true;
    }

    private static DesktopServerAttentionSnapshotDTO.Card toCard(AttentionFact f, Map<String, Object> payload) {
        DesktopServerAttentionSnapshotDTO.Anchor anchor = null;
        // An anchor is attached only when its type is non-blank and its id is present; otherwise
        // the target carries a null anchor.
        if (f.getAnchorType() != null && !f.getAnchorType().isBlank() && f.getAnchorId() != null) {
            anchor = new DesktopServerAttentionSnapshotDTO.Anchor(f.getAnchorType(), f.getAnchorId().toString());
        }

        // Enums become their names and UUIDs their string form; missing values stay null rather
        // than failing.
        DesktopServerAttentionSnapshotDTO.Target target = new DesktopServerAttentionSnapshotDTO.Target(
                f.getWorkspaceId() == null ? null : f.getWorkspaceId().toString(),
                f.getObjectType() == null ? null : f.getObjectType().name(),
                f.getObjectId() == null ? null : f.getObjectId().toString(),
                anchor
        );

        List<DesktopServerAttentionSnapshotDTO.Action> actions = defaultActions(f);

        return new DesktopServerAttentionSnapshotDTO.Card(
                f.getId() == null ? null : f.getId().toString(),
                f.getReasonType() == null ? null : f.getReasonType().name(),
                f.getVerb() == null ? null : f.getVerb().name(),
                f.getPriority() == null ? null : f.getPriority().name(),
                f.isRequiresAction(),
                f.getStatus() == null ? null : f.getStatus().name(),
                clipSnippet(f.getSnippet()),
                f.getCreatedAt(),
                f.getUpdatedAt(),
                f.getActorUserId() == null ? null : f.getActorUserId().toString(),
                target,
                actions,
                payload == null ? Map.of() : payload
        );
    }

    private static List<DesktopServerAttentionSnapshotDTO.Action> defaultActions(AttentionFact f) {
        // A fact without an id gets no actions, since every status path embeds the id.
        if (f == null || f.getId() == null) return List.of();
        String id = f.getId().toString();
        List<DesktopServerAttentionSnapshotDTO.Action> out = new ArrayList<>();

        // Canonical follow-up mapping: navigate
        out.add(new DesktopServerAttentionSnapshotDTO.Action("open", "Open", "NAVIGATE", null, null));

        // Status transitions
        out.add(new DesktopServerAttentionSnapshotDTO.Action("ack", "Ack", "STATUS", "ACKED", "/v1/attention/" + id + "/ack"));
        // Each status action's target state is the same status set by the method of this class
        // with the same verb.
        out.add(new DesktopServerAttentionSnapshotDTO.Action("resolve", "Done", "STATUS", "RESOLVED", "/v1/attention/" + id + "/resolve"));
        out.add(new DesktopServerAttentionSnapshotDTO.Action("dismiss", "Dismiss", "STATUS", "DISMISSED", "/v1/attention/" + id + "/dismiss"));
        out.add(new DesktopServerAttentionSnapshotDTO.Action("snooze", "Snooze", "STATUS", "SNOOZED", "/v1/attention/" + id + "/snooze"));

        return out;
    }

    private static String bestSummary(DesktopServerAttentionSnapshotDTO.Card c) {
        if (c == null) return null;
        if (c.snippet() != null && !c.snippet().isBlank()) {
            // 120 here against 240 for card snippets, so the pulse line is shorter than the card
            // text.
            return trim(c.snippet(), 120);
        }
        return c.reasonType();
    }

    private static String clipSnippet(String s) {
        return trim(s, 240);
    }

    /**
     * Whitespace is trimmed first, so "  hi  " becomes "hi". Text over max keeps max minus one
     * characters plus an ellipsis: a 130-character snippet with max 120 becomes 119 characters
     * plus "…", 120 in all.
     */
    private static String trim(String s, int max) {
        if (s == null) return null;
        String t = s.trim();
        // A string of only whitespace comes back empty, not null.
        if (t.isEmpty()) return t;
        if (t.length() <= max) return t;
        return t.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * A workspace baseline counts audit events after its stored chain sequence that carry a change
     * sequence. A global baseline counts events by time instead.
     */
    private long computeChangesCount(UUID workspaceId, AttentionBaseline baseline) {
        if (baseline == null || baseline.getBaselineAt() == null) return 0;
        if (workspaceId != null) {
            Long seq = baseline.getBaselineSeq();
            // A workspace baseline whose sequence is null reports zero changes rather than falling
            // back to time.
            if (seq == null) return 0L;
            return accessEventRepo.countByWorkspaceIdAndChainSeqGreaterThanAndChangeSeqIsNotNull(workspaceId, seq);
        }
        // The global baseline counts changed events by time, in the workspaces the user belongs to.
        List<UUID> workspaceIds = memberships.findAliveWorkspaceIdsForUser(baseline.getUserId());
        // Counts events in the user's listed workspaces that are strictly later than the baseline
        // time and have a non-null changeSeq.
        Specification<com.eldanix.audit.AccessEvent> changedInOwnWorkspaces = (root, query, cb) -> cb.and(
                root.get("workspaceId").in(workspaceIds),
                cb.greaterThan(root.<Instant>get("eventTime"), baseline.getBaselineAt()),
                cb.isNotNull(root.get("changeSeq")));
        return accessEventRepo.count(changedInOwnWorkspaces);
    }

    /**
     * Returns the chain sequence of the workspace's highest-sequence audit event. It returns null
     * for the global case, for a workspace with no events, and when the lookup throws.
     */
    private Long currentChainSeq(UUID workspaceId) {
        if (workspaceId == null) return null;
        try {
            return accessEventRepo
                    .findFirstByWorkspaceIdOrderByChainSeqDesc(workspaceId)
                    .map(ev -> ev.getChainSeq())
                    .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }
}
