package com.eldanix.sendlink;

import com.eldanix.analytics.SignupAttribution;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * The recipient→sender loop: the person who receives a send link joins the
 * network and can send the next one. This records that chain so the loop's
 * turning rate can be read.
 *
 * Three events:
 * <ul>
 *   <li>sent — a send link was created: one document, many recipients.</li>
 *   <li>signed up — a new user entered the app through a send link, a form,
 *       a drive publication or a booking page.</li>
 *   <li>became sender — that user later published their own: the loop closed
 *       one turn.</li>
 * </ul>
 *
 * Attribution rides the signup bridge ({@link SignupAttribution.Listener}).
 * The join row is written once; a duplicate insert is ignored, so the first
 * signup wins.
 */
public class SendLinkLoop implements SignupAttribution.Listener {

    /**
     * summary uses 8 weeks when given no count, and clamps any given count into 1..26.
     */
    public static final int DEFAULT_WEEKS = 8;
    public static final int MAX_WEEKS = 26;

    private final JdbcTemplate jdbc;
    private final SendLinkStore links;
    // Optional: without it the signup/became-sender events are not emitted.
    private final SendLinkAnalytics analytics;
    /**
     * Maps a user id to the account email, when known. The email only feeds the analytics domain
     * hash.
     */
    private final Function<UUID, Optional<String>> userEmail;
    /**
     * Every stored timestamp and every report week boundary comes from this clock, so tests can
     * pin time.
     */
    private final Clock clock;

    // The form leg resolves the published form row for attribution (who owns it,
    // when it was published). Optional so a deployment without forms (or a unit
    // test) simply has no form loop.
    private Forms forms;

    @FunctionalInterface
    public interface Forms {
        /**
         * Empty when there is no such form. The form leg then records nothing.
         */
        Optional<FormRef> find(UUID formId);
    }

    /** A published forms row: who owns it, and when it was published. */
    public record FormRef(UUID ownerId, Instant createdAt) {}

    public void setForms(Forms forms) { this.forms = forms; }

    // The booking leg resolves an enabled booking page by its public code.
    // Optional — an install without booking (or a unit test) simply has no
    // booking loop.
    private Bookings bookings;

    @FunctionalInterface
    public interface Bookings {
        Optional<BookingRef> find(String publicCode);
    }

    /** An enabled booking page: its id, who owns it, and when it was published. */
    public record BookingRef(UUID id, UUID ownerId, Instant createdAt) {}

    public void setBookings(Bookings bookings) { this.bookings = bookings; }

    // The drive leg resolves a published item for attribution (who owns it, when
    // it became public). It is optional so a deployment without attachments — or
    // a unit test — simply has no drive loop.
    private Drive drive;

    @FunctionalInterface
    public interface Drive {
        /** The published publication of a drive item, or empty if not published. */
        Optional<DriveRef> published(UUID attachmentId);
    }

    /**
     * A drive publication: its id, its owner, and when it was created. The
     * publication id is the loop's {@code link_id} — so a signup joins a drive
     * item exactly as it joins a send link.
     */
    public record DriveRef(UUID publicationId, UUID ownerId, Instant createdAt) {}

    public void setDrive(Drive drive) { this.drive = drive; }

    public SendLinkLoop(JdbcTemplate jdbc, SendLinkStore links, SendLinkAnalytics analytics,
                        Function<UUID, Optional<String>> userEmail, Clock clock) {
        this.jdbc = jdbc;
        this.links = links;
        this.analytics = analytics;
        this.userEmail = userEmail;
        this.clock = clock;
    }

    /**
     * Delegates to the signup bridge's rule, so this class and the bridge agree on what counts as
     * a send-link signup.
     */
    static boolean fromSendLink(String source, String via) {
        return SignupAttribution.fromSendLink(source, via);
    }

