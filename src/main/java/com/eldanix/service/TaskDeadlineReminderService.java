/*
 * Sends a "deadline approaching" mobile push to each assignee of every unfinished task that the
 * repository returns as due between now and now plus the lead. dispatchDue pages through the
 * candidates and filters them with TaskCompletionReading. It gathers assignees from the single
 * performer id and the performer id list, then pushes once per assignee. Each push carries a key
 * built from task id, assignee and due-date millis, so moving the due date produces a new key. The
 * package-private constructor accepts a Clock so the time window can be fixed in tests.
 */
package com.eldanix.service;

import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.mobilepush.PushTexts;
import com.eldanix.model.ProjectTask;
import com.eldanix.repository.TaskRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * "Deadline approaching" push for tasks due within the lead window. Each
 * push carries a key built from task, assignee and due date.
 */
@Service
public class TaskDeadlineReminderService {

    private final TaskRepository tasks;
    private final TaskCompletionReading completion;
    private final MobilePushService mobilePush;
    private final Clock clock;

    @Autowired
    public TaskDeadlineReminderService(TaskRepository tasks,
                                       TaskCompletionReading completion,
                                       MobilePushService mobilePush) {
        // Production wiring always uses UTC system time.
        this(tasks, completion, mobilePush, Clock.systemUTC());
    }

    TaskDeadlineReminderService(TaskRepository tasks,
                                TaskCompletionReading completion,
                                MobilePushService mobilePush,
                                Clock clock) {
        this.tasks = tasks;
        this.completion = completion;
        this.mobilePush = mobilePush;
        this.clock = clock;
    }

    /**
     * @param lead           how long before the deadline to warn (e.g. PT15M)
     * @param batchSize      page size for the scan
     * @return number of assignee reminders sent
     */
    @Transactional
    public int dispatchDue(Duration lead, int batchSize) {
        Instant now = clock.instant();
        // The window bounds are computed once, so every page of this sweep queries the same now
        // and cutoff.
        Instant cutoff = now.plus(lead);
        // Clamps the page size to 1..500, so 0 becomes 1 and 2000 becomes 500. Together with the
        // 100-page limit, one sweep reads at most 50,000 candidates.
        int pageSize = Math.max(1, Math.min(batchSize, 500));
        int recipients = 0;
        // A single sweep visits at most 100 pages.
        for (int page = 0; page < 100; page++) {
            List<ProjectTask> candidates = tasks.findMobileDeadlineReminderCandidates(
                Date.from(now), Date.from(cutoff), PageRequest.of(page, pageSize));
            for (ProjectTask task : candidates) {
                // Skip tasks that are deleted or already in a finished status.
                if (completion.isFinished(task)) continue;
                // The set holds each person once, even when they appear both as performerId and in
                // performerIds, and keeps first-seen order.
                LinkedHashSet<UUID> assignees = new LinkedHashSet<>();
                if (task.getPerformerId() != null) assignees.add(task.getPerformerId());
                if (task.getPerformerIds() != null) {
                    for (String value : task.getPerformerIds()) {
                        try {
                            // Blank or malformed id strings are skipped silently and do not abort
                            // the task.
                            if (value != null && !value.isBlank()) assignees.add(UUID.fromString(value));
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
                // A task with no usable assignee sends nothing and adds nothing to the count.
                if (assignees.isEmpty()) continue;
                // A blank title is passed as null.
                String taskTitle = task.getTitle() != null && !task.getTitle().isBlank()
                    ? task.getTitle() : null;
                // The due date is dereferenced without a null check, so every candidate returned
                // by the query must carry one.
                Instant dueAt = task.getDueDate().toInstant();
                // The due date in epoch millis goes into the push key, so a task whose deadline
                // changes gets a fresh key for each assignee.
                String keyVersion = Long.toString(task.getDueDate().getTime());
                for (UUID assignee : assignees) {
                    mobilePush.pushTaskEvent(assignee, "task.deadline.reminder",
                        task.getRootId(), task.getId(), taskTitle,
                        PushTexts.t(mobilePush.recipientLang(assignee), "task.dueSoon"),
                        dueAt,
                        "task:deadline:" + task.getId() + ":" + assignee + ":" + keyVersion);
                    // The count is per assignee push, not per task: a task with two assignees adds
                    // 2.
                    recipients++;
                }
            }
            // A short page ends the scan. A page that is exactly full triggers one more query,
            // which may come back empty.
            if (candidates.size() < pageSize) break;
        }
        return recipients;
    }
}
