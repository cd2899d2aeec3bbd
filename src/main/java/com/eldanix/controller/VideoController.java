/*
 * Exposes the HTTP endpoints under /v1/videos for the whole life of an uploaded video: creating
 * the asset, resumable chunk upload, status polling, re-running processing, preview and cover
 * management, and raw playback. Each handler gets the caller's id (and, where read, the
 * X-Device-Id header), delegates to one service, and maps service exceptions to HTTP statuses with
 * an error body. IllegalArgumentException becomes 400 on init, upload, previews and cover, but 404
 * on status, both retries and raw. Status and raw also answer anonymous callers, who must pass the
 * pin/otp check. Raw playback runs video asset, then source attachment, then access check, then
 * Range parsing, then a full or partial stream.
 */
package com.eldanix.controller;

import com.eldanix.config.ErrorCodes;
import com.eldanix.dto.video.VideoCapabilitiesDTO;
import com.eldanix.dto.video.VideoCoverSelectRequestDTO;
import com.eldanix.dto.video.VideoInitRequestDTO;
import com.eldanix.dto.video.VideoStatusDTO;
import com.eldanix.dto.video.VideoUploadOffsetMismatchDTO;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.exception.UnsupportedCoverFormatException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.VideoAsset;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.MediaArtifactRetryService;
import com.eldanix.service.RecordingUploadRetryPolicy;
import com.eldanix.service.StreamedContent;
import com.eldanix.service.VideoCapabilitiesService;
import com.eldanix.service.VideoIngestService;
import com.eldanix.service.VideoPreviewService;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.VideoUploadService;

import io.micrometer.core.instrument.MeterRegistry;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds no mutable state of its own; every request goes straight through to the injected
 * collaborators, so handlers can run concurrently.
 */
@RestController
@RequestMapping("/v1/videos")
@RequiredArgsConstructor
public class VideoController {

    /**
     * Lombok's RequiredArgsConstructor builds the constructor from these final fields, which is
     * how Spring injects them.
     */
    private final VideoCapabilitiesService capabilitiesService;
    private final VideoIngestService ingestService;
    private final VideoUploadService uploadService;
    private final VideoStatusService statusService;
    private final VideoPreviewService previewService;
    /**
     * Read only on the raw path, to get from a video asset to its source attachment id.
     */
    private final VideoAssetRepository videoRepo;
    private final AttachmentService attachmentService;
    private final LoggingService loggingService;
    /**
     * Feeds the per-request counter that status responses increment.
     */
    private final MeterRegistry meterRegistry;
    private final MediaArtifactRetryService artifactRetryService;

    @GetMapping("/capabilities")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Video pipeline capabilities", description = "Returns effective video pipeline mode and constraints.")
    public ResponseEntity<VideoCapabilitiesDTO> capabilities() {
        // No error mapping here, so any exception from the service is left to the framework's
        // default handling.
        return ResponseEntity.ok(capabilitiesService.getCapabilities());
    }

