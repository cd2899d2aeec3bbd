/*
 * Decides cheaply whether a recorded conversation deserves expensive deep analysis, and stores
 * that decision per recording. review loads one transcript revision's segments and computes local
 * signals: speech time, distinct speakers, segment count and a quality flag. When those signals
 * fall short it skips the model; otherwise it sends a size-capped transcript with a strict JSON
 * schema in a single chat-completion call. Each of the three outcomes (SKIPPED, FAILED, READY)
 * goes through save into the MeetingTriage row keyed by videoId, so a later review overwrites an
 * earlier one. reviewRecording first finds the active revision of a source attachment and then
 * hands off to review.
 */
package com.eldanix.service.meetinganalysis.triage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.ai.MeetingAiTarget;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.OpenAiKeyResolver;
import com.eldanix.ai.registry.ResponseFormatDialect;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.triage.MeetingTriage;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.repository.triage.MeetingTriageRepository;
import com.eldanix.service.meetinganalysis.ai.MeetingAiSpend;
import com.eldanix.service.meetinganalysis.heavy.MeetingHeavyAnalysisGate;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Spring creates this bean only when the desktop profile is not active.
 */
@Profile("!desktop")
@Service
public class MeetingTriageService {

    private static final Logger log = LoggerFactory.getLogger(MeetingTriageService.class);
/**
 * Optional dependency that may stay null; it is passed unchanged to MeetingAiSpend.chat, which
 * wraps the HTTP call.
 */
@Autowired(required = false)
    private MeetingAiSpend meetingAiSpend;

    private final MeetingTriageRepository     triageRepository;
    private final TranscriptSegmentRepository segmentRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final ExternalConfig              config;
    private final OpenAiKeyResolver           openAiKeyResolver;
    /**
     * Optional and possibly null; MeetingAiTarget.of receives it together with config and the key
     * resolver when resolving where to send the request.
     */
    @Autowired(required = false)
    private MeetingAiTarget meetingAiTarget;
    /**
     * review treats a null gate as permission to proceed.
     */
    private final MeetingHeavyAnalysisGate    heavyAnalysisGate;
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Shared by request building, response parsing and signalsJson.
     */
    private final ObjectMapper mapper       = new ObjectMapper();

    /** Conversations shorter than this never reach the model. */
    @Value("${meeting.triage.minSpeechSeconds:300}")
    private int minSpeechSeconds;

    /** A "debate" with one speaker is not a debate. */
    @Value("${meeting.triage.minSpeakers:2}")
    private int minSpeakers;

    /**
     * rendered checks this after appending each line, so the text sent can exceed it by up to one
     * line: at 59,990 chars, a 50-char line brings it to 60,040 and then the loop stops.
     */
    @Value("${meeting.triage.maxTranscriptChars:60000}")
    private int maxTranscriptChars;

    /** Below this the recording is not marked as worth deep analysis. */
    @Value("${meeting.triage.worthScore:35}")
    private int worthScore;

    public MeetingTriageService(MeetingTriageRepository triageRepository,
                                TranscriptSegmentRepository segmentRepository,
                                TranscriptRevisionRepository revisionRepository,
                                ExternalConfig config,
                                OpenAiKeyResolver openAiKeyResolver,
                                MeetingHeavyAnalysisGate heavyAnalysisGate) {
        this.triageRepository = triageRepository;
        this.segmentRepository = segmentRepository;
        this.revisionRepository = revisionRepository;
        this.config = config;
        this.openAiKeyResolver = openAiKeyResolver;
        this.heavyAnalysisGate = heavyAnalysisGate;
    }

    public Optional<MeetingTriage> triageOf(UUID videoId) {
        // A null id short-circuits to empty instead of reaching the repository.
        return videoId == null ? Optional.empty() : triageRepository.findById(videoId);
    }

    /** Resolves the active revision before triaging the reviewed recording. */
    public Optional<MeetingTriage> reviewRecording(UUID videoId,
                                                   UUID sourceAttachmentId,
                                                   UUID ownerId) {
        // Returns empty when an id is missing or the revision repository is absent. Otherwise it
        // picks the highest-numbered active revision for the attachment, and returns empty when
        // none exists.
        if (videoId == null || sourceAttachmentId == null || revisionRepository == null) return Optional.empty();
        return revisionRepository.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(sourceAttachmentId)
                .flatMap(revision -> review(videoId, revision.getId(), ownerId));
    }

