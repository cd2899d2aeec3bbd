/*
 * Builds a user's recently viewed feed for one workspace. list reads the limit, workspace and type
 * filter from the request and fetches an oversized page of view records. It loads the viewed items
 * in one batch and keeps those that exist, belong to the workspace and pass the VIEW check,
 * stopping at the limit. The kept rows then get sharing data in one batch, and task rows get
 * status, priority and assignee from three batched repository reads. Per-type feature flags choose
 * between the fast and the regular permission check.
 */
package com.eldanix.service;

import com.eldanix.audit.UserItemView;
import com.eldanix.audit.UserItemViewRepo;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Flow;
import com.eldanix.model.Form;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Priority;
import com.eldanix.model.ProjectStatus;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.request.RecentlyVisitedRequest;
import com.eldanix.payload.response.RecentlyVisitedItemResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.PriorityRepository;
import com.eldanix.repository.ProjectStatusRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.util.UserAvatarUrl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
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

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Лента "Недавно просмотренное": последние просмотры пользователя в одном рабочем пространстве
 * с учётом прав доступа. Во входном списке типов "TASK" принимается как PROJECTTASK.
 */
@Service
public class RecentlyVisitedService {

    /**
     * Types the feed may return; requested types outside this set are dropped, and an empty or
     * wholly invalid request falls back to all of them.
     */
    private static final Set<ParentType> DEFAULT_TYPES =
            Set.of(ParentType.FLOW, ParentType.PAGE, ParentType.FORM, ParentType.PROJECTTASK);

    private final UserItemViewRepo userItemViewRepo;
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final UserRepository userRepository;
    private final ProjectStatusRepository projectStatusRepository;
    private final PriorityRepository priorityRepository;
    private final LoggingService loggingService;

    /**
     * Each flag is off unless configured, and sends the permission check for one item type to the
     * fast path in can.
     */
    @Value("${features.fast-permissions.pages:false}")
    private boolean fastPagesEnabled;

    @Value("${features.fast-permissions.forms:false}")
    private boolean fastFormsEnabled;

    @Value("${features.fast-permissions.flows:false}")
    private boolean fastFlowsEnabled;

    @Value("${features.fast-permissions.tasks:false}")
    private boolean fastTasksEnabled;

    public RecentlyVisitedService(UserItemViewRepo userItemViewRepo,
                                  EntityManager entityManager,
                                  AccessManager accessManager,
                                  UserRepository userRepository,
                                  ProjectStatusRepository projectStatusRepository,
                                  PriorityRepository priorityRepository,
                                  LoggingService loggingService) {
        this.userItemViewRepo = userItemViewRepo;
        this.entityManager = entityManager;
        this.accessManager = accessManager;
        this.userRepository = userRepository;
        this.projectStatusRepository = projectStatusRepository;
        this.priorityRepository = priorityRepository;
        this.loggingService = loggingService;
    }

