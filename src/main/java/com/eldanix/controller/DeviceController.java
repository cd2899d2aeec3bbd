/*
 * Manages the caller's devices: registration, listing, activity pings, mobile push token binding,
 * and removal of one or all devices. Each handler first runs the caller's id through the rate
 * limiter, then parses any device id with DeviceIdParsing and works on the canonical UUID string.
 * Registration and the activity lookup use DeviceRepository directly; the other work goes through
 * DeviceService. Removals also revoke refresh tokens through RefreshTokenService. The device id
 * comes from the body, a query parameter, headers or the deviceId cookie, depending on the
 * endpoint.
 */
package com.eldanix.controller;

import com.eldanix.auth.handoff.AppInstallNudgeService;
import com.eldanix.config.RateLimiter;
import com.eldanix.device.DeviceIdParsing;
import com.eldanix.device.DeviceService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Device;
import com.eldanix.payload.request.MobilePushTokenRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.DeviceListItemResponse;
import com.eldanix.repository.DeviceRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.RefreshTokenService;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/devices")
public class DeviceController {

    private final DeviceRepository deviceRepository;
    private final UserRepository userRepository;
    /**
     * Keyed by the user id string and checked once at the start of every endpoint.
     */
    private final RateLimiter rateLimiter;
    private final LoggingService loggingService;
    private final DeviceService deviceService;
    private final RefreshTokenService refreshTokenService;

    /**
     * Optional — push token binding works without it.
     */
    @Autowired(required = false)
    private AppInstallNudgeService appInstallNudges;

    public DeviceController(DeviceRepository deviceRepository, UserRepository userRepository, RateLimiter rateLimiter, LoggingService loggingService, DeviceService deviceService, RefreshTokenService refreshTokenService) {
        this.deviceRepository = deviceRepository;
        this.userRepository = userRepository;
        this.rateLimiter = rateLimiter;
        this.loggingService = loggingService;
        this.deviceService = deviceService;
        this.refreshTokenService = refreshTokenService;
    }

    @PostMapping("/register")
    @Transactional
    public ResponseEntity<Object> registerDevice(
            @Parameter(hidden = true)
            @CurrentUser UserPrincipal currentUser,
            @Valid @RequestBody Map<String, String> deviceInfo,
            HttpServletRequest request) {
        
        // This runs outside the try, so an exception from the rate limiter propagates instead of
        // becoming the ERR02 response. A non-null result is the 429 to return.
        ResponseEntity<Object> limitCheck = checkRateLimitAndPermissions(currentUser.getId().toString());
        if (limitCheck != null) return limitCheck;

        try {
            String deviceIdStr = deviceInfo.get("deviceId");
            String legacyDeviceType = deviceInfo.get("deviceType");
            String legacyDeviceName = deviceInfo.get("name");
            
            // Blank and unparseable ids return the same 400 ERR09 body, so the client cannot tell
            // which check failed.
            if (deviceIdStr == null || deviceIdStr.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Invalid device information", "ERR09"));
            }
            UUID deviceId = com.eldanix.device.DeviceIdParsing.tryParse(deviceIdStr);
            if (deviceId == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Invalid device information", "ERR09"));
            }
            // UUID.toString gives the lowercase hyphenated form. Storing and querying only that
            // form means each accepted spelling of the same UUID resolves to the same record.
            String normalizedDeviceId = deviceId.toString();

            // The lookup uses the device id alone, so a record owned by any user is found here and
            // its owner is checked below.
            Optional<Device> existing = deviceRepository.findByDeviceId(normalizedDeviceId);
            if (existing.isPresent()) {
                Device d = existing.get();
                // Another user's existing record makes this a 409 and leaves that record
                // untouched; registration never moves a device between users.
                if (!d.getUserId().equals(currentUser.getId())) {
                    // Device belongs to another user — return 409
                    return ResponseEntity.status(HttpStatus.CONFLICT)
                            .body(new ApiErrorResponse(false, "Device already registered", "ERR09"));
                }
                // Same user, same device — legacy update (optional fields only)
                if (legacyDeviceType != null && !legacyDeviceType.isBlank()) d.setDeviceType(legacyDeviceType);
                if (legacyDeviceName != null && !legacyDeviceName.isBlank()) d.setName(legacyDeviceName);
                // Both branches save the record first, then call forceTouch with the request, and
                // return the same success body. A new registration and a refresh therefore look
                // identical to the client.
                d.setLastActiveAt(new Date());
                deviceRepository.save(d);
                deviceService.forceTouch(currentUser.getId(), normalizedDeviceId, request);
                return ResponseEntity.ok(new ApiErrorResponse(true, "Device registered successfully", "SUCCESS"));
            } else {
                Device device = new Device();
                device.setUserId(currentUser.getId());
                device.setDeviceId(normalizedDeviceId);
                // Only a null value gets the default; for example, a body without deviceType
                // stores "UNKNOWN".
                device.setDeviceType(legacyDeviceType != null ? legacyDeviceType : "UNKNOWN");
                device.setName(legacyDeviceName != null ? legacyDeviceName : "Unknown device");
                device.setLastActiveAt(new Date());
                deviceRepository.save(device);
                deviceService.forceTouch(currentUser.getId(), normalizedDeviceId, request);
                return ResponseEntity.ok(new ApiErrorResponse(true, "Device registered successfully", "SUCCESS"));
            }
        } catch (Exception e) {
            // Any failure after the rate check, including one from the repository or forceTouch,
            // is logged and ends as 500 ERR02.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to register device", "ERR02"));
        }
    }