    // ── The decision ─────────────────────────────────────────────────────

    /**
     * Recompute the triage for a recording from the given transcript revision.
     */
    public Optional<MeetingTriage> review(UUID videoId, UUID revisionId, UUID ownerId) {
        if (videoId == null || revisionId == null) return Optional.empty();
        // The gate is checked before any transcript is read. A refusal is logged and nothing is
        // saved, so any existing triage row stays untouched.
        if (heavyAnalysisGate != null && !heavyAnalysisGate.allowsCheapStage(videoId)) {
            heavyAnalysisGate.logRefusal("MEETING_TRIAGE", videoId);
            return Optional.empty();
        }

        List<TranscriptSegment> segments =
                segmentRepository.findByRevisionIdOrderByOrdinalAsc(revisionId);

        Signals signals = signalsOf(segments);

        // With the defaults of 300 s and 2 speakers, 290 s of speech with 3 speakers is saved as
        // SKIPPED without any model call.
        if (!signals.worthAModel(minSpeechSeconds, minSpeakers)) {
            return Optional.of(save(videoId, "SKIPPED", signals, null, null));
        }

        Optional<JsonNode> answer = askTheModel(segments, ownerId, videoId);
        if (answer.isEmpty()) {
            // save leaves score, summary and reasons unchanged on this path, so a row that was
            // READY keeps its earlier answer under the FAILED status.
            MeetingTriage failed = save(videoId, "FAILED", signals, null, "MODEL_UNAVAILABLE");
            return Optional.of(failed);
        }
        return Optional.of(save(videoId, "READY", signals, answer.get(), null));
    }

    /**
     * Free local signals from the transcript — no model call.
     */
    Signals signalsOf(List<TranscriptSegment> segments) {
        // An empty transcript counts as quality-flagged, so worthAModel rejects it and reason
        // reports the quality message.
        if (segments == null || segments.isEmpty()) {
            return new Signals(0, 0, 0, true);
        }
        long speechMs = 0;
        Set<String> speakers = new LinkedHashSet<>();
        boolean flagged = false;
        for (TranscriptSegment s : segments) {
            // Spans are summed, not merged, so overlapping segments both count: 0–1000 ms and
            // 500–1500 ms give 2000 ms. Zero or negative spans are ignored.
            long span = s.getEndMs() - s.getStartMs();
            if (span > 0) speechMs += span;
            // Null or blank keys are not counted as speakers, and repeated keys collapse into one
            // entry in the set.
            if (s.getSpeakerKey() != null && !s.getSpeakerKey().isBlank()) {
                speakers.add(s.getSpeakerKey());
            }
            // Any non-blank quality flag marks the whole transcript as flagged.
            if (s.getQualityFlags() != null && !s.getQualityFlags().isBlank()) flagged = true;
        }
        // Integer division truncates, so 299,999 ms becomes 299 s, just under the default 300.
        return new Signals((int) (speechMs / 1000), speakers.size(), segments.size(), flagged);
    }

    public record Signals(int speechSeconds, int speakers, int segments, boolean qualityFlagged) {

        boolean worthAModel(int minSpeechSeconds, int minSpeakers) {
            // A broken transcript is not worth money either.
            if (qualityFlagged) return false;
            return speechSeconds >= minSpeechSeconds && speakers >= minSpeakers;
        }

        /**
         * The checks run in the same order as worthAModel and the first failing one wins. The
         * empty string is returned only when every check passes, which save never reaches because
         * such signals go to the model.
         */
        String reason(int minSpeechSeconds, int minSpeakers) {
            if (qualityFlagged) {
                return "Расшифровка не прошла контроль качества — разбирать нечего.";
            }
            if (speechSeconds < minSpeechSeconds) {
                // Minutes are truncated too: 290 s is reported as 4 minutes.
                return "Говорили всего " + speechSeconds / 60 + " мин — для разбора слишком мало.";
            }
            if (speakers < minSpeakers) {
                return "Говорил один человек — это не переговоры.";
            }
            return "";
        }
    }

