package com.eldanix.appstore;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * Shared request-attribute contract for the App Store error handling.
 *
 * <p>When the App Store exception handlers translate an exception into a
 * response, they record the originating exception on the request so other
 * components can read it back via {@link #handledException}.</p>
 */
public final class AppStoreRequestContext {

    /**
     * Prefixing with the class name keeps this attribute from clashing with other request
     * attributes.
     */
    private static final String HANDLED_EXCEPTION_ATTR =
        AppStoreRequestContext.class.getName() + ".handledException";

    private AppStoreRequestContext() {}

    public static void setHandledException(HttpServletRequest req, Exception ex) {
        // A null request or exception is ignored without error.
        if (req != null && ex != null) {
            req.setAttribute(HANDLED_EXCEPTION_ATTR, ex);
        }
    }

    public static Optional<Exception> handledException(HttpServletRequest req) {
        if (req == null) return Optional.empty();
        Object value = req.getAttribute(HANDLED_EXCEPTION_ATTR);
        // A value that is not an Exception reads back as empty.
        return value instanceof Exception ex ? Optional.of(ex) : Optional.empty();
    }
}
