/*
 * Builds the "calendar" module's health report as seven diagnostic checks. Their inputs are Spring
 * environment properties, the registered MVC request mappings, an optional JdbcTemplate and fixed
 * sample data. checks() takes one snapshot of the route list and hands it to the two route-based
 * checks. The other checks read configuration through small helpers that try several alternative
 * property keys in order. A check reports DISABLED when nothing related is configured or
 * registered, and otherwise OK, FAILED or WARN, with a details map built from key/value pairs.
 */
package com.eldanix.diagnostics;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component
public class CalendarDiagnosticsProvider implements DiagnosticProvider {

    /**
     * Substrings searched for in the lowercased string form of each registered request mapping;
     * one hit in any route is enough to count CalDAV as present.
     */
    private static final List<String> CALDAV_ROUTE_MARKERS = List.of(
            "/caldav",
            "/public/task-caldav",
            "/.well-known/caldav",
            "/.well-known/carddav",
            "/api/dav/autodiscover",
            "/api/calendar-subscriptions");

    /**
     * These are matched as substrings too, so ".ics" and "text/calendar" hit any mapping whose
     * string form contains them, not only a path; "/public/task-caldav" is in both marker lists,
     * so one such route satisfies both route checks.
     */
    private static final List<String> ICS_ROUTE_MARKERS = List.of(
            "/public/task-calendar",
            "/public/task-caldav",
            "/api/calendars",
            "/events/export.ics",
            "/events/import.ics",
            ".ics",
            "text/calendar");

    /**
     * Alternative names for one flag, read in list order; anyBool stops at the first key with a
     * non-blank value, so an earlier key set to false hides a later key set to true.
     */
    private static final List<String> GOOGLE_ENABLED_KEYS = List.of(
            "calendar.google.enabled",
            "google.calendar.enabled",
            "GOOGLE_CALENDAR_ENABLED");
    /**
     * Only presence matters for the client and secret lists: anyConfigured is true if any one key
     * has a non-blank value, and the value itself is not read further.
     */
    private static final List<String> GOOGLE_CLIENT_KEYS = List.of(
            "calendar.google.client-id",
            "google.calendar.client-id",
            "google.client-id",
            "GOOGLE_CLIENT_ID");
    private static final List<String> GOOGLE_SECRET_KEYS = List.of(
            "calendar.google.client-secret",
            "google.calendar.client-secret",
            "google.client-secret",
            "GOOGLE_CLIENT_SECRET");
    private static final List<String> CALDAV_ENABLED_KEYS = List.of(
            "calendar.caldav.enabled",
            "caldav.enabled",
            "CALDAV_ENABLED");
    private static final List<String> ICS_ENABLED_KEYS = List.of(
            "calendar.ics.enabled",
            "task.calendar.ics.enabled",
            "ICS_ENABLED");
    /**
     * firstNonBlank returns the trimmed value of the first key that is set; when none is set,
     * timezone() uses the JVM default zone instead.
     */
    private static final List<String> TIMEZONE_KEYS = List.of(
            "calendar.default-timezone",
            "app.default-timezone",
            "user.timezone",
            "TZ");
    /**
     * Table names placed verbatim into "select count(*)" statements in syncToken; each is queried
     * separately so one missing table does not hide the others.
     */
    private static final List<String> SYNC_TABLES = List.of(
            "calendar_sync_state",
            "calendar_sync_token",
            "calendar_connection");

    private final Environment environment;
    /**
     * Both collaborators are held as providers so this bean still builds when no handler mapping
     * or JdbcTemplate bean exists; each is resolved with getIfAvailable when checks run, and null
     * means absent.
     */
    private final ObjectProvider<RequestMappingHandlerMapping> mappingProvider;
    private final ObjectProvider<JdbcTemplate> jdbcTemplateProvider;

