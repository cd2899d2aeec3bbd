/*
 * Turns a video id into a Recording, keeps its visible range and clips in repositories, and
 * renders short clips in the background. Callers first get a Recording from recording() and then
 * pass it to setVisibleRange, createClip or render. Those methods check bounds against
 * Recording.durationMs through VideoEditListRules, where 0 means the length is unknown. render
 * saves the clip as RENDERING on the calling thread and then gives only the clip id to
 * renderExecutor. There renderNow reads the clip again and writes READY or FAILED, so the stored
 * state is how the two threads communicate.
 */
package com.eldanix.service.editlist;

import com.eldanix.model.LiveKitRecording;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.editlist.VideoEditClip;
import com.eldanix.model.editlist.VideoEditClipKind;
import com.eldanix.model.editlist.VideoEditClipState;
import com.eldanix.model.editlist.VideoVisibleRange;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.VideoEditClipRepository;
import com.eldanix.repository.VideoVisibleRangeRepository;
import com.eldanix.repository.VideoWaveformRepository;
import com.eldanix.service.MeetingClipRequest;
import com.eldanix.service.MeetingClipService;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Видимый диапазон и куски записи: проверка границ ({@link VideoEditListRules}), хранение и фоновый
 * рендер шортов через {@link MeetingClipService} на отдельном экзекьюторе.
 */
@Slf4j
@Service
public class VideoEditListService {

    private final VideoAssetRepository videoAssetRepository;
    private final LiveKitRecordingRepository recordingRepository;
    private final VideoWaveformRepository waveformRepository;
    private final VideoVisibleRangeRepository visibleRangeRepository;
    private final VideoEditClipRepository clipRepository;
    private final MeetingClipService clipService;
    /**
     * This is the bean qualified "videoEditListExecutor", and renderNow runs on it so the request
     * thread does not wait for the cut.
     */
    private final TaskExecutor renderExecutor;

    public VideoEditListService(VideoAssetRepository videoAssetRepository,
                                LiveKitRecordingRepository recordingRepository,
                                VideoWaveformRepository waveformRepository,
                                VideoVisibleRangeRepository visibleRangeRepository,
                                VideoEditClipRepository clipRepository,
                                MeetingClipService clipService,
                                @Qualifier("videoEditListExecutor") TaskExecutor renderExecutor) {
        this.videoAssetRepository = videoAssetRepository;
        this.recordingRepository = recordingRepository;
        this.waveformRepository = waveformRepository;
        this.visibleRangeRepository = visibleRangeRepository;
        this.clipRepository = clipRepository;
        this.clipService = clipService;
        this.renderExecutor = renderExecutor;
    }

    // ---------- запись ----------

    /** Запись, к которой привязываются видимый диапазон и куски. */
    public record Recording(UUID videoId, UUID sourceAttachmentId, UUID pageId, UUID startedBy,
                            UUID ownerId, long durationMs) {}

    /** Отказ с текстом для пользователя и кодом ошибки. */
    public record Refusal(String message, String code) {}

    /**
     * The factories set exactly one of value or refusal. isRefused checks only refusal, so
     * of(null) still counts as a success.
     */
    public record Outcome<T>(T value, Refusal refusal) {
        public static <T> Outcome<T> of(T value) { return new Outcome<>(value, null); }
        public static <T> Outcome<T> refused(String message, String code) {
            return new Outcome<>(null, new Refusal(message, code));
        }
        public boolean isRefused() { return refusal != null; }
    }

    /** {@code videoId} — либо id {@link VideoAsset}, либо id вложения записи. */
    public Optional<Recording> recording(UUID videoId) {
        // A null id returns empty without touching the repositories.
        if (videoId == null) return Optional.empty();
        // The id is tried first as a VideoAsset id and then as a source attachment id, so both
        // kinds of id reach the same asset.
        VideoAsset video = videoAssetRepository.findById(videoId)
                .or(() -> videoAssetRepository.findTopBySourceAttachmentId(videoId))
                .orElse(null);
        if (video == null) return Optional.empty();
        // This takes the newest LiveKit recording for the asset, falling back to one found by
        // attachment id. If neither exists, pageId and startedBy stay null but the Recording is
        // still returned.
        LiveKitRecording link = recordingRepository
                .findFirstByVideoIdOrderByCreatedAtDesc(video.getId())
                .or(() -> video.getSourceAttachmentId() == null
                        ? Optional.empty()
                        : recordingRepository.findBySourceAttachmentId(video.getSourceAttachmentId()))
                .orElse(null);
        return Optional.of(new Recording(video.getId(), video.getSourceAttachmentId(),
                link == null ? null : link.getSummaryPageId(),
                link == null ? null : link.getStartedBy(),
                video.getOwnerId(),
                durationMs(video, link)));
    }