    /** A sign-in that arrived through a send-link redirect: attribute it. */
    @Override
    public void signedUp(UUID newUserId, String source, String via, String invitedBy) {
        // A form signup (via=form, invitedBy=<form id>): join the form loop —
        // no sender, so no send_link — keeping its true kind + owner. A null
        // userId is a no-op.
        if (newUserId != null && FORM_VIA.equals(trim(via))) {
            formSignedUp(newUserId, invitedBy);
            return;
        }
        // A drive publication's invitation (via=drive, invitedBy=<attachment id>):
        // join the drive loop.
        if (newUserId != null && DRIVE_VIA.equals(trim(via))) {
            driveSignedUp(newUserId, invitedBy);
            return;
        }
        // A booking page's invitation (via=booking, invitedBy=<public code>).
        if (newUserId != null && BOOKING_VIA.equals(trim(via))) {
            bookingSignedUp(newUserId, invitedBy);
            return;
        }
        // Reached only when via is not form, drive or booking. Those legs route on via alone,
        // before this test on source and via.
        if (newUserId == null || !fromSendLink(source, via)) return;

        String code = trim(invitedBy);
        // A malformed code is dropped before hashing, so no lookup is made for it.
        if (!SendLinkService.wellFormed(code)) return;
        // Links are looked up by the hash of the code, not by the code itself.
        Optional<SendLinkStore.Link> live =
                links.byCodeHash(SendLinkService.hash(code));
        // Only an unknown code stops here. Unlike isLiveCode, no liveAt check is applied.
        if (live.isEmpty()) return;
        SendLinkStore.Link link = live.get();
        // Self-signin through your own link is not growth.
        if (newUserId.equals(link.ownerUserId())) return;

        // signed_up_at is this instant. link_created_at is the link's own creation time, which the
        // weekly report buckets on.
        Instant now = clock.instant();
        try {
            // An insert that collides with the table's unique key throws DuplicateKeyException.
            // The event below is therefore emitted only for the row that was actually written.
            int n = jdbc.update(
                    "INSERT INTO send_link_signup (user_id, link_id, batch_id," +
                            " kind, link_created_at, signed_up_at)" +
                            " VALUES (?, ?, ?, ?, ?, ?)",
                    newUserId.toString(), link.id().toString(),
                    link.batchId().toString(), SendLinkAnalytics.kind(link.kind()),
                    Timestamp.from(link.createdAt()), Timestamp.from(now));
            // Anything but exactly one row written means no new attribution, so no event.
            if (n != 1) return;
        } catch (org.springframework.dao.DuplicateKeyException already) {
            return;  // first signup through this link wins
        }
        // The row is kept even without analytics; only the event is skipped.
        if (analytics == null) return;
        // The account's email when known, else the send-link's recipient_email.
        // domain_hash only — the mailbox is never emitted.
        String email = userEmail.apply(newUserId).orElse(link.recipientEmail());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("via_doc_id", link.batchId().toString());
        data.put("kind", SendLinkAnalytics.kind(link.kind()));
        data.put("domain_hash", analytics.domainHash(email));
        // The link's owner is passed as the sender this signup came from.
        analytics.putFromSender(data, link.ownerUserId());
        analytics.emit(newUserId, "recipient_signup", data, false);
    }

    /**
     * A form signup: attribute it to the form's OWNER loop. Unlike a send link
     * there is no send_link row, so the signup is recorded with
     * {@code kind=form} and {@code link_id = the form id}. Quiet no-op without a
     * resolver, or when the form is not found or on self-signup.
     */
    private void formSignedUp(UUID newUserId, String invitedBy) {
        if (forms == null) return;
        // Anything that is not a 36-character UUID is ignored.
        UUID formId = uuid(invitedBy);
        if (formId == null) return;
        Optional<FormRef> form = forms.find(formId);
        if (form.isEmpty()) return;
        if (newUserId.equals(form.get().ownerId())) return;   // self-publication
        // A form with no stored creation time is dated now, so Timestamp.from below never gets
        // null.
        Instant created = form.get().createdAt() == null ? clock.instant() : form.get().createdAt();
        try {
            // The form id fills both link_id and batch_id, because a form has no separate batch.
            int n = jdbc.update(
                    "INSERT INTO send_link_signup (user_id, link_id, batch_id, kind," +
                            " link_created_at, signed_up_at)" +
                            " VALUES (?, ?, ?, ?, ?, ?)",
                    newUserId.toString(), formId.toString(), formId.toString(),
                    FORM_KIND, Timestamp.from(created), Timestamp.from(clock.instant()));
            if (n != 1) return;
        } catch (org.springframework.dao.DuplicateKeyException already) {
            return;  // already attributed to this form
        }
        if (analytics == null) return;
        // domain_hash only: the mailbox is never emitted.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("via_doc_id", formId.toString()); // the form is the form loop's "document"
        data.put("kind", FORM_KIND);
        // There is no recipient address to fall back to here, so domainHash gets null when the
        // account has no email.
        data.put("domain_hash", analytics.domainHash(userEmail.apply(newUserId).orElse(null)));
        analytics.putFromSender(data, form.get().ownerId());
        analytics.emit(newUserId, "recipient_signup", data, false);
    }

