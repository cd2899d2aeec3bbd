package com.eldanix.sendlink;

import com.eldanix.analytics.FirstTouch;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Send-link funnel events ({@code doc_sent}, {@code doc_opened}, {@code doc_signed},
 * {@code doc_responded}, {@code checkout_started}) written into the product-analytics telemetry
 * pipeline via {@link ProductAnalyticsService#recordTelemetryEvents}.
 *
 * A viewer's user agent is never stored; it only sets a single "looks automated" flag on the event.
 *
 * Never throws: analytics are an auxiliary observer, so every emit is fault-isolated and a failure
 * is logged as a warning with the event type only.
 */
public class SendLinkAnalytics {

    /** The analytics vocabulary of a document kind. */
    public static final Set<String> KINDS = Set.of("kp", "rfp", "nda", "sverka", "minutes", "other", "room");
    /** Kind of a transfer that opens an external room. */
    public static final String ROOM = "room";
    /** Domain-hash value reported for a free-mail provider. */
    public static final String PERSONAL = "personal";

    /**
     * Automated-visitor hints, matched case-insensitively as substrings of the user agent.
     */
    private static final Pattern AUTOMATED = Pattern.compile(
            "bot|crawler|spider|headless|playwright|puppeteer|phantom|selenium|webdriver|"
                    + "curl|wget|python-requests|httpclient|okhttp|go-http-client|java/|node-fetch|axios",
            Pattern.CASE_INSENSITIVE);

    /**
     * Known personal-webmail domains. A domain in this list is reported as {@link #PERSONAL}
     * instead of being hashed; any other domain is hashed as an organisation.
     */
    private static final Set<String> FREE_DOMAINS = Set.of(
            "gmail.com", "googlemail.com",
            "outlook.com", "live.com", "msn.com", "icloud.com", "me.com", "mac.com", "aol.com",
            "proton.me", "protonmail.com", "pm.me",
            "mail.ru", "bk.ru", "inbox.ru", "list.ru", "internet.ru", "rambler.ru", "ya.ru",
            "qq.com", "163.com", "126.com", "yeah.net", "sina.com",
            "naver.com", "hanmail.net", "daum.net",
            "web.de", "t-online.de", "freenet.de", "zoho.com", "tutanota.com", "tuta.io",
            "fastmail.com", "hey.com", "seznam.cz", "wp.pl", "o2.pl", "interia.pl", "libero.it",
            "orange.fr", "free.fr", "laposte.net", "wanadoo.fr", "uol.com.br", "bol.com.br",
            "terra.com.br", "rediffmail.com", "docomo.ne.jp", "ezweb.ne.jp", "au.com",
            "softbank.ne.jp", "i.softbank.jp", "ukr.net", "i.ua", "tut.by", "mail.com");

    /** Provider prefixes whose regional variants (hotmail.fr, yandex.kz, …) are matched by prefix
     *  rather than listed one by one in {@link #FREE_DOMAINS}. */
    private static final List<String> FREE_FAMILIES = List.of(
            "hotmail.", "outlook.", "live.", "yahoo.", "ymail.", "gmx.", "yandex.");

    private static final Logger log = LoggerFactory.getLogger(SendLinkAnalytics.class);

    private final ProductAnalyticsService analytics;  // nullable: emitting is a no-op without it
    private final byte[] salt;
    private final Clock clock;
    /**
     * Own transaction per event, so a failing telemetry write cannot mark the caller's open
     * transaction rollback-only and undo the operation that emitted the event.
     */
    private TransactionTemplate tx;
    private FirstTouch firstTouch;

    /**
     * analytics and domainSalt may be null. The transaction manager and first-touch source are
     * wired later through setters and stay null until then.
     */
    public SendLinkAnalytics(ProductAnalyticsService analytics, String domainSalt, Clock clock) {
        this.analytics = analytics;
        // A null salt is read as an empty one, so the salt bytes are never null when hashing.
        this.salt = (domainSalt == null ? "" : domainSalt).getBytes(StandardCharsets.UTF_8);
        this.clock = clock;
    }

    public void setFirstTouch(FirstTouch firstTouch) {
        this.firstTouch = firstTouch;
    }

    /**
     * Attach the sender's first-touch marker as {@code from_sender}, unless the event already
     * carries one.
     */
    public void putFromSender(Map<String, Object> data, UUID senderId) {
        // This only fills an absent key, so a from_sender set by the caller wins. A null map,
        // sender or first-touch source leaves the event untouched, and the map must be mutable.
        if (firstTouch == null || data == null || senderId == null || data.containsKey("from_sender")) return;
        try {
            firstTouch.ofUser(senderId).ifPresent(v -> data.put("from_sender", v));
        } catch (RuntimeException ignored) {
            // the mark is source-attribution enrichment; losing it must not lose the event
        }
    }

    /* package */ void putWorkspaceFirstTouch(Map<String, Object> data) {
        if (firstTouch == null || data == null) return;
        Object ws = data.get("workspace_id");
        if (ws == null) return;
        try {
            // The id may be held as a UUID or as text, and both are read through their string
            // form. Text that is not a UUID throws here and is swallowed below.
            firstTouch.ofWorkspace(UUID.fromString(String.valueOf(ws).trim())).ifPresent(v -> {
                // Both keys get the same marker, and neither replaces a value already on the
                // event.
                data.putIfAbsent("first_touch", v);
                data.putIfAbsent("from", v);
            });
        } catch (RuntimeException ignored) {
            // a missing or unparseable workspace id leaves the event without attribution
        }
    }

    /** Wired post-construction; {@code null} records events without a separate transaction. */
    public void setTransactionManager(org.springframework.transaction.PlatformTransactionManager manager) {
        // Clearing the manager makes emit record inside whatever transaction the caller has open.
        if (manager == null) {
            this.tx = null;
            return;
        }
        TransactionTemplate t = new TransactionTemplate(manager);
        // REQUIRES_NEW suspends the open transaction (if any) and opens its own.
        t.setPropagationBehavior(org.springframework.transaction.TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.tx = t;
    }

    /** Normalises a kind onto {@link #KINDS}, with {@code tender} kept as an alias of {@code rfp}. */
    public static String kind(String raw) {
        if (raw == null || raw.isBlank()) return "other";
        // Matching ignores case and surrounding spaces, so " NDA " gives "nda" and " Tender" gives
        // "rfp". Anything outside KINDS becomes "other".
        String v = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (v.equals("tender")) return "rfp";
        return KINDS.contains(v) ? v : "other";
    }

    /** True when the UA looks non-human. A {@code null} or blank UA is also flagged. */
    public static boolean automated(String ua) {
        // find() matches anywhere in the string, so a UA that merely contains "bot" or "Java/" is
        // flagged.
        return ua == null || ua.isBlank() || AUTOMATED.matcher(ua).find();
    }

    /** {@link #FREE_DOMAINS} plus the provider families in {@link #FREE_FAMILIES}. */
    static boolean freeDomain(String domain) {
        // This expects a trimmed, lowercase domain, as domainHash passes it. The exact set does
        // not cover subdomains of its entries.
        if (FREE_DOMAINS.contains(domain)) return true;
        // Any domain starting with a family prefix counts, e.g. yahoo.co.jp and gmx.net. So does
        // any other domain that begins with "live." or "outlook.".
        for (String family : FREE_FAMILIES) if (domain.startsWith(family)) return true;
        return false;
    }

    /** One {@code doc_sent} event for the whole send, carrying the distinct recipient domain hashes. */
    public void docSent(UUID ownerId, UUID batchId, String kind, String situationSlug,
                        String lang, UUID senderWorkspaceId, int recipientCount,
                        List<String> recipientEmails, String channel, String ua) {
        java.util.Set<String> domains = new java.util.LinkedHashSet<>();
        for (String e : recipientEmails) {
            String h = domainHash(e);
            if (h != null) domains.add(h);
        }
        Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("doc_id", batchId.toString());
        data.put("kind", kind(kind));
        data.put("situation_slug", situationSlug);
        data.put("lang", lang);
        data.put("sender_workspace_id",
                senderWorkspaceId == null ? null : senderWorkspaceId.toString());
        data.put("recipients", recipientCount);
        // The set is copied so the payload holds a plain ordered list.
        data.put("domains", new ArrayList<>(domains));
        data.put("channel", channel);
        emit(ownerId, "doc_sent", data, automated(ua));
    }

    public void docOpened(UUID ownerId, UUID batchId, String kind,
                          String recipientEmail, boolean first, long seconds,
                          int pages, String ua) {
        Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("doc_id", batchId.toString());
        data.put("kind", kind(kind));
        data.put("domain_hash", domainHash(recipientEmail));
        data.put("first", first);
        data.put("seconds", seconds);
        data.put("pages", pages);
        // from_sender is added here, before emit, because emit attaches it only for doc_signed and
        // doc_responded.
        putFromSender(data, ownerId);
        emit(ownerId, "doc_opened", data, automated(ua));
    }

    /**
     * The cohort key of a recipient's mailbox: lowercase hex {@code SHA-256(salt ‖ domain)}, or
     * {@link #PERSONAL} for a free-mail provider, or {@code null} when the address has no domain.
     * It identifies an organisation without identifying the person.
     */
    public String domainHash(String email) {
        if (email == null) return null;
        int at = email.lastIndexOf('@');
        if (at < 0 || at == email.length() - 1) return null;
        // The domain is lowercased so addresses differing only in case land in one cohort. An
        // all-space domain trims to empty and is rejected below.
        String domain = email.substring(at + 1).trim().toLowerCase(java.util.Locale.ROOT);
        if (domain.isEmpty()) return null;
        if (freeDomain(domain)) return PERSONAL;
        // Salted so the domain cannot be recovered by hashing a list of known domains.
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(salt);
            d.update(domain.getBytes(StandardCharsets.UTF_8));
            // The result is always 64 lowercase hex characters.
            return HexFormat.of().formatHex(d.digest());
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandated on every JVM
            throw new IllegalStateException(e);
        }
    }

    public void emit(UUID userId, String type, Map<String, Object> data, boolean automated) {
        if (analytics == null) return;
        try {
            // emit works on a copy, so the caller's map is never changed here and may be
            // unmodifiable.
            Map<String, Object> d = new java.util.LinkedHashMap<>(data);
            if ("doc_signed".equals(type) || "doc_responded".equals(type)) putFromSender(d, userId);
            if ("checkout_started".equals(type)) putWorkspaceFirstTouch(d);
            // This is written last, so it overrides any "automated" key passed in data. It is
            // stored as the text "1" or "0".
            d.put("automated", automated ? "1" : "0");
            // Server time: these events are stamped by the server, not claimed by a client.
            long now = clock.millis();
            TelemetryEventDTO e = new TelemetryEventDTO();
            e.setType(type);
            // Event time and receive time are the same server instant.
            e.setTsMs(now);
            e.setReceivedAtMs(now);
            e.setServer(true);
            e.setData(d);
            // Without a template the write joins the caller's transaction, if one is open.
            if (tx == null) {
                analytics.recordTelemetryEvents(userId, null, null, List.of(e));
            } else {
                tx.executeWithoutResult(s ->
                        analytics.recordTelemetryEvents(userId, null, null, List.of(e)));
            }
        } catch (RuntimeException ex) {
            // Type only — never the data, which carries doc and recipient ids.
            log.warn("analytics event {} not recorded: {}", type, ex.toString());
        }
    }
}
