/*
 * Turns a finished meeting recording into stored artifacts and keeps the meeting's summary page in
 * step with its transcript. materializeRecordingArtifact finds the egress file on local disk,
 * makes sure a summary page exists, stores the file as an attachment filed on that page and
 * registers a video, then records those ids on the LiveKitRecording. Later calls keyed by the
 * source attachment id, or a rebuild request keyed by video id, go through writeSummary. It picks
 * a state from the active transcript revision and the analysis outcome, then replaces the marked
 * block of the page. The recording entity is the shared state linking the pieces, and
 * ensureSummaryPage runs before anything is filed on or written to the page.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.poster.MeetingPosterService;

import livekit.LivekitEgress.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

/**
 * The artifacts of a recorded meeting: the recording file turned into an
 * attachment and a video, and the meeting's summary page.
 *
 * <p>The summary page sits beside the recording and carries the meeting's
 * analysis. Its state on the recording tells readers what to expect:
 * {@code DRAFT_WAITING_TRANSCRIPT} while there is no transcript yet,
 * {@code READY} once written from it, {@code READY_EMPTY} when the transcript
 * holds no speech and {@code READY_REJECTED} when it was rejected.
 */
@Service
public class MeetingArtifactsService {

    private static final Logger log = LoggerFactory.getLogger(MeetingArtifactsService.class);

    /**
     * Values stored on the recording as its summary page state; ensureSummaryPage sets the waiting
     * state when it creates a page, and writeSummary replaces it on each write.
     */
    public static final String STATE_WAITING = "DRAFT_WAITING_TRANSCRIPT";
    public static final String STATE_READY = "READY";
    public static final String STATE_EMPTY = "READY_EMPTY";
    public static final String STATE_REJECTED = "READY_REJECTED";

    /**
     * These markers bound the generated part of the page, so text a person adds outside them
     * survives each rewrite.
     */
    private static final String START = "<!--meeting-summary:start-->";
    private static final String END = "<!--meeting-summary:end-->";

    private final LiveKitRecordingRepository recordingRepository;
    private final VideoAssetRepository videoRepository;
    private final PageRepository pageRepository;
    private final EntityManager entityManager;
    private final AccessManager accessManager;

    /**
     * Each optional collaborator from here on may be null, and every use checks for that first,
     * either skipping the step or treating the lookup as having found nothing.
     */
    @Autowired(required = false)
    private LiveKitRoomRepository roomRepository;
    @Autowired(required = false)
    private TranscriptRevisionRepository revisionRepository;
    @Autowired(required = false)
    private MeetingAnalysisService analysisService;
    @Autowired(required = false)
    private AttachmentService attachmentService;
    @Autowired(required = false)
    private UploadedVideoAssetRegistrar videoRegistrar;
    @Autowired(required = false)
    private MeetingPosterService posterService;
    @Autowired(required = false)
    private MeetingShortService shortService;
    @Autowired(required = false)
    private ExternalConfig config;

    /**
     * Defaults to empty, which localFile skips as blank.
     */
    @Value("${livekit.recording.file-output-location:}")
    private String recordingFileOutputLocation;

    /**
     * Used for the page language whenever no transcript revision, or no revision language, is
     * available.
     */
    @Value("${app.default-user-language:en}")
    private String defaultLanguage;

    public MeetingArtifactsService(LiveKitRecordingRepository recordingRepository,
                                   VideoAssetRepository videoRepository,
                                   PageRepository pageRepository,
                                   EntityManager entityManager,
                                   AccessManager accessManager) {
        this.recordingRepository = recordingRepository;
        this.videoRepository = videoRepository;
        this.pageRepository = pageRepository;
        this.entityManager = entityManager;
        this.accessManager = accessManager;
    }

    /** One artifact of a room, as the artifacts endpoint lists it. */
    public record ArtifactDto(UUID id, String type, String name, String storageUrl,
                              UUID linkedItemId, String linkedItemType, Date createdAt) {
    }

    /**
     * The comparison form of a chapter title: lower case, «ё» as «е», letters and digits only,
     * single spaces. Two titles with the same key are the same chapter.
     */
    public static String chapterTitleKey(String title) {
        return NameKeys.nameKey(title);
    }

    // ------------------------------------------------------------------ room artifacts

