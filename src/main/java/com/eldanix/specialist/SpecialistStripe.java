/*
 * Connects the specialist seat subscription to Stripe in two directions. checkout builds a
 * subscription Checkout session that tags the session and the subscription with product
 * "specialist" and the specialist's id. receive verifies a webhook's signature, picks out paid
 * invoices carrying that tag, and passes the invoice id, amount and currency to
 * SpecialistService.seatPaid. Refusals from Stripe calls and from signature checks come out as
 * Failed, with an HTTP status and a short code.
 */
package com.eldanix.specialist;

import com.eldanix.sendlink.plan.StripeCheckout;
import com.eldanix.sendlink.plan.StripeWebhook;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stripe for the specialist seat ({@value SpecialistService#SEAT_USD_MONTH} USD a month): a
 * subscription Checkout session per specialist, and the signed webhook that credits each paid
 * invoice to the specialist through {@link SpecialistService#seatPaid}.
 */
public class SpecialistStripe {

    /** A refusal with an HTTP status and a short code. */
    public static class Failed extends RuntimeException {
        /**
         * Meant to be used as the HTTP status of the response, next to the short code.
         */
        public final int status;
        public final String code;

        public Failed(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    public record Session(String id, String url) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final StripeCheckout checkout;
    private final StripeWebhook webhook;
    private final String appBase;
    private final String price;
    private final SpecialistService service;

    public SpecialistStripe(String secretKey, String webhookSecret, String apiBase, String appBase, String price,
                            boolean live, SpecialistService service) {
        this.checkout = new StripeCheckout(secretKey, apiBase, appBase, price, null, live);
        this.webhook = new StripeWebhook(webhookSecret, null);
        // Trailing slashes are removed so that the paths added in checkout are joined with exactly
        // one slash. A null base becomes empty.
        this.appBase = appBase == null ? "" : appBase.trim().replaceAll("/+$", "");
        // A blank price is stored as null, and checkout then refuses with 503.
        this.price = price == null || price.isBlank() ? null : price.trim();
        this.service = service;
    }

    /** A subscription Checkout session for the specialist's seat. */
    public Session checkout(UUID specialist, String email) {
        // Sessions are refused with 503 when Stripe Checkout is disabled or no price is
        // configured.
        if (!checkout.enabled() || price == null) throw new Failed(503, "stripe_disabled");
        Map<String, String> p = new LinkedHashMap<>();
        p.put("mode", "subscription");
        p.put("line_items[0][price]", price);
        p.put("line_items[0][quantity]", "1");
        p.put("client_reference_id", specialist.toString());
        p.put("metadata[product]", "specialist");
        p.put("metadata[user_id]", specialist.toString());
        // The same tags are also set on the subscription, so its invoices carry them as
        // subscription_details.metadata, which is where receive looks first.
        p.put("subscription_data[metadata][product]", "specialist");
        p.put("subscription_data[metadata][user_id]", specialist.toString());
        if (email != null && !email.isBlank()) p.put("customer_email", email);
        p.put("success_url", appBase + "/specialists/inbox?checkout=returned");
        p.put("cancel_url", appBase + "/specialists/inbox");
        try {
            StripeCheckout.Session s = checkout.createSession(p);
            return new Session(s.id(), s.url());
        } catch (StripeCheckout.Failed e) {
            // Stripe's status and code are passed on unchanged in this class's own exception type.
            throw new Failed(e.status, e.code);
        }
    }

    /** Handles a signed webhook event; paid seat invoices are credited, everything else is ignored. */
    public String receive(String payload, String signature, Instant now) {
        try {
            // The signature is checked before the body is parsed, so an unsigned or altered
            // payload is refused without being read.
            webhook.verify(payload, signature, now);
        } catch (StripeWebhook.Rejected e) {
            throw new Failed(e.status, e.code);
        }
        JsonNode event;
        try {
            event = JSON.readTree(payload);
        } catch (Exception e) {
            throw new Failed(400, "bad_payload");
        }
        String type = event.path("type").asText("");
        // Both invoice event types count as payment. Any other event type is acknowledged as
        // "ignored" and has no effect.
        if (!"invoice.paid".equals(type) && !"invoice.payment_succeeded".equals(type)) return "ignored";
        JsonNode invoice = event.path("data").path("object");
        JsonNode meta = invoice.path("subscription_details").path("metadata");
        if (!"specialist".equals(meta.path("product").asText(null))) {
            // When the invoice has no subscription tag, the metadata of its first line item is
            // used instead.
            meta = invoice.path("lines").path("data").path(0).path("metadata");
        }
        if (!"specialist".equals(meta.path("product").asText(null))) return "ignored";
        UUID specialist;
        try {
            // A missing or malformed user id turns the event into "ignored" instead of an error.
            specialist = UUID.fromString(meta.path("user_id").asText(""));
        } catch (IllegalArgumentException e) {
            return "ignored";
        }
        try {
            // A missing invoice id or currency is passed as null, and a missing amount is passed
            // as 0. If the service refuses the payment, the event is reported as "ignored".
            service.seatPaid(specialist, invoice.path("id").asText(null), invoice.path("amount_paid").asLong(0),
                    invoice.path("currency").asText(null));
        } catch (SpecialistService.Rejected e) {
            return "ignored";
        }
        return "seat_paid";
    }
}
