package com.eldanix.network.users;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Исходящий клиент кросс-организационного поиска людей — POST
 * {@code /v1/network/users/resolve} на указанном адресе другого узла с телом
 * {@code {requesterNodeCard, requesterCardSignature, query, issuedAt, requestSignature}}. Возвращает сырой ответ
 * {@code {orgName, matches:[{remoteUserRef,username,displayName,avatar}]}} без преобразования в модель. Таймаут
 * запроса 20 c, JDK {@link HttpClient}, парсинг через Jackson {@code ObjectMapper}.
 */
@Component
public class NetworkUserResolveClient {

    private static final Logger log = LoggerFactory.getLogger(NetworkUserResolveClient.class);

    private final ObjectMapper json;

    private final HttpClient http;

    public record Answer(Map<String, Object> body, String error) {
        public static Answer ok(Map<String, Object> body) { return new Answer(body, null); }
        /**
         * A null error becomes "unreachable", so every failed Answer carries a non-null error.
         */
        public static Answer failed(String error) { return new Answer(null, error == null ? "unreachable" : error); }
        /**
         * succeeded() also needs a body, so a 2xx whose JSON is a bare null yields an Answer with
         * null error that still counts as failed.
         */
        public boolean succeeded() { return error == null && body != null; }
    }

    /** POST resolve-запрос на {@code <endpoint>/v1/network/users/resolve}; карточку и подписи собирает
     *  вызывающий. Возвращает тело ответа как есть, без разбора полей. */
    public Answer resolve(String endpoint, Map<String, Object> signedCard, String cardSignature,
                          String query, Instant issuedAt, String requestSignature) {
        String url = base(endpoint) + "/v1/network/users/resolve";
        URI target;
        try {
            target = URI.create(url);
        } catch (RuntimeException e) {
            return Answer.failed("address is not a URL");
        }
        // Map.of(...) не принимает null — отсутствующие подписи и issuedAt уходят пустой строкой.
        java.util.Map<String, Object> body = java.util.Map.of(
                "requesterNodeCard", signedCard,
                "requesterCardSignature", cardSignature == null ? "" : cardSignature,
                "query", query,
                "issuedAt", issuedAt == null ? "" : issuedAt.toString(),
                "requestSignature", requestSignature == null ? "" : requestSignature);
        try {
            HttpRequest request = HttpRequest.newBuilder(target)
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            int code = response.statusCode();
            // Any status outside 200..299 is a failure and its body is not read.
            if (code < 200 || code >= 300) {
                return Answer.failed("HTTP " + code);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> answer = json.readValue(response.body(), Map.class);
            return Answer.ok(answer);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.debug("network: {} did not answer the resolve: {}", target, e.toString());
            return Answer.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Applied per request on top of the client's 10 s connect timeout.
     */
    private final Duration timeout;

    /** Production wiring: a 10 s connect timeout, no redirect-following and a 20 s request timeout. */
    @Autowired
    public NetworkUserResolveClient(ObjectMapper json) {
        // Redirects are never followed, so a 3xx answer reaches the status check and comes back as
        // "HTTP 3xx".
        this(json,
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .build(),
                Duration.ofSeconds(20));
    }

    /** Package-private wiring with a pre-built {@link HttpClient} and request timeout. */
    NetworkUserResolveClient(ObjectMapper json, HttpClient http, Duration timeout) {
        this.json = json;
        this.http = http;
        this.timeout = timeout;
    }

    private static String base(String endpoint) {
        String b = endpoint == null ? "" : endpoint.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }
}
