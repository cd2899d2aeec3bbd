/*
 * Serves the signed-in user's own account over REST under /v1/: reading and editing the profile,
 * setting, changing and checking the local password, issuing a token, logging out, deleting the
 * account, looking up other users' public profiles, and setting up TOTP two-factor login. Several
 * handlers load the User through UserService by the principal's id, refuse deleted or
 * access-disabled accounts, and turn failures into ApiErrorResponse bodies that carry an HTTP
 * status and a string code. The desktop, retention and enrichment beans may be absent, so every
 * use of them is guarded by a null check. Logout and password change look up the device id in the
 * same order, and logout ends by expiring the auth cookies on every domain variant. TOTP needs its
 * calls in order: init stores a secret with the flag off, verify switches the flag on, and disable
 * clears both.
 */
package com.eldanix.controller;

import com.eldanix.accountretention.AccountRetentionService;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.ProfileChecker;
import com.eldanix.desktop.auth.DesktopRemoteAccountDeletionService;
import com.eldanix.desktop.sync.DesktopUserProfileHydrationService;
import com.eldanix.dto.UserProfileDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.User;
import com.eldanix.payload.ProfilePicture;
import com.eldanix.payload.request.ChangePasswordRequest;
import com.eldanix.payload.request.PasswordRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.UserResponse;
import com.eldanix.profile.ProfileLegacyEnricher;
import com.eldanix.security.CookieUtil;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.RefreshTokenService;
import com.eldanix.security.TokenBlacklistService;
import com.eldanix.security.UserPrincipal;
import com.eldanix.security.WorkspaceTokenScopeFilter;
import com.eldanix.service.EmailImmutableException;
import com.eldanix.service.TaskCalendarFeedPresentationService;
import com.eldanix.service.TaskCalendarFeedService;
import com.eldanix.service.TotpService;
import com.eldanix.service.UserService;
import com.eldanix.util.UserAvatarUrl;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The UserController class serves as a RESTful endpoint for handling user-related operations.
 * It provides several endpoints for managing user profiles.
 * <p>
 * This class interacts with the UserService to perform the required operations and ensures
 * that only accessible data is returned as per application security policies.
 */
@RestController
@RequestMapping(value = "/v1/")
@RequiredArgsConstructor
@Tag(name = "User", description = "User management and profile endpoints")
public class UserController {
    /**
     * Every final field is filled by the Lombok-generated constructor, so each one is required at
     * startup. The four field-injected services further down are optional and stay null when no
     * bean exists.
     */
    private final UserService userService;
    private final TokenBlacklistService tokenBlacklistService;
    private final com.eldanix.security.JwtTokenProvider tokenProvider;
    private final RefreshTokenService refreshTokenService;
    private final LoggingService loggingService;
    private final TotpService totpService;
    private final com.eldanix.device.DeviceService deviceService;
    private final ProfileChecker profileChecker;
    private final ExternalConfig externalConfig;
    private final TaskCalendarFeedService taskCalendarFeedService;
    private final TaskCalendarFeedPresentationService taskCalendarFeedPresentationService;

    /**
     * Optional hook: hydrates requested users from the active server on desktop.
     */
    @Autowired(required = false)
    private DesktopUserProfileHydrationService desktopUserProfileHydrationService;

    /**
     * Optional: desktop account deletion on the remote server.
     */
    @Autowired(required = false)
    private DesktopRemoteAccountDeletionService desktopRemoteAccountDeletionService;

    /** Optional: starts retention only after local deletion. */
    @Autowired(required = false)
    private AccountRetentionService accountRetentionService;

    /** Optional: profile enrichment. */
    @Autowired(required = false)
    private ProfileLegacyEnricher profileLegacyEnricher;

    /**
     * Returns the full self profile and refreshes the access-token cookie. The profile holds
     * workspaces with invitations, an optional calendar feed summary and optional enrichment.
     * Deleted or access-disabled accounts get 403 ERR45 even with a valid principal. A missing
     * user maps to 404 and any other exception to 500 ERR03.
     */
    @GetMapping("/me")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Get current user profile")
    public ResponseEntity<Object> getMe(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            HttpServletResponse response) {

        // Guards against a null principal resolved by @CurrentUser and answers 401 instead of
        // failing on getId.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }

        try {
            User user = userService.findUserOrThrow(currentUser.getId());

            if (user.isDeletedOrAccessDisabled()) {
                loggingService.logInfo("Attempted profile access with deleted account: " + user.getEmail());
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "This account has been deleted", "ERR45"));
            }

