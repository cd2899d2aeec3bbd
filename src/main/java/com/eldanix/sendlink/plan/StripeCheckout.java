/*
 * Builds and sends Stripe REST calls for a subscription product: Checkout sessions, Customer
 * Portal sessions, session lookups, refunds and cancellation at period end. The constructor
 * normalises configuration and decides once whether the client is enabled, and each method that
 * talks to Stripe checks enabled() first and throws Failed(503) when it is off. Checkout creation
 * starts in params(), which lays out the form fields; create() then adds trigger, moment, guest
 * sid, recovery and first-touch metadata before form() encodes the map and post() and send()
 * perform the request. Transport errors, non-2xx replies and unparsable bodies all surface as
 * Failed(502), and ids passed in are matched against a prefix pattern before they reach a URL or a
 * body.
 */
package com.eldanix.sendlink.plan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.analytics.FirstTouch;
import com.eldanix.analytics.GuestSid;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Минимальный клиент Stripe Checkout: создаёт Checkout-сессии, сессии Customer Portal, возвраты и отмену
 * подписки через REST API Stripe.
 *
 * <p>Включается только при подходящем секретном ключе (sk_test_…, а в live-режиме ещё sk_live_/rk_live_).
 * Иначе все методы бросают {@link Failed}(503). Каждый POST идёт с новым Idempotency-Key.
 */
public class StripeCheckout {

    private static final Logger log = LoggerFactory.getLogger(StripeCheckout.class);
    /**
     * One shared mapper, used only by send() to parse response bodies into trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Trimmed, and empty when null; it is sent as the Bearer token on every request.
     */
    private final String secretKey;
    /**
     * Falls back to the public Stripe host when null or blank; trailing slashes are stripped so
     * that paths starting with '/' join without a double slash.
     */
    private final String apiBase;
    /**
     * Prefix for the success, cancel and portal return URLs; when null it is empty, so those URLs
     * come out relative.
     */
    private final String appBase;
    /**
     * Null when not configured, in which case params() builds an inline price_data line item
     * instead of referring to a price id.
     */
    private final String priceMonth;
    private final String priceYear;
    // региональные price-id; применяются, когда SendPlan.regionalPrice(country) даёт true
    private final String priceMonthPh;
    /**
     * Same null rule as the other price ids: when it is unset, regional buyers get the inline
     * regional amount.
     */
    private final String priceYearPh;
    /**
     * One client per instance with a 10-second connect timeout; the 20-second request timeout is
     * set separately on each request in post() and session().
     */
    private final HttpClient http;
    /** не пусто = выключено + причина (для admin-диагностики). Считается ОДИН раз при конструировании. */
    private final String disabledReason;

    /**
     * Written by returnedUrl() as the query pair checkout=returned.
     */
    public static final String RETURNED_PARAM = "checkout";
    public static final String RETURNED_VALUE = "returned";

    /**
     * Not final: it is injected after construction through setFirstTouch, and while it is null
     * withFirstTouch() does nothing.
     */
    private FirstTouch firstTouch;

    /**
     * Upper bound on the trimmed returnTo in safeReturnTo(); withRecovery() applies a tighter
     * limit of 500 before copying the value into metadata.
     */
    private static final int RETURN_TO_MAX = 512;