    /** Сначала длительность записи LiveKit, затем waveform; 0, если длительность неизвестна. */
    private long durationMs(VideoAsset video, LiveKitRecording link) {
        // LiveKit seconds are converted to milliseconds, for example 95 s becomes 95000 ms. A
        // null, zero or negative value falls through to the waveform.
        if (link != null && link.getDurationSec() != null && link.getDurationSec() > 0) {
            return link.getDurationSec() * 1000L;
        }
        // This uses the newest waveform by video id, then by attachment id. A negative length is
        // clamped, so -5 becomes 0, which the rules read as unknown.
        return waveformRepository.findFirstByVideoIdOrderByCreatedAtDesc(video.getId())
                .or(() -> video.getSourceAttachmentId() == null
                        ? Optional.empty()
                        : waveformRepository.findFirstBySourceAttachmentIdOrderByCreatedAtDesc(
                                video.getSourceAttachmentId()))
                .map(wave -> Math.max(0L, wave.getDurationMs()))
                .orElse(0L);
    }

    // ---------- видимый диапазон ----------

    public Optional<VideoVisibleRange> visibleRange(UUID videoId) {
        // Only the most recently updated row is returned, even if several are stored for the
        // video.
        return visibleRangeRepository.findFirstByVideoIdOrderByUpdatedAtDesc(videoId);
    }

    public List<VideoEditClip> clips(UUID videoId) {
        return clipRepository.findByVideoIdAndDeletedFalseOrderByStartMsAsc(videoId);
    }

    public Outcome<VideoVisibleRange> setVisibleRange(Recording recording, Long startMs, Long endMs, UUID actorId) {
        // When durationMs is 0, the checks against the end of the recording are skipped, so only
        // start >= 0 and end > start apply.
        Optional<String> refusal = VideoEditListRules.rejectVisibleRange(startMs, endMs, recording.durationMs());
        if (refusal.isPresent()) return Outcome.refused(refusal.get(), "ERR_VALIDATION");

        Date now = new Date();
        // The newest stored range is updated in place and keeps its id, createdBy and createdAt.
        // Only a newly built range records actorId as its creator.
        VideoVisibleRange range = visibleRangeRepository
                .findFirstByVideoIdOrderByUpdatedAtDesc(recording.videoId())
                .orElseGet(() -> VideoVisibleRange.builder()
                        .id(UUID.randomUUID())
                        .videoId(recording.videoId())
                        .createdBy(actorId)
                        .createdAt(now)
                        .build());
        range.setStartMs(startMs);
        range.setEndMs(endMs);
        range.setUpdatedAt(now);
        return Outcome.of(visibleRangeRepository.save(range));
    }

    public void resetVisibleRange(UUID videoId) {
        // Every stored row for the video is removed, not only the newest. With none stored,
        // nothing is deleted.
        List<VideoVisibleRange> stored = visibleRangeRepository.findByVideoId(videoId);
        if (!stored.isEmpty()) visibleRangeRepository.deleteAll(stored);
    }

    // ---------- клипы ----------

    public Outcome<VideoEditClip> createClip(Recording recording, VideoEditClipKind kind,
                                             Long startMs, Long endMs, String title, UUID actorId) {
        // A null kind is refused before any bounds check. For SHORT, 500 to 1200 ms gives 0.7 s
        // and is refused as shorter than 1.0 s.
        Optional<String> refusal = VideoEditListRules.rejectClip(kind, startMs, endMs, recording.durationMs());
        if (refusal.isPresent()) return Outcome.refused(refusal.get(), "ERR_VALIDATION");

        Date now = new Date();
        // Each new clip starts as DRAFT and not deleted. The sanitized title may be null if the
        // input was blank or only control characters.
        VideoEditClip clip = VideoEditClip.builder()
                .id(UUID.randomUUID())
                .videoId(recording.videoId())
                .kind(kind)
                .startMs(startMs)
                .endMs(endMs)
                .title(VideoEditListRules.sanitizeTitle(title))
                .state(VideoEditClipState.DRAFT)
                .createdBy(actorId)
                .createdAt(now)
                .updatedAt(now)
                .deleted(false)
                .build();
        return Outcome.of(clipRepository.save(clip));
    }

    public Optional<VideoEditClip> clip(UUID videoId, UUID clipId) {
        // A clip that is deleted or belongs to another video comes back empty, so a clip id cannot
        // be used through a different video id.
        return clipRepository.findByIdAndDeletedFalse(clipId)
                .filter(clip -> clip.getVideoId().equals(videoId));
    }

