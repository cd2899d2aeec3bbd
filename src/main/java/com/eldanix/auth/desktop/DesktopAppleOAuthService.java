/*
 * Runs Sign in with Apple for a desktop client in two ways. In the browser flow, start stores a
 * state record and redirects to Apple. handleCallback then consumes that state, exchanges the
 * code, verifies the id_token, registers the user, stores a ticket and redirects to the client's
 * loopback or native callback. In the native flow, nativeSignIn checks an identity token and its
 * nonce and returns a ticket directly. Tickets from either flow live in the same
 * DesktopOAuthStore, and exchange redeems them for a JWT after checking the PKCE verifier and,
 * when enabled, a TOTP code. Both id_token verifiers are built lazily and shared across requests.
 */
package com.eldanix.auth.desktop;

import com.eldanix.affiliate.AffiliateService;
import com.eldanix.auth.desktop.dto.DesktopAppleNativeDtos;
import com.eldanix.auth.desktop.dto.DesktopGoogleOAuthDtos;
import com.eldanix.config.ExternalConfig;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.service.SignService;
import com.eldanix.service.TotpService;
import com.eldanix.service.UserService;
import com.nimbusds.jwt.JWTClaimsSet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Profile("server")
public class DesktopAppleOAuthService {

    /**
     * Sent as Cache-Control on every redirect and on every ResponseEntity built in the ticket and
     * error paths, so state, tickets and JWTs are not kept in caches.
     */
    private static final String CACHE_CONTROL_NO_STORE = "no-store";
    /**
     * Appended to the configured Apple base URI to form the authorize endpoint.
     */
    private static final String AUTHORIZE_PATH = "/auth/authorize";

    private final ExternalConfig externalConfig;
    private final SignService signService;
    private final UserService userService;
    private final TotpService totpService;
    private final JwtTokenProvider tokenProvider;
    private final DesktopOAuthStore store;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;
    private final AppleTokenClient tokenClient;
    private final AppleSignInTokenStore tokenStore;
    /**
     * Used only by parseFirstTimeName to read the user JSON that Apple posts.
     */
    private final com.fasterxml.jackson.databind.ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
    /**
     * Volatile so the double-checked lazy build in verifier() publishes a fully built instance;
     * useVerifier can also replace it.
     */
    private volatile AppleIdTokenVerifier verifier;
    private volatile AppleIdTokenVerifier nativeVerifier;
    /**
     * Accepted verbatim by validateLoopbackRedirectUri as the one non-http redirect target.
     */
    private static final String NATIVE_CALLBACK_URI = "layers://auth-callback";

    public DesktopAppleOAuthService(
            ExternalConfig externalConfig,
            SignService signService,
            UserService userService,
            TotpService totpService,
            JwtTokenProvider tokenProvider,
            DesktopOAuthStore store,
            LoggingService loggingService,
            DeviceIdResolver deviceIdResolver,
            AppleTokenClient tokenClient,
            AppleSignInTokenStore tokenStore
    ) {
        this.externalConfig = externalConfig;
        this.signService = signService;
        this.userService = userService;
        this.totpService = totpService;
        this.tokenProvider = tokenProvider;
        this.store = store;
        this.loggingService = loggingService;
        this.deviceIdResolver = deviceIdResolver;
        this.tokenClient = tokenClient;
        this.tokenStore = tokenStore;
    }

    /**
     * All five settings must be non-blank; start answers 503 otherwise. handleCallback and
     * exchange do not check this.
     */
    public boolean isConfigured() {
        return notBlank(externalConfig.getAppleTeamId())
                && notBlank(externalConfig.getAppleKeyId())
                && notBlank(externalConfig.getAppleClientId())
                && notBlank(externalConfig.getApplePrivateKeyPath())
                && notBlank(externalConfig.getAppleDesktopRedirectUri());
    }

    /**
     * Delegates with a null ref, so no affiliate suffix is added to the state.
     */
    public ResponseEntity<Void> start(String loopbackRedirectUri, String clientState, String codeChallenge, String codeChallengeMethod, HttpServletRequest request) {
        return start(loopbackRedirectUri, clientState, codeChallenge, codeChallengeMethod, null, request);
    }

