package com.eldanix.appstore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Records one audit log entry per call. Only fires for handlers annotated
 * with {@link Audited} — other routes stay untouched.
 *
 * <p>Per-request start time is stashed on the servlet request attributes
 * rather than on the interceptor instance — Spring MVC interceptor beans are
 * singletons, so instance fields would race across concurrent requests.
 */
@Configuration
public class AppStoreAuditInterceptor implements WebMvcConfigurer, HandlerInterceptor {

    /**
     * The key is prefixed with the class name so it cannot collide with other request attributes.
     */
    private static final String START_NANOS_ATTR =
            AppStoreAuditInterceptor.class.getName() + ".startNanos";

    private final AppStoreAuditLog auditLog;

    public AppStoreAuditInterceptor(AppStoreAuditLog auditLog) {
        this.auditLog = auditLog;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Only app-store routes reach this interceptor, and it audits only the @Audited handlers
        // among them.
        registry.addInterceptor(this)
                .addPathPatterns("/data/auth/admin/api/app-store/**");
    }

    @Override
    public boolean preHandle(HttpServletRequest req, HttpServletResponse resp, Object handler) {
        if (handler instanceof HandlerMethod hm
                && hm.hasMethodAnnotation(Audited.class)) {
            // The start time is stored only for audited handlers. If it is missing,
            // afterCompletion records a duration of 0.
            req.setAttribute(START_NANOS_ATTR, System.nanoTime());
        }
        // Always true: auditing never blocks a request.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest req, HttpServletResponse resp,
                                 Object handler, Exception ex) {
        if (!(handler instanceof HandlerMethod hm)) return;
        Audited audited = hm.getMethodAnnotation(Audited.class);
        if (audited == null) return;

        Long start = (Long) req.getAttribute(START_NANOS_ATTR);
        // Nanoseconds to milliseconds, truncated: 2_499_999 ns gives 2 ms.
        long durationMs = start == null ? 0L : (System.nanoTime() - start) / 1_000_000L;

        // The app id is read from the URI template variables that handler mapping left on the
        // request.
        String appId = resolveAppId(req, audited.appIdParam());

        // An exception resolved by an exception handler arrives here with ex == null,
        // so fall back to the one stashed on the request.
        Exception handled = ex != null ? ex : AppStoreRequestContext.handledException(req).orElse(null);

        String result;
        String details;
        if (handled == null) {
            result = "ok";
            details = null;
        } else if (handled instanceof AppStoreException ase) {
            // e.g. "error:NOT_FOUND".
            result = "error:" + ase.getKind();
            details = composite(ase);
        } else {
            result = "error:unhandled";
            // For unhandled exceptions only the simple class name is recorded, never the message.
            details = handled.getClass().getSimpleName();
        }

        auditLog.record(req, audited.action(), appId, result, durationMs, details);
    }

    /**
     * Examples: "app not found" with internal "x" gives "app not found [internal: x]"; a null
     * message gives "x"; a null internal detail gives the message, which may itself be null.
     */
    private static String composite(AppStoreException e) {
        String msg = e.getMessage();
        String internal = e.getInternalDetail();
        if (internal == null) return msg;
        return msg == null ? internal : msg + " [internal: " + internal + "]";
    }

    private static String resolveAppId(HttpServletRequest req, String paramName) {
        // A null or empty appIdParam means the action is not tied to one app.
        if (paramName == null || paramName.isEmpty()) return null;
        Object attr = req.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        if (attr instanceof Map<?, ?> vars) {
            Object value = vars.get(paramName);
            return value == null ? null : value.toString();
        }
        return null;
    }
}
