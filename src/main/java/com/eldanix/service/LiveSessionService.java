package com.eldanix.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.dto.live.CreateLiveSessionRequest;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.livekit.LiveKitSseFanoutService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveSession;
import com.eldanix.model.LiveSessionStatus;
import com.eldanix.model.LiveSessionVisibility;
import com.eldanix.model.User;
import com.eldanix.repository.LiveSessionRepository;
import com.eldanix.repository.UserRepository;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Live streaming sessions.
 *
 * <p>The persisted {@code LiveSession} row holds lifecycle and viewer count;
 * the LiveKit room is the media transport.
 * <ul>
 *   <li>viewer counting is heartbeat-based ({@link LiveViewerRegistry});</li>
 *   <li>the server is authoritative for join tokens — a viewer can only join
 *       while the session is {@code LIVE} and only if it may view the session;
 *       for PRIVATE sessions that is the owner alone;</li>
 *   <li>presence events are emitted directly by this service.</li>
 * </ul>
 *
 * <p>All state changes are published through {@link LiveKitSseFanoutService}
 * on the session's workspace topic.
 */
@Service
@Profile("!desktop")
public class LiveSessionService {

    /** 6 hours — long enough for a real broadcast, short enough to bound a leaked token. */
    private static final int TOKEN_TTL_SECONDS = 6 * 60 * 60;

    /**
     * Statuses that count as an open broadcast. create refuses a second session while the owner
     * has one in any of these, and activeForOwner looks only at these.
     */
    private static final List<LiveSessionStatus> ACTIVE_STATUSES =
        List.of(LiveSessionStatus.CREATED, LiveSessionStatus.STARTING, LiveSessionStatus.LIVE);

    private final LiveSessionRepository repository;
    private final LiveKitService liveKitService;
    private final LiveKitSseFanoutService sseFanout;
    private final ExternalConfig config;
    private final AccessManager accessManager;
    private final UserRepository userRepository;
    private final ObjectMapper objectMapper;
    private final LiveViewerRegistry viewerRegistry;

    public LiveSessionService(LiveSessionRepository repository,
                              LiveKitService liveKitService,
                              LiveKitSseFanoutService sseFanout,
                              ExternalConfig config,
                              AccessManager accessManager,
                              UserRepository userRepository,
                              ObjectMapper objectMapper,
                              LiveViewerRegistry viewerRegistry) {
        this.repository = repository;
        this.liveKitService = liveKitService;
        this.sseFanout = sseFanout;
        this.config = config;
        this.accessManager = accessManager;
        this.userRepository = userRepository;
        this.objectMapper = objectMapper;
        this.viewerRegistry = viewerRegistry;
    }

    // ─── Lifecycle ──────────────────────────────────────────────────────────

    /** Create the record-only session (status={@code CREATED}) — no LiveKit room yet. */
    @Transactional
    public LiveSession create(UUID ownerId, CreateLiveSessionRequest req) {
        requireLiveKit();
        // This check runs before the request is parsed, so an owner with an open broadcast gets
        // CONFLICT even when the request itself is malformed.
        if (repository.existsByOwnerIdAndStatusIn(ownerId, ACTIVE_STATUSES)) {
            throw new LiveSessionException(HttpStatus.CONFLICT, "ALREADY_LIVE",
                "You already have an active broadcast");
        }
        // A blank or unknown visibility falls back to MEMBERS instead of failing.
        LiveSessionVisibility visibility = parseVisibility(req.visibility());
        // Blank or malformed ids become null rather than an error. If both ids end up null, the
        // permission check below does not run.
        UUID contextId = parseUuid(req.contextId());
        UUID workspaceId = parseUuid(req.workspaceId());

        // For non-PRIVATE broadcasts, the owner must at least be able to see the
        // context they are broadcasting in. PRIVATE skips this — owner only.
        UUID permissionTarget = contextId != null ? contextId : workspaceId;
        // The context id takes precedence over the workspace id. canView resolves the target in
        // the same order, so the check at creation matches the check at viewing.
        if (visibility != LiveSessionVisibility.PRIVATE && permissionTarget != null) {
            if (!accessManager.hasPermission(ownerId.toString(), permissionTarget, AccessRight.VIEW)) {
                throw new LiveSessionException(HttpStatus.FORBIDDEN, "FORBIDDEN",
                    "You cannot broadcast in this context");
            }
        }

        UUID id = UUID.randomUUID();
        // The room name is derived from the id: "live_" plus the 32 hex digits without dashes. For
        // example, 123e4567-e89b-12d3-a456-426614174000 becomes
        // live_123e4567e89b12d3a456426614174000.
        LiveSession session = LiveSession.builder()
            .id(id)
            .ownerId(ownerId)
            .contextType(req.contextType())
            .contextId(contextId)
            .workspaceId(workspaceId)
            .title(req.title())
            .status(LiveSessionStatus.CREATED)
            .visibility(visibility)
            .livekitRoomName("live_" + id.toString().replace("-", ""))
            .recordingEnabled(Boolean.TRUE.equals(req.recordingEnabled()))
            .createdAt(new Date())
            .build();
        // The row is saved before emitting, so the event carries the persisted state.
        session = repository.save(session);

        emit("live.created", session, null);
        return session;
    }

