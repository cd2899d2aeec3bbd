/*
 * Runs an affiliate program over JDBC: each user gets one stable eight-character code in
 * affiliate_partner, clicks on it pass a per-address hourly limiter and are counted, signups are
 * recorded in affiliate_referral with a channel taken from the signup source, and paid invoices
 * become 30 % commission rows in affiliate_commission. Codes are created lazily: code() inserts
 * the partner row on demand, and cabinet() relies on that row existing before it reads counters.
 * Where an insert raises DuplicateKeyException, the method returns false or re-reads instead of
 * failing. Each successful step also emits an event through the optional Events sink, whose
 * failures are only logged.
 */
package com.eldanix.affiliate;

import com.eldanix.util.AddressHourlyLimiter;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/** Партнёрская программа: стабильный код, переход по ссылке, когорта рефералов, комиссия 30 %. */
public class AffiliateService {

    private static final Logger log = LoggerFactory.getLogger(AffiliateService.class);

    /** Доля комиссии с каждого оплаченного счёта приведённого партнёру, %. */
    public static final int RATE_PERCENT = 30;

    /** Лимит переходов с одного IP в час. */
    public static final int CLICKS_PER_IP_PER_HOUR = 30;

    /**
     * Generated codes draw only from these 31 characters, a subset of what CODE accepts, so
     * clean() also lets through well-formed codes that randomCode() never produces; those are
     * simply not found in the database.
     */
    private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final int CODE_LENGTH = 8;
    /** Валидный код: 8 символов из a-z и 2-9. */
    public static final Pattern CODE = Pattern.compile("[a-z2-9]{8}");

    /**
     * Telemetry sink: record() gets the event type and a small ordered map, and any
     * RuntimeException it throws is caught by event().
     */
    @FunctionalInterface
    public interface Events {
        void record(String type, Map<String, Object> data);
    }

    private final JdbcTemplate jdbc;
    private final Events events;
    private final Clock clock;
    private final String appBase;
    /**
     * Per-address hourly budget for click(), built from CLICKS_PER_IP_PER_HOUR and the same clock
     * as the rest of the service.
     */
    private final AddressHourlyLimiter clicks;
    /**
     * Feeds randomCode(); each code() attempt draws a fresh code from it.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * A null appBase becomes empty, so link() then yields a path starting with /register rather
     * than an absolute URL.
     */
    public AffiliateService(JdbcTemplate jdbc, Events events, Clock clock, String appBase) {
        this.jdbc = jdbc;
        this.events = events;
        this.clock = clock;
        String base = appBase == null ? "" : appBase.trim();
        // Strips every trailing slash, not just one, so a base ending in two slashes still joins
        // /register without a doubled slash.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        this.appBase = base;
        this.clicks = new AddressHourlyLimiter(CLICKS_PER_IP_PER_HOUR, clock);
    }

    /** Каналы источника: партнёрский код, creator-<код>, va / va-<метка>. */
    public static final String PARTNER = "partner";
    public static final String CREATOR = "creator";
    public static final String VA = "va";
    /** Прочие источники. */
    public static final String OTHER = "other";

    /** Класс источника: ничего не прислали или partner-* — партнёрский код; va и va-* — когорта VA;
     * creator-* — creator; прочее — other. */
    public static String channel(String from) {
        // An absent or blank source counts as the partner channel, so a plain ref link without
        // from still attributes as partner.
        if (from == null || from.isBlank()) return PARTNER;
        // Matching is case-insensitive after trimming: "Creator-abc" yields CREATOR and " VA "
        // yields VA.
        String f = from.trim().toLowerCase(Locale.ROOT);
        if (f.startsWith("creator-")) return CREATOR;
        if (f.equals("va") || f.startsWith("va-")) return VA;
        // Only the explicit partner- prefix maps back to PARTNER; anything else, such as "vault"
        // (neither "va" nor "va-"), falls into OTHER.
        return f.startsWith("partner-") ? PARTNER : OTHER;
    }

