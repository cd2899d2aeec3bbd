package com.eldanix.network.directory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.presence.PresenceCard;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads other network directories: their node's presence card and their published cards.
 *
 * <p>Only GET requests are sent, with no credentials. Any failure comes back as an unsuccessful
 * {@link Answer} instead of an exception.
 */
@Component
public class NeighbourDirectoryClient {

    private static final Logger log = LoggerFactory.getLogger(NeighbourDirectoryClient.class);

    private final ObjectMapper json;
    private final HttpClient http;
    private final Duration timeout;

    @Autowired
    public NeighbourDirectoryClient(ObjectMapper json) {
        // Connecting gives up after 10 seconds, and each whole request after 20. Redirects are
        // followed except from HTTPS to HTTP.
        this(json,
                HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build(),
                Duration.ofSeconds(20));
    }

    /** Takes its own HTTP client and request timeout. */
    NeighbourDirectoryClient(ObjectMapper json, HttpClient http, Duration timeout) {
        this.json = json;
        this.http = http;
        this.timeout = timeout;
    }

    /** A neighbour node's own presence card, with the signature that came with it. */
    public Answer<SignedCard> presenceCard(String baseUrl) {
        // A body without a card object becomes a failed answer, not an empty success.
        return get(baseUrl + "/v1/network/node/presence-card", body -> {
            SignedCard card = signedCard(body);
            return card != null && card.card() != null ? card : null;
        });
    }

    /** A neighbour directory's published feed: who the publisher is and the cards it lists. */
    public Answer<Feed> published(String baseUrl) {
        // This reader never returns null. A feed with no publisher or no cards still succeeds,
        // with null names or an empty list.
        return get(baseUrl + "/v1/network/directory/published", body -> {
            String publisherNodeId = null;
            String publisherName = null;
            Object publisher = body.get("publisher");
            if (publisher instanceof Map<?, ?> map) {
                publisherNodeId = str(map.get("nodeId"));
                publisherName = str(map.get("displayName"));
            }
            List<SignedCard> cards = new ArrayList<>();
            Object cardsValue = body.get("cards");
            // Elements that are not objects, or that hold no card, are dropped. One bad entry does
            // not fail the whole feed.
            if (cardsValue instanceof Iterable<?> it) {
                for (Object element : it) {
                    if (element instanceof Map<?, ?> cardMap) {
                        SignedCard card = signedCard(castMap(cardMap));
                        if (card != null && card.card() != null) {
                            cards.add(card);
                        }
                    }
                }
            }
            return new Feed(publisherNodeId, publisherName, cards);
        });
    }

    private <T> Answer<T> get(String url, Function<Map<String, Object>, T> read) {
        URI target;
        try {
            // A malformed address fails here, before any request is sent.
            target = URI.create(url);
        } catch (RuntimeException e) {
            return Answer.failed("address is not a URL");
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(target)
                    .timeout(timeout)
                    .header("Accept", "application/json")
                    .GET().build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 200–299, such as 304 or 404, fails without reading the body.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return Answer.failed("HTTP " + response.statusCode());
            }
            // an unreadable body ends up in the catch below as a failed answer
            Map<String, Object> body = json.readValue(response.body(), Map.class);
            T value = read.apply(body);
            // A reader that returns null means the body held nothing usable.
            return value == null ? Answer.failed("answer had no card in it") : Answer.ok(value);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.debug("network: {} did not answer: {}", target, e.toString());
            // Timeouts, connection errors and unparseable JSON all end here. The reason is given
            // as the exception's simple name and message.
            return Answer.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private SignedCard signedCard(Map<String, Object> body) {
        if (body == null) {
            return null;
        }
        Object raw = body.get("card");
        if (raw instanceof Map<?, ?> map) {
            PresenceCard card = PresenceCard.fromMap((Map) map);
            // The signature is carried as text, may be null, and is not checked here.
            return new SignedCard(card, str(body.get("signature")));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }

    private static String str(Object o) {
        // Non-string values keep their text form, so the number 42 becomes "42".
        return o == null ? null : String.valueOf(o);
    }

    /** A presence card together with the signature that came with it. */
    public record SignedCard(PresenceCard card, String signature) {
    }

    /** A neighbour directory's published feed as we read it. */
    public record Feed(String publisherNodeId, String publisherName, List<SignedCard> cards) {
    }

    /** A neighbour's answer to us, or the reason there was none. */
    public record Answer<T>(T value, String error) {
        public static <T> Answer<T> ok(T value) {
            return new Answer<>(value, null);
        }

        public static <T> Answer<T> failed(String error) {
            // A null reason is replaced so a failed answer can never pass succeeded(), which tests
            // error == null.
            return new Answer<>(null, error == null ? "unreachable" : error);
        }

        public boolean succeeded() {
            // ok(null) carries no error but still does not count as success.
            return error == null && value != null;
        }
    }
}
