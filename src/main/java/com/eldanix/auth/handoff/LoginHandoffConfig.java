/*
 * Spring configuration that is active only under the server profile and wires the beans of the
 * sign-in-by-link flow. It provides two JDBC-backed stores, the analytics wrapper, the
 * install-nudge service, and LoginHandoffService, which receives the store, the nudge service and
 * the same analytics bean. Optional collaborators come through ObjectProvider.getIfAvailable, so a
 * missing bean arrives as null instead of failing startup.
 */
package com.eldanix.auth.handoff;

import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.config.MobileStoreLinks;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.device.DeviceService;
import com.eldanix.log.LoggingService;
import com.eldanix.repository.DeviceRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.security.RefreshTokenService;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.service.LoginAttemptRecorder;
import com.eldanix.service.ProductAnalyticsService;
import com.eldanix.service.TotpService;

import java.time.Clock;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Бины сценария входа по ссылке (профиль {@code server}).
 */
@Configuration
@Profile("server")
public class LoginHandoffConfig {

    @Bean
    LoginHandoffStore loginHandoffStore(JdbcTemplate jdbc) {
        return new LoginHandoffStore(jdbc);
    }

    @Bean
    AppInstallNudgeStore appInstallNudgeStore(JdbcTemplate jdbc) {
        return new AppInstallNudgeStore(jdbc);
    }

    @Bean
    HandoffAnalytics handoffAnalytics(ObjectProvider<ProductAnalyticsService> analytics) {
        // When no ProductAnalyticsService bean exists, null is passed in.
        return new HandoffAnalytics(analytics.getIfAvailable());
    }

    @Bean
    AppInstallNudgeService appInstallNudgeService(AppInstallNudgeStore store, DeviceRepository devices,
                                                  HandoffAnalytics analytics) {
        // The clock is fixed to the system UTC clock here rather than taken from the context.
        return new AppInstallNudgeService(store, devices, analytics, Clock.systemUTC());
    }

    @Bean
    LoginHandoffService loginHandoffService(LoginHandoffStore store, AppInstallNudgeService nudges,
                                            UserRepository users, JwtTokenProvider jwt,
                                            RefreshTokenService refreshTokens, DeviceService devices,
                                            DeviceIdResolver deviceIds, TotpService totp,
                                            EmailNotificationService mail, FrontendEnvConfigService frontend,
                                            ExternalConfig external, HandoffAnalytics analytics,
                                            ObjectProvider<LoginAttemptRecorder> attempts,
                                            LoggingService log,
                                            @Value("${layers.handoff.link-bases:}") String linkBases,
                                            ObjectProvider<MobileStoreLinks> stores,
                                            ObjectProvider<SendLinkMail.Brand> brand) {
        // linkBases is an empty string when the layers.handoff.link-bases property is unset,
        // because of the empty default after the colon; the login attempt recorder may be null.
        LoginHandoffService service = new LoginHandoffService(store, nudges, users, jwt, refreshTokens,
                devices, deviceIds, totp, mail, frontend, external, analytics,
                attempts.getIfAvailable(), log, linkBases, Clock.systemUTC());
        // Store links and brand are set after construction through setters; either may be null
        // when no such bean is defined.
        service.setStores(stores.getIfAvailable());
        service.setBrand(brand.getIfAvailable());
        return service;
    }
}
