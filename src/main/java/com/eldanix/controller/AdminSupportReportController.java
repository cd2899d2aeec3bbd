/*
 * Serves admin-only read endpoints for support reports: a paginated list, one report, and a ZIP
 * bundle download, each handed to SupportReportService. Every handler first reads the JWT claims
 * stored on the request under the "claims" attribute and answers 401 unless their "typ" is ADMIN,
 * so no service call runs for other callers. Service exceptions become JSON ApiErrorResponse
 * bodies. Where the handler catches them, NoSuchElementException gives 404 and
 * IllegalArgumentException gives 400. Any other exception is logged through LoggingService and
 * answered with 500 and an error code specific to that handler.
 */
package com.eldanix.controller;

import com.eldanix.appstore.RequireAdmin;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.service.SupportReportService;

import io.jsonwebtoken.Claims;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/data/auth/admin/api/support/reports")
@Profile("server")
@RequireAdmin
@RequiredArgsConstructor
public class AdminSupportReportController {
    private final SupportReportService supportReportService;
    private final LoggingService loggingService;

    /**
     * With no query parameters this asks for page 0 with 50 items. Any exception here,
     * IllegalArgumentException included, ends as 500 with ERR_SUPPORT_REPORTS_LIST, because this
     * handler has no narrower catch than the other two.
     */
    @GetMapping
    @Operation(
            summary = "List support reports for admins",
            description = "Returns paginated support reports across all users. Requires an admin JWT; regular user tokens cannot access this endpoint."
    )
    public ResponseEntity<?> list(
            HttpServletRequest request,
            @RequestParam(name = "page", defaultValue = "0") int page,
            @RequestParam(name = "size", defaultValue = "50") int size
    ) {
        // The admin check comes before the try block, so a rejected caller never reaches the
        // service or the error logging.
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        try {
            return ResponseEntity.ok(supportReportService.listForAdmin(page, size));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError()
                    .body(new ApiErrorResponse(false, "Error listing support reports", "ERR_SUPPORT_REPORTS_LIST"));
        }
    }

    @GetMapping("/{reportId}")
    @Operation(
            summary = "Get support report for admins",
            description = "Returns one support report across all users. Requires an admin JWT."
    )
    public ResponseEntity<?> one(
            HttpServletRequest request,
            @PathVariable UUID reportId
    ) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        try {
            return ResponseEntity.ok(supportReportService.getForAdmin(reportId));
        } catch (NoSuchElementException e) {
            // The exception's own message is returned to the client, so the service's wording
            // becomes the API's error text.
            return ResponseEntity.status(404)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError()
                    .body(new ApiErrorResponse(false, "Error loading support report", "ERR_SUPPORT_REPORT_LOAD"));
        }
    }

    /**
     * Unlike the other endpoints, success returns raw bytes rather than JSON, while failures still
     * return an ApiErrorResponse. That is why the return type is a wildcard.
     */
    @GetMapping("/{reportId}/bundle")
    @Operation(
            summary = "Download support bundle for admins",
            description = "Downloads the merged support bundle for any support report. If the desktop ZIP payload was already removed by retention, returns a JSON-only ZIP."
    )
    public ResponseEntity<?> bundle(
            HttpServletRequest request,
            @PathVariable UUID reportId
    ) {
        if (!isAdmin(request)) {
            return unauthorizedResponse();
        }
        try {
            byte[] payload = supportReportService.buildBundleZipForAdmin(reportId);
            // The download name is built from the report id, e.g. support_bundle_<reportId>.zip,
            // and is quoted in Content-Disposition.
            String filename = "support_bundle_" + reportId + ".zip";
            // no-store stops browsers and proxies from caching the downloaded bundle.
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/zip"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                    .header(HttpHeaders.CACHE_CONTROL, "no-store")
                    .body(payload);
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(404)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NOT_FOUND"));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.internalServerError()
                    .body(new ApiErrorResponse(false, "Error building support bundle", "ERR_SUPPORT_BUNDLE"));
        }
    }

    /**
     * Returns false when the claims attribute is absent. It also returns false when typ is
     * missing, because equalsIgnoreCase(null) is false. Otherwise it accepts ADMIN in any letter
     * case, e.g. "admin" or "Admin".
     */
    private boolean isAdmin(HttpServletRequest request) {
        Claims claims = (Claims) request.getAttribute("claims");
        return claims != null && "ADMIN".equalsIgnoreCase(claims.get("typ", String.class));
    }

    /**
     * One shared 401 body, so all three endpoints answer a failed admin check the same way.
     */
    private ResponseEntity<ApiErrorResponse> unauthorizedResponse() {
        return ResponseEntity.status(401)
                .body(new ApiErrorResponse(false, "Admin authentication required", "ERR_UNAUTHORIZED"));
    }
}
