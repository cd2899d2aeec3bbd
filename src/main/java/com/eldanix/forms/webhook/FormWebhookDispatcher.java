package com.eldanix.forms.webhook;

import com.eldanix.model.FormData;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Диспетчер вебхуков: постановка доставок в журнал и первая попытка — сразу на событии отправки ответа.
 * Повторы — в {@link #sweepDue}, который вызывает {@link FormWebhookRetryJob}.
 *
 * <p>{@code fallbackExecution=true}: событие обрабатывается и тогда, когда активной транзакции нет.
 */
@Component
public class FormWebhookDispatcher {

    private static final Logger log = LoggerFactory.getLogger(FormWebhookDispatcher.class);

    /** Сколько доставок берётся за один обход повторов. */
    private static final int SWEEP_BATCH = 100;

    private final FormWebhookRepository hooks;
    private final FormWebhookDeliveryRepository deliveries;
    private final FormWebhookDeliveryStore store;
    private final FormWebhookSender sender;
    private final FormWebhookPresence presence;
    private final TaskExecutor executor;

    public FormWebhookDispatcher(FormWebhookRepository hooks, FormWebhookDeliveryRepository deliveries,
            FormWebhookDeliveryStore store, FormWebhookSender sender, FormWebhookPresence presence,
            @Qualifier("formWebhookExecutor") TaskExecutor executor) {
        this.hooks = hooks;
        this.deliveries = deliveries;
        this.store = store;
        this.sender = sender;
        this.presence = presence;
        this.executor = executor;
    }

    /**
     * Ответ записан — ставим доставку каждому активному вебхуку формы и шлём первую попытку.
     * Сбой тут только логируется: отправку ответа он не затрагивает.
     */
    @TransactionalEventListener(fallbackExecution = true)
    public void onSubmitted(FormResponseSubmittedEvent event) {
        FormData response = event.response();
        // Responses without a form id are dropped without a log line.
        if (response == null || response.getFormId() == null) {
            return;
        }
        UUID formId = response.getFormId();
        // Кэш помнит формы без вебхуков, чтобы не ходить в БД за каждым ответом.
        if (presence.knownEmpty(formId)) {
            return;
        }
        try {
            List<FormWebhook> active = hooks.findByFormIdAndActiveTrue(formId);
            if (active.isEmpty()) {
                presence.rememberEmpty(formId); // пустой результат кешируем на TTL
                return;
            }
            // The payload is built once. The same string is stored in every delivery row and
            // resent unchanged on retries.
            String payload = FormWebhookPayloads.responseSubmitted(formId,
                    hooks.findFormName(formId).orElse(null), response);
            String type = FormWebhookPayloads.EVENT_RESPONSE_SUBMITTED;
            // Сначала запись под REQUIRES_NEW (коммит ДО сети — доставка переживает рестарт),
            // затем отправка первой попытки вне транзакции.
            List<FormWebhookDeliveryStore.Claimed> claimed =
                    store.enqueueClaimed(active, formId, response.getId(), type, payload);
            for (var c : claimed) {
                sendSoon(c, type, payload);
            }
        } catch (Exception e) {
            log.warn("form webhooks: не завели доставки ответа {} формы {}: {}",
                    response.getId(), formId, e.toString());
        }
    }

    /**
     * Тестовый пинг: ставит доставку и шлёт синхронно. Возвращает id доставки пинга.
     */
    public UUID ping(FormWebhook hook) {
        UUID formId = hook.getFormId();
        String type = FormWebhookPayloads.EVENT_PING;
        String payload = FormWebhookPayloads.ping(formId,
                hooks.findFormName(formId).orElse(null));
        // One hook in gives exactly one Claimed out. The send runs on the caller's thread, so
        // exceptions from sender or store reach the caller.
        var claimed = store.enqueueClaimed(List.of(hook), formId, null, type, payload).get(0);
        send(claimed.hook(), claimed.deliveryId(), type, payload, 0);
        return claimed.deliveryId();
    }

    /** Обход по расписанию (шедулинг — у {@link FormWebhookRetryJob}): подбирает доставки, чьё время пришло. */
    public void sweepDue() {
        // One timestamp per sweep and at most 100 ids. Anything beyond waits for the next sweep.
        List<UUID> due = deliveries.findDueIds(new Date(), PageRequest.of(0, SWEEP_BATCH));
        for (UUID id : due) {
            try {
                retry(id);
            } catch (RuntimeException e) {
                // Одна доставка не должна прерывать обход остальных.
                log.warn("form webhooks: доставка {} упала: {}", id, e.toString());
            }
        }
    }

    private void sendSoon(FormWebhookDeliveryStore.Claimed c, String type, String payload) {
        try {
            executor.execute(() -> send(c.hook(), c.deliveryId(), type, payload, 0));
        } catch (Exception e) { // перегруз очереди — доставка уже в журнале, доберёт повторный обход
            log.debug("form webhooks: первая попытка {} отложена: {}", c.deliveryId(), e.toString());
        }
    }

    void retry(UUID id) {
        // Claim first, then read. The claim commits in its own transaction, so findById sees the
        // row already in SENDING.
        if (!store.claim(id)) {
            return; // её взяла другая нода или она ушла в терминальный статус
        }
        FormWebhookDelivery d = deliveries.findById(id).orElse(null);
        // The row can vanish between claim and read, for example through deleteByWebhookId.
        if (d == null) {
            return;
        }
        FormWebhook hook = hooks.findById(d.getWebhookId()).orElse(null);
        if (hook == null || !hook.isActive()) {
            // Хук удалён или выключен — доставку отменяем.
            store.cancel(id, hook == null ? "Вебхук удалён" : "Вебхук выключен");
            return;
        }
        if (d.getPayload() == null) {
            // Тела события нет — повторить нечего.
            store.cancel(id, "Тело события не сохранилось");
            return;
        }
        // The attempt count comes from the stored row, so attempts made by other nodes are
        // counted.
        send(hook, id, d.getEvent(), d.getPayload(), d.getAttempts());
    }

    /**
     * The network call runs outside any transaction, and each outcome is written in its own short
     * one. If sender.send throws, nothing is recorded and the row stays SENDING until its lease
     * expires.
     */
    private void send(FormWebhook hook, UUID id, String type, String payload, int attemptsBefore) {
        FormWebhookSender.Result r = sender.send(hook, id, type, payload);
        if (r.ok()) {
            store.delivered(id, attemptsBefore, r.statusCode());
        } else {
            store.failed(id, attemptsBefore, r.statusCode(), r.error());
        }
    }
}
