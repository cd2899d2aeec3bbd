/*
 * Turns any ProfileException thrown by controllers in com.eldanix.profile into an HTTP response.
 * The status comes from the error code, and the body carries the code name, the message, a
 * retryable flag and the current correlation id. Details are added only when present. A
 * retryAfterSeconds detail is also sent as a Retry-After header. Only 5xx codes are logged.
 */
package com.eldanix.profile;

import com.eldanix.payload.response.ApiErrorContract;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Превращает {@link ProfileException} в API-ошибку ({@code success=false, message, correlationId}),
 * сохраняя машиночитаемый {@code code} и {@code details} (например {@code retryAfterSeconds}).
 *
 * <p>{@code @Order(0)} — чтобы этот обработчик срабатывал раньше общих.
 */
@RestControllerAdvice(basePackages = "com.eldanix.profile")
@Order(0)
public class ProfileApiExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ProfileApiExceptionHandler.class);

    @ExceptionHandler(ProfileException.class)
    public ResponseEntity<Map<String, Object>> handle(ProfileException e) {
        // A LinkedHashMap keeps insertion order, so the fields are written in the order they are
        // put below.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", false);
        body.put("code", e.code().name());
        body.put("message", e.getMessage());
        body.put("retryable", e.code().retryable());
        body.put("correlationId", ApiErrorContract.currentCorrelationId());
        // details() must not be null, because isEmpty and get are called on it without a check. An
        // empty map leaves the details key out of the body.
        if (!e.details().isEmpty()) {
            body.put("details", e.details());
        }

        ResponseEntity.BodyBuilder response = ResponseEntity.status(e.code().status());
        // Retry-After дублируется стандартным заголовком.
        Object retryAfter = e.details().get("retryAfterSeconds");
        // Any value type is written as text, so an Integer 30 becomes the header value "30".
        if (retryAfter != null) {
            response.header(HttpHeaders.RETRY_AFTER, String.valueOf(retryAfter));
        }
        // Client-side (4xx) errors are not logged. Server-side errors are logged with the full
        // stack trace.
        if (e.code().status().is5xxServerError()) {
            log.warn("[profile] {}: {}", e.code(), e.getMessage(), e);
        }
        return response.body(body);
    }
}
