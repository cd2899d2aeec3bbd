package com.eldanix.queue;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The claim update re-checks status and expiry but not nextAttemptAt. It relies on ids coming from
 * findDueIds. Two runners may get the same id, and only one update returns 1.
 */
@Repository
public interface QueuedTaskRepository extends JpaRepository<QueuedTask, UUID> {
    /**
     * Задачи, которые пора делать: ожидающие со сработавшим временем или
     * бегущие, у которых время аренды вышло. Берется только малая пачка и по id,
     * чтобы захват оставался коротким и устойчивым к гонке.
     */
    @Query("select task.id from QueuedTask task where task.kind = :kind"
            + " and (task.status = 'PENDING'"
            + "   or (task.status = 'RUNNING' and task.claimExpiresAt is not null"
            + "       and task.claimExpiresAt <= :now))"
            + " and task.nextAttemptAt <= :now"
            + " order by task.nextAttemptAt asc, task.createdAt asc")
    List<UUID> findDueIds(@Param("kind") String kind,
                          @Param("now") Date now,
                          Pageable limit);

    /**
     * Захват: переводит запись в RUNNING, только если она ожидает или ее
     * аренда истекла. Возврат 1 значит мы захватили; 0 значит ее уже забрал
     * другой запускальщик, и вызывающий просто берет следующую.
     */
    @Modifying
    @Query("update QueuedTask task set task.status = 'RUNNING'"
            + ", task.claimToken = :token, task.claimedAt = :now, task.claimExpiresAt = :expiresAt"
            + ", task.updatedAt = :now"
            + " where task.id = :id and (task.status = 'PENDING'"
            + "   or (task.status = 'RUNNING' and task.claimExpiresAt is not null"
            + "       and task.claimExpiresAt <= :now))")
    int claim(@Param("id") UUID id,
              @Param("token") String token,
              @Param("now") Date now,
              @Param("expiresAt") Date expiresAt);

    /**
     * The result is an Optional, so at most one row may exist per kind and key.
     */
    Optional<QueuedTask> findByKindAndIdempotencyKey(String kind, String idempotencyKey);

    /**
     * Последние записи указанного статуса - в основном для списка мертвых задач,
     * чтобы оператор видел, с чем разбираться. Срезом, а не всем: такой
     * список теоретически не ограничен, и отдавать его целиком опасно.
     */
    List<QueuedTask> findByStatusOrderByUpdatedAtDesc(String status, Pageable page);

    /**
     * The count is per kind, because each handler runs its own kind.
     */
    long countByKindAndStatus(String kind, String status);
}
