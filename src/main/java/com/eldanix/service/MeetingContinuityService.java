package com.eldanix.service;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.MeetingFinding;
import com.eldanix.model.ProjectTask;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.TaskRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Carries forward what a channel's previous meeting left behind:
 * <ul>
 *   <li>the immediately preceding meeting in the same room,</li>
 *   <li>its DECISION and OPEN_QUESTION findings, and</li>
 *   <li>commitments made there that were not rejected and are not finished.</li>
 * </ul>
 *
 * <p>Whether a commitment's task is finished is judged by {@link #isFinished}.
 */
@Service
public class MeetingContinuityService {

    private final LiveKitRecordingRepository recordingRepository;
    private final MeetingFindingService meetingFindingService;
    private final MeetingActionCandidateRepository candidateRepository;
    private final TaskRepository taskRepository;
    private final TaskCompletionReading taskCompletionReading;

    public MeetingContinuityService(LiveKitRecordingRepository recordingRepository,
                                    MeetingFindingService meetingFindingService,
                                    MeetingActionCandidateRepository candidateRepository,
                                    TaskRepository taskRepository,
                                    TaskCompletionReading taskCompletionReading) {
        this.recordingRepository = recordingRepository;
        this.meetingFindingService = meetingFindingService;
        this.candidateRepository = candidateRepository;
        this.taskRepository = taskRepository;
        this.taskCompletionReading = taskCompletionReading;
    }

    /** One carried-forward item, with its owning page as the citation pointer. */
    public record CarriedItem(
            String kind,        // DECISION | OPEN_QUESTION | COMMITMENT
            String text,
            UUID pageId,
            UUID videoId,
            Long startMs,
            String status
    ) {
    }

    /** What the immediately preceding meeting left behind. */
    public record Continuity(
            UUID previousRecordingId,
            UUID previousPageId,
            Date previousMeetingAt,
            List<CarriedItem> decisions,
            List<CarriedItem> openQuestions,
            List<CarriedItem> commitments
    ) {
        public boolean isEmpty() {
            // Only the three lists count, so a Continuity with a previous meeting but nothing to
            // carry still reports empty.
            return decisions.isEmpty() && openQuestions.isEmpty() && commitments.isEmpty();
        }
    }

    /**
     * The continuity carried into {@code recording}, or empty when there is no
     * earlier meeting on its channel.
     */
    @Transactional(readOnly = true)
    public Optional<Continuity> carriedInto(LiveKitRecording recording) {
        // The room id is the key for the history lookup, so without it no previous meeting can be
        // found.
        if (recording == null || recording.getRoomId() == null) {
            return Optional.empty();
        }
        Optional<LiveKitRecording> previous = previousOnChannel(recording);
        if (previous.isEmpty()) {
            return Optional.empty();
        }
        LiveKitRecording last = previous.get();

        List<CarriedItem> decisions = new ArrayList<>();
        List<CarriedItem> questions = new ArrayList<>();
        // Only the findings visible on the previous meeting are carried.
        for (MeetingFinding finding : meetingFindingService.visibleFindings(last.getVideoId())) {
            CarriedItem item = new CarriedItem(finding.getKind(), finding.getText(),
                    last.getSummaryPageId(), last.getVideoId(),
                    finding.getStartMs(), finding.getReviewStatus());
            if ("DECISION".equals(finding.getKind())) {
                decisions.add(item);
            } else if ("OPEN_QUESTION".equals(finding.getKind())) {
                questions.add(item);
            }
        }

        return Optional.of(new Continuity(
                last.getId(),
                last.getSummaryPageId(),
                last.getEndedAt() != null ? last.getEndedAt() : last.getCreatedAt(),
                List.copyOf(decisions),
                List.copyOf(questions),
                unfinishedCommitments(last)));
    }

    /** Most recent other meeting on the same room that is not later than this one. */
    private Optional<LiveKitRecording> previousOnChannel(LiveKitRecording recording) {
        // Newest first, so the first candidate that passes the checks below is the most recent
        // earlier meeting.
        List<LiveKitRecording> history =
                recordingRepository.findByRoomIdOrderByCreatedAtDesc(recording.getRoomId());
        if (history == null) {
            return Optional.empty();
        }
        for (LiveKitRecording candidate : history) {
            if (candidate == null || candidate.getId().equals(recording.getId())) {
                continue;
            }
            // A candidate is skipped only when both times are known and it is strictly later;
            // equal times or a missing time do not exclude it.
            if (candidate.getCreatedAt() != null && recording.getCreatedAt() != null
                    && candidate.getCreatedAt().after(recording.getCreatedAt())) {
                continue;
            }
            // Only a meeting with a video and a summary page is carried from.
            if (candidate.getVideoId() != null && candidate.getSummaryPageId() != null) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Commitments made in the previous meeting that were not rejected and
     * whose resulting task, if it exists, is not finished.
     */
    private List<CarriedItem> unfinishedCommitments(LiveKitRecording previous) {
        List<MeetingActionCandidate> candidates =
                candidateRepository.findByRecordingIdOrderByCreatedAtAsc(previous.getId());
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }
        List<CarriedItem> out = new ArrayList<>();
        for (MeetingActionCandidate candidate : candidates) {
            if (candidate == null || candidate.getText() == null || candidate.getText().isBlank()) {
                continue;
            }
            // Trimmed and upper-cased, so " rejected " is also dropped.
            String decision = candidate.getUserDecision() == null
                    ? "" : candidate.getUserDecision().trim().toUpperCase(Locale.ROOT);
            if ("REJECTED".equals(decision)) {
                continue;
            }
            // No decision recorded yet is reported as PENDING.
            String status = decision.isBlank() ? "PENDING" : decision;
            // A linked task that is no longer found still counts as open, and its status
            // IN_PROGRESS replaces the user decision.
            if (candidate.getResultingTaskId() != null) {
                Optional<ProjectTask> task = taskRepository.findById(candidate.getResultingTaskId());
                if (task.isPresent() && isFinished(task.get())) {
                    continue; // done — not open work anymore
                }
                status = "IN_PROGRESS";
            }
            out.add(new CarriedItem("COMMITMENT", candidate.getText(),
                    previous.getSummaryPageId(), previous.getVideoId(), null, status));
        }
        // Kept in the order the candidates were created, oldest first.
        return List.copyOf(out);
    }

    /** Whether the task is finished, as judged by {@link TaskCompletionReading}. */
    private boolean isFinished(ProjectTask task) {
        return taskCompletionReading.isFinished(task);
    }
}
