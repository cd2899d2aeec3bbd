/*
 * Reads and writes public shares in the public_share table, plus their replies and the owners'
 * reminder opt-outs in two side tables, through JdbcTemplate. Each method runs one or two SQL
 * statements. Instants become Timestamp on the way in and come back as Instant, and code_hash and
 * UUID text is trimmed when read. Most reads treat a share as live only while expires_at > now,
 * and deleteExpired removes the rest. Reminders run remindersDue, then claimReminder before
 * sending, then releaseReminder if the send fails, and requestEmailConfirm must precede
 * confirmEmail with the same token hash.
 */
package com.eldanix.publicshare;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Доступ к таблице {@code public_share}.
 */
public class PublicShareStore {

    /** Все колонки, кроме {@code file_content} (BLOB грузится отдельно {@link #file}). */
    private static final String COLUMNS = "code_hash, slug, kind, mode, sender, from_tag, lang,"
            + " page_json, calc, file_name, file_ext, size_bytes, created_at, expires_at";

    private final JdbcTemplate jdbc;

    /**
     * One share without its file bytes; createdAt and expiresAt must be non-null, because insert
     * passes them to Timestamp.from, which throws NullPointerException on null.
     */
    public record Row(
            String codeHash,
            String slug,
            String kind,
            String mode,
            String sender,
            String fromTag,
            String lang,
            String pageJson,
            String calc,
            String fileName,
            String fileExt,
            long sizeBytes,
            Instant createdAt,
            Instant expiresAt
    ) {
    }

    /**
     * Holds the byte array returned by getBytes for file_content; the record keeps that array
     * reference as is.
     */
    public record File(String fileName, String ext, byte[] content) {
    }

    /**
     * Публикация с включёнными напоминаниями: поля для письма отправителю и для ссылки из него.
     * {@code previousSentAt} — когда напоминание уходило в прошлый раз, null — ещё ни разу.
     */
    public record ReminderDue(
            String codeHash,
            String slug,
            String kind,
            String lang,
            String pageJson,
            String calc,
            String fileName,
            String createdBy,
            String codeEncrypted,
            Instant previousSentAt
    ) {
    }

    /** Срок ответа и его тип. */
    public record ResponseDeadline(LocalDate date, String type) {
    }

    public PublicShareStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Each shorter overload forwards to the next with defaults: no reminder, no reminder code, no
     * sender email, no deadline and not between companies.
     */
    public void insert(Row r, byte[] fileContent, UUID createdBy, String ip) {
        insert(r, fileContent, createdBy, ip, false, null);
    }

    /**
     * {@code remindIfUnopened} — отправитель просил напоминать, {@code reminderCodeEncrypted} —
     * зашифрованный код для ссылки из напоминания.
     */
    public void insert(Row r, byte[] fileContent, UUID createdBy, String ip,
                       boolean remindIfUnopened, String reminderCodeEncrypted) {
        insert(r, fileContent, createdBy, ip, remindIfUnopened, reminderCodeEncrypted, null);
    }

    /**
     * {@code senderEmail} — почта отправителя; может быть null.
     */
    public void insert(Row r, byte[] fileContent, UUID createdBy, String ip,
                       boolean remindIfUnopened, String reminderCodeEncrypted,
                       String senderEmail) {
        insert(r, fileContent, createdBy, ip, remindIfUnopened, reminderCodeEncrypted, senderEmail,
                null, null, false);
    }

    /**
     * {@code responseDeadline} и {@code responseDeadlineType} — срок ответа, учитываемый
     * только при {@code responseBetweenCompanies}.
     */
    public void insert(Row r, byte[] fileContent, UUID createdBy, String ip,
                       boolean remindIfUnopened, String reminderCodeEncrypted,
                       String senderEmail, LocalDate responseDeadline, String responseDeadlineType,
                       boolean responseBetweenCompanies) {
        // opened_count is written as the literal 0, so 24 columns take 23 placeholders, and the
        // argument order below must match the column list exactly. A null createdBy stores NULL,
        // which keeps the share out of remindersDue because that query requires created_by IS NOT
        // NULL.
        jdbc.update(
                "INSERT INTO public_share (code_hash, slug, kind, mode, sender, from_tag, lang,"
                        + " page_json, calc, file_name, file_ext, size_bytes, file_content,"
                        + " created_by, created_ip, created_at, expires_at, opened_count,"
                        + " remind_if_unopened, reminder_code_enc, sender_email,"
                        + " response_deadline, response_deadline_type, response_between_companies)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?)",
                r.codeHash(),
                r.slug(),
                r.kind(),
                r.mode(),
                r.sender(),
                r.fromTag(),
                r.lang(),
                r.pageJson(),
                r.calc(),
                r.fileName(),
                r.fileExt(),
                r.sizeBytes(),
                fileContent,
                createdBy == null ? null : createdBy.toString(),
                ip,
                Timestamp.from(r.createdAt()),
                Timestamp.from(r.expiresAt()),
                remindIfUnopened,
                reminderCodeEncrypted,
                senderEmail,
                responseDeadline,
                responseDeadlineType,
                responseBetweenCompanies);
    }

