/*
 * Sends copies of a signer's reply to the workspace reply mailbox, to the envelope's client
 * address and as in-app bells, and runs the two email-confirmation flows those copies depend on.
 * The mailbox and the client address each keep a row holding a hashed one-time token and a request
 * time. A confirm call matches the hash within CONFIRM_TTL, sets confirmed_at and clears the hash.
 * onReply reads only confirmed rows, so an address receives copies only after its confirmation
 * succeeds. Methods that read or change the mailbox pass requireAdmin before they touch
 * workspace_reply_mail.
 */
package com.eldanix.sendlink.envelope;

import com.eldanix.sendlink.SendLinkService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.util.HtmlUtils;

/**
 * Куда приходит копия ответа кроме владельца:
 * <ul>
 *   <li>постоянный <b>почтовый ящик</b> рабочего пространства, подключённый админом с
 *       обязательным подтверждением по ссылке из письма;</li>
 *   <li><b>адрес заказчика</b> — письмо с подтверждением уходит на него, но копию ответа
 *       заказчик получит только после перехода по ссылке;</li>
 *   <li>владелец и каждый сотрудник с доступом к файлу — колокольчиком.</li>
 * </ul>
 * Повторное указание того же неподтверждённого адреса заказчика в пределах суток
 * не шлёт второе подтверждение.
 */
public class ReplyFanout {

    /** Срок жизни ссылки «подтвердите адрес». */
    static final Duration CONFIRM_TTL = Duration.ofDays(7);
    /** Минимальный интервал между подтверждениями одного адреса заказчика. */
    static final Duration CLIENT_RESEND = Duration.ofDays(1);

    private final JdbcTemplate jdbc;
    private final Access access;
    private final Notifier notifier;
    private final Mailer mailer;
    private final Clock clock;
    private final String appBase;
    /**
     * One generator is shared by every token() call on this instance.
     */
    private final SecureRandom random = new SecureRandom();

    /** Доступы к файлу и права в рабочем пространстве. */
    public interface Access {
        List<UUID> usersWithAccess(UUID attachmentId);

        /** Править почту воркспейса может только его админ. */
        boolean isWorkspaceAdmin(UUID userId, UUID workspaceId);
    }

    /** Колокольчик одному получателю. */
    public interface Notifier {
        void notify(UUID recipientUserId, UUID workspaceId, String link,
                    UUID evtId, String fileName, Map<String, String> params);
    }

    /** Отправка писем. */
    public interface Mailer {
        void send(String to, String subject, String html, String text);
    }

    /** Адрес заказчика для копии ответа и признак его подтверждения. */
    public record Client(String name, String email, boolean confirmed) {}

    public ReplyFanout(JdbcTemplate jdbc, Access access, Notifier notifier, Mailer mailer,
                       Clock clock, String appBase) {
        this.jdbc = jdbc;
        this.access = access;
        this.notifier = notifier;
        this.mailer = mailer;
        this.clock = clock;
        // Trailing slashes are stripped so that appending a path that starts with "/" gives a
        // single slash: "base//" becomes "base". A null base becomes empty, which makes the
        // confirmation URLs relative paths.
        this.appBase = appBase == null ? "" : appBase.trim().replaceAll("/+$", "");
    }

    // ---- рассылка копий ----

