package com.eldanix.forms.webhook;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Запись и обновление доставок в собственных коротких транзакциях — чтобы сетевой вызов sender'а
 * не шёл внутри транзакции БД. Отдельный bean, а не методы {@link FormWebhookDispatcher}:
 * {@code @Transactional} работает через AOP-прокси, внутренний вызов транзакцию бы не открыл.
 *
 * <p>Строка доставки пишется и коммитится ДО сетевой отправки и переживает рестарт.
 */
@Component
public class FormWebhookDeliveryStore {

    /**
     * Задержки между попытками: 30с, 2м, 10м, 30м, 1ч, 3ч, 6ч, 12ч. После {@link #MAX_ATTEMPTS}
     * неудачных попыток доставка становится FAILED.
     */
    static final Duration[] BACKOFF = {
            Duration.ofSeconds(30), Duration.ofMinutes(2), Duration.ofMinutes(10),
            Duration.ofMinutes(30), Duration.ofHours(1), Duration.ofHours(3),
            Duration.ofHours(6), Duration.ofHours(12)
    };

    /**
     * One first attempt plus one retry per BACKOFF entry gives 9. Changing BACKOFF changes the
     * attempt limit with it.
     */
    static final int MAX_ATTEMPTS = BACKOFF.length + 1;

    /**
     * Аренда SENDING на время попытки. По её истечении доставку может подобрать повторный обход.
     */
    static final Duration LEASE = Duration.ofMinutes(2);

    /** Максимальная длина сохраняемого текста ошибки или причины отмены. */
    private static final int ERROR_CAP = 1024;

    @PersistenceContext
    private EntityManager em;

    private final FormWebhookDeliveryRepository deliveries;

    public FormWebhookDeliveryStore(FormWebhookDeliveryRepository deliveries) {
        this.deliveries = deliveries;
    }

    /**
     * Runs in its own transaction whatever the caller holds, so the rows are committed when this
     * returns and before any sending starts.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<Claimed> enqueueClaimed(List<FormWebhook> hooks, UUID formId, UUID submissionId,
                                        String event, String payload) {
        Date now = new Date();
        // The first attempt has 2 minutes. If it runs longer, a sweep may reclaim the row and send
        // it a second time.
        Date lease = new Date(now.getTime() + LEASE.toMillis());
        List<Claimed> out = new ArrayList<>(hooks.size());
        for (FormWebhook hook : hooks) {
            // Новая доставка сразу взята на первую попытку (SENDING с арендой); id берём у сохранённой сущности.
            FormWebhookDelivery d = FormWebhookDelivery.builder()
                    .webhookId(hook.getId())
                    .formId(formId)
                    .submissionId(submissionId)
                    .event(event)
                    .payload(payload)
                    .status(FormWebhookDelivery.Status.SENDING)
                    .attempts(0)
                    .nextAttemptAt(now)
                    .lockedUntil(lease)
                    .createdAt(now)
                    .build();
            em.persist(d);
            out.add(new Claimed(d.getId(), hook));
        }
        return out;
    }

    /** Атомарно берёт доставку на попытку. false = её уже взяла другая нода / ушла в терминал. */
    @Transactional
    public boolean claim(UUID id) {
        Date now = new Date();
        // Exactly one updated row means this node now holds the lease. Zero means the row was not
        // due or not found.
        return deliveries.claim(id, now, new Date(now.getTime() + LEASE.toMillis())) == 1;
    }

    /** Успешная попытка: терминально, payload очищен. */
    @Transactional
    public void delivered(UUID id, int attemptsBefore, int statusCode) {
        // The stored count includes the attempt that just succeeded.
        deliveries.markDelivered(id, attemptsBefore + 1, statusCode, new Date());
    }

    /** Попытка не удалась: следующая по {@link #BACKOFF} или терминально FAILED на исчерпании. */
    @Transactional
    public void failed(UUID id, int attemptsBefore, Integer statusCode, String error) {
        int attempts = attemptsBefore + 1;
        // BACKOFF index is attempts - 1. After the 1st failure the wait is BACKOFF[0] (30s), and
        // after the 8th it is BACKOFF[7] (12h). The 9th failure is last, so index 8 is never read.
        boolean last = attempts >= MAX_ATTEMPTS;
        Date next = last
                ? new Date()
                : new Date(System.currentTimeMillis() + BACKOFF[attempts - 1].toMillis());
        deliveries.markFailed(id, last ? FormWebhookDelivery.Status.FAILED : FormWebhookDelivery.Status.PENDING,
                attempts, next, statusCode, truncate(error));
    }

    /** Обрывает доставку терминально, без новых попыток (см. {@link FormWebhookDeliveryRepository#markCancelled}). */
    @Transactional
    public void cancel(UUID id, String reason) {
        deliveries.markCancelled(id, truncate(reason));
    }

    /**
     * Ретенция журнала: удаляет завершённые доставки, созданные до {@code cutoff} (вызывает
     * {@link FormWebhookRetryJob}).
     */
    @Transactional
    public int purgeFinishedBefore(Date cutoff) {
        return deliveries.deleteFinishedBefore(cutoff);
    }

    /**
     * Null passes through. Strings up to 1024 chars are kept whole, and longer ones are cut to
     * their first 1024.
     */
    static String truncate(String s) {
        if (s == null) {
            return null;
        }
        return s.length() <= ERROR_CAP ? s : s.substring(0, ERROR_CAP);
    }

    public record Claimed(UUID deliveryId, FormWebhook hook) {
    }
}
