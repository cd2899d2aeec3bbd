package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.connector.MailboxSendFailure;
import com.eldanix.model.EmailDeliveryStatus;

import java.time.Duration;
import java.time.Instant;

/**
 * Политика повтора отправки в своём ящике — чистая функция: на вход ошибка, число
 * попыток и две отметки времени, на выходе решение.
 *
 * Постоянный отказ сразу даёт DEAD; временный повторяется по лестнице задержек, пока
 * следующая попытка укладывается в окно от первого отказа.
 */
public final class MailboxDeliveryRetryPolicy {

    /**
     * Задержки повторов по номеру попытки; дальше последней ступени задержка не растёт.
     */
    static final Duration[] DELAYS = {
            Duration.ofMinutes(1),
            Duration.ofMinutes(5),
            Duration.ofMinutes(15),
            Duration.ofMinutes(60)
    };

    /** Окно повторов, отсчитываемое от первого отказа. */
    public static final Duration WINDOW = Duration.ofHours(24);

    /**
     * @param status        итоговое состояние отправки
     * @param nextAttemptAt когда пробовать снова; в DEAD — текущее время
     * @param kind          вид отказа
     * @param reason        закрытый код причины
     * @param reply         ответ сервера (или пусто)
     * @param firstFailedAt остаётся прежним на всех повторах
     */
    public record Decision(
            EmailDeliveryStatus status,
            Instant nextAttemptAt,
            String kind,
            String reason,
            String reply,
            Instant firstFailedAt) {
    }

    private MailboxDeliveryRetryPolicy() {
    }

    /**
     * @param failure       исключение отправки
     * @param attempts      сколько раз уже пробовали, включая эту попытку
     * @param firstFailedAt первый отказ; {@code null} при первой попытке
     * @param now           текущее время
     */
    public static Decision decide(
            RuntimeException failure, int attempts, Instant firstFailedAt, Instant now) {
        // With no earlier failure, this attempt starts the window.
        Instant first = firstFailedAt == null ? now : firstFailedAt;
        String kind;
        String reason;
        String reply = null;
        if (failure instanceof MailboxSendFailure send) {
            kind = send.kind().name();
            reason = send.reason().name();
            reply = send.reply();
        } else if (failure instanceof MailboxException mailbox) {
            kind = MailboxSendFailure.Kind.TEMPORARY.name();
            reason = mailbox.code().name();
        } else {
            // Неизвестное — считаем временным сетевым отказом.
            kind = MailboxSendFailure.Kind.TEMPORARY.name();
            reason = MailboxSendFailure.Reason.NETWORK.name();
        }
        // A permanent failure goes straight to DEAD, whatever the attempt count or the window.
        if (MailboxSendFailure.Kind.PERMANENT.name().equals(kind)) {
            return new Decision(EmailDeliveryStatus.DEAD, now, kind, reason, reply, first);
        }
        // The step is picked by attempt count clamped to 1..4. Attempts 1 waits 1 minute, 0 or
        // below also waits 1, 3 waits 15, and 7 stays at 60.
        Duration delay = DELAYS[Math.min(DELAYS.length, Math.max(1, attempts)) - 1];
        Instant next = now.plus(delay);
        // The window runs from the first failure, not from now. With the first failure at T, now
        // T+23h30m and a 60-minute delay, next lands at T+24h30m, which is past T+24h, so DEAD. A
        // next attempt exactly at T+24h is still FAILED.
        if (next.isAfter(first.plus(WINDOW))) {
            return new Decision(EmailDeliveryStatus.DEAD, now, kind, reason, reply, first);
        }
        return new Decision(EmailDeliveryStatus.FAILED, next, kind, reason, reply, first);
    }
}
