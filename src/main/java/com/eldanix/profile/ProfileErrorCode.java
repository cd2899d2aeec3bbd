/*
 * Lists every profile error with the HTTP status it maps to and whether a client may retry it.
 * Several codes share one status, such as PROFILE_PRIVATE, PROFILE_BLOCKED and PROFILE_SUSPENDED,
 * which are all 403, so the status alone does not identify the error. Only five codes are marked
 * retryable: USERNAME_COOLDOWN, MEDIA_PROCESSING_UNAVAILABLE, FEDERATION_UNAVAILABLE, RATE_LIMITED
 * and INTERNAL.
 */
package com.eldanix.profile;

import org.springframework.http.HttpStatus;

/**
 * Коды ошибок единого профиля с HTTP-статусом и признаком повторяемости.
 */
public enum ProfileErrorCode {
    PROFILE_NOT_FOUND(HttpStatus.NOT_FOUND, false),
    PROFILE_PRIVATE(HttpStatus.FORBIDDEN, false),
    PROFILE_BLOCKED(HttpStatus.FORBIDDEN, false),
    PROFILE_SUSPENDED(HttpStatus.FORBIDDEN, false),
    PROFILE_DELETED(HttpStatus.GONE, false),
    PROFILE_REF_INVALID(HttpStatus.BAD_REQUEST, false),
    PROFILE_VERSION_CONFLICT(HttpStatus.CONFLICT, false),
    IDEMPOTENCY_KEY_CONFLICT(HttpStatus.CONFLICT, false),
    IDEMPOTENCY_KEY_REQUIRED(HttpStatus.BAD_REQUEST, false),

    USERNAME_TAKEN(HttpStatus.CONFLICT, false),
    USERNAME_INVALID(HttpStatus.BAD_REQUEST, false),
    USERNAME_RESERVED(HttpStatus.CONFLICT, false),
    USERNAME_QUARANTINED(HttpStatus.CONFLICT, false),
    /**
     * This is the only username code that is retryable, answering 429 where the others answer 400
     * or 409.
     */
    USERNAME_COOLDOWN(HttpStatus.TOO_MANY_REQUESTS, true),
    DISPLAY_NAME_INVALID(HttpStatus.BAD_REQUEST, false),

    MEDIA_NOT_FOUND(HttpStatus.NOT_FOUND, false),
    MEDIA_LIMIT_EXCEEDED(HttpStatus.CONFLICT, false),
    MEDIA_TYPE_UNSUPPORTED(HttpStatus.UNSUPPORTED_MEDIA_TYPE, false),
    MEDIA_TOO_LARGE(HttpStatus.PAYLOAD_TOO_LARGE, false),
    MEDIA_DURATION_EXCEEDED(HttpStatus.PAYLOAD_TOO_LARGE, false),
    MEDIA_CHECKSUM_MISMATCH(HttpStatus.UNPROCESSABLE_ENTITY, false),
    MEDIA_SIZE_MISMATCH(HttpStatus.UNPROCESSABLE_ENTITY, false),
    MEDIA_UPLOAD_EXPIRED(HttpStatus.GONE, false),
    MEDIA_INVALID_STATE(HttpStatus.CONFLICT, false),
    MEDIA_PROCESSING_FAILED(HttpStatus.UNPROCESSABLE_ENTITY, false),
    MEDIA_PROCESSING_UNAVAILABLE(HttpStatus.SERVICE_UNAVAILABLE, true),
    MEDIA_MODERATION_REJECTED(HttpStatus.CONFLICT, false),
    MEDIA_ORDER_MISMATCH(HttpStatus.CONFLICT, false),
    MEDIA_CONTENT_MISSING(HttpStatus.NOT_FOUND, false),

    QR_INVALID(HttpStatus.BAD_REQUEST, false),
    QR_UNSUPPORTED_VERSION(HttpStatus.BAD_REQUEST, false),
    QR_EXPIRED(HttpStatus.GONE, false),
    QR_REVOKED(HttpStatus.GONE, false),
    QR_HOST_NOT_ALLOWED(HttpStatus.BAD_REQUEST, false),

    /**
     * Unavailable is a retryable 503, while disabled is a non-retryable 501, which separates a
     * temporary outage from a turned-off feature.
     */
    FEDERATION_UNAVAILABLE(HttpStatus.SERVICE_UNAVAILABLE, true),
    FEDERATION_DISABLED(HttpStatus.NOT_IMPLEMENTED, false),
    FEDERATION_UNKNOWN_HOST(HttpStatus.NOT_FOUND, false),

    SETUP_INCOMPLETE(HttpStatus.CONFLICT, false),
    VALIDATION_FAILED(HttpStatus.BAD_REQUEST, false),
    RATE_LIMITED(HttpStatus.TOO_MANY_REQUESTS, true),
    FORBIDDEN(HttpStatus.FORBIDDEN, false),
    INTERNAL(HttpStatus.INTERNAL_SERVER_ERROR, true);

    /**
     * Both values are fixed per constant when the enum is initialised.
     */
    private final HttpStatus status;
    private final boolean retryable;

    ProfileErrorCode(HttpStatus status, boolean retryable) {
        this.status = status;
        this.retryable = retryable;
    }

    public HttpStatus status() {
        return status;
    }

    /**
     * True for temporary conditions such as rate limits or unavailable dependencies, and false
     * where repeating the same request cannot succeed.
     */
    public boolean retryable() {
        return retryable;
    }
}
