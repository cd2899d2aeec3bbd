/*
 * Sets the desktop flag on UserAvatarUrl through its class-level setter once this bean is
 * initialised under the desktop profile. @Lazy(false) makes the bean, and so its @PostConstruct,
 * run at startup instead of on first use.
 */
package com.eldanix.desktop.auth;

import com.eldanix.log.LoggingService;
import com.eldanix.util.UserAvatarUrl;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Маркирует desktop-рантайм для {@link UserAvatarUrl}: сохранённые маршруты аватаров считаются отдаваемыми.
 */
@Profile("desktop")
@Component
@Lazy(false)
@RequiredArgsConstructor
public class DesktopAvatarRuntimeMarker {

    private final LoggingService loggingService;

    @PostConstruct
    void markRuntime() {
        UserAvatarUrl.setDesktopRuntime(true);
        loggingService.logInfo("Desktop avatar runtime marked: stored avatar routes are servable");
    }
}
