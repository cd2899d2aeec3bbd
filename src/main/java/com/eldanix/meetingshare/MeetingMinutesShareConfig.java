/*
 * Builds the minutes-share store, the service and a background sweeper, and is active only under
 * the server profile. The store wraps a JdbcTemplate. The service combines the store with the
 * reminder crypto and mailer, the recording, person and user repositories, the model query
 * service, the UTC system clock and a base URL. The sweeper calls the store to purge expired links
 * and calls the service to auto-share minutes that are ready.
 */
package com.eldanix.meetingshare;

import com.eldanix.reminders.ReminderCrypto;
import com.eldanix.reminders.ReminderMailer;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.MeetingModelQueryService;
import com.eldanix.service.ProductAnalyticsService;

import java.time.Clock;
import java.time.Instant;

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
 * Wires the Share Minutes handoff. Only exists when both the feature flag and reminders are on
 * (reminders supply the link crypto + mailer reused here).
 */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = {"layers.meeting-minutes-share.enabled", "layers.reminders.enabled"}, havingValue = "true")
public class MeetingMinutesShareConfig {

    @Bean
    MeetingMinutesShareStore meetingMinutesShareStore(JdbcTemplate jdbc) {
        return new MeetingMinutesShareStore(jdbc);
    }

    // appBase comes from the minutes-share property first, then from the guest-templates public
    // base URL, and otherwise from a built-in default.
    @Bean
    MeetingMinutesShareService meetingMinutesShareService(
            MeetingMinutesShareStore store,
            ReminderCrypto crypto,
            ReminderMailer mailer,
            LiveKitRecordingRepository recordings,
            LiveKitParticipantRecordingRepository participantRecordings,
            MeetingPersonRepository people,
            MeetingModelQueryService models,
            UserRepository users,
            ObjectProvider<ProductAnalyticsService> analytics,
            ObjectProvider<SendLinkMail.Brand> brand,
            @Value("${layers.meeting-minutes-share.app-base-url:${layers.guest-templates.public-base-url:https://app.minutes-host.example}}") String appBase) {
        // getIfAvailable yields null when no such bean exists. Analytics goes to the constructor
        // and brand is set afterwards, so either may reach the service as null.
        MeetingMinutesShareService svc = new MeetingMinutesShareService(
                store, crypto, mailer, recordings, participantRecordings, people, models, users,
                analytics.getIfAvailable(), Clock.systemUTC(), appBase);
        svc.setBrand(brand.getIfAvailable());
        return svc;
    }

    // Created eagerly, so its scheduled methods are registered at startup even when lazy
    // initialisation is configured.
    @Bean
    @Lazy(false)
    MeetingMinutesShareSweeper meetingMinutesShareSweeper(MeetingMinutesShareStore store,
                                                          MeetingMinutesShareService service) {
        return new MeetingMinutesShareSweeper(store, service);
    }

    public static class MeetingMinutesShareSweeper {

        private final MeetingMinutesShareStore store;
        private final MeetingMinutesShareService service;

        MeetingMinutesShareSweeper(MeetingMinutesShareStore store, MeetingMinutesShareService service) {
            this.store = store;
            this.service = service;
        }

        /** Deletes expired links. */
        @Scheduled(fixedDelayString = "PT1H", initialDelayString = "PT25M")
        public void sweep() {
            // Runs one hour after the previous run ends, with the first run 25 minutes after
            // startup. It reads the system time directly, not the clock given to the service.
            store.deleteExpired(Instant.now());
        }

        /**
         * Periodically lets the service auto-share minutes that are ready, unless disabled by
         * property.
         */
        @Scheduled(fixedDelayString = "PT2M", initialDelayString = "PT3M")
        public void autoShare() {
            // The delay is counted from the end of the previous run, so a slow autoShareReady
            // postpones the next run instead of overlapping it.
            if (autoShareEnabled) service.autoShareReady();
        }

        private boolean autoShareEnabled = true;

        @Value("${layers.meeting-minutes-share.auto-share.enabled:true}")
        void setAutoShareEnabled(boolean enabled) {
            this.autoShareEnabled = enabled;
        }
    }
}
