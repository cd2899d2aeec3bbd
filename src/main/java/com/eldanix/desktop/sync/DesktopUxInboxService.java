/*
 * Builds a short, prioritized inbox of cards for one desktop server URL, drawing on four sources:
 * an audit-chain integrity check, pending download approvals, failed downloads, and a summary of
 * audit events since the last acknowledgment. inbox normalizes the URL and loads or creates the
 * per-server state that holds the acknowledgment time. It then fills cards source by source,
 * giving each only the slots still left under the limit, and finally sorts by severity and
 * recency. ack stores a new acknowledgment time and rebuilds the inbox, which changes which audit
 * events count as new. Most collaborator calls are wrapped so that a failure drops one card source
 * instead of failing the whole request.
 */
package com.eldanix.desktop.sync;

import com.eldanix.audit.AccessEvent;
import com.eldanix.audit.AccessEventRepo;
import com.eldanix.audit.AuditChainVerificationResult;
import com.eldanix.audit.AuditHashingService;
import com.eldanix.desktop.model.DesktopUxState;
import com.eldanix.desktop.model.DesktopUxStateRepository;
import com.eldanix.desktop.model.PendingAttachmentDownload;
import com.eldanix.desktop.model.PendingAttachmentDownloadRepository;
import com.eldanix.log.LoggingService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Spring service that is created only when the "desktop" profile is active.
 */
@Service
@Profile("desktop")
public class DesktopUxInboxService {

    /**
     * Since DEFAULT_LIMIT equals MAX_LIMIT, a request without a limit and a request for 10 both
     * yield 5 cards at most, while 0 or a negative value is raised to 1.
     */
    private static final int DEFAULT_LIMIT = 5;
    private static final int MAX_LIMIT = 5;
    private static final int MIN_LIMIT = 1;

    // Maximum number of most recent chain events to verify.
    private static final long AUDIT_VERIFY_RECENT_EVENTS = 2000;

    /**
     * Supplies the focused workspace, which is the only workspace whose audit chain is verified
     * and one input to the audit feed scope.
     */
    private final DesktopWorkspaceFocusService focusService;
    /**
     * Supplies workspaces with local dirty changes, used only to widen the audit feed scope.
     */
    private final DesktopWorkspaceAwarenessService workspaceAwarenessService;
    private final PendingAttachmentDownloadRepository pendingRepo;
    /**
     * Persists the per-server acknowledgment time that separates new audit activity from
     * already-seen activity.
     */
    private final DesktopUxStateRepository uxStateRepository;
    private final AuditHashingService auditHashingService;
    private final AccessEventRepo accessEventRepo;
    private final LoggingService loggingService;

    public DesktopUxInboxService(
            DesktopWorkspaceFocusService focusService,
            DesktopWorkspaceAwarenessService workspaceAwarenessService,
            PendingAttachmentDownloadRepository pendingRepo,
            DesktopUxStateRepository uxStateRepository,
            AuditHashingService auditHashingService,
            AccessEventRepo accessEventRepo,
            LoggingService loggingService
    ) {
        this.focusService = focusService;
        this.workspaceAwarenessService = workspaceAwarenessService;
        this.pendingRepo = pendingRepo;
        this.uxStateRepository = uxStateRepository;
        this.auditHashingService = auditHashingService;
        this.accessEventRepo = accessEventRepo;
        this.loggingService = loggingService;
    }