    /** The signup kind recorded for a form-origin attribution + loop. */
    public static final String FORM_KIND = "form";
    /** The {@code via} value a form signup redirect carries. */
    public static final String FORM_VIA = "form";

    /** The signup kind recorded for a drive-origin attribution + loop. */
    public static final String DRIVE_KIND = "drive";
    /** The {@code via} value a drive signup redirect carries. */
    public static final String DRIVE_VIA = "drive";

    /**
     * A drive signup: attribute it to the published item's OWNER loop. The
     * signup is recorded with {@code kind=drive} and {@code link_id} = the
     * publication id. Quiet no-op without a drive resolver, when the item is
     * not published, or on self-signup.
     */
    private void driveSignedUp(UUID newUserId, String invitedBy) {
        if (drive == null) return;
        UUID itemId = uuid(invitedBy);
        if (itemId == null) return;
        Optional<DriveRef> ref = drive.published(itemId);
        if (ref.isEmpty() || ref.get().publicationId() == null) return;   // unpublished: no loop
        // Self-publication is not growth.
        if (newUserId.equals(ref.get().ownerId())) return;
        UUID pub = ref.get().publicationId();
        // A publication with no creation time is dated now, as in the form leg.
        Instant created = ref.get().createdAt() == null ? clock.instant() : ref.get().createdAt();
        try {
            // Keyed by the publication id, not the attachment id that arrived in invitedBy.
            int n = jdbc.update(
                    "INSERT INTO send_link_signup (user_id, link_id, batch_id, kind," +
                            " link_created_at, signed_up_at)" +
                            " VALUES (?, ?, ?, ?, ?, ?)",
                    newUserId.toString(), pub.toString(), pub.toString(),
                    DRIVE_KIND, Timestamp.from(created), Timestamp.from(clock.instant()));
            if (n != 1) return;
        } catch (org.springframework.dao.DuplicateKeyException already) {
            return;  // already attributed to this publication
        }
        if (analytics == null) return;
        // domain_hash only: the mailbox is never emitted.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("via_doc_id", pub.toString());   // the publication is the drive loop's link id
        data.put("kind", DRIVE_KIND);
        data.put("domain_hash", analytics.domainHash(userEmail.apply(newUserId).orElse(null)));
        analytics.putFromSender(data, ref.get().ownerId());
        analytics.emit(newUserId, "recipient_signup", data, false);
    }

    /**
     * A booking-page signup: join the page owner's booking loop. Owner
     * self-signup does not count.
     */
    private void bookingSignedUp(UUID newUserId, String invitedBy) {
        if (bookings == null) return;
        String code = trim(invitedBy);
        // Same 22-character shape that bookingRef checks. Anything else is dropped without a
        // lookup.
        if (code == null || !code.matches("[A-Za-z0-9_-]{22}")) return;
        Optional<BookingRef> ref = bookings.find(code);
        if (ref.isEmpty()) return;
        BookingRef b = ref.get();
        // The owner signing in through their own page is not growth.
        if (newUserId.equals(b.ownerId())) return;
        try {
            int n = jdbc.update(
                    "INSERT INTO send_link_signup (user_id, link_id, batch_id, kind," +
                            " link_created_at, signed_up_at)" +
                            " VALUES (?, ?, ?, ?, ?, ?)",
                    newUserId.toString(), b.id().toString(), b.id().toString(),
                    BOOKING_KIND, Timestamp.from(b.createdAt() == null ? clock.instant() : b.createdAt()),
                    Timestamp.from(clock.instant()));
            if (n != 1) return;
        } catch (org.springframework.dao.DuplicateKeyException already) {
            // Already attributed, so there is nothing to emit.
            return;
        }
        if (analytics == null) return;
        // domain_hash only: the mailbox is never emitted.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("via_doc_id", b.id().toString()); // page id is the booking loop's document
        data.put("kind", BOOKING_KIND);
        data.put("domain_hash", analytics.domainHash(userEmail.apply(newUserId).orElse(null)));
        analytics.putFromSender(data, b.ownerId());
        analytics.emit(newUserId, "recipient_signup", data, false);
    }

