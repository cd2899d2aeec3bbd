/*
 * Wires the send-link reminder engine and the sender's opened-document notices to the app's
 * mailer, user and attachment lookups, then runs both on fixed-delay schedules. Both mail adapters
 * pass headers through SendLinkService.untracked before ReminderMailer sends. Both attachment
 * lookups skip deleted attachments and prefer the original file name. The reminder engine is built
 * first, then given the notices bean and the preview-url source before it is returned. Each
 * scheduled job catches RuntimeException, so a failed tick is logged and the next run still
 * happens.
 */
package com.eldanix.sendlink;

import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.mobilepush.MobilePushService;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.reminders.TelegramBot;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AttachmentService;

import java.time.Clock;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Send-link automatic reminders and opened-document notices — the Spring wiring of
 * {@link SendLinkReminders} and {@link SendLinkSenderNotices}: store, mailer, owner lookup and
 * the scheduled ticks. Active in the server profile while send-link is enabled.
 *
 * <p>{@link RemindPolicy} defaults to allow-all unless another bean is provided. Reminder mails
 * go through the plain mailer with {@code untracked()} headers.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
public class SendLinkReminderConfig {

    /**
     * Shares the application's JdbcTemplate; the store keeps no state beyond it.
     */
    @Bean
    SendLinkReminderStore sendLinkReminderStore(JdbcTemplate jdbc) {
        return new SendLinkReminderStore(jdbc);
    }

    /** Allow-all default, used when no other policy bean is defined. */
    @Bean
    @ConditionalOnMissingBean(RemindPolicy.class)
    RemindPolicy sendLinkRemindPolicy() {
        // Registered only when no other RemindPolicy bean exists. The reminders bean also falls
        // back to ALLOW through getIfAvailable.
        return RemindPolicy.ALLOW;
    }

    @Bean
    SendLinkReminders sendLinkReminders(
            SendLinkReminderStore store,
            SendLinkStore links,
            SendLinkService service,
            ReminderMailer mailer,
            UserRepository users,
            AttachmentService attachments,
            ObjectProvider<RemindPolicy> policy,
            ObjectProvider<TelegramBot> telegram,
            ObjectProvider<SendLinkAnalytics> analytics,
            ObjectProvider<AssistantSecretCrypto> crypto,
            SendLinkSenderNotices senderNotices,
            @Value("${layers.send-link.app-base-url:${layers.external-room.public-base-url:${layers.public-url:http://localhost:3000}}}") String appBase
    ) {
        // The Telegram bot is optional. When it is absent, tg stays null and the reminders engine
        // receives null. When it is present, the adapter asks the bot for enabled() on every call.
        final var bot = telegram.getIfAvailable();
        final SendLinkReminders.Telegram tg = bot == null ? null : new SendLinkReminders.Telegram() {
            @Override public boolean enabled() { return bot.enabled(); }
            @Override public void send(long chatId, String text) { bot.send(chatId, text); }
        };
        // The app base comes from the send-link app-base-url property, then the external-room
        // public base url, then the public url, then the localhost default. The unsubscribe url
        // strips trailing slashes from it first, so the path joins with exactly one slash. The
        // last argument passes appBase unstripped.
        var reminders = new SendLinkReminders(
                store, links,
                (to, subject, htmlBody, textBody, headers) ->
                        mailer.send(to, subject, htmlBody, textBody, SendLinkService.untracked(headers)),
                userId -> users.findById(userId).map(u ->
                        new SendLinkReminders.Owner(u.getEmail(), lang(u), u.isConfirmed())),
                attachmentId -> attachments.findAttachmentById(attachmentId)
                        .filter(a -> !a.isDeleted())
                        .map(a -> a.getOriginalFileName() != null ? a.getOriginalFileName() : a.getFileName()),
                service::isSuppressed,
                email -> stripSlash(appBase) + "/v1/public/send-links/unsubscribe?t="
                        + service.unsubscribeToken(email),
                policy.getIfAvailable(() -> RemindPolicy.ALLOW),
                com.eldanix.sendlink.SendLinkReminders.SenderChat.NONE,
                tg,
                analytics.getIfAvailable(),
                crypto.getIfAvailable(),
                Clock.systemUTC(),
                appBase);
        // Both setters run before the bean is returned, so the scheduled job never sees an engine
        // without its sender links or previews.
        reminders.setSenderLinks(senderNotices);
        reminders.setPreviews(service::previewUrl);
        return reminders;
    }

