/*
 * Times each request and, after the rest of the chain returns or throws, writes one access line
 * through LoggingService when the request is worth recording. The on/off switch and the duration
 * threshold come from configuration. The user id is read from the security context, and the
 * User-Agent is cut to a short prefix.
 */
package com.eldanix.config;

import com.eldanix.log.LoggingService;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.RequestPathUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Одна строка на запрос в журнал приложения: метод, путь, код, время, пользователь и начало
 * User-Agent.
 *
 * <p>Изменяющие запросы (не GET/HEAD) и ответы с кодом 4xx/5xx пишутся всегда; остальные — если
 * длились не меньше {@code layers.access-log.min-duration-ms}. Строка пишется и тогда, когда
 * обработка запроса завершилась исключением.</p>
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class RequestAccessLogFilter extends OncePerRequestFilter {

    private final LoggingService loggingService;

    @Value("${layers.access-log.enabled:true}")
    private boolean enabled;

    @Value("${layers.access-log.min-duration-ms:0}")
    private long minDurationMs;

    public RequestAccessLogFilter(LoggingService loggingService) {
        this.loggingService = loggingService;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Health-пробы приходят часто и засоряли бы журнал.
        String path = request.getRequestURI();
        // The URI excludes the query string, so /health?x is skipped too. A trailing slash or any
        // other path is still logged.
        return path == null || path.equals("/health") || path.equals("/api/health");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        if (!enabled) {
            filterChain.doFilter(request, response);
            return;
        }
        // nanoTime is used because it measures elapsed time regardless of wall-clock changes.
        long startedAt = System.nanoTime();
        try {
            filterChain.doFilter(request, response);
        } finally {
            // Integer division truncates: 1.9 ms of work is logged as 1ms.
            long tookMs = (System.nanoTime() - startedAt) / 1_000_000;
            int status = response.getStatus();
            // Any method other than GET and HEAD, including OPTIONS, counts as changing data.
            boolean changesData = !"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod());
            // With the default threshold of 0 every request qualifies, because tookMs is never
            // negative. With a threshold of 500, a 120 ms GET answered 200 is dropped, but a 120
            // ms POST or a 120 ms 404 is kept.
            boolean interesting = changesData || status >= 400 || tookMs >= minDurationMs;
            if (interesting) {
                loggingService.logInfo("[access] " + request.getMethod() + " " + RequestPathUtil.forLog(request.getRequestURI())
                        + " -> " + status + " " + tookMs + "ms user=" + currentUserId() + " agent=" + shortAgent(request.getHeader("User-Agent")));
            }
        }
    }

    /**
     * Id текущего пользователя или «—», если его нет; ошибки чтения не пробрасываются.
     */
    private static String currentUserId() {
        try {
            // This is called after the chain has finished, so it reads whatever authentication the
            // context holds at that point. Principals of any type other than UserPrincipal also
            // give the dash.
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (auth == null || !auth.isAuthenticated()) {
                return "—";
            }
            Object principal = auth.getPrincipal();
            if (!(principal instanceof UserPrincipal user)) {
                return "—";
            }
            UUID id = user.getId();
            return id == null ? "—" : id.toString();
        } catch (Exception ignored) {
            return "—";
        }
    }

    /** Первые 40 символов User-Agent или «—», если заголовка нет. */
    private static String shortAgent(String userAgent) {
        if (userAgent == null || userAgent.isBlank()) {
            return "—";
        }
        // Trimming happens before the cut, so leading spaces do not use up the 40 characters.
        String trimmed = userAgent.trim();
        return trimmed.length() <= 40 ? trimmed : trimmed.substring(0, 40);
    }
}
