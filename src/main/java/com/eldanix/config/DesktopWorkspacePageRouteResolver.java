/*
 * Maps workspace-scoped page URLs to redirects onto the global /pages routes, returning empty for
 * any path it does not match.
 */
package com.eldanix.config;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class DesktopWorkspacePageRouteResolver {
    /**
     * Example: /team/pages followed by a slash and 36 hex-or-dash characters becomes
     * redirect:/pages/ plus that id, and /team/pages becomes redirect:/pages; the first segment
     * may not contain dots or slashes.
     */
    private static final Pattern WORKSPACE_PAGES_ROUTE =
        Pattern.compile("^/([^./]+)/pages(?:/([0-9a-fA-F-]{36}))?$");

    public Optional<String> resolveRedirect(String path) {
        if (path == null || path.isBlank()) {
            return Optional.empty();
        }
        Matcher matcher = WORKSPACE_PAGES_ROUTE.matcher(path);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        String pageIdRaw = matcher.group(2);
        if (pageIdRaw == null || pageIdRaw.isBlank()) {
            return Optional.of("redirect:/pages");
        }
        return Optional.of("redirect:/pages/" + pageIdRaw);
    }
}
