/*
 * Imports a client-side migration snapshot into one workspace in a single transaction and answers
 * with a map from each snapshot key to the id of the item created for it. After validating the
 * request and checking EDIT permission on the workspace, importSnapshot creates items in a fixed
 * order: projects, folders, task types, statuses, priorities, tags, sprints, then tasks. Each
 * stage records snapshot key to new UUID in a LinkedHashMap, so later stages can resolve
 * references to earlier items through resolveRef. Every created project, folder, sprint and task
 * gets the importer's role and EDIT permission through assignDefaultAccess. On any exception the
 * transaction is marked rollback-only, so a failed import leaves none of its items behind.
 */
package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.RoleType;
import com.eldanix.model.Sprint;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.TaskDate;
import com.eldanix.payload.request.CreateProjectRequest;
import com.eldanix.payload.request.CreateTaskSimpleRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ItemStatusService;
import com.eldanix.service.PriorityService;
import com.eldanix.service.ProjectService;
import com.eldanix.service.ProjectTaskService;
import com.eldanix.service.TagService;
import com.eldanix.service.TaskTypeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/project/migration")
@RequiredArgsConstructor
@Tag(name = "Project Migration", description = "Bulk import of project data")
public class ProjectMigrationController {

    private final ProjectService projectService;
    private final ProjectTaskService projectTaskService;
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final LoggingService loggingService;
    private final PriorityService priorityService;
    private final TagService tagService;
    private final TaskTypeService taskTypeService;
    private final ItemStatusService itemStatusService;