    /** The room's recordings and their summary pages, newest first. */
    public List<ArtifactDto> listArtifacts(UUID roomId) {
        List<ArtifactDto> out = new ArrayList<>();
        // Each recording yields up to two entries, in the repository's newest-first order.
        for (LiveKitRecording r : recordingRepository.findByRoomIdOrderByCreatedAtDesc(roomId)) {
            // Deleted recordings are left out entirely, with their pages.
            if (r.isDeleted()) {
                continue;
            }
            // The recording entry takes the attachment id as its own id and links the video id,
            // which may still be null when no video was registered.
            if (r.getSourceAttachmentId() != null) {
                out.add(new ArtifactDto(r.getSourceAttachmentId(), "RECORDING", "recording-" + r.getId() + ".mp4",
                        "/v1/attachments/" + r.getSourceAttachmentId(), r.getVideoId(), "VIDEO", r.getCreatedAt()));
            }
            if (r.getSummaryPageId() != null) {
                // The name is looked up on each call, so it is null when the page no longer
                // exists.
                out.add(new ArtifactDto(r.getSummaryPageId(), "SUMMARY_PAGE", pageTitle(r.getSummaryPageId()),
                        null, r.getSummaryPageId(), "PAGE", r.getCreatedAt()));
            }
        }
        return out;
    }

    /**
     * Room artifacts come from recordings only; none is made by hand.
     *
     * @throws IllegalArgumentException the room does not exist
     * @throws UnsupportedOperationException for any existing room
     */
    public ArtifactDto createArtifact(UUID roomId, String type, String name, String storageUrl,
                                      UUID linkedItemId, String linkedItemType, UUID userId) {
        // A missing room repository is reported the same way as a missing room.
        if (roomRepository == null || roomId == null || roomRepository.findById(roomId).isEmpty()) {
            throw new IllegalArgumentException("Room not found: " + roomId);
        }
        throw new UnsupportedOperationException(
                "Room artifacts are produced by recordings; type " + type + " cannot be added by hand");
    }

    // ------------------------------------------------------------------ recording file