    public static final String BOOKING_VIA = "booking";
    public static final String BOOKING_KIND = "booking";

    /** The user published a drive item of their own: close their drive loop turn. */
    public void drivePublished(UUID userId, UUID ownItemId) {
        try {
            // The item id is stored as own_batch_id, and only a drive-kind signup row is stamped.
            markSender(userId, ownItemId, DRIVE_KIND, DRIVE_KIND);
        } catch (RuntimeException e) {
            // best effort: publishing never fails on loop bookkeeping
        }
    }

    /** The user published a form of their own: close their form loop turn. */
    public void formPublished(UUID userId, UUID ownFormId) {
        try {
            markSender(userId, ownFormId, FORM_KIND, FORM_KIND);
        } catch (RuntimeException e) {
            // best effort: publishing never fails on loop bookkeeping
        }
    }

    /** The user published an enabled booking page of their own. */
    public void bookingPublished(UUID userId, String ownPublicCode) {
        try {
            if (bookings == null || ownPublicCode == null) return;
            Optional<BookingRef> own = bookings.find(ownPublicCode.trim());
            // Only the page's owner closes a loop. A code that resolves to nothing, or to another
            // user's page, is ignored.
            if (own.isEmpty() || !userId.equals(own.get().ownerId())) return;
            markSender(userId, own.get().id(), BOOKING_KIND, BOOKING_KIND);
        } catch (RuntimeException e) {
            // best effort: publishing never fails on loop bookkeeping
        }
    }

    /** The user sent their own send link: close the send-link loop turn. */
    public void becameSender(UUID userId, UUID ownBatchId, String kind) {
        try {
            // With no loop kind, any signup row except form, drive and booking is stamped. kind here only
            // labels the event.
            markSender(userId, ownBatchId, kind, null);
        } catch (RuntimeException e) {
            // best effort: sending never fails on loop bookkeeping
        }
    }

    /**
     * Stamps the user's signup row as having become a sender. With a
     * {@code loop} kind only that loop's row is marked; without one, any row
     * except the form, drive and booking loops.
     */
    private void markSender(UUID userId, UUID ownBatchId, String kind, String loop) {
        // Null ids are a quiet no-op.
        if (userId == null || ownBatchId == null) return;
        // became_sender_at IS NULL makes the stamp one-time. A later publish updates no row and
        // leaves the first own_batch_id and time in place.
        int n = jdbc.update(
                "UPDATE send_link_signup SET own_batch_id = ?, became_sender_at = ?"
                        + " WHERE user_id = ? AND became_sender_at IS NULL AND "
                        + (loop != null ? "kind = ?" : "kind NOT IN (?, ?, ?)"),
                loop != null
                        ? new Object[]{ownBatchId.toString(), Timestamp.from(clock.instant()),
                                userId.toString(), loop}
                        : new Object[]{ownBatchId.toString(), Timestamp.from(clock.instant()),
                                userId.toString(), FORM_KIND, DRIVE_KIND, BOOKING_KIND});
        // The event fires only when exactly one row was stamped. Zero means the user already
        // became a sender or has no matching signup.
        if (n != 1 || analytics == null) return;
        // Reads batch_id by user only, not by kind. Any exception here reaches the public
        // wrappers, which swallow RuntimeException, so the stamp already written stays.
        String via = jdbc.queryForObject(
                "SELECT batch_id FROM send_link_signup WHERE user_id = ?",
                String.class, userId.toString());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("via_doc_id", via == null ? null : via.trim());
        data.put("own_doc_id", ownBatchId.toString());
        // A loop name is used as the kind as is. Otherwise the caller's kind is mapped through
        // SendLinkAnalytics.kind, as at insert time.
        data.put("kind", loop != null ? loop : SendLinkAnalytics.kind(kind));
        analytics.emit(userId, "recipient_became_sender", data, false);
    }

    /**
     * True when the code is well-formed and names a send link that is live now.
     */
    public boolean isLiveCode(String code) {
        String c = trim(code);
        if (!SendLinkService.wellFormed(c)) return false;
        // Liveness is judged at the current clock instant.
        return links.byCodeHash(SendLinkService.hash(c))
                .filter(l -> l.liveAt(clock.instant()))
                .isPresent();
    }