    /**
     * Validation runs in this order: authenticated user, schemaVersion, workspaceId present,
     * snapshot present, workspaceId parses as a UUID, then EDIT on that workspace. Each failure
     * returns its own error response before anything is written.
     */
    @PostMapping("/import")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Bulk import projects, sprints, tasks from a migration snapshot")
    @Transactional
    public ResponseEntity<?> importSnapshot(@RequestBody ImportRequest request,
                                             @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        // schemaVersion is a primitive int, so a request that omits it reads as 0 and is rejected
        // here just like any other version that is not 1.
        if (request.schemaVersion != 1) {
            return badRequest("Unsupported schemaVersion: " + request.schemaVersion);
        }
        if (request.workspaceId == null || request.workspaceId.isBlank()) {
            return badRequest("workspaceId is required");
        }
        if (request.snapshot == null) {
            return badRequest("snapshot is required");
        }

        UUID userId = currentUser.getId();
        // tryParse returns null for malformed text as well as blank text, so this single null
        // check covers both cases.
        UUID wsId = tryParse(request.workspaceId);
        if (wsId == null) { return badRequest("Invalid workspaceId format"); }
        if (!accessManager.hasPermission(userId.toString(), wsId, AccessRight.EDIT)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No admin access to workspace", "ERR_FORBIDDEN"));
        }

        // One random device id is generated per import and passed to every create call below, so
        // all items from this request carry the same device id.
        UUID deviceId = UUID.randomUUID();
        Snapshot snap = request.snapshot;
        ImportResult result = new ImportResult();

        try {
            // ── 1. Projects ──────────────────────────────────────────
            Map<String, UUID> projectMap = new LinkedHashMap<>();
            // A null section is skipped, but its result map is still assigned (as an empty map)
            // after the loop, so every ImportResult field is non-null when the counts are logged.
            if (snap.projects != null) {
                for (var entry : snap.projects.entrySet()) {
                    var p = entry.getValue();
                    var req = new CreateProjectRequest();
                    req.setName(p.name);
                    req.setColor(p.color);
                    req.setIcon(p.icon);
                    req.setKey(p.key);
                    req.setFlags(p.flags);
                    req.setOrder(p.order);
                    requireEdit(userId, tryParse(p.workspaceId));
                    req.setWorkspaceId(p.workspaceId != null ? p.workspaceId : request.workspaceId);
                    req.setInherit(p.inherit);
                    if (p.parentId != null && !p.parentId.isBlank()) {
                        // Only projectMap is searched, so a parent must appear earlier in the
                        // snapshot's iteration order to resolve to a new id. For example, with
                        // keys "a" then "b", where b has parentId "a", b gets a's new UUID. If the
                        // reference resolves to nothing, the raw string is passed through
                        // unchanged.
                        UUID resolved = resolveRef(p.parentId, userId, projectMap);
                        req.setParentId(resolved != null ? resolved.toString() : p.parentId);
                    }
                    if (p.parentType != null) { req.setParentType(p.parentType); }

                    Project project = projectService.buildProjectFromRequest(req, entityManager);
                    Project saved = entityManager.createWorkspaceItem(project, userId, deviceId);
                    // The permission is granted right after creation, which lets later stages
                    // reference this item by key without a further permission check in resolveRef.
                    assignDefaultAccess(saved, userId, deviceId);
                    projectMap.put(entry.getKey(), saved.getId());
                }
            }
            result.projects = toStringMap(projectMap);

            // ── 2. Folders ───────────────────────────────────────────
            Map<String, UUID> folderMap = new LinkedHashMap<>();
            if (snap.folders != null) {
                for (var entry : snap.folders.entrySet()) {
                    var f = entry.getValue();
                    var req = new CreateProjectRequest();
                    req.setName(f.name);
                    req.setColor(f.color);
                    req.setIcon(f.icon);
                    req.setOrder(f.order);
                    requireEdit(userId, tryParse(f.workspaceId));
                    req.setWorkspaceId(f.workspaceId != null ? f.workspaceId : request.workspaceId);
                    req.setInherit(f.inherit);
                    // An explicit parentId takes precedence over projectId. For example, parentId
                    // "f1" with projectId "p1" resolves "f1" first against projectMap and then
                    // against folderMap, which holds only folders created earlier in this loop.
                    String pid = (f.parentId != null) ? f.parentId : f.projectId;
                    if (pid != null) {
                        UUID resolved = resolveRef(pid, userId, projectMap, folderMap);
                        req.setParentId(resolved != null ? resolved.toString() : pid);
                    }
                    if (f.parentType != null) { req.setParentType(f.parentType); }

                    Project folder = projectService.buildProjectFromRequest(req, entityManager);
                    Project saved = entityManager.createWorkspaceItem(folder, userId, deviceId);
                    assignDefaultAccess(saved, userId, deviceId);
                    folderMap.put(entry.getKey(), saved.getId());
                }
            }
            result.folders = toStringMap(folderMap);

            // Merge project + folder maps for lookups
            Map<String, UUID> allContainerMap = new LinkedHashMap<>();
            // Folders are added after projects, so if a key appears in both sections the folder's
            // id wins in every later lookup that uses allContainerMap.
            allContainerMap.putAll(projectMap);
            allContainerMap.putAll(folderMap);

            // ── 3. TaskTypes ─────────────────────────────────────────
            Map<String, UUID> typeMap = new LinkedHashMap<>();
            if (snap.taskTypes != null) {
                for (var entry : snap.taskTypes.entrySet()) {
                    var tt = entry.getValue();
                    // A null projectId, or a key that matches no container, resolves to null. An
                    // unmatched reference that does parse as a UUID must also pass the EDIT check,
                    // or an AccessDeniedException aborts the whole import.
                    UUID projId = resolveRef(tt.projectId, userId, allContainerMap);
                    if (projId == null) { continue; }
                    var saved = taskTypeService.createTaskType(
                            "PROJECT", projId, tt.name, null, null, tt.order != null ? tt.order : 0,
                            null, tt.icon, userId, deviceId);
                    typeMap.put(entry.getKey(), saved.getId());
                }
            }
            result.taskTypes = toStringMap(typeMap);

            // ── 4. TaskStatuses ──────────────────────────────────────
            Map<String, UUID> statusMap = new LinkedHashMap<>();
            if (snap.taskStatuses != null) {
                for (var entry : snap.taskStatuses.entrySet()) {
                    var ts = entry.getValue();
                    UUID projId = resolveRef(ts.projectId, userId, allContainerMap);
                    if (projId == null) { continue; }
                    // The icon falls back first to the color and then to an empty string. So
                    // {color "#f00", icon null} stores "#f00" as the icon.
                    String statusIcon = ts.icon != null ? ts.icon : (ts.color != null ? ts.color : "");
                    var saved = itemStatusService.createStatus(
                            "PROJECT", projId, ts.name, statusIcon, null,
                            ts.group != null ? ts.group : "not_started",
                            ts.order != null ? ts.order : 0,
                            userId, deviceId);
                    statusMap.put(entry.getKey(), saved.getId());
                }
            }
            result.taskStatuses = toStringMap(statusMap);

            // ── 5. TaskPriorities ────────────────────────────────────
            Map<String, UUID> priorityMap = new LinkedHashMap<>();
            if (snap.taskPriorities != null) {
                for (var entry : snap.taskPriorities.entrySet()) {
                    var tp = entry.getValue();
                    UUID projId = resolveRef(tp.projectId, userId, allContainerMap);
                    if (projId == null) { continue; }
                    var saved = priorityService.createPriority(
                            "PROJECT", projId, tp.name, tp.icon != null ? tp.icon : "",
                            tp.order != null ? tp.order : 0, tp.weight,
                            userId, deviceId);
                    priorityMap.put(entry.getKey(), saved.getId());
                }
            }
            result.taskPriorities = toStringMap(priorityMap);

            // ── 6. TaskTags ──────────────────────────────────────────
            Map<String, UUID> tagMap = new LinkedHashMap<>();
            if (snap.taskTags != null) {
                for (var entry : snap.taskTags.entrySet()) {
                    var tg = entry.getValue();
                    UUID projId = resolveRef(tg.projectId, userId, allContainerMap);
                    if (projId == null) { continue; }
                    var saved = tagService.createTag(
                            "PROJECT", projId, tg.name,
                            tg.color != null ? tg.color : "#94a3b8", "",
                            tg.order != null ? tg.order : 0,
                            userId, deviceId);
                    tagMap.put(entry.getKey(), saved.getId());
                }
            }
            result.taskTags = toStringMap(tagMap);

            // ── 7. Sprints ───────────────────────────────────────────
            Map<String, UUID> sprintMap = new LinkedHashMap<>();
            if (snap.sprints != null) {
                for (var entry : snap.sprints.entrySet()) {
                    var s = entry.getValue();
                    Sprint sprint = new Sprint();
                    sprint.setName(s.name);
                    sprint.setColor(s.color);
                    sprint.setIcon(s.icon);
                    sprint.setOrder(s.order != null ? s.order : 0);
                    // The parent is searched first among containers and then among sprints created
                    // earlier in this loop. A null parentId yields a null parent, because
                    // resolveRef returns null for null without a permission check.
                    UUID resolvedParent = resolveRef(s.parentId, userId, allContainerMap, sprintMap);
                    sprint.setParentId(resolvedParent);
                    if (s.parentType != null) { sprint.setParentType(ParentType.fromValue(s.parentType)); }
                    if (s.projectId != null) {
                        UUID projId = resolveRef(s.projectId, userId, allContainerMap);
                        sprint.setProjectId(projId);
                    }
                    // Sprints always inherit roles and access from their parent, whatever the
                    // snapshot says.
                    sprint.setInheritRoles(true);
                    sprint.setInheritAccess(true);
                    Sprint saved = entityManager.createWorkspaceItem(sprint, userId, deviceId);
                    assignDefaultAccess(saved, userId, deviceId);
                    sprintMap.put(entry.getKey(), saved.getId());
                }
            }
            result.sprints = toStringMap(sprintMap);

            // ── 8. Tasks ─────────────────────────────────────────────
            Map<String, UUID> taskMap = new LinkedHashMap<>();
            if (snap.tasks != null) {
                for (var entry : snap.tasks.entrySet()) {
                    var t = entry.getValue();
                    var req = new CreateTaskSimpleRequest();
                    req.setTitle(t.title);
                    req.setDescription(t.description);

                    // projId may be null when the reference is missing or unresolvable; the task
                    // is still built with a null project id.
                    UUID projId = resolveRef(t.projectId, userId, allContainerMap);
                    req.setProjectId(projId);
                    if (t.parentType != null) { req.setParentType(ParentType.fromValue(t.parentType)); }
                    if (t.parentId != null) {
                        // Sprints are searched before containers, so a key present in both
                        // resolves to the sprint. Task keys are never searched, so a parentId
                        // naming another snapshot task resolves only if it is itself a UUID.
                        UUID resolvedParent = resolveRef(t.parentId, userId, sprintMap, allContainerMap);
                        req.setParentId(resolvedParent);
                    }
                    if (t.sprintId != null) {
                        req.setSprintId(resolveRef(t.sprintId, userId, sprintMap));
                    }
                    if (t.typeId != null) {
                        // getOrDefault evaluates tryParse eagerly, but its result is used only
                        // when the key is not in typeMap. A reference that is neither a known key
                        // nor a UUID yields null. The status and priority lookups below work the
                        // same way.
                        req.setTypeId(typeMap.getOrDefault(t.typeId, tryParse(t.typeId)));
                    }
                    if (t.status != null) {
                        req.setStatus(statusMap.getOrDefault(t.status, tryParse(t.status)));
                    }
                    if (t.priority != null) {
                        req.setPriority(priorityMap.getOrDefault(t.priority, tryParse(t.priority)));
                    }
                    if (t.tags != null) {
                        List<String> resolvedTags = new ArrayList<>();
                        for (String tagRef : t.tags) {
                            // Tag references that are neither a created tag key nor a UUID are
                            // dropped silently. For example, ["t1", "junk"], where t1 was created,
                            // yields a single id.
                            UUID tagId = tagMap.getOrDefault(tagRef, tryParse(tagRef));
                            if (tagId != null) { resolvedTags.add(tagId.toString()); }
                        }
                        req.setTags(resolvedTags);
                    }
                    if (t.performerIds != null && !t.performerIds.isEmpty()) {
                        req.setPerformerIds(t.performerIds);
                        // The full list is kept, and the first entry is also parsed as the single
                        // performer. That performer is null if the first entry is not a UUID.
                        req.setPerformerId(tryParse(t.performerIds.get(0)));
                    }
                    if (t.authorId != null) { req.setAuthorId(t.authorId); }
                    req.setStartDate(t.startDate);
                    req.setDueDate(t.dueDate);
                    req.setEndDate(t.endDate);
                    req.setEstimated(t.estimated);
                    req.setTimeSpent(t.timeSpent);
                    // sortOrder is widened to long because the request field is long, and null is
                    // kept as null rather than defaulting to 0.
                    req.setSortOrder(t.sortOrder != null ? t.sortOrder.longValue() : null);
                    req.setKey(t.key);

                    ProjectTask task = projectTaskService.buildTaskFromRequest(req, userId, deviceId);
                    // Inheritance is set after buildTaskFromRequest and before persisting, so
                    // these values are what gets saved.
                    task.setInheritRoles(true);
                    task.setInheritAccess(true);
                    ProjectTask saved = entityManager.createWorkspaceItem(task, userId, deviceId);
                    assignDefaultAccess(saved, userId, deviceId);
                    taskMap.put(entry.getKey(), saved.getId());
                }
            }
            result.tasks = toStringMap(taskMap);

            // Each count is the size of a result map, which equals the number of items created in
            // that stage, since skipped entries never enter the maps.
            loggingService.logInfo(String.format(
                    "Migration import completed: %d projects, %d folders, %d sprints, %d types, " +
                    "%d statuses, %d priorities, %d tags, %d tasks",
                    result.projects.size(), result.folders.size(), result.sprints.size(),
                    result.taskTypes.size(), result.taskStatuses.size(),
                    result.taskPriorities.size(), result.taskTags.size(), result.tasks.size()));

            return ResponseEntity.ok(result);

        } catch (AccessDeniedException e) {
            // The exception is caught and a normal response is returned, so without this call
            // @Transactional would commit the items created before the failure.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_FORBIDDEN"));
        } catch (Exception e) {
            // Any other failure is logged and rolled back the same way, and the exception message
            // is echoed in the 500 body.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Migration failed: " + e.getMessage(), "ERR03"));
        }
    }

