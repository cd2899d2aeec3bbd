package com.eldanix.service;

import com.eldanix.dto.meeting.MeetingActionCandidateDto;
import com.eldanix.dto.meeting.MeetingCapabilitiesDto;
import com.eldanix.dto.meeting.MeetingChapterDto;
import com.eldanix.dto.meeting.MeetingFindingDto;
import com.eldanix.dto.meeting.MeetingFindingEvidenceDto;
import com.eldanix.dto.meeting.MeetingHighlightDto;
import com.eldanix.dto.meeting.MeetingModelResponse;
import com.eldanix.dto.meeting.MeetingParticipantDto;
import com.eldanix.dto.meeting.MeetingRoomParticipantDto;
import com.eldanix.dto.meeting.MeetingScreenShareDto;
import com.eldanix.dto.meeting.MeetingTranscriptSegmentDto;
import com.eldanix.dto.meeting.MeetingTriageDto;
import com.eldanix.meeting.summary.MeetingSummaryStore;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.MeetingFindingEvidence;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.ScreenShareSegment;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoChapter;
import com.eldanix.model.VideoState;
import com.eldanix.model.VideoWaveform;
import com.eldanix.model.meetingsummary.MeetingSummaryOverride;
import com.eldanix.model.triage.MeetingTriage;
import com.eldanix.queue.QueuedTaskService;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoChapterRepository;
import com.eldanix.repository.meetingsummary.MeetingSummaryOverrideRepository;
import com.eldanix.repository.triage.MeetingTriageRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MeetingModelQueryService {

    /** A user's override of the overview section replaces the generated overview in the model. */
    @Autowired(required = false)
    private MeetingSummaryOverrideRepository summaryOverrides;

    private String overriddenSummary(UUID videoId, String generated) {
        // Without the repository or a video id, the generated overview is used unchanged.
        if (summaryOverrides == null || videoId == null) {
            return generated;
        }
        try {
            // A missing or hidden override, or one with a blank body, leaves the generated
            // overview in place.
            return summaryOverrides
                    .findByVideoIdAndSection(videoId, "overview")
                    .filter(override -> !override.isHidden())
                    .map(MeetingSummaryOverride::getBody)
                    .filter(body -> body != null && !body.isBlank())
                    .orElse(generated);
        } catch (Exception unreadable) {
            // The override is an enrichment, never a reason to break the model read.
            return generated;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(MeetingModelQueryService.class);

    /** The read-only view of the generated summary; empty until one exists for the video. */
    @Autowired(required = false)
    private MeetingSummaryStore meetingSummaryStore;

    /** Queues a chapter title repair when stored titles stop matching what is spoken. */
    @Autowired(required = false)
    private QueuedTaskService queuedTasks;

    /**
     * The drawn tasks of a meeting. Batch-read once per requested model, never one
     * query per card; a task that is not found simply yields no link.
     */
    @Autowired(required = false)
    private MeetingActionCandidateRepository actionCandidateRepository;
    @Autowired(required = false)
    private TaskRepository actionTaskRepository;

    private final VideoAssetRepository videoAssetRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;
    private final VideoChapterRepository chapterRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final MeetingFindingService meetingFindingService;
    private final ScreenShareSegmentService screenShareSegmentService;
    @Autowired(required = false)
    private MeetingPersonService meetingPersonService;

    /** Reads the stored audio stream's truth per video. */
    @Autowired(required = false)
    private VideoWaveformService waveformService;

    /** Resolves the workspace of a meeting from its recording or source attachment. */
    @Autowired(required = false)
    private MeetingWorkspaceResolver workspaceResolver;

    /** Resolves the video's playback URL. */
    @Autowired(required = false)
    private VideoStatusService videoStatusService;

    /** Per-participant room tracks with their join and leave stamps. */
    @Autowired(required = false)
    private LiveKitParticipantRecordingRepository participantRecordingRepository;

    /** Optional; without it speakers are merged only through their confirmed persons. */
    @Autowired(required = false)
    private MeetingSpeakerRejoinService speakerRejoinService;

    /* Optional: {@link #triageOf} degrades to "no triage" when the bean is absent. */
    @Autowired(required = false)
    private MeetingTriageRepository triageRepository;

    /**
     * The package-private setters let the optional collaborators be set without field injection.
     */
    void setTriageRepository(MeetingTriageRepository triageRepository) {
        this.triageRepository = triageRepository;
    }

    void setSpeakerRejoinService(MeetingSpeakerRejoinService speakerRejoinService) {
        this.speakerRejoinService = speakerRejoinService;
    }

    void setVideoStatusService(VideoStatusService videoStatusService) {
        this.videoStatusService = videoStatusService;
    }

    public MeetingModelQueryService(VideoAssetRepository videoAssetRepository,
                                    TranscriptRevisionRepository revisionRepository,
                                    TranscriptSegmentRepository segmentRepository,
                                    VideoChapterRepository chapterRepository,
                                    LiveKitRecordingRepository recordingRepository,
                                    MeetingFindingService meetingFindingService,
                                    ScreenShareSegmentService screenShareSegmentService) {
        this.videoAssetRepository = videoAssetRepository;
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
        this.chapterRepository = chapterRepository;
        this.recordingRepository = recordingRepository;
        this.meetingFindingService = meetingFindingService;
        this.screenShareSegmentService = screenShareSegmentService;
    }

    /**
     * Resolves the video behind a meeting's <b>summary page</b> through the LiveKit recording
     * the page belongs to. Empty when no such recording or video exists.
     */
    public Optional<UUID> resolveVideoIdForPage(UUID pageId) {
        if (pageId == null) {
            return Optional.empty();
        }
        // Empty when no recording has this summary page or the recording has no video id.
        return recordingRepository.findBySummaryPageId(pageId).map(LiveKitRecording::getVideoId)
                .filter(Objects::nonNull);
    }

    public MeetingModelResponse getMeetingModel(UUID videoId) {
        // The argument may be a video id or a source attachment id, and a direct video match wins.
        // Everything below uses the found video's own id, never the argument, so both lookups
        // produce the same model.
        VideoAsset video = videoAssetRepository.findById(videoId)
                .or(() -> videoAssetRepository.findTopBySourceAttachmentId(videoId))
                .orElseThrow(() -> new NoSuchElementException("Video not found: " + videoId));

        UUID attachmentId = video.getSourceAttachmentId();
        LiveKitRecording recording = attachmentId == null
                ? null
                : recordingRepository.findBySourceAttachmentId(attachmentId).orElse(null);
        Optional<TranscriptRevision> revision = attachmentId == null
                ? Optional.empty()
                : revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(attachmentId);
        // Only segments of the newest active revision are read. No attachment or no active
        // revision gives an empty transcript.
        List<TranscriptSegment> segments = revision.map(r -> segmentRepository.findByRevisionIdOrderByOrdinalAsc(r.getId()))
                .orElseGet(List::of);
        List<VideoChapter> chapters = attachmentId == null
                ? List.of()
                : chapterRepository.findBySourceAttachmentIdOrderByIdxAsc(attachmentId);
        // The duration is computed before the chapter DTOs because the last chapter's end depends
        // on it.
        long durationMs = resolveDurationMs(recording, segments, chapters);
        // The merge is computed once so that segment labels and participant cards agree on the
        // same canonical keys.
        SpeakerMerge speakerMerge = speakerMerge(segments, attachmentId, recordingIdOf(recording));
        List<MeetingTranscriptSegmentDto> segmentDtos = toSegmentDtos(segments, speakerMerge);
        List<LiveKitParticipantRecording> roomTracks = roomTracks(recording);
        UUID recordingId = recording == null ? null : recording.getId();
        List<MeetingRoomParticipantDto> roomParticipants =
                withPortraits(toRoomParticipants(roomTracks), workspaceId(recording, attachmentId),
                        attachmentId, recordingId);
        // Room participants are built first because the single-voice attribution needs the roster.
        List<MeetingParticipantDto> participants = withUnambiguousParticipant(
                aggregateParticipants(segments, attachmentId, recordingId, speakerMerge), roomParticipants);
        // The directory is built from participants and segment DTOs that already carry canonical
        // keys, so findings and screen shares resolve to merged voices.
        MeetingSpeakerDirectory speakers = speakerDirectory(participants, segmentDtos);
        List<MeetingFindingDto> findings = loadFindings(video.getId(), speakers);
        /* Chapter titles are checked against the spoken language: a drift queues a durable repair
           and the titles shown by this read are repaired in memory. */
        List<MeetingChapterDto> stored = toChapterDtos(chapters, durationMs);
        // Drift is checked and queued against the stored titles before the in-memory repair.
        // Checking the repaired list instead would find no drift and never queue the durable fix.
        requestChapterRepairIfLanguageDrifted(video.getId(), stored, segmentDtos);
        List<MeetingChapterDto> chapterDtos = withTitlesInTheLanguageSpoken(stored, segmentDtos);
        /* The summary is only read here; no store, or none for this video yet, means no summary. */
        String summary = meetingSummaryStore == null
                ? null
                : meetingSummaryStore.find(video.getId()).orElse(null);
        // Highlights are built from the display-repaired chapter titles, not the stored ones.
        List<MeetingHighlightDto> highlights = MeetingHighlightPlaylistBuilder.build(findings, chapterDtos, durationMs);
        // With no recording, forRecording is called with null.
        List<MeetingScreenShareDto> screenShares = screenShareSegmentService.forRecording(
                        recording == null ? null : recording.getId()).stream()
                .map(segment -> toScreenShareDto(segment, speakers, roomParticipants))
                .toList();
        MeetingTriageDto triage = triageOf(video.getId());
        // The summary capability reflects the generated summary only, so an overview override
        // alone does not set it. The summary wait is computed against the current instant, so two
        // reads can differ in it.
        return new MeetingModelResponse(
                video.getId(),
                recording == null ? null : recording.getId(),
                workspaceId(recording, attachmentId),
                recording == null ? null : recording.getSummaryPageId(),
                durationMs,
                resolveState(video, segmentDtos, chapters),
                overriddenSummary(video.getId(), summary),
                revision.map(TranscriptRevision::getId).orElse(null),
                modelRevision(revision.orElse(null), chapters),
                participants,
                roomParticipants,
                chapterDtos,
                segmentDtos,
                findings,
                highlights,
                screenShares,
                loadActionCandidates(recording),
                mediaUrl(video.getId()),
                MeetingSummaryWait.of(recording, Instant.now()),
                triage,
                new MeetingCapabilitiesDto(
                        !segmentDtos.isEmpty(),
                        participants.stream().anyMatch(p -> p.speakerKey() != null),
                        !findings.isEmpty(),
                        !screenShares.isEmpty(),
                        false,
                        participants.stream().anyMatch(p -> p.portraitUrl() != null)
                                || roomParticipants.stream().anyMatch(p -> p.portraitUrl() != null),
                        recording != null && recording.getRoomId() != null,
                        summary != null,
                        hasVideoTrack(video.getId()),
                        triage != null && "READY".equals(triage.status())));
    }

    /**
     * Projects the persisted video-level triage verdict. A failed read or a row without a status
     * yields no triage. A READY row carries its verdict; any other status carries only a reason:
     * the stored failure reason for a FAILED row that has one, otherwise {@code NOT_ANALYSED}.
     */
    private MeetingTriageDto triageOf(UUID videoId) {
        if (triageRepository == null || videoId == null) {
            return null;
        }
        MeetingTriage triage;
        try {
            triage = triageRepository.findById(videoId).orElse(null);
        } catch (RuntimeException e) {
            /* Only the exception type is logged, never the message. */
            log.warn("Триаж для модели встречи не прочитан. videoId={} errorType={}",
                    videoId, e.getClass().getSimpleName());
            return null;
        }
        // A row without a status is treated like no row.
        if (triage == null || triage.getStatus() == null) {
            return null;
        }
        // Only a READY row carries the verdict fields; blank summary and reasons become null.
        if ("READY".equals(triage.getStatus())) {
            return new MeetingTriageDto(triage.getStatus(), triage.getWorthDeepAnalysis(),
                    triage.getScore(), blankToNull(triage.getSummary()), blankToNull(triage.getReasons()), null);
        }
        // The failure reason is trimmed. A FAILED row with a blank reason, and every other
        // non-READY status, reports NOT_ANALYSED.
        String reason = "FAILED".equals(triage.getStatus())
                && triage.getFailureReason() != null && !triage.getFailureReason().isBlank()
                ? triage.getFailureReason().trim() : "NOT_ANALYSED";
        return new MeetingTriageDto(triage.getStatus(), null, null, null, null, reason);
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Stored chapter titles stay wrong even after the display-time repair
     * ({@link #withTitlesInTheLanguageSpoken}), so when the titles mismatch the spoken language a
     * repair task is queued. The dedupe key is the video plus a hash of the current titles.
     */
    private void requestChapterRepairIfLanguageDrifted(UUID videoId,
                                                       List<MeetingChapterDto> chapters,
                                                       List<MeetingTranscriptSegmentDto> segments) {
        // With no chapters or no segments there is nothing to compare. Without a queue, the
        // durable repair is skipped, but the display repair below still runs.
        if (queuedTasks == null || videoId == null || chapters.isEmpty() || segments.isEmpty()) {
            return;
        }
        // A failure while checking or enqueueing is logged and swallowed so the model read still
        // succeeds.
        try {
            List<String> titles = chapters.stream().map(MeetingChapterDto::title).toList();
            List<String> spoken = segments.stream().map(MeetingTranscriptSegmentDto::text).toList();
            if (!VideoChaptersService.titlesMismatchTranscript(titles, spoken)) {
                return;
            }
            // The dedupe key is the video id plus the hex hash of all titles joined by NUL. The
            // same drifted titles therefore queue at most once, and any change to the titles
            // yields a new key. The payload carries only the video id.
            queuedTasks.enqueue("video-chapter-repair", "{\"videoId\":\"" + videoId + "\"}",
                    videoId + ":" + Integer.toHexString(String.join("\0", titles).hashCode()));
        } catch (RuntimeException e) {
            log.warn("Chapter repair not queued. videoId={} reason={}", videoId, e.toString());
        }
    }

    /**
     * The meeting's workspace. Without a resolver it is the recording's own, or null when there
     * is no recording.
     */
    private UUID workspaceId(LiveKitRecording recording, UUID attachmentId) {
        // Without a resolver there is no attachment fallback; the recording's own workspace is
        // used.
        if (workspaceResolver == null) {
            return recording == null ? null : recording.getWorkspaceId();
        }
        UUID fromRecording = workspaceResolver.resolve(recording);
        /* Falls back to the workspace named by the source attachment. */
        return fromRecording != null ? fromRecording : workspaceResolver.resolveForAttachment(attachmentId);
    }

    /**
     * Reads the stored flag of whether the video has a video track.
     * {@code null} means not measured or no waveform service.
     */
    private Boolean hasVideoTrack(UUID videoId) {
        // The result is three-valued: true, false, or null when not measured.
        if (waveformService == null) {
            return null;
        }
        return waveformService.find(videoId).map(VideoWaveform::getHasVideoTrack).orElse(null);
    }

    /**
     * The video's primary playback URL, or null when it cannot be resolved.
     */
    private String mediaUrl(UUID videoId) {
        if (videoStatusService == null) {
            return null;
        }
        try {
            // A failure to resolve the URL is logged and yields a null URL instead of failing the
            // read.
            return videoStatusService.primaryPlaybackUrl(videoId);
        } catch (RuntimeException e) {
            log.warn("Media url not resolved. videoId={} reason={}", videoId, e.toString());
            return null;
        }
    }

    /**
     * Resolves speaker references for findings and screen shares. Segment keys are already
     * canonical (see {@link #speakerMerge}). Built from participants plus segments so every
     * voice that appears in the transcript resolves.
     */
    private static MeetingSpeakerDirectory speakerDirectory(List<MeetingParticipantDto> participants,
                                                            List<MeetingTranscriptSegmentDto> segments) {
        List<MeetingSpeakerDirectory.Speaker> speakers = new ArrayList<>();
        for (MeetingParticipantDto participant : participants) {
            // A non-blank person name is preferred over the voice's shown name.
            String name = participant.personName() != null && !participant.personName().isBlank()
                    ? participant.personName() : participant.displayName();
            speakers.add(new MeetingSpeakerDirectory.Speaker(participant.speakerKey(), name));
        }
        for (MeetingTranscriptSegmentDto segment : segments) {
            speakers.add(new MeetingSpeakerDirectory.Speaker(segment.speakerKey(), segment.speakerName()));
        }
        return MeetingSpeakerDirectory.of(speakers);
    }

    /**
     * Names a screen share: its own stored name, else the speaker directory, else the room
     * roster entry of the same user.
     */
    private static MeetingScreenShareDto toScreenShareDto(ScreenShareSegment segment,
                                                          MeetingSpeakerDirectory speakers,
                                                          List<MeetingRoomParticipantDto> roomParticipants) {
        String name = segment.getParticipantName();
        // The stored name is used first, then the speaker directory, then the room roster for the
        // same user id.
        if (name == null || name.isBlank()) {
            name = speakers.nameOf(segment.getSpeakerKey());
        }
        if ((name == null || name.isBlank()) && segment.getParticipantId() != null) {
            name = roomParticipants.stream()
                    .filter(entry -> segment.getParticipantId().equals(entry.userId()))
                    .map(MeetingRoomParticipantDto::displayName)
                    .filter(value -> value != null && !value.isBlank())
                    .findFirst()
                    .orElse(null);
        }
        // A blank name at the end is reported as null.
        return new MeetingScreenShareDto(segment.getId(), segment.getParticipantId(),
                segment.getSpeakerKey(), (name == null || name.isBlank()) ? null : name,
                segment.getStartMs(), segment.getEndMs());
    }

    /**
     * In-memory correction of chapter titles that do not match the spoken language:
     *
     * <ul>
     *   <li>the whole list is returned untouched when the titles already match what is spoken;</li>
     *   <li>otherwise each non-{@code MANUAL} title is re-derived from speech inside its own span,
     *       then from the paragraphs nearest its start;</li>
     *   <li>when no usable, not yet used title is found the stored value is kept.</li>
     * </ul>
     *
     * <p>Only {@code title} changes; ids, order and times stay as built.
     */
    static List<MeetingChapterDto> withTitlesInTheLanguageSpoken(
            List<MeetingChapterDto> chapters,
            List<MeetingTranscriptSegmentDto> segments) {
        if (chapters.isEmpty() || segments.isEmpty()) {
            return chapters;
        }
        List<String> titles = chapters.stream().map(MeetingChapterDto::title).toList();
        List<String> spoken = segments.stream().map(MeetingTranscriptSegmentDto::text).toList();
        if (!VideoChaptersService.titlesMismatchTranscript(titles, spoken)) {
            return chapters;
        }
        List<MeetingChapterDto> repaired = new ArrayList<>(chapters.size());
        Set<String> used = new LinkedHashSet<>();
        boolean changed = false;
        for (MeetingChapterDto chapter : chapters) {
            // MANUAL titles are never replaced, even on drift.
            if ("MANUAL".equals(chapter.source())) {
                repaired.add(chapter);
                continue;
            }
            String title = titleFromSpeech(chapter, segments, used);
            // No candidate, or the same title as stored, keeps the original chapter object.
            if (title == null || title.equals(chapter.title())) {
                repaired.add(chapter);
                continue;
            }
            changed = true;
            repaired.add(new MeetingChapterDto(chapter.id(), chapter.index(), title,
                    chapter.startMs(), chapter.endMs(), chapter.source()));
        }
        // When nothing changed, the caller's list instance is returned as is.
        return changed ? List.copyOf(repaired) : chapters;
    }

    /**
     * First usable spoken-label candidate that does not repeat a title already shown. Candidates are
     * the paragraphs of the chapter's own span in order, then the paragraphs nearest its start.
     */
    private static String titleFromSpeech(MeetingChapterDto chapter,
                                          List<MeetingTranscriptSegmentDto> segments,
                                          Set<String> used) {
        List<MeetingTranscriptSegmentDto> inside = new ArrayList<>();
        for (MeetingTranscriptSegmentDto segment : segments) {
            // A segment belongs to a chapter when its start lies in [start, end). A zero-length
            // chapter has none and falls back to the nearest segments.
            if (segment.startMs() >= chapter.startMs() && segment.startMs() < chapter.endMs()) {
                inside.add(segment);
            }
        }
        // The chapter's own segments come first, then every segment by distance from the chapter
        // start, with the own ones included again. A repeated candidate yields the same title as
        // before, so it can only fail again.
        List<MeetingTranscriptSegmentDto> candidates = new ArrayList<>(inside);
        List<MeetingTranscriptSegmentDto> byDistance = new ArrayList<>(segments);
        // List.sort is stable, so segments at equal distance keep their transcript order.
        byDistance.sort(Comparator.comparingLong(
                segment -> Math.abs(segment.startMs() - chapter.startMs())));
        candidates.addAll(byDistance);
        for (MeetingTranscriptSegmentDto candidate : candidates) {
            String title = VideoChaptersService.titleFromTranscriptBlock(candidate.text());
            // used grows only when a title is chosen here, so it holds the normalized keys of
            // titles this pass produced. MANUAL and kept titles are never entered.
            if (title != null && !title.isBlank()
                    && used.add(MeetingTextSimilarity.normalizedKey(title))) {
                return title;
            }
        }
        return null;
    }

    /**
     * Read-model projection of the per-recording action candidates. A row with a resulting task
     * links it to the task's project.
     */
    private List<MeetingActionCandidateDto> loadActionCandidates(LiveKitRecording recording) {
        if (actionCandidateRepository == null || recording == null || recording.getId() == null) {
            return List.of();
        }
        List<MeetingActionCandidate> candidates = actionCandidateRepository
                .findByRecordingIdOrderByCreatedAtAsc(recording.getId())
                .stream()
                /* Undecided stale proposals are hidden; decided ones keep their card and task link. */
                .filter(candidate -> !isRetiredProposal(candidate))
                .toList();
        if (candidates.isEmpty()) {
            return List.of();
        }
        Map<UUID, UUID> projectByTask = projectsOfTasks(candidates);
        // A task that was not found, or that has no project, gets a link with a null project.
        return candidates.stream()
                .map(candidate -> {
                    UUID taskId = candidate.getResultingTaskId();
                    return new MeetingActionCandidateDto(
                            candidate.getId(),
                            candidate.getText(),
                            candidate.getProposedAssigneeKey(),
                            candidate.getProposedDueDate(),
                            clientDecision(candidate.getUserDecision()),
                            taskId,
                            taskId == null ? null : MeetingActionTaskLink.of(
                                    projectByTask.get(taskId), taskId));
                })
                .toList();
    }

    /**
     * A STALE proposal the user has neither confirmed nor rejected.
     */
    private static boolean isRetiredProposal(MeetingActionCandidate candidate) {
        // A null decision counts as undecided, so a STALE row with no decision is hidden.
        return "STALE".equals(candidate.getValidationStatus())
                && !"CONFIRMED".equals(candidate.getUserDecision())
                && !"REJECTED".equals(candidate.getUserDecision());
    }

    /** The client's PENDING|ACCEPT|REJECT contract over the stored decision. */
    private static String clientDecision(String stored) {
        // Any stored value other than CONFIRMED or REJECTED, null included, is reported as
        // PENDING.
        if ("CONFIRMED".equals(stored)) {
            return "ACCEPT";
        }
        if ("REJECTED".equals(stored)) {
            return "REJECT";
        }
        return "PENDING";
    }

    private Map<UUID, UUID> projectsOfTasks(List<MeetingActionCandidate> candidates) {
        if (actionTaskRepository == null) {
            return Map.of();
        }
        List<UUID> taskIds = candidates.stream()
                .map(MeetingActionCandidate::getResultingTaskId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (taskIds.isEmpty()) {
            return Map.of();
        }
        Map<UUID, UUID> byTask = new LinkedHashMap<>();
        // All task ids are read in one batch. Tasks without a project are left out of the map.
        for (ProjectTask task : actionTaskRepository.findAllById(taskIds)) {
            if (task.getProjectId() != null) {
                byTask.put(task.getId(), task.getProjectId());
            }
        }
        return byTask;
    }

    private List<MeetingFindingDto> loadFindings(UUID videoId, MeetingSpeakerDirectory speakers) {
        List<MeetingFinding> findings = meetingFindingService.visibleFindings(videoId);
        if (findings.isEmpty()) {
            return List.of();
        }
        // Evidence is grouped per finding in the order the service returns it. A finding without
        // evidence gets an empty list.
        Map<UUID, List<MeetingFindingEvidence>> evidenceByFinding = new LinkedHashMap<>();
        for (MeetingFindingEvidence evidence : meetingFindingService.evidenceFor(findings)) {
            evidenceByFinding.computeIfAbsent(evidence.getFindingId(), key -> new ArrayList<>()).add(evidence);
        }
        return findings.stream()
                .map(finding -> {
                    MeetingSpeakerDirectory.Reference speaker = speakers.resolve(finding.getSpeakerKey());
                    return new MeetingFindingDto(
                            finding.getId(),
                            finding.getKind(),
                            finding.getSubtype(),
                            finding.getText(),
                            finding.getOriginalText(),
                            speaker.speakerKey(),
                            speaker.speakerName(),
                            finding.getStartMs(),
                            finding.getEndMs(),
                            finding.getConfidence(),
                            finding.getReviewStatus(),
                            finding.getOrigin(),
                            evidenceByFinding.getOrDefault(finding.getId(), List.of()).stream()
                                    .map(evidence -> new MeetingFindingEvidenceDto(
                                            evidence.getTranscriptSegmentId(),
                                            evidence.getEvidenceOrder(),
                                            evidence.getStartMs(),
                                            evidence.getEndMs(),
                                            evidence.getQuote()))
                                    .toList());
                })
                .toList();
    }

    private long resolveDurationMs(LiveKitRecording recording,
                                   List<TranscriptSegment> segments,
                                   List<VideoChapter> chapters) {
        // Negative values clamp to zero; 60 s becomes 60000 ms.
        long fromRecording = recording != null && recording.getDurationSec() != null
                ? Math.max(0L, recording.getDurationSec().longValue() * 1000L)
                : 0L;
        long lastSegmentEnd = segments.stream().mapToLong(TranscriptSegment::getEndMs).max().orElse(0L);
        long lastChapterStart = chapters.stream()
                .mapToLong(chapter -> Math.round(chapter.getStartSec() * 1000.0))
                .max()
                .orElse(0L);
        // The largest of the three sources wins, so a recording with no stored duration still gets
        // a length. For a 60 s recording, a last segment ending at 75000 ms and a last chapter
        // starting at 70000 ms, the result is 75000.
        return Math.max(fromRecording, Math.max(lastSegmentEnd, lastChapterStart));
    }

    private String resolveState(VideoAsset video, List<MeetingTranscriptSegmentDto> segments, List<VideoChapter> chapters) {
        if (video.getState() == VideoState.FAILED) {
            return "FAILED";
        }
        if (!segments.isEmpty()) {
            return "READY";
        }
        // FAILED wins over everything, and any segment makes the model READY. Without segments it
        // is PROCESSING only when there are no chapters and the video is not READY; otherwise it
        // is PARTIAL.
        return chapters.isEmpty() && video.getState() != VideoState.READY
                ? "PROCESSING"
                : "PARTIAL";
    }

    private String modelRevision(TranscriptRevision revision, List<VideoChapter> chapters) {
        String transcriptPart = revision == null ? "none" : revision.getId() + ":" + revision.getRevision();
        long chaptersStamp = chapters.stream()
                .map(VideoChapter::getUpdatedAt)
                .filter(Objects::nonNull)
                .mapToLong(Date::getTime)
                .max()
                .orElse(0L);
        // The stamp changes whenever the active revision, the chapter count, or the latest chapter
        // update changes. With no revision and no chapters it is "transcript:none;chapters:0@0".
        return "transcript:" + transcriptPart + ";chapters:" + chapters.size() + "@" + chaptersStamp;
    }

    private List<MeetingTranscriptSegmentDto> toSegmentDtos(List<TranscriptSegment> segments,
                                                            SpeakerMerge merge) {
        return segments.stream()
                .sorted(Comparator.comparingInt(TranscriptSegment::getOrdinal).thenComparingLong(TranscriptSegment::getStartMs))
                .map(segment -> new MeetingTranscriptSegmentDto(
                        segment.getId(),
                        segment.getOrdinal(),
                        segment.getStartMs(),
                        segment.getEndMs(),
                        merge.keyOf(segment.getSpeakerKey()),
                        merge.nameOf(segment.getSpeakerKey(), segment.getSpeakerName()),
                        text(segment),
                        segment.getConfidence(),
                        qualityFlags(segment.getQualityFlags())))
                .toList();
    }

    private static UUID recordingIdOf(LiveKitRecording recording) {
        return recording == null ? null : recording.getId();
    }

    private static String text(TranscriptSegment segment) {
        String normalized = segment.getNormalizedText();
        // Normalized text is used when it is present and not blank; otherwise the raw text is
        // used.
        return normalized == null || normalized.isBlank() ? segment.getRawText() : normalized;
    }

    /**
     * "a, ,b " yields [a, b]; a null or blank value yields an empty list.
     */
    private static List<String> qualityFlags(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        return Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(flag -> !flag.isEmpty())
                .toList();
    }

    private List<MeetingChapterDto> toChapterDtos(List<VideoChapter> chapters, long durationMs) {
        List<MeetingChapterDto> result = new ArrayList<>(chapters.size());
        for (int i = 0; i < chapters.size(); i++) {
            VideoChapter chapter = chapters.get(i);
            long startMs = Math.max(0L, Math.round(chapter.getStartSec() * 1000.0));
            // A chapter ends where the next one starts, and the last one ends at the meeting
            // duration. The end is raised to the start when it is smaller. With starts of 0 s and
            // 90.5 s and a duration of 120000 ms, the spans are 0–90500 and 90500–120000.
            long endMs = i + 1 < chapters.size()
                    ? Math.round(chapters.get(i + 1).getStartSec() * 1000.0)
                    : durationMs;
            result.add(new MeetingChapterDto(chapter.getId(), chapter.getIdx(), chapter.getTitle(), startMs,
                    Math.max(startMs, endMs), chapter.getSource()));
        }
        return result;
    }

    /**
     * A speaker key is either a participant's UUID or some other label such as
     * {@code speaker_1}; only the former yields a participant id.
     */
    static UUID participantIdFromKey(String speakerKey) {
        if (speakerKey == null || speakerKey.isBlank()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed first. A label such as "speaker_1" gives null rather
            // than an error.
            return UUID.fromString(speakerKey.trim());
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    private List<MeetingParticipantDto> aggregateParticipants(List<TranscriptSegment> segments,
                                                              UUID attachmentId,
                                                              UUID recordingId,
                                                              SpeakerMerge merge) {
        Map<String, SpeakerTally> bySpeaker = new LinkedHashMap<>();
        List<TranscriptSegment> byTime = segments.stream()
                .filter(segment -> segment.getSpeakerKey() != null && !segment.getSpeakerKey().isBlank())
                .sorted(Comparator.comparingLong(TranscriptSegment::getStartMs))
                .toList();
        /* Persons and the merge come from the shared per-meeting computation. */
        Map<String, MeetingPersonService.SpeakerPerson> persons = merge.persons();
        Map<String, String> canonical = merge.canonical();
        /* The earliest non-blank name heard under each key. */
        Map<String, String> nameOfKey = new LinkedHashMap<>();
        for (TranscriptSegment segment : byTime) {
            if (segment.getSpeakerName() != null && !segment.getSpeakerName().isBlank()) {
                // This map is keyed by the canonical key, as toDto looks it up, so a card's name
                // comes from the earliest named turn of any key merged into it.
                nameOfKey.putIfAbsent(canonical.getOrDefault(segment.getSpeakerKey(), segment.getSpeakerKey()),
                        segment.getSpeakerName());
            }
            /* Every key of a merged voice accumulates under its canonical key, so one person
               is one card. */
            bySpeaker.computeIfAbsent(canonical.getOrDefault(segment.getSpeakerKey(), segment.getSpeakerKey()),
                    key -> new SpeakerTally())
                    .observe(segment);
        }
        // Cards appear in the order of the first turn attributed to each, because byTime is sorted
        // and the map keeps insertion order.
        return bySpeaker.entrySet().stream()
                .map(entry -> toDto(entry.getKey(), entry.getValue(), persons.get(entry.getKey()),
                        nameOfKey.get(entry.getKey())))
                .toList();
    }

    /**
     * One voice for the duration of a meeting, resolved once and consumed twice: aggregation keys
     * the participants by it, and the segment DTOs label every turn with it.
     */
    private record SpeakerMerge(Map<String, MeetingPersonService.SpeakerPerson> persons,
                                Map<String, String> canonical,
                                /* The name of each canonical key, taken from the earliest named turn
                                   of any key merged into it. */
                                Map<String, String> displayNames) {

        /** The key a segment attributes to: its canonical one, or its own when not merged. */
        String keyOf(String speakerKey) {
            // A null key stays null; an unmerged key maps to itself.
            return speakerKey == null ? null : canonical.getOrDefault(speakerKey, speakerKey);
        }

        /**
         * The name printed next to a turn: the canonical key's person name, else the name heard
         * under the canonical key, else the segment's stored name.
         */
        String nameOf(String speakerKey, String storedName) {
            String canonicalKey = keyOf(speakerKey);
            if (canonicalKey == null) {
                return storedName;
            }
            MeetingPersonService.SpeakerPerson person = persons.get(canonicalKey);
            if (person != null && person.displayName() != null && !person.displayName().isBlank()) {
                return person.displayName();
            }
            String named = displayNames.get(canonicalKey);
            return named != null && !named.isBlank() ? named : storedName;
        }
    }

    private SpeakerMerge speakerMerge(List<TranscriptSegment> segments, UUID attachmentId, UUID recordingId) {
        Map<String, MeetingPersonService.SpeakerPerson> persons = meetingPersonService == null || attachmentId == null
                ? Map.of()
                : meetingPersonService.speakerPersons(attachmentId, recordingId);
        List<TranscriptSegment> byTime = segments.stream()
                .filter(segment -> segment.getSpeakerKey() != null && !segment.getSpeakerKey().isBlank())
                .sorted(Comparator.comparingLong(TranscriptSegment::getStartMs))
                .toList();
        /* The earliest key a person spoke under is her canonical one; later keys of the same
           person map to it. Keys without a person stay separate. */
        Map<String, String> canonical = new LinkedHashMap<>();
        Map<UUID, String> firstKeyOfPerson = new LinkedHashMap<>();
        // Segments are walked in start order, so the first key a person is heard under becomes the
        // target for that person. With keys A at 0 ms and B at 60000 ms both tied to one person, B
        // maps to A, and A itself gets no entry. Keys without a person id are skipped.
        for (TranscriptSegment segment : byTime) {
            MeetingPersonService.SpeakerPerson person = persons.get(segment.getSpeakerKey());
            if (person == null || person.personId() == null) {
                continue;
            }
            String first = firstKeyOfPerson.putIfAbsent(person.personId(), segment.getSpeakerKey());
            if (first != null && !first.equals(segment.getSpeakerKey())) {
                canonical.put(segment.getSpeakerKey(), first);
            }
        }
        /* Rejoin merges known for the attachment override the person-based ones. */
        if (speakerRejoinService != null && attachmentId != null) {
            // This runs after the person pass, so for a key present in both, the rejoin target
            // replaces the person-based one.
            canonical.putAll(speakerRejoinService.canonicalBySpeakerKey(attachmentId));
        }
        /* A canonical key is called by the earliest name heard under any key merged into it. */
        Map<String, String> displayNames = new LinkedHashMap<>();
        // Names are stored under the canonical key. A merged key's earliest name therefore names
        // the whole voice even when the canonical key's own turns carry none.
        for (TranscriptSegment segment : byTime) {
            if (segment.getSpeakerName() != null && !segment.getSpeakerName().isBlank()) {
                displayNames.putIfAbsent(canonical.getOrDefault(segment.getSpeakerKey(), segment.getSpeakerKey()),
                        segment.getSpeakerName());
            }
        }
        return new SpeakerMerge(persons, canonical, displayNames);
    }

    private List<LiveKitParticipantRecording> roomTracks(LiveKitRecording recording) {
        if (participantRecordingRepository == null || recording == null) {
            return List.of();
        }
        return participantRecordingRepository.findByRecordingIdOrderByStartedAtAsc(recording.getId());
    }

    /**
     * One row per identity, however many tracks it has. The earliest join and the latest leave
     * span the whole presence.
     */
    private static List<MeetingRoomParticipantDto> toRoomParticipants(
            List<LiveKitParticipantRecording> tracks) {
        Map<String, MeetingRoomParticipantDto> byIdentity = new LinkedHashMap<>();
        for (LiveKitParticipantRecording track : tracks) {
            if (track == null) {
                continue;
            }
            // A track without an identity is keyed by its own id, so it forms a row of its own.
            String identity = track.getParticipantIdentity() == null
                    ? String.valueOf(track.getId())
                    : track.getParticipantIdentity();
            MeetingRoomParticipantDto existing = byIdentity.get(identity);
            if (existing == null) {
                byIdentity.put(identity, new MeetingRoomParticipantDto(
                        track.getParticipantUserId(), track.getParticipantName(),
                        track.getParticipantIdentity(), track.getStartedAt(), track.getEndedAt()));
                continue;
            }
            // The first non-null user id and name win, and the identity stays the first track's.
            // Join takes the earliest and leave the latest: tracks 10:00–10:20 and 10:30–10:50
            // become one row spanning 10:00–10:50.
            byIdentity.put(identity, new MeetingRoomParticipantDto(
                    existing.userId() != null ? existing.userId() : track.getParticipantUserId(),
                    existing.displayName() != null ? existing.displayName() : track.getParticipantName(),
                    existing.identity(),
                    earliest(existing.joinedAt(), track.getStartedAt()),
                    latest(existing.leftAt(), track.getEndedAt())));
        }
        return List.copyOf(byIdentity.values());
    }

    /**
     * Attaches each attendee's person and meeting portrait where one is found. Only the photo's
     * attachment URL is returned.
     */
    private List<MeetingRoomParticipantDto> withPortraits(List<MeetingRoomParticipantDto> roster,
                                                         UUID workspaceId,
                                                         UUID sourceAttachmentId,
                                                         UUID recordingId) {
        if (meetingPersonService == null || workspaceId == null || roster.isEmpty()) {
            return roster;
        }
        // attendees is index-aligned with roster, holding null where no person matches; the loop
        // below relies on that alignment.
        List<MeetingPerson> attendees = roster.stream()
                .map(entry -> meetingPersonService
                        .forAttendee(workspaceId, entry.userId(), entry.displayName())
                        .orElse(null))
                .toList();
        // Only matched attendees are passed on. Portraits come back keyed by person id, and a
        // person without one keeps a null URL.
        Map<UUID, MeetingPersonService.MeetingPortrait> portraits =
                meetingPersonService.portraitsOfMeeting(sourceAttachmentId, recordingId,
                        attendees.stream().filter(Objects::nonNull).toList());
        List<MeetingRoomParticipantDto> result = new ArrayList<>();
        for (int i = 0; i < roster.size(); i++) {
            MeetingRoomParticipantDto entry = roster.get(i);
            MeetingPerson person = attendees.get(i);
            if (person == null) {
                result.add(entry);
                continue;
            }
            MeetingPersonService.MeetingPortrait portrait = portraits.get(person.getId());
            result.add(new MeetingRoomParticipantDto(entry.userId(), entry.displayName(),
                    entry.identity(), entry.joinedAt(), entry.leftAt(),
                    person.getId(),
                    portrait == null ? null : portraitUrl(portrait.attachmentId()),
                    portrait == null ? null : portrait.source()));
        }
        return List.copyOf(result);
    }

    /** The attachment download route of a portrait photo. */
    private static String portraitUrl(UUID photoAttachmentId) {
        // A null photo id yields no URL.
        return photoAttachmentId == null ? null : "/v1/attachments/" + photoAttachmentId;
    }

    private static Date earliest(Date left, Date right) {
        if (left == null) return right;
        if (right == null) return left;
        return left.before(right) ? left : right;
    }

    private static Date latest(Date left, Date right) {
        if (left == null) return right;
        if (right == null) return left;
        return left.after(right) ? left : right;
    }

    /**
     * With exactly one voice and one room participant, an anonymous voice is attributed to that
     * participant's user id. Anything other than a single pair stays untouched.
     */
    private static List<MeetingParticipantDto> withUnambiguousParticipant(
            List<MeetingParticipantDto> participants, List<MeetingRoomParticipantDto> roomParticipants) {
        // The rule applies only to exactly one voice and exactly one room participant.
        if (participants.size() != 1 || roomParticipants.size() != 1) {
            return participants;
        }
        MeetingRoomParticipantDto onlyPerson = roomParticipants.get(0);
        MeetingParticipantDto onlyVoice = participants.get(0);
        // It also needs a known room user and a voice whose key is not a UUID; otherwise the list
        // is returned unchanged.
        if (onlyPerson.userId() == null || onlyVoice.participantId() != null) {
            return participants;
        }
        return List.of(new MeetingParticipantDto(onlyPerson.userId(), onlyVoice.speakerKey(),
                onlyVoice.displayName(), onlyVoice.spokenMs(), onlyVoice.segmentCount(),
                onlyVoice.turnCount(), onlyVoice.firstAppearanceMs(), onlyVoice.lastAppearanceMs(),
                onlyVoice.personId(), onlyVoice.personName(), onlyVoice.personOrigin(),
                onlyVoice.portraitUrl(), onlyVoice.portraitSource(), onlyVoice.linkedUserId()));
    }

    /**
     * The shown name is the one heard under the key, else the tally's, else the key itself; the
     * person's own name and portrait are carried separately.
     */
    private static MeetingParticipantDto toDto(String speakerKey,
                                               SpeakerTally tally,
                                               MeetingPersonService.SpeakerPerson person,
                                               String displayName) {
        // The shown name falls back to the tally's name, and at 914 to the key itself, so it is
        // never null.
        String shown = displayName != null && !displayName.isBlank()
                ? displayName
                : tally.displayName();
        return new MeetingParticipantDto(
                participantIdFromKey(speakerKey),
                speakerKey,
                shown == null ? speakerKey : shown,
                tally.spokenMs(),
                tally.segmentCount(),
                tally.turnCount(),
                tally.firstMs(),
                tally.lastMs(),
                person == null ? null : person.personId(),
                person == null ? null : person.displayName(),
                person == null ? null : person.origin(),
                person == null ? null : portraitUrl(person.photoAttachmentId()),
                person == null ? null : person.photoSource(),
                person == null ? null : person.linkedUserId());
    }
}
