package com.eldanix.mailbox.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mobilepush.MobilePushService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * «Отложить»: письмо прячется до назначенного времени и возвращается во входящие само.
 *
 * <p>Отложка пишет {@code snoozedUntil}, возврат проставляет отметку возврата. Ответ в цепочке
 * снимает отложку со всей цепочки.</p>
 */
@Service
@Profile("server")
public class MailboxSnoozeService {

    /** Раньше минуты — не отложка, а сбой часов/поля. */
    static final Duration MIN_AHEAD = Duration.ofMinutes(1);
    /** Дальше года — скорее ошибка ввода, чем осмысленное «вспомнить». */
    static final Duration MAX_AHEAD = Duration.ofDays(366);
    /** Потолок разового пакета. */
    static final int MAX_MESSAGES = 500;
    /** Потолок пакета возврата с push за один тик. */
    static final int PUSH_BATCH = 200;
    /** Сколько последних id цепочки берём в запрос. */
    static final int MAX_THREAD_IDS = 50;

    private static final Logger log = LoggerFactory.getLogger(MailboxSnoozeService.class);
    private static final ObjectMapper JSON =
            new ObjectMapper();

    private final MailboxMessageRepository messages;
    @Autowired(required = false)
    private Clock clock;
    @Autowired(required = false)
    private MobilePushService mobilePush;

    public MailboxSnoozeService(MailboxMessageRepository messages) {
        this.messages = messages;
    }

    public record Result(int applied, List<UUID> skipped, Instant until) {
    }

    /**
     * @param until {@code null} — снять отложку сразу
     */
    @Transactional
    public Result snooze(UUID scope, UUID accountId, List<UUID> messageIds, Instant until) {
        // Size is checked before duplicates are removed, so 501 ids fail even when they are all
        // the same.
        if (messageIds == null || messageIds.isEmpty() || messageIds.size() > MAX_MESSAGES) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        Instant now = now();
        // The accepted window is from now + 1 minute (inclusive) to now + 366 days (inclusive).
        if (until != null
                && (until.isBefore(now.plus(MIN_AHEAD)) || until.isAfter(now.plus(MAX_AHEAD)))) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        int applied = 0;
        List<UUID> skipped = new ArrayList<>();
        // All messages changed in one call get the same updatedAt.
        Date stamp = Date.from(now);
        // дубликаты id в пакете обрабатываются один раз
        for (UUID id : new LinkedHashSet<>(messageIds)) {
            Optional<MailboxMessage> found = id == null ? Optional.empty() : messages.findByIdAndUserId(id, scope);
            // A message in another account of the same user is skipped, not applied.
            if (found.isEmpty() || !accountId.equals(found.get().getAccountId())) {
                skipped.add(id);
                continue;
            }
            MailboxMessage local = found.get();
            // Unsnoozing a message that was never snoozed counts neither as applied nor as
            // skipped.
            if (until == null) {
                // снятие отложки; письмо без отложки пропускается
                if (local.getSnoozedUntil() == null && local.getSnoozeResurfacedAt() == null) {
                    continue;
                }
                local.setSnoozedUntil(null);
                local.setSnoozeResurfacedAt(null);
            } else {
                // отложить можно только письмо из входящих
                if (!inInbox(local)) {
                    skipped.add(id);
                    continue;
                }
                local.setSnoozedUntil(Date.from(until));
                // новая отложка сбрасывает отметку о прошлом возврате
                local.setSnoozeResurfacedAt(null);
            }
            local.setUpdatedAt(stamp);
            messages.save(local);
            applied++;
        }
        return new Result(applied, Collections.unmodifiableList(skipped), until);
    }

    /**
     * Возвращает во входящие всё, у чего срок отложки прошёл. Push о возвращённых письмах уходит
     * после коммита.
     */
    @Transactional
    public int resurfaceDue() {
        Date now = Date.from(now());
        List<MailboxMessage> due = messages.findSnoozeDue(now, PageRequest.of(0, PUSH_BATCH));
        List<MailboxMessage> returned = new ArrayList<>(due.size());
        for (MailboxMessage message : due) {
            // на каждое письмо — свой UPDATE; считаем только реально возвращённые
            if (messages.resurfaceOne(message.getId(), now) == 1) {
                returned.add(message);
            }
        }
        // Полная страница могла быть обрезкой большего бэклога — остаток возвращаем одним запросом,
        // без push.
        int rest = due.size() < PUSH_BATCH ? 0 : messages.resurfaceDue(now);
        if (!returned.isEmpty() && mobilePush != null) {
            // The push waits for commit so that a rolled-back return sends nothing. Without a
            // MobilePushService bean, no push is sent.
            afterCommit(() -> pushReturned(returned));
        }
        return returned.size() + rest;
    }

    /**
     * Сбрасывает отложку со всей цепочки пришедшего письма.
     */
    @Transactional
    public int resurfaceThread(MailboxMessage fresh) {
        if (fresh == null || fresh.getAccountId() == null) return 0;
        List<String> ids = MailboxSyncService.threadIds(fresh);
        if (ids.isEmpty()) return 0;
        // в запрос идут только последние id цепочки
        if (ids.size() > MAX_THREAD_IDS) {
            // Keeps the tail of the list, e.g. 80 ids give indices 30..79.
            ids = ids.subList(ids.size() - MAX_THREAD_IDS, ids.size());
        }
        return messages.resurfaceThread(fresh.getAccountId(), ids, Date.from(now()));
    }

    private void pushReturned(List<MailboxMessage> returned) {
        for (MailboxMessage message : returned) {
            // Each push failure is logged on its own and does not stop the remaining pushes.
            try {
                mobilePush.pushMailboxSnoozeReturned(
                        message.getUserId(), message.getAccountId(), message.getId(),
                        senderLabel(message.getSenderJson()), message.getSubject());
            } catch (Exception failure) {
                log.warn("Push о напоминании письма не ушёл. messageId={} errorType={}",
                        message.getId(), failure.getClass().getSimpleName());
            }
        }
    }

    /**
     * Подпись отправителя для push: имя, а если его нет — адрес.
     */
    public static String senderLabel(String senderJson) {
        if (senderJson == null || senderJson.isBlank()) return null;
        try {
            JsonNode first = JSON.readTree(senderJson);
            if (first.isArray()) first = first.path(0);
            String name = first.path("name").asText("").trim();
            if (!name.isEmpty()) return name;
            String email = first.path("email").asText("").trim();
            return email.isEmpty() ? null : email;
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static void afterCommit(Runnable action) {
        // Without active transaction synchronization, the action runs immediately.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            action.run();
            return;
        }
        TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        action.run();
                    }
                });
    }

    /** Письмо без роли папки считается входящим. */
    private static boolean inInbox(MailboxMessage message) {
        return message.getFolderRole() == null
                || message.getFolderRole() == MailboxFolderRole.INBOX;
    }

    /** Часы можно подменить бином {@link Clock}. */
    private Instant now() {
        return clock == null ? Instant.now() : clock.instant();
    }
}
