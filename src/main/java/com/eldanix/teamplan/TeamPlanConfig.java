/*
 * Wires the team plan beans and the periodic trial job for the server profile. The store is shared
 * by the webhook handler, the already-paid check and TeamTrial. Stripe checkout, the webhook,
 * mail, users and brand are read through ObjectProvider, so the context starts even when those
 * beans are absent. TeamTrial gets small lambdas for owner lookup, queuing letters and checking
 * workspace billing; each returns empty or false, or does nothing, when its dependency is missing.
 * TeamTrialJob calls TeamTrial.tick on a fixed delay and logs the counts it returns.
 */
package com.eldanix.teamplan;

import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.sendlink.plan.StripeCheckout;
import com.eldanix.sendlink.plan.StripeWebhook;
import com.eldanix.service.EmailNotificationService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Beans of the team plan: store, checkout, Stripe webhook handler and the trial job.
 * Active only when both {@code layers.team-plan.enabled} and {@code layers.send-plan.enabled} are true.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = {"layers.team-plan.enabled", "layers.send-plan.enabled"}, havingValue = "true")
public class TeamPlanConfig {

    // Static, so the nested TeamTrialJob also logs through it.
    private static final Logger log = LoggerFactory.getLogger(TeamPlanConfig.class);

    @Bean
    TeamPlanStore teamPlanStore(JdbcTemplate jdbc) {
        // Wraps the same JdbcTemplate that the otherPayment check below queries directly.
        return new TeamPlanStore(jdbc);
    }

    /**
     * Stripe is optional: without a {@link StripeCheckout} bean the checkout reports itself disabled.
     */
    @Bean
    TeamPlanCheckout teamPlanCheckout(ObjectProvider<StripeCheckout> stripe,
                                      @Value("${layers.team-plan.stripe.price-month:}") String priceMonth,
                                      @Value("${layers.team-plan.stripe.price-month-ph:}")
                                      String priceMonthPh) {
        // getIfAvailable gives null without a StripeCheckout bean; the checkout then reports
        // itself disabled, and create throws 503.
        return new TeamPlanCheckout(
                stripe.getIfAvailable(),
                priceMonth,
                priceMonthPh
        );
    }

    @Bean
    TeamPlanStripe teamPlanStripe(TeamPlanStore store, ObjectProvider<StripeWebhook> webhook) {
        // The handler is created and returned whether or not a webhook exists, so beans that
        // depend on it are still built.
        TeamPlanStripe handler = new TeamPlanStripe(store);
        StripeWebhook hook = webhook.getIfAvailable();
        if (hook != null) {
            // Plus events go to this handler; a workspace with a live subscription counts as already paid.
            hook.setOtherProduct(handler);
            // The check reads the current time on each call. A workspace with no stored
            // subscription, or one that is not live now, counts as not paid.
            hook.setAlreadyPaid(
                    TeamPlan.PRODUCT,
                    ws -> store.subscription(ws)
                            .map(s -> s.liveAt(Instant.now())).orElse(false)
            );
        } else {
            // Without a webhook the handler is not registered with any hook here; only a warning
            // is logged.
            log.warn("[TeamPlan] \u0432\u0435\u0431\u0445\u0443\u043a\u0430 Stripe \u043d\u0435\u0442 \u2014 \u043e\u043f\u043b\u0430\u0442\u0430 Plus \u043d\u0435 \u0434\u043e\u0439\u0434\u0451\u0442 \u0434\u043e \u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0441\u0442\u0432\u0430");
        }
        return handler;
    }

