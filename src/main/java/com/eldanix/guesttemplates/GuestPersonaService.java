package com.eldanix.guesttemplates;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The in-page guide behind {@code /t/<slug>}: answers a short question about
 * the document using only its own context, under caps per visit (signed
 * anonymous token), per address per hour, and a process-wide daily ceiling.
 * The server verifies the visit token's signature, so a tampered token does
 * not grant fresh quota.
 */
public class GuestPersonaService {

    private static final Logger LOG = LoggerFactory.getLogger(GuestPersonaService.class);

    /** One single-shot model call: (system prompt, user question) -> answer. */
    @FunctionalInterface
    public interface Answerer {
        String answer(String systemPrompt, String question) throws Exception;
    }

    /** Asked questions land here (slug/locale/question only). */
    @FunctionalInterface
    public interface QuestionLog {
        void save(String slug, String locale, String question);
    }

    public enum Status { ANSWERED, VISIT_LIMIT, ADDRESS_LIMIT, DAILY_LIMIT, UNAVAILABLE }

    /** Questions per visit. */
    static final int QUESTIONS_PER_VISIT = 5;
    /** Questions per source address per hour. */
    static final int QUESTIONS_PER_ADDRESS_PER_HOUR = 30;
    static final int MAX_QUESTION_CHARS = 500;
    static final int MAX_ANSWER_CHARS = 900;

    /** What the gate returns: the answer (or why not), echo of the visit
     *  token the client must persist to keep its count, and remaining quota. */
    public record Reply(Status status, String answer, String visit, int remaining) {}

    private final Answerer answerer;
    private final QuestionLog log;
    private final Clock clock;
    private final int dailyAnswers;

    /**
     * The key is drawn once per instance, so visit tokens minted before a restart, or by another
     * instance, no longer verify and are replaced with fresh ones that start at a zero count.
     */
    private final byte[] key = new byte[32];
    /**
     * Counters are changed in place, which Caffeine does not treat as a write, so a visit entry
     * expires a day after it was created, not a day after its last question.
     */
    private final Cache<String, java.util.concurrent.atomic.AtomicInteger> byVisit =
            Caffeine.newBuilder().maximumSize(200_000).expireAfterWrite(Duration.ofDays(1)).build();
    /**
     * Same rule as above: the hourly window starts at an address's first question and does not
     * slide.
     */
    private final Cache<String, java.util.concurrent.atomic.AtomicInteger> byAddress =
            Caffeine.newBuilder().maximumSize(50_000).expireAfterWrite(Duration.ofHours(1)).build();

    /** Daily ceiling is process-local: a restart re-opens it, the
     *  per-visit/per-address caps still hold. */
    private LocalDate day;
    private int answeredToday;

    public GuestPersonaService(Answerer answerer, QuestionLog log, Clock clock, int dailyAnswers) {
        this.answerer = answerer;
        this.log = log;
        this.clock = clock;
        // A negative ceiling acts as zero, and then every question that passes the other caps gets
        // DAILY_LIMIT.
        this.dailyAnswers = Math.max(0, dailyAnswers);
        new SecureRandom().nextBytes(key);
    }

    // ── visit token: <uuid>.<base64url hmac> ─────────────────────────────────

    /** Returns the token unchanged when its signature verifies, otherwise a
     *  freshly minted one — so a tampered counter is simply discarded. */
    String visitOf(String token) {
        if (token != null) {
            int dot = token.indexOf('.');
            // dot > 0 demands a non-empty id before the first dot; a UUID holds no dots, so the
            // rest must be exactly the signature.
            if (dot > 0) {
                String id = token.substring(0, dot);
                // MessageDigest.isEqual takes the same time wherever the bytes differ, so timing
                // does not reveal how much of a signature matched.
                if (MessageDigest.isEqual(
                        sign(id).getBytes(StandardCharsets.US_ASCII),
                        token.substring(dot + 1).getBytes(StandardCharsets.US_ASCII))) {
                    return token;
                }
            }
        }
        String id = UUID.randomUUID().toString();
        return id + "." + sign(id);
    }

