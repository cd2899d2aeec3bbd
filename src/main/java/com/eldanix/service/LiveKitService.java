package com.eldanix.service;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.config.LiveKitHealthProbe;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.livekit.LiveKitSseFanoutService;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.LiveKitCallMode;
import com.eldanix.model.LiveKitCallSession;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.repository.ChannelJoinRequestRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.FolderRepository;
import com.eldanix.repository.LiveKitCallSessionRepository;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.repository.LiveKitParticipantEventRepository;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomPublishBanRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.LiveKitRoomSpeakerRepository;
import com.eldanix.repository.MessageReactionRepository;
import com.eldanix.repository.UserRepository;

import io.livekit.server.AccessToken;
import io.livekit.server.CanPublish;
import io.livekit.server.CanPublishSources;
import io.livekit.server.CanSubscribe;
import io.livekit.server.CanUpdateOwnMetadata;
import io.livekit.server.RoomJoin;
import io.livekit.server.RoomName;
import io.livekit.server.RoomRecord;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import livekit.LivekitModels;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service for LiveKit rooms, tokens, chat lookups and recording clients; not loaded under
 * the desktop profile. It registers DM, moderation and room-access callbacks on the event bus as
 * soon as it is constructed.
 */
@Service
@Profile("!desktop")
public class LiveKitService {
    /**
     * Pairs a call session with its room for call-log listings.
     */
    public record ChannelCallLogEntry(LiveKitCallSession session, LiveKitRoom room) {}

    /**
     * Includes the ENDING states, so a recording that is still shutting down counts as active.
     */
    private static final Set<String> ACTIVE_RECORDING_STATUSES = Set.of(
        "STARTING",
        "ACTIVE",
        "ENDING",
        "EGRESS_STARTING",
        "EGRESS_ACTIVE",
        "EGRESS_ENDING");
    /**
     * Must stay a subset of ACTIVE_RECORDING_STATUSES.
     */
    private static final Set<String> ENDING_RECORDING_STATUSES = Set.of("ENDING", "EGRESS_ENDING");
    private static final String LIVEKIT_EGRESS_ID_PREFIX = "EG_";
    private static final String RECORDING_EGRESS_MODE_PARTICIPANT = "participant";
    private static final String RECORDING_EGRESS_MODE_ROOM_COMPOSITE = "room-composite";
    /**
     * Audience counts are reused for 2 s per key before they are recomputed.
     */
    private static final long LIVE_AUDIENCE_CACHE_TTL_MS = 2_000L;
    private static final long ROOM_COMPOSITE_TRACK_READY_RETRY_MS = 15_000L;
    // 12 retries at 15s = up to ~3min before giving up on verifying tracks.
    private static final int ROOM_COMPOSITE_TRACK_READY_RETRIES = 12;
    // 4 retries at 15s (~1min).
    private static final int ROOM_COMPOSITE_TRACK_PUBLISHED_READY_RETRIES = 4;
    /**
     * Follow-up participant audio sweeps run 5 s and 15 s after the first.
     */
    private static final long[] PARTICIPANT_AUDIO_SWEEP_FOLLOWUP_DELAYS_MS = {5_000L, 15_000L};
    /**
     * Room egress stop is reconciled again after 2 s, 5 s and 15 s.
     */
    private static final long[] ROOM_EGRESS_STOP_RECONCILE_DELAYS_MS = {2_000L, 5_000L, 15_000L};
    /**
     * Alias of RecordingStatuses.TERMINAL, so changing that set also changes which artifacts count
     * as repairable.
     */
    private static final Set<String> REPAIRABLE_RECORDING_ARTIFACT_STATUSES = RecordingStatuses.TERMINAL;

    /**
     * Name-based UUID built from a fixed string, so the system device id is the same on every node
     * and after every restart.
     */
    private static final UUID LIVEKIT_SYSTEM_DEVICE_ID = UUID.nameUUIDFromBytes("layers-livekit-system".getBytes(StandardCharsets.UTF_8));

