/*
 * Signs users in through the ESIA (Gosuslugi) OAuth2 authorization-code flow. redirectToEsia
 * records the return URL and issues a random state in a short-lived cookie. It then sends the
 * browser to ESIA with a client_secret, which is a detached PKCS#7 signature made with the
 * configured PKCS#12 key. handleEsiaCallback must follow that redirect: it checks the returned
 * state against the cookie, exchanges the code for tokens, reads the subject from the id_token and
 * fetches the profile and contacts. It then signs the user in through SignService and either sets
 * access cookies or hands off to two-factor.
 */
package com.eldanix.controller;

import com.eldanix.config.ExternalConfig;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.User;
import com.eldanix.security.CookieUtil;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.security.OAuthReturnUrlService;
import com.eldanix.service.SignService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/auth/esia")
@Tag(name = "Auth", description = "ESIA (Gosuslugi) OAuth2 endpoints")
public class EsiaOAuthController {

    /**
     * Relative paths appended to the configured ESIA base URI for authorization, the token
     * exchange and the person lookup. The person path gets the oid appended to it.
     */
    private static final String ESIA_AUTH_PATH = "/aas/oauth2/ac";
    private static final String ESIA_TOKEN_PATH = "/aas/oauth2/te";
    private static final String ESIA_PERSON_PATH = "/rs/prns/";

    /**
     * The pattern renders year.month.day hours:minutes:seconds followed by a numeric offset such
     * as +0300. The same string goes into the signed message and into the request, so both must
     * use this one format.
     */
    private static final DateTimeFormatter ESIA_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss Z");
    private static final String ESIA_STATE_COOKIE = "esiaState";
    /**
     * 600 seconds, so the state cookie lives ten minutes. A login left open longer than that fails
     * the state check on callback.
     */
    private static final long ESIA_STATE_TTL_SECONDS = 600;
    static {
        // Registers Bouncy Castle once per class load if it is absent. The keystore and CMS
        // builders below ask for provider "BC" by name and would fail with a missing-provider
        // error without it.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
    }

    private final ExternalConfig externalConfig;
    private final SignService signService;
    private final JwtTokenProvider tokenProvider;
    private final LoggingService loggingService;
    private final DeviceIdResolver deviceIdResolver;
    /**
     * Keeps the requested return URL across the round trip: remember is called on redirect, and
     * successUrl and twoFactorUrl build the final targets on callback.
     */
    private final OAuthReturnUrlService returnUrlService;

    public EsiaOAuthController(ExternalConfig externalConfig, SignService signService,
                                JwtTokenProvider tokenProvider, LoggingService loggingService,
                                DeviceIdResolver deviceIdResolver, OAuthReturnUrlService returnUrlService) {
        this.externalConfig = externalConfig;
        this.signService = signService;
        this.tokenProvider = tokenProvider;
        this.loggingService = loggingService;
        this.deviceIdResolver = deviceIdResolver;
        this.returnUrlService = returnUrlService;
    }

