/*
 * Reads pending recalculation queue entries and adds the methods declared in
 * RecalcQueueItemRepoCustom to the standard CRUD ones.
 */
package com.eldanix.repository;

import com.eldanix.model.RecalcQueueItem;
import com.eldanix.repository.spec.RecalcQueueItemRepoCustom;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RecalcQueueItemRepository extends JpaRepository<RecalcQueueItem, UUID>, RecalcQueueItemRepoCustom {
    // Способ вытащить из базы порцию задач на обработку
    @Query("SELECT q FROM RecalcQueueItem q WHERE q.processedAt IS NULL ORDER BY q.createdAt ASC")
    List<RecalcQueueItem> findNextItemsToProcess(Pageable pageable);
}