    // The non-recipient join loops, reported separately in the summary's
    // {@code loops} block.
    public static final List<String> OWN_LOOPS = List.of("form", "room", "drive", "booking");

    /**
     * Weekly loop report:
     * <ul>
     *   <li>documents — distinct send batches first created that week.</li>
     *   <li>recipients — send_link rows created that week; opened — those
     *       already opened.</li>
     *   <li>signedUp / becameSenders — signups through send links created that
     *       week (the {@link #OWN_LOOPS} kinds excluded), and those that became
     *       senders.</li>
     * </ul>
     * {@code openRate} = opened / recipients; {@code signupRate} = signedUp /
     * opened; {@code senderRate} = becameSenders / signedUp; {@code loopRate} =
     * becameSenders / recipients.
     *
     * Plus a {@code loops} block: each non-recipient join loop read from
     * {@code send_link_signup} directly, with its own sender rate (see
     * {@link #loops}).
     *
     * {@code rows} are newest-first.
     */
    public Map<String, Object> summary(Integer weeksRaw) {
        // null gives 8. Other values are clamped, e.g. 0 becomes 1 and 40 becomes 26.
        int weeks = weeksRaw == null ? DEFAULT_WEEKS
                : Math.max(1, Math.min(MAX_WEEKS, weeksRaw));
        // Weeks run Monday to Sunday in UTC. With weeks = 8, first is the Monday seven weeks
        // before this one, so the window holds the current partial week plus seven full weeks.
        LocalDate thisWeek = LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC)
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate first = thisWeek.minusWeeks(weeks - 1L);
        // ts >= midnight(first) — half-open.
        Timestamp since = Timestamp.from(
                first.atStartOfDay(ZoneOffset.UTC).toInstant());

        // TreeMap ascending; the payload is reversed (descendingMap) at the end.
        TreeMap<LocalDate, long[]> rows = new TreeMap<>();
        // Every week gets a zeroed slot up front, so quiet weeks still report zeros. Slots: [0]
        // recipients, [1] opened, [2] signedUp, [3] becameSenders, [4] documents.
        for (int w = 0; w < weeks; w++) rows.put(first.plusWeeks(w), new long[5]);

        // [0] recipients, [1] opened — bucketed by the link's creation week.
        jdbc.query(
                "SELECT created_at, first_opened_at, batch_id FROM send_link"
                        + " WHERE created_at >= ?",
                (RowCallbackHandler) rs -> {
                    // Rows dated after the current week have no slot and are skipped.
                    long[] r = rows.get(week(rs.getTimestamp("created_at").toInstant()));
                    if (r == null) return;
                    r[0] += 1;
                    if (rs.getTimestamp("first_opened_at") != null) r[1] += 1;
                }, since);
        // [4] send actions: distinct documents that entered the network in the
        // same week. A document may fan out to many recipients, so counting
        // send_link rows is not enough for the "documents sent" number.
        jdbc.query(
                "SELECT MIN(created_at) AS c FROM send_link WHERE created_at >= ?"
                        + " GROUP BY batch_id",
                (RowCallbackHandler) rs -> {
                    // MIN is taken only over links inside the window. A batch begun before since
                    // that fans out again later is counted in the week of its first in-window
                    // link.
                    long[] r = rows.get(week(rs.getTimestamp("c").toInstant()));
                    if (r != null) r[4] += 1;
                }, since);
        // [2] signedUp, [3] becameSender — the recipient-join leg only: form /
        // room / drive / booking joins get their own measured loop in `loops` below.
        jdbc.query(
                "SELECT link_created_at, became_sender_at FROM send_link_signup"
                        + " WHERE link_created_at >= ? AND kind NOT IN ('form', 'room', 'drive', 'booking')",
                (RowCallbackHandler) rs -> {
                    // Bucketed by the week the link was created, not the signup week, so signups
                    // line up with that week's recipients and opened counts.
                    long[] r = rows.get(week(rs.getTimestamp("link_created_at").toInstant()));
                    if (r == null) return;
                    r[2] += 1;
                    if (rs.getTimestamp("became_sender_at") != null) r[3] += 1;
                }, since);