    /**
     * Returns at most limit cards. Sources are queried in priority order so urgent items claim
     * slots before informational ones, then the combined list is re-sorted for display.
     */
    public DesktopUxInboxDTO inbox(String serverUrl, Integer limitOrNull) {
        String s = normalizeServerUrl(serverUrl);
        // For example, null becomes 5, 3 stays 3, and 9 is clamped to 5.
        int limit = clamp(limitOrNull == null ? DEFAULT_LIMIT : limitOrNull, MIN_LIMIT, MAX_LIMIT);
        Instant now = Instant.now();

        DesktopUxState st = getOrCreateState(s, now);
        // A missing acknowledgment becomes EPOCH, so every audit event counts as new and the
        // tamper check always runs.
        Instant ackedAt = st.getInboxAckedAt() == null ? Instant.EPOCH : st.getInboxAckedAt();

        List<DesktopUxInboxDTO.InboxCard> out = new ArrayList<>();

        // 1) Highest priority: audit integrity ERROR (best-effort).
        try {
            // verifyWorkspace is not guarded inside the helper, so this catch is what keeps a
            // verification failure from breaking the inbox.
            DesktopUxInboxDTO.InboxCard audit = auditTamperCardOrNull(s, now, ackedAt);
            if (audit != null) out.add(audit);
        } catch (Exception ignore) {
        }

        // 2) ATTENTION: download approvals needed.
        int remaining = Math.max(0, limit - out.size());
        // With limit 5 and one tamper card already present, 4 slots remain for approvals.
        if (remaining > 0) {
            out.addAll(downloadApprovalCards(s, remaining));
        }

        // 3) ERROR: download failures.
        remaining = Math.max(0, limit - out.size());
        if (remaining > 0) {
            out.addAll(downloadErrorCards(s, remaining));
        }

        // 4) INFO: changes since acknowledgment (audit feed), scoped best-effort to "relevant" workspaces.
        // Keep these last so they never crowd out urgent/blocking inbox items.
        remaining = Math.max(0, limit - out.size());
        // The audit feed gets at most 2 slots even when more remain, so it can show access and
        // mention cards but then drops the recent-changes summary.
        int auditCap = Math.min(2, remaining);
        if (auditCap > 0) {
            out.addAll(auditFeedCards(s, now, ackedAt, auditCap));
        }

        // Global sort: severity first, then most recent.
        out.sort(Comparator
                .comparingInt((DesktopUxInboxDTO.InboxCard c) -> severityRank(c.severity()))
                .reversed()
                .thenComparing(DesktopUxInboxDTO.InboxCard::eventAt, Comparator.nullsLast(Comparator.<Instant>reverseOrder()))
        );

        // The list is already sorted, so trimming keeps the highest-severity and newest cards;
        // subList returns a view backed by out.
        if (out.size() > limit) {
            out = out.subList(0, limit);
        }

        return new DesktopUxInboxDTO(s, now, limit, out);
    }

    /**
     * If loading or saving the state fails, the error is swallowed and the inbox is still built,
     * using whatever acknowledgment time is stored.
     */
    public DesktopUxInboxDTO ack(String serverUrl, Integer limitOrNull) {
        String s = normalizeServerUrl(serverUrl);
        Instant now = Instant.now();
        try {
            DesktopUxState st = getOrCreateState(s, now);
            st.setInboxAckedAt(now);
            st.setUpdatedAt(now);
            uxStateRepository.save(st);
        } catch (Exception ignore) {
        }
        // Passing the already-normalized URL is harmless because normalization gives the same
        // result on a second run.
        return inbox(s, limitOrNull);
    }

