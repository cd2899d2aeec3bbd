/*
 * Stores and serves project tasks. New tasks are built from create requests, with the key,
 * sequence, status, sprint and position filled in from the project and the task's siblings.
 * Partial updates follow presence and parent-cycle rules, and tasks are saved and returned in
 * lists. listTasksSmart narrows tasks by query and then by access, can add subtasks, batch-loads
 * counters, sorts and slices in memory, and returns either a page or groups, optionally with
 * nested subtask trees. Every list path ends in buildTaskResponses, which batch-loads statuses,
 * reminders, attributes, hidden fields and depths for the whole slice. Positions rely on
 * effectiveSortOrder, with sortOrder values spaced one SORT_ORDER_STEP apart, and three injected
 * flags pick the permission path per parent type.
 */
package com.eldanix.service;

import com.eldanix.customfield.CustomFieldGroupKeys;
import com.eldanix.customfield.HiddenFields;
import com.eldanix.customfield.HiddenVoters;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.calendar.TaskCalendarReminderResponse;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.ItemStatus;
import com.eldanix.model.Milestone;
import com.eldanix.model.ParentType;
import com.eldanix.model.Priority;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Sprint;
import com.eldanix.model.Tag;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.model.TaskType;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.ProjectSprintStatus;
import com.eldanix.payload.TaskDate;
import com.eldanix.payload.request.CreateTaskSimpleRequest;
import com.eldanix.payload.request.SortEntry;
import com.eldanix.payload.request.TaskListRequest;
import com.eldanix.payload.request.UpdateProjectTaskRequest;
import com.eldanix.payload.response.ProjectTaskResponse;
import com.eldanix.repository.AccessReadCache;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.ItemStatusRepository;
import com.eldanix.repository.MilestoneRepository;
import com.eldanix.repository.PriorityRepository;
import com.eldanix.repository.SprintRepository;
import com.eldanix.repository.TaskAttributeValueRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.repository.TaskTypeRepository;
import com.eldanix.repository.spec.TaskSpecs;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service built by constructor injection. Besides its collaborators it holds only the three
 * permission flags, which Spring fills after construction. No per-request state is kept in fields,
 * so each call works only on its arguments and on what it loads.
 */
@Service
public class ProjectTaskService {

    /** Gap between consecutive sortOrder values — allows reordering without renumbering. */
    private static final long SORT_ORDER_STEP = 65535L;

    /**
     * Group key for tasks with no milestone. milestoneOrders skips it instead of parsing it as a
     * UUID, so the group gets no order entry and sorts after every real milestone.
     */
    private static final String NO_MILESTONE_GROUP = "no_milestone";
    /**
     * Largest id batch passed to one userService lookup. For example, 120 user ids are resolved in
     * three calls of 50, 50 and 20 ids.
     */
    private static final int USER_LOOKUP_BATCH = 50;

    // ===== listTasks sorting whitelist =====
    /** Listed in the error for an unsupported sorting field; keep in step with the comparator switch. */
    static final String SUPPORTED_SORT_FIELDS =
            "key, title, status, priority, typeId, milestoneId, tags, performerIds, authorId, "
                    + "createdAt, updatedAt, startDate, dueDate, estimated, actualResourceHours, "
                    + "subTasksCount, commentsCount";

    private final TaskRepository taskRepository;
    private final LoggingService loggingService;
    /**
     * Resolves the project whose key counter numbers a new task when the create request carries no
     * key of its own.
     */
    private final CounterResolver counterResolver;
    /**
     * Hands out the next key and sequence number for a project; used only when a created task has
     * no imported key.
     */
    private final TaskKeyService taskKeyService;
    /**
     * Answers permission checks, either through the regular path or the fast path, as chosen in
     * can.
     */
    private final AccessManager accessManager;
    /**
     * Used here to detect an item's parent type for permission routing and to list a parent's
     * children when ordering a new task.
     */
    private final EntityManager entityManager;
    private final TagService tagService;

    private final CommentRepository commentRepository;
    private final AttachmentRepository attachmentRepository;

    private final PriorityRepository priorityRepository;
    private final ItemStatusRepository itemStatusRepository;
    private final SprintRepository sprintRepository;
    private final TaskTypeRepository taskTypeRepository;
    private final MilestoneRepository milestoneRepository;
    private final UserService userService;
    private final TaskCalendarReminderService taskCalendarReminderService;
    private final TaskAttributeValueRepository taskAttributeValueRepository;
    /**
     * Masks attribute values per viewing user before they are copied into a response.
     */
    private final HiddenVoters hiddenVoters;
    /**
     * Resolves group keys and their display order for custom-field groupings, one batch for the
     * whole task list.
     */
    private final CustomFieldGroupKeys customFieldGroupKeys;
    /**
     * Gives the hidden field ids of many tasks in one call, copied onto each response.
     */
    private final HiddenFields hiddenFields;

    /**
     * Turns a client device id into the value returned by ensureDeviceId.
     */
    private final DeviceIdResolver deviceIdResolver;

    // ===== Feature flags for improved can() =====
    @Value("${features.fast-permissions.projects:false}")
    private boolean fastProjectsEnabled;
    /**
     * Each flag defaults to false when the property is missing, so without configuration every
     * access check goes through hasPermission.
     */
    @Value("${features.fast-permissions.sprints:false}")
    private boolean fastSprintsEnabled;
    @Value("${features.fast-permissions.tasks:false}")
    private boolean fastTasksEnabled;

    // ===== Comparators / Sort order =====
    private static final Comparator<ProjectTask> TIE_BREAK_BY_ID =
            Comparator.comparing(ProjectTask::getId, Comparator.nullsLast(Comparator.naturalOrder()));

    /**
     * The constructor only assigns collaborators. The three feature flags are not parameters;
     * Spring injects them into fields afterwards, so they still read false while the constructor
     * runs.
     */
    public ProjectTaskService(TaskRepository taskRepository, LoggingService loggingService,
                              CounterResolver counterResolver, TaskKeyService taskKeyService,
                              AccessManager accessManager, EntityManager entityManager, TagService tagService,
                              CommentRepository commentRepository, AttachmentRepository attachmentRepository,
                              TaskCalendarReminderService taskCalendarReminderService,
                              DeviceIdResolver deviceIdResolver,
                              PriorityRepository priorityRepository,
                              ItemStatusRepository itemStatusRepository,
                              SprintRepository sprintRepository,
                              TaskTypeRepository taskTypeRepository,
                              MilestoneRepository milestoneRepository,
                              UserService userService,
                              TaskAttributeValueRepository taskAttributeValueRepository,
                              HiddenVoters hiddenVoters,
                              CustomFieldGroupKeys customFieldGroupKeys,
                              HiddenFields hiddenFields) {
        this.taskRepository = taskRepository;
        this.loggingService = loggingService;
        this.counterResolver = counterResolver;
        this.taskKeyService = taskKeyService;
        this.accessManager = accessManager;
        this.entityManager = entityManager;
        this.tagService = tagService;
        this.commentRepository = commentRepository;
        this.attachmentRepository = attachmentRepository;
        this.taskCalendarReminderService = taskCalendarReminderService;
        this.deviceIdResolver = deviceIdResolver;
        this.priorityRepository = priorityRepository;
        this.itemStatusRepository = itemStatusRepository;
        this.sprintRepository = sprintRepository;
        this.taskTypeRepository = taskTypeRepository;
        this.milestoneRepository = milestoneRepository;
        this.userService = userService;
        this.taskAttributeValueRepository = taskAttributeValueRepository;
        this.hiddenVoters = hiddenVoters;
        this.customFieldGroupKeys = customFieldGroupKeys;
        this.hiddenFields = hiddenFields;
    }

    // ================== Access helper shared by task paths ==================
    private boolean can(String userId, UUID itemId, AccessRight right) {
        // One parent-type lookup per check picks the permission path: a flag only switches items
        // of its own type to the fast path. Items of any other parent type, or of a type whose
        // flag is off, always use hasPermission.
        ParentType pt = entityManager.detectParentType(itemId);
        boolean useFast =
                (fastProjectsEnabled && pt == ParentType.PROJECT) ||
                        (fastSprintsEnabled && pt == ParentType.SPRINT) ||
                        (fastTasksEnabled && pt == ParentType.PROJECTTASK);
        return useFast
                ? accessManager.hasPermissionFast(userId, itemId, right)
                : accessManager.hasPermission(userId, itemId, right);
    }

    // ================== Save-path helpers ==================

    /**
     * Loads task with payload in a read-only transaction.
     * Also touches collections to initialize them.
     */
    @Transactional(readOnly = true)
    public ProjectTask findTaskWithPayloadOrThrow(UUID id) {
        // Missing ids end in NoSuchElementException carrying the id, so callers need no Optional
        // handling.
        ProjectTask task = taskRepository.findOneWithPayloadById(id)
                .orElseThrow(() -> new NoSuchElementException("Task not found: " + id));
        // Calling size() makes JPA load the lazy performer and tag collections while the read-only
        // transaction is still open. Callers can then read both lists after the transaction ends
        // without needing a live session.
        if (task.getPerformerIds() != null) task.getPerformerIds().size();
        if (task.getTags() != null) task.getTags().size();
        return task;
    }

    /** Resolves deviceId via DeviceIdResolver. */
    public String ensureDeviceId(String deviceId) {
        // Whatever form the client sent, the caller gets back the text form of the resolver's
        // result.
        return deviceIdResolver.resolve(deviceId).toString();
    }

