package com.eldanix.minutes;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.AccessRight;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoState;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.AccessManager;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meeting minutes from a recorded meeting: the recording is transcribed, the transcript is
 * analysed, and the minutes document is saved on Drive next to the recording.
 *
 * <p>This class holds the decisions: who is allowed to start, whether the limits are met, when to
 * give up, and which code each outcome gets. Transcription, analysis, the Drive and the uploads sit
 * behind {@link MinutesPorts}; the document itself is rendered by {@link MinutesDocx}.
 *
 * <p>Limits: per person and per server, counted over a twenty-four-hour window as the journal rows
 * marked {@code charged}. A failure keeps the charge only when a provider was already called.
 */
public class MinutesRecordingService {

    private static final Logger log = LoggerFactory.getLogger(MinutesRecordingService.class);

    /** Mime type of the saved minutes document. */
    static final String DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /** A transcript shorter than this number of characters counts as no speech. */
    static final int MIN_SPEECH_CHARS = 20;

    /**
     * A rolling window: limits count charged rows from exactly twenty-four hours before now, not
     * from midnight in the configured zone.
     */
    private static final Duration WINDOW = Duration.ofHours(24);

    private static final Set<String> MEDIA_EXT = Set.of("mp3", "m4a", "wav", "ogg", "oga", "opus",
            "webm", "mp4", "m4v", "mov", "mkv", "aac", "flac", "amr", "3gp", "mpeg", "mpga", "mpg", "avi", "wma");

    private final Settings settings;
    private final MinutesStore store;
    private final VideoAssetRepository videos;
    private final AccessManager access;
    private final MinutesPorts.Capabilities capabilities;
    private final MinutesPorts.Transcriber transcriber;
    private final MinutesPorts.Analyzer analyzer;
    private final MinutesPorts.Drive drive;
    private final MinutesPorts.DurationProbe probe;
    private final MinutesPorts.Uploads uploads;
    private final Executor executor;
    private final Clock clock;

    /** The limits and the zone of meeting dates; a limit of zero or less is no limit. */
    public record Settings(int maxMinutes, int perUserPerDay, int nodePerDay, ZoneId zone) {
        /** The longest recording the flow accepts, in milliseconds. */
        long maxMs() {
            // The cast to long comes before the multiply because int arithmetic would overflow
            // above 35791 minutes; 90 minutes gives 5,400,000 ms.
            return maxMinutes <= 0 ? Long.MAX_VALUE : (long) maxMinutes * 60_000L;
        }
    }

    /**
     * What the limits are and how much of them is already used in the current window, so a limit
     * can be shown before the upload. {@code aiAvailable} means both transcription and analysis
     * are available.
     */
    public record Limits(boolean enabled, boolean aiAvailable, int maxMinutes,
                         int perUserPerDay, int usedToday,
                         int nodePerDay, int nodeUsedToday) {}

    /** What the client needs to upload the file: where it goes and its id for {@code /start}. */
    public record InitResult(UUID videoId, UUID folderId, UUID workspaceId,
                             UUID sourceAttachmentId, String uploadUrl) {}

    /** An action item shaped for the client; the due date is formatted for the minutes' language. */
    public record ActionItemView(String text, String owner, String due) {}

    /** What the client polls: the phase, the error code and message, and the result. */
    public record Status(UUID videoId, MinutesPhase phase, String error, String errorMessage,
                         UUID minutesAttachmentId, String lang, List<ActionItemView> actionItems) {}

    /** The stored form of an action item in the journal: text, owner and due date as text. */
    record StoredItem(String text, String owner, String due) {}

    private final ObjectMapper json = new ObjectMapper();

    public MinutesRecordingService(Settings settings, MinutesStore store, VideoAssetRepository videos,
                                   AccessManager access, MinutesPorts.Capabilities capabilities,
                                   MinutesPorts.Transcriber transcriber, MinutesPorts.Analyzer analyzer,
                                   MinutesPorts.Drive drive, MinutesPorts.DurationProbe probe,
                                   MinutesPorts.Uploads uploads, Executor executor, Clock clock) {
        this.settings = settings;
        this.store = store;
        this.videos = videos;
        this.access = access;
        this.capabilities = capabilities;
        this.transcriber = transcriber;
        this.analyzer = analyzer;
        this.drive = drive;
        this.probe = probe;
        this.uploads = uploads;
        this.executor = executor;
        this.clock = clock;
    }

    // ===================================================================== limits

