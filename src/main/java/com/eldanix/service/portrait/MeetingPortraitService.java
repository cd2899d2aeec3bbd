package com.eldanix.service.portrait;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingPerson;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.CameraOnSegmentService;
import com.eldanix.service.ContentStorageService;
import com.eldanix.service.LiveKitParticipantRecordingProcessor;
import com.eldanix.service.MeetingPersonService;
import com.eldanix.service.MeetingShortService;
import com.eldanix.service.MeetingWorkspaceResolver;
import com.eldanix.service.StreamedContent;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Cuts a still picture of meeting participants out of a composited meeting
 * recording.
 *
 * <p>Every participant's own audio track is aligned against the recording's
 * audio. The meeting is cut into stretches in which the room's roster did not
 * change; in such a stretch the grid layout is read from the frames, faces are
 * found per tile, and a tile is given to a person when the motion of its mouth
 * region follows that person's speech better than the other tiles do. People
 * left without a picture are looked for in stretches where they were alone in
 * the room.
 *
 * <p>Face work is delegated to a {@link FaceFinder}; without a detector the
 * service reports "DISABLED".
 */
@Slf4j
@Service
public class MeetingPortraitService {

    /**
     * Audio is decoded at 16 kHz. Speech analysis runs at 10 slots per second, one slot per 100
     * ms.
     */
    private static final int AUDIO_RATE = 16_000;
    private static final int ANALYSIS_HZ = 10;

    /** Envelope rate the audio alignment runs at. */
    private static final int SYNC_HZ = 50;

    /** Peak separation a track needs to be placed when the roster gives a prior start. */
    private static final double MIN_SYNC_SEPARATION = 1.12;

    /** Peak separation a track needs to be placed when there is no prior start. */
    private static final double MIN_SYNC_SEPARATION_UNBRACKETED = 1.5;

    /** How far either side of the roster prior the alignment searches. */
    private static final double SYNC_PRIOR_WINDOW_SECONDS = 30.0;

    /** Padding passed to the solo-presence search. */
    private static final double WINDOW_PAD_SECONDS = 2.0;

    /** Shortest stable-roster stretch worth reading. */
    private static final double MIN_WINDOW_SECONDS = 20.0;

    /** Guard around other people's presence when looking for stretches somebody spent alone. */
    private static final double SOLO_GUARD_SECONDS = 10.0;

    /** Solo stretches tried per person. */
    private static final int SOLO_WINDOWS_TRIED = 3;

    /** Padding around roster changes when cutting stable-roster stretches. */
    private static final double ROSTER_PAD_SECONDS = 10.0;

    /** Stable-roster stretches tried for tiles. */
    private static final int TILE_WINDOWS_TRIED = 3;

    /** Frames read per second of a solo stretch. */
    private static final double SOLO_FRAMES_PER_SECOND = 2.0;

    /** Envelope floor below which nothing counts as speech. */
    private static final double SPEECH_FLOOR_RMS = 0.02;

    /** Quantile the speech threshold cuts at. */
    private static final double SPEECH_QUANTILE = 0.7;

    /** Guard around speech when building the exclusive and quiet masks. */
    private static final double SPEECH_GUARD_SECONDS = 0.8;

    /** A cell below this mean luminance is treated as a camera that is off. */
    private static final double DARK_MEAN = 12.0;

    /** Frames probed for the grid layout decision. */
    private static final int GRID_PROBE_FRAMES = 12;

    /**
     * Side of the square portrait, in pixels.
     */
    private static final int PORTRAIT_PIXELS = 512;
    /**
     * Each ffmpeg process gets 5 minutes.
     */
    private static final int PROCESS_TIMEOUT_SECONDS = 300;

    /**
     * Reported as Portrait.origin: a tile matched by lip motion, or a frame from a stretch the
     * person spent alone.
     */
    public static final String ORIGIN_TILE = "tile";
    public static final String ORIGIN_ALONE = "alone";

    private final LiveKitRecordingRepository recordingRepository;
    private final LiveKitParticipantRecordingRepository participantRepository;
    private final ContentStorageService contentStorageService;
    private final AttachmentService attachmentService;
    private final MeetingPersonService personService;
    private final MeetingWorkspaceResolver workspaceResolver;
    private final FaceFinder faceFinder;
    private final ExternalConfig config;
    private final ObjectProvider<MeetingShortService.MediaSourceAccess> mediaSource;

    /** Optional: without it no camera-on information is used. */
    @Autowired(required = false)
    private CameraOnSegmentService cameraOnSegments;

    /**
     * The ffmpeg binary is shared with subtitle transcription; the default name is looked up on
     * the PATH.
     */
    @Value("${video.subtitles.transcription.audio.ffmpeg:ffmpeg}")
    private String ffmpegBinary;

    @Value("${meeting.portraits.enabled:true}")
    private boolean enabled;

    /** Longest footage read from one stretch. */
    @Value("${meeting.portraits.analysis-max-seconds:600}")
    private double analysisMaxSeconds;

    /** Frames the tile comparison samples per stretch. */
    @Value("${meeting.portraits.sample-frames:120}")
    private int sampleFrames;

    /** The smallest face and portrait crop accepted, in pixels. */
    @Value("${meeting.portraits.min-face-pixels:90}")
    private int minFacePixels;

    /**
     * This and the next two are passed unchanged to PortraitAssignment.decide. The scores it gets
     * are speaking-to-quiet motion ratios, where 1.0 means the mouth moved no more while the
     * person spoke.
     */
    @Value("${meeting.portraits.min-score:1.15}")
    private double minScore;

    @Value("${meeting.portraits.min-margin:1.35}")
    private double minMargin;

    @Value("${meeting.portraits.min-exclusive-seconds:2.5}")
    private double minExclusiveSeconds;

    /** Below this alignment peak a track is not placed by its audio. */
    @Value("${meeting.portraits.min-sync-peak:0.05}")
    private double minSyncPeak;

    /** Seconds a person must have spent alone in the room to be looked for there. */
    @Value("${meeting.portraits.min-solo-seconds:8.0}")
    private double minSoloSeconds;

    public MeetingPortraitService(
            LiveKitRecordingRepository recordingRepository,
            LiveKitParticipantRecordingRepository participantRepository,
            ContentStorageService contentStorageService,
            AttachmentService attachmentService,
            MeetingPersonService personService,
            MeetingWorkspaceResolver workspaceResolver,
            FaceFinder faceFinder,
            ExternalConfig config,
            ObjectProvider<MeetingShortService.MediaSourceAccess> mediaSource) {
        this.recordingRepository = recordingRepository;
        this.participantRepository = participantRepository;
        this.contentStorageService = contentStorageService;
        this.attachmentService = attachmentService;
        this.personService = personService;
        this.workspaceResolver = workspaceResolver;
        this.faceFinder = faceFinder;
        this.config = config;
        this.mediaSource = mediaSource;
    }

    /** True only when the layer is on AND a detector is actually installed. */
    public boolean isAvailable() {
        return enabled && faceFinder.isAvailable();
    }

    // ------------------------------------------------------------------
    // Module-facing API

    public record Portrait(UUID personId, String displayName, UUID attachmentId, String url,
                           int tile, double score, double atSecond, String origin) {}

    /**
     * Outcome of one extraction, so callers can tell "no layout" from
     * "no faces" from "done" apart. {@code portraits} may be empty even when
     * {@code status} is DONE.
     */
    public record Result(String status, List<Portrait> portraits, Map<String, String> skipped, List<String> notes) {

        /**
         * A null note gives an empty notes list; all collections are empty and immutable.
         */
        public static Result of(String status, String note) {
            return new Result(status, List.of(), Map.of(), note == null ? List.of() : List.of(note));
        }
    }

    // ------------------------------------------------------------------
    // Per-participant input

    /** One participant with their own audio track and when it started. */
    private record Attendee(String identity, UUID userId, String name, String fileUrl, Date startedAt) {
        /**
         * A blank name falls back to the identity.
         */
        String label() {
            return name == null || name.isBlank() ? identity : name;
        }

        /**
         * The prefixes keep a user id and an identity with the same text from colliding.
         */
        static String personKey(UUID userId, String identity) {
            return userId != null ? "user:" + userId : "identity:" + identity;
        }

        /**
         * People with a linked user are keyed by the user, so several
         * identities of one person count as one person.
         */
        String personKey() {
            return personKey(userId, identity);
        }
    }

    /** Everything one audible attendee yielded: the envelope and how (if) it was placed on the clock. */
    private record Heard(Attendee attendee, float[] envelope, Double prior,
                         EnvelopeSync.Alignment alignment, boolean placed) {}

    /** Why an attendee's track could not be placed on the recording. */
    private static String whyNotPlaced(Heard track, List<Double> skews) {
        if (track.prior() == null) {
            return String.format(Locale.ROOT,
                    "их дорожку не с чем сверить: отметки о старте её егресса нет, а по звуку совпадения не нашлось"
                            + " (лучшее %.3f)",
                    track.alignment().peak());
        }
        // The clock explanation is added only for tracks with a roster start, since only those
        // could have been placed by a clock.
        String clock = " " + RecordingClock.whyNoClock(skews, 2, 1.0);
        if (track.alignment().separation() <= 0.0) {
            return String.format(Locale.ROOT,
                    "их речи в сведённой записи не слышно: лучшее совпадение %.3f, то есть связи нет ни на одном сдвиге —"
                            + " сверять не с чем.", track.alignment().peak()) + clock;
        }
        return String.format(Locale.ROOT,
                "их дорожка совпала с записью неоднозначно (совпадение %.3f, запас x%.2f).",
                track.alignment().peak(), track.alignment().separation()) + clock;
    }

