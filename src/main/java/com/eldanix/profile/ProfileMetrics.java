/*
 * Registers sixteen Micrometer counters and one timer against the injected registry once, at
 * construction, and keeps them in final fields shared by every call. Each public method bumps one
 * counter, with two exceptions. identityUpdated can also raise the username counter.
 * mediaFinalized also feeds the processing timer. No method reads or resets values; the registry
 * owns aggregation and export.
 */
package com.eldanix.profile;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;

import org.springframework.stereotype.Component;

/**
 * Метрики профилей: счётчики правок идентичности, медиа, QR и федерации,
 * а также таймер обработки медиа.
 */
@Component
public class ProfileMetrics {

    /**
     * usernameChanged counts a subset of identityUpdated: it is only raised inside the same call,
     * so it can never exceed identity edits recorded here.
     */
    private final Counter identityUpdated;
    private final Counter usernameChanged;
    private final Counter versionConflict;
    private final Counter setupCompleted;

    /**
     * Media counters track draft lifecycle events; mediaDraftExpired is the only one incremented
     * by a batch amount rather than by one.
     */
    private final Counter mediaDraftCreated;
    private final Counter mediaFinalized;
    private final Counter mediaProcessingFailed;
    private final Counter mediaDeleted;
    private final Counter mediaReordered;
    private final Counter mediaPrimaryChanged;
    private final Counter mediaDraftExpired;

    private final Counter qrIssued;
    private final Counter qrResolved;
    private final Counter qrRejected;

    private final Counter federationProjectionServed;
    private final Counter federationFetchFailed;

    /**
     * Only mediaFinalized records into this timer, so failed processing contributes no duration
     * sample.
     */
    private final Timer mediaProcessingTimer;

    /**
     * All meters are built eagerly, so every series exists in the registry from startup even
     * before its first event.
     */
    public ProfileMetrics(MeterRegistry registry) {
        this.identityUpdated = counter(registry, "profile.identity.updated.total",
                "Правок идентичности");
        this.usernameChanged = counter(registry, "profile.username.changed.total",
                "Переименований");
        this.versionConflict = counter(registry, "profile.version.conflict.total",
                "Отказов по конфликту версии");
        this.setupCompleted = counter(registry, "profile.setup.completed.total",
                "Законченных первичных настроек");

        this.mediaDraftCreated = counter(registry, "profile.media.draft.created.total",
                "Созданных черновиков медиа");
        this.mediaFinalized = counter(registry, "profile.media.finalized.total",
                "Медиа, доведённых до готовности");
        this.mediaProcessingFailed = counter(registry, "profile.media.processing.failed.total",
                "Провалов обработки медиа");
        this.mediaDeleted = counter(registry, "profile.media.deleted.total",
                "Удалённых медиа");
        this.mediaReordered = counter(registry, "profile.media.reordered.total",
                "Перестановок набора");
        this.mediaPrimaryChanged = counter(registry, "profile.media.primary.changed.total",
                "Смен главного медиа");
        this.mediaDraftExpired = counter(registry, "profile.media.draft.expired.total",
                "Черновиков, снесённых по сроку");

        this.qrIssued = counter(registry, "profile.qr.issued.total",
                "Выданных QR");
        this.qrResolved = counter(registry, "profile.qr.resolved.total",
                "Разобранных QR");
        this.qrRejected = counter(registry, "profile.qr.rejected.total",
                "Отклонённых QR");

        this.federationProjectionServed = counter(registry, "profile.federation.projection.served.total",
                "Отданных проекций");
        this.federationFetchFailed = counter(registry, "profile.federation.fetch.failed.total",
                "Неудачных походов за проекцией");

        this.mediaProcessingTimer = Timer.builder("profile.media.processing.duration")
                .description("Сколько заняла обработка медиа профиля")
                .register(registry);
    }

    /**
     * Micrometer's register returns the already registered meter when name and tags match, so two
     * instances on one registry share the same counters instead of failing.
     */
    private static Counter counter(MeterRegistry registry, String name, String description) {
        return Counter.builder(name).description(description).register(registry);
    }

    // --- идентичность

    public void identityUpdated(boolean withUsername) {
        // With withUsername true, one call adds 1 to both identity and username counters; with
        // false only the identity counter grows.
        identityUpdated.increment();
        if (withUsername) {
            usernameChanged.increment();
        }
    }

    public void versionConflict() {
        versionConflict.increment();
    }

    public void setupCompleted() {
        setupCompleted.increment();
    }

    // --- медиа

    public void mediaDraftCreated() {
        mediaDraftCreated.increment();
    }

    public void mediaFinalized(Duration processing) {
        mediaFinalized.increment();
        // A null duration still counts the finalization but leaves the timer untouched, so timer
        // count can be lower than mediaFinalized.
        if (processing != null) {
            mediaProcessingTimer.record(processing);
        }
    }

    public void mediaProcessingFailed() {
        mediaProcessingFailed.increment();
    }

    public void mediaDeleted() {
        mediaDeleted.increment();
    }

    public void mediaReordered() {
        mediaReordered.increment();
    }

    public void mediaPrimaryChanged() {
        mediaPrimaryChanged.increment();
    }

    public void mediaDraftExpired(int count) {
        // Zero or negative batches are dropped, keeping the counter monotonic; a cleanup that
        // removed 3 drafts adds 3.0 in one step.
        if (count > 0) {
            mediaDraftExpired.increment(count);
        }
    }

    // --- QR

    public void qrIssued() {
        qrIssued.increment();
    }

    public void qrResolved() {
        qrResolved.increment();
    }

    public void qrRejected() {
        qrRejected.increment();
    }

    // --- федерация

    public void federationProjectionServed() {
        federationProjectionServed.increment();
    }

    public void federationFetchFailed() {
        federationFetchFailed.increment();
    }
}
