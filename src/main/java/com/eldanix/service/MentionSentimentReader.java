package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/*
 * Checks the model's praise/blame marks for newcomers mentioned in a meeting.
 * A mark is kept only when the quote is found in the transcript near the
 * mention and the clause holding the newcomer actually carries a judgement
 * of him; every other mark is refused with a named reason. All checks are
 * lexical and offline.
 */
final class MentionSentimentReader {

    /*
     * Strength levels the model may give; strengthOf turns them into weights.
     */
    static final int LEVEL_STRONG = 3;
    static final int LEVEL_MEDIUM = 2;
    static final int LEVEL_WEAK = 1;

    /**
     * This share of emitted spots bounds how many marks admit keeps.
     */
    static final double MAX_COLORED_SHARE = 1.0 / 3.0;

    /*
     * Number of words after the newcomer's surface in which a reporting verb
     * marks the clause as reported speech.
     */
    private static final int REPORTING_WINDOW_WORDS = 3;

    /*
     * Number of words after the newcomer's surface in which a "не" counts as
     * a negated action of his.
     */
    private static final int NEGATION_WINDOW_WORDS = 4;

    /*
     * A clause with fewer words outside the courtesy list than this is
     * treated as routine courtesy.
     */
    private static final int MIN_SUBSTANTIVE_WORDS = 3;

    static final String REASON_UNKNOWN_SENTIMENT = "UNKNOWN_SENTIMENT";
    static final String REASON_NO_SUMMARY = "NO_SUMMARY";
    static final String REASON_EVIDENCE_NOT_FOUND = "EVIDENCE_NOT_FOUND";
    static final String REASON_OBJECT_NOT_IN_QUOTE = "OBJECT_NOT_IN_QUOTE";
    static final String REASON_REPORTED_SPEECH = "REPORTED_SPEECH";
    static final String REASON_TOPIC_NOT_JUDGEMENT = "TOPIC_NOT_JUDGEMENT";
    static final String REASON_TASKING_NOT_JUDGEMENT = "TASKING_NOT_JUDGEMENT";
    static final String REASON_ROUTINE_COURTESY = "ROUTINE_COURTESY";
    static final String REASON_NO_EVALUATION = "NO_EVALUATION";
    static final String REASON_OVER_BUDGET = "OVER_BUDGET";

    private static final List<String> PRAISE = List.of(
            "открыл", "постро", "возвел", "ввел в строй", "ввел в эксплуатац",
            "сдал в срок", "реализова", "выполнил", "выполнила", "добил",
            "внедрил", "наладил", "восстанов", "отремонтир", "благоустро",
            "помог", "поддержал", "поддержала", "выручил", "спасл",
            "обеспечил", "сократил", "повысил", "улучшил", "ускорил",
            "вытащил", "справил", "молодец", "умница", "отличн",
            "прекрасн", "блестящ", "великолепн", "качественн", "заслуга",
            "успех", "достижен", "лучший", "лучшая", "профессионал", "хвал",
            "поздрав", "наград", "горжусь", "гордимся", "благодар",
            "выделил средств", "дал соцпомощь", "соцпомощ",
            "well done", "great job", "excellent", "outstanding", "delivered",
            "shipped", "credit to", "praise");

    private static final List<String> BLAME = List.of(
            "провалил", "сорвал", "завалил", "запорол", "просрочил", "опоздал",
            "проигнорир", "игнорир", "нарушил", "обманул", "соврал", "врет",
            "подвел", "виноват", "по вине", "его вина", "ее вина", "их вина",
            "халатн", "безответственн", "некомпетентн", "бездейств",
            "бардак", "развалил", "наплевал", "отписк", "критику",
            "критика", "раскритик", "ругают", "ругали", "отругал", "хейт",
            "жалоб", "жалуются", "претензи", "недовольн", "возмущ",
            "скандал", "позор", "безобрази", "ужасн", "отвратительн",
            "бестолков", "коррупц", "взятк", "обвиня", "обвинил",
            "оштрафова", "уволен", "отстранен", "под следствием",
            "плохо срабо", "слабо срабо",
            "blamed", "blame him", "blame her", "incompetent", "negligent",
            "criticis", "criticiz", "complaints about", "let us down",
            "failed to");

