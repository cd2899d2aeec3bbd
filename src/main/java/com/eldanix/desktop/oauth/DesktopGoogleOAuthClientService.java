/*
 * Runs desktop sign-in through a remote server. In the redirect flow, start builds the provider
 * URL and onLoopbackCallback receives the ticket. In the native flow, startAppleNative issues a
 * hashed nonce and completeAppleNative posts the identity token to get a ticket. Both paths end in
 * attemptExchange, which trades the ticket and PKCE verifier for a server token, saves it and
 * mints a local JWT. Sessions in DesktopOAuthSessionStore, keyed by clientState, carry state
 * between calls, so a start method must run first. Clients poll status, and confirmTwoFactor
 * repeats the exchange only while a session awaits 2FA.
 */
package com.eldanix.desktop.oauth;

import com.eldanix.affiliate.AffiliateService;
import com.eldanix.auth.desktop.dto.DesktopAppleNativeDtos;
import com.eldanix.auth.desktop.dto.DesktopGoogleOAuthDtos;
import com.eldanix.config.ExternalConfig;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.sync.DesktopSyncOrchestrator;
import com.eldanix.log.LoggingService;
import com.eldanix.security.JwtTokenProvider;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.web.server.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Profile("desktop")
public class DesktopGoogleOAuthClientService {

    private final DesktopOAuthSessionStore store;
    private final ExternalConfig externalConfig;
    private final RestTemplate restTemplate;
    private final AuthDataService authDataService;
    /**
     * Resolved lazily with getIfAvailable after a successful exchange, so sign-in still completes
     * when no DesktopSyncOrchestrator bean exists.
     */
    private final ObjectProvider<DesktopSyncOrchestrator> syncOrchestratorProvider;
    private final JwtTokenProvider tokenProvider;
    private final LoggingService loggingService;
    /**
     * Read on each redirect start to find the embedded server's actual port for the loopback
     * callback.
     */
    private final ServletWebServerApplicationContext webServerContext;

    /** Маркер loopbackCallbackUrl для нативного Apple flow без локального callback'а. */
    static final String NATIVE_APPLE_CALLBACK = "native:apple";

    /**
     * Нативный callback URI, используемый вместо локального loopback-адреса.
     */
    public static final String NATIVE_CALLBACK_URI = "layers://auth-callback";

    /** Полный список поддерживаемых провайдеров desktop OAuth. */
    public static final String PROVIDER_GOOGLE = "google";
    /**
     * These two values are the only results of normalizeProvider. They become the path segment in
     * /auth/{provider}/desktop/redirect and /auth/{provider}/desktop/exchange.
     */
    public static final String PROVIDER_APPLE = "apple";

    public DesktopGoogleOAuthClientService(DesktopOAuthSessionStore store,
                                           ExternalConfig externalConfig,
                                           RestTemplate restTemplate,
                                           AuthDataService authDataService,
                                           ObjectProvider<DesktopSyncOrchestrator> syncOrchestratorProvider,
                                           JwtTokenProvider tokenProvider,
                                           LoggingService loggingService,
                                           ServletWebServerApplicationContext webServerContext) {
        this.store = store;
        this.externalConfig = externalConfig;
        this.restTemplate = restTemplate;
        this.authDataService = authDataService;
        this.syncOrchestratorProvider = syncOrchestratorProvider;
        this.tokenProvider = tokenProvider;
        this.loggingService = loggingService;
        this.webServerContext = webServerContext;
    }

    /**
     * Starts a google redirect flow using the loopback callback and no referral code.
     */
    public DesktopGoogleOAuthClientDtos.StartResponse start(String serverUrlFromClient) {
        return start(serverUrlFromClient, PROVIDER_GOOGLE, false);
    }

    /**
     * Стартует OAuth-flow для выбранного {@code provider}.
     *
     * @param serverUrlFromClient сервер, куда пришёл клиент (или default)
     * @param provider            {@code "google"} или {@code "apple"}
     * @param nativeCallback      {@code true} → redirect_uri = {@link #NATIVE_CALLBACK_URI}
     *                            вместо локального loopback-адреса.
     */
    public DesktopGoogleOAuthClientDtos.StartResponse start(String serverUrlFromClient,
                                                            String provider,
                                                            boolean nativeCallback) {
        return start(serverUrlFromClient, provider, nativeCallback, null);
    }

