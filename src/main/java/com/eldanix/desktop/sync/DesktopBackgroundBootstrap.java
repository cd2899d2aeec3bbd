/*
 * On application start in the desktop profile, asks the sync orchestrator to start work only if
 * the user is already authenticated.
 */
package com.eldanix.desktop.sync;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopBackgroundBootstrap implements ApplicationRunner {

    private final DesktopSyncOrchestrator orchestrator;

    /**
     * Defaults to true when the property is absent.
     */
    @Value("${layers.desktop.background-bootstrap.enabled:true}")
    private boolean backgroundBootstrapEnabled;

    @Override
    public void run(ApplicationArguments args) {
        // When disabled, nothing is started here at all.
        if (!backgroundBootstrapEnabled) return;
        orchestrator.onAppStartIfAuthenticated();
    }
}
