/*
 * Serves storyboard preview data for attachments over HTTP. A status endpoint reports whether a
 * storyboard is ready, and three file endpoints return the WebVTT track, the metadata JSON and
 * numbered JPEG sheets. Every endpoint first loads the attachment and answers 404 when it is
 * absent or marked deleted. It then checks access through a bearer token, an accessToken cookie,
 * or the attachment's public-access pin/otp rules. Files are looked up on local disk first and,
 * only when missing there, through the shared storage service. Every return path increments one
 * counter tagged with endpoint, outcome and reason.
 */
package com.eldanix.controller;

import com.eldanix.config.ErrorCodes;
import com.eldanix.dto.StoryboardStatusDto;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.storyboard.StoryboardSharedStorage;
import com.eldanix.util.PathHelper;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Supplier;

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
@RequestMapping("/v1/storyboards")
@RequiredArgsConstructor
public class StoryboardController {

    private final AttachmentService attachmentService;
    private final AccessManager accessManager;
    private final JwtTokenProvider tokenProvider;
    private final PathHelper pathHelper;
    private final LoggingService loggingService;
    private final MeterRegistry meterRegistry;
    /**
     * Fallback source used only when the local path is missing; its probe and open results carry
     * an outcome enum that the handlers map to HTTP statuses and metric reasons.
     */
    private final StoryboardSharedStorage storyboardSharedStorage;

    /**
     * Always answers 200 with a readiness flag plus relative URLs for the VTT and meta endpoints,
     * unless the attachment is missing, deleted, forbidden or an exception occurs. A
     * shared-storage ERROR is counted separately but still reported as ready=false, so the client
     * sees it the same as "not generated yet".
     */
    @GetMapping("/attachment/{attachmentId}")
    public ResponseEntity<?> status(@PathVariable UUID attachmentId,
                                    @RequestParam(value = "pin", required = false) String pinParam,
                                    @RequestParam(value = "otp", required = false) String otpParam,
                                    @RequestHeader(value = "Authorization", required = false) String auth,
                                    HttpServletRequest request) {
        try {
            // The Optional is folded into null so that missing and deleted attachments can be
            // counted under different reasons while both return 404.
            Attachment att = attachmentService.findAttachmentById(attachmentId).orElse(null);
            if (att == null) {
                metric("status", "not_found", "attachment_missing");
                return ResponseEntity.notFound().build();
            }
            if (att.isDeleted()) {
                metric("status", "not_found", "attachment_deleted");
                return ResponseEntity.notFound().build();
            }
            // Access is checked after the existence checks, so an unknown id answers 404 even to a
            // caller with no credentials.
            if (!canViewAttachment(att, auth, request, pinParam, otpParam)) {
                metric("status", "forbidden", "no_access");
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access denied", "ERR403"));
            }

            Path vtt = pathHelper.storyboardVtt(attachmentId);
            Path meta = pathHelper.storyboardMeta(attachmentId);
            Path sheet0 = pathHelper.storyboardSheet(attachmentId, 0);
            // Local readiness needs all three files; only sheet index 0 is checked, so later
            // sheets may still be absent when this is true.
            boolean readyLocal = Files.exists(vtt) && Files.exists(meta) && Files.exists(sheet0);
            boolean ready = readyLocal;
            if (readyLocal) {
                metric("status", "ok", "ready_local");
            } else {
                // Probed only when the local check fails, so a fully local storyboard never
                // touches shared storage.
                StoryboardSharedStorage.ReadyResult readyResult = storyboardSharedStorage.probeReady(attachmentId);
                if (readyResult.ready()) {
                    ready = true;
                    metric("status", "ok", "ready_s3");
                } else if (readyResult.outcome() == StoryboardSharedStorage.ReadyOutcome.ERROR) {
                    metric("status", "error", "s3_error");
                } else {
                    metric("status", "ok", "not_ready");
                }
            }
            // These URLs must match the request mappings of the vtt and meta handlers below;
            // changing the class mapping or those paths requires changing this prefix too.
            String base = "/v1/storyboards/attachment/" + attachmentId;
            return ResponseEntity.ok(new StoryboardStatusDto(
                    ready,
                    base + "/index.vtt",
                    base + "/meta.json"));
        } catch (Exception e) {
            // Any exception, including from the shared-storage probe, becomes a 500 with code
            // ERR03 rather than propagating to Spring's default error handling.
            loggingService.logException(e);
            metric("status", "error", "exception");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error getting storyboard status", "ERR03"));
        }
    }

