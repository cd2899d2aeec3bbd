/*
 * Asks the subtitle pipeline to produce a default subtitle track for a video, then reads that
 * saved WebVTT track back as minutes cues. transcribe calls the service in a loop and switches on
 * each outcome: ready outcomes go to read, refusals and no-speech outcomes throw, transient
 * outcomes wait one POLL, and any other outcome counts as a failure. The local flag called is set
 * once a failure outcome is seen, is passed to read, and is negated as the last MinutesFailure
 * argument. read relies on pick to choose a track. Clock and Sleeper are injected, so the wait
 * loop can run without real time passing.
 */
package com.eldanix.minutes;

import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoSubtitleTrack;
import com.eldanix.repository.VideoSubtitleTrackRepository;
import com.eldanix.service.ArtifactAttemptResult;
import com.eldanix.service.VideoSubtitleService;
import com.eldanix.video.WebVttUtils;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Delegates transcription to the subtitle pipeline and reads the resulting track back.
 *
 * The subtitle service reports its outcome as an {@link ArtifactAttemptResult} rather than
 * throwing, so the transcriber maps those to minutes-level failures itself. Transient
 * outcomes (RETRY_SCHEDULED, RUNNING_ELSEWHERE, QUEUED) are polled out; terminal provider
 * failures are retried at most once before surfacing a user-facing message.
 */
final class PlatformMinutesTranscriber implements MinutesPorts.Transcriber {

    /** How long to wait for an in-flight transcription before giving up. */
    private static final Duration MAX_WAIT = Duration.ofHours(2);
    /**
     * Pause between attempts; with MAX_WAIT at two hours, that allows about 7200 / 15 = 480 waits
     * before the deadline trips.
     */
    private static final Duration POLL = Duration.ofSeconds(15);
    /**
     * A second failure outcome throws, so a provider failure is retried exactly once.
     */
    private static final int MAX_FAILURES = 2;

    private final VideoSubtitleService subtitles;
    private final VideoSubtitleTrackRepository tracks;
    private final Clock clock;
    private final Sleeper sleeper;

    PlatformMinutesTranscriber(VideoSubtitleService subtitles,
                               VideoSubtitleTrackRepository tracks,
                               Clock clock,
                               Sleeper sleeper) {
        this.subtitles = subtitles;
        this.tracks = tracks;
        this.clock = clock;
        this.sleeper = sleeper;
    }

    @Override
    public MinutesPorts.Transcript transcribe(VideoAsset video, UUID userId) {
        // The source attachment id is what pick looks up tracks by, so without it there is nothing
        // to read back.
        UUID source = video.getSourceAttachmentId();
        if (source == null) {
            throw new MinutesFailure("MINUTES_NOT_UPLOADED", "Source file is missing", true);
        }
        // The deadline is fixed once, before the loop, so it bounds the whole wait across all
        // attempts, not each attempt.
        Instant deadline = clock.instant().plus(MAX_WAIT);
        // Set only in the default branch; CREATED and READY pass true to read directly.
        boolean called = false;
        int failures = 0;
        while (true) {
            // The service reports its result as an outcome rather than an exception, so every
            // attempt is a fresh call that the switch below interprets.
            ArtifactAttemptResult r = subtitles.ensureDefaultTrackForMinutes(video.getId(), userId);
            switch (r.outcome()) {
                case CREATED, READY, READY_WITH_WARNINGS -> {
                    return read(source, true);
                }
                // A track that already existed is read with the current flag, so this is false
                // unless an earlier attempt hit a failure outcome.
                case ALREADY_READY -> {
                    return read(source, called);
                }
                case NOT_APPLICABLE, WAITING_DEPENDENCY, SKIPPED_BY_POLICY ->
                        throw refusal(r, called);
                case NO_AUDIO, NO_SPEECH ->
                        throw new MinutesFailure("MINUTES_NO_SPEECH",
                                "No speech was recognised in the recording", !called);
                case RUNNING_ELSEWHERE, QUEUED, RETRY_SCHEDULED -> {
                    // transient — fall through to the deadline check and keep polling
                }
                // Every outcome not listed above, including enum constants added later, lands
                // here. Trace: the first failure sets failures to 1, which is below 2, so the loop
                // goes on to the deadline check and sleeps; the second failure throws with the
                // code, plus ": message" when a message is present.
                default -> {
                    called = true;
                    failures++;
                    if (failures >= MAX_FAILURES) {
                        throw new MinutesFailure("MINUTES_TRANSCRIPTION_FAILED",
                                r.code() + (r.message() == null ? "" : ": " + r.message()), false);
                    }
                }
            }
            // Checked only after an attempt that did not return or throw, so at least one call is
            // always made, even past the deadline.
            if (clock.instant().isAfter(deadline)) {
                throw new MinutesFailure("MINUTES_TRANSCRIPTION_FAILED",
                        "Transcription did not finish in time", !called);
            }
            try {
                sleeper.sleep(POLL);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before converting to MinutesFailure, so callers
                // can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new MinutesFailure("MINUTES_INTERRUPTED", "Interrupted", !called);
            }
        }
    }

