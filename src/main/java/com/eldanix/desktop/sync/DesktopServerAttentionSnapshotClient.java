/*
 * Fetches an attention snapshot from a remote server, using the account stored under that server's
 * URL. fetch normalizes the URL, loads the account from AuthDataService, and returns null when the
 * URL, account, authentication or token is missing. Otherwise it sends a GET with a bearer token
 * and a device id and returns the parsed body. A RestClientException also yields null, so callers
 * see null in every "no snapshot" case.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;

import java.util.Optional;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
@Profile("desktop")
public class DesktopServerAttentionSnapshotClient implements DesktopAttentionSnapshotClient {

    private final AuthDataService authDataService;
    private final DeviceIdResolver deviceIdResolver;
    private final RestTemplate restTemplate;

    public DesktopServerAttentionSnapshotClient(AuthDataService authDataService, DeviceIdResolver deviceIdResolver) {
        this.authDataService = authDataService;
        this.deviceIdResolver = deviceIdResolver;
        // One RestTemplate is built at construction and reused for all fetches, with the short
        // timeouts below.
        this.restTemplate = new RestTemplate(createRequestFactory());
    }

    @Override
    public AttentionSnapshotDTO fetch(String serverUrl, int limit) {
        String base = normalizeServerUrl(serverUrl);
        if (base == null) {
            return null;
        }
        Optional<AuthData> authOpt = authDataService.getAuthData(base);
        if (authOpt.isEmpty()) {
            return null;
        }
        AuthData authData = authOpt.get();
        if (!authData.isAuthenticated() || authData.getToken() == null || authData.getToken().isBlank()) {
            return null;
        }

        String deviceId = deviceIdResolver.resolveToString(null);
        // limit is clamped to at least 1, so 0 or -5 is sent as 1. The same device id goes into
        // both the query and the header.
        String url = base + "/v1/attention/snapshot?limit=" + Math.max(1, limit) + "&deviceId=" + deviceId;

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(authData.getToken());
        headers.add("X-Layers-Device-Id", deviceId);

        try {
            ResponseEntity<AttentionSnapshotDTO> resp =
                    restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), AttentionSnapshotDTO.class);
            // The body may be null when the response has no content.
            return resp.getBody();
        } catch (RestClientException ignored) {
            return null;
        }
    }

    private static SimpleClientHttpRequestFactory createRequestFactory() {
        SimpleClientHttpRequestFactory f = new SimpleClientHttpRequestFactory();
        // Values are milliseconds: 1.2 s to connect and 2.5 s to read. A slower server raises a
        // RestClientException, which fetch turns into null.
        f.setConnectTimeout(1200);
        f.setReadTimeout(2500);
        return f;
    }

    private static String normalizeServerUrl(String serverUrl) {
        if (serverUrl == null) {
            return null;
        }
        String base = serverUrl.trim();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base.isBlank() ? null : base;
    }
}