    /**
     * Returns at most limit rows, in the order the repository returns views; an unresolved
     * workspace, no views or no visible items each give an empty list.
     */
    @Transactional(readOnly = true)
    public List<RecentlyVisitedItemResponse> list(UUID userId, RecentlyVisitedRequest req) {
        // A null request is allowed: every field then takes its default, so the limit becomes 20
        // and the workspace comes from the user's active one.
        int limit = clampLimit(req != null ? req.getLimit() : null);
        UUID workspaceId = resolveWorkspaceId(userId, req != null ? req.getWorkspaceId() : null);
        // Without a workspace nothing can be filtered, so the feed is empty rather than spanning
        // every workspace.
        if (workspaceId == null) return Collections.emptyList();

        // типы передаются в запрос к репозиторию; пустой/невалидный список → дефолтный набор.
        Set<ParentType> types = parseEntityTypes(req != null ? req.getEntityTypes() : null);
        if (types.isEmpty()) types = DEFAULT_TYPES;

        // Берём заведомо с запасом: последние просмотры могут содержать записи чужих воркспейсов,
        // которые фильтруются в коде после батч-загрузки сущностей и проверки ACL.
        int fetchSize = Math.max(limit * 6, 120);
        // Example: limit 20 gives max(120, 120) = 120 views, limit 50 gives 300, and limit 1 still
        // reads 120. Only this first page is scanned, so when most of it is filtered out the
        // result can hold fewer than limit rows.
        Pageable pageable = PageRequest.of(0, fetchSize);
        List<UserItemView> views = userItemViewRepo.findRecentByUserIdAndTypes(userId, types, pageable);
        if (views.isEmpty()) return Collections.emptyList();

        // 1) один батч загрузки сущностей по id.
        Map<UUID, ParentType> typesById = new LinkedHashMap<>();
        // One type per item id; when the same item appears in several views, the later view's type
        // overwrites the earlier one, and the LinkedHashMap keeps first-seen order.
        for (UserItemView v : views)
            typesById.put(v.getId().getItemId(), v.getItemType());
        // Items absent from the returned map are treated as deleted or not found and are skipped
        // below.
        Map<UUID, WorkspaceItem> itemsById = entityManager.findWorkspaceItemsByIds(typesById);

        // Keys of this map drive the sharing batch and its values drive task enrichment, so it
        // must hold exactly the items behind the result rows.
        Map<UUID, WorkspaceItem> selectedItems = new LinkedHashMap<>();
        List<RecentlyVisitedItemResponse> result = new ArrayList<>(limit);
        for (UserItemView v : views) {
            UUID itemId = v.getId().getItemId();
            ParentType type = v.getItemType();
            WorkspaceItem item = itemsById.get(itemId);
            if (item == null) continue;                       // удалён / не найден
            // Items with no root, or with a root other than the target workspace, are dropped;
            // this is the workspace filter that the oversized fetch allows for.
            if (item.getRootId() == null || !workspaceId.equals(item.getRootId()))
                continue;
            // The permission check runs per item and only after the cheaper existence and
            // workspace tests, so it is paid only for candidates that could be shown.
            if (!can(userId.toString(), itemId, type, AccessRight.VIEW)) continue;

            // The base row starts with empty sharing data, which step 2 overwrites.
            RecentlyVisitedItemResponse dto = mapBase(item, type, v.getLastViewed());
            result.add(dto);
            selectedItems.put(itemId, item);
            // Stopping here means views past the limit-th visible item are never
            // permission-checked.
            if (result.size() >= limit) break;
        }
        // Returning early skips the sharing and enrichment batches when nothing is visible.
        if (result.isEmpty()) return result;

        // 2) sharing — одним батчем на все отобранные сущности.
        Map<UUID, EntityManager.SharingInfo> sharing = entityManager.computeSharingInfo(selectedItems.keySet());
        for (RecentlyVisitedItemResponse dto : result) {
            // The id parses, because mapBase set it from the item's UUID.
            UUID id = UUID.fromString(dto.getId());
            // An item the sharing batch has no entry for gets SharingInfo.empty() instead of being
            // skipped, so every row ends with consistent sharing fields.
            EntityManager.SharingInfo si = sharing.getOrDefault(id, EntityManager.SharingInfo.empty());
            dto.setShared(si.shared());
            dto.setSharedWithUser(si.sharedWithUser());
            dto.setSharedWithGroup(si.sharedWithGroup());
            // Counts are derived from the lists, with a null list counted as 0.
            dto.setSharedWithUserCount(si.sharedWithUser() != null ? si.sharedWithUser().size() : 0);
            dto.setSharedWithGroupCount(si.sharedWithGroup() != null ? si.sharedWithGroup().size() : 0);
        }

        // 3) обогащение строк-задач статусом, приоритетом и исполнителем.
        enrichProjectTasks(result, selectedItems);

        return result;
    }