    /** Почта отправителя и владелец публикации. */
    public record Contact(String senderEmail, UUID createdBy) {
    }

    /** Пусто, если публикации с таким кодом нет. */
    public Optional<Contact> contact(String codeHash) {
        // A created_by value that is not a UUID makes UUID.fromString throw
        // IllegalArgumentException out of this method; createdBy instead turns such errors into an
        // empty result.
        List<Contact> rows = jdbc.query(
                "SELECT sender_email, created_by FROM public_share WHERE code_hash = ?",
                (rs, i) -> {
                    String by = rs.getString("created_by");
                    return new Contact(rs.getString("sender_email"),
                            by == null ? null : UUID.fromString(by.trim()));
                },
                codeHash);
        // If several rows match, only the first one is used.
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
    }

    /**
     * {@code question} — вопрос, на который дан ответ; {@code emailed} — отправлено ли
     * уведомление по почте; {@code seenAt} null — ответ ещё не просмотрен.
     */
    public record Reply(
            UUID id,
            String slug,
            String answer,
            String replierName,
            String question,
            boolean emailed,
            Instant createdAt,
            Instant seenAt
    ) {
    }

    /**
     * Both ids are stored as strings. A null ownerUserId leaves owner_user_id NULL, so repliesFor,
     * which matches on the owner, never returns that reply. Any reply row for a code_hash also
     * stops remindersDue and claimReminder for that share.
     */
    public void insertReply(UUID id, String codeHash, UUID ownerUserId, String slug, String answer,
                            String replierName, String question,
                            boolean emailed, Instant at) {
        jdbc.update("INSERT INTO public_share_reply"
                        + " (id, code_hash, owner_user_id, slug, answer, replier_name, question,"
                        + " emailed, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id.toString(), codeHash, ownerUserId == null ? null : ownerUserId.toString(),
                slug, answer, replierName, question, emailed, Timestamp.from(at));
    }

    /** Свежие сверху, не больше {@code limit}. */
    public List<Reply> repliesFor(UUID ownerUserId, int limit) {
        // ownerUserId must be non-null because toString is called on it. seen_at is nullable and
        // maps to null, while created_at is read without a null check.
        return jdbc.query(
                "SELECT id, slug, answer, replier_name, question, emailed, created_at, seen_at"
                        + " FROM public_share_reply WHERE owner_user_id = ?"
                        + " ORDER BY created_at DESC LIMIT ?",
                (rs, i) -> new Reply(
                        UUID.fromString(rs.getString("id").trim()),
                        rs.getString("slug"),
                        rs.getString("answer"),
                        rs.getString("replier_name"),
                        rs.getString("question"),
                        rs.getBoolean("emailed"),
                        rs.getTimestamp("created_at").toInstant(),
                        rs.getTimestamp("seen_at") == null
                                ? null
                                : rs.getTimestamp("seen_at").toInstant()),
                ownerUserId.toString(), limit);
    }

    /** Отмечает все непросмотренные ответы владельца просмотренными. */
    public int markRepliesSeen(UUID ownerUserId, Instant at) {
        // The result is the number of rows changed. Replies that were already seen keep their
        // first seen_at because of the seen_at IS NULL condition.
        return jdbc.update("UPDATE public_share_reply SET seen_at = ?"
                        + " WHERE owner_user_id = ? AND seen_at IS NULL",
                Timestamp.from(at), ownerUserId.toString());
    }

    /**
     * Запоминает новую почту отправителя до подтверждения по токену.
     */
    public void requestEmailConfirm(String codeHash, String email, String tokenHash,
                                    Instant at) {
        // Overwrites any earlier pending email and token for this share, so only the newest token
        // can confirm. sender_email itself stays unchanged, and an unknown codeHash silently
        // updates zero rows.
        jdbc.update("UPDATE public_share SET sender_email_pending = ?, sender_email_token = ?,"
                        + " sender_email_requested_at = ? WHERE code_hash = ?",
                email, tokenHash, Timestamp.from(at), codeHash);
    }