    /** Mark LIVE, mint an owner token. Idempotent for an already-live session. */
    @Transactional
    public Issued start(UUID userId, UUID id) {
        requireLiveKit();
        LiveSession session = load(id);
        // The owner check comes before the idempotent LIVE branch, so only the owner ever receives
        // a publishing token.
        if (!session.getOwnerId().equals(userId)) {
            throw new LiveSessionException(HttpStatus.FORBIDDEN, "FORBIDDEN",
                "Only the owner may start");
        }
        // Idempotent: starting an already-live session re-issues a token, no state change.
        if (session.getStatus() == LiveSessionStatus.LIVE) {
            return new Issued(session, issueToken(session, userId, true));
        }
        // CREATED and STARTING fall through to LIVE. Only terminal statuses are refused.
        if (session.getStatus().isTerminal()) {
            throw new LiveSessionException(HttpStatus.GONE, "LIVE_ENDED",
                "Broadcast already ended");
        }
        session.setStatus(LiveSessionStatus.LIVE);
        // A restart keeps the first start time.
        if (session.getStartedAt() == null) session.setStartedAt(new Date());
        session = repository.save(session);
        emit("live.started", session, null);
        return new Issued(session, issueToken(session, userId, true));
    }

    /**
     * Server-authoritative join. Only viable while {@code LIVE} and only if the
     * caller can see this session. Updates the watch count via the heartbeat
     * registry + persisted count.
     */
    @Transactional
    public Issued join(UUID userId, UUID id) {
        requireLiveKit();
        LiveSession session = load(id);
        // The status check runs before the access check. A non-live session answers CONFLICT even
        // to a caller who could not view it.
        if (session.getStatus() != LiveSessionStatus.LIVE) {
            throw new LiveSessionException(HttpStatus.CONFLICT, "LIVE_NOT_ACTIVE",
                "Broadcast is not live");
        }
        if (!canView(userId, session)) {
            throw new LiveSessionException(HttpStatus.FORBIDDEN, "FORBIDDEN",
                "You cannot watch this");
        }
        // The token is minted before the viewer is counted. If minting throws, the registry and
        // the persisted count stay unchanged.
        String token = issueToken(session, userId, false);
        // The registry deduplicates by user, so a second tab from the same user leaves the count
        // unchanged.
        int count = viewerRegistry.join(id, userId);
        LiveSession fresh = persistViewerCount(session, count);
        emit("live.viewerJoined", fresh, Map.of("viewerId", userId.toString()));
        emit("live.viewerCountChanged", fresh, Map.of("viewerCount", fresh.getViewerCount()));
        return new Issued(fresh, token);
    }

    /** Heartbeat — keeps the viewer alive in {@link LiveViewerRegistry}. */
    @Transactional
    public int heartbeat(UUID userId, UUID id) {
        // This only refreshes an entry that join created. It does not add unknown users, check
        // status or access, or persist the count.
        return viewerRegistry.heartbeat(id, userId);
    }

    /** Explicit leave (best-effort; a stale heartbeat covers a tab-close miss). */
    @Transactional
    public LiveSession leave(UUID userId, UUID id) {
        // Unlike join, an unknown id returns null instead of NOT_FOUND. A terminal session is
        // returned untouched, since end already cleared its viewers.
        LiveSession session = repository.findById(id).orElse(null);
        if (session == null || session.getStatus().isTerminal()) return session;
        int count = viewerRegistry.leave(id, userId);
        LiveSession fresh = persistViewerCount(session, count);
        emit("live.viewerLeft", fresh, Map.of("viewerId", userId.toString()));
        emit("live.viewerCountChanged", fresh, Map.of("viewerCount", fresh.getViewerCount()));
        return fresh;
    }

