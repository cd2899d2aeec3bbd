/*
 * Turns transcript cues into a meeting analysis. analyze converts cues into indexed transcript
 * lines and may ask a chat-completions model for a structured JSON brief. It validates and cleans
 * that brief, applies the model's line corrections, and fills missing parts from chapters or plain
 * transcript heuristics. Long transcripts are cut into overlapping line windows, one model pass
 * per window; citations are shifted back to full-transcript indexes, the passes merged and the
 * summaries rewritten into one overview. Every model call takes its endpoint, model and key from
 * the routing registry (cached thirty seconds) or flat configuration, with retries and optional
 * spend accounting.
 */
package com.eldanix.service;

import static com.eldanix.service.MeetingText.cleanSpeakerName;
import static com.eldanix.service.MeetingText.cleanText;
import static com.eldanix.service.MeetingText.formatHumanTimestamp;
import static com.eldanix.service.MeetingText.splitSpeakerText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.OpenAiKeyResolver;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.ResponseFormatDialect;
import com.eldanix.ai.registry.Route;
import com.eldanix.ai.registry.Stop;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.VideoChapter;
import com.eldanix.service.MeetingText.SpeakerText;
import com.eldanix.service.meetinganalysis.ai.MeetingAiSpend;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisGate;
import com.eldanix.video.TranscriptQualityGuard;
import com.eldanix.video.WebVttUtils.Cue;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Interprets a meeting transcript with a chat-completions model: a summary, key points, decisions,
 * open questions, action items, editorial sections and transcript corrections, plus a short subject
 * line. Model claims are validated against the transcript before they are kept; when the model is
 * unavailable the engine falls back to chapter- and transcript-based output.
 */