    /** Метка creator-канала для кода партнёра. */
    public static String creatorFrom(String code) { return CREATOR + "-" + code; }

    /** Стабильный код пользователя; создаётся один раз, дальше отдаётся как есть. */
    public String code(UUID userId) {
        // An existing row is returned unchanged, which keeps the code stable across calls.
        Optional<String> known = codeOf(userId);
        if (known.isPresent()) return known.get();

        // Up to five random codes are tried; each collision costs one attempt, and exhausting all
        // five throws IllegalStateException.
        for (int attempt = 0; attempt < 5; attempt++) {
            String code = randomCode();
            try {
                jdbc.update(
                        "INSERT INTO affiliate_partner (user_id, code, clicks, created_at) VALUES (?, ?, 0, ?)",
                        userId.toString(), code, Timestamp.from(clock.instant()));
                return code;
            } catch (DuplicateKeyException duplicate) {
                // или код занят (новый), или кто-то уже создал запись для user_id — берём актуальное
                Optional<String> raced = codeOf(userId);
                // When the re-read finds no row, the clash was on the code value, so control falls
                // through to the next attempt with a new random code.
                if (raced.isPresent()) return raced.get();
            }
        }
        throw new IllegalStateException("affiliate code");
    }

    /** Код только если он уже есть: без создания кода попутно. */
    public Optional<String> existingCode(UUID userId) {
        // Null-safe, read-only lookup, unlike code(), which inserts a row when none exists.
        return userId == null ? Optional.empty() : codeOf(userId);
    }

    /** Ссылка партнёра на регистрацию: from=partner-<код> и ref=<код>. */
    public String link(String code) {
        // Example: base B and code ab3k9mnp give B/register?from=partner-ab3k9mnp&ref=ab3k9mnp;
        // the from value maps to PARTNER through channel().
        return appBase + "/register?from=partner-" + code + "&ref=" + code;
    }

    /** Клик по коду. Неизвестный код или превышенный лимит с IP — false. */
    public boolean click(String rawCode, String ip) { return click(rawCode, ip, null); }

    /** Канал {@code creator} дополнительно считает открытия шаблона. */
    public boolean click(String rawCode, String ip, String channel) {
        // clean() runs first and the || short-circuits, so a malformed code returns false without
        // touching the limiter or the database.
        String code = clean(rawCode);
        if (code == null || !clicks.allow(ip)) return false;
        // Only the exact lowercase CREATOR constant adds the template_opens increment; any other
        // channel string counts as a plain click.
        boolean creator = CREATOR.equals(channel);
        int counted = jdbc.update(creator
                ? "UPDATE affiliate_partner SET clicks = clicks + 1, "
                        + "template_opens = template_opens + 1 WHERE code = ?"
                : "UPDATE affiliate_partner SET clicks = clicks + 1 WHERE code = ?", code);
        // Zero updated rows means no partner owns this code; no event is emitted then.
        if (counted == 0) return false;
        event("affiliate_click", code, creator ? CREATOR : null);
        return true;
    }

    /**
     * Привязка приведённого к партнёру. Без ref, с неизвестным кодом или когда рефери сам
     * является этим партнёром — ничего не делаем.
     */
    public boolean attribute(UUID referredUserId, String rawCode) {
        return attribute(referredUserId, rawCode, null);
    }