    // ------------------------------------------------------------------
    // Tile: one cell of the grid and what was found in it

    private static final class LiveTile {
        /**
         * Filled in by findFaces; index is the cell number in grid, and hits the number of frames
         * with a face. mouthMotion is set in place before matching.
         */
        int index;
        GridLayout grid;
        GridLayout.Cell cell;
        Rectangle medianFace;          // tile-local
        int hits;
        /** Matching input: mouth-region motion per analysis slot. */
        double[] mouthMotion;
        /** Best judged frame so far (decoded again from this file when stored). */
        Path bestFrame;
        FaceFinder.Face bestFace;
        PortraitFrameQuality.Verdict bestVerdict;
        double bestAtSecond;
    }

    // ------------------------------------------------------------------
    // Entry points

    /**
     * Extract stored-face portraits for every participant of {@code recordingId}.
     * A failure is logged and reported as {@code FAILED}.
     *
     * @param recordingId recording to analyse
     * @return a {@link Result}; binary bytes are never part of it.
     */
    public Result extract(UUID recordingId) {
        if (!enabled) {
            return Result.of("DISABLED", "meeting.portraits.enabled is false");
        }
        if (!faceFinder.isAvailable()) {
            return Result.of("DISABLED", "в сборке нет ни одного детектора лиц");
        }
        LiveKitRecording recording = recordingId == null ? null
                : recordingRepository.findById(recordingId).orElse(null);
        if (recording == null) {
            return Result.of("NOT_FOUND", "no such recording");
        }
        // Checked before the workspace lookup and the track query, so an unfinished meeting
        // touches nothing else.
        if (recording.getSummaryPageId() == null || recording.getSourceAttachmentId() == null) {
            // Without a page and a stored recording there is nothing to read or attach to.
            return Result.of("NOT_READY", "the meeting has no page or no stored recording yet");
        }
        UUID workspaceId = workspaceResolver.resolve(recording);
        if (workspaceId == null) {
            return Result.of("NOT_APPLICABLE", "the meeting does not belong to a workspace");
        }
        List<Attendee> attendees = attendees(recordingId);
        // Attendees are counted before any track is downloaded, so unreadable tracks can still
        // leave fewer than two.
        if (attendees.size() < 2) {
            return Result.of("NOT_APPLICABLE",
                    "a composited grid needs at least two participants with their own audio track");
        }
        // The temp directory is created only after every early return. finally removes it even on
        // failure; it is still null when createTempDirectory itself threw.
        Path workspaceDir = null;
        try {
            workspaceDir = Files.createTempDirectory("meeting-portraits-");
            return run(recording, workspaceId, attendees, workspaceDir);
        } catch (Exception e) {
            // Portraits are an extra: a failure must not fail the meeting.
            log.warn("Portrait extraction failed; the meeting page is unaffected."
                            + " recordingId={} errorType={} error={}",
                    recordingId, e.getClass().getSimpleName(), e.getMessage());
            return Result.of("FAILED", e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            deleteTree(workspaceDir);
        }
    }

    private Result run(LiveKitRecording recording, UUID workspaceId,
                       List<Attendee> attendees, Path dir) throws Exception {
        List<String> notes = new ArrayList<>();
        Map<String, String> skipped = new LinkedHashMap<>();

        Path composite = materializeComposite(recording, dir);
        // Alignment runs on a finer envelope than the speech analysis.
        byte[] compositePcm = readAudio(composite);
        float[] compositeSyncEnvelope = SpeechActivity.envelope(compositePcm, AUDIO_RATE, SYNC_HZ);
        if (compositeSyncEnvelope.length == 0) {
            return Result.of("NO_MEDIA", "the recording has no readable audio");
        }
        // Recording length comes from the 50 Hz envelope: 3000 values make 60 s.
        double compositeSeconds = compositeSyncEnvelope.length / (double) SYNC_HZ;

        Map<String, double[]> presence = new LinkedHashMap<>(); // person -> [start, end) in seconds
        Map<String, boolean[]> speaking = new LinkedHashMap<>();
        Map<String, Attendee> byLabel = new LinkedHashMap<>();
        List<Heard> heard = new ArrayList<>();

        // First pass: align every track against the recording's audio.
        for (Attendee attendee : attendees) {
            // The file name counts only tracks heard so far, so a name can be used again after a
            // skipped track. Every copy replaces an existing file.
            Path audio = materializeUrl(attendee.fileUrl(), dir, "track-" + heard.size() + ".ogg");
            if (audio == null) {
                skipped.put(attendee.label(), "their audio track could not be read");
                continue;
            }
            byte[] pcm;
            try {
                pcm = readAudio(audio);
            } catch (IOException e) {
                skipped.put(attendee.label(), "their audio track could not be decoded");
                continue;
            }
            // Both envelopes come from the same PCM: the 50 Hz one drives alignment, the 10 Hz one
            // drives speech detection and presence.
            float[] syncEnvelope = SpeechActivity.envelope(pcm, AUDIO_RATE, SYNC_HZ);
            float[] envelope = SpeechActivity.envelope(pcm, AUDIO_RATE, ANALYSIS_HZ);
            if (envelope.length == 0 || syncEnvelope.length == 0) {
                skipped.put(attendee.label(), "their audio track is empty");
                continue;
            }
            // With a roster prior the search stays around it; without one it
            // spans the whole recording.
            Double prior = priorOffsetSeconds(recording, attendee);
            // Without a roster start the search runs from 10 s before the recording to its end.
            // With one, it is the prior ±30 s: a prior of 42 s searches 12 s to 72 s.
            double searchFrom = prior == null ? -10.0 : prior - SYNC_PRIOR_WINDOW_SECONDS;
            double searchTo = prior == null ? compositeSeconds
                    : prior + SYNC_PRIOR_WINDOW_SECONDS;
            // A search over the whole recording needs a clearer peak.
            double requiredSeparation = prior == null
                    ? MIN_SYNC_SEPARATION_UNBRACKETED : MIN_SYNC_SEPARATION;
            EnvelopeSync.Alignment alignment = EnvelopeSync.align(
                    syncEnvelope, compositeSyncEnvelope, SYNC_HZ, searchFrom, searchTo);
            // Both the absolute peak and its separation must pass, so a strong but ambiguous peak
            // does not place the track.
            boolean placed = alignment.peak() >= minSyncPeak
                    && alignment.separation() >= requiredSeparation;
            heard.add(new Heard(attendee, envelope, prior, alignment, placed));
        }

        // The difference between the audio offset and the roster prior of every
        // placed track gives the recording clock, which then places the tracks
        // whose audio could not be matched.
        List<Double> skews = new ArrayList<>();
        // Only tracks placed by their audio that also have a roster start feed the clock. The skew
        // is audio offset minus prior: a track heard at 45.3 s with a roster start of 42.0 s gives
        // a skew of 3.3 s.
        for (Heard track : heard) {
            if (track.placed() && track.prior() != null) {
                skews.add(track.alignment().offsetSeconds() - track.prior());
            }
        }
        Optional<RecordingClock.Clock> clock = RecordingClock.of(skews);
        clock.ifPresent(value -> notes.add("часы записи: " + value.describe()));

        for (Heard track : heard) {
            // Labels are made unique, so two attendees with the same display name stay apart as
            // "X" and "X #2" in the maps keyed by label.
            String label = uniqueLabel(byLabel, track.attendee().label());
            double start;
            if (track.placed()) {
                start = track.alignment().offsetSeconds();
                notes.add(String.format(Locale.ROOT,
                        "%s: track starts at %.2fs of the recording (match %.2f, separation x%.2f)",
                        label, start, track.alignment().peak(), track.alignment().separation()));
            } else if (clock.isEmpty() || track.prior() == null) {
                skipped.put(track.attendee().label(), whyNotPlaced(track, skews));
                continue;
            } else {
                start = clock.get().place(track.prior());
                notes.add(String.format(Locale.ROOT,
                        "%s: их речи в сведённой записи не слышно (совпадение %.3f); дорожка поставлена по часам записи"
                                + " на %.2fс — %s",
                        label, track.alignment().peak(), start, clock.get().describe()));
            }
            byLabel.put(label, track.attendee());
            // Presence ends where the 10 Hz envelope ends: a 6000-value envelope starting at 12.5
            // s covers [12.5, 612.5).
            presence.put(label, new double[]{start, start + track.envelope().length / (double) ANALYSIS_HZ});
            speaking.put(label, SpeechActivity.active(track.envelope(), SPEECH_QUANTILE, SPEECH_FLOOR_RMS));
        }
        if (presence.isEmpty()) {
            return new Result("NOT_APPLICABLE", List.of(), skipped, notes);
        }

        // Who was in the room when, per person. Without a recorded roster the
        // placed tracks stand in for it.
        Map<String, List<SoloPresence.Interval>> inRoom = occupancy(recording, compositeSeconds);
        // Without a roster, each placed track becomes one presence interval under its person key,
        // capped at the recording's end.
        if (inRoom.isEmpty()) {
            presence.forEach((label, bounds) -> inRoom
                    .computeIfAbsent(byLabel.get(label).personKey(), key -> new ArrayList<>())
                    .add(new SoloPresence.Interval(bounds[0], Math.min(bounds[1], compositeSeconds))));
        }
        // Stretches in which nobody came and nobody left.
        List<RosterWindows.Window> windows = RosterWindows.stable(inRoom, ROSTER_PAD_SECONDS,
                MIN_WINDOW_SECONDS, 2);
        List<Portrait> made = new ArrayList<>();
        Set<String> withPortrait = new LinkedHashSet<>();
        // Tracks that covered at least one of the stretches read.
        Set<String> everMatchable = new LinkedHashSet<>();
        String tileStatus = "NOT_APPLICABLE";
        // Why the tiles gave nobody a portrait, said once for everybody.
        String tileRefusal = null;
        // The first refusal that came from reading the frames replaces the generic one.
        boolean refusalSeenTheRecording = false;
        int tilesWithFaces = 0;
        int windowsTried = 0;
        if (windows.isEmpty()) {
            tileRefusal = RosterWindows.whyNoWindow(inRoom, ROSTER_PAD_SECONDS, MIN_WINDOW_SECONDS, 2);
            notes.add(tileRefusal);
        }
        for (RosterWindows.Window window : windows) {
            if (windowsTried >= TILE_WINDOWS_TRIED) {
                break;
            }
            if (tileRefusal == null) {
                tileRefusal = "в отрезке неизменного состава (" + window.describe()
                        + ") плитка не определилась";
            }
            if (!RosterWindows.isConstant(window, inRoom)) {
                notes.add(String.format(Locale.ROOT,
                        "отрезок с %.1fс отброшен: состав внутри него всё-таки менялся", window.from()));
                continue;
            }
            Map<String, double[]> matchable = new LinkedHashMap<>();
            Map<String, boolean[]> theirSpeech = new LinkedHashMap<>();
            for (Map.Entry<String, double[]> entry : presence.entrySet()) {
                Attendee attendee = byLabel.get(entry.getKey());
                double[] bounds = entry.getValue();
                // A track must cover the whole stretch: it starts no later than the stretch, and
                // its end, capped at the recording's end, is no earlier. A partial track would
                // read as silence in the part it misses and spoil the quiet baseline.
                if (attendee == null || !window.roster().contains(attendee.personKey())
                        || bounds[0] > window.from() || Math.min(bounds[1], compositeSeconds) < window.to()) {
                    continue;
                }
                everMatchable.add(entry.getKey());
                matchable.put(entry.getKey(), bounds);
                theirSpeech.put(entry.getKey(), speaking.get(entry.getKey()));
            }
            // allMatch is also true for an empty set, so a stretch that no track covers is passed
            // over without counting towards TILE_WINDOWS_TRIED.
            if (matchable.keySet().stream().allMatch(withPortrait::contains)) {
                continue;
            }
            Set<String> cameraPeople = cameraOnPeople(recording, window, compositeSeconds);
            List<String> cameraLabels = matchable.keySet().stream()
                    .filter(label -> byLabel.get(label) != null
                            && cameraPeople.contains(byLabel.get(label).personKey()))
                    .toList();
            // Only stretches that are actually read count towards TILE_WINDOWS_TRIED. Stretches
            // dropped for a changing roster, or because nobody in them still needs a picture, do
            // not count.
            windowsTried++;
            Placement placement = place(composite, window.from(), window.seconds(), window.people(),
                    "window-" + windowsTried, matchable, theirSpeech, cameraPeople, cameraLabels,
                    dir, notes, skipped);
            // Only the first refusal that came from reading frames replaces the generic one; later
            // stretches cannot overwrite it.
            if (!refusalSeenTheRecording && placement.refusal() != null && !placement.refusal().isBlank()) {
                tileRefusal = placement.refusal();
                refusalSeenTheRecording = true;
            }
            // NO_MEDIA means the recording's frames cannot be read. The run returns here, without
            // trying later stretches or the solo search.
            if (placement.outcome() == null) {
                if ("NO_MEDIA".equals(placement.status())) {
                    return new Result(placement.status(), List.of(), skipped, notes);
                }
                tileStatus = placement.status();
                continue;
            }
            tileStatus = "DONE";
            tilesWithFaces = Math.max(tilesWithFaces, placement.tiles().size());
            for (Map.Entry<String, Integer> entry : placement.outcome().assigned().entrySet()) {
                // The first stretch that gives a label a portrait wins; later stretches leave that
                // label alone.
                if (withPortrait.contains(entry.getKey())) {
                    continue;
                }
                LiveTile tile = placement.tileAt(entry.getValue());
                // tileAt returns null when the assigned index is not among the tiles kept.
                if (tile == null || tile.bestFrame == null || tile.bestVerdict == null) {
                    skipped.put(entry.getKey(),
                            "no frame of that tile is good enough to be somebody's picture");
                    continue;
                }
                Attendee attendee = byLabel.get(entry.getKey());
                PortraitAssignment.Evidence evidence = placement.evidence().get(entry.getKey());
                Optional<Portrait> portrait = store(recording, workspaceId, attendee,
                        shotOf(tile, evidence));
                if (portrait.isPresent()) {
                    made.add(portrait.get());
                    // Other labels of the same person are served too.
                    served(entry.getKey(), byLabel, withPortrait);
                    // An earlier stretch's refusal no longer applies.
                    skipped.remove(entry.getKey());
                } else {
                    skipped.put(entry.getKey(), "the portrait could not be stored");
                }
            }
        }
        // putIfAbsent keeps any more specific reason a stretch already recorded.
        for (String label : presence.keySet()) {
            if (withPortrait.contains(label)) {
                continue;
            }
            // A track that covered none of the stretches read is told so
            // rather than inheriting the tile refusal.
            if (!everMatchable.contains(label) && tileRefusal != null) {
                skipped.putIfAbsent(label,
                        "их дорожка не накрывает ни один из разобранных отрезков неизменного состава,"
                                + " по которым определялись плитки");
            } else {
                skipped.putIfAbsent(label,
                        tileRefusal != null ? tileRefusal : "плитка не определилась");
            }
        }

        int fromSoloIntervals = addSoloPortraits(recording, workspaceId, composite, compositeSeconds,
                presence, byLabel, withPortrait, dir, made, skipped, notes);

        log.info("Meeting portraits done. recordingId={} tracks={} windows={} tried={} tilesWithFaces={} portraits={} alone={} skipped={}",
                recording.getId(), presence.size(), windows.size(), windowsTried, tilesWithFaces,
                made.size(), fromSoloIntervals, skipped.size());
        // The result is DONE as soon as any portrait was stored, whether from a tile or a solo
        // stretch. Otherwise it carries the status of the last stretch read.
        return new Result(made.isEmpty() ? tileStatus : "DONE", made, skipped, notes);
    }

    /**
     * Person keys whose camera was on throughout the window. Empty when that
     * information is not available.
     */
    private Set<String> cameraOnPeople(LiveKitRecording recording, RosterWindows.Window window,
                                        double compositeSeconds) {
        // With no camera information the set is empty, so the single-camera shortcuts in place
        // never fire.
        if (cameraOnSegments == null || recording.getId() == null) {
            return Set.of();
        }
        Set<String> out = new LinkedHashSet<>();
        // The segment service takes the recording length in milliseconds.
        cameraOnSegments
                .onThroughout(recording.getId(), window.from(), window.to(), compositeSeconds * 1000.0)
                .forEach(segment -> out.add(Attendee.personKey(segment.getParticipantId(),
                        segment.getSpeakerKey())));
        return out;
    }

    /** Marks every label of the same person as having a portrait. */
    private static void served(String label, Map<String, Attendee> byLabel, Set<String> withPortrait) {
        // A label with no attendee marks only itself.
        Attendee attendee = byLabel.get(label);
        if (attendee == null) {
            withPortrait.add(label);
            return;
        }
        byLabel.forEach((other, who) -> {
            if (who.personKey().equals(attendee.personKey())) {
                withPortrait.add(other);
            }
        });
    }

    /** A chosen face together with the frame, cell and grid position it came from. */
    private record Shot(Path file, Rectangle cell, FaceFinder.Face face, Rectangle usualFace,
                        double atSecond, MeetingPersonService.GridTile gridTile,
                        int tileIndex, double score, String origin) {}

    /**
     * The grid position is the median face's centre as a fraction of the cell. A face at x 100,
     * width 80, in a 400-wide cell gives (100 + 40) / 400 = 0.35.
     */
    private static Shot shotOf(LiveTile tile, PortraitAssignment.Evidence evidence) {
        Rectangle cell = new Rectangle(tile.cell.x(), tile.cell.y(), tile.cell.width(), tile.cell.height());
        return new Shot(tile.bestFrame, cell, tile.bestFace, tile.medianFace, tile.bestAtSecond,
                new MeetingPersonService.GridTile(tile.index, tile.grid.rows(), tile.grid.cols(),
                        clampFraction((tile.medianFace.x + tile.medianFace.width / 2.0) / tile.cell.width()),
                        clampFraction((tile.medianFace.y + tile.medianFace.height / 2.0) / tile.cell.height())),
                tile.index, evidence == null || evidence.scores() == null ? 0.0
                        : evidence.scores().getOrDefault(tile.index, 0.0), ORIGIN_TILE);
    }

    /** Everybody still without a picture, looked for in stretches they spent alone in the room. */
    private int addSoloPortraits(LiveKitRecording recording, UUID workspaceId, Path composite,
                                  double compositeSeconds, Map<String, double[]> presence,
                                  Map<String, Attendee> byLabel, Set<String> withPortrait, Path dir,
                                  List<Portrait> made, Map<String, String> skipped,
                                  List<String> notes) throws Exception {
        // The roster is read again here. When it is empty, no other sessions exist to exclude.
        Map<String, List<SoloPresence.Interval>> inRoom = occupancy(recording, compositeSeconds);
        int done = 0;
        // slot advances only for people who reach the frame search, which gives each of them their
        // own frame directories.
        int slot = 0;
        for (String label : SoloPresence.unplaced(presence.keySet(), withPortrait)) {
                if (withPortrait.contains(label)) {
                    continue;
                }
                Attendee attendee = byLabel.get(label);
                double[] measured = presence.get(label);
                if (attendee == null || measured == null) {
                    continue;
                }
                SoloPresence.Interval own = new SoloPresence.Interval(
                        measured[0], Math.min(measured[1], compositeSeconds));
                List<SoloPresence.Interval> others = new ArrayList<>();
                // Sessions under the same person key are left out, so another identity of the same
                // user does not stop them counting as alone.
                inRoom.forEach((person, sessions) -> {
                    if (!person.equals(attendee.personKey())) {
                        others.addAll(sessions);
                    }
                });
                List<SoloPresence.Interval> alone = SoloPresence.alone(own, others,
                        SOLO_GUARD_SECONDS, WINDOW_PAD_SECONDS, minSoloSeconds);
                if (alone.isEmpty()) {
                    skipped.merge(label,
                            "и в комнате они не оставались одни ни разу, так что лицо приписать не по чему",
                            (was, add) -> was + "; " + add);
                    continue;
                }
                notes.add(String.format(Locale.ROOT,
                        "%s: был в комнате один %.1fс, самый длинный отрезок начинается на %.1fс — ищем лицо там",
                        label,
                        alone.stream().mapToDouble(SoloPresence.Interval::seconds).sum(),
                        alone.get(0).from()));
                SoloFrameChoice.Shot shot = soloShot(composite, alone, dir, slot++, skipped, label);
                if (shot == null) {
                    continue;
                }
                Optional<Portrait> portrait = store(recording, workspaceId, attendee,
                        new Shot(shot.file(), shot.cell(), shot.face(), shot.face().box(),
                                shot.atSecond(), null, -1, shot.verdict().score(), ORIGIN_ALONE));
                if (portrait.isPresent()) {
                    made.add(portrait.get());
                    // Other labels of the same person are served too.
                    served(label, byLabel, withPortrait);
                    skipped.remove(label);
                    done++;
                } else {
                    skipped.put(label, "the portrait could not be stored");
                }
            }
        return done;
    }

    /**
     * Reads up to {@link #SOLO_WINDOWS_TRIED} solo stretches and returns the
     * first shot the chooser accepts; when none does, the reason is merged into
     * {@code skipped}.
     */
    private SoloFrameChoice.Shot soloShot(Path composite, List<SoloPresence.Interval> windows, Path dir,
                                          int slot, Map<String, String> skipped, String label) throws Exception {
        String refusal = null;
        for (int w = 0; w < windows.size() && w < SOLO_WINDOWS_TRIED; w++) {
            SoloPresence.Interval window = windows.get(w);
            double seconds = Math.min(window.seconds(), analysisMaxSeconds);
            // A solo stretch is read at 2 frames per second, at least 8 frames and at most max(8,
            // sampleFrames). With the default of 120, a 30 s stretch gives 60 frames, a 3 s
            // stretch gives 8, and a 600 s stretch gives 120.
            int count = (int) Math.max(8L, Math.min(Math.max(8, sampleFrames),
                    Math.round(seconds * SOLO_FRAMES_PER_SECOND)));
            List<Path> frames = sampleFrames(composite, window.from(), seconds, dir, "alone-" + slot + "-" + w, count);
            // Each stretch gets a fresh chooser, so the refusal reported is the one from the last
            // stretch tried.
            SoloFrameChoice.Chooser chooser = new SoloFrameChoice.Chooser(minFacePixels, faceFinder::smiles);
            for (int f = 0; f < frames.size(); f++) {
                BufferedImage image = ImageIO.read(frames.get(f).toFile());
                if (image == null) {
                    continue;
                }
                // Frames are taken as evenly spread from the start to the end of the stretch. With
                // 60 frames over 30 s, frame 59 is at start + 30 s.
                double second = window.from() + (frames.size() <= 1 ? 0.0
                        : seconds * f / (frames.size() - 1.0));
                chooser.offer(image, frames.get(f), faceFinder.facesIn(image), second);
            }
            if (chooser.best().isPresent()) {
                return chooser.best().get();
            }
            refusal = chooser.refusal();
        }
        skipped.merge(label,
                refusal == null ? "в отрезке единоличного присутствия не нашлось годного кадра" : refusal,
                (was, add) -> was + "; " + add);
        return null;
    }

    /** Per person, the intervals they were in the room, on the recording's clock. */
    private Map<String, List<SoloPresence.Interval>> occupancy(LiveKitRecording recording, double compositeSeconds) {
        Map<String, List<SoloPresence.Interval>> out = new LinkedHashMap<>();
        if (recording.getStartedAt() == null) {
            return out;
        }
        long zero = recording.getStartedAt().getTime();
        // Unlike attendees(), every track counts here, including those without an audio file.
        // People with no audio of their own still stop others from counting as alone.
        for (LiveKitParticipantRecording track
                : participantRepository.findByRecordingIdOrderByStartedAtAsc(recording.getId())) {
            if (track == null || track.getStartedAt() == null) {
                continue;
            }
            String identity = track.getParticipantIdentity() == null
                    ? String.valueOf(track.getId()) : track.getParticipantIdentity();
            // Times are seconds from the recording's start. A session without an end runs to the
            // end of the composite; one ending at or before its start is dropped.
            double from = (track.getStartedAt().getTime() - zero) / 1000.0;
            double to = track.getEndedAt() == null ? compositeSeconds
                    : (track.getEndedAt().getTime() - zero) / 1000.0;
            if (to <= from) {
                continue;
            }
            out.computeIfAbsent(Attendee.personKey(track.getParticipantUserId(), identity),
                    key -> new ArrayList<>()).add(new SoloPresence.Interval(from, to));
        }
        return out;
    }

    // ----- diarized recordings: speakers come from a transcript ----------
    //
    // For a recording with a transcript but no per-participant tracks, every
    // speaker's talk is taken from the transcript's spans, the tiles are
    // matched against it, and the crops are returned without being stored.

    /** One speaker's talk, as millisecond spans (the transcript's own clock). */
    public record SpeakerSpeech(String speakerKey, List<long[]> spansMs) {}

    /** What was cut out for one speaker. */
    public record SpeakerPortrait(String speakerKey, byte[] jpeg, int tile, int gridRows, int gridCols,
                                  double atSecond, double score) {}

    public record SpeakerPortraits(String status, List<SpeakerPortrait> portraits,
                                   Map<String, String> skipped, List<String> notes) {
        static SpeakerPortraits of(String status, String note) {
            return new SpeakerPortraits(status, List.of(), Map.of(), note == null ? List.of() : List.of(note));
        }
    }

    /**
     * Cut every speaker of a diarized recording out of its composite file and
     * answer with the pictures. Stores nothing.
     */
    public SpeakerPortraits forDiarizedMedia(UUID sourceAttachmentId, long durationMs,
                                              List<SpeakerSpeech> speakers) {
        if (!enabled) {
            return SpeakerPortraits.of("DISABLED", "meeting.portraits.enabled is false");
        }
        if (!faceFinder.isAvailable()) {
            return SpeakerPortraits.of("DISABLED", "в сборке нет ни одного детектора лиц");
        }
        if (sourceAttachmentId == null || speakers == null || speakers.size() < 2) {
            return SpeakerPortraits.of("NOT_APPLICABLE",
                    "a composited grid needs at least two speakers to tell tiles apart");
        }
        // 24 s is the shortest duration that still leaves 20 s once 2 s are trimmed from each end,
        // which equals MIN_WINDOW_SECONDS.
        if (durationMs < 24_000L) {
            return SpeakerPortraits.of("NOT_APPLICABLE", "the recording is too short to tell tiles apart");
        }
        Path workspaceDir = null;
        try {
            workspaceDir = Files.createTempDirectory("neighbour-portraits-");
            return fromSpeech(sourceAttachmentId, durationMs, speakers, workspaceDir);
        } catch (Exception e) {
            // The pictures are an addition: the answer goes on without them.
            log.warn("Portraits for a borrowed recording failed; the answer goes without them."
                            + " attachmentId={} errorType={} error={}",
                    sourceAttachmentId, e.getClass().getSimpleName(), e.getMessage());
            return SpeakerPortraits.of("FAILED", e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            deleteTree(workspaceDir);
        }
    }

    private SpeakerPortraits fromSpeech(UUID sourceAttachmentId, long durationMs,
                                         List<SpeakerSpeech> speakers, Path dir) throws Exception {
        List<String> notes = new ArrayList<>();
        Map<String, String> skipped = new LinkedHashMap<>();
        MeetingShortService.MediaSourceAccess media = mediaSource.getIfAvailable();
        if (media == null) {
            return SpeakerPortraits.of("NO_MEDIA", "this installation cannot open stored media");
        }
        Optional<InputStream> stream = media.open(sourceAttachmentId);
        if (stream.isEmpty()) {
            return SpeakerPortraits.of("NO_MEDIA", "the borrowed recording is no longer stored");
        }
        Path composite = dir.resolve("meeting.mp4");
        try (InputStream input = stream.get()) {
            Files.copy(input, composite, StandardCopyOption.REPLACE_EXISTING);
        }

        // Who talks when, taken from the transcript's spans.
        double durationSeconds = durationMs / 1000.0;
        // There is one slot per 100 ms, so 95 430 ms gives 954 slots.
        int slots = (int) Math.floor(durationSeconds * ANALYSIS_HZ);
        Map<String, double[]> presence = new LinkedHashMap<>();
        Map<String, boolean[]> speaking = new LinkedHashMap<>();
        for (SpeakerSpeech speaker : speakers) {
            if (speaker.speakerKey() == null || speaker.speakerKey().isBlank()) {
                continue;
            }
            boolean[] mask = mask(speaker.spansMs(), slots);
            if (SpeechActivity.count(mask) == 0) {
                skipped.put(speaker.speakerKey(), "the transcript has them saying nothing");
                continue;
            }
            // Every speaker is treated as present for the whole recording.
            presence.put(speaker.speakerKey(), new double[]{0.0, durationSeconds});
            speaking.put(speaker.speakerKey(), mask);
        }
        if (presence.size() < 2) {
            return new SpeakerPortraits("NOT_APPLICABLE", List.of(), skipped, notes);
        }

        // No roster and no camera information: the whole recording minus two
        // seconds at each end is one stretch.
        Placement placement = place(composite, 2.0, durationSeconds - 4.0, presence.size(),
                "frames", presence, speaking, Set.of(), List.of(), dir, notes, skipped);
        if (placement.outcome() == null) {
            return new SpeakerPortraits(placement.status(), List.of(), skipped, notes);
        }

        List<SpeakerPortrait> made = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : placement.outcome().assigned().entrySet()) {
            LiveTile tile = placement.tileAt(entry.getValue());
            if (tile == null || tile.bestFrame == null || tile.bestVerdict == null) {
                skipped.put(entry.getKey(), "no frame of that tile is good enough to be somebody's picture");
                continue;
            }
            byte[] jpeg = portraitJpeg(tile.bestFrame,
                    new Rectangle(tile.cell.x(), tile.cell.y(), tile.cell.width(), tile.cell.height()),
                    tile.bestFace.box());
            if (jpeg == null) {
                skipped.put(entry.getKey(), "the face in that tile is too small to be a picture");
                continue;
            }
            PortraitAssignment.Evidence evidence = placement.evidence().get(entry.getKey());
            made.add(new SpeakerPortrait(entry.getKey(), jpeg, tile.index,
                    tile.grid.rows(), tile.grid.cols(), tile.bestAtSecond,
                    evidence == null || evidence.scores() == null ? 0.0
                            : evidence.scores().getOrDefault(tile.index, 0.0)));
        }
        log.info("Cut portraits from a borrowed recording without storing any of them."
                        + " attachmentId={} speakers={} tilesWithFaces={} portraits={} skipped={}",
                sourceAttachmentId, presence.size(), placement.tiles().size(), made.size(), skipped.size());
        return new SpeakerPortraits("DONE", List.copyOf(made), skipped, notes);
    }

    /** Turn spans on the transcript's clock into the activity detector's grid. */
    private static boolean[] mask(List<long[]> spansMs, int slots) {
        boolean[] out = new boolean[Math.max(0, slots)];
        if (spansMs == null) {
            return out;
        }
        for (long[] span : spansMs) {
            if (span == null || span.length < 2) {
                continue;
            }
            // Span ends are rounded to the nearest 100 ms slot and clipped to the grid: [1234,
            // 2051] ms marks slots 12 to 20. A span whose end is not after its start marks
            // nothing.
            int from = (int) Math.max(0, Math.round(span[0] / 1000.0 * ANALYSIS_HZ));
            int to = (int) Math.min(out.length, Math.round(span[1] / 1000.0 * ANALYSIS_HZ));
            for (int i = from; i < to; i++) {
                out[i] = true;
            }
        }
        return out;
    }

    /** What placing a set of tracks in one stretch produced. */
    private record Placement(String status, String refusal, List<LiveTile> tiles,
                             PortraitAssignment.Outcome outcome,
                             Map<String, PortraitAssignment.Evidence> evidence) {

        static Placement refused(String status, String refusal) {
            return new Placement(status, refusal, List.of(), null, Map.of());
        }

        /**
         * null when no kept tile has that index.
         */
        LiveTile tileAt(int tile) {
            return tiles.stream().filter(it -> it.index == tile).findFirst().orElse(null);
        }
    }

    /**
     * Read one stretch and assign tiles to the given tracks.
     *
     * <p>{@code cameraOn} holds the person keys whose camera was on in the
     * stretch and {@code cameraOnLabels} the labels in {@code presence} among
     * them; when exactly one camera was on, that person gets the single face
     * without matching.
     */
    private Placement place(Path composite, double windowStart, double windowSeconds,
                            int peopleInRoom, String name,
                            Map<String, double[]> presence, Map<String, boolean[]> speaking,
                            Set<String> cameraOn,
                            List<String> cameraOnLabels,
                            Path dir, List<String> notes, Map<String, String> skipped) throws Exception {

        if (presence.size() < 2) {
            // You cannot tell tile A from tile B with one track to compare against
            String refusal = "сопоставление плиток требует хотя бы двух дорожек, с которыми можно сверить"
                    + " движение губ";
            notes.add(refusal);
            return Placement.refused("NOT_APPLICABLE", refusal);
        }
        // A long stretch is cut down to its middle
        if (windowSeconds > analysisMaxSeconds) {
            windowStart += (windowSeconds - analysisMaxSeconds) / 2.0;
            windowSeconds = analysisMaxSeconds;
        }
        String where = String.format(Locale.ROOT, "в отрезке неизменного состава (%.0fс, %d человек)",
                windowSeconds, peopleInRoom);
        notes.add(String.format(Locale.ROOT,
                "analysing %.1fs from %.1fs, %d in the room, %d tracks to match",
                windowSeconds, windowStart, peopleInRoom, presence.size()));

        // Frames first: quality judgement needs decoded pixels, and the layout
        // decision needs a spread of whole frames
        List<Path> frames = sampleFrames(composite, windowStart, windowSeconds, dir, name,
                Math.max(8, sampleFrames));
        if (frames.isEmpty()) {
            notes.add("no frames could be read");
            return Placement.refused("NO_MEDIA", "кадры записи не читаются");
        }
        // The first frame's size is what the grid decision measures against.
        BufferedImage first = ImageIO.read(frames.get(0).toFile());
        if (first == null) {
            notes.add("frames are not images");
            return Placement.refused("NO_MEDIA", "кадры записи не читаются");
        }
        CompositeGrid.Reader reader = new CompositeGrid.Reader();
        for (Path probe : spread(frames, GRID_PROBE_FRAMES)) {
            reader.offer(ImageIO.read(probe.toFile()));
        }
        CompositeGrid.Decision decision = reader.decide(presence.size(), first.getWidth(), first.getHeight());
        notes.add(decision.note());
        GridLayout layout = decision.layout();
        // The single-picture layout is used only when exactly one person key had its camera on and
        // exactly one label here belongs to that person.
        if (layout == null && decision.singlePicture() != null
                && cameraOn.size() == 1 && cameraOnLabels.size() == 1) {
            // A single picture with exactly one camera on: the picture is that person's.
            layout = decision.singlePicture();
            notes.add("кадр — одна плитка, и камеру в этом отрезке включал ровно один человек ("
                    + cameraOnLabels.get(0) + "): картинка его");
        }
        if (layout == null) {
            return Placement.refused("NO_GRID", where + " " + decision.refusal());
        }

        Picture picture = findFaces(layout, frames, windowStart, windowSeconds, notes);
        List<LiveTile> tiles = picture.tiles();
        if (tiles.isEmpty()) {
            notes.add("no tile holds a face for long enough");
            return Placement.refused("NO_FACES", whyNoTile(where, layout.cellCount(), 0,
                    picture.cameraOff()));
        }

        // With exactly one camera on, and every cell either a face or a camera
        // that was off, the face goes to the camera's owner without matching.
        Optional<PortraitAssignment.Sole> sole = cameraOn.size() == 1
                ? PortraitAssignment.sole(cameraOnLabels,
                    tiles.stream().map(tile -> tile.index).toList())
                : Optional.empty();
        // The shortcut needs every cell accounted for, either as a face tile or as a camera that
        // was off. A cell whose face was too rare or too poor could be somebody else, so the
        // stretch falls through to lip matching.
        if (sole.isPresent() && tiles.size() + picture.cameraOff() == layout.cellCount()) {
            notes.add(String.format(Locale.ROOT,
                    "%s: плитка %d отдана без сверки губ — лицо в кадре одно, и камеру в этом отрезке включал только он",
                    sole.get().person(), sole.get().tile()));
            // Everybody else in the stretch is told their camera was off. The sole assignment
            // carries no evidence scores.
            Map<String, String> rejected = new LinkedHashMap<>();
            for (String label : presence.keySet()) {
                if (!label.equals(sole.get().person())) {
                    rejected.put(label, "камера у них в этом отрезке была выключена");
                }
            }
            rejected.forEach((person, why) -> skipped.put(person, where + " " + why));
            return new Placement("DONE", whyNoTile(where, layout.cellCount(), tiles.size(),
                    picture.cameraOff()), tiles,
                    new PortraitAssignment.Outcome(
                            Map.of(sole.get().person(), sole.get().tile()),
                            rejected, List.of()), Map.of());
        }
        // Otherwise match mouth motion against speech.
        for (LiveTile tile : tiles) {
            // The mouth box is cell-local; adding the cell origin gives frame coordinates for the
            // ffmpeg crop.
            int[] mouth = mouthBox(tile.medianFace, tile.cell.width(), tile.cell.height());
            tile.mouthMotion = motionSeries(composite, windowStart, windowSeconds,
                    tile.cell.x() + mouth[0], tile.cell.y() + mouth[1], mouth[2], mouth[3]);
        }
        Map<String, PortraitAssignment.Evidence> evidence =
                buildEvidence(tiles, speaking, presence, windowStart, windowSeconds);
        PortraitAssignment.Outcome outcome = PortraitAssignment.decide(evidence,
                minScore, minMargin, minExclusiveSeconds);
        notes.addAll(outcome.notes());
        outcome.rejected().forEach((person, why) -> skipped.put(person, where + " " + why));
        return new Placement("DONE", whyNoTile(where, layout.cellCount(), tiles.size(),
                picture.cameraOff()), tiles, outcome, evidence);
    }

    /**
     * Why a person got no tile: when every cell without a face was a camera
     * that was off, that is said; otherwise the tile simply was not decided.
     */
    static String whyNoTile(String where, int cells, int withFaces, int cameraOff) {
        // The camera-off wording is used only when at least one cell was off and every cell is
        // either a face or off.
        if (cameraOff > 0 && cameraOff + withFaces == cells) {
            return where + String.format(Locale.ROOT,
                    " камера была выключена: в кадре было %d %s, лицо нашлось в %d, остальные показывали"
                            + " заглушку «камера выключена» или чёрный экран",
                    cells, tiles(cells), withFaces);
        }
        return where + " плитка не определилась";
    }

    /**
     * Russian plural forms: 1 and 21 take плитка; 2 to 4 and 22 to 24 take плитки; 5 to 20 and 25
     * take плиток. 11 to 14 always take плиток.
     */
    private static String tiles(int count) {
        int tens = count % 100;
        int units = count % 10;
        if (tens >= 11 && tens <= 14) {
            return "плиток";
        }
        if (units == 1) {
            return "плитка";
        }
        return units >= 2 && units <= 4 ? "плитки" : "плиток";
    }

    /** An evenly spread subset of the sampled frames (whole list when it is already small). */
    private static List<Path> spread(List<Path> frames, int count) {
        // Example: cutting 120 frames to 12 takes indices 0, 11, 22, 32, 43, 54, 65, 76, 87, 97,
        // 108, 119. The first and last frames are always kept.
        if (frames.size() <= count) {
            return frames;
        }
        List<Path> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(frames.get((int) Math.round(i * (frames.size() - 1.0) / (count - 1))));
        }
        return out;
    }

