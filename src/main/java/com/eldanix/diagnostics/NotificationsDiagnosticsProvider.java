/*
 * Gathers health checks for the notifications module from in-app buffer counters, WebSocket
 * session counts, push configuration and row counts in the notification and email delivery tables.
 * Each check becomes a DiagnosticCheck with a status, a severity, a message and an ordered details
 * map. Each dependency is fetched through an ObjectProvider when its check runs, so a missing bean
 * or database gives a WARN check instead of an error. Database counters go through count, which
 * turns a failed or null query into -1, and the checks then drop to WARN when they see a negative
 * counter. The dry-run check reuses dryRunResponse, which only echoes the request and delivers
 * nothing.
 */
package com.eldanix.diagnostics;

import com.eldanix.service.NotificationService;
import com.eldanix.socket.OnlineUserService;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * As a Spring component it is picked up as a DiagnosticProvider, where module names it
 * "notifications" and checks returns seven checks in a fixed order.
 */
@Component
public class NotificationsDiagnosticsProvider implements DiagnosticProvider {

    /**
     * Read on every check for job switches, flush timings and push settings, and nothing is cached
     * between calls.
     */
    private final Environment environment;
    /**
     * These providers are resolved with getIfAvailable inside each check, so a context without one
     * of these beans still builds this provider and reports WARN for the affected checks.
     */
    private final ObjectProvider<JdbcTemplate> jdbcTemplateProvider;
    private final ObjectProvider<NotificationService> notificationServiceProvider;
    private final ObjectProvider<OnlineUserService> onlineUserServiceProvider;

    public NotificationsDiagnosticsProvider(Environment environment,
                                            ObjectProvider<JdbcTemplate> jdbcTemplateProvider,
                                            ObjectProvider<NotificationService> notificationServiceProvider,
                                            ObjectProvider<OnlineUserService> onlineUserServiceProvider) {
        this.environment = environment;
        this.jdbcTemplateProvider = jdbcTemplateProvider;
        this.notificationServiceProvider = notificationServiceProvider;
        this.onlineUserServiceProvider = onlineUserServiceProvider;
    }

    @Override
    public String module() {
        return "notifications";
    }

    @Override
    public List<DiagnosticCheck> checks() {
        // Each call builds fresh checks, so every database count, service counter and property is
        // read again, and List.of returns them as an unmodifiable list in this order.
        return List.of(inAppQueue(), deliveryQueue(), emailQueue(), websocket(), push(), retryDeadLetter(), dryRun());
    }

    /**
     * Never sends, persists or reads a recipient: it fills in defaults, records only whether a
     * recipient was given, and always answers ok with an OK check.
     */
    public NotificationsDryRunResponse dryRunResponse(NotificationsDryRunRequest request) {
        // A null request or a blank channel falls back to in_app, so a channel of " " gives in_app
        // while "email" is echoed unchanged.
        String channel = request == null || isBlank(request.channel()) ? "in_app" : request.channel();
        String title = request == null || isBlank(request.title()) ? "Layers doctor" : request.title();
        // The recipient value itself never enters the payload, only whether it is non-blank, and
        // the four would* flags are fixed at false.
        Map<String, Object> payload = details(
                "channel", channel,
                "title", title,
                "recipientConfigured", request != null && !isBlank(request.recipient()),
                "wouldPersist", false,
                "wouldSendWebSocket", false,
                "wouldSendEmail", false,
                "wouldSendPush", false
        );
        DiagnosticCheck check = DiagnosticCheck.of(
                "notifications.dry_run",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Notification dry-run contract is available; no delivery side effects were executed",
                payload
        );
        // ok is always true here, and checkedAt is the moment the response is built.
        return new NotificationsDryRunResponse(true, Instant.now(), check);
    }

    private DiagnosticCheck inAppQueue() {
        // A missing NotificationService bean yields null and a WARN check whose details hold only
        // serviceAvailable false.
        NotificationService service = notificationServiceProvider.getIfAvailable();
        if (service == null) {
            return DiagnosticCheck.of(
                    "notifications.in_app_queue",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "NotificationService bean is not available",
                    details("serviceAvailable", false)
            );
        }
        // Flush job settings come from properties with defaults of enabled, a 30000 ms delay and a
        // 60000 ms initial delay, and a non-numeric delay falls back through longProp.
        return DiagnosticCheck.of(
                "notifications.in_app_queue",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "In-app notification buffer counters captured",
                details(
                        "serviceAvailable", true,
                        "pendingBufferSize", service.pendingBufferSize(),
                        "cacheEntryCount", service.cacheEntryCount(),
                        "flushJobEnabled", bool("app.jobs.notificationFlush.enabled", true),
                        "flushDelayMs", longProp("app.jobs.notificationFlush.delayMs", 30_000L),
                        "flushInitialDelayMs", longProp("app.jobs.notificationFlush.initialDelayMs", 60_000L)
                )
        );
    }

