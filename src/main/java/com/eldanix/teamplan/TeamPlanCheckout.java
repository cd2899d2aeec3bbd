/*
 * Builds and submits Stripe Checkout subscription sessions for the team plan, billed per seat. The
 * shorter create overloads pass null for the missing arguments into the seven-argument create.
 * That create refuses to run without a Stripe client and asks params for the base form. It then
 * adds the cleaned price moment and the guest session id, rewrites the cancel URL, and hands the
 * form to StripeCheckout for recovery data and session creation. params picks the price zone from
 * the country, tags both session and subscription with the workspace, and uses either a configured
 * Stripe price id or inline amounts from TeamPlan.
 */
package com.eldanix.teamplan;

import com.eldanix.analytics.GuestSid;
import com.eldanix.sendlink.plan.PriceMoment;
import com.eldanix.sendlink.plan.StripeCheckout;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stripe Checkout subscription for the team plan, billed per seat.
 * The workspace and product are carried in the session and subscription metadata.
 */
public class TeamPlanCheckout {

    /**
     * May be null when no StripeCheckout bean exists; enabled and create check for that, and
     * params then uses an empty app base.
     */
    private final StripeCheckout stripe;

    /**
     * Stripe price id for the default zone; when it is null, the USD amount is sent inline as
     * price_data.
     */
    private final String priceMonth;
    /** Stripe price id for the PH zone; without it the PH amount is sent inline. */
    private final String priceMonthPh;

    public TeamPlanCheckout(
            StripeCheckout stripe,
            String priceMonth,
            String priceMonthPh
    ) {
        this.stripe = stripe;
        // Blank property values become null here, so an empty setting falls back to inline
        // price_data instead of sending an empty price id.
        this.priceMonth = blankToNull(priceMonth);
        this.priceMonthPh = blankToNull(priceMonthPh);
    }

    /** Whether a checkout can be started (Stripe is configured). */
    public boolean enabled() {
        // Needs both a client and the client's own enabled flag; the controller exposes this
        // result as the stripe field.
        return stripe != null && stripe.enabled();
    }

    /**
     * Starts a checkout for the workspace. {@code seats} is the initial quantity;
     * {@code from} is stored in the metadata and {@code userId} is passed to
     * {@link StripeCheckout#withRecovery}.
     */
    public StripeCheckout.Session create(String workspaceId,
                                         int seats,
                                         String email,
                                         String country,
                                         String returnTo) {
        // Passes null for from, and the next overload passes null for userId, so every entry point
        // runs the same seven-argument create.
        return create(workspaceId, seats, email, country, returnTo, null);
    }

    public StripeCheckout.Session create(String workspaceId,
                                         int seats,
                                         String email,
                                         String country,
                                         String returnTo,
                                         String from) {
        return create(workspaceId, seats, email, country, returnTo, from, null);
    }

    public StripeCheckout.Session create(String workspaceId,
                                         int seats,
                                         String email,
                                         String country,
                                         String returnTo,
                                         String from,
                                         String userId) {
        // The controller turns this StripeCheckout.Failed into a 503 JSON error with code
        // stripe_disabled.
        if (stripe == null) {
            throw new StripeCheckout.Failed(503, "stripe_disabled");
        }
        Map<String, String> form = params(workspaceId, seats, email, country, returnTo);
        // The moment is stored only when PriceMoment.clean returns non-null. It goes on both the
        // session and the subscription metadata.
        String moment = PriceMoment.clean(from);
        if (moment != null) {
            form.put("metadata[from]", moment);
            form.put("subscription_data[metadata][from]", moment);
        }
        String sid = GuestSid.current();
        // The guest session id is added only when GuestSid has one for the current call and the
        // form has no sid yet.
        if (sid != null && !form.containsKey("metadata[sid]")) {
            form.put("metadata[sid]", sid);
        }
        // Runs after params, so returnedUrl gets the cancel URL already chosen there, together
        // with the product code and the cleaned moment.
        form.put("cancel_url", StripeCheckout.returnedUrl(form.get("cancel_url"), TeamPlan.PRODUCT, moment));
        // Called on the form before createSession, so any parameters it puts in are sent in the
        // same session request.
        StripeCheckout.withRecovery(form, userId, returnTo);
        return stripe.createSession(form);
    }

