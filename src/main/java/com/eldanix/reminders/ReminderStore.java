/*
 * Stores reminders and their dated steps through a JdbcTemplate and moves them through their
 * statuses: pending to active through activate or activateTelegram, then pending or active to a
 * final status through finish. For the sender, dueSteps lists unsent, unclaimed, due steps of
 * active reminders on one channel. claim lets exactly one caller take a step, markDone records its
 * outcome, and release hands it back with one more attempt counted. reclaimStale frees claims
 * whose holder never finished. Retention deletes steps before their parent rows.
 */
package com.eldanix.reminders;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * The reminder tables: one row per reminder in {@code public_reminder}, its scheduled
 * steps in {@code public_reminder_step}. Steps follow a claim/release/done protocol
 * keyed by (reminder_id, step_no).
 */
public class ReminderStore {

  /**
   * Pending and active are the open statuses; the open-count queries and the guard in finish all
   * test for these two.
   */
  public static final String PENDING = "pending";
  public static final String ACTIVE = "active";
  public static final String DONE = "done";
  public static final String UNSUBSCRIBED = "unsubscribed";

  /**
   * The order here fixes the column indexes 1 to 19 that ROW reads, so a column added or moved
   * must be changed in both places.
   */
  private static final String COLUMNS =
      "id, channel, status, email_hash, email_enc, telegram_chat_hash, telegram_chat_enc, "
          + "lang, slug, from_tag, via_tag, url, steps_total, created_at, "
          + "title, action_text, next_url, next_title, due_on";

  private final JdbcTemplate jdbc;


  public ReminderStore(JdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }


  private static Timestamp ts(Instant at) {
    return Timestamp.from(at);
  }

  /**
   * confirmed_at is filled with createdAt only when the row is inserted already active, and stays
   * null for a pending signup. Steps are numbered from 1 in list order, so three dates become
   * step_no 1, 2 and 3, each with zero attempts. steps_total is stored from the row as given.
   */
  void insert(Row r, String confirmHash, String unsubscribeHash, List<LocalDate> steps) {
    jdbc.update(
        "INSERT INTO public_reminder (id, channel, status, email_hash, email_enc, "
            + "telegram_chat_hash, telegram_chat_enc, lang, slug, from_tag, via_tag, url, "
            + "confirm_token_hash, unsubscribe_token_hash, steps_total, created_at, confirmed_at, "
            + "title, action_text, next_url, next_title, due_on) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        r.id(), r.channel(), r.status(), r.emailHash(), r.emailEnc(), r.chatHash(),
        r.chatEnc(), r.lang(), r.slug(), r.fromTag(), r.viaTag(), r.url(), confirmHash,
        unsubscribeHash, r.stepsTotal(), ts(r.createdAt()),
        ACTIVE.equals(r.status()) ? ts(r.createdAt()) : null,
        r.title(), r.action(), r.nextUrl(), r.nextTitle(),
        r.dueOn() == null ? null : Date.valueOf(r.dueOn()));
    for (int i = 0; i < steps.size(); i++) {
      jdbc.update(
          "INSERT INTO public_reminder_step (reminder_id, step_no, due_on, attempts) "
              + "VALUES (?, ?, ?, 0)",
          r.id(), i + 1, Date.valueOf(steps.get(i)));
    }
  }

  /**
   * The id lookup and both token-hash lookups return the first matching row, or empty when none
   * matches.
   */
  Optional<Row> byId(String id) {
    return jdbc.query("SELECT " + COLUMNS + " FROM public_reminder WHERE id = ?",
        ROW, id).stream().findFirst();
  }

  Optional<Row> byConfirmHash(String hash) {
    return jdbc.query("SELECT " + COLUMNS + " FROM public_reminder WHERE confirm_token_hash = ?",
        ROW, hash).stream().findFirst();
  }

  Optional<Row> byUnsubscribeHash(String hash) {
    return jdbc.query(
        "SELECT " + COLUMNS + " FROM public_reminder WHERE unsubscribe_token_hash = ?",
        ROW, hash).stream().findFirst();
  }

  /**
   * Returns every open reminder bound to this chat hash; a finished reminder no longer matches
   * because finish nulls the chat hash.
   */
  List<Row> openByChatHash(String chatHash) {
    return jdbc.query(
        "SELECT " + COLUMNS + " FROM public_reminder WHERE telegram_chat_hash = ? "
            + "AND status IN (?, ?)",
        ROW, chatHash, PENDING, ACTIVE);
  }