    /** {@code from} определяет значение колонки channel когорты. */
    public boolean attribute(UUID referredUserId, String rawCode, String from) {
        String code = clean(rawCode);
        // A null user or a code failing the format check returns false before any query.
        if (referredUserId == null || code == null) return false;

        List<String> partner = jdbc.queryForList(
                "SELECT user_id FROM affiliate_partner WHERE code = ?", String.class, code);
        if (partner.isEmpty()) return false;
        // Trimmed so the self-referral check compares against the plain UUID string of
        // referredUserId.
        String partnerId = partner.get(0).trim();
        // свою же ссылку засчитывать нельзя
        if (partnerId.equals(referredUserId.toString())) return false;

        // The stored channel comes from channel(from): "creator-ab3k9mnp" stores creator, null
        // stores partner.
        try {
            jdbc.update(
                    "INSERT INTO affiliate_referral (referred_user_id, partner_user_id, created_at, channel) "
                            + "VALUES (?, ?, ?, ?)",
                    referredUserId.toString(), partnerId, Timestamp.from(clock.instant()),
                    channel(from));
        } catch (DuplicateKeyException alreadyAttached) {
            // рефери уже привязан — первая привязка остаётся
            return false;
        }
        String ch = channel(from);
        // The partner channel is left out of the event, so only creator, va and other signups
        // carry a channel field.
        event("affiliate_signup", code, PARTNER.equals(ch) ? null : ch);
        return true;
    }

    /**
     * Оплата счёта когортного рефери → комиссия партнёру. Повтор того же счёта комиссию
     * не добавляет. Не когортный рефери — no-op.
     */
    public boolean paid(String workspaceId, String invoiceId, long amountCents, String currency, Instant at) {
        // Non-positive amounts are rejected before any query, so no zero or negative commission
        // row is written.
        if (workspaceId == null || invoiceId == null || amountCents <= 0) return false;

        // The referred user is the workspace creator; a missing workspace or a null created_by
        // ends the call with false.
        List<String> owner = jdbc.queryForList(
                "SELECT created_by FROM workspaces WHERE id = ?", String.class, workspaceId);
        if (owner.isEmpty() || owner.get(0) == null) return false;
        String referred = owner.get(0).trim();

        // Only users with an affiliate_referral row form the cohort; without one the payment is
        // ignored.
        List<String> partner = jdbc.queryForList(
                "SELECT partner_user_id FROM affiliate_referral WHERE referred_user_id = ?",
                String.class, referred);
        if (partner.isEmpty()) return false;
        String partnerId = partner.get(0).trim();

        // Integer division truncates: 999 cents gives 999 * 30 / 100 = 299 cents of commission.
        long commission = amountCents * RATE_PERCENT / 100;
        try {
            // The row id is a fresh random UUID on each call, so it is never what makes a repeated
            // invoice collide; the currency is lowercased, and null is stored as usd.
            jdbc.update(
                    "INSERT INTO affiliate_commission (id, invoice_id, partner_user_id, referred_user_id, "
                            + "workspace_id, amount_cents, commission_cents, currency, created_at) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    UUID.randomUUID().toString(), invoiceId, partnerId, referred, workspaceId,
                    amountCents, commission, currency == null ? "usd" : currency.toLowerCase(Locale.ROOT),
                    Timestamp.from(at == null ? clock.instant() : at));
        } catch (DuplicateKeyException replay) {
            return false;                                  // повтор счёта не плодит комиссию
        }
        // The event carries the partner's code looked up by user id; if that user has no code row,
        // no event is sent.
        codeOf(UUID.fromString(partnerId)).ifPresent(c -> event("affiliate_paid", c));
        return true;
    }

