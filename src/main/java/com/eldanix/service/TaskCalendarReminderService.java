/*
 * Resolves a task's reminder for a user by laying an optional per-task override row over the
 * feed-level settings from TaskCalendarFeedService. With no override the result inherits the feed
 * settings and is flagged as such; otherwise the override's values apply, and a blank override
 * zone falls back to the feed zone. Patches merge the given fields onto the current effective
 * values, save the override, and touch the user's feed so its updatedAt moves. Minute and zone
 * checks reuse the feed service's package-private helpers.
 */
package com.eldanix.service;

import com.eldanix.dto.calendar.TaskCalendarReminderPatchRequest;
import com.eldanix.dto.calendar.TaskCalendarReminderResponse;
import com.eldanix.model.TaskCalendarReminderOverride;
import com.eldanix.repository.TaskCalendarReminderOverrideRepository;

import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TaskCalendarReminderService {
    private final TaskCalendarReminderOverrideRepository repository;
    private final TaskCalendarFeedService feedService;

    @Transactional(readOnly = true)
    public TaskCalendarReminderResponse getReminder(UUID userId, UUID taskId) {
        return resolveReminder(userId, taskId).toResponse();
    }

    @Transactional
    public TaskCalendarReminderResponse patchReminder(UUID userId, UUID taskId, TaskCalendarReminderPatchRequest request) {
        applyReminderPatch(userId, taskId, request);
        return resolveReminder(userId, taskId).toResponse();
    }

    /**
     * Returns true only when an override was saved. A request with every field null returns false
     * without creating a row.
     */
    @Transactional
    public boolean applyReminderPatch(UUID userId, UUID taskId, TaskCalendarReminderPatchRequest request) {
        if (!hasExplicitChanges(request)) {
            return false;
        }

        // Fields the request leaves out are copied from these pre-patch values. The first patch on
        // an inheriting task therefore copies the feed's current values into the new override, and
        // later feed changes no longer reach those fields.
        EffectiveReminder base = resolveReminder(userId, taskId);
        TaskCalendarReminderOverride override = repository.findByUserIdAndTaskId(userId, taskId)
                .orElseGet(TaskCalendarReminderOverride::new);

        boolean changed = false;
        Date now = new Date();

        if (override.getId() == null) {
            override.setId(UUID.randomUUID());
            changed = true;
        }
        if (override.getCreatedAt() == null) {
            override.setCreatedAt(now);
            changed = true;
        }
        if (!Objects.equals(override.getUserId(), userId)) {
            override.setUserId(userId);
            changed = true;
        }
        if (!Objects.equals(override.getTaskId(), taskId)) {
            override.setTaskId(taskId);
            changed = true;
        }

        boolean reminderEnabled = request != null && request.getReminderEnabled() != null
                ? request.getReminderEnabled()
                : base.reminderEnabled();
        int reminderMinutesBefore = request != null && request.getReminderMinutesBefore() != null
                ? feedService.normalizeReminderMinutesBefore(request.getReminderMinutesBefore())
                : base.reminderMinutesBefore();
        int reminderLocalTimeMinutes = request != null && request.getReminderLocalTimeMinutes() != null
                ? feedService.normalizeReminderLocalTimeMinutes(request.getReminderLocalTimeMinutes())
                : base.reminderLocalTimeMinutes();
        // A blank request zone becomes null, meaning the feed zone at read time. With no zone in
        // the request, an inheriting task copies the feed zone, and an existing override keeps its
        // own value, which may be null.
        String timeZone = request != null && request.getTimeZone() != null
                ? normalizeOverrideTimeZone(request.getTimeZone())
                : base.inheritsFeedPolicy()
                ? base.timeZone()
                : override.getTimeZone();

        // |= does not short-circuit, so every field is compared and set.
        changed |= applyBoolean(override.isReminderEnabled(), reminderEnabled, override::setReminderEnabled);
        changed |= applyInt(override.getReminderMinutesBefore(), reminderMinutesBefore, override::setReminderMinutesBefore);
        changed |= applyInt(override.getReminderLocalTimeMinutes(), reminderLocalTimeMinutes, override::setReminderLocalTimeMinutes);
        if (!Objects.equals(override.getTimeZone(), timeZone)) {
            override.setTimeZone(timeZone);
            changed = true;
        }

        if (!changed) {
            return false;
        }

        override.setUpdatedAt(now);
        repository.save(override);
        // Runs only after a save; it does nothing if the user has no feed.
        feedService.touchPersonalFeed(userId);
        return true;
    }

    /**
     * Removing the row makes the task inherit the feed settings again. The feed is touched only if
     * a row existed.
     */
    @Transactional
    public void deleteReminder(UUID userId, UUID taskId) {
        repository.findByUserIdAndTaskId(userId, taskId)
                .ifPresent(override -> {
                    repository.delete(override);
                    feedService.touchPersonalFeed(userId);
                });
    }

    /**
     * Removes the task's overrides for every user and touches no feed.
     */
    @Transactional
    public void deleteAllForTask(UUID taskId) {
        if (taskId == null) {
            return;
        }
        repository.deleteByTaskId(taskId);
    }

    /**
     * If several rows share a task id, the last one returned wins; rows with a null task id are
     * skipped.
     */
    @Transactional(readOnly = true)
    public Map<UUID, TaskCalendarReminderOverride> findOverridesByTaskId(UUID userId, Collection<UUID> taskIds) {
        if (userId == null || taskIds == null || taskIds.isEmpty()) {
            return Map.of();
        }

        List<TaskCalendarReminderOverride> overrides = repository.findByUserIdAndTaskIdIn(userId, taskIds);
        Map<UUID, TaskCalendarReminderOverride> out = new LinkedHashMap<>();
        for (TaskCalendarReminderOverride override : overrides) {
            if (override == null || override.getTaskId() == null) {
                continue;
            }
            out.put(override.getTaskId(), override);
        }
        return out;
    }

    /**
     * Uses one feed-settings lookup and one override query for the whole batch. Null and duplicate
     * task ids are skipped, and the map keeps input order. A null user gets feed defaults for
     * every task.
     */
    @Transactional(readOnly = true)
    public Map<UUID, TaskCalendarReminderResponse> resolveReminderResponses(UUID userId, Collection<UUID> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return Map.of();
        }

        TaskCalendarFeedService.ReminderSettings feedDefaults = feedService.getEffectiveReminderSettings(userId);
        Map<UUID, TaskCalendarReminderOverride> overridesByTaskId = findOverridesByTaskId(userId, taskIds);
        Map<UUID, TaskCalendarReminderResponse> out = new LinkedHashMap<>();

        for (UUID taskId : taskIds) {
            if (taskId == null || out.containsKey(taskId)) {
                continue;
            }
            out.put(taskId, toEffectiveReminder(taskId, overridesByTaskId.get(taskId), feedDefaults).toResponse());
        }

        return out;
    }

    @Transactional(readOnly = true)
    public EffectiveReminder resolveReminder(UUID userId, UUID taskId) {
        TaskCalendarFeedService.ReminderSettings feedDefaults = feedService.getEffectiveReminderSettings(userId);
        TaskCalendarReminderOverride override = repository.findByUserIdAndTaskId(userId, taskId).orElse(null);
        return toEffectiveReminder(taskId, override, feedDefaults);
    }

    /**
     * Without an override, every value comes from the feed and updatedAt is null. Stored override
     * minutes outside their ranges throw IllegalArgumentException through the feed service
     * helpers.
     */
    EffectiveReminder toEffectiveReminder(
            UUID taskId,
            TaskCalendarReminderOverride override,
            TaskCalendarFeedService.ReminderSettings feedDefaults) {
        if (override == null) {
            return new EffectiveReminder(
                    taskId,
                    true,
                    feedDefaults.reminderEnabled(),
                    feedDefaults.reminderMinutesBefore(),
                    feedDefaults.reminderLocalTimeMinutes(),
                    feedDefaults.timeZone(),
                    null);
        }

        String timeZone = override.getTimeZone() == null || override.getTimeZone().isBlank()
                ? feedDefaults.timeZone()
                : feedService.normalizeTimeZone(override.getTimeZone());

        return new EffectiveReminder(
                taskId,
                false,
                override.isReminderEnabled(),
                feedService.normalizeReminderMinutesBefore(override.getReminderMinutesBefore()),
                feedService.normalizeReminderLocalTimeMinutes(override.getReminderLocalTimeMinutes()),
                timeZone,
                override.getUpdatedAt());
    }

    /**
     * Null or blank gives null, meaning "use the feed zone", where the feed service would
     * substitute the JVM default zone.
     */
    private String normalizeOverrideTimeZone(String raw) {
        if (raw == null) {
            return null;
        }
        if (raw.isBlank()) {
            return null;
        }
        return ZoneId.of(raw.trim()).getId();
    }

    private boolean hasExplicitChanges(TaskCalendarReminderPatchRequest request) {
        return request != null && (
                request.getReminderEnabled() != null
                        || request.getReminderMinutesBefore() != null
                        || request.getReminderLocalTimeMinutes() != null
                        || request.getTimeZone() != null);
    }

    /**
     * Calls the setter only when the value differs and reports whether it did.
     */
    private boolean applyBoolean(boolean current, boolean next, Consumer<Boolean> setter) {
        if (current == next) {
            return false;
        }
        setter.accept(next);
        return true;
    }

    private boolean applyInt(int current, int next, IntConsumer setter) {
        if (current == next) {
            return false;
        }
        setter.accept(next);
        return true;
    }

    /**
     * inheritsFeedPolicy is true only when no override row exists for the task.
     */
    public record EffectiveReminder(
            UUID taskId,
            boolean inheritsFeedPolicy,
            boolean reminderEnabled,
            int reminderMinutesBefore,
            int reminderLocalTimeMinutes,
            String timeZone,
            Date updatedAt) {
        public TaskCalendarReminderResponse toResponse() {
            return new TaskCalendarReminderResponse(
                    taskId,
                    inheritsFeedPolicy,
                    reminderEnabled,
                    reminderMinutesBefore,
                    reminderLocalTimeMinutes,
                    timeZone,
                    updatedAt);
        }
    }
}
