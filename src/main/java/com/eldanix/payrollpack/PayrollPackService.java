/*
 * Sells and serves one paid payroll pack per checkout, using a derived link token as the only
 * credential. checkout creates or reuses a draft row and a Stripe checkout session, and finish
 * moves the row from draft to paid exactly once, whether it is called from the webhook through
 * paymentCompleted or from the live checks in status and checkout. Paid packs then accept ZIP
 * uploads by kind until their rebuild deadline, serve them for download, and get access mails that
 * embed the token recomputed from the pack id. The deadlines and the return URL are mutable
 * instance state read by offer, status, the mails and the Stripe redirect URLs.
 */
package com.eldanix.payrollpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.analytics.FirstTouch;
import com.eldanix.analytics.GuestSid;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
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

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/** The paid company pack: one 990 PHP checkout, 50 employees, 30-day free rebuilds.
 *
 *  The buyer uploads the built files as ZIP archives; the server only stores and
 *  serves them. Access is the emailed pack page and a resend by e-mail.
 *  A live Stripe price, when configured, replaces the inline price. */
public class PayrollPackService {

    private static final Logger log = LoggerFactory.getLogger(PayrollPackService.class);

    public static final String PRODUCT = "ph13-pack";
    /** The entitlement is the product and its year. */
    public static final String ENTITLEMENT = "ph13-2026";
    /**
     * Minor units: 99000 centavos, which offer shows as 99000 / 100 = 990 with integer division.
     */
    public static final long PRICE_MINOR = 99000L;
    public static final String CURRENCY = "php";
    public static final int MAX_EMPLOYEES = 50;
    /**
     * Added to the payment time in finish to give rebuild_until, which gates upload, paidFor and
     * purge.
     */
    public static final Duration REBUILD = Duration.ofDays(30);

