/*
 * Serves the REST endpoints for project tasks under /v1/project/task. It handles create, lookup by
 * id or display key, the activity feed, single and bulk update and delete, per-user calendar
 * reminders, and paged or filtered listing. Most endpoints take the caller from the security
 * principal and check VIEW or EDIT through can(), which picks the fast or the regular
 * AccessManager check by parent type and feature flag; create, update and delete endpoints also
 * resolve an optional deviceId into a UUID. Updates follow a fixed order: load, snapshot,
 * permission, date-range check, apply, persist with a field diff, then side effects such as
 * subtask activity events, milestone recalculation, attention facts and mention notifications.
 * Failures in the last three are logged or swallowed, and errors map to ApiErrorResponse bodies
 * with codes such as ERR403, ERR_TASK_NOT_FOUND, ERR_VALIDATION and ERR4003.
 */
package com.eldanix.controller;

import com.eldanix.attention.service.AttentionFactUpsertService;
import com.eldanix.audit.AuditService;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.ProjectTaskDTO;
import com.eldanix.dto.calendar.TaskCalendarReminderPatchRequest;
import com.eldanix.dto.calendar.TaskCalendarReminderResponse;
import com.eldanix.log.LoggingService;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Change;
import com.eldanix.model.NotificationType;
import com.eldanix.model.ParentType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.RoleType;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.TaskDate;
import com.eldanix.payload.request.CreateTaskSimpleRequest;
import com.eldanix.payload.request.TaskListRequest;
import com.eldanix.payload.request.UpdateProjectTaskRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.ProjectTaskResponse;
import com.eldanix.payload.response.TaskKeyLookupResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.DateRangeReading;
import com.eldanix.service.MilestoneService;
import com.eldanix.service.ProjectTaskService;
import com.eldanix.service.TaskActivityEventService;
import com.eldanix.service.TaskActivityService;
import com.eldanix.service.TaskCalendarReminderService;
import com.eldanix.service.TaskKeyLookupService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The core collaborators arrive through the constructor, while the notification-related services
 * are field-injected. Three feature flags switch permission checks to the fast path per parent
 * type, and each defaults to false when its property is absent.
 */
@RestController
@RequestMapping("/v1/project/task")
@Tag(name = "ProjectTasks", description = "Endpoints for project task management")
public class ProjectTaskController {

    /**
     * Sends MENTION_IN_TASK notifications from create, update and bulk update, and receives
     * notificationSseService_notif as an argument on each of those calls.
     */
    @Autowired
    private com.eldanix.service.NotificationService notificationService_notif;

    @Autowired
    private com.eldanix.service.NotificationSseService notificationSseService_notif;

    @Autowired
    private com.eldanix.service.MentionProcessorService mentionProcessorService;

    /**
     * Plain-text body returned by deleteTask on success, so that endpoint answers with a string
     * rather than an ApiErrorResponse or a JSON object.
     */
    private static final String MSG_TASK_DELETED = "Task deleted successfully";

    private final EntityManager entityManager;

    private final AccessManager accessManager;

    private final LoggingService loggingService;

    private final ProjectTaskService projectTaskService;

    private final DtoMapper dtoMapper;

    private final AuditService auditService;

    private final DeviceIdResolver deviceIdResolver;

    private final AttentionFactUpsertService attentionFactUpsertService;

    private final TaskCalendarReminderService taskCalendarReminderService;

    private final TaskActivityService taskActivityService;

    private final TaskActivityEventService taskActivityEventService;

    private final MilestoneService milestoneService;

    private final TaskKeyLookupService taskKeyLookupService;

    /**
     * When true, can() uses hasPermissionFast for items detected as PROJECT; the sprint and task
     * flags below do the same for SPRINT and PROJECTTASK items.
     */
    @Value("${features.fast-permissions.projects:false}")
    private boolean fastProjectsEnabled;

    @Value("${features.fast-permissions.sprints:false}")
    private boolean fastSprintsEnabled;

    @Value("${features.fast-permissions.tasks:false}")
    private boolean fastTasksEnabled;

    public ProjectTaskController(EntityManager entityManager,
            AccessManager accessManager,
            LoggingService loggingService,
            ProjectTaskService projectTaskService,
            DtoMapper dtoMapper,
            AuditService auditService,
            DeviceIdResolver deviceIdResolver,
            AttentionFactUpsertService attentionFactUpsertService,
            TaskCalendarReminderService taskCalendarReminderService,
            TaskActivityService taskActivityService,
            TaskActivityEventService taskActivityEventService,
            MilestoneService milestoneService,
            TaskKeyLookupService taskKeyLookupService) {
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.loggingService = loggingService;
        this.projectTaskService = projectTaskService;
        this.dtoMapper = dtoMapper;
        this.auditService = auditService;
        this.deviceIdResolver = deviceIdResolver;
        this.attentionFactUpsertService = attentionFactUpsertService;
        this.taskCalendarReminderService = taskCalendarReminderService;
        this.taskActivityService = taskActivityService;
        this.taskActivityEventService = taskActivityEventService;
        this.milestoneService = milestoneService;
        this.taskKeyLookupService = taskKeyLookupService;
    }