    /**
     * Checks only the currently focused workspace; without a focus, or if the focus lookup fails,
     * no card is produced.
     */
    private DesktopUxInboxDTO.InboxCard auditTamperCardOrNull(String serverUrl, Instant now, Instant inboxAckedAt) {
        UUID workspaceId = null;
        try {
            workspaceId = focusService.get(serverUrl).map(DesktopFocusStateDTO::workspaceId).orElse(null);
        } catch (Exception ignore) {
        }
        if (workspaceId == null) return null;

        AccessEvent last = null;
        try {
            last = accessEventRepo.findFirstByWorkspaceIdOrderByChainSeqDesc(workspaceId).orElse(null);
        } catch (Exception ignore) {
        }
        // A workspace with no chained events, or a last event with a missing or non-positive
        // sequence, has nothing to verify.
        if (last == null || last.getChainSeq() == null || last.getChainSeq() <= 0) return null;

        // Only surface "new" audit issues if something happened after inbox acknowledgement.
        Instant lastEventAt = last.getEventTime() != null ? last.getEventTime() : now;
        // After an acknowledgment, a failing chain is reported again only once a newer event
        // arrives, so acknowledging hides a known failure until further activity.
        if (inboxAckedAt == null || Instant.EPOCH.equals(inboxAckedAt) || lastEventAt.isAfter(inboxAckedAt)) {
            // For a last seq of 5000, fromSeq is 3001 and anchorFromSeq is 3000, so seqs
            // 3000..5000 are verified; for a last seq of 1500, both clamp to 1.
            long fromSeq = Math.max(1, last.getChainSeq() - AUDIT_VERIFY_RECENT_EVENTS + 1);
            long anchorFromSeq = Math.max(1, fromSeq - 1);
            AuditChainVerificationResult res = auditHashingService.verifyWorkspace(workspaceId, anchorFromSeq, last.getChainSeq());
            if (res != null && !res.isOk()) {
                String msg = (res.getError() != null && !res.getError().isBlank()) ? res.getError() : "Audit chain verification failed";
                // The action URL carries the same seq range, so following it repeats the check
                // that failed.
                String verifyUrl = "/desktop/ux/audit/workspaces/" + workspaceId + "/verify?serverUrl=" + urlEncode(serverUrl)
                        + "&fromSeq=" + anchorFromSeq + "&toSeq=" + last.getChainSeq();
                // The card id depends only on the workspace, so repeated failures keep the same
                // id.
                return new DesktopUxInboxDTO.InboxCard(
                        "audit:tamper:" + workspaceId,
                        "AUDIT_TAMPER",
                        "ERROR",
                        "Audit verification failed",
                        msg,
                        lastEventAt,
                        null,
                        null,
                        workspaceId,
                        new DesktopUxInboxDTO.Action("verify", "Verify", "GET", verifyUrl),
                        List.of(),
                        null
                );
            }
        }

        return null;
    }

    /**
     * Returns up to cap approval cards, newest update first. The fallback query returns every row
     * for the server ordered by creation time, which is why the loop filters on the approval flag
     * and stops at cap itself.
     */
    private List<DesktopUxInboxDTO.InboxCard> downloadApprovalCards(String serverUrl, int cap) {
        if (cap <= 0) return List.of();
        List<PendingAttachmentDownload> rows;
        try {
            rows = pendingRepo.findByServerUrlAndRequiresApprovalTrueOrderByUpdatedAtDesc(serverUrl, PageRequest.of(0, cap));
        } catch (Exception ignore) {
            // Compatibility fallback: load all rows and filter below.
            rows = pendingRepo.findByServerUrlOrderByCreatedAtDesc(serverUrl);
        }
        if (rows == null || rows.isEmpty()) return List.of();

        List<DesktopUxInboxDTO.InboxCard> out = new ArrayList<>();
        for (PendingAttachmentDownload p : rows) {
            if (p == null) continue;
            // Needed for fallback rows; on the primary query every row already requires approval.
            if (!p.isRequiresApproval()) continue;
            Long id = p.getId();
            // Display name falls back to the attachment id and then to the literal "file".
            String file = (p.getFileName() != null && !p.getFileName().isBlank()) ? p.getFileName()
                    : (p.getAttachmentId() != null ? p.getAttachmentId().toString() : "file");
            Instant at = coalesce(p.getUpdatedAt(), p.getCreatedAt());
            String reason = p.getApprovalReason();
            // The approval reason falls back to the last error text and then to a generic phrase.
            if (reason == null || reason.isBlank()) {
                reason = (p.getLastError() != null && !p.getLastError().isBlank()) ? p.getLastError() : "Approval required";
            }
            String title = "Download approval";
            String message = file + " \u2014 " + reason;

            // Rows without an id get no actions, because every endpoint is addressed by the id.
            DesktopUxInboxDTO.Action primary = (id == null) ? null
                    : new DesktopUxInboxDTO.Action("approve", "Approve", "POST", "/desktop/downloads/" + id + "/resume");
            List<DesktopUxInboxDTO.Action> secondary = new ArrayList<>();
            if (id != null) {
                secondary.add(new DesktopUxInboxDTO.Action("deny_on_demand", "Don't download", "POST", "/desktop/downloads/" + id + "/deny?mode=on_demand&deleteLocal=false"));
                secondary.add(new DesktopUxInboxDTO.Action("deny_never", "Never download", "POST", "/desktop/downloads/" + id + "/deny?mode=never&deleteLocal=false"));
            }

            // Without a row id, the card id uses the attachment id, which may itself be null.
            out.add(new DesktopUxInboxDTO.InboxCard(
                    "download:approval:" + (id == null ? p.getAttachmentId() : id),
                    "DOWNLOAD_APPROVAL",
                    "ATTENTION",
                    title,
                    message,
                    at,
                    id,
                    p.getAttachmentId(),
                    p.getWorkspaceId(),
                    primary,
                    secondary,
                    null
            ));

            // Checked after adding, so exactly cap cards are produced when enough rows qualify.
            if (out.size() >= cap) break;
        }
        return out;
    }

