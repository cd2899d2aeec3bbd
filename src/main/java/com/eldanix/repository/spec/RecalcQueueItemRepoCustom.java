package com.eldanix.repository.spec;

import java.util.Date;

/**
 * Spring Data binds RecalcQueueItemRepoCustomImpl to this fragment through its Impl suffix.
 */
public interface RecalcQueueItemRepoCustom {

    /**
     * Inserts a dirty workspace marker to recalc_queue in an idempotent way.
     *
     * @return number of affected rows (0 if the insert was rejected as a duplicate)
     */
    int enqueueIfAbsent(String id, String workspaceId, Date createdAt);
}