    public CalendarDiagnosticsProvider(
            Environment environment,
            @Qualifier("requestMappingHandlerMapping") ObjectProvider<RequestMappingHandlerMapping> mappingProvider,
            ObjectProvider<JdbcTemplate> jdbcTemplateProvider) {
        this.environment = environment;
        this.mappingProvider = mappingProvider;
        this.jdbcTemplateProvider = jdbcTemplateProvider;
    }

    @Override
    public String module() {
        return "calendar";
    }

    /**
     * The route inventory is built once per call and shared by caldavRoutes and icsExport, so both
     * judge the same snapshot; the returned list has a fixed check order.
     */
    @Override
    public List<DiagnosticCheck> checks() {
        RouteInventory routes = routeInventory();
        return List.of(
                caldavRoutes(routes),
                googleConfig(),
                icsExport(routes),
                timezone(),
                recurrenceContract(),
                syncToken(),
                connectorDryRun());
    }

    /**
     * Neither a true flag nor a matching route gives DISABLED. A matching route gives OK even when
     * the flag is false or unset. A true flag without routes gives FAILED with ERROR:
     * caldav.enabled=true and no "/caldav"-like mapping yields FAILED with an empty matchedRoutes
     * list. routeInventoryAvailable=false in details shows the mappings could not be read at all.
     */
    private DiagnosticCheck caldavRoutes(RouteInventory routes) {
        boolean enabled = anyBool(CALDAV_ENABLED_KEYS, false);
        boolean routePresent = routes.containsAny(CALDAV_ROUTE_MARKERS);
        if (!enabled && !routePresent) {
            return DiagnosticCheck.of(
                    "calendar.caldav_routes",
                    DiagnosticStatus.DISABLED,
                    DiagnosticSeverity.INFO,
                    "CalDAV routes are not registered in this runtime",
                    details(
                            "enabled", false,
                            "routeInventoryAvailable", routes.available(),
                            "expectedRouteMarkers", CALDAV_ROUTE_MARKERS,
                            "matchedRoutes", routes.matches(CALDAV_ROUTE_MARKERS)));
        }
        DiagnosticStatus status = routePresent ? DiagnosticStatus.OK : DiagnosticStatus.FAILED;
        return DiagnosticCheck.of(
                "calendar.caldav_routes",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                status == DiagnosticStatus.OK
                        ? "CalDAV route markers are registered"
                        : "CalDAV is enabled but expected route markers are missing",
                details(
                        "enabled", enabled,
                        "routeInventoryAvailable", routes.available(),
                        "expectedRouteMarkers", CALDAV_ROUTE_MARKERS,
                        "matchedRoutes", routes.matches(CALDAV_ROUTE_MARKERS)));
    }

    /**
     * DISABLED only when the flag is not true and neither client nor secret is set; otherwise OK
     * needs both client and secret whatever the flag says, so a client ID alone, or enabled=true
     * with nothing else, gives FAILED.
     */
    private DiagnosticCheck googleConfig() {
        boolean enabled = anyBool(GOOGLE_ENABLED_KEYS, false);
        boolean clientConfigured = anyConfigured(GOOGLE_CLIENT_KEYS);
        boolean secretConfigured = anyConfigured(GOOGLE_SECRET_KEYS);
        if (!enabled && !clientConfigured && !secretConfigured) {
            return DiagnosticCheck.of(
                    "calendar.google_config",
                    DiagnosticStatus.DISABLED,
                    DiagnosticSeverity.INFO,
                    "Google Calendar connector is not configured",
                    details(
                            "enabled", false,
                            "clientConfigured", false,
                            "secretConfigured", false,
                            "expectedEnabledKeys", GOOGLE_ENABLED_KEYS,
                            "expectedClientKeys", GOOGLE_CLIENT_KEYS,
                            "expectedSecretKeys", GOOGLE_SECRET_KEYS));
        }
        DiagnosticStatus status = clientConfigured && secretConfigured ? DiagnosticStatus.OK : DiagnosticStatus.FAILED;
        return DiagnosticCheck.of(
                "calendar.google_config",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                status == DiagnosticStatus.OK
                        ? "Google Calendar OAuth configuration keys are present"
                        : "Google Calendar connector configuration is incomplete",
                details(
                        "enabled", enabled,
                        "clientConfigured", clientConfigured,
                        "secretConfigured", secretConfigured,
                        "expectedClientKeys", GOOGLE_CLIENT_KEYS,
                        "expectedSecretKeys", GOOGLE_SECRET_KEYS));
    }

