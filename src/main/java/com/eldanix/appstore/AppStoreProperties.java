package com.eldanix.appstore;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.ConstructorBinding;

/**
 * Externalised configuration for the App Store feature.
 *
 * <p>Bound to {@code layers.appstore.*}. Both paths default to directories
 * under {@code $HOME/.layers/appstore/} when not explicitly set; relative
 * paths are resolved against the working directory.
 *
 * <p>System-directory fence: any path that resolves under
 * {@code /etc | /proc | /sys | /var/run | /boot | /dev | /lib | /usr | /bin | /sbin}
 * is rejected when resolved and replaced with the safe default
 * {@code $HOME/.layers/appstore}. This prevents `layers.appstore.compose-dir`
 * from being pointed at (e.g.) {@code /etc}.
 */
@ConfigurationProperties("layers.appstore")
public record AppStoreProperties(
    String logsDir,
    String composeDir,
    Audit audit,
    ExternalCatalog externalCatalog
) {

    private static final Logger log =
        LoggerFactory.getLogger(AppStoreProperties.class);

    /** System roots that must never become the install / compose work dir. */
    private static final List<String> FORBIDDEN_ROOTS = List.of(
        "/etc", "/proc", "/sys", "/var/run", "/boot", "/dev", "/lib", "/usr", "/bin", "/sbin"
    );

    @ConstructorBinding
    public AppStoreProperties {}

    /** Constructor for code that doesn't need the audit / external subtree. */
    public AppStoreProperties(String logsDir, String composeDir) {
        this(logsDir, composeDir, null, null);
    }

    /** Constructor with the audit subtree only. */
    public AppStoreProperties(String logsDir, String composeDir, Audit audit) {
        this(logsDir, composeDir, audit, null);
    }

    public String resolvedLogsDir() {
        // A blank value counts as unset.
        String raw = (logsDir != null && !logsDir.isBlank())
            ? logsDir
            : System.getProperty("user.home") + "/.layers/appstore";
        return validate(raw, "logsDir");
    }

    public String resolvedComposeDir() {
        String raw = (composeDir != null && !composeDir.isBlank())
            ? composeDir
            : resolvedLogsDir() + "/compose";
        return validate(raw, "composeDir");
    }

    public AuditWebhook auditWebhook() {
        // Missing subtrees become a disabled webhook rather than null.
        Audit a = audit == null ? new Audit(null) : audit;
        return a.webhook() == null ? new AuditWebhook(null, null, null) : a.webhook();
    }

    /** Resolved external-catalog overlay config. Disabled when {@code url} is null. */
    public ExternalCatalog externalCatalog() {
        // Overrides the record accessor so callers never see null; a missing subtree means a
        // disabled catalog.
        return externalCatalog == null ? new ExternalCatalog(null, null, null) : externalCatalog;
    }

    private static String validate(String raw, String field) {
        try {
            // normalize() collapses "..", so "/tmp/../etc" becomes "/etc" and is caught. Relative
            // paths are resolved against the working directory.
            Path p = Paths.get(raw).toAbsolutePath().normalize();
            String s = p.toString();
            for (String bad : FORBIDDEN_ROOTS) {
                // Matching on bad + "/" rejects "/etc" and "/etc/x" but not a sibling such as
                // "/etcetera".
                if (s.equals(bad) || s.startsWith(bad + "/")) {
                    String fallback = System.getProperty("user.home") + "/.layers/appstore";
                    log.error(
                        "layers.appstore.{} refuses to point into a system directory ({}). " +
                        "Falling back to {}.",
                        field, s, fallback
                    );
                    // The fallback itself is not rechecked against the fence.
                    return fallback;
                }
            }
            return s;
        } catch (Exception e) {
            log.warn("invalid layers.appstore.{}={}: {}", field, raw, e.getMessage());
            // Any failure to parse the path, e.g. InvalidPathException, also falls back to the
            // home directory.
            return System.getProperty("user.home") + "/.layers/appstore";
        }
    }

    /** Audit subtree. */
    public record Audit(AuditWebhook webhook) {}

    /**
     * Webhook receiver for App Store mutations.
     *
     * @param url     Required to enable; null / blank disables the receiver.
     * @param hmacSecret Optional shared secret for signing the body.
     * @param timeoutMs Per-call timeout. Defaults to 5 000 ms.
     */
    public record AuditWebhook(String url, String hmacSecret, Integer timeoutMs) {
        public static final int DEFAULT_TIMEOUT_MS = 5_000;

        public int resolvedTimeoutMs() {
            // Null, zero or a negative value gives 5000 ms.
            return timeoutMs == null || timeoutMs <= 0 ? DEFAULT_TIMEOUT_MS : timeoutMs;
        }

        public boolean enabled() {
            return url != null && !url.isBlank();
        }
    }

    /**
     * External App Store catalog overlay.
     *
     * @param url            URL of the catalog document. Null / blank disables.
     * @param publicKeyBase64 Base64-encoded public key.
     * @param refreshMs      Re-fetch interval; default 1h when null or not positive.
     */
    public record ExternalCatalog(String url, String publicKeyBase64, Integer refreshMs) {
        public static final int DEFAULT_REFRESH_MS = 3_600_000;

        public int resolvedRefreshMs() {
            // Null or a value that is not positive gives 3_600_000 ms, which is 1 hour. An Integer
            // caps the interval at about 24.8 days.
            return refreshMs == null || refreshMs <= 0 ? DEFAULT_REFRESH_MS : refreshMs;
        }

        public boolean enabled() {
            return url != null && !url.isBlank();
        }
    }
}
