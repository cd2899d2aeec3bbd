package com.eldanix.affiliate;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/** Источник регистрации: src из тела запроса или куки, решение об армии, ref и via,
 *  привязка к партнёру и зачисление в режим VA.
 *
 *  <p>Валидный src — {@code creator}/{@code creator-<tag>} и {@code va}/{@code va-<tag>};
 *  он важнее {@code from}. Тело запроса важнее куки. */
public final class SignupArmy {

    /** Кука с источником регистрации. */
    public static final String COOKIE = "layers_src";

    /**
     * Tags are 1–64 characters from letters, digits, '_' and '-'. The bare "creator" and "va" are
     * valid too.
     */
    private static final Pattern CREATOR = Pattern.compile("creator(-[A-Za-z0-9_-]{1,64})?");
    private static final Pattern VA_CODE = Pattern.compile("va(-[A-Za-z0-9_-]{1,64})?");

    private SignupArmy() {}

    /** Валидный src → как есть (без trim-обрезки регистра); иначе null. */
    public static String src(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        String lower = v.toLowerCase(Locale.ROOT);
        // va-метки принимаются только строгого формата
        if (PartnerVaService.vaFrom(lower) && VA_CODE.matcher(lower).matches()) return v;
        if (CREATOR.matcher(lower).matches()) return v;
        return null;
    }

    /** Валидный src из тела побеждает; иначе — значение куки {@link #COOKIE}. */
    public static String resolveSrc(String bodySrc, HttpServletRequest request) {
        String body = src(bodySrc);
        if (body != null) return body;
        // Only the first cookie with this name is read. A bad value there yields null and no later
        // cookie is tried.
        if (request == null || request.getCookies() == null) return null;
        for (Cookie c : request.getCookies()) {
            if (COOKIE.equals(c.getName())) {
                try {
                    // значение куки URL-кодировано
                    String v = c.getValue();
                    return src(v == null ? null : URLDecoder.decode(v, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException bad) { // кривая %-последовательность
                    return null;
                }
            }
        }
        return null;
    }

    /** Решение входа: армия (src или from), партнёрский код ref и метка пути via. */
    public record Decision(String army, String ref, String via) {}

    /** Без ref при src вида creator-<код> ref берётся из кода; без via — валидный src, если он
     * отличается от {@code from}. Пустой ref → null. */
    public static Decision decide(String from, String src, String ref, String via) {
        String s = src(src);
        // from is used unvalidated whenever src is invalid or missing.
        String army = s != null ? s : from;
        String r = ref;
        boolean creatorCode = s != null && AffiliateService.CREATOR.equals(AffiliateService.channel(s));
        // Example: src "creator-abc23def" with a blank ref gives ref "abc23def". Case is kept, and
        // attribute() lowercases it through clean().
        if ((r == null || r.isBlank()) && creatorCode) r = s.substring((AffiliateService.CREATOR + "-").length());
        String v = via;
        // via records the valid src only when it differs from from.
        if ((v == null || v.isBlank()) && s != null && !s.equals(from)) v = s;
        return new Decision(army, (r == null || r.isBlank()) ? null : r, v);
    }

    /** Привязка к партнёру и зачисление в VA после регистрации. Ошибки обоих вызовов
     * глушатся — вход не падает. */
    public static void apply(UUID userId, String workspaceId, Decision d,
                             AffiliateService affiliates, PartnerVaService partnerVa) {
        if (affiliates != null && d.ref() != null) {
            // army is passed as from, so it decides the referral channel: creator-*, va-* or
            // partner.
            try { affiliates.attribute(userId, d.ref(), d.army()); } catch (RuntimeException ignored) {}
        }
        if (partnerVa != null && PartnerVaService.vaFrom(d.army())) {
            try { partnerVa.enrollOnSignup(userId, workspaceId); } catch (RuntimeException ignored) {}
        }
    }
}
