/*
 * On application start, sends meetings whose portraits were picked under an older generation back
 * for re-picking. It lists meetings that have portraits and skips those with a recut row at
 * generation CURRENT_GENERATION or higher. For each remaining meeting that has a recording with a
 * video, it deletes that meeting's portraits, posters and poster faces, and puts the PORTRAITS and
 * MEETING_POSTER artifacts into the waiting state. It then saves a recut row so the meeting is not
 * picked again. The count per run is capped by the batch setting, and failures are logged rather
 * than thrown.
 */
package com.eldanix.service.portrait;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.MeetingPersonPortrait;
import com.eldanix.model.poster.MeetingPortraitRecut;
import com.eldanix.model.poster.MeetingPoster;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.MeetingPersonPortraitRepository;
import com.eldanix.repository.MeetingPortraitRecutRepository;
import com.eldanix.repository.MeetingPosterFaceRepository;
import com.eldanix.repository.MeetingPosterRepository;
import com.eldanix.service.MediaArtifactLifecycleService;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MeetingPortraitRecutJob {

    /** Версия способа отбора портретов. */
    static final int CURRENT_GENERATION = 3;

    private final MeetingPersonPortraitRepository portraitRepository;
    private final MeetingPortraitRecutRepository recutRepository;
    private final MeetingPosterRepository posterRepository;
    private final MeetingPosterFaceRepository posterFaceRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final MediaArtifactLifecycleService lifecycleService;
    private final MeetingPortraitService portraitService;

    /**
     * Defaults to true when the property is absent, so re-cutting is on unless it is explicitly
     * disabled.
     */
    @Value("${meeting.portraits.recut-enabled:true}")
    private boolean recutEnabled = true;

    /** Верхняя граница пересъёмки за один запуск. */
    @Value("${meeting.portraits.recut-batch:500}")
    private int batch = 500;

    /**
     * Runs once when the Spring context is ready. Any exception is caught and only logged, so a
     * failed recut never blocks startup.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void recutOnce() {
        try {
            int done = recut();
            if (done > 0) {
                log.info("Портреты, отобранные по старым правилам, отправлены на пересъёмку. встреч={}", done);
            }
        } catch (Exception e) {
            log.warn("Пересъёмка портретов не запустилась; страницы встреч от этого не меняются. тип={} ошибка={}",
                    e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /** Сколько встреч отправлено на пересъёмку. */
    int recut() {
        // Returns 0 before touching any data when the feature is off or the portrait service
        // reports it is unavailable. This way portraits are never discarded when nothing could
        // re-pick them.
        if (!recutEnabled || !portraitService.isAvailable()) {
            return 0;
        }
        List<UUID> meetings = portraitRepository.findMeetingsWithPortraits();
        int done = 0;
        for (UUID sourceAttachmentId : meetings) {
            // Math.max keeps at least one meeting per run. For example, a batch of 0 or -5 still
            // acts as a limit of 1.
            if (done >= Math.max(1, batch)) {
                log.info("Пересъёмка портретов остановлена на пределе такта; остальное пойдёт при следующем старте. взято={} осталось={}",
                        done, meetings.size() - done);
                break;
            }
            // Short-circuit order matters here: null ids and meetings already recut at this
            // generation never reach recutOne, so they are neither modified nor counted.
            if (sourceAttachmentId != null
                    && recutRepository.findBySourceAttachmentIdAndGenerationGreaterThanEqual(
                            sourceAttachmentId, CURRENT_GENERATION).isEmpty()
                    && recutOne(sourceAttachmentId)) {
                // Only meetings actually sent for re-picking count toward the limit. Meetings
                // marked because they have no recording do not count.
                done++;
            }
        }
        return done;
    }

    private boolean recutOne(UUID sourceAttachmentId) {
        try {
            LiveKitRecording recording = recordingRepository
                    .findBySourceAttachmentId(sourceAttachmentId).orElse(null);
            if (recording == null || recording.getVideoId() == null) {
                // Портреты больше некому привязать, код к записи не вернётся.
                mark(sourceAttachmentId, 0);
                return false;
            }

            List<MeetingPersonPortrait> stale =
                    portraitRepository.findBySourceAttachmentId(sourceAttachmentId);
            // The old portraits are fetched before deletion so their count can be logged and
            // stored in the recut row.
            portraitRepository.deleteAll(stale);

            List<MeetingPoster> posters = posterRepository.findBySourceAttachmentId(sourceAttachmentId);
            posterRepository.deleteAll(posters);
            posterFaceRepository.deleteAll(posterFaceRepository.findBySourceAttachmentId(sourceAttachmentId));

            // Обложка строится из портретов, поэтому тоже ждёт их.
            lifecycleService.waiting(recording.getVideoId(), sourceAttachmentId, "PORTRAITS",
                    "портреты отобраны по старым правилам, ищем лица заново");
            lifecycleService.waiting(recording.getVideoId(), sourceAttachmentId, "MEETING_POSTER",
                    "обложка ждёт переснятых портретов");

            // Marking comes last, so if any earlier step throws, no recut row is saved and the
            // meeting stays eligible on the next start.
            mark(sourceAttachmentId, stale.size());
            log.info("Встреча отправлена на пересъёмку портретов. sourceAttachmentId={} выброшено портретов={} обложек={}",
                    sourceAttachmentId, stale.size(), posters.size());
            return true;
        } catch (Exception e) {
            log.warn("Встречу не удалось отправить на пересъёмку. sourceAttachmentId={} тип={} ошибка={}",
                    sourceAttachmentId, e.getClass().getSimpleName(), e.getMessage());
            // A failure returns false, so the meeting does not use up a slot in the batch.
            return false;
        }
    }

    /**
     * Each call inserts a new row stamped with the current generation, the number of dropped
     * portraits and the creation time.
     */
    private void mark(UUID sourceAttachmentId, int dropped) {
        MeetingPortraitRecut recut = new MeetingPortraitRecut();
        recut.setSourceAttachmentId(sourceAttachmentId);
        recut.setGeneration(CURRENT_GENERATION);
        recut.setDroppedPortraits(dropped);
        recut.setCreatedAt(new Date());
        recutRepository.save(recut);
    }
}
