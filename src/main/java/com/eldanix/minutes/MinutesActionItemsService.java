package com.eldanix.minutes;

import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.payload.TaskDate;
import com.eldanix.payload.request.CreateProjectRequest;
import com.eldanix.payload.request.CreateTaskSimpleRequest;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.MeetingTaskListService;
import com.eldanix.service.ProjectService;
import com.eldanix.service.ProjectTaskService;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Turns a Word file attached to chat into tasks on a project.
 *
 * <p>Two calls:
 * <ul>
 *   <li>{@link #preview} reads the file and lists what it found. Nothing is
 *       written.</li>
 *   <li>{@link #create} writes one task per item the member kept.</li>
 * </ul>
 *
 * <p>Every created task goes through the same path a task made by hand
 * takes: {@link ProjectTaskService#buildTaskFromRequest} for the shape,
 * {@link EntityManager#createWorkspaceItem} for the write, and {@link
 * AccessManager} for the role and permission.
 */
@Service
@Profile("!desktop")
@ConditionalOnProperty(name = "layers.minutes.enabled", havingValue = "true", matchIfMissing = true)
public class MinutesActionItemsService {

    private static final String DOCX_MIME =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /** Longest task title kept; longer item texts are cut. */
    static final int TITLE_MAX = 255;

    private final AttachmentService attachmentService;
    private final EntityManager entityManager;
    private final ProjectRepository projectRepository;
    private final UserRepository userRepository;
    private final AccessManager accessManager;
    private final ProjectService projectService;
    private final ProjectTaskService projectTaskService;
    private final MeetingTaskListService taskListService;

    public MinutesActionItemsService(AttachmentService attachmentService,
                                     EntityManager entityManager,
                                     ProjectRepository projectRepository,
                                     UserRepository userRepository,
                                     AccessManager accessManager,
                                     ProjectService projectService,
                                     ProjectTaskService projectTaskService,
                                     MeetingTaskListService taskListService) {
        this.attachmentService = attachmentService;
        this.entityManager = entityManager;
        this.projectRepository = projectRepository;
        this.userRepository = userRepository;
        this.accessManager = accessManager;
        this.projectService = projectService;
        this.projectTaskService = projectTaskService;
        this.taskListService = taskListService;
    }

    // ------------------------------------------------------------------
    // Preview — nothing is written
    // ------------------------------------------------------------------

    /**
     * Reads the file and lists what it found, for the member to look at
     * before anything is written.
     *
     * @throws NotFoundException the attachment does not exist, its content
     *         cannot be loaded, or the member cannot see it
     * @throws BadRequestException the file is not a .docx or is too large
     */
    public PreviewResponse preview(UUID userId, PreviewRequest request) throws IOException {
        // A null request still reaches requireSource, which answers with the "attachmentId is
        // required" bad request.
        Source source = requireSource(userId, request == null ? null : request.attachmentId());

        final byte[] bytes;
        try {
            // Empty content and these two runtime exceptions all become NotFound, so a caller
            // cannot tell missing content from a missing or hidden attachment.
            bytes = attachmentService.loadAttachmentContent(source.attachment().getId())
                    .orElseThrow(NotFoundException::new);
        } catch (IllegalStateException | NoSuchElementException notUploaded) {
            // The content is not available here — answer as for a missing attachment.
            throw new NotFoundException();
        }

        // LocalDate.toString gives yyyy-MM-dd, the same form validateItems parses back on create.
        // dueText is passed on exactly as the parser returned it.
        List<PreviewItem> items = MinutesActionItemsParser.parse(bytes).stream()
                .map(i -> new PreviewItem(i.no(), i.text(), i.owner(),
                        i.due() == null ? null : i.due().toString(), i.dueText()))
                .toList();

        // The choices come from the attachment's workspace. The list is empty when that workspace
        // could not be found.
        List<ProjectChoice> projects = writableProjects(source.workspaceId(), userId).stream()
                .map(ProjectChoice::of)
                .toList();

        return new PreviewResponse(source.fileName(), items, projects);
    }

    // ------------------------------------------------------------------
    // Create — one task per kept item
    // ------------------------------------------------------------------

    /**
     * Writes the tasks the member kept.
     *
     * <p>All items are checked before anything is written, so one bad item
     * fails the whole request.
     *
     * @throws BadRequestException the items are missing, too many, or a due
     *         date is not a real day
     * @throws NotFoundException the attachment does not exist or is hidden
     * @throws ProjectAccessException the destination is not one the member
     *         can write to
     * @throws ProjectRequiredException the destination cannot be told from
     *         the file, or several projects could hold the tasks
     */
    @Transactional
    public CreateResponse create(UUID userId, CreateRequest request) {
        if (request == null) {
            throw new BadRequestException("MINUTES_INVALID", "Request body is required");
        }
        // Items are checked before the attachment is looked up and before any write, so malformed
        // items fail without touching storage.
        List<NewTask> tasks = validateItems(request.items());
        Source source = requireSource(userId, request.attachmentId());
        // The result of ensureDeviceId must be in UUID form, or UUID.fromString throws
        // IllegalArgumentException.
        UUID deviceId = UUID.fromString(projectTaskService.ensureDeviceId(request.deviceId()));
        // The language is read once and used both for task descriptions and for the name of a new
        // project.
        boolean ru = isRussian(userId);

        // This can write a new project before the first task, when the workspace has no project
        // the member can write to.
        Project project = resolveProject(request.projectId(), source.workspaceId(), userId, ru, deviceId);
        // One list for all of them, so the kept items show up together.
        UUID listId = taskListService.listFor(project.getId(), userId, deviceId);

        List<CreatedTask> created = new ArrayList<>();
        // Tasks are created in the order the member sent them, and the response lists them in that
        // same order.
        for (NewTask item : tasks) {
            ProjectTask saved = createTask(project.getId(), listId, item, source.fileName(), ru, userId, deviceId);
            created.add(new CreatedTask(saved.getId(), saved.getTitle()));
        }
        return new CreateResponse(project.getId(), project.getName(), created);
    }

    private ProjectTask createTask(UUID projectId, UUID listId, NewTask item,
                                   String fileName, boolean ru, UUID userId, UUID deviceId) {
        CreateTaskSimpleRequest taskRequest = new CreateTaskSimpleRequest();
        taskRequest.setTitle(item.title());
        taskRequest.setDescription(description(item.owner(), fileName, ru));
        taskRequest.setProjectId(projectId);
        // The top parent is the project whether the task goes into a list or directly onto the
        // project.
        taskRequest.setTopParentId(projectId);
        if (listId != null) {
            // The list is a SPRINT: parent and sprint carry the same id.
            taskRequest.setParentId(listId);
            taskRequest.setParentType(ParentType.SPRINT);
            taskRequest.setSprintId(listId);
        } else {
            // No list — the task goes directly on the project.
            taskRequest.setParentId(projectId);
            taskRequest.setParentType(ParentType.PROJECT);
        }
        if (item.due() != null) {
            // Midnight UTC — only the calendar day is kept.
            taskRequest.setDueDate(TaskDate.day(
                    Date.from(item.due().atStartOfDay().toInstant(ZoneOffset.UTC))));
        }

        ProjectTask task = projectTaskService.buildTaskFromRequest(taskRequest, userId, deviceId);
        // The parent is read from the built task, so the check covers whatever parent
        // buildTaskFromRequest chose. The project itself was already checked for edit rights in
        // resolveProject.
        if (task.getParentId() != null && !task.getParentId().equals(projectId)) {
            requireEditable(task.getParentId(), userId);
        }
        // Roles and access come from the parent.
        task.setInheritRoles(true);
        task.setInheritAccess(true);

        final ProjectTask saved;
        try {
            // The IOException is wrapped because create declares no checked exceptions. Spring's
            // @Transactional rolls back by default only on unchecked ones.
            saved = entityManager.createWorkspaceItem(task, userId, deviceId);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create task from minutes", e);
        }

        // The role and the permission need the saved id, so they follow the write. They go to the
        // creator.
        accessManager.createRole(saved.getId(), userId, null, RoleType.mO, deviceId);
        accessManager.createPermission(saved.getId(), userId, null, AccessRight.EDIT,
                AccessType.PRIVATE, List.of(AccessMethod.NONE), deviceId);

        // The notification is sent last, once the item and its access exist.
        entityManager.notifyAboutWorkspaceItemChange(
                saved.getId(), saved.getClass().getSimpleName(), "create",
                saved.getName(), saved.getRootId(), userId);
        return saved;
    }

    /**
     * Picks the destination project: the named one if the member may edit it,
     * otherwise the only writable project in the workspace, or a new project
     * when there is none. Several candidates mean the member has to choose.
     */
    Project resolveProject(UUID projectId, UUID workspaceId, UUID userId, boolean ru, UUID deviceId) {
        if (projectId != null) {
            // A deleted project answers the same as one that does not exist.
            Project project = projectRepository.findById(projectId)
                    .filter(p -> !p.isDeleted())
                    .orElseThrow(() -> new ProjectAccessException(
                            "MINUTES_PROJECT_NOT_FOUND", 404, "Project not found"));
            if (!canEdit(userId, project.getId())) {
                throw new ProjectAccessException("MINUTES_PROJECT_ACCESS_DENIED",
                        403, "No permission to create tasks in this project");
            }
            return project;
        }

        if (workspaceId == null) {
            // Without a workspace there is nothing to offer, so the member must name a project and
            // the choices are empty.
            throw new ProjectRequiredException(null, List.of());
        }
        List<Project> choices = writableProjects(workspaceId, userId);
        // Exactly one writable project is used without asking the member.
        if (choices.size() == 1) {
            return choices.get(0);
        }
        if (!choices.isEmpty()) {
            throw new ProjectRequiredException(workspaceId, choices);
        }

        // No writable project: create one, if the member may write to the workspace.
        if (!canEdit(userId, workspaceId)) {
            throw new ProjectAccessException("MINUTES_PROJECT_ACCESS_DENIED",
                    403,
                    "No project you can write to, and no permission to create one in this workspace");
        }
        // The new project's name follows the member's language.
        return createProject(workspaceId, ru ? "Поручения" : "Action items", userId, deviceId);
    }

    private Project createProject(UUID workspaceId, String name, UUID userId, UUID deviceId) {
        CreateProjectRequest projectRequest = new CreateProjectRequest();
        projectRequest.setName(name);
        projectRequest.setWorkspaceId(workspaceId.toString());

        // The steps run in the same order as for a task: build, write, grant role and permission,
        // then notify.
        Project project = projectService.buildProjectFromRequest(projectRequest, entityManager);
        final Project saved;
        try {
            saved = entityManager.createWorkspaceItem(project, userId, deviceId);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create project for minutes", e);
        }
        accessManager.createRole(saved.getId(), userId, null, RoleType.mO, deviceId);
        accessManager.createPermission(saved.getId(), userId, null, AccessRight.EDIT,
                AccessType.PRIVATE, List.of(AccessMethod.NONE), deviceId);

        entityManager.notifyAboutWorkspaceItemChange(
                saved.getId(), saved.getClass().getSimpleName(), "create",
                saved.getName(), saved.getRootId(), userId);
        return saved;
    }

    /**
     * The projects in the workspace the member can write to, sorted by name
     * ignoring case.
     */
    List<Project> writableProjects(UUID workspaceId, UUID userId) {
        if (workspaceId == null) {
            return List.of();
        }
        return projectRepository.findByRootIdAndDeletedFalse(workspaceId).stream()
                .filter(p -> canEdit(userId, p.getId()))
                .sorted(Comparator.comparing(p -> p.getName() == null ? "" : p.getName(),
                        String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    // ------------------------------------------------------------------
    // Shared setup
    // ------------------------------------------------------------------

    /** The attachment to read, after every check on it has passed. */
    private Source requireSource(UUID userId, UUID attachmentId) {
        if (attachmentId == null) {
            throw new BadRequestException("MINUTES_INVALID", "attachmentId is required");
        }
        // A deleted attachment answers the same as a missing one.
        Attachment attachment = attachmentService.findAttachmentById(attachmentId)
                .filter(a -> !a.isDeleted())
                .orElseThrow(NotFoundException::new);

        // One answer for "not yours" and "not here at all".
        boolean callerMayRead = userId != null
                && attachmentService.canViewAttachmentContent(attachment, userId);
        if (!callerMayRead) {
            throw new NotFoundException();
        }
        // The type is checked only after the read check, so a hidden file answers NotFound and
        // does not show whether it is a .docx.
        if (!isDocx(attachment)) {
            throw new BadRequestException("MINUTES_NOT_DOCX", "Only .docx files are supported");
        }
        // 20971520 = 20 × 1024 × 1024 bytes. The test is strictly greater, so a file of exactly
        // that size passes.
        if (attachment.getFileSize() > 20971520L) {
            throw new BadRequestException("MINUTES_INVALID_DOCX", "File is larger than 20 MB");
        }

        // The workspace is the top workspace of the attachment's real parent. It is kept only if
        // it exists as a WORKSPACE item, otherwise it is null.
        UUID workspaceId = attachmentService.resolveRealParentForAttachment(attachment)
                .map(entityManager::findTopWorkspaceIdForItem)
                .filter(id -> entityManager.findWorkspaceItemById(id, ParentType.WORKSPACE).isPresent())
                .orElse(null);

        // The display name prefers the original file name.
        String fileName = attachment.getOriginalFileName() != null
                ? attachment.getOriginalFileName() : attachment.getFileName();
        return new Source(attachment, fileName, workspaceId);
    }

    /** A .docx by its original file name, or else by its content type. */
    private static boolean isDocx(Attachment attachment) {
        String name = attachment.getOriginalFileName();
        // The extension is matched in any letter case.
        if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".docx")) {
            return true;
        }
        String type = attachment.getContentType();
        // startsWith lets a content type with trailing parameters after the MIME type still match.
        return type != null && type.toLowerCase(Locale.ROOT)
                .startsWith(DOCX_MIME);
    }

    // ------------------------------------------------------------------
    // Pure helpers
    // ------------------------------------------------------------------

    /**
     * Checks the items the member kept before a single row is written:
     * at least one, at most 200, each with text, and due dates as yyyy-MM-dd.
     */
    static List<NewTask> validateItems(List<CreateItem> items) {
        if (items == null || items.isEmpty()) {
            throw new BadRequestException("MINUTES_NO_ITEMS", "No items to create");
        }
        // The size limit is checked before any item is read.
        if (items.size() > 200) {
            throw new BadRequestException("MINUTES_TOO_MANY_ITEMS", "At most 200 items per request");
        }
        List<NewTask> out = new ArrayList<>();
        for (CreateItem item : items) {
            // A null item, null text and whitespace-only text all count as empty.
            String text = item == null || item.text() == null ? "" : item.text().trim();
            if (text.isEmpty()) {
                throw new BadRequestException("MINUTES_INVALID", "Every item needs text");
            }
            if (text.length() > TITLE_MAX) {
                // Text is cut to its first 255 chars. A 300-char text keeps chars 0 to 254.
                text = text.substring(0, TITLE_MAX);
            }
            // A blank owner becomes null, so description leaves out the owner line.
            String owner = item.owner() == null || item.owner().isBlank() ? null : item.owner().trim();
            final LocalDate due;
            try {
                // LocalDate.parse uses ISO_LOCAL_DATE, which is strict. A day 30 in month 02 fails
                // just like a wrong format.
                due = item.due() == null || item.due().isBlank() ? null : LocalDate.parse(item.due().trim());
            } catch (DateTimeParseException e) {
                throw new BadRequestException("MINUTES_INVALID", "due must be yyyy-MM-dd");
            }
            out.add(new NewTask(text, owner, due));
        }
        return out;
    }

    /**
     * The task's description: the owner named in the file, and the file the
     * item came from.
     */
    static String description(String owner, String fileName, boolean ru) {
        // Example with no owner and no file name: "From minutes: ". With an owner, the owner line
        // comes first, ending in a newline.
        StringBuilder sb = new StringBuilder();
        if (owner != null) {
            sb.append(ru ? "Ответственный: " : "Owner: ").append(owner).append('\n');
        }
        sb.append(ru ? "Из протокола: " : "From minutes: ").append(fileName == null ? "" : fileName);
        return sb.toString();
    }

    private boolean isRussian(UUID userId) {
        // An unknown user or a missing lang falls back to English.
        String lang = userRepository.findById(userId).map(User::getLang).orElse(null);
        // This is a prefix match, so "ru" and "ru-RU" both count.
        return lang != null && lang.toLowerCase(Locale.ROOT).startsWith("ru");
    }

    private boolean canEdit(UUID userId, UUID itemId) {
        // A null user or item never has edit rights; the access manager is not asked.
        return userId != null && itemId != null
                && accessManager.hasPermission(userId.toString(), itemId, AccessRight.EDIT);
    }

    private void requireEditable(UUID itemId, UUID userId) {
        if (!canEdit(userId, itemId)) {
            throw new ProjectAccessException("MINUTES_PROJECT_ACCESS_DENIED",
                    403, "Task destination is not editable");
        }
    }

    // ------------------------------------------------------------------
    // Value types
    // ------------------------------------------------------------------

    /** The checked attachment, its display name and its workspace. */
    record Source(Attachment attachment, String fileName, UUID workspaceId) {}

    /** One task to create, with its due date already a day. */
    record NewTask(String title, String owner, LocalDate due) {}

    public record PreviewRequest(UUID attachmentId) {}

    /** One item as the member sees it. {@code due} is {@code null} when
     *  no date could be read. */
    public record PreviewItem(String no, String text, String owner, String due, String dueText) {}

    /** A project that can hold the tasks. */
    public record ProjectChoice(UUID id, String name) {
        static ProjectChoice of(Project p) {
            return new ProjectChoice(p.getId(), p.getName());
        }
    }

    public record PreviewResponse(String fileName, List<PreviewItem> items,
                                  List<ProjectChoice> projects) {}

    /**
     * One item from the preview, as the member kept it. The destination is
     * chosen per request, not per item.
     */
    public record CreateItem(String text, String owner, String due) {}

    public record CreateRequest(UUID attachmentId, UUID projectId,
                                List<CreateItem> items, String deviceId) {}

    public record CreatedTask(UUID taskId, String title) {}

    public record CreateResponse(UUID projectId, String projectName,
                                 List<CreatedTask> created) {}

    // ------------------------------------------------------------------
    // Errors
    // ------------------------------------------------------------------

    /** The attachment does not exist, or the member cannot see it. */
    public static class NotFoundException extends RuntimeException {
        NotFoundException() {
            super("Attachment not found");
        }
    }

    /** The request or the file is not acceptable. */
    public static class BadRequestException extends RuntimeException {
        private final String code;

        BadRequestException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The destination does not exist or cannot be written to. */
    public static class ProjectAccessException extends RuntimeException {
        private final String code;
        private final int status;

        ProjectAccessException(String code, int status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }

        public String getCode() {
            return code;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * The destination project has to be named: the workspace could not be
     * told from the file ({@link #getChoices} empty), or several projects
     * could hold the tasks ({@link #getChoices} lists them).
     */
    public static class ProjectRequiredException extends RuntimeException {
        private final UUID workspaceId;
        private final List<ProjectChoice> choices;

        ProjectRequiredException(UUID workspaceId, List<Project> choices) {
            super(choices.isEmpty()
                    ? "Cannot tell which workspace this file belongs to. Name a projectId."
                    : "Several projects could hold these tasks. Name a projectId to choose one.");
            this.workspaceId = workspaceId;
            this.choices = choices.stream().map(ProjectChoice::of).toList();
        }

        public UUID getWorkspaceId() {
            return workspaceId;
        }

        public List<ProjectChoice> getChoices() {
            return choices;
        }
    }
}
