package com.eldanix.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class JwtAuthenticationFilter extends OncePerRequestFilter {

    @Autowired
    private JwtTokenProvider tokenProvider;

    @Autowired
    private CustomUserDetailsService customUserDetailsService;

    @Autowired
    private Environment springEnv;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String path = request.getRequestURI();

        // Download endpoints skip JWT processing
        if (path.startsWith("/v1/files/download")) {
            filterChain.doFilter(request, response);
            return;
        }
        try {

            // Try every candidate credential (Authorization header and accessToken cookie, in
            // that order) and keep the FIRST one that validates.
            UUID userId = null;
            for (String candidate : getJwtCandidates(request)) {
                if (StringUtils.hasText(candidate) && tokenProvider.validateToken(candidate)) {
                    userId = tokenProvider.getUserIdFromJWT(candidate);
                    break;
                }
            }

            // Desktop/local fallback: in local-only modes resolve the user without full token validation
            if (userId == null) {
                List<String> profiles = Arrays.asList(springEnv.getActiveProfiles());
                boolean isDesktop = profiles.contains("desktop");
                boolean isLocalServer = profiles.contains("server") && profiles.contains("sqlite");
                if (isDesktop || isLocalServer) {
                    // A token that does not validate here falls back to the active desktop user
                    // for any loopback request that carries an Authorization header.
                    if (userId == null && request.getHeader("Authorization") != null && isLoopbackHost(request.getRemoteAddr())) {
                        try {
                            userId = customUserDetailsService.getActiveDesktopUserId();
                        } catch (Exception ignore) {}
                    }

                    // Loopback attachment content writes resolve to the active desktop user.
                    if (userId == null && isDesktopLoopbackAttachmentWrite(request)) {
                        try {
                            userId = customUserDetailsService.getActiveDesktopUserId();
                        } catch (Exception ignore) {}
                    }
                }
            }

            if (userId != null) {
                UserDetails userDetails = null;
                try {
                    userDetails = customUserDetailsService.loadUserById(userId);
                } catch (Exception e) {
                    // A token whose user does not exist here (or is closed) leaves the request unauthenticated
                }

                if(userDetails != null) {
                    UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
                    authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                }
            }
        } catch (Exception ignored) {
            // leave context empty
        }
        filterChain.doFilter(request, response);
    }

    /**
     * Returns every JWT the filter should try, in priority order: the Authorization header first,
     * then the {@code accessToken} cookie. All candidates are returned (duplicates removed) so the
     * caller can validate each and use the first valid one.
     */
    private List<String> getJwtCandidates(HttpServletRequest request) {
        if (request == null) return List.of();

        Set<String> out = new LinkedHashSet<>();
        String bearerToken = request.getHeader("Authorization");
        if (StringUtils.hasText(bearerToken) && bearerToken.startsWith("Bearer ")) {
            String token = bearerToken.substring(7);
            if (StringUtils.hasText(token)) out.add(token.trim());
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if ("accessToken".equals(cookie.getName()) && StringUtils.hasText(cookie.getValue())) {
                    out.add(cookie.getValue().trim());
                }
            }
        }
        return new ArrayList<>(out);
    }

    // Public (permitAll) endpoints: skip JWT processing to allow anonymous access
    private static final String[] PUBLIC_PATTERNS = new String[]{
        "/v3/api-docs/**", "/v1/v3/api-docs/**", "/swagger-ui/**", "/v1/swagger-ui/**", "/swagger-ui.html", "/v1/swagger-ui.html", "/webjars/**", "/v1/webjars/**",
        // Static app assets and index
        "/", "/index.html", "/favicon.ico", "/favicon/**", "/assets/**", "/images/**", "/stickers/**", "/build.json",
        "/health", 
        // Public info
        "/v1/mode", "/v1/release-notes",
        // Local/desktop helpers
        "/v1/local/**", "/desktop/test-utils/**", "/desktop/sync/**", "/desktop/auth/switch", "/desktop/auth-data/**", "/desktop/downloads/**", "/desktop/system/**", "/desktop/workspaces/**",
        // License endpoints
        "/layers/license/**",
        // WebDAV
        "/caldav", "/caldav/**", "/carddav", "/carddav/**", "/carddav-setup/**", "/.well-known/caldav", "/.well-known/carddav",
        // Public APIs (explicitly enumerate open endpoints)
        "/v1/public/**", "/public/**", "/v1/public-items/**", "/v1/wopi/**", "/v1/register", "/v1/register/**", "/v1/confirm", "/v1/confirm/resend", "/v1/forgot-password", "/v1/reset-password",
        "/v1/settings", "/v1/user",
        "/v1/login/**", "/v1/auth/refresh",
        "/auth/google/**", "/auth/apple/**", "/auth/callback", "/auth/yandex/**", "/auth/vk/**", "/auth/esia/**", "/oauth2/authorization/**",
        "/api/user/checkUsernameAvailability", "/api/user/checkEmailAvailability",
        "/api/admin/auth/login", "/api/admin/auth/me", "/api/admin/auth/logout",
        "/api/auth/**",
        // Admin auth
        "/api/auth/admin/login", "/api/auth/admin/me", "/api/auth/admin/logout",
        "/data/auth/admin/login", "/data/auth/admin/me", "/data/auth/admin/logout",
        "/room/**",
        // H2 console
        "/h2-console/**",
        // VOD endpoints
        "/vod/**", "/v1/vod/**",
        // Attachment thumbnails, previews and storyboards
        "/v1/attachments/*/thumbnail", "/v1/previews/**", "/v1/storyboards/**",
        // Downloads
        "/v1/files/download/**",
        // WebSocket handshake paths
        "/v1/ws", "/ws", "/ws/**", "/app/**",
        // GPU metrics WebSocket
        "/ws/gpu"
    };

    private static final AntPathMatcher PM = new AntPathMatcher();

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        // Allow all CORS preflight requests to pass through without JWT validation
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            return true;
        }
        String path = request.getRequestURI();
        String ctx = request.getContextPath();
        if (StringUtils.hasText(ctx) && path.startsWith(ctx)) {
            path = path.substring(ctx.length());
            if (path.isEmpty()) path = "/";
        }
        // Always process PUT on attachment content so the desktop loopback fallback can apply.
        if (isAttachmentContentPath(path) && isAttachmentContentWrite(request)) {
            return false;
        }
        // /v1/forms/data/** is partially public and partially protected — always process JWT.
        if (isFormDataPath(path)) {
            return false;
        }
        // Download-gate endpoints are anonymous but use the caller's identity when present,
        // so process them even though the public patterns also list them.
        if (isDownloadGatePath(path)) {
            return false;
        }
        // Share creation is public but uses the caller's identity when present.
        if (isShareCreatePath(path)) {
            return false;
        }
        for (String p : PUBLIC_PATTERNS) {
            if (PM.match(p, path)) return true;
        }
        return false;
    }

    private static boolean isAttachmentContentWrite(HttpServletRequest request) {
        return request != null && "PUT".equalsIgnoreCase(request.getMethod());
    }

    private static boolean isFormDataPath(String path) {
        return StringUtils.hasText(path) && PM.match("/v1/forms/data/**", path);
    }

    private static final String[] DOWNLOAD_GATE_PATTERNS = {
            "/v1/public/guest-drafts/*/download",
            "/v1/public/guest-drafts/*/print",
            "/v1/public/templates/*/download",
            "/v1/public/share/*/file",
    };

    static boolean isDownloadGatePath(String path) {
        if (!StringUtils.hasText(path)) {
            return false;
        }
        for (String p : DOWNLOAD_GATE_PATTERNS) {
            if (PM.match(p, path)) {
                return true;
            }
        }
        return false;
    }

    static boolean isShareCreatePath(String path) {
        return "/v1/public/share".equals(path) || "/v1/public/share/".equals(path) || "/v1/public/share/client-list".equals(path);
    }

    private static boolean isAttachmentContentPath(String path) {
        return StringUtils.hasText(path) && PM.match("/v1/attachments/*/content", path);
    }

    private static boolean isDesktopLoopbackAttachmentWrite(HttpServletRequest request) {
        if (!(request != null && isAttachmentContentWrite(request))) {
            return false;
        }
        if (!isAttachmentContentPath(request.getRequestURI())) {
            return false;
        }
        return isLoopbackHost(request.getRemoteAddr());
    }

    private static boolean isLoopbackHost(String host) {
        if (!StringUtils.hasText(host)) {
            return false;
        }
        return "127.0.0.1".equals(host)
            || "0:0:0:0:0:0:0:1".equals(host)
            || "::1".equals(host)
            || "localhost".equalsIgnoreCase(host);
    }
}