    /**
     * Grant the importing user a role and EDIT permission on a newly created item.
     */
    private void assignDefaultAccess(WorkspaceItem item, UUID userId, UUID deviceId) {
        // The role is created first and then an EDIT permission of type PRIVATE, both tied to the
        // importer and the shared device id.
        accessManager.createRole(item.getId(), userId, null, RoleType.mO, deviceId);
        // The access-method chain passed with the permission holds the single value
        // AccessMethod.NONE.
        var chain = new ArrayList<AccessMethod>();
        chain.add(AccessMethod.NONE);
        accessManager.createPermission(item.getId(), userId, null, AccessRight.EDIT, AccessType.PRIVATE, chain, deviceId);
    }

    @SafeVarargs
    private UUID resolveRef(String ref, UUID userId, Map<String, UUID>... localMaps) {
        for (Map<String, UUID> m : localMaps) {
            if (m.containsKey(ref)) { return m.get(ref); }
        }
        UUID id = tryParse(ref);
        requireEdit(userId, id);
        return id;
    }

    private void requireEdit(UUID userId, UUID itemId) {
        // A null item id passes without a check, which lets callers feed tryParse results straight
        // in.
        if (itemId != null && !accessManager.hasPermission(userId.toString(), itemId, AccessRight.EDIT)) {
            throw new AccessDeniedException("No edit access to referenced item " + itemId);
        }
    }

