/*
 * Builds the ZohoSignStore and ZohoSignService beans from layers.zoho-sign properties when the
 * server profile is active and the integration is enabled. It normalizes the URLs, the host
 * pattern and the redirect list, and it adapts users and the file copy service into the lambdas
 * the service expects. The bean method also stores the service in a field, which the scheduled
 * sync() reads to process up to 50 items each run.
 */
package com.eldanix.sendlink.zoho;

import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.envelope.SignEnvelopeService;

import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Wiring. Off unless `layers.zoho-sign.enabled=true`.
 *
 * The Drive copy is wired to GuestTemplateCopyService; a failed copy is
 * reported as ERR_ZOHO_DRIVE.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.zoho-sign.enabled", havingValue = "true")
public class ZohoSignConfig {

    /**
     * These are the default OAuth scopes, joined by commas and used when layers.zoho-sign.scopes
     * is not set.
     */
    static final String DEFAULT_SCOPES = "ZohoCRM.org.READ,"
            + "ZohoCRM.modules.deals.READ,"
            + "ZohoCRM.modules.deals.UPDATE,"
            + "ZohoCRM.modules.deals.CREATE,"
            + "ZohoCRM.modules.contacts.READ,"
            + "ZohoCRM.modules.notes.CREATE,"
            + "ZohoCRM.modules.attachments.READ,"
            + "ZohoCRM.modules.attachments.CREATE";

    /**
     * This field stays null until zohoSignService() has run, and sync() checks for that.
     */
    private ZohoSignService service;

    @Bean
    ZohoSignStore zohoSignStore(JdbcTemplate jdbc) {
        return new ZohoSignStore(jdbc);
    }

    @Bean
    ZohoSignService zohoSignService(
            ZohoSignStore store,
            SignEnvelopeService envelopes,
            UserRepository users,
            GuestTemplateCopyService copies,
            AssistantSecretCrypto crypto,
            @Value("${layers.zoho-sign.layers-client-id:}") String layersClientId,
            @Value("${layers.zoho-sign.layers-client-secret:}") String layersClientSecret,
            @Value("${layers.zoho-sign.connector-redirects:}") String connectorRedirects,
            @Value("${layers.zoho-sign.zoho-client-id:}") String zohoClientId,
            @Value("${layers.zoho-sign.zoho-client-secret:}") String zohoClientSecret,
            @Value("${layers.zoho-sign.zoho-accounts:https://accounts.zoho.com}") String zohoAccounts,
            @Value("${layers.zoho-sign.base-url:${layers.public-url:https://app.docshare.example}}") String base,
            @Value("${layers.zoho-sign.scopes:" + DEFAULT_SCOPES + "}") String scopes,
            @Value("${layers.zoho-sign.field-prefix:layerssign__}") String fieldPrefix,
            @Value("${layers.zoho-sign.hosts-regex:}") String hostsRegex,
            @Value("${layers.zoho-sign.poll-seconds:60}") long pollSeconds,
            @Value("${layers.zoho-sign.hash-secret:${app.jwtSecret}}") String secret) {

        String appBase = base.replaceFirst("/+$", "");
        // A blank override falls back to Zoho's own host list.
        Pattern hosts = hostsRegex.isBlank()
                ? ZohoApi.ZOHO_HOSTS
                : Pattern.compile(hostsRegex);

        // Entries are trimmed and blanks dropped. "a, ,b" gives [a, b], and an empty property
        // gives an empty list.
        List<String> redirects = Arrays.stream(connectorRedirects.split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).toList();

        ZohoSignService s = new ZohoSignService(
            store,
            new ZohoHttpApi(zohoClientId, zohoClientSecret, hosts),
            envelopes,
            userId -> users.findById(userId).map(ZohoSignConfig::owner),
            (userId, fileName, type, bytes) -> {
                try {
                    return copies.copyFile(userId, fileName, type, bytes).attachmentId();
                } catch (Exception e) {
                    // Any exception from the copy is replaced by Rejected(507, "ERR_ZOHO_DRIVE"),
                    // and the original cause is not kept.
                    throw new ZohoSignService.Rejected(507, "ERR_ZOHO_DRIVE");
                }
            },
            crypto,
            new ZohoSignService.Settings(
                layersClientId, layersClientSecret, redirects,
                zohoAccounts.replaceFirst("/+$", ""),
                appBase + "/v1/zoho-sign/callback",
                scopes, fieldPrefix, appBase, secret, hosts),
            Clock.systemUTC());
        s.setZohoClientId(zohoClientId);
        // Values below one are raised to one, so poll-seconds=0 or a negative value gives a
        // 1-second poll.
        s.setPoll(Duration.ofSeconds(Math.max(1, pollSeconds)));
        service = s;
        return s;
    }

    @Scheduled(fixedDelayString = "${layers.zoho-sign.sync-ms:60000}",
               initialDelayString = "${layers.zoho-sign.sync-initial-ms:90000}")
    void sync() {
        // Returns early if the scheduler fires before the service bean has been built.
        if (service == null) return;
        try {
            service.sync(50);
        } catch (RuntimeException e) {
            // Only the exception's string form is logged, as a warning, and nothing is rethrown,
            // so later fixed-delay runs still happen.
            LoggerFactory.getLogger(ZohoSignConfig.class).warn("zoho-sign sync: {}", e.toString());
        }
    }

    /**
     * The name falls back from the display name to first plus last name, then to the email. A null
     * first name with last name "Ng" gives "Ng", and both names missing gives the email.
     */
    private static SignEnvelopeService.Owner owner(User u) {
        String name = u.getDisplayName();
        if (name == null || name.isBlank()) {
            name = ((u.getFirstName() == null ? "" : u.getFirstName()) + " "
                    + (u.getLastName() == null ? "" : u.getLastName())).trim();
        }
        return new SignEnvelopeService.Owner(u.getId(), name.isBlank() ? u.getEmail() : name,
            u.getEmail(), null);
    }
}
