/*
 * Runs a database-backed task queue. enqueue stores a PENDING task that is due at once. claimBatch
 * marks due tasks of one kind with a fresh claim token and a lease expiry. The runner then reports
 * back with that same token through succeed or fail. fail either reschedules the task with a
 * doubling backoff or moves it to DEAD once it reaches maxAttempts. dead lists those tasks and
 * revive puts one back to PENDING. Status is stored as the enum name string.
 */
package com.eldanix.queue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QueuedTaskService {

    private static final Logger log = LoggerFactory.getLogger(QueuedTaskService.class);

    // Пауза между попытками: первая короткая, дальше удваивается и упирается в потолок.
    private static final Duration FIRST_BACKOFF = Duration.ofSeconds(30);
    private static final Duration MAX_BACKOFF = Duration.ofHours(1);
    /**
     * The claim lease used when claimBatch gets a null, zero or negative claimFor.
     */
    private static final Duration DEFAULT_CLAIM = Duration.ofMinutes(5);

    private final QueuedTaskRepository tasks;

    public QueuedTaskService(QueuedTaskRepository tasks) {
        this.tasks = tasks;
    }

    // Добавление идемпотентно, если указан ключ. Без ключа вызов всегда создаёт запись.
    @Transactional
    public QueuedTask enqueue(String kind, String payloadJson, String idempotencyKey) {
        // The same instant becomes nextAttemptAt, so a new task is due immediately.
        Date now = new Date();
        // A blank key counts as no key, so blank-keyed calls never deduplicate.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            Optional<QueuedTask> existing = tasks.findByKindAndIdempotencyKey(kind, idempotencyKey);
            if (existing.isPresent()) {
                // The existing task is returned whatever its status or payload, so a DONE task
                // with the same kind and key queues nothing new. The same key under a different
                // kind still creates a separate task.
                return existing.get();
            }
        }
        QueuedTask task = QueuedTask.builder()
                .id(UUID.randomUUID())
                .kind(kind)
                .payloadJson(payloadJson)
                .idempotencyKey(idempotencyKey == null || idempotencyKey.isBlank() ? null : idempotencyKey)
                .status(QueuedTaskStatus.PENDING.name())
                .nextAttemptAt(now)
                .createdAt(now)
                .updatedAt(now)
                .build();
        return tasks.save(task);
    }

    // Захватывает пачку готовых задач; возвращаются только те, что удалось захватить.
    @Transactional
    public List<QueuedTask> claimBatch(String kind, int limit, Duration claimFor) {
        Date now = new Date();
        // For example, Duration.ZERO or a negative value gives a five-minute lease.
        Duration hold = claimFor == null || claimFor.isNegative() || claimFor.isZero()
                ? DEFAULT_CLAIM : claimFor;
        Date expiresAt = new Date(now.getTime() + hold.toMillis());
        // One token covers the whole batch, and succeed and fail only act when they get that token
        // back.
        String token = UUID.randomUUID().toString();

        // A limit of zero or below still fetches one task.
        List<UUID> due = tasks.findDueIds(kind, now, PageRequest.of(0, Math.max(1, limit)));
        List<QueuedTask> claimed = new ArrayList<>();
        for (UUID id : due) {
            // Если claim изменил не одну строку, задачу захватил кто-то другой — пропускаем.
            int updated = tasks.claim(id, token, now, expiresAt);
            if (updated == 1) {
                // The row is read again by id after the claim update; one gone by then is skipped.
                tasks.findById(id).ifPresent(claimed::add);
            }
        }
        return claimed;
    }

    @Transactional
    public void succeed(UUID id, String claimToken) {
        // An unknown id, or a claim another runner has taken over since, does nothing.
        tasks.findById(id).filter(task -> claimToken.equals(task.getClaimToken())).ifPresent(task -> {
            Date now = new Date();
            task.setStatus(QueuedTaskStatus.DONE.name());
            task.setClaimToken(null);
            task.setClaimExpiresAt(null);
            task.setFinishedAt(now);
            task.setUpdatedAt(now);
            tasks.save(task);
        });
    }

    // REQUIRES_NEW — неудача фиксируется в отдельной транзакции, даже если внешняя откатится.
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void fail(UUID id, String claimToken, String error) {
        // A claim another runner has taken over since is left to that runner.
        tasks.findById(id).filter(task -> claimToken.equals(task.getClaimToken())).ifPresent(task -> {
            Date now = new Date();
            // Attempts grow only here. With maxAttempts 3, the first two failures reschedule after
            // 30 s and 60 s, and the third makes the task DEAD.
            task.setAttempts(task.getAttempts() + 1);
            task.setLastError(trim(error));
            task.setClaimToken(null);
            task.setClaimExpiresAt(null);
            if (task.getAttempts() >= task.getMaxAttempts()) {
                task.setStatus(QueuedTaskStatus.DEAD.name());
                task.setFinishedAt(now);
                log.warn("Задача легла мёртвой буквой. kind={} id={} попыток={} ошибка={}",
                        task.getKind(), task.getId(), task.getAttempts(), task.getLastError());
            } else {
                task.setStatus(QueuedTaskStatus.PENDING.name());
                // The delay uses the already incremented count, so the first failure waits 30 s.
                task.setNextAttemptAt(new Date(now.getTime() + backoffOf(task.getAttempts())));
            }
            task.setUpdatedAt(now);
            tasks.save(task);
        });
    }

    // 30 с, 60 с, 120 с … но не больше MAX_BACKOFF.
    static long backoffOf(int attempts) {
        // The shift is clamped to 0..10, so attempts 0 or 1 give 30 s and attempts 3 gives 120 s.
        // Attempts 8 gives 3840 s, which the next line caps at 3600 s. The largest product, 30000
        // ms × 1024, stays well inside a long.
        long millis = FIRST_BACKOFF.toMillis() * (1L << Math.min(10, Math.max(0, attempts - 1)));
        return Math.min(millis, MAX_BACKOFF.toMillis());
    }

    @Transactional(readOnly = true)
    public List<QueuedTask> dead(int limit) {
        // Newest updates come first, and the limit is raised to at least one.
        return tasks.findByStatusOrderByUpdatedAtDesc(
                QueuedTaskStatus.DEAD.name(), PageRequest.of(0, Math.max(1, limit)));
    }

    // Вернуть мёртвую задачу обратно в работу: статус PENDING, счётчик попыток обнулён.
    @Transactional
    public boolean revive(UUID id) {
        // Returns false for an unknown id or any task that is not DEAD.
        return tasks.findById(id)
                .filter(task -> QueuedTaskStatus.DEAD.name().equals(task.getStatus()))
                .map(task -> {
                    Date now = new Date();
                    task.setStatus(QueuedTaskStatus.PENDING.name());
                    // The reset gives a full maxAttempts budget again, while lastError keeps the
                    // last failure text.
                    task.setAttempts(0);
                    task.setNextAttemptAt(now);
                    task.setFinishedAt(null);
                    task.setUpdatedAt(now);
                    tasks.save(task);
                    return true;
                })
                .orElse(false);
    }

    // Длинный трейс обрезается до 2000 символов.
    private static String trim(String error) {
        if (error == null) return null;
        // For example, a 5000-character trace keeps only its first 2000 characters.
        return error.length() <= 2000 ? error : error.substring(0, 2000);
    }
}