    @GetMapping("/list")
    @Transactional
    public ResponseEntity<Object> listDevices(
            @Parameter(hidden = true)
            @CurrentUser UserPrincipal currentUser,
            HttpServletRequest request) {

        ResponseEntity<Object> limitCheck = checkRateLimitAndPermissions(currentUser.getId().toString());
        if (limitCheck != null) return limitCheck;

        try {
            // This may be null when no device header or deviceId cookie is present. It goes to
            // listForUser as is, unparsed and unnormalized, unlike the ids the other endpoints
            // handle.
            String currentDeviceId = getDeviceIdFromRequest(request);
            List<DeviceListItemResponse> devices = deviceService.listForUser(currentUser.getId(), currentDeviceId);
            return ResponseEntity.ok(devices);
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to fetch devices", "ERR03"));
        }
    }

    @PostMapping("/update-activity")
    @Transactional
    public ResponseEntity<Object> updateActivity(
            @Valid @RequestBody Map<String, String> deviceInfo,
            @Parameter(hidden = true)
            @CurrentUser UserPrincipal currentUser,
            HttpServletRequest request) {

        ResponseEntity<Object> limitCheck = checkRateLimitAndPermissions(currentUser.getId().toString());
        if (limitCheck != null) return limitCheck;

        try {
            String deviceIdStr = deviceInfo.get("deviceId");
            if (deviceIdStr == null || deviceIdStr.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Device ID is required", "ERR11"));
            }
            // Uses the same parse and normalization as register; blank and malformed ids share the
            // ERR11 message.
            java.util.UUID parsed = com.eldanix.device.DeviceIdParsing.tryParse(deviceIdStr);
            if (parsed == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Device ID is required", "ERR11"));
            }
            String normalizedDeviceId = parsed.toString();

            // An unknown device answers 404 with this message.
            Device device = deviceRepository.findByDeviceId(normalizedDeviceId).orElse(null);
            if (device == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Device not found", "ERR04"));
            }
            // Ownership is checked after the existence lookup, so another user's device answers
            // 403 while an unknown id answers 404.
            if (!device.getUserId().equals(currentUser.getId())) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Unauthorized access", "ERR07"));
            }

            // Unlike register, nothing is saved here; the activity update is left entirely to
            // forceTouch.
            deviceService.forceTouch(currentUser.getId(), normalizedDeviceId, request);
            return ResponseEntity.ok(new ApiErrorResponse(true, "Device activity updated", "SUCCESS"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to update device activity", "ERR05"));
        }
    }

    @PostMapping("/mobile-token")
    @Transactional
    public ResponseEntity<Object> registerMobilePushToken(
            @Parameter(hidden = true)
            @CurrentUser UserPrincipal currentUser,
            @Valid @RequestBody MobilePushTokenRequest pushRequest,
            HttpServletRequest request) {

        ResponseEntity<Object> limitCheck = checkRateLimitAndPermissions(currentUser.getId().toString());
        if (limitCheck != null) return limitCheck;

        try {
            // A body without deviceId falls back to the X-Device-Id header, then
            // X-Layers-Device-Id, then the deviceId cookie. If all are absent, it stays null and
            // bindMobilePushToken handles it.
            if (pushRequest.getDeviceId() == null || pushRequest.getDeviceId().isBlank()) {
                pushRequest.setDeviceId(getDeviceIdFromRequest(request));
            }
            // An IllegalArgumentException from the service becomes a 400 with its message. A
            // SecurityException becomes a 403 with a generic message.
            Device device = deviceService.bindMobilePushToken(currentUser.getId(), pushRequest, request);

            // A bound push token means the app is installed on this device; record that.
            if (appInstallNudges != null) {
                try {
                    appInstallNudges.markInstalled(
                            currentUser.getId(), "mobile",
                            device.getPushPlatform());
                } catch (RuntimeException ignored) { /* never fail the binding on this */ }
            }

            // Map.of rejects null values, so each device field here must be set after binding; a
            // null one ends in the generic 500 branch.
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "deviceId", device.getDeviceId(),
                    "platform", device.getPushPlatform(),
                    "provider", device.getPushProvider(),
                    "registeredAt", device.getPushRegisteredAt(),
                    "errorCode", "SUCCESS"));
        } catch (IllegalArgumentException e) {
            // The service's message is returned to the client unchanged.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR09"));
        } catch (SecurityException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Unauthorized access", "ERR07"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to register mobile push token", "ERR02"));
        }
    }

    @DeleteMapping("/remove")
    @Transactional
    public ResponseEntity<Object> removeDevice(
            @Parameter(hidden = true)
            @CurrentUser UserPrincipal currentUser,
            @RequestParam(required = false) String deviceId,
            HttpServletRequest request) {

        ResponseEntity<Object> limitCheck = checkRateLimitAndPermissions(currentUser.getId().toString());
        if (limitCheck != null) return limitCheck;

        try {
            // The query parameter wins, and a blank one such as ?deviceId= counts as absent.
            // Without it, only the deviceId cookie is tried, not the device headers that
            // getDeviceIdFromRequest reads.
            String targetDeviceId = (deviceId != null && !deviceId.isBlank()) ? deviceId : getCookieValue(request, "deviceId");
            if (targetDeviceId == null || targetDeviceId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Device ID is required", "ERR12"));
            }
            java.util.UUID parsed = com.eldanix.device.DeviceIdParsing.tryParse(targetDeviceId);
            if (parsed == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ApiErrorResponse(false, "Device ID is required", "ERR12"));
            }
            String normalizedDeviceId = parsed.toString();

            // Ownership goes to deleteDevice through the user id; a false result answers 404
            // ERR06.
            boolean removed = deviceService.deleteDevice(currentUser.getId(), normalizedDeviceId);
            if (!removed) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "Device not found", "ERR06"));
            }

            // Refresh tokens for this user and device are revoked only after a successful delete;
            // a 404 leaves tokens alone.
            refreshTokenService.revokeByUserAndDevice(currentUser.getId(), normalizedDeviceId);
            return ResponseEntity.ok(new ApiErrorResponse(true, "Device removed successfully", "SUCCESS"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to remove device", "ERR08"));
        }
    }

    @DeleteMapping("/remove-all")
    @Transactional
    public ResponseEntity<Object> removeAllDevices(
            @Parameter(hidden = true)
            @CurrentUser UserPrincipal currentUser,
            HttpServletRequest request) {

        ResponseEntity<Object> limitCheck = checkRateLimitAndPermissions(currentUser.getId().toString());
        if (limitCheck != null) return limitCheck;

        try {
            // The count returned to the client comes from the device service. The refresh token
            // call that follows takes only the user id, and its result is not reported.
            int revoked = deviceService.revokeAllDevices(currentUser.getId());
            refreshTokenService.revokeAllForUser(currentUser.getId());
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "revoked", revoked,
                    "errorCode", "SUCCESS"));
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to remove devices", "ERR08"));
        }
    }

    /**
     * Returns the 429 response when the user id is over the limit, and null otherwise. Callers
     * return any non-null result unchanged and carry on when it is null.
     */
    private ResponseEntity<Object> checkRateLimitAndPermissions(String userId) {
        if (rateLimiter.isRateLimited(userId)) {
            return ResponseEntity.status(429)
                    .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        }
        return null;
    }

    /**
     * Checks X-Device-Id, then X-Layers-Device-Id, then the deviceId cookie. Blank headers are
     * skipped and header values are trimmed, while the cookie value is returned as stored.
     */
    private String getDeviceIdFromRequest(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String h = request.getHeader("X-Device-Id");
        if (h != null && !h.isBlank()) {
            return h.trim();
        }
        h = request.getHeader("X-Layers-Device-Id");
        if (h != null && !h.isBlank()) {
            return h.trim();
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if ("deviceId".equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns the value of the first cookie with the given name. It returns null when the request,
     * the name or the cookie array is null, or when nothing matches.
     */
    private static String getCookieValue(HttpServletRequest request, String name) {
        if (request == null || name == null) {
            return null;
        }
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
