/*
 * Builds the baseline diagnostic checks, returned from checks() in this fixed order: JVM, database
 * connectivity, file storage, mail, LiveKit, AI, Redis, container context and installer. Most
 * checks only read Spring Environment properties through prop() and bool(). database() runs a live
 * SELECT 1 and storage() inspects the file system. Features that are not configured get a DISABLED
 * result with INFO severity and empty details from disabled(). Configured features get OK or WARN
 * with a details map of setting values or presence flags.
 */
package com.eldanix.diagnostics;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class BaselineDiagnosticsProvider implements DiagnosticProvider {
    private final Environment environment;
    /**
     * Resolved lazily in database(), which reports DISABLED when no JdbcTemplate bean exists.
     */
    private final ObjectProvider<JdbcTemplate> jdbcTemplateProvider;

    public BaselineDiagnosticsProvider(Environment environment,
                                       ObjectProvider<JdbcTemplate> jdbcTemplateProvider) {
        this.environment = environment;
        this.jdbcTemplateProvider = jdbcTemplateProvider;
    }

    @Override
    public String module() {
        return "baseline";
    }

    @Override
    public List<DiagnosticCheck> checks() {
        List<DiagnosticCheck> checks = new ArrayList<>();
        checks.add(runtime());
        checks.add(database());
        checks.add(storage());
        checks.add(mail());
        checks.add(livekit());
        checks.add(ai());
        checks.add(redis());
        checks.add(dockerRuntime());
        checks.add(installer());
        return checks;
    }

    /**
     * Always OK. It reports the java.version system property and the active Spring profiles, which
     * may be an empty list.
     */
    private DiagnosticCheck runtime() {
        return DiagnosticCheck.of(
                "runtime.jvm",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Runtime JVM is available",
                Map.of(
                        "javaVersion", System.getProperty("java.version", "unknown"),
                        "profiles", Arrays.asList(environment.getActiveProfiles())
                )
        );
    }

    private DiagnosticCheck database() {
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getIfAvailable();
        if (jdbcTemplate == null) {
            return disabled("db.connection", "Database template is not available");
        }
        // Only an exact result of 1 counts as healthy, and a null or any other value gives WARN.
        // Any exception gives FAILED, and the details carry only the exception's simple class
        // name, not its message.
        try {
            Integer one = jdbcTemplate.queryForObject("SELECT 1", Integer.class);
            if (one != null && one == 1) {
                return DiagnosticCheck.of(
                        "db.connection",
                        DiagnosticStatus.OK,
                        DiagnosticSeverity.INFO,
                        "Database responded to SELECT 1",
                        Map.of("probe", "select_1")
                );
            }
            return DiagnosticCheck.of(
                    "db.connection",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "Database probe returned an unexpected value",
                    Map.of("probe", "select_1")
            );
        } catch (Exception ex) {
            return DiagnosticCheck.of(
                    "db.connection",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "Database probe failed",
                    Map.of("errorClass", ex.getClass().getSimpleName())
            );
        }
    }

    private DiagnosticCheck storage() {
        String location = prop("file.storage.location");
        String type = prop("file.storage.type", "LOCAL");
        // A missing or blank location is FAILED rather than WARN. A path string the file system
        // cannot parse is also FAILED, and that test happens before any disk access.
        if (isBlank(location)) {
            return DiagnosticCheck.of(
                    "storage.config",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "file.storage.location is not configured",
                    Map.of("type", type)
            );
        }

        Path path;
        try {
            path = Path.of(location);
        } catch (InvalidPathException ex) {
            return DiagnosticCheck.of(
                    "storage.config",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "file.storage.location is not a valid path",
                    Map.of("type", type, "errorClass", ex.getClass().getSimpleName())
            );
        }

        // Writability is only tested for an existing path, so a missing directory reports both
        // flags as false and gives WARN. Neither case creates the directory.
        boolean exists = Files.exists(path);
        boolean writable = exists && Files.isWritable(path);
        DiagnosticStatus status = exists && writable ? DiagnosticStatus.OK : DiagnosticStatus.WARN;
        DiagnosticSeverity severity = status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN;
        return DiagnosticCheck.of(
                "storage.config",
                status,
                severity,
                exists && writable ? "Storage path exists and is writable" : "Storage path needs attention",
                Map.of(
                "type", type,
                "location", location,
                "exists", exists,
                "writable", writable
                )
        );
    }

    private DiagnosticCheck mail() {
        String provider = prop("app.mail.provider", "none");
        String host = prop("spring.mail.host", "");
        // A host of localhost, in any letter case, does not count as SMTP configuration. Example:
        // provider smtp, host localhost and no Mailchimp key gives WARN, while provider none with
        // a Mailchimp key gives OK.
        boolean smtpConfigured = !isBlank(host) && !"localhost".equalsIgnoreCase(host);
        boolean mailchimpConfigured = !isBlank(prop("app.mailchimp.apiKey", ""));
        // The result is DISABLED only when the provider is none and neither SMTP nor Mailchimp is
        // configured. The Mailchimp key itself is reported only as a boolean.
        if ("none".equalsIgnoreCase(provider) && !smtpConfigured && !mailchimpConfigured) {
            return disabled("mail.config", "Mail delivery is not configured");
        }
        DiagnosticStatus status = smtpConfigured || mailchimpConfigured ? DiagnosticStatus.OK : DiagnosticStatus.WARN;
        return DiagnosticCheck.of(
                "mail.config",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK ? "Mail configuration is present" : "Mail provider is set but credentials are incomplete",
                Map.of(
                        "provider", provider,
                        "smtpHost", host,
                        "smtpPort", prop("spring.mail.port", ""),
                        "smtpAuth", prop("spring.mail.properties.mail.smtp.auth", "false"),
                        "mailchimpConfigured", mailchimpConfigured
                )
        );
    }

    private DiagnosticCheck livekit() {
        // Either flag enables LiveKit, and the URL is the first non-blank of three properties,
        // trimmed. A URL without any enabled flag still yields OK, and an enabled flag without a
        // URL yields WARN.
        boolean enabled = bool("livekit.enabled", false) || bool("app.livekit.enabled", false);
        String url = firstNonBlank(prop("livekit.url", ""), prop("livekit.public-url", ""), prop("app.livekit.url", ""));
        if (!enabled && isBlank(url)) {
            return disabled("livekit.config", "LiveKit is disabled");
        }
        DiagnosticStatus status = isBlank(url) ? DiagnosticStatus.WARN : DiagnosticStatus.OK;
        return DiagnosticCheck.of(
                "livekit.config",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARN,
                status == DiagnosticStatus.OK ? "LiveKit configuration is present" : "LiveKit is enabled without public URL",
                Map.of("enabled", enabled, "url", url)
        );
    }

    private DiagnosticCheck ai() {
        // Any of the three flags or a non-blank OpenAI key enables the check. The key itself never
        // goes into the details, and the model may be reported as empty.
        boolean enabled = bool("ai.enabled", false)
                || bool("video.subtitles.ai.enabled", false)
                || bool("video.chapters.ai.enabled", false)
                || !isBlank(prop("openai.api-key", ""));
        String model = prop("openai.model", "");
        if (!enabled) {
            return disabled("ai.config", "AI pipeline is disabled");
        }
        return DiagnosticCheck.of(
                "ai.config",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "AI configuration is present",
                Map.of("model", model, "openaiUrl", prop("openai.url", ""))
        );
    }

    private DiagnosticCheck redis() {
        // The spring.data.redis properties take precedence over spring.redis. Host and port are
        // chosen independently, so the port may come from the other prefix or be empty.
        String host = firstNonBlank(prop("spring.data.redis.host", ""), prop("spring.redis.host", ""));
        if (isBlank(host)) {
            return disabled("redis.config", "Redis is not configured");
        }
        return DiagnosticCheck.of(
                "redis.config",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Redis configuration is present",
                Map.of("host", host, "port", firstNonBlank(prop("spring.data.redis.port", ""), prop("spring.redis.port", "")))
        );
    }

    private DiagnosticCheck dockerRuntime() {
        // Always OK. It reads the HOSTNAME and container environment variables, which default to
        // unknown and to an empty string.
        return DiagnosticCheck.of(
                "docker.runtime",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Runtime container context captured",
                Map.of("hostname", System.getenv().getOrDefault("HOSTNAME", "unknown"), "container", System.getenv().getOrDefault("container", ""))
        );
    }

    private DiagnosticCheck installer() {
        // Either installer flag enables the check; with neither set, the check is DISABLED.
        boolean enabled = bool("layers.installer.enabled", false) || bool("enterprise.installer.enabled", false);
        if (!enabled) {
            return disabled("installer.config", "Installer diagnostics are not active in this runtime");
        }
        return DiagnosticCheck.of(
                "installer.config",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Installer diagnostics are enabled",
                Map.of("enabled", true)
        );
    }

    private DiagnosticCheck disabled(String id, String message) {
        // Shared by every not-configured branch: DISABLED status, INFO severity and an empty
        // details map.
        return DiagnosticCheck.of(id, DiagnosticStatus.DISABLED, DiagnosticSeverity.INFO, message, Map.of());
    }

    private String prop(String key) {
        return prop(key, "");
    }

    private String prop(String key, String fallback) {
        return environment.getProperty(key, fallback);
    }

    private boolean bool(String key, boolean fallback) {
        // Spring converts the property text to a Boolean, and an absent key yields the fallback.
        return environment.getProperty(key, Boolean.class, fallback);
    }

    private String firstNonBlank(String... values) {
        // Returns the first value that has non-whitespace content, trimmed. It returns an empty
        // string when there is no such value or the array is null.
        if (values == null) return "";
        for (String value : values) {
            if (!isBlank(value)) return value.trim();
        }
        return "";
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