    public Reply ask(GuestTemplateCatalog.Template template, GuestTemplatePersona persona,
                     String question, String visitToken, String address) {
        String visit = visitOf(visitToken);

        // The visit cap is only checked here; the count rises only after an answer is delivered.
        var visits = byVisit.get(visit, k -> new java.util.concurrent.atomic.AtomicInteger());
        if (visits.get() >= QUESTIONS_PER_VISIT) {
            return new Reply(Status.VISIT_LIMIT, null, visit, 0);
        }
        // Any address that is not IP-like is counted under the single "unknown" bucket, so all
        // such requests share 30 questions an hour.
        String ip = (address != null && IP_LIKE.matcher(address).matches()) ? address : "unknown";
        var perAddress = byAddress.get(ip, k -> new java.util.concurrent.atomic.AtomicInteger());
        // The address count rises before the daily and model steps, so refused or failed questions
        // still use up the hourly quota.
        if (perAddress.incrementAndGet() > QUESTIONS_PER_ADDRESS_PER_HOUR) {
            return new Reply(Status.ADDRESS_LIMIT, null, visit, QUESTIONS_PER_VISIT - visits.get());
        }

        // The daily slot is taken before the model call and is not given back when the call fails
        // or returns nothing.
        if (!takeDailySlot()) {
            return new Reply(Status.DAILY_LIMIT, null, visit, QUESTIONS_PER_VISIT - visits.get());
        }

        // The scrubbed text is what both the model and the question log receive.
        String clean = scrub(question);
        String answer;
        try {
            answer = trimAnswer(answerer.answer(systemPrompt(template, persona), clean));
        } catch (Exception e) {
            return new Reply(Status.UNAVAILABLE, null, visit, QUESTIONS_PER_VISIT - visits.get());
        }
        // A blank answer is treated like a failure, and the visit is not charged.
        if (answer.isEmpty()) {
            return new Reply(Status.UNAVAILABLE, null, visit, QUESTIONS_PER_VISIT - visits.get());
        }

        int used = visits.incrementAndGet();
        try {
            log.save(template.slug(), persona.locale(), clean);
        } catch (RuntimeException e) {
            LOG.warn("persona: question for '{}' not saved: {}", template.slug(), e.toString());
        }
        // Concurrent questions on one visit can push used past the cap; the clamp keeps remaining
        // at zero or above.
        return new Reply(Status.ANSWERED, answer, visit, Math.max(0, QUESTIONS_PER_VISIT - used));
    }

    private synchronized boolean takeDailySlot() {
        // The day rolls over at midnight UTC, whatever the server's zone.
        LocalDate today = LocalDate.now(clock.withZone(ZoneOffset.UTC));
        if (!today.equals(day)) {
            day = today;
            answeredToday = 0;
        }
        if (answeredToday >= dailyAnswers) return false;
        answeredToday++;
        return true;
    }

    // ── text hygiene ─────────────────────────────────────────────────────────

    static String scrub(String question) {
        String q = question == null ? "" : question.strip();
        // Truncation happens before masking, so masks can make the result a few characters longer
        // or shorter than 500.
        if (q.length() > MAX_QUESTION_CHARS) q = q.substring(0, MAX_QUESTION_CHARS);
        q = EMAIL.matcher(q).replaceAll("[email]");
        // PHONE needs seven or more digits, with optional separators between them, e.g. "+7 (912)
        // 345-67-89"; a plain "123456" is left for LONG_NUMBER, and an ISO date is not matched.
        q = PHONE.matcher(q).replaceAll("[number]");
        q = LONG_NUMBER.matcher(q).replaceAll("[number]");
        // Control characters become spaces; all whitespace collapses to single spaces.
        q = q.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        return q;
    }

    /** Caps the answer length, cutting at the last space where possible. */
    static String trimAnswer(String raw) {
        String a = raw == null ? "" : raw.strip();
        if (a.length() <= MAX_ANSWER_CHARS) return a;
        // The space is searched for at or before index 900, so the kept text is at most 900
        // characters plus the ellipsis. With no usable space it is a hard cut at 900.
        int cut = a.lastIndexOf(' ', MAX_ANSWER_CHARS);
        return (cut > 0 ? a.substring(0, cut) : a.substring(0, MAX_ANSWER_CHARS)) + "…";
    }

    static String systemPrompt(GuestTemplateCatalog.Template template, GuestTemplatePersona persona) {
        List<String> rules = new ArrayList<>();
        rules.add("You are " + persona.name()
                + ", an AI assistant (an illustrated character, not a real person) helping a visitor fill in one document: \""
                + template.title() + "\".");
        rules.add("Answer only about this document, using only the reference below.");
        rules.add("Do not invent laws, deadlines, fees or amounts. If the reference does not say, say you do not know and suggest where to check.");
        rules.add("Never ask for personal data (names, phone numbers, addresses, ID numbers).");
        rules.add("Reply in the language of the question (default: " + persona.locale()
                + "), in 3 to 6 short lines, plain text without markdown.");
        rules.add("Reference:");
        // The persona context goes last, after "Reference:", so the rules above always come before
        // it.
        rules.add(persona.context());
        return String.join("\n", rules);
    }

    private String sign(String id) {
        try {
            // A new Mac for each call, because a Mac instance cannot be shared between concurrent
            // asks.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(id.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException(e); // JDK always has HmacSHA256
        }
    }

    /** The gate-response body for a reply; {@code answer} only when present. */
    static Map<String, Object> body(Reply r) {
        // Map.of rejects null values, so the answer key is added only when an answer exists.
        return r.answer() == null
                ? Map.of("status", r.status().name().toLowerCase(Locale.ROOT), "visit", r.visit(),
                        "remaining", r.remaining())
                : Map.of("status", r.status().name().toLowerCase(Locale.ROOT), "answer", r.answer(),
                        "visit", r.visit(), "remaining", r.remaining());
    }

    private static final Pattern IP_LIKE = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");
    private static final Pattern EMAIL = Pattern.compile("[\\p{L}0-9._%+-]+@[\\p{L}0-9.-]+\\.[\\p{L}]{2,}");
    private static final Pattern PHONE = Pattern.compile("\\+?(?<!\\d)(?!\\d{4}-\\d{2}-\\d{2}(?!\\d))\\d(?:[\\s().-]*\\d){6,}");
    /** Runs of six or more digits are masked before the question is sent to the model. */
    private static final Pattern LONG_NUMBER = Pattern.compile("\\d{6,}");
}