    /** Исключение с HTTP-статусом для Controller: 503 недоступно, 502 Stripe упал, 404 не найдено. */
    public static class Failed extends RuntimeException {
        /**
         * The HTTP status the caller should answer with; code is the machine-readable reason and
         * is also the exception message.
         */
        public final int status;
        public final String code;
        public Failed(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    /** Результат создания Checkout — id сессии и URL, куда редиректить юзера. */
    public record Session(String id, String url) {}

    /**
     * No regional price ids and live=false, so only a test key enables this instance.
     */
    public StripeCheckout(String secretKey, String apiBase, String appBase,
                          String priceMonth, String priceYear) {
        this(secretKey, apiBase, appBase, priceMonth, priceYear, null, null, false);
    }

    /** {@code live} — боевой режим: кроме sk_test_ принимаются ещё sk_live_/rk_live_ ключи. */
    public StripeCheckout(String secretKey, String apiBase, String appBase,
                          String priceMonth, String priceYear, boolean live) {
        this(secretKey, apiBase, appBase, priceMonth, priceYear, null, null, live);
    }

    /**
     * Nulls and blanks are normalised here, so later code only has to test price ids for null.
     */
    public StripeCheckout(String secretKey, String apiBase, String appBase,
                          String priceMonth, String priceYear, String priceMonthPh, String priceYearPh, boolean live) {
        this.secretKey = secretKey == null ? "" : secretKey.trim();
        this.apiBase = stripSlash(apiBase == null || apiBase.isBlank() ? "https://api.stripe.com" : apiBase);
        this.appBase = stripSlash(appBase == null ? "" : appBase);
        this.priceMonth = blankToNull(priceMonth);
        this.priceYear = blankToNull(priceYear);
        this.priceMonthPh = blankToNull(priceMonthPh);
        this.priceYearPh = blankToNull(priceYearPh);
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        // Enabled state is fixed at construction; since the key is final, a different key needs a
        // new instance.
        this.disabledReason = reason(this.secretKey, live);
        if (disabledReason != null) {
            log.warn("[SendPlan] Stripe Checkout выключен: {}", disabledReason);
        }
    }

    /**
     * Shorthand for the non-live check, where only test keys pass.
     */
    static String reason(String key) {
        return reason(key, false);
    }

    /** null = включено (тест-ключ ЛИБО live-ключ в live-режиме). Иначе текст, почему нет. */
    static String reason(String key, boolean live) {
        // The blank check comes first, so an empty key reports "not set" rather than "wrong kind".
        if (key == null || key.isBlank()) return "STRIPE_SECRET_KEY не задан";
        if (key.startsWith("sk_test_")) return null;                      // тест-окружение — всегда
        if (live && (key.startsWith("sk_live_") || key.startsWith("rk_live_"))) return null; // live + live-ключ
        // In live mode, any prefix other than the three accepted ones lands here.
        if (live) return "STRIPE_SECRET_KEY не похож на секретный ключ Stripe (sk_live_/rk_live_/sk_test_)";
        return "STRIPE_SECRET_KEY не тестовый (нужен sk_test_…) — живые ключи только с LAYERS_SEND_PLAN_LIVE=true";
    }

    public boolean enabled() { return disabledReason == null; }

    /** Причина выключения или null если включено (для admin-эндпоинта диагностики). */
    public String disabledReason() { return disabledReason; }

    public Session create(String workspaceId, SendPlan.Interval interval, String customerEmail) {
        return create(workspaceId, interval, customerEmail, null);
    }

    public Session create(String workspaceId, SendPlan.Interval interval, String customerEmail, String trigger) {
        return create(workspaceId, interval, customerEmail, trigger, null);
    }

    public Session create(String workspaceId, SendPlan.Interval interval, String customerEmail,
                          String trigger, String returnTo) {
        return create(workspaceId, interval, customerEmail, trigger, returnTo, null);
    }

    public Session create(String workspaceId, SendPlan.Interval interval, String customerEmail,
                          String trigger, String returnTo, String country) {
        return create(workspaceId, interval, customerEmail, trigger, returnTo, country, null);
    }

    public Session create(String workspaceId, SendPlan.Interval interval, String customerEmail,
                          String trigger, String returnTo, String country, String lang) {
        return create(workspaceId, interval, customerEmail, trigger, returnTo, country, lang, null);
    }

    public Session create(String workspaceId, SendPlan.Interval interval, String customerEmail,
                          String trigger, String returnTo, String country, String lang, String from) {
        return create(workspaceId, interval, customerEmail, trigger, returnTo, country, lang, from, null);
    }

    /** Полный путь создания Checkout-сессии подписки; остальные перегрузки делегируют сюда. */
    public Session create(String workspaceId, SendPlan.Interval interval, String customerEmail,
                          String trigger, String returnTo, String country, String lang, String from,
                          String userId) {
        // The disabled check runs before argument checks, so a disabled client answers 503 even
        // for a null interval.
        if (!enabled()) throw new Failed(503, "stripe_disabled");
        if (interval == null) throw new Failed(400, "bad_interval");

        // params() fills mode, URLs, base metadata, locale, the line item and email; the puts
        // below either add keys or replace what it wrote.
        Map<String, String> p = params(workspaceId, interval, customerEmail, returnTo, country, lang);
        // источник апгрейда — только из белого списка, чтобы в Stripe-метадату не уехала мусорная строка
        if (trigger != null && com.eldanix.sendlink.plan.SendPlan.TRIGGERS.contains(trigger)) {
            p.put("metadata[trigger]", trigger);
        }
        // момент пэйвола кладём в метаданные сессии и подписки; нет момента — поля просто нет
        String moment = PriceMoment.clean(from);
        if (moment != null) {
            p.put("metadata[from]", moment);
            p.put("subscription_data[metadata][from]", moment);
        }
        // гостевой sid уходит в метаданные сессии, только если он есть
        String sid = GuestSid.current();
        if (sid != null) {
            p.put("metadata[sid]", sid);
        }
        // cancel_url помечаем checkout=returned, чтобы возврат после отмены отличался от обычного захода
        p.put("cancel_url", returnedUrl(p.get("cancel_url"), "send", moment));
        // These run after all other metadata is in place; withFirstTouch uses putIfAbsent, so
        // values already in the map win.
        withRecovery(p, userId, returnTo);
        withFirstTouch(p);
        JsonNode node = post("/v1/checkout/sessions", form(p));
        // asText(null) gives null for a missing field, so a 2xx reply without a usable url still
        // becomes a 502.
        String url = node.path("url").asText(null);
        if (url == null || url.isBlank()) {
            throw new Failed(502, "stripe_error");
        }
        // The id may be null if Stripe's reply lacks it; only the url is required.
        return new Session(node.path("id").asText(null), url);
    }

    /**
     * Включает recovery брошенного Checkout и кладёт в метаданные сессии user_id (только валидный UUID)
     * и return_to (только после safeReturnTo и не длиннее 500 символов).
     */
    public static void withRecovery(Map<String, String> p, String userId, String returnTo) {
        // Recovery is turned on for every session, whether or not a user id is given.
        p.put("after_expiration[recovery][enabled]", "true");
        if (userId != null) {
            try {
                // The id is stored in canonical UUID form; a malformed id is dropped instead of
                // failing checkout.
                p.put("metadata[user_id]", UUID.fromString(userId.trim()).toString());
            } catch (IllegalArgumentException ignored) {
                // не UUID → метки нет
            }
        }
        String back = safeReturnTo(returnTo);
        // safeReturnTo allows up to 512 characters, so a path of 501 to 512 characters passes the
        // gate but is not stored in metadata.
        if (back != null && back.length() <= 500) {
            p.put("metadata[return_to]", back);
        }
    }

    /** Читает Checkout-сессию напрямую из Stripe. */
    public JsonNode session(String sessionId) {
        if (!enabled()) throw new Failed(503, "stripe_disabled");
        // The pattern allows only letters and digits after the prefix, so no '/', '?' or '#' can
        // reach the request path; any other id gives 404 without calling Stripe.
        if (sessionId == null || !sessionId.matches("cs_(test|live)_[A-Za-z0-9]{1,200}")) {
            throw new Failed(404, "no_session");
        }
        // A plain GET with no Idempotency-Key, unlike the requests built by post().
        HttpRequest req = HttpRequest.newBuilder(URI.create(apiBase + "/v1/checkout/sessions/" + sessionId))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + secretKey)
                .GET().build();
        return send(req);
    }