    /*
     * Objective trouble. It counts as blame only when the clause ties it to
     * the newcomer.
     */
    private static final List<String> PROBLEM = List.of(
            "авари", "прорвал", "прорыв", "обрушен", "обрушил", "пожар",
            "затопил", "потоп", "отключен", "перебо", "коллапс", "инцидент",
            "чрезвычайн", "не работает", "не работал", "не работают",
            "упал", "упало", "падает", "сломал", "сломан", "ошибк",
            "баг", "проблем", "не получ", "не удалось", "чини", "фикс",
            "тормозит", "виснет", "зависает", "краш", "отвалил", "деград",
            "задержк", "срыв", "простой", "долг", "убыт",
            "broken", "does not work", "not working", "outage", "incident",
            "regression", "crash", "bug", "error", "failure");

    /*
     * Verb stems that, right after the newcomer, mark his words as reported.
     */
    private static final List<String> REPORTING_VERBS = List.of(
            "сказал", "сказала", "говорит", "говорил", "говорила",
            "сообщил", "сообщила", "отметил", "отметила", "добавил",
            "добавила", "спросил", "спросила", "ответил", "ответила",
            "уточнил", "уточнила", "напомнил", "напомнила", "написал",
            "написала", "пишет", "рассказал", "рассказала", "показал",
            "показала", "объяснил", "объяснила", "подтвердил", "подтвердила",
            "заявил", "заявила", "подчеркнул", "упомянул", "считает",
            "полагает", "предлагает", "предложил", "предложила",
            "said", "says", "told", "asked", "added", "noted", "mentioned",
            "explained", "reported");

    /*
     * Frames that mark a clause as reported speech wherever they occur.
     */
    private static final List<String> REPORTING_FRAMES = List.of(
            "по словам", "со слов", "как сказал", "как говорит", "цитиру",
            "according to");

    /*
     * Handing out work is not a judgement of the person it goes to.
     */
    private static final List<String> TASKING = List.of(
            "сделает", "сделаешь", "займет", "займут", "возьмет", "возьмешь",
            "посмотрит", "посмотри", "проверит", "подготовит", "отправит",
            "напишет", "свяжет", "созвон", "отвечает за",
            "ответственн", "поруч", "назначим", "задач", "задани",
            "организова", "передай", "спроси", "уточни", "согласу",
            "ждем от", "на нем", "за ним", "будет делать", "will do", "owns",
            "assigned", "taking it");

    /*
     * Idioms with "не" that are not a negated action.
     */
    private static final List<String> BENIGN_NEGATIONS = List.of(
            "не против", "не возража", "не пробле", "не страшн", "не хуже",
            "не только", "не просто", "не менее", "не более", "не раз",
            "не зря");

    /*
     * Conversational glue that carries no appraisal.
     */
    private static final Set<String> COURTESY_WORDS = Set.of(
            "спасибо", "пожалуйста", "хорошо", "ок", "окей", "да", "ага",
            "угу", "конечно", "договорились", "принято", "понятно", "понял",
            "поняла", "супер", "здорово", "привет", "здравствуйте", "добрый",
            "день", "утро", "вечер", "пока", "всем", "все", "и", "а", "ну",
            "вот", "так", "это", "мы", "я", "ты", "вы", "он", "она",
            "тогда", "давайте",
            "thanks", "thank", "you", "ok", "okay", "sure", "yes", "yeah",
            "nice", "hi", "hello", "bye", "cool");

    /*
     * Prepositions that, directly before the newcomer, tie a problem in the
     * same clause to him.
     */
    private static final Set<String> ATTRIBUTING_PREPOSITIONS = Set.of(
            "у", "при", "от", "про", "о", "об", "на", "к", "с", "по");

    /*
     * Explicit assignment of responsibility; one of these in the clause
     * attributes a problem to the newcomer.
     */
    private static final List<String> RESPONSIBILITY_WORDS = List.of(
            "вин", "ответственн", "отвечает", "по его", "по ее", "по их",
            "из за ");

    private MentionSentimentReader() {}

    /*
     * One mention of a newcomer: the ordinal shared with the model, the
     * transcript line and the form it appears in.
     */
    record Spot(int ref, int lineIndex, String surfaceForm, String objectName) {}

    /*
     * An accepted mark; its strength is the deterministic weight of the
     * clamped level.
     */
    record Mark(int ref, String sentiment, double strength, String summary, String quote) {}

