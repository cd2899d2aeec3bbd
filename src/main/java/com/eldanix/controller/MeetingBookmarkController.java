/*
 * Stores per-user bookmarks on moments of a video recording: a start time in milliseconds, an
 * optional end, and an optional note. List and create check video access through
 * VideoStatusService. Update and delete instead look the bookmark up by id, owner and not-deleted,
 * then require it to belong to the video in the path; any failure there gives one 404. Delete sets
 * a flag and leaves the row in place, and every lookup skips flagged rows. End times that do not
 * come after the start are turned into null instead of being rejected.
 */
package com.eldanix.controller;

import com.eldanix.model.MeetingBookmark;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.MeetingBookmarkRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.VideoStatusService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Закладки на места записи.
 *
 * <p>Каждая закладка видна и изменяема только её владельцем; удаление мягкое.</p>
 */
@RestController
@RequestMapping("/v1/videos/{videoId}/bookmarks")
@Profile("!desktop")
@RequiredArgsConstructor
public class MeetingBookmarkController {

    /** Наибольшая длина заметки. */
    private static final int MAX_NOTE = 2000;

    /**
     * Its finders carry the owner and deleted filters that keep each user to their own live
     * bookmarks.
     */
    private final MeetingBookmarkRepository bookmarkRepository;
    private final VideoStatusService videoStatusService;

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "My kept moments of this recording")
    public ResponseEntity<?> list(@PathVariable UUID videoId,
                                  @CurrentUser UserPrincipal currentUser) {
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return forbidden();
        }
        // Returns only the caller's non-deleted bookmarks for this video, ordered by start time.
        List<Map<String, Object>> payload = bookmarkRepository
                .findByVideoIdAndUserIdAndDeletedFalseOrderByStartMsAsc(videoId, currentUser.getId())
                .stream().map(MeetingBookmarkController::toPayload).toList();
        return ResponseEntity.ok(Map.of("bookmarks", payload));
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Keep a moment of this recording")
    public ResponseEntity<?> create(@PathVariable UUID videoId,
                                    @RequestBody BookmarkRequest body,
                                    @CurrentUser UserPrincipal currentUser) {
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return forbidden();
        }
        // startMs is required and must be non-negative; 0 is accepted as the very start of the
        // recording.
        if (body == null || body.startMs() == null || body.startMs() < 0) {
            return ResponseEntity.badRequest().body(
                    new ApiErrorResponse(false, "startMs is required", "ERR_VALIDATION"));
        }
        // An end that does not follow the start is dropped instead of rejected: start 5000 with
        // end 5000 is stored with no end, while end 8000 is kept.
        Long end = body.endMs();
        if (end != null && end <= body.startMs()) {
            end = null;
        }
        Date now = new Date();
        MeetingBookmark bookmark = MeetingBookmark.builder()
                .id(UUID.randomUUID())
                .videoId(videoId)
                .userId(currentUser.getId())
                .startMs(body.startMs())
                .endMs(end)
                .note(trim(body.note()))
                .createdAt(now)
                .updatedAt(now)
                .deleted(false)
                .build();
        return ResponseEntity.status(HttpStatus.CREATED).body(toPayload(bookmarkRepository.save(bookmark)));
    }

    @PatchMapping("/{bookmarkId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Change my note or the stretch it covers")
    public ResponseEntity<?> update(@PathVariable UUID videoId,
                                    @PathVariable UUID bookmarkId,
                                    @RequestBody BookmarkRequest body,
                                    @CurrentUser UserPrincipal currentUser) {
        // Scoped to the caller and to live rows, so another user's bookmark, a deleted one, or one
        // on a different video all give the same 404.
        return bookmarkRepository.findByIdAndUserIdAndDeletedFalse(bookmarkId, currentUser.getId())
                .filter(b -> b.getVideoId().equals(videoId))
                .<ResponseEntity<?>>map(bookmark -> {
                    // A null body still refreshes updatedAt and saves.
                    if (body != null) {
                        // A negative or missing startMs is silently ignored rather than answered
                        // with 400.
                        if (body.startMs() != null && body.startMs() >= 0) {
                            bookmark.setStartMs(body.startMs());
                            // Moving the start past the stored end clears the end: with start 1000
                            // and end 3000, a new start of 4000 leaves no end.
                            if (bookmark.getEndMs() != null && bookmark.getEndMs() <= body.startMs()) {
                                bookmark.setEndMs(null);
                            }
                        }
                        // Compared with the start after any start change in the same request, so
                        // {startMs 4000, endMs 6000} keeps 6000, while endMs 3000 clears it. A
                        // null endMs leaves the stored end unchanged.
                        if (body.endMs() != null) {
                            bookmark.setEndMs(body.endMs() > bookmark.getStartMs() ? body.endMs() : null);
                        }
                        // A null note leaves the stored note alone, while a blank note clears it
                        // because trim returns null.
                        if (body.note() != null) {
                            bookmark.setNote(trim(body.note()));
                        }
                    }
                    bookmark.setUpdatedAt(new Date());
                    return ResponseEntity.ok(toPayload(bookmarkRepository.save(bookmark)));
                })
                .orElseGet(this::notFound);
    }

    @DeleteMapping("/{bookmarkId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Forget a kept moment")
    public ResponseEntity<?> delete(@PathVariable UUID videoId,
                                    @PathVariable UUID bookmarkId,
                                    @CurrentUser UserPrincipal currentUser) {
        // A second delete of the same bookmark gives 404, because the lookup skips rows already
        // flagged as deleted.
        return bookmarkRepository.findByIdAndUserIdAndDeletedFalse(bookmarkId, currentUser.getId())
                .filter(b -> b.getVideoId().equals(videoId))
                .<ResponseEntity<?>>map(bookmark -> {
                    bookmark.setDeleted(true);
                    bookmark.setUpdatedAt(new Date());
                    bookmarkRepository.save(bookmark);
                    return ResponseEntity.noContent().build();
                })
                .orElseGet(this::notFound);
    }

    /**
     * Normalises a note: null or whitespace-only gives null, and a longer note is cut after
     * trimming, so 2500 characters become the first 2000.
     */
    private static String trim(String note) {
        if (note == null) {
            return null;
        }
        String trimmed = note.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed.length() <= MAX_NOTE ? trimmed : trimmed.substring(0, MAX_NOTE);
    }

    /**
     * A LinkedHashMap is needed because endMs and note may be null, which Map.of rejects; videoId
     * and userId are left out of the payload.
     */
    private static Map<String, Object> toPayload(MeetingBookmark bookmark) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("id", bookmark.getId());
        payload.put("startMs", bookmark.getStartMs());
        payload.put("endMs", bookmark.getEndMs());
        payload.put("note", bookmark.getNote());
        payload.put("createdAt", bookmark.getCreatedAt());
        payload.put("updatedAt", bookmark.getUpdatedAt());
        return payload;
    }

    private ResponseEntity<?> forbidden() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
    }

    private ResponseEntity<?> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Bookmark not found", "ERR_NOT_FOUND"));
    }

    /**
     * Shared by create and update with every field nullable; create requires startMs, while in
     * update each null field means leave as is.
     */
    public record BookmarkRequest(Long startMs, Long endMs, String note) {}
}