  int countOpenByEmail(String emailHash) {
    Integer n = jdbc.queryForObject(
        "SELECT COUNT(*) FROM public_reminder WHERE email_hash = ? AND status IN (?, ?)",
        Integer.class, emailHash, PENDING, ACTIVE);
    // Maps a null count to 0, so callers always get a number.
    return n == null ? 0 : n;
  }

  /** Creations since {@code since}, whatever their status. */
  int countCreatedSince(String emailHash, Instant since) {
    Integer n = jdbc.queryForObject(
        "SELECT COUNT(*) FROM public_reminder WHERE email_hash = ? AND created_at >= ?",
        Integer.class, emailHash, ts(since));
    return n == null ? 0 : n;
  }

  /**
   * Sorting by step_no makes list index i hold step i + 1, mirroring the numbering used by insert.
   */
  List<LocalDate> stepDates(String reminderId) {
    return jdbc.query(
        "SELECT due_on FROM public_reminder_step WHERE reminder_id = ? ORDER BY step_no",
        (rs, n) -> rs.getDate(1).toLocalDate(), reminderId);
  }

  /**
   * Returns the number of rows changed: 1 when a pending row became active, 0 when the id is
   * unknown or the row is no longer pending, so a repeated confirmation changes nothing.
   */
  int activate(String id, Instant now) {
    return jdbc.update(
        "UPDATE public_reminder SET status = ?, confirmed_at = ? "
            + "WHERE id = ? AND status = ?",
        ACTIVE, ts(now), id, PENDING);
  }

  /** Telegram opt-in — also binds the chat to the reminder (pending rows only). */
  int activateTelegram(String id, String chatHash, String chatEnc, Instant now) {
    return jdbc.update(
        "UPDATE public_reminder SET status = ?, confirmed_at = ?, "
            + "telegram_chat_hash = ?, telegram_chat_enc = ? "
            + "WHERE id = ? AND status = ?",
        ACTIVE, ts(now), chatHash, chatEnc, id, PENDING);
  }

  /** Terminal transition: drops the pseudonyms and the confirm token. */
  int finish(String id, String status, Instant now) {
    // Only a pending or active row moves, so a second finish returns 0 and keeps the first status
    // and finished_at. The unsubscribe token hash is kept, so byUnsubscribeHash still finds the
    // finished row.
    return jdbc.update(
        "UPDATE public_reminder SET status = ?, finished_at = ?, "
            + "email_hash = NULL, email_enc = NULL, "
            + "telegram_chat_hash = NULL, telegram_chat_enc = NULL, "
            + "confirm_token_hash = NULL "
            + "WHERE id = ? AND status IN (?, ?)",
        status, ts(now), id, PENDING, ACTIVE);
  }

  // --- orchestrator steps -------------------------------------------------

  List<Step> dueSteps(String channel, LocalDate upTo, int limit) {
    // Math.max(1, limit) keeps LIMIT at least 1, so a limit of 0 or -5 still returns up to one
    // step. Results come oldest due date first. trim strips any padding the database returns with
    // the id.
    return jdbc.query(
        "SELECT s.reminder_id, s.step_no, s.due_on "
            + "FROM public_reminder_step s JOIN public_reminder r ON r.id = s.reminder_id "
            + "WHERE r.status = ? AND r.channel = ? "
            + "AND s.sent_at IS NULL AND s.claimed_at IS NULL AND s.due_on <= ? "
            + "ORDER BY s.due_on, s.reminder_id, s.step_no LIMIT " + Math.max(1, limit),
        (rs, n) -> new Step(rs.getString(1).trim(), rs.getInt(2), rs.getDate(3).toLocalDate()),
        ACTIVE, channel, Date.valueOf(upTo));
  }

  /**
   * The IS NULL guards let only one concurrent caller update the row; that caller sees 1 and gets
   * true, and any later caller sees 0 and gets false.
   */
  boolean claim(String reminderId, int stepNo, Instant now) {
    return jdbc.update(
        "UPDATE public_reminder_step SET claimed_at = ? "
            + "WHERE reminder_id = ? AND step_no = ? AND claimed_at IS NULL AND sent_at IS NULL",
        ts(now), reminderId, stepNo) == 1;
  }