    /**
     * Step 1: Redirect user to ESIA (Госуслуги) login page.
     * Accepts optional {@code returnUrl} query param to preserve the
     * path the user was on (e.g. invite link) through the OAuth round-trip.
     */
    @GetMapping("/redirect")
    @Operation(summary = "Redirect user to ESIA (Gosuslugi) login page")
    public void redirectToEsia(
            @RequestParam(name = "returnUrl", required = false) String returnUrl,
            HttpServletResponse response) throws Exception {
        returnUrlService.remember(response, returnUrl);
        // A fresh random UUID for each login attempt. It goes both into the cookie and into the
        // URL's state parameter, and the callback requires the two to match.
        String state = UUID.randomUUID().toString();
        // The cookie is scoped to the configured domain and root path and expires after
        // ESIA_STATE_TTL_SECONDS.
        CookieUtil.setCookie(response, ESIA_STATE_COOKIE, state, externalConfig.getLayersDomain(), "/",
                ESIA_STATE_TTL_SECONDS, true, externalConfig.isSslEnabled(), "Lax");
        // One timestamp value is used for both the signed message and the timestamp parameter, so
        // the parameter is exactly the text that was signed.
        String timestamp = ZonedDateTime.now().format(ESIA_DATE_FORMAT);
        String scope = externalConfig.getEsiaScope();
        String clientId = externalConfig.getEsiaClientId();

        // Build client_secret (PKCS#7 detached signature of scope+timestamp+clientId+state)
        String clientMsg = scope + timestamp + clientId + state;
        // The keystore is read from disk on every call. A missing path or an unreadable file
        // throws here, and the redirect is never sent.
        byte[] signature = signPkcs7Detached(clientMsg.getBytes(StandardCharsets.UTF_8));
        // Standard Base64 can contain +, / and =, which is why the value is URL-encoded below.
        String clientSecret = Base64.getEncoder().encodeToString(signature);

        // state is a UUID and needs no encoding. The timestamp is encoded because it holds spaces,
        // colons and a + offset.
        String url = externalConfig.getEsiaBaseUri() + ESIA_AUTH_PATH
                + "?timestamp=" + URLEncoder.encode(timestamp, StandardCharsets.UTF_8)
                + "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8)
                + "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)
                + "&response_type=code"
                + "&redirect_uri=" + URLEncoder.encode(externalConfig.getEsiaRedirectUri(), StandardCharsets.UTF_8)
                + "&state=" + state
                + "&client_id=" + clientId
                + "&access_type=offline";

        loggingService.logInfo("Redirecting user to ESIA: state=" + state);
        response.sendRedirect(url);
    }

    /**
     * Step 2: Handle callback from ESIA.
     */
    @GetMapping("/callback")
    @Operation(summary = "Handle callback from ESIA")
    public void handleEsiaCallback(
            @RequestParam(name = "code", required = false) String code,
            @RequestParam(name = "error", required = false) String error,
            @RequestParam(name = "state", required = false) String callbackState,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // Checks run in order: provider error, then missing code, then state. Each one ends in the
        // failure redirect before any token request is made.
        if (error != null) {
            loggingService.logInfo("ESIA OAuth error: " + error);
            response.sendRedirect(redirectUrlFailure());
            return;
        }
        if (code == null) {
            loggingService.logInfo("No 'code' parameter from ESIA callback.");
            response.sendRedirect(redirectUrlFailure());
            return;
        }
        // The issued state must be read before the cookie is cleared on the next line.
        String expectedState = getCookieValue(request, ESIA_STATE_COOKIE);
        // The cookie is overwritten with an empty value and 0 in place of the TTL before the
        // comparison. Each issued state is therefore checked only once, whether it matches or not.
        CookieUtil.setCookie(response, ESIA_STATE_COOKIE, "", externalConfig.getLayersDomain(), "/",
                0, true, externalConfig.isSslEnabled(), "Lax");
        // stateMatches rejects a missing or empty cookie, so a callback that was not preceded by a
        // redirect from this browser fails here.
        if (!stateMatches(expectedState, callbackState)) {
            loggingService.logInfo("ESIA callback state does not match the issued state.");
            response.sendRedirect(redirectUrlFailure());
            return;
        }

        try {
            // Step 2a: exchange code for tokens
            Map<String, Object> tokenResponse = exchangeCodeForToken(code);
            // Both values are taken without checks. A missing id_token makes extractOidFromIdToken
            // throw, and the catch below turns that into the failure redirect.
            String accessToken = (String) tokenResponse.get("access_token");
            String idToken = (String) tokenResponse.get("id_token");

            // Step 2b: decode id_token to get user oid (sub)
            String oid = extractOidFromIdToken(idToken);

            // Step 2c: fetch user data from ESIA person API
            Map<String, Object> personData = fetchPersonData(accessToken, oid);

            Map<String, Object> userInfo = new HashMap<>();
            // Fallback chain: the email contact, else snils, else oid@esia. fetchPersonData stores
            // snils, possibly empty, whenever the profile call returned 200 with a body. The oid
            // form is therefore used only when that call gave another status or no body. An empty
            // snils with no email yields a blank value, which the check below rejects.
            userInfo.put("email", personData.getOrDefault("email", personData.getOrDefault("snils", oid + "@esia")));
            String firstName = (String) personData.getOrDefault("firstName", "");
            String lastName = (String) personData.getOrDefault("lastName", "");
            // trim drops the separating space when a part is missing; for example, an empty
            // lastName leaves just the first name.
            userInfo.put("name", (firstName + " " + lastName).trim());
            // The picture is always sent as an empty string.
            userInfo.put("picture", "");

            String email = (String) userInfo.get("email");
            if (email == null || email.isBlank()) {
                loggingService.logInfo("ESIA: no email or identifier available");
                response.sendRedirect(redirectUrlFailure());
                return;
            }

            // Turns whatever deviceId cookie the browser sent, possibly null, into the id used for
            // sign-in and for the cookies.
            String deviceId = deviceIdResolver.resolveToString(getCookieValue(request, "deviceId"));
            SignService.OAuthSignIn signIn = signService.signInOAuthUser(userInfo, deviceId, request);
            User user = signIn.user();
            // With two-factor on, no access cookie is set here. The user id goes into the
            // two-factor URL so the second step can finish the login.
            if (!user.isTwoFactorEnabled()) {
                setAccessToken(response, user, deviceId);
                loggingService.logInfo("ESIA login: user=" + user.getEmail());
                response.sendRedirect(returnUrlService.successUrl(
                        request, response, "esia", signIn.created()));
            } else {
                response.sendRedirect(returnUrlService.twoFactorUrl(
                        request, response, user.getId().toString()));
            }
        } catch (Exception ex) {
            // Any failure in the exchange, the token parsing, the remote calls or the sign-in is
            // logged and ends in the same failure redirect, so this step never shows the browser
            // an error page.
            loggingService.logException(ex);
            response.sendRedirect(redirectUrlFailure());
        }
    }