    /**
     * Оплата места специалиста по коду партнёра: комиссия партнёру, referred и workspace —
     * сам специалист. Вне когорты affiliate_referral. Повтор счёта комиссию не добавляет.
     */
    public boolean specialistSeatPaid(String rawCode, UUID specialistUserId, String invoiceId,
                                      long amountCents, String currency, Instant at) {
        String code = clean(rawCode);
        // Same guards as paid(): a missing code, user or invoice, or a non-positive amount returns
        // false before any query.
        if (code == null || specialistUserId == null || invoiceId == null || amountCents <= 0) return false;
        List<String> partner = jdbc.queryForList(
                "SELECT user_id FROM affiliate_partner WHERE code = ?", String.class, code);
        if (partner.isEmpty()) return false;
        // The partner is resolved directly from the code, not from affiliate_referral, so the
        // specialist need not be a referred user.
        String partnerId = partner.get(0).trim();
        String specialist = specialistUserId.toString();
        if (partnerId.equals(specialist)) return false;      // свой же код не засчитываем
        long commission = amountCents * RATE_PERCENT / 100;
        try {
            // The specialist's id fills both referred_user_id and workspace_id; commission uses
            // the same truncating 30 % rule as paid().
            jdbc.update(
                    "INSERT INTO affiliate_commission (id, invoice_id, partner_user_id, referred_user_id, "
                            + "workspace_id, amount_cents, commission_cents, currency, created_at) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    UUID.randomUUID().toString(), invoiceId, partnerId, specialist, specialist,
                    amountCents, commission, currency == null ? "usd" : currency.toLowerCase(Locale.ROOT),
                    Timestamp.from(at == null ? clock.instant() : at));
        } catch (DuplicateKeyException replay) {
            return false;
        }
        // Unlike paid(), the event uses the cleaned code that was passed in.
        event("affiliate_paid", code);
        return true;
    }

