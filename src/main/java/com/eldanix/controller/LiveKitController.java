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
import com.eldanix.channels.ChannelAction;
import com.eldanix.channels.ChannelBan;
import com.eldanix.channels.ChannelEmoji;
import com.eldanix.channels.ChannelPrivacy;
import com.eldanix.channels.ChannelRoom;
import com.eldanix.device.ClientKind;
import com.eldanix.livekit.ChatMessagePlaceholders;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessType;
import com.eldanix.model.ArchivedChatRoom;
import com.eldanix.model.Attachment;
import com.eldanix.model.ChannelJoinRequest;
import com.eldanix.model.ChatRoomPin;
import com.eldanix.model.GroupInvitation;
import com.eldanix.model.GroupMember;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.LiveKitCallSession;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitChatMessageReceipt;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MessageReaction;
import com.eldanix.model.ParentType;
import com.eldanix.model.PinnedChatMessage;
import com.eldanix.model.Preview;
import com.eldanix.model.ProcessingTask;
import com.eldanix.model.RoleType;
import com.eldanix.model.RoomNotificationPref;
import com.eldanix.model.TaskStatusAtt;
import com.eldanix.model.TaskTypeAtt;
import com.eldanix.network.channel.NetworkChannelMember;
import com.eldanix.payload.response.GlobalUserDto;
import com.eldanix.privacy.PrivacyDoor;
import com.eldanix.service.MeetingSummaryWait;
import com.eldanix.service.RecordingStatuses;
import com.eldanix.service.RecordingUploadRetryPolicy;
import com.eldanix.service.WorkspaceGroupRosterService;
import com.eldanix.util.InMemoryMultipartFile;
import com.eldanix.util.UserAvatarUrl;
import io.livekit.server.WebhookReceiver;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import livekit.LivekitModels;
import livekit.LivekitWebhook;
import lombok.RequiredArgsConstructor;
import org.springframework.http.CacheControl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.multipart.MultipartFile;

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

  @PostMapping("/rooms")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Create a LiveKit room for a workspace")
  public ResponseEntity<Object> createRoom(
      @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
    if (!isAvailable()) return LIVEKIT_DISABLED;
    String workspaceId = asString(body.get("workspaceId"));
    String name = asString(body.get("name"));
    // Only missing values are rejected. Blank strings get through this check.
    if (workspaceId == null || name == null)
      return ResponseEntity.badRequest()
          .body(new ApiErrorResponse(false, "workspaceId and name required", "ERR_BAD_REQUEST"));
    // This parse runs before the try block, so a malformed workspaceId never reaches the ERR03
    // handler below.
    UUID wsId = UUID.fromString(workspaceId);
    UUID callerId = currentUser.getId();
    if (!hasWorkspaceAccess(callerId, wsId)) return forbiddenResponse();
    try {
      String channelType = asString(body.get("channelType"));
      String linkedItemId = asString(body.get("linkedItemId"));
      String linkedItemType = asString(body.get("linkedItemType"));
      Integer maxParticipants = asInteger(body.get("maxParticipants"));
      Integer emptyTimeoutSec = asInteger(body.get("emptyTimeoutSec"));
      String icon = asString(body.get("icon"));
      String description = asString(body.get("description"));
      LiveKitRoom room =
          liveKitService.createRoom(
              wsId,
              name,
              callerId,
              linkedItemId != null ? UUID.fromString(linkedItemId) : null,
              linkedItemType,
              maxParticipants,
              emptyTimeoutSec);
      // Apply fields that require a save after creation
      boolean dirty = false;
      // A blank channelType or icon is ignored, but description is applied even when it is an
      // empty string.
      if (channelType != null && !channelType.isBlank()) {
        room.setChannelType(channelType);
        dirty = true;
      }
      if (icon != null && !icon.isBlank()) {
        room.setIcon(icon);
        dirty = true;
      }
      if (description != null) {
        room.setDescription(description);
        dirty = true;
      }
      // The second save only runs when one of the optional fields was set.
      if (dirty) liveKitService.saveRoom(room);
      return ResponseEntity.ok(roomToDto(room));
    } catch (Exception e) {
      loggingService.logException(e);
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
          .body(new ApiErrorResponse(false, "Failed to create room", "ERR03"));
    }
  }

  @GetMapping("/rooms")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "List LiveKit rooms for a workspace")
  public ResponseEntity<Object> listRooms(
      @RequestParam UUID workspaceId,
      @RequestParam(defaultValue = "true") boolean activeOnly,
      @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
    List<LiveKitRoom> rooms = liveKitService.listRooms(workspaceId, activeOnly);
    // Live counts are fetched once for the whole list rather than once per room.
    Map<String, Integer> liveCounts = liveKitService.getLiveParticipantCounts();
    // Annotate each row with the caller's pin; one query covers every row below.
    Map<UUID, Date> pinnedAt = pinnedAtByRoom(currentUser.getId());
    return ResponseEntity.ok(
        rooms.stream()
            .map(room -> withPin(roomToDto(room, liveCounts), pinnedAt.get(room.getId())))
            .toList());
  }

  /**
   * The caller's room pins keyed by room id. If a user has more than one pin row for a room,
   * the first one wins so the map collector never throws on them.
   */
  private Map<UUID, Date> pinnedAtByRoom(UUID userId) {
    return chatRoomPinRepository.findByUserId(userId).stream()
        .collect(
            Collectors.toMap(
                ChatRoomPin::getRoomId, ChatRoomPin::getPinnedAt, (first, second) -> first));
  }

  private Map<String, Object> withPin(Map<String, Object> dto, Date pinnedAt) {
    // This writes into the map it is given, so roomToDto must return a mutable map. The value is
    // epoch milliseconds, or null when the caller has no pin on the room.
    dto.put("pinnedAt", pinnedAt != null ? pinnedAt.getTime() : null);
    return dto;
  }

  @GetMapping("/rooms/{roomId}")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Get room details")
  public ResponseEntity<Object> getRoom(
      @PathVariable UUID roomId,
      @RequestParam UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
    Optional<LiveKitRoom> roomOpt = liveKitService.getRoom(roomId, workspaceId);
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    var room = roomOpt.get();
    // An inaccessible room is answered like a missing one, not with 403.
    if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
    // DM rooms get a DTO built for the viewer, not the shared room DTO.
    if (room.getType() == LiveKitRoomType.DM) {
      return ResponseEntity.ok(dmDtoForViewer(room, currentUser.getId()));
    }
    return ResponseEntity.ok(roomToDto(room));
  }

  @GetMapping("/rooms/{roomId}/permissions")
  @PreAuthorize("isAuthenticated()")
  @Operation(
      summary = "Authorization flags for the current user on this room",
      description =
          "Returns the set of moderation rights the caller has on the room. Drives "
              + "frontend visibility of moderator UI (accept/reject join requests, "
              + "kick, force-mute, edit). Backend endpoints enforce the same rights "
              + "authoritatively — this is purely a hint for the UI to avoid "
              + "rendering buttons that would 403.")
  public ResponseEntity<Object> getRoomPermissions(
      @PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    // The room is looked up by id alone, because this endpoint takes no workspaceId.
    Optional<LiveKitRoom> permRoomOpt = liveKitService.findRoomById(roomId);
    if (permRoomOpt.isEmpty() || permRoomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    var permRoom = permRoomOpt.get();
    // A user who is live in the room's call may read the flags even without regular room access.
    if (!liveKitService.canAccessRoom(currentUser.getId(), permRoom)
        && !liveKitService.isInLiveCall(currentUser.getId(), permRoom)) return ROOM_NOT_FOUND;
    boolean canModerate = liveKitService.canModerateRoom(currentUser.getId(), permRoom);
    boolean canRecord = liveKitService.canStartRecording(currentUser.getId(), permRoom);
    boolean canStopRecordings = liveKitService.canStopAnyRecording(currentUser.getId(), permRoom);
    return ResponseEntity.ok(
        Map.of(
            "canModerate", canModerate,
            "canRecord", canRecord,
            "canStopRecordings", canStopRecordings));
  }

  @PatchMapping("/rooms/{roomId}/lobby")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Turn the host approval lobby of an invite call on or off")
  public ResponseEntity<Object> setInviteLobby(
      @PathVariable UUID roomId,
      @RequestBody Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    if (!isAvailable()) return LIVEKIT_DISABLED;
    Object raw = body.get("requireApproval");
    // Only a JSON boolean passes this check. A string "true", a number or a missing key all get a
    // 400.
    if (!(raw instanceof Boolean requireApproval)) {
      return ResponseEntity.badRequest()
          .body(new ApiErrorResponse(false, "requireApproval is required", "ERR_BAD_REQUEST"));
    }
    Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    // Non-moderators get an explicit 403 here, while updateRoom and deleteRoom answer them with
    // 404.
    if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) {
      return ResponseEntity.status(HttpStatus.FORBIDDEN)
          .body(new ApiErrorResponse(false, "Forbidden", "ERR_403"));
    }
    try {
      LiveKitRoom room = liveKitService.setInviteRequireApproval(roomId, requireApproval);
      return ResponseEntity.ok(Map.of("requireApproval", room.isRequireApproval()));
    } catch (RuntimeException e) {
      // The service reports a room that is not an invite call only through a RuntimeException
      // whose message is exactly "NOT_AN_INVITE". Any other exception is rethrown, so changing
      // that message on the service side turns the 400 into an unhandled error.
      if ("NOT_AN_INVITE".equals(e.getMessage())) {
        return ResponseEntity.badRequest()
            .body(new ApiErrorResponse(false, "Not an invite call", "NOT_AN_INVITE"));
      }
      throw e;
    }
  }

  @PatchMapping("/rooms/{roomId}/pin")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Pin or unpin a room for the caller")
  public ResponseEntity<Object> updateRoomPin(
      @PathVariable UUID roomId,
      @RequestBody Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
    if (!liveKitService.canAccessRoom(currentUser.getId(), roomOpt.get())) return ROOM_NOT_FOUND;
    // The fallback passed here is false, so a body that yields no value unpins the room.
    boolean pinned = asBoolean(body.get("pinned"), false);
    Optional<ChatRoomPin> existing =
        chatRoomPinRepository.findByRoomIdAndUserId(roomId, currentUser.getId());
    if (!pinned) {
      // Unpinning a room that has no pin row does nothing and still returns 200.
      existing.ifPresent(chatRoomPinRepository::delete);
      return ResponseEntity.ok(pinToDto(roomId, null));
    }
    Date now = new Date();
    // Re-pinning a room that is already pinned keeps the original pinnedAt and only moves
    // updatedAt, so repeated pin requests leave the pin order unchanged.
    ChatRoomPin pin =
        existing.orElseGet(
            () ->
                ChatRoomPin.builder()
                    .roomId(roomId)
                    .userId(currentUser.getId())
                    .pinnedAt(now)
                    .createdAt(now)
                    .build());
    pin.setUpdatedAt(now);
    chatRoomPinRepository.save(pin);
    return ResponseEntity.ok(pinToDto(roomId, pin.getPinnedAt()));
  }

  @PatchMapping("/rooms/{roomId}")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Update room name or metadata")
  public ResponseEntity<Object> updateRoom(
      @PathVariable UUID roomId,
      @RequestParam UUID workspaceId,
      @RequestBody Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
    var roomOpt = liveKitService.getRoom(roomId, workspaceId);
    if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
    var room = roomOpt.get();
    if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
    // The containsKey checks make a key sent with a null value clear the field, while an absent
    // key leaves it unchanged.
    if (body.containsKey("name")) room.setName(asString(body.get("name")));
    if (body.containsKey("metadata")) room.setMetadata(asString(body.get("metadata")));
    if (body.containsKey("icon")) room.setIcon(asString(body.get("icon")));
    if (body.containsKey("description")) room.setDescription(asString(body.get("description")));
    if (body.containsKey("topic")) room.setTopic(asString(body.get("topic")));
    // updatedAt is bumped and the room is saved even when the body contains none of the keys
    // above.
    room.setUpdatedAt(new Date());
    liveKitService.saveRoom(room);
    return ResponseEntity.ok(roomToDto(room));
  }

  /** The webinar rostrum: who may publish in this room, and who is the host. */
  @GetMapping("/rooms/{roomId}/speakers")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Who may publish in this room (webinar rostrum)")
  public ResponseEntity<Object> listSpeakers(
      @PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
    var roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    var room = roomOpt.get();
    // Unlike most room endpoints here, an inaccessible room gets 403 here rather than 404.
    if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return forbiddenResponse();
    return ResponseEntity.ok(speakersDto(room, currentUser.getId()));
  }

  @PostMapping("/rooms/{roomId}/speakers")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Give a participant the floor in a webinar")
  public ResponseEntity<Object> addSpeaker(
      @PathVariable UUID roomId,
      @RequestBody Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    var roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    var room = roomOpt.get();
    if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
    UUID speakerId;
    try {
      // A missing userId reaches UUID.fromString as null and throws just like a malformed one, so
      // both cases fall into the same 400 response.
      speakerId = UUID.fromString(asString(body.get("userId")));
    } catch (Exception e) {
      return ResponseEntity.badRequest()
          .body(new ApiErrorResponse(false, "userId is required", "ERR_BAD_REQUEST"));
    }
    liveKitService.grantSpeaker(room, speakerId, currentUser.getId());
    return ResponseEntity.ok(speakersDto(room, currentUser.getId()));
  }

  @DeleteMapping("/rooms/{roomId}/speakers/{userId}")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Take the floor back from a webinar speaker")
  public ResponseEntity<Object> removeSpeaker(
      @PathVariable UUID roomId, @PathVariable UUID userId, @CurrentUser UserPrincipal currentUser) {
    var roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
    var room = roomOpt.get();
    if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
    liveKitService.revokeSpeaker(room, userId);
    return ResponseEntity.ok(speakersDto(room, currentUser.getId()));
  }

  private Map<String, Object> speakersDto(LiveKitRoom room, UUID viewerId) {
    List<Map<String, Object>> speakers =
        liveKitService.listSpeakers(room.getId()).stream()
            .map(
                speaker -> {
                  Map<String, Object> item = new LinkedHashMap<>();
                  item.put("userId", speaker.getUserId().toString());
                  // Each speaker costs one user lookup. A speaker with no matching user gets a
                  // null name.
                  item.put(
                      "name",
                      userRepository.findById(speaker.getUserId()).map(User::getName).orElse(null));
                  item.put(
                      "grantedBy",
                      speaker.getGrantedBy() != null ? speaker.getGrantedBy().toString() : null);
                  item.put("createdAt", speaker.getCreatedAt());
                  return item;
                })
            .toList();
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("roomId", room.getId().toString());
    out.put("callMode", room.effectiveCallMode().name());
    // The host is the room's creator, or null when the room has no creator.
    out.put("hostUserId", room.getCreatedBy() != null ? room.getCreatedBy().toString() : null);
    out.put("speakers", speakers);
    out.put("canPublish", liveKitService.canPublishInRoom(room, viewerId));
    return out;
  }

  // ── Room archives ────────────────────────────────────────────────────────────────────

  @GetMapping("/room-archives")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "List my archived chat rooms, most recently archived first")
  public ResponseEntity<Object> listArchivedRooms(@CurrentUser UserPrincipal currentUser) {
    List<Map<String, Object>> archives =
        archivedChatRoomRepository.findByUserIdOrderByArchivedAtDesc(currentUser.getId()).stream()
            .map(
                archive -> {
                  Map<String, Object> dto = new LinkedHashMap<>();
                  dto.put("roomId", archive.getRoomId().toString());
                  dto.put("archivedAt", archive.getArchivedAt().getTime());
                  return dto;
                })
            .toList();
    return ResponseEntity.ok(archives);
  }

  @PostMapping("/rooms/{roomId}/archive")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Move a chat into my archive (idempotent)")
  public ResponseEntity<Object> archiveRoom(
      @PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
    Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
    if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
    if (!liveKitService.canAccessRoom(currentUser.getId(), roomOpt.get())) return forbiddenResponse();
    Optional<ArchivedChatRoom> existing =
        archivedChatRoomRepository.findByUserIdAndRoomId(currentUser.getId(), roomId);
    // Archiving is idempotent. A repeat call returns the first archivedAt and does not increment
    // the counter again.
    Date archivedAt = existing.map(ArchivedChatRoom::getArchivedAt).orElse(null);
    if (existing.isEmpty()) {
      archivedAt = new Date();
      archivedChatRoomRepository.save(
          ArchivedChatRoom.builder()
              .userId(currentUser.getId())
              .roomId(roomId)
              .archivedAt(archivedAt)
              .build());
      connectMetrics.chatRoomArchivedCounter.increment();
    }
    return ResponseEntity.ok(Map.of("roomId", roomId.toString(), "archivedAt", archivedAt.getTime()));
  }

  @DeleteMapping("/rooms/{roomId}/archive")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Restore a chat from my archive (idempotent)")
  public ResponseEntity<Object> unarchiveRoom(
      @PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
    boolean restored =
        archivedChatRoomRepository.findByUserIdAndRoomId(currentUser.getId(), roomId).isPresent();
    // The counter moves only when a row actually existed. Restoring a room that is not archived
    // still returns 200, with success set to false.
    if (restored) {
      archivedChatRoomRepository.deleteByUserIdAndRoomId(currentUser.getId(), roomId);
      connectMetrics.chatRoomUnarchivedCounter.increment();
    }
    return ResponseEntity.ok(Map.of("success", restored));
  }

  @DeleteMapping("/rooms/{roomId}")
  @PreAuthorize("isAuthenticated()")
  @Operation(summary = "Delete (end) a LiveKit room")
  public ResponseEntity<Object> deleteRoom(
      @PathVariable UUID roomId,
      @RequestParam UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    if (!isChatAvailable()) return LIVEKIT_DISABLED;
    if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
    var roomOpt = liveKitService.getRoom(roomId, workspaceId);
    if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
    if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) return ROOM_NOT_FOUND;
    // The room is deleted first. If either cleanup call below throws, the room is already gone.
    liveKitService.deleteRoom(roomId, workspaceId);
    // Drop every user's archive and folder entries for this room.
    archivedChatRoomRepository.deleteByRoomId(roomId);
    chatFolderRoomRepository.deleteByRoomId(roomId);
    return ResponseEntity.ok(Map.of("success", true));
  }


    // ──────────────────────────── Guest access ────────────────────────────
    //
    // These check CHAT availability rather than LiveKit availability.
    //
    // A group the caller may not moderate is indistinguishable from "no such group" (404):
    // both checks collapse to ROOM_NOT_FOUND.

    /**
     * Read the guest-access settings and the current call's guest link.
     */
    @GetMapping("/groups/{roomId}/guest-access")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Read the guest-access settings and the current call's guest link")
    public ResponseEntity<Object> getGuestAccess(@PathVariable UUID roomId,
                                                 @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        // A deleted room and a room of any type other than GROUP are treated as missing, so guest
        // access can only be read on a live group.
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.GROUP) {
            return ROOM_NOT_FOUND;
        }
        // The moderation check runs only after the room is known to exist. A caller who may not
        // moderate then gets the same 404 as for a missing room.
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) {
            return ROOM_NOT_FOUND;
        }
        return ResponseEntity.ok(guestAccessDto(room));
    }

    /**
     * Update guest-access settings. If {@code guestAccessEnabled} is switched off, the current
     * call's link is revoked and its guests are disconnected.
     *
     * <p>The flags are read from the raw body map, so {@code containsKey} tells an absent
     * key apart from an explicit {@code false}; absent keys are passed on as {@code null}.
     */
    @PatchMapping("/groups/{roomId}/guest-access")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Update guest-access settings",
            description = "Switching guestAccess off takes effect immediately: the link to the call in progress is revoked and the guests it admitted are disconnected.")
    public ResponseEntity<Object> updateGuestAccess(@PathVariable UUID roomId,
                                                    @RequestBody Map<String, Object> body,
                                                    @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom existing = liveKitService.findRoomById(roomId).orElse(null);
        if (existing == null || existing.isDeleted() || existing.getType() != LiveKitRoomType.GROUP) {
            return ROOM_NOT_FOUND;
        }
        if (!liveKitService.canModerateRoom(currentUser.getId(), existing)) {
            return ROOM_NOT_FOUND;
        }
        Boolean guestAccess = body.containsKey("guestAccessEnabled")
                ? asBoolean(body.get("guestAccessEnabled"), false) : null;
        Boolean requireApproval = body.containsKey("requireApproval")
                ? asBoolean(body.get("requireApproval"), true) : null;
        try {
            LiveKitRoom room = liveKitService.updateGuestAccessSettings(roomId, guestAccess, requireApproval);
            return ResponseEntity.ok(guestAccessDto(room));
        } catch (RuntimeException e) {
            // Only RuntimeException is mapped here. The service reports known failures through the
            // exception message.
            return mapGuestAccessError(e);
        }
    }

    /**
     * Revoke the current call's guest link: the URL stops working at once and the guests it
     * admitted are disconnected. The call itself continues for members.
     */
    @DeleteMapping("/groups/{roomId}/guest-access/link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Revoke the current call's guest link — the URL stops working at once and the guests it let in are disconnected. The call itself continues for members.")
    public ResponseEntity<Object> revokeGuestCallLink(@PathVariable UUID roomId,
                                                      @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom existing = liveKitService.findRoomById(roomId).orElse(null);
        if (existing == null || existing.isDeleted() || existing.getType() != LiveKitRoomType.GROUP) {
            return ROOM_NOT_FOUND;
        }
        if (!liveKitService.canModerateRoom(currentUser.getId(), existing)) {
            return ROOM_NOT_FOUND;
        }
        try {
            // Success returns 204 with no body.
            liveKitService.revokeGuestCallLink(roomId);
            return ResponseEntity.noContent().build();
        } catch (RuntimeException e) {
            return mapGuestAccessError(e);
        }
    }

    /**
     * With no guest call slug, both slug and publicUrl are null.
     */
    private Map<String, Object> guestAccessDto(LiveKitRoom room) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("slug", room.getGuestCallSlug());
        // A path, not an absolute URL.
        dto.put("publicUrl", room.getGuestCallSlug() != null ? "/c/" + room.getGuestCallSlug() : null);
        dto.put("guestAccessEnabled", room.isGuestAccessEnabled());
        dto.put("requireApproval", room.isRequireApproval());
        return dto;
    }

    /**
     * Mapping is by exact exception message. If the service renames a message, that error turns
     * into a logged 500 "ERR03" here.
     */
    private ResponseEntity<Object> mapGuestAccessError(RuntimeException e) {
        String msg = e.getMessage();
        if ("ROOM_NOT_FOUND".equals(msg)) return ROOM_NOT_FOUND;
        if ("NOT_A_GROUP".equals(msg)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "Guest access applies to groups only", "NOT_A_GROUP"));
        }
        loggingService.logException(e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Guest access operation failed", "ERR03"));
    }

    // ──────────────────────────── Join requests ────────────────────────────
    //
    // Moderator side of the guest lobby: list the guests waiting at the door, then accept
    // or reject them. Guarded by {@link LiveKitService#canModerateRoom}; a room the caller
    // may not moderate collapses to 404 ({@code ROOM_NOT_FOUND}). Like guest access above,
    // this checks CHAT availability rather than LiveKit availability.

    /**
     * List the guests currently waiting at this group's lobby door.
     */
    @GetMapping("/groups/{roomId}/join-requests")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List guests waiting at the door of this group's call")
    public ResponseEntity<Object> listJoinRequests(@PathVariable UUID roomId,
                                                   @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        // Unlike the guest-access handlers, this does not check the room type here. A non-group
        // room reaches the service, and a NOT_A_GROUP reply from it is mapped to 400.
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
        try {
            List<ChannelJoinRequest> pending = liveKitService.listPendingJoinRequests(roomId);
            // When no one is waiting, the result is 200 with an empty array.
            return ResponseEntity.ok(pending.stream().map(this::adminJoinRequestDto).toList());
        } catch (RuntimeException e) {
            return mapJoinRequestError(e);
        }
    }

    /** Accept a guest's request to join the call. */
    @PostMapping("/groups/{roomId}/join-requests/{requestId}/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Accept a guest's request to join the call")
    public ResponseEntity<Object> acceptJoinRequest(@PathVariable UUID roomId,
                                                    @PathVariable UUID requestId,
                                                    @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
        try {
            ChannelJoinRequest req = liveKitService.acceptJoinRequest(roomId, requestId, currentUser.getId());
            return ResponseEntity.ok(adminJoinRequestDto(req));
        } catch (RuntimeException e) {
            return mapJoinRequestError(e);
        }
    }

    /** Reject a guest's request to join the call. */
    @PostMapping("/groups/{roomId}/join-requests/{requestId}/reject")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reject a guest's request to join the call")
    public ResponseEntity<Object> rejectJoinRequest(@PathVariable UUID roomId,
                                                    @PathVariable UUID requestId,
                                                    @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
        try {
            ChannelJoinRequest req = liveKitService.rejectJoinRequest(roomId, requestId, currentUser.getId());
            return ResponseEntity.ok(adminJoinRequestDto(req));
        } catch (RuntimeException e) {
            return mapJoinRequestError(e);
        }
    }

    /**
     * Accept everyone currently waiting in one call; returns the requests that were accepted.
     */
    @PostMapping("/groups/{roomId}/join-requests/accept-all")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Accept everyone currently waiting at the door (bulk)")
    public ResponseEntity<Object> acceptAllJoinRequests(@PathVariable UUID roomId,
                                                        @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;
        try {
            List<ChannelJoinRequest> accepted = liveKitService.acceptAllJoinRequests(roomId, currentUser.getId());
            return ResponseEntity.ok(accepted.stream().map(this::adminJoinRequestDto).toList());
        } catch (RuntimeException e) {
            return mapJoinRequestError(e);
        }
    }

    /** Shape an admin-facing lobby request as a DTO. */
    private Map<String, Object> adminJoinRequestDto(ChannelJoinRequest req) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", req.getId().toString());
        dto.put("roomId", req.getRoomId().toString());
        dto.put("displayName", req.getDisplayName());
        dto.put("requesterUserId", req.getRequesterUserId() != null ? req.getRequesterUserId().toString() : null);
        dto.put("status", req.getStatus().name());
        dto.put("createdAt", req.getCreatedAt());
        dto.put("expiresAt", req.getExpiresAt());
        dto.put("decidedBy", req.getDecidedBy() != null ? req.getDecidedBy().toString() : null);
        dto.put("decidedAt", req.getDecidedAt());
        return dto;
    }

    /**
     * Mapping: REQUEST_NOT_FOUND gives 404, REQUEST_ALREADY_DECIDED and GROUP_INACTIVE give 409,
     * NOT_A_GROUP gives 400, and any other message is logged and returned as 500 "ERR03". Matching
     * is by exact message text.
     */
    private ResponseEntity<Object> mapJoinRequestError(RuntimeException e) {
        String msg = e.getMessage();
        if ("ROOM_NOT_FOUND".equals(msg)) return ROOM_NOT_FOUND;
        if ("REQUEST_NOT_FOUND".equals(msg)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Request not found", "REQUEST_NOT_FOUND"));
        }
        if ("REQUEST_ALREADY_DECIDED".equals(msg)) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "Request was already decided", "REQUEST_ALREADY_DECIDED"));
        }
        if ("GROUP_INACTIVE".equals(msg)) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "The call has ended; cannot mint a token", "GROUP_INACTIVE"));
        }
        if ("NOT_A_GROUP".equals(msg)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "Lobby is only supported for groups", "NOT_A_GROUP"));
        }
        loggingService.logException(e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Lobby operation failed", "ERR03"));
    }

    // ──────────────────────────── Voice invites ────────────────────────────

    @PostMapping("/invites")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create a disposable invite link for a voice room")
    public ResponseEntity<Object> createInvite(@RequestBody Map<String, Object> body,
                                               @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;

        String workspaceIdStr = asString(body.get("workspaceId"));
        if (workspaceIdStr == null || workspaceIdStr.isBlank()) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "workspaceId required", "ERR_BAD_REQUEST"));
        }

        UUID workspaceId;
        try {
            workspaceId = UUID.fromString(workspaceIdStr);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "workspaceId is not a UUID", "ERR_BAD_REQUEST"));
        }

        // The access check runs only once workspaceId has parsed, so malformed input gets 400
        // before any permission lookup.
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) {
            return forbiddenResponse();
        }

        Integer validForHours = asInteger(body.get("validForHours"));
        // getOrDefault substitutes "VIDEO" only when the key is absent. An explicit null value is
        // passed on as is.
        String channelType = asString(body.getOrDefault("channelType", "VIDEO"));

        // A start or end time makes this a scheduled invite; otherwise it is an
        // immediate one.
        String startsAtStr = asString(body.get("startsAt"));
        String endsAtStr = asString(body.get("endsAt"));
        // One of the two times is enough to make the invite scheduled, but both are then parsed.
        // If only one is given, Instant.parse(null) throws a NullPointerException, which is caught
        // below as INVITE_SCHEDULE_INVALID.
        boolean scheduled = (startsAtStr != null && !startsAtStr.isBlank())
                || (endsAtStr != null && !endsAtStr.isBlank());
        java.util.Date startsAt = null;
        java.util.Date endsAt = null;
        if (scheduled) {
            try {
                startsAt = java.util.Date.from(java.time.Instant.parse(startsAtStr));
                endsAt = java.util.Date.from(java.time.Instant.parse(endsAtStr));
                // "Now" is taken at validation time, so a start only a moment ahead may fail the
                // in-the-future rule by the time the service runs.
                LiveKitService.validateSchedule(startsAt, endsAt, new java.util.Date());
            } catch (RuntimeException e) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false,
                                "startsAt/endsAt must be ISO-8601, end after start and in the future, at most 24h long and within a year",
                                "INVITE_SCHEDULE_INVALID"));
            }
        }

        try {
            // validForHours is used only for immediate invites, and title only for scheduled ones.
            // Each is ignored on the other path.
            LiveKitRoom invite = scheduled ? liveKitService.createScheduledInvite(
                    workspaceId, currentUser.getId(), channelType, asString(body.get("title")), startsAt, endsAt)
                    : liveKitService.createInvite(workspaceId, currentUser.getId(), validForHours, channelType);
            // LinkedHashMap keeps the keys in insertion order, so the JSON fields come out in this
            // order.
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("inviteId", invite.getId().toString());
            resp.put("slug", invite.getInviteSlug());
            // Relative paths; the caller prefixes its own base URL.
            resp.put("publicUrl", "/i/" + invite.getInviteSlug());
            resp.put("joinApiUrl", "/v1/livekit/invites/" + invite.getInviteSlug() + "/join");
            // An invite without an expiry time reports expiresAt as null, not as a missing key.
            resp.put("expiresAt", invite.getInviteExpiresAt() != null
                    ? invite.getInviteExpiresAt().toInstant().toString() : null);
            // Only scheduled invites carry a time window and a title.
            if (invite.getInviteStartsAt() != null && invite.getInviteEndsAt() != null) {
                resp.put("startsAt", invite.getInviteStartsAt().toInstant().toString());
                resp.put("endsAt", invite.getInviteEndsAt().toInstant().toString());
                resp.put("title", invite.getName());
            }
            return ResponseEntity.ok(resp);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to create invite", "ERR03"));
        }
    }

    /**
     * Any one unmuted AUDIO track counts, whatever its source.
     */
    private static boolean micOn(LivekitModels.ParticipantInfo p) {
        return p.getTracksList().stream().anyMatch(t ->
                t.getType() == LivekitModels.TrackType.AUDIO && !t.getMuted());
    }

    /**
     * Matched by source, not by track type, so a screen-share video track does not turn this on.
     */
    private static boolean cameraOn(LivekitModels.ParticipantInfo p) {
        return p.getTracksList().stream().anyMatch(t ->
                t.getSource() == LivekitModels.TrackSource.CAMERA && !t.getMuted());
    }

    @GetMapping("/rooms/{roomId}/participants")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List live participants in a room")
    public ResponseEntity<Object> listParticipants(@PathVariable UUID roomId,
                                                    @RequestParam UUID workspaceId,
                                                    @CurrentUser UserPrincipal currentUser) {
        // This needs LiveKit itself, not just chat, because it queries the media server.
        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        // Validate the room is in the caller's workspace before consulting LiveKit.
        Optional<LiveKitRoom> roomOpt = liveKitService.getRoom(roomId, workspaceId);
        // The lookup is scoped to the workspace. A room that exists in another workspace gives the
        // same 404 as a missing one.
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        // Collapse to ROOM_NOT_FOUND so a probe can't tell "room I can't access" from
        // "no such room".
        if (!liveKitService.canAccessRoom(currentUser.getId(), roomOpt.get())) {
            return ROOM_NOT_FOUND;
        }

        // Only query LiveKit while a call is live.
        List<LivekitModels.ParticipantInfo> live = callIsLive(roomOpt.get())
                ? liveKitService.listLiveParticipants(roomOpt.get().getLivekitRoomName())
                : List.of();
        // Map to a small DTO the frontend can render without leaking SDK internals.
        return ResponseEntity.ok(live.stream()
                .filter(LiveKitService::isUserVisibleParticipant)
                .map(p -> {
                    Map<String, Object> dto = new LinkedHashMap<>();
                    dto.put("identity", p.getIdentity());
                    dto.put("name", p.getName());
                    dto.put("state", p.getState().name());
                    dto.put("metadata", p.getMetadata());
                    dto.put("joinedAt", p.getJoinedAt());
                    dto.put("micOn", micOn(p));
                    dto.put("cameraOn", cameraOn(p));
                    // An empty source list means "unrestricted"; otherwise only the listed
                    // sources may be published.
                    boolean canPub = !p.hasPermission() || p.getPermission().getCanPublish();
                    List<LivekitModels.TrackSource> srcs = p.hasPermission()
                            ? p.getPermission().getCanPublishSourcesList() : List.of();
                    boolean restricted = !srcs.isEmpty();
                    dto.put("audioBanned", !canPub || (restricted && !srcs.contains(LivekitModels.TrackSource.MICROPHONE)));
                    dto.put("cameraBanned", !canPub || (restricted && !srcs.contains(LivekitModels.TrackSource.CAMERA)));
                    return dto;
                })
                .toList());
    }

    /**
     * The info-panel roster: who is in the room, including the caller, with a total.
     * {@code total} is the room's full size; {@code limit} (clamped to 1..100) only controls
     * how many entries come back.
     */
    @GetMapping("/rooms/{roomId}/roster")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The people in a room, with a total",
            description = "The info-panel roster: everyone including the caller, paged by `limit`. Distinct from /rooms/{roomId}/members, which is the @mention picker and deliberately omits the caller.")
    public ResponseEntity<Object> listRoomRoster(@PathVariable UUID roomId,
                                                 @RequestParam(defaultValue = "50") int limit,
                                                 @CurrentUser UserPrincipal currentUser) {
        // Chat-scoped: works with or without LiveKit.
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty() || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;

        // The read-only check runs after the access check, so a room the caller cannot access
        // still answers 404 rather than 403.
        if (hidesRoster(room, currentUser.getId())) return CHANNEL_READ_ONLY;

        // DM: the two participants. Group: its members.
        List<UUID> memberIds;
        // For a DM, a null side is skipped, so a DM with one participant lists one id and has a
        // total of 1.
        if (room.getType() == LiveKitRoomType.DM) {
            memberIds = new java.util.ArrayList<>();
            if (room.getDmUserA() != null) memberIds.add(room.getDmUserA());
            if (room.getDmUserB() != null) memberIds.add(room.getDmUserB());
        } else {
            memberIds = liveKitService.listGroupMemberUserIds(room.getId());
        }

        // Example: limit 0 becomes 1, 500 becomes 100, and 50 stays 50.
        int effectiveLimit = Math.min(Math.max(limit, 1), 100);
        // Only the first effectiveLimit ids are looked up. subList is a view over memberIds, which
        // is still used for the total below.
        List<UUID> page = memberIds.size() > effectiveLimit
                ? memberIds.subList(0, effectiveLimit) : memberIds;

        // findAllById returns no entry for an id with no user row and does not promise the input
        // order. The members list can therefore be shorter than the page and ordered differently
        // from memberIds.
        List<User> users = userRepository.findAllById(page);
        List<Map<String, Object>> result = users.stream()
                .map(u -> {
                    Map<String, Object> dto = new LinkedHashMap<>();
                    dto.put("id", u.getId().toString());
                    dto.put("name", u.getName());
                    dto.put("avatar", senderAvatarFor(u));
                    return dto;
                })
                .toList();

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("members", result);
        // total counts every id, not just the returned page. Example: 120 members with limit 50
        // give 50 entries and a total of 120.
        response.put("total", memberIds.size());
        return ResponseEntity.ok(response);
    }

    /** Meeting video and recording a chat message links to. */
    private record MeetingPageLink(UUID videoId, UUID recordingId) {}

    // ── Debug ───────────────────────────────────────────────────────────────

    @GetMapping("/debug/presence")
    @PreAuthorize("hasRole('ADMIN')")
    @Operation(summary = "Debug: show SSE subscription and presence state (admin only)")
    public ResponseEntity<Object> debugPresence() {
        return ResponseEntity.ok(liveKitEventBus.getDebugState());
    }

    // ── Room attachment list ────────────────────────────────────────────────

    /**
     * Lists the attachments of messages in a room that carry attachments.
     *
     * A {@code limit} guard caps the number of messages read. {@code type}
     * filters the result to media (images and videos) or other files; any
     * other value returns everything.
     */
    @GetMapping("/rooms/{roomId}/attachments")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List attachments shared in a room (media + files tabs)")
    public ResponseEntity<Object> listRoomAttachments(
            @PathVariable UUID roomId,
            @RequestParam(defaultValue = "all") String type,
            @RequestParam(defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {

        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;

        var room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        // A caller without access gets the same 404 as for a missing or deleted room, so the
        // response does not reveal that the room exists.
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;

        // The limit is clamped to 1..200, so 0 or a negative value reads one message and 500 reads
        // 200. It caps messages, not attachments; one message can add several items, so the result
        // may be longer than the limit.
        int effectiveLimit = Math.min(Math.max(limit, 1), 200);
        var messages = liveKitService.findMessagesWithAttachments(roomId, effectiveLimit);
        var attachmentsByMsg = loadAttachmentsForMessages(messages);

        List<Map<String, Object>> result = new java.util.ArrayList<>();
        for (var msg : messages) {
            var msgAttachments = attachmentsByMsg.get(msg.getId());
            // Messages with no loaded attachments contribute nothing.
            if (msgAttachments == null) continue;
            for (var att : msgAttachments) {
                String mime = (String) att.get("mime");
                // A null mime type counts as non-media, so such an attachment appears under
                // "files" and never under "media".
                boolean isMedia = mime != null && (mime.startsWith("image/") || mime.startsWith("video/"));
                // Any type other than "media" or "files", including the default "all", skips both
                // filters.
                if ("media".equals(type) && !isMedia) continue;
                if ("files".equals(type) && isMedia) continue;
                Map<String, Object> item = new java.util.LinkedHashMap<>(att);
                item.put("senderId", msg.getSenderId() != null ? msg.getSenderId().toString() : null);
                item.put("senderName", msg.getSenderName());
                item.put("messageId", msg.getId().toString());
                item.put("sentAt", msg.getCreatedAt());
                result.add(item);
            }
        }
        return ResponseEntity.ok(result);
    }

    // ── Message search within a room ────────────────────────────────────────

    @GetMapping("/rooms/{roomId}/messages/search")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Search messages in a room by text content")
    public ResponseEntity<Object> searchRoomMessages(
            @PathVariable UUID roomId,
            @RequestParam String q,
            @RequestParam(defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {

        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        // The value is rejected when blank or shorter than 2 characters. A two-character value
        // with a space, such as " a", is not blank and passes.
        if (q == null || q.isBlank() || q.length() < 2) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "Query must be at least 2 characters", "ERR_BAD_REQUEST"));
        }

        var room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return ROOM_NOT_FOUND;

        // The limit is clamped to 1..100, so 0 reads one message and 250 reads 100.
        int effectiveLimit = Math.min(Math.max(limit, 1), 100);
        var messages = liveKitService.searchMessages(roomId, q, effectiveLimit);

        var senderAvatars = loadSenderAvatars(messages);
        // Reactions are not loaded for search results; this map stays empty.
        var reactionsByMsg = new HashMap<UUID, List<Map<String, Object>>>();
        var attachments = loadAttachmentsForMessages(messages);
        var meetingLinksByPage = loadMeetingLinksForMessages(messages);

        return ResponseEntity.ok(
                messages.stream()
                        .map(msg -> chatMessageToDto(msg, senderAvatars, reactionsByMsg, attachments, Map.of(), meetingLinksByPage))
                        .toList());
    }

    public record ParticipantDto(
            String identity,
            String name,
            String avatarUrl,
            boolean micOn,
            boolean cameraOn
    ) {}

    /**
     * Bulk-fetches live participants for several rooms in one round-trip.
     * <p>
     * Every resolved room with a LiveKit room name appears in the response;
     * rooms without a live call map to an empty list.
     */
    @GetMapping("/participants/bulk")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Bulk fetch live participants for several rooms in one call")
    public ResponseEntity<Object> listParticipantsBulk(
            @RequestParam UUID workspaceId,
            @RequestParam(required = false) java.util.List<UUID> roomIds,
            @RequestParam(defaultValue = "3") int limit,
            @CurrentUser UserPrincipal currentUser) {

        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        // The limit is clamped to 0..50; unlike the other endpoints, 0 is passed through as is.
        int safeLimit = Math.max(0, Math.min(limit, 50));

        // Without explicit room ids, all rooms of the workspace are used.
        List<LiveKitRoom> targetRooms;
        // A null or empty roomIds list uses all rooms of the workspace. Listed ids that do not
        // resolve in this workspace are silently dropped rather than reported.
        if (roomIds == null || roomIds.isEmpty()) {
            targetRooms = liveKitService.listRooms(workspaceId, true);
        } else {
            targetRooms = new java.util.ArrayList<>(roomIds.size());
            for (UUID rid : roomIds) {
                liveKitService.getRoom(rid, workspaceId).ifPresent(targetRooms::add);
            }
        }

        // Build a map roomName -> roomId so the response is keyed on the
        // caller's stable id, not on LiveKit's room name. Rooms without a
        // LiveKit room name are skipped.
        Map<String, UUID> nameToRoomId = new java.util.LinkedHashMap<>();
        // Only names of rooms with a live call are sent to the service. Every other room still
        // gets a key in the response.
        Set<String> liveNames = new java.util.LinkedHashSet<>();
        for (LiveKitRoom r : targetRooms) {
            if (r.getLivekitRoomName() == null || r.getLivekitRoomName().isBlank()) continue;
            // Keyed by LiveKit room name: if two rooms share a name, the later room's id wins. The
            // same id listed twice yields one entry.
            nameToRoomId.put(r.getLivekitRoomName(), r.getId());
            // Only rooms with a live call are queried for participants.
            if (callIsLive(r)) liveNames.add(r.getLivekitRoomName());
        }

        Map<String, List<LivekitModels.ParticipantInfo>> raw =
                liveKitService.getLiveParticipantsForRooms(liveNames, safeLimit);

        Map<String, List<ParticipantDto>> out = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, UUID> e : nameToRoomId.entrySet()) {
            // Rooms not queried, or absent from the service result, map to an empty list.
            List<LivekitModels.ParticipantInfo> list = raw.getOrDefault(e.getKey(), List.of());
            List<ParticipantDto> dtos = new java.util.ArrayList<>(list.size());
            for (LivekitModels.ParticipantInfo p : list) {
                dtos.add(new ParticipantDto(
                        p.getIdentity(),
                        p.getName(),
                        extractAvatarUrl(p.getMetadata()),
                        micOn(p),
                        cameraOn(p)
                ));
            }
            out.put(e.getValue().toString(), dtos);
        }
        return ResponseEntity.ok(out);
    }

    /** Removes a participant from the room (moderator action). */
    @DeleteMapping("/rooms/{roomId}/participants/{identity}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove a participant from a room")
    public ResponseEntity<Object> removeParticipant(
            @PathVariable UUID roomId,
            @PathVariable String identity,
            @RequestParam UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {

        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        var roomOpt = liveKitService.getRoom(roomId, workspaceId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;

        // A non-moderator gets 404 rather than 403, matching the not-found answer used for missing
        // rooms.
        if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) {
            return ROOM_NOT_FOUND;
        }

        liveKitService.removeParticipant(roomOpt.get().getLivekitRoomName(), identity);
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * Forcefully mute or unmute a participant's published track (moderator action).
     */
    @PostMapping("/rooms/{roomId}/participants/{identity}/mute")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Mute/unmute a participant's track")
    public ResponseEntity<Object> muteParticipant(
            @PathVariable UUID roomId,
            @PathVariable String identity,
            @RequestParam UUID workspaceId,
            @RequestParam String trackSid,
            @RequestParam boolean mute,
            @CurrentUser UserPrincipal currentUser) {

        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        var roomOpt = liveKitService.getRoom(roomId, workspaceId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;

        if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) {
            return ROOM_NOT_FOUND;
        }

        liveKitService.muteParticipant(roomOpt.get().getLivekitRoomName(), identity, trackSid, mute);
        return ResponseEntity.ok(Map.of("success", true, "muted", mute));
    }

    /**
     * Moderator action: restrict or grant a participant's mic/camera independently.
     * <p>
     * Persists the restriction, pushes a live LiveKit permission update and
     * publishes a {@code participant_publish_permission} chat event.
     * {@code allowMic}/{@code allowCamera}: pass {@code false} to revoke,
     * {@code true} to restore. Moderators cannot restrict themselves.
     */
    @PostMapping("/rooms/{roomId}/participants/{identity}/publish-permission")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Moderator mute: allow/deny a participant's mic and camera independently")
    public ResponseEntity<Object> setPublishPermission(
            @PathVariable UUID roomId,
            @PathVariable String identity,
            @RequestParam UUID workspaceId,
            @RequestParam boolean allowMic,
            @RequestParam boolean allowCamera,
            @CurrentUser UserPrincipal currentUser) {

        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        var roomOpt = liveKitService.getRoom(roomId, workspaceId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;

        var room = roomOpt.get();
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) {
            return ROOM_NOT_FOUND;
        }

        // This check matches only when the identity is exactly the caller's id string. Any other
        // form of the same user passes.
        if (identity.equals(currentUser.getId().toString())) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "Cannot mute yourself", "ERR_BAD_REQUEST"));
        }

        // Persist first so the restriction survives even if the live push fails.
        boolean persisted = liveKitService.restrictPublishing(
                room, parseUuidOrNull(identity), allowMic, allowCamera, currentUser.getId());

        // Push live; failure is non-fatal when the restriction was persisted.
        try {
            liveKitService.setPublishPermission(room.getLivekitRoomName(), identity, allowMic, allowCamera);
        } catch (Exception e) {
            loggingService.logException(e);
            // When the restriction was persisted, the failed live push is only logged and the
            // request still succeeds with "persistent" true. When the push succeeds but nothing
            // was persisted, the response reports "persistent" false.
            if (!persisted) {
                // Neither the live push nor a persisted restriction took effect.
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ApiErrorResponse(false, "Failed to update publish permission",
                                "ERR_PUBLISH_PERMISSION"));
            }
        }

        // Chat event announcing the change.
        com.eldanix.model.User actor = userRepository.findById(currentUser.getId()).orElse(null);
        // When the acting user is not found, "byName" is left out of the event data.
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("identity", identity);
        data.put("audioBanned", !allowMic);
        data.put("cameraBanned", !allowCamera);
        data.put("byUserId", currentUser.getId().toString());
        if (actor != null) data.put("byName", actor.getName());
        publishChatEvent("participant_publish_permission", room, data);

        // The counter is also incremented when the live push failed but the restriction was
        // persisted.
        connectMetrics.publishPermissionChangedCounter.increment();
        return ResponseEntity.ok(Map.of(
                "success", true,
                "audioBanned", !allowMic,
                "cameraBanned", !allowCamera,
                "persistent", persisted));
    }

    /** Moderators only: participant join/leave history for a room. */
    @GetMapping("/rooms/{roomId}/history")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get participant join/leave history for a room")
    public ResponseEntity<Object> getParticipantHistory(
            @PathVariable UUID roomId,
            @RequestParam UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {

        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();

        var historyRoomOpt = liveKitService.getRoom(roomId, workspaceId);
        if (historyRoomOpt.isEmpty()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), historyRoomOpt.get())) {
            return ROOM_NOT_FOUND;
        }

        var events = liveKitService.getParticipantHistory(roomId);
        return ResponseEntity.ok(events.stream().map(e -> {
            Map<String, Object> dto = new java.util.LinkedHashMap<>();
            dto.put("id", e.getId().toString());
            // History events may lack a user id; the field is then null.
            dto.put("userId", e.getUserId() != null ? e.getUserId().toString() : null);
            dto.put("identity", e.getIdentity());
            dto.put("displayName", e.getDisplayName());
            dto.put("eventType", e.getEventType());
            dto.put("createdAt", e.getCreatedAt());
            return dto;
        }).toList());
    }

    // ── Recordings ──────────────────────────────────────────────────────────

    /**
     * Outcome of resolving a room for recording access: either the room or the
     * response denying access. {@code fullHistory} is false when access comes
     * only from taking part in a call — those callers see only the recordings
     * they attended or one running right now, not the room's full history.
     */
    private record RecordingRoom(LiveKitRoom room, ResponseEntity<Object> denial, boolean fullHistory) {
        /**
         * Used for denials, where the room is null; fullHistory defaults to true and has no effect
         * there.
         */
        RecordingRoom(LiveKitRoom room, ResponseEntity<Object> denial) { this(room, denial, true); }
    }

    private enum RecordingAction { READ, START, STOP }

    /**
     * Resolve {@code roomId} to a room for recording access, plus whether the
     * caller may see the room's full recording history. A workspace-scoped
     * lookup is tried first when {@code workspaceId} is given; otherwise the
     * room is looked up by id and checked against the caller's access.
     */
    private RecordingRoom recordingRoom(UUID roomId, UUID workspaceId, UUID userId, RecordingAction action) {
        // With a workspaceId, a caller without workspace access is refused here and never reaches
        // the global lookup. A room not found in that workspace falls through to the lookup by id
        // below.
        if (workspaceId != null) {
            if (!hasWorkspaceAccess(userId, workspaceId)) return new RecordingRoom(null, forbiddenResponse());
            Optional<LiveKitRoom> scoped = liveKitService.getRoom(roomId, workspaceId);
            if (scoped.isPresent()) {
                LiveKitRoom room = scoped.get();
                // In the workspace-scoped path, READ and STOP need only workspace access; only
                // START also checks canStartRecording.
                if (action != RecordingAction.START || liveKitService.canStartRecording(userId, room)) {
                    return new RecordingRoom(room, null, true);
                }
                return new RecordingRoom(null, recordingStartDenial(userId, room));
            }
        }
        Optional<LiveKitRoom> found = liveKitService.findRoomById(roomId);
        // A deleted room is answered exactly like a missing one.
        if (found.isEmpty() || found.get().isDeleted()) {
            return new RecordingRoom(null, ROOM_NOT_FOUND);
        }
        LiveKitRoom room = found.get();
        // Starting a recording is NOT the same as listing one: it is allowed only
        // where canStartRecording permits it.
        if (action == RecordingAction.START) {
            return liveKitService.canStartRecording(userId, room)
                    ? new RecordingRoom(room, null, true)
                    : new RecordingRoom(null, recordingStartDenial(userId, room));
        }
        // Order matters: full room access wins first and grants the full history. The
        // invite-meeting check applies only to READ, while a caller in a live call gets the
        // limited view for READ and STOP alike.
        if (liveKitService.canAccessRoom(userId, room)) return new RecordingRoom(room, null, true);
        if (action == RecordingAction.READ && liveKitService.wasInviteMeetingParticipant(userId, room)) {
            // Invited meeting participants may read, but only their own meetings.
            return new RecordingRoom(room, null, false);
        }
        // Being in the live call grants only the limited view, never the full history.
        if (liveKitService.isInLiveCall(userId, room)) return new RecordingRoom(room, null, false);
        return new RecordingRoom(null, ROOM_NOT_FOUND);
    }

    /**
     * Why a caller cannot start a recording, based on the room's recording policy.
     */
    private ResponseEntity<Object> recordingStartDenial(UUID userId, LiveKitRoom room) {
        // A call participant is told why they cannot record; anyone else is not
        // even told the room exists.
        if (!liveKitService.isCallParticipant(userId, room)) return ROOM_NOT_FOUND;
        var policy = liveKitService.recordingPolicyOf(room.getId());
        // NOBODY and HOST get their own error codes. Any other policy falls through to the generic
        // not-allowed answer below.
        if (policy == com.eldanix.recordingpolicy.RecordingPolicy.NOBODY) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(RecordingUploadRetryPolicy.error(
                    "ERR_RECORDING_DISABLED", "The organizer turned recording off for this meeting"));
        }
        if (policy == com.eldanix.recordingpolicy.RecordingPolicy.HOST) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(RecordingUploadRetryPolicy.error(
                    "ERR_RECORDING_HOST_ONLY", "The organizer allows only themselves to record"));
        }
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(RecordingUploadRetryPolicy.error(
                "ERR_RECORDING_NOT_ALLOWED", "Recording in this conversation can only be started by the organizer"));
    }

    @GetMapping("/rooms/{roomId}/recordings")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List recordings for a room")
    public ResponseEntity<Object> listRecordings(
            @PathVariable UUID roomId,
            @RequestParam(required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {

        if (!isAvailable()) return LIVEKIT_DISABLED;

        var gate = recordingRoom(roomId, workspaceId, currentUser.getId(), RecordingAction.READ);
        // With no denial, gate.room() is non-null for the rest of this method.
        if (gate.denial() != null) return gate.denial();
        // The raw fileUrl is offered only to room moderators; any other viewer
        // gets metadata only.
        boolean moderator = liveKitService.canModerateRoom(currentUser.getId(), gate.room());
        boolean fullHistory = gate.fullHistory();
        List<LiveKitRecording> recordings = liveKitService.listRecordings(roomId);
        // One instant serves both the running-now filter and the summary state, so both judge each
        // recording at the same moment.
        java.time.Instant now = java.time.Instant.now();
        // Without full history a caller sees only recordings they attended or a
        // recording running right now. A caller with full history sees the whole room.
        var attended = fullHistory
                ? java.util.Set.<UUID>of()
                : liveKitService.attendedRecordingIds(currentUser.getId(), gate.room(), recordings);
        // Full history shows every recording. Otherwise a recording appears only if the caller
        // attended it or it is running now.
        return ResponseEntity.ok(recordings.stream()
                .filter(r -> fullHistory || attended.contains(r.getId()) || runningNow(r, now))
                .map(r -> {
            Map<String, Object> dto = new java.util.LinkedHashMap<>();
            dto.put("id", r.getId().toString());
            dto.put("egressId", r.getEgressId());
            dto.put("status", r.getStatus());
            dto.put("fileUrl", moderator ? r.getFileUrl() : null);
            // Only a recording the caller may fully see exposes its video/summary pointers.
            dto.put("videoId", !fullHistory && !attended.contains(r.getId()) || r.getVideoId() == null
                    ? null : r.getVideoId().toString());
            // Because && binds tighter than ||, each pointer is null when the caller lacks full
            // history and did not attend the recording, or when the pointer itself is null. A
            // recording shown only because it is running now therefore carries no videoId or
            // summaryPageId.
            dto.put("summaryPageId", !fullHistory && !attended.contains(r.getId()) || r.getSummaryPageId() == null
                    ? null : r.getSummaryPageId().toString());
            var summary = MeetingSummaryWait.of(r, now);
            dto.put("summaryPageState", summary.pageState());
            dto.put("summaryPending", summary.pending());
            dto.put("summaryWaitExpiresAt", summary.waitExpiresAt());
            dto.put("summaryUnavailableReason", summary.unavailableReason());
            dto.put("durationSec", r.getDurationSec());
            dto.put("fileSizeBytes", r.getFileSizeBytes());
            dto.put("startedBy", r.getStartedBy() != null ? r.getStartedBy().toString() : null);
            dto.put("startedManually", startedManually(r.getStartedReason()));
            dto.put("startedAt", r.getStartedAt());
            dto.put("endedAt", r.getEndedAt());
            return dto;
        }).toList());
    }

    /** True when the start reason marks the recording as started manually. */
    static boolean startedManually(String startedReason) {
        // The start-reason rule lives in LiveKitService; this delegates so both agree.
        return LiveKitService.isManualRecordingReason(startedReason);
    }

    /**
     * A recording counts as running when it is not terminal, not aborted or failed,
     * and started (or was created) within the last 24 hours.
     */
    static boolean runningNow(LiveKitRecording recording, Instant now) {
        // A null recording, a terminal status, or a status containing ABORTED or FAILED in any
        // letter case is not running. A null status is upper-cased as "", so the text check never
        // excludes it.
        if (recording != null && !RecordingStatuses.terminal(recording.getStatus())) {
            String status = recording.getStatus() == null ? "" : recording.getStatus().toUpperCase();
            if (!status.contains("ABORTED") && !status.contains("FAILED")) {
                // When startedAt is null, createdAt is used instead. When both are null, the
                // recording is not running.
                Date startedAt = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
                // The comparison is strict, so a start exactly 24 hours before now does not count.
                // With now at 12:00, a start at 12:01 the previous day counts and a start at 11:59
                // does not.
                return startedAt != null && startedAt.toInstant().isAfter(now.minus(Duration.ofHours(24L)));
            }
            return false;
        }
        return false;
    }

    @PostMapping("/rooms/{roomId}/recordings/start")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Start recording a room")
    public ResponseEntity<Object> startRecording(@PathVariable UUID roomId,
            @RequestParam(required = false) UUID workspaceId,
            @RequestParam(required = false) UUID eventId,
            @CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        RecordingRoom gate = recordingRoom(roomId, workspaceId, currentUser.getId(), RecordingAction.START);
        if (gate.denial() != null) return gate.denial();
        // Full workspace storage is refused before the start lock is taken or any recording is
        // created.
        if (liveKitService.workspaceStorageFull(gate.room().getWorkspaceId())) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(RecordingUploadRetryPolicy.error("ERR_STORAGE_FULL", "Workspace storage is full"));
        }
        try {
            boolean moderator = liveKitService.canModerateRoom(currentUser.getId(), gate.room());
            // Non-moderators always start with reason "manual_participant" and pass eventId, even
            // when it is null. Moderators use the eventId overload only when an eventId is given.
            java.util.function.Supplier<LiveKitRecording> start = () -> !moderator
                    ? liveKitService.startRecording(roomId, gate.room().getWorkspaceId(), currentUser.getId(), currentUser.getId().toString(), "manual_participant", eventId)
                    : eventId == null
                    ? liveKitService.startRecording(roomId, gate.room().getWorkspaceId(), currentUser.getId())
                    : liveKitService.startRecording(roomId, gate.room().getWorkspaceId(), currentUser.getId(), eventId);
            // When the lock bean is present, the start runs through it keyed by roomId. When it is
            // absent, the start runs directly on the request thread.
            LiveKitRecording recording = recordingStartLock != null
                    ? recordingStartLock.run(roomId, start)
                    : start.get();
            // Backfill audio for participants already in the room when recording starts.
            liveKitService.catchUpParticipantAudioAfterStart(gate.room(), recording, "manual_start");
            if (recordingStates != null) {
                recordingStates.broadcast(gate.room(), "started", currentUser.getId());
            }
            // Report recording-started to native push.
            if (mobilePushService != null) {
                mobilePushService.pushRecordingStarted(gate.room(), currentUser.getId(), recording.getId(), recording.getCalendarEventId());
            }
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("id", recording.getId().toString());
            dto.put("egressId", recording.getEgressId());
            dto.put("status", recording.getStatus());
            dto.put("eventId", recording.getCalendarEventId() != null ? recording.getCalendarEventId().toString() : null);
            dto.put("startedBy", recording.getStartedBy() != null ? recording.getStartedBy().toString() : null);
            dto.put("startedManually", startedManually(recording.getStartedReason()));
            dto.put("startedAt", recording.getStartedAt());
            return ResponseEntity.ok(dto);
        } catch (IllegalArgumentException e) {
            return ROOM_NOT_FOUND;
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(RecordingUploadRetryPolicy.error("ERR03", "Failed to start recording"));
        }
    }

    /**
     * This overload has no mapping; it starts a recording with no calendar event.
     */
    public ResponseEntity<Object> startRecording(UUID roomId, UUID workspaceId, UserPrincipal currentUser) {
        return startRecording(roomId, workspaceId, null, currentUser);
    }

    @PostMapping("/rooms/{roomId}/recordings/{egressId}/stop")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Stop recording")
    public ResponseEntity<Object> stopRecording(@PathVariable UUID roomId,
            @PathVariable String egressId, @RequestParam(required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        RecordingRoom gate = recordingRoom(roomId, workspaceId, currentUser.getId(), RecordingAction.STOP);
        if (gate.denial() != null) return gate.denial();
        LiveKitRecording target = liveKitService.findRecordingByEgressId(egressId).orElse(null);
        // An egress id that belongs to another room gets the same 404 as an unknown one.
        if (target == null
                || target.getRoomId() == null
                || !target.getRoomId().equals(gate.room().getId())) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(RecordingUploadRetryPolicy.error("RECORDING_NOT_FOUND", "Recording not found"));
        }
        if (!liveKitService.canStopRecording(currentUser.getId(), gate.room(), target)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(RecordingUploadRetryPolicy.error("ERR_RECORDING_STOP_FORBIDDEN",
                            "Only the person who started the recording or a moderator can stop it"));
        }
        try {
            LiveKitRecording recording = liveKitService.stopRecording(egressId);
            // The stop call can still return null after the lookup above succeeded, so not found
            // is checked a second time.
            if (recording == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(RecordingUploadRetryPolicy.error("RECORDING_NOT_FOUND", "Recording not found"));
            }
            if (recordingStates != null) {
                recordingStates.broadcast(gate.room(), "stopped", currentUser.getId());
            }
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("id", recording.getId().toString());
            dto.put("egressId", recording.getEgressId());
            dto.put("status", recording.getStatus());
            dto.put("endedAt", recording.getEndedAt());
            return ResponseEntity.ok(dto);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(RecordingUploadRetryPolicy.error("ERR03", "Failed to stop recording"));
        }
    }

    /**
     * Send a chat message.
     *
     * Accepts text, attachments, sticker or gif payloads plus mentions and
     * reply/forward references. Mentions are filtered to users the sender may
     * mention in the room.
     */
    @PostMapping("/rooms/{roomId}/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send a chat message (persisted in DB)")
    public ResponseEntity<Object> sendMessage(@PathVariable UUID roomId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;

        String message = asString(body.get("message"));
        List<UUID> requestedAttachments = parseAttachmentIdList(body.get("attachmentIds"));
        String messageType = normalizeChatMessageType(asString(body.getOrDefault("messageType", "MESSAGE")));
        Map<String, Object> stickerPayload = normalizeStickerPayload(body.get("sticker"));
        Map<String, Object> gifPayload = normalizeGifPayload(body.get("gif"));
        // The rich payload is validated before the emptiness check, so a malformed sticker or gif
        // is rejected with its own error.
        ResponseEntity<Object> richPayloadError = validateRichChatPayload(messageType, stickerPayload, gifPayload);
        if (richPayloadError != null) {
            return richPayloadError;
        }

        // Text, an attachment, a sticker or a gif must be present.
        boolean hasText = message != null && !message.isBlank();
        boolean hasAttachment = !requestedAttachments.isEmpty();
        boolean hasRichPayload = stickerPayload != null || gifPayload != null;
        if (!hasText && !hasAttachment && !hasRichPayload) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false,
                            "message, sticker, gif or attachmentIds required", "ERR_BAD_REQUEST"));
        }

        // The count limit is checked first. Byte sizes are summed only when at least one
        // attachment id is present.
        if (chatAttachmentProperties.exceedsCountLimit(requestedAttachments.size())) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false,
                            "Too many attachments (max " + chatAttachmentProperties.getMaxAttachmentsPerMessage() + ")",
                            "ERR_BAD_REQUEST"));
        }
        if (!requestedAttachments.isEmpty()
                && chatAttachmentProperties.exceedsByteLimit(attachmentService.sumContentBytes(requestedAttachments))) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false,
                            chatAttachmentProperties.byteLimitMessage(),
                            "ERR_STORAGE_LIMIT"));
        }

        // hasText was computed from the raw text before this rewrite, so a sticker or gif with no
        // text still passes the emptiness check.
        message = persistedRichChatMessageText(message, messageType, stickerPayload, gifPayload);

        // Optional fields
        String replyToIdStr = asString(body.get("replyToId"));
        // A malformed replyToId makes UUID.fromString throw before the room is looked up.
        UUID replyToId = replyToIdStr != null ? UUID.fromString(replyToIdStr) : null;
        String clientMessageId = asString(body.get("clientMessageId"));
        String forwardedFromIdStr = asString(body.get("forwardedFromMessageId"));

        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return forbiddenResponse();
        // A blocked DM refuses new messages.
        ResponseEntity<Object> dmGate = dmBlockGate(room, currentUser.getId());
        if (dmGate != null) return dmGate;
        if (room.getType() == LiveKitRoomType.DM) {
            // DMs also pass the workspace token gate for the counterparty.
            UUID counterparty = currentUser.getId().equals(room.getDmUserA())
                    ? room.getDmUserB() : room.getDmUserA();
            ResponseEntity<Object> tokenGate = workspaceTokenDmGate(counterparty, null);
            if (tokenGate != null) return tokenGate;
        }

        // Parse + filter mentions (client-provided; server filters out invalid)
        List<UUID> mentions = filterAuthorizedMentions(body.get("mentions"), room, currentUser.getId());

        // Look up sender's display name and avatar from DB
        User user = userRepository.findById(currentUser.getId()).orElse(null);
        String senderName = user != null ? user.getName() : "User";
        String senderAvatar = senderAvatarFor(user);

        // Normalize replyToId to the thread root so replies to replies stay flat.
        if (replyToId != null) {
            LiveKitChatMessage replyTarget = liveKitService.findChatMessage(replyToId).orElse(null);
            if (replyTarget == null || !roomId.equals(replyTarget.getRoomId())) {
                replyToId = null;
            } else if (replyTarget.getReplyToId() != null) {
                replyToId = replyTarget.getReplyToId();
            }
        }

        // Collaborative channels — the guard decides whether the message may be
        // posted and validates the structured action payload.
        ChannelPostingGuard.Verdict channelVerdict = channelPostingGuard != null
                ? channelPostingGuard.checkMessage(room, currentUser.getId(),
                        replyToId, body.get("channelAction")) : null;
        // channelVerdict is non-null only when channelPostingGuard exists, so every later guard
        // call that is conditioned on the verdict never reaches a null guard.
        if (channelVerdict != null && channelVerdict.refused()) {
            return channelVerdict.error();
        }
        // A channel post may only carry an allowed page; refused before anything persists.
        if (channelVerdict != null && channelVerdict.isChannelPost()
                && body.get("pageId") != null
                && !channelPostingGuard.pageAllowed(parseUuidOrNull(asString(body.get("pageId"))))) {
            // The reservation taken by checkMessage is released here because this refusal returns
            // before any message is saved.
            channelPostingGuard.release(channelVerdict.reservationId());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(new ApiErrorResponse(false,
                            "Only a page made by publishing a draft can go into a channel post",
                            "ERR_CHANNEL_FOREIGN_PAGE"));
        }

        LiveKitChatMessage msg;
        boolean channelPostRecorded;
        try {
            msg = liveKitService.saveMessage(roomId, currentUser.getId(),
                    senderName, message != null ? message : "", messageType, replyToId,
                    mentions, requestedAttachments, clientMessageId);
            // The flag is set only after saveMessage returns. If the save throws, the catch below
            // releases the reservation and rethrows, so the finally block never sees an unassigned
            // flag.
            channelPostRecorded = false;
        } catch (RuntimeException e) {
            if (channelVerdict != null) {
                channelPostingGuard.release(channelVerdict.reservationId());
            }
            throw e;
        }
        try {
            // Wire forwardedFrom if supplied (server validates source was in a room user can see)
            if (forwardedFromIdStr != null) {
                try {
                    UUID fwdId = UUID.fromString(forwardedFromIdStr);
                    LiveKitChatMessage src = liveKitService.findChatMessage(fwdId).orElse(null);
                    // A forward is linked only if the sender can access the source message's room.
                    // Otherwise the message is saved without forward fields and no error is
                    // returned.
                    if (src != null && liveKitService.canAccessRoom(currentUser.getId(), src.getRoomId())) {
                        msg.setForwardedFromMessageId(src.getId());
                        msg.setForwardedFromRoomId(src.getRoomId());
                        msg.setForwardedFromAuthor(src.getSenderName());
                        msg = liveKitService.saveChatMessage(msg);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Malformed UUID — ignore the forward wiring, message still ships.
                }
            }

            // Link the message to a page when a pageId is supplied.
            msg = attachPageToMessage(msg, body.get("pageId"), room, currentUser.getId());

            if (channelVerdict != null && channelVerdict.isChannelPost()) {
                // attachPageToMessage may already have set a channelAction. The verdict's action
                // is written only when none is present, so the existing one is not overwritten.
                if (msg.getChannelAction() == null) {
                    msg.setChannelAction(channelVerdict.actionJson());
                    msg = liveKitService.saveChatMessage(msg);
                }
                // Activation only once the guarded message is durably stored.
                channelPostingGuard.recordPost(channelVerdict.channel(), msg,
                        currentUser.getId(), channelVerdict.reservationId());
                channelPostRecorded = true;
            }
        } finally {
            // This releases the reservation whenever recordPost was not reached, for example when
            // the forward wiring, attachPageToMessage or the channelAction save throws after the
            // message row exists.
            if (channelVerdict != null && channelVerdict.isChannelPost() && !channelPostRecorded) {
                channelPostingGuard.release(channelVerdict.reservationId());
            }
        }

        // Attachments that could not be adopted are dropped from the stored message. The message
        // is re-read afterwards, and the in-memory copy is kept if the re-read finds nothing.
        List<UUID> adopted = adoptChatAttachments(requestedAttachments, msg.getId(), currentUser.getId());
        if (adopted.size() != requestedAttachments.size()) {
            liveKitService.editMessage(msg.getId(), currentUser.getId(), null, null, adopted);
            msg = liveKitService.findChatMessage(msg.getId()).orElse(msg);
        }
        // Measure audio attachments in the background.
        measureAudioAttachmentsAsync(adopted);

        Map<UUID, String> senderAvatars = new HashMap<>();
        senderAvatars.put(currentUser.getId(), senderAvatar);

        // Inline shapes must match the GET handler so the live UI never needs a refresh.
        Map<UUID, List<Map<String, Object>>> attachmentsByMsg = loadAttachmentsForMessages(List.of(msg));
        Map<String, Object> dto = chatMessageToDto(msg, senderAvatars, Map.of(), attachmentsByMsg);

        publishChatEvent("chat_message", room, dto);
        if (channelVerdict != null && channelVerdict.isChannelPost()) {
            // The response (not the already-published event) carries the publish mode.
            java.util.Map<UUID, String> mode =
                    channelPostingGuard.publishModes(java.util.List.of(msg.getId()));
            if (mode.containsKey(msg.getId())) {
                // The map is copied so that the payload already handed to publishChatEvent is not
                // changed. Live listeners therefore never receive publishMode; only the response
                // carries it.
                dto = new java.util.LinkedHashMap<>(dto);
                dto.put("publishMode", mode.get(msg.getId()));
            }
        }
        // A new message re-surfaces a dismissed DM for everyone hidden in it.
        if (room.getType() == LiveKitRoomType.DM && dmHiddenService != null) {
            dmHiddenService.unhideForRoom(room.getId());
        }
        // Fan out mention pings and push off the request thread so they do not
        // block the sender's response.
        List<UUID> mentionsToNotify = mentions;
        String mentionSenderName = senderName;
        // The preview uses the text after persistedRichChatMessageText, not the raw request text.
        String mentionPreview = message != null ? message : "";
        UUID mentionSenderId = currentUser.getId();
        LiveKitChatMessage savedMsg = msg;
        // Mention pings and push run on dataChannelExecutor. A failure there is only logged; the
        // response has already been decided and does not wait for them.
        CompletableFuture.runAsync(() -> {
            try {
                // In-room mention pings.
                publishMentions(mentionsToNotify, room, savedMsg.getId(),
                        mentionSenderName, mentionPreview, mentionSenderId);
                // Mobile push for the message.
                if (mobilePushService != null) {
                    mobilePushService.pushChatMessage(room, savedMsg, mentionSenderId,
                            mentionSenderName, mentionsToNotify);
                }
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }, dataChannelExecutor);
        // Sent metrics
        connectMetrics.chatMessageSentCounter.increment();
        // These counters count adopted attachments, not requested ones, so a message whose
        // attachments were all rejected is not counted as having attachments.
        if (!adopted.isEmpty()) connectMetrics.chatMessageWithAttachmentsCounter.increment();
        if (!mentions.isEmpty()) connectMetrics.chatMessageWithMentionsCounter.increment();
        return ResponseEntity.ok(dto);
    }

    @GetMapping("/rooms/{roomId}/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get chat history for a room (incl. attachments + reactions inline)")
    public ResponseEntity<Object> getChatHistory(@PathVariable UUID roomId,
            @RequestParam(defaultValue = "100") int limit,
            @RequestParam(required = false) Long before,
            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        if (!liveKitService.canAccessRoom(currentUser.getId(), roomOpt.get())) return forbiddenResponse();

        // The page size is clamped to 1..500. For example, 0 or -5 gives 1, and 1000 gives 500.
        int safeLim = Math.max(1, Math.min(limit, 500));

        // before is read as epoch milliseconds through new Date(long).
        List<LiveKitChatMessage> messages = before != null
                ? liveKitService.getPersistentChatHistoryBefore(roomId, new Date(before), safeLim)
                : liveKitService.getPersistentChatHistory(roomId, safeLim);

        Map<UUID, String> senderAvatars = loadSenderAvatars(messages);
        Map<UUID, List<Map<String, Object>>> reactions = loadReactionsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> attachments = loadAttachmentsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> receipts = loadReceiptsForMessages(messages);
        Map<UUID, MeetingPageLink> meetingLinksByPage = loadMeetingLinksForMessages(messages);

        // Stream.toList returns an unmodifiable list. Wrapping it in an ArrayList gives the enrich
        // methods a mutable list.
        List<Map<String, Object>> dtos = new ArrayList<>(messages.stream()
                .map(msg -> chatMessageToDto(msg, senderAvatars, reactions, attachments, receipts, meetingLinksByPage))
                .toList());
        enrichThreadSummaries(dtos, messages);
        enrichCallMetadata(dtos, messages);
        enrichCallThreadCounts(dtos, messages);
        // Collaborative channels — per-viewer publish mode for the rows.
        enrichChannelPublishMode(dtos, messages, roomOpt.get(), currentUser.getId());
        // Channel post stats for the viewer.
        enrichChannelPostStats(dtos, currentUser.getId());

        return ResponseEntity.ok(dtos);
    }

    /** Attach the resolved call meta (duration, status, call id, real startedAt) to each event DTO. */
    private void enrichCallMetadata(List<Map<String, Object>> dtos, List<LiveKitChatMessage> messages) {
        // Keyed by the event message id as a string, because DTOs are matched on their "id" value.
        Map<String, UUID> eventToSession = new HashMap<>();
        Set<UUID> sessionIds = new LinkedHashSet<>();
        for (LiveKitChatMessage m : messages) {
            if ("CALL_EVENT".equals(m.getMessageType()) && m.getMessage() != null) {
                UUID session = callSessionIdFromPayload(m.getMessage());
                if (session == null) continue;
                eventToSession.put(m.getId().toString(), session);
                sessionIds.add(session);
            }
        }
        // Skips the session lookup when no call event carries a parsable session id.
        if (sessionIds.isEmpty()) return;
        Map<UUID, LiveKitCallSession> sessions = liveKitService.findCallSessionsByIds(sessionIds);
        Map<String, Map<String, Object>> dtoById = new HashMap<>();
        for (Map<String, Object> dto : dtos) dtoById.put((String) dto.get("id"), dto);

        eventToSession.forEach((eventId, session) -> {
            Map<String, Object> dto = dtoById.get(eventId);
            // Events with no matching DTO in the list are ignored.
            if (dto == null) return;
            LiveKitCallSession s = sessions.get(session);
            dto.put("eventId", eventId);
            // callId and sessionId always hold the same value.
            dto.put("callId", session.toString());
            dto.put("sessionId", session.toString());
            // An unknown session still gets its id fields, but no timing or status.
            if (s != null) {
                dto.put("startedAt", s.getStartedAt());
                dto.put("endedAt", s.getEndedAt());
                // Status is derived only from endedAt. A null endedAt means "ongoing".
                dto.put("status", s.getEndedAt() != null ? "ended" : "ongoing");
                putDurationFields(dto, s.getStartedAt(), s.getEndedAt());
            }
        });
    }

    /**
     * Attach {@code replyCount} to each call-event DTO, in ONE batched query (no N+1). Call-event
     * rows get {@code replyCount} from the number of messages counted for that event's carried
     * call session id.
     */
    private void enrichCallThreadCounts(List<Map<String, Object>> dtos, List<LiveKitChatMessage> messages) {
        Map<String, UUID> eventToSession = new HashMap<>();
        Set<UUID> sessionIds = new LinkedHashSet<>();
        for (LiveKitChatMessage m : messages) {
            if ("CALL_EVENT".equals(m.getMessageType()) && m.getMessage() != null) {
                UUID session = callSessionIdFromPayload(m.getMessage());
                if (session == null) continue;
                eventToSession.put(m.getId().toString(), session);
                sessionIds.add(session);
            }
        }
        // Skips the count query when no call event carries a session id.
        if (sessionIds.isEmpty()) return;
        Map<UUID, Long> counts = liveKitService.countMessagesByCallSessions(sessionIds);
        Map<String, Map<String, Object>> dtoById = new HashMap<>();
        for (Map<String, Object> dto : dtos) dtoById.put((String) dto.get("id"), dto);
        eventToSession.forEach((eventId, session) -> {
            Map<String, Object> dto = dtoById.get(eventId);
            if (dto == null) return;
            // Sessions with no counted messages get 0. The long count is narrowed to int.
            dto.put("replyCount", counts.getOrDefault(session, 0L).intValue());
        });
    }

    /**
     * Thread view — root message plus its direct replies. Access is gated by room access; only
     * messages of the requested room are returned.
     */
    @GetMapping("/rooms/{roomId}/messages/{rootId}/thread")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get a thread — root message plus its direct replies (oldest first)")
    public ResponseEntity<Object> getThread(@PathVariable UUID roomId,
                                            @PathVariable UUID rootId,
                                            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> opt = liveKitService.findRoomById(roomId);
        if (opt.isEmpty()) return ROOM_NOT_FOUND;
        if (!liveKitService.canAccessRoom(currentUser.getId(), opt.get())) return forbiddenResponse();
        // Replies outside the requested room are dropped. A root from another room yields 200 with
        // an empty list, not 404.
        List<LiveKitChatMessage> messages = liveKitService.getThreadMessages(rootId).stream()
                .filter(m -> roomId.equals(m.getRoomId()))
                .toList();
        // All lookups are batched over the whole thread before any DTO is built.
        Map<UUID, String> senderAvatars = loadSenderAvatars(messages);
        Map<UUID, List<Map<String, Object>>> reactionsMap = loadReactionsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> attachmentsMap = loadAttachmentsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> receiptsMap = loadReceiptsForMessages(messages);
        Map<UUID, MeetingPageLink> meetingLinksByPage = loadMeetingLinksForMessages(messages);
        return ResponseEntity.ok(messages.stream()
                .map(m -> chatMessageToDto(m, senderAvatars, reactionsMap, attachmentsMap, receiptsMap, meetingLinksByPage))
                .toList());
    }

    /**
     * Annotate root messages with {@code replyCount} / {@code threadParticipants}. One batched
     * lookup returns every reply to the given roots; they are folded in memory rather than
     * issuing one query per root (no N+1). Every root gets the keys (defaulting to 0 / []) so the
     * client can rely on their presence. Participants are capped at the first 3 distinct repliers.
     */
    private void enrichThreadSummaries(List<Map<String, Object>> dtos, List<LiveKitChatMessage> roots) {
        // Defaults are written before the early returns, so roots with no replies (or an empty
        // roots list) still carry both keys.
        for (Map<String, Object> dto : dtos) {
            dto.putIfAbsent("replyCount", 0);
            dto.putIfAbsent("threadParticipants", List.<Map<String, Object>>of());
        }
        if (roots.isEmpty()) return;
        List<LiveKitChatMessage> replies = liveKitService.getRepliesForRoots(
                roots.stream().map(LiveKitChatMessage::getId).toList());
        if (replies.isEmpty()) return;

        // Batched avatar lookup for the repliers.
        Map<UUID, String> replierAvatars = loadSenderAvatars(replies);

        // Counts, seen senders and participant lists are all keyed by the root id taken from each
        // reply's replyToId.
        Map<UUID, Long> counts = new HashMap<>();
        Map<UUID, Set<UUID>> seen = new HashMap<>();
        Map<UUID, List<Map<String, Object>>> participants = new HashMap<>();
        for (LiveKitChatMessage reply : replies) {
            UUID rootId = reply.getReplyToId();
            // Counted before the null-sender check, so replies with no sender still add to
            // replyCount but never appear as participants.
            counts.merge(rootId, 1L, Long::sum);
            UUID senderId = reply.getSenderId();
            if (senderId == null) continue;
            List<Map<String, Object>> parts = participants.computeIfAbsent(rootId, k -> new ArrayList<>());
            // The sender is always recorded in the seen set before the cap is checked. A repeat
            // sender is never re-added, even after a slot frees up. For example, replies from A,
            // B, A, C, D give replyCount 5 and participants A, B, C.
            if (seen.computeIfAbsent(rootId, k -> new HashSet<>()).add(senderId) && parts.size() < 3) {
                Map<String, Object> person = new LinkedHashMap<>();
                person.put("id", senderId.toString());
                person.put("name", reply.getSenderName());
                person.put("avatar", replierAvatars.get(senderId));
                parts.add(person);
            }
        }

        Map<String, Map<String, Object>> dtoById = new HashMap<>();
        for (Map<String, Object> dto : dtos) dtoById.put((String) dto.get("id"), dto);
        // Only roots that received replies are overwritten. The others keep the defaults set
        // above.
        counts.forEach((rootId, count) -> {
            Map<String, Object> dto = dtoById.get(rootId.toString());
            if (dto == null) return;
            dto.put("replyCount", count.intValue());
            // A root whose replies all lack a sender has no participants entry and gets an empty
            // list.
            dto.put("threadParticipants", participants.getOrDefault(rootId, List.of()));
        });
    }

    /**
     * "My mentions" inbox — every message that @-mentions the current user across the workspace
     * rooms they can access, newest first. The {@code before} cursor is in millis.
     *
     * <p>{@code unreadOnly=true} (the default) drops mentions whose receipt for the user has a
     * non-null {@code readAt}; {@code unreadOnly=false} returns everything.
     */
    @GetMapping("/mentions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Messages that @-mention the current user across a workspace (newest first)")
    public ResponseEntity<Object> getMyMentions(@RequestParam UUID workspaceId,
                                                @RequestParam(defaultValue = "100") int limit,
                                                @RequestParam(required = false) Long before,
                                                @RequestParam(defaultValue = "true") boolean unreadOnly,
                                                @CurrentUser UserPrincipal currentUser) {
        // Workspace access is checked before any room list is built.
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
        List<UUID> roomIds = liveKitService.accessibleRoomIds(currentUser.getId(), workspaceId);
        // The before value is epoch millis. Null means no cursor.
        List<LiveKitChatMessage> msgs = liveKitService.getMentionsForUser(
                roomIds, currentUser.getId(), before != null ? new Date(before) : null, limit);
        // Filtering runs after the service applied the limit, so a page may hold fewer than limit
        // entries even when more unread mentions exist.
        if (unreadOnly) {
            msgs = filterUnreadMentions(msgs, currentUser.getId());
        }
        return ResponseEntity.ok(mentionDtos(msgs));
    }

    /**
     * Per-room mention inbox — the room-scoped sibling of {@link #getMyMentions}, restricted to
     * one room the caller can access.
     */
    @GetMapping("/rooms/{roomId}/mentions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Messages that @-mention the current user in a room (newest first)")
    public ResponseEntity<Object> getMyRoomMentions(@PathVariable UUID roomId,
                                                    @RequestParam(defaultValue = "100") int limit,
                                                    @RequestParam(required = false) Long before,
                                                    @RequestParam(defaultValue = "true") boolean unreadOnly,
                                                    @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> opt = liveKitService.findRoomById(roomId);
        if (opt.isEmpty()) return ROOM_NOT_FOUND;
        if (!liveKitService.canAccessRoom(currentUser.getId(), opt.get())) return forbiddenResponse();
        List<LiveKitChatMessage> msgs = liveKitService.getMentionsForUser(
                List.of(roomId), currentUser.getId(), before != null ? new Date(before) : null, limit);
        // As in getMyMentions, the limit is applied before read mentions are dropped.
        if (unreadOnly) {
            msgs = filterUnreadMentions(msgs, currentUser.getId());
        }
        return ResponseEntity.ok(mentionDtos(msgs));
    }

    /**
     * Per-room unread-mention counts across the workspace rooms the caller can access, plus
     * their total.
     */
    @GetMapping("/mentions/count")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Per-room count of UNREAD messages that @-mention the current user in a workspace")
    public ResponseEntity<Object> getMyMentionCounts(@RequestParam UUID workspaceId,
                                                     @CurrentUser UserPrincipal currentUser) {
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
        List<UUID> roomIds = liveKitService.accessibleRoomIds(currentUser.getId(), workspaceId);
        Map<UUID, Long> counts = liveKitService.countUnreadMentionsForUserByRoom(
                roomIds, currentUser.getId());
        // Insertion order follows the iteration order of the service's map.
        Map<String, Long> byRoom = new LinkedHashMap<>();
        for (Map.Entry<UUID, Long> e : counts.entrySet()) {
            byRoom.put(e.getKey().toString(), e.getValue());
        }
        // The total is the sum of the per-room counts, so both always agree.
        long total = byRoom.values().stream().mapToLong(Long::longValue).sum();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", total);
        out.put("byRoom", byRoom);
        return ResponseEntity.ok(out);
    }

    /**
     * Keep only mentions the user hasn't read: a receipt with a non-null {@code readAt} means
     * read. No receipt row (or repository absent) means unread → kept. Uses one bulk lookup.
     */
    private List<LiveKitChatMessage> filterUnreadMentions(List<LiveKitChatMessage> msgs, UUID userId) {
        // Returns the input list itself when there is nothing to look up.
        if (chatReceiptRepository == null || msgs.isEmpty()) return msgs;
        List<UUID> ids = msgs.stream().map(LiveKitChatMessage::getId).toList();
        // Only receipts with a non-null readAt mark a message read. A receipt with null readAt
        // keeps the mention.
        Set<UUID> readIds = chatReceiptRepository.findByMessageIdInAndUserId(ids, userId).stream()
                .filter(r -> r.getReadAt() != null)
                .map(LiveKitChatMessageReceipt::getMessageId)
                .collect(Collectors.toSet());
        return msgs.stream().filter(m -> !readIds.contains(m.getId())).toList();
    }

    /** Shared mention-inbox DTO assembly. */
    private List<Map<String, Object>> mentionDtos(List<LiveKitChatMessage> msgs) {
        Map<UUID, String> senderAvatars = loadSenderAvatars(msgs);
        Map<UUID, List<Map<String, Object>>> reactionsMap = loadReactionsForMessages(msgs);
        Map<UUID, List<Map<String, Object>>> attachmentsMap = loadAttachmentsForMessages(msgs);
        Map<UUID, List<Map<String, Object>>> receiptsMap = loadReceiptsForMessages(msgs);
        Map<UUID, MeetingPageLink> meetingLinksByPage = loadMeetingLinksForMessages(msgs);
        return msgs.stream()
                .map(m -> chatMessageToDto(m, senderAvatars, reactionsMap, attachmentsMap, receiptsMap,
                        meetingLinksByPage))
                .toList();
    }

    /** Delete a message (its owner or a room moderator) and broadcast a removal event. */
    @DeleteMapping("/rooms/{roomId}/messages/{messageId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete own message (by server id or by the client id it was sent with)")
    public ResponseEntity<Object> deleteMessage(@PathVariable UUID roomId,
                                                @PathVariable String messageId,
                                                @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> opt = liveKitService.findRoomById(roomId);
        if (opt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = opt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return forbiddenResponse();

        // The client may call DELETE with the server message id OR the client id it originally sent with. Resolve to a message.
        Optional<LiveKitChatMessage> msgOpt = resolveChatMessage(roomId, messageId);
        if (msgOpt.isEmpty()) return MESSAGE_NOT_FOUND;
        UUID resolvedId = msgOpt.get().getId();
        // These fields are read before deletion so the removal event can describe the message as
        // it was.
        String clientMessageIdForEvent = msgOpt.get().getClientMessageId();
        UUID callSessionIdForEvent = msgOpt.map(LiveKitChatMessage::getCallSessionId).orElse(null);
        UUID replyToIdForEvent = msgOpt.map(LiveKitChatMessage::getReplyToId).orElse(null);
        // A room moderator may delete messages of others.
        boolean isModerator = liveKitService.canModerateRoom(currentUser.getId(), room);
        // The service decides ownership and moderation. A false result is reported as 403, not
        // 404.
        boolean deleted = liveKitService.deleteMessage(resolvedId, currentUser.getId(), isModerator);
        if (!deleted) return forbiddenResponse();
        // Deleting a root post with a page in a broadcast channel revokes all access to that page.
        if (channelPageAccess != null && msgOpt.get().getPageId() != null
                && msgOpt.get().getReplyToId() == null && isBroadcastChannel(room)) {
            channelPageAccess.revokeAll(msgOpt.get().getPageId());
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("messageId", resolvedId.toString());
        payload.put("clientMessageId", clientMessageIdForEvent);
        payload.put("roomId", roomId.toString());
        payload.put("callSessionId", callSessionIdForEvent != null ? callSessionIdForEvent.toString() : null);
        payload.put("replyToId", replyToIdForEvent != null ? replyToIdForEvent.toString() : null);
        publishChatEvent("chat_message_deleted", room, payload);
        connectMetrics.chatMessageDeletedCounter.increment();

        // If the deleted message was pinned, drop the pin row and broadcast the
        // unpin so every client updates its banner.
        if (pinnedChatMessageRepository.findByRoomIdAndMessageId(roomId, resolvedId).isPresent()) {
            pinnedChatMessageRepository.deleteByRoomIdAndMessageId(roomId, resolvedId);
            Map<String, Object> unpinPayload = new LinkedHashMap<>();
            unpinPayload.put("messageId", resolvedId.toString());
            unpinPayload.put("roomId", roomId.toString());
            publishChatEvent("chat_message_unpinned", room, unpinPayload);
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("messageId", resolvedId.toString());
        return ResponseEntity.ok(body);
    }

    /** Resolve a client-supplied message identifier to a message. The client may pass the server UUID OR the client id it originally sent with; we try the UUID first, then the clientMessageId as given, then the part after the first {@code :}. A blank/unrecognised value resolves to empty instead of throwing. */
    private Optional<LiveKitChatMessage> resolveChatMessage(UUID roomId, String rawId) {
        if (rawId == null || rawId.isBlank()) return Optional.empty();
        String id = rawId.trim();
        try {
            // Any id that parses as a UUID ends here. If no message has that id, or it belongs to
            // another room, the result is empty and the clientMessageId lookups are never tried.
            return liveKitService.findChatMessage(UUID.fromString(id))
                    .filter(m -> roomId.equals(m.getRoomId()));
        } catch (IllegalArgumentException notAUuid) {
            // Fall through to the clientMessageId lookup.
        }
        Optional<LiveKitChatMessage> exact = liveKitService.findChatMessageByClientId(roomId, id);
        if (exact.isPresent()) return exact;
        // "<prefix>:<clientId>" — strip the prefix and retry.
        int colon = id.indexOf(':');
        // Retries only when the first colon has text on both sides. For example, "web:abc" retries
        // with "abc" and "a:b:c" retries with "b:c", while ":abc" and "abc:" resolve to empty.
        if (colon > 0 && colon < id.length() - 1) {
            return liveKitService.findChatMessageByClientId(roomId,
                    id.substring(colon + 1));
        }
        return Optional.empty();
    }

    /**
     * Clear the entire history of a GROUP room for everyone. Owner/admin only; the room's pins
     * are removed as well.
     */
    @DeleteMapping("/groups/{roomId}/history")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Clear all group chat history for everyone (owner/admin only)")
    public ResponseEntity<Object> clearGroupHistory(@PathVariable UUID roomId,
                                                    @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> opt = liveKitService.findRoomById(roomId);
        // A room that exists but is not GROUP is reported as not found rather than forbidden.
        if (opt.isEmpty() || opt.get().getType() != LiveKitRoomType.GROUP) return ROOM_NOT_FOUND;
        LiveKitRoom room = opt.get();
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        int cleared = liveKitService.clearRoomHistory(roomId);
        // Pins are removed only after history was cleared, and the event carries the count
        // returned by the service.
        pinnedChatMessageRepository.deleteByRoomId(roomId);
        // Tell every connected client that this group's history was cleared.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("roomId", roomId.toString());
        payload.put("clearedCount", cleared);
        publishChatEvent("chat_history_cleared", room, payload);
        return ResponseEntity.ok(Map.of("success", true, "clearedCount", cleared));
    }

    /* --------------------------------------------------------------- */
    /*                       EDIT CHAT MESSAGE                        */
    /* --------------------------------------------------------------- */

    /**
     * Edits the caller's own chat message. Optional body fields: {@code message} (replacement
     * text), {@code mentions} (replacement mention set, filtered to authorized users) and
     * {@code attachmentIds} (replacement attachment set, checked against the per-message
     * count/size caps). Broadcasts {@code chat_message_edited} with the refreshed message.
     */
    @PatchMapping("/rooms/{roomId}/messages/{messageId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Edit own message (text, mentions, attachments)")
    public ResponseEntity<Object> editMessage(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        // dmBlockGate returns null when the action may proceed, otherwise a ready response that is
        // returned as is.
        ResponseEntity<Object> editGate = dmBlockGate(room, currentUser.getId());
        if (editGate != null) {
            return editGate;
        }

        String newText = asString(body.get("message"));
        // containsKey separates "leave unchanged" (null) from "replace", so a present key with an
        // empty list is a replacement rather than a no-op.
        List<UUID> newMentions = body.containsKey("mentions")
                ? filterAuthorizedMentions(body.get("mentions"), room, currentUser.getId()) : null;
        List<UUID> requestedAttachments = body.containsKey("attachmentIds")
                ? parseAttachmentIdList(body.get("attachmentIds")) : null;

        // Rejection needs all three conditions. A present but blank message, with no mentions left
        // after filtering and no attachment ids, gives 400. Example: {"message":" "} fails, while
        // {"message":" ","mentions":[id]} passes if that id survives filtering.
        boolean blankTextUpdate = newText != null && newText.isBlank();
        boolean noMentionUpdate = newMentions == null || newMentions.isEmpty();
        boolean noAttachmentUpdate = requestedAttachments == null || requestedAttachments.isEmpty();
        if (blankTextUpdate && noMentionUpdate && noAttachmentUpdate) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "message, mentions, or attachmentIds required", "ERR_BAD_REQUEST"));
        }

        // Attachment replacement: validate the caps before adopting the attachments.
        List<UUID> adoptedAttachments = null;
        if (requestedAttachments != null) {
            // The count cap is checked first, so sumContentBytes never runs on a list that is
            // already too long. An empty list passes here, skips the byte check and still goes
            // through adoption and the edit.
            if (chatAttachmentProperties.exceedsCountLimit(requestedAttachments.size())) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Too many attachments (max " + chatAttachmentProperties.getMaxAttachmentsPerMessage() + ")",
                        "ERR_BAD_REQUEST"));
            }
            if (!requestedAttachments.isEmpty()) {
                long projected = attachmentService.sumContentBytes(requestedAttachments);
                if (chatAttachmentProperties.exceedsByteLimit(projected)) {
                    return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                            chatAttachmentProperties.byteLimitMessage(), "ERR_STORAGE_LIMIT"));
                }
            }
            // Adoption runs before editMessage so the edit receives the adopted ids rather than
            // the raw request ids.
            adoptedAttachments = adoptChatAttachments(requestedAttachments, messageId, currentUser.getId());
        }

        boolean edited = liveKitService.editMessage(
                messageId, currentUser.getId(), newText, newMentions, adoptedAttachments);
        // Any false result from editMessage is reported as 403.
        if (!edited) {
            return forbiddenResponse();
        }

        // The message is re-read after the edit so the response and the broadcast carry the stored
        // state rather than the request values.
        LiveKitChatMessage refreshed = liveKitService.findChatMessage(messageId).orElse(null);
        if (refreshed == null) {
            return ROOM_NOT_FOUND;
        }
        Map<UUID, String> avatars = loadSenderAvatars(List.of(refreshed));
        Map<UUID, List<Map<String, Object>>> attachments = loadAttachmentsForMessages(List.of(refreshed));
        Map<UUID, List<Map<String, Object>>> reactions = loadReactionsForMessages(List.of(refreshed));
        Map<String, Object> dto = chatMessageToDto(refreshed, avatars, reactions, attachments);
        publishChatEvent("chat_message_edited", room, dto);
        connectMetrics.chatMessageEditedCounter.increment();
        return ResponseEntity.ok(dto);
    }

    /* --------------------------------------------------------------- */
    /*                       MESSAGE REACTIONS                       */
    /* --------------------------------------------------------------- */

    /**
     * Toggles an emoji reaction on behalf of the caller. Publishes a
     * {@code chat_message_reaction} event for every removed and added emoji and returns the
     * message's grouped reactions.
     */
    @PostMapping("/rooms/{roomId}/messages/{messageId}/reactions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Toggle an emoji reaction on a message")
    public ResponseEntity<Object> toggleReaction(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) {
            return LIVEKIT_DISABLED;
        }
        String emoji = asString(body.get("emoji"));
        if (emoji == null || emoji.isBlank()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "emoji is required", "ERR_BAD_REQUEST"));
        }
        // String.length counts UTF-16 code units. An emoji built from several code points uses
        // more than one unit toward the 64 limit.
        if (emoji.length() > 64) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "emoji too long", "ERR_BAD_REQUEST"));
        }
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        ResponseEntity<Object> reactGate = dmBlockGate(room, currentUser.getId());
        if (reactGate != null) {
            return reactGate;
        }
        Optional<LiveKitChatMessage> msgOpt = liveKitService.findChatMessage(messageId);
        // The message must belong to the room in the path. Access to one room therefore cannot be
        // used to react to a message in another; such a message gets the same 404 as a missing or
        // deleted one.
        if (msgOpt.isEmpty() || msgOpt.get().isDeleted() || !msgOpt.get().getRoomId().equals(roomId)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Message not found", "ERR_MESSAGE_NOT_FOUND"));
        }

        // Channels accept only what ChannelEmoji.isEmoji recognises. Other rooms take any
        // non-blank string up to 64 units.
        if (isBroadcastChannel(room) && !ChannelEmoji.isEmoji(emoji)) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Only emoji reactions in a channel",
                    "ERR_CHANNEL_REACTION_EMOJI"));
        }
        LiveKitService.ReactionToggleResult result = liveKitService.toggleReaction(messageId, currentUser.getId(), emoji);
        // When the limit is hit, nothing is published and no counter moves. The message text
        // states a maximum of 5 distinct reactions.
        if (result.action() == LiveKitService.ReactionToggleAction.LIMIT_REACHED) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(new ApiErrorResponse(
                    false, "A message can have at most 5 different reactions", "REACTION_LIMIT"));
        }
        // This is null when the message is not tied to a call session. The same value goes into
        // every delta for this toggle.
        String callSessionId = msgOpt.get().getCallSessionId() != null ? msgOpt.get().getCallSessionId().toString() : null;
        // Removals are published before the addition. For a REPLACED toggle, clients that apply
        // events in order end up with only the new emoji.
        for (String removedEmoji : result.removedEmojis()) {
            publishChatEvent("chat_message_reaction", room, reactionDelta(
                    messageId, roomId, callSessionId, removedEmoji, currentUser.getId(), "removed"));
        }
        if (result.addedEmoji() != null) {
            publishChatEvent("chat_message_reaction", room, reactionDelta(
                    messageId, roomId, callSessionId, result.addedEmoji(), currentUser.getId(), "added"));
        }
        switch (result.action()) {
            // REPLACED counts only as an addition. The emoji it removed does not bump the removed
            // counter.
            case ADDED, REPLACED -> connectMetrics.chatReactionAddedCounter.increment();
            case REMOVED -> connectMetrics.chatReactionRemovedCounter.increment();
            default -> { }
        }

        // Echo back the message's grouped reactions so the client can reconcile immediately.
        Map<UUID, List<Map<String, Object>>> reactions = loadReactionsForMessages(List.of(msgOpt.get()));
        // An insertion-ordered map keeps the JSON field order stable.
        Map<String, Object> resp = new java.util.LinkedHashMap<>();
        resp.put("messageId", messageId.toString());
        resp.put("action", result.action().name().toLowerCase(Locale.ROOT));
        resp.put("reactions", reactions.getOrDefault(messageId, List.of()));
        // Channel readers get the reactions list passed through ChannelPrivacy.scrubMessage. Only
        // the "reactions" key of the response is replaced.
        if (channelReaderView(roomId, currentUser.getId())) {
            resp.put("reactions", ChannelPrivacy.scrubMessage(resp, currentUser.getId()).get("reactions"));
        }
        return ResponseEntity.ok(resp);
    }

    /**
     * Builds the payload of one chat_message_reaction event, covering a single emoji for a single
     * user.
     */
    private Map<String, Object> reactionDelta(UUID messageId, UUID roomId, String callSessionId,
                                              String emoji, UUID userId, String action) {
        Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("messageId", messageId.toString());
        payload.put("roomId", roomId.toString());
        payload.put("callSessionId", callSessionId);
        payload.put("emoji", emoji);
        payload.put("userId", userId.toString());
        payload.put("action", action);
        return payload;
    }

    /**
     * Explicitly removes one of the caller's reactions from a message (idempotent — returns
     * {@code success:false} when the caller had no such reaction).
     */
    @DeleteMapping("/rooms/{roomId}/messages/{messageId}/reactions/{emoji}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Explicitly remove one of your reactions (idempotent)")
    public ResponseEntity<Object> removeReaction(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @PathVariable String emoji,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) {
            return LIVEKIT_DISABLED;
        }
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        ResponseEntity<Object> unreactGate = dmBlockGate(room, currentUser.getId());
        if (unreactGate != null) {
            return unreactGate;
        }
        Optional<LiveKitChatMessage> msgOpt = liveKitService.findChatMessage(messageId);
        if (msgOpt.isEmpty() || msgOpt.get().isDeleted() || !msgOpt.get().getRoomId().equals(roomId)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Message not found", "ERR_MESSAGE_NOT_FOUND"));
        }
        // The event and the counter happen only when something was actually removed. A repeated
        // DELETE returns 200 with success:false and publishes nothing.
        boolean removed = liveKitService.removeReaction(messageId, currentUser.getId(), emoji);
        if (removed) {
            Map<String, Object> payload = new java.util.LinkedHashMap<>();
            payload.put("messageId", messageId.toString());
            payload.put("roomId", roomId.toString());
            payload.put("callSessionId", msgOpt.get().getCallSessionId() != null ? msgOpt.get().getCallSessionId().toString() : null);
            payload.put("emoji", emoji);
            payload.put("userId", currentUser.getId().toString());
            payload.put("action", "removed");
            publishChatEvent("chat_message_reaction", room, payload);
            connectMetrics.chatReactionRemovedCounter.increment();
        }
        // The body is always {"success": true|false}, with status 200 in both cases.
        return ResponseEntity.ok(Map.of("success", removed));
    }

    /* --------------------------------------------------------------- */
    /*                         PINNED MESSAGES                        */
    /* --------------------------------------------------------------- */

    /** Returned when a room already has the maximum number of pinned messages. */
    private static final ResponseEntity<Object> PIN_LIMIT_REACHED = ResponseEntity.status(HttpStatus.CONFLICT)
            .body(new ApiErrorResponse(false, "Too many pinned messages (max 50)", "ERR_PIN_LIMIT"));

    /**
     * Who may pin/unpin: in a broadcast channel everyone except its readers; in DM and other
     * GROUP rooms every member; other room types follow the moderator rule.
     */
    private boolean canPinInRoom(UUID userId, LiveKitRoom room) {
        // The broadcast-channel test must stay ahead of the general GROUP rule below. Otherwise
        // every GROUP member, channel readers included, would be allowed to pin.
        if (room.getType() == LiveKitRoomType.GROUP && isBroadcastChannel(room)) {
            return !liveKitService.isChannelReader(room.getId(), userId);
        }
        if (room.getType() == LiveKitRoomType.DM || room.getType() == LiveKitRoomType.GROUP) {
            return true;
        }
        // Room types other than DM and GROUP require moderator rights to pin or unpin.
        return liveKitService.canModerateRoom(userId, room);
    }

    /**
     * Pins a message to the top of the conversation (idempotent — pinning an
     * already-pinned message returns the existing pin with 200). Broadcasts
     * {@code chat_message_pinned} to the room.
     */
    @PostMapping("/rooms/{roomId}/messages/{messageId}/pin")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Pin a message to the top of the conversation (idempotent)")
    public ResponseEntity<Object> pinMessage(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) {
            return LIVEKIT_DISABLED;
        }
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        if (!canPinInRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        ResponseEntity<Object> pinGate = dmBlockGate(room, currentUser.getId());
        if (pinGate != null) {
            return pinGate;
        }
        Optional<LiveKitChatMessage> msgOpt = liveKitService.findChatMessage(messageId);
        if (msgOpt.isEmpty() || msgOpt.get().isDeleted() || !msgOpt.get().getRoomId().equals(roomId)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Message not found", "ERR_MESSAGE_NOT_FOUND"));
        }

        // An existing pin is returned before the limit check. Re-pinning an already pinned message
        // in a room with 50 pins still answers 200, not 409.
        Optional<PinnedChatMessage> existing = pinnedChatMessageRepository.findByRoomIdAndMessageId(roomId, messageId);
        if (existing.isPresent()) {
            return ResponseEntity.ok(pinnedMessageDto(existing.get()));
        }
        // The cap of 50 matches the text of PIN_LIMIT_REACHED. The whole pin list is loaded just
        // to be counted.
        if (pinnedChatMessageRepository.findByRoomIdOrderByPinnedAtDesc(roomId).size() >= CHAT_MAX_PINNED_MESSAGES_PER_ROOM) {
            return PIN_LIMIT_REACHED;
        }

        PinnedChatMessage pin = pinnedChatMessageRepository.save(PinnedChatMessage.builder()
                .roomId(roomId)
                .messageId(messageId)
                .pinnedBy(currentUser.getId())
                .pinnedAt(new Date())
                .build());
        Map<String, Object> dto = pinnedMessageDto(pin);
        // The event gets its own copy of the map, so the published payload and the response body
        // are separate objects.
        publishChatEvent("chat_message_pinned", room, new LinkedHashMap<>(dto));
        connectMetrics.chatMessagePinnedCounter.increment();
        return ResponseEntity.ok(dto);
    }

    /**
     * Unpins a message (idempotent — 200 with {@code success:false} when not pinned).
     * Broadcasts {@code chat_message_unpinned} when it removed a pin.
     */
    @DeleteMapping("/rooms/{roomId}/messages/{messageId}/pin")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Unpin a message (idempotent)")
    public ResponseEntity<Object> unpinMessage(
            @PathVariable UUID roomId,
            @PathVariable UUID messageId,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) {
            return LIVEKIT_DISABLED;
        }
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        if (!canPinInRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        // success mirrors this lookup. The delete and the unpinned event happen only when a pin
        // existed.
        boolean removed = pinnedChatMessageRepository.findByRoomIdAndMessageId(roomId, messageId).isPresent();
        if (removed) {
            pinnedChatMessageRepository.deleteByRoomIdAndMessageId(roomId, messageId);
            Map<String, Object> payload = new java.util.LinkedHashMap<>();
            payload.put("messageId", messageId.toString());
            payload.put("roomId", roomId.toString());
            publishChatEvent("chat_message_unpinned", room, payload);
            connectMetrics.chatMessageUnpinnedCounter.increment();
        }
        return ResponseEntity.ok(Map.of("success", removed));
    }

    /**
     * Lists the pinned messages of a room, most recently pinned first, each with the
     * message payload plus its {@code pinnedBy}/{@code pinnedAt}. Deleted messages are skipped.
     */
    @GetMapping("/rooms/{roomId}/pinned-messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List the room's pinned messages, most recently pinned first")
    public ResponseEntity<Object> listPinnedMessages(
            @PathVariable UUID roomId,
            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) {
            return ROOM_NOT_FOUND;
        }
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) {
            return forbiddenResponse();
        }
        List<PinnedChatMessage> pins = pinnedChatMessageRepository.findByRoomIdOrderByPinnedAtDesc(roomId);
        if (pins.isEmpty()) {
            return ResponseEntity.ok(List.of());
        }

        // One message lookup runs per pin. Pins whose message is missing or deleted drop out here.
        List<LiveKitChatMessage> messages = pins.stream()
                .map(pin -> liveKitService.findChatMessage(pin.getMessageId()).orElse(null))
                .filter(msg -> msg != null && !msg.isDeleted())
                .toList();
        Map<UUID, String> senderAvatars = loadSenderAvatars(messages);
        Map<UUID, List<Map<String, Object>>> attachments = loadAttachmentsForMessages(messages);
        // Messages are keyed by id, and the loop below walks the pins, so results keep
        // pinnedAt-descending order.
        Map<UUID, LiveKitChatMessage> messageById = new LinkedHashMap<>();
        for (LiveKitChatMessage msg : messages) {
            messageById.put(msg.getId(), msg);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (PinnedChatMessage pin : pins) {
            LiveKitChatMessage msg = messageById.get(pin.getMessageId());
            if (msg == null) {
                continue; // message missing or deleted
            }
            Map<String, Object> entry = pinnedMessageDto(pin);
            // No reactions are loaded for pinned entries; an empty map is passed instead.
            entry.put("message", chatMessageToDto(msg, senderAvatars, Map.of(), attachments));
            result.add(entry);
        }
        return ResponseEntity.ok(result);
    }

    /** Wire shape for one pin row; {@code pinnedAt} is epoch millis. */
    private Map<String, Object> pinnedMessageDto(PinnedChatMessage pin) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("messageId", pin.getMessageId().toString());
        dto.put("roomId", pin.getRoomId().toString());
        dto.put("pinnedBy", pin.getPinnedBy().toString());
        // pinnedAt is sent as epoch milliseconds, or null when the row has no timestamp.
        dto.put("pinnedAt", pin.getPinnedAt() != null ? pin.getPinnedAt().getTime() : null);
        return dto;
    }

    /* --------------------------------------------------------------- */
    /*                            CALL-CHAT                           */
    /* --------------------------------------------------------------- */

    private static final ResponseEntity<Object> CALL_NOT_ACTIVE = ResponseEntity.status(HttpStatus.CONFLICT)
            .body(new ApiErrorResponse(false, "Channel has no active call", "ERR_CALL_NOT_ACTIVE"));
    private static final ResponseEntity<Object> CALL_CHAT_NOT_AVAILABLE_FOR_TYPE = ResponseEntity.status(HttpStatus.BAD_REQUEST)
            .body(new ApiErrorResponse(false, "Call-chat is only available for group rooms", "ERR_CALL_CHAT_UNSUPPORTED"));

    static final int LAST_MESSAGE_PREVIEW_CHARS = 200;
    private static final String MENTION_ALL_SENTINEL = "all";
    private static final int MENTION_ALL_MAX_RECIPIENTS = 1000;
    /**
     * 5_000 ms is five seconds.
     */
    static final long CHAT_CHANGES_OVERLAP_MS = 5_000L;

    @PostMapping("/rooms/{roomId}/call-chat/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send an in-call chat message")
    public ResponseEntity<Object> sendCallChatMessage(
            @PathVariable UUID roomId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;

        String message = asString(body.get("message"));
        List<UUID> requestedAttachments = parseAttachmentIdList(body.get("attachmentIds"));
        String messageType = normalizeChatMessageType(asString(body.getOrDefault("messageType", "MESSAGE")));
        Map<String, Object> stickerPayload = normalizeStickerPayload(body.get("sticker"));
        Map<String, Object> gifPayload = normalizeGifPayload(body.get("gif"));
        // The rich payload is validated before the emptiness check, so a malformed sticker or gif
        // is rejected even when text is present.
        ResponseEntity<Object> richPayloadError = validateRichChatPayload(messageType, stickerPayload, gifPayload);
        if (richPayloadError != null) return richPayloadError;
        // At least one of text, attachments, sticker or gif is required. Whitespace-only text
        // counts as absent.
        if (      (message == null || message.isBlank())
                && requestedAttachments.isEmpty()
                && stickerPayload == null
                && gifPayload == null) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "message, sticker, gif or attachmentIds required", "ERR_BAD_REQUEST"));
        }
        // The count limit is checked before the byte limit, so an oversized list never triggers
        // the byte-sum lookup. The byte check is skipped when there are no attachments.
        if (chatAttachmentProperties.exceedsCountLimit(requestedAttachments.size())) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "Too many attachments (max "
                            + chatAttachmentProperties.getMaxAttachmentsPerMessage() + ")", "ERR_BAD_REQUEST"));
        }
        if (!requestedAttachments.isEmpty()
                && chatAttachmentProperties.exceedsByteLimit(attachmentService.sumContentBytes(requestedAttachments))) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false,
                            chatAttachmentProperties.byteLimitMessage(), "ERR_STORAGE_LIMIT"));
        }
        // This runs after the emptiness check, so a sticker- or gif-only message passes the check
        // with null text and gets its stored text here.
        message = persistedRichChatMessageText(message, messageType, stickerPayload, gifPayload);
        String replyToIdStr = asString(body.get("replyToId"));
        UUID replyToId = replyToIdStr != null ? UUID.fromString(replyToIdStr) : null;
        String clientMessageId = asString(body.get("clientMessageId"));

        // All body validation happens before the room lookup, so a bad body gets 400 even for a
        // missing room. Access is checked before room type, so a caller without access gets
        // forbidden rather than the type error.
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessCallChat(currentUser.getId(), room)) return forbiddenResponse();
        if (room.getType() != LiveKitRoomType.GROUP) return CALL_CHAT_NOT_AVAILABLE_FOR_TYPE;
        if (channelPostingGuard != null) {
            ResponseEntity<Object> channelGate =
                    channelPostingGuard.checkSubscriberWrite(room, currentUser.getId());
            if (channelGate != null) return channelGate;
        }

        // No session recorded: if the room is still active, open or reuse one instead of rejecting.
        UUID activeSessionId = room.getActiveCallSessionId();
        // If no session is recorded but the room is active, a session is opened or reused. The
        // request is rejected only if no session id results.
        if (activeSessionId == null) {
            if (room.isActive()) {
                activeSessionId = liveKitService.openOrReuseCallSession(room, currentUser.getId());
            }
            if (activeSessionId == null) return CALL_NOT_ACTIVE;
        }

        User user = userRepository.findById(currentUser.getId()).orElse(null);
        String senderName   = user != null ? user.getName()             : "User";
        String senderAvatar = senderAvatarFor(user);

        // Only mentions that pass filtering against this room are stored, notified and counted.
        List<UUID> mentions = filterAuthorizedMentions(body.get("mentions"), room, currentUser.getId());
        LiveKitChatMessage msg = liveKitService.saveCallChatMessage(
                roomId, activeSessionId, currentUser.getId(), senderName,
                message != null ? message : "", messageType, replyToId, requestedAttachments, clientMessageId,
                mentions);
        // Adoption can claim fewer attachments than requested. When it does, the saved message is
        // edited down to only the adopted ids and reloaded, so the response and broadcasts never
        // list unclaimed attachments. If the reload finds nothing, the earlier object is kept.
        List<UUID> adopted = adoptChatAttachments(requestedAttachments, msg.getId(), currentUser.getId());
        if (adopted.size() != requestedAttachments.size()) {
            liveKitService.editMessage(msg.getId(), currentUser.getId(), null, null, adopted);
            msg = liveKitService.findChatMessage(msg.getId()).orElse(msg);
        }
        measureAudioAttachmentsAsync(adopted);

        Map<UUID, String> senderAvatars = new HashMap<>();
        senderAvatars.put(currentUser.getId(), senderAvatar);
        // The avatar map holds only the sender. Reactions are empty because the message is new.
        Map<UUID, List<Map<String, Object>>> attachmentsByMsg = loadAttachmentsForMessages(List.of(msg));
        Map<String, Object> dto = chatMessageToDto(msg, senderAvatars, Map.of(), attachmentsByMsg);

        // The data-channel broadcast only happens when the room has a LiveKit room name.
        // Serializing on the request thread means a serialization failure is logged and the
        // request still succeeds. The send itself runs on the executor, where failures are only
        // logged.
        if (room.getLivekitRoomName() != null) {
            String lkRoom = room.getLivekitRoomName();
            try {
                // This copies the DTO before adding "type", so the map returned to the caller has
                // no "type" key.
                Map<String, Object> payload = new LinkedHashMap<>(dto);
                payload.put("type", "chat");
                byte[] payloadBytes = objectMapper.writeValueAsBytes(payload);
                CompletableFuture.runAsync(
                        () -> {
                            try { liveKitService.sendData(lkRoom, payloadBytes, null); }
                            catch (Exception e) { loggingService.logException(e); }
                        },
                        dataChannelExecutor);
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
        // Also publish the persisted message as a chat event.
        publishChatEvent("chat_message", room, dto);
        // These are effectively final copies for the lambda below, because msg was reassigned
        // above. savedMsg holds the post-adoption version.
        List<UUID> mentionsToNotify = mentions;
        String mentionSenderName = senderName;
        String mentionPreview    = message != null ? message : "";
        UUID   mentionSenderId   = currentUser.getId();
        LiveKitChatMessage savedMsg = msg;
        // Mention notifications and mobile push run off the request thread, and the response does
        // not wait for them. Any exception is logged, never returned.
        CompletableFuture.runAsync(
                () -> {
                    try {
                        publishMentions(
                                mentionsToNotify, room, savedMsg.getId(),
                                mentionSenderName, mentionPreview, mentionSenderId);
                        if (mobilePushService != null) {
                            mobilePushService.pushChatMessage(
                                    room, savedMsg, mentionSenderId, mentionSenderName, mentionsToNotify);
                        }
                    } catch (Exception e) { loggingService.logException(e); }
                },
                dataChannelExecutor);
        // The attachment counter reflects adopted attachments, not requested ones.
        connectMetrics.chatMessageSentCounter.increment();
        if (!adopted.isEmpty()) connectMetrics.chatMessageWithAttachmentsCounter.increment();
        if (!mentions.isEmpty()) connectMetrics.chatMessageWithMentionsCounter.increment();
        return ResponseEntity.ok(dto);
    }

    @GetMapping("/rooms/{roomId}/call-chat/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get in-call chat history across all past sessions of the room")
    public ResponseEntity<Object> getCallChatHistory(
            @PathVariable UUID roomId,
            @RequestParam(defaultValue = "200") int limit,
            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessCallChat(currentUser.getId(), room)) return forbiddenResponse();
        if (room.getType() != LiveKitRoomType.GROUP) return CALL_CHAT_NOT_AVAILABLE_FOR_TYPE;

        // The limit is clamped to 1..500: 0 or -5 becomes 1, 1000 becomes 500, 200 stays 200.
        int safeLim = Math.max(1, Math.min(limit, 500));
        List<LiveKitChatMessage> messages = liveKitService.getCallChatHistory(roomId, safeLim);
        Map<UUID, String> senderAvatars = loadSenderAvatars(messages);
        Map<UUID, List<Map<String, Object>>> reactions   = loadReactionsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> attachments = loadAttachmentsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> receipts    = loadReceiptsForMessages(messages);
        Map<UUID, MeetingPageLink> meetingLinksByPage = loadMeetingLinksForMessages(messages);
        return ResponseEntity.ok(messages.stream()
                .map(msg -> chatMessageToDto(msg, senderAvatars, reactions, attachments, receipts, meetingLinksByPage))
                .toList());
    }

    // Self-chat ("Notes")
    @PostMapping("/self-chat")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Find or create my notes chat (Saved Messages)")
    public ResponseEntity<Object> openSelfChat(@CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        try {
            // Existence is checked before find-or-create, so the creation counter only increments
            // when this call made the room.
            boolean existed = liveKitService.findSelfChat(currentUser.getId()).isPresent();
            LiveKitRoom room = liveKitService.findOrCreateSelfChat(currentUser.getId());
            connectMetrics.selfChatOpenedCounter.increment();
            if (!existed) connectMetrics.selfChatCreatedCounter.increment();
            Map<String, Object> dto = roomToDto(room, liveCallCounts(List.of(room)));
            // The display name is always overridden for the notes chat.
            dto.put("name", savedMessagesName(currentUser.getId()));
            dto.put("lastMessageAt",
                    liveKitService.getLastMessageDates(List.of(room.getId())).get(room.getId()));
            return ResponseEntity.ok(dto);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to open notes chat", "ERR03"));
        }
    }

    // DM ops
    @PostMapping("/dms")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Find or create a 1:1 DM room")
    public ResponseEntity<Object> createOrGetDm(
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        // DM endpoints gate on isConfigured, whereas call-chat and self-chat gate on
        // isChatAvailable.
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;

        String targetStr = asString(body.get("targetUserId"));
        if (targetStr == null || targetStr.isBlank()) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "targetUserId required", "ERR_BAD_REQUEST"));
        }
        String wsStr = asString(body.get("workspaceId"));

        UUID target;
        try { target = UUID.fromString(targetStr); }
        catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "targetUserId must be a UUID", "ERR_BAD_REQUEST"));
        }
        // Self-DMs are rejected before the user-existence lookup.
        if (target.equals(currentUser.getId())) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "cannot DM yourself", "ERR_BAD_REQUEST"));
        }
        if (!userRepository.existsById(target)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
        }
        // Workspace is optional; an unparsable id is treated as absent.
        UUID wsId = null;
        if (wsStr != null && !wsStr.isBlank()) {
            try { wsId = UUID.fromString(wsStr); }
            catch (IllegalArgumentException ignored) { /* fall through, wsId stays null */ }
        }
        // A supplied workspace must be one the caller has access to.
        if (wsId != null && !hasWorkspaceAccess(currentUser.getId(), wsId)) {
            return forbiddenResponse();
        }
        // A null result means the workspace token gate passes.
        ResponseEntity<Object> tokenGate = workspaceTokenDmGate(target, wsId);
        if (tokenGate != null) return tokenGate;

        // The caller must be allowed to reach the target by DM.
        if (!dmCallRingingService.canReach(currentUser.getId(), target, PrivacyDoor.DM)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Send a contact request before messaging this person",
                            "ERR_CONTACT_INVITE_REQUIRED"));
        }
        // IllegalArgumentException from creation becomes 400 with its message; anything else is
        // logged and returned as 500.
        try {
            LiveKitRoom room = liveKitService.findOrCreateDm(currentUser.getId(), target, wsId);
            // Emit the new DM separately to each participant.
            publishDmNewPerParticipant(room);
            // Mark the contact link between both users as accepted.
            if (contactLinkService != null) {
                // A contact-link failure is logged and does not undo or fail the DM creation.
                try { contactLinkService.ensureMutualAccepted(currentUser.getId(), target); }
                catch (RuntimeException ex) { loggingService.logException(ex); }
            }
            connectMetrics.dmCreatedCounter.increment();
            return ResponseEntity.ok(dmDtoForViewer(room, currentUser.getId()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to create DM", "ERR03"));
        }
    }

    @GetMapping("/dms")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List my DMs")
    public ResponseEntity<Object> listMyDms(
            @RequestParam(required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        if (workspaceId != null && !hasWorkspaceAccess(currentUser.getId(), workspaceId)) {
            return forbiddenResponse();
        }
        UUID me = currentUser.getId();
        // This is wrapped in a mutable list because toList is unmodifiable and addAll follows.
        List<LiveKitRoom> dms = new ArrayList<>(
                liveKitService.listDmsForUser(me).stream()
                        .filter(this::isDmRoom)
                        .toList());
        if (networkUsersEnabled) {
            dms.addAll(liveKitService.listNetworkDmsForUser(me));
        }
        dms.addAll(liveKitService.listSelfChatsForUser(me));

        // Batched lookups of counterparties and their visible last-seen times.
        Set<UUID> partnerIds = new HashSet<>();
        for (LiveKitRoom dm : dms) {
            // The counterparty is A unless A is the caller, in which case it is B. A null
            // counterparty is skipped.
            UUID other = !me.equals(dm.getDmUserA()) ? dm.getDmUserA() : dm.getDmUserB();
            if (other != null) partnerIds.add(other);
        }
        Map<UUID, User> usersById = new HashMap<>();
        // Null users and users without an id are dropped, so lookups by id below can return null.
        for (User u : userRepository.findAllById(partnerIds)) {
            if (u != null && u.getId() != null) usersById.put(u.getId(), u);
        }
        Map<UUID, Instant> lastSeenByPartner = visibleLastSeenOf(me, partnerIds);
        // Sort by the latest message; rooms without messages fall back to their creation time.
        List<UUID> roomIds = dms.stream().map(LiveKitRoom::getId).toList();
        Map<UUID, Date> lastMsg = liveKitService.getLastMessageDates(roomIds);
        // A room with no messages falls back to its creation time. That value is also reported as
        // lastMessageAt.
        Function<LiveKitRoom, Date> activityAt = r ->
                lastMsg.getOrDefault(r.getId(), r.getCreatedAt());
        Map<UUID, Date> dmPinnedAt = pinnedAtByRoom(me);
        Map<String, Integer> liveCounts = liveCallCounts(dms);
        return ResponseEntity.ok(
                dms.stream().sorted((r1, r2) -> {
                            Date d1 = activityAt.apply(r1);
                            Date d2 = activityAt.apply(r2);
                            if (d1 == null && d2 == null) return 0;
                            if (d1 == null) return 1;
                            if (d2 == null) return -1;
                            return d2.compareTo(d1);  // newest first
                        })
                        .map(room -> {
                            Map<String, Object> dto = withPin(roomToDto(room, liveCounts), dmPinnedAt.get(room.getId()));
                            dto.put("lastMessageAt", activityAt.apply(room));
                            // Self and network DMs return before the counterparty fields, so those
                            // keys are absent for them.
                            if (room.getType() == LiveKitRoomType.SELF) {
                                dto.put("name", savedMessagesName(me));
                                return dto;
                            }
                            if (room.getType() == LiveKitRoomType.NETWORK_DM) {
                                enrichNetworkDmDto(dto, room, me);
                                return dto;
                            }
                            UUID other = !me.equals(room.getDmUserA())
                                    ? room.getDmUserA() : room.getDmUserB();
                            User u = other != null ? usersById.get(other) : null;
                            // The email is shown in full only when both users share a workspace.
                            boolean shared = other != null
                                    && dmCallRingingService.sharesWorkspace(me, other);
                            dto.put("counterpartyId",     other != null ? other.toString() : null);
                            dto.put("counterpartyName",   u != null ? u.getName() : null);
                            dto.put("counterpartyEmail",
                                    u == null ? null
                                            : shared ? u.getEmail()
                                                     : GlobalUserDto.maskEmail(u.getEmail()));
                            dto.put("counterpartyAvatar", senderAvatarFor(u));
                            dto.put("counterpartyMood",   u != null ? u.getMood() : null);
                            dto.put("counterpartyLastSeenAt",
                                    other != null ? lastSeenByPartner.get(other) : null);
                            dto.put("counterpartyInSharedWorkspace", shared);
                            // Block state in both directions, per row.
                            boolean iBlockedThemList = other != null && dmCallRingingService.hasBlocked(me, other);
                            boolean blockedByThemList = other != null && dmCallRingingService.hasBlocked(other, me);
                            dto.put("counterpartyCanCall",  other != null && dmCallRingingService.canCall(me, other));
                            dto.put("counterpartyBlocked",  iBlockedThemList);
                            dto.put("blockedByCounterparty", blockedByThemList);
                            return dto;
                        })
                        .toList());
    }

    /**
     * Only group rooms flagged as converted from a channel are included.
     */
    private List<LiveKitRoom> legacyChannelRooms(UUID userId) {
        return liveKitService.listGroupsForUser(userId).stream().filter(LiveKitRoom::isConvertedFromChannel).toList();
    }

    /**
     * A null workspace id lists converted rooms from every workspace.
     */
    private ResponseEntity<Object> legacyChannelList(UUID userId, UUID workspaceId) {
        List<LiveKitRoom> rooms = legacyChannelRooms(userId).stream()
                .filter(room -> workspaceId == null || workspaceId.equals(room.getWorkspaceId())).toList();
        Map<String, Integer> liveCounts = liveCallCounts(rooms);
        Map<UUID, long[]> messageCounts = liveKitService.getMessageCountsForRooms(rooms.stream().map(LiveKitRoom::getId)
                .toList());
        Map<UUID, Integer> memberCounts = channelMemberCounts(rooms);
        Map<UUID, Date> pinnedAt = pinnedAtByRoom(userId);
        return ResponseEntity.ok(rooms.stream()
                .map(room -> withPin(roomToDto(room, liveCounts, messageCounts, memberCounts),
                        pinnedAt.get(room.getId()))).toList());
    }

    // ── Legacy channel door (compat shim) ────────────────────────────

    @GetMapping("/channels")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — was: list channels in a workspace. Use GET /groups.")
    public ResponseEntity<Object> legacyListChannels(
            @RequestParam(required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        connectMetrics.legacyChannelEndpoint("list").increment();
        return legacyChannelList(currentUser.getId(), workspaceId);
    }

    @GetMapping("/channels/visible")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — was: channels visible to me. Use GET /groups.")
    public ResponseEntity<Object> legacyListVisibleChannels(@CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        connectMetrics.legacyChannelEndpoint("visible").increment();
        return legacyChannelList(currentUser.getId(), null);
    }

    @GetMapping("/channels/{roomId}/members")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — was: channel members. Use GET /rooms/{roomId}/roster.")
    public ResponseEntity<Object> legacyChannelMembers(
            @PathVariable UUID roomId,
            @RequestParam(defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("members").increment();
        return listRoomRoster(roomId, limit, currentUser);
    }

    @GetMapping("/rooms/{roomId}/join-requests")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use GET /groups/{roomId}/join-requests.")
    public ResponseEntity<Object> legacyListJoinRequests(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("join_requests").increment();
        return listJoinRequests(roomId, currentUser);
    }

    @PostMapping("/rooms/{roomId}/join-requests/{requestId}/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use POST /groups/{roomId}/join-requests/{requestId}/accept.")
    public ResponseEntity<Object> legacyAcceptJoinRequest(
            @PathVariable UUID roomId, @PathVariable UUID requestId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("join_requests").increment();
        return acceptJoinRequest(roomId, requestId, currentUser);
    }

    @PostMapping("/rooms/{roomId}/join-requests/{requestId}/reject")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use POST /groups/{roomId}/join-requests/{requestId}/reject.")
    public ResponseEntity<Object> legacyRejectJoinRequest(
            @PathVariable UUID roomId, @PathVariable UUID requestId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("join_requests").increment();
        return rejectJoinRequest(roomId, requestId, currentUser);
    }

    @PostMapping("/rooms/{roomId}/join-requests/accept-all")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use POST /groups/{roomId}/join-requests/accept-all.")
    public ResponseEntity<Object> legacyAcceptAllJoinRequests(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("join_requests").increment();
        return acceptAllJoinRequests(roomId, currentUser);
    }

    @PostMapping("/channels")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — was: create a channel. Use POST /groups.")
    public ResponseEntity<Object> legacyCreateChannel(
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        String workspaceIdStr = asString(body.get("workspaceId"));
        String name = asString(body.get("name"));
        // A missing workspaceId or name and an unparseable workspaceId get the same error.
        if (workspaceIdStr == null || name == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "workspaceId and name required", "ERR_BAD_REQUEST"));
        }
        UUID workspaceId;
        try {
            workspaceId = UUID.fromString(workspaceIdStr.trim());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "workspaceId and name required", "ERR_BAD_REQUEST"));
        }
        // Access is checked before the group is created, so a forbidden caller creates nothing.
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) {
            return forbiddenResponse();
        }
        LiveKitRoom room = liveKitService.createGroupThroughLegacyChannelDoor(
                currentUser.getId(), workspaceId, name,
                asString(body.get("icon")), asString(body.get("description")),
                parseAttachmentIdList(body.get("memberUserIds")));
        // The broadcast uses the viewer-neutral DTO; only the caller's own response is built for
        // the viewer.
        publishChatEvent("group_new", room, groupDto(room));
        return ResponseEntity.ok(groupDtoForViewer(room, currentUser.getId()));
    }

    /**
     * Renames guestAccessEnabled to the legacy key enabled, which moves to the end of the key
     * order. A body that is not a map passes through unchanged.
     */
    private ResponseEntity<Object> asLegacyPublicLink(ResponseEntity<Object> guestAccess) {
        if (guestAccess.getBody() instanceof Map<?, ?> body) {
            Map<String, Object> legacy = new LinkedHashMap<>();
            body.forEach((key, value) -> legacy.put(String.valueOf(key), value));
            if (legacy.containsKey("guestAccessEnabled")) legacy.put("enabled", legacy.remove("guestAccessEnabled"));
            return ResponseEntity.status(guestAccess.getStatusCode()).body(legacy);
        }
        return guestAccess;
    }

    @GetMapping("/rooms/{roomId}/public-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use GET /groups/{roomId}/guest-access.")
    public ResponseEntity<Object> legacyGetPublicLink(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        return asLegacyPublicLink(getGuestAccess(roomId, currentUser));
    }

    @PostMapping("/rooms/{roomId}/public-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use PATCH /groups/{roomId}/guest-access.")
    public ResponseEntity<Object> legacyCreatePublicLink(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        // In the legacy API, creating a public link maps to turning guest access on.
        return asLegacyPublicLink(updateGuestAccess(roomId, Map.of("guestAccessEnabled", true), currentUser));
    }

    @PatchMapping("/rooms/{roomId}/public-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use PATCH /groups/{roomId}/guest-access.")
    public ResponseEntity<Object> legacyUpdatePublicLink(
            @PathVariable UUID roomId, @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        Map<String, Object> translated = new LinkedHashMap<>(body);
        // If the body holds both keys, the value of enabled overwrites guestAccessEnabled.
        if (translated.containsKey("enabled")) translated.put("guestAccessEnabled", translated.remove("enabled"));
        return asLegacyPublicLink(updateGuestAccess(roomId, translated, currentUser));
    }

    @DeleteMapping("/rooms/{roomId}/public-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use DELETE /groups/{roomId}/guest-access/link.")
    public ResponseEntity<Object> legacyRevokePublicLink(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        return revokeGuestCallLink(roomId, currentUser);
    }

    @PostMapping(value = "/channels/{roomId}/avatar", consumes = org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use POST /groups/{roomId}/avatar.")
    public ResponseEntity<Object> legacyUploadChannelAvatar(
            @PathVariable UUID roomId,
            @RequestParam("file") MultipartFile file,
            @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        return uploadGroupAvatar(roomId, file, currentUser);
    }

    // ── Cross-chat "last message" helper ─────────────────────────────
    //
    // Collects every chat room the caller is in (DMs, self chats, groups and,
    // when network users are enabled, network DMs and channels), loads the
    // last message of each in one call and returns a compact row per room.
    @GetMapping("/chats/last-messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Last message of each of my chats, for the chat list rows")
    public ResponseEntity<Object> listMyChatsLastMessages(@CurrentUser UserPrincipal currentUser) {
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;

        UUID me = currentUser.getId();
        Set<UUID> roomIds = new LinkedHashSet<>();

        // Only rooms that pass isDmRoom are kept from the DM list; the other lists are added
        // without a filter. The ordered set drops rooms listed twice.
        for (LiveKitRoom r : liveKitService.listDmsForUser(me)) {
            if (isDmRoom(r)) roomIds.add(r.getId());
        }
        liveKitService.listSelfChatsForUser(me).forEach(r -> roomIds.add(r.getId()));
        liveKitService.listGroupsForUser(me).forEach(r -> roomIds.add(r.getId()));
        // Network DMs and channels are included only when network.users.enabled is true; it
        // defaults to false.
        if (networkUsersEnabled) {
            liveKitService.listNetworkDmsForUser(me).forEach(r -> roomIds.add(r.getId()));
            liveKitService.listNetworkChannelsForUser(me).forEach(r -> roomIds.add(r.getId()));
        }
        // Drop a null id in case a room has none.
        roomIds.remove(null);

        Map<UUID, LiveKitChatMessage> last = liveKitService.getLastMessages(roomIds);

        // Batch-load the attachments referenced by these last messages.
        Map<UUID, List<UUID>> attachmentIdsByMessage = new HashMap<>();
        Set<UUID> allAttachmentIds = new HashSet<>();
        for (LiveKitChatMessage m : last.values()) {
            // A message without attachments gets no map entry, so its row ends up with an empty
            // attachments list.
            List<UUID> ids = liveKitService.parseUuidList(m.getAttachmentIds());
            if (ids.isEmpty()) continue;
            attachmentIdsByMessage.put(m.getId(), ids);
            allAttachmentIds.addAll(ids);
        }
        Map<UUID, Attachment> attachments = new HashMap<>();
        if (!allAttachmentIds.isEmpty()) {
            // One repository call covers every room. Deleted attachments are left out, so a row
            // lists only live files.
            for (Attachment att : attachmentRepository.findAllById(allAttachmentIds)) {
                if (att != null && !att.isDeleted()) attachments.put(att.getId(), att);
            }
        }

        // One row per entry of last, in that map's iteration order.
        List<Map<String, Object>> out = new ArrayList<>(last.size());
        for (LiveKitChatMessage m : last.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("roomId", m.getRoomId().toString());
            row.put("id", m.getId() != null ? m.getId().toString() : null);
            row.put("senderId", m.getSenderId() != null ? m.getSenderId().toString() : null);
            row.put("senderName", m.getSenderName());
            row.put("messageType", m.getMessageType());
            row.put("text", previewText(m.getMessage()));
            row.put("replyToId", m.getReplyToId() != null ? m.getReplyToId().toString() : null);
            // Boolean only; the source message id is not sent.
            row.put("forwarded", m.getForwardedFromMessageId() != null);
            row.put("edited", m.isEdited());
            // Name and content type of each live attachment of the message.
            List<Map<String, Object>> files = new ArrayList<>();
            for (UUID attId : attachmentIdsByMessage.getOrDefault(m.getId(), List.of())) {
                Attachment att = attachments.get(attId);
                if (att == null) continue;
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("name", att.getOriginalFileName());
                f.put("mime", att.getContentType());
                files.add(f);
            }
            row.put("attachments", files);
            row.put("createdAt", m.getCreatedAt());
            out.add(row);
        }
        return ResponseEntity.ok(out);
    }

    /** Unified chat-list endpoint: folds DMs and groups into one list sorted by
     *  latest change ({@code changeAt} descending, then id), paged by an opaque
     *  URL-safe Base64 cursor of {@code <changeAt>:<roomId>}.
     *
     *  With {@code changesSince} only chats changed after that time are kept;
     *  {@code knownRoomIds} (at most 500 are checked) yields the ids the caller
     *  knows that are no longer in the list.
     *
     *  Items carry a {@code kind: "dm" | "group"} field. */
    @GetMapping("/chats/list")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Unified cursor chat list and incremental changes")
    @SuppressWarnings("unchecked")
    public ResponseEntity<Object> listMyChatsUnified(
            @RequestParam(required = false) String cursor,
            @RequestParam(defaultValue = "50") int limit,
            @RequestParam(required = false) Long changesSince,
            @RequestParam(required = false, value = "knownRoomIds") List<String> knownRoomIds,
            @CurrentUser UserPrincipal currentUser) {
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        // Clamps to 1..100: limit 0 gives 1, limit 500 gives 100.
        int safeLimit = Math.max(1, Math.min(limit, 100));
        // Taken before the lists are read, so the instant passed on comes before any change made
        // while they load.
        long snapshotAt = System.currentTimeMillis();
        ResponseEntity<Object> dmsResponse = listMyDms(null, currentUser);
        ResponseEntity<Object> groupsResponse = listMyGroups(currentUser);
        // Both lists are loaded before either status is checked. If both fail, the DM response is
        // the one returned.
        if (!dmsResponse.getStatusCode().is2xxSuccessful()) return dmsResponse;
        if (!groupsResponse.getStatusCode().is2xxSuccessful()) return groupsResponse;

        List<Map<String, Object>> all = new ArrayList<>();
        if (dmsResponse.getBody() instanceof List<?> dms) {
            for (Object value : dms) {
                if (!(value instanceof Map<?, ?> raw)) continue;
                Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) raw);
                item.put("kind", "dm");
                item.put("changeAt", unifiedChatChangeAt(item));
                all.add(item);
            }
        }
        if (groupsResponse.getBody() instanceof List<?> groups) {
            for (Object value : groups) {
                if (!(value instanceof Map<?, ?> raw)) continue;
                Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) raw);
                item.put("kind", "group");
                item.put("changeAt", unifiedChatChangeAt(item));
                all.add(item);
            }
        }
        // The id tie-break makes the order total, so a (changeAt, id) cursor names exactly one
        // position even when chats share a timestamp.
        all.sort(Comparator
                .comparingLong((Map<String, Object> item) -> ((Number) item.get("changeAt")).longValue())
                .reversed()
                .thenComparing(item -> String.valueOf(item.get("id"))));

        // Collected before the changesSince and cursor filters, so removedRoomIds lists only chats
        // no longer in the caller's full list, never ones merely filtered out of this page.
        Set<String> currentIds = all.stream()
                .map(item -> String.valueOf(item.get("id")))
                .collect(Collectors.toSet());
        Set<String> removed = new LinkedHashSet<>();
        if (knownRoomIds != null) {
            int seen = 0;
            for (String raw : knownRoomIds) {
                // knownRoomIds may arrive as repeated parameters, comma-separated values, or both.
                // Each comma part counts towards the 500 cap, whether it parses or not.
                for (String part : raw.split(",")) {
                    if (++seen > 500) break;
                    // Parts that are not UUIDs are skipped without an error. The ordered set drops
                    // duplicates and keeps first-seen order.
                    try {
                        UUID id = UUID.fromString(part.trim());
                        if (!currentIds.contains(id.toString())) removed.add(id.toString());
                    } catch (IllegalArgumentException ignored) {}
                }
                // Also stops the outer loop once the cap is passed. Parts beyond the 500th are
                // ignored, not reported as removed.
                if (seen > 500) break;
            }
        }
        if (changesSince != null) {
            // A negative value is treated as 0. The test is strictly after, so a chat whose
            // changeAt equals since is dropped.
            long since = Math.max(0L, changesSince);
            all.removeIf(item -> ((Number) item.get("changeAt")).longValue() <= since);
        }

        // Apply cursor: drop entries at or before the decoded (changeAt, id)
        // position in the sort order, i.e. those already returned.
        UnifiedChatCursor after = UnifiedChatCursor.parse(cursor);
        if (after != null) {
            // Must mirror the sort above: changeAt descending, then id ascending in String order.
            // A larger changeAt, or an equal changeAt with an id at or below the cursor id, sorts
            // at or before the cursor and was already sent.
            all.removeIf(item -> {
                long at = ((Number) item.get("changeAt")).longValue();
                String id = String.valueOf(item.get("id"));
                return at > after.at()
                        || (at == after.at() && id.compareTo(after.id()) <= 0);
            });
        }

        // hasMore is judged after all filters. With 120 chats left and limit 50, the page holds 50
        // and the next cursor points at its last item.
        boolean hasMore = all.size() > safeLimit;
        List<Map<String, Object>> page = hasMore
                ? new ArrayList<>(all.subList(0, safeLimit))
                : new ArrayList<>(all);

        String nextCursor = null;
        if (hasMore && !page.isEmpty()) {
            Map<String, Object> last = page.get(page.size() - 1);
            nextCursor = UnifiedChatCursor.encode(
                    ((Number) last.get("changeAt")).longValue(),
                    String.valueOf(last.get("id")));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", page);
        out.put("nextCursor", nextCursor);
        out.put("hasMore", hasMore);
        out.put("changesSince", nextChangesSince(snapshotAt));
        out.put("removedRoomIds", new ArrayList<>(removed));
        // no-store, since the body is per user and depends on the request time.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(out);
    }

    /**
     * Takes the latest of four timestamps; a missing or unreadable one counts as 0. For example,
     * lastMessageAt 1700 and createdAt 1000 give 1700.
     */
    private static long unifiedChatChangeAt(Map<String, Object> item) {
        return Math.max(
                epochMillis(item.get("lastMessageAt")),
                Math.max(
                        epochMillis(item.get("updatedAt")),
                        Math.max(epochMillis(item.get("pinnedAt")), epochMillis(item.get("createdAt")))));
    }

    /**
     * Accepts a Date, any Number as epoch millis, an ISO-8601 instant string, or a string of
     * digits. Anything else, null included, gives 0.
     */
    private static long epochMillis(Object value) {
        if (value instanceof Date date) return date.getTime();
        if (value instanceof Number number) return number.longValue();
        if (value instanceof String text) {
            try {
                return Instant.parse(text).toEpochMilli();
            } catch (RuntimeException ignored) {
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException ignoredAgain) {
                    return 0L;
                }
            }
        }
        return 0L;
    }

    /**
     * A position in the unified list: the changeAt of the last item sent and its id as text.
     */
    record UnifiedChatCursor(long at, String id) {
        /**
         * Encodes "<at>:<id>" as UTF-8 in URL-safe Base64 without padding, so the cursor can go in
         * a query string unescaped.
         */
        static String encode(long at, String id) {
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString((at + ":" + id).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Returns null for a missing, blank or malformed cursor, so a bad cursor quietly yields
         * the first page instead of an error.
         */
        static UnifiedChatCursor parse(String value) {
            if (value == null || value.isBlank()) return null;
            try {
                String decoded = new String(Base64.getUrlDecoder().decode(value),
                        StandardCharsets.UTF_8);
                int split = decoded.indexOf(':');
                // Rejects a missing colon (-1), an empty timestamp (0) and an empty id. The split
                // is at the first colon, since a UUID holds none: "1700:<uuid>" gives at 1700.
                if (split <= 0 || split == decoded.length() - 1) return null;
                long at = Long.parseLong(decoded.substring(0, split));
                String id = decoded.substring(split + 1);
                // Only validates the id; the text is kept exactly as sent for the String
                // comparison against item ids.
                UUID.fromString(id);
                return new UnifiedChatCursor(at, id);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }

    /** Collapses each run of whitespace to a single space to make the message one
     * line, then caps it at 200 code points, appending an ellipsis when cut. */
    static String previewText(String message) {
        if (message == null) return null;
        // By default, \s in a Java regex matches only ASCII whitespace; strip() then trims Unicode
        // whitespace at both ends.
        String oneLine = message.replaceAll("\\s+", " ").strip();
        // Counts code points, not chars, so a surrogate pair is never split. A 201-code-point text
        // becomes its first 200 code points plus an ellipsis.
        if (oneLine.codePointCount(0, oneLine.length()) <= LAST_MESSAGE_PREVIEW_CHARS) return oneLine;
        int end = oneLine.offsetByCodePoints(0, LAST_MESSAGE_PREVIEW_CHARS);
        return oneLine.substring(0, end) + "\u2026";
    }

    // ==================== GROUP ENDPOINTS ====================

    @GetMapping("/groups")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "List my groups (cross-workspace)")
    public ResponseEntity<Object> listMyGroups(@CurrentUser UserPrincipal currentUser) {
        // Read endpoints gate on isConfigured, while mutating endpoints gate on isChatAvailable.
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        UUID me = currentUser.getId();
        // Network channels join the same group list, gated on
        // network.users.enabled.
        java.util.List<com.eldanix.model.LiveKitRoom> groups =
                new java.util.ArrayList<>(liveKitService.listGroupsForUser(me));
        // Network channels are appended after groups. Their order is fixed later by the date sort.
        if (networkUsersEnabled) {
            groups.addAll(liveKitService.listNetworkChannelsForUser(me));
        }
        java.util.List<UUID> roomIds =
                groups.stream().map(com.eldanix.model.LiveKitRoom::getId).toList();
        // A broadcast channel the caller only reads is kept OUT of the
        // member query; its row reduces to the caller's own (see ownRow).
        java.util.Set<UUID> readerChannels = new java.util.HashSet<>();
        if (channelPostingGuard != null) {
            for (UUID id : channelPostingGuard.broadcastRoomIds(roomIds)) {
                // Only broadcast rooms the caller merely reads go into readerChannels. Members and
                // posters of a broadcast channel still get full member rows from the batched query
                // below.
                if (liveKitService.isChannelReader(id, me)) readerChannels.add(id);
            }
        }
        // One batched lookup for all rooms. It also drives both the sort key and the per-row date.
        Map<UUID, Date> lastMsg = liveKitService.getLastMessageDates(roomIds);
        // Member rows are only queried for the rooms the caller is not a
        // reader of.
        java.util.Map<UUID, java.util.List<com.eldanix.model.GroupMember>> membersByRoom =
                new java.util.HashMap<>(liveKitService.listGroupMembersForRooms(
                        roomIds.stream().filter(id -> !readerChannels.contains(id)).toList()));
        // These ids were filtered out of the member query, so put() never overwrites a queried
        // roster here. Each reader channel's list is only the caller's own row.
        for (UUID id : readerChannels) {
            membersByRoom.put(id, ownRow(id, me));
        }
        // memberCount for readers from one batched query.
        java.util.Map<UUID, Integer> readerChannelCounts = readerChannels.isEmpty()
                ? java.util.Map.of() : liveKitService.countGroupMembersForRooms(readerChannels);
        // Resolve member users via one batched lookup instead of
        // per-DTO repository calls.
        java.util.List<com.eldanix.model.GroupMember> allMembers = membersByRoom.values().stream()
                .flatMap(java.util.Collection::stream).toList();
        // Pinned-chat timestamps for the caller, looked up once.
        java.util.Map<UUID, Date> groupPinnedAt = pinnedAtByRoom(me);
        // Includes the callers' own rows added for reader channels, so their user is resolved too.
        java.util.Map<UUID, com.eldanix.model.User> usersById = resolveMemberUsers(allMembers);
        // Live call counts for the whole list in one batched lookup.
        java.util.Map<String, Integer> liveCounts = liveCallCounts(groups);
        // memberCount is passed only for reader channels, where the member list holds a single
        // row. For every other room it is null.
        return ResponseEntity.ok(groups.stream()
                .sorted((a, b) -> {
                    // A room with no messages sorts by its creation date. Both dates may be null,
                    // and nulls sort last.
                    Date da = lastMsg.getOrDefault(a.getId(), a.getCreatedAt());
                    Date db = lastMsg.getOrDefault(b.getId(), b.getCreatedAt());
                    if (da == null && db == null) return 0;
                    if (da == null) return 1;
                    if (db == null) return -1;
                    // Arguments are reversed, so the newest comes first: a room with a message at
                    // 10:00 precedes one with a message at 09:00.
                    return db.compareTo(da);
                })
                .map(r -> withPin(groupListDto(r, me,
                        lastMsg.getOrDefault(r.getId(), r.getCreatedAt()),
                        membersByRoom.getOrDefault(r.getId(), java.util.List.of()),
                        usersById, liveCounts, readerChannels.contains(r.getId()),
                        readerChannels.contains(r.getId())
                                ? readerChannelCounts.getOrDefault(r.getId(), 0) : null),
                        groupPinnedAt.get(r.getId())))
                .toList());
    }

    @GetMapping("/groups/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Get a group with its members")
    public ResponseEntity<Object> getGroup(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        Optional<com.eldanix.model.LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        // Missing, non-GROUP and deleted rooms all return the same 404.
        if (roomOpt.isEmpty()
                || roomOpt.get().getType() != com.eldanix.model.LiveKitRoomType.GROUP
                || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        // Access is checked only after the room is known to exist. An existing group the caller
        // cannot access gives 403, not 404.
        if (!liveKitService.canAccessRoom(currentUser.getId(), roomOpt.get())) return forbiddenResponse();
        return ResponseEntity.ok(groupDtoForViewer(roomOpt.get(), currentUser.getId()));
    }

    @PostMapping("/groups")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Create a group")
    public ResponseEntity<Object> createGroup(@RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        String name = asString(body.get("name"));
        String icon = asString(body.get("icon"));
        // Missing or malformed member ids come through the same parser used for the other id
        // lists.
        java.util.List<UUID> memberIds = parseAttachmentIdList(body.get("memberUserIds"));
        // Creating a group may bind a workspace as the roster source.
        // When workspaceRosterEnabled is true, a workspaceId the caller can
        // access is required. The flag is persisted after the group is
        // created.
        boolean workspaceRosterEnabled = asBoolean(body.get("workspaceRosterEnabled"), false);
        java.util.UUID workspaceId = null;
        String workspaceIdStr = asString(body.get("workspaceId"));
        // A missing or blank workspaceId is treated like an absent one.
        if (workspaceIdStr != null && !workspaceIdStr.isBlank()) {
            try {
                java.util.UUID parsed = java.util.UUID.fromString(workspaceIdStr.trim());
                // Caller must have access to the workspace they bind the
                // roster to.
                if (hasWorkspaceAccess(currentUser.getId(), parsed)) {
                    workspaceId = parsed;
                }
            } catch (IllegalArgumentException ignored) {
                // malformed → workspaceId stays null
            }
        }
        // An unusable workspace only fails the request when roster mode was asked for. Otherwise
        // the group is created without a workspace.
        if (workspaceRosterEnabled && workspaceId == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, null,
                    com.eldanix.service.WorkspaceGroupRosterService.ContractError.GROUP_WORKSPACE_REQUIRED.name()));
        }
        com.eldanix.model.LiveKitRoom room = liveKitService.createGroup(currentUser.getId(), workspaceId, name, icon, memberIds);
        if (workspaceRosterEnabled) {
            liveKitService.setWorkspaceRosterEnabled(room.getId(), true);
            // Re-read after persisting the flag so the event and the response carry it. The
            // just-created room is the fallback.
            room = liveKitService.findRoomById(room.getId()).orElse(room);
        }
        // The broadcast event uses the viewer-neutral groupDto, while the HTTP response is built
        // for the caller.
        publishChatEvent("group_new", room, groupDto(room));
        return ResponseEntity.ok(groupDtoForViewer(room, currentUser.getId()));
    }
    @PatchMapping("/groups/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Rename / re-icon a group, toggle membersLeaveLocked (owner or admin)")
    public ResponseEntity<Object> updateGroup(@PathVariable UUID roomId, @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<com.eldanix.model.LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()
                || roomOpt.get().getType() != com.eldanix.model.LiveKitRoomType.GROUP
                || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) return forbiddenResponse();
        // Validate the flag BEFORE the rename mutates anything, so a
        // malformed value does not half-apply.
        Boolean membersLeaveLocked = null;
        if (body.containsKey("membersLeaveLocked")) {
            // Only a JSON boolean is accepted. The string "true" or null is rejected with 400
            // before any write.
            if (!(body.get("membersLeaveLocked") instanceof Boolean flag)) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "membersLeaveLocked must be a boolean", "ERR_BAD_REQUEST"));
            }
            membersLeaveLocked = flag;
        }
        com.eldanix.model.LiveKitRoom updated = liveKitService.renameGroup(roomId,
                asString(body.get("name")), asString(body.get("icon")),
                Boolean.TRUE.equals(body.get("clearAvatar")));
        if (membersLeaveLocked != null) {
            com.eldanix.model.LiveKitRoom locked =
                    liveKitService.setGroupMembersLeaveLocked(roomId, membersLeaveLocked);
            // A null result keeps the renamed room as the state to publish.
            if (locked != null) updated = locked;
        }
        // Explicit roster-mode toggle. A patch that does NOT carry the key
        // leaves an existing workspace-roster mode untouched.
        if (body.containsKey("workspaceRosterEnabled")) {
            try {
                liveKitService.setWorkspaceRosterEnabled(roomId,
                        asBoolean(body.get("workspaceRosterEnabled"), false));
                // Re-read so the response shows the persisted roster flag. The in-memory room is
                // the fallback.
                updated = liveKitService.findRoomById(roomId).orElse(updated);
            } catch (com.eldanix.service.WorkspaceGroupRosterService
                    .WorkspaceRosterContractException e) {
                // The contract violation is reported through its machine code, with no message
                // text.
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, null, e.machineCode()));
            }
        }
        publishChatEvent("group_updated", updated, groupDto(updated));
        return ResponseEntity.ok(groupDtoForViewer(updated, currentUser.getId()));
    }

    // Group avatar upload with thumb/preview renditions. Groups are
    // cross-workspace, so authorization is owner-or-admin via
    // canModerateRoom, the same gate as updateGroup.
    @PostMapping(value = "/groups/{roomId}/avatar", consumes = "multipart/form-data")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Upload a group avatar (owner or admin)",
            description = "Stores the original image plus mobile-safe 96px/256px renditions, mirroring "
                    + "the channel avatar endpoint. Groups are cross-workspace (workspaceId is null), "
                    + "so authorization is the caller's group role (owner/admin) — no workspaceId is "
                    + "required. Group lists should use avatarThumbUrl with avatarVersion as the cache "
                    + "key, never the original asset.")
    public ResponseEntity<Object> uploadGroupAvatar(@PathVariable UUID roomId,
                                                    @RequestParam("file") MultipartFile file,
                                                    @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<com.eldanix.model.LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()
                || roomOpt.get().getType() != com.eldanix.model.LiveKitRoomType.GROUP
                || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        com.eldanix.model.LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        try {
            if (file == null || file.isEmpty()) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Avatar image is required", "INVALID_GROUP_AVATAR"));
            }
            // 10485760 bytes is 10 * 1024 * 1024, i.e. 10 MiB. Larger files get 413.
            if (file.getSize() > CHANNEL_AVATAR_MAX_BYTES) {
                return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(new ApiErrorResponse(false,
                        "Avatar image is too large", "GROUP_AVATAR_TOO_LARGE"));
            }
            String contentType = file.getContentType();
            // The declared content type comes from the client. Decoding below is what actually
            // proves the bytes are an image.
            if (contentType == null
                    || !contentType.toLowerCase(java.util.Locale.ROOT).startsWith("image/")) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Avatar must be an image", "INVALID_GROUP_AVATAR"));
            }
            java.awt.image.BufferedImage source;
            try {
                source = javax.imageio.ImageIO.read(file.getInputStream());
            } catch (Exception decodeError) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Avatar image is not readable", "INVALID_GROUP_AVATAR"));
            }
            // ImageIO.read returns null when no installed reader recognises the format, so null is
            // handled the same way as a decode exception.
            if (source == null) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                        "Avatar image is not readable", "INVALID_GROUP_AVATAR"));
            }
            // Persist the original and renditions first; the room's avatar
            // fields are only switched after all three are saved.
            Attachment original = savePublicChannelAvatarAttachment(file, currentUser.getId());
            // Both renditions are derived from the already-decoded source image: 96 px for the
            // thumb and 256 px for the preview.
            Attachment thumb = savePublicChannelAvatarAttachment(
                    avatarRenditionMultipart(file, source, 96, "thumb"),
                    currentUser.getId());
            Attachment preview = savePublicChannelAvatarAttachment(
                    avatarRenditionMultipart(file, source, 256, "preview"),
                    currentUser.getId());
            String thumbUrl = attachmentContentUrl(thumb.getId());
            String previewUrl = attachmentContentUrl(preview.getId());
            // Version token: epoch millis in base 36.
            String version = Long.toString(System.currentTimeMillis(), 36);
            room.setAvatarAssetId(original.getId());
            room.setAvatarThumbUrl(thumbUrl);
            room.setAvatarPreviewUrl(previewUrl);
            // avatarUrl points at the 256 px preview, not the original asset.
            room.setAvatarUrl(previewUrl);
            room.setAvatarVersion(version);
            room.setUpdatedAt(new Date());
            liveKitService.saveRoom(room);
            publishChatEvent("group_updated", room, groupDto(room));
            return ResponseEntity.ok(groupDtoForViewer(room, currentUser.getId()));
        } catch (Exception e) {
            // Any failure after validation is logged and reported as 500 with a stable error code.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false,
                    "Error uploading group avatar", "GROUP_AVATAR_UPLOAD_FAILED"));
        }
    }
    @DeleteMapping("/groups/{roomId}")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Delete a group (owner only)")
    public ResponseEntity<Object> deleteGroup(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<com.eldanix.model.LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()
                || roomOpt.get().getType() != com.eldanix.model.LiveKitRoomType.GROUP
                || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        // A caller with no membership row has no role, which counts as not owner.
        boolean isOwner = liveKitService.groupMemberRole(currentUser.getId(), roomId)
                .map(r -> r == GroupMemberRole.OWNER).orElse(false);
        // Orphan fallback: if no group_member rows remain for this room,
        // no one is OWNER by membership, so the group's creator may delete
        // it directly. Groups with a roster keep owner-only semantics.
        java.util.List<UUID> roster = liveKitService.listGroupMemberUserIds(roomId);
        // A null or empty roster both count as orphaned. Only the creator recorded on the room
        // qualifies.
        boolean orphanedCreator = (roster == null || roster.isEmpty())
                && currentUser.getId().equals(roomOpt.get().getCreatedBy());
        if (!isOwner && !orphanedCreator) {
            return forbiddenResponse();
        }
        // Notify every former member.
        java.util.List<UUID> formerMembers = liveKitService.listGroupMemberUserIds(roomId);
        liveKitService.deleteGroup(roomId);
        java.util.Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("id", roomId.toString());
        payload.put("roomId", roomId.toString());
        for (UUID m : formerMembers) {
            publishToUser("group_deleted", m, roomId, payload);
        }
        return ResponseEntity.ok(java.util.Map.of("success", true));
    }

    @PostMapping("/groups/{roomId}/members")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Add members to a group (owner or admin)")
    public ResponseEntity<Object> addGroupMembers(@PathVariable UUID roomId, @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<com.eldanix.model.LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()
                || roomOpt.get().getType() != com.eldanix.model.LiveKitRoomType.GROUP
                || roomOpt.get().isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), roomOpt.get())) return forbiddenResponse();
        // Privacy door (GROUP): refuse the whole request before any member
        // is written if any invitee is unreachable.
        java.util.List<UUID> requested = parseAttachmentIdList(body.get("userIds"));
        // Every requested id is checked before anything is written, so a single unreachable
        // invitee rejects the whole batch.
        java.util.List<UUID> unreachable = requested.stream()
            .filter(u -> !dmCallRingingService.canReach(
                currentUser.getId(), u, com.eldanix.privacy.PrivacyDoor.GROUP))
            .toList();
        if (!unreachable.isEmpty()) {
            // The body lists all unreachable ids at once, not just the first.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(java.util.Map.of(
                "error", "нет связи с приглашаемыми: нужен принятый контакт или общее пространство",
                "userIds", unreachable
            ));
        }
        // An empty list passes the reachability filter trivially and is rejected here instead.
        if (requested.isEmpty()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "userIds is required and must be non-empty", "ERR_VALIDATION"));
        }
        // The loops below act on the returned list, not on the requested ids.
        java.util.List<UUID> added = liveKitService.addGroupMembers(roomId, requested, currentUser.getId());
        // Fetch the group once after the membership mutation.
        com.eldanix.model.LiveKitRoom after = liveKitService.findRoomById(roomId).orElse(roomOpt.get());
        // A broadcast channel is a subscriber list, not a member roster:
        // added users get page access and a subscribe event instead of a
        // group_member_added chat event.
        com.eldanix.channels.ChannelRoom addChannel = channelPostingGuard == null
                ? null : channelPostingGuard.broadcastChannel(after).orElse(null);
        // Broadcast channels return early, so they never get group_member_added or group_new
        // events.
        if (addChannel != null) {
            for (UUID nu : added) {
                // Each optional bean is null-checked separately because each may be absent on its
                // own.
                if (channelPageAccess != null) channelPageAccess.grant(roomId, nu);
                if (channelEvents != null) {
                    channelEvents.subscribed(addChannel, nu, "direct", null, null);
                }
                // Notify the reader and post a join notice.
                notifyAddedToGroup(after, nu, currentUser.getId());
                // Broadcast readers get a join notice instead of a group_member_added event.
                announceGroupJoin(after, nu, false);
            }
            return ResponseEntity.ok(groupDtoForViewer(after, currentUser.getId()));
        }
        publishChatEvent("group_member_added", after, groupDto(after));
        // For freshly-added users also push group_new so their group list updates.
        for (UUID nu : added) publishToUser("group_new", nu, roomId, groupDto(after));
        // Post the member-added event and notify each added user.
        for (UUID nu : added) {
            // A member-added event is posted into the group for every added user, with the caller
            // as actor.
            liveKitService.postGroupMemberAddedEvent(after, nu, currentUser.getId());
            notifyAddedToGroup(after, nu, currentUser.getId());
        }
        return ResponseEntity.ok(groupDtoForViewer(after, currentUser.getId()));
    }

    /**
     * GROUP_ADDED platform notification for one added member. Best-effort:
     * the membership mutation is authoritative and must outlive a failed
     * notification write.
     */
    private void notifyAddedToGroup(
            com.eldanix.model.LiveKitRoom room,
            UUID addedUserId,
            UUID actorId) {
        // Null inputs and self-adds are skipped, so an actor adding themselves gets no
        // notification.
        if (room == null || addedUserId == null || addedUserId.equals(actorId)) return;
        try {
            notificationService.addNotification(new com.eldanix.dto.NotificationCreateRequest(
                    addedUserId,
                    actorId,
        room.getWorkspaceId(),
        com.eldanix.model.NotificationType.GROUP_ADDED,
        "GROUP_ADDED",
        "GROUP_ADDED_DESC",
        "/connect/group/" + room.getId(),
                    room.getId(),
                    room.getName(),
                    false,
        null));
        } catch (Exception e) {
            // Failures are logged at info level and swallowed, so the caller's add still succeeds.
            loggingService.logInfo("GROUP_ADDED notification failed: " + e.getMessage());
        }
    }

    // Removes a member from a group, or lets the caller leave a group they belong
    // to. Removing someone ELSE is gated on canModerateRoom, and an Owner can never
    // be removed by another user. Required workspace-roster members can't be
    // removed at all, and leave-locked members can't leave on their own.
    @DeleteMapping("/groups/{roomId}/members/{userId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove a member, or leave the group (self)")
    public ResponseEntity<Object> removeGroupMember(@PathVariable UUID roomId,
                                                   @PathVariable UUID userId,
                                                   @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.isDeleted()) return ROOM_NOT_FOUND;
        boolean isSelf = currentUser.getId().equals(userId);
        if (!isSelf && !liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        if (liveKitService.isRequiredWorkspaceRosterMember(room, userId)) {
            return ResponseEntity
                    .status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false,
                            "This group includes everyone in the workspace; members cannot leave it",
                            WorkspaceGroupRosterService.ContractError.GROUP_WORKSPACE_ROSTER_MEMBER_REQUIRED.name()));
        }
        // A leave-locked member can only go when someone removes them, never by
        // leaving on their own.
        if (isSelf && isMemberLeaveLocked(room, userId)) return GROUP_LEAVE_LOCKED;
        // The owner of a broadcast channel must hand it to another author before leaving.
        ChannelRoom channel = channelPostingGuard != null ? channelPostingGuard.broadcastChannel(room).orElse(null) : null;
        // The role is read before leaving or removal, because afterwards the membership is gone.
        // It decides the owner checks and whether a self-leave counts as a removal.
        GroupMemberRole roleBefore = liveKitService.groupMemberRole(userId, roomId).orElse(null);
        if (channel != null && isSelf && roleBefore == GroupMemberRole.OWNER) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "Transfer the channel to another author before leaving", "ERR_CHANNEL_OWNER_MUST_TRANSFER"));
        }
        // A self-leave goes through leaveGroup, which reports a new owner when
        // ownership moved; removing someone else never touches an Owner.
        boolean removed;
        UUID newOwner = null;
        if (isSelf) {
            // leaveGroup returns the new owner, not a success flag, so a self-leave counts as
            // removed only if the caller held a role beforehand.
            removed = roleBefore != null;
            newOwner = liveKitService.leaveGroup(roomId, userId);
        } else {
            // This check comes after canModerateRoom, so even a moderator gets 403 when the target
            // is an Owner.
            if (roleBefore == GroupMemberRole.OWNER) return forbiddenResponse();
            removed = liveKitService.removeGroupMember(roomId, userId);
        }
        // Channel cleanup and banning run only when a membership really ended; a non-member target
        // leaves no ban record.
        if (channel != null && removed) {
            if (channelPageAccess != null) {
                channelPageAccess.revoke(roomId, userId);
            }
            if (channelEvents != null) {
                channelEvents.unsubscribed(channel, userId);
            }
            // Someone ELSE removing the member IS the ban that survives re-joins; a self-leave isn't
            if (!isSelf && channelBanRepository != null) {
                ChannelBan ban = new ChannelBan();
                ban.setRoomId(roomId);
                ban.setUserId(userId);
                ban.setBannedBy(currentUser.getId());
                ban.setBannedAt(new java.util.Date());
                channelBanRepository.save(ban);
            }
        }
        // Kick them from the live call so they stop being heard immediately.
        if (room.getLivekitRoomName() != null) {
            // A failure to kick from the live call is only logged, because the membership change
            // above has already been made and the request should still succeed.
            try {
                liveKitService.removeParticipant(room.getLivekitRoomName(), userId.toString());
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
        // The room is reloaded so events carry the post-removal roster. If it is gone or deleted
        // by now, no group events are published, but the removed user still gets group_removed
        // below.
        LiveKitRoom after = liveKitService.findRoomById(roomId).orElse(null);
        if (after != null && !after.isDeleted()) {
            publishChatEvent("group_member_removed", after, groupDto(after));
            // A second event is sent only when leaveGroup reported that ownership moved to someone
            // else.
            if (newOwner != null) {
                publishChatEvent("group_role_changed", after, groupDto(after));
            }
        }
        // Tell the person who's no longer a member so the group disappears on their side.
        Map<String, Object> removedPayload = new java.util.LinkedHashMap<>();
        removedPayload.put("id", roomId.toString());
        removedPayload.put("roomId", roomId.toString());
        // This is sent even when `removed` is false, so a client that still shows the group drops
        // it either way.
        publishToUser("group_removed", userId, roomId, removedPayload);
        return ResponseEntity.ok(Map.of("success", true));
    }

    // Whether the group's leave lock applies to this user. Only a plain Member is
    // locked. With the lock off, nobody is locked.
    private boolean isMemberLeaveLocked(LiveKitRoom room, UUID userId) {
        if (!room.isMembersLeaveLocked()) return false;
        return liveKitService.groupMemberRole(userId, room.getId())
                .map(role -> role == GroupMemberRole.MEMBER)
                .orElse(false);
    }

    // Change a member's role. Owner-only. Promoting someone to OWNER transfers
    // ownership and demotes the caller to ADMIN; anything else is a straight role
    // tag. Actor can't change their own role here.
    @PatchMapping("/groups/{roomId}/members/{userId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Change a member's role / transfer ownership (owner only)")
    public ResponseEntity<Object> updateGroupMemberRole(@PathVariable UUID roomId,
                                                        @PathVariable UUID userId,
                                                        @RequestBody Map<String, Object> body,
                                                        @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.isDeleted()) return ROOM_NOT_FOUND;
        // Only the Owner passes; an Admin who can moderate elsewhere gets 403 here.
        boolean isOwner = liveKitService.groupMemberRole(currentUser.getId(), roomId)
                .map(r -> r == GroupMemberRole.OWNER).orElse(false);
        if (!isOwner) return forbiddenResponse();
        // A target who isn't in the group is reported as 404, the same as a missing room.
        if (!liveKitService.isGroupMember(userId, roomId)) return ROOM_NOT_FOUND;
        if (userId.equals(currentUser.getId())) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "cannot change your own role", "ERR_BAD_REQUEST"));
        }
        GroupMemberRole role;
        try {
            // Enum.valueOf is case-sensitive and throws on an unknown name or null. Any exception
            // here becomes a 400, so "admin" in lower case is rejected.
            role = GroupMemberRole.valueOf(asString(body.get("role")));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "invalid role", "ERR_BAD_REQUEST"));
        }
        if (role == GroupMemberRole.OWNER) {
            // The new Owner is promoted before the caller is demoted, so the group is never
            // without an Owner between the two calls. For that moment both users hold OWNER.
            liveKitService.updateGroupMemberRole(roomId, userId, GroupMemberRole.OWNER, currentUser.getId(), "TRANSFER");
            liveKitService.updateGroupMemberRole(roomId, currentUser.getId(), GroupMemberRole.ADMIN, currentUser.getId(), "TRANSFER");
        } else {
            liveKitService.updateGroupMemberRole(roomId, userId, role, currentUser.getId(), "MANUAL");
        }
        // If the reload finds nothing, the pre-change snapshot is used so the response and event
        // can still be built.
        LiveKitRoom after = liveKitService.findRoomById(roomId).orElse(room);
        publishChatEvent("group_role_changed", after, groupDto(after));
        return ResponseEntity.ok(groupDtoForViewer(after, currentUser.getId()));
    }

    // Invite someone to a group by email. A registered user is added immediately;
    // an unregistered email gets a pending group invitation + email. Owner or
    // Admin only.
    @PostMapping("/groups/{roomId}/invitations")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Invite someone to a group by email (owner or admin)")
    public ResponseEntity<Object> inviteGroupByEmail(@PathVariable UUID roomId,
                                                     @RequestBody Map<String, Object> body,
                                                     @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        String email = asString(body.get("email"));
        // This is only a minimal shape check: non-blank and containing '@'. The value is trimmed
        // after the check, so " a@b " passes and is stored as "a@b".
        if (email == null || email.isBlank() || !email.contains("@")) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "valid email required", "ERR_BAD_REQUEST"));
        }
        email = email.trim();
        User existing = userRepository.findByEmailIgnoreCase(email).orElse(null);
        // A deleted or access-disabled account is not added directly. It falls through to the
        // pending-invitation path like an unknown email.
        if (existing != null && !existing.isDeletedOrAccessDisabled()) {
            List<UUID> added = liveKitService.addGroupMembers(roomId, List.of(existing.getId()), currentUser.getId());
            LiveKitRoom after = liveKitService.findRoomById(roomId).orElse(room);
            // addGroupMembers may return an empty list, for example when the user is already in
            // the group. The roster event is still published, but group_new goes only to ids
            // actually added.
            publishChatEvent("group_member_added", after, groupDto(after));
            for (UUID nu : added) publishToUser("group_new", nu, roomId, groupDto(after));
            return ResponseEntity.ok(Map.of("added", true, "userId", existing.getId().toString()));
        }
        GroupInvitation inv = liveKitService.createGroupEmailInvitation(roomId, email, currentUser.getId());
        // A null invitation is the only failure reported to the caller from this path.
        if (inv == null) {
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "could not create invitation", "ERR_INTERNAL"));
        }
        // The invitation exists once created. If either bean is missing, or sending throws, no
        // email goes out but the response still says invited.
        if (emailNotificationService != null && frontendEnvConfigService != null) {
            try {
                String link = frontendEnvConfigService.getFrontendAppBaseUrl() + "/group-invite/" + inv.getToken();
                String inviterName = userRepository.findById(currentUser.getId()).map(User::getName)
                        .filter(n -> n != null && !n.isBlank()).orElse("Layers user");
                emailNotificationService.enqueueInvitationEmail(email, email, inviterName,
                        room.getName() != null ? room.getName() : "Group", link);
            } catch (Exception e) {
                loggingService.logException(e);
            }
        }
        return ResponseEntity.ok(Map.of("invited", true));
    }

    // Accept a group email invitation and announce the new member; 410 if the
    // token is invalid or expired.
    @PostMapping("/groups/invitations/{token}/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Accept a group email invitation")
    public ResponseEntity<Object> acceptGroupInvitation(@PathVariable String token,
                                                        @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        // An empty result covers both unknown and expired tokens, and both map to 410.
        LiveKitRoom room = liveKitService.acceptGroupInvitation(token, currentUser.getId()).orElse(null);
        if (room == null) {
            return ResponseEntity.status(HttpStatus.GONE)
                    .body(new ApiErrorResponse(false, "invitation invalid or expired", "ERR_INVITE_INVALID"));
        }
        publishChatEvent("group_member_added", room, groupDto(room));
        publishToUser("group_new", currentUser.getId(), room.getId(), groupDto(room));
        return ResponseEntity.ok(groupDtoForViewer(room, currentUser.getId()));
    }

    // Create (or re-enable) a group's shareable invite link. Owner/Admin only.
    @PostMapping("/groups/{roomId}/invite-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create/enable a shareable group invite link (owner or admin)")
    public ResponseEntity<Object> createGroupInviteLink(@PathVariable UUID roomId,
                                                        @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        String slug = liveKitService.ensureGroupInviteSlug(roomId);
        return ResponseEntity.ok(groupInviteLinkDto(slug));
    }

    // Disable a group's invite link. Owner/Admin only.
    @DeleteMapping("/groups/{roomId}/invite-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Disable the shareable group invite link (owner or admin)")
    public ResponseEntity<Object> deleteGroupInviteLink(@PathVariable UUID roomId,
                                                        @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP || room.isDeleted()) return ROOM_NOT_FOUND;
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        liveKitService.disableGroupInviteSlug(roomId);
        return ResponseEntity.ok(Map.of("success", true));
    }

    // Preview a group by its invite slug (any authenticated user) — name + size.
    // No membership required; 404 if no group matches the slug.
    @GetMapping("/groups/by-slug/{slug}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Preview a group from its invite slug (name + size), without joining")
    public ResponseEntity<Object> previewGroupBySlug(@PathVariable String slug) {
        // Unlike the other handlers, this preview checks only liveKitService.isConfigured rather
        // than isChatAvailable.
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        LiveKitRoom room = liveKitService.findGroupBySlug(slug).orElse(null);
        if (room == null) return ROOM_NOT_FOUND;
        Map<String, Object> dto = new java.util.LinkedHashMap<>();
        dto.put("id", room.getId().toString());
        dto.put("name", room.getName());
        dto.put("icon", room.getIcon());
        // memberCount is the size of the full member-id list, whatever the caller's own
        // membership.
        dto.put("memberCount", liveKitService.listGroupMemberUserIds(room.getId()).size());
        return ResponseEntity.ok(dto);
    }

    // Join a group via its invite slug. Adds the caller as a member (or no-ops if
    // already in) and returns the full group so the client can open its chat.
    @PostMapping("/groups/by-slug/{slug}/join")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Join a group via its invite slug")
    public ResponseEntity<Object> joinGroupBySlug(@PathVariable String slug,
                                                  @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        // A BROADCAST channel also joins through a share link — resolve it first
        // so the join is announced with the channel contract, not like a group.
        boolean wasMember = liveKitService.findGroupBySlug(slug)
                .map(r -> liveKitService.isGroupMember(currentUser.getId(), r.getId())).orElse(false);
        LiveKitRoom target = liveKitService.findGroupBySlug(slug).orElse(null);
        ChannelRoom channel = target != null && channelPostingGuard != null
                ? channelPostingGuard.broadcastChannel(target).orElse(null) : null;
        // A ban only stops a non-member from coming back. Someone already in the channel passes
        // straight through to the join call.
        if (channel != null && !wasMember && channelBanRepository != null
                && channelBanRepository.existsById(new ChannelBan.Key(target.getId(), currentUser.getId()))) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "The channel author removed you", "ERR_CHANNEL_BANNED"));
        }
        LiveKitRoom room = liveKitService.joinGroupBySlug(slug, currentUser.getId()).orElse(null);
        if (room == null) return ROOM_NOT_FOUND;
        // wasMember was already checked here, so announceGroupJoin is called with false to make it
        // send the channel-style announcements.
        if (channel != null && !wasMember) {
            if (channelPageAccess != null) {
                channelPageAccess.grant(room.getId(), currentUser.getId());
            }
            if (channelEvents != null) {
                channelEvents.subscribed(channel, currentUser.getId(), "direct", null, null);
            }
            return ResponseEntity.ok(announceGroupJoin(room, currentUser.getId(), false));
        }
        if (!wasMember) {
            publishChatEvent("group_member_added", room, groupDto(room));
            publishToUser("group_new", currentUser.getId(), room.getId(), groupDto(room));
        }
        return ResponseEntity.ok(groupDtoForViewer(room, currentUser.getId()));
    }

    // Announces a join. For a broadcast channel only the channel's authors get a
    // `group_member_added` and the joiner a `group_new` for their own sidebar,
    // instead of a blast to everyone; other groups keep the broadcast
    // `group_member_added` plus a `group_new` for the joiner.
    public Map<String, Object> announceGroupJoin(LiveKitRoom room, UUID userId, boolean wasMember) {
        // With wasMember true nothing is published, and only the viewer's payload is returned.
        if (!wasMember) {
            if (isBroadcastChannel(room)) {
                Map<String, Object> slim = groupDto(room);
                // Authors receive the generic payload built without a viewer. The joiner gets a
                // viewer-specific one, so roster hiding applies to them.
                for (GroupMember m : liveKitService.listGroupAuthors(room.getId())) {
                    publishToUser("group_member_added", m.getUserId(), room.getId(), slim);
                }
                publishToUser("group_new", userId, room.getId(), groupDtoForViewer(room, userId));
            } else {
                publishChatEvent("group_member_added", room, groupDto(room));
                publishToUser("group_new", userId, room.getId(), groupDto(room));
            }
        }
        return groupDtoForViewer(room, userId);
    }

    // Announces a newly created group and returns it as the creator sees it.
    public Map<String, Object> announceGroupCreated(LiveKitRoom room, UUID creatorId) {
        publishChatEvent("group_new", room, groupDto(room));
        return groupDtoForViewer(room, creatorId);
    }

    // Build the invite-link object: the slug and a url made of the frontend host
    // + the slug (null when there is no slug).
    private Map<String, Object> groupInviteLinkDto(String slug) {
        Map<String, Object> dto = new java.util.LinkedHashMap<>();
        dto.put("slug", slug);
        // Without frontend config the base is empty and the url becomes relative. For example,
        // slug "abc" gives "/group-link/abc". A null slug always gives a null url.
        String base = frontendEnvConfigService != null ? frontendEnvConfigService.getFrontendAppBaseUrl() : "";
        dto.put("url", slug != null ? base + "/group-link/" + slug : null);
        return dto;
    }


    private Map<String, Object> groupDto(LiveKitRoom room) {
        return groupDtoForViewer(room, null);
    }

    /**
     * Shared group payload. When the roster is hidden from {@code viewer},
     * {@code members} holds only the viewer's own row and the real member count
     * is passed along separately.
     */
    private Map<String, Object> groupDtoForViewer(LiveKitRoom room, UUID viewer) {
        // A group with no messages yet sorts by its creation time instead.
        Date lastMessageAt = liveKitService.getLastMessageDates(List.of(room.getId()))
                .getOrDefault(room.getId(), room.getCreatedAt());
        // When the roster is hidden, members holds only the viewer's own row, so the true count is
        // fetched separately. Otherwise that count argument is null.
        boolean hideRoster = hidesRoster(room, viewer);
        List<GroupMember> members = hideRoster
                ? ownRow(room.getId(), viewer)
                : liveKitService.listGroupMembers(room.getId());
        return buildGroupDto(room, viewer, lastMessageAt, members, resolveMemberUsers(members),
                liveCallCounts(List.of(room)), hideRoster,
                hideRoster ? liveKitService.countGroupMembers(room.getId()) : null);
    }

    // Adds the channel block (handle, broadcast, publicPreview, country, lang,
    // topic, kind, threadsOn) to the payload, plus the same values as flat fields.
    private void putChannelMeta(Map<String, Object> dto, LiveKitRoom room) {
        // Nothing is added when the channel guard is absent or the room is not a channel, so plain
        // group payloads have no channel fields.
        if (channelPostingGuard == null) return;
        ChannelRoom ch = channelPostingGuard.channelOf(room).orElse(null);
        if (ch == null) return;
        Map<String, Object> meta = new java.util.LinkedHashMap<>();
        meta.put("handle", ch.getHandle());
        meta.put("broadcast", ch.isBroadcast());
        meta.put("publicPreview", ch.isPublicPreview());
        meta.put("country", ch.getCountry());
        meta.put("lang", ch.getLang());
        meta.put("topic", ch.getTopic());
        meta.put("kind", ch.getKind());
        meta.put("threadsOn", channelPostingGuard.threadsEnabled(room.getId()));
        dto.put("channel", meta);
        dto.put("broadcast", ch.isBroadcast());
        dto.put("publicHandle", ch.getHandle());
        dto.put("publicPreview", ch.isPublicPreview());
        dto.put("country", ch.getCountry());
        dto.put("lang", ch.getLang());
        dto.put("topic", ch.getTopic());
        dto.put("kind", ch.getKind());
        // threadsOn is reused from the meta block, so threadsEnabled is called once and both
        // copies always agree.
        dto.put("threadsOn", meta.get("threadsOn"));
    }

