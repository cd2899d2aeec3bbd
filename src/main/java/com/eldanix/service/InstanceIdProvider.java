package com.eldanix.service;

import com.eldanix.log.LoggingService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Provides an identifier for this running instance.
 *
 * Resolution order:
 *  1. sync.instance-id property
 *  2. HOSTNAME env var  →  used as-is (trimmed)
 *  3. COMPUTERNAME env var (Windows fallback)
 *  4. Runtime random UUID — logged so it is visible in operational logs
 */
@Service
@Profile("!desktop")
public class InstanceIdProvider {

    private final String instanceId;

    public InstanceIdProvider(
            @Value("${sync.instance-id:}") String configured,
            LoggingService loggingService) {

        // 1. explicit config takes priority
        String id = configured == null ? "" : configured.trim();
        // The empty default of the property and a whitespace-only value both fall through to the
        // environment.
        if (!id.isEmpty()) {
            this.instanceId = id;
            return;
        }

        // 2. host name from the environment
        String env = System.getenv("HOSTNAME");
        // A blank HOSTNAME counts as unset, so COMPUTERNAME still gets a chance.
        if (env == null || env.isBlank()) {
            env = System.getenv("COMPUTERNAME"); // Windows
        }
        if (env != null && !env.isBlank()) {
            this.instanceId = env.trim();
            return;
        }

        // 3. runtime fallback — not stable across restarts
        this.instanceId = "rnd-" + UUID.randomUUID();
        // Only this branch logs, because this id changes on every start and is otherwise hard to
        // correlate.
        loggingService.logInfo("[InstanceIdProvider] sync.instance-id not set, HOSTNAME not set; using " + this.instanceId);
    }

    /** Returns the identifier for this instance. */
    public String get() {
        return instanceId;
    }
}
