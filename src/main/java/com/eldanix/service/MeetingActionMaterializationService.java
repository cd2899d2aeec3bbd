/*
 * Turns a meeting action candidate into a project task, all in one transaction. materializeOwned
 * locks the candidate row and checks that the caller may edit the meeting. If the candidate
 * already has a task, it returns that task. Otherwise it checks the candidate's state, the
 * performer and the destination, builds a CreateTaskSimpleRequest and creates the item through
 * EntityManager. It then gives the creator an owner role and a private EDIT permission, sends a
 * change notification and finally writes the new task id back onto the candidate, so a repeated
 * call returns that id.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.LiveKitParticipantEvent;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingActionCandidate;
import com.eldanix.model.ParentType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.RoleType;
import com.eldanix.payload.TaskDate;
import com.eldanix.payload.request.CreateTaskSimpleRequest;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.LiveKitParticipantEventRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingActionCandidateRepository;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MeetingActionMaterializationService {
    private final MeetingActionCandidateRepository candidateRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final ProjectTaskService projectTaskService;
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final MeetingTaskListService taskListService;
    /**
     * Optional dependency. When no participant event repository is present, attendance cannot be
     * checked, so any performer other than the meeting's starter is rejected.
     */
    @Autowired(required = false)
    private LiveKitParticipantEventRepository participantEvents;

    public MeetingActionMaterializationService(
            MeetingActionCandidateRepository candidateRepository,
            LiveKitRecordingRepository recordingRepository,
            ProjectTaskService projectTaskService,
            EntityManager entityManager,
            AccessManager accessManager,
            MeetingTaskListService taskListService
    ) {
        this.candidateRepository = candidateRepository;
        this.recordingRepository = recordingRepository;
        this.projectTaskService = projectTaskService;
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.taskListService = taskListService;
    }

    @Transactional
    public MaterializationResult materializeOwned(UUID candidateId, UUID userId, MaterializationRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Materialization request is required");
        }
        // Lock the candidate row so only one transaction may set its
        // resultingTaskId; a concurrent caller sees the winner's task below.
        MeetingActionCandidate candidate = candidateRepository.findByIdForUpdate(candidateId)
                .orElseThrow(() -> new IllegalArgumentException("Meeting action candidate not found"));
        // The permission check runs before the early return for an existing task, so an existing
        // task id is only handed to users who may edit the meeting.
        LiveKitRecording recording = requireCanEditMeeting(candidate, userId);
        // Idempotency: a task already created for this candidate is returned
        // instead of creating a second one.
        if (candidate.getResultingTaskId() != null) {
            return new MaterializationResult(candidate.getResultingTaskId(), false);
        }
        // Both must match exactly. A null validation status or user decision fails the check, as
        // does any other value.
        if (!"VALIDATED".equals(candidate.getValidationStatus())
                || !"CONFIRMED".equals(candidate.getUserDecision())) {
            throw new IllegalStateException("Only a validated, confirmed candidate can become a task");
        }
        // These checks run only for a new task and throw before anything is written.
        requirePerformerWasInMeeting(recording, request.performerId());
        validateDestination(request, userId);
        // The string returned by ensureDeviceId must be in UUID form, or UUID.fromString throws
        // IllegalArgumentException and the transaction fails.
        UUID deviceId = UUID.fromString(projectTaskService.ensureDeviceId(request.deviceId()));

        CreateTaskSimpleRequest taskRequest = new CreateTaskSimpleRequest();
        taskRequest.setTitle(candidate.getText());
        taskRequest.setProjectId(request.projectId());
        taskRequest.setParentId(request.parentId());
        taskRequest.setParentType(request.parentType());
        taskRequest.setTopParentId(request.projectId());
        // With a SPRINT parent, the parent itself is the sprint. For PROJECT or PROJECTTASK
        // parents, the request's sprintId is used, which may be null.
        taskRequest.setSprintId(request.parentType() == ParentType.SPRINT
                ? request.parentId() : request.sprintId());
        // Project-level meeting actions without an explicit sprint go into the
        // project's meeting task list, which then becomes the task's parent.
        if (request.parentType() == ParentType.PROJECT && request.sprintId() == null) {
            // listFor may return null. The task then stays directly under the project with a null
            // sprint.
            UUID listId = taskListService.listFor(request.projectId(), userId, deviceId);
            if (listId != null) {
                taskRequest.setParentId(listId);
                taskRequest.setParentType(ParentType.SPRINT);
                taskRequest.setSprintId(listId);
            }
        }
        taskRequest.setPerformerId(request.performerId());
        // The date chosen in the request wins over the candidate's proposed date.
        taskRequest.setDueDate(resolveDueDate(request.dueDate(), candidate.getProposedDueDate()));
        ProjectTask task = projectTaskService.buildTaskFromRequest(taskRequest, userId, deviceId);
        // A parent other than the requested one must also be editable by the
        // creator, since the task inherits its roles and access.
        if (task.getParentId() != null && !task.getParentId().equals(request.parentId())) {
            requireEditable(task.getParentId(), userId);
        }
        // The creator's explicit role and permission are added after the save, and the rest comes
        // from the parent through these inherit flags.
        task.setInheritRoles(true);
        task.setInheritAccess(true);
        // Provenance: the source recording, the candidate and its evidence
        // quote are stored on the task itself.
        task.setMeetingRecordingId(candidate.getRecordingId());
        task.setMeetingCandidateId(candidate.getId());
        task.setMeetingEvidenceQuote(firstQuoteOf(candidate));
        ProjectTask saved;
        try {
            // The checked IOException is wrapped as an unchecked exception, which makes Spring's
            // default rule roll back the transaction. The candidate then stays unlinked.
            saved = entityManager.createWorkspaceItem(task, userId, deviceId);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create task from meeting action candidate", e);
        }
        // These calls need the id that only the saved item has, so they must follow
        // createWorkspaceItem.
        accessManager.createRole(saved.getId(), userId, null, RoleType.mO, deviceId);
        accessManager.createPermission(saved.getId(), userId, null, AccessRight.EDIT,
                AccessType.PRIVATE, List.of(AccessMethod.NONE), deviceId);
        // Notify subscribers about the newly created task.
        entityManager.notifyAboutWorkspaceItemChange(saved.getId(), saved.getClass().getSimpleName(),
                "create", saved.getName(), saved.getRootId(), userId);
        // Linking is the last step, so a failure anywhere earlier leaves the candidate without a
        // resultingTaskId and the call can be repeated.
        candidate.setResultingTaskId(saved.getId());
        candidate.setUpdatedAt(new Date());
        candidateRepository.save(candidate);
        return new MaterializationResult(saved.getId(), true);
    }

    private LiveKitRecording requireCanEditMeeting(MeetingActionCandidate candidate, UUID userId) {
        // A candidate whose recording is gone fails with IllegalArgumentException, not
        // SecurityException.
        LiveKitRecording recording = recordingRepository.findById(candidate.getRecordingId())
                .orElseThrow(() -> new IllegalArgumentException("Meeting recording not found"));
        // The null check on userId must come first, because canEditMeeting calls userId.equals.
        if (userId == null || !canEditMeeting(recording, userId)) {
            throw new SecurityException("No permission to change this meeting");
        }
        return recording;
    }

    private void requirePerformerWasInMeeting(LiveKitRecording recording, UUID performerId) {
        // A null performer means the task gets no performer, so there is nothing to verify. The
        // user who started the recording is always accepted.
        if (performerId == null || performerId.equals(recording.getStartedBy())) {
            return;
        }
        // The performer must have attended the call during the recording.
        // Without participant events attendance cannot be verified, so the
        // performer is rejected.
        if (participantEvents != null && recording.getRoomId() != null) {
            // The attendance window opens at the recording start, or at its creation time when no
            // start was stored, and closes at getEndedAt.
            Date from = recording.getStartedAt() != null
                    ? recording.getStartedAt() : recording.getCreatedAt();
            // Events for the whole room are loaded and passed to MeetingCallAttendees with the
            // window. The performer must be among the user ids it returns.
            boolean attended = MeetingCallAttendees.during(
                            participantEvents.findByRoomIdOrderByCreatedAtDesc(recording.getRoomId()),
                            from, recording.getEndedAt(),
                            LiveKitParticipantEvent::getUserId)
                    .contains(performerId);
            if (!attended) {
                throw new SecurityException("Task performer was not a meeting participant");
            }
            return;
        }
        throw new SecurityException("Task performer was not a meeting participant");
    }

    /**
     * Edit rights come either from starting the recording or from EDIT on its summary page. With
     * no summary page, only the starter may edit.
     */
    private boolean canEditMeeting(LiveKitRecording recording, UUID userId) {
        if (userId.equals(recording.getStartedBy())) {
            return true;
        }
        UUID pageId = recording.getSummaryPageId();
        return pageId != null && accessManager.hasPermission(userId.toString(), pageId, AccessRight.EDIT);
    }

    private void validateDestination(MaterializationRequest request, UUID userId) {
        // Each of the three ids is required even for a PROJECT parent, where parentId and
        // projectId may name the same item.
        if (request.projectId() == null || request.parentId() == null || request.parentType() == null) {
            throw new IllegalArgumentException("Project, parent and parent type are required");
        }
        if (request.parentType() != ParentType.PROJECT
                && request.parentType() != ParentType.SPRINT
                && request.parentType() != ParentType.PROJECTTASK) {
            throw new IllegalArgumentException("Unsupported task parent type");
        }
        // Only the requested parent is checked here. A parent later swapped in by the meeting task
        // list is checked after the task is built.
        requireEditable(request.parentId(), userId);
    }

    private void requireEditable(UUID parentId, UUID userId) {
        // The user id is passed to hasPermission as a string, so userId must not be null here.
        // materializeOwned ensures this through requireCanEditMeeting.
        if (!accessManager.hasPermission(userId.toString(), parentId, AccessRight.EDIT)) {
            throw new SecurityException("Task destination is not editable");
        }
    }

    /**
     * Example: with no requested date and a proposal in ISO yyyy-MM-dd form, the result is a day
     * date at midnight UTC of that day. An unparsable proposal returns null. With any requested
     * date, or with no usable proposal, the result is TaskDate.stored(requested, null) and the
     * proposal is ignored.
     */
    private static TaskDate resolveDueDate(Date requested, String proposed) {
        if (requested == null && proposed != null && !proposed.isBlank()) {
            try {
                return TaskDate.day(Date.from(LocalDate.parse(proposed)
                        .atStartOfDay().toInstant(ZoneOffset.UTC)));
            } catch (DateTimeParseException ignored) {
                return null;
            }
        }
        return TaskDate.stored(requested, null);
    }

    /** The first entry's quote from the candidate's serialized evidence JSON.
     *  Best-effort: unreadable evidence yields null instead of failing. */
    private static String firstQuoteOf(MeetingActionCandidate candidate) {
        String raw = candidate.getEvidenceJson();
        if (raw == null || raw.isBlank()) return null;
        try {
            JsonNode parsed = new ObjectMapper().readTree(raw);
            // Only an array root is read. An object root or an empty array yields null, just as a
            // missing quote field does.
            JsonNode first = parsed.isArray() && !parsed.isEmpty() ? parsed.get(0) : null;
            if (first == null) return null;
            JsonNode quote = first.get("quote");
            String value = quote == null ? null : quote.asText(null);
            // A quote that is blank counts as no quote, so the task never stores an empty evidence
            // string.
            return value != null && !value.isBlank() ? value : null;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /**
     * The destination and task settings supplied by the caller. projectId, parentId and parentType
     * are required, while sprintId, performerId and dueDate may be null. deviceId goes through
     * ensureDeviceId before use.
     */
    public record MaterializationRequest(
            UUID projectId,
            UUID parentId,
            ParentType parentType,
            UUID sprintId,
            UUID performerId,
            Date dueDate,
            String deviceId
    ) {
    }

    /** Outcome of materialization, so callers can tell a freshly created
     *  task apart from one returned from an earlier call. */
    public record MaterializationResult(UUID taskId, boolean created) {
    }
}