// ── DTO builders ─────────────────────────────────────────────────────

/**
 * Fill the viewer-personalized {@code publishMode} on broadcast-channel
 * message DTOs. Skipped when no {@link ChannelPostingGuard} is present, for
 * non-broadcast rooms, and for viewers that are channel readers.
 */
private void enrichChannelPublishMode(List<Map<String, Object>> dtos,
                                      List<LiveKitChatMessage> messages,
                                      LiveKitRoom room, UUID viewer) {
    if (channelPostingGuard == null || dtos.isEmpty()) return;
    if (!isBroadcastChannel(room)) {
        return; // group/DM rooms: publish mode doesn't apply
    }
    // Readers get no publishMode key at all; only non-reader viewers of a broadcast channel see
    // it.
    if (liveKitService.isChannelReader(room.getId(), viewer)) {
        return;
    }
    // One bulk publish-mode lookup, keyed by message id.
    Map<UUID, String> modes = channelPostingGuard.publishModes(
        messages.stream().map(LiveKitChatMessage::getId).toList());
    for (Map<String, Object> dto : dtos) {
        Object id = dto.get("id");
        // A DTO without an id, or whose message has no mode in the lookup, is left without the
        // key. An id that does not parse as a UUID throws here.
        String mode = id != null ? modes.get(UUID.fromString(id.toString())) : null;
        if (mode != null) {
            dto.put("publishMode", mode);
        }
    }
}