    /**
     * The Supplier defers openVtt, so shared storage is contacted only when serveFile finds no
     * local file and access has already been granted.
     */
    @GetMapping("/attachment/{attachmentId}/index.vtt")
    public ResponseEntity<?> vtt(@PathVariable UUID attachmentId,
                                 @RequestParam(value = "pin", required = false) String pinParam,
                                 @RequestParam(value = "otp", required = false) String otpParam,
                                 @RequestHeader(value = "Authorization", required = false) String auth,
                                 HttpServletRequest request) {
        return serveFile("vtt", attachmentId, auth, request, pinParam, otpParam,
                pathHelper.storyboardVtt(attachmentId), MediaType.parseMediaType("text/vtt"),
                () -> storyboardSharedStorage.openVtt(attachmentId));
    }

    @GetMapping("/attachment/{attachmentId}/meta.json")
    public ResponseEntity<?> meta(@PathVariable UUID attachmentId,
                                  @RequestParam(value = "pin", required = false) String pinParam,
                                  @RequestParam(value = "otp", required = false) String otpParam,
                                  @RequestHeader(value = "Authorization", required = false) String auth,
                                  HttpServletRequest request) {
        return serveFile("meta", attachmentId, auth, request, pinParam, otpParam,
                pathHelper.storyboardMeta(attachmentId), MediaType.APPLICATION_JSON,
                () -> storyboardSharedStorage.openMeta(attachmentId));
    }

    /**
     * sheetIndex comes from the "sheet_{n}.jpg" segment; a non-numeric value fails Spring's type
     * conversion before this method runs, while any int, including a negative one, is passed
     * unchanged to the path helper and shared storage.
     */
    @GetMapping("/attachment/{attachmentId}/sheet_{sheetIndex}.jpg")
    public ResponseEntity<?> sheet(@PathVariable UUID attachmentId,
                                   @PathVariable int sheetIndex,
                                   @RequestParam(value = "pin", required = false) String pinParam,
                                   @RequestParam(value = "otp", required = false) String otpParam,
                                   @RequestHeader(value = "Authorization", required = false) String auth,
                                   HttpServletRequest request) {
        return serveFile("sheet", attachmentId, auth, request, pinParam, otpParam,
                pathHelper.storyboardSheet(attachmentId, sheetIndex), MediaType.IMAGE_JPEG,
                () -> storyboardSharedStorage.openSheet(attachmentId, sheetIndex));
    }

