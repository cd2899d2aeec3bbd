package com.eldanix.loopmail;

import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.util.List;
import java.util.Map;

/**
 * The mention digest letter — unread mentions, capped at {@link #SHOWN} items, each with its
 * deep link, plus an unsubscribe link. Locales without a built-in table use the generated Loop
 * texts and fall back to English.
 */
public final class MentionDigestLetter {
    /** The ledger letter name. */
    public static final String LETTER = "mentions";

    /**
     * At most this many items are rendered; the remainder is summarised by the "more" link.
     */
    public static final int SHOWN = 5;
    /**
     * Counted in code points, not chars.
     */
    static final int QUOTE_MAX = 300;

    private MentionDigestLetter() {}

    /** One line of the digest: who mentioned the subscriber, where, and the comment itself. */
    public record Item(String actorName, String where, String quote, String url) {}

    // Built-in tables. "other" backs an unknown notification type; "en" backs keys missing
    // from a generated locale.
    private static final Map<String, Map<String, String>> STRINGS =
            Map.of(
                    "ru",
                    Map.ofEntries(
                            Map.entry("subject", "Вас упомянули — ответьте"),
                            Map.entry("heading", "Непрочитанные упоминания: %d"),
                            Map.entry("by", "%s упомянул(а) вас %s:"),
                            Map.entry("byNoName", "Вас упомянули %s:"),
                            Map.entry("reply", "Ответить"),
                            Map.entry("open", "Открыть"),
                            Map.entry("more", "И ещё %d — в уведомлениях"),
                            Map.entry(
                                    "why",
                                    "Вы получили это письмо, потому что вас упомянули и упоминание пока не прочитано. Сводка приходит не чаще раза в %s."),
                            Map.entry("hour", "час"),
                            Map.entry("day", "день"),
                            Map.entry("unsubscribe", "Не получать сводки упоминаний"),
                            Map.entry("MENTION_IN_COMMENT", "в комментарии"),
                            Map.entry("MENTION_IN_TASK", "в задаче"),
                            Map.entry("MENTION_IN_PAGE", "на странице"),
                            Map.entry("MENTION_IN_CHAT_CHANNEL", "в канале"),
                            Map.entry("MENTION_IN_CHAT_DM", "в сообщении"),
                            Map.entry("other", "")),
                    "en",
                    Map.ofEntries(
                            Map.entry("subject", "You were mentioned — reply"),
                            Map.entry("heading", "Unread mentions: %d"),
                            Map.entry("by", "%s mentioned you %s:"),
                            Map.entry("byNoName", "You were mentioned %s:"),
                            Map.entry("reply", "Reply"),
                            Map.entry("open", "Open"),
                            Map.entry("more", "And %d more in your notifications"),
                            Map.entry(
                                    "why",
                                    "You received this email because you were mentioned and haven’t read it yet. The digest comes at most once an %s."),
                            Map.entry("hour", "hour"),
                            Map.entry("day", "day"),
                            Map.entry("unsubscribe", "Stop mention digests"),
                            Map.entry("MENTION_IN_COMMENT", "in a comment"),
                            Map.entry("MENTION_IN_TASK", "in a task"),
                            Map.entry("MENTION_IN_PAGE", "on a page"),
                            Map.entry("MENTION_IN_CHAT_CHANNEL", "in a channel"),
                            Map.entry("MENTION_IN_CHAT_DM", "in a message"),
                            Map.entry("other", "")),
                    "es",
                    Map.ofEntries(
                            Map.entry("subject", "Le han mencionado — responda"),
                            Map.entry("heading", "Menciones sin leer: %d"),
                            Map.entry("by", "%s le mencionó %s:"),
                            Map.entry("byNoName", "Le mencionaron %s:"),
                            Map.entry("reply", "Responder"),
                            Map.entry("open", "Abrir"),
                            Map.entry("more", "Y %d más en sus notificaciones"),
                            Map.entry(
                                    "why",
                                    "Recibe este correo porque le mencionaron y aún no lo ha leído. El resumen llega como máximo una vez por %s."),
                            Map.entry("hour", "hora"),
                            Map.entry("day", "día"),
                            Map.entry("unsubscribe", "No recibir resúmenes de menciones"),
                            Map.entry("MENTION_IN_COMMENT", "en un comentario"),
                            Map.entry("MENTION_IN_TASK", "en una tarea"),
                            Map.entry("MENTION_IN_PAGE", "en una página"),
                            Map.entry("MENTION_IN_CHAT_CHANNEL", "en un canal"),
                            Map.entry("MENTION_IN_CHAT_DM", "en un mensaje"),
                            Map.entry("other", "")));