    public record LiveAudienceSnapshot(int participantCount, int viewerCount, int speakerCount) {
    }

    private record LiveAudienceCacheEntry(long capturedAtMs, LiveAudienceSnapshot snapshot) {
    }

    private final Map<String, LiveAudienceCacheEntry> liveAudienceCache = new ConcurrentHashMap<>();

    // Cache of participant lists with a 1-second TTL
    private static final long PARTICIPANTS_CACHE_TTL_MS = 1_000L;

    private record ParticipantsCacheEntry(long capturedAtMs, List<LivekitModels.ParticipantInfo> participants) {
    }

    private final Map<String, ParticipantsCacheEntry> participantsCache = new ConcurrentHashMap<>();

    private final Map<UUID, Object> recordingStartLocks = new ConcurrentHashMap<>();
    private final AtomicBoolean recordingArtifactRepairRunning = new AtomicBoolean(false);

    private final ExternalConfig config;
    @Autowired(required = false) private FrontendEnvConfigService frontendEnvConfigService;
    private final LiveKitRoomRepository roomRepository;
    private final LiveKitParticipantEventRepository participantEventRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final LiveKitChatMessageRepository chatMessageRepository;
    private final LiveKitCallSessionRepository callSessionRepository;
    private final MessageReactionRepository messageReactionRepository;
    private final LoggingService loggingService;
    private final LiveKitSseFanoutService liveKitSseFanoutService;
    private final LiveKitHealthProbe healthProbe;
    private final FolderRepository folderRepository;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    private final ChannelJoinRequestRepository joinRequestRepository;
    private final ConnectMetrics connectMetrics;
    private final LiveKitEventBus eventBus;
    private final UserRepository userRepository;
    private MeetingArtifactsService meetingArtifactsService;
    @Autowired(required = false) private LiveKitParticipantRecordingRepository participantRecordingRepository;
    @Autowired(required = false) private LiveKitParticipantRecordingProcessor participantRecordingProcessor;

    @Autowired(required = false) private com.eldanix.repository.ContactRepository contactRepository;
    @Autowired(required = false) private com.eldanix.repository.CalendarEventRepository calendarEventRepository;
    @Autowired(required = false) private com.eldanix.repository.CalendarEventInviteeRepository calendarEventInviteeRepository;
    /**
     * 12 h = 12 * 60 * 60 * 1000 = 43,200,000 ms; the long literal keeps the product in long
     * arithmetic.
     */
    private static final long CALENDAR_ROOM_GRACE_MS = 12L * 60 * 60 * 1000;
    @Autowired(required = false) private com.eldanix.repository.GroupMemberRepository groupMemberRepository;
    @Autowired(required = false) private com.eldanix.repository.GroupInvitationRepository groupInvitationRepository;
    @Autowired(required = false) private LegacyChannelAclMirror legacyChannelAclMirror;
    @Autowired(required = false) private com.eldanix.talks.TalksRoleLogRepository roleLog;
    @Autowired(required = false) private com.eldanix.network.channel.NetworkChannelMemberRepository networkChannelMemberRepository;
    @Autowired(required = false) private LiveKitRoomSpeakerRepository roomSpeakerRepository;
    @Autowired(required = false) private LiveKitRoomPublishBanRepository roomPublishBanRepository;
    @Autowired(required = false) private TaskScheduler taskScheduler;
    @Autowired(required = false) private com.eldanix.service.WorkspaceGroupRosterService workspaceGroupRosterService;
    private final com.fasterxml.jackson.databind.ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();