        List<Map<String, Object>> out = new ArrayList<>();
        long[] total = new long[5];
        // Newest week first. Totals add up every week in the window.
        for (Map.Entry<LocalDate, long[]> e : rows.descendingMap().entrySet()) {
            long[] r = e.getValue();
            for (int i = 0; i < total.length; i++) total[i] += r[i];
            Map<String, Object> row = row(r);
            row.put("week", e.getKey().toString());
            out.add(row);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("weeks", weeks);
        body.put("from", first.toString());
        body.put("rows", out);
        Map<String, Object> totals = row(total);
        // Rates are given only on totals, not per week. Example: 40 recipients and 10 opened give
        // openRate 0.25.
        totals.put("openRate", rate(total[1], total[0]));
        totals.put("signupRate", rate(total[2], total[1]));
        totals.put("senderRate", rate(total[3], total[2]));
        totals.put("loopRate", rate(total[3], total[0]));
        body.put("totals", totals);
        // The own loops share the same window but bucket by signup week.
        body.put("loops", loops(since, first, weeks));
        return body;
    }

    /**
     * The own-turn rate per non-recipient join loop ({@link #OWN_LOOPS}), read
     * straight from {@code send_link_signup} and bucketed by signup week.
     */
    private Map<String, Object> loops(Timestamp since, LocalDate first, int weeks) {
        // per loop kind: week → [signedUp, becameSender]
        Map<String, TreeMap<LocalDate, long[]>> byKind = new LinkedHashMap<>();
        for (String k : OWN_LOOPS) {
            TreeMap<LocalDate, long[]> rows = new TreeMap<>();
            // Zeroed slots per kind: [0] signedUp, [1] becameSender.
            for (int w = 0; w < weeks; w++) rows.put(first.plusWeeks(w), new long[2]);
            byKind.put(k, rows);
        }
        jdbc.query(
                "SELECT kind, signed_up_at, became_sender_at FROM send_link_signup"
                        + " WHERE signed_up_at >= ? AND kind IN ('form', 'room', 'drive', 'booking')",
                (RowCallbackHandler) rs -> {
                    // Trimmed to match the OWN_LOOPS keys. Any other kind is skipped.
                    TreeMap<LocalDate, long[]> rows = byKind.get(trim(rs.getString("kind")));
                    if (rows == null) return;
                    // Signup week here, unlike the recipient leg, which buckets by link creation
                    // week.
                    long[] r = rows.get(week(rs.getTimestamp("signed_up_at").toInstant()));
                    if (r == null) return;
                    r[0] += 1;
                    if (rs.getTimestamp("became_sender_at") != null) r[1] += 1;
                }, since);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, TreeMap<LocalDate, long[]>> k : byKind.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            long signed = 0, senders = 0;
            for (Map.Entry<LocalDate, long[]> e : k.getValue().descendingMap().entrySet()) {
                signed += e.getValue()[0];
                senders += e.getValue()[1];
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("week", e.getKey().toString());
                r.put("signedUp", e.getValue()[0]);
                r.put("becameSenders", e.getValue()[1]);
                rows.add(r);
            }
            Map<String, Object> loop = new LinkedHashMap<>();
            loop.put("signedUp", signed);
            loop.put("becameSenders", senders);
            // Example: 7 signups and 2 senders give 0.286.
            loop.put("senderRate", rate(senders, signed));
            loop.put("rows", rows);
            out.put(k.getKey(), loop);
        }
        return out;
    }

    private static Map<String, Object> row(long[] r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("documents", r[4]);
        m.put("recipients", r[0]);
        m.put("opened", r[1]);
        m.put("signedUp", r[2]);
        m.put("becameSenders", r[3]);
        return m;
    }

    /** part/whole as a ratio to 3 decimals; 0 when the denominator is 0. */
    private static double rate(long part, long whole) {
        // Example: 1 of 3 gives round(333.33) = 333, then 0.333. A zero denominator yields 0.0
        // rather than NaN.
        return whole == 0 ? 0.0 : Math.round(part * 1000.0 / whole) / 1000.0;
    }

    /** ISO Monday of the given instant's UTC week. */
    private static LocalDate week(Instant at) {
        return LocalDate.ofInstant(at, ZoneOffset.UTC)
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    private static UUID uuid(String v) {
        String t = trim(v);
        // Only the 36-character hyphenated form is accepted. The length check rejects shorter
        // strings that UUID.fromString would otherwise parse.
        if (t == null || t.length() != 36) return null;
        try { return UUID.fromString(t); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Null-safe: null stays null rather than becoming an empty string.
     */
    private static String trim(String v) { return v == null ? null : v.trim(); }
}
