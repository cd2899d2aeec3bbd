/*
 * Runs the life of a consultation case held in DeloStore. A person starts a case for a schema,
 * stores answers, may get follow-up questions and a built case file (JSON plus DOCX), then
 * publishes it so verified lawyers in the same country can make offers, and accepts one. Every
 * person-side call opens the case by its UUID and a random token; only the SHA-256 hash of that
 * token is stored. A second hashed token in the case JSON backs a read-only share link. Answers
 * live as one JSON object, and derived data (follow-ups, built file data, share hash) in the case
 * JSON, each rewritten whole on update. Status moves from draft to built to published to matched,
 * and the optional Writer's model text is replaced by rule-built content when it is absent or
 * fails.
 */
package com.eldanix.delo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Case Consultant's rules: intake, building the case file, capability URLs,
 * the anonymous summary, the offer flow and the lawyer side.
 *
 * The prose lives in the schemas and the DOCX layout in {@link DeloDocx}.
 */
public final class DeloService {

    private static final Logger log = LoggerFactory.getLogger(DeloService.class);

    /** How long a draft case is kept. */
    public static final Duration DRAFT_TTL = Duration.ofDays(30);
    /** How long a published case is kept. */
    public static final Duration PUBLISHED_TTL = Duration.ofDays(90);

    /**
     * Longest answer kept, in chars after stripping; a longer one rejects the whole call instead
     * of being clipped.
     */
    static final int MAX_ANSWER = 2000;
    /**
     * Cap on follow-up questions. They get ids x1, x2 and are then accepted by answer as keys next
     * to the schema's own question ids.
     */
    static final int MAX_EXTRA = 2;

