/*
 * Builds the HTTP 429 reply for too many wrong code attempts, putting the same seconds value in
 * the Retry-After header and the message so both agree.
 */
package com.eldanix.payload.response;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Helper for the "too many failed verification attempts" response.
 */
public final class PinThrottleResponse {

    /**
     * Static helper only, never instantiated.
     */
    private PinThrottleResponse() {}

    /**
     * Builds the 429 response with a Retry-After header.
     */
    public static ResponseEntity<Object> tooManyAttempts(long retryAfterSeconds) {
        ApiErrorResponse body = new ApiErrorResponse(
                false,
                "Too many incorrect code attempts. Try again in " + retryAfterSeconds + " seconds.",
                "ERR_PIN_TOO_MANY_ATTEMPTS");
        // Retry-After is sent as plain delta seconds, e.g. 30 becomes "30".
        return ResponseEntity
                .status(HttpStatus.TOO_MANY_REQUESTS)
                .header(HttpHeaders.RETRY_AFTER, String.valueOf(retryAfterSeconds))
                .body(body);
    }
}
