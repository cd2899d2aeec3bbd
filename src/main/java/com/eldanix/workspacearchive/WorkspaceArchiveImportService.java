/*
 * Imports a parsed workspace archive into a brand-new workspace. It resolves or creates the
 * archive's people under a demo email domain, creates the workspace and its memberships, then
 * replays avatars, the icon, pages, disk folders, versioned files, inline images, projects with
 * their settings, milestones, sprints, tasks with field values, and comments, each kind only after
 * the kinds it refers to. One IdRewriter is shared by every step and records archive id to new id,
 * so later steps can resolve references. Page content is written in a final pass, once every id is
 * known, and one random device UUID is passed to every service call.
 */
package com.eldanix.workspacearchive;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.CustomField;
import com.eldanix.model.FieldOption;
import com.eldanix.model.Folder;
import com.eldanix.model.ItemStatus;
import com.eldanix.model.Milestone;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.PlanType;
import com.eldanix.model.Priority;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.PublicAlias;
import com.eldanix.model.RoleType;
import com.eldanix.model.Sprint;
import com.eldanix.model.Tag;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.model.TaskType;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.model.Workspace;
import com.eldanix.payload.TaskDate;
import com.eldanix.payload.request.CreateMilestoneRequest;
import com.eldanix.payload.request.CreatePageRequest;
import com.eldanix.payload.request.CreateProjectRequest;
import com.eldanix.payload.request.CreateTaskSimpleRequest;
import com.eldanix.payload.request.CreateWorkspaceRequest;
import com.eldanix.payload.response.WorkspaceResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.FolderRepository;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.CommentService;
import com.eldanix.service.CustomFieldService;
import com.eldanix.service.FieldOptionService;
import com.eldanix.service.ItemStatusService;
import com.eldanix.service.MilestoneService;
import com.eldanix.service.PageService;
import com.eldanix.service.PriorityService;
import com.eldanix.service.ProjectService;
import com.eldanix.service.ProjectTaskService;
import com.eldanix.service.PublicAliasService;
import com.eldanix.service.SystemDiskFolderService;
import com.eldanix.service.TagService;
import com.eldanix.service.TaskAttributeValueService;
import com.eldanix.service.TaskTypeService;
import com.eldanix.service.WorkspaceMembershipSyncService;
import com.eldanix.service.WorkspaceQuotaService;
import com.eldanix.service.WorkspaceService;
import com.eldanix.util.InMemoryMultipartFile;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Creates a workspace from a {@link WorkspaceArchive}, replaying every entity through the normal
 * services.
 *
 * <p>Archive ids are mapped to the newly created ones by {@link IdRewriter}, which also rewrites
 * the references in text and HTML as they are copied.
 */
@Service
@RequiredArgsConstructor
public class WorkspaceArchiveImportService {

    /**
     * Captures the digits after the last hyphen of a task key, because the greedy ".*" absorbs any
     * earlier hyphens; "A-1-23" yields "23", and a key without trailing digits does not match.
     */
    private static final Pattern KEY_SEQ = Pattern.compile(".*-(\\d+)$");
    /**
     * Matches a date-only value of the form four digits, two digits, two digits, with no time
     * part; taskDate treats such values as whole days.
     */
    private static final Pattern BARE_DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /**
     * Supplies the demo-domain check and the optional plan name that overrides the new workspace's
     * plan.
     */
    private final WorkspaceArchiveProperties properties;

    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final WorkspaceService workspaceService;
    private final WorkspaceQuotaService workspaceQuotaService;
    private final WorkspaceMembershipSyncService membershipSyncService;
    private final SystemDiskFolderService systemDiskFolderService;
    private final PageService pageService;
    private final ProjectService projectService;
    private final ProjectTaskService projectTaskService;
    private final MilestoneService milestoneService;
    private final ItemStatusService itemStatusService;
    private final TaskTypeService taskTypeService;
    private final PriorityService priorityService;
    private final TagService tagService;
    private final CustomFieldService customFieldService;
    private final FieldOptionService fieldOptionService;
    private final TaskAttributeValueService taskAttributeValueService;
    private final AttachmentService attachmentService;
    private final CommentService commentService;
    private final UserRepository userRepository;
    private final UserWorkspaceMembershipRepository membershipRepository;
    private final FolderRepository folderRepository;
    private final ProjectRepository projectRepository;
    private final PasswordEncoder passwordEncoder;
    private final PublicAliasService publicAliasService;

    /**
     * Input of one import. importerId may be null; ownerPassword and workspaceName are ignored
     * when null or blank; demoDomain must pass the configured demo-domain check.
     */
    public record Request(
            WorkspaceArchive archive,
            UUID importerId,
            String demoDomain,
            String ownerPassword,
            String workspaceName) {}

    /**
     * Result of an import: people maps each archive user key to the email used for it, and counts
     * holds per-kind totals in the order the steps ran.
     */
    public record Report(
            UUID workspaceId,
            String workspaceAlias,
            String ownerEmail,
            Map<String, String> people,
            Map<String, Integer> counts,
            List<String> warnings) {}

