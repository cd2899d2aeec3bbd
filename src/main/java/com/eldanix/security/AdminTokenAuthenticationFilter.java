/*
 * Runs only on admin-area request paths. When a valid signed token of admin type is present, it
 * marks the request as signed in with the admin role. The token comes from a cookie on every
 * filtered path, or from a Bearer header on a narrower set of prefixes; it is verified against the
 * configured secret, and its claims are put on the request. A request is never rejected: a
 * missing, malformed, wrongly signed or expired token, or a non-admin type, leaves the security
 * context as it was and the chain continues.
 */
package com.eldanix.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Profile({"server", "desktop"})
public class AdminTokenAuthenticationFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(AdminTokenAuthenticationFilter.class);

    // Paths this filter runs on at all; any other path skips it via shouldNotFilter.
    private static final String[] ADMIN_PATH_PREFIXES = {
            "/data/auth/admin/",
            "/godmode/",
            "/api/admin/",
            "/api/auth/admin/",
            "/v1/network/",
            "/v1/ai-gate/admin/",
            "/v1/admin/"
    };

    /**
     * Caller-supplied Bearer admin token is recognised ONLY on these prefixes.
     */
    private static final String[] BEARER_ADMIN_PREFIXES = {
            "/data/auth/admin/",
            "/godmode/",
            "/api/admin/",
            "/api/auth/admin/"
    };

    // Falls back to app.jwtSecret when admin.jwtSecret is unset; when neither gives a non-blank
    // value, tokens are not parsed and no admin sign-in happens.
    @Value("${admin.jwtSecret:${app.jwtSecret:}}")
    private String jwtSecret;

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        String path = request.getRequestURI();
        for (String prefix : ADMIN_PATH_PREFIXES) {
            // Plain prefix match on the raw request URI, so /godmode/x is filtered but /godmode
            // without the trailing slash is not.
            if (path.startsWith(prefix)) return false;
        }
        return true;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {

        String token = extractAdminToken(request);

        if (token != null && !token.isBlank()) {
            try {
                if (jwtSecret != null && !jwtSecret.isBlank()) {
                    // Парсим токен. Если подпись не совпадает или срок вышел —
                    // выбрасывается исключение, мы отлавливаем ниже и НЕ ставим
                    // аутентификацию.
                    Claims claims = Jwts.parser()
                            .setSigningKey(jwtSecret)
                            .parseClaimsJws(token)
                            .getBody();

                    String typ = claims.get("typ", String.class);

                    // A validly signed token whose typ is anything other than ADMIN (compared
                    // ignoring case) passes through with no admin rights.
                    if ("ADMIN".equalsIgnoreCase(typ)) {
                        // Claims are exposed to later handlers under the request attribute
                        // "claims" even when an earlier authentication is kept below.
                        request.setAttribute("claims", claims);

                        // An authentication set earlier in the chain is kept, not replaced by the
                        // admin one. The anonymous one the security chain puts on a permitted
                        // route is no sign-in and is replaced.
                        Authentication current = SecurityContextHolder.getContext().getAuthentication();
                        if (current == null || current instanceof AnonymousAuthenticationToken) {
                            UsernamePasswordAuthenticationToken auth =
                                    new UsernamePasswordAuthenticationToken(
                                            "admin", null,
                                            List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))
                                    );
                            SecurityContextHolder.getContext().setAuthentication(auth);
                        }
                    }
                }

            } catch (Exception notOurToken) {
                // Only the exception class name is logged, not its message or the token.
                log.debug("Админский токен не разобран ({}), запрос идёт дальше без админских прав",
                        notOurToken.getClass().getSimpleName());
            }
        }

        filterChain.doFilter(request, response);
    }

    /**
     * Reads the admin token from the {@code adminToken} cookie on any filtered path. A
     * caller-supplied {@code Authorization: Bearer} token is honoured ONLY on the
     * admin-area prefixes.
     */
    private String extractAdminToken(HttpServletRequest request) {
        // The cookie is checked first, so with both a cookie and a Bearer header the cookie wins;
        // a blank cookie value is skipped, and later cookies of the same name are still tried.
        if (request.getCookies() != null) {
            for (Cookie c : request.getCookies()) {
                if (c != null && "adminToken".equals(c.getName())) {
                    String v = c.getValue();
                    if (v != null && !v.isBlank()) return v;
                }
            }
        }
        // On /v1/network/, /v1/ai-gate/admin/ and /v1/admin/ only the cookie counts, and a Bearer header there
        // is ignored.
        if (!bearerCarriesAdminToken(request.getRequestURI())) {
            return null;
        }
        String auth = request.getHeader("Authorization");
        // The scheme check is case-sensitive and needs "Bearer" plus one space. For example,
        // "Bearer  abc " yields "abc" after trim, while "bearer abc" is ignored.
        if (auth != null && auth.startsWith("Bearer ")) {
            String v = auth.substring(7).trim();
            if (!v.isBlank()) return v;
        }
        return null;
    }

    private static boolean bearerCarriesAdminToken(String path) {
        // A null path gives no Bearer token, leaving only the cookie.
        if (path == null) return false;
        for (String prefix : BEARER_ADMIN_PREFIXES) {
            if (path.startsWith(prefix)) return true;
        }
        return false;
    }
}
