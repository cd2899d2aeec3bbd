/*
 * Builds the Hikari connection pool bean from the driver, URL and credentials that ExternalConfig
 * reports as current. Pool size and timeouts come from Spring properties, looked up under a
 * specific prefix first, then the shared spring.datasource.hikari prefix, then code defaults.
 * SQLite gets a small pool whose prefix depends on mode, and PostgreSQL also gets per-session
 * timeouts applied to each new connection.
 */
package com.eldanix.config;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;

@Configuration
@Profile({"server","desktop"})
public class DynamicDataSourceConfig {
  private final ExternalConfig externalConfig;
  private final Environment environment;
  @Autowired
  public DynamicDataSourceConfig(final ExternalConfig externalConfig, final Environment environment){ this.externalConfig = externalConfig; this.environment = environment; }

  // Spring calls close on shutdown, which shuts down the pool.
  @Bean(destroyMethod="close") public DataSource dataSource(){
    final String driverClassName = externalConfig.getCurrentDriverClassName();
    final String dbUrl = externalConfig.getCurrentDbUrl();
    final String dbUsername = externalConfig.getCurrentDbUsername();
    final String dbPassword = externalConfig.getCurrentDbPassword();
    HikariDataSource ds = new HikariDataSource();
    ds.setDriverClassName(driverClassName);
    ds.setJdbcUrl(dbUrl);
    ds.setUsername(dbUsername);
    ds.setPassword(dbPassword);

    // SQLite is tested first and defaults to 4 max and 0 minimum idle; every other database
    // defaults to 20 and 5, and only PostgreSQL among them gets the session guard.
    if (isSqlite(driverClassName, dbUrl)){
      applyHikariSettings(ds, sqliteHikariPrefix(dbUrl), 4, 0);
    } else {
      applyHikariSettings(ds, "spring.datasource.server.hikari", 20, 5);
      applyPostgresSessionGuard(ds, driverClassName, dbUrl);
    }
    return ds;
  }

  private String sqliteHikariPrefix(String dbUrl){
    // Server mode, or a SQLite URL equal after trimming to spring.datasource.server.url, reuses
    // the server pool settings; otherwise the local prefix applies.
    String mode = externalConfig.getMode();
    if ("server".equalsIgnoreCase(mode)) return "spring.datasource.server.hikari";
    String serverUrl = environment.getProperty("spring.datasource.server.url", "");
    if (sameJdbcUrl(dbUrl, serverUrl)) return "spring.datasource.server.hikari";
    return "spring.datasource.local.hikari";
  }

  private static boolean sameJdbcUrl(String left, String right){
    return normalizeJdbcUrl(left).equals(normalizeJdbcUrl(right));
  }

  private static String normalizeJdbcUrl(String value){
    return value == null ? "" : value.trim();
  }

  private void applyHikariSettings(HikariDataSource ds, String specificPrefix, int defaultMax, int defaultMinIdle){
    int configuredMax = getIntProperty(specificPrefix + ".maximum-pool-size", "spring.datasource.hikari.maximum-pool-size", defaultMax);
    int configuredMinIdle = getIntProperty(specificPrefix + ".minimum-idle", "spring.datasource.hikari.minimum-idle", defaultMinIdle);
    // Clamping examples: max 0 becomes 1; min-idle 5 with max 1 becomes 1; min-idle -2 becomes 0,
    // so min-idle always ends up between 0 and max.
    int effectiveMax = Math.max(1, configuredMax);
    int effectiveMinIdle = Math.max(0, Math.min(configuredMinIdle, effectiveMax));

    ds.setMaximumPoolSize(effectiveMax);
    ds.setMinimumIdle(effectiveMinIdle);
    // Timeouts are milliseconds, defaulting to 30 s connect, 10 min idle, 30 min lifetime and 5 s
    // validation.
    ds.setConnectionTimeout(getLongProperty(specificPrefix + ".connection-timeout", "spring.datasource.hikari.connection-timeout", 30_000L));
    ds.setIdleTimeout(getLongProperty(specificPrefix + ".idle-timeout", "spring.datasource.hikari.idle-timeout", 600_000L));
    ds.setMaxLifetime(getLongProperty(specificPrefix + ".max-lifetime", "spring.datasource.hikari.max-lifetime", 1_800_000L));
    ds.setValidationTimeout(getLongProperty(specificPrefix + ".validation-timeout", "spring.datasource.hikari.validation-timeout", 5_000L));

    // The pool name falls back from the specific key to the shared key; if neither is set, Hikari
    // keeps its own name.
    String poolName = environment.getProperty(specificPrefix + ".pool-name", environment.getProperty("spring.datasource.hikari.pool-name"));
    if (poolName != null && !poolName.isBlank()) ds.setPoolName(poolName);
  }

