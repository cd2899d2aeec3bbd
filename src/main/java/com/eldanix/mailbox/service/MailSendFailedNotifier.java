/*
 * Turns a failed outgoing-mail task into an in-app notification for the owner of the mailbox
 * account that sent it. notifyFailed resolves the owner through the account and looks up the
 * user's active workspace to build a link. It reads the subject and recipient from the task
 * payload. It then passes a request keyed by a name-based UUID of the task id to
 * addNotificationOnceAndFlush. Tasks without an account id and accounts that no longer exist end
 * without a notification. Runtime failures are logged rather than thrown to the caller.
 */
package com.eldanix.mailbox.service;

import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.NotificationType;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.EmailDeliveryQueueService;
import com.eldanix.service.NotificationService;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Оповещает владельца ящика о неудавшейся отправке письма.
 *
 * <p>Дедупликация — по id задачи: на одну задачу создаётся одно уведомление.
 */
@Service
@Profile("server")
public class MailSendFailedNotifier {
  private static final Logger log = LoggerFactory.getLogger(MailSendFailedNotifier.class);

  private final MailboxAccountRepository accounts;
  private final UserRepository users;
  private final EmailDeliveryQueueService queue;
  private final NotificationService notifications;

  public MailSendFailedNotifier(MailboxAccountRepository accounts,
                                UserRepository users,
                                EmailDeliveryQueueService queue,
                                NotificationService notifications) {
    this.accounts = accounts;
    this.users = users;
    this.queue = queue;
    this.notifications = notifications;
  }

  public void notifyFailed(EmailDeliveryTask task) {
    // A task without a mailbox account id has no owner to notify and is ignored.
    if (task == null || task.getMailboxAccountId() == null) {
      return;
    }
    try {
      final UUID userId = accounts.findById(task.getMailboxAccountId())
          .map(MailboxAccount::getUserId)
          .orElse(null);
      // An account that no longer exists yields no user id, and the method returns quietly.
      if (userId == null) {
        return;
      }
      // Активное рабочее пространство пользователя; без него уведомление идёт без ссылки.
      final UUID workspaceId = users.findById(userId).map(User::getActiveWorkspaceId)
          .filter(id -> id != null && !id.isBlank())
          .map(MailSendFailedNotifier::uuidOrNull)
          .orElse(null);

      // Missing payload keys become empty strings, so the params map never holds a null subject or
      // recipient.
      final Map<String, String> payload = queue.payload(task);
      // LinkedHashMap keeps the order subject, to, taskId, accountId.
      final Map<String, String> params = new LinkedHashMap<>();
      params.put("subject", payload.getOrDefault("subject", ""));
      params.put("to", payload.getOrDefault("to", ""));
      // String.valueOf turns a null task id into the text "null" instead of throwing.
      params.put("taskId", String.valueOf(task.getId()));
      params.put("accountId", task.getMailboxAccountId().toString());

      // For example, workspace W gives "/W/mail?outbox=1". Without a workspace, the notification
      // carries no link.
      final String link = workspaceId == null ? null : "/" + workspaceId + "/mail?outbox=1";
      // The user is both the actor and the recipient. The description key is the type name plus
      // "_DESC". The object id derived from the task id makes every failure of the same task map
      // to the same key.
      notifications.addNotificationOnceAndFlush(new NotificationCreateRequest(
          userId,
          userId,
          workspaceId,
          NotificationType.MAIL_SEND_FAILED,
          NotificationType.MAIL_SEND_FAILED.name(),
          NotificationType.MAIL_SEND_FAILED.name() + "_DESC",
          link,
          objectId(task.getId()),
          payload.getOrDefault("subject", ""),
          false,
          params));
    } catch (RuntimeException e) {
      // Only the exception's class name is logged, not its message or stack trace.
      log.warn("mailbox: send-failed notification not created: {}", e.getClass().getSimpleName());
    }
  }

  private static UUID uuidOrNull(String value) {
    try {
      // A stored workspace id that is not a UUID maps to null, so the notification is sent without
      // a workspace or link instead of failing.
      return UUID.fromString(value.trim());
    } catch (IllegalArgumentException notAUuid) {
      return null;
    }
  }

  /** Стабильный UUID задачи очереди — ключ дедупликации уведомлений. */
  static UUID objectId(Long taskId) {
    // nameUUIDFromBytes builds an MD5-based version 3 UUID, so the same task id always yields the
    // same UUID. A null id hashes "mail-outbox:null".
    return UUID.nameUUIDFromBytes(("mail-outbox:" + taskId).getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }
}