    /**
     * Creates a new ProjectTask from request data. Missing key, status and ordering are derived
     * from the project and the task's siblings.
     */
    public ProjectTask buildTaskFromRequest(CreateTaskSimpleRequest request, UUID userId, UUID deviceId) {
        // The request is changed in place before any field is copied. The parentId, parentType and
        // sprintId read below therefore already reflect a move into the first sprint, and
        // resolveInitialOrdering looks for siblings under that sprint.
        fileProjectRootTaskIntoFirstSprint(request);
        ProjectTask task = new ProjectTask();

        // name + title + description + priority + timestamps
        task.setName(request.getTitle());
        // Name and title both take the request title, matching updateBasicFields, which keeps the
        // two equal on every title change.
        task.setTitle(request.getTitle());
        task.setProjectId(request.getProjectId());
        task.setDescription(request.getDescription());
        task.setPriority(request.getPriority());
        // A missing client timestamp becomes the current time. updatedAt is copied as given and
        // may stay null.
        task.setTimestamp(request.getTimestamp() != null ? request.getTimestamp() : new Date());
        task.setUpdatedAt(request.getUpdated());

        // author/parent/type/performer/order
        task.setAuthorId(userId);
        task.setParentId(request.getParentId());
        task.setTypeId(request.getTypeId());
        task.setPerformerId(request.getPerformerId());
        // Order and sortOrder are worked out together from the request and the live siblings of
        // the final parent; see resolveInitialOrdering.
        InitialOrdering ordering = resolveInitialOrdering(request);
        task.setOrder(ordering.order());
        task.setSortOrder(ordering.sortOrder());

        // status + dates + numeric fields
        task.setStatus(request.getStatus());
        // Each of the three dates is split into its Date value and a separate has-time flag
        // through TaskDate, the same pair that updateTaskDate compares later.
        task.setStartDate(TaskDate.valueOf(request.getStartDate()));
        task.setStartDateHasTime(TaskDate.hasTimeOf(request.getStartDate()));
        task.setEndDate(TaskDate.valueOf(request.getEndDate()));
        task.setEndDateHasTime(TaskDate.hasTimeOf(request.getEndDate()));
        task.setDueDate(TaskDate.valueOf(request.getDueDate()));
        task.setDueDateHasTime(TaskDate.hasTimeOf(request.getDueDate()));
        task.setEstimated(request.getEstimated());
        task.setTimeLeft(request.getTimeLeft());
        task.setTimeSpent(request.getTimeSpent());
        task.setActualResourceHours(request.getActualResourceHours());

        // flags + tree
        task.setHasLinks(request.isHasLinks());
        task.setHasAttributes(request.isHasAttributes());
        task.setHasAttachments(request.isHasAttachments());
        task.setHasChildren(request.isHasChildren());

        task.setSequence(request.getSequence());
        task.setTopParentId(request.getTopParentId());
        task.setSprintId(request.getSprintId());
        task.setMilestoneId(request.getMilestoneId());

        // system fields
        task.setCreatedAt(new Date());
        task.setDeleted(false);
        // A new entity starts at version 0. createdAt is always server time, unlike the
        // client-supplied timestamp.
        task.setVersion(0L);
        task.setParentType(request.getParentType());

        // performers (multi-assign) with safe fallback to single performerId
        if (request.getPerformerIds() != null) {
            // A performer list given in the request wins over the single performerId. Its first
            // valid entry becomes the primary performer. If the list normalizes to empty, for
            // example ["", "bad"], the primary is null and the performerId copied earlier from the
            // request stays in place.
            List<String> normalized = normalizePerformerIds(request.getPerformerIds());
            task.setPerformerIds(normalized);

            UUID primary = primaryPerformerId(normalized);
            if (primary != null) task.setPerformerId(primary);
        } else if (request.getPerformerId() != null) {
            // With no list but a single performer, the list holds exactly that one id, so list and
            // primary agree.
            task.setPerformerIds(List.of(request.getPerformerId().toString()));
        }

        // key + sequence + projectId (imported key preserved)
        if (request.getKey() != null && !request.getKey().isBlank()) {
            // An imported key is kept as sent. No counter is used, and the sequence keeps the
            // request value set above.
            task.setKey(request.getKey());
            task.setProjectId(request.getProjectId());
        } else {
            // Without a key, the project is resolved from whatever the request carries (project,
            // parent, parent type, sprint), because a task created under a sprint or another task
            // may lack projectId.
            UUID projectId = counterResolver.resolveProjectId(
                    request.getProjectId(), request.getParentId(),
                    request.getParentType(), request.getSprintId());

            // Use KeyService to compute the next key and sequence for the project
            TaskKeyService.KeyAndSeq ks = taskKeyService.nextForProject(projectId, userId, deviceId);
            task.setKey(ks.key());
            task.setSequence(BigInteger.valueOf(ks.seq()));
            task.setProjectId(projectId);
        }
        // A task created without an explicit status gets the project's first
        // declared status.
        if (task.getStatus() == null) {
            // This runs after the key block, so a project id resolved from the parent chain is
            // already on the task when the first status is looked up.
            task.setStatus(firstProjectStatus(task.getProjectId()));
        }

        // tags
        if (request.getTags() != null) {
            // Tags are checked against the final project id, which is why this step comes after
            // key and project resolution.
            List<String> normalized = tagService.normalizeAndValidateTags(request.getTags(), task.getProjectId());
            task.setTags(normalized);
        }

        return task;
    }

    /**
     * A task created under a sprint gets that sprint as its sprintId. A root task inside a project is
     * moved into the project's first sprint on the board, preferring sprints that are not ended: its
     * sprintId and parentId become that sprint and its parent type becomes SPRINT. A task created with
     * an explicit sprint is untouched, and a project without sprints leaves the request as it is.
     */
    private void fileProjectRootTaskIntoFirstSprint(CreateTaskSimpleRequest request) {
        // An explicit sprint id always wins: the request is left exactly as sent.
        if (request == null || request.getSprintId() != null) return;
        // For a task created directly under a sprint, the parent is the sprint, so sprintId simply
        // mirrors parentId.
        if (request.getParentType() == ParentType.SPRINT && request.getParentId() != null) {
            request.setSprintId(request.getParentId());
            return;
        }
        // Only a root task of a known project is moved. Tasks under another task, or of any other
        // parent type, pass through unchanged.
        if (request.getParentType() != ParentType.PROJECT || request.getProjectId() == null) return;
        UUID sprintId = firstProjectSprint(request.getProjectId());
        if (sprintId == null) return;
        request.setSprintId(sprintId);
        request.setParentId(sprintId);
        request.setParentType(ParentType.SPRINT);
    }

    /**
     * Looks only at non-deleted sprints of the project, ordered by board order, then createdAt (a
     * null counts as the epoch), then id text. The first sprint not marked END wins; only when
     * every sprint has ended is the first of all sprints used. For example, A (order 0, ended) and
     * B (order 1, open) give B; with both ended, A. A project with no live sprint gives null.
     */
    UUID firstProjectSprint(UUID projectId) {
        List<Sprint> sprints = sprintRepository.findByParentId(projectId).stream()
                .filter(s -> !s.isDeleted())
                .toList();
        Comparator<Sprint> byPlaceOnBoard = Comparator.comparingInt(Sprint::getOrder)
                .thenComparing(s -> s.getCreatedAt() == null ? new Date(0) : s.getCreatedAt())
                .thenComparing(s -> String.valueOf(s.getId()));
        return sprints.stream()
                .filter(s -> s.getStatus() != ProjectSprintStatus.END)
                .min(byPlaceOnBoard)
                .or(() -> sprints.stream().min(byPlaceOnBoard))
                .map(Sprint::getId)
                .orElse(null);
    }

    /**
     * Picks the live status with the lowest orderIndex, with ties broken by id text. A null
     * project or a project without statuses yields null, leaving the task without a status.
     */
    private UUID firstProjectStatus(UUID projectId) {
        if (projectId == null) {
            return null;
        }
        return itemStatusRepository.findByParentIdAndDeletedFalse(projectId).stream()
                .min(Comparator.comparingInt(ItemStatus::getOrderIndex)
                        .thenComparing(s -> String.valueOf(s.getId())))
                .map(ItemStatus::getId)
                .orElse(null);
    }

    /**
     * Pairs the two position values chosen for a new task: the legacy order index and the spaced
     * sortOrder.
     */
    private record InitialOrdering(int order, long sortOrder) {
    }

    /**
     * Per-task count lookup taken by toSequentialOrderResponses, so comment and subtask counts can
     * come from any source keyed by task id.
     */
    @FunctionalInterface
    private interface TaskCountResolver {
        int resolve(UUID taskId);
    }

    /**
     * Per-task yes/no lookup taken by toSequentialOrderResponses for the attachment flag.
     */
    @FunctionalInterface
    private interface TaskPredicateResolver {
        boolean test(UUID taskId);
    }

    /**
     * Each value is taken from the request when given, otherwise derived from the other one,
     * otherwise placed after the last sibling. With siblings at effective sortOrder 65535 and
     * 131070 and nothing requested, order is the highest sibling order plus one and sortOrder is
     * 196605. With order 1 requested, sortOrder falls between index 0 and index 1: 65535 + 65535 /
     * 2 = 98302.
     */
    private InitialOrdering resolveInitialOrdering(CreateTaskSimpleRequest request) {
        List<ProjectTask> siblings = siblingTasksForOrdering(request.getParentId());
        Integer reqOrder = request.getOrder();
        Long reqSortOrder = request.getSortOrder();

        int safeOrder;
        if (reqOrder != null) {
            // A negative requested order is clamped to 0.
            safeOrder = Math.max(reqOrder, 0);
        } else if (reqSortOrder != null) {
            // Only sortOrder was sent: the order index is the number of siblings at or before that
            // sortOrder.
            safeOrder = deriveOrderFromSortOrder(siblings, reqSortOrder);
        } else {
            safeOrder = nextSiblingOrder(siblings);
        }

        long safeSortOrder;
        if (reqSortOrder != null) {
            // A requested sortOrder is used unchanged. A zero or negative value still counts as
            // given here, and effectiveSortOrder later reads such a task through its order
            // instead.
            safeSortOrder = reqSortOrder;
        } else if (reqOrder != null) {
            safeSortOrder = calculateSortOrderForIndex(siblings, safeOrder);
        } else {
            safeSortOrder = nextSiblingSortOrder(siblings);
        }

        return new InitialOrdering(safeOrder, safeSortOrder);
    }

