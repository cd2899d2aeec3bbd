/*
 * Builds the "contacts" module's diagnostic report as seven checks, each reduced to a status, a
 * severity, a message and an ordered details map. One group of checks inspects the running
 * application: registered request routes, contact-provider configuration keys in the Spring
 * Environment, and row counts from contact and directory tables. The other group runs fixed sample
 * data through the local vCard, CSV and email-dedupe helpers and compares the results with
 * expected values. Optional beans arrive through ObjectProviders, so a missing database or handler
 * mapping yields WARN or DISABLED rather than an exception.
 */
package com.eldanix.diagnostics;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component
public class ContactsDiagnosticsProvider implements DiagnosticProvider {

    /**
     * Markers are lowercased and matched as substrings of each route's string form, so
     * "/api/contacts" alone already matches any route holding one of the longer contacts markers;
     * the full list still appears in the details.
     */
    private static final List<String> CONTACT_ROUTE_MARKERS = List.of(
            "/api/contacts",
            "/api/contacts/folders",
            "/api/contacts/groups",
            "/api/contacts/import",
            "/api/contacts/export",
            "/api/directory",
            "/api/dav/autodiscover");

    /**
     * Property names checked in the Environment; any one holding a non-blank value marks LDAP as
     * configured.
     */
    private static final List<String> LDAP_KEYS = List.of(
            "directory.ldap.enabled", "ldap.enabled", "spring.ldap.urls", "ldap.url", "directory.ldap.url",
            "active-directory.domain", "ACTIVE_DIRECTORY_DOMAIN");

    private static final List<String> CARDDAV_KEYS = List.of(
            "contacts.carddav.enabled", "carddav.enabled", "contacts.carddav.url", "carddav.url",
            "CARDDAV_URL");

    private static final List<String> EWS_KEYS = List.of(
            "contacts.ews.enabled", "ews.enabled", "ews.url", "exchange.url", "EWS_URL");

    /**
     * These names are concatenated directly into count SQL, so they must stay fixed constants.
     */
    private static final List<String> CONTACT_TABLES = List.of(
            "contacts", "contact_folders", "contact_groups", "contact_group_members");

    private static final List<String> DIRECTORY_TABLES = List.of(
            "directory_cache", "directory_cache_row", "directory_entries");

    private final Environment environment;
    /**
     * Resolved lazily so the module still reports when no MVC handler mapping bean exists.
     */
    private final ObjectProvider<RequestMappingHandlerMapping> mappingProvider;
    private final ObjectProvider<JdbcTemplate> jdbcTemplateProvider;

    public ContactsDiagnosticsProvider(
            Environment environment,
            @Qualifier("requestMappingHandlerMapping") ObjectProvider<RequestMappingHandlerMapping> mappingProvider,
            ObjectProvider<JdbcTemplate> jdbcTemplateProvider) {
        this.environment = environment;
        this.mappingProvider = mappingProvider;
        this.jdbcTemplateProvider = jdbcTemplateProvider;
    }

    @Override
    public String module() {
        return "contacts";
    }

    @Override
    public List<DiagnosticCheck> checks() {
        RouteInventory routes = routeInventory();
        return List.of(
                routes(routes),
                providerConfig(),
                vcardContract(),
                csvImportContract(),
                duplicateMergeContract(),
                storage(),
                directoryCache());
    }

    private DiagnosticCheck routes(RouteInventory routes) {
        // DISABLED with INFO severity, not a failure, because an absent route may simply mean the
        // contacts feature is not deployed in this runtime.
        boolean routePresent = routes.containsAny(CONTACT_ROUTE_MARKERS);
        if (!routePresent) {
            return DiagnosticCheck.of(
                    "contacts.routes",
                    DiagnosticStatus.DISABLED,
                    DiagnosticSeverity.INFO,
                    "Contacts/directory routes are not registered in this runtime",
                    details(
                            "routeInventoryAvailable", routes.available(),
                            "expectedRouteMarkers", CONTACT_ROUTE_MARKERS,
                            "matchedRoutes", routes.matches(CONTACT_ROUTE_MARKERS)));
        }
        return DiagnosticCheck.of(
                "contacts.routes",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Contacts/directory route markers are registered",
                details(
                        "routeInventoryAvailable", routes.available(),
                        "expectedRouteMarkers", CONTACT_ROUTE_MARKERS,
                        "matchedRoutes", routes.matches(CONTACT_ROUTE_MARKERS)));
    }

