/*
 * Sends a JSON-serialized map by HTTP POST to the mirror path under a given base address and
 * reports every outcome as a Delivery value instead of an exception. mirror normalizes the base
 * and appends the path. post parses the URI, serializes the body, sends it and classifies the
 * status code. Any exception or status outside 2xx becomes a failed Delivery with a short reason.
 * The HTTP client and the per-request timeout are fixed at construction and shared by all calls.
 */
package com.eldanix.network.share;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Posts a mirror wire body to a registry's {@code /v1/network/shares/mirror} endpoint.
 * <p>
 * A delivery never throws: whether the mirror took is reported as a {@link Delivery}.
 */
@Component
public class ShareMirrorSender {

    /**
     * Written only when sending throws, at debug level; non-2xx statuses and bad URLs are not
     * logged.
     */
    private static final Logger log = LoggerFactory.getLogger(ShareMirrorSender.class);

    private final ObjectMapper json;
    private final HttpClient http;
    private final Duration timeout;

    @Autowired
    public ShareMirrorSender(ObjectMapper json) {
        // The default client allows 10 s to connect and follows redirects except HTTPS-to-HTTP; 20
        // s is the per-request timeout applied in post.
        this(json, HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build(), Duration.ofSeconds(20));
    }

    /**
     * Package-private, so a caller in this package can supply its own client and timeout.
     */
    ShareMirrorSender(ObjectMapper json, HttpClient http, Duration timeout) {
        this.json = json;
        this.http = http;
        this.timeout = timeout;
    }

    /** Outcome of one delivery; {@code error} is set only when it failed. */
    public record Delivery(boolean ok, String error) {
        public static Delivery delivered() { return new Delivery(true, null); }
        /**
         * A null reason is replaced with "unreachable", so a failed Delivery always carries a
         * non-null error.
         */
        public static Delivery failed(String error) { return new Delivery(false, error == null ? "unreachable" : error); }
    }

    /** POST a mirror wire body to one registry. Never throws. */
    public Delivery mirror(String mirrorBaseUrl, Map<String, Object> wireBody) {
        // Trailing slashes are cut first, so a base ending in "//" still yields a single slash
        // before the path.
        return post(base(mirrorBaseUrl) + "/v1/network/shares/mirror", wireBody);
    }

    private Delivery post(String url, Map<String, Object> body) {
        URI target;
        try {
            // URI.create throws IllegalArgumentException on malformed syntax; returning here means
            // target is always set in the catch below.
            target = URI.create(url);
        } catch (RuntimeException e) {
            return Delivery.failed("address is not a URL");
        }
        try {
            // A scheme other than http or https makes the builder throw, and a serialization
            // failure throws too; both land in the catch below as failed deliveries.
            HttpRequest request = HttpRequest.newBuilder(target)
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // The response body is ignored; for example, a 404 becomes the error "HTTP 404".
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return Delivery.failed("HTTP " + response.statusCode());
            }
            return Delivery.delivered();
        } catch (Exception e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers further up the stack.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.debug("network: {} did not take the mirror: {}", target, e.toString());
            // The reason is the exception's simple class name plus its message, and reads "...:
            // null" when the message is absent.
            return Delivery.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** Trims the address and cuts its trailing slashes. */
    private static String base(String endpoint) {
        // A null endpoint becomes empty, so the URL is just the bare path; it has no scheme and
        // fails in post.
        String trimmed = endpoint == null ? "" : endpoint.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }
}
