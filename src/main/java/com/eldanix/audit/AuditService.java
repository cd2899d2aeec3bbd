/*
 * Accepts audit events from request handling and from change-log mutations and turns them into
 * stored access events. View, download, e-sign and denied events first check the audit mode. Where
 * applicable they mark the servlet request, copy its client data into a trimmed, length-capped
 * AuditRequestCtx, and hand off to AuditAsyncWriter. Mutation events are built here into an
 * AccessEvent and appended through AuditHashingService, under a scope derived from the item's
 * workspace. Only the e-sign and mutation paths catch failures; they count them on
 * writeErrorsCounter and log them instead of throwing.
 */
package com.eldanix.audit;

import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.ParentType;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class AuditService {
    /**
     * The log methods set these attributes to TRUE on the request, using literal strings equal to
     * these constants, so later code can tell that the event was already recorded.
     */
    public static final String REQ_ATTR_VIEW_LOGGED = "audit.view.logged";
    public static final String REQ_ATTR_DOWNLOAD_LOGGED = "audit.download.logged";
    public static final String REQ_ATTR_DENIED_LOGGED = "audit.denied.logged";

    public static final String ACTION_ESIGN_SIGN = "ESIGN_SIGN";
    public static final String ACTION_ESIGN_VERIFY = "ESIGN_VERIFY";
    public static final String ACTION_ARCHIVE_SUBMIT = "ARCHIVE_SUBMIT";
    public static final String ACTION_ARCHIVE_STATUS = "ARCHIVE_STATUS";
    public static final String ACTION_ARCHIVE_GET = "ARCHIVE_GET";

    private static final String OUTCOME_ALLOW = "ALLOW";

    /**
     * limitLen enforces these caps after trimming. 45 characters fits the longest textual IPv6
     * address, the IPv4-mapped form.
     */
    private static final int MAX_IP_LEN = 45;
    private static final int MAX_UA_LEN = 512;
    private static final int MAX_METHOD_LEN = 16;
    private static final int MAX_PATH_LEN = 512;
    private static final int MAX_VIA_LEN = 32;
    private static final int MAX_REASON_LEN = 128;

    private final AuditConfig props;
    private final AuditAsyncWriter asyncWriter;
    private final AuditHashingService hashingService;
    private final AuditWorkspaceResolver workspaceResolver;
    private final AuditMetrics metrics;

    public void logView(final UUID userId, final UUID itemId, final ParentType itemType, final UUID tenantId, final HttpServletRequest req) {
        if (props.getMode() == AuditMode.NONE) return;

        // Mark the request as already logged
        if (req != null) req.setAttribute("audit.view.logged", Boolean.TRUE);

        // The request is copied into an immutable snapshot before the async handoff, because a
        // servlet request must not be read after its request has finished.
        final AuditRequestCtx ctx = snapshot(req);
        asyncWriter.logViewAsync(userId, itemId, itemType, tenantId, ctx);
    }

    public void logDownload(final UUID userId, final UUID attachmentId, final UUID tenantId, final HttpServletRequest req, final int httpStatus) {
        if (props.getMode() == AuditMode.NONE) return;

        // Mark the request as already logged
        if (req != null) req.setAttribute("audit.download.logged", Boolean.TRUE);

        final AuditRequestCtx ctx = snapshot(req);
        asyncWriter.logDownloadAsync(userId, attachmentId, tenantId, ctx, httpStatus);
    }

    public void logESign(final UUID userId, final UUID attachmentId, final HttpServletRequest req, final Map<String, Object> details) {
        logESignEvent(ACTION_ESIGN_SIGN, userId, attachmentId, req, details);
    }

    public void logESignVerify(final UUID userId, final UUID attachmentId, final HttpServletRequest req, final Map<String, Object> details) {
        logESignEvent(ACTION_ESIGN_VERIFY, userId, attachmentId, req, details);
    }

    /**
     * The action string is passed through as given. It is not checked against the ARCHIVE_
     * constants.
     */
    public void logESignArchive(final String action, final UUID userId, final UUID attachmentId, final HttpServletRequest req, final Map<String, Object> details) {
        logESignEvent(action, userId, attachmentId, req, details);
    }

    private void logESignEvent(final String action, final UUID userId, final UUID attachmentId, final HttpServletRequest req, final Map<String, Object> details) {
        if (props.getMode() == AuditMode.NONE) return;

        try {
            final AuditRequestCtx ctx = snapshot(req);
            // Copying the details detaches the queued event from later changes the caller makes to
            // its map. Null details become an empty immutable map.
            final Map<String, Object> copy = (details == null) ? Map.of() : new LinkedHashMap<>(details);
            asyncWriter.logESignAsync(userId, attachmentId, action, ctx, copy);
        } catch (Exception e) {
            metrics.writeErrorsCounter.increment();
            log.warn("Failed to enqueue audit {} event for attachment {}", action, attachmentId, e);
        }
    }

    public void logDenied(final UUID userId, final UUID itemId, final ParentType itemType, final UUID tenantId, final HttpServletRequest req, final int httpStatus, final String reason) {
        if (props.getMode() == AuditMode.NONE) return;
        // When denied auditing is off or the item is unknown, the method returns before the
        // request is marked.
        if (!props.isDeniedAuditEnabled()) return;
        if (itemType == null || itemId == null) return;

        // Mark the request as already logged
        if (req != null) req.setAttribute("audit.denied.logged", Boolean.TRUE);

        final AuditRequestCtx ctx = snapshot(req);
        // For example, a null reason becomes "", and a 200-character reason is trimmed and then
        // cut to its first 128 characters.
        final String safeReason = limitLen(Objects.toString(reason, ""), MAX_REASON_LEN);
        asyncWriter.logDeniedAsync(userId, itemId, itemType, tenantId, ctx, httpStatus, safeReason);
    }

    public void logMutationFromChangeLog(final ChangeLogEntry entry) {
        if (entry == null) return;
        if (props.getMode() == AuditMode.NONE) return;

        // Mutations are recorded only in FULL mode, or when mutationsAlwaysFull is set. AGGREGATE
        // mode without that flag skips them.
        if (!props.isMutationsAlwaysFull() && props.getMode() != AuditMode.FULL) {
            return;
        }

        // Any entity type that is not in the mapping becomes NONE, and the entry is dropped.
        ParentType parentType = mapEntityTypeToParentType(entry.getEntityType());
        if (parentType == null || parentType == ParentType.NONE) return;

        UUID parentId = entry.getEntityId();
        if (parentId == null) return;

        // The same workspace id is stored on the event and also selects the hashing scope.
        UUID workspaceId = workspaceResolver.resolveWorkspaceId(parentType, parentId);
        String action = mapOperationToAction(entry.getOperation());
        // mapOperationToAction returns null only for a null or blank operation. In that case the
        // raw operation value is kept as the action.
        if (action == null || action.isBlank()) action = entry.getOperation();

        Map<String, Object> details = new LinkedHashMap<>();
        details.put("op", Objects.toString(entry.getOperation(), ""));
        details.put("entityType", Objects.toString(entry.getEntityType(), ""));
        details.put("version", entry.getVersion());
        details.put("seq", entry.getSeq());

        // There is no HTTP request on this path, so tenantId and httpStatus stay null and via is
        // fixed to CHANGELOG. A missing entry timestamp falls back to the current time.
        AccessEvent ev = AccessEvent.builder()
                .id(UUID.randomUUID())
                .itemId(parentId)
                .workspaceId(workspaceId)
                .itemType(parentType)
                .userId(entry.getUserId())
                .deviceId(entry.getDeviceId())
                .tenantId(null)
                .eventTime(Instant.ofEpochMilli(entry.getTimestamp() != null ? entry.getTimestamp() : System.currentTimeMillis()))
                .action(action)
                .outcome(OUTCOME_ALLOW)
                .httpStatus(null)
                .via("CHANGELOG")
                .changeSeq(entry.getSeq())
                .details(AuditJsonUtil.toJson(details))
                .build();

        try {
            // The append runs synchronously on the calling thread, which is the listener's
            // auditExecutor thread when the call comes from AuditMutationListener.
            metrics.writeMutationTimer.record(() -> hashingService.appendAndSave(ev, hashingService.scopeForWorkspace(workspaceId)));
        } catch (Exception e) {
            metrics.writeErrorsCounter.increment();
            log.warn("Failed to append audit mutation event for {} {}", parentType, parentId, e);
        }
    }

    /**
     * A null request yields a context of empty strings and a null device id. Otherwise each field
     * is trimmed and capped, so a 600-character User-Agent is stored as its first 512 characters.
     */
    private AuditRequestCtx snapshot(final HttpServletRequest req) {
        if (req == null) return AuditRequestCtx.empty();
        final String ip = limitLen(extractClientIp(req), MAX_IP_LEN);
        final String ua = limitLen(safeHeader(req, "User-Agent"), MAX_UA_LEN);
        final String method = limitLen(Objects.toString(req.getMethod(), ""), MAX_METHOD_LEN);
        final String path = limitLen(Objects.toString(req.getRequestURI(), ""), MAX_PATH_LEN);
        final String via = limitLen(safeHeader(req, "X-Access-Via"), MAX_VIA_LEN);
        return new AuditRequestCtx(ip, ua, method, path, via, extractDeviceId(req).orElse(null));
    }

    private String extractClientIp(final HttpServletRequest req) {
        // If the resolver returns null, the IP is stored as "".
        return Objects.toString(ClientIpResolver.resolve(req), "");
    }

    private String safeHeader(final HttpServletRequest req, final String name) {
        if (req == null) return "";
        final String v = req.getHeader(name);
        return (v == null) ? "" : v.trim();
    }

    /**
     * A non-blank deviceId query parameter takes precedence over the X-Device-Id header. With
     * ?deviceId=abc, the header is never consulted, the parse fails, and the result is empty
     * rather than an error.
     */
    private Optional<UUID> extractDeviceId(final HttpServletRequest req) {
        if (req == null) return Optional.empty();
        String raw = req.getParameter("deviceId");
        if (raw == null || raw.isBlank()) {
            raw = req.getHeader("X-Device-Id");
        }
        if (raw == null || raw.isBlank()) return Optional.empty();
        try {
            return Optional.of(UUID.fromString(raw.trim()));
        } catch (IllegalArgumentException ignore) {
            return Optional.empty();
        }
    }

    /**
     * The input is trimmed before it is cut, so "  GET  " becomes "GET". Null, blank input and
     * non-positive limits all give "".
     */
    private static String limitLen(final String in, final int max) {
        if (in == null) return "";
        final String s = in.trim();
        if (s.isEmpty()) return "";
        if (max <= 0) return "";
        return (s.length() <= max) ? s : s.substring(0, max);
    }

    /**
     * Matching is exact and case-sensitive after trimming, so " Page " maps to PAGE but "page"
     * maps to NONE.
     */
    private ParentType mapEntityTypeToParentType(String entityType) {
        if (entityType == null) return ParentType.NONE;
        String t = entityType.trim();
        if (t.isEmpty()) return ParentType.NONE;
        return switch (t) {
            case "Workspace" -> ParentType.WORKSPACE;
            case "Page" -> ParentType.PAGE;
            case "Folder" -> ParentType.FOLDER;
            case "Project" -> ParentType.PROJECT;
            case "Sprint" -> ParentType.SPRINT;
            case "ProjectTask" -> ParentType.PROJECTTASK;
            case "Form" -> ParentType.FORM;
            case "Flow" -> ParentType.FLOW;
            case "Attachment" -> ParentType.ATTACHMENT;
            case "Comment" -> ParentType.COMMENT;
            default -> ParentType.NONE;
        };
    }

    /**
     * The operation is upper-cased first, and every branch returns that value. So " update " gives
     * "UPDATE", and an unlisted "archive" gives "ARCHIVE".
     */
    private String mapOperationToAction(String op) {
        if (op == null) return null;
        String t = op.trim().toUpperCase();
        if (t.isEmpty()) return null;
        return switch (t) {
            case "CREATE" -> "CREATE";
            case "UPDATE" -> "UPDATE";
            case "DELETE" -> "DELETE";
            case "RESTORE" -> "RESTORE";
            default -> t;
        };
    }
}