    /** The current limits and their use by the user and by the whole server. */
    public Limits limits(UUID userId) {
        Instant since = clock.instant().minus(WINDOW);
        return new Limits(true, capabilities.transcriptionAvailable() && capabilities.analysisAvailable(userId),
                settings.maxMinutes(), settings.perUserPerDay(), store.countCharged(userId, since),
                settings.nodePerDay(), store.countCharged(null, since));
    }

    /**
     * The refusal when the user's or the server's daily limit is reached, otherwise empty. Only
     * charged rows are counted.
     */
    private Optional<MinutesRefusal> limitRefusal(UUID userId) {
        Instant since = clock.instant().minus(WINDOW);
        // The check is >=, so with a limit of 5 and five charged rows in the window the sixth
        // start is refused.
        if (settings.perUserPerDay() > 0 && store.countCharged(userId, since) >= settings.perUserPerDay()) {
            return Optional.of(new MinutesRefusal(429, "MINUTES_LIMIT_USER",
                    "Daily limit of " + settings.perUserPerDay() + " recordings per person is reached"));
        }
        if (settings.nodePerDay() > 0 && store.countCharged(null, since) >= settings.nodePerDay()) {
            return Optional.of(new MinutesRefusal(429, "MINUTES_LIMIT_NODE",
                    "Daily limit of this server is reached"));
        }
        return Optional.empty();
    }

    /** Minutes need both transcription and analysis; without either one the job is refused. */
    private void requireAi(UUID userId) {
        if (capabilities.transcriptionAvailable() && capabilities.analysisAvailable(userId)) {
            return;
        }
        throw new MinutesRefusal(409, "MINUTES_AI_DISABLED",
                "Transcription or meeting analysis is not enabled on this server");
    }

    // ===================================================================== upload

    /**
     * The client asks for a place for the file: the kind, the AI availability, the limits and the
     * user's Drive are checked before the upload is created. The client then uploads to the
     * returned URL and calls {@code /start} once the bytes are done.
     */
    public InitResult init(UUID userId, String fileName, String contentType, Long bytesTotal,
                           String deviceHeader) {
        if (fileName == null || fileName.isBlank()) {
            throw new MinutesRefusal(400, "MINUTES_BAD_FILE", "fileName is required");
        }
        if (bytesTotal == null || bytesTotal <= 0) {
            throw new MinutesRefusal(400, "MINUTES_BAD_FILE", "bytesTotal must be > 0");
        }
        if (!isMedia(contentType, extOf(fileName))) {
            throw new MinutesRefusal(415, "MINUTES_BAD_FILE",
                    "Only audio or video recordings are accepted");
        }
        requireAi(userId);
        // Refusals here write no journal row, so nothing is charged and no status exists yet.
        limitRefusal(userId).ifPresent(r -> { throw r; });
        MinutesPorts.Drive.Target target = drive.myDisk(userId);
        if (target == null || target.folderId() == null) {
            throw new MinutesRefusal(409, "MINUTES_NO_DISK", "No Drive to put the recording in");
        }
        MinutesPorts.Uploads.Created created = uploads.create(userId, target.folderId(), fileName.trim(),
                contentType, bytesTotal, deviceHeader);
        return new InitResult(created.videoId(), target.folderId(), target.workspaceId(),
                created.sourceAttachmentId(), "/v1/videos/" + created.videoId() + "/upload");
    }

    // ===================================================================== start / status

    /**
     * Validates, records a charged start and hands the job to the executor. A repeat call on a job
     * that is running or already done returns its current status without queueing anything.
     */
    public Status start(UUID userId, UUID videoId, String lang, String title) {
        // Access is checked outside the lock; only the journal check-and-insert below is
        // serialized.
        VideoAsset video = requireEditable(userId, videoId);
        // Serializes reading the latest row, checking limits and inserting, so two concurrent
        // starts on this instance cannot both pass the limit or both queue the same video.
        synchronized (this) {
            Optional<MinutesStart> latest = store.latest(videoId);
            // A FAILED or LIMIT row does not block: a new row is inserted and becomes the latest.
            if (latest.isPresent() && (latest.get().phase().active()
                    || latest.get().phase() == MinutesPhase.DONE)) {
                return view(latest.get());
            }
            // The checks precede the journal row: a refusal for an unsuitable file is not a limit failure.
            if (!isMedia(video.getContentType(), video.getExt())) {
                throw new MinutesRefusal(415, "MINUTES_BAD_FILE",
                        "Only audio or video recordings are accepted");
            }
            // A partial upload (received below total) or a missing source attachment is refused as
            // not uploaded, even outside the UPLOADING state.
            if (video.getState() == VideoState.UPLOADING
                    || video.getBytesReceived() < video.getBytesTotal()
                    || video.getSourceAttachmentId() == null) {
                throw new MinutesRefusal(409, "MINUTES_NOT_UPLOADED",
                        "The recording has not finished uploading");
            }
            requireAi(userId);
            // When the length is already known, the limit is checked before the job is recorded.
            OptionalLong known = probe.known(video);
            if (known.isPresent() && known.getAsLong() > settings.maxMs()) {
                // Thrown before any row is written, so a too-long recording is never charged.
                throw tooLong();
            }
            Instant now = clock.instant();
            Optional<MinutesRefusal> limit = limitRefusal(userId);
            if (limit.isPresent()) {
                // The refusal is recorded, uncharged, so the status shows why nothing came of the upload.
                store.insert(new MinutesStart(UUID.randomUUID(), videoId, userId, normLang(lang),
                        cleanTitle(title), MinutesPhase.LIMIT, limit.get().code(),
                        limit.get().getMessage(), false, null, null, now, now));
                throw limit.get();
            }
            MinutesStart s = new MinutesStart(UUID.randomUUID(), videoId, userId, normLang(lang),
                    cleanTitle(title), MinutesPhase.QUEUED, null, null, true, null, null, now, now);
            store.insert(s);
            submit(s);
            // Read again because the executor may already have moved the row on; a same-thread
            // executor runs the whole job before this line.
            return view(store.latest(videoId).orElse(s));
        }
    }

