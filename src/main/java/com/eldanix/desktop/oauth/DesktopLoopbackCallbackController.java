/*
 * Receives the browser redirect on this process's /auth/callback and passes the query parameters
 * to DesktopGoogleOAuthClientService.onLoopbackCallback. It answers with a 302 to
 * /auth/google/done carrying the resulting status and message, while the session keeps the same
 * outcome for status polling.
 */
package com.eldanix.desktop.oauth;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@Profile("desktop")
public class DesktopLoopbackCallbackController {

    private final DesktopGoogleOAuthClientService service;

    public DesktopLoopbackCallbackController(DesktopGoogleOAuthClientService service) {
        this.service = service;
    }

    /**
     * Every parameter is optional, so error-only or partial redirects still reach the service,
     * which reports an unknown clientState as ERROR.
     */
    @GetMapping("/auth/callback")
    public ResponseEntity<Void> callback(@RequestParam(value = "ticket", required = false) String ticket,
                                         @RequestParam(value = "client_state", required = false) String clientState,
                                         @RequestParam(value = "serverUrl", required = false) String serverUrl,
                                         @RequestParam(value = "userId", required = false) String userId,
                                         @RequestParam(value = "error", required = false) String error,
                                         @RequestParam(value = "error_description", required = false) String errorDescription) {
        DesktopGoogleOAuthClientDtos.StatusResponse status = service.onLoopbackCallback(ticket, clientState, serverUrl, userId, error, errorDescription);

        // A null response or null fields fall back to ERROR and an empty message. URLEncoder turns
        // spaces into plus signs, so "Server URL mismatch" is sent as Server+URL+mismatch.
        String statusValue = status != null && status.status() != null ? status.status() : "ERROR";
        String message = status != null && status.message() != null ? status.message() : "";
        String redirectUrl = "/auth/google/done?status=" + encode(statusValue) + "&message=" + encode(message);

        // no-store asks browsers and proxies not to cache this redirect.
        return ResponseEntity.status(HttpStatus.FOUND)
                .location(URI.create(redirectUrl))
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .build();
    }

    private String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
