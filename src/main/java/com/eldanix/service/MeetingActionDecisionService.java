package com.eldanix.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.TaskRepository;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The meeting-page decision surface: one call files a pending candidate as a
 * task (ACCEPT) or closes it as not-a-task (REJECT).
 *
 * The candidate must belong to the page's recording; the decision and the
 * task are written through {@link MeetingActionCandidateService} and
 * {@link MeetingActionMaterializationService}.
 */
@Service
public class MeetingActionDecisionService {

    /**
     * Decision values accepted from the request, case-insensitively. The stored decisions are
     * CONFIRMED and REJECTED instead.
     */
    public static final String ACCEPT = "ACCEPT";
    public static final String REJECT = "REJECT";

    private static final String CONFIRMED = "CONFIRMED";
    private static final String REJECTED = "REJECTED";

    private final MeetingActionCandidateRepository candidateRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final PageRepository pageRepository;
    private final ProjectRepository projectRepository;
    private final TaskRepository taskRepository;
    private final MeetingActionCandidateService candidateService;
    private final MeetingActionMaterializationService materializationService;
    private final AccessManager accessManager;

    public MeetingActionDecisionService(
            MeetingActionCandidateRepository candidateRepository,
            LiveKitRecordingRepository recordingRepository,
            PageRepository pageRepository,
            ProjectRepository projectRepository,
            TaskRepository taskRepository,
            MeetingActionCandidateService candidateService,
            MeetingActionMaterializationService materializationService,
            AccessManager accessManager
    ) {
        this.candidateRepository = candidateRepository;
        this.recordingRepository = recordingRepository;
        this.pageRepository = pageRepository;
        this.projectRepository = projectRepository;
        this.taskRepository = taskRepository;
        this.candidateService = candidateService;
        this.materializationService = materializationService;
        this.accessManager = accessManager;
    }

    @Transactional
    public DecisionResult decide(UUID pageId, UUID candidateId, UUID userId, DecisionRequest request) {
        String decision = requireDecision(request);
        MeetingActionCandidate candidate = candidateRepository.findById(candidateId)
                .orElseThrow(() -> new IllegalArgumentException("Meeting action candidate not found"));
        LiveKitRecording recording = requirePageOwnsCandidate(pageId, candidate);

        if (REJECT.equals(decision)) {
            // Rejecting goes through updateOwned, which also enforces edit permission on the
            // meeting.
            try {
                candidateService.updateOwned(candidateId, userId, decisionUpdate(REJECTED));
            } catch (IllegalStateException alreadyATask) {
                // candidateService.updateOwned refuses candidates that already
                // have a task; report that task instead.
                if (candidate.getResultingTaskId() == null) throw alreadyATask;
                throw new AlreadyMaterializedException(candidate.getResultingTaskId(),
                        taskUrlOf(candidate.getResultingTaskId()));
            }
            return new DecisionResult(REJECT, null, null);
        }

        // A candidate that already has a task keeps it: a repeated accept
        // reports the existing task instead of creating a second one.
        if (candidate.getResultingTaskId() != null) {
            MeetingActionMaterializationService.MaterializationResult existing =
                    materializationService.materializeOwned(candidateId, userId, NO_DESTINATION_NEEDED);
            return new DecisionResult(ACCEPT, existing.taskId(), taskUrlOf(existing.taskId()));
        }

        // Resolved before the decision is written, so a missing destination throws
        // DestinationRequiredException with the candidate still PENDING.
        Destination destination = resolveDestination(request, recording, userId);

        // Record the decision first, then create the task, both through the
        // existing services so their rules apply here as well.
        candidateService.updateOwned(candidateId, userId, decisionUpdate(CONFIRMED));
        MeetingActionMaterializationService.MaterializationResult created =
                materializationService.materializeOwned(candidateId, userId, destination.toRequest(request));
        // The link is built from the resolved project id, with no task lookup as in taskUrlOf.
        return new DecisionResult(ACCEPT, created.taskId(),
                MeetingActionTaskLink.of(destination.projectId(), created.taskId()));
    }

    /** An update that changes only the stored user decision. */
    private static MeetingActionCandidateService.CandidateUpdate decisionUpdate(String stored) {
        return new MeetingActionCandidateService.CandidateUpdate(null, null, null, stored);
    }

    /**
     * A missing request or decision counts as blank and is rejected; " accept " passes as ACCEPT.
     */
    private static String requireDecision(DecisionRequest request) {
        String raw = request == null ? null : request.decision();
        String decision = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        if (!ACCEPT.equals(decision) && !REJECT.equals(decision)) {
            throw new IllegalArgumentException("decision must be ACCEPT or REJECT");
        }
        return decision;
    }

    /**
     * The candidate must belong to THIS page's meeting before anything else is
     * done with it.
     */
    private LiveKitRecording requirePageOwnsCandidate(UUID pageId, MeetingActionCandidate candidate) {
        LiveKitRecording recording = recordingRepository.findById(candidate.getRecordingId())
                .orElseThrow(() -> new IllegalArgumentException("Meeting recording not found"));
        // A mismatch is reported as a bad argument, not as an access error. A null page id never
        // matches.
        if (pageId != null && pageId.equals(recording.getSummaryPageId())) return recording;
        throw new IllegalArgumentException("This candidate does not belong to this meeting page");
    }

