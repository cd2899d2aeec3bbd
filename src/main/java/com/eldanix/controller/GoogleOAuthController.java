package com.eldanix.controller;

import com.eldanix.accountmail.ContactInviteSecondStep;
import com.eldanix.accountmail.ContactInviteService;
import com.eldanix.accountmail.ContactInviteToken;
import com.eldanix.config.ExternalConfig;
import com.eldanix.desktop.auth.DesktopAuthPolicyService;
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
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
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
@RequestMapping("/auth/google")
@Tag(name = "Auth", description = "Google OAuth2 endpoints")
public class GoogleOAuthController {

    private final ExternalConfig externalConfig;
    private final SignService signService;
    private final JwtTokenProvider tokenProvider;
    private final LoggingService loggingService;
    private final DesktopAuthPolicyService desktopAuthPolicyService;
    private final DeviceIdResolver deviceIdResolver;
    /** Remembers the requested return URL and builds the success and 2FA redirect targets. */
    private final OAuthReturnUrlService returnUrlService;
    /** Stores the signup attribution markers in a cookie at initiation and consumes them on the callback. */
    private final SignupAttributionCookieService signupAttributionCookieService;

    /**
     * Name of the short-lived cookie the redirect endpoint sets to carry a contact-invite
     * token ({@link ContactInviteToken}) across the Google OAuth round-trip; it is cleared on the callback.
     */
    static final String CONTACT_INVITE_COOKIE = "contactInvite";
    /** Scopes the contact-invite cookie to the {@code /auth} path so it rides with both the redirect and callback. */
    private static final String CONTACT_INVITE_COOKIE_PATH = "/auth";

    /** Name of the short-lived cookie holding the OAuth {@code state} value issued by the redirect endpoint. */
    private static final String OAUTH_STATE_COOKIE = "googleOAuthState";
    /** Scopes the OAuth state cookie to the {@code /auth} path so it rides with both the redirect and callback. */
    private static final String OAUTH_STATE_COOKIE_PATH = "/auth";

    /** Redeems a contact-invite token after sign-in. Optional; may be absent from the context. */
    @Autowired(required = false)
    private ContactInviteService contactInvites;

    public GoogleOAuthController(ExternalConfig externalConfig,
                                 SignService signService,
                                 JwtTokenProvider tokenProvider,
                                 LoggingService loggingService,
                                 DesktopAuthPolicyService desktopAuthPolicyService,
                                 DeviceIdResolver deviceIdResolver,
                                 OAuthReturnUrlService returnUrlService,
                                 SignupAttributionCookieService signupAttributionCookieService) {
        this.externalConfig = externalConfig;
        this.signService = signService;
        this.tokenProvider = tokenProvider;
        this.loggingService = loggingService;
        this.desktopAuthPolicyService = desktopAuthPolicyService;
        this.deviceIdResolver = deviceIdResolver;
        this.returnUrlService = returnUrlService;
        this.signupAttributionCookieService = signupAttributionCookieService;
    }

    /**
     * 1) Endpoint where the front-end redirects the user to Google for authentication.
     *    Returns 302 to Google's OAuth page with the needed query params.
     *    The optional return URL, attribution markers and contact-invite token
     *    are stored in cookies so the callback can read them.
     */
    @GetMapping("/redirect")
    @Operation(summary = "Redirect user to Google OAuth2 consent screen")
    public ResponseEntity<Void> redirectToGoogle(
            @RequestParam(name = "returnUrl", required = false) String returnUrl,
            @RequestParam(name = "from", required = false) String from,
            @RequestParam(name = "template", required = false) String template,
            @RequestParam(name = "source", required = false) String source,
            @RequestParam(name = "via", required = false) String via,
            @RequestParam(name = "invited_by", required = false) String invitedBy,
            @RequestParam(name = "ref", required = false) String ref,
            @RequestParam(name = "contact_invite", required = false) String contactInvite,
            HttpServletResponse response) {
        // Rejects the request when the desktop policy disallows local auth.
        desktopAuthPolicyService.assertLocalAuthAllowed();
        // Store the contact-invite token in a cookie so it survives the Google round-trip.
        rememberContactInvite(response, contactInvite);
        // All cookies are written before the 302 is built, so they travel on the same response as
        // the redirect.
        returnUrlService.remember(response, returnUrl);
        signupAttributionCookieService.remember(response, from, template, source, via, invitedBy, ref);
        // Bind the OAuth round-trip to this browser with a random state value.
        String state = generateUniqueId();
        // A max-age of 600 seconds gives the user ten minutes on the consent screen; a later
        // callback fails the state check. SameSite=Lax still sends the cookie on the top-level GET
        // navigation back from Google.
        CookieUtil.setCookie(response, OAUTH_STATE_COOKIE, state, null, OAUTH_STATE_COOKIE_PATH,
                600L, true, true, "Lax");
        // Build the Google OAuth URL from the configured client settings
        String googleAuthUri = UriComponentsBuilder
                .fromUriString(externalConfig.getGoogleAuthorizationUri())
                .queryParam("client_id", externalConfig.getGoogleClientId())
                .queryParam("redirect_uri", externalConfig.getGoogleRedirectUri())
                .queryParam("response_type", "code")
                .queryParam("scope", externalConfig.getGoogleScope())
                .queryParam("access_type", "offline")
                .queryParam("prompt", "consent")
                .queryParam("state", state)
                .encode()
                .toUriString();

        loggingService.logInfo("Redirecting user to Google OAuth: " + googleAuthUri);

        return ResponseEntity.status(HttpStatus.FOUND) // 302 redirect
                .location(URI.create(googleAuthUri))
                .build();
    }

