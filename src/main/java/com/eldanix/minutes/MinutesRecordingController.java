/*
 * Exposes the recording-minutes flow over REST under /v1/minutes/recordings, with the same profile
 * and property conditions as its configuration and only for authenticated users. Per the operation
 * descriptions, a client calls /init to register the upload, where limits are checked but no
 * attempt is counted, then /{videoId}/start, which counts the attempt, then polls /{videoId} for
 * progress. Every endpoint takes the user id from the principal and sends the service call through
 * handle, which turns refusals and failures into error responses.
 */
package com.eldanix.minutes;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/minutes/recordings")
@Profile("!desktop")
@ConditionalOnProperty(name = "layers.minutes.recordings.enabled", havingValue = "true")
@PreAuthorize("isAuthenticated()")
public class MinutesRecordingController {

    private static final Logger log = LoggerFactory.getLogger(MinutesRecordingController.class);

    /**
     * The only collaborator; every endpoint delegates its work to it.
     */
    private final MinutesRecordingService service;

    public MinutesRecordingController(MinutesRecordingService service) {
        this.service = service;
    }

    /**
     * Every field may be null. bytesTotal is a boxed Long, so an omitted size stays null instead
     * of becoming zero.
     */
    public record InitRequest(String fileName, String contentType, Long bytesTotal) {
    }

    public record StartRequest(String lang, String title) {
    }

    /** Current recording limits for this user. */
    @GetMapping("/limits")
    @Operation(summary = "Пределы протокола из записи: длительность, попытки человека и узла за сутки")
    public ResponseEntity<?> limits(@CurrentUser UserPrincipal user) {
        // The result is returned as a 200 body. A refusal or exception is mapped in handle.
        return handle(() -> service.limits(user.getId()));
    }

    @PostMapping("/init")
    @Operation(
            summary = "Завести загрузку записи в «Мой диск»",
            description = "Пределы проверяются заранее, попытка засчитывается только на /start."
    )
    public ResponseEntity<?> init(@RequestBody(required = false) InitRequest body,
                                  @CurrentUser UserPrincipal user,
                                  @RequestHeader(value = "X-Device-Id", required = false) String deviceId) {
        // A missing body is replaced with an all-null request, so the service receives null fields
        // rather than this method failing on a null body.
        InitRequest req = body == null ? new InitRequest(null, null, null) : body;
        // The X-Device-Id header is optional, so deviceId may be null.
        return handle(() -> service.init(user.getId(), req.fileName(), req.contentType(),
                req.bytesTotal(), deviceId));
    }

    @PostMapping("/{videoId}/start")
    @Operation(summary = "Запустить протокол по загруженной записи")
    public ResponseEntity<?> start(@PathVariable UUID videoId,
                                   @RequestBody(required = false) StartRequest body,
                                   @CurrentUser UserPrincipal user) {
        // Same handling as in init: with no body, lang and title both reach the service as null.
        StartRequest req = body == null ? new StartRequest(null, null) : body;
        return handle(() -> service.start(user.getId(), videoId, req.lang(), req.title()));
    }

    @GetMapping("/{videoId}")
    @Operation(summary = "Ход протокола: этап, ошибка, вложение протокола и поручения")
    public ResponseEntity<?> status(@PathVariable UUID videoId, @CurrentUser UserPrincipal user) {
        // The user id is passed with the video id so the service can check that the caller may see
        // this recording.
        return handle(() -> service.status(user.getId(), videoId));
    }

    /**
     * Runs the call and wraps its result in a 200 response. A MinutesRefusal becomes a response
     * with the refusal's own HTTP status, message and code. Any other RuntimeException becomes a
     * 500.
     */
    private ResponseEntity<?> handle(Supplier<Object> call) {
        try {
            return ResponseEntity.ok(call.get());
        } catch (MinutesRefusal r) {
            // The catch order matters: the refusal is matched first, so it keeps its own status
            // instead of falling through to the generic 500.
            return ResponseEntity.status(r.status())
                    .body(new ApiErrorResponse(false, r.getMessage(), r.code()));
        } catch (RuntimeException e) {
            // The full stack trace goes only to the log. The client gets a fixed message and the
            // ERR_MINUTES code, with no exception details.
            log.warn("minutes: request failed", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Minutes request failed", "ERR_MINUTES"));
        }
    }
}