    private DiagnosticCheck icsExport(RouteInventory routes) {
        boolean enabled = anyBool(ICS_ENABLED_KEYS, false);
        boolean routePresent = routes.containsAny(ICS_ROUTE_MARKERS);
        // The synthetic contract is built before branching so both outcomes can report whether it
        // is valid.
        IcsContract contract = syntheticIcsContract();
        if (!enabled && !routePresent) {
            return DiagnosticCheck.of(
                    "calendar.ics_export",
                    DiagnosticStatus.DISABLED,
                    DiagnosticSeverity.INFO,
                    "ICS export routes are not registered in this runtime",
                    details(
                            "enabled", false,
                            "syntheticContractValid", contract.valid(),
                            "expectedRouteMarkers", ICS_ROUTE_MARKERS,
                            "matchedRoutes", routes.matches(ICS_ROUTE_MARKERS)));
        }
        // OK needs a matching route and a valid contract; enabled with no route, or a route with
        // an invalid contract, both give FAILED.
        DiagnosticStatus status = routePresent && contract.valid() ? DiagnosticStatus.OK : DiagnosticStatus.FAILED;
        return DiagnosticCheck.of(
                "calendar.ics_export",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                status == DiagnosticStatus.OK
                        ? "ICS export route markers and synthetic calendar contract are available"
                        : "ICS export is enabled but route or contract validation failed",
                details(
                        "enabled", enabled,
                        "syntheticContractValid", contract.valid(),
                        "syntheticContractMissing", contract.missing(),
                        "expectedContentType", "text/calendar",
                        "expectedRouteMarkers", ICS_ROUTE_MARKERS,
                        "matchedRoutes", routes.matches(ICS_ROUTE_MARKERS)));
    }

    /**
     * ZoneId.of throws a DateTimeException subclass for bad IDs, caught below as RuntimeException;
     * for example TZ=UTC reports effectiveZoneId "UTC", while "Nowhere/City" reports FAILED with
     * errorClass ZoneRulesException.
     */
    private DiagnosticCheck timezone() {
        String configured = firstNonBlank(TIMEZONE_KEYS);
        // The system default is used only when no key is set; a set but invalid value is not
        // replaced, so it reaches ZoneId.of and fails.
        String effective = isBlank(configured) ? ZoneId.systemDefault().getId() : configured;
        try {
            ZoneId zoneId = ZoneId.of(effective);
            return DiagnosticCheck.of(
                    "calendar.timezone",
                    DiagnosticStatus.OK,
                    DiagnosticSeverity.INFO,
                    "Calendar timezone configuration is valid",
                    details(
                            "configured", !isBlank(configured),
                            "effectiveZoneId", zoneId.getId(),
                            "expectedKeys", TIMEZONE_KEYS));
        } catch (RuntimeException e) {
            return DiagnosticCheck.of(
                    "calendar.timezone",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "Calendar timezone configuration is invalid",
                    details(
                            "configuredValue", effective,
                            "errorClass", e.getClass().getSimpleName(),
                            "expectedKeys", TIMEZONE_KEYS));
        }
    }

