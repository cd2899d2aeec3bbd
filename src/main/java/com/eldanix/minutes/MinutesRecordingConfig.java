/*
 * Wires the recording-to-minutes engine, and only when the profile is not desktop and the enabled
 * property is true. It builds a single-thread daemon worker, a JDBC store whose schema is prepared
 * when the bean is created, and a MinutesRecordingService. That service is built from platform
 * adapters (analyzer, transcriber, drive, duration probe) over meeting-analysis beans that may be
 * absent. The worker's executor is handed to the service and shut down when the bean is destroyed.
 * Once the application is ready, a listener asks the service to resume unfinished recordings; if
 * that fails, it logs a warning and startup continues.
 */
package com.eldanix.minutes;

import com.eldanix.ai.OpenAiKeyResolver;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.MeetingActionCandidateRepository;
import com.eldanix.repository.MeetingFindingRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoSubtitleTrackRepository;
import com.eldanix.repository.VideoWaveformRepository;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.MeetingAnalysisService;
import com.eldanix.service.SystemDiskFolderService;
import com.eldanix.service.VideoIngestService;
import com.eldanix.service.VideoSubtitleService;
import com.eldanix.service.meetinganalysis.MeetingAnalysisProperties;
import com.eldanix.service.meetinganalysis.MeetingAnalysisTrigger;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisGate;

import java.time.Clock;
import java.time.ZoneId;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Wires the Minutes-from-recording engine outside the desktop profile. Dark by default:
 * nothing here runs unless {@code layers.minutes.recordings.enabled=true}.
 */
@Configuration
@Profile("!desktop")
@ConditionalOnProperty(name = "layers.minutes.recordings.enabled", havingValue = "true")
public class MinutesRecordingConfig {

    /**
     * Static so the nested MinutesResume class can log through it.
     */
    private static final Logger log = LoggerFactory.getLogger(MinutesRecordingConfig.class);

