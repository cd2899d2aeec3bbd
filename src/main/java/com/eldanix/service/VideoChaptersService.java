/*
 * Builds, stores and serves chapter markers for videos, keyed by each asset's source attachment.
 * The video-id read paths check view access and return stored chapters. When autogeneration is
 * allowed and the caller can edit, tryAutoGenerateAndPersist generates chapters under a database
 * lease, and persistReplace stores them, evicts the per-source cache, re-enables disabled chapter
 * embeds in pages, reindexes those pages and publishes a ready event. Generation prefers an AI
 * chat call over transcript blocks from a subtitle track, checked by language and quality guards,
 * and falls back to storyboard scene cuts or evenly spaced starts. Stored sets with no manual
 * chapter are repaired when titles fail the guards or coverage ends early.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.ai.MeetingAiTarget;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.OpenAiKeyResolver;
import com.eldanix.ai.VideoAiPrivilegeService;
import com.eldanix.ai.registry.ResponseFormatDialect;
import com.eldanix.cluster.DbLeaseService;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.VodPathHelper;
import com.eldanix.dto.video.VideoChapterDTO;
import com.eldanix.dto.video.VideoChapterThumbDTO;
import com.eldanix.dto.video.VideoChaptersPutRequestDTO;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Page;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoChapter;
import com.eldanix.model.VideoSubtitleTrack;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoChapterRepository;
import com.eldanix.repository.VideoSubtitleTrackRepository;
import com.eldanix.service.meetinganalysis.ai.MeetingAiSpend;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisGate;
import com.eldanix.video.TranscriptQualityGuard;
import com.eldanix.video.WebVttUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Spring service whose final fields are injected through the Lombok-generated constructor, while
 * meetingAiSpend, meetingAiTarget and heavyAnalysisGate are optional field-injected beans that may
 * stay null and are null-checked or passed along where used.
 */
@Service
@RequiredArgsConstructor
public class VideoChaptersService {
    private static final Logger log = LoggerFactory.getLogger(VideoChaptersService.class);
	/**
	 * Optional bean; it may be null and is handed as-is to MeetingAiSpend.chat around each AI
	 * request.
	 */
	@Autowired(required = false)
	private MeetingAiSpend meetingAiSpend;

    public static final String VIDEO_CHAPTERS_BY_SOURCE_CACHE = "videoChaptersBySource";

    /**
     * Chapters must start strictly before duration minus this margin, so for a 600 s video the
     * last allowed start is 599.999 s and a chapter at exactly 600 s is dropped or rejected.
     */
    private static final double DURATION_EPS = 0.001;
    /**
     * Matches a whole opening video tag only when it carries
     * data-lexical-chapters-disabled="true"; tags without that attribute value are never touched
     * by enableChaptersForMatchingVideoTags.
     */
    private static final Pattern VIDEO_TAG_PATTERN = Pattern.compile("<video\\b[^>]*data-lexical-chapters-disabled=\"true\"[^>]*>");
    /**
     * Any single Han, Hiragana, Katakana or Hangul character is enough for containsCjkScript to
     * report a hit.
     */
    private static final Pattern CJK_SCRIPT_PATTERN = Pattern.compile("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}]");
    /**
     * Case-insensitive and dot-matches-newline, with a lazy body, so each think block is removed
     * separately instead of swallowing text between two blocks.
     */
    private static final Pattern THINK_BLOCK_PATTERN = Pattern.compile("(?is)<think\\b[^>]*>.*?</think>");
    /**
     * Lowercase whole words that languageStats counts toward the Spanish score; both accented and
     * unaccented spellings are listed because matching is exact after lowercasing.
     */
    private static final Set<String> SPANISH_WORDS = Set.of(
            "bienvenida", "presentación", "presentacion", "tema", "reunión", "reunion", "propuesta",
            "solución", "solucion", "problema", "departamentos", "instrucciones", "explicación",
            "explicacion", "reclamo", "claridad", "capítulos", "capitulos", "tareas", "transcripción",
            "transcripcion"
    );
    /**
     * Lowercase whole words counted toward the English score in languageStats; a word present in
     * both sets would raise both scores.
     */
    private static final Set<String> ENGLISH_WORDS = Set.of(
            "welcome", "introduction", "meeting", "topic", "proposal", "solution", "problem",
            "departments", "instructions", "explanation", "summary", "chapters", "tasks",
            "transcript", "review"
    );

	/**
	 * Upper bound on chapters kept or accepted; a value of zero or below turns every cap that
	 * checks maxCount > 0 off, and fallback paths then use 20 instead.
	 */
	@Value("${video.chapters.maxCount:200}")
	private int maxCount;

	/**
	 * Gates the AI path: chapterKey returns empty when false, so generation drops to
	 * storyboard-based chapters.
	 */
	@Value("${video.chapters.ai.enabled:false}")
	private boolean aiEnabled;

	/**
	 * Controls whether reads may generate and persist chapters on demand; isAiEnabled reports true
	 * if either this or aiEnabled is set.
	 */
	@Value("${video.chapters.ai.autoOnRequest:true}")
	private boolean aiAutoOnRequest;

    /**
     * Default model name, used when the key comes from the system source, the user is not
     * privileged and no registry target supplies its own model.
     */
    @Value("${video.chapters.ai.model:gpt-4o-mini}")
    private String aiModel;

    /**
     * Model used when the key is not the system key or the user is privileged, unless a registry
     * target overrides the model.
     */
    @Value("${video.chapters.ai.model.privileged:gpt-4o-mini}")
    private String aiModelPrivileged;

    /**
     * Maximum number of transcript blocks sent to the model; toTranscriptBlocks down-samples
     * evenly when more blocks exist, and a value below 1 is treated as 1.
     */
    @Value("${video.chapters.ai.maxBlocks:80}")
    private int aiMaxBlocks;

    /**
     * Soft size target for merged transcript blocks; toTranscriptBlocks raises anything below 50
     * to 50.
     */
    @Value("${video.chapters.ai.maxCharsPerBlock:400}")
    private int aiMaxCharsPerBlock;
    /**
     * Lifetime of the per-source generation lease; values below 1 ms are raised to 1 ms when the
     * lease is requested.
     */
    @Value("${video.chapters.ai.autoLeaseTtlMs:600000}")
    private long aiLeaseTtlMs;

    /**
     * How long suggestAi waits for the local AI slot before giving up with a busy result; negative
     * values become zero, meaning no wait.
     */
    @Value("${video.chapters.ai.acquireTimeoutMs:250}")
    private long aiAcquireTimeoutMs;

    /**
     * When scene-cut detection yields fewer than two starts, true makes suggestFromStoryboard fall
     * back to evenly spaced chapters instead of returning the scene result as it is.
     */
    @Value("${video.autoChapters.scene.fallbackEvenly:true}")
    private boolean sceneFallbackEvenly;

	private final VideoAssetRepository videoRepo;
    /**
     * Source tag for user-supplied chapters; a stored set containing even one chapter with this
     * tag is skipped by every automatic repair.
     */
    static final String CHAPTER_SOURCE_MANUAL = "MANUAL";
    /**
     * Source tag written for every generated or repaired chapter set.
     */
    static final String CHAPTER_SOURCE_AI = "AI";
	private final VideoChapterRepository chapterRepo;
    private final VideoChapterSetPublisher chapterSetPublisher;
	private final VideoSubtitleTrackRepository subtitleRepo;
	private final PageRepository pageRepository;
    private final AccessManager accessManager;
	private final VideoStoryboardThumbService storyboardThumbService;
	private final VideoStoryboardSceneCutService sceneCutService;
    private final VideoSubtitleService subtitleService;
    private final OpenAiKeyResolver openAiKeyResolver;

	@Autowired(required = false)
	private MeetingAiTarget meetingAiTarget;

	private final VideoAiPrivilegeService privilegeService;
    private final DbLeaseService leaseService;

    private final ExternalConfig externalConfig;
    private final VodPathHelper vodPathHelper;
	private final CacheManager cacheManager;
    private final VideoPageReindexService videoPageReindexService;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Shared Jackson mapper used for request building, response parsing and reading the proxy
     * metadata file.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Field initializer, so the AI client exists before any injected dependency is used.
     */
    private final RestTemplate restTemplate = createAiRestTemplate();