    /**
     * Each provider counts as configured when any of its keys is non-blank, so a value such as
     * "false" still counts. If every key is blank, anyBool finds no value and returns its fallback
     * false, so the second term never changes the result.
     */
    private DiagnosticCheck providerConfig() {
        boolean ldapConfigured = anyConfigured(LDAP_KEYS) || anyBool(LDAP_KEYS, false);
        boolean carddavConfigured = anyConfigured(CARDDAV_KEYS) || anyBool(CARDDAV_KEYS, false);
        boolean ewsConfigured = anyConfigured(EWS_KEYS) || anyBool(EWS_KEYS, false);
        boolean anyConfigured = ldapConfigured || carddavConfigured || ewsConfigured;
        if (!anyConfigured) {
            return DiagnosticCheck.of(
                    "contacts.provider_config",
                    DiagnosticStatus.DISABLED,
                    DiagnosticSeverity.INFO,
                    "Contacts/directory providers are not configured",
                    details(
                            "ldapConfigured", false,
                            "carddavConfigured", false,
                            "ewsConfigured", false,
                            "expectedLdapKeys", LDAP_KEYS,
                            "expectedCardDavKeys", CARDDAV_KEYS,
                            "expectedEwsKeys", EWS_KEYS));
        }

        // Reports only booleans, never property values, so URLs or domains read from the
        // Environment stay out of the output.
        return DiagnosticCheck.of(
                "contacts.provider_config",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Contacts/directory provider configuration keys are present",
                details(
                        "ldapConfigured", ldapConfigured,
                        "carddavConfigured", carddavConfigured,
                        "ewsConfigured", ewsConfigured,
                        "secretValuesRedacted", true));
    }

    /**
     * The sample is joined with CRLF, which the \R split in parseVcard handles. TEL and ORG are
     * present but ignored by the parser, so validity depends only on VERSION, FN and EMAIL.
     */
    private DiagnosticCheck vcardContract() {
        String vcard = String.join("\r\n",
                "BEGIN:VCARD",
                "VERSION:4.0",
                "FN:Alex Example",
                "EMAIL;TYPE=work:alex@example.test",
                "TEL;TYPE=work:+10000000000",
                "ORG:Layers",
                "END:VCARD");
        Map<String, Object> parsed = parseVcard(vcard);
        boolean valid = parsed.containsKey("fn")
                && parsed.containsKey("email")
                && parsed.containsKey("version");
        // Here all three keys parse, giving OK/INFO with version "4.0"; if VERSION were missing,
        // details() would drop the null version entry.
        return DiagnosticCheck.of(
                "contacts.vcard_contract",
                valid ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                valid ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                valid ? "Synthetic vCard parse contract is valid" : "Synthetic vCard parse contract is invalid",
                details(
                        "version", parsed.get("version"),
                        "hasFullName", parsed.containsKey("fn"),
                        "hasEmail", parsed.containsKey("email"),
                        "supportedMarkers", List.of("BEGIN:VCARD", "VERSION", "FN", "EMAIL", "TEL", "ORG", "END:VCARD")));
    }