@Service
public class MeetingAnalysisEngine {

private static final Logger log = LoggerFactory.getLogger(MeetingAnalysisEngine.class);

static final String MEETING_ANALYSIS_PROMPT_VERSION = "meeting-summary-v3";
/**
 * Threshold handed to MeetingTextSimilarity.isRestatement when key points and questions are
 * compared against the kept decisions and action items.
 */
private static final double RESTATEMENT_OVERLAP = 0.8;
private static final int MAX_MEETING_TASKS = 12;

/**
 * Case-insensitive and dot-all, so a reasoning block that spans lines is matched. The reluctant
 * body makes each think pair match on its own, which keeps any text that sits between two blocks.
 */
private static final Pattern THINK_BLOCK_PATTERN = Pattern.compile("(?is)<think\\b[^>]*>.*?</think>");

/**
 * Matches any single Han, Hiragana, Katakana or Hangul character. One such character is enough for
 * sanitizeAiMeetingText to reject a text when the copy is Russian, English or Spanish.
 */
private static final Pattern CJK_SCRIPT_PATTERN =
    Pattern.compile("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}]");

private final ExternalConfig config;
private final OpenAiKeyResolver openAiKeyResolver;

/**
 * Optional. Without a router, meetingStop returns null, and the URL, model and key come from
 * ExternalConfig and the key resolver.
 */
@Autowired(required = false)
private AiRouter aiRouter;

/**
 * Shared by payload building and response parsing in every model call below.
 */
private final ObjectMapper mapper = new ObjectMapper();
/**
 * Initialized with the default timeout, so an engine built without Spring, where
 * applyAiReadTimeout never runs, still has a working client. After injection it is replaced by a
 * client with the configured read timeout.
 */
private RestTemplate restTemplate = createAiRestTemplate(DEFAULT_AI_READ_TIMEOUT_MS);
/**
 * One fair permit: at most one summary pass per engine talks to the model at a time, and waiting
 * callers are served in arrival order. subjectFor and synthesizeSummary do not take it.
 */
private final Semaphore meetingSummaryAiSemaphore = new Semaphore(1, true);

/**
 * Each of these three collaborators is optional. A null value turns the matching lifecycle
 * reports, gate check or spend accounting into no-ops.
 */
@Autowired(required = false)
private MediaArtifactLifecycleService artifactLifecycleService;

@Autowired(required = false)
private MeetingHeavyAnalysisGate heavyAnalysisGate;

@Autowired(required = false)
private MeetingAiSpend meetingAiSpend;

@Value("${livekit.meeting-summary.ai.enabled:true}")
private boolean meetingSummaryAiEnabled;

/**
 * Character budget for transcript text in one prompt. promptTranscriptBudget and
 * buildAiSummaryPrompt never use less than 2000.
 */
@Value("${livekit.meeting-summary.ai.maxTranscriptChars:80000}")
private int meetingSummaryAiMaxTranscriptChars;

/**
 * How long a pass waits for the semaphore before it marks the artifact as waiting and gives up.
 * Negative values are treated as zero.
 */
@Value("${livekit.meeting-summary.ai.acquireTimeoutMs:250}")
private long meetingSummaryAiAcquireTimeoutMs;

private static final int DEFAULT_AI_READ_TIMEOUT_MS = 300_000;

/**
 * The initializer keeps the default when Spring does not inject the property. Values under 30
 * seconds are raised to 30 seconds by createAiRestTemplate.
 */
@Value("${livekit.meeting-summary.ai.readTimeoutMs:300000}")
private int meetingSummaryAiReadTimeoutMs = DEFAULT_AI_READ_TIMEOUT_MS;

/**
 * Total attempts, not retries. With 3 attempts and a 3000 ms backoff, a call that keeps failing
 * sleeps 3 s, then 6 s, then throws.
 */
private static final int AI_ATTEMPTS = 3;

private static final long AI_RETRY_BACKOFF_MS = 3000;

/**
 * Runs after property injection, so the configured read timeout replaces the template built at
 * field initialization.
 */
@PostConstruct
void applyAiReadTimeout() {
    this.restTemplate = createAiRestTemplate(meetingSummaryAiReadTimeoutMs);
}

/**
 * Adapts the body once, before any retry. It then posts directly, or lets MeetingAiSpend wrap the
 * post with the video id and current model id so the call is accounted.
 */
private String postToAiWithRetry(UUID videoId, HttpEntity<String> request) {
    HttpEntity<String> entity = inTargetDialect(request);
    if (meetingAiSpend == null) return postToAi(entity);
    return meetingAiSpend.chat(videoId, aiModel(), () -> postToAi(entity));
}

/**
 * Adapts the request body to the target's response-format dialect when the selected model is
 * GigaChat. Any other model, or a body that cannot be read, passes through unchanged.
 */
private HttpEntity<String> inTargetDialect(HttpEntity<String> request) {
    // A request without a body has nothing to adapt and is sent as it is.
    String raw = request.getBody();
    if (raw == null) return request;
    try {
        String baseUrl = aiUrl();
        // The model is read from the body itself, so the dialect decision follows the model
        // actually requested together with the resolved base URL.
        JsonNode parsed = mapper.readTree(raw);
        if (!(parsed instanceof ObjectNode body)
            || !ResponseFormatDialect.isGigaChat(body.path("model").asText(null), baseUrl)) {
            return request;
        }
        // adapt rewrites the parsed body in place. The original headers, bearer included, are
        // reused on the new entity.
        ResponseFormatDialect.adapt(body, baseUrl);
        return new HttpEntity<>(body.toString(), request.getHeaders());
    } catch (Exception unreadable) {
        return request;
    }
}

/**
 * The URL is resolved on every attempt, so a retry made after the stop cache expires can go to a
 * newly resolved endpoint.
 */
private String postToAi(HttpEntity<String> request) {
    RestClientException last = null;
    for (int attempt = 1; attempt <= AI_ATTEMPTS; attempt++) {
        try {
            // HttpClientErrorException extends RestClientException, so its catch must come first.
            // Server errors are not client errors and are retried like timeouts.
            return restTemplate.postForObject(aiUrl(), request, String.class);
        } catch (HttpClientErrorException e) {
            // Deterministic 4xx answer (auth, request shape): retrying cannot help.
            throw e;
        } catch (RestClientException e) {
            // Transient failures (timeout, DNS, connect): retry with a growing backoff.
            last = e;
            log.warn("Модель не ответила, попытка {} из {}: {}", attempt, AI_ATTEMPTS, e.toString());
            if (attempt < AI_ATTEMPTS) {
                try {
                    // The backoff grows linearly: 3000 ms after attempt 1 and 6000 ms after
                    // attempt 2. No sleep follows the final attempt.
                    Thread.sleep(AI_RETRY_BACKOFF_MS * attempt);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up with the current failure instead of
                    // retrying.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
    // Reached only after every attempt failed with a retryable error, so last holds the final
    // failure and is not null.
    throw last;
}

/**
 * Example: a configured 10000 ms read timeout becomes 30000 ms. The connect timeout is fixed at 5
 * seconds.
 */
private static RestTemplate createAiRestTemplate(int readTimeoutMs) {
    SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
    requestFactory.setConnectTimeout(5_000);
    // Never below 30 seconds: a long transcript takes a while to summarize.
    requestFactory.setReadTimeout(Math.max(30_000, readTimeoutMs));
    return new RestTemplate(requestFactory);
}

/**
 * Only config and the key resolver come through the constructor. The other collaborators are
 * field-injected and may stay null.
 */
public MeetingAnalysisEngine(ExternalConfig config, OpenAiKeyResolver openAiKeyResolver) {
    this.config = config;
    this.openAiKeyResolver = openAiKeyResolver;
}

/** Test seam: configure the engine without Spring wiring. */
MeetingAnalysisEngine configure(boolean aiEnabled, int maxTranscriptChars, long acquireTimeoutMs,
                                MediaArtifactLifecycleService artifactLifecycleService) {
    this.meetingSummaryAiEnabled = aiEnabled;
    this.meetingSummaryAiMaxTranscriptChars = maxTranscriptChars;
    this.meetingSummaryAiAcquireTimeoutMs = acquireTimeoutMs;
    this.artifactLifecycleService = artifactLifecycleService;
    return this;
}

/** Test seam: wire an explicit heavy-analysis gate. */
MeetingAnalysisEngine withHeavyAnalysisGate(MeetingHeavyAnalysisGate gate) {
    this.heavyAnalysisGate = gate;
    return this;
}

/** Test seam: wire explicit spend accounting. */
MeetingAnalysisEngine withMeetingAiSpend(MeetingAiSpend spend) {
    this.meetingAiSpend = spend;
    return this;
}

String aiProvider() {
    return config == null ? null : config.getAiProvider();
}

String aiModel() {
    // Prefers the registry stop's model, then the flat model configured for "meeting". Returns
    // null when neither exists.
    Stop stop = meetingStop();
    return stop != null ? stop.modelId() : (config == null ? null : config.getModelFor("meeting"));
}

/** The resolved meeting stop and the time it was resolved, cached for {@link #STOP_TTL_MS}. */
private record ResolvedStop(Stop stop, long atMs) {}

/**
 * Volatile, so every thread sees a fully built record. Stop and timestamp are swapped together as
 * one immutable value.
 */
private volatile ResolvedStop resolvedStop;

private static final long STOP_TTL_MS = 30_000;

/**
 * Resolve the {@code meeting} stop through the registry, once per {@link #STOP_TTL_MS}.
 * {@code null} when the registry is unavailable or the route is empty — callers then fall
 * through to the flat configuration values.
 */
private Stop meetingStop() {
    if (aiRouter == null) return null;
    ResolvedStop cached = resolvedStop;
    long now = System.currentTimeMillis();
    // A cached null stop also counts as fresh, so an empty route is not resolved again until 30 s
    // have passed.
    if (cached != null && now - cached.atMs() < STOP_TTL_MS) {
        return cached.stop();
    }
    // The flat meeting model is passed along with the feature. Only the first stop of the returned
    // route is used.
    Route route =
        aiRouter.resolve(
            AiFeature.MEETING_ANALYSIS, config == null ? null : config.getModelFor("meeting"));
    Stop stop = route.stops().isEmpty() ? null : route.stops().getFirst();
    resolvedStop = new ResolvedStop(stop, now);
    return stop;
}

/** Chat Completions URL for the resolved stop; the configured URL when the registry is dormant. */
private String aiUrl() {
    Stop stop = meetingStop();
    // Both branches give the full chat-completions endpoint. With no router, or an empty route,
    // the configured URL is used, which needs a non-null config.
    return stop != null ? stop.chatUrl() : config.getResolvedAiUrl();
}

/**
 * Bearer for the resolved stop, derived from the same routing decision as {@link #aiUrl()}.
 * A personal (non-system) key wins only on an openai stop; otherwise the stop's own key is
 * used, and the user's key is a fallback only for an openai or legacy stop.
 */
private String bearer(UUID ownerId) {
    // The user's key is resolved first and independently of the stop, so every branch below can
    // fall back to it.
    OpenAiKeyResolver.ResolvedKey own =
        openAiKeyResolver == null
            ? null
            : openAiKeyResolver.resolveDetailed(ownerId, null).orElse(null);
    Stop stop = meetingStop();
    // ownPresent leaves out keys whose source is SYSTEM, so a system key never overrides a stop's
    // own key on the openai path.
    boolean ownPresent =
        own != null && own.source() != OpenAiKeyResolver.Source.SYSTEM && own.apiKey() != null
            && !own.apiKey().isBlank();
    // With no registry stop, any non-blank resolved key is used, a SYSTEM key included.
    if (stop == null) {
        return (own == null || own.apiKey() == null || own.apiKey().isBlank()) ? null : own.apiKey();
    }
    // Example: a personal key on an openai stop wins even when the stop carries its own key. On
    // any other provider type, the stop's key is tried first.
    if (ownPresent && "openai".equals(stop.provider().getType())) {
        return own.apiKey();
    }
    if (stop.apiKey() != null && !stop.apiKey().isBlank()) {
        return stop.apiKey();
    }
    // Example: a stop of another provider type that has no key of its own gets null, unless it is
    // the legacy provider. In that case the resolved key, SYSTEM included, is used.
    boolean ownBelongsHere = "openai".equals(stop.provider().getType()) || AiRouter.LEGACY_PROVIDER_ID.equals(stop.provider().getId());
    return (ownBelongsHere && own != null && own.apiKey() != null && !own.apiKey().isBlank())
        ? own.apiKey() : null;
}

/**
 * Input to analyze: the owner (for key lookup) and the video and attachment ids (for gating, spend
 * and lifecycle reports). Also the raw cues, known chapters, the transcript readiness flags and
 * the localized copy used in prompts and fallbacks.
 */
record Request(
    UUID ownerId,
    UUID videoId,
    UUID sourceAttachmentId,
    String channelName,
    List<Cue> cues,
    List<VideoChapter> chapters,
    boolean transcriptReady,
    boolean transcriptRejected,
    MeetingCopy copy) {}

// ---------- Chapters ----------

List<VideoChapter> chaptersFromTranscript(UUID sourceAttachmentId, List<Cue> cues) {
    // Picks up to 12 cue texts as chapter titles, spaced at least one interval apart. The meeting
    // duration is taken as the largest cue end.
    if (cues == null || cues.isEmpty()) return List.of();
    double duration = cues.stream().mapToDouble(Cue::endSec).max().orElse(0.0);
    // Example: an 1800 s meeting gives max(60, 180) = 180 s between chapters. A 300 s meeting gets
    // the 60 s floor.
    double interval = Math.max(60.0, duration / 10.0);
    double nextStart = 0.0;
    List<VideoChapter> chapters = new ArrayList<>();
    Set<String> usedTitles = new LinkedHashSet<>();
    for (Cue cue : cues) {
        if (cue == null) continue;
        // A cue is accepted if it starts no more than 0.5 s before the next slot. nextStart moves
        // only when a chapter is added, so rejected cues never use up a slot.
        if (cue.startSec() + 0.5 < nextStart) continue;
        // Cues without a separate speaker may carry one inline. splitSpeakerText strips it so the
        // title holds speech only.
        String title = cue.hasSpeaker() ? cleanText(cue.text()) : splitSpeakerText(cleanText(cue.text())).text();
        title = cleanText(title);
        // Titles under 18 characters are skipped, as are texts the quality guard flags as
        // transcription artifacts.
        if (title.length() < 18) continue;
        if (TranscriptQualityGuard.isLowQualityArtifactText(title)) continue;
        // Example: a 120-character title becomes its first 93 characters, trimmed, plus "...", so
        // at most 96.
        if (title.length() > 96) {
            title = title.substring(0, 93).trim() + "...";
        }
        // Skip a title whose key was already used by an earlier chapter.
        if (!usedTitles.add(MeetingArtifactsService.chapterTitleKey(title))) continue;

        VideoChapter chapter = new VideoChapter();
        chapter.setId(UUID.randomUUID());
        chapter.setSourceAttachmentId(sourceAttachmentId);
        // Indexes run 0..n-1 in transcript order, because chapters are only ever appended.
        chapter.setIdx(chapters.size());
        chapter.setStartSec(Math.max(0.0, cue.startSec()));
        chapter.setTitle(title);
        chapters.add(chapter);

        nextStart = cue.startSec() + interval;
        if (chapters.size() >= 12) break;
    }
    // The returned list is unmodifiable.
    return List.copyOf(chapters);
}

// ---------- Summary ----------

MeetingAnalysis analyze(Request req) {
    MeetingCopy copy = req.copy();
    // A rejected transcript contributes no entries at all, so no lines reach the model, the
    // fallbacks or the result. Low-quality artifact cues are filtered out here.
    List<TranscriptEntry> rawEntries =
        req.transcriptRejected() ? List.of() : transcriptEntries(req.cues(), false);
    List<String> transcriptLines = transcriptLines(rawEntries);
    // Having no gate means everything is allowed. A refusal is logged under its label, adds the
    // skipped notice to the fallback summary and suppresses fallback key points.
    boolean aiHeavyAllowed =
        heavyAnalysisGate == null || heavyAnalysisGate.allows(req.videoId());
    if (!aiHeavyAllowed && heavyAnalysisGate != null) {
        heavyAnalysisGate.logRefusal("MEETING_SUMMARY_V1", req.videoId());
    }
    // The model is called only when the gate allows, the transcript is ready and not rejected, and
    // there is at least one line. An empty Optional (disabled, no key, busy or failed) becomes
    // null.
    MeetingSummaryAiResult aiResult =
        aiHeavyAllowed && req.transcriptReady() && !req.transcriptRejected() && !transcriptLines.isEmpty()
            ? summarizeMeetingWithAi(
                req.ownerId(),
                req.videoId(),
                req.sourceAttachmentId(),
                req.channelName(),
                transcriptLines,
                req.chapters(),
                copy)
                .orElse(null)
            : null;
    // Corrections are keyed by line index, which equals the entry index because lines are built
    // one per entry. The lines are rebuilt so that the result and the finding drafts both see
    // corrected speech.
    if (aiResult != null && !aiResult.transcriptCorrections().isEmpty()) {
        rawEntries = applyTranscriptCorrections(rawEntries, aiResult.transcriptCorrections());
        transcriptLines = transcriptLines(rawEntries);
    }

    // This local holds the model's action-item texts and fills the action-item slot of the result.
    // The decisions come from resolvedDecisions.
    List<String> decisions = aiResult != null ? aiResult.actionItems() : List.of();
    List<MeetingEvidenceValidator.ValidatedClaim> actionItemClaims =
        aiResult != null ? aiResult.actionItemClaims() : List.of();
    List<String> resolvedDecisions = aiResult != null ? aiResult.decisions() : List.of();
    List<MeetingEvidenceValidator.ValidatedClaim> resolvedDecisionClaims =
        aiResult == null ? List.of() : aiResult.decisionClaims();
    // Fallback key points need a ready, non-rejected transcript and gate approval. The question
    // fallback below runs even when the gate refused.
    List<String> keyPoints =
        aiResult != null && !aiResult.keyPoints().isEmpty()
            ? aiResult.keyPoints()
            : req.transcriptReady() && !req.transcriptRejected() && aiHeavyAllowed
                ? fallbackKeyPoints(req.chapters(), rawEntries, copy)
                : List.of();
    List<String> questions =
        aiResult != null && !aiResult.questions().isEmpty()
            ? aiResult.questions()
            : req.transcriptReady() && !req.transcriptRejected()
                ? extractOpenQuestions(rawEntries)
                : List.of();
    // Summary precedence: the model summary, then the rejected-transcript text, then the chapter
    // or transcript fallbacks. Those fallbacks add the skipped notice when the gate refused.
    String summary =
        aiResult != null && !aiResult.summary().isBlank()
            ? aiResult.summary()
            : req.transcriptRejected()
                ? copy.transcriptRejected()
                : fallbackMeetingSummary(
                    req.chapters(), transcriptLines, copy, !aiHeavyAllowed);
    List<MeetingEditorialSection> editorialSections =
        aiResult != null ? aiResult.editorialSections() : List.of();
    // The final flag is true whenever a model result was used, even one that carried only
    // transcript corrections.
    return new MeetingAnalysis(
        summary,
        keyPoints,
        questions,
        resolvedDecisions,
        resolvedDecisionClaims,
        decisions,
        actionItemClaims,
        editorialSections,
        rawEntries,
        transcriptLines,
        findingDrafts(aiResult, rawEntries),
        aiResult != null);
}

private Optional<MeetingSummaryAiResult> summarizeMeetingWithAi(
    UUID ownerId,
    UUID videoId,
    UUID sourceAttachmentId,
    String channelName,
    List<String> transcriptLines,
    List<VideoChapter> chapters,
    MeetingCopy copy) {
    // A transcript within the budget yields one window and a single pass over the full list. A
    // longer one gets one pass per overlapping window.
    List<int[]> windows = transcriptWindows(transcriptLines, promptTranscriptBudget());
    if (windows.size() <= 1) {
        return runMeetingSummaryPass(ownerId, videoId, sourceAttachmentId, channelName, transcriptLines, chapters, copy);
    }
    log.info(
        "Summarizing long meeting in {} windows. channel={} sourceAttachmentId={} lines={}",
        windows.size(),
        channelName,
        sourceAttachmentId,
        transcriptLines.size());
    List<MeetingSummaryAiResult> partials = new ArrayList<>();
    // Windows run one after another on this thread, and each pass takes the semaphore itself. A
    // failed window is skipped, so the merge can cover only part of the meeting.
    for (int[] window : windows) {
        int startIdx = window[0];
        int endIdx = window[1];
        List<String> slice = transcriptLines.subList(startIdx, endIdx);
        // Evidence and correction indexes come back relative to the slice. They are shifted by the
        // slice start before merging.
        runMeetingSummaryPass(ownerId, videoId, sourceAttachmentId, channelName, slice, chapters, copy)
            .map(part -> shiftEvidenceIndexes(part, startIdx))
            .ifPresent(partials::add);
    }
    // Only when every window failed does the whole call return empty, and analyze then falls back.
    if (partials.isEmpty()) {
        return Optional.empty();
    }
    MeetingSummaryAiResult merged = mergeSummaryPasses(partials);
    // The merged summary is the window summaries joined together. Synthesis rewrites it into one
    // text, or keeps it as it is on failure.
    return Optional.of(synthesizeSummary(ownerId, videoId, channelName, merged, copy));
}

/** Re-bases window-local evidence and transcript-correction indexes onto the FULL
 * transcript, so citations verified per window keep pointing at real lines. */
private static MeetingSummaryAiResult shiftEvidenceIndexes(MeetingSummaryAiResult part, int offset) {
    if (offset == 0) return part;
    java.util.Map<Integer, String> shiftedCorrections = new java.util.LinkedHashMap<>();
    part.transcriptCorrections()
        .forEach((index, value) -> shiftedCorrections.put(index + offset, value));
    return new MeetingSummaryAiResult(
        part.summary(),
        part.decisions(),
        shiftClaims(part.decisionClaims(), offset),
        part.actionItems(),
        shiftClaims(part.actionItemClaims(), offset),
        part.keyPoints(),
        part.questions(),
        shiftClaims(part.keyPointClaims(), offset),
        shiftClaims(part.questionClaims(), offset),
        part.editorialSections(),
        shiftedCorrections);
}

private static List<MeetingEvidenceValidator.ValidatedClaim> shiftClaims(
    List<MeetingEvidenceValidator.ValidatedClaim> claims, int offset) {
    // A null list becomes empty and an empty list is returned as it is. Otherwise every claim is
    // copied with shifted evidence, and its other fields are kept.
    if (claims == null || claims.isEmpty()) return claims == null ? List.of() : claims;
    List<MeetingEvidenceValidator.ValidatedClaim> shifted = new ArrayList<>(claims.size());
    for (MeetingEvidenceValidator.ValidatedClaim claim : claims) {
        List<MeetingEvidenceValidator.Evidence> evidence = new ArrayList<>();
        // Missing evidence becomes an empty list in the copy.
        if (claim.evidence() != null) {
            for (MeetingEvidenceValidator.Evidence item : claim.evidence()) {
                evidence.add(new MeetingEvidenceValidator.Evidence(item.index() + offset, item.quote()));
            }
        }
        shifted.add(
            new MeetingEvidenceValidator.ValidatedClaim(
                claim.text(),
                claim.classification(),
                evidence,
                claim.proposedAssigneeKey(),
                claim.proposedDueDate()));
    }
    return shifted;
}

/** Concatenates per-window results, dropping case-insensitive duplicates. Editorial
 * sections are kept as they are, in window order. */
private static MeetingSummaryAiResult mergeSummaryPasses(List<MeetingSummaryAiResult> passes) {
    // A single pass is returned unchanged, including its own summary text.
    if (passes.size() == 1) return passes.get(0);
    StringBuilder summary = new StringBuilder();
    List<String> decisions = new ArrayList<>();
    List<String> actionItems = new ArrayList<>();
    List<String> keyPoints = new ArrayList<>();
    List<String> questions = new ArrayList<>();
    List<MeetingEvidenceValidator.ValidatedClaim> decisionClaims = new ArrayList<>();
    List<MeetingEvidenceValidator.ValidatedClaim> actionItemClaims = new ArrayList<>();
    List<MeetingEvidenceValidator.ValidatedClaim> keyPointClaims = new ArrayList<>();
    List<MeetingEvidenceValidator.ValidatedClaim> questionClaims = new ArrayList<>();
    List<MeetingEditorialSection> sections = new ArrayList<>();
    java.util.Map<Integer, String> corrections = new java.util.LinkedHashMap<>();
    for (MeetingSummaryAiResult pass : passes) {
        // Blank window summaries are skipped. The rest are trimmed and separated by a blank line.
        if (pass.summary() != null && !pass.summary().isBlank()) {
            if (summary.length() > 0) summary.append("\n\n");
            summary.append(pass.summary().trim());
        }
        addDistinct(decisions, pass.decisions());
        addDistinct(actionItems, pass.actionItems());
        addDistinct(keyPoints, pass.keyPoints());
        addDistinct(questions, pass.questions());
        addDistinctClaims(decisionClaims, pass.decisionClaims());
        addDistinctClaims(actionItemClaims, pass.actionItemClaims());
        addDistinctClaims(keyPointClaims, pass.keyPointClaims());
        addDistinctClaims(questionClaims, pass.questionClaims());
        if (pass.editorialSections() != null) sections.addAll(pass.editorialSections());
        // Overlapping windows can correct the same line. The later window's text replaces the
        // earlier one.
        corrections.putAll(pass.transcriptCorrections());
    }
    return new MeetingSummaryAiResult(
        summary.toString(),
        decisions,
        decisionClaims,
        actionItems,
        actionItemClaims,
        keyPoints,
        questions,
        keyPointClaims,
        questionClaims,
        sections,
        corrections);
}

/**
 * Compares trimmed, lower-cased text against every item already kept, and the first spelling seen
 * wins. Example: "Ship release" followed by " ship RELEASE " keeps only the first. Null and blank
 * candidates are dropped.
 */
private static void addDistinct(List<String> accumulator, List<String> candidates) {
    if (candidates == null) return;
    for (String candidate : candidates) {
        if (candidate == null || candidate.isBlank()) continue;
        String key = candidate.trim().toLowerCase(Locale.ROOT);
        boolean duplicate =
            accumulator.stream()
                .anyMatch(existing -> existing.trim().toLowerCase(Locale.ROOT).equals(key));
        if (!duplicate) accumulator.add(candidate);
    }
}

/**
 * Same rule as addDistinct, keyed on claim text. Of two claims with the same text, only the first
 * one's evidence and classification survive.
 */
private static void addDistinctClaims(
    List<MeetingEvidenceValidator.ValidatedClaim> accumulator,
    List<MeetingEvidenceValidator.ValidatedClaim> candidates) {
    if (candidates == null) return;
    for (MeetingEvidenceValidator.ValidatedClaim candidate : candidates) {
        if (candidate == null || candidate.text() == null || candidate.text().isBlank()) continue;
        String key = candidate.text().trim().toLowerCase(Locale.ROOT);
        boolean duplicate =
            accumulator.stream()
                .anyMatch(existing -> existing.text().trim().toLowerCase(Locale.ROOT).equals(key));
        if (!duplicate) accumulator.add(candidate);
    }
}

/** Asks the model for a short subject line for the meeting.
 * Best-effort: {@code null} (logged on failure) lets the caller fall back to the longest chapter. */
public String subjectFor(UUID ownerId, UUID videoId, String channelName, String summary, MeetingCopy copy) {
    // Needs both a summary and copy. Without a usable bearer it returns null before any request is
    // made.
    if (summary == null || summary.isBlank() || copy == null) return null;
    try {
        String bearer = bearer(ownerId);
        if (bearer == null) return null;
        ObjectNode payload = mapper.createObjectNode();
        payload.put("model", aiModel());
        // Temperature 0 for the most repeatable wording. ModelParams sets it for the current model
        // id.
        ModelParams.temperature(payload, aiModel(), 0.0);
        ArrayNode messages = payload.putArray("messages");
        messages.addObject()
            .put("role", "system")
            .put(
                "content",
                copy.aiSystemPrompt()
                    + " Name the subject of this meeting in the language of the summary. "
                    + "Three to seven words, no quotes, no trailing period, no meeting date, "
                    + "no words like \"meeting\" or \"discussion\" unless they carry meaning. "
                    + "Name what was actually discussed, not the format. "
                    + "Return only JSON: {\"subject\":\"...\"}. "
                    + copy.aiGuardrail());
        messages.addObject().put("role", "user").put("content", "Meeting: " + channelName + "\n\n" + summary);
        // Strict json_schema with one required string property, so a compliant reply is exactly
        // one object with a subject field.
        ObjectNode responseFormat = payload.putObject("response_format");
        responseFormat.put("type", "json_schema");
        ObjectNode jsonSchema = responseFormat.putObject("json_schema");
        jsonSchema.put("name", "meeting_subject");
        jsonSchema.put("strict", true);
        ObjectNode schema = mapper.createObjectNode();
        schema.put("type", "object");
        schema.put("additionalProperties", false);
        schema.putObject("properties").putObject("subject").put("type", "string");
        schema.putArray("required").add("subject");
        jsonSchema.set("schema", schema);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(bearer);
        String responseBody = postToAiWithRetry(videoId, new HttpEntity<>(payload.toString(), headers));
        String contentText = extractChatContent(responseBody);
        if (contentText == null || contentText.isBlank()) return null;
        // Same cleanup chain as the summary pass: drop reasoning blocks, then a markdown fence,
        // then keep the text from the first brace to the last.
        JsonNode result =
            mapper.readTree(extractJsonObject(stripJsonFence(stripThinkingOutput(contentText))));
        String subject = sanitizeAiMeetingText(result.path("subject").asText(""), copy);
        // A CJK answer for Russian, English or Spanish copy, a leak marker or an empty value each
        // give null.
        if (subject.isBlank() || looksLikePromptLeak(subject)) return null;
        // Example: "Budget\n  planning" becomes "Budget planning". A subject longer than 120
        // characters is rejected, not cut.
        subject = subject.replaceAll("\\s+", " ").trim();
        return subject.length() <= 120 ? subject : null;
    } catch (Exception exception) {
        // Any failure, including a parse error or a non-retryable HTTP error, logs only the
        // exception class and returns null.
        log.warn(
            "Meeting subject naming failed; falling back to the longest chapter. errorType={}",
            exception.getClass().getSimpleName());
        return null;
    }
}

/** ONE coherent overview from the joined window summaries. Runs only for multi-window
 * meetings; a failure here keeps the joined summaries rather than losing the summary. */
private MeetingSummaryAiResult synthesizeSummary(
    UUID ownerId,
    UUID videoId,
    String channelName,
    MeetingSummaryAiResult merged,
    MeetingCopy copy) {
    // Nothing to rewrite when every window summary was blank.
    if (merged.summary() == null || merged.summary().isBlank()) return merged;
    try {
        String bearer = bearer(ownerId);
        // Without a key, the joined window summaries are returned as they are.
        if (bearer == null) {
            log.warn(
                "Returning un-synthesized meeting summary: no usable OpenAI key on this node. "
                    + "Configure OPENAI_API_KEY. ownerId={}",
                ownerId);
            return merged;
        }
        ObjectNode payload = mapper.createObjectNode();
        payload.put("model", aiModel());
        // Same low temperature as the summary pass.
        ModelParams.temperature(payload, aiModel(), 0.2);
        ArrayNode messages = payload.putArray("messages");
        messages.addObject()
            .put("role", "system")
            .put(
                "content",
                copy.aiSystemPrompt()
                    + " You are given partial summaries of consecutive parts of one meeting. "
                    + "Merge them into a single executive overview in the same language. "
                    + "Remove repetition, keep every distinct fact, invent nothing. "
                    + "Return only JSON: {\"summary\":\"...\"}. "
                    + copy.aiGuardrail());
        // Only the joined summary text is sent. Claims, sections and corrections are never sent
        // again and are carried over unchanged.
        messages.addObject().put("role", "user").put("content", "Meeting: " + channelName + "\n\n" + merged.summary());
        ObjectNode responseFormat = payload.putObject("response_format");
        responseFormat.put("type", "json_schema");
        ObjectNode jsonSchema = responseFormat.putObject("json_schema");
        jsonSchema.put("name", "meeting_overview");
        jsonSchema.put("strict", true);
        ObjectNode schema = mapper.createObjectNode();
        schema.put("type", "object");
        schema.put("additionalProperties", false);
        schema.putObject("properties").putObject("summary").put("type", "string");
        schema.putArray("required").add("summary");
        jsonSchema.set("schema", schema);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(bearer);
        String responseBody = postToAiWithRetry(videoId, new HttpEntity<>(payload.toString(), headers));
        String contentText = extractChatContent(responseBody);
        if (contentText == null || contentText.isBlank()) return merged;
        JsonNode result =
            mapper.readTree(extractJsonObject(stripJsonFence(stripThinkingOutput(contentText))));
        String overview = sanitizeAiMeetingText(result.path("summary").asText(""), copy);
        // A blank or leaking overview keeps the joined summaries.
        if (overview.isBlank() || looksLikePromptLeak(overview)) return merged;
        return new MeetingSummaryAiResult(
            overview,
            merged.decisions(),
            merged.decisionClaims(),
            merged.actionItems(),
            merged.actionItemClaims(),
            merged.keyPoints(),
            merged.questions(),
            merged.keyPointClaims(),
            merged.questionClaims(),
            merged.editorialSections(),
            merged.transcriptCorrections());
    } catch (Exception exception) {
        log.warn(
            "Meeting summary synthesis failed; keeping joined window summaries. channel={} errorType={}",
            channelName,
            exception.getClass().getSimpleName());
        return merged;
    }
}

private int promptTranscriptBudget() {
    // A floor of 2000 characters, so a tiny setting still leaves room for some transcript.
    return Math.max(2000, meetingSummaryAiMaxTranscriptChars);
}

/** Splits transcript lines into [start, end) windows by prompt budget, with a small
 * overlap so claims near a boundary appear whole in at least one window. */
static List<int[]> transcriptWindows(List<String> lines, int budgetChars) {
    List<int[]> result = new ArrayList<>();
    if (lines == null || lines.isEmpty()) return result;
    // The budget floor is 500 characters. Each line is charged its length plus a fixed 12
    // characters.
    int budget = Math.max(500, budgetChars);
    int overlapLines = 3;
    int start = 0;
    while (start < lines.size()) {
        int used = 0;
        int end = start;
        while (end < lines.size()) {
            int lineLen = lines.get(end).length() + 12;
            // A window always takes its first line, even when that line exceeds the budget, so no
            // window is empty and the loop always advances.
            if (end > start && used + lineLen > budget) break;
            used += lineLen;
            end++;
        }
        result.add(new int[] {start, end});
        if (end >= lines.size()) break;
        // The next window starts 3 lines before the previous end, and always at least one line
        // later. Example: 88-character lines cost 100 each, so a 500 budget gives windows [0,5),
        // [2,7), [4,9) and so on.
        start = Math.max(start + 1, end - overlapLines);
    }
    return result;
}

/** One prompt+parse pass over a single transcript window (the whole transcript when it fits). */
private Optional<MeetingSummaryAiResult> runMeetingSummaryPass(
    UUID ownerId,
    UUID videoId,
    UUID sourceAttachmentId,
    String channelName,
    List<String> transcriptLines,
    List<VideoChapter> chapters,
    MeetingCopy copy) {
    // Disabled feature, no owner, or missing config or key resolver: return empty without logging
    // and without touching lifecycle status.
    if (!meetingSummaryAiEnabled || ownerId == null || config == null || openAiKeyResolver == null) {
        return Optional.empty();
    }
    // Without a key the result would look like a silent meeting, so the skip is logged loudly.
    String bearer = bearer(ownerId);
    if (bearer == null) {
        log.warn(
            "Skipping AI meeting summary: no usable OpenAI key on this node — findings and the story will "
                + "be empty, which looks exactly like a silent meeting. Configure OPENAI_API_KEY. "
                + "channel={} sourceAttachmentId={} ownerId={}",
            channelName,
            sourceAttachmentId,
            ownerId);
        return Optional.empty();
    }

    boolean acquired = false;
    try {
        // Waits at most the configured time. tryAcquire can throw InterruptedException, which is
        // handled below.
        acquired =
            meetingSummaryAiSemaphore.tryAcquire(
                Math.max(0, meetingSummaryAiAcquireTimeoutMs), TimeUnit.MILLISECONDS);
        if (!acquired) {
            // A busy permit is reported as waiting with reason AI_CONCURRENCY. Nothing in this
            // method retries it later.
            markMeetingSummaryWaiting(videoId, sourceAttachmentId, "AI_CONCURRENCY");
            log.warn(
                "Queued AI meeting summary because another summary request is already running. "
                    + "channel={} sourceAttachmentId={}",
                channelName,
                sourceAttachmentId);
            return Optional.empty();
        }
        // The status becomes running only once the permit is held.
        markMeetingSummaryRunning(videoId, sourceAttachmentId);

        ObjectNode payload = mapper.createObjectNode();
        payload.put("model", aiModel());
        ModelParams.temperature(payload, aiModel(), 0.2);
        ArrayNode messages = payload.putArray("messages");
        messages
            .addObject()
            .put("role", "system")
            .put("content", meetingSummarySystemPrompt(copy, transcriptLines));
        messages
            .addObject()
            .put("role", "user")
            .put("content", buildAiSummaryPrompt(channelName, transcriptLines, chapters, copy));
        ObjectNode responseFormat = payload.putObject("response_format");
        responseFormat.put("type", "json_schema");
        ObjectNode jsonSchema = responseFormat.putObject("json_schema");
        jsonSchema.put("name", "meeting_summary");
        jsonSchema.put("strict", true);
        // The same shape is also spelled out as text in the system prompt.
        jsonSchema.set("schema", meetingSummarySchemaJson());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(bearer);

        String responseBody = postToAiWithRetry(videoId, new HttpEntity<>(payload.toString(), headers));
        String contentText = extractChatContent(responseBody);
        // An empty reply is turned into an exception so it takes the same retry-marking path as a
        // transport failure.
        if (contentText == null || contentText.isBlank()) {
            throw new IllegalStateException("AI meeting summary response is empty");
        }
        JsonNode result =
            mapper.readTree(
                extractJsonObject(stripJsonFence(stripThinkingOutput(contentText))));

        String summary = sanitizeAiMeetingText(result.path("summary").asText(""), copy);
        // A summary that echoes the prompt is blanked rather than failing the pass. Other fields
        // can still carry the result.
        if (looksLikePromptLeak(summary)) {
            summary = "";
        }
        // Decisions and action items must cite transcript lines to survive validation. Key points
        // and questions below may come without citations.
        MeetingEvidenceValidator.Result validated =
            MeetingEvidenceValidator.validate(
                result.path("decisions"), result.path("actionItems"), transcriptLines);
        // Every list is capped at 12 items of at most 300 characters after sanitizing.
        List<String> decisions = sanitizeValidatedClaims(validated.decisions(), 12, 300, copy);
        List<MeetingEvidenceValidator.ValidatedClaim> keyPointClaims =
            sanitizeClaims(
                MeetingEvidenceValidator.validateOptionallyCited(
                    result.path("keyPoints"), transcriptLines),
                12,
                300,
                copy);
        List<MeetingEvidenceValidator.ValidatedClaim> questionClaims =
            sanitizeClaims(
                MeetingEvidenceValidator.validateOptionallyCited(
                    result.path("questions"), transcriptLines),
                12,
                300,
                copy);
        List<String> actionItems = sanitizeValidatedClaims(validated.actionItems(), 12, 300, copy);
        List<MeetingEvidenceValidator.ValidatedClaim> actionItemClaims =
            sanitizeClaims(validated.actionItemClaims(), 12, 300, copy);
        List<MeetingEvidenceValidator.ValidatedClaim> decisionClaims =
            sanitizeClaims(validated.decisionClaims(), 12, 300, copy);
        // Key points and questions that restate a kept decision or action item are dropped. Their
        // text lists are then derived from the remaining claims, so texts and claims stay in step.
        keyPointClaims = withoutRestatements(keyPointClaims, decisions, actionItems);
        questionClaims = withoutRestatements(questionClaims, decisions, actionItems);
        List<String> keyPoints =
            keyPointClaims.stream().map(MeetingEvidenceValidator.ValidatedClaim::text).toList();
        List<String> questions =
            questionClaims.stream().map(MeetingEvidenceValidator.ValidatedClaim::text).toList();
        // Only the count and the issues are logged. Rejected claims are simply absent from the
        // result.
        if (!validated.issues().isEmpty()) {
            log.warn(
                "Rejected unsupported AI meeting claims. channel={} sourceAttachmentId={} "
                    + "rejectedClaims={} validationIssues={}",
                channelName,
                sourceAttachmentId,
                validated.issues().size(),
                validated.issues());
        }
        List<MeetingEditorialSection> editorialSections =
            readEditorialSections(result.path("editorialSections"), copy);
        // Correction indexes are checked against this pass's line count, so they are local to the
        // window until shifted.
        Map<Integer, String> transcriptCorrections =
            readTranscriptCorrections(result.path("transcriptCorrections"), transcriptLines.size(), copy);
        // A reply with nothing usable counts as a failure, so the artifact is marked for retry.
        if (summary.isBlank()
            && keyPoints.isEmpty()
            && decisions.isEmpty()
            && questions.isEmpty()
            && actionItems.isEmpty()
            && editorialSections.isEmpty()
            && transcriptCorrections.isEmpty()) {
            throw new IllegalStateException("AI meeting summary payload has no usable fields");
        }

        return Optional.of(
            new MeetingSummaryAiResult(
                summary,
                decisions,
                decisionClaims,
                actionItems,
                actionItemClaims,
                keyPoints,
                questions,
                keyPointClaims,
                questionClaims,
                editorialSections,
                transcriptCorrections));
    } catch (InterruptedException exception) {
        // Restores the interrupt flag. The pass is then marked for retry like any other failure.
        Thread.currentThread().interrupt();
        markMeetingSummaryRetry(videoId, sourceAttachmentId, exception);
        return Optional.empty();
    } catch (Exception exception) {
        // Any failure, including the final error from the retried post, is marked for retry in one
        // minute. It yields empty, so analyze falls back.
        markMeetingSummaryRetry(videoId, sourceAttachmentId, exception);
        log.warn("Failed to generate AI meeting summary for channel={}", channelName, exception);
        return Optional.empty();
    } finally {
        // The permit is released only if this call acquired it, so a timed-out wait never returns
        // a permit it does not hold.
        if (acquired) {
            meetingSummaryAiSemaphore.release();
        }
    }
}

/**
 * All three status reporters are no-ops without the lifecycle service or either id. All of them
 * report under the MEETING_SUMMARY name.
 */
private void markMeetingSummaryWaiting(UUID videoId, UUID sourceAttachmentId, String dependencyReason) {
    if (artifactLifecycleService == null || videoId == null || sourceAttachmentId == null) return;
    artifactLifecycleService.waiting(videoId, sourceAttachmentId, "MEETING_SUMMARY", dependencyReason);
}

private void markMeetingSummaryRunning(UUID videoId, UUID sourceAttachmentId) {
    if (artifactLifecycleService == null || videoId == null || sourceAttachmentId == null) return;
    artifactLifecycleService.running(videoId, sourceAttachmentId, "MEETING_SUMMARY");
}

private void markMeetingSummaryRetry(UUID videoId, UUID sourceAttachmentId, Throwable failure) {
    if (artifactLifecycleService == null || videoId == null || sourceAttachmentId == null) return;
    artifactLifecycleService.retry(
        videoId,
        sourceAttachmentId,
        "MEETING_SUMMARY",
        failure,
        Duration.ofMinutes(1));
}

/**
 * Built per call: the language instruction follows the lines being summarized, so each window can
 * get its own instruction. The textual schema matches meetingSummarySchemaJson and asks for empty
 * strings where no value is stated, since every field there is required.
 */
static String meetingSummarySystemPrompt(MeetingCopy copy, List<String> transcriptLines) {
    return copy.aiSystemPrompt()
        + " "
        + MeetingTranscriptLanguage.instruction(MeetingTranscriptLanguage.detect(transcriptLines))
        + "Return only JSON without markdown, prose, commentary, reasoning, chain-of-thought, or "
        + "<think> blocks. "
        + "Schema: {\"summary\":\"...\",\"keyPoints\":[{\"text\":\"...\",\"evidence\":[{\"index\":0,\"quote\":\"exact source quote\"}]}],"
        + "\"decisions\":[{\"text\":\"...\",\"status\":\"CONFIRMED\",\"evidence\":[{\"index\":0,\"quote\":\"exact source quote\"}]}],"
        + "\"questions\":[{\"text\":\"...\",\"evidence\":[{\"index\":0,\"quote\":\"exact source quote\"}]}],"
        + "\"actionItems\":[{\"text\":\"...\",\"commitmentType\":\"EXPLICIT_COMMITMENT\",\"proposedAssignee\":\"owner's name as spoken, or an empty string\",\"proposedDueDate\":\"YYYY-MM-DD, or an empty string\",\"evidence\":[{\"index\":0,\"quote\":\"exact source quote\"}]}],"
        + "\"editorialSections\":[{\"title\":\"...\",\"body\":\"...\",\"bullets\":[\"...\"]}],"
        + "\"transcriptCorrections\":[{\"index\":0,\"text\":\"...\"}]}. "
        + "The summary is an executive overview, not a transcript retelling. Create 3-8 "
        + "editorialSections with content-specific titles. Cover the central issue, proposed "
        + "operating process or product scenario, rollout plan, readiness gaps, risks, and timeline "
        + "only when supported by the text. Clearly distinguish discussion, proposal, and final "
        + "decision. Do not repeat the same fact across sections. Every decision and action "
        + "item must cite at least one exact quote and its transcript line index. Use status "
        + "CONFIRMED only for an explicit final decision. A commitment is EXPLICIT_COMMITMENT "
        + "whether the speaker promises their own work or work is handed to somebody by name. "
        + "List every "
        + "distinct piece of work separately: one action item per owner and per deliverable, "
        + "never merged into one line, even when several were named in the same sentence or the "
        + "sentence continues onto the next transcript line. In Russian a task is commonly "
        + "handed over with the owner's name in the genitive after \"у\" (\"у Андрея "
        + "задача...\", \"у Дениса сделать...\"); the person named that way is the owner, "
        + "and the work itself may be stated several words or one transcript line later. "
        + "Put the owner's name into proposedAssignee exactly as the transcript says it, "
        + "in the nominative case, and leave it empty when the transcript names nobody. "
        + "Never guess an owner, and never fall back to the organiser or the speaker. Put a "
        + "deadline into proposedDueDate as YYYY-MM-DD only when the transcript states one, "
        + "and leave it empty otherwise — never infer a date from the meeting's own date. "
        + "Omit candidates the transcript does not support. For "
        + "transcriptCorrections, return only lines that need correction. Correct punctuation, "
        + "casing, obvious ASR repetition and verbal noise. Keep the original language and "
        + "meaning; never translate, invent facts, or alter speaker names and timestamps. "
        + "The text field is speech only. "
        + copy.aiGuardrail();
}

private String buildAiSummaryPrompt(
    String channelName, List<String> transcriptLines, List<VideoChapter> chapters, MeetingCopy copy) {
    // Prompt order: channel label and name, fixed instructions, an optional chapter list with
    // timestamps, then the numbered transcript.
    StringBuilder prompt = new StringBuilder();
    prompt.append(copy.channelLabel()).append(": ").append(channelName).append("\n\n");
    prompt
        .append(
            "Prepare a factual editorial meeting brief followed by the source transcript. "
                + "Use the transcript as evidence: identify the main subject and why it matters; "
                + "describe concrete workflows, product scenarios, implementation stages, constraints, "
                + "risks, readiness gaps, and dates only when they are actually stated. Use "
                + "editorialSections for the narrative structure, then extract key points, confirmed "
                + "decisions, open questions, and action items. "
                + "Ignore greetings, microphone checks, repeated ASR fragments, and verbal noise "
                + "unless they reveal a real technical problem. Never turn a proposal into a decision "
                + "or invent owners, deadlines, participants, quantities, or facts. "
                + "If speaker names are present as 'Name: text', preserve them only where attribution "
                + "is supported. Write clear professional prose in the transcript language.")
        .append("\n\n");
    if (chapters != null && !chapters.isEmpty()) {
        prompt.append(copy.chaptersSection()).append(":\n");
        for (VideoChapter chapter : chapters) {
            prompt
                .append("- [")
                .append(formatHumanTimestamp(chapter.getStartSec()))
                .append("] ")
                .append(cleanText(chapter.getTitle()))
                .append("\n");
        }
        prompt.append("\n");
    }
    prompt.append(copy.transcriptSection()).append(":\n");
    // The limit applies to the whole prompt built so far, not only the transcript, so the header
    // and chapters reduce the room left for lines.
    int maxChars = Math.max(2000, meetingSummaryAiMaxTranscriptChars);
    appendBalancedTranscriptWindow(prompt, transcriptLines, maxChars, copy.transcriptTruncated());
    return prompt.toString();
}

private static void appendBalancedTranscriptWindow(
    StringBuilder prompt, List<String> transcriptLines, int maxChars, String omissionLabel) {
    // Nothing is appended when the header already fills the budget.
    if (transcriptLines == null || transcriptLines.isEmpty() || prompt.length() >= maxChars) {
        return;
    }

    List<String> formattedLines = new ArrayList<>(transcriptLines.size());
    int totalChars = 0;
    for (int i = 0; i < transcriptLines.size(); i++) {
        // Each line is prefixed with its index in transcriptLines. Those are the indexes the model
        // cites and the validator checks.
        String line = "[" + i + "] " + transcriptLines.get(i) + "\n";
        formattedLines.add(line);
        totalChars += line.length();
    }

    int available = maxChars - prompt.length();
    // If everything fits, every line is appended and no omission marker is added.
    if (totalChars <= available) {
        formattedLines.forEach(prompt::append);
        return;
    }

    String separator = "\n[" + omissionLabel + "]\n";
    int budget = Math.max(0, available - separator.length());
    // Example: with 1000 characters available and a 30-character separator, 970 remain, split 485
    // for the head and 485 for the tail.
    int headBudget = budget / 2;
    int tailBudget = budget - headBudget;
    List<String> head = new ArrayList<>();
    List<String> tail = new ArrayList<>();
    int usedHead = 0;
    int headEnd = 0;
    while (headEnd < formattedLines.size()) {
        String line = formattedLines.get(headEnd);
        if (usedHead + line.length() > headBudget) break;
        head.add(line);
        usedHead += line.length();
        headEnd++;
    }

    int usedTail = 0;
    // Fills backwards from the last line and never reaches a line already in the head. Lines are
    // inserted at the front to keep their order.
    for (int i = formattedLines.size() - 1; i >= headEnd; i--) {
        String line = formattedLines.get(i);
        if (usedTail + line.length() > tailBudget) break;
        tail.add(0, line);
        usedTail += line.length();
    }

    // The omission marker is written even when neither side could fit a single line.
    head.forEach(prompt::append);
    prompt.append(separator);
    tail.forEach(prompt::append);
}

private List<MeetingEditorialSection> readEditorialSections(JsonNode sectionsNode, MeetingCopy copy) {
    // Non-array input yields no sections, and at most 8 sections are kept.
    if (sectionsNode == null || !sectionsNode.isArray()) return List.of();
    List<MeetingEditorialSection> sections = new ArrayList<>();
    for (JsonNode node : sectionsNode) {
        String title = sanitizeAiMeetingText(node.path("title").asText(""), copy);
        String body = sanitizeAiMeetingText(node.path("body").asText(""), copy);
        List<String> bullets = readStringArray(node.path("bullets"), 8, 500, copy);
        // A section needs a title and either body text or at least one bullet. Bullets are capped
        // at 8, of 500 characters each.
        if (title.isBlank() || (body.isBlank() && bullets.isEmpty())) continue;
        // Example: a 150-character title becomes 117 characters plus "...". Bodies over 2000
        // characters are cut to 1997 plus "...".
        if (title.length() > 120) title = title.substring(0, 117).trim() + "...";
        if (body.length() > 2000) body = body.substring(0, 1997).trim() + "...";
        sections.add(new MeetingEditorialSection(title, body, bullets));
        if (sections.size() >= 8) break;
    }
    return sections;
}

private Map<Integer, String> readTranscriptCorrections(JsonNode node, int transcriptSize, MeetingCopy copy) {
    if (node == null || !node.isArray() || transcriptSize <= 0) return Map.of();
    Map<Integer, String> corrections = new java.util.LinkedHashMap<>();
    for (JsonNode item : node) {
        // A missing or non-numeric index reads as -1 and is ignored, just like an index past the
        // last line.
        int index = item.path("index").asInt(-1);
        if (index < 0 || index >= transcriptSize) continue;
        String text = sanitizeAiMeetingText(item.path("text").asText(""), copy);
        if (text.isBlank()) continue;
        // Unlike the other caps, long corrections are cut at 1000 characters with no ellipsis. A
        // repeated index keeps the last text.
        if (text.length() > 1000) text = text.substring(0, 1000).trim();
        corrections.put(index, text);
    }
    return corrections;
}

private List<TranscriptEntry> applyTranscriptCorrections(
    List<TranscriptEntry> entries, Map<Integer, String> corrections) {
    // With no corrections the input list itself is returned. Otherwise a new list of the same size
    // is built.
    if (entries == null || entries.isEmpty() || corrections == null || corrections.isEmpty()) {
        return entries == null ? List.of() : entries;
    }
    List<TranscriptEntry> corrected = new ArrayList<>(entries.size());
    for (int i = 0; i < entries.size(); i++) {
        TranscriptEntry entry = entries.get(i);
        // Only the speech changes. Start, end and speaker stay as transcribed, so a correction can
        // neither move nor reassign a line.
        String correctedSpeech = corrections.getOrDefault(i, entry.speech());
        corrected.add(
            new TranscriptEntry(
                entry.startSec(), entry.endSec(), entry.speaker(), correctedSpeech));
    }
    return corrected;
}

private String fallbackMeetingSummary(
    List<VideoChapter> chapters,
    List<String> transcriptLines,
    MeetingCopy copy,
    boolean aiHeavyRefused) {
    // On gate refusal: the skipped notice, followed by the chapter outline when one exists.
    if (aiHeavyRefused) {
        String outline = chapterOutline(chapters, copy);
        return outline == null ? copy.summarySkipped() : copy.summarySkipped() + " " + outline;
    }
    String outline = chapterOutline(chapters, copy);
    // Otherwise chapters take precedence over the transcript. With neither chapters nor lines, the
    // summary says it is pending.
    if (outline != null) {
        return outline;
    }
    if (transcriptLines == null || transcriptLines.isEmpty()) {
        return copy.summaryPending();
    }
    return copy.summaryFromTranscriptFallback();
}

private String chapterOutline(List<VideoChapter> chapters, MeetingCopy copy) {
    if (chapters == null || chapters.isEmpty()) {
        return null;
    }
    // Up to four non-blank titles joined by "; ". Example: titles A and B give the prefix plus "A;
    // B.". If every title is blank, the result is null.
    List<String> topTitles = new ArrayList<>();
    for (VideoChapter chapter : chapters) {
        String title = cleanText(chapter.getTitle());
        if (!title.isBlank()) {
            topTitles.add(title);
        }
        if (topTitles.size() >= 4) {
            break;
        }
    }
    return topTitles.isEmpty()
        ? null
        : copy.summaryFromChaptersPrefix() + String.join("; ", topTitles) + ".";
}

// ---------- Parsing / guardrails ----------

private String extractChatContent(String body) throws IOException {
    if (body == null || body.isBlank()) return null;
    JsonNode root = mapper.readTree(body);
    // JSON pointer to the first choice's message content. A missing path yields null.
    return root.at("/choices/0/message/content").asText(null);
}

private List<String> readStringArray(JsonNode node, int maxItems, int maxLen, MeetingCopy copy) {
    if (node == null || !node.isArray()) return List.of();
    // Items are sanitized before the blank check and the cap, so dropped items do not count toward
    // maxItems. Example: with maxLen 500, a 600-character bullet becomes 497 characters plus
    // "...".
    List<String> result = new ArrayList<>();
    for (JsonNode child : node) {
        String value = sanitizeAiMeetingText(child.asText(""), copy);
        if (value.isBlank()) continue;
        if (value.length() > maxLen) {
            value = value.substring(0, Math.max(0, maxLen - 3)).trim() + "...";
        }
        result.add(value);
        if (result.size() >= maxItems) break;
    }
    return result;
}

private List<String> sanitizeValidatedClaims(List<String> values, int maxItems, int maxLen, MeetingCopy copy) {
    // Same cut-and-cap rule as readStringArray, applied to the plain decision and action-item
    // texts the validator approved.
    if (values == null || values.isEmpty()) return List.of();
    List<String> result = new ArrayList<>();
    for (String item : values) {
        String value = sanitizeAiMeetingText(item, copy);
        if (value.isBlank()) continue;
        if (value.length() > maxLen) {
            value = value.substring(0, Math.max(0, maxLen - 3)).trim() + "...";
        }
        result.add(value);
        if (result.size() >= maxItems) break;
    }
    return result;
}

private static List<MeetingEvidenceValidator.ValidatedClaim> withoutRestatements(
    List<MeetingEvidenceValidator.ValidatedClaim> claims,
    List<String> decisions,
    List<String> actionItems) {
    // Each kept claim joins the comparison list, so a later claim that restates an earlier kept
    // one is dropped too. Null and blank claims disappear.
    if (claims == null || claims.isEmpty()) return List.of();
    List<String> existing = new ArrayList<>();
    if (decisions != null) existing.addAll(decisions);
    if (actionItems != null) existing.addAll(actionItems);
    List<MeetingEvidenceValidator.ValidatedClaim> distinct = new ArrayList<>();
    for (MeetingEvidenceValidator.ValidatedClaim claim : claims) {
        if (claim == null || claim.text() == null || claim.text().isBlank()) continue;
        boolean repeated =
            existing.stream()
                .anyMatch(
                    prior ->
                        MeetingTextSimilarity.isRestatement(
                            claim.text(), prior, RESTATEMENT_OVERLAP));
        if (repeated) continue;
        distinct.add(claim);
        existing.add(claim.text());
    }
    return List.copyOf(distinct);
}

private List<MeetingEvidenceValidator.ValidatedClaim> sanitizeClaims(
    List<MeetingEvidenceValidator.ValidatedClaim> values, int maxItems, int maxLen, MeetingCopy copy) {
    // Rebuilds each claim with its cleaned, shortened text. Classification, evidence, assignee key
    // and due date are kept, and the list returned is unmodifiable.
    if (values == null || values.isEmpty()) return List.of();
    List<MeetingEvidenceValidator.ValidatedClaim> result = new ArrayList<>();
    for (MeetingEvidenceValidator.ValidatedClaim item : values) {
        String value = sanitizeAiMeetingText(item.text(), copy);
        if (value.isBlank()) continue;
        if (value.length() > maxLen) {
            value = value.substring(0, Math.max(0, maxLen - 3)).trim() + "...";
        }
        result.add(
            new MeetingEvidenceValidator.ValidatedClaim(
                value,
                item.classification(),
                item.evidence(),
                item.proposedAssigneeKey(),
                item.proposedDueDate()));
        if (result.size() >= maxItems) break;
    }
    return List.copyOf(result);
}

private String sanitizeAiMeetingText(String value, MeetingCopy copy) {
    // Reasoning blocks are removed before whitespace cleanup, then the leak and script checks run.
    // Any failure yields an empty string, which callers treat as absent.
    String clean = cleanText(stripThinkingOutput(value));
    if (clean.isBlank()) return "";
    if (looksLikePromptLeak(clean)) return "";
    // For Russian, English and Spanish copy, text in a CJK script is treated as a wrong-language
    // answer and dropped.
    if (copy != null
        && ("ru".equals(copy.lang()) || "en".equals(copy.lang()) || "es".equals(copy.lang()))
        && containsCjkScript(clean)) {
        return "";
    }
    return clean;
}

private boolean looksLikePromptLeak(String value) {
    if (value == null || value.isBlank()) return false;
    // Case-insensitive substring check for reasoning markers and fixed instruction-like phrases in
    // Russian, English and Spanish. A single hit rejects the whole text.
    String clean = value.toLowerCase(Locale.ROOT);
    return clean.contains("<think")
        || clean.contains("</think>")
        || clean.contains("chain-of-thought")
        || clean.contains("reasoning:")
        || clean.contains("транскрипт рабочей встречи")
        || clean.contains("turn a work meeting transcript")
        || clean.contains("convierte la transcripción de una reunión");
}

private String stripJsonFence(String value) {
    String clean = value == null ? "" : value.trim();
    // Only a value that starts with a fence is changed. An opening fence with an optional json tag
    // and a closing fence at the very end are removed.
    if (clean.startsWith("```")) {
        clean = clean.replaceFirst("^```(?:json)?\\s*", "");
        clean = clean.replaceFirst("\\s*```$", "");
    }
    return clean.trim();
}

private String stripThinkingOutput(String value) {
    // Null or blank gives an empty string, so the parse chain never sees null.
    if (value == null || value.isBlank()) return "";
    return THINK_BLOCK_PATTERN.matcher(value).replaceAll("").trim();
}

private String extractJsonObject(String value) {
    String clean = value == null ? "" : value.trim();
    // Keeps everything from the first opening brace to the last closing brace, dropping prose
    // around the object. Without such a pair, the text is returned for the parser to reject.
    int start = clean.indexOf('{');
    int end = clean.lastIndexOf('}');
    if (start >= 0 && end > start) {
        return clean.substring(start, end + 1).trim();
    }
    return clean;
}

private boolean containsCjkScript(String value) {
    return value != null && CJK_SCRIPT_PATTERN.matcher(value).find();
}

private List<TranscriptEntry> transcriptEntries(List<Cue> cues, boolean allowLowQualityForAdmin) {
    // allowLowQualityForAdmin is false at the only call shown, so artifact text is dropped. A cue
    // with its own speaker keeps it; otherwise a speaker prefix is split off the text.
    if (cues == null || cues.isEmpty()) return List.of();
    List<TranscriptEntry> result = new ArrayList<>();
    for (Cue cue : cues) {
        String text = cleanText(cue.text());
        if (text.isBlank()) continue;
        if (!allowLowQualityForAdmin && TranscriptQualityGuard.isLowQualityArtifactText(text)) continue;
        SpeakerText parsed =
            cue.hasSpeaker() ? new SpeakerText(cleanSpeakerName(cue.speaker()), text) : splitSpeakerText(text);
        result.add(
            new TranscriptEntry(
                Math.max(0.0, cue.startSec()),
                Math.max(cue.startSec(), cue.endSec()),
                parsed.speaker(),
                parsed.text()));
    }
    return result;
}

/**
 * One line per entry, in order, so line i and entry i always describe the same cue.
 */
private List<String> transcriptLines(List<TranscriptEntry> entries) {
    List<String> result = new ArrayList<>();
    if (entries == null) return result;
    for (TranscriptEntry entry : entries) {
        result.add(entry.line());
    }
    return result;
}

private List<String> fallbackKeyPoints(
    List<VideoChapter> chapters, List<TranscriptEntry> entries, MeetingCopy copy) {
    // Reaching six chapter titles ends the method early. With fewer, transcript lines of at least
    // 24 characters are added until the list holds five; for example, two chapters plus three
    // transcript lines.
    List<String> result = new ArrayList<>();
    if (chapters != null) {
        for (VideoChapter chapter : chapters) {
            String title = cleanText(chapter.getTitle());
            if (!title.isBlank()) {
                result.add("[" + formatHumanTimestamp(chapter.getStartSec()) + "] " + title);
            }
            if (result.size() >= 6) return result;
        }
    }
    if (entries != null) {
        for (TranscriptEntry entry : entries) {
            String text = cleanText(entry.speech());
            if (text.length() < 24) continue;
            // Example: a 300-character line becomes 217 characters plus "...".
            if (text.length() > 220) {
                text = text.substring(0, 217).trim() + "...";
            }
            result.add(
                !entry.hasSpeaker()
                    ? "[" + formatHumanTimestamp(entry.startSec()) + "] " + text
                    : "[" + formatHumanTimestamp(entry.startSec()) + "] " + entry.speaker() + ": " + text);
            if (result.size() >= 5) break;
        }
    }
    return result;
}

private List<String> extractOpenQuestions(List<TranscriptEntry> entries) {
    // Any entry containing a question mark counts, up to eight. Each is tagged with its start
    // time, and with its speaker when known.
    List<String> result = new ArrayList<>();
    if (entries == null) return result;
    for (TranscriptEntry entry : entries) {
        String text = cleanText(entry.speech());
        if (text.isBlank() || !text.contains("?")) continue;
        if (text.length() > 240) {
            text = text.substring(0, 237).trim() + "...";
        }
        result.add(
            !entry.hasSpeaker()
                ? text + " (" + formatHumanTimestamp(entry.startSec()) + ")"
                : entry.speaker() + ": " + text + " (" + formatHumanTimestamp(entry.startSec()) + ")");
        if (result.size() >= 8) break;
    }
    return result;
}

private static List<MeetingFindingService.FindingDraft> findingDrafts(
    MeetingSummaryAiResult result, List<TranscriptEntry> entries) {
    // Drafts are made only from a model result. Decisions use their citations; key points and
    // questions use citations when present and otherwise a located anchor. Null drafts are
    // removed.
    if (result == null) return List.of();
    List<MeetingFindingService.FindingDraft> drafts = new ArrayList<>();
    for (MeetingEvidenceValidator.ValidatedClaim claim : result.decisionClaims()) {
        drafts.add(claimDraft("DECISION", claim, entries));
    }
    for (MeetingEvidenceValidator.ValidatedClaim claim : result.keyPointClaims()) {
        drafts.add(citedOrAnchoredDraft("KEY_STATEMENT", claim, entries));
    }
    for (MeetingEvidenceValidator.ValidatedClaim claim : result.questionClaims()) {
        drafts.add(citedOrAnchoredDraft("OPEN_QUESTION", claim, entries));
    }
    // Action items are not turned into findings.
    return drafts.stream().filter(Objects::nonNull).toList();
}

private static MeetingFindingService.FindingDraft citedOrAnchoredDraft(
    String kind, MeetingEvidenceValidator.ValidatedClaim claim, List<TranscriptEntry> entries) {
    if (claim == null || claim.text() == null || claim.text().isBlank()) return null;
    // Prefer the validator-verified citation; otherwise locate the statement in the transcript.
    if (claim.evidence() != null && !claim.evidence().isEmpty()) {
        return claimDraft(kind, claim, entries);
    }
    return anchoredDraft(kind, claim.text(), entries);
}

private static MeetingFindingService.FindingDraft anchoredDraft(
    String kind, String text, List<TranscriptEntry> entries) {
    if (text == null || text.isBlank()) return null;
    // The parallel lists keep text, start, end and speaker of the same entry at the same index.
    // Times are rounded to milliseconds; for example, 12.3456 s becomes 12346 ms.
    List<String> lines = new ArrayList<>();
    List<Long> startsMs = new ArrayList<>();
    List<Long> endsMs = new ArrayList<>();
    List<String> speakers = new ArrayList<>();
    for (TranscriptEntry entry : entries == null ? List.<TranscriptEntry>of() : entries) {
        if (entry == null) continue;
        lines.add(entry.speech());
        startsMs.add(Math.round(entry.startSec() * 1000.0));
        endsMs.add(Math.round(entry.endSec() * 1000.0));
        speakers.add(entry.speaker());
    }
    MeetingStatementAnchor.Anchor anchor =
        MeetingStatementAnchor.find(text, lines, startsMs, endsMs, speakers);
    // When the statement cannot be located, the draft keeps only kind and text, with no timing,
    // speaker, confidence or evidence.
    if (anchor == null) {
        return new MeetingFindingService.FindingDraft(kind, null, text, null, null, null, null, List.of());
    }
    return new MeetingFindingService.FindingDraft(
        kind,
        null,
        text,
        anchor.speakerKey(),
        anchor.startMs(),
        anchor.endMs(),
        anchor.confidence(),
        List.of(
            new MeetingFindingService.EvidenceDraft(
                anchor.quote(), anchor.startMs(), anchor.endMs())));
}

private static MeetingFindingService.FindingDraft claimDraft(
    String kind, MeetingEvidenceValidator.ValidatedClaim claim, List<TranscriptEntry> entries) {
    if (claim == null || claim.text() == null || claim.text().isBlank()) {
        return null;
    }
    // The span runs from the earliest start to the latest end of the cited entries. The speaker
    // comes from the first cited entry that has one. Example: citations at 10–12 s and 40–45 s
    // give 10000–45000 ms.
    List<MeetingFindingService.EvidenceDraft> evidence = new ArrayList<>();
    Long startMs = null;
    Long endMs = null;
    String speakerKey = null;
    for (MeetingEvidenceValidator.Evidence item :
        claim.evidence() == null ? List.<MeetingEvidenceValidator.Evidence>of() : claim.evidence()) {
        TranscriptEntry entry = entryAt(entries, item.index());
        // An index outside the entries still yields evidence with its quote, but without times,
        // and does not widen the span.
        Long evidenceStart = entry == null ? null : Math.round(entry.startSec() * 1000.0);
        Long evidenceEnd = entry == null ? null : Math.round(entry.endSec() * 1000.0);
        evidence.add(new MeetingFindingService.EvidenceDraft(item.quote(), evidenceStart, evidenceEnd));
        if (entry != null) {
            startMs = startMs == null ? evidenceStart : Math.min(startMs, evidenceStart);
            endMs = endMs == null ? evidenceEnd : Math.max(endMs, evidenceEnd);
            if (speakerKey == null && entry.hasSpeaker()) speakerKey = entry.speaker();
        }
    }
    return new MeetingFindingService.FindingDraft(
        kind, claim.classification(), claim.text(), speakerKey, startMs, endMs, null, evidence);
}

private static TranscriptEntry entryAt(List<TranscriptEntry> entries, int index) {
    return entries == null || index < 0 || index >= entries.size() ? null : entries.get(index);
}

/**
 * Strict schema: every object forbids extra properties and lists all its properties as required,
 * so values that are not stated travel as empty strings or empty arrays. A fresh ObjectMapper per
 * call keeps the method static.
 */
static ObjectNode meetingSummarySchemaJson() {
    ObjectMapper m = new ObjectMapper();
    ObjectNode root = m.createObjectNode();
    root.put("type", "object");
    root.put("additionalProperties", false);
    ObjectNode props = root.putObject("properties");
    props.putObject("summary").put("type", "string");
    ObjectNode keyPoints = props.putObject("keyPoints");
    citedStatementArray(keyPoints, m);
    ObjectNode questions = props.putObject("questions");
    citedStatementArray(questions, m);
    ObjectNode decisions = props.putObject("decisions");
    decisions.put("type", "array");
    ObjectNode decisionItem = decisions.putObject("items");
    decisionItem.put("type", "object");
    decisionItem.put("additionalProperties", false);
    ObjectNode decisionProps = decisionItem.putObject("properties");
    decisionProps.putObject("text").put("type", "string");
    decisionProps.putObject("status").put("type", "string");
    evidenceArray(decisionProps.putObject("evidence"), m);
    decisionItem.putArray("required").add("text").add("status").add("evidence");
    ObjectNode actionItems = props.putObject("actionItems");
    actionItems.put("type", "array");
    ObjectNode actionItem = actionItems.putObject("items");
    actionItem.put("type", "object");
    actionItem.put("additionalProperties", false);
    ObjectNode actionProps = actionItem.putObject("properties");
    actionProps.putObject("text").put("type", "string");
    actionProps.putObject("commitmentType").put("type", "string");
    actionProps.putObject("proposedAssignee").put("type", "string");
    actionProps.putObject("proposedDueDate").put("type", "string");
    evidenceArray(actionProps.putObject("evidence"), m);
    actionItem.putArray("required").add("text").add("commitmentType").add("proposedAssignee")
        .add("proposedDueDate").add("evidence");
    ObjectNode editorialSections = props.putObject("editorialSections");
    editorialSections.put("type", "array");
    ObjectNode editorialSection = editorialSections.putObject("items");
    editorialSection.put("type", "object");
    editorialSection.put("additionalProperties", false);
    ObjectNode sectionProps = editorialSection.putObject("properties");
    sectionProps.putObject("title").put("type", "string");
    sectionProps.putObject("body").put("type", "string");
    stringArray(sectionProps.putObject("bullets"));
    editorialSection.putArray("required").add("title").add("body").add("bullets");
    ObjectNode corrections = props.putObject("transcriptCorrections");
    corrections.put("type", "array");
    ObjectNode correction = corrections.putObject("items");
    correction.put("type", "object");
    correction.put("additionalProperties", false);
    ObjectNode correctionProps = correction.putObject("properties");
    correctionProps.putObject("index").put("type", "integer");
    correctionProps.putObject("text").put("type", "string");
    correction.putArray("required").add("index").add("text");
    root.putArray("required")
        .add("summary")
        .add("keyPoints")
        .add("decisions")
        .add("questions")
        .add("actionItems")
        .add("editorialSections")
        .add("transcriptCorrections");
    return root;
}

/**
 * Shared shape for key points and questions: a text plus an evidence array.
 */
private static void citedStatementArray(ObjectNode array, ObjectMapper m) {
    array.put("type", "array");
    ObjectNode item = array.putObject("items");
    item.put("type", "object");
    item.put("additionalProperties", false);
    ObjectNode props = item.putObject("properties");
    props.putObject("text").put("type", "string");
    evidenceArray(props.putObject("evidence"), m);
    item.putArray("required").add("text").add("evidence");
}

/**
 * Intermediate model result for one pass or for a merged set of passes. The plain string lists and
 * the claim lists are built separately and can differ in length. transcriptCorrections maps a line
 * index to replacement speech.
 */
private record MeetingSummaryAiResult(
    String summary,
    List<String> decisions,
    List<MeetingEvidenceValidator.ValidatedClaim> decisionClaims,
    List<String> actionItems,
    List<MeetingEvidenceValidator.ValidatedClaim> actionItemClaims,
    List<String> keyPoints,
    List<String> questions,
    List<MeetingEvidenceValidator.ValidatedClaim> keyPointClaims,
    List<MeetingEvidenceValidator.ValidatedClaim> questionClaims,
    List<MeetingEditorialSection> editorialSections,
    Map<Integer, String> transcriptCorrections) {}

private static void stringArray(ObjectNode array) {
    array.put("type", "array");
    array.putObject("items").put("type", "string");
}

/**
 * Each evidence item is a line index plus the quote the model says appears on that line.
 */
private static void evidenceArray(ObjectNode array, ObjectMapper m) {
    array.put("type", "array");
    ObjectNode item = array.putObject("items");
    item.put("type", "object");
    item.put("additionalProperties", false);
    ObjectNode props = item.putObject("properties");
    props.putObject("index").put("type", "integer");
    props.putObject("quote").put("type", "string");
    item.putArray("required").add("index").add("quote");
}
}