    /** Live siblings under the requested parent, sorted by effective sort order, order and creation time. */
    private List<ProjectTask> siblingTasksForOrdering(UUID parentId) {
        // A task without a parent has no siblings, so it gets order 0 and sortOrder 65535 unless
        // the request says otherwise.
        if (parentId == null) {
            return List.of();
        }
        // Children of other item types are dropped. Siblings are sorted exactly as
        // compareForSmartList ranks them, which deriveOrderFromSortOrder and
        // calculateSortOrderForIndex depend on.
        return entityManager.getChildren(parentId, false).stream()
                .filter(ProjectTask.class::isInstance)
                .map(ProjectTask.class::cast)
                .sorted(Comparator.comparingLong(ProjectTaskService::effectiveSortOrder)
                        .thenComparingInt(t -> Math.max(t.getOrder(), 0))
                        .thenComparing(WorkspaceItem::getCreatedAt,
                                Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    /**
     * Negative orders count as 0, and an empty list gives -1 + 1 = 0. Sibling orders 0, 2 and 5
     * give 6.
     */
    private static int nextSiblingOrder(List<ProjectTask> siblings) {
        return siblings.stream()
                .mapToInt(t -> Math.max(t.getOrder(), 0))
                .max()
                .orElse(-1) + 1;
    }

    /**
     * One step past the largest effective sortOrder; an empty list gives exactly SORT_ORDER_STEP
     * (65535).
     */
    private static long nextSiblingSortOrder(List<ProjectTask> siblings) {
        return siblings.stream()
                .mapToLong(ProjectTaskService::effectiveSortOrder)
                .max()
                .orElse(0L) + SORT_ORDER_STEP;
    }

    /**
     * Counts siblings until the first one sorted after the given value, so ties count as earlier.
     * Siblings at 65535, 131070 and 196605 with sortOrder 131070 give index 2. The result is
     * correct only because siblings arrive sorted by effective sortOrder.
     */
    private static int deriveOrderFromSortOrder(List<ProjectTask> siblings, long sortOrder) {
        int idx = 0;
        for (ProjectTask sibling : siblings) {
            if (effectiveSortOrder(sibling) > sortOrder) {
                break;
            }
            idx++;
        }
        return idx;
    }

    /**
     * With no siblings the first slot is one step. The index is clamped to 0..size. Index 0 gives
     * one step below the first sibling, and an index past the end gives one step above the last.
     */
    private static long calculateSortOrderForIndex(List<ProjectTask> siblings, int targetIndex) {
        if (siblings.isEmpty()) {
            return SORT_ORDER_STEP;
        }
        int safeIndex = Math.max(0, Math.min(targetIndex, siblings.size()));
        if (safeIndex <= 0) {
            return effectiveSortOrder(siblings.get(0)) - SORT_ORDER_STEP;
        }
        if (safeIndex >= siblings.size()) {
            return effectiveSortOrder(siblings.get(siblings.size() - 1)) + SORT_ORDER_STEP;
        }

        long above = effectiveSortOrder(siblings.get(safeIndex - 1));
        long below = effectiveSortOrder(siblings.get(safeIndex));
        // With a gap under 2 there is no integer strictly between the neighbours. The result is
        // above + 1, which can equal below; equal values are then settled by order and createdAt
        // in the sibling sort.
        if (below - above < 2) {
            return above + 1;
        }
        // Midpoint with integer division: above 65535 and below 131070 give 65535 + 32767 = 98302.
        // Each insert between the same two neighbours halves the remaining gap.
        return above + (below - above) / 2;
    }

    /**
     * Single place to apply partial updates to ProjectTask from {@link UpdateProjectTaskRequest}.
     * Fields with a presence flag (start and due date, milestone, estimate, performers) honor an
     * explicit {@code null} as an "unset" command; other fields change only when a value is given.
     *
     * @return true if any field changed
     */
    public boolean applyTaskUpdates(ProjectTask task, UpdateProjectTaskRequest request) {
        // Uses non-short-circuit |= on booleans, so all three update groups always run even after
        // an earlier group has reported a change.
        boolean changed = false;

        changed |= updateBasicFields(task, request);
        changed |= updateDateAndTimeFields(task, request);
        changed |= updateBooleans(task, request);

        return changed;
    }

    private boolean updateBasicFields(ProjectTask task, UpdateProjectTaskRequest request) {
        boolean changed = false;

        // Simple fields
        changed |= updateFieldIfDifferent(task::getTitle, val -> { task.setTitle(val); task.setName(val); }, request.getTitle());
        changed |= updateFieldIfDifferent(task::getDescription, task::setDescription, request.getDescription());
        changed |= updateFieldIfDifferent(task::getPriority, task::setPriority, request.getPriority());
        // The client timestamp and updatedAt change only when sent; a null here means "not sent",
        // never "clear".
        changed |= updateFieldIfDifferent(task::getTimestamp, task::setTimestamp, request.getTimestamp());
        changed |= updateFieldIfDifferent(task::getUpdatedAt, task::setUpdatedAt, request.getUpdated());
        // order and sortOrder are updated independently, each only when given
        if (request.getOrder() != null) {
            changed |= updateFieldIfDifferent(task::getOrder, task::setOrder, request.getOrder());
        }
        if (request.getSortOrder() != null) {
            changed |= updateFieldIfDifferent(task::getSortOrder, task::setSortOrder, request.getSortOrder());
        }

        // Key and status can be replaced but never cleared, because updateFieldIfDifferent ignores
        // null.
        changed |= updateFieldIfDifferent(task::getKey, task::setKey, request.getKey());
        changed |= updateFieldIfDifferent(task::getStatus, task::setStatus, request.getStatus());

        // Location/organization
        changed |= updateFieldIfDifferent(task::getProjectId, task::setProjectId, request.getProjectId());
        changed |= updateFieldIfDifferent(task::getSprintId, task::setSprintId, request.getSprintId());

        // Milestone: explicit unset is allowed
        changed |= updateFieldIfPresent(task::getMilestoneId, task::setMilestoneId,
                request.getMilestoneId(), request.isMilestoneIdPresent());

        // Parent operations
        refuseParentCycle(task, request.getParentId(), request.getParentType());
        changed |= updateFieldIfDifferent(task::getParentId, task::setParentId, request.getParentId());
        // The parent type changes only when given and different from the current one.
        if (request.getParentType() != null
                && !Objects.equals(task.getParentType(), request.getParentType())) {
            task.setParentType(request.getParentType());
            changed = true;
        }
        // Checked against the parent type as it stands after the update above. With parentId S2
        // alone the sprintId follows to S2. With sprintId S3 alone the parentId follows to S3.
        // Different non-null values for both throw.
        if (ParentType.SPRINT.equals(task.getParentType())) {
            // For a sprint child, parentId and sprintId must name the same sprint:
            // a request giving only one of them moves the other along with it.
            UUID reqSprintId = request.getSprintId();
            UUID reqParentId = request.getParentId();
            if (reqParentId != null && reqSprintId != null && !reqSprintId.equals(reqParentId)) {
                throw new IllegalArgumentException("Contradictory move: parentId=" + reqParentId
                        + " and sprintId=" + reqSprintId + " point to different sprints");
            }
            // parentId has already been applied, so when it was sent the sprint is copied from the
            // new parent.
            if (reqParentId != null && !Objects.equals(task.getSprintId(), task.getParentId())) {
                task.setSprintId(task.getParentId());
                changed = true;
            } else if (reqSprintId != null && reqParentId == null
                    && !Objects.equals(task.getParentId(), task.getSprintId())) {
                task.setParentId(task.getSprintId());
                changed = true;
            }
        }

        changed |= updateFieldIfDifferent(task::getTypeId, task::setTypeId, request.getTypeId());

        // Tags (normalized and validated against the project)
        if (request.getTags() != null) {
            List<String> normalized = tagService.normalizeAndValidateTags(request.getTags(), task.getProjectId());
            if (!Objects.equals(task.getTags(), normalized)) {
                task.setTags(normalized);
                changed = true;
            }
        }

        // Performers (list + single) — clear on explicit empty
        if (request.isPerformerIdsPresent()) {
            List<String> normalized = normalizePerformerIds(request.getPerformerIds());
            if (normalized == null) normalized = new ArrayList<>(); // explicit null ⇒ clear

            if (!Objects.equals(task.getPerformerIds(), normalized)) {
                task.setPerformerIds(normalized);
                changed = true;
            }

            UUID primary = primaryPerformerId(normalized);
            if (!Objects.equals(task.getPerformerId(), primary)) {
                task.setPerformerId(primary);
                changed = true;
            }

        } else if (request.isPerformerIdPresent()) {
            // performerId can be null to unset explicitly
            UUID newPerformer = request.getPerformerId();
            if (!Objects.equals(task.getPerformerId(), newPerformer)) {
                task.setPerformerId(newPerformer);
                changed = true;
            }
            List<String> single = new ArrayList<>();
            if (newPerformer != null) single.add(newPerformer.toString());
            if (!Objects.equals(task.getPerformerIds(), single)) {
                task.setPerformerIds(single);
                changed = true;
            }
        }

        // Author
        if (request.getAuthorId() != null) {
            // UUID.fromString throws IllegalArgumentException on malformed text, so a bad authorId
            // aborts the update. Fields set before this point stay changed on the entity.
            UUID newAuthorId = UUID.fromString(request.getAuthorId());
            if (!Objects.equals(newAuthorId, task.getAuthorId())) {
                task.setAuthorId(newAuthorId);
                changed = true;
            }
        }

        // Tree identifiers
        if (request.getTopParentId() != null && !Objects.equals(request.getTopParentId(), task.getTopParentId())) {
            task.setTopParentId(request.getTopParentId());
            changed = true;
        }
        if (request.getSequence() != null && !Objects.equals(request.getSequence(), task.getSequence())) {
            task.setSequence(request.getSequence());
            changed = true;
        }

        return changed;
    }

    /**
     * Start and due dates follow their presence flags, so an explicit null clears them. The end
     * date counts as present only when a value is sent, so this path can set it but not clear it.
     */
    private boolean updateDateAndTimeFields(ProjectTask task, UpdateProjectTaskRequest request) {
        boolean changed = false;
        changed |= updateTaskDate(task::getStartDate, task::setStartDate,
                task::getStartDateHasTime, task::setStartDateHasTime,
                request.getStartDate(), request.isStartDatePresent());
        changed |= updateTaskDate(task::getEndDate, task::setEndDate,
                task::getEndDateHasTime, task::setEndDateHasTime,
                request.getEndDate(), request.getEndDate() != null);
        changed |= updateTaskDate(task::getDueDate, task::setDueDate,
                task::getDueDateHasTime, task::setDueDateHasTime,
                request.getDueDate(), request.isDueDatePresent());


        // Estimated honors explicit null through its presence flag. Time left, time spent and
        // actual hours change only when non-null.
        changed |= updateFieldIfPresent(task::getEstimated, task::setEstimated,
                request.getEstimated(), request.isEstimatedPresent());

        changed |= updateFieldIfDifferent(task::getTimeLeft, task::setTimeLeft, request.getTimeLeft());
        changed |= updateFieldIfDifferent(task::getTimeSpent, task::setTimeSpent, request.getTimeSpent());

        changed |= updateFieldIfDifferent(task::getActualResourceHours, task::setActualResourceHours, request.getActualResourceHours());

        return changed;
    }

    /** One place that knows how a task date pair moves from {@link UpdateProjectTaskRequest} into the
     *  entity, so start, end and due changes use the same precision and presence rules. */
    private boolean updateTaskDate(Supplier<Date> getValue, Consumer<Date> setValue,
                                   Supplier<Boolean> getShape, Consumer<Boolean> setShape,
                                   TaskDate incoming, boolean fieldPresent) {
        // An absent field changes nothing, not even the has-time flag.
        if (!fieldPresent) {
            return false;
        }
        boolean changed = false;
        // The value and the has-time flag are compared and set separately; either difference alone
        // marks a change.
        Date value = TaskDate.valueOf(incoming);
        // Compared by millisecond instant rather than equals, so a stored value and an incoming
        // Date of another Date subclass that point at the same moment do not count as a change.
        if (!sameInstant(getValue.get(), value)) {
            setValue.accept(value);
            changed = true;
        }
        Boolean shape = TaskDate.hasTimeOf(incoming);
        if (!Objects.equals(getShape.get(), shape)) {
            setShape.accept(shape);
            changed = true;
        }
        return changed;
    }

    /**
     * Two nulls are equal; exactly one null is different.
     */
    private static boolean sameInstant(Date left, Date right) {
        if (left == null || right == null) {
            return left == right;
        }
        return left.getTime() == right.getTime();
    }

    /**
     * Each flag is a Boolean where null means "not sent"; only a sent value that differs from the
     * entity is applied.
     */
    private boolean updateBooleans(ProjectTask task, UpdateProjectTaskRequest request) {
        boolean changed = false;

        if (request.getHasLinks() != null && !Objects.equals(request.getHasLinks(), task.isHasLinks())) {
            task.setHasLinks(request.getHasLinks());
            changed = true;
        }
        if (request.getHasAttributes() != null && !Objects.equals(request.getHasAttributes(), task.isHasAttributes())) {
            task.setHasAttributes(request.getHasAttributes());
            changed = true;
        }
        if (request.getHasAttachments() != null && !Objects.equals(request.getHasAttachments(), task.isHasAttachments())) {
            task.setHasAttachments(request.getHasAttachments());
            changed = true;
        }
        if (request.getHasChildren() != null && !Objects.equals(request.getHasChildren(), task.isHasChildren())) {
            task.setHasChildren(request.getHasChildren());
            changed = true;
        }

        return changed;
    }

    // ----- universal helpers -----
    private <T> boolean updateFieldIfDifferent(Supplier<T> getter, Consumer<T> setter, T newValue) {
        if (newValue != null && !Objects.equals(getter.get(), newValue)) {
            setter.accept(newValue);
            return true;
        }
        return false;
    }

    /** Apply when field is "present" in the input (null = legal value). */
    private <T> boolean updateFieldIfPresent(Supplier<T> getter, Consumer<T> setter, T newValue, boolean fieldPresent) {
        if (!fieldPresent) return false;
        if (!Objects.equals(getter.get(), newValue)) {
            setter.accept(newValue);
            return true;
        }
        return false;
    }

    // ----- helpers for performers -----
    /** Normalizes a raw list: null -> null, strips empties, validates UUIDs, de-dups, preserves order. */
    private List<String> normalizePerformerIds(List<String> raw) {
        if (raw == null) return null;
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String s : raw) {
            if (s == null) continue;
            String t = s.trim();
            if (t.isBlank()) continue;
            try { // validate UUID
                out.add(UUID.fromString(t).toString());
            } catch (Exception ignore) { /* skip invalid */ }
        }
        return new ArrayList<>(out);
    }

    /** Primary performer = first element in list, or null if list is null/empty. */
    private UUID primaryPerformerId(List<String> performerIds) {
        // Only the first entry is considered. If it is blank or unparsable the result is null,
        // even when later entries are valid; lists produced by normalizePerformerIds always start
        // with a valid id.
        if (performerIds == null || performerIds.isEmpty()) return null;
        String first = performerIds.get(0);
        if (first == null || first.isBlank()) return null;
        try { return UUID.fromString(first.trim()); } catch (Exception ignore) { return null; }
    }

    // ====== SAVE ======

    /** Saves a task entity and logs whether it was created or updated. */
    public ProjectTask saveOrUpdateTask(ProjectTask task, UUID userId, UUID deviceId) {
        // Existence is checked before saving, because after save the id always exists. The task
        // must already carry its id; Spring Data's existsById rejects a null id with
        // IllegalArgumentException.
        boolean exists = taskRepository.existsById(task.getId());
        ProjectTask saved = taskRepository.save(task);
        if (exists) {
            loggingService.logInfo("Updated ProjectTask: " + saved.getId() + ", userId=" + userId + ", deviceId=" + deviceId);
        } else {
            loggingService.logInfo("Created ProjectTask: " + saved.getId() + ", userId=" + userId + ", deviceId=" + deviceId);
        }
        return saved;
    }

    // ====== QUERY ======

    @Transactional(readOnly = true)
    public Object listTasks(UUID userId, int page, int size, String parentType, UUID parentId) {
        // PageRequest.of rejects a negative page or a size below 1. Rows come out of the database
        // ordered by raw sortOrder, then order, createdAt and id.
        PageRequest pageRequest = PageRequest.of(page, size,
                Sort.by(Sort.Order.asc("sortOrder"),
                        Sort.Order.asc("order"),
                        Sort.Order.asc("createdAt"),
                        Sort.Order.asc("id")));
        Specification<ProjectTask> spec = Specification.where(TaskSpecs.notDeleted());
        // The parent filter applies only when both type and id are sent. ParentType.valueOf needs
        // the exact enum constant name and throws IllegalArgumentException for anything else.
        if (parentType != null && !parentType.isBlank() && parentId != null) {
            ParentType type = ParentType.valueOf(parentType);
            spec = spec.and(TaskSpecs.byParent(type.getValue(), parentId));
        }
        // Apply visibility filter for the user
        spec = spec.and(TaskSpecs.visibleForUser(userId));
        Page<ProjectTask> tasksPage = taskRepository.findAll(spec, pageRequest);

        // No counter maps are passed, so comment, subtask and attachment values stay as the
        // response constructor sets them, and descriptions are included. Positions continue across
        // pages: page 2 of size 20 starts at 40.
        List<ProjectTaskResponse> content = buildTaskResponses(
                tasksPage.getContent(), userId, null, null, null, true,
                page * size, null);

        Map<String, Object> responseBody = new HashMap<>();
        responseBody.put("content", content);
        responseBody.put("page", tasksPage.getNumber());
        responseBody.put("size", tasksPage.getSize());
        responseBody.put("totalElements", tasksPage.getTotalElements());
        responseBody.put("totalPages", tasksPage.getTotalPages());

        return responseBody;
    }

    @Transactional(readOnly = true)
    public Object listTasksSmart(TaskListRequest req, UUID userId) {
        // --- Paging ---
        int pageSize = Objects.requireNonNullElse(req.getSize(), 50);
        Integer reqOffset = req.getOffset();
        int pageIdx = Objects.requireNonNullElse(req.getPage(), 0);

        // --- WHERE ---
        Specification<ProjectTask> spec = Specification.where(TaskSpecs.notDeleted());

        if (req.getParentId() != null && req.getParentType() != null && !req.getParentType().isBlank()) {
            ParentType pType = ParentType.valueOf(req.getParentType());
            spec = spec.and(TaskSpecs.byParent(pType.getValue(), req.getParentId()));
        }

        Map<String, List<String>> f = req.getFilters();
        List<String> emptyFilters = req.getEmptyFilters();
        // Field filters and the "must be empty" list are applied in one specification, passed
        // through as sent even when null.
        spec = spec.and(TaskSpecs.byFiltersAndEmpty(f, emptyFilters));

        if (req.getQuery() != null && !req.getQuery().isBlank()) {
            spec = spec.and(TaskSpecs.matchesQuery(req.getQuery()));
        }

        // excludeIds — excluded together with all their descendants
        Set<UUID> excludedSet = resolveExcludedSet(req.getExcludeIds());
        if (!excludedSet.isEmpty()) {
            spec = spec.and(TaskSpecs.notIn(excludedSet));
        }

        // Every matching row is loaded into memory. Access filtering, sorting and paging all
        // happen afterwards, so totals reflect visible tasks only.
        List<ProjectTask> all = taskRepository.findAll(spec);

        // visibility pre-warm: open a short read scope, prefetch access rows for this list, then filter
        boolean openedHere = false;
        // The access cache scope is opened only when none is active, and closed in finally only by
        // the call that opened it. An enclosing caller's scope is not closed early, and an
        // exception during checks still releases a scope opened here.
        if (!AccessReadCache.isOpen()) {
            AccessReadCache.open();
            openedHere = true;
        }
        List<ProjectTask> allowed;
        try {
            // Access rows for the whole list are fetched up front so the per-task can() calls
            // below read the prefetched rows.
            accessManager.prefetchAccessRows(all.stream().map(ProjectTask::getId).toList(), userId);
            allowed = all.stream()
                    .filter(t -> can(userId.toString(), t.getId(), AccessRight.VIEW))
                    .collect(Collectors.toCollection(ArrayList::new));
        } finally {
            if (openedHere) AccessReadCache.close();
        }

        // --- includeSubTasks handling ---
        String includeSubTasks = req.getIncludeSubTasks();
        // The result is copied into a HashMap because computeAbsoluteDepths returns an immutable
        // Map.of() for an empty list, and flat expansion adds entries to it.
        Map<UUID, Integer> depthMap = new HashMap<>(computeAbsoluteDepths(allowed));

        // Flat mode adds descendants breadth-first, one query per level, up to 10 levels by
        // default. A child is skipped if deleted, already listed, excluded, or not viewable, so a
        // task never appears twice.
        if ("flat".equalsIgnoreCase(includeSubTasks)) {
            // Include children of discovered parents up to maxDepth levels with access checks
            int maxDepth = Objects.requireNonNullElse(req.getSubTasksDepth(), 10);
            List<ProjectTask> expanded = new ArrayList<>(allowed);
            Set<UUID> seen = new HashSet<>();
            allowed.forEach(t -> seen.add(t.getId()));

            // BFS: for each level, find children of all parents in one batch
            List<ProjectTask> currentLevel = new ArrayList<>(allowed);
            for (int level = 1; level <= maxDepth && !currentLevel.isEmpty(); level++) {
                List<UUID> parentIds = currentLevel.stream()
                        .map(ProjectTask::getId)
                        .toList();
                List<ProjectTask> children = taskRepository.findByParentIdInAndDeletedFalse(parentIds);
                List<ProjectTask> newChildren = new ArrayList<>();
                for (ProjectTask child : children) {
                    if (child.isDeleted() || seen.contains(child.getId()) || excludedSet.contains(child.getId())) continue;
                    if (!can(userId.toString(), child.getId(), AccessRight.VIEW)) continue;
                    seen.add(child.getId());
                    // Absolute depth comes from parent + 1 for denormalized flat lists.
                    int parentDepth = depthMap.getOrDefault(child.getParentId(), 0);
                    depthMap.put(child.getId(), parentDepth + 1);
                    newChildren.add(child);
                }
                expanded.addAll(newChildren);
                currentLevel = newChildren;
            }
            allowed = expanded;
        }

        // Batched comment and subtask counters for the whole filtered list
        Map<UUID, Integer> commentsCount = resolveCommentsCount(allowed);
        Map<UUID, Integer> subTasksCount = resolveSubTasksCount(allowed);

        // --- Sorting ---
        List<SortEntry> sorting = req.getSorting();
        Comparator<ProjectTask> order;

        if (sorting != null && !sorting.isEmpty()) {
            order = buildCustomComparator(allowed, sorting, commentsCount, subTasksCount);
        } else {
            // Default order; see compareForSmartList. id is only a final
            // deterministic tie-breaker.
            order = ProjectTaskService::compareForSmartList;
        }

        // The id tie-break makes equal rows come out in a fixed order, with null ids last, so
        // pages do not shuffle between calls.
        allowed.sort(order.thenComparing(TIE_BREAK_BY_ID));
        int total = allowed.size();

        // The attachment lookup covers every allowed task, so group slices and the page can share
        // one result set.
        Set<UUID> tasksWithAttachments = resolveHasAttachments(allowed);

        // --- Paging logic ---
        int safeOffset;
        int effectivePage;

        // In offset mode the page is derived from the offset: offset 45 with size 20 gives page 2.
        // In page mode, page 3 with size 20 gives offset 60. A zero page size reports page 0 in
        // offset mode.
        if (reqOffset != null) {
            // offset mode
            safeOffset = Math.max(0, reqOffset);
            effectivePage = pageSize > 0 ? (safeOffset / pageSize) : 0;
        } else {
            // page mode
            safeOffset = Math.max(0, pageIdx) * pageSize;
            effectivePage = Math.max(0, pageIdx);
        }
        // Both bounds are clamped to the list, so an offset beyond the end gives an empty slice
        // instead of an exception.
        int from = Math.min(safeOffset, total);
        int to = Math.min(from + pageSize, total);

        // An unsupported groupBy throws IllegalArgumentException here, before any group is built.
        String normalizedGroupBy = normalizeGroupBy(req.getGroupBy());

        if (normalizedGroupBy != null) {
            String groupTypeApplied = normalizeGroupType(req.getGroupType(), normalizedGroupBy);
            // In group mode the offset and page size apply inside each group, not to the flat
            // list.
            List<Map<String, Object>> groups = buildGroups(
                    allowed, userId, normalizedGroupBy, groupTypeApplied,
                    from, pageSize, effectivePage, commentsCount, subTasksCount, tasksWithAttachments, depthMap);

            // includeSubTasks for groupBy
            if ("tree".equalsIgnoreCase(includeSubTasks)) {
                int subTasksSize = Objects.requireNonNullElse(req.getSubTasksSize(), 10);
                int maxDepth = Objects.requireNonNullElse(req.getSubTasksDepth(), 3);
                for (Map<String, Object> group : groups) {
                    @SuppressWarnings("unchecked")
                    List<ProjectTaskResponse> items = (List<ProjectTaskResponse>) group.get("items");
                    if (items != null) {
                        attachSubTasksTree(items, subTasksSize, maxDepth, 1, userId, excludedSet);
                    }
                }
            }

            Map<String, Object> body = new HashMap<>();
            body.put("groupBy", normalizedGroupBy);
            body.put("groupType", groupTypeApplied);
            body.put("groups", groups);
            body.put("totalGroups", groups.size());
            // totalElements counts distinct tasks, while a task filed under several performers or
            // tags shows up in each of those groups.
            body.put("totalElements", total);
            body.put("page", effectivePage);
            body.put("size", pageSize);
            body.put("offset", from);
            return body;
        }

        // page of tasks — positions are sequential across pages
        List<ProjectTaskResponse> content = buildTaskResponses(
                allowed.subList(from, to), userId, commentsCount, subTasksCount, tasksWithAttachments, false, from, depthMap);

        // If includeSubTasks is requested — attach a tree to each item (recursively up to depth)
        if ("tree".equalsIgnoreCase(includeSubTasks)) {
            int subTasksSize = Objects.requireNonNullElse(req.getSubTasksSize(), 10);
            int maxDepth = Objects.requireNonNullElse(req.getSubTasksDepth(), 3);
            attachSubTasksTree(content, subTasksSize, maxDepth, 1, userId, excludedSet);
        }

        Map<String, Object> body = new HashMap<>();
        body.put("content", content);
        body.put("page", effectivePage);
        body.put("size", pageSize);
        body.put("offset", from);
        body.put("totalElements", total);
        // For example, 45 tasks with size 20 give 3 pages, and hasMore is true while the slice
        // ends before the last task.
        body.put("totalPages", (int) Math.ceil(total / (double) pageSize));
        body.put("hasMore", to < total);
        return body;
    }

    // ====== groupBy helpers ======

    private static String normalizeGroupBy(String raw) {
        // Custom-field groupings become "cf:" plus the field id. Other names match
        // case-insensitively against a fixed list of aliases, so "Milestone" and "milestoneid"
        // both give "milestoneId". Anything else throws.
        if (raw == null || raw.isBlank()) return null;
        if (CustomFieldGroupKeys.isCustomFieldGroupBy(raw.trim())) {
            return CustomFieldGroupKeys.fieldIdOf(raw.trim())
                    .map(id -> "cf:" + id)
                    .orElseThrow(() -> new IllegalArgumentException("Unsupported groupBy: " + raw));
        }
        String key = raw.trim().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "title" -> "title";
            case "performerids", "performerid" -> "performerIds";
            case "status" -> "status";
            case "typeid", "type" -> "typeId";
            case "priority" -> "priority";
            case "estimated" -> "estimated";
            case "actualresourcehours", "actualhours", "spentresourcehours" -> "actualResourceHours";
            case "startdate" -> "startDate";
            case "duedate" -> "dueDate";
            case "tags" -> "tags";
            case "milestoneid", "milestone" -> "milestoneId";
            default -> throw new IllegalArgumentException("Unsupported groupBy: " + raw);
        };
    }

    /**
     * Unknown group types fall back quietly instead of throwing: dueDate with "week" gives "day",
     * and title with "week" gives "value".
     */
    private static String normalizeGroupType(String raw, String groupBy) {
        if (raw == null || raw.isBlank()) {
            // Set the default according to groupBy (date groupings use day)
            return isDateGroupBy(groupBy) ? "day" : "value";
        }
        String t = raw.trim().toLowerCase(Locale.ROOT);
        return switch (t) {
            case "day", "value", "first_letter", "month", "year" -> t;
            default -> isDateGroupBy(groupBy) ? "day" : "value";
        };
    }

    private static boolean isDateGroupBy(String groupBy) {
        return "startDate".equals(groupBy) || "dueDate".equals(groupBy);
    }

    /**
     * The LinkedHashMap keeps groups in the order their first task appears in the already sorted
     * list. Custom-field groups and milestone groups are then re-ordered by their own rules.
     */
    private List<Map<String, Object>> buildGroups(List<ProjectTask> tasks, UUID userId,
                                                  String groupBy, String groupType,
                                                  int offset, int pageSize, int effectivePage,
                                                  Map<UUID, Integer> commentsCount,
                                                  Map<UUID, Integer> subTasksCount,
                                                  Set<UUID> tasksWithAttachments,
                                                  Map<UUID, Integer> depthMap) {
        LinkedHashMap<String, List<ProjectTask>> grouped = new LinkedHashMap<>();
        // A custom-field grouping resolves every task's key in one batch
        // for the whole list, not once per task.
        CustomFieldGroupKeys.Grouping custom = CustomFieldGroupKeys.fieldIdOf(groupBy)
                .map(id -> customFieldGroupKeys.group(
                        id, tasks.stream().map(ProjectTask::getId).toList()))
                .orElse(null);

        for (ProjectTask task : tasks) {
            List<String> keys = custom != null
                    ? custom.keysOf(task.getId())
                    : groupKeysFor(task, groupBy, groupType);
            for (String k : keys) {
                grouped.computeIfAbsent(k, key -> new ArrayList<>()).add(task);
            }
        }

        // Stable group order for display
        List<Map.Entry<String, List<ProjectTask>>> ordered = new ArrayList<>(grouped.entrySet());
        if (custom != null) {
            // Custom-field groups take the order supplied by the batched grouping instead of first
            // appearance.
            ordered.sort(Map.Entry.comparingByKey(custom.order()));
        }
        if ("milestoneId".equals(groupBy)) {
            // Milestones have their own order; tasks without milestone go last.
            Map<String, Integer> orderByMilestone = milestoneOrders(grouped.keySet());
            // The sort is stable, so milestones with the same order keep their first-seen order.
            // The no-milestone group and unknown milestone ids get Integer.MAX_VALUE and go last.
            ordered.sort(Comparator.comparingInt(e ->
                    orderByMilestone.getOrDefault(e.getKey(), Integer.MAX_VALUE)));
        }

        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map.Entry<String, List<ProjectTask>> e : ordered) {
            String key = e.getKey();
            List<ProjectTask> list = e.getValue();

            // Each group is sliced with the same offset and size: a 7-task group with offset 5 and
            // size 5 returns items 5 and 6 with hasMore false.
            int total = list.size();
            int from = Math.min(offset, total);
            int to = Math.min(from + pageSize, total);

            List<ProjectTaskResponse> items = buildTaskResponses(
                    list.subList(from, to), userId, commentsCount, subTasksCount, tasksWithAttachments, false, from, depthMap);

            Map<String, Object> g = new LinkedHashMap<>();
            g.put("key", key);
            g.put("items", items);
            g.put("totalElements", total);
            g.put("page", effectivePage);
            g.put("size", pageSize);
            g.put("offset", from);
            // A zero page size reports 0 pages instead of dividing by zero.
            g.put("totalPages", pageSize > 0 ? (int) Math.ceil(total / (double) pageSize) : 0);
            g.put("hasMore", to < total);
            groups.add(g);
        }

        return groups;
    }

