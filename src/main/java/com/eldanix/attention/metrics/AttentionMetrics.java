/*
 * Wraps a Micrometer registry with the timers, counters and distribution summaries for attention
 * snapshot, visit, status and card-generation work. The fixed meters are registered once in the
 * constructor. Callers pass their work as a Supplier to the record methods, which time it and
 * return its result unchanged; sizes and baseline outcomes are reported through separate calls.
 * Meters tagged by action or bucket are created on first use of a tag and cached in concurrent
 * maps keyed by the normalised tag, so repeated calls with equivalent labels reuse one meter. All
 * tag text goes through safeTag before it reaches the registry.
 */
package com.eldanix.attention.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public final class AttentionMetrics {

    /**
     * Tag keys shared by the lazily built meters: "action" for status actions and "bucket" for
     * card generation.
     */
    private static final String TAG_ACTION = "action";
    private static final String TAG_BUCKET = "bucket";

    /**
     * Kept after construction because the tagged meters are registered later, on demand.
     */
    private final MeterRegistry registry;

    private final Timer snapshotTimer;
    private final Timer visitTimer;
    private final Timer statusTimer;

    private final Counter snapshotCalls;
    private final Counter visitCalls;

    private final io.micrometer.core.instrument.DistributionSummary snapshotFacts;
    private final io.micrometer.core.instrument.DistributionSummary snapshotCards;

    private final io.micrometer.core.instrument.DistributionSummary snapshotInboxAction;
    private final io.micrometer.core.instrument.DistributionSummary snapshotInboxInfo;
    private final io.micrometer.core.instrument.DistributionSummary snapshotDroppedNoEvidence;

    private final Counter visitBaselineUpdated;
    private final Counter visitBaselineInserted;
    private final Counter visitBaselineInsertConflict;

    /**
     * computeIfAbsent on a ConcurrentHashMap builds at most one meter per normalised tag, even
     * when first calls race; later calls only read the map.
     */
    private final Map<String, Timer> cardGenTimers = new ConcurrentHashMap<>();
    private final Map<String, Counter> cardGeneratedCounters = new ConcurrentHashMap<>();

    private final Map<String, Counter> statusActionCounters = new ConcurrentHashMap<>();

    public AttentionMetrics(final MeterRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");

        // publishPercentileHistogram makes the timer export histogram buckets, so latency
        // percentiles can be computed by the metrics backend across instances.
        this.snapshotTimer = Timer.builder("attention.snapshot")
                .description("Attention snapshot latency")
                .publishPercentileHistogram()
                .register(registry);

        this.visitTimer = Timer.builder("attention.visit")
                .description("Attention visit latency")
                .publishPercentileHistogram()
                .register(registry);

        this.statusTimer = Timer.builder("attention.status")
                .description("Attention status change latency")
                .publishPercentileHistogram()
                .register(registry);

        this.snapshotCalls = Counter.builder("attention.snapshot.calls")
                .description("Attention snapshot call count")
                .register(registry);

        this.visitCalls = Counter.builder("attention.visit.calls")
                .description("Attention visit call count")
                .register(registry);

        this.snapshotFacts = io.micrometer.core.instrument.DistributionSummary.builder("attention.snapshot.facts")
                .description("Facts returned/loaded during snapshot")
                .baseUnit("facts")
                .register(registry);

        this.snapshotCards = io.micrometer.core.instrument.DistributionSummary.builder("attention.snapshot.cards")
                .description("Cards produced during snapshot")
                .baseUnit("cards")
                .register(registry);

        this.snapshotInboxAction = io.micrometer.core.instrument.DistributionSummary.builder("attention.snapshot.inbox_action")
                .description("Inbox action cards count")
                .baseUnit("cards")
                .register(registry);

        this.snapshotInboxInfo = io.micrometer.core.instrument.DistributionSummary.builder("attention.snapshot.inbox_info")
                .description("Inbox info cards count")
                .baseUnit("cards")
                .register(registry);

        this.snapshotDroppedNoEvidence = io.micrometer.core.instrument.DistributionSummary.builder("attention.snapshot.dropped_no_evidence")
                .description("Facts dropped because evidence is missing")
                .baseUnit("facts")
                .register(registry);

        this.visitBaselineUpdated = Counter.builder("attention.visit.baseline.updated")
                .description("Baseline updated on visit")
                .register(registry);

        this.visitBaselineInserted = Counter.builder("attention.visit.baseline.inserted")
                .description("Baseline inserted on first visit")
                .register(registry);

        this.visitBaselineInsertConflict = Counter.builder("attention.visit.baseline.insert_conflict")
                .description("Baseline insert conflicts (concurrent insert)")
                .register(registry);
    }

    /**
     * The call counter is incremented before the supplier runs, so it also counts calls whose
     * supplier throws.
     */
    public <T> T recordSnapshot(final Supplier<T> call) {
        this.snapshotCalls.increment();
        return this.snapshotTimer.record(call);
    }

    public <T> T recordVisit(final Supplier<T> call) {
        this.visitCalls.increment();
        return this.visitTimer.record(call);
    }

    /**
     * Unlike snapshot and visit, no separate call counter is incremented here; only the timer
     * records the call.
     */
    public <T> T recordStatus(final Supplier<T> call) {
        return this.statusTimer.record(call);
    }

    /**
     * Negative sizes are clamped to zero before recording, e.g. facts = -3 records 0, while cards
     * = 7 records 7.
     */
    public void recordSnapshotSizes(final int facts, final int cards) {
        this.snapshotFacts.record(Math.max(0, facts));
        this.snapshotCards.record(Math.max(0, cards));
    }

    public void recordSnapshotSizes(final int facts,
                                    final int cards,
                                    final int inboxActionSize,
                                    final int inboxInfoSize,
                                    final int droppedNoEvidence) {
        // Delegating to the two-argument overload means both overloads feed the same facts and
        // cards summaries.
        recordSnapshotSizes(facts, cards);
        this.snapshotInboxAction.record(Math.max(0, inboxActionSize));
        this.snapshotInboxInfo.record(Math.max(0, inboxInfoSize));
        this.snapshotDroppedNoEvidence.record(Math.max(0, droppedNoEvidence));
    }

    public void visitBaselineUpdated() {
        this.visitBaselineUpdated.increment();
    }

    public void visitBaselineInserted() {
        this.visitBaselineInserted.increment();
    }

    /**
     * Counted separately from inserted and updated, so the three visit baseline counters record
     * distinct outcomes.
     */
    public void visitBaselineInsertConflict() {
        this.visitBaselineInsertConflict.increment();
    }

    /**
     * The action is normalised first, e.g. "  Snooze All " becomes tag action=snooze_all on
     * counter attention.status.action; a null action is counted under "unknown".
     */
    public void statusAction(final String action) {
        final String tag = safeTag(action);
        this.statusActionCounters.computeIfAbsent(tag,
                a -> this.registry.counter("attention.status.action", TAG_ACTION, a)).increment();
    }

    // -------------------------
    // Card generation
    // -------------------------

    public <T> T recordCardGen(final String bucket, final Supplier<T> call) {
        // The timer comes from the per-bucket cache, so every bucket label gets its own
        // attention.cards.generation timer.
        return cardGenTimer(bucket).record(call);
    }

    /**
     * Uses the same safeTag normalisation as the timers, so a bucket's counter and timer carry
     * identical tag values.
     */
    public void cardGenerated(final String bucket) {
        final String tag = safeTag(bucket);
        this.cardGeneratedCounters.computeIfAbsent(tag,
                b -> this.registry.counter("attention.cards.generated", TAG_BUCKET, b)).increment();
    }

    /**
     * The timer is built and registered inside the computeIfAbsent mapping function, so it happens
     * once per normalised bucket.
     */
    private Timer cardGenTimer(final String bucket) {
        final String tag = safeTag(bucket);
        return this.cardGenTimers.computeIfAbsent(tag,
                b -> Timer.builder("attention.cards.generation")
                        .description("Card generation latency")
                        .tag(TAG_BUCKET, b)
                        .publishPercentileHistogram()
                        .register(this.registry));
    }

    /**
     * Trace: null, "" or "   " give "unknown"; " Inbox Action " is trimmed, lowercased with the
     * default locale and turns into "inbox_action". Cutting to 40 characters happens before spaces
     * are replaced, so results never exceed 40 characters, and labels that match in their first 40
     * characters share one meter.
     */
    private static String safeTag(final String v) {
        if (v == null) return "unknown";
        final String t = v.trim();
        if (t.isEmpty()) return "unknown";
        String s = t.toLowerCase();
        if (s.length() > 40) s = s.substring(0, 40);
        return s.replace(' ', '_');
    }
}