    /**
     * Runs every import step in a fixed order and returns the report. Each step registers new ids
     * in the shared rewriter before any later step looks them up. An exception part-way through
     * propagates, and whatever was already created stays in place unless an enclosing transaction
     * undoes it.
     */
    public Report importArchive(final Request req) throws IOException {
        final WorkspaceArchive a = req.archive();
        // Trimmed and lower-cased so that the domain check and the generated emails agree; null
        // becomes an empty string before the check.
        final String domain = req.demoDomain() == null ? "" : req.demoDomain().trim().toLowerCase(Locale.ROOT);
        if (!properties.isDemoDomain(domain)) {
            throw new IllegalArgumentException(
                    "demoDomain must be a reserved (.example/.test/.invalid) or configured demo domain");
        }
        // A single random device id marks every write of this import, passed either as a UUID or
        // as its string form.
        final UUID dev = UUID.randomUUID();
        final IdRewriter ids = new IdRewriter();
        final Map<String, Integer> counts = new LinkedHashMap<>();
        final List<String> warnings = new ArrayList<>();

        // people, the workspace owner among them
        final Map<String, User> people = new LinkedHashMap<>();
        // Keyed like people and in archive order, so the report lists people in the order the
        // archive gives them.
        final Map<String, String> emails = new LinkedHashMap<>();
        WorkspaceArchive.User ownerSpec = null;
        for (final WorkspaceArchive.User u : a.users) {
            // The email is the user key plus the domain; key "k1" with domain d gives "k1@d".
            final String email = u.key + "@" + domain;
            // An account that already has this email is reused as-is, so importing again under the
            // same domain does not create duplicate users.
            User user = userRepository.findByEmailIgnoreCase(email).orElse(null);
            if (user == null) {
                user = createPerson(u, email, dev);
            }
            people.put(u.key, user);
            emails.put(u.key, email);
            // If several users carry the OWNER role, the last one in archive order becomes the
            // owner.
            if ("OWNER".equals(u.role)) ownerSpec = u;
        }
        final User owner = people.get(ownerSpec.key);
        // A non-blank password replaces the owner's current one, whether that is the random secret
        // from createPerson or the password of a reused account.
        if (req.ownerPassword() != null && !req.ownerPassword().isBlank()) {
            owner.setPassword(passwordEncoder.encode(req.ownerPassword()));
            entityManager.updateUser(owner);
        }
        counts.put("people", people.size());

        // workspace
        final CreateWorkspaceRequest wsReq = new CreateWorkspaceRequest();
        // A non-blank workspace name from the request wins and is trimmed; otherwise the archive's
        // name is used.
        wsReq.setWorkspaceName(
                req.workspaceName() != null && !req.workspaceName().isBlank()
                        ? req.workspaceName().trim() : a.workspace.name);
        // freeAlias returns null when the archived alias is blank or cannot be reserved, and that
        // null is passed on in the request.
        wsReq.setWorkspaceAlias(freeAlias(a.workspace.alias, wsReq.getWorkspaceName(), warnings));
        final WorkspaceResponse created = workspaceService.createWorkspace(wsReq, owner.getId(), dev.toString());
        final UUID wsId = UUID.fromString(created.getWorkspaceId());
        // Reads back the alias actually assigned to the new workspace; if there is none, the
        // workspace id string stands in as the alias in the report.
        final String alias = publicAliasService.findAliasByWorkspaceId(wsId).stream()
                .map(PublicAlias::getAliasValue).findFirst().orElse(wsId.toString());
        Workspace ws = entityManager.findWorkspaceById(wsId).orElseThrow();
        // PlanType.valueOf throws IllegalArgumentException for a configured name that is not a
        // PlanType constant, after the workspace already exists.
        if (!properties.getPlan().isBlank()) {
            ws.setPlan(PlanType.valueOf(properties.getPlan().trim().toUpperCase(Locale.ROOT)));
            ws = entityManager.updateWorkspaceItem(ws, owner.getId(), dev);
        }
        // Registers the old alias against the new one so that rewritten text can replace
        // references to the old alias.
        ids.aliases(a.workspace.alias, alias);

        // membership; an importer who is not one of the archive's people joins as admin
        final Set<UUID> memberIds = new LinkedHashSet<>();
        for (final User p : people.values()) {
            if (!p.getId().equals(owner.getId())) memberIds.add(p.getId());
        }
        final boolean importerIsPerson = people.values().stream()
                .anyMatch(x -> x.getId().equals(req.importerId()));
        // The importer is counted only when given and not already one of the archive's people.
        if (req.importerId() != null && !importerIsPerson) memberIds.add(req.importerId());
        // Capacity is checked before any role or membership is written, so a workspace over quota
        // fails with no members added.
        workspaceQuotaService.assertWorkspaceHasCapacityForMembers(wsId, memberIds.size());
        for (final WorkspaceArchive.User u : a.users) {
            final User p = people.get(u.key);
            // The owner is not given a membership or role in this loop.
            if (p.getId().equals(owner.getId())) continue;
            addMember(wsId, p.getId(), roleOf(u.role), owner.getId(), dev);
            // The new workspace becomes the active workspace of every non-owner person, reused
            // accounts included.
            p.setActiveWorkspaceId(wsId.toString());
            entityManager.updateUser(p);
        }
        if (req.importerId() != null && !importerIsPerson) {
            // The importer gets role mA but keeps their current active workspace.
            addMember(wsId, req.importerId(), RoleType.mA, owner.getId(), dev);
        }

        // avatars
        int avatars = 0;
        for (final WorkspaceArchive.User u : a.users) {
            // Users whose avatar has no bytes in the archive are skipped and not counted.
            final byte[] bytes = a.bytesOf(u.avatar);
            if (bytes == null) continue;
            final User p = people.get(u.key);
            // The avatar is stored under the user itself (parent type USER), named "avatar" plus
            // an extension from its content type; image/png gives "avatar.png".
            final Attachment att = upload(bytes, "avatar" + extensionOf(u.avatar.contentType),
                    u.avatar.contentType, p.getId(), "USER", p.getId(), dev);
            // The profile picture URL points at the attachment endpoint by the new attachment id.
            p.setProfilePictureUrl("/v1/attachments/" + att.getId());
            entityManager.updateUser(p);
            avatars++;
        }
        counts.put("avatars", avatars);

        // workspace icon
        final byte[] icon = a.bytesOf(a.workspace.icon);
        if (icon != null) {
            final Attachment att = upload(icon, "icon" + extensionOf(a.workspace.icon.contentType),
                    a.workspace.icon.contentType, wsId, "WORKSPACE", owner.getId(), dev);
            // Anyone may view the icon attachment when the archive marks the icon public.
            if (a.workspace.iconPublic) publicView(att.getId(), dev);
            // The workspace is re-read so the update starts from its stored state rather than the
            // copy loaded before the plan change.
            ws = entityManager.findWorkspaceById(wsId).orElseThrow();
            ws.setIcon("/v1/attachments/" + att.getId());
            entityManager.updateWorkspaceItem(ws, owner.getId(), dev);
        }

        // pages, parents first (see parentsFirst)
        final List<Page> createdPages = new ArrayList<>();
        // Pages are created in parentsFirst order, so a parent page's new id is already registered
        // when its children look it up.
        for (final WorkspaceArchive.Page p : parentsFirst(a.pages, x -> x.id, x -> x.parentId)) {
            final CreatePageRequest pr = new CreatePageRequest();
            pr.setTitle(p.title);
            pr.setIcon(p.icon);
            // The raw archive HTML is stored for now; the final pass overwrites the content with a
            // version whose ids are rewritten.
            pr.setContent(p.contentHtml);
            pr.setPlainText(p.plainText);
            // An unparsable or missing order becomes 0.
            pr.setOrder(parseIntOr(p.order, 0));
            final Page page = pageService.buildNewPageFromRequest(pr);
            if (p.settings != null) {
                // Page settings are applied only when the archive has them; a missing font becomes
                // "default".
                page.setFont(p.settings.font != null ? p.settings.font : "default");
                page.setFullWidth(p.settings.fullWidth);
                page.setSmallText(p.settings.smallText);
                page.setLock(p.settings.lock);
            }
            // A page with no parentId, or one whose parent did not resolve, is placed at the
            // workspace root.
            final UUID parent = p.parentId == null ? null : ids.get(p.parentId);
            page.setParentId(parent != null ? parent : wsId);
            page.setParentType(parent != null ? ParentType.PAGE : ParentType.WORKSPACE);
            // The author is the archive's creator when that key names a known person, otherwise
            // the owner.
            final UUID author = authorOr(people, p.createdBy, owner);
            final Page saved = entityManager.createWorkspaceItem(page, author, dev);
            // The author gets role mO and EDIT permission on the new page, as with every other
            // created item.
            ownerAccess(saved.getId(), author, dev);
            ids.put(p.id, saved.getId());
            // Kept for the final pass, which rewrites each page's content.
            createdPages.add(saved);
        }
        counts.put("pages", createdPages.size());

        // folder tree inside the system disk
        final UUID diskRoot = systemDiskFolderService.ensureDiskSystemFolders(owner, ws, dev.toString());
        final UUID myDisk = folderRepository.findByParentId(diskRoot).stream()
                .filter(f -> "_system.myDisk".equals(f.getName()))
                .map(Folder::getId).findFirst()
                .orElseThrow(() -> new IllegalStateException("No _system.myDisk in new workspace"));
        int folders = 0;
        for (final WorkspaceArchive.Folder f : parentsFirst(a.folders, x -> x.id, x -> x.parentId)) {
            final Folder folder = new Folder();
            // A missing title becomes a fixed default name; other titles are trimmed.
            folder.setName(f.title == null ? "Папка" : f.title.trim());
            folder.setIcon(f.icon);
            folder.setColor(f.color);
            folder.setOrder(f.order != null ? f.order : 0);
            final UUID parent = f.parentId == null ? myDisk : ids.get(f.parentId);
            // Top-level folders, and any whose parent did not resolve, go directly under myDisk.
            folder.setParentId(parent != null ? parent : myDisk);
            folder.setParentType(ParentType.FOLDER);
            // Inheritance is turned off, so access to the folder comes only from the grants made
            // below.
            folder.setInheritRoles(false);
            folder.setInheritAccess(false);
            folder.setDeletedAt(new Date(0L));
            final UUID author = authorOr(people, f.createdBy, owner);
            final Folder saved = entityManager.createWorkspaceItem(folder, author, dev);
            ownerAccess(saved.getId(), author, dev);
            // A grant with no user id applies the archived workspace-wide right;
            // AccessRight.valueOf throws on a name that is not a constant.
            if (f.workspaceAccess != null) {
                accessManager.createPermission(saved.getId(), null, null,
                        AccessRight.valueOf(f.workspaceAccess), AccessType.PRIVATE,
                        List.of(AccessMethod.NONE), dev);
            }
            ids.put(f.id, saved.getId());
            folders++;
        }
        counts.put("folders", folders);

        // files: the first version is the attachment, every further one a new version of it
        int files = 0;
        int versions = 0;
        for (final WorkspaceArchive.File f : a.files) {
            // Files without a folder, or whose folder did not resolve, are uploaded into myDisk.
            final UUID folder = f.folderId == null ? myDisk : ids.get(f.folderId);
            final UUID author = authorOr(people, f.createdBy, owner);
            final List<WorkspaceArchive.Version> history = new ArrayList<>(f.versions);
            // Versions are replayed from the lowest number upward, on a sorted copy so the
            // archive's list is left untouched.
            history.sort(Comparator.comparingLong(v -> v.number));
            // With a history, the oldest version's bytes form the initial upload; without one, the
            // file's current content does.
            final byte[] first = history.isEmpty() ? a.bytesOf(f.content) : a.bytesOf(history.get(0).content);
            Attachment att = upload(first, f.title, f.contentType, folder != null ? folder : myDisk,
                    "FOLDER", author, dev);
            // Runs once per history entry. With versions v1, v2, v3, v1 is uploaded, then replaced
            // by v2, by v3 and finally by the current content, giving three replacements, and the
            // current content ends as the newest version.
            for (int i = 1; i <= history.size(); i++) {
                final byte[] next = i < history.size() ? a.bytesOf(history.get(i).content) : a.bytesOf(f.content);
                // Each replacement is credited to that version's creator; the final one, which
                // holds the current content, is credited to the file's author.
                final UUID by = i < history.size() ? authorOr(people, history.get(i).createdBy, owner) : author;
                att = attachmentService.replaceAttachmentContent(att.getId(), next, f.contentType, by, dev);
                versions++;
            }
            // The archive file id maps to the attachment returned by the last replacement, or by
            // the upload when there were no versions.
            ids.put(f.id, att.getId());
            files++;
        }
        counts.put("files", files);
        counts.put("versions", versions);

        // inline image attachments are uploaded under the first page whose cover or content
        // uses them
        final Map<String, UUID> inlineHome = new HashMap<>();
        for (final WorkspaceArchive.Page p : a.pages) {
            final UUID pageId = ids.get(p.id);
            if (p.cover != null && p.cover.attachmentId != null) {
                inlineHome.putIfAbsent(p.cover.attachmentId, pageId);
            }
            if (p.contentHtml != null) {
                for (final WorkspaceArchive.InlineAttachment i : a.inlineAttachments) {
                    // A plain substring test against every inline attachment, so the cost grows
                    // with pages times attachments.
                    if (p.contentHtml.contains(i.id)) inlineHome.putIfAbsent(i.id, pageId);
                }
            }
        }
        int inline = 0;
        for (final WorkspaceArchive.InlineAttachment i : a.inlineAttachments) {
            final UUID home = inlineHome.get(i.id);
            // Attachments that no page uses are not uploaded, are not registered, and produce a
            // warning.
            if (home == null) {
                warnings.add("inline attachment " + i.id + " is not used by any page; skipped");
                continue;
            }
            // Uploaded under the home page (parent type PAGE) and credited to the owner, named
            // "image" plus an extension from the content type.
            final Attachment att = upload(a.bytesOf(i.content), "image" + extensionOf(i.content.contentType),
                    i.content.contentType, home, "PAGE", owner.getId(), dev);
            if (i.isPublic) publicView(att.getId(), dev);
            ids.put(i.id, att.getId());
            inline++;
        }
        counts.put("inlineAttachments", inline);

        // projects and the tree under them, all attached to a project
        int sprints = 0;
        int milestones = 0;
        int fields = 0;
        // Highest task sequence seen per project id string; after the tasks are created it is used
        // to raise each project's counter.
        final Map<String, Long> maxSeq = new HashMap<>();
        for (final WorkspaceArchive.Project p : a.projects) {
            final CreateProjectRequest pr = new CreateProjectRequest();
            pr.setName(p.name);
            pr.setIcon(p.icon);
            pr.setKey(p.key);
            pr.setOrder(p.order);
            pr.setDescription(p.description);
            pr.setWorkspaceId(wsId.toString());
            // The project is built from the request by the project service and then saved as a
            // workspace item by its author.
            final Project project = projectService.buildProjectFromRequest(pr, entityManager);
            final UUID author = authorOr(people, p.createdBy, owner);
            final Project saved = entityManager.createWorkspaceItem(project, author, dev);
            ownerAccess(saved.getId(), author, dev);
            final UUID pid = saved.getId();
            ids.put(p.id, pid);

            // statuses, task types, priorities and tags of the project
            for (final JsonNode s : p.statuses) {
                final ItemStatus st = itemStatusService.createStatus("PROJECT", pid, text(s, "name"),
                        text(s, "icon"), text(s, "pattern"), textOr(s, "group", "not_started"),
                        s.path("orderIndex").asInt(0), author, dev);
                ids.put(text(s, "id"), st.getId());
            }
            for (final JsonNode t : p.taskTypes) {
                final TaskType tt = taskTypeService.createTaskType("PROJECT", pid, text(t, "name"),
                        text(t, "color"), text(t, "pattern"), t.path("orderIndex").asInt(0),
                        text(t, "type"), text(t, "icon"), author, dev);
                ids.put(text(t, "id"), tt.getId());
            }
            for (final JsonNode pr2 : p.priorities) {
                final Priority pri = priorityService.createPriority("PROJECT", pid,
                        textOr(pr2, "name", ""), textOr(pr2, "icon", ""), pr2.path("orderIndex").asInt(0),
                        pr2.hasNonNull("weight") ? pr2.get("weight").asInt() : null, author, dev);
                ids.put(text(pr2, "id"), pri.getId());
            }
            for (final JsonNode tg : p.tags) {
                final Tag tag = tagService.createTag("PROJECT", pid, text(tg, "name"),
                        textOr(tg, "color", "#94a3b8"), textOr(tg, "icon", ""),
                        tg.path("orderIndex").asInt(0), author, dev);
                ids.put(text(tg, "id"), tag.getId());
            }

            for (final WorkspaceArchive.Field fd : p.fields) {
                final JsonNode f = fd.field;
                // Each custom field is created and registered first, so its options can be
                // attached to the new field id.
                final CustomField cf = customFieldService.createField(pid, text(f, "name"),
                        text(f, "fieldType"), f.path("orderIndex").asInt(0), author, dev);
                ids.put(text(f, "id"), cf.getId());
                for (final JsonNode o : fd.options) {
                    final FieldOption opt = fieldOptionService.createOption(cf.getId(),
                            o.hasNonNull("icon") ? o.get("icon").asLong() : null, text(o, "color"),
                            o.path("orderIndex").asInt(0), text(o, "label"), author, dev);
                    ids.put(text(o, "id"), opt.getId());
                }
                // Counts fields only; options are not counted.
                fields++;
            }

            // Milestones hang directly under the project; parseInstant throws on a date that is
            // not an ISO-8601 instant.
            for (final WorkspaceArchive.Milestone m : p.milestones) {
                final CreateMilestoneRequest mr = new CreateMilestoneRequest();
                mr.setName(m.name);
                mr.setDescription(m.description);
                mr.setProjectId(pid);
                mr.setParentId(pid);
                mr.setParentType(ParentType.PROJECT.getValue());
                mr.setOrder(m.order);
                mr.setStartDatePlan(parseInstant(m.startDatePlan));
                mr.setEndDatePlan(parseInstant(m.endDatePlan));
                mr.setEndDateFact(parseInstant(m.endDateFact));
                // A responsible user is set only when the archive key names a known person;
                // otherwise it is left unset.
                if (m.responsible != null && people.containsKey(m.responsible)) {
                    mr.setResponsibleUserId(people.get(m.responsible).getId());
                }
                final UUID msAuthor = authorOr(people, m.createdBy, owner);
                final Milestone ms = milestoneService.create(mr, msAuthor, dev);
                ownerAccess(ms.getId(), msAuthor, dev);
                ids.put(m.id, ms.getId());
                milestones++;
            }

            // nested sprints, shallowest first
            for (final WorkspaceArchive.Sprint s : parentsFirst(p.sprints, x -> x.id, x -> x.parentId)) {
                final Sprint sprint = new Sprint();
                sprint.setName(s.name);
                sprint.setDescription(s.description);
                sprint.setOrder(s.order != null ? s.order : 0);
                final UUID parent = s.parentId == null ? null : ids.get(s.parentId);
                // A sprint whose parent did not resolve is attached to the project instead.
                sprint.setParentId(parent != null ? parent : pid);
                sprint.setParentType(parent != null ? ParentType.SPRINT : ParentType.PROJECT);
                sprint.setProjectId(pid);
                // Sprints inherit roles and access from their parent, and are credited to the
                // project's author.
                sprint.setInheritRoles(true);
                sprint.setInheritAccess(true);
                final Sprint saved2 = entityManager.createWorkspaceItem(sprint, author, dev);
                ownerAccess(saved2.getId(), author, dev);
                ids.put(s.id, saved2.getId());
                sprints++;
            }
        }
        // Counts archive projects; each one either was created or made the import fail.
        counts.put("projects", a.projects.size());
        counts.put("milestones", milestones);
        counts.put("sprints", sprints);
        counts.put("customFields", fields);

        // tasks, again only once every parent exists
        int tasks = 0;
        int values = 0;
        // Tasks are ordered on parentTaskId, so a subtask's parent already has a new id when the
        // subtask looks it up.
        for (final WorkspaceArchive.Task t : parentsFirst(a.tasks, x -> x.id, x -> x.parentTaskId)) {
            final CreateTaskSimpleRequest tr = new CreateTaskSimpleRequest();
            tr.setTitle(t.title);
            // Rewritten at this point, so only ids registered by earlier steps and earlier tasks
            // are available.
            tr.setDescription(ids.rewrite(t.description));
            final UUID pid = ids.get(t.projectId);
            final UUID sprint = ids.get(t.sprintId);
            final UUID parentTask = ids.get(t.parentTaskId);
            tr.setProjectId(pid);
            tr.setSprintId(sprint);
            // The parent is chosen in order of precedence: parent task, then sprint, then project.
            // A task in a sprint with a parent task hangs under the parent task and still records
            // the sprint id.
            if (parentTask != null) {
                tr.setParentId(parentTask);
                tr.setParentType(ParentType.PROJECTTASK);
            } else if (sprint != null) {
                tr.setParentId(sprint);
                tr.setParentType(ParentType.SPRINT);
            } else {
                tr.setParentId(pid);
                tr.setParentType(ParentType.PROJECT);
            }
            tr.setTypeId(ids.get(t.typeId));
            tr.setStatus(ids.get(t.status));
            tr.setPriority(ids.get(t.priority));
            tr.setMilestoneId(ids.get(t.milestoneId));
            final List<String> tags = new ArrayList<>();
            for (final String tag : t.tags) {
                // Tags that were not imported are dropped silently.
                if (ids.has(tag)) tags.add(ids.get(tag).toString());
            }
            tr.setTags(tags);
            final List<String> performers = new ArrayList<>();
            for (final String key : t.performers) {
                // Unknown performer keys are dropped; the first remaining performer also becomes
                // the single performer.
                if (people.containsKey(key)) performers.add(people.get(key).getId().toString());
            }
            if (!performers.isEmpty()) {
                tr.setPerformerIds(performers);
                tr.setPerformerId(UUID.fromString(performers.get(0)));
            }
            final UUID author = authorOr(people, t.author, owner);
            tr.setAuthorId(author.toString());
            tr.setStartDate(taskDate(t.startDate));
            tr.setDueDate(taskDate(t.dueDate));
            tr.setEndDate(taskDate(t.endDate));
            tr.setEstimated(t.estimated);
            tr.setTimeSpent(t.timeSpent);
            tr.setTimeLeft(t.timeLeft);
            tr.setSortOrder(t.sortOrder);
            // The archived key is kept. When it ends in digits, for example "PRJ-17", the sequence
            // is set to 17 and the project's maximum becomes at least 17.
            if (t.key != null && !t.key.isBlank()) {
                tr.setKey(t.key);
                final Matcher m = KEY_SEQ.matcher(t.key);
                if (m.matches()) {
                    final long seq = Long.parseLong(m.group(1));
                    tr.setSequence(BigInteger.valueOf(seq));
                    maxSeq.merge(pid.toString(), seq, Math::max);
                }
            }
            final ProjectTask task = projectTaskService.buildTaskFromRequest(tr, author, dev);
            // Tasks inherit roles and access from their parent.
            task.setInheritRoles(true);
            task.setInheritAccess(true);
            final ProjectTask saved = entityManager.createWorkspaceItem(task, author, dev);
            ownerAccess(saved.getId(), author, dev);
            ids.put(t.id, saved.getId());
            tasks++;

            final List<TaskAttributeValue> attrs = new ArrayList<>();
            for (final WorkspaceArchive.Attribute at : t.attributes) {
                final UUID field = ids.get(at.customFieldId);
                // Values for fields that were not imported are skipped.
                if (field == null) continue;
                final TaskAttributeValue v = new TaskAttributeValue();
                v.setCustomFieldId(field.toString());
                // Values are rewritten too, since they may hold archive ids such as option ids.
                v.setValue(ids.rewrite(at.value));
                attrs.add(v);
            }
            if (!attrs.isEmpty()) {
                // One batched call per task, made only when at least one value survived.
                taskAttributeValueService.createOrUpdateValues(
                        "PROJECTTASK", saved.getId(), attrs, author, dev);
                values += attrs.size();
            }
        }
        counts.put("tasks", tasks);
        counts.put("fieldValues", values);

        // raise each project's task counter to the highest imported task number
        for (final Map.Entry<String, Long> e : maxSeq.entrySet()) {
            // The counter is only ever raised: with a counter of 5 and a highest imported number
            // of 17 it becomes 17, while a counter already at 20 stays.
            projectRepository.findById(UUID.fromString(e.getKey())).ifPresent(pr -> {
                if (pr.getTaskCounter() < e.getValue()) {
                    pr.setTaskCounter(e.getValue());
                    projectRepository.save(pr);
                }
            });
        }

        // comments, replies after their parents
        int comments = 0;
        // Ordered on replyTo, so a reply is created only after the comment it answers.
        for (final WorkspaceArchive.Comment c : parentsFirst(a.comments, x -> x.id, x -> x.replyTo)) {
            // A reply hangs under its comment; any other comment hangs under the archived parent
            // item.
            final UUID parent = c.replyTo != null ? ids.get(c.replyTo) : ids.get(c.parentId);
            // A comment whose parent did not resolve is skipped with a warning. Its id is then
            // never registered, so replies to it are skipped as well.
            if (parent == null) {
                warnings.add("comment " + c.id + " has no imported parent; skipped");
                continue;
            }
            final String parentType = c.replyTo != null ? "COMMENT" : c.parentType;
            final UUID author = authorOr(people, c.author, owner);
            final Comment saved = commentService.createComment(
                    ids.rewrite(c.html), parentType, parent.toString(), author, dev, null);
            ownerAccess(saved.getId(), author, dev);
            ids.put(c.id, saved.getId());
            comments++;
        }
        counts.put("comments", comments);

        // second pages pass: content last, so that links to anything above resolve
        final Map<String, WorkspaceArchive.Page> byNewId = new HashMap<>();
        // Lets each created page find its archive source by new id.
        for (final WorkspaceArchive.Page p : a.pages) byNewId.put(ids.get(p.id).toString(), p);
        for (final Page page : createdPages) {
            final WorkspaceArchive.Page src = byNewId.get(page.getId().toString());
            // Re-read so the save starts from the stored page rather than the copy returned when
            // it was created.
            final Page fresh = (Page) entityManager.findWorkspaceItemById(page.getId(), ParentType.PAGE)
                    .orElseThrow();
            // Every other kind has been registered by now, so the rewrite can map ids across the
            // whole import.
            fresh.setContentText(ids.rewrite(src.contentHtml));
            // A cover is set only when its attachment was uploaded; unused or missing covers are
            // left out.
            if (src.cover != null && ids.has(src.cover.attachmentId)) {
                fresh.setCoverPictureUrl("/v1/attachments/" + ids.get(src.cover.attachmentId));
                fresh.setVerticalPosition(src.cover.verticalPosition);
            }
            entityManager.savePage(fresh);
        }

        // Membership data is synced once, after every role and membership has been written.
        membershipSyncService.syncWorkspace(wsId);

        final Map<String, String> peopleOut = new LinkedHashMap<>();
        for (final Map.Entry<String, String> e : emails.entrySet()) peopleOut.put(e.getKey(), e.getValue());
        return new Report(wsId, alias, emails.get(ownerSpec.key), peopleOut, counts, warnings);
    }