/**
 * Attach {@code postStats} (view count from {@code channelPostViews}) to each
 * channel post DTO, plus save counts and the viewer's saved flag for posts
 * with saves enabled. Rows without a view count get 0.
 */
private void enrichChannelPostStats(List<Map<String, Object>> dtos, UUID viewer) {
    if (channelPostViews == null || dtos == null || dtos.isEmpty()) return;
    List<UUID> ids = new java.util.ArrayList<>();
    for (Map<String, Object> dto : dtos) {
        // Only rows carrying both channelAction and id count as channel posts; all other rows are
        // skipped here and in the loop below.
        if (dto.get("channelAction") != null && dto.get("id") != null) {
            ids.add(java.util.UUID.fromString(dto.get("id").toString()));
        }
    }
    if (ids.isEmpty()) return;
    // View counts are keyed by the String form of the id, while saves below are keyed by UUID.
    // That is why the lookups differ: getOrDefault(id) for views and getOrDefault(postId) for
    // saves.
    java.util.Map<String, Long> counts = channelPostViews.counts(ids);
    // Saves: one grouped + one membership query for the whole page, only for
    // opted-in posts.
    List<UUID> savable = dtos.stream()
        .filter(d -> Boolean.TRUE.equals(d.get("savesEnabled")))
        .map(d -> UUID.fromString(d.get("id").toString()))
        .toList();
    java.util.Map<UUID, Long> saves = channelPostStats == null
        ? java.util.Map.of() : channelPostStats.saves(savable);
    // With no viewer, savedByViewer stays empty, and the flag passed below is null rather than
    // false, so "unknown" stays distinct from "not saved".
    java.util.Set<UUID> savedByViewer = channelPostStats == null || viewer == null
        ? java.util.Set.of() : channelPostStats.savedBy(viewer, savable);
    for (Map<String, Object> dto : dtos) {
        if (dto.get("channelAction") == null || dto.get("id") == null) continue;
        String id = dto.get("id").toString();
        dto.put("postStats", java.util.Map.of(
            "views", counts.getOrDefault(id, 0L)));
        if (channelPostStats != null && Boolean.TRUE.equals(dto.get("savesEnabled"))) {
            UUID postId = UUID.fromString(id);
            channelPostStats.add(dto, saves.getOrDefault(postId, 0L),
                viewer == null ? null : savedByViewer.contains(postId));
        }
    }
}

