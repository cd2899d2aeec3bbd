/*
 * Serves calls and chat on a LiveKit server: it creates DM, self, group and invite rooms in
 * LiveKit and as rows, signs join tokens, and runs guest lobbies whose join requests end ACCEPTED,
 * REJECTED, CANCELLED or EXPIRED. Call sessions open on first join and close after a one-minute
 * leave grace. Webhooks and periodic reconciliation keep room, participant and recording rows in
 * step with LiveKit, and recordings run through egress with sweeps for lost outcomes. Events go
 * per user over LiveKitEventBus or per workspace over LiveKitSseFanoutService, while in-memory
 * caches hold clients, participant lists and live counts.
 */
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
import com.eldanix.channels.ChannelRoomRepository;
import com.eldanix.confidentiality.ConfidentialityService;
import com.eldanix.device.ClientKind;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.ChannelJoinRequest;
import com.eldanix.model.Folder;
import com.eldanix.model.GroupInvitation;
import com.eldanix.model.GroupInvitationStatus;
import com.eldanix.model.GroupMember;
import com.eldanix.model.GroupMemberRole;
import com.eldanix.model.GroupMembershipSource;
import com.eldanix.model.JoinRequestStatus;
import com.eldanix.model.LiveKitParticipantEvent;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoomPublishBan;
import com.eldanix.model.LiveKitRoomSpeaker;
import com.eldanix.model.MessageReaction;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.model.calendar.CalendarEvent;
import com.eldanix.network.channel.NetworkChannelMemberRepository;
import com.eldanix.recordingpolicy.RecordingPolicy;
import com.eldanix.recordingpolicy.RoomRecordingPolicy;
import com.eldanix.recordingpolicy.RoomRecordingPolicyRepository;
import com.eldanix.repository.CalendarEventInviteeRepository;
import com.eldanix.repository.CalendarEventRepository;
import com.eldanix.repository.GroupInvitationRepository;
import com.eldanix.repository.GroupMemberRepository;
import com.eldanix.talks.TalksRoleLog;
import com.eldanix.talks.TalksRoleLogRepository;
import com.eldanix.util.UserAvatarUrl;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.livekit.server.EgressServiceClient;
import io.livekit.server.EncodedOutputs;
import io.livekit.server.RoomServiceClient;
import io.livekit.server.WebhookReceiver;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import livekit.LivekitEgress.EgressInfo;
import livekit.LivekitEgress.FileInfo;
import livekit.LivekitEgress;
import livekit.LivekitModels.ParticipantInfo;
import livekit.LivekitModels.TrackInfo;
import livekit.LivekitModels.TrackSource;
import livekit.LivekitWebhook;
import lombok.RequiredArgsConstructor;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import retrofit2.Response;

/**
 * Registered as a Spring service in every profile except desktop. Its collaborators are split
 * between constructor-injected repositories and optional setter- or field-injected beans; the
 * optional ones are guarded by null checks where they are used, so a missing optional bean
 * generally turns its feature off rather than failing startup.
 */
@Service
@Profile("!desktop")
public class LiveKitService {
    /**
     * Pairs an ended call session with the group room it belongs to;
     * listRecentGroupCallSessionsForUser returns these so a caller needs no second room lookup.
     */
    public record ChannelCallLogEntry(LiveKitCallSession session, LiveKitRoom room) {}

    /**
     * Statuses of a primary recording that still occupies the room. Both spellings appear because
     * rows are written with locally chosen words such as STARTING and ENDING and also with
     * LiveKit's enum names such as EGRESS_ACTIVE taken from EgressInfo.getStatus().name().
     * findActivePrimaryRecording queries by this set and blocksNewRecording tests membership after
     * upper-casing.
     */
    private static final Set<String> ACTIVE_RECORDING_STATUSES = Set.of(
        "STARTING",
        "ACTIVE",
        "ENDING",
        "EGRESS_STARTING",
        "EGRESS_ACTIVE",
        "EGRESS_ENDING");
    /**
     * Subset of the active statuses that means a stop was requested. blocksNewRecording lets such
     * a row block a new recording only for ENDING_GRACE_MS after its endedAt, and
     * findRunningPrimaryRecording excludes it entirely.
     */
    private static final Set<String> ENDING_RECORDING_STATUSES = Set.of("ENDING", "EGRESS_ENDING");
    private static final String LIVEKIT_EGRESS_ID_PREFIX = "EG_";
    private static final String RECORDING_EGRESS_MODE_PARTICIPANT = "participant";
    private static final String RECORDING_EGRESS_MODE_ROOM_COMPOSITE = "room-composite";
    /**
     * How long a LiveAudienceSnapshot is reused per room and host pair before
     * getLiveAudienceSnapshot asks LiveKit again.
     */
    private static final long LIVE_AUDIENCE_CACHE_TTL_MS = 2_000L;
    /**
     * Wait between the retries of a delayed room-composite auto-start that found no published
     * media track yet.
     */
    private static final long ROOM_COMPOSITE_TRACK_READY_RETRY_MS = 15_000L;
    // 12 retries at 15s = up to ~3min before giving up on verifying tracks.
    private static final int ROOM_COMPOSITE_TRACK_READY_RETRIES = 12;
    // 4 retries at 15s (~1min).
    private static final int ROOM_COMPOSITE_TRACK_PUBLISHED_READY_RETRIES = 4;
    /**
     * Delays after a recording start at which the per-track audio sweep runs again, so microphones
     * published after the first sweep still get their own egress.
     */
    private static final long[] PARTICIPANT_AUDIO_SWEEP_FOLLOWUP_DELAYS_MS = {5_000L, 15_000L};
    /**
     * Delays after stopRecording at which reconcileStoppedRoomEgress asks LiveKit for the egress's
     * final state, covering an egress_ended webhook that never arrives: three checks at 2, 5 and
     * 15 seconds.
     */
    private static final long[] ROOM_EGRESS_STOP_RECONCILE_DELAYS_MS = {2_000L, 5_000L, 15_000L};
    /**
     * Statuses whose recordings repairIncompleteRecordingArtifacts revisits; it reuses the shared
     * terminal set from RecordingStatuses.
     */
    private static final Set<String> REPAIRABLE_RECORDING_ARTIFACT_STATUSES = RecordingStatuses.TERMINAL;

    /**
     * A name-based UUID, so it is the same value on every start. It serves as the device id for
     * items this service creates on behalf of users and as the last-resort startedBy of an
     * auto-started recording when neither a participant nor a room creator is known.
     */
    private static final UUID LIVEKIT_SYSTEM_DEVICE_ID = UUID.nameUUIDFromBytes("layers-livekit-system".getBytes(StandardCharsets.UTF_8));

    /**
     * Counts produced by summarizeLiveAudience: visible participants, those who are not the host,
     * and those allowed to publish.
     */
    public record LiveAudienceSnapshot(int participantCount, int viewerCount, int speakerCount) {
    }

    /**
     * Cache slot pairing a snapshot with the millisecond time it was fetched.
     */
    private record LiveAudienceCacheEntry(long capturedAtMs, LiveAudienceSnapshot snapshot) {
    }

    /**
     * Keyed by trimmed room name, a NUL character, then the trimmed host identity, so the same
     * room viewed with different hosts gets separate entries. Entries are overwritten, never
     * removed.
     */
    private final Map<String, LiveAudienceCacheEntry> liveAudienceCache = new ConcurrentHashMap<>();

    // Cache of participant lists with a 1-second TTL
    private static final long PARTICIPANTS_CACHE_TTL_MS = 1_000L;

    /**
     * A participant list as LiveKit returned it, stamped with the fetch time in milliseconds.
     */
    private record ParticipantsCacheEntry(long capturedAtMs, List<LivekitModels.ParticipantInfo> participants) {
    }

    /**
     * Keyed by LiveKit room name. Webhook events that change a room's membership or tracks evict
     * its entry through forgetParticipants, and listLiveParticipants refills it on the next read.
     */
    private final Map<String, ParticipantsCacheEntry> participantsCache = new ConcurrentHashMap<>();

    /**
     * One monitor object per room while an auto-start is in progress. startAutoRecordingNow
     * creates it with computeIfAbsent and removes it in a finally block, so the map only holds
     * rooms with a start underway.
     */
    private final Map<UUID, Object> recordingStartLocks = new ConcurrentHashMap<>();
    /**
     * Set while repairIncompleteRecordingArtifacts runs; a scheduled run that finds it set returns
     * at once instead of overlapping the previous one.
     */
    private final AtomicBoolean recordingArtifactRepairRunning = new AtomicBoolean(false);

    /**
     * Source of the LiveKit URLs, API key and secrets, S3 settings and feature switches read
     * throughout the service.
     */
    private final ExternalConfig config;
    /**
     * Optional; when absent avatarLinkBaseUrl falls back to the frontend URL resolved by
     * ExternalConfig.
     */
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
    /**
     * Set through setMeetingArtifactsService when such a bean exists. While null, completed
     * recordings are not turned into artifacts and the repair job does nothing.
     */
    private MeetingArtifactsService meetingArtifactsService;
    /**
     * Optional store of per-track audio egresses; every participant-audio path returns early while
     * it is null.
     */
    @Autowired(required = false) private LiveKitParticipantRecordingRepository participantRecordingRepository;
    /**
     * Optional; when present, a completed per-track egress that has a file is passed to it for
     * transcription.
     */
    @Autowired(required = false) private LiveKitParticipantRecordingProcessor participantRecordingProcessor;
    /**
     * Optional; startRecording hands it each saved recording together with its room.
     */
    @Autowired(required = false) private MeetingAiProcessingService aiProcessingService;

    /**
     * Optional; without it no DM pair counts as blocked.
     */
    @Autowired(required = false) private com.eldanix.repository.ContactRepository contactRepository;
    @Autowired(required = false) private com.eldanix.repository.CalendarEventRepository calendarEventRepository;
    @Autowired(required = false) private com.eldanix.repository.CalendarEventInviteeRepository calendarEventInviteeRepository;
    /**
     * Twelve hours in milliseconds: an invite's calendar event still counts as upcoming until this
     * long after its end.
     */
    private static final long CALENDAR_ROOM_GRACE_MS = 12L * 60 * 60 * 1000;
    /**
     * Optional; while it is null group membership checks return false, group listings are empty
     * and createGroup refuses to run.
     */
    @Autowired(required = false) private com.eldanix.repository.GroupMemberRepository groupMemberRepository;
    @Autowired(required = false) private com.eldanix.repository.GroupInvitationRepository groupInvitationRepository;
    /**
     * Optional bridge that copies group role changes onto the backing folder's access rules;
     * mirrorGrant and mirrorRevoke do nothing while it is null.
     */
    @Autowired(required = false) private LegacyChannelAclMirror legacyChannelAclMirror;
    /**
     * Optional audit store for role changes, written by logRole.
     */
    @Autowired(required = false) private com.eldanix.talks.TalksRoleLogRepository roleLog;
    @Autowired(required = false) private com.eldanix.network.channel.NetworkChannelMemberRepository networkChannelMemberRepository;
    /**
     * Optional co-speaker roster. Without it, in a call mode that restricts publishing only the
     * room's hosts may publish, and speaker grants return null.
     */
    @Autowired(required = false) private LiveKitRoomSpeakerRepository roomSpeakerRepository;
    /**
     * Optional mic and camera ban store; without it no user is ever banned and restrictPublishing
     * returns false.
     */
    @Autowired(required = false) private LiveKitRoomPublishBanRepository roomPublishBanRepository;
    /**
     * Optional; without it auto-starts run immediately and no follow-up sweep, track-ready retry
     * or stop reconciliation is scheduled.
     */
    @Autowired(required = false) private TaskScheduler taskScheduler;
    /**
     * Optional; setWorkspaceRosterEnabled throws a contract exception while it is null.
     */
    @Autowired(required = false) private com.eldanix.service.WorkspaceGroupRosterService workspaceGroupRosterService;
    /**
     * Private Jackson mapper used for token metadata, call event bodies, metadata parsing and the
     * JSON arrays stored in the mentions and attachment columns.
     */
    private final com.fasterxml.jackson.databind.ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();

    /**
     * Lifetime of the bearer token minted per request by egressAuthHeader for the hand-built
     * egress request.
     */
    private static final long EGRESS_TOKEN_TTL_SECONDS = 600;
    /**
     * Local directory prefix for egress files when S3 upload is off; blank means the general file
     * storage location from ExternalConfig is used.
     */
    @Value("${livekit.recording.file-output-location:}")
    private String recordingFileOutputLocation;
    /**
     * Passed to room-composite egress; true records audio only.
     */
    @Value("${livekit.recording.audio-only:true}")
    private boolean recordingAudioOnly = true;
    /**
     * Base URL of a custom egress web template; blank keeps LiveKit's grid layout. templateUrlFor
     * appends the room title to it.
     */
    @Value("${livekit.recording.template-url:}")
    private String recordingTemplateUrl;
    /**
     * Either participant or room-composite after normalizeRecordingEgressMode; any other text is
     * treated as room-composite.
     */
    @Value("${livekit.recording.egress-mode:room-composite}")
    private String recordingEgressMode = RECORDING_EGRESS_MODE_ROOM_COMPOSITE;
    /**
     * Master switch for one audio egress per microphone track alongside the primary recording; off
     * by default.
     */
    @Value("${livekit.recording.participant-audio.enabled:false}")
    private boolean participantAudioRecordingEnabled;
    /**
     * Base delay before a room-composite auto-start; roomCompositeAutoStartDelayMs derives the
     * actual delay per trigger, and zero or less disables delaying.
     */
    @Value("${livekit.recording.auto-start.delay-ms:10000}")
    private long recordingAutoStartDelayMs = 10_000L;
    /**
     * Switch for the scheduled repair of recordings that have a file but no artifact.
     */
    @Value("${livekit.recording.artifact-repair.enabled:true}")
    private boolean recordingArtifactRepairEnabled = true;

    /**
     * Presence service consulted for device hiding; null means no device is ever hidden.
     */
    private LastSeenService lastSeenService;

    /**
     * Setter injection runs after the constructor, so eventBus is already assigned here. The same
     * hidesDevice check is handed to the event bus so its events hide a device exactly when this
     * service's tokens and messages do.
     */
    @Autowired(required = false)
    void setLastSeenService(LastSeenService lastSeenService) {
        this.lastSeenService = lastSeenService;
        if (lastSeenService != null) {
            eventBus.setDeviceHiddenGate(lastSeenService::hidesDevice);
        }
    }

    /**
     * True when the user's device must be hidden from peers. Fails closed
     * on any error.
     */
    private boolean deviceHidden(UUID userId) {
        // Without a presence service or a user there is nothing to hide, so the device is shown;
        // only a thrown lookup hides it.
        if (lastSeenService == null || userId == null) return false;
        try {
            return lastSeenService.hidesDevice(userId);
        } catch (RuntimeException e) {
            return true;
        }
    }
    /**
     * Cached LiveKit room client, rebuilt by getRoomClient when the configured HTTP URL changes.
     * The volatile fields let the unsynchronized first check of the double-checked locking see a
     * fully built client.
     */
    private volatile io.livekit.server.RoomServiceClient cachedRoomClient;
    @Autowired(required = false) private com.eldanix.service.ScreenShareSegmentService screenShareSegmentService;
    @Autowired(required = false) private com.eldanix.service.CameraOnSegmentService cameraOnSegmentService;
    /**
     * Cleared by getRoomClient on a URL change so the next getEgressClient call builds against the
     * new host.
     */
    private volatile io.livekit.server.EgressServiceClient cachedEgressClient;
    /**
     * Retrofit egress service, rebuilt together with cachedEgressServiceUrl whenever the
     * normalized base URL changes.
     */
    private volatile io.livekit.server.EgressService cachedEgressService;
    private volatile String cachedEgressServiceUrl;
    /**
     * URL the cached room client was built against; compared to the current configuration on every
     * getRoomClient call.
     */
    private volatile String cachedLivekitUrl;