    /*
     * A mark the model gave but this reader refused, with the reason.
     */
    record Refused(int ref, String sentiment, String reason) {}

    record Result(List<Mark> accepted, List<Refused> refused) {}

    /*
     * Reads the model's sentiment marks. A mark is accepted as given or
     * refused whole. Entries referencing an unknown spot, and repeated refs,
     * are skipped silently; NEUTRAL entries are skipped too.
     */
    static Result read(JsonNode mentionsNode, List<Spot> spots, List<String> transcriptLines) {
        List<Refused> refused = new ArrayList<>();
        // With no usable input the result is empty; nothing is reported as refused.
        if (mentionsNode == null || !mentionsNode.isArray() || spots == null || spots.isEmpty()
                || transcriptLines == null || transcriptLines.isEmpty()) {
            return new Result(List.of(), List.of());
        }
        List<Mark> candidates = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        for (JsonNode node : mentionsNode) {
            if (node == null || !node.isObject()) {
                continue;
            }
            // A missing or non-numeric ref reads as -1 and matches only a spot carrying -1.
            int ref = node.path("ref").asInt(-1);
            Spot spot = spotOf(spots, ref);
            // The ref is marked as seen before its sentiment is read, so the first entry for a
            // spot decides it. A later entry for the same ref is dropped even if the first was
            // NEUTRAL or refused. Unknown refs short-circuit before being recorded.
            if (spot == null || !seen.add(ref)) {
                continue;
            }
            // A missing sentiment becomes "" and is refused as UNKNOWN_SENTIMENT rather than
            // skipped.
            String sentiment = node.path("sentiment").asText("").trim().toUpperCase(Locale.ROOT);
            if ("NEUTRAL".equals(sentiment)) {
                continue;
            }
            if (!"POSITIVE".equals(sentiment) && !"NEGATIVE".equals(sentiment)) {
                refused.add(new Refused(ref, sentiment, REASON_UNKNOWN_SENTIMENT));
                continue;
            }
            String summary = node.path("summary").asText("").trim();
            if (summary.isBlank()) {
                refused.add(new Refused(ref, sentiment, REASON_NO_SUMMARY));
                continue;
            }
            String evidence = node.path("quote").asText("").trim();
            // The quote must be found in the transcript at or next to the mention's line before
            // its wording is judged.
            if (!MeetingEvidenceValidator.saysAtOrNextTo(transcriptLines, spot.lineIndex(), evidence)) {
                refused.add(new Refused(ref, sentiment, REASON_EVIDENCE_NOT_FOUND));
                continue;
            }
            // A missing strength reads as 0 and is clamped to the weak level, so it still needs a
            // lexical cue to pass as blame or praise.
            int level = clampLevel(node.path("strength").asInt(0));
            String scopeRefusal = refuse(sentiment, level, evidence, spot.surfaceForm());
            if (scopeRefusal != null) {
                refused.add(new Refused(ref, sentiment, scopeRefusal));
                continue;
            }
            candidates.add(new Mark(ref, sentiment, strengthOf(level), summary, evidence));
        }
        return admit(candidates, refused, spots.size());
    }

    /*
     * At most a third of the spots (but at least one) may carry a mark. The
     * strongest marks win, ties go to the lower ref; the rest are refused as
     * over budget.
     */
    private static Result admit(List<Mark> candidates, List<Refused> refused, int emittedSpots) {
        List<Mark> ranked = new ArrayList<>(candidates);
        // Only the strength key is reversed, because reversed() is applied before
        // thenComparingInt. Equal weights therefore keep ascending ref order, so lower refs win
        // the budget.
        ranked.sort(Comparator
                .comparingDouble(Mark::strength).reversed()
                .thenComparingInt(Mark::ref));
        // At least one mark is always allowed. For example, 7 spots give floor(7/3) = 2, and 2
        // spots give floor(0.67) = 0, which is raised to 1.
        int budget = Math.max(1, (int) Math.floor(Math.max(0, emittedSpots) * MAX_COLORED_SHARE));
        List<Mark> accepted = new ArrayList<>();
        for (Mark mark : ranked) {
            if (accepted.size() >= budget) {
                // Over-budget refusals are appended after the per-entry refusals, in ranking
                // order.
                refused.add(new Refused(mark.ref(), mark.sentiment(), REASON_OVER_BUDGET));
                continue;
            }
            accepted.add(mark);
        }
        // Acceptance is decided in strength order, but the result is handed back in ref order.
        accepted.sort(Comparator.comparingInt(Mark::ref));
        // Both lists are returned as unmodifiable copies.
        return new Result(List.copyOf(accepted), List.copyOf(refused));
    }