    /**
     * Turns a finished egress file into the meeting's attachment and video, filed on the
     * meeting's summary page. Returns the attachment, the one made before when the recording
     * already has it, or null when the file cannot be read here.
     */
    public Attachment materializeRecordingArtifact(LiveKitRecording recording, LiveKitRoom room, FileInfo fileInfo)
            throws IOException, IllegalAccessException {
        // Without the attachment service nothing can be stored, so the call gives up before
        // touching the disk.
        if (recording == null || fileInfo == null || attachmentService == null) {
            return null;
        }
        // Makes the call idempotent: once a recording has its attachment, repeat calls return it
        // instead of storing the file again.
        if (recording.getSourceAttachmentId() != null) {
            return attachmentService.findById(recording.getSourceAttachmentId()).orElse(null);
        }
        // Only files on this machine's disk are handled; URL locations and missing files both land
        // here.
        Path file = localFile(fileInfo);
        if (file == null) {
            log.info("Recording file is not readable on this node. recordingId={} location={}",
                    recording.getId(), fileInfo.getLocation());
            return null;
        }
        // The person who started the recording owns the attachment; when unknown, a page can only
        // be found, not created, so a recording without a page returns null below.
        UUID owner = recording.getStartedBy();
        // The page comes first because the attachment is filed under it.
        Page page = ensureSummaryPage(recording, room, owner);
        if (page == null) {
            return null;
        }
        // The file name uses the start time in the JVM's default time zone, as yyyy-MM-dd-HHmm,
        // falling back to the current moment when no start time is known.
        String name = "meeting-" + new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.ROOT)
                .format(recording.getStartedAt() != null ? recording.getStartedAt() : new Date()) + ".mp4";
        Attachment attachment = attachmentService.saveAttachmentIncremental(
                new PathFile(name, file), page.getId(), "PAGE", owner, null);
        recording.setSourceAttachmentId(attachment.getId());
        // Read again from disk; if the file vanished since localFile found it, the IOException
        // propagates after the attachment was already saved.
        recording.setFileSizeBytes(Files.size(file));
        // Egress duration is in nanoseconds and is truncated to whole seconds, so 90_500_000_000
        // becomes 90; a duration already on the recording is kept.
        if (fileInfo.getDuration() > 0 && recording.getDurationSec() == null) {
            recording.setDurationSec(fileInfo.getDuration() / 1_000_000_000L);
        }
        if (videoRegistrar != null) {
            // The video id is set only when the registrar recognises the attachment as a video.
            videoRegistrar.registerIfVideo(attachment).ifPresent(v -> recording.setVideoId(v.getId()));
        }
        recording.setUpdatedAt(new Date());
        // One save persists the attachment id, size, duration, video id and timestamp together.
        recordingRepository.save(recording);
        log.info("Recording materialized. recordingId={} attachmentId={} videoId={}",
                recording.getId(), attachment.getId(), recording.getVideoId());
        return attachment;
    }

    private Path localFile(FileInfo info) {
        // The location is tried before the filename, and each is skipped when blank or when it
        // looks like a URL.
        for (String candidate : new String[] {info.getLocation(), info.getFilename()}) {
            if (candidate == null || candidate.isBlank() || candidate.contains("://")) {
                continue;
            }
            // A relative candidate resolves against the working directory here.
            Path direct = Path.of(candidate);
            if (Files.isRegularFile(direct)) {
                return direct;
            }
            // Each base directory is tried in turn: the egress output location, then the general
            // file storage location.
            for (String base : new String[] {recordingFileOutputLocation,
                    config == null ? null : config.getFileStorageLocation()}) {
                if (base != null && !base.isBlank()) {
                    // Leading slashes are stripped so an absolute-looking candidate nests under
                    // the base: "/rec/a.mp4" under "/data" becomes "/data/rec/a.mp4".
                    Path under = Path.of(base).resolve(candidate.replaceFirst("^/+", ""));
                    if (Files.isRegularFile(under)) {
                        return under;
                    }
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ summary page

    /** Creates or refreshes the summary page of the recording whose file is this attachment. */
    public UUID upsertMeetingSummaryPageForVideo(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) {
            return null;
        }
        LiveKitRecording recording = recordingRepository.findBySourceAttachmentId(sourceAttachmentId).orElse(null);
        if (recording == null) {
            return null;
        }
        VideoAsset video = videoRepository.findTopBySourceAttachmentId(sourceAttachmentId).orElse(null);
        // Prefers the recording's starter and falls back to the video owner; with neither,
        // writeSummary can only update a page that already exists.
        UUID author = recording.getStartedBy() != null ? recording.getStartedBy()
                : video == null ? null : video.getOwnerId();
        return writeSummary(recording, video, author);
    }

    /**
     * Rebuilds the summary page of a video on a person's request.
     *
     * @return the page id
     * @throws IllegalArgumentException when the video or its meeting recording is not found
     * @throws SecurityException when the person may not rebuild the page
     * @throws IllegalStateException when the page cannot be written yet
     */
    public UUID rebuildMeetingSummaryPage(UUID videoId, UUID actorId) {
        // video() also accepts a source attachment id in place of the video id.
        VideoAsset video = (videoId == null ? Optional.<VideoAsset>empty() : video(videoId))
                .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
        LiveKitRecording recording = video.getSourceAttachmentId() == null ? null
                : recordingRepository.findBySourceAttachmentId(video.getSourceAttachmentId()).orElse(null);
        if (recording == null) {
            throw new IllegalArgumentException("Meeting recording not found for video " + videoId);
        }
        // Existence is checked before permission, so an unknown video gives
        // IllegalArgumentException rather than SecurityException.
        if (!mayRebuildMeetingSummaryPage(videoId, actorId)) {
            throw new SecurityException("Not allowed to rebuild this meeting page");
        }
        // The acting person becomes the author of a newly created page and of the analysis
        // request.
        UUID pageId = writeSummary(recording, video, actorId);
        // Null here means ensureSummaryPage had no parent to file a new page in, or failed to
        // create it.
        if (pageId == null) {
            throw new IllegalStateException("Meeting summary page is not ready: it has no place to be filed in");
        }
        return pageId;
    }

    /**
     * The video's owner, the person who started the recording, and anyone who may edit the
     * summary page or the video's parent.
     */
    public boolean mayRebuildMeetingSummaryPage(UUID videoId, UUID actorId) {
        // Checks run from cheapest to costliest: owner, starter, edit right on the summary page,
        // then edit right on the video's parent.
        if (videoId == null || actorId == null) {
            return false;
        }
        VideoAsset video = video(videoId).orElse(null);
        if (video == null) {
            return false;
        }
        if (actorId.equals(video.getOwnerId())) {
            return true;
        }
        LiveKitRecording recording = video.getSourceAttachmentId() == null ? null
                : recordingRepository.findBySourceAttachmentId(video.getSourceAttachmentId()).orElse(null);
        if (recording != null && actorId.equals(recording.getStartedBy())) {
            return true;
        }
        // The access manager takes the user id as a string.
        String user = actorId.toString();
        if (recording != null && recording.getSummaryPageId() != null
                && accessManager.hasPermission(user, recording.getSummaryPageId(), AccessRight.EDIT)) {
            return true;
        }
        return video.getParentId() != null && accessManager.hasPermission(user, video.getParentId(), AccessRight.EDIT);
    }

    /** The owner of the video, or null when the video is unknown. */
    public UUID videoOwnerOf(UUID videoId) {
        return videoId == null ? null : video(videoId).map(VideoAsset::getOwnerId).orElse(null);
    }

    /** Puts the meeting's poster on its summary page as the cover picture. */
    public void applyPosterToSummaryPage(UUID sourceAttachmentId) {
        if (posterService == null || sourceAttachmentId == null) {
            return;
        }
        LiveKitRecording recording = recordingRepository.findBySourceAttachmentId(sourceAttachmentId).orElse(null);
        if (recording == null || recording.getSummaryPageId() == null) {
            return;
        }
        // Does nothing when no poster exists or the summary page is gone; the cover points at the
        // poster's attachment.
        posterService.find(sourceAttachmentId).ifPresent(poster ->
                pageRepository.findById(recording.getSummaryPageId()).ifPresent(page -> {
                    page.setCoverPictureUrl("/v1/attachments/" + poster.getAttachmentId());
                    page.setUpdatedAt(new Date());
                    pageRepository.save(page);
                }));
    }

    private UUID writeSummary(LiveKitRecording recording, VideoAsset video, UUID author) {
        // The room only supplies the title and a fallback workspace for a new page, so a missing
        // room is tolerated.
        LiveKitRoom room = roomRepository == null || recording.getRoomId() == null ? null
                : roomRepository.findById(recording.getRoomId()).orElse(null);
        Page page = ensureSummaryPage(recording, room, author);
        if (page == null) {
            return null;
        }
        String state;
        String block;
        // The newest active revision decides the state; with no revision repository this is
        // treated as no transcript yet.
        TranscriptRevision revision = revisionRepository == null || recording.getSourceAttachmentId() == null ? null
                : revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(
                        recording.getSourceAttachmentId()).orElse(null);
        // The copy and the Russian flag share one language choice, so "ru-RU" gives Russian
        // headings and Russian copy together.
        MeetingCopy copy = MeetingCopy.forLanguage(revision != null && revision.getLanguage() != null
                ? revision.getLanguage() : defaultLanguage);
        boolean ru = isRussian(revision != null && revision.getLanguage() != null ? revision.getLanguage() : defaultLanguage);
        // Waiting when there is no revision, rejected when its status is REJECTED in any case,
        // otherwise the analysis decides between empty and ready.
        if (revision == null) {
            state = STATE_WAITING;
            block = "<p><i>" + (ru ? "Расшифровка встречи ещё готовится — итоги появятся здесь."
                    : "The transcript is still being prepared; the summary will appear here.") + "</i></p>";
        } else if ("REJECTED".equalsIgnoreCase(revision.getStatus())) {
            state = STATE_REJECTED;
            block = "<p>" + esc(copy.transcriptRejected()) + "</p>";
        } else {
            // The analysis accepts the source attachment id when no video asset is registered.
            UUID analysed = video != null ? video.getId() : recording.getSourceAttachmentId();
            Optional<MeetingAnalysisService.Outcome> outcome = analysisService == null
                    ? Optional.empty()
                    : analysisService.analyze(new MeetingAnalysisService.Request(analysed, author,
                            revision.getLanguage()));
            // An empty outcome, including one caused by a missing analysis service, is reported as
            // a recording with no speech.
            if (outcome.isEmpty()) {
                state = STATE_EMPTY;
                block = "<p><i>" + (ru ? "В записи нет речи." : "The recording holds no speech.") + "</i></p>";
            } else {
                state = STATE_READY;
                block = render(outcome.get(), ru);
            }
        }
        // The block is always wrapped in both markers, so the next write finds and replaces it.
        String wrapped = START + block + END;
        page.setContentText(replaceBlock(page.getContentText(), wrapped));
        // The plain text mirrors the block: tags become spaces, runs of whitespace collapse, and
        // entities are unescaped, so "<p>A &amp; B</p>" becomes "A & B".
        page.setPlainText(replaceBlock(page.getPlainText(), START + HtmlUtils.htmlUnescape(
                block.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim()) + END));
        page.setUpdatedAt(new Date());
        pageRepository.save(page);

        // The state is saved only after the page, so it never points to content that was not
        // written.
        recording.setSummaryPageState(state);
        recording.setUpdatedAt(new Date());
        recordingRepository.save(recording);
        log.info("Meeting summary page written. recordingId={} pageId={} state={}", recording.getId(), page.getId(), state);
        // A summarised meeting gets its recap short on the page, beside the recording.
        if (shortService != null && STATE_READY.equals(state) && video != null) {
            shortService.build(video.getId(), recording.getSourceAttachmentId(), page.getId(), author);
        }
        return page.getId();
    }

    private String render(MeetingAnalysisService.Outcome outcome, boolean ru) {
        MeetingAnalysis a = outcome.analysis();
        StringBuilder html = new StringBuilder();
        // Each section is emitted only when it has content, so an analysis with only decisions
        // yields a single heading and list.
        if (MeetingText.hasText(a.summary())) {
            html.append("<h2>").append(ru ? "Кратко" : "Summary").append("</h2><p>")
                    .append(esc(a.summary())).append("</p>");
        }
        list(html, ru ? "Главное" : "Key points", a.keyPoints(), "ul");
        list(html, ru ? "Решения" : "Decisions", a.decisions(), "ol");
        list(html, ru ? "Задачи" : "Action items", a.actionItems(), "ul");
        list(html, ru ? "Открытые вопросы" : "Open questions", a.questions(), "ul");
        // Chapters are listed with their start time in human form, followed by the escaped title.
        if (outcome.chapters() != null && !outcome.chapters().isEmpty()) {
            html.append("<h2>").append(ru ? "Темы" : "Topics").append("</h2><ul>");
            outcome.chapters().forEach(c -> html.append("<li>")
                    .append(MeetingText.formatHumanTimestamp(c.getStartSec())).append(' ')
                    .append(esc(c.getTitle())).append("</li>"));
            html.append("</ul>");
        }
        return html.toString();
    }

    private static void list(StringBuilder html, String title, List<String> items, String tag) {
        // A list holding only blank items is skipped like a null one, so no heading appears over
        // an empty list.
        if (items == null || items.stream().noneMatch(MeetingText::hasText)) {
            return;
        }
        html.append("<h2>").append(title).append("</h2><").append(tag).append('>');
        // Blank items are dropped and every kept item is HTML-escaped.
        items.stream().filter(MeetingText::hasText)
                .forEach(i -> html.append("<li>").append(esc(i)).append("</li>"));
        html.append("</").append(tag).append('>');
    }

    /** The recording's summary page, created beside the meeting when it has none. */
    private Page ensureSummaryPage(LiveKitRecording recording, LiveKitRoom room, UUID author) {
        // A page id whose page no longer exists falls through, and a new page replaces it.
        if (recording.getSummaryPageId() != null) {
            Optional<Page> existing = pageRepository.findById(recording.getSummaryPageId());
            if (existing.isPresent()) {
                return existing.get();
            }
        }
        // Creating a page needs an author.
        if (author == null) {
            return null;
        }
        VideoAsset video = recording.getVideoId() == null ? null : videoRepository.findById(recording.getVideoId()).orElse(null);
        Page page = new Page();
        String title = title(recording, room);
        page.setTitle(title);
        page.setName(title);
        // A parent type that does not parse is treated as no parent, so placement falls back to
        // the workspace.
        ParentType videoParent = video == null || video.getParentId() == null ? null : parentType(video.getParentType());
        if (videoParent != null) {
            page.setParentId(video.getParentId());
            page.setParentType(videoParent);
        } else if (recording.getWorkspaceId() != null || room != null && room.getWorkspaceId() != null) {
            // The recording's workspace wins over the room's.
            page.setParentId(recording.getWorkspaceId() != null ? recording.getWorkspaceId() : room.getWorkspaceId());
            page.setParentType(ParentType.WORKSPACE);
        } else {
            // With neither a video parent nor a workspace there is nowhere to file the page.
            return null;
        }
        // The page starts with empty markers, so the first write replaces them instead of
        // prepending.
        page.setContentText(START + END);
        page.setPlainText("");
        try {
            // On failure the recording is left unchanged and null tells callers there is no page.
            Page saved = entityManager.createWorkspaceItem(page, author, null);
            // The new page id and the waiting state are saved at once, so callers who stop after
            // this still see a consistent recording.
            recording.setSummaryPageId(saved.getId());
            recording.setSummaryPageState(STATE_WAITING);
            recordingRepository.save(recording);
            return saved;
        } catch (IOException e) {
            log.warn("Meeting summary page not created. recordingId={} error={}", recording.getId(), e.getMessage());
            return null;
        }
    }

    private static ParentType parentType(String raw) {
        try {
            // Unknown or null names map to null instead of throwing.
            return raw == null ? null : ParentType.valueOf(raw);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static String title(LiveKitRecording recording, LiveKitRoom room) {
        // Falls back to the creation time, and leaves the date out when both are missing.
        Date at = recording.getStartedAt() != null ? recording.getStartedAt() : recording.getCreatedAt();
        String date = at == null ? "" : " " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(at);
        // A room named "  Standup " gives "Standup" plus a space and the time as dd.MM.yyyy HH:mm;
        // without a room name the Russian word for meeting is used.
        String name = room != null && MeetingText.hasText(room.getName()) ? room.getName().trim() : "Встреча";
        return name + date;
    }

    private static String replaceBlock(String existing, String block) {
        String body = existing == null ? "" : existing;
        // Both markers are found by their first occurrence.
        int start = body.indexOf(START);
        int end = body.indexOf(END);
        // When both markers are present in order, the span from START through END is replaced;
        // otherwise the block goes in front of the existing text, so "intro" becomes the block
        // followed by "intro".
        if (start >= 0 && end > start) {
            return body.substring(0, start) + block + body.substring(end + END.length());
        }
        return block + body;
    }

    private Optional<VideoAsset> video(UUID videoId) {
        // Falls back to treating the id as a source attachment id and takes the video found that
        // way.
        return videoRepository.findById(videoId).or(() -> videoRepository.findTopBySourceAttachmentId(videoId));
    }

    private String pageTitle(UUID pageId) {
        return pageRepository.findById(pageId).map(Page::getTitle).orElse(null);
    }

    private static boolean isRussian(String lang) {
        // Any tag starting with "ru", such as "ru-RU", counts as Russian.
        return lang != null && lang.toLowerCase(Locale.ROOT).startsWith("ru");
    }

    private static String esc(String s) {
        // Null becomes an empty string, so missing analysis text renders as nothing.
        return s == null ? "" : HtmlUtils.htmlEscape(s);
    }

    /** A recording file on disk offered to the attachment store without loading it whole. */
    private record PathFile(String name, Path path) implements MultipartFile {
        @Override
        public String getName() {
            // The form field name, not the file name; the file name comes from
            // getOriginalFilename.
            return "file";
        }

        @Override
        public String getOriginalFilename() {
            return name;
        }

        @Override
        public String getContentType() {
            // Every recording file is declared as MP4.
            return "video/mp4";
        }

        @Override
        public boolean isEmpty() {
            // A file that cannot be sized counts as empty.
            return getSize() == 0;
        }

        @Override
        public long getSize() {
            try {
                // Reads the size from disk on each call.
                return Files.size(path);
            } catch (IOException e) {
                // An unreadable size is reported as zero instead of throwing.
                return 0;
            }
        }

        @Override
        public byte[] getBytes() throws IOException {
            // Reads the whole file into memory; getInputStream streams it instead.
            return Files.readAllBytes(path);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call opens a new stream that the caller must close.
            return Files.newInputStream(path);
        }

        @Override
        public void transferTo(File dest) throws IOException {
            // Replaces the destination if it already exists.
            Files.copy(path, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
