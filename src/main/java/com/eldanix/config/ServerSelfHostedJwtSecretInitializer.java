/*
 * Supplies the app.jwtSecret and admin.jwtSecret properties before the Spring context refreshes,
 * only when the server profile is active and server.saas is not true. A secret is replaced if it
 * is absent, blank, the placeholder, or not Base64 that decodes to at least 64 bytes.
 * loadOrCreateSecret then reads that secret's own file, or writes a fresh random value there when
 * the file is missing or weak. The replacements go into one map property source placed first, so
 * they override every other source. File paths come from resolveSecretFile, which needs
 * file.storage.location unless the override property is set.
 */
package com.eldanix.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class ServerSelfHostedJwtSecretInitializer
        implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    static final String PROPERTY_SOURCE_NAME = "serverSelfHostedJwtSecret";
    static final String DEFAULT_PLACEHOLDER = "change-me-base64-secret";
    static final String DEFAULT_SECRET_FILE_NAME = "app-jwt-secret.b64";
    static final String DEFAULT_ADMIN_SECRET_FILE_NAME = "admin-jwt-secret.b64";
    static final String SECRET_FILE_OVERRIDE_PROPERTY = "layers.selfhosted.jwt-secret-file";
    /**
     * 64 bytes is 512 bits, the key size for HS512; generated secrets are exactly this long, which
     * encodes to 88 Base64 characters ending in two padding signs.
     */
    static final int MIN_HS512_SECRET_BYTES = 64;

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment env = applicationContext.getEnvironment();
        // Only explicitly active profiles count; a context that runs on default profiles alone is
        // left untouched.
        if (!Arrays.asList(env.getActiveProfiles()).contains("server")) {
            return;
        }

        // A missing server.saas property reads as false, so bootstrapping proceeds.
        if (Boolean.TRUE.equals(env.getProperty("server.saas", Boolean.class, false))) {
            return;
        }

        String configuredAppSecret = env.getProperty("app.jwtSecret");
        String configuredAdminSecret = env.getProperty("admin.jwtSecret");

        // Each secret is judged on its own, so a strong configured app secret is kept while only a
        // weak admin secret is filled in.
        boolean appNeedsBootstrap = needsBootstrap(configuredAppSecret);
        boolean adminNeedsBootstrap = needsBootstrap(configuredAdminSecret);

        if (!appNeedsBootstrap && !adminNeedsBootstrap) {
            return;
        }

        try {
            // Both paths are resolved even when only one secret needs them; a missing storage
            // location throws IllegalStateException directly here rather than through the
            // IOException wrapper below. When the override property is set, both calls return that
            // same file, so app and admin end up sharing one secret.
            Path appSecretFile = resolveSecretFile(env, DEFAULT_SECRET_FILE_NAME);
            Path adminSecretFile = resolveSecretFile(env, DEFAULT_ADMIN_SECRET_FILE_NAME);

            Map<String, Object> override = new LinkedHashMap<>();

            if (appNeedsBootstrap) {
                String appSecret = loadOrCreateSecret(appSecretFile);
                override.put("app.jwtSecret", appSecret);
                System.err.println("[ServerSelfHostedJwtSecretInitializer] Using persisted self-hosted app JWT secret at "
                        + appSecretFile.toAbsolutePath());
            }

            if (adminNeedsBootstrap) {
                String adminSecret = loadOrCreateSecret(adminSecretFile);
                override.put("admin.jwtSecret", adminSecret);
                System.err.println("[ServerSelfHostedJwtSecretInitializer] Using persisted self-hosted admin JWT secret at "
                        + adminSecretFile.toAbsolutePath());
            }

            // The map holds only the keys that needed bootstrapping, so any other configured
            // secret still comes from its original source.
            env.getPropertySources().addFirst(new MapPropertySource(PROPERTY_SOURCE_NAME, override));
        } catch (IOException e) {
            // Turning the IOException into an unchecked one lets it escape initialize and stop
            // context startup.
            throw new IllegalStateException("Failed to provision self-hosted JWT secret", e);
        }
    }

    /**
     * Null and blank are caught before isStrongBase64Secret runs; for example a valid 44-character
     * Base64 value decodes to 32 bytes, fails the length rule, and is replaced.
     */
    static boolean needsBootstrap(String configuredSecret) {
        return configuredSecret == null
                || configuredSecret.isBlank()
                || DEFAULT_PLACEHOLDER.equals(configuredSecret.trim())
                || !isStrongBase64Secret(configuredSecret);
    }

    static boolean isValidBase64(String secret) {
        if (secret == null || secret.isBlank()) {
            return false;
        }
        try {
            // Only outer whitespace is trimmed; the basic decoder still rejects line breaks or
            // spaces inside the value.
            Base64.getDecoder().decode(secret.trim());
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    static boolean isStrongBase64Secret(String secret) {
        if (!isValidBase64(secret)) {
            return false;
        }
        byte[] decoded = Base64.getDecoder().decode(secret.trim());
        return decoded.length >= MIN_HS512_SECRET_BYTES;
    }

    /**
     * The single-argument form always targets the app secret's default file name.
     */
    static Path resolveSecretFile(ConfigurableEnvironment env) {
        return resolveSecretFile(env, DEFAULT_SECRET_FILE_NAME);
    }

    static Path resolveSecretFile(ConfigurableEnvironment env, String defaultFileName) {
        String override = env.getProperty(SECRET_FILE_OVERRIDE_PROPERTY);
        if (override != null && !override.isBlank()) {
            // The override wins regardless of defaultFileName, so its path is used verbatim for
            // every secret.
            return Paths.get(override.trim());
        }

        String storageLocation = env.getProperty("file.storage.location");
        if (storageLocation == null || storageLocation.isBlank()) {
            throw new IllegalStateException(
                    "Missing file.storage.location for self-hosted JWT bootstrap");
        }

        // For example, a storage location of /data gives /data/.secrets/app-jwt-secret.b64 or
        // /data/.secrets/admin-jwt-secret.b64.
        return Paths.get(storageLocation).resolve(".secrets").resolve(defaultFileName);
    }

    static String loadOrCreateSecret(Path secretFile) throws IOException {
        if (Files.exists(secretFile)) {
            // Trimming tolerates the line separator this method appends when it writes the file.
            String existing = Files.readString(secretFile, StandardCharsets.UTF_8).trim();
            if (isStrongBase64Secret(existing)) {
                return existing;
            }
        }

        // toAbsolutePath guarantees a parent directory even when the path is a bare file name.
        Files.createDirectories(secretFile.toAbsolutePath().getParent());

        byte[] bytes = new byte[MIN_HS512_SECRET_BYTES];
        SECURE_RANDOM.nextBytes(bytes);
        String generated = Base64.getEncoder().encodeToString(bytes);

        // With no open options the file is created or truncated, so weak existing content is
        // overwritten.
        Files.writeString(
                secretFile,
                generated + System.lineSeparator(),
                StandardCharsets.UTF_8);

        // Permissions are only set on files written here; an existing strong file keeps whatever
        // permissions it already has.
        tightenPermissionsIfPossible(secretFile);
        return generated;
    }

    private static void tightenPermissionsIfPossible(Path secretFile) {
        try {
            Files.setPosixFilePermissions(secretFile, EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException | IOException ignored) {
            // Windows and some restricted filesystems do not support POSIX permissions.
        }
    }

}
