package com.eldanix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.channels.ChannelActionPresentation;
import com.eldanix.channels.ChannelBanRepository;
import com.eldanix.channels.ChannelEvents;
import com.eldanix.channels.ChannelPageAccess;
import com.eldanix.channels.ChannelPostStats;
import com.eldanix.channels.ChannelPostViews;
import com.eldanix.channels.ChannelPostingGuard;
import com.eldanix.config.ChatAttachmentProperties;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.config.LiveKitHealthProbe;
import com.eldanix.config.RateLimiter;
import com.eldanix.livekit.DmCallRingingService;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.network.channel.NetworkChannelMemberRepository;
import com.eldanix.network.users.NetworkUserContactRepository;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.recordingpause.RecordingStartLock;
import com.eldanix.recordingpause.RecordingStateService;
import com.eldanix.repository.ArchivedChatRoomRepository;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.ChatFolderRoomRepository;
import com.eldanix.repository.ChatRoomPinRepository;
import com.eldanix.repository.LiveKitChatMessageReceiptRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.PinnedChatMessageRepository;
import com.eldanix.repository.PreviewRepository;
import com.eldanix.repository.ProcessingTaskRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.VideoWaveformRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.security.WorkspaceTokenScope;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.ChatPageShareService;
import com.eldanix.service.ContactLinkService;
import com.eldanix.service.DmHiddenService;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.service.LastSeenService;
import com.eldanix.service.LiveKitChatReceiptService;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.NotificationPrefsService;
import com.eldanix.service.NotificationService;
import com.eldanix.service.StickerCatalogService;
import com.eldanix.service.StoryService;
import com.eldanix.service.VideoWaveformService;
import com.eldanix.socket.OnlineUserService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints that hand out LiveKit access tokens. The bean is not created when the "desktop"
 * profile is active.
 */
