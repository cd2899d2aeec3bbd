package com.eldanix.network.primarycontact;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Delivers outbound reception messages and calls to the recipient node's front door.
 *
 * <p><b>A transport, not an interpretation.</b> Each call makes one attempt and reports it as a
 * {@link Delivery}; nothing in here touches an entity or a repository, and there is no retrying of its
 * own — when to try again is the caller's decision, with {@link #backoff} giving the next moment.
 */
@Component
public class PrimaryContactMessageSender {

    private static final Logger log = LoggerFactory.getLogger(PrimaryContactMessageSender.class);

    /** Delay after the first failed attempt is twice this; it doubles with every further attempt. */
    private static final long BASE_BACKOFF_MINUTES = 5;
    /** Six hours — the ceiling on the delay. */
    private static final long MAX_BACKOFF_MINUTES = 360;

    private final ObjectMapper json;
    private final HttpClient http;
    private final Duration timeout;

    @Autowired
    public PrimaryContactMessageSender(ObjectMapper json) {
        this(json,
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build(),
                Duration.ofSeconds(20));
    }

    /** Constructor with an injectable HTTP client and request timeout. */
    PrimaryContactMessageSender(ObjectMapper json, HttpClient http, Duration timeout) {
        this.json = json;
        this.http = http;
        this.timeout = timeout;
    }

    /**
     * @param endpoint the recipient node's public endpoint
     * @param label    the label of the recipient node's front door
     * @param wireBody the body sent as JSON
     */
    public Delivery deliverMessage(String endpoint, String label, Map<String, Object> wireBody) {
        return post(base(endpoint) + "/v1/network/primary-contacts/" + seg(label) + "/message", wireBody);
    }

    public Delivery deliverCall(String endpoint, String label, Map<String, Object> wireBody) {
        return post(base(endpoint) + "/v1/network/primary-contacts/" + seg(label) + "/call", wireBody);
    }

    private Delivery post(String url, Map<String, Object> body) {
        final URI target;
        try {
            // A malformed URL becomes a failed Delivery instead of an exception, so callers only
            // ever branch on Delivery.
            target = URI.create(url);
        } catch (RuntimeException e) {
            return Delivery.failed("address is not a URL");
        }
        try {
            // An empty endpoint yields a relative path. The builder rejects it as lacking an http
            // scheme, and the catch below reports that as a failed delivery.
            final HttpRequest request = HttpRequest.newBuilder(target)
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))
                    .build();
            // Blocks the calling thread for up to the request timeout (20 s by default), after a
            // connect limit of 10 s. Redirects are followed first, so the status checked is the
            // final one.
            final HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // Any non-2xx counts as a failed delivery.
                return Delivery.failed("HTTP " + response.statusCode());
            }
            return Delivery.delivered();
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.debug("network: {} did not take the reception delivery: {}", target, e.toString());
            // The error text is the exception's simple class name and message, e.g.
            // "ConnectException: null".
            return Delivery.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * When a delivery that keeps failing should be retried, measured from {@code now}.
     *
     * <p>Exponential: five minutes doubled per attempt (attempts clamped to 1..10), capped at six hours.
     *
     * @param attempts how many times delivery has been attempted so far
     */
    public static Date backoff(Date now, Integer attempts) {
        // Null, zero and negative counts all act as 1, and counts above 10 act as 10, which keeps
        // the shift small.
        final int clamped = attempts == null ? 1 : Math.max(1, Math.min(attempts, 10));
        // Examples: 1 attempt gives 10 min, 2 gives 20, 5 gives 160, 6 gives 320, and 7 would give
        // 640, so it is capped at 360.
        final long minutes = Math.min(MAX_BACKOFF_MINUTES, BASE_BACKOFF_MINUTES * (1L << clamped));
        return Date.from(now.toInstant().plus(Duration.ofMinutes(minutes)));
    }

    private static String seg(String label) {
        final String l = label == null ? "" : label.trim();
        // URLEncoder uses form encoding: "/" becomes "%2F", so a label cannot add path segments,
        // and the "+" it gives for a space is turned into "%20" for the path. A null label gives
        // an empty segment.
        return URLEncoder.encode(l, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String base(String endpoint) {
        String e = endpoint == null ? "" : endpoint.trim();
        while (e.endsWith("/")) {
            e = e.substring(0, e.length() - 1);
        }
        return e;
    }

    /** Outcome of one delivery attempt. */
    public record Delivery(boolean ok, String error) {

        public static Delivery delivered() {
            return new Delivery(true, null);
        }

        public static Delivery failed(String error) {
            // A null error is reported as "unreachable", so a failed Delivery always carries text.
            return new Delivery(false, error == null ? "unreachable" : error);
        }
    }
}
