/*
 * Runs the Yandex authorization-code sign-in: the redirect endpoint stores the return URL, signup
 * markers and a random state in cookies and sends the browser to the consent screen. The callback
 * checks that state, trades the code for an access token, reads the profile and hands a mapped
 * user map to SignService. The redirect must come first, since the callback fails without the
 * state cookie. On success the user either receives access and device cookies and the success
 * redirect, or is sent to the two-factor step; every error path in the callback redirects to the
 * failure URL.
 */
package com.eldanix.controller;

import com.eldanix.config.ExternalConfig;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.User;
import com.eldanix.security.CookieUtil;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.security.OAuthReturnUrlService;
import com.eldanix.security.SignupAttributionCookieService;
import com.eldanix.service.SignService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/auth/yandex")
@Tag(name = "Auth", description = "Yandex OAuth2 endpoints")
public class YandexOAuthController {

    /**
     * Cookie that carries the state value from the redirect endpoint to the callback, where it is
     * compared and then cleared.
     */
    private static final String OAUTH_STATE_COOKIE = "yandexOAuthState";
    /**
     * Lifetime passed to the state cookie: 600 seconds, ten minutes to finish consent; once the
     * browser drops the cookie the callback's state check fails.
     */
    private static final long OAUTH_STATE_TTL_SECONDS = 600;
    /**
     * One shared instance; SecureRandom is thread-safe, so concurrent redirects can draw from it.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    private final ExternalConfig externalConfig;
    private final SignService signService;
    private final JwtTokenProvider tokenProvider;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;
    private final OAuthReturnUrlService returnUrlService;
    private final SignupAttributionCookieService signupAttributionCookieService;

    public YandexOAuthController(ExternalConfig externalConfig, SignService signService, JwtTokenProvider tokenProvider,
            LoggingService loggingService, DeviceIdResolver deviceIdResolver, OAuthReturnUrlService returnUrlService,
            SignupAttributionCookieService signupAttributionCookieService) {
        this.externalConfig = externalConfig;
        this.signService = signService;
        this.tokenProvider = tokenProvider;
        this.loggingService = loggingService;
        this.deviceIdResolver = deviceIdResolver;
        this.returnUrlService = returnUrlService;
        this.signupAttributionCookieService = signupAttributionCookieService;
    }

    @GetMapping("/redirect")
    @Operation(summary = "Redirect user to Yandex OAuth2 consent screen")
    public ResponseEntity<Void> redirectToYandex(
        @RequestParam(name = "returnUrl", required = false) String returnUrl,
        @RequestParam(name = "from", required = false) String from,
        @RequestParam(name = "template", required = false) String template,
        @RequestParam(name = "source", required = false) String source,
        HttpServletResponse response) {
        // Return URL and signup attribution are kept in cookies because the browser leaves this
        // app for Yandex; the callback reads them back through successUrl and consume.
        returnUrlService.remember(response, returnUrl);
        signupAttributionCookieService.remember(response, from, template, source);

        // A new state per redirect; the same value goes into the cookie and into the authorization
        // URI, and the callback must receive it back.
        String state = generateState();
        CookieUtil.setCookie(response, OAUTH_STATE_COOKIE, state, externalConfig.getLayersDomain(), "/",
            OAUTH_STATE_TTL_SECONDS, true, externalConfig.isSslEnabled(), "Lax");

        // Build the Yandex authorization URI
        String yandexAuthUri = UriComponentsBuilder
            .fromUriString(externalConfig.getYandexAuthorizationUri())
            .queryParam("client_id", externalConfig.getYandexClientId())
            .queryParam("redirect_uri", externalConfig.getYandexRedirectUri())
            .queryParam("response_type", "code")
            .queryParam("scope", externalConfig.getYandexScope())
            .queryParam("state", state)
            .encode()
            .toUriString();

        loggingService.logInfo("Redirecting user to Yandex OAuth: " + yandexAuthUri);

        return ResponseEntity.status(HttpStatus.FOUND)
            .location(URI.create(yandexAuthUri))
            .build();
    }

    @GetMapping("/callback")
    @Operation(summary = "Handle callback from Yandex OAuth2")
    public void handleYandexCallback(
        @RequestParam(name = "code", required = false) String code,
        @RequestParam(name = "error", required = false) String error,
        @RequestParam(name = "state", required = false) String state,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException {

        // Read the expected state first, then clear the cookie before any branch, so each state is
        // usable once whatever the outcome.
        String expectedState = getCookieValue(request, OAUTH_STATE_COOKIE);
        CookieUtil.setCookie(response, OAUTH_STATE_COOKIE, "", externalConfig.getLayersDomain(), "/",
            0, true, externalConfig.isSslEnabled(), "Lax");

        // A provider error is handled before the state check and ends in the failure redirect
        // without further work.
        if (error != null) {
            loggingService.logInfo("Yandex OAuth2 error: " + error);
            response.sendRedirect(redirectUrlFailure());
            return;
        }

        if (code == null) {
            loggingService.logInfo("No 'code' parameter from Yandex OAuth2 callback.");
            response.sendRedirect(redirectUrlFailure());
            return;
        }

        // Rejects a callback whose state differs from the cookie before any code exchange happens.
        if (!stateMatches(expectedState, state)) {
            loggingService.logInfo("Yandex OAuth2 callback state does not match.");
            response.sendRedirect(redirectUrlFailure());
            return;
        }

        try {
            // Exchange code for access token
            String accessToken = exchangeCodeForAccessToken(code);

            // Fetch user info from Yandex
            Map<String, Object> yandexUser = fetchYandexUserInfo(accessToken);

            // Build user info map
            Map<String, Object> userInfo = new HashMap<>();
            // Profile fields are renamed to email, name and picture for signInOAuthUser.
            userInfo.put("email", yandexUser.get("default_email"));
            // display_name wins when the key is present; otherwise first and last name are joined
            // with a space, absent parts empty, so only first_name Ann gives "Ann " and neither
            // gives a single space.
            userInfo.put("name", yandexUser.getOrDefault("display_name",
                yandexUser.getOrDefault("first_name", "") + " " +
                    yandexUser.getOrDefault("last_name", "")));
            userInfo.put("picture", resolveAvatarUrl(yandexUser));

            // Signup attribution markers stored in cookies by the redirect endpoint.
            SignupAttributionCookieService.Markers markers = signupAttributionCookieService.consume(request, response);
            userInfo.put("signupFrom", markers.from());
            userInfo.put("signupTemplate", markers.template());
            userInfo.put("signupSource", markers.source());

            // The device id is taken from the deviceId cookie and passed through the resolver
            // before sign-in and the token cookies use it.
            String deviceId = deviceIdResolver.resolveToString(getCookieValue(request, "deviceId"));
            SignService.OAuthSignIn signIn = signService.signInOAuthUser(userInfo, deviceId, request);
            User user = signIn.user();

            // Without 2FA the session is completed here; with it, no access cookie is set and the
            // user id goes into the two-factor URL instead.
            if (!user.isTwoFactorEnabled()) {
                setAccessToken(response, user, deviceId);
                loggingService.logInfo("Yandex OAuth login: user=" + user.getEmail());
                // The provider name and the created flag from sign-in are passed to build the
                // success URL.
                response.sendRedirect(returnUrlService.successUrl(request, response, "yandex", signIn.created()));
            } else {
                String twoFactorUrl = returnUrlService.twoFactorUrl(request, response, user.getId().toString());
                loggingService.logInfo("Yandex OAuth login: 2FA required for user=" + user.getEmail());
                response.sendRedirect(twoFactorUrl);
            }
        } catch (Exception ex) {
            // Any failure in the exchange, profile fetch or sign-in, including RestTemplate errors
            // for non-2xx replies, is logged and ends in the failure redirect.
            loggingService.logException(ex);
            response.sendRedirect(redirectUrlFailure());
        }
    }

    /**
     * Posts the code with client id, secret and redirect URI as a form; per OAuth2 the
     * redirect_uri must equal the one sent in the authorization request, which is why both read
     * getYandexRedirectUri.
     */
    private String exchangeCodeForAccessToken(String code) {
        RestTemplate restTemplate = new RestTemplate();

        // Prepare form data
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("code", code);
        formData.add("client_id", externalConfig.getYandexClientId());
        formData.add("client_secret", externalConfig.getYandexClientSecret());
        formData.add("redirect_uri", externalConfig.getYandexRedirectUri());
        formData.add("grant_type", "authorization_code");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(formData, headers);

        ResponseEntity<Map> response = restTemplate.exchange(
            externalConfig.getYandexTokenUri(),
            HttpMethod.POST,
            requestEntity,
            Map.class
        );

        // Only a 200 with a body yields a result, read from the access_token entry; anything else
        // throws into the callback's catch.
        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            return (String) response.getBody().get("access_token");
        }

