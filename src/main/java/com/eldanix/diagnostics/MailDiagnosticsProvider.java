/*
 * Builds the mail module's diagnostic checks from Spring environment properties and, for queue
 * counters only, the database. checks() reads every property once into a MailConfig snapshot and
 * passes it to eleven check builders in a fixed order. Each builder returns a DiagnosticCheck with
 * an id under "mail.", a status, a severity, a message and an ordered details map. Checks that
 * don't apply to the active transport return DISABLED/INFO through disabled(). Only queue()
 * queries the database, and a counter that can't be read is reported as -1 instead of throwing.
 */
package com.eldanix.diagnostics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class MailDiagnosticsProvider implements DiagnosticProvider {
  private final Environment environment;
  /**
   * Resolved lazily in queue(), so diagnostics still run when no JdbcTemplate bean exists.
   */
  private final ObjectProvider<JdbcTemplate> jdbcTemplateProvider;

  public MailDiagnosticsProvider(Environment environment, ObjectProvider<JdbcTemplate> jdbcTemplateProvider) {
    this.environment = environment;
    this.jdbcTemplateProvider = jdbcTemplateProvider;
  }

  @Override
  public String module() {
    return "mail";
  }

  @Override
  public List<DiagnosticCheck> checks() {
    // Config is re-read on every call, so property changes in the Environment show up on the next
    // run; the returned list keeps this order and can't be modified.
    MailConfig config = readConfig();
    return List.of(
        enabled(config),
        provider(config),
        smtpConfig(config),
        smtpNetworkProbe(config),
        smtpAuth(config),
        providerCredentials(config),
        templates(config),
        retryPolicy(config),
        circuitBreaker(config),
        queue(config),
        imapParity(config));
  }

  private DiagnosticCheck enabled(MailConfig config) {
    // enabled is true when the provider name is not a no-op name, or when an SMTP host, Mailchimp
    // key or SendGrid key is set. So provider "none" with a real SMTP host still counts as
    // enabled.
    if (!config.enabled()) {
      return disabled("mail.enabled", "Mail delivery is disabled");
    }
    return DiagnosticCheck.of(
        "mail.enabled",
        DiagnosticStatus.OK,
        DiagnosticSeverity.INFO,
        "Mail delivery has an active provider or credentials",
        details("provider", config.provider(), "dispatcherEnabled", config.dispatcherEnabled()));
  }

  private DiagnosticCheck provider(MailConfig config) {
    if (!config.enabled()) {
      return disabled("mail.provider", "Mail provider is disabled");
    }
    // provider is already trimmed and lower-cased, so "SMTP" passes. An unknown name such as "foo"
    // makes enabled true and then fails here.
    if (!config.supportedProvider()) {
      return DiagnosticCheck.of(
          "mail.provider",
          DiagnosticStatus.FAILED,
          DiagnosticSeverity.ERROR,
          "Mail provider is not supported",
          details("provider", config.provider()));
    }
    // For provider "none" with a non-localhost SMTP host, transport() returns "smtp".
    return DiagnosticCheck.of(
        "mail.provider",
        DiagnosticStatus.OK,
        DiagnosticSeverity.INFO,
        "Mail provider is supported",
        details("provider", config.provider(), "transport", config.transport()));
  }

  private DiagnosticCheck smtpConfig(MailConfig config) {
    // smtpProvider() is true for provider "smtp", or for a configured host when the provider is
    // blank or "none". "noop" or "disabled" with a host does not count.
    if (!config.smtpProvider()) {
      return disabled("mail.smtp_config", "SMTP provider is not active");
    }
    // Credentials are left out of these details; smtpAuth() reports only whether they are set.
    Map<String, Object> details = details(
        "host", config.smtpHost(),
        "port", config.smtpPort(),
        "auth", config.smtpAuth(),
        "startTls", config.smtpStartTls(),
        "ssl", config.smtpSsl(),
        "from", config.mailFrom());
    // localhost is treated as unconfigured, the same rule smtpConfigured uses in readConfig. With
    // provider "smtp" and no host, this is the failure reported.
    if (isBlank(config.smtpHost()) || "localhost".equalsIgnoreCase(config.smtpHost())) {
      return DiagnosticCheck.of(
          "mail.smtp_config",
          DiagnosticStatus.FAILED,
          DiagnosticSeverity.ERROR,
          "SMTP host is not configured",
          details);
    }
    // intProp already turns unparseable values into the default 25, so only numeric out-of-range
    // values such as 0 or 70000 fail here.
    if (config.smtpPort() < 1 || config.smtpPort() > 65535) {
      return DiagnosticCheck.of(
          "mail.smtp_config",
          DiagnosticStatus.FAILED,
          DiagnosticSeverity.ERROR,
          "SMTP port is invalid",
          details);
    }
    // The rules are checked in order, and only the first one that fails is reported.
    if (config.smtpStartTls() && config.smtpSsl()) {
      return DiagnosticCheck.of(
          "mail.smtp_config",
          DiagnosticStatus.FAILED,
          DiagnosticSeverity.ERROR,
          "SMTP STARTTLS and SSL are both enabled",
          details);
    }
    return DiagnosticCheck.of(
        "mail.smtp_config",
        DiagnosticStatus.OK,
        DiagnosticSeverity.INFO,
        "SMTP configuration shape is valid",
        details);
  }

  private DiagnosticCheck smtpNetworkProbe(MailConfig config) {
    if (!config.smtpProvider()) {
      return disabled("mail.smtp_network_probe", "SMTP provider is not active");
    }
    // This is always WARN when SMTP is active, because no DNS, TCP or TLS I/O happens here; it
    // only reports the host and port the external probe would use.
    return DiagnosticCheck.of(
        "mail.smtp_network_probe",
        DiagnosticStatus.WARN,
        DiagnosticSeverity.WARN,
        "SMTP DNS/TCP/TLS/AUTH/capability checks require the ops mail doctor gate",
        details(
            "probe", "scripts/mail_doctor_gate.py",
            "host", config.smtpHost(),
            "port", config.smtpPort()));
  }

  private DiagnosticCheck smtpAuth(MailConfig config) {
    if (!config.smtpProvider()) {
      return disabled("mail.smtp_auth", "SMTP provider is not active");
    }
    // isBlank treats whitespace-only values as missing.
    boolean credentialsPresent = !isBlank(config.smtpUsername()) && !isBlank(config.smtpPassword());
    // Only auth=true with a missing username or password fails; auth=false is OK whether or not
    // credentials are set.
    DiagnosticStatus status = config.smtpAuth() && !credentialsPresent ? DiagnosticStatus.FAILED : DiagnosticStatus.OK;
    return DiagnosticCheck.of(
        "mail.smtp_auth",
        status,
        status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
        status == DiagnosticStatus.OK ? "SMTP auth configuration is consistent" : "SMTP auth is enabled but username or password is missing",
        details(
            "auth", config.smtpAuth(),
            "usernameConfigured", !isBlank(config.smtpUsername()),
            "passwordConfigured", !isBlank(config.smtpPassword())));
  }

  private DiagnosticCheck providerCredentials(MailConfig config) {
    if (!config.enabled()) {
      return disabled("mail.provider_credentials", "Mail provider is disabled");
    }
    DiagnosticStatus status = DiagnosticStatus.OK;
    String message = "Mail provider credentials are configured";
    Map<String, Object> details = details(
        "provider", config.provider(),
        "mailchimpConfigured", config.mailchimpConfigured(),
        "sendgridConfigured", config.sendgridConfigured(),
        "sendgridFromConfigured", !isBlank(config.sendgridFrom()));
    // At most one branch applies because provider holds a single name. SMTP never fails here and
    // only changes the message, leaving the verdict to smtpAuth().
    if (config.mailchimpProvider() && !config.mailchimpConfigured()) {
      status = DiagnosticStatus.FAILED;
      message = "Mailchimp provider requires API key";
    } else if (config.sendgridProvider() && (!config.sendgridConfigured() || isBlank(config.sendgridFrom()))) {
      status = DiagnosticStatus.FAILED;
      message = "SendGrid provider requires API key and from address";
    } else if (config.smtpProvider()) {
      message = "SMTP provider credentials are handled by SMTP auth check";
    }
    return DiagnosticCheck.of(
        "mail.provider_credentials",
        status,
        status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
        message,
        details);
  }

  private DiagnosticCheck templates(MailConfig config) {
    // Only an explicit "sendgrid" provider enables this check; an API key alone does not.
    if (!config.sendgridProvider()) {
      return disabled("mail.templates", "SendGrid templates are not active");
    }
    Map<String, Object> details = details(
        "registration", !isBlank(config.sendgridRegistrationTemplate()),
        "resetPassword", !isBlank(config.sendgridResetPasswordTemplate()),
        "invitation", !isBlank(config.sendgridInvitationTemplate()),
        "confirmInvite", !isBlank(config.sendgridConfirmInviteTemplate()),
        "rightsChange", !isBlank(config.sendgridRightsChangeTemplate()));
    // details holds only Booleans, so allMatch means all five template ids are non-blank. For
    // example, four set and rightsChange blank gives WARN.
    boolean complete = details.values().stream().allMatch(Boolean.TRUE::equals);
    return DiagnosticCheck.of(
        "mail.templates",
        complete ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
        complete ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
        complete ? "SendGrid template ids are configured" : "Some SendGrid template ids are missing",
        details);
  }

  private DiagnosticCheck retryPolicy(MailConfig config) {
    if (!config.enabled()) {
      return disabled("mail.retry_policy", "Mail provider is disabled");
    }
    // durableQueueMigrationPresent and runtimeQueue are fixed values, not read from configuration.
    Map<String, Object> details = details(
        "dispatcherEnabled", config.dispatcherEnabled(),
        "durableQueueMigrationPresent", true,
        "runtimeQueue", "database",
        "maxAttempts", config.retryMaxAttempts(),
        "waitMs", config.retryWaitMs(),
        "authFailFast", config.retryAuthFailFast());
    // Status depends only on app.jobs.emailDelivery.enabled, which defaults to true.
    return DiagnosticCheck.of(
        "mail.retry_policy",
        config.dispatcherEnabled() ? DiagnosticStatus.OK : DiagnosticStatus.WARN,
        config.dispatcherEnabled() ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
        config.dispatcherEnabled() ? "Durable mail queue retries failed deliveries with increasing delay" : "Durable mail queue dispatcher is disabled",
        details);
  }

  private DiagnosticCheck circuitBreaker(MailConfig config) {
    if (!config.enabled()) {
      return disabled("mail.circuit_breaker", "Mail provider is disabled");
    }
    // When the breaker is enabled the result is WARN, not OK, matching the message text; when it
    // is off the result is DISABLED.
    boolean enabled = config.circuitEnabled();
    return DiagnosticCheck.of(
        "mail.circuit_breaker",
        enabled ? DiagnosticStatus.WARN : DiagnosticStatus.DISABLED,
        enabled ? DiagnosticSeverity.WARN : DiagnosticSeverity.INFO,
        enabled
            ? "Circuit breaker config exists for diagnostics, but transactional mail sender does not enforce it yet"
            : "Mail circuit breaker is disabled",
        details(
            "enabled", enabled,
            "failureThreshold", config.circuitFailureThreshold(),
            "openMs", config.circuitOpenMs()));
  }

  private DiagnosticCheck queue(MailConfig config) {
    if (!config.enabled()) {
      return disabled("mail.queue", "Mail queue is disabled");
    }
    // getIfAvailable returns null when no JdbcTemplate bean is defined, which leads to the WARN
    // branch below.
    JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
    if (jdbcTemplate == null) {
      return DiagnosticCheck.of(
          "mail.queue",
          DiagnosticStatus.WARN,
          DiagnosticSeverity.WARN,
          "Mail queue diagnostics need database access",
          details("dbAvailable", false));
    }
    Map<String, Object> counters = new LinkedHashMap<>();
    counters.put("dbAvailable", true);
    // Each counter is a separate count query on email_delivery_task, so the values are not one
    // consistent snapshot. lower(status) makes the status match case-insensitive.
    counters.put("pending", countWhere(jdbcTemplate, "lower(status) = 'pending'"));
    counters.put("sending", countWhere(jdbcTemplate, "lower(status) in ('sending','processing')"));
    counters.put("sent", countWhere(jdbcTemplate, "lower(status) = 'sent'"));
    counters.put("failed", countWhere(jdbcTemplate, "lower(status) = 'failed'"));
    counters.put("dead", countWhere(jdbcTemplate, "lower(status) = 'dead'"));
    // dueNow overlaps the pending and failed counts: it is the subset whose next_attempt_at has
    // passed according to the database clock.
    counters.put("dueNow", countWhere(jdbcTemplate, "lower(status) in ('pending','failed') and next_attempt_at <= now()"));
    // dbAvailable is a Boolean and is skipped by the pattern. Any -1 from countWhere, for example
    // from a missing column, turns the whole check into WARN while the other counts are kept.
    boolean unavailable = counters.values().stream().anyMatch(value -> value instanceof Long count && count < 0);
    return DiagnosticCheck.of(
        "mail.queue",
        unavailable ? DiagnosticStatus.WARN : DiagnosticStatus.OK,
        unavailable ? DiagnosticSeverity.WARN : DiagnosticSeverity.INFO,
        unavailable ? "Mail durable queue counters are partially unavailable" : "Mail queue counters captured",
        counters);
  }

  private DiagnosticCheck imapParity(MailConfig config) {
    // The result is always DISABLED; only whether mail.imap.host is set changes the details.
    return DiagnosticCheck.of(
        "mail.imap_parity",
        DiagnosticStatus.DISABLED,
        DiagnosticSeverity.INFO,
        "Layers transactional mail does not configure an IMAP inbox connector; IMAP probes live in ops gate for Raya parity",
        details(
            "probe", "scripts/mail_doctor_gate.py",
            "imapConfigured", !isBlank(config.imapHost())));
  }

  // Returns -1 when the counter could not be read.
  private long countWhere(JdbcTemplate jdbcTemplate, String where) {
    // where is appended as-is after the table name. Any exception, including a missing table, is
    // swallowed and becomes -1.
    try {
      Long value = jdbcTemplate.queryForObject(
          "select count(*) from email_delivery_task where " + where,
          Long.class);
      // A null count also maps to -1, so callers see a single "unavailable" value.
      return value == null ? -1L : value;
    } catch (Exception ignored) {
      return -1L;
    }
  }

  private MailConfig readConfig() {
    // The value is trimmed and lower-cased with Locale.ROOT, so comparisons against the lowercase
    // provider names don't depend on the default locale.
    String provider = prop("app.mail.provider", "none").trim().toLowerCase(Locale.ROOT);
    // A localhost host counts as not configured, the same rule smtpConfig() applies.
    boolean smtpConfigured = !isBlank(prop("spring.mail.host", "")) && !"localhost".equalsIgnoreCase(prop("spring.mail.host", ""));
    boolean mailchimpConfigured = !isBlank(prop("app.mailchimp.apiKey", ""));
    boolean sendgridConfigured = !isBlank(prop("app.sendgrid.apiKey", ""));
    // For example, provider "noop" with no host and no keys gives false. Provider "noop" with a
    // SendGrid key gives true, yet sendgridProvider() stays false.
    boolean enabled = !List.of("none", "noop", "disabled", "").contains(provider)
        || smtpConfigured
        || mailchimpConfigured
        || sendgridConfigured;
    // Arguments map to record components by position, so their order must match MailConfig.
    // mailFrom prefers app.mail.from and falls back to the SendGrid from address.
    return new MailConfig(
        enabled,
        provider,
        smtpConfigured,
        mailchimpConfigured,
        sendgridConfigured,
        prop("spring.mail.host", ""),
        intProp("spring.mail.port", 25),
        prop("spring.mail.username", ""),
        prop("spring.mail.password", ""),
        bool("spring.mail.properties.mail.smtp.auth", false),
        bool("spring.mail.properties.mail.smtp.starttls.enable", false),
        bool("spring.mail.properties.mail.smtp.ssl.enable", false),
        firstNonBlank(prop("app.mail.from", ""), prop("app.sendgrid.from", "")),
        prop("app.sendgrid.from", ""),
        prop("app.sendgrid.templates.registration", ""),
        prop("app.sendgrid.templates.resetPassword", ""),
        prop("app.sendgrid.templates.invitation", ""),
        prop("app.sendgrid.templates.confirmInvite", ""),
        prop("app.sendgrid.templates.rightsChange", ""),
        bool("app.jobs.emailDelivery.enabled", true),
        intProp("mail.connector.retry.max-attempts", 3),
        longProp("mail.connector.retry.wait-ms", 2000L),
        bool("mail.connector.retry.auth-fail-fast", true),
        bool("mail.connector.circuit.enabled", false),
        intProp("mail.connector.circuit.failure-threshold", 3),
        longProp("mail.connector.circuit.open-ms", 30000L),
        prop("mail.imap.host", ""));
  }

  private String prop(String key, String fallback) {
    return environment.getProperty(key, fallback);
  }

  private boolean bool(String key, boolean fallback) {
    // Unlike intProp and longProp there is no catch here, so a value Spring can't convert to
    // Boolean propagates as an exception.
    return environment.getProperty(key, Boolean.class, fallback);
  }

  private int intProp(String key, int fallback) {
    try {
      // The fallback is passed as text, so a missing key parses back to it. Surrounding spaces are
      // trimmed, and a value like "abc" also yields the fallback.
      return Integer.parseInt(prop(key, String.valueOf(fallback)).trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private long longProp(String key, long fallback) {
    try {
      // Same parsing as intProp, for long-valued settings such as delays in milliseconds.
      return Long.parseLong(prop(key, String.valueOf(fallback)).trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Returns the first non-blank value, trimmed, or "" when every value is null or blank.
   */
  private String firstNonBlank(String... values) {
    for (String value : values) {
      if (!isBlank(value)) {
        return value.trim();
      }
    }
    return "";
  }

  private boolean isBlank(String value) {
    return value == null || value.isBlank();
  }

  private DiagnosticCheck disabled(String id, String message) {
    // Map.of() gives an empty, unmodifiable details map for every skipped check.
    return DiagnosticCheck.of(id, DiagnosticStatus.DISABLED, DiagnosticSeverity.INFO, message, Map.of());
  }

  // Builds an ordered map from key/value pairs, skipping null values.
  private Map<String, Object> details(Object... values) {
    Map<String, Object> details = new LinkedHashMap<>();
    // Arguments are read as key/value pairs, so a trailing unpaired key is ignored; with five
    // arguments, indexes 0 and 2 are keys and index 4 is dropped.
    for (int i = 0; i + 1 < values.length; i += 2) {
      Object value = values[i + 1];
      if (value != null) {
        details.put(String.valueOf(values[i]), value);
      }
    }
    return details;
  }

  /**
   * An immutable snapshot of the mail settings; the methods below derive which transport applies
   * from provider and smtpConfigured.
   */
  private record MailConfig(boolean enabled,
                            String provider,
                            boolean smtpConfigured,
                            boolean mailchimpConfigured,
                            boolean sendgridConfigured,
                            String smtpHost,
                            int smtpPort,
                            String smtpUsername,
                            String smtpPassword,
                            boolean smtpAuth,
                            boolean smtpStartTls,
                            boolean smtpSsl,
                            String mailFrom,
                            String sendgridFrom,
                            String sendgridRegistrationTemplate,
                            String sendgridResetPasswordTemplate,
                            String sendgridInvitationTemplate,
                            String sendgridConfirmInviteTemplate,
                            String sendgridRightsChangeTemplate,
                            boolean dispatcherEnabled,
                            int retryMaxAttempts,
                            long retryWaitMs,
                            boolean retryAuthFailFast,
                            boolean circuitEnabled,
                            int circuitFailureThreshold,
                            long circuitOpenMs,
                            String imapHost) {
    boolean supportedProvider() {
      // "" is included, so an empty provider counts as supported. provider is compared after
      // readConfig has normalised it.
      return List.of("none", "noop", "disabled", "smtp", "mailchimp", "sendgrid", "").contains(provider);
    }

    boolean smtpProvider() {
      // For example, provider "" with a non-localhost host is SMTP, but provider "disabled" with
      // the same host is not.
      return "smtp".equals(provider) || (smtpConfigured && List.of("", "none").contains(provider));
    }

    boolean mailchimpProvider() {
      return "mailchimp".equals(provider);
    }

    boolean sendgridProvider() {
      return "sendgrid".equals(provider);
    }

    String transport() {
      // Provider names other than smtp, mailchimp and sendgrid, including unknown ones, fall
      // through to "noop".
      if (smtpProvider()) {
        return "smtp";
      }
      if (mailchimpProvider()) {
        return "mailchimp";
      }
      if (sendgridProvider()) {
        return "sendgrid";
      }
      return "noop";
    }
  }
}
