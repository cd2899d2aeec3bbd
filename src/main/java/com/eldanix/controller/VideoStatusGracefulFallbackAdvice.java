package com.eldanix.controller;

import com.eldanix.dto.video.VideoStatusDTO;
import com.eldanix.model.VideoVersion;
import com.eldanix.repository.VideoVersionRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Видео.Версии — мягкий фолбэк:
 * если в /status пришёл state=PROCESSING и playback.playable не true,
 * но у видео есть предыдущая активированная версия — добавляем action "open_previous"
 * в failure.actions и предупреждение в warnings.
 *
 * Уровень устойчивости: best-effort, никогда не ломаем основной JSON.
 */
@RestControllerAdvice
@RequiredArgsConstructor
public class VideoStatusGracefulFallbackAdvice implements ResponseBodyAdvice<Object> {

    private final VideoVersionRepository versionRepo;

    /**
     * Defaults to true when the property is absent.
     */
    @Value("${video.versioning.gracefulFallback.enabled:true}")
    private boolean enabled;

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Принимаем все ответы; фильтрация по пути /v1/videos/*/status — в beforeBodyWrite.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body,
                                  MethodParameter returnType,
                                  MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request,
                                  ServerHttpResponse response) {
        if (!enabled) return body;
        if (!(body instanceof VideoStatusDTO dto)) return body;

        // Проверяем путь /v1/videos/.../status
        String path = request.getURI() != null ? request.getURI().getPath() : null;
        if (path == null || !path.contains("/v1/videos/") || !path.endsWith("/status")) {
            return body;
        }

        // Проверяем доменные условия: PROCESSING + playback.playable не true
        if (dto.getState() != VideoStatusDTO.State.PROCESSING) return body;
        // Without a playback block, no fallback is offered.
        if (dto.getPlayback() == null) return body;
        Boolean playable = dto.getPlayback().getPlayable();
        if (Boolean.TRUE.equals(playable)) return body; // проигрываемо — фолбэк не нужен

        UUID videoId = dto.getVideoId();
        if (videoId == null) return body;

        try {
            // Находим активную версию
            Optional<VideoVersion> activeOpt = versionRepo.findByVideoIdAndActiveTrue(videoId);
            // Without an active version there is nothing to fall back from.
            if (activeOpt.isEmpty()) return body;
            VideoVersion active = activeOpt.get();

            // Если в dto указан sourceAttachmentId — убеждаемся, что активная версия соответствует
            if (dto.getSourceAttachmentId() != null
                    && active.getAttachmentId() != null
                    && !Objects.equals(dto.getSourceAttachmentId(), active.getAttachmentId())) {
                // Статус относится к другой (не активной) версии — не трогаем
                return body;
            }

            // Ищем предыдущую версию: активированную, не отменённую, не равную текущей, с максимальным activatedAt
            Optional<VideoVersion> prevOpt =
                    versionRepo.findFirstByVideoIdAndIdNotAndActivatedAtNotNullAndCancelledFalseOrderByActivatedAtDesc(
                            videoId, active.getId()
                    );
            // The previous version excludes the active one and cancelled ones, and is the latest
            // by activatedAt. If there is none, the body is left unchanged.
            if (prevOpt.isEmpty()) return body;
            VideoVersion prev = prevOpt.get();

            // Собираем action "open_previous"
            String openPrevUrl = "/v1/videos/" + videoId + "/versions/" + prev.getId() + "/play";
            VideoStatusDTO.Action openPrev = new VideoStatusDTO.Action(
                    "open_previous",
                    "Смотреть предыдущую версию",
                    openPrevUrl
            );

            // Дополняем failure/failure.actions/warnings
            VideoStatusDTO.FailureInfo failure = dto.getFailure();
            // An existing failure is kept as is. Only when it is absent is a new one created, with
            // code ACTIVE_VERSION_NOT_READY and an empty mutable action list.
            if (failure == null) {
                failure = new VideoStatusDTO.FailureInfo(
                        "ACTIVE_VERSION_NOT_READY",
                        "Новая версия опубликована, но ещё готовится. Временно можно смотреть предыдущую версию.",
                        new ArrayList<>()
                );
                dto.setFailure(failure);
            }
            List<VideoStatusDTO.Action> actions = failure.getActions();
            // A null list is replaced by a mutable one. A non-null list is appended to in place;
            // if it rejects add, the exception is swallowed below.
            if (actions == null) actions = new ArrayList<>();
            // Matching by id keeps open_previous from appearing twice when the failure already
            // carries it.
            boolean already = actions.stream().anyMatch(a -> a != null && "open_previous".equals(a.getId()));
            if (!already) actions.add(openPrev);
            failure.setActions(actions);

            List<String> warnings = dto.getWarnings();
            if (warnings == null) warnings = new ArrayList<>();
            String warn = "Новая версия опубликована, но ещё готовится. Доступен просмотр предыдущей версии.";
            // Any warning containing the stem "предыдущ" counts as already present, so a warning
            // about the previous version written elsewhere also suppresses this one.
            boolean hasWarn = warnings.stream().anyMatch(s -> s != null && s.contains("предыдущ"));
            if (!hasWarn) warnings.add(warn);
            dto.setWarnings(warnings);

        } catch (Exception ignore) {
            // Best-effort: любые проблемы — просто возвращаем исходный ответ
        }
        // Changes are made in place, so anything set before an exception is still returned.
        return body;
    }
}
