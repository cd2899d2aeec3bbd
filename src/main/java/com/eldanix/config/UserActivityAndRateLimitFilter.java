/*
 * Checks each request in two steps before passing it on: first a rate limit, then a device check
 * for signed-in users. The rate limit is keyed by user id, or by client address when no user
 * principal is present, and picks the upload or the general limiter from the request's shape. The
 * device check reads an id from headers or a cookie and asks the device service whether it may be
 * used. Either refusal writes a JSON error and ends the chain.
 */
package com.eldanix.config;

import com.eldanix.device.DeviceIdParsing;
import com.eldanix.device.DeviceService;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ClientIpResolver;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Runs after sign-in: limits the request rate per user (per client address when anonymous), with a
 * separate, larger budget for uploads; refuses requests from a device the user has revoked and
 * records the device's activity. The desktop app (one local user) skips all of it.
 */
public class UserActivityAndRateLimitFilter extends OncePerRequestFilter {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final RateLimiter rateLimiter;
    private final RateLimiter uploadRateLimiter;
    private final LoggingService loggingService;
    private final DeviceService deviceService;
    private final boolean desktop;

    public UserActivityAndRateLimitFilter(RateLimiter rateLimiter, RateLimiter uploadRateLimiter,
                                          LoggingService loggingService, DeviceService deviceService,
                                          boolean desktop) {
        this.rateLimiter = rateLimiter;
        this.uploadRateLimiter = uploadRateLimiter;
        this.loggingService = loggingService;
        this.deviceService = deviceService;
        this.desktop = desktop;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // CORS preflight requests pass without using any budget or checking a device.
        if (desktop || "OPTIONS".equalsIgnoreCase(request.getMethod())) {
            chain.doFilter(request, response);
            return;
        }
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Any principal that is not a UserPrincipal counts as anonymous and falls through to
        // keying by address.
        UserPrincipal user = auth != null && auth.getPrincipal() instanceof UserPrincipal up ? up : null;

        String key = user != null ? user.getId().toString() : ClientIpResolver.resolve(request);
        // When neither a user nor a client address is known, no limit is applied.
        if (key != null) {
            // A request uses only one budget: the upload budget when it looks like an upload,
            // otherwise the general one.
            RateLimiter limiter = isUpload(request) ? uploadRateLimiter : rateLimiter;
            if (limiter.isRateLimited(key)) {
                // Retry-After comes from the same limiter that refused, so an upload and an
                // ordinary request can get different waits.
                response.setHeader("Retry-After", String.valueOf(limiter.retryAfterSeconds(key)));
                write(response, 429, new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
                return;
            }
        }

        if (user != null) {
            String deviceId = deviceId(request);
            // Only a well-formed id is checked; anything else is not a device of this server.
            if (deviceId != null && DeviceIdParsing.tryParse(deviceId.split(":", 2)[0]) != null) {
                boolean allowed;
                try {
                    allowed = deviceService.ensureDeviceAllowedOrCreate(user.getId(), deviceId, request);
                } catch (Exception e) {
                    loggingService.logException(e);
                    // When the device check throws, the request is allowed and the exception is
                    // logged.
                    allowed = true;
                }
                if (!allowed) {
                    // The authentication is cleared before the 401 is written, and the chain is
                    // not continued.
                    SecurityContextHolder.clearContext();
                    write(response, HttpServletResponse.SC_UNAUTHORIZED,
                            new ApiErrorResponse(false, "Device access revoked", "ERR_DEVICE_REVOKED"));
                    return;
                }
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * An upload is any multipart body, any path containing "/upload", or a PUT whose path ends in
     * "/content", such as PUT /api/items/5/content.
     */
    private static boolean isUpload(HttpServletRequest request) {
        String type = request.getContentType();
        if (type != null && type.toLowerCase().startsWith("multipart/")) return true;
        String path = request.getRequestURI();
        return path != null && (path.contains("/upload")
                || ("PUT".equalsIgnoreCase(request.getMethod()) && path.endsWith("/content")));
    }

    /**
     * The first non-blank value wins, trimmed: X-Device-Id, then X-Layers-Device-Id, then the
     * deviceId cookie; null when none is set.
     */
    private static String deviceId(HttpServletRequest request) {
        String h = request.getHeader("X-Device-Id");
        if (h != null && !h.isBlank()) return h.trim();
        h = request.getHeader("X-Layers-Device-Id");
        if (h != null && !h.isBlank()) return h.trim();
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if ("deviceId".equals(c.getName()) && c.getValue() != null && !c.getValue().isBlank()) {
                    return c.getValue().trim();
                }
            }
        }
        return null;
    }

    /**
     * The status and headers are set before the body, which goes out as UTF-8 JSON through the
     * shared static mapper.
     */
    private static void write(HttpServletResponse response, int status, Object body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        JSON.writeValue(response.getOutputStream(), body);
    }
}