    /**
     * Besides storing its dependencies, the constructor registers three callbacks on the event
     * bus: a resolver for a user's DM counterparties, a moderation check by room id and a check of
     * who may receive a room's events. All three are method references to this service, so the bus
     * calls back into these methods for those decisions.
     */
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
        this.eventBus.setDmCounterpartyResolver(this::getDmCounterpartyIds);
        // Moderation gate: resolves the room by id and checks moderation rights.
        this.eventBus.setModerationGate(this::canModerateRoomById);
        // Room access gate: who may receive a room's events.
        this.eventBus.setRoomAccessGate(this::canReceiveRoomChat);
    }

    /**
     * Looks the room up and delegates to canModerateRoom. Missing ids or a missing room give
     * false, and a failing lookup is logged and also gives false, so moderation is denied whenever
     * it cannot be checked.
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

    /**
     * Optional setter injection; the field stays null when no such bean exists.
     */
    @Autowired(required = false)
    public void setMeetingArtifactsService(MeetingArtifactsService meetingArtifactsService) {
        this.meetingArtifactsService = meetingArtifactsService;
    }

    /**
     * Usable only when LiveKit is configured and the health probe reports the server reachable;
     * isConfigured below checks configuration alone.
     */
    public boolean isAvailable() {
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
        // Each row from countAndLatestByRoomIds is [roomId, count, latest creation Date]; a null
        // date becomes 0. Rooms with no messages are absent, so a missing key means no row came
        // back for that room.
        Map<UUID, long[]> result = new HashMap<>();
        if (roomIds == null || roomIds.isEmpty()) {
            return result;
        }
        List<Object[]> rows = chatMessageRepository.countAndLatestByRoomIds(roomIds);
        for (Object[] row : rows) {
            UUID roomId = (UUID) row[0];
            long count = ((Number) row[1]).longValue();
            long latestTs = row[2] != null ? ((Date) row[2]).getTime() : 0L;
            result.put(roomId, new long[]{count, latestTs});
        }
        return result;
    }

    /** Messages in the room that carry attachments. */
    public List<LiveKitChatMessage> findMessagesWithAttachments(UUID roomId, int limit) {
        // PageRequest.of requires a page size of at least one, so a zero or negative limit throws.
        return chatMessageRepository.findByRoomIdWithAttachments(roomId, PageRequest.of(0, limit));
    }

    /** Escapes LIKE wildcards in the query before searching the room's messages. */
    public List<LiveKitChatMessage> searchMessages(UUID roomId, String query, int limit) {
        // Backslash is escaped first so the backslashes added for percent and underscore are not
        // doubled again. Example: 50%_off becomes 50\%\_off, which the repository query then
        // matches literally.
        String escaped = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return chatMessageRepository.searchByRoomIdAndMessage(roomId, escaped, PageRequest.of(0, limit));
    }

    /**
     * The other participants of the user's DM rooms, skipping blocked pairs.
     */
    public List<UUID> getDmCounterpartyIds(UUID userId) {
        // One query returns every non-deleted DM room that contains the user; the counterparty is
        // the pair member who is not the user.
        List<LiveKitRoom> dms = roomRepository.findByTypeAndUserInPairAndDeletedFalse(
            LiveKitRoomType.DM, userId);
        List<UUID> counterparties = new ArrayList<>();
        for (LiveKitRoom dm : dms) {
            // Takes A when A is someone else, otherwise B when B is someone else; a row pairing
            // the user with themselves yields null and is skipped.
            UUID other = (dm.getDmUserA() != null && !dm.getDmUserA().equals(userId))
                ? dm.getDmUserA()
                : (dm.getDmUserB() != null && !dm.getDmUserB().equals(userId) ? dm.getDmUserB() : null);
            if (other == null) continue;
            // Blocking in either direction hides the counterparty.
            if (isBlockedPair(userId, other)) continue;
            counterparties.add(other);
        }
        return counterparties;
    }

    /**
     * Two existence checks, one per direction, for a BLOCKED contact that is not deleted; without
     * a contact repository nobody is blocked.
     */
    private boolean isBlockedPair(UUID a, UUID b) {
        if (contactRepository == null) return false;
        return contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(a, b, com.eldanix.model.ContactStatus.BLOCKED)
            || contactRepository.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(b, a, com.eldanix.model.ContactStatus.BLOCKED);
    }

    /**
     * Reuses the count query and keeps only the date column. The pattern matches skip short rows
     * and rows whose date is null, so such rooms are missing from the result.
     */
    public Map<UUID, java.util.Date> getLastMessageDates(Collection<UUID> roomIds) {
        Map<UUID, java.util.Date> out = new HashMap<>();
        if (roomIds == null || roomIds.isEmpty()) return out;
        for (Object[] row : chatMessageRepository.countAndLatestByRoomIds(roomIds)) {
            if (row.length >= 3 && row[0] instanceof UUID id && row[2] instanceof java.util.Date d) {
                out.put(id, d);
            }
        }
        return out;
    }

    /**
     * If findLatestByRoomIds returns several messages for one room, merge keeps the one whose id
     * string sorts higher, so the choice does not depend on row order.
     */
    public Map<UUID, LiveKitChatMessage> getLastMessages(Collection<UUID> roomIds) {
        Map<UUID, LiveKitChatMessage> out = new HashMap<>();
        if (roomIds == null || roomIds.isEmpty()) {
            return out;
        }
        for (LiveKitChatMessage m : chatMessageRepository.findLatestByRoomIds(roomIds)) {
            if (m == null || m.getRoomId() == null) {
                continue;
            }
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

    /**
     * Default lifetime of six hours (21,600 seconds).
     */
    public String createToken(String roomName, String identity, String displayName, boolean canPublish, boolean canSubscribe, String metadata) {
        return createToken(roomName, identity, displayName, canPublish, canSubscribe, metadata, 6 * 60 * 60);
    }

    /**
     * No source restriction: the empty list adds no CanPublishSources grant.
     */
    public String createToken(String roomName, String identity, String displayName, boolean canPublish, boolean canSubscribe, String metadata, int ttlSeconds) {
        return createToken(roomName, identity, displayName, canPublish, canSubscribe, metadata, ttlSeconds, List.of());
    }

    // An empty allowedSources adds no CanPublishSources grant; a non-empty
    // list restricts publishing to the listed sources.
    public String createToken(String roomName, String identity, String displayName, boolean canPublish, boolean canSubscribe, String metadata, int ttlSeconds, List<String> allowedSources) {
        // Signed with the API key and secret so LiveKit can verify it; identity and name are what
        // other participants see.
        AccessToken token = new AccessToken(config.getLivekitApiKey(), config.getLivekitApiSecret());
        token.setIdentity(identity);
        token.setName(displayName);
        if (metadata != null) {
            token.setMetadata(metadata);
        }
        // The library takes the lifetime in milliseconds.
        token.setTtl(ttlSeconds * 1000L);
        // canUpdateOwnMetadata lets any participant edit their own metadata
        // at runtime regardless of the canPublish grant.
        token.addGrants(
            new RoomJoin(true),
            new RoomName(roomName),
            new CanPublish(canPublish),
            new CanSubscribe(canSubscribe),
            new CanUpdateOwnMetadata(true));
        if (allowedSources != null && !allowedSources.isEmpty()) {
            token.addGrants(new CanPublishSources(allowedSources));
        }
        // Serializes and signs the grants into the JWT string handed to the client.
        return token.toJwt();
    }

    private static final String SLUG_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** Deletes the LiveKit room by name; failures are only logged. */
    public void closeLivekitRoomByName(String roomName) {
        // Nothing to close without a name or without LiveKit configured. The response code is only
        // logged, so a failed delete is not reported to the caller.
        if (roomName == null || roomName.isBlank() || !config.isLivekitConfigured()) {
            return;
        }
        try {
            var resp = getRoomClient().deleteRoom(roomName).execute();
            loggingService.logInfo("[livekit] closeLivekitRoomByName name=" + roomName + " http=" + resp.code());
        } catch (Exception e) {
            loggingService.logInfo("[livekit] closeLivekitRoomByName name=" + roomName + " error=" + e.getMessage());
        }
    }

    /**
     * Double-checked locking on this: the outer check avoids the lock on the common path, the
     * inner one stops two threads both building a client after a URL change.
     */
    private io.livekit.server.RoomServiceClient getRoomClient() {
        String currentUrl = config.getLivekitHttpUrl();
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
        // Retrofit needs a base URL ending in a slash, so one is appended; the normalized form is
        // also the cache key.
        String baseUrl = config.getLivekitHttpUrl();
        String normalized = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        if (cachedEgressService == null || !normalized.equals(cachedEgressServiceUrl)) {
            synchronized (this) {
                if (cachedEgressService == null || !normalized.equals(cachedEgressServiceUrl)) {
                    cachedEgressService = new retrofit2.Retrofit.Builder()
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

    /**
     * Mints a new token on every call, valid for ten minutes and granting only roomRecord, and
     * formats it as an HTTP Bearer header for the hand-built egress request.
     */
    private String egressAuthHeader() {
        AccessToken token = new AccessToken(config.getLivekitApiKey(), config.getLivekitApiSecret());
        token.setTtl(EGRESS_TOKEN_TTL_SECONDS * 1000L);
        token.addGrants(new RoomRecord(true));
        return "Bearer " + token.toJwt();
    }

    /**
     * Built lazily and only reset by getRoomClient, so a URL change reaches this client only after
     * the room client has noticed it.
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

    @Transactional
    public LiveKitRoom createRoom(UUID workspaceId, String name, UUID createdBy, UUID linkedItemId,
        String linkedItemType, Integer maxParticipants, Integer emptyTimeoutSec) {
        return createRoom(workspaceId, name, createdBy, linkedItemId, linkedItemType, maxParticipants, emptyTimeoutSec,
            LiveKitRoomType.GROUP);
    }

    /**
     * Defaults the call mode to STANDARD.
     */
    public LiveKitRoom createRoom(UUID workspaceId, String name, UUID createdBy, UUID linkedItemId,
        String linkedItemType, Integer maxParticipants, Integer emptyTimeoutSec, LiveKitRoomType type) {
        return createRoom(workspaceId, name, createdBy, linkedItemId, linkedItemType, maxParticipants, emptyTimeoutSec,
            type, LiveKitCallMode.STANDARD);
    }

    public LiveKitRoom createRoom(UUID workspaceId, String name, UUID createdBy,
                                  UUID linkedItemId, String linkedItemType,
                                  Integer maxParticipants, Integer emptyTimeoutSec,
                                  LiveKitRoomType type, LiveKitCallMode callMode) {
        // Example: a workspace id starting 1a2b3c4d and a random UUID starting 9f8e7d6c give
        // ws_1a2b3c4d_9f8e7d6c. Eight random hex characters distinguish rooms of one workspace.
        String livekitRoomName = "ws_" + workspaceId.toString().substring(0, 8)
                + "_" + UUID.randomUUID().toString().substring(0, 8);

        try {
            RoomServiceClient client = getRoomClient();
            // The LiveKit room is created first; a refusal or IO error throws before any row is
            // saved, so this path never stores a room without its LiveKit counterpart. Defaults
            // are a 600 second empty timeout and 100 participants, the same values stored on the
            // row.
            Response<LivekitModels.Room> response = client.createRoom(
                    livekitRoomName,
                    emptyTimeoutSec != null ? emptyTimeoutSec : 600,
                    maxParticipants != null ? maxParticipants : 100
            ).execute();
            if (!response.isSuccessful()) {
                throw new RuntimeException("LiveKit createRoom failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            throw new RuntimeException("LiveKit createRoom IO error", e);
        }

        Date now = new Date();
        // The row starts active with the chosen type (GROUP when null) and the call mode
        // normalized by orStandard.
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .workspaceId(workspaceId)
                .name(name)
                .type(type != null ? type : LiveKitRoomType.GROUP)
                .callMode(LiveKitCallMode.orStandard(callMode))
                .livekitRoomName(livekitRoomName)
                .linkedItemId(linkedItemId)
                .linkedItemType(linkedItemType)
                .createdBy(createdBy)
                .maxParticipants(maxParticipants != null ? maxParticipants : 100)
                .emptyTimeoutSec(emptyTimeoutSec != null ? emptyTimeoutSec : 600)
                .active(true)
                .createdAt(now)
                .updatedAt(now)
                .build();

        return roomRepository.save(room);
    }

    /**
     * activeOnly narrows to rows flagged active; deleted rows are excluded either way.
     */
    public List<LiveKitRoom> listRooms(UUID workspaceId, boolean activeOnly) {
        return activeOnly
                ? roomRepository.findByWorkspaceIdAndActiveTrueAndDeletedFalse(workspaceId)
                : roomRepository.findByWorkspaceIdAndDeletedFalse(workspaceId);
    }

    // ============================================================
    // Invite call links
    // ============================================================

    private static final SecureRandom SLUG_RANDOM = new SecureRandom();

    /**
     * Grace window: a scheduled invite's link expires this long after {@code end}.
     */
    static final long SCHEDULED_INVITE_GRACE_MS = 24L * 60 * 60 * 1000;

    /** A schedule must start no more than one year ahead. */
    static final long SCHEDULED_INVITE_MAX_AHEAD_MS = 366L * 24 * 60 * 60 * 1000;

    /** A single schedule must not exceed 24h. */
    static final long SCHEDULED_INVITE_MAX_DURATION_MS = 24L * 60 * 60 * 1000;

    /** Error code: the invite's call is over. */
    public static final String CALL_ENDED = "CALL_ENDED";

    /** Error code for a revoked invite. */
    public static final String INVITE_REVOKED = "INVITE_REVOKED";

    /**
     * Draws each character uniformly from 62 letters and digits with SecureRandom; sixteen
     * characters give about 95 bits of randomness.
     */
    private static String generateSlug(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                    .charAt(SLUG_RANDOM.nextInt("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                    .length())));
        }
        return sb.toString();
    }

    /** Length of a public-link slug. */
    private static final int PUBLIC_SLUG_LENGTH = 16;

    /** Retry ceiling for public-slug minting. */
    private static final int PUBLIC_SLUG_RETRIES = 5;

    /**
     * Five minutes: how long a new or re-armed join request waits before it expires.
     */
    public static final long JOIN_REQUEST_TTL_MS = 5L * 60 * 1000;

    /**
     * One hour: the cap extendWhileGuestWaits puts on a request's expiry, counted from its
     * creation.
     */
    public static final long JOIN_REQUEST_MAX_WAIT_MS = 60L * 60 * 1000;

    /**
     * Four minutes: a waiting request is extended only once this much time or less remains.
     */
    static final long JOIN_REQUEST_EXTEND_WHEN_LEFT_MS = 4L * 60 * 1000;

    /**
     * One hour: settled requests older than this are removed by pruneSettledJoinRequests.
     */
    public static final long JOIN_REQUEST_RETENTION_MS = 60L * 60 * 1000;

    /**
     * Display names typed into the lobby are cut to 64 characters.
     */
    private static final int JOIN_REQUEST_DISPLAY_NAME_MAX = 64;

    /**
     * One minute: how long a call session stays open after the last signed-in participant left.
     */
    public static final long CALL_SESSION_GRACE_MS = 60_000L;

    /**
     * Invite rooms made here are live at once; unlike createScheduledInvite this path creates the
     * LiveKit room immediately, with a 600 second empty timeout and 50 participants.
     */
    @Transactional
    public LiveKitRoom createInvite(UUID workspaceId, UUID createdBy, Integer validForHours, String channelType) {
        // Generate a 16-char alphanumeric slug; retry up to 3 times on collision.
        String slug = null;
        // Each candidate is checked against existing invite slugs before use; three collisions in
        // a row abort the call.
        for (int attempt = 0; attempt < 3; attempt++) {
            String candidate = generateSlug(16);
            if (roomRepository.findByInviteSlug(candidate).isEmpty()) {
                slug = candidate;
                break;
            }
        }
        if (slug == null) {
            throw new RuntimeException("failed to generate unique invite slug after 3 retries");
        }

        // The LiveKit room name is derived from the slug, so a slug maps to exactly one LiveKit
        // room.
        String livekitRoomName = "invite_" + slug;

        // Create the LiveKit room.
        try {
            RoomServiceClient client = getRoomClient();
            Response<LivekitModels.Room> response = client.createRoom(livekitRoomName, 600, 50).execute();
            if (!response.isSuccessful()) {
                throw new RuntimeException("LiveKit createRoom failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            throw new RuntimeException("LiveKit createRoom IO error", e);
        }

        Date now = new Date();
        // validForHours is widened to long before multiplying. Example: 48 hours gives now plus
        // 172,800,000 ms; null, zero or negative leaves the invite without expiry.
        Date expiresAt = (validForHours != null && validForHours > 0)
                ? new Date(now.getTime() + validForHours * 3_600_000L)
                : null;

        // The display name uses the first eight slug characters; channel type defaults to VIDEO
        // and the room is not persistent.
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .type(LiveKitRoomType.INVITE)
                .workspaceId(workspaceId)
                .name("Invite " + slug.substring(0, 8))
                .channelType(channelType != null && !channelType.isBlank() ? channelType : "VIDEO")
                .livekitRoomName(livekitRoomName)
                .createdBy(createdBy)
                .inviteCreatedBy(createdBy)
                .inviteSlug(slug)
                .inviteExpiresAt(expiresAt)
                .persistent(false)
                .active(true)
                .emptyTimeoutSec(600)
                .maxParticipants(50)
                .createdAt(now)
                .updatedAt(now)
                .build();

        return roomRepository.save(room);
    }

    /**
     * A scheduled invite's time window: end after start, end not already in the past, duration ≤ 24h, and the start no more than a year out.
     */
    public static void validateSchedule(Date startsAt, Date endsAt, Date now) {
        // One condition, and any failure throws INVITE_SCHEDULE_INVALID. Boundaries: a window of
        // exactly 24 hours passes because only a longer one fails, and a start exactly 366 days
        // ahead passes too. Example: start 10:00 and end 10:00 fails because the end must be
        // strictly after the start.
        if (startsAt == null || endsAt == null || !endsAt.after(startsAt) || !endsAt.after(now)
                || endsAt.getTime() - startsAt.getTime() > SCHEDULED_INVITE_MAX_DURATION_MS
                || startsAt.getTime() - now.getTime() > SCHEDULED_INVITE_MAX_AHEAD_MS) {
            throw new IllegalArgumentException("INVITE_SCHEDULE_INVALID");
        }
    }

    /**
     * Create a scheduled invite: the room starts inactive, and the link expires a grace period
     * after the scheduled end.
     */
    @Transactional
    public LiveKitRoom createScheduledInvite(UUID workspaceId, UUID createdBy, String channelType, String title, Date startsAt, Date endsAt) {
        // The window is validated against one captured now, which is also stored as createdAt and
        // updatedAt.
        Date now = new Date();
        validateSchedule(startsAt, endsAt, now);

        String slug = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            String candidate = generateSlug(16);
            if (roomRepository.findByInviteSlug(candidate).isEmpty()) {
                slug = candidate;
                break;
            }
        }
        if (slug == null) {
            throw new RuntimeException("failed to generate unique invite slug after 3 retries");
        }

        // The title is trimmed and cut to 200 characters; a blank or missing title falls back to
        // Invite plus eight slug characters.
        String name = title != null && !title.isBlank()
                ? title.trim().substring(0, Math.min(title.trim().length(), 200))
                : "Invite " + slug.substring(0, 8);

        // No LiveKit room is created here and the row starts inactive; reopenInviteIfAllowed can
        // activate it and create the LiveKit room once the start time has passed. The link expires
        // 24 hours after the scheduled end.
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .type(LiveKitRoomType.INVITE)
                .workspaceId(workspaceId)
                .name(name)
                .channelType(channelType != null && !channelType.isBlank() ? channelType : "VIDEO")
                .livekitRoomName("invite_" + slug)
                .createdBy(createdBy)
                .inviteCreatedBy(createdBy)
                .inviteSlug(slug)
                .inviteStartsAt(startsAt)
                .inviteEndsAt(endsAt)
                .inviteExpiresAt(new Date(endsAt.getTime() + SCHEDULED_INVITE_GRACE_MS))
                .persistent(false)
                .active(false)
                .emptyTimeoutSec(600)
                .maxParticipants(50)
                .createdAt(now)
                .updatedAt(now)
                .build();

        return roomRepository.save(room);
    }

    /**
     * Checks run in order: an unknown or deleted slug gives INVITE_NOT_FOUND, an expiry at or
     * before now gives CALL_ENDED, and an inactive room that cannot be reopened also gives
     * CALL_ENDED. Reopening has side effects: it may recreate the LiveKit room and mark the row
     * active.
     */
    public LiveKitRoom resolveInvite(String slug) {
        LiveKitRoom room = roomRepository.findByInviteSlug(slug)
                .orElseThrow(() -> new RuntimeException("INVITE_NOT_FOUND"));
        if (room.isDeleted()) {
            throw new RuntimeException("INVITE_NOT_FOUND");
        }
        if (room.getInviteExpiresAt() != null && !room.getInviteExpiresAt().after(new Date())) {
            throw new RuntimeException(CALL_ENDED);
        }
        if (!room.isActive() && !reopenInviteIfAllowed(room)) {
            throw new RuntimeException(CALL_ENDED);
        }
        return room;
    }

    /**
     * Whether the invite link was revoked for this caller; moderators of the room are exempt.
     * An unknown slug yields false.
     */
    public boolean inviteRevokedFor(String slug, UUID userId) {
        // A blank or unknown slug, a deleted room or a link never revoked all read as not revoked.
        LiveKitRoom room = slug == null || slug.isBlank() ? null : roomRepository.findByInviteSlug(slug).orElse(null);
        if (room == null || room.isDeleted() || room.getInviteRevokedAt() == null) return false;
        return !canModerateRoom(userId, room);
    }

    /**
     * Mark an invite link revoked. Only a moderator of the room may do so.
     */
    @Transactional
    public LiveKitRoom revokeInvite(String slug, UUID userId) {
        // Only non-deleted INVITE rooms qualify; the moderator check follows before anything is
        // written.
        LiveKitRoom room = roomRepository.findByInviteSlug(slug)
                .filter(r -> !r.isDeleted() && r.getType() == LiveKitRoomType.INVITE)
                .orElseThrow(() -> new RuntimeException("INVITE_NOT_FOUND"));
        if (!canModerateRoom(userId, room)) {
            throw new RuntimeException("FORBIDDEN");
        }
        // The first revocation time is kept; repeating the call changes and writes nothing.
        if (room.getInviteRevokedAt() == null) {
            Date now = new Date();
            room.setInviteRevokedAt(now);
            room.setUpdatedAt(now);
            room = roomRepository.save(room);
        }
        return room;
    }

    /**
     * Whether an invite has a calendar event that is neither deleted nor cancelled and is recurring,
     * open-ended, or ended no more than 12 hours ago.
     */
    private boolean hasUpcomingCalendarEvent(LiveKitRoom room) {
        // Only INVITE rooms can have a calendar event here, and the calendar repository must be
        // present.
        if (calendarEventRepository == null || room.getType() != LiveKitRoomType.INVITE) {
            return false;
        }
        // Example: an event that ended 11 hours ago is still after the cutoff and counts; one that
        // ended 13 hours ago does not. Recurring and open-ended events count regardless of their
        // end.
        Date cutoff = new Date(System.currentTimeMillis() - CALENDAR_ROOM_GRACE_MS);
        return calendarEventRepository.findByRoomId(room.getId()).stream()
                .anyMatch(event -> event.getDeletedAt() == null
                        && event.getCancelledAt() == null
                        && (event.getRecurrenceRule() != null
                        || event.getEndAt() == null
                        || event.getEndAt().after(cutoff)));
    }

    /**
     * Reopen an inactive invite that has reached its scheduled start (if any), is not past its
     * expiry, and either has an upcoming calendar event or belongs to a workspace and carries an
     * expiry.
     *
     * @return true when the invite is now joinable (already live, or just reopened)
     */
    public boolean reopenInviteIfAllowed(LiveKitRoom room) {
        // Returns true at once for an already active invite, without any time checks.
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.INVITE) {
            return false;
        }
        if (room.isActive()) {
            return true;
        }
        Date now = new Date();
        // An expiry at exactly now already counts as past.
        if (room.getInviteExpiresAt() != null && !room.getInviteExpiresAt().after(now)) {
            return false; // past the join window
        }
        if (room.getInviteStartsAt() != null && now.before(room.getInviteStartsAt())) {
            return false; // before the scheduled start
        }
        // Reopen rules: an upcoming calendar event, or an invite that carries an expiry and
        // belongs to a workspace. An invite with no expiry, or one outside any workspace, is
        // reopened only through a calendar event.
        boolean allowed = hasUpcomingCalendarEvent(room)
                || (room.getInviteExpiresAt() != null && room.getWorkspaceId() != null);
        if (!allowed) {
            return false;
        }
        // Reopening both recreates the LiveKit room and saves the row as active.
        reopenCalendarRoom(room);
        return true;
    }

    /**
     * Recreate the LiveKit room (a failure is only logged) and mark the room active again,
     * clearing {@code endedAt}.
     */
    private void reopenCalendarRoom(LiveKitRoom room) {
        // LiveKit failures are caught and only logged, so the row is still marked active even if
        // the server-side room could not be created. Null limits default to 600 seconds and 100
        // participants.
        try {
            getRoomClient().createRoom(
                    room.getLivekitRoomName(),
                    room.getEmptyTimeoutSec() != null ? room.getEmptyTimeoutSec() : 600,
                    room.getMaxParticipants() != null ? room.getMaxParticipants() : 100).execute();
        } catch (IOException | RuntimeException e) {
            loggingService.logInfo("[invite] reopen createRoom failed room="
                    + room.getLivekitRoomName() + ": " + e.getMessage());
        }
        room.setActive(true);
        room.setEndedAt(null);
        room.setUpdatedAt(new Date());
        roomRepository.save(room);
    }

    /**
     * The client kind as a {@code ,"clientKind":"…"} JSON fragment for the token metadata,
     * or empty when there is none.
     */
    private static String clientKindMetadataField(ClientKind kind) {
        // The leading comma means this text is spliced after an existing field inside an object;
        // the empty string keeps the JSON valid when there is no kind.
        return kind == null ? "" : ",\"clientKind\":\"" + kind.getApiValue() + "\"";
    }

    /**
     * Identity: a signed-in user joins as their UUID string, which parseUuidOrNull maps back to
     * the user in webhooks; a guest gets guest- plus a random UUID on every call, so each token
     * gives a guest a new identity.
     */
    public Map<String, Object> issueInviteToken(LiveKitRoom room, UUID userId, String displayName) {
        boolean guest = (userId == null);

        String identity = guest
                ? "guest-" + UUID.randomUUID()
                : userId.toString();

        // A blank display name falls back to Guest or User.
        String effectiveName = (displayName != null && !displayName.isBlank())
                ? displayName
                : (guest ? "Guest" : "User");

        // Built by concatenation, so only double quotes in the slug are escaped. Shape: the guest
        // flag, the inviteSlug, then an optional clientKind field before the closing brace.
        String metadata = "{\"guest\":" + guest
                + ",\"inviteSlug\":\"" + (room.getInviteSlug() == null ? "" : room.getInviteSlug().replace("\"", "\\\"")) + "\""
                // The client kind is omitted for users whose device is hidden.
                + clientKindMetadataField(deviceHidden(userId) ? null : ClientKind.ofCurrentRequest())
                + "}";

        // Publish rights come from canPublishInRoom, which applies complete bans and call-mode
        // restrictions, and the sources from allowedPublishSources; a guest has a null user id, so
        // a restricted call mode denies them publishing.
        boolean canPublish = canPublishInRoom(room, userId);
        // Subscribing is always granted; the token lives six hours.
        String token = createToken(room.getLivekitRoomName(), identity, effectiveName,
                canPublish, true, metadata, 6 * 3600, allowedPublishSources(room, userId));

        // Insertion-ordered, so the map iterates in the order the fields are added below.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", token);
        result.put("livekitUrl", config.getLivekitPublicUrl());
        result.put("roomName", room.getLivekitRoomName()); // LiveKit room name
        result.put("identity", identity);
        result.put("guest", guest);
        result.put("roomId", room.getId().toString());
        result.put("callMode", room.effectiveCallMode().name());
        result.put("canPublish", canPublish);
        result.put("createdBy", room.getCreatedBy() != null ? room.getCreatedBy().toString() : null);
        // Guests are not told which workspace the room belongs to.
        if (!guest && room.getWorkspaceId() != null) {
            result.put("workspaceId", room.getWorkspaceId().toString());
        }
        result.put("inviteSlug", room.getInviteSlug());
        result.put("requireApproval", room.isRequireApproval());
        return result;
    }

    // ============================================================
    // Group public guest-call links
    // ============================================================

    public LiveKitRoom requireGroupRoom(UUID roomId) {
        // A missing or deleted room gives ROOM_NOT_FOUND and any other type NOT_A_GROUP.
        LiveKitRoom room = roomRepository.findById(roomId)
                .orElseThrow(() -> new RuntimeException("ROOM_NOT_FOUND"));
        if (room.isDeleted()) {
            throw new RuntimeException("ROOM_NOT_FOUND");
        }
        if (room.getType() != LiveKitRoomType.GROUP) {
            throw new RuntimeException("NOT_A_GROUP");
        }
        return room;
    }

    /**
     * Fetch a non-deleted GROUP or INVITE room by id.
     */
    public LiveKitRoom requireLobbyRoom(UUID roomId) {
        // Same checks as requireGroupRoom but accepts INVITE rooms too, reusing the NOT_A_GROUP
        // code for every other type.
        LiveKitRoom room = roomRepository.findById(roomId)
                .orElseThrow(() -> new RuntimeException("ROOM_NOT_FOUND"));
        if (room.isDeleted()) {
            throw new RuntimeException("ROOM_NOT_FOUND");
        }
        if (room.getType() != LiveKitRoomType.GROUP
                && room.getType() != LiveKitRoomType.INVITE) {
            throw new RuntimeException("NOT_A_GROUP");
        }
        return room;
    }

    /**
     * Whether the lobby is live: an INVITE room while it is active, any other room while it has
     * an active call session.
     */
    private boolean isLobbyLive(LiveKitRoom room) {
        // Invite lobbies follow the room's active flag; group lobbies need an active call session,
        // which openOrReuseCallSession sets and the session-closing paths clear.
        return room.getType() == LiveKitRoomType.INVITE
                ? room.isActive()
                : room.getActiveCallSessionId() != null;
    }

    /**
     * A signed-in user skips the invite lobby when they can access the room, can view its
     * workspace, or are invited to one of its calendar events.
     */
    public boolean canSkipInviteLobby(UUID userId, LiveKitRoom room) {
        // Checks in order: direct room access (for INVITE rooms, being one of its creators), VIEW
        // on the room's workspace, then calendar invitations, which cost several queries.
        if (userId == null || room == null) return false;
        if (canAccessRoom(userId, room)) return true;
        if (room.getWorkspaceId() != null && hasViewAccess(userId, room.getWorkspaceId())) return true;
        return isCalendarInvitee(userId, room);
    }

    /**
     * Whether a visitor must wait for approval: the invite requires approval and the visitor
     * cannot skip the lobby.
     */
    public boolean inviteNeedsApproval(LiveKitRoom room, UUID userId) {
        // A visitor who may skip the lobby never waits, even with approval switched on.
        return room.isRequireApproval() && !canSkipInviteLobby(userId, room);
    }

    /**
     * The state of an invite link for a visitor.
     */
    public enum InviteLinkState {
        /** Joinable right now. */
        LIVE,

        /** Scheduled but not open yet. */
        WAITING,

        /** Window over. */
        ENDED,

        /** Unknown, deleted, or not an invite. */
        NOT_FOUND
    }

    /**
     * Resolve an invite link's state for the given visitor.
     */
    public InviteLinkState inviteLinkState(String slug, UUID userId) {
        // Blank or unknown slugs, deleted rooms and non-invite rooms all read NOT_FOUND.
        LiveKitRoom room = slug == null || slug.isBlank() ? null : roomRepository.findByInviteSlug(slug).orElse(null);
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.INVITE) return InviteLinkState.NOT_FOUND;

        Date now = new Date();
        // Expiry is checked before the active flag, so an expired invite reads ENDED even while
        // its room is still active.
        if (room.getInviteExpiresAt() != null && !room.getInviteExpiresAt().after(now)) return InviteLinkState.ENDED;
        if (room.isActive()) return InviteLinkState.LIVE;
        // An inactive invite with a scheduled end or a calendar event reads WAITING; this branch
        // does not compare the start time with now.
        if (room.getInviteEndsAt() != null || hasUpcomingCalendarEvent(room)) return InviteLinkState.WAITING;
        // Same reopen condition as reopenInviteIfAllowed.
        boolean reopenable = room.getInviteExpiresAt() != null && room.getWorkspaceId() != null;
        // Other inactive invites read LIVE only when they meet the workspace-and-expiry reopen
        // condition and the caller may skip the lobby; a guest with a null id always gets ENDED
        // here.
        return reopenable && canSkipInviteLobby(userId, room) ? InviteLinkState.LIVE : InviteLinkState.ENDED;
    }

    /**
     * Matches an invitee by user id or, when the user has an email, by that email ignoring case;
     * cancelled and deleted events are ignored. Each event costs up to two invitee queries.
     */
    private boolean isCalendarInvitee(UUID userId, LiveKitRoom room) {
        if (calendarEventRepository == null
                || calendarEventInviteeRepository == null) {
            return false;
        }
        // The user's email is read once and reused for every event.
        String email = userRepository.findById(userId).map(User::getEmail).orElse(null);
        return calendarEventRepository.findByRoomId(room.getId()).stream()
                .filter(event -> event.getDeletedAt() == null && event.getCancelledAt() == null)
                .anyMatch(event -> calendarEventInviteeRepository
                        .findByEventIdAndUserId(event.getId(), userId).isPresent()
                        || (email != null && calendarEventInviteeRepository
                                .findByEventIdAndEmailIgnoreCase(event.getId(), email).isPresent()));
    }

    /**
     * Set whether an invite's guest join requests need approval.
     */
    @Transactional
    public LiveKitRoom setInviteRequireApproval(UUID roomId, boolean requireApproval) {
        // Only non-deleted INVITE rooms; other types throw NOT_AN_INVITE. The flag is read by
        // inviteNeedsApproval and createJoinRequestInRoom.
        LiveKitRoom room = roomRepository.findById(roomId)
                .orElseThrow(() -> new RuntimeException("ROOM_NOT_FOUND"));
        if (room.isDeleted()) {
            throw new RuntimeException("ROOM_NOT_FOUND");
        }
        if (room.getType() != LiveKitRoomType.INVITE) {
            throw new RuntimeException("NOT_AN_INVITE");
        }
        room.setRequireApproval(requireApproval);
        room.setUpdatedAt(new Date());
        return roomRepository.save(room);
    }

    /**
     * Update a group room's guest-access settings in one write. Turning guest access off
     * (enabled→disabled) also revokes the guest-call link.
     */
    @Transactional
    public LiveKitRoom updateGuestAccessSettings(UUID roomId, Boolean guestAccess,
                                                  Boolean requireApproval) {
        // Null arguments leave their setting untouched.
        LiveKitRoom room = requireGroupRoom(roomId);
        if (requireApproval != null) {
            room.setRequireApproval(requireApproval);
        }
        // Computed from the stored state before the new value is applied, so only a switch from
        // enabled to disabled counts. Example: guestAccess false on a room already disabled
        // revokes nothing.
        boolean closingTheDoor = Boolean.FALSE.equals(guestAccess) && room.isGuestAccessEnabled();
        if (guestAccess != null) {
            room.setGuestAccessEnabled(guestAccess);
        }
        room.setUpdatedAt(new Date());
        // Saved before revoking, so the revoke that follows loads the updated settings.
        LiveKitRoom saved = roomRepository.save(room);
        if (closingTheDoor) {
            // Closing guest access revokes the link and removes connected guests.
            revokeGuestCallLink(roomId);
            // revokeGuestCallLink saved its own copy of the room, so the row is read again to
            // return the current state.
            saved = roomRepository.findById(roomId).orElse(saved);
        }
        // Counted on every call, whether or not anything changed.
        connectMetrics.publicLinkSettingsUpdatedCounter.increment();
        return saved;
    }

    /** Revoke the group's guest-call link (clear the slug). If a link existed, accepted join
     *  requests expire and connected guest participants are removed from LiveKit. */
    @Transactional
    public LiveKitRoom revokeGuestCallLink(UUID roomId) {
        // The slug is always cleared and saved; the follow-up work only happens when a link
        // existed.
        LiveKitRoom room = requireGroupRoom(roomId);
        boolean wasMinted = room.getGuestCallSlug() != null;
        room.setGuestCallSlug(null);
        room.setUpdatedAt(new Date());
        LiveKitRoom saved = roomRepository.save(room);
        // Accepted requests lose their admission, guests are removed from the live call and the
        // rotation is counted.
        if (wasMinted) {
            joinRequestRepository.expireAcceptedForRoom(roomId, new Date());
            disconnectGuestParticipants(saved);
            connectMetrics.publicLinkRotatedCounter.increment();
        }
        return saved;
    }

    /**
     * Remove every participant whose identity starts with {@code guest-} from the room's LiveKit
     * room. Signed-in members are not touched.
     */
    private void disconnectGuestParticipants(LiveKitRoom room) {
        // Participants come from listLiveParticipants, which may reuse a list fetched up to a
        // second earlier. Identities minted by mintGuestToken all start with guest-, including
        // those of signed-in requesters admitted through the lobby, so they are removed too;
        // members who joined under their own UUID stay.
        if (room == null || room.getLivekitRoomName() == null) return;
        try {
            for (LivekitModels.ParticipantInfo p
                    : listLiveParticipants(room.getLivekitRoomName())) {
                String identity = p.getIdentity();
                if (identity != null && identity.startsWith("guest-")) {
                    getRoomClient().removeParticipant(room.getLivekitRoomName(), identity).execute();
                }
            }
        } catch (Exception e) {
            // Best effort: a LiveKit error here must not abort the revoke.
            loggingService.logException(e);
        }
    }

    /** Mint a fresh 16-char alphanumeric public slug (collision-checked); retry up to PUBLIC_SLUG_RETRIES. */
    private String generateUniquePublicSlug() {
        // Each candidate is checked against stored public slugs before being returned; five
        // collisions in a row throw.
        for (int attempt = 0; attempt < PUBLIC_SLUG_RETRIES; attempt++) {
            String candidate = generateSlug(PUBLIC_SLUG_LENGTH);
            if (roomRepository.findByPublicSlug(candidate).isEmpty()) {
                return candidate;
            }
        }
        throw new RuntimeException("failed to generate unique public slug after " + PUBLIC_SLUG_RETRIES + " retries");
    }

    /**
     * Public preview of a guest-call link: the group's name and icon, whether joins need approval,
     * and the live participant count when one is given in {@code liveCounts}. Throws
     * GROUP_INACTIVE when the group has no active call.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> previewGuestCallBySlug(String slug,
                                                      Map<String, Integer> liveCounts) {
        // The slug must resolve to a non-deleted GROUP with guest access on; a group without an
        // active call session throws GROUP_INACTIVE.
        LiveKitRoom room = resolveGuestCallLink(slug);
        if (room.getActiveCallSessionId() == null) {
            throw new RuntimeException("GROUP_INACTIVE");
        }
        // The count is looked up by LiveKit room name in the caller's map; a missing map or room
        // gives null rather than zero.
        Integer count = liveCounts != null && room.getLivekitRoomName() != null
                ? liveCounts.get(room.getLivekitRoomName()) : null;

        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("name", room.getName());
        dto.put("icon", room.getIcon());
        dto.put("requireApproval", room.isRequireApproval());
        dto.put("currentParticipants", count);
        return dto;
    }

    /**
     * File a guest join request on a group guest-call link.
     */
    @Transactional
    public ChannelJoinRequest createJoinRequest(String slug, UUID sessionId, String displayName, UUID requesterUserId) {
        // Resolves the guest-call slug first, so a disabled or unknown link throws GROUP_NOT_FOUND
        // before any request is written.
        return createJoinRequestInRoom(resolveGuestCallLink(slug), sessionId, displayName, requesterUserId);
    }

    /**
     * File a join request on an invite link, after the invite's expiry and reopen checks.
     */
    @Transactional
    public ChannelJoinRequest createInviteJoinRequest(String slug, UUID sessionId, String displayName,
                                                      UUID requesterUserId) {
        // resolveInvite runs its expiry checks and may reopen the invite before the request is
        // filed.
        return createJoinRequestInRoom(resolveInvite(slug), sessionId, displayName, requesterUserId);
    }

    /**
     * Shared by both link kinds. One row exists per room and requester session: a live request is
     * returned as is, a settled one is re-armed, and the request is accepted on the spot when
     * approval is off or the requester may skip the lobby.
     */
    private com.eldanix.model.ChannelJoinRequest createJoinRequestInRoom(com.eldanix.model.LiveKitRoom room, java.util.UUID sessionId, String displayName, java.util.UUID requesterUserId) {
        // A lobby that is not live refuses new requests before anything else.
        if (!isLobbyLive(room)) {
            throw new RuntimeException("GROUP_INACTIVE");
        }
        // normalize name
        String trimmed = displayName == null ? "" : displayName.trim();
        // Example: a 70-character name keeps its first 64; a missing or blank name becomes Guest.
        if (trimmed.isEmpty()) trimmed = "Guest";
        if (trimmed.length() > JOIN_REQUEST_DISPLAY_NAME_MAX) trimmed = trimmed.substring(0, JOIN_REQUEST_DISPLAY_NAME_MAX);
        // one row per (room, sessionId): a live request is the answer, not a conflict
        com.eldanix.model.ChannelJoinRequest existing = joinRequestRepository
                .findByRequesterSessionIdAndRoomId(sessionId, room.getId()).orElse(null);
        // PENDING or ACCEPTED counts as live and is returned unchanged, including its old display
        // name and token.
        if (existing != null && (existing.getStatus() == com.eldanix.model.JoinRequestStatus.PENDING
                || existing.getStatus() == com.eldanix.model.JoinRequestStatus.ACCEPTED)) {
            return existing;
        }
        java.util.Date now = new java.util.Date();
        com.eldanix.model.ChannelJoinRequest req;
        // Re-arming resets every decision field and starts a fresh five-minute wait from now, so a
        // rejected or expired visitor can ask again from the same session.
        if (existing != null) {
            // re-arm a settled request for a fresh evaluation
            req = existing;
            req.setRequesterUserId(requesterUserId);
            req.setDisplayName(trimmed);
            req.setStatus(com.eldanix.model.JoinRequestStatus.PENDING);
            req.setIssuedToken(null);
            req.setCallSessionId(null);
            req.setDecidedBy(null);
            req.setDecidedAt(null);
            req.setCreatedAt(now);
            req.setExpiresAt(new java.util.Date(now.getTime() + JOIN_REQUEST_TTL_MS));
        } else {
            req = com.eldanix.model.ChannelJoinRequest.builder()
                    .id(java.util.UUID.randomUUID())
                    .roomId(room.getId())
                    .requesterSessionId(sessionId)
                    .requesterUserId(requesterUserId)
                    .displayName(trimmed)
                    .status(com.eldanix.model.JoinRequestStatus.PENDING)
                    .createdAt(now)
                    .expiresAt(new java.util.Date(now.getTime() + JOIN_REQUEST_TTL_MS))
                    .build();
        }
        // A signed-in requester skips the lobby when allowed: INVITE rooms ask
        // canSkipInviteLobby, other rooms ask canAccessRoom.
        boolean authorizedMember = requesterUserId != null && (
                room.getType() == com.eldanix.model.LiveKitRoomType.INVITE
                        ? canSkipInviteLobby(requesterUserId, room)
                        : canAccessRoom(requesterUserId, room));
        // Auto-accept issues the token now, bound to the current call session; the PENDING path
        // leaves the token empty until an admin decides.
        if (!room.isRequireApproval() || authorizedMember) {
            // short-circuit: issue token now, mark ACCEPTED
            String token = mintGuestToken(room, req);
            req.setStatus(com.eldanix.model.JoinRequestStatus.ACCEPTED);
            req.setIssuedToken(token);
            // For INVITE rooms the active call session may be null; readJoinRequestStatusInRoom
            // then compares null with null and the token stays valid.
            req.setCallSessionId(room.getActiveCallSessionId());
            req.setDecidedAt(now);
        }
        // Two first requests from one session can race; the losing insert hits a data integrity
        // violation.
        try {
            req = joinRequestRepository.save(req);
        } catch (org.springframework.dao.DataIntegrityViolationException duplicate) {
            // a concurrent request for the same session won the race — return the live request
            com.eldanix.model.ChannelJoinRequest concurrent = joinRequestRepository
                    .findByRequesterSessionIdAndRoomId(sessionId, room.getId()).orElse(null);
            // If the winner's row is live it is returned as this call's answer; otherwise the
            // original exception is rethrown.
            if (concurrent != null && (concurrent.getStatus() == com.eldanix.model.JoinRequestStatus.PENDING
                    || concurrent.getStatus() == com.eldanix.model.JoinRequestStatus.ACCEPTED)) {
                return concurrent;
            }
            throw duplicate;
        }
        // Only a request still PENDING notifies the lobby; an auto-accepted one is counted but
        // announced to nobody.
        if (req.getStatus() == com.eldanix.model.JoinRequestStatus.PENDING) {
            connectMetrics.joinRequestRequestedCounter.increment();
            publishLobbyEvent("join_requested", room, req);
        } else {
            connectMetrics.joinRequestAutoAcceptedCounter.increment();
        }
        return req;
    }

    /**
     * Read a guest call link's join-request status. The request must belong to the room
     * this slug resolves to and to the given session; see {@link #readJoinRequestStatusInRoom}.
     */
    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest readJoinRequestStatus(String slug, java.util.UUID requestId, java.util.UUID sessionId) {
        // Resolves the guest-call link first, so a revoked link hides the request even from its
        // own session.
        return readJoinRequestStatusInRoom(resolveGuestCallLink(slug), requestId, sessionId);
    }

    /** Invite twin of {@link #readJoinRequestStatus} — see {@link #readJoinRequestStatusInRoom}. */
    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest readInviteJoinRequestStatus(String slug, java.util.UUID requestId, java.util.UUID sessionId) {
        return readJoinRequestStatusInRoom(resolveInvite(slug), requestId, sessionId);
    }

    /**
     * The guest left before a decision — settle the pending join request as CANCELLED.
     * Slug-scoped like the other guest call-link calls; an already-settled request is
     * returned unchanged.
     */
    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest cancelJoinRequest(String slug, java.util.UUID requestId, java.util.UUID sessionId) {
        return cancelJoinRequestInRoom(resolveGuestCallLink(slug), requestId, sessionId);
    }

    /** Invite twin of {@link #cancelJoinRequest}. */
    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest cancelInviteJoinRequest(String slug, java.util.UUID requestId, java.util.UUID sessionId) {
        return cancelJoinRequestInRoom(resolveInvite(slug), requestId, sessionId);
    }

    /**
     * The room and session must both match, the same pairing as the read path, so a request id
     * alone cannot cancel another visitor's request.
     */
    private com.eldanix.model.ChannelJoinRequest cancelJoinRequestInRoom(com.eldanix.model.LiveKitRoom room,
                                                                        java.util.UUID requestId,
                                                                        java.util.UUID sessionId) {
        com.eldanix.model.ChannelJoinRequest request = joinRequestRepository.findById(requestId)
                .orElseThrow(() -> new RuntimeException("REQUEST_NOT_FOUND"));
        // Same room and session pairing as the read path
        if (!java.util.Objects.equals(request.getRoomId(), room.getId()) ||
            !java.util.Objects.equals(request.getRequesterSessionId(), sessionId)) {
            throw new RuntimeException("REQUEST_NOT_FOUND");
        }
        // A request already decided is returned without writing, so a late cancel cannot undo an
        // acceptance.
        if (request.getStatus() != com.eldanix.model.JoinRequestStatus.PENDING) {
            return request; // already settled — idempotent
        }
        java.util.Date now = new java.util.Date();
        request.setStatus(com.eldanix.model.JoinRequestStatus.CANCELLED);
        request.setDecidedAt(now);
        request = joinRequestRepository.save(request);
        // a terminal outcome like any other: record the wait and notify the lobby
        recordWait(request, now);
        // Admins see the cancellation through the same lobby channel as the other outcomes.
        publishLobbyEvent("join_request_cancelled", room, request);
        return request;
    }

    private com.eldanix.model.ChannelJoinRequest readJoinRequestStatusInRoom(com.eldanix.model.LiveKitRoom room,
                                                                            java.util.UUID requestId,
                                                                            java.util.UUID sessionId) {
        // Unknown ids throw REQUEST_NOT_FOUND.
        com.eldanix.model.ChannelJoinRequest req = joinRequestRepository.findById(requestId)
                .orElseThrow(() -> new RuntimeException("REQUEST_NOT_FOUND"));
        // The request must belong to this room and to the asking session; otherwise a
        // link to one room could read another room's request and its token.
        if (!java.util.Objects.equals(req.getRoomId(), room.getId()) ||
            !java.util.Objects.equals(req.getRequesterSessionId(), sessionId)) {
            throw new RuntimeException("REQUEST_NOT_FOUND");
        }
        // Reading the status is what keeps a waiting request alive; see extendWhileGuestWaits.
        if (req.getStatus() == com.eldanix.model.JoinRequestStatus.PENDING) {
            req = extendWhileGuestWaits(req, new java.util.Date());
        }
        // An admission is tied to the call session it was granted for. Example: accepted during
        // session S1, then the call ended and S2 opened; the next read marks the request EXPIRED
        // and clears its token.
        if (req.getStatus() == com.eldanix.model.JoinRequestStatus.ACCEPTED &&
            !java.util.Objects.equals(req.getCallSessionId(), room.getActiveCallSessionId())) {
            req.setStatus(com.eldanix.model.JoinRequestStatus.EXPIRED);
            req.setIssuedToken(null);
            req = joinRequestRepository.save(req);
        }
        return req;
    }

    /**
     * A waiting guest's status read keeps a live PENDING request alive: once less than
     * four minutes remain, its expiry moves to five minutes from now, capped at one hour
     * after creation.
     */
    com.eldanix.model.ChannelJoinRequest extendWhileGuestWaits(com.eldanix.model.ChannelJoinRequest req,
                                                              java.util.Date now) {
        // An expired request, or one without an expiry, is returned as is.
        java.util.Date expires = req.getExpiresAt();
        if (expires == null || !expires.after(now)) {
            return req;
        }
        if (expires.getTime() - now.getTime() > JOIN_REQUEST_EXTEND_WHEN_LEFT_MS) {
            return req;
        }
        long cap = req.getCreatedAt() == null
                ? now.getTime() + JOIN_REQUEST_TTL_MS
                : req.getCreatedAt().getTime() + JOIN_REQUEST_MAX_WAIT_MS;
        long next = Math.min(now.getTime() + JOIN_REQUEST_TTL_MS, cap);
        if (next <= expires.getTime()) return req; // hit the hard ceiling — no further renewal
        req.setExpiresAt(new java.util.Date(next));
        return joinRequestRepository.save(req);
    }

    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    public java.util.List<com.eldanix.model.ChannelJoinRequest> listPendingJoinRequests(java.util.UUID roomId) {
        requireLobbyRoom(roomId);
        return joinRequestRepository.findByRoomIdAndStatusOrderByCreatedAtAsc(
                roomId, com.eldanix.model.JoinRequestStatus.PENDING);
    }

    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest acceptJoinRequest(java.util.UUID roomId, java.util.UUID requestId, java.util.UUID adminUserId) {
        com.eldanix.model.LiveKitRoom room = requireLobbyRoom(roomId);
        com.eldanix.model.ChannelJoinRequest req = loadPendingRequest(roomId, requestId);
        // never issue a token for a room whose lobby is not live
        if (!isLobbyLive(room)) {
            throw new RuntimeException("GROUP_INACTIVE");
        }
        String token = mintGuestToken(room, req);
        java.util.Date now = new java.util.Date();
        req.setStatus(com.eldanix.model.JoinRequestStatus.ACCEPTED);
        req.setIssuedToken(token);
        req.setCallSessionId(room.getActiveCallSessionId());
        req.setDecidedAt(now);
        req.setDecidedBy(adminUserId);
        req = joinRequestRepository.save(req);
        connectMetrics.joinRequestAcceptedCounter.increment();
        recordWait(req, now);
        publishLobbyEvent("join_request_accepted", room, req);
        return req;
    }

    @org.springframework.transaction.annotation.Transactional
    public com.eldanix.model.ChannelJoinRequest rejectJoinRequest(java.util.UUID roomId, java.util.UUID requestId, java.util.UUID adminUserId) {
        com.eldanix.model.LiveKitRoom room = requireLobbyRoom(roomId);
        com.eldanix.model.ChannelJoinRequest req = loadPendingRequest(roomId, requestId);
        java.util.Date now = new java.util.Date();
        req.setStatus(com.eldanix.model.JoinRequestStatus.REJECTED);
        req.setDecidedAt(now);
        req.setDecidedBy(adminUserId);
        req = joinRequestRepository.save(req);
        connectMetrics.joinRequestRejectedCounter.increment();
        recordWait(req, now);
        publishLobbyEvent("join_request_rejected", room, req);
        return req;
    }

    /**
     * Accept every PENDING request in a room's lobby at once, with the same side effects
     * as a single accept (metric, wait record, lobby event). Refuses up front when the
     * lobby is not live.
     */
    @org.springframework.transaction.annotation.Transactional
    public java.util.List<com.eldanix.model.ChannelJoinRequest> acceptAllJoinRequests(java.util.UUID roomId, java.util.UUID adminUserId) {
        com.eldanix.model.LiveKitRoom room = requireLobbyRoom(roomId);
        if (!isLobbyLive(room)) {
            throw new RuntimeException("GROUP_INACTIVE");
        }
        java.util.List<com.eldanix.model.ChannelJoinRequest> pending = joinRequestRepository
                .findByRoomIdAndStatusOrderByCreatedAtAsc(roomId, com.eldanix.model.JoinRequestStatus.PENDING);
        java.util.Date now = new java.util.Date();
        java.util.List<com.eldanix.model.ChannelJoinRequest> accepted = new java.util.ArrayList<>(pending.size());
        for (com.eldanix.model.ChannelJoinRequest req : pending) {
            String token = mintGuestToken(room, req);
            req.setStatus(com.eldanix.model.JoinRequestStatus.ACCEPTED);
            req.setIssuedToken(token);
            req.setCallSessionId(room.getActiveCallSessionId());
            req.setDecidedAt(now);
            req.setDecidedBy(adminUserId);
            com.eldanix.model.ChannelJoinRequest saved = joinRequestRepository.save(req);
            accepted.add(saved);
            connectMetrics.joinRequestAcceptedCounter.increment();
            recordWait(saved, now);
            publishLobbyEvent("join_request_accepted", room, saved);
        }
        return accepted;
    }

    /** Sweep PENDING requests whose admit window lapsed → EXPIRED. */
    @org.springframework.transaction.annotation.Transactional
    public int sweepExpiredJoinRequests() {
        java.util.Date now = new java.util.Date();
        // Read the cohort first to learn which rooms' lobbies must be told.
        java.util.List<com.eldanix.model.ChannelJoinRequest> expiring =
                joinRequestRepository.findExpiringPending(now);
        if (expiring.isEmpty()) return 0;
        // Settle in ONE statement.
        int updated = joinRequestRepository.markExpired(now);
        for (com.eldanix.model.ChannelJoinRequest req : expiring) {
            req.setStatus(com.eldanix.model.JoinRequestStatus.EXPIRED);
            req.setDecidedAt(now);
            connectMetrics.joinRequestExpiredCounter.increment();
            com.eldanix.model.LiveKitRoom room = roomRepository.findById(req.getRoomId()).orElse(null);
            if (room != null) {
                publishLobbyEvent("join_request_expired", room, req);
            }
        }
        return updated;
    }

    /**
     * Record how long a request waited from creation to its decision. Negative spans
     * are skipped.
     */
    private void recordWait(com.eldanix.model.ChannelJoinRequest req, java.util.Date decidedAt) {
        if (decidedAt == null || req.getCreatedAt() == null) return;
        long waitMs = decidedAt.getTime() - req.getCreatedAt().getTime();
        if (waitMs < 0) return;
        connectMetrics.joinRequestWaitTimer.record(waitMs, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Delete settled join requests older than one hour. */
    @org.springframework.transaction.annotation.Transactional
    public int pruneSettledJoinRequests() {
        java.util.Date cutoff = new java.util.Date(System.currentTimeMillis() - JOIN_REQUEST_RETENTION_MS);
        return joinRequestRepository.deleteSettledBefore(cutoff);
    }

    /**
     * Open a call session for a GROUP room, or reuse the one already live. Returns the
     * session id, or null for other room types.
     */
    @org.springframework.transaction.annotation.Transactional
    public java.util.UUID openOrReuseCallSession(com.eldanix.model.LiveKitRoom room, java.util.UUID joinerUserId) {
        if (room == null || room.getType() != com.eldanix.model.LiveKitRoomType.GROUP) {
            return null;
        }
        // Channel readers never open or touch a call: they only see a live session.
        if (isChannelReader(room.getId(), joinerUserId)) {
            java.util.UUID active = room.getActiveCallSessionId();
            return active != null && callSessionRepository.findById(active)
                    .filter(x -> x.getEndedAt() == null).isPresent() ? active : null;
        }
        java.util.UUID activeId = room.getActiveCallSessionId();
        if (activeId != null) {
            java.util.Optional<com.eldanix.model.LiveKitCallSession> existing = callSessionRepository.findById(activeId);
            if (existing.isPresent() && existing.get().getEndedAt() == null) {
                com.eldanix.model.LiveKitCallSession s = existing.get();
                // a returning user cancels the leave grace
                if (s.getLastLeftAt() != null && joinerUserId != null) {
                    s.setLastLeftAt(null);
                    callSessionRepository.save(s);
                }
                return s.getId();
            }
        }
        // no live session: open a fresh one
        java.util.Date now = new java.util.Date();
        LiveKitCallSession fresh = LiveKitCallSession.builder()
                .id(java.util.UUID.randomUUID())
                .roomId(room.getId())
                .startedAt(now)
                .startedByUserId(joinerUserId)
                .build();
        com.eldanix.model.LiveKitCallSession saved = callSessionRepository.save(fresh);
        if (saved != null) {
            fresh = saved;
        }
        room.setActiveCallSessionId(fresh.getId());
        room.setActive(true);
        // Each call gets its own guest call link.
        if (room.isGuestAccessEnabled()) {
            room.setGuestCallSlug(generateUniquePublicSlug());
        }
        room.setUpdatedAt(now);
        roomRepository.save(room);
        postGroupCallStartedEvent(room, fresh, joinerUserId);
        return fresh.getId();
    }

    /**
     * Save a CALL_STARTED call event in the room's chat and push it to every group member.
     * Failures are logged, never thrown.
     */
    private void postGroupCallStartedEvent(com.eldanix.model.LiveKitRoom room,
                                                  com.eldanix.model.LiveKitCallSession session,
                                                  java.util.UUID joinerUserId) {
        try {
            // Sender name: the joiner's name ("User" when missing), or "Layers" with no joiner.
            String senderName = joinerUserId != null
                ? userRepository.findById(joinerUserId)
                    .map(u -> u.getName() != null ? u.getName() : "User")
                    .orElse("User")
                : "Layers";
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("status", "CALL_STARTED");
            body.put("callerId", joinerUserId != null ? joinerUserId.toString() : null);
            body.put("video", "VIDEO".equalsIgnoreCase(room.getChannelType()));
            body.put("sessionId", session.getId().toString());
            String json = objectMapper.writeValueAsString(body);

            com.eldanix.model.LiveKitChatMessage savedMsg = saveMessage(
                room.getId(), joinerUserId, senderName, json, "CALL_EVENT", null, null, null
            );

            java.util.Map<String, Object> dto = new java.util.LinkedHashMap<>();
            dto.put("id", savedMsg.getId().toString());
            dto.put("roomId", room.getId().toString());
            dto.put("callSessionId", null);
            dto.put("eventId", savedMsg.getId().toString());
            dto.put("callId", session.getId().toString());
            dto.put("sessionId", session.getId().toString());
            dto.put("callerId", joinerUserId != null ? joinerUserId.toString() : null);
            dto.put("video", "VIDEO".equalsIgnoreCase(room.getChannelType()));
            dto.put("senderId", joinerUserId != null ? joinerUserId.toString() : null);
            dto.put("senderName", senderName);
            dto.put("message", json);
            dto.put("messageType", "CALL_EVENT");
            dto.put("createdAt", savedMsg.getCreatedAt());
            dto.put("mentions", java.util.List.of());
            dto.put("reactions", java.util.List.of());
            dto.put("attachments", java.util.List.of());

            for (java.util.UUID memberId : listGroupMemberUserIds(room.getId())) {
                if (memberId == null) {
                    continue;
                }
                eventBus.publish(new com.eldanix.livekit.LiveKitEventBus.Event(
                    "chat_message", null, memberId, room.getId(), dto
                ));
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    public void postGroupMemberAddedEvent(com.eldanix.model.LiveKitRoom room, java.util.UUID addedUserId, java.util.UUID actorUserId) {
        try {
            if (room == null || addedUserId == null) {
                return;
            }
            // "User" when the user is missing or has no name
            String userName = userRepository.findById(addedUserId)
                .map(com.eldanix.model.User::getName)
                .filter(name -> !name.isBlank())
                .map(String::trim)
                .orElse("User");

            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("status", "MEMBER_ADDED");
            body.put("userId", addedUserId.toString());
            body.put("userName", userName);
            if (actorUserId != null) {
                body.put("actorId", actorUserId.toString());
            }
            String json = objectMapper.writeValueAsString(body);

            com.eldanix.model.LiveKitChatMessage saved = saveMessage(
                room.getId(), addedUserId, userName, json, "SYSTEM", null, null, null
            );

            java.util.Map<String, Object> dto = new java.util.LinkedHashMap<>();
            dto.put("id", saved.getId().toString());
            dto.put("roomId", room.getId().toString());
            dto.put("senderId", addedUserId.toString());
            dto.put("senderName", userName);
            dto.put("message", json);
            dto.put("messageType", "SYSTEM");
            dto.put("createdAt", saved.getCreatedAt());
            dto.put("mentions", java.util.List.of());
            dto.put("reactions", java.util.List.of());
            dto.put("attachments", java.util.List.of());

            for (java.util.UUID memberId : listGroupMemberUserIds(room.getId())) {
                if (memberId == null) {
                    continue;
                }
                eventBus.publish(new com.eldanix.livekit.LiveKitEventBus.Event(
                    "chat_message", null, memberId, room.getId(), dto
                ));
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * Record a participant leaving a GROUP room's call. While a signed-in participant
     * remains, any leave grace is cleared; otherwise the session's lastLeftAt is stamped
     * once, starting the grace that closeExpiredCallSessions acts on.
     */
    @org.springframework.transaction.annotation.Transactional
    public void onCallParticipantLeft(com.eldanix.model.LiveKitRoom room, int remainingParticipants) {
        if (room == null) return;
        if (room.getType() != com.eldanix.model.LiveKitRoomType.GROUP) return;
        java.util.UUID activeId = room.getActiveCallSessionId();
        if (activeId == null) return;

        if (remainingParticipants > 0 && hasAuthedParticipant(room.getLivekitRoomName())) {
            // Guests alone never keep the call open.
            clearCallSessionGrace(activeId);
            return;
        }
        // Start the grace; a repeated leave must not move it forward.
        java.util.Date now = new java.util.Date();
        callSessionRepository.findById(activeId).ifPresent(s -> {
            // Already ended: leave the closed row untouched.
            if (s.getEndedAt() != null) return;
            if (s.getLastLeftAt() != null) return;
            s.setLastLeftAt(now);
            callSessionRepository.save(s);
        });
    }

    private void clearCallSessionGrace(java.util.UUID sessionId) {
        callSessionRepository.findById(sessionId).ifPresent(s -> {
            // Ended rows keep their lastLeftAt as history.
            if (s.getEndedAt() == null && s.getLastLeftAt() != null) {
                s.setLastLeftAt(null);
                callSessionRepository.save(s);
            }
        });
    }

    /**
     * Close every call session whose leave grace (one minute) has expired: stamp endedAt
     * with GRACE_EXPIRED, clear the room's active session and guest call link, expire
     * accepted join requests and announce the vacated channel.
     *
     * Returns the count of sessions found this sweep.
     */
    @org.springframework.transaction.annotation.Transactional
    public int closeExpiredCallSessions() {
        java.util.Date cutoff = new java.util.Date(System.currentTimeMillis() - CALL_SESSION_GRACE_MS);
        java.util.List<com.eldanix.model.LiveKitCallSession> expired = callSessionRepository.findGraceExpired(cutoff);
        if (expired.isEmpty()) return 0;
        java.util.Date now = new java.util.Date();
        for (com.eldanix.model.LiveKitCallSession s : expired) {
            if (s.getEndedAt() != null) continue; // already ended
            s.setEndedAt(now);
            s.setEndedReason("GRACE_EXPIRED");
            callSessionRepository.save(s);
            // Clear active slot on the room (if still pointing at this session)
            roomRepository.findById(s.getRoomId()).ifPresent(r -> {
                if (java.util.Objects.equals(r.getActiveCallSessionId(), s.getId())) {
                    boolean hadGuestLink = r.getGuestCallSlug() != null;
                    r.setActiveCallSessionId(null);
                    r.setGuestCallSlug(null);
                    r.setLastCallEndedAt(now);
                    r.setUpdatedAt(now);
                    roomRepository.save(r);
                    joinRequestRepository.expireAcceptedForRoom(r.getId(), now);
                    publishRoomLifecycle(r, "channel_vacated", true);
                    // A room that had a guest call link is also deleted on the LiveKit server.
                    if (hadGuestLink && r.getLivekitRoomName() != null) {
                        try { getRoomClient().deleteRoom(r.getLivekitRoomName()).execute(); }
                        catch (Exception deleteEx) { loggingService.logException(deleteEx); }
                    }
                }
            });
        }
        return expired.size();
    }

    /**
     * End the room's active call session with the given reason (ROOM_FINISHED when null),
     * clear the room's active session and guest call link, and expire accepted join
     * requests. Does not touch the LiveKit room itself.
     */
    @org.springframework.transaction.annotation.Transactional
    public void forceCloseCallSession(com.eldanix.model.LiveKitRoom room, String reason) {
        if (room == null) return;
        java.util.UUID activeId = room.getActiveCallSessionId();
        if (activeId == null) {
            // Defensive: still purge a stale guest call link.
            if (room.getGuestCallSlug() != null) {
                room.setGuestCallSlug(null);
                room.setUpdatedAt(new java.util.Date());
                roomRepository.save(room);
            }
            return;
        }
        java.util.Date now = new java.util.Date();
        callSessionRepository.findById(activeId).ifPresent(s -> {
            if (s.getEndedAt() != null) return;
            s.setEndedAt(now);
            s.setEndedReason(reason != null ? reason : "ROOM_FINISHED");
            callSessionRepository.save(s);
        });
        room.setActiveCallSessionId(null);
        // The call is over - invalidate the guest call link.
        room.setGuestCallSlug(null);
        room.setLastCallEndedAt(now);
        room.setUpdatedAt(now);
        roomRepository.save(room);
        joinRequestRepository.expireAcceptedForRoom(room.getId(), now);
    }

    // --- Internals ---

    private com.eldanix.model.ChannelJoinRequest loadPendingRequest(java.util.UUID roomId, java.util.UUID requestId) {
        com.eldanix.model.ChannelJoinRequest req = joinRequestRepository.findById(requestId)
                .orElseThrow(() -> new RuntimeException("REQUEST_NOT_FOUND"));
        if (!java.util.Objects.equals(req.getRoomId(), roomId)) {
            throw new RuntimeException("REQUEST_NOT_FOUND");
        }
        if (req.getStatus() != com.eldanix.model.JoinRequestStatus.PENDING) {
            throw new RuntimeException("REQUEST_ALREADY_DECIDED");
        }
        return req;
    }

  /**
   * Validate slug, confirm group+guestAccessEnabled, return the ROOM.
   */
  private LiveKitRoom resolveGuestCallLink(String slug) {
    LiveKitRoom room = roomRepository.findByGuestCallSlug(slug)
        .orElseThrow(() -> new RuntimeException("GROUP_NOT_FOUND"));
    if (room.isDeleted() || room.getType() != LiveKitRoomType.GROUP || !room.isGuestAccessEnabled()) {
      throw new RuntimeException("GROUP_NOT_FOUND");
    }
    return room;
  }

  private String avatarLinkBaseUrl() {
    return frontendEnvConfigService != null
        ? frontendEnvConfigService.getAvatarLinkBaseUrl()
        : config.getResolvedFrontendAppUrl();
  }

  /**
   * Mint a guest token for a join request. Disposable identity
   * {@code "guest-<joinRequestId>"}; guests are tagged in metadata.
   */
  private String mintGuestToken(LiveKitRoom room, ChannelJoinRequest req) {
    boolean fullyAnonymous = req.getRequesterUserId() == null;
    String identity = "guest-" + req.getId();
    // Look up the requester's profile fields for logged-in guests.
    User authedUser = fullyAnonymous
        ? null
        : userRepository.findById(req.getRequesterUserId()).orElse(null);
    String formName = req.getDisplayName() != null && !req.getDisplayName().isBlank()
        ? req.getDisplayName() : null;
    String displayName;
    if (fullyAnonymous) {
      displayName = formName != null ? formName : "Guest";
    } else if (authedUser != null && authedUser.getName() != null && !authedUser.getName().isBlank()) {
      displayName = authedUser.getName();
    } else {
      displayName = formName != null ? formName : "User";
    }

    Map<String, Object> meta = new java.util.LinkedHashMap<>();
    meta.put("guest", fullyAnonymous);
    // Surface the slug that matches the room type: invite rooms keep theirs in inviteSlug.
    if (room.getType() == LiveKitRoomType.INVITE) {
      meta.put("inviteSlug", room.getInviteSlug());
    } else {
      meta.put("guestCallSlug", room.getGuestCallSlug());
    }
    meta.put("requestId", req.getId().toString());
    if (!fullyAnonymous) {
      meta.put("externalUserId", req.getRequesterUserId().toString());
      // Also expose the requester id under the "userId" key.
      meta.put("userId", req.getRequesterUserId().toString());
      if (authedUser != null) {
        if (authedUser.getName() != null) meta.put("name", authedUser.getName());
        if (authedUser.getNickname() != null) meta.put("nickname", authedUser.getNickname());
        String avatarUrl = UserAvatarUrl.of(authedUser);
        if (avatarUrl != null) {
          String baseUrl = avatarLinkBaseUrl();
          if (baseUrl != null && !baseUrl.isBlank()) {
            avatarUrl = baseUrl + avatarUrl;
          }
          meta.put("avatarUrl", avatarUrl);
        }
      }
    }
    String metadata;
    try { metadata = objectMapper.writeValueAsString(meta); }
    catch (Exception e) { metadata = "{\"guest\":" + String.valueOf(fullyAnonymous) + "}"; }

    return createToken(room.getLivekitRoomName(), identity, displayName,
        canPublishInRoom(room, req.getRequesterUserId()),
        /* canSubscribe= */ true,
        metadata,
        /* ttlSeconds= */ 2 * 60 * 60,
        allowedPublishSources(room, req.getRequesterUserId()));
  }

  /**
   * Publish a lobby event to every member of a group, OR the creator and invite creator of an
   * invite room, over the in-process {@code LiveKitEventBus}.
   */
  private void publishLobbyEvent(String type, LiveKitRoom room, ChannelJoinRequest req) {
    Map<String, Object> data = new java.util.LinkedHashMap<>();
    data.put("roomId", room.getId().toString());
    data.put("requestId", req.getId().toString());
    data.put("displayName", req.getDisplayName());
    data.put("requesterUserId", req.getRequesterUserId() != null ? req.getRequesterUserId().toString() : null);
    data.put("status", req.getStatus().name());
    data.put("pendingCount", joinRequestRepository.countByRoomIdAndStatus(room.getId(), JoinRequestStatus.PENDING));

    Collection<UUID> recipients = (room.getType() == LiveKitRoomType.INVITE)
        ? new LinkedHashSet<>(Arrays.asList(room.getCreatedBy(), room.getInviteCreatedBy()))
        : listGroupMemberUserIds(room.getId());

    for (UUID memberId : recipients) {
      if (memberId == null) continue;
      eventBus.publish(new LiveKitEventBus.Event(type, null, memberId, room.getId(), data));
    }
  }

  /**
   * Get room, scoped to the workspace when one is given. Channel-type rooms (DM / GROUP) are
   * also found outside the given workspace.
   */
  public Optional<LiveKitRoom> getRoom(UUID roomId, UUID workspaceId) {
    if (workspaceId == null) return roomRepository.findById(roomId);
    Optional<LiveKitRoom> scoped = roomRepository.findByIdAndWorkspaceId(roomId, workspaceId);
    if (scoped.isPresent()) return scoped;
    return roomRepository.findById(roomId)
        .filter(r -> r.getType() == LiveKitRoomType.DM || r.getType() == LiveKitRoomType.GROUP);
  }

  @Transactional
  public void deleteRoom(UUID roomId, UUID workspaceId) {
    Optional<LiveKitRoom> roomOpt = roomRepository.findByIdAndWorkspaceId(roomId, workspaceId);
    if (roomOpt.isEmpty()) return;
    LiveKitRoom room = roomOpt.get();
    if (room.isActive()) {
      // Best-effort: tell LiveKit to drop the SFU-side room. If LiveKit is unreachable the DB row
      // still gets soft-deleted.
      try {
        getRoomClient().deleteRoom(room.getLivekitRoomName()).execute();
      } catch (IOException e) {
        loggingService.logException(e);
      }
    }
    room.setDeleted(true);
    room.setActive(false);
    room.setEndedAt(new Date());
    room.setUpdatedAt(new Date());
    roomRepository.save(room);
    if (roomPublishBanRepository != null) {
      roomPublishBanRepository.deleteByRoomId(room.getId());
    }
    if (roomSpeakerRepository != null) {
      roomSpeakerRepository.deleteByRoomId(room.getId());
    }
  }

  /**
   * Reconcile DB rooms with the actual LiveKit state.
   * Fixes two drift modes:
   *  - DB says active=false, LiveKit has the room → mark active=true
   *  - DB says active=true, LiveKit does NOT have the room → mark inactive
   * Returns the count of rows fixed.
   */
  @Transactional
  public int reconcileActiveRooms() {
    List<LiveKitRoom> dbActive = roomRepository.findByActiveTrueAndDeletedFalse();
    List<LivekitModels.Room> liveRooms;
    try {
      liveRooms = getRoomClient().listRooms().execute().body();
      if (liveRooms == null) {
        loggingService.logInfo("[reconciler] livekit listRooms returned null — skip");
        return 0;
      }
    } catch (IOException e) {
      loggingService.logInfo("[reconciler] livekit listRooms failed: " + e.getMessage());
      return 0;
    }
    // Remember the live participant counts from the same listRooms response.
    rememberLiveParticipantCounts(liveRooms);
    Map<String, LivekitModels.Room> liveByName = new LinkedHashMap<>();
    for (LivekitModels.Room r : liveRooms) {
      if (r.getName() == null || r.getName().isBlank()) continue;
      liveByName.put(r.getName(), r);
    }
    Set<String> liveNames = liveByName.keySet();

    Map<String, LiveKitRoom> dbByLiveName = new LinkedHashMap<>();
    if (!liveNames.isEmpty()) {
      for (LiveKitRoom room : roomRepository.findByLivekitRoomNameInAndDeletedFalse(liveNames)) {
        if (room.getLivekitRoomName() == null) continue;
        dbByLiveName.put(room.getLivekitRoomName(), room);
      }
    }

    int fixed = 0;
    long now = System.currentTimeMillis();

    // Case A: live but not flagged active.
    for (LiveKitRoom room : dbByLiveName.values()) {
      if (!room.isActive()) {
        // Empty-room grace: an empty live room whose row ended less than a minute ago
        // is left alone.
        LivekitModels.Room liveRoom = liveByName.get(room.getLivekitRoomName());
        int numParticipants = liveRoom != null ? liveRoom.getNumParticipants() : 0;
        Date endedAt = room.getEndedAt();
        boolean ghost = numParticipants == 0
            && endedAt != null
            && (now - endedAt.getTime()) < 60_000L;
        if (ghost) continue;

        // A group room with participants but no authenticated one is deleted on LiveKit
        // instead of being marked active.
        if (room.getType() == LiveKitRoomType.GROUP && numParticipants > 0
            && !hasAuthedParticipant(room.getLivekitRoomName())) {
          try {
            getRoomClient().deleteRoom(room.getLivekitRoomName()).execute();
          } catch (Exception e) {
            loggingService.logException(e);
          }
          continue;
        }

        room.setActive(true);
        room.setEndedAt(null);
        room.setUpdatedAt(new Date());
        roomRepository.save(room);
        publishRoomLifecycle(room, "room_started", true);
        loggingService.logInfo("[reconciler] marked live room active: " + room.getLivekitRoomName()
            + " (roomId=" + room.getId() + ", workspace=" + room.getWorkspaceId() + ")");
        fixed++;
      }

      // Reconcile participants for every live DB room, whether or not the `active`
      // flag just flipped.
      List<LivekitModels.ParticipantInfo> parts = listLiveParticipants(room.getLivekitRoomName());
      fixed += reconcileParticipantsForRoom(room, parts);

      // Let an open group call session react to the live participant count.
      if (room.getType() == LiveKitRoomType.GROUP && room.getActiveCallSessionId() != null) {
        onCallParticipantLeft(room, parts.size());
      }
    }

    // Case B: DB says active, but LiveKit doesn't have it.
    // DMs/groups/invites updated within the last 15s are skipped.
    if (!dbActive.isEmpty()) {
      for (LiveKitRoom room : dbActive) {
        String name = room.getLivekitRoomName();
        if (name == null || liveNames.contains(name)) continue;
        if ((room.getType() == LiveKitRoomType.DM
            || room.getType() == LiveKitRoomType.INVITE
            || room.getType() == LiveKitRoomType.GROUP)
            && room.getUpdatedAt() != null
            && now - room.getUpdatedAt().getTime() < 15_000L) {
          continue;
        }
        // Reconcile participants BEFORE deactivating the room, so any stale
        // `joined` rows get a reconciled LEFT event; then end the room.
        fixed += reconcileParticipantsForRoom(room, java.util.List.of());
        markRoomInactiveFromReconcile(room);
        loggingService.logInfo("[reconciler] marked stale room inactive: " + name
            + " (roomId=" + room.getId() + ", workspace=" + room.getWorkspaceId()
            + ", type=" + (room.getType() != null ? room.getType() : LiveKitRoomType.GROUP) + ")");
        fixed++;
      }
    }

    return fixed;
  }

  /**
   * Mark a room inactive from the reconciler's LiveKit-poll path, closing any open
   * call session and publishing the room lifecycle events.
   */
  private void markRoomInactiveFromReconcile(LiveKitRoom room) {
    // Close the call session first, while the room row is still active.
    forceCloseCallSession(room, "ROOM_FINISHED");
    room.setActive(false);
    room.setEndedAt(new Date());
    room.setUpdatedAt(new Date());
    roomRepository.save(room);
    String eventType = switch (room.getType() != null ? room.getType() : LiveKitRoomType.GROUP) {
      case DM, GROUP, NETWORK_DM, NETWORK_CHANNEL, SELF -> "channel_vacated";
      case INVITE -> "room_finished";
    };
    publishRoomLifecycle(room, eventType, true);
    // Rooms that got channel_vacated also get room_finished.
    if (!"room_finished".equals(eventType)) {
      publishRoomLifecycle(room, "room_finished", true);
    }
  }

  private void publishRoomLifecycle(LiveKitRoom room, String eventType, boolean reconciled) {
    Map<String, Object> data = new HashMap<>();
    data.put("roomId", room.getId().toString());
    if (reconciled) {
      data.put("reconciled", true);
    }
    if (room.getType() == LiveKitRoomType.GROUP) {
      for (UUID memberId : listGroupMemberUserIds(room.getId())) {
        if (memberId == null) continue;
        eventBus.publish(new LiveKitEventBus.Event(eventType, null, memberId, room.getId(), data));
      }
      return;
    }
    liveKitSseFanoutService.publish(
        new LiveKitEventBus.Event(eventType, room.getWorkspaceId(), room.getId(), data));
  }

  /** Reconcile DB-vs-LiveKit participant drift for a single room from a caller-supplied
   * live participant list: live identities without an active local event get a JOINED
   * event, locally active identities missing from LiveKit get a LEFT event.
   *
   * @return number of drift fixes applied
   */
  int reconcileParticipantsForRoom(
      LiveKitRoom room,
      List<LivekitModels.ParticipantInfo> liveParticipants
  ) {
    if (room == null || room.getId() == null) return 0;

    Map<String, LivekitModels.ParticipantInfo> liveByIdentity = new LinkedHashMap<>();
    for (LivekitModels.ParticipantInfo p :
        (liveParticipants != null ? liveParticipants : List.<LivekitModels.ParticipantInfo>of())) {
      String id = p.getIdentity();
      if (id == null || id.isBlank() || isSystemParticipantIdentity(id)) continue;
      liveByIdentity.put(id, p);
    }

    Map<String, LiveKitParticipantEvent> latestByIdentity = new LinkedHashMap<>();
    for (LiveKitParticipantEvent e : participantEventRepository
        .findByRoomIdOrderByCreatedAtDesc(room.getId())) {
      if (e.getIdentity() == null || e.getIdentity().isBlank()) continue;
      if (isSystemParticipantIdentity(e.getIdentity())) continue;
      latestByIdentity.putIfAbsent(e.getIdentity(), e);
    }

    Set<String> locallyActive = new LinkedHashSet<>();
    for (Map.Entry<String, LiveKitParticipantEvent> e : latestByIdentity.entrySet()) {
      if (isParticipantActiveEvent(e.getValue())) locallyActive.add(e.getKey());
    }

    int changed = 0;
    int leftEmitted = 0;
    Date now = new Date();

    for (LivekitModels.ParticipantInfo livePart : liveByIdentity.values()) {
      String identity = livePart.getIdentity();
      if (locallyActive.contains(identity)) continue;
      recordParticipantEvent(room, identity, livePart.getName(), livePart.getMetadata(), "JOINED", now);
      openOrReuseCallSession(room, parseUuidOrNull(identity));
      publishParticipantFanout(room, identity, livePart.getName(), livePart.getMetadata(), "JOINED", now, true);
      changed++;
    }

    boolean dmGracePeriod = room.getType() == LiveKitRoomType.DM
        && room.getUpdatedAt() != null
        && (now.getTime() - room.getUpdatedAt().getTime()) < 15_000;
    for (String identity : locallyActive) {
      if (liveByIdentity.containsKey(identity)) continue;
      if (dmGracePeriod) continue;
      LiveKitParticipantEvent latest = latestByIdentity.get(identity);
      recordParticipantEvent(room, identity,
          latest != null ? latest.getDisplayName() : null,
          latest != null ? latest.getMetadata() : null, "LEFT", now);
      publishParticipantFanout(room, identity,
          latest != null ? latest.getDisplayName() : null,
          latest != null ? latest.getMetadata() : null, "LEFT", now, true);
      maybeEndDmCall(room, identity);
      changed++;
      leftEmitted++;
    }

    if (leftEmitted > 0) {
      onCallParticipantLeft(room, liveByIdentity.size());
    }
    return changed;
  }

  private boolean isParticipantActiveEvent(LiveKitParticipantEvent e) {
    return e != null && ("JOINED".equals(e.getEventType()) || "RECONNECTED".equals(e.getEventType()));
  }

  public static boolean isSystemParticipantIdentity(String identity) {
    return identity != null && identity.trim().startsWith("EG_");
  }

  public static boolean isUserVisibleParticipant(LivekitModels.ParticipantInfo participant) {
    return participant != null && !isSystemParticipantIdentity(participant.getIdentity());
  }

  /** Fetch live participants for a room from LiveKit, memoized per room for one second. */
  public List<LivekitModels.ParticipantInfo> listLiveParticipants(String livekitRoomName) {
    if (livekitRoomName == null || livekitRoomName.isBlank()) return List.of();
    long now = System.currentTimeMillis();
    ParticipantsCacheEntry cached = participantsCache.get(livekitRoomName);
    if (cached != null && now - cached.capturedAtMs() <= PARTICIPANTS_CACHE_TTL_MS) {
      return cached.participants();
    }
    try {
      Response<List<LivekitModels.ParticipantInfo>> resp =
          getRoomClient().listParticipants(livekitRoomName).execute();
      if (!resp.isSuccessful() || resp.body() == null) return List.of();
      List<LivekitModels.ParticipantInfo> participants = resp.body();
      participantsCache.put(livekitRoomName, new ParticipantsCacheEntry(now, participants));
      return participants;
    } catch (IOException e) {
      loggingService.logException(e);
      return List.of();
    }
  }

  /** Count live SFU participants that represent real users (system participants excluded). */
  Optional<Integer> countLiveUserParticipants(String livekitRoomName) {
    if (livekitRoomName == null || livekitRoomName.isBlank()) {
      return Optional.empty();
    }
    try {
      Response<List<LivekitModels.ParticipantInfo>> resp =
          getRoomClient().listParticipants(livekitRoomName).execute();
      if (!resp.isSuccessful() || resp.body() == null) {
        return Optional.empty();
      }
      return Optional.of((int) resp.body().stream()
          .filter(LiveKitService::isUserVisibleParticipant)
          .count());
    } catch (IOException unreachable) {
      loggingService.logException(unreachable);
      return Optional.empty();
    }
  }

  /** Drop the cached participant list for a room. */
  public void forgetParticipants(String livekitRoomName) {
    if (livekitRoomName == null || livekitRoomName.isBlank()) return;
    participantsCache.remove(livekitRoomName);
  }

  public LiveAudienceSnapshot getLiveAudienceSnapshot(String livekitRoomName, String hostIdentity) {
    String normalizedRoomName = livekitRoomName == null ? null : livekitRoomName.trim();
    if (normalizedRoomName == null || normalizedRoomName.isEmpty()) return null;
    String normalizedHostIdentity = hostIdentity == null ? "" : hostIdentity.trim();
    String cacheKey = normalizedRoomName + '\0' + normalizedHostIdentity;
    long now = System.currentTimeMillis();
    LiveAudienceCacheEntry cached = liveAudienceCache.get(cacheKey);
    if (cached != null && (now - cached.capturedAtMs()) <= LIVE_AUDIENCE_CACHE_TTL_MS) {
      return cached.snapshot();
    }
    try {
      Response<List<LivekitModels.ParticipantInfo>> response =
          getRoomClient().listParticipants(normalizedRoomName).execute();
      if (!response.isSuccessful() || response.body() == null) {
        return cached == null ? null : cached.snapshot();
      }
      LiveAudienceSnapshot snapshot = summarizeLiveAudience(response.body(), normalizedHostIdentity);
      liveAudienceCache.put(cacheKey, new LiveAudienceCacheEntry(now, snapshot));
      return snapshot;
    } catch (IOException e) {
      loggingService.logException(e);
      return cached == null ? null : cached.snapshot();
    }
  }

  static LiveAudienceSnapshot summarizeLiveAudience(List<LivekitModels.ParticipantInfo> participants,
      String hostIdentity) {
    int participantCount = 0;
    int viewerCount = 0;
    int speakerCount = 0;
    String normalizedHostIdentity = hostIdentity == null ? "" : hostIdentity.trim();
    for (LivekitModels.ParticipantInfo participant : (participants == null ? List.<LivekitModels.ParticipantInfo>of() : participants)) {
      if (!isUserVisibleParticipant(participant)) continue;
      participantCount++;
      String identity = participant.getIdentity() == null ? "" : participant.getIdentity().trim();
      if (!identity.equals(normalizedHostIdentity)) {
        viewerCount++;
      }
      if (participant.hasPermission() && !participant.getPermission().getCanPublish()) {
        continue;
      }
      speakerCount++;
    }
    return new LiveAudienceSnapshot(participantCount, viewerCount, speakerCount);
  }

  /** Whether an AUTHENTICATED user is present in the LiveKit room — guests, anonymous
   * and system identities don't count. */
  private boolean hasAuthedParticipant(String livekitRoomName) {
    if (livekitRoomName == null) return false;
    for (LivekitModels.ParticipantInfo p : listLiveParticipants(livekitRoomName)) {
      String id = p.getIdentity();
      if (id == null || id.isBlank()) continue;
      if (id.startsWith("guest-") || id.startsWith("anon_")) continue;
      if (isSystemParticipantIdentity(id)) continue;
      return true;
    }
    return false;
  }

  /** LiveKit roomName → live participant count, from a fresh listRooms call. */
  public Map<String, Integer> getLiveParticipantCounts() {
    try {
      List<LivekitModels.Room> liveRooms = getRoomClient().listRooms().execute().body();
      if (liveRooms == null || liveRooms.isEmpty()) return java.util.Map.of();
      return rememberLiveParticipantCounts(liveRooms);
    } catch (IOException e) {
      loggingService.logException(e);
      return java.util.Map.of();
    }
  }

  private record LiveParticipantCounts(Map<String, Integer> counts, long atMillis) {}

  private final AtomicReference<LiveParticipantCounts> liveParticipantCountsCache = new AtomicReference<>();

    @Value("${livekit.live-counts.max-age-ms:2000}")
    private long liveParticipantCountsMaxAgeMs = 2_000L;

    Map<String, Integer> rememberLiveParticipantCounts(List<LivekitModels.Room> liveRooms) {
        Map<String, Integer> counts = new HashMap<>(Math.max(1, liveRooms.size()));
        for (LivekitModels.Room r : liveRooms) {
            if (r.getName() != null && !r.getName().isBlank()) {
                counts.put(r.getName(), r.getNumParticipants());
            }
        }
        Map<String, Integer> snapshot = Map.copyOf(counts);
        liveParticipantCountsCache.set(new LiveParticipantCounts(snapshot, System.currentTimeMillis()));
        return snapshot;
    }

    public Optional<Map<String, Integer>> liveParticipantCountsSnapshot() {
        LiveParticipantCounts cached = liveParticipantCountsCache.get();
        if (cached != null && System.currentTimeMillis() - cached.atMillis() <= liveParticipantCountsMaxAgeMs) {
            return Optional.of(cached.counts());
        }
        try {
            List<LivekitModels.Room> liveRooms = getRoomClient().listRooms().execute().body();
            if (liveRooms == null) return Optional.empty();
            return Optional.of(rememberLiveParticipantCounts(liveRooms));
        } catch (RuntimeException | IOException e) {
            loggingService.logException(e);
            return Optional.empty();
        }
    }

    /**
     * Batch live participants for a set of LiveKit room names. A room with no participants (or a
     * failed lookup response) maps to an empty list; a room whose lookup throws an IO error is
     * left out of the result.
     */
    public Map<String, List<LivekitModels.ParticipantInfo>> getLiveParticipantsForRooms(Collection<String> livekitRoomNames, int limit) {
        if (livekitRoomNames == null || livekitRoomNames.isEmpty()) return Map.of();
        int safeLimit = Math.max(0, limit);
        Map<String, List<LivekitModels.ParticipantInfo>> out = new LinkedHashMap<>();
        RoomServiceClient client = getRoomClient();
        for (String name : livekitRoomNames) {
            if (name == null || name.isBlank()) continue;
            try {
                Response<List<LivekitModels.ParticipantInfo>> response = client.listParticipants(name).execute();
                List<LivekitModels.ParticipantInfo> body = response.isSuccessful() && response.body() != null
                        ? response.body() : List.of();
                if (body.isEmpty()) {
                    out.put(name, List.of());
                    continue;
                }
                // Keep only user-visible participants; a limit of 0 means no limit.
                List<LivekitModels.ParticipantInfo> trimmed = body.stream()
                        .filter(LiveKitService::isUserVisibleParticipant)
                        .limit(safeLimit == 0 ? Long.MAX_VALUE : safeLimit)
                        .toList();
                out.put(name, List.copyOf(trimmed));
            } catch (IOException e) {
                loggingService.logException(e);
            }
        }
        return out;
    }

    public void removeParticipant(String livekitRoomName, String identity) {
        try {
            getRoomClient().removeParticipant(livekitRoomName, identity).execute();
        } catch (IOException e) {
            loggingService.logException(e);
        }
    }

    public void muteParticipant(String livekitRoomName, String identity, String trackSid, boolean mute) {
        try {
            getRoomClient().mutePublishedTrack(livekitRoomName, identity, trackSid, mute).execute();
        } catch (IOException e) {
            loggingService.logException(e);
        }
    }

    /**
     * Set the LiveKit publish permission for a participant with per-source granularity.
     * Mic/camera are controlled independently; screen share is always granted so a
     * mic- or camera-banned participant can still present. Name and metadata are left
     * untouched by passing nulls. Failures are rethrown as {@link RuntimeException}.
     */
    public void setPublishPermission(String livekitRoomName, String identity, boolean allowMic, boolean allowCamera) {
        LivekitModels.ParticipantPermission.Builder permission = LivekitModels.ParticipantPermission.newBuilder()
                .setCanPublish(true)
                .setCanSubscribe(true)
                .setCanPublishData(true);
        if (!allowMic || !allowCamera) {
            // Only a partial/full revoke narrows the source list; a full grant leaves sources
            // unrestricted. Screen share stays allowed either way.
            if (allowMic) {
                permission.addCanPublishSources(LivekitModels.TrackSource.MICROPHONE);
            }
            if (allowCamera) {
                permission.addCanPublishSources(LivekitModels.TrackSource.CAMERA);
            }
            permission.addCanPublishSources(LivekitModels.TrackSource.SCREEN_SHARE);
            permission.addCanPublishSources(LivekitModels.TrackSource.SCREEN_SHARE_AUDIO);
        }
        try {
            Response<LivekitModels.ParticipantInfo> response = getRoomClient()
                    .updateParticipant(livekitRoomName, identity, null, null, permission.build())
                    .execute();
            if (!response.isSuccessful()) {
                throw new RuntimeException("LiveKit updateParticipant (publish-permission) failed: "
                        + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            throw new RuntimeException("LiveKit updateParticipant (publish-permission) IO error", e);
        }
    }

    /** Media sources that stay available to a banned participant so they can still present. */
    private static final List<String> SCREEN_SOURCES = List.of("screen_share", "screen_share_audio");

    /**
     * Restrict or restore publishing for a participant in a room and persist the change.
     * Granting both mic and camera removes the ban; otherwise the ban is created or updated
     * with the revoked sources.
     *
     * <p>Returns {@code true} when the ban store was updated, {@code false} when there is
     * no room/user or the ban store is unavailable.
     */
    @org.springframework.transaction.annotation.Transactional
    public boolean restrictPublishing(LiveKitRoom room, UUID userId,
                                      boolean allowMic, boolean allowCamera, UUID actorId) {
        if (room == null || userId == null || roomPublishBanRepository == null) {
            return false;
        }
        Optional<LiveKitRoomPublishBan> existing =
                roomPublishBanRepository.findByRoomIdAndUserId(room.getId(), userId);
        Date now = new Date();
        if (allowMic && allowCamera) {
            // Grant everything → clear the ban row entirely (the default is unbanned).
            existing.ifPresent(roomPublishBanRepository::delete);
        } else {
            LiveKitRoomPublishBan ban = existing.orElseGet(() ->
                    LiveKitRoomPublishBan.builder()
                            .id(UUID.randomUUID())
                            .roomId(room.getId())
                            .userId(userId)
                            .createdAt(now)
                            .build());
            ban.setMicBanned(!allowMic);
            ban.setCameraBanned(!allowCamera);
            ban.setBannedBy(actorId);
            ban.setUpdatedAt(now);
            roomPublishBanRepository.save(ban);
        }
        return true;
    }

    /** The durable mic/camera ban for a user in a room, or empty if unbanned / unsupported. */
    public Optional<LiveKitRoomPublishBan> findPublishBan(LiveKitRoom room, UUID userId) {
        if (room == null || userId == null || roomPublishBanRepository == null) return Optional.empty();
        return roomPublishBanRepository.findByRoomIdAndUserId(room.getId(), userId);
    }

    /** All durable mic/camera bans in a room. */
    public List<LiveKitRoomPublishBan> listPublishBans(UUID roomId) {
        if (roomId == null || roomPublishBanRepository == null) return List.of();
        return roomPublishBanRepository.findByRoomId(roomId);
    }

    /**
     * The media sources a partially banned participant may still publish: mic/camera when not
     * banned, plus screen share. Empty when the user is unbanned, fully silenced, or has no
     * surviving mic or camera.
     */
    public List<String> allowedPublishSources(LiveKitRoom room, UUID userId) {
        Optional<LiveKitRoomPublishBan> banOpt = findPublishBan(room, userId);
        if (banOpt.isEmpty() || banOpt.get().silencesCompletely()) {
            return List.of();
        }
        LiveKitRoomPublishBan ban = banOpt.get();
        List<String> allowed = new ArrayList<>();
        if (!ban.isMicBanned()) allowed.add("microphone");
        if (!ban.isCameraBanned()) allowed.add("camera");
        if (allowed.isEmpty()) return List.of();
        allowed.addAll(SCREEN_SOURCES);
        return allowed;
    }

    /**
     * May {@code userId} publish any media in {@code room} right now?
     *
     * <ul>
     *   <li>A complete ban always blocks.</li>
     *   <li>When the room's call mode restricts publishing, only the host and the
     *       co-speaker roster may publish.</li>
     * </ul>
     */
    public boolean canPublishInRoom(LiveKitRoom room, UUID userId) {
        if (room == null) return false;
        // A user fully silenced in this room must not regain publish at the next join.
        if (findPublishBan(room, userId).filter(LiveKitRoomPublishBan::silencesCompletely).isPresent()) {
            return false;
        }
        if (!room.effectiveCallMode().restrictsPublishing()) return true;
        if (userId == null) return false;
        // The host (and co-hosts) always hold the publish grant.
        if (isRoomHost(room, userId)) return true;
        return roomSpeakerRepository != null
                && roomSpeakerRepository.existsByRoomIdAndUserId(room.getId(), userId);
    }

    /** Room creator or invite creator. */
    private boolean isRoomHost(LiveKitRoom room, UUID userId) {
        if (room == null || userId == null) return false;
        return userId.equals(room.getCreatedBy()) || userId.equals(room.getInviteCreatedBy());
    }

    /** Co-speakers allowed to publish in a room. */
    public List<LiveKitRoomSpeaker> listSpeakers(UUID roomId) {
        if (roomId == null || roomSpeakerRepository == null) return List.of();
        return roomSpeakerRepository.findByRoomId(roomId);
    }

    /**
     * Grant a co-speaker the ability to publish, and apply the change to their live publish
     * permission immediately. Idempotent: an existing grant is returned unchanged.
     */
    @org.springframework.transaction.annotation.Transactional
    public LiveKitRoomSpeaker grantSpeaker(LiveKitRoom room, UUID userId, UUID grantedBy) {
        if (room == null || userId == null || roomSpeakerRepository == null) return null;
        Optional<LiveKitRoomSpeaker> existing =
                roomSpeakerRepository.findByRoomIdAndUserId(room.getId(), userId);
        if (existing.isPresent()) {
            return existing.get();
        }
        LiveKitRoomSpeaker speaker = LiveKitRoomSpeaker.builder()
                .id(UUID.randomUUID())
                .roomId(room.getId())
                .userId(userId)
                .grantedBy(grantedBy)
                .createdAt(new Date())
                .build();
        LiveKitRoomSpeaker saved = roomSpeakerRepository.save(speaker);
        applyLivePublishPermission(room, userId, true);
        return saved;
    }

    @org.springframework.transaction.annotation.Transactional
    public void revokeSpeaker(LiveKitRoom room, UUID userId) {
        if (room == null || userId == null || roomSpeakerRepository == null) return;
        roomSpeakerRepository.findByRoomIdAndUserId(room.getId(), userId)
                .ifPresent(roomSpeakerRepository::delete);
        // Hosts always keep publish.
        if (!isRoomHost(room, userId)) {
            applyLivePublishPermission(room, userId, false);
        }
    }

    /** Best-effort live LiveKit publish-permission grant; failure is non-fatal. */
    private void applyLivePublishPermission(LiveKitRoom room, UUID userId, boolean allowed) {
        if (room == null || !hasText(room.getLivekitRoomName()) || userId == null) return;
        try {
            LivekitModels.ParticipantPermission permission = LivekitModels.ParticipantPermission.newBuilder()
                    .setCanPublish(allowed)
                    .setCanSubscribe(true)
                    .setCanPublishData(true)
                    .build();
            getRoomClient().updateParticipant(room.getLivekitRoomName(), userId.toString(), null, null, permission).execute();
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    public List<LiveKitParticipantEvent> getParticipantHistory(UUID roomId) {
        return participantEventRepository.findByRoomIdOrderByCreatedAtDesc(roomId);
    }

    public void saveRoom(LiveKitRoom room) {
        roomRepository.save(room);
    }

    public Optional<LiveKitRoom> findRoomById(UUID roomId) {
        return roomRepository.findById(roomId);
    }

    public Optional<LiveKitRoom> findRoomByLivekitName(String livekitRoomName) {
        return roomRepository.findByLivekitRoomName(livekitRoomName);
    }

    public boolean canAccessRoom(UUID userId, UUID roomId) {
        if (roomId == null) return false;
        return findRoomById(roomId).map(room -> canAccessRoom(userId, room)).orElse(false);
    }

    /** Call chat attachments are served only to users who can access the message's room. */
    public boolean canAccessChatMessageAttachment(UUID userId, UUID messageId) {
        if (userId == null || messageId == null) return false;
        return chatMessageRepository.findById(messageId)
                .filter(msg -> !msg.isDeleted())
                .map(msg -> canAccessRoom(userId, msg.getRoomId()))
                .orElse(false);
    }

    public boolean canAccessRoom(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;

        LiveKitRoomType type = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        if (type == LiveKitRoomType.DM) {
            return userId.equals(room.getDmUserA()) || userId.equals(room.getDmUserB());
        }
        if (type == LiveKitRoomType.SELF) {
            return userId.equals(room.getDmUserA());
        }
        if (type == LiveKitRoomType.NETWORK_DM) {
            return userId.equals(room.getDmUserA());
        }
        if (type == LiveKitRoomType.GROUP) {
            return isGroupMember(userId, room.getId());
        }
        if (type == LiveKitRoomType.INVITE) {
            return userId.equals(room.getCreatedBy()) || userId.equals(room.getInviteCreatedBy());
        }
        // Other rooms: VIEW access to the linked item or the workspace.
        return (room.getLinkedItemId() != null && hasViewAccess(userId, room.getLinkedItemId()))
                || (room.getWorkspaceId() != null && hasViewAccess(userId, room.getWorkspaceId()));
    }

    /**
     * Read access to call chat: room access, or an accepted join request for the room's
     * active call session.
     */
    public boolean canAccessCallChat(UUID userId, LiveKitRoom room) {
        if (canAccessRoom(userId, room)) return true;
        if (userId == null || room == null || room.isDeleted()) return false;
        UUID activeSession = room.getActiveCallSessionId();
        if (activeSession == null) return false;
        return joinRequestRepository.existsByRequesterUserIdAndRoomIdAndStatusAndCallSessionId(
                userId, room.getId(), JoinRequestStatus.ACCEPTED, activeSession);
    }

    private boolean hasViewAccess(UUID userId, UUID itemId) {
        try {
            return accessManager.hasPermission(userId.toString(), itemId, AccessRight.VIEW);
        } catch (Exception e) {
            loggingService.logException(e);
            return false;
        }
    }

    public boolean isGroupMember(UUID userId, UUID roomId) {
        if (userId == null || roomId == null || groupMemberRepository == null) return false;
        return groupMemberRepository.existsByRoomIdAndUserId(roomId, userId);
    }

    /** Role of {@code userId} in a group, or empty if not a member. */
    public Optional<GroupMemberRole> groupMemberRole(UUID userId, UUID roomId) {
        if (userId == null || roomId == null || groupMemberRepository == null) return Optional.empty();
        return groupMemberRepository.findByRoomIdAndUserId(roomId, userId).map(GroupMember::getRole);
    }

    /** OWNER and ADMIN members of a group. */
    public List<com.eldanix.model.GroupMember> listGroupAuthors(UUID roomId) {
        if (roomId == null || groupMemberRepository == null) return List.of();
        return groupMemberRepository.findByRoomIdAndRoleIn(
                roomId, List.of(GroupMemberRole.OWNER, GroupMemberRole.ADMIN));
    }

    /** Total member count of a group; 0 when unavailable. */
    public int countGroupMembers(UUID roomId) {
        if (roomId == null || groupMemberRepository == null) return 0;
        return (int) groupMemberRepository.countByRoomId(roomId);
    }

    /**
     * Batch member counts for many group rooms in one query instead of one
     * {@link #countGroupMembers} per group. Rooms with no members are absent from the result.
     */
    public Map<UUID, Integer> countGroupMembersForRooms(Collection<UUID> roomIds) {
        if (roomIds == null || roomIds.isEmpty() || groupMemberRepository == null) return Map.of();
        Map<UUID, Integer> counts = new HashMap<>();
        for (Object[] row : groupMemberRepository.countByRoomIds(roomIds)) {
            if (row == null || row.length < 2 || row[0] == null || row[1] == null) continue;
            counts.put((UUID) row[0], ((Number) row[1]).intValue());
        }
        return counts;
    }

    /** User ids of the members of a group. */
    public List<UUID> listGroupMemberUserIds(UUID roomId) {
        if (roomId == null || groupMemberRepository == null) return List.of();
        return groupMemberRepository.findMemberUserIdsByRoomId(roomId);
    }

    /**
     * Who may receive room chat: DM participants, the self room's user, group members; other
     * rooms fall back to {@link #canAccessRoom(UUID, LiveKitRoom)}.
     */
    public boolean canReceiveRoomChat(UUID userId, UUID roomId) {
        if (userId == null || roomId == null) return false;
        return findRoomById(roomId).map(room -> canReceiveRoomChat(userId, room)).orElse(false);
    }

    private boolean canReceiveRoomChat(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;

        LiveKitRoomType type = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        if (type == LiveKitRoomType.DM) {
            return userId.equals(room.getDmUserA()) || userId.equals(room.getDmUserB());
        }
        if (type == LiveKitRoomType.SELF) {
            return userId.equals(room.getDmUserA());
        }
        if (type == LiveKitRoomType.GROUP) {
            return isGroupMember(userId, room.getId());
        }
        return canAccessRoom(userId, room);
    }

    /** Has this user any participant event recorded in an INVITE room? */
    public boolean wasInviteMeetingParticipant(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;
        if (room.getType() != LiveKitRoomType.INVITE) return false;
        return participantEventRepository.existsByRoomIdAndUserId(room.getId(), userId);
    }

    /**
     * Ids of the {@code recordings} during which {@code userId} attended the call, judged
     * against the room's participant event history.
     */
    public Set<UUID> attendedRecordingIds(UUID userId, LiveKitRoom room, List<LiveKitRecording> recordings) {
        if (userId == null || room == null || recordings == null || recordings.isEmpty()) return Set.of();
        List<LiveKitParticipantEvent> events =
                participantEventRepository.findByRoomIdOrderByCreatedAtDesc(room.getId());
        Set<UUID> attended = new HashSet<>();
        for (LiveKitRecording recording : recordings) {
            if (recording == null || recording.getId() == null) continue;
            Date from = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
            if (MeetingCallAttendees.during(
                    events, from, recording.getEndedAt(), LiveKitParticipantEvent::getUserId).contains(userId)) {
                attended.add(recording.getId());
            }
        }
        return attended;
    }

    public boolean canModerateRoom(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;
        if (room.getType() == LiveKitRoomType.DM) return false;
        if (room.getType() == LiveKitRoomType.SELF) return false;
        if (room.getType() == LiveKitRoomType.GROUP) {
            return groupMemberRole(userId, room.getId())
                    .map(r -> r == GroupMemberRole.OWNER || r == GroupMemberRole.ADMIN)
                    .orElse(false);
        }

        if (userId.equals(room.getCreatedBy())) return true;
        if (room.getType() == LiveKitRoomType.INVITE) {
            return userId.equals(room.getInviteCreatedBy());
        }
        return false;
    }

    @Value("${livekit.recording.start.moderators-only:false}")
    private boolean recordingStartModeratorsOnly = false;

    /** Per-room recording policy store. May be absent. */
    @Autowired(required = false)
    private RoomRecordingPolicyRepository roomRecordingPolicyRepository;

    void setRecordingStartModeratorsOnly(boolean moderatorsOnly) {
        this.recordingStartModeratorsOnly = moderatorsOnly;
    }

    /** Rooms that can be recorded: everything except self rooms and network DMs. */
    private static boolean recordableRoom(LiveKitRoom room) {
        if (room == null || room.isDeleted()) return false;
        LiveKitRoomType type = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        return type != LiveKitRoomType.SELF && type != LiveKitRoomType.NETWORK_DM;
    }

    /** Personal calls are 1:1 {@code DM} rooms. */
    private static boolean isPersonalCall(LiveKitRoom room) {
        return room != null && room.getType() == LiveKitRoomType.DM;
    }

    /**
     * Whether {@code userId} is currently among the live participants of the room's LiveKit call,
     * matched by identity (the user UUID).
     */
    public boolean isInLiveCall(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;
        String roomName = room.getLivekitRoomName();
        if (roomName == null || roomName.isBlank()) return false;
        String identity = userId.toString();
        return listLiveParticipants(roomName).stream()
                .anyMatch(participant -> identity.equals(participant.getIdentity()));
    }

    /** A user who can access the room or is currently in its live call. */
    public boolean isCallParticipant(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;
        return canAccessRoom(userId, room) || isInLiveCall(userId, room);
    }

    /**
     * Who may start a recording: in a personal call, anyone who can access the room. Otherwise
     * the room's {@link RecordingPolicy} applies: NOBODY denies everyone, a moderator always
     * qualifies, HOST denies non-moderators, and when the moderators-only switch is off any
     * call participant may start.
     */
    public boolean canStartRecording(UUID userId, LiveKitRoom room) {
        if (userId == null || !recordableRoom(room)) return false;
        if (isPersonalCall(room)) {
            return canAccessRoom(userId, room);
        }
        RecordingPolicy policy = recordingPolicyOf(room.getId());
        if (policy == RecordingPolicy.NOBODY) return false;
        if (canModerateRoom(userId, room)) return true;
        if (policy == RecordingPolicy.HOST) return false;
        if (recordingStartModeratorsOnly) return false;
        return isCallParticipant(userId, room);
    }

    /**
     * Who may capture a room. Returns the stored {@link RecordingPolicy},
     * {@code null} when no policy is set, or {@link RecordingPolicy#NOBODY} when the lookup fails.
     */
    public RecordingPolicy recordingPolicyOf(UUID roomId) {
        if (roomRecordingPolicyRepository == null || roomId == null) return null;
        try {
            return roomRecordingPolicyRepository.findById(roomId)
                .map(RoomRecordingPolicy::getPolicy)
                .orElse(null);
        } catch (RuntimeException e) {
            loggingService.logException(e);
            return RecordingPolicy.NOBODY;
        }
    }

    /** Whether the room's recording policy allows capture at all. */
    public boolean recordingAllowedByRoomPolicy(UUID roomId) {
        return recordingPolicyOf(roomId) != RecordingPolicy.NOBODY;
    }

    /**
     * Anyone allowed to stop any recording of the room may stop this one; otherwise only the
     * call participant who started a manual recording may stop it.
     */
    public boolean canStopRecording(UUID userId, LiveKitRoom room, LiveKitRecording recording) {
        if (userId == null || room == null || room.isDeleted() || recording == null) return false;
        if (recording.getRoomId() == null || !recording.getRoomId().equals(room.getId())) return false;

        if (canStopAnyRecording(userId, room)) return true;

        // The starter of a manual recording may stop it while still in the call.
        return userId.equals(recording.getStartedBy())
            && isManualRecordingReason(recording.getStartedReason())
            && isCallParticipant(userId, room);
    }

    public boolean canStopAnyRecording(UUID userId, LiveKitRoom room) {
        if (userId == null || room == null || room.isDeleted()) return false;
        if (isPersonalCall(room)) return canAccessRoom(userId, room);
        return canModerateRoom(userId, room);
    }

    public static boolean isManualRecordingReason(String startedReason) {
        return MANUAL_RECORDING_REASON.equals(startedReason)
            || PARTICIPANT_RECORDING_REASON.equals(startedReason);
    }

    public Optional<LiveKitRecording> findRecordingByEgressId(String egressId) {
        if (egressId == null || egressId.isBlank()) return Optional.empty();
        return recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(egressId);
    }

    /**
     * Deliver an arbitrary payload to specific participants over LiveKit's reliable
     * data channel — no database involved. {@code destinationIdentities} limits the
     * recipients; {@code null} or empty broadcasts to everyone in the room.
     */
    public void sendData(String livekitRoomName, byte[] data, List<String> destinationIdentities) {
        try {
            if (destinationIdentities == null || destinationIdentities.isEmpty()) {
                getRoomClient().sendData(livekitRoomName, data,
                    LivekitModels.DataPacket.Kind.RELIABLE).execute();
            } else {
                getRoomClient().sendData(livekitRoomName, data,
                    LivekitModels.DataPacket.Kind.RELIABLE, destinationIdentities).execute();
            }
        } catch (IOException e) {
            loggingService.logException(e);
        }
    }

    /**
     * Keeps a textual 'clientKind' from the previous metadata when the new metadata is a JSON
     * object without one, since LiveKit replaces metadata wholesale on every update. If the
     * update already carries clientKind it's left untouched. Best-effort: any parse failure
     * returns the incoming metadata as-is.
     */
    String keepClientKind(String previousMetadata, String newMetadata) {
        if (previousMetadata == null || previousMetadata.isBlank() || newMetadata == null) {
            return newMetadata;
        }
        try {
            JsonNode previous = objectMapper.readTree(previousMetadata);
            JsonNode kind = previous == null ? null : previous.get("clientKind");
            if (kind == null || !kind.isTextual()) return newMetadata;

            JsonNode next = objectMapper.readTree(newMetadata);
            if (!(next instanceof ObjectNode obj)) return newMetadata;
            if (obj.has("clientKind")) return newMetadata;

            obj.put("clientKind", kind.asText());
            return objectMapper.writeValueAsString(obj);
        } catch (Exception ignored) {
            return newMetadata;
        }
    }

    /**
     * Replace a participant's name and metadata in EVERY LiveKit room the participant is in,
     * and return how many were updated.
     *
     * A LiveKit participant is identified by `identity` within a room, and a user can sit in
     * several rooms at once, each with its own participant of the SAME identity, so all of
     * them are updated.
     */
    public int syncParticipantMetadata(String identity, String newName, String newMetadata) {
        int updated = 0;
        try {
            RoomServiceClient client = getRoomClient();
            List<LivekitModels.Room> rooms = client.listRooms().execute().body();
            if (rooms == null) return 0;
            for (LivekitModels.Room room : rooms) {
                try {
                    List<LivekitModels.ParticipantInfo> participants =
                        client.listParticipants(room.getName()).execute().body();
                    if (participants == null) continue;
                    for (LivekitModels.ParticipantInfo p : participants) {
                        if (identity.equals(p.getIdentity())) {
                            client.updateParticipant(room.getName(), identity, newName,
                                keepClientKind(p.getMetadata(), newMetadata)).execute();
                            updated++;
                            break; // at most one participant per identity per room
                        }
                    }
                } catch (IOException e) {
                    loggingService.logException(e);
                }
            }
        } catch (IOException e) {
            loggingService.logException(e);
        }
        return updated;
    }

    public WebhookReceiver getWebhookReceiver() {
        return new WebhookReceiver(config.getLivekitApiKey(), config.getLivekitWebhookSecret());
    }

    // Recently seen webhook ids, bounded to 2048 entries;
    // the least recently accessed entries are evicted first when we exceed it.
    private final Map<String, Boolean> seenWebhookIds = Collections.synchronizedMap(
        new LinkedHashMap<String, Boolean>(2048, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > 2048;
            }
        }
    );

    /**
     * Process a verified LiveKit webhook event. Deliveries whose id was already seen
     * are skipped.
     */
    @Transactional
    public void processWebhookEvent(LivekitWebhook.WebhookEvent event) {
        String eventType = event.getEvent();
        String webhookId = event.getId();

        // Deduplicate: redelivered webhooks carry the same id.
        if (webhookId != null && !webhookId.isEmpty()) {
            Boolean previous = seenWebhookIds.putIfAbsent(webhookId, Boolean.TRUE);
            if (previous != null) {
                loggingService.logInfo("[LiveKit] Dedup webhook id=" + webhookId + " (" + eventType + ")");
                return;
            }
        }

        loggingService.logInfo("[LiveKit] Webhook: " + eventType);

        // Drop the room's cached participants on events that change them.
        if (event.hasRoom()) {
            switch (eventType) {
                case "participant_joined":
                case "participant_left":
                case "room_started":
                case "room_finished":
                case "track_published":
                case "track_unpublished":
                case "track_muted":
                case "track_unmuted":
                    forgetParticipants(event.getRoom().getName());
                    break;
                default:
                    break;
            }
        }

        switch (eventType) {
            case "room_started":
                handleRoomStarted(event);
                break;
            case "room_finished":
                handleRoomFinished(event);
                break;
            case "participant_joined":
                handleParticipantEvent(event, "JOINED");
                break;
            case "participant_left":
                handleParticipantEvent(event, "LEFT");
                break;
            case "track_published":
                handleTrackEvent(event, "track_published");
                break;
            case "track_unpublished":
                handleTrackEvent(event, "track_unpublished");
                break;
            case "track_muted":
                handleTrackEvent(event, "track_muted");
                break;
            case "track_unmuted":
                handleTrackEvent(event, "track_unmuted");
                break;
            case "egress_started":
                handleEgressEvent(event, "ACTIVE");
                break;
            case "egress_updated":
                handleEgressEvent(event, null);
                break;
            case "egress_ended":
                handleEgressEvent(event, null);
                break;
            default:
                loggingService.logInfo("[LiveKit] Unhandled event: " + eventType);
        }
    }

        // ====================== Track fan-out ======================

    private String trackSourceToString(LivekitModels.TrackSource src) {
        if (src == null) return "unknown";
        return switch (src) {
            case MICROPHONE -> "microphone";
            case CAMERA -> "camera";
            case SCREEN_SHARE, SCREEN_SHARE_AUDIO -> "screen_share";
            default -> "unknown";
        };
    }

    private void handleTrackEvent(LivekitWebhook.WebhookEvent event, String fanoutType) {
        if (!event.hasRoom() || !event.hasParticipant() || !event.hasTrack()) return;

        String roomName = event.getRoom().getName();
        var p = event.getParticipant();

        // Track events of system participants are not fanned out.
        if (isSystemParticipantIdentity(p.getIdentity())) {
            loggingService.logInfo("[webhook] " + fanoutType + " room=" + roomName
                + " ignored system participant=" + p.getIdentity());
            return;
        }

        var roomOpt = roomRepository.findByLivekitRoomName(roomName);
        if (roomOpt.isEmpty()) {
            loggingService.logInfo("[webhook] " + fanoutType + " room=" + roomName + " -> unresolved");
            return;
        }
        var room = roomOpt.get();
        var t = event.getTrack();

        var data = new HashMap<String, Object>();
        data.put("roomId", room.getId().toString());
        data.put("identity", p.getIdentity());
        data.put("trackSid", t.getSid());
        data.put("source", trackSourceToString(t.getSource()));

        loggingService.logInfo("[webhook] " + fanoutType + " room=" + roomName
            + " -> resolved roomId=" + room.getId()
            + ", workspaceId=" + room.getWorkspaceId());

        liveKitSseFanoutService.publish(new LiveKitEventBus.Event(
            fanoutType,
            room.getWorkspaceId(),
            room.getId(),
            data
        ));

        if ("track_published".equals(fanoutType)) {
            maybeAutoStartRecording(room, "track_published", parseUuidOrNull(p.getIdentity()), p.getIdentity());
            maybeStartParticipantAudioRecording(room, p, t);
        }

        // Screen-share interval tracking (close segment on track_unpublished).
        recordScreenShareEvent(fanoutType, room, p, t);

        // Camera-on interval tracking.
        recordCameraEvent(fanoutType, room, p, t);
    }

    /**
     * Records camera state against the active primary recording:
     * {@code track_published} / {@code track_unmuted} start an interval for a CAMERA
     * track; {@code track_unpublished} / {@code track_muted} close it. Best-effort.
     */
    private void recordCameraEvent(
        String fanoutType,
        LiveKitRoom room,
        LivekitModels.ParticipantInfo participant,
        LivekitModels.TrackInfo track
    ) {
        if (cameraOnSegmentService == null) return;
        if (track == null || track.getSource() != LivekitModels.TrackSource.CAMERA) return;

        LiveKitRecording rec = findActivePrimaryRecording(room.getId()).orElse(null);
        if (rec == null) return;

        try {
            boolean cameraOn = "track_published".equals(fanoutType)
                || "track_unmuted".equals(fanoutType);
            boolean cameraOff = "track_unpublished".equals(fanoutType)
                || "track_muted".equals(fanoutType);

            if (cameraOn) {
                cameraOnSegmentService.onCameraOn(
                    rec,
                    room.getId(),
                    parseUuidOrNull(participant.getIdentity()),
                    participant.getIdentity(),
                    participant.getName(),
                    track.getSid(),
                    new Date()
                );
            } else if (cameraOff) {
                cameraOnSegmentService.onCameraOff(rec, track.getSid(), new Date());
            }
        } catch (Exception e) {
            // Best-effort: interval tracking must never break webhook processing.
            loggingService.logInfo("[webhook] camera interval not recorded roomId=" + room.getId()
                + " trackSid=" + track.getSid() + " error=" + e.getMessage());
        }
    }

    private void recordScreenShareEvent(
        String fanoutType,
        LiveKitRoom room,
        LivekitModels.ParticipantInfo participant,
        LivekitModels.TrackInfo track
    ) {
        if (screenShareSegmentService == null) return;
        if (track == null) return;
        if (!"screen_share".equals(trackSourceToString(track.getSource()))) return;

        LiveKitRecording rec = findActivePrimaryRecording(room.getId()).orElse(null);
        if (rec == null) return;

        try {
            if ("track_published".equals(fanoutType)) {
                screenShareSegmentService.onScreenShareStarted(
                    rec,
                    room.getId(),
                    parseUuidOrNull(participant.getIdentity()),
                    participant.getIdentity(),
                    participant.getName(),
                    track.getSid(),
                    new Date()
                );
            } else if ("track_unpublished".equals(fanoutType)) {
                screenShareSegmentService.onScreenShareStopped(rec, track.getSid(), new Date());
            }
        } catch (Exception e) {
            // Best-effort: interval tracking must never break webhook processing.
            loggingService.logInfo("[webhook] screen share interval not recorded roomId=" + room.getId()
                + " trackSid=" + track.getSid() + " error=" + e.getClass().getSimpleName());
        }
    }

    /**
     * Starts a per-track audio egress for a microphone track while a primary recording
     * of the room is running.
     */
    private void maybeStartParticipantAudioRecording(
        LiveKitRoom room,
        LivekitModels.ParticipantInfo participant,
        LivekitModels.TrackInfo track
    ) {
        maybeStartParticipantAudioRecording(room, participant, track, null);
    }

    /**
     * Hashed per-trackSid locks serializing the stale-check + startTrackEgress + save
     * for one track, so two concurrent callers (the track_published webhook racing the
     * published-tracks sweep) can't each pass the {@code existsByRecordingIdAndTrackSid}
     * check and both record the same track twice. Striped (not one global lock) so
     * unrelated tracks rarely serialize against each other's LiveKit round-trips.
     */
    private static final Object[] TRACK_START_LOCKS = new Object[64];
    static {
        for (int i = 0; i < TRACK_START_LOCKS.length; i++) {
            TRACK_START_LOCKS[i] = new Object();
        }
    }

    static final long ENDING_GRACE_MS = 60000L;

    @Autowired(required = false)
    private ChannelRoomRepository channelRoomRepository;

    public static final int MAX_DISTINCT_REACTIONS = 5;
    public static final String SELF_CHAT_NAME = "Saved Messages";

    @Autowired(required = false)
    private ConfidentialityService confidentialityService;

    @Autowired(required = false)
    private WorkspaceQuotaService workspaceQuotaService;

    public static final String MANUAL_RECORDING_REASON = "manual";
    public static final String PARTICIPANT_RECORDING_REASON = "manual_participant";

    private void maybeStartParticipantAudioRecording(
        LiveKitRoom room,
        LivekitModels.ParticipantInfo participant,
        LivekitModels.TrackInfo track,
        LiveKitRecording activeRecording
    ) {
        String trackKey = track == null ? "" : track.getSid();
        int lockIndex = Math.floorMod(trackKey.hashCode(), TRACK_START_LOCKS.length);
        synchronized (TRACK_START_LOCKS[lockIndex]) {
            startParticipantAudioRecordingLocked(room, participant, track, activeRecording);
        }
    }

    private void startParticipantAudioRecordingLocked(
        LiveKitRoom room,
        LivekitModels.ParticipantInfo participant,
        LivekitModels.TrackInfo track,
        LiveKitRecording activeRecording
    ) {
        if (!participantAudioRecordingEnabled) return;
        if (participantRecordingRepository == null) return;
        if (room == null || participant == null || track == null) return;
        if (track.getSource() != LivekitModels.TrackSource.MICROPHONE) return;

        // Use the given recording, or else the room's running primary recording.
        LiveKitRecording rec = activeRecording != null
            ? activeRecording
            : findRunningPrimaryRecording(room.getId()).orElse(null);
        if (rec == null) return;

        // Dedup against any prior egress for this exact track within this recording.
        // LiveKit's track-egress API has no idempotency key, so the check has to be local.
        if (!participantTracksRecordable(room, rec)) return;
        if (rec.getId() == null || !hasText(track.getSid())) return;
        if (participantRecordingRepository.existsByRecordingIdAndTrackSid(rec.getId(), track.getSid())) return;

        // Confidentiality: skip audio recording in case a confidentiality policy is applied
        if (!recordingAllowedByConfidentiality(room.getId())) return;
        if (!recordingAllowedByRoomPolicy(room.getId())) return;

        // Stop running egresses of this track that belong to another recording first,
        // so no orphan keeps recording a participant nobody can stop.
        stopStaleTrackEgresses(room.getId(), track.getSid(), rec.getId());

        try {
            LivekitEgress.DirectFileOutput fileOutput = buildParticipantAudioFileOutput(
                room,
                participant.getIdentity(),
                track.getSid()
            );
            Response<LivekitEgress.EgressInfo> response = getEgressClient()
                .startTrackEgress(room.getLivekitRoomName(), fileOutput, track.getSid())
                .execute();

            if (!response.isSuccessful() || response.body() == null) {
                loggingService.logInfo("[livekit-egress] participant audio start failed roomId=" + room.getId()
                    + " trackSid=" + track.getSid()
                    + " status=" + response.code());
                return;
            }

            LivekitEgress.EgressInfo info = response.body();
            Date now = new Date();
            participantRecordingRepository.save(
                LiveKitParticipantRecording.builder()
                    .recordingId(rec.getId())
                    .roomId(room.getId())
                    .egressId(info.getEgressId())
                    .trackSid(track.getSid())
                    .participantIdentity(participant.getIdentity())
                    .participantUserId(resolveParticipantUserId(participant))
                    .participantName(resolveParticipantName(participant))
                    .status(info.getStatus().name())
                    .startedAt(now)
                    .createdAt(now)
                    .build()
            );

            loggingService.logInfo("[livekit-egress] participant audio started roomId=" + room.getId()
                + " participant=" + participant.getIdentity()
                + " trackSid=" + track.getSid()
                + " egressId=" + info.getEgressId());
        } catch (Exception e) {
            loggingService.logInfo("[livekit-egress] participant audio start error roomId=" + room.getId()
                + " trackSid=" + track.getSid()
                + " error=" + e.getMessage());
        }
    }

    /**
     * Statuses of a per-track egress that is still recording (or in the process of
     * starting).
     */
    static final List<String> RUNNING_TRACK_EGRESS_STATUSES =
        List.of("EGRESS_ACTIVE", "ACTIVE", "STARTING", "EGRESS_STARTING");

    private static final List<String> STRANDED_EGRESS_STATUSES =
        List.of("EGRESS_ACTIVE", "ACTIVE", "STARTING", "EGRESS_STARTING");

    private static final List<String> STRANDED_ROOM_EGRESS_STATUSES =
        List.of("EGRESS_ACTIVE", "ACTIVE", "STARTING", "EGRESS_STARTING", "ENDING", "EGRESS_ENDING");

    /**
     * Stops any running per-track egress already recording the given trackSid on a different
     * recording than {@code currentRecordingId} (or on any recording when it is {@code null}).
     * No-op when nothing collides. Best-effort per stale row.
     */
    private void stopStaleTrackEgresses(UUID roomId, String trackSid, UUID currentRecordingId) {
        if (participantRecordingRepository == null || roomId == null || !hasText(trackSid)) return;
        for (LiveKitParticipantRecording stale
            : participantRecordingRepository.findByRoomIdAndTrackSidAndStatusIn(
                roomId, trackSid, RUNNING_TRACK_EGRESS_STATUSES)) {
            if (stale == null || !hasText(stale.getEgressId())) continue;
            if (currentRecordingId == null || !currentRecordingId.equals(stale.getRecordingId())) {
                var stopped = stopEgressOnLiveKit(stale.getEgressId());
                loggingService.logInfo("[livekit-egress] stale participant audio stopped before restart"
                    + " roomId=" + roomId
                    + " trackSid=" + trackSid
                    + " egressId=" + stale.getEgressId()
                    + " accepted=" + stopped.accepted());
            }
        }
    }

    private UUID resolveParticipantUserId(LivekitModels.ParticipantInfo participant) {
        UUID fromIdentity = parseUuidOrNull(participant.getIdentity());
        if (fromIdentity != null) return fromIdentity;
        if (!hasText(participant.getMetadata())) return null;
        try {
            JsonNode metadata = objectMapper.readTree(participant.getMetadata());
            for (String field : List.of("userId", "externalUserId")) {
                JsonNode value = metadata.get(field);
                if (value != null && value.isTextual()) {
                    UUID parsed = parseUuidOrNull(value.asText());
                    if (parsed != null) return parsed;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private String resolveParticipantName(LivekitModels.ParticipantInfo participant) {
        if (hasText(participant.getMetadata())) {
            try {
                JsonNode metadata = objectMapper.readTree(participant.getMetadata());
                for (String field : List.of("name", "nickname", "displayName")) {
                    JsonNode value = metadata.get(field);
                    if (value != null && value.isTextual() && hasText(value.asText())) {
                        return value.asText().trim();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return hasText(participant.getName()) ? participant.getName().trim() : null;
    }

    private void startParticipantAudioRecordingsForPublishedTracks(
        LiveKitRoom room,
        LiveKitRecording activeRecording,
        String reason
    ) {
        if (!participantAudioRecordingEnabled) return;
        if (participantRecordingRepository == null) return;
        if (room == null || activeRecording == null || activeRecording.getId() == null) return;
        if (!hasText(room.getLivekitRoomName())) return;

        int attempted = 0;
        for (LivekitModels.ParticipantInfo participant : listLiveParticipants(room.getLivekitRoomName())) {
            if (!isUserVisibleParticipant(participant)) continue;
            for (LivekitModels.TrackInfo track : participant.getTracksList()) {
                if (track == null || track.getMuted()) continue;
                if (track.getSource() != LivekitModels.TrackSource.MICROPHONE) continue;
                attempted++;
                maybeStartParticipantAudioRecording(room, participant, track, activeRecording);
            }
        }

        loggingService.logInfo("[livekit-egress] participant audio sweep " + reason
            + " roomId=" + room.getId()
            + " livekitRoom=" + room.getLivekitRoomName()
            + " recordingId=" + activeRecording.getId()
            + " attempted=" + attempted);
    }

    // Participant audio 의 1회성 followup sweep. 5s/15s 후 같은 sweep 을 두 번 더 돌린다.
    private void scheduleParticipantAudioSweepFollowups(LiveKitRoom room, LiveKitRecording recording, String reason) {
        if (!participantAudioRecordingEnabled || taskScheduler == null || room == null || recording == null) return;
        if (room.getId() == null || recording.getId() == null) return;
        final UUID roomId = room.getId();
        final UUID recordingId = recording.getId();
        for (long delayMs : PARTICIPANT_AUDIO_SWEEP_FOLLOWUP_DELAYS_MS) {
            taskScheduler.schedule(
                () -> startParticipantAudioRecordingsForPublishedTracksById(roomId, recordingId, reason + "_followup_" + delayMs + "ms"),
                Instant.now().plusMillis(delayMs)
            );
        }
    }

    // Public entrypoint: backfill sweep + 1회성 followup 예약을 묶음 실행한다.
    public void catchUpParticipantAudioAfterStart(LiveKitRoom room, LiveKitRecording recording, String reason) {
        if (room == null || recording == null) return;
        startParticipantAudioRecordingsForPublishedTracks(room, recording, reason);
        scheduleParticipantAudioSweepFollowups(room, recording, reason);
    }

    // followup runnable 진입점 — scheduler thread 가 실행. 그 시점의 room/recording 을 다시 로드한다.
    private void startParticipantAudioRecordingsForPublishedTracksById(UUID roomId, UUID recordingId, String reason) {
        try {
            LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
            LiveKitRecording recording = recordingRepository.findById(recordingId).orElse(null);
            if (room == null || recording == null) return;
            startParticipantAudioRecordingsForPublishedTracks(room, recording, reason);
        } catch (Exception e) {
            loggingService.logInfo("[livekit-egress] participant audio sweep followup failed reason=" + reason
                    + " roomId=" + roomId + " recordingId=" + recordingId + " error=" + e.getMessage());
        }
    }

    private void handleRoomStarted(LivekitWebhook.WebhookEvent event) {
        if (!event.hasRoom()) {
            return;
        }
        String roomName = event.getRoom().getName();
        Optional<LiveKitRoom> roomOpt = roomRepository.findByLivekitRoomName(roomName);
        if (roomOpt.isEmpty()) {
            loggingService.logInfo("[webhook] room_started room=" + roomName + " -> unresolved");
            return;
        }

        LiveKitRoom room = roomOpt.get();
        room.setActive(true);
        room.setEndedAt(null);
        room.setUpdatedAt(new Date());
        roomRepository.save(room);
        loggingService.logInfo("[webhook] room_started room=" + roomName + " -> resolved roomId=" + room.getId()
                + ", workspaceId=" + room.getWorkspaceId());
        // room_started 에는 initiator 가 없으므로 createdBy 를 fallback 으로, identity 는 null 로 넘긴다.
        maybeAutoStartRecording(room, "room_started", room.getCreatedBy(), null);
        publishRoomLifecycle(room, "room_started", false);
    }

    private void handleRoomFinished(LivekitWebhook.WebhookEvent event) {
        if (!event.hasRoom()) {
            return;
        }
        String roomName = event.getRoom().getName();
        Optional<LiveKitRoom> roomOpt = roomRepository.findByLivekitRoomName(roomName);
        if (roomOpt.isEmpty()) {
            loggingService.logInfo("[webhook] room_finished room=" + roomName + " -> unresolved");
            return;
        }

        LiveKitRoom room = roomOpt.get();
        room.setActive(false);
        room.setEndedAt(new Date());
        room.setUpdatedAt(new Date());
        roomRepository.save(room);
        // 미완료 per-call 세션을 닫는다.
        forceCloseCallSession(room, "ROOM_FINISHED");

        // DM 당사자에게는 dm_call_ended 를 별도로 보낸다.
        if (room.getType() == LiveKitRoomType.DM) {
            publishDmCallEnded(room, new Date(), null);
        }
        LiveKitRoomType roomType = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        // INVITE 만 room_finished, 나머지 타입은 channel_vacated.
        String eventType = switch (roomType) {
            case DM, GROUP, NETWORK_DM, NETWORK_CHANNEL, SELF -> "channel_vacated";
            case INVITE -> "room_finished";
        };
        loggingService.logInfo("[webhook] room_finished room=" + roomName + " -> resolved roomId=" + room.getId()
                + ", workspaceId=" + room.getWorkspaceId() + ", type=" + roomType + ", event=" + eventType);
        publishRoomLifecycle(room, eventType, false);
        // channel_vacated 뒤에도 room_finished 를 추가로 발행한다.
        if (!"room_finished".equals(eventType)) {
            publishRoomLifecycle(room, "room_finished", false);
        }
    }

    private void handleParticipantEvent(LivekitWebhook.WebhookEvent event, String type) {
        if (!event.hasParticipant() || !event.hasRoom()) {
            return;
        }

        String roomName = event.getRoom().getName();
        Optional<LiveKitRoom> roomOpt = roomRepository.findByLivekitRoomName(roomName);
        if (roomOpt.isEmpty()) {
            String fanoutType = "JOINED".equals(type) ? "participant_joined" : "participant_left";
            loggingService.logInfo("[webhook] " + fanoutType + " room=" + roomName + " -> unresolved");
            return;
        }

        LivekitModels.ParticipantInfo participant = event.getParticipant();
        String identity = participant.getIdentity();
        if (isSystemParticipantIdentity(identity)) {
            // 시스템 참여자는 기록/fan-out 하지 않고 로그만 남긴다.
            String fanoutType = "JOINED".equals(type) ? "participant_joined" : "participant_left";
            loggingService.logInfo("[webhook] " + fanoutType + " room=" + roomName + " ignored system participant="
                    + identity);
            return;
        }
        LiveKitRoom room = roomOpt.get();
        // 기록과 fan-out 에 같은 timestamp 를 사용한다.
        Date now = new Date();
        recordParticipantEvent(room, identity, participant.getName(), participant.getMetadata(), type, now);

        UUID joinerUserId = parseUuidOrNull(identity);
        if ("JOINED".equals(type)) {
            openOrReuseCallSession(room, joinerUserId);
            maybeAutoStartRecording(room, "participant_joined", joinerUserId, identity);
        } else {
            int remaining = event.hasRoom() && event.getRoom() != null ? event.getRoom().getNumParticipants() : 0;
            onCallParticipantLeft(room, remaining);
        }

        String fanoutType = "JOINED".equals(type) ? "participant_joined" : "participant_left";
        loggingService.logInfo("[webhook] " + fanoutType + " room=" + roomName + " -> resolved roomId=" + room.getId()
                + ", workspaceId=" + room.getWorkspaceId());
        publishParticipantFanout(room, identity, participant.getName(), participant.getMetadata(), type, now, false);

        // DM 에서는 한 쪽이 나가면 통화를 종료한다.
        if ("LEFT".equals(type)) {
            maybeEndDmCall(room, identity);
        }
    }

    // 비활성 DM 방을 조건부 UPDATE 로 재활성화하고 양쪽 당사자에게 room_started 를 보낸다.
    @Transactional
    public void activateDmRoomForToken(LiveKitRoom room) {
        if (room == null || room.getType() != LiveKitRoomType.DM || room.isDeleted()) return;
        if (room.isActive()) return;
        Date now = new Date();
        int updated = roomRepository.markActiveIfInactive(room.getId(), now);
        if (updated == 0) return; // 다른 경로가 이미 활성화했다.
        room.setActive(true);
        room.setEndedAt(null);
        room.setUpdatedAt(now);
        Map<String, Object> data = new HashMap<>();
        data.put("roomId", room.getId().toString());
        if (room.getDmUserA() != null) {
            eventBus.publish(new LiveKitEventBus.Event("room_started", null, room.getDmUserA(), room.getId(), data));
        }
        if (room.getDmUserB() != null) {
            eventBus.publish(new LiveKitEventBus.Event("room_started", null, room.getDmUserB(), room.getId(), data));
        }
        loggingService.logInfo("[livekit] dm_room_reactivated room=" + room.getLivekitRoomName() + " roomId=" + room.getId());
    }

    /**
     * 차단 시 두 사용자 사이의 활성 DM 통화를 종료한다.
     * <p>DM 방은 정렬된 (a, b) 쌍으로 조회하며, 종료는 차단자 명의로 {@link #forceEndDmCall}에 맡긴다.
     */
    @Transactional
    public void endActiveDmCallOnBlock(UUID blocker, UUID blocked) {
        if (blocker == null || blocked == null || blocker.equals(blocked)) return;

        final UUID a = blocker.compareTo(blocked) <= 0 ? blocker : blocked;
        final UUID b = a.equals(blocker) ? blocked : blocker;

        roomRepository.findFirstByDmUserAAndDmUserBAndDeletedFalseOrderByCreatedAtAsc(a, b)
            .filter(LiveKitRoom::isActive)
            .ifPresent(room -> {
                try {
                    forceEndDmCall(room.getId(), blocker);
                } catch (Exception e) {
                    loggingService.logException(e);
                }
            });
    }

    /**
     * DM 방의 활성 통화를 즉시 종료한다. 요청자는 DM 참여자여야 한다.
     *
     * @throws IllegalArgumentException 요청자가 DM 참여자가 아닐 경우
     */
    @Transactional
    public void forceEndDmCall(UUID roomId, UUID requesterId) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.DM || room.isDeleted()) return;
        if (requesterId == null || (!requesterId.equals(room.getDmUserA()) && !requesterId.equals(room.getDmUserB()))) {
            throw new IllegalArgumentException("requester is not a DM participant");
        }
        boolean toreDown = maybeEndDmCall(room, requesterId.toString());
        // 이미 비활성이라 teardown 이 없었어도 dm_call_ended 는 보낸다.
        if (!toreDown) {
            publishDmCallEnded(room, new Date(), requesterId.toString());
        }
    }

    /**
     * DM 이 아닌 방의 통화를 모더레이션 권한으로 강제 종료한다.
     *
     * <p>DB 플래그 갱신, per-call 세션 종료, LiveKit 참여자 제거와 deleteRoom, 라이프사이클 이벤트 발행을 묶어 실행한다.
     *
     * @throws IllegalArgumentException 요청자가 모더레이션 권한이 없을 경우
     */
    @Transactional
    public void forceEndRoomCall(UUID roomId, UUID requesterId, String reason) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        if (room == null || room.isDeleted() || room.getType() == LiveKitRoomType.DM) return;
        if (!canModerateRoom(requesterId, room)) {
            throw new IllegalArgumentException("requester cannot end this room");
        }

        Date endedAt = new Date();
        // 다른 종료 경로와의 경쟁을 피하기 위해 conditional UPDATE.
        if (room.isActive()) {
            int updated = roomRepository.markInactiveIfActive(room.getId(), endedAt);
            if (updated > 0) {
                room.setActive(false);
                room.setEndedAt(endedAt);
            }
        } else if (room.getEndedAt() == null) {
            room.setEndedAt(endedAt);
        }

        // 1) 진행 중인 per-call 세션 종료.
        String effectiveReason = reason == null || reason.isBlank() ? "HOST_ENDED" : reason.trim();
        forceCloseCallSession(room, effectiveReason);

        // 2) 종료 시각이 없는 INVITE 는 지금 만료시킨다.
        if (room.getType() == LiveKitRoomType.INVITE && room.getInviteEndsAt() == null) {
            room.setInviteExpiresAt(endedAt);
        }

        room.setActive(false);
        room.setUpdatedAt(endedAt);
        roomRepository.save(room);

        String roomName = room.getLivekitRoomName();
        if (roomName != null && !roomName.isBlank()) {
            // 3a. 시스템 참여자를 제외한 live 참여자를 제거한다.
            try {
                for (LivekitModels.ParticipantInfo p : listLiveParticipants(roomName)) {
                    String identity = p.getIdentity();
                    if (identity == null || identity.isBlank()) continue;
                    if (isSystemParticipantIdentity(identity)) continue;
                    try {
                        Response<?> rmResp = getRoomClient().removeParticipant(roomName, identity).execute();
                        loggingService.logInfo("[livekit] removeParticipant name=" + roomName
                            + " identity=" + identity + " http=" + rmResp.code());
                    } catch (IOException e) {
                        loggingService.logInfo("[livekit] removeParticipant name=" + roomName
                            + " identity=" + identity + " IOException=" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                loggingService.logException(e);
            }
            // 3b. LiveKit 서버의 방을 best-effort 로 삭제한다.
            try {
                Response<?> resp = getRoomClient().deleteRoom(roomName).execute();
                loggingService.logInfo("[livekit] deleteRoom name=" + roomName
                    + " http=" + resp.code()
                    + (resp.isSuccessful() ? " ok" : " body=" + (resp.errorBody() != null ? resp.errorBody().string() : "<null>")));
            } catch (IOException e) {
                loggingService.logInfo("[livekit] deleteRoom name=" + roomName
                    + " IOException=" + e.getMessage());
                loggingService.logException(e);
            }
        }

        // 4. 방 타입별 라이프사이클 이벤트 발행.
        LiveKitRoomType roomType = room.getType() != null ? room.getType() : LiveKitRoomType.GROUP;
        String eventType = switch (roomType) {
            case DM             -> "dm_call_ended";
            case GROUP, NETWORK_DM, NETWORK_CHANNEL, SELF -> "channel_vacated";
            case INVITE         -> "room_finished";
        };
        if (roomType != LiveKitRoomType.DM) {
            publishRoomLifecycle(room, eventType, false);
            if (!"room_finished".equals(eventType)) {
                publishRoomLifecycle(room, "room_finished", false);
            }
        }
    }

    /**
     * 활성 DM 방의 통화를 종료한다: 방을 비활성으로 표시하고, 남은 참여자를 제거하고, LiveKit 방을 삭제한 뒤
     * dm_call_ended 를 보낸다.
     *
     * @return 이 호출이 방을 비활성으로 전환했으면 true
     */
    private boolean maybeEndDmCall(LiveKitRoom room, String leftIdentity) {
        if (room.getType() != LiveKitRoomType.DM) return false;
        if (!room.isActive()) {
            loggingService.logInfo("[lk-dm] maybeEndDmCall SHORT-CIRCUIT !active room=" + room.getLivekitRoomName()
                + " roomId=" + room.getId() + " endedAt=" + room.getEndedAt()
                + " leftIdentity=" + leftIdentity);
            return false;
        }
        Date endedAt = new Date();
        // 0 행이면 다른 경로가 이미 종료했으므로 teardown 을 반복하지 않는다.
        int updated = roomRepository.markInactiveIfActive(room.getId(), endedAt);
        if (updated == 0) return false;
        room.setActive(false);
        room.setEndedAt(endedAt);
        room.setUpdatedAt(endedAt);

        // 1. 시스템 참여자를 제외한 남은 참여자를 제거한다. 목록 조회가 실패해도 삭제 단계는 진행한다.
        String roomName = room.getLivekitRoomName();
        try {
            List<LivekitModels.ParticipantInfo> live = listLiveParticipants(roomName);
            for (LivekitModels.ParticipantInfo p : live) {
                String identity = p.getIdentity();
                if (identity == null || identity.isBlank()) continue;
                if (isSystemParticipantIdentity(identity)) continue;
                try {
                    Response<?> rmResp = getRoomClient().removeParticipant(roomName, identity).execute();
                    loggingService.logInfo("[livekit] removeParticipant name=" + roomName
                        + " identity=" + identity + " http=" + rmResp.code());
                } catch (IOException e) {
                    loggingService.logInfo("[livekit] removeParticipant name=" + roomName
                        + " identity=" + identity + " IOException=" + e.getMessage());
                }
            }
        } catch (Exception e) {
            loggingService.logException(e);
        }

        // 2. 서버 측 LiveKit 방 삭제.
        try {
            Response<?> resp = getRoomClient().deleteRoom(roomName).execute();
            loggingService.logInfo("[livekit] deleteRoom name=" + roomName
                + " http=" + resp.code()
                + (resp.isSuccessful() ? " ok" : " body=" + (resp.errorBody() != null ? resp.errorBody().string() : "<null>")));
        } catch (IOException e) {
            loggingService.logInfo("[livekit] deleteRoom name=" + roomName
                + " IOException=" + e.getMessage());
            loggingService.logException(e);
        }

        // 3. 양쪽 당사자에게 dm_call_ended 발행.
        publishDmCallEnded(room, endedAt, leftIdentity);
        return true;
    }

    private void publishDmCallEnded(LiveKitRoom room, Date endedAt, String leftIdentity) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("roomId", room.getId().toString());
        payload.put("endedAt", endedAt.toInstant().toString());
        payload.put("leftBy", leftIdentity);
        payload.put("livekitRoomName", room.getLivekitRoomName());
        if (room.getDmUserA() != null) {
            eventBus.publish(new LiveKitEventBus.Event("dm_call_ended", null, room.getDmUserA(), room.getId(), payload));
        }
        if (room.getDmUserB() != null) {
            eventBus.publish(new LiveKitEventBus.Event("dm_call_ended", null, room.getDmUserB(), room.getId(), payload));
        }
        loggingService.logInfo("[livekit] dm_call_ended room=" + room.getLivekitRoomName() + " leftBy=" + leftIdentity);
    }


    private LiveKitParticipantEvent recordParticipantEvent(LiveKitRoom room, String identity, String displayName, String metadata, String type, Date occurredAt) {
        UUID userId = parseUuidOrNull(identity);
        LiveKitParticipantEvent pe = LiveKitParticipantEvent.builder()
            .id(UUID.randomUUID())
            .roomId(room.getId())
            .userId(userId)
            .identity(identity)
            .displayName(displayName)
            .eventType(type)
            .metadata(metadata)
            .createdAt(occurredAt)
            .build();
        return participantEventRepository.save(pe);
    }

    private void publishParticipantFanout(LiveKitRoom room, String identity, String displayName, String metadata, String type, Date occurredAt, boolean reconciled) {
        Map<String, Object> data = new HashMap<>();
        data.put("roomId", room.getId().toString());
        data.put("identity", identity);
        if ("JOINED".equals(type)) {
            data.put("name", displayName);
            data.put("metadata", metadata);
            data.put("joinedAt", occurredAt.toInstant().toString());
        }
        if (reconciled) {
            data.put("reconciled", true);
        }

        String fanoutType = "JOINED".equals(type) ? "participant_joined" : "participant_left";
        liveKitSseFanoutService.publish(new LiveKitEventBus.Event(
                fanoutType,
                room.getWorkspaceId(),
                room.getId(),
                data
        ));

        // GROUP 방이면 멤버별 EventBus 로도 전달한다.
        if (room.getType() == LiveKitRoomType.GROUP) {
            for (UUID memberId : listGroupMemberUserIds(room.getId())) {
                if (memberId == null) continue;
                eventBus.publish(new LiveKitEventBus.Event(fanoutType, null, memberId, room.getId(), data));
            }
        }

        // 1:1 DM: 참여자 JOINED 시 상대방에게 dm_incoming 신호 발송.
        UUID userId = parseUuidOrNull(identity);
        if ("JOINED".equals(type) && room.getType() == LiveKitRoomType.DM && userId != null && room.getDmUserA() != null && room.getDmUserB() != null) {
            UUID otherUser = userId.equals(room.getDmUserA()) ? room.getDmUserB() : room.getDmUserA();
            Map<String, Object> dmPayload = new HashMap<>();
            dmPayload.put("roomId", room.getId().toString());
            dmPayload.put("fromUserId", identity);
            dmPayload.put("livekitRoomName", room.getLivekitRoomName());
            loggingService.logInfo("[livekit] dm_incoming room=" + room.getLivekitRoomName()
                + " -> counterParty=" + otherUser + ", fromUserId=" + identity);
            liveKitSseFanoutService.publish(new LiveKitEventBus.Event("dm_incoming", otherUser, room.getId(), dmPayload));
        }
    }

    private UUID parseUuidOrNull(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void handleEgressEvent(LivekitWebhook.WebhookEvent event, String statusOverride) {
        if (!event.hasEgressInfo()) {
            return;
        }
        LivekitEgress.EgressInfo egressInfo = event.getEgressInfo();
        if (handleParticipantRecordingEgress(egressInfo, statusOverride)) {
            return;
        }
        applyRoomEgressInfo(egressInfo, statusOverride);
    }

    private void applyRoomEgressInfo(LivekitEgress.EgressInfo egressInfo, String statusOverride) {
        String egressId = egressInfo.getEgressId();
        Optional<LiveKitRecording> existing =
                recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(egressId);

        LiveKitRecording recording;
        Optional<LiveKitRoom> roomOpt = Optional.empty();
        if (existing.isPresent()) {
            recording = existing.get();
            roomOpt = roomRepository.findById(recording.getRoomId());
        } else {
            String roomName = egressInfo.getRoomName();
            roomOpt = roomRepository.findByLivekitRoomName(roomName);
            if (roomOpt.isEmpty()) {
                loggingService.logInfo("[livekit-egress] drop event for unknown room egressId=" + egressId +
                        " roomName=" + roomName);
                return;
            }
            recording = LiveKitRecording.builder()
                    .id(UUID.randomUUID())
                    .roomId(roomOpt.get().getId())
                    .egressId(egressId)
                    .status("STARTING")
                    .createdAt(new Date())
                    .build();
        }

        recording.setStatus(resolveEgressRecordingStatus(egressInfo, statusOverride));
        if (isTerminalCompleteEgressStatus(recording.getStatus())) {
            recording.setEndedAt(new Date());
            LivekitEgress.FileInfo fileInfo = primaryEgressFile(egressInfo);
            if (fileInfo != null) {
                recording.setFileUrl(egressFileUrl(fileInfo));
                recording.setFileSizeBytes(Math.max(0L, fileInfo.getSize()));
                if (fileInfo.getDuration() > 0) {
                    // LiveKit FileInfo.duration is expressed in nanoseconds.
                    recording.setDurationSec(fileInfo.getDuration() / 1_000_000_000L);
                }
            }
        } else if (isTerminalFailedEgressStatus(recording.getStatus())) {
            recording.setEndedAt(new Date());
        }

        LiveKitRecording saved = saveAndConsolidateRecording(recording);
        if (isTerminalCompleteEgressStatus(saved.getStatus())) {
            materializeCompletedRecording(saved, roomOpt.orElse(null), primaryEgressFile(egressInfo));
        } else if (isTerminalFailedEgressStatus(saved.getStatus())) {
            loggingService.logInfo("[livekit-egress] recording finished without artifact egressId=" + saved.getEgressId() +
                    " roomId=" + saved.getRoomId() + " status=" + saved.getStatus());
        }
    }

    private boolean handleParticipantRecordingEgress(EgressInfo egressInfo, String statusOverride) {
        if (participantRecordingRepository == null || egressInfo == null) {
            return false;
        }
        Optional<LiveKitParticipantRecording> found =
            participantRecordingRepository.findByEgressId(egressInfo.getEgressId());
        if (found.isEmpty()) {
            if (isParticipantTrackEgress(egressInfo)) {
                loggingService.logInfo("[livekit-egress] defer participant track event until registration "
                    + "egressId=" + egressInfo.getEgressId()
                    + " status=" + resolveEgressRecordingStatus(egressInfo, statusOverride));
                return true;
            }
            return false;
        }
        LiveKitParticipantRecording track = found.get();
        track.setStatus(resolveEgressRecordingStatus(egressInfo, statusOverride));
        FileInfo fileInfo = primaryEgressFile(egressInfo);
        if (isTerminalCompleteEgressStatus(track.getStatus())) {
            track.setEndedAt(new Date());
            track.setFileUrl(egressFileUrl(fileInfo));
        } else if (isTerminalFailedEgressStatus(track.getStatus())) {
            track.setEndedAt(new Date());
        }
        LiveKitParticipantRecording saved = participantRecordingRepository.save(track);
        if (isTerminalCompleteEgressStatus(saved.getStatus()) && fileInfo != null
            && participantRecordingProcessor != null) {
            participantRecordingProcessor.transcribe(saved.getId(), fileInfo);
        }
        return true;
    }

    static boolean isParticipantTrackEgress(EgressInfo egressInfo) {
        if (egressInfo == null) {
            return false;
        }
        if (egressInfo.hasTrack()) {
            return true;
        }
        FileInfo fileInfo = primaryEgressFileStatic(egressInfo);
        String fileUrl = fileInfo == null ? null : egressFileUrlStatic(fileInfo);
        return hasText(fileUrl) && fileUrl.contains("livekit-recordings/participants/");
    }

    private static FileInfo primaryEgressFileStatic(EgressInfo egressInfo) {
        if (egressInfo == null) {
            return null;
        }
        if (egressInfo.hasFile()) {
            return egressInfo.getFile();
        }
        if (egressInfo.getFileResultsCount() > 0) {
            return egressInfo.getFileResults(0);
        }
        return null;
    }

    private static String egressFileUrlStatic(FileInfo fileInfo) {
        if (fileInfo == null) {
            return null;
        }
        if (hasText(fileInfo.getLocation())) {
            return fileInfo.getLocation();
        }
        return fileInfo.getFilename();
    }

    /** LiveKit egress terminal status that sets the file URL and triggers transcription. */
    static boolean isTerminalCompleteEgressStatus(String status) {
        return RecordingStatuses.succeeded(status);
    }

    private static boolean isTerminalFailedEgressStatus(String status) {
        return "FAILED".equals(status) || "ABORTED".equals(status)
            || "EGRESS_FAILED".equals(status) || "EGRESS_ABORTED".equals(status);
    }

    static String resolveEgressRecordingStatus(EgressInfo egressInfo, String statusOverride) {
        String actualStatus = egressInfo != null ? egressInfo.getStatus().name() : null;
        if (isTerminalFailedEgressStatus(actualStatus)) {
            return actualStatus;
        }
        return statusOverride != null ? statusOverride : actualStatus;
    }

    private void materializeCompletedRecording(LiveKitRecording recording,
                                               LiveKitRoom room,
                                               FileInfo fileInfo) {
        if (meetingArtifactsService == null || recording == null || room == null || fileInfo == null) {
            return;
        }
        try {
            var artifact = meetingArtifactsService.materializeRecordingArtifact(recording, room, fileInfo);
            if (artifact != null && !isTerminalCompleteEgressStatus(recording.getStatus())) {
                recording.setStatus("COMPLETE");
                if (recording.getEndedAt() == null) {
                    recording.setEndedAt(new Date());
                }
                recordingRepository.save(recording);
            }
        } catch (Exception e) {
            loggingService.logInfo("[livekit-egress] recording artifact materialization failed"
                + " egressId=" + recording.getEgressId()
                + " roomId=" + recording.getRoomId()
                + " error=" + e.getMessage());
        }
    }

    @Scheduled(
        initialDelayString = "${livekit.recording.artifact-repair.initial-delay-ms:15000}",
        fixedDelayString = "${livekit.recording.artifact-repair.fixed-delay-ms:60000}"
    )
    void repairIncompleteRecordingArtifacts() {
        if (!recordingArtifactRepairEnabled || meetingArtifactsService == null) {
            return;
        }
        if (!recordingArtifactRepairRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            List<LiveKitRecording> recordings =
                recordingRepository.findTop20BySourceAttachmentIdIsNullAndFileUrlIsNotNullAndStatusInOrderByCreatedAtDesc(
                    REPAIRABLE_RECORDING_ARTIFACT_STATUSES);
            for (LiveKitRecording recording : recordings) {
                if (recording == null || recording.getRoomId() == null || !hasText(recording.getFileUrl())) {
                    continue;
                }
                LiveKitRoom room = roomRepository.findById(recording.getRoomId()).orElse(null);
                if (room == null) {
                    continue;
                }
                loggingService.logInfo("[livekit-egress] repairing missing recording artifact"
                    + " egressId=" + recording.getEgressId()
                    + " roomId=" + recording.getRoomId()
                    + " status=" + recording.getStatus());
                materializeCompletedRecording(recording, room, egressFileInfoFromRecording(recording));
            }
        } catch (Exception e) {
            loggingService.logInfo("[livekit-egress] recording artifact repair failed error=" + e.getMessage());
        } finally {
            recordingArtifactRepairRunning.set(false);
        }
    }

    private FileInfo egressFileInfoFromRecording(LiveKitRecording recording) {
        FileInfo.Builder builder = FileInfo.newBuilder()
            .setFilename(recording.getFileUrl())
            .setLocation(recording.getFileUrl())
            .setSize(Math.max(0L, recording.getFileSizeBytes() == null ? 0L : recording.getFileSizeBytes()));
        if (recording.getDurationSec() != null && recording.getDurationSec() > 0) {
            builder.setDuration(recording.getDurationSec() * 1_000_000_000L);
        }
        return builder.build();
    }

    private FileInfo primaryEgressFile(EgressInfo egressInfo) {
        if (egressInfo == null) {
            return null;
        }
        if (egressInfo.hasFile()) {
            return egressInfo.getFile();
        }
        if (egressInfo.getFileResultsCount() > 0) {
            return egressInfo.getFileResults(0);
        }
        return null;
    }

    private String egressFileUrl(FileInfo fileInfo) {
        if (fileInfo == null) {
            return null;
        }
        if (fileInfo.getLocation() != null && !fileInfo.getLocation().isBlank()) {
            return fileInfo.getLocation();
        }
        return fileInfo.getFilename();
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    public List<LiveKitRecording> listRecordings(UUID roomId) {
        return dedupeRecordings(recordingRepository.findByRoomIdOrderByCreatedAtDesc(roomId));
    }

    private void maybeAutoStartRecording(LiveKitRoom room,
                                         String reason,
                                         UUID participantUserId,
                                         String participantIdentity) {
        if (!config.isLivekitRecordingAutoStartEnabled()) {
            if (room != null && hasText(room.getLivekitRoomName())) {
                loggingService.logInfo("[livekit-egress] auto-start skipped disabled " + reason
                    + " roomId=" + room.getId()
                    + " livekitRoom=" + room.getLivekitRoomName());
            }
            return;
        }
        if (!isAutoRecordableRoom(room)) {
            if (room != null && hasText(room.getLivekitRoomName())) {
                loggingService.logInfo("[livekit-egress] auto-start skipped not-recordable " + reason
                    + " roomId=" + room.getId()
                    + " livekitRoom=" + room.getLivekitRoomName()
                    + " type=" + room.getType()
                    + " channelType=" + room.getChannelType()
                    + " callMode=" + room.effectiveCallMode()
                    + " workspaceId=" + room.getWorkspaceId());
            }
            return;
        }
        if (!recordingAllowedByConfidentiality(room.getId())) {
            loggingService.logInfo("[livekit-egress] auto-start skipped by confidentiality " + reason
                + " roomId=" + room.getId());
            return;
        }
        if (!recordingAllowedByRoomPolicy(room.getId())) {
            loggingService.logInfo("[livekit-egress] auto-start skipped by room policy " + reason
                + " roomId=" + room.getId());
            return;
        }
        if (hasActiveRecording(room.getId())) {
            loggingService.logInfo("[livekit-egress] auto-start skipped active-existing " + reason
                + " roomId=" + room.getId()
                + " livekitRoom=" + room.getLivekitRoomName());
            return;
        }

        if (shouldDelayRoomCompositeAutoStart(reason)) {
            UUID roomId = room.getId();
            UUID workspaceId = room.getWorkspaceId();
            UUID startedBy = participantUserId != null ? participantUserId
                : room.getCreatedBy() != null ? room.getCreatedBy() : LIVEKIT_SYSTEM_DEVICE_ID;
            String livekitRoomName = room.getLivekitRoomName();
            long delayMs = roomCompositeAutoStartDelayMs(reason);
            taskScheduler.schedule(
                () -> maybeAutoStartRecordingDelayed(roomId, workspaceId, startedBy,
                    participantIdentity, reason, livekitRoomName, roomCompositeTrackReadyRetries(reason)),
                Instant.now().plusMillis(delayMs)
            );
            loggingService.logInfo("[livekit-egress] auto-start scheduled " + reason
                + " roomId=" + roomId
                + " livekitRoom=" + livekitRoomName
                + " delayMs=" + delayMs);
            return;
        }

        UUID startedBy = participantUserId != null ? participantUserId
            : room.getCreatedBy() != null ? room.getCreatedBy() : LIVEKIT_SYSTEM_DEVICE_ID;
        startAutoRecordingNow(room, reason, startedBy, participantIdentity);
    }

    private boolean shouldDelayRoomCompositeAutoStart(String reason) {
        if (taskScheduler == null || recordingAutoStartDelayMs <= 0) {
            return false;
        }
        if (!"room_started".equals(reason)
            && !"participant_joined".equals(reason)
            && !"track_published".equals(reason)) {
            return false;
        }
        String mode = normalizeRecordingEgressMode(recordingEgressMode);
        return "room-composite".equals(mode);
    }

    private long roomCompositeAutoStartDelayMs(String reason) {
        long delayMs = Math.max(0L, recordingAutoStartDelayMs);
        if ("track_published".equals(reason)) {
            return Math.min(Math.max(3000L, delayMs / 2), 5000L);
        }
        if ("room_started".equals(reason) && delayMs > 0) {
            return Math.max(30000L, delayMs + 20000L);
        }
        return delayMs;
    }

    private int roomCompositeTrackReadyRetries(String reason) {
        if ("track_published".equals(reason)) {
            return ROOM_COMPOSITE_TRACK_PUBLISHED_READY_RETRIES;
        }
        return ROOM_COMPOSITE_TRACK_READY_RETRIES;
    }

    private void maybeAutoStartRecordingDelayed(UUID roomId,
                                                UUID workspaceId,
                                                UUID startedBy,
                                                String participantIdentity,
                                                String originalReason,
                                                String livekitRoomName,
                                                int trackReadyRetriesRemaining) {
        try {
            Optional<LiveKitRoom> roomOpt = roomRepository.findByIdAndWorkspaceId(roomId, workspaceId);
            if (roomOpt.isEmpty()) {
                loggingService.logInfo("[livekit-egress] auto-start delayed skipped room-missing "
                    + originalReason + " roomId=" + roomId + " livekitRoom=" + livekitRoomName);
                return;
            }
            LiveKitRoom freshRoom = roomOpt.get();
            if (!freshRoom.isActive() || freshRoom.isDeleted()) {
                loggingService.logInfo("[livekit-egress] auto-start delayed skipped room-inactive "
                    + originalReason + " roomId=" + roomId
                    + " livekitRoom=" + livekitRoomName
                    + " active=" + freshRoom.isActive()
                    + " deleted=" + freshRoom.isDeleted());
                return;
            }
            if (!isAutoRecordableRoom(freshRoom)) {
                loggingService.logInfo("[livekit-egress] auto-start delayed skipped not-recordable "
                    + originalReason + " roomId=" + roomId + " livekitRoom=" + livekitRoomName);
                return;
            }
            if (hasActiveRecording(roomId)) {
                loggingService.logInfo("[livekit-egress] auto-start delayed skipped active-existing "
                    + originalReason + " roomId=" + roomId + " livekitRoom=" + livekitRoomName);
                return;
            }
            String mode = normalizeRecordingEgressMode(recordingEgressMode);
            if ("room-composite".equals(mode) && !roomHasPublishedMediaTrack(livekitRoomName)) {
                if (trackReadyRetriesRemaining > 0) {
                    taskScheduler.schedule(
                        () -> maybeAutoStartRecordingDelayed(roomId, workspaceId, startedBy,
                            participantIdentity, originalReason, livekitRoomName,
                            trackReadyRetriesRemaining - 1),
                        Instant.now().plusMillis(ROOM_COMPOSITE_TRACK_READY_RETRY_MS)
                    );
                    loggingService.logInfo("[livekit-egress] auto-start delayed waiting media-track "
                        + originalReason + " roomId=" + roomId
                        + " livekitRoom=" + livekitRoomName
                        + " retriesRemaining=" + trackReadyRetriesRemaining);
                    return;
                }
                loggingService.logInfo("[livekit-egress] auto-start delayed skipped no-media-track "
                    + originalReason + " roomId=" + roomId + " livekitRoom=" + livekitRoomName);
                return;
            }
            startAutoRecordingNow(freshRoom, originalReason + "_delayed", startedBy, participantIdentity);
        } catch (Exception e) {
            loggingService.logInfo("[livekit-egress] auto-start delayed failed " + originalReason
                + " roomId=" + roomId
                + " livekitRoom=" + livekitRoomName
                + " error=" + e.getMessage());
        }
    }

    private void startAutoRecordingNow(LiveKitRoom room,
                                       String reason,
                                       UUID startedBy,
                                       String participantIdentity) {
        Object lock = recordingStartLocks.computeIfAbsent(room.getId(), ignored -> new Object());
        try {
            synchronized (lock) {
                // A lock already released by its previous holder no longer serialises; use the
                // room's current lock instead.
                if (recordingStartLocks.get(room.getId()) != lock) {
                    startAutoRecordingNow(room, reason, startedBy, participantIdentity);
                    return;
                }
                try {
                    if (hasActiveRecording(room.getId())) {
                        loggingService.logInfo("[livekit-egress] auto-start skipped active-existing " + reason
                            + " roomId=" + room.getId()
                            + " livekitRoom=" + room.getLivekitRoomName());
                        return;
                    }
                    LiveKitRecording recording = startRecording(
                        room.getId(),
                        room.getWorkspaceId(),
                        startedBy,
                        participantIdentity,
                        reason
                    );
                    startParticipantAudioRecordingsForPublishedTracks(room, recording, reason);
                    scheduleParticipantAudioSweepFollowups(room, recording, reason);
                    loggingService.logInfo("[livekit-egress] auto-start " + reason
                        + " roomId=" + room.getId()
                        + " livekitRoom=" + room.getLivekitRoomName()
                        + " egressId=" + recording.getEgressId()
                        + " status=" + recording.getStatus());
                } finally {
                    recordingStartLocks.remove(room.getId(), lock);
                }
            }
        } catch (Exception e) {
            loggingService.logInfo("[livekit-egress] auto-start failed " + reason
                + " roomId=" + room.getId()
                + " livekitRoom=" + room.getLivekitRoomName()
                + " error=" + e.getMessage());
        }
    }

    private boolean roomHasPublishedMediaTrack(String livekitRoomName) {
        if (!hasText(livekitRoomName)) {
            return false;
        }
        for (ParticipantInfo participant : listLiveParticipants(livekitRoomName)) {
            if (!isUserVisibleParticipant(participant)) {
                continue;
            }
            for (TrackInfo track : participant.getTracksList()) {
                if (track.getMuted()) {
                    continue;
                }
                TrackSource source = track.getSource();
                if (source == TrackSource.MICROPHONE
                    || source == TrackSource.CAMERA
                    || source == TrackSource.SCREEN_SHARE
                    || source == TrackSource.SCREEN_SHARE_AUDIO) {
                    return true;
                }
            }
        }
        return false;
    }

    public Optional<LiveKitRecording> activePrimaryRecording(UUID roomId) {
        return findActivePrimaryRecording(roomId);
    }

    public boolean hasActiveRecording(UUID roomId) {
        if (roomId == null) {
            return false;
        }
        return findActivePrimaryRecording(roomId).isPresent();
    }

    public Optional<LiveKitRecording> findRunningPrimaryRecording(UUID roomId) {
        return findActivePrimaryRecording(roomId)
            .filter(r -> r.getStatus() == null
                || !ENDING_RECORDING_STATUSES.contains(r.getStatus().toUpperCase(Locale.ROOT)));
    }

    private Optional<LiveKitRecording> findActivePrimaryRecording(UUID roomId) {
        if (roomId == null) {
            return Optional.empty();
        }
        List<LiveKitRecording> recordings = recordingRepository.findPrimaryByRoomIdAndStatusIn(
            roomId, ACTIVE_RECORDING_STATUSES, PageRequest.of(0, 5));
        Date now = new Date();
        return recordings.stream()
            .filter(r -> {
                if (blocksNewRecording(r.getStatus(), r.getEndedAt(), now)) {
                    return true;
                }
                return false;
            })
            .findFirst();
    }

    static boolean blocksNewRecording(String status, Date endedAt, Date now) {
        if (status == null) {
            return false;
        }
        String normalized = status.toUpperCase(Locale.ROOT);
        if (!ACTIVE_RECORDING_STATUSES.contains(normalized)) {
            return false;
        }
        if (!ENDING_RECORDING_STATUSES.contains(normalized)) {
            return true;
        }
        if (endedAt == null) {
            return true;
        }
        return now.getTime() - endedAt.getTime() < ENDING_GRACE_MS;
    }

    static boolean isAutoRecordableRoom(LiveKitRoom room) {
        if (room == null || !hasText(room.getLivekitRoomName())) {
            return false;
        }
        if (room.getType() != LiveKitRoomType.GROUP
            && !room.effectiveCallMode().autoRecordable()) {
            return false;
        }
        String channelType = room.getChannelType();
        return channelType == null || channelType.isBlank() || "VIDEO".equalsIgnoreCase(channelType);
    }

    static boolean participantTracksRecordable(LiveKitRoom room, LiveKitRecording recording) {
        if (isAutoRecordableRoom(room)) {
            return true;
        }
        if (room == null || !hasText(room.getLivekitRoomName()) || !recordableRoom(room)) {
            return false;
        }
        String channelType = room.getChannelType();
        boolean video = channelType == null || channelType.isBlank()
            || "VIDEO".equalsIgnoreCase(channelType);
        return video && recording != null && isManualRecordingReason(recording.getStartedReason());
    }

    public boolean isBroadcastChannel(UUID roomId) {
        return roomId != null
            && channelRoomRepository != null
            && channelRoomRepository.findById(roomId)
                .map(c -> c.isBroadcast())
                .orElse(false);
    }

    /**
     * True when the room is a broadcast channel AND {@code userId} is a reader under the
     * strict broadcast rule — everyone except OWNER/ADMIN.
     */
    public boolean isChannelReader(UUID roomId, UUID userId) {
        if (roomId == null || channelRoomRepository == null) return false;
        boolean broadcast = channelRoomRepository.findById(roomId)
                .map(c -> c.isBroadcast())
                .orElse(false);
        if (!broadcast) return false;
        if (userId == null) return true; // guest reader
        // Only OWNER/ADMIN author a broadcast channel; any other role, or no membership, reads.
        return groupMemberRole(userId, roomId)
                .map(r -> r != GroupMemberRole.OWNER && r != GroupMemberRole.ADMIN)
                .orElse(true);
    }

    @Transactional
    public LiveKitChatMessage saveMessage(UUID roomId, UUID senderId, String senderName, String message, String messageType, UUID replyToId) {
        return saveMessage(roomId, senderId, senderName, message, messageType, replyToId, null, null);
    }

    /**
     * saveMessage with optional reply, mentions, and attachments support.
     * mentions/attachmentIds are serialized to JSON arrays for storage.
     */
    @Transactional
    public LiveKitChatMessage saveMessage(UUID roomId, UUID senderId, String senderName, String message, String messageType, UUID replyToId,
                                          List<UUID> mentions, List<UUID> attachmentIds) {
        return saveMessage(roomId, senderId, senderName, message, messageType, replyToId, mentions, attachmentIds, null);
    }

    /**
     * Idempotent save: when {@code clientMessageId} is supplied and another message with the same
     * (roomId, clientMessageId) already exists, that row is returned instead of creating a new one.
     */
    @Transactional
    public LiveKitChatMessage saveMessage(UUID roomId, UUID senderId, String senderName, String message, String messageType, UUID replyToId,
                                          List<UUID> mentions, List<UUID> attachmentIds, String clientMessageId) {
        String normCid = normalizeClientMessageId(clientMessageId);
        if (normCid != null) {
            LiveKitChatMessage prior = chatMessageRepository.findFirstByRoomIdAndClientMessageId(roomId, normCid).orElse(null);
            if (prior != null) return prior;
        }
        LiveKitChatMessage msg = LiveKitChatMessage.builder()
                .id(UUID.randomUUID())
                .roomId(roomId)
                .senderId(senderId)
                .senderName(senderName)
                .message(message)
                .messageType(messageType != null ? messageType : "MESSAGE")
                .replyToId(replyToId)
                .clientMessageId(normCid)
                .mentions(serializeUuidList(mentions))
                .attachmentIds(serializeUuidList(attachmentIds))
                .clientKind(senderClientKind(senderId))
                .createdAt(new Date())
                .build();
        return chatMessageRepository.save(msg);
    }

    public LiveKitChatMessage saveChatMessage(LiveKitChatMessage message) {
        return chatMessageRepository.save(message);
    }

    /**
     * saveCallChatMessage with optional attachments support for in-call chat.
     */
    @Transactional
    public LiveKitChatMessage saveCallChatMessage(UUID roomId, UUID callSessionId, UUID senderId, String senderName, String message, String messageType,
                                                  UUID replyToId, List<UUID> attachmentIds) {
        return saveCallChatMessage(roomId, callSessionId, senderId, senderName, message, messageType, replyToId, attachmentIds, null, null);
    }

    /**
     * Idempotent variant — see {@link #saveMessage(UUID, UUID, String, String, String, UUID, List, List, String)}.
     */
    @Transactional
    public LiveKitChatMessage saveCallChatMessage(UUID roomId, UUID callSessionId, UUID senderId, String senderName, String message, String messageType,
                                                  UUID replyToId, List<UUID> attachmentIds, String clientMessageId, List<UUID> mentions) {
        String normCid = normalizeClientMessageId(clientMessageId);
        if (normCid != null) {
            LiveKitChatMessage prior = chatMessageRepository.findFirstByRoomIdAndClientMessageId(roomId, normCid).orElse(null);
            if (prior != null) return prior;
        }
        LiveKitChatMessage msg = LiveKitChatMessage.builder()
                .id(UUID.randomUUID())
                .roomId(roomId)
                .callSessionId(callSessionId)
                .senderId(senderId)
                .senderName(senderName)
                .message(message)
                .messageType(messageType != null ? messageType : "MESSAGE")
                .replyToId(replyToId)
                .clientMessageId(normCid)
                .attachmentIds(serializeUuidList(attachmentIds))
                .mentions(serializeUuidList(mentions))
                .clientKind(senderClientKind(senderId))
                .createdAt(new Date())
                .build();
        return chatMessageRepository.save(msg);
    }

    /**
     * ClientKind stored with a real-user send. Also notes the sender's activity once the
     * transaction commits. Returns null when the lookup fails, when no kind is known, or
     * when the sender hides their device.
     */
    private String senderClientKind(UUID senderId) {
        ClientKind kind;
        try {
            kind = ClientKind.ofCurrentRequestBy(senderId);
        } catch (RuntimeException e) {
            return null; // a failing kind lookup must never fail the write
        }
        if (kind == null) return null;
        noteActivityAfterCommit(senderId, kind);
        return deviceHidden(senderId) ? null : kind.getApiValue();
    }

    /**
     * Runs noteActivity after the surrounding transaction commits, so presence never reflects
     * a message that was rolled back; outside any transaction it runs immediately.
     */
    private void noteActivityAfterCommit(final UUID userId, final ClientKind kind) {
        if (eventBus == null) return;
        final Runnable note = () -> {
            try {
                eventBus.noteActivity(userId, kind);
            } catch (RuntimeException e) {
                loggingService.logInfo("[presence] noteActivity skipped: " + e.getMessage());
            }
        };
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override public void afterCommit() { note.run(); }
            });
        } else {
            note.run();
        }
    }

    /** Trim, blank → null, cap to 128 characters. */
    private String normalizeClientMessageId(String clientMessageId) {
        if (clientMessageId == null) return null;
        String trimmed = clientMessageId.trim();
        if (trimmed.isEmpty()) return null;
        return trimmed.length() <= 128 ? trimmed : trimmed.substring(0, 128);
    }

    /**
     * Persists an in-call chat message from an accepted join request of a group with a live
     * call, then fans out a {@code chat_message} SSE frame when the room has a workspace.
     */
    @Transactional
    public Map<String, Object> saveGuestCallChatMessage(String slug, UUID requestId, UUID sessionId, String message, String clientMessageId) {
        ChannelJoinRequest req = readJoinRequestStatus(slug, requestId, sessionId);
        if (req.getStatus() != JoinRequestStatus.ACCEPTED) throw new RuntimeException("REQUEST_NOT_FOUND");
        Optional<LiveKitRoom> groupOpt = findRoomById(req.getRoomId());
        if (groupOpt.isEmpty()) throw new RuntimeException("GROUP_NOT_FOUND");
        LiveKitRoom room = groupOpt.get();
        if (room.getType() != LiveKitRoomType.GROUP) throw new RuntimeException("GROUP_INACTIVE");
        UUID callSessionId = room.getActiveCallSessionId();
        // No live call → reject instead of persisting a post-call message.
        if (callSessionId == null) throw new RuntimeException("GROUP_INACTIVE");

        // A request linked to a real account is authored as that user; a genuine guest
        // is tagged by the request id as guest id.
        final UUID authorUserId = req.getRequesterUserId();
        final UUID senderId;
        final UUID guestId;
        final String displayName;
        final String senderAvatar;
        if (authorUserId != null) {
            User u = userRepository.findById(authorUserId).orElse(null);
            senderId = authorUserId;
            guestId = null;
            displayName = (u != null && u.getName() != null) ? u.getName() : sanitizeGuestName(req.getDisplayName());
            senderAvatar = UserAvatarUrl.of(u);
        } else {
            senderId = null; // no real account
            guestId = requestId;
            displayName = sanitizeGuestName(req.getDisplayName());
            senderAvatar = null;
        }

        LiveKitChatMessage msg = saveCallChatMessage(room.getId(), callSessionId, senderId, displayName, message, "MESSAGE", null, List.of(), clientMessageId, null);
        msg.setGuestId(guestId);
        msg = chatMessageRepository.save(msg);

        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", msg.getId().toString());
        dto.put("roomId", msg.getRoomId().toString());
        dto.put("callSessionId", callSessionId.toString());
        dto.put("senderId", senderId != null ? senderId.toString() : null);
        dto.put("guestId", guestId != null ? guestId.toString() : null);
        dto.put("senderName", displayName);
        dto.put("senderAvatar", senderAvatar);
        dto.put("message", msg.getMessage());
        dto.put("messageType", msg.getMessageType());
        dto.put("clientMessageId", msg.getClientMessageId());
        dto.put("createdAt", msg.getCreatedAt());

        if (room.getWorkspaceId() != null) {
            liveKitSseFanoutService.publish(new LiveKitEventBus.Event(
                    "chat_message", room.getWorkspaceId(), room.getId(), dto));
        }
        return dto;
    }

    /**
     * Normalizes a guest-typed display name. Strips control and bidi/format characters
     * (CR/LF, bidi overrides, ZWSP/BOM) so the value can't reorder text or inject multi-line
     * content; caps length to 80; and falls back to "Guest" when the result is blank.
     */
    private String sanitizeGuestName(String raw) {
        if (raw == null || raw.isBlank()) return "Guest";
        String cleaned = raw.replaceAll("[\\p{Cntrl}\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]", "").trim();
        if (cleaned.isBlank()) return "Guest";
        return cleaned.length() <= 80 ? cleaned : cleaned.substring(0, 80);
    }

    private String serializeUuidList(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) return null;
        try {
            List<String> strings = new ArrayList<>(ids.size());
            for (UUID id : ids) if (id != null) strings.add(id.toString());
            return objectMapper.writeValueAsString(strings);
        } catch (Exception e) {
            return null;   // Safe-by-default: caller doesn't get exception noise on serialize failure.
        }
    }

    public List<UUID> parseUuidList(String json) {
        if (json == null || json.isBlank()) return List.of();
        try {
            List<String> raw = objectMapper.readValue(json, new TypeReference<List<String>>() {});
            List<UUID> out = new ArrayList<>(raw.size());
            for (String s : raw) {
                if (s == null) continue;
                try { out.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
            }
            return out;
        } catch (Exception e) {
            return List.of();
        }
    }

    public Optional<LiveKitChatMessage> findChatMessage(UUID messageId) {
        if (messageId == null) return Optional.empty();
        return chatMessageRepository.findById(messageId);
    }

    /**
     * Looks up a message in a room by its client message id.
     */
    public Optional<LiveKitChatMessage> findChatMessageByClientId(UUID roomId, String clientId) {
        if (roomId == null || clientId == null || clientId.isBlank()) return Optional.empty();
        return chatMessageRepository.findFirstByRoomIdAndClientMessageId(roomId, clientId);
    }

    public List<LiveKitChatMessage> getChatHistory(UUID roomId, int limit) {
        if (limit > 0) {
            List<LiveKitChatMessage> latest = new ArrayList<>(chatMessageRepository
                    .findByRoomIdAndDeletedFalseOrderByCreatedAtDesc(roomId, PageRequest.of(0, limit)));
            Collections.reverse(latest);
            return latest;
        }
        return chatMessageRepository.findByRoomIdAndDeletedFalseOrderByCreatedAtAsc(roomId);
    }

    /**
     * Persistent transcript, kept apart from in-call chat.
     */
    public List<LiveKitChatMessage> getPersistentChatHistory(UUID roomId, int limit) {
        if (limit > 0) {
            List<LiveKitChatMessage> latest = new ArrayList<>(chatMessageRepository
                    .findPersistentByRoomIdDesc(roomId, PageRequest.of(0, limit)));
            Collections.reverse(latest);
            return latest;
        }
        return chatMessageRepository.findPersistentByRoomId(roomId);
    }

    /**
     * Older persistent messages strictly before a cursor (keyset).
     * Returned in ascending order (oldest -> newest) for easy UI prepending.
     */
    public List<LiveKitChatMessage> getPersistentChatHistoryBefore(UUID roomId, Date before, int limit) {
        int n = Math.max(1, limit);
        List<LiveKitChatMessage> older = new ArrayList<>(chatMessageRepository
                .findPersistentByRoomIdBeforeDesc(roomId, before, PageRequest.of(0, n)));
        Collections.reverse(older);
        return older;
    }

    /**
     * Messages of the thread rooted at {@code rootId}.
     */
    public List<LiveKitChatMessage> getThreadMessages(UUID rootId) {
        return chatMessageRepository.findThreadByRootId(rootId);
    }

    /**
     * Replies to any of the given roots.
     */
    public List<LiveKitChatMessage> getRepliesForRoots(Collection<UUID> rootIds) {
        if (rootIds == null || rootIds.isEmpty()) return List.of();
        return chatMessageRepository.findRepliesByRootIds(rootIds);
    }

    // ─── Mentions inbox ──────────────────────────────────────────────────────

    /** IDs of the workspace's non-deleted rooms the caller can access. */
    public List<UUID> accessibleRoomIds(UUID userId, UUID workspaceId) {
        return roomRepository.findByWorkspaceIdAndDeletedFalse(workspaceId).stream()
                .filter(r -> canAccessRoom(userId, r))
                .map(LiveKitRoom::getId)
                .toList();
    }

    /**
     * Returns up to {@code limit} (at most 200) messages in the given rooms that mention
     * {@code userId}, optionally before the {@code before} cursor. Candidates from SQL are
     * re-verified by a strict UUID match on the parsed mentions list.
     */
    public List<LiveKitChatMessage> getMentionsForUser(Collection<UUID> roomIds, UUID userId, Date before, int limit) {
        if (roomIds.isEmpty()) return List.of();
        int n = Math.max(1, Math.min(limit, 200));
        Pageable page = PageRequest.of(0, n);
        List<LiveKitChatMessage> candidates = before == null
                ? chatMessageRepository.findMentionsForUser(roomIds, userId.toString(), page)
                : chatMessageRepository.findMentionsForUserBefore(roomIds, userId.toString(), before, page);
        return candidates.stream()
                .filter(m -> parseUuidList(m.getMentions()).contains(userId))
                .toList();
    }

    /** Per-room mention totals for the caller. */
    public Map<UUID, Long> countMentionsForUserByRoom(Collection<UUID> roomIds, UUID userId) {
        if (roomIds.isEmpty()) return Map.of();
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (Object[] row : chatMessageRepository.countMentionsForUserByRoom(roomIds, userId.toString())) {
            out.put((UUID) row[0], ((Number) row[1]).longValue());
        }
        return out;
    }

    /**
     * Per-room count of the caller's unread mentions.
     */
    public Map<UUID, Long> countUnreadMentionsForUserByRoom(Collection<UUID> roomIds, UUID userId) {
        if (roomIds.isEmpty()) return Map.of();
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (Object[] row : chatMessageRepository.countUnreadMentionsForUserByRoom(
                roomIds, userId.toString(), userId)) {
            out.put((UUID) row[0], ((Number) row[1]).longValue());
        }
        return out;
    }

    /** In-call chat message counts keyed by call session. */
    public Map<UUID, Long> countMessagesByCallSessions(Collection<UUID> sessionIds) {
        if (sessionIds.isEmpty()) return Map.of();
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (Object[] row : chatMessageRepository.countByCallSessionIds(sessionIds)) {
            out.put((UUID) row[0], ((Number) row[1]).longValue());
        }
        return out;
    }

    // ─── Call-scoped chat ───

    public List<LiveKitChatMessage> getCallChatHistory(UUID roomId, int limit) {
        if (limit > 0) {
            List<LiveKitChatMessage> latest = new ArrayList<>(chatMessageRepository
                    .findCallChatByRoomIdDesc(roomId, PageRequest.of(0, limit)));
            Collections.reverse(latest);
            return latest;
        }
        return chatMessageRepository.findCallChatByRoomId(roomId);
    }

    @Transactional
    public boolean deleteMessage(UUID messageId, UUID userId, boolean isModerator) {
        return chatMessageRepository.findById(messageId).map(msg -> {
            boolean isAuthor = msg.getSenderId() != null && msg.getSenderId().equals(userId);
            if (!isAuthor && !isModerator) return false;
            msg.setDeleted(true);
            chatMessageRepository.save(msg);
            return true;
        }).orElse(false);
    }

    /**
     * Soft-deletes the room's messages and returns how many were affected. Authorization is
     * the caller's job.
     */
    @Transactional
    public int clearRoomHistory(UUID roomId) {
        return chatMessageRepository.softDeleteAllByRoomId(roomId);
    }

    @Transactional
    public boolean editMessage(UUID messageId, UUID userId, String newText) {
        return editMessage(messageId, userId, newText, null, null);
    }

    /**
     * Edit a chat message owned by {@code userId}. When {@code mentions} or
     * {@code attachmentIds} are non-null, the stored column is replaced with their
     * serialized JSON form — null leaves the existing value untouched so partial
     * patches (text-only) keep prior mentions / attachments intact. Set the
     * {@code edited} flag in either case.
     */
    @Transactional
    public boolean editMessage(UUID messageId, UUID userId, String newText, List<UUID> mentions, List<UUID> attachmentIds) {
        return chatMessageRepository.findById(messageId).map(msg -> {
            if (msg.getSenderId() == null || !msg.getSenderId().equals(userId)) return false;
            // Broadcast channel readers can't edit their top-level posts; replies stay editable.
            if (msg.getReplyToId() == null && isChannelReader(msg.getRoomId(), userId)) return false;
            if (newText != null) msg.setMessage(newText);
            if (mentions != null) msg.setMentions(serializeUuidList(mentions));
            if (attachmentIds != null) msg.setAttachmentIds(serializeUuidList(attachmentIds));
            msg.setEdited(true);
            chatMessageRepository.save(msg);
            return true;
        }).orElse(false);
    }

    // ─── Reactions — toggle semantics: same user × same message × same emoji = remove ──
    public enum ReactionToggleAction { ADDED, REMOVED, REPLACED, LIMIT_REACHED, NOOP }

    /**
     * Result of a reaction write. {@code removedEmojis} lists the emojis cleared from the
     * caller's reactions on this message (empty for a pure ADD). {@code addedEmoji} is the emoji
     * now present from this caller (null when the outcome is REMOVED / NOOP / LIMIT_REACHED).
     */
    public record ReactionToggleResult(ReactionToggleAction action, List<String> removedEmojis, String addedEmoji) {}

    /**
     * Toggle a caller's reaction:
     *   • Same user × same message × same emoji exists → REMOVED
     *   • Otherwise → clear every prior emoji this caller had on this message, then ADD the new one.
     *                 Returns REPLACED when there was an existing different emoji, ADDED when none.
     * A message may carry at most 5 distinct emojis; beyond that the result is LIMIT_REACHED.
     */
    @Transactional
    public ReactionToggleResult toggleReaction(UUID messageId, UUID userId, String emoji) {
        if (messageId == null || userId == null || emoji == null || emoji.isBlank()) {
            return new ReactionToggleResult(ReactionToggleAction.NOOP, List.of(), null);
        }
        // Target must exist and not be deleted.
        if (chatMessageRepository.findById(messageId)
                .map(LiveKitChatMessage::isDeleted).orElse(true)) {
            return new ReactionToggleResult(ReactionToggleAction.NOOP, List.of(), null);
        }
        String trimmed = emoji.trim();
        List<MessageReaction> mine = messageReactionRepository.findByMessageIdAndUserId(messageId, userId);
        // Caller already reacted with this emoji → remove it.
        List<MessageReaction> sameEmoji = mine.stream()
                .filter(r -> trimmed.equals(r.getEmoji()))
                .collect(Collectors.toList());
        if (!sameEmoji.isEmpty()) {
            messageReactionRepository.deleteAll(sameEmoji);
            return new ReactionToggleResult(ReactionToggleAction.REMOVED, List.of(trimmed), null);
        }
        // LIMIT_REACHED guard: at most 5 distinct emojis per message.
        {
            List<MessageReaction> all = messageReactionRepository.findByMessageIdOrderByCreatedAtAsc(messageId);
            Set<String> distinct = all.stream().map(MessageReaction::getEmoji)
                    .collect(Collectors.toSet());
            if (!distinct.contains(trimmed)) {
                // Project the state after this call: the caller's emojis that no one else uses are
                // freed (their reactions are cleared below), and the new emoji is added.
                Set<String> mineEmojis = mine.stream().map(MessageReaction::getEmoji)
                        .collect(Collectors.toSet());
                Set<String> freedEmojis = mineEmojis.stream()
                        .filter(e -> all.stream().noneMatch(r -> e.equals(r.getEmoji()) && !userId.equals(r.getUserId())))
                        .collect(Collectors.toSet());
                long prospectiveTotal = distinct.stream()
                        .filter(e -> !freedEmojis.contains(e))
                        .count() + 1L;
                if (prospectiveTotal > MAX_DISTINCT_REACTIONS) {
                    return new ReactionToggleResult(ReactionToggleAction.LIMIT_REACHED, List.of(), null);
                }
            }
        }
        // Different emoji or no existing reaction from this caller — clear their reactions, then add.
        List<String> removed = mine.stream().map(MessageReaction::getEmoji).distinct().collect(Collectors.toList());
        boolean isReplace = !mine.isEmpty();
        messageReactionRepository.deleteAll(mine);
        MessageReaction row = MessageReaction.builder()
                .id(UUID.randomUUID())
                .messageId(messageId)
                .userId(userId)
                .emoji(trimmed)
                .createdAt(new Date())
                .build();
        try {
            messageReactionRepository.save(row);
        } catch (DataIntegrityViolationException e) {
            // A concurrent write already stored this reaction — treat as success.
        }
        return new ReactionToggleResult(
            isReplace ? ReactionToggleAction.REPLACED : ReactionToggleAction.ADDED,
            removed, trimmed);
    }

    /**
     * Explicit removal of one specific reaction of the caller.
     */
    @Transactional
    public boolean removeReaction(UUID messageId, UUID userId, String emoji) {
        if (messageId == null || userId == null || emoji == null || emoji.isBlank()) return false;
        Optional<MessageReaction> existing = messageReactionRepository
                .findByMessageIdAndUserIdAndEmoji(messageId, userId, emoji.trim());
        if (existing.isEmpty()) return false;
        messageReactionRepository.delete(existing.get());
        return true;
    }

    public List<MessageReaction> getReactionsForMessage(UUID messageId) {
        if (messageId == null) return List.of();
        return messageReactionRepository.findByMessageIdOrderByCreatedAtAsc(messageId);
    }

    /**
     * Batched reaction lookup for several messages.
     */
    public List<MessageReaction> getReactionsForMessages(List<UUID> messageIds) {
        if (messageIds == null || messageIds.isEmpty()) return List.of();
        return messageReactionRepository.findByMessageIdIn(messageIds);
    }

    public LiveKitRoom findOrCreateDm(UUID me, UUID target) {
        return findOrCreateDm(me, target, null);
    }

    public LiveKitRoom findOrCreateDm(UUID me, UUID target, UUID workspaceId) {
        if (me == null || target == null) {
            throw new IllegalArgumentException("me and target required");
        }
        if (me.equals(target)) {
            throw new IllegalArgumentException("cannot DM yourself");
        }
        UUID a = me.compareTo(target) <= 0 ? me : target;
        UUID b = a.equals(me) ? target : me;

        Optional<LiveKitRoom> existing = roomRepository
                .findFirstByDmUserAAndDmUserBAndDeletedFalseOrderByCreatedAtAsc(a, b);
        if (existing.isPresent()) {
            return existing.get();
        }

        String livekitRoomName = "dm_" + shortHash(a, b);
        try {
            Response<LivekitModels.Room> response = getRoomClient()
                    .createRoom(livekitRoomName, 600, 2)
                    .execute();
            if (!response.isSuccessful()) {
                loggingService.logInfo("LiveKit createRoom for DM failed (non-fatal): " +
                        response.code() + " " + response.message());
            }
        } catch (Exception e) {
            loggingService.logInfo("LiveKit createRoom for DM failed (non-fatal): " + e.getMessage());
        }

        Date now = new Date();
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .type(LiveKitRoomType.DM)
                .workspaceId(workspaceId)
                .name("DM")
                .channelType("VIDEO")
                .livekitRoomName(livekitRoomName)
                .dmUserA(a)
                .dmUserB(b)
                .createdBy(me)
                .persistent(true)
                .active(false)
                .emptyTimeoutSec(600)
                .maxParticipants(2)
                .createdAt(now)
                .updatedAt(now)
                .build();

        try {
            return roomRepository.save(room);
        } catch (DataIntegrityViolationException dup) {
            // Concurrent first-send race; the other writer's DM is the canonical one.
            return roomRepository
                    .findFirstByDmUserAAndDmUserBAndDeletedFalseOrderByCreatedAtAsc(a, b)
                    .orElseThrow(() -> dup);
        }
    }

    private static String shortHash(UUID a, UUID b) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String src = a.toString() + ":" + b.toString();
            byte[] hash = md.digest(src.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : hash) {
                sb.append(String.format("%02x", x));
            }
            return sb.substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Self-chat ("Saved Messages"): a personal room from a user to themselves.
     * Idempotent. SELF rooms never get a LiveKit room, so no LiveKit call here.
     */
    public LiveKitRoom findOrCreateSelfChat(UUID owner) {
        if (owner == null) {
            throw new IllegalArgumentException("owner required");
        }
        Optional<LiveKitRoom> existing = findSelfChat(owner);
        if (existing.isPresent()) {
            return existing.get();
        }
        Date now = new Date();
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .type(LiveKitRoomType.SELF)
                .workspaceId(null)
                .name("Saved Messages")
                .channelType("TEXT")
                .livekitRoomName("self_" + shortHash(owner, owner))
                .dmUserA(owner)
                .dmUserB(null)
                .createdBy(owner)
                .persistent(true)
                .active(false)
                .emptyTimeoutSec(0)
                .maxParticipants(1)
                .createdAt(now)
                .updatedAt(now)
                .build();
        try {
            return roomRepository.save(room);
        } catch (DataIntegrityViolationException dup) {
            // Concurrent first-open race; the other writer's row is canonical.
            return findSelfChat(owner).orElseThrow(() -> dup);
        }
    }

    public Optional<LiveKitRoom> findSelfChat(UUID owner) {
        if (owner == null) {
            return Optional.empty();
        }
        return roomRepository
                .findFirstByTypeAndDmUserAAndDeletedFalseOrderByCreatedAtAsc(LiveKitRoomType.SELF, owner);
    }

    public List<LiveKitRoom> listSelfChatsForUser(UUID userId) {
        return findSelfChat(userId).map(List::of).orElseGet(List::of);
    }

    // ─── DM list (participant-by-pair) ─────────────────────────────────────
    public List<LiveKitRoom> listDmsForUser(UUID userId) {
        return roomRepository.findByTypeAndUserInPairAndDeletedFalse(LiveKitRoomType.DM, userId);
    }

    public List<LiveKitRoom> listNetworkDmsForUser(UUID userId) {
        if (userId == null) {
            return List.of();
        }
        return roomRepository.findByTypeAndUserInPairAndDeletedFalse(LiveKitRoomType.NETWORK_DM, userId);
    }

    // ─── Network channels ────────────────────────────────────────────────────

    /**
     * NETWORK_CHANNEL rooms the user belongs to: accepted memberships plus
     * pending invites (INVITED rows).
     */
    public List<LiveKitRoom> listNetworkChannelsForUser(UUID userId) {
        if (userId == null || groupMemberRepository == null) {
            return List.of();
        }
        LinkedHashSet<UUID> roomIds = new LinkedHashSet<>(groupMemberRepository.findByUserId(userId).stream()
                .map(GroupMember::getRoomId)
                .collect(Collectors.toCollection(LinkedHashSet::new)));
        if (networkChannelMemberRepository != null) {
            networkChannelMemberRepository
                    .findByMemberRefAndStateAndDeletedAtIsNull("user:" + userId, "INVITED")
                    .forEach(member -> roomIds.add(member.getRoomId()));
        }
        if (roomIds.isEmpty()) {
            return List.of();
        }
        return roomRepository.findAllById(roomIds).stream()
                .filter(r -> r != null && !r.isDeleted() && r.getType() == LiveKitRoomType.NETWORK_CHANNEL)
                .toList();
    }

    // ─── Groups ──────────────────────────────────────────────────────────────

    /**
     * Create a group call: a LiveKit room (best-effort — the room object
     * and the creator's membership are what matter when LiveKit is
     * unreachable) plus the creator as OWNER and optional initial members.
     */
    @Transactional
    public LiveKitRoom createGroup(UUID creator, UUID workspaceId, String name, String icon, List<UUID> initialMemberIds) {
        if (creator == null) {
            throw new IllegalArgumentException("creator required");
        }
        if (groupMemberRepository == null) {
            throw new IllegalStateException("group membership repository not available");
        }
        String groupName = name != null && !name.isBlank() ? name.trim() : "New group";
        String livekitRoomName = "grp_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        try {
            Response<LivekitModels.Room> response = getRoomClient()
                    .createRoom(livekitRoomName, 600, 100)
                    .execute();
            if (!response.isSuccessful()) {
                loggingService.logInfo("LiveKit createRoom for GROUP failed (non-fatal): " +
                        response.code() + " " + response.message());
            }
        } catch (Exception e) {
            loggingService.logInfo("LiveKit createRoom for GROUP failed (non-fatal): " + e.getMessage());
        }

        Date now = new Date();
        LiveKitRoom room = LiveKitRoom.builder()
                .id(UUID.randomUUID())
                .type(LiveKitRoomType.GROUP)
                .workspaceId(workspaceId)
                .name(groupName)
                .icon(icon)
                .channelType("VIDEO")
                .livekitRoomName(livekitRoomName)
                .createdBy(creator)
                .persistent(true)
                .active(false)
                .emptyTimeoutSec(600)
                .maxParticipants(100)
                .createdAt(now)
                .updatedAt(now)
                .build();
        room = roomRepository.save(room);
        saveGroupMember(room.getId(), creator, GroupMemberRole.OWNER, null, now);
        if (initialMemberIds != null) {
            for (UUID m : initialMemberIds) {
                if (m == null || m.equals(creator)) {
                    continue;
                }
                if (!groupMemberRepository.existsByRoomIdAndUserId(room.getId(), m)) {
                    saveGroupMember(room.getId(), m, GroupMemberRole.MEMBER, creator, now);
                }
            }
        }
        return room;
    }

    /** Creates a group and, when a workspace is given, a backing channel folder
     * linked to the same row. Without a workspace, or when the folder cannot be
     * created, the room stays a plain group.
     */
    @Transactional
    public LiveKitRoom createGroupThroughLegacyChannelDoor(
            UUID creator, UUID workspaceId, String name, String icon, String description, List<UUID> initialMemberIds) {
        LiveKitRoom room = createGroup(creator, workspaceId, name, icon, initialMemberIds);
        if (workspaceId == null) {
            loggingService.logInfo("Legacy channel door: no workspace for creator " + creator
                    + ", room " + room.getId() + " stays a plain group (rollback would show it under Groups, not Channels)");
            return room;
        }
        try {
            Folder folder = createLegacyChannelFolder(workspaceId, creator, name, icon, description);
            room.setLinkedItemId(folder.getId());
            room.setLinkedItemType("Folder");
            room.setConvertedFromChannel(true);
            room = roomRepository.save(room);
           roomRepository.markTypeAsLegacyChannel(room.getId().toString());
            if (legacyChannelAclMirror != null) {
                for (GroupMember m : groupMemberRepository.findByRoomId(room.getId())) {
                    if (m.getUserId() == null || m.getUserId().equals(creator)) {
                        continue;
                    }
                    legacyChannelAclMirror.memberGranted(room.getId(), m.getUserId(), m.getRole(), creator);
                }
            }
        } catch (Exception e) {
            loggingService.logInfo("Legacy channel door: failed to create the backing folder for room " + room.getId()
                    + " (" + e + "); it stays a plain group");
        }
        return room;
    }

    /** Backing system folder (parent = WORKSPACE) with the creator's role and
     * an EDIT permission.
     */
    private Folder createLegacyChannelFolder(UUID workspaceId, UUID createdBy, String name, String icon,
            String description) throws IOException {
        Folder folder = Folder.builder()
                .systemType("CHANNEL")
                .parentId(workspaceId)
                .name(name)
                .icon(icon)
                .description(description)
                .inheritAccess(false)
                .inheritRoles(false)
                .build();
        folder.setParentType(ParentType.WORKSPACE);
        Folder saved = entityManager.createWorkspaceItem(folder, createdBy, LIVEKIT_SYSTEM_DEVICE_ID);
        accessManager.createRole(saved.getId(), createdBy, null, RoleType.mO, LIVEKIT_SYSTEM_DEVICE_ID);
        accessManager.createPermission(saved.getId(), createdBy, null, AccessRight.EDIT,
                AccessType.PRIVATE, List.of(AccessMethod.NONE), LIVEKIT_SYSTEM_DEVICE_ID);
        return saved;
    }

    private GroupMember saveGroupMember(UUID roomId, UUID userId, GroupMemberRole role, UUID addedBy, Date when) {
        GroupMember m = GroupMember.builder()
                .id(UUID.randomUUID())
                .roomId(roomId)
                .userId(userId)
                .role(role)
                .membershipSource(GroupMembershipSource.MANUAL)
                .addedBy(addedBy)
                .joinedAt(when)
                .build();
        return groupMemberRepository.save(m);
    }

    public List<LiveKitRoom> listGroupsForUser(UUID userId) {
        if (userId == null || groupMemberRepository == null) {
            return List.of();
        }
        List<UUID> roomIds = groupMemberRepository.findByUserId(userId).stream()
                .map(GroupMember::getRoomId)
                .distinct()
                .toList();
        if (roomIds.isEmpty()) {
            return List.of();
        }
        return roomRepository.findAllById(roomIds).stream()
                .filter(r -> r != null && !r.isDeleted() && r.getType() == LiveKitRoomType.GROUP)
                .toList();
    }

    public List<GroupMember> listGroupMembers(UUID roomId) {
        if (roomId == null || groupMemberRepository == null) {
            return List.of();
        }
        return groupMemberRepository.findByRoomId(roomId);
    }

    /**
     * Members of several rooms in one batched lookup, grouped by room id.
     */
    public Map<UUID, List<GroupMember>> listGroupMembersForRooms(List<UUID> roomIds) {
        if (roomIds == null || roomIds.isEmpty() || groupMemberRepository == null) {
            return Map.of();
        }
        Map<UUID, List<GroupMember>> byRoom = new HashMap<>();
        for (GroupMember m : groupMemberRepository.findByRoomIdIn(roomIds)) {
            byRoom.computeIfAbsent(m.getRoomId(), k -> new ArrayList<>()).add(m);
        }
        return byRoom;
    }

    /**
     * Add members to a group; idempotent per (room, user).
     *
     * <p>A manual add onto a workspace-sync row takes the member over (flips
     * the source to MANUAL); such members are not returned as added.</p>
     */
    @Transactional
    public List<UUID> addGroupMembers(UUID roomId, List<UUID> userIds, UUID addedBy) {
        if (roomId == null || userIds == null || groupMemberRepository == null) {
            return List.<UUID>of();
        }
        Date now = new Date();
        List<UUID> added = new ArrayList<>();
        for (UUID u : userIds) {
            if (u == null) {
                continue;
            }
            GroupMember existing = groupMemberRepository.findByRoomIdAndUserId(roomId, u).orElse(null);
            if (existing != null) {
                if (existing.getMembershipSource() == GroupMembershipSource.WORKSPACE_SYNC) {
                    existing.setMembershipSource(GroupMembershipSource.MANUAL);
                    existing.setAddedBy(addedBy);
                    groupMemberRepository.save(existing);
                    touchRoom(roomId);
                }
                continue;
            }
            saveGroupMember(roomId, u, GroupMemberRole.MEMBER, addedBy, now);
            added.add(u);
            mirrorGrant(roomId, u, GroupMemberRole.MEMBER, addedBy);
        }
        if (!added.isEmpty()) {
            touchRoom(roomId);
        }
        return added;
    }

    @Transactional
    public boolean removeGroupMember(UUID roomId, UUID userId) {
        if (roomId == null || userId == null || groupMemberRepository == null) {
            return false;
        }
        if (!groupMemberRepository.existsByRoomIdAndUserId(roomId, userId)) {
            return false;
        }
        groupMemberRepository.deleteByRoomIdAndUserId(roomId, userId);
        mirrorRevoke(roomId, userId, null);
        touchRoom(roomId);
        return true;
    }

    /**
     * Leave a group. If the leaver is the OWNER and anyone remains, the heir
     * is the earliest-joined ADMIN, else the earliest-joined member of any
     * role. The group deletes itself when its last member leaves.
     *
     * @return the new owner's user id when an ownership transfer happened
     */
    @Transactional
    public UUID leaveGroup(UUID roomId, UUID userId) {
        if (roomId == null || userId == null || groupMemberRepository == null) {
            return null;
        }
        GroupMember leaving = groupMemberRepository.findByRoomIdAndUserId(roomId, userId).orElse(null);
        if (leaving == null) {
            return null;
        }
        groupMemberRepository.deleteByRoomIdAndUserId(roomId, userId);
        mirrorRevoke(roomId, userId, userId);
        UUID newOwner = null;
        if (leaving.getRole() == GroupMemberRole.OWNER) {
            List<GroupMember> remaining = groupMemberRepository.findByRoomId(roomId);
            if (remaining.isEmpty()) {
                deleteGroup(roomId); // last member left — the group deletes itself
                return null;
            }
            remaining.sort(Comparator.comparing(GroupMember::getJoinedAt));
            GroupMember heir = remaining.stream()
                    .filter(m -> m.getRole() == GroupMemberRole.ADMIN)
                    .findFirst()
                    .orElse(remaining.get(0));
            GroupMemberRole heirWas = heir.getRole();
            heir.setRole(GroupMemberRole.OWNER);
            heir.setMembershipSource(GroupMembershipSource.MANUAL);
            groupMemberRepository.save(heir);
            mirrorGrant(roomId, heir.getUserId(), GroupMemberRole.OWNER, userId);
            logRole(roomId, heir.getUserId(), userId, heirWas, GroupMemberRole.OWNER, "HEIR");
            newOwner = heir.getUserId();
        }
        touchRoom(roomId);
        return newOwner;
    }

    @Transactional
    public void updateGroupMemberRole(UUID roomId, UUID userId, GroupMemberRole role) {
        updateGroupMemberRole(roomId, userId, role, null, "MANUAL");
    }

    @Transactional
    public void updateGroupMemberRole(UUID roomId, UUID userId, GroupMemberRole role, UUID actorId, String reason) {
        if (roomId == null || userId == null || role == null || groupMemberRepository == null) {
            return;
        }
        groupMemberRepository.findByRoomIdAndUserId(roomId, userId).ifPresent(m -> {
            GroupMemberRole was = m.getRole();
            logRole(roomId, userId, actorId, was, role, reason);
            m.setRole(role);
            m.setMembershipSource(GroupMembershipSource.MANUAL);
            groupMemberRepository.save(m);
            mirrorGrant(roomId, userId, role, null);
        });
        touchRoom(roomId);
    }

    public WorkspaceGroupRosterService.SyncStats setWorkspaceRosterEnabled(UUID roomId, boolean enabled) {
        if (workspaceGroupRosterService == null) {
            throw new WorkspaceGroupRosterService.WorkspaceRosterContractException(
                    WorkspaceGroupRosterService.ContractError.GROUP_WORKSPACE_REQUIRED);
        }
        return workspaceGroupRosterService.setEnabled(roomId, enabled);
    }

    /**
     * Toggle the room-wide "members cannot leave" flag. GROUP rooms only;
     * other rooms are returned unchanged.
     */
    @Transactional
    public LiveKitRoom setGroupMembersLeaveLocked(UUID roomId, boolean locked) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP) {
            return room;
        }
        if (room.isMembersLeaveLocked() == locked) {
            return room;
        }
        room.setMembersLeaveLocked(locked);
        room.setUpdatedAt(new Date());
        return roomRepository.save(room);
    }

    public boolean isRequiredWorkspaceRosterMember(LiveKitRoom room, UUID userId) {
        return workspaceGroupRosterService != null && workspaceGroupRosterService.isRequiredWorkspaceMember(room, userId);
    }

    /** Couples a role change with its audit row. Audit failure never breaks
     * the actual role change.
     */
    private void logRole(UUID roomId, UUID userId, UUID actorId, GroupMemberRole from, GroupMemberRole to, String reason) {
        if (roleLog == null || from == to) {
            return;
        }
        try {
            roleLog.save(TalksRoleLog.of(roomId, userId, actorId,
                    from == null ? null : from.name(), to.name(), reason));
        } catch (RuntimeException e) {
            loggingService.logException(e);
        }
    }

    private void mirrorGrant(UUID roomId, UUID userId, GroupMemberRole role, UUID actorId) {
        if (legacyChannelAclMirror == null) {
            return;
        }
        legacyChannelAclMirror.memberGranted(roomId, userId, role, actorId);
    }

    private void mirrorRevoke(UUID roomId, UUID userId, UUID actorId) {
        if (legacyChannelAclMirror == null) {
            return;
        }
        legacyChannelAclMirror.memberRevoked(roomId, userId, actorId);
    }

    /** Rename and/or re-emoji the group; null args keep the current value. */
    @Transactional
    public LiveKitRoom renameGroup(UUID roomId, String name, String icon, boolean clearAvatar) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP) {
            return room;
        }
        if (name != null && !name.isBlank()) {
            room.setName(name.trim());
        }
        if (icon != null) {
            room.setIcon(icon);
        }
        if (clearAvatar) {
            room.setAvatarAssetId(null);
            room.setAvatarThumbUrl(null);
            room.setAvatarPreviewUrl(null);
            room.setAvatarUrl(null);
            room.setAvatarVersion(null);
        }
        room.setUpdatedAt(new Date());
        return roomRepository.save(room);
    }

    /** Delete the group: members and invitations go, the room row soft-deletes. */
    @Transactional
    public void deleteGroup(UUID roomId) {
        if (roomId == null) {
            return;
        }
        if (groupMemberRepository != null) {
            groupMemberRepository.deleteByRoomId(roomId);
        }
        if (groupInvitationRepository != null) {
            groupInvitationRepository.deleteByRoomId(roomId);
        }
        roomRepository.findById(roomId).ifPresent(room -> {
            room.setDeleted(true);
            room.setActive(false);
            room.setUpdatedAt(new Date());
            roomRepository.save(room);
        });
    }

    private void touchRoom(UUID roomId) {
        roomRepository.findById(roomId).ifPresent(room -> {
            room.setUpdatedAt(new Date());
            roomRepository.save(room);
        });
    }

    /** Create a pending group invitation, valid for seven days, or return the
     * existing pending one for the same email.
     */
    @Transactional
    public GroupInvitation createGroupEmailInvitation(UUID roomId, String email, UUID inviterId) {
        if (roomId == null || email == null || groupInvitationRepository == null) {
            return null;
        }
        String normalized = email.trim();
        GroupInvitation existing = groupInvitationRepository
                .findFirstByRoomIdAndEmailAndStatus(roomId, normalized, GroupInvitationStatus.PENDING)
                .orElse(null);
        if (existing != null) {
            return existing;
        }
        Date now = new Date();
        GroupInvitation inv = GroupInvitation.builder()
                .id(UUID.randomUUID())
                .roomId(roomId)
                .email(normalized)
                .invitedBy(inviterId)
                .status(GroupInvitationStatus.PENDING)
                .token(UUID.randomUUID().toString().replace("-", ""))
                .createdAt(now)
                .expiresAt(new Date(now.getTime() + 7L * 24 * 3600 * 1000))
                .build();
        return groupInvitationRepository.save(inv);
    }

    // ── Group invitation ──────────────────────────────────────────────────────

    @Transactional
    public Optional<LiveKitRoom> acceptGroupInvitation(String token, UUID userId) {
        if (token == null || userId == null || groupInvitationRepository == null) return Optional.empty();
        GroupInvitation inv = groupInvitationRepository.findByToken(token).orElse(null);
        if (inv == null || inv.getStatus() != GroupInvitationStatus.PENDING) return Optional.empty();
        if (inv.getExpiresAt() != null && inv.getExpiresAt().before(new java.util.Date())) {
            inv.setStatus(GroupInvitationStatus.EXPIRED);
            groupInvitationRepository.save(inv);
            return Optional.empty();
        }
        LiveKitRoom room = roomRepository.findById(inv.getRoomId()).orElse(null);
        if (room == null || room.isDeleted() || room.getType() != LiveKitRoomType.GROUP) return Optional.empty();
        addGroupMembers(room.getId(), List.of(userId), inv.getInvitedBy());
        inv.setStatus(GroupInvitationStatus.ACCEPTED);
        inv.setDecidedAt(new java.util.Date());
        groupInvitationRepository.save(inv);
        return Optional.of(room);
    }

    @Transactional
    public String ensureGroupInviteSlug(UUID roomId) {
        LiveKitRoom room = roomRepository.findById(roomId).orElse(null);
        if (room == null || room.getType() != LiveKitRoomType.GROUP) return null;
        if (room.getPublicSlug() == null || room.getPublicSlug().isBlank()) {
            room.setPublicSlug(generateUniquePublicSlug());
        }
        room.setPublicLinkEnabled(true);
        room.setUpdatedAt(new Date());
        roomRepository.save(room);
        return room.getPublicSlug();
    }

    @Transactional
    public void disableGroupInviteSlug(UUID roomId) {
        roomRepository.findById(roomId).filter(r -> r.getType() == LiveKitRoomType.GROUP).ifPresent(room -> {
            room.setPublicLinkEnabled(false);
            room.setUpdatedAt(new Date());
            roomRepository.save(room);
        });
    }

    public Optional<LiveKitRoom> findGroupBySlug(String slug) {
        if (slug == null || slug.isBlank()) return Optional.empty();
        return roomRepository.findByPublicSlug(slug)
                .filter(r -> r.getType() == LiveKitRoomType.GROUP && !r.isDeleted() && r.isPublicLinkEnabled());
    }

    @Transactional
    public Optional<LiveKitRoom> joinGroupBySlug(String slug, UUID userId) {
        if (userId == null) return Optional.empty();
        Optional<LiveKitRoom> roomOpt = findGroupBySlug(slug);
        if (roomOpt.isEmpty()) return roomOpt;
        LiveKitRoom room = roomOpt.get();
        if (!isGroupMember(userId, room.getId())) {
            addGroupMembers(room.getId(), List.of(userId), null);
        }
        return roomOpt;
    }

    /**
     * Recent call event messages across the caller's DM rooms, limited to {@code limit}
     * (clamped to 1..100).
     */
    public List<LiveKitChatMessage> listRecentDmCallEventsForUser(UUID userId, int limit) {
        List<LiveKitRoom> rooms = listDmsForUser(userId);
        if (rooms == null || rooms.isEmpty()) return List.of();
        List<UUID> roomIds = rooms.stream().map(LiveKitRoom::getId).filter(Objects::nonNull).distinct().toList();
        if (roomIds.isEmpty()) return List.of();
        int safeLimit = Math.max(1, Math.min(limit, 100));
        return chatMessageRepository.findRecentCallEventsByRoomIds(roomIds, PageRequest.of(0, safeLimit));
    }

    /**
     * Per-channel call history: ended call sessions of the group rooms the caller belongs to,
     * newest first (ended_at). Each entry carries its room. Over-fetches a multiple of
     * {@code limit} before trimming to {@code limit}, since sessions of unknown rooms are skipped.
     */
    public List<ChannelCallLogEntry> listRecentGroupCallSessionsForUser(UUID userId, int limit) {
        if (userId == null) return List.of();
        int safeLimit = Math.max(1, Math.min(limit, 100));
        int fetchLimit = Math.min(500, Math.max(safeLimit, safeLimit * 5));
        PageRequest page = PageRequest.of(0, fetchLimit);

        Map<UUID, LiveKitRoom> roomsById = new HashMap<>();
        for (LiveKitRoom room : listGroupsForUser(userId)) {
            if (room != null && room.getId() != null) roomsById.put(room.getId(), room);
        }
        if (roomsById.isEmpty()) return List.of();

        // Only sessions that have ended are listed.
        List<LiveKitCallSession> sessions =
                callSessionRepository.findByRoomIdInAndEndedAtIsNotNullOrderByEndedAtDesc(roomsById.keySet(), page);
        if (sessions == null || sessions.isEmpty()) return List.of();

        List<ChannelCallLogEntry> out = new ArrayList<>();
        for (LiveKitCallSession session : sessions) {
            if (session == null || session.getRoomId() == null) continue;
            LiveKitRoom room = roomsById.get(session.getRoomId());
            if (room == null) continue;
            out.add(new ChannelCallLogEntry(session, room));
            if (out.size() >= safeLimit) break;
        }
        return out;
    }

    /** Bulk-load call sessions by id. */
    public Map<UUID, LiveKitCallSession> findCallSessionsByIds(Collection<UUID> sessionIds) {
        if (sessionIds == null || sessionIds.isEmpty()) return Map.of();
        Set<UUID> ids = sessionIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (ids.isEmpty()) return Map.of();
        Map<UUID, LiveKitCallSession> out = new HashMap<>();
        for (LiveKitCallSession session : callSessionRepository.findAllById(ids)) {
            if (session != null && session.getId() != null) out.put(session.getId(), session);
        }
        return out;
    }

    public boolean hasMessagesFromSender(UUID roomId, UUID senderId) {
        if (roomId == null || senderId == null) {
            return false;
        }
        return chatMessageRepository.existsByRoomIdAndSenderIdAndDeletedFalse(roomId, senderId);
    }

    public boolean recordingAllowedByConfidentiality(UUID roomId) {
        return confidentialityService == null
                || confidentialityService.allowsRecording(ParentType.ROOM, roomId);
    }

    public boolean workspaceStorageFull(UUID workspaceId) {
        if (workspaceId == null || workspaceQuotaService == null) return false;
        return entityManager.findWorkspaceById(workspaceId)
                .map(ws -> storageFull(ws.getStorageUsedBytes(),
                        workspaceQuotaService.resolveStorageLimitBytes(ws)))
                .orElse(false);
    }

    /** At or over the storage limit counts as full. */
    static boolean storageFull(long usedBytes, long limitBytes) {
        return usedBytes >= limitBytes;
    }

    /**
     * Start LiveKit Egress recording without a calendar event.
     */
    @Transactional
    public com.eldanix.model.LiveKitRecording startRecording(UUID roomId, UUID workspaceId, UUID startedBy) {
        return startRecording(roomId, workspaceId, startedBy, null);
    }

    /**
     * Start LiveKit Egress recording, optionally bound to a calendar event. The caller is stored
     * as {@code startedBy} and used as participant identity; the reason is {@code manual}.
     */
    @Transactional
    public com.eldanix.model.LiveKitRecording startRecording(UUID roomId, UUID workspaceId, UUID startedBy, UUID calendarEventId) {
        return startRecording(roomId, workspaceId, startedBy, startedBy != null ? startedBy.toString() : null, "manual", calendarEventId);
    }

    /**
     * Start recording with explicit actor/reason metadata.
     */
    @Transactional
    public com.eldanix.model.LiveKitRecording startRecording(UUID roomId, UUID workspaceId, UUID startedBy, String participantIdentity, String startedReason) {
        return startRecording(roomId, workspaceId, startedBy, participantIdentity, startedReason, null);
    }

    /**
     * Start recording with explicit actor/reason metadata, optionally bound to a calendar event.
     * When a primary recording is already running, that recording is returned instead.
     */
    @Transactional
    public com.eldanix.model.LiveKitRecording startRecording(UUID roomId, UUID workspaceId, UUID startedBy,
                                                            String participantIdentity, String startedReason, UUID calendarEventId) {
        Optional<LiveKitRoom> roomOpt = workspaceId == null
                ? roomRepository.findById(roomId)
                : roomRepository.findByIdAndWorkspaceId(roomId, workspaceId);
        if (roomOpt.isEmpty()) {
            throw new IllegalArgumentException("Room not found");
        }
        LiveKitRoom room = roomOpt.get();
        validateCalendarRecordingEvent(calendarEventId, roomId);
        if (!recordingAllowedByConfidentiality(roomId)) {
            throw new IllegalStateException("Уровень конфиденциальности разговора не допускает запись");
        }
        if (!recordingAllowedByRoomPolicy(roomId)) {
            throw new IllegalStateException("Организатор выключил запись в этой комнате");
        }
        Optional<com.eldanix.model.LiveKitRecording> activeRecording = findRunningPrimaryRecording(roomId);
        if (activeRecording.isPresent()) {
            bindCalendarRecordingEvent(activeRecording.get(), calendarEventId);
            loggingService.logInfo("[livekit-egress] reuse active recording roomId=" + roomId
                    + " egressId=" + activeRecording.get().getEgressId()
                    + " status=" + activeRecording.get().getStatus());
            return activeRecording.get();
        }

        try {
            var client = getEgressClient();
            LivekitEgress.EncodedFileOutput fileOutput = buildRecordingFileOutput(room);
            Response<LivekitEgress.EgressInfo> response = startRecordingEgress(
                    client,
                    room,
                    fileOutput,
                    participantIdentity);
            if (!response.isSuccessful() || response.body() == null) {
                throw new RuntimeException("LiveKit startEgress failed: " + response.code() + " " + response.message());
            }
            LivekitEgress.EgressInfo info = response.body();
            Date now = new Date();
            com.eldanix.model.LiveKitRecording recording = recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(info.getEgressId())
                    .orElseGet(() -> LiveKitRecording.builder()
                            .id(UUID.randomUUID())
                            .roomId(roomId)
                            .egressId(info.getEgressId())
                            .createdAt(now)
                            .build());
            recording.setRoomId(roomId);
            recording.setStatus(info.getStatus().name());
            recording.setStartedBy(startedBy);
            recording.setStartedReason(startedReason);
            bindCalendarRecordingEvent(recording, calendarEventId);
            if (recording.getStartedAt() == null) {
                recording.setStartedAt(now);
            }
            if (recording.getCreatedAt() == null) {
                recording.setCreatedAt(now);
            }
            // Saving can race with another writer on the same egress id, so duplicates are folded
            // right after the save; the room's AI processing decision goes with the recording.
            com.eldanix.model.LiveKitRecording saved = saveAndConsolidateRecording(recording);
            if (aiProcessingService != null) aiProcessingService.rememberOnRecording(saved, room);
            return saved;
        } catch (IOException e) {
            throw new RuntimeException("LiveKit egress IO error", e);
        }
    }

    private void validateCalendarRecordingEvent(UUID calendarEventId, UUID roomId) {
        if (calendarEventId == null) return;
        if (calendarEventRepository == null) throw new IllegalStateException("Calendar is unavailable");
        CalendarEvent event = calendarEventRepository.findById(calendarEventId)
                .orElseThrow(() -> new IllegalArgumentException("Calendar event not found"));
        if (!roomId.equals(event.getRoomId()) || event.getDeletedAt() != null || event.getCancelledAt() != null) {
            throw new IllegalArgumentException("Calendar event does not belong to the room");
        }
    }

    private void bindCalendarRecordingEvent(com.eldanix.model.LiveKitRecording recording, UUID calendarEventId) {
        if (calendarEventId == null) return;
        if (recording.getCalendarEventId() != null && !calendarEventId.equals(recording.getCalendarEventId())) {
            throw new IllegalStateException("Active recording belongs to another calendar event");
        }
        if (recording.getCalendarEventId() == null) {
            recording.setCalendarEventId(calendarEventId);
            recordingRepository.save(recording);
        }
    }

    private Response<LivekitEgress.EgressInfo> startRecordingEgress(
            EgressServiceClient client,
            LiveKitRoom room,
            LivekitEgress.EncodedFileOutput fileOutput,
            String participantIdentity) throws IOException {
        String mode = normalizeRecordingEgressMode(recordingEgressMode);
        if ("participant".equals(mode)) {
            if (participantIdentity == null || participantIdentity.isBlank()) {
                loggingService.logInfo("[livekit-egress] participant mode requested without participant identity; falling back to room-composite roomId="
                        + room.getId() + " livekitRoom=" + room.getLivekitRoomName());
            } else {
                loggingService.logInfo("[livekit-egress] starting participant egress roomId=" + room.getId()
                        + " livekitRoom=" + room.getLivekitRoomName()
                        + " participantIdentity=" + participantIdentity);
                return client.startParticipantEgress(
                        room.getLivekitRoomName(),
                        participantIdentity,
                        new EncodedOutputs(fileOutput, null, null, null),
                        false,
                        null,
                        null
                ).execute();
            }
        }
        String templateUrl = templateUrlFor(recordingTemplateUrl, room.getName());
        loggingService.logInfo("[livekit-egress] starting room-composite egress roomId=" + room.getId()
                + " livekitRoom=" + room.getLivekitRoomName()
                + " audioOnly=" + recordingAudioOnly
                + " template=" + (templateUrl == null ? "grid" : templateUrl));
        if (templateUrl != null) {
            LivekitEgress.RoomCompositeEgressRequest req = compositeRequest(
                    room.getLivekitRoomName(), fileOutput, templateUrl, recordingAudioOnly);
            return getEgressService().startRoomCompositeEgress(req, egressAuthHeader()).execute();
        }
        return client.startRoomCompositeEgress(
                room.getLivekitRoomName(),
                fileOutput,
                "grid",
                null,
                null,
                recordingAudioOnly,
                false
        ).execute();
    }

    /**
     * Resolve the configured template base URL with the room title appended as {@code ?title=}.
     * Returns {@code null} (→ Egress {@code grid} default) when no template is configured; a
     * trailing slash is resolved to {@code index.html}.
     */
    static String templateUrlFor(String configuredUrl, String roomTitle) {
        if (configuredUrl == null || configuredUrl.isBlank()) return null;
        String base = configuredUrl.trim();
        if (base.endsWith("/")) base = base + "index.html";
        if (roomTitle == null || roomTitle.isBlank()) return base;
        String separator = base.contains("?") ? "&" : "?";
        return base + separator + "title=" + URLEncoder.encode(roomTitle.trim(), StandardCharsets.UTF_8);
    }

    /**
     * RoomCompositeEgress carries both the audio-only flag and the custom web template.
     */
    static LivekitEgress.RoomCompositeEgressRequest compositeRequest(
            String livekitRoomName, LivekitEgress.EncodedFileOutput fileOutput,
            String templateUrl, boolean audioOnly) {
        return LivekitEgress.RoomCompositeEgressRequest.newBuilder()
                .setRoomName(livekitRoomName)
                .setCustomBaseUrl(templateUrl)
                .setAudioOnly(audioOnly)
                .addFileOutputs(fileOutput)
                .build();
    }

    static String normalizeRecordingEgressMode(String mode) {
        if (mode == null || mode.isBlank()) return "room-composite";
        String normalized = mode.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        return switch (normalized) {
            case "participant" -> "participant";
            default -> "room-composite";
        };
    }

    private com.eldanix.model.LiveKitRecording saveAndConsolidateRecording(com.eldanix.model.LiveKitRecording recording) {
        com.eldanix.model.LiveKitRecording saved = recordingRepository.save(recording);
        String egressId = saved.getEgressId();
        if (!hasText(egressId)) {
            return saved;
        }
        List<com.eldanix.model.LiveKitRecording> duplicates = recordingRepository.findAllByEgressIdOrderByCreatedAtAsc(egressId);
        if (duplicates.size() <= 1) {
            return saved;
        }
        com.eldanix.model.LiveKitRecording keeper = duplicates.stream()
                .filter(r -> saved.getId() != null && saved.getId().equals(r.getId()))
                .findFirst()
                .orElse(duplicates.get(0));
        for (com.eldanix.model.LiveKitRecording duplicate : duplicates) {
            if (keeper.getId().equals(duplicate.getId())) {
                continue;
            }
            mergeRecording(keeper, duplicate);
            recordingRepository.delete(duplicate);
        }
        loggingService.logInfo("[livekit-egress] consolidated duplicate recording rows egressId=" + egressId
                + " count=" + duplicates.size()
                + " keeper=" + keeper.getId());
        return recordingRepository.save(keeper);
    }

    private List<com.eldanix.model.LiveKitRecording> dedupeRecordings(List<com.eldanix.model.LiveKitRecording> recordings) {
        if (recordings == null || recordings.size() < 2) {
            return recordings;
        }
        Map<String, com.eldanix.model.LiveKitRecording> byEgressId = new LinkedHashMap<>();
        List<com.eldanix.model.LiveKitRecording> withoutEgressId = new ArrayList<>();
        for (com.eldanix.model.LiveKitRecording recording : recordings) {
            if (!hasText(recording.getEgressId())) {
                withoutEgressId.add(recording);
                continue;
            }
            byEgressId.merge(recording.getEgressId(), recording, (left, right) -> {
                mergeRecording(left, right);
                return left;
            });
        }
        List<com.eldanix.model.LiveKitRecording> out = new ArrayList<>(byEgressId.values());
        out.addAll(withoutEgressId);
        out.sort(Comparator.comparing(com.eldanix.model.LiveKitRecording::getCreatedAt,
                Comparator.nullsLast(Comparator.naturalOrder())).reversed());
        return out;
    }

    private static void mergeRecording(com.eldanix.model.LiveKitRecording target, com.eldanix.model.LiveKitRecording source) {
        if (target.getRoomId() == null) target.setRoomId(source.getRoomId());
        if (target.getStartedBy() == null) target.setStartedBy(source.getStartedBy());
        if (target.getStartedAt() == null) target.setStartedAt(source.getStartedAt());
        if (target.getCreatedAt() == null) target.setCreatedAt(source.getCreatedAt());
        if (target.getEndedAt() == null) target.setEndedAt(source.getEndedAt());
        if (!hasText(target.getFileUrl())) target.setFileUrl(source.getFileUrl());
        if (target.getFileSizeBytes() == null || target.getFileSizeBytes() <= 0) {
            target.setFileSizeBytes(source.getFileSizeBytes());
        }
        if (target.getDurationSec() == null || target.getDurationSec() <= 0) {
            target.setDurationSec(source.getDurationSec());
        }
        if (statusRank(source.getStatus()) > statusRank(target.getStatus())) {
            target.setStatus(source.getStatus());
        }
    }

    private static int statusRank(String status) {
        if (status == null) return 0;
        return switch (status) {
            case "COMPLETE", "EGRESS_COMPLETE" -> 7;
            case "FAILED", "ABORTED", "EGRESS_FAILED", "EGRESS_ABORTED" -> 6;
            case "ENDING", "EGRESS_ENDING" -> 5;
            case "ACTIVE", "EGRESS_ACTIVE" -> 4;
            case "STARTING", "EGRESS_STARTING" -> 3;
            default -> 1;
        };
    }

    private LivekitEgress.EncodedFileOutput buildRecordingFileOutput(LiveKitRoom room) {
        LivekitEgress.EncodedFileOutput.Builder builder = LivekitEgress.EncodedFileOutput.newBuilder()
                .setFileType(LivekitEgress.EncodedFileType.MP4)
                .setFilepath(recordingFilePath(room));
        if (config.isUseAws()
                && hasText(config.getS3BucketName())
                && hasText(config.getS3AccessKey())
                && hasText(config.getS3SecretKey())) {
            LivekitEgress.S3Upload.Builder s3 = LivekitEgress.S3Upload.newBuilder()
                    .setBucket(config.getS3BucketName())
                    .setAccessKey(config.getS3AccessKey())
                    .setSecret(config.getS3SecretKey())
                    .setForcePathStyle(config.isS3PathStyleAccess());
            if (hasText(config.getS3Region())) {
                s3.setRegion(config.getS3Region());
            }
            if (hasText(config.getS3Endpoint())) {
                s3.setEndpoint(config.getS3Endpoint());
            }
            builder.setS3(s3);
        }
        return builder.build();
    }

    private LivekitEgress.DirectFileOutput buildParticipantAudioFileOutput(
            LiveKitRoom room,
            String participantIdentity,
            String trackSid) {
        String safeIdentity = hasText(participantIdentity) ? participantIdentity.replaceAll("[^A-Za-z0-9._-]", "_") : "participant";
        String safeTrack = trackSid.replaceAll("[^A-Za-z0-9._-]", "_");
        String relative = "livekit-recordings/participants/"
                + room.getLivekitRoomName() + "/"
                + safeIdentity + "-" + safeTrack + "-{time}.ogg";
        LivekitEgress.DirectFileOutput.Builder builder = LivekitEgress.DirectFileOutput.newBuilder()
                .setFilepath(relative);
        if (config.isUseAws()
                && hasText(config.getS3BucketName())
                && hasText(config.getS3AccessKey())
                && hasText(config.getS3SecretKey())) {
            LivekitEgress.S3Upload.Builder s3 = LivekitEgress.S3Upload.newBuilder()
                    .setBucket(config.getS3BucketName())
                    .setAccessKey(config.getS3AccessKey())
                    .setSecret(config.getS3SecretKey())
                    .setForcePathStyle(config.isS3PathStyleAccess());
            if (hasText(config.getS3Region())) {
                s3.setRegion(config.getS3Region());
            }
            if (hasText(config.getS3Endpoint())) {
                s3.setEndpoint(config.getS3Endpoint());
            }
            builder.setS3(s3);
        } else {
            String base = hasText(recordingFileOutputLocation) ? recordingFileOutputLocation : config.getFileStorageLocation();
            if (hasText(base)) {
                builder.setFilepath(base.replaceAll("/+$", "") + "/" + relative);
            }
        }
        return builder.build();
    }

    private String recordingFilePath(LiveKitRoom room) {
        String relative = "livekit-recordings/" + room.getLivekitRoomName() + "-{time}.mp4";
        if (config.isUseAws()) {
            return relative;
        }
        String base = hasText(recordingFileOutputLocation) ? recordingFileOutputLocation : config.getFileStorageLocation();
        if (base == null || base.isBlank()) {
            return relative;
        }
        return base.replaceAll("/+$", "") + "/" + relative;
    }

    @Transactional
    public LiveKitRecording stopRecording(String egressId) {
        LiveKitRecording known = recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(egressId).orElse(null);
        if (known != null && alreadyStopping(known.getStatus())) {
            // A repeated stop still stops any participant tracks that are running.
            stopParticipantAudioRecordings(known.getId(), "stop_repeat");
            return known;
        }
        if (!stopEgressOnLiveKit(egressId).accepted()) {
            // LiveKit refused the stop: settle from what LiveKit reports before failing.
            LiveKitRecording settled = settleAlreadyStoppedEgress(egressId);
            if (settled != null) {
                stopParticipantAudioRecordings(settled.getId(), "stop_settled");
                return settled;
            }
            throw new RuntimeException("LiveKit stopEgress failed: egressId=" + egressId);
        }
        Optional<LiveKitRecording> recordingOpt = recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(egressId);
        if (recordingOpt.isPresent()) {
            LiveKitRecording recording = recordingOpt.get();
            recording.setStatus("ENDING");
            recording.setEndedAt(new Date());
            recording = recordingRepository.save(recording);
            stopParticipantAudioRecordings(recording.getId(), "stop");
            scheduleStoppedRoomEgressReconciliation(recording.getId(), egressId);
            return recording;
        }
        return null;
    }

    /** True once the recording is ending or has reached any terminal state. */
    static boolean alreadyStopping(String status) {
        if (status == null) {
            return false;
        }
        String normalized = status.toUpperCase(Locale.ROOT);
        return ENDING_RECORDING_STATUSES.contains(normalized)
                || isTerminalCompleteEgressStatus(normalized)
                || isTerminalFailedEgressStatus(normalized)
                || RecordingStatuses.terminal(normalized);
    }

    public int stopParticipantAudioRecordings(UUID recordingId, String reason) {
        if (participantRecordingRepository == null || recordingId == null) {
            return 0;
        }
        int stopped = 0;
        for (LiveKitParticipantRecording track : participantRecordingRepository.findByRecordingIdOrderByStartedAtAsc(recordingId)) {
            if (track == null
                    || !hasText(track.getEgressId())
                    || track.getStatus() == null
                    || !RUNNING_TRACK_EGRESS_STATUSES.contains(track.getStatus().toUpperCase(Locale.ROOT))) {
                continue;
            }
            if (stopEgressOnLiveKit(track.getEgressId()).accepted()) {
                stopped++;
            }
        }
        if (stopped > 0) {
            loggingService.logInfo("[livekit-egress] participant audio stopped with recording reason=" + reason
                    + " recordingId=" + recordingId
                    + " tracks=" + stopped);
        }
        return stopped;
    }

    private void scheduleStoppedRoomEgressReconciliation(UUID recordingId, String egressId) {
        if (taskScheduler == null || recordingId == null || !hasText(egressId)) {
            // Without a scheduler there is nothing to schedule.
            return;
        }
        for (long delayMs : ROOM_EGRESS_STOP_RECONCILE_DELAYS_MS) {
            taskScheduler.schedule(
                    () -> reconcileStoppedRoomEgress(recordingId, egressId, delayMs),
                    Instant.now().plusMillis(delayMs));
        }
    }

    void reconcileStoppedRoomEgress(UUID recordingId, String egressId, long delayMs) {
        try {
            LiveKitRecording recording = recordingRepository.findById(recordingId).orElse(null);
            if (recording == null
                    || isTerminalCompleteEgressStatus(recording.getStatus())
                    || isTerminalFailedEgressStatus(recording.getStatus())
                    || recording.getRoomId() == null) {
                return;
            }
            LiveKitRoom room = roomRepository.findById(recording.getRoomId()).orElse(null);
            if (room == null || !hasText(room.getLivekitRoomName())) {
                return;
            }
            LivekitEgress.EgressInfo info = listLiveEgresses(room.getLivekitRoomName()).stream()
                    .filter(candidate -> egressId.equals(candidate.getEgressId()))
                    .findFirst()
                    .orElse(null);
            if (info == null) {
                // Not on LiveKit's list: a stopped state is not inferred from absence.
                return;
            }
            String status = resolveEgressRecordingStatus(info, null);
            if (!isTerminalCompleteEgressStatus(status) && !isTerminalFailedEgressStatus(status)) {
                return;
            }
            applyRoomEgressInfo(info, null);
            loggingService.logInfo("[livekit-egress] reconciled explicit stop without webhook"
                    + " egressId=" + egressId
                    + " status=" + status
                    + " delayMs=" + delayMs);
        } catch (RuntimeException failure) {
            loggingService.logInfo("[livekit-egress] explicit-stop reconcile deferred"
                    + " egressId=" + egressId
                    + " delayMs=" + delayMs
                    + " error=" + failure.getClass().getSimpleName());
        }
    }

    public int reconcileStrandedTrackEgresses(Date staleCutoff, Date giveUpCutoff, int batchSize) {
        if (participantRecordingRepository == null) {
            return 0;
        }
        List<LiveKitParticipantRecording> stranded = participantRecordingRepository.findStrandedEgress(
                STRANDED_EGRESS_STATUSES,
                staleCutoff,
                PageRequest.of(0, Math.max(1, batchSize)));
        if (stranded.isEmpty()) {
            return 0;
        }
        // One ListEgress call per room, not per track.
        Map<UUID, List<LivekitEgress.EgressInfo>> byRoom = new HashMap<>();
        int repaired = 0;
        for (LiveKitParticipantRecording track : stranded) {
            if (track == null || !hasText(track.getEgressId()) || track.getRoomId() == null) {
                continue;
            }
            LiveKitRoom room = roomRepository.findById(track.getRoomId()).orElse(null);
            if (room == null || !hasText(room.getLivekitRoomName())) {
                continue;
            }
            List<LivekitEgress.EgressInfo> egresses =
                    byRoom.computeIfAbsent(track.getRoomId(), id -> listLiveEgresses(room.getLivekitRoomName()));
            LivekitEgress.EgressInfo info = egresses.stream()
                    .filter(e -> track.getEgressId().equals(e.getEgressId()))
                    .findFirst()
                    .orElse(null);
            if (info == null) {
                // Gone from LiveKit's list without a reported outcome: close the track once
                // it is past the give-up cutoff.
                if (track.getUpdatedAt() != null && track.getUpdatedAt().after(giveUpCutoff)) {
                    // Updated recently: give it more time to report how it ended.
                    continue;
                }
                track.setStatus("TRANSCRIPTION_FAILED");
                track.setTranscriptionLastError("EGRESS_OUTCOME_UNKNOWN");
                track.setEndedAt(track.getEndedAt() == null ? new Date() : track.getEndedAt());
                track.setUpdatedAt(new Date());
                participantRecordingRepository.save(track);
                repaired++;
                loggingService.logInfo("[livekit-egress] closing track with unknown outcome"
                        + " egressId=" + track.getEgressId()
                        + " participant=" + track.getParticipantIdentity());
                continue;
            }
            String status = resolveEgressRecordingStatus(info, null);
            // Still running on LiveKit's side.
            if (!isTerminalCompleteEgressStatus(status) && !isTerminalFailedEgressStatus(status)) {
                continue;
            }
            if (handleParticipantRecordingEgress(info, null)) {
                repaired++;
                loggingService.logInfo("[livekit-egress] recovered track egress missed by webhook"
                        + " egressId=" + track.getEgressId()
                        + " participant=" + track.getParticipantIdentity()
                        + " status=" + status);
            }
        }
        return repaired;
    }

    /**
     * Settles a recording whose stop LiveKit refused, using LiveKit's own egress list.
     * Returns null when nothing could be settled.
     */
    private LiveKitRecording settleAlreadyStoppedEgress(String egressId) {
        LiveKitRecording recording = recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(egressId).orElse(null);
        if (recording == null || recording.getRoomId() == null) {
            return null;
        }
        LiveKitRoom room = roomRepository.findById(recording.getRoomId()).orElse(null);
        if (room == null || !hasText(room.getLivekitRoomName())) {
            return null;
        }
        LivekitEgress.EgressInfo info = listLiveEgresses(room.getLivekitRoomName()).stream()
                .filter(candidate -> egressId.equals(candidate.getEgressId()))
                .findFirst()
                .orElse(null);
        if (info != null) {
            String status = resolveEgressRecordingStatus(info, null);
            if (!isTerminalCompleteEgressStatus(status) && !isTerminalFailedEgressStatus(status)) {
                // Still running: the stop was not achieved.
                return null;
            }
            applyRoomEgressInfo(info, null);
            loggingService.logInfo("[livekit-egress] stop asked for an egress LiveKit had already finished"
                    + " egressId=" + egressId
                    + " status=" + status);
            return recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(egressId).orElse(recording);
        }
        // Not on LiveKit's list: close the recording unless it has already ended.
        if (isTerminalCompleteEgressStatus(recording.getStatus())
                || isTerminalFailedEgressStatus(recording.getStatus())) {
            return recording;
        }
        recording.setStatus("EGRESS_ABORTED");
        recording.setEndedAt(recording.getEndedAt() == null ? new Date() : recording.getEndedAt());
        recording = recordingRepository.save(recording);
        loggingService.logInfo("[livekit-egress] closing recording LiveKit no longer knows about"
                + " egressId=" + egressId);
        return recording;
    }

    /**
     * Closes room recordings whose egress outcome never arrived, checking each against
     * LiveKit's egress list. Egresses still running are stopped when abandoned or running
     * too long; egresses LiveKit no longer lists are closed once past {@code giveUpCutoff}.
     */
    public int reconcileStrandedRoomEgresses(Date staleCutoff, Date giveUpCutoff, Date abandonedCutoff, Date runawayCutoff, int batchSize) {
        // Look from the later of the stale and abandoned cutoffs.
        Date lookFrom = (abandonedCutoff != null && abandonedCutoff.after(staleCutoff)) ? abandonedCutoff : staleCutoff;
        List<LiveKitRecording> stranded = recordingRepository.findStrandedRoomEgress(
                STRANDED_ROOM_EGRESS_STATUSES,
                lookFrom,
                PageRequest.of(0, Math.max(1, batchSize)));
        if (stranded.isEmpty()) {
            return 0;
        }
        // One ListEgress call per room, not per recording.
        Map<UUID, List<LivekitEgress.EgressInfo>> byRoom = new HashMap<>();
        int repaired = 0;
        for (LiveKitRecording recording : stranded) {
            if (recording == null || !hasText(recording.getEgressId()) || recording.getRoomId() == null) {
                continue;
            }
            LiveKitRoom room = roomRepository.findById(recording.getRoomId()).orElse(null);
            if (room == null || !hasText(room.getLivekitRoomName())) {
                continue;
            }
            List<LivekitEgress.EgressInfo> egresses =
                    byRoom.computeIfAbsent(recording.getRoomId(), id -> listLiveEgresses(room.getLivekitRoomName()));
            LivekitEgress.EgressInfo info = egresses.stream()
                    .filter(e -> recording.getEgressId().equals(e.getEgressId()))
                    .findFirst()
                    .orElse(null);
            if (info != null) {
                // Still running: stop it only if abandoned or running too long.
                String status = resolveEgressRecordingStatus(info, null);
                if (!isTerminalCompleteEgressStatus(status) && !isTerminalFailedEgressStatus(status)) {
                    if (stopAbandonedRoomEgress(recording, room, abandonedCutoff, runawayCutoff)) {
                        repaired++;
                    }
                    continue;
                }
                // LiveKit reports it finished: apply its final state.
                applyRoomEgressInfo(info, null);
                repaired++;
                loggingService.logInfo("[livekit-egress] recovered room recording missed by webhook"
                        + " egressId=" + recording.getEgressId()
                        + " roomId=" + recording.getRoomId()
                        + " status=" + status);
                continue;
            }
            Date touched = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
            if (touched != null && touched.after(giveUpCutoff)) {
                continue;
            }
            // Not on LiveKit's list and past the give-up cutoff: close it.
            recording.setStatus("EGRESS_ABORTED");
            recording.setEndedAt(recording.getEndedAt() == null ? new Date() : recording.getEndedAt());
            recordingRepository.save(recording);
            repaired++;
            loggingService.logInfo("[livekit-egress] closing abandoned room recording"
                    + " egressId=" + recording.getEgressId()
                    + " roomId=" + recording.getRoomId());
        }
        return repaired;
    }

    /**
     * Stops a still-running room egress that started before {@code runawayCutoff}, or that
     * started before {@code abandonedCutoff} in a room with no live participants.
     */
    private boolean stopAbandonedRoomEgress(LiveKitRecording recording, LiveKitRoom room, Date abandonedCutoff, Date runawayCutoff) {
        Date startedAt = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
        if (startedAt == null) {
            return false;
        }
        String reason;
        if (runawayCutoff != null && startedAt.before(runawayCutoff)) {
            reason = "RUNNING_TOO_LONG";
        } else if (abandonedCutoff != null && startedAt.before(abandonedCutoff)
                && countLiveUserParticipants(room.getLivekitRoomName()).filter(alive -> alive == 0).isPresent()) {
            reason = "ROOM_EMPTY";
        } else {
            return false;
        }
        StoppedEgress stopped = stopEgressOnLiveKit(recording.getEgressId());
        if (!stopped.accepted()) {
            loggingService.logInfo("[livekit-egress] could not stop abandoned room recording"
                    + " egressId=" + recording.getEgressId()
                    + " reason=" + reason);
            return false;
        }
        loggingService.logInfo("[livekit-egress] stopped abandoned room recording"
                + " egressId=" + recording.getEgressId()
                + " roomId=" + recording.getRoomId()
                + " reason=" + reason);
        // Apply the final state LiveKit returned from the stop, if any.
        if (stopped.info() != null) {
            applyRoomEgressInfo(stopped.info(), null);
        }
        return true;
    }

    record StoppedEgress(boolean accepted, LivekitEgress.EgressInfo info) {
    }

    StoppedEgress stopEgressOnLiveKit(String egressId) {
        try {
            Response<LivekitEgress.EgressInfo> response = getEgressClient().stopEgress(egressId).execute();
            return new StoppedEgress(response.isSuccessful(), response.body());
        } catch (IOException unreachable) {
            loggingService.logException(unreachable);
            return new StoppedEgress(false, null);
        }
    }

    public List<LivekitEgress.EgressInfo> listLiveEgresses(String livekitRoomName) {
        try {
            EgressServiceClient client = getEgressClient();
            Response<List<LivekitEgress.EgressInfo>> response = client.listEgress(livekitRoomName).execute();
            return response.isSuccessful() && response.body() != null ? response.body() : List.of();
        } catch (IOException e) {
            loggingService.logException(e);
            return List.of();
        }
    }



















}