  /**
   * Setting sent_at takes the step out of every other step query here, as each one filters on
   * sent_at IS NULL; claimed_at is left as it was.
   */
  void markDone(String reminderId, int stepNo, Instant now, String outcome) {
    jdbc.update(
        "UPDATE public_reminder_step SET sent_at = ?, outcome = ? "
            + "WHERE reminder_id = ? AND step_no = ?",
        ts(now), outcome, reminderId, stepNo);
  }

  /** Releases a claim and counts the attempt; returns the new attempts value. */
  int release(String reminderId, int stepNo) {
    // A step already sent is not changed, but its attempts value is still read and returned.
    // Example: an unsent step with 2 attempts comes back as 3 and is unclaimed again.
    jdbc.update(
        "UPDATE public_reminder_step SET claimed_at = NULL, attempts = attempts + 1 "
            + "WHERE reminder_id = ? AND step_no = ? AND sent_at IS NULL",
        reminderId, stepNo);
    Integer attempts = jdbc.queryForObject(
        "SELECT attempts FROM public_reminder_step WHERE reminder_id = ? AND step_no = ?",
        Integer.class, reminderId, stepNo);
    return attempts == null ? 0 : attempts;
  }

  /** Unsent steps left on a reminder. */
  int remaining(String reminderId) {
    Integer n = jdbc.queryForObject(
        "SELECT COUNT(*) FROM public_reminder_step WHERE reminder_id = ? AND sent_at IS NULL",
        Integer.class, reminderId);
    return n == null ? 0 : n;
  }

  /** Crash recovery: a claim older than {@code before} goes back to the pool. */
  int reclaimStale(Instant before) {
    // Returns how many claims were cleared; unlike release, it does not increase attempts.
    return jdbc.update(
        "UPDATE public_reminder_step SET claimed_at = NULL "
            + "WHERE sent_at IS NULL AND claimed_at < ?",
        ts(before));
  }

  // --- retention ----------------------------------------------------------

  /** Pending signups created before {@code before}, with their steps. */
  int deletePendingCreatedBefore(Instant before) {
    return deleteWhere("status = ? AND created_at < ?", PENDING, ts(before));
  }

  /** Finished reminders past the window — done and unsubscribed alike. */
  int deleteFinishedBefore(Instant before) {
    return deleteWhere("status IN (?, ?) AND finished_at < ?", DONE, UNSUBSCRIBED, ts(before));
  }

  /**
   * Steps go first because the subquery finds parents by the same condition, which matches nothing
   * once the parent rows are deleted. The fragment is joined into both statements and the same
   * args are bound to each; only the parent row count is returned.
   */
  private int deleteWhere(String where, Object... args) {
    jdbc.update(
        "DELETE FROM public_reminder_step WHERE reminder_id IN "
            + "(SELECT id FROM public_reminder WHERE " + where + ")", args);
    return jdbc.update("DELETE FROM public_reminder WHERE " + where, args);
  }

  // --- mapping --------------------------------------------------------------

  private static final RowMapper<Row> ROW = (rs, n) -> new Row(
      rs.getString(1).trim(), rs.getString(2), rs.getString(3), rs.getString(4),
      rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8),
      rs.getString(9), rs.getString(10), rs.getString(11), rs.getString(12),
      rs.getInt(13), rs.getTimestamp(14).toInstant(),
      rs.getString(15), rs.getString(16), rs.getString(17), rs.getString(18),
      rs.getDate(19) == null ? null : rs.getDate(19).toLocalDate());

  /**
   * One reminder row as read through COLUMNS; dueOn is null when due_on is null.
   */
  record Row(String id, String channel, String status, String emailHash, String emailEnc,
      String chatHash, String chatEnc, String lang, String slug, String fromTag,
      String viaTag, String url, int stepsTotal, Instant createdAt,
      String title, String action, String nextUrl, String nextTitle, LocalDate dueOn) {

    /**
     * Shorter constructor that sets viaTag, title, action, nextUrl, nextTitle and dueOn to null.
     */
    Row(String id, String channel, String status, String emailHash, String emailEnc,
        String chatHash, String chatEnc, String lang, String slug, String fromTag,
        String url, int stepsTotal, Instant createdAt) {
      this(id, channel, status, emailHash, emailEnc, chatHash, chatEnc, lang, slug, fromTag,
          null, url, stepsTotal, createdAt, null, null, null, null, null);
    }
  }

  /**
   * One due step as returned by dueSteps, naming the reminder and the step_no to pass to claim,
   * markDone and release.
   */
  record Step(String reminderId, int stepNo, LocalDate dueOn) {}
}