    /**
     * Shared pipeline for the file endpoints: existence, deletion and access checks, then local
     * file, then shared storage. The endpoint string only labels metrics; abs and sharedOpen must
     * refer to the same storyboard file so both sources serve identical content.
     */
    private ResponseEntity<?> serveFile(String endpoint,
                                        UUID attachmentId,
                                        String auth,
                                        HttpServletRequest request,
                                        String pinParam,
                                        String otpParam,
                                        Path abs,
                                        MediaType contentType,
                                        Supplier<StoryboardSharedStorage.OpenResult> sharedOpen) {
        try {
            Attachment att = attachmentService.findAttachmentById(attachmentId).orElse(null);
            if (att == null) {
                metric(endpoint, "not_found", "attachment_missing");
                return ResponseEntity.notFound().build();
            }
            if (att.isDeleted()) {
                metric(endpoint, "not_found", "attachment_deleted");
                return ResponseEntity.notFound().build();
            }
            if (!canViewAttachment(att, auth, request, pinParam, otpParam)) {
                metric(endpoint, "forbidden", "no_access");
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Access denied", "ERR403"));
            }
            // The local copy wins whenever it exists; PathResource streams the file from disk
            // instead of loading it into memory.
            if (Files.exists(abs)) {
                metric(endpoint, "ok", "served_local");
                return ResponseEntity.ok().contentType(contentType).body(new PathResource(abs));
            }
            // This is the only place the Supplier is evaluated.
            StoryboardSharedStorage.OpenResult opened = sharedOpen.get();
            if (opened.outcome() == StoryboardSharedStorage.OpenOutcome.FOUND) {
                metric(endpoint, "ok", "served_s3");
                return ResponseEntity.ok().contentType(contentType).body(opened.resource());
            }
            if (opened.outcome() == StoryboardSharedStorage.OpenOutcome.NOT_FOUND) {
                metric(endpoint, "not_found", "s3_missing");
                return ResponseEntity.notFound().build();
            }
            // Shared-storage failures are reported as 500, distinct from the 404 for a file that
            // storage reports as absent.
            if (opened.outcome() == StoryboardSharedStorage.OpenOutcome.ERROR) {
                metric(endpoint, "error", "s3_error");
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ApiErrorResponse(false, "Error serving storyboard", "ERR03"));
            }
            // Reached only when the outcome matches none of the three values checked above; it is
            // answered as a plain 404.
            metric(endpoint, "not_found", "file_missing");
            return ResponseEntity.notFound().build();
        } catch (StorageLimitExceededException e) {
            // Caught before the generic handler so storage-limit failures get 507 with the
            // exception's own message and a code derived from it, instead of the generic ERR03.
            loggingService.logException(e);
            metric(endpoint, "error", "storage_limit");
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                    .body(new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e)));
        } catch (Exception e) {
            loggingService.logException(e);
            metric(endpoint, "error", "exception");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error serving storyboard", "ERR03"));
        }
    }

    /**
     * Micrometer returns the same counter for an identical name and tag set, so repeated calls
     * accumulate. Tag values are fixed strings from this class, which keeps the number of distinct
     * series bounded.
     */
    private void metric(String endpoint, String outcome, String reason) {
        meterRegistry.counter(
                "layers_storyboard_http_total",
                "endpoint", endpoint,
                "outcome", outcome,
                "reason", reason
        ).increment();
    }

    /**
     * A valid token whose user lacks permission, or an invalid or absent token, does not deny
     * outright; the request falls through to the attachment's public-access rules with the
     * supplied pin and otp.
     */
    private boolean canViewAttachment(Attachment att,
                                     String authorizationHeader,
                                     HttpServletRequest request,
                                     String pinParam,
                                     String otpParam) {
        // The Authorization header takes precedence; the cookie is read only when no bearer token
        // was extracted.
        String token = extractBearer(authorizationHeader);
        if (token == null) token = getCookie(request, "accessToken");
        if (token != null && tokenProvider.validateToken(token)) {
            java.util.UUID userId = tokenProvider.getUserIdFromJWT(token);
            if (attachmentService.canViewAttachment(att, userId)) return true;
        }
        return attachmentService.isPublicAccessSatisfied(attachmentService.resolvePublicAccess(att), pinParam, otpParam);
    }

    private String extractBearer(String header) {
        // The prefix check is case-sensitive: "Bearer abc " yields "abc", while "bearer abc"
        // yields null and falls back to the cookie.
        return (header != null && header.startsWith("Bearer ")) ? header.substring(7).trim() : null;
    }

    private String getCookie(HttpServletRequest req, String name) {
        // The servlet API returns null, not an empty array, when the request carries no cookies;
        // otherwise the first cookie with a matching name is used.
        if (req.getCookies() == null) return null;
        for (Cookie cookie : req.getCookies()) if (name.equals(cookie.getName())) return cookie.getValue();
        return null;
    }
}