    private static final long EGRESS_TOKEN_TTL_SECONDS = 600;
    @Value("${livekit.recording.file-output-location:}")
    private String recordingFileOutputLocation;
    @Value("${livekit.recording.audio-only:true}")
    private boolean recordingAudioOnly = true;
    @Value("${livekit.recording.template-url:}")
    private String recordingTemplateUrl;
    @Value("${livekit.recording.egress-mode:room-composite}")
    private String recordingEgressMode = RECORDING_EGRESS_MODE_ROOM_COMPOSITE;
    @Value("${livekit.recording.participant-audio.enabled:false}")
    private boolean participantAudioRecordingEnabled;
    @Value("${livekit.recording.auto-start.delay-ms:10000}")
    private long recordingAutoStartDelayMs = 10_000L;
    @Value("${livekit.recording.artifact-repair.enabled:true}")
    private boolean recordingArtifactRepairEnabled = true;

    private LastSeenService lastSeenService;

    @Autowired(required = false)
    void setLastSeenService(LastSeenService lastSeenService) {
        this.lastSeenService = lastSeenService;
        if (lastSeenService != null) {
            // Setter injection runs after the constructor, so eventBus is already assigned here.
            // With no LastSeenService, the bus gets no hidden-device gate at all.
            eventBus.setDeviceHiddenGate(lastSeenService::hidesDevice);
        }
    }

    /**
     * True when the user's device must be hidden from peers. Fails closed
     * on any error.
     */
    private boolean deviceHidden(UUID userId) {
        // With no service or no user id, nothing is hidden; only a thrown exception hides the
        // device.
        if (lastSeenService == null || userId == null) return false;
        try {
            return lastSeenService.hidesDevice(userId);
        } catch (RuntimeException e) {
            return true;
        }
    }
    private volatile io.livekit.server.RoomServiceClient cachedRoomClient;
    @Autowired(required = false) private com.eldanix.service.ScreenShareSegmentService screenShareSegmentService;
    @Autowired(required = false) private com.eldanix.service.CameraOnSegmentService cameraOnSegmentService;
    private volatile io.livekit.server.EgressServiceClient cachedEgressClient;
    private volatile io.livekit.server.EgressService cachedEgressService;
    private volatile String cachedEgressServiceUrl;
    private volatile String cachedLivekitUrl;

    public LiveKitService(
        ExternalConfig config,
        LiveKitRoomRepository roomRepository,
        LiveKitParticipantEventRepository participantEventRepository,
        LiveKitRecordingRepository recordingRepository,
        LiveKitChatMessageRepository chatMessageRepository,
        LiveKitCallSessionRepository callSessionRepository,
        MessageReactionRepository messageReactionRepository,
        LoggingService loggingService,
        LiveKitSseFanoutService liveKitSseFanoutService,
        LiveKitHealthProbe healthProbe,
        FolderRepository folderRepository,
        AccessManager accessManager,
        EntityManager entityManager,
        ChannelJoinRequestRepository joinRequestRepository,
        ConnectMetrics connectMetrics,
        LiveKitEventBus eventBus,
        UserRepository userRepository
    ) {
        this.config = config;
        this.roomRepository = roomRepository;
        this.participantEventRepository = participantEventRepository;
        this.recordingRepository = recordingRepository;
        this.chatMessageRepository = chatMessageRepository;
        this.callSessionRepository = callSessionRepository;
        this.messageReactionRepository = messageReactionRepository;
        this.loggingService = loggingService;
        this.liveKitSseFanoutService = liveKitSseFanoutService;
        this.healthProbe = healthProbe;
        this.folderRepository = folderRepository;
        this.accessManager = accessManager;
        this.entityManager = entityManager;
        this.joinRequestRepository = joinRequestRepository;
        this.connectMetrics = connectMetrics;
        this.eventBus = eventBus;
        this.userRepository = userRepository;
        // All three callbacks are bound in the constructor, so the bus can use them before any
        // other setter runs.
        this.eventBus.setDmCounterpartyResolver(this::getDmCounterpartyIds);
        // Moderation gate: resolves the room by id and checks moderation rights.
        this.eventBus.setModerationGate(this::canModerateRoomById);
        // Room access gate: who may receive a room's events.
        this.eventBus.setRoomAccessGate(this::canReceiveRoomChat);
    }