    /**
     * Reserves the archived alias. It returns null for a blank alias, and also, with a warning,
     * when the alias service throws any RuntimeException; a random id is passed for the workspace
     * that does not exist yet.
     */
    private String freeAlias(final String wanted, final String name, final List<String> warnings) {
        if (wanted == null || wanted.isBlank()) return null;
        try {
            return publicAliasService.prepareWorkspaceAliasForCreate(UUID.randomUUID(), wanted, name);
        } catch (final RuntimeException e) {
            warnings.add("alias '" + wanted + "' is not available here; default alias used");
            return null;
        }
    }

    /**
     * Creates an account with a confirmed email and a random 32-byte secret, hex-encoded and then
     * hashed, as its password, so it has no known password until one is set. The language is fixed
     * and the time zone comes from the archive.
     */
    private User createPerson(final WorkspaceArchive.User u, final String email, final UUID dev) {
        final User user = new User();
        user.setEmail(email);
        user.setName(u.name);
        // The name is split at the first run of whitespace: "A B C" gives first name "A" and last
        // name "B C"; a single word leaves both unset.
        final String[] parts = u.name == null ? new String[0] : u.name.trim().split("\\s+", 2);
        if (parts.length == 2) {
            user.setFirstName(parts[0]);
            user.setLastName(parts[1]);
        }
        user.setDisplayName(u.name);
        user.setNickname(freeNickname(u.key));
        final byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        user.setPassword(passwordEncoder.encode(HexFormat.of().formatHex(secret)));
        user.setConfirmed(true);
        user.setConfirmationUuid(null);
        user.setLang("ru");
        user.setTimeZone(u.timeZone);
        user.setDeviceId(dev);
        user.setProfileSetupCompletedAt(new Date());
        return entityManager.createUser(user);
    }