    /**
     * Builds the notification params holding the task's display key, which is the project key
     * joined to the task sequence with a hyphen: key ABC and sequence 42 give taskKey ABC-42. It
     * returns null when the task, project id, sequence, project or project key is missing, and
     * also on any exception, including a failed cast when the found item is not a Project. Callers
     * then pass null params instead of failing the request.
     */
    private Map<String, String> buildTaskMentionParams(ProjectTask task) {
        try {
            if (task == null || task.getProjectId() == null || task.getSequence() == null)
                return null;
            var projOpt = entityManager.findWorkspaceItemById(task.getProjectId(),
                    com.eldanix.model.ParentType.PROJECT);
            if (projOpt.isEmpty())
                return null;
            com.eldanix.model.Project proj = (com.eldanix.model.Project) projOpt.get();
            if (proj.getKey() == null)
                return null;
            return java.util.Map.of("taskKey", proj.getKey() + "-" + task.getSequence());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Chooses between the fast and the regular permission check by the item's detected parent type
     * and the matching flag. With only fastTasksEnabled set, a PROJECTTASK id goes to
     * hasPermissionFast, while a PROJECT, a SPRINT or any other type goes to hasPermission.
     */
    private boolean can(String userId, UUID itemId, AccessRight right) {
        ParentType pt = entityManager.detectParentType(itemId);
        boolean useFast = (fastProjectsEnabled && pt == ParentType.PROJECT)
                || (fastSprintsEnabled && pt == ParentType.SPRINT)
                || (fastTasksEnabled && pt == ParentType.PROJECTTASK);
        return useFast
                ? accessManager.hasPermissionFast(userId, itemId, right)
                : accessManager.hasPermission(userId, itemId, right);
    }

    /**
     * Turns the optional deviceId query value into a string via DeviceIdResolver. Every caller
     * then parses the result with UUID.fromString, which throws IllegalArgumentException for a
     * non-UUID value. The endpoint's own catch decides whether that becomes a 400 or a 500.
     */
    private String ensureDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolveToString(deviceIdCandidate);
    }

    // Отказывает в создании задачи, если у пользователя нет EDIT на родительском элементе.
    // При null parentId или userId проверка пропускается.
    @PreAuthorize("isAuthenticated()")
    private ResponseEntity<Object> refuseIfNotAllowedIn(UUID parentId, UUID userId) {
        if (parentId == null || userId == null) {
            return null;
        }
        // Always uses the regular hasPermission rather than can(), so the fast-permission flags
        // never affect task creation. A null return means the caller may proceed; a non-null
        // return is the 403 response to send back.
        if (accessManager.hasPermission(userId.toString(), parentId, AccessRight.EDIT)) {
            return null;
        }
        loggingService.logInfo("Refused task creation in " + parentId + " for user " + userId + ": no EDIT");
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new com.eldanix.payload.response.ApiErrorResponse(false, "No permission", "ERR_NO_PERMISSION"));
    }

