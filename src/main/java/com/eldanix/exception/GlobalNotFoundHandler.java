/*
 * Turns not-found style exceptions into an ApiErrorResponse with a false flag, a message naming
 * the request, and an error code. Two handlers fix the status at 404 by annotation. The third
 * copies whatever status the exception carries onto both the response and the request attribute.
 */
package com.eldanix.exception;

import com.eldanix.payload.response.ApiErrorResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponseException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * Handlers return only the body. The status is set on the response and also written to the
 * servlet error status attribute on the request.
 */
@RestControllerAdvice
public class GlobalNotFoundHandler {

    // Thrown when no static resource mapping is found
    @ExceptionHandler(NoResourceFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public ApiErrorResponse handleNoResourceFound(NoResourceFoundException ex, HttpServletRequest req) {
        req.setAttribute("javax.servlet.error.status_code", HttpStatus.NOT_FOUND.value());
        return new ApiErrorResponse(
                false,
                "NOT_FOUND: " + safeMethod(req) + " " + safePath(req),
                "ERR_NOT_FOUND"
        );
    }

    // Thrown when no handler maps the request
    @ExceptionHandler(NoHandlerFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public ApiErrorResponse handleNoHandlerFound(NoHandlerFoundException ex, HttpServletRequest req) {
        req.setAttribute("javax.servlet.error.status_code", HttpStatus.NOT_FOUND.value());
        // Uses the method and URL held by the exception rather than reading them from the request.
        return new ApiErrorResponse(
                false,
                "NO_HANDLER: " + ex.getHttpMethod() + " " + ex.getRequestURL(),
                "ERR_NOT_FOUND"
        );
    }

    // Generic safety net for “no mapping” style problems
    @ExceptionHandler(ErrorResponseException.class)
    public ApiErrorResponse handleErrorResponseException(ErrorResponseException ex, HttpServletRequest req,
                                                         HttpServletResponse res) {
        // Precondition: the exception's status code must be an HttpStatus instance, otherwise this
        // cast throws ClassCastException.
        HttpStatus status = (HttpStatus) ex.getStatusCode();
        req.setAttribute("javax.servlet.error.status_code", status.value());
        // With no @ResponseStatus on this handler, the status is set explicitly; e.g. a 405 for
        // POST /x gives the message "HTTP_405: POST /x" and the code ERR_HTTP_405.
        res.setStatus(status.value());
        return new ApiErrorResponse(
                false,
                "HTTP_" + status.value() + ": " + safeMethod(req) + " " + safePath(req),
                "ERR_HTTP_" + status.value()
        );
    }

    /**
     * Returns a placeholder instead of propagating, so building the error body cannot itself fail
     * on an unusable request.
     */
    private String safePath(HttpServletRequest req) {
        try { return req.getRequestURI(); } catch (Exception ignore) { return "unknown"; }
    }

    /**
     * Same fallback pattern as safePath, but with an uppercase placeholder.
     */
    private String safeMethod(HttpServletRequest req) {
        try { return req.getMethod(); } catch (Exception ignore) { return "UNKNOWN"; }
    }
}