    // ── The one model call ───────────────────────────────────────────────

    private Optional<JsonNode> askTheModel(List<TranscriptSegment> segments,
                                           UUID ownerId, UUID videoId) {
        // A missing config or resolver yields empty, which review stores as FAILED with
        // MODEL_UNAVAILABLE.
        if (config == null || openAiKeyResolver == null) return Optional.empty();
        // The target is resolved for each owner; if no target resolves, the call counts as
        // unavailable as well.
        MeetingAiTarget.Target target = MeetingAiTarget
                .of(meetingAiTarget, config, openAiKeyResolver, ownerId).orElse(null);
        if (target == null) return Optional.empty();

        try {
            ObjectNode req = mapper.createObjectNode();
            req.put("model", target.model());
            // The request asks for temperature 0.0 through ModelParams.temperature, which also
            // receives the model name.
            ModelParams.temperature(req, target.model(), 0.0);

            ArrayNode messages = req.putArray("messages");
            messages.addObject().put("role", "system").put("content", systemPrompt());
            messages.addObject().put("role", "user")
                    .put("content", "РАСШИФРОВКА:\n" + rendered(segments));

            ObjectNode responseFormat = req.putObject("response_format");
            responseFormat.put("type", "json_schema");
            ObjectNode jsonSchema = responseFormat.putObject("json_schema");
            jsonSchema.put("name", "meeting_triage");
            jsonSchema.put("strict", true);
            jsonSchema.set("schema", schema());
            // This runs after response_format is fully built and before serialization, so the
            // dialect adaptation sees the final request for the target URL.
            ResponseFormatDialect.adapt(req, target.url());

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(target.apiKey());
            // The body is serialized to a string, and the POST runs inside MeetingAiSpend.chat,
            // tagged with videoId and the model name.
            String response = MeetingAiSpend.chat(meetingAiSpend, videoId, target.model(), () -> restTemplate.postForObject(target.url(), new HttpEntity<>(req.toString(), headers), String.class));

            // path never throws on absent nodes, and asText(null) gives null when there is no
            // content, which leads to empty. The content string is then parsed as JSON itself, and
            // a parse failure lands in the catch below.
            String content = mapper.readTree(response)
                    .path("choices").path(0).path("message").path("content").asText(null);
            if (content == null || content.isBlank()) return Optional.empty();
            return Optional.of(mapper.readTree(content));
        } catch (Exception e) {
            // Logged without the transcript or the exception message.
            log.warn("Не смог просмотреть встречу дешёвой ступенью. videoId={} причина={}",
                    videoId, e.getClass().getSimpleName());
            // Every failure inside the try, including HTTP errors and malformed JSON, ends up as
            // empty.
            return Optional.empty();
        }
    }

    /**
     * The prompt asks for the same four fields the schema requires, and it tells the model to lean
     * toward a higher score when in doubt.
     */
    private String systemPrompt() {
        return """
            Ты просматриваешь расшифровку рабочего разговора, чтобы решить, стоит ли тратить деньги на
            его подробный разбор. Отвечай по-русски.

            Верни:
            1. summary — 3–5 предложений: о чём говорили. Коротко. Это не пересказ по ролям.
            2. tasks — обещания и поручения, ЕСЛИ они прозвучали: кто, что, к какому сроку. Не выдумывай
               и не превращай общие намерения в задачи. Пустой список — нормальный ответ.
            3. score — 0..100: насколько густо в разговоре РЕШЕНИЙ, ОБЯЗАТЕЛЬСТВ, СРОКОВ и СПОРОВ по
               существу. Обмен статусами и обсуждение без выводов — низкий балл, даже если говорили
               долго и увлечённо.
            4. reasons — одно-два предложения, почему такой балл. Пиши о том, что было или чего не было
               в разговоре, а не о своих действиях.

            Если сомневаешься — ставь балл выше: пропустить содержательный разговор дороже, чем
            предложить разобрать пустой.
            """;
    }