    private DiagnosticCheck deliveryQueue() {
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        if (jdbcTemplate == null) {
            return DiagnosticCheck.of(
                    "notifications.delivery_queue",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Notification delivery queue diagnostics need database access",
                    details("dbAvailable", false)
            );
        }
        // These are three separate queries, and rows whose is_read is neither true nor false are
        // counted only in storedTotal.
        Map<String, Object> counters = details(
                "dbAvailable", true,
                "storedTotal", count(jdbcTemplate, "select count(*) from notifications"),
                "storedUnread", count(jdbcTemplate, "select count(*) from notifications where is_read = false"),
                "storedRead", count(jdbcTemplate, "select count(*) from notifications where is_read = true")
        );
        // Only Long values are tested, so the Boolean dbAvailable entry is skipped, and a single
        // -1 such as storedUnread turns the whole check to WARN while the other counters are still
        // reported.
        boolean unavailable = counters.values().stream()
                .anyMatch(value -> value instanceof Long count && count < 0);
        return DiagnosticCheck.of(
                "notifications.delivery_queue",
                unavailable ? DiagnosticStatus.WARN : DiagnosticStatus.OK,
                unavailable ? DiagnosticSeverity.WARN : DiagnosticSeverity.INFO,
                unavailable ? "Notification database counters are partially unavailable" : "Notification database counters captured",
                counters
        );
    }

    private DiagnosticCheck emailQueue() {
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        if (jdbcTemplate == null) {
            return DiagnosticCheck.of(
                    "notifications.email_queue",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Email queue diagnostics need database access",
                    details("dbAvailable", false)
            );
        }
        // Matching on lower(status) counts PENDING and pending alike, sending also covers
        // processing rows, and dueNow counts pending or failed tasks whose next_attempt_at has
        // passed.
        Map<String, Object> counters = details(
                "dbAvailable", true,
                "dispatcherEnabled", bool("app.jobs.emailDelivery.enabled", true),
                "pending", countWhere(jdbcTemplate, "lower(status) = 'pending'"),
                "sending", countWhere(jdbcTemplate, "lower(status) in ('sending','processing')"),
                "sent", countWhere(jdbcTemplate, "lower(status) = 'sent'"),
                "failed", countWhere(jdbcTemplate, "lower(status) = 'failed'"),
                "dead", countWhere(jdbcTemplate, "lower(status) = 'dead'"),
                "dueNow", countWhere(jdbcTemplate, "lower(status) in ('pending','failed') and next_attempt_at <= now()")
        );
        boolean unavailable = counters.values().stream()
                .anyMatch(value -> value instanceof Long count && count < 0);
        return DiagnosticCheck.of(
                "notifications.email_queue",
                unavailable ? DiagnosticStatus.WARN : DiagnosticStatus.OK,
                unavailable ? DiagnosticSeverity.WARN : DiagnosticSeverity.INFO,
                unavailable ? "Email durable queue counters are partially unavailable" : "Email durable queue counters captured",
                counters
        );
    }

    private DiagnosticCheck websocket() {
        OnlineUserService service = onlineUserServiceProvider.getIfAvailable();
        if (service == null) {
            return DiagnosticCheck.of(
                    "notifications.websocket",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "OnlineUserService bean is not available",
                    details("serviceAvailable", false)
            );
        }
        // The three counters are copied from OnlineUserService as returned, with no check on their
        // values.
        return DiagnosticCheck.of(
                "notifications.websocket",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "WebSocket notification session counters captured",
                details(
                        "serviceAvailable", true,
                        "onlineUsers", service.onlineUserCount(),
                        "sessions", service.totalSessionCount(),
                        "subscriptions", service.subscriptionCount()
                )
        );
    }

    /**
     * Keys whose presence is reported under configuredKeys, where each maps only to true or false
     * and never to the property value, including for the password and token keys.
     */
    private static final String[] PUSH_KEYS = {
            "mobile.push.enabled",
            "mobile.push.apns.enabled",
            "mobile.push.apns.p12-file",
            "mobile.push.apns.p12-password",
            "mobile.push.apns.bundle-id",
            "mobile.push.fcm.enabled",
            "mobile.push.fcm.service-account-file",
            "mobile.push.fcm.service-account-json",
            "mobile.push.fcm.project-id",
            "mobile.push.expo.access-token"
    };