    /**
     * Overload without a contact-invite token; forwards with a null token.
     */
    public ResponseEntity<Void> redirectToGoogle(String returnUrl, String from, String template, String source,
                                                 String via, String invitedBy, String ref, HttpServletResponse response) {
        return redirectToGoogle(returnUrl, from, template, source, via, invitedBy, ref, null, response);
    }

    /** Sets the contact-invite service when it isn't autowired. */
    void setContactInvites(ContactInviteService contactInvites) {
        this.contactInvites = contactInvites;
    }

    /**
     * Store a contact-invite {@code token} in a short-lived cookie that survives the Google round-trip.
     * No-op when the token doesn't pass {@link ContactInviteToken#clean}.
     */
    void rememberContactInvite(HttpServletResponse response, String token) {
        // The cleaned value is stored, not the raw parameter. Input that clean rejects sets no
        // cookie.
        ContactInviteToken.clean(token).ifPresent(v -> CookieUtil.setCookie(
                response, CONTACT_INVITE_COOKIE, v, null, CONTACT_INVITE_COOKIE_PATH,
                600L, true, true, "Lax"));
    }

    /**
     * Handle the contact-invite cookie once the Google sign-in has resolved a user: the cookie is always cleared,
     * a 2FA user gets the token carried on to the second step, otherwise it is redeemed right away.
     */
    void acceptContactInvite(HttpServletRequest request, HttpServletResponse response, User user) {
        String raw = null;
        if (request.getCookies() != null) {
            for (Cookie c : request.getCookies()) {
                if (CONTACT_INVITE_COOKIE.equals(c.getName())) {
                    raw = c.getValue();
                    break;
                }
            }
        }
        // With no cookie the method returns without sending a clearing cookie.
        if (raw == null) {
            return;
        }
        // One-shot: clear regardless of the outcome below.
        CookieUtil.setCookie(response, CONTACT_INVITE_COOKIE, "", null, CONTACT_INVITE_COOKIE_PATH, 0L, true, true, "Lax");
        // With no user the cookie has still been cleared, so the invite is lost.
        if (user == null) {
            return;
        }
        if (user.isTwoFactorEnabled()) {
            // Carry it through the 2FA challenge instead of redeeming now — see {@link ContactInviteSecondStep}.
            ContactInviteSecondStep.carry(response, user.getId(), raw);
            return;
        }
        // Without the optional service the token is dropped. The cookie was already cleared above,
        // so the invite is not retried.
        if (contactInvites == null) {
            return;
        }
        // The value is cleaned again because it comes back from the browser and need not match
        // what was stored.
        ContactInviteToken.clean(raw).ifPresent(token -> contactInvites.accept(token, user));
    }