    /** Current watchers for the viewer panel — only visible to those who can view. */
    @Transactional(readOnly = true)
    public List<LiveViewerRegistry.Presence> viewers(UUID userId, UUID id) {
        LiveSession session = load(id);
        if (!canView(userId, session)) {
            throw new LiveSessionException(HttpStatus.FORBIDDEN, "FORBIDDEN",
                "You cannot watch this");
        }
        return viewerRegistry.viewers(id);
    }

    /**
     * Resolve users for a set of user ids — used to label the viewer panel.
     * {@code LiveViewerRegistry} only stores ids.
     */
    @Transactional(readOnly = true)
    public Map<UUID, User> resolveUsers(List<UUID> ids) {
        Map<UUID, User> out = new LinkedHashMap<>();
        // Ids with no matching user are absent from the result, and duplicate ids collapse to one
        // entry.
        for (User u : userRepository.findAllById(ids)) {
            out.put(u.getId(), u);
        }
        return out;
    }

    /**
     * Reap viewers whose heartbeat has gone stale (closed tab without an
     * explicit leave) and emit the corresponding count events.
     */
    @Transactional
    public void sweepStaleViewers(long graceMillis) {
        // Only sessions whose count changed come back. A terminal session's registry entry is
        // reclaimed here only when this sweep evicted at least one of its viewers.
        Map<UUID, Integer> changed = viewerRegistry.sweepStale(graceMillis);
        for (Map.Entry<UUID, Integer> e : changed.entrySet()) {
            repository.findById(e.getKey()).ifPresent(session -> {
                if (session.getStatus().isTerminal()) {
                    // Reclaim the per-session registry entry once the broadcast
                    // is over; otherwise the map entry stays forever.
                    viewerRegistry.clear(session.getId());
                    return;
                }
                LiveSession fresh = persistViewerCount(session, e.getValue());
                emit("live.viewerCountChanged", fresh,
                    Map.of("viewerCount", fresh.getViewerCount()));
            });
        }
    }

    /**
     * End a broadcast. Flips the terminal status, clears the viewers, then
     * closes the LiveKit room. {@code adminOverride} lets a caller other than
     * the owner end it.
     */
    @Transactional
    public LiveSession end(UUID userId, UUID id, String reason, boolean adminOverride) {
        LiveSession session = load(id);
        // An already-terminal session comes back unchanged to its owner (or an admin override);
        // any other caller is refused by the owner check below.
        if (session.getStatus().isTerminal()
                && (adminOverride || session.getOwnerId().equals(userId))) return session; // idempotent
        if (!adminOverride && !session.getOwnerId().equals(userId)) {
            throw new LiveSessionException(HttpStatus.FORBIDDEN, "FORBIDDEN",
                "Only the owner may end");
        }
        session.setStatus(LiveSessionStatus.ENDED);
        session.setEndedAt(new Date());
        // Null reason defaults to OWNER_ENDED.
        session.setEndReason(reason != null ? reason : "OWNER_ENDED");
        session.setViewerCount(0);
        session = repository.save(session);

        // The status and a zero count are saved first. Then the registry entry is dropped, then
        // the room is closed, and only then is the event emitted.
        viewerRegistry.clear(id);
        if (session.getLivekitRoomName() != null) {
            liveKitService.closeLivekitRoomByName(session.getLivekitRoomName());
        }
        emit("live.ended", session, Map.of("reason", session.getEndReason()));
        return session;
    }

    // ─── Reads ──────────────────────────────────────────────────────────────

    @Transactional(readOnly = true)
    public LiveSession get(UUID id, UUID userId) {
        LiveSession session = load(id);
        if (!canView(userId, session)) {
            throw new LiveSessionException(HttpStatus.FORBIDDEN, "FORBIDDEN",
                "You cannot watch this");
        }
        return session;
    }

    /** Active broadcast owned by {@code ownerId}, if any. */
    @Transactional(readOnly = true)
    public Optional<LiveSession> activeForOwner(UUID ownerId) {
        return repository.findByOwnerIdAndStatusIn(ownerId, ACTIVE_STATUSES).stream().findFirst();
    }