    /** Score every tile's mouth motion while each person speaks alone against while they are quiet. */
    private Map<String, PortraitAssignment.Evidence> buildEvidence(
            List<LiveTile> tiles, Map<String, boolean[]> speaking,
            Map<String, double[]> presence, double windowStart, double windowSeconds) {
        // The grid is as long as the shortest mouth series, so every mask fits every tile. A tile
        // whose mouth zone was under 2 pixels has an empty series. That makes the grid zero slots
        // long and leaves every person without scores.
        int slots = tiles.stream().mapToInt(t -> t.mouthMotion.length).min().orElse(0);
        // The 0.8 s guard is 8 slots at 10 Hz.
        int guard = (int) Math.round(SPEECH_GUARD_SECONDS * ANALYSIS_HZ);
        Map<String, boolean[]> onWindow = new LinkedHashMap<>();
        for (Map.Entry<String, boolean[]> entry : speaking.entrySet()) {
            onWindow.put(entry.getKey(), onWindowGrid(
                    entry.getValue(), presence.get(entry.getKey())[0], windowStart, slots));
        }
        Map<String, PortraitAssignment.Evidence> evidence = new LinkedHashMap<>();
        for (String person : onWindow.keySet()) {
            List<boolean[]> others = onWindow.entrySet().stream()
                    .filter(e -> !e.getKey().equals(person))
                    .map(Map.Entry::getValue)
                    .toList();
            boolean[] exclusive = SpeechActivity.exclusive(onWindow.get(person), others, guard);
            boolean[] quiet = negate(SpeechActivity.dilate(onWindow.get(person), guard));
            double exclusiveSeconds = SpeechActivity.count(exclusive) / (double) ANALYSIS_HZ;
            // Too little quiet to compare against: no scores
            if (SpeechActivity.count(quiet) < ANALYSIS_HZ * 5) {
                evidence.put(person, new PortraitAssignment.Evidence(Map.of(), List.of(), exclusiveSeconds));
                continue;
            }
            Map<Integer, Double> scores = ratios(tiles, exclusive, quiet);
            // Leave-one-burst-out scores, so a single burst cannot carry the decision
            List<Map<Integer, Double>> folds = new ArrayList<>();
            for (int[] burst : bursts(exclusive)) {
                boolean[] without = exclusive.clone();
                Arrays.fill(without, burst[0], burst[1], false);
                // Each fold drops one burst. A fold left with under 10 slots (1 s) of exclusive
                // speech is not computed.
                if (SpeechActivity.count(without) < ANALYSIS_HZ) {
                    continue;
                }
                folds.add(ratios(tiles, without, quiet));
            }
            evidence.put(person, new PortraitAssignment.Evidence(scores, folds, exclusiveSeconds));
        }
        return evidence;
    }

