package com.eldanix.sendlink.start;

import com.eldanix.sendlink.SendLinkService;
import com.eldanix.sendlink.envelope.SignEnvelopeService;
import com.eldanix.sendlink.plan.SendEntitlements;
import com.eldanix.util.AddressHourlyLimiter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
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
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.util.HtmlUtils;

/**
 * The whole Sign start journey as one service — email code → name → doc →
 * signers → send. It composes existing services instead of re-implementing
 * them: {@link SignEnvelopeService} files and sends the signing,
 * {@link SendLinkService} normalises the emails, and the
 * {@link SignStartLetters} templates voice the messages.
 */
public class SignStartService {

    // --- limits

    /** Signers per envelope. */
    public static final int MAX_SIGNERS = 5;
    /** Envelopes one verified email may start per day. */
    public static final int ENVELOPES_PER_EMAIL_PER_DAY = 10;
    /** Signers invited per hour across all journeys. */
    public static final int INVITES_PER_HOUR_TOTAL = 300;
    /** A signable PDF / picked file is bounded. */
    public static final int MAX_BYTES = 10 * 1024 * 1024;
    /** A typed document body is bounded (it is rendered into a PDF). */
    public static final int MAX_TEXT = 60_000;

    // --- code + ticket policy

    /** How long a code stays valid. */
    static final Duration CODE_TTL = Duration.ofMinutes(10);
    /** Minimum spacing between two codes to the same email. */
    static final Duration RESEND = Duration.ofSeconds(60);
    /**
     * Both hourly caps are rolling windows. The per-email one is counted from sign_start_code
     * rows; the per-IP one is held by ipCodes.
     */
    static final int CODES_PER_EMAIL_PER_HOUR = 5;
    static final int CODES_PER_IP_PER_HOUR = 10;
    /** After this many wrong attempts the code is burned — request a new one. */
    static final int MAX_ATTEMPTS = 5;
    /** How long a verified ticket stays valid. */
    static final Duration TICKET_TTL = Duration.ofHours(2);

    /** A refused request: HTTP status plus an error code. */
    public static class Rejected extends RuntimeException {
        public final int status;
        public final String code;

        public Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    // --- seams

    /** Finds or creates the sender's account by email. */
    public interface Accounts {
        Optional<Account> findByEmail(String email);
        Account create(String email, String lang, String name);
    }

    public record Account(UUID id, String name, String email) {}

    /** Stores the document for its owner and returns its id. */
    public interface Drive {
        UUID save(UUID ownerId, String fileName, String contentType, byte[] data);
    }

    public interface Mailer {
        void send(String to, String subject, String textHtml, String text);
    }

    /**
     * The journey's events: sign_doc_uploaded, sign_sent, sign_completed.
     * Payloads are metadata only; the session id tags the journey across the steps.
     */
    public interface Events {
        void emit(String type, Map<String, Object> data, String sessionId);
    }

    /**
     * One signer. Contact is an email OR a WhatsApp number, never both.
     * {@code role} is optional (null = unspecified). A representative also names
     * the {@code onBehalfOf} principal and, optionally, that principal's
     * {@code forRole} ("lessor" | "lessee").
     */
    public record Signer(String name, String email, String whatsapp, String role,
                         String onBehalfOf, String forRole) {
        public Signer(String name, String email, String whatsapp) {
            this(name, email, whatsapp, null, null, null);
        }
    }

    /** The accepted signer roles (lowercase). */
    static final java.util.Set<String> ROLES =
            java.util.Set.of("lessor", "lessee", "witness", "representative");

    // --- state

    private final JdbcTemplate jdbc;
    private final SignEnvelopeService envelopes;
    private final Accounts accounts;
    private final Drive drive;
    private final Mailer mailer;
    private final Events events;
    private final Clock clock;
    private final AddressHourlyLimiter ipCodes;
    private final SecureRandom random = new SecureRandom();

    public SignStartService(JdbcTemplate jdbc, SignEnvelopeService envelopes, Accounts accounts,
            Drive drive, Mailer mailer, Events events, Clock clock) {
        this.jdbc = jdbc;
        this.envelopes = envelopes;
        this.accounts = accounts;
        this.drive = drive;
        this.mailer = mailer;
        this.events = events;
        this.clock = clock;
        this.ipCodes = new AddressHourlyLimiter(CODES_PER_IP_PER_HOUR, clock);
    }

