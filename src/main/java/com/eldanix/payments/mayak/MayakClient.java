/*
 * Talks to the payment provider's JSON-over-HTTP API under the server profile. A caller first logs
 * in with a fingerprint to get a token, then passes the token and a fingerprint to the schedule,
 * order-creation and order-status calls. Every call goes through send. It joins the configured
 * base URL and path, adds bearer and fingerprint headers when given, and writes map bodies with
 * Jackson. It turns non-2xx replies, I/O errors, interruption and bad URLs into MayakException.
 * One HttpClient and one ObjectMapper are shared by all calls.
 */
package com.eldanix.payments.mayak;

import com.eldanix.payments.PaymentsProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * HTTP-клиент платёжки Маяк по адресу {@code payments.mayak.base-url}.
 * <p>
 * {@code POST /auth/login} {login, password, fingerprint} → {token};
 * {@code GET /products/{code}/schedule} → массив периодов с {@code tariff_list};
 * {@code POST /orders} → {order_id, payment_url};
 * {@code GET /orders/{id}?email=} → {status} (4 — оплачен).
 * Запросы после входа несут {@code Authorization: Bearer <token>} и {@code X-Fingerprint}.
 * Любой неуспех — {@link MayakException}.
 */
@Component
@Profile("server")
public class MayakClient {

    /**
     * Writes request bodies and parses replies; it is never reconfigured, so sharing it across
     * threads is fine for Jackson.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Limit on each whole request, set in send. The connection attempt alone gets the shorter
     * 5-second limit from the constructor.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final PaymentsProperties properties;
    private final HttpClient http;

    public MayakClient(PaymentsProperties properties) {
        this.properties = properties;
        // Built once per bean and reused for every request; only the connect timeout is changed
        // from the defaults.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    }

    /** Заказ в Маяке: продукт и тариф, адреса возврата, контакты; {@code amount} — сумма в рублях для штучного товара. */
    public record OrderRequest(String productId, String tariffId, String successUrl, String failureUrl,
                               String email, String phone, String name, Integer amount) {
        /**
         * Seven-argument form for plan orders. Amount stays null, so createOrder leaves the amount
         * key out of the body.
         */
        public OrderRequest(String productId, String tariffId, String successUrl, String failureUrl,
                            String email, String phone, String name) {
            this(productId, tariffId, successUrl, failureUrl, email, phone, name, null);
        }
    }

    /** Принятый Маяком заказ: его номер и адрес страницы оплаты. */
    public record Created(String orderId, String paymentUrl) {
    }

