/*
 * Produces one PostgreSQL pressure check by reading session and lock counts from pg_stat_activity
 * and pg_locks, adding Hikari pool gauges, and grading the result against configurable thresholds.
 * checks() delegates to pressure(), which stops at three gates before any query runs: the enabled
 * property, a unique JdbcTemplate, and a jdbc:postgresql: URL. Each gate returns a DISABLED check
 * rather than throwing. The activity map is used both as details and as input to status(), which
 * reads the SQL column aliases by name. Any exception while querying or grading becomes a FAILED
 * check that carries only the datasource kind and the exception class name.
 */
package com.eldanix.diagnostics;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DatabasePressureDiagnosticsProvider implements DiagnosticProvider {

	/**
	 * Single-row query over the current database's sessions. FILTER narrows each aggregate, and
	 * coalesce turns a max over no matching rows into 0, so the durations are never null. For
	 * example, with no active sessions max_active_query_seconds is 0. The bigint casts give whole
	 * seconds.
	 */
	private static final String ACTIVITY_SQL = """
			SELECT
			  count(*)::int AS total_sessions,
			  count(*) FILTER (WHERE state = 'active')::int AS active_sessions,
			  count(*) FILTER (WHERE wait_event_type IS NOT NULL)::int AS waiting_sessions,
			  count(*) FILTER (WHERE wait_event_type = 'Lock')::int AS lock_waiting_sessions,
			  count(*) FILTER (WHERE state = 'idle in transaction')::int AS idle_in_transaction_sessions,
			  coalesce(max(extract(epoch FROM now() - query_start))
			    FILTER (WHERE state = 'active'), 0)::bigint AS max_active_query_seconds,
			  coalesce(max(extract(epoch FROM now() - query_start))
			    FILTER (WHERE wait_event_type = 'Lock'), 0)::bigint AS max_lock_wait_seconds,
			  coalesce(max(extract(epoch FROM now() - xact_start))
			    FILTER (WHERE state = 'idle in transaction'), 0)::bigint AS max_idle_transaction_seconds
			FROM pg_stat_activity
			WHERE datname = current_database()
			""";

	/**
	 * This query has no database filter, so it counts every ungranted row in pg_locks.
	 */
	private static final String NOT_GRANTED_LOCKS_SQL = "SELECT count(*)::int FROM pg_locks WHERE NOT granted";

	private final Environment environment;
	/**
	 * Looked up lazily through ObjectProvider, so this bean can exist when no JdbcTemplate is
	 * registered, or when several are.
	 */
	private final ObjectProvider<JdbcTemplate> jdbcTemplateProvider;

	public DatabasePressureDiagnosticsProvider(Environment environment, ObjectProvider<JdbcTemplate> jdbcTemplateProvider) {
		this.environment = environment;
		this.jdbcTemplateProvider = jdbcTemplateProvider;
	}

	@Override
	public String module() {
		return "database-pressure";
	}

	@Override
	public List<DiagnosticCheck> checks() {
		return List.of(pressure());
	}

	private DiagnosticCheck pressure() {
		if (!enabled()) return disabled("Database pressure diagnostics are disabled");
		// getIfUnique yields null both when no template exists and when more than one does.
		JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfUnique();
		if (jdbcTemplate == null) return disabled("Database template is not available");
		DataSource dataSource = jdbcTemplate.getDataSource();
		// Computed before the PostgreSQL gate so that the non-PostgreSQL result and the failure
		// result can both report it.
		String datasourceKind = datasourceKind(dataSource);
		// Non-Hikari sources get an empty string here, so they always fail isPostgres.
		String jdbcUrl = jdbcUrl(dataSource);
		if (!isPostgres(jdbcUrl)) {
			return DiagnosticCheck.of("db.pressure", DiagnosticStatus.DISABLED, DiagnosticSeverity.INFO,
					"Database pressure diagnostics require PostgreSQL", Map.of("datasourceKind", datasourceKind));
		}
		try {
			Map<String, Object> activity = jdbcTemplate.queryForMap(ACTIVITY_SQL);
			// A null count maps to 0 through intValue.
			int notGrantedLocks = intValue(jdbcTemplate.queryForObject(NOT_GRANTED_LOCKS_SQL, Integer.class));
			// LinkedHashMap keeps these keys in insertion order in the reported details.
			Map<String, Object> details = new LinkedHashMap<>();
			details.put("datasourceKind", datasourceKind);
			details.put("hostType", hostType(jdbcUrl));
			details.put("pool", poolDetails(dataSource));
			details.put("activity", activity);
			details.put("notGrantedLocks", notGrantedLocks);
			// Severity follows status: FAILED gives ERROR, WARN gives WARN, and anything else
			// gives INFO.
			DiagnosticStatus status = status(activity, notGrantedLocks, dataSource);
			return DiagnosticCheck.of("db.pressure", status,
					status == DiagnosticStatus.FAILED ? DiagnosticSeverity.ERROR : status == DiagnosticStatus.WARN ? DiagnosticSeverity.WARN : DiagnosticSeverity.INFO,
					message(status), details);
		} catch (Exception e) {
			// Conversion errors from bad threshold properties also land here, because status()
			// runs inside the try.
			return DiagnosticCheck.of("db.pressure", DiagnosticStatus.FAILED, DiagnosticSeverity.ERROR,
					"Database pressure diagnostics failed", Map.of("datasourceKind", datasourceKind, "errorClass", e.getClass().getSimpleName()));
		}
	}

	// Thresholds under diagnostics.db-pressure.* decide FAILED first, then WARN, otherwise OK.
	private DiagnosticStatus status(Map<String, Object> activity, int notGrantedLocks, DataSource dataSource) {
		// Missing or non-numeric metrics read as 0 and so never trip a duration threshold.
		// Example: 2 lock-waiting sessions with a 320-second maximum wait fail under the default
		// of 300. With a 45-second wait they skip FAILED but still WARN, because lockWaiting is
		// above 0.
		long maxLockWait = longValue(activity.get("max_lock_wait_seconds"));
		long maxActiveQuery = longValue(activity.get("max_active_query_seconds"));
		long maxIdleTx = longValue(activity.get("max_idle_transaction_seconds"));
		int lockWaiting = intValue(activity.get("lock_waiting_sessions"));
		int idleTx = intValue(activity.get("idle_in_transaction_sessions"));
		PoolSnapshot pool = poolSnapshot(dataSource);
		// && binds tighter than ||, so each line is one clause, and any single clause fails the
		// check. Example: 49 of 50 connections active gives a ratio of 0.98, which meets the
		// default fail ratio.
		if (lockWaiting > 0 && maxLockWait >= longProp("fail-lock-wait-seconds", 300)
				|| maxActiveQuery >= longProp("fail-active-query-seconds", 600)
				|| idleTx > 0 && maxIdleTx >= longProp("fail-idle-transaction-seconds", 300)
				|| notGrantedLocks > 0 && maxLockWait >= longProp("fail-lock-wait-seconds", 300)
				|| pool.awaitingThreads >= intProp("fail-pool-awaiting", 5)
				|| pool.activeRatio >= doubleProp("fail-pool-active-ratio", 0.98)) return DiagnosticStatus.FAILED;
		// Any lock-waiting session or ungranted lock warns regardless of duration. Example: 43 of
		// 50 connections active gives 0.86, at or above the default 0.85.
		if (lockWaiting > 0 || notGrantedLocks > 0 || maxLockWait >= longProp("warn-lock-wait-seconds", 30)
				|| maxActiveQuery >= longProp("warn-active-query-seconds", 120)
				|| idleTx > 0 && maxIdleTx >= longProp("warn-idle-transaction-seconds", 60)
				|| pool.awaitingThreads >= intProp("warn-pool-awaiting", 1)
				|| pool.activeRatio >= doubleProp("warn-pool-active-ratio", 0.85)) return DiagnosticStatus.WARN;
		return DiagnosticStatus.OK;
	}

	private String message(DiagnosticStatus status) {
		// A switch expression over the enum must cover every constant, so adding a
		// DiagnosticStatus without a case here breaks compilation.
		return switch (status) {
			case OK -> "Database pressure is within safe limits";
			case WARN -> "Database pressure needs attention before rollout";
			case FAILED -> "Database lock/session/pool pressure is above safe limits";
			case DISABLED -> "Database pressure diagnostics are disabled";
		};
	}

	private Map<String, Object> poolDetails(DataSource dataSource) {
		PoolSnapshot snapshot = poolSnapshot(dataSource);
		// Exposes the snapshot under reporting names; awaitingThreads appears as
		// threadsAwaitingConnection.
		return Map.of(
				"activeConnections", snapshot.activeConnections,
				"idleConnections", snapshot.idleConnections,
				"totalConnections", snapshot.totalConnections,
				"threadsAwaitingConnection", snapshot.awaitingThreads,
				"activeRatio", snapshot.activeRatio);
	}

	private PoolSnapshot poolSnapshot(DataSource dataSource) {
		// Any non-Hikari source, or a null pool MXBean, yields all zeros, so pool clauses cannot
		// trip while thresholds are positive.
		if (dataSource instanceof HikariDataSource hikari) {
			HikariPoolMXBean pool = hikari.getHikariPoolMXBean();
			if (pool == null) return PoolSnapshot.empty();
			// Negative gauges are clamped to 0. Example: 8 active of 10 total gives 0.8. A total
			// of 0 gives 0.0 instead of dividing by zero.
			int active = Math.max(0, pool.getActiveConnections());
			int total = Math.max(0, pool.getTotalConnections());
			return new PoolSnapshot(active, Math.max(0, pool.getIdleConnections()), total,
					Math.max(0, pool.getThreadsAwaitingConnection()),
					total > 0 ? (double) active / total : 0.0);
		}
		return PoolSnapshot.empty();
	}

	private boolean enabled() {
		// Defaults to true, so diagnostics run unless the property is explicitly false.
		return environment.getProperty("diagnostics.db-pressure.enabled", Boolean.class, true);
	}

	private int intProp(String suffix, int fallback) {
		// Every threshold shares this prefix; for example, warn-pool-awaiting resolves to
		// diagnostics.db-pressure.warn-pool-awaiting.
		return environment.getProperty("diagnostics.db-pressure." + suffix, Integer.class, fallback);
	}

	private long longProp(String suffix, long fallback) {
		return environment.getProperty("diagnostics.db-pressure." + suffix, Long.class, fallback);
	}

	private double doubleProp(String suffix, double fallback) {
		return environment.getProperty("diagnostics.db-pressure." + suffix, Double.class, fallback);
	}

	private static String datasourceKind(DataSource dataSource) {
		return dataSource == null ? "unknown" : dataSource.getClass().getSimpleName();
	}

	private static String jdbcUrl(DataSource dataSource) {
		if (dataSource instanceof HikariDataSource hikari) return hikari.getJdbcUrl();
		return "";
	}

	private static boolean isPostgres(String jdbcUrl) {
		// Case-insensitive prefix match; a null URL counts as not PostgreSQL.
		return jdbcUrl != null && jdbcUrl.toLowerCase().startsWith("jdbc:postgresql:");
	}

	private static String hostType(String jdbcUrl) {
		// Substrings are tested in order and the first match wins; a blank URL is reported as
		// unknown.
		String value = jdbcUrl == null ? "" : jdbcUrl.toLowerCase();
		if (value.contains(".rds.amazonaws.com")) return "aws-rds";
		if (value.contains("//db:") || value.contains("//postgres:") || value.contains("//localhost:")) return "local-or-compose";
		return value.isBlank() ? "unknown" : "external-postgres";
	}

	private static int intValue(Object value) {
		// Absent keys and non-numeric values become 0 instead of throwing.
		return value instanceof Number number ? number.intValue() : 0;
	}

	private static long longValue(Object value) {
		return value instanceof Number number ? number.longValue() : 0L;
	}

	private DiagnosticCheck disabled(String message) {
		// Details stay empty because no data source has been inspected at this point.
		return DiagnosticCheck.of("db.pressure", DiagnosticStatus.DISABLED, DiagnosticSeverity.INFO, message, Map.of());
	}

	/**
	 * empty() supplies the all-zero snapshot used whenever no Hikari pool gauges can be read.
	 */
	private record PoolSnapshot(int activeConnections, int idleConnections, int totalConnections, int awaitingThreads, double activeRatio) {
		static PoolSnapshot empty() {
			return new PoolSnapshot(0, 0, 0, 0, 0.0);
		}
	}
}
