/*
 * Serves the team plan HTTP endpoints: a public price grid, the workspace plan view and checkout
 * start. The two workspace endpoints first pass through deny, which checks the user, the UUID form
 * of the workspace id and access. They then read the store. Checkout also refuses with 409 when a
 * live subscription exists, records an analytics event, and returns the Stripe session URL. The
 * price zone comes from SendPlanController.country over the request headers, and TeamPlan.phPrice
 * decides PH or default. The injected Clock decides liveness and days left. Errors are JSON
 * objects with a single error code and no-store caching.
 */
package com.eldanix.teamplan;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.plan.PriceMoment;
import com.eldanix.sendlink.plan.SendPlanController;
import com.eldanix.sendlink.plan.StripeCheckout;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Team plan API: public price, the workspace's plan, trial and subscription, and Stripe checkout.
 * The price zone is derived from the request headers.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.team-plan.enabled", havingValue = "true")
@Tag(name = "Team plan", description = "\u041a\u043e\u043c\u0430\u043d\u0434\u043d\u044b\u0439 \u0442\u0430\u0440\u0438\u0444 Plus: \u0446\u0435\u043d\u0430 PH \u0438 \u043f\u0440\u043e\u0431\u043d\u044b\u0439 \u043c\u0435\u0441\u044f\u0446")
public class TeamPlanController {

    /** Analytics event name for a started checkout. */
    private static final String PRICE_CHECKOUT_STARTED = "checkout_started";

    /**
     * Optional: without analytics the checkout works the same, only no event is sent.
     */
    @Autowired(required = false)
    private ObjectProvider<SendLinkAnalytics> priceEvents;

    /**
     * Replaces the field-injected provider; passing null makes checkoutStarted a no-op.
     */
    void setPriceEvents(ObjectProvider<SendLinkAnalytics> events) {
        this.priceEvents = events;
    }

    private void checkoutStarted(UUID userId, String workspaceId, String product, String from) {
        // Both the provider and the bean behind it are optional, and either one missing skips the
        // event.
        SendLinkAnalytics analytics = priceEvents == null ? null : priceEvents.getIfAvailable();
        if (analytics == null) {
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("workspace_id", workspaceId);
        data.put("product", product);
        // A null moment is recorded as place "other".
        data.put("place", from == null ? "other" : from);
        analytics.emit(userId, PRICE_CHECKOUT_STARTED, data, false);
    }

    /**
     * Base path of the plan endpoint; the checkout mapping spells out the same prefix with
     * /checkout appended.
     */
    public static final String PATH = "/v1/team-plan";

    /**
     * Public price grid by country; no workspace or session needed.
     */
    public static final String PUBLIC_PRICE_PATH = "/v1/public/team-plan/price";

    private final TeamPlanStore store;
    private final TeamPlanCheckout checkout;
    private final SendPlanController.Access access;
    /**
     * The only source of now for trial and subscription liveness and for daysLeft; the
     * package-private constructor accepts another clock.
     */
    private final Clock clock;

    @Autowired
    public TeamPlanController(TeamPlanStore store, TeamPlanCheckout checkout, SendPlanController.Access access) {
        this(store, checkout, access, Clock.systemUTC());
    }

    TeamPlanController(TeamPlanStore store, TeamPlanCheckout checkout, SendPlanController.Access access, Clock clock) {
        this.store = store;
        this.checkout = checkout;
        this.access = access;
        this.clock = clock;
    }

    /** Price table for the landing page; cached privately and varying by the country headers. */
    @GetMapping(PUBLIC_PRICE_PATH)
    @Operation(summary = "\u0426\u0435\u043d\u0430 Plus \u0437\u0430 \u0447\u0435\u043b\u043e\u0432\u0435\u043a\u0430 \u0432 \u043c\u0435\u0441\u044f\u0446 \u043f\u043e \u0441\u0442\u0440\u0430\u043d\u0435 \u0432\u0445\u043e\u0434\u0430 (\u0434\u043b\u044f \u043b\u0435\u043d\u0434\u0438\u043d\u0433\u0430)")
    public ResponseEntity<Object> publicPrice(@RequestHeader Map<String, String> headers) {
        // Needs no user or workspace; only the country headers decide the result.
        String country = SendPlanController.country(headers);
        Map<String, Object> out = new LinkedHashMap<>();
        // PH for the Philippine zone, otherwise null.
        out.put("priceCountry", TeamPlan.phPrice(country) ? "PH" : null);
        out.put("prices", TeamPlan.prices(country));
        out.put("trialDays", TeamPlan.TRIAL_DAYS);
        // Cached privately for ten minutes. Vary lists both country headers, so a copy cached for
        // one country is not served for another.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.maxAge(Duration.ofMinutes(10)).cachePrivate())
                .header("Vary", "CF-IPCountry, CloudFront-Viewer-Country")
                .body(out);
    }

    @GetMapping(PATH)
    @Operation(summary = "\u0422\u0430\u0440\u0438\u0444 \u043a\u043e\u043c\u0430\u043d\u0434\u044b: plan, trial, prices, priceCountry")
    public ResponseEntity<Object> plan(
            @RequestParam String workspaceId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal user,
            @RequestHeader Map<String, String> headers
    ) {
        // Read access is enough here; checkout passes true for management access.
        ResponseEntity<Object> denied = deny(user, workspaceId, false);
        if (denied != null) {
            return denied;
        }

        Instant now = clock.instant();
        String country = SendPlanController.country(headers);
        Map<String, Object> out = new LinkedHashMap<>();
        // Falls back to FREE when the store has no plan for the workspace.
        out.put("plan", store.workspacePlan(workspaceId).orElse("FREE"));

        store.trial(workspaceId).ifPresent(t -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("plan", t.plan());
            m.put("endsAt", t.endsAt().toString());
            m.put("live", t.liveAt(now));
            // Counts remaining hours rounded up to whole days, after toHours truncates. For
            // example, 50 hours left gives 50/24 = 2.08, which rounds up to 3. With 30 minutes
            // left, toHours gives 0, so daysLeft is 0 while live is still true.
            m.put("daysLeft", t.liveAt(now)
                    ? (int) Math.ceil(Duration.between(now, t.endsAt()).toHours() / 24.0)
                    : 0);
            m.put("outcome", t.outcome());
            out.put("trial", m);
        });

        store.subscription(workspaceId).ifPresent(s -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("status", s.status());
            m.put("seats", s.seats());
            // periodEnd may be null and is then sent as null.
            m.put("periodEnd", s.periodEnd() == null ? null : s.periodEnd().toString());
            m.put("live", s.liveAt(now));
            out.put("subscription", m);
        });