    /** Рассылает копии ответа. Сбой любой доставки не бросает исключение — он только не
     * попадает в итоговую сводку. */
    Map<String, Object> onReply(SignEnvelopeStore.Envelope e, String signerName,
                                String answer, String question, EnvelopeLetters.Letter letter) {
        // Holds a key only for each copy that was actually mailed, plus the bell count.
        Map<String, Object> out = new LinkedHashMap<>();
        // Addresses already mailed in this call, so one address never gets two copies. The
        // lowercased owner address is added first, so neither the mailbox copy nor the client copy
        // goes to the owner. The match is exact string equality.
        Set<String> mailed = new LinkedHashSet<>();
        if (e.ownerEmail() != null) mailed.add(e.ownerEmail().toLowerCase(Locale.ROOT));

        // 1) Ящик для ответов — подключённый и подтверждённый админом воркспейса.
        confirmedWorkspaceMail(e.workspaceId())
                .filter(m -> !mailed.contains(m))
                .ifPresent(m -> { if (sendQuietly(m, letter)) { mailed.add(m); out.put("workspaceMail", true); } });

        // 2) Адрес заказчика — только после его подтверждения.
        client(e.id()).filter(Client::confirmed).map(Client::email)
                .filter(m -> !mailed.contains(m))
                .ifPresent(m -> { if (sendQuietly(m, letter)) { mailed.add(m); out.put("clientCopy", true); } });

        // 3) Колокольчик — владельцу и каждому, у кого есть доступ к файлу.
        int bells = 0;
        // The insertion-ordered set puts the owner first and gives one bell to an owner who also
        // appears in the access list.
        Set<UUID> people = new LinkedHashSet<>();
        if (e.ownerUserId() != null) people.add(e.ownerUserId());
        // If the access lookup throws, the set holds only the owner, or nothing when ownerUserId
        // is null.
        try { people.addAll(access.usersWithAccess(e.attachmentId())); }
        catch (RuntimeException ignored) {/* доступы не получены — колокольчик только владельцу */}
        Map<String, String> params = new LinkedHashMap<>();
        params.put("signer", signerName == null ? "" : signerName);
        params.put("answer", answer);
        params.put("file", e.fileName() == null ? "" : e.fileName());
        // Long questions are cut to 200 characters plus an ellipsis. A 250-character question
        // becomes its first 200 characters followed by "…".
        if (question != null)
            params.put("question", question.length() > 200 ? question.substring(0, 200) + "…" : question);
        // Without a workspace the bell carries a null link.
        String link = e.workspaceId() == null ? null : "/" + e.workspaceId() + "/cloud/?views=" + e.attachmentId();
        // Each notify failure is skipped on its own, so bells counts only successes. With three
        // people and one failing notify, "notified" is 2.
        for (UUID user : people) {
            try {
                notifier.notify(user, e.workspaceId(), link, e.attachmentId(), e.fileName(), params);
                bells++;
            } catch (RuntimeException ignored) {}
        }
        out.put("notified", bells);
        return out;
    }

    /**
     * Returns true only when mailer.send returned normally. Callers add the address to the mailed
     * set only on true, so a failed address can still be tried by a later step.
     */
    private boolean sendQuietly(String to, EnvelopeLetters.Letter letter) {
        try {
            mailer.send(to, letter.subject(), letter.html(), letter.text());
            return true;
        } catch (RuntimeException e) { return false; }
    }

    // ---- почтовый ящик воркспейса ----