    /** Per-tile mean motion while the person speaks, relative to the same tile while they are quiet. */
    private static Map<Integer, Double> ratios(List<LiveTile> tiles, boolean[] speaking, boolean[] quiet) {
        Map<Integer, Double> out = new LinkedHashMap<>();
        for (LiveTile tile : tiles) {
            double whileSpeaking = SpeechActivity.meanWhere(tile.mouthMotion, speaking);
            double whileQuiet = SpeechActivity.meanWhere(tile.mouthMotion, quiet);
            // Example: a mean motion of 6.0 while speaking and 4.0 while quiet gives 1.5. A quiet
            // mean at or below 1e-9 gives 0.0 instead of an unbounded ratio.
            out.put(tile.index, whileQuiet <= 1e-9 ? 0.0 : whileSpeaking / whileQuiet);
        }
        return out;
    }

    /** Every maximal run of true in the grid, as [from, to) slot ranges. */
    private static List<int[]> bursts(boolean[] mask) {
        // Example: [false, true, true, false, true] gives [1, 3) and [4, 5). A run that reaches
        // the end closes at mask.length.
        List<int[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i < mask.length; i++) {
            if (mask[i] && start < 0) {
                start = i;
            }
            if (!mask[i] && start >= 0) {
                out.add(new int[]{start, i});
                start = -1;
            }
        }
        if (start >= 0) {
            out.add(new int[]{start, mask.length});
        }
        return out;
    }