    /** Постоянный отпечаток клиента для сущности: один и тот же id даёт один и тот же отпечаток. */
    public static String fingerprintOf(UUID id) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(id.toString().getBytes(StandardCharsets.UTF_8));
            // Formats only the first 16 of the 32 digest bytes, giving a 32-character lowercase
            // hex string that is the same for the same id.
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256; the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Вход учётной записью узла; возвращает токен. */
    public String login(String fingerprint) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("login", properties.getMayak().getLogin());
        body.put("password", properties.getMayak().getPassword());
        body.put("fingerprint", fingerprint);
        // No token is sent because login is what produces it; the fingerprint goes both in the
        // body and as the X-Fingerprint header. A missing or null token field becomes the empty
        // string.
        String token = send("POST", "/auth/login", null, fingerprint, body).path("token").asText("");
        // Blank covers both a missing field and an empty one, so a 2xx reply without a usable
        // token still fails.
        if (token.isBlank()) {
            throw new MayakException("MAYAK_LOGIN: \u0432 \u043e\u0442\u0432\u0435\u0442\u0435 \u043d\u0435\u0442 \u0442\u043e\u043a\u0435\u043d\u0430");
        }
        return token;
    }

    /** Расписание продукта: периоды с {@code tariff_list} [{id, price, currency}]. */
    public List<JsonNode> productSchedule(String token, String fingerprint, String productCode) {
        // The product code is percent-encoded so that it stays a single path segment.
        JsonNode answer = send("GET", "/products/" + encode(productCode) + "/schedule", token, fingerprint, null);
        List<JsonNode> periods = new ArrayList<>();
        // forEach yields array elements. For an object reply it yields its values, and an empty
        // body (missing node) gives an empty list.
        answer.forEach(periods::add);
        return periods;
    }

    /** Создание заказа. */
    public Created createOrder(String token, String fingerprint, OrderRequest request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("product", request.productId());
        body.put("tariff", request.tariffId());
        body.put("success_url", request.successUrl());
        body.put("fail_url", request.failureUrl());
        body.put("email", request.email());
        body.put("phone", request.phone());
        body.put("name", request.name());
        // Amount is added only when set. Null contact fields are still sent, as JSON null.
        if (request.amount() != null) {
            body.put("amount", request.amount());
        }
        JsonNode answer = send("POST", "/orders", token, fingerprint, body);
        // Read as text, so a numeric id works too; a missing id fails the call.
        String orderId = answer.path("order_id").asText("");
        if (orderId.isBlank()) {
            throw new MayakException("MAYAK_ORDER: \u0432 \u043e\u0442\u0432\u0435\u0442\u0435 \u043d\u0435\u0442 \u043d\u043e\u043c\u0435\u0440\u0430 \u0437\u0430\u043a\u0430\u0437\u0430");
        }
        JsonNode url = answer.path("payment_url");
        // An absent or non-text payment_url does not fail the call; the order comes back with a
        // null URL.
        return new Created(orderId, url.isTextual() ? url.asText() : null);
    }

    /** Числовой статус заказа в словаре Маяка. */
    public int orderStatus(String token, String fingerprint, String orderId, String email) {
        String path = "/orders/" + encode(orderId) + (email == null ? "" : "?email=" + encode(email));
        JsonNode status = send("GET", path, token, fingerprint, null).path("status");
        // Accepts a number or a text value. asInt then parses text, and text that is not a number
        // yields 0 rather than an error.
        if (!status.canConvertToInt() && !status.isTextual()) {
            throw new MayakException("MAYAK_STATUS: \u0432 \u043e\u0442\u0432\u0435\u0442\u0435 \u043d\u0435\u0442 \u0441\u0442\u0430\u0442\u0443\u0441\u0430");
        }
        return status.asInt();
    }

    private JsonNode send(String method, String path, String token, String fingerprint, Object body) {
        String base = properties.getMayak().getBaseUrl();
        // Checked on each call rather than in the constructor, so a missing base URL fails only
        // actual payment calls.
        if (base == null || base.isBlank()) {
            throw new MayakException("MAYAK_NOT_CONFIGURED: \u043d\u0435 \u0437\u0430\u0434\u0430\u043d payments.mayak.base-url");
        }
        // One trailing slash is trimmed because every path starts with '/'. For example, a base
        // ending "/api/" plus "/orders" ends in "/api/orders".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                    .timeout(TIMEOUT)
                    .header("Accept", "application/json");
            // Login passes a null token, so its request has no Authorization header.
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            if (fingerprint != null) {
                request.header("X-Fingerprint", fingerprint);
            }
            if (body != null) {
                // Only requests with a body get Content-Type; GET calls go with no body.
                request.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body)));
            } else {
                request.method(method, HttpRequest.BodyPublishers.noBody());
            }
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status outside 200–299 fails. The message keeps the status, the method and the
            // path with its query string stripped, so the email is left out. It adds at most 300
            // characters of the reply.
            if (response.statusCode() / 100 != 2) {
                String text = response.body() == null ? "" : response.body();
                throw new MayakException("MAYAK_" + response.statusCode() + " " + method + " " + path.replaceAll("\\?.*", "")
                        + (text.isBlank() ? "" : ": " + (text.length() > 300 ? text.substring(0, 300) : text)));
            }
            String text = response.body();
            // An empty 2xx body becomes a missing node. Its path() lookups give missing nodes too,
            // so callers fail on their own field checks rather than on a parse error.
            return text == null || text.isBlank() ? JSON.missingNode() : JSON.readTree(text);
        } catch (IOException e) {
            // Covers connection failures and timeouts, and also unparsable JSON, since Jackson's
            // parse errors are IOExceptions.
            throw new MayakException("MAYAK_UNAVAILABLE: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to the unchecked error, so code
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new MayakException("MAYAK_INTERRUPTED", e);
        } catch (IllegalArgumentException e) {
            throw new MayakException("MAYAK_BAD_URL: " + e.getMessage(), e);
        }
    }

    private static String encode(String value) {
        // URLEncoder does form encoding, which turns spaces into '+'. Swapping them for %20 makes
        // the value valid in a path, and a literal '+' is already %2B, so it is untouched.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
