/*
 * Runs once when the server profile is ready and moves meeting tasks in the project root into each
 * project's meeting task list. Rows are read and grouped by project up front. Each group is then
 * handed to file inside its own transaction, which gets or creates the list through
 * MeetingTaskListService and re-parents the tasks with guarded updates. Moved and failed counts
 * are summed and logged at the end.
 */
package com.eldanix.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs at startup: every root task of a meeting candidate is moved into its project's meeting
 * task list, creating the list if it does not exist yet. Only root tasks are selected, so tasks
 * that are already in a list are skipped on the next run. One project per transaction: a failure
 * in one project is rolled back and logged, the others are still moved.
 */
@Component
@Profile("server")
public class MeetingTaskListBackfill {
    private static final Logger log = LoggerFactory.getLogger(MeetingTaskListBackfill.class);

    static final String ROOT_MEETING_TASKS = "SELECT id, project_id, COALESCE(author_id, created_by) AS owner_id FROM tasks WHERE is_deleted = FALSE AND parent_type = 3 AND meeting_candidate_id IS NOT NULL AND project_id IS NOT NULL ORDER BY createdat";

    /**
     * The parent_type = 3 guard makes the update match nothing for a task already moved, so a
     * repeated or concurrent run counts it as 0. Both parentid and sprint_id receive the list id.
     */
    static final String MOVE_INTO_LIST = "UPDATE tasks SET parentid = ?, parent_type = 4, sprint_id = ? WHERE id = ? AND parent_type = 3";

    private final JdbcTemplate jdbc;
    private final MeetingTaskListService taskListService;
    private final ProjectTaskService projectTaskService;
    private final TransactionTemplate transaction;

    public MeetingTaskListBackfill(JdbcTemplate jdbc, MeetingTaskListService taskListService,
            ProjectTaskService projectTaskService, PlatformTransactionManager transactionManager) {
        this.jdbc = jdbc;
        this.taskListService = taskListService;
        this.projectTaskService = projectTaskService;
        this.transaction = new TransactionTemplate(transactionManager);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void fileRootMeetingTasks() {
        Map<UUID, List<RootTask>> byProject;
        try {
            byProject = rootTasksByProject();
        } catch (Exception e) {
            // A failed lookup must never block startup.
            log.warn("[MeetingTaskListBackfill] root meeting tasks not inspected: {}", e.getMessage());
            return;
        }
        if (byProject.isEmpty()) {
            return;
        }

        int moved = 0;
        int failed = 0;
        for (var entry : byProject.entrySet()) {
            try {
                // listFor's @Transactional joins this transaction under default propagation, so
                // the project lock, any list creation and the task updates commit or roll back
                // together.
                Integer count = transaction.execute(status -> file(entry.getKey(), entry.getValue()));
                moved += count == null ? 0 : count;
            } catch (Exception e) {
                // All selected tasks of a failed project count as left in the root, because the
                // rollback also undoes any updates that already succeeded.
                failed += entry.getValue().size();
                log.error("[MeetingTaskListBackfill] tasks of project {} not filed into a list",
                        entry.getKey(), e);
            }
        }
        log.warn("[MeetingTaskListBackfill] meeting tasks filed into task lists: {}, left in project root: {}",
                moved, failed);
    }

    int file(UUID projectId, List<RootTask> tasks) {
        // The owner is the first non-null owner in query order, which is the owner of the oldest
        // task. A project whose tasks all lack an owner is skipped with 0 and is selected again on
        // the next run.
        UUID owner = tasks.stream().map(RootTask::ownerId).filter(Objects::nonNull).findFirst().orElse(null);
        if (owner == null) {
            return 0;
        }

        UUID deviceId = UUID.fromString(projectTaskService.ensureDeviceId(null));
        UUID listId = taskListService.listFor(projectId, owner, deviceId);
        if (listId == null) {
            return 0;
        }

        int moved = 0;
        for (RootTask task : tasks) {
            // update returns the affected row count, 1 or 0, so only rows still matching the guard
            // are counted.
            moved += jdbc.update(MOVE_INTO_LIST, listId.toString(), listId.toString(), task.id().toString());
        }
        return moved;
    }

    private Map<UUID, List<RootTask>> rootTasksByProject() {
        Map<UUID, List<RootTask>> byProject = new LinkedHashMap<>();
        // The LinkedHashMap keeps projects in the order their first row appears, which under ORDER
        // BY createdat is the order of each project's oldest task. Rows whose project or task id
        // does not parse are dropped.
        jdbc.query(ROOT_MEETING_TASKS, (RowCallbackHandler) rs -> {
            UUID projectId = uuid(rs.getString("project_id"));
            UUID taskId = uuid(rs.getString("id"));
            if (projectId == null || taskId == null) {
                return;
            }
            byProject.computeIfAbsent(projectId, ignored -> new ArrayList<>())
                    .add(new RootTask(taskId, uuid(rs.getString("owner_id"))));
        });
        return byProject;
    }

    /**
     * Blank or malformed values become null instead of throwing, so one bad row cannot abort the
     * whole query.
     */
    private static UUID uuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A root meeting task and its owner (the author, else the creator). */
    record RootTask(UUID id, UUID ownerId) {}
}
