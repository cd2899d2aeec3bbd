/*
 * Handles POST /v1/videos/{videoId}/clips, which cuts a clip from a meeting recording. The bean is
 * left out under the desktop profile. Steps run in a fixed order. The meeting source is resolved
 * first (404 if absent), then VIEW on the source's page is checked (403). After that, start and
 * end are parsed and validated against the source length (400). Last, the request is built with an
 * optional title and handed to MeetingClipService.cut. An empty result from cut becomes 503.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.MeetingClipRequest;
import com.eldanix.service.MeetingClipService;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Нарезка клипа из записи встречи.
 *
 * <p>Право просмотра страницы встречи проверяется до разбора времени и нарезки.
 */
@RestController
@RequestMapping("/v1/videos")
@Profile("!desktop")
public class MeetingClipController {

    private final MeetingClipService clipService;
    private final AccessManager accessManager;

    public MeetingClipController(MeetingClipService clipService, AccessManager accessManager) {
        this.clipService = clipService;
        this.accessManager = accessManager;
    }

    @PostMapping("/{videoId}/clips")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> cut(@PathVariable UUID videoId,
                                 @RequestBody(required = false) Map<String, Object> body,
                                 @CurrentUser UserPrincipal currentUser) {
        // The source is needed before the permission check because the right is checked on its
        // pageId. As a result, an unknown video answers 404 to every caller, with or without
        // rights.
        Optional<MeetingClipService.Source> found = clipService.source(videoId);
        if (found.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "No meeting for this video", "ERR_NOT_FOUND"));
        }
        MeetingClipService.Source source = found.get();

        // Проверка права до чтения времени: нет права — нет и разговора о нём.
        if (currentUser == null || !accessManager.hasPermission(
                currentUser.getId().toString(), source.pageId(), AccessRight.VIEW)) {
            // A missing principal also lands here and answers 403, not 401.
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }

        // Both bounds go through asDouble, so reject may receive null for a missing or non-numeric
        // value and decides what that means. For example, {"startSec": "12.5", "endSec": 30} gives
        // 12.5 and 30.0.
        Double startSec = asDouble(body == null ? null : body.get("startSec"));
        Double endSec = asDouble(body == null ? null : body.get("endSec"));

        Optional<String> refused = MeetingClipRequest.reject(startSec, endSec, source.seconds());
        if (refused.isPresent()) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, refused.get(), "ERR_VALIDATION"));
        }

        // Any non-null title is turned into text with String.valueOf and trimmed, so 42 becomes
        // "42". A title that is blank after trimming is passed on as null.
        String title = body == null || body.get("title") == null
                ? null : String.valueOf(body.get("title")).trim();
        MeetingClipRequest clip = MeetingClipRequest.of(startSec, endSec, source.seconds(),
                title == null || title.isBlank() ? null : title);

        // A present result becomes 200 with the clip's attachment id, url, start and length. An
        // empty Optional becomes 503 with ERR_CLIP_NOT_CUT.
        return clipService.cut(source, clip, currentUser.getId())
                .<ResponseEntity<?>>map(made -> ResponseEntity.ok(Map.<String, Object>of(
                        "success", true,
                        "videoId", videoId,
                        "attachmentId", made.attachmentId(),
                        "url", made.url(),
                        "startSec", made.startSec(),
                        "seconds", made.seconds())))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body(new ApiErrorResponse(false,
                                "The clip could not be cut", "ERR_CLIP_NOT_CUT")));
    }

    /**
     * Accepts a JSON number directly, or a non-blank string that parses as a double after
     * trimming. Anything else gives null: absent, blank, unparsable ("abc") or another type such
     * as a boolean.
     */
    private static Double asDouble(Object raw) {
        if (raw instanceof Number n) return n.doubleValue();
        if (raw instanceof String s && !s.isBlank()) {
            try {
                return Double.valueOf(s.trim());
            } catch (NumberFormatException ignored) {
                return null; // нечисловое значение считается незаданным
            }
        }
        return null;
    }
}
