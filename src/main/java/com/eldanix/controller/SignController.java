/*
 * Serves the HTTP authentication endpoints: email and mailbox-nickname registration, email
 * confirmation, password reset, login with an optional TOTP second step, access-token refresh,
 * desktop server switching and logout. Each successful sign-in path ends the same way. It
 * generates an access token for the user id, calls setAuthCookies to write the accessToken and
 * deviceId cookies, calls tryIssueRefreshToken to store a refresh token and set its cookies,
 * upserts the device record and builds the JSON body with authResponse. In the desktop profile,
 * login may authenticate against a remote server through AuthDataService or reuse a stored
 * session, and password-reset calls are forwarded to that server over HTTP. Optional beans,
 * injected by field or set through package-private setters, are null-checked before each use, so
 * the step that needs one is skipped when it is absent.
 */
package com.eldanix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.accountmail.ContactInviteSecondStep;
import com.eldanix.accountmail.ContactInviteService;
import com.eldanix.calendar.CalendarEventManagementService;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.config.ProfileChecker;
import com.eldanix.consent.ConsentInvalidException;
import com.eldanix.consent.ConsentRequiredException;
import com.eldanix.desktop.DesktopLicenseBootstrapService;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.auth.DesktopAuthPolicyService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.AuthDataRepository;
import com.eldanix.desktop.sync.DesktopSyncOrchestrator;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.device.DeviceService;
import com.eldanix.externalroom.ExternalRoomLoop;
import com.eldanix.livedocument.LiveDocumentObjectService;
import com.eldanix.log.LoggingService;
import com.eldanix.mailhosting.MailHostingException;
import com.eldanix.mailhosting.MailHostingService;
import com.eldanix.mailhosting.NickRegisterRequest;
import com.eldanix.model.User;
import com.eldanix.payload.request.LoginRequest;
import com.eldanix.payload.request.PasswordRequest;
import com.eldanix.payload.request.RegisterRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.JwtAuthenticationResp;
import com.eldanix.security.ConfirmReturnPath;
import com.eldanix.security.CookieUtil;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.security.RefreshTokenService;
import com.eldanix.security.TokenBlacklistService;
import com.eldanix.security.UserPrincipal;
import com.eldanix.sendlink.SendLinkLoop;
import com.eldanix.service.EmailNotificationService;
import com.eldanix.service.LoginAttemptRecorder;
import com.eldanix.service.LoginLockoutService;
import com.eldanix.service.MeetingGuestService;
import com.eldanix.service.PasswordResetTokens;
import com.eldanix.service.RegistrationPolicy;
import com.eldanix.service.SignService;
import com.eldanix.service.TotpService;
import com.eldanix.service.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * The controller keeps no per-request state in its fields. They hold injected services, optional
 * beans that the setters may replace, and passwordResetTokens, which resetTokens() fills on first
 * use when no bean was injected.
 */
@RestController
@Tag(name = "Auth", description = "Authentication endpoints")
public class SignController {
    /** Optional mail hosting: nickname registration with a mailbox and password reset routing for hosted addresses. */
    @Autowired(required = false) private MailHostingService mailHosting;
    /** Optional password reset token store; when absent, {@link #resetTokens()} creates a fallback instance. */
    @Autowired(required = false) private PasswordResetTokens passwordResetTokens;
    /**
     * Optional: on email confirmation, binds meeting guests invited by this address to the new account.
     * When null, confirmation works without binding.
     */
    @Autowired(required = false) private MeetingGuestService meetingGuestService;
    /**
     * Optional: on email confirmation, releases meeting invitations held for the new account.
     * When null, confirmation works without releasing.
     */
    @Autowired(required = false) private CalendarEventManagementService calendarEvents;

    /**
     * Lazily creates a fallback token store when no PasswordResetTokens bean was injected.
     */
    private PasswordResetTokens resetTokens() {
        // The fallback store is built from userService and kept in the field. Later calls from
        // forgotPassword, checkResetToken and doResetPassword therefore issue, find and consume
        // tokens through the same instance.
        if (passwordResetTokens == null) {
            passwordResetTokens = new PasswordResetTokens(userService);
        }
        return passwordResetTokens;
    }
    /**
     * These are required collaborators passed through the constructor. The four ObjectProvider
     * fields below are resolved with getIfAvailable at each use, so desktop-only beans may be
     * missing in other profiles; every use checks them for null or fails with a clear response.
     */
    private final AuthenticationManager authenticationManager;
    private final SignService signService;
    private final UserService userService;
    private final PasswordEncoder passwordEncoder;
    private final LoggingService loggingService;
    private final ProfileChecker profileChecker;
    private final ExternalConfig externalConfig;
    private final FrontendEnvConfigService frontendEnvConfigService;
    private final JwtTokenProvider tokenProvider;
    private final TokenBlacklistService tokenBlacklistService;
    private final RefreshTokenService refreshTokenService;
    private final TotpService totpService;
    private final EmailNotificationService emailNotificationService;
    private final DesktopAuthPolicyService desktopAuthPolicyService;
    private final ObjectProvider<AuthDataService> authDataServiceProvider;
    private final ObjectProvider<AuthDataRepository> authDataRepositoryProvider;
    private final ObjectProvider<DesktopLicenseBootstrapService> desktopLicenseBootstrapServiceProvider;
    private final ObjectProvider<DesktopSyncOrchestrator> desktopSyncOrchestratorProvider;
    private final DeviceService deviceService;

    /**
     * Optional beans injected by field so the constructor does not grow with each feature.
     * When a bean is absent, the related behaviour is simply skipped.
     */
    @Autowired(required = false) private RegistrationPolicy registrationPolicy;
    @Autowired(required = false) private SendLinkLoop sendLinkLoop;
    @Autowired(required = false) private ExternalRoomLoop externalRoomLoop;
    @Autowired(required = false) private ContactInviteService contactInvites;
    /**
     * Every path that writes a deviceId cookie, issues or revokes refresh tokens by device, or
     * upserts a device record passes its candidate id through this resolver first.
     */
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Only assigns the required dependencies. Optional features are not parameters here; they
     * arrive by field injection or the setters and stay null when their beans are absent.
     */
    public SignController(
            AuthenticationManager authenticationManager,
            SignService signService,
            UserService userService,
            PasswordEncoder passwordEncoder,
            LoggingService loggingService,
            ProfileChecker profileChecker,
            ExternalConfig externalConfig,
            FrontendEnvConfigService frontendEnvConfigService,
            JwtTokenProvider tokenProvider,
            TokenBlacklistService tokenBlacklistService,
            RefreshTokenService refreshTokenService,
            TotpService totpService,
            EmailNotificationService emailNotificationService,
            DesktopAuthPolicyService desktopAuthPolicyService,
            ObjectProvider<AuthDataService> authDataServiceProvider,
            ObjectProvider<AuthDataRepository> authDataRepositoryProvider,
            ObjectProvider<DesktopLicenseBootstrapService> desktopLicenseBootstrapServiceProvider,
            ObjectProvider<DesktopSyncOrchestrator> desktopSyncOrchestratorProvider,
            DeviceService deviceService,
            DeviceIdResolver deviceIdResolver
    ) {
        this.authenticationManager = authenticationManager;
        this.signService = signService;
        this.userService = userService;
        this.passwordEncoder = passwordEncoder;
        this.loggingService = loggingService;
        this.profileChecker = profileChecker;
        this.externalConfig = externalConfig;
        this.frontendEnvConfigService = frontendEnvConfigService;
        this.tokenProvider = tokenProvider;
        this.tokenBlacklistService = tokenBlacklistService;
        this.refreshTokenService = refreshTokenService;
        this.totpService = totpService;
        this.emailNotificationService = emailNotificationService;
        this.desktopAuthPolicyService = desktopAuthPolicyService;
        this.authDataServiceProvider = authDataServiceProvider;
        this.authDataRepositoryProvider = authDataRepositoryProvider;
        this.desktopLicenseBootstrapServiceProvider = desktopLicenseBootstrapServiceProvider;
        this.desktopSyncOrchestratorProvider = desktopSyncOrchestratorProvider;
        this.deviceService = deviceService;
        this.deviceIdResolver = deviceIdResolver;
    }

