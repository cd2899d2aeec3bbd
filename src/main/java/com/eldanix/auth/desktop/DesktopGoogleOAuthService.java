/*
 * Runs a Google sign-in for desktop clients in three steps linked through DesktopOAuthStore. start
 * checks the client's loopback target and PKCE challenge, stores them with the external base URL
 * under a new state value, and sends a 302 to Google. handleCallback looks that state up, trades
 * Google's code for an access token and user info, and registers the user through SignService. It
 * then stores a ticket bound to the user and the PKCE challenge, and redirects to the loopback
 * address. exchange checks the ticket against the code verifier and, for 2FA users, a TOTP code,
 * then issues a JWT and removes the ticket.
 */
package com.eldanix.auth.desktop;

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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Profile("server")
public class DesktopGoogleOAuthService {

  /**
   * Sent as Cache-Control on redirects and on exchange replies, so state values, tickets and JWTs
   * are not cached.
   */
  private static final String CACHE_CONTROL_NO_STORE = "no-store";

  private final ExternalConfig externalConfig;
  private final RestTemplate restTemplate;
  private final SignService signService;
  private final UserService userService;
  private final TotpService totpService;
  private final JwtTokenProvider tokenProvider;
  private final DesktopOAuthStore store;
  private final LoggingService loggingService;
  private final DeviceIdResolver deviceIdResolver;
  /**
   * The only non-http redirect target accepted. It is matched by exact string comparison, so any
   * extra path or query on it falls through to loopback validation and fails there.
   */
  private static final String NATIVE_CALLBACK_URI = "layers://auth-callback";

  public DesktopGoogleOAuthService(
      ExternalConfig externalConfig,
      RestTemplate restTemplate,
      SignService signService,
      UserService userService,
      TotpService totpService,
      JwtTokenProvider tokenProvider,
      DesktopOAuthStore store,
      LoggingService loggingService,
      DeviceIdResolver deviceIdResolver
  ) {
    this.externalConfig = externalConfig;
    this.restTemplate = restTemplate;
    this.signService = signService;
    this.userService = userService;
    this.totpService = totpService;
    this.tokenProvider = tokenProvider;
    this.store = store;
    this.loggingService = loggingService;
    this.deviceIdResolver = deviceIdResolver;
  }

  public ResponseEntity<Void> start(
      String loopbackRedirectUri,
      String clientState,
      String codeChallenge,
      String codeChallengeMethod,
      HttpServletRequest request
  ) {
    // Runs before any other check; an unacceptable URI throws IllegalArgumentException here
    // instead of returning 400.
    String loopback = validateLoopbackRedirectUri(loopbackRedirectUri);

    if (clientState == null || clientState.isBlank()) return ResponseEntity.badRequest().build();
    if (codeChallenge == null || codeChallenge.isBlank()) return ResponseEntity.badRequest().build();
    // A blank method is treated as S256, and the check is case-insensitive, so "s256" passes and
    // is stored as the literal "S256".
    if (codeChallengeMethod == null || codeChallengeMethod.isBlank()) codeChallengeMethod = "S256";
    if (!"S256".equalsIgnoreCase(codeChallengeMethod)) return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();

    // Computed at start and stored with the state, so the callback and exchange can give the
    // client the address it actually reached, even behind a proxy.
    String serverUrl = resolveExternalBaseUrl(request);
    // The returned value is the state sent to Google; the callback uses it to get this context
    // back.
    String state = store.putState(loopback, clientState, codeChallenge, "S256", serverUrl);

    String redirectUri = externalConfig.getGoogleDesktopRedirectUri();
    if (redirectUri == null || redirectUri.isBlank()) {
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }

    // encode() percent-encodes the values. access_type=offline and prompt=select_account make
    // Google ask which account to use on every sign-in.
    String googleAuthUrl = UriComponentsBuilder.fromUriString(externalConfig.getGoogleAuthorizationUri())
        .queryParam("client_id", externalConfig.getGoogleClientId())
        .queryParam("redirect_uri", redirectUri)
        .queryParam("response_type", "code")
        .queryParam("scope", externalConfig.getGoogleScope())
        .queryParam("access_type", "offline")
        .queryParam("prompt", "select_account")
        .queryParam("state", state)
        .build()
        .encode()
        .toUriString();

    return ResponseEntity
        .status(HttpStatus.FOUND)
        .location(URI.create(googleAuthUrl))
        .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
        .build();
  }

  public void handleCallback(
      String code,
      String state,
      String error,
      String errorDescription,
      HttpServletRequest request,
      HttpServletResponse response
  ) throws IOException {
    // Set before any branch, so error responses are also marked no-store.
    response.setHeader(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE);

    // Without a usable state there is no loopback address to redirect to, so these first two
    // failures get a plain 400. Every later failure is redirected to the client with its
    // client_state.
    if (state == null || state.isBlank()) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing state");
      return;
    }