    /** This person's own timeline, laid onto the stretch grid (silence outside the track). */
    private static boolean[] onWindowGrid(boolean[] trackMask, double trackStartSecond,
                                          double windowStart, int slots) {
        // Slot i of the stretch is the second windowStart + i/10, looked up on the track's own
        // clock. Example: for a stretch from 130 s and a track starting at 12.5 s, slot 0 reads
        // track slot round(117.5 × 10) = 1175. Seconds before the track starts or after it ends
        // count as silence.
        boolean[] out = new boolean[slots];
        for (int i = 0; i < slots; i++) {
            double second = windowStart + i / (double) ANALYSIS_HZ;
            int index = (int) Math.round((second - trackStartSecond) * ANALYSIS_HZ);
            out[i] = index >= 0 && index < trackMask.length && trackMask[index];
        }
        return out;
    }

    private static boolean[] negate(boolean[] mask) {
        boolean[] out = new boolean[mask.length];
        for (int i = 0; i < mask.length; i++) {
            out[i] = !mask[i];
        }
        return out;
    }

    /** The tiles worth matching, and how many cells showed a camera that was off. */
    private record Picture(List<LiveTile> tiles, int cameraOff) {}

    // ------------------------------------------------------------------
    // Grid detection

    /**
     * Accumulate, across the sampled frames, which cells show a face, which
     * are dark or show a camera-off placeholder, and the best portrait frame
     * of each cell.
     */
    private Picture findFaces(GridLayout layout, List<Path> frames, double windowStart,
                              double windowSeconds, List<String> notes) throws IOException {
        Map<Integer, LiveTile> byIndex = new LinkedHashMap<>();
        Map<Integer, List<Rectangle>> found = new LinkedHashMap<>();
        // Per cell: summed luminance, and in how many frames a camera-off placeholder sat in it
        Map<Integer, Double> brightness = new LinkedHashMap<>();
        Map<Integer, Integer> placeholders = new LinkedHashMap<>();
        // The last reason each cell's frame was rejected
        Map<Integer, String> lastRefusal = new LinkedHashMap<>();
        for (int f = 0; f < frames.size(); f++) {
            BufferedImage image = ImageIO.read(frames.get(f).toFile());
            if (image == null) {
                continue;
            }
            double second = windowStart + (frames.size() <= 1 ? 0.0
                    : windowSeconds * f / (frames.size() - 1.0));
            for (int index = 0; index < layout.cellCount(); index++) {
                GridLayout.Cell cell = layout.cell(index);
                // A cell that does not fit inside this frame is skipped for this frame only.
                if (cell.x() + cell.width() > image.getWidth()
                        || cell.y() + cell.height() > image.getHeight()) {
                    continue;
                }
                BufferedImage tile = image.getSubimage(cell.x(), cell.y(), cell.width(), cell.height());
                brightness.merge(index, meanLuminance(tile), Double::sum);
                // Placeholder cells are not searched for faces in that frame.
                if (CameraOffPlaceholder.isPlaceholder(tile)) {
                    placeholders.merge(index, 1, Integer::sum);
                    continue;
                }
                List<FaceFinder.Face> faces = faceFinder.facesIn(tile);
                if (faces.isEmpty()) {
                    continue;
                }
                // The first face reported stands for the tile
                FaceFinder.Face face = faces.get(0);
                found.computeIfAbsent(index, k -> new ArrayList<>()).add(face.box());
                LiveTile live = byIndex.computeIfAbsent(index, k -> new LiveTile());
                live.index = index;
                live.grid = layout;
                live.cell = cell;
                // The smile is looked for only on a frame already usable as a portrait
                PortraitFrameQuality.Verdict verdict = PortraitFrameQuality.judge(
                        tile, face, faces.size(), false, minFacePixels);
                if (!verdict.usable()) {
                    lastRefusal.put(index, verdict.reason());
                    continue;
                }
                // smiles is asked only about frames that already passed; a smile then re-judges
                // the frame with the smile counted in.
                if (faceFinder.smiles(tile, face.box())) {
                    // Judged again with the smile counted in
                    verdict = PortraitFrameQuality.judge(tile, face, faces.size(), true, minFacePixels);
                }
                // Only a strictly higher score replaces the best frame, so among equal scores the
                // earliest frame is kept.
                if (live.bestVerdict == null || verdict.score() > live.bestVerdict.score()) {
                    live.bestVerdict = verdict;
                    live.bestFrame = frames.get(f);
                    live.bestFace = face;
                    live.bestAtSecond = second;
                }
            }
        }
        List<LiveTile> tiles = new ArrayList<>();
        int cameraOff = 0;
        // a cell counts only when a face sits in it on at least this share of
        // the sampled frames, and in at least two of them
        int needed = Math.max(2, (int) Math.ceil(frames.size() * 0.6));
        for (int index = 0; index < layout.cellCount(); index++) {
            double mean = brightness.getOrDefault(index, 0.0) / frames.size();
            List<Rectangle> faces = found.getOrDefault(index, List.of());
            // The order matters. A dark cell, or one with enough placeholder frames, counts as a
            // camera that was off even if faces were seen in it. Face count and frame quality are
            // looked at only after that.
            if (mean < DARK_MEAN) {
                cameraOff++;
                notes.add(String.format("плитка %d тёмная — камера была выключена, остаются инициалы", index));
            } else if (placeholders.getOrDefault(index, 0) >= needed) {
                cameraOff++;
                notes.add(String.format("в плитке %d заглушка «камера выключена» в %d кадрах из %d — там не"
                                + " человек, а картинка про его отсутствие",
                        index, placeholders.getOrDefault(index, 0), frames.size()));
            } else if (faces.size() < needed) {
                notes.add(String.format("в плитке %d лицо нашлось лишь в %d кадрах из %d — этому нельзя верить",
                        index, faces.size(), frames.size()));
            } else if (byIndex.get(index).bestVerdict == null) {
                // Found in enough frames, but no frame passed the quality gate
                notes.add(String.format("в плитке %d нет ни одного годного кадра из %d: %s",
                        index, frames.size(), lastRefusal.getOrDefault(index, "лицо не прошло отбор")));
            } else {
                LiveTile live = byIndex.get(index);
                live.hits = faces.size();
                live.medianFace = medianBox(faces);
                tiles.add(live);
            }
        }
        return new Picture(tiles, cameraOff);
    }