    public Map<String, Object> workspaceMail(UUID userId, UUID workspaceId) {
        // The admin check comes before the query, so a non-admin learns nothing about the mailbox.
        requireAdmin(userId, workspaceId);
        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT email, confirmed_at FROM workspace_reply_mail WHERE workspace_id = ?",
                workspaceId.toString());
        Map<String, Object> out = new LinkedHashMap<>();
        // An empty map means no mailbox is set. Otherwise the first row is used;
        // requestWorkspaceMail deletes before it inserts, so one row per workspace is expected.
        if (rows.isEmpty()) return out;
        out.put("email", rows.get(0).get("email"));
        out.put("confirmed", rows.get(0).get("confirmed_at") != null);
        return out;
    }

    /** Задать ящик — заменяет предыдущий и снимает подтверждение: старый адрес не остаётся
     * в силе, пока новый не подтверждён. */
    public Map<String, Object> requestWorkspaceMail(UUID userId, UUID workspaceId,
                                                    String rawEmail, String lang) {
        requireAdmin(userId, workspaceId);
        String email = SendLinkService.normalizeEmail(rawEmail);
        // A null from normalizeEmail is rejected with 400 before anything is written.
        if (email == null) throw new SignEnvelopeService.Rejected(400, "ERR_REPLY_MAIL_EMAIL");
        // The raw token exists only in the emailed URL. The table stores its hash.
        String token = token();
        Instant now = clock.instant();
        // Deleting first drops the old address and its confirmation, so confirmedWorkspaceMail
        // returns nothing until the new address is confirmed.
        jdbc.update("DELETE FROM workspace_reply_mail WHERE workspace_id = ?", workspaceId.toString());
        jdbc.update("""
                        INSERT INTO workspace_reply_mail (workspace_id, email, token_hash, requested_at, requested_by)
                        VALUES (?, ?, ?, ?, ?)""",
                workspaceId.toString(), email, hash(token), Timestamp.from(now), userId.toString());
        String url = appBase + "/v1/public/reply-mail/confirm?t=" + token;
        Words w = words(lang);
        // A RuntimeException from mailer.send is not caught here and reaches the caller. This
        // method does not remove the row written above.
        mailer.send(email, w.mailboxSubject, letterHtml(w.mailboxLine, w.confirm, url, w.ignore),
                w.mailboxLine + "\n\n" + w.confirm + ": " + url + "\n\n" + w.ignore + "\n");
        // Returns the state just stored, which shows confirmed as false.
        return workspaceMail(userId, workspaceId);
    }

    public void clearWorkspaceMail(UUID userId, UUID workspaceId) {
        requireAdmin(userId, workspaceId);
        jdbc.update("DELETE FROM workspace_reply_mail WHERE workspace_id = ?", workspaceId.toString());
    }

    /** t — из письма. Подтверждение без входа в систему, по токену, пока не истёк CONFIRM_TTL;
     * токен одноразовый. */
    public boolean confirmWorkspaceMail(String token) {
        // token() produces 43-character strings, so anything null or shorter than 20 characters is
        // answered false without a query.
        if (token == null || token.length() < 20) return false;
        Instant now = clock.instant();
        // Matches on the hash, requiring requested_at to be newer than now minus seven days.
        // Setting token_hash to NULL makes a second click match no row. A request made on day 0
        // and clicked on day 8 also matches nothing.
        int n = jdbc.update("""
                        UPDATE workspace_reply_mail
                        SET confirmed_at = ?, token_hash = NULL
                        WHERE token_hash = ? AND requested_at > ?""",
                Timestamp.from(now), hash(token), Timestamp.from(now.minus(CONFIRM_TTL)));
        return n == 1;
    }

    /**
     * A null workspace means no mailbox copy.
     */
    Optional<String> confirmedWorkspaceMail(UUID workspaceId) {
        if (workspaceId == null) return Optional.empty();
        return jdbc.queryForList(
                "SELECT email FROM workspace_reply_mail WHERE workspace_id = ? AND confirmed_at IS NOT NULL",
                String.class, workspaceId.toString()).stream().findFirst();
    }

    // ---- адрес получателя копии (заказчика) ----

    /** Сохраняет адрес заказчика конверта и при необходимости шлёт на него письмо с подтверждением. */
    void setClient(SignEnvelopeStore.Envelope e, String senderName, String rawName, String rawEmail, String lang) {
        String email = SendLinkService.normalizeEmail(rawEmail);
        if (email == null) throw new SignEnvelopeService.Rejected(400, "ERR_ENVELOPE_CLIENT_EMAIL");
        // Control characters become spaces, then the name is stripped, cut to 160 characters, and
        // an empty result is stored as null.
        String name = rawName == null ? null : rawName.replaceAll("\\p{Cntrl}", " ").strip();
        if (name != null && name.length() > 160) name = name.substring(0, 160);
        if (name != null && name.isEmpty()) name = null;
        // Each envelope keeps one client. Setting a new one replaces the previous row.
        jdbc.update("DELETE FROM sign_envelope_client WHERE envelope_id = ?", e.id().toString());
        jdbc.update("INSERT INTO sign_envelope_client (envelope_id, client_name, client_email) VALUES (?, ?, ?)",
                e.id().toString(), name, email);

        // Уже подтверждён — второе письмо на тот же адрес не нужно.
        Instant now = clock.instant();
        // Confirmation is stored per owner and email, so a client confirmed once counts as
        // confirmed on every envelope of the same owner. A null ownerUserId fails here with a
        // NullPointerException.
        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT confirmed_at, requested_at FROM reply_copy_address WHERE owner_user_id = ? AND email = ?",
                e.ownerUserId().toString(), email);
        if (!rows.isEmpty()) {
            if (rows.get(0).get("confirmed_at") != null) return;
            Instant asked = ((Timestamp) rows.get(0).get("requested_at")).toInstant();
            // A pending request less than a day old sends nothing, and its earlier token stays
            // valid. A request at 10:00 repeated at 18:00 is skipped; repeated at 10:01 the next
            // day, it issues a new token.
            if (now.isBefore(asked.plus(CLIENT_RESEND))) return; // недавно уже просили — не спамим
        }
        String token = token();
        // Replacing the row removes the previous token hash, so an older link stops working.
        jdbc.update("DELETE FROM reply_copy_address WHERE owner_user_id = ? AND email = ?",
                e.ownerUserId().toString(), email);
        jdbc.update("""
                        INSERT INTO reply_copy_address (owner_user_id, email, token_hash, requested_at)
                        VALUES (?, ?, ?, ?)""",
                e.ownerUserId().toString(), email, hash(token), Timestamp.from(now));
        String url = appBase + "/v1/public/reply-copy/confirm?t=" + token;
        Words w = words(lang);
        String who = senderName == null || senderName.isBlank() ? w.someone : senderName;
        // The sender name, or the generic fallback, fills the %s slot of the localized line.
        String line = String.format(java.util.Locale.ROOT, w.clientLine, who);
        // If sending fails, the row stays pending with requested_at set to now, so a retry within
        // a day sends nothing.
        try {
            mailer.send(email, w.clientSubject, letterHtml(line, w.confirm, url, w.ignore),
                    line + "\n\n" + w.confirm + ": " + url + "\n\n" + w.ignore + "\n");
        } catch (RuntimeException ignored) {
            // письмо не ушло; адрес просто останется неподтверждённым
        }
    }

    /**
     * Same one-time, seven-day token check as confirmWorkspaceMail, applied to client addresses.
     */
    public boolean confirmClient(String token) {
        if (token == null || token.length() < 20) return false;
        Instant now = clock.instant();
        int n = jdbc.update("""
                        UPDATE reply_copy_address
                        SET confirmed_at = ?, token_hash = NULL
                        WHERE token_hash = ? AND requested_at > ?""",
                Timestamp.from(now), hash(token), Timestamp.from(now.minus(CONFIRM_TTL)));
        return n == 1;
    }

    /**
     * The client is joined to the envelope owner's address row. Because of the LEFT JOIN, an
     * address with no confirmation row comes back with confirmed false.
     */
    Optional<Client> client(UUID envelopeId) {
        List<Map<String, Object>> rows = jdbc.queryForList("""
                        SELECT c.client_name, c.client_email, a.confirmed_at
                        FROM sign_envelope_client c
                        JOIN sign_envelope e ON e.id = c.envelope_id
                        LEFT JOIN reply_copy_address a ON a.owner_user_id = e.owner_user_id AND a.email = c.client_email
                        WHERE c.envelope_id = ?""",
                envelopeId.toString());
        if (rows.isEmpty()) return Optional.empty();
        Map<String, Object> row = rows.get(0);
        return Optional.of(new Client((String) row.get("client_name"),
                (String) row.get("client_email"), row.get("confirmed_at") != null));
    }

    // ---- внутренности ----

    private void requireAdmin(UUID userId, UUID workspaceId) {
        // No user gives 401. A null workspace or a non-admin gives 403.
        if (userId == null) throw new SignEnvelopeService.Rejected(401, "ERR_UNAUTHORIZED");
        // Ящик воркспейса видит и меняет только его админ.
        if (workspaceId == null || !access.isWorkspaceAdmin(userId, workspaceId))
            throw new SignEnvelopeService.Rejected(403, "ERR_REPLY_MAIL_FORBIDDEN");
    }

    /**
     * 32 random bytes, base64url-encoded without padding, give a 43-character token that is safe
     * to put in a URL.
     */
    private String token() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Hex SHA-256 is deterministic, so hashing the clicked token reproduces the stored token_hash
     * for the equality lookup.
     */
    static String hash(String token) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException notOnAnyJre) { throw new IllegalStateException(notOnAnyJre); }
    }

    // ---- письма о подтверждении ----

    record Words(String mailboxSubject, String mailboxLine, String clientSubject, String clientLine,
                 String someone, String confirm, String ignore) {}

    static Words words(String lang) {
        // Only the primary language subtag counts, so "ru-RU" and "RU_ru" both select Russian. Any
        // other value, and null, gives English.
        String base = lang == null ? "en" : lang.trim().toLowerCase(java.util.Locale.ROOT).split("[-_]")[0];
        if (base.equals("ru")) return new Words(
                "Подтвердите почту для ответов",
                "Этот адрес указали как почту для ответов пространства в Layers: сюда будут приходить ответы подписантов «Согласен / Есть вопрос / Не согласен».",
                "Копии ответов по документам на подпись",
                "%s отправляет документы на подпись от имени вашей компании через Layers. Подтвердите адрес — и сюда будут приходить копии ответов подписантов.",
                "Ваш бухгалтер", "Подтвердить",
                "Если вы этого не ждали, просто не нажимайте — писем не будет.");
        return new Words(
                "Confirm the reply mailbox",
                "This address was set as the reply mailbox of a Layers workspace: signers’ replies (agree / question / disagree) will come here.",
                "Copies of replies to documents sent for signature",
                "%s sends documents for signature on behalf of your company through Layers. Confirm this address to receive a copy of each signer’s reply.",
                "Your accountant", "Confirm",
                "If you did not expect this, ignore this email — nothing will be sent.");
    }

    /**
     * Every inserted string is HTML-escaped, the URL included, before it goes into the markup.
     */
    private static String letterHtml(String line, String button, String url, String ignore) {
        return "<p>" + esc(line) + "</p>"
                + "<p style=\"margin:24px 0\"><a href=\"" + esc(url) + "\" style=\"background:#2f6fed;color:#fff;"
                + "text-decoration:none;padding:12px 22px;border-radius:8px;font-weight:bold;display:inline-block\">"
                + esc(button) + "</a></p>"
                + "<p style=\"color:#666;font-size:12px\">" + esc(ignore) + "</p>";
    }

    private static String esc(String s) { return s == null ? "" : HtmlUtils.htmlEscape(s); }
}
