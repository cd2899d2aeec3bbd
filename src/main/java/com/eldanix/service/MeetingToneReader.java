/*
 * Screens tone spans proposed in a JSON array against a meeting transcript and splits them into
 * accepted drafts and rejections, each rejection tagged with a reason code. read checks each
 * span's tone, summary, quoted evidence lines, time width and wording, then passes the survivors
 * to admit. admit keeps the strongest spans that do not overlap, within a cap on span count and on
 * the share of transcript lines covered. transcriptLines, lineStartsMs and lineEndsMs are read as
 * parallel lists indexed by line number.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.video.TranscriptQualityGuard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class MeetingToneReader {

	/**
	 * The line budget is floor(lineCount * 0.25): 10 lines allow 2 covered lines, and 3 lines
	 * allow 0, so any span that covers a line is then refused as over budget.
	 */
	static final double MAX_COLORED_LINE_SHARE = 0.25;
	/**
	 * Two minutes, measured from the earliest evidence start to the latest evidence end.
	 */
	static final long MAX_SPAN_MS = 2 * 60 * 1000L;
	static final int MAX_SPANS = 12;
	/**
	 * Strength values from the JSON are clamped into 1..3 before use.
	 */
	static final int LEVEL_WEAK = 1;
	static final int LEVEL_MEDIUM = 2;
	static final int LEVEL_STRONG = 3;

	static final String REASON_UNKNOWN_TONE = "UNKNOWN_TONE";
	static final String REASON_NO_SUMMARY = "NO_SUMMARY";
	static final String REASON_EVIDENCE_NOT_FOUND = "EVIDENCE_NOT_FOUND";
	static final String REASON_SPAN_TOO_WIDE = "SPAN_TOO_WIDE";
	static final String REASON_PROBLEM_NOT_CONFLICT = "PROBLEM_NOT_CONFLICT";
	static final String REASON_TOO_WEAK = "TOO_WEAK";
	static final String REASON_ROUTINE_COURTESY = "ROUTINE_COURTESY";
	static final String REASON_OVERLAPS_STRONGER = "OVERLAPS_STRONGER";
	static final String REASON_OVER_BUDGET = "OVER_BUDGET";

	/**
	 * Substrings matched against the folded quote text, so stems such as "ошибк" match any word
	 * form.
	 */
	private static final List<String> PROBLEM_WORDS = List.of(
			"не работает", "не работало", "не работают", "не заработал", "ошибк", "баг", "упал", "упало", "падает",
			"сломал", "сломан", "не получается", "не получилось", "проблем", "не удалось", "чинить", "починить",
			"фикс", "тормозит", "не грузит", "виснет", "зависает", "краш", "отвалил", "не отображается",
			"не открывается", "не приходит", "деград", "инцидент", "broken", "does not work", "doesn t work",
			"not working", "fails", "failing", "failure", "bug", "error", "crash", "outage", "regression",
			"blocked");

	/**
	 * If any marker is present, a NEGATIVE span passes whatever its level or problem wording.
	 */
	private static final List<String> TENSION_MARKERS = List.of(
			"почему ты", "почему вы", "ты же", "вы же", "сколько раз", "я же просил", "я просил", "я же говорил",
			"я говорил", "вы обещали", "ты обещал", "мы договаривались", "договорились же", "неприемлем",
			"раздража", "бесит", "надоел", "хватит", "перестань", "прекрати", "не слушаете",
			"не слышите", "меня не слышат", "перебива", "дай сказать", "дайте сказать", "опять", "постоянно",
			"вечно", "в очередной раз", "как всегда", "не согласен", "не согласна", "категорически",
			"вы не прав", "ты не прав", "твоя вина", "ваша вина", "виноват", "издева", "так нельзя",
			"нельзя так", "это несерьезн", "это несерьёзн", "что за бардак", "хамств", "наглост", "оскорб",
			"грубост", "себе позволяете", "себе позволяешь", "не смейте", "не смей ",
			"переходит все границы", "переходите границы", "не кричите", "не кричи ", "кричит на",
			"кричите на", "повышать голос", "повышаете голос", "unacceptable", "frustrat", "annoy",
			"you promised", "i told you", "i already said", "you never", "you always", "stop it", "seriously",
			"blame", "i disagree", "again and again");

	/**
	 * Compared as whole space-separated tokens, not substrings; entries are lowercase, so matches
	 * depend on fold producing that form.
	 */
	private static final Set<String> COURTESY_WORDS = Set.of(
			"спасибо", "пожалуйста", "хорошо", "отлично", "ок", "окей", "да", "ага", "угу", "конечно", "договорились",
			"принято", "понятно", "понял", "поняла", "супер", "здорово", "привет", "здравствуйте",
			"добрый", "день", "утро", "вечер", "пока", "всем", "все", "и", "а", "ну", "вот", "так", "это",
			"мы", "я", "ты", "вы", "тогда", "давайте", "thanks", "thank", "you", "great", "ok", "okay",
			"sure", "yes", "yeah", "perfect", "nice", "hi", "hello", "bye", "cool");

	/** Одного дружелюбного слова мало: фраза должна содержать и что-то по существу. */
	private static final int MIN_SUBSTANTIVE_WORDS = 3;

	private MeetingToneReader() {
	}

	/**
	 * index is the transcript line; startMs and endMs come from that line's timings, not from the
	 * quote.
	 */
	record ToneEvidence(int index, String quote, long startMs, long endMs) {
	}

	record ToneDraft(String tone, double strength, long startMs, long endMs, String summary,
			List<ToneEvidence> evidence) {
	}

	record Rejected(String tone, String summary, String reason) {
	}

	record Result(List<ToneDraft> accepted, List<Rejected> rejected) {
	}

	/**
	 * Returns an empty result with no rejections when the spans are not an array or the transcript
	 * is empty; each other object node ends up either accepted or rejected.
	 */
	static Result read(JsonNode spansNode, List<String> transcriptLines, List<Long> lineStartsMs,
			List<Long> lineEndsMs) {
		List<Rejected> rejected = new ArrayList<>();
		if (spansNode == null || !spansNode.isArray() || transcriptLines == null || transcriptLines.isEmpty()) {
			return new Result(List.of(), List.of());
		}
		List<ToneDraft> candidates = new ArrayList<>();
		for (JsonNode node : spansNode) {
			if (node == null || !node.isObject()) {
				continue;
			}
			// A missing tone reads as "" and is rejected as unknown; case is ignored.
			String tone = node.path("tone").asText("").trim().toUpperCase(Locale.ROOT);
			String summary = node.path("summary").asText("").trim();
			// A missing or non-numeric strength reads as 0 and is clamped to weak; 7 becomes
			// strong.
			int level = clampLevel(node.path("strength").asInt(0));
			if (!"POSITIVE".equals(tone) && !"NEGATIVE".equals(tone)) {
				rejected.add(new Rejected(tone, summary, REASON_UNKNOWN_TONE));
				continue;
			}
			if (summary.isBlank()) {
				rejected.add(new Rejected(tone, summary, REASON_NO_SUMMARY));
				continue;
			}
			List<ToneEvidence> evidence = checkedEvidence(node.path("evidence"), transcriptLines, lineStartsMs,
					lineEndsMs);
			if (evidence.isEmpty()) {
				rejected.add(new Rejected(tone, summary, REASON_EVIDENCE_NOT_FOUND));
				continue;
			}
			long startMs = evidence.stream().mapToLong(ToneEvidence::startMs).min().orElse(0L);
			long endMs = evidence.stream().mapToLong(ToneEvidence::endMs).max().orElse(startMs);
			// Example: evidence at 60000 and 200000 ms gives 140000 > 120000, so it is rejected;
			// exactly 120000 passes.
			if (endMs - startMs > MAX_SPAN_MS) {
				rejected.add(new Rejected(tone, summary, REASON_SPAN_TOO_WIDE));
				continue;
			}
			String quoted = quotedText(evidence);
			String refusal = "NEGATIVE".equals(tone) ? refuseNegative(quoted, level) : refusePositive(quoted);
			if (refusal != null) {
				rejected.add(new Rejected(tone, summary, refusal));
				continue;
			}
			candidates.add(new ToneDraft(tone, strengthOf(level), startMs, endMs, summary, evidence));
		}
		// The same rejection list is passed on, and admit appends its own refusals to it.
		return admit(candidates, rejected, transcriptLines.size(), lineStartsMs, lineEndsMs);
	}

	/**
	 * Сильнейшие вперёд, но доля строк диалога под состояниями ограничена.
	 * Перекрывающийся и лишний — в список отказов.
	 */
	private static Result admit(List<ToneDraft> candidates, List<Rejected> rejected, int lineCount,
			List<Long> lineStartsMs, List<Long> lineEndsMs) {
		List<ToneDraft> ordered = new ArrayList<>(candidates);
		// Strongest first; among equal strengths the earlier start wins a later overlap.
		ordered.sort(Comparator.comparingDouble(ToneDraft::strength).reversed()
				.thenComparingLong(ToneDraft::startMs));
		int budget = (int) Math.floor(Math.max(0, lineCount) * MAX_COLORED_LINE_SHARE);
		Set<Integer> coloredLines = new LinkedHashSet<>();
		List<ToneDraft> accepted = new ArrayList<>();
		for (ToneDraft draft : ordered) {
			// Overlap is checked before the budget, so a span clashing with a stronger one is
			// reported as an overlap even when the budget is also spent.
			if (overlapsAccepted(draft, accepted)) {
				rejected.add(new Rejected(draft.tone(), draft.summary(), REASON_OVERLAPS_STRONGER));
				continue;
			}
			Set<Integer> lines = linesWithin(draft, lineStartsMs, lineEndsMs);
			// Works on a copy so a refused draft uses no budget; lines shared between spans count
			// once.
			Set<Integer> merged = new LinkedHashSet<>(coloredLines);
			merged.addAll(lines);
			if (accepted.size() >= MAX_SPANS || merged.size() > budget) {
				rejected.add(new Rejected(draft.tone(), draft.summary(), REASON_OVER_BUDGET));
				continue;
			}
			coloredLines = merged;
			accepted.add(draft);
		}
		// Output is in time order, whatever the acceptance order was.
		accepted.sort(Comparator.comparingLong(ToneDraft::startMs));
		return new Result(List.copyOf(accepted), List.copyOf(rejected));
	}

	private static boolean overlapsAccepted(ToneDraft draft, List<ToneDraft> accepted) {
		for (ToneDraft other : accepted) {
			// Intervals are half-open: a span ending exactly where another starts does not overlap
			// it.
			if (draft.startMs() < other.endMs() && other.startMs() < draft.endMs()) {
				return true;
			}
		}
		return false;
	}

	/** Строки диалога, чьи интервалы попадают в интервал состояния. */
	static Set<Integer> linesWithin(ToneDraft draft, List<Long> startsMs, List<Long> endsMs) {
		Set<Integer> lines = new LinkedHashSet<>();
		if (startsMs == null || endsMs == null) {
			return lines;
		}
		// Stops at the shorter list; a null start counts as 0 and a null end as the start.
		for (int index = 0; index < startsMs.size() && index < endsMs.size(); index++) {
			long lineStart = startsMs.get(index) == null ? 0L : startsMs.get(index);
			long lineEnd = endsMs.get(index) == null ? lineStart : endsMs.get(index);
			// A zero-length line gets 1 ms of width: a line at 5000–5000 with a span of 5000–8000
			// gives 5000 < 8000 and 5000 < 5001, so it counts.
			if (lineStart < draft.endMs() && draft.startMs() < Math.max(lineEnd, lineStart + 1)) {
				lines.add(index);
			}
		}
		return lines;
	}

	/** null — говорение принимается как напряжение, иначе — причина отказа. */
	static String refuseNegative(String quotedText, int level) {
		// Without tension, problem wording refuses even a strong span, so plain bug reports are
		// not taken as conflict; otherwise only level 3 passes.
		boolean tension = containsAny(quotedText, TENSION_MARKERS);
		if (!tension) {
			if (containsAny(quotedText, PROBLEM_WORDS)) {
				return REASON_PROBLEM_NOT_CONFLICT;
			}
			if (level < LEVEL_STRONG) {
				return REASON_TOO_WEAK;
			}
		}
		return null;
	}

	/** null — в цитатах достаточно слов по существу, иначе — причина отказа. */
	static String refusePositive(String quotedText) {
		int substantive = 0;
		// Runs of spaces yield empty tokens, which isBlank skips.
		for (String word : quotedText.split(" ")) {
			if (!word.isBlank() && !COURTESY_WORDS.contains(word)) {
				substantive++;
			}
		}
		// Example: "спасибо отлично всем" has 0 substantive words and is refused; three
		// non-courtesy tokens are needed.
		return substantive >= MIN_SUBSTANTIVE_WORDS ? null : REASON_ROUTINE_COURTESY;
	}

	private static List<ToneEvidence> checkedEvidence(JsonNode evidenceNode, List<String> transcriptLines,
			List<Long> lineStartsMs, List<Long> lineEndsMs) {
		List<ToneEvidence> checked = new ArrayList<>();
		if (evidenceNode == null || !evidenceNode.isArray()) {
			return checked;
		}
		// A repeated line index keeps only its first quote that passed verification.
		Set<Integer> seen = new LinkedHashSet<>();
		for (JsonNode node : evidenceNode) {
			// A missing index reads as -1; at() then returns null for it, so it can never yield
			// evidence.
			int index = node.path("index").asInt(-1);
			String quote = node.path("quote").asText("");
			if (!MeetingEvidenceValidator.saysAtOrNextTo(transcriptLines, index, quote) || !seen.add(index)) {
				continue;
			}
			Long start = at(lineStartsMs, index);
			Long end = at(lineEndsMs, index);
			// Evidence without a start time is dropped; a missing end falls back to the start,
			// which gives a zero-length item.
			if (start == null) {
				continue;
			}
			checked.add(new ToneEvidence(index, quote.trim(), start, end == null ? start : end));
		}
		return checked;
	}

	private static String quotedText(List<ToneEvidence> evidence) {
		StringBuilder joined = new StringBuilder();
		for (ToneEvidence item : evidence) {
			// A trailing space keeps adjacent quotes from joining into one token.
			joined.append(item.quote()).append(' ');
		}
		return fold(joined.toString());
	}

	static String fold(String raw) {
		// Mapping ё to е lets markers written with е match both spellings.
		return TranscriptQualityGuard.normalize(raw).replace('ё', 'е');
	}

	private static boolean containsAny(String haystack, List<String> needles) {
		for (String needle : needles) {
			if (haystack.contains(needle)) {
				return true;
			}
		}
		return false;
	}

	private static int clampLevel(int level) {
		return Math.max(LEVEL_WEAK, Math.min(LEVEL_STRONG, level));
	}

	/**
	 * Clamps again, so any int maps to one of the three strengths.
	 */
	static double strengthOf(int level) {
		return switch (clampLevel(level)) {
			case LEVEL_STRONG -> 1.0;
			case LEVEL_MEDIUM -> 0.65;
			default -> 0.35;
		};
	}

	private static Long at(List<Long> values, int index) {
		// An out-of-range or negative index gives null, and so does a null element in the list.
		return (values != null && index >= 0 && index < values.size()) ? values.get(index) : null;
	}
}
