/*
 * Registers the sync timers and counters with a Micrometer registry once, at construction, and
 * exposes them as public final fields, so callers record timings and increments on the meters
 * directly.
 */
package com.eldanix.sync;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import org.springframework.stereotype.Component;

@Component
public class SyncMetrics {

	public final Timer fullTimer;
	public final Timer pushTimer;
	public final Timer changesTimer;

	public final Counter rebootstrapCounter;
	public final Counter deltaPagesCounter;
	public final Counter snapshotPagesCounter;
	public final Counter failuresCounter;
	public final Counter cursorRequestsCounter;

	/**
	 * Micrometer returns the existing meter for a name that is already registered, so a second
	 * instance shares these meters.
	 */
	public SyncMetrics(final MeterRegistry registry) {
		this.fullTimer = registry.timer("sync.full.ms");
		this.pushTimer = registry.timer("sync.push.ms");
		this.changesTimer = registry.timer("sync.changes.ms");
		this.rebootstrapCounter = registry.counter("sync.rebootstrap.count");
		this.deltaPagesCounter = registry.counter("sync.delta.pages");
		this.snapshotPagesCounter = registry.counter("sync.snapshot.pages");
		this.failuresCounter = registry.counter("sync.failures.count");
		this.cursorRequestsCounter = registry.counter("sync.cursor.requests");
	}

	/**
	 * The only wrapper method; the other meters are used through their fields.
	 */
	public void incrementCursorRequests() {
		cursorRequestsCounter.increment();
	}
}