    /**
     * Keeps only lowercase letters, digits and underscores, so "Dev.One" becomes "evne", and
     * appends 2, 3 and so on until no user holds the nickname (ignoring case). An empty result
     * falls back to "person".
     */
    private String freeNickname(final String key) {
        String base = key.replaceAll("[^a-z0-9_]", "");
        if (base.isEmpty()) base = "person";
        String candidate = base;
        int i = 2;
        while (entityManager.findByNicknameIgnoreCase(candidate).isPresent()) {
            candidate = base + i;
            i++;
        }
        return candidate;
    }

    /**
     * Grants the workspace role and a matching permission, EDIT for mA or mO and VIEW for any
     * other role, then upserts the membership row.
     */
    private void addMember(final UUID wsId, final UUID userId, final RoleType role,
                           final UUID invitedBy, final UUID dev) {
        accessManager.createRole(wsId, userId, null, role, dev);
        final AccessRight right = (role == RoleType.mA || role == RoleType.mO)
                ? AccessRight.EDIT : AccessRight.VIEW;
        accessManager.createPermission(wsId, userId, null, right, AccessType.PRIVATE,
                List.of(AccessMethod.NONE), dev);
        final Date now = new Date();
        // An existing row for this user and workspace is reused and undeleted; otherwise a new row
        // starts at version 0.
        final UserWorkspaceMembership m = membershipRepository
                .findFirstByUserIdAndWorkspaceId(userId, wsId)
                .orElseGet(() -> {
                    final UserWorkspaceMembership n = new UserWorkspaceMembership();
                    n.setId(UUID.randomUUID());
                    n.setUserId(userId);
                    n.setWorkspaceId(wsId);
                    n.setVersion(0L);
                    n.setCreatedAt(now);
                    return n;
                });
        m.setDeleted(false);
        m.setRoleType(role.name());
        m.setInvitedBy(invitedBy);
        m.setUpdatedAt(now);
        membershipRepository.save(m);
    }

