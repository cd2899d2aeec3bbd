package com.eldanix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.Comment;
import com.eldanix.model.ItemStatus;
import com.eldanix.model.Milestone;
import com.eldanix.model.Priority;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Tag;
import com.eldanix.model.TaskType;
import com.eldanix.model.User;
import com.eldanix.payload.request.ProjectDashboardStatisticsRequest;
import com.eldanix.payload.response.DashboardActivityType;
import com.eldanix.payload.response.ProjectDashboardActivityResponse;
import com.eldanix.payload.response.ProjectDashboardStatisticsResponse;
import com.eldanix.repository.ChangeLogRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.ItemStatusRepository;
import com.eldanix.repository.MilestoneRepository;
import com.eldanix.repository.PriorityRepository;
import com.eldanix.repository.TagRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.repository.TaskTypeRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.dashboard.ProjectDashboardQueryRepository;
import com.eldanix.util.UserAvatarUrl;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Generated;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectDashboardService {
  private static final String STATUS_GROUP_NOT_STARTED = "not_started";
  private static final String STATUS_GROUP_PLANNED = "planned";
  private static final String STATUS_GROUP_STARTED = "started";
  private static final String STATUS_GROUP_COMPLETED = "completed";
  private static final String STATUS_GROUP_CANCELLED = "cancelled";
  private static final String DEFAULT_COLOR = "#9CA3AF";
  private static final String DEFAULT_UNKNOWN = "Unknown";
  private static final List<String> TASK_HISTORY_OPERATIONS =
      List.of(
          "CREATE",
          "UPDATE",
          "DELETE",
          "SUBTASK_ADDED",
          "SUBTASK_REMOVED",
          "RELATION_ADDED",
          "RELATION_REMOVED",
          "ATTACHMENT_ADDED",
          "ATTACHMENT_REMOVED"
      );
  private static final Set<String> TASK_REFERENCE_EVENT_OPERATIONS =
      Set.of("SUBTASK_ADDED", "SUBTASK_REMOVED", "RELATION_ADDED", "RELATION_REMOVED");
  private static final String MILESTONE_ENTITY_TYPE = "Milestone";
  private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

  private final ProjectDashboardQueryRepository dashboardQueryRepository;
  private final ItemStatusRepository itemStatusRepository;
  private final TaskTypeRepository taskTypeRepository;
  private final PriorityRepository priorityRepository;
  private final TagRepository tagRepository;
  private final UserRepository userRepository;
  private final TaskRepository taskRepository;
  private final CommentRepository commentRepository;
  private final ChangeLogRepository changeLogRepository;
  private final MilestoneRepository milestoneRepository;

  private final ObjectMapper objectMapper;

  private final LoggingService loggingService;

  @Transactional(readOnly = true)
  public ProjectDashboardStatisticsResponse getStatistics(ProjectDashboardStatisticsRequest request) {
    ProjectDashboardFilterCriteria criteria = buildCriteriaForStatistics(request);
    int summaryPeriodDays = request.getSummaryPeriodDays() != null && request.getSummaryPeriodDays() > 0
        ? request.getSummaryPeriodDays()
        : 7;

    List<ItemStatus> statuses = loadStatuses(criteria.getProjectId());
    Map<UUID, ItemStatus> statusById = statuses.stream().collect(Collectors.toMap(ItemStatus::getId, s -> s, (a, b) -> a));
    Map<UUID, String> statusGroupById = buildStatusGroups(statuses);
    List<UUID> completedStatuses = statusGroupById.entrySet().stream()
        .filter(e -> STATUS_GROUP_COMPLETED.equals(e.getValue()))
        .map(Map.Entry::getKey)
        .toList();
    List<UUID> excludedDueStatuses = statusGroupById.entrySet().stream()
        .filter(e -> STATUS_GROUP_COMPLETED.equals(e.getValue()) || STATUS_GROUP_CANCELLED.equals(e.getValue()))
        .map(Map.Entry::getKey)
        .toList();

    Date now = new Date();
    Date periodStart = Date.from(Instant.now().minus(Math.max(1L, summaryPeriodDays), ChronoUnit.DAYS));
    LocalDate today = LocalDate.now(ZoneOffset.UTC);
    Date startOfToday = toDate(today.atStartOfDay(ZoneOffset.UTC));
    Date dueSoonTo = toDate(today.plusDays(7).atTime(LocalTime.MAX).atZone(ZoneOffset.UTC));

    long totalTasks = dashboardQueryRepository.countTasks(criteria);
    long created = dashboardQueryRepository.countTasksCreatedSince(criteria, periodStart);
    long updated = dashboardQueryRepository.countTasksUpdatedSince(criteria, periodStart);
    long completed = dashboardQueryRepository.countTasksByStatusesUpdatedSince(criteria, periodStart, completedStatuses);
    long dueSoon = dashboardQueryRepository.countDueSoon(criteria, startOfToday, dueSoonTo, excludedDueStatuses);
    long overdue = dashboardQueryRepository.countOverdue(criteria, startOfToday, excludedDueStatuses);

    ProjectDashboardStatisticsResponse response = new ProjectDashboardStatisticsResponse();
    response.getSummary().setTotalTasks(totalTasks);
    response.getSummary().setCreated(created);
    response.getSummary().setUpdated(updated);
    response.getSummary().setCompleted(completed);
    response.getSummary().setDueSoon(dueSoon);
    response.getSummary().setOverdue(overdue);

    response.setStatusDistribution(buildStatusDistribution(criteria, totalTasks, statuses, statusById, statusGroupById, dashboardQueryRepository.countByStatus(criteria)));
    ProjectDashboardFilterCriteria liveWork = withoutCancelled(criteria, statusGroupById);
    response.setTaskTypeDistribution(buildTaskTypeDistribution(criteria, dashboardQueryRepository.countByTaskType(liveWork)));
    response.setPriorityDistribution(buildPriorityDistribution(criteria, dashboardQueryRepository.countByPriority(liveWork)));
    response.setAssigneeDistribution(buildAssigneeDistribution(liveWork));
    response.setMilestoneStatusDistribution(buildMilestoneStatusDistribution(criteria));
    return response;
  }

  private ProjectDashboardFilterCriteria withoutCancelled(ProjectDashboardFilterCriteria criteria, Map<UUID, String> statusGroupById) {
    List<UUID> cancelled = statusGroupById.entrySet().stream()
        .filter(e -> STATUS_GROUP_CANCELLED.equals(e.getValue()))
        .map(Map.Entry::getKey)
        .toList();
    if (cancelled.isEmpty()) return criteria;
    return ProjectDashboardFilterCriteria.builder()
        .projectId(criteria.getProjectId())
        .assignees(criteria.getAssignees())
        .assigneeIdsAsStrings(criteria.getAssigneeIdsAsStrings())
        .statuses(criteria.getStatuses())
        .taskTypes(criteria.getTaskTypes())
        .priorities(criteria.getPriorities())
        .excludedStatuses(cancelled)
        .createdFrom(criteria.getCreatedFrom())
        .createdTo(criteria.getCreatedTo())
        .updatedFrom(criteria.getUpdatedFrom())
        .updatedTo(criteria.getUpdatedTo())
        .dueDateFrom(criteria.getDueDateFrom())
        .dueDateTo(criteria.getDueDateTo())
        .dueDatePreset(criteria.getDueDatePreset())
        .build();
  }


  // --- Helpers for Dashboard Milestone distribution (never break dashboard) ---
  private List<ProjectDashboardStatisticsResponse.MilestoneStatusDistributionItem> buildMilestoneStatusDistribution(
      ProjectDashboardFilterCriteria criteria) {
    java.util.ArrayList<ProjectDashboardStatisticsResponse.MilestoneStatusDistributionItem> result = new java.util.ArrayList<>();
    if (criteria == null || criteria.getProjectId() == null) return result;

    java.util.List<com.eldanix.model.Milestone> milestones;
    try {
      milestones = milestoneRepository.findByProjectIdAndDeletedFalse(criteria.getProjectId());
    } catch (Exception e) {
      loggingService.logInfo("Milestone distribution skipped for project "
          + criteria.getProjectId() + ": " + e.getMessage());
      return result;
    }

    if (milestones == null || milestones.isEmpty()) return result;

    java.util.Map<com.eldanix.payload.MilestoneStatus, Long> counts = new java.util.LinkedHashMap<>();
    for (com.eldanix.payload.MilestoneStatus status : com.eldanix.payload.MilestoneStatus.values()) {
      counts.put(status, 0L);
    }

    long total = 0L;
    for (com.eldanix.model.Milestone milestone : milestones) {
      if (milestone == null) continue;
      com.eldanix.payload.MilestoneStatus status = milestone.getStatus() == null
          ? com.eldanix.payload.MilestoneStatus.NOT_STARTED
          : milestone.getStatus();
      counts.merge(status, 1L, Long::sum);
      total++;
    }

    for (java.util.Map.Entry<com.eldanix.payload.MilestoneStatus, Long> entry : counts.entrySet()) {
      ProjectDashboardStatisticsResponse.MilestoneStatusDistributionItem item =
          new ProjectDashboardStatisticsResponse.MilestoneStatusDistributionItem();
      item.setStatus(entry.getKey().name());
      item.setCount(entry.getValue());
      item.setPercentage(toPercentage(entry.getValue(), total));
      result.add(item);
    }
    return result;
  }

  @Transactional(readOnly = true)
  public ProjectDashboardActivityResponse getActivity(
      UUID projectId,
      int page,
      int size,
      List<UUID> assignees,
      List<UUID> statuses,
      List<UUID> taskTypes,
      List<UUID> priorities
  ) {
    int safePage = Math.max(0, page);
    int safeSize = size <= 0 ? 20 : Math.min(size, 50);

    ProjectDashboardFilterCriteria criteria = ProjectDashboardFilterCriteria.builder()
        .projectId(projectId)
        .assignees(normalizeUuidList(assignees))
        .assigneeIdsAsStrings(normalizeUuidList(assignees).stream().map(UUID::toString).toList())
        .statuses(normalizeUuidList(statuses))
        .taskTypes(normalizeUuidList(taskTypes))
        .priorities(normalizeUuidList(priorities))
        .build();

    var pageData = dashboardQueryRepository.findRecentActivity(criteria, safePage, safeSize);

    Map<UUID, ItemStatus> statusById = loadStatuses(projectId).stream()
        .collect(Collectors.toMap(ItemStatus::getId, s -> s, (a, b) -> a));
    Map<UUID, TaskType> taskTypeById = taskTypeRepository.findByParentTypeAndParentIdAndDeletedFalse("PROJECT", projectId).stream()
        .collect(Collectors.toMap(TaskType::getId, t -> t, (a, b) -> a));
    Map<UUID, Priority> priorityById = priorityRepository.findByParentTypeAndParentIdAndDeletedFalse("PROJECT", projectId).stream()
        .collect(Collectors.toMap(Priority::getId, p -> p, (a, b) -> a));
    Map<UUID, Tag> tagById = tagRepository.findByParentTypeAndParentIdAndDeletedFalse("PROJECT", projectId).stream()
        .collect(Collectors.toMap(Tag::getId, t -> t, (a, b) -> a));
    Map<UUID, Milestone> milestonesByProject = loadMilestoneMap(projectId);

    Map<UUID, Comment> commentsById = resolveComments(pageData.entries());
    Map<UUID, ProjectTask> tasksById = resolveTasks(pageData.entries(), commentsById);
    Map<UUID, Milestone> milestonesById = resolveActivityMilestones(pageData.entries());
    Map<UUID, User> usersById = resolveActors(pageData.entries());
    Map<UUID, Map<String, Object>> previousTaskDataByEntryId = resolvePreviousTaskData(pageData.entries());
    Map<UUID, ProjectTask> taskRefsById = resolveActivityTaskReferences(
        pageData.entries(),
        previousTaskDataByEntryId.values());

    List<ProjectDashboardActivityResponse.ActivityItem> content = new ArrayList<>();
    for (var entry : pageData.entries()) {
      Milestone milestone = resolveActivityMilestone(entry, milestonesById);
      ProjectTask task = resolveTask(entry, tasksById, commentsById);
      if (task == null && milestone == null) continue;

      DashboardActivityType type = mapActivityType(entry);
      if (type == null) continue;

      ProjectDashboardActivityResponse.ActivityItem item = new ProjectDashboardActivityResponse.ActivityItem();
      item.setId(stringId(entry.getId()));
      item.setType(type);
      item.setCreatedAt(toIso(entry.getTimestamp()));
      item.setActor(buildActor(entry.getUserId(), usersById));
      item.setTask(task == null ? null : buildTask(task));
      item.setChanges(buildChange(
          entry,
          commentsById.get(entry.getEntityId()),
          usersById,
          statusById,
          taskTypeById,
          priorityById,
          tagById,
        milestonesByProject,
          taskRefsById,
          previousTaskDataByEntryId.getOrDefault(entry.getId(), Map.of())));
      applyActivityEventReferences(item, entry, taskRefsById);
      applyMilestoneEventFields(item, entry, milestone);
      content.add(item);
    }

    ProjectDashboardActivityResponse response = new ProjectDashboardActivityResponse();
    response.setContent(content);
    response.setPage(safePage);
    response.setSize(safeSize);
    response.setTotalElements(pageData.totalElements());
    response.setTotalPages(safeSize > 0 ? (int) Math.ceil((double) pageData.totalElements() / safeSize) : 0);
    return response;
  }

  /**
   * Builds the history timeline items for a single task, newest first.
   */
  @Transactional(readOnly = true)
  public List<ProjectDashboardActivityResponse.ActivityItem> getTaskHistoryItems(ProjectTask task) {
    if (task == null || task.getId() == null) return List.of();

    UUID projectId = task.getProjectId();
    List<ChangeLogEntry> entries = changeLogRepository
        .findByEntityTypeAndEntityIdAndOperationInOrderByTimestampDescIdDesc("ProjectTask", task.getId(), TASK_HISTORY_OPERATIONS);
    if (entries.isEmpty()) return List.of();

    Map<UUID, ItemStatus> statusById = projectId == null
        ? Map.of()
        : loadStatuses(projectId).stream()
        .collect(Collectors.toMap(ItemStatus::getId, s -> s, (a, b) -> a));
    Map<UUID, TaskType> taskTypeById = projectId == null
        ? Map.of()
        : taskTypeRepository
        .findByParentTypeAndParentIdAndDeletedFalse("PROJECT", projectId)
        .stream()
        .collect(Collectors.toMap(TaskType::getId, t -> t, (a, b) -> a));
    Map<UUID, Priority> priorityById = projectId == null
        ? Map.of()
        : priorityRepository
        .findByParentTypeAndParentIdAndDeletedFalse("PROJECT", projectId)
        .stream()
        .collect(Collectors.toMap(Priority::getId, p -> p, (a, b) -> a));
    Map<UUID, Tag> tagById = projectId == null
        ? Map.of()
        : tagRepository.findByParentTypeAndParentIdAndDeletedFalse("PROJECT", projectId).stream()
        .collect(Collectors.toMap(Tag::getId, t -> t, (a, b) -> a));
    Map<UUID, Milestone> milestonesByProject = loadMilestoneMap(projectId);
    Map<UUID, User> usersById = resolveActors(entries);
    Map<UUID, Map<String, Object>> previousTaskDataByEntryId = resolvePreviousTaskData(entries);
    Map<UUID, ProjectTask> taskRefsById = resolveActivityTaskReferences(entries,
        previousTaskDataByEntryId.values());

    List<ProjectDashboardActivityResponse.ActivityItem> content = new ArrayList<>();
    for (var entry : entries) {
      ProjectDashboardActivityResponse.ActivityItem item = new ProjectDashboardActivityResponse.ActivityItem();
      item.setId(stringId(entry.getId()));
      item.setType(mapActivityType(entry));
      item.setCreatedAt(toIso(entry.getTimestamp()));
      item.setActor(buildActor(entry.getUserId(), usersById));
      item.setTask(buildTask(task));
      item.setChanges(buildChange(
          entry,
          null,
          usersById,
          statusById,
          taskTypeById,
          priorityById,
          tagById,
          milestonesByProject,
          taskRefsById,
          previousTaskDataByEntryId.getOrDefault(entry.getId(), Map.of())));
      applyActivityEventReferences(item, entry, taskRefsById);
      content.add(item);
    }
    return content;
  }

  private ProjectDashboardFilterCriteria buildCriteriaForStatistics(ProjectDashboardStatisticsRequest request) {
    var f = request.getFilters();
    List<UUID> assignees = normalizeUuidList(f == null ? null : f.getAssignees());
    return ProjectDashboardFilterCriteria.builder()
        .projectId(request.getProjectId())
        .assignees(assignees)
        .assigneeIdsAsStrings(assignees.stream().map(UUID::toString).toList())
        .statuses(normalizeUuidList(f == null ? null : f.getStatuses()))
        .taskTypes(normalizeUuidList(f == null ? null : f.getTaskTypes()))
        .priorities(normalizeUuidList(f == null ? null : f.getPriorities()))
        .createdFrom(parseDateTime(f == null ? null : f.getCreatedFrom(), false))
        .createdTo(parseDateTime(f == null ? null : f.getCreatedTo(), true))
        .updatedFrom(parseDateTime(f == null ? null : f.getUpdatedFrom(), false))
        .updatedTo(parseDateTime(f == null ? null : f.getUpdatedTo(), true))
        .dueDateFrom(parseDateTime(f == null ? null : f.getDueDateFrom(), false))
        .dueDateTo(parseDateTime(f == null ? null : f.getDueDateTo(), true))
        .dueDatePreset(f == null ? null : f.getDueDatePreset())
        .build();
  }

  private List<ProjectDashboardStatisticsResponse.StatusDistributionItem> buildStatusDistribution(
      ProjectDashboardFilterCriteria criteria,
      long totalTasks,
      List<ItemStatus> statuses,
      Map<UUID, ItemStatus> statusById,
      Map<UUID, String> statusGroupById,
      List<ProjectDashboardQueryRepository.IdCount> rows
  ) {
    Map<UUID, Long> countById = new HashMap<>();
    for (var row : rows) {
      if (row.id() == null) continue;
      countById.merge(row.id(), row.count(), Long::sum);
    }

    List<ProjectDashboardStatisticsResponse.StatusDistributionItem> out = new ArrayList<>();
    Set<UUID> consumed = new LinkedHashSet<>();
    for (ItemStatus status : statuses) {
      var item = new ProjectDashboardStatisticsResponse.StatusDistributionItem();
      item.setStatusId(stringId(status.getId()));
      item.setStatusName(orDefault(status.getName(), DEFAULT_UNKNOWN));
      item.setStatusColor(orDefault(status.getIcon(), DEFAULT_COLOR));
      item.setStatusGroup(statusGroupById.getOrDefault(status.getId(), STATUS_GROUP_PLANNED));
      long count = countById.getOrDefault(status.getId(), 0L);
      item.setCount(count);
      item.setPercentage(toPercentage(count, totalTasks));
      out.add(item);
      consumed.add(status.getId());
    }

    for (var e : countById.entrySet()) {
      if (consumed.contains(e.getKey())) continue;
      ItemStatus unknownStatus = statusById.get(e.getKey());
      var item = new ProjectDashboardStatisticsResponse.StatusDistributionItem();
      item.setStatusId(stringId(e.getKey()));
      item.setStatusName(unknownStatus == null ? DEFAULT_UNKNOWN : orDefault(unknownStatus.getName(), DEFAULT_UNKNOWN));
      item.setStatusColor(unknownStatus == null ? DEFAULT_COLOR : orDefault(unknownStatus.getIcon(), DEFAULT_COLOR));
      item.setStatusGroup(unknownStatus == null ? STATUS_GROUP_PLANNED : statusGroupById.getOrDefault(unknownStatus.getId(), STATUS_GROUP_PLANNED));
      item.setCount(e.getValue());
      item.setPercentage(toPercentage(e.getValue(), totalTasks));
      out.add(item);
    }

    return out;
  }

  private List<ProjectDashboardStatisticsResponse.TaskTypeDistributionItem> buildTaskTypeDistribution(
      ProjectDashboardFilterCriteria criteria,
      List<ProjectDashboardQueryRepository.IdCount> rows
  ) {
    long countedTasks = rows.stream().mapToLong(ProjectDashboardQueryRepository.IdCount::count).sum();
    Map<UUID, TaskType> typesById = taskTypeRepository.findByParentTypeAndParentIdAndDeletedFalse("PROJECT", criteria.getProjectId()).stream()
        .collect(Collectors.toMap(TaskType::getId, t -> t, (a, b) -> a));

    List<ProjectDashboardStatisticsResponse.TaskTypeDistributionItem> out = new ArrayList<>();
    for (var row : rows) {
      TaskType type = row.id() == null ? null : typesById.get(row.id());
      var item = new ProjectDashboardStatisticsResponse.TaskTypeDistributionItem();
      item.setTaskTypeId(stringId(row.id()));
      if (row.id() == null) {
        item.setTaskTypeName("Not specified");
      } else if (type != null) {
        item.setTaskTypeName(orDefault(type.getName(), DEFAULT_UNKNOWN));
      } else {
        item.setTaskTypeName(DEFAULT_UNKNOWN);
      }
      item.setTaskTypeIcon(type == null ? null : type.getIcon());
      item.setCount(row.count());
      item.setPercentage(toPercentage(row.count(), countedTasks));
      out.add(item);
    }
    out.sort(
        Comparator.comparing(ProjectDashboardStatisticsResponse.TaskTypeDistributionItem::getPercentage).reversed()
            .thenComparing(ProjectDashboardStatisticsResponse.TaskTypeDistributionItem::getTaskTypeName));
    return out;
  }

  private List<ProjectDashboardStatisticsResponse.PriorityDistributionItem> buildPriorityDistribution(
      ProjectDashboardFilterCriteria criteria,
      List<ProjectDashboardQueryRepository.IdCount> rows
  ) {
    Map<UUID, Priority> priorityById = priorityRepository.findByParentTypeAndParentIdAndDeletedFalse("PROJECT", criteria.getProjectId()).stream()
        .collect(Collectors.toMap(Priority::getId, p -> p, (a, b) -> a));

    List<ProjectDashboardStatisticsResponse.PriorityDistributionItem> out = new ArrayList<>();
    for (var row : rows) {
      Priority priority = row.id() == null ? null : priorityById.get(row.id());
      var item = new ProjectDashboardStatisticsResponse.PriorityDistributionItem();
      item.setPriorityId(stringId(row.id()));
      if (row.id() == null) {
        item.setPriorityName("None");
        item.setPriorityWeight(null);
        item.setPriorityColor(DEFAULT_COLOR);
      } else if (priority != null) {
        item.setPriorityName(orDefault(priority.getName(), DEFAULT_UNKNOWN));
        item.setPriorityWeight(priority.getWeight());
        item.setPriorityColor(orDefault(priority.getIcon(), DEFAULT_COLOR));
      } else {
        item.setPriorityName(DEFAULT_UNKNOWN);
        item.setPriorityWeight(null);
        item.setPriorityColor(DEFAULT_COLOR);
      }
      item.setCount(row.count());
      out.add(item);
    }
    out.sort(
        Comparator.comparing(ProjectDashboardStatisticsResponse.PriorityDistributionItem::getPriorityWeight, Comparator.nullsLast(Comparator.reverseOrder()))
            .thenComparing(ProjectDashboardStatisticsResponse.PriorityDistributionItem::getCount, Comparator.reverseOrder())
            .thenComparing(ProjectDashboardStatisticsResponse.PriorityDistributionItem::getPriorityName));
    return out;
  }

  private List<ProjectDashboardStatisticsResponse.AssigneeDistributionItem> buildAssigneeDistribution(
      ProjectDashboardFilterCriteria criteria
  ) {
    Map<String, Long> assigneeCounts = new HashMap<>();
    for (var row : dashboardQueryRepository.countByPerformerCollection(criteria)) {
      String id = normalizeUuidString(row.id());
      if (id == null) continue;
      assigneeCounts.merge(id, row.count(), Long::sum);
    }
    for (var row : dashboardQueryRepository.countByPrimaryPerformerWhenCollectionEmpty(criteria)) {
      if (row.id() == null) continue;
      assigneeCounts.merge(row.id().toString(), row.count(), Long::sum);
    }

    long unassigned = dashboardQueryRepository.countUnassigned(criteria);
    long totalAssignments = assigneeCounts.values().stream().mapToLong(Long::longValue).sum() + Math.max(0L, unassigned);

    Map<UUID, User> usersById = userRepository.findAllById(parseUuidKeys(assigneeCounts.keySet())).stream()
        .collect(Collectors.toMap(User::getId, u -> u, (a, b) -> a));

    List<ProjectDashboardStatisticsResponse.AssigneeDistributionItem> out = new ArrayList<>();
    for (var e : assigneeCounts.entrySet()) {
      UUID uid = parseUuid(e.getKey());
      User user = uid == null ? null : usersById.get(uid);
      var item = new ProjectDashboardStatisticsResponse.AssigneeDistributionItem();
      item.setMemberId(e.getKey());
      item.setMemberName(user == null ? "Unknown member" : orDefault(user.getName(), "Unknown member"));
      item.setMemberEmail(user == null ? null : user.getEmail());
      item.setMemberAvatar(UserAvatarUrl.of(user));
      item.setCount(e.getValue());
      item.setPercentage(toPercentage(e.getValue(), totalAssignments));
      out.add(item);
    }

    if (unassigned > 0 || out.isEmpty()) {
      var item = new ProjectDashboardStatisticsResponse.AssigneeDistributionItem();
      item.setMemberId(null);
      item.setMemberName("Not assigned");
      item.setMemberEmail(null);
      item.setMemberAvatar(null);
      item.setCount(Math.max(0L, unassigned));
      item.setPercentage(toPercentage(Math.max(0L, unassigned), totalAssignments));
      out.add(item);
    }

    out.sort(
        Comparator.comparing(ProjectDashboardStatisticsResponse.AssigneeDistributionItem::getPercentage).reversed()
            .thenComparing(ProjectDashboardStatisticsResponse.AssigneeDistributionItem::getCount, Comparator.reverseOrder())
            .thenComparing(ProjectDashboardStatisticsResponse.AssigneeDistributionItem::getMemberName, Comparator.nullsLast(String::compareToIgnoreCase)));
    return out;
  }

  private Map<UUID, Comment> resolveComments(List<ChangeLogEntry> entries) {
    List<UUID> ids = entries.stream()
        .filter(e -> "Comment".equals(e.getEntityType()))
        .map(ChangeLogEntry::getEntityId)
        .filter(Objects::nonNull)
        .distinct()
        .toList();
    if (ids.isEmpty()) return Map.of();
    return commentRepository.findAllById(ids).stream().collect(Collectors.toMap(Comment::getId, c -> c, (a, b) -> a));
  }

  private Map<UUID, ProjectTask> resolveTasks(List<ChangeLogEntry> entries, Map<UUID, Comment> commentsById) {
    Set<UUID> taskIds = new LinkedHashSet<>();
    for (var entry : entries) {
      if ("ProjectTask".equals(entry.getEntityType())) {
        if (entry.getEntityId() != null) taskIds.add(entry.getEntityId());
        continue;
      }
      if ("Comment".equals(entry.getEntityType())) {
        Comment c = commentsById.get(entry.getEntityId());
        if (c != null && c.getParentId() != null && c.getParentType() != null
            && ("TASK".equalsIgnoreCase(c.getParentType()) || "PROJECTTASK".equalsIgnoreCase(c.getParentType()))) {
          taskIds.add(c.getParentId());
        }
      }
    }
    if (taskIds.isEmpty()) return Map.of();
    return taskRepository.findAllById(taskIds).stream()
        .collect(Collectors.toMap(ProjectTask::getId, t -> t, (a, b) -> a));
  }

  private Map<UUID, Milestone> resolveActivityMilestones(List<ChangeLogEntry> entries) {
    List<UUID> ids = entries.stream()
        .filter(e -> MILESTONE_ENTITY_TYPE.equals(e.getEntityType()))
        .map(ChangeLogEntry::getEntityId)
        .filter(Objects::nonNull)
        .distinct()
        .toList();
    if (ids.isEmpty()) return Map.of();
    return milestoneRepository.findAllById(ids).stream()
        .collect(Collectors.toMap(Milestone::getId, m -> m, (a, b) -> a));
  }

  private Milestone resolveActivityMilestone(ChangeLogEntry entry, Map<UUID, Milestone> milestonesById) {
    if (!MILESTONE_ENTITY_TYPE.equals(entry.getEntityType())) return null;
    return milestonesById.get(entry.getEntityId());
  }

  private void applyMilestoneEventFields(
      ProjectDashboardActivityResponse.ActivityItem item,
      ChangeLogEntry entry,
      Milestone milestone
  ) {
    if (milestone == null) return;

    ProjectDashboardActivityResponse.Milestone ref = new ProjectDashboardActivityResponse.Milestone();
    ref.setId(stringId(milestone.getId()));
    ref.setName(orDefault(milestone.getName(), "(untitled milestone)"));
    item.setMilestone(ref);

    Map<String, Object> data = parseDataMap(entry.getData());
    String from = normalizeTextValue(data.get("from"));
    String to = normalizeTextValue(data.get("to"));
    if (from != null || to != null) {
      ProjectDashboardActivityResponse.Change change = new ProjectDashboardActivityResponse.Change();
      change.setField("status");
      change.setOldValue(from);
      change.setNewValue(to);
      item.setChanges(change);
    }
    item.setComment(normalizeTextValue(data.get("comment")));
  }

  private Map<UUID, User> resolveActors(List<ChangeLogEntry> entries) {
    List<UUID> userIds = entries.stream()
        .map(ChangeLogEntry::getUserId)
        .filter(Objects::nonNull)
        .distinct()
        .toList();
    if (userIds.isEmpty()) return Map.of();
    return userRepository.findAllById(userIds).stream().collect(Collectors.toMap(User::getId, u -> u, (a, b) -> a));
  }

  private Map<UUID, ProjectTask> resolveActivityTaskReferences(
      List<ChangeLogEntry> entries,
      Collection<Map<String, Object>> previousPayloads) {
    Set<UUID> ids = new LinkedHashSet<>();
    if (entries != null) {
      for (ChangeLogEntry entry : entries) {
        Map<String, Object> data = parseDataMap(entry == null ? null : entry.getData());
        collectTaskReferenceIds(data, ids);
      }
    }
    if (previousPayloads != null) {
      for (Map<String, Object> payload : previousPayloads) {
        collectTaskReferenceIds(payload, ids);
      }
    }
    if (ids.isEmpty()) return Map.of();
    return taskRepository.findAllById(ids).stream()
        .collect(Collectors.toMap(ProjectTask::getId, t -> t, (a, b) -> a));
  }

  private void collectTaskReferenceIds(Map<String, Object> payload, Set<UUID> ids) {
    if (payload == null || payload.isEmpty() || ids == null) return;
    for (String key : List.of("parentId", "subtaskId", "relatedTaskId")) {
      UUID id = parseUuid(asString(payload.get(key)));
      if (id != null) {
        ids.add(id);
      }
    }
  }

  private Map<UUID, Map<String, Object>> resolvePreviousTaskData(List<ChangeLogEntry> entries) {
    Map<UUID, Map<String, Object>> out = new HashMap<>();
    if (entries == null || entries.isEmpty()) return out;

    for (ChangeLogEntry entry : entries) {
      if (entry == null
          || entry.getId() == null
          || entry.getEntityId() == null
          || !"ProjectTask".equals(entry.getEntityType())
          || !"UPDATE".equalsIgnoreCase(entry.getOperation())) {
        continue;
      }
      ChangeLogEntry previous = findPreviousTaskChange(entry);
      if (previous == null) continue;
      Map<String, Object> previousData = parseDataMap(previous.getData());
      if (previousData.isEmpty()) continue;
      out.put(entry.getId(), previousData);
    }
    return out;
  }

  private ChangeLogEntry findPreviousTaskChange(ChangeLogEntry entry) {
    if (entry == null || entry.getEntityId() == null) return null;

    if (entry.getSeq() != null && entry.getSeq() > 0) {
      return changeLogRepository.findFirstByEntityTypeAndEntityIdAndLocalOnlyFalseAndSeqLessThanOrderBySeqDesc(
          "ProjectTask",
          entry.getEntityId(),
          entry.getSeq()).orElse(null);
    }

    if (entry.getTimestamp() != null && entry.getTimestamp() > 0) {
      return changeLogRepository.findFirstByEntityTypeAndEntityIdAndLocalOnlyFalseAndTimestampLessThanOrderByTimestampDescIdDesc(
          "ProjectTask",
          entry.getEntityId(),
          entry.getTimestamp()).orElse(null);
    }

    List<ChangeLogEntry> latest = changeLogRepository.findByEntityIdOrderBySeqDesc(
        entry.getEntityId(),
        PageRequest.of(0, 20));
    for (ChangeLogEntry c : latest) {
      if (c == null) continue;
      if (Objects.equals(c.getId(), entry.getId())) continue;
      return c;
    }
    return null;
  }

  private ProjectTask resolveTask(ChangeLogEntry entry, Map<UUID, ProjectTask> tasksById, Map<UUID, Comment> commentsById) {
    if ("ProjectTask".equals(entry.getEntityType())) {
      return tasksById.get(entry.getEntityId());
    }
    if ("Comment".equals(entry.getEntityType())) {
      Comment c = commentsById.get(entry.getEntityId());
      if (c == null || c.getParentId() == null) return null;
      if (c.getParentType() == null) return null;
      if (!"TASK".equalsIgnoreCase(c.getParentType()) && !"PROJECTTASK".equalsIgnoreCase(c.getParentType())) return null;
      return tasksById.get(c.getParentId());
    }
    return null;
  }

  private DashboardActivityType mapActivityType(ChangeLogEntry entry) {
    if ("Comment".equals(entry.getEntityType())) {
      return DashboardActivityType.TASK_COMMENTED;
    }
    String op = entry.getOperation() == null ? "" : entry.getOperation().toUpperCase(Locale.ROOT);
    if (MILESTONE_ENTITY_TYPE.equals(entry.getEntityType())) {
      return switch (op) {
        case "MILESTONE_CONFIRMED" -> DashboardActivityType.MILESTONE_CONFIRMED;
        case "MILESTONE_REOPENED" -> DashboardActivityType.MILESTONE_REOPENED;
        default -> null;
      };
    }
    return switch (op) {
      case "CREATE" -> DashboardActivityType.TASK_CREATED;
      case "DELETE" -> DashboardActivityType.TASK_DELETED;
      case "UPDATE" -> DashboardActivityType.TASK_UPDATED;
      case "SUBTASK_ADDED" -> DashboardActivityType.SUBTASK_ADDED;
      case "SUBTASK_REMOVED" -> DashboardActivityType.SUBTASK_REMOVED;
      case "RELATION_ADDED" -> DashboardActivityType.RELATION_ADDED;
      case "RELATION_REMOVED" -> DashboardActivityType.RELATION_REMOVED;
      case "ATTACHMENT_ADDED" -> DashboardActivityType.ATTACHMENT_ADDED;
      case "ATTACHMENT_REMOVED" -> DashboardActivityType.ATTACHMENT_REMOVED;
      default -> DashboardActivityType.TASK_UPDATED;
    };
  }

  private ProjectDashboardActivityResponse.Actor buildActor(UUID userId, Map<UUID, User> usersById) {
    ProjectDashboardActivityResponse.Actor actor = new ProjectDashboardActivityResponse.Actor();
    if (userId == null) {
      actor.setId(null);
      actor.setName("System");
      actor.setEmail(null);
      actor.setAvatar(null);
      return actor;
    }
    User user = usersById.get(userId);
    actor.setId(userId.toString());
    actor.setName(user == null ? "Unknown user" : orDefault(user.getName(), "Unknown user"));
    actor.setEmail(user == null ? null : user.getEmail());
    actor.setAvatar(UserAvatarUrl.of(user));
    return actor;
  }

  private ProjectDashboardActivityResponse.Task buildTask(ProjectTask task) {
    ProjectDashboardActivityResponse.Task out = new ProjectDashboardActivityResponse.Task();
    out.setId(stringId(task.getId()));
    out.setKey(task.getKey());
    out.setTitle(orDefault(task.getTitle(), "(untitled task)"));
    return out;
  }

  private ProjectDashboardActivityResponse.Change buildChange(
      ChangeLogEntry entry,
      Comment comment,
      Map<UUID, User> usersById,
      Map<UUID, ItemStatus> statusById,
      Map<UUID, TaskType> taskTypeById,
      Map<UUID, Priority> priorityById,
      Map<UUID, Tag> tagById,
      Map<UUID, Milestone> milestoneById,
      Map<UUID, ProjectTask> taskRefsById,
      Map<String, Object> previousData
  ) {
    if ("Comment".equals(entry.getEntityType())) {
      if (comment == null || comment.getText() == null || comment.getText().isBlank()) return null;
      ProjectDashboardActivityResponse.Change change = new ProjectDashboardActivityResponse.Change();
      change.setField("comment");
      change.setOldValue(null);
      change.setNewValue(shorten(comment.getText(), 240));
      return change;
    }

    if (!"ProjectTask".equals(entry.getEntityType()) || !"UPDATE".equalsIgnoreCase(entry.getOperation())) {
      return null;
    }

    Map<String, Object> data = parseDataMap(entry.getData());
    if (data.isEmpty()) return null;
    Map<String, Object> previous = previousData == null ? Map.of() : previousData;

    String changedField = detectChangedField(data, previous);
    if (changedField == null) return null;

    ProjectDashboardActivityResponse.Change change = new ProjectDashboardActivityResponse.Change();
    switch (changedField) {
      case "status" -> {
        change.setField("status");
        change.setOldValue(resolveStatusValue(previous.get("status"), statusById));
        change.setNewValue(resolveStatusValue(data.get("status"), statusById));
      }
      case "taskType" -> {
        change.setField("taskType");
        change.setOldValue(resolveTaskTypeValue(previous.get("typeId"), taskTypeById));
        change.setNewValue(resolveTaskTypeValue(data.get("typeId"), taskTypeById));
      }
      case "priority" -> {
        change.setField("priority");
        change.setOldValue(resolvePriorityValue(previous.get("priority"), priorityById));
        change.setNewValue(resolvePriorityValue(data.get("priority"), priorityById));
      }
      case "assignee" -> {
        change.setField("assignee");
        change.setOldValue(resolveAssigneeValue(previous, usersById));
        change.setNewValue(resolveAssigneeValue(data, usersById));
      }
      case "parent" -> {
        change.setField("parent");
        change.setOldValue(resolveTaskReferenceValue(previous.get("parentId"), taskRefsById));
        change.setNewValue(resolveTaskReferenceValue(data.get("parentId"), taskRefsById));
      }
      case "title" -> {
        change.setField("title");
        change.setOldValue(normalizeTextValue(previous.get("title")));
        change.setNewValue(normalizeTextValue(data.get("title")));
      }
      case "startDate" -> {
        change.setField("startDate");
        change.setOldValue(normalizeDateValue(previous.get("startDate")));
        change.setNewValue(normalizeDateValue(data.get("startDate")));
      }
      case "dueDate" -> {
        change.setField("dueDate");
        change.setOldValue(normalizeDateValue(previous.get("dueDate")));
        change.setNewValue(normalizeDateValue(data.get("dueDate")));
      }
      case "estimated" -> {
        change.setField("estimated");
        change.setOldValue(normalizeNumericValue(previous.get("estimated")));
        change.setNewValue(normalizeNumericValue(data.get("estimated")));
      }
      case "actualResourceHours" -> {
        change.setField("actualHours");
        change.setOldValue(normalizeNumericValue(previous.get("actualResourceHours")));
        change.setNewValue(normalizeNumericValue(data.get("actualResourceHours")));
      }
      case "tags" -> {
        change.setField("tags");
        change.setOldValue(resolveTagsValue(previous.get("tags"), tagById));
        change.setNewValue(resolveTagsValue(data.get("tags"), tagById));
      }
      case "milestone" -> {
        change.setField("milestone");
        change.setOldValue(resolveMilestoneValue(previous.get("milestoneId"), milestoneById));
        change.setNewValue(resolveMilestoneValue(data.get("milestoneId"), milestoneById));
      }
      default -> {
        return null;
      }
    }
    return change;
  }

  private String detectChangedField(Map<String, Object> current, Map<String, Object> previous) {
    if (hasUuidChanged(current, previous, "status")) return "status";
    if (hasUuidChanged(current, previous, "typeId")) return "taskType";
    if (hasUuidChanged(current, previous, "priority")) return "priority";
    if (hasAssigneeChanged(current, previous)) return "assignee";
    if (hasUuidChanged(current, previous, "parentId")) return "parent";
    if (hasTextChanged(current, previous, "title")) return "title";
    if (hasDateChanged(current, previous, "startDate")) return "startDate";
    if (hasDateChanged(current, previous, "dueDate")) return "dueDate";
    if (hasNumericChanged(current, previous, "estimated")) return "estimated";
    if (hasNumericChanged(current, previous, "actualResourceHours")) return "actualResourceHours";
    if (hasUuidListChanged(current, previous, "tags")) return "tags";
    if (hasUuidChanged(current, previous, "milestoneId")) return "milestone";
    return null;
  }

  private String resolveStatusValue(Object raw, Map<UUID, ItemStatus> statusById) {
    UUID statusId = parseUuid(asString(raw));
    if (statusId == null) return null;
    ItemStatus status = statusById.get(statusId);
    return status == null ? statusId.toString() : orDefault(status.getName(), DEFAULT_UNKNOWN);
  }

  private String resolveTaskTypeValue(Object raw, Map<UUID, TaskType> taskTypeById) {
    UUID typeId = parseUuid(asString(raw));
    if (typeId == null) return null;
    TaskType type = taskTypeById.get(typeId);
    return type == null ? typeId.toString() : orDefault(type.getName(), DEFAULT_UNKNOWN);
  }

  private String resolvePriorityValue(Object raw, Map<UUID, Priority> priorityById) {
    UUID priorityId = parseUuid(asString(raw));
    if (priorityId == null) return "None";
    Priority priority = priorityById.get(priorityId);
    return priority == null ? priorityId.toString() : priorityDisplayName(priority);
  }

  private String priorityDisplayName(Priority priority) {
    String name = orDefault(priority.getName(), null);
    if (name != null) return name;
    if (priority.getWeight() != 0) return "Priority " + priority.getWeight();
    return "Priority " + (priority.getOrderIndex() + 1);
  }

  private String resolveTagsValue(Object raw, Map<UUID, Tag> tagById) {
    List<String> ids = normalizeUuidList(raw);
    if (ids.isEmpty()) return null;
    List<String> values = new ArrayList<>();
    for (String id : ids) {
      UUID uuid = parseUuid(id);
      Tag tag = uuid == null ? null : tagById.get(uuid);
      values.add(tag == null ? id : orDefault(tag.getName(), id));
    }
    return String.join(", ", values);
  }

  private String resolveMilestoneValue(Object raw, Map<UUID, Milestone> milestoneById) {
    UUID milestoneId = parseUuid(asString(raw));
    if (milestoneId == null) return null;
    Milestone milestone = milestoneById.get(milestoneId);
    return milestone == null ? milestoneId.toString() : orDefault(milestone.getName(), DEFAULT_UNKNOWN);
  }

  private Map<UUID, Milestone> loadMilestoneMap(UUID projectId) {
    if (projectId == null) return Map.of();
    return milestoneRepository.findByProjectIdAndDeletedFalse(projectId).stream()
        .collect(Collectors.toMap(Milestone::getId, m -> m, (a, b) -> a));
  }

  private String resolveAssigneeValue(Map<String, Object> payload, Map<UUID, User> usersById) {
    String single = normalizeUuidString(asString(payload.get("performerId")));
    List<String> many = normalizeUuidList(payload.get("performerIds"));

    List<String> values = new ArrayList<>();
    if (single != null) {
      values.add(resolveUserName(single, usersById));
    }
    for (String id : many) {
      if (id == null) continue;
      if (id.equals(single)) continue;
      values.add(resolveUserName(id, usersById));
    }
    if (values.isEmpty()) return null;
    return String.join(", ", values);
  }

  private String resolveUserName(String uuid, Map<UUID, User> usersById) {
    UUID id = parseUuid(uuid);
    if (id == null) return uuid;
    User user = usersById.get(id);
    return user == null ? id.toString() : orDefault(user.getName(), id.toString());
  }

  private Object resolveTaskReferenceValue(Object raw, Map<UUID, ProjectTask> taskRefsById) {
    UUID id = parseUuid(asString(raw));
    if (id == null) return null;
    ProjectTask task = taskRefsById == null ? null : taskRefsById.get(id);
    if (task != null) {
      return buildTask(task);
    }
    Map<String, Object> fallback = new LinkedHashMap<>();
    fallback.put("id", id.toString());
    return fallback;
  }

  private void applyActivityEventReferences(
      ProjectDashboardActivityResponse.ActivityItem item,
      ChangeLogEntry entry,
      Map<UUID, ProjectTask> taskRefsById) {
    if (item == null || entry == null) return;

    String operation = entry.getOperation() == null ? "" : entry.getOperation().toUpperCase(Locale.ROOT);
    if (!TASK_REFERENCE_EVENT_OPERATIONS.contains(operation)) {
      return;
    }

    Map<String, Object> data = parseDataMap(entry.getData());
    if ("SUBTASK_ADDED".equals(operation) || "SUBTASK_REMOVED".equals(operation)) {
      UUID subtaskId = parseUuid(asString(data.get("subtaskId")));
      ProjectTask subtask = subtaskId == null ? null : taskRefsById.get(subtaskId);
      if (subtask != null) {
        item.setSubtask(buildTask(subtask));
      }
      return;
    }

    UUID relatedTaskId = parseUuid(asString(data.get("relatedTaskId")));
    ProjectTask relatedTask = relatedTaskId == null ? null : taskRefsById.get(relatedTaskId);
    if (relatedTask != null) {
      item.setRelatedTask(buildTask(relatedTask));
    }
  }

  private static boolean hasUuidChanged(Map<String, Object> current, Map<String, Object> previous, String key) {
    return !Objects.equals(normalizeUuidString(asString(current.get(key))), normalizeUuidString(asString(previous.get(key))));
  }

  private static boolean hasAssigneeChanged(Map<String, Object> current, Map<String, Object> previous) {
    String currentSingle = normalizeUuidString(asString(current.get("performerId")));
    String previousSingle = normalizeUuidString(asString(previous.get("performerId")));
    if (!Objects.equals(currentSingle, previousSingle)) return true;
    return !normalizeUuidList(current.get("performerIds")).equals(normalizeUuidList(previous.get("performerIds")));
  }

  private static boolean hasTextChanged(Map<String, Object> current, Map<String, Object> previous, String key) {
    return !Objects.equals(normalizeTextValue(current.get(key)), normalizeTextValue(previous.get(key)));
  }

  private static boolean hasDateChanged(Map<String, Object> current, Map<String, Object> previous, String key) {
    return !Objects.equals(normalizeDateValue(current.get(key)), normalizeDateValue(previous.get(key)));
  }

  private static boolean hasNumericChanged(Map<String, Object> current, Map<String, Object> previous, String key) {
    return !Objects.equals(normalizeNumericValue(current.get(key)), normalizeNumericValue(previous.get(key)));
  }

  private static boolean hasUuidListChanged(Map<String, Object> current, Map<String, Object> previous, String key) {
    return !normalizeUuidList(current.get(key)).equals(normalizeUuidList(previous.get(key)));
  }

  private static String normalizeTextValue(Object value) {
    return asString(value);
  }

  private static String normalizeNumericValue(Object value) {
    if (value == null) return null;
    if (value instanceof Number n) {
      return Long.toString(n.longValue());
    }
    String raw = asString(value);
    if (raw == null) return null;
    try {
      return Long.toString(Long.parseLong(raw));
    } catch (Exception ignore) {
      return raw;
    }
  }

  private static String normalizeDateValue(Object value) {
    if (value == null) return null;
    if (value instanceof Date d) {
      return d.toInstant().toString();
    }
    if (value instanceof Number n) {
      long epoch = n.longValue();
      if (epoch <= 0) return null;
      return Instant.ofEpochMilli(epoch).toString();
    }
    String raw = asString(value);
    if (raw == null) return null;
    try {
      return Instant.parse(raw).toString();
    } catch (Exception ignore) {
      return raw;
    }
  }

  private static List<String> normalizeUuidList(Object value) {
    if (value instanceof Collection<?> collection && !collection.isEmpty()) {
      List<String> out = new ArrayList<>();
      for (Object item : collection) {
        String normalized = normalizeUuidString(asString(item));
        if (normalized != null) out.add(normalized);
      }
      return out.stream().distinct().sorted().toList();
    }
    return List.of();
  }

  private Map<String, Object> parseDataMap(String data) {
    if (data == null || data.isBlank()) return Map.of();
    try {
      if (data.startsWith("ext://")) return Map.of();
      return objectMapper.readValue(data, MAP_TYPE);
    } catch (Exception e) {
      loggingService.logException(e);
      return Map.of();
    }
  }

  private List<ItemStatus> loadStatuses(UUID projectId) {
    List<ItemStatus> statuses = new ArrayList<>(
        itemStatusRepository.findByParentIdAndParentTypeAndDeletedFalse(projectId, "PROJECT")
    );
    statuses.sort(Comparator.comparingInt(ItemStatus::getOrderIndex));
    return statuses;
  }

  private Map<UUID, String> buildStatusGroups(List<ItemStatus> statuses) {
    if (statuses.isEmpty()) return Map.of();
    int minOrderIndex = statuses.stream().mapToInt(ItemStatus::getOrderIndex).min().orElse(0);
    Map<UUID, String> out = new HashMap<>();
    for (ItemStatus s : statuses) {
      String declared = normalizeStatusGroup(s.getGroup());
      out.put(s.getId(), declared != null
          ? declared
          : classifyStatusGroup(s.getName(), s.getOrderIndex(), minOrderIndex));
    }
    return out;
  }

  private static String normalizeStatusGroup(String raw) {
    return StatusGroupReading.canonical(raw);
  }

  private String classifyStatusGroup(String rawName, int orderIndex, int minOrderIndex) {
    String name = rawName == null ? "" : rawName.trim().toLowerCase(Locale.ROOT);
    if (containsAny(name, "cancel", "canceled", "cancelled", "rejected", "declined", "отмен", "отклон", "anulad", "cancelad", "rechazad")) {
      return STATUS_GROUP_CANCELLED;
    }
    if (containsAny(name, "done", "complete", "completed", "resolved", "closed", "finished", "success", "заверш", "выполнено", "готов", "закрыт", "termin", "finalizad", "hecho", "cerrad")) {
      return STATUS_GROUP_COMPLETED;
    }
    if (containsAny(name, "progress", "started", "doing", "in work", "wip", "в работе", "в процессе", "en curso", "en progreso")) {
      return STATUS_GROUP_STARTED;
    }
    if (containsAny(name, "todo", "to do", "open", "new", "backlog", "бэклог", "беклог", "новая", "новый", "pendiente", "nuevo", "abierto")) {
      return STATUS_GROUP_NOT_STARTED;
    }
    if (orderIndex == minOrderIndex) return STATUS_GROUP_NOT_STARTED;
    return STATUS_GROUP_PLANNED;
  }

  private static boolean containsAny(String source, String... keywords) {
    if (source == null || source.isBlank() || keywords == null) return false;
    for (String k : keywords) {
      if (k == null || k.isBlank()) continue;
      if (source.contains(k)) return true;
    }
    return false;
  }

  private static double toPercentage(long numerator, long denominator) {
    if (denominator <= 0 || numerator <= 0) return 0d;
    return (double) numerator * 100d / (double) denominator;
  }

  private static String orDefault(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }

  private static String stringId(UUID id) {
    return id == null ? null : id.toString();
  }

  private static String toIso(Long epochMillis) {
    if (epochMillis == null || epochMillis <= 0) return null;
    return Instant.ofEpochMilli(epochMillis).toString();
  }

  private static Date toDate(ZonedDateTime dt) {
    return Date.from(dt.toInstant());
  }

  private static Date parseDateTime(String raw, boolean endOfDayForDateOnly) {
    if (raw == null || raw.isBlank()) return null;
    String v = raw.trim();
    try {
      return Date.from(Instant.parse(v));
    } catch (Exception ignore) {
    }
    try {
      return Date.from(OffsetDateTime.parse(v).toInstant());
    } catch (Exception ignore) {
    }
    try {
      LocalDate d = LocalDate.parse(v);
      if (endOfDayForDateOnly) {
        return toDate(d.atTime(LocalTime.MAX).atZone(ZoneOffset.UTC));
      }
      return toDate(d.atStartOfDay(ZoneOffset.UTC));
    } catch (Exception ignore) {
    }
    try {
      LocalDateTime dt = LocalDateTime.parse(v);
      return Date.from(dt.toInstant(ZoneOffset.UTC));
    } catch (Exception ignore) {
    }
    throw new IllegalArgumentException("Invalid ISO date/time value: " + raw);
  }

  private static List<UUID> normalizeUuidList(Collection<UUID> ids) {
    if (ids == null || ids.isEmpty()) return List.of();
    return ids.stream().filter(Objects::nonNull).distinct().toList();
  }

  private static List<UUID> parseUuidKeys(Collection<String> ids) {
    if (ids == null || ids.isEmpty()) return List.of();
    List<UUID> out = new ArrayList<>();
    for (String s : ids) {
      UUID id = parseUuid(s);
      if (id != null) out.add(id);
    }
    return out;
  }

  private static UUID parseUuid(String value) {
    if (value == null || value.isBlank()) return null;
    try {
      return UUID.fromString(value.trim());
    } catch (Exception ignore) {
      return null;
    }
  }

  private static String normalizeUuidString(String value) {
    UUID id = parseUuid(value);
    return id == null ? null : id.toString();
  }

  private static String asString(Object value) {
    if (value == null) return null;
    String s = String.valueOf(value).trim();
    return s.isBlank() ? null : s;
  }

  private static String shorten(String value, int maxLen) {
    if (value == null) return null;
    if (value.length() <= maxLen) return value;
    return value.substring(0, Math.max(0, maxLen - 1)) + "…";
  }

  @Generated
  public ProjectDashboardService(final ProjectDashboardQueryRepository dashboardQueryRepository, final ItemStatusRepository itemStatusRepository, final TaskTypeRepository taskTypeRepository, final PriorityRepository priorityRepository, final TagRepository tagRepository, final UserRepository userRepository, final TaskRepository taskRepository, final CommentRepository commentRepository, final ChangeLogRepository changeLogRepository, final MilestoneRepository milestoneRepository, final ObjectMapper objectMapper, final LoggingService loggingService) {
    this.dashboardQueryRepository = dashboardQueryRepository;
    this.itemStatusRepository = itemStatusRepository;
    this.taskTypeRepository = taskTypeRepository;
    this.priorityRepository = priorityRepository;
    this.tagRepository = tagRepository;
    this.userRepository = userRepository;
    this.taskRepository = taskRepository;
    this.commentRepository = commentRepository;
    this.changeLogRepository = changeLogRepository;
    this.milestoneRepository = milestoneRepository;
    this.objectMapper = objectMapper;
    this.loggingService = loggingService;
  }
}
