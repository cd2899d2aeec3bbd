/*
 * Stores specialist profiles, the cases handed to specialists, and paid seat invoices, using plain
 * SQL through JdbcTemplate. Three profile columns link the profile and case methods. insertCase
 * and reassign stamp last_assigned_at, which next() uses to rotate through specialists. status()
 * increases accepted_cases when a case is accepted. activateSeat extends seat_until. next() reads
 * accepted_cases and seat_until together to decide who may still receive cases. Case updates are
 * guarded by the expected current status and owner, so a change made with an outdated view of the
 * case affects no rows.
 */
package com.eldanix.specialist;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Persistence for specialist profiles ({@code specialist_profile}), handed-off cases
 * ({@code specialist_case}) and paid seat invoices ({@code specialist_seat_payment}). Emails and
 * contacts are stored encrypted; tokens only as hashes.
 */
public class SpecialistStore {

    /** A paid seat lasts one month from the payment. */
    static final Duration SEAT = Duration.ofDays(31);

    /** A specialist's profile. */
    public record Profile(String userId, String kind, String country, String languages, String city,
                          String emailHash, String emailEnc, boolean confirmed, boolean accepting,
                          int acceptedCases, boolean seatActive) {
    }

    /** A case handed to specialists. */
    public record Case(String id, String code, String requesterId, String specialistId, String slug, String kind,
                       String country, String documentName, byte[] document, String contactKind, String contactEnc,
                       String status, String reasonCode, String from, String affiliateCode, Instant createdAt,
                       Instant assignedAt, Instant acceptedAt, Instant updatedAt) {
    }

    /**
     * Both column lists are shared by the SELECT statements and the row mappers, which read
     * columns by these names. insertCase also binds its values in CASE's order.
     */
    private static final String PROFILE = "user_id, kind, country, languages, city, email_hash, email_enc, confirmed,"
            + " accepting, accepted_cases, seat_until";
    private static final String CASE = "id, code, requester_id, specialist_id, slug, kind, country, document_name,"
            + " document, contact_kind, contact_enc, status, reason_code, from_tag, affiliate_code, created_at,"
            + " assigned_at, accepted_at, updated_at";

    private final JdbcTemplate jdbc;

    public SpecialistStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // ---------------------------------------------------------------- profiles

    /** Creates or updates the profile; without a confirmed email it waits for {@code confirmHash}. */
    public void upsertProfile(String userId, String kind, String country, String languages, String city,
                              String emailHash, String emailEnc, String confirmHash, boolean confirmed,
                              boolean accepting, Instant now) {
        // Updating first means an existing profile keeps its accepted_cases, seat_until and
        // last_assigned_at, because this statement does not touch them.
        int n = jdbc.update("UPDATE specialist_profile SET kind = ?, country = ?, languages = ?, city = ?,"
                        + " email_hash = ?, email_enc = ?, confirm_hash = ?, confirmed = ?, accepting = ?, updated_at = ?"
                        + " WHERE user_id = ?",
                kind, country, languages, city, emailHash, emailEnc, confirmHash, confirmed, accepting, ts(now), userId);
        if (n > 0) return;
        try {
            jdbc.update("INSERT INTO specialist_profile (user_id, kind, country, languages, city, email_hash, email_enc,"
                            + " confirm_hash, confirmed, accepting, accepted_cases, seat_until, last_assigned_at,"
                            + " created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, NULL, NULL, ?, ?)",
                    userId, kind, country, languages, city, emailHash, emailEnc, confirmHash, confirmed, accepting,
                    ts(now), ts(now));
        } catch (DuplicateKeyException raced) {
            // Another request inserted the same user between the UPDATE and the INSERT. Running
            // again now takes the UPDATE path, because the row exists.
            upsertProfile(userId, kind, country, languages, city, emailHash, emailEnc, confirmHash, confirmed,
                    accepting, now);
        }
    }

    public boolean confirmProfile(String confirmHash, Instant now) {
        // The profile is found only by its confirmation hash, and the hash is cleared. A second
        // use of the same hash, or an unknown or null hash, matches no row and returns false.
        return jdbc.update("UPDATE specialist_profile SET confirmed = TRUE, confirm_hash = NULL, updated_at = ?"
                + " WHERE confirm_hash = ?", ts(now), confirmHash) > 0;
    }

    public Optional<Profile> profile(String userId) {
        return jdbc.query("SELECT " + PROFILE + " FROM specialist_profile WHERE user_id = ?",
                SpecialistStore::profile, userId).stream().findFirst();
    }

