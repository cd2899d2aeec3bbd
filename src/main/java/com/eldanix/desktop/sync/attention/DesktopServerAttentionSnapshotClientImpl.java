/*
 * Sends the desktop's requests to a server's attention endpoints over HTTP. Each call strips
 * trailing slashes from the server URL, looks up stored auth for it, and sends a bearer token plus
 * an X-Device-Id header when a device id resolves. Requests go through a RestTemplate built with
 * the configured timeout. A 401 or 403 client error marks that server's auth as failed with a
 * reason made from the endpoint and status. Every failure is logged and rethrown unchanged. The
 * four fact actions share one helper that POSTs with headers and no body.
 */
package com.eldanix.desktop.sync.attention;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.device.DesktopDeviceIdResolver;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.log.LoggingService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopServerAttentionSnapshotClientImpl implements DesktopServerAttentionSnapshotClient {

    private final AuthDataService authDataService;
    private final DesktopDeviceIdResolver deviceIdResolver;
    private final LoggingService loggingService;

    /**
     * Timeout handed to DesktopUxHttpSupport.restTemplate on every request; 2500 when the property
     * is not set.
     */
    @Value("${desktop.ux.attentionSnapshot.timeoutMs:2500}")
    private int timeoutMs;

    @Override
    public DesktopServerAttentionSnapshotDTO fetch(String serverUrl, UUID workspaceId, String cursor, int limit) {
        String base = normalizeServerUrl(serverUrl);
        // Auth lookup comes before the URI is built, so a server with no stored auth fails with
        // IllegalStateException and no request is sent.
        AuthData auth = resolveAuthData(base);

        // The page size is forced into 1..25, so a limit of 0 sends 1 and a limit of 100 sends 25.
        int lim = clamp(limit, 1, 25);
        // build(true) treats the values as already encoded, so the cursor is encoded before it
        // is added.
        URI uri = UriComponentsBuilder.fromUriString(base)
                .path("/v1/attention/snapshot")
                .queryParamIfPresent("workspaceId", Optional.ofNullable(workspaceId).map(UUID::toString))
                .queryParamIfPresent("cursor", Optional.ofNullable(cursor).map(c -> UriUtils.encode(c, StandardCharsets.UTF_8)))
                .queryParam("limit", lim)
                .build(true)
                .toUri();

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(MediaType.parseMediaTypes("application/json"));
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(auth.getToken());

        // The device header is optional: if the id cannot be resolved, the request still goes out
        // without it.
        String dev = safeDeviceId();
        if (dev != null) {
            headers.add("X-Device-Id", dev);
        }

        RestTemplate rt = DesktopUxHttpSupport.restTemplate(timeoutMs);
        try {
            ResponseEntity<DesktopServerAttentionSnapshotDTO> resp = rt.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), DesktopServerAttentionSnapshotDTO.class);
            DesktopServerAttentionSnapshotDTO body = resp.getBody();
            if (body == null) {
                // An empty body yields an empty snapshot.
                return new DesktopServerAttentionSnapshotDTO(Instant.now(), null, List.of(), List.of(), null);
            }
            return body;
        } catch (HttpClientErrorException e) {
            // Only 401 and 403 mark auth as failed, with a reason such as
            // "attention_snapshot_401". Other 4xx codes are only logged.
            if (isAuthFailure(e)) {
                authDataService.markServerAuthFailed(base, "attention_snapshot_" + e.getStatusCode().value());
            }
            loggingService.logInfo("ATTN-SNAPSHOT", "fetch failed: " + safeError(e) + " url=" + uri);
            throw e;
        } catch (Exception e) {
            loggingService.logInfo("ATTN-SNAPSHOT", "fetch failed: " + safeError(e) + " url=" + uri);
            throw e;
        }
    }

    @Override
    public void visit(String serverUrl, UUID workspaceId) {
        String base = normalizeServerUrl(serverUrl);
        AuthData auth = resolveAuthData(base);

        // Same header and error handling as fetch, with no cursor or limit. The workspaceId
        // parameter is left out entirely when it is null.
        URI uri = UriComponentsBuilder.fromUriString(base)
                .path("/v1/attention/visit")
                .queryParamIfPresent("workspaceId", Optional.ofNullable(workspaceId).map(UUID::toString))
                .build(true)
                .toUri();

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(MediaType.parseMediaTypes("application/json"));
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(auth.getToken());

        String dev = safeDeviceId();
        if (dev != null) {
            headers.add("X-Device-Id", dev);
        }

        RestTemplate rt = DesktopUxHttpSupport.restTemplate(timeoutMs);
        try {
            // Only the status matters here; Void.class discards any response body.
            rt.exchange(uri, HttpMethod.POST, new HttpEntity<>(headers), Void.class);
        } catch (HttpClientErrorException e) {
            if (isAuthFailure(e)) {
                authDataService.markServerAuthFailed(base, "attention_visit_" + e.getStatusCode().value());
            }
            loggingService.logInfo("ATTN-VISIT", "visit failed: " + safeError(e) + " url=" + uri);
            throw e;
        } catch (Exception e) {
            loggingService.logInfo("ATTN-VISIT", "visit failed: " + safeError(e) + " url=" + uri);
            throw e;
        }
    }

    @Override
    public void ack(String serverUrl, UUID factId) {
        postNoBody(serverUrl, factId, "ack", "ATTN-ACK");
    }

    @Override
    public void resolve(String serverUrl, UUID factId) {
        postNoBody(serverUrl, factId, "resolve", "ATTN-RESOLVE");
    }

    @Override
    public void dismiss(String serverUrl, UUID factId) {
        postNoBody(serverUrl, factId, "dismiss", "ATTN-DISMISS");
    }

    @Override
    public void snooze(String serverUrl, UUID factId) {
        postNoBody(serverUrl, factId, "snooze", "ATTN-SNOOZE");
    }

    /**
     * Builds /v1/attention/{factId}/{action}, so ack on a fact gives /v1/attention/<uuid>/ack, and
     * a 403 there is recorded as "attention_ack_403". A null factId throws NullPointerException
     * after the auth lookup but before any request.
     */
    private void postNoBody(String serverUrl, UUID factId, String action, String loggingTag) {
        String base = normalizeServerUrl(serverUrl);
        AuthData auth = resolveAuthData(base);

        // build(true) does no encoding, which suits these segments: a UUID string uses only hex
        // digits and hyphens, and each action is a fixed lowercase word.
        URI uri = UriComponentsBuilder.fromUriString(base)
                .path("/v1/attention/")
                .path(Objects.requireNonNull(factId, "factId").toString())
                .path("/")
                .path(action)
                .build(true)
                .toUri();

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(MediaType.parseMediaTypes("application/json"));
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(auth.getToken());

        String dev = safeDeviceId();
        if (dev != null) {
            headers.add("X-Device-Id", dev);
        }

        RestTemplate rt = DesktopUxHttpSupport.restTemplate(timeoutMs);
        try {
            rt.exchange(uri, HttpMethod.POST, new HttpEntity<>(headers), Void.class);
        } catch (HttpClientErrorException e) {
            if (isAuthFailure(e)) {
                authDataService.markServerAuthFailed(base, "attention_" + action + "_" + e.getStatusCode().value());
            }
            loggingService.logInfo(loggingTag, action + " failed: " + safeError(e) + " url=" + uri);
            throw e;
        } catch (Exception e) {
            loggingService.logInfo(loggingTag, action + " failed: " + safeError(e) + " url=" + uri);
            throw e;
        }
    }

    private AuthData resolveAuthData(String serverUrl) {
        String key = normalizeServerUrl(serverUrl);
        Optional<AuthData> exact = authDataService.getAuthData(key);
        if (exact.isPresent()) {
            return exact.get();
        }
        Optional<AuthData> withSlash = authDataService.getAuthData(key + "/");
        if (withSlash.isPresent()) {
            return withSlash.get();
        }
        Optional<AuthData> original = authDataService.getAuthData(serverUrl);
        if (original.isPresent()) {
            return original.get();
        }
        // The error message names the normalized key, not the raw argument.
        throw new IllegalStateException("No authData for serverUrl=" + key);
    }

    /**
     * Any failure gives null, including a NullPointerException when the resolver returns null, so
     * callers just skip the device header.
     */
    private String safeDeviceId() {
        try {
            return deviceIdResolver.resolve(null).toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String normalizeServerUrl(String serverUrl) {
        String trimmed = Objects.requireNonNull(serverUrl, "serverUrl").trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /**
     * True only for status 401 or 403; a null exception gives false.
     */
    private static boolean isAuthFailure(HttpClientErrorException e) {
        return e != null && (e.getStatusCode().value() == 401 || e.getStatusCode().value() == 403);
    }

    /**
     * A null throwable gives "unknown" and a blank message falls back to the class name, so the
     * log line is never empty. Longer messages are cut to their first 500 characters.
     */
    private static String safeError(Throwable t) {
        String msg = t == null ? "unknown" : t.getMessage();
        if (msg == null || msg.isBlank()) {
            msg = t.getClass().getSimpleName();
        }
        if (msg.length() > 500) {
            msg = msg.substring(0, 500);
        }
        return msg;
    }
}