    /**
     * Mirrors downloadApprovalCards for rows in ERROR status, offering retry and a cancel that
     * deletes local data.
     */
    private List<DesktopUxInboxDTO.InboxCard> downloadErrorCards(String serverUrl, int cap) {
        if (cap <= 0) return List.of();
        List<PendingAttachmentDownload> rows;
        try {
            rows = pendingRepo.findByServerUrlAndStatusOrderByUpdatedAtDesc(serverUrl, PendingAttachmentDownload.Status.ERROR, PageRequest.of(0, cap));
        } catch (Exception ignore) {
            rows = pendingRepo.findByServerUrlOrderByCreatedAtDesc(serverUrl);
        }
        if (rows == null || rows.isEmpty()) return List.of();

        List<DesktopUxInboxDTO.InboxCard> out = new ArrayList<>();
        for (PendingAttachmentDownload p : rows) {
            if (p == null) continue;
            // Filters fallback rows, which include every status.
            if (p.getStatus() != PendingAttachmentDownload.Status.ERROR) continue;
            Long id = p.getId();
            String file = (p.getFileName() != null && !p.getFileName().isBlank()) ? p.getFileName()
                    : (p.getAttachmentId() != null ? p.getAttachmentId().toString() : "file");
            Instant at = coalesce(p.getUpdatedAt(), p.getCreatedAt());
            String err = (p.getLastError() != null && !p.getLastError().isBlank()) ? p.getLastError() : "Download failed";

            DesktopUxInboxDTO.Action primary = (id == null) ? null
                    : new DesktopUxInboxDTO.Action("retry", "Retry", "POST", "/desktop/downloads/" + id + "/retry");
            List<DesktopUxInboxDTO.Action> secondary = new ArrayList<>();
            if (id != null) {
                secondary.add(new DesktopUxInboxDTO.Action("cancel", "Cancel", "POST", "/desktop/downloads/" + id + "/cancel?deleteLocal=true"));
            }

            out.add(new DesktopUxInboxDTO.InboxCard(
                    "download:error:" + (id == null ? p.getAttachmentId() : id),
                    "DOWNLOAD_ERROR",
                    "ERROR",
                    "Download failed",
                    file + " \u2014 " + err,
                    at,
                    id,
                    p.getAttachmentId(),
                    p.getWorkspaceId(),
                    primary,
                    secondary,
                    null
            ));

            if (out.size() >= cap) break;
        }
        return out;
    }

