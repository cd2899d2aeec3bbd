package com.eldanix.desktop.auth;

import com.eldanix.desktop.model.AuthData;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;

import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Desktop-only: handles "Delete account" for a user signed in to a server.
 * <p>
 * Tells the remote Layers server to delete the account
 * ({@code DELETE /v1/users/{userId}}). If the server is unreachable or rejects
 * the request, the failure response is returned so it can be relayed to the UI.
 */
@Service
@Profile("desktop")
public class DesktopRemoteAccountDeletionService {

    private final AuthDataService authDataService;
    private final RestTemplate restTemplate;
    private final LoggingService loggingService;

    public DesktopRemoteAccountDeletionService(AuthDataService authDataService,
                                               RestTemplate restTemplate,
                                               LoggingService loggingService) {
        this.authDataService = authDataService;
        this.restTemplate = restTemplate;
        this.loggingService = loggingService;
    }

    /**
     * Result of deleting the account on the remote server.
     *
     * @param remoteDeleted true when the server confirmed deletion
     * @param serverUrl     the server URL that was used, if any
     * @param failure       the response that should be relayed to the UI when
     *                      the server deletion failed; null otherwise
     */
    public record Outcome(boolean remoteDeleted, String serverUrl, ResponseEntity<Object> failure) {

        public static Outcome localOnly() {
            return new Outcome(false, null, null);
        }
    }

    /**
     * Deletes the account on the remote server, if a session exists.
     *
     * @param userId the desktop user's id
     */
    public Outcome deleteOnServer(UUID userId) {
        // Returns localOnly (not deleted, no failure) when there is no user id or no authenticated
        // session, or when the session lacks a server URL or token. The caller can then go on
        // deleting locally.
        if (userId == null) {
            return Outcome.localOnly();
        }

        Optional<AuthData> authOpt = authDataService.getActiveAuthenticatedAuthDataForUser(userId);
        if (authOpt.isEmpty()) {
            // No authenticated server session for this user
            return Outcome.localOnly();
        }

        AuthData auth = authOpt.get();
        String serverUrl = normalize(auth.getServerUrl());
        if (serverUrl.isEmpty() || auth.getToken() == null || auth.getToken().isBlank()) {
            return Outcome.localOnly();
        }

        String url = UriComponentsBuilder.fromUriString(serverUrl)
                .pathSegment("v1", "users", userId.toString())
                .toUriString();

        try {
            callDelete(url, auth.getToken());
            return new Outcome(true, serverUrl, null);

        } catch (HttpStatusCodeException e) {
            // Only a 401 triggers one refresh and retry. An HTTP error on the retry is relayed as
            // is. A blank refreshed token, or a retry failure without a status, yields a 401
            // asking the user to sign in again.
            if (e.getStatusCode().value() == 401) {
                // Expired server session: refresh and retry once
                try {
                    String refreshed = authDataService.refreshToken(auth);
                    if (refreshed != null && !refreshed.isBlank()) {
                        callDelete(url, refreshed);
                        return new Outcome(true, serverUrl, null);
                    }
                } catch (HttpStatusCodeException retry) {
                    return new Outcome(false, serverUrl, relay(retry));
                } catch (Exception retry) {
                    loggingService.logInfo(
                            "Remote account deletion retry failed: " + retry.getClass().getSimpleName());
                }
                return new Outcome(false, serverUrl, failure(HttpStatus.UNAUTHORIZED,
                        "Sign in again to delete your account: the server session has expired."));
            }
            // Other status errors relay the server's status and raw body.
            return new Outcome(false, serverUrl, relay(e));

        } catch (Exception e) {
            // Errors without an HTTP status, such as connection failures, are reported as 503.
            loggingService.logInfo("Remote account deletion failed: " + e.getClass().getSimpleName());
            return new Outcome(false, serverUrl, failure(HttpStatus.SERVICE_UNAVAILABLE,
                    "The server is unreachable, so the account was not deleted. Connect to the internet and try again."));
        }
    }

    /**
     * Logs out of the server once the account was deleted there, since the
     * local session for it is stale.
     *
     * @param outcome the result returned by {@link #deleteOnServer(UUID)}
     */
    public void afterLocalDeletion(Outcome outcome) {
        // Logs out only after a confirmed remote deletion. Local-only and failed outcomes keep the
        // session. Logout errors are logged, not thrown.
        if (outcome == null || !outcome.remoteDeleted() || outcome.serverUrl() == null) {
            return;
        }
        try {
            authDataService.logout(outcome.serverUrl());
        } catch (Exception e) {
            loggingService.logInfo(
                    "Local logout after deletion failed: " + e.getClass().getSimpleName());
        }
    }

    private void callDelete(String url, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        // The response body is discarded. With RestTemplate's default error handler, a 4xx or 5xx
        // reply throws HttpStatusCodeException.
        restTemplate.exchange(url, HttpMethod.DELETE, new HttpEntity<>(headers), String.class);
    }

    private static ResponseEntity<Object> relay(HttpStatusCodeException e) {
        return ResponseEntity.status(e.getStatusCode()).body(e.getResponseBodyAsString());
    }

    private static ResponseEntity<Object> failure(HttpStatus status, String message) {
        return ResponseEntity.status(status).body(new ApiErrorResponse(false, message, "ERR_ACCOUNT_DELETE_REMOTE"));
    }

    private static String normalize(String url) {
        // A null URL becomes "", which deleteOnServer treats as having no server.
        if (url == null) {
            return "";
        }
        String out = url.trim();
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }
}
