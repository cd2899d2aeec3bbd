/*
 * Serves document previews: a listing of an attachment's preview entries, and the bytes of one
 * preview and of its optional hover variant. Each endpoint resolves the attachment behind the
 * request and answers 404 if it is missing or deleted. It then grants access either through a
 * valid token from the Authorization header or accessToken cookie whose user may view the
 * attachment, or through the attachment's public-link PIN/OTP rules. Bytes come from a local file
 * under the preview root when one exists, otherwise from PreviewSharedStorage. Each outcome of the
 * two file endpoints is counted in a Micrometer counter tagged by endpoint, outcome and reason.
 */
package com.eldanix.controller;

import com.eldanix.config.ErrorCodes;
import com.eldanix.dto.PreviewDto;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.Preview;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.PreviewRepository;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.preview.PreviewSharedStorage;
import com.eldanix.util.PathHelper;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.PathResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/previews")
@RequiredArgsConstructor
public class PreviewController {
    /**
     * Supplies stored Preview rows by id and by attachment; each row holds the storage paths of
     * the main and hover assets.
     */
    private final PreviewRepository repo;
    /**
     * Only its root directory is used here, as the base against which relative storage paths are
     * resolved.
     */
    private final PathHelper pathHelper;
    private final AttachmentService attachmentService;
    private final AccessManager accessManager;
    /**
     * Validates bearer or cookie tokens and extracts the user id that the per-user view check
     * needs.
     */
    private final JwtTokenProvider tokenProvider;
    private final LoggingService loggingService;
    private final MeterRegistry meterRegistry;
    /**
     * Consulted only when no local file matches a storage path; its open and probe results drive
     * the 404 and 500 choices below.
     */
    private final PreviewSharedStorage previewSharedStorage;

    /**
     * Access is checked before any previews are queried; this endpoint records no metrics, unlike
     * the two file endpoints.
     */
    @GetMapping("/attachment/{attachmentId}")
    public ResponseEntity<?> list(@PathVariable UUID attachmentId,
                                  @RequestParam(value = "pin", required = false) String pinParam,
                                  @RequestParam(value = "otp", required = false) String otpParam,
                                  @RequestHeader(value = "Authorization", required = false) String auth,
                                  HttpServletRequest request) {
        try {
            Attachment att = attachmentService.findAttachmentById(attachmentId).orElse(null);
            // A deleted attachment is treated exactly like a missing one.
            if (att == null || att.isDeleted()) {
                return ResponseEntity.notFound().build();
            }
            if (!canViewAttachment(att, auth, request, pinParam, otpParam)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Access denied", "ERR403"));
            }
            // Keeps the repository's order-number order, dropping entries with a null or negative
            // order number and entries whose asset exists neither locally nor in shared storage.
            // That costs one filesystem check, and possibly one shared-storage probe, per preview.
            List<PreviewDto> list = repo.findByAttachmentIdOrderByOrderNumber(attachmentId).stream()
                    .filter(p -> p.getOrderNumber() != null && p.getOrderNumber() >= 0)
                    .filter(this::isPreviewAssetAvailable)
                    .map(PreviewDto::from)
                    .toList();
            return ResponseEntity.ok(list);
        } catch (Exception e) {
            loggingService.logException(e);
            // Any failure, including one raised by a storage probe, is logged and becomes a
            // generic 500.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error listing previews", "ERR03"));
        }
    }

