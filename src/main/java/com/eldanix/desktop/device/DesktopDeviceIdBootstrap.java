/*
 * Loads or creates the desktop machine device ID once the Spring context has started, which caches
 * it and pushes it to the rate limiter.
 */
package com.eldanix.desktop.device;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopDeviceIdBootstrap implements ApplicationRunner {

    private final DesktopDeviceIdService desktopDeviceIdService;

    @Override
    public void run(ApplicationArguments args) {
        desktopDeviceIdService.getDeviceId();
    }
}