    /** The latest minutes status of the video. */
    public Status status(UUID userId, UUID videoId) {
        requireEditable(userId, videoId);
        MinutesStart s = store.latest(videoId).orElseThrow(() -> new MinutesRefusal(
                404, "MINUTES_NOT_FOUND", "Minutes were not started for this video"));
        return view(s);
    }

    /** Queues again the unfinished jobs started within the window; returns how many were queued. */
    public int resumeUnfinished() {
        // Rows started more than twenty-four hours ago are left as they are. Resumed rows are not
        // checked against the limits again; their charge was taken at start.
        List<MinutesStart> rows = store.unfinished(clock.instant().minus(WINDOW));
        for (MinutesStart s : rows) {
            submit(s);
        }
        return rows.size();
    }

    private void submit(MinutesStart s) {
        try {
            // run catches MinutesFailure and RuntimeException itself; only an Error escapes to the
            // executor.
            executor.execute(() -> run(s));
        } catch (RuntimeException e) {
            // The job could not be queued: it fails without a charge.
            log.warn("minutes: could not queue videoId={}: {}", s.videoId(), e.toString());
            store.update(s.failed("MINUTES_INTERRUPTED", "Could not queue the job", false, clock.instant()));
        }
    }

    // ===================================================================== pipeline

    /**
     * One processing run: transcribe, analyse, render and save the document. Every stop drives the
     * row to {@code FAILED}; the charge is kept only when a provider was already called.
     */
    void run(MinutesStart start) {
        // Always the last saved row, so the failure handlers below write on top of the phase the
        // run had reached.
        MinutesStart s = start;
        // Whether a provider has been called during this run.
        boolean aiSpent = false;
        try {
            VideoAsset video = videos.findById(s.videoId()).orElseThrow(() -> new MinutesFailure(
                    "MINUTES_NOT_FOUND", "Video not found", true));
            // A measured length over the limit stops the job before any provider call.
            OptionalLong known = probe.measure(video);
            if (known.isPresent() && known.getAsLong() > settings.maxMs()) {
                throw new MinutesFailure("MINUTES_TOO_LONG", tooLong().getMessage(), true);
            }

            s = save(s.withPhase(MinutesPhase.TRANSCRIBING, clock.instant()));
            MinutesPorts.Transcript transcript;
            try {
                transcript = transcriber.transcribe(video, s.userId());
            } catch (MinutesFailure f) {
                // Passed on unchanged, keeping the transcriber's own beforeAi.
                throw f;
            } catch (RuntimeException e) {
                // An unexpected transcriber error is taken as after a provider call, so the charge
                // is kept.
                throw new MinutesFailure("MINUTES_TRANSCRIPTION_FAILED", e.toString(), false);
            }
            // False when the transcript came without a provider call, so later stops before
            // analysis drop the charge.
            aiSpent = transcript.providerCalled();

            // The transcript's own length also counts against the limit.
            if (transcript.lastEndSec() * 1000d > settings.maxMs()) {
                throw new MinutesFailure("MINUTES_TOO_LONG", tooLong().getMessage(), !aiSpent);
            }
            if (transcript.textLength() < MIN_SPEECH_CHARS) {
                throw new MinutesFailure("MINUTES_NO_SPEECH",
                        "No speech was recognised in the recording", !aiSpent);
            }

            // The language asked for at start wins, then the detected one, then "en".
            String lang = s.lang() != null ? s.lang() : normLang(transcript.lang());
            if (lang == null) {
                lang = "en";
            }
            s = save(s.withLang(lang).withPhase(MinutesPhase.ANALYZING, clock.instant()));
            MinutesAnalysis analysis;
            try {
                analysis = analyzer.analyze(video, s.userId(), lang);
            } catch (MinutesFailure f) {
                // An analyzer failure after its provider call keeps the charge.
                aiSpent |= !f.beforeAi();
                throw new MinutesFailure(f.code(), f.getMessage(), !aiSpent);
            } catch (RuntimeException e) {
                // An unexpected analyzer error is counted as a provider call.
                aiSpent = true;
                throw new MinutesFailure("MINUTES_ANALYSIS_FAILED", e.toString(), false);
            }
            aiSpent = true;

            // The action items are saved before the document is written.
            s = save(s.withActionItems(storeItems(analysis.actionItems()), clock.instant())
                    .withPhase(MinutesPhase.WRITING, clock.instant()));
            LocalDate date = meetingDate(video, s);
            String title = s.title() != null ? s.title() : titleFromFile(video.getOriginalFileName());

            byte[] docx = MinutesDocx.render(new MinutesDocx.Content(lang, title, date,
                    analysis.participants(), analysis.summary(), analysis.topics(),
                    analysis.decisions(), analysis.actionItems()));
            UUID attachmentId;
            try {
                attachmentId = drive.saveNextTo(video, s.userId(), fileName(lang, date, title),
                        DOCX_MIME, docx);
            } catch (RuntimeException e) {
                // beforeAi false: a failed Drive write keeps the charge, since both providers were
                // already called.
                throw new MinutesFailure("MINUTES_WRITE_FAILED", e.toString(), false);
            }
            s = save(s.done(attachmentId, clock.instant()));
            log.info("minutes: done videoId={} attachmentId={} source={} decisions={} actions={}",
                    s.videoId(), attachmentId, analysis.source(), analysis.decisions().size(),
                    analysis.actionItems().size());
        } catch (MinutesFailure f) {
            // An expected stop: logged without a stack trace.
            log.info("minutes: stopped videoId={} code={} reason={}", s.videoId(), f.code(), f.getMessage());
            // The charge is kept exactly when the failure says it came after a provider call.
            save(s.failed(f.code(), f.getMessage(), !f.beforeAi(), clock.instant()));
        } catch (RuntimeException e) {
            log.warn("minutes: failed videoId={} phase={}", s.videoId(), s.phase(), e);
            // The code follows the last saved phase; the charge follows aiSpent.
            save(s.failed(codeFor(s.phase()), e.toString(), aiSpent, clock.instant()));
        }
    }