    /** Loads the order of the milestones appearing in the grouped result in one query. */
    private Map<String, Integer> milestoneOrders(Collection<String> groupKeys) {
        // Keys that are not UUIDs are skipped. Milestones not found in the repository have no
        // entry and sort with the no-milestone group.
        List<UUID> ids = new ArrayList<>();
        for (String key : groupKeys) {
            if (NO_MILESTONE_GROUP.equals(key)) continue;
            try {
                ids.add(UUID.fromString(key));
            } catch (IllegalArgumentException ignore) { /* not a milestone id */ }
        }
        if (ids.isEmpty()) return Map.of();
        Map<String, Integer> orders = new HashMap<>();
        for (Milestone milestone : milestoneRepository.findAllById(ids)) {
            orders.put(milestone.getId().toString(), milestone.getOrder());
        }
        return orders;
    }

    /**
     * Group keys for one task. A task can belong to several groups (performers, tags): for such
     * groupings the task is included in every corresponding group.
     */
    private static List<String> groupKeysFor(ProjectTask task, String groupBy, String groupType) {
        // Single-value groupings return a one-element list so that performers and tags, which can
        // return several keys, share the same calling loop.
        return switch (groupBy) {
            case "title" -> List.of(groupTitle(task, groupType));
            case "performerIds" -> groupPerformers(task);
            case "status" -> List.of(groupStatus(task));
            case "typeId" -> List.of(groupTypeId(task));
            case "priority" -> List.of(groupPriority(task));
            case "estimated" -> List.of(groupEstimated(task));
            case "actualResourceHours" -> List.of(groupActualResourceHours(task));
            case "startDate" -> List.of(groupDate(task.getStartDate(), "no_startDate", groupType));
            case "dueDate" -> List.of(groupDate(task.getDueDate(), "no_dueDate", groupType));
            case "tags" -> groupTags(task);
            case "milestoneId" -> List.of(groupMilestoneId(task));
            default -> List.of("unknown");
        };
    }

