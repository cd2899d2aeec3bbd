package com.eldanix.repository;

import com.eldanix.model.PlanType;
import com.eldanix.model.Workspace;

import jakarta.transaction.Transactional;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * reserveStorage checks and adds in one UPDATE rather than read-then-write, so concurrent
 * reservations cannot together pass the limit. With used 900, bytes 200 and limit 1000, it changes
 * 0 rows. With bytes 100, it changes 1 row and used becomes 1000. Its clearAutomatically detaches
 * loaded entities, so re-read a Workspace afterwards. The other bulk updates do not clear, and
 * entities loaded before them stay stale.
 */
@Repository
@Transactional
public interface WorkspaceRepository extends JpaRepository<Workspace, UUID> {
    /**
     * Soft-deleted rows are excluded here. The inherited findAll includes them.
     */
    List<Workspace> findAllByDeletedFalse();

    /**
     * No deleted filter, so soft-deleted workspaces are included.
     */
    List<Workspace> findByCreatedBy(UUID userId);

    /**
     * Атомарно увеличивает {@code storageUsedBytes} на {@code bytes}, только если
     * результат не превысит {@code limitBytes}.
     *
     * @return число изменённых строк — 0, если лимит был бы превышен.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
              update Workspace w
                 set w.storageUsedBytes = w.storageUsedBytes + :bytes
               where w.id = :workspaceId
                 and w.storageUsedBytes + :bytes <= :limitBytes
            """)
    int reserveStorage(@Param("workspaceId") UUID workspaceId,
                       @Param("bytes") long bytes,
                       @Param("limitBytes") long limitBytes);

    /**
     * Возвращает подмножество {@code ids}, которые НЕ помечены как deleted.
     */
    @Query("""
        select w.id
        from Workspace w
        where w.id in :ids and w.deleted = false
        """)
    List<UUID> filterAlive(@Param("ids") List<UUID> ids);

    /**
     * Меняет {@code plan} с {@code from} на {@code to} у всех workspace.
     * Soft-deleted Workspace'ы пропускаются.
     */
    @Modifying
    @Query("update Workspace w set w.plan = :to where w.plan = :from and w.deleted = false")
    int upgradePlanForAllWithPlan(@Param("from") PlanType from,
                                   @Param("to") PlanType to);

    /**
     * Обнуляет {@code storageLimitGb} у всех workspace плана {@code plan}.
     *
     * <p>{@code WHERE storageLimitGb > 0} — воркспейсы, где лимит уже 0,
     * остаются нетронутыми. Soft-deleted пропускаем.
     *
     * @return число изменённых строк.
     */
    @Modifying
    @Query(
        "update Workspace w set w.storageLimitGb = 0 " +
        "where w.plan = :plan and w.storageLimitGb > 0 and w.deleted = false")
    int resetStorageLimitForPlan(@Param("plan") PlanType plan);

    /**
     * Вариант, который обнуляет лимит ТОЛЬКО у workspaces, где {@code storageLimitGb == oldGb}.
     */
    @Modifying
    @Query(
        "update Workspace w set w.storageLimitGb = 0 " +
        "where w.plan = :plan and w.storageLimitGb = :oldGb and w.deleted = false")
    int resetStorageLimitForPlanWhereEquals(@Param("plan") PlanType plan,
                                             @Param("oldGb") int oldGb);

    /** Самая ранняя дата создания среди всех workspace, включая удалённые. */
    @Query("select min(w.createdAt) from Workspace w")
    Date findEarliestCreatedAt();
}
