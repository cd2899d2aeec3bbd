package com.eldanix.network.confirmation;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Posts a signed exchange as JSON to the correspondent's endpoint.
 *
 * <p>This class knows nothing about persistence: it only performs the HTTP call and
 * reports the outcome.
 */
@Component
public class ContactRequestSender {

    private static final Logger log = LoggerFactory.getLogger(ContactRequestSender.class);

    /** Backoff base: the delay is this times 2^attempts, so 10, 20, 40... minutes. */
    private static final long BASE_BACKOFF_MINUTES = 5;

    /** Ceiling on the backoff delay. */
    private static final long MAX_BACKOFF_MINUTES = 360; // 6 hours

    private final ObjectMapper json;
    private final HttpClient http;
    private final Duration timeout;

    @Autowired
    public ContactRequestSender(ObjectMapper json) {
        // The connect attempt times out after 10 s and the whole request after 20 s. NORMAL
        // redirects are followed, except from https to http.
        this(json,
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build(),
                Duration.ofSeconds(20));
    }

    /** Lets a caller supply its own client and timeout. */
    ContactRequestSender(ObjectMapper json, HttpClient http, Duration timeout) {
        this.json = json;
        this.http = http;
        this.timeout = timeout;
    }

    /** Hand a signed Request to its recipient. Never throws: a failure is returned for retry.*/
    public Delivery deliverRequest(String endpoint, Map<String, Object> wireBody) {
        return post(base(endpoint) + "/v1/network/contact-requests/inbound", wireBody);
    }

    /** Hand a signed decision back to the requesting node. Same contract. */
    public Delivery deliverDecision(String endpoint, Map<String, Object> wireBody) {
        return post(base(endpoint) + "/v1/network/contact-requests/decisions", wireBody);
    }

    private Delivery post(String url, Map<String, Object> body) {
        URI target;
        try {
            // A malformed address gives a failure rather than an exception, which keeps the
            // never-throws contract. A null or blank endpoint leaves a relative path, which the
            // request builder rejects and the catch below turns into a failure.
            target = URI.create(url);
        } catch (RuntimeException e) {
            return Delivery.failed("address is not a URL");
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(target)
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 2xx counts as a failure to retry, including a redirect that was
            // not followed.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                return Delivery.delivered();
            }
            return Delivery.failed("HTTP " + response.statusCode());
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // Unreachable correspondent, DNS failure, TLS error: all the same to us.
            log.debug("network: {} did not take the delivery: {}", target, e.toString());
            return Delivery.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * When the next attempt to reach a correspondent should be made, given how many have
     * already failed. The delay doubles per attempt up to the ceiling.
     */
    public static Date backoff(Date now, Integer attempts) {
        // A null count or one below 1 counts as 1, and one above 10 counts as 10, which keeps the
        // shift small. Examples: 1 gives 10 min, 3 gives 40, 6 gives 320, and 7 or more are capped
        // at 360.
        int n = attempts == null ? 1 : Math.max(1, Math.min(attempts, 10));
        long minutes = Math.min(MAX_BACKOFF_MINUTES, BASE_BACKOFF_MINUTES * (1L << n));
        return Date.from(now.toInstant().plus(Duration.ofMinutes(minutes)));
    }

    private static String base(String endpoint) {
        String e = endpoint == null ? "" : endpoint.trim();
        // Trailing slashes are stripped so that "host/" and "host" both give a single slash before
        // the path.
        while (e.endsWith("/")) {
            e = e.substring(0, e.length() - 1);
        }
        return e;
    }

    /** Outcome of one delivery. {@code ok} false means retry rather than give up. */
    public record Delivery(boolean ok, String error) {
        public static Delivery delivered() {
            return new Delivery(true, null);
        }

        public static Delivery failed(String error) {
            // A null reason becomes "unreachable", so a failed Delivery always carries a non-null
            // error.
            return new Delivery(false, error == null ? "unreachable" : error);
        }
    }
}
