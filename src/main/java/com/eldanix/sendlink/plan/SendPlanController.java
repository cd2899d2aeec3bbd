/*
 * Serves the HTTP endpoints for a workspace's paid send plan: a guest price lookup, the plan state
 * with usage and prices, starting a Stripe Checkout, opening the customer portal, cancelling
 * renewal, a stub provider that marks a workspace paid, the redirect from an abandoned-checkout
 * email, and the Stripe webhook. The workspace endpoints first pass through deny, which checks the
 * user, the format of the workspace id and Access before any store or Stripe call.
 * SendEntitlements decides limits and paid state, SendPlanStore holds the subscription row, and
 * StripeCheckout and StripeWebhook talk to Stripe. Their failures become JSON error bodies through
 * error. The injected Clock supplies the current instant for entitlement and subscription checks,
 * and analytics events are sent only when a SendLinkAnalytics bean can be obtained.
 */
package com.eldanix.sendlink.plan;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.analytics.FirstTouch;
import com.eldanix.analytics.GuestSid;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.sendlink.SendLinkAnalytics;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Тариф «Send» по пространству: чтение ({@code GET /v1/send-plan} — план, расход,
 * цены) и оформление оплаты через Stripe Checkout ({@code POST /v1/send-plan/checkout}).
 *
 * <p>Страна для цены берётся из заголовка от CDN.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-plan.enabled", havingValue = "true")
@Tag(name = "Send plan", description = "Тариф отправки с отслеживанием (Stripe test)")
public class SendPlanController {

    private static final Logger log = LoggerFactory.getLogger(SendPlanController.class);
    /**
     * Base path of the plan read; the checkout, portal and cancel mappings use literal paths that
     * sit beside it.
     */
    public static final String PATH = "/v1/send-plan";
    /**
     * The webhook route takes no user principal and passes the Stripe-Signature header on to
     * StripeWebhook.receive.
     */
    public static final String WEBHOOK_PATH = "/v1/public/stripe/send-plan/webhook";

    /** Есть ли у пользователя доступ к пространству и можно ли им управлять. */
    @FunctionalInterface
    public interface Access {
        /**
         * write is true for checkout, portal and cancel, and false for the plan read.
         */
        boolean allowed(UUID requesterId, String workspaceId, boolean write);
    }

    private final SendEntitlements entitlements;
    private final SendPlanStore store;
    private final StripeCheckout checkout;
    private final StripeWebhook webhook;
    private final Access access;
    /**
     * Source of the current instant for the plan, cancel, portal, stub and webhook calls; the
     * package-private constructor lets a fixed clock be supplied.
     */
    private final Clock clock;
    /**
     * Gates the stub_ru provider in checkout; when false, that provider answers 501 and nothing is
     * stored.
     */
    private final boolean ruStub;

    /** Событие «стартовал платёж». */
    private static final String PRICE_CHECKOUT_STARTED = "checkout_started";

    /**
     * Аналитика необязательна: без бина события тихо пропускаются.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    private org.springframework.beans.factory.ObjectProvider<SendLinkAnalytics> priceEvents;

    /**
     * Package-private setter so the provider can be set without Spring field injection; a null
     * provider turns every analytics event off.
     */
    void setPriceEvents(org.springframework.beans.factory.ObjectProvider<SendLinkAnalytics> events) {
        this.priceEvents = events;
    }

    /**
     * Фиксирует «стартовал платёж» от авторизованного пользователя.
     */
    private void checkoutStarted(java.util.UUID userId, String workspaceId,
                                 String product, String from) {
        // A missing provider and a provider with no bean both make this a no-op, so checkout goes
        // ahead without analytics.
        SendLinkAnalytics analytics = priceEvents == null ? null : priceEvents.getIfAvailable();
        if (analytics == null) {
            return;
        }
        java.util.Map<String, Object> properties = new java.util.LinkedHashMap<>();
        properties.put("workspace_id", workspaceId);
        properties.put("product", product);
        // A null place is reported as other, so the property is present on every event.
        properties.put("place", from == null ? "other" : from);
        analytics.emit(userId, PRICE_CHECKOUT_STARTED, properties, false);
    }

