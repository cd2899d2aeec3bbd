/*
 * Finds the names of people and organisations spoken in one meeting's transcript and returns each
 * with its line, timing, speaker and an optional sentiment mark, writing nothing back.
 * readWithoutStoring drives the path: wordsFor loads the active transcript revision into parallel
 * per-line lists, askForNames sends the numbered lines to a chat endpoint under a strict JSON
 * schema, accept keeps only entries whose words occur in the cited line, and judge passes those to
 * the sentiment service. The line index built by wordsFor is the key every later step uses to join
 * back to the transcript. A disabled flag, a missing transcript or a failed name call ends in an
 * empty list, and a missing sentiment answer leaves mentions without sentiment.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.ai.MeetingAiTarget;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.OpenAiKeyResolver;
import com.eldanix.ai.registry.ResponseFormatDialect;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.service.meetinganalysis.ai.MeetingAiSpend;
import com.eldanix.util.NullTolerantList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Reads the names a meeting said, without resolving or storing them.
 *
 * <p>The model is held to what was actually said. It may not complete a name,
 * correct one, translate one, or merge two entries into one. If two lines name the
 * same person, the result lists them twice.
 */
@Service
public class MeetingRawMentionService {

    private static final Logger log = LoggerFactory.getLogger(MeetingRawMentionService.class);

    /**
     * Optional bean, so it may be null; it is passed as is to MeetingAiSpend.chat, which wraps the
     * model call.
     */
    @Autowired(required = false)
    private MeetingAiSpend meetingAiSpend;

    /** Version tag of the prompt below. */
    static final String RAW_MENTION_PROMPT_VERSION = "raw-mention-v1";

    /** Most entries accepted from one model answer. */
    static final int MAX_MENTIONS = 120;

    /** Shortest folded name that is accepted. */
    private static final int MIN_SURFACE_LENGTH = 2;

    /**
     * The only two kinds accept ever emits; they are also the enum of the schema's kind field.
     */
    private static final String KIND_PERSON = "PERSON";
    private static final String KIND_ORGANIZATION = "ORGANIZATION";

    private final VideoAssetRepository videoAssetRepository;
    private final TranscriptRevisionRepository revisionRepository;
    private final TranscriptSegmentRepository segmentRepository;
    private final MeetingMentionSentimentService sentimentService;
    private final ExternalConfig config;
    private final OpenAiKeyResolver openAiKeyResolver;

    /**
     * Optional bean, may be null; MeetingAiTarget.of receives it with config, the key resolver and
     * the owner id to pick model, url and key.
     */
    @Autowired(required = false)
    private MeetingAiTarget meetingAiTarget;

    /**
     * Created per service instance rather than injected; the mapper builds the request and the
     * schema and parses both layers of the reply.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Defaults to true; when false, readWithoutStoring returns an empty list before any repository
     * or model call.
     */
    @Value("${network.compute.raw-mentions.enabled:true}")
    private boolean enabled;

    /**
     * Character budget for the rendered transcript sent to the model; Words.rendered splits it in
     * half between the opening and the end when the transcript is longer.
     */
    @Value("${network.compute.raw-mentions.maxTranscriptChars:60000}")
    private int maxTranscriptChars;

    public MeetingRawMentionService(VideoAssetRepository videoAssetRepository,
                                    TranscriptRevisionRepository revisionRepository,
                                    TranscriptSegmentRepository segmentRepository,
                                    MeetingMentionSentimentService sentimentService,
                                    ExternalConfig config,
                                    OpenAiKeyResolver openAiKeyResolver) {
        this.videoAssetRepository = videoAssetRepository;
        this.revisionRepository = revisionRepository;
        this.segmentRepository = segmentRepository;
        this.sentimentService = sentimentService;
        this.config = config;
        this.openAiKeyResolver = openAiKeyResolver;
    }

    /**
     * One name a meeting said, located in the transcript.
     *
     * <p>Carries no resolved identity.
     */
    public record RawMention(int segmentIndex, UUID segmentId, String surfaceForm, String kind, long startMs, long endMs,
                             String speakerKey, String quote, String sentiment, Double sentimentStrength,
                             String sentimentSummary, String sentimentQuote) {}