    /**
     * Makes the user the item's mO with EDIT permission; every imported item gets this for its
     * author or uploader.
     */
    private void ownerAccess(final UUID itemId, final UUID userId, final UUID dev) {
        accessManager.createRole(itemId, userId, null, RoleType.mO, dev);
        accessManager.createPermission(itemId, userId, null, AccessRight.EDIT, AccessType.PRIVATE,
                List.of(AccessMethod.NONE), dev);
    }

    /**
     * A grant with no user and PUBLIC type lets anyone view the attachment.
     */
    private void publicView(final UUID attachmentId, final UUID dev) {
        accessManager.createPermission(attachmentId, null, null, AccessRight.VIEW, AccessType.PUBLIC,
                List.of(AccessMethod.NONE), dev);
    }

    /**
     * Uploads bytes under a free display name in the parent, applies that name to the saved
     * attachment and gives the uploader owner access.
     */
    private Attachment upload(final byte[] bytes, final String name, final String contentType, final UUID parentId,
                              final String parentType, final UUID userId, final UUID dev) throws IOException {
        // The display name is chosen so it does not clash with names already in the parent.
        final String display = attachmentService.availableUploadName(parentId, parentType, name);
        final InMemoryMultipartFile file = new InMemoryMultipartFile("file", display, contentType, bytes);
        Attachment saved;
        try {
            saved = attachmentService.saveAttachmentIncremental(file, parentId, parentType, userId, dev);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException("No access to upload into " + parentType + " " + parentId, e);
        }
        saved = attachmentService.applyUploadDisplayName(saved, display);
        ownerAccess(saved.getId(), userId, dev);
        return saved;
    }

