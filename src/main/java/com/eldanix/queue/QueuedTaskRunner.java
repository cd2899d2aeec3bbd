package com.eldanix.queue;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Обегает очередь и запускает зарегистрированных исполнителей. На каждом вызове
 * по каждому зарегистрированному виду работы.
 *
 * <p>Владелец очереди об этом ничего не пишет: достаточно объявить
 * исполнителя бином Spring, и он попадает в прогон сам.
 */
@Component
@Profile("server")
public class QueuedTaskRunner {
    private static final Logger log = LoggerFactory.getLogger(QueuedTaskRunner.class);

    private final QueuedTaskService service;
    private final List<QueuedTaskHandler> handlers;

    /**
     * Setting this to false keeps the schedule firing but makes each tick return at once on this
     * instance.
     */
    @Value("${queue.runner.enabled:true}")
    private boolean enabled;

    public QueuedTaskRunner(QueuedTaskService service, List<QueuedTaskHandler> handlers) {
        this.service = service;
        // With no handler beans the list is empty, and tick does nothing.
        this.handlers = handlers == null ? List.of() : handlers;
    }

    /**
     * Один проход по очереди - один раз по каждому виду.
     */
    @Scheduled(
            initialDelayString = "${queue.runner.initial-delay-ms:30000}",
            fixedDelayString = "${queue.runner.interval-ms:5000}")
    public void tick() {
        if (!enabled || handlers.isEmpty()) {
            return;
        }
        // With a fixed delay, the next tick starts only after this loop ends, so ticks never
        // overlap within one instance.
        for (QueuedTaskHandler handler : handlers) {
            try {
                runOne(handler);
            } catch (Exception oneKindFailed) {
                // Падение исполнителя одного вида не должно ронять остальные.
                log.warn("Проход по виду работы не удался. kind={} причина={}",
                        handler.kind(), oneKindFailed.getClass().getSimpleName());
            }
        }
    }

    private void runOne(QueuedTaskHandler handler) {
        // All tasks are claimed before any of them runs. With ten tasks taking 40 s each, the last
        // starts at 360 s, past the default 5-minute window, and may already belong to another
        // runner.
        List<QueuedTask> batch = service.claimBatch(handler.kind(), handler.batchSize(), handler.claimFor());
        for (QueuedTask task : batch) {
            try {
                handler.handle(task);
                // If succeed throws after handle returned, the catch marks the finished task
                // failed and it runs again.
                service.succeed(task.getId(), task.getClaimToken());
            } catch (Exception workFailed) {
                // Ошибку исполнителя отмечаем сразу с причиной, а не оставляем
                // задачу висеть до конца аренды.
                service.fail(task.getId(), task.getClaimToken(), describe(workFailed));
            }
        }
    }

    private static String describe(Exception failure) {
        String message = failure.getMessage();
        // For example "IllegalStateException: boom". A null message gives just the class name.
        return failure.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
