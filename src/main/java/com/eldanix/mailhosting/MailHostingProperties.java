/*
 * Binds the `layers.mail-hosting` settings into one Spring component and fills in defaults that
 * depend on the domain. Host names, the start link and the public base URL are built from `domain`
 * when left blank. Setters trim the domain and the Mailu fields, lowercase the domain, and copy
 * incoming lists, turning null into an empty list. `isActive` decides whether the feature runs.
 * `reservedSet` and `reservedPrefixSet` merge the default and extra lists into ordered,
 * duplicate-free, lowercased sets; the prefix set also runs each entry through `NickRules.squash`
 * and adds the first label of the domain.
 */
package com.eldanix.mailhosting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Настройки почтового хостинга: собственный домен, учётки {nick}@domain в Mailu ({@link MailuClient}).
 * Включается {@link #enabled}; работает только при {@link #isActive()}. Reserved-листы
 * дополняются списками {@code reserved-extra}/{@code reserved-prefixes-extra}.
 */
@Component
@ConfigurationProperties(prefix = "layers.mail-hosting")
public class MailHostingProperties {

    /** Глобальный рубильник, по умолчанию выключен. */
    private boolean enabled = false;

    /** Публичный почтовый домен. */
    private String domain = "";

    /** Адрес Mailu API. Пусто = Mailu не подключён. */
    private String mailuApiUrl = "";

    /** Путь к файлу с токеном Mailu API. Пусто = Mailu не настроен. */
    private String mailuApiTokenFile = "";

    /** Хост IMAP; пусто → mail.{domain}. */
    private String imapHost = "";

    /**
     * Default IMAP port is 993. The getter returns whatever value is bound, with no range check.
     */
    private int  imapPort = 993;

    /** Хост SMTP; пусто → mail.{domain}. */
    private String smtpHost = "";

    /**
     * Default SMTP port is 587, returned as bound.
     */
    private int smtpPort = 587;

    /** Квота mailbox'а, байт (~1 ГБ). Передаётся при создании пользователя в Mailu. */
    private long quotaBytes = 1_000_000_000L;

    /** Стартовая ссылка; пусто → https://tech.{domain}/nachalo.html. */
    private String startUrl = "";

    /** Лимит регистраций с одного IP — в час. */
    private int registrationsPerHour = 3;

    /** Лимит регистраций с одного IP — в сутки. */
    private int registrationsPerDay = 10;

    /** Верхняя граница числа в капче. */
    private int captchaMaxNumber = 100_000;

    /** Срок жизни капчи, секунд. */
    private long captchaTtlSeconds = 600;

    /** Публичный базовый URL. Пусто = https://{domain}. */
    private String publicBaseUrl = "";

    public String getPublicBaseUrl() {
        String base;
        // Null and blank both count as unset, so an empty property falls back to the domain.
        if (publicBaseUrl != null && !publicBaseUrl.isBlank()) {
            base = publicBaseUrl.trim();
        } else {
            base = "https://" + domain;
        }
        // Убираем хвостовые '/'.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * Stored raw; trimming and the fallback are applied in the getter.
     */
    public void setPublicBaseUrl(String publicBaseUrl) {
        this.publicBaseUrl = publicBaseUrl;
    }

    /**
     * Defaults to true, so bounce watching stays on unless it is configured off.
     */
    private boolean bounceWatchEnabled = true;

    public boolean isBounceWatchEnabled() {
        return bounceWatchEnabled;
    }

    public void setBounceWatchEnabled(boolean bounceWatchEnabled) {
        this.bounceWatchEnabled = bounceWatchEnabled;
    }

    /** Сколько часов ящик считается свежим. */
    private int newMailboxHours = 24;

    /** Лимит получателей для свежего ящика — в час. */
    private int newMailboxRecipientsPerHour = 10;

    /** Лимит получателей для свежего ящика — в сутки. */
    private int newMailboxRecipientsPerDay = 30;

    /** Запрещённые системные и служебные ники. */
    private List<String> reserved = new ArrayList<>(List.of(
            "admin", "administrator", "postmaster", "hostmaster", "webmaster", "abuse",
            "hello", "support", "noreply", "no-reply", "info", "security", "root", "mail",
            "system", "bazapp", "plantype", "mailer-daemon", "daemon", "nobody", "help",
            "billing", "sales", "office", "contact", "team", "staff", "moderator", "owner",
            "www", "ftp", "smtp", "imap", "pop", "api", "dev", "test", "null", "service",
            "notifications", "notification", "news", "newsletter", "robot", "bot", "official",
            "layers", "a4", "f1", "p2", "dmarc", "spam", "ssl", "tls", "dns"));

    /**
     * Запрещённые префиксы; сравниваются после {@link NickRules#squash}.
     * Первая часть домена добавляется к ним всегда.
     */
    private List<String> reservedPrefixes = new ArrayList<>(List.of(
            "admin", "postmaster", "hostmaster", "webmaster", "abuse",
            "support", "noreply", "security", "root", "system",
            "bazapp", "plantype", "moderator", "official",
            "mailerdaemon", "billing", "helpdesk", "service"));

    /** Дополнительные запрещённые ники сверх списка по умолчанию. */
    private List<String> reservedExtra = new ArrayList<>();

    /** Дополнительные запрещённые префиксы сверх списка по умолчанию. */
    private List<String> reservedPrefixesExtra = new ArrayList<>();

    /**
     * Returns the live list, so changes made through it show up in the next `reservedSet` call.
     */
    public List<String> getReservedExtra() {
        return reservedExtra;
    }

    public void setReservedExtra(List<String> reservedExtra) {
        // Copies into a new mutable list, independent of the argument. Null becomes an empty list
        // so `reservedSet` never iterates null.
        this.reservedExtra = (reservedExtra == null) ? new ArrayList<>() : new ArrayList<>(reservedExtra);
    }

    public List<String> getReservedPrefixesExtra() {
        return reservedPrefixesExtra;
    }

    public void setReservedPrefixesExtra(List<String> reservedPrefixesExtra) {
        // Same copy and null rule as `setReservedExtra`; these entries add to the default prefixes
        // rather than replace them.
        this.reservedPrefixesExtra = (reservedPrefixesExtra == null) ? new ArrayList<>() : new ArrayList<>(reservedPrefixesExtra);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        // Trimmed and lowercased with `Locale.ROOT`, so " Example.ORG " is stored as
        // "example.org". Null becomes "", which keeps `isActive` and `reservedPrefixSet` from
        // calling methods on null.
        this.domain = (domain == null) ? "" : domain.trim().toLowerCase(java.util.Locale.ROOT);
    }

    public String getMailuApiUrl() {
        return mailuApiUrl;
    }

    public void setMailuApiUrl(String mailuApiUrl) {
        // Trimmed, and null becomes "", so the blank checks in `isActive` and `MailuClient.send`
        // see a real string.
        this.mailuApiUrl = (mailuApiUrl == null) ? "" : mailuApiUrl.trim();
    }

    public String getMailuApiTokenFile() {
        return mailuApiTokenFile;
    }

    public void setMailuApiTokenFile(String mailuApiTokenFile) {
        // Trimmed, and null becomes "". `MailuClient` treats blank as not configured.
        this.mailuApiTokenFile = (mailuApiTokenFile == null) ? "" : mailuApiTokenFile.trim();
    }

    public String getImapHost() {
        // Null or blank falls back to "mail." + domain, e.g. "mail.example.org". A configured host
        // is returned untrimmed.
        return (imapHost == null || imapHost.isBlank()) ? "mail." + domain : imapHost;
    }

    public void setImapHost(String imapHost) {
        this.imapHost = imapHost;
    }

    public int getImapPort() {
        return imapPort;
    }

    public void setImapPort(int imapPort) {
        this.imapPort = imapPort;
    }

    public String getSmtpHost() {
        // Same fallback as IMAP: blank gives "mail." + domain.
        return (smtpHost == null || smtpHost.isBlank()) ? "mail." + domain : smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public long getQuotaBytes() {
        return quotaBytes;
    }

    public void setQuotaBytes(long quotaBytes) {
        this.quotaBytes = quotaBytes;
    }

    public String getStartUrl() {
        return (startUrl == null || startUrl.isBlank()) ? "https://tech." + domain + "/nachalo.html" : startUrl;
    }

    public void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    public int getRegistrationsPerHour() {
        return registrationsPerHour;
    }

    public void setRegistrationsPerHour(int registrationsPerHour) {
        this.registrationsPerHour = registrationsPerHour;
    }

    public int getRegistrationsPerDay() {
        return registrationsPerDay;
    }

    public void setRegistrationsPerDay(int registrationsPerDay) {
        this.registrationsPerDay = registrationsPerDay;
    }

    public int getCaptchaMaxNumber() {
        return captchaMaxNumber;
    }

    public void setCaptchaMaxNumber(int captchaMaxNumber) {
        this.captchaMaxNumber = captchaMaxNumber;
    }

    public long getCaptchaTtlSeconds() {
        return captchaTtlSeconds;
    }

    public void setCaptchaTtlSeconds(long captchaTtlSeconds) {
        this.captchaTtlSeconds = captchaTtlSeconds;
    }

    public int getNewMailboxHours() {
        return newMailboxHours;
    }

    public void setNewMailboxHours(int newMailboxHours) {
        this.newMailboxHours = newMailboxHours;
    }

    public int getNewMailboxRecipientsPerHour() {
        return newMailboxRecipientsPerHour;
    }

    public void setNewMailboxRecipientsPerHour(int newMailboxRecipientsPerHour) {
        this.newMailboxRecipientsPerHour = newMailboxRecipientsPerHour;
    }

    public int getNewMailboxRecipientsPerDay() {
        return newMailboxRecipientsPerDay;
    }

    public void setNewMailboxRecipientsPerDay(int newMailboxRecipientsPerDay) {
        this.newMailboxRecipientsPerDay = newMailboxRecipientsPerDay;
    }

    public List<String> getReserved() {
        return reserved;
    }

    public void setReserved(List<String> reserved) {
        // Replaces the built-in nick list entirely, whereas `reserved-extra` only adds to it. Null
        // leaves an empty list.
        this.reserved = (reserved == null) ? new ArrayList<>() : new ArrayList<>(reserved);
    }

    public List<String> getReservedPrefixes() {
        return reservedPrefixes;
    }

    public void setReservedPrefixes(List<String> reservedPrefixes) {
        // Replaces the built-in prefix list entirely; null leaves an empty list. The domain's
        // first label is still added by `reservedPrefixSet`.
        this.reservedPrefixes = (reservedPrefixes == null) ? new ArrayList<>() : new ArrayList<>(reservedPrefixes);
    }

    /** Сервис считается включённым только при enabled + заданных domain и mailu. */
    public boolean isActive() {
        // Needs all three: the switch, a domain and an API URL. The token file is not checked
        // here, so an active service can still get `NOT_CONFIGURED` from `MailuClient`.
        return enabled && !domain.isBlank() && !mailuApiUrl.isBlank();
    }

    /** Объединённый набор запрещённых локальных частей. */
    public Set<String> reservedSet() {
        // `LinkedHashSet` keeps first-seen order and drops duplicates. For example, "Admin " in
        // the extra list becomes "admin", which is already present from the defaults.
        Set<String> out = new LinkedHashSet<>();
        for (List<String> list : List.of(reserved, reservedExtra)) {
            for (String s : list) {
                // Null and blank entries are skipped, so they never become an empty reserved nick.
                if (s != null && !s.isBlank()) {
                    out.add(s.trim().toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        return out;
    }

    /** Объединённый набор запрещённых префиксов, включая первую часть домена. */
    public Set<String> reservedPrefixSet() {
        // Built fresh on each call, so changes to either list or the domain apply immediately.
        Set<String> out = new LinkedHashSet<>();
        for (List<String> list : List.of(reservedPrefixes, reservedPrefixesExtra)) {
            for (String s : list) {
                if (s != null && !s.isBlank()) {
                    // Each entry is lowercased before `squash`, so the set holds squashed forms
                    // that match nicks squashed the same way.
                    out.add(NickRules.squash(s.trim().toLowerCase(java.util.Locale.ROOT)));
                }
            }
        }
        if (!domain.isBlank()) {
            // Takes the text before the first dot, e.g. "mail.example.org" gives "mail".
            // `setDomain` has already lowercased it.
            String head = domain.split("\\.")[0];
            // The first label is blank when the domain starts with a dot: ".org" splits to "" and
            // "org", and nothing is added.
            if (!head.isBlank()) {
                out.add(NickRules.squash(head));
            }
        }
        // Removes the empty string in case any squashed entry ended up empty.
        out.remove("");
        return out;
    }
}
