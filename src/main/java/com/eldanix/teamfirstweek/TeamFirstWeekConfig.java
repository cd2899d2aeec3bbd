/*
 * Wires the first-week mail feature into the server profile when layers.team-first-week.enabled is
 * "true". It builds three beans: a JDBC-backed store, a service, and a scheduled job. The service
 * is given small lambdas that adapt the membership and user repositories, the optional mail queue,
 * and the calendar opt-out checks and links. The job calls the service's tick with the current UTC
 * instant while holding a database lease, so that one node at a time does the sending.
 */
package com.eldanix.teamfirstweek;

import com.eldanix.calendar.CalendarMailOptOuts;
import com.eldanix.cluster.DbLeaseService;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.EmailNotificationService;

import java.time.Clock;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.team-first-week.enabled", havingValue = "true")
public class TeamFirstWeekConfig {
  private static final Logger log = LoggerFactory.getLogger(TeamFirstWeekConfig.class);

  @Bean
  TeamFirstWeekStore teamFirstWeekStore(JdbcTemplate jdbc) { return new TeamFirstWeekStore(jdbc); }

  @Bean
  TeamFirstWeekService teamFirstWeekService(
      TeamFirstWeekStore store,
      UserWorkspaceMembershipRepository memberships,
      UserRepository users,
      ObjectProvider<EmailNotificationService> email,
      CalendarMailOptOuts optOuts,
      FrontendEnvConfigService frontend) {
    // The base URL is read once, when the bean is created. It is used for the opt-out links and is
    // also passed to the service as its last argument.
    var base = frontend.getFrontendAppBaseUrl();
    // Lambdas in order: the role check is true only for a non-deleted membership whose role type
    // equals "mO"; the member count includes only non-deleted memberships; the owner lookup is
    // empty for deleted or access-disabled users; sending hands each letter field to the queue;
    // opt-out checks and links use the TEAM_FIRST_WEEK scope.
    return new TeamFirstWeekService(
        store,
        (userId, workspaceId) -> memberships.findFirstByUserIdAndWorkspaceId(userId, workspaceId)
            .filter(membership -> !membership.isDeleted())
            .map(membership -> membership.getRoleType())
            .filter("mO"::equals).isPresent(),
        memberships::countByWorkspaceIdAndDeletedFalse,
        userId -> users.findById(userId).filter(user -> !user.isDeletedOrAccessDisabled()).map(
            user -> new TeamFirstWeekService.Owner(user.getEmail(), user.getLang(), user.isConfirmed())),
        (to, letter, clientId) -> {
          // getIfAvailable returns null when no EmailNotificationService bean exists. In that case
          // the letter is dropped without any error.
          var queue = email.getIfAvailable();
          if (queue != null) queue.enqueueLetter(to, letter.subject(), letter.html(), letter.text(),
              letter.fromName(), letter.replyTo(), letter.unsubscribeUrl(), clientId);
        },
        address -> optOuts.optedOut(address, CalendarMailOptOuts.Scope.TEAM_FIRST_WEEK),
        (address, lang) -> optOuts.link(base, address, CalendarMailOptOuts.Scope.TEAM_FIRST_WEEK)
            + "&l=" + ReminderTexts.lang(lang),
        base);
  }

  @Bean
  TeamFirstWeekJob teamFirstWeekJob(TeamFirstWeekService service, DbLeaseService leases) {
    return new TeamFirstWeekJob(service, leases);
  }

  public static final class TeamFirstWeekJob {
    private final TeamFirstWeekService service;
    private final DbLeaseService leases;
    TeamFirstWeekJob(TeamFirstWeekService service, DbLeaseService leases) {
      this.service = service;
      this.leases = leases;
    }
    // Only the node holding the lease sends the mails.
    @Scheduled(initialDelayString = "PT3M", fixedDelayString = "PT30M")
    public void run() {
      // The lease lasts 25 minutes, shorter than the 30-minute gap between runs. A lease left
      // behind by a node that died should therefore have expired before the next run on any node.
      var lease = leases.tryAcquire("team-first-week-mail", Duration.ofMinutes(25));
      // Another node holds the lease, so this run does nothing.
      if (lease.isEmpty()) return;
      try {
        int sent = service.tick(Clock.systemUTC().instant());
        if (sent > 0) log.info("team first week mail sent={}", sent);
      } catch (RuntimeException e) {
        // Only e.toString() is logged, so the stack trace is lost.
        log.warn("team first week mail failed: {}", e.toString());
      } finally {
        // The lease is released even after a failure, so the next run on any node does not wait
        // out the 25 minutes.
        leases.release(lease.get());
      }
    }
  }
}
