/*
 * Calls the server's GET /v1/license with the JWT as a bearer token and returns the decoded
 * UserLicenseResponse. The request names the client as desktop and adds the device id and hostname
 * headers only when those values are present.
 */
package com.eldanix.desktop;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.license.UserLicenseResponse;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Profile("desktop")
public class DesktopLicenseClient {

    private final RestTemplate restTemplate;
    private final DeviceIdResolver deviceIdResolver;

    public DesktopLicenseClient(
            @Qualifier("licenseRestTemplate") RestTemplate restTemplate,
            DeviceIdResolver deviceIdResolver
    ) {
        this.restTemplate = restTemplate;
        this.deviceIdResolver = deviceIdResolver;
    }

    public UserLicenseResponse fetchLicense(String serverUrl, String jwt, String hostname) {
        // E.g. serverUrl " base/ " becomes "base" and the request goes to "base/v1/license"; a
        // null serverUrl leaves just the path "/v1/license".
        String base = normalizeBaseUrl(serverUrl);
        String url = base + "/v1/license";

        // The device id comes from the resolver, not from any argument; a null result drops the
        // X-Device-Id header.
        UUID deviceId = deviceIdResolver.resolve(null);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(jwt);
        headers.set("X-Client", "desktop");
        if (deviceId != null) headers.set("X-Device-Id", deviceId.toString());
        if (hostname != null && !hostname.isBlank()) headers.set("X-Hostname", hostname.trim());

        HttpEntity<Void> req = new HttpEntity<>(headers);
        ResponseEntity<UserLicenseResponse> resp = restTemplate.exchange(url, HttpMethod.GET, req, UserLicenseResponse.class);
        // The status is discarded and only the body is returned, which may be null.
        return resp.getBody();
    }

    /**
     * Trims, then removes at most one trailing slash, so "base//" keeps one slash.
     */
    private static String normalizeBaseUrl(String url) {
        if (url == null) return "";
        String v = url.trim();
        if (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v;
    }
}
