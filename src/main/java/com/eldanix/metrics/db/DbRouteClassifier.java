/*
 * Maps a request URI, and in one case the HTTP method, to a fixed route label for metrics. Checks
 * run in order and the first match wins, so a specific path has to be tested before any prefix
 * that also covers it. Paths that match nothing, and null or blank URIs, become "other".
 */
package com.eldanix.metrics.db;

import java.util.Locale;

/**
 * Classifies a servlet {@code RequestURI} into a coarse route group under {@code /v1} (and related paths).
 */
final class DbRouteClassifier {
    private DbRouteClassifier() {
    }

    /**
     * Comparisons are exact and case-sensitive, so a trailing slash or a different case changes
     * the result. For example "/v1/me/" falls through to "other".
     */
    static String classify(String uri, String httpMethod) {
        if (uri == null || uri.isBlank()) {
            return "other";
        }
        // The method is trimmed and upper-cased, so " delete" counts as DELETE. Only the
        // workspaces-items branch reads it.
        String method = httpMethod == null ? "" : httpMethod.trim().toUpperCase(Locale.ROOT);

        if ("/health".equals(uri) || "/healthz".equals(uri) || uri.startsWith("/actuator/")) {
            return "health";
        }

        if ("/v1/login".equals(uri)) {
            return "login";
        }
        if ("/v1/me".equals(uri)) {
            return "me";
        }
        if ("/v1/register".equals(uri)) {
            return "register";
        }

        // For example "/v1/items/tree/abc/context" gives items_tree_context, while
        // "/v1/items/tree" has no trailing slash and ends as "other".
        if (uri.startsWith("/v1/items/tree/")) {
            return uri.endsWith("/context") ? "items_tree_context"
                    : uri.endsWith("/path") ? "items_tree_path" : "items_tree";
        }
        // This exact path is checked before the "/v1/attachments/" prefix, which would otherwise
        // label it "attachments".
        if ("/v1/attachments/by-parent".equals(uri)) {
            return "attachments_by_parent";
        }
        if (uri.startsWith("/v1/attachments/")) {
            return "attachments";
        }

        // Any path under "/v1/sync/" gets a sync_* label, and unknown ones such as
        // "/v1/sync/push/x" become sync_other.
        if (uri.startsWith("/v1/sync/")) {
            if ("/v1/sync/push".equals(uri)) {
                return "sync_push";
            }
            if ("/v1/sync/changes".equals(uri)) {
                return "sync_changes";
            }
            if ("/v1/sync/cursor".equals(uri)) {
                return "sync_cursor";
            }
            if ("/v1/sync/init".equals(uri)) {
                return "sync_init";
            }
            if ("/v1/sync/full".equals(uri)) {
                return "sync_full";
            }
            if ("/v1/sync/stream".equals(uri) || uri.startsWith("/v1/sync/stream/")) {
                return "sync_stream";
            }
            if ("/v1/sync/focus".equals(uri) || uri.startsWith("/v1/sync/focus/")) {
                return "sync_focus";
            }
            return "sync_other";
        }

        // Requiring either the exact path or the path plus "/" keeps "/v1/flows" out of this
        // group. That path ends as "other".
        if ("/v1/flow".equals(uri) || uri.startsWith("/v1/flow/")) {
            return "flows";
        }
        if ("/v1/folders".equals(uri) || uri.startsWith("/v1/folders/")) {
            return "folders";
        }
        if ("/v1/forms".equals(uri) || uri.startsWith("/v1/forms/")) {
            return "forms";
        }
        if ("/v1/workspaces".equals(uri) || uri.startsWith("/v1/workspaces/")) {
            // DELETE "/v1/workspaces/items/42" gives workspaces_items_delete, while GET on the
            // same path gives workspaces.
            if (uri.startsWith("/v1/workspaces/items/") && "DELETE".equals(method)) {
                return "workspaces_items_delete";
            }
            return "workspaces";
        }
        if (uri.startsWith("/v1/custom/workspaces/")) {
            return "workspaces";
        }
        // The exact "/v1/pages/ui" is tested before the general pages check, which would also
        // match it.
        if ("/v1/pages/ui".equals(uri)) {
            return "pages_ui";
        }
        if ("/v1/pages".equals(uri) || uri.startsWith("/v1/pages/")) {
            return "pages";
        }
        // Task and sprint paths are tested first because they also start with "/v1/project". Since
        // this prefix has no trailing slash, "/v1/projects" ends up in "projects" too.
        if (uri.startsWith("/v1/project/task")) {
            return "tasks";
        }
        if (uri.startsWith("/v1/project/sprint") || uri.startsWith("/v1/sprint-statuses")) {
            return "sprints";
        }
        if (uri.startsWith("/v1/project")) {
            return "projects";
        }

        // Only the exact "/v1/access/roles" gives access_roles. Deeper paths such as
        // "/v1/access/roles/1" give "access".
        if (uri.startsWith("/v1/access/")) {
            return "/v1/access/roles".equals(uri) ? "access_roles" : "access";
        }
        if (uri.startsWith("/v1/comments/")) {
            return "comments";
        }
        if (uri.startsWith("/v1/favorites/")) {
            return "favorites";
        }
        if (uri.startsWith("/v1/public-items")) {
            return "public_items";
        }
        if (uri.startsWith("/auth/google/")) {
            return "oauth_google";
        }
        if (uri.startsWith("/auth/apple/")) {
            return "oauth_apple";
        }
        if ("/v1/search".equals(uri)) {
            return "search";
        }
        return "other";
    }
}
