package com.eldanix.mailbox.forwarding;

import java.util.Locale;
import java.util.Map;

/**
 * Чистое решение «форвардить ли это письмо» — без БД/IO. Порядок отсечений:
 *
 * <ol>
 *   <li>правило есть и {@code enabled} иначе {@link Verdict#OFF};</li>
 *   <li>целевой адрес содержит {@code @} иначе {@link Verdict#OFF};</li>
 *   <li>целевой адрес совпадает с адресом ящика — {@link Verdict#SELF};</li>
 *   <li>письмо отправлено с адреса самого ящика — {@link Verdict#OWN_MAIL};</li>
 *   <li>{@code Auto-Submitted: auto-forwarded*} —
 *       {@link Verdict#ALREADY_FORWARDED} (защита от петли);</li>
 *   <li>{@code x-layers-forward-hops} ≥ {@link #MAX_HOPS} —
 *       {@link Verdict#TOO_MANY_HOPS}.</li>
 * </ol>
 */
public final class MailForwardingPolicy {

    /** Заголовок со счётчиком наших пересылок. */
    public static final String HOPS_HEADER = "x-layers-forward-hops";
    /** Потолок цепочки наших форвардов. */
    public static final int MAX_HOPS = 3;

    private MailForwardingPolicy() {}

    public enum Verdict { SEND, OFF, SELF, ALREADY_FORWARDED, TOO_MANY_HOPS, OWN_MAIL }

    /**
     * @param own        адрес ящика
     * @param fromAddr   адрес отправителя письма
     * @param headers    нижним регистром ключи ({@code auto-submitted},
     *                   {@code x-layers-forward-hops}); {@code null} = {@code {}}
     */
    public static Verdict decide(MailForwarding forwarding, String fromAddr,
                                 String own, Map<String, String> headers) {
        // The checks run in the documented order and the first match wins. A rule targeting the
        // box's own address reports SELF even when hops are exceeded.
        if (forwarding == null || !forwarding.isEnabled()) return Verdict.OFF;
        // Addresses are compared after trimming and lower-casing. A blank value counts as missing.
        String target = trimLower(forwarding.getTargetEmail());
        if (target == null || !target.contains("@")) return Verdict.OFF;
        String ownLc = trimLower(own);
        // If own is null or blank, both SELF and OWN_MAIL are skipped.
        if (ownLc != null && ownLc.equals(target)) return Verdict.SELF;
        // письмо, отправленное с самого ящика, не пересылается
        String sender = trimLower(fromAddr);
        if (ownLc != null && ownLc.equals(sender)) return Verdict.OWN_MAIL;
        Map<String, String> h = headers == null ? Map.of() : headers;
        String autoSubmitted = value(h, "auto-submitted");
        // The value is lower-cased by value(), so "Auto-Forwarded" also matches. Keys are looked
        // up exactly, so the map must already use lower-case keys.
        if (autoSubmitted != null && autoSubmitted.startsWith("auto-forwarded")) {
            return Verdict.ALREADY_FORWARDED;
        }
        // With MAX_HOPS at 3, a message carrying 3 is refused, while one carrying 2 is forwarded.
        if (hops(h) >= MAX_HOPS) return Verdict.TOO_MANY_HOPS;
        return Verdict.SEND;
    }

    /** Значение счётчика пересылок; отсутствие или не число — 0. */
    public static int hops(Map<String, String> headers) {
        String raw = value(headers == null ? Map.of() : headers, HOPS_HEADER);
        if (raw == null) return 0;
        // Negative values clamp to 0. A value outside the int range also throws
        // NumberFormatException and gives 0.
        try { return Math.max(0, Integer.parseInt(raw.trim())); }
        catch (NumberFormatException ignored) { return 0; }
    }

    private static String trimLower(String s) {
        if (s == null) return null;
        String t = s.trim().toLowerCase(Locale.ROOT);
        return t.isEmpty() ? null : t;
    }

    private static String value(Map<String, String> headers, String key) {
        String v = headers.get(key);
        if (v == null) return null;
        String t = v.trim().toLowerCase(Locale.ROOT);
        return t.isEmpty() ? null : t;
    }
}