    /** Waits between polls. */
    interface Sleeper {
        void sleep(Duration duration) throws InterruptedException;
    }

    /**
     * Maps refusal codes from the service to minutes errors; a null code becomes an empty string
     * first, because a switch on a null String throws NullPointerException, and unknown codes are
     * passed through as the message.
     */
    private static MinutesFailure refusal(ArtifactAttemptResult r, boolean called) {
        String code = r.code() == null ? "" : r.code();
        return switch (code) {
            case "TRANSCRIPTION_DISABLED", "TRANSCRIPTION_PROVIDER_NOT_CONFIGURED" ->
                    new MinutesFailure("MINUTES_AI_DISABLED", "Transcription is not configured", !called);
            case "SOURCE_ATTACHMENT_MISSING" ->
                    new MinutesFailure("MINUTES_NOT_UPLOADED", "Source file is missing", !called);
            case "EDITOR_ACCESS_REQUIRED" ->
                    new MinutesFailure("MINUTES_FORBIDDEN", "Editor access is required", !called);
            default ->
                    new MinutesFailure("MINUTES_TRANSCRIPTION_FAILED", code, !called);
        };
    }

    /**
     * Throws when no usable track exists; otherwise converts each parsed cue, dropping null cues
     * and cues whose text is null or blank, and takes the language from the chosen track.
     */
    private MinutesPorts.Transcript read(UUID source, boolean called) {
        VideoSubtitleTrack track = pick(source);
        if (track == null) {
            throw new MinutesFailure("MINUTES_TRANSCRIPTION_FAILED",
                    "Transcript was not saved", !called);
        }
        List<MinutesPorts.Cue> cues = new ArrayList<>();
        // usable has already ensured that the payload is non-null and non-blank before it reaches
        // the parser.
        for (WebVttUtils.Cue c : WebVttUtils.parseCues(track.getPayload())) {
            if (c == null || c.text() == null || c.text().isBlank()) {
                continue;
            }
            cues.add(new MinutesPorts.Cue(c.startSec(), c.endSec(), c.text()));
        }
        return new MinutesPorts.Transcript(cues, track.getLang(), called);
    }

    /**
     * Two queries: the default tracks first, then every track for the source in ascending creation
     * order. A disabled or empty default reappears in the second list, but it is rejected there
     * again.
     */
    private VideoSubtitleTrack pick(UUID source) {
        // the default track first, else the oldest usable track
        for (VideoSubtitleTrack t : tracks.findBySourceAttachmentIdAndIsDefaultTrue(source)) {
            if (usable(t)) {
                return t;
            }
        }
        for (VideoSubtitleTrack t : tracks.findBySourceAttachmentIdOrderByCreatedAtAsc(source)) {
            if (usable(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * A track counts only when it exists, is not disabled and has a non-blank payload.
     */
    private static boolean usable(VideoSubtitleTrack t) {
        return t != null
                && !t.isDisabled()
                && t.getPayload() != null
                && !t.getPayload().isBlank();
    }
}