    /**
     * 2) Callback endpoint after the user authenticates on Google.
     *    Google will redirect here with a ?code= parameter.
     *    Exchanges 'code' for access token, fetches user info, and then logs in or redirects to the 2FA step.
     */
    @GetMapping("/callback")
    @Operation(summary = "Handle callback from Google OAuth2")
    public void handleGoogleCallback(
            @RequestParam(name = "code", required = false) String code,
            @RequestParam(name = "error", required = false) String error,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // The policy is checked again here, not only at /redirect, so the callback is refused
        // under the same policy.
        desktopAuthPolicyService.assertLocalAuthAllowed();
        if (error != null) {
            loggingService.logInfo("Google OAuth2 error: " + error);
            response.sendRedirect(getRedirectUrlAfterLoginFailure());
            return;
        }

        if (code == null) {
            loggingService.logInfo("No 'code' parameter from Google OAuth2 callback.");
            response.sendRedirect(getRedirectUrlAfterLoginFailure());
            return;
        }

        // The state is checked only once a code is present. On the error and missing-code paths
        // the state cookie is left to lapse after its 600-second max-age.
        if (!consumeOAuthState(request, response)) {
            loggingService.logInfo("Google OAuth2 callback state does not match the issued state.");
            response.sendRedirect(getRedirectUrlAfterLoginFailure());
            return;
        }

        // Any failure in the exchange, the profile fetch or the sign-in ends in the failure
        // redirect. By this point the state cookie has already been cleared.
        try {
            // Exchange 'code' for an access token
            String accessToken = exchangeCodeForAccessToken(code);
            // Get user info from Google
            Map<String, Object> userInfo = fetchGoogleUserInfo(accessToken);

            // Recover the signup attribution markers stored at initiation and add them to the user info.
            SignupAttributionCookieService.Markers markers =
                    signupAttributionCookieService.consume(request, response);
            // The signup* keys are added to Google's profile map, so signInOAuthUser sees them
            // next to Google's own fields. The markers are consumed only after the token exchange
            // and profile fetch have succeeded; if either throws, this step is never reached.
            userInfo.put("signupFrom", markers.from());
            userInfo.put("signupVia", markers.via());
            userInfo.put("signupTemplate", markers.template());
            userInfo.put("signupSource", markers.source());
            userInfo.put("signupInvitedBy", markers.invitedBy());
            userInfo.put("signupRef", markers.ref());
            String deviceId = deviceIdResolver.resolveToString(getCookieValue(request, "deviceId"));
            // Sign in or sign up
            SignService.OAuthSignIn signIn = signService.signInOAuthUser(userInfo, deviceId, request);
            User user = signIn.user();

            // Handle a contact-invite token carried in a cookie across the Google round-trip.
            acceptContactInvite(request, response, user);

            // Only users without 2FA get the accessToken cookie here. 2FA users leave with no
            // session cookie and go to the second step.
            if (!user.isTwoFactorEnabled()) {
                // No 2FA → set tokens, redirect success URL
                setAccessToken(response, user, deviceId);
                loggingService.logInfo("Google OAuth login: no 2FA, user=" + user.getEmail());
                // signIn.created() tells the success URL whether this sign-in created the account.
                response.sendRedirect(returnUrlService.successUrl(request, response, "google", signIn.created()));
            } else {
                // 2FA → redirect to the 2FA flow
                String twoFactorUrl = returnUrlService.twoFactorUrl(request, response, user.getId().toString());
                loggingService.logInfo("Google OAuth login: 2FA required for user=" + user.getEmail());
                response.sendRedirect(twoFactorUrl);
            }
        } catch (Exception ex) {
            loggingService.logException(ex);
            // On error, redirect with an error status
            response.sendRedirect(getRedirectUrlAfterLoginFailure());
        }
    }

