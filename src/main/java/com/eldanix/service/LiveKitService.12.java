package com.eldanix.service;
import com.eldanix.config.ExternalConfig;
import com.eldanix.log.LoggingService;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import io.livekit.server.EgressServiceClient;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import livekit.LivekitEgress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import retrofit2.Response;

@Service
@Profile("!desktop")
public class LiveKitService {
    /**
     * Statuses are compared after upper-casing, so "ending" and "Egress_Ending" also count as
     * stopping.
     */
    private static final Set<String> ENDING_RECORDING_STATUSES = Set.of("ENDING", "EGRESS_ENDING");
    private final ExternalConfig config;
    private final LiveKitRoomRepository roomRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final LoggingService loggingService;
    /**
     * This bean is optional: without it, the participant-track methods return 0 and do nothing.
     */
    @Autowired(required = false)
    private LiveKitParticipantRecordingRepository participantRecordingRepository;
    /**
     * This bean is optional: without it, stopRecording skips the delayed reconciliation checks.
     */
    @Autowired(required = false)
    private TaskScheduler taskScheduler;
    /**
     * Defaults to empty, in which case output paths fall back to the file storage location from
     * ExternalConfig.
     */
    @Value("${livekit.recording.file-output-location:}")
    private String recordingFileOutputLocation;
    static final List<String> RUNNING_TRACK_EGRESS_STATUSES;
    private static final List<String> STRANDED_EGRESS_STATUSES;
    private static final List<String> STRANDED_ROOM_EGRESS_STATUSES;

