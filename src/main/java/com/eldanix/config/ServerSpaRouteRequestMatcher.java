package com.eldanix.config;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Matches a browser's page request for a front-end route (an HTML GET that is not a server endpoint
 * or a file), which is answered with the SPA index and so needs no sign-in.
 */
public class ServerSpaRouteRequestMatcher implements RequestMatcher {

    @Override
    public boolean matches(HttpServletRequest request) {
        if (!ServerSpaRouteSupport.isBrowserGet(request)) {
            return false;
        }
        String path = request.getRequestURI();
        String ctx = request.getContextPath();
        if (ctx != null && !ctx.isBlank() && path.startsWith(ctx)) {
            path = path.substring(ctx.length());
        }
        return ServerSpaRouteSupport.shouldForward(path);
    }
}
