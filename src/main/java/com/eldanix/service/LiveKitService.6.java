package com.eldanix.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.channels.ChannelRoomRepository;
import com.eldanix.confidentiality.ConfidentialityService;
import com.eldanix.config.ExternalConfig;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.livekit.LiveKitSseFanoutService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.recordingpolicy.RecordingPolicy;
import com.eldanix.recordingpolicy.RoomRecordingPolicy;
import com.eldanix.recordingpolicy.RoomRecordingPolicyRepository;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import io.livekit.server.RoomServiceClient;
import io.livekit.server.WebhookReceiver;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import livekit.LivekitEgress;
import livekit.LivekitModels;
import livekit.LivekitWebhook;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import retrofit2.Response;

/**
 * Not loaded under the "desktop" profile. Field-injected collaborators are optional; each feature
 * returns early when its bean is absent.
 */
@Service
@Profile("!desktop")
public class LiveKitService {

    private final ExternalConfig config;
    private final LiveKitRoomRepository roomRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final LoggingService loggingService;
    private final LiveKitSseFanoutService liveKitSseFanoutService;
    @Autowired(required = false)
    private LiveKitParticipantRecordingRepository participantRecordingRepository;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Off unless the property is set, and both per-track start paths return at once while off.
     */
    @Value("${livekit.recording.participant-audio.enabled:false}")
    private boolean participantAudioRecordingEnabled;

    @Autowired(required = false)
    private ScreenShareSegmentService screenShareSegmentService;

    @Autowired(required = false)
    private CameraOnSegmentService cameraOnSegmentService;

    @Autowired(required = false)
    private RoomRecordingPolicyRepository roomRecordingPolicyRepository;

    /**
     * Who may capture a room. Returns the stored {@link RecordingPolicy},
     * {@code null} when no policy is set, or {@link RecordingPolicy#NOBODY} when the lookup fails.
     */
    public RecordingPolicy recordingPolicyOf(UUID roomId) {
        // Without a repository or a room id there is no policy, which recordingAllowedByRoomPolicy
        // treats as allowed. A failing lookup returns NOBODY instead, so an unreachable policy
        // store blocks capture rather than permitting it.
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
        // Only NOBODY blocks; a null (unset) policy and every other value allow capture.
        return recordingPolicyOf(roomId) != RecordingPolicy.NOBODY;
    }

    /**
     * Anyone allowed to stop any recording of the room may stop this one; otherwise only the
     * call participant who started a manual recording may stop it.
     */
    public boolean canStopRecording(UUID userId, LiveKitRoom room, LiveKitRecording recording) {
        // Null inputs and deleted rooms deny; the recording must also belong to this room, so a
        // right in one room never stops another room's recording.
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
        // In a personal call, room access is enough to stop any recording; elsewhere moderation
        // rights are needed.
        if (isPersonalCall(room)) return canAccessRoom(userId, room);
        return canModerateRoom(userId, room);
    }

    public static boolean isManualRecordingReason(String startedReason) {
        return MANUAL_RECORDING_REASON.equals(startedReason)
            || PARTICIPANT_RECORDING_REASON.equals(startedReason);
    }