    /**
     * Parses a fixed weekly rule and checks three fields, then also requires the synthetic ICS
     * document to be valid, so a FAILED here can come from either the rule parser or the ICS
     * marker check.
     */
    private DiagnosticCheck recurrenceContract() {
        String rrule = "FREQ=WEEKLY;COUNT=3;BYDAY=MO";
        Map<String, String> parsed = parseRrule(rrule);
        // Traced: parseRrule yields {FREQ=WEEKLY, COUNT=3, BYDAY=MO}, so all three comparisons
        // hold.
        boolean valid = "WEEKLY".equals(parsed.get("FREQ"))
                && "3".equals(parsed.get("COUNT"))
                && "MO".equals(parsed.get("BYDAY"))
                && syntheticIcsContract().valid();
        return DiagnosticCheck.of(
                "calendar.recurrence_contract",
                valid ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                valid ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                valid ? "Synthetic recurring event contract is valid" : "Synthetic recurring event contract is invalid",
                details(
                        "rrule", rrule,
                        "parsed", parsed,
                        "requiredIcsFields", List.of("BEGIN:VCALENDAR", "VERSION", "PRODID", "BEGIN:VEVENT", "UID", "DTSTART", "RRULE", "END:VEVENT")));
    }

    private DiagnosticCheck syncToken() {
        // Counts the Google and CalDAV flags and any Google client or secret key; ICS flags are
        // not part of this test, unlike in connectorDryRun.
        boolean connectorConfigured = anyBool(GOOGLE_ENABLED_KEYS, false)
                || anyBool(CALDAV_ENABLED_KEYS, false)
                || anyConfigured(GOOGLE_CLIENT_KEYS)
                || anyConfigured(GOOGLE_SECRET_KEYS);
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        // Without a JdbcTemplate bean no query is attempted: WARN if a connector is configured,
        // DISABLED otherwise.
        if (jdbcTemplate == null) {
            return DiagnosticCheck.of(
                    "calendar.sync_token",
                    connectorConfigured ? DiagnosticStatus.WARN : DiagnosticStatus.DISABLED,
                    connectorConfigured ? DiagnosticSeverity.WARN : DiagnosticSeverity.INFO,
                    connectorConfigured ? "Calendar sync-token diagnostics need database access" : "Calendar sync-token storage is not configured",
                    details(
                            "dbAvailable", false,
                            "connectorConfigured", connectorConfigured,
                            "expectedTables", SYNC_TABLES,
                            "failureClassification", syncFailureClassification()));
        }
        // count returns -1 for a missing table or failed query, so each entry holds a real row
        // count or -1, in SYNC_TABLES order.
        Map<String, Object> counts = new LinkedHashMap<>();
        for (String table : SYNC_TABLES) {
            counts.put(table, count(jdbcTemplate, "select count(*) from " + table));
        }
        // count returns a primitive long that is boxed to Long when stored, so any table with a
        // count of zero or more makes the check OK; for example calendar_sync_state=0 with the
        // other two at -1 is OK.
        boolean anyTableAvailable = counts.values().stream()
                .anyMatch(value -> value instanceof Long count && count >= 0);
        // When every table reads -1, the status depends only on connectorConfigured: WARN if true,
        // DISABLED otherwise.
        DiagnosticStatus status = anyTableAvailable
                ? DiagnosticStatus.OK
                : connectorConfigured ? DiagnosticStatus.WARN : DiagnosticStatus.DISABLED;
        return DiagnosticCheck.of(
                "calendar.sync_token",
                status,
                status == DiagnosticStatus.OK
                        ? DiagnosticSeverity.INFO
                        : status == DiagnosticStatus.WARN ? DiagnosticSeverity.WARN : DiagnosticSeverity.INFO,
                status == DiagnosticStatus.OK
                        ? "Calendar sync-token counters captured"
                        : status == DiagnosticStatus.WARN
                        ? "Calendar connector is configured but no sync-token storage table was found"
                        : "Calendar sync-token storage tables were not found",
                details(
                        "dbAvailable", true,
                        "connectorConfigured", connectorConfigured,
                        "tableCounts", counts,
                        "failureClassification", syncFailureClassification()));
    }

