package com.eldanix.queue;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

// На серверном профиле при старте создаёт индексы очереди. IF NOT EXISTS делает
// повторный запуск безвредным.
@Component
@Profile("server")
public class QueuedTaskSchemaBootstrap {

    /**
     * Each index is tried separately, and a failure is only logged, so one refused statement does
     * not stop the rest or the application start.
     */
    private static final Logger log = LoggerFactory.getLogger(QueuedTaskSchemaBootstrap.class);

    private final JdbcTemplate jdbc;

    public QueuedTaskSchemaBootstrap(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @PostConstruct
    public void ensureQueueIndexes() {
        String[] statements = {
            "CREATE INDEX IF NOT EXISTS idx_queued_task_due "
                + "ON queued_task (kind, status, next_attempt_at)",
            // Уникальность в пределах вида задачи, а не по ключу вообще. Индекс частичный:
            // задачи без ключа в него не попадают.
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_queued_task_idempotency "
                + "ON queued_task (kind, idempotency_key) WHERE idempotency_key IS NOT NULL",
            "CREATE INDEX IF NOT EXISTS idx_queued_task_dead ON queued_task (status, updated_at)"
        };

        // Every statement is tried even after an earlier one fails.
        for (String ddl : statements) {
            try {
                jdbc.execute(ddl);
            } catch (Exception schemaRefused) {
                // Отказ не роняет старт, но пишется в лог.
                log.warn("Индекс очереди не создан: {}. Причина={}",
                        ddl.substring(0, Math.min(60, ddl.length())),
                        schemaRefused.getClass().getSimpleName());
            }
        }
    }
}