    /**
     * Расширенная версия с поддержкой {@code ref} — кода реферала;
     * передаётся в redirect-URL только для провайдера Apple.
     */
    public DesktopGoogleOAuthClientDtos.StartResponse start(String serverUrlFromClient,
                                                            String provider,
                                                            boolean nativeCallback,
                                                            String ref) {
        // A null or blank client URL falls back to the configured default. Either way the URL is
        // reduced to scheme, host and port, so the comparison in onLoopbackCallback matches.
        String serverUrl = normalizeServerUrl(serverUrlFromClient != null && !serverUrlFromClient.isBlank()
                ? serverUrlFromClient
                : externalConfig.getDefaultServerUrl());

        // Otherwise the server redirects to this process's own /auth/callback, which
        // DesktopLoopbackCallbackController handles.
        String callback = nativeCallback ? NATIVE_CALLBACK_URI : loopbackCallbackUrl();

        // PKCE: 32 random bytes encode to a 43-character verifier kept only in the session. The
        // URL carries just its SHA-256 challenge, and attemptExchange later sends the verifier
        // together with the ticket.
        String codeVerifier = randomUrlSafe(32);
        String codeChallenge = s256Challenge(codeVerifier);

        // An unknown provider throws IllegalArgumentException here, before any session is created.
        String normalizedProvider = normalizeProvider(provider);
        DesktopOAuthSessionStore.Session session = store.create(serverUrl, callback, codeVerifier, normalizedProvider);

        // The referral parameter is added only for the apple provider and only when
        // AffiliateService.clean returns non-null; queryParamIfPresent drops it otherwise.
        // encode() percent-encodes the query values.
        String url = UriComponentsBuilder.fromUriString(serverUrl)
                .path("/auth/" + normalizedProvider + "/desktop/redirect")
                .queryParam("redirect_uri", callback)
                .queryParam("client_state", session.getClientState())
                .queryParam("code_challenge", codeChallenge)
                .queryParam("code_challenge_method", "S256")
                .queryParamIfPresent("ref", Optional.ofNullable(
                        PROVIDER_APPLE.equals(normalizedProvider)
                                ? AffiliateService.clean(ref)
                                : null))
                .build()
                .encode()
                .toUriString();

        // The caller gets the URL to open, the clientState for polling status, and the callback
        // that was embedded in that URL.
        return new DesktopGoogleOAuthClientDtos.StartResponse(url, session.getClientState(), callback);
    }

    /**
     * Создаёт {@code native:apple}-сессию: генерирует nonce и возвращает
     * клиенту {@code (clientState, SHA-256 от nonce)}. Завершение —
     * через {@link #completeAppleNative}.
     */
    public DesktopGoogleOAuthClientDtos.AppleNativeStartResponse startAppleNative(String serverUrlFromClient) {
        // Uses the same fallback and normalisation as start.
        String serverUrl = normalizeServerUrl(serverUrlFromClient != null && !serverUrlFromClient.isBlank()
                ? serverUrlFromClient
                : externalConfig.getDefaultServerUrl());
        // This verifier is not sent raw at this point. completeAppleNative sends its S256
        // challenge, and attemptExchange sends the verifier itself.
        String codeVerifier = randomUrlSafe(32);
        // The provider is fixed to apple and the callback is the native marker, so no redirect URI
        // is involved.
        DesktopOAuthSessionStore.Session session = store.create(serverUrl, NATIVE_APPLE_CALLBACK, codeVerifier, "apple");
        String rawNonce = randomUrlSafe(32);
        session.setAppleNonce(rawNonce); // хранится raw nonce, клиенту отдаётся его хеш
        session.setMessage("Waiting for Sign in with Apple...");
        // The client receives the 64-character lowercase hex digest. The raw value stays in the
        // session until completeAppleNative forwards it to the server.
        return new DesktopGoogleOAuthClientDtos.AppleNativeStartResponse(session.getClientState(), sha256Hex(rawNonce));
    }