    /**
     * Builds the HTTP client for chat requests with a 5 second connect timeout and a 30 second
     * read timeout; a slower model response surfaces as an exception from postForObject.
     */
    private static RestTemplate createAiRestTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(5_000);
        requestFactory.setReadTimeout(30_000);
        return new RestTemplate(requestFactory);
    }

    // At most one AI chapter request runs at a time in this instance.
    private final Semaphore chapterAiSemaphore = new Semaphore(1, true);

    /**
     * Optional gate; when present it can refuse generation for a video, and
     * tryAutoGenerateAndPersist then reports HEAVY_ANALYSIS_NOT_REQUESTED.
     */
    @Autowired(required = false)
    private MeetingHeavyAnalysisGate heavyAnalysisGate;

    /**
     * Same as the three-argument list with no per-request key override, so key resolution falls
     * back to the user or system sources.
     */
    public List<VideoChapterDTO> list(UUID videoId, UUID userId) {
        return list(videoId, userId, null);
    }

    /**
     * Returns only DB-stored chapters for a video.
     * Does not trigger AI generation.
     */
	public List<VideoChapterDTO> listStoredOnly(UUID videoId, UUID userId) {
		VideoAsset v = requireVideo(videoId);
		assertView(v, userId);
        // Chapters are stored per source attachment, so every asset sharing that source sees the
        // same set.
        List<VideoChapter> stored = chapterRepo.findBySourceAttachmentIdOrderByIdxAsc(v.getSourceAttachmentId());
        if (stored != null && !stored.isEmpty()) {
            return mapStored(v.getSourceAttachmentId(), stored);
        }
        return List.of();
    }

    /**
     * Returns only DB-stored chapters for a source attachment.
     * Cached per source attachment.
     */
    @Transactional(readOnly = true)
    @Cacheable(cacheNames = VIDEO_CHAPTERS_BY_SOURCE_CACHE, key = "#sourceAttachmentId", condition = "#sourceAttachmentId != null", sync = true)
    public List<VideoChapterDTO> listStoredOnlyBySourceAttachmentId(UUID sourceAttachmentId) {
        // The cache condition skips caching for a null id, but the method body still runs, so this
        // guard keeps the repository from being queried with null.
        if (sourceAttachmentId == null) {
            return List.of();
        }
        // Only this miss path hits the repository; later calls with the same id are served from
        // the cache until evictChapterCache removes the entry.
        List<VideoChapter> stored = chapterRepo.findBySourceAttachmentIdOrderByIdxAsc(sourceAttachmentId);
        if (stored != null && !stored.isEmpty()) {
            return mapStored(sourceAttachmentId, stored);
        }
        return List.of();
    }

    /**
     * True when either AI flag is set; with only aiAutoOnRequest on, chapterKey still returns
     * empty and generation uses storyboard data.
     */
    public boolean isAiEnabled() {
        return aiEnabled || aiAutoOnRequest;
    }

    /**
     * Delegates with no key override.
     */
    public ArtifactAttemptResult ensureChaptersIfMissing(UUID videoId, UUID userId) {
        return ensureChaptersIfMissing(videoId, userId, null);
    }

    /**
     * Generates and persists chapters when none are stored yet and
     * reports the outcome of the attempt.
     */
    public ArtifactAttemptResult ensureChaptersIfMissing(UUID videoId,
                                                         UUID userId,
                                                         String openAiApiKeyOverride) {
        // Accepts either an asset id or a source attachment id, because requireVideo tries both
        // lookups.
        VideoAsset v = requireVideo(videoId);
        UUID sourceAttachmentId = v.getSourceAttachmentId();
        if (sourceAttachmentId == null) {
            return ArtifactAttemptResult.notApplicable("SOURCE_ATTACHMENT_MISSING");
        }
        // Checked before permissions and flags, so a ready set is reported even to callers who
        // could not edit it.
        if (chapterRepo.existsReadyBySourceAttachmentId(sourceAttachmentId)) {
            return ArtifactAttemptResult.alreadyReady("CHAPTERS_ALREADY_READY");
        }
        // The order of these checks fixes which reason code callers receive; for example, a video
        // with autogeneration disabled and a non-editor caller gets AUTOGEN_DISABLED, not
        // EDITOR_ACCESS_REQUIRED.
        if (isAutogenDisabled(v)) {
            return ArtifactAttemptResult.notApplicable("AUTOGEN_DISABLED");
        }
        if (!canEdit(v, userId)) {
            return ArtifactAttemptResult.notApplicable("EDITOR_ACCESS_REQUIRED");
        }
        if (!aiAutoOnRequest) {
            return ArtifactAttemptResult.notApplicable("CHAPTER_AUTOGEN_DISABLED");
        }
        // Unlike the read path, this does not re-check readiness itself; tryAutoGenerateAndPersist
        // repeats the check after taking the lease.
        return tryAutoGenerateAndPersist(v, userId, openAiApiKeyOverride);
    }

    /**
     * Returns stored chapters, possibly repaired first; otherwise tries to generate and persist
     * them; otherwise returns an empty list. Nothing unsaved is ever returned here.
     */
    public List<VideoChapterDTO> list(UUID videoId, UUID userId, String openAiApiKeyOverride) {
        VideoAsset v = requireVideo(videoId);
        assertView(v, userId);

        // 1) If we already have stored chapters -> return them
        List<VideoChapter> stored = chapterRepo.findBySourceAttachmentIdOrderByIdxAsc(v.getSourceAttachmentId());
        if (stored != null && !stored.isEmpty()) {
            // Repair runs only under the same three conditions as generation, so viewers without
            // edit rights always get the stored set unchanged.
            if (!isAutogenDisabled(v) && aiAutoOnRequest && canEdit(v, userId)) {
                boolean repaired = ensureStoredTranscriptCoverage(v, userId);
                if (repaired) {
                    // Reload after a repair because persistReplace replaced the rows and the
                    // earlier list is stale.
                    stored = chapterRepo.findBySourceAttachmentIdOrderByIdxAsc(v.getSourceAttachmentId());
                }
            }
            return mapStored(v.getSourceAttachmentId(), stored);
        }

        // 2) No stored chapters: compute and persist on first request.
        if (!isAutogenDisabled(v) && aiAutoOnRequest && canEdit(v, userId)) {
            ArtifactAttemptResult result = tryAutoGenerateAndPersist(v, userId, openAiApiKeyOverride);
            // Only a ready result is followed by a reload; waiting, busy or failed attempts fall
            // through to the empty list.
            if (result.isReady()) {
                List<VideoChapter> after = chapterRepo.findBySourceAttachmentIdOrderByIdxAsc(v.getSourceAttachmentId());
                if (after != null && !after.isEmpty()) {
                    return mapStored(v.getSourceAttachmentId(), after);
                }
            }
        }

        // 3) If cannot persist (no AI auto, disabled, no edit access, nothing generated) -> return empty list.
        return List.of();
    }

    /**
     * If chapters already exist but look truncated vs transcript duration,
     * regenerate and overwrite once.
     */
    @Transactional
    public boolean ensureChaptersCoverageIfIncomplete(UUID videoId, UUID userId) {
        // Unlike list, this does not consult aiAutoOnRequest, so an editor can trigger a repair
        // even when on-request generation is off.
        VideoAsset v = requireVideo(videoId);

        if (isAutogenDisabled(v)) {
            return false;
        }
        if (!canEdit(v, userId)) {
            return false;
        }
        return ensureStoredTranscriptCoverage(v, userId);
    }

    public List<VideoChapterDTO> effective(UUID videoId, UUID userId) {
        return effective(videoId, userId, null);
    }

    /**
     * Prefers the persisted result of list, which may itself generate; only when that stays empty
     * does it build an unsaved suggestion.
     */
    public List<VideoChapterDTO> effective(UUID videoId, UUID userId, String openAiApiKeyOverride) {
        VideoAsset v = requireVideo(videoId);
        assertView(v, userId);

        // list checks view access again and may persist, so effective can have side effects for
        // editors.
        List<VideoChapterDTO> stored = list(videoId, userId, openAiApiKeyOverride);
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }

        if (isAutogenDisabled(v)) {
            return List.of();
        }

        // On-demand build (do not persist).
        return suggestInternal(v, userId, openAiApiKeyOverride);
    }

    public List<VideoChapterDTO> suggest(UUID videoId, UUID userId) {
        return suggest(videoId, userId, null);
    }

    /**
     * Always builds a fresh suggestion and never persists it, even when stored chapters exist.
     */
    public List<VideoChapterDTO> suggest(UUID videoId, UUID userId, String openAiApiKeyOverride) {
        VideoAsset v = requireVideo(videoId);
        assertView(v, userId);
        if (isAutogenDisabled(v)) {
            return List.of();
        }
        return suggestInternal(v, userId, openAiApiKeyOverride);
    }

    @Transactional
    public List<VideoChapterDTO> replace(UUID videoId, UUID userId, VideoChaptersPutRequestDTO req) {
        // A missing chapter list is rejected, but an empty list is accepted and replaces the
        // stored set with nothing.
        if (req == null || req.getChapters() == null) {
            throw new IllegalArgumentException("chapters is required");
        }

        VideoAsset v = requireVideo(videoId);
        assertEdit(v, userId);

        List<VideoChaptersPutRequestDTO.VideoChapterInput> input = req.getChapters();
        // The count limit is checked on the raw input before blank or invalid entries are dropped,
        // so padding with invalid entries can still trip it.
        if (maxCount > 0 && input.size() > maxCount) {
            throw new IllegalArgumentException("Too many chapters. count=" + input.size() + ", maxCount=" + maxCount);
        }

        // Normalize and sort by startSec (cap to platform limit as guardrail).
        List<VideoChaptersPutRequestDTO.VideoChapterInput> norm = normalizeInput(input);
        // Strict mode throws when any start falls past the video end, so a manual edit fails as a
        // whole instead of silently losing chapters.
        norm = applyDurationLimit(v.getSourceAttachmentId(), norm, true);
        // Stored with the manual tag, which makes every later automatic repair skip this set.
        persistReplace(v.getId(), v.getSourceAttachmentId(), norm, CHAPTER_SOURCE_MANUAL);

        // The re-read goes through list, which skips repair here because the set now contains
        // manual chapters.
        return list(videoId, userId);
    }

    @Transactional
    public boolean setChaptersDisabled(UUID videoId, UUID userId, boolean disabled) {
        VideoAsset v = requireVideo(videoId);
        assertEdit(v, userId);
        v.setChaptersDisabled(disabled);
        videoRepo.save(v);
        return disabled;
    }

    /**
     * Generates and persists a chapter set while holding a database lease for the source
     * attachment, mapping every outcome to an ArtifactAttemptResult; the lease is released on
     * every exit after acquisition.
     */
    private ArtifactAttemptResult tryAutoGenerateAndPersist(VideoAsset v,
                                                            UUID userId,
                                                            String openAiApiKeyOverride) {
        // Checked before the lease so a refused video never takes it.
        if (heavyAnalysisGate != null && !heavyAnalysisGate.allowsCheapStage(v.getId())) {
            heavyAnalysisGate.logRefusal("VIDEO_CHAPTERS", v.getId());
            return ArtifactAttemptResult.notApplicable("HEAVY_ANALYSIS_NOT_REQUESTED");
        }
        UUID sourceAttachmentId = v.getSourceAttachmentId();
        // One lease per source attachment, so generation for assets sharing a source is serialized
        // across instances, not just inside this JVM.
        String leaseKey = "video_chapters_autogen:" + sourceAttachmentId;
        Optional<DbLeaseService.Lease> leaseOpt = leaseService.tryAcquire(
                leaseKey, Duration.ofMillis(Math.max(1L, aiLeaseTtlMs)));
        if (leaseOpt.isEmpty()) {
            return ArtifactAttemptResult.runningElsewhere("CHAPTERS_LEASE_HELD");
        }
        DbLeaseService.Lease lease = leaseOpt.get();
        try {
            // Re-checked after taking the lease because another holder may have stored chapters
            // between the caller's check and acquisition; in that case only a coverage repair is
            // attempted.
            if (chapterRepo.existsReadyBySourceAttachmentId(sourceAttachmentId)) {
                boolean repaired = ensureStoredTranscriptCoverage(v, userId);
                return repaired
                        ? ArtifactAttemptResult.created("CHAPTERS_COVERAGE_REPAIRED")
                        : ArtifactAttemptResult.alreadyReady("CHAPTERS_ALREADY_READY");
            }

            List<VideoChapterDTO> suggestion;
            try {
                // A busy AI slot is reported as running elsewhere, and an AI failure as retryable
                // with the cause's text; the storyboard fallback is not used in either case.
                suggestion = suggestForPersist(v, userId, openAiApiKeyOverride);
            } catch (ChapterGenerationBusyException e) {
                return ArtifactAttemptResult.runningElsewhere("CHAPTERS_AI_BUSY");
            } catch (ChapterGenerationException e) {
                return ArtifactAttemptResult.retryableFailure(
                        "CHAPTERS_AI_FAILED",
                        e.getCause() == null ? "AI failure" : e.getCause().toString());
            }
            // An empty suggestion is reported as waiting, so a later call can retry once subtitles
            // or storyboard data exist.
            if (suggestion == null || suggestion.isEmpty()) {
                // Nothing to store yet; report waiting instead of storing an empty list.
                return ArtifactAttemptResult.waiting("CHAPTER_SOURCE_NOT_READY");
            }

            List<VideoChaptersPutRequestDTO.VideoChapterInput> norm = new ArrayList<>();
            for (VideoChapterDTO c : suggestion) {
                // The negated comparison also rejects NaN starts, which a plain start < 0 test
                // would let through.
                if (c == null || c.getStartSec() == null || !(c.getStartSec() >= 0.0)) {
                    continue;
                }
                String title = c.getTitle() == null ? "" : c.getTitle().trim();
                if (title.isBlank()) {
                    continue;
                }
                // Titles are cut to 256 characters, matching the limit applied to manual input.
                if (title.length() > 256) {
                    title = title.substring(0, 256);
                }
                VideoChaptersPutRequestDTO.VideoChapterInput in = new VideoChaptersPutRequestDTO.VideoChapterInput();
                in.setStartSec(c.getStartSec());
                in.setTitle(title);
                norm.add(in);
            }

            // Sorted before the cap so the earliest chapters are the ones kept when more than
            // maxCount arrive.
            norm.sort(Comparator.comparingDouble(VideoChaptersPutRequestDTO.VideoChapterInput::getStartSec));
            if (maxCount > 0 && norm.size() > maxCount) {
                norm = norm.subList(0, maxCount);
            }
            // Non-strict: chapters past the video end are dropped instead of failing the whole
            // attempt.
            norm = applyDurationLimit(sourceAttachmentId, norm, false);

            if (norm.isEmpty()) {
                // Never store an empty chapter set.
                return ArtifactAttemptResult.waiting("CHAPTER_SOURCE_NOT_READY");
            }
            persistReplace(v.getId(), sourceAttachmentId, norm, CHAPTER_SOURCE_AI);
            return ArtifactAttemptResult.created("CHAPTERS_CREATED");
        } catch (Exception e) {
            return ArtifactAttemptResult.retryableFailure(
                    "CHAPTERS_GENERATION_FAILED", e.getClass().getSimpleName());
        } finally {
            // Release runs after every path inside the try, including early returns and failures.
            leaseService.release(lease);
        }
    }

    /**
     * True if at least one stored chapter carries the manual source tag; null entries are ignored.
     */
    private static boolean containsManualChapter(List<VideoChapter> stored) {
        return stored.stream().anyMatch(chapter -> chapter != null
                && CHAPTER_SOURCE_MANUAL.equals(chapter.getSource()));
    }

    /**
     * Re-checks a stored generated set against the transcript and rewrites it when titles fail the
     * guards or chapters stop well short of the end; returns true only when something was
     * persisted.
     */
    private boolean ensureStoredTranscriptCoverage(VideoAsset v, UUID userId) {
        UUID sourceAttachmentId = v.getSourceAttachmentId();
        if (sourceAttachmentId == null) {
            return false;
        }

        List<VideoChapter> stored = chapterRepo.findBySourceAttachmentIdOrderByIdxAsc(sourceAttachmentId);
        if (stored == null || stored.isEmpty()) {
            return false;
        }

        // Manually authored chapter sets are never repaired automatically.
        if (containsManualChapter(stored)) {
            log.debug("Skipping chapter repair for a manually authored set. sourceAttachmentId={}",
                    sourceAttachmentId);
            return false;
        }

        // Prefer the default subtitle track, otherwise the oldest one.
        VideoSubtitleTrack track = subtitleRepo
                .findTopBySourceAttachmentIdAndIsDefaultTrueOrderByCreatedAtAsc(sourceAttachmentId)
                .orElseGet(() -> subtitleRepo.findTopBySourceAttachmentIdOrderByCreatedAtAsc(sourceAttachmentId).orElse(null));
        // Without any subtitle track there is nothing to compare, so the stored set is left alone.
        if (track == null) {
            return false;
        }

        // The transcript is fetched with the caller's user id, so repairStoredChapters passes the
        // owner id here.
        String vtt = subtitleService.getVttPayload(v.getId(), userId, track.getId());
        List<WebVttUtils.Cue> cues = WebVttUtils.parseCues(vtt);
        if (cues.isEmpty()) {
            return false;
        }
        // Uses the same block limits as the AI prompt, so repair judges the same transcript view
        // the model saw.
        List<TranscriptBlock> blocks = toTranscriptBlocks(cues, aiMaxBlocks, aiMaxCharsPerBlock);
        if (blocks.isEmpty()) {
            return false;
        }

        List<VideoChapterDTO> before = mapStored(sourceAttachmentId, stored);
        TranscriptLanguage transcriptLanguage = detectTranscriptLanguage(blocks, track.getLang());
        // A failed guard replaces the whole set with evenly picked transcript-derived titles
        // rather than patching single chapters.
        if (hasLanguageMismatch(transcriptLanguage, before) || hasLowQualityChapterTitle(before)) {
            log.warn("Stored video chapters repaired because titles failed quality/language guard. videoId={} sourceAttachmentId={} expectedLanguage={} langHint={}",
                    v.getId(), sourceAttachmentId, transcriptLanguage.code, track.getLang());
            List<VideoChapterDTO> fallback = fallbackChaptersFromTranscript(sourceAttachmentId, blocks);
            List<VideoChaptersPutRequestDTO.VideoChapterInput> replacement = new ArrayList<>();
            for (VideoChapterDTO chapter : fallback) {
                if (chapter == null || chapter.getStartSec() == null || chapter.getTitle() == null) {
                    continue;
                }
                VideoChaptersPutRequestDTO.VideoChapterInput in = new VideoChaptersPutRequestDTO.VideoChapterInput();
                in.setStartSec(chapter.getStartSec());
                in.setTitle(chapter.getTitle());
                replacement.add(in);
            }
            // If the replacement ends up empty after the duration limit, the method falls through
            // to the coverage check instead of storing nothing.
            replacement = applyDurationLimit(sourceAttachmentId, replacement, false);
            if (!replacement.isEmpty()) {
                persistReplace(v.getId(), sourceAttachmentId, replacement, CHAPTER_SOURCE_AI);
                return true;
            }
        }
        // Coverage is judged on the stored set; only a result with more chapters than before
        // counts as a repair.
        List<VideoChapterDTO> covered = ensureTranscriptCoverage(sourceAttachmentId, before, blocks, cues);
        // ensureTranscriptCoverage returns the input unchanged when no gap exists, so an equal
        // size means nothing was added.
        if (covered == null || covered.size() <= before.size()) {
            return false;
        }

        List<VideoChaptersPutRequestDTO.VideoChapterInput> norm = new ArrayList<>();
        for (VideoChapterDTO c : covered) {
            if (c == null || c.getStartSec() == null || c.getStartSec() < 0.0) {
                continue;
            }
            String title = c.getTitle() == null ? "" : c.getTitle().trim();
            if (title.isBlank()) {
                continue;
            }
            if (title.length() > 256) {
                title = title.substring(0, 256);
            }
            VideoChaptersPutRequestDTO.VideoChapterInput in = new VideoChaptersPutRequestDTO.VideoChapterInput();
            in.setStartSec(c.getStartSec());
            in.setTitle(title);
            norm.add(in);
        }

        // Sorted again because ensureTranscriptCoverage appends new chapters whose starts must be
        // ordered among the existing ones.
        norm.sort(Comparator.comparingDouble(VideoChaptersPutRequestDTO.VideoChapterInput::getStartSec));
        norm = applyDurationLimit(sourceAttachmentId, norm, false);
        // Compared with the stored row count after the duration limit, so additions that were all
        // dropped past the end do not trigger a write.
        if (norm.size() <= stored.size()) {
            return false;
        }

        persistReplace(v.getId(), sourceAttachmentId, norm, CHAPTER_SOURCE_AI);
        return true;
    }

    /**
     * Every store goes through here: rows are replaced first, then the cache entry is evicted,
     * embedded pages are updated and reindexed, and a ready event is published, so readers do not
     * keep seeing the old set from the cache.
     */
    private void persistReplace(UUID videoId,
                                UUID sourceAttachmentId,
                                List<VideoChaptersPutRequestDTO.VideoChapterInput> norm,
                                String source) {
        chapterSetPublisher.replaceAll(sourceAttachmentId, norm, source);
        evictChapterCache(sourceAttachmentId);
        enableChaptersOnEmbeddedPages(videoId, sourceAttachmentId);
        videoPageReindexService.reindexPagesContainingVideo(videoId, sourceAttachmentId);
        upsertMeetingSummaryPage(sourceAttachmentId);
    }

    /**
     * Publishes a CHAPTERS MediaArtifactReadyEvent for the source attachment; listeners decide
     * what to do with it.
     */
    private void upsertMeetingSummaryPage(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) {
            return;
        }
        eventPublisher.publishEvent(
                new MediaArtifactReadyEvent(sourceAttachmentId, "CHAPTERS"));
    }

    /**
     * Re-enables chapter display in pages that embed this video with chapters turned off, editing
     * both published content and draft.
     */
    private void enableChaptersOnEmbeddedPages(UUID videoId, UUID sourceAttachmentId) {
        if (videoId == null || sourceAttachmentId == null) {
            return;
        }
        try {
            String videoNeedle = videoId.toString();
            String sourceNeedle = sourceAttachmentId.toString();
            // The repository query narrows pages by the two id strings; the regex below still
            // checks each tag individually.
            List<Page> pages = pageRepository.findPagesWithDisabledChapterEmbed(videoNeedle, sourceNeedle);
            Date now = new Date();
            for (Page page : pages) {
                boolean changed = false;
                String content = enableChaptersForMatchingVideoTags(page.getContentText(), videoNeedle, sourceNeedle);
                if (!Objects.equals(content, page.getContentText())) {
                    page.setContentText(content);
                    changed = true;
                }
                String draft = enableChaptersForMatchingVideoTags(page.getDraftContent(), videoNeedle, sourceNeedle);
                if (!Objects.equals(draft, page.getDraftContent())) {
                    page.setDraftContent(draft);
                    changed = true;
                }
                // Saved only when the content or the draft actually changed.
                if (changed) {
                    page.setUpdatedAt(now);
                    // A null version is treated as zero, so the first bump stores 1.
                    page.setVersion(page.getVersion() == null ? 1L : page.getVersion() + 1L);
                    pageRepository.save(page);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Flips the attribute to false only inside matching video tags that mention the asset id or
     * the source id; text outside those tags stays byte-for-byte the same.
     */
    private static String enableChaptersForMatchingVideoTags(String html, String videoNeedle, String sourceNeedle) {
        if (html == null || html.isBlank()) {
            return html;
        }
        Matcher matcher = VIDEO_TAG_PATTERN.matcher(html);
        StringBuffer out = new StringBuffer();
        boolean changed = false;
        while (matcher.find()) {
            String tag = matcher.group();
            // Skipped matches are not lost: appendReplacement copies everything from the last
            // append position, so they are emitted with the next replacement or with the tail.
            if (!tag.contains(videoNeedle) && !tag.contains(sourceNeedle)) {
                continue;
            }
            String patched = tag.replace(
                    "data-lexical-chapters-disabled=\"true\"",
                    "data-lexical-chapters-disabled=\"false\"");
            // quoteReplacement stops characters such as $ or a backslash inside the tag from being
            // read as group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(patched));
            changed = true;
        }
        // When nothing changed the original string is returned, which lets the caller detect a
        // no-op with Objects.equals.
        if (!changed) {
            return html;
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Suggestion used for persisting: with an AI key it returns only AI output, wrapping failures
     * so the caller can report them, and it uses storyboard chapters only when no key resolves.
     */
    private List<VideoChapterDTO> suggestForPersist(VideoAsset v, UUID userId, String openAiApiKeyOverride) {
        UUID sourceAttachmentId = v.getSourceAttachmentId();
        if (sourceAttachmentId == null) {
            return List.of();
        }
        Optional<OpenAiKeyResolver.ResolvedKey> resolvedKey = chapterKey(userId, openAiApiKeyOverride);
        if (resolvedKey.isPresent()) {
            try {
                // Busy is rethrown unchanged so the caller can tell it apart from a real failure.
                List<VideoChapterDTO> ai = suggestAi(v, userId, resolvedKey.get(), openAiApiKeyOverride);
                if (ai != null && !ai.isEmpty()) {
                    return ai;
                }
            } catch (ChapterGenerationBusyException busy) {
                throw busy;
            } catch (Exception e) {
                log.warn("AI chapter generation failed. videoId={} sourceAttachmentId={} errorType={}",
                        v.getId(), sourceAttachmentId, e.getClass().getSimpleName());
                // Wrapping is what makes tryAutoGenerateAndPersist report CHAPTERS_AI_FAILED and
                // skip storing storyboard guesses.
                throw new ChapterGenerationException(e);
            }
            // An empty AI result with a key present does not fall back, so storyboard timestamps
            // are not persisted in place of transcript-based titles.
            return List.of();
        }
        return suggestFromStoryboard(sourceAttachmentId);
    }

    /**
     * Unsaved suggestion: any AI error or empty AI result, including a busy slot, quietly falls
     * back to storyboard chapters.
     */
    private List<VideoChapterDTO> suggestInternal(VideoAsset v, UUID userId, String openAiApiKeyOverride) {
        Optional<OpenAiKeyResolver.ResolvedKey> resolvedKey = chapterKey(userId, openAiApiKeyOverride);
        if (resolvedKey.isPresent()) {
            try {
                List<VideoChapterDTO> ai = suggestAi(v, userId, resolvedKey.get(), openAiApiKeyOverride);
                if (ai != null && !ai.isEmpty()) {
                    return ai;
                }
            } catch (Exception ignored) {
                // Fall through to a storyboard-based estimate.
            }
        }
        return suggestFromStoryboard(v.getSourceAttachmentId());
    }

    /**
     * Returns a key only when aiEnabled is set: the resolver's answer first, otherwise the
     * registry target's key labelled as the system source.
     */
    private Optional<OpenAiKeyResolver.ResolvedKey> chapterKey(UUID userId,
                                                               String openAiApiKeyOverride) {
        if (!aiEnabled) {
            return Optional.empty();
        }
        Optional<OpenAiKeyResolver.ResolvedKey> resolved =
                openAiKeyResolver.resolveDetailed(userId, openAiApiKeyOverride);
        if (resolved.isPresent()) {
            return resolved;
        }
        // The registry target is consulted only when the resolver found nothing.
        MeetingAiTarget.Target target = registryTarget(userId, openAiApiKeyOverride);
        return target == null
                ? Optional.empty()
                : Optional.of(new OpenAiKeyResolver.ResolvedKey(
                        target.apiKey(),
                        OpenAiKeyResolver.Source.SYSTEM));
    }

    /**
     * No registry target when the bean is absent or the caller supplied an explicit key override,
     * so an override always uses the configured endpoint.
     */
    private MeetingAiTarget.Target registryTarget(UUID userId, String openAiApiKeyOverride) {
        if (meetingAiTarget == null
                || openAiKeyResolver.isOverrideProvided(openAiApiKeyOverride)) {
            return null;
        }
        return meetingAiTarget.registryTarget(userId).orElse(null);
    }

    /**
     * Builds transcript blocks from the default subtitle track, asks the chat endpoint for JSON
     * markers under a strict schema, then filters, deduplicates, caps and language-checks them and
     * fills gaps late in the video; returns an empty list when any input is missing.
     */
    private List<VideoChapterDTO> suggestAi(VideoAsset v, UUID userId,
                                            OpenAiKeyResolver.ResolvedKey key,
                                            String openAiApiKeyOverride) throws Exception {
        UUID sourceAttachmentId = v.getSourceAttachmentId();
        // When there is no default track, subtitleService.list is called and the lookup is
        // retried; unlike repair, there is no fallback to the oldest non-default track.
        VideoSubtitleTrack track = subtitleRepo
                .findTopBySourceAttachmentIdAndIsDefaultTrueOrderByCreatedAtAsc(sourceAttachmentId)
                .orElseGet(() -> {
                    // Let the subtitle service prepare subtitles, then look up the default track again.
                    subtitleService.list(v.getId(), userId, openAiApiKeyOverride);
                    return subtitleRepo
                            .findTopBySourceAttachmentIdAndIsDefaultTrueOrderByCreatedAtAsc(sourceAttachmentId)
                            .orElse(null);
                });
        if (track == null) {
            return List.of();
        }

        String vtt = subtitleService.getVttPayload(v.getId(), userId, track.getId());
        List<WebVttUtils.Cue> cues = WebVttUtils.parseCues(vtt);
        if (cues.isEmpty()) {
            return List.of();
        }

        List<TranscriptBlock> blocks = toTranscriptBlocks(cues, aiMaxBlocks, aiMaxCharsPerBlock);
        if (blocks.isEmpty()) {
            return List.of();
        }

        // A key from any source other than system counts as privileged, as does a user the
        // privilege service marks as privileged.
        boolean isPrivileged = key.source() != OpenAiKeyResolver.Source.SYSTEM
                || privilegeService.isPrivileged(userId);
        MeetingAiTarget.Target target = registryTarget(userId, openAiApiKeyOverride);
        // A registry target's own model always wins over both configured model names.
        String model = target != null
                ? target.model()
                : (isPrivileged ? aiModelPrivileged : aiModel);

        // A blank language tag becomes null, so the prompts omit the metadata line.
        String transcriptLangHint = track.getLang() != null && !track.getLang().isBlank()
                ? track.getLang().trim()
                : null;
        TranscriptLanguage transcriptLanguage = detectTranscriptLanguage(blocks, transcriptLangHint);
        String languageInstruction = buildLanguageInstruction(transcriptLanguage, transcriptLangHint);
        String sysPrompt = buildChaptersSystemPrompt(transcriptLanguage, transcriptLangHint, languageInstruction);
        String userPrompt = buildChaptersPrompt(blocks, maxCount, transcriptLanguage, transcriptLangHint);

        ObjectNode req = mapper.createObjectNode();
        req.put("model", model);
        // The 0.2 temperature is handed to ModelParams together with the model name, which decides
        // how it is set on the request.
        ModelParams.temperature(req, model, 0.2);

        ArrayNode messages = req.putArray("messages");
        messages.addObject().put("role", "system").put("content", sysPrompt);
        messages.addObject().put("role", "user").put("content", userPrompt);

        // Requests structured JSON output named chapter_markers with strict mode, using the schema
        // from chapterSchemaJson.
        ObjectNode responseFormat = req.putObject("response_format");
        responseFormat.put("type", "json_schema");
        ObjectNode jsonSchema = responseFormat.putObject("json_schema");
        jsonSchema.put("name", "chapter_markers");
        jsonSchema.put("strict", true);
        jsonSchema.set("schema", chapterSchemaJson());
        ResponseFormatDialect.adapt(
                req,
                target != null ? target.url() : externalConfig.getResolvedAiUrl());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The bearer token must come from the same source as the URL: the registry target's key
        // for its URL, otherwise the resolved key.
        headers.setBearerAuth(target != null ? target.apiKey() : key.apiKey());

        boolean acquired = false;
        final String respBody;
        try {
            // The fair one-permit semaphore limits concurrent chapter calls in this instance;
            // waiting longer than the timeout throws busy instead of queueing the request.
            acquired = chapterAiSemaphore.tryAcquire(
                    Math.max(0L, aiAcquireTimeoutMs), TimeUnit.MILLISECONDS);
            if (!acquired) {
                log.warn("AI video chapters queued: another chapter request holds the slot. videoId={} sourceAttachmentId={} acquireTimeoutMs={}",
                        v.getId(), sourceAttachmentId, aiAcquireTimeoutMs);
                throw new ChapterGenerationBusyException();
            }

            // The HTTP call runs inside MeetingAiSpend.chat with the video id and model; the
            // permit is held for its whole duration.
            respBody = MeetingAiSpend.chat(
                    meetingAiSpend,
                    v.getId(),
                    model,
                    () -> restTemplate.postForObject(
                            target != null ? target.url() : externalConfig.getResolvedAiUrl(),
                            new HttpEntity<>(req.toString(), headers),
                            String.class));
            if (respBody == null || respBody.isBlank()) {
                return List.of();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        } finally {
            // Released only when acquired, so a timed-out attempt does not add an extra permit.
            if (acquired) {
                chapterAiSemaphore.release();
            }
        }

        JsonNode root = mapper.readTree(respBody);
        // Reads the first choice's message text; a missing path yields null and an empty result.
        String content = root.at("/choices/0/message/content").asText(null);
        if (content == null || content.isBlank()) {
            return List.of();
        }

        // Think blocks are stripped first, then the outermost braces are cut out, so wrapped or
        // fenced JSON still parses.
        JsonNode parsed = mapper.readTree(extractJsonObject(stripThinkingOutput(content)));
        ArrayNode markers = (ArrayNode) parsed.path("markers");
        if (markers == null || markers.isMissingNode() || markers.isEmpty()) {
            return List.of();
        }

        List<VideoChapterDTO> out = new ArrayList<>();
        int idx = 0;
        for (JsonNode m : markers) {
            if (m == null || m.isNull()) {
                continue;
            }
            // A missing or non-numeric start becomes NaN and is skipped along with negative
            // starts.
            double start = m.path("startSec").asDouble(Double.NaN);
            if (!Double.isFinite(start) || start < 0.0) {
                continue;
            }
            String title = m.path("title").asText("").trim();
            if (title.isBlank()) {
                continue;
            }
            if (title.length() > 256) {
                title = title.substring(0, 256);
            }

            // Each kept marker gets a storyboard thumbnail for its start time.
            VideoChapterThumbDTO thumb = storyboardThumbService.thumbForTime(sourceAttachmentId, start);
            out.add(new VideoChapterDTO(idx++, start, title, true, thumb));
        }

        // Stable order: startSec asc.
        out.sort(Comparator.comparingDouble(c -> c.getStartSec() == null ? 0.0 : c.getStartSec()));

        // Remove very-close duplicates (e.g. model returns near-identical starts).
        List<VideoChapterDTO> deduped = new ArrayList<>();
        // Keeps a marker only when it starts at least 0.5 s after the last kept one; for starts
        // 10.0, 10.3 and 11.0, 10.3 is dropped and 11.0 stays because it is compared with 10.0.
        Double last = null;
        for (VideoChapterDTO c : out) {
            if (c.getStartSec() == null) {
                continue;
            }
            if (last == null || Math.abs(c.getStartSec() - last) >= 0.5) {
                deduped.add(c);
                last = c.getStartSec();
            }
        }
        // Indexes are renumbered so they run 0..n-1 in start order after filtering.
        for (int i = 0; i < deduped.size(); i++) {
            deduped.get(i).setIdx(i);
        }

        // The cap keeps the earliest markers because the list is already sorted.
        if (maxCount > 0 && deduped.size() > maxCount) {
            deduped = deduped.subList(0, maxCount);
            for (int i = 0; i < deduped.size(); i++) {
                deduped.get(i).setIdx(i);
            }
        }

        // Drops markers starting past the end of the media when a duration is known.
        deduped = applyDurationLimit(sourceAttachmentId, deduped);
        deduped = removeDuplicateChapterTitles(deduped);
        // When the titles fail the language check, the AI result is discarded entirely and
        // replaced by transcript-derived titles.
        if (hasLanguageMismatch(transcriptLanguage, deduped)) {
            log.warn("AI video chapters rejected because title language mismatches transcript. videoId={} sourceAttachmentId={} expectedLanguage={} langHint={}",
                    v.getId(), sourceAttachmentId, transcriptLanguage.code, transcriptLangHint);
            deduped = fallbackChaptersFromTranscript(sourceAttachmentId, blocks);
        }
        // Coverage filling may add transcript titles late in the video, so duplicates are removed
        // again afterwards and indexes are renumbered one last time.
        deduped = ensureTranscriptCoverage(sourceAttachmentId, deduped, blocks, cues);
        deduped = removeDuplicateChapterTitles(deduped);
        for (int i = 0; i < deduped.size(); i++) {
            deduped.get(i).setIdx(i);
        }
        return deduped;
    }

    /**
     * Schema for the response: an object with a required markers array whose items need a numeric
     * startSec and a string title, with no extra properties allowed at either level.
     */
    private static ObjectNode chapterSchemaJson() {
        // Build a minimal JSON schema matching the app's use case.
        ObjectMapper m = new ObjectMapper();
        ObjectNode schema = m.createObjectNode();
        schema.put("type", "object");
        ObjectNode props = schema.putObject("properties");

        ObjectNode markers = props.putObject("markers");
        markers.put("type", "array");
        ObjectNode item = markers.putObject("items");
        item.put("type", "object");
        ObjectNode itemProps = item.putObject("properties");
        itemProps.putObject("startSec").put("type", "number");
        itemProps.putObject("title").put("type", "string");
        ArrayNode req = item.putArray("required");
        req.add("startSec");
        req.add("title");
        item.put("additionalProperties", false);

        ArrayNode topReq = schema.putArray("required");
        topReq.add("markers");
        schema.put("additionalProperties", false);

        return schema;
    }

    /**
     * User prompt: a language contract naming the detected language, rules on count, timing and
     * title style, then each block as [mm:ss] or [hh:mm:ss] followed by its text.
     */
    static String buildChaptersPrompt(List<TranscriptBlock> blocks,
                                      int maxCount,
                                      TranscriptLanguage transcriptLanguage,
                                      String transcriptLangHint) {
        StringBuilder b = new StringBuilder();
        b.append("Create chapter markers for this video transcript.\n");
        b.append("Language contract:\n");
        b.append("- Detected transcript language: ").append(transcriptLanguage.displayName)
                .append(" (").append(transcriptLanguage.code).append(").\n");
        if (transcriptLangHint != null && !transcriptLangHint.isBlank()) {
            b.append("- Metadata language tag: ").append(transcriptLangHint).append(".\n");
            b.append("- If metadata and transcript text conflict, trust the transcript text.\n");
        }
        b.append("- Output title language MUST be ").append(transcriptLanguage.displayName)
                .append(". Do not translate to Spanish, English, or any other language unless that is the transcript language.\n");
        if (transcriptLanguage == TranscriptLanguage.RU) {
            b.append("- Russian output must use Cyrillic. Chinese/Japanese/Korean characters are forbidden.\n");
            b.append("- English words are allowed only for exact product names, acronyms, or direct quotes.\n");
        }
        b.append("- Self-check before returning: every marker.title must use the detected transcript language.\n\n");
        b.append("Rules:\n");
        // The upper bound is maxCount clamped to 4..20, with 20 used when maxCount is not
        // positive; maxCount 200 gives 20 and maxCount 3 gives 4.
        b.append("- Provide between 4 and ").append(Math.max(4, Math.min(20, maxCount > 0 ? maxCount : 20))).append(" chapters.\n");
        b.append("- startSec MUST be a timestamp (seconds) close to where the chapter starts.\n");
        b.append("- Titles must be short (<= 6 words) and descriptive.\n");
        b.append("- Do not use generic titles like 'Introduction' unless it's truly an intro.\n");
        b.append("- Do not duplicate markers with the same timestamp or the same title.\n");
        b.append("- Cover the whole transcript from the first block to the final block; do not stop after the first half.\n");
        b.append("- If the transcript has meaningful content in the final third, include at least one chapter there.\n\n");
        b.append("Transcript blocks:\n");
        // Times come from formatTime, so a block at 3725.4 s is written as [01:02:05].
        for (TranscriptBlock bl : blocks) {
            b.append("[").append(formatTime(bl.startSec)).append("] ").append(bl.text).append("\n");
        }
        return b.toString();
    }

    /**
     * System prompt with output rules; languageInstruction is inserted as given, and the
     * Russian-only and metadata-conflict sentences are added conditionally.
     */
    static String buildChaptersSystemPrompt(TranscriptLanguage transcriptLanguage,
                                            String transcriptLangHint,
                                            String languageInstruction) {
        StringBuilder out = new StringBuilder();
        out.append("You generate a compact list of video chapters from a transcript. ");
        out.append("Return useful, non-spammy, human titles. ");
        out.append("Return JSON only. Do not include markdown, prose, commentary, reasoning, chain-of-thought, or <think> blocks. ");
        out.append("Do not include numbering like 'Chapter 1'. ");
        out.append(languageInstruction);
        out.append("Before returning, verify that every title is in that language; ");
        out.append("if any title is not, rewrite it. Never publish a title in a third language. ");
        if (transcriptLanguage == TranscriptLanguage.RU) {
            out.append("For Russian transcripts, every title must be Russian Cyrillic. ");
            out.append("Chinese, Japanese, Korean, Hanzi, Kana, and Hangul characters are forbidden unless they are exact source quotes. ");
            out.append("English is allowed only for product names, acronyms, or exact source quotes. ");
        }
        if (transcriptLangHint != null && !transcriptLangHint.isBlank()) {
            out.append("If metadata conflicts with transcript text, trust transcript text. ");
        }
        return out.toString();
    }

    /**
     * Deterministic fallback: picks evenly spread transcript blocks and turns each into a short
     * title, skipping blank or repeated titles.
     */
    private List<VideoChapterDTO> fallbackChaptersFromTranscript(UUID sourceAttachmentId,
                                                                 List<TranscriptBlock> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            return List.of();
        }
        int allowedMax = maxCount > 0 ? maxCount : 20;
        // Between 4 and 10 picks, bounded by the block count and the chapter limit; 25 blocks with
        // maxCount 200 give 10, while 2 blocks still give 4 picks that land on blocks 0, 0, 1, 1
        // and the repeats are dropped by the title check.
        int desired = Math.min(Math.max(4, Math.min(10, blocks.size())), allowedMax);
        if (desired <= 0) {
            return List.of();
        }
        List<VideoChapterDTO> out = new ArrayList<>();
        Set<String> seenTitles = new HashSet<>();
        for (int i = 0; i < desired; i++) {
            // Spreads picks from the first to the last block; with 25 blocks and 10 picks, pick 3
            // lands on block round(3 * 24 / 9) = 8.
            int blockIndex = desired == 1
                    ? 0
                    : (int) Math.round(i * (double) (blocks.size() - 1) / (double) (desired - 1));
            TranscriptBlock block = blocks.get(Math.max(0, Math.min(blocks.size() - 1, blockIndex)));
            String title = titleFromTranscriptBlock(block.text);
            String key = normalizeChapterTitle(title);
            // Duplicate detection uses the normalized form, so titles differing only in case or
            // punctuation count as the same.
            if (title.isBlank() || !seenTitles.add(key)) {
                continue;
            }
            VideoChapterThumbDTO thumb = storyboardThumbService.thumbForTime(sourceAttachmentId, block.startSec);
            out.add(new VideoChapterDTO(out.size(), block.startSec, title, true, thumb));
        }
        return out;
    }

    /**
     * Decides the transcript language from letter counts, using the metadata tag only when the
     * text has fewer than 10 Cyrillic and fewer than 10 counted Latin letters.
     */
    static TranscriptLanguage detectTranscriptLanguage(List<TranscriptBlock> blocks, String transcriptLangHint) {
        StringBuilder text = new StringBuilder();
        if (blocks != null) {
            for (TranscriptBlock block : blocks) {
                if (block != null && block.text != null) {
                    text.append(block.text).append(' ');
                }
            }
        }
        LanguageStats stats = languageStats(text.toString());
        // Russian needs at least 10 Cyrillic letters and at least 35% of the Latin count; 40
        // Cyrillic and 100 Latin gives Russian, while 20 Cyrillic and 100 Latin does not.
        if (stats.cyrillicLetters >= 10 && stats.cyrillicLetters >= stats.latinLetters * 0.35) {
            return TranscriptLanguage.RU;
        }
        if (stats.latinLetters >= 10) {
            // Spanish wins only with a lead of at least two points over English; any other text
            // with enough Latin letters is English.
            if (stats.spanishScore > stats.englishScore + 1) {
                return TranscriptLanguage.ES;
            }
            return TranscriptLanguage.EN;
        }
        // The tag is matched by prefix, so values such as ru-RU or es-419 count; any other or
        // missing tag means English.
        String hint = transcriptLangHint == null ? "" : transcriptLangHint.trim().toLowerCase(Locale.ROOT);
        if (hint.startsWith("ru")) return TranscriptLanguage.RU;
        if (hint.startsWith("es")) return TranscriptLanguage.ES;
        return TranscriptLanguage.EN;
    }

    /**
     * Produces the language sentence used inside the system prompt, adding a note that the
     * transcript outranks the metadata tag when one is present.
     */
    private static String buildLanguageInstruction(TranscriptLanguage transcriptLanguage, String transcriptLangHint) {
        StringBuilder out = new StringBuilder();
        out.append("IMPORTANT: Write ALL chapter titles in ")
                .append(transcriptLanguage.displayName)
                .append(" (")
                .append(transcriptLanguage.code)
                .append("), the language detected from the transcript text. ");
        if (transcriptLangHint != null && !transcriptLangHint.isBlank()) {
            out.append("Metadata language tag is ")
                    .append(transcriptLangHint)
                    .append(", but transcript text is authoritative if they conflict. ");
        }
        return out.toString();
    }

    /**
     * Reuses the service's language detection + mismatch logic. Returns true
     * when the proposed chapter titles do not match the primary language
     * observed in the spoken transcript (for example English titles for a
     * Russian recording).
     */
    public static boolean titlesMismatchTranscript(List<String> titles, List<String> transcriptLines) {
        if (titles == null || titles.isEmpty()) return false;
        if (transcriptLines == null || transcriptLines.isEmpty()) return false;
        StringBuilder spoken = new StringBuilder();
        for (String line : transcriptLines) {
            if (line != null) spoken.append(line).append(' ');
        }
        LanguageStats spokenStats = languageStats(spoken.toString());
        // Unlike detectTranscriptLanguage, this needs at least 40 counted letters and chooses only
        // between Russian and English, with ties going to Russian.
        if (spokenStats.totalLetters() < 40) return false; // too little signal, do not flag
        TranscriptLanguage expected = spokenStats.cyrillicLetters() >= spokenStats.latinLetters()
                ? TranscriptLanguage.RU
                : TranscriptLanguage.EN;
        // Titles are wrapped in bare DTOs so hasLanguageMismatch can be reused; blank titles are
        // left out.
        List<VideoChapterDTO> asChapters = new ArrayList<>();
        for (String title : titles) {
            if (title == null || title.isBlank()) continue;
            VideoChapterDTO dto = new VideoChapterDTO();
            dto.setTitle(title);
            asChapters.add(dto);
        }
        return hasLanguageMismatch(expected, asChapters);
    }

    /**
     * Re-checks the stored chapters against the transcript on behalf of the
     * video owner and repairs them when needed.
     */
    public boolean repairStoredChapters(UUID videoId) {
        // Runs with the owner's user id, so the subtitle payload is fetched as the owner; no
        // access check is made against any other caller.
        VideoAsset video = requireVideo(videoId);
        return ensureStoredTranscriptCoverage(video, video.getOwnerId());
    }

    /**
     * Checks all titles together: think markers or any CJK character always count as a mismatch,
     * fewer than 8 counted letters never do, and otherwise per-language ratios decide.
     */
    static boolean hasLanguageMismatch(TranscriptLanguage expectedLanguage, List<VideoChapterDTO> chapters) {
        if (expectedLanguage == null || chapters == null || chapters.isEmpty()) {
            return false;
        }
        StringBuilder titles = new StringBuilder();
        for (VideoChapterDTO chapter : chapters) {
            if (chapter != null && chapter.getTitle() != null) {
                titles.append(chapter.getTitle()).append(' ');
            }
        }
        if (containsThinkingOutput(titles) || containsCjkScript(titles)) {
            return true;
        }
        LanguageStats stats = languageStats(titles.toString());
        // Very short title sets carry too little signal, so they pass unless they already failed
        // the think or CJK checks above.
        if (stats.totalLetters < 8) {
            return false;
        }
        // For Russian, fewer than 3 Cyrillic letters or more than twice as many Latin letters
        // fails, so 12 Cyrillic and 30 Latin is a mismatch; English or Spanish fail on more
        // Cyrillic than Latin or a rival-word lead above 3.
        return switch (expectedLanguage) {
            case RU -> stats.cyrillicLetters < 3 || stats.latinLetters > stats.cyrillicLetters * 2;
            case EN -> stats.cyrillicLetters > stats.latinLetters || stats.spanishScore > stats.englishScore + 3;
            case ES -> stats.cyrillicLetters > stats.latinLetters || stats.englishScore > stats.spanishScore + 3;
        };
    }

    static boolean containsCjkScript(CharSequence value) {
        return value != null && CJK_SCRIPT_PATTERN.matcher(value).find();
    }

    /**
     * Case-insensitive substring test for think tags or the literal phrase chain-of-thought.
     */
    static boolean containsThinkingOutput(CharSequence value) {
        if (value == null) {
            return false;
        }
        String text = value.toString().toLowerCase(Locale.ROOT);
        return text.contains("<think") || text.contains("</think>") || text.contains("chain-of-thought");
    }

    /**
     * Null or blank input becomes an empty string, which later fails JSON parsing instead of
     * returning null.
     */
    static String stripThinkingOutput(String content) {
        if (content == null || content.isBlank()) {
            return "";
        }
        return THINK_BLOCK_PATTERN.matcher(content).replaceAll("").trim();
    }

    /**
     * Removes a leading code fence with an optional json label and a trailing fence, then keeps
     * the span from the first opening brace to the last closing brace; "Here: {...} done" yields
     * "{...}". Text without such a span is returned as it is.
     */
    static String extractJsonObject(String content) {
        String value = content == null ? "" : content.trim();
        if (value.startsWith("```")) {
            value = value.replaceFirst("^```(?:json)?\\s*", "");
            value = value.replaceFirst("\\s*```$", "").trim();
        }
        int start = value.indexOf('{');
        int end = value.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return value.substring(start, end + 1).trim();
        }
        return value;
    }

    /**
     * Keeps the first chapter for each normalized title, drops titles the quality guard flags and
     * starts within 0.5 s of the last kept chapter, then renumbers indexes; null or empty input is
     * returned unchanged.
     */
    static List<VideoChapterDTO> removeDuplicateChapterTitles(List<VideoChapterDTO> chapters) {
        if (chapters == null || chapters.isEmpty()) {
            return chapters;
        }
        List<VideoChapterDTO> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Double lastStart = null;
        for (VideoChapterDTO chapter : chapters) {
            if (chapter == null || chapter.getStartSec() == null) {
                continue;
            }
            String title = chapter.getTitle() == null ? "" : chapter.getTitle().trim();
            if (title.isBlank()) {
                continue;
            }
            if (TranscriptQualityGuard.isLowQualityArtifactText(title)) {
                continue;
            }
            String key = normalizeChapterTitle(title);
            if (!seen.add(key)) {
                continue;
            }
            // The spacing test runs after the title test, so a close chapter with a new title is
            // still dropped.
            if (lastStart != null && Math.abs(chapter.getStartSec() - lastStart) < 0.5) {
                continue;
            }
            out.add(chapter);
            lastStart = chapter.getStartSec();
        }
        for (int i = 0; i < out.size(); i++) {
            out.get(i).setIdx(i);
        }
        return out;
    }

    /**
     * Adds transcript-derived chapters when the last chapter starts well before the end, spacing
     * them apart and stopping near the end or at the cap; the input is returned unchanged when no
     * gap qualifies.
     */
    private List<VideoChapterDTO> ensureTranscriptCoverage(UUID sourceAttachmentId,
                                                           List<VideoChapterDTO> chapters,
                                                           List<TranscriptBlock> blocks,
                                                           List<WebVttUtils.Cue> cues) {
        if (chapters == null || chapters.isEmpty() || blocks == null || blocks.isEmpty()) {
            return chapters;
        }
        double transcriptEnd = maxTranscriptEnd(cues, blocks);
        Double mediaDuration = resolveDurationSec(sourceAttachmentId);
        // A known media duration counts only when positive, and the larger of it and the
        // transcript end is used.
        double coverageEnd = mediaDuration != null && mediaDuration > 0.0
                ? Math.max(mediaDuration, transcriptEnd)
                : transcriptEnd;
        // Media of 120 s or less is never extended.
        if (!Double.isFinite(coverageEnd) || coverageEnd <= 120.0) {
            return chapters;
        }
        double lastStart = chapters.stream()
                .filter(Objects::nonNull)
                .map(VideoChapterDTO::getStartSec)
                .filter(Objects::nonNull)
                .max(Double::compareTo)
                .orElse(0.0);
        // No gap when the last chapter starts at or after 70% of the end, or within 90 s of it;
        // with an end of 1800 s and a last start of 600 s, filling begins.
        if (lastStart >= coverageEnd * 0.70 || coverageEnd - lastStart <= 90.0) {
            return chapters;
        }

        List<VideoChapterDTO> out = new ArrayList<>(chapters);
        int allowedMax = maxCount > 0 ? maxCount : 20;
        // The total is capped at 20 even when maxCount is higher.
        int targetMax = Math.min(allowedMax, 20);
        if (out.size() >= targetMax) {
            return out;
        }
        // Spacing is at least 45 s or a tenth of the length; for 1800 s that is 180 s, so with a
        // last start of 600 s the first added block must start after 780 s.
        double minSpacing = Math.max(45.0, coverageEnd / 10.0);
        double nextAllowed = lastStart + minSpacing;
        for (TranscriptBlock block : blocks) {
            if (block == null || block.startSec <= nextAllowed || block.startSec <= lastStart) {
                continue;
            }
            String title = titleFromTranscriptBlock(block.text);
            if (title.isBlank()) {
                continue;
            }
            VideoChapterThumbDTO thumb = storyboardThumbService.thumbForTime(sourceAttachmentId, block.startSec);
            out.add(new VideoChapterDTO(out.size(), block.startSec, title, true, thumb));
            nextAllowed = block.startSec + minSpacing;
            // Filling stops at the cap or once a block at or beyond 88% of the end has been added,
            // 1584 s for an 1800 s video.
            if (out.size() >= targetMax || block.startSec >= coverageEnd * 0.88) {
                break;
            }
        }
        out.sort(Comparator.comparingDouble(c -> c.getStartSec() == null ? 0.0 : c.getStartSec()));
        List<VideoChapterDTO> deduped = new ArrayList<>();
        Double last = null;
        for (VideoChapterDTO c : out) {
            if (c == null || c.getStartSec() == null) {
                continue;
            }
            if (last == null || Math.abs(c.getStartSec() - last) >= 0.5) {
                deduped.add(c);
                last = c.getStartSec();
            }
        }
        // The same 0.5 s start deduplication as in suggestAi runs before the duration limit;
        // indexes are left to the callers to renumber.
        return applyDurationLimit(sourceAttachmentId, deduped);
    }

    /**
     * Latest finite cue end; only when no cue gives a positive end does it fall back to the latest
     * block start, and it is 0 when neither has data.
     */
    private static double maxTranscriptEnd(List<WebVttUtils.Cue> cues, List<TranscriptBlock> blocks) {
        double max = 0.0;
        if (cues != null) {
            for (WebVttUtils.Cue cue : cues) {
                if (cue != null && Double.isFinite(cue.endSec())) {
                    max = Math.max(max, cue.endSec());
                }
            }
        }
        if (max > 0.0) {
            return max;
        }
        if (blocks != null) {
            for (TranscriptBlock block : blocks) {
                if (block != null && Double.isFinite(block.startSec)) {
                    max = Math.max(max, block.startSec);
                }
            }
        }
        return max;
    }

    /**
     * Takes the first sentence of the collapsed text, keeps at most six words and 80 characters,
     * and capitalizes the first letter; "we will now look at the budget. Then" gives "We will now
     * look at the".
     */
    static String titleFromTranscriptBlock(String text) {
        if (text == null) {
            return "";
        }
        String normalized = text.replaceAll("\\s+", " ").trim();
        if (normalized.isBlank()) {
            return "";
        }
        if (TranscriptQualityGuard.isLowQualityArtifactText(normalized)) {
            return "";
        }
        // Splits once after sentence-ending punctuation, including the full-width CJK marks, when
        // whitespace follows.
        String[] sentenceParts = normalized.split("(?<=[.!?。！？])\\s+", 2);
        String sentence = sentenceParts.length > 0 ? sentenceParts[0].trim() : normalized;
        String[] words = sentence.split("\\s+");
        int limit = Math.min(words.length, 6);
        StringBuilder title = new StringBuilder();
        for (int i = 0; i < limit; i++) {
            if (words[i].isBlank()) {
                continue;
            }
            if (title.length() > 0) {
                title.append(' ');
            }
            title.append(words[i]);
        }
        String out = title.length() > 0 ? title.toString() : sentence;
        // The 80-character cut covers long single words that the six-word limit does not shorten.
        if (out.length() > 80) {
            out = out.substring(0, 80).trim();
        }
        return capitalizeFirst(out);
    }

    /**
     * Counts Cyrillic letters and Latin letters (a to z plus a few Spanish accented letters) in
     * lowercased text, and scores whole words against the Spanish and English lists; total is
     * Cyrillic plus Latin only, so letters of other scripts are ignored.
     */
    private static LanguageStats languageStats(String raw) {
        int cyrillic = 0;
        int latin = 0;
        int spanishScore = 0;
        int englishScore = 0;
        StringBuilder word = new StringBuilder();
        String text = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        for (int offset = 0; offset < text.length(); ) {
            int cp = text.codePointAt(offset);
            offset += Character.charCount(cp);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.CYRILLIC) {
                cyrillic++;
            } else if ((cp >= 'a' && cp <= 'z') || cp == 'á' || cp == 'é' || cp == 'í' || cp == 'ó' || cp == 'ú' || cp == 'ñ' || cp == 'ü') {
                // Latin letters with accents beyond the listed ones are not counted here, though
                // they still form part of words below.
                latin++;
            }
            // Words are runs of any letters; any non-letter ends the current word and triggers
            // scoring.
            if (Character.isLetter(cp)) {
                word.appendCodePoint(cp);
            } else if (!word.isEmpty()) {
                String w = word.toString();
                if (SPANISH_WORDS.contains(w)) spanishScore++;
                if (ENGLISH_WORDS.contains(w)) englishScore++;
                // A word with an accented vowel or ñ adds 2 to the Spanish score on top of any
                // list match, so "reunión" scores 3.
                if (w.indexOf('á') >= 0 || w.indexOf('é') >= 0 || w.indexOf('í') >= 0
                        || w.indexOf('ó') >= 0 || w.indexOf('ú') >= 0 || w.indexOf('ñ') >= 0) {
                    spanishScore += 2;
                }
                word.setLength(0);
            }
        }
        // Scores the last word when the text ends without a separator.
        if (!word.isEmpty()) {
            String w = word.toString();
            if (SPANISH_WORDS.contains(w)) spanishScore++;
            if (ENGLISH_WORDS.contains(w)) englishScore++;
            if (w.indexOf('á') >= 0 || w.indexOf('é') >= 0 || w.indexOf('í') >= 0
                    || w.indexOf('ó') >= 0 || w.indexOf('ú') >= 0 || w.indexOf('ñ') >= 0) {
                spanishScore += 2;
            }
        }
        return new LanguageStats(cyrillic, latin, cyrillic + latin, spanishScore, englishScore);
    }

    /**
     * Lowercases, turns punctuation and typographic quotes into spaces and collapses whitespace;
     * "Budget, Q3!" becomes "budget q3".
     */
    private static String normalizeChapterTitle(String title) {
        if (title == null) {
            return "";
        }
        return title.toLowerCase(Locale.ROOT)
                .replaceAll("[\\p{Punct}«»“”„]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * True as soon as any non-null title is flagged by the transcript quality guard.
     */
    private static boolean hasLowQualityChapterTitle(List<VideoChapterDTO> chapters) {
        if (chapters == null || chapters.isEmpty()) {
            return false;
        }
        for (VideoChapterDTO chapter : chapters) {
            if (chapter == null) {
                continue;
            }
            if (TranscriptQualityGuard.isLowQualityArtifactText(chapter.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uppercases the first code point rather than the first char, so letters outside the Basic
     * Multilingual Plane are handled whole.
     */
    private static String capitalizeFirst(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        int first = text.offsetByCodePoints(0, 1);
        return text.substring(0, first).toUpperCase(Locale.ROOT) + text.substring(first);
    }

    /**
     * Chapters without a transcript: scene-cut starts from the storyboard, or evenly spaced starts
     * when too few cuts are found and the fallback is on, each titled with its timestamp.
     */
    private List<VideoChapterDTO> suggestFromStoryboard(UUID sourceAttachmentId) {
        VideoStoryboardThumbService.StoryboardMeta meta = storyboardThumbService
                .tryReadMeta(sourceAttachmentId)
                .orElse(null);
        if (meta == null) {
            return List.of();
        }
        // When the metadata has no duration, frames times interval is used; 120 frames at 5 s give
        // 600 s.
        double duration = meta.durationSec > 0
                ? meta.durationSec
                : (meta.totalFrames * meta.intervalSec);
        if (!(duration > 1.0)) {
            return List.of();
        }

        List<Double> starts = sceneCutService.suggestSceneChapterStarts(sourceAttachmentId, meta, maxCount);
        // One scene start is treated like none, so a single cut switches to even spacing when the
        // fallback is on.
        if ((starts == null || starts.size() < 2) && sceneFallbackEvenly) {
            int count = chooseAutoChapterCount(duration);
            if (count <= 0) {
                return List.of();
            }
            if (maxCount > 0) {
                // The even count is capped by maxCount but never below 1.
                count = Math.min(count, Math.max(1, maxCount));
            }
            starts = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Starts are spread evenly from zero; 90 s with 3 chapters gives 0, 30 and 60 s.
                double start = (duration * i) / count;
                if (!Double.isFinite(start) || start < 0.0) {
                    start = 0.0;
                }
                starts.add(start);
            }
        }
        if (starts == null || starts.isEmpty()) {
            return List.of();
        }

        List<VideoChapterDTO> out = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            double start = starts.get(i);
            // The title is the formatted start time, such as "01:15" for 75 s.
            String title = formatTime(start);
            VideoChapterThumbDTO thumb = storyboardThumbService.thumbForTime(sourceAttachmentId, start);
            out.add(new VideoChapterDTO(i, start, title, true, thumb));
        }

        out.sort(Comparator.comparingDouble(o -> o.getStartSec() == null ? 0.0 : o.getStartSec()));
        out = applyDurationLimit(sourceAttachmentId, out);
        for (int i = 0; i < out.size(); i++) {
            out.get(i).setIdx(i);
        }
        return out;
    }

    /**
     * Chapter count by length: up to 30 s gives 2, up to 2 min gives 3, up to 10 min gives 5, up
     * to 30 min gives 8, longer gives 10; for example 600 s gives 5.
     */
    private static int chooseAutoChapterCount(double durationSec) {
        if (durationSec <= 30.0) return 2;
        if (durationSec <= 120.0) return 3;
        if (durationSec <= 10.0 * 60.0) return 5;
        if (durationSec <= 30.0 * 60.0) return 8;
        return 10;
    }

    /**
     * Copies valid manual entries into fresh objects, trimming titles and cutting them to 256
     * characters, then sorts by start and keeps the earliest maxCount.
     */
    private List<VideoChaptersPutRequestDTO.VideoChapterInput> normalizeInput(
            List<VideoChaptersPutRequestDTO.VideoChapterInput> input
    ) {
        List<VideoChaptersPutRequestDTO.VideoChapterInput> norm = new ArrayList<>();
        for (VideoChaptersPutRequestDTO.VideoChapterInput c : input) {
            if (c == null) {
                continue;
            }
            Double start = c.getStartSec();
            String title = c.getTitle() == null ? "" : c.getTitle().trim();
            // Entries with a missing or negative start or a blank title are silently skipped
            // rather than rejected.
            if (start == null || start < 0.0 || title.isBlank()) {
                continue;
            }
            if (title.length() > 256) {
                title = title.substring(0, 256);
            }
            VideoChaptersPutRequestDTO.VideoChapterInput n = new VideoChaptersPutRequestDTO.VideoChapterInput();
            n.setStartSec(start);
            n.setTitle(title);
            norm.add(n);
        }
        norm.sort(Comparator.comparingDouble(VideoChaptersPutRequestDTO.VideoChapterInput::getStartSec));
        if (maxCount > 0 && norm.size() > maxCount) {
            return norm.subList(0, maxCount);
        }
        return norm;
    }

    /**
     * Removes entries whose start is past the video end, or throws in strict mode; without a known
     * duration the input is returned unchanged.
     */
    private List<VideoChaptersPutRequestDTO.VideoChapterInput> applyDurationLimit(
            UUID sourceAttachmentId,
            List<VideoChaptersPutRequestDTO.VideoChapterInput> input,
            boolean strict
    ) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        Double duration = resolveDurationSec(sourceAttachmentId);
        if (duration == null || duration <= 0.0) {
            return input;
        }
        double maxStart = Math.max(0.0, duration - DURATION_EPS);
        List<VideoChaptersPutRequestDTO.VideoChapterInput> out = new ArrayList<>();
        for (VideoChaptersPutRequestDTO.VideoChapterInput c : input) {
            if (c == null) {
                continue;
            }
            Double start = c.getStartSec();
            if (start == null) {
                continue;
            }
            if (start > maxStart) {
                if (strict) {
                    throw new IllegalArgumentException(
                            "Chapter startSec exceeds video duration. startSec=" + start + ", durationSec=" + duration);
                }
                continue; // auto-generated guard: drop chapters past video end
            }
            out.add(c);
        }
        return out;
    }

    /**
     * DTO variant of the duration filter, always non-strict.
     */
    private List<VideoChapterDTO> applyDurationLimit(UUID sourceAttachmentId, List<VideoChapterDTO> input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        Double duration = resolveDurationSec(sourceAttachmentId);
        if (duration == null || duration <= 0.0) {
            return input;
        }
        double maxStart = Math.max(0.0, duration - DURATION_EPS);
        List<VideoChapterDTO> out = new ArrayList<>();
        for (VideoChapterDTO c : input) {
            if (c == null) {
                continue;
            }
            Double start = c.getStartSec();
            if (start == null) {
                continue;
            }
            if (start > maxStart) {
                continue; // guard: drop chapters past video end
            }
            out.add(c);
        }
        return out;
    }

    /**
     * Duration in seconds from storyboard metadata, else from the durationSec field of the proxy
     * metadata file; null when neither gives a finite positive number.
     */
    private Double resolveDurationSec(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) {
            return null;
        }
        try {
            VideoStoryboardThumbService.StoryboardMeta meta =
                    storyboardThumbService.tryReadMeta(sourceAttachmentId).orElse(null);
            if (meta != null) {
                double duration = meta.durationSec > 0 ? meta.durationSec : (meta.totalFrames * meta.intervalSec);
                if (Double.isFinite(duration) && duration > 0) {
                    return duration;
                }
            }
        } catch (Exception ignored) {
            // fall back to the proxy metadata file
        }
        // Any read or parse failure of the proxy file yields null, so callers skip duration-based
        // filtering.
        try {
            Path metaPath = vodPathHelper.proxy360Meta(sourceAttachmentId);
            if (metaPath == null || !Files.exists(metaPath)) {
                return null;
            }
            JsonNode n = mapper.readTree(metaPath.toFile());
            if (n == null || !n.has("durationSec")) {
                return null;
            }
            double d = n.get("durationSec").asDouble();
            if (!Double.isFinite(d) || d <= 0) {
                return null;
            }
            return d;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Converts stored rows to DTOs with their stored index and a storyboard thumbnail, passing
     * false for the flag that generated suggestions set to true.
     */
    private List<VideoChapterDTO> mapStored(UUID sourceAttachmentId, List<VideoChapter> chapters) {
        List<VideoChapterDTO> out = new ArrayList<>();
        if (chapters == null) {
            return out;
        }
        for (VideoChapter c : chapters) {
            if (c == null) {
                continue;
            }
            double start = c.getStartSec();
            VideoChapterThumbDTO thumb = storyboardThumbService.thumbForTime(sourceAttachmentId, start);
            out.add(new VideoChapterDTO(c.getIdx(), start, c.getTitle(), false, thumb));
        }
        return out;
    }

    /**
     * Floors to whole seconds and treats negative or non-finite input as zero; 3725.4 gives
     * "01:02:05", 75 gives "01:15".
     */
    private static String formatTime(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0) {
            seconds = 0;
        }
        int total = (int) Math.floor(seconds);
        int s = total % 60;
        int totalMin = total / 60;
        int m = totalMin % 60;
        int h = totalMin / 60;
        if (h > 0) {
            return String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    /**
     * Merges cue text into blocks of up to about maxChars characters, each starting at its first
     * cue, then evenly down-samples to maxBlocks blocks.
     */
    private static List<TranscriptBlock> toTranscriptBlocks(List<WebVttUtils.Cue> cues, int maxBlocks, int maxCharsPerBlock) {
        if (cues == null || cues.isEmpty()) {
            return List.of();
        }
        int maxChars = Math.max(50, maxCharsPerBlock);

        // 1) Merge cues into larger blocks (readable, stable, easy for LLM).
        List<TranscriptBlock> blocks = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        double curStart = cues.get(0).startSec();
        for (WebVttUtils.Cue c : cues) {
            if (c == null) {
                continue;
            }
            // Text includes the speaker when present; blank cues and cues flagged by the quality
            // guard are skipped and never open a block.
            String t = c.text() == null ? "" : c.textWithSpeaker().trim();
            if (t.isBlank() || TranscriptQualityGuard.isLowQualityArtifactText(t)) {
                continue;
            }
            if (cur.length() == 0) {
                curStart = c.startSec();
            }
            // A block is flushed before the cue that would push it past the limit; with 390
            // characters buffered, a 20-character cue gives 411 > 400 and starts a new block. A
            // single cue longer than the limit still forms one oversized block.
            if (cur.length() + t.length() + 1 > maxChars && cur.length() > 0) {
                blocks.add(new TranscriptBlock(curStart, cur.toString().trim()));
                cur.setLength(0);
                curStart = c.startSec();
            }
            cur.append(t).append(' ');
        }
        if (cur.length() > 0) {
            blocks.add(new TranscriptBlock(curStart, cur.toString().trim()));
        }
        if (blocks.isEmpty()) {
            return blocks;
        }

        // 2) Down-sample evenly to control tokens.
        int limit = Math.max(1, maxBlocks);
        if (blocks.size() <= limit) {
            return blocks;
        }

        List<TranscriptBlock> sampled = new ArrayList<>();
        // The step spreads picks over the full range so the first and last blocks are always
        // included; 161 blocks down to 80 gives a step of 160/79, and the last pick is block 160.
        double step = (blocks.size() - 1) / (double) (limit - 1);
        for (int i = 0; i < limit; i++) {
            int idx = (int) Math.round(i * step);
            idx = Math.max(0, Math.min(blocks.size() - 1, idx));
            TranscriptBlock b = blocks.get(idx);
            if (!sampled.isEmpty()) {
                TranscriptBlock prev = sampled.get(sampled.size() - 1);
                // Consecutive picks with the same start are skipped, so the result can hold fewer
                // than maxBlocks blocks.
                if (Math.abs(prev.startSec - b.startSec) < 0.001) {
                    continue;
                }
            }
            sampled.add(b);
        }
        sampled.sort(Comparator.comparingDouble(o -> o.startSec));
        return sampled;
    }

    /**
     * Looks up by asset id first and, failing that, treats the id as a source attachment id and
     * takes a matching asset.
     */
    private VideoAsset requireVideo(UUID videoId) {
        return videoRepo.findById(videoId).or(() -> videoRepo.findTopBySourceAttachmentId(videoId))
                .orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
    }

    /**
     * Either view or edit permission on the parent is enough to read.
     */
    private void assertView(VideoAsset v, UUID userId) {
        if (!accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.VIEW)
                && !accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT)) {
            throw new SecurityException("Access denied");
        }
    }

    /**
     * Any exception from the permission check counts as no edit right.
     */
    private boolean canEdit(VideoAsset v, UUID userId) {
        try {
            return accessManager.hasPermission(userId.toString(), v.getParentId(), AccessRight.EDIT);
        } catch (Exception e) {
            return false;
        }
    }

    private void assertEdit(VideoAsset v, UUID userId) {
        if (!canEdit(v, userId)) {
            throw new SecurityException("Access denied");
        }
    }

    /**
     * Reads the autogenDisabled flag; a null flag means autogeneration is allowed.
     */
    private static boolean isAutogenDisabled(VideoAsset v) {
        return v != null && Boolean.TRUE.equals(v.getAutogenDisabled());
    }

    /**
     * Removes the per-source entry so the next cached read reloads the replaced rows.
     */
    private void evictChapterCache(UUID sourceAttachmentId) {
        if (sourceAttachmentId == null) {
            return;
        }
        Cache cache = cacheManager.getCache(VIDEO_CHAPTERS_BY_SOURCE_CACHE);
        if (cache != null) {
            cache.evict(sourceAttachmentId);
        }
    }

    /**
     * Letter counts and word scores produced by languageStats; totalLetters is Cyrillic plus
     * counted Latin only.
     */
    private record LanguageStats(
            int cyrillicLetters,
            int latinLetters,
            int totalLetters,
            int spanishScore,
            int englishScore
    ) {
    }

    /**
     * The three languages the detector can choose; the code and display name are written into the
     * prompts.
     */
    enum TranscriptLanguage {
        RU("ru", "Russian"),
        EN("en", "English"),
        ES("es", "Spanish");

        final String code;
        final String displayName;

        TranscriptLanguage(String code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }
    }

    /**
     * A merged transcript segment: the start time of its first cue and the joined cue text.
     */
    record TranscriptBlock(double startSec, String text) {
    }

    /**
     * Thrown when the local AI slot cannot be taken in time; callers map it to a running-elsewhere
     * result or fall back to storyboard chapters.
     */
    private static class ChapterGenerationBusyException extends RuntimeException {
        ChapterGenerationBusyException() {
            super("AI chapter slot is busy");
        }
    }

    /**
     * Wraps any other AI failure in the persist path so tryAutoGenerateAndPersist can report it as
     * retryable with the cause's text.
     */
    private static class ChapterGenerationException extends RuntimeException {
        ChapterGenerationException(Throwable cause) {
            super(cause);
        }
    }
}
