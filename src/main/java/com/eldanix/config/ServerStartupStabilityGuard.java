/*
 * Runs once at startup under the server profile, eagerly even when lazy initialization is on, and
 * checks configuration in a fixed order. It forces the shared ExternalConfig mode to server,
 * refuses Hibernate ddl-auto values that change the schema, then reports debug flags. The ddl-auto
 * check, and the flag check when configured to fail, throw IllegalStateException from the
 * @PostConstruct method, which aborts context startup.
 */
package com.eldanix.config;

import jakarta.annotation.PostConstruct;

import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("server")
@Lazy(false)
@RequiredArgsConstructor
public class ServerStartupStabilityGuard {

    private static final Logger log = LoggerFactory.getLogger(ServerStartupStabilityGuard.class);
    /**
     * Matched after trimming and lower-casing, so " Update " is rejected while validate, none and
     * an unset value pass.
     */
    private static final Set<String> UNSAFE_DDL_VALUES = Set.of("update", "create", "create-drop");

    private final ExternalConfig externalConfig;

    @Value("${spring.jpa.hibernate.ddl-auto:}")
    private String ddlAuto;

    @Value("${stability.server.jpa-ddl.guard.enabled:true}")
    private boolean ddlGuardEnabled;

    @Value("${stability.server.mode.force-server:true}")
    private boolean forceServerMode;

    /**
     * Defaults to false, so enabled debug flags only log a warning unless this is switched on.
     */
    @Value("${stability.server.unsafe-flags.fail:false}")
    private boolean failOnUnsafeFlags;

    @Value("${attention.test-utils.enabled:false}")
    private boolean attentionTestUtilsEnabled;

    @Value("${layers.pulse.trace.enabled:false}")
    private boolean pulseTraceEnabled;

    @PostConstruct
    public void validateAndAlign() {
        alignRuntimeMode();
        enforceSafeDdlAuto();
        checkUnsafeFlags();
    }

    private void alignRuntimeMode() {
        if (!forceServerMode) {
            return;
        }
        // Mutates the shared ExternalConfig bean in place; a comparison ignoring case means
        // "SERVER" is left as it is and logs nothing.
        String mode = externalConfig.getMode();
        if (!"server".equalsIgnoreCase(mode)) {
            externalConfig.setMode("server");
            log.warn("[STABILITY-GUARD] forced external mode to 'server' (was '{}')", mode);
        }
    }

    private void enforceSafeDdlAuto() {
        if (!ddlGuardEnabled) {
            return;
        }
        // An unset property arrives as the empty default and is allowed.
        String normalized = ddlAuto == null ? "" : ddlAuto.trim().toLowerCase(Locale.ROOT);
        if (UNSAFE_DDL_VALUES.contains(normalized)) {
            throw new IllegalStateException(
                    "Unsafe server setting detected: spring.jpa.hibernate.ddl-auto=" + ddlAuto +
                            ". Use validate/none for stable clustered operation.");
        }
    }

    private void checkUnsafeFlags() {
        // With both debug flags off nothing is logged, whatever failOnUnsafeFlags says.
        if (!attentionTestUtilsEnabled && !pulseTraceEnabled) {
            return;
        }
        String message = "[STABILITY-GUARD] non-production debug flags enabled: " +
                "attention.test-utils.enabled=" + attentionTestUtilsEnabled + ", " +
                "layers.pulse.trace.enabled=" + pulseTraceEnabled;

        if (failOnUnsafeFlags) {
            throw new IllegalStateException(message);
        }
        log.warn(message);
    }
}
