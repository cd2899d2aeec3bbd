/*
 * Builds the desktop support log bundle as a zip and uploads it as a multipart file to the remote
 * server's /v1/support/reports/{id}/bundle endpoint. The server-URL overload of uploadBundle
 * resolves the session for that server and delegates to the AuthData overload. That overload
 * checks the token, builds the zip through DesktopSupportBundleService and posts it. Missing
 * arguments raise IllegalArgumentException, session, token or rejected-upload problems raise
 * IllegalStateException, and RestTemplate errors pass through unchanged.
 */
package com.eldanix.desktop.support;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.dto.support.SupportReportResponse;
import com.eldanix.service.TokenCheckService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * TR: Desktop log bundle yukleme servisi.
 * EN: Desktop log bundle upload service.
 */
@Service
@Profile("desktop")
public class DesktopSupportReportUploadService {

    private final DesktopSupportBundleService desktopSupportBundleService;
    private final AuthDataService authDataService;
    private final TokenCheckService tokenCheckService;
    private final RestTemplate restTemplate;

    @Autowired
    public DesktopSupportReportUploadService(DesktopSupportBundleService desktopSupportBundleService,
                                             AuthDataService authDataService,
                                             TokenCheckService tokenCheckService) {
        this(desktopSupportBundleService, authDataService, tokenCheckService, new RestTemplate());
    }

    /**
     * Package-private constructor that receives the RestTemplate; the autowired constructor passes
     * a new one.
     */
    DesktopSupportReportUploadService(DesktopSupportBundleService desktopSupportBundleService,
                                      AuthDataService authDataService,
                                      TokenCheckService tokenCheckService,
                                      RestTemplate restTemplate) {
        this.desktopSupportBundleService = desktopSupportBundleService;
        this.authDataService = authDataService;
        this.tokenCheckService = tokenCheckService;
        this.restTemplate = restTemplate;
    }

    public SupportReportResponse uploadBundle(UUID reportId, String serverUrl) {
        if (reportId == null) throw new IllegalArgumentException("reportId is required");
        if (serverUrl == null || serverUrl.isBlank()) throw new IllegalArgumentException("serverUrl is required");

        // The session lookup receives the normalized URL, e.g. " base/ " is looked up as "base";
        // no session gives IllegalStateException.
        String normalizedServerUrl = normalizeServerUrl(serverUrl);
        AuthData auth = authDataService.getActiveAuthenticatedAuthData(normalizedServerUrl)
                .orElseThrow(() -> new IllegalStateException("No authenticated desktop session for server"));

        return uploadBundle(reportId, auth);
    }

    /**
     * TR: Verilen AuthData ile multipart upload POST eder.
     */
    public SupportReportResponse uploadBundle(UUID reportId, AuthData auth) {
        // Checks run in order (reportId, server URL, expiry unless TokenCheckService is null,
        // token presence), so the zip is only built once the session is usable.
        if (reportId == null) throw new IllegalArgumentException("reportId is required");
        if (auth == null || auth.getServerUrl() == null || auth.getServerUrl().isBlank()) {
            throw new IllegalArgumentException("auth is required");
        }

        String normalizedServerUrl = normalizeServerUrl(auth.getServerUrl());
        if (tokenCheckService != null && tokenCheckService.isTokenExpired(auth)) {
            throw new IllegalStateException("Desktop auth token is expired for server");
        }
        if (auth.getToken() == null || auth.getToken().isBlank()) {
            throw new IllegalStateException("Desktop auth token is missing for server");
        }

        // Built on every call and held whole in memory as one byte array.
        byte[] payload = desktopSupportBundleService.buildBundleZip();
        String filename = "layers_desktop_support_" + reportId + ".zip";

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(auth.getToken());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // ByteArrayResource reports no filename by default, and Spring's form converter sends a
        // part as a named file only when the resource gives a filename, so the override names the
        // part after the report.
        body.add("file", new ByteArrayResource(payload) {
            @Override
            public String getFilename() {
                return filename;
            }

            @Override
            public long contentLength() {
                return payload.length;
            }
        });

        // With the default error handler a 4xx or 5xx reply throws a RestClientException subtype
        // instead of reaching the check below.
        ResponseEntity<SupportReportResponse> response = restTemplate.postForEntity(
                normalizedServerUrl + "/v1/support/reports/" + reportId + "/bundle",
                new HttpEntity<>(body, headers),
                SupportReportResponse.class
        );

        // A non-2xx reply that did not throw, or an empty body, becomes IllegalStateException,
        // which the upload endpoint maps to 409.
        if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
            throw new IllegalStateException("Failed to upload desktop support bundle");
        }

        return response.getBody();
    }

    private String normalizeServerUrl(String serverUrl) {
        String trimmed = serverUrl.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