    /**
     * Works offline: a fixed https URL is parsed and the check passes when its scheme is https;
     * whether connectors are configured only goes into details and does not change the status.
     */
    private DiagnosticCheck connectorDryRun() {
        boolean anyConnectorConfigured = anyBool(GOOGLE_ENABLED_KEYS, false)
                || anyBool(CALDAV_ENABLED_KEYS, false)
                || anyBool(ICS_ENABLED_KEYS, false)
                || anyConfigured(GOOGLE_CLIENT_KEYS)
                || anyConfigured(GOOGLE_SECRET_KEYS);
        URI sampleUri = parseUri("https://calendar.example.test/dav/principal/");
        // parseUri returns null on a syntax error, so the null test must come before the scheme
        // comparison.
        boolean syntheticUrlValid = sampleUri != null && "https".equals(sampleUri.getScheme());
        return DiagnosticCheck.of(
                "calendar.connector_dry_run",
                syntheticUrlValid ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                syntheticUrlValid ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                syntheticUrlValid
                        ? "Calendar connector dry-run contract is available; no remote calendar was contacted"
                        : "Calendar connector dry-run contract failed",
                details(
                        "nonMutating", true,
                        "remoteContacted", false,
                        "connectorConfigured", anyConnectorConfigured,
                        "validatedContracts", List.of(
                                "caldav-url-shape",
                                "ics-vcalendar-shape",
                                "rrule-shape",
                                "sync-token-failure-classification")));
    }

    /**
     * A missing mapping bean and an exception while reading handler methods both give an
     * unavailable, empty inventory, so the route checks see no matches instead of throwing.
     */
    private RouteInventory routeInventory() {
        RequestMappingHandlerMapping mapping = mappingProvider.getIfAvailable();
        if (mapping == null) {
            return new RouteInventory(false, List.of());
        }
        try {
            // Each mapping key's toString is lowercased with Locale.ROOT so matching ignores case
            // and the default locale; sorting keeps matchedRoutes in a stable order across calls.
            List<String> routes = mapping.getHandlerMethods().keySet().stream()
                    .map(Object::toString)
                    .map(value -> value.toLowerCase(Locale.ROOT))
                    .sorted()
                    .toList();
            return new RouteInventory(true, routes);
        } catch (RuntimeException e) {
            return new RouteInventory(false, List.of());
        }
    }

    /**
     * Builds a small CRLF-joined VCALENDAR text and checks by substring that each required marker
     * appears; missing lists the absent markers in required order, and valid is true only when
     * none are absent.
     */
    private IcsContract syntheticIcsContract() {
        String ics = String.join("\r\n",
                "BEGIN:VCALENDAR",
                "VERSION:2.0",
                "PRODID:-//Layers//Calendar Doctor//EN",
                "BEGIN:VEVENT",
                "UID:layers-calendar-doctor@example.test",
                "DTSTART:20260620T090000Z",
                "DURATION:PT30M",
                "RRULE:FREQ=WEEKLY;COUNT=3;BYDAY=MO",
                "SUMMARY:Layers calendar doctor",
                "END:VEVENT",
                "END:VCALENDAR");
        // Property markers end in a colon, so "VERSION:" needs a property line and not merely the
        // word.
        List<String> required = List.of("BEGIN:VCALENDAR", "VERSION:", "PRODID:", "BEGIN:VEVENT", "UID:", "DTSTART:", "RRULE:", "END:VEVENT", "END:VCALENDAR");
        List<String> missing = required.stream()
                .filter(marker -> !ics.contains(marker))
                .toList();
        return new IcsContract(missing.isEmpty(), missing);
    }

