/*
 * Builds a per-user cabinet. For every live workspace the user belongs to, optionally filtered by
 * a name prefix, it lists the other members as students and attaches the pages and tasks each one
 * created, performed or last updated. Only items the user may view are kept. build runs fixed
 * steps in order: read memberships, load and sort workspaces, collect each workspace's members and
 * capped lean rows with one batch access check, fetch all students in one query, then assemble the
 * views. WorkspaceDraft is the only state carried from collection to assembly.
 */
package com.eldanix.teachercabinet;

import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.model.Workspace;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.FeatureFlagService;
import com.eldanix.util.UserAvatarUrl;

import java.time.Duration;
import java.time.Instant;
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

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class TeacherCabinetService {

    /** Ключ фича-флага. */
    public static final String FLAG_KEY = "teacher-cabinet";

    /** Потолок «последние страницы воркспейса». */
    static final int PAGES_PER_WORKSPACE = 150;
    /** Потолок «последние задачи воркспейса». */
    static final int TASKS_PER_WORKSPACE = 150;
    /** Сколько последних страниц и сколько последних задач показывать на ученика. */
    static final int ITEMS_PER_STUDENT = 5;
    /** Потолок ленты изменений воркспейса. */
    static final int CHANGES_PER_WORKSPACE = 20;
    /** Потолок окна {@code days}. */
    static final int MAX_DAYS = 31;

    private final UserWorkspaceMembershipRepository membershipRepository;
    private final WorkspaceRepository workspaceRepository;
    private final PageRepository pageRepository;
    private final TaskRepository taskRepository;
    private final UserRepository userRepository;
    private final AccessManager accessManager;
    private final FeatureFlagService featureFlagService;

    /** Включён ли кабинет для пользователя — по фича-флагу {@code teacher-cabinet}. */
    public boolean isEnabledFor(UUID userId) {
        // Only enabled() of the evaluation is read, and the third argument is passed as null.
        return featureFlagService.evaluate(FLAG_KEY, userId, null).enabled();
    }

    public Cabinet build(UUID userId, String prefix, int days, Instant now) {
        // Clamps the window to 1..MAX_DAYS, so days=0 gives 1, days=90 gives 31 and days=7 stays
        // 7.
        int window = Math.max(1, Math.min(MAX_DAYS, days));
        // Window start in epoch millis; isSince treats items with updatedAt >= since as recent.
        long since = now.minus(Duration.ofDays(window)).toEpochMilli();
        String normalizedPrefix = normalizePrefix(prefix);

        // шаг 1 — воркспейсы, где я состою.
        Map<UUID, String> myRoles = new LinkedHashMap<>();
        for (UserWorkspaceMembership m : membershipRepository.findByUserIdAndDeletedFalse(userId)) {
            // putIfAbsent keeps the first role when the user has several memberships in one
            // workspace, and LinkedHashMap keeps repository order.
            if (m.getWorkspaceId() != null) myRoles.putIfAbsent(m.getWorkspaceId(), m.getRoleType());
        }
        // With no memberships, an empty cabinet is returned without touching other repositories.
        if (myRoles.isEmpty()) return new Cabinet(since, window, List.of());

        List<UUID> alive = workspaceRepository.filterAlive(new ArrayList<>(myRoles.keySet()));
        List<Workspace> workspaces = new ArrayList<>();
        for (var ws : workspaceRepository.findAllById(alive)) {
            // filterAlive already narrowed the ids, but nulls, deleted rows and non-member
            // workspaces are still skipped here.
            if (ws == null || ws.isDeleted() || !myRoles.containsKey(ws.getId())) continue;
            if (normalizedPrefix != null && !matchesPrefix(ws.getName(), normalizedPrefix)) continue;
            workspaces.add(ws);
        }
        // Case-insensitive name order, with a null name sorted as the empty string, so it comes
        // first.
        workspaces.sort(Comparator.comparing(
                w -> w.getName() == null ? "" : w.getName(), String.CASE_INSENSITIVE_ORDER));

        // шаг 2/3 — в каждом воркспейсе: участники и «сырая» лента, отфильтрованная по доступу.
        List<WorkspaceDraft> drafts = new ArrayList<>();
        Set<UUID> studentIds = new LinkedHashSet<>();
        for (Workspace ws : workspaces) {
            WorkspaceDraft draft = collect(userId, ws, myRoles.get(ws.getId()));
            if (draft == null) continue; // участников (кроме меня) нет — нечего учить
            drafts.add(draft);
            // The set removes duplicate ids, so a student in several workspaces is loaded once in
            // step 4.
            studentIds.addAll(draft.studentRoles().keySet());
        }

        // шаг 4 — пользователи-ученики одним запросом.
        Map<UUID, User> users = new HashMap<>();
        if (!studentIds.isEmpty()) {
            // Ids with no user row are simply absent from the map. assemble then lists such a
            // student with null name, email and avatar.
            for (User u : userRepository.findAllById(studentIds)) {
                if (u != null) users.put(u.getId(), u);
            }
        }

        // шаг 5 — сборка.
        List<WorkspaceView> views = new ArrayList<>(drafts.size());
        // Drafts are already in workspace sort order, so the views keep it.
        for (WorkspaceDraft draft : drafts) views.add(assemble(draft, users, since));
        return new Cabinet(since, window, views);
    }

    private WorkspaceDraft collect(UUID userId, Workspace ws, String myRole) {
        Map<UUID, String> studentRoles = new LinkedHashMap<>();
        for (UserWorkspaceMembership m : membershipRepository.findByWorkspaceIdAndDeletedFalse(ws.getId())) {
            // The requesting user is never counted as a student, and the first role wins for
            // duplicate memberships.
            if (m.getUserId() != null && !m.getUserId().equals(userId)) {
                studentRoles.putIfAbsent(m.getUserId(), m.getRoleType());
            }
        }
        // Returning null here skips the page and task queries and the access check for a workspace
        // with no other members.
        if (studentRoles.isEmpty()) return null;

        // lean-проекции (без content/description) — этот раздел работает с мета-полями, а не телом.
        List<TeacherCabinetPageRow> pages = nonNull(pageRepository.findTeacherCabinetPages(ws.getId(),
                PageRequest.of(0, PAGES_PER_WORKSPACE)));
        // Each kind is capped at PAGES_PER_WORKSPACE or TASKS_PER_WORKSPACE rows (150). nonNull
        // turns a null result into an empty list and drops null rows.
        List<TeacherCabinetTaskRow> tasks = nonNull(taskRepository.findTeacherCabinetTasks(ws.getId(),
                PageRequest.of(0, TASKS_PER_WORKSPACE)));

        // шаг 3 — ACL: учитель видит только то, к чему у него есть доступ, — один батч.
        List<UUID> ids = new ArrayList<>(pages.size() + tasks.size());
        pages.forEach(p -> ids.add(p.getId()));
        tasks.forEach(t -> ids.add(t.getId()));
        // A single batch call covers page and task ids together and is skipped when both lists are
        // empty. Boolean.TRUE.equals treats an id missing from the map, or mapped to false or
        // null, as hidden.
        Map<UUID, Boolean> visible = ids.isEmpty()
                ? Map.of()
                : accessManager.hasViewNoPublicNoPinBatch(userId, ids);

        List<TeacherCabinetPageRow> visiblePages = pages.stream()
                .filter(p -> Boolean.TRUE.equals(visible.get(p.getId()))).toList();
        List<TeacherCabinetTaskRow> visibleTasks = tasks.stream()
                .filter(t -> Boolean.TRUE.equals(visible.get(t.getId()))).toList();
        return new WorkspaceDraft(ws, myRole, studentRoles, visiblePages, visibleTasks);
    }

    private WorkspaceView assemble(WorkspaceDraft draft, Map<UUID, User> users, long since) {
        List<StudentView> students = new ArrayList<>();
        for (Map.Entry<UUID, String> entry : draft.studentRoles().entrySet()) {
            UUID studentId = entry.getKey();
            // One item can match several students, for example a page created by one and last
            // updated by another, and it then appears under both.
            List<ItemView> pages = draft.pages().stream()
                    .filter(p -> isPageOf(p, studentId))
                    .map(TeacherCabinetService::pageView).toList();
            List<ItemView> tasks = draft.tasks().stream()
                    .filter(t -> isTaskOf(t, studentId))
                    .map(TeacherCabinetService::taskView).toList();
            // Counts in-window items before the per-student cap of ITEMS_PER_STUDENT. With 8
            // recent pages and 2 recent tasks the count is 10, though at most 5 pages and 5 tasks
            // are returned.
            int changes = (int) (pages.stream().filter(i -> isSince(i, since)).count()
                    + tasks.stream().filter(i -> isSince(i, since)).count());
            // Newest updatedAt over all matched items, not only the five returned, or null when
            // none has a timestamp.
            Long lastActivity = concat(pages, tasks).stream().map(ItemView::updatedAt)
                    .filter(Objects::nonNull).max(Long::compare).orElse(null);

            User user = users.get(studentId);
            students.add(new StudentView(studentId, user == null ? null : user.getName(),
                    user == null ? null : user.getEmail(), user == null ? null : UserAvatarUrl.of(user),
                    entry.getValue(), lastActivity, changes,
                    pages.stream().limit(ITEMS_PER_STUDENT).toList(),
                    tasks.stream().limit(ITEMS_PER_STUDENT).toList()));
        }
        // Most recent activity first, students with no activity last, and ties broken by
        // case-insensitive name with null as empty.
        students.sort(Comparator
                .comparing(StudentView::lastActivityAt, Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(s -> s.name() == null ? "" : s.name(), String.CASE_INSENSITIVE_ORDER));

        // The workspace feed uses every visible item, including items matching no listed student.
        List<ItemView> changes = new ArrayList<>();
        draft.pages().stream().map(TeacherCabinetService::pageView).forEach(changes::add);
        draft.tasks().stream().map(TeacherCabinetService::taskView).forEach(changes::add);
        // isSince has already removed null timestamps, so the reverse-order comparator never
        // compares a null updatedAt.
        List<ItemView> weekly = changes.stream()
                .filter(i -> isSince(i, since))
                .sorted(Comparator.comparing(ItemView::updatedAt, Comparator.reverseOrder()))
                .toList();

        Workspace ws = draft.workspace();
        // The count covers every in-window item while the list is cut to CHANGES_PER_WORKSPACE.
        // With 35 recent items the count is 35 and the list holds 20.
        return new WorkspaceView(ws.getId(), ws.getName(), ws.getIcon(), draft.myRole(),
                weekly.size(), students, weekly.stream().limit(CHANGES_PER_WORKSPACE).toList());
    }

    /** Префикс по началу названия воркспейса, регистронезависимо; {@code null}-название — не матч. */
    static boolean matchesPrefix(String workspaceName, String normalizedPrefix) {
        if (workspaceName == null) return false;
        // The name is trimmed and lowercased like normalizePrefix, so "  Math 7A" matches the
        // prefix "math".
        return workspaceName.trim().toLowerCase(Locale.ROOT).startsWith(normalizedPrefix);
    }

    static String normalizePrefix(String prefix) {
        if (prefix == null) return null;
        // Locale.ROOT keeps lowercasing independent of the server's default locale. A
        // whitespace-only prefix becomes null and disables filtering.
        String p = prefix.trim().toLowerCase(Locale.ROOT);
        return p.isEmpty() ? null : p;
    }

    // страница относится к ученику, если он её последний редактор (updated_by) или автор (created_by).
    private static boolean isPageOf(TeacherCabinetPageRow p, UUID studentId) {
        return studentId.equals(p.getUpdatedBy()) || studentId.equals(p.getCreatedBy());
    }

    private static boolean isTaskOf(TeacherCabinetTaskRow t, UUID studentId) {
        // A task belongs to a student who is its performer, author or last updater.
        return studentId.equals(t.getPerformerId())
                || studentId.equals(t.getAuthorId())
                || studentId.equals(t.getUpdatedBy());
    }

    private static boolean isSince(ItemView item, long since) {
        // The boundary is inclusive, and a null timestamp never counts as recent.
        return item.updatedAt() != null && item.updatedAt() >= since;
    }

    private static ItemView pageView(TeacherCabinetPageRow p) {
        // The actor is the last updater, falling back to the creator. Pages carry no project or
        // due date.
        return new ItemView(p.getId(), "PAGE", p.getTitle(), p.getIcon(), millis(p.getUpdatedAt()),
                p.getUpdatedBy() != null ? p.getUpdatedBy() : p.getCreatedBy(), null, null);
    }

    private static ItemView taskView(TeacherCabinetTaskRow t) {
        // The actor is the last updater, else the performer, else the author. Tasks carry no icon.
        UUID actor = t.getUpdatedBy() != null ? t.getUpdatedBy()
                : (t.getPerformerId() != null ? t.getPerformerId() : t.getAuthorId());
        return new ItemView(t.getId(), "TASK", t.getTitle(), null, millis(t.getUpdatedAt()),
                actor, t.getProjectId(), millis(t.getDueDate()));
    }

    private static Long millis(Date date) {
        // Converts to epoch millis and keeps null as null, so a missing date stays absent in the
        // view.
        return date == null ? null : date.getTime();
    }

    private static <T> List<T> nonNull(List<T> rows) {
        // A null repository result becomes an empty immutable list.
        return rows == null ? List.of() : rows.stream().filter(Objects::nonNull).toList();
    }

    private static List<ItemView> concat(Collection<ItemView> a, Collection<ItemView> b) {
        // Sized up front for both inputs; the order is pages first, then tasks.
        List<ItemView> out = new ArrayList<>(a.size() + b.size());
        out.addAll(a);
        out.addAll(b);
        return out;
    }

    /** Внутренний набор одного воркспейса после сбора данных и ACL-фильтра. */
    private record WorkspaceDraft(Workspace workspace, String myRole,
                                  Map<UUID, String> studentRoles,
                                  List<TeacherCabinetPageRow> pages,
                                  List<TeacherCabinetTaskRow> tasks) {
    }

    /** Ответ эндпоинта. */
    public record Cabinet(long since, int days, List<WorkspaceView> workspaces) {}

    /**
     * changesThisWeek counts items within the requested days window, which may be other than seven
     * days.
     */
    public record WorkspaceView(UUID workspaceId, String name, String icon, String myRole,
                                int changesThisWeek, List<StudentView> students,
                                List<ItemView> changes) {}

    /**
     * changesThisWeek counts the student's in-window items before pages and tasks are cut to five
     * each.
     */
    public record StudentView(UUID userId, String name, String email, String avatarUrl,
                              String roleType, Long lastActivityAt, int changesThisWeek,
                              List<ItemView> pages, List<ItemView> tasks) {}

    /** Унифицированная строка ленты/последних изменений. kind: PAGE | TASK. */
    public record ItemView(UUID id, String kind, String title, String icon, Long updatedAt,
                           UUID actorId, UUID projectId, Long dueAt) {}
}
