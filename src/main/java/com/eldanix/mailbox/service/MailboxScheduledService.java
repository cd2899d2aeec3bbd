/*
 * Lists and cancels an account's scheduled outgoing letters, which are delivery-queue tasks in
 * PENDING state whose next attempt lies in the future. list reads only task headers and loads a
 * payload just for the tasks it keeps, taking subject and recipient from that payload. cancel
 * performs one conditional delete and treats zero affected rows as not found.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxMessageViews;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.model.EmailDeliveryStatus;
import com.eldanix.model.EmailDeliveryTaskHeader;
import com.eldanix.repository.EmailDeliveryTaskRepository;
import com.eldanix.service.EmailDeliveryQueueService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Список и отмена отложенных писем ящика: заданий очереди доставки в состоянии
 * PENDING, у которых момент отправки ещё впереди.
 */
@Service
@Profile("server")
public class MailboxScheduledService {

    private final MailboxAccountService accountService;
    private final EmailDeliveryTaskRepository tasks;
    private final EmailDeliveryQueueService queue;

    public MailboxScheduledService(MailboxAccountService accountService, EmailDeliveryTaskRepository tasks,
                                   EmailDeliveryQueueService queue) {
        this.accountService = accountService;
        this.tasks = tasks;
        this.queue = queue;
    }

    @Transactional(readOnly = true)
    public List<MailboxMessageViews.ScheduledLetter> list(UUID userId, UUID accountId) {
        // Uses require rather than requireConnected; neither method here makes a connector call.
        MailboxAccount account = accountService.require(userId, accountId);
        Date now = new Date();
        List<MailboxMessageViews.ScheduledLetter> result = new ArrayList<>();
        // Берём только заголовки заданий в состоянии PENDING; payload читается лишь
        // для отобранных.
        for (EmailDeliveryTaskHeader task : tasks.findHeadersByAccountAndStatus(
                account.getId(), EmailDeliveryStatus.PENDING)) {
            // A PENDING task with no next attempt time, or one that is already due, is skipped and
            // not shown as scheduled.
            if (task.nextAttemptAt() != null && task.nextAttemptAt().after(now)) {
                Map<String, String> payload = queue.payload(task);
                result.add(new MailboxMessageViews.ScheduledLetter(task.id(),
                        payload.getOrDefault("subject", ""),
                        payload.getOrDefault("to", task.recipientEmail()),
                        task.nextAttemptAt().toInstant()));
            }
        }
        return result;
    }

    @Transactional
    public void cancel(UUID userId, UUID accountId, Long taskId) {
        MailboxAccount account = accountService.require(userId, accountId);
        // Одно условное удаление: только задание этого аккаунта в состоянии PENDING.
        // Ноль удалённых строк значит, что такого задания нет.
        int removed = tasks.deleteScheduled(taskId, account.getId(),
                EmailDeliveryStatus.PENDING, new Date());
        // Zero rows covers an unknown id, a task of another account and a task that no longer
        // matches the conditions alike.
        if (removed == 0) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND);
        }
    }
}
