/*
 * Serves the browser app's client-side routes in the server profile. An extension-less GET path is
 * first offered to the workspace alias resolver for a redirect. Otherwise a path the app owns is
 * forwarded internally to the main or godmode index page, and any other path gets 404. QR profile
 * links have their own mapping, and one flag turns both mappings off.
 */
package com.eldanix.controller;

import com.eldanix.config.ServerSpaRouteSupport;
import com.eldanix.config.WorkspaceAliasPageRouteResolver;
import com.eldanix.security.UserPrincipal;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.server.ResponseStatusException;

@Controller
@Profile("server") // Solo en modo servidor
@RequiredArgsConstructor
public class ServerSpaForwardController {
    private final WorkspaceAliasPageRouteResolver workspaceAliasPageRouteResolver;

    @Value("${app.spa-forward.enabled:true}")
    private boolean spaForwardEnabled = true;

    /**
     * The patterns only match a final path segment with no dot, so requests for files such as
     * scripts or images never reach this method.
     */
    @GetMapping(
            value = { "/{path:[^\\.]*}", "/**/{path:[^\\.]*}" },
            produces = "text/html"
    )
    public String forward(HttpServletRequest request) {
        if (!spaForwardEnabled) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }
        String path = request.getRequestURI();
        // Alias resolution runs before shouldForward, so an alias path can redirect even when
        // shouldForward would reject it. The user id is null for anonymous callers, and the
        // returned string is used unchanged as the view name.
        Optional<String> workspaceRedirect =
                workspaceAliasPageRouteResolver.resolveRedirect(path, currentUserId());
        if (workspaceRedirect.isPresent()) {
            return workspaceRedirect.orElseThrow();
        }
        if (!ServerSpaRouteSupport.shouldForward(path)) {
            // Paths the SPA does not own get a 404 instead of the index shell.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }
        if (path.startsWith("/godmode")) {
            return "forward:/godmode/index.html";
        }
        return "forward:/index.html";
    }

    /**
     * Enlaces de perfil compartidos por QR. El token LP1 siempre lleva dos puntos
     * internos.
     */
    @GetMapping(
            value = { "/p/{profileQrToken:LP1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+}" },
            produces = "text/html"
    )
    public String forwardProfileQr() {
        // These tokens contain dots, which the general mapping's pattern excludes, so they need
        // this mapping; they skip alias resolution and go straight to the index page.
        if (!spaForwardEnabled) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }
        return "forward:/index.html";
    }

    private UUID currentUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return null;
        }
        Object principal = authentication.getPrincipal();
        // Any other principal, such as the string held by Spring Security's anonymous token,
        // yields null.
        if (principal instanceof UserPrincipal userPrincipal) {
            return userPrincipal.getId();
        }
        return null;
    }
}