    /**
     * A missing room, a null argument or any lookup error denies moderation; errors are logged and
     * not rethrown.
     */
    private boolean canModerateRoomById(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) return false;
        try {
            LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
            return room != null && canModerateRoom(userId, room);
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
    }

    @Autowired(required = false)
    public void setMeetingArtifactsService(MeetingArtifactsService meetingArtifactsService) {
        this.meetingArtifactsService = meetingArtifactsService;
    }

    public boolean isAvailable() {
        // Unlike isConfigured, this also needs the health probe to report LiveKit as reachable.
        return config.isLivekitConfigured() && healthProbe.isReachable();
    }

    public boolean isConfigured() {
        return config.isLivekitConfigured();
    }

    /**
     * Returns [messageCount, latestCreatedAtEpochMs] per room in one
     * grouped query.
     */
    public Map<UUID, long[]> getMessageCountsForRooms(Collection<UUID> roomIds) {
        Map<UUID, long[]> result = new HashMap<>();
        if (roomIds == null || roomIds.isEmpty()) {
            return result;
        }
        // Each row is [roomId, count, latest Date]. Rooms with no messages get no row, so they are
        // absent from the map rather than mapped to zero.
        List<Object[]> rows = chatMessageRepository.countAndLatestByRoomIds(roomIds);
        for (Object[] row : rows) {
            UUID roomId = (UUID) row[0];
            long count = ((Number) row[1]).longValue();
            // A null latest timestamp becomes 0.
            long latestTs = row[2] != null ? ((Date) row[2]).getTime() : 0L;
            result.put(roomId, new long[]{count, latestTs});
        }
        return result;
    }

    /** Messages in the room that carry attachments. */
    public List<LiveKitChatMessage> findMessagesWithAttachments(UUID roomId, int limit) {
        // Always the first page. PageRequest rejects a limit below 1 with
        // IllegalArgumentException.
        return chatMessageRepository.findByRoomIdWithAttachments(roomId, PageRequest.of(0, limit));
    }

    /** Escapes LIKE wildcards in the query before searching the room's messages. */
    public List<LiveKitChatMessage> searchMessages(UUID roomId, String query, int limit) {
        // Backslash is escaped first so the backslashes added for % and _ are not doubled; "5%_x"
        // becomes "5\%\_x". query must not be null.
        String escaped = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return chatMessageRepository.searchByRoomIdAndMessage(roomId, escaped, PageRequest.of(0, limit));
    }

    /**
     * The other participants of the user's DM rooms, skipping blocked pairs.
     */
    public List<UUID> getDmCounterpartyIds(UUID userId) {
        List<LiveKitRoom> dms = roomRepository.findByTypeAndUserInPairAndDeletedFalse(
            LiveKitRoomType.DM, userId);
        List<UUID> counterparties = new ArrayList<>();
        for (LiveKitRoom dm : dms) {
            // Takes whichever side of the pair is not the user. A room where both sides are the
            // user, or the other side is null, yields null and is skipped.
            UUID other = (dm.getDmUserA() != null && !dm.getDmUserA().equals(userId))
                ? dm.getDmUserA()
                : (dm.getDmUserB() != null && !dm.getDmUserB().equals(userId) ? dm.getDmUserB() : null);
            if (other == null) continue;
            if (isBlockedPair(userId, other)) continue;
            counterparties.add(other);
        }
        return counterparties;
    }

    /**
     * A block in either direction counts. With no ContactRepository, no pair is ever blocked.
     */
    private boolean isBlockedPair(UUID a, UUID b) {
        if (contactRepository == null) return false;
        return contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(a, b, com.eldanix.model.ContactStatus.BLOCKED)
            || contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(b, a, com.eldanix.model.ContactStatus.BLOCKED);
    }

