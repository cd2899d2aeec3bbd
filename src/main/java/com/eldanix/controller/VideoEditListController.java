/*
 * Serves a recording's edit list over REST: reading its visible range and clips, setting or
 * resetting that range, adding and deleting clips, and starting a short render. Each handler first
 * resolves the caller, then loads the recording through VideoEditListService, then checks rights.
 * Reading needs only view rights, checked before the lookup. The four mutating handlers look the
 * recording up first, because canChangeMeeting needs its startedBy, ownerId and pageId. Service
 * outcomes carry either a value or a Refusal, whose message and code become the error body.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.editlist.VideoEditClip;
import com.eldanix.model.editlist.VideoEditClipKind;
import com.eldanix.model.editlist.VideoVisibleRange;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.editlist.VideoEditListService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Монтажный лист записи встречи и рендер шортса.
 * Менять лист разрешено автору записи, организатору встречи и тому,
 * у кого есть EDIT на странице встречи.
 * В desktop-режиме контроллер не включается.
 */
@RestController
@RequestMapping("/v1/videos/{videoId}/edit-list")
@Profile("!desktop")
public class VideoEditListController {

    /**
     * Single source for recordings, ranges and clips; every handler goes through it.
     */
    private final VideoEditListService editListService;
    /**
     * Used only by read, to decide whether the caller may view the video.
     */
    private final VideoStatusService videoStatusService;
    /**
     * Consulted by canChangeMeeting for the page-level EDIT check.
     */
    private final AccessManager accessManager;

    public VideoEditListController(VideoEditListService editListService,
                                   VideoStatusService videoStatusService,
                                   AccessManager accessManager) {
        this.editListService = editListService;
        this.videoStatusService = videoStatusService;
        this.accessManager = accessManager;
    }

    /** startMs/endMs задают видимый диапазон; reset=true убирает его. */
    public record VisibleRangeRequest(Long startMs, Long endMs, Boolean reset) {}

    /** kind: SHORT | MOMENT. */
    public record ClipRequest(String kind, Long startMs, Long endMs, String title) {}

    /** Чтение листа: виден любому, кто может смотреть запись. */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Монтажный лист записи: видимая часть и выделенные куски")
    public ResponseEntity<?> read(@PathVariable UUID videoId,
                                  @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        // The view check runs before the recording lookup, so a caller without view rights gets
        // 403 even for a missing recording.
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) return forbidden();

        VideoEditListService.Recording recording = editListService.recording(videoId).orElse(null);
        if (recording == null) return notFound("Запись не найдена");

