/*
 * Posts an IssueLicenseRequest as JSON to the issuer service and returns its reply, turning every
 * failure it checks into IllegalStateException. Active only under the server profile; the base URL
 * comes from issuer.base-url and is normalized once in the constructor.
 */
package com.eldanix.license;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Profile("server")
@Component
public class LicenseIssuerClient {

    private final RestTemplate restTemplate;
    private final String baseUrl;

    public LicenseIssuerClient(
            RestTemplate restTemplate,
            @Value("${issuer.base-url:http://localhost:8090}") String baseUrl) {
        this.restTemplate = restTemplate;
        this.baseUrl = normalizeBaseUrl(baseUrl);
    }

    /**
     * RestTemplate errors are wrapped with the target URL; the IllegalStateExceptions thrown
     * inside the try are not RestClientExceptions, so they pass through unchanged.
     */
    public IssueLicenseResponse issue(IssueLicenseRequest req) {
        final String url = baseUrl + "/api/licenses/issue";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        HttpEntity<IssueLicenseRequest> entity = new HttpEntity<>(req, headers);

        try {
            ResponseEntity<IssueLicenseResponse> resp =
                    restTemplate.exchange(url, HttpMethod.POST, entity, IssueLicenseResponse.class);

            if (!resp.getStatusCode().is2xxSuccessful()) {
                throw new IllegalStateException("License issuer returned non-2xx status: " + resp.getStatusCode());
            }
            IssueLicenseResponse body = resp.getBody();
            // A 2xx reply is still rejected when the body or its license token is missing or
            // blank.
            if (body == null || body.license == null || body.license.isBlank()) {
                throw new IllegalStateException("License issuer returned empty license payload");
            }
            return body;
        } catch (RestClientException e) {
            throw new IllegalStateException("Failed to call license issuer at " + url, e);
        }
    }

    private static String normalizeBaseUrl(String url) {
        if (url == null) return "http://localhost:8090";
        String v = url.trim();
        if (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v;
    }
}