    /** Per-coordinate median: a robust face box for one tile across frames. */
    private static Rectangle medianBox(List<Rectangle> faces) {
        // Each coordinate's median is taken on its own, so the box need not match any single
        // detection. With an even count the upper middle is used: for 4 boxes, index 2. Callers
        // pass at least two boxes.
        int[] xs = faces.stream().mapToInt(r -> r.x).sorted().toArray();
        int[] ys = faces.stream().mapToInt(r -> r.y).sorted().toArray();
        int[] ws = faces.stream().mapToInt(r -> r.width).sorted().toArray();
        int[] hs = faces.stream().mapToInt(r -> r.height).sorted().toArray();
        int mid = faces.size() / 2;
        return new Rectangle(xs[mid], ys[mid], ws[mid], hs[mid]);
    }

    // ------------------------------------------------------------------
    // Mouth geometry and pixel helpers

    /** The mouth zone in cell-local pixels: the lower part of the median face box. */
    private static int[] mouthBox(Rectangle face, int tileWidth, int tileHeight) {
        // Example: a face 100×120 at (50, 40) gives a mouth zone of x 68 to 132 and y 106 to 162.
        // The bottom edge reaches 2% below the face box. Everything is clamped to the cell, so
        // width and height are never negative.
        int x0 = clampTo((int) Math.round(face.x + face.width * 0.18), tileWidth);
        int x1 = clampTo((int) Math.round(face.x + face.width * 0.82), tileWidth);
        int y0 = clampTo((int) Math.round(face.y + face.height * 0.55), tileHeight);
        int y1 = clampTo((int) Math.round(face.y + face.height * 1.02), tileHeight);
        return new int[]{x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0)};
    }

    private static int clampTo(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    /** A fraction of the cell, or null when outside [0, 1] or NaN. */
    private static Double clampFraction(double value) {
        // null rather than clamped, so a centre outside the cell carries no position.
        return value < 0.0 || value > 1.0 || Double.isNaN(value) ? null : value;
    }

    private static double meanLuminance(BufferedImage image) {
        long sum = 0;
        int count = 0;
        // About 40 samples are taken along the shorter side: a 640×360 cell samples every 9th
        // pixel. Luma weights are 299/587/114 per thousand, integer-divided per pixel.
        int step = Math.max(1, Math.min(image.getWidth(), image.getHeight()) / 40);
        for (int y = 0; y < image.getHeight(); y += step) {
            for (int x = 0; x < image.getWidth(); x += step) {
                int rgb = image.getRGB(x, y);
                sum += (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                count++;
            }
        }
        return count == 0 ? 0.0 : (double) sum / count;
    }

    // ------------------------------------------------------------------
    // ffmpeg plumbing

    /** Mouth-region mean absolute frame difference, one value per analysis slot. */
    private double[] motionSeries(Path source, double startSec, double seconds,
                                  int x, int y, int width, int height) throws IOException, InterruptedException {
        // A mouth zone under 2 pixels wide or high yields an empty series.
        if (width < 2 || height < 2) {
            return new double[0];
        }
        List<String> command = PortraitFfmpeg.mouthStreamCommand(
                ffmpegBinary, source, startSec, seconds, x, y, width, height, ANALYSIS_HZ);
        Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
        Thread drain = drainStderr(process);
        List<Double> motion = new ArrayList<>();
        // Each frame is read as width × height bytes, one per pixel. The series has one value
        // fewer than the frames read, because the first frame only primes the comparison. A
        // partial frame at the end is dropped.
        int frameBytes = width * height;
        byte[] current = new byte[frameBytes];
        byte[] previous = null;
        try (InputStream out = process.getInputStream()) {
            while (readFully(out, current)) {
                if (previous != null) {
                    long sum = 0;
                    for (int i = 0; i < frameBytes; i++) {
                        sum += Math.abs((current[i] & 0xff) - (previous[i] & 0xff));
                    }
                    motion.add((double) sum / frameBytes);
                } else {
                    previous = new byte[frameBytes];
                }
                System.arraycopy(current, 0, previous, 0, frameBytes);
            }
        }
        // stdout has been read to the end before waiting, and stderr is drained on its own thread,
        // so ffmpeg cannot stall on a full pipe.
        finish(process, drain, "ffmpeg mouth stream");
        double[] series = new double[motion.size()];
        for (int i = 0; i < series.length; i++) {
            series[i] = motion.get(i);
        }
        return series;
    }

    /** Samples into the default "frames" directory with the configured frame count. */
    private List<Path> sampleFrames(Path source, double startSec, double seconds, Path dir) throws IOException, InterruptedException {
        return sampleFrames(source, startSec, seconds, dir, "frames", Math.max(8, sampleFrames));
    }

    /**
     * Decode {@code count} full frames from the stretch into their own
     * directory, so two stretches read in one run do not mix their frames.
     */
    private List<Path> sampleFrames(Path source, double startSec, double seconds,
                                    Path dir, String name, int count) throws IOException, InterruptedException {
        // Each name gets its own directory. The four-digit zero padding keeps file-name order
        // equal to frame order up to 9999 frames.
        Path framesDir = Files.createDirectories(dir.resolve(name));
        Path pattern = framesDir.resolve("f_%04d.jpg");
        runQuietly(PortraitFfmpeg.sampleFramesCommand(
                ffmpegBinary, source, startSec, seconds, Math.max(8, count), pattern));
        try (Stream<Path> paths = Files.list(framesDir)) {
            return paths.sorted(Comparator.comparing(Path::getFileName)).toList();
        }
    }

    // ------------------------------------------------------------------
    // Storing a portrait: crop the face, upload it, link it to the person

    private Optional<Portrait> store(LiveKitRecording recording, UUID workspaceId,
                                     Attendee attendee, Shot shot) {
        try {
            // The crop is checked before any person is looked up or created, so a face that is too
            // small leaves no new person behind.
            byte[] jpeg = portraitJpeg(shot.file(), shot.cell(), shot.face().box());
            if (jpeg == null) {
                return Optional.empty();
            }
            // With a linked user the person comes from that user; otherwise from the display label
            // within the workspace.
            MeetingPerson person = (attendee.userId() != null
                    ? personService.ensureFromUser(workspaceId, attendee.userId())
                    : personService.ensurePerson(workspaceId, attendee.label())).orElse(null);
            if (person == null) {
                return Optional.empty();
            }
            if ("MANUAL".equals(person.getPhotoSource())) {
                // A picture somebody chose on purpose is never replaced automatically
                log.info("Person keeps the picture somebody chose for them. personId={} recordingId={}",
                        person.getId(), recording.getId());
                return Optional.empty();
            }
            // The portrait is stored as an attachment of the meeting's summary page, owned by
            // whoever started the recording.
            Attachment attachment = attachmentService.saveAttachmentIncremental(
                    new InMemoryJpeg("portrait-" + person.getId() + ".jpg", jpeg),
                    recording.getSummaryPageId(), "PAGE",
                    recording.getStartedBy(), null);
            personService.saveMeetingPortrait(workspaceId, recording.getId(),
                    recording.getSourceAttachmentId(), person.getId(), attachment.getId(),
                    shot.atSecond(), shot.gridTile(),
                    attendee.userId() != null ? attendee.userId().toString() : attendee.identity());
            return Optional.of(new Portrait(person.getId(), person.getDisplayName(), attachment.getId(),
                    "/v1/attachments/" + attachment.getId(), shot.tileIndex(), shot.score(),
                    shot.atSecond(), shot.origin()));
        } catch (Exception e) {
            // Any failure here loses only this one portrait; the caller records it as not stored.
            log.warn("A portrait was not stored. recordingId={} errorType={} error={}",
                    recording.getId(), e.getClass().getSimpleName(), e.getMessage());
            return Optional.empty();
        }
    }

    /** Re-decode one cached frame, crop the face box inside the tile, square it; null when too small. */
    private byte[] portraitJpeg(Path file, Rectangle cell, Rectangle faceBox) throws IOException {
        BufferedImage frame = ImageIO.read(file.toFile());
        if (frame == null) {
            return null;
        }
        // Crop coordinates are cell-local, so the cell is cut out of the frame first.
        BufferedImage cellImage = frame.getSubimage(cell.x, cell.y, cell.width, cell.height);
        int[] crop = PortraitFrameQuality.portraitCrop(faceBox, cell.width, cell.height);
        // Both sides of the crop must reach minFacePixels, which is 90 by default.
        if (crop[2] < minFacePixels || crop[3] < minFacePixels) {
            return null;
        }
        return toJpeg(square(cellImage.getSubimage(crop[0], crop[1], crop[2], crop[3])), 0.92f);
    }

    private static BufferedImage square(BufferedImage source) {
        // The output is always 512×512 TYPE_INT_RGB; a crop that is not square is stretched to
        // fit.
        BufferedImage out = new BufferedImage(PORTRAIT_PIXELS, PORTRAIT_PIXELS, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(source.getScaledInstance(PORTRAIT_PIXELS, PORTRAIT_PIXELS, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    private static byte[] toJpeg(BufferedImage image, float quality) throws IOException {
        // JPEG has no alpha: anything other than plain RGB is redrawn first
        BufferedImage rgb = image;
        // square() already yields TYPE_INT_RGB, so portraits skip this redraw.
        if (image.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            try {
                g.drawImage(image, 0, 0, null);
            } finally {
                g.dispose();
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------
    // Roster and sources

    /** Participants that have an audio file, de-duplicated by identity. */
    private List<Attendee> attendees(UUID recordingId) {
        // Tracks arrive ordered by start, so the earliest track per identity is the one kept. A
        // track without an identity is keyed by its record id.
        Map<String, Attendee> byIdentity = new LinkedHashMap<>();
        for (LiveKitParticipantRecording track
                : participantRepository.findByRecordingIdOrderByStartedAtAsc(recordingId)) {
            if (track == null || track.getFileUrl() == null || track.getFileUrl().isBlank()) {
                continue; // no audio file, nothing to align
            }
            String identity = track.getParticipantIdentity() == null
                    ? String.valueOf(track.getId()) : track.getParticipantIdentity();
            Attendee existing = byIdentity.get(identity);
            // Several tracks under one identity: the earliest one is kept
            if (existing == null) {
                byIdentity.put(identity, new Attendee(identity, track.getParticipantUserId(),
                        track.getParticipantName(), track.getFileUrl(), track.getStartedAt()));
            }
        }
        return new ArrayList<>(byIdentity.values());
    }

    /**
     * The alignment prior from the roster: the track's start relative to the
     * recording's start, in seconds, or null when either is unknown.
     */
    private static Double priorOffsetSeconds(LiveKitRecording recording, Attendee attendee) {
        if (recording.getStartedAt() == null || attendee.startedAt() == null) {
            return null;
        }
        // Positive when the track started after the recording: 42.0 means 42 s into the recording.
        return (attendee.startedAt().getTime() - recording.getStartedAt().getTime()) / 1000.0;
    }

    private static String uniqueLabel(Map<String, Attendee> taken, String label) {
        if (!taken.containsKey(label)) {
            return label;
        }
        int n = 2;
        while (taken.containsKey(label + " #" + n)) {
            n++;
        }
        return label + " #" + n;
    }

    /** The recording as a local file: via the media source where possible, else by URL. */
    private Path materializeComposite(LiveKitRecording recording, Path dir) throws IOException {
        // Both sources write meeting.mp4 into the same directory.
        Path target = dir.resolve("meeting.mp4");
        MeetingShortService.MediaSourceAccess media = mediaSource.getIfAvailable();
        if (media != null) {
            Optional<InputStream> stream = media.open(recording.getSourceAttachmentId());
            if (stream.isPresent()) {
                try (InputStream input = stream.get()) {
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return target;
            }
        }
        Path fromUrl = materializeUrl(recording.getFileUrl(), dir, "meeting.mp4");
        if (fromUrl == null) {
            throw new IOException("the recording file is unavailable");
        }
        return fromUrl;
    }

    /** A local path (copied as-is) or a storage key, materialized into {@code dir}. */
    private Path materializeUrl(String fileUrl, Path dir, String name) throws IOException {
        if (fileUrl == null || fileUrl.isBlank()) {
            return null;
        }
        Path target = dir.resolve(name);
        // An s3:// URL is never treated as a local path.
        boolean looksS3 = fileUrl.toLowerCase(Locale.ROOT).startsWith("s3://");
        if (!looksS3) {
            try {
                Path local = Paths.get(fileUrl);
                // Only an absolute path to a readable regular file is copied directly; anything
                // else is looked up in storage.
                if (local.isAbsolute() && Files.isRegularFile(local) && Files.isReadable(local)) {
                    Files.copy(local, target, StandardCopyOption.REPLACE_EXISTING);
                    return target;
                }
            } catch (RuntimeException ignored) {
                // not a filesystem path; fall through to storage
            }
        }
        FileStorageType storageType = looksS3 || config.isUseAws()
                ? FileStorageType.S3 : FileStorageType.LOCAL;
        String key = LiveKitParticipantRecordingProcessor.storageKey(fileUrl);
        if (key == null || key.isBlank()) {
            return null;
        }
        Optional<StreamedContent> content = contentStorageService.openFileStream(key, storageType);
        if (content.isEmpty()) {
            return null;
        }
        try (InputStream input = content.get().stream()) {
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    private byte[] readAudio(Path source) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(PortraitFfmpeg.audioCommand(ffmpegBinary, source, AUDIO_RATE))
                .redirectErrorStream(false).start();
        Thread drain = drainStderr(process);
        byte[] pcm;
        try (InputStream out = process.getInputStream()) {
            // The whole decoded audio is held in memory and read to the end before waiting on the
            // process.
            pcm = out.readAllBytes();
        }
        finish(process, drain, "ffmpeg audio");
        return pcm;
    }

    private void runQuietly(List<String> command) throws IOException, InterruptedException {
        // stderr is merged into stdout and discarded; only the exit code matters.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread drain = drainStdout(process);
        finish(process, drain, "ffmpeg");
    }

    /**
     * Returns false at end of stream, even partway through the buffer.
     */
    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) {
                return false;
            }
            read += n;
        }
        return true;
    }

    private static Thread drainStderr(Process process) {
        return drain(process.getErrorStream());
    }

    private static Thread drainStdout(Process process) {
        return drain(process.getInputStream());
    }

    private static Thread drain(InputStream stream) {
        Thread thread = new Thread(() -> {
            try (InputStream in = stream) {
                in.transferTo(OutputStream.nullOutputStream());
            } catch (IOException ignored) {
                // the stream was closed; nothing left to read
            }
        });
        // Daemon threads, so a stuck drain never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void finish(Process process, Thread drain, String what)
            throws IOException, InterruptedException {
        // A process still running after 300 s is killed and reported as an IOException, which the
        // entry points turn into FAILED.
        if (!process.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException(what + " did not finish in " + PROCESS_TIMEOUT_SECONDS + "s");
        }
        // The drain thread gets at most 5 s before the exit code is checked.
        drain.join(TimeUnit.SECONDS.toMillis(5));
        if (process.exitValue() != 0) {
            throw new IOException(what + " exited with " + process.exitValue());
        }
    }

    private static void deleteTree(Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order deletes children before their directories.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // best effort
                }
            });
        } catch (IOException ignored) {
            // best effort
        }
    }

    /** Minimal in-memory {@link MultipartFile} for {@code AttachmentService}. */
    private record InMemoryJpeg(String filename, byte[] content) implements MultipartFile {

        @Override
        public String getName() {
            return "file";
        }

        @Override
        public String getOriginalFilename() {
            return filename;
        }

        @Override
        public String getContentType() {
            return "image/jpeg";
        }

        @Override
        public boolean isEmpty() {
            return content.length == 0;
        }

        @Override
        public long getSize() {
            return content.length;
        }

        @Override
        public byte[] getBytes() {
            // Returns the backing array, not a copy.
            return content;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }

        @Override
        public void transferTo(File destination) throws IOException {
            Files.write(destination.toPath(), content);
        }
    }
}
