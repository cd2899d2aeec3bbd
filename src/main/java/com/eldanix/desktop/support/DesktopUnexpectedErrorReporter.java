/*
 * Turns unexpected exceptions from desktop HTTP requests into remote support reports with an
 * attached log bundle. reportAsync drops support, actuator and error paths and suppresses repeats
 * of the same exception signature within five minutes, using the shared recentReports map. It then
 * hands reportNow to the injected executor, or runs it on the calling thread if dispatch fails.
 * reportNow creates a DESKTOP_RUNTIME report on the active session's server and attaches the
 * bundle through DesktopSupportReportUploadService. Each failure along the way is only logged, so
 * reporting does not throw back to the caller.
 */
package com.eldanix.desktop.support;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.dto.support.SupportReportCreateRequest;
import com.eldanix.dto.support.SupportReportResponse;
import com.eldanix.log.LoggingService;
import com.eldanix.service.TokenCheckService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * TR: Desktopta yakalanmayan global hatalarda otomatik support raporu dispatch eder.
 * EN: Dispatches automatic support reports for uncaught desktop global exceptions.
 */
@Service
@Profile("desktop")
public class DesktopUnexpectedErrorReporter {

    /**
     * 300000 ms; also the age at which evictStaleReports drops entries.
     */
    private static final long DEDUPE_WINDOW_MS = 5 * 60 * 1000L;

    private final AuthDataService authDataService;
    private final TokenCheckService tokenCheckService;
    private final DesktopSupportReportUploadService desktopSupportReportUploadService;
    private final LoggingService loggingService;
    private final RestTemplate restTemplate;
    private final Executor executor;
    /**
     * Maps each exception signature to the time in ms it was last seen; a concurrent map because
     * reportAsync may be called from several threads at once.
     */
    private final ConcurrentMap<String, Long> recentReports = new ConcurrentHashMap<>();

    @Autowired
    public DesktopUnexpectedErrorReporter(AuthDataService authDataService,
                                          TokenCheckService tokenCheckService,
                                          DesktopSupportReportUploadService desktopSupportReportUploadService,
                                          LoggingService loggingService,
                                          @Qualifier("desktopUnexpectedErrorReporterExecutor") Executor executor) {
        // Remote calls use a new RestTemplate; the executor is the bean qualified as
        // desktopUnexpectedErrorReporterExecutor.
        this(authDataService, tokenCheckService, desktopSupportReportUploadService, loggingService, new RestTemplate(), executor);
    }

    DesktopUnexpectedErrorReporter(AuthDataService authDataService,
                                   TokenCheckService tokenCheckService,
                                   DesktopSupportReportUploadService desktopSupportReportUploadService,
                                   LoggingService loggingService,
                                   RestTemplate restTemplate,
                                   Executor executor) {
        this.authDataService = authDataService;
        this.tokenCheckService = tokenCheckService;
        this.desktopSupportReportUploadService = desktopSupportReportUploadService;
        this.loggingService = loggingService;
        this.restTemplate = restTemplate;
        this.executor = executor;
    }

    public void reportAsync(Exception ex, HttpServletRequest request) {
        if (ex == null || shouldSkip(request)) return;
        String method = safeMethod(request);
        String uri = safeUri(request);
        String signature = signature(ex, method, uri);
        long now = System.currentTimeMillis();
        evictStaleReports(now);
        // put stores the new time and returns the old one atomically, so of two concurrent
        // identical errors only one finds no fresh entry. The time is refreshed even when the
        // report is suppressed: an error recurring at t=0, 4 and 8 minutes is reported at t=0
        // only, since each gap is under five minutes.
        Long previous = recentReports.put(signature, now);
        if (previous != null && (now - previous) < DEDUPE_WINDOW_MS) {
            return;
        }

        try {
            // The task uses only the method and URI strings captured here, not the request object.
            executor.execute(() -> reportNow(ex, method, uri));
        } catch (Exception dispatchError) {
            // If the executor refuses the task, the report runs inline on the caller's thread;
            // reportNow catches its own errors.
            logInfoSafe("Desktop unexpected error auto-report dispatch failed, fallback to inline: " + dispatchError.getMessage());
            reportNow(ex, method, uri);
        }
    }