    /**
     * The sender-side opened-document notices: mail through the plain mailer with
     * {@code untracked()} headers, plus a push via {@link MobilePushService} when one is available.
     */
    @Bean
    SendLinkSenderNotices sendLinkSenderNotices(
            JdbcTemplate jdbc,
            SendLinkService service,
            SendLinkStore links,
            ReminderMailer mailer,
            UserRepository users,
            AttachmentService attachments,
            ObjectProvider<MobilePushService> push
    ) {
        // Push is resolved per notice rather than at wiring time, so the notices bean is built
        // whether or not a MobilePushService exists.
        return new SendLinkSenderNotices(
                jdbc, service, links,
                (to, subject, htmlBody, textBody, headers) ->
                        mailer.send(to, subject, htmlBody, textBody, SendLinkService.untracked(headers)),
                userId -> users.findById(userId)
                        .map(u -> new SendLinkSenderNotices.Owner(u.getEmail(), lang(u))),
                attachmentId -> attachments.findAttachmentById(attachmentId)
                        .filter(a -> !a.isDeleted())
                        .map(a -> a.getOriginalFileName() != null ? a.getOriginalFileName() : a.getFileName()),
                (o, title, body) -> {
                    var p = push.getIfAvailable();
                    // Returns without pushing; this lambda does not touch the mail path.
                    if (p == null) return; // no push service available
                    p.pushDocumentOpened(o.ownerUserId(), o.workspaceId(), o.batchId(),
                            o.linkId(), o.attachmentId(), title, body);
                },
                Clock.systemUTC());
    }

    /** The 1-minute polling tick for opened-document notices, switchable via its own property. */
    @Bean
    @Lazy(false)
    @ConditionalOnProperty(name = "layers.send-link.opened-notices.enabled",
            havingValue = "true", matchIfMissing = true)
    SendLinkOpenedNoticeJob sendLinkOpenedNoticeJob(SendLinkSenderNotices notices) {
        // Lazy(false) forces eager creation even under lazy initialization, so the @Scheduled
        // method is registered at startup.
        return new SendLinkOpenedNoticeJob(notices);
    }

    /** 1-minute polling for the opened-document notices. */
    public static class SendLinkOpenedNoticeJob {
        private static final Logger log = LoggerFactory.getLogger(SendLinkOpenedNoticeJob.class);
        private final SendLinkSenderNotices notices;

        public SendLinkOpenedNoticeJob(SendLinkSenderNotices notices) {
            this.notices = notices;
        }

        /**
         * Fixed delay counts from the end of the previous run, so ticks never overlap. The first
         * tick runs 2 minutes after startup, then one minute after each run finishes.
         */
        @Scheduled(initialDelayString = "PT2M", fixedDelayString = "PT1M")
        public void run() {
            try {
                // tick() returns the number of notices sent. Idle ticks with 0 sent are not
                // logged.
                int n = notices.tick();
                if (n > 0) log.info("send-link opened notices sent={}", n);
            } catch (RuntimeException e) {
                // Only the exception text is logged, without a stack trace. Swallowing it keeps
                // the scheduler running.
                log.warn("send-link opened notices tick failed: {}", e.toString());
            }
        }
    }

    /**
     * Null becomes the empty string. The value is trimmed and every trailing slash is removed, so
     * "a//" becomes "a".
     */
    private static String stripSlash(String v) {
        var b = v == null ? "" : v.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    private static String lang(User u) {
        // Owner's language, falling back to en when missing or unreadable.
        try {
            // A null language becomes "en". Any RuntimeException thrown by getLang also yields
            // "en", so one bad user record cannot fail the owner lookup.
            return Optional.ofNullable(u.getLang()).orElse("en");
        } catch (RuntimeException e) {
            return "en";
        }
    }

    /**
     * Reminder tick: first run 3 minutes after startup, then every 5 minutes; disabled with
     * {@code layers.send-link.reminders.enabled=false}.
     */
    @Bean
    @Lazy(false)
    @ConditionalOnProperty(name = "layers.send-link.reminders.enabled", havingValue = "true", matchIfMissing = true)
    SendLinkReminderJob sendLinkReminderJob(SendLinkReminders reminders) {
        // Lazy(false) serves the same purpose here: the scheduled run method must be registered at
        // startup.
        return new SendLinkReminderJob(reminders);
    }

    /**
     * Runs the reminder engine's tick on a schedule and logs its counts.
     */
    public static class SendLinkReminderJob {
        private static final Logger log = LoggerFactory.getLogger(SendLinkReminderJob.class);
        private final SendLinkReminders reminders;

        public SendLinkReminderJob(SendLinkReminders reminders) {
            this.reminders = reminders;
        }

        /**
         * Ticks start 3 minutes after startup and then run 5 minutes after each run ends, so slow
         * ticks never overlap.
         */
        @Scheduled(initialDelayString = "PT3M", fixedDelayString = "PT5M")
        public void run() {
            try {
                SendLinkReminders.TickResult r = reminders.tick();
                // Logs only when something was reminded or failed. For example, reminded=0,
                // failed=0, skipped=4 stays silent.
                if (r.reminded() + r.failed() > 0)
                    log.info("send-link reminders reminded={} skipped={} failed={}",
                            r.reminded(), r.skipped(), r.failed());
            } catch (RuntimeException e) {
                // A failing tick is logged as a warning. The next scheduled run retries.
                log.warn("send-link reminders tick failed: {}", e.toString());
            }
        }
    }
}