    public void deleteClip(VideoEditClip clip) {
        // Мягкое удаление.
        clip.setDeleted(true);
        clip.setUpdatedAt(new Date());
        clipRepository.save(clip);
    }

    // ---------- рендер ----------

    /**
     * Ставит рендер в очередь и возвращает управление сразу. Отказ — только если рендерить нечего или
     * исходник не нашёлся.
     */
    public Optional<Refusal> render(Recording recording, VideoEditClip clip, UUID actorId) {
        // A MOMENT is refused whatever its state, so it never reaches the source lookup.
        if (clip.getKind() == VideoEditClipKind.MOMENT) {
            return Optional.of(new Refusal("Момент — это закладка на исходной записи, а не файл: рендерить нечего. "
                    + "Если нужен файл, заведите кусок с kind=SHORT.", "ERR_MOMENT_NEEDS_NO_RENDER"));
        }
        // The caller gets the same empty result as for a newly queued render and cannot tell the
        // two cases apart.
        if (clip.getState() == VideoEditClipState.RENDERING) {
            // Повторный запрос во время рендера не запускает вторую нарезку.
            return Optional.empty();
        }
        // The source is looked up before the state changes, so a missing source leaves the clip
        // exactly as it was.
        MeetingClipService.Source source = sourceFor(recording);
        if (source == null) {
            return Optional.of(new Refusal("Эту запись нельзя нарезать: у встречи нет исходного файла или страницы",
                    "ERR_CLIP_SOURCE_UNAVAILABLE"));
        }
        // The clip is saved before execute, so readers and repeated render calls already see
        // RENDERING. Clearing failureReason removes the text left by an earlier FAILED run.
        clip.setState(VideoEditClipState.RENDERING);
        clip.setFailureReason(null);
        clip.setUpdatedAt(new Date());
        clipRepository.save(clip);

        // Only the id is captured, so the task works with the clip as stored when it runs,
        // including a later soft delete.
        UUID clipId = clip.getId();
        renderExecutor.execute(() -> renderNow(clipId, source, actorId));
        return Optional.empty();
    }

    /**
     * Тело рендера на экзекьюторе: перечитывает кусок по id и переводит его из {@code RENDERING}
     * в {@code READY} или {@code FAILED}. Удалённый кусок пропускается.
     */
    void renderNow(UUID clipId, MeetingClipService.Source source, UUID actorId) {
        VideoEditClip clip = clipRepository.findByIdAndDeletedFalse(clipId).orElse(null);
        // A clip deleted after queueing is left untouched, so its stored state stays RENDERING.
        if (clip == null) return;
        try {
            // Milliseconds become fractional seconds, for example 1500 to 4250 ms becomes 1.5 to
            // 4.25 s. The source's own length in seconds is passed along.
            MeetingClipRequest request = MeetingClipRequest.of(clip.getStartMs() / 1000.0,
                    clip.getEndMs() / 1000.0, source.seconds(), clip.getTitle());
            // An empty result is treated as a failure, not as an error.
            Optional<MeetingClipService.Clip> rendered = clipService.cut(source, request, actorId);
            Date now = new Date();
            if (rendered.isPresent()) {
                clip.setAttachmentId(rendered.get().attachmentId());
                clip.setFileUrl(rendered.get().url());
                clip.setState(VideoEditClipState.READY);
                clip.setFailureReason(null);
            } else {
                // Нарезка не вернула результат.
                clip.setState(VideoEditClipState.FAILED);
                clip.setFailureReason("Кусок не удалось вырезать");
            }
            clip.setUpdatedAt(now);
            clipRepository.save(clip);
        } catch (Exception e) {
            // Без перехвата кусок навсегда остался бы в RENDERING. В причину куска идёт только тип исключения.
            log.warn("Кусок не отренден. clipId={} errorType={} error={}",
                    clipId, e.getClass().getSimpleName(), e.getMessage());
            // This also catches a failure of the save above, and then a second save is attempted
            // with the FAILED state.
            clip.setState(VideoEditClipState.FAILED);
            clip.setFailureReason("Кусок не удалось вырезать: " + e.getClass().getSimpleName());
            clip.setUpdatedAt(new Date());
            clipRepository.save(clip);
        }
    }

    private MeetingClipService.Source sourceFor(Recording recording) {
        // An empty Optional from the clip service becomes null, and render turns that into
        // ERR_CLIP_SOURCE_UNAVAILABLE.
        return clipService.source(recording.videoId()).orElse(null);
    }
}