    public Map<UUID, java.util.Date> getLastMessageDates(Collection<UUID> roomIds) {
        Map<UUID, java.util.Date> out = new HashMap<>();
        if (roomIds == null || roomIds.isEmpty()) return out;
        for (Object[] row : chatMessageRepository.countAndLatestByRoomIds(roomIds)) {
            // Rows that are short, or have a non-UUID id or a null date, are silently dropped.
            if (row.length >= 3 && row[0] instanceof UUID id && row[2] instanceof java.util.Date d) {
                out.put(id, d);
            }
        }
        return out;
    }

    public Map<UUID, LiveKitChatMessage> getLastMessages(Collection<UUID> roomIds) {
        Map<UUID, LiveKitChatMessage> out = new HashMap<>();
        if (roomIds == null || roomIds.isEmpty()) {
            return out;
        }
        for (LiveKitChatMessage m : chatMessageRepository.findLatestByRoomIds(roomIds)) {
            if (m == null || m.getRoomId() == null) {
                continue;
            }
            // If several messages arrive for one room, the one with the greater id string is kept.
            // On a tie the earlier one stays.
            out.merge(m.getRoomId(), m, (a, b) ->
                String.valueOf(a.getId()).compareTo(String.valueOf(b.getId())) >= 0 ? a : b);
        }
        return out;
    }

    public String getLivekitUrl() {
        return config.getLivekitUrl();
    }

    public String getLivekitPublicUrl() {
        return config.getLivekitPublicUrl();
    }

    public String createToken(String roomName, String identity, String displayName, boolean canPublish, boolean canSubscribe, String metadata) {
        // Default TTL is 6 * 60 * 60 = 21,600 seconds.
        return createToken(roomName, identity, displayName, canPublish, canSubscribe, metadata, 6 * 60 * 60);
    }

    public String createToken(String roomName, String identity, String displayName, boolean canPublish, boolean canSubscribe, String metadata, int ttlSeconds) {
        return createToken(roomName, identity, displayName, canPublish, canSubscribe, metadata, ttlSeconds, List.of());
    }

    // An empty allowedSources adds no CanPublishSources grant; a non-empty
    // list restricts publishing to the listed sources.
    public String createToken(String roomName, String identity, String displayName, boolean canPublish, boolean canSubscribe, String metadata, int ttlSeconds, List<String> allowedSources) {
        // A new token is signed on every call with the configured API key and secret.
        AccessToken token = new AccessToken(config.getLivekitApiKey(), config.getLivekitApiSecret());
        token.setIdentity(identity);
        token.setName(displayName);
        if (metadata != null) {
            token.setMetadata(metadata);
        }
        token.setTtl(ttlSeconds);
        // canUpdateOwnMetadata lets any participant edit their own metadata
        // at runtime regardless of the canPublish grant.
        token.addGrants(
            new RoomJoin(true),
            new RoomName(roomName),
            new CanPublish(canPublish),
            new CanSubscribe(canSubscribe),
            new CanUpdateOwnMetadata(true));
        // Both a null and an empty list leave the source grant off.
        if (allowedSources != null && !allowedSources.isEmpty()) {
            token.addGrants(new CanPublishSources(allowedSources));
        }
        return token.toJwt();
    }

    private static final String SLUG_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** Deletes the LiveKit room by name; failures are only logged. */
    public void closeLivekitRoomByName(String roomName) {
        // Does nothing for a blank name or when LiveKit is not configured, so no client is built
        // in those cases.
        if (roomName == null || roomName.isBlank() || !config.isLivekitConfigured()) {
            return;
        }
        try {
            // An HTTP error status comes back as a response code, not an exception. Only the log
            // line shows it.
            var resp = getRoomClient().deleteRoom(roomName).execute();
            loggingService.logInfo("[livekit] closeLivekitRoomByName name=" + roomName + " http=" + resp.code());
        } catch (Exception e) {
            loggingService.logInfo("[livekit] closeLivekitRoomByName name=" + roomName + " error=" + e.getMessage());
        }
    }