    /** Батч-обогащение строк-задач (status/priority/assignee). */
    private void enrichProjectTasks(List<RecentlyVisitedItemResponse> result, Map<UUID, WorkspaceItem> selectedItems) {
        // Only ProjectTask items are enriched; pages, forms and flows keep their base row.
        List<ProjectTask> tasks = selectedItems.values().stream()
                .filter(it -> it instanceof ProjectTask)
                .map(it -> (ProjectTask) it)
                .toList();
        if (tasks.isEmpty()) return;

        // Ids are collected into sets, so tasks sharing a status, priority or assignee cause one
        // lookup per id; null references are left out.
        Set<UUID> statusIds = tasks.stream().map(ProjectTask::getStatus).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<UUID> priorityIds = tasks.stream().map(ProjectTask::getPriority).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<UUID> assigneeIds = tasks.stream().map(ProjectTask::getPerformerId).filter(Objects::nonNull).collect(Collectors.toSet());

        // Each repository is queried only when there is at least one id, and its results are
        // indexed by id for the per-task lookups below.
        Map<UUID, ProjectStatus> statusById = statusIds.isEmpty() ? Collections.emptyMap()
                : projectStatusRepository.findAllById(statusIds).stream().collect(Collectors.toMap(ProjectStatus::getId, s -> s));
        Map<UUID, Priority> priorityById = priorityIds.isEmpty() ? Collections.emptyMap()
                : priorityRepository.findAllById(priorityIds).stream().collect(Collectors.toMap(Priority::getId, p -> p));
        Map<UUID, User> userById = assigneeIds.isEmpty() ? Collections.emptyMap()
                : userRepository.findAllById(assigneeIds).stream().collect(Collectors.toMap(User::getId, u -> u));

        // быстрый доступ к dto по id, чтобы не делать O(n²) поиск
        Map<UUID, RecentlyVisitedItemResponse> dtoById = new HashMap<>();
        // Ids that fail to parse are skipped silently; such rows just get no enrichment.
        for (RecentlyVisitedItemResponse dto : result) {
            try {
                dtoById.put(UUID.fromString(dto.getId()), dto);
            } catch (Exception ignore) {
            }
        }

        for (ProjectTask task : tasks) {
            RecentlyVisitedItemResponse dto = dtoById.get(task.getId());
            if (dto == null) continue;

            // Status and priority are set only when the referenced record was found; an id
            // pointing at a missing record leaves that field unset.
            if (task.getStatus() != null) {
                ProjectStatus s = statusById.get(task.getStatus());
                if (s != null) {
                    RecentlyVisitedItemResponse.TaskStatusInfo info = new RecentlyVisitedItemResponse.TaskStatusInfo();
                    info.setId(s.getId().toString());
                    info.setName(s.getName());
                    info.setColor(s.getColor());
                    info.setPattern(s.getPattern());
                    dto.setStatus(info);
                }
            }
            if (task.getPriority() != null) {
                Priority p = priorityById.get(task.getPriority());
                if (p != null) {
                    RecentlyVisitedItemResponse.TaskPriorityInfo info = new RecentlyVisitedItemResponse.TaskPriorityInfo();
                    info.setId(p.getId().toString());
                    info.setName(p.getName());
                    info.setIcon(p.getIcon());
                    dto.setPriority(info);
                }
            }
            // The assignee is set whenever the task has a performer id, even if no user record was
            // found; then only the id is filled and name and avatar stay unset.
            if (task.getPerformerId() != null) {
                User u = userById.get(task.getPerformerId());
                RecentlyVisitedItemResponse.UserInfo info = new RecentlyVisitedItemResponse.UserInfo();
                info.setId(task.getPerformerId().toString());
                if (u != null) {
                    info.setName(resolveUserName(u));
                    info.setAvatarUrl(UserAvatarUrl.of(u));
                }
                dto.setAssignee(info);
            }
        }
    }

    /**
     * Fills the fields shared by every type; a non-null lastViewed becomes a Date for viewedAt,
     * and a null one gives a null viewedAt.
     */
    private RecentlyVisitedItemResponse mapBase(WorkspaceItem item, ParentType type, Instant lastViewed) {
        RecentlyVisitedItemResponse dto = new RecentlyVisitedItemResponse();
        dto.setId(item.getId().toString());
        dto.setType(type.name()); // имя ParentType: PAGE/FORM/FLOW/PROJECTTASK
        dto.setName(resolveName(item, type));
        dto.setIcon(resolveIcon(item));
        dto.setRootId(item.getRootId() != null ? item.getRootId().toString() : null);
        dto.setUpdatedAt(item.getUpdatedAt());
        dto.setViewedAt(lastViewed != null ? Date.from(lastViewed) : null);
        dto.setPublicFlag(item.isPublic());
        // Sharing starts as false, empty lists and zero counts so the row is complete before step
        // 2 fills it.
        dto.setShared(false);
        dto.setSharedWithUser(Collections.emptyList());
        dto.setSharedWithGroup(Collections.emptyList());
        dto.setSharedWithUserCount(0);
        dto.setSharedWithGroupCount(0);
        return dto;
    }

