package com.eldanix.forms.webhook;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Every state change here is one bulk JPQL statement keyed by id, so callers need an open
 * transaction. These statements bypass the persistence context, so an entity loaded earlier in the
 * same context keeps its old field values.
 */
public interface FormWebhookDeliveryRepository extends JpaRepository<FormWebhookDelivery, UUID> {

    /** История доставок хука, новые сверху. */
    List<FormWebhookDelivery> findByWebhookIdOrderByCreatedAtDesc(UUID webhookId, Pageable pageable);

    /**
     * Доставки, время которых подошло: ждут следующей попытки, ИЛИ зависли в SENDING с уже истёкшей
     * арендой. Выборка только id — дальше идём через атомарный {@link #claim}, чтобы две реплики не
     * взяли одну доставку.
     */
    @Query("select d.id from FormWebhookDelivery d where "
            + "(d.status = com.eldanix.forms.webhook.FormWebhookDelivery.Status.PENDING "
            + "   and d.nextAttemptAt <= :now) "
            + "or (d.status = com.eldanix.forms.webhook.FormWebhookDelivery.Status.SENDING "
            + "   and d.lockedUntil < :now) order by d.nextAttemptAt asc")
    List<UUID> findDueIds(@Param("now") Date now, Pageable pageable);

    /**
     * Атомарно берёт доставку на попытку: переводит в SENDING с продлённой арендой. Вернёт 0, если
     * её уже взяла другая нода или она ушла в терминальный статус — тогда тут ничего не делаем.
     */
    @Modifying
    @Query("update FormWebhookDelivery d set d.status = com.eldanix.forms.webhook.FormWebhookDelivery.Status.SENDING, "
            + "    d.lockedUntil = :lease where d.id = :id "
            + "  and ((d.status = com.eldanix.forms.webhook.FormWebhookDelivery.Status.PENDING "
            + "        and d.nextAttemptAt <= :now) "
            + "    or (d.status = com.eldanix.forms.webhook.FormWebhookDelivery.Status.SENDING "
            + "        and d.lockedUntil < :now))")
    int claim(@Param("id") UUID id, @Param("now") Date now, @Param("lease") Date lease);

    /** Доставлено: снимаем аренду и чистим копию payload — она больше не нужна. */
    @Modifying
    @Query("update FormWebhookDelivery d set d.status = com.eldanix.forms.webhook.FormWebhookDelivery.Status.DELIVERED, "
            + "    d.attempts = :attempts, d.lastStatusCode = :code, d.lastError = null, "
            + "    d.lockedUntil = null, d.deliveredAt = :now, d.payload = null where d.id = :id")
    int markDelivered(@Param("id") UUID id, @Param("attempts") int attempts,
            @Param("code") int code, @Param("now") Date now);

    /**
     * Попытка не удалась: либо назначена следующая (PENDING), либо лимит исчерпан (FAILED,
     * терминально). В обоих случаях аренда снимается — доставку можно взять заново, когда
     * придёт время.
     */
    @Modifying
    @Query("update FormWebhookDelivery d set d.status = :status, d.attempts = :attempts, d.nextAttemptAt = :next, "
            + "    d.lastStatusCode = :code, d.lastError = :error, d.lockedUntil = null where d.id = :id")
    int markFailed(@Param("id") UUID id, @Param("status") FormWebhookDelivery.Status status,
            @Param("attempts") int attempts, @Param("next") Date next,
            @Param("code") Integer code, @Param("error") String error);

    /**
     * Обрываем доставку досрочно, без попыток отправки: хук удалили/отключили уже после enqueue, или
     * отправлять нечего (тело события не сохранилось). Терминальный статус CANCELLED; аренду снимаем, а
     * payload (если есть) чистим — мы всё равно больше никогда его не используем.
     */
    @Modifying
    @Query("update FormWebhookDelivery d set d.status = com.eldanix.forms.webhook.FormWebhookDelivery.Status.CANCELLED, "
            + "    d.lastError = :reason, d.lockedUntil = null, d.payload = null where d.id = :id")
    int markCancelled(@Param("id") UUID id, @Param("reason") String reason);

    /**
     * Чистит журнал: удаляет доставки, созданные раньше {@code cutoff}. Трогаем только терминальные
     * статусы — PENDING/SENDING не удаляются. Возвращает число удалённых строк.
     */
    @Modifying
    @Query("delete from FormWebhookDelivery d where d.createdAt < :cutoff "
            + "  and d.status in (com.eldanix.forms.webhook.FormWebhookDelivery.Status.DELIVERED, "
            + "                   com.eldanix.forms.webhook.FormWebhookDelivery.Status.FAILED, "
            + "                   com.eldanix.forms.webhook.FormWebhookDelivery.Status.CANCELLED)")
    int deleteFinishedBefore(@Param("cutoff") Date cutoff);

    /** Удаляет все доставки хука одним запросом. */
    @Modifying
    @Query("delete from FormWebhookDelivery d where d.webhookId = :webhookId")
    void deleteByWebhookId(@Param("webhookId") UUID webhookId);
}