    public Optional<LiveKitRecording> findRecordingByEgressId(String egressId) {
        // A blank id returns empty without a query; when several rows share an egress id the
        // earliest created wins.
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
            // Null or empty picks the broadcast overload. execute() runs synchronously; an
            // IOException is logged and swallowed, so callers see no failure.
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
        // Example: previous {"clientKind":"web"} and new {"name":"A"} give
        // {"name":"A","clientKind":"web"}. A non-text clientKind such as a number is not carried
        // over.
        if (previousMetadata == null || previousMetadata.isBlank() || newMetadata == null) {
            return newMetadata;
        }
        try {
            JsonNode previous = objectMapper.readTree(previousMetadata);
            JsonNode kind = previous == null ? null : previous.get("clientKind");
            if (kind == null || !kind.isTextual()) return newMetadata;

            JsonNode next = objectMapper.readTree(newMetadata);
            // Arrays and scalars can't take the field and are returned unchanged.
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
            // One listRooms call, then one listParticipants call per room. A failure listing rooms
            // returns 0; a failure in one room is logged and the loop moves to the next. identity
            // is compared against every participant, so it must be non-null.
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
                            // Counting at most one per room makes the result the number of rooms
                            // updated.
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
        // A new receiver is built on every call from the current key and secret.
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
            // putIfAbsent on the synchronized wrapper checks and marks the id in one step, so of
            // two concurrent deliveries with one id only the first sees null. The id is marked
            // before any handler runs, so a delivery that fails later is still treated as seen
            // when redelivered.
            Boolean previous = seenWebhookIds.putIfAbsent(webhookId, Boolean.TRUE);
            if (previous != null) {
                loggingService.logInfo("[LiveKit] Dedup webhook id=" + webhookId + " (" + eventType + ")");
                return;
            }
        }

        loggingService.logInfo("[LiveKit] Webhook: " + eventType);

        // Drop the room's cached participants on events that change them.
        if (event.hasRoom()) {
            // The cache is dropped before the dispatch below, so the handlers run after it is
            // gone.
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
                // Only egress_started passes a status; egress_updated and egress_ended pass null.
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
        // SCREEN_SHARE_AUDIO maps to "screen_share" too, so screen-share audio tracks also open
        // and close screen-share intervals in recordScreenShareEvent.
        if (src == null) return "unknown";
        return switch (src) {
            case MICROPHONE -> "microphone";
            case CAMERA -> "camera";
            case SCREEN_SHARE, SCREEN_SHARE_AUDIO -> "screen_share";
            default -> "unknown";
        };
    }

    private void handleTrackEvent(LivekitWebhook.WebhookEvent event, String fanoutType) {
        // All three parts are needed; an event missing any of them is dropped without fan-out.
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

        // Recording start-up reacts only to a new publish, not to unmute. The identity goes in
        // both parsed (null when it isn't a UUID) and raw.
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
        // Only CAMERA tracks; screen share is picked out by its mapped source string instead.
        if (track == null || track.getSource() != LivekitModels.TrackSource.CAMERA) return;

        LiveKitRecording rec = findActivePrimaryRecording(room.getId()).orElse(null);
        if (rec == null) return;

        try {
            // Camera intervals follow mute and unmute as well as publish and unpublish;
            // screen-share intervals below react only to publish and unpublish.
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
                // The interval is closed by track sid alone.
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
        // A null recording makes the locked path look up the room's running primary recording
        // itself.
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

    /**
     * These strings are stored as a recording's startedReason and matched by
     * isManualRecordingReason; changing them changes which existing rows count as manual.
     */
    public static final String MANUAL_RECORDING_REASON = "manual";
    public static final String PARTICIPANT_RECORDING_REASON = "manual_participant";

    private void maybeStartParticipantAudioRecording(
        LiveKitRoom room,
        LivekitModels.ParticipantInfo participant,
        LivekitModels.TrackInfo track,
        LiveKitRecording activeRecording
    ) {
        String trackKey = track == null ? "" : track.getSid();
        // Math.floorMod keeps the index in 0..63 even for a negative hashCode: a hash of -5 gives
        // 59, where -5 % 64 would give -5 and an out-of-bounds index. A null track falls back to
        // key "", whose hash 0 maps to lock 0. The locks are static, so they are shared by every
        // instance in the JVM and serialize nothing across processes.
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
        // The exists check below needs both a recording id and a track sid.
        if (rec.getId() == null || !hasText(track.getSid())) return;
        if (participantRecordingRepository.existsByRecordingIdAndTrackSid(rec.getId(), track.getSid())) return;

        // Confidentiality: skip audio recording in case a confidentiality policy is applied
        if (!recordingAllowedByConfidentiality(room.getId())) return;
        // Both checks run after the dedup check but before any egress is stopped or started, so a
        // refused policy leaves running egresses untouched.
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

            // Nothing is saved on failure, so a later publish or sweep for this track tries again.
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

    /**
     * Unlike the two lists above, this one also counts ENDING states as not yet finished.
     */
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
            // With a null current recording every running egress of the track is stopped. Rows of
            // the same recording are left alone, since the exists check has already excluded them.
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

    /**
     * Order: identity as UUID, then metadata "userId", then "externalUserId". Non-text or
     * unparseable values are skipped, and malformed JSON yields null.
     */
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

    /**
     * Order: metadata "name", "nickname", "displayName", then the LiveKit name. Blank values are
     * skipped and the result is trimmed; null when nothing has text.
     */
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
                // Muted microphone tracks are skipped, so the sweep gives them no egress, and
                // track_unmuted never starts one either; only a later track_published does.
                if (track == null || track.getMuted()) continue;
                if (track.getSource() != LivekitModels.TrackSource.MICROPHONE) continue;
                // attempted counts tracks tried, not egresses started. Each goes through the
                // locked path, so this sweep and a racing track_published webhook can't both start
                // the same track.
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

}
