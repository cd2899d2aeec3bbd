/*
 * Calls an external signing service over HTTP. Sign and verify send Base64-encoded bytes as JSON
 * POST bodies, and health sends a GET; all three go through exchange. Exchange first checks that a
 * base URL is set, adds the token header when one exists, and reads the JSON reply into a map. An
 * HTTP error status, a transport failure or an empty body is rethrown as ESignServiceException.
 */
package com.eldanix.esign;

import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class ESignClient {

    /**
     * A type token lets RestTemplate deserialize the reply into Map<String, Object>, which
     * Map.class cannot express.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> MAP =
            new ParameterizedTypeReference<>() {
            };

    private final RestTemplate restTemplate;
    private final String baseUrl;
    private final String token;

    @Autowired
    public ESignClient(
            @Value("${layers.esign.url:}") String url,
            @Value("${layers.esign.token:}") String token) {
        // Both properties default to empty strings, so an unset URL leaves the client disabled
        // instead of failing at startup.
        this(withTimeouts(), url, token);
    }

    /**
     * Lets a caller supply a prepared RestTemplate. Null url or token values become empty strings,
     * so later isBlank checks never see null.
     */
    ESignClient(RestTemplate restTemplate, String url, String token) {
        this.restTemplate = restTemplate;
        this.baseUrl = url == null ? "" : url.trim().replaceAll("/+$", "");
        this.token = token == null ? "" : token.trim();
    }

    private static RestTemplate withTimeouts() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(Duration.ofSeconds(5));
        // Connecting may take at most 5 seconds, while waiting for a reply may take up to 90
        // seconds.
        factory.setReadTimeout(Duration.ofSeconds(90));
        // The buffering wrapper keeps the bodies in memory so they can be read more than once.
        return new RestTemplate(new BufferingClientHttpRequestFactory(factory));
    }

    public boolean enabled() {
        return !baseUrl.isBlank();
    }

    public Map<String, Object> sign(UUID userId, String commonName, String email, byte[] data) {
        Map<String, Object> body = new LinkedHashMap<>();
        // userId must not be null, or toString throws. A null email is sent as an empty string,
        // while commonName is sent as given.
        body.put("userId", userId.toString());
        body.put("commonName", commonName);
        body.put("email", email == null ? "" : email);
        body.put("dataBase64", Base64.getEncoder().encodeToString(data));
        return post("/v1/sign", body);
    }

    public Map<String, Object> verify(byte[] data, byte[] signature) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("dataBase64", Base64.getEncoder().encodeToString(data));
        body.put("signatureBase64", Base64.getEncoder().encodeToString(signature));
        return post("/v1/verify", body);
    }

    public Map<String, Object> health() {
        return exchange("/health", HttpMethod.GET, null);
    }

    private Map<String, Object> post(String path, Map<String, Object> body) {
        return exchange(path, HttpMethod.POST, body);
    }

    private Map<String, Object> exchange(String path, HttpMethod method, Object body) {
        // This check runs before any request is built, so a disabled client never touches the
        // network.
        if (!enabled()) {
            throw new ESignServiceException("Сервис подписи не настроен", null);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        // The header is sent only when a non-blank token is configured.
        if (!token.isBlank()) {
            headers.set("X-Esign-Token", token);
        }
        try {
            ResponseEntity<Map<String, Object>> response = restTemplate.exchange(
                    baseUrl + path, method, new HttpEntity<>(body, headers), MAP);
            Map<String, Object> result = response.getBody();
            // A successful status with no body is treated as a failure instead of returning null.
            if (result == null) {
                throw new ESignServiceException("Пустой ответ сервиса подписи", null);
            }
            return result;
        } catch (HttpStatusCodeException e) {
            throw new ESignServiceException(
                    "Сервис подписи ответил " + e.getStatusCode().value(), e.getResponseBodyAsString());
        } catch (RestClientException e) {
            // Connection errors, timeouts and unreadable replies are reported only by their
            // exception class name, and the original exception is not attached as the cause.
            throw new ESignServiceException(
                    "Сервис подписи недоступен: " + e.getClass().getSimpleName(), null);
        }
    }

    /**
     * Unchecked, so callers are not forced to catch it. The detail holds the raw error body after
     * an HTTP status failure and is null in every other case.
     */
    public static class ESignServiceException extends RuntimeException {
        private final String detail;

        public ESignServiceException(String message, String detail) {
            super(message);
            this.detail = detail;
        }

        public String detail() {
            return detail;
        }
    }
}