    /** Email one 6-digit code. */
    public Map<String, Object> requestCode(String rawEmail, String lang, String ip) {
        String email = SendLinkService.normalizeEmail(rawEmail);
        if (email == null) throw new Rejected(400, "ERR_SIGN_START_EMAIL");
        Instant now = clock.instant();

        // MAX over no rows still returns one row holding null. The filter drops it, so the first
        // request for an email is not blocked.
        Instant last = jdbc.query(
                "SELECT MAX(created_at) FROM sign_start_code WHERE email = ?",
                (rs, i) -> rs.getTimestamp(1), email)
                .stream().filter(t -> t != null).map(t -> t.toInstant()).findFirst().orElse(null);
        if (last != null && now.isBefore(last.plus(RESEND))) {
            throw new Rejected(429, "ERR_SIGN_START_CODE_WAIT");
        }
        int recent = count("SELECT COUNT(*) FROM sign_start_code WHERE email = ? AND created_at > ?",
                email, Timestamp.from(now.minus(Duration.ofHours(1))));
        // Because of the ||, the per-IP limiter is only consulted when the per-email count is
        // still under its limit.
        if (recent >= CODES_PER_EMAIL_PER_HOUR || !ipCodes.allow(ip)) {
            throw new Rejected(429, "ERR_SIGN_START_CODE_LIMIT");
        }

        // Zero-padded to six digits, so every value from 000000 to 999999 is a valid code.
        String code = String.format("%06d", random.nextInt(1_000_000));
        UUID id = UUID.randomUUID();
        String l = SignStartLetters.lang(lang);
        // The code is stored only as a hash bound to its id.
        jdbc.update("INSERT INTO sign_start_code (id, email, lang, code_hash, attempts, created_at, "
                        + "expires_at) VALUES (?, ?, ?, ?, 0, ?, ?)",
                id.toString(), email, l, hash(id + ":" + code),
                Timestamp.from(now), Timestamp.from(now.plus(CODE_TTL)));
        var letter = SignStartLetters.code(l, code);
        mailer.send(email, letter.subject(), letter.html(), letter.text());

        var out = new LinkedHashMap<String, Object>();
        out.put("id", id.toString());
        out.put("expiresInSeconds", CODE_TTL.toSeconds());
        return out;
    }

    /** Check the code → a short-lived ticket for the journey (burns after 5 misses). */
    public Map<String, Object> verify(String id, String code) {
        // Matches the lowercase, hyphenated 36-character form that UUID.toString() gives for ids
        // issued by requestCode.
        if (id == null || !id.matches("[0-9a-f-]{36}") || code == null) {
            throw new Rejected(400, "ERR_SIGN_START_CODE");
        }
        var rows = jdbc.queryForList(
                "SELECT email, code_hash, attempts, expires_at, confirmed_at FROM sign_start_code WHERE id = ?",
                id);
        if (rows.isEmpty()) throw new Rejected(404, "ERR_SIGN_START_CODE");
        var r = rows.get(0);
        Instant now = clock.instant();
        if (r.get("confirmed_at") != null) throw new Rejected(409, "ERR_SIGN_START_CODE_USED");
        // Checked before expiry, so a burned code reports as burned even once it has also expired.
        // Each try claims one attempt here in a single update; after the fifth, every later try fails here.
        if (jdbc.update("UPDATE sign_start_code SET attempts = attempts + 1 WHERE id = ? AND attempts < ?",
                id, MAX_ATTEMPTS) != 1) {
            throw new Rejected(429, "ERR_SIGN_START_CODE_BURNED");
        }
        if (((Timestamp) r.get("expires_at")).toInstant().isBefore(now)) {
            throw new Rejected(410, "ERR_SIGN_START_CODE_EXPIRED");
        }

        // Whitespace is removed so a code typed as "123 456" still matches.
        String digits = code.replaceAll("\\s", "");
        // Both sides are 64-character SHA-256 hex strings. MessageDigest.isEqual does not stop at
        // the first differing byte. Because id + ":" + code is hashed, the same six digits under
        // another id do not match.
        if (!MessageDigest.isEqual(hash(id + ":" + digits).getBytes(StandardCharsets.US_ASCII),
                String.valueOf(r.get("code_hash")).getBytes(StandardCharsets.US_ASCII))) {
            throw new Rejected(400, "ERR_SIGN_START_CODE_INVALID");
        }

        String ticket = token();
        // The confirmed_at IS NULL guard means only one caller can confirm a code. If two verifies
        // pass the hash check at once, only one update changes a row and the other gets 409, so
        // one code never yields two tickets.
        int won = jdbc.update("UPDATE sign_start_code SET confirmed_at = ?, ticket_hash = ?, "
                        + "ticket_expires_at = ? WHERE id = ? AND confirmed_at IS NULL",
                Timestamp.from(now), hash(ticket), Timestamp.from(now.plus(TICKET_TTL)), id);
        if (won != 1) throw new Rejected(409, "ERR_SIGN_START_CODE_USED");

        var out = new LinkedHashMap<String, Object>();
        out.put("ticket", ticket);
        out.put("email", r.get("email"));
        out.put("expiresInSeconds", TICKET_TTL.toSeconds());
        return out;
    }