    /**
     * Signs a new client_secret with its own fresh state and timestamp, separate from the values
     * used on redirect. The form carries those same state, timestamp, scope and clientId, so they
     * match what was signed.
     */
    private Map<String, Object> exchangeCodeForToken(String code) throws Exception {
        String state = UUID.randomUUID().toString();
        String timestamp = ZonedDateTime.now().format(ESIA_DATE_FORMAT);
        String scope = externalConfig.getEsiaScope();
        String clientId = externalConfig.getEsiaClientId();
        String clientMsg = scope + timestamp + clientId + state;
        byte[] signature = signPkcs7Detached(clientMsg.getBytes(StandardCharsets.UTF_8));
        String clientSecret = Base64.getEncoder().encodeToString(signature);

        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("client_id", clientId);
        form.add("code", code);
        form.add("grant_type", "authorization_code");
        form.add("client_secret", clientSecret);
        form.add("state", state);
        form.add("redirect_uri", externalConfig.getEsiaRedirectUri());
        form.add("scope", scope);
        form.add("timestamp", timestamp);
        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(form, headers);
        // With RestTemplate's default error handler, a 4xx or 5xx reply throws before this check.
        // The IllegalStateException below therefore covers other non-200 statuses or an empty
        // body.
        ResponseEntity<Map> resp = restTemplate.exchange(externalConfig.getEsiaBaseUri() + ESIA_TOKEN_PATH, HttpMethod.POST, entity, Map.class);
        if (resp.getStatusCode() == HttpStatus.OK && resp.getBody() != null) {
            return (Map<String, Object>) resp.getBody();
        }
        throw new IllegalStateException("ESIA token exchange failed: " + resp.getStatusCode());
    }