    /**
     * "ADMIN" maps to mA and "GUEST" to mG; any other value, "OWNER" included, maps to mP.
     */
    private static RoleType roleOf(final String role) {
        return switch (role) {
            case "ADMIN" -> RoleType.mA;
            case "GUEST" -> RoleType.mG;
            default -> RoleType.mP;
        };
    }

    /**
     * Falls back to the owner when the key is null or names no imported person.
     */
    private static UUID authorOr(final Map<String, User> people, final String key, final User owner) {
        final User u = key == null ? null : people.get(key);
        return (u != null ? u : owner).getId();
    }

    /**
     * Order items so that an item always comes after its parent.
     *
     * <p>Items keep their relative order except that a parent is moved ahead of its children.
     * Parents missing from the list are ignored; a cycle means a broken archive and fails the
     * import instead of looping.
     */
    static <T> List<T> parentsFirst(final List<T> items,
                                    final Function<T, String> id,
                                    final Function<T, String> parent) {
        final Map<String, T> byId = new LinkedHashMap<>();
        // With duplicate ids, the later item wins as the parent target, but each item is still
        // visited.
        for (final T t : items) byId.put(id.apply(t), t);
        final List<T> out = new ArrayList<>(items.size());
        final Set<String> done = new HashSet<>();
        final Set<String> onPath = new HashSet<>();
        // Items are visited in input order, which keeps the relative order except where a parent
        // must move ahead.
        for (final T t : items) visit(t, byId, id, parent, done, onPath, out);
        return out;
    }

