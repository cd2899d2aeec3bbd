package com.eldanix.config;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Provides a fallback MeterRegistry for desktop mode when no other
 * MeterRegistry bean is defined, so beans injecting MeterRegistry can
 * still be created on desktop.
 */
@Configuration
@Profile("desktop")
public class DesktopFallbackMetricsConfig {

    /**
     * Registered only when no other MeterRegistry bean is defined. SimpleMeterRegistry keeps
     * meters in memory only.
     */
    @Bean
    @ConditionalOnMissingBean(MeterRegistry.class)
    public MeterRegistry meterRegistry() {
        return new SimpleMeterRegistry();
    }
}
