/*
 * Serves a resized image rendition and the saved crop for one preview through two GET endpoints
 * that share the same gate. Each handler loads the preview, then its attachment, and answers 404
 * when either is missing or the attachment is deleted. Only then is access checked: first as the
 * caller's own right from a bearer token or accessToken cookie, and otherwise through the
 * attachment's public-access rule with the optional pin and otp. The rendition path also finds the
 * preview's file on disk, passes it to the rendition service, and picks its cache header by which
 * route granted access.
 */
package com.eldanix.controller;

import com.eldanix.config.ErrorCodes;
import com.eldanix.dto.video.PreviewCropDTO;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.Preview;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.PreviewRepository;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.PreviewCropService;
import com.eldanix.service.PreviewRenditionService;
import com.eldanix.util.PathHelper;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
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
public class PreviewRenditionController {

    private final PreviewRepository previewRepo;
    private final PathHelper pathHelper;
    private final AttachmentService attachmentService;
    private final AccessManager accessManager;
    private final JwtTokenProvider tokenProvider;
    private final LoggingService loggingService;
    private final PreviewCropService cropService;
    private final PreviewRenditionService renditionService;

    /**
     * Query values reach renditionService.render unchanged, so a bare request renders aspect 16:9
     * at width 640 as jpg. Any IllegalArgumentException raised inside the try, whether from render
     * or from parsing the returned content type, is answered with 400 and its message.
     */
    @GetMapping("/{previewId}/rendition")
    public ResponseEntity<?> rendition(
            @PathVariable UUID previewId,
            @RequestParam(value = "aspect", required = false, defaultValue = "16:9") String aspect,
            @RequestParam(value = "w", required = false, defaultValue = "640") int w,
            @RequestParam(value = "fmt", required = false, defaultValue = "jpg") String fmt,
            @RequestParam(value = "pin", required = false) String pinParam,
            @RequestParam(value = "otp", required = false) String otpParam,
            @RequestHeader(value = "Authorization", required = false) String auth,
            HttpServletRequest request) {

        try {
            Preview p = previewRepo.findById(previewId).orElse(null);

            if (p == null) {
                return ResponseEntity.notFound().build();
            }

            Attachment att = attachmentService.findAttachmentById(p.getAttachmentId()).orElse(null);

            if (att == null || att.isDeleted()) {
                return ResponseEntity.notFound().build();
            }

            boolean ownRight = hasOwnViewRight(att, auth, request);

            // Public access is tried only when the caller has no own right; the pin and otp values
            // may be null and are checked against the rule that resolvePublicAccess returns.
            if (!ownRight && !attachmentService.isPublicAccessSatisfied(
                    attachmentService.resolvePublicAccess(att), pinParam, otpParam)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access denied", "ERR_403"));
            }

            // The file is looked up only after access passes, so a denied caller gets 403 even
            // when no file exists; a blank storage path or a path that is not a regular file gives
            // 404.
            Path src = resolvePreviewFile(p);

            if (src == null) {
                return ResponseEntity.notFound().build();
            }

            PreviewRenditionService.Rendition res = renditionService.render(src, previewId, aspect, w, fmt);

            HttpHeaders h = new HttpHeaders();

            h.setContentType(MediaType.parseMediaType(res.contentType()));
            // A caller with an own right may have the bytes kept in a private cache for 3600
            // seconds, while a response granted through public access is marked no-store so the
            // pin or otp rule is checked again on the next request.
            h.set(HttpHeaders.CACHE_CONTROL, ownRight ? "private, max-age=3600" : "private, no-store");

            return ResponseEntity.ok().headers(h).body(res.bytes());
        } catch (StorageLimitExceededException e) {
            // Storage limit errors are logged and become 507, with the error code taken from
            // ErrorCodes for that exception.
            loggingService.logException(e);

            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                    .body(new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            // Any other failure is logged and answered with a fixed message instead of the
            // exception's text.
            loggingService.logException(e);

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error serving rendition", "ERR03"));
        }
    }

    /**
     * Uses the same lookup and access order as rendition, but goes through canViewAttachment and
     * touches no file; every exception, including IllegalArgumentException, ends as 500.
     */
    @GetMapping("/{previewId}/crop")
    public ResponseEntity<?> crop(
            @PathVariable UUID previewId,
            @RequestParam(value = "aspect", required = false, defaultValue = "16:9") String aspect,
            @RequestParam(value = "pin", required = false) String pinParam,
            @RequestParam(value = "otp", required = false) String otpParam,
            @RequestHeader(value = "Authorization", required = false) String auth,
            HttpServletRequest request) {

        try {
            Preview p = previewRepo.findById(previewId).orElse(null);

            if (p == null) {
                return ResponseEntity.notFound().build();
            }

            Attachment att = attachmentService.findAttachmentById(p.getAttachmentId()).orElse(null);

            if (att == null || att.isDeleted()) {
                return ResponseEntity.notFound().build();
            }

            if (!canViewAttachment(att, auth, request, pinParam, otpParam)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access denied", "ERR_403"));
            }

            Optional<PreviewCropDTO> dto = cropService.get(previewId, aspect);

            // A stored crop is returned as 200 with the DTO body; an empty Optional, for example
            // when cropService.get finds nothing for aspect 4:3, becomes 204 with no body.
            return dto.map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.noContent().build());
        } catch (Exception e) {
            loggingService.logException(e);

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error reading crop", "ERR03"));
        }
    }

    private boolean canViewAttachment(
            Attachment att, String authorizationHeader, HttpServletRequest request, String pinParam, String otpParam) {

        if (hasOwnViewRight(att, authorizationHeader, request)) {
            return true;
        }

        return attachmentService.isPublicAccessSatisfied(
                attachmentService.resolvePublicAccess(att), pinParam, otpParam);
    }

    /**
     * The header token takes precedence: the accessToken cookie is read only when the header is
     * absent or does not start with "Bearer ". A bearer token that fails validation returns false
     * without trying the cookie.
     */
    private boolean hasOwnViewRight(Attachment att, String authorizationHeader, HttpServletRequest request) {
        String token = extractBearer(authorizationHeader);

        if (token == null) {
            token = getCookie(request, "accessToken");
        }

        if (token != null && tokenProvider.validateToken(token)) {
            UUID userId = tokenProvider.getUserIdFromJWT(token);

            return attachmentService.canViewAttachmentContent(att, userId);
        }

        return false;
    }

    private String extractBearer(String hdr) {
        // The prefix match is case-sensitive and includes the space, so "Bearer abc " yields
        // "abc", "bearer abc" yields null, and "Bearer " alone yields an empty string.
        return (hdr != null && hdr.startsWith("Bearer ")) ? hdr.substring(7).trim() : null;
    }

    private String getCookie(HttpServletRequest req, String name) {
        if (req.getCookies() == null) return null;

        for (Cookie c : req.getCookies()) {
            if (name.equals(c.getName())) return c.getValue();
        }
        return null;
    }

    private Path resolvePreviewFile(Preview p) {
        String s = p.getStoragePath();

        if (s == null || s.isBlank()) return null;

        Path path = Path.of(s);

        // Absolute paths are only normalized; relative ones are resolved under
        // pathHelper.getRoot() and normalized, so a stored value of "a/../b.jpg" becomes
        // root/b.jpg.
        Path resolved = path.isAbsolute() ? path.normalize() : pathHelper.getRoot().resolve(s).normalize();

        // Files.isRegularFile follows symbolic links by default and is false for directories and
        // missing files, which the caller turns into 404.
        return Files.isRegularFile(resolved) ? resolved : null;
    }
}