    private MinutesStart save(MinutesStart s) {
        store.update(s);
        return s;
    }

    private static String codeFor(MinutesPhase phase) {
        // TRANSCRIBING and ANALYZING get their own codes; every other phase maps to the write
        // failure code.
        return switch (phase) {
            case TRANSCRIBING -> "MINUTES_TRANSCRIPTION_FAILED";
            case ANALYZING -> "MINUTES_ANALYSIS_FAILED";
            default -> "MINUTES_WRITE_FAILED";
        };
    }

    private MinutesRefusal tooLong() {
        return new MinutesRefusal(413, "MINUTES_TOO_LONG",
                "The recording is longer than " + settings.maxMinutes() + " minutes");
    }

    // ===================================================================== access / ownership

    /** The video's owner, or a user with EDIT rights on its parent. */
    private VideoAsset requireEditable(UUID userId, UUID videoId) {
        VideoAsset video = videos.findById(videoId).orElseThrow(() -> new MinutesRefusal(
                404, "MINUTES_NOT_FOUND", "Video not found"));
        // A null user is never the owner.
        boolean owner = userId != null && userId.equals(video.getOwnerId());
        // A video without a parent can be opened only by its owner.
        if (!owner && (video.getParentId() == null
                || !access.hasPermission(String.valueOf(userId), video.getParentId(), AccessRight.EDIT))) {
            throw new MinutesRefusal(403, "MINUTES_FORBIDDEN", "Forbidden");
        }
        return video;
    }

    // ===================================================================== views

    Status view(MinutesStart s) {
        List<ActionItemView> items = new ArrayList<>();
        for (StoredItem i : readItems(s.actionItemsJson())) {
            // When parsing gives null, the action item is shown with a null due date.
            LocalDate due = MinutesDates.parse(i.due());
            items.add(new ActionItemView(i.text(), i.owner(),
                    due == null ? null : MinutesDocx.formatDue(due, s.lang())));
        }
        return new Status(s.videoId(), s.phase(), s.errorCode(), s.errorMessage(),
                s.minutesAttachmentId(), s.lang(), List.copyOf(items));
    }

