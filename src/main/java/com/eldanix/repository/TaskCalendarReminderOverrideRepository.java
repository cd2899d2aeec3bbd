/*
 * Keeps per-user reminder overrides for tasks, with single or batch lookup by user and task ids
 * and deletion of one user's override or of a whole task's overrides.
 */
package com.eldanix.repository;

import com.eldanix.model.TaskCalendarReminderOverride;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface TaskCalendarReminderOverrideRepository extends JpaRepository<TaskCalendarReminderOverride, UUID> {

    Optional<TaskCalendarReminderOverride> findByUserIdAndTaskId(UUID userId, UUID taskId);

    List<TaskCalendarReminderOverride> findByUserIdAndTaskIdIn(UUID userId, Collection<UUID> taskIds);

    @Transactional
    void deleteByUserIdAndTaskId(UUID userId, UUID taskId);

    /**
     * Removes the overrides of every user for this task, not just one user's.
     */
    @Transactional
    void deleteByTaskId(UUID taskId);
}