// The viewer's own membership row in the room, or an empty list if none.
private List<GroupMember> ownRow(UUID roomId, UUID viewer) {
    // This is a single synthetic row holding only roomId, userId and role. It is not the stored
    // member record.
    if (viewer == null) return List.of();
    return liveKitService.groupMemberRole(viewer, roomId)
        .map(role -> List.of(GroupMember.builder()
            .roomId(roomId).userId(viewer).role(role).build()))
        .orElse(List.of());
}

/**
 * One batched User resolve for a set of group members.
 */
private Map<UUID, User> resolveMemberUsers(Collection<GroupMember> members) {
    // The set removes duplicate user ids, so each user is loaded once. Members with a null userId
    // are skipped.
    Set<UUID> ids = new HashSet<>();
    for (GroupMember m : members) if (m.getUserId() != null) ids.add(m.getUserId());
    Map<UUID, User> usersById = new HashMap<>();
    for (User u : userRepository.findAllById(ids)) {
        if (u != null && u.getId() != null) usersById.put(u.getId(), u);
    }
    return usersById;
}

/**
 * List-row DTO: the group card plus, for NETWORK channels, the
 * {@code orgLabel} of the first member with an origin org name.
 */
private Map<String, Object> groupListDto(LiveKitRoom room, UUID viewer, Date lastMessageAt,
                                            List<GroupMember> members,
                                            Map<UUID, User> usersById,
                                            Map<String, Integer> liveCounts,
                                            boolean hideRoster,
                                            Integer subscriberCount) {
    Map<String, Object> dto =
        buildGroupDto(room, viewer, lastMessageAt, members, usersById, liveCounts, hideRoster, subscriberCount);
    // Only NETWORK_CHANNEL rooms get an orgLabel key; other room types never carry it.
    if (room.getType() == LiveKitRoomType.NETWORK_CHANNEL) {
        enrichNetworkChannelDto(dto, room);
    }
    return dto;
}