    /**
     * Summarizes audit events newer than the acknowledgment into at most three cards (access,
     * mention, recent changes), then keeps only the first cap of them.
     */
    private List<DesktopUxInboxDTO.InboxCard> auditFeedCards(String serverUrl, Instant now, Instant ackedAt, int cap) {
        if (cap <= 0) return List.of();
        Instant after = ackedAt != null ? ackedAt : Instant.EPOCH;

        // Best-effort scope: only show audit events for "relevant" workspaces:
        // - current focus workspace (if any)
        // - workspaces with local dirty changes
        // NOTE: This is a UX filter, not a security boundary.
        java.util.Set<java.util.UUID> scopedWorkspaces = new java.util.HashSet<>();
        // The scope is the focused workspace plus up to 16 dirty workspaces; if it ends up empty,
        // no workspace filtering happens at all.
        try {
            DesktopFocusStateDTO focus = focusService.get(serverUrl).orElse(null);
            if (focus != null && focus.workspaceId() != null) scopedWorkspaces.add(focus.workspaceId());
        } catch (Exception ignore) {}
        try {
            for (DesktopWorkspaceDirtyDTO d : workspaceAwarenessService.listDirty(serverUrl, true)) {
                if (d != null && d.getWorkspaceId() != null) scopedWorkspaces.add(d.getWorkspaceId());
                // The focused workspace can be one of the 16, so the set holds at most 16 ids.
                if (scopedWorkspaces.size() >= 16) break;
            }
        } catch (Exception ignore) {}

        // Pull a small window of recent audit events and filter locally.
        List<AccessEvent> rows;
        try {
            // Only the 250 newest events after the baseline are read, so mutation counts cannot
            // exceed 250 and older events in a busy period are never seen.
            rows = accessEventRepo.findByEventTimeAfterOrderByEventTimeDesc(after, PageRequest.of(0, 250));
        } catch (Exception ex) {
            // Unlike the other lookups here, a query failure is logged before the feed is given
            // up.
            loggingService.logException(ex);
            return List.of();
        }
        if (rows == null || rows.isEmpty()) return List.of();

        // Aggregate events (avoid card sprawl):
        // - ACCESS: at most 1
        // - MENTION: at most 1
        // - changelog mutations since inbox baseline: at most 1 aggregated "Recent changes"
        AccessEvent bestAccess = null;
        AccessEvent bestMention = null;
        AccessEvent latestMutation = null;
        long mutationCount = 0;
        Set<UUID> mutationWorkspaceIds = new java.util.HashSet<>();

        for (AccessEvent ev : rows) {
            if (ev == null) continue;

            Instant at = ev.getEventTime();
            // The filter is strictly after, so an event stamped exactly at the acknowledgment time
            // is treated as already seen.
            if (at == null || !at.isAfter(after)) continue;

            java.util.UUID wsId = ev.getWorkspaceId();
            // Events with no workspace id always pass the scope filter.
            if (!scopedWorkspaces.isEmpty() && wsId != null && !scopedWorkspaces.contains(wsId)) continue;

            // Because rows are newest-first, the first match in each category is the newest; one
            // event can count in several categories.
            if (bestAccess == null && isAccessChangeEvent(ev)) bestAccess = ev;
            if (bestMention == null && isMentionEvent(ev)) bestMention = ev;
            if (isChangelogMutationEvent(ev)) {
                if (latestMutation == null) latestMutation = ev; // rows are newest-first
                mutationCount++;
                if (wsId != null) mutationWorkspaceIds.add(wsId);
            }

            // Keep scanning a bit in case we want to count mutation volume, but stop when we have all categories and enough mutation signal.
            if (bestAccess != null && bestMention != null && mutationCount >= 25) break;
        }

        List<DesktopUxInboxDTO.InboxCard> out = new ArrayList<>();
        int remaining = cap;

        // Fixed order of access, mention, then recent changes; with cap 2, the summary appears
        // only when one of the first two is missing.
        if (bestAccess != null && remaining > 0) {
            out.add(buildAuditAccessChangedCard(serverUrl, bestAccess));
            remaining--;
        }
        if (bestMention != null && remaining > 0) {
            out.add(buildAuditMentionCard(serverUrl, bestMention));
            remaining--;
        }
        if (mutationCount > 0 && remaining > 0) {
            out.add(buildAuditRecentChangesCard(serverUrl, latestMutation, mutationCount, mutationWorkspaceIds.size(), after, now));
        }

        return out;
    }

