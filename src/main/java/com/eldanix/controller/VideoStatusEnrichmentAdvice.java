/*
 * Fills VideoStatusDTO responses from /v1/videos/.../status with stored subtitle metadata and
 * stored chapters just before Spring writes the body. Because supports accepts every response,
 * beforeBodyWrite does the filtering by body type and URL path, then picks a lookup source: the
 * DTO's source attachment if set, otherwise the authenticated user, otherwise nothing. Subtitles
 * and chapters are looked up in separate try blocks and written into the same DTO instance with
 * setters, so a failure leaves the status response unchanged rather than failing it.
 */
package com.eldanix.controller;

import com.eldanix.dto.video.VideoStatusDTO;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.VideoChaptersService;
import com.eldanix.service.VideoSubtitleService;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Дополняет ответ /status сохранёнными в БД чаптерами.
 *
 * В status публикуем ТОЛЬКО метаданные субтитров (без vtt); сам VTT скачивается по trackId.
 */
@RestControllerAdvice
@RequiredArgsConstructor
public class VideoStatusEnrichmentAdvice implements ResponseBodyAdvice<Object> {

    private final VideoSubtitleService subtitleService;
    private final VideoChaptersService chaptersService;

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Every controller response passes through here; narrowing happens inside beforeBodyWrite.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body,
                                  MethodParameter returnType,
                                  MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request,
                                  ServerHttpResponse response) {
        // Any body that is not a VideoStatusDTO is returned untouched.
        if (!(body instanceof VideoStatusDTO dto)) return body;

        String path = request.getURI() != null ? request.getURI().getPath() : null;
        // For example "/v1/videos/abc/status" passes, while "/v1/videos/abc/status/x" or a path
        // without "/v1/videos/" is skipped.
        if (path == null || !path.contains("/v1/videos/") || !path.endsWith("/status")) return body;

        UUID videoId = dto.getVideoId();
        UUID sourceAttachmentId = dto.getSourceAttachmentId();
        // Null when there is no authentication or the principal is not a UserPrincipal.
        UUID userId = currentUserId(); // null => анонимный запрос
        if (videoId == null) return body;

        // Заполняем только метаданные субтитров (без VTT)
        try {
            List<?> tracks;
            // The attachment-scoped lookup wins even when a user is known; an anonymous request
            // with no source attachment gets an empty list and so no change.
            if (sourceAttachmentId != null) {
                tracks = subtitleService.listMetaOnlyBySourceAttachment(videoId, sourceAttachmentId);
            } else if (userId != null) {
                tracks = subtitleService.listMetaOnly(videoId, userId);
            } else {
                tracks = java.util.List.of();
            }
            // A null or empty result leaves whatever subtitles the DTO already carried.
            if (tracks != null && !tracks.isEmpty()) {
                // A raw cast is used because the list was declared with a wildcard element type.
                dto.setSubtitles((List) tracks);
            }
        } catch (Exception ignore) {
            // ничего не делаем — важнее не ронять status
        }

        // Kept in its own try so a subtitle failure above does not prevent chapters from being
        // filled, and the reverse.
        try {
            List<?> chapters;
            if (sourceAttachmentId != null) {
                // Unlike the subtitle lookup, the chapter lookup by attachment takes only the
                // attachment id, not the video id.
                chapters = chaptersService.listStoredOnlyBySourceAttachmentId(sourceAttachmentId);
            } else if (userId != null) {
                chapters = chaptersService.listStoredOnly(videoId, userId);
            } else {
                chapters = java.util.List.of();
            }
            if (chapters != null && !chapters.isEmpty()) {
                dto.setChapters((List) chapters);
            }
        } catch (Exception ignore) {}

        // The same object is returned; all changes were made through its setters.
        return body;
    }

    /**
     * Any exception while reading the security context yields null, which the caller treats the
     * same as an anonymous request.
     */
    private static UUID currentUserId() {
        try {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (auth == null) return null;
            Object principal = auth.getPrincipal();
            if (!(principal instanceof UserPrincipal up)) return null;
            return up.getId();
        } catch (Exception ignore) {
            return null;
        }
    }
}