    /**
     * Creates a task in one transaction: it validates the date range, builds the entity, refuses
     * creation without EDIT on the parent, and persists it. After that it runs the follow-ups that
     * need the new id: reminder, attention fact, mention links, default access and the change
     * broadcast. It returns 200 with the full task response built for the creator.
     */
    @PostMapping
    @Operation(summary = "Create a new ProjectTask")
    @Transactional
    public ResponseEntity<Object> saveTask(
            @RequestBody CreateTaskSimpleRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // The resolved value overwrites deviceId, so assignDefaultAccess below parses the same
            // string as deviceUUID.
            deviceId = ensureDeviceId(deviceId);
            UUID deviceUUID = UUID.fromString(deviceId);
            UUID userId = currentUser.getId();

            // Checks only the request's own start and due dates, since a new task has no stored
            // dates to merge with. A non-null result is the message sent back as a 400 with
            // ERR_VALIDATION.
            String invertedRange = DateRangeReading.violation(
                    "startDate", request.getStartDate(),
                    "dueDate", request.getDueDate());
            if (invertedRange != null) {
                return invalid(invertedRange);
            }

            ProjectTask task = projectTaskService.buildTaskFromRequest(request, userId, deviceUUID);

            // Новая задача наследует роли и доступ; создание разрешено только при EDIT на родителе.
            task.setInheritRoles(true);
            task.setInheritAccess(true);
            // The parent is read from the entity that buildTaskFromRequest produced. A task with
            // no parent skips the check entirely, as refuseIfNotAllowedIn returns null for a null
            // parentId.
            ResponseEntity<Object> refusal = refuseIfNotAllowedIn(task.getParentId(), userId);
            if (refusal != null) {
                return refusal;
            }

            ProjectTask savedTask = entityManager.createWorkspaceItem(task, userId, deviceUUID);

            // A subtask records a subtask-added event in its parent's activity; a top-level task
            // records nothing here.
            if (savedTask.getParentId() != null) {
                taskActivityEventService.logSubtaskAdded(savedTask.getParentId(), savedTask, userId, deviceUUID);
            }

            // Reminder policy применяется после createWorkspaceItem, когда у задачи уже есть id.
            if (request.getCalendarReminder() != null) {
                taskCalendarReminderService.applyReminderPatch(userId, savedTask.getId(), request.getCalendarReminder());
            }

            // Attention fact для назначенного исполнителя (если это не сам создатель).
            // Ошибки игнорируются и не ломают сохранение.
            try {
                // No attention fact is opened when the task is unassigned or the creator assigned
                // it to themselves.
                if (savedTask.getPerformerId() != null && !savedTask.getPerformerId().equals(userId)) {
                    attentionFactUpsertService.upsertAssigned(
                            savedTask.getPerformerId(),
                            com.eldanix.model.ParentType.PROJECTTASK,
                            savedTask.getId(),
                            userId,
                            savedTask.getTitle());
                }
            } catch (Exception ignored) { /* swallow */
            }

            // ВАЖНО: notify упомянутых получателей (MENTION_IN_TASK)
            // по явному списку `request.getMentions()`. Контроллер НЕ сканирует описание.
            if (request.getMentions() != null) {
                // The params are built once per request and shared by every mention; they may be
                // null when the key cannot be formed.
                java.util.Map<String, String> mentionParams = buildTaskMentionParams(savedTask);
                for (com.eldanix.payload.request.MentionRef m : request.getMentions()) {
                    // Skips null entries, entries without a user id, and self-mentions. Duplicate
                    // user ids are not merged, so each occurrence triggers its own notifyMention
                    // call.
                    if (m == null || m.getUserId() == null || m.getUserId().equals(userId))
                        continue;
                    try {
                        // The link has the form /projects/{projectId}/issues/{taskId}, plus a
                        // fragment made from the anchor UUID with its hyphens removed: anchor
                        // 123e4567-e89b-12d3-a456-426614174000 becomes
                        // #123e4567e89b12d3a456426614174000. A failure for one recipient is
                        // swallowed, so the remaining mentions are still sent.
                        String link = "/projects/" + savedTask.getProjectId() + "/issues/" + savedTask.getId();
                        if (m.getAnchorId() != null)
                            link += "#" + m.getAnchorId().toString().replace("-", "");
                        notificationService_notif.notifyMention(
                                m.getUserId(), userId, savedTask.getRootId(),
                                NotificationType.MENTION_IN_TASK,
                                savedTask.getId(), savedTask.getTitle(),
                                link,
                                notificationSseService_notif,
                                mentionParams);
                    } catch (Exception ignored) {
                    }
                }
            }

            // Gives the creator the OWNER role and a private EDIT permission on the new item. An
            // exception here reaches the generic catch below, which marks the transaction
            // rollback-only, so the created task is not committed.
            assignDefaultAccess(savedTask, userId, deviceId);
            // Broadcasts a create change and uses the entity's simple class name as the item type.
            entityManager.notifyAboutWorkspaceItemChange(
                    savedTask.getId(),
                    savedTask.getClass().getSimpleName(),
                    "create",
                    savedTask.getName(),
                    savedTask.getRootId(),
                    userId);
            loggingService.logInfo("Task created with ID " + savedTask.getId());
            return ResponseEntity.ok(projectTaskService.buildTaskResponse(savedTask, userId));
        } catch (IllegalArgumentException iae) {
            loggingService.logException(iae);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, iae.getMessage(), "ERR4003"));
        } catch (Exception e) {
            loggingService.logException(e);
            // Because the exception is caught here, the method returns normally, and Spring would
            // otherwise commit. Marking the current transaction rollback-only discards the partial
            // creation before the 500 goes out.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return internalServerError("Error while saving task: " + e.getMessage(), "ERR_TASK_SAVE");
        }
    }

    /**
     * Resolves a display key inside a workspace to the task's id, project id and key. Without VIEW
     * on the workspace the answer is 404, the same as for an unknown key, so the two cases cannot
     * be told apart. VIEW on the workspace but not on the task gives 403.
     */
    @GetMapping("/by-key")
    @Operation(summary = "Resolve a ProjectTask by its display key inside a workspace")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public ResponseEntity<Object> getTaskByKey(
            @RequestParam("workspaceId") UUID workspaceId,
            @RequestParam("key") String key,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            String userId = currentUser.getId().toString();
            if (!can(userId, workspaceId, AccessRight.VIEW)) {
                return notFound();
            }
            Optional<ProjectTask> found = taskKeyLookupService.findByWorkspaceAndKey(workspaceId, key);
            if (found.isEmpty()) {
                return notFound();
            }
            ProjectTask task = found.get();
            if (!can(userId, task.getId(), AccessRight.VIEW)) {
                return forbidden("No access");
            }
            return ResponseEntity.ok(new TaskKeyLookupResponse(task.getId(), task.getProjectId(), task.getKey()));
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("An error occurred.", "ERR_TASK_INTERNAL");
        }
    }

    /**
     * Loads the task with its payload and builds the per-user response. It records a view in the
     * audit log only after both steps succeed. A NoSuchElementException from the service maps to
     * 404.
     */
    @GetMapping("/{id}")
    @Operation(summary = "Get ProjectTask by ID")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public ResponseEntity<Object> getTaskById(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            HttpServletRequest request) {
        try {
            UUID userId = currentUser.getId();
            if (!can(userId.toString(), id, AccessRight.VIEW)) {
                return forbidden("No access");
            }
            ProjectTask task = projectTaskService.findTaskWithPayloadOrThrow(id);
            ProjectTaskResponse taskResponse = projectTaskService.buildTaskResponse(task, userId);
            auditService.logView(currentUser.getId(), id, ParentType.PROJECTTASK, null, request);
            return ResponseEntity.ok(taskResponse);
        } catch (java.util.NoSuchElementException nse) {
            return notFound();
        } catch (org.hibernate.LazyInitializationException lie) {
            loggingService.logException(lie);
            try {
                ProjectTask task = projectTaskService.findTaskWithPayloadOrThrow(id);
                return ResponseEntity.ok(new ProjectTaskResponse(task));
            } catch (Exception retryEx) {
                loggingService.logException(retryEx);
                return internalServerError("An error occurred.", "ERR_TASK_INTERNAL");
            }
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("An error occurred.", "ERR_TASK_INTERNAL");
        }
    }

    /**
     * Page, size, filter and sort go to TaskActivityService unchanged; the defaults are page 0,
     * size 50, filter all and sort desc. The VIEW check runs before the task is loaded, so a
     * missing id answers 403 or 404 depending on what the permission check returns for it.
     */
    @GetMapping("/{id}/activity")
    @Operation(summary = "Get combined ProjectTask activity feed")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public ResponseEntity<Object> getTaskActivity(
            @PathVariable UUID id,
            @RequestParam(value = "page", required = false, defaultValue = "0") int page,
            @RequestParam(value = "size", required = false, defaultValue = "50") int size,
            @RequestParam(value = "filter", required = false, defaultValue = "all") String filter,
            @RequestParam(value = "sort", required = false, defaultValue = "desc") String sort,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            UUID userId = currentUser.getId();
            if (!can(userId.toString(), id, AccessRight.VIEW)) {
                return forbidden("No access");
            }
            ProjectTask task = projectTaskService.findTaskWithPayloadOrThrow(id);
            return ResponseEntity.ok(taskActivityService.getActivity(task, page, size, filter, sort));
        } catch (java.util.NoSuchElementException nse) {
            return notFound();
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("An error occurred.", "ERR_TASK_INTERNAL");
        }
    }

    /**
     * Follows the same access and lookup flow as getTaskById, but returns the DtoMapper
     * ProjectTaskDTO instead of the per-user response and writes no audit view.
     */
    @GetMapping("/raw/{id}")
    @Operation(summary = "Get ProjectTask by ID (raw DTO)")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public ResponseEntity<Object> getRawTaskById(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            UUID userId = currentUser.getId();
            if (!can(userId.toString(), id, AccessRight.VIEW)) {
                return forbidden("No access");
            }
            ProjectTask task = projectTaskService.findTaskWithPayloadOrThrow(id);
            ProjectTaskDTO taskResponse = dtoMapper.createProjectTaskDTO(task);
            return ResponseEntity.ok(taskResponse);
        } catch (java.util.NoSuchElementException nse) {
            return notFound();
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("An error occurred.", "ERR_TASK_INTERNAL");
        }
    }

    /**
     * Applies a partial update under EDIT. The reminder patch runs whether or not any task field
     * changed. Performer and mention side effects run after persistence, even when nothing
     * changed, and every path that reaches the end returns 204.
     */
    @PatchMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Update an existing ProjectTask")
    public ResponseEntity<Object> updateTask(
            @PathVariable UUID id,
            @Valid @RequestBody UpdateProjectTaskRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            deviceId = ensureDeviceId(deviceId);
            UUID deviceUUID = UUID.fromString(deviceId);
            UUID userId = currentUser.getId();
            Optional<WorkspaceItem> taskOpt = entityManager.findWorkspaceItemById(id, ParentType.PROJECTTASK);
            if (taskOpt.isEmpty()) {
                return notFound();
            }
            ProjectTask task = (ProjectTask) taskOpt.get();
            // Taken before applyTaskUpdates mutates the entity. A snapshot taken afterwards would
            // equal the entity, and every comparison below would report no change.
            TaskFieldSnapshot before = TaskFieldSnapshot.of(task);
            UUID oldPerformerId = before.performerId();
            UUID oldStatus = before.status();
            UUID oldMilestoneId = before.milestoneId();
            UUID oldParentId = before.parentId();
            if (!can(userId.toString(), task.getId(), AccessRight.EDIT)) {
                return forbidden("Access Denied");
            }
            // Merges the request dates with the stored ones, so a request that sends only dueDate
            // is still checked against the stored startDate.
            String invertedRange = dateRangeViolation(task, request);
            if (invertedRange != null) {
                return invalid(invertedRange);
            }

            // The changed flag reports whether any task field was modified, and it gates
            // persistence, updatedAt, subtask events and milestone recalculation.
            boolean changed = projectTaskService.applyTaskUpdates(task, request);
            // Runs outside the changed branch, so a request that touches only the reminder updates
            // it without writing the task row or updatedAt.
            boolean reminderChanged = taskCalendarReminderService.applyReminderPatch(
                    userId, task.getId(), request.getCalendarReminder());
            UUID newPerformerId = task.getPerformerId();

            if (changed) {
                // Set only on a real field change and before the diff. The diff does not compare
                // updatedAt, so it never appears in the change list.
                task.setUpdatedAt(new Date());
                List<Change> changes = diffTaskFieldChanges(before, task);
                // The diff is empty when only fields outside TaskFieldSnapshot changed; the task
                // is then persisted through the overload that takes no change list.
                if (changes.isEmpty()) {
                    entityManager.updateWorkspaceItem(task, userId, deviceUUID);
                } else {
                    entityManager.updateWorkspaceItem(task, userId, deviceUUID, changes);
                }
                // A move between parents logs a removal on the old parent and an addition on the
                // new one; a move to or from top level logs only the side that exists. For
                // example, old parent P1 with new parent null logs only subtaskRemoved on P1.
                if (!java.util.Objects.equals(oldParentId, task.getParentId())) {
                    if (oldParentId != null) {
                        taskActivityEventService.logSubtaskRemoved(oldParentId, task, userId, deviceUUID);
                    }
                    if (task.getParentId() != null) {
                        taskActivityEventService.logSubtaskAdded(task.getParentId(), task, userId, deviceUUID);
                    }
                }
                // A status change or a milestone move recalculates with both the old and the new
                // milestone id. A failure here is logged, and the update still succeeds.
                if (!java.util.Objects.equals(oldStatus, task.getStatus())
                        || !java.util.Objects.equals(oldMilestoneId, task.getMilestoneId())) {
                    try {
                        milestoneService.recalculateAfterTaskChange(
                                oldMilestoneId, task.getMilestoneId(), userId, deviceUUID);
                    } catch (Exception milestoneFailure) {
                        loggingService.logException(milestoneFailure);
                    }
                }
            }
            // При смене исполнителя: resolve старого assigned fact и upsert нового
            // (если новый исполнитель — не сам редактор). Ошибки игнорируются.
            try {
                // Compares only the single performerId captured before the update, not the
                // performerIds list. On a change it resolves the previous assignee's fact, then
                // opens one for the new assignee unless the editor assigned themselves.
                if (!java.util.Objects.equals(oldPerformerId, newPerformerId)) {
                    if (oldPerformerId != null) {
                        attentionFactUpsertService.resolveAssigned(
                                oldPerformerId,
                                com.eldanix.model.ParentType.PROJECTTASK,
                                task.getId());
                    }
                    if (newPerformerId != null && !newPerformerId.equals(userId)) {
                        attentionFactUpsertService.upsertAssigned(
                                newPerformerId,
                                com.eldanix.model.ParentType.PROJECTTASK,
                                task.getId(),
                                userId,
                                task.getTitle());
                    }
                }

                // Уведомления MENTION_IN_TASK по явному списку request.getMentions(), кроме самого автора.
                if (request.getMentions() != null) {
                    // Mentions are sent on every update that carries a mention list, whether or
                    // not fields changed. Resending the same list therefore notifies the same
                    // users again.
                    java.util.Map<String, String> mentionParams = buildTaskMentionParams(task);
                    for (com.eldanix.payload.request.MentionRef m : request.getMentions()) {
                        if (m == null || m.getUserId() == null || m.getUserId().equals(userId))
                            continue;
                        try {
                            String link = "/projects/" + task.getProjectId() + "/issues/" + task.getId();
                            if (m.getAnchorId() != null)
                                link += "#" + m.getAnchorId().toString().replace("-", "");
                            notificationService_notif.notifyMention(
                                    m.getUserId(), userId, task.getRootId(),
                                    NotificationType.MENTION_IN_TASK,
                                    task.getId(), task.getTitle(),
                                    link,
                                    notificationSseService_notif,
                                    mentionParams);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ignored) { /* defensive: side-effect failures must never fail the update */
            }

            if (!changed && !reminderChanged) {
                return ResponseEntity.noContent().build();
            }
            return ResponseEntity.noContent().build();
        } catch (IllegalArgumentException iae) {
            loggingService.logException(iae);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, iae.getMessage(), "ERR4003"));
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("Error updating task", "ERR_TASK_UPDATE");
        }
    }

    /**
     * Applies one update request to many tasks and reports each one in results with status
     * not_found, forbidden, error, updated or no_change. Per-task failures are caught inside the
     * loop, so later tasks still run, and milestone recalculation waits until every task is
     * processed. The body always carries success true with the updated and noChange counts;
     * not_found, forbidden and error entries count toward neither.
     */
    @PostMapping("/bulk/update")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Bulk update ProjectTasks by IDs")
    public ResponseEntity<Object> bulkUpdateTasks(
            @Valid @RequestBody com.eldanix.payload.request.BulkTaskUpdateRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            // An empty or missing id list is rejected before any device id resolution or task
            // lookup happens.
            if (request == null || request.getTaskIds() == null || request.getTaskIds().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "taskIds is required", "ERR4003"));
            }

            deviceId = ensureDeviceId(deviceId);
            UUID deviceUUID = UUID.fromString(deviceId);
            UUID userId = currentUser.getId();

            // First checks the dates exactly as given; an inverted pair fails the whole batch with
            // a 400. Each task is checked again below against its own stored dates.
            String invertedRange = DateRangeReading.violation(
                    "startDate", request.getStartDate(),
                    "dueDate", request.getDueDate());
            if (invertedRange != null) {
                return invalid(invertedRange);
            }

            // Duplicates collapse while the request order is kept, so a task listed twice is
            // updated and reported once. Null ids are skipped and get no result entry.
            LinkedHashSet<UUID> ids = new LinkedHashSet<>(request.getTaskIds());
            // Collects the milestones whose totals may change, so each is recalculated once after
            // the loop. For example, three tasks moved from M1 to M2 yield {M1, M2}: two
            // recalculations instead of six.
            LinkedHashSet<UUID> touchedMilestones = new LinkedHashSet<>();
            List<Map<String, Object>> results = new ArrayList<>();
            int updated = 0;
            int unchanged = 0;

            for (UUID id : ids) {
                if (id == null)
                    continue;
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("taskId", id);
                try {
                    Optional<WorkspaceItem> taskOpt = entityManager.findWorkspaceItemById(id, ParentType.PROJECTTASK);
                    if (taskOpt.isEmpty()) {
                        r.put("status", "not_found");
                        results.add(r);
                        continue;
                    }
                    ProjectTask task = (ProjectTask) taskOpt.get();
                    TaskFieldSnapshot before = TaskFieldSnapshot.of(task);
                    UUID oldPerformerId = before.performerId();
                    UUID oldBulkStatus = before.status();
                    UUID oldBulkMilestoneId = before.milestoneId();
                    UUID oldBulkParentId = before.parentId();
                    if (!can(userId.toString(), task.getId(), AccessRight.EDIT)) {
                        r.put("status", "forbidden");
                        results.add(r);
                        continue;
                    }
                    // The bulk request is passed where an UpdateProjectTaskRequest is expected, so
                    // the same merge with stored dates applies. A task whose stored start falls
                    // after the new due date gets status error with the violation message and is
                    // skipped.
                    String taskInvertedRange = dateRangeViolation(task, request);
                    if (taskInvertedRange != null) {
                        r.put("status", "error");
                        r.put("error", taskInvertedRange);
                        results.add(r);
                        continue;
                    }

                    boolean changed = projectTaskService.applyTaskUpdates(task, request);
                    boolean reminderChanged = taskCalendarReminderService.applyReminderPatch(
                            userId, task.getId(), request.getCalendarReminder());
                    UUID newPerformerId = task.getPerformerId();
                    if (changed) {
                        task.setUpdatedAt(new Date());
                        List<Change> bulkChanges = diffTaskFieldChanges(before, task);
                        if (bulkChanges.isEmpty()) {
                            entityManager.updateWorkspaceItem(task, userId, deviceUUID);
                        } else {
                            entityManager.updateWorkspaceItem(task, userId, deviceUUID, bulkChanges);
                        }
                        if (!java.util.Objects.equals(oldBulkParentId, task.getParentId())) {
                            if (oldBulkParentId != null) {
                                taskActivityEventService.logSubtaskRemoved(oldBulkParentId, task, userId, deviceUUID);
                            }
                            if (task.getParentId() != null) {
                                taskActivityEventService.logSubtaskAdded(task.getParentId(), task, userId, deviceUUID);
                            }
                        }
                        // Unlike updateTask, this loop only records milestones; both the old and
                        // the new milestone are added when present.
                        if (!java.util.Objects.equals(oldBulkStatus, task.getStatus())
                                || !java.util.Objects.equals(oldBulkMilestoneId, task.getMilestoneId())) {
                            if (oldBulkMilestoneId != null) {
                                touchedMilestones.add(oldBulkMilestoneId);
                            }
                            if (task.getMilestoneId() != null) {
                                touchedMilestones.add(task.getMilestoneId());
                            }
                        }
                        updated++;
                        r.put("status", "updated");
                    } else if (reminderChanged) {
                        updated++;
                        r.put("status", "updated");
                    } else {
                        unchanged++;
                        r.put("status", "no_change");
                    }

                    // Attention facts and MENTION_IN_TASK notifications for this task.
                    try {
                        // Performer and mention side effects run for every task that got this far,
                        // including tasks reported as no_change.
                        if (!java.util.Objects.equals(oldPerformerId, newPerformerId)) {
                            if (oldPerformerId != null) {
                                attentionFactUpsertService.resolveAssigned(
                                        oldPerformerId,
                                        com.eldanix.model.ParentType.PROJECTTASK,
                                        task.getId());
                            }
                            if (newPerformerId != null && !newPerformerId.equals(userId)) {
                                attentionFactUpsertService.upsertAssigned(
                                        newPerformerId,
                                        com.eldanix.model.ParentType.PROJECTTASK,
                                        task.getId(),
                                        userId,
                                        task.getTitle());
                            }
                        }
                        if (request.getMentions() != null) {
                            for (com.eldanix.payload.request.MentionRef m : request.getMentions()) {
                                if (m == null || m.getUserId() == null || m.getUserId().equals(userId))
                                    continue;
                                try {
                                    String link = "/projects/" + task.getProjectId() + "/issues/" + task.getId();
                                    if (m.getAnchorId() != null)
                                        link += "#" + m.getAnchorId().toString().replace("-", "");
                                    // Params are null here, so bulk mention notifications are sent
                                    // without a taskKey.
                                    notificationService_notif.notifyMention(
                                            m.getUserId(), userId, task.getRootId(),
                                            NotificationType.MENTION_IN_TASK,
                                            task.getId(), task.getTitle(),
                                            link,
                                            notificationSseService_notif,
                                            null);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception ignored) { /* side-effect failures are ignored */
                    }
                } catch (Exception e) {
                    loggingService.logException(e);
                    r.put("status", "error");
                    r.put("error", e.getMessage());
                }
                results.add(r);
            }

            // Recalculates each collected milestone once; failures are logged and do not change
            // the response.
            for (UUID milestoneId : touchedMilestones) {
                try {
                    milestoneService.recalculateQuietly(milestoneId, userId, deviceUUID);
                } catch (Exception milestoneFailure) {
                    loggingService.logException(milestoneFailure);
                }
            }

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("success", true);
            body.put("updated", updated);
            body.put("noChange", unchanged);
            body.put("results", results);
            return ResponseEntity.ok(body);
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("Error updating task", "ERR_TASK_UPDATE");
        }
    }

    /**
     * Shared pre-update state for {@link #updateTask} and {@link #bulkUpdateTasks}.
     * Captured before {@code applyTaskUpdates} mutates the entity and diffed
     * against the entity afterwards.
     */
    private record TaskFieldSnapshot(
            UUID performerId, List<String> performerIds, UUID status,
            UUID milestoneId, UUID priority, UUID typeId,
            Date dueDate, Date startDate,
            Long estimated, Long actualResourceHours,
            List<String> tags, UUID parentId,
            String title) {

        /**
         * Copies performerIds and tags into new lists, turning null into an empty list, so later
         * in-place edits of the entity's lists do not leak into the snapshot. The other fields
         * hold the same references the entity returned.
         */
        static TaskFieldSnapshot of(ProjectTask task) {
            return new TaskFieldSnapshot(
                    task.getPerformerId(),
                    task.getPerformerIds() != null ? new ArrayList<>(task.getPerformerIds()) : new ArrayList<>(),
                    task.getStatus(), task.getMilestoneId(), task.getPriority(), task.getTypeId(),
                    task.getDueDate(), task.getStartDate(),
                    task.getEstimated(), task.getActualResourceHours(),
                    task.getTags() != null ? new ArrayList<>(task.getTags()) : new ArrayList<>(),
                    task.getParentId(), task.getTitle());
        }
    }

    /** Per-field diff producing the workflow {@code changes} list. */
    private static List<Change> diffTaskFieldChanges(TaskFieldSnapshot old, ProjectTask task) {
        // Builds Change entries in a fixed order: performer additions, performer removals, then
        // status, milestone, priority, type, due date, start date, estimated, actual hours, tags,
        // parent and title.
        List<Change> changes = new ArrayList<>();
        List<String> newPerformerIds = task.getPerformerIds() != null ? task.getPerformerIds() : List.of();
        // Multi-assignee set-diff; the single performerId is folded into both sets.
        LinkedHashSet<String> oldPerformerSet = new LinkedHashSet<>(old.performerIds());
        // Example: old performerIds [A] with performerId B, and new performerIds [A, C] with
        // performerId null, give old {A, B} and new {A, C}. C is then reported as added (null to
        // C), B as removed (B to null), and A not at all.
        if (old.performerId() != null) oldPerformerSet.add(old.performerId().toString());
        LinkedHashSet<String> newPerformerSet = new LinkedHashSet<>(newPerformerIds);
        if (task.getPerformerId() != null) newPerformerSet.add(task.getPerformerId().toString());
        for (String pid : newPerformerSet) {
            if (pid != null && !pid.isBlank() && !oldPerformerSet.contains(pid)) {
                // Blank strings are skipped. Any other non-UUID string makes UUID.fromString throw
                // IllegalArgumentException, which aborts the whole diff.
                changes.add(new Change("performerId", null, UUID.fromString(pid)));
            }
        }
        for (String pid : oldPerformerSet) {
            if (pid != null && !pid.isBlank() && !newPerformerSet.contains(pid)) {
                changes.add(new Change("performerId", UUID.fromString(pid), null));
            }
        }
        // Scalar fields are compared with Objects.equals, so a change from null to a value, or
        // back, counts. Dates compare through Date.equals, which means by millisecond instant.
        if (!Objects.equals(old.status(), task.getStatus()))
            changes.add(new Change("status", old.status(), task.getStatus()));
        if (!Objects.equals(old.milestoneId(), task.getMilestoneId()))
            changes.add(new Change("milestoneId", old.milestoneId(), task.getMilestoneId()));
        if (!Objects.equals(old.priority(), task.getPriority()))
            changes.add(new Change("priority", old.priority(), task.getPriority()));
        if (!Objects.equals(old.typeId(), task.getTypeId()))
            changes.add(new Change("typeId", old.typeId(), task.getTypeId()));
        if (!Objects.equals(old.dueDate(), task.getDueDate()))
            changes.add(new Change("dueDate", old.dueDate(), task.getDueDate()));
        if (!Objects.equals(old.startDate(), task.getStartDate()))
            changes.add(new Change("startDate", old.startDate(), task.getStartDate()));
        if (!Objects.equals(old.estimated(), task.getEstimated()))
            changes.add(new Change("estimated", old.estimated(), task.getEstimated()));
        if (!Objects.equals(old.actualResourceHours(), task.getActualResourceHours()))
            changes.add(new Change("actualResourceHours", old.actualResourceHours(), task.getActualResourceHours()));
        List<String> newTags = task.getTags() != null ? new ArrayList<>(task.getTags()) : new ArrayList<>();
        // Tags compare as sets, so reordering or duplicating tags is not a change: [x, y] against
        // [y, x, x] reports nothing. When the sets differ, the full old and new lists are recorded
        // rather than only the delta.
        if (!new LinkedHashSet<>(old.tags()).equals(new LinkedHashSet<>(newTags)))
            changes.add(new Change("tags", old.tags(), newTags));
        if (!Objects.equals(old.parentId(), task.getParentId()))
            changes.add(new Change("parentId", old.parentId(), task.getParentId()));
        if (!Objects.equals(old.title(), task.getTitle()))
            changes.add(new Change("title", old.title(), task.getTitle()));
        return changes;
    }

    private static String safeAnchorType(String raw) {
        if (raw == null || raw.isBlank())
            return "block"; // default anchor type
        return raw.trim();
    }

    private static String mentionSnippet(String objectTitle) {
        if (objectTitle == null || objectTitle.isBlank())
            return "Упоминание"; // fallback if task title is empty
        return "Упоминание в «" + objectTitle.trim() + "»";
    }

    /**
     * Returns the caller's own reminder policy for the task. Existence is checked before VIEW, so
     * an unknown id gives 404 and an existing task without access gives 403.
     */
    @GetMapping("/{id}/calendar-reminder")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    @Operation(summary = "Get the current user's calendar reminder policy for a task")
    public ResponseEntity<Object> getTaskCalendarReminder(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            UUID userId = currentUser.getId();

            Optional<WorkspaceItem> taskOpt = entityManager.findWorkspaceItemById(id, ParentType.PROJECTTASK);
            if (taskOpt.isEmpty()) {
                return notFound();
            }

            if (!can(userId.toString(), id, AccessRight.VIEW)) {
                return forbidden("No access");
            }

            TaskCalendarReminderResponse response = taskCalendarReminderService.getReminder(userId, id);
            return ResponseEntity.ok(response);
        } catch (IllegalArgumentException iae) {
            loggingService.logException(iae);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, iae.getMessage(), "ERR4003"));
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("An error occurred.", "ERR_TASK_INTERNAL");
        }
    }

    /**
     * Stores the caller's reminder override under EDIT rather than VIEW. The body is optional, and
     * a missing body reaches patchReminder as null. An IllegalArgumentException from the service
     * becomes a 400 with ERR4003.
     */
    @PatchMapping("/{id}/calendar-reminder")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Patch the current user's calendar reminder override for a task")
    public ResponseEntity<Object> patchTaskCalendarReminder(
            @PathVariable UUID id,
            @RequestBody(required = false) TaskCalendarReminderPatchRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            UUID userId = currentUser.getId();

            Optional<WorkspaceItem> taskOpt = entityManager.findWorkspaceItemById(id, ParentType.PROJECTTASK);
            if (taskOpt.isEmpty()) {
                return notFound();
            }

            if (!can(userId.toString(), id, AccessRight.EDIT)) {
                return forbidden("Access Denied");
            }

            TaskCalendarReminderResponse response = taskCalendarReminderService.patchReminder(userId, id, request);
            return ResponseEntity.ok(response);
        } catch (IllegalArgumentException iae) {
            loggingService.logException(iae);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, iae.getMessage(), "ERR4003"));
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("Error updating task", "ERR_TASK_UPDATE");
        }
    }

    /**
     * Removes only the caller's override for this task and answers 204, whereas deleteTask clears
     * the reminders of all users.
     */
    @DeleteMapping("/{id}/calendar-reminder")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Delete the current user's calendar reminder override for a task")
    public ResponseEntity<Object> deleteTaskCalendarReminder(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            UUID userId = currentUser.getId();

            Optional<WorkspaceItem> taskOpt = entityManager.findWorkspaceItemById(id, ParentType.PROJECTTASK);
            if (taskOpt.isEmpty()) {
                return notFound();
            }

            if (!can(userId.toString(), id, AccessRight.EDIT)) {
                return forbidden("Access Denied");
            }

            taskCalendarReminderService.deleteReminder(userId, id);
            return ResponseEntity.noContent().build();
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("Error updating task", "ERR_TASK_UPDATE");
        }
    }

    /**
     * Deletes a task under EDIT, then clears every user's reminders for it, recalculates the
     * milestone it belonged to, and resolves the performer's assigned fact. Milestone and
     * attention-fact failures are logged or ignored. A failure in deleteWorkspaceItem or
     * deleteAllForTask returns 500 ERR_TASK_DELETE.
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Delete a project task by ID")
    public ResponseEntity<Object> deleteTask(
            @PathVariable UUID id,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            deviceId = ensureDeviceId(deviceId);
            UUID deviceUUID = UUID.fromString(deviceId);
            UUID userId = currentUser.getId();
            Optional<WorkspaceItem> taskOpt = entityManager.findWorkspaceItemById(id, ParentType.PROJECTTASK);
            if (taskOpt.isEmpty()) {
                return notFound();
            }
            ProjectTask task = (ProjectTask) taskOpt.get();
            if (!can(userId.toString(), task.getId(), AccessRight.EDIT)) {
                return forbidden("Access Denied");
            }
            // Captured before the delete call so that the milestone can still be recalculated once
            // the task is gone.
            UUID deletedFromMilestoneId = task.getMilestoneId();
            entityManager.deleteWorkspaceItem(task, userId, deviceUUID);
            taskCalendarReminderService.deleteAllForTask(task.getId());
            if (deletedFromMilestoneId != null) {
                try {
                    milestoneService.recalculateQuietly(deletedFromMilestoneId, userId, deviceUUID);
                } catch (Exception milestoneFailure) {
                    loggingService.logException(milestoneFailure);
                }
            }
            // Закрываем assigned fact бывшего исполнителя удалённой задачи.
            UUID oldPerformerId = task.getPerformerId();
            try {
                if (oldPerformerId != null) {
                    attentionFactUpsertService.resolveAssigned(
                            oldPerformerId,
                            com.eldanix.model.ParentType.PROJECTTASK,
                            task.getId());
                }
            } catch (Exception ignored) { /* swallow */
            }
            loggingService.logInfo("Task deleted: " + id);
            return ResponseEntity.ok(MSG_TASK_DELETED);
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("Error deleting task", "ERR_TASK_DELETE");
        }
    }

    /**
     * Deletes each listed task independently, with the same steps as deleteTask, and reports
     * not_found, forbidden, deleted or error per id. Duplicate ids collapse and null ids are
     * skipped, as in the bulk update. The body always carries success true and the number deleted.
     */
    @PostMapping("/bulk/delete")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Bulk delete ProjectTasks by IDs")
    public ResponseEntity<Object> bulkDeleteTasks(
            @Valid @RequestBody com.eldanix.payload.request.BulkTaskDeleteRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestParam(value = "deviceId", required = false) String deviceId) {
        try {
            if (request == null || request.getTaskIds() == null || request.getTaskIds().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "taskIds is required", "ERR4003"));
            }

            deviceId = ensureDeviceId(deviceId);
            UUID deviceUUID = UUID.fromString(deviceId);
            UUID userId = currentUser.getId();
            LinkedHashSet<UUID> ids = new LinkedHashSet<>(request.getTaskIds());
            List<Map<String, Object>> results = new ArrayList<>();
            int deleted = 0;

            for (UUID id : ids) {
                if (id == null)
                    continue;
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("taskId", id);
                try {
                    Optional<WorkspaceItem> taskOpt = entityManager.findWorkspaceItemById(id, ParentType.PROJECTTASK);
                    if (taskOpt.isEmpty()) {
                        r.put("status", "not_found");
                        results.add(r);
                        continue;
                    }
                    ProjectTask task = (ProjectTask) taskOpt.get();
                    if (!can(userId.toString(), task.getId(), AccessRight.EDIT)) {
                        r.put("status", "forbidden");
                        results.add(r);
                        continue;
                    }

                    UUID oldPerformerId = task.getPerformerId();
                    UUID deletedFromMilestoneId = task.getMilestoneId();
                    entityManager.deleteWorkspaceItem(task, userId, deviceUUID);
                    taskCalendarReminderService.deleteAllForTask(task.getId());
                    if (deletedFromMilestoneId != null) {
                        try {
                            milestoneService.recalculateQuietly(deletedFromMilestoneId, userId, deviceUUID);
                        } catch (Exception milestoneFailure) {
                            loggingService.logException(milestoneFailure);
                        }
                    }
                    // The task is counted and marked deleted before its attention fact is
                    // resolved, so an ignored failure there does not change the reported status.
                    deleted++;
                    r.put("status", "deleted");
                    try {
                        if (oldPerformerId != null) {
                            attentionFactUpsertService.resolveAssigned(
                                    oldPerformerId,
                                    com.eldanix.model.ParentType.PROJECTTASK,
                                    task.getId());
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception e) {
                    loggingService.logException(e);
                    r.put("status", "error");
                    r.put("error", e.getMessage());
                }
                results.add(r);
            }

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("success", true);
            body.put("deleted", deleted);
            body.put("results", results);
            return ResponseEntity.ok(body);
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("Error deleting task", "ERR_TASK_DELETE");
        }
    }

    /**
     * This handler runs no transaction and no permission check of its own. It passes the user id
     * to the service along with the four fields it reads.
     */
    @PostMapping("/list")
    @Operation(summary = "Get list of ProjectTasks (paged)", description = "Reads only page, size, parentType and parentId from the body. "
            +
            "Every other field of TaskListRequest — sorting, filters, emptyFilters, groupBy, groupType, query, offset, includeSubTasks, excludeIds — is ignored here; use POST /v1/project/task/list/smart for those. "
            +
            "The order is fixed: sortOrder, then order, then createdAt, then id.")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> listTasks(@RequestBody TaskListRequest request,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            UUID userId = currentUser.getId();
            int page = request.getPage();
            int size = request.getSize();
            String parentType = request.getParentType();
            UUID parentId = request.getParentId();
            Object responseBody = projectTaskService.listTasks(userId, page, size, parentType, parentId);
            return ResponseEntity.ok(responseBody);
        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError("An error occurred.", "ERR_TASK_INTERNAL");
        }
    }

    /**
     * Grants the creator an OWNER role and an EDIT permission of type PRIVATE whose access chain
     * holds the single method NONE. Both calls parse the device UUID again from the resolved
     * string and pass null as their third argument.
     */
    private void assignDefaultAccess(WorkspaceItem item, UUID userId, String deviceId) {
        accessManager.createRole(item.getId(), userId, null, RoleType.OWNER, UUID.fromString(deviceId));
        List<AccessMethod> chain = new ArrayList<>();
        chain.add(AccessMethod.NONE);
        AccessType accessType = AccessType.PRIVATE;
        accessManager.createPermission(item.getId(), userId, null, AccessRight.EDIT, accessType, chain,
                UUID.fromString(deviceId));
    }

    /**
     * Error-body builder for 403 responses; it uses ERR403 with the caller's message, while
     * notFound, invalid and internalServerError below fix their own status and codes.
     */
    private ResponseEntity<Object> forbidden(String message) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, message, "ERR403"));
    }

    private ResponseEntity<Object> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Task not found", "ERR_TASK_NOT_FOUND"));
    }

    private ResponseEntity<Object> invalid(String message) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ApiErrorResponse(false, message, "ERR_VALIDATION"));
    }

    // Диапазон дат проверяется только если запрос меняет одну из дат;
    // отсутствующий в запросе слот берётся из сохранённой задачи.
    private static String dateRangeViolation(ProjectTask task, UpdateProjectTaskRequest request) {
        // Stored dates are wrapped together with their has-time flags so they compare against the
        // request's TaskDate values. For example, with a stored start on the 10th and a request
        // that sends only dueDate on the 5th, start stays as stored and due differs, so the pair
        // is checked and the violation is returned. When both resolved slots equal the stored
        // ones, the check is skipped, even if the stored pair is itself inverted.
        TaskDate storedStart = TaskDate.stored(task.getStartDate(), task.getStartDateHasTime());
        TaskDate storedDue = TaskDate.stored(task.getDueDate(), task.getDueDateHasTime());
        TaskDate start = request.isStartDatePresent() ? request.getStartDate() : storedStart;
        TaskDate due = request.isDueDatePresent() ? request.getDueDate() : storedDue;
        if (Objects.equals(start, storedStart) && Objects.equals(due, storedDue)) {
            return null; // даты не изменились
        }
        return DateRangeReading.violation("startDate", start, "dueDate", due);
    }

    private ResponseEntity<Object> internalServerError(String message, String errorCode) {
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, message, errorCode));
    }

    /**
     * Task list with filters, sorting and full-text query; checks VIEW on the
     * parent when both parentId and parentType are given.
     */
    @PostMapping("/list/smart")
    @Operation(summary = "List tasks with smart filters & full-text query")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> listTasksSmart(
            @jakarta.validation.Valid @RequestBody TaskListRequest req,
            BindingResult br,
            @CurrentUser UserPrincipal currentUser) {
        // Returns 403 when no principal was resolved; this handler checks currentUser itself
        // before reading its id.
        try {
            if (currentUser == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "User not authenticated", "ERR403"));
            }
            UUID userId = currentUser.getId();
            // Validation errors land in BindingResult instead of raising an exception. Their
            // default messages are joined with "; ", so errors a and b give "a; b", sent as a 400
            // with ERR_REQUEST_BODY.
            if (br.hasErrors()) {
                String msg = br.getAllErrors().stream()
                        .map(org.springframework.context.support.DefaultMessageSourceResolvable::getDefaultMessage)
                        .reduce((a, b) -> a + "; " + b).orElse("Invalid request");
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, msg, "ERR_REQUEST_BODY"));
            }

            // Parent VIEW is checked only when both parentId and parentType are set. With only one
            // of them, the request goes to the service without a check in this handler.
            if (req.getParentId() != null && req.getParentType() != null) {
                boolean allowed = can(userId.toString(), req.getParentId(), AccessRight.VIEW);
                if (!allowed) {
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(new ApiErrorResponse(false, "No access", "ERR403"));
                }
            }

            Object body = projectTaskService.listTasksSmart(req, userId);
            return ResponseEntity.ok(body);
        } catch (IllegalArgumentException iae) {
            loggingService.logException(iae);
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, iae.getMessage(), "ERR4003"));
        } catch (Exception ex) {
            // The 500 body here carries the raw exception message with ERR_TASK_LIST, while the
            // other handlers send fixed messages.
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    new ApiErrorResponse(false, ex.getMessage(), "ERR_TASK_LIST"));
        }
    }
}
