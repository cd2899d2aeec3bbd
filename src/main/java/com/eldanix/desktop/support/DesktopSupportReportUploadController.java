/*
 * Exposes two POST endpoints under /v1/local/support/reports that answer only requests accepted by
 * DesktopSupportBundleController.isLoopback, and forwards support reports to the remote server of
 * the desktop session. create posts the report JSON to the remote server with the session's bearer
 * token, then asks DesktopSupportReportUploadService to attach the log bundle to the new report.
 * upload attaches a bundle to an existing report for a given server URL and maps the service's
 * exception types to HTTP statuses. Failures come back as ApiErrorResponse bodies with an error
 * code instead of being thrown.
 */
package com.eldanix.desktop.support;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.dto.support.SupportReportCreateRequest;
import com.eldanix.dto.support.SupportReportResponse;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.service.TokenCheckService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * TR: Desktop support rapor yukleme endpoint'i.
 * EN: Desktop support report upload endpoint.
 */
@RestController
@RequestMapping("/v1/local/support/reports")
@Profile("desktop")
public class DesktopSupportReportUploadController {

    private final DesktopSupportReportUploadService desktopSupportReportUploadService;
    private final AuthDataService authDataService;
    private final TokenCheckService tokenCheckService;
    private final RestTemplate restTemplate;

    @Autowired
    public DesktopSupportReportUploadController(DesktopSupportReportUploadService desktopSupportReportUploadService,
                                                AuthDataService authDataService,
                                                TokenCheckService tokenCheckService) {
        this(desktopSupportReportUploadService, authDataService, tokenCheckService, new RestTemplate());
    }

    /**
     * Package-private constructor that takes the RestTemplate from the caller; the autowired
     * constructor delegates here with a new RestTemplate.
     */
    DesktopSupportReportUploadController(DesktopSupportReportUploadService desktopSupportReportUploadService,
                                         AuthDataService authDataService,
                                         TokenCheckService tokenCheckService,
                                         RestTemplate restTemplate) {
        this.desktopSupportReportUploadService = desktopSupportReportUploadService;
        this.authDataService = authDataService;
        this.tokenCheckService = tokenCheckService;
        this.restTemplate = restTemplate;
    }

    /**
     * Returns 403, 401 or 502 errors while no remote report exists, and 200 with the report once
     * the remote server has created one. telemetryLimit defaults to 200 and is appended unchanged
     * to the remote query string.
     */
    @PostMapping
    public ResponseEntity<?> create(@RequestParam(defaultValue = "200") int telemetryLimit,
                                    @RequestBody SupportReportCreateRequest body,
                                    HttpServletRequest request) {
        if (!DesktopSupportBundleController.isLoopback(request)) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_LOCAL_ONLY"));
        }

        // Takes the active authenticated session whatever its server; without one the request ends
        // with 401 before any remote call.
        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthData();
        if (authOpt.isEmpty()) {
            return ResponseEntity.status(401).body(new ApiErrorResponse(false, "No authenticated desktop session", "ERR_NOT_AUTHENTICATED"));
        }

        AuthData auth = authOpt.get();
        String serverUrl = normalizeServerUrl(auth.getServerUrl());
        // A null TokenCheckService disables the expiry check; a blank token is not checked here,
        // only later inside the bundle upload.
        if (tokenCheckService != null && tokenCheckService.isTokenExpired(auth)) {
            return ResponseEntity.status(401).body(new ApiErrorResponse(false, "Desktop auth token is expired", "ERR_TOKEN_EXPIRED"));
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(auth.getToken());
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<SupportReportResponse> reportResponse;
        try {
            // With RestTemplate's default error handler a 4xx or 5xx reply throws and lands in the
            // catch below as 502 ERR_REMOTE_UNREACHABLE, just like a connection failure.
            reportResponse = restTemplate.postForEntity(
                    serverUrl + "/v1/support/reports?telemetryLimit=" + telemetryLimit,
                    new HttpEntity<>(body, headers),
                    SupportReportResponse.class
            );
        } catch (Exception e) {
            return ResponseEntity.status(502).body(new ApiErrorResponse(false, "Remote server unreachable: " + e.getMessage(), "ERR_REMOTE_UNREACHABLE"));
        }

        // Covers replies that did not throw but are not 2xx or carry no body.
        if (!reportResponse.getStatusCode().is2xxSuccessful() || reportResponse.getBody() == null) {
            return ResponseEntity.status(502).body(new ApiErrorResponse(false, "Remote server rejected report", "ERR_REMOTE_CREATE_FAILED"));
        }

        SupportReportResponse report = reportResponse.getBody();
        UUID reportId = report.getId();
        // Without an id the bundle cannot be addressed, so the report is returned as the remote
        // server sent it.
        if (reportId != null) {
            try {
                // On success the bundle upload's response replaces the report from the create
                // call.
                report = desktopSupportReportUploadService.uploadBundle(reportId, auth);
            } catch (Exception e) {
                // Report is already created; a bundle attachment failure must not break the overall flow.
                return ResponseEntity.ok(report);
            }
        }

        return ResponseEntity.ok(report);
    }

    /**
     * The service looks up the session for the given serverUrl itself, so this endpoint needs no
     * active-session check.
     */
    @PostMapping("/{reportId}/upload")
    public ResponseEntity<?> upload(@PathVariable UUID reportId,
                                    @RequestParam String serverUrl,
                                    HttpServletRequest request) {
        if (!DesktopSupportBundleController.isLoopback(request)) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_LOCAL_ONLY"));
        }

        // Catch order matters: IllegalArgumentException (missing arguments) gives 400,
        // IllegalStateException (no session, expired or blank token, rejected upload) gives 409,
        // and anything else, including RestTemplate errors, gives a generic 500 without the
        // exception message.
        try {
            return ResponseEntity.ok(desktopSupportReportUploadService.uploadBundle(reportId, serverUrl));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR_BAD_REQUEST"));
        } catch (IllegalStateException e) {
            return ResponseEntity.status(409).body(new ApiErrorResponse(false, e.getMessage(), "ERR_DESKTOP_SUPPORT_UPLOAD"));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(false, "Failed to upload desktop support bundle", "ERR_DESKTOP_SUPPORT_UPLOAD"));
        }
    }

    /**
     * Expects a non-null URL; trims it and removes every trailing slash so paths can be appended,
     * e.g. " base// " becomes "base".
     */
    private String normalizeServerUrl(String serverUrl) {
        String trimmed = serverUrl.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