    @Autowired
    public SendPlanController(SendEntitlements entitlements,
                              SendPlanStore store,
                              StripeCheckout checkout,
                              StripeWebhook webhook,
                              Access access,
                              @Value("${layers.send-plan.ru-stub.enabled:false}") boolean ruStub) {
        // The production path fixes the clock to UTC system time; ruStub is false when the
        // property is absent.
        this(entitlements, store, checkout, webhook, access, Clock.systemUTC(), ruStub);
    }

    /**
     * Shared by the public constructor and by callers that need a fixed clock.
     */
    SendPlanController(SendEntitlements entitlements,
                       SendPlanStore store,
                       StripeCheckout checkout,
                       StripeWebhook webhook,
                       Access access,
                       Clock clock,
                       boolean ruStub) {
        this.entitlements = entitlements;
        this.store = store;
        this.checkout = checkout;
        this.webhook = webhook;
        this.access = access;
        this.clock = clock;
        this.ruStub = ruStub;
    }

    /**
     * Цена Send по стране входа. Страна берётся из заголовка от CDN, а при его
     * отсутствии — из query.
     */
    @GetMapping("/v1/public/send-plan/price")
    @io.swagger.v3.oas.annotations.Operation(summary = "Цена Send по стране входа (для гостя)")
    public ResponseEntity<Object> publicPrice(
        @RequestParam(value = "country", required = false) String country,
        @org.springframework.web.bind.annotation.RequestHeader Map<String, String> headers
    ) {
        // A CDN header wins over the query parameter. The parameter is used only when no header
        // gave a valid code and it is exactly two letters after trimming; for example, ?country=de
        // becomes DE.
        String fromHeader = country(headers);
        if (fromHeader == null && country != null && country.trim().matches("(?i)[a-z]{2}")) {
            fromHeader = country.trim().toUpperCase(Locale.ROOT);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // priceCountry is null when the country has no regional price, but prices is still
        // computed from the same value.
        out.put("priceCountry", SendPlan.regionalPrice(fromHeader) ? fromHeader : null);
        out.put("prices", SendPlan.prices(fromHeader));
        // The free quota in this response is a fixed number here; it is not read from
        // entitlements.
        out.put("freeSendsPerMonth", 5);
        // The body depends on the viewer's country, so it is cached privately for ten minutes, and
        // Vary names country headers that change it.
        return ResponseEntity.ok()
            .cacheControl(org.springframework.http.CacheControl.maxAge(java.time.Duration.ofMinutes(10)).cachePrivate())
            .header("Vary", "CF-IPCountry, CloudFront-Viewer-Country")
            .body(out);
    }

    /** Состояние тарифа пространства + расход + цены для интерфейса. */
    @GetMapping(PATH)
    @io.swagger.v3.oas.annotations.Operation(summary = "Тариф отправки пространства: plan, used, limit, prices")
    public ResponseEntity<Object> plan(@RequestParam String workspaceId,
                                       @io.swagger.v3.oas.annotations.Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                       @org.springframework.web.bind.annotation.RequestHeader Map<String, String> headers) {
        // Read access is enough here (write=false).
        ResponseEntity<Object> denied = deny(user, workspaceId, false);
        if (denied != null) {
            return denied;
        }
        Instant now = clock.instant();
        SendEntitlements.SendCheck send = entitlements.canSend(workspaceId, now);
        Map<String, Object> out = new LinkedHashMap<>();
        // plan comes from the entitlement check at this instant: send when paid, else free.
        out.put("plan", send.paid() ? "send" : "free");
        // Тариф выдан сервером, а не оплатой.
        if (send.paid() && entitlements.granted(workspaceId, now)) {
            out.put("grantedBy", "partner-va");
        }
        // used is capped to limit for display; see displayedUsed.
        out.put("used", displayedUsed(send));
        out.put("limit", send.limit());
        out.put("canSend", send.allowed());
        // Analytics, reminders and clean download are reported as flags that follow the paid state
        // directly.
        out.put("analytics", send.paid());
        out.put("reminders", send.paid());
        out.put("cleanDownload", send.paid());
        // Подписи — по отдельному лимиту.
        SendEntitlements.SendCheck signs = entitlements.canSign(workspaceId, now);
        Map<String, Object> signSection = new LinkedHashMap<>();
        // Unlike the send count, the sign count is reported without capping.
        signSection.put("used", signs.used());
        signSection.put("limit", signs.limit());
        signSection.put("canSign", signs.allowed());
        out.put("signs", signSection);
        // subscription is left out of the body when the store has no row for the workspace.
        store.subscription(workspaceId).ifPresent(sub -> {
            Map<String, Object> subOut = new LinkedHashMap<>();
            subOut.put("provider", sub.provider());
            subOut.put("status", sub.status());
            subOut.put("interval", sub.interval());
            subOut.put("periodEnd", sub.periodEnd() == null ? null : sub.periodEnd().toString());
            // A null cancelAtPeriodEnd is reported as false.
            subOut.put("cancelAtPeriodEnd", Boolean.TRUE.equals(sub.cancelAtPeriodEnd()));
            // live is the subscription's own state at now, separate from plan, which comes from
            // entitlements.
            subOut.put("live", sub.liveAt(now));
            out.put("subscription", subOut);
        });
        // The reset instant of the monthly counters, derived by SendPlan from now.
        out.put("resetsAt", SendPlan.nextMonthStart(now).toString());
        // Unlike publicPrice, there is no query fallback here, so priceCountry may be null.
        String priceCountry = country(headers);
        out.put("prices", SendPlan.prices(priceCountry));
        out.put("priceCountry", priceCountry);
        out.put("stripe", checkout.enabled());
        out.put("ruStub", ruStub);
        out.put("upgradeUrl", entitlements.upgradeUrl(workspaceId));
        // noStore is used because usage and subscription state can change between requests.
        return ResponseEntity.ok().cacheControl(org.springframework.http.CacheControl.noStore()).body(out);
    }

    /** Stripe Checkout Session на тариф «Send». */
    @PostMapping("/v1/send-plan/checkout")
    @io.swagger.v3.oas.annotations.Operation(summary = "Stripe Checkout на тариф «Send» (только тестовый ключ)")
    public ResponseEntity<Object> checkout(@RequestBody(required = false) Map<String, Object> body,
                                           @io.swagger.v3.oas.annotations.Parameter(hidden = true) @CurrentUser UserPrincipal user,
                                           @org.springframework.web.bind.annotation.RequestHeader Map<String, String> headers) {
        // A missing body is treated as empty, so the missing workspaceId is then rejected in deny.
        Map<String, Object> in = body == null ? Map.of() : body;
        String workspaceId = in.get("workspaceId") == null ? null : in.get("workspaceId").toString();
        // write=true: starting a payment needs management rights on the workspace.
        ResponseEntity<Object> denied = deny(user, workspaceId, true);
        if (denied != null) {
            return denied;
        }
        // interval defaults to year; a value that parse rejects comes back as null and gives 400.
        SendPlan.Interval interval = SendPlan.Interval.parse(in.getOrDefault("interval", "year"));
        if (interval == null) {
            return error(400, "bad_interval");
        }

        // The stub provider is checked before any Stripe call; whether it takes effect depends on
        // ruStub.
        if ("stub_ru".equals(in.get("provider"))) {
            return ruStub(workspaceId, interval);
        }

        try {
            Object trigger = in.get("trigger");
            Object returnTo = in.get("returnTo");
            Object lang = in.get("lang");
            // from is cleaned once and that same value feeds both the event and the session.
            String from = PriceMoment.clean(in.get("from"));
            // The event is emitted before Stripe is called, so it is recorded even when create
            // then fails.
            checkoutStarted(user.getId(), workspaceId, "send", from);
            // Optional body fields go through as strings or null; the country comes only from CDN
            // headers, and the user id is sent as text.
            StripeCheckout.Session session = checkout.create(
                workspaceId, interval, user.getEmail(),
                trigger == null ? null : trigger.toString(),
                returnTo == null ? null : returnTo.toString(),
                country(headers),
                lang == null ? null : lang.toString(),
                from,
                user.getId() == null ? null : user.getId().toString()
            );
            return ResponseEntity.ok()
                .cacheControl(org.springframework.http.CacheControl.noStore())
                .body(Map.of("url", session.url()));
        } catch (StripeCheckout.Failed e) {
            // A Stripe failure carries its own HTTP status and code into the error body.
            return error(e.status, e.code);
        }
    }

    public static final String PUBLIC_PRICE_PATH = "/v1/public/send-plan/price";

    /**
     * Public link target with no user; the s query parameter carries the Checkout Session id.
     */
    public static final String RECOVER_PATH = "/v1/public/send-plan/recover";

    /** Событие «открыл ссылку восстановления оплаты». */
    public static final String CHECKOUT_RECOVERY_OPENED = "checkout_recovery_opened";

    // Готовую цель кэшируем на 10 минут, чтобы повторные переходы по той же ссылке
    // не обращались к Stripe.
    private final Cache<String, Map<String, Object>> recoverCache = Caffeine.newBuilder()
        .maximumSize(10_000)
        .expireAfterWrite(java.time.Duration.ofMinutes(10))
        .build();

    /**
     * Ссылка из письма о брошенной оплате: редирект 302 на recovery-URL Stripe,
     * а если он недоступен — обратно в документ (или на главную).
     */
    @GetMapping(RECOVER_PATH)
    @io.swagger.v3.oas.annotations.Operation(summary = "Ссылка письма о брошенной оплате: recovery Stripe или назад в документ")
    @SuppressWarnings("unchecked")
    public ResponseEntity<Object> recover(@RequestParam(value = "s", required = false) String sessionId) {
        // appBase is the app origin, used both for the home fallback and to build the document
        // return link.
        String app = checkout.appBase();
        String home = app + "/";
        Map<String, Object> target = null;
        // В Stripe идут только значения, похожие на id Checkout Session.
        if (sessionId != null && sessionId.matches("cs_(test|live)_[A-Za-z0-9]{1,200}")) {
            // A cached target skips the Stripe read entirely.
            target = recoverCache.getIfPresent(sessionId);
            if (target == null) {
                try {
                    target = recoverTarget(checkout.session(sessionId), app);
                } catch (StripeCheckout.Failed e) {
                    // A read failure is logged by code only and falls through to the home
                    // redirect.
                    log.info("[SendPlan] ссылка письма о брошенной оплате: сессия не прочитана ({})", e.code);
                }
                // Only non-null targets are cached, so a failed or rejected lookup is tried again
                // on the next click.
                if (target != null) {
                    recoverCache.put(sessionId, target);
                }
            }
        }
        // An id that fails the pattern, a failed read or a product not sold by email all leave
        // target null, so the user lands on app plus / and no event is sent.
        String location = home;
        if (target != null) {
            // The location and properties come from the possibly cached map, so repeat clicks
            // within ten minutes each emit the event again with the same properties.
            location = (String) target.get("location");
            Map<String, Object> cliProperties = (Map<String, Object>) target.get("event");
            SendLinkAnalytics analytics = priceEvents == null ? null : priceEvents.getIfAvailable();
            if (analytics != null) {
                // The event has no user id and is sent under the guest sid stored in the session
                // metadata; the callable returns null because only its side effect matters.
                GuestSid.with((String) target.get("sid"), () -> {
                    analytics.emit(null, CHECKOUT_RECOVERY_OPENED, cliProperties, false);
                    return null;
                });
            }
        }
        // A 302 with noStore, so each click reaches this handler again.
        return ResponseEntity.status(org.springframework.http.HttpStatus.FOUND)
            .cacheControl(org.springframework.http.CacheControl.noStore())
            .location(java.net.URI.create(location))
            .build();
    }

    /**
     * Цель перехода по ссылке восстановления и событие для аналитики; {@code null},
     * если сессии нет или её продукт не продаётся через письмо.
     */
    static Map<String, Object> recoverTarget(JsonNode session, String app) {
        // A null session gives null, which recover handles like an unreadable one.
        if (session == null) return null;
        JsonNode meta = session.path("metadata");
        // path and asText defaults turn missing nodes into empty text or 0 rather than throwing.
        String product = meta.path("product").asText("");
        // В recovery-ссылку просят только то, что продаем через письмо.
        if (!StripeWebhook.ABANDONABLE.contains(product)) return null;
        String from = "email-checkout-recovery";
        String location = null;
        // Recovery URL Stripe берём, только если он https, не просрочен и сессия не завершена.
        JsonNode rec = session.path("after_expiration").path("recovery");
        String url = rec.path("url").asText("");
        // expires_at is in epoch seconds; 0 means absent and counts as not expired.
        long expires = rec.path("expires_at").asLong(0L);
        // For example, an https URL with expires_at 0 and status open is used, while status
        // complete or an expired time falls back to the app link.
        if (url.startsWith("https://")
            && (expires == 0L || expires > Instant.now().getEpochSecond())
            && !"complete".equals(session.path("status").asText(""))) {
            location = url;
        }
        if (location == null) {
            // return_to goes through safeReturnTo; when that yields null, the path falls back to
            // the cancel page for the product.
            String back = StripeCheckout.safeReturnTo(meta.path("return_to").asText(null));
            String path = back != null ? back : "/pay/cancel?product=" + product;
            // from is joined with & or ? depending on whether the path already has a query; for
            // example, /pay/cancel?product=send becomes
            // /pay/cancel?product=send&from=email-checkout-recovery.
            location = app + path + (path.indexOf('?') >= 0 ? "&" : "?") + "from=" + from;
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("from", from);
        properties.put("product", product);
        // place uses the cleaned from metadata or else other, the same rule as checkoutStarted.
        String place = PriceMoment.clean(meta.path("from").asText(null));
        properties.put("place", place == null ? "other" : place);
        // Атрибуция канала первого касания.
        FirstTouch.ads(meta.path("first_touch").asText(null)).ifPresent(f -> properties.put("first_touch", f));
        // client_reference_id is reported as workspace_id, and only when it is not blank.
        String ws = session.path("client_reference_id").asText("");
        if (!ws.isBlank()) {
            properties.put("workspace_id", ws);
        }
        // target is document when the location starts with the app origin, else stripe.
        properties.put("target", location.startsWith(app) ? "document" : "stripe");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("location", location);
        out.put("event", properties);
        // sid may be null; recover passes it to GuestSid.with unchanged.
        out.put("sid", meta.path("sid").asText(null));
        return out;
    }

    /**
     * Портал самообслуживания Stripe — по сохранённому {@code stripe_customer}.
     */
    @PostMapping("/v1/send-plan/portal")
    @io.swagger.v3.oas.annotations.Operation(summary = "Open Stripe Customer Portal for the workspace subscription")
    public ResponseEntity<Object> portal(@RequestBody(required = false) Map<String, Object> body,
                                         @io.swagger.v3.oas.annotations.Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        Map<String, Object> in = body == null ? Map.of() : body;
        String workspaceId = in.get("workspaceId") == null ? null : in.get("workspaceId").toString();
        // Opening the portal needs write access.
        ResponseEntity<Object> denied = deny(user, workspaceId, true);
        if (denied != null) {
            return denied;
        }
        SendPlan.Subscription sub = store.subscription(workspaceId).orElse(null);
        // A portal is opened only for a Stripe subscription that is live now; a missing, stub or
        // expired one gives 404.
        if (sub == null || !"stripe".equals(sub.provider()) || !sub.liveAt(clock.instant())) {
            return error(404, "no_subscription");
        }
        try {
            Object returnTo = in.get("returnTo");
            Object lang = in.get("lang");
            // The portal session is created for the stored Stripe customer, and only its URL is
            // returned.
            StripeCheckout.Session portal = checkout.portal(
                sub.stripeCustomer(),
                returnTo == null ? null : returnTo.toString(),
                lang == null ? null : lang.toString()
            );
            return ResponseEntity.ok()
                .cacheControl(org.springframework.http.CacheControl.noStore())
                .body(Map.of("url", portal.url()));
        } catch (StripeCheckout.Failed e) {
            return error(e.status, e.code);
        }
    }

    /**
     * Заглушка кассы РФ: отмечает пространство платным без оплаты. Работает
     * только при включённом флаге {@code layers.send-plan.ru-stub.enabled}.
     */
    private ResponseEntity<Object> ruStub(String workspaceId, SendPlan.Interval interval) {
        // Without the flag, the provider answers 501 and nothing is stored.
        if (!ruStub) {
            return error(501, "ru_checkout_not_ready");
        }
        Instant now = clock.instant();
        // The period is counted in days: 365 for YEAR and 31 for any other interval.
        Instant end = interval == SendPlan.Interval.YEAR
            ? now.plus(365, java.time.temporal.ChronoUnit.DAYS)
            : now.plus(31, java.time.temporal.ChronoUnit.DAYS);
        // Stores an active stub_ru row ending at the computed instant, with the interval's code.
        store.upsert(
            new SendPlan.Subscription(workspaceId, "stub_ru", "active", end, null, null, interval.code()),
            now
        );
        log.warn("[SendPlan] ЗАГЛУШКА кассы РФ: пространство {} отмечено платным без оплаты", workspaceId);
        // The client is sent to upgradeUrl with stub set to true instead of to a payment page.
        return ResponseEntity.ok()
            .cacheControl(org.springframework.http.CacheControl.noStore())
            .body(Map.of("url", entitlements.upgradeUrl(workspaceId), "stub", true));
    }

    /**
     * Отмена в один клик: отключает продление (для Stripe — в самом Stripe),
     * доступ живёт до оплаченной даты.
     */
    @PostMapping("/v1/send-plan/cancel")
    @io.swagger.v3.oas.annotations.Operation(summary = "Отменить в один клик: доступ до конца оплаченного срока, без списаний")
    public ResponseEntity<Object> cancel(@RequestBody(required = false) Map<String, Object> body,
                                         @io.swagger.v3.oas.annotations.Parameter(hidden = true) @CurrentUser UserPrincipal user) {
        Map<String, Object> in = body == null ? Map.of() : body;
        String workspaceId = in.get("workspaceId") == null ? null : in.get("workspaceId").toString();
        // Cancelling needs write access.
        ResponseEntity<Object> denied = deny(user, workspaceId, true);
        if (denied != null) {
            return denied;
        }
        Instant now = clock.instant();
        SendPlan.Subscription sub = store.subscription(workspaceId).orElse(null);
        // A missing subscription, or one no longer live at now, gives 404.
        if (sub == null || !sub.liveAt(now)) {
            return error(404, "no_subscription");
        }
        // end starts as the stored period end; providers other than Stripe keep it.
        Instant end = sub.periodEnd();
        if ("stripe".equals(sub.provider())) {
            try {
                // Stripe отвечает датой конца оплаченного периода — если она есть, берём её.
                Instant fromStripe = checkout.cancelAtPeriodEnd(sub.stripeSubscription());
                if (fromStripe != null) {
                    end = fromStripe;
                }
            } catch (StripeCheckout.Failed e) {
                // On a Stripe failure nothing is written locally.
                return error(e.status, e.code);
            }
        }
        // The row keeps provider and status, takes the chosen end and sets cancelAtPeriodEnd to
        // true; the response echoes the same end.
        store.upsert(
            new SendPlan.Subscription(workspaceId, sub.provider(), sub.status(), end, null, null, null, true),
            now
        );
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("cancelAtPeriodEnd", true);
        out.put("periodEnd", end == null ? null : end.toString());
        return ResponseEntity.ok()
            .cacheControl(org.springframework.http.CacheControl.noStore())
            .body(out);
    }

    @PostMapping(WEBHOOK_PATH)
    @io.swagger.v3.oas.annotations.Operation(summary = "Вебхук Stripe (подпись Stripe-Signature обязательна)")
    public ResponseEntity<Object> webhook(@RequestBody(required = false) String payload,
                                          @RequestHeader(value = "Stripe-Signature", required = false) String signature) {
        try {
            // A null body becomes an empty string so receive always gets a payload; the signature
            // may still be null.
            String result = webhook.receive(payload == null ? "" : payload, signature, clock.instant());
            // result is whatever receive returns, echoed back to the caller.
            return ResponseEntity.ok(Map.of("received", true, "result", result));
        } catch (StripeWebhook.Rejected e) {
            // Rejected carries its own HTTP status and code.
            return error(e.status, e.code);
        }
    }

    /**
     * Returns null when the request may go on, otherwise the error to send; the checks run in
     * order: 401 with no user, 400 for a blank id, 400 for a non-UUID, then 403.
     */
    private ResponseEntity<Object> deny(UserPrincipal user, String workspaceId, boolean write) {
        if (user == null) {
            return error(401, "unauthorized");
        }
        if (workspaceId == null || workspaceId.isBlank()) {
            return error(400, "workspace_required");
        }
        // Формат id проверяем до проверки доступа.
        try {
            UUID.fromString(workspaceId);
        } catch (IllegalArgumentException e) {
            return error(400, "workspace_required");
        }
        if (!access.allowed(user.getId(), workspaceId, write)) {
            return error(403, "forbidden");
        }
        return null;
    }

    /**
     * HttpStatus.valueOf throws for a code it does not know, so callers must pass a standard HTTP
     * status.
     */
    private static ResponseEntity<Object> error(int status, String code) {
        // noStore: ответы с ошибками не кэшируются.
        return ResponseEntity.status(HttpStatus.valueOf(status))
            .cacheControl(org.springframework.http.CacheControl.noStore())
            .body(Map.of("error", code));
    }

    /** Расход для UI не превышает лимит. */
    static int displayedUsed(SendEntitlements.SendCheck send) {
        // A limit of zero or less counts as no cap and used is shown as it is; for example, used 7
        // and limit 5 show 5, while used 7 and limit 0 show 7.
        return send.limit() > 0 ? Math.min(send.used(), send.limit()) : send.used();
    }

    // order: Cloudflare → AWS → Vercel → общий x-country-code
    /** Страна из CDN-заголовков: первый заголовок с двухбуквенным кодом, в верхнем регистре. */
    public static String country(Map<String, String> headers) {
        // Null headers give null, as does a map with no matching header that holds a valid code.
        if (headers == null) {
            return null;
        }
        // Names are tried in this order and the first valid value wins; for example, a
        // three-character cf-ipcountry is skipped and an x-vercel-ip-country of fr returns FR.
        for (String name : List.of(
            "cf-ipcountry",
            "cloudfront-viewer-country",
            "x-vercel-ip-country",
            "x-country-code"
        )) {
            // Header names are compared ignoring case, since HTTP header names are
            // case-insensitive.
            String value = headers.entrySet().stream()
                .filter(e -> name.equalsIgnoreCase(e.getKey()))
                .map(Map.Entry::getValue)
                .findFirst().orElse(null);
            // An invalid value does not end the search; the next header name is tried.
            if (value != null && value.trim().matches("(?i)[a-z]{2}")) {
                return value.trim().toUpperCase(Locale.ROOT);
            }
        }
        return null;
    }

}