    /** Возврат платежа по payment intent с причиной duplicate. */
    public void refund(String paymentIntent) {
        if (!enabled()) throw new Failed(503, "stripe_disabled");
        // A bad id here gives 400, while bad session, customer and subscription ids give 404; the
        // pattern lets the value go into the body without encoding.
        if (paymentIntent == null || !paymentIntent.matches("pi_[A-Za-z0-9]{1,200}")) {
            throw new Failed(400, "bad_payment_intent");
        }
        post("/v1/refunds", "payment_intent=" + paymentIntent + "&reason=duplicate");
    }

    /**
     * Добавляет к URL checkout=returned, а также product и place, если они заданы; фрагмент (#…) остаётся в конце.
     */
    public static String returnedUrl(String url, String product, String place) {
        // Null or blank is returned unchanged, with no marker added.
        if (url == null || url.isBlank()) return url;
        String hash = "";
        String base = url;
        // The fragment is split off so the new query pairs land before '#'. For example,
        // "/docs?x=1#top" becomes "/docs?x=1&checkout=returned&product=send#top".
        int h = url.indexOf('#');
        if (h >= 0) {
            hash = url.substring(h);
            base = url.substring(0, h);
        }
        StringBuilder sb = new StringBuilder(base);
        // Uses '&' when the base already has a query, and '?' otherwise.
        sb.append(base.indexOf('?') >= 0 ? '&' : '?')
            .append(RETURNED_PARAM).append('=').append(RETURNED_VALUE);
        // product is added only when it is 1 to 16 lowercase letters and the base has no product=
        // pair yet, so it is never duplicated.
        if (product != null && product.matches("[a-z]{1,16}") && !base.matches(".*[?&]product=.*")) {
            sb.append("&product=").append(product);
        }
        // place goes through the same cleaner as the paywall moment; a null result leaves it out.
        String clean = PriceMoment.clean(place);
        if (clean != null) sb.append("&place=").append(clean);
        return sb.append(hash).toString();
    }