    @GetMapping("/{previewId}")
    public ResponseEntity<?> file(@PathVariable UUID previewId,
                                  @RequestParam(value = "pin", required = false) String pinParam,
                                  @RequestParam(value = "otp", required = false) String otpParam,
                                  @RequestHeader(value = "Authorization", required = false) String auth,
                                  HttpServletRequest request) {
        try {
            // Lookups run in the order preview, attachment, access, so an unknown preview id gets
            // a 404 whether or not the caller has access.
            Preview p = repo.findById(previewId).orElse(null);
            if (p == null) {
                metric("file", "not_found", "preview_missing");
                return ResponseEntity.notFound().build();
            }
            Attachment att = attachmentService.findAttachmentById(p.getAttachmentId()).orElse(null);
            if (att == null || att.isDeleted()) {
                metric("file", "not_found", "attachment_missing");
                return ResponseEntity.notFound().build();
            }
            if (!canViewAttachment(att, auth, request, pinParam, otpParam)) {
                metric("file", "forbidden", "no_access");
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Access denied", "ERR403"));
            }
            // A local regular file wins over shared storage; the media type comes from the stored
            // path's extension, not from the file contents.
            Path abs = resolveExistingPath(p.getStoragePath());
            if (abs != null) {
                metric("file", "ok", "served_local");
                MediaType mt = detectMediaType(p.getStoragePath());
                return ResponseEntity.ok().contentType(mt).body(new PathResource(abs));
            }
            // FOUND streams the resource, NOT_FOUND gives 404 and ERROR gives 500; an outcome
            // outside these three falls through to the final file_missing 404.
            PreviewSharedStorage.OpenResult opened = previewSharedStorage.open(p.getStoragePath());
            if (opened.outcome() == PreviewSharedStorage.OpenOutcome.FOUND) {
                metric("file", "ok", "served_s3");
                MediaType mt = detectMediaType(p.getStoragePath());
                return ResponseEntity.ok().contentType(mt).body(opened.resource());
            }
            if (opened.outcome() == PreviewSharedStorage.OpenOutcome.NOT_FOUND) {
                metric("file", "not_found", "s3_missing");
                return ResponseEntity.notFound().build();
            }
            if (opened.outcome() == PreviewSharedStorage.OpenOutcome.ERROR) {
                metric("file", "error", "s3_error");
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error serving preview", "ERR03"));
            }
            metric("file", "not_found", "file_missing");
            return ResponseEntity.notFound().build();
        } catch (StorageLimitExceededException e) {
            loggingService.logException(e);
            metric("file", "error", "storage_limit");
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                    .body(new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e)));
        } catch (Exception e) {
            loggingService.logException(e);
            metric("file", "error", "exception");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error serving preview", "ERR03"));
        }
    }

    @GetMapping("/{previewId}/hover")
    public ResponseEntity<?> hover(@PathVariable UUID previewId,
                                   @RequestParam(value = "pin", required = false) String pinParam,
                                   @RequestParam(value = "otp", required = false) String otpParam,
                                   @RequestHeader(value = "Authorization", required = false) String auth,
                                   HttpServletRequest request) {
        try {
            Preview p = repo.findById(previewId).orElse(null);
            if (p == null) {
                metric("hover", "not_found", "preview_missing");
                return ResponseEntity.notFound().build();
            }
            // Hover assets are optional, so a null or blank hover path gives a 404 before the
            // attachment or access is even checked.
            if (p.getHoverStoragePath() == null || p.getHoverStoragePath().isBlank()) {
                metric("hover", "not_found", "hover_missing");
                return ResponseEntity.notFound().build();
            }
            Attachment att = attachmentService.findAttachmentById(p.getAttachmentId()).orElse(null);
            if (att == null || att.isDeleted()) {
                metric("hover", "not_found", "attachment_missing");
                return ResponseEntity.notFound().build();
            }
            if (!canViewAttachment(att, auth, request, pinParam, otpParam)) {
                metric("hover", "forbidden", "no_access");
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiErrorResponse(false, "Access denied", "ERR403"));
            }
            // Applies the same local-then-shared resolution as the main file, using the hover
            // path.
            Path abs = resolveExistingPath(p.getHoverStoragePath());
            if (abs != null) {
                metric("hover", "ok", "served_local");
                MediaType mt = detectMediaType(p.getHoverStoragePath());
                return ResponseEntity.ok().contentType(mt).body(new PathResource(abs));
            }
            PreviewSharedStorage.OpenResult opened = previewSharedStorage.open(p.getHoverStoragePath());
            if (opened.outcome() == PreviewSharedStorage.OpenOutcome.FOUND) {
                metric("hover", "ok", "served_s3");
                MediaType mt = detectMediaType(p.getHoverStoragePath());
                return ResponseEntity.ok().contentType(mt).body(opened.resource());
            }
            if (opened.outcome() == PreviewSharedStorage.OpenOutcome.NOT_FOUND) {
                metric("hover", "not_found", "s3_missing");
                return ResponseEntity.notFound().build();
            }
            if (opened.outcome() == PreviewSharedStorage.OpenOutcome.ERROR) {
                metric("hover", "error", "s3_error");
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error serving preview", "ERR03"));
            }
            metric("hover", "not_found", "file_missing");
            return ResponseEntity.notFound().build();
        } catch (StorageLimitExceededException e) {
            loggingService.logException(e);
            metric("hover", "error", "storage_limit");
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                    .body(new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e)));
        } catch (Exception e) {
            loggingService.logException(e);
            metric("hover", "error", "exception");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Error serving preview", "ERR03"));
        }
    }

    // --- Helpers ---
    private boolean canViewAttachment(Attachment att, String authorizationHeader, HttpServletRequest request,
                                      String pinParam, String otpParam) {
        // 1. Bearer token or accessToken cookie first (if present and valid)
        String token = extractBearer(authorizationHeader);
        // The header token takes precedence; the cookie is read only when the header is absent or
        // not in the Bearer form.
        if (token == null) token = getCookie(request, "accessToken");
        // An invalid token, or a user without view rights, does not deny outright; control falls
        // through to the public-link check below.
        if (token != null && tokenProvider.validateToken(token)) {
            UUID userId = tokenProvider.getUserIdFromJWT(token);
            if (attachmentService.canViewAttachmentContent(att, userId)) {
                return true;
            }
        }

        // 2. Public-link access (PIN/OTP)
        return attachmentService.isPublicAccessSatisfied(
                attachmentService.resolvePublicAccess(att), pinParam, otpParam);
    }
    /**
     * Needs the exact, case-sensitive prefix 'Bearer ' (seven characters): 'Bearer   abc' yields
     * 'abc' after trimming, while 'bearer abc' yields null.
     */
    private String extractBearer(String hdr) { return hdr != null && hdr.startsWith("Bearer ") ? hdr.substring(7).trim() : null; }

    private String getCookie(HttpServletRequest req, String name) {
        if (req.getCookies() == null) return null;
        // Returns the value of the first cookie with exactly this name; any later duplicates are
        // ignored.
        for (Cookie c : req.getCookies()) if (name.equals(c.getName())) return c.getValue();
        return null;
    }

    /**
     * Takes the text after the last dot, lower-cased with the root locale: 'page.PNG' gives 'png',
     * while 'page.' or 'page' gives an empty string.
     */
    private static String extensionOf(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return (dot >= 0 && dot < name.length() - 1) ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    private MediaType detectMediaType(String fileName) {
        String ext = extensionOf(fileName);
        // Only these extensions get a specific type; anything else, including no extension, is
        // sent as application/octet-stream.
        return switch (ext) {
            case "jpg", "jpeg" -> MediaType.IMAGE_JPEG;
            case "png" -> MediaType.IMAGE_PNG;
            case "mp4" -> MediaType.valueOf("video/mp4");
            case "pdf" -> MediaType.APPLICATION_PDF;
            default -> MediaType.APPLICATION_OCTET_STREAM;
        };
    }

    private Path resolveExistingPath(String storagePath) {
        if (storagePath == null || storagePath.isBlank()) {
            return null;
        }
        // Candidates are tried in order, so the path as stored is preferred over the variant with
        // a leading previews segment removed.
        List<Path> candidates = resolvePreviewPathCandidates(storagePath, pathHelper.getRoot());
        for (Path candidate : candidates) {
            try {
                // A missing path or a directory fails this check, and an exception only skips that
                // candidate.
                if (Files.isRegularFile(candidate)) {
                    return candidate;
                }
            } catch (Exception ignored) {
                // Try next candidate.
            }
        }
        return null;
    }

    /**
     * Builds at most two candidates and does not touch the filesystem itself.
     */
    static List<Path> resolvePreviewPathCandidates(String storagePath, Path previewRoot) {
        List<Path> out = new ArrayList<>(3);
        if (storagePath == null || storagePath.isBlank() || previewRoot == null) {
            return out;
        }
        try {
            Path root = previewRoot.toAbsolutePath().normalize();
            Path raw = Paths.get(storagePath);
            // An absolute stored path is used alone after normalizing, without reference to the
            // preview root.
            if (raw.isAbsolute()) {
                out.add(raw.toAbsolutePath().normalize());
                return out;
            }
            Path normalizedRel = raw.normalize();
            // With root /data/pv, 'previews/a/1.png' gives /data/pv/previews/a/1.png first and
            // /data/pv/a/1.png second, while 'a/1.png' gives only the first form.
            out.add(root.resolve(normalizedRel).normalize());
            if (normalizedRel.getNameCount() > 0
                    && "previews".equalsIgnoreCase(normalizedRel.getName(0).toString())) {
                // A path that is just 'previews' strips to the empty path, which resolves to the
                // root directory itself and so never passes the regular-file check.
                Path withoutPrefix = normalizedRel.getNameCount() == 1
                        ? Paths.get("")
                        : normalizedRel.subpath(1, normalizedRel.getNameCount());
                out.add(root.resolve(withoutPrefix).normalize());
            }
        } catch (Exception ignored) {
            // Invalid or malformed path.
        }
        return out;
    }

    private boolean isPreviewAssetAvailable(Preview preview) {
        if (preview == null) {
            return false;
        }
        // Uses the same lookup as serving, local file first and then a shared-storage probe; a
        // null probe result counts as unavailable.
        Path local = resolveExistingPath(preview.getStoragePath());
        if (local != null) {
            return true;
        }
        PreviewSharedStorage.ProbeResult probe = previewSharedStorage.probe(preview.getStoragePath());
        return probe != null && probe.exists();
    }

    /**
     * Increments a counter named layers_preview_http_total with three tags; each distinct
     * combination of tag values is its own series.
     */
    private void metric(String endpoint, String outcome, String reason) {
        try {
            meterRegistry.counter(
                    "layers_preview_http_total",
                    "endpoint", endpoint,
                    "outcome", outcome,
                    "reason", reason
            ).increment();
        } catch (Exception ignored) {
            // Metrics must never impact serving.
        }
    }
}