private Map<String, Object> buildGroupDto(LiveKitRoom room, UUID viewer, Date lastMessageAt,
                                            List<GroupMember> members,
                                            Map<UUID, User> usersById,
                                            Map<String, Integer> liveCounts,
                                            boolean hideRoster,
                                            Integer subscriberCount) {
    Map<String, Object> dto = roomToDto(room, liveCounts);
    dto.put("lastMessageAt", lastMessageAt);
    // Channel metadata keys.
    putChannelMeta(dto, room);

    List<Map<String, Object>> memberDtos = new java.util.ArrayList<>();
    String myRole = null;
    int onlineCount = 0;
    for (GroupMember m : members) {
        User u = usersById.get(m.getUserId());
        Map<String, Object> md = new java.util.LinkedHashMap<>();
        md.put("userId", m.getUserId().toString());
        md.put("name", u != null ? u.getName() : null);
        md.put("avatar", senderAvatarFor(u));
        md.put("role", m.getRole() != null ? m.getRole().name() : null);
        // Membership provenance; defaults to MANUAL when unset.
        md.put("membershipSource", m.getMembershipSource() != null
            ? m.getMembershipSource().name() : "MANUAL");
        md.put("joinedAt", m.getJoinedAt());
        memberDtos.add(md);
        // myRole stays null unless the viewer is one of the listed members with a non-null role.
        if (viewer != null && viewer.equals(m.getUserId()) && m.getRole() != null) {
            myRole = m.getRole().name();
        }
        // Online users are counted even when the roster is hidden. The count is only exposed on
        // the full-roster path.
        if (isOnline(m.getUserId())) onlineCount++;
    }

    // With the roster hidden, memberCount is present only when a subscriberCount was given, and
    // onlineCount is never added.
    if (hideRoster) {
        // Roster hidden: expose the subscriber count and the viewer's role
        // only, never the member list.
        if (subscriberCount != null) dto.put("memberCount", subscriberCount);
        dto.put("membersLeaveLocked", room.isMembersLeaveLocked());
        dto.put("myRole", myRole);
        return dto;
    }

    dto.put("members", memberDtos);
    // Count of the explicit (stored) members only.
    dto.put("memberCount", memberDtos.size());
    dto.put("membersLeaveLocked", room.isMembersLeaveLocked());
    // Online count over explicit members; omitted where no presence
    // service exists so the client can hide it instead of showing "0".
    if (onlineUserService != null) {
        dto.put("onlineCount", onlineCount);
    }
    dto.put("myRole", myRole);
    return dto;
}