            // Workspaces are fetched by the principal's id and passed to buildUserResponse
            // together with the loaded entity.
            UserResponse userResponse = userService.buildUserResponse(
                    user,
                    userService.getUserWorkspacesWithInvitations(currentUser.getId())
            );
            // applyTo receives the response before the calendar feed and enrichment are added, so
            // the fields set by those later steps do not pass through it.
            WorkspaceTokenScopeFilter.applyTo(userResponse);

            // A personal feed is converted and attached only when one exists; with no feed the
            // field is left as buildUserResponse set it.
            taskCalendarFeedService.getPersonalFeed(currentUser.getId())
                    .map(taskCalendarFeedPresentationService::toSummaryResponse)
                    .ifPresent(userResponse::setTaskCalendarFeed);

            // Without an enricher bean this step is skipped and the response goes out as built so
            // far.
            if (profileLegacyEnricher != null) {
                profileLegacyEnricher.enrich(userResponse, user);
            }

            // The cookie is written only after the body is fully assembled, so the 403, 404 and
            // 500 paths never set it. An exception thrown inside this call still falls to the
            // generic 500 handler.
            userService.setAccessTokenCookie(user, response);

            loggingService.logInfo("User profile retrieved successfully for userId: " + currentUser.getId());
            return ResponseEntity.ok(userResponse);

        } catch (NoSuchElementException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_USER_NOT_FOUND"));

        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError();
        }
    }


    /**
     * Sets the first local password for an account that has none and answers 204. An existing
     * password gives 409 ERR_PASSWORD_ALREADY_SET, which leaves changes to /change-password, where
     * the current password is checked.
     */
    @PostMapping("/me/password")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Set local password for current user")
    public ResponseEntity<Object> setMyPassword(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @Valid @RequestBody PasswordRequest req
    ) {
        try {
            User user = userService.findUserOrThrow(currentUser.getId());

            if (user.isDeletedOrAccessDisabled()) {
                loggingService.logInfo("Attempted password set with deleted account: " + user.getEmail());
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "This account has been deleted", "ERR45"));
            }

            // A null and a whitespace-only password both count as unset; changePassword uses the
            // same test with the opposite outcome.
            boolean passwordSet = user.getPassword() != null && !user.getPassword().isBlank();
            if (passwordSet) {
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(new ApiErrorResponse(false, "Password already set", "ERR_PASSWORD_ALREADY_SET"));
            }

            userService.setNewPassword(user, req.getPassword());

            loggingService.logInfo("Password set successfully for userId: " + currentUser.getId());
            return ResponseEntity.noContent().build();

        } catch (NoSuchElementException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_USER_NOT_FOUND"));

        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError();
        }
    }

    /**
     * Issues a fresh JWT for the current user and returns it as the raw response body. Unlike
     * getMe it writes no cookie. Deleted or access-disabled accounts get 403 ERR45.
     */
    @GetMapping("/token")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> getToken(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            HttpServletResponse response) {

        try {
            User user = userService.findUserOrThrow(currentUser.getId());

            if (user.isDeletedOrAccessDisabled()) {
                loggingService.logInfo("Attempted profile access with deleted account: " + user.getEmail());
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "This account has been deleted", "ERR45"));
            }

            String jwt = tokenProvider.generateTokenFromUserId(user.getId());

            return ResponseEntity.ok(jwt);

        } catch (NoSuchElementException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_USER_NOT_FOUND"));

        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError();
        }
    }


    /**
     * Accepts the same partial update on both PATCH and POST and passes the untyped map straight
     * to UserService.updateUserProfile, which decides which keys apply. The success body reuses
     * ApiErrorResponse with success true and code 1, the same shape other success replies here
     * use.
     */
    @PreAuthorize("isAuthenticated()")
    @RequestMapping(
            value = "/me/update-profile",
            method = {RequestMethod.PATCH, RequestMethod.POST}
    )
        @Operation(summary = "Update current user profile")
    public ResponseEntity<Object> updateUserProfile(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody Map<String, Object> updates) {
        try {
            userService.updateUserProfile(currentUser.getId(), updates);
            loggingService.logInfo("User profile updated successfully for userId: " + currentUser.getId());
            return ResponseEntity.ok(new ApiErrorResponse(true, "User profile updated successfully", "1"));

        } catch (EmailImmutableException immutable) {
            // A rejected email change maps to ERR_EMAIL_IMMUTABLE. This handler is listed before
            // the IllegalArgumentException handler, which reports every other such exception as a
            // nickname conflict, ERR4031.
            loggingService.logInfo("ERR_EMAIL_IMMUTABLE on update profile for userId: " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false,
                            "Email cannot be changed here: it is the account identifier.",
                            "ERR_EMAIL_IMMUTABLE"));

        } catch (IllegalArgumentException ee) {
            loggingService.logInfo("ERR4031 on update profile for userId: " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "Update nickname in use", "ERR4031"));

        } catch (NoSuchElementException ex) {
            // On this endpoint a missing user is reported with code ERR10.
            loggingService.logInfo("User not found on update profile for userId: " + currentUser.getId());
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR10"));

        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError();
        }
    }

    /**
     * Changes an existing local password after checking the current one, then revokes the other
     * device sessions. Both steps run in one transaction, so the password write and the revocation
     * commit together or not at all.
     */
    @PostMapping("/change-password")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @Operation(summary = "Change current user's password")
    public ResponseEntity<Object> changePassword(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @Valid @RequestBody ChangePasswordRequest req,
            HttpServletRequest request
    ) {
        try {
            User user = userService.findUserOrThrow(currentUser.getId());

            if (user.isDeletedOrAccessDisabled()) {
                loggingService.logInfo("Attempted change-password with deleted account: " + user.getEmail());
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "This account has been deleted", "ERR45"));
            }

            // Accounts without a local password get 409 and are pointed at /v1/me/password, which
            // only works while no password exists.
            boolean passwordSet = user.getPassword() != null && !user.getPassword().isBlank();
            if (!passwordSet) {
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(new ApiErrorResponse(false, "Password is not set. Use /v1/me/password to set it.", "PASSWORD_NOT_SET_USE_SET_PASSWORD"));
            }

            String currentPassword = req.getCurrentPassword();
            String newPassword = req.getNewPassword();

            // Compares the plain request strings before validateUserPassword is called. For
            // example, a current and a new password that are both "abc" give 400
            // NEW_PASSWORD_SAME_AS_OLD without any password lookup.
            if (newPassword != null && currentPassword != null && newPassword.equals(currentPassword)) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "New password must be different from current password", "NEW_PASSWORD_SAME_AS_OLD"));
            }

            // The confirmation is optional: a null confirmNewPassword skips this check, while a
            // present one must equal the new password exactly.
            if (req.getConfirmNewPassword() != null && !req.getConfirmNewPassword().equals(newPassword)) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "New password confirmation does not match", "PASSWORD_VALIDATION_FAILED"));
            }

            // The current password is verified only after the cheaper request checks pass. A wrong
            // value gives 400 INVALID_CURRENT_PASSWORD with nothing written.
            boolean matches = userService.validateUserPassword(user.getId(), currentPassword);
            if (!matches) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Invalid current password", "INVALID_CURRENT_PASSWORD"));
            }

            // The new password is written before the device revocation. If the revocation throws,
            // the catch below marks the transaction rollback-only, so this write is not committed
            // either.
            userService.setNewPassword(user, newPassword);

            // Security: revoke other devices/sessions after a password change.
            // Keep the current device session alive when a device id is provided.
            String currentDeviceId = null;
            // The device id is taken from the X-Device-Id header, then the X-Layers-Device-Id
            // header, then the deviceId cookie, the same order extractDeviceId uses. Header values
            // are trimmed; the cookie value is taken as it is. Without a request nothing is looked
            // up and currentDeviceId stays null.
            if (request != null) {
                String h = request.getHeader("X-Device-Id");
                if (h != null && !h.isBlank()) {
                    currentDeviceId = h.trim();
                } else {
                    String h2 = request.getHeader("X-Layers-Device-Id");
                    if (h2 != null && !h2.isBlank()) {
                        currentDeviceId = h2.trim();
                    }
                }
            if (currentDeviceId == null) {
                jakarta.servlet.http.Cookie[] cookies = request.getCookies();
                if (cookies != null) {
                    for (jakarta.servlet.http.Cookie c : cookies) {
                        if (c != null && "deviceId".equals(c.getName())) {
                            currentDeviceId = c.getValue();
                            break;
                        }
                    }
                }
            }
            }
            // The returned count is only logged. Which sessions survive when no device id was
            // found is decided inside DeviceService.
            int revoked = deviceService.revokeAllDevicesExcept(user.getId(), currentDeviceId);

            loggingService.logInfo("Password changed for userId: " + user.getId() + ", revokedDevices=" + revoked);
            return ResponseEntity.noContent().build();

        } catch (NoSuchElementException e) {
            // The exception is caught and a response is returned normally, so without this mark
            // the transaction would commit. Marking it rollback-only undoes any write made before
            // the failure.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_USER_NOT_FOUND"));

        } catch (Exception e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            loggingService.logException(e);
            return internalServerError();
        }
    }


    /**
     * Deletes only the caller's own account. Any other userId gets 403 ERR403 before any service
     * is called.
     */
    @DeleteMapping("/users/{userId}")
    @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Delete user by userId")
    public ResponseEntity<Object> deleteUser(
            @PathVariable UUID userId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            if (!currentUser.getId().equals(userId)) {
                loggingService.logInfo("User " + currentUser.getId() + " tried to delete another user " + userId);
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "You are not allowed to delete this user", "ERR403"));
            }

            // Remote-first delete: require remote success before any local deletion.
            com.eldanix.desktop.auth.DesktopRemoteAccountDeletionService.Outcome remote = null;
            // When the desktop remote-deletion service exists, the server-side deletion must
            // succeed first. A non-null failure() is a ready response that is returned as it is,
            // and nothing local is deleted.
            if (desktopRemoteAccountDeletionService != null) {
                remote = desktopRemoteAccountDeletionService.deleteOnServer(userId);
                if (remote.failure() != null) {
                    return remote.failure();
                }
            }

            // After the remote step the order is: local deletion, then retention, then
            // afterLocalDeletion with the remote outcome. An exception at any step skips the steps
            // after it and ends in 404 or 500.
            userService.deleteUser(userId);

            // Retention starts only after local deletion succeeded.
            if (accountRetentionService != null) {
                accountRetentionService.begin(userId);
            }

            // remote is non-null only when the remote service ran and reported no failure, so the
            // service is known to be present here.
            if (remote != null) {
                desktopRemoteAccountDeletionService.afterLocalDeletion(remote);
            }

            loggingService.logInfo("User deleted successfully userId: " + userId);
            return ResponseEntity.ok("User deleted successfully");

        } catch (NoSuchElementException ex) {
            loggingService.logInfo("User not found on delete for userId: " + userId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_USER_NOT_FOUND"));

        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError();
        }
    }


    /**
     * Checks a password against the caller's own account only. Both a match and a mismatch return
     * 200. The result is carried in the success flag and as the message text "true" or "false", so
     * clients must read the body, not the status.
     */
    @PostMapping("/users/{userId}/validate-password")
    @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Validate user's password")
    public ResponseEntity<Object> validatePassword(
            @PathVariable UUID userId,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @Valid @RequestBody ValidatePasswordRequest req
    ) {
        try {
            if (!currentUser.getId().equals(userId)) {
                loggingService.logInfo("User " + currentUser.getId() + " tried to validate password for another user " + userId);
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "You cannot validate another user's password", "ERR403"));
            }

            boolean matches = userService.validateUserPassword(userId, req.getPassword());
            loggingService.logInfo("Password validation attempted for userId: " + userId + ", result: " + matches);
            // Concatenating with the empty string turns the boolean into the message text "true"
            // or "false".
            return ResponseEntity.ok(new ApiErrorResponse(matches, "" + matches, "1"));

        } catch (NoSuchElementException ex) {
            loggingService.logInfo("User not found on validate-password for userId: " + userId);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, ex.getMessage(), "ERR_USER_NOT_FOUND"));

        } catch (Exception e) {
            loggingService.logException(e);
            return internalServerError();
        }
    }

    /**
     * Logout is idempotent. It works through four best-effort steps whether or not the access
     * token is still valid, and answers 200 with code 1 unless one of the steps throws.
     */
    @PostMapping("/logout")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Logout user")
    public ResponseEntity<Object> logout(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
        @RequestHeader(value = "Authorization", required = false) String authToken,
            HttpServletRequest request,
            HttpServletResponse response) {

        try {
            // 1) Access token (best effort): blacklist only if token is valid
            String token = userService.extractTokenFromRequest(authToken, request);
            // The token is blacklisted only when it validates, so a missing, expired or tampered
            // token is never stored.
            boolean tokenValid = token != null && tokenProvider.validateToken(token);

            if (tokenValid) {
            // With a known expiry, the blacklist call receives it as epoch milliseconds through
            // Date.getTime. Otherwise the overload without a time is used.
            java.util.Date exp = tokenProvider.getExpirationFromJWT(token);
            if (exp != null) {
                tokenBlacklistService.blacklistToken(token, exp.getTime());
            } else {
                tokenBlacklistService.blacklistToken(token);
            }
            } else {
                // Idempotent logout: if the access token is missing/invalid/expired,
                // we still revoke refresh/device sessions and clear cookies.
            loggingService.logInfo("Logout with non-valid access token; continuing idempotent cleanup for userId: " + currentUser.getId());
            }

            // 2) Refresh token: revoke by cookie if present (best effort)
            String refreshToken = extractCookieValue(request, "refreshToken");
            // This call is made even when no refreshToken cookie was sent, in which case
            // refreshToken is null; RefreshTokenService handles that case.
            refreshTokenService.revokeByRefreshToken(currentUser.getId(), refreshToken);

            // 3) Device session fallback: revoke per-device if we have a device id
            String currentDeviceId = extractDeviceId(request);
            // Per-device revocation runs only with a non-blank id. This check is needed because
            // extractDeviceId can return a blank cookie value.
            if (currentDeviceId != null && !currentDeviceId.isBlank()) {
            refreshTokenService.revokeByUserAndDevice(currentUser.getId(), currentDeviceId);
            }

            // 4) Always clear cookies
            clearAuthCookies(response);

            loggingService.logInfo("User logged out successfully userId: " + currentUser.getId());

            return ResponseEntity.ok(new ApiErrorResponse(true, "Logged out successfully", "1"));

        } catch (Exception e) {
            // A failure in any step skips the steps after it, including cookie clearing, and
            // yields 500 ERR03.
            loggingService.logException(e);
            return internalServerError();
        }
    }

    /**
     * Shared 500 body with code ERR03; each caller logs the exception before returning it.
     */
    private ResponseEntity<Object> internalServerError() {
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
    }

    /**
     * Returns the first non-blank header, trimmed. Failing that it returns the raw deviceId cookie
     * value, which may be blank, or null.
     */
    private String extractDeviceId(HttpServletRequest request) {
        if (request == null) return null;
        String h = request.getHeader("X-Device-Id");
        if (h != null && !h.isBlank()) return h.trim();
        String h2 = request.getHeader("X-Layers-Device-Id");
        if (h2 != null && !h2.isBlank()) return h2.trim();
        return extractCookieValue(request, "deviceId");
    }

    /**
     * Returns the value of the first cookie whose name matches exactly and case-sensitively.
     * Returns null when the request, the name or the cookie array is missing, or when nothing
     * matches.
     */
    private String extractCookieValue(HttpServletRequest request, String name) {
        if (request == null || name == null) return null;
        jakarta.servlet.http.Cookie[] cookies = request.getCookies();
        if (cookies == null) return null;
        for (jakarta.servlet.http.Cookie c : cookies) {
            if (c != null && name.equals(c.getName())) {
                return c.getValue();
            }
        }
        return null;
    }

    /**
     * Expires each auth cookie once per domain from cookieDomainsForCleanup. Browsers replace a
     * cookie only when name, domain and path all match, so refreshToken is deleted on both
     * /v1/auth and /v1/auth/refresh. Outside desktop, a configured domain x.y gives three domains
     * times four deletions, twelve in all; on desktop there are four.
     */
    private void clearAuthCookies(HttpServletResponse response) {
        // The Secure flag follows the SSL setting. HttpOnly true and SameSite Lax are fixed for
        // every deletion.
        boolean secure = externalConfig.isSslEnabled();

        for (String domain : cookieDomainsForCleanup()) {
            CookieUtil.deleteCookie(
                    response,
                    "accessToken",
                    domain,
                    "/",
                    true,
                    secure,
                    "Lax"
            );
            CookieUtil.deleteCookie(
                    response,
                    "deviceId",
                    domain,
                    "/",
                    true,
                    secure,
                    "Lax"
            );
            CookieUtil.deleteCookie(
                    response,
                    "refreshToken",
                    domain,
                    "/v1/auth",
                    true,
                    secure,
                    "Lax"
            );
            CookieUtil.deleteCookie(
                    response,
                    "refreshToken",
                    domain,
                    "/v1/auth/refresh",
                    true,
                    secure,
                    "Lax"
            );
        }
    }

    /**
     * Builds an ordered list of domains with no duplicates. Outside desktop, a configured x.y
     * gives [x.y, .x.y, null] and .x.y gives [.x.y, x.y, null]. An untrimmed " x.y " keeps the raw
     * value first and then adds the trimmed forms. On desktop, or when the value is null, the list
     * is just [null]; a blank value stays in the list ahead of null.
     */
    private List<String> cookieDomainsForCleanup() {
        String configured = profileChecker.isDesktop() ? null : externalConfig.getLayersDomain();
        LinkedHashSet<String> domains = new LinkedHashSet<>();
        // The raw value goes in first, even when it is null or blank, so it keeps its place at the
        // front of the order.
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
        // null is always added last. The LinkedHashSet keeps a single null when the configured
        // value was already null.
        domains.add(null);
        return new ArrayList<>(domains);
    }

    @lombok.Setter
    @lombok.Getter
    public static class ValidatePasswordRequest {
        private String password;
    }
    public record ValidatePasswordResponse(boolean valid) {}

    /**
     * Returns the public profile of any user by nickname. The viewer's id, or null when there is
     * no principal, is passed to the enricher. Only NoSuchElementException is caught, so any other
     * exception leaves this method.
     */
    @GetMapping("/nickname/{nickname}")
    @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Get user profile")
    public ResponseEntity<Object> getUserByNickname(
            @PathVariable String nickname,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            User user = userService.findByNicknameOrThrow(nickname);

            UserProfileDTO dto = mapToUserProfileDTO(user);

            if (profileLegacyEnricher != null) {
                profileLegacyEnricher.enrich(dto, user, currentUser == null ? null : currentUser.getId());
            }

            return ResponseEntity.ok(dto);

        } catch (NoSuchElementException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_USER_NOT_FOUND"));
        }
    }
    /**
     * Looks up several public profiles from one comma-separated path segment and tolerates bad
     * input. Blank, unparsable or unknown ids are dropped rather than reported, and the reply
     * lists the profiles found.
     */
    @GetMapping("/usersIds/{ids}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Batch get user profiles by ids (safe)")
    public ResponseEntity<Object> getUsersByIds(
            @PathVariable String ids,
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser
    ) {
        try {
            if (ids == null || ids.isBlank()) {
                return ResponseEntity.badRequest().body(
                        new ApiErrorResponse(false, "ids is empty", "ERR_ITEM_NOT_FOUND"));
            }

            // For example, "uuidA, ,junk,uuidB" splits into four parts. The blank part is skipped,
            // "junk" fails UUID.fromString and is skipped, and two ids remain.
            String[] parts = ids.split(",");
            // Parsing stops once 50 valid ids are collected. Invalid parts do not count toward the
            // limit, duplicates do, and parts after the fiftieth valid id are ignored without an
            // error.
            final int HARD_LIMIT = 50;

            List<UUID> userIds = new ArrayList<>();
            for (String p : parts) {
                if (p == null) continue;
                String s = p.trim();
                if (s.isEmpty()) continue;
                try {
                    userIds.add(UUID.fromString(s));
                } catch (IllegalArgumentException e) {
                    // invalid UUID -> skip gracefully
                    continue;
                }
                if (userIds.size() >= HARD_LIMIT) break;
            }

            if (userIds.isEmpty()) {
                return ResponseEntity.ok(List.of()); // "safe": no valid ids, no users
            }

            // On desktop, requested users may not exist locally yet.
            hydrateRequestedUsersForDesktop(userIds);

            // SAFE fetch: do not throw if some ids do not exist
            List<User> users = userService.findUsersByIdsSafe(userIds);
            // Null entries are skipped. The output keeps the order of the list that
            // findUsersByIdsSafe returns.
            List<UserProfileDTO> out = new ArrayList<>(users.size());
            for (int i = 0; i < users.size(); i++){
                User u = users.get(i);

                if (u == null) continue;
                out.add(mapToUserProfileDTO(u));
            }

            return ResponseEntity.ok(out);

        } catch (Exception e) {
            // Unlike the other handlers, this 500 body includes the exception message, with code
            // ERR43.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to fetch users: " + e.getMessage(), "ERR43"));
        }
    }

    /**
     * Runs only when the desktop user hydration service is present; failures are logged, not thrown.
     */
    private void hydrateRequestedUsersForDesktop(List<UUID> userIds) {
        // A null or empty id list returns before the service is called.
        if (desktopUserProfileHydrationService == null || userIds == null || userIds.isEmpty()) {
            return;
        }
        try {
            // The exception is swallowed so that getUsersByIds still answers from whatever exists
            // locally.
            desktopUserProfileHydrationService.hydrateUsersFromActiveServer(userIds);
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }







    /**
     * Copies the fields shown about other users: id, name, nickname, country, region, avatar,
     * creation time, dark-mode flag and metadata. Email and password fields are not copied.
     * user.getId() must be non-null because it is converted with toString.
     */
    private UserProfileDTO mapToUserProfileDTO(User user) {
        UserProfileDTO dto = new UserProfileDTO();
        dto.setId(user.getId().toString());
        dto.setName(user.getName());
        dto.setNickname(user.getNickname());
        dto.setCountry(user.getCountry());
        dto.setRegion(user.getRegion());

        ProfilePicture pp = new ProfilePicture(profilePictureUrl(user));
        dto.setProfilePicture(pp);

        // The creation time is written as an ISO-8601 UTC instant through Instant.toString, ending
        // in Z; a missing value stays null.
        if (user.getCreatedAt() != null) {
            dto.setCreatedAt(user.getCreatedAt().toInstant().toString());
        } else {
            dto.setCreatedAt(null);
        }

        dto.setDarkMode(user.isDarkMode());
        dto.setMetaData(user.getMetaData());

        return dto;
    }



    /**
     * Resolving the avatar URL is left entirely to UserAvatarUrl.
     */
    private String profilePictureUrl(User user) {
        return UserAvatarUrl.of(user);
    }

    /**
     * First step of two-factor setup. It stores a fresh secret with the flag off and returns the
     * otpauth URL plus a Base64 PNG QR code.
     */
    @PostMapping("/me/totp")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> initTotp(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        try {
            // 1) Verifica che l'utente esista
            User user = userService.findUserOrThrow(currentUser.getId());

            // 1b) If TOTP is already enabled (and secret exists), initialization is a destructive rotation.
            // Block and require explicit disable first (with current code) + init + verify.
            if (user.isTwoFactorEnabled() && user.getTotpSecret() != null) {
                // Only an enabled flag together with a secret blocks this with 409. A pending,
                // unverified secret is replaced on re-init, so a QR code scanned earlier stops
                // matching.
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(new ApiErrorResponse(false,
                                "Two-factor authentication is already enabled: disable it with a code first",
                                "ERR_TOTP_ALREADY_ENABLED"));
            }

            // 2) Genera un nuovo secret TOTP e salvalo in DB
            String secret = generateRandomBase32Secret();
            // The secret is saved before the URL and QR code are built. A failure in those later
            // steps returns 500 ERR60 with the new secret already stored and two-factor still off;
            // calling init again replaces it.
            user.setTotpSecret(secret);
            user.setTwoFactorEnabled(false); // l’utente lo abiliterà più tardi, con /verify
            userService.saveUser(user);

            // 3) Costruisci otpAuth URL (app name unico: externalConfig)
            String appName = externalConfig == null ? null : externalConfig.getFrontendAppName();
            // The issuer is the trimmed configured app name, or the fixed name when that is
            // missing or blank. The account label is the user's email.
            String issuer = (appName != null && !appName.isBlank()) ? appName.trim() : "Layers";
            String label = user.getEmail();
            String otpAuthUrl = totpService.buildOtpAuthUrl(secret, label, issuer);

            // 4) Genera QR (png in base64) e restituisci la risposta
            byte[] pngBytes = totpService.generateQrPng(otpAuthUrl);
            // The PNG bytes go into the JSON as basic Base64, with padding and no line breaks.
            String base64qr = java.util.Base64.getEncoder().encodeToString(pngBytes);

            Map<String, String> resp = Map.of(
                    "otpauthUrl", otpAuthUrl,
                    "qrBase64", base64qr
            );

            return ResponseEntity.ok(resp);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error initializing TOTP", "ERR60"));
        }
    }

    // ===========================================
    // Helper per generare secret Base32 RFC4648
    // ===========================================
    public String generateRandomBase32Secret() {
        // 1) Genera 10 random bytes (circa 80 bit)
        byte[] randomBytes = new byte[10];
        // A new SecureRandom is created on each call.
        new java.security.SecureRandom().nextBytes(randomBytes);

        // 2) Codifica in Base32
        org.apache.commons.codec.binary.Base32 base32 = new org.apache.commons.codec.binary.Base32();
        // 80 bits at 5 bits per Base32 character encode to exactly 16 characters, so no "="
        // padding appears. The output uses upper-case letters and the digits 2 to 7.
        return base32.encodeToString(randomBytes);
    }

    // ==========================
    // POST /v1/me/totp/verify
    // ==========================
    @PostMapping("/me/totp/verify")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> verifyTotp(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody Map<String, String> requestBody
    ) {
        try {
            // The code is read before the user is loaded; if the body has no code key, checkTotp
            // receives null.
            String code = requestBody.get("code");
            // 1) Trova di nuovo l’utente
            User user = userService.findUserOrThrow(currentUser.getId());

            // 2) Se non hai ancora un secret, l’utente non ha chiamato /totp settings
            if (user.getTotpSecret() == null) {
                // This reply is a plain string body, not an ApiErrorResponse like the other errors
                // here.
                return ResponseEntity.badRequest().body("TOTP is not initialized");
            }

            // 3) Prova a validare il codice con la libreria
            boolean codeOk = totpService.checkTotp(user.getTotpSecret(), code);
            // A wrong code gives 401 ERR43 and leaves the flag unchanged. A valid code while
            // two-factor is already enabled just saves the flag as true again.
            if (!codeOk) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ApiErrorResponse(false, "Invalid TOTP code", "ERR43"));
            }

            // 4) Se valido, abilita il campo twoFactorEnabled
            user.setTwoFactorEnabled(true);
            userService.saveUser(user);

            return ResponseEntity.ok(new ApiErrorResponse(true, "Two-factor authentication (TOTP) enabled", "1"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred.", "ERR60"));
        }
    }

    /**
     * Turns two-factor off and clears the secret. A code is demanded only when the flag is on and
     * a secret exists. Otherwise, for example after an init that was never verified, the pending
     * secret is cleared without a code and 200 is returned.
     */
    @DeleteMapping("/me/totp")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> disableTotp(
            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
            @RequestBody(required = false) Map<String, String> requestBody
    ) {
        try {
            // 1) Trova di nuovo l’utente
            User user = userService.findUserOrThrow(currentUser.getId());

            // 2) If TOTP is already disabled, disabling is idempotent and does not require a code.
            // 3) If TOTP is enabled, require a valid current authenticator code.
            if (user.isTwoFactorEnabled() && user.getTotpSecret() != null) {
                // A missing body, a missing code key and a blank code all give 403
                // ERR_TOTP_CODE_REQUIRED, separate from a wrong code, which gives 403
                // ERR_TOTP_CODE_INVALID.
                String code = (requestBody == null) ? null : requestBody.get("code");
                if (code == null || code.isBlank()) {
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(new ApiErrorResponse(false,
                                    "Enter the code from your authenticator app to disable two-factor authentication",
                                    "ERR_TOTP_CODE_REQUIRED"));
                }
                if (!totpService.checkTotp(user.getTotpSecret(), code)) {
                    return ResponseEntity.status(HttpStatus.FORBIDDEN)
                            .body(new ApiErrorResponse(false,
                                    "Invalid authenticator code: two-factor authentication stays enabled",
                                    "ERR_TOTP_CODE_INVALID"));
                }
            }

            // 4) Disabilita il campo twoFactorEnabled e cancella il secret
            user.setTotpSecret(null);
            // Both fields are reset together, so a later init starts again from the state with no
            // secret and the flag off.
            user.setTwoFactorEnabled(false);
            userService.saveUser(user);

            return ResponseEntity.ok(new ApiErrorResponse(true, "Two-factor authentication disabled", "1"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error disabling TOTP", "ERR60"));
        }
    }


}
