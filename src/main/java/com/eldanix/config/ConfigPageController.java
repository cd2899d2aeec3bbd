/*
 * Maps GET routes under /data/auth/admin to view names for the config admin pages. Every config
 * page first calls isAdmin, which reads a Claims object stored in the "claims" request attribute
 * and compares its subject with the configured admin username. If that check fails, the handler
 * sends a 401 and returns null so no view is rendered. Only the login page skips the check.
 */
package com.eldanix.config;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Web controller for the Config Admin UI pages.
 * Only available on the server profile ({@code @Profile("server")}).
 * The config pages require request claims whose subject matches the
 * configured admin username.
 */
@Controller
@RequestMapping("/data/auth/admin")
@Profile("server")
public class ConfigPageController {

    /**
     * When the property is unset the expected subject is "admin". The comparison uses equals, so
     * it is case-sensitive.
     */
    @Value("${admin.username:admin}")
    private String adminUsername;

    /**
     * If the "claims" attribute is missing, the cast yields null and the result is false. A null
     * subject also yields false.
     */
    private boolean isAdmin(HttpServletRequest request) {
        Claims claims = (Claims) request.getAttribute("claims");
        return claims != null && adminUsername.equals(claims.getSubject());
    }

    /**
     * This route has no admin check, so it can be reached before the caller holds admin claims.
     */
    @GetMapping("/login-admin")
    public String showLoginPage() {
        return "loginAdminView";
    }

    @GetMapping("/app-config")
    public String showMainConfigPage(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (!isAdmin(request)) {
            // sendError commits the response. Returning null afterwards tells Spring MVC the
            // handler has already written the response, so no view is resolved.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
            return null;
        }
        return "app-config";
    }

    /**
     * Every page handler repeats the same guard. A new page added here needs it too, because
     * nothing else in this controller checks the caller.
     */
    @GetMapping("/app-config/database")
    public String showDatabaseConfigPage(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (!isAdmin(request)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
            return null;
        }
        return "database";
    }

    @GetMapping("/app-config/ssl")
    public String showSSLConfigPage(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (!isAdmin(request)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
            return null;
        }
        // On success the logical view name "ssl" is returned for the view resolver to render.
        return "ssl";
    }

    @GetMapping("/app-config/google-oauth")
    public String showGoogleOAuthConfigPage(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        if (!isAdmin(request)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
            return null;
        }
        return "google-oauth";
    }

    /**
     * The guard runs before any view is named, so an unauthorized request never reaches the view
     * resolver.
     */
    @GetMapping("/app-config/file-storage")
    public String showFileStorageConfigPage(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        if (!isAdmin(request)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
            return null;
        }
        return "file-storage";
    }

    @GetMapping("/app-config/sentry")
    public String showSentryConfigPage(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (!isAdmin(request)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
            return null;
        }
        return "sentry";
    }

    @GetMapping("/app-config/elasticsearch")
    public String showElasticConfigPage(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The same 401 path applies here, and the handler returns null once the error is sent.
        if (!isAdmin(request)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
            return null;
        }
        return "elasticsearch";
    }
}