    /**
     * A failing profile request throws to the caller, while a non-200 or empty profile reply just
     * leaves its keys out. Failures of the contacts request are caught and only logged, so the
     * result may lack email.
     */
    private Map<String, Object> fetchPersonData(String accessToken, String oid) {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);

        // Fetch person profile
        ResponseEntity<Map> personResp = restTemplate.exchange(
                externalConfig.getEsiaBaseUri() + ESIA_PERSON_PATH + oid, HttpMethod.GET, entity, Map.class);
        Map<String, Object> result = new HashMap<>();
        if (personResp.getStatusCode() == HttpStatus.OK && personResp.getBody() != null) {
            Map<String, Object> body = (Map<String, Object>) personResp.getBody();
            // getOrDefault keeps all three keys present, as empty strings, even when ESIA omits a
            // field.
            result.put("firstName", body.getOrDefault("firstName", ""));
            result.put("lastName", body.getOrDefault("lastName", ""));
            result.put("snils", body.getOrDefault("snils", ""));
        }

        // Try to fetch contacts (email)
        try {
            ResponseEntity<Map> cttsResp = restTemplate.exchange(
                    externalConfig.getEsiaBaseUri() + ESIA_PERSON_PATH + oid + "/ctts?embed=(elements)", HttpMethod.GET, entity, Map.class);
            if (cttsResp.getStatusCode() == HttpStatus.OK && cttsResp.getBody() != null) {
                // The contacts reply is expected to carry an elements list of maps with type and
                // value entries. Any other shape is skipped silently.
                Object elements = ((Map<?, ?>) cttsResp.getBody()).get("elements");
                if (elements instanceof List<?> list) {
                    for (Object el : list) {
                        if (el instanceof Map<?, ?> contact) {
                            // Only the first contact of type EML is taken, and its value is stored
                            // as it is.
                            if ("EML".equals(contact.get("type"))) {
                                result.put("email", contact.get("value"));
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Contacts might not be available — non-critical
            loggingService.logInfo("ESIA: failed to fetch contacts for oid=" + oid);
        }
        return result;
    }

    private String extractOidFromIdToken(String idToken) {
        // Simple base64 decode of JWT payload (no signature verification for ESIA sub extraction)
        if (idToken == null) throw new IllegalStateException("ESIA id_token is null");
        // Splits on literal dots: parts[0] is the header and parts[1] the payload.
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) throw new IllegalStateException("Invalid ESIA id_token format");
        // The URL-safe decoder accepts the unpadded base64url used in JWT segments. Bad characters
        // throw IllegalArgumentException, which the callback catches.
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        // Extract "sub" field — simple string extraction without JSON parser
        int subIdx = payload.indexOf("\"sub\"");
        // This key is used only when no "sub" key is present.
        if (subIdx < 0) subIdx = payload.indexOf("\"urn:esia:sbj_id\"");
        if (subIdx < 0) throw new IllegalStateException("No 'sub' in ESIA id_token");
        // For a payload {"sub":"abc",...}, the colon follows sub and the opening quote comes one
        // character later, so abc is returned. For {"sub":1000123,"iss":...}, the next quote lies
        // more than five characters past the colon, so the digit scan below returns 1000123.
        int colonIdx = payload.indexOf(":", subIdx);
        int startQuote = payload.indexOf("\"", colonIdx + 1);
        int endQuote = payload.indexOf("\"", startQuote + 1);
        // A quote within five characters after the colon is read as a string value, which leaves
        // room for whitespace. Otherwise the value is treated as a number.
        if (startQuote >= 0 && startQuote <= colonIdx + 5) {
            return payload.substring(startQuote + 1, endQuote);
        }
        // Numeric sub
        int numStart = colonIdx + 1;
        while (numStart < payload.length() && !Character.isDigit(payload.charAt(numStart))) numStart++;
        int numEnd = numStart;
        while (numEnd < payload.length() && Character.isDigit(payload.charAt(numEnd))) numEnd++;
        return payload.substring(numStart, numEnd);
    }

    /**
     * Loads the PKCS#12 keystore at the configured path and takes the key and certificate under
     * its first alias. It then returns a CMS signature over data that embeds the certificate but
     * leaves out the content.
     */
    private byte[] signPkcs7Detached(byte[] data) throws Exception {
        String p12Path = externalConfig.getEsiaCertPath();
        String p12Password = externalConfig.getEsiaCertPassword();
        if (!StringUtils.hasText(p12Path)) {
            throw new IllegalStateException("ESIA certificate path not configured (esia.cert-path property)");
        }
        KeyStore keyStore;
        keyStore = KeyStore.getInstance("PKCS12", "BC");
        try (FileInputStream fis = new FileInputStream(p12Path)) {
            // A null password is passed as null rather than as an empty char array, both here and
            // for the key below.
            keyStore.load(fis, p12Password != null ? p12Password.toCharArray() : null);
        }
        // Only the first alias is used; an empty keystore throws NoSuchElementException here.
        String alias = keyStore.aliases().nextElement();
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, p12Password != null ? p12Password.toCharArray() : null);
        Certificate cert = keyStore.getCertificate(alias);
        String keyAlg = privateKey.getAlgorithm();
        String signAlgorithm;
        // The key's algorithm name picks the signature. Any name containing GOST, which also
        // covers ECGOST, selects the GOST 2012 256-bit algorithm, and every other key uses
        // SHA256withRSA.
        if (keyAlg.contains("GOST") || keyAlg.contains("ECGOST")) {
            signAlgorithm = "GOST3411WITHECGOST3410-2012-256";
        } else {
            signAlgorithm = "SHA256withRSA";
        }
        ContentSigner signer = new JcaContentSignerBuilder(signAlgorithm)
                .setProvider("BC").build(privateKey);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(
                new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()
                ).build(signer, (X509Certificate) cert));
        // The signer certificate travels inside the signature, so the receiver does not need it
        // separately.
        gen.addCertificates(new JcaCertStore(List.of(cert)));
        CMSTypedData content = new CMSProcessableByteArray(data);
        CMSSignedData signedData = gen.generate(content, false); // detached
        return signedData.getEncoded();
    }

    /**
     * Both cookies use the access token's TTL, so the JWT and the device id expire together.
     */
    private void setAccessToken(HttpServletResponse response, User user, String deviceId) {
        // No session cookies for deleted or access-disabled users.
        if (user.isDeletedOrAccessDisabled()) {
            return;
        }
        String jwt = tokenProvider.generateTokenFromUserId(user.getId());
        String resolvedDeviceId = deviceIdResolver.resolveToString(deviceId);
        String domain = externalConfig.getLayersDomain();
        boolean secure = externalConfig.isSslEnabled();
        long ttlSeconds = tokenProvider.getAccessTokenTtlSeconds();
        CookieUtil.setCookie(response, "accessToken", jwt, domain, "/", ttlSeconds, true, secure, "Lax");
        CookieUtil.setCookie(response, "deviceId", resolvedDeviceId, domain, "/", ttlSeconds, true, secure, "Lax");
    }

    /**
     * MessageDigest.isEqual compares the UTF-8 bytes in time that does not depend on where they
     * first differ. A null or empty expected value, or a null actual value, counts as a mismatch.
     */
    private boolean stateMatches(String expected, String actual) {
        if (expected == null || expected.isEmpty() || actual == null) return false;
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the value of the first cookie with the given name, or null when the request has no
     * cookies or none match.
     */
    private String getCookieValue(HttpServletRequest request, String name) {
        if (request.getCookies() == null) return null;
        for (Cookie c : request.getCookies()) {
            if (name.equals(c.getName())) return c.getValue();
        }
        return null;
    }

    /**
     * Every failure path sends the user to the app redirect URL with error=esia, giving no detail
     * of the cause.
     */
    private String redirectUrlFailure() {
        return externalConfig.getAppRedirectUrl() + "?error=esia";
    }
}