    /** Group by title: "value" — exact title, "first_letter" — first letter. */
    private static String groupTitle(ProjectTask task, String groupType) {
        String title = task.getTitle();
        if (title == null || title.isBlank()) return "no_title";
        String trimmed = title.trim();
        if ("first_letter".equalsIgnoreCase(groupType)) {
            // Only the first character is upper-cased, so "apple" and "Apple" share group "A". In
            // value mode the trimmed title is used and grouping is case-sensitive.
            return trimmed.substring(0, 1).toUpperCase(Locale.ROOT);
        }
        return trimmed;
    }

    /** All assigned performers; a task with several performers goes into several groups. */
    private static List<String> groupPerformers(ProjectTask task) {
        List<String> performers = task.getPerformerIds();
        if (performers != null && !performers.isEmpty()) {
            // Entries are trimmed and de-duplicated but not checked as UUIDs. Only when nothing
            // usable remains does the single performerId, then "no_performer", serve as the key.
            List<String> normalized = performers.stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .distinct()
                    .toList();
            if (!normalized.isEmpty()) return normalized;
        }
        UUID performer = task.getPerformerId();
        return performer != null ? List.of(performer.toString()) : List.of("no_performer");
    }

    private static String groupPriority(ProjectTask task) {
        UUID p = task.getPriority();
        return p != null ? p.toString() : "no_priority";
    }

    private static String groupStatus(ProjectTask task) {
        UUID status = task.getStatus();
        return status != null ? status.toString() : "no_status";
    }

    private static String groupTypeId(ProjectTask task) {
        UUID typeId = task.getTypeId();
        return typeId != null ? typeId.toString() : "no_typeId";
    }

    private static String groupMilestoneId(ProjectTask task) {
        UUID milestoneId = task.getMilestoneId();
        return milestoneId != null ? milestoneId.toString() : NO_MILESTONE_GROUP;
    }

    private static String groupEstimated(ProjectTask task) {
        Long v = task.getEstimated();
        return v != null ? v.toString() : "no_estimated";
    }

    private static String groupActualResourceHours(ProjectTask task) {
        Long v = task.getActualResourceHours();
        return v != null ? v.toString() : "no_actualResourceHours";
    }

    /** Group by dates: "day" — YYYY-MM-DD, "month" — YYYY-MM, "year" — YYYY (UTC). */
    static String groupDate(Date date, String emptyKey, String groupType) {
        if (date == null) return emptyKey;
        // A fresh SimpleDateFormat per call because the class is not thread-safe and this method
        // can run on several requests at once.
        SimpleDateFormat fmt;
        if ("month".equalsIgnoreCase(groupType)) {
            fmt = new SimpleDateFormat("yyyy-MM");
        } else if ("year".equalsIgnoreCase(groupType)) {
            fmt = new SimpleDateFormat("yyyy");
        } else { // "day" and the fallback
            fmt = new SimpleDateFormat("yyyy-MM-dd");
        }
        // Formatting in UTC keeps group keys the same regardless of the server's default time
        // zone.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(date);
    }

    /** A task goes into a group for every tag it has: tags = ["a","b"] → groups "a" and "b". */
    private static List<String> groupTags(ProjectTask task) {
        List<String> tags = task.getTags();
        if (tags == null || tags.isEmpty()) {
            return List.of("no_tag");
        }
        return tags.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .collect(Collectors.toList());
    }

    // ====== DTO builder ======

    /** Builds a response with batch-loaded statuses, reminders, attributes and depth. */
    public ProjectTaskResponse buildTaskResponse(ProjectTask task, UUID userId) {
        // A single task is built with its description, position 0 and a depth computed by walking
        // its own parent chain.
        List<ProjectTaskResponse> responses = this.buildTaskResponses(
                List.of(task), userId, null, null, null, true, 0, null);
        return responses.isEmpty() ? null : responses.get(0);
    }

