/*
 * Turns exceptions from the App Store admin controllers into ProblemDetail responses. Each handler
 * records the exception on the request through AppStoreRequestContext, then builds the body
 * through problem(). The AppStoreException path picks status and error code with two switches over
 * Kind. It chooses WARN or DEBUG logging by status class.
 */
package com.eldanix.appstore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolationException;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Maps {@link AppStoreException.Kind} → RFC 9457 {@link ProblemDetail}.
 *
 * <ul>
 *   <li>The response detail is the exception message.</li>
 *   <li>5xx responses are logged at WARN with the stack trace and any internal
 *       detail; other statuses are logged at DEBUG.</li>
 *   <li>{@link ConstraintViolationException} (bean validation on controller args)
 *       maps to 400 {@code bad_request} rather than falling through 500.</li>
 * </ul>
 */
@RestControllerAdvice(basePackageClasses = AppStoreAdminController.class, annotations = RequireAdmin.class)
@Profile("server")
@Order(0)
public class AppStoreExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(AppStoreExceptionHandler.class);

    /**
     * The problem type URI is this base plus the error code with underscores turned into hyphens.
     */
    private static final String TYPE_BASE = "https://problems.example/errors/";

    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<ProblemDetail> handleValidation(
            ConstraintViolationException ex, HttpServletRequest req) {
        // Only one violation is reported. getConstraintViolations returns a Set, so which one
        // comes first follows the set's iteration order. An empty set falls back to the generic
        // message.
        String msg = ex.getConstraintViolations().stream()
            .findFirst()
            .map(v -> v.getPropertyPath() + " " + v.getMessage())
            .orElse("invalid request parameter");
        log.debug("400 bad_request: {}", msg);
        // Record the handled exception on the request.
        AppStoreRequestContext.setHandledException(req, ex);
        return problem(HttpStatus.BAD_REQUEST, "bad_request", msg);
    }

    @ExceptionHandler(AppStoreException.class)
    public ResponseEntity<ProblemDetail> handle(
            AppStoreException ex, HttpServletRequest req) {
        // statusFor and codeFor are switch expressions with no default, so a new Kind fails to
        // compile until both switches cover it.
        var kind = ex.getKind();
        var status = statusFor(kind);
        var errorCode = codeFor(kind);
        String internal = ex.getInternalDetail();

        // Of the current kinds, only DOCKER_UNAVAILABLE maps to a 5xx status (503), so it is the
        // only kind logged at WARN.
        if (status.is5xxServerError()) {
            // Server-side bug or infra problem. Log loudly + with trace.
            log.warn("{} {}: {}{}",
                status.value(), errorCode, ex.getMessage(),
                internal == null ? "" : " [internal: " + internal + "]", ex);
        } else {
            log.debug("{} {}: {}{}",
                status.value(), errorCode, ex.getMessage(),
                internal == null ? "" : " [internal: " + internal + "]");
        }

        // Record the handled exception on the request.
        AppStoreRequestContext.setHandledException(req, ex);
        // A null message becomes an empty detail string.
        return problem(status, errorCode, ex.getMessage() == null ? "" : ex.getMessage());
    }

    private static ResponseEntity<ProblemDetail> problem(HttpStatus status, String code, String detail) {
        ProblemDetail pd = ProblemDetail.forStatusAndDetail(status, detail);
        // For example, "app_not_found" gives a type ending in "app-not-found", while the "error"
        // property keeps the underscored code.
        pd.setType(URI.create(TYPE_BASE + code.replace('_', '-')));
        pd.setProperty("error", code);
        return ResponseEntity.status(status).body(pd);
    }

    private static HttpStatus statusFor(AppStoreException.Kind kind) {
        return switch (kind) {
            case UNAUTHORIZED -> HttpStatus.UNAUTHORIZED;
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case DOCKER_UNAVAILABLE -> HttpStatus.SERVICE_UNAVAILABLE;
            // Three kinds share 409, so clients can tell them apart only by the "error" property.
            case EXTERNALLY_MANAGED, PORT_IN_USE, CONFLICT -> HttpStatus.CONFLICT;
            case BAD_REQUEST -> HttpStatus.BAD_REQUEST;
        };
    }

    private static String codeFor(AppStoreException.Kind kind) {
        return switch (kind) {
            case UNAUTHORIZED -> "unauthorized";
            case NOT_FOUND -> "app_not_found";
            case DOCKER_UNAVAILABLE -> "docker_unavailable";
            case EXTERNALLY_MANAGED -> "externally_managed";
            case PORT_IN_USE -> "port_in_use";
            case CONFLICT -> "conflict";
            case BAD_REQUEST -> "bad_request";
        };
    }
}
