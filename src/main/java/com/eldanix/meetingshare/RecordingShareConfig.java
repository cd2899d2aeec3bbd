/*
 * Wires RecordingShareService only under the server profile and when both the minutes-share and
 * reminders flags are true, passing it the crypto, repositories, model query service, a UTC clock
 * and the public app base URL.
 */
package com.eldanix.meetingshare;

import com.eldanix.reminders.ReminderCrypto;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.MeetingModelQueryService;
import com.eldanix.service.VideoStatusService;

import java.time.Clock;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/** Composition root for the recording share. */
@Configuration
@Profile("server")
@ConditionalOnProperty(name = {"layers.meeting-minutes-share.enabled", "layers.reminders.enabled"}, havingValue = "true")
public class RecordingShareConfig {

    @Bean
    RecordingShareService recordingShareService(ReminderCrypto crypto,
            LiveKitRecordingRepository recordings, MeetingModelQueryService models,
            UserRepository users, ObjectProvider<VideoStatusService> videos,
            @Value("${layers.meeting-minutes-share.app-base-url:${layers.guest-templates.public-base-url:https://app.example}}")
            String appBase) {
        return new RecordingShareService(crypto, recordings, models, users,
                videos.getIfAvailable(), Clock.systemUTC(), appBase);
    }
}