    /**
     * Owns the single daemon worker thread; it is shut down when the bean is destroyed.
     */
    static final class MinutesWorker implements DisposableBean {
        /**
         * With one thread, submitted jobs run one at a time in submission order. The daemon flag
         * keeps this thread from holding the JVM open, and the name marks it in thread dumps.
         */
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "minutes-recording");
            t.setDaemon(true);
            return t;
        });

        @Override
        public void destroy() {
            // Interrupts the running job and discards queued ones instead of waiting for them to
            // finish.
            executor.shutdownNow();
        }
    }

    @Bean
    MinutesWorker minutesRecordingWorker() {
        return new MinutesWorker();
    }

    @Bean
    JdbcMinutesStore minutesRecordingStore(JdbcTemplate jdbc) {
        JdbcMinutesStore store = new JdbcMinutesStore(jdbc);
        // The schema is prepared here, and the service bean takes the store as a dependency, so it
        // is built only after this step has finished.
        store.ensureSchema();
        return store;
    }

    /**
     * Defaults are 60 minutes, 3 runs per user per day, 200 per node per day, zone UTC and the
     * ffmpeg binary found on the path. Each ObjectProvider dependency is optional: getIfAvailable
     * returns null when no such bean exists, so those nulls reach the analyzer and the probe.
     */
    @Bean
    MinutesRecordingService minutesRecordingService(
            @Value("${layers.minutes.recordings.max-minutes:60}") int maxMinutes,
            @Value("${layers.minutes.recordings.per-user-per-day:3}") int perUserPerDay,
            @Value("${layers.minutes.recordings.node-per-day:200}") int nodePerDay,
            @Value("${layers.minutes.recordings.zone:UTC}") String zone,
            @Value("${video.subtitles.transcription.audio.ffmpeg:ffmpeg}") String ffmpeg,
            JdbcMinutesStore store,
            MinutesWorker worker,
            VideoAssetRepository videos,
            AccessManager access,
            VideoSubtitleService subtitles,
            VideoSubtitleTrackRepository tracks,
            OpenAiKeyResolver keys,
            ObjectProvider<MeetingAnalysisProperties> v2Props,
            ObjectProvider<MeetingAnalysisTrigger> trigger,
            ObjectProvider<MeetingHeavyAnalysisGate> gate,
            ObjectProvider<MeetingFindingRepository> findings,
            ObjectProvider<MeetingActionCandidateRepository> candidates,
            ObjectProvider<TranscriptRevisionRepository> revisions,
            ObjectProvider<MeetingAnalysisService> v1,
            ObjectProvider<VideoWaveformRepository> waveforms,
            AttachmentRepository attachments,
            AttachmentService attachmentService,
            UserRepository users,
            UserWorkspaceMembershipRepository memberships,
            EntityManager entities,
            SystemDiskFolderService systemDisk,
            DeviceIdResolver devices,
            VideoIngestService ingest
    ) {
        // One UTC clock is shared by the transcriber and the service, while the configured zone
        // travels separately in Settings.
        Clock clock = Clock.systemUTC();
        // Any analysis bean that is missing arrives here as null, so the analyzer is built even
        // when none of the v2 or v1 beans exist.
        PlatformMinutesAnalyzer analyzer = new PlatformMinutesAnalyzer(
                v2Props.getIfAvailable(), trigger.getIfAvailable(), gate.getIfAvailable(),
                findings.getIfAvailable(), candidates.getIfAvailable(),
                revisions.getIfAvailable(), v1.getIfAvailable());
        MinutesPorts.Capabilities capabilities = new MinutesPorts.Capabilities() {
            @Override
            public boolean transcriptionAvailable() {
                // Evaluated on every call and not cached, so it follows the subtitle service's
                // current state.
                return subtitles.canTranscribeUploads();
            }

            @Override
            public boolean analysisAvailable(UUID userId) {
                // Available when the v2 path can run or this user has any key.
                return analyzer.v2Runnable() || keys.hasAnyKey(userId, null);
            }
        };
        // One drive instance fills two constructor slots of the service below.
        PlatformMinutesDrive drive = new PlatformMinutesDrive(users, memberships, entities,
                systemDisk, attachmentService, access, devices, ingest);
        // ZoneId.of throws on an unknown zone string, which fails bean creation at startup. The
        // transcriber waits by sleeping its calling thread for the requested duration, and the
        // service's jobs run on the worker's single executor.
        return new MinutesRecordingService(
                new MinutesRecordingService.Settings(maxMinutes, perUserPerDay, nodePerDay,
                        ZoneId.of(zone)),
                store, videos, access, capabilities,
                new PlatformMinutesTranscriber(subtitles, tracks, clock, d -> Thread.sleep(d.toMillis())),
                analyzer, drive,
                new PlatformMinutesDurationProbe(waveforms.getIfAvailable(), attachments,
                        attachmentService, ffmpeg),
                drive, worker.executor, clock);
    }

    /** Resumes unfinished recordings once the application is ready. */
    @Bean
    MinutesResume minutesRecordingResume(MinutesRecordingService service) {
        return new MinutesResume(service);
    }

    /**
     * Kept as its own bean so the ready-event listener is registered and calls the service after
     * the whole context is up.
     */
    static final class MinutesResume {
        private final MinutesRecordingService service;

        MinutesResume(MinutesRecordingService service) {
            this.service = service;
        }

        /**
         * ApplicationReadyEvent fires after the context has refreshed, so the service and its
         * worker exist by then.
         */
        @EventListener(ApplicationReadyEvent.class)
        public void resume() {
            try {
                int n = service.resumeUnfinished();
                // Logs only when something was actually resumed, so a normal start stays quiet.
                if (n > 0) {
                    log.info("minutes: resumed {} unfinished recordings", n);
                }
            } catch (RuntimeException e) {
                // Only the message is logged, without the stack trace. The exception is swallowed
                // so a resume failure does not stop the application.
                log.warn("minutes: could not resume unfinished recordings: {}", e.getMessage());
            }
        }
    }
}
