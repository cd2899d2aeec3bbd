package com.eldanix.accountretention;

import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Оркестратор удержания аккаунта: инициация окна экспорта, экспорт по токену,
 * батч-hard-purge и напоминание за 3 дня.
 *
 * <p>{@link #begin} можно вызывать повторно: окно пересоздаётся
 * (те же 30 дней от текущего момента, новый токен/письмо).
 */
@Service
@Profile("server")
public class AccountRetentionService {

    private static final Logger log = LoggerFactory.getLogger(AccountRetentionService.class);

    /** Окно экспорта. */
    static final Duration EXPORT_WINDOW = Duration.ofDays(30);

    private final UserRepository users;
    private final AccountRetentionToken tokens;
    private final AccountRetentionMailer mailer;
    private final AccountRetentionPurgeExecutor purgeExecutor;
    private final AccountRetentionPurgeAudit audit;
    private final AccountRetentionFailureTracker failureTracker;
    private final AccountRetentionFilePurge filePurge;
    private final boolean purgeEnabled;
    private final int batchSize;

    private Clock clock = Clock.systemUTC();

    public AccountRetentionService(UserRepository users,
                                   AccountRetentionToken tokens,
                                   AccountRetentionMailer mailer,
                                   AccountRetentionPurgeExecutor purgeExecutor,
                                   AccountRetentionPurgeAudit audit,
                                   AccountRetentionFailureTracker failureTracker,
                                   AccountRetentionFilePurge filePurge,
                                   @Value("${layers.account-retention.purge-enabled:false}") boolean purgeEnabled,
                                   @Value("${layers.account-retention.batch-size:25}") int batchSize) {
        this.users = users;
        this.tokens = tokens;
        this.mailer = mailer;
        this.purgeExecutor = purgeExecutor;
        this.audit = audit;
        this.failureTracker = failureTracker;
        this.filePurge = filePurge;
        this.purgeEnabled = purgeEnabled;
        // Clamped to 1..100: 0 or negatives become 1, 500 becomes 100, the default 25 stays.
        this.batchSize = Math.max(1, Math.min(batchSize, 100));
    }

    /**
     * Package-private; lets a fixed Clock replace system UTC so window and due checks can be
     * pinned.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Результат инициации: момент окончания экспорта, токен и его ссылка. */
    public record Window(Instant exportUntil, String exportToken, String exportUrl) {}

    /**
     * Инициация self-удаления: фиксирует окно экспорта и шлёт письмо со
     * ссылкой на скачивание. Повторный вызов пересоздаёт окно.
     */
    @Transactional
    public Window begin(UUID userId) {
        // A missing user surfaces as NoSuchElementException from orElseThrow, not as a mail or
        // token error.
        User user = users.findById(userId).orElseThrow();
        Instant now = clock.instant();
        // The window is always 30 days from this call, e.g. begun at 10:00 on day 1, export ends
        // at 10:00 on day 31. A repeat call moves it forward again.
        Instant until = now.plus(EXPORT_WINDOW);
        user.setAccessEndedAt(Date.from(now));
        user.setExportUntil(Date.from(until));
        user.setPurgeDueAt(Date.from(until)); // purge = конец окна экспорта
        user.setPurgedAt(null);
        user.setRetentionReminderSentAt(null); // свежее окно → напоминание снова шлётся
        users.save(user);

        // The token is bound to this exact until, so requireExportable rejects links issued for
        // any earlier window.
        String token = tokens.issue(userId, until);
        // A mail failure is swallowed, so the transaction still commits and the caller still gets
        // the token and URL.
        try {
            mailer.accessEnded(user, until, token);
        } catch (Exception e) {
            // Письмо не должно блокировать удаление: окно и токен уже записаны.
            log.warn("account retention initial mail failed user={} err={}", userId, e.toString());
        }
        return new Window(until, token, mailer.exportUrl(token));
    }

    /**
     * Валидация ссылки экспорта: токен проверен отдельно, дальше —
     * живое состояние (deleted && ещё не purged && before exportUntil).
     * Проверка «exportUntil в токене == в БД» отрезает старые ссылки после
     * повторной инициации. Возвращает user для архивации, иначе бросает
     * IllegalArgumentException.
     */
    public User requireExportable(String token) {
        // The token's own validity is checked first. A missing user then fails with
        // NoSuchElementException rather than IllegalArgumentException.
        var claims = tokens.verify(token, clock.instant());
        User user = users.findById(claims.userId()).orElseThrow();
        // Every condition is evaluated against the same clock as begin, so a link is usable only
        // strictly up to exportUntil.
        if (!user.isDeleted() || user.getPurgedAt() != null
                || user.getExportUntil() == null
                || clock.instant().isAfter(user.getExportUntil().toInstant())
                || !user.getExportUntil().toInstant().equals(claims.exportUntil())) {
            throw new IllegalArgumentException("export window unavailable");
        }
        return user;
    }

    /** Сводка прогона — для логов/операторской диагностики. */
    public record BatchResult(UUID runId, boolean dryRun, int candidates, int purged, int failed) {}

    /**
     * Батч-hard-purge. Один запуск = один runId во всех audit-строках.
     * При выключенном purge работает как сухой прогон: для каждого
     * кандидата пишется только аудит DRY_RUN.
     */
    public BatchResult purgeDueBatch() {
        UUID runId = UUID.randomUUID();
        boolean dryRun = !purgeEnabled;
        Instant now = clock.instant();
        // Due-файлы удаляются только при включённом purge, как и данные в БД.
        if (!dryRun) {
            filePurge.drainDue(now);
        }
        int candidates = 0;
        int purged = 0;
        int failed = 0;
        // Always reads page 0, so one run handles at most batchSize users.
        var due = users.findDueForRetentionPurge(Date.from(now), PageRequest.of(0, batchSize));
        for (User user : due) {
            // Already-purged candidates are counted here but add to neither purged nor failed.
            candidates++;
            if (dryRun) {
                audit.record(runId, user.getId(), true, "DRY_RUN", Map.of(
                        "dueAt", user.getPurgeDueAt()));
                continue;
            }
            if (user.getPurgedAt() != null) {
                // Уже удалён — пропускаем.
                continue;
            }
            // The DB purge runs before any file removal, so a failed DB purge leaves the user's
            // files untouched.
            try {
                AccountPersonalDataEraser.Erased totals = purgeExecutor.purge(user.getId(), now);
                failureTracker.cleared(user.getId());
                // Файлы пользователя удаляются после БД-purge; неудалённые
                // помечаются в аудите как PURGED_FILES_PENDING.
                AccountRetentionFilePurge.DrainResult files =
                        filePurge.drainForUser(user.getId(), now);
                audit.record(runId, user.getId(), false,
                        files.failed() == 0 ? "PURGED" : "PURGED_FILES_PENDING", totals);
                purged++;
            } catch (Exception e) {
                // This also catches failures from drainForUser after a successful DB purge, which
                // are then audited as FAILED. Only the exception's simple class name goes to the
                // audit, not its message.
                failed++;
                failureTracker.failed(user.getId(), now, e);
                audit.record(runId, user.getId(), false, "FAILED", Map.of("type", e.getClass().getSimpleName()));
                log.error("account retention purge failed user={}", user.getId(), e);
            }
        }
        return new BatchResult(runId, dryRun, candidates, purged, failed);
    }

    /** Напоминание за 3 дня до окончания окна экспорта. */
    @Transactional
    public int sendDueReminders() {
        Instant now = clock.instant();
        // Reminder range is now to now+3 days, e.g. now day 28 selects windows ending by day 31.
        Instant to = now.plus(Duration.ofDays(3));
        var due = users.findDueForRetentionReminder(Date.from(now), Date.from(to), PageRequest.of(0, batchSize));
        int sent = 0;
        for (User user : due) {
            Instant until = user.getExportUntil().toInstant();
            // Reissued with the stored exportUntil so the new link passes the token-vs-DB check in
            // requireExportable.
            String token = tokens.issue(user.getId(), until);
            try {
                mailer.reminder(user, until, token);
                // The marker is set only after the mail succeeds; begin clears it so a new window
                // gets a fresh reminder.
                user.setRetentionReminderSentAt(Date.from(now));
                users.save(user);
                sent++;
            } catch (Exception e) {
                // Не ставим маркер: следующий обход подцепит снова.
                log.warn("account retention reminder failed user={} err={}", user.getId(), e.toString());
            }
        }
        return sent;
    }
}