    /**
     * Exchanges Google's authorization code for an access token.
     */
    private String exchangeCodeForAccessToken(String code) {
        RestTemplate restTemplate = new RestTemplate();

        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("code", code);
        formData.add("client_id", externalConfig.getGoogleClientId());
        formData.add("client_secret", externalConfig.getGoogleClientSecret());
        formData.add("redirect_uri", externalConfig.getGoogleRedirectUri());
        formData.add("grant_type", "authorization_code");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        HttpEntity<MultiValueMap<String, String>> requestEntity =
                new HttpEntity<>(formData, headers);

        String tokenUrl = externalConfig.getGoogleTokenUri();
        ResponseEntity<Map> response = restTemplate.exchange(
                tokenUrl,
                HttpMethod.POST,
                requestEntity,
                Map.class
        );

        // RestTemplate's default error handler throws on 4xx and 5xx before this line. The check
        // therefore catches other statuses and an empty body. A body without access_token yields
        // null.
        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            return (String) response.getBody().get("access_token");
        }
        throw new IllegalStateException("Failed to exchange code for access token");
    }

    /**
     * Uses the access token to fetch the user's profile from Google.
     */
    private Map<String, Object> fetchGoogleUserInfo(String accessToken) {
        RestTemplate restTemplate = new RestTemplate();
        String userInfoUrl = externalConfig.getGoogleUserInfoUri();

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);

        HttpEntity<String> entity = new HttpEntity<>(headers);

        ResponseEntity<Map> response = restTemplate.exchange(
                userInfoUrl,
                HttpMethod.GET,
                entity,
                Map.class
        );

        // As with the token call, 4xx and 5xx throw inside exchange; this handles other statuses
        // and an empty body.
        if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
            return response.getBody();
        }
        throw new IllegalStateException("Failed to fetch user info from Google");
    }

    /**
     * Creates or updates cookies for access_token and device_id.
     */
    private void setAccessToken(HttpServletResponse response, User user, String deviceId) {
        if (user.isDeletedOrAccessDisabled()) {
            loggingService.logInfo("Skipping setAccessToken because user is deleted: " + user.getEmail());
            return;
        }
        String jwt = tokenProvider.generateTokenFromUserId(user.getId());
        String resolvedDeviceId = deviceIdResolver.resolveToString(deviceId);
        String domain = externalConfig.getLayersDomain();
        boolean secure = true;
        // 86400 = 24 × 60 × 60 seconds. The deviceId cookie shares this lifetime.
        long ttlSeconds = 86400; // 1 day

        // Set 'accessToken' cookie
        CookieUtil.setCookie(
                response,
                "accessToken",
                jwt,
                domain,
                "/",
                ttlSeconds,
                true,   // httpOnly
                secure,
                "Lax"
        );

        // Set 'deviceId' cookie
        CookieUtil.setCookie(
                response,
                "deviceId",
                resolvedDeviceId,
                domain,
                "/",
                ttlSeconds,
                true,
                secure,
                "Lax"
        );
    }

    /**
     * Helper to read cookie by name from the request.
     */
    private String getCookieValue(HttpServletRequest request, String name) {
        if (request.getCookies() == null) return null;
        for (Cookie c : request.getCookies()) {
            if (name.equals(c.getName())) {
                return c.getValue();
            }
        }
        return null;
    }

    /**
     * Compares the callback's {@code state} parameter with the value stored at initiation and clears the cookie.
     */
    private boolean consumeOAuthState(HttpServletRequest request, HttpServletResponse response) {
        // The cookie is cleared as soon as it is read, before the comparison, so each issued state
        // can serve only one callback, even when that callback fails the check.
        String expected = getCookieValue(request, OAUTH_STATE_COOKIE);
        if (expected != null) {
            // The clearing cookie is sent only when a state cookie actually arrived.
            CookieUtil.setCookie(response, OAUTH_STATE_COOKIE, "", null, OAUTH_STATE_COOKIE_PATH, 0L, true, true, "Lax");
        }
        String actual = request.getParameter("state");
        // An empty stored value is refused because the clearing call writes an empty value;
        // otherwise a leftover empty cookie could match an empty state parameter.
        if (expected == null || expected.isEmpty() || actual == null) {
            return false;
        }
        // MessageDigest.isEqual does not stop at the first differing byte, so the time taken does
        // not show how much of the state matched.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * URL to redirect user on login failure/error.
     */
    private String getRedirectUrlAfterLoginFailure() {
        // "?error=google" is appended to the configured URL as it stands.
        return externalConfig.getAppRedirectUrl() + "?error=google";
    }

    /**
     * Generates a secure random password of {@link #PASSWORD_LENGTH} characters.
     */
    public static String generateSecurePassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        // Each of the 12 characters is drawn uniformly from 76 symbols (26 + 26 + 10 + 14), about
        // 12 × 6.25 = 75 bits.
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            password.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return password.toString();
    }

    /**
     * Generates a unique ID (just 32 hex characters, lowercased).
     */
    private String generateUniqueId() {
        // 16 random bytes give 128 bits, formatted as 32 lowercase hex characters (for example,
        // bytes 0x0a 0xff become "0aff").
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        return HexFormat.of().formatHex(randomBytes);
    }

    /**
     * These are compile-time constants, so their place after the methods that use them does not
     * matter.
     */
    private static final String CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                    "abcdefghijklmnopqrstuvwxyz" +
                    "0123456789" +
                    "!@#$%^&*()-_=+";
    private static final int PASSWORD_LENGTH = 12;

    @GetMapping("/info")
    public ResponseEntity<Object> showGoogleConfig() {
        // Only the client id, redirect URI, scope and authorization URI are returned; the client
        // secret is left out.
        Map<String, String> map = new HashMap<>();
        map.put("clientId", externalConfig.getGoogleClientId());
        map.put("redirectUri", externalConfig.getGoogleRedirectUri());
        map.put("scope", externalConfig.getGoogleScope());
        map.put("authUri", externalConfig.getGoogleAuthorizationUri());
        return ResponseEntity.ok(map);
    }

}
