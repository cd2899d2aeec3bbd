/*
 * Sends follow-up reminders for tracked document links, to the recipient and as a copy to the
 * sender. configure stores a batch's reminder settings and an encrypted copy of each link's code.
 * tick reclaims stale claims and lists due rows. For each due row it decides the reason, checks
 * the plan policy and claims the row, then delivers, marks it done and writes a reminder_sent
 * event. remindAgain runs the same claim, send and done steps when the sender presses the button
 * in their letter; its counter check stops a second press from sending twice. Letter texts exist
 * in Russian, Spanish and English, and any other language gets English.
 */
package com.eldanix.sendlink;

import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.reminders.ReminderTexts;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * Напоминания по ссылкам /send-link/: адресату — «не открыл» или «не ответил»,
 * отправителю — копия со статусом и действиями.
 * <ul>
 *   <li>«не открыл» — ссылка не открыта заданное число дней после создания или после
 *       предыдущего напоминания;</li>
 *   <li>«не ответил» — открыл, но прошло заданное число дней после первого открытия
 *       (или после предыдущего напоминания, если оно было позже);</li>
 *   <li>дни задаёт отправитель; {@code null} — не напоминать;</li>
 *   <li>не больше {@link #MAX_REMINDERS} напоминаний на ссылку.</li>
 * </ul>
 * Адресату пишем, только если у ссылки есть его адрес, он не отписался, код ссылки
 * сохранён и почта отправителя подтверждена.
 */
public class SendLinkReminders {
    private static final Logger log = LoggerFactory.getLogger(SendLinkReminders.class);

    /** Потолок напоминаний на одну ссылку. */
    public static final int MAX_REMINDERS = 2;
    /** Наибольшее допустимое число дней. */
    public static final int MAX_DAYS = 30;
    /** Дни «не открыл» по умолчанию. */
    public static final int DEFAULT_NOT_OPENED_DAYS = 3;

    /**
     * tick compares the attempt count returned by store.release with this value; on the third
     * failed delivery the row is counted as reminded instead of retried again.
     */
    static final int MAX_ATTEMPTS = 3;
    /**
     * Upper bound on rows fetched per tick; due rows beyond it wait for a later tick.
     */
    static final int BATCH = 200;
    /**
     * At the start of each tick, claims older than now minus 15 minutes are passed to
     * reclaimStale, before candidates are listed.
     */
    static final Duration STALE_CLAIM = Duration.ofMinutes(15);

    /**
     * Reason codes written into the reminder_sent event data and matched back by the REASON
     * pattern in reasonOf.
     */
    static final String NOT_OPENED = "not_opened", NO_REPLY = "no_reply";

    /** Префикс associated data при шифровании кода ссылки для напоминаний. */
    private static final String CODE_AAD = "send-link-remind-code:";

    /**
     * A null day count turns that kind of reminder off; sender controls the copy to the sender.
     * DEFAULT means not-opened after 3 days, no no-reply reminder, and a sender copy.
     */
    public record Settings(Integer notOpenedDays, Integer noReplyDays, boolean sender) {
        public static final Settings DEFAULT = new Settings(DEFAULT_NOT_OPENED_DAYS, null, true);

        /**
         * configure encrypts link codes only when this is true, so with both kinds off every link
         * gets a null code.
         */
        public boolean any() { return notOpenedDays != null || noReplyDays != null; }
    }

    public interface Mailer {
        /** @param headers дополнительные заголовки письма. */
        void send(String to, String subject, String html, String text, Map<String, String> headers);
    }

    /**
     * confirmed decides whether the recipient is mailed at all (see ownerConfirmed); the
     * two-argument constructor sets it to true.
     */
    public record Owner(String email, String lang, boolean confirmed) {
        /** Без флага — считается подтверждённым. */
        public Owner(String email, String lang) { this(email, lang, true); }
    }

    /** Второй канал для копии отправителю. */
    public interface Telegram {
        /**
         * Checked before any chat lookup in notifySender; when false, no Telegram copy is
         * attempted.
         */
        boolean enabled();

        void send(long chatId, String text);
    }

    public interface SenderChat {
        /**
         * Returns an empty chat for every user, so no Telegram copy is sent; the constructor uses
         * it when chats is null.
         */
        SenderChat NONE = u -> Optional.empty();

        Optional<Long> chatFor(UUID userId);
    }

    /** Ссылки и настройки для письма отправителю. */
    public interface SenderLinks {
        /** Ссылка «напомнить ещё раз»; {@code sentAfter} — ожидаемое значение счётчика. */
        String remindAgainUrl(UUID linkId, int sentAfter);

        /**
         * Becomes the unsubscribe link in the sender letter through Actions.off.
         */
        String offUrl(UUID ownerId);

        /** Писать ли отправителю вообще. */
        boolean wantsLetters(UUID ownerId);

        /** Бренд писем; {@code null} — бренд по умолчанию. */
        SendLinkMail.Brand brand();
    }

    /**
     * The default returns no preview for any attachment and code; setPreviews puts this default
     * back when given null, so previews.apply never runs on a null function.
     */
    private BiFunction<UUID, String, String> previews = (a, c) -> null;
    /**
     * May stay null. Then notifySender skips the wantsLetters check, actions builds no remind or
     * off link, and brand() falls back to the default brand.
     */
    private SenderLinks senderLinks;

    public void setSenderLinks(SenderLinks senderLinks) {
        this.senderLinks = senderLinks;
    }

    public void setPreviews(BiFunction<UUID, String, String> previews) {
        this.previews = previews == null ? (a, c) -> null : previews;
    }

    private final SendLinkReminderStore store;
    private final SendLinkStore links;
    private final Mailer mailer;
    private final Function<UUID, Optional<Owner>> owners;
    private final Function<UUID, Optional<String>> fileNames;
    /**
     * Returns true for a recipient address that must not be mailed; deliver and remindAgain both
     * test it before decrypting the code.
     */
    private final Predicate<String> suppressed;
    /**
     * Maps the recipient address to the unsubscribe link placed in the recipient letter.
     */
    private final Function<String, String> unsubscribeUrl;
    private final RemindPolicy policy;
    private final SenderChat chats;
    private final Telegram telegram;
    private final SendLinkAnalytics analytics;
    /**
     * May be null; then configure stores no codes and code() returns null, so recipients are never
     * mailed (state no_link).
     */
    private final AssistantSecretCrypto crypto;
    private final Clock clock;
    private final String appBase;

    public SendLinkReminders(SendLinkReminderStore store, SendLinkStore links, Mailer mailer,
                             Function<UUID, Optional<Owner>> owners,
                             Function<UUID, Optional<String>> fileNames,
                             Predicate<String> suppressed,
                             Function<String, String> unsubscribeUrl,
                             RemindPolicy policy, SenderChat chats, Telegram telegram,
                             SendLinkAnalytics analytics, AssistantSecretCrypto crypto,
                             Clock clock, String appBase) {
        this.store = store;
        this.links = links;
        this.mailer = mailer;
        this.owners = owners;
        this.fileNames = fileNames;
        this.suppressed = suppressed;
        this.unsubscribeUrl = unsubscribeUrl;
        // A null policy becomes RemindPolicy.ALLOW, and a null chat source becomes
        // SenderChat.NONE; telegram and analytics stay nullable and are checked where used.
        this.policy = policy == null ? RemindPolicy.ALLOW : policy;
        this.chats = chats == null ? SenderChat.NONE : chats;
        this.telegram = telegram;
        this.analytics = analytics;
        this.crypto = crypto;
        this.clock = clock;
        // Trims spaces and removes every trailing slash, so " base// " becomes "base" and joins
        // like appBase + "/d/" get exactly one slash; a null base gives "", which leaves
        // root-relative paths such as "/d/k1".
        String b = appBase == null ? "" : appBase.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        this.appBase = b;
    }

    /**
     * Целое 1..30. {@code null}, {@code false} и {@code 0} — «выключено»;
     * остальное — {@code Rejected}.
     */
    public static Integer days(Object raw) {
        // Only Boolean false means off here; Boolean true falls through and "true" fails
        // Integer.parseInt, which ends in Rejected.
        if (raw == null || raw instanceof Boolean b && !b) return null;
        int v;
        try {
            // A Number is cut by intValue, so 2.9 gives 2; anything else is turned into a trimmed
            // string, so " 7 " gives 7 and "abc" gives Rejected with 400.
            v = raw instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            throw new SendLinkService.Rejected(400, "ERR_SEND_LINK_REMIND");
        }
        // Zero is treated as off before the range check; -1 or 31 is rejected.
        if (v == 0) return null;
        if (v < 1 || v > MAX_DAYS) throw new SendLinkService.Rejected(400, "ERR_SEND_LINK_REMIND");
        return v;
    }

    public static Settings settings(Object raw) {
        // Anything that is not a map, null included, yields Settings.DEFAULT.
        if (!(raw instanceof Map<?, ?> m)) return Settings.DEFAULT;
        Object sender = m.get("sender");
        // A missing notOpenedDays key means the default 3 days, while a key present with null
        // means off. For noReplyDays, a missing key and null both mean off. A null sender means
        // yes, and so do Boolean true or the string "true"; "yes" or false mean no.
        return new Settings(
                m.containsKey("notOpenedDays") ? days(m.get("notOpenedDays")) : Integer.valueOf(DEFAULT_NOT_OPENED_DAYS),
                days(m.get("noReplyDays")),
                sender == null || Boolean.TRUE.equals(sender) || "true".equals(String.valueOf(sender)));
    }

    /**
     * Настройки на всю пачку сразу. Код каждой ссылки сохраняется зашифрованным,
     * чтобы в напоминании была рабочая ссылка; при сбое шифрования код не сохраняется.
     */
    public void configure(UUID ownerId, SendLinkService.Batch batch, Settings s) {
        // A null setting object falls back to DEFAULT; the batch row is written before any link
        // code.
        Settings settings = s == null ? Settings.DEFAULT : s;
        store.configure(batch.batchId(), ownerId,
                settings.notOpenedDays(), settings.noReplyDays(), settings.sender());
        for (SendLinkService.Created c : batch.links()) {
            // A code is stored only when some reminder is on, the link has a recipient address and
            // crypto exists.
            boolean needCode = settings.any() && c.recipientEmail() != null && crypto != null;
            // шифруем, только когда есть кому напоминать; иначе в строку ложится null
            String enc = null;
            try {
                // The associated data is the prefix plus the link id; code() decrypts with the
                // same pair, so both places must build it the same way.
                if (needCode) enc = crypto.encrypt(CODE_AAD + c.id(), c.code());
            } catch (RuntimeException e) {
                // без кода напоминание адресату не уйдёт, но отправка ссылки продолжается
                log.warn("send-link reminder code not stored: {}", e.toString());
            }
            // Called for every link in the batch, with null when nothing was encrypted.
            store.setCode(c.id(), enc);
        }
    }

    // ── выбор: какое напоминание нужно сейчас ──────────────────────────────────

    private static final Pattern REASON = Pattern.compile("\"reason\":\"(" + NOT_OPENED + "|" + NO_REPLY + ")\"");

    /** Причина из данных события {@code reminder_sent}. */
    public static String reasonOf(String data) {
        // Null data yields null.
        if (data == null) return null;
        // find() searches anywhere in the text, so {"reason":"no_reply","recipient":"sent"} yields
        // "no_reply"; a space after the colon or any other reason value yields null.
        Matcher m = REASON.matcher(data);
        return m.find() ? m.group(1) : null;
    }

    /** Типы писем: отправителю и адресату. */
    static final String SENDER_LETTER = "not-opened", RECIPIENT_LETTER = "doc-reminder";

    /**
     * Returns at most one reason: not-opened needs status "sent" and no first open, no-reply needs
     * status "opened"; any other status returns empty. Example: created on day 0 with 3 days and
     * no prior reminder, the row is due from exactly day 3, because !isBefore counts equality;
     * after a reminder on day 3, the next is due on day 6; at 2 sent, nothing is due.
     */
    static Optional<String> reason(SendLinkReminderStore.Due d, Instant now) {
        if (d.remindersSent() >= MAX_REMINDERS) return Optional.empty();
        // не открыл: отсчёт от создания или от предыдущего напоминания
        if ("sent".equals(d.status()) && d.firstOpenedAt() == null
                && d.remindNotOpenedDays() != null) {
            Instant base = d.lastRemindedAt() != null ? d.lastRemindedAt() : d.createdAt();
            if (!now.isBefore(base.plus(Duration.ofDays(d.remindNotOpenedDays())))) return Optional.of(NOT_OPENED);
        }
        // открыл, но не ответил: отсчёт от первого открытия или от более позднего напоминания
        if ("opened".equals(d.status()) && d.firstOpenedAt() != null && d.remindNoReplyDays() != null) {
            Instant base = d.firstOpenedAt();
            // Example: first opened on day 5 after a not-opened reminder on day 3, so the base
            // stays day 5 and 2 no-reply days make it due on day 7; a reminder on day 8 moves the
            // next to day 10.
            if (d.lastRemindedAt() != null && d.lastRemindedAt().isAfter(base)) base = d.lastRemindedAt();
            if (!now.isBefore(base.plus(Duration.ofDays(d.remindNoReplyDays())))) return Optional.of(NO_REPLY);
        }
        return Optional.empty();
    }

    // ── tick: сборщик ──────────────────────────────────────────────────────────

    public record TickResult(int reminded, int skipped, int failed) {}

    /** Claim → отправка → done; после {@link #MAX_ATTEMPTS} неудач строка гасится. */
    public TickResult tick() {
        // now is read once for due checks, claims and the event time; done and the retry claim
        // take fresh clock readings.
        Instant now = clock.instant();
        store.reclaimStale(now.minus(STALE_CLAIM));
        int reminded = 0, skipped = 0, failed = 0;
        for (SendLinkReminderStore.Due d : store.candidates(now, MAX_REMINDERS, BATCH)) {
            Optional<String> reason = reason(d, now);
            if (reason.isEmpty()) continue;
            // Plan-blocked rows are counted as skipped without a claim, so every tick checks them
            // again.
            if (!policy.canRemind(d.ownerUserId(), d.workspaceId())) { skipped++; continue; }
            // The claim passes the counter and status read in this pass; a false result drops the
            // row from this tick with no count.
            if (!store.claim(d.id(), d.remindersSent(), d.status(), now)) continue;
            try {
                // Failures of the sender copy are caught inside deliver, so only the recipient
                // send, the event insert or analytics reach the catch below.
                deliver(d, reason.get(), now);
                store.done(d.id(), clock.instant());
                // последнее напоминание отправлено — код больше не нужен
                if (d.remindersSent() + 1 >= MAX_REMINDERS) store.setCode(d.id(), null);
                reminded++;
            } catch (RuntimeException e) {
                failed++;
                log.warn("send-link reminder failed id={} err={}", d.id(), e.toString());
                // Earlier failures leave the row for a later tick; on the last one, the claim is
                // repeated with the counter and status read earlier before done, the same order as
                // the success path.
                if (store.release(d.id()) >= MAX_ATTEMPTS) {
                    // попытки исчерпаны: засчитываем напоминание, чтобы строка не крутилась вечно
                    store.claim(d.id(), d.remindersSent(), d.status(), clock.instant());
                    store.done(d.id(), clock.instant());
                }
            }
        }
        return new TickResult(reminded, skipped, failed);
    }

    /**
     * The recipient state is chosen in a fixed order: no_email, suppressed, no_link, unconfirmed,
     * then sent. The code is decrypted only when an address exists and is not suppressed.
     */
    private void deliver(SendLinkReminderStore.Due d, String reason, Instant now) {
        String fileName = fileNames.apply(d.attachmentId()).orElse("");
        String lang = SendLinkService.lang(d.lang());
        boolean toRecipient = false;

        // что стало с письмом адресату — для письма отправителю и журнала
        String recipientState;
        if (d.recipientEmail() == null) recipientState = "no_email";
        else if (suppressed.test(d.recipientEmail())) recipientState = "suppressed";
        else {
            String code = code(d.id());
            if (code == null) recipientState = "no_link";
            else if (!ownerConfirmed(d)) {
                recipientState = "unconfirmed";
            } else {
                // An exception here leaves deliver before the sender copy, the event and
                // analytics, and tick counts the row as failed.
                sendRecipient(d, reason, lang, fileName, code);
                recipientState = "sent"; toRecipient = true;
            }
        }

        boolean toSender = false;
        // remindSender is the sender flag saved by configure.
        if (d.remindSender()) {
            try {
                toSender = notifySender(d, reason, fileName, recipientState);
            } catch (RuntimeException e) {
                // сбой письма отправителю не отменяет напоминание
                log.warn("send-link reminder sender notice failed id={} err={}", d.id(), e.toString());
            }
        }
        if (!toRecipient && !toSender) {
            log.debug("send-link reminder had no audience id={}", d.id());
        }

        // Example data: {"reason":"not_opened","recipient":"suppressed","sender":true}; reason and
        // state are all fixed literals from this class, and reasonOf reads the reason back.
        String data = "{\"reason\":\"" + reason + "\",\"recipient\":\"" + recipientState
                + "\",\"sender\":" + toSender + "}";
        links.insertEvent(d.id(), "reminder_sent", now, 0, null, null, null, data);
        // The doc_reminded event goes out only when the recipient was actually mailed, keyed by
        // the batch id.
        if (toRecipient && analytics != null) {
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("doc_id", d.batchId().toString());
            ev.put("kind", SendLinkAnalytics.kind(d.kind()));
            ev.put("reason", reason);
            analytics.emit(d.ownerUserId(), "doc_reminded", ev, false);
        }
    }

    /** Подтверждена ли почта отправителя; нет владельца — нет. */
    private boolean ownerConfirmed(SendLinkReminderStore.Due d) {
        return owners.apply(d.ownerUserId()).map(Owner::confirmed).orElse(false);
    }

    /**
     * A missing senderLinks or a null brand both give Brand.DEFAULT, and appBase is applied either
     * way.
     */
    private SendLinkMail.Brand brand() {
        SendLinkMail.Brand b = senderLinks == null ? null : senderLinks.brand();
        return (b == null ? SendLinkMail.Brand.DEFAULT : b).withApp(appBase);
    }

    private void sendRecipient(SendLinkReminderStore.Due d, String reason, String lang,
                               String fileName, String code) {
        // The document link is appBase + "/d/" + code, so base "base" and code "k1" give
        // "base/d/k1".
        String unsubscribe = unsubscribeUrl.apply(d.recipientEmail());
        Optional<Owner> owner = owners.apply(d.ownerUserId());
        // The sender's own address is normalized; with no owner, the address is null and
        // confirmation false.
        ReminderTexts.Sender from = new ReminderTexts.Sender(d.senderName(),
                owner.map(Owner::email).map(SendLinkService::normalizeEmail).orElse(null),
                owner.map(Owner::confirmed).orElse(false));
        // Default previews return null, which is handed on to the builder's preview step.
        String preview = previews.apply(d.attachmentId(), code);
        Letter l = recipientLetter(lang, reason, d, fileName,
                appBase + "/d/" + code, unsubscribe, from, preview, brand(), code);
        mailer.send(d.recipientEmail(), l.subject(), l.html(), l.text(), l.headers());
    }

    // ── напоминание отправителем вручную ───────────────────────────────────────

    /** Исход нажатия «напомнить ещё раз». */
    public enum Again { SENT, USED, LIMIT, CLOSED, NO_RECIPIENT, PLAN, FAILED, UNCONFIRMED }

    /**
     * Напоминание адресату по кнопке из письма отправителю. {@code sentAfter} должен
     * совпасть со счётчиком, иначе нажатие уже использовано.
     */
    public Again remindAgain(UUID linkId, int sentAfter) {
        // Checks run in a set order. Example: after the first automatic reminder, the button
        // carries sentAfter 1 and the counter is 1, so the press sends and the counter becomes 2.
        // A second press then gets LIMIT, because the limit is tested before the counter match.
        Instant now = clock.instant();
        Optional<SendLinkReminderStore.Due> found = store.live(linkId, now);
        if (found.isEmpty()) return Again.CLOSED;
        SendLinkReminderStore.Due d = found.get();
        if (d.remindersSent() >= MAX_REMINDERS) return Again.LIMIT;
        if (d.remindersSent() != sentAfter) return Again.USED;

        // Reason follows status only, without the day checks that reason() applies.
        String reason = "sent".equals(d.status()) ? NOT_OPENED : "opened".equals(d.status()) ? NO_REPLY : null;
        if (reason == null) return Again.CLOSED;
        if (!policy.canRemind(d.ownerUserId(), d.workspaceId())) return Again.PLAN;

        if (d.recipientEmail() == null || suppressed.test(d.recipientEmail())) return Again.NO_RECIPIENT;
        String code = code(d.id());
        if (code == null) return Again.NO_RECIPIENT;

        if (!ownerConfirmed(d)) return Again.UNCONFIRMED;

        // A false claim, for example because a tick claimed the row first, is reported as USED.
        if (!store.claim(d.id(), d.remindersSent(), d.status(), now)) return Again.USED;
        try {
            String fileName = fileNames.apply(d.attachmentId()).orElse("");
            sendRecipient(d, reason, SendLinkService.lang(d.lang()), fileName, code);
        } catch (RuntimeException e) {
            log.warn("send-link remind again failed id={} err={}", d.id(), e.toString());
            // The release count is not compared with MAX_ATTEMPTS here, unlike tick; the row stays
            // open for later tries.
            store.release(d.id());
            return Again.FAILED;
        }
        // done and code clearing follow the tick's order; no sender copy is sent, hence
        // "sender":false and "by":"sender" in the event.
        store.done(d.id(), clock.instant());
        // последнее напоминание отправлено — код больше не нужен
        if (d.remindersSent() + 1 >= MAX_REMINDERS) store.setCode(d.id(), null);

        String data = "{\"reason\":\"" + reason + "\",\"recipient\":\"sent\",\"sender\":false,\"by\":\"sender\"}";
        links.insertEvent(d.id(), "reminder_sent", now, 0, null, null, null, data);
        if (analytics != null) {
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("doc_id", d.batchId().toString());
            ev.put("kind", SendLinkAnalytics.kind(d.kind()));
            ev.put("reason", reason);
            analytics.emit(d.ownerUserId(), "doc_reminded", ev, false);
        }
        return Again.SENT;
    }

    private boolean notifySender(SendLinkReminderStore.Due d, String reason, String fileName,
                                 String recipientState) {
        // Returns false without sending when the owner is missing, has a blank address, or
        // senderLinks says they want no letters.
        Optional<Owner> owner = owners.apply(d.ownerUserId());
        if (owner.isEmpty() || owner.get().email() == null || owner.get().email().isBlank()) return false;
        if (senderLinks != null && !senderLinks.wantsLetters(d.ownerUserId())) return false;
        // The owner's language is preferred, and the link's language is used when it is blank.
        boolean haveLang = owner.get().lang() != null && !owner.get().lang().isBlank();
        String lang = SendLinkService.lang(haveLang ? owner.get().lang() : d.lang());
        Actions actions = actions(d, recipientState);
        Letter l = senderLetter(lang, reason, d, fileName, recipientState, actions);
        mailer.send(owner.get().email(), l.subject(), l.html(), l.text(), l.headers());
        // The Telegram copy is attempted only after the email is handed to the mailer; its text is
        // the letter subject, a newline, and the heading plus status line built by senderLetter.
        if (telegram != null && telegram.enabled()) {
            chats.chatFor(d.ownerUserId()).ifPresent(chat -> {
                try { telegram.send(chat, l.subject() + "\n" + l.status()); }
                catch (RuntimeException e) {
                    // письмо уже ушло, сбой телеграма его не отменяет
                    log.warn("send-link reminder telegram failed: {}", e.toString());
                }
            });
        }
        // True means the email went to the mailer; the Telegram result does not change it.
        return true;
    }

    /**
     * A null stored value, missing crypto or a failed decrypt all yield null, which callers treat
     * as no_link or NO_RECIPIENT.
     */
    private String code(UUID linkId) {
        String enc = store.code(linkId);
        if (enc == null || crypto == null) return null;
        // не расшифровался — считаем, что кода нет
        try { return crypto.decrypt(CODE_AAD + linkId, enc); } catch (RuntimeException e) { return null; }
    }

    /** Ссылки для письма отправителю. */
    record Actions(String analytics, String remind, String call, String off, SendLinkMail.Brand brand) {}

    /**
     * Without senderLinks there is no remind-again link and no off link, and the brand is the
     * default.
     */
    private Actions actions(SendLinkReminderStore.Due d, String recipientState) {
        if (senderLinks == null) {
            return new Actions(analyticsUrl(appBase, d.workspaceId(), d.attachmentId()),
                    null, callUrl(appBase, d.workspaceId()), null, SendLinkMail.Brand.DEFAULT.withApp(appBase));
        }
        // sentAfter is the counter once this reminder is done. Example: at counter 0 it is 1,
        // which is below 2, so the button is built; at counter 1 it is 2, so no button.
        // remindAgain later compares it with the stored counter.
        int sentAfter = d.remindersSent() + 1;
        // «напомнить ещё раз» — только если адресату ушло и потолок не достигнут
        String remind = "sent".equals(recipientState) && sentAfter < MAX_REMINDERS
                ? senderLinks.remindAgainUrl(d.id(), sentAfter) : null;
        return new Actions(analyticsUrl(appBase, d.workspaceId(), d.attachmentId()), remind,
                callUrl(appBase, d.workspaceId()), senderLinks.offUrl(d.ownerUserId()),
                (senderLinks.brand() == null ? SendLinkMail.Brand.DEFAULT : senderLinks.brand()).withApp(appBase));
    }

    /** Аналитика вложения в облаке воркспейса; без воркспейса или вложения — корень. */
    public static String analyticsUrl(String appBase, UUID workspaceId, UUID attachmentId) {
        // Workspace w and attachment a give appBase + "/w/cloud/?views=a"; if either is null, the
        // result is appBase + "/".
        return workspaceId == null || attachmentId == null ? appBase + "/"
                : appBase + "/" + workspaceId + "/cloud/?views=" + attachmentId;
    }

    /** «Позвонить» — переговорка воркспейса; {@code null} без воркспейса. */
    static String callUrl(String appBase, UUID workspaceId) {
        // Workspace w gives appBase + "/w/connect/instant-meet".
        return workspaceId == null ? null : appBase + "/" + workspaceId + "/connect/instant-meet";
    }

    // ── письма ──────────────────────────────────────────────────────────────────

    record Letter(String subject, String html, String text, String status, Map<String, String> headers) {
        /**
         * Four-argument form with no extra headers.
         */
        Letter(String subject, String html, String text, String status) {
            this(subject, html, text, status, Map.of());
        }
    }

    /** Тема письма адресату: с именем отправителя и без него. */
    static ReminderTexts.Subject recipientSubject(String lang, boolean noReply) {
        // The first text carries a {name} placeholder and the second has none; any language other
        // than ru or es gets English.
        return switch (lang) {
            case "ru" -> noReply
                    ? new ReminderTexts.Subject("{name} ждёт вашего ответа", "Отправитель ждёт вашего ответа")
                    : new ReminderTexts.Subject("{name} напоминает о документе", "Напоминание о документе");
            case "es" -> noReply
                    ? new ReminderTexts.Subject("{name} espera su respuesta", "El remitente espera su respuesta")
                    : new ReminderTexts.Subject("{name} le recuerda un documento", "Recordatorio de un documento");
            default -> noReply
                    ? new ReminderTexts.Subject("{name} is waiting for your reply", "The sender is waiting for your reply")
                    : new ReminderTexts.Subject("{name} reminds you about a document", "Reminder about a document");
        };
    }

    /**
     * Entries t[1] to t[6] feed the builder in order: greeting, main sentence, button label,
     * tracking note, why-you-got-this, unsubscribe label. An empty sender name switches to neutral
     * wording.
     */
    static Letter recipientLetter(String lang, String reason, SendLinkReminderStore.Due d,
                                  String fileName, String url, String unsubscribe,
                                  ReminderTexts.Sender from, String preview,
                                  SendLinkMail.Brand brand, String code) {
        String who = d.senderName() == null ? "" : d.senderName();
        String b = brand.name();
        boolean noReply = NO_REPLY.equals(reason);

        String[] t = switch (lang) {
            case "ru" -> new String[]{
                    "",
                    "Здравствуйте!",
                    noReply
                            ? (who.isEmpty() ? "Отправитель" : who) + " ждёт вашего ответа по документу «" + fileName + "»."
                            : (who.isEmpty() ? "Вам " : who) + (who.isEmpty() ? "отправили" : " отправил(а) вам")
                            + " документ «" + fileName + "». Напоминаем о нём.",
                    "Открыть документ",
                    "Отправитель увидит, что вы открыли документ, и сколько времени смотрели.",
                    "Вы получили это письмо, потому что " + (who.isEmpty() ? "отправитель" : who)
                            + " отправил(а) вам документ через " + b
                            + " и попросил(а) напомнить. Ответ на письмо уйдёт отправителю.",
                    "Больше не получать писем о документах"};
            case "es" -> new String[]{
                    "",
                    "Hola:",
                    noReply
                            ? (who.isEmpty() ? "El remitente" : who) + " espera su respuesta sobre el documento «" + fileName + "»."
                            : (who.isEmpty() ? "Le han enviado" : who + " le ha enviado")
                            + " el documento «" + fileName + "». Se lo recordamos.",
                    "Abrir el documento",
                    "El remitente verá que abrió el documento y cuánto tiempo lo miró.",
                    "Recibe este correo porque " + (who.isEmpty() ? "el remitente" : who)
                            + " le envió un documento a través de " + b
                            + " y pidió recordárselo. Si responde, la respuesta le llegará al remitente.",
                    "No recibir más correos sobre documentos"};
            // Example, English not-opened: with who "S" the line is "S sent you the document
            // “f.pdf”. This is a reminder."; with no name it is "A document was sent to you:
            // “f.pdf”. This is a reminder."
            default -> new String[]{
                    "",
                    "Hello,",
                    noReply
                            ? (who.isEmpty() ? "The sender" : who) + " is waiting for your reply on “" + fileName + "”."
                            : (who.isEmpty() ? "A document was sent to you" : who + " sent you")
                            + (who.isEmpty() ? ": “" : " the document “") + fileName + "”. This is a reminder.",
                    "Open the document",
                    "The sender will see that you opened the document and how long you viewed it.",
                    "You get this email because " + (who.isEmpty() ? "the sender" : who)
                            + " sent you a document via " + b + " and asked us to remind you. "
                            + "Replying to this email reaches the sender.",
                    "Stop emails about documents"};
        };

        ReminderTexts.Letter l = ReminderTexts.MailBuilder.loop(lang, RECIPIENT_LETTER, brand).person(from)
                .subject(recipientSubject(lang, noReply))
                .p(t[1]).p(t[2])
                .preview(preview, url, fileName)
                .button(t[3], url)
                .small(t[4])
                .why(t[5])
                .unsubscribe(unsubscribe, t[6])
                // приглашение зарегистрироваться ведёт через ту же ссылку на документ
                .signup(code == null ? null : "/d/" + code)
                .letter();
        // письмо автоматическое: автоответчики на него не отвечают
        Map<String, String> headers = new LinkedHashMap<>(l.headers());
        // The builder's headers are copied into a new map before this header is added.
        headers.put("Auto-Submitted", "auto-generated");
        // The main sentence, t[2], is kept as the letter's status text.
        return new Letter(l.subject(), l.html(), l.text(), t[2], headers);
    }

    static Letter senderLetter(String lang, String reason, SendLinkReminderStore.Due d,
                               String fileName, String recipientState, Actions a) {
        // The recipient's name is preferred, then their address, then a dash.
        String who = d.recipientName() != null ? d.recipientName()
                : d.recipientEmail() != null ? d.recipientEmail() : "—";
        boolean noReply = NO_REPLY.equals(reason);
        // сколько дней прошло с отправки при «не открыл»: дни × номер напоминания
        long days = d.remindNotOpenedDays() == null ? 0
                : (long) d.remindNotOpenedDays() * (d.remindersSent() + 1);

        String subject = switch (lang) {
            case "ru" -> noReply
                    ? "«" + fileName + "»: " + who + " открыл(а), но не ответил(а)"
                    : "«" + fileName + "»: " + who + " не открыл(а) за " + days + " дн.";
            case "es" -> noReply
                    ? "«" + fileName + "»: " + who + " lo abrió, pero no ha respondido"
                    : "«" + fileName + "»: " + who + " no lo ha abierto en " + days + " días";
            default -> noReply
                    ? "“" + fileName + "”: " + who + " opened it but hasn't replied"
                    : "“" + fileName + "”: " + who + " hasn't opened it in " + days + " days";
        };
        // Any state without its own case, no_link included, gets the generic "remind them
        // yourself" text.
        String status = switch (recipientState) {
            case "sent" -> switch (lang) {
                case "ru" -> "Мы напомнили получателю от вашего имени.";
                case "es" -> "Le enviamos un recordatorio en su nombre.";
                default -> "We reminded the recipient on your behalf.";
            };
            case "suppressed" -> switch (lang) {
                case "ru" -> "Получатель отказался от писем о документах — напомните сами, если нужно.";
                case "es" -> "El destinatario no quiere recibir correos sobre documentos; recuérdeselo usted si hace falta.";
                default -> "The recipient opted out of document emails — remind them yourself if needed.";
            };
            case "no_email" -> switch (lang) {
                case "ru" -> "У ссылки нет почты получателя — напомните сами, если нужно.";
                case "es" -> "El enlace no tiene correo del destinatario; recuérdeselo usted si hace falta.";
                default -> "The link has no recipient email — remind them yourself if needed.";
            };
            case "unconfirmed" -> switch (lang) {
                case "ru" -> "Мы не напомнили: почта вашей учётки не подтверждена. "
                        + "Подтвердите её — или напомните получателю сами.";
                case "es" -> "No se lo recordamos: el correo de su cuenta no está confirmado. "
                        + "Confírmelo o recuérdeselo usted.";
                default -> "We didn't remind them: your account email isn't confirmed. "
                        + "Confirm it, or remind the recipient yourself.";
            };
            default -> switch (lang) {
                case "ru" -> "Напомните получателю сами, если нужно.";
                case "es" -> "Recuérdeselo usted si hace falta.";
                default -> "Remind the recipient yourself if needed.";
            };
        };

        // w[0] to w[4] label, in order: analytics, remind again, call, the cap note, and why the
        // letter was sent.
        String[] w = senderWords(lang);
        String settings = switch (lang) {
            case "ru" -> "Напоминания настраиваются при отправке с отслеживанием.";
            case "es" -> "Los recordatorios se configuran al enviar con seguimiento.";
            default -> "Reminders are set when you send with tracking.";
        };
        // The mail subject is the generic text from senderSubject, while the heading carries the
        // file and recipient.
        ReminderTexts.MailBuilder b = ReminderTexts.MailBuilder.loop(lang, SENDER_LETTER, a.brand())
                .service().subject(ReminderTexts.Subject.of(senderSubject(lang, noReply, days)))
                .heading(subject).p(status)
                .button(w[0], a.analytics());
        if (a.remind() != null) b.link(w[1], a.remind());
        if (a.call() != null) b.link(w[2], a.call());
        // напоминания исчерпаны — поясняем, почему кнопки «ещё раз» нет
        if (a.remind() == null && "sent".equals(recipientState)) b.small(w[3]);
        // The why line joins the settings sentence and w[4]; the unsubscribe target is
        // Actions.off, which may be null.
        ReminderTexts.Letter l = b.why(settings + " " + w[4]).unsubscribe(a.off()).letter();
        // status joins heading and status line with a newline, and notifySender sends it after the
        // subject to Telegram.
        return new Letter(l.subject(), l.html(), l.text(), subject + "\n" + status, l.headers());
    }

    /** Общая тема письма отправителю, без имени файла и адресата. */
    static String senderSubject(String lang, boolean noReply, long days) {
        // days above 0 picks the wording with the count; noReply wins over days.
        return switch (lang) {
            case "ru" -> noReply ? "Документ открыли, но не ответили"
                    : days > 0 ? "Документ не открыли за " + days + " дн." : "Документ пока не открыли";
            case "es" -> noReply ? "Abrieron su documento, pero no respondieron"
                    : days > 0 ? "No abrieron su documento en " + days + " días" : "Aún no abrieron su documento";
            default -> noReply ? "Your document was opened but not answered"
                    : days > 0 ? "Your document hasn't been opened in " + days + " days" : "Your document hasn't been opened yet";
        };
    }

    /** Подписи письма отправителю: аналитика, «ещё раз», звонок, потолок, почему письмо, отписка. */
    static String[] senderWords(String lang) {
        return switch (lang) {
            case "ru" -> new String[]{"Открыть аналитику", "Напомнить ещё раз", "Позвонить",
                    "Больше двух напоминаний на одну ссылку не отправляем — дальше лучше позвонить.",
                    "Вы получили это письмо, потому что отправили документ с отслеживанием.",
                    "Не присылать мне эти письма"};
            case "es" -> new String[]{"Ver la analítica", "Recordar otra vez", "Llamar",
                    "No enviamos más de dos recordatorios por enlace; ahora conviene llamar.",
                    "Recibe este correo porque envió un documento con seguimiento.",
                    "No enviarme estos correos"};
            default -> new String[]{"Open analytics", "Remind again", "Call",
                    "We don't send more than two reminders per link — a call works better now.",
                    "You received this email because you sent a document with tracking.",
                    "Don't send me these emails"};
        };
    }

    private static String esc(String v) { return HtmlUtils.htmlEscape(v == null ? "" : v, "UTF-8"); }
}