    private DiagnosticCheck csvImportContract() {
        // One header line plus one data row, so parseCsv should yield three headers, rows == 1 and
        // the normalized email.
        String csv = "name,email,phone\nAlex Example,alex@example.test,+10000000000\n";
        CsvContract contract = parseCsv(csv);
        boolean valid = contract.headers().containsAll(List.of("name", "email"))
                && contract.rows() == 1
                && "alex@example.test".equals(contract.firstEmail());
        return DiagnosticCheck.of(
                "contacts.csv_import_contract",
                valid ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                valid ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                valid ? "Synthetic contact CSV import contract is valid" : "Synthetic contact CSV import contract is invalid",
                details(
                        "headers", contract.headers(),
                        "rows", contract.rows(),
                        "firstEmailNormalized", contract.firstEmail()));
    }

    private DiagnosticCheck duplicateMergeContract() {
        List<ContactCandidate> candidates = List.of(
                new ContactCandidate("Alex Example", " Alex@Example.Test "),
                new ContactCandidate("A. Example", "alex@example.test"),
                new ContactCandidate("Other Person", "other@example.test"));
        Map<String, Long> byEmail = candidates.stream()
                .collect(Collectors.groupingBy(candidate -> normalizeEmail(candidate.email()) , LinkedHashMap::new, Collectors.counting()));
        long duplicates = byEmail.values().stream().filter(count -> count > 1).count();
        boolean valid = duplicates == 1;
        return DiagnosticCheck.of(
                "contacts.duplicate_merge",
                valid ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                valid ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                valid ? "Synthetic duplicate/merge contract is valid" : "Synthetic duplicate/merge contract is invalid",
                details(
                        "dedupeKey", "lowercase-trimmed-email",
                        "candidateCount", candidates.size(),
                        "duplicateGroups", duplicates,
                        "mergePolicy", "same normalized email should merge or link, not create unrelated identities"));
    }

    /**
     * Without a JdbcTemplate bean the result is WARN, since counts cannot be taken at all; with
     * one, each table is probed independently.
     */
    private DiagnosticCheck storage() {
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        if (jdbcTemplate == null) {
            return DiagnosticCheck.of(
                    "contacts.storage",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Contacts storage diagnostics need database access",
                    details("dbAvailable", false, "expectedTables", CONTACT_TABLES));
        }

        Map<String, Object> counts = new LinkedHashMap<>();
        for (String table : CONTACT_TABLES) {
            counts.put(table, count(jdbcTemplate, "select count(*) from " + table));
        }
        // count() returns -1 for any failed query, so the result is OK when at least one table
        // answered. For example, contacts=12 with the other tables at -1 still gives OK.
        boolean anyTableAvailable = counts.values().stream().anyMatch(value -> value instanceof Long count && count >= 0L);
        return DiagnosticCheck.of(
                "contacts.storage",
                anyTableAvailable ? DiagnosticStatus.OK : DiagnosticStatus.DISABLED,
                DiagnosticSeverity.INFO,
                anyTableAvailable ? "Contacts storage counters captured" : "Contacts storage tables were not found",
                details("dbAvailable", true, "tableCounts", counts));
    }

    /**
     * Mirrors storage() for the directory tables, adding the expected use cases to the details.
     */
    private DiagnosticCheck directoryCache() {
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        if (jdbcTemplate == null) {
            return DiagnosticCheck.of(
                    "contacts.directory_cache",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Directory cache diagnostics need database access",
                    details("dbAvailable", false, "expectedTables", DIRECTORY_TABLES));
        }

        Map<String, Object> counts = new LinkedHashMap<>();
        for (String table : DIRECTORY_TABLES) {
            counts.put(table, count(jdbcTemplate, "select count(*) from " + table));
        }
        boolean anyTableAvailable = counts.values().stream().anyMatch(value -> value instanceof Long count && count >= 0L);
        return DiagnosticCheck.of(
                "contacts.directory_cache",
                anyTableAvailable ? DiagnosticStatus.OK : DiagnosticStatus.DISABLED,
                DiagnosticSeverity.INFO,
                anyTableAvailable ? "Directory cache counters captured" : "Directory cache tables were not found",
                details(
                        "dbAvailable", true,
                        "tableCounts", counts,
                        "expectedUse", List.of("LDAP/AD global address list cache", "EWS directory cache", "enterprise people search")));
    }

