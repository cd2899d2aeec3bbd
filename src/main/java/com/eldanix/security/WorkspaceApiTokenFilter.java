/*
 * Runs once per request. Requests without a "Bearer layers_ws_" header pass straight down the
 * chain. For a matching header it validates the token through the service, checks write scope for
 * changing methods when enforcement is on, and loads the owner. It then stores the token's
 * workspace id and scopes as request attributes and places an authentication in the thread's
 * security context. A token that is invalid, has no owner, or whose owner cannot be loaded leaves
 * the request unauthenticated instead of rejecting it.
 */
package com.eldanix.security;

import com.eldanix.model.WorkspaceApiToken;
import com.eldanix.service.WorkspaceApiTokenService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Signs a request in as the token's owner when it carries a workspace API token
 * ({@code Authorization: Bearer layers_ws_...}), and pins the request to the token's workspace
 * (request attribute {@code workspaceApiToken.workspaceId}, read by {@link WorkspaceTokenScope}).
 * With scope enforcement on, a token without a write scope may only read.
 */
public class WorkspaceApiTokenFilter extends OncePerRequestFilter {

    /**
     * Only bearer values with this prefix are handled here; other bearer tokens pass through
     * untouched.
     */
    static final String TOKEN_PREFIX = "layers_ws_";
    static final String ATTR_WORKSPACE_ID = "workspaceApiToken.workspaceId";
    static final String ATTR_SCOPES = "workspaceApiToken.scopes";

    private final WorkspaceApiTokenService tokenService;
    private final CustomUserDetailsService userDetailsService;
    private final boolean enforceScopes;

    public WorkspaceApiTokenFilter(WorkspaceApiTokenService tokenService,
                                   CustomUserDetailsService userDetailsService,
                                   boolean enforceScopes) {
        this.tokenService = tokenService;
        this.userDetailsService = userDetailsService;
        this.enforceScopes = enforceScopes;
    }

    /** Whether the scope list lets a token change data ("write" or "admin"). */
    public static boolean allowsWriting(String scopes) {
        // For example, "read, Write" is allowed because entries are trimmed and lower-cased, while
        // "read" or an empty list is not.
        if (scopes == null || scopes.isBlank()) return false;
        return Arrays.stream(scopes.split(","))
                .map(s -> s.trim().toLowerCase(Locale.ROOT))
                .anyMatch(s -> s.equals("write") || s.equals("admin"));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Bearer " + TOKEN_PREFIX)) {
            chain.doFilter(request, response);
            return;
        }
        // Cuts off the seven characters of "Bearer " but keeps the layers_ws_ prefix in the token
        // handed to the service.
        String raw = header.substring(7).trim();
        Optional<WorkspaceApiToken> token = tokenService.validateToken(raw);
        // The request continues without authentication, so later filters and access rules decide
        // what it may reach.
        if (token.isEmpty() || token.get().getUserId() == null) {
            chain.doFilter(request, response);
            return;
        }
        WorkspaceApiToken t = token.get();
        // The scope check comes before the user is loaded. For example, a POST with scopes "read"
        // gets 403 TOKEN_SCOPE_READ_ONLY and the chain is never called.
        if (enforceScopes && !isReadOnlyMethod(request.getMethod()) && !allowsWriting(t.getScopes())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "TOKEN_SCOPE_READ_ONLY");
            return;
        }
        UserDetails user;
        try {
            // Any failure to load the owner is treated like an invalid token: the request passes
            // through unauthenticated.
            user = userDetailsService.loadUserById(t.getUserId());
        } catch (Exception e) {
            chain.doFilter(request, response);
            return;
        }
        // The attributes are set only on the path that also sets the authentication, so readers
        // see them only for token-authenticated requests.
        request.setAttribute(ATTR_WORKSPACE_ID, t.getWorkspaceId());
        request.setAttribute(ATTR_SCOPES, t.getScopes());
        UsernamePasswordAuthenticationToken auth =
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
        // Adds the client address and session id from the request as the authentication's details.
        auth.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
        SecurityContextHolder.getContext().setAuthentication(auth);
        chain.doFilter(request, response);
    }

    private static boolean isReadOnlyMethod(String method) {
        return "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method);
    }
}