    private String storeItems(List<MinutesActionItem> items) {
        List<StoredItem> out = new ArrayList<>();
        for (MinutesActionItem i : items) {
            // Null items and blank texts are dropped; a blank owner is stored as null.
            if (i == null || i.text() == null || i.text().isBlank()) {
                continue; // items without text are not stored
            }
            out.add(new StoredItem(i.text().trim(),
                    i.owner() == null || i.owner().isBlank() ? null : i.owner().trim(),
                    i.due() == null ? null : i.due().toString()));
        }
        try {
            return json.writeValueAsString(out);
        } catch (Exception e) {
            // A serialization failure stores an empty list rather than stopping the job.
            return "[]";
        }
    }

    private List<StoredItem> readItems(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        try {
            return json.readValue(raw, new TypeReference<List<StoredItem>>() {});
        } catch (Exception e) {
            // An unreadable stored value shows as no action items instead of failing the poll.
            return List.of();
        }
    }

    // ===================================================================== pure helpers (package-static)

    /** The recording's date in the configured zone; falls back to the start time, then to now. */
    private LocalDate meetingDate(VideoAsset video, MinutesStart s) {
        // The video's creation time first, then the journal row's, then the clock.
        Instant at = video.getCreatedAt() != null ? video.getCreatedAt().toInstant() : s.createdAt();
        return LocalDate.ofInstant(at == null ? clock.instant() : at, settings.zone());
    }

    /** The document's file name: a localized prefix, the meeting date and the cleaned title. */
    static String fileName(String lang, LocalDate date, String title) {
        boolean ru = MinutesDocx.russian(lang);
        String d = date == null ? "" : " " + MinutesDocx.formatDue(date, lang);
        String base = (ru ? "Протокол" : "Minutes") + d;
        // Characters that cannot appear in Windows file names, and control characters, become
        // spaces: "Q3: plan/budget" becomes "Q3  plan budget", then "Q3 plan budget" after the
        // next line.
        String t = title == null ? "" : title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").trim();
        t = t.replaceAll("\\s+", " ");
        // Capped at 100 characters and trimmed again, since the cut can leave a trailing space.
        if (t.length() > 100) {
            t = t.substring(0, 100).trim();
        }
        // With no usable title the name is just the prefix and date.
        return (t.isEmpty() ? base : base + " — " + t) + ".docx";
    }

    /** The name of the file without its extension — the fallback title of the minutes. */
    static String titleFromFile(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String n = name.trim();
        int dot = n.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".notes" stays ".notes", "weekly.sync.mp4"
        // becomes "weekly.sync".
        return dot > 0 ? n.substring(0, dot) : n;
    }

    static String cleanTitle(String title) {
        if (title == null || title.isBlank()) {
            return null;
        }
        String t = title.replaceAll("\\p{Cntrl}", " ").trim();
        // Control characters become spaces; the result is capped at 300 characters.
        return t.length() <= 300 ? t : t.substring(0, 300);
    }

    /** "en-US" → "en". Only a two- or three-letter base language comes through, otherwise null. */
    static String normLang(String lang) {
        if (lang == null || lang.isBlank()) {
            return null;
        }
        String l = lang.trim().toLowerCase(Locale.ROOT);
        // "und" is the BCP 47 tag for an undetermined language, treated as no language.
        if (l.equals("und")) {
            return null;
        }
        // "pt_BR" gives "pt" and "zh-Hant-TW" gives "zh"; a leading separator is not cut, so "-en"
        // fails the pattern and gives null.
        int cut = l.indexOf('-');
        if (cut < 0) {
            cut = l.indexOf('_');
        }
        if (cut > 0) {
            l = l.substring(0, cut);
        }
        return l.matches("[a-z]{2,3}") ? l : null;
    }

    /**
     * The file is a recording if the mime type is audio or video, or the extension is a known
     * media extension.
     */
    static boolean isMedia(String contentType, String ext) {
        String ct = contentType == null ? "" : contentType.trim().toLowerCase(Locale.ROOT);
        if (ct.startsWith("audio/") || ct.startsWith("video/")) {
            return true;
        }
        return ext != null && MEDIA_EXT.contains(ext.trim().toLowerCase(Locale.ROOT));
    }

    static String extOf(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // A name with no dot, or one ending in a dot, has no extension; ".mp3" gives "mp3".
        return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
    }
}
