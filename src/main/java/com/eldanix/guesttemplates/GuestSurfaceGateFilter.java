package com.eldanix.guesttemplates;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Closes the anonymous guest surface when it is switched off:
 *
 * <ul>
 *   <li>{@code /t/**}                          — document templates;</li>
 *   <li>{@code /v1/public/sign-groups/**}      — the anonymous group-signing
 *       page;</li>
 *   <li>{@code /v1/sign-groups/**}             — its assets.</li>
 * </ul>
 *
 * <p>When {@code layers.guest-templates.enabled} is {@code false}, every
 * guarded request is answered with a plain 404 (with the node brand page for
 * browsers). When it is {@code true} (the default), this filter passes
 * everything straight through. Other paths are never touched.
 */
@Component
@Profile("server")
@Order(Ordered.HIGHEST_PRECEDENCE + 26)
public class GuestSurfaceGateFilter extends OncePerRequestFilter {

    private final boolean enabled;

    /**
     * Optional bean; without it, every blocked request gets the JSON body.
     */
    @Autowired(required = false)
    NodeBrand brand;

    public GuestSurfaceGateFilter(
            @Value("${layers.guest-templates.enabled:true}") boolean enabled) {
        this.enabled = enabled;
    }

    /** The paths closed when the guest surface is disabled. */
    static boolean guarded(String path) {
        // "/t" must match exactly or be followed by "/", so a path like "/templates" is not
        // guarded.
        return path.equals("/t") || path.startsWith("/t/")
                || path.equals("/v1/public/sign-groups") || path.startsWith("/v1/public/sign-groups/")
                || path.startsWith("/v1/sign-groups/");
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // When enabled, the filter is skipped outright. The path is taken relative to the context
        // path, so the checks work under any deployment prefix.
        return enabled || !guarded(request.getRequestURI().substring(request.getContextPath().length()));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // Status and headers are set before anything is written to the body.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.setHeader("X-Robots-Tag", "noindex");

        // API paths stay machine-readable; document and group-signing URLs
        // render the node's own 404 for browsers.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // /v1/ paths always get JSON, even when a browser asks for HTML.
        if (brand != null && !path.startsWith("/v1/") && wantsHtml(request)) {
            response.setContentType("text/html");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // no-store keeps this 404 page out of caches.
            response.setHeader("Cache-Control", "no-store");
            response.getWriter().write(brand.notFoundHtml(pageLang(request, brand)));
            return;
        }

        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write("{\"error\":\"Not found\",\"code\":\"ERR_NOT_FOUND\"}");
    }

    static boolean wantsHtml(HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        // Any Accept value that mentions text/html counts, whatever its q-value.
        return accept != null && accept.toLowerCase(Locale.ROOT).contains("text/html");
    }

    /** {@code ru} or {@code en} for the 404 page: the visitor's wish first,
     *  then the node's default language. */
    static String pageLang(HttpServletRequest request, NodeBrand brand) {
        String al = request.getHeader("Accept-Language");
        // Only the first language tag is checked: "en-US,ru" does not start with "ru", so it falls
        // through to the node default.
        if (al != null && al.trim().toLowerCase(Locale.ROOT).startsWith("ru")) return "ru";
        // A node where brand.saas() is true defaults to English; otherwise it defaults to Russian.
        return brand.saas() ? "en" : "ru";
    }
}
