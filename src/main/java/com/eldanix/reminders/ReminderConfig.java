/*
 * Wires the reminder feature when the server profile is active and the reminders property is true.
 * The pieces are a JDBC-backed store, crypto built from the assistant secret crypto and the
 * mailbox master key, and a Telegram bot built from properties. The reminder service is assembled
 * from these plus optional analytics, brand and template catalog beans. A scheduled job then
 * drives the service's tick() every five minutes.
 */
package com.eldanix.reminders;

import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.guesttemplates.GuestTemplateCatalog;
import com.eldanix.mailbox.security.MailboxMasterKeySource;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.ProductAnalyticsService;

import java.time.Clock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.reminders.enabled", havingValue = "true")
public class ReminderConfig {

  @Bean
  ReminderStore reminderStore(JdbcTemplate jdbc) {
    return new ReminderStore(jdbc);
  }

  @Bean
  ReminderCrypto reminderCrypto(AssistantSecretCrypto crypto,
                                MailboxMasterKeySource keys,
                                @Value("${layers.reminders.hash-secret:}") String hashSecret) {
    // keys::key is passed as a supplier, so the node key is read only when needed. A blank hash
    // secret makes ReminderCrypto derive its hash key from that node key.
    return new ReminderCrypto(crypto, hashSecret, keys::key);
  }

  @Bean
  TelegramBot telegramBot(@Value("${layers.reminders.telegram.bot-token:}") String token,
                          @Value("${layers.reminders.telegram.bot-username:}") String username,
                          @Value("${layers.reminders.telegram.webhook-secret:}") String webhookSecret,
                          @Value("${layers.reminders.telegram.api-base:https://api.telegram.org}") String apiBase) {
    return new TelegramBot(token, username, webhookSecret, apiBase, null);
  }

  @Bean
  ReminderService reminderService(ReminderStore store,
                                  ReminderCrypto crypto,
                                  ReminderMailer mailer,
                                  TelegramBot telegram,
                                  ObjectProvider<ProductAnalyticsService> analytics,
                                  ObjectProvider<SendLinkMail.Brand> brand,
                                  ObjectProvider<GuestTemplateCatalog> catalog,
                                  @Value("${layers.reminders.public-base-url:${layers.guest-templates.public-base-url:${layers.public-url:http://localhost:3000}}}") String publicBaseUrl,
                                  @Value("${layers.reminders.send-at-utc-hour:8}") int sendHourUtc) {
    ReminderService service = new ReminderService(store, crypto, mailer,
        analytics, Clock.systemUTC(), publicBaseUrl, sendHourUtc);
    service.setTelegram(telegram);
    // getIfAvailable returns null when no brand bean exists, and that null is passed on to the
    // service.
    service.setBrand(brand.getIfAvailable());
    GuestTemplateCatalog c = catalog.getIfAvailable();
    // Without a catalog no title lookup is set; with one, a slug maps to the matching template's
    // title, or to empty when none is found.
    if (c != null) {
      service.setCatalogTitles(slug -> c.find(slug).map(GuestTemplateCatalog.Template::title));
    }
    return service;
  }

  @Bean
  @Lazy(false)
  ReminderJob reminderJob(ReminderService service) {
    return new ReminderJob(service);
  }

  /** Runs the reminder tick every five minutes, starting two minutes after boot. */
  public static class ReminderJob {
    private static final Logger log = LoggerFactory.getLogger(ReminderJob.class);

    private final ReminderService service;

    public ReminderJob(ReminderService service) {
      this.service = service;
    }

    /**
     * Fixed delay: each run starts five minutes after the previous one ends, so ticks never
     * overlap.
     */
    @Scheduled(initialDelayString = "PT2M", fixedDelayString = "PT5M")
    public void run() {
      try {
        ReminderService.TickResult r = service.tick();
        // Logs only when the four counts sum to more than zero, so idle ticks stay silent.
        if (r.sent() + r.missed() + r.failed() + r.purged() > 0) {
          log.info("public reminders sent={} missed={} failed={} purged={}",
              r.sent(), r.missed(), r.failed(), r.purged());
        }
      } catch (RuntimeException e) {
        // Only the exception's string form is logged, with no stack trace. The failure is
        // swallowed, and the next run follows the normal delay.
        log.warn("public reminders tick failed: {}", e.toString());
      }
    }
  }
}
