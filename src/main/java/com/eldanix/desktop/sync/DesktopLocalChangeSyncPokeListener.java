package com.eldanix.desktop.sync;

import com.eldanix.audit.AuditMutationEvent;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ChangeLogEntry;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Desktop: при локальных изменениях этого устройства планируем синхронизацию с сервером.
 *
 * Важно:
 * - Не выполняем тяжёлую работу в AFTER_COMMIT (только scheduling).
 * - Чтобы не запускать синхронизацию слишком часто, используем простой cooldown.
 */
@Component
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopLocalChangeSyncPokeListener {

    private final DesktopSyncOrchestrator orchestrator;
    private final DeviceIdResolver deviceIdResolver;
    private final LoggingService loggingService;

    /**
     * Starting at 0 means the first qualifying change always pokes.
     */
    private final AtomicLong lastPokeAtMs = new AtomicLong(0L);

    @Value("${desktop.sync.local-change.poke-cooldown-ms:5000}")
    private long pokeCooldownMs;

    /**
     * fallbackExecution makes this run even when the event is published outside a transaction.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onAuditMutation(AuditMutationEvent event) {
        ChangeLogEntry entry = event != null ? event.getEntry() : null;
        if (entry == null) {
            return;
        }

        // для выгрузки важны только собственные несинхронизированные изменения
        if (entry.isLocalOnly() || entry.isSynced()) {
            return;
        }

        // реагируем только на то, что создал текущий (локальный) device
        UUID localDeviceId = deviceIdResolver.resolve(null);
        // Entries from other devices, or an unresolved local id, never trigger a sync.
        if (localDeviceId == null || !localDeviceId.equals(entry.getDeviceId())) {
            return;
        }

        // простой throttle/cooldown через CAS
        long now = System.currentTimeMillis();
        long prev = lastPokeAtMs.get();
        // A negative cooldown counts as 0, which turns off throttling. With 5000 ms and a poke at
        // t=10000, a change at t=12000 is skipped.
        if (now - prev < Math.max(0L, pokeCooldownMs)) {
            return;
        }
        // If another thread won the race, this one gives up without retrying. Skipped changes are
        // not scheduled again from here.
        if (!lastPokeAtMs.compareAndSet(prev, now)) {
            return;
        }

        loggingService.logInfo("[desktop-sync] local change logged -> scheduling sync entityType="
                + entry.getEntityType() + " entityId=" + entry.getEntityId() + " seq=" + entry.getSeq());

        // планируем (не запускаем блокирующий tick здесь)
        orchestrator.ensureStarted();
    }
}