    /*
     * Returns the refusal reason for a mark, or null to keep it. Only the
     * piece of the quote containing the newcomer's surface is judged:
     * a sentence for praise, a comma-delimited clause for blame.
     */
    static String refuse(String sentiment, int level, String quote, String surfaceForm) {
        // The surface is folded the same way as the quote; otherwise the contains and equals
        // checks would miss case or ё variants.
        String surface = fold(surfaceForm);
        boolean blame = "NEGATIVE".equals(sentiment);
        String subject = pieceContaining(quote, surface, blame);
        if (subject == null) {
            return REASON_OBJECT_NOT_IN_QUOTE;
        }
        /*
         * Reported speech is always checked within the comma-delimited
         * clause holding the newcomer.
         */
        String quoted = blame ? subject : pieceContaining(quote, surface, true);
        // Quoted can be null when the surface itself holds a comma and so survives in no
        // comma-split piece.
        if (quoted != null && reportsSpeech(quoted, surface)) {
            return REASON_REPORTED_SPEECH;
        }
        if (blame) {
            // Order matters here: an explicit blame word accepts at once, before negation, problem
            // or tasking cues are considered. All lists match by substring, so a stem covers every
            // inflection.
            if (containsAny(subject, BLAME)) {
                return null;
            }
            if (negatedActionNear(subject, surface)) {
                // something the newcomer did not do counts as blame
                return null;
            }
            // A problem word decides the clause on its own, even when a tasking word is also
            // present. The outcome depends only on whether the trouble is tied to the newcomer.
            if (containsAny(subject, PROBLEM)) {
                return attributed(subject, surface) ? null : REASON_TOPIC_NOT_JUDGEMENT;
            }
            if (containsAny(subject, TASKING)) {
                return REASON_TASKING_NOT_JUDGEMENT;
            }
            // With no lexical cue, only a strong-level mark survives.
            return level >= LEVEL_STRONG ? null : REASON_NO_EVALUATION;
        }
        if (containsAny(subject, PRAISE)) {
            return null;
        }
        if (containsAny(subject, TASKING)) {
            return REASON_TASKING_NOT_JUDGEMENT;
        }
        // Courtesy is checked only after praise and tasking words have found nothing.
        if (courtesyOnly(subject)) {
            return REASON_ROUTINE_COURTESY;
        }
        return level >= LEVEL_STRONG ? null : REASON_NO_EVALUATION;
    }

    /*
     * The first piece of the folded quote that contains the surface. Pieces
     * end at sentence terminators and semicolons, and also at commas when
     * seekProblem is set.
     */
    static String pieceContaining(String quote, String surface, boolean seekProblem) {
        if (surface == null || surface.isBlank()) {
            return null;
        }
        String folded = fold(quote);
        // Only the first piece holding the surface is judged; later mentions in the same quote are
        // ignored.
        for (String piece : folded.split(seekProblem ? "[.!?;,]" : "[.!?;]")) {
            String trimmed = piece.trim();
            // This is a substring test, so the surface may sit inside a longer word. The later
            // whole-word lookups then find no anchor, and the windowed checks answer false.
            if (!trimmed.isBlank() && trimmed.contains(surface)) {
                return trimmed;
            }
        }
        return null;
    }