    // Builds the Stripe Checkout form parameters without calling Stripe.
    Map<String, String> params(
            String workspaceId,
            int seats,
            String email,
            String country,
            String returnTo
    ) {
        // With no client, app is empty and both URLs below start with the path alone.
        String app = stripe == null ? "" : stripe.appBase();

        boolean ph = TeamPlan.phPrice(country);
        // Goes into metadata as PH or default; for example, country " ph " is trimmed and
        // upper-cased by phPrice and gives PH.
        String priceCountry = ph ? "PH" : "default";

        Map<String, String> p = new LinkedHashMap<>();
        p.put("mode", "subscription");

        // Null means no return path; this one value decides both the returnTo suffix on the
        // success URL and the cancel target.
        String back = StripeCheckout.safeReturnTo(returnTo);
        String success = app + "/pay/success?product=" + TeamPlan.PRODUCT + "&session_id={CHECKOUT_SESSION_ID}&ws=" + URLEncoder.encode(workspaceId,
                StandardCharsets.UTF_8);
        if (back != null) {
            success += "&returnTo=" + URLEncoder.encode(back, StandardCharsets.UTF_8);
        }
        p.put("success_url", success);
        // Cancel goes back to the allowed return path on the app base, and otherwise to the
        // generic cancel page for this product.
        p.put("cancel_url", back != null ? app + back : app + "/pay/cancel?product=" + TeamPlan.PRODUCT);

        // The workspace is the reference of the session and of the subscription.
        p.put("client_reference_id", workspaceId);
        // Workspace, product, price zone, plan and interval go on the session metadata.
        p.put("metadata[workspace_id]", workspaceId);
        p.put("metadata[product]", TeamPlan.PRODUCT);
        p.put("metadata[plan]", "PAID");
        p.put("metadata[price_country]", priceCountry);
        p.put("metadata[interval]", "month");

        // The workspace, product and price zone are repeated under subscription_data, so the
        // subscription carries them as well as the session; plan and interval are set on the
        // session only.
        p.put("subscription_data[metadata][workspace_id]", workspaceId);
        p.put("subscription_data[metadata][product]", TeamPlan.PRODUCT);
        p.put("subscription_data[metadata][price_country]", priceCountry);

        p.put("billing_address_collection", "required");

        // Seats are the quantity; the buyer may adjust it between 1 and 500.
        p.put("line_items[0][quantity]", Integer.toString(Math.max(1, seats)));
        // The line above raises any seat count below 1 to 1, so seats 0 or -3 both send quantity
        // 1; the buyer can still change it within 1 to 500.
        p.put("line_items[0][adjustable_quantity][enabled]", "true");
        p.put("line_items[0][adjustable_quantity][minimum]", "1");
        p.put("line_items[0][adjustable_quantity][maximum]", "500");

        // A configured price id for the chosen zone wins over the inline amounts.
        String price = ph ? priceMonthPh : priceMonth;
        if (price != null) {
            p.put("line_items[0][price]", price);
        } else {
            p.put("line_items[0][price_data][currency]", "usd");
            // Inline amounts are in USD cents, 500 for PH and 900 otherwise. The PHP amount in
            // TeamPlan is not used here.
            p.put("line_items[0][price_data][unit_amount]", Long.toString(ph ? TeamPlan.PH_MONTH_CENTS : TeamPlan.USD_MONTH_CENTS));
            p.put("line_items[0][price_data][recurring][interval]", "month");
            p.put("line_items[0][price_data][product_data][name]", "Layers Plus");
        }

        if (email != null && !email.isBlank()) {
            // A null or blank email is left out; a kept email is trimmed.
            p.put("customer_email", email.trim());
        }

        p.put("locale", "en");

        return p;
    }

    private static String blankToNull(String s) {
        // Kept values are also trimmed.
        return s == null || s.isBlank() ? null : s.trim();
    }
}