    /**
     * The next accepting specialist of this kind and country (other than {@code exclude}) who still
     * has free cases or a paid seat; the one assigned longest ago goes first.
     */
    public Optional<Profile> next(String kind, String country, String exclude) {
        Instant now = Instant.now();
        // A null exclude becomes "" because "user_id <> NULL" is never true in SQL and would
        // filter out every row. A specialist qualifies while below the free case count or while
        // the seat runs past now. Specialists never assigned come first, then those with the
        // oldest assignment, with created_at breaking ties.
        return jdbc.query("SELECT " + PROFILE + " FROM specialist_profile WHERE kind = ? AND country = ?"
                        + " AND accepting = TRUE AND user_id <> ?"
                        + " AND (accepted_cases < ? OR seat_until > ?)"
                        + " ORDER BY CASE WHEN last_assigned_at IS NULL THEN 0 ELSE 1 END, last_assigned_at, created_at"
                        + " LIMIT 1",
                SpecialistStore::profile, kind, country, exclude == null ? "" : exclude,
                SpecialistService.FREE_CASES, ts(now)).stream().findFirst();
    }

    /** Records a paid seat invoice once; false when this invoice was already counted. */
    public boolean activateSeat(String userId, String invoice, long amount, String currency, Instant now) {
        try {
            // The invoice row is written first, so a repeated delivery of the same invoice hits
            // the duplicate key and returns false. The row stays written even when no profile
            // exists for the user.
            jdbc.update("INSERT INTO specialist_seat_payment (invoice_id, user_id, amount_minor, currency, paid_at)"
                    + " VALUES (?, ?, ?, ?, ?)", invoice, userId, amount, currency, ts(now));
        } catch (DuplicateKeyException again) {
            return false;
        }
        Optional<Profile> p = profile(userId);
        // A seat that is still running is extended from its current end; a NULL or past seat_until
        // starts from now. For example, a seat ending in 10 days moves to 41 days from now, and an
        // expired seat becomes now plus 31 days.
        Instant until = jdbc.query("SELECT seat_until FROM specialist_profile WHERE user_id = ?",
                (rs, i) -> instant(rs, "seat_until"), userId).stream().filter(java.util.Objects::nonNull)
                .findFirst().filter(u -> u.isAfter(now)).orElse(now).plus(SEAT);
        return p.isPresent() && jdbc.update("UPDATE specialist_profile SET seat_until = ?, updated_at = ? WHERE user_id = ?",
                ts(until), ts(now), userId) > 0;
    }

    // ---------------------------------------------------------------- cases

    public void insertCase(Case c, Instant now) {
        // The 19 placeholders follow the CASE column order. Note that the record's from field is
        // stored in from_tag.
        jdbc.update("INSERT INTO specialist_case (" + CASE + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                c.id(), c.code(), c.requesterId(), c.specialistId(), c.slug(), c.kind(), c.country(), c.documentName(),
                c.document(), c.contactKind(), c.contactEnc(), c.status(), c.reasonCode(), c.from(), c.affiliateCode(),
                ts(c.createdAt()), ts(c.assignedAt()), ts(c.acceptedAt()), ts(c.updatedAt()));
        // Giving the case to a specialist at creation also moves that specialist back in next()'s
        // rotation.
        if (c.specialistId() != null) assigned(c.specialistId(), now);
    }

    public Optional<Case> caseByCode(String code) {
        if (code == null) return Optional.empty();
        // Codes are matched after trimming and upper-casing. Locale.ROOT keeps the casing
        // independent of the server locale, which matters for letters such as the dotted i.
        return jdbc.query("SELECT " + CASE + " FROM specialist_case WHERE code = ?", SpecialistStore::kase,
                code.trim().toUpperCase(java.util.Locale.ROOT)).stream().findFirst();
    }

    /** The specialist's open and finished cases, newest first; declined ones are left out. */
    public List<Case> inbox(String specialistId) {
        // At most 200 cases are returned.
        return jdbc.query("SELECT " + CASE + " FROM specialist_case WHERE specialist_id = ? AND status <> 'declined'"
                + " ORDER BY created_at DESC LIMIT 200", SpecialistStore::kase, specialistId);
    }

    /** Moves the case from {@code expected} to {@code next} if it is still the specialist's and in that state. */
    public boolean status(String caseId, String specialistId, String expected, String next, String reason, Instant now) {
        // The new status is bound twice because the CASE expression sets accepted_at only when the
        // target is 'accepted'. Any other move keeps the stored accepted_at. The result is true
        // only when exactly one row was in the expected state for this specialist.
        boolean changed = jdbc.update("UPDATE specialist_case SET status = ?, reason_code = ?, updated_at = ?,"
                        + " accepted_at = CASE WHEN ? = 'accepted' THEN ? ELSE accepted_at END"
                        + " WHERE id = ? AND specialist_id = ? AND status = ?",
                next, reason, ts(now), next, ts(now), caseId, specialistId, expected) == 1;
        // The accepted counter rises only after the guarded update succeeded. This counter is what
        // next() compares with FREE_CASES.
        if (changed && "accepted".equals(next)) {
            jdbc.update("UPDATE specialist_profile SET accepted_cases = accepted_cases + 1 WHERE user_id = ?", specialistId);
        }
        return changed;
    }