    private UUID tryParse(String s) {
        if (s == null || s.isBlank()) { return null; }
        // Only IllegalArgumentException is caught, which is what UUID.fromString throws for
        // malformed text.
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Insertion order is kept, so the response lists ids in the order the items were created.
     */
    private Map<String, String> toStringMap(Map<String, UUID> map) {
        Map<String, String> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put(k, v.toString()));
        return result;
    }

    private ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, message, "ERR_BAD_REQUEST"));
    }

    // ─── DTOs ────────────────────────────────────────────────────────

    public static class ImportRequest {
        /**
         * Must be 1; any other value, including the default 0, is rejected.
         */
        public int schemaVersion;
        public String clientMigrationId;
        public String workspaceId;
        public Snapshot snapshot;
    }

    /**
     * Each map is keyed by a client-side identifier, and other entries refer to items by those
     * keys. Any section may be null.
     */
    public static class Snapshot {
        public Map<String, ProjectEntry> projects;
        public Map<String, FolderEntry> folders;
        public Map<String, SprintEntry> sprints;
        public Map<String, TaskTypeEntry> taskTypes;
        public Map<String, TaskStatusEntry> taskStatuses;
        public Map<String, TaskPriorityEntry> taskPriorities;
        public Map<String, TaskTagEntry> taskTags;
        public Map<String, TaskEntry> tasks;
    }

    public static class ProjectEntry {
        public String id;
        public String name;
        public String color;
        public String icon;
        public String workspaceId;
        public Boolean inherit;
        public Integer parentType;
        public String flags;
        public String parentId;
        public Integer order;
        public String key;
    }

    /**
     * projectId serves as the parent only when parentId is null.
     */
    public static class FolderEntry extends ProjectEntry {
        public String projectId;
    }

    public static class SprintEntry {
        public String id;
        public String name;
        public String color;
        public String icon;
        public String parentId;
        public Integer parentType;
        public Integer order;
        public String projectId;
        public String flags;
        public String folderId;
    }

    public static class TaskTypeEntry {
        public String id;
        public String name;
        public String icon;
        public String projectId;
        public Integer order;
    }

    public static class TaskStatusEntry {
        public String id;
        public String name;
        public String color;
        public String icon;
        public String group;
        public Integer order;
        public String projectId;
    }

    public static class TaskPriorityEntry {
        public String id;
        public String name;
        public Integer weight;
        public Integer order;
        public String icon;
        public String projectId;
    }

    public static class TaskTagEntry {
        public String id;
        public String name;
        public String color;
        public Integer order;
        public String projectId;
    }

    /**
     * typeId, status, priority, tags, parentId and sprintId may each be either a snapshot key from
     * an earlier section or an existing item's UUID.
     */
    public static class TaskEntry {
        public String id;
        public String title;
        public String description;
        public String projectId;
        public Integer parentType;
        public String parentId;
        public String sprintId;
        public String typeId;
        public String status;
        public String priority;
        public List<String> performerIds;
        public String authorId;
        public TaskDate startDate;
        public TaskDate dueDate;
        public TaskDate endDate;
        public Long estimated;
        public Long timeSpent;
        public List<String> tags;
        public Integer sortOrder;
        public String key;
        public String updated;
        public String timestamp;
    }

    /**
     * Each map goes from a snapshot key to the string form of the id created for it. Fields start
     * as empty maps and are replaced stage by stage during import.
     */
    public static class ImportResult {
        public Map<String, String> projects = new LinkedHashMap<>();
        public Map<String, String> folders = new LinkedHashMap<>();
        public Map<String, String> sprints = new LinkedHashMap<>();
        public Map<String, String> taskTypes = new LinkedHashMap<>();
        public Map<String, String> taskStatuses = new LinkedHashMap<>();
        public Map<String, String> taskPriorities = new LinkedHashMap<>();
        public Map<String, String> taskTags = new LinkedHashMap<>();
        public Map<String, String> tasks = new LinkedHashMap<>();
    }
}