    /**
     * Reads the names a meeting said and writes none of them anywhere.
     *
     * <p>It returns every entry the model produced for that meeting, including one
     * duplicated across lines. It does not judge which of them matter.
     */
    @Transactional(readOnly = true)
    public List<RawMention> readWithoutStoring(UUID videoId, UUID billedTo) {
        // Disabled or no id: nothing is read and no model call is made.
        if (!enabled || videoId == null) {
            return List.of();
        }
        // An empty transcript is treated like a missing one, so no model call is spent on it.
        Words words = wordsFor(videoId).orElse(null);
        if (words == null || words.lines().isEmpty()) {
            return List.of();
        }
        // billedTo is the owner id used to resolve the model target and key for both the name call
        // and the sentiment call.
        JsonNode named = askForNames(words, billedTo).orElse(null);
        if (named == null) {
            return List.of();
        }
        // accept returns entries sorted by line index; their positions in this list become the
        // refs judge works with.
        List<Spotted> spotted = accept(named, words);
        if (spotted.isEmpty()) {
            return List.of();
        }
        // Keys are positions in spotted, not line numbers; a mention the judge did not mark has no
        // key and gets null sentiment fields.
        Map<Integer, MentionSentimentReader.Mark> marks = judge(spotted, words, billedTo);

        List<RawMention> out = new ArrayList<>(spotted.size());
        // spot.lineIndex() was bounds-checked in accept against words.lines(), and wordsFor fills
        // all of Words' lists in step, so each get below reads the same segment.
        for (int ref = 0; ref < spotted.size(); ref++) {
            Spotted spot = spotted.get(ref);
            MentionSentimentReader.Mark mark = marks.get(ref);
            // quote is the segment's own text from texts, without the timestamp and speaker prefix
            // the model saw in lines.
            out.add(new RawMention(spot.lineIndex(),
                    words.segmentIds().get(spot.lineIndex()),
                    spot.surfaceForm(), spot.kind(),
                    words.startsMs().get(spot.lineIndex()),
                    words.endsMs().get(spot.lineIndex()),
                    words.speakerKeys().get(spot.lineIndex()),
                    words.texts().get(spot.lineIndex()),
                    mark == null ? null : mark.sentiment(),
                    mark == null ? null : mark.strength(),
                    mark == null ? null : mark.summary(),
                    mark == null ? null : mark.quote()));
        }
        // Logs counts only, no names or quotes; coloured can be lower than names when the judge
        // marked only some of them.
        log.info("Read the names a borrowed meeting said, without resolving or storing any of them. "
                + "videoId={} names={} coloured={}", videoId, out.size(), marks.size());
        // Unmodifiable copy; record fields may be null, but no list element is.
        return List.copyOf(out);
    }

    /** A spot the transcript confirms, with what it said. */
    record Spotted(int lineIndex, String surfaceForm, String kind) {}

    /**
     * Throws out what the model quoted words for and did not say.
     *
     * <p>An entry is kept only if its line is real, its words are a substring of
     * that line after folding, and it is not the same one reported twice. At most
     * {@link #MAX_MENTIONS} entries are kept.
     */
    static List<Spotted> accept(JsonNode named, Words words) {
        // Jackson's path yields a missing node rather than null when mentions is absent, so that
        // case also ends here.
        if (named == null || !named.isArray()) {
            return List.of();
        }
        // Each line is folded once up front so both sides of the contains check below go through
        // the same folding.
        List<String> folded = new ArrayList<>(words.lines().size());
        for (String line : words.lines()) {
            folded.add(MentionSentimentReader.fold(line));
        }

        // Keys are index plus folded words, so two entries that differ only in what fold erases
        // count as the same mention.
        Set<String> seen = new LinkedHashSet<>();
        List<Spotted> out = new ArrayList<>();
        for (JsonNode item : named) {
            // Once the cap is reached the rest of the array is skipped, so the kept entries are
            // the first MAX_MENTIONS valid ones in model order, before sorting.
            if (item == null || !item.isObject() || out.size() >= MAX_MENTIONS) {
                continue;
            }
            // A missing index becomes -1 and is rejected along with out-of-range ones.
            int index = item.path("index").asInt(-1);
            if (index < 0 || index >= words.lines().size()) {
                continue;
            }
            // The model's spelling is kept unfolded as the surface form; only the match uses the
            // folded copy.
            String said = item.path("said").asText("").trim();
            String needle = MentionSentimentReader.fold(said);
            if (needle.length() < MIN_SURFACE_LENGTH || !folded.get(index).contains(needle)) {
                continue;
            }
            // Two entries for the same words in the same line are one mention said
            // twice by the model. Two occurrences in different lines are not.
            if (!seen.add(index + "|" + needle)) {
                continue;
            }
            // Locale.ROOT keeps the upper-casing independent of the server locale.
            String kind = item.path("kind").asText("").trim().toUpperCase(Locale.ROOT);
            // Anything that is not an organisation counts as a person.
            if (!KIND_ORGANIZATION.equals(kind)) {
                kind = KIND_PERSON;
            }
            out.add(new Spotted(index, said, kind));
        }
        // List.sort is stable, so entries within one line keep the order the model gave them.
        out.sort((left, right) -> Integer.compare(left.lineIndex(), right.lineIndex()));
        return List.copyOf(out);
    }