    private DiagnosticCheck push() {
        // Push counts as enabled unless mobile.push.enabled is explicitly false.
        boolean master = bool("mobile.push.enabled", true);
        Map<String, Object> configured = new LinkedHashMap<>();
        for (String key : PUSH_KEYS) {
            // A missing property reads as the empty string and so maps to false.
            configured.put(key, !isBlank(environment.getProperty(key, "")));
        }

        // When push is switched off the check is DISABLED at INFO severity, and gateway readiness
        // is not evaluated.
        if (!master) {
            return DiagnosticCheck.of(
                    "notifications.push",
                    DiagnosticStatus.DISABLED,
                    DiagnosticSeverity.INFO,
                    "Mobile push is disabled (mobile.push.enabled=false)",
                    details("configuredKeys", configured)
            );
        }

        // APNs is ready only with apns.enabled true and a non-blank p12-file, and the password and
        // bundle id are listed but not required here.
        boolean apnsReady = bool("mobile.push.apns.enabled", false)
                && !isBlank(environment.getProperty("mobile.push.apns.p12-file", ""));
        // FCM needs fcm.enabled true plus either the service account file or the inline JSON, so
        // enabled with only service-account-json set gives fcmReady true.
        boolean fcmReady = bool("mobile.push.fcm.enabled", false)
                && (!isBlank(environment.getProperty("mobile.push.fcm.service-account-file", ""))
                || !isBlank(environment.getProperty("mobile.push.fcm.service-account-json", "")));
        // The Expo access token plays no part in readiness, so with only Expo configured the check
        // still fails.
        boolean nativeReady = apnsReady || fcmReady;

        // With push enabled and neither gateway ready the check is FAILED at ERROR severity, the
        // only path in this provider that reaches either value.
        DiagnosticStatus status = nativeReady ? DiagnosticStatus.OK : DiagnosticStatus.FAILED;
        return DiagnosticCheck.of(
                "notifications.push",
                status,
                nativeReady ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                nativeReady
                        ? "Mobile push ready (APNs and/or FCM native gateway configured)"
                        : "Mobile push enabled but NO native gateway is ready — APNs/FCM off or missing creds; real iOS/Android builds register native tokens and will be silently PROVIDER_SKIPPED",
                details("apnsReady", apnsReady, "fcmReady", fcmReady, "configuredKeys", configured)
        );
    }

    private DiagnosticCheck retryDeadLetter() {
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        if (jdbcTemplate == null) {
            return DiagnosticCheck.of(
                    "notifications.retry_dead_letter",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Retry/dead-letter diagnostics need database access",
                    details("dbAvailable", false)
            );
        }
        // These counts repeat the queries emailQueue makes and run again on their own here.
        long failed = countWhere(jdbcTemplate, "lower(status) = 'failed'");
        long dead = countWhere(jdbcTemplate, "lower(status) = 'dead'");
        // Retryable means pending rows that have been attempted at least once and whose next
        // attempt time has passed.
        long retryable = countWhere(jdbcTemplate, "lower(status) = 'pending' and attempts > 0 and next_attempt_at <= now()");
        // inAppDeadLetterSupported and the migration names are fixed values, not read from the
        // database.
        Map<String, Object> details = details(
                "dbAvailable", true,
                "emailFailedOrDeadLetter", failed + dead,
                "emailFailed", failed,
                "emailDead", dead,
                "emailRetryableDueNow", retryable,
                "inAppDeadLetterSupported", false,
                "emailDurableQueueMigration", "V6__email_delivery_queue.sql + V171__email_delivery_claims_and_attachments.sql"
        );
        // A -1 also satisfies <= 0, so an unread count could pass as OK here, and the next step
        // forces WARN whenever any of the three counts is negative, for example failed -1 and dead
        // 0.
        DiagnosticStatus status = failed <= 0 && dead <= 0 ? DiagnosticStatus.OK : DiagnosticStatus.WARN;
        if (failed < 0 || dead < 0 || retryable < 0) {
            status = DiagnosticStatus.WARN;
        }
        return DiagnosticCheck.of(
                "notifications.retry_dead_letter",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK ? "Notification retry/dead-letter counters captured" : "Notification retry/dead-letter counters need attention",
                details
        );
    }

    private DiagnosticCheck dryRun() {
        // Passing the title doctor means the payload shows doctor rather than the Layers doctor
        // default, with channel in_app and no recipient.
        return dryRunResponse(new NotificationsDryRunRequest("in_app", "doctor", null)).check();
    }

    // -1 marks a counter that could not be read
    private long count(JdbcTemplate jdbcTemplate, String sql) {
        try {
            Long value = jdbcTemplate.queryForObject(sql, Long.class);
            // A null result from queryForObject is treated like a failure and also gives -1.
            return value == null ? -1 : value;
        } catch (Exception ignored) {
            // Any exception, such as a missing table or column, is swallowed, so one broken query
            // only marks its own counter.
            return -1;
        }
    }

    private long countWhere(JdbcTemplate jdbcTemplate, String where) {
        // Appends the condition to a fixed count over email_delivery_task, and each caller in this
        // class passes a literal condition.
        return count(jdbcTemplate, "select count(*) from email_delivery_task where " + where);
    }

    private boolean bool(String key, boolean fallback) {
        // Conversion is left to the Environment, and an absent key gives the fallback.
        return environment.getProperty(key, Boolean.class, fallback);
    }

    private long longProp(String key, long fallback) {
        try {
            // The value is trimmed before parsing, so " 45000 " gives 45000, while a value like
            // 30s returns the fallback.
            return Long.parseLong(environment.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private Map<String, Object> details(Object... values) {
        Map<String, Object> details = new LinkedHashMap<>();
        // Values are read as key and value pairs: a pair with a null value is dropped and an
        // unpaired trailing key is ignored, so details("a", 1, "b", null, "c") gives {a=1} in
        // insertion order.
        for (int i = 0; i + 1 < values.length; i += 2) {
            Object value = values[i + 1];
            if (value != null) {
                details.put(String.valueOf(values[i]), value);
            }
        }
        return details;
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
