/*
 * Keeps a per-thread route group label for SQL run outside an HTTP request, so query metrics can
 * be tagged by background job. Code opens a scope, does its work and closes it; the statement
 * inspector reads the label through currentOrDefault.
 */
package com.eldanix.metrics.db;

import java.util.Locale;

public final class DbBackgroundSqlRouteContext {

    private static final ThreadLocal<String> ROUTE_GROUP = new ThreadLocal<>();

    private DbBackgroundSqlRouteContext() {
    }

    /**
     * Blank input sets nothing but still returns a closing scope, so try-with-resources reads the
     * same either way; closing removes the value rather than restoring any earlier one.
     */
    public static Scope open(String routeGroup) {
        if (routeGroup == null || routeGroup.isBlank()) {
            return DbBackgroundSqlRouteContext::close;
        }
        String v = routeGroup.trim();
        if (v.length() > 64) {
            v = v.substring(0, 64);
        }
        ROUTE_GROUP.set(v);
        return DbBackgroundSqlRouteContext::close;
    }

    public static String currentOrDefault(String defaultValue) {
        String v = ROUTE_GROUP.get();
        return (v == null || v.isBlank()) ? defaultValue : v;
    }

    public static void close() {
        ROUTE_GROUP.remove();
    }

    /**
     * Builds a tag-friendly label: "Nightly Sync.v2" becomes "bg_nightly_sync_v2", a null or blank
     * name becomes "background", and the result is capped at 64 characters.
     */
    public static String routeGroupForJob(String jobName) {
        String raw = jobName == null ? "" : jobName.trim().toLowerCase(Locale.ROOT);
        if (raw.isEmpty()) return "background";
        StringBuilder sb = new StringBuilder(raw.length() + 3);
        sb.append("bg_");
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
            sb.append(ok ? c : '_');
        }
        String v = sb.toString();
        return v.length() > 64 ? v.substring(0, 64) : v;
    }

    /**
     * Narrows close() so it throws no checked exception, and try-with-resources callers need no
     * catch block.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
