package com.eldanix.repository;

import com.eldanix.service.ChatPageShareService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Per-request read-cache для иерархии workspace item'ов.
 *
 * <p>На каждый GET/HEAD запрос открывает {@link WorkspaceItemReadCache},
 * {@link AccessReadCache} и бюджет встроенных карточек {@link ChatPageShareService},
 * и закрывает их после обработки запроса. Остальные методы (POST/PUT/DELETE и т.п.)
 * пропускаются без кэша — мутирующие запросы должны видеть fresh data.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 51)
class WorkspaceItemReadCacheFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {

        boolean readRequest = "GET".equalsIgnoreCase(request.getMethod())
                || "HEAD".equalsIgnoreCase(request.getMethod());
        if (!readRequest) {
            filterChain.doFilter(request, response);
            return;
        }

        // Opened in this order and closed in reverse order below.
        WorkspaceItemReadCache.open();
        AccessReadCache.open();
        // Per-request бюджет рендера встроенных карточек; закрывается ниже.
        ChatPageShareService.openEmbedBudget();
        // The finally block clears all three even when the chain throws. A pooled thread therefore
        // never carries this request's state into the next one.
        try {
            filterChain.doFilter(request, response);
        } finally {
            ChatPageShareService.closeEmbedBudget();
            AccessReadCache.close();
            WorkspaceItemReadCache.close();
        }
    }
}
