package com.eldanix.carecall;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.cards.Briefing;
import com.eldanix.cards.BriefingAssignment;
import com.eldanix.cards.BriefingAssignmentId;
import com.eldanix.cards.BriefingAssignmentRepository;
import com.eldanix.cards.BriefingRepository;
import com.eldanix.cards.CardAnalytics;
import com.eldanix.cards.CardTexts;
import com.eldanix.cards.CardZones;
import com.eldanix.cards.UserCardState;
import com.eldanix.cards.UserCardStateId;
import com.eldanix.cards.UserCardStateRepository;
import com.eldanix.cluster.DbLeaseService;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * The grandfather's call — an oral check of the user's briefings.
 * <p>
 * On working days at a fixed local time the system rings the user through the
 * {@link SystemMamaService} channel and asks one question about a briefing that is overdue,
 * due soon or up for repetition. The user answers by voice (or typed text), and the result
 * is recorded on the briefing assignment.
 */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class GrandpaCallService {

    static final String CARD = "briefing";
    /**
     * Local time in the user's zone.
     */
    static final LocalTime CALL_AT = LocalTime.of(11, 0);
    static final Duration CALL_WINDOW = Duration.ofMinutes(5);
    /** For how many days before the control date we already ask about the topic */
    static final Duration DUE_AHEAD = Duration.ofDays(3);
    /** How long to "rest" from a specific topic after a correct voice answer (repeats are not taken back to back) */
    static final Duration CORRECT_REST = Duration.ofDays(7);

    private static final Logger log = LoggerFactory.getLogger(GrandpaCallService.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static volatile JsonNode phrases;

    private final UserCardStateRepository states;
    private final UserRepository users;
    private final BriefingRepository briefings;
    private final BriefingAssignmentRepository assignments;
    private final SystemMamaService callers;
    private final DbLeaseService leases;
    private final CareAudioTranscriber transcriber;
    private final Clock clock;

    @Value("${layers.cards.grandpa-call.enabled:false}")
    boolean enabled;
    @Autowired(required = false)
    CardZones zones;
    @Autowired(required = false)
    CardAnalytics analytics;
    /**
     * Stays null when no PlatformTransactionManager bean exists.
     */
    private TransactionTemplate perUser;

    /** Each user is handled in its own short transaction: one failure does not roll back the others */
    @Autowired(required = false)
    void transactions(PlatformTransactionManager manager) {
        TransactionTemplate template = new TransactionTemplate(manager);
        // REQUIRES_NEW gives each user a separate commit, even if tick() runs inside an outer
        // transaction.
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.perUser = template;
    }

    @Autowired
    public GrandpaCallService(
        UserCardStateRepository states,
        UserRepository users,
        BriefingRepository briefings,
        BriefingAssignmentRepository assignments,
        SystemMamaService callers,
        DbLeaseService leases,
        CareAudioTranscriber transcriber
    ) {
        // All time decisions read this clock; local days come from clock.withZone().
        this(states, users, briefings, assignments, callers, leases, transcriber, Clock.systemUTC());
    }

    GrandpaCallService(
        UserCardStateRepository states,
        UserRepository users,
        BriefingRepository briefings,
        BriefingAssignmentRepository assignments,
        SystemMamaService callers,
        DbLeaseService leases,
        CareAudioTranscriber transcriber,
        Clock clock
    ) {
        this.states = states;
        this.users = users;
        this.briefings = briefings;
        this.assignments = assignments;
        this.callers = callers;
        this.leases = leases;
        this.transcriber = transcriber;
        this.clock = clock;
    }

    /** For which reason the topic is up for today */
    enum Reason {
        OVERDUE,
        DUE,
        REPEAT
    }

    /** The topic to talk about and the reason to ask. */
    record Topic(Briefing briefing, BriefingAssignment assignment, Reason reason, Date until) {
    }

    /** What the user hears and sees during the call. The options are numbered — it's easier than a paraphrase. */
    public record Prompt(
        UUID briefingId,
        String title,
        int question,
        String reason,
        String intro,
        String questionText,
        List<String> options,
        String ask,
        String speech,
        String lang,
        String voice,
        String askAudio
    ) {
    }

    /** Result of the answer check. */
    public record Verdict(boolean correct, String text, String answer, String audio) {
    }

    public boolean enabled() {
        return enabled;
    }

    /** Periodic check. The work is leased: only one replica sends the call. */
    @Scheduled(fixedDelayString = "${layers.cards.grandpa.poll-ms:60000}")
    public void tick() {
        if (!enabled) {
            return;
        }
        // An empty result means another holder has the lease. Its 55 s term is shorter than the
        // default 60 s poll delay, so the lease has lapsed by the next tick.
        if (leases.tryAcquire("cards:grandpa:schedule", 55_000L).isEmpty()) {
            return;
        }
        // The list is read once per tick. Each entry is re-read below, so a change made in between
        // still counts.
        for (UserCardState listed : states.findByCardIdAndState(CARD, "active")) {
            UUID userId = listed.getUserId();
            try {
                // The state is re-read inside the per-user transaction before deciding to ring.
                Supplier<Integer> one =
                    () ->
                        states
                            .findById(new UserCardStateId(userId, CARD))
                            .filter(fresh -> "active".equals(fresh.getState()))
                            .flatMap(fresh -> users.findById(userId).map(user -> process(user, fresh)))
                            .orElse(0);
                // Without a transaction manager the work runs without its own transaction.
                // execute() may return null, hence the null check below.
                Integer attempt = perUser == null ? one.get() : perUser.execute(status -> one.get());
                // The ring is sent only after the per-user transaction has finished,
                // so it never refers to a call state that was not stored.
                if (attempt != null && attempt > 0) {
                    // If the ring throws, the attempt stays counted in the stored state; the
                    // exception is only logged below.
                    callers.ringGrandpa(userId);
                    record(userId, "grandpa_call_rung", Map.of("attempt", attempt));
                }
            } catch (Exception failed) {
                // A per-user failure does not break the scheduler for the others.
                log.warn("Grandpa schedule failed. userId={} type={}", userId, failed.getClass().getSimpleName());
            }
        }
    }

    /**
     * Decides whether to ring the user now: never on weekends, while snoozed, without a topic,
     * or outside the morning window and the single follow-up call.
     *
     * @return the number of the current call attempt, or 0 if we do not call now
     */
    int process(User user, UserCardState state) {
        ZoneId zone = zone(user);
        // The weekday, the window and "today" are all judged in the user's zone.
        ZonedDateTime now = ZonedDateTime.now(clock.withZone(zone));
        // Snooze is compared as an absolute instant, not in the user's zone.
        if (state.getSnoozedUntil() != null && state.getSnoozedUntil().toInstant().isAfter(clock.instant())) {
            return 0;
        }
        DayOfWeek day = now.getDayOfWeek();
        if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) {
            // The check happens on working days only.
            return 0;
        }
        if (topic(user.getId()).isEmpty()) {
            // No topic — nothing to ask about.
            return 0;
        }
        boolean answeredToday = sameLocalDay(state.getLastAnsweredAt(), now);
        boolean calledToday = sameLocalDay(state.getLastCallAt(), now);

        LocalTime time = now.toLocalTime();
        // The window is [11:00, 11:05) in the user's own zone, and the default 60 s poll lands at
        // least one tick in it. Because ring() saves lastCallAt, calledToday is true on later
        // ticks, so the window rings only once.
        if (!time.isBefore(CALL_AT) && time.isBefore(CALL_AT.plus(CALL_WINDOW)) && !calledToday && !answeredToday) {
            // The morning call inside the window; a new day starts the attempts afresh.
            state.setCallAttempts(0);
            return ring(state);
        }
        // The second call: 30 to 60 minutes after the first, if there has been no answer. Exactly one.
        if (calledToday && !answeredToday && state.getCallAttempts() == 1 && elapsed(state.getLastCallAt(), Duration.ofMinutes(30), Duration.ofMinutes(60))) {
            return ring(state);
        }
        return 0;
    }

    /** Records the call so that the same attempt is not rung twice. */
    private int ring(UserCardState state) {
        // calledToday and the 30–60 min follow-up window both read the lastCallAt written here.
        state.setLastCallAt(Date.from(clock.instant()));
        state.setCallAttempts(state.getCallAttempts() + 1);
        states.save(state);
        return state.getCallAttempts();
    }

    /**
     * Which topic to raise today: first what has already expired, then what must
     * pass soon, then a repetition at the briefing's cycle. A topic that was just answered
     * correctly is not taken again for a week.
     */
    Optional<Topic> topic(UUID userId) {
        Instant now = clock.instant();
        List<Topic> topics = new ArrayList<>();
        for (BriefingAssignment a : assignments.findByUserIdOrderByDueAtAsc(userId)) {
            Briefing b = briefings.findById(a.getBriefingId()).orElse(null);
            if (b == null || questions(b).isEmpty()) {
                continue; // nothing to ask about
            }
            // These fields are set by answer(). A correct voice check hides the topic for 7 days,
            // whatever its reason. A wrong answer does not hide it.
            if (
                a.getVoiceCheckedAt() != null &&
                Boolean.TRUE.equals(a.getVoiceCheckCorrect()) &&
                a.getVoiceCheckedAt().toInstant().plus(CORRECT_REST).isAfter(now)
            ) {
                continue;
            }
            if (!Boolean.TRUE.equals(a.getPassed())) {
                // Not passed yet: without a due date there is no deadline, so the topic is skipped.
                if (a.getDueAt() == null) {
                    continue;
                }
                Instant due = a.getDueAt().toInstant();
                if (!due.isAfter(now)) {
                    topics.add(new Topic(b, a, Reason.OVERDUE, a.getDueAt()));
                } else if (!due.minus(DUE_AHEAD).isAfter(now)) {
                    topics.add(new Topic(b, a, Reason.DUE, a.getDueAt()));
                }
            } else if (b.getRepeatMonths() != null && b.getRepeatMonths() > 0 && a.getCompletedAt() != null) {
                // The anchor is the date of the completed test, not the start of the assignment.
                Instant repeat = a.getCompletedAt()
                    .toInstant()
                    .atZone(ZoneOffset.UTC)
                    .plusMonths(b.getRepeatMonths())
                    .toInstant();
                // plusMonths clamps to the last day of the month. A test completed on 31 January
                // with a 1-month cycle repeats on 28 or 29 February. It is offered from 3 days
                // before that.
                if (!repeat.minus(DUE_AHEAD).isAfter(now)) {
                    topics.add(new Topic(b, a, Reason.REPEAT, Date.from(repeat)));
                }
            }
        }
        // The order follows the Reason enum: OVERDUE, then DUE, then REPEAT. Within one reason the
        // earliest date wins. Reordering the enum changes which topic is asked.
        return topics
            .stream()
            .min(Comparator.comparing((Topic t) -> t.reason().ordinal()).thenComparing(t -> t.until().toInstant()));
    }

    // /// The call itself

    /**
     * Builds the call for the user: the intro with the date, the question with numbered options
     * and the request to answer, in the user's language. The question changes from day to day.
     */
    public Prompt prompt(UUID userId) {
        requireEnabled();
        User user = users.findById(userId).orElseThrow();
        String lang = CardTexts.lang(user.getLang());
        Topic topic = topic(userId).orElseThrow(() -> new CareCallService.Refusal(HttpStatus.NOT_FOUND, "nothing_to_ask", ""));

        List<JsonNode> questions = questions(topic.briefing());
        // The same question is asked all day and the next one on the following day. Example: 3
        // questions on epoch day 20000 give index 2. The list is non-empty because topic() skips
        // briefings without questions.
        int index = Math.floorMod(LocalDate.now(clock.withZone(zone(user))).toEpochDay(), questions.size());
        JsonNode q = questions.get(index);
        List<String> options = options(q);

        String date = formatDate(topic.until(), zone(user), lang);
        String intro = phrase(
            lang,
            "intro." + topic.reason().name().toLowerCase(Locale.ROOT),
            Map.of("title", value(topic.briefing().getTitle()), "date", date)
        );
        String question = phrase(
            lang,
            "question",
            Map.of("question", q.path("text").asText(""), "options", numbered(options))
        );
        String ask = phrase(lang, "ask", Map.of());
        return new Prompt(
            topic.briefing().getId(),
            topic.briefing().getTitle(),
            index,
            topic.reason().name().toLowerCase(Locale.ROOT),
            intro,
            question,
            options,
            ask,
            String.join(" ", intro, question, ask),
            lang,
            "synthetic",
            CardVoiceController.url("grandpa", "ask", lang)
        );
    }

    /** The user picked up: the ring stops. */
    public void pickup(UUID userId) {
        requireEnabled();
        closeRinging(userId);
    }

    /**
     * Checks the spoken or typed answer and records the voice check on the assignment.
     */
    public Verdict answer(UUID userId, UUID briefingId, int question, MultipartFile audio, String typedText) {
        requireEnabled();
        User user = users.findById(userId).orElseThrow();
        String lang = CardTexts.lang(user.getLang());

        Briefing briefing = briefings
            .findById(briefingId)
            .orElseThrow(() -> new CareCallService.Refusal(HttpStatus.NOT_FOUND, "no_briefing", ""));
        BriefingAssignment assignment = assignments
            .findById(new BriefingAssignmentId(briefingId, userId))
            .orElseThrow(() -> new CareCallService.Refusal(HttpStatus.NOT_FOUND, "no_briefing", ""));

        List<JsonNode> questions = questions(briefing);
        // The index comes back from the client and is checked against the briefing's questions as
        // they are read now.
        if (question < 0 || question >= questions.size()) {
            throw new CareCallService.Refusal(HttpStatus.BAD_REQUEST, "bad_question", "");
        }
        // The answer arrived — the ring should stop.
        closeRinging(userId);

        // Non-blank typed text takes precedence, and the audio is then not read. The text is
        // trimmed and cut to 500 characters.
        String spoken = typedText != null && !typedText.isBlank()
            ? typedText.trim().substring(0, Math.min(500, typedText.trim().length()))
            : transcribe(user, audio, lang);

        JsonNode q = questions.get(question);
        List<String> options = options(q);
        int picked = match(spoken, options);
        if (picked < 0) {
            // Not understood: nothing is recorded, the user may answer again.
            return new Verdict(false, phrase(lang, "verdict.unclear", Map.of()), null,
                CardVoiceController.url("grandpa", "verdict.unclear", lang));
        }
        // A stored index outside the options makes every pick wrong and leaves the revealed answer
        // empty.
        int correctIndex = q.path("correct").asInt(-1);
        boolean correct = picked == correctIndex;
        String correctAnswer = correctIndex >= 0 && correctIndex < options.size() ? options.get(correctIndex) : "";

        // These three fields drive the 7-day rest in topic().
        assignment.setVoiceCheckedAt(Date.from(clock.instant()));
        assignment.setVoiceCheckQuestion(question);
        assignment.setVoiceCheckCorrect(correct);
        assignments.save(assignment);

        states
            .findById(new UserCardStateId(userId, CARD))
            .ifPresent(state -> {
                // lastAnsweredAt makes answeredToday true, which blocks both the morning call and
                // the follow-up for the rest of the local day.
                state.setLastAnsweredAt(Date.from(clock.instant()));
                state.setCallAttempts(0);
                states.save(state);
            });

        record(userId, "grandpa_call_answered", Map.of("briefingId", briefingId.toString(), "correct", correct));
        return new Verdict(
            correct,
            correct ? phrase(lang, "verdict.correct", Map.of()) : phrase(lang, "verdict.wrong", Map.of("answer", correctAnswer)),
            correctAnswer,
            CardVoiceController.url("grandpa", correct ? "verdict.correct" : "verdict.wrong", lang)
        );
    }

    /**
     * Words that name an option by its position: digits, cardinal and ordinal numerals
     * in Russian, English and Spanish.
     */
    private static final List<List<String>> ORDINALS = List.of(
        List.of("1", "один", "первый", "первое", "первая", "первую", "first", "one", "uno", "primero", "primera"),
        List.of("2", "два", "второй", "второе", "вторая", "вторую", "second", "two", "dos", "segundo", "segunda"),
        List.of("3", "три", "третий", "третье", "третья", "третью", "third", "three", "tres", "tercero", "tercera"),
        List.of("4", "четыре", "четвертый", "четвертое", "четвертая", "fourth", "four", "cuatro", "cuarto", "cuarta"),
        List.of("5", "пять", "пятый", "пятое", "пятая", "fifth", "five", "cinco", "quinto", "quinta")
    );

    /** The shortest root that counts as "the form of the same word". */
    private static final int MIN_ROOT = 4;

    /**
     * Matches what was heard to one of the options. An option named by its number wins;
     * otherwise the option whose significant words were heard best is taken.
     *
     * @return the index of the option, or -1 if it is impossible to distinguish
     */
    static int match(String spoken, List<String> options) {
        if (spoken == null || spoken.isBlank() || options.isEmpty()) {
            return -1;
        }
        String normalized = normalize(spoken);
        Set<String> words = new HashSet<>(List.of(normalized.split(" ")));

        // An option named by its number is taken at once
        int byNumber = -1;
        // Only the first five options can be named by number, and only numbers that exist count:
        // "4" with three options is ignored.
        for (int i = 0; i < options.size() && i < ORDINALS.size(); i++) {
            for (String token : ORDINALS.get(i)) {
                // Tokens go through the same normalize() as the heard text, so accents and ё
                // compare alike on both sides.
                if (words.contains(normalize(token))) {
                    if (byNumber >= 0 && byNumber != i) {
                        return -1; // two different numbers were named
                    }
                    byNumber = i;
                }
            }
        }
        if (byNumber >= 0) {
            return byNumber;
        }

        // Words are compared by their root, so different forms of one word still match
        int best = -1;
        // Starting at 0 means an option with no heard word can never be chosen.
        double bestScore = 0;
        boolean tie = false;
        for (int i = 0; i < options.size(); i++) {
            Set<String> optionWords = significant(normalize(options.get(i)));
            // An option made only of words shorter than 4 letters cannot be matched by its
            // wording.
            if (optionWords.isEmpty()) continue;

            long common = optionWords
                .stream()
                .filter(w -> words.stream().anyMatch(h -> sameRoot(h, w)))
                .count();
            double score = (double) common / optionWords.size();
            if (score > bestScore) {
                bestScore = score;
                best = i;
                tie = false;
            } else if (score == bestScore && score > 0) {
                tie = true;
            }
        }
        // At least about a third of the option's significant words must be heard.
        // In case of a draw it is better to ask again than to count the wrong answer.
        return bestScore >= 0.34 && !tie ? best : -1;
    }

    /** Two words are the same if equal or sharing the same first letters (4 or 5): "метода"—"методом". */
    private static boolean sameRoot(String heard, String option) {
        if (heard.equals(option)) return true;
        // Compares up to 5 leading letters and never fewer than 4. "test" matches "testing". A
        // heard word of 3 letters matches nothing, since option words have at least 4.
        int n = Math.min(5, Math.min(heard.length(), option.length()));
        return n >= MIN_ROOT && heard.regionMatches(0, option, 0, n);
    }

    private static Set<String> significant(String text) {
        Set<String> out = new HashSet<>();
        for (String w : text.split(" ")) {
            if (w.length() >= 4) {
                out.add(w);
            }
        }
        return out;
    }

    /**
     * Lowercase, without diacritics and punctuation, Ё is folded into Е.
     */
    static String normalize(String value) {
        // NFD splits an accented letter into its base and a combining mark, so stripping marks
        // turns "é" into "e".
        String s = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .replace('ё', 'е');
        // Runs of other characters become one space, so split(" ") yields no empty words unless
        // the whole text is empty.
        return s.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** Transcribes the recorded answer; missing audio, empty or failed recognition is refused. */
    private String transcribe(User user, MultipartFile audio, String lang) {
        if (audio == null || audio.isEmpty()) {
            throw new CareCallService.Refusal(HttpStatus.BAD_REQUEST, "audio_required",
                phrase(lang, "verdict.unclear", Map.of()));
        }
        Path temporary = null;
        try {
            temporary = Files.createTempFile("grandpa-call-", ".audio");
            try (InputStream in = audio.getInputStream()) {
                Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
            }
            String text = transcriber.transcribe(temporary, lang, user.getId());
            if (text == null || text.isBlank()) {
                throw new CareCallService.Refusal(HttpStatus.UNPROCESSABLE_ENTITY, "nothing_heard",
                    phrase(lang, "verdict.unclear", Map.of()));
            }
            return text;
        } catch (CareAudioTranscriber.Unavailable unavailable) {
            throw new CareCallService.Refusal(HttpStatus.SERVICE_UNAVAILABLE, "stt_unavailable",
                phrase(lang, "verdict.unclear", Map.of()));
        } catch (IOException io) {
            throw new CareCallService.Refusal(HttpStatus.BAD_REQUEST, "audio_required",
                phrase(lang, "verdict.unclear", Map.of()));
        } finally {
            // The temporary file is removed whether transcription succeeds or is refused; a failed
            // delete is ignored.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Stops the ring if it is still open. */
    private void closeRinging(UUID userId) {
        try {
            // Any exception is swallowed, so a failing ring service never blocks pickup or answer.
            callers.closeGrandpaRinging(userId);
        } catch (Exception ignored) {
            // No active ring is normal.
            log.debug("Grandpa ring was already closed for {}", userId);
        }
    }

    /** Questions of a briefing: only those with at least two options and an integer correct index. */
    private static List<JsonNode> questions(Briefing briefing) {
        List<JsonNode> out = new ArrayList<>();
        try {
            JsonNode node = JSON.readTree(value(briefing.getQuestionsJson()));
            if (node.isArray()) {
                node.forEach(q -> {
                    // A correct index written as text, such as "1", fails isInt() and drops the
                    // question.
                    if (q.path("options").isArray() && q.path("options").size() > 1 && q.path("correct").isInt()) {
                        out.add(q);
                    }
                });
            }
        } catch (Exception ignored) {
            // Broken JSON means no questions.
        }
        return out;
    }

    private static List<String> options(JsonNode question) {
        List<String> out = new ArrayList<>();
        question.path("options").forEach(o -> out.add(o.asText("")));
        return out;
    }

    /** The options are read out numbered: "1 — ...; 2 — ...". */
    private static String numbered(List<String> options) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            // Numbering starts at 1 to match the first ORDINALS row, which stands for option index
            // 0.
            parts.add((i + 1) + " — " + options.get(i));
        }
        return String.join("; ", parts);
    }

    private static String formatDate(Date date, ZoneId zone, String lang) {
        // The date is shown in the user's zone. A REPEAT date computed in UTC can therefore show
        // as the neighbouring day.
        LocalDate day = date.toInstant().atZone(zone).toLocalDate();
        return switch (lang) {
            case "en" -> day.format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH));
            case "es" -> day.format(DateTimeFormatter.ofPattern("dd/MM"));
            default -> day.format(DateTimeFormatter.ofPattern("dd.MM"));
        };
    }

    /** Phrase by key with variables `{{name}}` + fallback to ru + removal of unfilled variables. */
    static String phrase(String lang, String key, Map<String, ?> vars) {
        JsonNode deck = catalog().path("phrases");
        JsonNode node = deck.path(CardTexts.lang(lang)).path(key);
        if (!node.isTextual()) {
            node = deck.path("ru").path(key);
        }
        // If neither language has the key, the key itself becomes the text.
        String text = node.isTextual() ? node.asText() : key;
        for (Map.Entry<String, ?> e : vars.entrySet()) {
            text = text.replace("{{" + e.getKey() + "}}", String.valueOf(e.getValue()));
        }
        // Example: "{{title}} by {{date}}" with only a title X given becomes "X by".
        return text.replaceAll("\\{\\{[^}]*}}", "").trim();
    }

    /** The phrase catalogue, loaded lazily from the classpath. */
    static JsonNode catalog() {
        // Concurrent first calls may each read the file, and each gets a full tree. A failed load
        // leaves the cache empty, so the next call tries again.
        JsonNode value = phrases;
        if (value == null) {
            try (InputStream in = new ClassPathResource("cards/grandpa/phrases.json").getInputStream()) {
                phrases = value = JSON.readTree(in);
            } catch (Exception e) {
                throw new IllegalStateException("Grandpa phrases are missing", e);
            }
        }
        return value;
    }

    private void requireEnabled() {
        if (!enabled) {
            throw new CareCallService.Refusal(HttpStatus.NOT_FOUND, "grandpa_call_off", "");
        }
    }

    private ZoneId zone(User user) {
        // Without a CardZones bean the zone is resolved statically.
        return zones != null ? zones.of(user) : CardZones.resolveWithoutNode(user);
    }

    private void record(UUID userId, String type, Map<String, Object> data) {
        if (analytics != null) {
            analytics.record(userId, type, data);
        }
    }

    private boolean elapsed(Date start, Duration minimum, Duration maximum) {
        if (start == null) {
            return false;
        }
        Duration age = Duration.between(start.toInstant(), clock.instant());
        // The range is half-open: exactly 30 min qualifies, exactly 60 min does not.
        return age.compareTo(minimum) >= 0 && age.compareTo(maximum) < 0;
    }

    private static boolean sameLocalDay(Date value, ZonedDateTime now) {
        // A null value never counts as today.
        return value != null && value.toInstant().atZone(now.getZone()).toLocalDate().equals(now.toLocalDate());
    }

    private static String value(String v) {
        return v == null ? "" : v;
    }
}
