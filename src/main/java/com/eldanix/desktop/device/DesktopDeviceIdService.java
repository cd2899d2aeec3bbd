/*
 * Supplies one machine device ID per process. The ID is loaded from, or created by, the file store
 * on first use and then cached. Every call also makes sure the shared RateLimiter holds that same
 * ID. If the store fails, a random ID is used for the rest of the process and is not saved.
 */
package com.eldanix.desktop.device;

import com.eldanix.config.RateLimiter;
import com.eldanix.log.LoggingService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Desktop-only: resolves deviceId from {@code ~/.layers/device_id}.
 */
@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopDeviceIdService {

    private final LoggingService loggingService;
    private final DesktopMachineDeviceIdStore store = new DesktopMachineDeviceIdStore();

    /**
     * Volatile so the unlocked fast-path read sees an ID published by another thread.
     */
    private volatile UUID cached;

    public UUID getDeviceId() {
        UUID x = cached;
        if (x != null) {
            ensureRateLimiter(x);
            return x;
        }

        synchronized (this) {
            // Re-checked under the lock so that concurrent first calls load only once.
            x = cached;
            if (x == null) {
                x = load();
                cached = x;
                loggingService.logInfo("[DesktopDeviceIdService] machine deviceId=" + x + " file=" + store.primaryFile().toAbsolutePath());
            }
        }

        ensureRateLimiter(x);
        return x;
    }

    public String getDeviceIdString() {
        return getDeviceId().toString();
    }

    private UUID load() {
        try {
            return store.loadOrCreate();
        } catch (Exception e) {
            // Not persisted, so the next process start tries the store again.
            UUID gen = UUID.randomUUID();
            loggingService.logInfo("[DesktopDeviceIdService] Failed to load/create machine deviceId; using ephemeral " + gen + " error=" + e.getMessage());
            return gen;
        }
    }

    private static void ensureRateLimiter(UUID deviceId) {
        UUID current = RateLimiter.getDeviceId();
        if (current == null || !current.equals(deviceId)) {
            RateLimiter.setDeviceId(deviceId);
        }
    }
}
