/*
 * Posts a signed notice as JSON to one peer's relocation or tombstone endpoint and reports the
 * outcome as a Delivery value. Only a 2xx answer counts as delivered, and every failure becomes a
 * failed Delivery with a short reason. The shared HttpClient and per-request timeout are fixed at
 * construction.
 */
package com.eldanix.network.notice;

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
 * Outbound delivery of a signed notice to one directory peer.
 *
 * <p>A failed delivery is not retried here; it is reported back to the caller
 * together with the reason.
 */
@Component
public class NoticeSender {

    private static final Logger log = LoggerFactory.getLogger(NoticeSender.class);

    private final ObjectMapper json;
    private final HttpClient http;
    private final Duration timeout;

    /**
     * Default wiring uses a 10-second connect timeout and a 20-second request timeout. NORMAL
     * redirect handling follows redirects except from HTTPS to HTTP.
     */
    @Autowired
    public NoticeSender(ObjectMapper json) {
        this(json,
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build(),
                Duration.ofSeconds(20));
    }

    /**
     * Lets code in the same package supply its own client and timeout.
     */
    NoticeSender(ObjectMapper json, HttpClient http, Duration timeout) {
        this.json = json;
        this.http = http;
        this.timeout = timeout;
    }

    /** Outcome of one delivery attempt; {@code ok=false} carries the reason. */
    public record Delivery(boolean ok, String error) {
        public static Delivery delivered() {
            return new Delivery(true, null);
        }

        public static Delivery failed(String error) {
            // A null reason is replaced with "unreachable", so a failed delivery always carries
            // text.
            return new Delivery(false, error == null ? "unreachable" : error);
        }
    }

    public Delivery deliverRelocation(String baseUrl, Map<String, Object> signedPayload) {
        return post(base(baseUrl) + "/v1/network/notices/relocation", signedPayload);
    }

    public Delivery deliverTombstone(String baseUrl, Map<String, Object> signedPayload) {
        return post(base(baseUrl) + "/v1/network/notices/tombstone", signedPayload);
    }

    private Delivery post(String url, Map<String, Object> body) {
        // Every failure, including a malformed stored base URL, becomes a failed
        // Delivery instead of an exception for the caller.
        URI target;
        try {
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
            // This call blocks until the response arrives or the request timeout passes. Redirects
            // are already followed, so 3xx only shows up here when a redirect was not followed.
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // Only the status code is reported, not the response body.
                return Delivery.failed("HTTP " + response.statusCode());
            }
            return Delivery.delivered();
        } catch (Exception e) {
            // Restores the interrupt flag so the interruption stays visible to the caller even
            // though it is turned into a failed Delivery.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.debug("network: {} did not take the notice: {}", target, e.toString());
            // The reason is the exception's simple class name and message; a message-less
            // exception gives text ending in "null".
            return Delivery.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static String base(String baseUrl) {
        // A null base becomes an empty string. The URL is then a bare path, and the request
        // builder rejects it in post's catch, so the result is a failed Delivery.
        String b = baseUrl == null ? "" : baseUrl.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }
}
