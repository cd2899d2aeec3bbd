package com.eldanix.loop;

import com.eldanix.guestdraft.GuestDraftService;
import com.eldanix.guesthandoff.GuestFileHandoffService;
import com.eldanix.guesttemplates.GuestTemplateCatalog;
import com.eldanix.reminders.ReminderCrypto;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.reminders.ReminderService;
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

/**
 * Wires the send-the-file-back loop and its retention sweep. It only comes up when both
 * `layers.loop.enabled` and `layers.reminders.enabled` are true.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = {"layers.loop.enabled", "layers.reminders.enabled"}, havingValue = "true")
public class LoopConfig {

  // Builds the JDBC-backed store that holds loop contacts.
  @Bean
  LoopStore loopStore(JdbcTemplate jdbc) {
    return new LoopStore(jdbc);
  }

  // Both base URLs fall back through the reminders, guest-templates and public URL settings before
  // localhost. The handoff ceiling defaults to 20,971,520 bytes (20 MiB), the same as
  // LoopFiles.HANDOFF_MAX.
  @Bean
  LoopFiles loopFiles(
      GuestTemplateCatalog catalog,
      ObjectProvider<GuestDraftService> drafts,
      @Value("${layers.loop.files-base-url:https://loop-files.example}") String filesBaseUrl,
      @Value("${layers.reminders.public-base-url:${layers.guest-templates.public-base-url:${layers.public-url:http://localhost:3000}}}") String apiBaseUrl,
      @Value("${layers.guest-handoff.max-bytes:20971520}") long handoffMax) {
    // The guest-draft backend is optional; when it is absent, draft references resolve to nothing.
    return new LoopFiles(catalog, drafts::getIfAvailable, LoopFiles.http(), filesBaseUrl, apiBaseUrl, handoffMax);
  }

  @Bean
  LoopService loopService(
      LoopStore store,
      ReminderCrypto crypto,
      ReminderMailer mailer,
      ReminderService reminders,
      LoopFiles files,
      ObjectProvider<ProductAnalyticsService> analytics,
      ObjectProvider<GuestFileHandoffService> handoffs,
      @Value("${layers.reminders.public-base-url:${layers.guest-templates.public-base-url:${layers.public-url:http://localhost:3000}}}") String publicBaseUrl) {
    // Parks the file in the handoff store and hands back only its code; null when the handoff
    // service is absent.
    LoopService.Handoff handoff = (name, bytes, from, template) -> {
      // The handoff service is looked up on every call, so its absence only yields a null code and
      // never fails wiring.
      var svc = handoffs.getIfAvailable();
      return svc == null ? null : svc.issue(name, bytes, from, template).code();
    };
    // publicBaseUrl uses the same fallback chain as the files bean's apiBaseUrl. Time comes from a
    // UTC clock.
    return new LoopService(
        store, crypto, mailer, reminders, files, analytics, Clock.systemUTC(), publicBaseUrl, handoff);
  }

  /** Created eagerly so the scheduled sweep exists even when beans are lazily initialized. */
  @Bean
  @Lazy(false)
  LoopSweeper loopSweeper(LoopService service) {
    return new LoopSweeper(service);
  }

  public static class LoopSweeper {
    private static final Logger log = LoggerFactory.getLogger(LoopSweeper.class);

    private final LoopService service;

    public LoopSweeper(LoopService service) {
      this.service = service;
    }

    /**
     * The first pass runs five minutes after startup. Later passes start one hour after the
     * previous one ends, so passes never overlap.
     */
    @Scheduled(
        initialDelayString = "PT5M",
        fixedDelayString = "PT1H")
    public void sweep() {
      try {
        // n is the number of contacts purged; a pass that purges none logs nothing.
        int n = service.sweep();
        if (n > 0) log.info("loop contacts purged={}", n);
      } catch (RuntimeException e) {
        // A failed pass is only logged; the next one runs an hour later.
        log.warn("loop contacts sweep failed: {}", e.toString());
      }
    }
  }
}
