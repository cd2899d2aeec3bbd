package com.eldanix.reminders;

import com.eldanix.service.EmailNotificationService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The {@link ReminderMailer}: puts each letter into the e-mail queue of {@link EmailNotificationService}
 * (a no-op on the desktop profile). The From name, Reply-To and List-Unsubscribe headers become the
 * queue's fromName, replyTo and unsubscribe fields.
 */
@Component
public class QueuedReminderMailer implements ReminderMailer {

  private final EmailNotificationService email;

  public QueuedReminderMailer(EmailNotificationService email) {
    this.email = email;
  }

  @Override
  public void send(String to, String subject, String html, String text, Map<String, String> headers) {
    send(to, subject, html, text, headers, null);
  }

  @Override
  public void send(String to, String subject, String html, String text, Map<String, String> headers,
                   List<File> files) {
    ReminderTexts.Letter letter = new ReminderTexts.Letter(subject, html, text, headers == null ? Map.of() : headers);
    email.enqueueLetter(to, subject, html, text, letter.fromName(), letter.replyTo(), letter.unsubscribeUrl(),
        null, files == null || files.isEmpty() ? null : files);
  }
}
