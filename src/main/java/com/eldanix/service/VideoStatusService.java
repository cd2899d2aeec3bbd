/*
 * Builds the video status view returned to clients from several sources: the stored VideoAsset,
 * its source attachment, processing-task rows, and artifact probes on local disk and shared
 * storage. Each public entry point first resolves the asset by video id or by source attachment
 * id. It then either checks access and calls buildStatus, or computes a single URL or flag from
 * the same probes. buildStatus measures upload progress and asks derive for state, processing and
 * playback. It persists a derived READY through syncReadyStateIfNeeded, then adds artifact
 * readiness, previews, cover, storyboard, warnings and SLO metrics. Reading status can therefore
 * write: a derived READY is saved on the asset, and a DONE HLS task whose master has disappeared
 * is reset to PENDING.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.VodPathHelper;
import com.eldanix.dto.video.VideoStatusDTO;
import com.eldanix.model.Attachment;
import com.eldanix.model.Preview;
import com.eldanix.model.ProcessingTask;
import com.eldanix.model.TaskStatusAtt;
import com.eldanix.model.TaskTypeAtt;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.VideoState;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.PreviewRepository;
import com.eldanix.repository.ProcessingTaskRepository;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.repository.WorkerHeartbeatRepository;
import com.eldanix.service.preview.PreviewSharedStorage;
import com.eldanix.service.storyboard.StoryboardSharedStorage;
import com.eldanix.service.vod.VodSharedStorage;
import com.eldanix.util.MediaKinds;
import com.eldanix.util.PathHelper;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor for the final collaborators only. The non-final fields are filled
 * by Spring field injection after construction, so they cannot be relied on inside a constructor.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VideoStatusService {

    /**
     * This bean is optional and stays null when none exists. collectArtifacts then lists only
     * converter artifacts and policy placeholders.
     */
    @Autowired(required = false)
    private MediaArtifactLifecycleService artifactLifecycleService;

    /**
     * isProcessingAvailable is read once per status build and passed down, so one response sees a
     * single consistent converter availability.
     */
    private final VideoCapabilitiesService capabilitiesService;
    private final AccessManager accessManager;
    private final AttachmentService attachmentService;
    private final VideoAssetRepository videoRepo;
    private final AttachmentRepository attachmentRepo;
    private final PreviewRepository previewRepo;
    private final ProcessingTaskRepository processingTaskRepo;
    private final ExternalConfig externalConfig;
    private final VodPathHelper vodPathHelper;
    private final PathHelper previewPathHelper;
    private final WorkerHeartbeatRepository heartbeatRepo;
    private final VideoSloMetricService sloMetricService;
    /**
     * Each has* helper checks the local disk first and only then asks these shared-storage probes,
     * so an artifact present in either place counts as ready.
     */
    private final PreviewSharedStorage previewSharedStorage;
    private final StoryboardSharedStorage storyboardSharedStorage;
    private final VodSharedStorage vodSharedStorage;

    /**
     * Size limit for making the raw original the primary URL while conversion can still run. In
     * derive, a browser-playable file at or under this size plays raw at once. Larger files wait
     * for a proxy or HLS unless the converter is down or the asset is already stored READY.
     */
    @Value("${video.rawEarlyPlayMaxBytes:52428800}")
    private long rawEarlyPlayMaxBytes;

    /**
     * When false, a FULL upload never exposes the 360p proxy before all bytes arrive, and the
     * status stays UPLOADING with no playback block.
     */
    @Value("${video.proxyFromUpload.allowPlaybackDuringUpload:true}")
    private boolean allowPlaybackDuringUpload;

    /**
     * Fallback for previewDurationSec during upload, used when the 360p proxy meta gives no
     * positive duration. A value of 0 or less leaves the duration null.
     */
    @Value("${video.proxyFromUpload.lqMaxSeconds:120}")
    private double proxyFromUploadLqMaxSeconds;

    /**
     * Zero or a negative value turns stall detection off. The initializer matters only when the
     * object is built without Spring property injection, because the placeholder always supplies a
     * value.
     */
    @Value("${video.upload.stalledAfterMs:1800000}")
    private long uploadStalledAfterMs = 1_800_000L;

    /**
     * Shared Jackson mapper used only to read proxy meta JSON. Reading trees from one configured
     * ObjectMapper across threads is supported by Jackson.
     */
    private static final ObjectMapper OM = new ObjectMapper();
    /**
     * Captures the first quoted URI attribute of an EXT-X-MAP tag. For example, a line with
     * URI="init.mp4" followed by other attributes yields init.mp4.
     */
    private static final Pattern EXT_X_MAP_URI = Pattern.compile("URI=\"([^\"]+)\"");

    /**
     * Статус доступен владельцу видео и тем, кто может смотреть содержимое вложения.
     */
    public VideoStatusDTO getStatus(UUID videoId, UUID userId) {
        // The id may be a video id or a source attachment id. An unknown id surfaces as
        // IllegalArgumentException, while a missing source row is IllegalStateException, so
        // callers can tell the two cases apart.
        VideoAsset v = resolveVideoAsset(videoId);
        Attachment source = attachmentRepo.findById(v.getSourceAttachmentId())
                .orElseThrow(() -> new IllegalStateException("Source attachment not found: " + v.getSourceAttachmentId()));
        // The access check runs before buildStatus, so callers without access never reach its
        // writes to the asset or the HLS task.
        if (!canViewVideo(userId, v, source)) {
            throw new SecurityException("Access denied");
        }
        return buildStatus(v, source);
    }

    /**
     * Анонимный статус: для непубличного файла отдаётся, только если уже есть
     * готовые артефакты для воспроизведения.
     */
    public VideoStatusDTO getPublicStatus(UUID videoId) {
        // Delegates with no PIN or OTP, so a publicly viewable file guarded by either is denied
        // through this overload.
        return getPublicStatus(videoId, null, null);
    }

    public VideoStatusDTO getPublicStatus(UUID videoId, String pinParam, String otpParam) {
        VideoAsset v = resolveVideoAsset(videoId);
        Attachment source = attachmentRepo.findById(v.getSourceAttachmentId())
                .orElseThrow(() -> new IllegalStateException("Source attachment not found: " + v.getSourceAttachmentId()));
        // Public files go through the attachment's own PIN/OTP rule. Non-public files skip that
        // rule and are served only when an HLS master or either proxy MP4 already exists, locally
        // or in shared storage.
        AttachmentService.AttachmentPublicAccess access = attachmentService.resolvePublicAccess(source);
        if (access.publiclyViewable()) {
            if (!attachmentService.isPublicAccessSatisfied(access, pinParam, otpParam)) {
                throw new SecurityException("Access denied");
            }
            return buildStatus(v, source);
        }
        if (!hasAnonymousPlayableArtifacts(source.getId())) {
            throw new SecurityException("Access denied");
        }
        // Непубличный файл, но артефакты для воспроизведения уже готовы.
        return buildStatus(v, source);
    }

    public boolean canViewVideoAsset(UUID videoId, UUID userId) {
        // Null ids, unknown videos and a missing source attachment all give false rather than an
        // exception.
        if (videoId == null || userId == null) {
            return false;
        }
        VideoAsset video;
        try {
            video = resolveVideoAsset(videoId);
        } catch (IllegalArgumentException notFound) {
            return false;
        }
        return attachmentRepo.findById(video.getSourceAttachmentId())
                .map(source -> canViewVideo(userId, video, source))
                .orElse(false);
    }

    /**
     * Picks the first existing artifact in the order proxy.mp4, proxy_360.mp4, master.m3u8, which
     * differs from playbackFor, where HLS comes first. It never returns the raw original, so null
     * means no converted artifact exists yet.
     */
    public String anonymousPlaybackUrl(UUID videoId) {
        if (videoId == null) return null;
        VideoAsset video;
        try {
            video = resolveVideoAsset(videoId);
        } catch (IllegalArgumentException notFound) {
            return null;
        }
        UUID sourceId = video.getSourceAttachmentId();
        if (sourceId == null) return null;
        if (hasProxyMp4(sourceId)) {
            return "/v1/vod/" + sourceId + "/proxy.mp4";
        }
        if (hasProxy360Mp4(sourceId)) {
            return "/v1/vod/" + sourceId + "/proxy_360.mp4";
        }
        if (hasVodMaster(sourceId)) {
            return "/v1/vod/" + sourceId + "/master.m3u8";
        }
        return null;
    }

    public String primaryPlaybackUrl(UUID videoId) {
        if (videoId == null) return null;
        VideoAsset video;
        try {
            video = resolveVideoAsset(videoId);
        } catch (IllegalArgumentException notFound) {
            return null;
        }
        Attachment source = attachmentRepo.findById(video.getSourceAttachmentId()).orElse(null);
        if (source == null) return null;
        // rawPlayable is passed as allowRawPrimary, so the size threshold, converter availability
        // and stored-state conditions that derive applies are bypassed. A browser-playable
        // original becomes primary whenever no HLS or proxy exists.
        boolean rawPlayable = isBrowserPlayable(video, source);
        return playbackFor(video, source,
                hasVodMaster(source.getId()),
                hasProxy360Mp4(source.getId()),
                hasProxyMp4(source.getId()),
                rawPlayable,
                rawPlayable).getPrimaryUrl();
    }

    /**
     * Пересчитывает состояние незавершённого видео и сохраняет READY, если оно уже выводится
     * из доступных артефактов.
     */
    public boolean reconcileStoredReadyState(UUID videoId) {
        // Only non-terminal assets are reconsidered. derive may also conclude FAILED, for a
        // stalled upload for instance, but only READY is ever persisted here. This path does not
        // collect artifacts, so it never resets HLS tasks.
        if (videoId == null) {
            return false;
        }
        Optional<VideoAsset> videoOpt = videoRepo.findById(videoId);
        if (videoOpt.isEmpty()) {
            return false;
        }
        VideoAsset video = videoOpt.get();
        if (video.getState() == VideoState.READY || video.getState() == VideoState.FAILED) {
            return false;
        }
        Optional<Attachment> attOpt = attachmentRepo.findById(video.getSourceAttachmentId());
        if (attOpt.isEmpty()) {
            return false;
        }
        Attachment attachment = attOpt.get();
        long total = video.getBytesTotal();
        // received takes the larger of the stored counter and the staging .part file size, because
        // the file can grow past the last counter update. For example, a stored 40 and a part file
        // of 55 bytes gives 55.
        long received = Math.max(video.getBytesReceived(), stagingPartSize(attachment));
        boolean capsAvailable = capabilitiesService.isProcessingAvailable();
        Derived derived = derive(video, attachment, received, total, capsAvailable);
        syncReadyStateIfNeeded(video, derived.state);
        return derived.state == VideoStatusDTO.State.READY;
    }

    /**
     * Looks up by video id first, then falls back to an asset whose source attachment has this id,
     * so either id works. When both could match, the video id wins.
     */
    private VideoAsset resolveVideoAsset(UUID idOrAttachmentId) {
        return videoRepo.findById(idOrAttachmentId)
                .or(() -> videoRepo.findTopBySourceAttachmentId(idOrAttachmentId))
                .orElseThrow(() -> new IllegalArgumentException("Video not found: " + idOrAttachmentId));
    }

    private boolean canViewVideo(UUID userId, VideoAsset video, Attachment source) {
        if (userId == null || video == null || source == null) return false;
        // The owner may always view, whatever the attachment's own rules say. Anyone else is
        // checked against the source attachment's content permission.
        if (userId.equals(video.getOwnerId())) return true;
        return attachmentService.canViewAttachmentContent(source, userId);
    }

    /**
     * Uses the same three probes as anonymousPlaybackUrl, so a non-public status is served exactly
     * when that method would return a URL.
     */
    private boolean hasAnonymousPlayableArtifacts(UUID sourceId) {
        if (sourceId == null) return false;
        return hasVodMaster(sourceId) || hasProxyMp4(sourceId) || hasProxy360Mp4(sourceId);
    }

    private VideoStatusDTO buildStatus(VideoAsset v, Attachment source) {
        // Read once so that derive, the warnings and processingAvailable in this response agree
        // even if the worker goes up or down mid-request.
        boolean capsAvailable = capabilitiesService.isProcessingAvailable();

        long total = v.getBytesTotal();
        long received = Math.max(v.getBytesReceived(), stagingPartSize(source));
        // Example: 30,000,000 of 120,000,000 bytes gives 25%. If 10,000,000 bytes arrived five
        // seconds after the start, the speed is 2,000,000 B/s; 110,000,000 bytes remain, so the
        // ETA is 55 s.
        int pct = percent(received, total);
        long speedBps = estimateSpeedBps(v.getUploadStartedAt(), received);
        long etaSec = estimateEtaSec(total, received, speedBps);

        VideoStatusDTO dto = new VideoStatusDTO();
        dto.setVideoId(v.getId());
        dto.setSourceAttachmentId(v.getSourceAttachmentId());
        dto.setPipelineMode(v.getPipelineMode() == null ? null : v.getPipelineMode().name());
        dto.setChaptersDisabled(Boolean.TRUE.equals(v.getChaptersDisabled()));
        dto.setAutogenDisabled(Boolean.TRUE.equals(v.getAutogenDisabled()));
        dto.setProcessingAvailable(capsAvailable);
        // Starts as an empty mutable list so the warning checks can append to it. It is set back
        // to null at the end if nothing was added.
        dto.setWarnings(new ArrayList<>());

        dto.setFile(new VideoStatusDTO.FileInfo(v.getExt(), total, v.getContentType(), v.getOriginalFileName()));
        // received goes into two UploadInfo fields. Speed and ETA are sent as null rather than
        // negative when they cannot be estimated.
        dto.setUpload(new VideoStatusDTO.UploadInfo(
                received,
                epoch(v.getUploadStartedAt()),
                epoch(v.getUploadUpdatedAt()),
                pct,
                received,
                speedBps > 0 ? speedBps : null,
                etaSec >= 0 ? etaSec : null
        ));

        Derived derived = derive(v, source, received, total, capsAvailable);
        // Persisting happens right after derive, before previews and storyboard are probed, so the
        // stored READY does not depend on those later steps succeeding.
        syncReadyStateIfNeeded(v, derived.state);
        dto.setState(derived.state);
        dto.setProcessing(derived.processing);
        dto.setPlayback(derived.playback);
        // Runs collectArtifacts with ladder repair on, so this call may reset a DONE HLS task
        // whose master has disappeared.
        enrichArtifactReadiness(dto, v, source);

        boolean autogenDisabled = Boolean.TRUE.equals(v.getAutogenDisabled());

        // При отключённой автогенерации превью не показываем.
        List<Preview> previews = autogenDisabled
                ? List.of()
                : previewRepo.findByAttachmentIdOrderByOrderNumber(source.getId());
        // Previews with a null or negative order number are hidden, as are previews whose image
        // exists neither locally nor in shared storage. A hover URL is offered only when its own
        // file exists.
        List<VideoStatusDTO.PreviewInfo> infos = new ArrayList<>();
        for (Preview p : previews) {
            if (p.getOrderNumber() == null || p.getOrderNumber() < 0) continue;
            if (!isPreviewAssetAvailable(p)) continue;
            String url = "/v1/previews/" + p.getId();
            String hover = hasHoverAssetAvailable(p) ? "/v1/previews/" + p.getId() + "/hover" : null;
            infos.add(new VideoStatusDTO.PreviewInfo(p.getId(), p.getOrderNumber(), url, hover));
        }
        // An empty list becomes null, so clients see no previews field rather than an empty array.
        dto.setPreviews(infos.isEmpty() ? null : infos);

        UUID coverId = v.getCoverPreviewId();
        // A cover is set only when at least one preview is shown. The stored cover id is used if
        // that preview is among the shown ones; otherwise firstAvailablePreviewInfo picks one,
        // falling back to the first info, so chosen is never null when the cover is set.
        if (!infos.isEmpty()) {
            VideoStatusDTO.PreviewInfo chosen = null;
            if (coverId != null) {
                chosen = infos.stream().filter(i -> coverId.equals(i.getId())).findFirst().orElse(null);
                if (chosen != null) {
                    Preview coverPreview = previews.stream().filter(p -> coverId.equals(p.getId())).findFirst().orElse(null);
                    if (coverPreview != null && !isPreviewAssetAvailable(coverPreview)) {
                        chosen = null;
                    }
                }
            }
            if (chosen == null) {
                chosen = firstAvailablePreviewInfo(previews, infos);
            }
            dto.setCover(new VideoStatusDTO.CoverInfo(chosen.getId(), chosen.getUrl(), chosen.getHoverUrl()));
        }

        if (!autogenDisabled) {
            // Storyboard info is present whenever autogeneration is on, even when not ready. The
            // ready flag tells the client whether the VTT and meta URLs can be fetched.
            String sbBase = "/v1/storyboards/attachment/" + source.getId();
            boolean sbReady = hasStoryboard(source.getId());
            dto.setStoryboard(new VideoStatusDTO.StoryboardInfo(sbReady, sbBase + "/index.vtt", sbBase + "/meta.json"));
        }

        if (dto.getState() == VideoStatusDTO.State.FAILED) {
            dto.setFailure(derived.failure);
        }

        // ===== Warnings =====
        if (v.getPipelineMode() == VideoPipelineMode.FULL && !capsAvailable) {
            dto.getWarnings().add("Конвертер сейчас недоступен: обработка будет отложена.");
        }
        // Warns only when derive reported rawPlayable as false. A null playback, as for an
        // UPLOAD_ONLY file whose source is missing, adds no warning.
        if (v.getPipelineMode() == VideoPipelineMode.UPLOAD_ONLY && derived.playback != null
                && Boolean.FALSE.equals(derived.playback.getRawPlayable())) {
            dto.getWarnings().add("Этот формат может не воспроизводиться в браузере без конвертера. Доступно скачивание оригинала.");
        }
        // This warning needs both the UPLOADING state and a playable low proxy, which only
        // derive's FULL upload-phase path produces.
        if (dto.getState() == VideoStatusDTO.State.UPLOADING
                && dto.getPlayback() != null
                && Boolean.TRUE.equals(dto.getPlayback().getProxyLowReady())
                && Boolean.TRUE.equals(dto.getPlayback().getPlayable())) {
            dto.getWarnings().add("Предпросмотр доступен уже во время загрузки (360p). Полное видео и лучшее качество появятся после завершения загрузки и обработки.");
        }

        // Empty warnings become null, the same way previews and artifacts are omitted.
        if (dto.getWarnings() != null && dto.getWarnings().isEmpty()) {
            dto.setWarnings(null);
        }
        try {
            // The metric hooks run on every status build after the upload is complete, not only
            // once. The try block keeps any metric exception from failing the status response.
            boolean uploaded = total > 0 && received >= total;
            if (uploaded) {
                sloMetricService.onUploadCompleted(v);
                if (hasProxy360Mp4(source.getId())) {
                    sloMetricService.observeProxyLqReady(v.getId());
                }
                if (hasProxyMp4(source.getId())) {
                    sloMetricService.observeProxyHqReady(v.getId());
                }
                if (hasVodMaster(source.getId())) {
                    sloMetricService.observeVodReady(v.getId());
                }
            }
        } catch (Exception ignore) {
            // метрики не должны ломать API статуса
        }
        return dto;
    }

    private void enrichArtifactReadiness(VideoStatusDTO dto, VideoAsset video, Attachment source) {
        // Passing true enables HLS ladder repair, so a status read can re-queue HLS;
        // isPipelineSettled passes false.
        List<VideoStatusDTO.ArtifactInfo> artifacts = collectArtifacts(video, source, true);
        dto.setArtifacts(artifacts.isEmpty() ? null : artifacts);
        boolean playable = dto.getPlayback() != null && Boolean.TRUE.equals(dto.getPlayback().getPlayable());
        long ready = artifacts.stream().filter(this::isArtifactReady).count();
        boolean allReady = !artifacts.isEmpty() && ready == artifacts.size();
        // Example: with 4 artifacts of which 3 are ready, percent is 75 and allReady is false.
        // With no artifacts at all, percent is 100 if playback is playable and 0 otherwise.
        int percent = artifacts.isEmpty() ? (playable ? 100 : 0) : (int) (ready * 100 / artifacts.size());
        // The blocker is the dependency reason, or else the error message, of the first not-ready
        // artifact that has either.
        String blocker = artifacts.stream().filter(a -> !isArtifactReady(a))
                .map(a -> a.getDependencyReason() != null ? a.getDependencyReason() : a.getErrorMessage())
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        dto.setReadiness(new VideoStatusDTO.ReadinessInfo(playable, allReady, percent, blocker));
    }

    public boolean isPipelineSettled(UUID videoId) {
        if (videoId == null) {
            return false;
        }
        VideoAsset video;
        try {
            video = resolveVideoAsset(videoId);
        } catch (IllegalArgumentException notFound) {
            return false;
        }
        Attachment source = attachmentRepo.findById(video.getSourceAttachmentId()).orElse(null);
        if (source == null) {
            return false;
        }
        // Settled means at least one artifact exists and each one reports terminal TRUE. No repair
        // runs here, so this check never writes.
        List<VideoStatusDTO.ArtifactInfo> artifacts = collectArtifacts(video, source, false);
        return !artifacts.isEmpty() && artifacts.stream().allMatch(a -> Boolean.TRUE.equals(a.getTerminal()));
    }

    /**
     * Builds the artifact list in a fixed order: PROXY, then HLS. Next come PREVIEW and STORYBOARD
     * when autogeneration is on, or three DISABLED placeholders when it is off. Lifecycle-service
     * artifacts come last.
     */
    private List<VideoStatusDTO.ArtifactInfo> collectArtifacts(VideoAsset video, Attachment source, boolean repairEvictedLadder) {
        List<VideoStatusDTO.ArtifactInfo> result = new ArrayList<>();
        UUID attachmentId = source.getId();
        boolean autogenDisabled = Boolean.TRUE.equals(video.getAutogenDisabled());
        // PROXY counts as ready when either the full or the 360p proxy exists, so readiness can
        // show it ready while playback still lacks the full proxy.
        addConverterArtifact(result, "PROXY", processingTaskRepo.findByAttachmentIdAndType(attachmentId, TaskTypeAtt.VOD_PROXY_MP4).orElse(null),
                hasProxyMp4(attachmentId) || hasProxy360Mp4(attachmentId));
        ProcessingTask hlsTask = processingTaskRepo.findByAttachmentIdAndType(attachmentId, TaskTypeAtt.VOD_HLS_CMAF).orElse(null);
        boolean hlsReady = hasVodMaster(attachmentId);
        // Repair is tried only when the master is missing both locally and in shared storage.
        // reorderEvictedLadder then acts only if the task says DONE.
        if (!hlsReady && repairEvictedLadder) {
            hlsTask = reorderEvictedLadder(attachmentId, hlsTask);
        }
        addConverterArtifact(result, "HLS", hlsTask, hlsReady);
        if (!autogenDisabled) {
            addConverterArtifact(result, "PREVIEW", processingTaskRepo.findByAttachmentIdAndType(attachmentId, TaskTypeAtt.VIDEO_PREVIEW).orElse(null), hasPreviewThumbs(attachmentId));
            addConverterArtifact(result, "STORYBOARD", processingTaskRepo.findByAttachmentIdAndType(attachmentId, TaskTypeAtt.VIDEO_STORYBOARD).orElse(null), hasStoryboard(attachmentId));
        }
        if (autogenDisabled) {
            // With autogeneration off, these types are reported as skipped by policy.
            // isArtifactReady counts that outcome as ready, so they never block allReady.
            for (String type : List.of("TRANSCRIPT", "SUBTITLES", "CHAPTERS")) {
                result.add(new VideoStatusDTO.ArtifactInfo(type, "DISABLED",
                        ArtifactAttemptOutcome.SKIPPED_BY_POLICY.name(), null, null, "DISABLED_BY_CONFIG", null, null, null));
            }
        }
        if (artifactLifecycleService != null) {
            artifactLifecycleService.list(attachmentId).forEach(a ->
                    result.add(new VideoStatusDTO.ArtifactInfo(
                            a.getArtifactType(), a.getStatus(), a.getOutcome(), a.getAttemptCount(),
                            a.getNextAttemptAt(), a.getDependencyReason(), a.getLastErrorCategory(),
                            a.getLastErrorMessage(), a.getUpdatedAt())));
        }
        return result;
    }

    private void addConverterArtifact(List<VideoStatusDTO.ArtifactInfo> result, String type,
                                      ProcessingTask task, boolean ready) {
        // No task and no file means nothing was requested, so the type is left out instead of
        // being shown as PENDING.
        if (task == null && !ready) {
            return;
        }
        String status;
        String outcome = null;
        String dependencyReason = null;
        String errorMessage = null;
        Date updatedAt = null;
        // An existing artifact wins over whatever the task row says, including ERROR.
        if (ready) {
            status = "READY";
            outcome = ArtifactAttemptOutcome.READY.name();
        } else if (task == null) {
            status = "PENDING";
        } else {
            updatedAt = task.getUpdatedAt();
            errorMessage = task.getErrorMessage();
            // An error message starting with WAITING_ means a dependency wait, not a failure. It
            // is checked before ERROR status, moved into dependencyReason and cleared as an error
            // message, so a task in ERROR with such a message still shows WAITING_DEPENDENCY.
            if (errorMessage != null && errorMessage.startsWith("WAITING_")) {
                status = "WAITING_DEPENDENCY";
                outcome = ArtifactAttemptOutcome.WAITING_DEPENDENCY.name();
                dependencyReason = errorMessage;
                errorMessage = null;
            } else if (task.getStatus() == TaskStatusAtt.ERROR) {
                status = "ERROR";
                outcome = ArtifactAttemptOutcome.TERMINAL_FAILURE.name();
            } else {
                // A DONE task whose file is missing lands here with status DONE, which
                // isArtifactReady does not count as ready. RETRY_SCHEDULED needs a PENDING task
                // with a next attempt time and at least one attempt made; a fresh PENDING task
                // with zero attempts gets no outcome.
                status = task.getStatus().name();
                outcome = task.getNextAttemptAt() != null
                        && task.getStatus() == TaskStatusAtt.PENDING
                        && task.getAttempts() != null
                        && task.getAttempts() > 0
                        ? ArtifactAttemptOutcome.RETRY_SCHEDULED.name() : null;
            }
        }
        result.add(new VideoStatusDTO.ArtifactInfo(type, status, outcome, null, null, dependencyReason, null, errorMessage, updatedAt));
    }

    /**
     * Ready means the artifact exists or was legitimately skipped. The NO_AUDIO, NO_SPEECH and
     * SKIPPED_BY_POLICY outcomes count as ready even without READY status.
     */
    private boolean isArtifactReady(VideoStatusDTO.ArtifactInfo artifact) {
        return artifact != null && ("READY".equals(artifact.getStatus())
                || ArtifactAttemptOutcome.NO_AUDIO.name().equals(artifact.getOutcome())
                || ArtifactAttemptOutcome.NO_SPEECH.name().equals(artifact.getOutcome())
                || ArtifactAttemptOutcome.SKIPPED_BY_POLICY.name().equals(artifact.getOutcome()));
    }

    /**
     * Only moves a non-terminal stored state to READY; a stored FAILED is never overwritten. A
     * save failure is logged and swallowed so status reads still succeed, and the in-memory asset
     * keeps READY for the rest of the request.
     */
    private void syncReadyStateIfNeeded(VideoAsset v, VideoStatusDTO.State derivedState) {
        // Контракт: если статус-слой уже вывел READY, VideoAsset не должен остаться PROCESSING навсегда.
        if (v == null || derivedState != VideoStatusDTO.State.READY) {
            return;
        }
        if (v.getState() == VideoState.READY || v.getState() == VideoState.FAILED) {
            return;
        }
        try {
            v.setState(VideoState.READY);
            v.setUpdatedAt(new Date());
            videoRepo.save(v);
        } catch (Exception e) {
            log.warn("Video status: failed to persist derived READY state for {}", v.getId(), e);
        }
    }

    private Derived derive(VideoAsset v, Attachment source, long received, long total, boolean capsAvailable) {
        // A stored FAILED wins over everything, including existing artifacts. Playback is built
        // with every converted output off and raw allowed, so the primary URL is the raw original.
        if (v.getState() == VideoState.FAILED) {
            VideoStatusDTO.PlaybackInfo pbOff = playbackFor(v, source, false, false, false, true, isBrowserPlayable(v, source));
            return new Derived(VideoStatusDTO.State.FAILED, null, pbOff, failureFromVideo(v));
        }

        // Uploaded needs a known positive total. With a total of 0 the asset stays UPLOADING
        // however many bytes arrive, because the stall check also requires a positive total.
        boolean uploaded = total > 0 && received >= total;

        if (!uploaded) {
            // The stall check comes before the proxy preview, so a stalled upload reports FAILED
            // even when a 360p proxy exists.
            if (isUploadStalled(v, received, total)) {
                return new Derived(VideoStatusDTO.State.FAILED, null, null, failureFromStalledUpload(v, received, total));
            }
            // During upload, only the 360p proxy can make the video playable, and only in FULL
            // mode with the flag on.
            if (v.getPipelineMode() == VideoPipelineMode.FULL && allowPlaybackDuringUpload) {
                boolean proxyLqReady = hasProxy360Mp4(source.getId());
                if (proxyLqReady) {
                    boolean rawPlayable = isBrowserPlayable(v, source);
                    VideoStatusDTO.PlaybackInfo pb = playbackForUploadPhase(v, source, proxyLqReady, rawPlayable);
                    return new Derived(VideoStatusDTO.State.UPLOADING, null, pb, null);
                }
            }
            return new Derived(VideoStatusDTO.State.UPLOADING, null, null, null);
        }

        // ===== Загрузка завершена (всё пришло) =====

        // 1) UPLOAD_ONLY -> READY только если источник действительно доступен для скачивания.
        if (v.getPipelineMode() == VideoPipelineMode.UPLOAD_ONLY) {
            boolean rawPlayable = isBrowserPlayable(v, source);
            // UPLOAD_ONLY is READY as soon as the source has a positive size in storage. Raw is
            // always primary there, whether or not the browser can play it; rawPlayable only
            // drives the format warning.
            if (!sourceAttachmentContentAvailable(source)) {
                return new Derived(VideoStatusDTO.State.FAILED, null, null, failureFromMissingSource(v, source));
            }
            VideoStatusDTO.PlaybackInfo pb = playbackFor(v, source, false, false, false, true, rawPlayable);
            return new Derived(VideoStatusDTO.State.READY, null, pb, null);
        }

        // 2) FULL
        boolean autogenDisabledLocal = Boolean.TRUE.equals(v.getAutogenDisabled());
        // The preview task is not looked up when autogeneration is off, so a preview error cannot
        // fail the video.
        ProcessingTask previews = autogenDisabledLocal ? null : processingTaskRepo.findByAttachmentIdAndType(source.getId(), TaskTypeAtt.VIDEO_PREVIEW).orElse(null);
        ProcessingTask proxyTask = processingTaskRepo.findByAttachmentIdAndType(source.getId(), TaskTypeAtt.VOD_PROXY_MP4).orElse(null);
        ProcessingTask vod = processingTaskRepo.findByAttachmentIdAndType(source.getId(), TaskTypeAtt.VOD_HLS_CMAF).orElse(null);

        // With autogeneration off, previews count as ready for processingInfo's all-done check.
        boolean previewsReady = autogenDisabledLocal ? true : hasPreviewThumbs(source.getId());
        boolean proxyLqReady = hasProxy360Mp4(source.getId());
        boolean proxyReady = hasProxyMp4(source.getId());
        boolean vodReady = hasVodMaster(source.getId());
        boolean rawPlayable = isBrowserPlayable(v, source);
        // A missing source is fatal only when no converted output exists. If a proxy or HLS
        // exists, the video goes on with those.
        if (!sourceAttachmentContentAvailable(source) && !vodReady && !proxyReady && !proxyLqReady) {
            return new Derived(VideoStatusDTO.State.FAILED, null, null, failureFromMissingSource(v, source));
        }

        // Audio-only: только доставка оригинала. HLS/preview/storyboard для них не имеют смысла.
        boolean audioOnly = isAudioOnly(v, source);
        // Audio files bypass the converter steps. They are READY when the browser can play the
        // original and PROCESSING otherwise, with no processing info. A missing source fails them
        // even if a proxy or master exists.
        if (audioOnly) {
            if (!sourceAttachmentContentAvailable(source)) {
                return new Derived(VideoStatusDTO.State.FAILED, null, null, failureFromMissingSource(v, source));
            }
            VideoStatusDTO.PlaybackInfo pb = playbackFor(v, source, false, false, false, rawPlayable, rawPlayable);
            return new Derived(rawPlayable ? VideoStatusDTO.State.READY : VideoStatusDTO.State.PROCESSING, null, pb, null);
        }

        // Если обработка упала — показываем FAILED.
        if ((!autogenDisabledLocal && isError(previews)) || isError(vod)) {
            // Errors in the preview or HLS task fail the whole video, but a proxy task error does
            // not. Playback here still allows raw primary, with any existing HLS or proxy ranked
            // ahead of it.
            VideoStatusDTO.FailureInfo f = failureFromTasks(v.getId(), v.getSourceAttachmentId(), previews, vod);
            VideoStatusDTO.PlaybackInfo pb = playbackFor(v, source, vodReady, proxyLqReady, proxyReady, true, rawPlayable);
            return new Derived(VideoStatusDTO.State.FAILED, null, pb, f);
        }

        // ===== Playback для UI =====
        boolean sourceFinal = v.getState() == VideoState.READY;
        // Raw becomes primary when the browser can play it and the file is small enough, the
        // converter is down, or the asset is already stored READY. For example, with the converter
        // up and the asset stored PROCESSING, a file one byte over rawEarlyPlayMaxBytes gets no
        // raw primary and waits for a proxy.
        boolean allowRawPrimary = rawPlayable
                && total > 0
                && (total <= rawEarlyPlayMaxBytes || !capsAvailable || sourceFinal);

        boolean playable = vodReady || proxyReady || proxyLqReady || allowRawPrimary;
        // Raw is playable and no converter is available, so nothing further can run now and no
        // processing block is reported.
        boolean edgeAlreadyBrowserPlayable = allowRawPrimary && !capsAvailable;

        boolean hasConverterWork = previews != null || proxyTask != null || vod != null;
        // processing is also null for an asset already stored READY that is playable and has
        // neither converter tasks nor converted output. Otherwise processingInfo decides, and it
        // returns null once every output is ready.
        VideoStatusDTO.ProcessingInfo proc = edgeAlreadyBrowserPlayable
                ? null
                : (v.getState() == VideoState.READY && playable && !hasConverterWork && !proxyLqReady && !proxyReady && !vodReady
                ? null
                : processingInfo(previews, proxyTask, vod, previewsReady, autogenDisabledLocal, proxyLqReady, proxyReady, vodReady, capsAvailable));

        VideoStatusDTO.PlaybackInfo pb = playbackFor(v, source, vodReady, proxyLqReady, proxyReady, allowRawPrimary, rawPlayable);

        // Таймлайн/превью и VOD — best-effort: показываем READY, если можно сразу воспроизвести.
        VideoStatusDTO.State outState = playable ? VideoStatusDTO.State.READY : VideoStatusDTO.State.PROCESSING;
        VideoStatusDTO.FailureInfo soft = null;
        // Any playable source, even raw, makes the state READY, while previews, storyboard or HLS
        // may still be in progress. The proxy-failure note is built only when nothing is playable,
        // and the state then stays PROCESSING.
        if (!playable && isError(proxyTask)) {
            String msg = (proxyTask.getErrorMessage() == null || proxyTask.getErrorMessage().isBlank())
                    ? "Не удалось создать proxy для быстрого старта. Продолжаем готовить поток (HLS)."
                    : proxyTask.getErrorMessage();
            soft = new VideoStatusDTO.FailureInfo(
                    "PROXY_FAILED",
                    msg,
                    List.of(
                            new VideoStatusDTO.Action("retry", "Повторить обработку", "/v1/videos/" + v.getId() + "/retry"),
                            new VideoStatusDTO.Action("open_raw", "Открыть оригинал", "/v1/videos/" + v.getId() + "/raw"),
                            new VideoStatusDTO.Action("download", "Скачать", "/v1/attachments/" + source.getId())
                    )
            );
        }

        return new Derived(outState, proc, pb, soft);
    }

    /**
     * Загрузка осталась неполной и уже ничего не двигается.
     * Держимся строго: только UPLOADING, активности давно не было, и таймаут включен.
     * Тогда state -> FAILED + UPLOAD_STALLED.
     */
    private boolean isUploadStalled(VideoAsset v, long received, long total) {
        // Example: with the default 1,800,000 ms, an UPLOADING asset holding 40 of 100 bytes whose
        // last upload update was 1,900,000 ms ago is stalled; at 1,700,000 ms it is not.
        if (uploadStalledAfterMs <= 0) {
            return false;
        }
        if (v.getState() != VideoState.UPLOADING) {
            return false;
        }
        if (total <= 0 || received >= total) {
            return false;
        }
        // Activity time falls back from uploadUpdatedAt to updatedAt to createdAt. With none of
        // them set, the upload is never treated as stalled.
        Date activityTs = v.getUploadUpdatedAt();
        if (activityTs == null) {
            activityTs = v.getUpdatedAt() != null ? v.getUpdatedAt() : v.getCreatedAt();
        }
        if (activityTs == null) {
            return false;
        }
        long ageMs = System.currentTimeMillis() - activityTs.getTime();
        return ageMs >= uploadStalledAfterMs;
    }

    private VideoStatusDTO.FailureInfo failureFromStalledUpload(VideoAsset v, long received, long total) {
        // The message reports the exact byte counts. The reupload action carries no URL, unlike
        // the status action.
        String msg = "Загрузка видео прервалась до завершения. Получено " + received + " из " + total
                + " байт; обработка не запускалась. Повторите загрузку файла.";
        return new VideoStatusDTO.FailureInfo(
                "UPLOAD_STALLED",
                msg,
                List.of(
                        new VideoStatusDTO.Action("reupload", "Повторить загрузку файла", null),
                        new VideoStatusDTO.Action("status", "Проверить состояние", "/v1/videos/" + v.getId() + "/status")
                )
        );
    }

    /**
     * Источник считается доступным, только если storage сообщает положительный размер содержимого.
     */
    private boolean sourceAttachmentContentAvailable(Attachment source) {
        // Without a storage type the result is false without asking storage. Any exception from
        // the size lookup also counts as missing, so unreachable storage leads derive to
        // SOURCE_MISSING when no converted output exists.
        if (source == null || source.getStorageType() == null) {
            return false;
        }
        try {
            return attachmentService.getAttachmentContentSize(source, false)
                    .filter(size -> size > 0L)
                    .isPresent();
        } catch (Exception ignore) {
            return false;
        }
    }

    private VideoStatusDTO.FailureInfo failureFromMissingSource(VideoAsset v, Attachment source) {
        // Used by the UPLOAD_ONLY, FULL and audio-only branches of derive alike.
        String msg = "Исходный файл видео недоступен в хранилище, а playable proxy/HLS ещё не создан. "
                + "Обработка не может продолжиться без повторной загрузки файла.";
        return new VideoStatusDTO.FailureInfo(
                "SOURCE_MISSING",
                msg,
                List.of(
                        new VideoStatusDTO.Action("reupload", "Повторить загрузку файла", null),
                        new VideoStatusDTO.Action("status", "Проверить состояние", "/v1/videos/" + v.getId() + "/status"),
                        new VideoStatusDTO.Action("download", "Скачать", "/v1/attachments/" + (source == null ? "" : source.getId()))
                )
        );
    }

    private VideoStatusDTO.PlaybackInfo playbackFor(VideoAsset v,
                                                    Attachment source,
                                                    boolean vodReady,
                                                    boolean proxyLqReady,
                                                    boolean proxyReady,
                                                    boolean allowRawPrimary,
                                                    boolean rawPlayable) {
        // primary не указывает на HLS, пока master не готов.
        String rawUrl = "/v1/videos/" + v.getId() + "/raw";
        String proxyLqUrl = proxyLqReady ? ("/v1/vod/" + source.getId() + "/proxy_360.mp4") : null;
        String proxyUrl = proxyReady ? ("/v1/vod/" + source.getId() + "/proxy.mp4") : null;
        String vodUrl = vodReady ? ("/v1/vod/" + source.getId() + "/master.m3u8") : null;

        // Priority is HLS master, then full proxy, then 360p proxy, then raw when allowed. For
        // example, with only the 360p proxy ready, primary is proxy_360.mp4; with nothing ready
        // and raw not allowed, primary is null and playable is false.
        String primary = vodReady
                ? vodUrl
                : (proxyReady
                ? proxyUrl
                : (proxyLqReady
                ? proxyLqUrl
                : (allowRawPrimary ? rawUrl : null)));

        // fallback всегда raw.
        String fallback = rawUrl;
        // The raw and fallback URLs are always set here, even when raw is not allowed as primary.
        // playbackForUploadPhase clears the fallback afterwards.
        String download = "/v1/attachments/" + source.getId();

        VideoStatusDTO.PlaybackInfo pb = new VideoStatusDTO.PlaybackInfo();
        pb.setPrimaryUrl(primary);
        pb.setProxyLowUrl(proxyLqUrl);
        pb.setProxyLowReady(proxyLqReady);
        pb.setProxyUrl(proxyUrl);
        pb.setProxyReady(proxyReady);
        pb.setRawUrl(rawUrl);
        pb.setFallbackUrl(fallback);
        pb.setDownloadUrl(download);
        pb.setMime(source.getContentType());
        // supportsRange is reported as true unconditionally. fastStart is true when any converted
        // output exists and null, not false, otherwise.
        pb.setSupportsRange(true);
        pb.setFastStart((vodReady || proxyReady || proxyLqReady) ? true : null);
        pb.setOptimizedReady(vodReady);
        pb.setRawPlayable(rawPlayable);
        pb.setPlayable(primary != null);
        return pb;
    }

    private VideoStatusDTO.PlaybackInfo playbackForUploadPhase(
            VideoAsset v,
            Attachment source,
            boolean proxyLqReady,
            boolean rawPlayable) {
        // Only the 360p proxy can be ready and raw is never allowed as primary here, so primary is
        // the 360p proxy or null.
        VideoStatusDTO.PlaybackInfo pb = playbackFor(v, source, false, proxyLqReady, false, false, rawPlayable);
        if (pb != null && Boolean.TRUE.equals(pb.getProxyLowReady())) {
            // The duration comes from the proxy meta file. If that gives no positive value, the
            // configured maximum is used; for example, no meta file and the default 120 gives 120.
            Double dur = readProxy360DurationSec(source.getId());
            if (dur == null || dur <= 0) {
                dur = proxyFromUploadLqMaxSeconds > 0 ? proxyFromUploadLqMaxSeconds : null;
            }
            pb.setPreviewDurationSec(dur);
        }
        // Во время загрузки не раскрываем оригинал/полное скачивание.
        pb.setDownloadUrl(null);
        pb.setFallbackUrl(null);
        return pb;
    }

    /**
     * Example: with autogeneration on, previews and the 360p proxy ready but neither the full
     * proxy nor HLS, 2 of 4 steps are done, giving 50%. A DONE proxy task counts for both proxy
     * steps even if neither file exists. With autogeneration off there are 3 steps, so 1 done
     * rounds 33.3 to 33.
     */
    private VideoStatusDTO.ProcessingInfo processingInfo(
            ProcessingTask previews,
            ProcessingTask proxy,
            ProcessingTask vod,
            boolean previewsReady,
            boolean autogenDisabled,
            boolean proxyLqReady,
            boolean proxyReady,
            boolean vodReady,
            boolean capsAvailable) {

        // Тонкость: если всё уже готово — processing = null.
        boolean allDone = previewsReady && proxyLqReady && proxyReady && vodReady;
        // allDone needs previews ready, which derive forces true when autogeneration is off, plus
        // all three video outputs.
        if (allDone) {
            return null;
        }

        int stepsTotal = autogenDisabled ? 3 : 4;
        int stepsDone = 0;
        if (!autogenDisabled && (previewsReady || isDone(previews))) stepsDone++;
        if (proxyLqReady || isDone(proxy)) stepsDone++;
        if (proxyReady || isDone(proxy)) stepsDone++;
        if (vodReady || isDone(vod)) stepsDone++;
        int pct = (int) Math.round((stepsDone * 100.0) / stepsTotal);

        VideoStatusDTO.ProcessingStage stage;
        String msg;
        // Stages are tested in order and the first match wins: worker offline with a pending task;
        // proxy failed without 360p; 360p missing; full proxy missing and not failed; previews
        // pending; HLS task DONE but master missing; otherwise HLS packaging. A failed proxy task
        // therefore skips both proxy stages.
        if (!capsAvailable && (isPending(previews) || isPending(proxy) || isPending(vod))) {
            stage = VideoStatusDTO.ProcessingStage.QUEUED;
            msg = "Ожидаем воркер конвертации (worker offline).";
        } else if (!proxyLqReady && isError(proxy)) {
            stage = VideoStatusDTO.ProcessingStage.PACKAGING;
            msg = "Proxy для быстрого старта не удалось создать. Продолжаем готовить поток (HLS).";
        } else if (!proxyLqReady) {
            stage = VideoStatusDTO.ProcessingStage.PROXY_LQ;
            msg = "Готовим быстрый предпросмотр (360p proxy) для мгновенного старта.";
        } else if (!proxyReady && !isError(proxy)) {
            stage = VideoStatusDTO.ProcessingStage.PROXY_HQ;
            msg = "Улучшаем качество предпросмотра (720p proxy), чтобы смотреть было комфортнее.";
        } else if (!autogenDisabled && !previewsReady && !isDone(previews)) {
            stage = VideoStatusDTO.ProcessingStage.THUMBNAILS;
            msg = "Генерируем превью (обложки).";
        } else if (!vodReady && isDone(vod)) {
            stage = VideoStatusDTO.ProcessingStage.PACKAGING;
            msg = "Потоковая версия ещё публикуется. Временно используем proxy MP4.";
        } else {
            stage = VideoStatusDTO.ProcessingStage.PACKAGING;
            msg = "Готовим версию для потокового просмотра (HLS) для стабильной перемотки и качества.";
        }

        return new VideoStatusDTO.ProcessingInfo(stage, pct, msg, null);
    }

    /**
     * A null task counts as neither pending, done nor error, so a missing task row never selects a
     * stage by itself.
     */
    private static boolean isPending(ProcessingTask t) {
        return t != null && t.getStatus() == TaskStatusAtt.PENDING;
    }

    private static boolean isDone(ProcessingTask t) {
        return t != null && t.getStatus() == TaskStatusAtt.DONE;
    }

    private static boolean isError(ProcessingTask t) {
        return t != null && t.getStatus() == TaskStatusAtt.ERROR;
    }

    /**
     * Handles an HLS output that disappeared after its task finished. A DONE task is set back to
     * PENDING with its error cleared so a worker can rebuild it; a task in any other status is
     * returned untouched. A save failure is logged with the exception type only, and the original
     * task is returned.
     */
    private ProcessingTask reorderEvictedLadder(UUID attachmentId, ProcessingTask hlsTask) {
        if (!isDone(hlsTask)) {
            return hlsTask;
        }
        try {
            hlsTask.setStatus(TaskStatusAtt.PENDING);
            hlsTask.setErrorMessage(null);
            hlsTask.setUpdatedAt(new Date());
            ProcessingTask repaired = processingTaskRepo.save(hlsTask);
            log.info("Лестница качеств заказана заново: её убрали по сроку. attachmentId={}", attachmentId);
            return repaired;
        } catch (Exception failure) {
            log.warn("Не смог заказать пересборку лестницы. attachmentId={} errorType={}",
                    attachmentId, failure.getClass().getSimpleName());
            return hlsTask;
        }
    }

    /**
     * The local check runs first, then shared storage. Any exception from the remote probe counts
     * as not ready.
     */
    private boolean hasVodMaster(UUID attachmentId) {
        if (hasVodMasterLocal(attachmentId)) {
            return true;
        }
        try {
            VodSharedStorage.ReadyResult r = vodSharedStorage.probeReady(attachmentId);
            return r != null && r.ready();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * A local master is ready only if it is non-empty and lists at least one variant. Each variant
     * manifest must also lie under the output directory, be non-empty and pass
     * isVariantManifestReady; one bad variant makes the whole master not ready.
     */
    private boolean hasVodMasterLocal(UUID attachmentId) {
        try {
            Path root = vodPathHelper.outDir(attachmentId).toAbsolutePath().normalize();
            Path master = vodPathHelper.masterManifest(attachmentId).toAbsolutePath().normalize();
            if (!Files.exists(master) || Files.size(master) <= 0) {
                return false;
            }
            List<String> refs = playlistRefs(master);
            if (refs.isEmpty()) {
                return false;
            }
            for (String ref : refs) {
                Path variantManifest = resolveManifestRef(master, ref);
                if (!isPathInside(root, variantManifest) || !Files.exists(variantManifest) || Files.size(variantManifest) <= 0) {
                    return false;
                }
                if (!isVariantManifestReady(root, variantManifest)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * A variant is ready when every EXT-X-MAP init file and every segment line resolve under root
     * to a non-empty file, and at least one segment exists. A playlist of tags only, or an
     * EXT-X-MAP without a URI, is not ready. Tags other than EXT-X-MAP are skipped.
     */
    private boolean isVariantManifestReady(Path root, Path variantManifest) {
        try {
            List<String> lines = Files.readAllLines(variantManifest);
            boolean hasSegment = false;
            for (String raw : lines) {
                String line = raw == null ? "" : raw.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#EXT-X-MAP:")) {
                    String mapUri = extractMapUri(line);
                    if (mapUri == null || mapUri.isBlank()) {
                        return false;
                    }
                    Path init = resolveManifestRef(variantManifest, mapUri);
                    if (!isPathInside(root, init) || !Files.exists(init) || Files.size(init) <= 0) {
                        return false;
                    }
                    continue;
                }
                if (line.startsWith("#")) {
                    continue;
                }
                Path seg = resolveManifestRef(variantManifest, line);
                if (!isPathInside(root, seg) || !Files.exists(seg) || Files.size(seg) <= 0) {
                    return false;
                }
                hasSegment = true;
            }
            return hasSegment;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Returns every non-blank line of the manifest that does not start with #. URI attributes
     * inside tags are not collected. A read error returns an empty list, which hasVodMasterLocal
     * treats as not ready.
     */
    private List<String> playlistRefs(Path manifest) {
        try {
            List<String> refs = new ArrayList<>();
            for (String raw : Files.readAllLines(manifest)) {
                String line = raw == null ? "" : raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                refs.add(line);
            }
            return refs;
        } catch (Exception ignore) {
            return Collections.emptyList();
        }
    }

    /**
     * Only the first quoted URI attribute on the line is used; the result is null when there is
     * none.
     */
    private String extractMapUri(String extXMapLine) {
        Matcher m = EXT_X_MAP_URI.matcher(extXMapLine);
        return m.find() ? m.group(1) : null;
    }

    /**
     * The fragment is cut off and, through URI parsing, so is any query; the remaining path is
     * resolved against the manifest's directory. For example, seg1.m4s?x=1 resolves to seg1.m4s
     * beside the manifest. A ref that cannot be parsed as a URI throws, and callers turn that into
     * not ready. An absolute path replaces the directory and is then rejected by isPathInside
     * unless it lies under root.
     */
    private Path resolveManifestRef(Path manifest, String ref) {
        String clean = sanitizeManifestRef(ref);
        URI uri = URI.create(clean);
        String path = (uri.getPath() == null || uri.getPath().isBlank()) ? clean : uri.getPath();
        return manifest.getParent().resolve(path).normalize();
    }

    /**
     * For example, " seg.m4s#t=10 " becomes "seg.m4s", and null becomes an empty string.
     */
    private String sanitizeManifestRef(String ref) {
        String clean = ref == null ? "" : ref.trim();
        int i = clean.indexOf('#');
        if (i >= 0) {
            clean = clean.substring(0, i);
        }
        return clean.trim();
    }

    /**
     * Path.startsWith compares whole name elements, so root /a/vod accepts /a/vod/x but not
     * /a/vod2/x. Normalizing first removes .. segments before the comparison.
     */
    private boolean isPathInside(Path root, Path candidate) {
        try {
            Path normalizedRoot = root.toAbsolutePath().normalize();
            Path normalizedCandidate = candidate.toAbsolutePath().normalize();
            return normalizedCandidate.startsWith(normalizedRoot);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Either a non-empty local proxy.mp4 or a shared-storage object reported as existing counts.
     * Local I/O errors fall through to the shared check.
     */
    private boolean hasProxyMp4(UUID attachmentId) {
        try {
            Path p = vodPathHelper.proxyMp4(attachmentId);
            if (Files.exists(p) && Files.size(p) > 0) return true;
        } catch (Exception ignore) {}
        try {
            VodSharedStorage.ProbeResult r = vodSharedStorage.probe(attachmentId, "proxy.mp4");
            return r != null && r.exists();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Same rule as hasProxyMp4, applied to the proxy_360.mp4 name.
     */
    private boolean hasProxy360Mp4(UUID attachmentId) {
        try {
            Path p = vodPathHelper.proxy360Mp4(attachmentId);
            if (Files.exists(p) && Files.size(p) > 0) return true;
        } catch (Exception ignore) {}
        try {
            VodSharedStorage.ProbeResult r = vodSharedStorage.probe(attachmentId, "proxy_360.mp4");
            return r != null && r.exists();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Returns durationSec only when it is present, finite and positive. A missing file, missing
     * field, unreadable JSON or a non-positive number all give null.
     */
    private Double readProxy360DurationSec(UUID attachmentId) {
        try {
            Path meta = vodPathHelper.proxy360Meta(attachmentId);
            if (meta == null || !Files.exists(meta)) {
                return null;
            }
            JsonNode node = OM.readTree(meta.toFile());
            if (node == null || !node.has("durationSec")) {
                return null;
            }
            double d = node.get("durationSec").asDouble();
            if (Double.isFinite(d) && d > 0) {
                return d;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * True when any preview row has a non-negative order number. Only rows are checked here, not
     * image files, and a repository error gives false.
     */
    private boolean hasPreviewThumbs(UUID attachmentId) {
        try {
            List<Preview> ps = previewRepo.findByAttachmentIdOrderByOrderNumber(attachmentId);
            return ps.stream().anyMatch(p -> p.getOrderNumber() != null && p.getOrderNumber() >= 0);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Walks the previews in repository order and returns the info of the first one with a valid
     * order number and an available file. If none matches, it falls back to the first info.
     */
    private VideoStatusDTO.PreviewInfo firstAvailablePreviewInfo(List<Preview> previews,
                                                                 List<VideoStatusDTO.PreviewInfo> infos) {
        if (infos == null || infos.isEmpty()) return null;
        if (previews == null || previews.isEmpty()) return infos.get(0);
        for (Preview preview : previews) {
            if (preview.getOrderNumber() == null || preview.getOrderNumber() < 0) continue;
            if (!isPreviewAssetAvailable(preview)) continue;
            for (VideoStatusDTO.PreviewInfo info : infos) {
                if (preview.getId().equals(info.getId())) {
                    return info;
                }
            }
        }
        return infos.get(0);
    }

    /**
     * A local storyboard needs the VTT, the meta file, the first sheet and every declared sheet;
     * otherwise shared storage is asked. Any exception gives false.
     */
    private boolean hasStoryboard(UUID attachmentId) {
        try {
            boolean localReady = java.nio.file.Files.exists(previewPathHelper.storyboardVtt(attachmentId))
                    && java.nio.file.Files.exists(previewPathHelper.storyboardMeta(attachmentId))
                    && java.nio.file.Files.exists(previewPathHelper.storyboardSheet(attachmentId, 0))
                    && allDeclaredSheetsPresent(attachmentId);
            if (localReady) return true;
            StoryboardSharedStorage.ReadyResult r = storyboardSharedStorage.probeReady(attachmentId);
            return r != null && r.ready();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Storyboard считается готовым только когда физически лежат ВСЕ спрайты, которые объявлены
     * в meta.sheetCount/meta.sheets. Иначе часть превью в scrubber'е будет без картинки.
     * Если meta.json не читается — не блокируем.
     */
    private boolean allDeclaredSheetsPresent(UUID attachmentId) {
        try {
            java.nio.file.Path meta = previewPathHelper.storyboardMeta(attachmentId);
            if (!java.nio.file.Files.exists(meta)) return false;
            com.fasterxml.jackson.databind.JsonNode root =
                    new com.fasterxml.jackson.databind.ObjectMapper().readTree(java.nio.file.Files.readString(meta));
            // sheetCount wins, then sheets, then 0. For example, sheetCount 3 requires sheets 0, 1
            // and 2, while a missing count or a count of 1 relies on sheet 0, which the caller
            // already checked.
            int declared = root.path("sheetCount").asInt(root.path("sheets").asInt(0));
            if (declared <= 1) return true; // 0/1 — достаточно sheet 0 (уже проверен)
            for (int i = 0; i < declared; i++) {
                if (!java.nio.file.Files.exists(previewPathHelper.storyboardSheet(attachmentId, i))) {
                    log.warn("Storyboard is incomplete: sheet {} of {} is missing. attachmentId={}",
                            i, declared, attachmentId);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true; // best-effort: не блокируем READY только из-за проблем чтения meta
        }
    }

    /**
     * A blank path counts as unavailable. A local candidate that is a non-empty regular file is
     * enough; otherwise shared storage is probed with the stored path.
     */
    private boolean isPreviewAssetAvailable(Preview preview) {
        if (preview == null) return false;
        String storagePath = preview.getStoragePath();
        if (storagePath == null || storagePath.isBlank()) return false;
        Path local = resolvePreviewPath(storagePath);
        if (local != null) return true;
        PreviewSharedStorage.ProbeResult r = previewSharedStorage.probe(storagePath);
        return r != null && r.exists();
    }

    /**
     * Applies the same rule as isPreviewAssetAvailable to the hover path.
     */
    private boolean hasHoverAssetAvailable(Preview preview) {
        if (preview == null) return false;
        String hoverPath = preview.getHoverStoragePath();
        if (hoverPath == null || hoverPath.isBlank()) return false;
        Path local = resolvePreviewPath(hoverPath);
        if (local != null) return true;
        PreviewSharedStorage.ProbeResult r = previewSharedStorage.probe(hoverPath);
        return r != null && r.exists();
    }

    /**
     * Returns the first candidate that is a non-empty regular file, or null. An I/O error on one
     * candidate moves on to the next.
     */
    private Path resolvePreviewPath(String storagePath) {
        List<Path> candidates = resolvePreviewPathCandidates(storagePath, previewPathHelper.getRoot());
        for (Path candidate : candidates) {
            try {
                if (Files.isRegularFile(candidate) && Files.size(candidate) > 0L) {
                    return candidate;
                }
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Absolute paths are used as given. A relative path is tried under the preview root and, when
     * its first element is previews in any letter case, also with that element removed. For
     * example, previews/a/b.jpg under root R gives R/previews/a/b.jpg, then R/a/b.jpg.
     */
    private static List<Path> resolvePreviewPathCandidates(String storagePath, Path previewRoot) {
        List<Path> out = new ArrayList<>(3);
        if (storagePath == null || storagePath.isBlank() || previewRoot == null) {
            return out;
        }
        try {
            Path root = previewRoot.toAbsolutePath().normalize();
            Path p = Paths.get(storagePath);
            if (p.isAbsolute()) {
                out.add(p.toAbsolutePath().normalize());
                return out;
            }
            Path norm = p.normalize();
            out.add(root.resolve(norm).normalize());
            if (norm.getNameCount() > 0 && "previews".equalsIgnoreCase(norm.getName(0).toString())) {
                Path withoutPrefix = (norm.getNameCount() == 1) ? Paths.get("") : norm.subpath(1, norm.getNameCount());
                out.add(root.resolve(withoutPrefix).normalize());
            }
        } catch (Exception ignore) {
        }
        return out;
    }

    /**
     * Returns the size of the in-progress file in .video_uploads under the file storage location,
     * named after the source file name plus .part. Only the last name element is used. A blank
     * name, a path outside the staging directory, a missing file or any exception, such as a null
     * file name, gives 0.
     */
    private long stagingPartSize(Attachment source) {
        try {
            Path base = Paths.get(externalConfig.getFileStorageLocation()).toAbsolutePath().normalize();
            Path stagingDir = base.resolve(".video_uploads").normalize();
            String safeName = Paths.get(source.getFileName()).getFileName().toString();
            if (safeName.isBlank()) return 0;
            Path part = stagingDir.resolve(safeName + ".part").normalize();
            if (!part.startsWith(stagingDir)) return 0;
            return Files.exists(part) ? Files.size(part) : 0;
        } catch (Exception ignore) {
            return 0;
        }
    }

    /**
     * Gives an integer percent clamped to 0..100. A total of 0 or less gives 0, and received above
     * total gives 100, as with 150 of 100.
     */
    private static int percent(long received, long total) {
        if (total <= 0) return 0;
        long p = (received * 100) / total;
        if (p < 0) p = 0;
        if (p > 100) p = 100;
        return (int) p;
    }

    /**
     * Returns seconds since the epoch, or 0 for null.
     */
    private static long epoch(Date d) {
        return d == null ? 0 : (d.getTime() / 1000L);
    }

    /**
     * Computes average bytes per second since the upload started, with elapsed time at least 1 ms
     * to avoid dividing by zero; -1 means unknown.
     */
    private static long estimateSpeedBps(Date startedAt, long received) {
        if (startedAt == null || received <= 0) return -1;
        long elapsedMs = Math.max(1L, new Date().getTime() - startedAt.getTime());
        return received * 1000L / elapsedMs;
    }

    /**
     * Divides the remaining bytes by the speed and truncates. The result is 0 when nothing is
     * left, even without a speed, and -1 when the total or the speed is unknown.
     */
    private static long estimateEtaSec(long total, long received, long speedBps) {
        if (total <= 0) return -1;
        long left = Math.max(0, total - received);
        if (left == 0) return 0;
        if (speedBps <= 0) return -1;
        return left / speedBps;
    }

    /**
     * Decides from the attachment content type and the asset extension; a null source passes a
     * null content type.
     */
    private static boolean isBrowserPlayable(VideoAsset v, Attachment source) {
        return MediaKinds.isBrowserPlayable(source == null ? null : source.getContentType(), v.getExt());
    }

    private static boolean isAudioOnly(VideoAsset v, Attachment source) {
        return MediaKinds.isAudioOnly(source == null ? null : source.getContentType(), v.getExt());
    }

    /**
     * Uses the stored error code and message when set, with generic defaults otherwise.
     */
    private VideoStatusDTO.FailureInfo failureFromVideo(VideoAsset v) {
        List<VideoStatusDTO.Action> actions = new ArrayList<>();
        actions.add(new VideoStatusDTO.Action("retry", "Повторить", "/v1/videos/" + v.getId() + "/retry"));
        actions.add(new VideoStatusDTO.Action("download", "Скачать", "/v1/attachments/" + v.getSourceAttachmentId()));
        return new VideoStatusDTO.FailureInfo(
                v.getErrorCode() == null ? "ERR_VIDEO" : v.getErrorCode(),
                v.getErrorMessage() == null ? "Видео недоступно" : v.getErrorMessage(),
                actions
        );
    }

    /**
     * The HLS task's message is preferred over the preview task's. The code is always
     * ERR_VIDEO_PROCESSING, and the actions offer the raw original and a download but no retry.
     */
    private VideoStatusDTO.FailureInfo failureFromTasks(UUID videoId, UUID sourceAttachmentId, ProcessingTask previews, ProcessingTask vod) {
        String msg = "Ошибка обработки видео.";
        String code = "ERR_VIDEO_PROCESSING";
        if (vod != null && vod.getErrorMessage() != null && !vod.getErrorMessage().isBlank()) {
            msg = vod.getErrorMessage();
        } else if (previews != null && previews.getErrorMessage() != null && !previews.getErrorMessage().isBlank()) {
            msg = previews.getErrorMessage();
        }
        List<VideoStatusDTO.Action> actions = new ArrayList<>();
        actions.add(new VideoStatusDTO.Action("open_raw", "Открыть оригинал", "/v1/videos/" + videoId + "/raw"));
        actions.add(new VideoStatusDTO.Action("download", "Скачать оригинал", "/v1/attachments/" + sourceAttachmentId));
        return new VideoStatusDTO.FailureInfo(code, msg, actions);
    }

    /** Внутренний результат derive: state + processing + playback + failure. */
    private record Derived(
            VideoStatusDTO.State state,
            VideoStatusDTO.ProcessingInfo processing,
            VideoStatusDTO.PlaybackInfo playback,
            VideoStatusDTO.FailureInfo failure
    ) {}
}