    /**
     * Pages and tasks prefer title over name; other types use name, and when every candidate is
     * null or blank the type name, for example FORM, is shown.
     */
    private String resolveName(WorkspaceItem item, ParentType type) {
        if (item instanceof Page p) {
            if (p.getTitle() != null && !p.getTitle().isBlank()) return p.getTitle();
            if (p.getName() != null && !p.getName().isBlank()) return p.getName();
        }
        if (item instanceof ProjectTask t) {
            if (t.getTitle() != null && !t.getTitle().isBlank()) return t.getTitle();
            if (t.getName() != null && !t.getName().isBlank()) return t.getName();
        }
        if (item.getName() != null && !item.getName().isBlank()) return item.getName();
        return type.name();
    }

    /**
     * Returns null for any type not matched here.
     */
    private String resolveIcon(WorkspaceItem item) {
        if (item instanceof Page p) return p.getIcon();
        if (item instanceof Form f) return f.getIcon();
        if (item instanceof Flow f) return f.getIcon();
        // у ProjectTask иконки нет.
        return null;
    }

    /**
     * A parsable override wins; a blank override is ignored and an unparsable one is logged, and
     * both then fall back to the user's active workspace. A missing user, a blank active workspace
     * id or one that does not parse yields null.
     */
    private UUID resolveWorkspaceId(UUID userId, String workspaceIdOverride) {
        if (workspaceIdOverride != null && !workspaceIdOverride.isBlank()) {
            try {
                return UUID.fromString(workspaceIdOverride);
            } catch (IllegalArgumentException e) {
                // фоллбэк ниже
                loggingService.logInfo("Invalid workspaceId in RecentlyVisitedRequest: " + workspaceIdOverride);
            }
        }
        return userRepository.findById(userId)
                .map(User::getActiveWorkspaceId)
                .filter(v -> v != null && !v.isBlank())
                .map(v -> {
                    // Returning null from map empties the Optional, so orElse yields null for a
                    // malformed stored id.
                    try {
                        return UUID.fromString(v);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                })
                .orElse(null);
    }

    /**
     * Returns an empty set for null, empty or fully invalid input, which the caller replaces with
     * DEFAULT_TYPES. Example: ["task", " page ", "foo", null] becomes {PROJECTTASK, PAGE} in that
     * order.
     */
    private Set<ParentType> parseEntityTypes(List<String> raw) {
        if (raw == null || raw.isEmpty()) return new LinkedHashSet<>();
        Set<ParentType> out = new LinkedHashSet<>();
        for (String s : raw) {
            if (s == null || s.isBlank()) continue;
            String t = s.trim().toUpperCase(Locale.ROOT);
            if ("TASK".equals(t)) t = "PROJECTTASK";
            try {
                // Unknown names make valueOf throw and are skipped; known types outside
                // DEFAULT_TYPES are dropped too.
                ParentType pt = ParentType.valueOf(t);
                if (DEFAULT_TYPES.contains(pt)) out.add(pt);
            } catch (IllegalArgumentException ignore) {
            }
        }
        return out;
    }

    /**
     * The fast check is used only when the flag for this item's type is on; every other case goes
     * to hasPermission.
     */
    private boolean can(String userId, UUID itemId, ParentType pt, AccessRight right) {
        boolean useFast =
                (fastPagesEnabled && pt == ParentType.PAGE) ||
                        (fastFormsEnabled && pt == ParentType.FORM) ||
                        (fastFlowsEnabled && pt == ParentType.FLOW) ||
                        (fastTasksEnabled && pt == ParentType.PROJECTTASK);
        return useFast
                ? accessManager.hasPermissionFast(userId, itemId, right)
                : accessManager.hasPermission(userId, itemId, right);
    }

    /**
     * Null means the default of 20; other values are clamped to 1..50, so 0 becomes 1 and 75
     * becomes 50.
     */
    private int clampLimit(Integer limit) {
        if (limit == null) return 20;
        int v = limit;
        if (v < 1) v = 1;
        if (v > 50) v = 50;
        return v;
    }

    /**
     * Falls back from name to nickname to email, skipping null or blank values; the email is
     * returned as is, even when null or blank.
     */
    private String resolveUserName(User u) {
        if (u.getName() != null && !u.getName().isBlank()) return u.getName();
        if (u.getNickname() != null && !u.getNickname().isBlank()) return u.getNickname();
        return u.getEmail();
    }
}