        Map<String, Object> payload = new LinkedHashMap<>();
        // A recording with no range stored gets visibleRange null, meaning the whole recording is
        // shown.
        payload.put("visibleRange", editListService.visibleRange(recording.videoId())
                .map(VideoEditListController::rangeOf).orElse(null));
        payload.put("durationMs", recording.durationMs());
        payload.put("clips", editListService.clips(recording.videoId()).stream()
                .map(VideoEditListController::clipOf).toList());
        return ResponseEntity.ok(payload);
    }

    /** Видимый диапазон: «показывать запись с такого-то по такую-то секунду». Исходник не трогает. */
    @PutMapping("/visible-range")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Показывать запись с такой-то по такую-то секунду (исходник не меняется)")
    public ResponseEntity<?> setVisibleRange(@PathVariable UUID videoId,
                                             @RequestBody(required = false) VisibleRangeRequest body,
                                             @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        VideoEditListService.Recording recording = editListService.recording(videoId).orElse(null);
        if (recording == null) return notFound("Запись не найдена");
        if (!canChangeMeeting(recording, currentUser.getId())) return forbidden();

        // Reset takes priority: with reset=true any startMs and endMs in the same body are
        // ignored.
        if (body != null && Boolean.TRUE.equals(body.reset())) {
            editListService.resetVisibleRange(recording.videoId());
            // Returns the same shape as a normal update, with the range explicitly null.
            Map<String, Object> empty = new LinkedHashMap<>();
            empty.put("visibleRange", null);
            empty.put("durationMs", recording.durationMs());
            return ResponseEntity.ok(empty);
        }

        // A missing body reaches the service as null bounds, so validating absent or inverted
        // values, and choosing the refusal, is left to the service.
        VideoEditListService.Outcome<VideoVisibleRange> outcome = editListService.setVisibleRange(
                recording, body == null ? null : body.startMs(),
                body == null ? null : body.endMs(), currentUser.getId());
        // All refusals from the range setter map to 400, unlike render, which can also give 409.
        if (outcome.isRefused()) return refusal(HttpStatus.BAD_REQUEST, outcome.refusal());

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("visibleRange", rangeOf(outcome.value()));
        payload.put("durationMs", recording.durationMs());
        return ResponseEntity.ok(payload);
    }

    /** Сохранить кусок в лист: шортс или момент. */
    @PostMapping("/clips")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Выделить кусок: шортс или сохранённый момент")
    public ResponseEntity<?> createClip(@PathVariable UUID videoId,
                                        @RequestBody(required = false) ClipRequest body,
                                        @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        VideoEditListService.Recording recording = editListService.recording(videoId).orElse(null);
        if (recording == null) return notFound("Запись не найдена");
        if (!canChangeMeeting(recording, currentUser.getId())) return forbidden();

        // A missing body yields kind null here, so it returns 400 before body.startMs() is
        // reached, and the later dereference cannot hit a null body.
        VideoEditClipKind kind = kindOf(body == null ? null : body.kind());
        if (kind == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false,
                    "kind должен быть SHORT или MOMENT", "ERR_VALIDATION"));
        }
        // Bounds and title are passed unchecked; range and title rules live in the service.
        VideoEditListService.Outcome<VideoEditClip> outcome = editListService.createClip(
                recording, kind, body.startMs(), body.endMs(), body.title(), currentUser.getId());
        if (outcome.isRefused()) return refusal(HttpStatus.BAD_REQUEST, outcome.refusal());
        // 201 with the stored clip as mapped by clipOf, including its generated id and initial
        // state.
        return ResponseEntity.status(HttpStatus.CREATED).body(clipOf(outcome.value()));
    }

    /** Убрать кусок из листа. */
    @DeleteMapping("/clips/{clipId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Убрать кусок из монтажного листа")
    public ResponseEntity<?> deleteClip(@PathVariable UUID videoId, @PathVariable UUID clipId,
                                        @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        VideoEditListService.Recording recording = editListService.recording(videoId).orElse(null);
        if (recording == null) return notFound("Запись не найдена");
        if (!canChangeMeeting(recording, currentUser.getId())) return forbidden();

        // The clip is looked up under this recording's videoId, so a clipId from another video
        // gives 404, not a cross-video delete.
        VideoEditClip clip = editListService.clip(recording.videoId(), clipId).orElse(null);
        if (clip == null) return notFound("Кусок не найден");
        editListService.deleteClip(clip);
        return ResponseEntity.noContent().build();
    }

    /** Собрать файл шортса: пишется новый файл, исходник не трогается. */
    @PostMapping("/clips/{clipId}/render")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Собрать файл шортса (новый файл, исходник не трогается)")
    public ResponseEntity<?> render(@PathVariable UUID videoId, @PathVariable UUID clipId,
                                    @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        VideoEditListService.Recording recording = editListService.recording(videoId).orElse(null);
        if (recording == null) return notFound("Запись не найдена");
        if (!canChangeMeeting(recording, currentUser.getId())) return forbidden();

        VideoEditClip clip = editListService.clip(recording.videoId(), clipId).orElse(null);
        if (clip == null) return notFound("Кусок не найден");

        // An empty Optional means the render was accepted; a present value is the reason it was
        // not.
        VideoEditListService.Refusal refusal = editListService.render(
                recording, clip, currentUser.getId()).orElse(null);
        if (refusal != null) {
            // Only ERR_MOMENT_NEEDS_NO_RENDER, which concerns the clip kind, is a client input
            // error (400). Any other refusal code is treated as a state conflict (409).
            HttpStatus status = "ERR_MOMENT_NEEDS_NO_RENDER".equals(refusal.code())
                    ? HttpStatus.BAD_REQUEST : HttpStatus.CONFLICT;
            return refusal(status, refusal);
        }
        // 202 — рендер принят, клиент смотрит state заново.
        return ResponseEntity.accepted().body(clipOf(clip));
    }

    /** Менять лист может автор записи и организатор встречи, а также EDIT на её странице. */
    private boolean canChangeMeeting(VideoEditListService.Recording recording, UUID userId) {
        // A null id never matches, which keeps the equals calls below from matching null owners.
        if (userId == null) return false;
        if (userId.equals(recording.startedBy()) || userId.equals(recording.ownerId())) return true;
        UUID pageId = recording.pageId();
        // Without a pageId only the two direct ids grant change rights; the permission store is
        // not asked.
        return pageId != null && accessManager.hasPermission(
                userId.toString(), pageId, AccessRight.EDIT);
    }

    /**
     * Returns null for anything unusable, letting the caller answer with one validation message.
     */
    private static VideoEditClipKind kindOf(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // Trimmed and upper-cased with Locale.ROOT, so " moment " becomes MOMENT regardless of
            // server locale. An unknown word such as "clip" makes valueOf throw, and the catch
            // turns that into null.
            return VideoEditClipKind.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * LinkedHashMap keeps startMs before endMs in the JSON output.
     */
    private static Map<String, Object> rangeOf(VideoVisibleRange r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("startMs", r.getStartMs());
        m.put("endMs", r.getEndMs());
        return m;
    }

    /**
     * Enum fields go out as their names, or null when unset; fileUrl is passed through as stored.
     */
    private static Map<String, Object> clipOf(VideoEditClip c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.getId());
        m.put("kind", c.getKind() == null ? null : c.getKind().name());
        m.put("startMs", c.getStartMs());
        m.put("endMs", c.getEndMs());
        m.put("title", c.getTitle());
        m.put("state", c.getState() == null ? null : c.getState().name());
        m.put("fileUrl", c.getFileUrl());
        return m;
    }

    /**
     * Shared by the range, clip and render paths so refusals keep the service's code next to its
     * message.
     */
    private static ResponseEntity<?> refusal(HttpStatus status, VideoEditListService.Refusal r) {
        return ResponseEntity.status(status).body(new ApiErrorResponse(false, r.message(), r.code()));
    }

    private static ResponseEntity<?> unauthorized() {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(new ApiErrorResponse(false, "Нужна авторизация", "ERR_UNAUTHORIZED"));
    }

    private static ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }

    private static ResponseEntity<?> notFound(String message) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, message, "ERR_NOT_FOUND"));
    }
}
