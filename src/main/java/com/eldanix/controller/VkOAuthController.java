/*
 * Signs users in through VK OAuth2 across two requests that share a random state value held in a
 * cookie. The redirect step records the return URL and signup-attribution markers, sets the state
 * cookie and sends the browser to VK's authorize URL. The callback must come after it: it clears
 * that cookie, compares states, exchanges the code for a token, fetches the profile and hands the
 * assembled user info to SignService. Users without two-factor get accessToken and deviceId
 * cookies and the success URL; the rest go to the two-factor URL. Every rejection or exception
 * handled in the callback becomes a redirect to the app URL with error=vk, not an error response.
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * VK OAuth2 flow:
 * 1) Frontend calls /auth/vk/redirect to redirect user to VK.
 * 2) VK redirects back to /auth/vk/callback?code=...
 */
@RestController
@RequestMapping("/auth/vk")
@Tag(name = "Auth", description = "VK ID OAuth2 endpoints")
public class VkOAuthController {

    /**
     * Cookie name for the state value: written in redirectToVk, then read and cleared in
     * handleVkCallback.
     */
    private static final String VK_STATE_COOKIE = "vkOauthState";
    /**
     * One SecureRandom shared across requests; SecureRandom is thread-safe, so concurrent
     * redirects can draw from it.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    private final ExternalConfig externalConfig;
    private final SignService signService;
    private final JwtTokenProvider tokenProvider;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;
    private final OAuthReturnUrlService returnUrlService;
    private final SignupAttributionCookieService signupAttributionCookieService;

    public VkOAuthController(ExternalConfig externalConfig,
                             SignService signService,
                             JwtTokenProvider tokenProvider,
                             LoggingService loggingService,
                             DeviceIdResolver deviceIdResolver,
                             OAuthReturnUrlService returnUrlService,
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
    @Operation(summary = "Redirect user to VK ID OAuth2 consent screen")
    public void redirectToVk(@RequestParam(name = "returnUrl", required = false) String returnUrl,
                            @RequestParam(name = "from", required = false) String from,
                            @RequestParam(name = "template", required = false) String template,
                            @RequestParam(name = "source", required = false) String source,
                            HttpServletResponse response) throws IOException {
        // The return URL and markers are recorded on the response before sendRedirect, since
        // headers can no longer be added once the redirect commits it.
        returnUrlService.remember(response, returnUrl);
        signupAttributionCookieService.remember(response, from, template, source);
        // 32 random bytes encode to a 43-character URL-safe string with no padding, so it needs no
        // further escaping as a query value or cookie.
        byte[] stateBytes = new byte[32];
        STATE_RANDOM.nextBytes(stateBytes);
        String state = Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes);
        // The state cookie reuses the access-token TTL as its lifetime, and its secure flag
        // follows the SSL setting. SameSite Lax still sends it on VK's top-level GET redirect back
        // to the callback.
        CookieUtil.setCookie(response, VK_STATE_COOKIE, state, externalConfig.getLayersDomain(), "/",
                tokenProvider.getAccessTokenTtlSeconds(), true, externalConfig.isSslEnabled(), "Lax");
        // Builds the authorize URL requesting only the email scope; VK echoes the state back on
        // the callback.
        String vkAuthUri = UriComponentsBuilder
                .fromUriString(externalConfig.getVkOauthUri() + "/authorize")
                .queryParam("client_id", externalConfig.getVkClientId())
                .queryParam("redirect_uri", externalConfig.getVkRedirectUri())
                .queryParam("response_type", "code")
                .queryParam("scope", "email")
                .queryParam("v", "5.131")
                .queryParam("state", state)
                .encode()
                .toUriString();

        loggingService.logInfo("Redirecting user to VK OAuth: " + vkAuthUri);
        response.sendRedirect(vkAuthUri);
    }

    @GetMapping("/callback")
    @Operation(summary = "Handle callback from VK ID OAuth2")
    public void handleVkCallback(@RequestParam(name = "code", required = false) String code,
                                @RequestParam(name = "error", required = false) String error,
                                @RequestParam(name = "state", required = false) String state,
                                HttpServletRequest request,
                                HttpServletResponse response) throws IOException {
        // Provider errors and a missing code are handled before the state check, so they redirect
        // to the failure URL without touching the state cookie.
        if (error != null) {
            loggingService.logInfo("VK OAuth2 error: " + error);
            response.sendRedirect(redirectUrlFailure());
            return;
        }
        if (code == null) {
            loggingService.logInfo("No 'code' parameter from VK OAuth2 callback.");
            response.sendRedirect(redirectUrlFailure());
            return;
        }
        // The expected state is read first and the cookie is then overwritten empty with max-age
        // 0, so each state value is used at most once whether or not it matches.
        String expectedState = getCookieValue(request, VK_STATE_COOKIE);
        CookieUtil.setCookie(response, VK_STATE_COOKIE, "", externalConfig.getLayersDomain(), "/",
                0, true, externalConfig.isSslEnabled(), "Lax");
        // MessageDigest.isEqual compares without stopping at the first differing byte; a missing
        // state on either side fails outright.
        if (state == null || expectedState == null
                || !MessageDigest.isEqual(state.getBytes(StandardCharsets.UTF_8),
                        expectedState.getBytes(StandardCharsets.UTF_8))) {
            loggingService.logInfo("VK OAuth2 callback state does not match.");
            response.sendRedirect(redirectUrlFailure());
            return;
        }
        try {
            // VK's token response carries email and user_id next to the access token, so no
            // separate call is needed for the email.
            Map<String, Object> tokenResponse = exchangeCodeForToken(code);
            String accessToken = (String) tokenResponse.get("access_token");
            String email = (String) tokenResponse.get("email");
            Object userIdObj = tokenResponse.get("user_id");
            // user_id may arrive as a number, hence toString; it becomes an empty string when
            // absent.
            String vkUserId = userIdObj != null ? userIdObj.toString() : "";

            // Fetch user profile (first_name, last_name, photo_200)
            Map<String, Object> profile = fetchVkUserInfo(accessToken, vkUserId);

            // Name and picture default to empty strings when the profile lookup found no user.
            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("email", email);
            userInfo.put("name", profile.getOrDefault("name", ""));
            userInfo.put("picture", profile.getOrDefault("picture", ""));

            // The email is checked only after the profile fetch. Without an email no sign-in is
            // attempted, and the attribution markers are left unconsumed.
            if (email == null || email.isBlank()) {
                loggingService.logInfo("VK OAuth: no email returned. User may not have shared email.");
                response.sendRedirect(redirectUrlFailure());
                return;
            }

            // Markers remembered during the redirect step are attached to the user info under
            // signup-prefixed keys.
            SignupAttributionCookieService.Markers markers = signupAttributionCookieService.consume(request, response);
            userInfo.put("signupFrom", markers.from());
            userInfo.put("signupTemplate", markers.template());
            userInfo.put("signupSource", markers.source());

            // The device id comes from the deviceId cookie, if present, passed through the
            // resolver.
            String deviceId = deviceIdResolver.resolveToString(getCookieValue(request, "deviceId"));

            SignService.OAuthSignIn signIn = signService.signInOAuthUser(userInfo, deviceId, request);
            User user = signIn.user();
            if (!user.isTwoFactorEnabled()) {
                setAccessToken(response, user, deviceId);
                loggingService.logInfo("VK OAuth login: user=" + user.getEmail());
                // signIn.created() tells the success URL whether this login created a new account.
                response.sendRedirect(returnUrlService.successUrl(request, response, "vk", signIn.created()));
            } else {
                String twoFactorUrl = returnUrlService.twoFactorUrl(request, response, user.getId().toString());
                loggingService.logInfo("VK OAuth login: 2FA required for user=" + user.getEmail());
                response.sendRedirect(twoFactorUrl);
            }
        } catch (Exception e) {
            // Any exception from the HTTP calls, casts or sign-in is logged and turned into the
            // failure redirect, so the browser never sees a server error page.
            loggingService.logException(e);
            response.sendRedirect(redirectUrlFailure());
        }
    }

    /**
     * Sends the client credentials and code as query parameters of a GET. A non-200 status or
     * empty body throws IllegalStateException, and RestTemplate's default handler also throws on
     * 4xx/5xx; the callback's catch handles both.
     */
    private Map<String, Object> exchangeCodeForToken(String code) {
        RestTemplate restTemplate = new RestTemplate();
        String url = UriComponentsBuilder
                .fromUriString(externalConfig.getVkOauthUri() + "/access_token")
                .queryParam("client_id", externalConfig.getVkClientId())
                .queryParam("client_secret", externalConfig.getVkClientSecret())
                .queryParam("redirect_uri", externalConfig.getVkRedirectUri())
                .queryParam("code", code)
                .queryParam("v", "5.131")
                .encode()
                .toUriString();

        ResponseEntity<Map> response = restTemplate.getForEntity(url, Map.class);
        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            // Read by the caller: access_token, email, user_id
            return response.getBody();
        }
        throw new IllegalStateException("Failed to exchange VK code for access token");
    }

    /**
     * Reads the first element of the "response" list and joins first and last names with a space,
     * then trims. For example "Ann" and "" give "Ann". An empty or missing list returns an empty
     * map, so the caller's defaults apply.
     */
    private Map<String, Object> fetchVkUserInfo(String accessToken, String userId) {
        RestTemplate restTemplate = new RestTemplate();
        String url = UriComponentsBuilder
                .fromUriString(externalConfig.getVkApiUri() + "/method/users.get")
                .queryParam("user_ids", userId)
                .queryParam("fields", "photo_200,first_name,last_name")
                .queryParam("access_token", accessToken)
                .queryParam("v", "5.131")
                .encode()
                .toUriString();

        ResponseEntity<Map> resp = restTemplate.getForEntity(url, Map.class);
        Map<String, Object> result = new HashMap<>();
        if (resp.getStatusCode() == HttpStatus.OK && resp.getBody() != null) {
            Object responseList = resp.getBody().get("response");
            if (responseList instanceof List<?> list && !list.isEmpty()) {
                // A non-map element makes this cast throw ClassCastException, which reaches the
                // callback's catch.
                Map<String, Object> user = (Map<String, Object>) list.get(0);
                String firstName = (String) user.getOrDefault("first_name", "");
                String lastName = (String) user.getOrDefault("last_name", "");
                result.put("name", (firstName + " " + lastName).trim());
                result.put("picture", user.getOrDefault("photo_200", ""));
            }
        }
        return result;
    }

    private void setAccessToken(HttpServletResponse response, User user, String deviceId) {
        // Deleted or access-disabled users get no cookies, but the caller still redirects them to
        // the success URL.
        if (user.isDeletedOrAccessDisabled()) {
            return;
        }

        String jwt = tokenProvider.generateTokenFromUserId(user.getId());
        // The device id is resolved again here before being written, so the cookie holds the
        // resolver's output.
        String resolvedDeviceId = deviceIdResolver.resolveToString(deviceId);
        String domain = externalConfig.getLayersDomain();
        boolean secure = externalConfig.isSslEnabled();
        long ttlSeconds = tokenProvider.getAccessTokenTtlSeconds();

        // Both cookies share the access-token TTL, domain and flags, so they expire together.
        CookieUtil.setCookie(response, "accessToken", jwt, domain, "/", ttlSeconds, true, secure, "Lax");
        CookieUtil.setCookie(response, "deviceId", resolvedDeviceId, domain, "/", ttlSeconds, true, secure, "Lax");
    }

    /**
     * Returns the value of the first cookie with this name, or null when the request has no
     * cookies or none matches.
     */
    private String getCookieValue(HttpServletRequest request, String name) {
        if (request.getCookies() == null) {
            return null;
        }
        for (Cookie c : request.getCookies()) {
            if (name.equals(c.getName())) {
                return c.getValue();
            }
        }
        return null;
    }

    private String redirectUrlFailure() {
        // Every failure path lands here, marking the app URL with error=vk.
        return externalConfig.getAppRedirectUrl() + "?error=vk";
    }
}