    /**
     * Colours the names the transcript confirmed, without storing the colouring.
     *
     * <p>A judge failure loses colour and not names.
     */
    private Map<Integer, MentionSentimentReader.Mark> judge(List<Spotted> spotted, Words words, UUID billedTo) {
        // refs are positions in the accepted list, which is what comes back. Using
        // the line number here points two mentions in one line at the same answer.
        List<MentionSentimentReader.Spot> spots = new ArrayList<>(spotted.size());
        for (int ref = 0; ref < spotted.size(); ref++) {
            Spotted spot = spotted.get(ref);
            spots.add(new MentionSentimentReader.Spot(ref, spot.lineIndex(), spot.surfaceForm(), null));
        }
        // The sentiment service gets the full list of lines, not the possibly truncated rendering
        // askForNames sent.
        MentionSentimentReader.Result result = sentimentService
                .readSpotsWithoutStoring(words.lines(), spots, billedTo).orElse(null);
        // An empty map makes marks.get return null for every ref in readWithoutStoring.
        if (result == null) {
            return Map.of();
        }
        Map<Integer, MentionSentimentReader.Mark> marks = new LinkedHashMap<>();
        for (MentionSentimentReader.Mark mark : result.accepted()) {
            // If the judge returns two marks for one ref, the first one wins.
            marks.putIfAbsent(mark.ref(), mark);
        }
        return marks;
    }

