/*
 * Builds the access-ended notice and the reminder email for a retained account, each with a link
 * to the public export download, and queues them through the email notification service. Text
 * follows the user's language, with English for anything other than ru and es.
 */
package com.eldanix.accountretention;

import com.eldanix.model.User;
import com.eldanix.service.EmailNotificationService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("server")
public class AccountRetentionMailer {

  /**
   * The provider resolves the email service when a message is sent rather than at construction.
   */
  private final ObjectProvider<EmailNotificationService> mail;
  private final String publicBase;

  public AccountRetentionMailer(ObjectProvider<EmailNotificationService> mail,
      @Value("${layers.public-url:http://localhost:3000}") String publicBase) {
    this.mail = mail;
    this.publicBase = publicBase.replaceAll("/+$", "");
  }

  public String exportUrl(String rawToken) {
    // The token is URL-encoded so characters such as + or / survive as a query value.
    return publicBase + "/v1/public/account-retention/export.zip?token="
        + URLEncoder.encode(rawToken, StandardCharsets.UTF_8);
  }

  public void accessEnded(User user, Instant until, String rawToken) {
    send(user, until, rawToken, false);
  }

  public void reminder(User user, Instant until, String rawToken) {
    send(user, until, rawToken, true);
  }

  private void send(User user, Instant until, String rawToken, boolean reminder) {
    // Users with no usable address are skipped without error.
    if (user == null || user.getEmail() == null || user.getEmail().isBlank()) return;
    String lang = user.getLang() == null ? "en" : user.getLang().toLowerCase(Locale.ROOT);
    // The date uses the server's default time zone, so an instant near midnight may show a
    // different day than in the user's zone.
    String date = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        .withZone(ZoneId.systemDefault()).format(until);
    String link = exportUrl(rawToken);
    String title;
    String text;
    if ("ru".equals(lang)) {
      title = reminder ? "Данные будут удалены через 3 дня" : "Доступ закрыт — выгрузите данные";
      text = (reminder ? "Через 3 дня личные данные будут окончательно удалены. " : "Доступ к учётной записи закрыт. ")
          + "Выгрузка доступна до " + date + ": " + link;
    } else if ("es".equals(lang)) {
      title = reminder ? "Tus datos se eliminarán en 3 días" : "Acceso cerrado: exporta tus datos";
      text = (reminder ? "Los datos personales se eliminarán definitivamente en 3 días. " : "El acceso a la cuenta está cerrado. ")
          + "La exportación está disponible hasta " + date + ": " + link;
    } else {
      title = reminder ? "Your data will be deleted in 3 days" : "Access closed — export your data";
      text = (reminder ? "Your personal data will be permanently deleted in 3 days. " : "Access to the account is closed. ")
          + "Export is available until " + date + ": " + link;
    }
    // The last argument joins the user id with the reminder flag, so the notice and the reminder
    // for one user carry different keys.
    mail.getObject().enqueueNotificationEmail(user.getEmail(), title, text,
        "account-retention:" + user.getId() + ":" + reminder);
  }
}