    /** Hands the case to another specialist, or leaves it waiting when there is none. */
    public void reassign(Case c, String specialistId, Instant now) {
        // The update applies only if the case still has the status and specialist from the
        // snapshot c. The extra NULL branch is needed because "specialist_id = NULL" never
        // matches. With no new specialist, the case becomes 'waiting' and assigned_at is cleared;
        // otherwise it becomes 'new', stamped with now.
        jdbc.update("UPDATE specialist_case SET specialist_id = ?, status = ?, assigned_at = ?, accepted_at = NULL,"
                        + " updated_at = ? WHERE id = ? AND status = ?"
                        + " AND (specialist_id = ? OR (specialist_id IS NULL AND ? IS NULL))",
                specialistId, specialistId == null ? "waiting" : "new", specialistId == null ? null : ts(now),
                ts(now), c.id(), c.status(), c.specialistId(), c.specialistId());
        if (specialistId != null) assigned(specialistId, now);
    }

    /** Cases not accepted since {@code before}, and waiting cases not retried since then. */
    public List<Case> overdue(Instant before) {
        // A 'new' case is overdue once it has waited since before the cutoff without acceptance. A
        // 'waiting' case is overdue once it has gone that long without an update, and reassign
        // refreshes updated_at on each retry. The oldest cases come first, up to 200.
        return jdbc.query("SELECT " + CASE + " FROM specialist_case WHERE (status = 'new' AND assigned_at < ?)"
                        + " OR (status = 'waiting' AND updated_at < ?) ORDER BY created_at LIMIT 200",
                SpecialistStore::kase, ts(before), ts(before));
    }

    /** The affiliate code carried by the first referred case the specialist received. */
    public Optional<String> caseAffiliateCode(String specialistId) {
        // The earliest case by created_at that carries a code decides the result.
        return jdbc.query("SELECT affiliate_code FROM specialist_case WHERE specialist_id = ?"
                        + " AND affiliate_code IS NOT NULL ORDER BY created_at LIMIT 1",
                (rs, i) -> rs.getString(1), specialistId).stream().findFirst();
    }

    // ---------------------------------------------------------------- helpers

    private void assigned(String specialistId, Instant now) {
        // last_assigned_at is the key that next() orders by.
        jdbc.update("UPDATE specialist_profile SET last_assigned_at = ? WHERE user_id = ?", ts(now), specialistId);
    }

    private static Profile profile(ResultSet rs, int i) throws SQLException {
        // seatActive is computed against the current time on every read, not stored.
        Instant seat = instant(rs, "seat_until");
        return new Profile(rs.getString("user_id"), rs.getString("kind"), rs.getString("country"),
                rs.getString("languages"), rs.getString("city"), rs.getString("email_hash"), rs.getString("email_enc"),
                rs.getBoolean("confirmed"), rs.getBoolean("accepting"), rs.getInt("accepted_cases"),
                seat != null && seat.isAfter(Instant.now()));
    }

    private static Case kase(ResultSet rs, int i) throws SQLException {
        return new Case(rs.getString("id"), rs.getString("code"), rs.getString("requester_id"),
                rs.getString("specialist_id"), rs.getString("slug"), rs.getString("kind"), rs.getString("country"),
                rs.getString("document_name"), rs.getBytes("document"), rs.getString("contact_kind"),
                rs.getString("contact_enc"), rs.getString("status"), rs.getString("reason_code"),
                rs.getString("from_tag"), rs.getString("affiliate_code"), instant(rs, "created_at"),
                instant(rs, "assigned_at"), instant(rs, "accepted_at"), instant(rs, "updated_at"));
    }

    /**
     * A NULL timestamp column maps to null. The nullable case times, such as assigned_at and
     * accepted_at, rely on this.
     */
    private static Instant instant(ResultSet rs, String col) throws SQLException {
        Timestamp t = rs.getTimestamp(col);
        return t == null ? null : t.toInstant();
    }

    /**
     * Null passes through as SQL NULL, so optional instants can be bound directly.
     */
    private static Timestamp ts(Instant v) {
        return v == null ? null : Timestamp.from(v);
    }
}