    /**
     * Успешное подтверждение: возвращает новую почту и сбрасывает токен — он одноразовый.
     */
    public Optional<String> confirmEmail(String tokenHash, Instant notBefore, Instant now) {
        // A token counts only if its request is newer than notBefore and the share has not
        // expired. For example, with notBefore = now minus one hour, a request made two hours ago
        // is rejected.
        List<String> rows = jdbc.query(
                "SELECT sender_email_pending FROM public_share WHERE sender_email_token = ?"
                        + " AND sender_email_requested_at > ? AND expires_at > ?",
                (rs, i) -> rs.getString(1),
                tokenHash, Timestamp.from(notBefore), Timestamp.from(now));
        // A null pending email fails the same way as a missing token, so an empty address is never
        // copied.
        if (rows.isEmpty() || rows.get(0) == null) return Optional.empty();
        // This update matches on the token alone, without repeating the time checks. It moves the
        // pending address into sender_email and clears both pending and token, so a second call
        // with the same token finds no row.
        jdbc.update("UPDATE public_share SET sender_email = sender_email_pending,"
                        + " sender_email_pending = NULL, sender_email_token = NULL"
                        + " WHERE sender_email_token = ?",
                tokenHash);
        // Returns the address read by the select above, which the update has just copied into
        // sender_email.
        return Optional.of(rows.get(0));
    }

    /** Кандидаты на напоминание: без ответов и без отказа владельца от напоминаний. */
    public List<ReminderDue> remindersDue(Instant dueCutoff, Instant campaignCutoff,
                                          Instant now, int limit) {
        // dueCutoff bounds both created_at from above and reminder_sent_at from above, and
        // campaignCutoff bounds created_at from below. For example, with dueCutoff = now minus 3
        // days, a share created 4 days ago and never reminded qualifies, and one reminded 2 days
        // ago does not. Results come oldest first, up to limit. The parameter list repeats
        // dueCutoff to fill two placeholders.
        return jdbc.query(
                "SELECT code_hash, slug, kind, lang, page_json, calc, file_name, created_by,"
                        + " reminder_code_enc, reminder_sent_at"
                        + " FROM public_share p"
                        + " WHERE remind_if_unopened = TRUE AND created_at <= ? AND created_at >= ?"
                        + " AND (reminder_sent_at IS NULL OR reminder_sent_at <= ?)"
                        + " AND expires_at > ? AND created_by IS NOT NULL"
                        + " AND reminder_code_enc IS NOT NULL"
                        + " AND NOT EXISTS (SELECT 1 FROM public_share_reply r"
                        + " WHERE r.code_hash = p.code_hash)"
                        + " AND NOT EXISTS (SELECT 1 FROM public_share_reminder_opt_out o"
                        + " WHERE o.user_id = p.created_by)"
                        + " ORDER BY created_at LIMIT ?",
                (rs, i) -> new ReminderDue(
                        rs.getString("code_hash").trim(),
                        rs.getString("slug"),
                        rs.getString("kind"),
                        rs.getString("lang"),
                        rs.getString("page_json"),
                        rs.getString("calc"),
                        rs.getString("file_name"),
                        rs.getString("created_by").trim(),
                        rs.getString("reminder_code_enc"),
                        rs.getTimestamp("reminder_sent_at") == null
                                ? null
                                : rs.getTimestamp("reminder_sent_at").toInstant()),
                Timestamp.from(dueCutoff), Timestamp.from(campaignCutoff),
                Timestamp.from(dueCutoff), Timestamp.from(now), limit);
    }

