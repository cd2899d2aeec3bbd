package com.eldanix.reminders;

import java.util.List;
import java.util.Map;

/** Sends reminder mail. */
public interface ReminderMailer {

  void send(
      String to,
      String subject,
      String html,
      String text,
      Map<String, String> headers);

  /** Sends with attachments; the default rejects any non-empty list. */
  default void send(
      String to,
      String subject,
      String html,
      String text,
      Map<String, String> headers,
      List<File> files) {
    // A null or empty list falls through to the plain send.
    if (files != null && !files.isEmpty()) {
      throw new UnsupportedOperationException("MAIL_ATTACHMENTS_UNSUPPORTED");
    }
    send(to, subject, html, text, headers);
  }

  /** One attached file. */
  record File(String name, String contentType, byte[] content) {}
}