    /**
     * Actions containing SHARE or INVITE are titled as sharing; any other access change, including
     * one detected only from details, is titled as a permission change.
     */
    private DesktopUxInboxDTO.InboxCard buildAuditAccessChangedCard(String serverUrl, AccessEvent ev) {
        java.util.UUID wsId = ev.getWorkspaceId();
        String action = safeUpper(ev.getAction());
        String title = (action.contains("SHARE") || action.contains("INVITE")) ? "Workspace shared" : "Permissions changed";
        String msg = buildAuditMessage(ev, "Access change detected");

        DesktopUxInboxDTO.Action primary = buildAuditItemAction(serverUrl, "View audit", ev);

        return new DesktopUxInboxDTO.InboxCard(
                "audit:access:" + ev.getId(),
                "AUDIT_ACCESS",
                "WARNING",
                title,
                msg,
                ev.getEventTime(),
                null,
                null,
                wsId,
                primary,
                List.of(),
                null
        );
    }

    private DesktopUxInboxDTO.InboxCard buildAuditMentionCard(String serverUrl, AccessEvent ev) {
        java.util.UUID wsId = ev.getWorkspaceId();
        String title = "Mention";
        String msg = buildAuditMessage(ev, "Mention detected");

        DesktopUxInboxDTO.Action primary = buildAuditItemAction(serverUrl, "View audit", ev);

        return new DesktopUxInboxDTO.InboxCard(
                "audit:mention:" + ev.getId(),
                "AUDIT_MENTION",
                "WARNING",
                title,
                msg,
                ev.getEventTime(),
                null,
                null,
                wsId,
                primary,
                List.of(),
                null
        );
    }

    /**
     * objectCount is the number of distinct workspaces among the counted mutations. The event time
     * falls back to now when the latest mutation has none.
     */
    private DesktopUxInboxDTO.InboxCard buildAuditRecentChangesCard(
            String serverUrl,
            AccessEvent latestMutation,
            long mutationCount,
            int objectCount,
            Instant after,
            Instant now
    ) {
        Instant eventAt = latestMutation != null && latestMutation.getEventTime() != null ? latestMutation.getEventTime() : now;
        java.util.UUID wsId = latestMutation != null ? latestMutation.getWorkspaceId() : null;

        String title = "Recent changes";
        String msg;
        // EPOCH means no acknowledgment was ever stored, so "since last check" would be
        // misleading.
        if (after == null || after.equals(Instant.EPOCH)) {
            msg = mutationCount + " changes recorded";
        } else {
            msg = mutationCount + " changes since last check";
        }
        // For example, 7 mutations across 3 workspaces after an ack give "7 changes since last
        // check · 3 workspaces".
        if (objectCount > 1) {
            msg += " \u00b7 " + objectCount + " workspaces";
        }

        DesktopUxInboxDTO.Action primary = (latestMutation == null) ? null : buildAuditItemAction(serverUrl, "View audit", latestMutation);
        // The card id follows the newest mutation, so each new mutation produces a new id.
        String fp = (latestMutation == null) ? "none" : latestMutation.getId().toString();

        return new DesktopUxInboxDTO.InboxCard(
                "audit:recent:" + fp,
                "AUDIT_RECENT_CHANGES",
                "INFO",
                title,
                msg,
                eventAt,
                null,
                null,
                wsId,
                primary,
                List.of(),
                null
        );
    }

    /**
     * Returns null when the event lacks an item type or id, leaving the card without a primary
     * action.
     */
    private DesktopUxInboxDTO.Action buildAuditItemAction(String serverUrl, String label, AccessEvent ev) {
        if (ev == null) return null;
        if (ev.getItemType() == null || ev.getItemId() == null) return null;
        String s = serverUrl == null ? "" : serverUrl.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        String itemType = ev.getItemType().name();
        String itemId = ev.getItemId().toString();
        String url = "/desktop/ux/audit/items/" + itemType + "/" + itemId + "?serverUrl=" + urlEncode(s) + "&limit=50";
        return new DesktopUxInboxDTO.Action("view_audit", label, "GET", url);
    }