    /**
     * The journey's end: file the signing, send it to the signers, and hand back
     * per-signer results plus the sender's progress token. The sender's email
     * comes from the verified ticket — the body cannot spoof it.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> send(Map<String, Object> body) {
        // ---- authority + input, all validated before anything is filed -------
        if (body == null) throw new Rejected(400, "ERR_SIGN_START_BODY");
        // The ticket is checked first, so a request without a valid ticket gets 401 before any
        // body field is examined. Signers and document are validated here too, before limits are
        // counted or anything is stored.
        Instant now = clock.instant();
        String email = ticketEmail(str(body.get("ticket")), now);
        String lang = SignStartLetters.lang(str(body.get("lang")));
        String sid = sid(str(body.get("sid")));
        List<Signer> signers = signers(body.get("signers"));
        Doc doc = doc(body);

        // A rolling 24-hour window per verified email, counting only journeys that reached the
        // insert below.
        if (count("SELECT COUNT(*) FROM sign_start WHERE email = ? AND created_at > ?",
                email, Timestamp.from(now.minus(Duration.ofDays(1)))) >= ENVELOPES_PER_EMAIL_PER_DAY) {
            throw new Rejected(429, "ERR_SIGN_START_DAILY_LIMIT");
        }
        // Only emailed signers count toward this send's share of the hourly cap. The stored sum
        // covers every journey in the last hour: with 298 already recorded, a send with 3 emailed
        // signers (301) is refused and one with 2 (300) passes.
        long emailed = signers.stream().filter(s -> s.email() != null).count();
        Integer hourSigners = jdbc.queryForObject(
                "SELECT COALESCE(SUM(signers), 0) FROM sign_start WHERE created_at > ?",
                Integer.class, Timestamp.from(now.minus(Duration.ofHours(1))));
        if ((hourSigners == null ? 0 : hourSigners) + emailed > INVITES_PER_HOUR_TOTAL) {
            throw new Rejected(429, "ERR_SIGN_START_LIMIT");
        }

        Map<String, Object> uploaded = new LinkedHashMap<>();
        uploaded.put("kind", doc.kind());
        // This is emitted after validation and limits, but before the sender's name is checked and
        // before anything is filed. The event alone does not mean a signing was sent.
        events.emit("sign_doc_uploaded", uploaded, sid);
        String typed = name(str(body.get("name")), "ERR_SIGN_START_NAME");

        try {
            // ---- typed text is rendered to a PDF, a picked file is converted to
            // one; then the signature blocks are added.
            byte[] pdf = doc.kind().equals("text")
                    ? SignStartPdf.textPdf(doc.title(), doc.text())
                    : envelopes.toPdf(doc.fileName(), doc.bytes());
            var laid = SignStartPdf.withSignatureBlocks(pdf,
                    signers.stream().map(x -> new SignStartPdf.Party(
                            x.name(), x.role(), x.onBehalfOf(), x.forRole())).toList(), lang);

            // ---- parallel unless sequential was asked for.
            String order = "sequential".equals(str(body.get("order")))
                    ? "sequential" : "parallel";

            // ---- the account (found or created by email), then the PDF stored
            // in its drive.
            Account owner = accounts.findByEmail(email)
                    .orElseGet(() -> accounts.create(email, lang, typed));
            // An existing account keeps its own name. The typed name is used only when the account
            // is new or its name is blank.
            String ownerName = owner.name() != null && !owner.name().isBlank()
                    ? owner.name() : typed;
            UUID stored = drive.save(owner.id(), pdfName(doc.title()), "application/pdf", laid.pdf());

            // ---- create the envelope, place the fields, then send it.
            var ownerRef = new SignEnvelopeService.Owner(owner.id(), ownerName, email, null);
            // Only name and email go to the envelope. A WhatsApp signer is filed with a null email
            // and reached through the link returned in the result.
            var draft = envelopes.create(ownerRef, stored,
                    signers.stream()
                            .map(s -> new SignEnvelopeService.SignerInput(s.name(), s.email()))
                            .toList(),
                    order, null, lang);
            UUID envelopeId = UUID.fromString(String.valueOf(draft.get("id")));
            envelopes.saveDraft(owner.id(), envelopeId,
                    laid.fields().stream().map(f -> new SignEnvelopeService.FieldInput(
                            f.signer(), f.kind(), f.page(), f.x(), f.y(), f.w(), f.h(), "manual"))
                            .toList(),
                    order, null, lang);
            Map<String, Object> sent = envelopes.send(ownerRef, envelopeId);

            // ---- the sender's progress token; only its hash is stored.
            String progressToken = token();
            // The journey row is written only after the envelope has been sent. Failed sends
            // therefore never count toward the daily or hourly limits, and completed() and
            // progress() only find sent envelopes.
            jdbc.update("INSERT INTO sign_start (envelope_id, email, owner_user_id, signers, "
                            + "session_id, progress_token_hash, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    envelopeId.toString(), email, owner.id().toString(), signers.size(),
                    sid, hash(progressToken), Timestamp.from(now));
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("signers", signers.size());
            ev.put("whatsapp", signers.stream().filter(s -> s.whatsapp() != null).count());
            events.emit("sign_sent", ev, sid);

            return result(envelopeId, signers, sent, ownerName, doc.title(), lang, progressToken, order);
        } catch (SignEnvelopeService.Rejected e) {
            throw new Rejected(e.status, e.code);
        } catch (SendEntitlements.LimitReached e) {
            throw new Rejected(402, "ERR_SIGN_START_PLAN_LIMIT");
        } catch (SignStartPdf.ProtectedPdf e) {
            throw new Rejected(422, "ERR_SIGN_START_PDF_PROTECTED");
        } catch (IOException e) {
            throw new Rejected(422, "ERR_SIGN_START_PDF");
        }
    }

    /** Emits sign_completed for an envelope this journey started. */
    public void completed(UUID envelopeId) {
        var rows = jdbc.queryForList("SELECT session_id, signers FROM sign_start WHERE envelope_id = ?",
                envelopeId.toString());
        if (rows.isEmpty()) return;      // a chain this journey did not start
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("signers", rows.get(0).get("signers"));
        events.emit("sign_completed", ev, (String) rows.get(0).get("session_id"));
    }

