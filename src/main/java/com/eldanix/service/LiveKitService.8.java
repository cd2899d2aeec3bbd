package com.eldanix.service;
import com.eldanix.channels.ChannelRoomRepository;
import com.eldanix.config.ExternalConfig;
import com.eldanix.log.LoggingService;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import livekit.LivekitEgress.EgressInfo;
import livekit.LivekitEgress.FileInfo;
import livekit.LivekitModels.ParticipantInfo;
import livekit.LivekitModels.TrackInfo;
import livekit.LivekitModels.TrackSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("!desktop")
public class LiveKitService {

    /**
     * Name-based UUID derived from a fixed string, so it is the same on every start. It is the
     * last-resort startedBy value when neither the participant nor the room creator is known.
     */
    private static final UUID LIVEKIT_SYSTEM_DEVICE_ID = UUID.nameUUIDFromBytes(
        "layers-livekit-system".getBytes(StandardCharsets.UTF_8));

    /**
     * Both the plain and the EGRESS_-prefixed forms are listed, so either status spelling counts
     * as an in-flight recording.
     */
    private static final Set<String> ACTIVE_RECORDING_STATUSES = Set.of(
        "STARTING", "ACTIVE", "ENDING", "EGRESS_STARTING", "EGRESS_ACTIVE", "EGRESS_ENDING"
    );

    /** Egress stopped / in wind-down -- allow a new egress after cooldown. */
    private static final Set<String> ENDING_RECORDING_STATUSES = Set.of("ENDING", "EGRESS_ENDING");

    /**
     * Only recordings already in a terminal status are offered to the artifact repair job.
     */
    private static final Set<String> REPAIRABLE_RECORDING_ARTIFACT_STATUSES = RecordingStatuses.TERMINAL;

    /**
     * One lock object per room id, used only while an auto-start is in progress. The entry is
     * removed in startAutoRecordingNow's finally block.
     */
    private final Map<UUID, Object> recordingStartLocks = new ConcurrentHashMap<>();
    /**
     * Keeps scheduled repair runs from overlapping if a run outlasts the fixed delay.
     */
    private final AtomicBoolean recordingArtifactRepairRunning = new AtomicBoolean(false);

    private final ExternalConfig config;
    private final LiveKitRoomRepository roomRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final LoggingService loggingService;
    private MeetingArtifactsService meetingArtifactsService;

    @Autowired(required = false)
    private LiveKitParticipantRecordingRepository participantRecordingRepository;

    @Autowired(required = false)
    private LiveKitParticipantRecordingProcessor participantRecordingProcessor;

    @Autowired(required = false)
    private TaskScheduler taskScheduler;

    @Value("${livekit.recording.egress-mode:room-composite}")
    private String recordingEgressMode = "room-composite";

    @Value("${livekit.recording.auto-start.delay-ms:10000}")
    private long recordingAutoStartDelayMs = 10000L;

    @Value("${livekit.recording.artifact-repair.enabled:true}")
    private boolean recordingArtifactRepairEnabled = true;

    @Autowired(required = false)
    private ChannelRoomRepository channelRoomRepository;