    public ResponseEntity<Void> start(String loopbackRedirectUri, String clientState, String codeChallenge, String codeChallengeMethod, String ref, HttpServletRequest request) {
        if (!isConfigured()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }
        // Throws IllegalArgumentException instead of returning a response, so a bad redirect
        // target leaves start as an exception.
        String loopback = validateLoopbackRedirectUri(loopbackRedirectUri);
        if (clientState == null || clientState.isBlank()) {
            return ResponseEntity.badRequest().build();
        }
        if (codeChallenge == null || codeChallenge.isBlank()) {
            return ResponseEntity.badRequest().build();
        }
        // A missing method defaults to S256, and any other value such as "plain" gets 400; the
        // store always records the canonical "S256".
        if (codeChallengeMethod == null || codeChallengeMethod.isBlank()) {
            codeChallengeMethod = "S256";
        }
        if (!"S256".equalsIgnoreCase(codeChallengeMethod)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
        // Computed now and kept with the state, so the ticket made in handleCallback reports the
        // same server URL the client started from.
        String serverUrl = resolveExternalBaseUrl(request);
        // The store keeps the loopback URI, client state and PKCE challenge, and handleCallback
        // reads them back through the returned key.
        String state = store.putState(loopback, clientState, codeChallenge, "S256", serverUrl);
        // The cleaned ref is appended after a dot, for example "abc" becomes "abc.p1".
        // handleCallback splits at the first dot, so this only works while putState returns keys
        // without a dot.
        String partner = AffiliateService.clean(ref);
        if (partner != null) {
            state = state + "." + partner;
        }
        // Asks Apple for both a code and an id_token, posted as a form to the desktop redirect
        // URI, with name and email scopes.
        String appleAuthUrl = UriComponentsBuilder.fromUriString(externalConfig.getAppleBaseUri() + AUTHORIZE_PATH)
                .queryParam("client_id", externalConfig.getAppleClientId())
                .queryParam("redirect_uri", externalConfig.getAppleDesktopRedirectUri())
                .queryParam("response_type", "code id_token")
                .queryParam("response_mode", "form_post")
                .queryParam("scope", "name email")
                .queryParam("state", state)
                .build().encode().toUriString();
        return ResponseEntity.status(HttpStatus.FOUND)
                .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
                .location(URI.create(appleAuthUrl))
                .build();
    }

    public void handleCallback(String code, String idTokenFromForm, String state, String userJson, String error, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Set before any branch so every later redirect from this request carries it.
        response.setHeader(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE);
        if (state == null || state.isBlank()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing state");
            return;
        }
        // An affiliate ref may be appended to the state as <state>.<ref>.
        String ref = null;
        // dot > 0 skips a leading dot. "abc.p1" becomes state "abc" with ref cleaned from "p1",
        // and ref stays null if clean rejects it.
        int dot = state.indexOf('.');
        if (dot > 0) {
            ref = AffiliateService.clean(state.substring(dot + 1));
            state = state.substring(0, dot);
        }
        // The context is looked up before Apple's error or code is checked, because error
        // redirects need its loopback URI. A null context leaves no target, so those errors go
        // straight to the browser.
        DesktopOAuthStore.OAuthContext ctx = store.consumeState(state);
        if (ctx == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or expired state");
            return;
        }
        // Apple-reported errors are forwarded to the client with an empty description.
        if (error != null && !error.isBlank()) {
            redirectToLoopbackWithError(response, ctx, error, null);
            return;
        }
        if (code == null || code.isBlank()) {
            redirectToLoopbackWithError(response, ctx, "missing_code", "Apple did not return authorization code");
            return;
        }
        try {
            // The id_token from the token response is preferred, and the form-posted one is used
            // only when that is absent or blank.
            Map<String, Object> tokens = exchangeCode(code);
            String idToken = asString(tokens.get("id_token"));
            if (idToken == null || idToken.isBlank()) {
                idToken = idTokenFromForm;
            }
            if (idToken == null || idToken.isBlank()) {
                redirectToLoopbackWithError(response, ctx, "missing_id_token", "Apple did not return id_token");
                return;
            }
            // Checked against the web client id, while the native flow uses the bundle id.
            JWTClaimsSet claims = verifier().verify(idToken);
            String appleSub = claims.getSubject();
            if (appleSub == null || appleSub.isBlank()) {
                redirectToLoopbackWithError(response, ctx, "missing_sub", "Apple id_token has no subject");
                return;
            }
            String email = asString(claims.getClaim("email"));
            // truthy accepts both a Boolean claim and the string "true".
            boolean privateRelay = truthy(claims.getClaim("is_private_email"));
            String name = parseFirstTimeName(userJson);
            // When no device id resolves, a fresh random one is used for this sign-in.
            UUID deviceId = deviceIdResolver.resolve(null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID();
            }
            // The returned user may already be deleted or disabled, which the next check rejects
            // before any ticket is issued.
            User user = signService.registerAppleUser(appleSub, email, name, privateRelay, deviceId.toString(), request, ref);
            if (user.isDeletedOrAccessDisabled()) {
                redirectToLoopbackWithError(response, ctx, "user_deleted", "User is deleted");
                return;
            }
            // Runs before the ticket is created. Storage failures are logged inside
            // rememberRefreshToken and do not stop sign-in.
            rememberRefreshToken(user.getId(), externalConfig.getAppleClientId(), tokens);
            // The PKCE challenge from start moves onto the ticket, so exchange can demand the
            // matching verifier from the same client.
            String ticket = store.putTicket(user.getId(), ctx.serverUrl(), ctx.codeChallenge(), ctx.codeChallengeMethod());
            // The client gets the ticket, user id, server URL and its own state, and then calls
            // exchange with the ticket.
            String loopbackRedirect = UriComponentsBuilder.fromUriString(ctx.loopbackRedirectUri())
                    .queryParam("ticket", ticket)
                    .queryParam("userId", user.getId().toString())
                    .queryParam("serverUrl", ctx.serverUrl())
                    .queryParam("client_state", ctx.clientState())
                    .build().encode().toUriString();
            response.sendRedirect(loopbackRedirect);
        } catch (Exception e) {
            loggingService.logException(e);
            redirectToLoopbackWithError(response, ctx, "oauth_failed", e.getMessage());
        }
    }

    /**
     * Checks run in order: ticket lookup, PKCE verifier, user status, TOTP, then JWT. The ticket
     * is removed only on success or for a deleted user, so a client can retry after
     * TWO_FACTOR_REQUIRED.
     */
    public ResponseEntity<?> exchange(DesktopGoogleOAuthDtos.ExchangeRequest req) {
        if (req == null || req.ticket() == null || req.ticket().isBlank()) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "ticket is required", "ERR04"));
        }
        var ticket = store.getTicket(req.ticket());
        if (ticket == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
                    .body(new ApiErrorResponse(false, "Invalid or expired ticket", "ERR04"));
        }
        // PKCE is enforced only when the ticket carries a challenge. Both start and nativeSignIn
        // reject a blank challenge, so their tickets always carry one.
        if (ticket.getCodeChallenge() != null && !ticket.getCodeChallenge().isBlank()) {
            if (req.codeVerifier() == null || req.codeVerifier().isBlank()) {
                // Failed attempts are counted per ticket. A true result means the store
                // invalidated the ticket, and the message then changes to "Invalid ticket".
                store.registerAttemptAndMaybeInvalidate(req.ticket());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
                        .body(new ApiErrorResponse(false, "codeVerifier is required", "ERR04"));
            }
            // The verifier is hashed with s256Challenge and compared with the stored challenge;
            // the verifier itself is never stored.
            if (!ticket.getCodeChallenge().equals(s256Challenge(req.codeVerifier()))) {
                boolean invalidated = store.registerAttemptAndMaybeInvalidate(req.ticket());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
                        .body(new ApiErrorResponse(false, invalidated ? "Invalid ticket" : "Invalid codeVerifier", "ERR04"));
            }
        }
        User user = userService.findUserOrThrow(ticket.getUserId());
        if (user.isDeletedOrAccessDisabled()) {
            // A deleted or disabled user's ticket is dropped so it cannot be retried.
            store.removeTicket(req.ticket());
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
                    .body(new ApiErrorResponse(false, "User deleted", "ERR04"));
        }
        // A missing code returns 200 with the second-factor flag set and no token. This does not
        // count as an attempt and keeps the ticket.
        if (user.isTwoFactorEnabled()) {
            if (req.code() == null || req.code().isBlank()) {
                return ResponseEntity.ok()
                        .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
                        .body(new DesktopGoogleOAuthDtos.ExchangeResponse(
                                false,
                                true,
                                null,
                                user.getId().toString(),
                                ticket.getServerUrl(),
                                "TWO_FACTOR_REQUIRED"
                        ));
            }
            // A wrong TOTP counts toward the same attempt limit as a wrong verifier.
            if (!totpService.checkTotp(user.getTotpSecret(), req.code())) {
                boolean invalidated = store.registerAttemptAndMaybeInvalidate(req.ticket());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
                        .body(new ApiErrorResponse(false, invalidated ? "Invalid ticket" : "Invalid 2FA code", "ERR04"));
            }
        }
        // The token is issued before the ticket is removed. If generation throws, the ticket stays
        // usable.
        String jwt = tokenProvider.generateTokenFromUserId(user.getId());
        store.removeTicket(req.ticket());
        return ResponseEntity.ok()
                .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
                .body(new DesktopGoogleOAuthDtos.ExchangeResponse(
                        true,
                        false,
                        jwt,
                        user.getId().toString(),
                        ticket.getServerUrl(),
                        "OK"
                ));
    }

    /**
     * Native (in-app) Sign in with Apple: verifies the identity token and its
     * nonce, optionally exchanges the one-time authorization code, and issues
     * a desktop ticket. No tokens are logged.
     */
    public ResponseEntity<?> nativeSignIn(DesktopAppleNativeDtos.NativeSignInRequest req, HttpServletRequest request) {
        // Native sign-in needs only the bundle id, not the web settings that isConfigured checks.
        if (!isNativeConfigured()) {
            return error(HttpStatus.SERVICE_UNAVAILABLE, "Sign in with Apple is not configured");
        }
        if (req == null || !notBlank(req.identityToken())) {
            return error(HttpStatus.BAD_REQUEST, "identityToken is required");
        }
        if (!notBlank(req.nonce())) {
            return error(HttpStatus.BAD_REQUEST, "nonce is required");
        }
        if (!notBlank(req.codeChallenge())) {
            return error(HttpStatus.BAD_REQUEST, "codeChallenge is required");
        }
        // A blank method passes and is treated as S256 when the ticket is stored below.
        if (notBlank(req.codeChallengeMethod()) && !"S256".equalsIgnoreCase(req.codeChallengeMethod())) {
            return error(HttpStatus.BAD_REQUEST, "only S256 is supported");
        }

        // The identity token must be issued for the native bundle id and carry
        // a nonce equal to SHA256(nonce) (the request carries the raw nonce).
        JWTClaimsSet claims;
        try {
            // Only the exception class is logged, never the token or its message.
            claims = nativeVerifier().verify(req.identityToken());
        } catch (Exception e) {
            loggingService.logInfo("Apple native id_token rejected: " + e.getClass().getSimpleName());
            return error(HttpStatus.UNAUTHORIZED, "Invalid identity token");
        }
        // The token's nonce claim must equal the lowercase hex SHA-256 of the raw request nonce,
        // which is 64 characters. MessageDigest.isEqual compares the bytes in constant time, and
        // the comparison is case-sensitive.
        String expectedNonce = sha256Hex(req.nonce());
        String tokenNonce = asString(claims.getClaim("nonce"));
        if (tokenNonce == null || !java.security.MessageDigest.isEqual(
                expectedNonce.getBytes(java.nio.charset.StandardCharsets.US_ASCII),
                tokenNonce.getBytes(java.nio.charset.StandardCharsets.US_ASCII))) {
            // Nonce, signature and subject failures all return the same message.
            return error(HttpStatus.UNAUTHORIZED, "Invalid identity token");
        }
        String appleSub = claims.getSubject();
        if (!notBlank(appleSub)) {
            return error(HttpStatus.UNAUTHORIZED, "Invalid identity token");
        }
        String email = asString(claims.getClaim("email"));
        boolean privateRelay = truthy(claims.getClaim("is_private_email"));
        // In this flow the name comes from the request fields, not from the token.
        String name = joinName(req.givenName(), req.familyName());

        try {
            UUID deviceId = deviceIdResolver.resolve(null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID();
            }
            // The affiliate ref comes from the request body here, not from the state suffix used
            // in the browser flow.
            User user = signService.registerAppleUser(appleSub, email, name, privateRelay, deviceId.toString(), request, req.ref());
            if (user.isDeletedOrAccessDisabled()) {
                return error(HttpStatus.FORBIDDEN, "User deleted");
            }

            // Best-effort: exchange the one-time authorization code for an Apple
            // refresh token (native bundle id + signing key) and store it. A
            // failed exchange does not fail sign-in.
            String bundleId = externalConfig.getAppleDesktopBundleId();
            // The exchange runs only when a code was sent and the client can sign. It uses the
            // bundle id with no redirect URI, unlike the web exchange.
            if (notBlank(req.authorizationCode()) && tokenClient.canSign()) {
                try {
                    Map<String, Object> tokens = tokenClient.exchangeCode(bundleId, req.authorizationCode(), null);
                    rememberRefreshToken(user.getId(), bundleId, tokens);
                } catch (Exception e) {
                    loggingService.logInfo("Apple native code exchange failed for user " + user.getId()
                            + ": " + e.getClass().getSimpleName());
                }
            }

            // The server URL comes from this request because there is no earlier state record in
            // this flow.
            String serverUrl = resolveExternalBaseUrl(request);
            String ticket = store.putTicket(user.getId(), serverUrl, req.codeChallenge(), "S256");
            return ResponseEntity.ok()
                    .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
                    .body(new DesktopAppleNativeDtos.NativeSignInResponse(ticket, user.getId().toString(), serverUrl));
        } catch (Exception e) {
            loggingService.logException(e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "Sign in with Apple failed");
        }
    }

    public boolean isNativeConfigured() {
        return notBlank(externalConfig.getAppleDesktopBundleId());
    }

    /**
     * Every native-flow error uses code ERR04 and the no-store header.
     */
    private static ResponseEntity<?> error(HttpStatus status, String message) {
        return ResponseEntity.status(status)
                .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
                .body(new ApiErrorResponse(false, message, "ERR04"));
    }

    /**
     * " Ada " with a null family becomes "Ada", and two blank parts give null rather than an empty
     * name.
     */
    private static String joinName(String given, String family) {
        String full = ((given == null ? "" : given.trim()) + " " + (family == null ? "" : family.trim())).trim();
        return full.isEmpty() ? null : full;
    }

    /** Hex-encoded SHA-256 of the value, as compared against the token's nonce claim. */
    static String sha256Hex(String value) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            return java.util.HexFormat.of().formatHex(md.digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot compute SHA-256", e);
        }
    }

    /**
     * Package-private hook that replaces the web verifier; later calls skip the lazy build.
     */
    void useVerifier(AppleIdTokenVerifier verifier) {
        this.verifier = verifier;
    }

    /**
     * Same hook for the native verifier.
     */
    void useNativeVerifier(AppleIdTokenVerifier verifier) {
        this.nativeVerifier = verifier;
    }

    // Native tokens are verified against the bundle id rather than the web client id.
    private AppleIdTokenVerifier nativeVerifier() throws Exception {
        // A volatile read skips locking once the verifier is built. The lock on this is shared
        // with verifier(), and the second null check stops two threads from both building one.
        AppleIdTokenVerifier snapshot = nativeVerifier;
        if (snapshot != null) {
            return snapshot;
        }
        synchronized (this) {
            if (nativeVerifier == null) {
                nativeVerifier = new AppleIdTokenVerifier(externalConfig.getAppleDesktopBundleId(), externalConfig.getAppleBaseUri());
            }
            return nativeVerifier;
        }
    }

    /**
     * Uses the web client id and desktop redirect URI, which must match the values sent to Apple
     * in start.
     */
    private Map<String, Object> exchangeCode(String code) throws Exception {
        return tokenClient.exchangeCode(externalConfig.getAppleClientId(), code, externalConfig.getAppleDesktopRedirectUri());
    }

    /**
     * Does nothing when there are no tokens or no refresh_token. Any save failure is logged with
     * the exception class only and is not rethrown, so sign-in goes on.
     */
    private void rememberRefreshToken(UUID userId, String clientId, Map<String, Object> tokens) {
        try {
            String refresh = tokens == null ? null : asString(tokens.get("refresh_token"));
            if (refresh != null && !refresh.isBlank()) {
                tokenStore.save(userId, clientId, refresh);
            }
        } catch (Exception e) {
            loggingService.logInfo("Apple refresh token was not stored for user " + userId + ": " + e.getClass().getSimpleName());
        }
    }

    /**
     * Reads name.firstName and name.lastName. {"name":{"firstName":"Ana"}} gives "Ana", while
     * missing fields or malformed JSON give null.
     */
    private String parseFirstTimeName(String userJson) {
        if (userJson == null || userJson.isBlank()) {
            return null;
        }
        try {
            com.fasterxml.jackson.databind.JsonNode root = objectMapper.readTree(userJson);
            com.fasterxml.jackson.databind.JsonNode nameNode = root.path("name");
            String first = nameNode.path("firstName").asText("").trim();
            String last = nameNode.path("lastName").asText("").trim();
            String full = (first + " " + last).trim();
            return full.isEmpty() ? null : full;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds the browser-flow verifier for the web client id, using the same locking as
     * nativeVerifier.
     */
    private AppleIdTokenVerifier verifier() throws Exception {
        AppleIdTokenVerifier snapshot = verifier;
        if (snapshot != null) {
            return snapshot;
        }
        synchronized (this) {
            if (verifier == null) {
                verifier = new AppleIdTokenVerifier(externalConfig.getAppleClientId(), externalConfig.getAppleBaseUri());
            }
            return verifier;
        }
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    private static String asString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Boolean.TRUE and "TRUE" give true, while "1", false and null give false.
     */
    private static boolean truthy(Object o) {
        if (o instanceof Boolean b) {
            return b;
        }
        return o != null && "true".equalsIgnoreCase(String.valueOf(o));
    }

    /**
     * Base64url without padding of SHA-256 over the verifier's ASCII bytes, always 43 characters,
     * compared with the stored challenge.
     */
    private static String s256Challenge(String verifier) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(md.digest(verifier.getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot compute S256 challenge", e);
        }
    }

    private static String validateLoopbackRedirectUri(String input) {
        if (NATIVE_CALLBACK_URI.equals(input)) {
            return NATIVE_CALLBACK_URI;
        }
        try {
            URI uri = URI.create(input);
            if (uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase("http")) {
                throw new IllegalArgumentException("loopback redirect_uri must be http");
            }
            String host = uri.getHost();
            if (host == null) {
                throw new IllegalArgumentException("loopback redirect_uri host is missing");
            }
            boolean okHost = host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost") || host.equals("::1") || host.equals("[::1]");
            if (!okHost) {
                throw new IllegalArgumentException("loopback redirect_uri host must be 127.0.0.1/localhost/::1");
            }
            int port = uri.getPort();
            if (port <= 0 || port > 65535) {
                throw new IllegalArgumentException("loopback redirect_uri port is invalid");
            }
            String path = uri.getPath();
            if (path == null || !path.equals("/auth/callback")) {
                throw new IllegalArgumentException("loopback redirect_uri path must be /auth/callback");
            }
            if (uri.getFragment() != null) {
                throw new IllegalArgumentException("fragment is not allowed");
            }
            if (uri.getQuery() != null) {
                throw new IllegalArgumentException("query is not allowed");
            }
            // Rebuilt from scheme, host, port and path only, so anything else in the input, such
            // as user-info, is dropped.
            return new URI("http", null, host, port, path, null, null).toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid loopback redirect_uri: " + e.getMessage(), e);
        }
    }

    private static String resolveExternalBaseUrl(HttpServletRequest request) {
        String proto = firstHeaderValue(request, "X-Forwarded-Proto", request.getScheme());
        String host = firstHeaderValue(request, "X-Forwarded-Host", request.getHeader(HttpHeaders.HOST));
        if (host == null || host.isBlank()) {
            host = request.getServerName();
            int port = request.getServerPort();
            if (port != 80 && port != 443) {
                host = host + ":" + port;
            }
        }
        proto = proto.split(",")[0].trim();
        host = host.split(",")[0].trim();
        return proto + "://" + host;
    }

    /**
     * A blank header counts as absent.
     */
    private static String firstHeaderValue(HttpServletRequest request, String header, String fallback) {
        String val = request.getHeader(header);
        if (val == null || val.isBlank()) {
            return fallback;
        }
        return val;
    }

    /**
     * A null description becomes an empty parameter, and client_state is echoed so the client can
     * match the reply to its request.
     */
    private static void redirectToLoopbackWithError(HttpServletResponse response, DesktopOAuthStore.OAuthContext ctx, String error, String errorDescription) throws IOException {
        String loopbackRedirect = UriComponentsBuilder.fromUriString(ctx.loopbackRedirectUri())
                .queryParam("error", error)
                .queryParam("error_description", errorDescription == null ? "" : errorDescription)
                .queryParam("client_state", ctx.clientState())
                .build().encode().toUriString();
        response.sendRedirect(loopbackRedirect);
    }
}