    @PostMapping("/init")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Init video upload", description = "Creates a video asset and a metadata-only attachment, returns upload and status URLs.")
    public ResponseEntity<?> init(@RequestBody VideoInitRequestDTO req,
                                  @CurrentUser UserPrincipal currentUser,
                                  @RequestHeader(value = "X-Device-Id", required = false) String deviceIdHeader) {
        // Every catch below returns a body instead of rethrowing. Only the final generic branch
        // logs, so the expected 400/403/507 cases leave no log entry.
        try {
            UUID userId = currentUser.getId();
            // A missing or malformed X-Device-Id turns into null rather than an error, so the
            // service must accept a null device id.
            UUID devId = parseDeviceId(deviceIdHeader);
            return ResponseEntity.ok(ingestService.init(req, userId, devId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity
                .badRequest()
                .body(RecordingUploadRetryPolicy.error("ERR_BAD_REQUEST", e.getMessage()));
        } catch (StorageLimitExceededException e) {
            // Storage quota failures answer 507 Insufficient Storage, with the error code chosen
            // by ErrorCodes from the exception.
            return ResponseEntity
                .status(HttpStatus.INSUFFICIENT_STORAGE)
                .body(RecordingUploadRetryPolicy.error(ErrorCodes.forStorageLimit(e), e.getMessage()));
        } catch (SecurityException e) {
            // The exception's own message is never echoed: every 403 body in this class carries
            // the fixed text "Forbidden".
            return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .body(RecordingUploadRetryPolicy.error("ERR_FORBIDDEN", "Forbidden"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(RecordingUploadRetryPolicy.error("ERR_VIDEO_INIT", "Error init video"));
        }
    }

    @PutMapping("/{videoId}/upload")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Resumable chunk upload", description = "Uploads a chunk using Content-Range: bytes start-end/total")
    public ResponseEntity<?> uploadChunk(@PathVariable UUID videoId,
                                         @RequestHeader("Content-Range") String contentRange,
                                         HttpServletRequest request,
                                         @CurrentUser UserPrincipal currentUser,
                                         @RequestHeader(value = "X-Device-Id", required = false) String deviceIdHeader) {
        try {
            UUID userId = currentUser.getId();
            UUID devId = parseDeviceId(deviceIdHeader);
            // The chunk is the raw request body stream, not a multipart part. The Content-Range
            // string is passed through unparsed, and the service decides whether its start matches
            // the stored offset.
            VideoUploadService.UploadResult res = uploadService.appendChunk(videoId, userId, devId, contentRange, request.getInputStream());
            // A LinkedHashMap keeps the JSON keys in the order bytesReceived, nextOffset,
            // completed.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("bytesReceived", res.bytesReceived);
            body.put("nextOffset", res.nextOffset);
            body.put("completed", res.completed);
            return ResponseEntity.ok(body);
        } catch (VideoUploadService.OffsetMismatchException e) {
            // Caught ahead of the broader branches so a mismatch yields 409 together with the
            // offset the server expects, which a client can use to resume.
            return ResponseEntity
                .status(HttpStatus.CONFLICT)
                .body(new VideoUploadOffsetMismatchDTO(false, "OFFSET_MISMATCH", "Offset mismatch", e.expectedOffset));
        } catch (IllegalArgumentException e) {
            return ResponseEntity
                .badRequest()
                .body(RecordingUploadRetryPolicy.error("ERR_BAD_REQUEST", e.getMessage()));
        } catch (SecurityException e) {
            return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .body(RecordingUploadRetryPolicy.error("ERR_FORBIDDEN", "Forbidden"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(RecordingUploadRetryPolicy.error("ERR_UPLOAD", "Error uploading chunk"));
        }
    }

    @GetMapping("/{videoId}/status")
    @Operation(summary = "Video status", description = "Returns truth state for UX (uploading/processing/ready/failed).")
    public ResponseEntity<?> status(@PathVariable UUID videoId,
                                    @RequestParam(value = "pin", required = false) String pinParam,
                                    @RequestParam(value = "otp", required = false) String otpParam,
                                    @CurrentUser UserPrincipal currentUser) {
        // No PreAuthorize on this endpoint. A null principal means an anonymous caller, and only
        // that branch looks at pin and otp; a signed-in user's pin/otp parameters are ignored.
        try {
            VideoStatusDTO dto = currentUser != null
                ? statusService.getStatus(videoId, currentUser.getId())
                : statusService.getPublicStatus(videoId, pinParam, otpParam);
            // Metrics are recorded only for successful reads; every error branch returns before
            // this point.
            metricStatus(dto);
            return ResponseEntity.ok(dto);
        } catch (IllegalArgumentException e) {
            return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .body(RecordingUploadRetryPolicy.error("ERR_NOT_FOUND", e.getMessage()));
        } catch (SecurityException e) {
            return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .body(RecordingUploadRetryPolicy.error("ERR_FORBIDDEN", "Forbidden"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(RecordingUploadRetryPolicy.error("ERR_STATUS", "Error reading status"));
        }
    }

    /**
     * Increments one counter per status response, tagged with the state, processing stage and
     * storyboard readiness as strings. Each distinct tag combination becomes its own series.
     * Example: state READY, no processing block and storyboard ready=true give state=READY,
     * stage=none, storyboard=ready.
     */
    private void metricStatus(VideoStatusDTO dto) {
        if (dto == null) return;
        // Enum name() values become tag values, with "unknown" standing in for a null state so the
        // tag is never null.
        String state = dto.getState() == null ? "unknown" : dto.getState().name();
        String stage = "none";
        // Stage falls back to "none" when the processing block or its stage is missing. That is
        // different from the "unknown" used for state and storyboard.
        if (dto.getProcessing() != null && dto.getProcessing().getStage() != null) {
            stage = dto.getProcessing().getStage().name();
        }
        String storyboard = "unknown";
        if (dto.getStoryboard() != null && dto.getStoryboard().getReady() != null) {
            // A Boolean is tested first for null, so only an explicit true or false maps to ready
            // or not_ready.
            storyboard = dto.getStoryboard().getReady() ? "ready" : "not_ready";
        }
        meterRegistry.counter("layers_video_status_total",
            "state", state,
            "stage", stage,
            "storyboard", storyboard
        ).increment();
    }

    @PostMapping("/{videoId}/retry")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Retry processing", description = "Re-queues video processing tasks after failure (preview/storyboard/vod).")
    public ResponseEntity<?> retry(@PathVariable UUID videoId,
                                   @CurrentUser UserPrincipal currentUser,
                                   @RequestHeader(value = "X-Device-Id", required = false) String deviceIdHeader) {
        try {
            UUID userId = currentUser.getId();
            UUID devId = parseDeviceId(deviceIdHeader);
            // Re-queues processing, then reads status again so the response shows the state after
            // the re-queue.
            uploadService.retryProcessing(videoId, userId, devId);
            return ResponseEntity.ok(statusService.getStatus(videoId, userId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .body(RecordingUploadRetryPolicy.error("ERR_NOT_FOUND", e.getMessage()));
        } catch (IllegalStateException e) {
            // IllegalStateException from the retry becomes 409 with the service message.
            // ApiErrorResponse takes (success, message, code), the reverse of
            // RecordingUploadRetryPolicy.error(code, message).
            return ResponseEntity
                .status(HttpStatus.CONFLICT)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_CONFLICT"));
        } catch (SecurityException e) {
            return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .body(RecordingUploadRetryPolicy.error("ERR_FORBIDDEN", "Forbidden"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Error retry processing", "ERR_RETRY"));
        }
    }

    /**
     * Unlike /retry, this re-runs a single processing stage named by the type path segment. It
     * reads no device header, and the string is passed unchecked for the service to validate.
     */
    @PostMapping("/{videoId}/artifacts/{type}/retry")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Повторить один этап обработки",
               description = "Стенограмма, субтитры, главы. В отличие от /retry, который перезапускает всю обработку видео, здесь повторяется ровно один этап — тот, на который человек смотрит.")
    public ResponseEntity<?> retryArtifact(@PathVariable UUID videoId,
                                           @PathVariable String type,
                                           @CurrentUser UserPrincipal currentUser) {
        try {
            artifactRetryService.retry(videoId, type, currentUser.getId());
            // Returns the full video status, not just the retried stage, so the client refreshes
            // its whole view.
            return ResponseEntity.ok(statusService.getStatus(videoId, currentUser.getId()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .body(RecordingUploadRetryPolicy.error("ERR_NOT_FOUND", e.getMessage()));
        } catch (IllegalStateException e) {
            return ResponseEntity
                .status(HttpStatus.CONFLICT)
                .body(new ApiErrorResponse(false, e.getMessage(), "ERR_CONFLICT"));
        } catch (SecurityException e) {
            return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .body(RecordingUploadRetryPolicy.error("ERR_FORBIDDEN", "Forbidden"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Error retrying artifact", "ERR_RETRY"));
        }
    }

    /**
     * Open to anonymous callers like status. Range parse failures, including NumberFormatException
     * from non-numeric bounds, are IllegalArgumentException and so come back as 404 here.
     */
    @GetMapping("/{videoId}/raw")
    @Operation(summary = "Raw playback/download", description = "Streams original file with Range support.")
    public ResponseEntity<?> raw(@PathVariable UUID videoId,
                                 @RequestParam(value = "pin", required = false) String pinParam,
                                 @RequestParam(value = "otp", required = false) String otpParam,
                                 @RequestHeader(value = "Range", required = false) String range,
                                 @CurrentUser UserPrincipal currentUser) {
        try {
            // Signed-in callers are checked through the status service; anonymous ones through the
            // attachment's public-access rules with pin/otp.
            return currentUser != null
                ? serveVideoRaw(videoId, currentUser.getId(), range)
                : servePublicVideoRaw(videoId, range, pinParam, otpParam);
        } catch (IllegalArgumentException e) {
            return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .body(RecordingUploadRetryPolicy.error("ERR_NOT_FOUND", e.getMessage()));
        } catch (SecurityException e) {
            return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .body(RecordingUploadRetryPolicy.error("ERR_FORBIDDEN", "Forbidden"));
        } catch (Exception e) {
            // NoSuchElementException from a missing attachment matches none of the specific
            // branches, so it lands here as a logged 500.
            loggingService.logException(e);
            return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Error streaming video", "ERR_STREAM"));
        }
    }

    /**
     * The multipart part must be named "files"; the service decides how many candidates and which
     * formats it accepts.
     */
    @PostMapping(value = "/{videoId}/previews", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Upload preview candidates", description = "Optional: upload preview images when converter is disabled.")
    public ResponseEntity<?> uploadPreviews(@PathVariable UUID videoId,
                                            @RequestPart("files") List<MultipartFile> files,
                                            @CurrentUser UserPrincipal currentUser) {
        try {
            UUID userId = currentUser.getId();
            previewService.uploadPreviewCandidates(videoId, userId, files);
            return ResponseEntity.ok(statusService.getStatus(videoId, userId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                .body(RecordingUploadRetryPolicy.error("ERR_BAD_REQUEST", e.getMessage()));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(RecordingUploadRetryPolicy.error("ERR_FORBIDDEN", "Forbidden"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Error uploading previews", "ERR_PREVIEW"));
        }
    }

    @PutMapping(value = "/{videoId}/cover", consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Select cover", description = "Selects one of existing previews as cover.")
    public ResponseEntity<?> selectCover(@PathVariable UUID videoId,
                                         @RequestBody VideoCoverSelectRequestDTO req,
                                         @CurrentUser UserPrincipal currentUser) {
        try {
            UUID userId = currentUser.getId();
            // Only the preview id from the body is used, and the service checks that it belongs to
            // this video.
            previewService.selectCover(videoId, userId, req.getPreviewId());
            return ResponseEntity.ok(statusService.getStatus(videoId, userId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                .body(RecordingUploadRetryPolicy.error("ERR_BAD_REQUEST", e.getMessage()));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(RecordingUploadRetryPolicy.error("ERR_FORBIDDEN", "Forbidden"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Error selecting cover", "ERR_COVER"));
        }
    }

    @PostMapping(value = "/{videoId}/cover", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Upload custom cover", description = "Uploads a custom cover image.")
    public ResponseEntity<?> uploadCover(@PathVariable UUID videoId,
                                         @RequestPart("file") MultipartFile file,
                                         @CurrentUser UserPrincipal currentUser) {
        try {
            UUID userId = currentUser.getId();
            previewService.uploadCover(videoId, userId, file);
            return ResponseEntity.ok(statusService.getStatus(videoId, userId));
        } catch (UnsupportedCoverFormatException e) {
            // Caught before IllegalArgumentException so an unsupported image format answers 415
            // rather than a generic 400.
            return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
                .body(RecordingUploadRetryPolicy.error("ERR_COVER_FORMAT", e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                .body(RecordingUploadRetryPolicy.error("ERR_BAD_REQUEST", e.getMessage()));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(RecordingUploadRetryPolicy.error("ERR_FORBIDDEN", "Forbidden"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Error uploading cover", "ERR_COVER"));
        }
    }

    /**
     * Both null means no Range header at all; a null end means an open-ended range such as
     * "bytes=500-".
     */
    private record ByteRange(Long start, Long end) {}

    // Only the first range of a multi-range header is honoured; suffix ranges are rejected.
    private static ByteRange parseRangeHeader(String rangeHeader) {
        // Absent or blank header means the whole file. The caller tests the header itself again,
        // so this result's nulls are never used to pick the branch.
        if (rangeHeader == null || rangeHeader.isBlank()) {
            return new ByteRange(null, null);
        }
        // Lowercasing lets "Bytes=" match. For "Bytes=0-499, 600-" the spec is cut at the comma to
        // "0-499", giving start 0 and end 499.
        String v = rangeHeader.trim().toLowerCase(Locale.ROOT);
        if (!v.startsWith("bytes=")) {
            throw new IllegalArgumentException("Invalid Range header: " + rangeHeader);
        }
        String spec = v.substring("bytes=".length());
        int comma = spec.indexOf(',');
        if (comma >= 0) {
            spec = spec.substring(0, comma).trim();
        }
        if (spec.startsWith("-")) {
            throw new IllegalArgumentException("Suffix ranges are not supported: " + rangeHeader);
        }
        // The first dash splits start from end, so "5--3" gives end -3, which the bounds check
        // later rejects.
        int dash = spec.indexOf('-');
        if (dash < 0) {
            throw new IllegalArgumentException("Invalid Range header: " + rangeHeader);
        }
        String startStr = spec.substring(0, dash).trim();
        String endStr = spec.substring(dash + 1).trim();
        // Long.parseLong throws NumberFormatException for an empty or non-numeric start, as in
        // "bytes=x-9". That propagates as IllegalArgumentException.
        long start = Long.parseLong(startStr);
        Long end = endStr.isEmpty() ? null : Long.parseLong(endStr);
        return new ByteRange(start, end);
    }

    private ResponseEntity<?> serveVideoRaw(UUID videoId, UUID userId, String rangeHeader) throws IOException {
        // The returned status is discarded; the call is made only for the exceptions it throws
        // when the video is missing or not the user's.
        statusService.getStatus(videoId, userId);
        Attachment a = findSourceAttachment(videoId);
        return serveVideoRawAttachment(a, rangeHeader);
    }

    private ResponseEntity<?> servePublicVideoRaw(UUID videoId, String rangeHeader,
                                                  String pinParam, String otpParam) throws IOException {
        // The asset and attachment are looked up before the access check, so a missing video gives
        // an anonymous caller a 404 rather than a 403.
        Attachment a = findSourceAttachment(videoId);
        if (!attachmentService.isPublicAccessSatisfied(attachmentService.resolvePublicAccess(a), pinParam, otpParam)) {
            throw new SecurityException("Access denied");
        }
        return serveVideoRawAttachment(a, rangeHeader);
    }

    private Attachment findSourceAttachment(UUID videoId) {
        // Missing video becomes IllegalArgumentException, which raw maps to 404.
        VideoAsset v = videoRepo.findById(videoId).orElseThrow(() ->
            new IllegalArgumentException("Video not found")
        );
        return attachmentService.findAttachmentById(v.getSourceAttachmentId())
            .orElseThrow(() -> new NoSuchElementException("Attachment not found"));
    }

    private ResponseEntity<?> serveVideoRawAttachment(Attachment a, String rangeHeader) throws IOException {
        // The Range header is parsed before any storage stream is opened, so a malformed header
        // fails without touching content.
        ByteRange range = parseRangeHeader(rangeHeader);

        String contentType = Optional.ofNullable(a.getContentType())
            .filter(s -> !s.isBlank())
            .orElse("application/octet-stream");
        // Fallback order: a non-blank original name, then the stored file name (only null is
        // excluded there), then "file".
        String originalFileName = Optional.ofNullable(a.getOriginalFileName())
            .filter(s -> !s.isBlank())
            .orElseGet(() -> Optional.ofNullable(a.getFileName()).orElse("file"));
        // Inline disposition lets browsers play the video in place. With a UTF-8 charset, Spring
        // encodes the name as an RFC 5987 filename* parameter so non-ASCII names survive.
        ContentDisposition cd = ContentDisposition.inline()
            .filename(originalFileName, StandardCharsets.UTF_8)
            .build();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType(contentType));
        headers.set(HttpHeaders.CONTENT_DISPOSITION, cd.toString());
        // Advertised on both full and partial responses so players know they may seek with Range
        // requests.
        headers.set(HttpHeaders.ACCEPT_RANGES, "bytes");

        boolean isRange = rangeHeader != null && !rangeHeader.isBlank();
        if (!isRange) {
            StreamedContent content = attachmentService.openAttachmentContentStream(a, false)
                .orElseThrow(() -> new IllegalStateException("Attachment content not available"));
            // Overriding contentLength keeps Spring from its default, which reads the resource's
            // stream to count bytes and would use up this one-shot stream before it is sent.
            InputStreamResource resource = new InputStreamResource(content.stream()) {
                @Override public long contentLength() { return content.contentLength(); }
            };
            var builder = ResponseEntity.ok().headers(headers);
            // A negative length means the size is unknown. Then no Content-Length is set and the
            // body is sent without one.
            if (content.contentLength() >= 0) {
                builder.contentLength(content.contentLength());
            }
            return builder.body(resource);
        }

        // The total size is needed both to fill in an open end and for the Content-Range suffix.
        long total = attachmentService.getAttachmentContentSize(a, false)
            .orElseThrow(() -> new IllegalStateException("Attachment content not available"));
        long start = range.start() == null ? 0L : range.start();
        // Example: total 1000 and "bytes=500-" give end 999. "bytes=0-1000" keeps end 1000, which
        // is not clamped to 999 and fails the check below.
        long end = range.end() == null ? (total - 1L) : range.end();
        // A zero-length file rejects every range, as does a start past the last byte; all of these
        // surface as 404 through raw.
        if (total <= 0 || start < 0 || start >= total || end < start || end >= total) {
            throw new IllegalArgumentException("Invalid range start=" + start + " end=" + end + " total=" + total);
        }

        StreamedContent content = attachmentService.openAttachmentContentStreamRange(a, false, start, end)
            .orElseThrow(() -> new IllegalStateException("Attachment content not available"));
        // Built from the resolved bounds. For 500-999 of 1000 it reads "bytes 500-999/1000", a
        // 500-byte body.
        headers.set(HttpHeaders.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + total);
        InputStreamResource resource = new InputStreamResource(content.stream()) {
            @Override public long contentLength() { return content.contentLength(); }
        };
        // 206 Partial Content is sent only when a Range header was present and passed validation.
        var builder = ResponseEntity.status(HttpStatus.PARTIAL_CONTENT).headers(headers);
        if (content.contentLength() >= 0) {
            builder.contentLength(content.contentLength());
        }
        return builder.body(resource);
    }

    /**
     * Returns null for an absent, blank or malformed header; for example, "abc" makes
     * UUID.fromString throw, and that is swallowed here. Surrounding whitespace is trimmed before
     * parsing.
     */
    private static UUID parseDeviceId(String header) {
        if (header == null || header.isBlank()) return null;
        try {
            return UUID.fromString(header.trim());
        } catch (Exception ignore) {
            return null;
        }
    }
}
