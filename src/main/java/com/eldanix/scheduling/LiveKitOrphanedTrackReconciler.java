package com.eldanix.scheduling;

import com.eldanix.cluster.DbLeaseService;
import com.eldanix.model.LiveKitParticipantRecording;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.repository.LiveKitParticipantRecordingRepository;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Возвращает во встречу дорожки участников, которые сохранились в базе, но не
 * привязаны к записи встречи.
 *
 * <p>Периодически ищет такие дорожки и привязывает каждую к ближайшей
 * подходящей записи комнаты. Если записи не нашлось, дорожка остаётся как есть.
 *
 * <p>Привязанные дорожки пропадают из выборки, поэтому повторные прогоны
 * ничего не ломают.
 */
@Component
@Profile("!desktop")
@ConditionalOnProperty(name = "livekit.orphaned-track-reconciler.enabled", havingValue = "true", matchIfMissing = true)
@Slf4j
@RequiredArgsConstructor
public class LiveKitOrphanedTrackReconciler {

    private final LiveKitParticipantRecordingRepository trackRepository;
    private final DbLeaseService leaseService;

    @Value("${livekit.orphaned-track-reconciler.batch-size:100}")
    private int batchSize;

    @Scheduled(
            initialDelayString = "${livekit.orphaned-track-reconciler.initial-delay-ms:120000}",
            fixedDelayString = "${livekit.orphaned-track-reconciler.interval-ms:900000}")
    public void reattachOrphanedTracks() {
        // Ход выполняет только тот узел, который получил лизинг.
        try {
            // This is a ten-minute lease. If another node holds it, the tick does nothing. The
            // lease is released in finally even when repairBatch throws, and the outer catch logs
            // that failure.
            leaseService.tryAcquire("livekit-orphaned-track-reconciler", Duration.ofMinutes(10))
                    .ifPresent(lease -> {
                        try {
                            repairBatch();
                        } finally {
                            leaseService.release(lease);
                        }
                    });
        } catch (Exception e) {
            // При любом сбое просто пропускаем этот ход.
            log.warn("Разбор осиротевших дорожек не состоялся: {}", e.toString());
        }
    }

    private void repairBatch() {
        List<LiveKitParticipantRecording> orphans;
        try {
            // Math.max keeps the query limit at 1 or more, even if batch-size is set to zero or a
            // negative value.
            orphans = trackRepository.findWithMissingRecording(Math.max(1, batchSize));
        } catch (Exception e) {
            // Пропускаем этот ход, следующий запустится по расписанию.
            log.warn("Не смог поискать осиротевшие дорожки: {}", e.getClass().getSimpleName());
            return;
        }
        if (orphans.isEmpty()) {
            return;
        }

        int repaired = 0;
        int leftAlone = 0;
        for (LiveKitParticipantRecording track : orphans) {
            // Without a room id or start time there is nothing to match on. The track is counted
            // as left alone and not changed.
            if (track.getRoomId() == null || track.getStartedAt() == null) {
                leftAlone++;
                continue;
            }
            // The room id is passed as its string form. It is known to be non-null here.
            Optional<LiveKitRecording> match = trackRepository.findClosestRecordingForTrack(
                    String.valueOf(track.getRoomId()), track.getStartedAt());
            if (match.isEmpty()) {
                // Подходящей записи нет — дорожку не трогаем.
                leftAlone++;
                continue;
            }
            // Each repaired track is saved on its own. This method declares no transaction around
            // the loop.
            track.setRecordingId(match.get().getId());
            trackRepository.save(track);
            repaired++;
            log.info("Дорожка возвращена встрече. trackId={} participant={} recordingId={}",
                    track.getId(), track.getParticipantName(), match.get().getId());
        }
        if (repaired > 0 || leftAlone > 0) {
            log.info("Осиротевшие дорожки: возвращено {}, оставлено как есть {} (подходящей записи не нашлось)",
                    repaired, leftAlone);
        }
    }
}