    private io.livekit.server.RoomServiceClient getRoomClient() {
        String currentUrl = config.getLivekitHttpUrl();
        // Double-checked locking over volatile fields. The URL is compared on every call, so a
        // config change rebuilds the client on the next use.
        if (cachedRoomClient == null || !currentUrl.equals(cachedLivekitUrl)) {
            synchronized (this) {
                if (cachedRoomClient == null || !currentUrl.equals(cachedLivekitUrl)) {
                    cachedRoomClient = io.livekit.server.RoomServiceClient.Companion.createClient(
                        currentUrl, config.getLivekitApiKey(), config.getLivekitApiSecret());
                    cachedLivekitUrl = currentUrl;
                    // URL changed — invalidate the Egress client too so it picks up the new host.
                    cachedEgressClient = null;
                }
            }
        }
        return cachedRoomClient;
    }

    // Retrofit-backed EgressService, rebuilt when the base URL changes.
    private io.livekit.server.EgressService getEgressService() {
        String baseUrl = config.getLivekitHttpUrl();
        String normalized = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        if (cachedEgressService == null || !normalized.equals(cachedEgressServiceUrl)) {
            synchronized (this) {
                if (cachedEgressService == null || !normalized.equals(cachedEgressServiceUrl)) {
                    cachedEgressService = (io.livekit.server.EgressService) new retrofit2.Retrofit.Builder()
                        .baseUrl(normalized)
                        .addConverterFactory(retrofit2.converter.protobuf.ProtoConverterFactory.create())
                        .build()
                        .create(io.livekit.server.EgressService.class);
                    cachedEgressServiceUrl = normalized;
                }
            }
        }
        return cachedEgressService;
    }

    private String egressAuthHeader() {
        AccessToken token = new AccessToken(config.getLivekitApiKey(), config.getLivekitApiSecret());
        // 600 s = 10 minutes. A fresh token carrying only the RoomRecord grant is minted for each
        // header.
        token.setTtl(EGRESS_TOKEN_TTL_SECONDS);
        token.addGrants(new RoomRecord(true));
        return "Bearer " + token.toJwt();
    }

    /**
     * Built once from the URL current at first use, and rebuilt only after getRoomClient clears
     * it.
     */
    private io.livekit.server.EgressServiceClient getEgressClient() {
        if (cachedEgressClient == null) {
            synchronized (this) {
                if (cachedEgressClient == null) {
                    cachedEgressClient = io.livekit.server.EgressServiceClient.Companion.createClient(
                        config.getLivekitHttpUrl(), config.getLivekitApiKey(), config.getLivekitApiSecret());
                }
            }
        }
        return cachedEgressClient;
    }

    /**
     * The transaction comes from this overload's proxy. Calls made through this from inside the
     * class bypass the proxy, and the eight-argument overload declares no transaction of its own.
     */
    @Transactional
    public LiveKitRoom createRoom(UUID workspaceId, String name, UUID createdBy, UUID linkedItemId,
        String linkedItemType, Integer maxParticipants, Integer emptyTimeoutSec) {
        // Defaults the room type to GROUP.
        return createRoom(workspaceId, name, createdBy, linkedItemId, linkedItemType, maxParticipants, emptyTimeoutSec,
            LiveKitRoomType.GROUP);
    }

    public LiveKitRoom createRoom(UUID workspaceId, String name, UUID createdBy, UUID linkedItemId,
        String linkedItemType, Integer maxParticipants, Integer emptyTimeoutSec, LiveKitRoomType type) {
        // Defaults the call mode to STANDARD.
        return createRoom(workspaceId, name, createdBy, linkedItemId, linkedItemType, maxParticipants, emptyTimeoutSec,
            type, LiveKitCallMode.STANDARD);
    }

}