        // The same store seat count is sent as the checkout quantity.
        out.put("seats", store.seats(workspaceId));
        out.put("priceCountry", TeamPlan.phPrice(country) ? "PH" : null);
        out.put("prices", TeamPlan.prices(country));
        out.put("stripe", checkout.enabled());
        // no-store, because the body depends on the user and on the current time.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(out);
    }

    /**
     * Starts a team subscription. The seat count comes from the server, not from the body.
     * A workspace with a live subscription gets 409 instead of a second one.
     */
    @PostMapping("/v1/team-plan/checkout")
    @Operation(summary = "Stripe Checkout \u043d\u0430 Plus: \u0446\u0435\u043d\u0430 \u043f\u043e \u0441\u0442\u0440\u0430\u043d\u0435, \u0437\u0430 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0430")
    public ResponseEntity<Object> checkout(
            @RequestBody(required = false) Map<String, Object> body,
            @Parameter(hidden = true) @CurrentUser UserPrincipal user,
            @RequestHeader Map<String, String> headers
    ) {
        // A missing body acts like an empty one and ends in 400 workspace_required.
        Map<String, Object> payload = body == null ? Map.of() : body;
        // Any non-null value is turned into a string, and deny then checks that it is a UUID.
        String workspaceId = payload.get("workspaceId") == null ? null : payload.get("workspaceId").toString();
        ResponseEntity<Object> denied = deny(user, workspaceId, true);
        if (denied != null) {
            return denied;
        }
        // Checked before contacting Stripe. A stored subscription that is not live at this instant
        // still allows a new checkout.
        if (store.subscription(workspaceId).map(s -> s.liveAt(clock.instant())).orElse(false)) {
            return error(409, "already_paid");
        }
        try {
            Object returnTo = payload.get("returnTo");
            // Cleaned here for the analytics event; create cleans the value again before writing
            // it into the metadata.
            String from = PriceMoment.clean(payload.get("from"));
            // Emitted before create, so a checkout that then fails with StripeCheckout.Failed is
            // still counted as started.
            checkoutStarted(user.getId(), workspaceId, TeamPlan.PRODUCT, from);
            StripeCheckout.Session s = checkout.create(
                    workspaceId,
                    store.seats(workspaceId),
                    user.getEmail(),
                    SendPlanController.country(headers),
                    returnTo == null ? null : returnTo.toString(),
                    from,
                    user.getId() == null ? null : user.getId().toString()
            );
            // Only the session URL is returned to the client.
            return ResponseEntity.ok()
                    .cacheControl(CacheControl.noStore())
                    .body(Map.of("url", s.url()));
        } catch (StripeCheckout.Failed e) {
            // Failed carries its own status and code, for example 503 and stripe_disabled. Other
            // exceptions are not caught here.
            return error(e.status, e.code);
        }
    }

    /**
     * 401 without a user; 400 when the workspace id is missing, blank or not a UUID;
     * 403 when the user has no access (management access for checkout).
     */
    private ResponseEntity<Object> deny(UserPrincipal user, String workspaceId, boolean manage) {
        // The checks run in a fixed order: 401 before any 400, and 400 before 403.
        if (user == null) {
            return error(401, "unauthorized");
        }
        if (workspaceId == null || workspaceId.isBlank()) {
            return error(400, "workspace_required");
        }
        try {
            // The parsed UUID is discarded; only the parse is a check, and the original string is
            // passed on to access and the store.
            UUID.fromString(workspaceId);
        } catch (IllegalArgumentException e) {
            return error(400, "workspace_required");
        }
        if (!access.allowed(user.getId(), workspaceId, manage)) {
            return error(403, "forbidden");
        }
        return null;
    }

    private static ResponseEntity<Object> error(int status, String code) {
        // HttpStatus.valueOf throws IllegalArgumentException for a code with no matching constant.
        return ResponseEntity.status(HttpStatus.valueOf(status))
                .cacheControl(CacheControl.noStore())
                .body(Map.of("error", code));
    }
}
