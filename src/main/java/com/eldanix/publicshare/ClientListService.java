/*
 * Builds a batch of calculation share links for a list of clients, optionally emails each client
 * from the server, and later reports who opened or answered. create validates the clients, applies
 * a per-IP limit, a per-account daily cap and a service-wide hourly cap, stores a client_list row
 * keyed by the hash of a random key, then creates one share per client through PublicShareService
 * and tags its public_share row with the list id. status reads those tagged rows back given the
 * list id and key, and unsubscribe records an email hash that sendToClient checks before every
 * send. The sentLastHour deque is shared by concurrent requests and guarded by its own monitor.
 */
package com.eldanix.publicshare;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.util.AddressHourlyLimiter;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.util.HtmlUtils;

/**
 * A null Mailer turns off server email for every list; an account that Accounts cannot find does
 * the same for that caller.
 */
public class ClientListService {

    /**
     * An empty result makes the caller's list manual-only.
     */
    public interface Accounts {
        Optional<Account> find(UUID userId);
    }

    /**
     * Only a confirmed account whose email passes email() can send from the server; a null name
     * makes the letter name the email address instead.
     */
    public record Account(String email, boolean confirmed, String name) {}

    /**
     * sendToClient treats any RuntimeException from send as a failed delivery and gives back its
     * hourly slot.
     */
    public interface Mailer {
        /** Бросает RuntimeException, если доставка невозможна. */
        void send(String to, String subject, String html, String text, Map<String, String> headers);
    }

    /** Предел клиентов в одном списке. */
    public static final int MAX_CLIENTS = 50;
    /** Потолок писем на аккаунт в сутки. */
    public static final int MAILS_PER_ACCOUNT_PER_DAY = 50;
    /** Общий предел почты сервиса в час. */
    public static final int MAILS_PER_HOUR_TOTAL = 300;
    /** Списков с одного IP в час. */
    static final int LISTS_PER_IP_PER_HOUR = 10;
    /** Срок жизни списка — как у обычной ссылки share. */
    static final Duration TTL = PublicShareService.TTL;

    /**
     * A loose shape check rather than full validation: 1 to 64 characters before the @, then a
     * domain ending in a dot and 2 to 63 characters, with no whitespace, quotes, angle brackets or
     * second @ anywhere.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "[^@\\s<>\"]{1,64}@[^@\\s<>\"]{1,253}\\.[^@\\s<>\"]{2,63}");
    /**
     * Applied after spaces, brackets, dots and hyphens are stripped, so it sees only an optional
     * plus and 7 to 15 digits.
     */
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{7,15}");

    private final PublicShareService shares;
    private final JdbcTemplate jdbc;
    private final Accounts accounts;
    private final Mailer mailer;
    private final Clock clock;
    private final String apiBase;
    /**
     * Per-IP counter for create, built with LISTS_PER_IP_PER_HOUR on the injected clock.
     */
    private final AddressHourlyLimiter lists;
    /**
     * Times of sends in this instance, taken before each send and given back if it fails. Guard
     * every access by synchronizing on this deque.
     */
    private final Deque<Instant> sentLastHour = new ArrayDeque<>();
    /**
     * Source of list keys; only their hash is stored, so the plain key exists only in the create
     * response.
     */
    private final SecureRandom random = new SecureRandom();

    public ClientListService(PublicShareService shares, JdbcTemplate jdbc, Accounts accounts,
                             Mailer mailer, Clock clock, String apiBase) {
        this.shares = shares;
        this.jdbc = jdbc;
        this.accounts = accounts;
        this.mailer = mailer;
        this.clock = clock;
        // Trailing slashes are stripped so the unsubscribe link gets no double slash; a null base
        // leaves the link as a bare path.
        this.apiBase = apiBase == null ? "" : apiBase.trim().replaceAll("/+$", "");
        this.lists = new AddressHourlyLimiter(LISTS_PER_IP_PER_HOUR, clock);
    }