    @Bean
    TeamTrial teamTrial(TeamPlanStore store,
                        JdbcTemplate jdbc,
                        ObjectProvider<EmailNotificationService> email,
                        ObjectProvider<UserRepository> users,
                        ObjectProvider<SendLinkMail.Brand> brand,
                        @Value("${layers.team-trial.plan:PAID}")
                        String plan,
                        @Value("${layers.team-trial.window-hours:48}")
                        long windowHours,
                        @Value("${layers.team-plan.upgrade-url:${layers.guest-templates.public-base-url:https://app.teamplan.example}/{workspaceId}/settings/plans}")
                        String upgradeUrl) {
        // Returns empty when the repository bean is absent, or when the id does not parse as a
        // UUID or the lookup throws. For example, "abc" makes UUID.fromString fail and yields
        // empty instead of stopping the tick.
        TeamTrial.Owners owners = id -> {
            UserRepository u = users.getIfAvailable();
            if (u == null) {
                return Optional.empty();
            }
            try {
                return u.findById(UUID.fromString(id))
                        .map(x -> new TeamTrial.Owner(x.getEmail(), x.getLang()));
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        };

        // Letters are queued through the email notification service, if it is available.
        TeamTrial.Mailer mailer = (to, letter, clientId) -> {
            // The service is looked up for each letter; when it is absent, the letter is dropped
            // without error. The sender name comes from the letter's X-Layers-From-Name header.
            EmailNotificationService e = email.getIfAvailable();
            if (e != null) {
                e.enqueueLetter(
                        to,
                        letter.subject(),
                        letter.html(),
                        letter.text(),
                        letter.headers().get("X-Layers-From-Name"),
                        null,
                        null,
                        clientId
                );
            }
        };

        // A workspace with a subscription in workspace billing counts as paid;
        // a missing billing table counts as not paid.
        TeamTrial.OtherPayment otherPayment = ws -> {
            try {
                // workspace_id is cast to a 36-character string so it compares with the string id;
                // a count above zero means a Stripe subscription id is recorded for that
                // workspace.
                Integer n = jdbc.queryForObject(
                        "SELECT COUNT(*) FROM stripe_workspace_billing "
                                + "WHERE CAST(workspace_id AS VARCHAR(36)) = ? AND stripe_subscription_id IS NOT NULL",
                        Integer.class,
                        ws
                );
                return n != null && n > 0;
            } catch (BadSqlGrammarException e) {
                // Only a SQL grammar error, such as a missing table, maps to false. Other data
                // access errors propagate to tick.
                return false;
            }
        };

        // The reminder window is clamped to at least one hour. The default of 48 stays 48, while 0
        // or -5 become 1 hour.
        return new TeamTrial(
                store,
                plan,
                Duration.ofHours(Math.max(1, windowHours)),
                owners,
                mailer,
                otherPayment,
                upgradeUrl,
                brand.getIfAvailable()
        );
    }

    // Created eagerly, so the scheduled run method is picked up at startup even though no other
    // bean depends on this one.
    @Bean
    @Lazy(false)
    TeamTrialJob teamTrialJob(TeamTrial trial) {
        return new TeamTrialJob(trial);
    }

    /**
     * Periodically advances team trials: grants, reminders and downgrades.
     */
    public static class TeamTrialJob {
        private final TeamTrial trial;

        public TeamTrialJob(TeamTrial trial) {
            this.trial = trial;
        }

        /**
         * The first tick comes one minute after startup. Each later tick starts two minutes after
         * the previous one finished, so ticks of this bean do not overlap.
         */
        @Scheduled(initialDelayString = "PT1M", fixedDelayString = "PT2M")
        public void run() {
            try {
                // Uses the system UTC clock rather than an injected one.
                TeamTrial.TickResult result = trial.tick(Clock.systemUTC().instant());
                // Logs only when at least one counter is positive, so idle ticks leave no line.
                if (result.granted() + result.reminded() + result.downgraded() + result.kept() > 0) {
                    log.info(
                            "team trial granted={} reminded={} downgraded={} kept={}",
                            result.granted(),
                            result.reminded(),
                            result.downgraded(),
                            result.kept()
                    );
                }
            } catch (RuntimeException e) {
                // A failed tick is logged; the next run tries again.
                log.warn("team trial tick failed: {}", e.toString());
            }
        }
    }
}
