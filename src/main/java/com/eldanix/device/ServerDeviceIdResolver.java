package com.eldanix.device;

import com.eldanix.log.LoggingService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * ServerDeviceIdResolver
 * <p>
 * Server-mode device id resolution (active outside the desktop profile):
 * - Reuse the candidate value when valid (UUID)
 * - Generate a new UUID when missing/invalid
 */
@Service
@Profile("!desktop")
@RequiredArgsConstructor
public class ServerDeviceIdResolver implements DeviceIdResolver {

    private final LoggingService loggingService;

    /**
     * Never returns null. A valid candidate is returned as parsed. Anything else gets a fresh
     * random UUID, so repeating an invalid id yields a different id each time.
     */
    @Override
    public UUID resolve(String deviceIdCandidate) {
        UUID parsed = DeviceIdParsing.tryParse(deviceIdCandidate);
        if (parsed != null) {
            return parsed;
        }

        UUID generated = UUID.randomUUID();
        // A missing or blank candidate gets an id without a log line. Only a non-blank invalid
        // value is logged.
        if (deviceIdCandidate != null && !deviceIdCandidate.isBlank()) {
            loggingService.logInfo("[DeviceIdResolver] Invalid deviceId='" + deviceIdCandidate + "', generated=" + generated);
        }
        return generated;
    }
}