    /** Собрать список: один share на клиента (тот же путь, что /v1/public/share), по ключу списка. */
    public Map<String, Object> create(Map<String, Object> body, UUID userId, String ip) {
        if (body == null) throw new PublicShareService.Rejected(400, "ERR_CLIENT_LIST_BODY");
        // Clients are parsed before the per-IP check, so a malformed request is rejected without
        // using one of the caller's hourly lists.
        List<Client> clients = clients(body.get("clients"));
        String slug = str(body.get("slug"));
        // Leading and trailing slashes are removed; a null slug is stored as an empty string but
        // passed to each share as null.
        slug = slug == null ? null : slug.trim().replaceAll("^/+|/+$", "");
        String lang = PublicShareService.lang(str(body.get("lang")));

        if (!lists.allow(ip)) {
            throw new PublicShareService.Rejected(429, "ERR_SHARE_LIMIT");
        }
        Account acc = userId == null ? null
                : accounts.find(userId).orElse(null);
        // All four conditions must hold for server email; otherwise every client goes to the
        // manual channel and the mail caps below are skipped.
        boolean serverMail = acc != null && acc.confirmed() && email(acc.email()) != null
                && mailer != null;
        // Only clients with an email count toward the caps; clients without one always get manual
        // text, even on a server-sent list.
        long toMail = serverMail ? clients.stream().filter(c -> c.email() != null).count() : 0;
        Instant now = clock.instant();
        if (toMail > 0) {
            // userId is not null here, since toMail is positive only when an account was found for
            // it. Example: 45 emailed shares in the last 24 hours plus 6 clients to mail is 51,
            // over 50, so the whole list is refused.
            int sentToday = count("SELECT COUNT(*) FROM public_share"
                            + " WHERE created_by = ? AND client_emailed = TRUE AND created_at > ?",
                    userId.toString(), Timestamp.from(now.minus(Duration.ofDays(1))));
            if (sentToday + toMail > MAILS_PER_ACCOUNT_PER_DAY) {
                throw new PublicShareService.Rejected(429, "ERR_CLIENT_LIST_DAILY_LIMIT");
            }
            // Entries older than one hour are dropped before counting. sendToClient takes a slot
            // just before each send, under the same cap, so concurrent lists cannot pass it together.
            synchronized (sentLastHour) {
                // The deque is in time order, so pruning from the front stops at the first entry
                // inside the hour.
                while (!sentLastHour.isEmpty()
                        && sentLastHour.peekFirst().isBefore(now.minus(Duration.ofHours(1)))) {
                    sentLastHour.pollFirst();
                }
                // Example: 298 recent sends plus 3 to mail is 301, over 300, so the list is
                // refused rather than partly sent.
                if (sentLastHour.size() + toMail > MAILS_PER_HOUR_TOTAL) {
                    throw new PublicShareService.Rejected(429, "ERR_CLIENT_LIST_LIMIT");
                }
            }
        }

        UUID listId = UUID.randomUUID();
        String key = token();
        // Server-sent lists always name the account holder; manual lists use whatever sender the
        // body supplies.
        String sender = serverMail ? acc.name() : str(body.get("sender"));
        // delivery records the mode chosen here, even if some sends later fall back to manual
        // text.
        jdbc.update("INSERT INTO client_list (id, key_hash, owner_user_id, slug, lang, delivery,"
                        + " created_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                listId.toString(), PublicShareService.hash(key),
                userId == null ? null : userId.toString(), slug == null ? "" : slug, lang,
                serverMail ? "sent" : "manual", Timestamp.from(now), Timestamp.from(now.plus(TTL)));

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Client c : clients) {
            // Each share is built like a /v1/public/share request body, fixed to a view-only
            // calculation under the list's slug.
            Map<String, Object> share = new LinkedHashMap<>();
            share.put("slug", slug);
            share.put("kind", "calc");
            share.put("calc", c.calc());
            share.put("mode", "view");
            share.put("lang", lang);
            share.put("from", body.get("from"));
            share.put("sender", sender);
            share.put("sid", body.get("sid"));
            // Вошедшему — напоминание, если клиент не открыл ссылку; без него, если оно недоступно.
            if (userId != null) share.put("remindIfUnopened", Boolean.TRUE);
            PublicShareService.Created created;
            try {
                created = shares.create(share, userId, ip, true);
            } catch (PublicShareService.Rejected e) {
                // Only the unavailable-reminder rejection is retried, once, without the reminder
                // flag; any other rejection stops the remaining clients and propagates.
                if (!"ERR_SHARE_REMINDER_UNAVAILABLE".equals(e.code)) throw e;
                share.remove("remindIfUnopened");
                created = shares.create(share, userId, ip, true);
            }
            // Short-circuits so the opt-out lookup and hourly slot are used only for clients with
            // an email on a server-sent list.
            boolean emailed = serverMail && c.email() != null
                    && sendToClient(acc, c, created.url(), slug, lang, now);

            // The share is found by its code hash; status reads rows only through client_list_id,
            // and the daily cap counts client_emailed.
            jdbc.update("UPDATE public_share SET client_list_id = ?, client_name = ?,"
                            + " client_emailed = ? WHERE code_hash = ?",
                    listId.toString(), c.name(), emailed, PublicShareService.hash(created.code()));

            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", c.name());
            row.put("url", created.url());
            row.put("emailed", emailed);
            // Rows not emailed carry a ready message plus the contact details, so the caller can
            // send them by hand.
            if (!emailed) {
                row.put("message", message(lang, sender, c.name(), created.url()));
                if (c.whatsapp() != null) row.put("whatsapp", c.whatsapp());
                if (c.email() != null) row.put("email", c.email());
            }
            rows.add(row);
        }

        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("slug", slug);
        ev.put("count", clients.size());
        ev.put("delivery", serverMail ? "sent" : "manual");
        // The event records the slug, count and mode but no client names or addresses.
        shares.event("client_list_created", ev, PublicShareService.sid(str(body.get("sid"))));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("listId", listId.toString());
        // The plain key is returned only here; status needs it, and only its hash is stored.
        out.put("key", key);
        out.put("delivery", serverMail ? "sent" : "manual");
        out.put("signedIn", userId != null);
        out.put("emailConfirmed", acc != null && acc.confirmed());
        out.put("rows", rows);
        return out;
    }

    /** Таблица для страницы проверки: открыл / ответ / не открыл. */
    public Map<String, Object> status(String listId, String key) {
        // A UUID string is 36 characters of lowercase hex and hyphens; anything else, or a missing
        // key, is rejected before any query runs.
        if (listId == null || key == null || !listId.matches("[0-9a-f-]{36}")) {
            throw new PublicShareService.Rejected(404, "ERR_CLIENT_LIST_NOT_FOUND");
        }
        List<Map<String, Object>> found = jdbc.queryForList(
                "SELECT slug, delivery FROM client_list WHERE id = ? AND key_hash = ? AND expires_at > ?",
                listId, PublicShareService.hash(key), Timestamp.from(clock.instant()));
        // A wrong key, unknown id and expired list give the same 404, so the response does not
        // reveal which case applied.
        if (found.isEmpty()) throw new PublicShareService.Rejected(404, "ERR_CLIENT_LIST_NOT_FOUND");

        List<Map<String, Object>> rows = new ArrayList<>();
        // Both subqueries take the newest reply for each share; rows come back in creation order,
        // then by client name.
        for (Map<String, Object> r : jdbc.queryForList(
                "SELECT s.client_name, s.client_emailed, s.opened_count, s.created_at,"
                        + " (SELECT answer FROM public_share_reply r WHERE r.code_hash = s.code_hash "
                        + " ORDER BY r.created_at DESC LIMIT 1) AS answer,"
                        + " (SELECT question FROM public_share_reply r WHERE r.code_hash = s.code_hash "
                        + " ORDER BY r.created_at DESC LIMIT 1) AS question"
                        + " FROM public_share s WHERE s.client_list_id = ? ORDER BY s.created_at, s.client_name",
                listId)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", r.get("client_name"));
            m.put("emailed", r.get("client_emailed"));
            int opened = ((Number) r.get("opened_count")).intValue();
            String answer = (String) r.get("answer");
            // Последний ответ клиента, иначе — открыта ли ссылка.
            m.put("status", answer != null ? answer : (opened > 0 ? "opened" : "not_opened"));
            if (r.get("question") != null) m.put("question", r.get("question"));
            rows.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("slug", found.get(0).get("slug"));
        out.put("delivery", found.get(0).get("delivery"));
        out.put("rows", rows);
        return out;
    }

    /** Отписка по ссылке в письме. */
    public boolean unsubscribe(String emailHash) {
        // Anything other than 64 lowercase hex characters gives the invalid-link page.
        if (emailHash == null || !emailHash.matches("[0-9a-f]{64}")) return false;
        // Repeat clicks find the existing row and insert nothing, yet still report success.
        if (count("SELECT COUNT(*) FROM client_mail_optout WHERE email_hash = ?", emailHash) == 0) {
            jdbc.update("INSERT INTO client_mail_optout (email_hash, created_at) VALUES (?, ?)",
                    emailHash, Timestamp.from(clock.instant()));
        }
        return true;
    }

    private boolean sendToClient(Account acc, Client c, String url, String slug, String lang, Instant now) {
        // The same hash goes into the unsubscribe link below, so an opt-out recorded from that
        // link blocks later sends to this address.
        String h = PublicShareService.hash(c.email());
        if (count("SELECT COUNT(*) FROM client_mail_optout WHERE email_hash = ?", h) > 0) return false;
        String doc = ShareReplyLetters.docName(slug);
        String l = ReminderTexts.lang(lang);
        String subject = ReminderTexts.f(l, "clientSubject", doc);
        // A null name falls back to the account email so the letter always names a sender.
        String sender = acc.name() == null ? acc.email() : acc.name();
        String text = ReminderTexts.f(l, "clientLead", sender, doc);
        String button = ReminderTexts.t(l, "clientButton");
        String honest = ReminderTexts.t(l, "clientHonest");
        String unsub = apiBase + "/v1/public/share/client-unsubscribe?h=" + h;
        // Every inserted value, link targets included, is HTML-escaped.
        String html = "<p>" + esc(text) + "</p>"
                + "<p style=\"margin:24px 0\"><a href=\"" + esc(url) + "\" style=\"background:#2f6fed;"
                + "color:#fff;text-decoration:none;padding:12px 22px;border-radius:8px;"
                + "font-weight:bold;display:inline-block\">" + esc(button) + "</a></p>"
                + "<p style=\"color:#666;font-size:12px\">" + esc(honest) + "</p>"
                + "<p style=\"color:#666;font-size:12px\"><a href=\"" + esc(unsub) + "\">"
                + esc(ReminderTexts.t(l, "unsubscribe")) + "</a></p>";
        // Plain-text alternative with the same content, links written out in full.
        String plain = text + "\n\n" + button + ": " + url + "\n\n" + honest
                + "\n\n" + ReminderTexts.t(l, "unsubscribe") + ": " + unsub + "\n";
        Map<String, String> headers = new LinkedHashMap<>();
        // Ответы клиента уходят бухгалтеру.
        headers.put("Reply-To", acc.email());
        if (acc.name() != null && !acc.name().isBlank()) {
            headers.put("X-Layers-From-Name", acc.name());
        }
        // Together with List-Unsubscribe-Post this offers one-click unsubscribe, served by the
        // controller's POST route.
        headers.put("List-Unsubscribe", "<" + unsub + ">");
        headers.put("List-Unsubscribe-Post", "List-Unsubscribe=One-Click");
        // A send over the hourly cap falls back to the manual text. A failed send does not stop
        // the list and gives its slot back.
        synchronized (sentLastHour) {
            // Checked again per send because other lists may have taken slots since create's
            // check; this side does not prune old entries, so it can only be stricter.
            if (sentLastHour.size() >= MAILS_PER_HOUR_TOTAL) return false;
            sentLastHour.addLast(now);
        }
        try {
            mailer.send(c.email(), subject, html, plain, headers);
        } catch (RuntimeException e) {
            // Equal Instants are interchangeable, so removing the last match gives back this
            // send's slot even when several sends share the same now.
            release(now);
            return false;
        }
        return true;
    }

    private void release(Instant at) {
        synchronized (sentLastHour) {
            sentLastHour.removeLastOccurrence(at);
        }
    }

    /** Текст для ручного канала. */
    static String message(String lang, String sender, String client, String url) {
        // Null client or sender become empty strings, and the filled text is trimmed.
        String l = ReminderTexts.lang(lang);
        return ReminderTexts.f(l, "clientManual", client == null ? "" : client,
                sender == null ? "" : sender, url).trim();
    }

    private static List<Client> clients(Object raw) {
        // A non-list, an empty list or more than 50 entries all give the same 400.
        if (!(raw instanceof List<?> list) || list.isEmpty() || list.size() > MAX_CLIENTS) {
            throw new PublicShareService.Rejected(400, "ERR_CLIENT_LIST_CLIENTS");
        }
        List<Client> out = new ArrayList<>();
        for (Object o : list) {
            if (!(o instanceof Map<?, ?> m)) {
                throw new PublicShareService.Rejected(400, "ERR_CLIENT_LIST_CLIENTS");
            }
            // A name is required; it goes through PublicShareService.plain with a limit of 60, and
            // a null result rejects the whole list.
            String name = PublicShareService.plain(str(m.get("name")), 60);
            if (name == null) throw new PublicShareService.Rejected(400, "ERR_CLIENT_LIST_NAME");
            String rawEmail = str(m.get("email"));
            String email = email(rawEmail);
            // A missing or blank email is allowed and kept as null; only a non-blank invalid one
            // rejects the list.
            if (rawEmail != null && !rawEmail.isBlank() && email == null) {
                throw new PublicShareService.Rejected(400, "ERR_CLIENT_LIST_EMAIL");
            }
            String phone = str(m.get("whatsapp"));
            // Example: "+7 (912) 345-67-89" becomes "+79123456789", eleven digits, which PHONE
            // accepts.
            phone = phone == null ? null : phone.replaceAll("[\\s().-]", "");
            if (phone != null && phone.isEmpty()) phone = null;
            if (phone != null && !PHONE.matcher(phone).matches()) {
                throw new PublicShareService.Rejected(400, "ERR_CLIENT_LIST_PHONE");
            }
            out.add(new Client(name, email, phone, str(m.get("calc"))));
        }
        return out;
    }

    static String email(String raw) {
        if (raw == null) return null;
        String v = raw.trim().toLowerCase(Locale.ROOT);
        return v.length() <= 320 && EMAIL.matcher(v).matches() ? v : null;
    }

    private static String str(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    private String token() {
        // 24 random bytes encode to 32 URL-safe Base64 characters with no padding.
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private int count(String sql, Object... args) {
        Integer n = jdbc.queryForObject(sql, Integer.class, args);
        // A null count is read as zero.
        return n == null ? 0 : n;
    }

    private static String esc(String v) {
        // Null becomes an empty string so a missing text never prints as "null".
        return v == null ? "" : HtmlUtils.htmlEscape(v);
    }

    /** Клиент из списка. */
    public record Client(String name, String email, String whatsapp, String calc) {}
}