    private List<ProjectTaskResponse> buildTaskResponses(List<ProjectTask> tasks, UUID userId,
                                                         Map<UUID, Integer> commentsCount,
                                                         Map<UUID, Integer> subTasksCount,
                                                         Set<UUID> tasksWithAttachments,
                                                         boolean includeDescription, int offset,
                                                         Map<UUID, Integer> depthMap) {
        // All lookups below run once per call, whatever the list length: reminders, statuses,
        // attribute values and hidden fields each cost one batch query.
        if (tasks == null || tasks.isEmpty()) return List.of();
        List<UUID> taskIds = tasks.stream()
                .map(ProjectTask::getId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        Map<UUID, TaskCalendarReminderResponse> remindersByTaskId =
                taskCalendarReminderService.resolveReminderResponses(userId, taskIds);

        // Statuses are keyed by id; tasks whose status is missing or unknown find no entry and
        // take the else branch below.
        Map<UUID, ItemStatus> statusesById = itemStatusRepository.findAllById(
                        tasks.stream()
                                .map(ProjectTask::getStatus)
                                .filter(Objects::nonNull)
                                .distinct()
                                .toList())
                .stream()
                .collect(Collectors.toMap(ItemStatus::getId, status -> status));

        // Batch-load attribute values for all tasks in one query
        Map<UUID, List<TaskAttributeValue>> attributesByTaskId = new HashMap<>();
        if (!taskIds.isEmpty()) {
            for (TaskAttributeValue value : taskAttributeValueRepository.findByParentIdInAndDeletedFalse(taskIds)) {
                attributesByTaskId.computeIfAbsent(value.getParentId(), k -> new ArrayList<>()).add(value);
            }
        }

        // Hidden field ids per task, read in one batch.
        Map<UUID, List<UUID>> hiddenFieldsByTaskId = hiddenFields.idsFor(taskIds);

        // the list passes its own map so sibling pages reuse one computed depth;
        // single-task callers get a fresh map computed from the tasks alone
        Map<UUID, Integer> effectiveDepth = depthMap != null ? depthMap : computeAbsoluteDepths(tasks);

        List<ProjectTaskResponse> responses = new ArrayList<>(tasks.size());
        for (int i = 0; i < tasks.size(); i++) {
            ProjectTask task = tasks.get(i);
            // A null entry is skipped but still uses up its index, so the positions of later tasks
            // are unchanged.
            if (task == null) continue;

            ProjectTaskResponse response = new ProjectTaskResponse(task, includeDescription);

            UUID id = task.getId();
            ItemStatus status = statusesById.get(task.getStatus());
            if (status != null) {
                response.setStatusName(status.getName());
                // Status name, group and the completed and cancelled flags all derive from the
                // loaded status row, so they change when the status definition changes, without
                // touching the task.
                response.setStatusGroup(StatusGroupReading.declared(status.getGroup()));
                response.setCompleted(TaskCompletionReading.looksFinished(status));
                response.setCancelled(TaskCompletionReading.looksCancelled(status));
            } else {
                response.setCompleted(task.isDeleted());
                response.setCancelled(false);
            }

            // counters — null-safe
            if (id != null && commentsCount != null) {
                response.setCommentsCount(commentsCount.getOrDefault(id, 0));
            }
            if (id != null && subTasksCount != null) {
                response.setSubTasksCount(subTasksCount.getOrDefault(id, 0));
            }

            // attribute values (hidden-vote values masked for this user) and hidden field ids
            if (id != null) {
                // Values are masked for this user before copying, and hasAttributes follows the
                // masked list rather than the entity flag.
                List<TaskAttributeValue> values = hiddenVoters.mask(attributesByTaskId.get(id), userId);
                response.setAttributes(values == null ? List.of() : new ArrayList<>(values));
                response.setHasAttributes(values != null && !values.isEmpty());
                response.setHiddenFieldIds(hiddenFieldsByTaskId.getOrDefault(id, List.of()));
            }
            // The attachment flag is overwritten only when a lookup set is given; otherwise the
            // constructor's value stays.
            if (id != null && tasksWithAttachments != null) {
                response.setHasAttachments(tasksWithAttachments.contains(id));
            }
            // absolute nesting depth from the declared parent chain (top-level = 0)
            if (id != null) {
                response.setDepth(effectiveDepth.getOrDefault(id, 0));
            }
            response.setCalendarReminder(remindersByTaskId.get(id));

            // The response order is the list position plus offset, not the stored order: with
            // offset 40 the items read 40, 41, 42, and so on.
            response.setOrder(offset + i);
            responses.add(response);
        }
        return responses;
    }

    /** Overload for callers without a depth map. */
    private static List<ProjectTaskResponse> toSequentialOrderResponses(
            List<ProjectTask> tasks, int offset,
            TaskCountResolver commentsCount, TaskCountResolver subTasksCount,
            TaskPredicateResolver tasksWithAttachments, boolean includeDescription
    ) {
        // Delegates with no depth map, so depths fall back to the parent-type rule.
        return toSequentialOrderResponses(tasks, offset, commentsCount, subTasksCount,
                tasksWithAttachments, includeDescription, null);
    }

    /**
     * Builds a response per task in list order, assigning sequential {@code order}.
     * Counters are null-safe (null {@code UUID} → 0, not an exception). The
     * {@code hasAttachments} flag is set only when the description is not included.
     */
    private static List<ProjectTaskResponse> toSequentialOrderResponses(
            List<ProjectTask> tasks, int offset,
            TaskCountResolver commentsCount, TaskCountResolver subTasksCount,
            TaskPredicateResolver tasksWithAttachments, boolean includeDescription,
            Map<UUID, Integer> depthMap
    ) {
        List<ProjectTaskResponse> out = new ArrayList<>(tasks.size());
        for (int i = 0; i < tasks.size(); i++) {
            ProjectTask task = tasks.get(i);
            UUID taskId = task.getId();
            // Counts are looked up only for tasks with an id; others get 0 without calling the
            // resolver.
            Integer comments = taskId == null ? 0 : commentsCount.resolve(taskId);
            Integer subTasks = taskId == null ? 0 : subTasksCount.resolve(taskId);
            ProjectTaskResponse response = new ProjectTaskResponse(task, comments, subTasks, includeDescription);
            // The attachment flag is looked up only for list views without description.
            if (!includeDescription && taskId != null) {
                response.setHasAttachments(tasksWithAttachments.test(taskId));
            }
            // Use real absolute depth when available, else 1 for a subtask and 0 otherwise.
            if (depthMap != null && taskId != null) {
                response.setDepth(depthMap.getOrDefault(taskId, 0));
            } else if (taskId != null) {
                ParentType pt = task.getParentType();
                response.setDepth(pt == ParentType.PROJECTTASK ? 1 : 0);
            }
            response.setOrder(offset + i);
            out.add(response);
        }
        return out;
    }

    // ====== Sorting ======

    private Comparator<ProjectTask> buildCustomComparator(List<ProjectTask> tasks,
                                                          List<SortEntry> sorting,
                                                          Map<UUID, Integer> commentsCount,
                                                          Map<UUID, Integer> subTasksCount) {
        // Preload only what sorting needs (null-safe). Collections are used for batched lookups.
        Set<UUID> priorityIds = new HashSet<>();
        Set<UUID> statusIds = new HashSet<>();
        Set<UUID> typeIds = new HashSet<>();
        // Performers and author sort by a user's name, not by its UUID.
        Set<UUID> userIds = new HashSet<>();
        Set<UUID> milestoneIds = new HashSet<>();
        Set<UUID> tagIds = new HashSet<>();
        boolean needPriority = false;
        boolean needStatus = false;
        boolean needType = false;
        boolean needUsers = false;
        boolean needMilestone = false;
        boolean needTags = false;

        // find out which lookups the requested sort fields need
        for (SortEntry s : sorting) {
            // The first pass only notes which lookups the requested fields need. Unknown fields
            // are ignored here and rejected in the second switch.
            String f = s.getField().toLowerCase(Locale.ROOT);
            switch (f) {
                case "priority" -> needPriority = true;
                case "status" -> needStatus = true;
                case "typeid" -> needType = true;
                case "performerids", "performerid", "authorid" -> needUsers = true;
                case "milestoneid", "milestone" -> needMilestone = true;
                case "tags", "tag" -> needTags = true;
            }
        }

        // When no lookup-backed field is requested, the id collection pass is skipped entirely.
        if (needPriority || needStatus || needType || needUsers || needMilestone || needTags) {
            for (ProjectTask t : tasks) {
                if (needPriority && t.getPriority() != null) priorityIds.add(t.getPriority());
                if (needStatus && t.getStatus() != null) statusIds.add(t.getStatus());
                if (needType && t.getTypeId() != null) typeIds.add(t.getTypeId());
                if (needMilestone && t.getMilestoneId() != null) milestoneIds.add(t.getMilestoneId());
                // Tag and performer lists are stored as strings, so only entries that parse as
                // UUIDs are looked up.
                if (needTags) collectUuids(t.getTags(), tagIds);
                if (needUsers) {
                    if (t.getAuthorId() != null) userIds.add(t.getAuthorId());
                    collectUuids(t.getPerformerIds(), userIds);
                    if (t.getPerformerId() != null) userIds.add(t.getPerformerId());
                }
            }
        }

        // Each needed lookup is one batch load over the collected ids. Fields not requested get an
        // empty map and no query.
        Map<UUID, Integer> priorityWeightMap = needPriority ? loadPriorityWeights(priorityIds) : Map.of();
        Map<UUID, Integer> statusOrderMap = needStatus ? loadStatusOrders(statusIds) : Map.of();
        Map<UUID, Integer> typeOrderMap = needType ? loadTypeOrders(typeIds) : Map.of();
        Map<UUID, String> userNameMap = needUsers ? loadUserNames(userIds) : Map.of();
        Map<UUID, String> milestoneNameMap = needMilestone ? loadMilestoneNames(milestoneIds) : Map.of();
        Map<UUID, String> tagNameMap = needTags ? loadTagNames(tagIds) : Map.of();

        Comparator<ProjectTask> comparator = null;

        for (SortEntry entry : sorting) {
            String field = entry.getField().toLowerCase(Locale.ROOT);
            // Only "asc", in any case, sorts ascending; any other value, including null, sorts
            // descending.
            boolean asc = "asc".equalsIgnoreCase(entry.getDir());

            Comparator<ProjectTask> fieldComparator;

            switch (field) {
                case "createdat" -> fieldComparator = nullSafeDateComparator(WorkspaceItem::getCreatedAt, asc);
                case "updatedat" -> fieldComparator = nullSafeDateComparator(ProjectTask::getUpdatedAt, asc);
                // "key" sorts by the numeric sequence rather than by the key text.
                case "key", "sequence" -> fieldComparator = nullSafeBigIntegerComparator(ProjectTask::getSequence, asc);

                case "startdate" -> fieldComparator = nullSafeDateComparator(ProjectTask::getStartDate, asc);
                case "duedate" -> fieldComparator = nullSafeDateComparator(ProjectTask::getDueDate, asc);
                case "title" -> fieldComparator = nullSafeStringComparator(ProjectTask::getTitle, asc);

                case "estimated" -> fieldComparator = nullSafeLongComparator(ProjectTask::getEstimated, asc);
                case "actualresourcehours", "actualhours", "spentresourcehours" -> fieldComparator =
                        nullSafeLongComparator(ProjectTask::getActualResourceHours, asc);

                case "subtaskscount" -> fieldComparator = countComparator(subTasksCount, asc);
                case "commentscount" -> fieldComparator = countComparator(commentsCount, asc);

                // Priority, status and type sort by their configured weight or index. A task
                // without the reference, or with an id not found, yields null and sorts first when
                // ascending.
                case "priority" -> fieldComparator =
                        nullSafeIntComparator(t -> t.getPriority() != null ? priorityWeightMap.get(t.getPriority()) : null, asc);
                case "status" -> fieldComparator = nullSafeIntComparator(t -> t.getStatus() != null ? statusOrderMap.get(t.getStatus()) : null, asc);
                case "typeid" -> fieldComparator = nullSafeIntComparator(t -> t.getTypeId() != null ? typeOrderMap.get(t.getTypeId()) : null, asc);
                case "authorid" -> fieldComparator = nullSafeStringComparator(
                        t -> t.getAuthorId() != null ? userNameMap.get(t.getAuthorId()) : null, asc);
                // Performer and tag sorts use the alphabetically smallest resolved name in the
                // task's list; see leadPerformerName.
                case "performerids", "performerid" -> fieldComparator = nullSafeStringComparator(
                        t -> leadPerformerName(t, userNameMap), asc);
                case "milestoneid", "milestone" -> fieldComparator = nullSafeStringComparator(
                        t -> t.getMilestoneId() != null ? milestoneNameMap.get(t.getMilestoneId()) : null, asc);
                case "tags", "tag" -> fieldComparator = nullSafeStringComparator(
                        t -> leadTagName(t, tagNameMap), asc);

                // The error lists SUPPORTED_SORT_FIELDS, so adding a case here also means adding
                // its name there.
                default -> throw new IllegalArgumentException(
                        "Unsupported sorting field: " + entry.getField()
                                + ". Supported: " + SUPPORTED_SORT_FIELDS);
            }

            // Entries chain in request order, so a later field only breaks ties left by earlier
            // ones: [status asc, dueDate desc] orders by status, then by due date within each
            // status.
            comparator = (comparator == null) ? fieldComparator : comparator.thenComparing(fieldComparator);
        }

        return comparator != null ? comparator : ProjectTaskService::compareForSmartList;
    }

    /**
     * Ids not found in the repository are simply absent, and their tasks sort as if they had no
     * priority. The same holds for statuses and types below.
     */
    private Map<UUID, Integer> loadPriorityWeights(Set<UUID> ids) {
        if (ids.isEmpty()) return Map.of();
        List<Priority> priorities = priorityRepository.findAllById(ids);
        Map<UUID, Integer> map = new HashMap<>();
        for (Priority p : priorities) map.put(p.getId(), p.getWeight());
        return map;
    }

    private Map<UUID, Integer> loadStatusOrders(Set<UUID> ids) {
        if (ids.isEmpty()) return Map.of();
        List<ItemStatus> statuses = itemStatusRepository.findAllById(ids);
        Map<UUID, Integer> map = new HashMap<>();
        for (ItemStatus s : statuses) map.put(s.getId(), s.getOrderIndex());
        return map;
    }

    private Map<UUID, Integer> loadTypeOrders(Set<UUID> ids) {
        if (ids.isEmpty()) return Map.of();
        List<TaskType> types = taskTypeRepository.findAllById(ids);
        Map<UUID, Integer> map = new HashMap<>();
        for (TaskType t : types) map.put(t.getId(), t.getOrderIndex());
        return map;
    }

    // ====== sort-by-user helpers ======

    /** Loads the display names of the referenced users; users without any display name are skipped. */
    private Map<UUID, String> loadUserNames(Set<UUID> userIds) {
        if (userIds.isEmpty()) return Map.of();
        List<UUID> ids = new ArrayList<>(userIds);
        Map<UUID, String> map = new HashMap<>();
        // Users are looked up in batches of USER_LOOKUP_BATCH ids.
        for (int from = 0; from < ids.size(); from += USER_LOOKUP_BATCH) {
            int to = Math.min(from + USER_LOOKUP_BATCH, ids.size());
            // The batch is copied out of the subList so the service gets a standalone list, not a
            // view backed by the full id list.
            for (User u : userService.findUsersByIdsSafe(new ArrayList<>(ids.subList(from, to)))) {
                if (u == null || u.getId() == null) continue;
                String display = displayNameOf(u);
                if (display != null) {
                    map.put(u.getId(), display);
                }
            }
        }
        return map;
    }

    /** First non-blank of name, nickname, username and email, lower-cased. */
    private static String displayNameOf(User u) {
        // The lower-cased result makes user-name sorting case-insensitive whichever name field
        // supplies it.
        return firstNonBlankLowerCase(u.getName(), u.getNickname(), u.getUsername(), u.getEmail());
    }

    /** Loads milestone names for sorting; deleted milestones are skipped. */
    private Map<UUID, String> loadMilestoneNames(Set<UUID> ids) {
        if (ids.isEmpty()) return Map.of();
        Map<UUID, String> map = new HashMap<>();
        for (Milestone m : milestoneRepository.findAllById(ids)) {
            // Deleted or unnamed milestones get no entry, so their tasks sort as if no milestone
            // were set.
            if (m == null || m.getId() == null || m.isDeleted()) continue;
            String name = firstNonBlankLowerCase(m.getName());
            if (name != null) {
                map.put(m.getId(), name);
            }
        }
        return map;
    }

    /** Loads tag names for sorting; deleted tags are skipped. */
    private Map<UUID, String> loadTagNames(Set<UUID> ids) {
        if (ids.isEmpty()) return Map.of();
        Map<UUID, String> map = new HashMap<>();
        for (Tag tag : tagService.findAllByIds(ids)) {
            if (tag == null || tag.getId() == null || tag.isDeleted()) continue;
            String name = firstNonBlankLowerCase(tag.getName());
            if (name != null) {
                map.put(tag.getId(), name);
            }
        }
        return map;
    }

    /**
     * Trims and lower-cases the first candidate with visible text; all-null or all-blank input
     * gives null.
     */
    private static String firstNonBlankLowerCase(String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null && !candidate.isBlank()) {
                return candidate.trim().toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    /** Collects parsable UUIDs from a raw string list into the target set; a list may carry junk ids. */
    private static void collectUuids(List<String> raw, Set<UUID> target) {
        if (raw == null) return;
        for (String value : raw) {
            UUID parsed = parseUuidOrNull(value);
            if (parsed != null) {
                target.add(parsed);
            }
        }
    }

    /**
     * Blank or malformed text gives null instead of an exception, so one junk entry cannot break a
     * sort.
     */
    private static UUID parseUuidOrNull(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Sort key for performers: the smallest resolved name among the task's performers. */
    private static String leadPerformerName(ProjectTask task, Map<UUID, String> nameMap) {
        String lead = minName(task.getPerformerIds(), nameMap);
        if (lead != null) {
            return lead;
        }
        // Falls back to the single performerId when no listed performer resolves to a name.
        return task.getPerformerId() != null ? nameMap.get(task.getPerformerId()) : null;
    }

    /** The same lead rule as {@link #leadPerformerName}, applied to tags. */
    private static String leadTagName(ProjectTask task, Map<UUID, String> tagNameMap) {
        return minName(task.getTags(), tagNameMap);
    }

    /** The alphabetically smallest resolved name among the raw ids, or null if none of them resolve. */
    private static String minName(List<String> rawIds, Map<UUID, String> nameMap) {
        // For example, ids resolving to "zoe" and "adam" plus one junk entry give "adam". A null
        // or empty list gives null.
        if (rawIds == null || rawIds.isEmpty()) return null;
        String best = null;
        for (String raw : rawIds) {
            UUID id = parseUuidOrNull(raw);
            if (id == null) {
                continue;
            }
            String name = nameMap.get(id);
            if (name != null && (best == null || name.compareTo(best) < 0)) {
                best = name;
            }
        }
        return best;
    }

    private static Comparator<ProjectTask> countComparator(Map<UUID, Integer> counts, boolean asc) {
        return (a, b) -> {
            // A task without an id or without an entry counts as 0, so tasks with no comments or
            // subtasks sort together with explicit zeros.
            int cmp = Integer.compare(countOf(counts, a), countOf(counts, b));
            return asc ? cmp : -cmp;
        };
    }

    private static int countOf(Map<UUID, Integer> counts, ProjectTask task) {
        if (counts == null || task.getId() == null) return 0;
        Integer v = counts.get(task.getId());
        return v == null ? 0 : v;
    }

    /**
     * Nulls come first ascending and last descending: ascending [null, a, b], descending [b, a,
     * null]. The string, long, BigInteger and int variants follow the same rule.
     */
    private static Comparator<ProjectTask> nullSafeDateComparator(Function<ProjectTask, Date> extractor, boolean asc) {
        return (a, b) -> {
            Date da = extractor.apply(a);
            Date db = extractor.apply(b);
            if (da == null && db == null) return 0;
            if (da == null) return asc ? -1 : 1;
            if (db == null) return asc ? 1 : -1;
            int cmp = da.compareTo(db);
            return asc ? cmp : -cmp;
        };
    }

    private static Comparator<ProjectTask> nullSafeStringComparator(Function<ProjectTask, String> extractor, boolean asc) {
        return (a, b) -> {
            String sa = extractor.apply(a);
            String sb = extractor.apply(b);
            if (sa == null && sb == null) return 0;
            if (sa == null) return asc ? -1 : 1;
            if (sb == null) return asc ? 1 : -1;
            // Strings compare ignoring case, so "Bug" and "bug" tie and fall through to the next
            // sort key.
            int cmp = sa.compareToIgnoreCase(sb);
            return asc ? cmp : -cmp;
        };
    }

    private static Comparator<ProjectTask> nullSafeLongComparator(Function<ProjectTask, Long> extractor, boolean asc) {
        return (a, b) -> {
            Long la = extractor.apply(a);
            Long lb = extractor.apply(b);
            if (la == null && lb == null) return 0;
            if (la == null) return asc ? -1 : 1;
            if (lb == null) return asc ? 1 : -1;
            int cmp = la.compareTo(lb);
            return asc ? cmp : -cmp;
        };
    }

    private static Comparator<ProjectTask> nullSafeBigIntegerComparator(Function<ProjectTask, BigInteger> extractor,
                                                                        boolean asc) {
        return (a, b) -> {
            BigInteger ba = extractor.apply(a);
            BigInteger bb = extractor.apply(b);
            if (ba == null && bb == null) return 0;
            if (ba == null) return asc ? -1 : 1;
            if (bb == null) return asc ? 1 : -1;
            int cmp = ba.compareTo(bb);
            return asc ? cmp : -cmp;
        };
    }

    private static Comparator<ProjectTask> nullSafeIntComparator(Function<ProjectTask, Integer> extractor, boolean asc) {
        return (a, b) -> {
            Integer ia = extractor.apply(a);
            Integer ib = extractor.apply(b);
            if (ia == null && ib == null) return 0;
            if (ia == null) return asc ? -1 : 1;
            if (ib == null) return asc ? 1 : -1;
            int cmp = ia.compareTo(ib);
            return asc ? cmp : -cmp;
        };
    }

    /**
     * Default smart-list order used when the request sends no explicit sorting.
     *
     * <p>Tasks compare by effective sort order first: a positive {@code sortOrder}
     * is used as is, otherwise one is derived from the legacy {@code order}.
     * Ties are then broken by the legacy {@code order}.
     */
    private static int compareForSmartList(ProjectTask left, ProjectTask right) {
        // A task with sortOrder 0 and order 2 counts as 3 × 65535 = 196605, so it sorts after a
        // task with sortOrder 131070.
        long leftSort = effectiveSortOrder(left);
        long rightSort = effectiveSortOrder(right);
        int bySort = Long.compare(leftSort, rightSort);
        if (bySort != 0) {
            return bySort;
        }

        // Negative legacy orders count as 0 when breaking ties.
        int byOrder = Integer.compare(Math.max(left.getOrder(), 0), Math.max(right.getOrder(), 0));
        if (byOrder != 0) {
            return byOrder;
        }

        // Tasks still equal here compare as equal; callers add TIE_BREAK_BY_ID for a fixed final
        // order.
        return 0;
    }

    private static long effectiveSortOrder(ProjectTask task) {
        long sortOrder = task.getSortOrder();
        if (sortOrder > 0) {
            return sortOrder;
        }
        // A missing or non-positive sortOrder is derived from the order index: order 0 gives
        // 65535, order 4 gives 327675, and a negative order counts as 0.
        return (Math.max(task.getOrder(), 0) + 1L) * SORT_ORDER_STEP;
    }

    // ====== local cross-service helpers ======

    /** Batched comment counters per task. */
    private Map<UUID, Integer> resolveCommentsCount(List<ProjectTask> tasks) {
        if (tasks == null || tasks.isEmpty()) return Map.of();

        List<UUID> ids = tasks.stream().map(ProjectTask::getId).filter(Objects::nonNull).toList();
        if (ids.isEmpty()) return Map.of();

        // Comments of a task may be stored under any of these parent type tokens.
        List<String> parentTypes = List.of("TASK", "PROJECTTASK", "5");
        List<CommentRepository.ParentCount> rows =
                commentRepository.countByParentTypeInAndParentIdIn(parentTypes, ids);
        Map<UUID, Integer> out = new HashMap<>();
        for (CommentRepository.ParentCount row : rows) {
            if (row != null && row.getParentId() != null && row.getCnt() != null) {
                // a pathological dataset must not silently roll the badge over
                out.put(row.getParentId(), Math.toIntExact(row.getCnt()));
            }
        }
        return out;
    }

    /**
     * Returns the subset of {@code tasks} that have at least one attachment in a single
     * batched query.
     */
    private Set<UUID> resolveHasAttachments(List<ProjectTask> tasks) {
        if (tasks == null || tasks.isEmpty()) return Set.of();
        List<UUID> ids = tasks.stream().map(ProjectTask::getId).filter(Objects::nonNull).toList();
        if (ids.isEmpty()) return Set.of();

        // Uses the same parent type tokens as the comment count; a task is flagged only when its
        // count is above zero.
        List<String> parentTypes = List.of("TASK", "PROJECTTASK", "5");
        List<AttachmentRepository.ParentCount> rows =
                attachmentRepository.countByParentTypeInAndParentIdIn(parentTypes, ids);
        if (rows == null || rows.isEmpty()) return Set.of();

        Set<UUID> out = new HashSet<>();
        for (AttachmentRepository.ParentCount row : rows) {
            if (row == null || row.getParentId() == null || row.getCnt() == null) continue;
            if (row.getCnt() > 0L) out.add(row.getParentId());
        }
        return out;
    }

    /**
     * Expands {@code excludeIds} to all reachable descendants. The traversal is a
     * BFS over {@code taskRepository.findByParentIdInAndDeletedFalse} that stops
     * when no new ids are found.
     */
    private Set<UUID> resolveExcludedSet(List<UUID> excludeIds) {
        if (excludeIds == null || excludeIds.isEmpty()) return Set.of();

        // Seeds exclude nulls but are kept even if no such task exists. Each level costs one
        // children query.
        Set<UUID> visited = new HashSet<>();
        for (UUID id : excludeIds) {
            if (id != null) visited.add(id);
        }
        if (visited.isEmpty()) return Set.of();

        List<UUID> frontier = new ArrayList<>(visited);
        while (!frontier.isEmpty()) {
            List<ProjectTask> children = taskRepository.findByParentIdInAndDeletedFalse(frontier);
            List<UUID> next = new ArrayList<>();
            for (ProjectTask child : children) {
                // Set.add returns false for ids already seen, so a parent cycle in the data ends
                // the loop instead of repeating.
                if (visited.add(child.getId())) {
                    next.add(child.getId());
                }
            }
            frontier = next;
        }
        return visited;
    }

    /**
     * For a set of tasks attaches a subtask tree limited by subTasksSize elements and maxDepth levels,
     * filling subTasks recursively.
     */
    private void attachSubTasksTree(List<ProjectTaskResponse> items, int subTasksSize, int maxDepth, int currentDepth, UUID userId) {
        // Overload without exclusions: every viewable child may be attached.
        attachSubTasksTree(items, subTasksSize, maxDepth, currentDepth, userId, Set.of());
    }

    private void attachSubTasksTree(List<ProjectTaskResponse> items, int subTasksSize, int maxDepth, int currentDepth, UUID userId, Set<UUID> excludedSet) {
        // Stops when there is nothing to expand or the level limit is passed; each call runs one
        // children query for the whole list.
        if (items == null || items.isEmpty() || currentDepth > maxDepth) return;
        List<UUID> parentIds = items.stream().map(ProjectTaskResponse::getId).toList();
        // Fetch all children in a single query instead of N+1
        List<ProjectTask> allChildren = taskRepository.findByParentIdInAndDeletedFalse(parentIds);
        Map<UUID, List<ProjectTask>> childrenByParent = allChildren.stream()
                .collect(Collectors.groupingBy(ProjectTask::getParentId));
        for (ProjectTaskResponse resp : items) {
            List<ProjectTask> children = childrenByParent.getOrDefault(resp.getId(), List.of());
            if (children.isEmpty()) continue;
            // A child's depth builds on its parent response's depth, so the tree stays absolute
            // when the top level carries absolute depths.
            int childDepth = resp.getDepth() + 1;
            List<ProjectTaskResponse> nested = children.stream()
                    .filter(c -> !excludedSet.contains(c.getId()))
                    .filter(c -> can(userId.toString(), c.getId(), AccessRight.VIEW))
                    .limit(subTasksSize)
                    .map(child -> {
                        ProjectTaskResponse r = new ProjectTaskResponse(child, false);
                        r.setDepth(childDepth);
                        // Each attached child costs its own subtask count query, summing the
                        // counts returned for that one id.
                        r.setSubTasksCount((int) taskRepository.countByParentTypeAndParentIdIn(ParentType.PROJECTTASK.getValue(), List.of(child.getId()))
                                .stream().mapToLong(pc -> pc.getCnt() != null ? pc.getCnt() : 0).sum());
                        return r;
                    })
                    .toList();
            resp.setSubTasks(nested);
            // Recursion passes only the children just attached, so deeper levels are limited both
            // by size and by maxDepth.
            if (currentDepth < maxDepth) {
                attachSubTasksTree(nested, subTasksSize, maxDepth, currentDepth + 1, userId, excludedSet);
            }
        }
    }

    /**
     * Computes the absolute nesting level relative to the top-level for all tasks in one pass
     * over {@code parentType == PROJECTTASK}. For each row:
     * {@code depth = depth(parent) + 1}, where {@code depth(parent) = 0} for top-level
     * parents and {@code 0} for top-level tasks themselves.
     */
    Map<UUID, Integer> computeAbsoluteDepths(Collection<ProjectTask> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return Map.of();
        }
        // Tasks in the input are cached first, so only ancestors outside the list are fetched.
        Map<UUID, ProjectTask> cache = new HashMap<>();
        for (ProjectTask t : tasks) {
            if (t == null || t.getId() == null) continue;
            cache.put(t.getId(), t);
        }
        // Pull any parents that aren't in this list. BFS until every chain is covered.
        Set<UUID> need = new HashSet<>();
        for (ProjectTask t : tasks) {
            if (t == null) continue;
            UUID pid = t.getParentId();
            if (t.getParentType() == ParentType.PROJECTTASK && pid != null && !cache.containsKey(pid)) {
                need.add(pid);
            }
        }
        // Missing ancestors are fetched one level per query until no new task-parent id turns up.
        // Ids not found simply end their chain.
        while (!need.isEmpty()) {
            List<ProjectTask> fetched = taskRepository.findAllById(need);
            Set<UUID> nextNeed = new HashSet<>();
            for (ProjectTask p : fetched) {
                if (p == null || p.getId() == null) continue;
                cache.put(p.getId(), p);
                UUID pid = p.getParentId();
                if (p.getParentType() == ParentType.PROJECTTASK && pid != null && !cache.containsKey(pid)) {
                    nextNeed.add(pid);
                }
            }
            need = nextNeed;
        }
        Map<UUID, Integer> memo = new HashMap<>();
        Map<UUID, Integer> out = new HashMap<>();
        for (ProjectTask t : tasks) {
            if (t == null || t.getId() == null) continue;
            // A fresh path set per task is enough for cycle detection; memo results are shared
            // across tasks. For A under a sprint, B under A and C under B, the depths are 0, 1 and
            // 2.
            out.put(t.getId(), resolveAbsoluteDepthRec(t, cache, memo, new HashSet<>()));
        }
        return out;
    }

    /**
     * Refuses a parent assignment that would close a cycle: the task reaching
     * itself through its own candidate chain. Climbs only {@code PROJECTTASK}
     * parents (a sprint or project root terminates the chain), loads persisted
     * rows fresh, and carries its own visited-set guard for data that is
     * already corrupted.
     */
    private void refuseParentCycle(ProjectTask task, UUID newParentId, ParentType newParentType) {
        if (newParentId == null || task == null || task.getId() == null) {
            return;
        }
        // The requested type wins; without one the task's current type decides whether the new
        // parent can have ancestors.
        ParentType type = newParentType != null ? newParentType : task.getParentType();
        if (type != ParentType.PROJECTTASK) {
            return; // a sprint or project root has no ancestors — no chain to close
        }
        if (newParentId.equals(task.getId())) {
            throw new IllegalArgumentException(
                    "Task cannot be its own parent: " + task.getId());
        }
        Set<UUID> walked = new HashSet<>();
        // Each step loads one ancestor by id. The walk stops at a non-task parent, a missing row,
        // or an id already walked, which covers data that already holds a cycle not passing
        // through this task.
        for (UUID cursor = newParentId; cursor != null && walked.add(cursor); ) {
            ProjectTask parent = taskRepository.findById(cursor).orElse(null);
            if (parent == null || parent.getParentType() != ParentType.PROJECTTASK) {
                return; // sprint/project root or dangling id terminates the chain
            }
            UUID next = parent.getParentId();
            // For example, moving T under P while P's parent is T would make T its own
            // grandparent, so it is refused.
            if (task.getId().equals(next)) {
                throw new IllegalArgumentException(
                        "Task cannot be its own parent: " + task.getId()
                                + " would close a cycle through " + cursor);
            }
            cursor = next;
        }
    }

    private int resolveAbsoluteDepthRec(ProjectTask t, Map<UUID, ProjectTask> cache,
                                        Map<UUID, Integer> memo, Set<UUID> onPath) {
        // Memoized depths are reused across tasks in the same computation.
        if (t == null) return 0;
        UUID id = t.getId();
        if (id != null) {
            Integer cached = memo.get(id);
            if (cached != null) return cached;
            // An id already on the current path means the parent chain loops back, and that task
            // counts as depth 0.
            if (!onPath.add(id)) {
                // cycle in seed data — bail with 0 instead of looping
                return 0;
            }
        }
        int d;
        if (t.getParentType() == ParentType.PROJECTTASK && t.getParentId() != null) {
            ProjectTask parent = cache.get(t.getParentId());
            // A parent not found in the cache ends the chain, so the task is treated as top-level;
            // otherwise the depth is one more than the parent's.
            d = parent == null ? 0 : 1 + resolveAbsoluteDepthRec(parent, cache, memo, onPath);
        } else {
            d = 0;
        }
        if (id != null) {
            memo.put(id, d);
            // The id leaves the path once resolved, so sibling branches may pass through it again.
            onPath.remove(id);
        }
        return d;
    }

    /** Batched counters of child tasks ({@code PROJECTTASK} parent type) per task. */
    private Map<UUID, Integer> resolveSubTasksCount(List<ProjectTask> tasks) {
        if (tasks == null || tasks.isEmpty()) return Map.of();
        List<UUID> ids = tasks.stream().map(ProjectTask::getId).filter(Objects::nonNull).toList();
        if (ids.isEmpty()) return Map.of();
        // Only children with the PROJECTTASK parent type are counted. Tasks without subtasks have
        // no entry, and callers read them as 0.
        List<TaskRepository.ParentCount> rows =
                taskRepository.countByParentTypeAndParentIdIn(ParentType.PROJECTTASK.getValue(), ids);
        Map<UUID, Integer> out = new HashMap<>();
        for (TaskRepository.ParentCount row : rows) {
            if (row != null && row.getParentId() != null && row.getCnt() != null) {
                // a pathological dataset must not silently roll the badge over
                out.put(row.getParentId(), Math.toIntExact(row.getCnt()));
            }
        }
        return out;
    }

}