    /**
     * Null when the task no longer exists, and DecisionResult then leaves it out of its JSON.
     */
    private String taskUrlOf(UUID taskId) {
        return taskRepository.findById(taskId)
                .map(ProjectTask::getProjectId)
                .map(projectId -> MeetingActionTaskLink.of(projectId, taskId))
                .orElse(null);
    }

    /**
     * Picks where the task goes:
     *
     * - projectId given: used as-is; the parent defaults to the project itself;
     * - no projectId: the meeting's recorded action project wins if the user
     *   can edit it; otherwise the editable project inside the meeting's
     *   workspace is used if it is the only one;
     * - zero or several choices: a DestinationRequiredException carrying the
     *   choices.
     */
    private Destination resolveDestination(DecisionRequest request, LiveKitRecording recording, UUID userId) {
        if (request != null && request.projectId() != null) {
            // parentType counts only together with parentId. Project P with parent T and no
            // parentType gives (P, T, PROJECT). A parentType alone gives (P, P, PROJECT).
            ParentType parentType = request.parentType() != null && request.parentId() != null
                    ? request.parentType() : ParentType.PROJECT;
            UUID parentId = request.parentId() != null ? request.parentId() : request.projectId();
            return new Destination(request.projectId(), parentId, parentType);
        }

        UUID designated = recording.getActionProjectId();
        // A designated project the user cannot edit is passed over silently, not reported.
        if (designated != null && canEdit(userId, designated)) {
            return new Destination(designated, designated, ParentType.PROJECT);
        }

        List<Project> choices = editableProjectsInMeetingTree(recording, userId);
        if (choices.size() == 1) {
            UUID only = choices.get(0).getId();
            return new Destination(only, only, ParentType.PROJECT);
        }
        // The workspace id may be null. Choices are empty when the summary page or its root is
        // missing.
        throw new DestinationRequiredException(recording.getWorkspaceId(), choices);
    }

    /** Editable projects under the root of the meeting's summary page. */
    private List<Project> editableProjectsInMeetingTree(LiveKitRecording recording, UUID userId) {
        UUID pageId = recording.getSummaryPageId();
        UUID rootId = pageId == null ? null
                : pageRepository.findById(pageId).map(WorkspaceItem::getRootId).orElse(null);
        if (rootId == null) return List.of();
        return projectRepository.findByRootIdAndDeletedFalse(rootId).stream()
                .filter(project -> canEdit(userId, project.getId()))
                .toList();
    }

    /**
     * A null user or item means no permission.
     */
    private boolean canEdit(UUID userId, UUID itemId) {
        return userId != null && itemId != null
                && accessManager.hasPermission(userId.toString(), itemId, AccessRight.EDIT);
    }

    public record DecisionRequest(
            String decision,
            UUID projectId,
            UUID parentId,
            ParentType parentType,
            UUID sprintId,
            UUID performerId,
            Date dueDate,
            String deviceId
    ) {}

    /**
     * Null fields are left out of the JSON, so a rejection serializes as its decision alone.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record DecisionResult(String decision, UUID taskId, String taskUrl) {}

    /** Accepting a candidate that already has a task needs no destination. */
    private static final MeetingActionMaterializationService.MaterializationRequest NO_DESTINATION_NEEDED =
            new MeetingActionMaterializationService.MaterializationRequest(null, null, null, null, null, null, null);

    private record Destination(UUID projectId, UUID parentId, ParentType parentType) {
        MeetingActionMaterializationService.MaterializationRequest toRequest(DecisionRequest request) {
            return new MeetingActionMaterializationService.MaterializationRequest(
                    projectId, parentId, parentType,
                    request == null ? null : request.sprintId(),
                    request == null ? null : request.performerId(),
                    request == null ? null : request.dueDate(),
                    request == null ? null : request.deviceId());
        }
    }

    /**
     * Thrown when a candidate that already has a task is rejected; carries
     * that task so the caller can point to it.
     */
    public static class AlreadyMaterializedException extends IllegalStateException {
        private final UUID taskId;
        private final String taskUrl;

        AlreadyMaterializedException(UUID taskId, String taskUrl) {
            super("This commitment is already a task. Close or delete the task itself; "
                    + "rejecting it here would not.");
            this.taskId = taskId;
            this.taskUrl = taskUrl;
        }

        public UUID getTaskId() { return taskId; }
        public String getTaskUrl() { return taskUrl; }
    }

    /**
     * Raised for zero or several candidate projects. The message depends on which case applies,
     * and each choice is reduced to its id and name.
     */
    public static class DestinationRequiredException extends RuntimeException {
        private final UUID workspaceId;
        private final List<ProjectChoice> choices;

        DestinationRequiredException(UUID workspaceId, List<Project> choices) {
            super(choices.isEmpty()
                    ? "This meeting is not in a workspace with a project you can write to. "
                        + "Name a projectId to file the task in."
                    : "Several projects could hold this task. Name a projectId to choose one.");
            this.workspaceId = workspaceId;
            this.choices = choices.stream()
                    .map(p -> new ProjectChoice(p.getId(), p.getName()))
                    .toList();
        }

        public UUID getWorkspaceId() { return workspaceId; }
        public List<ProjectChoice> getChoices() { return choices; }

        public record ProjectChoice(UUID id, String name) {}
    }
}