    /** The sender's tracker, looked up by the progress token. */
    public Map<String, Object> progress(String token) {
        // token() makes 32 random bytes, which base64url without padding writes as 43 characters
        // (256 bits at 6 per character, rounded up). Malformed and unknown tokens get the same
        // 404, and a malformed one never reaches the database.
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new Rejected(404, "ERR_SIGN_START_PROGRESS");     // reveal nothing
        }
        var rows = jdbc.queryForList(
                "SELECT envelope_id, owner_user_id FROM sign_start WHERE progress_token_hash = ?",
                hash(token));
        if (rows.isEmpty()) throw new Rejected(404, "ERR_SIGN_START_PROGRESS");
        var row = rows.get(0);
        return envelopes.senderProgress(UUID.fromString(String.valueOf(row.get("owner_user_id"))),
                UUID.fromString(String.valueOf(row.get("envelope_id"))));
    }

    // --- result assembly ------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(UUID envelopeId, List<Signer> signers,
            Map<String, Object> sent, String sender, String title, String lang,
            String progressToken, String order) {
        // A missing or non-list value yields an empty list, so every signer is still listed, just
        // without a url.
        List<Map<String, Object>> links = sent.get("links") instanceof List<?> l
                ? (List<Map<String, Object>>) l : List.of();
        List<Map<String, Object>> sentSigners = sent.get("signers") instanceof List<?> l
                ? (List<Map<String, Object>>) l : List.of();
        Map<String, String> urlBySigner = new LinkedHashMap<>();
        for (var link : links) {
            urlBySigner.put(String.valueOf(link.get("signerId")), String.valueOf(link.get("url")));
        }
        var rows = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < signers.size(); i++) {
            Signer s = signers.get(i);
            // Signers are paired with the envelope's signers by position, so this relies on
            // "signers" coming back in the order they were passed to create. A signer with no
            // matching link gets a null url.
            String url = i < sentSigners.size()
                    ? urlBySigner.get(String.valueOf(sentSigners.get(i).get("id")))
                    : null;
            var row = new LinkedHashMap<String, Object>();
            row.put("name", s.name());
            if (s.role() != null) row.put("role", s.role());
            // In sequential order only the first signer is emailed now; later
            // emailed signers are reported as queued.
            boolean queued = s.email() != null && "sequential".equals(order) && i > 0;
            // An emailed signer is reported as emailed only when not queued. WhatsApp signers are
            // never marked emailed.
            row.put("emailed", s.email() != null && !queued);
            if (queued) row.put("queued", true);
            if (s.whatsapp() != null && url != null) {
                row.put("whatsapp", s.whatsapp());
                row.put("url", url);
                row.put("message", SignStartLetters.whatsapp(lang, s.name(), sender, title, url));
            }
            rows.add(row);
        }
        var out = new LinkedHashMap<String, Object>();
        out.put("envelopeId", envelopeId.toString());
        if (sent.get("verifyUrl") instanceof String verifyUrl && !verifyUrl.isBlank()) {
            out.put("verifyUrl", verifyUrl);
        }
        out.put("progressToken", progressToken);
        out.put("signers", rows);
        return out;
    }

    // --- shaping + validation -------------------------------------------------

    /** What the body carries: either a picked file or a typed text. */
    record Doc(String kind, String fileName, byte[] bytes, String text, String title) {}

    private static Doc doc(Map<String, Object> body) {
        String text = str(body.get("text"));
        String b64 = str(body.get("file"));
        // A non-blank file takes precedence over text when both are sent.
        if (b64 != null && !b64.isBlank()) {
            String fileName = fileName(str(body.get("fileName")));
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (!Set.of("pdf", "docx", "xlsx", "pptx").contains(ext)) {
                throw new Rejected(415, "ERR_SIGN_START_FORMAT");
            }
            int comma = b64.indexOf(',');
            // Drops a data-URL header such as "data:application/pdf;base64," so only the payload
            // is decoded.
            if (b64.startsWith("data:") && comma > 0) b64 = b64.substring(comma + 1);
            // Rejects an oversized string before decoding it. Base64 uses 4 characters per 3
            // bytes, so MAX_BYTES of 10,485,760 allows ((10,485,760 + 2) / 3) * 4 = 13,981,016
            // characters, plus 8 of slack. The exact byte limit is checked again after decoding.
            if (b64.length() > ((MAX_BYTES + 2) / 3) * 4 + 8) {
                throw new Rejected(413, "ERR_SIGN_START_SIZE");
            }
            byte[] bytes;
            try {
                bytes = Base64.getDecoder().decode(b64.trim());
            } catch (IllegalArgumentException e) {
                throw new Rejected(400, "ERR_SIGN_START_FILE");
            }
            if (bytes.length == 0) throw new Rejected(400, "ERR_SIGN_START_FILE");
            if (bytes.length > MAX_BYTES) throw new Rejected(413, "ERR_SIGN_START_SIZE");
            // Checks the content against the extension: a PDF must start with "%PDF". Docx, xlsx
            // and pptx are ZIP containers, which start with "PK".
            boolean pdf = bytes.length > 4 && bytes[0] == '%' && bytes[1] == 'P'
                    && bytes[2] == 'D' && bytes[3] == 'F';
            boolean zip = bytes.length > 4 && bytes[0] == 'P' && bytes[1] == 'K';
            if (ext.equals("pdf") ? !pdf : !zip) throw new Rejected(415, "ERR_SIGN_START_FORMAT");
            // fileName() guarantees a dot that is not the first character, so the title is never
            // empty: "Lease 2.pdf" gives "Lease 2".
            String title = fileName.substring(0, fileName.lastIndexOf('.'));
            return new Doc(ext, fileName, bytes, null, title);
        }
        if (text != null && !text.isBlank()) {
            if (text.length() > MAX_TEXT) throw new Rejected(413, "ERR_SIGN_START_SIZE");
            String title = title(str(body.get("title")));
            return new Doc("text", null, null, text, title);
        }
        throw new Rejected(400, "ERR_SIGN_START_DOCUMENT");
    }

    /**
     * Accepts 1 to MAX_SIGNERS entries. Any entry that is not a map fails the whole list.
     */
    @SuppressWarnings("unchecked")
    private static List<Signer> signers(Object raw) {
        if (!(raw instanceof List<?> list) || list.isEmpty() || list.size() > MAX_SIGNERS) {
            throw new Rejected(400, "ERR_SIGN_START_SIGNERS");
        }
        var out = new ArrayList<Signer>();
        for (Object o : list) {
            if (!(o instanceof Map<?, ?> m)) throw new Rejected(400, "ERR_SIGN_START_SIGNERS");
            String name = name(str(m.get("name")), "ERR_SIGN_START_SIGNER_NAME");
            String rawEmail = str(m.get("email"));
            // A blank email counts as absent, but a non-blank one that fails normalisation is
            // refused rather than dropped.
            String email = rawEmail == null || rawEmail.isBlank()
                    ? null : SendLinkService.normalizeEmail(rawEmail);
            if (rawEmail != null && !rawEmail.isBlank() && email == null) {
                throw new Rejected(400, "ERR_SIGN_START_SIGNER_EMAIL");
            }
            String phone = str(m.get("whatsapp"));
            // Spaces, parentheses, dots and hyphens are removed before the digit check, so "+1
            // (555) 123-4567" becomes "+15551234567".
            phone = phone == null ? null : phone.replaceAll("[\\s().-]", "");
            if (phone != null && phone.isEmpty()) phone = null;
            if (phone != null && !PHONE.matcher(phone).matches()) {
                throw new Rejected(400, "ERR_SIGN_START_SIGNER_PHONE");
            }
            // Exactly one contact per signer.
            if ((email == null) == (phone == null)) throw new Rejected(400, "ERR_SIGN_START_SIGNER_CONTACT");
            String role = str(m.get("role"));
            role = role == null || role.isBlank() ? null : role.trim().toLowerCase(Locale.ROOT);
            if (role != null && !ROLES.contains(role)) {
                throw new Rejected(400, "ERR_SIGN_START_SIGNER_ROLE");
            }
            // A representative names the person they sign for and, optionally,
            // that person's role (lessor or lessee).
            String onBehalfOf = null;
            // onBehalfOf and forRole are read only for representatives; for other roles they stay
            // null.
            String forRole = null;
            if ("representative".equals(role)) {
                onBehalfOf = name(str(m.get("onBehalfOf")), "ERR_SIGN_START_SIGNER_PRINCIPAL");
                forRole = str(m.get("forRole"));
                forRole = forRole == null || forRole.isBlank()
                        ? null : forRole.trim().toLowerCase(Locale.ROOT);
                if (forRole != null && !forRole.equals("lessor") && !forRole.equals("lessee")) {
                    throw new Rejected(400, "ERR_SIGN_START_SIGNER_ROLE");
                }
            }
            out.add(new Signer(name, email, phone, role, onBehalfOf, forRole));
        }
        return out;
    }

    /** The verified email behind a ticket; 401 when unknown or expired. */
    private String ticketEmail(String ticket, Instant now) {
        // token() makes 43-character tickets; anything under 20 is refused without a database
        // lookup.
        if (ticket == null || ticket.length() < 20) throw new Rejected(401, "ERR_SIGN_START_TICKET");
        var rows = jdbc.queryForList(
                "SELECT email FROM sign_start_code WHERE ticket_hash = ? AND ticket_expires_at > ?",
                String.class, hash(ticket), Timestamp.from(now));
        if (rows.isEmpty()) throw new Rejected(401, "ERR_SIGN_START_TICKET");
        return rows.get(0);
    }

    /** The verified email behind a ticket. */
    public String verifiedEmail(String ticket) {
        return ticketEmail(ticket, clock.instant());
    }

    // --- plain helpers --------------------------------------------------------

    /** A person's name: letters in any script, spaces, dots, apostrophes, hyphens. */
    private static final Pattern NAME = Pattern.compile("[\\p{L}\\p{M}][\\p{L}\\p{M} .'’-]{0,59}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s<>\"]{1,64}@[^@\\s<>\"]{1,253}\\.[^@\\s<>\"]{2,63}");
    /** Loose E.164: optional +, 7 to 15 digits. */
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{7,15}");
    private static final Pattern SID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    static String name(String raw, String error) {
        // Whitespace is collapsed before matching, so NAME's 60-character cap applies to the
        // cleaned form.
        String v = raw == null ? "" : raw.strip().replaceAll("\\s+", " ");
        if (!NAME.matcher(v).matches()) throw new Rejected(400, error);
        return v;
    }

    /** Strip any path and odd characters, demand an extension, cap the length. */
    static String fileName(String raw) {
        String v = raw == null ? "" : raw.strip();
        // lastIndexOf gives -1 when there is no separator, so the +1 keeps the whole string.
        v = v.substring(Math.max(v.lastIndexOf('/'), v.lastIndexOf('\\')) + 1);
        v = v.replaceAll("[^\\p{L}\\p{M}\\p{N} ._()-]", " ").replaceAll("\\s+", " ").strip();
        if (!v.contains(".") || v.startsWith(".")) throw new Rejected(415, "ERR_SIGN_START_FORMAT");
        // Keeps the first 72 characters plus the extension: a 100-character name ending ".docx"
        // becomes 72 + 5 = 77 characters.
        if (v.length() > 80) {
            String ext = v.substring(v.lastIndexOf('.'));
            v = v.substring(0, 72).strip() + ext;
        }
        return v;
    }

    /**
     * Disallowed characters become spaces. An empty result falls back to "Document", and the
     * result is capped at 80 characters.
     */
    static String title(String raw) {
        String v = raw == null ? "" : raw.replaceAll("[^\\p{L}\\p{M}\\p{N} ._()-]", " ")
                .replaceAll("\\s+", " ").strip();
        if (v.isEmpty()) v = "Document";
        return v.length() > 80 ? v.substring(0, 80).strip() : v;
    }

    private static String pdfName(String title) {
        return title(title) + ".pdf";
    }

    /**
     * An ill-formed session id becomes null rather than a rejection, so the journey's events are
     * emitted without a session.
     */
    private static String sid(String raw) {
        return raw != null && SID.matcher(raw.trim()).matches()
                ? raw.trim().toLowerCase(Locale.ROOT) : null;
    }

    private static String str(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    /**
     * A null result counts as zero.
     */
    private int count(String sql, Object... args) {
        Integer n = jdbc.queryForObject(sql, Integer.class, args);
        return n == null ? 0 : n;
    }

    /** URL-safe random token; only its hash is stored. */
    private String token() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** SHA-256 hex (for storing a secret without it). */
    static String hash(String value) {
        // Every Java platform must provide SHA-256, so this catch should not be reached.
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HTML-escape a value; null becomes empty. */
    static String esc(String v) {
        return v == null ? "" : HtmlUtils.htmlEscape(v);
    }
}
