/*
 * Handles the copy request in a fixed order: reject callers without a user id, resolve the slug in
 * the catalog (only while the feature flag is on), pick page or file delivery, apply two per-user
 * rate limiters, then either return the markdown page or ask GuestTemplateCopyService for a drive
 * copy. Analytics is recorded only on the success paths, and each failure from the copy service
 * maps to its own HTTP status and error code.
 */
package com.eldanix.guesttemplates;

import com.eldanix.payload.response.ApiErrorResponse;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * POST /v1/templates/{slug}/copy — copies a template into the signed-in user's drive, or returns
 * its markdown page.
 *
 * <p>Signed-in only and rate-limited per user.
 */
@RestController
@RequestMapping("/v1/templates")
public class GuestTemplateCopyController {

    private final GuestTemplateCatalog catalog;
    private final GuestTemplateCopyService copies;
    private final GuestTemplateAnalytics analytics;
    private final com.eldanix.log.LoggingService loggingService;
    private final boolean enabled;

    // Per-user copy limits.
    private final com.eldanix.config.RateLimiter burst = new com.eldanix.config.RateLimiter(10, 600);
    private final com.eldanix.config.RateLimiter daily = new com.eldanix.config.RateLimiter(40, 86400);

    public GuestTemplateCopyController(
            GuestTemplateCatalog catalog,
            GuestTemplateCopyService copies,
            GuestTemplateAnalytics analytics,
            com.eldanix.log.LoggingService loggingService,
            @org.springframework.beans.factory.annotation.Value("${layers.guest-templates.enabled:true}") boolean enabled) {
        this.catalog = catalog;
        this.copies = copies;
        this.analytics = analytics;
        this.loggingService = loggingService;
        this.enabled = enabled;
    }

    @PostMapping("/{slug}/copy")
    @org.springframework.security.access.prepost.PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> copy(
            @org.springframework.web.bind.annotation.PathVariable String slug,
            @RequestParam(value = "from", required = false) String from,
            @RequestParam(value = "as", required = false) String as,
            @com.eldanix.security.CurrentUser com.eldanix.security.UserPrincipal currentUser) {
        if (currentUser == null || currentUser.getId() == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Sign in to copy the template", "ERR_UNAUTHORIZED"));
        }
        // When the property is false the lookup is forced empty, so every slug ends in the 404
        // below before any limiter is touched. Only the static bundle is consulted here
        // (case-insensitive, aliases resolved), not the owner's file-linked templates.
        var found = enabled ? catalog.find(slug) : java.util.Optional.<GuestTemplateCatalog.Template>empty();
        // `as=page` asks for the page even on a file-backed template.
        boolean serveAsPage = found.isPresent() && found.get().hasPage()
                && ("page".equals(as) || !found.get().isFile());
        // A catalog template always carries a page or a file, so the 404 is reached mainly by
        // unknown slugs. as=page on a template without a page is not an error: serveAsPage stays
        // false and the file copy runs instead.
        if (found.isEmpty() || (!serveAsPage && !found.get().isFile())) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Template not found", "ERR_NOT_FOUND"));
        }
        // Both limiters are keyed by the user id, so the quota follows the account, not the
        // connection.
        String key = currentUser.getId().toString();
        // Reached only after the template resolves, so a 404 never hits the limiters. Daily is
        // evaluated even when burst already trips.
        boolean overDaily = daily.isRateLimited(key);
        if (burst.isRateLimited(key) || overDaily) {
            // Retry-After is the burst wait, or the daily wait when the daily quota is spent,
            // floored at 1 second.
            int retry = Math.max(Math.max(burst.retryAfterSeconds(key),
                    overDaily ? daily.retryAfterSeconds(key) : 0), 1);
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .header("Retry-After", String.valueOf(retry))
                    .body(new ApiErrorResponse(false, "Too many copies — try again later", "ERR_TEMPLATE_COPY_LIMIT"));
        }
        GuestTemplateCatalog.Template t = found.get();
        // The request's from overrides the manifest value; it is used only for analytics.
        String serveFrom = from != null ? from : t.from();
        if (serveAsPage) {
            // The page branch writes nothing to the drive, but it has already been counted by both
            // limiters above.
            analytics.copy(currentUser.getId(), t, "page", serveFrom);
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("kind", "page");
            body.put("slug", t.slug());
            body.put("title", t.title());
            body.put("markdown", t.markdown());
            return ResponseEntity.ok(body);
        }
        try {
            // The analytics event follows the copy, so a failed copy records nothing.
            var copy = copies.copy(currentUser.getId(), t);
            analytics.copy(currentUser.getId(), t, t.ext(), serveFrom);
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("attachmentId", copy.attachmentId());
            body.put("folderId", copy.folderId());
            body.put("workspaceId", copy.workspaceId());
            body.put("fileName", copy.fileName());
            body.put("kind", t.ext());
            body.put("slug", t.slug());
            // 201 carries the new attachment, its folder and workspace, so the client can open the
            // copy; kind is the file extension.
            return ResponseEntity.status(HttpStatus.CREATED).body(body);
        } catch (GuestTemplateCopyService.NoDiskException e) {
            // Thrown by myDiskTarget when no candidate workspace yields a usable My Disk folder.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "Your Drive is not ready yet", "ERR_NO_DISK"));
        } catch (com.eldanix.exception.StorageLimitExceededException e) {
            // Unlike the other failures, the storage-limit message from the exception is returned
            // to the client.
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                    .body(new ApiErrorResponse(false, e.getMessage(),
                            com.eldanix.config.ErrorCodes.forStorageLimit(e)));
        } catch (com.eldanix.service.AttachmentService.ParentInTrashException
                 | IllegalAccessException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No access to your Drive", "ERR403"));
        } catch (Exception e) {
            // Any other failure, including an IllegalArgumentException from the copy service, is
            // logged and answered with a generic 500 that does not expose the exception text.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Could not copy the template", "ERR03"));
        }
    }
}
