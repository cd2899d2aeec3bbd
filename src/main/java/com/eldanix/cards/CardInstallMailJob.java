package com.eldanix.cards;

import com.eldanix.auth.handoff.AppInstallNudgeService;
import com.eldanix.auth.handoff.AppInstallNudgeStore;
import com.eldanix.cluster.DbLeaseService;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The outreach runner ({@link CardInstallMailService} decides; this only feeds it). Each tick walks the
 * nudge store's mail candidates and lets the service apply the cadence and dedup gates, so all the rules
 * live in one place.
 *
 * <p>Only active with the cards flag on; a DB lease on {@code cards-install-mail} keeps it to one node.
 */
@Component
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class CardInstallMailJob {

  private static final Logger log = LoggerFactory.getLogger(CardInstallMailJob.class);

  private static final int BATCH = 200;

  private final CardInstallMailService mail;
  private final ObjectProvider<AppInstallNudgeService> nudges;
  private final ObjectProvider<AppInstallNudgeStore> rows;
  private final UserRepository users;
  private final DbLeaseService leases;
  private final FrontendEnvConfigService frontend;
  private final Clock clock = Clock.systemUTC();

  public CardInstallMailJob(CardInstallMailService mail, ObjectProvider<AppInstallNudgeService> nudges,
      ObjectProvider<AppInstallNudgeStore> rows, UserRepository users, DbLeaseService leases,
      FrontendEnvConfigService frontend) {
    this.mail = mail;
    this.nudges = nudges;
    this.rows = rows;
    this.users = users;
    this.leases = leases;
    this.frontend = frontend;
  }

  /**
   * Defaults: first run 2 minutes after startup, then 30 minutes from the end of one tick to the
   * start of the next.
   */
  @Scheduled(initialDelayString = "${layers.cards.install-mail.initial-delay-ms:120000}",
      fixedDelayString = "${layers.cards.install-mail.delay-ms:1800000}")
  public void tick() {
    AppInstallNudgeService service = nudges.getIfAvailable();
    AppInstallNudgeStore store = rows.getIfAvailable();
    // Without either nudge bean the tick is a no-op and takes no lease.
    if (service == null || store == null) return;
    Optional<DbLeaseService.Lease> lease =
        leases.tryAcquire("cards-install-mail", Duration.ofMinutes(10));
    if (lease.isEmpty()) return; // another node holds the lease
    int sent = 0;
    try {
      // One timestamp for the whole tick, so the candidate cutoff and every decision share it.
      Instant now = clock.instant();
      // Fetched once per tick; a blank base makes every sendDue return false.
      String base = frontend.getFrontendAppBaseUrl();
      String appName = appName();
      // At most BATCH (200) candidates per tick, using a cutoff one day before now.
      for (UUID userId : store.mailCandidates(now.minus(Duration.ofDays(1)), BATCH)) {
        try {
          AppInstallNudgeService.State state = service.state(userId);
          // Installed or declined users are skipped before the user lookup.
          if (state.mobileInstalled() || state.declined()) continue;
          Optional<User> user = users.findById(userId);
          if (user.isEmpty() || user.get().isDeletedOrAccessDisabled()) continue;
          // Counts only mails actually spooled, not the deliberate no-ops.
          if (mail.sendDue(user.get(), state.firstPromptAt(), base, appName)) sent++;
        } catch (RuntimeException one) {
          // One bad row never sinks the tick.
          log.warn("install mail skipped user={} err={}", userId, one.toString());
        }
      }
    } finally {
      // Released even when the loop throws; get() is safe because an empty lease returned earlier.
      leases.release(lease.get());
      if (sent > 0) log.info("cards install mail sent={}", sent);
    }
  }

  /** The {@code appName} admin setting: instance-configurable, "Layers" until someone sets it. */
  private String appName() {
    try {
      Object value = frontend.getAdminConfig().get("appName");
      // Non-string or blank values fall back; a set name is trimmed.
      return value instanceof String name && !name.isBlank() ? name.trim() : "Layers";
    } catch (RuntimeException e) {
      return "Layers";
    }
  }
}
