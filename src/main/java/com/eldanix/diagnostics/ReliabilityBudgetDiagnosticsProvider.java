/*
 * Builds the "reliability" module's diagnostic checks by comparing configured budgets against live
 * Micrometer meters, Spring environment properties and the checks reported by the other
 * DiagnosticProvider beans. checks() assembles six checks in a fixed order. Each check reads its
 * thresholds through boolProp, intProp or longProp, which fall back to defaults when a value is
 * missing, blank or (for numbers) unparsable. Each check then packs its results into an
 * insertion-ordered map built by details(). The meter registry and peer providers are looked up
 * through ObjectProviders each time a check runs, so a missing registry produces a WARN check
 * rather than a startup error.
 */
package com.eldanix.diagnostics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ReliabilityBudgetDiagnosticsProvider implements DiagnosticProvider {

    /**
     * Reported verbatim by releaseGateContract as the declared inputs; no other code reads this
     * list.
     */
    private static final List<String> RELEASE_GATE_INPUTS = List.of(
            "/v1/diagnostics",
            "JUnit XML reports",
            "application logs",
            "optional Prometheus scrape"
    );

    private final Environment environment;
    private final ObjectProvider<MeterRegistry> meterRegistryProvider;
    /**
     * The providers this yields include this bean itself, which is why collectPeerChecks filters
     * it out by reference.
     */
    private final ObjectProvider<DiagnosticProvider> diagnosticProviderProvider;

    /**
     * The ObjectProviders defer bean lookup until a check runs, so nothing about the registry or
     * peer providers is resolved here.
     */
    public ReliabilityBudgetDiagnosticsProvider(
            Environment environment,
            ObjectProvider<MeterRegistry> meterRegistryProvider,
            ObjectProvider<DiagnosticProvider> diagnosticProviderProvider
    ) {
        this.environment = environment;
        this.meterRegistryProvider = meterRegistryProvider;
        this.diagnosticProviderProvider = diagnosticProviderProvider;
    }

    @Override
    public String module() {
        return "reliability";
    }

    @Override
    public List<DiagnosticCheck> checks() {
        // Nothing is cached: every call re-reads properties and meters, and the list order here is
        // the order consumers see.
        return List.of(
                dbQueryBudget(),
                http5xxBudget(),
                slowRequestBudget(),
                diagnosticsBudget(),
                logNoiseConfig(),
                releaseGateContract()
        );
    }

    /**
     * Reports WARN when the budget filter is disabled, even if metrics exist, because the enabled
     * test runs before the registry test. maxQueries and the enforce flags are only echoed into
     * details, never compared.
     */
    private DiagnosticCheck dbQueryBudget() {
        boolean enabled = boolProp("db.query-budget.enabled", true);
        int maxQueries = intProp("db.query-budget.max-queries-per-request", 120);
        long maxOverBudget = longProp("reliability.budget.max-db-overbudget-count", 0L);
        long maxBlocked = longProp("reliability.budget.max-db-blocked-count", 0L);

        MeterRegistry registry = meterRegistryProvider.getIfAvailable();
        if (!enabled) {
            return DiagnosticCheck.of(
                    "reliability.db_query_budget",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "DB query budget filter is disabled",
                    details("enabled", false, "maxQueriesPerRequest", maxQueries)
            );
        }
        if (registry == null) {
            return DiagnosticCheck.of(
                    "reliability.db_query_budget",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "DB query budget metrics registry is unavailable",
                    details("enabled", true, "metricsAvailable", false, "maxQueriesPerRequest", maxQueries)
            );
        }

        // Sums every counter registered under the name regardless of tags; when no such counter
        // exists the sum is 0.0.
        double overBudget = counterSum(registry, "layers.db.request.overbudget");
        double blocked = counterSum(registry, "layers.db.request.blocked");
        // Thresholds are inclusive. With the default maximum of 0, a single over-budget event
        // gives 1.0 > 0 and turns the check into WARN.
        boolean withinBudget = overBudget <= maxOverBudget && blocked <= maxBlocked;
        return DiagnosticCheck.of(
                "reliability.db_query_budget",
                withinBudget ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
                withinBudget ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                withinBudget ? "DB query budget is within thresholds" : "DB query budget counters exceeded thresholds",
                details(
                        "enabled", true,
                        "maxQueriesPerRequest", maxQueries,
                        "overBudgetCount", overBudget,
                        "blockedCount", blocked,
                        "maxOverBudgetCount", maxOverBudget,
                        "maxBlockedCount", maxBlocked,
                        "enforceRead", boolProp("db.query-budget.enforce-read", false),
                        "enforceWrite", boolProp("db.query-budget.enforce-write", false)
                )
        );
    }

    private DiagnosticCheck http5xxBudget() {
        long max5xx = longProp("reliability.budget.max-http-5xx-count", 0L);
        MeterRegistry registry = meterRegistryProvider.getIfAvailable();
        if (registry == null) {
            return DiagnosticCheck.of(
                    "reliability.http_5xx_budget",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "HTTP metrics registry is unavailable",
                    details("metricsAvailable", false, "max5xxCount", max5xx)
            );
        }

        // Counts requests from every timer whose status tag begins with "5". For example, 503 with
        // count 2 plus 500 with count 1 gives 3, which exceeds the default budget of 0.
        long count = httpStatusCount(registry, "5");
        boolean withinBudget = count <= max5xx;
        return DiagnosticCheck.of(
                "reliability.http_5xx_budget",
                withinBudget ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
                withinBudget ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                withinBudget ? "HTTP 5xx count is within budget" : "HTTP 5xx count exceeded budget",
                details("http5xxCount", count, "max5xxCount", max5xx, "meter", "http.server.requests")
        );
    }

    private DiagnosticCheck slowRequestBudget() {
        long maxMs = longProp("reliability.budget.max-slow-request-max-ms", 3_000L);
        MeterRegistry registry = meterRegistryProvider.getIfAvailable();
        if (registry == null) {
            return DiagnosticCheck.of(
                    "reliability.slow_request_budget",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "HTTP timer metrics registry is unavailable",
                    details("metricsAvailable", false, "maxRequestMs", maxMs)
            );
        }

        double observedMax = timerMaxMillis(registry, "http.server.requests");
        // A maximum of 0.0 is treated as "nothing observed", so an application with no recorded
        // requests passes. Otherwise 3500 ms against the default 3000 gives WARN, while exactly
        // 3000 passes.
        boolean observed = observedMax > 0.0;
        boolean withinBudget = !observed || observedMax <= maxMs;
        return DiagnosticCheck.of(
                "reliability.slow_request_budget",
                withinBudget ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
                withinBudget ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                withinBudget ? "HTTP request max duration is within budget" : "HTTP request max duration exceeded budget",
                details(
                        "observed", observed,
                        "maxObservedMs", observedMax,
                        "maxAllowedMs", maxMs,
                        "meter", "http.server.requests"
                )
        );
    }

    /**
     * Rolls up the peer providers' checks. This provider's own checks are excluded, so its WARN
     * results do not count toward the warning budget.
     */
    private DiagnosticCheck diagnosticsBudget() {
        int maxWarnings = intProp("reliability.budget.max-diagnostics-warnings", 0);
        List<DiagnosticCheck> checks = collectPeerChecks();
        long failed = checks.stream().filter(check -> check.status() == DiagnosticStatus.FAILED).count();
        long warnings = checks.stream().filter(check -> check.status() == DiagnosticStatus.WARN).count();
        // Any FAILED peer forces FAILED/ERROR status regardless of the warning count. With no
        // failures, 2 warnings against the default maximum of 0 gives WARN.
        boolean withinBudget = failed == 0L && warnings <= maxWarnings;
        return DiagnosticCheck.of(
                "reliability.diagnostics_budget",
                failed > 0L ? DiagnosticStatus.FAILED : (withinBudget ? DiagnosticStatus.OK : DiagnosticStatus.WARN),
                failed > 0L ? DiagnosticSeverity.ERROR : (withinBudget ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN),
                withinBudget ? "Diagnostics warnings are within release budget" : "Diagnostics warnings exceeded release budget",
                details(
                        "checkedPeerDiagnostics", checks.size(),
                        "failedChecks", failed,
                        "warningChecks", warnings,
                        "maxWarningChecks", maxWarnings,
                        "failedCheckIds", idsByStatus(checks, DiagnosticStatus.FAILED),
                        "warningCheckIds", idsByStatus(checks, DiagnosticStatus.WARN)
                )
        );
    }

    private DiagnosticCheck logNoiseConfig() {
        boolean showSql = boolProp("spring.jpa.show-sql", false);
        // logLevel trims and upper-cases the value, so "debug " in configuration still counts as
        // verbose below.
        String rootLevel = logLevel("logging.level.root", "INFO");
        String hibernateSqlLevel = logLevel("logging.level.org.hibernate.SQL", "WARN");
        String bindLevel = logLevel("logging.level.org.hibernate.orm.jdbc.bind", "WARN");
        // A single source is enough to flag noise, for example show-sql=true with every level left
        // at its default.
        boolean noisy = showSql || isVerbose(rootLevel) || isVerbose(hibernateSqlLevel) || isVerbose(bindLevel);
        return DiagnosticCheck.of(
                "reliability.log_noise_config",
                noisy ? DiagnosticStatus.WARN : DiagnosticStatus.OK,
                noisy ? DiagnosticSeverity.WARN : DiagnosticSeverity.INFO,
                noisy ? "Potentially noisy logging configuration detected" : "Logging configuration is quiet enough for release gates",
                details(
                        "springJpaShowSql", showSql,
                        "rootLevel", rootLevel,
                        "hibernateSqlLevel", hibernateSqlLevel,
                        "hibernateBindLevel", bindLevel,
                        "policy", "release gates should not run with TRACE/DEBUG root or SQL echo enabled"
                )
        );
    }

    /**
     * Re-reads the same keys with the same defaults as the individual budget checks, so a default
     * changed in one place must also change here. Map.of gives no iteration order for the budgets
     * map.
     */
    private DiagnosticCheck releaseGateContract() {
        return DiagnosticCheck.of(
                "reliability.release_gate_contract",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Reliability release gate contract is available",
                details(
                        "inputs", RELEASE_GATE_INPUTS,
                        "budgets", Map.of(
                                "diagnosticsWarnings", intProp("reliability.budget.max-diagnostics-warnings", 0),
                                "http5xx", longProp("reliability.budget.max-http-5xx-count", 0L),
                                "dbOverBudget", longProp("reliability.budget.max-db-overbudget-count", 0L),
                                "dbBlocked", longProp("reliability.budget.max-db-blocked-count", 0L),
                                "slowRequestMaxMs", longProp("reliability.budget.max-slow-request-max-ms", 3_000L)
                        )
                )
        );
    }

    private List<DiagnosticCheck> collectPeerChecks() {
        try {
            // The != test compares references, so only this exact instance is skipped. Each
            // remaining provider is expanded through safeChecks in the providers' ordered
            // sequence.
            return diagnosticProviderProvider.orderedStream()
                    .filter(provider -> provider != this)
                    .flatMap(provider -> safeChecks(provider).stream())
                    .toList();
        } catch (RuntimeException e) {
            // Reached when resolving or streaming the providers throws. The whole scan collapses
            // into one FAILED check, which diagnosticsBudget then reports as FAILED.
            return List.of(DiagnosticCheck.of(
                    "diagnostics.provider.reliability.peer_scan",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "Reliability peer diagnostics scan failed",
                    details("errorClass", e.getClass().getSimpleName())
            ));
        }
    }

    /**
     * Isolates each provider so that one throwing checks() call becomes a single FAILED entry
     * instead of hiding the others.
     */
    private List<DiagnosticCheck> safeChecks(DiagnosticProvider provider) {
        try {
            return provider.checks();
        } catch (Exception e) {
            // module() is called again inside this handler. If that call throws too, the exception
            // escapes to the handler in collectPeerChecks.
            return List.of(DiagnosticCheck.of(
                    "diagnostics.provider." + provider.module(),
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "Diagnostic provider failed: " + e.getClass().getSimpleName(),
                    details("module", provider.module())
            ));
        }
    }

    private double counterSum(MeterRegistry registry, String name) {
        // An empty search result yields 0.0.
        return registry.find(name).counters().stream().mapToDouble(Counter::count).sum();
    }

    private long httpStatusCount(MeterRegistry registry, String prefix) {
        // Reads the standard Micrometer HTTP server timer and adds up request counts across all
        // matching tag combinations.
        return registry.find("http.server.requests").timers().stream()
                .filter(timer -> tagStartsWith(timer.getId(), "status", prefix))
                .mapToLong(Timer::count)
                .sum();
    }

    private double timerMaxMillis(MeterRegistry registry, String name) {
        // Takes the largest max across all timers with the name, converted to milliseconds, or 0.0
        // when there are none.
        return registry.find(name).timers().stream()
                .mapToDouble(timer -> timer.max(TimeUnit.MILLISECONDS))
                .max()
                .orElse(0.0);
    }

    private boolean tagStartsWith(Meter.Id id, String key, String prefix) {
        // getTag returns null for an absent tag, so timers without a status tag never match.
        String value = id.getTag(key);
        return value != null && value.startsWith(prefix);
    }

    private List<String> idsByStatus(List<DiagnosticCheck> checks, DiagnosticStatus status) {
        return checks.stream()
                .filter(check -> check.status() == status)
                .map(DiagnosticCheck::id)
                .sorted()
                .toList();
    }

    private String logLevel(String key, String fallback) {
        // The fallback applies only when the property is absent. A property set to an empty string
        // yields "", which is not treated as verbose.
        return environment.getProperty(key, fallback).trim().toUpperCase(Locale.ROOT);
    }

    private boolean isVerbose(String level) {
        return "TRACE".equals(level) || "DEBUG".equals(level);
    }

    private boolean boolProp(String key, boolean fallback) {
        String value = environment.getProperty(key);
        // Boolean.parseBoolean gives true only for a case-insensitive "true", so a value such as
        // "yes" yields false rather than the fallback.
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }

    private int intProp(String key, int fallback) {
        try {
            // Any parse failure returns the fallback. For example, "12x" for
            // max-queries-per-request yields 120, and so does a blank value once trimmed.
            return Integer.parseInt(environment.getProperty(key, Integer.toString(fallback)).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private long longProp(String key, long fallback) {
        try {
            return Long.parseLong(environment.getProperty(key, Long.toString(fallback)).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private Map<String, Object> details(Object... values) {
        Map<String, Object> details = new LinkedHashMap<>();
        // Reads values as key/value pairs; a trailing key without a value is dropped.
        for (int i = 0; i + 1 < values.length; i += 2) {
            Object value = values[i + 1];
            // Null values are omitted, so consumers must tolerate missing keys; LinkedHashMap
            // keeps the pairs in argument order.
            if (value != null) {
                details.put(String.valueOf(values[i]), value);
            }
        }
        return details;
    }
}
