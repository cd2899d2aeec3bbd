package com.eldanix.service;

import com.eldanix.log.LoggingService;
import com.eldanix.model.Change;
import com.eldanix.model.ItemStatus;
import com.eldanix.model.Milestone;
import com.eldanix.model.ParentType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.MilestoneHealth;
import com.eldanix.payload.MilestoneStatus;
import com.eldanix.payload.request.CreateMilestoneRequest;
import com.eldanix.payload.request.UpdateMilestoneRequest;
import com.eldanix.payload.response.MilestoneStatisticsResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.ItemStatusRepository;
import com.eldanix.repository.MilestoneRepository;
import com.eldanix.repository.TaskRepository;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Milestone lifecycle service.
 * <p>
 * A milestone groups tasks into phases. This service decides:
 * <ul>
 * <li>how to measure its {@link #progress(UUID) progress}, counting only the
 * tasks that still matter,</li>
 * <li>when that progress moves its status forward on its own,</li>
 * <li>how it is confirmed, reopened or deleted.</li>
 * </ul>
 * A milestone never reaches {@link MilestoneStatus#DONE} by itself: even at
 * 100% it goes to {@link MilestoneStatus#IN_REVIEW} and only {@link #confirm}
 * can move it to {@link MilestoneStatus#DONE}.
 */
@Service
public class MilestoneService {

    private final MilestoneRepository milestoneRepository;
    private final TaskRepository taskRepository;
    private final ItemStatusRepository itemStatusRepository;
    private final EntityManager entityManager;
    private final ChangeLogService changeLogService;
    private final LoggingService loggingService;

    public MilestoneService(MilestoneRepository milestoneRepository,
            TaskRepository taskRepository,
            ItemStatusRepository itemStatusRepository,
            EntityManager entityManager,
            ChangeLogService changeLogService,
            LoggingService loggingService) {
        this.milestoneRepository = milestoneRepository;
        this.taskRepository = taskRepository;
        this.itemStatusRepository = itemStatusRepository;
        this.entityManager = entityManager;
        this.changeLogService = changeLogService;
        this.loggingService = loggingService;
    }

    /** Status group values this service reads. */
    static final String STATUS_GROUP_PLANNED = "planned";
    static final String STATUS_GROUP_NOT_STARTED = "not_started";
    static final String STATUS_GROUP_COMPLETED = "completed";
    static final String STATUS_GROUP_CANCELLED = "cancelled";

    /** Groups whose task has not actually been picked up yet. */
    private static final Set<String> GROUPS_NOT_YET_STARTED = Set.of(
            STATUS_GROUP_PLANNED, STATUS_GROUP_NOT_STARTED);

    /** Change-log event names. */
    public static final String MILESTONE_CONFIRMED = "MILESTONE_CONFIRMED";
    public static final String MILESTONE_REOPENED = "MILESTONE_REOPENED";

    // ---------------------------------------------------------------- lookup

    /** Loads a milestone that exists and is not deleted. */
    @Transactional(readOnly = true, noRollbackFor = MilestoneNotFoundException.class)
    public Milestone findOrThrow(UUID id) {
        // noRollbackFor lets a caller catch a not-found and still commit the surrounding
        // transaction.
        Milestone milestone = milestoneRepository.findById(id)
                .orElseThrow(() -> notFound(id));
        // A soft-deleted milestone is reported exactly like a missing one.
        if (milestone.isDeleted()) {
            throw notFound(id);
        }
        return milestone;
    }

    /** Milestones of a project ordered the way the list shows them. */
    @Transactional(readOnly = true)
    public List<Milestone> listByProject(UUID projectId) {
        if (projectId == null) {
            return List.of();
        }
        // Sorts a copy, never the list the repository returned.
        List<Milestone> milestones = new ArrayList<>(
                milestoneRepository.findByProjectIdAndDeletedFalse(projectId));
        // Ties on order go to the older item, with a missing creation date last. The id breaks any
        // remaining tie, so the order is the same on every call.
        milestones.sort(Comparator.comparingInt(Milestone::getOrder)
                .thenComparing(WorkspaceItem::getCreatedAt,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(Milestone::getId));
        return milestones;
    }

    // ---------------------------------------------------------------- progress

    /**
     * A milestone's advancement, as counted by the tasks that count.
     *
     * @param percent        {@code completed / totalTasks}, or {@code null} when
     *                       nothing is left to measure
     * @param totalTasks     tasks that still count, i.e. excluding the cancelled
     * @param completedTasks tasks that reached the end
     * @param cancelledTasks tasks excluded from the calculation
     */
    public record Progress(Integer percent, long totalTasks, long completedTasks, long cancelledTasks) {
    }

    private static final Progress NOTHING_TO_MEASURE = new Progress(null, 0, 0, 0);

    /**
     * Advancement of one milestone.
     * <p>
     * A task is counted when it is neither deleted nor cancelled. A finished one
     * contributes to the numerator too. When no task is left to count —
     * because the milestone is empty or every task was cancelled — the result is
     * {@code percent = null} with a zero denominator instead of a division by zero.
     */
    @Transactional(readOnly = true)
    public Progress progress(UUID milestoneId) {
        return progressOf(activeTasks(milestoneId));
    }

    /** Advancement of a set of already-loaded tasks. */
    private Progress progressOf(List<ProjectTask> tasks) {
        // Returns early so that an empty list never runs a status query.
        if (tasks.isEmpty()) {
            return NOTHING_TO_MEASURE;
        }
        return progressOf(tasks, loadStatuses(tasks));
    }

    /**
     * Advancement of an already-loaded set of tasks, reusing the statuses
     * resolved for the whole batch.
     */
    private Progress progressOf(List<ProjectTask> tasks, Map<UUID, ItemStatus> statuses) {
        if (tasks.isEmpty()) {
            return NOTHING_TO_MEASURE;
        }
        long cancelled = tasks.stream().filter(t -> isCancelled(t, statuses)).count();
        long counted = tasks.size() - cancelled;
        if (counted == 0) {
            // Keeps the cancelled count, so the caller can still tell an all-cancelled milestone
            // from an empty one.
            return new Progress(null, 0, 0, cancelled);
        }
        // Completed and cancelled never overlap (see isCompleted), so completed is at most
        // counted.
        long completed = tasks.stream().filter(t -> isCompleted(t, statuses)).count();
        // Cancelled tasks leave the denominator. For example, 5 tasks with 1 cancelled and 2
        // completed give 2 * 100 / 4 = 50. 2 completed out of 3 counted give 66.67, which rounds
        // to 67.
        int percent = (int) Math.round(completed * 100.0 / counted);
        return new Progress(percent, counted, completed, cancelled);
    }

    private List<ProjectTask> activeTasks(UUID milestoneId) {
        if (milestoneId == null) {
            return List.of();
        }
        List<ProjectTask> tasks = taskRepository.findByMilestoneIdAndDeletedFalse(milestoneId);
        // A null from the repository is treated as no tasks.
        return tasks == null ? List.of() : tasks;
    }

    // ------------------------------------------------------------------------
    // Health / upcoming / statistics
    // ------------------------------------------------------------------------

    /** A milestone's reading: its data, its advancement and its health. */
    public record MilestoneReading(Milestone milestone, Progress progress, MilestoneHealth health) {
    }

    /** One page of the upcoming view. */
    public record UpcomingPage(List<MilestoneReading> content, int page, int size, int totalPages, long totalElements) {
    }

    /** Default page size of the upcoming view. */
    public static final int UPCOMING_DEFAULT_PAGE_SIZE = 20;

    /** Hard cap of the upcoming view, whatever is asked for. */
    public static final int UPCOMING_MAX_PAGE_SIZE = 100;

    /** Ordering of the upcoming view: deadline, then the same order as the list. */
    private static final Comparator<Milestone> UPCOMING_ORDER = Comparator
            .comparing(Milestone::getEndDatePlan, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparingInt(Milestone::getOrder)
            .thenComparing(Milestone::getId);

    /**
     * Advancement of several milestones at once.
     * <p>
     * The lists read every milestone of a project, so counting with
     * {@link #progress} would issue one query per milestone. One query brings all
     * the tasks and each milestone is counted in memory with the same rule.
     * Milestones with nothing to measure are returned with {@code percent = null}.
     */
    @Transactional(readOnly = true)
    public Map<UUID, Progress> progressByMilestone(Collection<UUID> milestoneIds) {
        Map<UUID, Progress> result = new LinkedHashMap<>();
        if (milestoneIds == null || milestoneIds.isEmpty()) {
            return result;
        }
        // Removes duplicates while keeping the caller's first-seen order, then drops nulls. The
        // result map follows that order.
        List<UUID> ids = new ArrayList<>(new LinkedHashSet<>(milestoneIds));
        ids.removeIf(Objects::isNull);
        if (ids.isEmpty()) {
            return result;
        }
        List<ProjectTask> tasks = taskRepository.findByMilestoneIdInAndDeletedFalse(ids);
        if (tasks == null) {
            tasks = List.of();
        }
        // Every requested id gets an empty bucket, so a milestone without tasks still appears,
        // with NOTHING_TO_MEASURE.
        Map<UUID, List<ProjectTask>> byMilestone = new HashMap<>();
        for (UUID id : ids) {
            byMilestone.put(id, new ArrayList<>());
        }
        for (ProjectTask task : tasks) {
            // Tasks belonging to a milestone that was not requested have no bucket and are
            // ignored.
            if (task != null && !task.isDeleted() && task.getMilestoneId() != null) {
                List<ProjectTask> bucket = byMilestone.get(task.getMilestoneId());
                if (bucket != null) {
                    bucket.add(task);
                }
            }
        }
        // One status query for the tasks of all milestones, shared by every progressOf call below.
        Map<UUID, ItemStatus> statuses = loadStatuses(tasks);
        for (UUID id : ids) {
            result.put(id, progressOf(byMilestone.get(id), statuses));
        }
        return result;
    }

    /**
     * Project KPIs, computed from the same facts the tables show.
     *
     * @param tzOffsetMinutes the caller's offset from UTC, in minutes
     */
    @Transactional(readOnly = true)
    public MilestoneStatisticsResponse statistics(UUID projectId, Integer tzOffsetMinutes) {
        MilestoneStatisticsResponse response = new MilestoneStatisticsResponse();

        List<Milestone> milestones = listByProject(projectId);
        List<UUID> ids = new ArrayList<>(milestones.size());
        for (Milestone milestone : milestones) {
            ids.add(milestone.getId());
        }
        Map<UUID, Progress> progressById = progressByMilestone(ids);
        // The same instant and offset are used for every milestone, so all of them are judged
        // against one moment.
        ZoneOffset offset = MilestoneHealthReading.offsetOf(tzOffsetMinutes);
        Instant now = Instant.now();

        // Status distribution: every status appears, with zero when empty.
        Map<MilestoneStatus, Long> counts = new LinkedHashMap<>();
        for (MilestoneStatus status : MilestoneStatus.values()) {
            counts.put(status, 0L);
        }

        long completed = 0;
        long tasksTotal = 0;
        long tasksCompleted = 0;
        long needAttention = 0;
        long progressSum = 0;
        int measured = 0;

        for (Milestone milestone : milestones) {
            MilestoneStatus status = statusOf(milestone);
            counts.merge(status, 1L, Long::sum);
            if (status == MilestoneStatus.DONE) {
                completed++;
            }
            Progress progress = progressById.get(milestone.getId());
            if (progress == null) {
                progress = NOTHING_TO_MEASURE;
            }
            tasksTotal += progress.totalTasks();
            tasksCompleted += progress.completedTasks();
            if (progress.percent() != null) {
                progressSum += progress.percent();
                measured++;
            }
            // Health uses the same progress that feeds the totals, so both agree.
            if (needsAttention(healthOf(milestone, progress, now, offset))) {
                needAttention++;
            }
        }

        MilestoneStatisticsResponse.Summary summary = response.getSummary();
        summary.setTotalMilestones(milestones.size());
        summary.setCompleted(completed);
        summary.setTasksTotal(tasksTotal);
        summary.setTasksCompleted(tasksCompleted);
        summary.setNeedAttention(needAttention);
        // The overall mean covers only milestones with something to measure:
        // counting the empty ones as zero would punish a milestone for existing.
        summary.setOverallProgress(measured == 0 ? null : (int) Math.round((double) progressSum / measured));

        long total = milestones.size();
        for (Map.Entry<MilestoneStatus, Long> entry : counts.entrySet()) {
            MilestoneStatisticsResponse.StatusDistributionItem item = new MilestoneStatisticsResponse.StatusDistributionItem();
            item.setStatus(entry.getKey().name());
            item.setCount(entry.getValue());
            // This value is not rounded: 1 of 3 milestones gives 33.333… An empty project gives 0
            // for every status.
            item.setPercentage(toPercentage(entry.getValue(), total));
            response.getStatusDistribution().add(item);
        }
        return response;
    }

    /**
     * The milestones that have to be shown, earliest planned end first, paginated.
     * <p>
     * The whole project is sorted before slicing; only the sliced page pays for
     * the per-milestone progress.
     */
    @Transactional(readOnly = true)
    public UpcomingPage upcoming(UUID projectId, int page, int size, boolean includeCompleted,
            Integer tzOffsetMinutes) {
        int safePage = Math.max(0, page);
        // Zero or negative sizes fall back to 20. Anything above 100 is capped at 100.
        int safeSize = size <= 0 ? UPCOMING_DEFAULT_PAGE_SIZE : Math.min(size, UPCOMING_MAX_PAGE_SIZE);

        List<Milestone> visible = new ArrayList<>();
        for (Milestone milestone : listByProject(projectId)) {
            // A null status reads as NOT_STARTED, so such milestones are never hidden here.
            if (!includeCompleted && statusOf(milestone) == MilestoneStatus.DONE) {
                continue;
            }
            visible.add(milestone);
        }
        visible.sort(UPCOMING_ORDER);

        long totalElements = visible.size();
        // For example, 45 visible milestones with size 20 give 3 pages. With none visible the
        // result is 0 pages.
        int totalPages = (int) Math.ceil(totalElements / (double) safeSize);
        // Long arithmetic keeps page * size from overflowing. A page past the end clamps to
        // totalElements and yields an empty slice.
        long fromIndex = Math.min((long) safePage * safeSize, totalElements);
        long toIndex = Math.min(fromIndex + safeSize, totalElements);
        List<Milestone> slice = visible.subList((int) fromIndex, (int) toIndex);

        List<UUID> ids = new ArrayList<>(slice.size());
        for (Milestone milestone : slice) {
            ids.add(milestone.getId());
        }
        Map<UUID, Progress> progressById = progressByMilestone(ids);
        ZoneOffset offset = MilestoneHealthReading.offsetOf(tzOffsetMinutes);
        Instant now = Instant.now();

        List<MilestoneReading> content = new ArrayList<>(slice.size());
        for (Milestone milestone : slice) {
            Progress progress = progressById.get(milestone.getId());
            if (progress == null) {
                progress = NOTHING_TO_MEASURE;
            }
            content.add(new MilestoneReading(milestone, progress, healthOf(milestone, progress, now, offset)));
        }
        return new UpcomingPage(content, safePage, safeSize, totalPages, totalElements);
    }

    private MilestoneHealth healthOf(Milestone milestone, Progress progress, Instant now, ZoneOffset offset) {
        return MilestoneHealthReading.read(statusOf(milestone), milestone.getStartDatePlan(),
                milestone.getEndDatePlan(), progress.percent(), now, offset);
    }

    /** Health that deserves attention in the KPIs. */
    private static boolean needsAttention(MilestoneHealth health) {
        return health == MilestoneHealth.AT_RISK || health == MilestoneHealth.DELAYED;
    }

    private static MilestoneStatus statusOf(Milestone milestone) {
        // A null status reads as NOT_STARTED everywhere this helper is used.
        return milestone.getStatus() == null ? MilestoneStatus.NOT_STARTED : milestone.getStatus();
    }

    private static double toPercentage(long numerator, long denominator) {
        // A zero or negative denominator gives 0 instead of dividing.
        if (denominator <= 0 || numerator <= 0) {
            return 0.0d;
        }
        return numerator * 100.0d / denominator;
    }

    // ------------------------------------------------------------------------
    // Create / update / delete
    // ------------------------------------------------------------------------

    /**
     * Creates a milestone named by the request inside its project.
     *
     * @throws MilestoneValidationException when the request is incomplete
     */
    @Transactional(noRollbackFor = MilestoneValidationException.class)
    public Milestone create(CreateMilestoneRequest request, UUID userId, UUID deviceId) throws IOException {
        if (request == null || request.getProjectId() == null) {
            throw new MilestoneValidationException("projectId is required");
        }
        if (request.getName() == null || request.getName().isBlank()) {
            throw new MilestoneValidationException("name is required");
        }

        Milestone milestone = new Milestone();
        // Stored trimmed. A blank name was rejected above.
        milestone.setName(request.getName().trim());
        // anchored in the project
        milestone.setProjectId(request.getProjectId());
        milestone.setDescription(request.getDescription());
        milestone.setIcon(request.getIcon());
        milestone.setResponsibleUserId(request.getResponsibleUserId());
        milestone.setStartDatePlan(request.getStartDatePlan());
        milestone.setStartDateFact(request.getStartDateFact());
        milestone.setEndDatePlan(request.getEndDatePlan());
        milestone.setEndDateFact(request.getEndDateFact());
        // A new milestone always starts NOT_STARTED. The request cannot choose its status.
        milestone.setStatus(MilestoneStatus.NOT_STARTED);
        milestone.setCreatedAt(new Date());
        milestone.setUpdatedAt(new Date());
        milestone.setDeleted(false);
        milestone.setInheritAccess(true);
        milestone.setInheritRoles(true);

        // A missing or NONE parent type becomes PROJECT. An unknown raw value is rejected by
        // parentType.
        if (request.getParentId() != null) {
            ParentType parentType = request.getParentType() != null ? 
            		parentType(request.getParentType()) : ParentType.PROJECT;
            if (parentType == null || parentType == ParentType.NONE) {
                parentType = ParentType.PROJECT;
            }
            milestone.setParentId(request.getParentId());
            milestone.setParentType(parentType);
        } else {
            // Without a parent the project itself is the parent.
            milestone.setParentId(request.getProjectId());
            milestone.setParentType(ParentType.PROJECT);
        }

        // Without an explicit order the milestone goes to the end of the list.
        milestone.setOrder(request.getOrder() != null ? request.getOrder()
                : nextOrder(request.getProjectId()));

        return entityManager.createWorkspaceItem(milestone, userId, deviceId);
    }

    private ParentType parentType(Integer raw) {
    	try {
    		return ParentType.fromValue(raw);
    	} catch (IllegalArgumentException e) {
    		// Turns the enum's rejection into the same validation error as the other request
    		// checks.
    		throw new MilestoneValidationException("Unknown parentType: " + raw);
    	}
    }
    

    /** Appends the milestone at the end of its project's list. */
    private int nextOrder(UUID projectId) {
        // Gaps are not filled. Orders 0, 3 and 1 give 4.
        List<Milestone> existing = milestoneRepository.findByProjectIdAndDeletedFalse(projectId);
        if (existing == null || existing.isEmpty()) {
            return 0;
        }
        // Starting at -1 makes a list of only null entries yield 0, the same as an empty project.
        int max = -1;
        for (Milestone milestone : existing) {
            if (milestone != null) {
                max = Math.max(max, milestone.getOrder());
            }
        }
        return max + 1;
    }

    // ------------------------------------------------------------------------
    // Update
    //   applyUpdates = field edits and the manual BLOCKED status
    //   confirm      = the review gate → DONE
    //   reopen       = DONE → IN_PROGRESS, with a comment
    //   IN_REVIEW is never settable by hand: you arrive there by finishing.
    // ------------------------------------------------------------------------

    /**
     * Applies the fields of a patch onto a loaded milestone.
     * <p>
     * Does <b>not</b> save: it only writes the milestone's fields. Persisting is
     * the caller's job, through {@link #persistUpdate}.
     *
     * @return {@code true} when the milestone really changed
     */
    public boolean applyUpdates(Milestone milestone, UpdateMilestoneRequest request) {
        if (milestone == null || request == null) {
            return false;
        }
        boolean changed = false;
        if (request.getName() != null && !request.getName().isBlank()) {
            String name = request.getName().trim();
            if (!Objects.equals(milestone.getName(), name)) {
                milestone.setName(name);
                changed = true;
            }
        }
        // The null check must come first: the comparison unboxes the request's Integer.
        if (request.getOrder() != null && milestone.getOrder() != request.getOrder()) {
            milestone.setOrder(request.getOrder());
            changed = true;
        }

        // Nullable fields are applied only when the patch actually carried them.
        if (request.isDescriptionPresent()
                && !Objects.equals(milestone.getDescription(), request.getDescription())) {
            milestone.setDescription(request.getDescription());
            changed = true;
        }
        if (request.isIconPresent()
                && !Objects.equals(milestone.getIcon(), request.getIcon())) {
            milestone.setIcon(request.getIcon());
            changed = true;
        }
        if (request.isResponsibleUserIdPresent()
                && !Objects.equals(milestone.getResponsibleUserId(), request.getResponsibleUserId())) {
            milestone.setResponsibleUserId(request.getResponsibleUserId());
            changed = true;
        }
        if (request.isStartDatePlanPresent()
                && !Objects.equals(milestone.getStartDatePlan(), request.getStartDatePlan())) {
            milestone.setStartDatePlan(request.getStartDatePlan());
            changed = true;
        }
        if (request.isStartDateFactPresent()
                && !Objects.equals(milestone.getStartDateFact(), request.getStartDateFact())) {
            milestone.setStartDateFact(request.getStartDateFact());
            changed = true;
        }
        if (request.isEndDatePlanPresent()
                && !Objects.equals(milestone.getEndDatePlan(), request.getEndDatePlan())) {
            milestone.setEndDatePlan(request.getEndDatePlan());
            changed = true;
        }
        if (request.isEndDateFactPresent()
                && !Objects.equals(milestone.getEndDateFact(), request.getEndDateFact())) {
            milestone.setEndDateFact(request.getEndDateFact());
            changed = true;
        }

        // Runs last. If it throws, the field edits above are already written on the object.
        // Nothing has been saved, so the caller decides whether to persist.
        changed |= applyManualStatus(milestone, request);
        return changed;
    }

    /** Saves a milestone edited through {@link #applyUpdates}. */
    @Transactional
    public Milestone persistUpdate(Milestone milestone, UUID userId, UUID deviceId) throws IOException {
        return entityManager.updateWorkspaceItem(milestone, userId, deviceId);
    }

    /**
     * The only states the PATCH may set by hand are {@code BLOCKED} and the
     * release from {@code BLOCKED}: everything else is either automatic
     * ({@link #recalculate}) or the review gate ({@link #confirm}).
     */
    private boolean applyManualStatus(Milestone milestone, UpdateMilestoneRequest request) {
        if (!request.isStatusPresent() || request.getStatus() == null) {
            return false;
        }
        MilestoneStatus requested = request.getStatus();
        MilestoneStatus current = milestone.getStatus();
        // Asking for the current status is a no-op, even for IN_REVIEW or DONE, and does not
        // throw.
        if (requested == current) {
            return false;
        }
        // BLOCKED can be set from any state, including IN_REVIEW and DONE.
        if (requested == MilestoneStatus.BLOCKED) {
            milestone.setStatus(MilestoneStatus.BLOCKED);
            return true;
        }
        // Leaving BLOCKED only goes to NOT_STARTED or IN_PROGRESS. The next recalculation can then
        // move it forward from there.
        if (current == MilestoneStatus.BLOCKED
                && (requested == MilestoneStatus.NOT_STARTED || requested == MilestoneStatus.IN_PROGRESS)) {
            milestone.setStatus(requested);
            return true;
        }
        throw new MilestoneStateException(
                "Status " + requested
                        + " cannot be set through PATCH; use /confirm, /reopen, or let the linked tasks decide");
    }

    /**
     * The milestone's final door: IN_REVIEW → DONE.
     * <p>
     * The only way to DONE: nothing automatic gets there. Refuses anything but
     * IN_REVIEW, and records the confirmation in the activity log.
     *
     * @throws MilestoneStateException when the milestone is not in review
     */
    @Transactional(noRollbackFor = MilestoneStateException.class)
    public Milestone confirm(Milestone milestone, UUID userId, UUID deviceId) throws IOException {
        // The state is checked before anything is written, so a refused confirmation saves
        // nothing. previous is always IN_REVIEW past this point.
        if (milestone.getStatus() != MilestoneStatus.IN_REVIEW) {
            throw new MilestoneStateException(
                    "Milestone must be IN_REVIEW to be confirmed, but is " + milestone.getStatus());
        }
        MilestoneStatus previous = milestone.getStatus();
        milestone.setStatus(MilestoneStatus.DONE);
        milestone.setUpdatedAt(new Date());
        // The Change records the transition on the item itself. The activity event below is a
        // separate record, written after the save so it carries the saved id.
        Milestone saved = entityManager.updateWorkspaceItem(milestone, userId, deviceId,
                List.of(new Change("status", previous, MilestoneStatus.DONE)));

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("milestoneId", String.valueOf(saved.getId()));
        data.put("from", previous.name());
        data.put("to", MilestoneStatus.DONE.name());
        changeLogService.logActivityEvent(saved.getId(), "Milestone", MILESTONE_CONFIRMED, data, userId, deviceId);
        return saved;
    }

    /**
     * DONE → IN_PROGRESS: reopening requires a comment, which is written into
     * the activity log, and re-enters {@link MilestoneStatus#IN_PROGRESS}.
     *
     * @throws MilestoneValidationException when the comment is missing
     * @throws MilestoneStateException      when the milestone is not DONE
     */
    @Transactional(noRollbackFor = { MilestoneValidationException.class, MilestoneStateException.class })
    public Milestone reopen(Milestone milestone, String comment, UUID userId, UUID deviceId) throws IOException {
        // The comment is checked before the state, so a blank comment on a milestone that is not
        // DONE reports a validation error rather than a state error.
        if (comment == null || comment.isBlank()) {
            throw new MilestoneValidationException("comment is required to reopen a milestone");
        }
        if (milestone.getStatus() != MilestoneStatus.DONE) {
            throw new MilestoneStateException(
                    "Only a DONE milestone can be reopened, but this one is " + milestone.getStatus());
        }
        MilestoneStatus previous = milestone.getStatus();
        milestone.setStatus(MilestoneStatus.IN_PROGRESS);
        milestone.setUpdatedAt(new Date());
        Milestone saved = entityManager.updateWorkspaceItem(milestone, userId, deviceId,
                List.of(new Change("status", previous, MilestoneStatus.IN_PROGRESS)));

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("milestoneId", String.valueOf(saved.getId()));
        data.put("from", previous.name());
        data.put("to", MilestoneStatus.IN_PROGRESS.name());
        // The comment is stored trimmed. Blank comments were rejected above.
        data.put("comment", comment.trim());
        changeLogService.logActivityEvent(saved.getId(), "Milestone", MILESTONE_REOPENED, data, userId, deviceId);
        return saved;
    }

    // ------------------------------------------------------------------------
    // Delete — without a target the tasks are orphaned, with one they move
    // ------------------------------------------------------------------------

    /**
     * Deletes a milestone and settles the fate of the tasks it kept.
     * <p>
     * Without {@code reassignTo} the tasks are orphaned ({@code milestoneId =
     * null}): they stay alive. With it they move to the target milestone, whose
     * status is then recalculated.
     *
     * @return how many tasks were orphaned or moved
     * @throws MilestoneValidationException when the target is the milestone
     *                                      itself, does not exist or is not of the
     *                                      same project
     */
    @Transactional(noRollbackFor = MilestoneValidationException.class)
    public int delete(Milestone milestone, UUID reassignTo, UUID userId, UUID deviceId) throws IOException {
        Milestone target = null;
        if (reassignTo != null) {
            // Every check on the target runs before any task is touched, so a rejected request
            // changes nothing.
            if (reassignTo.equals(milestone.getId())) {
                throw new MilestoneValidationException("Cannot reassign tasks to the milestone being deleted");
            }
            target = milestoneRepository.findById(reassignTo).orElse(null);
            if (target == null || target.isDeleted()) {
                throw new MilestoneValidationException("Target milestone not found: " + reassignTo);
            }
            if (!Objects.equals(target.getProjectId(), milestone.getProjectId())) {
                throw new MilestoneValidationException(
                        "Target milestone belongs to a different project: " + reassignTo);
            }
        }

        // This lookup does not filter out deleted tasks, so deleted tasks are re-pointed as well
        // and included in the returned count. No task is left pointing at the deleted milestone.
        List<ProjectTask> tasks = taskRepository.findByMilestoneId(milestone.getId());
        int affected = 0;
        if (tasks != null && !tasks.isEmpty()) {
            UUID newMilestoneId = target == null ? null : target.getId();
            for (ProjectTask task : tasks) {
                task.setMilestoneId(newMilestoneId);
                affected++;
            }
            taskRepository.saveAll(tasks);
        }

        entityManager.deleteWorkspaceItem(milestone, userId, deviceId);

        if (target != null) {
            // Runs after the delete and is quiet, so a failed recalculation never undoes the
            // delete. A target that is DONE or BLOCKED keeps its status even when it receives
            // unfinished tasks, because recalculate skips those states.
            recalculateQuietly(target.getId(), userId, deviceId);
        }
        return affected;
    }

    // ------------------------------------------------------------------------
    // Recalculation — the status moves along with the tasks
    // ------------------------------------------------------------------------

    /**
     * Recalculates a milestone by its id, swallowing every failure.
     * <p>
     * For the hooks around a task change: recalculating a milestone must never
     * prevent the task operation that reported it from being committed.
     */
    public void recalculateQuietly(UUID milestoneId, UUID userId, UUID deviceId) {
        if (milestoneId == null) {
            return;
        }
        try {
            // findById also returns deleted milestones. recalculate returns them unchanged.
            milestoneRepository.findById(milestoneId)
                    .ifPresent(m -> recalculate(m, userId, deviceId));
        } catch (Exception e) {
            // Any failure, including one from recalculate, is logged and dropped.
            loggingService.logInfo("Milestone recalculation skipped for " + milestoneId + ": " + e.getMessage());
        }
    }

    /**
     * The hook after a task changes, covering a move out of or into a milestone.
     *
     * @param previousMilestoneId the task's milestone before the change
     * @param currentMilestoneId  the task's milestone after the change
     */
    public void recalculateAfterTaskChange(UUID previousMilestoneId, UUID currentMilestoneId,
            UUID userId, UUID deviceId) {
        // The same id given twice is recalculated once, with the previous milestone first.
        Set<UUID> touched = new LinkedHashSet<>();
        if (previousMilestoneId != null) {
            touched.add(previousMilestoneId);
        }
        if (currentMilestoneId != null) {
            touched.add(currentMilestoneId);
        }
        for (UUID id : touched) {
            recalculateQuietly(id, userId, deviceId);
        }
    }

    /**
     * The hook over an already-loaded milestone, for the services that already
     * had it fetched.
     * <p>
     * Only a failure to persist the new status is swallowed; anything else
     * reaches the caller.
     *
     * @return the milestone with the status the rules promote it to, or the same
     *         one when nothing moved
     */
    Milestone recalculate(Milestone milestone, UUID userId, UUID deviceId) {
        // A deleted milestone is returned untouched, and so is null.
        if (milestone == null || milestone.isDeleted()) {
            return milestone;
        }
        MilestoneStatus current = milestone.getStatus();

        // The rules never touch a blocked milestone nor the terminal DONE.
        if (current == MilestoneStatus.BLOCKED || current == MilestoneStatus.DONE) {
            return milestone;
        }

        List<ProjectTask> tasks = activeTasks(milestone.getId());
        // Without tasks the status stays where it is, whatever it was.
        if (tasks.isEmpty()) {
            // An empty milestone has nothing to ground an automatic move on.
            return milestone;
        }

        Map<UUID, ItemStatus> statuses = loadStatuses(tasks);
        MilestoneStatus next = current;
        // The order of these rules matters. Everything cancelled sends the milestone back to
        // NOT_STARTED, even from IN_PROGRESS or IN_REVIEW. Otherwise NOT_STARTED may become
        // IN_PROGRESS, and that new value is tested again right below, so one call can go straight
        // from NOT_STARTED to IN_REVIEW. Nothing here moves IN_REVIEW back to IN_PROGRESS when an
        // unfinished task arrives. A null status changes only through the all-cancelled rule.
        if (everythingWasCancelled(tasks, statuses)) {
            next = MilestoneStatus.NOT_STARTED;
        } else {
            if (next == MilestoneStatus.NOT_STARTED
                    && tasks.stream().anyMatch(t -> hasLeftPlanned(t, statuses))) {
                next = MilestoneStatus.IN_PROGRESS;
            }
            // Reaching this point means at least one task is not cancelled. It takes every
            // non-cancelled task being completed.
            if (next == MilestoneStatus.IN_PROGRESS && everythingOutstandingIsDone(tasks, statuses)) {
                next = MilestoneStatus.IN_REVIEW;
            }
        }

        if (next == current) {
            return milestone;
        }
        milestone.setStatus(next);
        milestone.setUpdatedAt(new Date());
        try {
            return entityManager.updateWorkspaceItem(milestone, userId, deviceId,
                    List.of(new Change("status", current, next)));
        } catch (IOException e) {
            // The move up does not justify failing the edit that reported it: we stay with the object in memory.
            loggingService.logInfo("Milestone " + milestone.getId() + " status not persisted: " + e.getMessage());
            return milestone;
        }
    }

    // ------------------------------------------------------------------------
    // Status groups — the milestone reads groups, maps no state
    // ------------------------------------------------------------------------

    /**
     * Batch-loads the statuses of a set of tasks, by id.
     * <p>
     * One query per evaluation instead of one per task: {@link #recalculate} and
     * {@link #progressByMilestone} run over whole lists. Keeps the whole
     * record (not just the group) because the same resolution feeds
     * {@link #isCompleted} and {@link TaskCompletionReading}.
     */
    private Map<UUID, ItemStatus> loadStatuses(List<ProjectTask> tasks) {
        // The set collapses tasks that share a status into one lookup. Tasks without a status are
        // skipped.
        Set<UUID> ids = new LinkedHashSet<>();
        for (ProjectTask task : tasks) {
            if (task != null && task.getStatus() != null) {
                ids.add(task.getStatus());
            }
        }
        if (ids.isEmpty()) {
            // The empty map is immutable. Callers only read it.
            return Map.of();
        }
        Map<UUID, ItemStatus> byId = new HashMap<>();
        for (ItemStatus status : itemStatusRepository.findAllById(ids)) {
            // A status id that is not found leaves its tasks with no entry. Such a task counts as
            // neither completed nor cancelled, so it stays outstanding.
            if (status != null && status.getId() != null) {
                byId.put(status.getId(), status);
            }
        }
        return byId;
    }

    /**
     * The declared group of a task, or {@code null} when it cannot be resolved.
     * <p>
     * {@code null} is an answer on purpose: the callers then fall back to
     * reading the status itself.
     */
    private String groupOf(ProjectTask t, Map<UUID, ItemStatus> statuses) {
        if (t == null || t.getStatus() == null) {
            return null;
        }
        // A task whose status was not loaded has no group and falls back to the callers' own
        // reading.
        ItemStatus status = statuses.get(t.getStatus());
        if (status == null) {
            return null;
        }
        return StatusGroupReading.declared(status.getGroup());
    }

    /** Whether the task has reached its end. See {@link #groupOf}. */
    private boolean isCompleted(ProjectTask t, Map<UUID, ItemStatus> statuses) {
        if (t == null || t.isDeleted()) {
            return false;
        }

        String group = groupOf(t, statuses);
        if (group != null) {
            return STATUS_GROUP_COMPLETED.equals(group);
        }

        if (t.getStatus() == null) {
            return false;
        }
        ItemStatus status = statuses.get(t.getStatus());
        if (status == null) {
            return false;
        }
        // Cancelled is tested before finished, so a status that looks like both counts as
        // cancelled. This keeps completed and cancelled disjoint, which keeps the percent in
        // progressOf at or below 100.
        if (TaskCompletionReading.looksCancelled(status)) {
            return false;
        }
        return TaskCompletionReading.looksFinished(status);
    }

    /** Whether the task has been handled at least once. See {@link #groupOf}. */
    private boolean hasLeftPlanned(ProjectTask t, Map<UUID, ItemStatus> statuses) {
        if (t == null || t.isDeleted() || t.getStatus() == null) {
            return false;
        }
        String group = groupOf(t, statuses);
        if (group != null) {
            return !GROUPS_NOT_YET_STARTED.contains(group);
        }
        // Without a group, only a finished or cancelled task is known to have left planned.
        return isCompleted(t, statuses) || isCancelled(t, statuses);
    }

    /**
     * Whether the task is cancelled: by its group when it has one, otherwise by
     * how its status looks.
     */
    private boolean isCancelled(ProjectTask t, Map<UUID, ItemStatus> statuses) {
        if (t == null || t.isDeleted() || t.getStatus() == null) {
            return false;
        }
        String group = groupOf(t, statuses);
        if (group != null) {
            return STATUS_GROUP_CANCELLED.equals(group);
        }
        ItemStatus status = statuses.get(t.getStatus());
        return status != null && TaskCompletionReading.looksCancelled(status);
    }

    /** A milestone where everything was cancelled returns to not-started, not to DONE. */
    private boolean everythingWasCancelled(List<ProjectTask> tasks, Map<UUID, ItemStatus> statuses) {
        // This is true for an empty list, but recalculate returns before calling it when there are
        // no tasks.
        for (ProjectTask task : tasks) {
            if (!isCancelled(task, statuses)) {
                return false;
            }
        }
        return true;
    }

    /** "Everything that still carries weight is finished." */
    private boolean everythingOutstandingIsDone(List<ProjectTask> tasks, Map<UUID, ItemStatus> statuses) {
        for (ProjectTask task : tasks) {
            if (!isCompleted(task, statuses) && !isCancelled(task, statuses)) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------------
    // Exceptions
    // ------------------------------------------------------------------------

    /** Milestone not found. */
    public static class MilestoneNotFoundException extends RuntimeException {
        public MilestoneNotFoundException(UUID id) {
            super("Milestone not found: " + id);
        }
    }

    /** The milestone's state does not allow the operation (e.g. confirming out of review). */
    public static class MilestoneStateException extends RuntimeException {
        public MilestoneStateException(String message) {
            super(message);
        }
    }

    /** The request is incomplete or invalid (create without a name, delete with a foreign destination). */
    public static class MilestoneValidationException extends IllegalArgumentException {
        public MilestoneValidationException(String message) {
            super(message);
        }
    }

    private MilestoneNotFoundException notFound(UUID id) {
        return new MilestoneNotFoundException(id);
    }
}
