/*
 * Publishes desktop download activity to a Micrometer registry. The constructor registers fixed
 * timers, counters and gauges once. The gauges read atomic fields that other code overwrites with
 * snapshots through the set methods, so each scrape shows the latest values pushed. The event
 * methods increment counters, some tagged with a normalized reason, and recordJobDuration and
 * recordHttp feed the two timers.
 */
package com.eldanix.desktop.sync;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("desktop")
public class DesktopDownloadMetrics {

    /**
     * Kept so that reason-tagged counters can be created on demand after construction.
     */
    private final MeterRegistry registry;

    /**
     * Public so callers can record on these meters directly without a wrapper method.
     */
    public final Timer jobTimer;
    public final Timer httpTimer;

    public final Counter enqueued;
    public final Counter started;
    public final Counter completed;
    public final Counter denied;

    /**
     * Backing values for the gauges. Keeping them in fields holds them strongly reachable, which
     * matters because Micrometer gauges only weakly reference the object they read.
     */
    private final AtomicInteger queued = new AtomicInteger(0);
    private final AtomicInteger downloading = new AtomicInteger(0);
    private final AtomicInteger paused = new AtomicInteger(0);
    private final AtomicInteger error = new AtomicInteger(0);
    private final AtomicInteger complete = new AtomicInteger(0);
    private final AtomicInteger canceled = new AtomicInteger(0);
    private final AtomicInteger approvalsPending = new AtomicInteger(0);

    private final AtomicInteger inFlight = new AtomicInteger(0);
    private final AtomicInteger maxConcurrent = new AtomicInteger(0);
    /**
     * AtomicLong is used for rates and byte sizes, which can exceed the int range.
     */
    private final AtomicLong ewmaBps = new AtomicLong(0);

    private final AtomicLong diskUsableBytes = new AtomicLong(0);
    private final AtomicLong diskReserveBytes = new AtomicLong(0);
    private final AtomicLong diskReservedByDownloadsBytes = new AtomicLong(0);

    public DesktopDownloadMetrics(MeterRegistry registry) {
        this.registry = registry;

        this.jobTimer = registry.timer("desktop.downloads.job.ms");
        this.httpTimer = registry.timer("desktop.downloads.http.ms");

        this.enqueued = registry.counter("desktop.downloads.enqueued.count");
        this.started = registry.counter("desktop.downloads.started.count");
        this.completed = registry.counter("desktop.downloads.completed.count");
        this.denied = registry.counter("desktop.downloads.denied.count");

        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.queue.queued", queued, AtomicInteger::get).register(registry);
        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.queue.downloading", downloading, AtomicInteger::get).register(registry);
        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.queue.paused", paused, AtomicInteger::get).register(registry);
        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.queue.error", error, AtomicInteger::get).register(registry);
        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.queue.complete", complete, AtomicInteger::get).register(registry);
        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.queue.canceled", canceled, AtomicInteger::get).register(registry);
        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.queue.approvals_pending", approvalsPending, AtomicInteger::get).register(registry);

        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.in_flight", inFlight, AtomicInteger::get).register(registry);
        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.max_concurrent", maxConcurrent, AtomicInteger::get).register(registry);
        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.ewma_bps", ewmaBps, AtomicLong::get).register(registry);

        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.disk.usable_bytes", diskUsableBytes, AtomicLong::get).register(registry);
        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.disk.reserve_bytes", diskReserveBytes, AtomicLong::get).register(registry);
        io.micrometer.core.instrument.Gauge.builder("desktop.downloads.disk.reserved_bytes", diskReservedByDownloadsBytes, AtomicLong::get).register(registry);
    }

    /**
     * Overwrites all seven queue gauges together. Negative inputs are clamped to zero, so -2
     * queued shows as 0.
     */
    public void setQueueCounts(int queued, int downloading, int paused, int error, int complete, int canceled, int approvalsPending) {
        this.queued.set(Math.max(0, queued));
        this.downloading.set(Math.max(0, downloading));
        this.paused.set(Math.max(0, paused));
        this.error.set(Math.max(0, error));
        this.complete.set(Math.max(0, complete));
        this.canceled.set(Math.max(0, canceled));
        this.approvalsPending.set(Math.max(0, approvalsPending));
    }

    /**
     * Negative values show as 0.
     */
    public void setInFlight(int value) {
        inFlight.set(Math.max(0, value));
    }

    public void setMaxConcurrent(int value) {
        maxConcurrent.set(Math.max(0, value));
    }

    public void setEwmaBps(long value) {
        ewmaBps.set(Math.max(0, value));
    }

    /**
     * Null means unknown and shows as 0, and negative values also become 0.
     */
    public void setDisk(Long usableBytesOrNull, Long reserveBytesOrNull, Long reservedByDownloadsBytesOrNull) {
        diskUsableBytes.set(Math.max(0, usableBytesOrNull == null ? 0L : usableBytesOrNull));
        diskReserveBytes.set(Math.max(0, reserveBytesOrNull == null ? 0L : reserveBytesOrNull));
        diskReservedByDownloadsBytes.set(Math.max(0, reservedByDownloadsBytesOrNull == null ? 0L : reservedByDownloadsBytesOrNull));
    }

    /**
     * Looks up or creates one counter per distinct normalized reason tag, so each reason text
     * becomes its own series.
     */
    public void paused(String reason) {
        registry.counter("desktop.downloads.paused.count", "reason", safeReason(reason)).increment();
    }

    public void canceled(String reason) {
        registry.counter("desktop.downloads.canceled.count", "reason", safeReason(reason)).increment();
    }

    public void failed(String reason) {
        registry.counter("desktop.downloads.failed.count", "reason", safeReason(reason)).increment();
    }

    public void diskGuardBlocked() {
        registry.counter("desktop.downloads.disk_guard.blocked.count").increment();
    }

    public void approvalRequired() {
        registry.counter("desktop.downloads.approval.required.count").increment();
    }

    public void resumeReset(String reason) {
        registry.counter("desktop.downloads.resume.reset.count", "reason", safeReason(reason)).increment();
    }

    /**
     * Ignores null and swallows recording errors, so metrics never break the caller.
     */
    public void recordJobDuration(Duration duration) {
        if (duration == null) return;
        try {
            jobTimer.record(duration);
        } catch (Exception ignore) {}
    }

    /**
     * Times the call and returns its result. Any exception from the call propagates to the caller.
     */
    public <T> T recordHttp(Callable<T> call) throws Exception {
        return httpTimer.recordCallable(call);
    }

    /**
     * Null or blank becomes unknown. Otherwise the text is trimmed, lowercased with the default
     * locale, cut to 40 characters, and has spaces turned into underscores, e.g. " Disk Full "
     * becomes disk_full. Capping length and case limits how many distinct tag values can arise.
     */
    private String safeReason(String reason) {
        if (reason == null || reason.isBlank()) return "unknown";
        String s = reason.trim().toLowerCase();
        if (s.length() > 40) s = s.substring(0, 40);
        return s.replace(' ', '_');
    }
}
