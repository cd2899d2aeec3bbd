/*
 * Opens a LiveKit invite room for a session between two nodes, saves a session row in WAITING with
 * an expiry, and later moves rows to CANCELLED or EXPIRED. create checks its preconditions,
 * resolves the caller and the call workspace, and opens the room before it builds or saves any
 * row. cancel and expireSweep change only rows whose status is in LIVE, so a row that has left NEW
 * or WAITING stays as it is. payload turns a row into a flat map of strings.
 */
package com.eldanix.network.helper;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.Workspace;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.service.LiveKitService;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Rendezvous — opens a LiveKit invite room for a session between two nodes and tracks the
 * session's lifecycle.
 *
 * <p>It reuses the existing {@link LiveKitService}; the endpoints only ever see a URL.
 * The session row stores metadata only (nodes, purpose, status, the room link, a trace id).
 *
 * <p>The room is opened from this node against the configured call workspace
 * ({@code network.rendezvous.workspaceId}). On by default ({@code network.rendezvous.enabled}).
 */
@Service
public class RendezvousService {

    private static final Logger log = LoggerFactory.getLogger(RendezvousService.class);

    /**
     * Statuses are stored as enum names, so this list holds names to match the status column
     * directly; any other status counts as finished.
     */
    private static final List<String> LIVE =
            List.of(RendezvousSession.Status.NEW.name(), RendezvousSession.Status.WAITING.name());

    private final RendezvousSessionRepository sessions;
    private final NodeIdentityService identity;
    /**
     * The LiveKit bean may be absent, and create then fails with a conflict before it opens
     * anything.
     */
    private final Optional<LiveKitService> livekit;
    private final WorkspaceRepository workspaces;

    @Value("${network.rendezvous.enabled:true}")
    private boolean enabled;

    /**
     * Raised to at least 30 seconds at use: 10 gives 30, and the default 300 stays 300.
     */
    @Value("${network.rendezvous.ttlSeconds:300}")
    private long ttlSeconds;

    /** The workspace whose LiveKit room a call opens in. Empty → the oldest non-deleted workspace. */
    @Value("${network.rendezvous.workspaceId:}")
    private String workspaceId;

