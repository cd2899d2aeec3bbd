/*
 * Forwards two read-only audit queries to a remote server and relays the answer. Each public
 * method builds the remote URI from the trimmed server URL and hands it to executeGet. executeGet
 * finds the stored credentials for that server, attaches the bearer token and, when one resolves,
 * a device ID header, and performs the GET with a client that has its own timeouts. Remote error
 * statuses come back with their body, and a missing token gives 401. Other failures inside
 * executeGet, including no stored credentials, give 502 with a short message.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Proxies audit read-only requests from local desktop UI to remote server.
 */
@Profile("desktop")
@Service
public class DesktopUxAuditProxyService {

    private final AuthDataService authDataService;
    private final DeviceIdResolver deviceIdResolver;
    private final LoggingService loggingService;
    private final RestTemplate restTemplate;

    public DesktopUxAuditProxyService(
            final AuthDataService authDataService,
            final DeviceIdResolver deviceIdResolver,
            final LoggingService loggingService
    ) {
        this.authDataService = authDataService;
        this.deviceIdResolver = deviceIdResolver;
        this.loggingService = loggingService;
        // Builds its own RestTemplate instead of an injected one, with the 10 second connect and
        // 30 second read timeouts from createRequestFactory.
        this.restTemplate = new RestTemplate(createRequestFactory());
    }

    public ResponseEntity<String> proxyItemAudit(
            final String serverUrl,
            final String itemType,
            final UUID itemId,
            final Integer limitOrNull
    ) {
        final String normalizedUrl = normalizeServerUrl(serverUrl);
        // A missing limit means 200, and the value is kept within 1 to 2000, so 5000 becomes 2000
        // and 0 becomes 1.
        final int limit = clamp(limitOrNull == null ? 200 : limitOrNull, 1, 2000);

        // build(true) treats the components as already encoded, so itemType and the other values
        // are not encoded again.
        final URI uri = UriComponentsBuilder.fromUriString(normalizedUrl)
                .pathSegment("v1", "audit", "items", itemType, itemId.toString())
                .queryParam("limit", limit)
                .build(true)
                .toUri();

        return executeGet(normalizedUrl, uri);
    }

    public ResponseEntity<String> proxyWorkspaceVerify(
            final String serverUrl,
            final UUID workspaceId,
            final Long fromSeq,
            final Long toSeq
    ) {
        final String normalizedUrl = normalizeServerUrl(serverUrl);
        final UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(normalizedUrl)
                .pathSegment("v1", "audit", "workspaces", workspaceId.toString(), "verify");

        // Each sequence bound is added only when given; otherwise the remote server chooses the
        // range.
        if (fromSeq != null) {
            builder.queryParam("fromSeq", fromSeq);
        }
        if (toSeq != null) {
            builder.queryParam("toSeq", toSeq);
        }

        final URI uri = builder.build(true).toUri();
        return executeGet(normalizedUrl, uri);
    }

    /**
     * A lookup with no stored credentials throws IllegalStateException, which reaches the generic
     * catch and becomes 502.
     */
    private ResponseEntity<String> executeGet(final String normalizedServerUrl, final URI uri) {
        try {
            final AuthData authData = getAuthenticatedAuthData(normalizedServerUrl);
            if (authData.getToken() == null || authData.getToken().isBlank()) {
                return ResponseEntity.status(401).body("No auth token for serverUrl=" + normalizedServerUrl);
            }

            // The device ID is optional: a failure to resolve it is ignored, and the header is
            // left out.
            UUID deviceId = null;
            try {
                deviceId = deviceIdResolver.resolve(null);
            } catch (Exception ignore) {
            }

            final HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(authData.getToken());
            if (deviceId != null) {
                headers.add("X-Device-Id", deviceId.toString());
            }

            final HttpEntity<Void> entity = new HttpEntity<>(headers);
            return restTemplate.exchange(uri, HttpMethod.GET, entity, String.class);
        } catch (HttpStatusCodeException e) {
            return ResponseEntity.status(e.getStatusCode()).body(e.getResponseBodyAsString());
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(502).body("Audit proxy failed: " + safeError(e));
        }
    }

    private AuthData getAuthenticatedAuthData(final String serverUrl) {
        final String key = normalizeServerUrl(Objects.requireNonNull(serverUrl, "serverUrl"));

        final Optional<AuthData> byKey = authDataService.getAuthData(key);
        if (byKey.isPresent()) return byKey.get();

        final Optional<AuthData> byKeyWithSlash = authDataService.getAuthData(key + "/");
        if (byKeyWithSlash.isPresent()) return byKeyWithSlash.get();

        final Optional<AuthData> byOriginal = authDataService.getAuthData(serverUrl);
        if (byOriginal.isPresent()) return byOriginal.get();

        throw new IllegalStateException("No authData for serverUrl=" + key);
    }

    private static SimpleClientHttpRequestFactory createRequestFactory() {
        final SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(10_000);
        factory.setReadTimeout(30_000);
        return factory;
    }

    private static String normalizeServerUrl(final String serverUrl) {
        String trimmed = Objects.requireNonNull(serverUrl, "serverUrl").trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static int clamp(final int value, final int min, final int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Uses the message, or the exception's simple class name when the message is blank, cut to at
     * most 1800 characters.
     */
    private static String safeError(final Throwable t) {
        String msg = t == null ? "unknown" : t.getMessage();
        if (msg == null || msg.isBlank()) msg = t.getClass().getSimpleName();
        if (msg.length() > 1800) msg = msg.substring(0, 1800);
        return msg;
    }
}