    /**
     * Depth-first walk: each parent is emitted before the item. For [C→B, B→A, A], visiting C
     * emits A, then B, then C, and the later visits of B and A return at once because they are
     * done.
     */
    private static <T> void visit(final T t, final Map<String, T> byId,
                                  final Function<T, String> id,
                                  final Function<T, String> parent,
                                  final Set<String> done, final Set<String> onPath, final List<T> out) {
        final String key = id.apply(t);
        if (done.contains(key)) return;
        // Reaching an id that is still on the current path means the parent chain loops back to
        // itself.
        if (!onPath.add(key)) throw new WorkspaceArchiveReader.InvalidArchiveException("Cycle at " + key);
        final String p = parent.apply(t);
        // Parents absent from the list and items naming themselves as parent are treated as having
        // no parent.
        if (p != null && byId.containsKey(p) && !p.equals(key)) {
            visit(byId.get(p), byId, id, parent, done, onPath, out);
        }
        onPath.remove(key);
        done.add(key);
        out.add(t);
    }

    /**
     * A date-only value becomes a day at UTC midnight; anything else must be an ISO-8601 instant,
     * and Instant.parse throws DateTimeParseException if it is not.
     */
    static TaskDate taskDate(final String s) {
        if (s == null || s.isBlank()) return null;
        if (BARE_DAY.matcher(s).matches()) {
            return TaskDate.day(
                    Date.from(LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant()));
        }
        return TaskDate.moment(Date.from(Instant.parse(s)));
    }