    /*
     * Reported speech: a reporting frame anywhere, or a reporting verb
     * within the window after the newcomer's own words.
     */
    static boolean reportsSpeech(String subject, String surface) {
        if (containsAny(subject, REPORTING_FRAMES)) {
            return true;
        }
        List<String> words = words(subject);
        int anchor = indexOfSurface(words, surface);
        if (anchor < 0) {
            return false;
        }
        // The window starts right after the last word of the surface. For example, a two-word
        // surface at index 4 checks words 6, 7 and 8.
        int end = Math.min(words.size(), anchor + surfaceWordCount(surface) + REPORTING_WINDOW_WORDS);
        for (int index = anchor + surfaceWordCount(surface); index < end; index++) {
            for (String verb : REPORTING_VERBS) {
                // Verbs match as word prefixes, so inflected endings still hit.
                if (words.get(index).startsWith(verb)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * True when a "не" followed by another word stands within the window
     * after the newcomer, unless the piece holds a benign idiom with "не".
     */
    static boolean negatedActionNear(String subject, String surface) {
        // A benign idiom anywhere in the piece disables the negation test for the whole piece.
        if (containsAny(subject, BENIGN_NEGATIONS)) {
            return false;
        }
        List<String> words = words(subject);
        int anchor = indexOfSurface(words, surface);
        if (anchor < 0) {
            return false;
        }
        int from = anchor + surfaceWordCount(surface);
        int end = Math.min(words.size(), from + NEGATION_WINDOW_WORDS);
        for (int index = from; index < end; index++) {
            // A trailing "не" with no word after it is not counted as a negated action.
            if ("не".equals(words.get(index)) && index + 1 < words.size()) {
                return true;
            }
        }
        return false;
    }

    /*
     * A responsibility word in the clause, or an attributing preposition
     * directly before the newcomer.
     */
    static boolean attributed(String subject, String surface) {
        if (containsAny(subject, RESPONSIBILITY_WORDS)) {
            return true;
        }
        List<String> words = words(subject);
        int anchor = indexOfSurface(words, surface);
        // The preposition must be the word directly before the surface. A surface at index 0 or
        // one that is not found is never attributed this way.
        return anchor > 0 && ATTRIBUTING_PREPOSITIONS.contains(words.get(anchor - 1));
    }

    /*
     * True when too few words outside the courtesy list remain.
     */
    static boolean courtesyOnly(String subject) {
        int substantive = 0;
        for (String word : words(subject)) {
            String bare = word.replace(",", "");
            if (!bare.isEmpty() && !COURTESY_WORDS.contains(bare)) {
                substantive++;
            }
        }
        // The newcomer's own name counts as substantive. For example, "спасибо иван" leaves 1
        // substantive word, which is below 3, so the clause is courtesy.
        return substantive < MIN_SUBSTANTIVE_WORDS;
    }

    /**
     * This is a linear scan; if refs repeat among spots, the first spot with that ref is used.
     */
    private static Spot spotOf(List<Spot> spots, int ref) {
        for (Spot spot : spots) {
            if (spot.ref() == ref) {
                return spot;
            }
        }
        return null;
    }

    /*
     * Locates the surface as a whole-word sequence; a surface may itself be
     * several words.
     */
    private static int indexOfSurface(List<String> words, String surfaceForm) {
        List<String> target = words(surfaceForm);
        if (target.isEmpty()) {
            return -1;
        }
        for (int start = 0; start + target.size() <= words.size(); start++) {
            boolean match = true;
            for (int offset = 0; offset < target.size(); offset++) {
                if (!words.get(start + offset).equals(target.get(offset))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return start;
            }
        }
        return -1;
    }

    private static int surfaceWordCount(String surfaceForm) {
        return Math.max(1, words(surfaceForm).size());
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        // This relies on input already folded to single spaces. Raw text with tabs or newlines
        // would give tokens containing them.
        for (String word : text.split(" ")) {
            if (!word.isBlank()) {
                words.add(word);
            }
        }
        return words;
    }

    private static boolean containsAny(String scope, List<String> needles) {
        for (String needle : needles) {
            if (scope.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Lowercased, ё folded down, tags and punctuation gone; sentence
     * terminators, semicolons and commas survive because they delimit the
     * pieces.
     */
    static String fold(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replaceAll("<[^>]+>", " ")
                .replaceAll("([\\p{Punct}&&[^.!?;,]]|[«»“”„—–])+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static int clampLevel(int level) {
        // Out-of-range levels are clamped, not refused. For example, 0 becomes 1 and 7 becomes 3.
        return Math.max(LEVEL_WEAK, Math.min(LEVEL_STRONG, level));
    }

    /**
     * These weights are the only ranking key in admit: strong 1.00, medium 0.65, weak 0.35.
     */
    static double strengthOf(int level) {
        return switch (clampLevel(level)) {
            case LEVEL_STRONG -> 1.00;
            case LEVEL_MEDIUM -> 0.65;
            default -> 0.35;
        };
    }
}