@RestController
@RequestMapping(value = "/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
@Profile("!desktop")
public class LiveKitController {

    /**
     * These shared responses are built once and returned for every request, so nothing may change
     * their headers or bodies.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED =
        ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(
            new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));

    private static final ResponseEntity<Object> ROOM_NOT_FOUND =
        ResponseEntity.status(HttpStatus.NOT_FOUND).body(
            new ApiErrorResponse(false, "Room not found", "ROOM_NOT_FOUND"));

    /**
     * Package-visible so other code can match the error code string, which is the same literal as
     * in the response below.
     */
    static final String GROUP_LEAVE_LOCKED_CODE = "GROUP_LEAVE_LOCKED";

    private static final ResponseEntity<Object> GROUP_LEAVE_LOCKED =
        ResponseEntity.status(HttpStatus.FORBIDDEN).body(
            new ApiErrorResponse(false,
                "Members can't leave this group. Ask the group owner or an admin to remove you",
                "GROUP_LEAVE_LOCKED"));

    private static final ResponseEntity<Object> MESSAGE_NOT_FOUND =
        ResponseEntity.status(HttpStatus.NOT_FOUND).body(
            new ApiErrorResponse(false, "Message not found", "ERR_MESSAGE_NOT_FOUND"));

    private static final UUID LIVEKIT_AVATAR_DEVICE_ID = UUID.fromString("00000000-0000-0000-0000-000000000021");

    /** 10 MiB. */
    private static final long CHANNEL_AVATAR_MAX_BYTES = 10485760L;

    private final LiveKitService liveKitService;
    private final ChatRoomPinRepository chatRoomPinRepository;
    private final ExternalConfig config;
    private final LiveKitHealthProbe healthProbe;
    private final AccessManager accessManager;
    private final RateLimiter rateLimiter;
    private final LoggingService loggingService;
    private final UserRepository userRepository;
    private final ObjectMapper objectMapper;
    private final AttachmentService attachmentService;
    private final LiveKitEventBus liveKitEventBus;
    private final ConnectMetrics connectMetrics;
    private final AttachmentRepository attachmentRepository;
    private final PinnedChatMessageRepository pinnedChatMessageRepository;
    private final ArchivedChatRoomRepository archivedChatRoomRepository;
    private final ChatFolderRoomRepository chatFolderRoomRepository;
    private final Executor dataChannelExecutor;
    private final DmCallRingingService dmCallRingingService;
    private final NotificationService notificationService;
    private final MobilePushService mobilePushService;

    /**
     * Every field marked required = false stays null when no such bean exists, so each use needs a
     * null check.
     */
    @Autowired(required = false)
    private RecordingStateService recordingStates;
    @Autowired(required = false)
    private RecordingStartLock recordingStartLock;

    @Autowired(required = false)
    private ChatPageShareService chatPageShareService;

    @Autowired(required = false)
    private ChannelActionPresentation channelActionPresentation;

    @Autowired(required = false)
    private ChannelPostViews channelPostViews;

    /**
     * When no bean is present, Spring skips this field and the default instance stays in place, so
     * this field is never null.
     */
    @Autowired(required = false)
    private ChatAttachmentProperties chatAttachmentProperties = new ChatAttachmentProperties();
    private final NotificationPrefsService notificationPrefsService;

    @Autowired(required = false)
    private EmailNotificationService emailNotificationService;

    @Autowired(required = false)
    private FrontendEnvConfigService frontendEnvConfigService;

    @Autowired(required = false)
    private LastSeenService lastSeenService;

    @Autowired(required = false)
    private LiveKitRecordingRepository liveKitRecordingRepository;

    @Autowired(required = false)
    private PreviewRepository previewRepository;

    @Autowired(required = false)
    private VideoWaveformRepository videoWaveformRepository;

    @Autowired(required = false)
    private VideoWaveformService videoWaveformService;

    @Autowired(required = false)
    private ProcessingTaskRepository processingTaskRepository;

    @Autowired(required = false)
    private DmHiddenService dmHiddenService;

    @Autowired(required = false)
    private LiveKitChatReceiptService chatReceiptService;

    @Autowired(required = false)
    private LiveKitChatMessageReceiptRepository chatReceiptRepository;

    @Autowired(required = false)
    private StoryService storyService;

    /**
     * Resolved lazily through the provider, so a missing StickerCatalogService does not stop this
     * controller from starting.
     */
    @Autowired
    private ObjectProvider<StickerCatalogService> stickerCatalogServiceProvider;

    /**
     * False when the property is not set.
     */
    @Value("${network.users.enabled:false}")
    private boolean networkUsersEnabled;

    @Autowired(required = false)
    private NetworkUserContactRepository networkUserContactRepository;

    @Autowired(required = false)
    private NetworkChannelMemberRepository networkChannelMemberRepository;

    /** Presence service; optional. */
    @Autowired(required = false)
    private OnlineUserService onlineUserService;

    @Autowired(required = false)
    ContactLinkService contactLinkService;

    @Autowired(required = false)
    ChannelPostingGuard channelPostingGuard;

    /** Channel events; may be null when the bean isn't present. */
    @Autowired(required = false)
    ChannelEvents channelEvents;

    @Autowired(required = false)
    ChannelPostStats channelPostStats;

    @Autowired(required = false)
    ChannelPageAccess channelPageAccess;

    @Autowired(required = false)
    ChannelBanRepository channelBanRepository;

    /** True when the room is a broadcast channel. Absent posting guard → false. */
    private boolean isBroadcastChannel(LiveKitRoom room) {
        return channelPostingGuard != null && channelPostingGuard.broadcastChannel(room).isPresent();
    }

    /**
     * Should the roster be hidden on this channel: only for broadcast channels, and there
     * for unknown viewers and channel readers.
     */
    private boolean hidesRoster(LiveKitRoom room, UUID viewer) {
        if (!isBroadcastChannel(room)) return false;
        // An unknown viewer can't be shown to be a non-reader, so the roster stays hidden.
        return viewer == null || liveKitService.isChannelReader(room.getId(), viewer);
    }

    private static final ResponseEntity<Object> CHANNEL_READ_ONLY =
        ResponseEntity.status(HttpStatus.FORBIDDEN).body(
            new ApiErrorResponse(false, "Only the channel author can do this",
                "ERR_CHANNEL_READ_ONLY"));

    /**
     * Upper bound on pinned messages kept per room.
     */
    private static final int CHAT_MAX_PINNED_MESSAGES_PER_ROOM = 50;

    public LiveKitController(
        LiveKitService liveKitService,
        ChatRoomPinRepository chatRoomPinRepository,
        ExternalConfig config,
        LiveKitHealthProbe healthProbe,
        AccessManager accessManager,
        RateLimiter rateLimiter,
        LoggingService loggingService,
        UserRepository userRepository,
        ObjectMapper objectMapper,
        AttachmentService attachmentService,
        LiveKitEventBus liveKitEventBus,
        ConnectMetrics connectMetrics,
        AttachmentRepository attachmentRepository,
        PinnedChatMessageRepository pinnedChatMessageRepository,
        ArchivedChatRoomRepository archivedChatRoomRepository,
        ChatFolderRoomRepository chatFolderRoomRepository,
        @Qualifier("livekitDataChannelExecutor") Executor dataChannelExecutor,
        DmCallRingingService dmCallRingingService,
        NotificationService notificationService,
        MobilePushService mobilePushService,
        NotificationPrefsService notificationPrefsService
    ) {
        this.liveKitService = liveKitService;
        this.config = config;
        this.healthProbe = healthProbe;
        this.accessManager = accessManager;
        this.rateLimiter = rateLimiter;
        this.loggingService = loggingService;
        this.userRepository = userRepository;
        this.objectMapper = objectMapper;
        this.attachmentService = attachmentService;
        this.liveKitEventBus = liveKitEventBus;
        this.connectMetrics = connectMetrics;
        this.attachmentRepository = attachmentRepository;
        this.pinnedChatMessageRepository = pinnedChatMessageRepository;
        this.archivedChatRoomRepository = archivedChatRoomRepository;
        this.chatFolderRoomRepository = chatFolderRoomRepository;
        this.dataChannelExecutor = dataChannelExecutor;
        this.dmCallRingingService = dmCallRingingService;
        this.notificationService = notificationService;
        this.mobilePushService = mobilePushService;
        this.notificationPrefsService = notificationPrefsService;
        this.chatRoomPinRepository = chatRoomPinRepository;
    }

    /** Check if LiveKit is configured and the server actually responds. */
    private boolean isAvailable() {
        // Token endpoints need both the config and a reachable server. Either one failing gives
        // LIVEKIT_DISABLED (503).
        return config.isLivekitConfigured() && healthProbe.isReachable();
    }

    /** Whether authenticated chat can be used (config only — not tied to WebRTC reachability). */
    private boolean isChatAvailable() {
        return config.isLivekitConfigured();
    }

    /**
     * Any exception from the permission check is logged and counts as no VIEW access.
     */
    private boolean hasWorkspaceAccess(UUID userId, UUID workspaceId) {
        try {
            return accessManager.hasPermission(userId.toString(), workspaceId, AccessRight.VIEW);
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
    }

    /** Canonical 403 for LiveKit room access denial. */
    private ResponseEntity<Object> forbiddenResponse() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
            .body(new ApiErrorResponse(false, "Access denied", "ERR_FORBIDDEN"));
    }

    /**
     * DM block gate: refuses when the actor can't reach the DM counterparty.
     * Non-DM rooms always pass.
     *
     * @return a 403 response when forbidden, {@code null} when allowed
     */
    private ResponseEntity<Object> dmBlockGate(LiveKitRoom room, UUID actor) {
        if (room == null || room.getType() != LiveKitRoomType.DM) return null;
        // An actor who is not user A is treated as user B, so the counterparty is user A.
        UUID counterparty = actor.equals(room.getDmUserA()) ? room.getDmUserB() : room.getDmUserA();
        // A DM with no recorded other side passes the gate.
        if (counterparty == null) return null;
        if (dmCallRingingService.canReach(actor, counterparty)) return null;
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false,
            "Send a contact request before messaging this person", "ERR_CONTACT_INVITE_REQUIRED"));
    }

    /**
     * Chat-reach gate for workspace-scoped tokens. Such a token reaches only members of its
     * own workspace, so an operation targeting another workspace, or a counterparty without
     * access to the token's workspace, is refused. Vacuous when no token scope is set.
     *
     * @param counterparty  the other party's user id, or {@code null} when not known
     * @param requestedWorkspaceId  the workspace this operation targets (may be {@code null})
     * @return a 403 response when forbidden, {@code null} when allowed
     */
    private ResponseEntity<Object> workspaceTokenDmGate(UUID counterparty, UUID requestedWorkspaceId) {
        // This gate does nothing when the request carries no workspace token scope.
        UUID tokenWorkspace = WorkspaceTokenScope.current();
        if (tokenWorkspace == null) return null;

        // A null requested workspace is never cross-workspace. For example, token workspace W1
        // with request W2 is refused, while W1 with null goes on to the counterparty check.
        boolean crossWorkspace = requestedWorkspaceId != null && !tokenWorkspace.equals(requestedWorkspaceId);
        // When a scope is set, an unknown (null) counterparty is always refused.
        if (!crossWorkspace && counterparty != null && hasWorkspaceAccess(counterparty, tokenWorkspace)) {
            return null;
        }
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false,
            "This token reaches only members of its own workspace", "ERR_DM_OUTSIDE_TOKEN_WORKSPACE"));
    }

    // ─── Authenticated endpoints ───

    @PostMapping("/token")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Generate LiveKit access token for a room")
    public ResponseEntity<Object> createToken(
        @RequestBody Map<String, Object> body,
        @CurrentUser UserPrincipal currentUser
    ) {
        // Calls need the server to be reachable. Chat-only paths use isChatAvailable instead.
        if (!isAvailable()) return LIVEKIT_DISABLED;

        String roomName = asString(body.get("roomName"));
        if (roomName == null || roomName.isBlank()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "roomName is required", "ERR_BAD_REQUEST"));
        }

        // Both flags default to true when missing or not boolean. They are only requests, and
        // publishing is narrowed further below.
        boolean canPublish = asBoolean(body.get("canPublish"), true);
        boolean canSubscribe = asBoolean(body.get("canSubscribe"), true);
        UUID userId = currentUser.getId();

        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomByLivekitName(roomName);
        // A deleted room gives the same 404 as a missing one.
        if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) {
            return ROOM_NOT_FOUND;
        }

        LiveKitRoom room = roomOpt.get();

        // Live story streams have their own token check; a matched but denied request ends here.
        StoryService.LiveStoryTokenAccess liveStoryAccess = storyService == null
            ? StoryService.LiveStoryTokenAccess.noMatch()
            : storyService.checkLiveStoryTokenAccess(userId, roomName, canPublish, canSubscribe);
        if (liveStoryAccess.matched() && !liveStoryAccess.allowed()) {
            return ResponseEntity.status(liveStoryAccess.status()).body(new ApiErrorResponse(
                false, liveStoryAccess.message(), liveStoryAccess.code()));
        }

        // Private notes room: chat only, no call.
        if (room.getType() == LiveKitRoomType.SELF) {
            return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, "Notes chat has no calls", "ERR_SELF_CHAT_NO_CALL"));
        }

        // INVITE room: reopen an inactive room if allowed, and refuse expired invites
        if (room.getType() == LiveKitRoomType.INVITE) {
            // An inactive invite room is reopened only if the service allows it. Otherwise the
            // caller gets 404, not 410.
            if (!room.isActive() && !liveKitService.reopenInviteIfAllowed(room)) {
                return ROOM_NOT_FOUND;
            }
            // A null expiry means the invite never expires. The check runs after any reopen, so a
            // reopened room with a past expiry still gives 410.
            if (room.getInviteExpiresAt() != null && room.getInviteExpiresAt().before(new Date())) {
                return ResponseEntity.status(HttpStatus.GONE)
                    .body(new ApiErrorResponse(false, "Invite expired", "INVITE_EXPIRED"));
            }
        }

        // storyLiveGrant is set only when normal room access fails and the story check allows the
        // caller. Only then are the reader and DM gates below skipped.
        boolean storyLiveGrant = false;
        if (!liveKitService.canAccessRoom(userId, room)) {
            // No room access and no story grant means a generic 403.
            if (!liveStoryAccess.allowed()) return forbiddenResponse();
            storyLiveGrant = liveStoryAccess.storyLive();
        }

        // Channel readers get no call token.
        if (!storyLiveGrant && liveKitService.isChannelReader(room.getId(), userId)) return CHANNEL_READ_ONLY;

        // DM block gate — a DM call honours the same reach rule as DM messaging.
        if (!storyLiveGrant && dmBlockGate(room, userId) != null) return forbiddenResponse();

        if (room.getType() == LiveKitRoomType.DM) {
            // A DM room is activated before its token is issued, so that the room is active by the
            // time the client connects.
            liveKitService.activateDmRoomForToken(room);
        }

        // Open or reuse the call session before handing out a token (GROUP rooms only).
        if (room.getType() == LiveKitRoomType.GROUP) {
            // The session is opened or reused before the token is created, so a joining member
            // lands in the current session.
            liveKitService.openOrReuseCallSession(room, userId);
        }

        User user = userRepository.findById(userId).orElse(null);
        // A user id with no stored user still gets a token, named "User" with empty metadata "{}".
        String displayName = user != null ? user.getName() : "User";
        String metadataJson = user != null
            ? buildUserMetadataJson(user, callClientKind(userId)) : "{}";

        // Publish rights are narrowed per room, and the allowed publish sources go into the token.
        canPublish = canPublish && liveKitService.canPublishInRoom(room, userId);
        // The same source list goes into the token and into the response, so the client and server
        // agree.
        List<String> allowedSources = liveKitService.allowedPublishSources(room, userId);

        String jwt = liveKitService.createToken(
            roomName,
            userId.toString(),
            displayName,
            canPublish,
            canSubscribe,
            metadataJson,
            21600, // token lifetime in seconds (6 hours)
            allowedSources
        );

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token", jwt);
        out.put("canPublish", canPublish);
        // Advertise the allowed publish sources only when there are any.
        if (!allowedSources.isEmpty()) out.put("allowedPublishSources", allowedSources);
        // Room-wide call mode.
        out.put("callMode", room.effectiveCallMode().name());
        out.put("url", config.getLivekitPublicUrl());
        out.put("identity", userId.toString());
        out.put("name", displayName);
        // `roomName` mirrors `livekitRoomName`.
        out.put("roomId", room.getId().toString());
        out.put("livekitRoomName", room.getLivekitRoomName());
        out.put("roomName", room.getLivekitRoomName());
        out.put("roomType", room.getType().name());

        return ResponseEntity.ok(out);
    }

    // ─── Anonymous token (no auth) ───

    @PostMapping("/token/anonymous")
    @Operation(summary = "Generate anonymous LiveKit token (no auth required)")
    public ResponseEntity<Object> createAnonymousToken(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        if (!isAvailable()) return LIVEKIT_DISABLED;

        // The rate limit is keyed by client IP and checked before any room lookup, so requests for
        // unknown rooms also count toward it.
        String rateLimitKey = "lk:anon-token:" + rateLimiter.getClientIp(request);
        if (rateLimiter.isRateLimited(rateLimitKey)) {
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR_RATE_LIMIT"));
        }

        String roomName = asString(body.get("roomName"));
        if (roomName == null || roomName.isBlank()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "roomName is required", "ERR_BAD_REQUEST"));
        }

        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomByLivekitName(roomName);
        // Guests reach only INVITE rooms that are already active. Unlike the authenticated path,
        // an inactive room is never reopened here, and every other room type gives 404.
        if (roomOpt.isEmpty() || !roomOpt.get().isActive() || roomOpt.get().getType() != LiveKitRoomType.INVITE) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Room not found or inactive", "ROOM_NOT_FOUND"));
        }

        LiveKitRoom room = roomOpt.get();

        // Check invite expiration
        if (room.getInviteExpiresAt() != null && room.getInviteExpiresAt().before(new Date())) {
            return ResponseEntity.status(HttpStatus.GONE)
                .body(new ApiErrorResponse(false, "Invite expired", "INVITE_EXPIRED"));
        }

        // Approval is checked with no user (null). A room that needs approval returns 409 rather
        // than issuing a token.
        if (liveKitService.inviteNeedsApproval(room, null)) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ApiErrorResponse(false, "Approval required", "APPROVAL_REQUIRED"));
        }

        String displayName = asString(body.get("name"));
        // A missing or blank name becomes "Guest".
        if (displayName == null || displayName.isBlank()) displayName = "Guest";

        // The identity is "anon_" plus the first 8 hex characters of a random UUID, for example
        // "anon_3f2a9c1b". That is 13 characters carrying 32 random bits.
        String identity = "anon_" + UUID.randomUUID().toString().substring(0, 8);
        // Guests publish only where the room allows publishing without a user.
        boolean canPublish = asBoolean(body.get("canPublish"), true)
            && liveKitService.canPublishInRoom(room, null);

        Map<String, Object> meta = new LinkedHashMap<>();
        // The metadata map holds an explicit null userId next to anonymous=true.
        meta.put("userId", null);
        meta.put("name", displayName);
        meta.put("anonymous", true);
        String metadataJson;
        try {
            // If serialization fails, the metadata falls back to "{}" and the token is still
            // issued.
            metadataJson = objectMapper.writeValueAsString(meta);
        } catch (Exception e) {
            metadataJson = "{}";
        }

        // Guests always get subscribe rights. This shorter overload takes no lifetime or
        // publish-source list, unlike the authenticated call.
        String jwt = liveKitService.createToken(roomName, identity, displayName, canPublish, true, metadataJson);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token", jwt);
        out.put("url", config.getLivekitPublicUrl());
        out.put("identity", identity);
        out.put("name", displayName);
        out.put("canPublish", canPublish);
        // Same call mode as the authenticated grant.
        out.put("callMode", room.effectiveCallMode().name());
        return ResponseEntity.ok(out);
    }

}