    /**
     * Matching is by substring, so an action such as "ROLE_UPDATED" counts; lowercase details are
     * a secondary signal.
     */
    private static boolean isAccessChangeEvent(AccessEvent ev) {
        String a = safeUpper(ev.getAction());
        if (a.contains("PERMISSION") || a.contains("ROLE") || a.contains("GRANT") || a.contains("REVOKE")) return true;
        if (a.contains("SHARE") || a.contains("INVITE")) return true;
        // Secondary hints in details (best-effort).
        String d = safeLower(ev.getDetails());
        return d.contains("permission") || d.contains("role") || d.contains("invite") || d.contains("share");
    }

    /**
     * Any "@" in details counts, so an email address in details is also classed as a mention.
     */
    private static boolean isMentionEvent(AccessEvent ev) {
        String a = safeUpper(ev.getAction());
        if (a.contains("MENTION")) return true;
        String d = safeLower(ev.getDetails());
        return d.contains("mention") || d.contains("@");
    }

    /**
     * Requires via to be exactly CHANGELOG after trimming and uppercasing, and the action to be
     * one of four exact verbs.
     */
    private static boolean isChangelogMutationEvent(AccessEvent ev) {
        String via = safeUpper(ev.getVia());
        if (!"CHANGELOG".equals(via)) return false;
        String a = safeUpper(ev.getAction());
        return a.equals("CREATE") || a.equals("UPDATE") || a.equals("DELETE") || a.equals("RESTORE");
    }

    /**
     * For example, action "update" and item type DOCUMENT give "update · DOCUMENT"; the action
     * keeps its original case.
     */
    private static String buildAuditMessage(AccessEvent ev, String fallback) {
        if (ev == null) return fallback;
        StringBuilder sb = new StringBuilder();
        if (ev.getAction() != null && !ev.getAction().isBlank()) sb.append(ev.getAction());
        if (ev.getItemType() != null) {
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(ev.getItemType().name());
        }
        return (sb.length() > 0) ? sb.toString() : fallback;
    }

    private static String safeUpper(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
    }

    private static String safeLower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * WARNING, INFO and unknown severities all rank 1, so among them cards are ordered only by
     * time.
     */
    private static int severityRank(String s) {
        if (s == null) return 0;
        return switch (s) {
            case "ERROR" -> 3;
            case "ATTENTION" -> 2;
            default -> 1;
        };
    }

    /**
     * Assumes min <= max; out-of-range values snap to the nearest bound.
     */
    private static int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    private static Instant coalesce(Instant a, Instant b) {
        return a != null ? a : b;
    }

    /**
     * A blank URL, which "/" normalizes to, gets a transient state that is never saved. A failed
     * lookup is treated like a missing row, and a failed save still returns the unsaved state.
     */
    private DesktopUxState getOrCreateState(String normalizedServerUrl, Instant now) {
        if (normalizedServerUrl == null || normalizedServerUrl.isBlank()) {
            return DesktopUxState.builder().serverUrl(normalizedServerUrl == null ? "" : normalizedServerUrl).createdAt(now).updatedAt(now).build();
        }
        DesktopUxState st = null;
        try {
            st = uxStateRepository.findByServerUrl(normalizedServerUrl).orElse(null);
        } catch (Exception ignore) {
        }
        if (st != null) return st;
        st = DesktopUxState.builder()
                .serverUrl(normalizedServerUrl)
                .createdAt(now)
                .updatedAt(now)
                .build();
        try {
            st = uxStateRepository.save(st);
        } catch (Exception ignore) {
        }
        return st;
    }

    private static String normalizeServerUrl(String serverUrl) {
        String s = Objects.requireNonNull(serverUrl, "serverUrl").trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Blank input encodes to an empty string, giving a URL that ends in "serverUrl=".
     */
    private static String urlEncode(String s) {
        if (s == null || s.isBlank()) return "";
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8);
        } catch (Exception ignore) {
            return s;
        }
    }
}
