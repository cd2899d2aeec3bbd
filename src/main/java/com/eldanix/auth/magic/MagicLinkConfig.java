/*
 * Wires up sign-in by email link under the server profile, and only when the magic-link property
 * is "true": a JDBC-backed link store, the service that issues and redeems links, and an hourly
 * sweeper. The service bean wraps the user repository, passwordless signup, public shares and
 * guest file handoffs in the small callback interfaces that MagicLinkService takes. Optional beans
 * are looked up through ObjectProvider, so a missing bean gives an empty result or null instead of
 * a startup failure. One store instance is shared by the service and the sweeper.
 */
package com.eldanix.auth.magic;

import com.eldanix.auth.handoff.LoginHandoffService;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.guesthandoff.GuestFileHandoffService;
import com.eldanix.model.User;
import com.eldanix.publicshare.PublicShareService;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.service.ProductAnalyticsService;
import com.eldanix.service.SignService;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Бины входа по письму: хранилище одноразовых ссылок, сервис и ежечасная очистка.
 * Необязательные зависимости берутся через {@link ObjectProvider} и {@code @Lazy}.
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = "layers.magic-link.enabled", havingValue = "true")
public class MagicLinkConfig {

    @Bean
    MagicLinkStore magicLinkStore(JdbcTemplate jdbc) {
        return new MagicLinkStore(jdbc);
    }

    @Bean
    MagicLinkService magicLinkService(MagicLinkStore store,
                                      LoginHandoffService handoff,
                                      UserRepository users,
                                      @Lazy SignService sign,
                                      EmailNotificationService mail,
                                      FrontendEnvConfigService frontend,
                                      ObjectProvider<ProductAnalyticsService> analytics,
                                      ObjectProvider<PublicShareService> shares,
                                      ObjectProvider<GuestFileHandoffService> guestFiles,
                                      ObjectProvider<ExternalConfig> externalConfig,
                                      ObjectProvider<SendLinkMail.Brand> brand) {
        // Resolved once, when the bean is created. If no ExternalConfig bean exists, the
        // mail-availability supplier below always answers true.
        ExternalConfig external = externalConfig.getIfAvailable();
        MagicLinkService.Accounts accounts = new MagicLinkService.Accounts() {

            @Override
            public Optional<User> findByEmail(String email) {
                // Returning early on null keeps trim from throwing. The lookup key is trimmed and
                // lower-cased with the ROOT locale.
                if (email == null) {
                    return Optional.empty();
                }
                // Если на одну почту несколько записей, берётся первая по порядку репозитория.
                return users.findAllByEmailIgnoreCaseOrdered(email.trim().toLowerCase(Locale.ROOT))
                        .stream().findFirst();
            }

            @Override
            public User create(MagicLinkService.NewAccount a, HttpServletRequest http) throws Exception {
                // SignService is injected as a lazy proxy, so it is only resolved when the first
                // passwordless account is created here.
                return sign.registerPasswordlessUser(
                        a.email(), a.lang(), a.from(), a.template(), a.source(), a.invitedBy(), http);
            }
        };
        // PublicShareService is looked up again on every call. Without it, every code reads as
        // having no share mark. A found share is reduced to its slug and mode.
        MagicLinkService.Shares shareMarks = code -> {
            PublicShareService s = shares.getIfAvailable();
            return s == null ? Optional.empty()
                    : s.peek(code).map(r -> new MagicLinkService.ShareMark(r.slug(), r.mode()));
        };
        MagicLinkService.Handoffs pending = new MagicLinkService.Handoffs() {

            @Override
            public boolean pending(String code) {
                // A handoff counts as pending whenever fileName returns a value, including the
                // empty-string case.
                return fileName(code).isPresent();
            }

            @Override
            public Optional<String> fileName(String code) {
                GuestFileHandoffService g = guestFiles.getIfAvailable();
                if (g == null) {
                    return Optional.empty();
                }
                try {
                    // Только просмотр заявки, без её погашения; исключение значит, что заявки уже нет.
                    String name = g.peek(code).fileName();
                    // A live request with a null name maps to "" rather than empty, so it still
                    // counts as pending.
                    return Optional.of(name == null ? "" : name);
                } catch (RuntimeException gone) {
                    return Optional.empty();
                }
            }
        };
        // The base URL and mail-availability suppliers are evaluated each time the service calls
        // them, so the frontend URL is normalised through base() on every call rather than fixed
        // at startup.
        MagicLinkService service = new MagicLinkService(
                store, handoff, accounts, mail,
                () -> base(frontend.getFrontendAppBaseUrl()),
                analytics.getIfAvailable(), shareMarks, pending,
                () -> external == null || external.isEmailConfigured(),
                Clock.systemUTC());
        // Gets null when no Brand bean is defined.
        service.setBrand(brand.getIfAvailable());
        return service;
    }

    @Bean
    @Lazy(false)
    MagicLinkSweeper magicLinkSweeper(MagicLinkStore store) {
        return new MagicLinkSweeper(store);
    }

    /**
     * Протухшая запись без обрезки копится вечно: раз в час удаляются записи,
     * истёкшие раньше, чем {@link MagicLinkService#KEEP_AFTER_EXPIRY} назад.
     */
    public static class MagicLinkSweeper {

        private final MagicLinkStore store;

        public MagicLinkSweeper(MagicLinkStore store) {
            this.store = store;
        }

        /**
         * The delay is counted from the end of one run to the start of the next. The first run
         * comes 15 minutes after startup.
         */
        @Scheduled(fixedDelayString = "PT1H", initialDelayString = "PT15M")
        public void sweep() {
            try {
                // The cutoff uses the system clock, not the service's UTC Clock. A row is removed
                // only once it has been expired for longer than KEEP_AFTER_EXPIRY.
                store.purgeExpiredBefore(Instant.now().minus(MagicLinkService.KEEP_AFTER_EXPIRY));
            } catch (RuntimeException e) {
                // the next run deletes the same rows
            }
        }
    }

    /** Схема, хост и порт адреса фронтенда; {@code null}, если адрес пуст или не http(s). */
    static String base(String configured) {
        if (configured == null || configured.isBlank()) {
            return null;
        }
        try {
            // A malformed value such as one containing spaces makes URI.create throw
            // IllegalArgumentException, which the catch turns into null.
            URI uri = URI.create(configured.trim());
            String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!("https".equals(scheme) || "http".equals(scheme)) || uri.getHost() == null) {
                return null;
            }
            String base = scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT);
            return uri.getPort() > 0 ? base + ":" + uri.getPort() : base;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