    /**
     * Завершает нативный Apple flow. Клиент передаёт identityToken и
     * authorizationCode. Сервис пересылает их на бэкенд на
     * {@code /auth/apple/desktop/native}, тот возвращает handoff-ticket,
     * дальше — стандартный exchange.
     */
    public DesktopGoogleOAuthClientDtos.StatusResponse completeAppleNative(
            DesktopGoogleOAuthClientDtos.AppleNativeCompleteRequest req) {
        if (req == null || req.clientState() == null || req.clientState().isBlank()) {
            return new DesktopGoogleOAuthClientDtos.StatusResponse("ERROR", false, null, null, "clientState is required");
        }
        DesktopOAuthSessionStore.Session session = store.get(req.clientState());
        if (session == null) {
            return new DesktopGoogleOAuthClientDtos.StatusResponse("ERROR", false, null, null, "Unknown or expired clientState");
        }
        // Rejects web-flow sessions. It also rejects native sessions whose nonce was already
        // consumed, because the nonce is cleared before the server call.
        if (!PROVIDER_APPLE.equals(session.getProvider()) || session.getAppleNonce() == null) {
            return new DesktopGoogleOAuthClientDtos.StatusResponse("ERROR", false, null, null,
                    "Not a native Apple sign-in session");
        }
        // A session already past WAITING_CALLBACK reports its current state instead of repeating
        // the sign-in.
        if (session.getStatus() != DesktopOAuthSessionStore.Status.WAITING_CALLBACK) {
            return status(req.clientState());
        }
        // A missing identity token marks the session ERROR, so later calls with this clientState
        // only return status.
        if (req.identityToken() == null || req.identityToken().isBlank()) {
            session.setStatus(DesktopOAuthSessionStore.Status.ERROR);
            session.setMessage("Apple did not return identity token");
            return status(req.clientState());
        }
        try {
            // The native endpoint is resolved against the session's normalised server URL.
            String nativeUrl = UriComponentsBuilder.fromUriString(session.getServerUrl())
                    .path("/auth/apple/desktop/native")
                    .build()
                    .encode()
                    .toUriString();
            // The body carries the raw nonce, the S256 challenge of the session verifier (not the
            // verifier itself), the optional names and the cleaned referral code.
            DesktopAppleNativeDtos.NativeSignInRequest body = new DesktopAppleNativeDtos.NativeSignInRequest(
                    req.identityToken(),
                    req.authorizationCode(),
                    session.getAppleNonce(),
                    req.givenName(),
                    req.familyName(),
                    s256Challenge(session.getCodeVerifier()),
                    "S256",
                    com.eldanix.affiliate.AffiliateService.clean(req.ref())
            );
            // Nonce одноразовый: обнуляем до POST, чтобы повторный вызов
            // completeAppleNative с этим clientState был отклонён.
            session.setAppleNonce(null);
            ResponseEntity<DesktopAppleNativeDtos.NativeSignInResponse> resp = restTemplate.postForEntity(
                    nativeUrl, body, DesktopAppleNativeDtos.NativeSignInResponse.class);
            DesktopAppleNativeDtos.NativeSignInResponse nativeResp = resp.getBody();
            // Without a non-blank ticket there is nothing to exchange, so the session ends in
            // ERROR.
            if (nativeResp == null || nativeResp.ticket() == null || nativeResp.ticket().isBlank()) {
                session.setStatus(DesktopOAuthSessionStore.Status.ERROR);
                session.setMessage("Sign in with Apple: empty server response");
                return status(req.clientState());
            }
            // attemptExchange reads the ticket from the session, and confirmTwoFactor reuses the
            // same stored ticket.
            session.setTicket(nativeResp.ticket());
            session.setUserId(nativeResp.userId());
            return attemptExchange(session, null);
        } catch (HttpStatusCodeException e) {
            session.setStatus(DesktopOAuthSessionStore.Status.ERROR);
            session.setMessage(e.getStatusCode().value() == 403
                    ? "This account has been deleted"
                    : "Sign in with Apple was rejected by the server (HTTP " + e.getStatusCode().value() + ")");
            return status(req.clientState());
        } catch (Exception e) {
            loggingService.logException(e);
            session.setStatus(DesktopOAuthSessionStore.Status.ERROR);
            session.setMessage("Sign in with Apple: server is unreachable");
            return status(req.clientState());
        }
    }

    /**
     * Uses hex rather than base64url, so a 32-byte digest becomes 64 lowercase hex characters.
     * Java platforms must support SHA-256, and the catch only converts the checked exception into
     * an unchecked one.
     */
    static String sha256Hex(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return java.util.HexFormat.of().formatHex(md.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot compute SHA-256", e);
        }
    }