    /** POST /v1/checkout/sessions с готовыми params, плюс first-touch метаданные. */
    public Session createSession(Map<String, String> params) {
        // The caller's map is sent as given and is modified in place by withFirstTouch; unlike
        // create(), nothing else is added.
        if (!enabled()) throw new Failed(503, "stripe_disabled");
        withFirstTouch(params);
        JsonNode node = post("/v1/checkout/sessions", form(params));
        String url = node.path("url").asText(null);
        if (url == null || url.isBlank()) throw new Failed(502, "stripe_error");
        return new Session(node.path("id").asText(null), url);
    }

    public void setFirstTouch(FirstTouch firstTouch) {
        this.firstTouch = firstTouch;
    }

    /**
     * Кладёт first_touch и gclid воркспейса (по metadata[workspace_id]) в метаданные, не перетирая уже заданные.
     * no-op без канала first-touch или без валидного workspace_id.
     */
    void withFirstTouch(Map<String, String> p) {
        // A null map is tolerated as well as a missing channel.
        if (firstTouch == null || p == null) return;
        // The key is written by params(); callers of createSession must set it themselves, or no
        // first-touch data is attached.
        String ws = p.get("metadata[workspace_id]");
        if (ws == null || ws.isBlank()) return;
        UUID id;
        try {
            // A value that is not a UUID ends the method without any lookup.
            id = UUID.fromString(ws.trim());
        } catch (IllegalArgumentException bad) {
            return;
        }
        // First touch goes into both session and subscription metadata, while gclid goes into
        // session metadata only.
        firstTouch.ofWorkspace(id).ifPresent(s -> {
            p.putIfAbsent("metadata[first_touch]", s);
            p.putIfAbsent("subscription_data[metadata][first_touch]", s);
        });
        firstTouch.gclidOfWorkspace(id).ifPresent(g -> p.putIfAbsent("metadata[gclid]", g));
    }

    /** URL-корень app, к которому строятся success/cancel/return URL. */
    public String appBase() {
        return appBase;
    }

    /** Stripe Customer Portal: юзер сам меняет карту/отменяет подписку на stripe.com (мы карту НЕ храним). */
    public Session portal(String customerId, String returnTo, String lang) {
        if (!enabled()) throw new Failed(503, "stripe_disabled");
        // A missing or malformed customer id means 404 no_subscription, and Stripe is not called.
        if (customerId == null || !customerId.matches("cus_[A-Za-z0-9]{1,200}")) {
            throw new Failed(404, "no_subscription");
        }
        Map<String, String> p = new LinkedHashMap<>();
        p.put("customer", customerId);
        String back = safeReturnTo(returnTo);
        // With no valid returnTo, the portal returns the user to appBase itself.
        p.put("return_url", appBase + (back == null ? "" : back));
        p.put("locale", checkoutLocale(lang));
        JsonNode node = post("/v1/billing_portal/sessions", form(p));
        String url = node.path("url").asText(null);
        if (url == null || url.isBlank()) throw new Failed(502, "stripe_error");
        return new Session(node.path("id").asText(null), url);
    }

