/*
 * Handles POST /v1/templates/{slug}/share for signed-in users. Checks run in a fixed order:
 * sign-in, catalog lookup (a disabled feature reads as not found), the classroom flag, entityId
 * syntax, then a per-user rate limit. Only after all of them does GuestTemplateShareService
 * publish either a fresh copy or the named entity. Service exceptions map to error responses with
 * distinct codes. On success the body reports the shared entity's id, its type, its workspace and
 * the slug.
 */
package com.eldanix.guesttemplates;

import com.eldanix.config.ErrorCodes;
import com.eldanix.config.RateLimiter;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ParentType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Makes the signed-in user's copy of a class template public: either a fresh copy of the template file or a
 * named attachment/page the user may publish, and returns the shared entity's id.
 */
@RestController
@RequestMapping("/v1/templates")
public class GuestTemplateShareController {
    private final GuestTemplateCatalog catalog;
    private final GuestTemplateShareService shares;
    private final GuestTemplateAnalytics analytics;
    private final LoggingService loggingService;
    private final boolean enabled;

    /**
     * Both fields are optional. A missing entityId means the template file is copied fresh, and
     * parentType is parsed by the service only when an entityId is given.
     */
    public record ShareRequest(String entityId, String parentType) {}

    // Per-user burst limit on shares.
    private final RateLimiter burst = new RateLimiter(10, 10 * 60);

    public GuestTemplateShareController(GuestTemplateCatalog catalog,
                                        GuestTemplateShareService shares,
                                        GuestTemplateAnalytics analytics,
                                        LoggingService loggingService,
                                        @Value("${layers.guest-templates.enabled:true}") boolean enabled) {
        this.catalog = catalog;
        this.shares = shares;
        this.analytics = analytics;
        this.loggingService = loggingService;
        this.enabled = enabled;
    }

    @PostMapping("/{slug}/share")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> share(@PathVariable String slug,
                                        @RequestParam(value = "from", required = false) String from,
                                        @RequestParam(value = "as", required = false) String as,
                                        @RequestBody(required = false) ShareRequest body,
                                        @CurrentUser UserPrincipal currentUser) {
        // Checked even under @PreAuthorize, so a principal without an id still gets a clean 401.
        if (currentUser == null || currentUser.getId() == null) {
            return error(HttpStatus.UNAUTHORIZED, "Sign in to share", "ERR_UNAUTHORIZED");
        }
        // Turning the feature off gives the same 404 as an unknown slug.
        Optional<GuestTemplateCatalog.Template> found = enabled ? catalog.find(slug) : Optional.empty();
        if (found.isEmpty()) return error(HttpStatus.NOT_FOUND, "Template not found", "ERR_NOT_FOUND");
        var template = found.get();

        // Only classroom templates can be shared through this endpoint.
        if (!template.classroom()) {
            return error(HttpStatus.BAD_REQUEST, "This template is not shared with a class", "ERR_NOT_SHAREABLE");
        }

        // parseId returns null for absent, blank or malformed ids. The next check rejects only
        // malformed non-null values, so a blank entityId is treated as absent and takes the
        // fresh-copy path.
        UUID entityId = parseId(body == null ? null : body.entityId());
        if (body != null && body.entityId() != null && entityId == null) {
            return error(HttpStatus.BAD_REQUEST, "Bad entityId", "ERR_BAD_REQUEST");
        }

        String userKey = currentUser.getId().toString();
        // Requests rejected by the earlier checks never reach the limiter. Retry-After is at least
        // 1 second even if the limiter reports 0.
        if (burst.isRateLimited(userKey)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                .header("Retry-After", String.valueOf(Math.max(burst.retryAfterSeconds(userKey), 1)))
                .body(new ApiErrorResponse(false, "Too many shares — try later", "ERR_TEMPLATE_COPY_LIMIT"));
        }

        // `as=page` shares the page form of a template that also has a file; a template without a file always
        // shares its page.
        boolean wantsPage = template.hasPage() && ("page".equals(as) || !template.isFile());
        try {
            // The service throws PageFirstException when no entityId is given and a page is wanted
            // or the template is not a file.
            var shared = shares.share(currentUser.getId(), template, wantsPage, entityId, body == null ? null : body.parentType());
            // Log the format actually shared, not the one derived from the template.
            String logFmt = (shared.type() == ParentType.PAGE) ? "page" : template.ext();
            // An explicit from parameter overrides the template's own from value.
            analytics.share(template, logFmt, from != null ? from : template.from());
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("entityId", shared.entityId());
            resp.put("parentType", shared.type().name());
            resp.put("workspaceId", shared.workspaceId());
            resp.put("slug", template.slug());
            return ResponseEntity.ok(resp);
        } catch (GuestTemplateShareService.PageFirstException e) {
            return error(HttpStatus.BAD_REQUEST, "Create the page first", "ERR_PAGE_REQUIRED");
        } catch (GuestTemplateShareService.NotFoundException e) {
            return error(HttpStatus.NOT_FOUND, "Copy not found", "ERR_ITEM_NOT_FOUND");
        } catch (GuestTemplateShareService.NotYoursException e) {
            return error(HttpStatus.FORBIDDEN, "No permission to publish", "ERR_NO_PUBLISH");
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.BAD_REQUEST, "Bad parentType", "ERR_PARENT_TYPE");
        } catch (GuestTemplateCopyService.NoDiskException e) {
            return error(HttpStatus.CONFLICT, "Your Drive is not ready yet", "ERR_NO_DISK");
        } catch (StorageLimitExceededException e) {
            return error(HttpStatus.INSUFFICIENT_STORAGE, e.getMessage(), ErrorCodes.forStorageLimit(e));
        } catch (Exception e) {
            loggingService.logException(e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "Could not share the template", "ERR03");
        }
    }

    private static ResponseEntity<Object> error(HttpStatus status, String message, String code) {
        return ResponseEntity.status(status).body(new ApiErrorResponse(false, message, code));
    }

    /**
     * Surrounding whitespace is trimmed before parsing, and a parse failure becomes null rather
     * than an exception.
     */
    private static UUID parseId(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