    /**
     * Serves twice: scrub masks matches anywhere in a text, and publish uses matches() to check a
     * whole contact address. \p{L} admits non-Latin letters in both parts.
     */
    static final Pattern EMAIL = Pattern.compile("[\\p{L}0-9._%+-]+@[\\p{L}0-9.-]+\\.[\\p{L}]{2,}");
    /** Seven or more digits, optionally separated by spaces, brackets, dots or dashes. An ISO date is not matched. */
    static final Pattern PHONE = Pattern.compile("\\+?(?<!\\d)(?!\\d{4}-\\d{2}-\\d{2}(?!\\d))\\d(?:[\\s().-]*\\d){6,}");
    /** Account, ID or registration numbers. */
    static final Pattern LONG_NUMBER = Pattern.compile("\\d{6,}");
    /** 45,000 or 45000.50. A period is the cent point, never a thousands separator. */
    static final Pattern MONEY = Pattern.compile("(\\d[\\d,\\s]*)(?:\\.(\\d{1,2}))?");
    /**
     * Case ids come from UUID.randomUUID in start. Anything that is not 36 chars of lowercase hex
     * and dashes becomes a 404 before the store is asked.
     */
    private static final Pattern ID = Pattern.compile("^[0-9a-f-]{36}$");
    /**
     * Shape of newToken's output: 32 random bytes are 256 bits, and 256 / 6 = 42.67, so unpadded
     * base64url needs 43 chars.
     */
    private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_-]{43}$"); // 32 bytes, base64url
    /** Currencies an offer may be made in. */
    private static final Set<String> CURRENCIES = Set.of("PHP", "USD");

    /** Turns a system prompt and a transcript into the model's reply. */
    @FunctionalInterface
    public interface Writer {
        /** @param system the rules and the task
         *  @param transcript the answers, scrubbed */
        String write(String system, String transcript) throws Exception;
    }

    /** Tells a person a lawyer has answered. Optional, so the service runs without it. */
    @FunctionalInterface
    public interface Notifier {
        /**
         * Called from offer with the case's contact e-mail, the person's case URL (without token)
         * and the case language; a RuntimeException from it is logged there and the offer stands.
         */
        void offerArrived(String to, String caseUrl, String lang);
    }

    /** A refused request, with an HTTP status and an error code. */
    public static final class Rejected extends RuntimeException {
        /**
         * HTTP status the caller should answer with, e.g. 404 for an unknown case, 401 for a bad
         * token, 409 for a wrong status.
         */
        public final int status;
        public final String code;

        /**
         * The code doubles as the exception message, so a log line shows the same code the client
         * gets.
         */
        public Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Returned once by start. The token here is its only plain copy, since the store keeps just
     * its hash.
     */
    public record Started(String id, String token, DeloSchema schema) {}

    /**
     * Looked up by schemaOf and inbox as country + "/" + topic; a template slug from a schema also
     * resolves through schemaFor.
     */
    private final Map<String, DeloSchema> schemas;
    private final DeloStore store;
    private final Writer writer;
    private final Notifier notifier;
    private final Clock clock;
    private final String publicBaseUrl;
    /**
     * One mapper serves every read and write of the answers column and the case JSON.
     */
    private final ObjectMapper json = new ObjectMapper();
    /**
     * Source of the 32 bytes behind every case token and share token.
     */
    private final SecureRandom random = new SecureRandom();

    public DeloService(Map<String, DeloSchema> schemas, DeloStore store,
                       Writer writer, Notifier notifier, Clock clock, String publicBaseUrl) {
        // Map.copyOf gives an immutable snapshot, so later changes to the caller's map do not
        // reach the catalog; it also refuses null keys and values.
        this.schemas = Map.copyOf(schemas);
        this.store = store;
        this.writer = writer;
        this.notifier = notifier;
        this.clock = clock;
        // Trailing slashes are cut so every link built as base + "/delo/..." has a single slash; a
        // null base gives relative links.
        this.publicBaseUrl = publicBaseUrl == null ? "" : publicBaseUrl.replaceAll("/+$", "");
    }

    // --- catalog ------------------------------------------------------------

    public Optional<DeloSchema> schemaFor(String slugOrKey) {
        // Null returns empty before Map.get, which on the immutable copy would throw. A direct key
        // wins; otherwise the first schema whose templates list the value is used.
        if (slugOrKey == null) {
            return Optional.empty();
        }
        DeloSchema direct = schemas.get(slugOrKey);
        if (direct != null) {
            return Optional.of(direct);
        }
        // If several schemas share a template slug, the match depends on the map's iteration
        // order, which Map.copyOf does not fix.
        return schemas.values().stream().filter(s -> s.templates().contains(slugOrKey)).findFirst();
    }

    /**
     * The immutable copy itself is returned, so callers cannot alter the catalog through it.
     */
    public Map<String, DeloSchema> schemas() {
        return schemas;
    }

    // --- intake -------------------------------------------------------------

    public Started start(String slugOrKey, String from, boolean consent) {
        // Consent is checked before the topic lookup, so a missing consent yields 400 even for an
        // unknown topic.
        if (!consent) {
            throw new Rejected(400, "ERR_DELO_CONSENT");
        }
        DeloSchema s = schemaFor(slugOrKey).orElseThrow(() -> new Rejected(404, "ERR_DELO_TOPIC"));
        Instant now = clock.instant();
        String id = UUID.randomUUID().toString();
        // Only hash(token) goes to the store; losing the returned token means losing access to the
        // case.
        String token = newToken();
        // The template slug is kept only when the caller arrived through one; a direct schema key
        // stores null here.
        String template = s.templates().contains(slugOrKey) ? slugOrKey : null;
        // A new case is a draft with answers "{}" and no case JSON, summary, region, file or
        // contact; it expires DRAFT_TTL (30 days) from now. cleanFrom drops a from value that is
        // not a short lowercase slug.
        store.insert(new DeloStore.Case(id, hash(token), s.country(), s.topic(), template, s.lang(),
                cleanFrom(from), "{}", null, null, null, null,
                "draft", null, null, null, now, now, null, now.plus(DRAFT_TTL)));
        // Events carry the id, country and topic, so they can be counted per schema.
        store.event(id, "started", s.country(), s.topic(), now);
        return new Started(id, token, s);
    }

    public Map<String, String> answer(String id, String token, Map<String, String> incoming) {
        // Merges incoming answers into the stored ones. An unknown question id rejects the whole
        // call before anything is saved, a blank value deletes the answer, schema questions are
        // normalised by validated, and follow-up answers (x1, x2) are stored as given.
        DeloStore.Case c = open(id, token);
        // Published and matched cases are frozen here; a built case may still be answered, but it
        // is then set back to draft below.
        if (!"draft".equals(c.status()) && !"built".equals(c.status())) {
            throw new Rejected(409, "ERR_DELO_LOCKED");
        }
        DeloSchema s = schemaOf(c);
        Map<String, String> answers = answersOf(c);
        Map<String, String> extra = extraQuestions(c);
        for (Map.Entry<String, String> e : incoming.entrySet()) {
            String qid = e.getKey();
            Optional<DeloSchema.Question> q = s.question(qid);
            if (q.isEmpty() && !extra.containsKey(qid)) {
                throw new Rejected(400, "ERR_DELO_QUESTION");
            }
            // A null value counts as empty and so removes the answer.
            String v = e.getValue() == null ? "" : e.getValue().strip();
            // Length is measured after stripping, so surrounding whitespace does not count toward
            // the 2000-char cap.
            if (v.length() > MAX_ANSWER) {
                throw new Rejected(400, "ERR_DELO_TOO_LONG");
            }
            if (v.isEmpty()) {
                answers.remove(qid);
                continue;
            }
            if (q.isPresent()) {
                v = validated(q.get(), v);
            }
            answers.put(qid, v);
        }
        // Status becomes draft even for a built case, so publish refuses it until build runs
        // again; the old file and summary stay on the row meanwhile.
        store.update(c.with(writeJson(answers), c.caseJson(), c.anonSummary(), c.region(), c.fileDocx(),
                "draft", c.contactEmail(), c.chosenOfferId(), clock.instant(), c.publishedAt()));
        // Existing keys keep their place in the LinkedHashMap and new ones are appended, so the
        // returned order follows the order answers were first given.
        return answers;
    }

    /**
     * Asks the writer, once per case, for at most two follow-up questions the
     * answers leave open; after that the stored ones are returned. Optional, so
     * a failure yields none.
     */
    public Map<String, String> followUps(String id, String token) {
        DeloStore.Case c = open(id, token);
        DeloSchema s = schemaOf(c);
        Map<String, String> have = extraQuestions(c);
        // Stored follow-ups win, so the writer is asked again only while none are stored; a run
        // that yields no usable questions stores an empty object and the next call asks again.
        // Without a writer this returns an empty map.
        if (!have.isEmpty() || writer == null) {
            return have;
        }
        Map<String, String> out = new LinkedHashMap<>();
        try {
            // The transcript gets an empty follow-up map, so only schema answers are shown to the
            // writer.
            String raw = writer.write(
                    system(s) + "\nTask: read the answers and ask at most " + MAX_EXTRA +
                            " short follow-up questions that a lawyer would need and that the answers do not cover yet."
                            + " Return JSON: {\"questions\": [\"...\"]}. If nothing is missing, return {\"questions\": []}.",
                    transcript(s, answersOf(c), Map.of()));
            // parseObject keeps the text from the first { to the last }, so prose or code fences
            // around the JSON are tolerated. A missing questions field gives a MissingNode, whose
            // loop runs zero times.
            JsonNode qs = parseObject(raw).path("questions");
            int n = 0;
            for (JsonNode q : qs) {
                // Model questions are scrubbed like answers. Empty or over-300-char ones are
                // skipped without using a slot, e.g. ["", "A", "B", "C"] yields x1=A and x2=B.
                String text = scrub(q.asText("")).strip();
                if (text.isEmpty() || text.length() > 300) {
                    continue;
                }
                n++;
                out.put("x" + n, text);
                if (n >= MAX_EXTRA) {
                    break;
                }
            }
        } catch (Exception e) {
            // Follow-ups are optional; a failure leaves none.
            log.info("delo: follow-ups unavailable: {}", e.getMessage());
            // Nothing is stored on failure, so a later call tries the writer again.
            return Map.of();
        }
        // putObject replaces any earlier extraQuestions object while the rest of the case JSON,
        // such as built data or the share hash, is kept.
        ObjectNode cj = caseNode(c);
        ObjectNode ex = cj.putObject("extraQuestions");
        out.forEach(ex::put);
        // Status is left as it is, unlike answer, which resets it to draft.
        store.update(c.with(c.answers(), cj.toString(), c.anonSummary(), c.region(), c.fileDocx(),
                c.status(), c.contactEmail(), c.chosenOfferId(), clock.instant(), c.publishedAt()));
        return out;
    }

    // --- the file -----------------------------------------------------------

    /** Builds the case file from the answers and stores it with the anonymous summary. */
    public ObjectNode build(String id, String token) {
        // Only draft and built cases build; every required schema question must be answered, while
        // follow-up answers are optional. Values need no recheck since answer already normalised
        // them.
        DeloStore.Case c = open(id, token);
        if (!"draft".equals(c.status()) && !"built".equals(c.status())) {
            throw new Rejected(409, "ERR_DELO_LOCKED");
        }
        DeloSchema s = schemaOf(c);
        Map<String, String> answers = answersOf(c);
        for (DeloSchema.Question q : s.questions()) {
            if (q.required() && !answers.containsKey(q.id())) {
                throw new Rejected(400, "ERR_DELO_MISSING");
            }
        }
        Map<String, String> extra = extraQuestions(c);
        // Today is the UTC calendar date, used both for the deadline flags and the file's
        // "Prepared on" line.
        LocalDate today = LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC);
        List<String> flags = flags(s, answers, today);

        ObjectNode out = json.createObjectNode();
        out.put("topic", s.topic());
        out.put("title", s.title());
        ArrayNode flagNode = out.putArray("flags");
        flags.forEach(flagNode::add);

        // ai stays null with no writer or when the call or its parsing throws, which selects the
        // rule-based branch below.
        JsonNode ai = null;
        if (writer != null) {
            try {
                ai = parseObject(writer.write(
                        system(s) + "\nTask: prepare the case file for a lawyer from the answers."
                                + " Use only facts from the answers; never invent laws, dates or amounts."
                                + " Replace any personal or company names with roles (the employee, the employer)."
                                + " Return JSON: {\"summary\": [\"up to 5 short lines\"],"
                                + " \"timeline\": [{\"date\": \"YYYY-MM-DD or as given\", \"event\": \"...\"}],"
                                + " \"questions\": [\"3-6 questions the person should ask the lawyer\"],"
                                + " \"anon\": \"3-5 sentences for a lawyer deciding to take the case: no names,"
                                + " no companies, no exact addresses, amounts rounded\"}.",
                        transcript(s, answers, extra)));
            } catch (Exception e) {
                log.info("delo: writer unavailable, building by rules: {}", e.getMessage());
            }
        }

        ArrayNode summary = out.putArray("summary");
        ArrayNode timeline = out.putArray("timeline");
        ArrayNode questions = out.putArray("questions");
        String anon;
        // Model output is used only if it has a non-empty summary array; otherwise any timeline or
        // questions it returned are ignored too.
        if (ai != null && ai.path("summary").isArray() && ai.path("summary").size() > 0) {
            // Every model string passes through add or scrub, masking e-mails and numbers the
            // model may echo. Caps: summary 5, questions 6, timeline 20 rows.
            ai.path("summary").forEach(x -> add(summary, x.asText(), 5));
            ai.path("timeline").forEach(x -> {
                if (timeline.size() >= 20) {
                    return;
                }
                ObjectNode row = timeline.addObject();
                // A timeline date is clipped to 40 chars and an event to 400, both after
                // scrubbing.
                row.put("date", clip(scrub(x.path("date").asText("")), 40));
                row.put("event", clip(scrub(x.path("event").asText("")), 400));
            });
            ai.path("questions").forEach(x -> add(questions, x.asText(), 6));
            // The model's anonymous text is clipped to 1200 chars; the structured part is put in
            // front of it further down.
            anon = clip(scrub(ai.path("anon").asText("")), 1200);
            out.put("by", "consultant");
        } else {
            // Without the writer: summary and timeline taken straight from the answers.
            for (DeloSchema.Question q : s.questions()) {
                // Rule-based: up to five text answers become summary lines in schema order, and
                // each date answer becomes a timeline row labelled with its question text. These
                // date rows have no cap.
                String v = answers.get(q.id());
                if (v != null && summary.size() < 5 && "text".equals(q.kind())) {
                    add(summary, v, 5);
                }
                if (v != null && "date".equals(q.kind())) {
                    ObjectNode t = timeline.addObject();
                    t.put("date", v);
                    t.put("event", q.ask());
                }
            }
            // No prose summary without the model; the structured part below stands alone as the
            // anonymous text.
            anon = "";
            out.put("by", "rules");
        }
        // The schema's own lawyer questions fill in when the model gave none or the rules branch
        // ran.
        if (questions.isEmpty()) {
            s.lawyerQuestions().forEach(x -> add(questions, x, 6));
        }
        // The answer to the first region question, if any.
        String region = answers.entrySet().stream()
                .filter(e -> s.question(e.getKey()).map(q -> "region".equals(q.kind())).orElse(false))
                .map(Map.Entry::getValue).findFirst().orElse("");
        // The structured part always leads; the model's prose follows after a newline only when it
        // is not blank.
        String structured = structuredAnon(s, answers, region);
        anon = anon.isBlank() ? structured : structured + "\n" + anon;
        out.put("anon", anon);

        // Money answers are already whole-unit digit strings from validated, so they are copied as
        // stored.
        ArrayNode amounts = out.putArray("amounts");
        for (DeloSchema.Question q : s.questions()) {
            if ("money".equals(q.kind()) && answers.containsKey(q.id())) {
                ObjectNode a = amounts.addObject();
                a.put("what", q.ask());
                a.put("amount", answers.get(q.id()));
            }
        }

        // The DOCX is built from out after all its fields are set, so it matches the built data
        // stored next.
        byte[] docx = docx(s, answers, extra, out, today);
        ObjectNode cj = caseNode(c);
        // set replaces any earlier build while keeping follow-ups and the share hash in the same
        // object.
        cj.set("built", out);
        // Region is clipped to 80 chars for its column; the anonymous text goes to its own column,
        // which inbox reads.
        store.update(c.with(c.answers(), cj.toString(), anon, clip(region, 80), docx,
                "built", c.contactEmail(), c.chosenOfferId(), clock.instant(), c.publishedAt()));
        store.event(c.id(), "built", c.country(), c.topic(), clock.instant());
        return out;
    }

    public byte[] file(String id, String token) {
        DeloStore.Case c = open(id, token);
        // A file stays on the row after answer resets the case to draft, so it can still be
        // downloaded then.
        if (c.fileDocx() == null) {
            throw new Rejected(409, "ERR_DELO_NOT_BUILT");
        }
        return c.fileDocx();
    }

    public String fileName(String id, String token) {
        // The name uses the schema's current title; a schema gone from the catalog makes this a
        // 410.
        DeloStore.Case c = open(id, token);
        return "Case file - " + schemaOf(c).title() + ".docx";
    }

    /** Everything the person sees on the result page. */
    public Map<String, Object> view(String id, String token) {
        // Gathers what the token holder sees. Offers come from the store with withdrawn ones left
        // out, and lawyer details are attached when the lawyer row exists.
        DeloStore.Case c = open(id, token);
        DeloSchema s = schemaOf(c);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", c.id());
        out.put("country", c.country());
        out.put("topic", c.topic());
        out.put("title", s.title());
        out.put("status", c.status());
        out.put("answers", answersOf(c));
        out.put("extraQuestions", extraQuestions(c));
        JsonNode built = caseNode(c).path("built");
        if (!built.isMissingNode()) {
            out.put("case", built);
        }
        out.put("anon", c.anonSummary());
        // Only whether a contact e-mail is set is shown, not the address.
        out.put("notify", c.contactEmail() != null);

        List<Map<String, Object>> offers = new ArrayList<>();
        for (DeloStore.Offer o : store.offers(c.id())) {
            if ("withdrawn".equals(o.status())) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", o.id());
            m.put("price", o.priceAmount());
            m.put("currency", o.currency());
            m.put("days", o.days());
            m.put("note", o.note());
            m.put("status", o.status());
            // An offer whose lawyer row is missing is still listed, just without lawyer fields.
            store.lawyer(o.lawyerUserId()).ifPresent(l -> {
                m.put("lawyer", l.displayName());
                m.put("city", l.city());
                m.put("verified", l.verified());
                m.put("rollNo", l.rollNo());
                m.put("barChapter", l.barChapter());
            });
            offers.add(m);
        }
        out.put("offers", offers);
        // Instant.toString gives ISO-8601 in UTC.
        out.put("expiresAt", c.expiresAt().toString());
        return out;
    }

    /**
     * A share link the person can send to their own lawyer. A second capability,
     * stored only as a hash, and revocable by re-rolling: the old URL stops
     * resolving the moment the hash changes.
     */
    public String ownLink(String id, String token) {
        // Each call makes a fresh share token and overwrites ownLinkHash, so only the newest link
        // resolves.
        DeloStore.Case c = open(id, token);
        if (c.fileDocx() == null) {
            throw new Rejected(409, "ERR_DELO_NOT_BUILT");
        }
        String share = newToken();
        ObjectNode cj = caseNode(c);
        cj.put("ownLinkHash", hash(share));
        store.update(c.with(c.answers(), cj.toString(), c.anonSummary(), c.region(), c.fileDocx(),
                c.status(), c.contactEmail(), c.chosenOfferId(), clock.instant(), c.publishedAt()));
        store.event(c.id(), "shared_own", c.country(), c.topic(), clock.instant());
        // The share token sits in the URL fragment, which browsers do not send with requests, so
        // it reaches shared only if the page passes it on.
        return publicBaseUrl + "/delo/view/" + c.id() + "#" + share;
    }

    /** What a lawyer opened from the handed-over link. Nothing else on the row. */
    public Map<String, Object> shared(String id, String share) {
        // Answers are keyed by question text here, not by id, and no status, contact, offers or
        // token data is included.
        DeloStore.Case c = openShared(id, share);
        DeloSchema s = schemaOf(c);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("title", s.title());
        out.put("region", c.region());
        Map<String, String> qa = new LinkedHashMap<>();
        Map<String, String> extra = extraQuestions(c);
        // Schema questions are labelled by their ask text, follow-ups by their stored question
        // text, and any other id by itself.
        answersOf(c).forEach((k, v) -> qa.put(s.question(k).map(DeloSchema.Question::ask)
                .orElse(extra.getOrDefault(k, k)), v));
        out.put("answers", qa);
        out.put("case", caseNode(c).path("built"));
        return out;
    }

    public byte[] sharedFile(String id, String share) {
        DeloStore.Case c = openShared(id, share);
        // Uses 404 like openShared, where file answers 409 for the same case.
        if (c.fileDocx() == null) {
            throw new Rejected(404, "ERR_DELO_NOT_FOUND");
        }
        return c.fileDocx();
    }

    private DeloStore.Case openShared(String id, String share) {
        // Same id check and store lookup as open, but the share token is compared with ownLinkHash
        // in the case JSON, not with the row's token hash.
        if (id == null || !ID.matcher(id).matches()) {
            throw new Rejected(404, "ERR_DELO_NOT_FOUND");
        }
        DeloStore.Case c = store.find(id, clock.instant())
                .orElseThrow(() -> new Rejected(404, "ERR_DELO_NOT_FOUND"));
        // A case never shared has no hash; the isEmpty check then refuses every share token before
        // any comparison.
        String h = caseNode(c).path("ownLinkHash").asText("");
        if (share == null || !TOKEN.matcher(share).matches() || h.isEmpty()
                || !sameHash(h, hash(share))) {
            // Same answer for no such case and a wrong token: nothing to enumerate.
            throw new Rejected(404, "ERR_DELO_NOT_FOUND");
        }
        return c;
    }

    /** The built file and its name, for handing over elsewhere; records a "saved" event. */
    public Map.Entry<String, byte[]> forHandoff(String id, String token) {
        // Same check as file, plus a "saved" event; the name matches fileName.
        DeloStore.Case c = open(id, token);
        if (c.fileDocx() == null) {
            throw new Rejected(409, "ERR_DELO_NOT_BUILT");
        }
        store.event(c.id(), "saved", c.country(), c.topic(), clock.instant());
        return Map.entry("Case file - " + schemaOf(c).title() + ".docx", c.fileDocx());
    }

    // --- marketplace --------------------------------------------------------

    /** Publishes a built case, with an optional contact e-mail for offers. */
    public void publish(String id, String token, String email, boolean emailConsent) {
        // Publishing again is allowed and replaces the contact e-mail: a call without one clears
        // it, since mail stays null.
        DeloStore.Case c = open(id, token);
        if (!"built".equals(c.status()) && !"published".equals(c.status())) {
            throw new Rejected(409, "ERR_DELO_NOT_BUILT");
        }
        String mail = null;
        if (email != null && !email.isBlank()) {
            // Consent is needed only when an address is given.
            if (!emailConsent) {
                throw new Rejected(400, "ERR_DELO_CONSENT");
            }
            // The address is stripped and lowercased with the root locale before its checks; 320
            // chars is the length cap.
            String e = email.strip().toLowerCase(Locale.ROOT);
            if (e.length() > 320 || !EMAIL.matcher(e).matches()) {
                throw new Rejected(400, "ERR_EMAIL");
            }
            mail = e;
        }
        Instant now = clock.instant();
        // publishedAt keeps the first publish time across republishes; the update time moves to
        // now.
        DeloStore.Case p = c.with(c.answers(), c.caseJson(), c.anonSummary(), c.region(), c.fileDocx(),
                "published", mail, c.chosenOfferId(), now, c.publishedAt() == null ? now : c.publishedAt());
        store.update(p);
        store.event(c.id(), "published", c.country(), c.topic(), now);
    }

    public void accept(String id, String token, String offerId) {
        // Only a published case can accept. The offer must belong to this case and still be
        // offered; anything else, including a null id, is a 404.
        DeloStore.Case c = open(id, token);
        if (!"published".equals(c.status())) {
            throw new Rejected(409, "ERR_DELO_NOT_PUBLISHED");
        }
        DeloStore.Offer o = store.offer(offerId == null ? "" : offerId)
                .filter(x -> x.caseId().equals(c.id()) && "offered".equals(x.status()))
                .orElseThrow(() -> new Rejected(404, "ERR_DELO_OFFER"));
        Instant now = clock.instant();
        // The chosen offer is marked accepted first, then every other still-offered one on this
        // case is declined; withdrawn and declined offers keep their status.
        store.updateOfferStatus(o.id(), "accepted");
        for (DeloStore.Offer other : store.offers(c.id())) {
            if (!other.id().equals(o.id()) && "offered".equals(other.status())) {
                store.updateOfferStatus(other.id(), "declined");
            }
        }
        // matched stops further answer, build, publish and accept calls, and chosenOfferId records
        // which offer won.
        store.update(c.with(c.answers(), c.caseJson(), c.anonSummary(), c.region(), c.fileDocx(),
                "matched", c.contactEmail(), o.id(), now, c.publishedAt()));
        store.event(c.id(), "accepted", c.country(), c.topic(), now);
    }

    /** Deletes the case; the recorded event carries no case id. */
    public void delete(String id, String token) {
        // The token is checked first; the event keeps country and topic but passes null for the
        // id.
        DeloStore.Case c = open(id, token);
        store.delete(c.id());
        store.event(null, "deleted", c.country(), c.topic(), clock.instant());
    }

    // --- lawyer side --------------------------------------------------------

    public Optional<DeloStore.Lawyer> lawyer(String userId) {
        // Returns any lawyer row, verified or not; the other lawyer-side methods go through
        // verifiedLawyer.
        return store.lawyer(userId);
    }

    private DeloStore.Lawyer verifiedLawyer(String userId) {
        // An unknown user and an unverified lawyer both get 403.
        return store.lawyer(userId).filter(DeloStore.Lawyer::verified)
                .orElseThrow(() -> new Rejected(403, "ERR_DELO_NOT_VERIFIED"));
    }

    public List<Map<String, Object>> inbox(String lawyerUserId) {
        // Lists up to 200 published cases the store returns for the lawyer's country and current
        // time, keeps those whose topic the lawyer takes, and marks the ones this lawyer has
        // already offered on. Only anonymous data goes out: no answers, file or contact.
        DeloStore.Lawyer l = verifiedLawyer(lawyerUserId);
        Set<String> mine = Set.copyOf(store.offeredCaseIds(lawyerUserId));
        List<Map<String, Object>> out = new ArrayList<>();
        for (DeloStore.Case c : store.published(l.country(), clock.instant(), 200)) {
            if (!l.takes(c.topic())) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.id());
            m.put("topic", c.topic());
            // Falls back to the bare topic when the schema is gone, where schemaOf would throw
            // 410.
            m.put("title", schemaFor(c.country() + "/" + c.topic()).map(DeloSchema::title)
                    .orElse(c.topic()));
            m.put("region", c.region());
            m.put("anon", c.anonSummary());
            // Flags come from the built data; path gives a missing node when the case has none.
            m.put("flags", caseNode(c).path("built").path("flags"));
            m.put("publishedAt", c.publishedAt() == null ? null : c.publishedAt().toString());
            m.put("offered", mine.contains(c.id()));
            out.add(m);
        }
        return out;
    }

    public DeloStore.Offer offer(String lawyerUserId, String caseId, BigDecimal price,
                                 String currency, int days, String note) {
        // The case must be published and in the lawyer's own country; otherwise the lawyer gets
        // the same 404 as for an unknown id.
        DeloStore.Lawyer l = verifiedLawyer(lawyerUserId);
        DeloStore.Case c = store.find(caseId == null ? "" : caseId, clock.instant())
                .filter(x -> "published".equals(x.status()) && x.country().equals(l.country()))
                .orElseThrow(() -> new Rejected(404, "ERR_DELO_NOT_FOUND"));
        // Currency is stripped and uppercased before the check, so " usd " is accepted as USD.
        String cur = currency == null ? "" : currency.strip().toUpperCase(Locale.ROOT);
        // Price must be from 0 to 10,000,000 inclusive, so zero is allowed. It is checked before
        // currency and days, so only the first failing field is reported.
        if (price == null || price.signum() < 0 || price.compareTo(new BigDecimal("10000000")) > 0) {
            throw new Rejected(400, "ERR_DELO_PRICE");
        }
        if (!CURRENCIES.contains(cur)) {
            throw new Rejected(400, "ERR_DELO_CURRENCY");
        }
        // The offer's days must lie in 1 to 365 inclusive.
        if (days < 1 || days > 365) {
            throw new Rejected(400, "ERR_DELO_DAYS");
        }
        // A note is stripped and clipped to 1000 chars; a null note stays null.
        String n = note == null ? null : clip(note.strip(), 1000);
        Instant now = clock.instant();
        DeloStore.Offer o = new DeloStore.Offer(UUID.randomUUID().toString(), c.id(), l.userId(),
                price, cur, days, n, "offered", now);
        store.saveOffer(o);
        store.event(c.id(), "offer", c.country(), c.topic(), now);
        // Mail goes out only when the person left an address at publish and a notifier is set; the
        // link points to the person's case page without its token.
        if (c.contactEmail() != null && notifier != null) {
            try {
                notifier.offerArrived(c.contactEmail(), publicBaseUrl + "/delo/" + c.id(), c.lang());
            } catch (RuntimeException e) {
                // A failed mail does not undo the offer.
                log.warn("delo: offer mail failed: {}", e.getMessage());
            }
        }
        return o;
    }

    /** Cases chosen for this lawyer, with their answers, built file data and contact. */
    public List<Map<String, Object>> chosen(String lawyerUserId) {
        // Checks verification only; which cases come back is decided by store.chosenFor for this
        // lawyer and time. Unlike inbox, this includes full answers, built data and the contact
        // address.
        verifiedLawyer(lawyerUserId);
        List<Map<String, Object>> out = new ArrayList<>();
        for (DeloStore.Case c : store.chosenFor(lawyerUserId, clock.instant())) {
            DeloSchema s = schemaOf(c);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.id());
            m.put("title", s.title());
            m.put("region", c.region());
            Map<String, String> qa = new LinkedHashMap<>();
            // Only schema question text is looked up here, so follow-up answers appear under their
            // x1/x2 ids.
            answersOf(c).forEach((k, v) -> qa.put(s.question(k).map(DeloSchema.Question::ask).orElse(k), v));
            m.put("answers", qa);
            m.put("case", caseNode(c).path("built"));
            m.put("contact", c.contactEmail());
            out.add(m);
        }
        return out;
    }

    public byte[] chosenFile(String lawyerUserId, String caseId) {
        verifiedLawyer(lawyerUserId);
        // The case is looked up only among this lawyer's chosen cases, so another lawyer's case
        // and a case without a file both give 404.
        return store.chosenFor(lawyerUserId, clock.instant()).stream()
                .filter(c -> c.id().equals(caseId))
                .map(DeloStore.Case::fileDocx).filter(f -> f != null).findFirst()
                .orElseThrow(() -> new Rejected(404, "ERR_DELO_NOT_FOUND"));
    }

    // --- admin --------------------------------------------------------------

    public DeloStore.Lawyer saveLawyer(String userId, String name, String country, String city,
                                       String topics, String langs, String rollNo, String barChapter,
                                       String verifiedBy, boolean active) {
        // Upserts a lawyer row; userId, a non-blank name and a country are required. The country
        // is stripped and uppercased, and the other text fields are clipped.
        if (userId == null || name == null || name.isBlank() || country == null) {
            throw new Rejected(400, "ERR_DELO_LAWYER");
        }
        Instant now = clock.instant();
        DeloStore.Lawyer prev = store.lawyer(userId).orElse(null);
        // A blank verifiedBy keeps the previous verification time and verifier (null for a new
        // lawyer); a non-blank one stamps now, so re-saving with the same verifier refreshes the
        // time. createdAt survives updates.
        DeloStore.Lawyer l = new DeloStore.Lawyer(userId, clip(name.strip(), 160),
                country.strip().toUpperCase(Locale.ROOT), clip(city, 80), clip(topics, 400),
                clip(langs, 80), clip(rollNo, 40), clip(barChapter, 120),
                verifiedBy == null || verifiedBy.isBlank() ? (prev == null ? null : prev.verifiedAt()) : now,
                verifiedBy == null || verifiedBy.isBlank() ? (prev == null ? null : prev.verifiedBy())
                        : clip(verifiedBy, 120),
                active ? "active" : "paused",
                prev == null ? now : prev.createdAt());
        store.saveLawyer(l);
        return l;
    }

    /** Deletes expired cases and returns how many went. */
    public int cleanup() {
        // The store decides expiry against the clock's current instant.
        return store.deleteExpired(clock.instant());
    }

    // --- flags --------------------------------------------------------------

    /** The schema's warnings: deadlines passed or near, and amounts above a limit. */
    static List<String> flags(DeloSchema s, Map<String, String> answers, LocalDate today) {
        // Two flag kinds exist: a date field with a day limit, and a money field with a threshold.
        // A flag carrying neither pair is never added.
        List<String> out = new ArrayList<>();
        for (DeloSchema.Flag f : s.flags()) {
            if (f.field() != null && f.limitDays() != null) {
                LocalDate d = date(answers.get(f.field()));
                // An unanswered or non-ISO date skips the flag.
                if (d == null) {
                    continue;
                }
                // days is the time since the answered date, left what remains of the limit. Limit
                // 30, warn 7, date 25 days ago: left 5, near, so {days}=25 and {left}=5. At 35
                // days ago left is -5, passed, and {left} shows 0.
                long days = ChronoUnit.DAYS.between(d, today);
                long left = f.limitDays() - days;
                boolean passed = left < 0;
                boolean near = f.warnDays() != null && !passed && left <= f.warnDays();
                if (passed || near) {
                    out.add(f.text().replace("{days}", String.valueOf(days))
                            .replace("{left}", String.valueOf(Math.max(0, left))));
                }
            } else if (f.moneyField() != null && f.moneyAbove() != null) {
                Long m = money(answers.get(f.moneyField()));
                // Strictly above: an amount equal to the threshold raises no flag.
                if (m != null && m > f.moneyAbove()) {
                    out.add(f.text());
                }
            }
        }
        return out;
    }

    // --- validation ---------------------------------------------------------

    /** Checks an answer against its question kind and returns it normalised. */
    static String validated(DeloSchema.Question q, String v) {
        // Each kind both checks and normalises: money "45,000.50" becomes "45000", yes/no "YES"
        // becomes "yes", a choice must match an option exactly, case included, and any other kind
        // passes through.
        return switch (q.kind()) {
            // Only ISO year-month-day text parses; the stored value is LocalDate's own ISO form.
            case "date" -> date(v) == null ? throwReject("ERR_DELO_DATE") : date(v).toString();
            case "money" -> {
                Long m = money(v);
                if (m == null) {
                    throw new Rejected(400, "ERR_DELO_MONEY");
                }
                yield String.valueOf(m);
            }
            case "choice" -> {
                if (!q.options().contains(v)) {
                    throw new Rejected(400, "ERR_DELO_CHOICE");
                }
                yield v;
            }
            case "yesno" -> {
                String y = v.toLowerCase(Locale.ROOT);
                if (!y.equals("yes") && !y.equals("no")) {
                    throw new Rejected(400, "ERR_DELO_YESNO");
                }
                yield y;
            }
            default -> v;
        };
    }

    /**
     * Declared to return String so it fits a switch-expression arm; it always throws a 400.
     */
    private static String throwReject(String code) {
        throw new Rejected(400, code);
    }

    /**
     * Null, blank or non-ISO input yields null instead of an exception, which validated and flags
     * read as no date.
     */
    static LocalDate date(String v) {
        if (v == null || v.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(v.strip());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The whole units of the first amount in the text, up to twelve digits. */
    static Long money(String v) {
        // Example: "about 45,000.50 PHP" gives group 1 "45,000"; removing commas and spaces leaves
        // 45000, and the cents are dropped. Text with no digit returns null.
        if (v == null) {
            return null;
        }
        Matcher m = MONEY.matcher(v);
        if (!m.find()) {
            return null;
        }
        String digits = m.group(1).replaceAll("[,\\s]", "");
        // Twelve digits are at most 999,999,999,999, far inside long range, so parseLong cannot
        // overflow.
        if (digits.isEmpty() || digits.length() > 12) {
            return null;
        }
        return Long.parseLong(digits);
    }

    /** A range for an amount, never the amount itself. */
    static String moneyRange(long v) {
        // Lower bounds are inclusive: 9,999 is under 10,000, 10,000 falls in 10,000–50,000, and
        // 1,000,000 is over 1,000,000.
        if (v < 10_000) {
            return "under 10,000";
        }
        if (v < 50_000) {
            return "10,000–50,000";
        }
        if (v < 200_000) {
            return "50,000–200,000";
        }
        if (v < 1_000_000) {
            return "200,000–1,000,000";
        }
        return "over 1,000,000";
    }

    /**
     * The summary part built from categories: title and region, amounts as
     * ranges, choices, and dates to the month.
     */
    static String structuredAnon(DeloSchema s, Map<String, String> answers, String region) {
        // Only category-like answers enter: money as a range, dates cut to year-month, choices and
        // yes/no as given. Free-text answers are left out, so names typed in them never reach this
        // part.
        List<String> parts = new ArrayList<>();
        parts.add(s.title() + (region.isBlank() ? "" : " — " + region));
        for (DeloSchema.Question q : s.questions()) {
            String v = answers.get(q.id());
            if (v == null) {
                continue;
            }
            switch (q.kind()) {
                // Relies on stored money answers being digit strings, which validated guarantees
                // for schema questions.
                case "money" -> parts.add(q.ask() + " " + moneyRange(Long.parseLong(v)) + " PHP");
                // substring(0, 7) keeps the year-month prefix of the ISO date validated stored.
                case "date" -> parts.add(q.ask() + " " + v.substring(0, 7));
                case "choice", "yesno" -> parts.add(q.ask() + " " + v);
                default -> {
                }
            }
        }
        // The joined lines are clipped to 1500 chars.
        return clip(String.join("\n", parts), 1500);
    }

    // --- privacy ------------------------------------------------------------

    /** Masks e-mails, phone-like digit runs and long numbers. */
    static String scrub(String text) {
        if (text == null) {
            return "";
        }
        // Order matters: e-mails go first so their digits are not turned into [number], phone-like
        // runs next, then any leftover run of six or more digits. An ISO date survives, since
        // PHONE excludes that shape and no run in it reaches six digits.
        String t = EMAIL.matcher(text).replaceAll("[email]");
        t = PHONE.matcher(t).replaceAll("[number]");
        return LONG_NUMBER.matcher(t).replaceAll("[number]");
    }

    // --- document -----------------------------------------------------------

    private byte[] docx(DeloSchema s, Map<String, String> answers, Map<String, String> extra,
                        ObjectNode built, LocalDate today) {
        // Lays the file out in a fixed order: title, a subtitle with date and persona, flags if
        // any, summary, timeline table, amounts, lawyer questions, all answers by question text
        // (schema first, then follow-ups), and the schema's rules with their links.
        DeloDocx d = new DeloDocx();
        d.title("Case file: " + s.title());
        d.subtitle("Prepared on " + today + " with " + s.persona()
                + ", the Layers case consultant. Check every line before you send it. This is not legal advice.");
        if (built.path("flags").size() > 0) {
            d.heading("Check first");
            built.path("flags").forEach(f -> d.flag(f.asText()));
        }
        d.heading("In short");
        built.path("summary").forEach(x -> d.bullet(x.asText()));
        if (built.path("timeline").size() > 0) {
            List<String[]> rows = new ArrayList<>();
            built.path("timeline").forEach(t -> rows.add(new String[] {t.path("date").asText(), t.path("event").asText()}));
            d.heading("What happened, by date");
            d.table("Date", "Event", rows);
        }
        if (built.path("amounts").size() > 0) {
            d.heading("Amounts");
            // Each amount is printed as the stored whole units followed by PHP.
            built.path("amounts").forEach(a -> d.labeled(a.path("what").asText(), a.path("amount").asText() + " PHP"));
        }
        d.heading("Questions for the lawyer");
        built.path("questions").forEach(x -> d.bullet(x.asText()));
        d.heading("All answers");
        for (DeloSchema.Question q : s.questions()) {
            String v = answers.get(q.id());
            if (v != null) {
                d.labeled(q.ask(), v);
            }
        }
        extra.forEach((k, question) -> {
            String value = answers.get(k);
            if (value != null) {
                d.labeled(question, value);
            }
        });
        if (!s.norms().isEmpty()) {
            d.heading("Rules this case touches");
            s.norms().forEach(n -> d.bullet(n.text() + " — " + n.url()));
        }
        return d.bytes();
    }

    // --- internals ----------------------------------------------------------

    private DeloStore.Case open(String id, String token) {
        // Checks run in this order: id shape, store lookup with the current time, then the token.
        // An unknown id gives 404, a bad token on a real case 401.
        if (id == null || !ID.matcher(id).matches()) {
            throw new Rejected(404, "ERR_DELO_NOT_FOUND");
        }
        DeloStore.Case c = store.find(id, clock.instant())
                .orElseThrow(() -> new Rejected(404, "ERR_DELO_NOT_FOUND"));
        // MessageDigest.isEqual compares the hex hashes in time that does not depend on where they
        // first differ.
        if (token == null || !TOKEN.matcher(token).matches()
                || !sameHash(c.tokenHash(), hash(token))) {
            // A malformed token and a wrong one get the same answer.
            throw new Rejected(401, "ERR_DELO_TOKEN");
        }
        return c;
    }

    /**
     * 410 when the catalog no longer holds the case's country/topic, which every person-side
     * method using it then returns.
     */
    private DeloSchema schemaOf(DeloStore.Case c) {
        return schemaFor(c.country() + "/" + c.topic())
                .orElseThrow(() -> new Rejected(410, "ERR_DELO_TOPIC_GONE"));
    }

    /**
     * Returns a fresh mutable map in stored order, so answer may edit it. Non-text JSON values are
     * read with asText, and unreadable JSON is logged and read as no answers.
     */
    private Map<String, String> answersOf(DeloStore.Case c) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            json.readTree(c.answers() == null ? "{}" : c.answers())
                    .fields().forEachRemaining(e -> out.put(e.getKey(), e.getValue().asText()));
        } catch (Exception e) {
            log.warn("delo: broken answers of {}", c.id());
        }
        return out;
    }

    /**
     * Callers edit the returned node and store its text, so when the stored JSON fails to parse or
     * is not an object, what they write back holds only their own additions.
     */
    private ObjectNode caseNode(DeloStore.Case c) {
        try {
            JsonNode n = json.readTree(c.caseJson() == null ? "{}" : c.caseJson());
            return n instanceof ObjectNode o ? o : json.createObjectNode();
        } catch (Exception e) {
            return json.createObjectNode();
        }
    }

    /**
     * Reads the object followUps wrote; empty when none were stored.
     */
    private Map<String, String> extraQuestions(DeloStore.Case c) {
        Map<String, String> out = new LinkedHashMap<>();
        caseNode(c).path("extraQuestions").fields()
                .forEachRemaining(e -> out.put(e.getKey(), e.getValue().asText()));
        return out;
    }

    /**
     * A map of strings should always serialise; a failure is rethrown unchecked.
     */
    private String writeJson(Map<String, String> m) {
        try {
            return json.writeValueAsString(m);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shared prompt head for both writer calls: persona, country, title, the schema's rules as a
     * list and a JSON-only instruction. Each caller appends its own task.
     */
    private static String system(DeloSchema s) {
        StringBuilder b = new StringBuilder();
        b.append("You are ").append(s.persona())
                .append(", the Layers case consultant (an automated consultant, not a lawyer). You help a")
                .append(" person in ").append(s.country()).append(" prepare a clear case file about: ")
                .append(s.title()).append(". Write in plain, warm English. Do not give legal advice and do not predict the")
                .append(" outcome. Use only these rules if you mention any:\n");
        s.norms().forEach(n -> b.append("- ").append(n.text()).append('\n'));
        b.append("Return only JSON, no markdown.");
        return b.toString();
    }

    /** The answers as Q/A lines, with the answers scrubbed. */
    private static String transcript(DeloSchema s, Map<String, String> answers, Map<String, String> extra) {
        // Only answered questions appear; answers are scrubbed, question text is not.
        StringBuilder b = new StringBuilder("Answers:\n");
        for (DeloSchema.Question q : s.questions()) {
            String v = answers.get(q.id());
            if (v != null) {
                b.append("Q: ").append(q.ask()).append("\nA: ").append(scrub(v)).append('\n');
            }
        }
        extra.forEach((k, question) -> {
            String value = answers.get(k);
            if (value != null) {
                b.append("Q: ").append(question).append("\nA: ").append(scrub(value)).append('\n');
            }
        });
        return b.toString();
    }

    /**
     * Throws on null or when no brace pair exists, which both writer callers catch and treat as
     * unavailable; the text between braces must still be valid JSON.
     */
    private JsonNode parseObject(String raw) throws Exception {
        if (raw == null) {
            throw new IllegalArgumentException("empty");
        }
        int start = raw.indexOf('{');
        int end = raw.lastIndexOf('}');
        if (start < 0 || end <= start) {
            throw new IllegalArgumentException("no json");
        }
        return json.readTree(raw.substring(start, end + 1));
    }

    /** Adds the scrubbed text, clipped to 400 chars, while the array holds fewer than max. */
    private static void add(ArrayNode arr, String text, int max) {
        // Clipping after scrubbing means a cut at 400 chars cannot leave part of an address or
        // number unmasked; items past the cap are dropped silently.
        String t = clip(scrub(text == null ? "" : text).strip(), 400);
        if (!t.isEmpty() && arr.size() < max) {
            arr.add(t);
        }
    }

    /**
     * Null passes through; the cut counts UTF-16 chars.
     */
    static String clip(String s, int max) {
        if (s == null) {
            return null;
        }
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Keeps a from value only if it is 1 to 80 chars of lowercase letters, digits and dashes, not
     * starting with a dash; anything else is stored as null, not rejected.
     */
    private static String cleanFrom(String from) {
        if (from == null) {
            return null;
        }
        String f = from.strip();
        return f.matches("^[a-z0-9][a-z0-9-]{0,79}$") ? f : null;
    }

    private String newToken() {
        // 32 bytes from SecureRandom give the 43-char tokens TOKEN accepts.
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Hex SHA-256 of the UTF-8 token, 64 lowercase chars. Java platforms must provide SHA-256, so
     * the catch is not expected to fire.
     */
    static String hash(String token) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Both inputs are ASCII hex from hash, so comparing bytes matches comparing the strings.
     */
    private static boolean sameHash(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.US_ASCII), b.getBytes(StandardCharsets.US_ASCII));
    }
}
