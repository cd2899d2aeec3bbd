package com.eldanix.config;

import java.util.Arrays;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Tells which run mode is active: the {@code desktop} or the {@code server} profile.
 */
@Component
public class ProfileChecker {

    private final Environment environment;

    public ProfileChecker(Environment environment) {
        this.environment = environment;
    }

    public boolean isDesktop() {
        return Arrays.asList(environment.getActiveProfiles()).contains("desktop");
    }

    public boolean isServer() {
        return Arrays.asList(environment.getActiveProfiles()).contains("server");
    }
}
