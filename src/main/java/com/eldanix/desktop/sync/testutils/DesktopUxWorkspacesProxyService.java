/*
 * Forwards workspace listing and invitation acceptance to a remote server, using the bearer token
 * stored locally for that server. Each public method normalizes the server URL, looks up stored
 * auth data for it, builds the target URI and hands off to execute. execute returns the remote
 * response as is. A remote error status is returned with its body instead of being thrown. A
 * missing token becomes a local 401 JSON body.
 */
package com.eldanix.desktop.sync.testutils;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.sync.attention.DesktopUxHttpSupport;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Profile("desktop")
@Service
@RequiredArgsConstructor
public class DesktopUxWorkspacesProxyService {

    private final AuthDataService authDataService;

    public ResponseEntity<String> listWorkspaces(String serverUrl) {
        String base = normalizeServerUrl(serverUrl);
        AuthData auth = getAuthenticatedAuthData(base);

        // build(true) treats the base and path as already encoded, so characters that are illegal
        // in a URI make the build fail instead of being escaped.
        URI uri = UriComponentsBuilder.fromUriString(base)
                .path("/v1/workspaces")
                .build(true)
                .toUri();

        return execute(base, auth, uri, HttpMethod.GET, null);
    }

    public ResponseEntity<String> acceptInvitation(String serverUrl, String token) {
        String base = normalizeServerUrl(serverUrl);
        AuthData auth = getAuthenticatedAuthData(base);

        // The token is appended as its own path segment after the accept prefix, and a null token
        // fails here before any network call.
        URI uri = UriComponentsBuilder.fromUriString(base)
                .path("/v1/invitations/accept/")
                .path(Objects.requireNonNull(token, "token"))
                .build(true)
                .toUri();

        return execute(base, auth, uri, HttpMethod.POST, null);
    }

    /**
     * The body is always null from the current callers, but the JSON content type is still sent on
     * every request.
     */
    private ResponseEntity<String> execute(String base, AuthData auth, URI uri, HttpMethod method, Object body) {
        // Auth data with a blank or missing token short-circuits to a 401 with a JSON error that
        // names the base URL, and no remote call is made.
        if (auth == null || auth.getToken() == null || auth.getToken().isBlank()) {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(MediaType.APPLICATION_JSON);
            return new ResponseEntity<>(
                    "{\"ok\":false,\"error\":\"No auth token for serverUrl=" + base + "\"}",
                    responseHeaders,
                    HttpStatus.UNAUTHORIZED
            );
        }

        RestTemplate rest = DesktopUxHttpSupport.restTemplate(8000);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(auth.getToken());
        headers.setAccept(MediaType.parseMediaTypes(MediaType.APPLICATION_JSON_VALUE));
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<Object> req = new HttpEntity<>(body, headers);

        try {
            // A non-2xx reply makes RestTemplate throw HttpStatusCodeException, which is caught
            // below.
            return rest.exchange(uri, method, req, String.class);
        } catch (HttpStatusCodeException e) {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(MediaType.APPLICATION_JSON);
            // The remote error status and body are passed through to the caller under a JSON
            // content type, and a null body becomes an empty string.
            String respBody = e.getResponseBodyAsString();
            if (respBody == null) respBody = "";
            return new ResponseEntity<>(respBody, responseHeaders, e.getStatusCode());
        }
    }

    private AuthData getAuthenticatedAuthData(String serverUrl) {
        String key = normalizeServerUrl(Objects.requireNonNull(serverUrl, "serverUrl"));

        Optional<AuthData> authByKey = authDataService.getAuthData(key);
        if (authByKey.isPresent()) {
            return authByKey.get();
        }

        Optional<AuthData> authByKeySlash = authDataService.getAuthData(key + "/");
        if (authByKeySlash.isPresent()) {
            return authByKeySlash.get();
        }

        // también probamos el valor “raw”
        Optional<AuthData> authByRawUrl = authDataService.getAuthData(serverUrl);
        if (authByRawUrl.isPresent()) {
            return authByRawUrl.get();
        }

        throw new IllegalStateException("No authData for serverUrl=" + key);
    }

    private static String normalizeServerUrl(String serverUrl) {
        String trimmed = Objects.requireNonNull(serverUrl, "serverUrl").trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