private boolean isOnline(UUID userId) {
    return userId != null && onlineUserService != null
        && onlineUserService.isUserOnline(userId);
}

// ── realtime fanout helpers ───────────────────────────────────────────

/**
 * Publish an event addressed only to {@code userId} (no room broadcast).
 */
private void publishToUser(String type, UUID userId, UUID roomId, Map<String, Object> data) {
    // An event with no recipient is dropped silently.
    if (userId == null) return;
    liveKitEventBus.publish(new LiveKitEventBus.Event(
        type, null, userId, roomId, data));
}

/**
 * Counterparty last-seen as visible to the viewer, or {@code null} when
 * hidden, unavailable or on failure. Bulk callers should prefer
 * {@link #visibleLastSeenOf}.
 */
private java.time.Instant counterpartyLastSeen(UUID viewer, User counterparty) {
    if (lastSeenService == null || viewer == null || counterparty == null) return null;
    // A failing lookup is logged and treated as hidden, so the DTO is still built.
    try { return lastSeenService.visibleLastSeen(viewer, counterparty); }
    catch (Exception e) { loggingService.logException(e); return null; }
}

/**
 * Bulk last-seen visibility lookup. Returns an empty map when unavailable
 * or on failure.
 */
private Map<UUID, java.time.Instant> visibleLastSeenOf(UUID viewer, java.util.Set<UUID> partnerIds) {
    if (lastSeenService == null || viewer == null || partnerIds == null || partnerIds.isEmpty()) return Map.of();
    // As above, a failure is logged and yields an empty map, so callers treat every partner as
    // hidden.
    try { return lastSeenService.visibleLastSeenOf(viewer, partnerIds); }
    catch (Exception e) { loggingService.logException(e); return Map.of(); }
}

/**
 * DM room DTO personalized for one participant: counterparty identity,
 * presence, shared-workspace and block/reachability state.
 */
private Map<String, Object> dmDtoForViewer(LiveKitRoom room, UUID viewer) {
    // This builds one room at a time with its own live-count, last-message and user queries. It
    // runs once per recipient.
    Map<String, Object> dto = roomToDto(room, liveCallCounts(List.of(room)));
    // A room with no messages reports its creation time as lastMessageAt.
    dto.put("lastMessageAt", liveKitService.getLastMessageDates(List.of(room.getId()))
        .getOrDefault(room.getId(), room.getCreatedAt()));
    // Counterparty is whichever of dmUserA/B isn't the viewer.
    UUID other = viewer != null && !viewer.equals(room.getDmUserA())
        ? room.getDmUserA() : room.getDmUserB();
    User u = other != null ? userRepository.findById(other).orElse(null) : null;
    // The short-circuit keeps sharesWorkspace from being called with a null counterparty; shared
    // is then false.
    boolean shared = other != null && dmCallRingingService.sharesWorkspace(viewer, other);
    dto.put("counterpartyId", other != null ? other.toString() : null);
    dto.put("counterpartyName", u != null ? u.getName() : null);
    // Email is masked unless both users share a workspace.
    dto.put("counterpartyEmail", u == null ? null
        : shared ? u.getEmail() : GlobalUserDto.maskEmail(u.getEmail()));
    dto.put("counterpartyAvatar", senderAvatarFor(u));
    dto.put("counterpartyMood", u != null ? u.getMood() : null);
    dto.put("counterpartyLastSeenAt", counterpartyLastSeen(viewer, u));
    dto.put("counterpartyInSharedWorkspace", shared);
    // Calling and block state for this counterparty.
    boolean iBlockedThem = other != null && dmCallRingingService.hasBlocked(viewer, other);
    boolean blockedByThem = other != null && dmCallRingingService.hasBlocked(other, viewer);
    dto.put("counterpartyCanCall", other != null
        && dmCallRingingService.canReach(viewer, other));
    dto.put("counterpartyBlocked", iBlockedThem);
    dto.put("blockedByCounterparty", blockedByThem);
    return dto;
}

/**
 * Each participant gets a DTO built from their own point of view, so the counterparty fields
 * differ per recipient.
 */
private void publishDmNewPerParticipant(LiveKitRoom room) {
    if (room == null || room.getType() != LiveKitRoomType.DM) return;
    UUID a = room.getDmUserA();
    UUID b = room.getDmUserB();
    if (a != null) {
        liveKitEventBus.publish(new LiveKitEventBus.Event(
            "dm_new", null, a, room.getId(), dmDtoForViewer(room, a)));
    }
    // Skipping b when it equals a means a self-DM publishes "dm_new" only once.
    if (b != null && !Objects.equals(a, b)) {
        liveKitEventBus.publish(new LiveKitEventBus.Event(
            "dm_new", null, b, room.getId(), dmDtoForViewer(room, b)));
    }
}

private boolean isDmRoom(LiveKitRoom room) {
    return room != null && room.getType() == LiveKitRoomType.DM;
}

/**
 * Network-node DM enrichment. Resolves the display name and avatar from the
 * viewer's contact row, falling back to the room name; presence and calling
 * fields are left empty.
 */
private void enrichNetworkDmDto(Map<String, Object> dto, LiveKitRoom room, UUID me) {
    com.eldanix.network.users.NetworkUserContact contact = null;
    // The contact is looked up only when the repository exists and both remote ids are set.
    // Otherwise the display name falls back to the room name and the other contact fields stay
    // empty.
    if (networkUserContactRepository != null
            && room.getDmRemoteNodeId() != null && room.getDmRemoteRef() != null) {
        contact = networkUserContactRepository
            .findByOwnerUserIdAndRemoteNodeIdAndRemoteUserRef(
                me, room.getDmRemoteNodeId(), room.getDmRemoteRef())
            .orElse(null);
    }
    String display = contact != null && contact.getRemoteDisplayName() != null
        ? contact.getRemoteDisplayName() : room.getName();
    dto.put("networkContactId", contact != null ? contact.getId().toString() : null);
    dto.put("counterpartyId", null);
    dto.put("counterpartyName", display);
    dto.put("counterpartyEmail", null);
    dto.put("counterpartyAvatar", contact != null ? contact.getRemoteAvatar() : null);
    dto.put("counterpartyMood", null);
    dto.put("counterpartyLastSeenAt", null);
    dto.put("counterpartyInSharedWorkspace", false);
    // Network DMs can't be called; blocked only when the contact is marked BLOCKED.
    dto.put("counterpartyCanCall", false);
    // The trust value must match "BLOCKED" exactly, including case.
    dto.put("counterpartyBlocked", contact != null
        && "BLOCKED".equals(contact.getLocalTrust()));
    dto.put("blockedByCounterparty", false);
}

/**
 * Network-channel enrichment: {@code orgLabel} is the origin org name of the
 * first live member that has one, or {@code null} when none does.
 */
private void enrichNetworkChannelDto(Map<String, Object> dto, LiveKitRoom room) {
    String orgLabel = null;
    if (networkChannelMemberRepository != null && room.getId() != null) {
        for (NetworkChannelMember m : networkChannelMemberRepository.findByRoomId(room.getId())) {
            // Soft-deleted members are ignored. The first match in the order findByRoomId returns
            // wins, so the label depends on that order.
            if (m == null || m.getDeletedAt() != null) continue;
            if (m.getMemberOrgName() != null && !m.getMemberOrgName().isBlank()) {
                orgLabel = m.getMemberOrgName();
                break;
            }
        }
    }
    dto.put("orgLabel", orgLabel);
}



    @GetMapping("/calls")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List recent mobile call log entries")
    public ResponseEntity<Object> listMobileCalls(
            @RequestParam(required = false) UUID workspaceId,
            @RequestParam(defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        // Optional scope: when a workspace is supplied the caller must have
        // access to it.
        if (workspaceId != null && !hasWorkspaceAccess(currentUser.getId(), workspaceId)) {
            return forbiddenResponse();
        }
        // The limit is clamped to 1..100; for example 0 gives 1, 500 gives 100, and -5 gives 1.
        int safeLimit = Math.max(1, Math.min(limit, 100));
        UUID me = currentUser.getId();
        // Participant-scoped: all of the caller's DM rooms, regardless of workspace.
        List<LiveKitRoom> dms = liveKitService.listDmsForUser(me).stream()
            .filter(this::isDmRoom)
            .toList();
        // Every DM, including inactive ones, goes into roomsById. That way call events from ended
        // calls can still be matched to their room below.
        Map<UUID, LiveKitRoom> roomsById = new java.util.LinkedHashMap<>();
        java.util.Set<UUID> partnerIds = new java.util.LinkedHashSet<>();
        for (LiveKitRoom dm : dms) {
            if (dm == null || dm.getId() == null) continue;
            roomsById.put(dm.getId(), dm);
            UUID other = dmCounterpartyId(dm, me);
            if (other != null) partnerIds.add(other);
        }
        Map<UUID, User> usersById = new HashMap<>();
        for (User u : userRepository.findAllById(partnerIds)) {
            if (u != null && u.getId() != null) usersById.put(u.getId(), u);
        }

        List<Map<String, Object>> out = new java.util.ArrayList<>();
        // Active DM calls come first, most recently updated first, with at most safeLimit of them.
        dms.stream()
            .filter(room -> room != null && room.isActive())
            .sorted(Comparator
                .comparing(this::roomUpdatedAtOrCreatedAt, Comparator.nullsLast(Date::compareTo))
                .reversed())
            .limit(safeLimit)
            .forEach(room -> out.add(activeCallToDto(room, me, usersById)));

        // Past call events only top up the list when active calls did not fill it. Events whose
        // room is not among the caller's DMs are dropped.
        if (out.size() < safeLimit) {
            List<LiveKitChatMessage> recent = liveKitService.listRecentDmCallEventsForUser(me, safeLimit);
            for (LiveKitChatMessage event : recent) {
                if (event == null || event.getRoomId() == null) continue;
                LiveKitRoom room = roomsById.get(event.getRoomId());
                if (room == null) continue;
                out.add(callEventToDto(event, room, me, usersById));
                if (out.size() >= safeLimit) break;
            }
        }
        // Group/channel call sessions the caller took part in; null-guarded.
        List<LiveKitService.ChannelCallLogEntry> groupCalls =
            liveKitService.listRecentGroupCallSessionsForUser(me, safeLimit);
        // Group sessions are appended without checking the limit, so out can exceed safeLimit
        // here. For example, with a limit of 50: 30 active + 20 events + 40 group sessions = 90
        // rows, which are sorted and then cut to 50.
        if (groupCalls != null) {
            for (LiveKitService.ChannelCallLogEntry entry : groupCalls) {
                if (entry == null || entry.session() == null || entry.room() == null) continue;
                out.add(channelCallSessionToDto(entry.session(), entry.room()));
            }
        }
        out.sort(Comparator.<Map<String, Object>, Date>comparing(
            this::mobileCallUpdatedAt, Comparator.nullsLast(Date::compareTo)).reversed());
        if (out.size() > safeLimit) {
            // The subList view is copied into a new list before being returned.
            return ResponseEntity.ok(new java.util.ArrayList<>(out.subList(0, safeLimit)));
        }
        return ResponseEntity.ok(out);
    }

    @GetMapping("/workspaces/{workspaceId}/members")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List workspace members for the New Message picker")
    public ResponseEntity<Object> listWorkspaceMembers(
            @PathVariable UUID workspaceId,
            @RequestParam(value = "q", required = false) String query,
            @RequestParam(value = "limit", defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) {
            return forbiddenResponse();
        }
        java.util.Set<UUID> candidateIds;
        try {
            // If the candidate set cannot be resolved, the failure is logged and the caller gets
            // an empty list with 200, not an error.
            candidateIds = accessManager.getAllUsersWithViewAccess(workspaceId);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.ok(java.util.List.of());
        }
        if (candidateIds.isEmpty()) return ResponseEntity.ok(java.util.List.of());

        // An empty or missing query means no name filter. Locale.ROOT keeps lowercasing
        // independent of the server locale.
        String needle = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        int safeLimit = Math.max(1, Math.min(limit, 100));

        java.util.List<Map<String, Object>> out = new java.util.ArrayList<>();
        // The limit is applied during the scan, before sorting. With more matches than the limit,
        // the result holds the first ones found, sorted afterwards.
        for (User user : userRepository.findAllById(candidateIds)) {
            if (user == null || user.isDeletedOrAccessDisabled()) continue;
            // The caller never appears in their own picker.
            if (currentUser.getId().equals(user.getId())) continue;
            String name = user.getName() != null ? user.getName() : "";
            if (!needle.isEmpty() && !name.toLowerCase(java.util.Locale.ROOT).contains(needle)) continue;
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("id", user.getId().toString());
            row.put("name", name);
            row.put("avatar", senderAvatarFor(user));
            out.add(row);
            if (out.size() >= safeLimit) break;
        }
        // Users with no name were stored as "", so they sort before named users.
        out.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
            String.valueOf(a.get("name")), String.valueOf(b.get("name"))));
        return ResponseEntity.ok(out);
    }

    // ── rooms ───────────────────────────────────────────────────

    @PostMapping("/rooms/{roomId}/send")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send a data message to all or specific participants")
    public ResponseEntity<Object> sendData(
            @PathVariable UUID roomId,
            @RequestParam UUID workspaceId,
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) return forbiddenResponse();
        Optional<LiveKitRoom> roomOpt = liveKitService.getRoom(roomId, workspaceId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        // DM block gate, checked before delivery.
        ResponseEntity<Object> dmGate = dmBlockGate(roomOpt.get(), currentUser.getId());
        if (dmGate != null) return dmGate;
        // Channel subscriber write gate.
        if (channelPostingGuard != null) {
            ResponseEntity<Object> channelGate =
                channelPostingGuard.checkSubscriberWrite(roomOpt.get(), currentUser.getId());
            if (channelGate != null) return channelGate;
        }

        String message = asString(body.get("message"));
        if (message == null || message.isBlank()) {
            return ResponseEntity.badRequest().body(
                new ApiErrorResponse(false, "message is required", "ERR_BAD_REQUEST"));
        }
        // This is null when the body has no destinationIdentities and is passed on unchanged.
        // Element types are not checked by the cast.
        @SuppressWarnings("unchecked")
        List<String> dest = (List<String>) body.get("destinationIdentities");
        liveKitService.sendData(roomOpt.get().getLivekitRoomName(), message.getBytes(), dest);
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * Ephemeral typing indicator. Fans a {@code chat_typing} SSE event to the room — no DB write.
     * For a DM the event reaches both participants; for a channel, the workspace.
     * The sender's own tabs receive it too and ignore their own userId client-side.
     */
    @PostMapping("/rooms/{roomId}/typing")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Broadcast an ephemeral typing indicator",
            description = "Fans a non-persisted `chat_typing` SSE event to the room (DM: both participants; channel: the workspace). "
                    + "Cheap by design — no DB write. The sender's own tabs receive it too and ignore their own userId client-side.")
    public ResponseEntity<Object> typing(@PathVariable UUID roomId,
            @RequestBody(required = false) Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        // Room access is checked before the DM block gate. dmBlockGate returns null when the event
        // may proceed.
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return forbiddenResponse();
        // DM blocks gate typing events as well.
        ResponseEntity<Object> dmGate = dmBlockGate(room, currentUser.getId());
        if (dmGate != null) return dmGate;
        // An absent body or absent "typing" key means typing=true. Any value other than Boolean
        // true, including the string "true", means false.
        boolean typing = body == null || !body.containsKey("typing") || Boolean.TRUE.equals(body.get("typing"));
        String scope = body == null ? null : asString(body.get("scope"));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("roomId", room.getId().toString());
        payload.put("userId", currentUser.getId().toString());
        payload.put("name", currentUser.getName());
        payload.put("typing", typing);
        // Optional client-supplied scope, passed through unchanged.
        if (scope != null && !scope.isBlank()) payload.put("scope", scope);
        // Device-kind hint, left out when the user hides their device.
        ClientKind clientKind = ClientKind.ofCurrentRequest();
        if (clientKind != null) {
            // Hiding the device only drops clientKind from the payload. Activity below is still
            // recorded for hidden devices.
            if (!deviceHidden(currentUser.getId())) {
                payload.put("clientKind", clientKind.getApiValue());
            }
            if (typing) {
                // Only the typing=true leg counts as device activity.
                noteActivityQuietly(currentUser.getId(), clientKind);
            }
        }
        publishChatEvent("chat_typing", room, payload);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/rooms/{roomId}/members")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List users who can be @mentioned in this room",
            description = "The room's roster minus the caller: group members, or both participants of a DM. "
                    + "Optional `q` query filters server-side by name prefix (case-insensitive) so the "
                    + "autocomplete popover doesn't have to ship the entire roster for large groups.")
    public ResponseEntity<Object> listMentionableMembers(@PathVariable UUID roomId,
            @RequestParam(value = "q", required = false) String query,
            @RequestParam(value = "limit", defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
        if (roomOpt.isEmpty()) return ROOM_NOT_FOUND;
        LiveKitRoom room = roomOpt.get();
        if (!liveKitService.canAccessRoom(currentUser.getId(), room)) return forbiddenResponse();
        // Rooms that hide their roster from this viewer don't expose it for mentions.
        if (hidesRoster(room, currentUser.getId())) return CHANNEL_READ_ONLY;

        // The LinkedHashSet drops duplicate ids, for example when dmUserA equals dmUserB. It also
        // keeps insertion order.
        Set<UUID> candidateIds = new LinkedHashSet<>();
        if (room.getType() == LiveKitRoomType.DM) {
            if (room.getDmUserA() != null) candidateIds.add(room.getDmUserA());
            if (room.getDmUserB() != null) candidateIds.add(room.getDmUserB());
        } else {
            candidateIds.addAll(liveKitService.listGroupMemberUserIds(room.getId()));
        }
        // Returning early avoids a repository call with an empty id set.
        if (candidateIds.isEmpty()) return ResponseEntity.ok(List.of());

        // A null or blank query gives an empty needle, which disables name filtering.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Clamps the limit to the range 1 to 100. For example, limit=0 gives 1, limit=-5 gives 1,
        // and limit=500 gives 100.
        int safeLimit = Math.max(1, Math.min(limit, 100));
        List<Map<String, Object>> out = new ArrayList<>();
        for (User user : userRepository.findAllById(candidateIds)) {
            // Deleted or access-disabled users cannot be mentioned.
            if (user == null || user.isDeletedOrAccessDisabled()) continue;
            // The caller is never listed, so a DM yields at most one row.
            if (currentUser.getId().equals(user.getId())) continue;
            String name = user.getName() != null ? user.getName() : "";
            // This is a substring match, not a prefix match. For example, the needle "an" matches
            // both "Anna" and "Dan".
            if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", user.getId().toString());
            row.put("name", name);
            row.put("avatar", senderAvatarFor(user));
            out.add(row);
            // The cap is applied before sorting. The rows returned are the first matches in
            // whatever order findAllById yields them, and only that capped set is sorted by name.
            if (out.size() >= safeLimit) break;
        }
        // Names are never null here because rows store "" for missing names.
        out.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
                String.valueOf(a.get("name")), String.valueOf(b.get("name"))));
        return ResponseEntity.ok(out);
    }

    // -----------------------------------------------------------------------
    // DM ringing.
    //
    // Phases:
    //   start      — caller rings the other DM participant.
    //   accept     — callee accepts.
    //   decline    — callee rejects.
    //   cancel     — caller cancels before there's any answer.
    //   listActive — active ringing sessions for the current user.
    // -----------------------------------------------------------------------

    @GetMapping("/dms/ringing")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List active DM ringing sessions for the current user")
    public ResponseEntity<Object> listActiveDmRings(@CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        // Ringing can be disabled on its own while LiveKit stays available. The same check guards
        // ringDm.
        if (!dmCallRingingService.isEnabled()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(new ApiErrorResponse(false, "DM ringing disabled", "RINGING_DISABLED"));
        }
        return ResponseEntity.ok(dmCallRingingService.activeForUser(currentUser.getId()));
    }

    @PostMapping("/dms/{roomId}/ring")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Start (or refresh) a ringing session in this DM")
    public ResponseEntity<Object> ringDm(@PathVariable UUID roomId,
                                          @RequestBody(required = false) Map<String, Object> body,
                                          @CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        if (!dmCallRingingService.isEnabled()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(new ApiErrorResponse(false, "DM ringing disabled", "RINGING_DISABLED"));
        }
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        // resolveDmRoomForCaller has already confirmed the caller is A or B. Any caller who is not
        // A is therefore treated as B, and the callee is A.
        UUID calleeId = currentUser.getId().equals(room.getDmUserA()) ? room.getDmUserB() : room.getDmUserA();
        if (calleeId == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "DM has no counterparty", "ERR_BAD_REQUEST"));
        }
        // Call permission is checked before a ring starts; accept/decline/cancel are not gated.
        if (!dmCallRingingService.canCall(currentUser.getId(), calleeId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "You can't call this person", "ERR_CALL_NOT_ALLOWED"));
        }
        try {
            // Video is requested only when the body carries Boolean true under "video". A missing
            // body means an audio call.
            boolean video = body != null && Boolean.TRUE.equals(body.get("video"));
            DmCallRingingService.RingingSession session =
                    dmCallRingingService.start(room, currentUser.getId(), calleeId, video);
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("ringingId", session.id.toString());
            // expiresAt is passed through exactly as the session holds it.
            resp.put("expiresAt", session.expiresAt);
            return ResponseEntity.ok(resp);
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, ex.getMessage(), "ERR_BAD_REQUEST"));
        }
    }

    @PostMapping("/dms/{roomId}/ring/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Accept the active ringing session as callee")
    public ResponseEntity<Object> acceptDmRing(@PathVariable UUID roomId,
                                                @CurrentUser UserPrincipal currentUser,
                                                @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
                                                @RequestHeader(value = "X-Layers-Device-Id", required = false) String legacyDeviceId) {
        // Unlike ringDm, accept, decline and cancel run without the LiveKit-available and
        // ringing-enabled checks. They only require the caller to be a DM participant.
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        dmCallRingingService.accept(room, currentUser.getId(), actingDeviceId(deviceId, legacyDeviceId));
        return ResponseEntity.ok(Map.of("success", true));
    }

    @PostMapping("/dms/{roomId}/ring/decline")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Decline the active ringing session as callee")
    public ResponseEntity<Object> declineDmRing(@PathVariable UUID roomId,
                                                  @CurrentUser UserPrincipal currentUser,
                                                  @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
                                                  @RequestHeader(value = "X-Layers-Device-Id", required = false) String legacyDeviceId) {
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        dmCallRingingService.decline(room, currentUser.getId(), actingDeviceId(deviceId, legacyDeviceId));
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * Picks the acting device id from the request headers, preferring
     * {@code X-Device-Id} and falling back to the legacy {@code X-Layers-Device-Id}.
     * Whitespace is trimmed; a missing or blank header resolves to {@code null}.
     */
    private static String actingDeviceId(String xDeviceId, String xLayersDeviceId) {
        // X-Device-Id wins over the legacy header whenever it is non-blank. For example, " abc "
        // becomes "abc".
        if (xDeviceId != null && !xDeviceId.isBlank()) return xDeviceId.trim();
        if (xLayersDeviceId != null && !xLayersDeviceId.isBlank()) return xLayersDeviceId.trim();
        return null;
    }

    @PostMapping("/dms/{roomId}/ring/cancel")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Caller cancels the ringing session before answer")
    public ResponseEntity<Object> cancelDmRing(@PathVariable UUID roomId,
                                                @CurrentUser UserPrincipal currentUser,
                                                @RequestHeader(value = "X-Device-Id", required = false) String deviceId,
                                                @RequestHeader(value = "X-Layers-Device-Id", required = false) String legacyDeviceId) {
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        dmCallRingingService.cancel(room, currentUser.getId(), actingDeviceId(deviceId, legacyDeviceId));
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * Create a LiveKit access token for an existing DM room. Only the two DM
     * participants can call this.
     */
    @PostMapping("/dms/{roomId}/token")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Generate LiveKit access token for an authenticated DM participant")
    public ResponseEntity<Object> createDmCallToken(@PathVariable UUID roomId,
                                                     @CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        // A DM row without a LiveKit room name is treated as not found, so no token is minted for
        // an unnamed room.
        if (room.getLivekitRoomName() == null || room.getLivekitRoomName().isBlank()) {
            return ROOM_NOT_FOUND;
        }
        // Activation runs before the token is created and before the user lookup.
        liveKitService.activateDmRoomForToken(room);
        User user = userRepository.findById(currentUser.getId()).orElse(null);
        // A missing user row or a null name falls back to "User". A missing user row also gets
        // empty JSON metadata.
        String displayName = user != null && user.getName() != null ? user.getName() : "User";
        String metadataJson = user != null ? buildUserMetadataJson(user, callClientKind(currentUser.getId())) : "{}";
        // Room-join tokens are tied to the DM's LiveKit room name.
        String jwt = liveKitService.createToken(
                room.getLivekitRoomName(), currentUser.getId().toString(), displayName,
                true, true, metadataJson);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token", jwt);
        out.put("url", config.getLivekitPublicUrl());
        out.put("identity", currentUser.getId().toString());
        out.put("name", displayName);
        out.put("roomId", room.getId().toString());
        out.put("livekitRoomName", room.getLivekitRoomName());
        return ResponseEntity.ok(out);
    }

    /**
     * Authoritative hang-up. Called by the frontend's Leave button so the other
     * participant sees the call end too, even when the local SDK disconnect hasn't
     * reached LiveKit's participant list in time. Idempotent.
     */
    @PostMapping("/dms/{roomId}/end")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Authoritatively end an active DM call (Telegram-style hang-up)",
               description = "Frontend calls this from the Leave button. Avoids the race where "
                           + "a local SDK disconnect doesn't propagate to LiveKit's participant "
                           + "list in time, leaving the other party stuck in the call. Idempotent.")
    public ResponseEntity<Object> endDmCall(@PathVariable UUID roomId,
                                            @CurrentUser UserPrincipal currentUser) {
        LiveKitRoom room = resolveDmRoomForCaller(roomId, currentUser.getId());
        if (room == null) return forbiddenResponse();
        try {
            // The push goes out only after forceEndDmCall returns normally. An
            // IllegalArgumentException skips the push and maps to 403.
            liveKitService.forceEndDmCall(roomId, currentUser.getId());
            // Tell mobile devices that the call is over.
            if (mobilePushService != null) {
                mobilePushService.pushCallEnded(room, currentUser.getId());
            }
        } catch (IllegalArgumentException ex) {
            return forbiddenResponse();
        }
        return ResponseEntity.ok(Map.of("success", true));
    }

    /** Channel/live moderation hang-up. DM calls use {@link #endDmCall(UUID, UserPrincipal)}. */
    @PostMapping({"/channels/{roomId}/end", "/rooms/{roomId}/end"})
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Authoritatively end a channel/live room",
               description = "Mobile live streams and channel calls use this endpoint instead of the DM hang-up path. It is idempotent and checks non-DM moderation authority.")
    public ResponseEntity<Object> endChannelOrLiveRoom(@PathVariable String roomId,
                                                       @RequestBody(required = false) Map<String, Object> body,
                                                       @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        // The path segment may be either the room UUID or the LiveKit room name.
        LiveKitRoom room = resolveRoomByIdOrLivekitName(roomId);
        if (room == null || room.isDeleted()) return ROOM_NOT_FOUND;
        // DM rooms are refused here even for moderators. They must be ended through endDmCall,
        // which checks participation instead of moderation.
        if (room.getType() == LiveKitRoomType.DM) return forbiddenResponse();
        if (!liveKitService.canModerateRoom(currentUser.getId(), room)) return forbiddenResponse();
        String reason = body != null ? asString(body.get("reason")) : null;
        try {
            liveKitService.forceEndRoomCall(room.getId(), currentUser.getId(), reason);
            // The room call is force-ended first. Any IllegalArgumentException from either call,
            // before or after the story ends, maps to 403 and skips the push.
            Map<String, Object> liveResponse = storyService == null
                    ? new LinkedHashMap<>()
                    : storyService.endLiveStoryForRoom(room, reason);
            // As in endDmCall, push is skipped when no MobilePushService is present.
            if (mobilePushService != null) {
                mobilePushService.pushCallEnded(room, currentUser.getId());
            }
            // When the story service returns a non-empty map, that map replaces the default
            // success body. Otherwise the caller gets {"success": true}.
            if (!liveResponse.isEmpty()) return ResponseEntity.ok(liveResponse);
        } catch (IllegalArgumentException ex) {
            return forbiddenResponse();
        }
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * This overload is not mapped to a route. It routes a UUID through the string path so the same
     * resolution and checks apply.
     */
    public ResponseEntity<Object> endChannelOrLiveRoom(UUID roomId,
                                                       Map<String, Object> body,
                                                       UserPrincipal currentUser) {
        return endChannelOrLiveRoom(roomId.toString(), body, currentUser);
    }

    /** Resolve a DM (type=DM, participant of caller). Returns null when not allowed. */
    private LiveKitRoom resolveDmRoomForCaller(UUID roomId, UUID userId) {
        LiveKitRoom room = liveKitService.findRoomById(roomId).orElse(null);
        // A missing room and a non-DM room both resolve to null, which callers turn into 403
        // rather than 404.
        if (room == null || room.getType() != LiveKitRoomType.DM) return null;
        // A null caller id can never match a participant.
        if (userId == null) return null;
        // Only the two DM participants get the room. Everyone else, including for non-DM rooms,
        // gets null.
        if (userId.equals(room.getDmUserA()) || userId.equals(room.getDmUserB())) return room;
        return null;
    }

    private LiveKitRoom resolveRoomByIdOrLivekitName(String roomIdOrName) {
        String value = asString(roomIdOrName);
        if (value == null || value.isBlank()) return null;
        try {
            // A value that parses as a UUID is looked up only by id. If no room has that id, the
            // result is null and there is no fallback to a name lookup. Only unparseable values
            // reach the name lookup.
            return liveKitService.findRoomById(UUID.fromString(value)).orElse(null);
        } catch (IllegalArgumentException ignored) {
            return liveKitService.findRoomByLivekitName(value).orElse(null);
        }
    }

    // -----------------------------------------------------------------------
    // Profile sync – update participant metadata in all active LiveKit rooms
    // -----------------------------------------------------------------------

    @PostMapping("/sync-profile")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Sync user profile to all active LiveKit rooms")
    public ResponseEntity<Object> syncProfile(@CurrentUser UserPrincipal currentUser) {
        if (!isAvailable()) return LIVEKIT_DISABLED;

        User user = userRepository.findById(currentUser.getId()).orElse(null);
        if (user == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "User not found", "ERR_USER_NOT_FOUND"));
        }

        // Uses the metadata overload without a client kind, unlike the DM token path.
        String metadataJson = buildUserMetadataJson(user);
        int updated = liveKitService.syncParticipantMetadata(
                currentUser.getId().toString(), user.getName(), metadataJson);

        return ResponseEntity.ok(Map.of(
                "success", true,
                "roomsUpdated", updated
        ));
    }

    // -----------------------------------------------------------------------
    // Webhook (from LiveKit server) – POST only, verified via the Authorization header
    // -----------------------------------------------------------------------

    @PostMapping("/webhook")
    @Operation(summary = "Receive LiveKit webhook events")
    public ResponseEntity<Object> receiveWebhook(
            @RequestBody String body,
            @RequestHeader("Authorization") String authHeader) {

        // This returns a bare 503 before any signature check when LiveKit is unconfigured. No body
        // is read or verified in that case.
        if (!config.isLivekitConfigured()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }

        try {
            WebhookReceiver receiver = liveKitService.getWebhookReceiver();
            // receive checks the Authorization header against the body before any event is
            // processed. Any exception, including one thrown while processing, is logged and
            // answered with 400.
            LivekitWebhook.WebhookEvent event = receiver.receive(body, authHeader);
            liveKitService.processWebhookEvent(event);
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "Invalid webhook", "ERR_WEBHOOK"));
        }
    }

    // -----------------------------------------------------------------------
    // Config (for frontend)
    // -----------------------------------------------------------------------

    /** Returns the public URL for LiveKit and whether it is available. */
    @GetMapping("/config")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get LiveKit configuration for frontend")
    public ResponseEntity<Object> getConfig() {
        boolean available = isAvailable();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("enabled", available);
        // The URL is sent as null whenever LiveKit is unavailable, so clients should gate on
        // "enabled".
        out.put("url", available ? config.getLivekitPublicUrl() : null);
        return ResponseEntity.ok(out);
    }

    /**
     * Detailed reachability status for diagnostics: configuration, reachability,
     * public and internal URLs, and the last probe time and error.
     */
    @GetMapping("/status")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Detailed LiveKit reachability status (for Godmode diagnostics)")
    public ResponseEntity<Object> getStatus() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("configured", config.isLivekitConfigured());
        out.put("reachable", healthProbe.isReachable());
        out.put("url", config.getLivekitPublicUrl());
        out.put("internalUrl", config.getLivekitUrl());
        out.put("lastProbeMs", healthProbe.getLastProbeMs());
        // lastError is included only when the probe has recorded one.
        if (healthProbe.getLastError() != null) out.put("lastError", healthProbe.getLastError());
        return ResponseEntity.ok(out);
    }

    /**
     * Base URL for avatar links: the optional {@link FrontendEnvConfigService} when present,
     * otherwise the resolved frontend app URL.
     */
    private String avatarLinkBaseUrl() {
        return frontendEnvConfigService != null
                ? frontendEnvConfigService.getAvatarLinkBaseUrl()
                : config.getResolvedFrontendAppUrl();
    }