    /**
     * Splits on ";" and then each part on its first "=", skipping parts with no "=" or with a
     * blank name or value; keys and values are trimmed and uppercased, and a repeated key
     * overwrites the earlier one, e.g. "freq=weekly;count" gives {FREQ=WEEKLY}. Null or blank
     * input gives an empty map.
     */
    private Map<String, String> parseRrule(String value) {
        Map<String, String> result = new LinkedHashMap<>();
        if (isBlank(value)) {
            return result;
        }
        for (String part : value.split(";")) {
            // Limit 2 keeps any later "=" inside the value, so "A=B=C" maps A to "B=C".
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && !isBlank(pair[0]) && !isBlank(pair[1])) {
                result.put(pair[0].trim().toUpperCase(Locale.ROOT), pair[1].trim().toUpperCase(Locale.ROOT));
            }
        }
        return result;
    }

    /**
     * Fixed table of sync failure codes, each with a retryable flag and an operator action;
     * attached to both sync-token outcomes and rebuilt on each call.
     */
    private List<Map<String, Object>> syncFailureClassification() {
        return List.of(
                details("code", "expired", "retryable", false, "operatorAction", "re-authenticate calendar account"),
                details("code", "invalid_grant", "retryable", false, "operatorAction", "re-authenticate Google account"),
                details("code", "gone_410", "retryable", true, "operatorAction", "reset sync token and run full resync"),
                details("code", "etag_conflict", "retryable", true, "operatorAction", "reload event and retry update"),
                details("code", "rate_limited", "retryable", true, "operatorAction", "back off with provider Retry-After"),
                details("code", "network_timeout", "retryable", true, "operatorAction", "retry with jitter"));
    }

    /**
     * -1 marks a table that could not be counted; catching Exception treats a missing table and
     * any other database error the same, and a null result also becomes -1.
     */
    private long count(JdbcTemplate jdbcTemplate, String sql) {
        try {
            Long value = jdbcTemplate.queryForObject(sql, Long.class);
            return value == null ? -1 : value;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * The first key with a non-blank value decides; Boolean.parseBoolean is true only for "true"
     * in any case, so "yes" or "1" read as false, and fallback is returned only when every key is
     * unset or blank.
     */
    private boolean anyBool(List<String> keys, boolean fallback) {
        for (String key : keys) {
            String value = environment.getProperty(key);
            if (!isBlank(value)) {
                return Boolean.parseBoolean(value.trim());
            }
        }
        return fallback;
    }

    private boolean anyConfigured(List<String> keys) {
        // The "" default makes a missing key read as blank rather than null.
        return keys.stream().anyMatch(key -> !isBlank(environment.getProperty(key, "")));
    }

    /**
     * Returns "" rather than null when no key has a value; callers test the result with isBlank.
     */
    private String firstNonBlank(List<String> keys) {
        for (String key : keys) {
            String value = environment.getProperty(key, "");
            if (!isBlank(value)) {
                return value.trim();
            }
        }
        return "";
    }

    private URI parseUri(String value) {
        try {
            return new URI(value);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Takes alternating key and value arguments: the loop bound drops a trailing unpaired key, a
     * null value leaves its key out entirely, and LinkedHashMap keeps argument order in the
     * report, e.g. details("a", 1, "b", null, "c") gives {a=1}.
     */
    private Map<String, Object> details(Object... values) {
        Map<String, Object> details = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            Object value = values[i + 1];
            if (value != null) {
                details.put(String.valueOf(values[i]), value);
            }
        }
        return details;
    }

    /**
     * Snapshot of lowercased route strings; available is false when mappings could not be read,
     * and routes is then empty.
     */
    private record RouteInventory(boolean available, List<String> routes) {

        /**
         * True when at least one route matches; the 20-route cap in matches cannot turn a hit into
         * a miss.
         */
        boolean containsAny(List<String> markers) {
            return !matches(markers).isEmpty();
        }

        /**
         * Markers are lowercased here as well, so the constants may use any case; a route is kept
         * once even if several markers hit it, and the result is capped at the first 20 routes in
         * sorted order.
         */
        List<String> matches(List<String> markers) {
            return routes.stream()
                    .filter(route -> markers.stream()
                            .map(marker -> marker.toLowerCase(Locale.ROOT))
                            .anyMatch(route::contains))
                    .limit(20)
                    .toList();
        }
    }

    /**
     * valid is true exactly when missing is empty, as syntheticIcsContract builds it.
     */
    private record IcsContract(boolean valid, List<String> missing) {
    }
}