  private void applyPostgresSessionGuard(HikariDataSource ds, String driverClassName, String dbUrl){
    if (!isPostgres(driverClassName, dbUrl)) return;
    // The guard stays on unless this property is explicitly false.
    boolean enabled = environment.getProperty("spring.datasource.postgresql.session-guard.enabled", Boolean.class, true);
    if (!enabled) return;

    String applicationName = environment.getProperty("spring.datasource.postgresql.application-name", "layers-api");
    // The name is sent both as a driver connection property and by SET in the init SQL.
    ds.addDataSourceProperty("ApplicationName", applicationName);
    // Hikari runs this SQL on each new connection; the name is quote-escaped because it is spliced
    // into a literal, and the defaults give lock_timeout 10s, statement_timeout 120s and
    // idle_in_transaction_session_timeout 60s.
    ds.setConnectionInitSql(
        "SET application_name TO '" + sqlLiteral(applicationName) + "'; " +
        "SET lock_timeout TO '" + pgDuration("spring.datasource.postgresql.lock-timeout-ms", 10_000L) + "'; " +
        "SET statement_timeout TO '" + pgDuration("spring.datasource.postgresql.statement-timeout-ms", 120_000L) + "'; " +
        "SET idle_in_transaction_session_timeout TO '" + pgDuration("spring.datasource.postgresql.idle-in-transaction-timeout-ms", 60_000L) + "'");
  }

  // A set primary key wins even over a set fallback key; the default applies only when both are
  // absent.
  private int getIntProperty(String primaryKey, String fallbackKey, int defaultValue){
    Integer value = environment.getProperty(primaryKey, Integer.class);
    if (value != null) return value;
    return environment.getProperty(fallbackKey, Integer.class, defaultValue);
  }

  private long getLongProperty(String primaryKey, String fallbackKey, long defaultValue){
    Long value = environment.getProperty(primaryKey, Long.class);
    if (value != null) return value;
    return environment.getProperty(fallbackKey, Long.class, defaultValue);
  }

  private String pgDuration(String key, long defaultMillis){
    // Values below 1 ms are raised to 1; whole seconds are written with s, so 10000 gives 10s and
    // 1500 gives 1500ms.
    long millis = Math.max(1L, environment.getProperty(key, Long.class, defaultMillis));
    if (millis % 1000L == 0L) return (millis / 1000L) + "s";
    return millis + "ms";
  }
  // Doubles single quotes, so app's becomes app''s; null becomes an empty string.
  private static String sqlLiteral(String value){
    return value == null ? "" : value.replace("'", "''");
  }
  // Both database checks lowercase their inputs and treat null as empty; a match on either the
  // driver name or the URL prefix is enough.
  private static boolean isPostgres(final String driverClassName, final String dbUrl){
    final String d = driverClassName == null ? "" : driverClassName.toLowerCase();
    final String u = dbUrl == null ? "" : dbUrl.toLowerCase();
    return d.contains("postgresql") || u.startsWith("jdbc:postgresql:");
  }
  private static boolean isSqlite(final String driverClassName, final String dbUrl){
    final String d = driverClassName == null ? "" : driverClassName.toLowerCase();
    final String u = dbUrl == null ? "" : dbUrl.toLowerCase();
    return d.contains("sqlite") || u.startsWith("jdbc:sqlite");
  }
}
