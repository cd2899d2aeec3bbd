/*
 * Sends this node's outward calls to a neighbour: announceClaim posts a claim body as JSON, and
 * fetchLatestSnapshot gets the neighbour's latest snapshot and splits it into a SnapshotEnvelope.
 * Both methods trim trailing slashes off the base address, append a fixed path, send through one
 * shared HttpClient with a per-request timeout, and treat any status outside 200–299 as failure.
 * Every failure path, including a malformed address and any exception, ends in Answer.failed, so
 * callers test succeeded() instead of catching.
 */
package com.eldanix.network.gossip;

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
 * Outward HTTP calls from this node to a neighbour's knowledge endpoints.
 *
 * <p>Each call runs with a timeout, and every failure comes back as an {@link Answer}
 * rather than a thrown error.
 */
@Component
public class GossipClient {

    private static final Logger log = LoggerFactory.getLogger(GossipClient.class);

    private final ObjectMapper json;
    private final HttpClient http;
    /**
     * A per-request limit applied to each send, separate from the connect timeout set on the
     * client itself.
     */
    private final Duration timeout;

    /**
     * Spring uses this constructor: connecting may take up to 10 seconds and each whole request up
     * to 20, and redirects are followed except from HTTPS to HTTP, as Redirect.NORMAL does.
     */
    @Autowired
    public GossipClient(ObjectMapper json) {
        this(json,
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build(),
                Duration.ofSeconds(20));
    }

    /**
     * Lets a caller supply its own HttpClient and timeout in place of the defaults.
     */
    GossipClient(ObjectMapper json, HttpClient http, Duration timeout) {
        this.json = json;
        this.http = http;
        this.timeout = timeout;
    }

    /**
     * Hands a neighbour the node's own claim body. This persists nothing on this side.
     */
    public Answer<Void> announceClaim(String baseUrl, Map<String, Object> claimBody) {
        URI uri = uri(base(baseUrl) + "/v1/network/knowledge/claims");
        // URI.create throws on malformed text, which uri() turns into null; an address that parses
        // but has no http or https scheme fails later in HttpRequest.newBuilder and is reported
        // through the catch below.
        if (uri == null) return Answer.failed("address is not a URL");
        try {
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(timeout).header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(claimBody)))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Only 2xx counts, so a 304 or a redirect the client did not follow comes back as an
            // error such as "HTTP 304".
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return Answer.failed("HTTP " + response.statusCode());
            }
            return Answer.ok(null);
        } catch (Exception e) {
            // Restores the interrupt flag, so the calling thread can still see that it was
            // interrupted.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.debug("network: {} did not take the announce: {}", uri, e.toString());
            // The error text is the exception's simple class name, a colon and its message.
            return Answer.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Asks a neighbour for its current signed snapshot of the network it knows. A failed
     * ask comes back as a value, never a thrown error.
     */
    public Answer<SnapshotEnvelope> fetchLatestSnapshot(String baseUrl) {
        URI uri = uri(base(baseUrl) + "/v1/network/knowledge/snapshots/latest");
        if (uri == null) return Answer.failed("address is not a URL");
        try {
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(timeout).header("Accept", "application/json")
                    .GET().build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return Answer.failed("HTTP " + response.statusCode());
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> body = json.readValue(response.body(), Map.class);
            Object raw = body.get("snapshot");
            // The pattern rejects both a missing snapshot key and a snapshot that is not a JSON
            // object.
            if (!(raw instanceof Map<?, ?> map)) {
                return Answer.failed("answer had no snapshot in it");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> snapshot = (Map<String, Object>) map;
            // The signature may be absent; the envelope then holds null, and nothing here checks
            // it.
            String signature = str(body.get("signature"));
            return Answer.ok(new SnapshotEnvelope(snapshot, signature));
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.debug("network: {} did not answer with a snapshot: {}", uri, e.toString());
            return Answer.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private URI uri(String url) {
        try {
            return URI.create(url);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String base(String endpoint) {
        String trimmed = endpoint == null ? "" : endpoint.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }

    /**
     * Unlike a bare String.valueOf, keeps null as null instead of turning it into the text "null".
     */
    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A snapshot as a neighbour offered it: the body as received, its signature beside it.
     */
    public record SnapshotEnvelope(Map<String, Object> snapshot, String signature) {

        public String snapshotId() {
            return str(snapshot == null ? null : snapshot.get("snapshotId"));
        }

        public String scope() {
            return str(snapshot == null ? null : snapshot.get("networkScope"));
        }

        /** The epoch as a number, whatever form it travelled in. */
        public Long epoch() {
            Object raw = snapshot == null ? null : snapshot.get("epoch");
            // JSON numbers can arrive as Integer, Long or Double; a double such as 3.9 is
            // truncated to 3.
            if (raw instanceof Number n) return n.longValue();
            // A text epoch is trimmed and parsed, so " 42 " gives 42, while "4x" or a blank string
            // gives null rather than an error.
            if (raw instanceof String s && !s.isBlank()) {
                try { return Long.parseLong(s.trim()); } catch (NumberFormatException ignored) { return null; }
            }
            return null;
        }
    }

    /**
     * The outcome of one outward call. Failures are a value carrying an error text, not an
     * exception.
     */
    public record Answer<T>(T value, String error) {

        public static <T> Answer<T> ok(T value) {
            return new Answer<>(value, null);
        }

        public static <T> Answer<T> failed(String error) {
            // A null error text is replaced by "unreachable", so succeeded() stays false for every
            // failed Answer.
            return new Answer<>(null, error == null ? "unreachable" : error);
        }

        /**
         * Success is judged by the error alone, so ok(null) from announceClaim still counts as
         * success.
         */
        public boolean succeeded() {
            return error == null;
        }
    }
}
