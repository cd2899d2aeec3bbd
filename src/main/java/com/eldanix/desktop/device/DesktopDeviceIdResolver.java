package com.eldanix.desktop.device;

import com.eldanix.device.DeviceIdParsing;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Desktop: always use the persisted machine-scoped deviceId.
 * Any provided deviceId (headers/params) is treated as untrusted input and ignored,
 * except for best-effort logging when it differs.
 */
@Service
@Primary
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopDeviceIdResolver implements DeviceIdResolver {

    private final DesktopDeviceIdService desktopDeviceIdService;
    private final LoggingService loggingService;

    @Override
    public UUID resolve(String deviceIdCandidate) {
        UUID machineId = desktopDeviceIdService.getDeviceId();

        // A missing or unparseable candidate falls straight back to the machine id.
        UUID parsed = DeviceIdParsing.tryParse(deviceIdCandidate);
        if (parsed == null) {
            return machineId;
        }
        // Only a well-formed id that differs is logged; either way the machine id is returned.
        if (!parsed.equals(machineId)) {
            loggingService.logInfo("[DesktopDeviceIdResolver] Ignoring incoming deviceId=" + parsed + " and using machine deviceId=" + machineId);
        }
        return machineId;
    }
}