    /**
     * Null or blank gives null; any other text must be an ISO-8601 instant.
     */
    private static Date parseInstant(final String s) {
        return s == null || s.isBlank() ? null : Date.from(Instant.parse(s));
    }

    /**
     * Trims before parsing, so " 7 " gives 7, while "x" or null gives the default.
     */
    private static int parseIntOr(final String s, final int dflt) {
        try {
            return s == null || s.isBlank() ? dflt : Integer.parseInt(s.trim());
        } catch (final NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * A missing field or JSON null gives null; other nodes give their asText form, so numbers come
     * back as strings.
     */
    private static String text(final JsonNode n, final String field) {
        final JsonNode v = n.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static String textOr(final JsonNode n, final String field, final String dflt) {
        final String v = text(n, field);
        return v == null ? dflt : v;
    }

    /**
     * Matching ignores case; any unlisted type, and null, gives no extension.
     */
    private static String extensionOf(final String contentType) {
        if (contentType == null) return "";
        return switch (contentType.toLowerCase(Locale.ROOT)) {
            case "image/png" -> ".png";
            case "image/jpeg", "image/jpg" -> ".jpg";
            case "image/svg+xml" -> ".svg";
            case "image/webp" -> ".webp";
            case "image/gif" -> ".gif";
            default -> "";
        };
    }
}