    /** Asks the model for the names. Empty when no target could be resolved or the call failed. */
    private Optional<JsonNode> askForNames(Words words, UUID ownerId) {
        // With either dependency null the call is skipped and no names come back.
        if (config == null || openAiKeyResolver == null) {
            return Optional.empty();
        }
        MeetingAiTarget.Target target = MeetingAiTarget.of(
                meetingAiTarget, config, openAiKeyResolver, ownerId).orElse(null);
        if (target == null) {
            return Optional.empty();
        }
        try {
            ObjectNode req = mapper.createObjectNode();
            req.put("model", target.model());
            ModelParams.temperature(req, target.model(), 0.0);
            ArrayNode messages = req.putArray("messages");
            messages.addObject().put("role", "system").put("content", systemPrompt());
            // The user message is the numbered rendering, which may have its middle cut out; lines
            // in the cut cannot be cited and so yield no mentions.
            messages.addObject().put("role", "user")
                    .put("content", "TRANSCRIPT:\n" + words.rendered(maxTranscriptChars));

            // Asks for a strict json_schema answer: an object with a mentions array of index, said
            // and kind items. ResponseFormatDialect.adapt then gets the fully built request and
            // the target url.
            ObjectNode responseFormat = req.putObject("response_format");
            responseFormat.put("type", "json_schema");
            ObjectNode jsonSchema = responseFormat.putObject("json_schema");
            jsonSchema.put("name", "raw_mentions");
            jsonSchema.put("strict", true);
            jsonSchema.set("schema", schemaJson());
            ResponseFormatDialect.adapt(req, target.url());

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(target.apiKey());

            // The HTTP post runs as a supplier inside MeetingAiSpend.chat, together with the video
            // id and the model name.
            String response = MeetingAiSpend.chat(meetingAiSpend,
                    words.videoId(), target.model(),
                    () -> restTemplate.postForObject(target.url(), new HttpEntity<>(req.toString(), headers), String.class));
            if (response == null || response.isBlank()) {
                return Optional.empty();
            }
            // The reply is parsed twice: once as the chat envelope to reach
            // choices[0].message.content, then that content string as the model's own JSON.
            String content = mapper.readTree(response).path("choices").path(0)
                    .path("message").path("content").asText("");
            if (content.isBlank()) {
                return Optional.empty();
            }
            // Content without mentions yields a missing node, which accept treats as no entries;
            // malformed JSON throws and is caught below.
            return Optional.of(mapper.readTree(content).path("mentions"));
        } catch (Exception e) {
            // Only the exception's class name is logged, not its message.
            log.warn("Could not read the names this meeting said. videoId={} errorType={}",
                    words.videoId(), e.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /**
     * The trailing backslashes in the text block join source lines, so each rule paragraph ends in
     * a newline only where a line has none. The prompt states the rules accept enforces: exact
     * words, one entry per occurrence, the line number as printed in [n], and kind PERSON or
     * ORGANIZATION.
     */
    static String systemPrompt() {
        return """
                You are reading one meeting transcript. List every place where a person \
                or an organisation is named. Report what was SAID, exactly as it \
                appears in the line, including its casing, its grammatical form and its \
                mistakes.
                Do NOT normalise, translate, expand, correct or complete a name. \
                «Саня» is «Саня», not «Александр». «Дениса» is «Дениса», not «Денис». \
                If a surname was not said, do not add one. If two lines name the same \
                person differently, report each line as it stands.
                Do NOT merge, deduplicate or count. One entry per place a name occurs. \
                The same name said five times is five entries with five different line \
                numbers.
                Do not report pronouns, job titles without a name, or generic words \
                like «команда», «клиент», «заказчик», «подрядчик». Report a company \
                or a product only when it is named: «Сбер», «Авито», «Notion». Do not \
                report the name of the meeting or of the transcript.
                Transcript lines are numbered [0], [1], ... For every entry give the \
                number of the line the name occurs in, and the words as that line \
                spells them. An entry whose words are not in the line you cite will be \
                discarded.
                kind is PERSON for a human being and ORGANIZATION for a company, team, \
                product or institution. When you cannot tell, answer PERSON.
                Return only JSON, with no markdown, commentary, reasoning or <think> \
                blocks.\
                """;
    }

    /**
     * Builds the schema sent in strict mode: additionalProperties false and every property
     * required at both levels, with kind limited to the two values accept maps to.
     */
    private ObjectNode schemaJson() {
        ObjectNode schema = mapper.createObjectNode();
        schema.put("type", "object");
        schema.put("additionalProperties", false);
        ObjectNode properties = schema.putObject("properties");
        ObjectNode mentions = properties.putObject("mentions");
        mentions.put("type", "array");
        ObjectNode item = mentions.putObject("items");
        item.put("type", "object");
        item.put("additionalProperties", false);
        ObjectNode itemProps = item.putObject("properties");
        itemProps.putObject("index").put("type", "integer");
        itemProps.putObject("said").put("type", "string");
        ObjectNode kind = itemProps.putObject("kind");
        kind.put("type", "string");
        kind.putArray("enum").add(KIND_PERSON).add(KIND_ORGANIZATION);
        item.putArray("required").add("index").add("said").add("kind");
        schema.putArray("required").add("mentions");
        return schema;
    }

    /**
     * The transcript, indexed line by line, with the source of each line kept.
     *
     * <p>The index is what a name is located by; the parallel lists hold each
     * line's text, timing, segment id and speaker key.
     */
    record Words(UUID videoId, UUID revisionId, List<String> lines, List<String> texts,
                 List<Long> startsMs, List<Long> endsMs, List<UUID> segmentIds, List<String> speakerKeys) {
        /**
         * Renders each line as "[index] line" plus a newline and counts Java string length.
         * Example: six 30-character rendered lines and maxChars 100 give total 180 and budget 50;
         * the head keeps [0] (adding [1] would reach 60), the tail keeps [5] alone, so the output
         * is [0], the [...] marker, [5].
         */
        String rendered(int maxChars) {
            List<String> rendered = new ArrayList<>(lines.size());
            int total = 0;
            for (int index = 0; index < lines.size(); index++) {
                String line = "[" + index + "] " + lines.get(index) + "\n";
                rendered.add(line);
                total += line.length();
            }
            // An empty transcript returns an empty string here, even when maxChars is zero or
            // below.
            if (total <= maxChars || rendered.isEmpty()) {
                return String.join("", rendered);
            }
            // Too long to send whole. Keep the opening and the end and mark that
            // something between them was left out.
            StringBuilder out = new StringBuilder();
            int budget = maxChars / 2;
            int head = 0;
            // The head stops at the first line that would overflow its half, even if a later
            // shorter line would fit; a first line longer than the budget leaves the head empty.
            for (int used = 0; head < rendered.size() && used + rendered.get(head).length() <= budget; head++) {
                used += rendered.get(head).length();
                out.append(rendered.get(head));
            }
            // The marker is not counted, so the output can exceed maxChars by its length.
            out.append("[...]\n");
            int tail = rendered.size();
            // tail > head stops the tail from taking lines already in the head; it walks back from
            // the end and stops at the first line that overflows.
            for (int used = 0; tail > head && used + rendered.get(tail - 1).length() <= budget; tail--) {
                used += rendered.get(tail - 1).length();
            }
            // The tail is appended in its original order after the marker.
            for (int i = tail; i < rendered.size(); i++) {
                out.append(rendered.get(i));
            }
            return out.toString();
        }
    }

    /**
     * The id may be a video id or, failing that, a source attachment id; the transcript is always
     * looked up through the video's source attachment.
     */
    Optional<Words> wordsFor(UUID videoId) {
        VideoAsset video = videoAssetRepository.findById(videoId)
                .or(() -> videoAssetRepository.findTopBySourceAttachmentId(videoId))
                .orElse(null);
        if (video == null || video.getSourceAttachmentId() == null) {
            return Optional.empty();
        }
        // Takes the active revision with the highest revision number.
        Optional<TranscriptRevision> revision = revisionRepository
                .findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(video.getSourceAttachmentId());
        if (revision.isEmpty()) {
            return Optional.empty();
        }
        // Segments come in ordinal order and each becomes exactly one line, so a line index equals
        // the segment's position in this list.
        List<TranscriptSegment> segments = segmentRepository.findByRevisionIdOrderByOrdinalAsc(revision.get().getId());
        List<String> lines = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        List<Long> starts = new ArrayList<>();
        List<Long> ends = new ArrayList<>();
        List<UUID> segmentIds = new ArrayList<>();
        List<String> speakerKeys = new ArrayList<>();
        for (TranscriptSegment segment : segments) {
            // Normalized text wins when present and non-blank; otherwise the raw text, which may
            // itself be null and is then stored as an empty string.
            String text = segment.getNormalizedText() != null && !segment.getNormalizedText().isBlank()
                    ? segment.getNormalizedText() : segment.getRawText();
            // The display prefers the speaker name, but speakerKeys keeps the raw key.
            String speaker = segment.getSpeakerName() != null && !segment.getSpeakerName().isBlank()
                    ? segment.getSpeakerName() : segment.getSpeakerKey();
            // The line the model sees and the match runs against is "timestamp — speaker: text"; a
            // blank speaker drops the "speaker: " part.
            lines.add(MeetingDecisionChainService.timestamp(segment.getStartMs()) + " — "
                    + (speaker != null && !speaker.isBlank() ? speaker + ": " : "") + (text == null ? "" : text));
            texts.add(text == null ? "" : text);
            starts.add(segment.getStartMs());
            ends.add(segment.getEndMs());
            segmentIds.add(segment.getId());
            speakerKeys.add(segment.getSpeakerKey());
        }
        // video.getId() is used, so a lookup by attachment id still reports the video's own id.
        return Optional.of(new Words(video.getId(), revision.get().getId(),
                List.copyOf(lines), List.copyOf(texts), List.copyOf(starts), List.copyOf(ends),
                List.copyOf(segmentIds),
                // Speaker keys can be null, and List.copyOf throws on a null element.
                NullTolerantList.copyOf(speakerKeys)));
    }
}
