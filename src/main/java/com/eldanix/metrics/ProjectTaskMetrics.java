/*
 * Registers three counters that split short-link task lookups into hit, miss and ambiguous
 * outcomes; callers increment the public fields, and registry.counter returns the existing meter
 * if the name is already registered.
 */
package com.eldanix.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.stereotype.Component;

@Component
public class ProjectTaskMetrics {

    public final Counter shortLinkResolveHit;
    public final Counter shortLinkResolveMiss;
    public final Counter shortLinkResolveAmbiguous;

    public ProjectTaskMetrics(MeterRegistry registry) {
        this.shortLinkResolveHit = registry.counter("projects.task.short_link.resolve.hit");
        this.shortLinkResolveMiss = registry.counter("projects.task.short_link.resolve.miss");
        this.shortLinkResolveAmbiguous = registry.counter("projects.task.short_link.resolve.ambiguous");
    }
}