    /**
     * All four top-level keys are required, and extra keys are forbidden both at the top level and
     * in each task. Score is an integer from 0 to 100, and every task must carry what, who and due
     * as strings.
     */
    private ObjectNode schema() {
        ObjectNode schema = mapper.createObjectNode();
        schema.put("type", "object");
        schema.put("additionalProperties", false);
        ArrayNode required = schema.putArray("required");
        required.add("summary").add("tasks").add("score").add("reasons");

        ObjectNode props = schema.putObject("properties");
        props.putObject("summary").put("type", "string");
        props.putObject("reasons").put("type", "string");
        ObjectNode score = props.putObject("score");
        score.put("type", "integer"); score.put("minimum", 0); score.put("maximum", 100);

        ObjectNode tasks = props.putObject("tasks");
        tasks.put("type", "array");
        ObjectNode item = tasks.putObject("items");
        item.put("type", "object");
        item.put("additionalProperties", false);
        item.putArray("required").add("what").add("who").add("due");
        ObjectNode itemProps = item.putObject("properties");
        itemProps.putObject("what").put("type", "string");
        itemProps.putObject("who").put("type", "string");
        itemProps.putObject("due").put("type", "string");
        return schema;
    }

    /**
     * Normalized text is preferred over raw text, and speaker name over speaker key, with "?" when
     * both are missing. Blank segments are skipped, and each kept segment becomes a line of the
     * form "who: text".
     */
    private String rendered(List<TranscriptSegment> segments) {
        StringBuilder sb = new StringBuilder();
        for (TranscriptSegment s : segments) {
            String text = s.getNormalizedText() != null ? s.getNormalizedText() : s.getRawText();
            if (text == null || text.isBlank()) continue;
            String who = s.getSpeakerName() != null ? s.getSpeakerName() : s.getSpeakerKey();
            sb.append(who == null ? "?" : who).append(": ").append(text.trim()).append('\n');
            if (sb.length() >= maxTranscriptChars) break; // caps the transcript size sent to the model
        }
        return sb.toString();
    }

    private MeetingTriage save(UUID videoId, String status, Signals signals,
                               JsonNode answer, String failureReason) {
        // Works as an upsert: an existing row for the video is reused and its createdAt is kept,
        // while updatedAt changes on every save.
        MeetingTriage triage = triageRepository.findById(videoId).orElseGet(MeetingTriage::new);
        Date now = new Date();
        triage.setVideoId(videoId);
        triage.setStatus(status);
        triage.setFailureReason(failureReason);
        triage.setSignalsJson(signalsJson(signals));
        if (triage.getCreatedAt() == null) triage.setCreatedAt(now);
        triage.setUpdatedAt(now);

        if (answer != null) {
            // A missing score reads as 0. With the default threshold of 35, a score of 35 marks
            // the recording worth deep analysis and 34 does not.
            int score = answer.path("score").asInt(0);
            triage.setScore(score);
            triage.setWorthDeepAnalysis(score >= worthScore);
            triage.setSummary(answer.path("summary").asText(null));
            triage.setReasons(answer.path("reasons").asText(null));
            // Tasks are stored as raw JSON text, exactly as the model returned the array.
            triage.setTasksJson(answer.path("tasks").toString());
            triage.setModel(config == null ? null : config.getModelFor("meeting"));
        } else if ("SKIPPED".equals(status)) {
            triage.setWorthDeepAnalysis(false);
            triage.setScore(0);
            triage.setReasons(signals.reason(minSpeechSeconds, minSpeakers));
            triage.setSummary(null);
            triage.setTasksJson(null);
            triage.setModel(null);
        } // FAILED from model: reasons stays from whatever was decided before.
        return triageRepository.save(triage);
    }

    /**
     * Every save stores all four signals, FAILED included, so the row always shows what the
     * decision was based on.
     */
    private String signalsJson(Signals s) {
        ObjectNode node = mapper.createObjectNode();
        node.put("speechSeconds", s.speechSeconds());
        node.put("speakers", s.speakers());
        node.put("segments", s.segments());
        node.put("qualityFlagged", s.qualityFlagged());
        return node.toString();
    }
}