/**
 * Metadata without a client kind.
 */
private String buildUserMetadataJson(User user) {
        return buildUserMetadataJson(user, null);
    }

    /**
     * The client kind of the current request, or {@code null} outside a request or
     * when the user hides their devices. The activity is noted on the event bus either way.
     */
    private ClientKind callClientKind(UUID userId) {
        // This is null outside a web request, and then no activity is noted either.
        ClientKind kind = ClientKind.ofCurrentRequest();
        if (kind == null) return null;
        // Activity is noted even when the device kind is hidden from others.
        noteActivityQuietly(userId, kind);
        return deviceHidden(userId) ? null : kind;
    }

    /**
     * Notes device activity on the event bus; failures are logged and otherwise ignored.
     */
    private void noteActivityQuietly(UUID userId, ClientKind kind) {
        if (liveKitEventBus == null) return;
        try {
            liveKitEventBus.noteActivity(userId, kind);
        } catch (RuntimeException e) {
            // Presence is secondary to the call, so a bus failure is logged and the call
            // continues.
            loggingService.logInfo("[presence] noteActivity skipped: " + e.getMessage());
        }
    }

    private boolean deviceHidden(UUID userId) {
        if (lastSeenService == null || userId == null) return false;
        try {
            return lastSeenService.hidesDevice(userId);
        } catch (RuntimeException e) {
            // The preference lookup is broken: fail closed.
            return true;
        }
    }

    /**
     * The client kind the message was sent from, or {@code null} when the sender hides their devices.
     */
    private String visibleClientKind(LiveKitChatMessage msg) {
        final String kind = msg.getClientKind();
        // No preference lookup happens when the message carries no client kind or has no signed-in
        // sender.
        if (kind == null || msg.getSenderId() == null) return kind;
        return deviceHidden(msg.getSenderId()) ? null : kind;
    }

/**
 * Builds the participant metadata as a JSON object string; the avatar URL gets the base URL prefix
 * when one is set.
 */
private String buildUserMetadataJson(User user, ClientKind clientKind) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("userId",   user.getId().toString());
        meta.put("name",     user.getName());
        meta.put("nickname", user.getNickname());
        // A null or blank mood leaves the key out, while the other fields are written even when
        // null. Insertion order fixes the JSON key order.
        if (user.getMood() != null && !user.getMood().isBlank()) meta.put("mood", user.getMood());
        meta.put("lang",     user.getLang());
        meta.put("timeZone", user.getTimeZone());
        String avatarUrl = UserAvatarUrl.of(user);
        if (avatarUrl != null) {
            // Prefix the configured base URL when there is one.
            String b = avatarLinkBaseUrl();
            if (b != null && !b.isBlank()) {
                avatarUrl = b + avatarUrl;
            }
            meta.put("avatarUrl", avatarUrl);
        }
        // The clientKind key appears only when a kind is known and visible.
        if (clientKind != null) meta.put("clientKind", clientKind.getApiValue());
        try {
            return objectMapper.writeValueAsString(meta);
        } catch (Exception e) {
            // A serialization failure yields an object with no fields rather than an error.
            return "{}";
        }
    }