    /**
     * Атомарно занимает право разослать письмо: UPDATE сходится только если строка всё ещё
     * в состоянии, в котором её нашла выборка (тот же {@code reminder_sent_at}). Двойную
     * рассылку от двух инстансов одной БД это режет.
     */
    public boolean claimReminder(String codeHash, Instant previousSentAt, Instant dueCutoff,
                                 Instant campaignCutoff, Instant now) {
        // Repeats the campaign and no-reply conditions inside the UPDATE, so a reply that arrives
        // between the select and the claim makes the claim fail. UPDATE has no alias, so the
        // subquery refers to public_share.code_hash by table name.
        String replyGuard = " AND created_at >= ?"
                + " AND NOT EXISTS (SELECT 1 FROM public_share_reply r"
                + " WHERE r.code_hash = public_share.code_hash)";
        // A first reminder is claimed only while reminder_sent_at is still NULL, so a concurrent
        // claim that already stamped it makes this one change zero rows.
        if (previousSentAt == null) {
            return jdbc.update("UPDATE public_share SET reminder_sent_at = ?"
                            + " WHERE code_hash = ? AND reminder_sent_at IS NULL" + replyGuard,
                    Timestamp.from(now), codeHash, Timestamp.from(campaignCutoff)) == 1;
        }
        // A repeat reminder needs the exact reminder_sent_at seen by remindersDue, and it must
        // still be at or before dueCutoff. If another instance has already written its own now,
        // the values differ, zero rows change and the result is false.
        return jdbc.update("UPDATE public_share SET reminder_sent_at = ?"
                        + " WHERE code_hash = ? AND reminder_sent_at = ?"
                        + " AND reminder_sent_at <= ?" + replyGuard,
                Timestamp.from(now), codeHash,
                Timestamp.from(previousSentAt), Timestamp.from(dueCutoff),
                Timestamp.from(campaignCutoff)) == 1;
    }

    /** Возвращает прежний {@code reminder_sent_at}, если занятое письмо не ушло. */
    public void releaseReminder(String codeHash, Instant claimedAt, Instant previousSentAt) {
        // Restores the old value only if reminder_sent_at still equals claimedAt, which must be
        // the now passed to claimReminder. A newer claim in between leaves the row untouched, and
        // a null previousSentAt resets the row to never sent.
        jdbc.update("UPDATE public_share SET reminder_sent_at = ?"
                        + " WHERE code_hash = ? AND reminder_sent_at = ?",
                previousSentAt == null ? null : Timestamp.from(previousSentAt), codeHash,
                Timestamp.from(claimedAt));
    }

    /** Живая публикация, по которой уже уходило напоминание. */
    public Optional<ReminderDue> reminder(String codeHash, Instant now) {
        // The reminder_sent_at IS NOT NULL condition lets the mapper call toInstant on it without
        // a null check. Unlike remindersDue, this query does not check replies or opt-outs.
        List<ReminderDue> rows = jdbc.query(
                "SELECT code_hash, slug, kind, lang, page_json, calc, file_name, created_by,"
                        + " reminder_code_enc, reminder_sent_at"
                        + " FROM public_share WHERE code_hash = ? AND reminder_sent_at IS NOT NULL"
                        + " AND expires_at > ?",
                (rs, i) -> new ReminderDue(
                        rs.getString("code_hash").trim(),
                        rs.getString("slug"),
                        rs.getString("kind"),
                        rs.getString("lang"),
                        rs.getString("page_json"),
                        rs.getString("calc"),
                        rs.getString("file_name"),
                        rs.getString("created_by").trim(),
                        rs.getString("reminder_code_enc"),
                        rs.getTimestamp("reminder_sent_at").toInstant()),
                codeHash, Timestamp.from(now));
        return rows.stream().findFirst();
    }

    /** Срок ответа между компаниями; пусто, если он не задан. */
    public Optional<ResponseDeadline> responseDeadline(String codeHash) {
        // The IS NOT NULL conditions guarantee that getDate is non-null here. A share not marked
        // between companies returns empty even if a date is stored.
        List<ResponseDeadline> rows = jdbc.query(
                "SELECT response_deadline, response_deadline_type FROM public_share"
                        + " WHERE code_hash = ? AND response_between_companies = TRUE"
                        + " AND response_deadline IS NOT NULL AND response_deadline_type IS NOT NULL",
                (rs, i) -> new ResponseDeadline(rs.getDate("response_deadline").toLocalDate(),
                        rs.getString("response_deadline_type")),
                codeHash);
        return rows.stream().findFirst();
    }

    /** Отказ владельца от напоминаний; повторный отказ ничего не меняет. */
    public void optOut(UUID userId, Instant now) {
        // A repeat insert for the same user surfaces as DuplicateKeyException and is swallowed.
        // Any other database error still propagates.
        try {
            jdbc.update("INSERT INTO public_share_reminder_opt_out (user_id, created_at) VALUES (?, ?)",
                    userId.toString(), Timestamp.from(now));
        } catch (DuplicateKeyException ignored) {
            // уже отказался
        }
    }