    private LivekitEgress.EncodedFileOutput buildRecordingFileOutput(LiveKitRoom room) {
        LivekitEgress.EncodedFileOutput.Builder builder = LivekitEgress.EncodedFileOutput.newBuilder()
                .setFileType(LivekitEgress.EncodedFileType.MP4)
                .setFilepath(recordingFilePath(room));
        // S3 upload is attached only when AWS is on and bucket, access key and secret are all
        // non-blank. Region and endpoint are added only if set.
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
        // Every character outside A-Za-z0-9._- becomes "_", so "ann@b c" gives "ann_b_c". A blank
        // identity becomes "participant". trackSid must be non-null, or replaceAll throws.
        String safeIdentity = hasText(participantIdentity) ? participantIdentity.replaceAll("[^A-Za-z0-9._-]", "_") : "participant";
        String safeTrack = trackSid.replaceAll("[^A-Za-z0-9._-]", "_");
        // "{time}" is kept literally in the path for LiveKit to fill in when it writes the file.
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
                // Trailing slashes on the base are stripped first, so "/data//" gives
                // "/data/livekit-recordings/participants/...".
                builder.setFilepath(base.replaceAll("/+$", "") + "/" + relative);
            }
        }
        return builder.build();
    }

    /**
     * Returns the bare relative path when AWS is on or no base location is set. Otherwise the base
     * has its trailing slashes stripped and is prefixed.
     */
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

    /**
     * Stops the room egress and marks the recording ENDING. The final state is left to later
     * updates or to the scheduled checks. Returns null when LiveKit accepted the stop but no
     * recording row has this egress id.
     */
    @Transactional
    public LiveKitRecording stopRecording(String egressId) {
        // With several rows for one egress id, the earliest-created one is used, here and in every
        // lookup below.
        LiveKitRecording known = recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(egressId).orElse(null);
        // A recording already ending or finished is returned without calling LiveKit again for the
        // room egress.
        if (known != null && alreadyStopping(known.getStatus())) {
            // A repeated stop still stops any participant tracks that are running.
            stopParticipantAudioRecordings(known.getId(), "stop_repeat");
            return known;
        }
        // Not accepted covers both a non-2xx reply and an IOException. The RuntimeException below
        // is thrown only after settling found nothing to save.
        if (!stopEgressOnLiveKit(egressId).accepted()) {
            // LiveKit refused the stop: settle from what LiveKit reports before failing.
            LiveKitRecording settled = settleAlreadyStoppedEgress(egressId);
            if (settled != null) {
                stopParticipantAudioRecordings(settled.getId(), "stop_settled");
                return settled;
            }
            throw new RuntimeException("LiveKit stopEgress failed: egressId=" + egressId);
        }
        // Read again rather than reusing the first lookup, which may have been null.
        Optional<LiveKitRecording> recordingOpt = recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(egressId);
        if (recordingOpt.isPresent()) {
            LiveKitRecording recording = recordingOpt.get();
            recording.setStatus("ENDING");
            recording.setEndedAt(new Date());
            recording = recordingRepository.save(recording);
            stopParticipantAudioRecordings(recording.getId(), "stop");
            // The status is saved before scheduling, so the checks see ENDING and not an earlier
            // state.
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
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        String normalized = status.toUpperCase(Locale.ROOT);
        return ENDING_RECORDING_STATUSES.contains(normalized)
                || isTerminalCompleteEgressStatus(normalized)
                || isTerminalFailedEgressStatus(normalized)
                || RecordingStatuses.terminal(normalized);
    }

    /**
     * Stops only tracks that have an egress id and a running status. Returns how many stops
     * LiveKit accepted. Refused stops are not retried here.
     */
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

    /**
     * Each delay counts from the moment of scheduling, not from the previous check: checks run
     * about 2 s, 5 s and 15 s after the stop.
     */
    private static final long[] ROOM_EGRESS_STOP_RECONCILE_DELAYS_MS = {2_000L, 5_000L, 15_000L};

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

    /**
     * Each scheduled check is independent. A failure is only logged, leaving the remaining delays
     * to try again. The check does nothing once the recording is terminal.
     */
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
            // listLiveEgresses returns an empty list when the call fails. Absence is therefore not
            // evidence that the egress stopped.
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

    /**
     * batchSize below 1 is raised to 1. giveUpCutoff must be non-null whenever a track is missing
     * from LiveKit's list. A track with no updatedAt counts as past it.
     */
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
                // An endedAt that is already set is kept; only a missing one is filled with now.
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
            // Counted only when the handler reports it changed the track.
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
        // Returns null in three cases: no recording, no usable room, or LiveKit still lists the
        // egress as running. None of these paths saves anything.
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
            // Read again because applyRoomEgressInfo may have saved a new state. The earlier row
            // is the fallback.
            return recordingRepository.findFirstByEgressIdOrderByCreatedAtAsc(egressId).orElse(recording);
        }
        // Not on LiveKit's list: close the recording unless it has already ended.
        if (isTerminalCompleteEgressStatus(recording.getStatus())
                || isTerminalFailedEgressStatus(recording.getStatus())) {
            return recording;
        }
        // Unlike the scheduled check, absence here closes the recording at once, because LiveKit
        // has already refused the stop.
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
        // Example: a stale cutoff of 10:00 and an abandoned cutoff of 10:30 query from 10:30. A
        // null abandoned cutoff uses staleCutoff, which must be non-null whenever abandonedCutoff
        // is set.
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
            // startedAt falls back to createdAt. With neither set, the recording is closed at
            // once. giveUpCutoff must be non-null when a timestamp exists.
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
        // Without a start time, no age can be judged, so nothing is stopped.
        Date startedAt = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
        if (startedAt == null) {
            return false;
        }
        String reason;
        // Running too long is checked first, so a long-running egress in an empty room is logged
        // as RUNNING_TOO_LONG. ROOM_EMPTY needs a known live count of exactly zero. An unknown
        // count stops nothing.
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
            // The stop reply may carry no body. The recording then keeps its status until a later
            // update or pass.
            applyRoomEgressInfo(stopped.info(), null);
        }
        // True means LiveKit accepted the stop, not that the recording is already closed.
        return true;
    }

    record StoppedEgress(boolean accepted, LivekitEgress.EgressInfo info) {
    }

    /**
     * accepted is the HTTP success flag, and info is the reply body, which may be null. Only
     * IOExceptions are logged here. Non-2xx replies are not.
     */
    StoppedEgress stopEgressOnLiveKit(String egressId) {
        try {
            Response<LivekitEgress.EgressInfo> response = getEgressClient().stopEgress(egressId).execute();
            return new StoppedEgress(response.isSuccessful(), response.body());
        } catch (IOException unreachable) {
            loggingService.logException(unreachable);
            return new StoppedEgress(false, null);
        }
    }

    /**
     * Returns an empty list on IOException, on a non-2xx reply or on a null body. Callers cannot
     * tell these apart from a room with no egresses.
     */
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
