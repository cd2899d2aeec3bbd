/*
 * Serves the version workflow of one video under /v1/videos/{videoId}/versions for an
 * authenticated caller: list versions, start a draft, upload it in resumable chunks, read its
 * status, activate or cancel it, and play or stream its file. Every handler passes the path ids
 * and the caller's user id to versioningService or uploadService and turns the outcome into an
 * HTTP response. In every handler SecurityException becomes 403 and any exception not caught
 * earlier is logged and becomes 500. IllegalArgumentException becomes 404 on the read endpoints
 * (list, status, play, raw) and 400 on the others. The raw endpoint reads the version status to
 * find its source attachment, then streams it through serveAttachmentInline, which answers 200,
 * 206 or 416 depending on the Range header.
 */
package com.eldanix.controller;

import com.eldanix.config.ErrorCodes;
import com.eldanix.dto.video.VideoUploadOffsetMismatchDTO;
import com.eldanix.dto.video.VideoVersionInitRequestDTO;
import com.eldanix.dto.video.VideoVersionStatusDTO;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.StreamedContent;
import com.eldanix.service.VideoVersionUploadService;
import com.eldanix.service.VideoVersioningService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/videos/{videoId}/versions")
@RequiredArgsConstructor
public class VideoVersionController {

    /**
     * Inclusive byte offsets from a Range header. Both fields are null when no header was sent;
     * end alone is null for an open range such as "bytes=500-", and serveAttachmentInline then
     * reads it as the last byte.
     */
    private record ByteRange(Long start, Long end) {
    }

    private final VideoVersioningService versioningService;
    private final VideoVersionUploadService uploadService;
    private final AttachmentService attachmentService;
    /**
     * Used only in the final catch of each handler, so expected errors mapped to 4xx are not
     * logged.
     */
    private final LoggingService logging;

