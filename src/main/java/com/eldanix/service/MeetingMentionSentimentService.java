/*
 * Labels each meeting mention not yet decided by a person as positive, negative or neutral, using
 * a chat-completions model, and stores the verdicts. read loads the attachment's mentions and
 * active transcript and groups the mentions by occurrence key. The first mention of each group
 * becomes a numbered Spot that points at a transcript line. ask sends the transcript and spots
 * with a strict JSON schema, MentionSentimentReader vets the answers, and record writes one
 * analysis run and every mention of each sent group in a single transaction. setByHand overrides
 * one mention and stamps it decided, so later reads skip it, while readSpotsWithoutStoring runs
 * the model call alone and persists nothing.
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
import com.eldanix.model.MeetingAnalysisRun;
import com.eldanix.model.MeetingObjectMention;
import com.eldanix.model.TranscriptRevision;
import com.eldanix.model.TranscriptSegment;
import com.eldanix.repository.MeetingAnalysisRunRepository;
import com.eldanix.repository.MeetingObjectMentionRepository;
import com.eldanix.repository.TranscriptRevisionRepository;
import com.eldanix.repository.TranscriptSegmentRepository;
import com.eldanix.service.MentionSentimentReader.Spot;
import com.eldanix.service.meetinganalysis.ai.MeetingAiSpend;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.client.RestTemplate;

@Service
public class MeetingMentionSentimentService {
	private static final Logger log = LoggerFactory.getLogger(MeetingMentionSentimentService.class);
	/**
	 * May be absent; it is handed as is to MeetingAiSpend.chat, which wraps every model HTTP call
	 * made by ask.
	 */
	@Autowired(required = false)
	private MeetingAiSpend meetingAiSpend;
	/**
	 * Stamped on every automatically written mention and on its run row, so a stored verdict can
	 * be traced to the prompt that produced it.
	 */
	static final String SENTIMENT_PROMPT_VERSION = "mention-sentiment-v1";
	/**
	 * Caps how many occurrence groups one read sends; groups beyond the cap are not sent and keep
	 * whatever sentiment they already had.
	 */
	static final int MAX_SPOTS = 120;

	private final MeetingObjectMentionRepository mentionRepository;

	private final TranscriptRevisionRepository revisionRepository;

	private final TranscriptSegmentRepository segmentRepository;

	private final MeetingAnalysisRunRepository runRepository;

	private final ExternalConfig config;

	private final OpenAiKeyResolver openAiKeyResolver;

	/**
	 * Optional; passed with config, the key resolver and the owner to MeetingAiTarget.of, which
	 * picks model, URL and key.
	 */
	@Autowired(required = false)
	private MeetingAiTarget meetingAiTarget;

	@Autowired
	private PlatformTransactionManager transactionManager;

	private final RestTemplate restTemplate = new RestTemplate();

	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * When false, read and readSpotsWithoutStoring return empty before any repository or network
	 * access.
	 */
	@Value("${livekit.mention-sentiment.enabled:true}")
	private boolean enabled;

	/**
	 * Budget handed to Transcript.rendered; a transcript that renders longer keeps its head and
	 * tail and loses the middle.
	 */
	@Value("${livekit.mention-sentiment.maxTranscriptChars:60000}")
	private int maxTranscriptChars;

	public MeetingMentionSentimentService(MeetingObjectMentionRepository mentionRepository,
			TranscriptRevisionRepository revisionRepository, TranscriptSegmentRepository segmentRepository,
			MeetingAnalysisRunRepository runRepository, ExternalConfig config,
			OpenAiKeyResolver openAiKeyResolver) {
		this.mentionRepository = mentionRepository;
		this.revisionRepository = revisionRepository;
		this.segmentRepository = segmentRepository;
		this.runRepository = runRepository;
		this.config = config;
		this.openAiKeyResolver = openAiKeyResolver;
	}

	/**
	 * read is the number of spots sent, positive and negative count accepted marks once per spot,
	 * and refused is the raw length of the reader's refusal list, so it can exceed the number of
	 * distinct refs refused.
	 */
	public record Reading(int read, int positive, int negative, int refused) {
		int colored() {
			return positive + negative;
		}
	}

	/**
	 * Returns empty when disabled, the id is null, there are no mentions, the transcript has no
	 * lines, no spot could be placed or the model call failed; it returns an all-zero Reading when
	 * every mention was already decided by hand.
	 */
	public Optional<Reading> read(UUID attachmentId, UUID ownerId) {
		if (!enabled || attachmentId == null) {
			return Optional.empty();
		}
		List<MeetingObjectMention> mentions = mentionRepository
				.findBySourceAttachmentIdOrderByStartMsAsc(attachmentId);
		if (mentions.isEmpty()) {
			return Optional.empty();
		}
		Transcript transcript = transcriptOf(attachmentId).orElse(null);
		if (transcript == null || transcript.lines().isEmpty()) {
			return Optional.empty();
		}

		// Insertion order follows the startMs order of the query, and a group's index in order
		// becomes its spot ref; record maps a ref back through order.get(ref). All mentions with a
		// null occurrence key share one group.
		Map<UUID, List<MeetingObjectMention>> byOccurrence = new LinkedHashMap<>();
		for (MeetingObjectMention mention : mentions) {
			if (mention.getSentimentDecidedAt() != null) {
				continue;
			}
			byOccurrence.computeIfAbsent(mention.getOccurrenceKey(), key -> new ArrayList<>()).add(mention);
		}
		if (byOccurrence.isEmpty()) {
			return Optional.of(new Reading(0, 0, 0, 0));
		}
		List<UUID> order = new ArrayList<>(byOccurrence.keySet());
		List<Spot> spots = new ArrayList<>();
		// ref is the group's index, not the spot's, so skipped groups leave gaps: if group 1 has
		// no transcript line, the spots carry refs 0 and 2. Skipped groups do not count toward
		// MAX_SPOTS.
		for (int ref = 0; ref < order.size() && spots.size() < MAX_SPOTS; ref++) {
			MeetingObjectMention first = byOccurrence.get(order.get(ref)).get(0);
			Integer line = transcript.lineOf(first.getTranscriptSegmentId());
			if (line == null || first.getSurfaceForm() == null) {
				continue;
			}
			spots.add(new Spot(ref, line, first.getSurfaceForm(), first.getResolvedName()));
		}
		if (spots.isEmpty()) {
			return Optional.empty();
		}

		JsonNode answers = ask(videoIdOf(mentions), transcript, spots, ownerId).orElse(null);
		if (answers == null) {
			return Optional.empty();
		}
		MentionSentimentReader.Result result = MentionSentimentReader.read(answers, spots, transcript.lines());
		// The model call above runs outside any transaction; record is run through a
		// TransactionTemplate because calling it on this directly bypasses the Spring proxy, so
		// its own @Transactional would not apply.
		Reading reading = new TransactionTemplate(transactionManager).execute(
				status -> record(videoIdOf(mentions), transcript, order, byOccurrence, spots, result));
		log.info("Read how a meeting spoke of the objects it named. attachmentId={} read={} positive={} negative={} refused={}",
				attachmentId, reading.read(), reading.positive(), reading.negative(), reading.refused());
		return Optional.of(reading);
	}

	// Reads the given spots against plain lines without recording a run or touching any mention.
	Optional<MentionSentimentReader.Result> readSpotsWithoutStoring(List<String> lines, List<Spot> spots,
			UUID ownerId) {
		// The Transcript built here has no revision and no segment ids, which is enough because
		// ask only renders its lines; the spend wrapper receives a null video id.
		if (!enabled || lines == null || lines.isEmpty() || spots == null || spots.isEmpty()) {
			return Optional.empty();
		}
		JsonNode answers = ask(null, new Transcript(null, lines, List.of()), spots, ownerId).orElse(null);
		if (answers == null) {
			return Optional.empty();
		}
		return Optional.of(MentionSentimentReader.read(answers, spots, lines));
	}

	/**
	 * Every mention in every sent group is overwritten, including groups with no accepted answer,
	 * which become NEUTRAL with strength 0 and the first refusal reason for their ref, or null if
	 * there was none.
	 */
	@Transactional
	Reading record(UUID videoId, Transcript transcript, List<UUID> order,
			Map<UUID, List<MeetingObjectMention>> byOccurrence, List<Spot> spots,
			MentionSentimentReader.Result result) {
		Date now = new Date();
		UUID runId = recordRun(videoId, transcript, result, now);
		// If the reader returns two accepted marks for one ref, the later one wins here, while
		// refusals keep the first reason because of putIfAbsent.
		Map<Integer, MentionSentimentReader.Mark> marks = new LinkedHashMap<>();
		for (MentionSentimentReader.Mark mark : result.accepted()) {
			marks.put(mark.ref(), mark);
		}
		Map<Integer, String> refusals = new LinkedHashMap<>();
		for (MentionSentimentReader.Refused refused : result.refused()) {
			refusals.putIfAbsent(refused.ref(), refused.reason());
		}
		int positive = 0;
		int negative = 0;
		List<MeetingObjectMention> touched = new ArrayList<>();
		for (Spot spot : spots) {
			MentionSentimentReader.Mark mark = marks.get(spot.ref());
			for (MeetingObjectMention mention : byOccurrence.get(order.get(spot.ref()))) {
				mention.setSentimentPromptVersion(SENTIMENT_PROMPT_VERSION);
				mention.setSentimentAnalysisRunId(runId);
				mention.setSentimentMethod("AUTO");
				mention.setSentimentUpdatedAt(now);
				mention.setUpdatedAt(now);
				if (mark == null) {
					mention.setSentiment("NEUTRAL");
					mention.setSentimentStrength(0.0);
					mention.setSentimentSummary(null);
					mention.setSentimentQuote(null);
					mention.setSentimentRejectionReason(refusals.get(spot.ref()));
				} else {
					mention.setSentiment(mark.sentiment());
					mention.setSentimentStrength(mark.strength());
					mention.setSentimentSummary(shorten(mark.summary(), 500));
					mention.setSentimentQuote(shorten(mark.quote(), 2000));
					mention.setSentimentRejectionReason(null);
				}
				touched.add(mention);
			}
			// Any accepted mark whose sentiment is not POSITIVE is tallied as negative.
			if (mark != null) {
				if ("POSITIVE".equals(mark.sentiment())) {
					positive++;
				} else {
					negative++;
				}
			}
		}
		mentionRepository.saveAll(touched);
		return new Reading(spots.size(), positive, negative, result.refused().size());
	}

	/**
	 * Without a video id no run row is written and the mentions get a null run id. Status is EMPTY
	 * whenever nothing was accepted, even if answers came back refused; start and completion share
	 * one instant.
	 */
	private UUID recordRun(UUID videoId, Transcript transcript, MentionSentimentReader.Result result, Date now) {
		if (videoId == null) {
			return null;
		}
		MeetingAnalysisRun run = new MeetingAnalysisRun();
		run.setId(UUID.randomUUID());
		run.setVideoId(videoId);
		run.setTranscriptRevisionId(transcript.revisionId());
		run.setProvider(config == null ? null : config.getAiProvider());
		run.setModelName(config == null ? null : config.getModelFor("meeting"));
		run.setPromptVersion(SENTIMENT_PROMPT_VERSION);
		run.setStatus(result.accepted().isEmpty()
				? "EMPTY"
				: "COMPLETED");
		run.setStartedAt(now);
		run.setCompletedAt(now);
		run.setCreatedAt(now);
		return runRepository.save(run).getId();
	}

	/**
	 * Returns the first non-null video id in startMs order, or null, which makes recordRun skip
	 * the run.
	 */
	private static UUID videoIdOf(List<MeetingObjectMention> mentions) {
		for (MeetingObjectMention mention : mentions) {
			if (mention.getVideoId() != null) {
				return mention.getVideoId();
			}
		}
		return null;
	}

	/**
	 * Returns empty for a null id, an unrecognised sentiment or an unknown mention. It also
	 * returns empty for a non-neutral verdict with no usable quote or start time, because the
	 * lambda's null turns Optional.map into an empty result.
	 */
	@Transactional
	public Optional<MeetingObjectMention> setByHand(UUID mentionId, String sentiment, UUID actorId) {
		String value = normalize(sentiment);
		if (mentionId == null || value == null) {
			return Optional.empty();
		}
		return mentionRepository.findById(mentionId).map(mention -> {
			Date now = new Date();
			boolean neutral = "NEUTRAL".equals(value);
			// Prefers the quote stored by the last automatic verdict and falls back to the
			// mention's own quote, so a human POSITIVE can reuse the model's quoted words.
			String quote = mention.getSentimentQuote() != null && !mention.getSentimentQuote().isBlank()
					? mention.getSentimentQuote()
					: mention.getQuote();
			if (!neutral && (quote == null || quote.isBlank() || mention.getStartMs() == null)) {
				// A non-neutral verdict needs a quote and a start time to point at.
				return null;
			}
			mention.setSentiment(value);
			// A human verdict has fixed strength 1.0, or 0.0 for NEUTRAL; setting
			// sentimentDecidedAt below removes the mention from future automatic reads.
			mention.setSentimentStrength(neutral ? 0.0 : 1.0);
			mention.setSentimentQuote(neutral ? null : shorten(quote, 2000));
			mention.setSentimentRejectionReason(null);
			mention.setSentimentMethod("HUMAN");
			mention.setSentimentDecidedByUserId(actorId);
			mention.setSentimentDecidedAt(now);
			mention.setSentimentUpdatedAt(now);
			mention.setUpdatedAt(now);
			return mentionRepository.save(mention);
		});
	}

	/**
	 * Trims and upper-cases with Locale.ROOT so results do not vary with the default locale: "
	 * positive " gives "POSITIVE", while "mixed" or "" gives null.
	 */
	public static String normalize(String sentiment) {
		if (sentiment == null) {
			return null;
		}
		String upper = sentiment.trim().toUpperCase(Locale.ROOT);
		return switch (upper) {
			case "POSITIVE",
					"NEGATIVE",
					"NEUTRAL" -> upper;
			default -> null;
		};
	}

	/**
	 * Returns the "mentions" node of the model's JSON reply. It returns empty when config or the
	 * key resolver is null, when no target resolves, when the reply has no content, or on any
	 * exception, which is logged by type only.
	 */
	private Optional<JsonNode> ask(UUID videoId, Transcript transcript, List<Spot> spots, UUID ownerId) {
		if (config == null || openAiKeyResolver == null) {
			return Optional.empty();
		}
		MeetingAiTarget.Target target = MeetingAiTarget.of(meetingAiTarget, config, openAiKeyResolver, ownerId)
				.orElse(null);
		if (target == null) {
			return Optional.empty();
		}
		try {
			ObjectNode req = mapper.createObjectNode();
			req.put("model", target.model());
			ModelParams.temperature(req, target.model(), 0.0);
			ArrayNode messages = req.putArray("messages");
			messages.addObject().put("role", "system").put("content", systemPrompt());
			// Each transcript line is prefixed with its index, as in "[14] ", and each spot cites
			// line=[14], so the model's references share the numbering of transcript.lines().
			messages.addObject().put("role", "user").put("content",
					"TRANSCRIPT:\n" + transcript.rendered(maxTranscriptChars) + "\n\nMENTIONS:\n" + renderSpots(spots));

			ObjectNode responseFormat = req.putObject("response_format");
			responseFormat.put("type", "json_schema");
			ObjectNode jsonSchema = responseFormat.putObject("json_schema");
			jsonSchema.put("name", "mention_sentiment");
			jsonSchema.put("strict", true);
			jsonSchema.set("schema", schemaJson());
			// Runs after the full response_format is attached, so ResponseFormatDialect.adapt sees
			// the complete request along with the target URL.
			ResponseFormatDialect.adapt(req, target.url());

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.setBearerAuth(target.apiKey());
			String response = MeetingAiSpend.chat(meetingAiSpend, videoId, target.model(),
					() -> restTemplate.postForObject(target.url(), new HttpEntity<>(req.toString(), headers),
							String.class));
			String content = chatContent(response);
			if (content == null || content.isBlank()) {
				return Optional.empty();
			}
			// path never yields null; a reply without "mentions" gives a missing node, which is
			// passed to MentionSentimentReader.read as is.
			return Optional.of(mapper.readTree(content).path("mentions"));
		} catch (Exception ex) {
			log.warn("Could not read how this meeting spoke of the objects it named. errorType={}",
					ex.getClass().getSimpleName());
			return Optional.empty();
		}
	}

	/**
	 * One line per spot, as in #2 line=[14] said="the vendor" object="Vendor"; object is omitted
	 * when blank, and quotes inside the text are not escaped.
	 */
	static String renderSpots(List<Spot> spots) {
		StringBuilder out = new StringBuilder();
		for (Spot spot : spots) {
			out.append('#').append(spot.ref())
					.append(" line=[").append(spot.lineIndex()).append("]")
					.append(" said=\"").append(spot.surfaceForm()).append('"');
			if (spot.objectName() != null && !spot.objectName().isBlank()) {
				out.append(" object=\"").append(spot.objectName()).append('"');
			}
			out.append('\n');
		}
		return out.toString();
	}

	/**
	 * The reply rules here match schemaJson and the reader: refs are echoed back, strength is 1 to
	 * 3, and a quote must be copied verbatim from the cited line.
	 */
	static String systemPrompt() {
		return "You are reading one meeting transcript. For each listed mention of a person or organisation, decide "
				+ "how that object was spoken about AT THAT PLACE. Do not summarise the meeting and do not judge the mood of the room.\n"
				+ "NEUTRAL is the default and the correct answer for the large majority of mentions. Most times a name is said in a working "
				+ "conversation it is said in order to address somebody, to refer to them, or to hand them a job — «это сделает Денис», «Денис, посмотри», "
				+ "«спросим у Дениса» — and none of that is an opinion of Денис. Answer NEUTRAL.\n"
				+ "POSITIVE means the words credit the object or praise it: it built, opened, delivered, fixed, helped, succeeded, was thanked for something real, was held up as an example.\n"
				+ "NEGATIVE means the words blame the object, record it failing, or attach a bad outcome to it: it was criticised, it broke a promise, it did not do something it was supposed to do, something went wrong in what it is responsible for.\n"
				+ "The single most important distinction: an unpleasant SUBJECT is not a negative MENTION. «Нам надо починить сборку» is bad news and judges nobody. "
				+ "«У Собянина авария на теплотрассе» is the same kind of bad news attached to a named object, and that one is NEGATIVE. If the bad thing is not the object's doing "
				+ "and not in the object's charge, answer NEUTRAL.\n"
				+ "If the object is the one REPORTING something bad, that is NEUTRAL. «Денис сказал, что сборка упала» is a statement about the build, not about Денис.\n"
				+ "Politeness is not praise. «Спасибо, Денис», «привет, Денис», «хорошо, Денис» are NEUTRAL.\n"
				+ "For every POSITIVE or NEGATIVE answer you must copy the words that carry the judgement from the cited transcript line, exactly as they appear, "
				+ "including their casing and their mistakes, and those words must contain the mention itself. Do not paraphrase and do not repair the transcript. "
				+ "A verdict you cannot quote is a verdict you must answer NEUTRAL to. NEUTRAL answers need no quote.\n"
				+ "Also give strength: 3 when the judgement is plain and unmistakable, 2 when it is clear, 1 when it is a trace; and a one-phrase summary in the "
				+ "language of the transcript saying what was good or bad about that object.\n"
				+ "Answer once for every mention number you were given, using the same numbers.\n"
				+ "Return only JSON, with no markdown, commentary, reasoning or <think> blocks.";
	}

	/**
	 * Strict mode needs every property listed as required and additionalProperties false, so a
	 * NEUTRAL answer must still carry summary and quote strings. The strength range of 1 to 3 is
	 * later stored as a double.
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
		itemProps.putObject("ref").put("type", "integer");
		ObjectNode sentiment = itemProps.putObject("sentiment");
		sentiment.put("type", "string");
		sentiment.putArray("enum")
				.add("POSITIVE")
				.add("NEGATIVE")
				.add("NEUTRAL");
		ObjectNode strength = itemProps.putObject("strength");
		strength.put("type", "integer");
		strength.put("minimum", 1);
		strength.put("maximum", 3);
		itemProps.putObject("summary").put("type", "string");
		itemProps.putObject("quote").put("type", "string");
		item.putArray("required").add("ref").add("sentiment").add("strength").add("summary").add("quote");
		schema.putArray("required").add("mentions");
		return schema;
	}

	/**
	 * Takes the content of the first choice; a missing path gives "", which ask treats as no
	 * answer, and malformed JSON throws and is caught in ask.
	 */
	private String chatContent(String response) throws Exception {
		if (response == null || response.isBlank()) {
			return null;
		}
		JsonNode root = mapper.readTree(response);
		return root.path("choices").path(0).path("message").path("content").asText("");
	}

	/**
	 * lines and segmentIds run in parallel: index i is both the number shown to the model and the
	 * position of the segment that produced line i.
	 */
	record Transcript(UUID revisionId, List<String> lines, List<UUID> segmentIds) {

		/**
		 * A linear search, repeated once per candidate spot; a segment absent from the active
		 * revision gives null and its group is skipped.
		 */
		Integer lineOf(UUID segmentId) {
			if (segmentId == null) {
				return null;
			}
			int index = segmentIds.indexOf(segmentId);
			return index < 0 ? null : index;
		}

		String rendered(int maxChars) {
			List<String> rendered = new ArrayList<>(lines.size());
			int total = 0;
			for (int index = 0; index < lines.size(); index++) {
				String line = "[" + index + "] " + lines.get(index) + "\n";
				rendered.add(line);
				total += line.length();
			}
			if (total <= maxChars || rendered.isEmpty()) {
				return String.join("", rendered);
			}
			StringBuilder out = new StringBuilder();
			int budget = maxChars / 2;
			int head = 0;
			int used = 0;
			while (head < rendered.size() && used + rendered.get(head).length() <= budget) {
				used += rendered.get(head).length();
				out.append(rendered.get(head++));
			}
			out.append("[...]\n");
			int tail = rendered.size();
			used = 0;
			while (tail > head && used + rendered.get(tail - 1).length() <= budget) {
				used += rendered.get(--tail).length();
			}
			for (int index = tail; index < rendered.size(); index++) {
				out.append(rendered.get(index));
			}
			return out.toString();
		}
	}

	/**
	 * Uses the active revision with the highest revision number. Text prefers normalized over raw
	 * and speaker prefers name over key, giving lines like "timestamp — speaker: text". A revision
	 * with no segments yields an empty transcript, which read treats as nothing to do.
	 */
	Optional<Transcript> transcriptOf(UUID attachmentId) {
		Optional<TranscriptRevision> revision = revisionRepository
				.findFirstBySourceAttachmentIdAndActiveTrueOrderByRevisionDesc(attachmentId);
		if (revision.isEmpty()) {
			return Optional.empty();
		}
		List<TranscriptSegment> segments = segmentRepository.findByRevisionIdOrderByOrdinalAsc(revision.get().getId());
		List<String> lines = new ArrayList<>();
		List<UUID> segmentIds = new ArrayList<>();
		for (TranscriptSegment segment : segments) {
			String text = segment.getNormalizedText() != null && !segment.getNormalizedText().isBlank()
					? segment.getNormalizedText()
					: segment.getRawText();
			String speaker = segment.getSpeakerName() != null && !segment.getSpeakerName().isBlank()
					? segment.getSpeakerName()
					: segment.getSpeakerKey();
			lines.add(MeetingDecisionChainService.timestamp(segment.getStartMs()) + " — "
					+ (speaker == null || speaker.isBlank() ? "" : speaker + ": ") + (text == null ? "" : text));
			segmentIds.add(segment.getId());
		}
		return Optional.of(new Transcript(revision.get().getId(), List.copyOf(lines), List.copyOf(segmentIds)));
	}

	/**
	 * Keeps the first max UTF-16 chars, so null passes through unchanged.
	 */
	private static String shorten(String value, int max) {
		if (value == null) {
			return null;
		}
		return value.length() <= max ? value : value.substring(0, max);
	}
}