    /**
     * Returns a read-only snapshot for polling. The local JWT is exposed only in SUCCESS, and
     * requires2FA is true only in REQUIRES_2FA. An unknown or expired clientState yields an ERROR
     * response with no session data.
     */
    public DesktopGoogleOAuthClientDtos.StatusResponse status(String clientState) {
        DesktopOAuthSessionStore.Session session = store.get(clientState);
        if (session == null) {
            return new DesktopGoogleOAuthClientDtos.StatusResponse("ERROR", false, null, null, "Unknown or expired clientState");
        }
        boolean requires2fa = session.getStatus() == DesktopOAuthSessionStore.Status.REQUIRES_2FA;
        String token = session.getStatus() == DesktopOAuthSessionStore.Status.SUCCESS ? session.getLocalJwt() : null;
        return new DesktopGoogleOAuthClientDtos.StatusResponse(
                session.getStatus().name(),
                requires2fa,
                session.getUserId(),
                token,
                session.getMessage()
        );
    }

    /**
     * Handles the browser redirect relayed by DesktopLoopbackCallbackController; every parameter
     * may be null.
     */
    public DesktopGoogleOAuthClientDtos.StatusResponse onLoopbackCallback(String ticket, String clientState, String serverUrlFromQuery, String userId, String error, String errorDescription) {
        DesktopOAuthSessionStore.Session session = store.get(clientState);
        if (session == null) {
            return new DesktopGoogleOAuthClientDtos.StatusResponse("ERROR", false, null, null, "Unknown or expired clientState");
        }

        // A repeated callback does not repeat the exchange once it has succeeded or reached 2FA.
        // WAITING_CALLBACK and ERROR sessions continue below.
        if (session.getStatus() == DesktopOAuthSessionStore.Status.SUCCESS
                || session.getStatus() == DesktopOAuthSessionStore.Status.REQUIRES_2FA) {
            return status(clientState);
        }

        // A provider error takes precedence over any ticket and marks the session ERROR without an
        // exchange.
        if (error != null && !error.isBlank()) {
            session.setStatus(DesktopOAuthSessionStore.Status.ERROR);
            session.setMessage("Google error: " + error + " " + (errorDescription == null ? "" : errorDescription));
            return status(clientState);
        }

        // The server URL is optional in the callback. When present, it must normalise to the URL
        // stored at start, or the ticket is not exchanged.
        if (serverUrlFromQuery != null && !serverUrlFromQuery.isBlank()) {
            String normalizedQuery = normalizeServerUrl(serverUrlFromQuery);
            if (!normalizedQuery.equals(session.getServerUrl())) {
                session.setStatus(DesktopOAuthSessionStore.Status.ERROR);
                session.setMessage("Server URL mismatch");
                return status(clientState);
            }
        }

        // The ticket is stored on the session so that a later confirmTwoFactor can resend it.
        session.setTicket(ticket);
        session.setUserId(userId);
        return attemptExchange(session, null);
    }

    /**
     * Makes a second exchange attempt with a TOTP code. It is allowed only while the previous
     * exchange left the session in REQUIRES_2FA, and it reuses the stored ticket and verifier.
     */
    public DesktopGoogleOAuthClientDtos.StatusResponse confirmTwoFactor(String clientState, String twoFactorCode) {
        DesktopOAuthSessionStore.Session session = store.get(clientState);
        if (session == null) {
            return new DesktopGoogleOAuthClientDtos.StatusResponse("ERROR", false, null, null, "Unknown or expired clientState");
        }
        if (session.getStatus() != DesktopOAuthSessionStore.Status.REQUIRES_2FA) {
            return new DesktopGoogleOAuthClientDtos.StatusResponse("ERROR", false, session.getUserId(), null, "2FA is not required for this session");
        }
        return attemptExchange(session, twoFactorCode);
    }