    public boolean optedOut(UUID userId) {
        // Any matching row counts as opted out, and the null check guards the boxed Integer.
        Integer count = jdbc.queryForObject(
                "SELECT COUNT(*) FROM public_share_reminder_opt_out WHERE user_id = ?",
                Integer.class, userId.toString());
        return count != null && count > 0;
    }

    /**
     * Владелец публикации; пусто, если он не задан или запрос не удался.
     */
    public Optional<UUID> createdBy(String codeHash) {
        // Null or blank created_by yields empty. The catch also maps database errors and a
        // malformed UUID to empty, so callers cannot tell those cases from a missing owner.
        try {
            return jdbc.query("SELECT created_by FROM public_share WHERE code_hash = ?",
                            (rs, i) -> rs.getString(1), codeHash).stream()
                    .filter(v -> v != null && !v.isBlank())
                    .findFirst()
                    .map(v -> UUID.fromString(v.trim()));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Живая публикация по хэшу кода; пусто, если нет или срок вышел. */
    public Optional<Row> live(String codeHash, Instant now) {
        // Selects COLUMNS, so the file_content BLOB is not loaded here. A share whose expires_at
        // equals now is already treated as expired, which matches deleteExpired's <= test.
        List<Row> rows = jdbc.query(
                "SELECT " + COLUMNS + " FROM public_share WHERE code_hash = ? AND expires_at > ?",
                (rs, i) -> new Row(
                        rs.getString("code_hash").trim(),
                        rs.getString("slug"),
                        rs.getString("kind"),
                        rs.getString("mode"),
                        rs.getString("sender"),
                        rs.getString("from_tag"),
                        rs.getString("lang"),
                        rs.getString("page_json"),
                        rs.getString("calc"),
                        rs.getString("file_name"),
                        rs.getString("file_ext"),
                        rs.getLong("size_bytes"),
                        rs.getTimestamp("created_at").toInstant(),
                        rs.getTimestamp("expires_at").toInstant()),
                codeHash, Timestamp.from(now));
        return rows.stream().findFirst();
    }

    /** Содержимое архива; пусто, если публикация протухла или без файла. */
    public Optional<File> file(String codeHash, Instant now) {
        // The mapper reads by position, so the index order must follow the SELECT list: name,
        // extension, content.
        List<File> rows = jdbc.query(
                "SELECT file_name, file_ext, file_content FROM public_share"
                        + " WHERE code_hash = ? AND expires_at > ? AND file_content IS NOT NULL",
                (rs, i) -> new File(rs.getString(1), rs.getString(2), rs.getBytes(3)),
                codeHash, Timestamp.from(now));
        return rows.stream().findFirst();
    }

    /** Сколько раз открывали и когда последний; {@code last} null — ещё не открывали. */
    public record Opens(int count, Instant last) {
    }

    /** Счётчик открытий живой публикации. */
    public Optional<Opens> opens(String codeHash, Instant now) {
        // last_opened_at stays null until markOpened first runs, and Opens carries that null
        // through.
        List<Opens> rows = jdbc.query(
                "SELECT opened_count, last_opened_at FROM public_share"
                        + " WHERE code_hash = ? AND expires_at > ?",
                (rs, i) -> {
                    Timestamp last = rs.getTimestamp("last_opened_at");
                    return new Opens(rs.getInt("opened_count"),
                            last == null ? null : last.toInstant());
                },
                codeHash, Timestamp.from(now));
        return rows.stream().findFirst();
    }

    /** Учитывает ещё одно открытие. */
    public void markOpened(String codeHash, Instant now) {
        // The increment happens in SQL, so concurrent opens are each counted. Expiry is not
        // checked, and an unknown codeHash updates nothing.
        jdbc.update("UPDATE public_share SET opened_count = opened_count + 1,"
                        + " last_opened_at = ? WHERE code_hash = ?",
                Timestamp.from(now), codeHash);
    }

    /** Суммарный размер живых публикаций. */
    public long liveBytes(Instant now) {
        // COALESCE returns 0 when no live rows exist, instead of a NULL sum. The null check covers
        // a null result anyway.
        Long n = jdbc.queryForObject(
                "SELECT COALESCE(SUM(size_bytes), 0) FROM public_share WHERE expires_at > ?",
                Long.class, Timestamp.from(now));
        return n == null ? 0L : n;
    }

    public int deleteExpired(Instant now) {
        // Returns how many shares were deleted. Only public_share rows are removed by this
        // statement.
        return jdbc.update("DELETE FROM public_share WHERE expires_at <= ?", Timestamp.from(now));
    }
}