    // Default deadlines; setDeadlines replaces them.
    private LocalDate payBy = LocalDate.of(2026, 12, 24);
    /**
     * Read by offer, status and nextSteps; setDeadlines replaces both this and payBy.
     */
    private LocalDate doleReportBy = LocalDate.of(2027, 1, 15);
    private static final DateTimeFormatter SHORT_DAY =
            DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH);
    // 20 MB upload cap per file.
    public static final long MAX_FILE_BYTES = 20L << 20;
    /**
     * The only accepted kinds in upload and download; a "pack" upload also counts a build.
     */
    public static final Set<String> KINDS = Set.of("pack", "source");

    /**
     * A row is created as draft and moves to paid only through the conditional update in finish.
     */
    static final String DRAFT = "draft";
    static final String PAID = "paid";

    /**
     * 43 URL-safe characters is the unpadded Base64 length of a 32-byte HMAC-SHA256 result: 32 × 4
     * / 3 rounds up to 43. find rejects any other shape before touching the database.
     */
    static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");
    static final Pattern EMAIL = Pattern.compile("[^@\\s,;<>]{1,64}@[^@\\s,;<>]{1,255}\\.[^@\\s,;<>]{2,}");
    /**
     * Only letters, digits, space, dot, underscore, brackets and hyphen, 1 to 120 characters;
     * fileName also rejects "..".
     */
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9 ._()-]{1,120}");
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    private final JdbcTemplate jdbc;
    private final Stripe stripe;
    private final Mailer mailer;
    private final Events events;
    private final Clock clock;
    /**
     * The HMAC key for token; changing it changes every derived token, so stored token hashes stop
     * matching and old links fail.
     */
    private final byte[] linkSecret;
    /**
     * Kept without trailing slashes so packUrl can append "/pack/" directly.
     */
    private final String appBase;
    /**
     * A Stripe price id; when null, checkout sends inline price data built from PRICE_MINOR and
     * CURRENCY.
     */
    private final String livePrice;
    /**
     * Null unless setReturnUrl accepted a value; then returnTo sends buyers there instead of the
     * pack page.
     */
    private String returnUrl;

    public interface Stripe {
        boolean enabled();
        /**
         * checkout uses the result as [0] the session id, stored on the row, and [1] the hosted
         * checkout URL returned to the buyer.
         */
        String[] create(Map<String, String> params);
        JsonNode session(String sessionId);
        /** Refunds a payment in full; used only for a second payment of an already paid pack. */
        void refund(String paymentIntent);
    }

    @FunctionalInterface public interface Mailer {
        void send(String to, String subject, String html, String text, String clientId);
    }

    @FunctionalInterface public interface Events {
        void record(String name, Map<String, Object> data);
    }

    /** A refused request: the HTTP status and its JSON body. */
    public static class Refused extends RuntimeException {
        /**
         * The HTTP status the caller should answer with, such as 404, 402, 409 or 503.
         */
        public final int status;
        public final transient Map<String, Object> body;

        public Refused(int status, Map<String, Object> body) {
            // The exception message is the body's "error" value, so logs show the short error
            // code.
            super(String.valueOf(body.get("error")));
            this.status = status;
            this.body = body;
        }

        /**
         * The body is a mutable LinkedHashMap, so callers such as checkout and alreadyPaid add
         * extra keys after creating it.
         */
        static Refused of(int status, String error) {
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("error", error);
            return new Refused(status, b);
        }
    }

    public record Checkout(String token, String packUrl, String checkoutUrl) {}

    public record File(String name, byte[] bytes) {}

    /**
     * A snapshot of one payroll_pack row as read by pack(ResultSet); paidAt and rebuildUntil are
     * null until finish sets them.
     */
    record Pack(String id, String status, String session, String paymentIntent, String email,
                Instant paidAt, Instant rebuildUntil, int builds) {}

    public PayrollPackService(JdbcTemplate jdbc, Stripe stripe, Mailer mailer, Events events,
                              Clock clock, String linkSecret, String appBase, String livePrice) {
        // Fails at construction, since every token depends on this secret.
        if (linkSecret == null || linkSecret.isBlank()) {
            throw new IllegalArgumentException("layers.pack13.link-secret");
        }
        this.jdbc = jdbc;
        this.stripe = stripe;
        this.mailer = mailer;
        this.events = events;
        this.clock = clock;
        this.linkSecret = linkSecret.getBytes(StandardCharsets.UTF_8);
        String base = appBase == null ? "" : appBase.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        this.appBase = base;
        // A blank price id counts as unset, so the inline price is used.
        this.livePrice = livePrice == null || livePrice.isBlank() ? null : livePrice.trim();
    }

    /**
     * A public description of the product; "enabled" is false when no Stripe client is configured
     * or it reports itself disabled.
     */
    public Map<String, Object> offer() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("product", ENTITLEMENT);
        out.put("price", PRICE_MINOR / 100);
        out.put("currency", CURRENCY.toUpperCase(Locale.ROOT));
        out.put("maxEmployees", MAX_EMPLOYEES);
        out.put("rebuildDays", REBUILD.toDays());
        out.put("subscription", false);
        out.put("registrationRequired", false);
        out.put("enabled", stripe != null && stripe.enabled());
        out.put("payBy", payBy.toString());
        out.put("doleReportBy", doleReportBy.toString());
        return out;
    }

    /** Substitui os prazos padrão; valores em branco são ignorados. */
    public void setDeadlines(String payBy, String doleReportBy) {
        // LocalDate.parse expects ISO form such as "2027-01-15" and throws DateTimeParseException
        // otherwise, leaving the earlier field values in place.
        if (payBy != null && !payBy.isBlank()) this.payBy = LocalDate.parse(payBy.trim());
        if (doleReportBy != null && !doleReportBy.isBlank()) this.doleReportBy = LocalDate.parse(doleReportBy.trim());
    }

    /** Os próximos passos da lei, para o e-mail. */
    String nextSteps() {
        // SHORT_DAY prints month abbreviation and day, for example "Jan 15", without a year.
        return "Next: pay by " + SHORT_DAY.format(payBy) + ", file the DOLE report by "
                + SHORT_DAY.format(doleReportBy) + ".";
    }

    /**
     * The token is not checked here; callers pass a token they produced or validated.
     */
    public String packUrl(String token) {
        return appBase + "/pack/" + token;
    }

    public void setReturnUrl(String url) {
        // Only https URLs or http on loopback hosts are kept; anything else, including null or
        // blank, clears the return URL back to the pack page.
        String u = url == null ? "" : url.trim();
        returnUrl = u.startsWith("https://") || u.startsWith("http://127.0.0.1")
                        || u.startsWith("http://localhost") ? u : null;
    }

    /** Where Stripe brings the buyer back: the pack page unless a return URL is set. */
    String returnTo(String token, String flag) {
        if (returnUrl == null) return packUrl(token) + "?" + flag;
        return returnUrl + (returnUrl.contains("?") ? "&" : "?") + "pack=" + token + "&" + flag;
    }

    /** Open a checkout (or hand back the buyer's own still-open one). A token that
     *  already paid resolves to its pack page; an email that already paid gets its
     *  access link resent. An unknown token is ignored and a new pack is created. */
    public Checkout checkout(String token, String email, String gclid, String firstTouch,
                             String sid) {
        // One instant is used for the whole call, so the paid lookup, the row's created_at and
        // session_created_at agree.
        Instant now = clock.instant();
        Pack known = token == null ? null : find(token).orElse(null);
        // Checked before the Stripe switch, so a paid token gets its pack URL even while payments
        // are disabled.
        if (known != null && PAID.equals(known.status())) throw alreadyPaid(token);

        if (stripe == null || !stripe.enabled()) throw Refused.of(503, "payments_disabled");
        String cleanEmail = email(email);

        // Only a tokenless request looks up the e-mail; a caller with a token skips this and
        // continues with that pack.
        if (cleanEmail != null && token == null) {
            List<Pack> bought = paidFor(cleanEmail, now);
            if (!bought.isEmpty()) {
                // Every pack this address paid for that is still inside its rebuild window is
                // mailed again, and the 409 body carries mailed=true instead of a pack URL.
                for (Pack p : bought) mailAccess(p, cleanEmail, "resend");
                Refused r = Refused.of(409, "already_paid");
                r.body.put("mailed", true);
                throw r;
            }
        }

        Pack pack = known;
        if (pack != null && pack.session() != null) {
            JsonNode s = stripe.session(pack.session());
            // A session the buyer already paid is settled here, so a lost webhook does not leave
            // the pack as draft.
            if (PAID.equals(s.path("payment_status").asText(""))) {
                finish(s, now); // reconcile a paid session whose webhook was lost
                throw alreadyPaid(token);
            }
            // An open session with a URL is reused rather than creating a second checkout for the
            // same pack; an expired or complete one falls through to a new session.
            if ("open".equals(s.path("status").asText(""))) {
                String url = s.path("url").asText(null);
                if (url != null && !url.isBlank()) return new Checkout(token, packUrl(token), url);
            }
        }
        // Reached with no token or with an unknown token; either way a new id and its derived
        // token are made, and only the token's SHA-256 hash is stored.
        if (pack == null) {
            String id = UUID.randomUUID().toString();
            token = token(id);
            jdbc.update("INSERT INTO payroll_pack (id, product, token_hash, status, created_at) VALUES (?, ?, ?, ?, ?)",
                    id, ENTITLEMENT, hash(token), DRAFT, Timestamp.from(now));
            pack = new Pack(id, DRAFT, null, null, null, null, null, 0);
        }

        Map<String, String> p = new LinkedHashMap<>();
        p.put("mode", "payment");
        // The pack id is sent both as client_reference_id and as metadata; finish reads metadata
        // pack_id first and falls back to client_reference_id.
        p.put("client_reference_id", pack.id());
        p.put("success_url", returnTo(token, "paid=1"));
        p.put("cancel_url", returnTo(token, "checkout=returned"));
        p.put("line_items[0][quantity]", "1");
        if (livePrice != null) {
            p.put("line_items[0][price]", livePrice);
        } else {
            p.put("line_items[0][price_data][currency]", CURRENCY);
            p.put("line_items[0][price_data][unit_amount]", Long.toString(PRICE_MINOR));
            p.put("line_items[0][price_data][product_data][name]", "13th month pay pack — one company, 2026");
        }
        p.put("metadata[product]", PRODUCT);
        p.put("metadata[pack_id]", pack.id());
        // Copied onto the payment intent as well, so the payment itself carries the product and
        // pack id.
        p.put("payment_intent_data[metadata][product]", PRODUCT);
        p.put("payment_intent_data[metadata][pack_id]", pack.id());
        if (cleanEmail != null) p.put("customer_email", cleanEmail);
        FirstTouch.gclid(gclid).ifPresent(g -> p.put("metadata[gclid]", g));
        FirstTouch.ads(firstTouch).ifPresent(f -> p.put("metadata[first_touch]", f));
        // Passed on only if it has the 36-character shape of a UUID made of hex digits and
        // hyphens.
        if (sid != null && sid.matches("[0-9a-fA-F-]{36}")) p.put("metadata[sid]", sid);
        String[] session = stripe.create(p);
        // Overwrites any earlier session id, so later status and checkout calls query the newest
        // session.
        jdbc.update("UPDATE payroll_pack SET stripe_session = ?, session_created_at = ? WHERE id = ?",
                session[0], Timestamp.from(now), pack.id());
        return new Checkout(token, packUrl(token), session[1]);
    }

    /** The pack's state and files. A still-draft pack with a session is checked live
     *  at Stripe: the success redirect and the webhook race each other, and finishing
     *  is guarded on the draft status, so settling twice is harmless. */
    public Map<String, Object> status(String token) {
        Pack pack = require(token);
        Instant now = clock.instant();
        // Only draft packs with a session are checked live, and only while Stripe is enabled.
        if (DRAFT.equals(pack.status()) && pack.session() != null && stripe != null && stripe.enabled()) {
            try {
                JsonNode s = stripe.session(pack.session());
                if (PAID.equals(s.path("payment_status").asText(""))) {
                    finish(s, now);
                    // Reread so the output reflects the paid, paidAt and rebuildUntil values
                    // finish just wrote.
                    pack = require(token);
                }
            } catch (RuntimeException e) {
                // A Stripe failure is logged and the stored state is returned instead of failing
                // the request.
                log.warn("[PayrollPack] сессия Stripe не прочитана: {}", e.getMessage());
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("product", ENTITLEMENT);
        out.put("status", pack.status());
        out.put("payBy", payBy.toString());
        out.put("doleReportBy", doleReportBy.toString());
        out.put("paid", PAID.equals(pack.status()));
        if (PAID.equals(pack.status())) {
            // Paid rows have paidAt and rebuildUntil set by finish, which writes them together
            // with the paid status.
            out.put("paidAt", pack.paidAt().toString());
            out.put("rebuildUntil", pack.rebuildUntil().toString());
            out.put("canRebuild", now.isBefore(pack.rebuildUntil()));
            out.put("builds", pack.builds());
            // Shows only a hint of the buyer's address, such as "a***@x.co".
            out.put("email", mask(pack.email()));
        }
        List<Map<String, Object>> files = new ArrayList<>();
        // Lists file metadata only; the content column is left to download.
        jdbc.query("SELECT kind, file_name, size_bytes, uploaded_at FROM payroll_pack_file "
                + "WHERE pack_id = ? ORDER BY kind",
                (RowCallbackHandler) rs -> {
                    Map<String, Object> f = new LinkedHashMap<>();
                    f.put("kind", rs.getString("kind"));
                    f.put("name", rs.getString("file_name"));
                    f.put("size", rs.getLong("size_bytes"));
                    f.put("uploadedAt", rs.getTimestamp("uploaded_at").toInstant().toString());
                    files.add(f);
                }, pack.id());
        out.put("files", files);
        return out;
    }

    /** Store one built file, exactly as downloaded. A rebuild replaces by kind. */
    public void upload(String token, String kind, String fileName, byte[] bytes) {
        Pack pack = require(token);
        // The kind check comes before the paid check, so an unknown kind is a 404 even for an
        // unpaid pack.
        if (!KINDS.contains(kind)) throw Refused.of(404, "not_found");
        if (!PAID.equals(pack.status())) throw Refused.of(402, "not_paid");
        Instant now = clock.instant();
        // The deadline is exclusive: an upload at exactly rebuildUntil is refused with 410.
        if (!now.isBefore(pack.rebuildUntil())) throw Refused.of(410, "rebuild_period_over");
        if (bytes == null || bytes.length == 0) throw Refused.of(400, "empty");
        // MAX_FILE_BYTES is 20 × 1,048,576 = 20,971,520 bytes.
        if (bytes.length > MAX_FILE_BYTES) throw Refused.of(413, "too_large");
        // The first four bytes must be the ZIP local file header signature "PK\3\4"; anything
        // shorter than four bytes is refused too.
        if (bytes.length < 4 || bytes[0] != 0x50 || bytes[1] != 0x4B
                || bytes[2] != 0x03 || bytes[3] != 0x04) {
            throw Refused.of(415, "not_zip");
        }
        // An invalid or missing name falls back to a fixed name for the kind.
        String name = fileName(fileName, kind);
        // Deleting by pack and kind before inserting keeps at most one stored file per kind.
        jdbc.update("DELETE FROM payroll_pack_file WHERE pack_id = ? AND kind = ?", pack.id(), kind);
        jdbc.update("INSERT INTO payroll_pack_file (pack_id, kind, file_name, content, size_bytes, uploaded_at) "
                + "VALUES (?, ?, ?, ?, ?, ?)",
                pack.id(), kind, name, bytes, (long) bytes.length, Timestamp.from(now));
        // Only the "pack" kind counts as a build in the builds column shown by status.
        if ("pack".equals(kind)) {
            jdbc.update("UPDATE payroll_pack SET builds = builds + 1 WHERE id = ?", pack.id());
        }
    }

    public File download(String token, String kind) {
        Pack pack = require(token);
        if (!KINDS.contains(kind)) throw Refused.of(404, "not_found");
        // Downloads have no deadline check; once purge has removed the files after the rebuild
        // period, this returns 404 "not_built".
        if (!PAID.equals(pack.status())) throw Refused.of(402, "not_paid");
        List<File> rows = jdbc.query("SELECT file_name, content FROM payroll_pack_file WHERE pack_id = ? AND kind = ?",
                (rs, i) -> new File(rs.getString("file_name"), rs.getBytes("content")),
                pack.id(), kind);
        if (rows.isEmpty()) throw Refused.of(404, "not_built");
        // upload keeps one row per pack and kind, so the first row is the latest file.
        return rows.get(0);
    }

    /** "Lost your link?" by e-mail. Quiet either way; the mail client id buckets
     *  resends per pack per hour. */
    public void resend(String email) {
        String clean = email(email);
        // Invalid addresses and addresses with no paid pack both return silently, so the caller's
        // answer is the same either way.
        if (clean == null) return;
        for (Pack p : paidFor(clean, clock.instant())) {
            mailAccess(p, clean, "resend");
        }
    }

    /** A completed Stripe checkout session; sessions of other products return null.
     *  A second payment for an already paid pack is refunded in full. */
    public String paymentCompleted(JsonNode s, Instant now) {
        // Sessions without product metadata or with another product are left for other handlers.
        if (!PRODUCT.equals(s.path("metadata").path("product").asText(""))) return null;
        return finish(s, now == null ? clock.instant() : now);
    }

    /** Deletes the stored files of packs whose rebuild period is over; the pack rows stay. */
    public int purge() {
        // Returns the number of file rows deleted; packs without rebuild_until, that is drafts,
        // are never touched.
        return jdbc.update("DELETE FROM payroll_pack_file WHERE pack_id IN "
                + "(SELECT id FROM payroll_pack WHERE rebuild_until IS NOT NULL AND rebuild_until < ?)",
                Timestamp.from(clock.instant()));
    }

    /**
     * Settles a paid session and returns an outcome code: "pack_unknown", "pack_already_paid",
     * "pack_duplicate_refunded" or "pack_paid". Callers include the webhook through
     * paymentCompleted, status and checkout.
     */
    String finish(JsonNode s, Instant now) {
        String sessionId = s.path("id").asText(null);
        String packId = s.path("metadata").path("pack_id").asText(null);
        if (packId == null || packId.isBlank()) packId = s.path("client_reference_id").asText(null);
        // A blank client_reference_id is not null and reaches byId, which finds no row and also
        // returns "pack_unknown".
        if (packId == null) return "pack_unknown";
        Optional<Pack> found = byId(packId);
        if (found.isEmpty()) return "pack_unknown";
        Pack pack = found.get();
        String paymentIntent = s.path("payment_intent").asText(null);
        if (PAID.equals(pack.status())) {
            // A different session that carries its own payment intent means the pack was paid
            // twice; the same session arriving again is only a repeated settle.
            if (sessionId != null && !sessionId.equals(pack.session()) && paymentIntent != null) {
                refundDuplicate(pack, paymentIntent); // a buyer's second payment for the paid pack
                return "pack_duplicate_refunded";
            }
            return "pack_already_paid"; // the success reconcile and the webhook raced here
        }
        String email = email(s.path("customer_details").path("email").asText(null));
        if (email == null) email = email(s.path("customer_email").asText(null));
        // A missing amount or currency falls back to the list price and currency.
        long amount = s.path("amount_total").asLong(PRICE_MINOR);
        String currency = s.path("currency").asText(CURRENCY).toLowerCase(Locale.ROOT);
        // The WHERE status = draft guard lets only one concurrent caller make the transition; the
        // others get 0 updated rows.
        int n = jdbc.update("UPDATE payroll_pack SET status = ?, paid_at = ?, rebuild_until = ?, buyer_email = ?, "
                        + "amount_minor = ?, currency = ?, stripe_payment_intent = ?, stripe_session = ? "
                        + "WHERE id = ? AND status = ?",
                PAID, Timestamp.from(now), Timestamp.from(now.plus(REBUILD)), email, amount, currency,
                paymentIntent, sessionId, pack.id(), DRAFT);
        if (n == 0) {
            // Another call paid the pack first; a second payment for the same pack
            // takes the duplicate's money back.
            Pack again = byId(packId).orElse(pack);
            if (sessionId != null && !sessionId.equals(again.session()) && paymentIntent != null) {
                refundDuplicate(again, paymentIntent);
                return "pack_duplicate_refunded";
            }
            return "pack_already_paid";
        }

        // The reread row carries the new rebuildUntil, which the mail prints as the free rebuild
        // deadline.
        Pack paid = byId(packId).orElseThrow();
        if (email != null) mailAccess(paid, email, "paid");
        // The mail and the event happen only on the call that made the transition, so a race does
        // not send them twice.
        paidEvent(s, amount, currency);
        return "pack_paid";
    }

    private void refundDuplicate(Pack pack, String paymentIntent) {
        try {
            // A refund failure is logged at error level and not rethrown, so finish still returns
            // its outcome.
            stripe.refund(paymentIntent);
            log.warn("[PayrollPack] вторая оплата комплекта {} возвращена", pack.id());
        } catch (RuntimeException e) {
            log.error("[PayrollPack] вторую оплату комплекта {} вернуть не удалось: {}", pack.id(), e.getMessage());
        }
    }

    private void paidEvent(JsonNode s, long amount, String currency) {
        if (events == null) return;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("product", PRODUCT);
        data.put("place", "payroll-pack");
        // The first-touch value is recorded under both "first_touch" and "from".
        FirstTouch.ads(s.path("metadata").path("first_touch").asText(null))
                .ifPresent(f -> {
                    data.put("first_touch", f);
                    data.put("from", f);
                });
        FirstTouch.gclid(s.path("metadata").path("gclid").asText(null))
                .ifPresent(g -> data.put("gclid", g));
        data.put("amount_cents", String.valueOf(amount));
        data.put("currency", currency);
        String sid = s.path("metadata").path("sid").asText(null);
        try {
            // The record call runs inside GuestSid.with using the session's sid metadata;
            // recording errors are logged and do not stop the payment.
            GuestSid.with(sid, () -> {
                events.record("paid", data);
                return null;
            });
        } catch (RuntimeException e) {
            log.warn("[PayrollPack] событие paid не записано: {}", e.getMessage());
        }
    }

    private void mailAccess(Pack pack, String to, String why) {
        if (mailer == null || to == null) return;
        // The link token is recomputed from the pack id with token, so every mail carries the same
        // link the buyer was given.
        String link = packUrl(token(pack.id()));
        // Rendered as, for example, "15 January 2027" in UTC; empty if the deadline is null.
        String until = pack.rebuildUntil() == null ? "" : DAY.format(pack.rebuildUntil());
        String subject = "Your 13th month pay pack — download link";
        String text = "Thank you for your purchase.\n\n"
                + "Open your company pack (payroll register XLSX and a payslip PDF for every employee):\n"
                + link + "\n\n"
                + "Fix the data and rebuild the pack for free until " + until + ". "
                + "No subscription, no automatic renewal.\n\n"
                + nextSteps() + " The DOLE report sheet in the pack has the values; you file it yourself "
                + "on the DOLE reports portal.\n\n"
                + "Keep this link private: anyone with it can download your pack.\n";
        String html = "<p>Thank you for your purchase.</p>"
                + "<p><a href=\"" + link + "\">Open your company pack</a> — payroll register XLSX and "
                + "a payslip PDF for every employee.</p>"
                + "<p>Fix the data and rebuild the pack for free until " + until + ". No subscription, "
                + "no automatic renewal.</p>"
                + "<p><b>" + nextSteps() + "</b> The DOLE report sheet in the pack has the values; "
                + "you file it yourself on the DOLE reports portal.</p>"
                + "<p>Keep this link private: anyone with it can download your pack.</p>";
        // Paid mails use "payroll-pack:<id>:paid"; resends add the hour number, for example
        // clock.millis() of 7,200,000 gives ":resend:2", so resends of one pack in the same hour
        // share a client id.
        String clientId = "payroll-pack:" + pack.id() + ":" + why
                + ("resend".equals(why) ? ":" + (clock.millis() / 3600000L) : "");
        try {
            mailer.send(to, subject, html, text, clientId);
        } catch (RuntimeException e) {
            // A failed send is logged and swallowed, so settling a payment or resending never
            // fails because of mail.
            log.warn("[PayrollPack] письмо со ссылкой не поставлено: {}", e.getMessage());
        }
    }

    /**
     * Returned rather than thrown so callers write "throw alreadyPaid(token)".
     */
    private Refused alreadyPaid(String token) {
        Refused r = Refused.of(409, "already_paid");
        r.body.put("packUrl", packUrl(token));
        return r;
    }

    private List<Pack> paidFor(String email, Instant now) {
        // buyer_email is lowered in SQL and email() lowers the argument, so case does not matter;
        // only paid packs still inside their rebuild window match.
        return jdbc.query("SELECT id, status, stripe_session, stripe_payment_intent, buyer_email, "
                        + "paid_at, rebuild_until, builds FROM payroll_pack "
                        + "WHERE LOWER(buyer_email) = ? AND product = ? AND status = ? AND rebuild_until > ?",
                (rs, i) -> pack(rs), email, ENTITLEMENT, PAID, Timestamp.from(now));
    }

    private Pack require(String token) {
        // Malformed, unknown or null tokens all give the same 404.
        return find(token).orElseThrow(() -> Refused.of(404, "not_found"));
    }

    Optional<Pack> find(String token) {
        // The shape check avoids a database query for values that cannot be a derived token.
        if (token == null || !TOKEN.matcher(token).matches()) return Optional.empty();
        return jdbc.query("SELECT id, status, stripe_session, stripe_payment_intent, buyer_email, "
                        + "paid_at, rebuild_until, builds FROM payroll_pack WHERE token_hash = ?",
                (rs, i) -> pack(rs), hash(token)).stream().findFirst();
    }

    private Optional<Pack> byId(String id) {
        return jdbc.query("SELECT id, status, stripe_session, stripe_payment_intent, buyer_email, "
                        + "paid_at, rebuild_until, builds FROM payroll_pack WHERE id = ?",
                (rs, i) -> pack(rs), id.trim()).stream().findFirst();
    }

    // Driver-portable: read ids as strings, unwrap timestamps to Instant.
    private static Pack pack(ResultSet rs) throws SQLException {
        Timestamp paid = rs.getTimestamp("paid_at");
        Timestamp until = rs.getTimestamp("rebuild_until");
        // The id is trimmed so it compares equal to the pack ids sent to Stripe and read back from
        // metadata.
        return new Pack(rs.getString("id").trim(), rs.getString("status"),
                rs.getString("stripe_session"), rs.getString("stripe_payment_intent"),
                rs.getString("buyer_email"),
                paid == null ? null : paid.toInstant(),
                until == null ? null : until.toInstant(),
                rs.getInt("builds"));
    }

    /** The access token the email and the browser share. Derived, not stored:
     *  every mail resends the same link, and only its hash ever touches the table. */
    String token(String packId) {
        try {
            // HMAC-SHA256 of "payroll-pack:" plus the pack id yields 32 bytes, which encode to the
            // 43 characters that TOKEN requires.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(linkSecret, "HmacSHA256"));
            byte[] raw = mac.doFinal(("payroll-pack:" + packId).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hash(String token) {
        try {
            // The hex SHA-256 digest is 64 characters; this is the value stored in token_hash and
            // compared by find.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String email(String raw) {
        if (raw == null) return null;
        String e = raw.trim().toLowerCase(Locale.ROOT);
        return e.length() <= 320 && EMAIL.matcher(e).matches() ? e : null;
    }

    static String mask(String email) {
        if (email == null) return null;
        int at = email.indexOf('@');
        // A missing "@" or one in first position yields null rather than a partial mask.
        if (at <= 0) return null;
        return email.charAt(0) + "***" + email.substring(at);
    }

    static String fileName(String raw, String kind) {
        // Fallback for "pack" is a .zip name; any other kind, here "source", gets the .xlsx name.
        String fallback = "pack".equals(kind)
                ? "13th-month-pay-pack.zip" : "13th-month-pay-data.xlsx";
        if (raw == null) return fallback;
        String n = raw.trim();
        // Example: " my pack (2).zip " becomes "my pack (2).zip", while "../a.zip" or "a/b.zip"
        // gives the fallback.
        return FILE_NAME.matcher(n).matches() && !n.contains("..") ? n : fallback;
    }
}