    /**
     * Posts the ticket, verifier and optional 2FA code to /auth/{provider}/desktop/exchange on the
     * session's server. It then moves the session to REQUIRES_2FA, ERROR or SUCCESS and returns
     * the resulting status.
     */
    private DesktopGoogleOAuthClientDtos.StatusResponse attemptExchange(DesktopOAuthSessionStore.Session session, String twoFactorCode) {
        try {
            String exchangeUrl = UriComponentsBuilder.fromUriString(session.getServerUrl())
                    .path("/auth/" + normalizeProvider(session.getProvider()) + "/desktop/exchange")
                    .build()
                    .encode()
                    .toUriString();

            DesktopGoogleOAuthDtos.ExchangeRequest req = new DesktopGoogleOAuthDtos.ExchangeRequest(
                    session.getTicket(),
                    session.getCodeVerifier(),
                    twoFactorCode
            );

            ResponseEntity<DesktopGoogleOAuthDtos.ExchangeResponse> resp = restTemplate.postForEntity(exchangeUrl, req, DesktopGoogleOAuthDtos.ExchangeResponse.class);
            DesktopGoogleOAuthDtos.ExchangeResponse body = resp.getBody();
            if (body == null) {
                session.setStatus(DesktopOAuthSessionStore.Status.ERROR);
                session.setMessage("Empty exchange response");
                return status(session.getClientState());
            }

            // The 2FA check runs before the success check, so a body that asks for 2FA is not
            // treated as a failure.
            if (body.requires2FA()) {
                session.setStatus(DesktopOAuthSessionStore.Status.REQUIRES_2FA);
                session.setMessage("Two-factor required. Enter TOTP code in the app.");
                return status(session.getClientState());
            }

            // Only a success flag with a non-blank token counts as success; otherwise the server's
            // message is appended to the failure text.
            if (!body.success() || body.token() == null || body.token().isBlank()) {
                session.setStatus(DesktopOAuthSessionStore.Status.ERROR);
                session.setMessage("Exchange failed: " + body.message());
                return status(session.getClientState());
            }

            // The server token is persisted first, and the returned AuthData supplies the local
            // user id used below.
            AuthData authData = authDataService.saveServerTokenAuth(session.getServerUrl(), body.token());

            // Sync is notified of the login only when the bean is present.
            DesktopSyncOrchestrator orchestrator = syncOrchestratorProvider.getIfAvailable();
            if (orchestrator != null) {
                orchestrator.onLoginSuccess();
            }

            // A user id that is not a UUID throws here and is handled by the catch below, which
            // reports ERROR.
            UUID localUserId = UUID.fromString(authData.getUserId());
            // This is the token that status returns once the session reaches SUCCESS.
            String localJwt = tokenProvider.generateTokenFromUserId(localUserId);
            session.setLocalJwt(localJwt);
            session.setStatus(DesktopOAuthSessionStore.Status.SUCCESS);
            session.setMessage("OK");
            return status(session.getClientState());
        } catch (Exception e) {
            loggingService.logException(e);
            session.setStatus(DesktopOAuthSessionStore.Status.ERROR);
            session.setMessage("Exchange error: " + e.getMessage());
            return status(session.getClientState());
        }
    }

    /**
     * The port comes from the running embedded server. For example, port 8080 gives a callback
     * ending in :8080/auth/callback, so the redirect reaches this process.
     */
    private String loopbackCallbackUrl() {
        int port = webServerContext.getWebServer().getPort();
        return "http://127.0.0.1:" + port + "/auth/callback";
    }

    private static String normalizeServerUrl(String serverUrl) {
        try {
            String trimmed = serverUrl.trim();
            if (trimmed.endsWith("/")) {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
            }
            URI uri = URI.create(trimmed);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            if (scheme == null || host == null) return trimmed;

            String base = scheme + "://" + host;
            if (port > 0) base += ":" + port;
            return base;
        } catch (Exception e) {
            return serverUrl.trim();
        }
    }

    /**
     * 32 bytes give 43 base64url characters without padding. A new SecureRandom is created on each
     * call.
     */
    private static String randomUrlSafe(int bytes) {
        byte[] buf = new byte[bytes];
        new SecureRandom().nextBytes(buf);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }

    /**
     * PKCE S256 takes the SHA-256 of the ASCII verifier and encodes it as base64url without
     * padding, which always yields 43 characters.
     */
    private static String s256Challenge(String codeVerifier) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot compute S256", e);
        }
    }

    /**
     * Нормализует значение {@code provider} из запроса клиента.
     * {@code null} → {@code google}; неизвестное значение →
     * {@link IllegalArgumentException}.
     */
    private static String normalizeProvider(String provider) {
        // Matching ignores case and surrounding spaces, so " Apple " gives apple. A blank string
        // matches neither value and throws.
        if (provider == null) return PROVIDER_GOOGLE;
        String p = provider.trim().toLowerCase();
        if (PROVIDER_APPLE.equals(p)) return PROVIDER_APPLE;
        if (PROVIDER_GOOGLE.equals(p)) return PROVIDER_GOOGLE;
        throw new IllegalArgumentException("Unknown OAuth provider: " + provider);
    }
}