    DesktopOAuthStore.OAuthContext ctx = store.consumeState(state);
    if (ctx == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or expired state");
      return;
    }

    // An error reported by Google is forwarded to the client unchanged, with its description.
    if (error != null && !error.isBlank()) {
      redirectToLoopbackWithError(response, ctx, error, errorDescription);
      return;
    }

    if (code == null || code.isBlank()) {
      redirectToLoopbackWithError(response, ctx, "missing_code", "Google did not return authorization code");
      return;
    }

    try {
      // Passes the same redirect URI that start sent to Google, because the token endpoint checks
      // it against the one used in the authorization request.
      String accessToken = exchangeCodeForAccessToken(code, externalConfig.getGoogleDesktopRedirectUri());
      Map<String, Object> userInfo = fetchGoogleUserInfo(accessToken);

      UUID deviceId = deviceIdResolver.resolve(null);
      // Falls back to a random id when the resolver gives none, so registration always gets a
      // device id.
      if (deviceId == null) deviceId = UUID.randomUUID();

      User user = signService.registerGoogleUser(userInfo, deviceId.toString(), request);
      // A deleted or disabled account gets a user_deleted redirect, and no ticket is created for
      // it.
      if (user.isDeletedOrAccessDisabled()) {
        redirectToLoopbackWithError(response, ctx, "user_deleted", "User is deleted");
        return;
      }

      // Binds the ticket to the PKCE challenge from start, so exchange can require the matching
      // verifier from the same client.
      String ticket = store.putTicket(user.getId(), ctx.serverUrl(), ctx.codeChallenge(), ctx.codeChallengeMethod());

      String loopbackRedirect = UriComponentsBuilder.fromUriString(ctx.loopbackRedirectUri())
          .queryParam("ticket", ticket)
          .queryParam("userId", user.getId().toString())
          .queryParam("serverUrl", ctx.serverUrl())
          .queryParam("client_state", ctx.clientState())
          .build()
          .encode()
          .toUriString();

      response.sendRedirect(loopbackRedirect);
    } catch (Exception e) {
      loggingService.logException(e);
      redirectToLoopbackWithError(response, ctx, "oauth_failed", e.getMessage());
    }
  }

  public ResponseEntity<?> exchange(DesktopGoogleOAuthDtos.ExchangeRequest req) {
    // A missing ticket is a malformed request (400); an unknown or expired one is 401.
    if (req == null || req.ticket() == null || req.ticket().isBlank()) {
      return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "ticket is required", "ERR04"));
    }

    DesktopOAuthStore.Ticket ticket = store.getTicket(req.ticket());
    if (ticket == null) {
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
          .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
          .body(new ApiErrorResponse(false, "Invalid or expired ticket", "ERR04"));
    }

    // start rejects a blank challenge, so tickets made by this flow always carry one and always go
    // through this check. A missing verifier still counts as a failed attempt.
    if (ticket.getCodeChallenge() != null && !ticket.getCodeChallenge().isBlank()) {
      if (req.codeVerifier() == null || req.codeVerifier().isBlank()) {
        store.registerAttemptAndMaybeInvalidate(req.ticket());
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
            .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
            .body(new ApiErrorResponse(false, "codeVerifier is required", "ERR04"));
      }
      // Hashes the verifier with SHA-256 and encodes it as base64url without padding. The 32-byte
      // digest gives a 43-character string, compared exactly with the stored challenge.
      String computed = s256Challenge(req.codeVerifier());
      if (!ticket.getCodeChallenge().equals(computed)) {
        // A true result means the store dropped the ticket after too many attempts; the message
        // then says "Invalid ticket" instead of "Invalid codeVerifier".
        boolean invalidated = store.registerAttemptAndMaybeInvalidate(req.ticket());
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
            .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
            .body(new ApiErrorResponse(false, invalidated ? "Invalid ticket" : "Invalid codeVerifier", "ERR04"));
      }
    }

    User user = userService.findUserOrThrow(ticket.getUserId());
    if (user.isDeletedOrAccessDisabled()) {
      // The ticket is removed, so a deleted or disabled user cannot retry with it.
      store.removeTicket(req.ticket());
      return ResponseEntity.status(HttpStatus.FORBIDDEN)
          .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
          .body(new ApiErrorResponse(false, "User deleted", "ERR04"));
    }

    if (user.isTwoFactorEnabled()) {
      // Without a TOTP code the reply is 200 with success false, twoFactorRequired true and no
      // JWT. The ticket is kept, so the client can post it again with the code.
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

      boolean ok = totpService.checkTotp(user.getTotpSecret(), req.code());
      if (!ok) {
        // A wrong TOTP code counts against the same attempt limit as a wrong verifier.
        boolean invalidated = store.registerAttemptAndMaybeInvalidate(req.ticket());
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
            .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL_NO_STORE)
            .body(new ApiErrorResponse(false, invalidated ? "Invalid ticket" : "Invalid 2FA code", "ERR04"));
      }
    }

    // The JWT is issued before the ticket is removed, so each successful ticket yields exactly one
    // token.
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
   * Posts a form-encoded authorization_code grant with the client secret. When the reply has no
   * access_token it throws IllegalStateException, which handleCallback turns into an oauth_failed
   * redirect.
   */
  private String exchangeCodeForAccessToken(String code, String redirectUri) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

    MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
    params.add("code", code);
    params.add("client_id", externalConfig.getGoogleClientId());
    params.add("client_secret", externalConfig.getGoogleClientSecret());
    params.add("redirect_uri", redirectUri);
    params.add("grant_type", "authorization_code");

    HttpEntity<MultiValueMap<String, String>> req = new HttpEntity<>(params, headers);
    ResponseEntity<Map> resp = restTemplate.postForEntity(externalConfig.getGoogleTokenUri(), req, Map.class);
    Map<String, Object> body = resp.getBody();
    if (body == null || body.get("access_token") == null) {
      throw new IllegalStateException("Google token response has no access_token");
    }
    return (String) body.get("access_token");
  }

  /**
   * Sends a GET with the access token as a Bearer header and returns the raw JSON map; an empty
   * body throws.
   */
  private Map<String, Object> fetchGoogleUserInfo(String accessToken) {
    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(accessToken);
    HttpEntity<Void> req = new HttpEntity<>(headers);

    ResponseEntity<Map> resp = restTemplate.exchange(
        externalConfig.getGoogleUserInfoUri(),
        HttpMethod.GET,
        req,
        Map.class
    );

    Map<String, Object> body = resp.getBody();
    if (body == null) throw new IllegalStateException("Google userinfo is empty");
    return body;
  }

  // PKCE S256: base64url(SHA-256(verifier)) without padding.
  private static String s256Challenge(String verifier) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // US_ASCII matches PKCE verifiers, which are limited to unreserved ASCII characters.
      byte[] digest = md.digest(verifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    } catch (Exception e) {
      // SHA-256 is a required JDK algorithm, so this wrapper only turns the checked exception into
      // an unchecked one.
      throw new IllegalStateException("Cannot compute S256 challenge", e);
    }
  }

  // Accepts the native app callback as-is, otherwise only http://<loopback host>:<port>/auth/callback.
  private static String validateLoopbackRedirectUri(String input) {
    if (NATIVE_CALLBACK_URI.equals(input)) {
        return NATIVE_CALLBACK_URI;
    }
    try {
      URI uri = URI.create(input);
      String scheme = uri.getScheme();
      // Only plain http is accepted; https and other schemes are rejected.
      if (scheme == null || !scheme.equalsIgnoreCase("http")) {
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

      // getPort gives -1 when no port is written, so an explicit port is required.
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

      return new URI("http", null, host, port, path, null, null).toString();
    } catch (Exception e) {
      // Every failure is wrapped with one prefix, including the checks above and the exception
      // URI.create throws for null or unparsable input.
      throw new IllegalArgumentException("Invalid loopback redirect_uri: " + e.getMessage(), e);
    }
  }

  // Prefers proxy forwarding headers, falling back to the request's own scheme/host/port.
  private static String resolveExternalBaseUrl(HttpServletRequest request) {
    String proto = firstHeaderValue(request, "X-Forwarded-Proto", request.getScheme());
    String host = firstHeaderValue(request, "X-Forwarded-Host", request.getHeader("Host"));
    // When there is no forwarded or Host header, it uses the server name and adds the port unless
    // it is 80 or 443. For example, port 8080 gives "name:8080".
    if (host == null || host.isBlank()) {
      host = request.getServerName();
      int port = request.getServerPort();
      if (port != 80 && port != 443) {
        host = host + ":" + port;
      }
    }
    // Proxies may send comma-separated lists, and only the first entry is kept. For example,
    // "https, http" becomes "https".
    proto = proto.split(",")[0].trim();
    host = host.split(",")[0].trim();
    return proto + "://" + host;
  }

  private static String firstHeaderValue(HttpServletRequest request, String header, String fallback) {
    String val = request.getHeader(header);
    // A blank header is treated as absent, so the fallback is used.
    if (val == null || val.isBlank()) return fallback;
    return val;
  }

  private static void redirectToLoopbackWithError(
      HttpServletResponse response,
      DesktopOAuthStore.OAuthContext ctx,
      String error,
      String errorDescription
  ) throws IOException {
    // A null description is sent as an empty string. client_state is echoed back, so the client
    // can match the error to the request it started.
    String loopbackRedirect = UriComponentsBuilder.fromUriString(ctx.loopbackRedirectUri())
        .queryParam("error", error)
        .queryParam("error_description", errorDescription == null ? "" : errorDescription)
        .queryParam("client_state", ctx.clientState())
        .build()
        .encode()
        .toUriString();
    response.sendRedirect(loopbackRedirect);
  }
}
