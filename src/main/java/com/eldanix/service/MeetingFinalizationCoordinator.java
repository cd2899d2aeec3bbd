/*
 * Decides whether a finished meeting recording is ready for its artifacts and, once it is, builds
 * the summary page and hands the recording to optional follow-up services. Public entry points
 * take a source attachment or a recording id; both end in onParticipantTerminal, which sends
 * multi-segment or paused meetings through a check of every segment and otherwise checks one
 * recording. A recording is ready when its own status is terminal and either all participant
 * tracks are transcribed or failed, or its grace period has run out. Each call returns an
 * ArtifactAttemptOutcome so callers can tell waiting, skipped and done apart.
 */
package com.eldanix.service;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.recordingpause.MeetingSegments;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.service.portrait.MeetingPortraitCoordinator;
import com.eldanix.service.poster.MeetingPosterCoordinator;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Единая точка финализации встречи: решает, готовы ли запись и треки участников,
 * и запускает сборку артефактов.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class MeetingFinalizationCoordinator {

    @Autowired(required = false)
    private MeetingAiProcessingService aiProcessingService;

    /** Терминальные статусы участника. */
    private static final String PARTICIPANT_FAILED = "TRANSCRIPTION_FAILED";
    /**
     * A track in either status counts as done; any other status counts as still pending.
     */
    private static final List<String> PARTICIPANT_TERMINAL = List.of("TRANSCRIBED", PARTICIPANT_FAILED);

    private final LiveKitRecordingRepository recordingRepository;
    private final LiveKitParticipantRecordingRepository participantRepository;
    private final MeetingArtifactsService meetingArtifactsService;

    @Autowired(required = false)
    private MeetingPortraitCoordinator portraitCoordinator;

    /** Связывание известных участников встречи. */
    @Autowired(required = false)
    private MeetingParticipantSpeakerBinder speakerBinder;

    @Autowired(required = false)
    private MeetingPosterCoordinator posterCoordinator;

    /** Сегменты встречи, разделённой паузами записи. */
    @Autowired(required = false)
    private MeetingSegments meetingSegments;

    /**
     * When false, both public entry points return SKIPPED_BY_POLICY without touching the database.
     */
    @Value("${livekit.meeting-artifacts.enabled:true}")
    private boolean enabled;

    /** Грейс-период финализации после окончания записи — см. graceExpired. */
    @Value("${livekit.meeting-artifacts.finalization-grace-ms:300000}")
    private long finalizationGraceMs;

    public ArtifactAttemptOutcome reconcileBySourceAttachment(UUID sourceAttachmentId, String reason) {
        // Disabled or null input is a policy skip; an attachment with no matching recording is
        // reported as not applicable rather than waiting.
        if (!enabled || sourceAttachmentId == null) return ArtifactAttemptOutcome.SKIPPED_BY_POLICY;
        LiveKitRecording recording = recordingRepository.findBySourceAttachmentId(sourceAttachmentId).orElse(null);
        if (recording == null || recording.getId() == null) return ArtifactAttemptOutcome.NOT_APPLICABLE;
        ArtifactAttemptOutcome outcome = onParticipantTerminal(recording.getId());
        // Only the waiting outcome is logged here, together with the caller's reason.
        if (outcome == ArtifactAttemptOutcome.WAITING_DEPENDENCY) {
            log.info("Meeting rebuild deferred by coordinator. sourceAttachmentId={} recordingId={} reason={}",
                    sourceAttachmentId, recording.getId(), reason);
        }
        return outcome;
    }

    /**
     * Единая точка принятия решения. Встреча из нескольких сегментов (или на паузе)
     * финализируется целиком по корневой записи, одиночная — по своим трекам.
     */
    public ArtifactAttemptOutcome onParticipantTerminal(UUID recordingId) {
        if (!enabled || recordingId == null) return ArtifactAttemptOutcome.SKIPPED_BY_POLICY;
        // Without the optional MeetingSegments bean every recording is treated as a single
        // meeting.
        if (meetingSegments != null) {
            UUID root = meetingSegments.rootOf(recordingId);
            List<UUID> ids = meetingSegments.idsOf(root);
            var rootRec = recordingRepository.findById(root).orElse(null);
            // The segmented path is taken for a multi-segment or paused meeting even when
            // recordingId is a non-root segment; otherwise the given recording alone is finalized.
            if (ids.size() > 1 || meetingSegments.awaitingResume(rootRec)) {
                return finalizeSegmentedMeeting(rootRec, ids);
            }
        }
        return finalizeRecording(recordingId);
    }

    private ArtifactAttemptOutcome finalizeSegmentedMeeting(LiveKitRecording root, List<UUID> segmentIds) {
        // An unknown root keeps the meeting waiting.
        if (root == null) return ArtifactAttemptOutcome.WAITING_DEPENDENCY;
        // Пауза ждёт продолжения или конца звонка независимо от грейса.
        if (meetingSegments.awaitingResume(root)) {
            log.info("Meeting is paused; finalization waits for resume or call end. rootRecordingId={}", root.getId());
            return ArtifactAttemptOutcome.WAITING_DEPENDENCY;
        }
        for (UUID id : segmentIds) {
            if (id.equals(root.getId())) continue;  // корень проверяет finalizeRecording
            var segment = recordingRepository.findById(id).orElse(null);
            // Every non-root segment must have a terminal recording status; a missing row or a
            // non-terminal status blocks the whole meeting regardless of grace.
            if (segment == null || !RecordingStatuses.terminal(segment.getStatus())) {
                return ArtifactAttemptOutcome.WAITING_DEPENDENCY;
            }
            // Незавершённые треки сегмента ждём только до истечения грейса.
            var tracks = participantRepository.findByRecordingIdOrderByStartedAtAsc(id);
            // A segment with no tracks does not count as all terminal, so it blocks until that
            // segment's own grace expires.
            boolean allTerminal = !tracks.isEmpty() && tracks.stream()
                    .allMatch(t -> PARTICIPANT_TERMINAL.contains(t.getStatus()));
            if (!allTerminal && !graceExpired(segment)) {
                log.info("Meeting finalization waits for a later segment. rootRecordingId={} segmentId={}",
                        root.getId(), id);
                return ArtifactAttemptOutcome.WAITING_DEPENDENCY;
            }
        }
        // The root's own status and tracks are checked by finalizeRecording under the same rules.
        return finalizeRecording(root.getId());
    }

    private ArtifactAttemptOutcome finalizeRecording(UUID recordingId) {
        LiveKitRecording recording = recordingRepository.findById(recordingId).orElse(null);
        if (recording == null) return ArtifactAttemptOutcome.WAITING_DEPENDENCY;
        // The recording status must be terminal; an expired grace does not override this.
        if (!RecordingStatuses.terminal(recording.getStatus())) return ArtifactAttemptOutcome.WAITING_DEPENDENCY;

        var tracks = participantRepository.findByRecordingIdOrderByStartedAtAsc(recordingId);
        long terminalParticipants = tracks.stream().filter(t -> PARTICIPANT_TERMINAL.contains(t.getStatus())).count();
        // An empty track list is never all terminal, so a recording without tracks finalizes only
        // after its grace expires.
        boolean allTracksTerminal = !tracks.isEmpty() && terminalParticipants == tracks.size();
        boolean graceExpired = graceExpired(recording);
        if (!allTracksTerminal && !graceExpired) {
            log.info("Meeting finalization waits for participant tracks. recordingId={} tracks={} terminal={}",
                    recordingId, tracks.size(), terminalParticipants);
            return ArtifactAttemptOutcome.WAITING_DEPENDENCY;
        }
        // Artifacts are keyed by source attachment, so a recording without one keeps waiting.
        if (recording.getSourceAttachmentId() == null) return ArtifactAttemptOutcome.WAITING_DEPENDENCY;

        // The summary page is upserted first; then each optional service that is present receives
        // the recording, and absent beans are skipped.
        meetingArtifactsService.upsertMeetingSummaryPageForVideo(recording.getSourceAttachmentId());
        if (aiProcessingService != null) aiProcessingService.startIfRequested(recording);
        if (speakerBinder != null) speakerBinder.bindKnownParticipants(recording);
        if (portraitCoordinator != null) portraitCoordinator.enqueue(recording);
        if (posterCoordinator != null) posterCoordinator.enqueue(recording);

        // Частично — если не все треки дошли до терминального статуса или какой-то провалился.
        long failed = tracks.stream().filter(t -> PARTICIPANT_FAILED.equals(t.getStatus())).count();
        // Three terminal tracks with one TRANSCRIPTION_FAILED give READY_WITH_WARNINGS, and so do
        // two terminal tracks of three after the grace expires.
        boolean partial = !allTracksTerminal || failed > 0;
        log.info("Meeting artifacts finalized. recordingId={} sourceAttachmentId={} tracks={} allTracksTerminal={} failedTracks={} graceExpired={} partial={}",
                recordingId, recording.getSourceAttachmentId(), tracks.size(),
                allTracksTerminal, failed, graceExpired, partial);
        return partial ? ArtifactAttemptOutcome.READY_WITH_WARNINGS : ArtifactAttemptOutcome.READY;
    }

    /**
     * Грейс отсчитывается от endedAt, иначе от startedAt или createdAt; без отметок
     * времени считается истёкшим.
     */
    private boolean graceExpired(LiveKitRecording recording) {
        Date reference = recording.getEndedAt();
        if (reference == null) reference = recording.getStartedAt();
        if (reference == null) reference = recording.getCreatedAt();
        if (reference == null) return true;
        // A negative setting is treated as zero grace.
        long grace = Math.max(0L, finalizationGraceMs);
        // With the default 300,000 ms, a recording that ended at 10:00 counts as past grace only
        // after 10:05.
        return reference.toInstant().plus(Duration.ofMillis(grace)).isBefore(Instant.now());
    }
}