    // ─── Access ─────────────────────────────────────────────────────────────

    /** Owner always; otherwise gated by visibility + (for WORKSPACE/MEMBERS) context VIEW. */
    public boolean canView(UUID userId, LiveSession session) {
        // The owner check comes before the visibility switch, which is what lets the owner see a
        // PRIVATE session.
        if (session.getOwnerId().equals(userId)) return true;
        return switch (session.getVisibility()) {
            case PUBLIC -> true;
            case PRIVATE -> false;
            case WORKSPACE, MEMBERS -> {
                UUID target = session.getContextId() != null
                    ? session.getContextId() : session.getWorkspaceId();
                // With neither a context nor a workspace id, WORKSPACE and MEMBERS sessions are
                // visible to the owner only.
                yield target != null
                    && accessManager.hasPermission(userId.toString(), target, AccessRight.VIEW);
            }
        };
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private String issueToken(LiveSession session, UUID userId, boolean canPublish) {
        User user = userRepository.findById(userId).orElse(null);
        // A missing user or a null name shows as "User" in the room.
        String displayName = (user != null && user.getName() != null) ? user.getName() : "User";
        String metadata = buildMetadata(displayName, canPublish);
        return liveKitService.createToken(
            session.getLivekitRoomName(),
            userId.toString(),
            displayName,
            canPublish, // canPublish: host only; viewers are subscribe-only
            true,       // canSubscribe
            metadata,
            TOKEN_TTL_SECONDS
        );
    }

    private String buildMetadata(String displayName, boolean host) {
        try {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", displayName);
            m.put("live", true);
            m.put("role", host ? "host" : "viewer");
            return objectMapper.writeValueAsString(m);
        } catch (Exception e) {
            // A serialization failure yields empty metadata, and the token is still issued.
            return "{}";
        }
    }

    private LiveSession persistViewerCount(LiveSession session, int count) {
        session.setViewerCount(count);
        // maxViewerCount is a high-water mark. It rises with the count but is never lowered here.
        if (count > session.getMaxViewerCount()) session.setMaxViewerCount(count);
        return repository.save(session);
    }

    private void emit(String type, LiveSession session, Map<String, Object> extra) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("liveId", session.getId().toString());
        data.put("timestamp", System.currentTimeMillis());
        data.put("status", session.getStatus().name());
        data.put("viewerCount", session.getViewerCount());
        // Entries in extra overwrite the base fields of the same key.
        if (extra != null) data.putAll(extra);
        // Topic is the session's workspace; a session without a workspace
        // simply isn't fanned out — there's no workspace topic to address.
        if (session.getWorkspaceId() != null) {
            sseFanout.publish(new LiveKitEventBus.Event(
                type, session.getWorkspaceId(), session.getId(), data));
        }
    }

    private LiveSession load(UUID id) {
        return repository.findById(id).orElseThrow(() ->
            new LiveSessionException(HttpStatus.NOT_FOUND, "LIVE_NOT_FOUND", "Live not found"));
    }

    private void requireLiveKit() {
        if (!config.isLivekitConfigured()) {
            throw new LiveSessionException(HttpStatus.SERVICE_UNAVAILABLE, "LIVEKIT_DISABLED",
                "LiveKit is not configured");
        }
    }

    private static LiveSessionVisibility parseVisibility(String raw) {
        // Matching is case-insensitive and ignores surrounding spaces, so " public " becomes
        // PUBLIC.
        if (raw == null || raw.isBlank()) return LiveSessionVisibility.MEMBERS;
        try {
            return LiveSessionVisibility.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return LiveSessionVisibility.MEMBERS;
        }
    }

    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Public LiveKit URL for the client SDK. */
    public String livekitPublicUrl() {
        return config.getLivekitPublicUrl();
    }

    /** Result of a {@code start} / {@code join}: the updated session + a fresh token. */
    public record Issued(LiveSession session, String token) {}

    /**
     * Carries the HTTP status and a stable machine code alongside the message.
     */
    public static class LiveSessionException extends RuntimeException {
        private final HttpStatus status;
        private final String code;

        public LiveSessionException(HttpStatus status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        public HttpStatus getStatus() { return status; }
        public String getCode() { return code; }
    }
}
