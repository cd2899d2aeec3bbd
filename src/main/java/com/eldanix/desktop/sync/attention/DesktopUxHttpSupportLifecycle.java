/*
 * Closes the cached HTTP clients of DesktopUxHttpSupport when the Spring context shuts down under
 * the desktop profile.
 */
package com.eldanix.desktop.sync.attention;

import jakarta.annotation.PreDestroy;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("desktop")
public class DesktopUxHttpSupportLifecycle {
    
    @PreDestroy
    public void onShutdown() {
        DesktopUxHttpSupport.shutdown();
    }
}