    /**
     * Returns whatever versioningService.list produces for this caller. Activate and cancel also
     * call the same method, so after a change they return the refreshed list.
     */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List versions", description = "Lists active + historical versions and draft (if present).")
    public ResponseEntity<?> list(@PathVariable UUID videoId, @CurrentUser UserPrincipal currentUser) {
        try {
            return ResponseEntity.ok(versioningService.list(videoId, currentUser.getId()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            logging.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error listing versions", "ERR_VERSION_LIST"));
        }
    }

    @PostMapping("/init")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Init replace", description = "Starts a new draft version upload for this video.")
    public ResponseEntity<?> init(
            @PathVariable UUID videoId,
            @RequestBody VideoVersionInitRequestDTO req,
            @CurrentUser UserPrincipal currentUser,
            @RequestHeader(value = "X-Device-Id", required = false) String deviceIdHeader) {
        // An invalid or missing X-Device-Id does not fail the request; parseDeviceId turns it into
        // null.
        try {
            UUID devId = parseDeviceId(deviceIdHeader);
            return ResponseEntity.ok(versioningService.init(videoId, req, currentUser.getId(), devId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (StorageLimitExceededException e) {
            // A storage limit error is reported as 507, with an error code chosen by ErrorCodes
            // from the exception.
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                    .body(new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e)));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            logging.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error init replace", "ERR_VERSION_INIT"));
        }
    }

    /**
     * Passes the raw Content-Range header and the request body stream to appendChunk without
     * checking them here, so all range validation happens in uploadService. The client keeps
     * calling this endpoint until completed is true in the response.
     */
    @PutMapping("/{versionId}/upload")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Upload draft chunk", description = "Resumable upload for a specific version (Content-Range).")
    public ResponseEntity<?> uploadChunk(
            @PathVariable UUID videoId,
            @PathVariable UUID versionId,
            @RequestHeader("Content-Range") String contentRange,
            HttpServletRequest request,
            @CurrentUser UserPrincipal currentUser,
            @RequestHeader(value = "X-Device-Id", required = false) String deviceIdHeader) {
        try {
            UUID devId = parseDeviceId(deviceIdHeader);
            VideoVersionUploadService.UploadResult res = uploadService.appendChunk(
                    videoId,
                    versionId,
                    currentUser.getId(),
                    devId,
                    contentRange,
                    request.getInputStream());

            // LinkedHashMap keeps the JSON fields in insertion order: bytesReceived, nextOffset,
            // completed.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("bytesReceived", res.bytesReceived);
            body.put("nextOffset", res.nextOffset);
            body.put("completed", res.completed);
            return ResponseEntity.ok(body);
        } catch (VideoVersionUploadService.OffsetMismatchException e) {
            // A 409 carries the offset the server expects, so the client can resend from that
            // point instead of starting over.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new VideoUploadOffsetMismatchDTO(false, "OFFSET_MISMATCH", "Offset mismatch", e.expectedOffset));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            logging.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error uploading version chunk", "ERR_VERSION_UPLOAD"));
        }
    }

    /**
     * The same status call also drives play and raw, so its not-found and forbidden rules apply to
     * those endpoints too.
     */
    @GetMapping("/{versionId}/status")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Draft status", description = "Status for a specific version (active or draft).")
    public ResponseEntity<?> status(@PathVariable UUID videoId, @PathVariable UUID versionId, @CurrentUser UserPrincipal currentUser) {
        try {
            return ResponseEntity.ok(versioningService.status(videoId, versionId, currentUser.getId()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            logging.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error reading version status", "ERR_VERSION_STATUS"));
        }
    }

    /**
     * Only here is IllegalStateException mapped to 409. The response is the full version list read
     * after activation, not the single version.
     */
    @PostMapping("/{versionId}/activate")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Activate version", description = "Makes this version the live one (switches sourceAttachmentId).")
    public ResponseEntity<?> activate(
            @PathVariable UUID videoId,
            @PathVariable UUID versionId,
            @CurrentUser UserPrincipal currentUser,
            @RequestHeader(value = "X-Device-Id", required = false) String deviceIdHeader) {
        try {
            UUID devId = parseDeviceId(deviceIdHeader);
            versioningService.activate(videoId, versionId, currentUser.getId(), devId);
            return ResponseEntity.ok(versioningService.list(videoId, currentUser.getId()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_CONFLICT"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            logging.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error activating version", "ERR_VERSION_ACTIVATE"));
        }
    }

    /**
     * Unlike init, upload and activate, cancel takes no device id.
     */
    @PostMapping("/{versionId}/cancel")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Cancel draft", description = "Cancels a draft (inactive) version.")
    public ResponseEntity<?> cancel(@PathVariable UUID videoId, @PathVariable UUID versionId, @CurrentUser UserPrincipal currentUser) {
        try {
            versioningService.cancel(videoId, versionId, currentUser.getId());
            return ResponseEntity.ok(versioningService.list(videoId, currentUser.getId()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            logging.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error cancelling version", "ERR_VERSION_CANCEL"));
        }
    }

    /**
     * A null status, a missing playback block or a blank primary URL all mean playback is not
     * ready, which gives 409. Otherwise the answer is a 302 to that URL.
     */
    @GetMapping("/{versionId}/play")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Play version (redirect)", description = "Redirects to the best available playback URL for this version (HLS/proxy/raw).")
    public ResponseEntity<?> play(@PathVariable UUID videoId, @PathVariable UUID versionId, @CurrentUser UserPrincipal currentUser) {
        try {
            VideoVersionStatusDTO st = versioningService.status(videoId, versionId, currentUser.getId());
            String url = st != null && st.getPlayback() != null ? st.getPlayback().getPrimaryUrl() : null;
            if (url == null || url.isBlank()) {
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(new ApiErrorResponse(false, "Playback is not ready for this version", "ERR_PLAY_NOT_READY"));
            }
            // URI.create throws IllegalArgumentException for a malformed URL, so a bad stored URL
            // ends in the 404 branch below rather than 500.
            return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(url)).build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            logging.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error resolving playback", "ERR_PLAY"));
        }
    }

    /**
     * NumberFormatException is a subclass of IllegalArgumentException, so a malformed Range header
     * such as "bytes=abc-" is answered with 404, as is an inverted range like "bytes=200-100". A
     * null attachment id or a missing attachment throws an exception that reaches the generic
     * branch and gives 500.
     */
    @GetMapping("/{versionId}/raw")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Raw playback for version", description = "Streams original file for a specific version with Range support.")
    public ResponseEntity<?> raw(
            @PathVariable UUID videoId,
            @PathVariable UUID versionId,
            @RequestHeader(value = HttpHeaders.RANGE, required = false) String range,
            @CurrentUser UserPrincipal currentUser) {
        try {
            VideoVersionStatusDTO st = versioningService.status(videoId, versionId, currentUser.getId());
            UUID attachmentId = st.getSourceAttachmentId();
            if (attachmentId == null) {
                throw new IllegalStateException("Attachment id is null");
            }
            // The lookup goes by the id taken from the version status. Access was already checked
            // by the status call above.
            Attachment attachment = attachmentService.findAttachmentById(attachmentId)
                    .orElseThrow(() -> new NoSuchElementException("Attachment not found"));
            return serveAttachmentInline(attachment, range);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        } catch (Exception e) {
            logging.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error streaming version", "ERR_VERSION_STREAM"));
        }
    }

    /**
     * Only the first range is parsed. For example, "bytes=100-199, 300-" yields start 100 and end
     * 199, and "bytes=500-" yields start 500 with end null. Suffix ranges ("bytes=-500") and
     * headers without a dash are rejected with IllegalArgumentException.
     */
    private static ByteRange parseRangeHeader(String rangeHeader) {
        if (rangeHeader == null || rangeHeader.isBlank()) {
            return new ByteRange(null, null);
        }

        // Lowercasing lets "Bytes=" and "BYTES=" pass the prefix check.
        String h = rangeHeader.trim().toLowerCase(Locale.ROOT);
        if (!h.startsWith("bytes=")) {
            throw new IllegalArgumentException("Invalid Range header: " + rangeHeader);
        }
        String spec = h.substring("bytes=".length());
        // only the first range of a multi-range request is served
        int comma = spec.indexOf(',');
        if (comma >= 0) {
            spec = spec.substring(0, comma).trim();
        }

        if (spec.startsWith("-")) {
            throw new IllegalArgumentException("Suffix ranges are not supported: " + rangeHeader);
        }

        int dash = spec.indexOf('-');
        if (dash < 0) {
            throw new IllegalArgumentException("Invalid Range header: " + rangeHeader);
        }

        String startStr = spec.substring(0, dash).trim();
        String endStr = spec.substring(dash + 1).trim();
        // Long.parseLong throws NumberFormatException for an empty or non-numeric part. For
        // example, "bytes=x-5" fails here.
        long start = Long.parseLong(startStr);
        Long end = endStr.isEmpty() ? null : Long.parseLong(endStr);
        return new ByteRange(start, end);
    }

    /**
     * Without a Range header it streams the whole content with 200. With one, it reads the total
     * size, clamps the end, answers 416 when the start lies outside the content, and otherwise
     * streams just that slice with 206. Parsing runs first, so a malformed header fails before any
     * storage access.
     */
    private ResponseEntity<?> serveAttachmentInline(Attachment att, String rangeHeader) throws IOException {
        ByteRange range = parseRangeHeader(rangeHeader);

        // A missing or blank content type falls back to application/octet-stream.
        String contentType = Optional.ofNullable(att.getContentType()).filter(s -> !s.isBlank())
                .orElse(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        // Name fallback: a non-blank originalFileName is used first, then fileName even if blank,
        // and "file" only when fileName is null.
        String originalFileName = Optional.ofNullable(att.getOriginalFileName()).filter(s -> !s.isBlank())
                .orElseGet(() -> Optional.ofNullable(att.getFileName()).orElse("file"));
        // Passing UTF-8 lets the filename in Content-Disposition carry non-ASCII characters.
        // Inline asks the browser to display the file rather than download it.
        ContentDisposition cd = ContentDisposition.inline().filename(originalFileName, StandardCharsets.UTF_8).build();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType(contentType));
        headers.set(HttpHeaders.CONTENT_DISPOSITION, cd.toString());
        // Advertised on full responses too, so a player that got the whole file learns it may seek
        // with Range requests later.
        headers.set(HttpHeaders.ACCEPT_RANGES, "bytes");

        // parseRangeHeader returned two nulls exactly in this case, so the same blank test picks
        // the full-content path.
        boolean isRange = (rangeHeader != null && !rangeHeader.isBlank());
        if (!isRange) {
            StreamedContent sc = attachmentService.openAttachmentContentStream(att, false)
                    .orElseThrow(() -> new IllegalStateException("Attachment content not available"));
            // Overriding contentLength reports the known size. Without it, the base resource would
            // have to read the one-shot stream to count its bytes.
            InputStreamResource resource = new InputStreamResource(sc.stream()) {
                @Override
                public long contentLength() {
                    return sc.contentLength();
                }
            };
            var builder = ResponseEntity.ok().headers(headers);
            // A negative length means the size is unknown, so Content-Length is left out and the
            // body is streamed without it.
            if (sc.contentLength() >= 0)
                builder.contentLength(sc.contentLength());
            return builder.body(resource);
        }

        // The range is resolved against this total rather than against the stream, so the
        // boundaries can be checked before opening content.
        long total = attachmentService.getAttachmentContentSize(att, false)
                .orElseThrow(() -> new IllegalStateException("Attachment content not available"));
        // With total 1000, "bytes=500-" gives start 500 and end 999, since an open end becomes
        // total - 1.
        long start = range.start() == null ? 0L : range.start();
        long end = range.end() == null ? total - 1L : Math.min(range.end(), total - 1L);
        // An end past the last byte is clamped to it. With total 1000, "bytes=0-1000" serves
        // 0..999. A start at or past the end, or empty content, is answered with 416.
        if (total <= 0 || start >= total) {
            return ResponseEntity.status(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE)
                    .header(HttpHeaders.CONTENT_RANGE, "bytes */" + total)
                    .build();
        }
        // Start is already below total here. This rejects an end before the start, as in
        // "bytes=200-100", and the caller maps it to 404.
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Invalid range start=" + start + " end=" + end + " total=" + total);
        }

        // Start and end are both inclusive, so the slice holds end - start + 1 bytes. For example,
        // 500..999 is 500 bytes.
        StreamedContent sc = attachmentService.openAttachmentContentStreamRange(att, false, start, end)
                .orElseThrow(() -> new IllegalStateException("Attachment content not available"));
        // For example, start 500 and end 999 of 1000 bytes give "bytes 500-999/1000".
        headers.set(HttpHeaders.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + total);
        InputStreamResource resource = new InputStreamResource(sc.stream()) {
            @Override
            public long contentLength() {
                return sc.contentLength();
            }
        };

        var builder = ResponseEntity.status(HttpStatus.PARTIAL_CONTENT).headers(headers);
        if (sc.contentLength() >= 0)
            builder.contentLength(sc.contentLength());
        return builder.body(resource);
    }

    /**
     * A missing, blank or non-UUID header all give null, so the device id is optional and never
     * rejects a request.
     */
    private static UUID parseDeviceId(String header) {
        if (header == null || header.isBlank())
            return null;
        try {
            return UUID.fromString(header.trim());
        } catch (Exception ignore) {
            return null;
        }
    }
}