    /**
     * Handler-method keys are mapping descriptors whose string form contains their URL patterns.
     * They are lowercased to match the lowercased markers and sorted so that the capped match list
     * is stable from call to call.
     */
    private RouteInventory routeInventory() {
        RequestMappingHandlerMapping mapping = mappingProvider.getIfAvailable();
        if (mapping == null) {
            return new RouteInventory(false, List.of());
        }
        try {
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
     * Only the text before the first colon is the key, so parameters stay in it: "EMAIL;TYPE=work"
     * still starts with EMAIL. Lines without a colon are skipped, and a later matching line
     * overwrites an earlier one.
     */
    private Map<String, Object> parseVcard(String value) {
        Map<String, Object> parsed = new LinkedHashMap<>();
        for (String rawLine : value.split("\\R")) {
            String line = rawLine.trim();
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).toUpperCase(Locale.ROOT);
            String content = line.substring(colon + 1).trim();
            if (key.startsWith("VERSION")) {
                parsed.put("version", content);
            } else if (key.startsWith("FN")) {
                parsed.put("fn", content);
            } else if (key.startsWith("EMAIL")) {
                parsed.put("email", normalizeEmail(content));
            }
        }
        return parsed;
    }

    /**
     * Blank lines are dropped before counting, so a trailing newline adds no row. Input with fewer
     * than two remaining lines returns an empty contract, which fails the header check.
     */
    private CsvContract parseCsv(String csv) {
        List<String> lines = Arrays.stream(csv.split("\\R"))
                .filter(line -> !line.isBlank())
                .toList();
        if (lines.size() < 2) {
            return new CsvContract(Set.of(), 0, "");
        }
        // Headers are trimmed, lowercased and de-duplicated in their original order.
        Set<String> headers = Arrays.stream(lines.get(0).split(","))
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        String[] firstRow = lines.get(1).split(",");
        // The email is always read from the second column, whatever the header order; a one-column
        // row yields "".
        String firstEmail = firstRow.length > 1 ? normalizeEmail(firstRow[1]) : "";
        // The row count excludes the header, so the sample gives 2 - 1 = 1.
        return new CsvContract(headers, lines.size() - 1, firstEmail);
    }

    /**
     * A -1 sentinel marks both a null result and any query exception, such as a missing table, so
     * each table's availability is judged separately.
     */
    private long count(JdbcTemplate jdbcTemplate, String sql) {
        try {
            Long value = jdbcTemplate.queryForObject(sql, Long.class);
            return value == null ? -1L : value;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * The first key with a non-blank value decides the result, and later keys are not read.
     * Boolean.parseBoolean is true only for "true" in any letter case, so "yes" gives false.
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
        // The "" default means getProperty never returns null here.
        return keys.stream().anyMatch(key -> !isBlank(environment.getProperty(key, "")));
    }

    private String normalizeEmail(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Arguments are read as key/value pairs; an unpaired trailing key is ignored. Entries with a
     * null value are skipped, and insertion order is kept for stable output.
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
     * available is false when the mapping bean is missing or unreadable; routes is then empty, so
     * no marker can match.
     */
    private record RouteInventory(boolean available, List<String> routes) {
        boolean containsAny(List<String> markers) {
            return !matches(markers).isEmpty();
        }

        /**
         * A route matches if it contains any lowercased marker. Output is capped at 20 routes to
         * keep the details small, which does not affect containsAny.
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
     * Result of parseCsv: headers in order, data-row count, and the normalized email from the
     * first data row.
     */
    private record CsvContract(Set<String> headers, int rows, String firstEmail) {
    }

    /**
     * Sample input for the dedupe check.
     */
    private record ContactCandidate(String name, String email) {
    }
}