    public RendezvousService(RendezvousSessionRepository sessions, NodeIdentityService identity,
                             Optional<LiveKitService> livekit, WorkspaceRepository workspaces) {
        this.sessions = sessions;
        this.identity = identity;
        this.livekit = livekit;
        this.workspaces = workspaces;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Opens a session: creates a single-use invite room and records it against the two node ids,
     * waiting until it expires.
     */
    @Transactional
    public RendezvousSession create(String callerNodeId, String calleeNodeId, String purpose,
                                    String traceId, UUID helperHostId) {
        // All checks and lookups run before the room is opened, so a rejected call creates neither
        // a room nor a row.
        if (!enabled) throw HelperException.conflict("rendezvous на этом узле выключен");
        if (calleeNodeId == null || calleeNodeId.isBlank()) {
            throw HelperException.invalid("нужен calleeNodeId");
        }
        LiveKitService lk = livekit.orElseThrow(
                () -> HelperException.conflict("на этом узле нельзя открыть комнату"));
        // Null or unrecognised values fall back to CALL, and matching ignores case: " screen_share
        // " parses to SCREEN_SHARE.
        RendezvousSession.Purpose p = RendezvousSession.Purpose.parse(purpose, RendezvousSession.Purpose.CALL);

        // A blank caller means this node; if the identity lookup throws, the caller is stored as
        // null.
        String caller = (callerNodeId == null || callerNodeId.isBlank()) ? localNode() : callerNodeId.trim();

        // Open the LiveKit room from here.
        CallWorkspace ws = callWorkspace();
        LiveKitRoom room;
        try {
            room = lk.createInvite(ws.workspaceId(), ws.createdBy(), 1, "VIDEO");
        } catch (RuntimeException e) {
            log.warn("network: could not open an invite room for a rendezvous: {}", e.toString());
            throw HelperException.conflict("не удалось открыть комнату для встречи");
        }
        // With an endpoint "base//" the URL becomes "base/i/<slug>"; with no endpoints it is just
        // "/i/<slug>".
        String roomUrl = inviteBase() + "/i/" + room.getInviteSlug();

        // createdAt, updatedAt and expiresAt all derive from this one instant, so expiresAt minus
        // createdAt equals the effective TTL exactly.
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        Date nowDate = Date.from(now);
        RendezvousSession session = RendezvousSession.builder()
                .sessionId(UUID.randomUUID())
                .callerNodeId(caller)
                .calleeNodeId(calleeNodeId.trim())
                .helperHostId(helperHostId)
                .purpose(p.name())
                .status(RendezvousSession.Status.WAITING.name())
                .roomUrl(roomUrl)
                .traceId(trim(traceId, 64))
                .createdAt(nowDate)
                .updatedAt(nowDate)
                .expiresAt(Date.from(now.plus(Duration.ofSeconds(Math.max(30L, ttlSeconds)))))
                .build();
        return sessions.save(session);
    }

    public RendezvousSession get(UUID sessionId) {
        return sessions.findById(sessionId)
                .orElseThrow(() -> HelperException.notFound("сессия не найдена"));
    }

    /** Cancel a session that is still open. Does not touch the room. */
    @Transactional
    public RendezvousSession cancel(UUID sessionId) {
        // Throws not-found for an unknown id rather than returning null.
        RendezvousSession session = get(sessionId);
        // A repeat cancel, or a cancel of an expired or connected session, returns the row
        // unchanged and does not save it.
        if (LIVE.contains(session.getStatus())) {
            session.setStatus(RendezvousSession.Status.CANCELLED.name());
            session.setUpdatedAt(new Date());
            session = sessions.save(session);
        }
        return session;
    }

    /** Sweeps every live session past its expiry to 'expired'. Returns the count swept. */
    @Transactional
    public int expireSweep() {
        Date now = new Date();
        int swept = 0;
        // The comparison is strictly before now, so a session that expires at this exact
        // millisecond waits for the next sweep.
        for (RendezvousSession s : sessions.findByStatusInAndExpiresAtBefore(LIVE, now)) {
            s.setStatus(RendezvousSession.Status.EXPIRED.name());
            // The same now is used for the query and every updatedAt, so one sweep stamps all of
            // its rows identically.
            s.setUpdatedAt(now);
            sessions.save(s);
            swept++;
        }
        return swept;
    }

    // ---------------------------------------------------------------- helpers

    public Map<String, Object> payload(RendezvousSession s) {
        // LinkedHashMap keeps the keys in insertion order; updatedAt is left out, and null fields
        // appear as null entries.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sessionId", s.getSessionId() == null ? null : s.getSessionId().toString());
        m.put("callerNodeId", s.getCallerNodeId());
        m.put("calleeNodeId", s.getCalleeNodeId());
        m.put("helperHostId", s.getHelperHostId() == null ? null : s.getHelperHostId().toString());
        m.put("purpose", s.getPurpose());
        m.put("status", s.getStatus());
        m.put("roomUrl", s.getRoomUrl());
        m.put("traceId", s.getTraceId());
        // Dates are rendered as ISO-8601 UTC instants, such as 2024-01-01T00:00:00Z.
        m.put("createdAt", iso(s.getCreatedAt()));
        m.put("expiresAt", iso(s.getExpiresAt()));
        return m;
    }

    /**
     * Failures are swallowed so that create can still go on with a null caller.
     */
    private String localNode() {
        try {
            return identity.nodeId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private CallWorkspace callWorkspace() {
        // A configured id wins; it must parse as a UUID and name a workspace that is not deleted,
        // or create fails as invalid.
        if (workspaceId != null && !workspaceId.isBlank()) {
            UUID id;
            try {
                id = UUID.fromString(workspaceId.trim());
            } catch (IllegalArgumentException e) {
                throw HelperException.invalid("network.rendezvous.workspaceId не является идентификатором");
            }
            Workspace w = workspaces.findById(id).filter(x -> !x.isDeleted())
                    .orElseThrow(() -> HelperException.invalid("рабочее пространство для встречи не найдено"));
            return new CallWorkspace(w.getId(), w.getCreatedBy());
        }
        // Otherwise the workspace with the earliest createdAt is used; rows with a null createdAt
        // sort last, so they are picked only if no row has a date.
        return workspaces.findAllByDeletedFalse().stream()
                .min(Comparator.comparing(Workspace::getCreatedAt,
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .map(w -> new CallWorkspace(w.getId(), w.getCreatedBy()))
                .orElseThrow(() -> HelperException.conflict("встреча требует рабочее пространство для комнаты"));
    }

    private String inviteBase() {
        // Only the first endpoint is used, and its trailing slashes are removed.
        List<String> ours = identity.endpoints();
        if (ours == null || ours.isEmpty()) return "";
        String first = ours.get(0);
        return first == null ? "" : stripSlash(first);
    }

    private static String stripSlash(String url) {
        String trimmed = url == null ? "" : url.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }

    private static String iso(Date d) {
        return d == null ? null : d.toInstant().toString();
    }

    /**
     * Blank input becomes null; longer input is cut to max characters, so a 70-character trace id
     * keeps its first 64, which fits the 64-length column.
     */
    private static String trim(String s, int max) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;
        return t.length() <= max ? t : t.substring(0, max);
    }

    /** The workspace a call opens its room in, and whom the room is created as. */
    private record CallWorkspace(UUID workspaceId, UUID createdBy) {}
}