    /**
     * Runs synchronously; when there is no session, the token is expired or blank, or the server
     * rejects the report, it stops with a log line instead of an exception.
     */
    void reportNow(Exception ex, String method, String uri) {
        try {
            Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthData()
                    .filter(Objects::nonNull);
            if (authOpt.isEmpty()) {
                logInfoSafe("Desktop unexpected error auto-report skipped: no authenticated authData");
                return;
            }
            AuthData auth = authOpt.get();
            String serverUrl = normalizeServerUrl(auth.getServerUrl());
            if (tokenCheckService != null && tokenCheckService.isTokenExpired(auth)) {
                logInfoSafe("Desktop unexpected error auto-report skipped: token expired for " + serverUrl);
                return;
            }
            if (auth.getToken() == null || auth.getToken().isBlank()) {
                logInfoSafe("Desktop unexpected error auto-report skipped: blank token for " + serverUrl);
                return;
            }

            // Fixed category and severity; pageUrl is the request URI only, not a full URL.
            SupportReportCreateRequest request = new SupportReportCreateRequest();
            request.setCategory("DESKTOP_RUNTIME");
            request.setSeverity("HIGH");
            request.setMessage(buildMessage(ex, method, uri));
            request.setPageUrl(uri);
            request.setAppVersion(resolveAppVersion());
            request.setClientData(buildClientData(ex, method, uri));

            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(auth.getToken());
            headers.setContentType(MediaType.APPLICATION_JSON);

            // Asks for 50 telemetry entries, against the create endpoint's default of 200.
            ResponseEntity<SupportReportResponse> response = restTemplate.postForEntity(
                    serverUrl + "/v1/support/reports?telemetryLimit=50",
                    new HttpEntity<>(request, headers),
                    SupportReportResponse.class
            );
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                logInfoSafe("Desktop unexpected error auto-report create rejected: status=" + response.getStatusCode().value() + " server=" + serverUrl);
                return;
            }

            UUID reportId = response.getBody().getId();
            // Without an id no bundle can be attached; this case returns without a log line.
            if (reportId == null) {
                return;
            }
            // Any failure here, including the token checks repeated inside uploadBundle, reaches
            // the catch below; the success line is logged only after the bundle upload.
            desktopSupportReportUploadService.uploadBundle(reportId, auth);
            logInfoSafe("Desktop unexpected error auto-report created reportId=" + reportId + " server=" + serverUrl + " request=" + method + " " + uri);
        } catch (Exception reportError) {
            logInfoSafe("Desktop unexpected error auto-report failed: " + reportError.getMessage());
        }
    }

    /**
     * Skips local and remote support-report paths, actuator, /error, and requests whose URI could
     * not be read ("unknown" is what safeUri returns for a null or failing request).
     */
    private boolean shouldSkip(HttpServletRequest request) {
        String uri = safeUri(request);
        if (uri.startsWith("/v1/local/support/")) return true;
        if (uri.startsWith("/v1/support/reports")) return true;
        if (uri.startsWith("/actuator")) return true;
        return uri.equals("/error") || uri.equals("unknown");
    }

    /**
     * The message is left out, so one exception type with different messages on the same method
     * and URI counts as a single error, e.g. java.lang.IllegalStateException|none|GET|/v1/items.
     */
    private String signature(Exception ex, String method, String uri) {
        String cause = ex.getCause() != null ? ex.getCause().getClass().getSimpleName() : "none";
        return ex.getClass().getName() + "|" + cause + "|" + method + "|" + uri;
    }

    /**
     * Describes the deepest cause; detail falls back to its simple class name and is cut to 400
     * characters, e.g. a NullPointerException without a message ends in "NullPointerException:
     * NullPointerException".
     */
    private String buildMessage(Exception ex, String method, String uri) {
        Throwable rootCause = rootCause(ex);
        String detail = rootCause.getMessage();
        if (detail == null || detail.isBlank()) {
            detail = rootCause.getClass().getSimpleName();
        }
        if (detail.length() > 400) {
            detail = detail.substring(0, 400);
        }
        return "Desktop runtime error on " + method + " " + uri + ": " + rootCause.getClass().getSimpleName() + ": " + detail;
    }

    /**
     * LinkedHashMap keeps insertion order; both messages go in untruncated and may be null.
     */
    private Map<String, Object> buildClientData(Exception ex, String method, String uri) {
        Throwable rootCause = rootCause(ex);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("source", "desktop-global-exception-handler");
        out.put("exceptionClass", ex.getClass().getName());
        out.put("rootCauseClass", rootCause.getClass().getName());
        out.put("requestMethod", method);
        out.put("requestUri", uri);
        out.put("message", ex.getMessage());
        out.put("rootCauseMessage", rootCause.getMessage());
        return out;
    }

    /**
     * Removes entries at least DEDUPE_WINDOW_MS old, so the map only holds signatures seen in the
     * last five minutes.
     */
    private void evictStaleReports(long now) {
        if (recentReports.isEmpty()) return;
        recentReports.entrySet().removeIf(entry -> (now - entry.getValue()) >= DEDUPE_WINDOW_MS);
    }

    private Throwable rootCause(Throwable throwable) {
        Throwable cursor = throwable;
        // Stops when there is no cause or an exception names itself as its own cause.
        while (cursor.getCause() != null && cursor.getCause() != cursor) {
            cursor = cursor.getCause();
        }
        return cursor;
    }

    /**
     * Order of precedence: the trimmed system property layers.app.version, then the manifest
     * Implementation-Version of this class's package, then "unknown".
     */
    private String resolveAppVersion() {
        String fromProperty = System.getProperty("layers.app.version");
        if (fromProperty != null && !fromProperty.isBlank()) {
            return fromProperty.trim();
        }
        Package pkg = DesktopUnexpectedErrorReporter.class.getPackage();
        String version = pkg != null ? pkg.getImplementationVersion() : null;
        if (version != null && !version.isBlank()) {
            return version;
        }
        return "unknown";
    }

    private String normalizeServerUrl(String serverUrl) {
        String trimmed = serverUrl.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * A null request, a null URI or any exception while reading it yields "unknown"; safeMethod
     * below follows the same pattern with "UNKNOWN".
     */
    private String safeUri(HttpServletRequest req) {
        try {
            return req != null && req.getRequestURI() != null ? req.getRequestURI() : "unknown";
        } catch (Exception ignore) {
            return "unknown";
        }
    }

    private String safeMethod(HttpServletRequest req) {
        try {
            return req != null && req.getMethod() != null ? req.getMethod() : "UNKNOWN";
        } catch (Exception ignore) {
            return "UNKNOWN";
        }
    }

    /**
     * Logging failures are swallowed so that a failing LoggingService cannot make reporting throw.
     */
    private void logInfoSafe(String message) {
        try {
            loggingService.logInfo(message);
        } catch (Exception ignore) {
            // no-op
        }
    }
}
