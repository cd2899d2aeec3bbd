/*
 * Builds the desktop "now" view and records visits. now() reads the local snapshot, the legacy
 * pulse and the legacy inbox, and can also fetch a remote attention snapshot when a flag or a
 * property allows it. It then resolves the ids from both sources to names and turns the legacy and
 * remote items into inbox cards. Those cards are merged with alerts derived from the local
 * snapshot into a ranked list of limited size, and the method also overlays the remote pulse
 * counters and picks "continue" suggestions. visit() finds a workspace and then acknowledges the
 * legacy pulse, the legacy inbox and the remote feed in separate steps. Remote and resolve
 * failures are caught and written to debug maps, so they don't break the result.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.sync.attention.DesktopServerAttentionSnapshotClient;
import com.eldanix.desktop.sync.attention.DesktopServerAttentionSnapshotDTO;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
@RequiredArgsConstructor
@Slf4j
public class DesktopUxNowService {

    /**
     * normalizeLimit falls back to DEFAULT_LIMIT for a missing or non-positive limit and caps
     * larger requests at MAX_LIMIT. The same normalized value bounds the legacy inbox fetch, the
     * remote fetch and the merged inbox.
     */
    private static final int DEFAULT_LIMIT = 5;
    private static final int MAX_LIMIT = 20;

    // /desktop/ux/audit/items/{kind}/{id}
    private static final Pattern AUDIT_ENTITY_ID_IN_URL =
            Pattern.compile("/desktop/ux/audit/items/[^/]+/([0-9a-fA-F\\-]{36})");

    /**
     * uxService supplies the local snapshot, the legacy pulse and the pulse ack. resolveService
     * turns raw ids into items that carry names, and flags is one of two switches for remote
     * attention.
     */
    private final DesktopUxService uxService;
    private final DesktopUxResolveService resolveService;
    private final DesktopUxNowFlags flags;

    /**
     * Optional bean: may be absent, callers must handle its absence.
     */
    private final ObjectProvider<DesktopServerAttentionSnapshotClient> attentionClientProvider;

    /**
     * Legacy inbox.
     */
    private final DesktopUxInboxService uxInboxService;

    /**
     * Server-driven attention feature switch.
     * Enabled if either this property or flags.useServerAttentionSnapshot() is set.
     */
    @Value("${desktop.ux.attentionSnapshot.enabled:false}")
    private boolean attentionSnapshotEnabled;

    /**
     * Runs with debug off, so the returned DTO carries a null debug map.
     */
    public DesktopUxNowDTO now(String serverUrl, Integer limit) {
        return now(serverUrl, limit, Boolean.FALSE);
    }

    /**
     * visit: ACK (collapse "last seen") for multiple feeds.
     * UX is non-blocking: errors are best-effort and reported via structured debug.
     */
    public DesktopUxVisitDTO visit(String serverUrl, String workspaceIdRaw) {
        // A single timestamp is used both for the debug "at" entry and for the visit result.
        Instant at = Instant.now();

        Map<String, Object> debug = new LinkedHashMap<>();
        debug.put("at", at.toString());

        // Stays null if the explicit value is missing or invalid and the snapshot has no focus
        // workspace. In that case the remote visit is sent with a null workspace.
        UUID workspaceId = null;

        // 1) явный workspaceId
        if (workspaceIdRaw != null && !workspaceIdRaw.isBlank()) {
            try {
                // A malformed value is recorded as workspaceId.invalid rather than thrown, and
                // control falls through to the focus lookup below.
                workspaceId = UUID.fromString(workspaceIdRaw);
            } catch (IllegalArgumentException e) {
                debug.put("workspaceId.invalid", workspaceIdRaw);
            }
        }

        // 2) fallback: workspaceId из local snapshot (focus)
        if (workspaceId == null) {
            try {
                // Any exception from the snapshot is caught here. Reading the focus workspace can
                // only fill the debug map; it never aborts the visit.
                DesktopUxSnapshotDTO snap = uxService.snapshot(serverUrl);
                UUID focusWs = (snap == null || snap.focus() == null) ? null : snap.focus().workspaceId();
                if (focusWs != null) {
                    workspaceId = focusWs;
                    debug.put("workspaceId.fromFocus", focusWs.toString());
                } else {
                    debug.put("workspaceId.fromFocus", "NONE");
                }
            } catch (Exception e) {
                debug.put("workspaceId.fromFocus", "ERROR");
                debug.put("workspaceId.fromFocus.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
            }
        }

        // 3) Legacy pulse ack
        boolean pulseAcked = false;
        // Each acknowledgement runs in its own try block, so a failed pulse ack still lets the
        // inbox ack and the remote visit run. The booleans report which legacy acks succeeded.
        try {
            uxService.ackPulse(serverUrl);
            pulseAcked = true;
        } catch (Exception e) {
            debug.put("legacy.pulseAck", "ERROR");
            debug.put("legacy.pulseAck.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
        }

        // 4) Legacy inbox ack
        boolean inboxAcked = false;
        try {
            uxInboxService.ack(serverUrl, null);
            inboxAcked = true;
        } catch (Exception e) {
            debug.put("legacy.inboxAck", "ERROR");
            debug.put("legacy.inboxAck.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
        }

        // 5) Remote visit
        DesktopUxVisitDTO.Remote remote;
        // getIfAvailable returns null when no client bean exists. The remote outcome then becomes
        // one of three status strings: NO_CLIENT_BEAN, OK, or ERROR together with a shortened
        // exception message.
        DesktopServerAttentionSnapshotClient client = attentionClientProvider.getIfAvailable();
        if (client == null) {
            remote = new DesktopUxVisitDTO.Remote("NO_CLIENT_BEAN", null);
        } else {
            try {
                client.visit(serverUrl, workspaceId);
                remote = new DesktopUxVisitDTO.Remote("OK", null);
            } catch (Exception e) {
                remote = new DesktopUxVisitDTO.Remote("ERROR", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
            }
        }

        // Unlike now(), the debug map here is always present and never null, whatever the outcome
        // of the steps above.
        return new DesktopUxVisitDTO(
                serverUrl,
                at,
                pulseAcked,
                inboxAcked,
                remote,
                debug
        );
    }

    /**
     * Order matters. Resolving needs both the legacy inbox and the remote snapshot. Presenting
     * needs the resolved names, and merging the pulse needs the count of dropped remote cards.
     * "Continue" is derived from the merged inbox, so it reflects the final ranking and the limit.
     */
    public DesktopUxNowDTO now(String serverUrl, Integer limit, Boolean debug) {
        Instant at = Instant.now();
        // Example: a limit of null, 0 or -3 becomes 5, 50 becomes 20, and 7 stays 7.
        int lim = normalizeLimit(limit);

        // Debug collection is on only for Boolean.TRUE; null and FALSE both leave dbg null, which
        // makes every dbgPut call below a no-op.
        Map<String, Object> dbg = Boolean.TRUE.equals(debug) ? new LinkedHashMap<>() : null;
        dbgPut(dbg, "nowAt", at.toString());
        dbgPut(dbg, "limit", lim);

        // These two calls and the legacy inbox fetch below are not wrapped in try blocks, so an
        // exception from them leaves now(). Only the remote fetch and the resolve step are
        // guarded.
        DesktopUxSnapshotDTO snapshot = uxService.snapshot(serverUrl);
        DesktopUxPulseDTO pulse = uxService.pulse(serverUrl);

        // fetch legacy inbox for safe fallback/merge
        DesktopUxInboxDTO legacyInbox = uxInboxService.inbox(serverUrl, lim);

        // The focus workspace scopes the remote fetch. When there is no snapshot or no focus, the
        // fetch is made with a null workspace.
        UUID focusWorkspaceId = (snapshot == null || snapshot.focus() == null) ? null : snapshot.focus().workspaceId();
        dbgPut(dbg, "focus.workspaceId", focusWorkspaceId == null ? null : focusWorkspaceId.toString());

        // Local alerts from desktop snapshot (connectivity/sync/SSE/downloads).
        List<DesktopUxInboxDTO.InboxCard> localAlerts = localAlertsFromSnapshot(serverUrl, snapshot, at);

        // Optionally fetch remote server snapshot (feature flag).
        DesktopServerAttentionSnapshotDTO remoteSnapshot = null;
        boolean useRemoteAttention = isRemoteAttentionEnabled();
        dbgPut(dbg, "remoteAttention.enabled", useRemoteAttention);

        if (useRemoteAttention) {
            // The client bean is looked up on each call and only when remote attention is enabled.
            // Without a bean, the remote snapshot stays null and only local and legacy data are
            // used.
            DesktopServerAttentionSnapshotClient client = attentionClientProvider.getIfAvailable();

            if (client == null) {
                // Client bean may be absent — then we must not break UX.
                dbgPut(dbg, "remoteAttention.state", "NO_CLIENT_BEAN");
            } else {
                try {
                    // fetch must be non-blocking above: exceptions here fall back to no remote snapshot.
                    dbgPut(dbg, "remoteAttention.workspaceId", focusWorkspaceId == null ? null : focusWorkspaceId.toString());

                    // The fetch may return null. The debug counts below treat a null snapshot or
                    // null lists as 0, and the presenters return empty results for it.
                    remoteSnapshot = client.fetch(serverUrl, focusWorkspaceId, null, lim);

                    dbgPut(dbg, "remoteAttention.state", "OK");
                    // Only the counts are logged, not the cards themselves, so the debug map stays
                    // small.
                    dbgPut(dbg, "remoteAttention.inboxActionCount", remoteSnapshot == null || remoteSnapshot.inboxAction() == null ? 0 : remoteSnapshot.inboxAction().size());
                    dbgPut(dbg, "remoteAttention.inboxInfoCount", remoteSnapshot == null || remoteSnapshot.inboxInfo() == null ? 0 : remoteSnapshot.inboxInfo().size());
                } catch (Exception e) {
                    dbgPut(dbg, "remoteAttention.state", "ERROR");
                    dbgPut(dbg, "remoteAttention.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
                    log.warn("Failed to fetch remote attention snapshot (fallback to legacy). serverUrl={}", serverUrl, e);
                    remoteSnapshot = null;
                }
            }
        }

        // Resolve ids from BOTH legacy and remote (ids can overlap).
        DesktopUxResolveDTO resolved = null;
        try {
            // The insertion-ordered set removes ids that appear in both sources, so an overlapping
            // id is sent once. If resolving throws, resolved stays null and the presenters fall
            // back to text without names.
            Set<String> idsToResolve = collectResolveIds(legacyInbox, remoteSnapshot);
            resolved = resolveService.resolve(new DesktopUxResolveRequestDTO(serverUrl, new ArrayList<>(idsToResolve)));
            // The id count is recorded only after resolve succeeds; on failure the debug map gets
            // resolve.state ERROR instead.
            dbgPut(dbg, "resolve.ids", idsToResolve.size());
        } catch (Exception e) {
            dbgPut(dbg, "resolve.state", "ERROR");
            dbgPut(dbg, "resolve.error", e.getClass().getSimpleName() + ": " + safeMsg(e.getMessage()));
            log.warn("Failed to resolve UX ids. serverUrl={}", serverUrl, e);
        }

        // Present legacy cards through presenter.
        List<DesktopUxInboxDTO.InboxCard> legacyPresented =
                DesktopUxLegacyCardPresenter.present(legacyInbox == null ? List.of() : legacyInbox.cards(), resolved);

        // Present remote inboxAction cards (if any).
        RemotePresentResult remotePresented = presentRemoteAttention(serverUrl, remoteSnapshot, resolved);
        if (remotePresented != null) {
            // The dropped count covers only inboxAction cards. It is the same value that
            // mergePulse later subtracts from the remote needAttention counter.
            dbgPut(dbg, "remoteAttention.droppedNoEvidence", remotePresented.droppedNoEvidence);
        }
        List<DesktopUxInboxDTO.InboxCard> remoteCards = remotePresented == null ? List.of() : remotePresented.cards;

        // Present remote inboxInfo cards (if any)
        RemotePresentResult remoteInfoPresented = presentRemoteInfo(serverUrl, remoteSnapshot, resolved);
        List<DesktopUxInboxDTO.InboxCard> remoteInfoCards = remoteInfoPresented == null ? List.of() : remoteInfoPresented.cards;

        // Informational remote cards form a separate inbox. They never enter mergeInboxCards, so
        // they don't compete with local or action cards for the limited slots.
        DesktopUxInboxDTO inboxInfo = new DesktopUxInboxDTO(serverUrl, at, lim, remoteInfoCards);

        // Merge local + legacy + remote.
        List<DesktopUxInboxDTO.InboxCard> mergedCards = mergeInboxCards(localAlerts, legacyPresented, remoteCards, lim);

        // The merged list holds at most lim cards. Local blockers come first, then non-local
        // blockers, then other local alerts, then the rest.
        DesktopUxInboxDTO mergedInbox = new DesktopUxInboxDTO(serverUrl, at, lim, mergedCards);

        // Pulse: if remote exists, overlay pulse counters.
        pulse = mergePulse(serverUrl, at, pulse, remoteSnapshot, remotePresented, dbg);

        // Continue: derive from merged inbox.
        DesktopUxNowDTO.ContinueDTO cont = deriveContinue(at, mergedInbox.cards());

        // resolved is null when resolving failed, and dbg is null unless debug was requested.
        return new DesktopUxNowDTO(
                serverUrl,
                at,
                snapshot,
                pulse,
                mergedInbox,
                inboxInfo,
                cont,
                resolved,
                dbg
        );
    }

    /**
     * Remote attention is enabled if either the flag bean or the property is set. A null flags
     * bean counts as off and doesn't disable the property.
     */
    private boolean isRemoteAttentionEnabled() {
        // Enabled by NowFlags or by the property.
        boolean fromFlags = flags != null && flags.useServerAttentionSnapshot();
        return fromFlags || attentionSnapshotEnabled;
    }

    /**
     * A null or non-positive limit means the default of 5. Anything larger than 20 is capped at
     * 20.
     */
    private static int normalizeLimit(Integer limit) {
        if (limit == null || limit <= 0) return DEFAULT_LIMIT;
        return Math.min(limit, MAX_LIMIT);
    }

    /**
     * Lets callers write debug entries without checking first; they are dropped when debug is off.
     */
    private static void dbgPut(Map<String, Object> dbg, String key, Object value) {
        if (dbg == null) return;
        dbg.put(key, value);
    }

    /**
     * Merge strategy:
     * - local blockers (ERROR/WARN) first
     * - then non-local blockers
     * - then other local alerts
     * - then the rest
     * within each group: severity desc, then card type weight desc, then eventAt desc
     */
    private static List<DesktopUxInboxDTO.InboxCard> mergeInboxCards(
            List<DesktopUxInboxDTO.InboxCard> localAlerts,
            List<DesktopUxInboxDTO.InboxCard> legacyCards,
            List<DesktopUxInboxDTO.InboxCard> remoteCards,
            int limit
    ) {
        // The order of concatenation decides which card wins during dedup. Local cards beat legacy
        // cards, and legacy cards beat remote cards with the same id.
        List<DesktopUxInboxDTO.InboxCard> all = new ArrayList<>();
        if (localAlerts != null) all.addAll(localAlerts);
        if (legacyCards != null) all.addAll(legacyCards);
        if (remoteCards != null) all.addAll(remoteCards);

        // dedup by id (keep first occurrence)
        LinkedHashMap<String, DesktopUxInboxDTO.InboxCard> dedup = new LinkedHashMap<>();
        for (DesktopUxInboxDTO.InboxCard c : all) {
            if (c == null) continue;
            // A card with a null or blank id gets a random key, so such cards are never collapsed
            // into one another.
            String key = (c.id() == null || c.id().isBlank()) ? UUID.randomUUID().toString() : c.id();
            dedup.putIfAbsent(key, c);
        }

        List<DesktopUxInboxDTO.InboxCard> cards = new ArrayList<>(dedup.values());

        // categorize
        List<DesktopUxInboxDTO.InboxCard> localBlockers = new ArrayList<>();
        List<DesktopUxInboxDTO.InboxCard> remoteBlockers = new ArrayList<>();
        List<DesktopUxInboxDTO.InboxCard> localInfo = new ArrayList<>();
        List<DesktopUxInboxDTO.InboxCard> rest = new ArrayList<>();

        // "Blocker" means ERROR or WARN, after trimming and upper-casing. "Local" means a type
        // starting with LOCAL_. Legacy and remote cards therefore share the non-local groups.
        for (DesktopUxInboxDTO.InboxCard c : cards) {
            boolean isLocal = isLocalAlert(c);
            String sev = norm(c.severity());
            boolean isBlocker = "ERROR".equals(sev) || "WARN".equals(sev);

            if (isLocal && isBlocker) localBlockers.add(c);
            else if (!isLocal && isBlocker) remoteBlockers.add(c);
            else if (isLocal) localInfo.add(c);
            else rest.add(c);
        }

        // Higher severity weight comes first, then the higher weight for the card type, then the
        // newer eventAt. A null eventAt maps to EPOCH, so it sorts last among cards that otherwise
        // tie.
        Comparator<DesktopUxInboxDTO.InboxCard> bySeverityThenTime =
                Comparator.comparingInt((DesktopUxInboxDTO.InboxCard c) -> severityWeight(c.severity())).reversed()
                        .thenComparing(Comparator.comparingInt((DesktopUxInboxDTO.InboxCard c) -> DesktopUxNowMappingTable.baseWeightForCardType(c.type())).reversed())
                        .thenComparing(c -> safeInstant(c.eventAt()), Comparator.reverseOrder());

        localBlockers.sort(bySeverityThenTime);
        remoteBlockers.sort(bySeverityThenTime);
        localInfo.sort(bySeverityThenTime);
        rest.sort(bySeverityThenTime);

        // Example with a limit of 5, 2 local blockers and 4 remote blockers: both local blockers
        // are added, then 3 remote blockers fill the list, and the local info cards and the rest
        // are never reached.
        List<DesktopUxInboxDTO.InboxCard> out = new ArrayList<>(limit);
        appendUpTo(out, localBlockers, limit);
        appendUpTo(out, remoteBlockers, limit);
        appendUpTo(out, localInfo, limit);
        appendUpTo(out, rest, limit);
        return out;
    }

    private static void appendUpTo(List<DesktopUxInboxDTO.InboxCard> out, List<DesktopUxInboxDTO.InboxCard> src, int limit) {
        // Once the list is full, the later groups add nothing. Each append also stops the moment
        // the limit is reached.
        if (out.size() >= limit) return;
        for (DesktopUxInboxDTO.InboxCard c : src) {
            out.add(c);
            if (out.size() >= limit) return;
        }
    }

    private static boolean isLocalAlert(DesktopUxInboxDTO.InboxCard c) {
        // Every card built by localCard has a LOCAL_ type. Remote cards get REMOTE_ or
        // REMOTE_INFO_ types, so they are always classified as non-local.
        return c != null && c.type() != null && c.type().startsWith("LOCAL_");
    }

    private static int severityWeight(String severity) {
        // After normalization, INFO, blank, null and unknown severities all weigh 50 and tie with
        // each other.
        return switch (norm(severity)) {
            case "ERROR" -> 100;
            case "WARN" -> 80;
            default -> 50;
        };
    }

    private static Instant safeInstant(Instant ts) {
        return ts == null ? Instant.EPOCH : ts;
    }

    private static String norm(String s) {
        // Maps null to an empty string, which keeps the switch statements and equals checks free
        // of null checks.
        return s == null ? "" : s.trim().toUpperCase(java.util.Locale.ROOT);
    }

    private static String safeMsg(String s) {
        if (s == null) return "";
        String t = s.trim();
        // Example: a 300-character message becomes its first 277 characters plus "...", which is
        // 280 in total. Shorter messages are only trimmed.
        return t.length() > 280 ? t.substring(0, 277) + "..." : t;
    }

    // =========================
    // Local alerts (desktop-local)
    // =========================

    private static List<DesktopUxInboxDTO.InboxCard> localAlertsFromSnapshot(String serverUrl, DesktopUxSnapshotDTO snap, Instant at) {
        // Without a snapshot there is nothing to check, so there are no local alerts.
        if (snap == null) return List.of();

        List<DesktopUxInboxDTO.InboxCard> out = new ArrayList<>();

        if (snap.connectivity() != null) {
            // A down local service produces an ERROR card, and in that case server reachability is
            // not checked. The server-down WARN card appears only while the local side is up.
            if (!snap.connectivity().localUp()) {
                out.add(localCard(
                        "LOCAL_CONNECTIVITY_LOCAL_DOWN",
                        "ERROR",
                        "Локальный сервис недоступен",
                        "Похоже, desktop-local не отвечает. Проверь, запущен ли процесс.",
                        at,
                        serverUrl
                ));
            } else if (DesktopServerReachability.isDefinitelyOffline(snap.connectivity().serverUp())) {
                out.add(localCard(
                        "LOCAL_CONNECTIVITY_SERVER_DOWN",
                        "WARN",
                        "Нет связи с сервером",
                        "Сеть недоступна или сервер не отвечает. Изменения сохраняются локально.",
                        at,
                        serverUrl
                ));
            }
        }

        // Either a recorded error time or at least one consecutive failure is enough for the sync
        // card.
        if (snap.sync() != null && (snap.sync().lastErrorAt() != null || snap.sync().consecutiveFailures() > 0)) {
            // The snapshot's own error text is shown when present. Otherwise a generic hint is
            // used.
            String msg = (snap.sync().lastErrorMessage() == null || snap.sync().lastErrorMessage().isBlank())
                    ? "Синхронизация не проходит. Открой детали и попробуй повторить."
                    : snap.sync().lastErrorMessage();

            out.add(localCard(
                    "LOCAL_SYNC_ERROR",
                    "ERROR",
                    "Проблема синхронизации",
                    msg,
                    at,
                    serverUrl
            ));
        }

        if (snap.sse() != null) {
            String state = snap.sse().state();
            // A null state raises no card. Any non-null state other than CONNECTED, compared
            // without regard to case, raises a WARN.
            if (state != null && !state.equalsIgnoreCase("CONNECTED")) {
                out.add(localCard(
                        "LOCAL_SSE",
                        "WARN",
                        "Поток обновлений не подключён",
                        "Live-сокет не в состоянии CONNECTED. Возможны задержки обновлений.",
                        at,
                        serverUrl
                ));
            }
        }

        if (snap.downloads() != null) {
            // One card covers any positive number of failed downloads; the count itself is not
            // shown.
            int err = snap.downloads().error();
            if (err > 0) {
                out.add(localCard(
                        "LOCAL_DOWNLOAD_ERRORS",
                        "ERROR",
                        "Есть ошибки скачивания",
                        "Некоторые файлы не скачались. Открой Downloads и посмотри причины.",
                        at,
                        serverUrl
                ));
            }
        }

        // The cards are returned in check order: connectivity, sync, SSE, downloads.
        // mergeInboxCards re-sorts them anyway.
        return out;
    }

    private static DesktopUxInboxDTO.InboxCard localCard(
            String type,
            String severity,
            String title,
            String message,
            Instant eventAt,
            String serverUrl
    ) {
        // Every local card carries the snapshot action, so deriveContinue always treats local
        // cards as having a usable action.
        DesktopUxInboxDTO.Action action = emptyInboxActionFromSnapshot(serverUrl);
        // The id is "local:" plus the type, so two alerts of the same type would share an id and
        // dedup would keep only the first.
        return new DesktopUxInboxDTO.InboxCard(
                "local:" + type,
                type,
                severity,
                title,
                message,
                eventAt,
                null,
                null,
                null,
                action,
                List.of(),
                Map.of("kind", "LOCAL")
        );
    }

    // =========================
    // Pulse merge (legacy + remote overlay)
    // =========================

    private static DesktopUxPulseDTO mergePulse(
            String serverUrl,
            Instant at,
            DesktopUxPulseDTO legacyPulse,
            DesktopServerAttentionSnapshotDTO remoteSnapshot,
            RemotePresentResult remotePresented,
            Map<String, Object> dbg
    ) {
        // With no legacy pulse, a zeroed pulse with trust state UNKNOWN becomes the base, so the
        // remote overlay still has defaults for its fields.
        DesktopUxPulseDTO base = (legacyPulse != null)
                ? legacyPulse
                : new DesktopUxPulseDTO(serverUrl, null, at, 0L, 0L, 0, 0L, 0, 0, false, "UNKNOWN", "");

        // Without a remote pulse, the legacy pulse or the zeroed default is returned unchanged.
        if (remoteSnapshot == null || remoteSnapshot.pulse() == null) {
            dbgPut(dbg, "pulse.source", "LEGACY");
            return base;
        }

        DesktopServerAttentionSnapshotDTO.Pulse rp = remoteSnapshot.pulse();

        // Remote mapping:
        // - changesCount => changes
        // - needAttentionCount => needAttention
        long changes = rp.changesCount();
        long needAttention = rp.needAttentionCount();

        // Important: if we dropped RISK_INSIGHT cards without evidence, they must NOT inflate the counter.
        int droppedNoEvidence = remotePresented == null ? 0 : remotePresented.droppedNoEvidence;
        // Example: remote needAttention 4 with 1 dropped RISK_INSIGHT card gives 3. The max with 0
        // keeps the counter from going negative if more cards were dropped than the server
        // counted.
        if (droppedNoEvidence > 0) {
            needAttention = Math.max(0L, needAttention - droppedNoEvidence);
            dbgPut(dbg, "pulse.remote.droppedNoEvidence", droppedNoEvidence);
        }

        // Baseline: use remote.since if provided, else legacy baseline.
        Instant baselineAt = (rp.since() != null) ? rp.since() : base.baselineAt();

        // The message is rebuilt from the adjusted counters, so it matches the needAttention value
        // returned below rather than the raw remote one.
        String message = buildPulseMessage(changes, needAttention, rp.lastFactSummary());

        dbgPut(dbg, "pulse.source", "REMOTE_ATTENTION");

        // Only the baseline, the time, the two counters and the message come from the remote side.
        // The workspace, badge, approval, download, sync and trust fields are kept from the base
        // pulse.
        return new DesktopUxPulseDTO(
                serverUrl,
                baselineAt,
                at,
                changes,
                needAttention,
                base.changedWorkspaces(),
                base.dirtyBadgeDelta(),
                base.approvalsPending(),
                base.downloadErrors(),
                base.syncError(),
                base.trustState(),
                message
        );
    }

    private static String buildPulseMessage(long changes, long needAttention, String lastFactSummary) {
        // Example: 12 changes and 3 needing attention give "Since last check: 12 changes · 3 need
        // attention". A non-blank fact summary is appended after another " · ".
        String base = "Since last check: " + changes + " changes · " + needAttention + " need attention";
        if (lastFactSummary == null || lastFactSummary.isBlank()) return base;
        return base + " · " + lastFactSummary;
    }


    private static String resolveWorkspaceName(Map<String, DesktopUxResolveDTO.Item> idx, UUID workspaceId) {
        // The lookup uses the UUID's string form as the rawId key. Null means the workspace was
        // not resolved.
        if (workspaceId == null) return null;
        DesktopUxResolveDTO.Item it = idx.get(workspaceId.toString());
        return it == null ? null : it.name();
    }

    private static Set<String> collectResolveIds(
            DesktopUxInboxDTO legacyInbox,
            DesktopServerAttentionSnapshotDTO remoteSnapshot
    ) {
        // The insertion-ordered set keeps the legacy ids ahead of the remote ones and drops
        // duplicates.
        LinkedHashSet<String> ids = new LinkedHashSet<>();

        // legacy cards ids (best-effort)
        if (legacyInbox != null && legacyInbox.cards() != null) {
            for (DesktopUxInboxDTO.InboxCard c : legacyInbox.cards()) {
                if (c == null) continue;

                // collect workspace id
                if (c.workspaceId() != null) {
                    ids.add(c.workspaceId().toString());
                }

                if (c.attachmentId() != null) {
                    ids.add(c.attachmentId().toString());
                }

                // Best-effort: extract audit entity id from the action URL.
                if (c.primaryAction() != null && c.primaryAction().url() != null) {
                    // find() matches anywhere in the URL, for example in a path with a prefix or
                    // query. It requires exactly 36 hex or dash characters after
                    // /desktop/ux/audit/items/<kind>/ and adds that group as the id.
                    Matcher m = AUDIT_ENTITY_ID_IN_URL.matcher(c.primaryAction().url());
                    if (m.find()) {
                        ids.add(m.group(1));
                    }
                }
            }
        }

        // remote ids
        if (remoteSnapshot != null) {
            addRemoteResolveIds(ids, remoteSnapshot.inboxAction());
            addRemoteResolveIds(ids, remoteSnapshot.inboxInfo());
        }

        return ids;
    }

    private static void addRemoteResolveIds(Set<String> ids, List<DesktopServerAttentionSnapshotDTO.Card> cards) {
        // A null or empty card list adds nothing. Null cards are skipped in the overload below.
        if (ids == null || cards == null || cards.isEmpty()) return;
        for (DesktopServerAttentionSnapshotDTO.Card c : cards) {
            addRemoteResolveIds(ids, c);
        }
    }

    private static void addRemoteResolveIds(Set<String> ids, DesktopServerAttentionSnapshotDTO.Card f) {
        if (ids == null || f == null) return;
        DesktopServerAttentionSnapshotDTO.Target t = f.target();
        if (t == null) return;

        // Workspace, object and anchor ids are added as raw strings if they are non-blank. They
        // are not checked to be UUIDs, so the resolver may receive ids in other formats.
        if (t.workspaceId() != null && !t.workspaceId().isBlank()) ids.add(t.workspaceId());
        if (t.objectId() != null && !t.objectId().isBlank()) ids.add(t.objectId());

        DesktopServerAttentionSnapshotDTO.Anchor a = t.anchor();
        if (a != null && a.id() != null && !a.id().isBlank()) ids.add(a.id());
    }

    // =========================
    // Remote attention presentation
    // =========================

    private record RemotePresentResult(
            List<DesktopUxInboxDTO.InboxCard> cards,
            int droppedNoEvidence
    ) {
    }

    /**
     * When several items share a rawId, the first one is kept. Items without a rawId can't be
     * looked up and are left out.
     */
    private static Map<String, DesktopUxResolveDTO.Item> indexResolveByRawId(DesktopUxResolveDTO resolved) {
        if (resolved == null || resolved.items() == null) return Map.of();
        LinkedHashMap<String, DesktopUxResolveDTO.Item> idx = new LinkedHashMap<>();
        for (DesktopUxResolveDTO.Item it : resolved.items()) {
            if (it == null) continue;
            String rawId = it.rawId();
            if (rawId != null && !rawId.isBlank()) idx.putIfAbsent(rawId, it);
        }
        return idx;
    }

    private static RemotePresentResult presentRemoteAttention(String serverUrl, DesktopServerAttentionSnapshotDTO remoteSnapshot, DesktopUxResolveDTO resolved) {
        // With no action cards, the result is empty with a dropped count of 0, so callers never
        // receive a null result.
        if (remoteSnapshot == null || remoteSnapshot.inboxAction() == null || remoteSnapshot.inboxAction().isEmpty()) {
            return new RemotePresentResult(List.of(), 0);
        }

        Map<String, DesktopUxResolveDTO.Item> idx = indexResolveByRawId(resolved);

        List<DesktopUxInboxDTO.InboxCard> out = new ArrayList<>();
        int droppedNoEvidence = 0;

        for (DesktopServerAttentionSnapshotDTO.Card f : remoteSnapshot.inboxAction()) {
            if (f == null) continue;

            // Skip cards explicitly marked as not requiring action.
            if (f.requiresAction() != null && f.requiresAction() == false) continue;

            // === Evidence-First ===
            // RISK_INSIGHT without payload.evidence MUST NOT be shown.
            if ("RISK_INSIGHT".equalsIgnoreCase(f.reasonType()) && !hasEvidence(f.payload())) {
                // Cards with requiresAction set to false are skipped above without counting. Only
                // RISK_INSIGHT cards without evidence add to this counter, which mergePulse later
                // subtracts.
                droppedNoEvidence++;
                continue;
            }

            DesktopServerAttentionSnapshotDTO.Target t = f.target();
            // A missing or malformed workspace id gives null. The card then has no workspace, and
            // the title and message carry no workspace name.
            UUID wsId = safeUuid(t == null ? null : t.workspaceId());
            String wsName = wsId == null ? null : resolveWorkspaceName(idx, wsId);

            String title = remoteTitle(f, wsName);
            String message = remoteMessage(f, wsName);

            // HIGH priority becomes WARN, which puts the card among the non-local blockers during
            // merge. Every other priority becomes INFO.
            String severity = remoteSeverity(f);

            // Exactly one primary action (or fallback)
            DesktopUxInboxDTO.Action primary = primaryActionFromServerCard(serverUrl, f);
            // With no usable NAVIGATE action, the card falls back to the snapshot link, so it
            // always has a primary action.
            if (primary == null) primary = emptyInboxActionFromSnapshot(serverUrl);

            List<DesktopUxInboxDTO.Action> secondary = secondaryActionsFromServerCard(serverUrl, f);

            // structured debug for every remote card
            Map<String, Object> dbg = new LinkedHashMap<>();
            // This per-card debug map is filled whatever debug flag now() was called with.
            dbg.put("kind", "REMOTE");
            dbg.put("reasonType", f.reasonType());
            dbg.put("verb", f.verb());
            dbg.put("status", f.status());
            dbg.put("priority", f.priority());
            dbg.put("requiresAction", f.requiresAction());
            if (t != null) {
                dbg.put("target.workspaceId", t.workspaceId());
                dbg.put("target.objectType", t.objectType());
                dbg.put("target.objectId", t.objectId());
                if (t.anchor() != null) {
                    dbg.put("target.anchor.type", t.anchor().type());
                    dbg.put("target.anchor.id", t.anchor().id());
                }
            }
            dbg.put("createdAt", f.createdAt());
            dbg.put("updatedAt", f.updatedAt());

            // A card without an id gets a random one, so it is never deduplicated. A null reason
            // type gives the type REMOTE_ATTENTION.
            out.add(new DesktopUxInboxDTO.InboxCard(
                    f.id() == null ? ("remote:" + UUID.randomUUID()) : f.id(),
                    "REMOTE_" + (f.reasonType() == null ? "ATTENTION" : f.reasonType()),
                    severity,
                    title,
                    message,
                    (f.updatedAt() != null) ? f.updatedAt() : f.createdAt(),
                    null,
                    null,
                    wsId,
                    primary,
                    secondary,
                    dbg
            ));
        }

        return new RemotePresentResult(out, droppedNoEvidence);
    }

    private static RemotePresentResult presentRemoteInfo(String serverUrl, DesktopServerAttentionSnapshotDTO remoteSnapshot, DesktopUxResolveDTO resolved) {
        // Mirrors presentRemoteAttention for informational cards, but skips no cards because of
        // requiresAction.
        if (remoteSnapshot == null || remoteSnapshot.inboxInfo() == null || remoteSnapshot.inboxInfo().isEmpty()) {
            return new RemotePresentResult(List.of(), 0);
        }

        Map<String, DesktopUxResolveDTO.Item> idx = indexResolveByRawId(resolved);

        List<DesktopUxInboxDTO.InboxCard> out = new ArrayList<>();
        int droppedNoEvidence = 0;

        for (DesktopServerAttentionSnapshotDTO.Card f : remoteSnapshot.inboxInfo()) {
            if (f == null) continue;

            // Evidence-First gate for informational RISK_INSIGHT too.
            if ("RISK_INSIGHT".equalsIgnoreCase(f.reasonType()) && !hasEvidence(f.payload())) {
                // Informational cards are counted the same way as action cards.
                droppedNoEvidence++;
                continue;
            }

            DesktopServerAttentionSnapshotDTO.Target t = f.target();
            UUID wsId = safeUuid(t == null ? null : t.workspaceId());
            String wsName = wsId == null ? null : resolveWorkspaceName(idx, wsId);

            String title = remoteTitle(f, wsName);
            String message = remoteMessage(f, wsName);

            DesktopUxInboxDTO.Action primary = primaryActionFromServerCard(serverUrl, f);
            if (primary == null) primary = emptyInboxActionFromSnapshot(serverUrl);

            List<DesktopUxInboxDTO.Action> secondary = secondaryActionsFromServerCard(serverUrl, f);

            Map<String, Object> dbg = new LinkedHashMap<>();
            dbg.put("kind", "REMOTE");
            dbg.put("info", true);
            dbg.put("reasonType", f.reasonType());
            dbg.put("verb", f.verb());
            dbg.put("status", f.status());
            dbg.put("priority", f.priority());
            dbg.put("requiresAction", f.requiresAction());
            if (t != null) {
                dbg.put("target.workspaceId", t.workspaceId());
                dbg.put("target.objectType", t.objectType());
                dbg.put("target.objectId", t.objectId());
                if (t.anchor() != null) {
                    dbg.put("target.anchor.type", t.anchor().type());
                    dbg.put("target.anchor.id", t.anchor().id());
                }
            }
            dbg.put("createdAt", f.createdAt());
            dbg.put("updatedAt", f.updatedAt());

            // The severity is always INFO, and the ids and types use the remoteInfo: and
            // REMOTE_INFO_ prefixes to set them apart from action cards.
            out.add(new DesktopUxInboxDTO.InboxCard(
                    f.id() == null ? ("remoteInfo:" + UUID.randomUUID()) : f.id(),
                    "REMOTE_INFO_" + (f.reasonType() == null ? "ATTENTION" : f.reasonType()),
                    "INFO",
                    title,
                    message,
                    (f.updatedAt() != null) ? f.updatedAt() : f.createdAt(),
                    null,
                    null,
                    wsId,
                    primary,
                    secondary,
                    dbg
            ));
        }

        return new RemotePresentResult(out, droppedNoEvidence);
    }

    private static DesktopUxInboxDTO.Action emptyInboxActionFromSnapshot(String serverUrl) {
        // This fallback action points to the local snapshot endpoint for the same server, with
        // serverUrl escaped by urlEncode.
        return new DesktopUxInboxDTO.Action(
                "view_snapshot",
                "Подробнее",
                "GET",
                "/desktop/ux/snapshot?serverUrl=" + urlEncode(serverUrl)
        );
    }

    private static DesktopUxInboxDTO.Action primaryActionFromServerCard(String serverUrl, DesktopServerAttentionSnapshotDTO.Card f) {
        // The first action that maps successfully, a NAVIGATE with a non-blank href, becomes the
        // primary one. Later NAVIGATE actions are ignored.
        if (f == null || f.actions() == null || f.actions().isEmpty()) return null;
        for (DesktopServerAttentionSnapshotDTO.Action a : f.actions()) {
            DesktopUxInboxDTO.Action mapped = asPrimaryAction(a, f, serverUrl);
            if (mapped != null) return mapped;
        }
        return null;
    }

    private static List<DesktopUxInboxDTO.Action> secondaryActionsFromServerCard(String serverUrl, DesktopServerAttentionSnapshotDTO.Card f) {
        // Every STATUS action with a known target maps to a secondary action. NAVIGATE and other
        // kinds are left out here.
        if (f == null || f.actions() == null || f.actions().isEmpty()) return List.of();

        List<DesktopUxInboxDTO.Action> out = new ArrayList<>();
        for (DesktopServerAttentionSnapshotDTO.Action a : f.actions()) {
            DesktopUxInboxDTO.Action mapped = asSecondaryAction(a, f, serverUrl);
            if (mapped != null) out.add(mapped);
        }
        return out;
    }

    private static DesktopUxInboxDTO.Action asPrimaryAction(DesktopServerAttentionSnapshotDTO.Action a, DesktopServerAttentionSnapshotDTO.Card f, String serverUrl) {
        if (a == null) return null;

        String kind = norm(a.kind());
        // The kind is compared after trimming and upper-casing, so "navigate" also qualifies.
        if (!"NAVIGATE".equals(kind)) return null;

        if (a.href() == null || a.href().isBlank()) return null;

        // Navigate to the server-provided href.
        return new DesktopUxInboxDTO.Action(
                a.id() == null ? "open" : a.id(),
                (a.label() == null || a.label().isBlank()) ? "Открыть" : a.label(),
                "GET",
                a.href()
        );
    }

    private static DesktopUxInboxDTO.Action asSecondaryAction(DesktopServerAttentionSnapshotDTO.Action a, DesktopServerAttentionSnapshotDTO.Card f, String serverUrl) {
        if (a == null) return null;

        String kind = norm(a.kind());
        if (!"STATUS".equals(kind)) return null;

        String to = norm(a.to());
        // Only these four target statuses are supported, and each maps to the verb used in the
        // local path. Any other target drops the action.
        String verb = switch (to) {
            case "ACKED" -> "ack";
            case "RESOLVED" -> "resolve";
            case "DISMISSED" -> "dismiss";
            case "SNOOZED" -> "snooze";
            default -> null;
        };
        if (verb == null) return null;

        String factId = (f == null) ? null : f.id();
        // The card id is part of the action URL, so without one no status action can be built.
        if (factId == null || factId.isBlank()) return null;

        return new DesktopUxInboxDTO.Action(
                a.id() == null ? verb : a.id(),
                (a.label() == null || a.label().isBlank()) ? verb : a.label(),
                "POST",
                "/desktop/ux/attention/" + factId + "/" + verb + "?serverUrl=" + urlEncode(serverUrl)
        );
    }

    private static boolean hasEvidence(Map<String, Object> payload) {
        // Evidence must be present and non-empty. A blank string, an empty collection or an empty
        // map counts as no evidence.
        if (payload == null || payload.isEmpty()) return false;
        Object ev = payload.get("evidence");
        if (ev == null) return false;

        if (ev instanceof String s) return !s.isBlank();
        if (ev instanceof Collection<?> c) return !c.isEmpty();
        if (ev instanceof Map<?, ?> m) return !m.isEmpty();

        // Any other non-null value, such as a number or a boolean, counts as evidence.
        return true;
    }

    private static String remoteTitle(DesktopServerAttentionSnapshotDTO.Card f, String wsName) {
        String verb = norm(f.verb());
        String reason = norm(f.reasonType());

        // A known reason type decides the title before the verb is looked at. The verb is used
        // only for other reasons, and "Требует внимания" covers a blank or unknown verb.
        String base = reason.equals("INVITED") ? "Принять приглашение"
                : reason.equals("MENTION") ? "Проверить упоминание"
                : reason.equals("ASSIGNED") ? "Начать задачу"
                : reason.equals("ACL_CHANGED") ? "Проверить доступ"
                : reason.equals("RISK_INSIGHT") ? "Проверить риск"
                : (verb.isBlank() ? "Требует внимания" : switch (verb) {
            case "RESPOND" -> "Ответить";
            case "CONTINUE" -> "Продолжить";
            case "START" -> "Начать";
            case "DECIDE" -> "Принять решение";
            case "REVIEW" -> "Проверить";
            default -> "Требует внимания";
        });

        // A resolved workspace name is appended in «» quotes, for example base + " в «Docs»".
        if (wsName != null && !wsName.isBlank()) return base + " в «" + wsName + "»";
        return base;
    }

    private static String remoteMessage(DesktopServerAttentionSnapshotDTO.Card f, String wsName) {
        // The server snippet takes priority. Otherwise the text mentions the workspace name when
        // it is known.
        if (f.snippet() != null && !f.snippet().isBlank()) return f.snippet();
        if (wsName != null && !wsName.isBlank()) return "Открой и продолжи работу в «" + wsName + "».";
        return "Открой и продолжи работу.";
    }

    private static String remoteSeverity(DesktopServerAttentionSnapshotDTO.Card f) {
        // Only HIGH, after trimming and upper-casing, is raised to WARN.
        String pr = norm(f.priority());
        if ("HIGH".equals(pr)) return "WARN";
        return "INFO";
    }

    private static UUID safeUuid(String raw) {
        // A blank or malformed id gives null instead of throwing.
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // =========================
    // Continue derivation
    // =========================

    private static DesktopUxNowDTO.ContinueDTO deriveContinue(Instant at, List<DesktopUxInboxDTO.InboxCard> cards) {
        // An empty or null inbox gives an empty continue list stamped with the same time.
        if (cards == null || cards.isEmpty()) return new DesktopUxNowDTO.ContinueDTO(at, List.of());

        List<DesktopUxNowDTO.ContinueDTO.Item> items = new ArrayList<>();

        for (DesktopUxInboxDTO.InboxCard c : cards) {
            if (c == null) continue;

            // The first pass skips ERROR cards and takes up to 3 cards with a non-blank action
            // URL, in merged-inbox order.
            if ("ERROR".equalsIgnoreCase(c.severity())) continue;
            if (c.primaryAction() == null || c.primaryAction().url() == null || c.primaryAction().url().isBlank()) continue;

            items.add(new DesktopUxNowDTO.ContinueDTO.Item(
                    c.title(),
                    c.message(),
                    c.primaryAction(),
                    toneFromSeverity(c.severity()),
                    Map.of("source", "inbox")
            ));

            if (items.size() >= 3) break;
        }

        // If the first pass found nothing, for example because every actionable card is ERROR, the
        // first actionable card of any severity is used as the single item.
        if (items.isEmpty()) {
            for (DesktopUxInboxDTO.InboxCard c : cards) {
                if (c == null) continue;
                if (c.primaryAction() == null || c.primaryAction().url() == null || c.primaryAction().url().isBlank()) continue;

                items.add(new DesktopUxNowDTO.ContinueDTO.Item(
                        c.title(),
                        c.message(),
                        c.primaryAction(),
                        toneFromSeverity(c.severity()),
                        Map.of("source", "inbox")
                ));
                break;
            }
        }

        return new DesktopUxNowDTO.ContinueDTO(at, items);
    }

    private static String toneFromSeverity(String severity) {
        // The tone follows severity the same way as severityWeight: ERROR gives ALERT, WARN gives
        // ATTN, and anything else gives CALM.
        return switch (norm(severity)) {
            case "ERROR" -> "ALERT";
            case "WARN" -> "ATTN";
            default -> "CALM";
        };
    }

    private static String urlEncode(String s) {
        if (s == null) return "";
        return s.replace("%", "%25")
                .replace(":", "%3A")
                .replace("/", "%2F")
                .replace("?", "%3F")
                .replace("&", "%26")
                .replace("=", "%3D");
    }
}
