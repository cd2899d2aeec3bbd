/*
 * Registers itself as a Spring MVC interceptor for the admin API paths and, before a handler runs,
 * lets a request through unless the handler method or its class carries RequireAdmin, in which
 * case the request's claims must have a typ of ADMIN.
 */
package com.eldanix.appstore;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Enforces {@link RequireAdmin} on the admin API surface by inspecting the JWT claims stored on the
 * request under the {@code claims} attribute.
 */
@Configuration
public class AdminClaimsInterceptor implements WebMvcConfigurer, HandlerInterceptor {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this).addPathPatterns("/data/auth/admin/api/**");
    }

    @Override
    public boolean preHandle(HttpServletRequest req, HttpServletResponse resp, Object handler) {
        // Targets that are not controller methods, such as resource handlers, skip the admin
        // check.
        if (!(handler instanceof HandlerMethod hm)) return true;
        boolean methodMarked = hm.hasMethodAnnotation(RequireAdmin.class);
        boolean classMarked = hm.getBeanType().isAnnotationPresent(RequireAdmin.class);
        if (!methodMarked && !classMarked) return true;
        // Admin tokens carry typ = "ADMIN".
        Claims claims = (Claims) req.getAttribute("claims");
        String typ = claims == null ? null : claims.get("typ", String.class);
        // The typ match ignores case, so "admin" also passes; a missing claims object or typ
        // throws rather than returning false.
        if (claims == null || !"ADMIN".equalsIgnoreCase(typ)) {
            throw new AppStoreException(AppStoreException.Kind.UNAUTHORIZED, "admin credentials required");
        }
        return true;
    }
}