    /**
     * Delegates to DeviceIdResolver.resolveToString. Callers pass request parameters, cookie
     * values or ids stored with refresh tokens, any of which may be null.
     */
    private String ensureDeviceId(String deviceIdCandidate) {
        return deviceIdResolver.resolveToString(deviceIdCandidate);
    }
    /**
     * DESKTOP: загружает и сохраняет лицензию после успешного логина.
     * Если бина DesktopLicenseBootstrapService нет — не делаем ничего.
     * Ошибки не блокируют вход.
     */
    private void tryFetchAndStoreDesktopLicense(String serverUrl, String jwt, String deviceId) {
        // Returns early outside the desktop profile and when the bootstrap bean is absent. A
        // failure of the local host-name lookup is swallowed, leaving host null, which is still
        // passed to fetchAndStoreAfterLogin; any exception from the bootstrap call is logged and
        // not rethrown.
        if (!profileChecker.isDesktop()) return;
        DesktopLicenseBootstrapService boot = desktopLicenseBootstrapServiceProvider.getIfAvailable();
        if (boot == null) return;
        String host = null;
        try { host = InetAddress.getLocalHost().getHostName(); } catch (Exception ignored) {}
        try {
            boot.fetchAndStoreAfterLogin(serverUrl, jwt, deviceId, host);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    /**
     * DESKTOP: ищет сохранённую аутентификацию, которую действительно можно переиспользовать.
     *
     * Принимаем только полностью заполненные записи с токеном, userId и serverUrl,
     * совпадающие по серверу и (если задан) по логину.
     *
     * Если DB-запрос не удался — возвращаем пустой результат; вызывающий код затем
     * пробует активную сессию в памяти через AuthDataService.
     */
    private Optional<AuthData> findReusableDesktopAuth(AuthDataRepository authDataRepository,
                                                       String requestedServerUrl,
                                                       String requestedLogin) {
        if (authDataRepository == null) return Optional.empty();
        String normalizedServerUrl = normalizeDesktopServerUrl(requestedServerUrl);
        String normalizedLogin = normalizeDesktopLogin(requestedLogin);
        if (normalizedServerUrl == null) return Optional.empty();

        try {
            // findAll loads every stored record and the three filters run in memory. findFirst
            // keeps the repository's iteration order, so when several records match, the one that
            // findAll lists first is reused.
            return authDataRepository.findAll().stream()
                    .filter(SignController::isReusableDesktopAuthCandidate)
                    .filter(authData -> normalizedServerUrl.equals(normalizeDesktopServerUrl(authData.getServerUrl())))
                    .filter(authData -> normalizedLogin == null
                            || normalizedLogin.equals(normalizeDesktopLogin(authData.getLogin())))
                    .findFirst();
        } catch (Exception e) {
            loggingService.logInfo("findReusableDesktopAuth: DB query failed (" + e.getMessage() + ") — will try in-memory cache");
            return Optional.empty();
        }
    }

    /**
     * A null or blank serverUrl in the request falls back to the configured default. The result is
     * normalized, so it is null when both are missing or blank, which authenticateUser answers
     * with 400 ERR_DESKTOP_AUTH_REQUIRED.
     */
    private String resolveDesktopServerUrl(LoginRequest loginRequest) {
        String candidate = loginRequest.getServerUrl() != null && !loginRequest.getServerUrl().isBlank()
                ? loginRequest.getServerUrl()
                : externalConfig.getDefaultServerUrl();
        return normalizeDesktopServerUrl(candidate);
    }

    /**
     * Outside the desktop profile this returns false. On desktop without a local license it
     * returns true whatever the request holds. With a license it returns true only when the
     * request names a non-blank serverUrl. When this returns false on desktop, login continues
     * into the local AuthenticationManager path.
     */
    private boolean shouldUseDesktopServerAuth(LoginRequest loginRequest) {
        if (!profileChecker.isDesktop()) {
            return false;
        }
        if (!desktopAuthPolicyService.hasLocalLicense()) {
            return true;
        }
        return loginRequest != null
                && loginRequest.getServerUrl() != null
                && !loginRequest.getServerUrl().isBlank();
    }

    /**
     * A record qualifies only when it is authenticated and its token, userId and serverUrl are all
     * non-blank. Whether userId parses as a UUID is not checked here;
     * isDesktopReuseCredentialAcceptable returns false when it does not, so such a record is never
     * reused.
     */
    private static boolean isReusableDesktopAuthCandidate(AuthData authData) {
        return authData != null
                && authData.isAuthenticated()
                && authData.getToken() != null
                && !authData.getToken().isBlank()
                && authData.getUserId() != null
                && !authData.getUserId().isBlank()
                && authData.getServerUrl() != null
                && !authData.getServerUrl().isBlank();
    }

    private static String normalizeDesktopServerUrl(String serverUrl) {
        if (serverUrl == null) {
            return null;
        }
        String trimmed = serverUrl.trim();
        while (trimmed.length() > 1 && trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.isBlank() ? null : trimmed;
    }

    /**
     * Lower-casing uses Locale.ROOT, so matching does not depend on the JVM's default locale.
     * Blank input becomes null, which callers read as "any login".
     */
    private static String normalizeDesktopLogin(String login) {
        if (login == null) {
            return null;
        }
        String trimmed = login.trim();
        return trimmed.isBlank() ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Optional send-link support. Without a SendLinkLoop bean nothing changes.
     */
    void setSendLinkLoop(SendLinkLoop sendLinkLoop) {
        // Setting null disables send-link binding; applySendLinkCode then only clears the code
        // from the request.
        this.sendLinkLoop = sendLinkLoop;
    }

    /**
     * Moves the `sendLinkCode` field of `RegisterRequest` into `invitedBy`, but only for
     * source "send-link" and only when the code is live.
     */
    void applySendLinkCode(RegisterRequest registerRequest) {
        // The code is read before the field is cleared, and clearing happens before any check.
        // Every early return below therefore still leaves the DTO without the code when
        // registerUser hands it to signService.
        String code = registerRequest.getSendLinkCode();
        // The code is always removed from the DTO.
        registerRequest.setSendLinkCode(null);
        // This step runs first in registerUser's chain and, unlike the later steps, does not look
        // at an existing invitedBy. A live code therefore replaces any invitedBy the client sent.
        // The liveness check receives the code as sent, untrimmed, while invitedBy stores the
        // trimmed form.
        if (code == null || sendLinkLoop == null) {
            return;
        }
        // Only the "send-link" source binds the code.
        String source = registerRequest.getSource();
        if (source == null || !"send-link".equals(source.trim())) {
            return;
        }
        if (sendLinkLoop.isLiveCode(code)) {
            registerRequest.setInvitedBy(code.trim());
        }
    }

    /**
     * Moves a live-object code into `invitedBy` when the source is "live-object", the code matches
     * {@link LiveDocumentObjectService#CODE} and no `invitedBy` is set yet.
     */
    void applyLiveObjectCode(RegisterRequest registerRequest) {
        String code = registerRequest.getLiveObjectCode();
        // The code is always removed from the DTO.
        registerRequest.setLiveObjectCode(null);
        // Because applySendLinkCode runs earlier in registerUser, a live send-link code always
        // wins over a live-object code. In that case this method only clears its own field.
        if (code == null || registerRequest.getInvitedBy() != null) {
            return; // do not change an already set `invitedBy` (including send-link)
        }
        // The source is trimmed here, like the send-link check, so " live-object " still binds.
        String source = registerRequest.getSource();
        if (source == null || !"live-object".equals(source.trim())) {
            return;
        }
        String clean = code.trim();
        // The whole trimmed string must match LiveDocumentObjectService.CODE, since matches()
        // anchors at both ends; a partial match is not enough.
        if (!LiveDocumentObjectService.CODE.matcher(clean).matches()) {
            return; // invalid code - invitedBy stays empty, registration does not break
        }
        registerRequest.setInvitedBy(clean);
    }

    /**
     * Moves `viaFormId` into `invitedBy` (as a normalized UUID) when `via` is "form"
     * and no `invitedBy` is set yet.
     */
    void applyFormInvite(RegisterRequest registerRequest) {
        // The stored value is the canonical form printed by UUID.toString, lower case with
        // full-width groups. For example, " 123E4567-E89B-12D3-A456-426614174000 " is stored as
        // "123e4567-e89b-12d3-a456-426614174000". Here via, not source, selects the mechanism.
        String formId = registerRequest.getViaFormId();
        // The identifier is always removed from the DTO.
        registerRequest.setViaFormId(null);
        if (formId == null || registerRequest.getInvitedBy() != null) {
            return; // do not override an existing binding
        }
        if (registerRequest.getVia() == null || !"form".equals(registerRequest.getVia().trim())) {
            return; // form mechanics only
        }
        try {
            // UUID.fromString also accepts shortened groups, so "1-2-3-4-5" is stored as
            // "00000001-0002-0003-0004-000000000005". Anything it rejects throws
            // IllegalArgumentException and is dropped silently.
            registerRequest.setInvitedBy(UUID.fromString(formId.trim()).toString());
        } catch (IllegalArgumentException ignore) {
            // not a uuid — the code is dropped
        }
    }

    /**
     * Moves `viaDriveId` into `invitedBy` (as a normalized UUID) when `via` is "drive"
     * and no `invitedBy` is set yet.
     */
    void applyDriveInvite(RegisterRequest registerRequest) {
        String itemId = registerRequest.getViaDriveId();
        registerRequest.setViaDriveId(null);
        // Same flow as applyFormInvite, with via "drive". Since via holds one value per request,
        // at most one of the form, room, drive and booking steps can bind, and each still clears
        // its own field.
        if (itemId == null || registerRequest.getInvitedBy() != null) {
            return; // do not override an existing binding
        }
        if (registerRequest.getVia() == null || !"drive".equals(registerRequest.getVia().trim())) {
            return; // drive mechanics only
        }
        try {
            registerRequest.setInvitedBy(UUID.fromString(itemId.trim()).toString());
        } catch (IllegalArgumentException ignore) {
            // Not a uuid — the code is dropped.
        }
    }

    /**
     * Moves `viaBookingCode` into `invitedBy` when `via` is "booking", the trimmed code is 22
     * characters of [A-Za-z0-9_-] and no `invitedBy` is set yet.
     */
    void applyBookingInvite(RegisterRequest registerRequest) {
        String code = registerRequest.getViaBookingCode();
        registerRequest.setViaBookingCode(null);
        if (code == null || registerRequest.getInvitedBy() != null) {
            return; // do not override an existing binding
        }
        if (registerRequest.getVia() == null || !"booking".equals(registerRequest.getVia().trim())) {
            return; // booking only
        }
        // String.matches requires the whole trimmed code to fit. "abcDEF123_-abcDEF123_-" (22
        // characters) binds, while a 21- or 23-character code, or one containing '+' or '.', is
        // dropped.
        if (!code.trim().matches("[A-Za-z0-9_-]{22}")) {
            return; // not a booking code
        }
        registerRequest.setInvitedBy(code.trim());
    }

    /**
     * Optional room support via {@link ExternalRoomLoop}. Without the bean nothing changes.
     */
    void setExternalRoomLoop(ExternalRoomLoop loop) { this.externalRoomLoop = loop; }

    /**
     * Moves `externalRoomId` into `invitedBy` when `via` is "room", no `invitedBy` is set yet
     * and the room exists.
     */
    void applyExternalRoomId(RegisterRequest registerRequest) {
        // Unlike the other via-based steps, the existing-invitedBy check comes after the via
        // check. roomExists receives the untrimmed id, while invitedBy stores the trimmed one.
        // Without the loop bean the id is only cleared.
        String roomId = registerRequest.getExternalRoomId();
        registerRequest.setExternalRoomId(null);
        if (roomId == null || externalRoomLoop == null) {
            return;
        }
        // Only `via="room"` binds the room id.
        String via = registerRequest.getVia();
        if (via == null || !"room".equals(via.trim())) {
            return;
        }
        // Do not override an existing binding.
        if (registerRequest.getInvitedBy() != null) {
            return;
        }
        if (externalRoomLoop.roomExists(roomId)) {
            registerRequest.setInvitedBy(roomId.trim());
        }
    }

    /**
     * Optional contact invites via {@link ContactInviteService}. Without the bean invite tokens are ignored.
     */
    void setContactInvites(ContactInviteService contactInvites) { this.contactInvites = contactInvites; }

    /**
     * Accepts a contact invite token for the user after registration or a successful login
     * (both on /v1/login and via 2FA). Does nothing without the service, a token or a user.
     */
    private void acceptContactInvite(String token, User user) {
        // Blank tokens are ignored the same way as null ones. Exceptions from accept are not
        // caught here and reach the caller's handlers. On a login that needs 2FA, authenticateUser
        // hands the token to ContactInviteSecondStep instead of calling this method.
        if (contactInvites == null || token == null || token.isBlank() || user == null) return;
        contactInvites.accept(token, user);
    }

    /** Refusal returned when registration is closed. */
    private static ResponseEntity<Object> registrationClosed() {
        // Both message and code are REGISTRATION_CLOSED. registerUser reaches this through
        // RegistrationPolicy.RegistrationClosedException; registerByNick reaches it by asking
        // RegistrationPolicy.isOpen before doing any work.
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiErrorResponse(false, "REGISTRATION_CLOSED", "REGISTRATION_CLOSED"));
    }

    /** Registers a new user, issues tokens and queues the confirmation email. */
    @PostMapping("/v1/register")
    @Operation(summary = "Register a new user")
    public ResponseEntity<Object> registerUser(
            @Valid @RequestBody RegisterRequest registerRequest,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestParam(value = "setDefault", required = false) String setDefault,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        try {
            // Runs before any input is examined, so a refusal by the desktop auth policy stops
            // registration before anything is written.
            desktopAuthPolicyService.assertLocalAuthAllowed();

            // Addresses in a hosted mail domain are left to registerByNick and answered with 400
            // MAIL_DOMAIN_RESERVED. Without the mail hosting bean no address is treated as
            // reserved.
            if (mailHosting != null && mailHosting.isHostedAddress(registerRequest.getEmail())) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "MAIL_DOMAIN_RESERVED", "ERR_MAIL_DOMAIN_RESERVED"));
            }

            // The default page is set unless setDefault=false.
            boolean setDefaultPage = true;
            // Only "false", in any letter case, disables the default page. A missing value, "no"
            // or "0" all leave it on.
            if (setDefault != null && setDefault.equalsIgnoreCase("false")) {
                setDefaultPage = false;
            }

            deviceId = ensureDeviceId(deviceId);

            // Invite codes are resolved into `invitedBy`; the first one that applies wins.
            applySendLinkCode(registerRequest);
            // applySendLinkCode and applyLiveObjectCode select on source, while the form, room,
            // drive and booking steps select on via. All six run whatever happens earlier, so
            // every invite field is removed from the DTO before signService sees it.
            applyLiveObjectCode(registerRequest);
            applyFormInvite(registerRequest);
            applyExternalRoomId(registerRequest);
            applyDriveInvite(registerRequest);
            applyBookingInvite(registerRequest);

            // signService receives the DTO with all invite fields cleared and invitedBy resolved.
            // From here on, the device id returned in the result is used, not the local deviceId.
            var result = signService.registerUser(registerRequest, deviceId, request, setDefaultPage);

            // The access cookie is set before the refresh token is tried. A refresh failure only
            // leaves the refresh fields out of the response; the access token is still returned.
            String accessToken = tokenProvider.generateTokenFromUserId(result.user().getId());
            setAuthCookies(response, accessToken, result.deviceId());
            Optional<RefreshTokenService.IssueResult> refreshIssue =
                    tryIssueRefreshToken(response, result.user().getId(), result.deviceId(), request);

            loggingService.logInfo("User registered: " + result.user().getEmail());
            deviceService.upsertFromRequest(result.user().getId(), result.deviceId(), request);

            // The confirmation email is queued; the account is usable immediately.
            String uuid = UUID.randomUUID().toString();
            // The confirmation uuid is created here, not by signService. It is saved together with
            // confirmed=false before the email is queued, so the link in the mail already points
            // at a stored uuid.
            User user = result.user();
            user.setConfirmationUuid(uuid);
            user.setConfirmed(false);
            userService.saveUser(user);
            // The link carries next only when ConfirmReturnPath.clean accepts the client's
            // returnUrl; see confirmationLink for the exact format.
            String confirmationLink = confirmationLink(frontendEnvConfigService.getFrontendAppBaseUrl(), uuid,
                    registerRequest.getReturnUrl());
            emailNotificationService.enqueueRegistrationEmail(user.getId(), confirmationLink);

            // Runs last, so a contact invite is accepted only after the account, its cookies and
            // its refresh token exist.
            acceptContactInvite(registerRequest.getContactInvite(), user);

            return ResponseEntity.ok(authResponse(accessToken, refreshIssue.orElse(null)));

        } catch (RegistrationPolicy.RegistrationClosedException e) {
            return registrationClosed();
        } catch (ConsentRequiredException e) {
            loggingService.logInfo(e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_CONSENT_REQUIRED"));
        } catch (ConsentInvalidException e) {
            loggingService.logInfo(e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_CONSENT_INVALID"));
        } catch (IllegalArgumentException e) {
            // Failures reported as IllegalArgumentException give 400 ERR01 with their message
            // shown to the client. Any other exception gives a generic 500 ERR03, with details
            // only in the log.
            loggingService.logInfo(e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR01"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
        }
    }

    /** Nick registration: creates an account with a mailbox on the node domain and issues tokens. */
    @PostMapping("/v1/register/mailbox")
    @Operation(summary = "Register by nickname with a mailbox on the node domain")
    public ResponseEntity<Object> registerByNick(
            @Valid @RequestBody NickRegisterRequest nickRequest,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            @RequestParam(value = "setDefault", required = false) String setDefault,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        // The nickname route answers 404 when mail hosting is absent or inactive. The registration
        // policy is checked up front because this method has no handler for
        // RegistrationClosedException.
        if (mailHosting == null || !mailHosting.isActive()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "MAIL_HOSTING_DISABLED", "MAIL_HOSTING_DISABLED"));
        }
        if (registrationPolicy != null && !registrationPolicy.isOpen()) {
            return registrationClosed();
        }
        try {
            desktopAuthPolicyService.assertLocalAuthAllowed();
            // Same rule as in registerUser, written as one expression. null does not equal
            // "false", so a missing parameter keeps the default page on.
            boolean setDefaultPage = !"false".equalsIgnoreCase(setDefault);
            String resolvedDeviceId = ensureDeviceId(deviceId);
            // mailHosting.register drives the flow and calls back into signService.registerUser
            // with the account it builds. The lambda captures resolvedDeviceId and setDefaultPage,
            // which is why both are effectively final locals. The invite-code steps of
            // registerUser are not applied on this route.
            MailHostingService.Registered registered = mailHosting.register(nickRequest,
                    new MailHostingService.RequestInfo(mailHosting.clientIp(request),
                            request.getHeader("User-Agent")),
                    account -> signService.registerUser(account, resolvedDeviceId, request, setDefaultPage));
            SignService.RegistrationResult result = registered.result();
            User user = result.user();
            // The mailbox address is marked confirmed right away.
            user.setConfirmed(true);
            // Clearing the uuid leaves no pending confirmation link for this account, so
            // confirmEmail cannot match it later.
            user.setConfirmationUuid(null);
            userService.saveUser(user);

            String accessToken = tokenProvider.generateTokenFromUserId(user.getId());
            setAuthCookies(response, accessToken, result.deviceId());
            Optional<RefreshTokenService.IssueResult> refreshIssue =
                    tryIssueRefreshToken(response, user.getId(), result.deviceId(), request);
            deviceService.upsertFromRequest(user.getId(), result.deviceId(), request);
            loggingService.logInfo("User registered by nick: " + user.getId());

            // Auth response fields plus the created mailbox view.
            Map<String, Object> body = new LinkedHashMap<>(PASSWORD_RESET_JSON.convertValue(
                    authResponse(accessToken, refreshIssue.orElse(null)), Map.class));
            // authResponse is converted to a map through the shared ObjectMapper. The body
            // therefore has the same JSON fields as the other login responses, in the order
            // Jackson produces them, with mailbox appended last.
            body.put("mailbox", MailHostingService.view(registered.mailbox()));
            return ResponseEntity.ok(body);
        } catch (MailHostingException e) {
            loggingService.logInfo("Nick registration refused: " + e.code());
            // Status and name both come from the exception's code, so each refusal reason keeps
            // its own HTTP status and identifier.
            return ResponseEntity.status(e.code().status())
                    .body(new ApiErrorResponse(false, e.code().name(), e.code().name()));
        } catch (ConsentRequiredException e) {
            loggingService.logInfo(e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_CONSENT_REQUIRED"));
        } catch (ConsentInvalidException e) {
            loggingService.logInfo(e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_CONSENT_INVALID"));
        } catch (IllegalArgumentException e) {
            loggingService.logInfo(e.getMessage());
            // On this route, IllegalArgumentException is answered as 409 NICK_TAKEN, not as the
            // 400 ERR01 that registerUser uses, and its message is only logged.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "NICK_TAKEN", "NICK_TAKEN"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
        }
    }

    /**
     * Re-sends the confirmation link for a still-unconfirmed account. The answer is always the same,
     * so it does not reveal whether an account with this address exists.
     */
    @PostMapping("/v1/confirm/resend")
    @Operation(summary = "Прислать новую ссылку подтверждения адреса")
    public ResponseEntity<?> resendConfirmation(@RequestBody Map<String, String> body) {
        String email = body == null ? null : body.get("email");
        // A missing or blank email is the only case that changes the answer. Unknown, already
        // confirmed and failing lookups all get the same 200 body below.
        if (email == null || email.isBlank()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Email is required", "ERR_EMAIL_REQUIRED"));
        }
        try {
            // The lookup trims the address and ignores case. Each resend stores a new uuid in the
            // user's single confirmation field, so a link sent earlier no longer matches in
            // confirmEmail. This link carries no next parameter.
            userService.findUserByEmailIgnoreCase(email.trim())
                    .filter(user -> !user.isConfirmed())
                    .ifPresent(user -> {
                        String uuid = UUID.randomUUID().toString();
                        user.setConfirmationUuid(uuid);
                        userService.saveUser(user);
                        emailNotificationService.enqueueRegistrationEmail(user.getId(),
                                frontendEnvConfigService.getFrontendAppBaseUrl() + "/v1/confirm?uuid=" + uuid);
                        loggingService.logInfo("Confirmation link re-sent for user " + user.getId());
                    });
        } catch (Exception ex) {
            // Errors are only logged, so a failure during lookup, save or queueing does not change
            // the uniform answer.
            loggingService.logException(ex);
        }
        return ResponseEntity.ok(Map.of("success", true,
                "message", "Если такой адрес есть и он ещё не подтверждён, письмо со ссылкой отправлено."));
    }

    /**
     * Confirms a user's email.
     *
     * The email link points straight here, so both flows work from the same URL:
     *  • a client without an {@code Accept: text/html} header gets the JSON answer;
     *  • a browser gets a small HTML page that redirects to the app once the account is confirmed.
     */
    @GetMapping("/v1/confirm")
    @Operation(summary = "Confirm user email")
    public ResponseEntity<?> confirmEmail(@RequestParam("uuid") String uuid,
                                          @RequestParam(value = "next", required = false) String next,
                                          @RequestHeader(value = "Accept", required = false) String accept) {
        // A substring test on the lower-cased header: "text/html,application/xhtml+xml" selects
        // HTML, while "application/json" or a missing header selects JSON.
        boolean wantsHtml = accept != null && accept.toLowerCase().contains("text/html");
        String appBase = frontendEnvConfigService.getFrontendAppBaseUrl();
        try {
            // The uuid works once. Success clears it below, so a second click finds no user and
            // gets the failure answer.
            Optional<User> userOpt = userService.findUserByConfirmationUuid(uuid);
            if (userOpt.isEmpty()) {
                if (wantsHtml) {
                    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                            .contentType(MediaType.TEXT_HTML)
                            .body(buildConfirmResultHtml(false, appBase));
                }
                // The JSON failure body here is a plain string. The exception path returns an
                // ApiErrorResponse with ERR59 instead; both use status 400.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body("Invalid or expired confirmation link");
            }

            User user = userOpt.get();
            user.setConfirmed(true);
            user.setConfirmationUuid(null);
            userService.saveUser(user);
            loggingService.logInfo("User email confirmed: " + user.getEmail());

            // Optional step: bind meeting guests with this address to the new user; errors are only logged.
            if (meetingGuestService != null) {
                try {
                    meetingGuestService.bindOnRegistration(user.getEmail(), user.getId());
                } catch (Exception e) {
                    loggingService.logInfo("Could not bind meeting guests on registration: " + e.getClass().getSimpleName());
                }
            }
            // Optional step: release meeting invitations held for this user; errors are only logged.
            if (calendarEvents != null) {
                try {
                    calendarEvents.releaseHeldInvitations(user.getId());
                } catch (Exception e) {
                    loggingService.logInfo("Could not release held meeting invitations: " + e.getClass().getSimpleName());
                }
            }

            // The success page redirects to confirmedTarget, which may include a cleaned next
            // path. The failure page above links back to the bare appBase.
            if (wantsHtml) {
                return ResponseEntity.ok()
                        .contentType(MediaType.TEXT_HTML)
                        .body(buildConfirmResultHtml(true, confirmedTarget(appBase, next)));
            }
            return ResponseEntity.ok(new ApiErrorResponse(true, "Your email has been confirmed successfully!", "1"));

        } catch (Exception e) {
            // Any exception, including a failure of saveUser, gives 400 ERR59 as JSON, even when
            // the client asked for HTML.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "Invalid or expired confirmation link", "ERR59"));
        }
    }


    /**
     * Initiate password reset (send email with reset link).
     * IMPORTANT: We return a generic message even if email is unknown.
     */
    @PostMapping("/v1/forgot-password")
    @Operation(summary = "Initiate password reset (send email)")
    public ResponseEntity<?> forgotPassword(@RequestParam("email") String email,
                                            @RequestParam(value = "serverUrl", required = false) String serverUrl) {
        // Desktop: сброс пароля выполняется не локально, а пробрасывается на удалённый сервер аккаунта.
        if (profileChecker.isDesktop()) {
            // The email is sent as a query parameter, matching this endpoint's own @RequestParam,
            // and no body is sent. The remote status and body are passed back unchanged.
            return forwardPasswordResetToRemote(serverUrl, "/v1/forgot-password", HttpMethod.POST,
                    Map.of("email", email), null);
        }
        try {
            // Unknown addresses are answered by the NoSuchElementException handler below with the
            // same text as a successful request.
            User user = userService.findByEmailOrThrow(email);

            // Hosted address without a separate recovery address: no link is sent, only the generic answer.
            MailHostingService.ResetRoute route = mailHosting == null ? null : mailHosting.resetRoute(user);
            if (route != null && route.hosted() && route.target() == null) {
                loggingService.logInfo("Password reset for hosted address without confirmed recovery");
                return ResponseEntity.ok(new ApiErrorResponse(true, "If the email exists, a password reset link was sent.", "1"));
            }

            // The token comes from the reset token store. Clearing the confirmation uuid
            // afterwards means an outstanding confirmation link stops matching once a reset has
            // been requested.
            String resetUuid = resetTokens().issue(user);
            user.setConfirmationUuid(null);
            userService.saveUser(user);

            String resetLink = frontendEnvConfigService.getFrontendAppBaseUrl() + "/recover-password?uuid=" + resetUuid;
            // A hosted address with a non-null recovery target goes through mail hosting.
            // Everything else, including a null route when the bean is absent, uses the normal
            // email queue.
            if (route != null && route.hosted()) {
                // Hosted address with a recovery address: sent through mail hosting.
                mailHosting.sendPasswordReset(user, route.target(), resetLink);
            } else {
                emailNotificationService.enqueuePasswordResetEmail(user.getId(), resetLink);
            }

            loggingService.logInfo("Password reset link sent to: " + email);
            return ResponseEntity.ok(new ApiErrorResponse(true,
                    "If the email exists, a password reset link was sent.",
                    "1"));

        } catch (NoSuchElementException nsee) {
            loggingService.logInfo("Password reset requested for unknown email");
            return ResponseEntity.ok(new ApiErrorResponse(true,
                    "If the email exists, a password reset link was sent.",
                    "1"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
        }
    }

    /**
     * Checks whether a reset token is valid (optional step before showing the new password form).
     */
    @GetMapping("/v1/reset-password")
    @Operation(summary = "Check reset token (optional step) - e.g. to redirect user to a form")
    public ResponseEntity<?> checkResetToken(@RequestParam("uuid") String uuid,
                                             @RequestParam(value = "serverUrl", required = false) String serverUrl) {
        // Only find is called here; consume is called only by doResetPassword, so checking a token
        // leaves it usable for the actual reset.
        if (profileChecker.isDesktop()) {
            return forwardPasswordResetToRemote(serverUrl, "/v1/reset-password", HttpMethod.GET,
                    Map.of("uuid", uuid), null);
        }
        try {
            Optional<User> userOpt = resetTokens().find(uuid);
            if (userOpt.isEmpty()) {
                // An unknown uuid gives 400 with a plain string, while an exception gives 404 with
                // ERR59.
                return ResponseEntity.badRequest().body("Invalid or expired reset token");
            }
            return ResponseEntity.ok(new ApiErrorResponse(true,
                    "Reset token is valid. You can show a form to enter new password.", "1"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Invalid or expired reset token", "ERR59"));
        }
    }

    /**
     * Sets a new password for the user of a valid reset token and consumes the token.
     */
    @PostMapping("/v1/reset-password")
    @Operation(summary = "Perform password reset")
    public ResponseEntity<?> doResetPassword(@RequestParam("uuid") String uuid,
                                             @RequestParam(value = "serverUrl", required = false) String serverUrl,
                                             @Valid @RequestBody PasswordRequest passwordRequest) {
        if (profileChecker.isDesktop()) {
            // The uuid travels as a query parameter and the new password in a JSON body under the
            // key password, the same shape this endpoint accepts locally.
            return forwardPasswordResetToRemote(serverUrl, "/v1/reset-password", HttpMethod.POST,
                    Map.of("uuid", uuid), Map.of("password", passwordRequest.getPassword()));
        }
        try {
            Optional<User> userOpt = resetTokens().find(uuid);
            if (userOpt.isEmpty()) {
                return ResponseEntity.badRequest().body("Invalid or expired reset token");
            }
            User user = userOpt.get();
            // The password is set first, then the token consumed, then the user saved. If
            // setNewPassword throws, consume is never reached, the token stays issued and the
            // answer is 404 ERR59.
            userService.setNewPassword(user, passwordRequest.getPassword());
            resetTokens().consume(user);
            userService.saveUser(user);
            loggingService.logInfo("User password reset: " + user.getEmail());
            return ResponseEntity.ok(new ApiErrorResponse(true, "Password reset successful", "1"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Error resetting password", "ERR59"));
        }
    }

    /**
     * Desktop: reset requests are forwarded to the remote account server, since the local
     * desktop database does not hold server accounts.
     */
    private static final RestTemplate PASSWORD_RESET_REST = createPasswordResetRestTemplate();
    /**
     * Shared ObjectMapper, also used by registerByNick to turn the auth response into a map. It is
     * never reconfigured, and Jackson allows a configured ObjectMapper to be shared across
     * threads.
     */
    private static final ObjectMapper PASSWORD_RESET_JSON = new ObjectMapper();
    /**
     * Both are optional. Without the recorder, no login attempt is recorded; without the lockout
     * service, neither login step checks for a lockout.
     */
    @Autowired(required = false) private LoginAttemptRecorder loginAttemptRecorder;
    @Autowired(required = false) private LoginLockoutService loginLockoutService;

    /**
     * RestTemplate with connect and read timeouts, so a forwarded reset does not hang
     * when the remote server does not respond.
     */
    private static RestTemplate createPasswordResetRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Timeouts are in milliseconds: 5 seconds to connect and 20 seconds to read. A timeout is
        // not an HttpStatusCodeException, so forwardPasswordResetToRemote answers it with 502.
        factory.setConnectTimeout(5_000);
        factory.setReadTimeout(20_000);
        return new RestTemplate(factory);
    }

    /**
     * @param requestedServerUrl URL of the remote account server; if empty, the active authenticated
     *                           session's server is used, then the configured default. Without any, 502.
     * @param path remote path: {@code /v1/forgot-password} or {@code /v1/reset-password}
     * @param queryParams query parameters (email / uuid)
     * @param jsonBody JSON body with the new password (for {@code reset-password}) or {@code null}
     */
    private ResponseEntity<String> forwardPasswordResetToRemote(String requestedServerUrl,
                                                                String path,
                                                                HttpMethod method,
                                                                Map<String, String> queryParams,
                                                                Object jsonBody) {
        // Priority: explicitly specified → server from an active authenticated session → default from the config.
        String candidate = requestedServerUrl;
        if ((candidate == null || candidate.isBlank())) {
            AuthDataService authDataService = authDataServiceProvider.getIfAvailable();
            if (authDataService != null) {
                candidate = authDataService.getActiveAuthenticatedAuthData()
                        .map(AuthData::getServerUrl)
                        .orElse(null);
            }
        }
        if (candidate == null || candidate.isBlank()) {
            candidate = externalConfig.getDefaultServerUrl();
        }
        String base = normalizeDesktopServerUrl(candidate);
        if (base == null || base.isBlank()) {
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body("Desktop: no remote server to forward password reset to");
        }
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        StringBuilder url = new StringBuilder(base).append(path);
        char sep = '?';
        for (Map.Entry<String, String> e : queryParams.entrySet()) {
            url.append(sep).append(e.getKey()).append('=')
               .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }

        // The response is requested as JSON. Only a request with a body declares a JSON content
        // type, so the GET check and forgot-password send no Content-Type.
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        String body = null;
        if (jsonBody != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
            try {
                body = PASSWORD_RESET_JSON.writeValueAsString(jsonBody);
            } catch (Exception e) {
                loggingService.logException(e);
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body("Desktop: failed to serialize password reset payload");
            }
        }

        try {
            // Only status and body are relayed; remote headers, including Content-Type, are not
            // copied. With RestTemplate's default error handler, 4xx and 5xx replies arrive as
            // HttpStatusCodeException and are passed through the same way, so the client sees the
            // remote status.
            ResponseEntity<String> response = PASSWORD_RESET_REST.exchange(
                    url.toString(), method, new HttpEntity<>(body, headers), String.class);
            loggingService.logInfo("Desktop password reset forwarded: " + method + " " + base + path
                    + " -> " + response.getStatusCode());
            return ResponseEntity.status(response.getStatusCode()).body(response.getBody());
        } catch (HttpStatusCodeException e) {
            loggingService.logInfo("Desktop password reset forwarded: " + method + " " + base + path
                    + " -> " + e.getStatusCode());
            return ResponseEntity.status(e.getStatusCode())
                    .body(e.getResponseBodyAsString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Connection failures, timeouts and any other errors become 502, naming only the
            // exception class.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body("Desktop password reset upstream error: " + e.getClass().getSimpleName());
        }
    }


    /**
     * If no 2FA, we do single-step login.
     * If 2FA is enabled, we skip setting the JWT and return user ID only.
     * Then the client needs to do a second request (/v1/login/twofactor) with TOTP code.
     */
    @CrossOrigin(originPatterns = "*", allowCredentials = "true")
    @PostMapping("/v1/login")
    @Operation(summary = "Login user (desktop: smart login with optional serverUrl)")
    public ResponseEntity<?> authenticateUser(
            @Valid @RequestBody LoginRequest loginRequest,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        try {
            // Temporary lockout after repeated failed attempts — checked before everything else.
            if (loginLockoutService != null) {
                // The lockout is keyed by the email as typed and checked before any
                // authentication, so a locked address is refused even with a correct password. The
                // minutes shown are whole minutes, at least one: 150 seconds shows 2, and 30
                // seconds shows 1.
                Optional<Long> wait = loginLockoutService.lockedForSeconds(loginRequest.getEmail());
                if (wait.isPresent()) {
                    loggingService.logInfo("Login temporarily locked after repeated failures. waitSeconds=" + wait.get());
                    return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                            .body(new ApiErrorResponse(false, "Too many failed attempts", "ERR888",
                                    "Слишком много попыток входа",
                                    "Вход временно закрыт. Попробуйте через " + Math.max(1, wait.get() / 60) + " мин.",
                                    "WAIT_AND_RETRY",
                                    Map.of("retryAfterSeconds", wait.get())));
                        }
            }

            deviceId = ensureDeviceId(deviceId);

            // DESKTOP: without a local license, or with an explicit serverUrl, login goes through the remote server.
            if (profileChecker.isDesktop()) {
                // When this is false on desktop, the whole block is skipped and the local
                // AuthenticationManager login below runs.
                boolean useDesktopServerAuth = shouldUseDesktopServerAuth(loginRequest);

                if (useDesktopServerAuth) {
                    AuthDataService authDataService = authDataServiceProvider.getIfAvailable();
                    AuthDataRepository authDataRepository = authDataRepositoryProvider.getIfAvailable();
                    DesktopSyncOrchestrator orchestrator = desktopSyncOrchestratorProvider.getIfAvailable();

                    // Both the auth service and the repository are required for server login; the
                    // sync orchestrator is optional and only notified when present.
                    if (authDataService == null || authDataRepository == null) {
                        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                .body(new ApiErrorResponse(false,
                                        "Desktop auth modules are not available (profile mismatch).",
                                        "ERR03"));
                    }

                    String serverUrl = resolveDesktopServerUrl(loginRequest);
                    if (serverUrl == null || serverUrl.isBlank()) {
                        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                                .body(new ApiErrorResponse(false,
                                        "Desktop: serverUrl is required (no license and no previous server login).",
                                        "ERR_DESKTOP_AUTH_REQUIRED"));
                    }

                    Optional<AuthData> existing = findReusableDesktopAuth(
                            authDataRepository,
                            serverUrl,
                            loginRequest.getEmail()
                    );
                    // Fallback: if nothing was found in the DB, try the in-memory authenticated session for this server.
                    if (existing.isEmpty() && authDataService != null) {
                        Optional<AuthData> cached = authDataService.getActiveAuthenticatedAuthData(serverUrl);
                        String requestedLogin = normalizeDesktopLogin(loginRequest.getEmail());
                        if (cached.isPresent()
                                && isReusableDesktopAuthCandidate(cached.get())
                                && (requestedLogin == null
                                || requestedLogin.equals(normalizeDesktopLogin(cached.get().getLogin())))) {
                            loggingService.logInfo("Desktop login: DB query returned empty, falling back to in-memory cached auth for " + serverUrl);
                            existing = cached;
                        }
                    }
                    // Reuse needs a matching stored record and an accepted local credential.
                    // Otherwise a fresh remote authentication runs below, even when a stored
                    // record exists.
                    if (existing.isPresent() && isDesktopReuseCredentialAcceptable(existing.get(), loginRequest.getPassword())) {
                        AuthData storedAuth = existing.get();

                        externalConfig.setMode("server");
                        // The local user must exist under the server's user id. The access token
                        // is issued by this instance's JwtTokenProvider, while the stored server
                        // JWT is only handed to the license bootstrap.
                        UUID serverUserId = UUID.fromString(storedAuth.getUserId().trim());
                        User serverUser = userService.findUserOrThrow(serverUserId);
                        String token = tokenProvider.generateTokenFromUserId(serverUserId);
                        setAuthCookies(response, token, deviceId);
                        Optional<RefreshTokenService.IssueResult> refreshIssue =
                                tryIssueRefreshToken(response, serverUser.getId(), deviceId, request);
                        deviceService.upsertFromRequest(serverUser.getId(), deviceId, request);
                        String serverJwt = storedAuth.getToken();
                        tryFetchAndStoreDesktopLicense(storedAuth.getServerUrl(), serverJwt, deviceId);
                        if (orchestrator != null) orchestrator.onLoginSuccess();
                        return ResponseEntity.ok(authResponse(token, refreshIssue.orElse(null)));
                    }

                    // An AuthDataService.AuthenticationFailedException from this call is handled
                    // below. On desktop, a message containing "Remote authentication unavailable"
                    // maps to 503; every other rejection maps to 401 and is recorded as a failure.
                    AuthData auth = authDataService.authenticateAndSave(
                            serverUrl,
                            loginRequest.getEmail(),
                            loginRequest.getPassword()
                    );

                    externalConfig.setMode("server");
                    // A remote login that succeeds without a userId is answered with 500, not 401,
                    // since the credentials themselves were accepted.
                    if (auth.getUserId() == null || auth.getUserId().isBlank()) {
                        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                .body(new ApiErrorResponse(false,
                                        "Desktop: server auth succeeded, but auth_data.userId is empty",
                                        "ERR03"));
                    }
                    UUID serverUserId = UUID.fromString(auth.getUserId().trim());
                    User serverUser = userService.findUserOrThrow(serverUserId);
                    String token = tokenProvider.generateTokenFromUserId(serverUserId);
                    setAuthCookies(response, token, deviceId);
                    Optional<RefreshTokenService.IssueResult> refreshIssue =
                            tryIssueRefreshToken(response, serverUser.getId(), deviceId, request);
                    deviceService.upsertFromRequest(serverUser.getId(), deviceId, request);
                    // DESKTOP: загружает лицензию после успешного логина.
                    String serverJwt = auth.getToken();
                    tryFetchAndStoreDesktopLicense(serverUrl, serverJwt, deviceId);
                    if (orchestrator != null) orchestrator.onLoginSuccess();
                    return ResponseEntity.ok(authResponse(token, refreshIssue.orElse(null)));
                }
            }

            // 1) Do the auth
            Authentication authentication = authenticationManager.authenticate(
                    signService.createAuthToken(loginRequest.getEmail(), loginRequest.getPassword())
            );
            // Stores the authentication in the security context for the rest of this request. A
            // wrong password or unknown user has already thrown at this point and ends in the
            // generic handler as 401; an account that Spring Security reports as disabled throws
            // DisabledException and gets 403.
            SecurityContextHolder.getContext().setAuthentication(authentication);

            // 2) Fetch user
            UserPrincipal currentUser = (UserPrincipal) authentication.getPrincipal();
            // The user entity is loaded by the principal's id, and closure is checked on that
            // entity even though authentication succeeded.
            User user = userService.findUserOrThrow(currentUser.getId());

            // A closed account is refused explicitly even with correct credentials.
            if (user.isDeletedOrAccessDisabled()) {
                loggingService.logInfo("Attempted login with a closed account: " + user.getEmail());
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(accessDisabledResponse());
            }

            // 3) Check if 2FA is enabled
            if (!user.isTwoFactorEnabled()) {
                // Single-step login only if no 2FA.
                String token = tokenProvider.generateTokenFromUserId(user.getId());
                // recordSuccess is called only on this single-step path. With 2FA, the first step
                // records recordTwoFactorRequired instead, and confirmTwoFactor records only
                // failures.
                setAuthCookies(response, token, deviceId);
                Optional<RefreshTokenService.IssueResult> refreshIssue =
                        tryIssueRefreshToken(response, user.getId(), deviceId, request);
                deviceService.upsertFromRequest(user.getId(), deviceId, request);
                if (loginAttemptRecorder != null) {
                    loginAttemptRecorder.recordSuccess(user.getId(), user.getEmail(), request);
                }
                acceptContactInvite(loginRequest.getContactInvite(), user);
                loggingService.logInfo("User logged in WITHOUT 2FA: " + user.getEmail());

                return ResponseEntity.ok(authResponse(token, refreshIssue.orElse(null)));
            } else {
                // 3-b) 2FA enabled => skip token, return user ID only
                Map<String, Object> resp = new HashMap<>();
                // No access or refresh token is issued on this path. The body is a HashMap, so its
                // key order in the JSON is not fixed.
                resp.put("requires2FA", true);
                resp.put("userId", user.getId().toString());
                if (loginAttemptRecorder != null) {
                    loginAttemptRecorder.recordTwoFactorRequired(user.getId(), user.getEmail(), request);
                }
                // The contact invite waits for the second step, which accepts it once the code passes.
                ContactInviteSecondStep.carry(response, user.getId(), loginRequest.getContactInvite());
                loggingService.logInfo("User " + user.getEmail() + " requires 2FA code to complete login");
                return ResponseEntity.ok(resp);
            }

        } catch (AuthDataService.AuthenticationFailedException ex) {
            String message = ex.getMessage() == null ? "" : ex.getMessage();
            // The 503 case is chosen by a substring of the exception message and only on desktop.
            // That case is not recorded as a failed attempt, while every other rejection below is.
            if (profileChecker.isDesktop() && message.contains("Remote authentication unavailable")) {
                loggingService.logInfo("Desktop login remote auth unavailable: " + message);
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body(new ApiErrorResponse(false,
                                "Remote authentication is temporarily unavailable. Please try again.",
                                "ERR03"));
            }
            loggingService.logInfo("Desktop login rejected: " + message);
            if (loginAttemptRecorder != null) {
                loginAttemptRecorder.recordFailure(loginRequest.getEmail(), request);
            }
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(invalidCredentialsResponse());
        }
        catch (DisabledException ex) {
            // A disabled account: a separate status and clear text, not "invalid credentials".
            loggingService.logInfo("Login refused, access closed: " + loginRequest.getEmail());
            // Unlike bad credentials, a disabled account is not recorded as a failed attempt.
            return ResponseEntity
                    .status(HttpStatus.FORBIDDEN)
                    .body(accessDisabledResponse());
        }
         catch (Exception ex) {
            // Every other exception lands here. That includes bad credentials from the
            // AuthenticationManager, a missing local user and a stored userId that is not a UUID.
            // Each becomes 401 ERR04 and, when the recorder exists, a failure keyed by the email
            // as typed.
            loggingService.logException(ex);
            if (loginAttemptRecorder != null) {
                loginAttemptRecorder.recordFailure(loginRequest.getEmail(), request);
            }
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(invalidCredentialsResponse());
        }
    }

    /**
     * Explanation for a closed account instead of "invalid credentials": access was closed by an
     * administrator, and resetting the password will not help.
     */
    private static ApiErrorResponse accessDisabledResponse() {
        // Same argument layout as the lockout answer: success flag, message, code, two user-facing
        // texts, an action keyword, and an empty extra map.
        return new ApiErrorResponse(
                false,
                "Access to this account is closed. Please contact your administrator.",
                "ERR_ACCESS_DISABLED",
                "Вход закрыт",
                "Доступ к этой учётной записи закрыт администратором. "
                        + "Пароль здесь ни при чём — обратитесь к администратору вашей организации.",
                "CONTACT_ADMINISTRATOR",
                java.util.Map.of()
        );
    }

    private static ApiErrorResponse invalidCredentialsResponse() {
        // Returned by both credential-failure handlers of authenticateUser. Its extra map tells
        // the client that account discovery is supported through /v1/mobile/config with the
        // try-in-order strategy.
        return new ApiErrorResponse(
                false,
                "Invalid email or password",
                "ERR04",
                "Не удалось войти",
                "Проверьте e-mail и пароль. Если аккаунт был создан в другом продукте, приложение попробует найти подходящий сервер автоматически.",
                "CHECK_CREDENTIALS_OR_DISCOVER_ACCOUNT",
                java.util.Map.of(
                        "authDiscovery", java.util.Map.of(
                                "supported", true,
                                "configEndpoint", "/v1/mobile/config",
                                "strategy", "try-in-order"
                        )
                )
        );
    }


    /**
     * Second step if 2FA is enabled:
     *  - The client passes { "userId": "...", "code": "123456" }
     *  - If TOTP is valid, we return a final JWT token.
     */
    @PostMapping("/v1/login/twofactor")
    @Operation(summary = "Confirm 2FA code (step 2). If valid, returns JWT token.")
    public ResponseEntity<?> confirmTwoFactor(
            @RequestBody Map<String, String> body,
            @RequestParam(value = "deviceId", required = false) String deviceId,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        try {
            desktopAuthPolicyService.assertLocalAuthAllowed();
            // userId is the value returned by the first login step. A malformed UUID or an unknown
            // user throws into the generic handler and is answered with 401 ERR04, the same as
            // other failures.
            String userIdStr = body.get("userId");
            String code = body.get("code");
            if (userIdStr == null || code == null) {
                // Missing fields give a plain-string 400, without an ApiErrorResponse.
                return ResponseEntity.badRequest().body("Missing userId or code");
            }
            UUID userId = UUID.fromString(userIdStr);
            User user = userService.findUserOrThrow(userId);

            if (user.isDeletedOrAccessDisabled()) {
                loggingService.logInfo("2FA login refused, access closed: " + user.getEmail());
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(accessDisabledResponse());
            }

            if (!user.isTwoFactorEnabled()) {
                return ResponseEntity.badRequest().body("2FA is not enabled for this user");
            }

            if (user.getTotpSecret() == null) {
                return ResponseEntity.badRequest().body("No TOTP secret found for this user");
            }

            // Temporary lockout after repeated failed attempts applies to the second step as well.
            if (loginLockoutService != null) {
                // Keyed by the user's stored email and checked after the account checks but before
                // the code is verified, so a locked user cannot keep trying codes.
                Optional<Long> wait = loginLockoutService.lockedForSeconds(user.getEmail());
                if (wait.isPresent()) {
                    loggingService.logInfo("2FA login temporarily locked after repeated failures. waitSeconds=" + wait.get());
                    return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                            .body(new ApiErrorResponse(false, "Too many failed attempts", "ERR888",
                                    "Слишком много попыток входа",
                                    "Вход временно закрыт. Попробуйте через " + Math.max(1, wait.get() / 60) + " мин.",
                                    "WAIT_AND_RETRY",
                                    Map.of("retryAfterSeconds", wait.get())));
                }
            }

            // A wrong code is recorded as a failure under the stored email and answered with 401
            // ERR43.
            boolean codeOk = totpService.checkTotp(user.getTotpSecret(), code);

            if (!codeOk) {
                if (loginAttemptRecorder != null) {
                    loginAttemptRecorder.recordFailure(user.getEmail(), request);
                }
                loggingService.logInfo("Invalid 2FA code for user: " + user.getEmail());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ApiErrorResponse(false, "Invalid TOTP code", "ERR43"));
            }

            // The device id is resolved only after the code passes, so failed attempts leave no
            // device record, cookie or refresh token behind.
            deviceId = ensureDeviceId(deviceId);

            // If code is valid, issue final JWT
            String token = tokenProvider.generateTokenFromUserId(user.getId());
            setAuthCookies(response, token, deviceId);
            Optional<RefreshTokenService.IssueResult> refreshIssue =
                    tryIssueRefreshToken(response, user.getId(), deviceId, request);
            deviceService.upsertFromRequest(user.getId(), deviceId, request);
            // A contact invite kept from the first login step is accepted only after the 2FA code passed.
            ContactInviteSecondStep.take(request, response, user.getId())
                    .ifPresent(invite -> acceptContactInvite(invite, user));

            loggingService.logInfo("User " + user.getEmail() + " successfully completed 2FA login");
            return ResponseEntity.ok(authResponse(token, refreshIssue.orElse(null)));

        }  catch (Exception e) {
            loggingService.logException(e);
            // If something fails, say "Invalid login or 2FA code"
            return ResponseEntity
                    .status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Invalid login or 2FA code", "ERR04"));
        }
    }

    /**
     * Issue new access token using refresh token (from cookie or body).
     */
    @PostMapping("/v1/auth/refresh")
    @Operation(summary = "Refresh access token using refresh token")
    public ResponseEntity<?> refreshAccessToken(
            @CookieValue(value = "refreshToken", required = false) String refreshTokenCookie,
            @RequestBody(required = false) Map<String, String> body,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        // The cookie wins. The body is read only when the cookie is missing or blank, so a client
        // without cookies can send the token in JSON.
        String refreshToken = refreshTokenCookie;
        if ((refreshToken == null || refreshToken.isBlank()) && body != null) {
            refreshToken = body.get("refreshToken");
        }
        if (refreshToken == null || refreshToken.isBlank()) {
            // Without any token, the answer is 401 ERR05 and the refresh token store is never
            // called.
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Invalid token or token already expired.", "ERR05"));
        }
        try {
            // If the user is no longer found, the refresh cookie is cleared and all refresh tokens are revoked.
            RefreshTokenService.RotateResult rotated = refreshTokenService.rotate(refreshToken, request);
            // A one-element lookup serves as an existence check. When the user is gone, the token
            // just produced by rotate is revoked along with all others, and no access token is
            // issued.
            if (userService.findUsersByIdsSafe(List.of(rotated.userId())).isEmpty()) {
                clearRefreshTokenCookie(response);
                refreshTokenService.revokeAllForUser(rotated.userId());
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(accessDisabledResponse());
            }
            String accessToken = tokenProvider.generateTokenFromUserId(rotated.userId());
            // The device id comes from the rotation result rather than from the request.
            String deviceId = ensureDeviceId(rotated.deviceId());
            setAuthCookies(response, accessToken, deviceId);
            // The new refresh cookie gets the rotated expiry, and the RotateResult overload of
            // authResponse reports the same token and expiry in the body.
            setRefreshTokenCookie(response, rotated.refreshToken(), rotated.expiresAt());
            deviceService.upsertFromRequest(rotated.userId(), deviceId, request);
            return ResponseEntity.ok(authResponse(accessToken, rotated));
        } catch (RefreshTokenService.InvalidRefreshTokenException | RefreshTokenService.RefreshTokenReplayException e) {
            clearRefreshTokenCookie(response);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Invalid token or token already expired.", "ERR05"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
        }
    }

    /**
     * Desktop: switch the active server without re-prompting credentials.
     *
     * Counterpart of {@code /v1/login} with {@code serverUrl}: the active authenticated session for the
     * server is picked, {@code server} mode is set and fresh auth cookies are issued for its user id.
     *
     * If no authenticated session exists for the requested server — return 401.
     */
    @PostMapping("/desktop/auth/switch")
    @Operation(summary = "Switch desktop session to another already-authenticated server")
    public ResponseEntity<?> switchDesktopServer(
            @RequestParam("serverUrl") String serverUrl,
            @CookieValue(value = "deviceId", required = false) String deviceIdCookie,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        try {
            // This endpoint answers 404 outside the desktop profile, so server deployments reject
            // it as if it did not exist.
            if (!profileChecker.isDesktop()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false,
                                "Desktop-only endpoint",
                                "ERR_DESKTOP_AUTH_REQUIRED"));
            }
            if (serverUrl == null || serverUrl.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "serverUrl is required", "ERR_DESKTOP_AUTH_REQUIRED"));
            }
            AuthDataService authDataService = authDataServiceProvider.getIfAvailable();
            if (authDataService == null) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body(new ApiErrorResponse(false,
                                "Desktop auth not initialised",
                                "ERR_DESKTOP_AUTH_REQUIRED"));
            }
            // The device id comes from the deviceId cookie, not from a request parameter.
            String deviceId = ensureDeviceId(deviceIdCookie);
            // Unlike login, the session is looked up only through AuthDataService, using the
            // trimmed serverUrl without stripping trailing slashes, and no password is checked.
            Optional<AuthData> existing = authDataService.getActiveAuthenticatedAuthData(serverUrl.trim());
            if (existing.isEmpty()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ApiErrorResponse(false,
                                "No authenticated account for " + serverUrl,
                                "ERR_DESKTOP_AUTH_REQUIRED"));
            }
            AuthData storedAuth = existing.get();
            if (storedAuth.getUserId() == null || storedAuth.getUserId().isBlank()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ApiErrorResponse(false,
                                "Stored auth for " + serverUrl + " is missing userId",
                                "ERR_DESKTOP_AUTH_REQUIRED"));
            }
            // A userId that is not a UUID throws IllegalArgumentException, which ends in the
            // generic 500 handler. A NoSuchElementException from the lookup gives 401 with its
            // message.
            UUID serverUserId = UUID.fromString(storedAuth.getUserId().trim());
            User serverUser = userService.findUserOrThrow(serverUserId);

            // As in the desktop login path, the mode is set to server before the token is issued
            // and the orchestrator is notified after the cookies are set.
            externalConfig.setMode("server");
            String token = tokenProvider.generateTokenFromUserId(serverUserId);
            setAuthCookies(response, token, deviceId);
            Optional<RefreshTokenService.IssueResult> refreshIssue =
                    tryIssueRefreshToken(response, serverUser.getId(), deviceId, request);
            deviceService.upsertFromRequest(serverUser.getId(), deviceId, request);
            // If the sync orchestrator is available, notify it of the new login.
            DesktopSyncOrchestrator orchestrator = desktopSyncOrchestratorProvider.getIfAvailable();
            if (orchestrator != null) orchestrator.onLoginSuccess();
            return ResponseEntity.ok(authResponse(token, refreshIssue.orElse(null)));
        } catch (NoSuchElementException e) {
            loggingService.logInfo("switchDesktopServer: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_DESKTOP_AUTH_REQUIRED"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
        }
    }

    /**
     * Revokes in up to three ways: the refresh token from the cookie, every refresh token of this
     * user for the device named by the headers or cookie, and the presented access token through
     * the blacklist.
     */
    @PostMapping("/v1/auth/logout")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Logout current session and revoke refresh token for current device")
    public ResponseEntity<?> logoutCurrentSession(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestHeader(value = "Authorization", required = false) String authHeader,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        try {
            String refreshToken = getCookieValue(request, "refreshToken");
            refreshTokenService.revokeByRefreshToken(currentUser.getId(), refreshToken);

            String deviceId = getDeviceIdFromRequest(request);
            if (deviceId != null && !deviceId.isBlank()) {
                // The device id from the request goes through ensureDeviceId, so revocation uses
                // the same form of id that issuing used.
                refreshTokenService.revokeByUserAndDevice(currentUser.getId(), ensureDeviceId(deviceId));
            }

            String accessToken = extractAccessToken(authHeader, request);
            // Only a token that still validates is blacklisted. Its expiry is passed in epoch
            // milliseconds; when there is none, the single-argument form is used.
            if (accessToken != null && tokenProvider.validateToken(accessToken)) {
                Date exp = tokenProvider.getExpirationFromJWT(accessToken);
                if (exp != null) {
                    tokenBlacklistService.blacklistToken(accessToken, exp.getTime());
                } else {
                    tokenBlacklistService.blacklistToken(accessToken);
                }
            }

            // Cookies are cleared even when no refresh token, device id or access token was found.
            clearAuthCookies(response);
            return ResponseEntity.ok(new ApiErrorResponse(true, "Logged out successfully", "SUCCESS"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
        }
    }

    @GetMapping("/v1/mode")
    @Operation(summary = "Get current mode (desktop/server/unknown)")
    public ResponseEntity<RunMode> getCurrentMode() {
        // Desktop wins when both profile checks are true. SAAS is reported only for the server
        // profile with the SaaS flag set, and UNKNOWN when neither profile matches.
        RunMode mode = RunMode.UNKNOWN;
        if (profileChecker.isDesktop()) {
            mode = RunMode.DESKTOP;
        } else if (profileChecker.isServer()) {
            mode = externalConfig.isSaas() ? RunMode.SAAS : RunMode.SERVER;
        }
        return ResponseEntity.ok(mode);
    }

    @GetMapping("/health")
    public ResponseEntity<String> healthCheck() {
        return ResponseEntity.ok("OK");
    }


    /**
     * A stored desktop session is reused only if the local user has no password hash,
     * or the given password matches it.
     */
    private boolean isDesktopReuseCredentialAcceptable(AuthData authData, String password) {
        // No local password hash means the session is reused. A stored hash with a blank password
        // means it is not. Otherwise the password encoder decides. Any exception, such as a userId
        // that is not a UUID or a missing local user, also means no reuse, so login falls back to
        // remote authentication.
        if (authData == null || authData.getUserId() == null) {
            return false;
        }

        try {
            User localUser = userService.findUserOrThrow(UUID.fromString(authData.getUserId().trim()));
            String storedHash = localUser.getPassword();

            if (storedHash == null || storedHash.isBlank()) {
                return true;
            }

            if (password == null || password.isBlank()) {
                return false;
            }

            boolean matches = passwordEncoder.matches(password, storedHash);
            if (!matches) {
                loggingService.logInfo("Desktop login: cached session not reused, password does not match local credentials");
            }
            return matches;
        } catch (Exception e) {
            loggingService.logInfo("Desktop login: cached session not reused, local credential check failed with "
                    + e.getClass().getSimpleName());
            return false;
        }
    }

    private void setAuthCookies(HttpServletResponse response, String accessToken, String deviceId) {
        // On desktop the domain is null, so both cookies are host-only. Elsewhere it is derived
        // from the current request and the configured domain. The Secure flag follows the SSL
        // setting, and both cookies are HttpOnly with SameSite Lax.
        String domain = profileChecker.isDesktop()
                ? null
                : CookieUtil.domainForCurrentRequest(externalConfig.getLayersDomain());
        boolean secure = externalConfig.isSslEnabled();
        // Access cookie lives as long as the access token; the deviceId cookie lives 30 days.
        long accessTtl = tokenProvider.getAccessTokenTtlSeconds();
        CookieUtil.setCookie(response, "accessToken", accessToken, domain, "/", accessTtl, true, secure, "Lax");
        CookieUtil.setCookie(response, "deviceId", ensureDeviceId(deviceId), domain, "/", 2_592_000L, true, secure, "Lax");
    }

    private Optional<RefreshTokenService.IssueResult> tryIssueRefreshToken(
            HttpServletResponse response,
            UUID userId,
            String deviceId,
            HttpServletRequest request
    ) {
        try {
            // Issues and stores the refresh token and then sets its cookies. The result feeds
            // authResponse; an empty Optional makes the response carry only the access token and
            // its TTL.
            RefreshTokenService.IssueResult issue = refreshTokenService.issue(userId, deviceId, request);
            setRefreshTokenCookie(response, issue.refreshToken(), issue.expiresAt());
            return Optional.of(issue);
        } catch (Exception e) {
            // Login still succeeds without a refresh token.
            loggingService.logException(e);
            return Optional.empty();
        }
    }

    /**
     * With a refresh result, the body carries the refresh token, the seconds left as of this
     * moment and the expiry as an ISO-8601 instant. Without one, it carries only the access token
     * and its TTL.
     */
    private JwtAuthenticationResp authResponse(String accessToken, RefreshTokenService.IssueResult refreshIssue) {
        if (refreshIssue == null) {
            return new JwtAuthenticationResp(accessToken, tokenProvider.getAccessTokenTtlSeconds());
        }
        return new JwtAuthenticationResp(
                accessToken,
                tokenProvider.getAccessTokenTtlSeconds(),
                refreshIssue.refreshToken(),
                secondsUntil(refreshIssue.expiresAt()),
                isoInstant(refreshIssue.expiresAt())
        );
    }

    /**
     * Mirrors the IssueResult overload for refreshAccessToken, because RotateResult is a separate
     * type with the same accessors used here.
     */
    private JwtAuthenticationResp authResponse(String accessToken, RefreshTokenService.RotateResult refreshIssue) {
        if (refreshIssue == null) {
            return new JwtAuthenticationResp(accessToken, tokenProvider.getAccessTokenTtlSeconds());
        }
        return new JwtAuthenticationResp(
                accessToken,
                tokenProvider.getAccessTokenTtlSeconds(),
                refreshIssue.refreshToken(),
                secondsUntil(refreshIssue.expiresAt()),
                isoInstant(refreshIssue.expiresAt())
        );
    }

    /**
     * Returns whole seconds, truncated and never negative. An expiry 90.9 seconds ahead gives 90;
     * one already past gives 0; null gives 0.
     */
    private long secondsUntil(Date date) {
        if (date == null) {
            return 0L;
        }
        return Math.max(0L, (date.getTime() - System.currentTimeMillis()) / 1000L);
    }

    private String isoInstant(Date date) {
        // Instant.toString prints UTC in ISO-8601 form ending in Z.
        return date == null ? null : date.toInstant().toString();
    }

    private void setRefreshTokenCookie(HttpServletResponse response, String refreshToken, java.util.Date expiresAt) {
        // The path scope means the browser sends the refresh cookie only to requests under
        // /v1/auth, which covers refresh and logout, and under /mcp/oauth, not to other API calls.
        // Max age is the number of seconds left until expiry, computed the same way as
        // secondsUntil, and 0 when the expiry is missing or past.
        String domain = profileChecker.isDesktop()
                ? null
                : CookieUtil.domainForCurrentRequest(externalConfig.getLayersDomain());
        boolean secure = externalConfig.isSslEnabled();
        long ttlSeconds = 0L;
        if (expiresAt != null) {
            ttlSeconds = Math.max(0L, (expiresAt.getTime() - System.currentTimeMillis()) / 1000L);
        }
        CookieUtil.setCookie(response, "refreshToken", refreshToken, domain, "/v1/auth", ttlSeconds, true, secure, "Lax");
        // The same HttpOnly cookie is also sent under the MCP OAuth path.
        CookieUtil.setCookie(response, "refreshToken", refreshToken, domain, "/mcp/oauth", ttlSeconds, true, secure, "Lax");
    }

    private void clearRefreshTokenCookie(HttpServletResponse response) {
        boolean secure = externalConfig.isSslEnabled();
        // A cookie is removed only when the name, domain and path of the deletion match those used
        // when it was set. Every domain variant is therefore combined with each path the refresh
        // cookie may carry.
        for (String domain : cookieDomainsForCleanup()) {
            CookieUtil.deleteCookie(response, "refreshToken", domain, "/v1/auth", true, secure, "Lax");
            CookieUtil.deleteCookie(response, "refreshToken", domain, "/v1/auth/refresh", true, secure, "Lax");
            CookieUtil.deleteCookie(response, "refreshToken", domain, "/mcp/oauth", true, secure, "Lax");
        }
    }

    /**
     * Deletes the auth cookies under every domain variant they may have been set with
     * (configured domain, with and without a leading dot, and host-only).
     */
    private void clearAuthCookies(HttpServletResponse response) {
        boolean secure = externalConfig.isSslEnabled();
        for (String domain : cookieDomainsForCleanup()) {
            // The accessToken and deviceId cookies use path "/". The refresh cookie is deleted
            // here under /v1/auth and /v1/auth/refresh.
            CookieUtil.deleteCookie(response, "accessToken", domain, "/", true, secure, "Lax");
            CookieUtil.deleteCookie(response, "deviceId", domain, "/", true, secure, "Lax");
            CookieUtil.deleteCookie(response, "refreshToken", domain, "/v1/auth", true, secure, "Lax");
            CookieUtil.deleteCookie(response, "refreshToken", domain, "/v1/auth/refresh", true, secure, "Lax");
        }
    }

    private List<String> cookieDomainsForCleanup() {
        // A configured "example.com" yields ["example.com", ".example.com", null], and
        // ".example.com" yields [".example.com", "example.com", null]. On desktop the list is just
        // [null]. The LinkedHashSet drops duplicates, including the second null, and keeps
        // insertion order.
        String configured = profileChecker.isDesktop()
                ? null
                : CookieUtil.domainForCurrentRequest(externalConfig.getLayersDomain());
        LinkedHashSet<String> domains = new LinkedHashSet<>();
        domains.add(configured);
        if (configured != null && !configured.isBlank()) {
            String trimmed = configured.trim();
            if (!trimmed.isEmpty()) {
                domains.add(trimmed);
                if (trimmed.startsWith(".")) {
                    domains.add(trimmed.substring(1));
                } else {
                    domains.add("." + trimmed);
                }
            }
        }
        // Host-only cookies.
        domains.add(null);
        return new ArrayList<>(domains);
    }

    private String getDeviceIdFromRequest(HttpServletRequest request) {
        if (request == null) return null;
        // The X-Device-Id header is checked first, then the alternate device-id header, then the
        // deviceId cookie. Values are trimmed and blank ones skipped, so null means no usable id
        // was sent.
        String headerDeviceId = request.getHeader("X-Device-Id");
        if (headerDeviceId != null && !headerDeviceId.isBlank()) {
            return headerDeviceId.trim();
        }
        String layersHeaderDeviceId = request.getHeader("X-Layers-Device-Id");
        if (layersHeaderDeviceId != null && !layersHeaderDeviceId.isBlank()) {
            return layersHeaderDeviceId.trim();
        }
        String fromCookie = getCookieValue(request, "deviceId");
        return fromCookie != null && !fromCookie.isBlank() ? fromCookie.trim() : null;
    }

    private String extractAccessToken(String authHeader, HttpServletRequest request) {
        // The "Bearer " prefix is case-sensitive and includes the space. "Bearer abc " yields
        // "abc", while "bearer abc", or "Bearer " with nothing after it, falls back to the
        // accessToken cookie.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            String token = authHeader.substring(7).trim();
            if (!token.isBlank()) return token;
        }
        String fromCookie = getCookieValue(request, "accessToken");
        return fromCookie != null && !fromCookie.isBlank() ? fromCookie.trim() : null;
    }

    private static String getCookieValue(HttpServletRequest request, String name) {
        if (request == null || name == null) return null;
        Cookie[] cookies = request.getCookies();
        if (cookies == null) return null;
        // Returns the first cookie with exactly this name. When several share the name, for
        // example under different paths, the order the container reports decides.
        for (Cookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * Link for the confirmation email. {@code next} is appended only if {@link ConfirmReturnPath}
     * accepts the return URL.
     */
    static String confirmationLink(String appBase, String uuid, String returnUrl) {
        String link = appBase + "/v1/confirm?uuid=" + uuid;
        String next = ConfirmReturnPath.clean(returnUrl);
        return next == null ? link : link + "&next=" + java.net.URLEncoder.encode(next, StandardCharsets.UTF_8);
    }

    /**
     * Where to redirect a freshly confirmed user. Without a valid {@code next} — the app base;
     * otherwise the cleaned path ({@link ConfirmReturnPath}) appended to the app base.
     */
    static String confirmedTarget(String appBase, String next) {
        String path = ConfirmReturnPath.clean(next);
        String base = appBase == null ? "" : appBase.replaceAll("/+$", "");
        return path == null ? appBase : base + path;
    }

    /**
     * Minimal page that {@code GET /v1/confirm} serves to a browser. On success it shows a short note and
     * redirects to the app after a few seconds; on failure it explains the dead link and offers to request
     * a fresh one. Self-contained inline HTML.
     */
    private static String buildConfirmResultHtml(boolean success, String appBase) {
        // On success, confirmEmail passes confirmedTarget as appBase, and a meta refresh sends the
        // browser there after 3 seconds. On failure, the form posts JSON to /v1/confirm/resend
        // through fetch. When the fetch resolves, whatever the status, the form is hidden and the
        // neutral note shown, matching that endpoint's uniform answer.
        String title = success ? "Адрес подтверждён" : "Ссылка недействительна";
        String heading = success ? "Адрес подтверждён" : "Подтвердить не удалось";
        String message = success
                ? "Готово. Можно входить и работать."
                : "Ссылка уже использована или устарела. Введите адрес — пришлём новую.";
        String redirect = success
                ? "<meta http-equiv=\"refresh\" content=\"3;url=" + appBase + "\">"
                : "";
        String cta = success
                ? "Открываем приложение…"
                : "<form method=\"post\" action=\"/v1/confirm/resend\" onsubmit=\"return send(event)\">"
                    + "<input name=\"email\" type=\"email\" required placeholder=\"pochta@example.com\" "
                    + "style=\"width:100%;padding:10px;border:1px solid #d1d5db;border-radius:8px;font-size:15px\">"
                    + "<button type=\"submit\" style=\"margin-top:10px;width:100%;padding:10px;border:0;border-radius:8px;"
                    + "background:#228be6;color:#fff;font-size:15px;cursor:pointer\">Прислать новую ссылку</button></form>"
                    + "<p id=\"sent\" style=\"display:none\">Если такой адрес есть и он ещё не подтверждён, письмо отправлено.</p>"
                    + "<script>function send(e){e.preventDefault();var f=e.target;fetch('/v1/confirm/resend',"
                    + "{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify("
                    + "{email:f.email.value})}).then(function(){f.style.display='none';"
                    + "document.getElementById('sent').style.display='block';});return false;}</script>"
                    + "<p><a href=\"" + appBase + "\">Вернуться к входу</a></p>";
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>" + redirect
                + "<style>body{font-family:-apple-system,Segoe UI,sans-serif;max-width:480px;margin:80px auto;"
                + "padding:0 24px;color:#1f2937;text-align:center}h1{font-size:22px;margin:16px 0 8px}"
                + "p{color:#6b7280;line-height:1.5}a{color:#228be6;text-decoration:none}"
                + "</style></head><body><div style=\"font-size:48px\">"
                + (success ? "&#9989;" : "&#10060;") + "</div>"
                + "<h1>" + heading + "</h1><p>" + message + "</p>"
                + "<p>" + cta + "</p></body></html>";
    }
}