/**
     * Attaches the page given by {@code rawPageId} to the message and shares it with the room.
     * On an unparsable id, a page the sender may not share, or any failure, the message is
     * returned unchanged.
     */
    private LiveKitChatMessage attachPageToMessage(
            LiveKitChatMessage msg, Object rawPageId, LiveKitRoom room, UUID senderId) {
        final String raw = asString(rawPageId);
        if (raw == null || raw.isBlank() || chatPageShareService == null) {
            return msg;
        }
        final UUID pageId;
        try {
            // The id is trimmed first, and a malformed id leaves the message untouched instead of
            // failing the send.
            pageId = UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return msg;
        }
        try {
            // Only a page the sender can open may be posted: the pageId comes
            // straight off the request.
            if (!chatPageShareService.canShare(pageId, senderId)) {
                // A refused share is logged as an exception but otherwise handled like an absent
                // page.
                loggingService.logException(new IllegalStateException(
                        "Refusing to post a page the sender cannot open. pageId=" + pageId));
                return msg;
            }
            // A page with no preview is not attached.
            if (chatPageShareService.preview(pageId).isEmpty()) {
                return msg;
            }
            // The page id is set and saved before the room share, so sharing runs only for a
            // message that was stored.
            msg.setPageId(pageId);
            LiveKitChatMessage saved = liveKitService.saveChatMessage(msg);
            chatPageShareService.shareWithRoom(room, pageId, senderId, null);
            return saved;
        } catch (Exception e) {
            loggingService.logException(new IllegalStateException(
                    "Could not attach a page to a chat message. pageId=" + pageId, e));
            return msg;
        }
    }

    /** Chat-message DTO without avatars, reactions, attachments or receipts. */
    private Map<String, Object> chatMessageToDto(LiveKitChatMessage msg) {
        return chatMessageToDto(msg, Map.of(), Map.of(), Map.of(), Map.of());
    }

    /** Chat-message DTO with sender avatars only. */
    private Map<String, Object> chatMessageToDto(
            LiveKitChatMessage msg, Map<UUID, String> senderAvatars) {
        return chatMessageToDto(msg, senderAvatars, Map.of(), Map.of(), Map.of());
    }

    /** Maps the page ids of the messages to the recordings whose summary page they are. */
    private Map<UUID, MeetingPageLink> loadMeetingLinksForMessages(
            Collection<LiveKitChatMessage> messages) {
        if (liveKitRecordingRepository == null || messages == null || messages.isEmpty()) {
            return Map.of();
        }
        // The set drops duplicate page ids, so many messages showing the same page cost one
        // lookup.
        final Set<UUID> pageIds = messages.stream()
                .map(LiveKitChatMessage::getPageId)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (pageIds.isEmpty()) {
            return Map.of();
        }
        try {
            // A single page is one lookup instead of an IN query.
            if (pageIds.size() == 1) {
                final UUID pageId = pageIds.iterator().next();
                // A recording without a video id gives no link, the same as no recording.
                return liveKitRecordingRepository.findBySummaryPageId(pageId)
                        .filter(r -> r.getVideoId() != null)
                        .map(r -> Map.<UUID, MeetingPageLink>of(
                                pageId, new MeetingPageLink(r.getVideoId(), r.getId())))
                        .orElseGet(Map::of);
            }
            final Map<UUID, MeetingPageLink> result = new HashMap<>();
            for (LiveKitRecording r : liveKitRecordingRepository.findAllBySummaryPageIdIn(pageIds)) {
                if (r.getSummaryPageId() != null && r.getVideoId() != null) {
                    // When several recordings share one summary page, the first one returned wins.
                    result.putIfAbsent(r.getSummaryPageId(),
                            new MeetingPageLink(r.getVideoId(), r.getId()));
                }
            }
            return result;
        } catch (Exception e) {
            // The link is decoration; the message must still render.
            return Map.of();
        }
    }

    /**
     * Meeting links are looked up for this one message only.
     */
    private Map<String, Object> chatMessageToDto(
            LiveKitChatMessage msg,
            Map<UUID, String> senderAvatars,
            Map<UUID, List<Map<String, Object>>> reactionsByMessage,
            Map<UUID, List<Map<String, Object>>> attachmentsByMessage) {
        // The receipts map is empty here, so both receipt lists come out empty.
        return chatMessageToDto(
                msg, senderAvatars, reactionsByMessage, attachmentsByMessage, Map.of(),
                loadMeetingLinksForMessages(List.of(msg)));
    }

    private Map<String, Object> chatMessageToDto(
            LiveKitChatMessage msg,
            Map<UUID, String> senderAvatars,
            Map<UUID, List<Map<String, Object>>> reactionsByMessage,
            Map<UUID, List<Map<String, Object>>> attachmentsByMessage,
            Map<UUID, List<Map<String, Object>>> receiptsByMessage) {
        // Meeting links are loaded for this message alone.
        return chatMessageToDto(
                msg, senderAvatars, reactionsByMessage, attachmentsByMessage, receiptsByMessage,
                loadMeetingLinksForMessages(List.of(msg)));
    }

    /** Chat-message DTO with already-loaded reactions, attachments, receipts and meeting links. */
    private Map<String, Object> chatMessageToDto(
            LiveKitChatMessage msg,
            Map<UUID, String> senderAvatars,
            Map<UUID, List<Map<String, Object>>> reactionsByMessage,
            Map<UUID, List<Map<String, Object>>> attachmentsByMessage,
            Map<UUID, List<Map<String, Object>>> receiptsByMessage,
            Map<UUID, MeetingPageLink> meetingLinksByPage) {
        Map<String, Object> dto = new LinkedHashMap<>();
        // The message id and room id must be set; the remaining ids are written as null when
        // absent.
        dto.put("id", msg.getId().toString());
        dto.put("roomId", msg.getRoomId().toString());
        dto.put("callSessionId", msg.getCallSessionId() != null ? msg.getCallSessionId().toString() : null);
        dto.put("senderId", msg.getSenderId() != null ? msg.getSenderId().toString() : null);
        dto.put("guestId",  msg.getGuestId()  != null ? msg.getGuestId().toString()  : null);
        dto.put("senderName", msg.getSenderName());
        // Guest messages have no sender id and so never get an avatar.
        dto.put("senderAvatar",
                msg.getSenderId() != null && senderAvatars != null
                        ? senderAvatars.get(msg.getSenderId()) : null);
        // Resolve placeholders in the stored text.
        dto.put("message", ChatMessagePlaceholders.resolve(msg.getMessage()));
        dto.put("messageType", msg.getMessageType());
        if (msg.getChannelAction() != null) {
            // If parsing or enrichment yields null, none of the channel action keys are written.
            var channelAction = ChannelAction.fromJson(msg.getChannelAction());
            if (channelActionPresentation != null) {
                channelAction = channelActionPresentation.enrich(channelAction);
            }
            if (channelAction != null) {
                dto.put("channelAction", channelAction);
                dto.put("docTitle", channelAction.get("title"));
                // Marks channel posts that can be saved.
                if (channelPostStats != null && channelPostStats.savable(msg)) {
                    dto.put("savesEnabled", true);
                }
            }
        }
        Map<String, Object> sticker = stickerDtoForMessage(msg);
        Map<String, Object> gif     = gifDtoForMessage(msg);
        if (sticker != null) dto.put("sticker", sticker);
        if (gif     != null) dto.put("gif", gif);
        if (msg.getPageId() != null) {
            dto.put("pageId", msg.getPageId().toString());
            // A meeting summary page links to its recording: the video id and
            // the recording id.
            MeetingPageLink link = meetingLinksByPage.get(msg.getPageId());
            if (link != null) {
                dto.put("videoId", link.videoId().toString());
                // The single-page lookup always sets a recording id, so this check only guards
                // links built elsewhere.
                if (link.recordingId() != null) {
                    dto.put("recordingId", link.recordingId().toString());
                }
            }
            if (chatPageShareService != null) {
                Map<String, Object> previewPayload = chatPageShareService.previewPayload(msg.getPageId());
                // An empty preview payload leaves the pagePreview key out.
                if (!previewPayload.isEmpty()) dto.put("pagePreview", previewPayload);
            }
        }
        dto.put("clientMessageId", msg.getClientMessageId());
        dto.put("replyToId", msg.getReplyToId() != null ? msg.getReplyToId().toString() : null);
        dto.put("forwardedFromMessageId",
                msg.getForwardedFromMessageId() != null
                        ? msg.getForwardedFromMessageId().toString() : null);
        dto.put("forwardedFromRoomId",
                msg.getForwardedFromRoomId() != null
                        ? msg.getForwardedFromRoomId().toString() : null);
        dto.put("forwardedFromAuthor", msg.getForwardedFromAuthor());
        // Sender's device kind, unless the sender hides their devices.
        dto.put("clientKind", visibleClientKind(msg));
        dto.put("edited", msg.isEdited());
        dto.put("createdAt", msg.getCreatedAt());
        dto.put("updatedAt", msg.getCreatedAt());
        // Ids of the mentioned users.
        List<UUID> mentions = liveKitService.parseUuidList(msg.getMentions());
        dto.put("mentions", mentions.stream().map(UUID::toString).toList());
        List<Map<String, Object>> reactions = reactionsByMessage.get(msg.getId());
        // Messages absent from a batch map render an empty list, never null.
        dto.put("reactions", reactions != null ? reactions : List.of());
        List<Map<String, Object>> attachments = attachmentsByMessage.get(msg.getId());
        dto.put("attachments", attachments != null ? attachments : List.of());
        // Referenced attachments that could not be resolved; the message is still served.
        dto.put("missingAttachmentIds", missingAttachmentIdsFor(msg, attachments));
        // Delivery / read receipts: who received / read this message, and when.
        List<Map<String, Object>> receipts = receiptsByMessage.get(msg.getId());
        dto.put("deliveryReceipts", receipts != null ? receipts : List.of());
        // Read receipts are the subset of the same rows that carry a readAt value, so every read
        // receipt also appears among the delivery receipts.
        dto.put("readReceipts", receipts != null
                ? receipts.stream().filter(r -> r.get("readAt") != null).toList()
                : List.of());
        // Readers of a broadcast channel get a scrubbed view.
        final UUID viewer = currentViewer();
        // Scrubbing runs last so it sees every field added above, including receipts and
        // reactions.
        return channelReaderView(msg.getRoomId(), viewer)
                ? ChannelPrivacy.scrubMessage(dto, viewer) : dto;
    }

    private static UUID currentViewer() {
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous or non-UserPrincipal authentication gives a null viewer, which
        // channelReaderView treats as a reader.
        return auth != null && auth.getPrincipal() instanceof UserPrincipal p
                ? p.getId() : null;
    }

    /**
     * Whether {@code viewer} sees the room as a reader of a broadcast channel. A missing viewer
     * counts as a reader. The answer is cached on the current request.
     */
    private boolean channelReaderView(UUID roomId, UUID viewer) {
        if (channelPostingGuard == null || roomId == null) return false;
        // The key includes the viewer, so one room gives separate cached answers per viewer; a
        // null viewer yields its own key ending in "null".
        final String cacheKey = "channelReaderView:" + roomId + ":" + viewer;
        final RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        // An absent attribute is null and fails the Boolean pattern, so only an earlier answer
        // from this request is reused. Outside a request nothing is cached and every call looks
        // the room up again.
        if (attrs != null && attrs.getAttribute(cacheKey,
                RequestAttributes.SCOPE_REQUEST) instanceof Boolean cached) {
            return cached;
        }
        // This short-circuits: isChannelReader runs only for a broadcast channel with a known
        // viewer. A missing room is never a reader view.
        final boolean reader = liveKitService.findRoomById(roomId)
                .map(this::isBroadcastChannel).orElse(false)
                && (viewer == null || liveKitService.isChannelReader(roomId, viewer));
        if (attrs != null) {
            attrs.setAttribute(cacheKey, reader, RequestAttributes.SCOPE_REQUEST);
        }
        return reader;
    }

    /**
     * Loads the receipts of a set of messages, grouped by message id. Empty map
     * when no receipt service is wired or no messages are given.
     */
    private Map<UUID, List<Map<String, Object>>> loadReceiptsForMessages(
            List<LiveKitChatMessage> messages
    ) {
        // Null messages and messages without an id are skipped, and the receipt service is not
        // called when no ids remain.
        if (chatReceiptService == null || messages == null || messages.isEmpty()) return Map.of();
        List<UUID> ids = new ArrayList<>(messages.size());
        for (LiveKitChatMessage m : messages) {
            if (m == null || m.getId() == null) continue;
            ids.add(m.getId());
        }
        if (ids.isEmpty()) return Map.of();
        return chatReceiptService.receiptDtosByMessageIds(ids);
    }

    /**
     * Aggregates message reactions into DTO lists keyed by msgId.
     * Output: {@code [{emoji, count, users:[uuid…]}, …]} sorted by count desc.
     */
    private Map<UUID, List<Map<String, Object>>> loadReactionsForMessages(
            List<LiveKitChatMessage> messages
    ) {
        // Only messages with an id are queried. Messages without reactions have no key, and
        // callers render an empty list.
        if (messages == null || messages.isEmpty()) return Map.of();
        List<UUID> ids = new ArrayList<>(messages.size());
        for (LiveKitChatMessage m : messages) {
            if (m == null || m.getId() == null) continue;
            ids.add(m.getId());
        }
        if (ids.isEmpty()) return Map.of();
        // Group by (msg → (emoji → users[])). LinkedHashMap preserves first-seen order,
        // which combined with the desc count sort stays deterministic.
        Map<UUID, Map<String, List<UUID>>> byMsgAndEmoji = new HashMap<>();
        for (MessageReaction r : liveKitService.getReactionsForMessages(ids)) {
            byMsgAndEmoji
                    .computeIfAbsent(r.getMessageId(), k -> new LinkedHashMap<>())
                    .computeIfAbsent(r.getEmoji(), k -> new ArrayList<>())
                    .add(r.getUserId());
        }
        Map<UUID, List<Map<String, Object>>> out = new HashMap<>();
        byMsgAndEmoji.forEach((msgId, perEmoji) -> {
            List<Map<String, Object>> agg = new ArrayList<>(perEmoji.size());
            perEmoji.forEach((emoji, users) -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("emoji", emoji);
                row.put("count", users.size());
                row.put("users", users.stream().map(UUID::toString).toList());
                agg.add(row);
            });
            // List.sort is stable, so emojis with equal counts keep their first-seen order.
            // Example: 👍 by 2 users, then ❤ by 3, then 😂 by 2 gives ❤, 👍, 😂.
            agg.sort((a, b) -> Integer.compare((Integer) b.get("count"), (Integer) a.get("count")));
            out.put(msgId, agg);
        });
        return out;
    }

    /**
     * Resolves attachment IDs linked to a batch of messages into DTO metadata
     * keyed by msgId. Deleted and unknown attachments are skipped; messages
     * left without attachments are not in the map.
     */
    private Map<UUID, List<Map<String, Object>>> loadAttachmentsForMessages(
            List<LiveKitChatMessage> messages
    ) {
        if (messages == null || messages.isEmpty()) return Map.of();
        Map<UUID, List<UUID>> idsByMessage = new HashMap<>();
        Set<UUID> allIds = new LinkedHashSet<>();
        for (LiveKitChatMessage m : messages) {
            if (m == null || m.getId() == null) continue;
            List<UUID> ids = liveKitService.parseUuidList(m.getAttachmentIds());
            if (ids.isEmpty()) continue;
            idsByMessage.put(m.getId(), ids);
            allIds.addAll(ids);
        }
        if (allIds.isEmpty()) return Map.of();

        Map<UUID, Attachment> byId = new HashMap<>();
        // Ids with no stored row are simply absent from the result, and deleted rows are dropped
        // here. Either way a message's row for them is skipped below.
        for (Attachment att : attachmentRepository.findAllById(allIds)) {
            if (att == null || att.isDeleted()) continue;
            byId.put(att.getId(), att);
        }

        // Previews and preview statuses are looked up for every referenced id, deleted ones
        // included. Durations are looked up only for live attachments.
        Map<UUID, List<Preview>> previewsByAttachment = loadPreviewRowsForAttachments(allIds);
        Map<UUID, Long> durationsByAttachment = loadAudioDurations(playableIds(byId.values()));
        Map<UUID, String> previewStatusesByAttachment = loadPreviewStatusesForAttachments(allIds);
        Map<UUID, List<Map<String, Object>>> out = new HashMap<>();
        idsByMessage.forEach((msgId, attIds) -> {
            List<Map<String, Object>> list = new ArrayList<>(attIds.size());
            // Rows follow the stored id order of each message, not the repository order.
            for (UUID attId : attIds) {
                Attachment a = byId.get(attId);
                if (a == null) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                List<Preview> previews = previewsByAttachment.getOrDefault(a.getId(), List.of());
                Map<String, Object> primaryPreview = primaryAttachmentPreviewDto(previews);
                row.put("id", a.getId().toString());
                row.put("name", a.getOriginalFileName());
                row.put("mime", a.getContentType());
                row.put("size", a.getFileSize());
                row.put("url", "/v1/attachments/" + a.getId());
                row.put("contentUrl", "/v1/attachments/" + a.getId());
                row.put("downloadUrl", "/v1/attachments/" + a.getId());
                // "ready" when a preview exists, otherwise the preview task's status.
                row.put("previewStatus", primaryPreview != null ? "ready"
                        : previewStatusesByAttachment.getOrDefault(a.getId(), "missing"));
                // Video attachments are only downloaded on request; everything else downloads
                // automatically.
                row.put("downloadPolicy", isVideoAttachment(a) ? "manual" : "auto");
                Long durationMs = attachmentDurationMs(a, durationsByAttachment);
                // Omitted when unknown.
                if (durationMs != null) row.put("durationMs", durationMs);
                row.put("previews", attachmentPreviewDtos(previews));
                if (primaryPreview != null) {
                    String previewUrl = String.valueOf(primaryPreview.get("url"));
                    row.put("thumbnailUrl", previewUrl);
                    row.put("previewUrl", previewUrl);
                    if (isVideoAttachment(a)) {
                        row.put("posterUrl", previewUrl);
                    }
                }
                list.add(row);
            }
            // A message whose ids all failed to resolve is left out. Callers then render an empty
            // attachment list and report every id as missing.
            if (!list.isEmpty()) out.put(msgId, list);
        });
        return out;
    }

    /**
     * Attachment IDs the message references that did not resolve to a live
     * attachment (see {@link #loadAttachmentsForMessages}) — surfaced as
     * {@code missingAttachmentIds}, kept separate from {@code attachments}.
     *
     * <p>Empty when nothing is stored or nothing is missing.
     */
    private List<String> missingAttachmentIdsFor(
            LiveKitChatMessage msg, List<Map<String, Object>> resolved
    ) {
        String stored = msg.getAttachmentIds();
        // A null, blank or "[]" value answers without parsing.
        if (stored == null || stored.isBlank() || "[]".equals(stored.trim())) return List.of();
        return missingAttachmentIds(liveKitService.parseUuidList(stored), resolved);
    }

    /**
     * The requested IDs with no resolved attachment behind them, in request order.
     */
    static List<String> missingAttachmentIds(
            List<UUID> requested, List<Map<String, Object>> resolved
    ) {
        if (requested == null || requested.isEmpty()) return List.of();
        Set<String> present = new HashSet<>();
        // A null or empty resolved list makes every requested id count as missing.
        if (resolved != null) {
            for (Map<String, Object> row : resolved) {
                Object id = row.get("id");
                if (id != null) present.add(id.toString());
            }
        }
        List<String> missing = new ArrayList<>();
        for (UUID id : requested) {
            // Ids are compared by their string form. Null ids are skipped and repeated ids are
            // each listed. Example: requested [a, b, a] with resolved [a] gives [b]; with nothing
            // resolved it gives [a, b, a].
            if (id != null && !present.contains(id.toString())) missing.add(id.toString());
        }
        return missing;
    }

    /** Preview status per attachment, taken from its video or else its image preview task. */
    private Map<UUID, String> loadPreviewStatusesForAttachments(Set<UUID> attachmentIds) {
        // Each attachment takes up to two queries. A failure on one attachment only drops that
        // attachment's status.
        if (processingTaskRepository == null || attachmentIds == null || attachmentIds.isEmpty()) return Map.of();
        Map<UUID, String> out = new HashMap<>();
        for (UUID attachmentId : attachmentIds) {
            if (attachmentId == null) continue;
            try {
                // A video preview task takes precedence; the image task is consulted only when no
                // video task exists.
                Optional<ProcessingTask> task = processingTaskRepository.findByAttachmentIdAndType(
                        attachmentId, TaskTypeAtt.VIDEO_PREVIEW);
                if (task.isEmpty()) {
                    task = processingTaskRepository.findByAttachmentIdAndType(
                            attachmentId, TaskTypeAtt.IMAGE_PREVIEW);
                }
                task.map(ProcessingTask::getStatus)
                        .map(this::attachmentPreviewStatus)
                        .ifPresent(status -> out.put(attachmentId, status));
            } catch (Exception ignored) {
                // Preview status is decoration; never block the chat message payload.
            }
        }
        return out;
    }

    /**
     * A finished task maps to "missing" and a failed one to "error". Null and every other status
     * read as "processing".
     */
    private String attachmentPreviewStatus(TaskStatusAtt status) {
        if (status == null) return "processing";
        if (status == TaskStatusAtt.DONE) return "missing";
        if (status == TaskStatusAtt.ERROR) return "error";
        return "processing";
    }

    /**
     * Build the attachmentId -> durationMs map from the audio-duration lookup
     * rows. Non-positive durations are treated as absent; the first row for
     * an id wins.
     */
    static Map<UUID, Long> audioDurationsFromRows(List<Object[]> rows) {
        // Rows [(a, 0), (a, 1500), (b, -1)] give {a=1500}. A non-positive row does not block a
        // later positive one for the same id. The empty result is immutable.
        if (rows == null || rows.isEmpty()) return Map.of();
        Map<UUID, Long> out = new HashMap<>();
        for (Object[] row : rows) {
            // Short or malformed rows are skipped instead of failing the whole lookup.
            if (row == null || row.length < 2) continue;
            if (!(row[0] instanceof UUID id) || !(row[1] instanceof Number duration)) continue;
            // Any Number is accepted; longValue drops a fraction, so 1500.9 becomes 1500.
            long millis = duration.longValue();
            if (millis > 0) out.putIfAbsent(id, millis);
        }
        return out;
    }

    /**
     * Measures waveforms for the given audio/video attachments in the
     * background; failures are logged per attachment.
     */
    private void measureAudioAttachmentsAsync(List<UUID> attachmentIds) {
        if (videoWaveformService == null || attachmentIds == null || attachmentIds.isEmpty()) return;
        // Filtering happens on the calling thread. The copy gives the background task its own
        // list.
        List<UUID> playable = new ArrayList<>(playableIds(attachmentRepository.findAllById(attachmentIds)));
        if (playable.isEmpty()) return;
        // The work runs on dataChannelExecutor, and the caller does not wait for it.
        CompletableFuture.runAsync(() -> {
            for (UUID id : playable) {
                try {
                    // Each attachment is reloaded inside the task, so one deleted in the meantime
                    // is skipped.
                    Attachment att = attachmentRepository.findById(id).orElse(null);
                    if (att == null) continue;
                    videoWaveformService.findOrMeasureForAttachment(id, att.getContentType());
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            }
        }, dataChannelExecutor);
    }

    /**
     * The attachment's own duration wins; otherwise the measured duration is
     * used. Non-positive values count as absent and yield null.
     */
    static Long attachmentDurationMs(Attachment attachment, Map<UUID, Long> measured) {
        // Declared 3000 gives 3000. Declared 0 with a measured 2400 gives 2400. Both missing or
        // non-positive gives null.
        if (attachment == null || attachment.getId() == null) return null;
        Long declared = attachment.getDurationMs();
        if (declared != null && declared > 0) return declared;
        Long fromWaveform = measured == null ? null : measured.get(attachment.getId());
        return fromWaveform != null && fromWaveform > 0 ? fromWaveform : null;
    }

    /**
     * The ids of attachments whose content type is audio/* or video/*.
     */
    private static Collection<UUID> playableIds(Collection<Attachment> attachments) {
        List<UUID> out = new ArrayList<>();
        for (Attachment att : attachments) {
            if (att == null || att.getId() == null) continue;
            String mime = att.getContentType();
            if (mime == null) continue;
            // Locale.ROOT keeps case folding independent of the server locale, so "Audio/MP3"
            // counts as playable.
            mime = mime.toLowerCase(Locale.ROOT);
            boolean playable = mime.startsWith("audio/") || mime.startsWith("video/");
            if (!playable) continue;
            out.add(att.getId());
        }
        return out;
    }

    /** Bulk-loads measured durations by attachment id. */
    private Map<UUID, Long> loadAudioDurations(Collection<UUID> attachmentIds) {
        // A missing repository or a failed query yields an empty map, so callers go on without
        // measured durations.
        if (videoWaveformRepository == null || attachmentIds == null || attachmentIds.isEmpty()) return Map.of();
        try {
            return audioDurationsFromRows(videoWaveformRepository.findDurationsByAttachmentIds(attachmentIds));
        } catch (Exception e) {
            loggingService.logException(e);
            return Map.of();
        }
    }

    private Map<UUID, List<Preview>> loadPreviewRowsForAttachments(Set<UUID> attachmentIds) {
        if (previewRepository == null || attachmentIds == null || attachmentIds.isEmpty()) {
            return Map.of();
        }
        Map<UUID, List<Preview>> out = new HashMap<>();
        for (UUID attachmentId : attachmentIds) {
            if (attachmentId == null) continue;
            // One query is made per attachment id.
            List<Preview> rows = previewRepository.findByAttachmentIdOrderByOrderNumber(attachmentId);
            if (rows == null || rows.isEmpty()) continue;
            List<Preview> normalized = rows.stream()
                    .filter(Objects::nonNull)
                    .filter(p -> p.getId() != null)
                    .filter(p -> p.getOrderNumber() == null || p.getOrderNumber() >= 0)
                    .sorted(Comparator.comparing(p -> p.getOrderNumber() == null ? Integer.MAX_VALUE : p.getOrderNumber()))
                    .toList();
            if (!normalized.isEmpty()) {
                out.put(attachmentId, normalized);
            }
        }
        return out;
    }

    private List<Map<String, Object>> attachmentPreviewDtos(List<Preview> previews) {
        if (previews == null || previews.isEmpty()) return List.of();
        List<Map<String, Object>> out = new ArrayList<>(previews.size());
        for (Preview preview : previews) {
            if (preview == null || preview.getId() == null) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", preview.getId().toString());
            row.put("order", preview.getOrderNumber());
            row.put("type", "thumbnail");
            // Both URLs are built from the preview id only. hoverUrl appears only when a hover
            // storage path is non-blank.
            row.put("url", "/v1/previews/" + preview.getId());
            if (preview.getHoverStoragePath() != null && !preview.getHoverStoragePath().isBlank()) {
                row.put("hoverUrl", "/v1/previews/" + preview.getId() + "/hover");
            }
            out.add(row);
        }
        return out;
    }

    /**
     * The first preview DTO, or null when there is none.
     */
    private Map<String, Object> primaryAttachmentPreviewDto(List<Preview> previews) {
        List<Map<String, Object>> rows = attachmentPreviewDtos(previews);
        // For lists from loadPreviewRowsForAttachments, this is the preview with the lowest order
        // number.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private boolean isVideoAttachment(Attachment attachment) {
        String contentType = attachment == null ? null : attachment.getContentType();
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("video/")) {
            return true;
        }
        String name = attachment == null ? null : attachment.getOriginalFileName();
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".m4v") || lower.endsWith(".webm");
    }

    private List<UUID> adoptChatAttachments(List<UUID> requested, UUID messageId, UUID userId) {
        if (requested == null || requested.isEmpty()) return List.of();
        // Links the requested orphan attachments to the chat message.
        return attachmentService.relinkOrphansToChatMessage(requested, messageId, userId);
    }

    private String normalizeChatMessageType(String raw) {
        // Blank or unknown types become MESSAGE instead of being rejected; " gif " becomes "GIF".
        if (raw == null || raw.isBlank()) return "MESSAGE";
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "MESSAGE", "SYSTEM", "REPLY", "REACTION", "CALL_EVENT", "VOICE", "PAGE", "MEETING_SUMMARY",
                    "STICKER", "GIF" -> normalized;
            default -> "MESSAGE";
        };
    }

    /**
     * Returns null when the payload is acceptable, and otherwise the error response to send. A
     * sticker counts as not found when the catalog service is unavailable.
     */
    private ResponseEntity<Object> validateRichChatPayload(
            String messageType, Map<String, Object> stickerPayload, Map<String, Object> gifPayload) {
        if ("STICKER".equals(messageType)) {
            if (stickerPayload == null) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "Sticker payload is required", "INVALID_STICKER_PAYLOAD"));
            }
            StickerCatalogService stickerCatalogService = stickerCatalogService();
            if (stickerCatalogService == null || stickerCatalogService.findSticker(
                    asString(stickerPayload.get("packId")),
                    asString(stickerPayload.get("id"))) == null) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "Sticker is not available", "STICKER_NOT_FOUND"));
            }
        }
        if ("GIF".equals(messageType) && gifPayload == null) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "GIF payload is required", "INVALID_GIF_PAYLOAD"));
        }
        return null;
    }

    private String persistedRichChatMessageText(
            String message, String messageType, Map<String, Object> stickerPayload, Map<String, Object> gifPayload) {
        if ("STICKER".equals(messageType) && stickerPayload != null) {
            // The stored text has the form layers:sticker:packId/id; for example, pack "basic"
            // with id "wave" becomes "layers:sticker:basic/wave". stickerDtoForMessage parses this
            // format back, so both places must change together.
            return "layers:sticker:" + asString(stickerPayload.get("packId")) + "/" + asString(stickerPayload.get("id"));
        }
        if ("GIF".equals(messageType) && gifPayload != null) {
            String url = asString(gifPayload.get("url"));
            // Only the URL is persisted for a GIF. The id, title, previewUrl, source and
            // attribution from the request are not kept in the message text.
            return url == null ? "" : url;
        }
        // Placeholders are resolved only for ordinary text. Sticker and GIF text is stored without
        // resolving.
        return message == null ? "" : ChatMessagePlaceholders.resolve(message);
    }

    private Map<String, Object> normalizeStickerPayload(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) return null;
        String packId = asString(map.get("packId"));
        String id = asString(map.get("id"));
        if (packId == null || packId.isBlank() || id == null || id.isBlank()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        // The ids are normalized at intake so the stored text matches what the catalog lookup
        // expects when the message is read back.
        out.put("packId", com.eldanix.service.StickerCatalogService.normalizeId(packId));
        out.put("id", com.eldanix.service.StickerCatalogService.normalizeId(id));
        String emoji = asString(map.get("emoji"));
        String title = asString(map.get("title"));
        if (emoji != null && !emoji.isBlank()) out.put("emoji", emoji.trim());
        if (title != null && !title.isBlank()) out.put("title", title.trim());
        return out;
    }

    private Map<String, Object> normalizeGifPayload(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) return null;
        String url = asString(map.get("url"));
        if (!isSafeHttpUrl(url)) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", trimToNull(asString(map.get("id"))));
        out.put("url", url.trim());
        out.put("previewUrl", safeNullableHttpUrl(asString(map.get("previewUrl"))));
        out.put("title", trimToNull(asString(map.get("title"))));
        String source = trimToNull(asString(map.get("source")));
        // When no source is given, it defaults to "giphy".
        out.put("source", source == null ? "giphy" : source);
        out.put("attribution", trimToNull(asString(map.get("attribution"))));
        return out;
    }

    private Map<String, Object> stickerDtoForMessage(LiveKitChatMessage msg) {
        if (msg == null || !"STICKER".equalsIgnoreCase(msg.getMessageType())) return null;
        String text = msg.getMessage();
        if (text == null || !text.startsWith("layers:sticker:")) return null;
        // With a split limit of 2, everything after the first "/" stays in the sticker id. A pack
        // id that contains "/" would therefore be parsed wrongly.
        String[] parts = text.substring("layers:sticker:".length()).split("/", 2);
        StickerCatalogService stickerCatalogService = stickerCatalogService();
        if (parts.length != 2 || stickerCatalogService == null) return null;
        return stickerCatalogService.toDto(stickerCatalogService.findSticker(parts[0], parts[1]));
    }

    private StickerCatalogService stickerCatalogService() {
        try {
            // getIfAvailable gives null when no bean exists. Runtime errors while resolving it are
            // logged and treated as no service.
            return stickerCatalogServiceProvider == null ? null : stickerCatalogServiceProvider.getIfAvailable();
        } catch (RuntimeException e) {
            loggingService.logException(e);
            return null;
        }
    }

    private Map<String, Object> gifDtoForMessage(LiveKitChatMessage msg) {
        if (msg == null || !"GIF".equalsIgnoreCase(msg.getMessageType())) return null;
        String url = msg.getMessage();
        if (!isSafeHttpUrl(url)) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        // These fields are rebuilt from the stored URL alone: previewUrl repeats the url, and
        // source and mimeType are fixed values.
        out.put("url", url.trim());
        out.put("previewUrl", url.trim());
        out.put("source", "giphy");
        out.put("mimeType", "image/gif");
        return out;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String safeNullableHttpUrl(String value) {
        return isSafeHttpUrl(value) ? value.trim() : null;
    }

    private static boolean isSafeHttpUrl(String value) {
        if (value == null || value.isBlank()) return false;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("https://") || normalized.startsWith("http://");
    }

    private List<UUID> filterAuthorizedMentions(Object raw, LiveKitRoom room, UUID actorId) {
        if (!(raw instanceof List<?> list) || list.isEmpty()) return List.of();
        UUID roomId = room.getId();
        LinkedHashSet<UUID> requested = new LinkedHashSet<>();
        boolean mentionAll = false;
        for (Object o : list) {
            String s = asString(o);
            if (s == null || s.isBlank()) continue;
            s = s.trim();
            // "all" in any letter case turns on expansion and is not kept as an id.
            if ("all".equalsIgnoreCase(s)) {
                mentionAll = true;
                continue;
            }
            try {
                requested.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
                // skip malformed entries
            }
        }
        if (mentionAll) {
            List<UUID> roomMembers = roomMemberIds(room);
            // The cap of 1000 counts only members newly added by @all. Explicit mentions, the
            // actor and null ids do not count toward it. With 1500 members, the first 1000 new
            // ones in listing order are kept, and the rest are dropped after this log line.
            if (roomMembers.size() > MENTION_ALL_MAX_RECIPIENTS) {
                loggingService.logInfo("@all expansion capped for room " + roomId
                        + ": " + roomMembers.size() + " members > cap 1000");
            }
            int added = 0;
            for (UUID member : roomMembers) {
                if (added >= MENTION_ALL_MAX_RECIPIENTS) break;
                if (member == null || member.equals(actorId)) continue;
                if (requested.add(member)) added++;
            }
        }
        // Every mention target, from the client or from the @all expansion,
        // must pass the chat-receive gate for the room.
        LinkedHashSet<UUID> out = new LinkedHashSet<>();
        // Client-supplied ids and @all members both go through this check, one call per candidate.
        // The LinkedHashSet keeps explicit mentions first, then expansion order, with no
        // duplicates.
        for (UUID uid : requested) {
            if (liveKitService.canReceiveRoomChat(uid, roomId)) out.add(uid);
        }
        return new ArrayList<>(out);
    }

    private List<UUID> roomMemberIds(LiveKitRoom room) {
        // @all expands only for group rooms.
        if (room.getType() == LiveKitRoomType.GROUP) return liveKitService.listGroupMemberUserIds(room.getId());
        return List.of();
    }

    private List<UUID> parseAttachmentIdList(Object raw) {
        if (!(raw instanceof List<?> list) || list.isEmpty()) return List.of();
        List<UUID> out = new ArrayList<>();
        for (Object o : list) {
            String s = asString(o);
            if (s == null || s.isBlank()) continue;
            try {
                out.add(UUID.fromString(s.trim()));
            } catch (IllegalArgumentException ignored) {
                // skip malformed entries
            }
        }
        return out;
    }

    private void publishChatEvent(String type, LiveKitRoom room, Map<String, Object> data) {
        if (room == null) return;
        // Non-DM, non-SELF rooms carry their name and icon in the event payload.
        // putIfAbsent: an explicit value already in `data` wins over the room row.
        if (data != null
                && room.getType() != LiveKitRoomType.DM
                && room.getType() != LiveKitRoomType.SELF
                && room.getName() != null) {
            // This writes into the caller's map, so the added roomName and roomIcon are also in
            // the payload every recipient gets. A null data map skips this step.
            data.putIfAbsent("roomName", room.getName());
            if (room.getIcon() != null) data.putIfAbsent("roomIcon", room.getIcon());
        }
        try {
            if (room.getType() == LiveKitRoomType.DM) {
                // Both participants get the event, the sender included
                if (room.getDmUserA() != null)
                    liveKitEventBus.publish(new LiveKitEventBus.Event(type, null, room.getDmUserA(), room.getId(), data));
                // When both DM slots hold the same user, that user gets the event once.
                if (room.getDmUserB() != null && !Objects.equals(room.getDmUserA(), room.getDmUserB()))
                    liveKitEventBus.publish(new LiveKitEventBus.Event(type, null, room.getDmUserB(), room.getId(), data));
            } else if (room.getType() == LiveKitRoomType.SELF) {
                if (room.getDmUserA() != null)
                    liveKitEventBus.publish(new LiveKitEventBus.Event(type, null, room.getDmUserA(), room.getId(), data));
            } else if (room.getType() == LiveKitRoomType.GROUP) {
                // Fan out to each member by user id. In broadcast channels only
                // authors get the raw payload; everyone else gets a scrubbed one.
                Set<UUID> authors = null;
                // authors stays null for other group rooms, and then every member gets the same
                // raw data map. In broadcast channels ChannelPrivacy.scrubEvent builds a payload
                // per non-author member.
                if (isBroadcastChannel(room)) {
                    authors = new HashSet<>();
                    for (GroupMember m : liveKitService.listGroupAuthors(room.getId())) {
                        authors.add(m.getUserId());
                    }
                }
                for (UUID memberId : liveKitService.listGroupMemberUserIds(room.getId())) {
                    if (memberId == null) continue;
                    Map<String, Object> payload = authors == null || authors.contains(memberId)
                            ? data
                            : ChannelPrivacy.scrubEvent(type, data, memberId);
                    // A null payload here means the member gets nothing for this event, and the
                    // loop moves on to the next member.
                    if (payload == null) continue; // fail closed: raw frame withheld, no scrubbed substitute
                    liveKitEventBus.publish(new LiveKitEventBus.Event(type, null, memberId, room.getId(), payload));
                }
            } else if (room.getWorkspaceId() != null) {
                // Any other room type goes out as one workspace-scoped event with no user id.
                // Without a workspace id nothing is published.
                liveKitEventBus.publish(new LiveKitEventBus.Event(type, room.getWorkspaceId(), null, room.getId(), data));
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Publish a `chat_mention` event and a mention notification to each
     * mentioned user, skipping the actor and users whose room notification
     * level is NONE.
     */
    private void publishMentions(
            List<UUID> mentionedUserIds,
            LiveKitRoom room,
            UUID messageId,
            String senderName,
            String preview,
            UUID actorId) {
        if (mentionedUserIds == null || mentionedUserIds.isEmpty() || room == null) return;
        boolean isDm = room.getType() == LiveKitRoomType.DM;
        for (UUID uid : mentionedUserIds) {
            if (uid == null) continue;
            // Never notify the actor even if they @-mentioned themselves.
            if (actorId != null && uid.equals(actorId)) continue;
            // Honour the per-room notification pref.
            if (notificationPrefsService.getEffectiveLevel(uid, room.getId())
                    == RoomNotificationPref.NotificationLevel.NONE) continue;
            try {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("messageId", messageId != null ? messageId.toString() : null);
                payload.put("roomId", room.getId().toString());
                // When the room has no type, the payload reports "GROUP".
                payload.put("roomType", room.getType() != null ? room.getType().name() : "GROUP");
                payload.put("senderName", senderName);
                payload.put("preview", preview);
                liveKitEventBus.publish(new LiveKitEventBus.Event(
                        "chat_mention", /*workspaceId*/ null, uid, room.getId(), payload));
                // The counter counts published mention events. A failed notification below is
                // caught separately, so the event and the count still stand.
                connectMetrics.chatMentionSentCounter.increment();
                try {
                    notificationService.notifyChatMention(
                            uid,
                            actorId,
                            room.getId(),
                            room.getWorkspaceId(),
                            room.getName(),
                            isDm);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            } catch (Exception ex) {
                loggingService.logException(ex);
            }
        }
    }

    private Map<UUID, String> loadSenderAvatars(List<LiveKitChatMessage> messages) {
        if (messages == null || messages.isEmpty()) return Map.of();
        // Sender ids are de-duplicated so all users are loaded in one findAllById call.
        Set<UUID> senderIds = new LinkedHashSet<>();
        for (LiveKitChatMessage msg : messages) {
            if (msg != null && msg.getSenderId() != null) senderIds.add(msg.getSenderId());
        }
        if (senderIds.isEmpty()) return Map.of();
        Map<UUID, String> avatars = new HashMap<>();
        for (User user : userRepository.findAllById(senderIds)) {
            if (user != null && user.getId() != null) {
                // Deleted or access-disabled users map to a null avatar. Senders not found in the
                // repository have no entry at all.
                avatars.put(user.getId(), senderAvatarFor(user));
            }
        }
        return avatars;
    }

    private String senderAvatarFor(User user) {
        if (user == null) return null;
        if (user.isDeletedOrAccessDisabled()) return null;
        return UserAvatarUrl.of(user);
    }

    private Map<String, Object> activeCallToDto(LiveKitRoom room, UUID me, Map<UUID, User> usersById) {
        Date updatedAt = roomUpdatedAtOrCreatedAt(room);
        UUID other = dmCounterpartyId(room, me);
        User otherUser = other != null ? usersById.get(other) : null;
        Map<String, Object> dto = baseMobileCallDto(room, other, otherUser);
        // id and callId both carry the room id. An active call has no event id and no end time.
        dto.put("id", room.getId().toString());
        dto.put("callId", room.getId().toString());
        dto.put("eventId", null);
        dto.put("status", "ongoing");
        dto.put("direction", "active");
        dto.put("startedAt", room.getCreatedAt());
        dto.put("endedAt", null);
        dto.put("updatedAt", updatedAt);
        putDurationFields(dto, room.getCreatedAt(), null);
        return dto;
    }

    /**
     * Builds a DM call entry from a chat message whose text holds a JSON payload. The message id
     * is reused as id, callId and eventId. Duration fields stay null because no start and end pair
     * is passed.
     */
    private Map<String, Object> callEventToDto(
            LiveKitChatMessage event,
            LiveKitRoom room,
            UUID me,
            Map<UUID, User> usersById
    ) {
        Map<String, Object> payload = parseCallEventPayload(event.getMessage());
        // A missing key becomes "" and a JSON null becomes "null". Both fail UUID parsing and
        // yield null.
        UUID callerId = parseUuidOrNull(String.valueOf(payload.getOrDefault("callerId", "")));
        UUID calleeId = parseUuidOrNull(String.valueOf(payload.getOrDefault("calleeId", "")));
        UUID other = dmCounterpartyId(room, me);
        User otherUser = other != null ? usersById.get(other) : null;
        Map<String, Object> dto = baseMobileCallDto(room, other, otherUser);
        dto.put("id", event.getId().toString());
        dto.put("callId", event.getId().toString());
        dto.put("eventId", event.getId().toString());
        dto.put("status", normalizeCallStatus(payload.get("status")));
        // The call counts as outgoing only when the viewer matches a parsed callerId. An
        // unparseable caller reads as incoming.
        dto.put("direction", me != null && me.equals(callerId) ? "outgoing" : "incoming");
        // If the id does not parse as a UUID, the raw payload value is passed through unchanged.
        dto.put("callerId", callerId != null ? callerId.toString() : payload.get("callerId"));
        dto.put("calleeId", calleeId != null ? calleeId.toString() : payload.get("calleeId"));
        // The payload timestamp is taken as epoch millis. Without it, the start time falls back to
        // the message creation time.
        dto.put("startedAt", timestampDate(payload.get("timestamp"), event.getCreatedAt()));
        dto.put("endedAt", event.getCreatedAt());
        dto.put("updatedAt", event.getCreatedAt());
        putDurationFields(dto, null, null);
        return dto;
    }

    /**
     * Group sessions use the same key set as DM entries so clients can read one shape. The
     * counterparty fields are null and eventId is null.
     */
    private Map<String, Object> channelCallSessionToDto(LiveKitCallSession session, LiveKitRoom room) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", session.getId().toString());
        dto.put("callId", session.getId().toString());
        dto.put("eventId", null);
        dto.put("sessionId", session.getId().toString());
        dto.put("roomId", room.getId().toString());
        dto.put("workspaceId", room.getWorkspaceId() != null ? room.getWorkspaceId().toString() : null);
        dto.put("roomName", room.getName());
        dto.put("livekitRoomName", room.getLivekitRoomName());
        dto.put("type", "GROUP");
        dto.put("roomType", "GROUP");
        dto.put("title", room.getName());
        dto.put("avatar", room.getIcon());
        dto.put("contactId", null);
        dto.put("counterpartyId", null);
        dto.put("counterpartyName", null);
        dto.put("counterpartyAvatar", null);
        // A session with no end time is reported as ongoing.
        dto.put("status", session.getEndedAt() != null ? "ended" : "ongoing");
        dto.put("direction", "group");
        dto.put("startedAt", session.getStartedAt());
        dto.put("endedAt", session.getEndedAt());
        // The last change is the end time once the session has ended, otherwise the start time.
        dto.put("updatedAt", session.getEndedAt() != null ? session.getEndedAt() : session.getStartedAt());
        putDurationFields(dto, session.getStartedAt(), session.getEndedAt());
        return dto;
    }

    private Map<String, Object> baseMobileCallDto(LiveKitRoom room, UUID other, User otherUser) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("roomId", room.getId().toString());
        dto.put("roomName", room.getName());
        dto.put("livekitRoomName", room.getLivekitRoomName());
        dto.put("type", "DM");
        // The title falls back to the room name when the counterparty is unknown or has no name.
        dto.put("title", otherUser != null && otherUser.getName() != null ? otherUser.getName() : room.getName());
        dto.put("avatar", senderAvatarFor(otherUser));
        dto.put("contactId", other != null ? other.toString() : null);
        dto.put("counterpartyId", other != null ? other.toString() : null);
        dto.put("counterpartyName", otherUser != null ? otherUser.getName() : null);
        dto.put("counterpartyAvatar", senderAvatarFor(otherUser));
        dto.put("counterpartyMood", otherUser != null ? otherUser.getMood() : null);
        return dto;
    }

    /**
     * Returns an empty, immutable map for blank input, for JSON that is not an object, or for any
     * parse error. Keys are stringified and null keys are dropped.
     */
    private Map<String, Object> parseCallEventPayload(String raw) {
        if (raw == null || raw.isBlank()) return Map.of();
        try {
            Object parsed = objectMapper.readValue(raw, Map.class);
            if (!(parsed instanceof Map<?, ?> map)) return Map.of();
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() == null) continue;
                out.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return out;
        } catch (Exception ignored) {
            return Map.of();
        }
    }

    /**
     * A missing sessionId, or any value that is not a UUID, gives null.
     */
    private UUID callSessionIdFromPayload(String raw) {
        try {
            Object sid = parseCallEventPayload(raw).get("sessionId");
            if (sid == null) return null;
            return UUID.fromString(sid.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing or blank status means "ended". Other values are trimmed and lowercased with
     * Locale.ROOT, so " Ended " becomes "ended".
     */
    private String normalizeCallStatus(Object status) {
        if (status == null) return "ended";
        String value = String.valueOf(status).trim().toLowerCase(Locale.ROOT);
        return value.isBlank() ? "ended" : value;
    }

    /**
     * Accepts epoch millis as a Number or a numeric string. A Number 1.5 truncates to 1, while the
     * string "1.5" and other text give the fallback.
     */
    private Date timestampDate(Object value, Date fallback) {
        if (value instanceof Number number) return new Date(number.longValue());
        if (value == null) return fallback;
        try {
            return new Date(Long.parseLong(String.valueOf(value)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private Date mobileCallUpdatedAt(Map<String, Object> dto) {
        Object updatedAt = dto != null ? dto.get("updatedAt") : null;
        return updatedAt instanceof Date date ? date : null;
    }

    /**
     * The same millis value goes under two keys. Seconds are truncated, so 61_999 ms gives 61 s.
     */
    private void putDurationFields(Map<String, Object> dto, Date startedAt, Date endedAt) {
        Long durationMillis = durationMillis(startedAt, endedAt);
        Long durationSeconds = durationMillis != null ? durationMillis / 1000L : null;
        dto.put("durationSeconds", durationSeconds);
        dto.put("durationMs", durationMillis);
        dto.put("durationMillis", durationMillis);
    }

    /**
     * Null when either end is missing. A negative span, where the end is before the start, is
     * clamped to 0.
     */
    private Long durationMillis(Date startedAt, Date endedAt) {
        if (startedAt == null || endedAt == null) return null;
        return Math.max(0L, endedAt.getTime() - startedAt.getTime());
    }

    /**
     * Returns whichever DM member is not the viewer. A viewer who is neither member gets dmUserA.
     * A viewer equal to dmUserA gets dmUserB.
     */
    private UUID dmCounterpartyId(LiveKitRoom room, UUID me) {
        if (room == null || me == null) return null;
        return !me.equals(room.getDmUserA()) ? room.getDmUserA() : room.getDmUserB();
    }

    private UUID parseUuidOrNull(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private Date roomUpdatedAtOrCreatedAt(LiveKitRoom room) {
        if (room == null) return null;
        return room.getUpdatedAt() != null ? room.getUpdatedAt() : room.getCreatedAt();
    }

    public Attachment savePublicImageAttachment(MultipartFile file, UUID userId)
            throws IOException, IllegalAccessException {
        return savePublicChannelAvatarAttachment(file, userId);
    }

    /**
     * The attachment is saved first because its id is needed for the role and permissions. A
     * failure in a later step does not undo the earlier ones here.
     */
    private Attachment savePublicChannelAvatarAttachment(MultipartFile file, UUID userId)
            throws IOException, IllegalAccessException {
        Attachment saved = attachmentService.saveAttachmentIncremental(
                file, userId, ParentType.USER.name(), userId, LIVEKIT_AVATAR_DEVICE_ID);

        accessManager.createRole(saved.getId(), userId, null, RoleType.mO, LIVEKIT_AVATAR_DEVICE_ID);
        accessManager.createPermission(
                saved.getId(), userId, null, AccessRight.EDIT, AccessType.PRIVATE,
                List.of(AccessMethod.NONE), LIVEKIT_AVATAR_DEVICE_ID);
        // The null user together with PUBLIC access makes the image viewable by anyone, while
        // editing stays with the owner.
        accessManager.createPermission(
                saved.getId(), null, null, AccessRight.VIEW, AccessType.PUBLIC,
                List.of(AccessMethod.NONE), LIVEKIT_AVATAR_DEVICE_ID);
        return saved;
    }

    /**
     * Builds a square JPEG rendition. For "photo.png", suffix "thumb" and size 128, the file name
     * is "photo-thumb-128.jpg".
     */
    private MultipartFile avatarRenditionMultipart(
            MultipartFile sourceFile,
            BufferedImage source,
            int size,
            String suffix) throws IOException {
        BufferedImage rendition = centerCropAndScale(source, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rendition, "jpg", out);
        String baseName = safeAvatarBaseName(sourceFile.getOriginalFilename());
        return new InMemoryMultipartFile(
                "file",
                baseName + "-" + suffix + "-" + size + ".jpg",
                "image/jpeg",
                out.toByteArray());
    }

    /**
     * Crops the largest centred square and scales it to size x size. For 400x300 the crop is 300
     * with cropX 50 and cropY 0. Sources smaller than size are upscaled.
     */
    private BufferedImage centerCropAndScale(BufferedImage source, int size) {
        int sourceWidth = Math.max(1, source.getWidth());
        int sourceHeight = Math.max(1, source.getHeight());
        int cropSize = Math.min(sourceWidth, sourceHeight);
        int cropX = Math.max(0, (sourceWidth - cropSize) / 2);
        int cropY = Math.max(0, (sourceHeight - cropSize) / 2);
        // RGB has no alpha channel, which JPEG cannot store. Transparent source areas end up over
        // the black initial fill.
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = out.createGraphics();
        try {
            graphics.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(
                    RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(
                    source,
                    0,
                    0,
                    size,
                    size,
                    cropX,
                    cropY,
                    cropX + cropSize,
                    cropY + cropSize,
                    null);
        } finally {
            // Disposing in finally releases the graphics context even if drawing throws.
            graphics.dispose();
        }
        return out;
    }

    /**
     * Runs of disallowed characters become one "-" and the last extension is cut. "my photo
     * (1).png" gives "my-photo-1-". A leading-dot name like ".png" is kept whole. The result is
     * capped at 80 characters.
     */
    private String safeAvatarBaseName(String originalFilename) {
        if (originalFilename == null || originalFilename.isBlank()) return "channel-avatar";
        String name = originalFilename.replaceAll("[^A-Za-z0-9._-]+", "-");
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        if (name.isBlank()) return "channel-avatar";
        return name.length() > 80 ? name.substring(0, 80) : name;
    }

    private String attachmentContentUrl(UUID attachmentId) {
        return "/v1/attachments/" + attachmentId + "/content";
    }

    private Map<String, Object> roomToDto(LiveKitRoom room) {
        return roomToDto(room, Map.of());
    }

    /**
     * Non-group rooms always count as live. Group rooms count only while a call session is active.
     */
    private boolean callIsLive(LiveKitRoom room) {
        if (room == null) return false;
        return room.getType() != LiveKitRoomType.GROUP
                || room.getActiveCallSessionId() != null;
    }

    /**
     * An unavailable upstream snapshot gives an empty map, so participantCount becomes null rather
     * than 0. Rooms not in the snapshot get 0, and rooms without a LiveKit name are skipped.
     */
    private Map<String, Integer> liveCallCounts(Collection<LiveKitRoom> rooms) {
        if (rooms == null || rooms.isEmpty()) return Map.of();
        Optional<Map<String, Integer>> snapshot = liveKitService.liveParticipantCountsSnapshot();
        if (snapshot.isEmpty()) return Map.of();
        Map<String, Integer> upstream = snapshot.get();
        Map<String, Integer> counts = new HashMap<>();
        for (LiveKitRoom room : rooms) {
            if (room == null) continue;
            String name = room.getLivekitRoomName();
            if (name == null || name.isBlank()) continue;
            counts.put(name, upstream.getOrDefault(name, 0));
        }
        return counts;
    }

    private Map<String, Object> pinToDto(UUID roomId, Date pinnedAt) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("roomId", roomId.toString());
        dto.put("pinned", pinnedAt != null);
        // Unlike other DTO dates, this is sent as epoch millis.
        dto.put("pinnedAt", pinnedAt != null ? pinnedAt.getTime() : null);
        return dto;
    }

    /**
     * type and roomType carry the same value, and so do avatar and avatarUrl. createdBy must be
     * non-null because it is converted without a check.
     */
    private Map<String, Object> roomToDto(LiveKitRoom room, Map<String, Integer> liveCounts) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", room.getId().toString());
        dto.put("workspaceId", room.getWorkspaceId() != null ? room.getWorkspaceId().toString() : null);
        dto.put("type", room.getType() != null ? room.getType().name() : null);
        dto.put("selfChat", room.getType() == LiveKitRoomType.SELF);
        dto.put("roomType", room.getType() != null ? room.getType().name() : null);
        dto.put("callMode", room.effectiveCallMode().name());
        dto.put("orgLabel", room.getType() == LiveKitRoomType.NETWORK_DM ? room.getDmRemoteOrg() : null);
        dto.put("dmRemoteRef", room.getDmRemoteRef());
        dto.put("dmRemoteNodeId", room.getDmRemoteNodeId());
        dto.put("dmRemoteOrg", room.getDmRemoteOrg());
        dto.put("channelNetworkId", room.getChannelNetworkId());
        dto.put("channelHomeNodeId", room.getChannelHomeNodeId());
        dto.put("name", room.getName());
        dto.put("livekitRoomName", room.getLivekitRoomName());
        dto.put("channelType", room.getChannelType());
        dto.put("icon", room.getIcon());
        dto.put("avatarAssetId", room.getAvatarAssetId() != null ? room.getAvatarAssetId().toString() : null);
        dto.put("avatarThumbUrl", room.getAvatarThumbUrl());
        dto.put("avatarPreviewUrl", room.getAvatarPreviewUrl());
        dto.put("avatarUrl", room.getAvatarUrl());
        dto.put("avatar", room.getAvatarUrl());
        dto.put("avatarVersion", room.getAvatarVersion());
        dto.put("description", room.getDescription());
        dto.put("topic", room.getTopic());
        dto.put("persistent", room.isPersistent());
        dto.put("workspaceRosterEnabled", room.isWorkspaceRosterEnabled());
        dto.put("linkedItemId", room.getLinkedItemId() != null ? room.getLinkedItemId().toString() : null);
        dto.put("linkedItemType", room.getLinkedItemType());
        dto.put("createdBy", room.getCreatedBy().toString());
        dto.put("maxParticipants", room.getMaxParticipants());
        dto.put("active", room.isActive());
        dto.put("activeCallSessionId",
                room.getActiveCallSessionId() != null ? room.getActiveCallSessionId().toString() : null);
        dto.put("createdAt", room.getCreatedAt());
        dto.put("endedAt", room.getEndedAt());
        dto.put("dmUserA", room.getDmUserA() != null ? room.getDmUserA().toString() : null);
        dto.put("dmUserB", room.getDmUserB() != null ? room.getDmUserB().toString() : null);
        dto.put("publicSlug", room.getPublicSlug());
        dto.put("publicLinkEnabled", room.isPublicLinkEnabled());
        dto.put("guestCallSlug", room.getGuestCallSlug());
        dto.put("guestAccessEnabled", room.isGuestAccessEnabled());
        dto.put("requireApproval", room.isRequireApproval());
        dto.put("inviteSlug", room.getInviteSlug());
        Integer count = liveCounts != null && room.getLivekitRoomName() != null
                ? liveCounts.get(room.getLivekitRoomName()) : null;
        // A room that is not live reports 0 even if upstream still lists participants. A live room
        // with no known count reports null.
        if (!callIsLive(room)) count = 0;
        dto.put("participantCount", count);
        return dto;
    }

    private String savedMessagesName(UUID viewerId) {
        // An unknown viewer or a missing language falls back to English.
        return savedMessagesName(userRepository.findById(viewerId).map(User::getLang).orElse(null));
    }

    /**
     * Matches on the language prefix, so "ru-RU" and "es_MX" are both recognised.
     */
    static String savedMessagesName(String language) {
        String normalized = language == null ? "" : language.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("ru")) return "Избранное";
        if (normalized.startsWith("es")) return "Mensajes guardados";
        return "Saved messages";
    }

    private Map<String, Object> roomToDto(
            LiveKitRoom room,
            Map<String, Integer> liveCounts,
            Map<UUID, long[]> messageCounts) {
        return roomToDto(room, liveCounts, messageCounts, Map.of());
    }

    private Map<String, Object> roomToDto(
            LiveKitRoom room,
            Map<String, Integer> liveCounts,
            Map<UUID, long[]> messageCounts,
            Map<UUID, Integer> memberCounts) {
        Map<String, Object> dto = roomToDto(room, liveCounts);
        // memberCount is omitted rather than zeroed when no count is known.
        if (memberCounts != null && memberCounts.containsKey(room.getId())) {
            dto.put("memberCount", memberCounts.get(room.getId()));
        }
        // Each array holds the count followed by the latest message time in epoch millis. A
        // non-positive time gives null. A supplied map that lacks the room gives 0 and null. A
        // null map omits both keys.
        if (messageCounts != null) {
            long[] mc = messageCounts.get(room.getId());
            if (mc != null) {
                dto.put("messageCount", mc[0]);
                dto.put("latestMessageAt", mc[1] > 0 ? new Date(mc[1]) : null);
            } else {
                dto.put("messageCount", 0);
                dto.put("latestMessageAt", null);
            }
        }
        return dto;
    }

    /**
     * Only GROUP rooms are counted, with one member lookup per room.
     */
    private Map<UUID, Integer> channelMemberCounts(List<LiveKitRoom> rooms) {
        if (rooms == null || rooms.isEmpty()) return Map.of();
        Map<UUID, Integer> counts = new LinkedHashMap<>();
        for (LiveKitRoom room : rooms) {
            Integer count = channelMemberCount(room);
            if (count != null) counts.put(room.getId(), count);
        }
        return counts;
    }

    private Integer channelMemberCount(LiveKitRoom room) {
        if (room == null || room.getId() == null || room.getType() != LiveKitRoomType.GROUP) return null;
        return liveKitService.listGroupMemberUserIds(room.getId()).size();
    }

    /**
     * Blank or unparseable metadata, or a non-string or blank avatarUrl, gives null.
     */
    private String extractAvatarUrl(String metadataJson) {
        if (metadataJson == null || metadataJson.isBlank()) return null;
        try {
            Map<?, ?> parsed = objectMapper.readValue(metadataJson, Map.class);
            Object v = parsed.get("avatarUrl");
            return v instanceof String s && !s.isBlank() ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String asString(Object v) {
        return v instanceof String s ? s : (v != null ? v.toString() : null);
    }

    private static boolean asBoolean(Object v, boolean defaultVal) {
        if (v instanceof Boolean b) return b;
        // Only "true", in any case, parses as true, so "yes" is false.
        if (v instanceof String s) return Boolean.parseBoolean(s);
        return defaultVal;
    }

    private static Integer asInteger(Object v) {
        // Wider numbers are narrowed by intValue. Unparseable strings such as "12.5" give null.
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) {
            try { return Integer.parseInt(s); } catch (Exception e) { return null; }
        }
        return null;
    }

    public List<Map<String, Object>> talksMessageDtos(List<LiveKitChatMessage> messages, boolean feed) {
        return talksMessageDtos(messages, feed, null);
    }

    /**
     * Every lookup is loaded once for the whole list before mapping. The result is always a
     * mutable list, even for empty input, and thread, call and call-thread enrichment run only for
     * feeds.
     */
    public List<Map<String, Object>> talksMessageDtos(
            List<LiveKitChatMessage> messages, boolean feed, UUID viewer) {
        if (messages == null || messages.isEmpty()) return new ArrayList<>();
        Map<UUID, String> senderAvatars = loadSenderAvatars(messages);
        Map<UUID, List<Map<String, Object>>> reactions = loadReactionsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> attachments = loadAttachmentsForMessages(messages);
        Map<UUID, List<Map<String, Object>>> receipts = loadReceiptsForMessages(messages);
        Map<UUID, MeetingPageLink> meetingLinksByPage = loadMeetingLinksForMessages(messages);
        List<Map<String, Object>> dtos = new ArrayList<>(messages.stream()
                .map(msg -> chatMessageToDto(
                        msg, senderAvatars, reactions, attachments, receipts, meetingLinksByPage))
                .toList());
        if (feed) {
            enrichThreadSummaries(dtos, messages);
            enrichCallMetadata(dtos, messages);
            enrichCallThreadCounts(dtos, messages);
        }
        enrichChannelPostStats(dtos, viewer);
        return dtos;
    }

    // Steps the cursor back five seconds so changes close to the snapshot time are picked up again.
    static long nextChangesSince(long snapshotAt) {
        // Clamped at zero, so 3_000 gives 0 and 12_000 gives 7_000.
        return Math.max(0L, snapshotAt - CHAT_CHANGES_OVERLAP_MS);
    }




























}