    /** Кабинет: ссылка, воронка и заработок по валютам счёта (без агрегации чужих валют). */
    public Map<String, Object> cabinet(UUID userId) {
        // Must run first: it guarantees an affiliate_partner row, and the queryForObject reads of
        // clicks here and template_opens in creator() throw EmptyResultDataAccessException when no
        // row exists.
        String code = code(userId);   // лениво заводим код при первом заходе в кабинет
        String uid = userId.toString();
        // One instant serves every subscription cutoff, so the main and creator paying counts use
        // the same moment.
        Instant now = clock.instant();
        Integer clicks = jdbc.queryForObject(
                "SELECT clicks FROM affiliate_partner WHERE user_id = ?", Integer.class, uid);
        Integer signedUp = jdbc.queryForObject(
                "SELECT COUNT(*) FROM affiliate_referral WHERE partner_user_id = ?", Integer.class, uid);
        // платящие = есть активная/пробная подписка в воркспейсе рефери
        Integer paying = jdbc.queryForObject(
                "SELECT COUNT(DISTINCT r.referred_user_id) FROM affiliate_referral r "
                        + "JOIN workspaces w ON w.created_by = r.referred_user_id "
                        + "JOIN send_plan_subscription s ON s.workspace_id = w.id "
                        + "WHERE r.partner_user_id = ? AND s.status IN ('active', 'trialing') "
                        + "AND (s.period_end IS NULL OR s.period_end > ?)",
                Integer.class, uid, Timestamp.from(now));

        // Totals are grouped per currency and never converted; due sums only rows with no
        // paid_out_at, so totalCents minus dueCents is the amount already paid out.
        List<Map<String, Object>> earned = jdbc.query(
                "SELECT currency, SUM(commission_cents) AS total, "
                        + "SUM(CASE WHEN paid_out_at IS NULL THEN commission_cents ELSE 0 END) AS due "
                        + "FROM affiliate_commission WHERE partner_user_id = ? GROUP BY currency ORDER BY currency",
                (rs, i) -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("currency", rs.getString("currency"));
                    m.put("totalCents", rs.getLong("total"));
                    m.put("dueCents", rs.getLong("due"));
                    return m;
                },
                uid);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code);
        out.put("link", link(code));
        out.put("ratePercent", RATE_PERCENT);
        out.put("invited", clicks == null ? 0 : clicks);       // переходов по ссылке
        out.put("signedUp", signedUp == null ? 0 : signedUp);  // зарегистрировались рефералов
        out.put("paying", paying == null ? 0 : paying);        // из них платят
        out.put("earned", earned);
        out.put("payouts", "manual_monthly");                  // выплаты вручную раз в месяц
        // Creator figures are a subset of the overall ones, limited to referrals whose channel is
        // creator.
        out.put("creator", creator(uid, now));
        return out;
    }

    /** Зона creator: сколько шаблонов открыли, сколько зарегистрировались и платят через
     * creator-канал, заработок по валютам. */
    private Map<String, Object> creator(String uid, Instant now) {
        // Counts opens recorded by click() when called with the creator channel.
        Integer opens = jdbc.queryForObject(
                "SELECT template_opens FROM affiliate_partner WHERE user_id = ?", Integer.class, uid);
        Integer signedUp = jdbc.queryForObject(
                "SELECT COUNT(*) FROM affiliate_referral WHERE partner_user_id = ? AND channel = ?",
                Integer.class, uid, CREATOR);
        Integer paying = jdbc.queryForObject(
                "SELECT COUNT(DISTINCT r.referred_user_id) FROM affiliate_referral r "
                        + "JOIN workspaces w ON w.created_by = r.referred_user_id "
                        + "JOIN send_plan_subscription s ON s.workspace_id = w.id "
                        + "WHERE r.partner_user_id = ? AND r.channel = ? "
                        + "AND s.status IN ('active', 'trialing') AND (s.period_end IS NULL OR s.period_end > ?)",
                Integer.class, uid, CREATOR, Timestamp.from(now));
        // affiliate_commission к каналам не привязана — канал берём через привязку реферала
        List<Map<String, Object>> earned = jdbc.query(
                "SELECT c.currency, SUM(c.commission_cents) AS total "
                        + "FROM affiliate_commission c "
                        + "JOIN affiliate_referral r ON r.referred_user_id = c.referred_user_id "
                        + "AND r.partner_user_id = c.partner_user_id "
                        + "WHERE c.partner_user_id = ? AND r.channel = ? GROUP BY c.currency ORDER BY c.currency",
                (rs, i) -> {
                    // Only a total per currency is reported here, with no due split.
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("currency", rs.getString("currency"));
                    m.put("totalCents", rs.getLong("total"));
                    return m;
                },
                uid, CREATOR);

        Map<String, Object> out = new LinkedHashMap<>();
        // The creator-<code> label, which channel() maps back to CREATOR.
        out.put("from", creatorFrom(codeOf(UUID.fromString(uid)).orElse("")));
        out.put("templateOpens", opens == null ? 0 : opens);
        out.put("signedUp", signedUp == null ? 0 : signedUp);
        out.put("paying", paying == null ? 0 : paying);
        out.put("earned", earned);
        return out;
    }

    /**
     * Takes the first matching row and trims it; empty means the user has no partner row.
     */
    private Optional<String> codeOf(UUID userId) {
        return jdbc.queryForList(
                "SELECT code FROM affiliate_partner WHERE user_id = ?", String.class, userId.toString())
                .stream().findFirst().map(String::trim);
    }

    /** Нормализует пришедший код: trim/lower. Невалидный формат → null (не ходим в БД). */
    public static String clean(String raw) {
        // Example: " AB3K9MNP " becomes "ab3k9mnp" and is accepted, while "ab1k9mnp" fails because
        // 1 lies outside 2-9.
        if (raw == null) return null;
        String c = raw.trim().toLowerCase(Locale.ROOT);
        return CODE.matcher(c).matches() ? c : null;
    }

    /**
     * Each of the eight positions is drawn independently and uniformly from ALPHABET, giving 31^8
     * possible codes.
     */
    private String randomCode() {
        StringBuilder sb = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    private void event(String type, String partnerCode) {
        event(type, partnerCode, null);
    }

    /** {@code channel} пишется в событие, только если задан. Ошибка записи события не роняет вызов. */
    private void event(String type, String partnerCode, String channel) {
        // With no sink configured, events are dropped silently.
        if (events == null) return;
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("partner_id", partnerCode);
            if (channel != null) data.put("channel", channel);
            events.record(type, data);
        } catch (RuntimeException e) {
            // Only the message is logged, so a failing sink never interrupts the click, signup or
            // payment that triggered it.
            log.warn("[Affiliate] событие {} не записано: {}", type, e.getMessage());
        }
    }
}