        throw new IllegalStateException("Failed to exchange Yandex code for access token");
    }

    private Map<String, Object> fetchYandexUserInfo(String accessToken) {
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        // The token is sent with the OAuth scheme rather than Bearer.
        headers.set("Authorization", "OAuth " + accessToken);

        HttpEntity<String> entity = new HttpEntity<>(headers);

        ResponseEntity<Map> response = restTemplate.exchange(
            externalConfig.getYandexUserInfoUri(),
            HttpMethod.GET,
            entity,
            Map.class
        );

        // Same rule as the token exchange: only a 200 with a body is returned, otherwise it
        // throws.
        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            return response.getBody();
        }

        throw new IllegalStateException("Failed to fetch user info from Yandex");
    }

    /**
     * Builds the avatar URL from default_avatar_id; a missing id, or one equal to the literal
     * checked below, gives an empty string instead of a URL.
     */
    private String resolveAvatarUrl(Map<String, Object> yandexUser) {
        Object avatarId = yandexUser.get("default_avatar_id");
        if (avatarId == null || "0/0-0".equals(avatarId.toString())) {
            return "";
        }
        return "https://avatars.yandex.net/get-yapic/" + avatarId + "/islands-200";
    }

    private void setAccessToken(HttpServletResponse response, User user, String deviceId) {
        // Deleted or access-disabled users get no cookies, while the caller still redirects to the
        // success URL.
        if (user.isDeletedOrAccessDisabled()) {
            return;
        }
        String jwt = tokenProvider.generateTokenFromUserId(user.getId());
        String resolvedDeviceId = deviceIdResolver.resolveToString(deviceId);
        String domain = externalConfig.getLayersDomain();
        boolean secure = externalConfig.isSslEnabled();
        long ttlSeconds = tokenProvider.getAccessTokenTtlSeconds();
        // Both cookies share the token's TTL, so the device cookie expires with the session.
        CookieUtil.setCookie(response, "accessToken", jwt, domain, "/", ttlSeconds, true, secure, "Lax");
        CookieUtil.setCookie(response, "deviceId", resolvedDeviceId, domain, "/", ttlSeconds, true, secure, "Lax");
    }

    /**
     * Returns the first cookie with this name, or null when the request has none.
     */
    private String getCookieValue(HttpServletRequest request, String name) {
        if (request.getCookies() == null) return null;
        for (Cookie c : request.getCookies()) {
            if (name.equals(c.getName())) return c.getValue();
        }
        return null;
    }

    /**
     * 32 random bytes in URL-safe Base64 without padding give a 43-character state that needs no
     * escaping in a query string.
     */
    private static String generateState() {
        byte[] bytes = new byte[32];
        STATE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * A null or empty expected value, including the empty value the clearing step writes, or a
     * null received state never matches; MessageDigest.isEqual compares the UTF-8 bytes without
     * returning early on the first difference.
     */
    private static boolean stateMatches(String expected, String actual) {
        if (expected == null || expected.isEmpty() || actual == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every failure path lands on the configured app URL with error=yandex appended.
     */
    private String redirectUrlFailure() {
        return externalConfig.getAppRedirectUrl() + "?error=yandex";
    }
}