    /**
     * Returns true when the event belongs to a participant track, whether it was saved or
     * deferred, and false when the caller should treat it as something else. A track egress with
     * no registered row is logged and consumed without saving.
     */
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
        // A failed or aborted status reported by LiveKit overrides statusOverride; see
        // resolveEgressRecordingStatus.
        track.setStatus(resolveEgressRecordingStatus(egressInfo, statusOverride));
        FileInfo fileInfo = primaryEgressFile(egressInfo);
        // A completed track gets an end time and a file URL. A failed track gets only an end time,
        // and other statuses leave both unchanged.
        if (isTerminalCompleteEgressStatus(track.getStatus())) {
            track.setEndedAt(new Date());
            track.setFileUrl(egressFileUrl(fileInfo));
        } else if (isTerminalFailedEgressStatus(track.getStatus())) {
            track.setEndedAt(new Date());
        }
        LiveKitParticipantRecording saved = participantRecordingRepository.save(track);
        // Transcription runs only after the save, using the saved id, and only when a file and a
        // processor are available.
        if (isTerminalCompleteEgressStatus(saved.getStatus()) && fileInfo != null
            && participantRecordingProcessor != null) {
            participantRecordingProcessor.transcribe(saved.getId(), fileInfo);
        }
        return true;
    }

    /**
     * A track egress is recognised by its track field or, failing that, by a file path under the
     * participants recordings prefix.
     */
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

    /**
     * Prefers the single file result and falls back to the first entry of the file results list.
     * Returns null when there is neither.
     */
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

    /**
     * Uses the location unless it is null or blank, otherwise the filename, which may itself be
     * empty.
     */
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

    /**
     * A failed or aborted status from LiveKit always wins, so a caller's override cannot hide a
     * failure. With null egressInfo, the override is returned as given.
     */
    static String resolveEgressRecordingStatus(EgressInfo egressInfo, String statusOverride) {
        String actualStatus = egressInfo != null ? egressInfo.getStatus().name() : null;
        if (isTerminalFailedEgressStatus(actualStatus)) {
            return actualStatus;
        }
        return statusOverride != null ? statusOverride : actualStatus;
    }

    /**
     * Does nothing if any input or the artifacts service is missing. Errors are logged and not
     * rethrown, so one bad recording does not stop the repair loop.
     */
    private void materializeCompletedRecording(LiveKitRecording recording,
                                               LiveKitRoom room,
                                               FileInfo fileInfo) {
        if (meetingArtifactsService == null || recording == null || room == null || fileInfo == null) {
            return;
        }
        try {
            var artifact = meetingArtifactsService.materializeRecordingArtifact(recording, room, fileInfo);
            // Upgrades the status to COMPLETE only when an artifact was produced and the status is
            // not already a success. An existing end time is kept.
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

    /**
     * Defaults are a 15 s first run, then 60 s after each run finishes. The flag is reset in
     * finally, so a failed run never blocks later ones.
     */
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
            // At most the 20 newest candidates per run. Candidates are terminal, have a file URL
            // and have no attachment yet. Rows that keep failing stay candidates and are tried
            // again on every run.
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

    /**
     * Rebuilds a FileInfo from the stored row, using the stored URL as both filename and location.
     * A missing or negative size becomes 0.
     */
    private FileInfo egressFileInfoFromRecording(LiveKitRecording recording) {
        FileInfo.Builder builder = FileInfo.newBuilder()
            .setFilename(recording.getFileUrl())
            .setLocation(recording.getFileUrl())
            .setSize(Math.max(0L, recording.getFileSizeBytes() == null ? 0L : recording.getFileSizeBytes()));
        if (recording.getDurationSec() != null && recording.getDurationSec() > 0) {
            // Seconds to nanoseconds, for example 90 s becomes 90_000_000_000. Zero or missing
            // durations leave the field unset.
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

    /**
     * Checks run in this order: config flag, room kind, confidentiality, room policy, existing
     * recording. Only the first two log room details.
     */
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

        // The delayed task captures ids and the room name, not the entity, so it reloads the room
        // when it runs.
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

    /**
     * Delays only when a scheduler exists, the configured delay is positive, the reason is one of
     * the three join/publish events, and the mode is room-composite.
     */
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

    /**
     * With the default 10000: track_published gives min(max(3000, 5000), 5000) = 5000,
     * room_started gives max(30000, 30000) = 30000, and participant_joined gives 10000. With 4000:
     * 3000, 30000 and 4000.
     */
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

    /**
     * Each retry waits 15 s, so the extra wait for a media track is up to 60 s for track_published
     * and 180 s otherwise.
     */
    private int roomCompositeTrackReadyRetries(String reason) {
        if ("track_published".equals(reason)) {
            return 4;
        }
        return 12;
    }

    private void maybeAutoStartRecordingDelayed(UUID roomId,
                                                UUID workspaceId,
                                                UUID startedBy,
                                                String participantIdentity,
                                                String originalReason,
                                                String livekitRoomName,
                                                int trackReadyRetriesRemaining) {
        try {
            // Reloads the room scoped to its workspace, since its state may have changed during
            // the delay.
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
            // The media-track wait applies only in room-composite mode. A non-null taskScheduler
            // is guaranteed here, because this method is only ever scheduled through it.
            if ("room-composite".equals(mode) && !roomHasPublishedMediaTrack(livekitRoomName)) {
                if (trackReadyRetriesRemaining > 0) {
                    taskScheduler.schedule(
                        () -> maybeAutoStartRecordingDelayed(roomId, workspaceId, startedBy,
                            participantIdentity, originalReason, livekitRoomName,
                            trackReadyRetriesRemaining - 1),
                        Instant.now().plusMillis(15000L)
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
            // The suffix marks the reason as coming from the delayed path.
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
        // Serialises starts per room. The active-recording re-check inside the lock stops two
        // concurrent triggers from both starting a recording.
        Object lock = recordingStartLocks.computeIfAbsent(room.getId(), ignored -> new Object());
        try {
            synchronized (lock) {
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
                // Participant audio starts only after the room recording exists, and it is tied to
                // that recording.
                startParticipantAudioRecordingsForPublishedTracks(room, recording, reason);
                scheduleParticipantAudioSweepFollowups(room, recording, reason);
                loggingService.logInfo("[livekit-egress] auto-start " + reason
                    + " roomId=" + room.getId()
                    + " livekitRoom=" + room.getLivekitRoomName()
                    + " egressId=" + recording.getEgressId()
                    + " status=" + recording.getStatus());
            }
        } catch (Exception e) {
            loggingService.logInfo("[livekit-egress] auto-start failed " + reason
                + " roomId=" + room.getId()
                + " livekitRoom=" + room.getLivekitRoomName()
                + " error=" + e.getMessage());
        } finally {
            // The two-argument remove deletes the entry only if it still maps to this lock object.
            recordingStartLocks.remove(room.getId(), lock);
        }
    }

    /**
     * Counts only unmuted microphone, camera or screen-share tracks of user-visible participants.
     * A blank room name gives false without a lookup.
     */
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

    /**
     * Like findActivePrimaryRecording, but excludes recordings in an ending status.
     */
    public Optional<LiveKitRecording> findRunningPrimaryRecording(UUID roomId) {
        return findActivePrimaryRecording(roomId)
            .filter(r -> r.getStatus() == null
                || !ENDING_RECORDING_STATUSES.contains(r.getStatus().toUpperCase(Locale.ROOT)));
    }

    private Optional<LiveKitRecording> findActivePrimaryRecording(UUID roomId) {
        if (roomId == null) {
            return Optional.empty();
        }
        // Looks at no more than 5 primary recordings in an active status and returns the first one
        // that still blocks.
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

    /**
     * Null or unknown statuses never block, and matching is case-insensitive. Non-ending active
     * statuses always block. Ending ones block until 60 s after endedAt, or indefinitely if
     * endedAt is null. For example, ended 59 s ago blocks, 60 s ago does not.
     */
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
        return now.getTime() - endedAt.getTime() < 60_000L;
    }

    /**
     * The room needs a LiveKit name, must be GROUP or have an auto-recordable call mode, and must
     * have an empty or VIDEO channel type.
     */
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

    /**
     * Also allows video rooms that are not auto-recordable but pass recordableRoom, when the
     * recording was started for a manual reason.
     */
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

    /**
     * False when the id is null, the channel repository is absent, or no channel row exists.
     */
    public boolean isBroadcastChannel(UUID roomId) {
        return roomId != null
            && channelRoomRepository != null
            && channelRoomRepository.findById(roomId)
                .map(c -> c.isBroadcast())
                .orElse(false);
    }

}