    /**
     * Отмена в конце оплаченного срока: ТОЛЬКО {@code cancel_at_period_end}, не немедленное удаление.
     * Возвращает конец периода или null, если Stripe его не вернул.
     */
    public Instant cancelAtPeriodEnd(String stripeSubscription) {
        if (!enabled()) throw new Failed(503, "stripe_disabled");
        if (stripeSubscription == null || !stripeSubscription.matches("sub_[A-Za-z0-9]{1,200}")) {
            throw new Failed(404, "no_subscription");
        }
        // The subscription id has passed the pattern check above, so it is concatenated into the
        // path as is.
        JsonNode node = post("/v1/subscriptions/" + stripeSubscription, "cancel_at_period_end=true");
        // asLong(0) turns a missing field into 0; if the top level has none, the first
        // subscription item's current_period_end is tried, and null is returned only when both are
        // 0.
        long end = node.path("current_period_end").asLong(0);
        if (end == 0) end = node.path("items").path("data").path(0).path("current_period_end").asLong(0);
        return end == 0 ? null : Instant.ofEpochSecond(end);
    }

    /**
     * A fresh Idempotency-Key is made for each call, so calling again sends a new key and Stripe
     * treats it as a separate request.
     */
    private JsonNode post(String path, String body) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(apiBase + path))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + secretKey)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Idempotency-Key", UUID.randomUUID().toString())
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        return send(req);
    }

    /**
     * Used by both post() and session().
     */
    private JsonNode send(HttpRequest req) {
        HttpResponse<String> res;
        try {
            res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn("[SendPlan] Stripe недоступен: {}", e.getMessage());
            throw new Failed(502, "stripe_unreachable");
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is turned into Failed, so
            // code further up still sees it.
            Thread.currentThread().interrupt();
            throw new Failed(502, "stripe_unreachable");
        }
        // Any status outside 200 to 299, including Stripe's own 4xx answers, becomes 502; the
        // logged body is cut to 300 characters.
        if (res.statusCode() / 100 != 2) {
            log.warn("[SendPlan] Stripe ответил {}: {}", res.statusCode(), cut(res.body()));
            throw new Failed(502, "stripe_error");
        }
        try {
            // An unparsable body after a 2xx reply is also reported as 502.
            return JSON.readTree(res.body());
        } catch (IOException e) {
            throw new Failed(502, "stripe_error");
        }
    }

    /**
     * Гейт {@code returnTo}: принимаем только относительный путь этого же origin ({@code /…}). Всё прочее —
     * {@code //host}, обратный слэш, управляющие символы и пробелы, слишком длинное, {@code /pay/success…} —
     * даёт null.
     */
    public static String safeReturnTo(String raw) {
        if (raw == null) return null;
        // Checks run on the trimmed value, and the trimmed value is what is returned.
        String v = raw.trim();
        if (v.isEmpty() || v.length() > RETURN_TO_MAX) return null;
        // A leading '/' that is not followed by another '/' keeps the value a path on this origin;
        // "//host" would be protocol-relative.
        if (v.charAt(0) != '/' || v.startsWith("//")) return null;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Rejects backslash, every code below 0x21 (space included), DEL and any Unicode
            // whitespace.
            if (c == '\\' || c < 0x21 || c == 0x7F || Character.isWhitespace(c)) return null;
        }
        // возврат на саму success-страницу не допускаем
        if (v.startsWith("/pay/success")) return null;
        return v;
    }

    /**
     * The shorter overloads pass null for each argument they omit.
     */
    Map<String, String> params(String workspaceId, SendPlan.Interval interval, String email) {
        return params(workspaceId, interval, email, null);
    }

    Map<String, String> params(String workspaceId, SendPlan.Interval interval, String email, String returnTo) {
        return params(workspaceId, interval, email, returnTo, null);
    }

    Map<String, String> params(String workspaceId, SendPlan.Interval interval, String email, String returnTo, String country) {
        return params(workspaceId, interval, email, returnTo, country, null);
    }

    Map<String, String> params(String workspaceId, SendPlan.Interval interval, String email, String returnTo, String country, String lang) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("mode", "subscription");
        String back = safeReturnTo(returnTo);
        // The {CHECKOUT_SESSION_ID} placeholder is left unencoded here; form() later
        // percent-encodes the whole value like any other.
        String success = appBase + "/pay/success?product=send&session_id={CHECKOUT_SESSION_ID}";
        if (back != null) {
            // success-страница получает воркспейс и путь возврата
            success += "&ws=" + URLEncoder.encode(workspaceId, StandardCharsets.UTF_8)
                     + "&returnTo=" + URLEncoder.encode(back, StandardCharsets.UTF_8);
        }
        p.put("success_url", success);
        // отмена возвращает на back, если он есть, иначе на /pay/cancel
        p.put("cancel_url", back != null ? (appBase + back) : (appBase + "/pay/cancel?product=send"));
        // The workspace id is stored three times: as client_reference_id, in session metadata and
        // in subscription metadata.
        p.put("client_reference_id", workspaceId);
        p.put("metadata[workspace_id]", workspaceId);
        p.put("metadata[product]", "send");
        p.put("metadata[interval]", interval.code());
        p.put("subscription_data[metadata][workspace_id]", workspaceId);
        p.put("subscription_data[metadata][product]", "send");
        String loc = checkoutLocale(lang);
        p.put("locale", loc);
        p.put("custom_text[submit][message]", checkoutDescription(lang));
        // When regionalPrice is true, the country is trimmed and upper-cased into metadata, e.g. "
        // xx " becomes "XX"; otherwise the value is "default".
        boolean regional = SendPlan.regionalPrice(country);
        p.put("billing_address_collection", "required");
        // страна региональной цены или "default"
        p.put("metadata[price_country]", regional ? country.trim().toUpperCase(java.util.Locale.ROOT) : "default");
        p.put("line_items[0][quantity]", "1");
        // YEAR picks the yearly ids and any other interval the monthly ones; regional selects the
        // regional variant.
        String price = interval == SendPlan.Interval.YEAR
                ? (regional ? priceYearPh : priceYear)
                : (regional ? priceMonthPh : priceMonth);
        if (price != null) {
            p.put("line_items[0][price]", price);
        } else {
            // price-id не настроен — цена задаётся прямо в сессии
            long cents = interval == SendPlan.Interval.YEAR ? (regional ? 6000 : 9000) : (regional ? 600 : 1000);
            p.put("line_items[0][price_data][currency]", "usd");
            p.put("line_items[0][price_data][unit_amount]", Long.toString(cents));
            // interval.code() is used both as Stripe's recurring interval and as
            // metadata[interval].
            p.put("line_items[0][price_data][recurring][interval]", interval.code());
            p.put("line_items[0][price_data][product_data][name]", "Layers Pro");
        }
        // customer_email is omitted when blank, instead of being sent empty.
        if (email != null && !email.isBlank()) {
            p.put("customer_email", email);
        }
        return p;
    }

    static String checkoutLocale(String lang) {
        if (lang == null) return "en";
        // Only the primary subtag counts: "pt-BR" gives "pt", "ja_JP" gives "ja", and "fr" or ""
        // gives "en".
        String primary = lang.trim().toLowerCase(java.util.Locale.ROOT).split("[-_]", 2)[0];
        return switch (primary) {
            case "ru", "es", "pt", "ja" -> primary;
            default -> "en";
        };
    }

    static String checkoutDescription(String lang) {
        // The text is chosen from the resolved locale, so it always matches the locale sent with
        // the same session.
        return switch (checkoutLocale(lang)) {
            case "ru" -> "Отправляйте документы с отслеживанием, напоминаниями, подписями и скачиванием без пометки.";
            case "es" -> "Envía documentos con seguimiento, recordatorios, firmas y descargas sin marca.";
            case "pt" -> "Envie documentos com rastreamento, lembretes, assinaturas e downloads sem marca.";
            case "ja" -> "追跡、リマインダー、署名、透かしなしのダウンロードで文書を送信できます。";
            default -> "Send documents with tracking, reminders, signatures and clean downloads.";
        };
    }

    /** Кодирует params как application/x-www-form-urlencoded в порядке вставки. */
    static String form(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            // Keys are encoded too, so brackets in names like metadata[sid] go out as %5B and %5D,
            // and spaces in values become '+'.
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
              .append('=')
              .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String stripSlash(String s) {
        String t = s.trim();
        while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        return t;
    }

    private static String blankToNull(String s) {
        // Non-blank values are returned trimmed.
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static String cut(String s) {
        if (s == null) return "";
        // Keeps log lines short when Stripe returns a long error body.
        return s.length() > 300 ? s.substring(0, 300) : s;
    }

}
