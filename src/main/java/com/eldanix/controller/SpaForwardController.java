/*
 * Serves the browser app in the desktop profile by copying the packaged index page straight from
 * the classpath into the response. Godmode paths get their own page, and workspace page paths
 * become HTTP redirects.
 */
package com.eldanix.controller;

import com.eldanix.config.DesktopWorkspacePageRouteResolver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
@Profile("desktop") // Solo en modo desktop
@RequiredArgsConstructor
public class SpaForwardController {

    private static final ClassPathResource INDEX_HTML =
            new ClassPathResource("static/index.html");
    private static final ClassPathResource GODMODE_INDEX =
            new ClassPathResource("static/godmode/index.html");

    private final DesktopWorkspacePageRouteResolver desktopWorkspacePageRouteResolver;

    @GetMapping(
            value = { "/{path:[^\\.]*}", "/**/{path:[^\\.]*}" },
            produces = "text/html"
    )
    public void forward(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String uri = request.getRequestURI();
        // This is checked before the workspace resolver, so godmode paths are never redirected.
        if (uri.startsWith("/godmode")) {
            serveHtml(GODMODE_INDEX, response);
            return;
        }
        Optional<String> workspaceRedirect = desktopWorkspacePageRouteResolver.resolveRedirect(uri);
        if (workspaceRedirect.isPresent()) {
            // The resolver's answer may carry a view-style redirect: prefix, which is stripped
            // because sendRedirect expects the bare location.
            String target = workspaceRedirect.orElseThrow().replaceFirst("^redirect:", "");
            response.sendRedirect(target);
            return;
        }
        serveHtml(INDEX_HTML, response);
    }

    private static void serveHtml(ClassPathResource resource, HttpServletResponse response) throws IOException {
        // Set before any byte is copied, because headers can no longer change once the response is
        // committed.
        response.setContentType(MediaType.TEXT_HTML_VALUE + ";charset=UTF-8");
        // Only the classpath stream is closed here; the response stream stays with the container.
        try (java.io.InputStream in = resource.getInputStream()) {
            StreamUtils.copy(in, response.getOutputStream());
        }
    }
}