    /** The locale a mention letter renders in: a built-in or generated locale, else English. */
    static String language(String preferred) {
        String l = LoopMailTexts.lang(preferred);
        // An unknown or unsupported tag resolves to "en".
        return (STRINGS.containsKey(l) || LoopMailTexts.has(l)) ? l : "en";
    }

    /**
     * Built-in tables win. A key missing there yields the "other" entry, which is "". Generated
     * tables use a "mentions." prefix. If a generated entry is missing, MENTION_ types give "" and
     * other keys fall back to English.
     */
    static String s(String lang, String key) {
        String l = language(lang);
        Map<String, String> m = STRINGS.get(l);
        if (m != null) return m.getOrDefault(key, m.get("other"));
        String v = LoopMailTexts.get(l, "mentions." + key);
        if (v != null) return v;
        return key.startsWith("MENTION_") ? "" : STRINGS.get("en").getOrDefault(key, "");
    }

    /** Where a mention happened, by notification type. */
    public static String where(String lang, String notificationType) {
        // A null type gives "", which the line cleanup in letter absorbs.
        return notificationType == null ? "" : s(lang, notificationType);
    }

    public static ReminderTexts.Letter letter(
            String language,
            SendLinkMail.Brand brand,
            List<Item> items,
            int total,
            boolean daily,
            String unsubscribeUrl,
            String notificationsUrl) {
        // Must be non-empty: the signup path below reads the first item.
        if (items == null || items.isEmpty()) throw new IllegalArgumentException("MENTIONS_EMPTY");
        String lang = language(language);
        ReminderTexts.MailBuilder m =
                ReminderTexts.MailBuilder.loop(lang, "mentions", brand)
                        .service()
                        .subject(ReminderTexts.Subject.of(s(lang, "subject")))
                        .heading(String.format(s(lang, "heading"), Math.max(total, items.size())));
        int shown = 0;
        for (Item item : items) {
            if (shown == SHOWN) break;
            String where = item.where() == null ? "" : item.where().trim();
            String who =
                    (item.actorName() == null || item.actorName().isBlank())
                            ? null
                            : item.actorName().trim();
            String line =
                    (who == null)
                            ? String.format(s(lang, "byNoName"), where)
                            : String.format(s(lang, "by"), who, where);
            // An empty "where" leaves "Ann mentioned you :", which this turns into "Ann mentioned
            // you:".
            m.p(line.replace("  ", " ").replace(" :", ":"));
            m.quote(clip(item.quote()));
            // Only the first item gets the prominent reply button; later ones get plain "open"
            // links.
            if (shown == 0) m.button(s(lang, "reply"), item.url());
            else m.link(s(lang, "open"), item.url());
            shown++;
        }
        // For example, total 12 with 5 shown gives "And 7 more"; when nothing is hidden no link is
        // added.
        int rest = Math.max(total, items.size()) - shown;
        if (rest > 0) m.link(String.format(s(lang, "more"), rest), notificationsUrl);
        // The digest period word is "day" for daily digests, otherwise "hour".
        return m.why(String.format(s(lang, "why"), s(lang, daily ? "day" : "hour")))
                .unsubscribe(unsubscribeUrl, s(lang, "unsubscribe"))
                .signup(path(brand, items.get(0).url()))
                .madeWith(null)
                .letter();
    }

    /** Clips a quote to QUOTE_MAX code points plus an ellipsis. */
    static String clip(String raw) {
        // Null stays null. Cutting by code points never splits a surrogate pair. With 301 code
        // points, the first 300 are kept, trailing space is stripped, and "…" is appended.
        if (raw == null) return null;
        String v = raw.strip();
        if (v.codePointCount(0, v.length()) > QUOTE_MAX) {
            v = v.substring(0, v.offsetByCodePoints(0, QUOTE_MAX)).strip() + "…";
        }
        return v;
    }

    private static String path(SendLinkMail.Brand brand, String url) {
        if (brand == null || url == null) return null;
        String base = brand.appBase();
        return (base.isEmpty() || !url.startsWith(base + "/")) ? null : url.substring(base.length());
    }
}
