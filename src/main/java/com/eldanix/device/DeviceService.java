/*
 * Keeps the account's client devices, keyed by a normalized device id, and records their activity
 * from incoming HTTP requests. Every entry point normalizes the id first. Lookups go by id alone,
 * so each one then checks that the stored owner matches the caller. Writes go through
 * enrichAndTouch, which copies the request's User-Agent and client IP onto the device, rederives
 * its type and display name, stamps lastActiveAt and resolves a location; the caller then saves.
 * Revoking stamps revokedAt and clears the push binding, and binding a push token disables that
 * token on any other active device holding it.
 */
package com.eldanix.device;

import com.eldanix.log.LoggingService;
import com.eldanix.model.Device;
import com.eldanix.payload.request.MobilePushTokenRequest;
import com.eldanix.payload.response.DeviceListItemResponse;
import com.eldanix.repository.DeviceRepository;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Manages External Devices (Chrome, Android, macOS, etc.) linked to one account.
 * <p>
 * Devices represent remote endpoints (browser/mobile/desktop).
 */
@Service
public class DeviceService {

    /**
     * Upper bound for display names passed through safeShort; longer names are cut to this length,
     * not rejected.
     */
    private static final int MAX_NAME_LEN = 120;

    private final DeviceRepository deviceRepository;
    private final DeviceGeoService geoService;
    private final LoggingService loggingService;

    public DeviceService(DeviceRepository deviceRepository,
                         DeviceGeoService geoService,
                         LoggingService loggingService) {
        this.deviceRepository = deviceRepository;
        this.geoService = geoService;
        this.loggingService = loggingService;
    }

    /**
     * Same listing with no current device, so no item comes back flagged as current.
     */
    public List<DeviceListItemResponse> listForUser(UUID userId) {
        return listForUser(userId, null);
    }

    /**
     * The current id goes through the same normalization as stored ids, so an upper-case or padded
     * UUID still matches its device; a malformed id matches nothing.
     */
    public List<DeviceListItemResponse> listForUser(UUID userId, String currentDeviceId) {
        List<Device> devices = deviceRepository.findByUserIdAndRevokedAtIsNull(userId);
        String normalizedCurrent = normalizeDeviceId(currentDeviceId);

        // nullsFirst followed by reversed() puts the newest activity first and devices with no
        // lastActiveAt last.
        return devices.stream()
                .sorted(
                        Comparator
                                .comparing(Device::getLastActiveAt, Comparator.nullsFirst(Comparator.naturalOrder()))
                                .reversed()
                )
                .map(d -> toListItem(d, normalizedCurrent))
                .collect(Collectors.toList());
    }

    /**
     * Silently does nothing for a null user or a malformed id. An unknown id creates a device
     * whose placeholder type and name are at once overwritten by enrichAndTouch from the request.
     */
    public void upsertFromRequest(UUID userId, String deviceId, HttpServletRequest request) {
        if (userId == null) return;

        String normalized = normalizeDeviceId(deviceId);
        if (normalized == null) return;

        // The lookup is by device id alone, so the id is unique across all users and the ownership
        // check below is what keeps devices apart.
        Device device = deviceRepository.findByDeviceId(normalized).orElseGet(() -> {
            Device d = new Device();
            d.setUserId(userId);
            d.setDeviceId(normalized);

            d.setDeviceType(DeviceKind.UNKNOWN.getApiValue());
            d.setName("Unknown device");

            d.setLastActiveAt(new Date());
            d.setRevokedAt(null);
            return d;
        });

        // A device owned by someone else is never reassigned; it is logged and left untouched. A
        // device just created above already carries this user, so it passes.
        if (device.getUserId() != null && !device.getUserId().equals(userId)) {
            loggingService.logInfo("[DeviceService] deviceId collision: " + normalized
                    + " belongs to another user. Skipping upsert.");
            return;
        }

        // Reactivates a revoked device.
        if (device.getRevokedAt() != null) {
            // ensureDeviceAllowedOrCreate refuses revoked devices, but this path clears revokedAt,
            // though only for a device already owned by this user.
            device.setRevokedAt(null);
        }

        enrichAndTouch(device, request);
        deviceRepository.save(device);
    }

    /** Updates the device's activity when due; skipped when SQLite is busy. */
    public void touch(UUID userId, String deviceId, HttpServletRequest request) {
        if (userId == null) return;

        String normalized = normalizeDeviceId(deviceId);
        if (normalized == null) return;

        // The lookup and the save share this block, so a busy database drops the activity update
        // instead of failing the request; any other DataAccessException is rethrown.
        try {
            Optional<Device> opt = deviceRepository.findByDeviceId(normalized);
            if (opt.isEmpty()) return;

            Device device = opt.get();
            // Unlike upsertFromRequest, an unknown id is ignored rather than created, and a device
            // with no owner counts as foreign.
            if (device.getUserId() == null || !device.getUserId().equals(userId)) return;
            // Throttle: most requests within the interval shouldUpdate uses cause no write.
            if (!shouldUpdate(device, request)) return;

            enrichAndTouch(device, request);
            deviceRepository.save(device);
        } catch (DataAccessException e) {
            if (isSqliteBusy(e)) {
                loggingService.logInfo("[DeviceService] touch skipped because SQLite is busy for deviceId=" + normalized);
                return;
            }
            throw e;
        }
    }

    /**
     * Same as touch but without the throttle and without the busy handling, so a
     * DataAccessException reaches the caller.
     */
    public void forceTouch(UUID userId, String deviceId, HttpServletRequest request) {
        if (userId == null) return;

        String normalized = normalizeDeviceId(deviceId);
        if (normalized == null) return;

        Optional<Device> opt = deviceRepository.findByDeviceId(normalized);
        if (opt.isEmpty()) return;

        Device device = opt.get();
        if (device.getUserId() == null || !device.getUserId().equals(userId)) return;

        enrichAndTouch(device, request);
        deviceRepository.save(device);
    }

    /**
     * A pure read: true only when an unrevoked device with this id belongs to this user.
     */
    public boolean isDeviceAllowed(UUID userId, String deviceId) {
        if (userId == null) return false;
        String normalized = normalizeDeviceId(deviceId);
        if (normalized == null) return false;
        return deviceRepository.existsByDeviceIdAndUserIdAndRevokedAtIsNull(normalized, userId);
    }

    /**
     * A known device is allowed only if this user owns it and it is not revoked. An unknown id is
     * created on the spot and allowed once saved.
     */
    public boolean ensureDeviceAllowedOrCreate(UUID userId, String deviceId, HttpServletRequest request) {
        if (userId == null) return false;
        String normalized = normalizeDeviceId(deviceId);
        if (normalized == null) return false;

        Optional<Device> opt = deviceRepository.findByDeviceId(normalized);
        if (opt.isPresent()) {
            Device d = opt.get();
            if (d.getUserId() == null || !d.getUserId().equals(userId)) return false;
            if (d.getRevokedAt() != null) return false;
            // EXISTING: best-effort touch
            try { touch(userId, normalized, request); } catch (Exception ignored) {}
            return true;
        }

        Device d = new Device();
        d.setUserId(userId);
        d.setDeviceId(normalized);
        d.setDeviceType(DeviceKind.UNKNOWN.getApiValue());
        d.setName("Unknown device");
        d.setLastActiveAt(new Date());
        d.setRevokedAt(null);
        // Type, name, IP and location are filled in before the first save, so a new device is
        // never stored with only its placeholders.
        enrichAndTouch(d, request);
        try {
            deviceRepository.save(d);
            return true;
        } catch (DataIntegrityViolationException dup) {
            return deviceRepository.existsByDeviceIdAndUserIdAndRevokedAtIsNull(normalized, userId);
        } catch (Exception e) {
            // Any other save failure denies the device.
            return false;
        }
    }

    /** Owner-only; marks a device revoked (returns false if not found or not owner). */
    public boolean deleteDevice(UUID userId, String deviceId) {
        if (userId == null) return false;
        String normalized = normalizeDeviceId(deviceId);
        if (normalized == null) return false;

        Optional<Device> device = deviceRepository.findByDeviceId(normalized);
        if (device.isEmpty()) return false;

        Device d = device.get();
        // Written with userId on the left, so a device with no owner counts as not owned instead
        // of throwing.
        if (!userId.equals(d.getUserId())) return false;

        // idempotent: already deleted is still success
        if (d.getRevokedAt() != null) return true;

        Date now = new Date();
        d.setRevokedAt(now);
        // With its token gone and pushDisabledAt set, isMobileApp reports false for the revoked
        // device.
        clearPushBinding(d, now);
        deviceRepository.save(d);

        return true;
    }

    /**
     * Throws IllegalArgumentException for missing or unsupported input and SecurityException for a
     * device owned by another user. Otherwise returns the saved device, now bound to the token.
     */
    public Device bindMobilePushToken(UUID userId,
                                     MobilePushTokenRequest pushRequest,
                                     HttpServletRequest request) {
        if (userId == null) {
            throw new IllegalArgumentException("User is required");
        }
        if (pushRequest == null) {
            throw new IllegalArgumentException("Push token request is required");
        }

        String normalizedDeviceId = normalizeDeviceId(pushRequest.getDeviceId());
        if (normalizedDeviceId == null) {
            throw new IllegalArgumentException("Device ID is required");
        }

        // A device first seen through push registration starts as a mobile device rather than an
        // unknown one.
        Device device = deviceRepository.findByDeviceId(normalizedDeviceId).orElseGet(() -> {
            Device d = new Device();
            d.setUserId(userId);
            d.setDeviceId(normalizedDeviceId);
            d.setDeviceType(DeviceKind.MOBILE.getApiValue());
            d.setName("Mobile");
            d.setLastActiveAt(new Date());
            return d;
        });

        if (device.getUserId() == null || !device.getUserId().equals(userId)) {
            throw new SecurityException("Device belongs to another user");
        }

        Date now = new Date();
        // Provider, platform and environment are trimmed, cut to 32 characters and lowercased, so
        // "IOS" validates as "ios".
        String provider = normalizeLowerShort(pushRequest.getProvider(), 32);
        String platform = normalizeLowerShort(pushRequest.getPlatform(), 32);
        String environment = normalizeLowerShort(pushRequest.getEnvironment(), 32);
        // The token is only trimmed, since it is matched exactly against stored tokens.
        String token = pushRequest.getToken() != null ? pushRequest.getToken().trim() : null;

        // Validation runs before any write, so a rejected request leaves every device unchanged.
        validatePushBinding(provider, platform, token);

        // A token stays bound to one device: each other active device holding the same provider
        // and token has its binding cleared and is saved before this device is.
        List<Device> previousBindings = deviceRepository.findByPushProviderAndPushTokenAndRevokedAtIsNullAndPushDisabledAtIsNull(provider, token);
        List<Device> rebound = new ArrayList<>();
        for (Device previous : previousBindings) {
            // The device being bound is skipped, so registering the same token again on the same
            // device does not disable it.
            if (previous == null || normalizedDeviceId.equals(previous.getDeviceId())) continue;
            clearPushBinding(previous, now);
            rebound.add(previous);
        }
        if (!rebound.isEmpty()) {
            deviceRepository.saveAll(rebound);
        }

        // Binding a token revives a revoked device.
        device.setRevokedAt(null);
        device.setPushProvider(provider);
        device.setPushToken(token);
        device.setPushPlatform(platform);
        device.setPushAppId(normalizeShort(pushRequest.getAppId(), 160));
        // An absent environment is stored as "production".
        device.setPushEnvironment(environment != null ? environment : "production");
        device.setPushRegisteredAt(now);
        device.setPushDisabledAt(null);

        enrichAndTouch(device, request);
        return deviceRepository.save(device);
    }

    /**
     * Returns how many devices were revoked. A null or malformed keep id keeps nothing. For
     * example, three active devices with one matching keep gives 2.
     */
    public int revokeAllDevicesExcept(UUID userId, String keepDeviceId) {
        if (userId == null) return 0;
        String keep = normalizeDeviceId(keepDeviceId);

        List<Device> devices = deviceRepository.findByUserIdAndRevokedAtIsNull(userId);
        if (devices == null || devices.isEmpty()) return 0;

        List<Device> toRevoke = new ArrayList<>();
        for (Device d : devices) {
            if (d == null) continue;
            if (keep != null && keep.equals(d.getDeviceId())) continue;
            // Each device gets its own timestamp, shared by its revokedAt and pushDisabledAt.
            Date now = new Date();
            d.setRevokedAt(now);
            clearPushBinding(d, now);
            toRevoke.add(d);
        }

        if (!toRevoke.isEmpty()) {
            deviceRepository.saveAll(toRevoke);
        }
        return toRevoke.size();
    }

    /**
     * Same as revokeAllDevicesExcept with nothing kept; devices already revoked are not counted
     * again.
     */
    public int revokeAllDevices(UUID userId) {
        if (userId == null) return 0;

        List<Device> devices = deviceRepository.findByUserIdAndRevokedAtIsNull(userId);
        if (devices == null || devices.isEmpty()) return 0;

        List<Device> toRevoke = new ArrayList<>();
        for (Device d : devices) {
            if (d == null) continue;
            Date now = new Date();
            d.setRevokedAt(now);
            clearPushBinding(d, now);
            toRevoke.add(d);
        }

        if (!toRevoke.isEmpty()) {
            deviceRepository.saveAll(toRevoke);
        }
        return toRevoke.size();
    }

    // ==================== Helpers ====================

    private DeviceListItemResponse toListItem(Device device, String normalizedCurrentDeviceId) {
        // The user agent comes from the userAgent field or, failing that, from a name that looks
        // like one.
        String ua = bestEffortUserAgent(device);

        DeviceDescriptor desc = UserAgentParser.describe(ua, device.getDeviceType());
        String displayName;
        // With a user agent the parsed name wins; otherwise the stored name is used, with the
        // parsed name as fallback when it is blank.
        if (ua != null && !ua.isBlank()) {
            displayName = desc.name();
        } else {
            displayName = safeShort(device.getName());
            if (displayName == null) displayName = desc.name();
        }

        String location = device.getLocation();
        // Location is resolved on the fly when only the IP is stored; the result goes into the
        // response and is not saved here.
        if (location == null && device.getIpAddress() != null && !device.getIpAddress().isBlank()) {
            location = geoService.resolveLocation(device.getIpAddress());
        }

        DeviceListItemResponse r = new DeviceListItemResponse();
        r.setId(device.getId());
        r.setDeviceId(device.getDeviceId());

        r.setDeviceType(kindOf(device, desc.kind()));
        r.setName(displayName);

        r.setLocation(location);
        r.setIpAddress(device.getIpAddress());
        r.setLastActiveAt(device.getLastActiveAt());

        r.setCurrent(normalizedCurrentDeviceId != null
                && normalizedCurrentDeviceId.equals(device.getDeviceId()));

        // A device with an active iOS or Android push binding is reported as a mobile client with
        // its platform; others are classified by user agent.
        boolean mobileApp = isMobileApp(device);
        r.setMobileApp(mobileApp);
        r.setAppPlatform(mobileApp ? safeShort(device.getPushPlatform()) : null);
        r.setClientKind(mobileApp ? ClientKind.MOBILE : ClientKind.fromUserAgent(ua));
        return r;
    }

    /**
     * A device whose user agent parses as PC but which has registered an "ios"/"android" push
     * platform is reported as mobile; otherwise the parsed kind is kept.
     */
    static DeviceKind kindOf(Device device, DeviceKind parsed) {
        if (parsed != DeviceKind.PC || device == null) return parsed;
        String platform = device.getPushPlatform();
        // The comparison is exact and lower-case, matching the lowercased platform that
        // bindMobilePushToken stores.
        return ("ios".equals(platform) || "android".equals(platform)) ? DeviceKind.MOBILE : parsed;
    }

    /** A registered, still-active mobile-app endpoint. */
    static boolean isMobileApp(Device device) {
        // A disabled binding or a blank token means the device is not treated as a mobile app,
        // whatever its platform.
        if (device == null || device.getPushDisabledAt() != null) return false;
        String token = device.getPushToken();
        if (token == null || token.isBlank()) return false;
        String platform = device.getPushPlatform();
        return "ios".equals(platform) || "android".equals(platform);
    }

    /**
     * Changes the device in memory only; the caller saves it. With a null request, the stored user
     * agent, IP and location stay, and type, name and lastActiveAt are still refreshed.
     */
    private void enrichAndTouch(Device device, HttpServletRequest request) {
        Date now = new Date();
        String uaHeader = request != null ? request.getHeader("User-Agent") : null;
        String ip = request != null ? ClientIpResolver.resolve(request) : null;

        // Records may store a raw UA in `name`; copy it into userAgent.
        if (device.getUserAgent() == null && looksLikeUserAgent(device.getName())) {
            device.setUserAgent(device.getName());
        }
        // A non-blank User-Agent header replaces the stored one, so the latest client's string is
        // what gets parsed.
        if (uaHeader != null && !uaHeader.isBlank()) {
            device.setUserAgent(uaHeader);
        }

        String uaForParse = bestEffortUserAgent(device);
        boolean hasUaForParse = uaForParse != null && !uaForParse.isBlank();
        DeviceDescriptor desc = UserAgentParser.describe(uaForParse, device.getDeviceType());

        // Run through kindOf so a device with an iOS or Android push platform is not downgraded to
        // PC by a desktop-looking user agent.
        device.setDeviceType(kindOf(device, desc.kind()).getApiValue());

        // With a user agent the parsed name wins.
        if (hasUaForParse) {
            device.setName(safeShort(desc.name()));
        } else {
            // Keep existing human-readable name if present; otherwise fallback.
            String existing = device.getName();
            // A stored name that is itself a raw user agent is replaced by the parsed name, not
            // kept.
            if (existing == null || existing.isBlank() || looksLikeUserAgent(existing)) {
                device.setName(safeShort(desc.name()));
            } else {
                device.setName(safeShort(existing));
            }
        }

        device.setLastActiveAt(now);

        // IP and location change only when an IP resolves; otherwise the previous values stay.
        if (ip != null && !ip.isBlank()) {
            device.setIpAddress(ip);
            String location = geoService.resolveLocation(ip);
            device.setLocation(location);
        }
    }

    /**
     * True when the last activity is unknown or at least five minutes old, or when the IP or user
     * agent differ, or when an IP has no location yet. For example, last activity two minutes ago
     * with the same IP, the same user agent and a set location gives false.
     */
    private boolean shouldUpdate(Device device, HttpServletRequest request) {
        // 5 * 60 * 1000 = 300000 ms.
        final long minIntervalMs = 5 * 60 * 1000L;

        Date last = device.getLastActiveAt();
        if (last == null) return true;

        long age = System.currentTimeMillis() - last.getTime();
        if (age >= minIntervalMs) return true;

        String currentIp = (request != null) ? ClientIpResolver.resolve(request) : null;
        if (currentIp != null && !currentIp.isBlank()) {
            String oldIp = device.getIpAddress();
            if (oldIp == null || !oldIp.equals(currentIp)) return true;
        }

        String uaHeader = (request != null) ? request.getHeader("User-Agent") : null;
        if (uaHeader != null && !uaHeader.isBlank()) {
            String oldUa = device.getUserAgent();
            if (oldUa == null || !oldUa.equals(uaHeader)) return true;
        }

        // Lets a device whose IP has no resolved location try the lookup again before the interval
        // ends.
        if (device.getLocation() == null && device.getIpAddress() != null) return true;
        return false;
    }

    private String bestEffortUserAgent(Device device) {
        if (device == null) return null;
        if (device.getUserAgent() != null && !device.getUserAgent().isBlank()) {
            return device.getUserAgent();
        }
        if (looksLikeUserAgent(device.getName())) {
            return device.getName();
        }
        return null;
    }

    /**
     * Treats a string as a browser user agent when it starts with "Mozilla/" or holds one of the
     * common engine or browser tokens.
     */
    private static boolean looksLikeUserAgent(String s) {
        if (s == null) return false;
        String t = s.trim();
        if (t.isEmpty()) return false;
        return t.startsWith("Mozilla/")
                || t.contains("AppleWebKit")
                || t.contains("Chrome/")
                || t.contains("Safari/")
                || t.contains("Firefox/");
    }

    /**
     * Trims, removes control characters and cuts to MAX_NAME_LEN; a blank input gives null. A
     * 150-character name comes back as its first 120 characters.
     */
    private static String safeShort(String s) {
        if (s == null) return null;
        String v = s.trim();
        if (v.isEmpty()) return null;
        // Remove control chars
        v = v.replaceAll("[\\p{Cntrl}]", "");
        if (v.length() > MAX_NAME_LEN) return v.substring(0, MAX_NAME_LEN);
        return v;
    }

    /**
     * Same steps as safeShort with a length given by the caller.
     */
    private static String normalizeShort(String s, int maxLen) {
        if (s == null) return null;
        String v = s.trim();
        if (v.isEmpty()) return null;
        v = v.replaceAll("[\\p{Cntrl}]", "");
        if (v.length() > maxLen) return v.substring(0, maxLen);
        return v;
    }

    private static String normalizeLowerShort(String s, int maxLen) {
        String v = normalizeShort(s, maxLen);
        // Locale.ROOT keeps lowercasing the same whatever the default locale, so for example
        // "ANDROID" always becomes "android".
        return v == null ? null : v.toLowerCase(Locale.ROOT);
    }

    /**
     * Platforms are ios or android, and providers are expo, apns, apns_voip or fcm. The apns
     * providers need ios and fcm needs android, while expo is allowed on both. For example,
     * provider "fcm" with platform "ios" is rejected.
     */
    private static void validatePushBinding(String provider, String platform, String token) {
        if (provider == null || platform == null || token == null || token.isBlank()) {
            throw new IllegalArgumentException("Push provider, platform and token are required");
        }
        if (!"ios".equals(platform) && !"android".equals(platform)) {
            throw new IllegalArgumentException("Unsupported mobile push platform: " + platform);
        }
        if (!"expo".equals(provider) && !"apns".equals(provider) && !"apns_voip".equals(provider) && !"fcm".equals(provider)) {
            throw new IllegalArgumentException("Unsupported mobile push provider: " + provider);
        }
        if (("apns".equals(provider) || "apns_voip".equals(provider)) && !"ios".equals(platform)) {
            throw new IllegalArgumentException("APNs push tokens are only valid for iOS devices");
        }
        if ("fcm".equals(provider) && !"android".equals(platform)) {
            throw new IllegalArgumentException("FCM push tokens are only valid for Android devices");
        }
    }

    /**
     * The device row and its provider and platform stay; only the token is dropped, and the
     * disable time defaults to now.
     */
    private static void clearPushBinding(Device device, Date when) {
        if (device == null) return;
        device.setPushToken(null);
        device.setPushDisabledAt(when != null ? when : new Date());
    }

    /**
     * Canonicalizes a device id (a UUID, optionally followed by a ":voip" suffix), or returns null
     * when it is blank or malformed.
     */
    private static String normalizeDeviceId(String deviceId) {
        // Example: " 123E4567-E89B-12D3-A456-426614174000 " becomes
        // "123e4567-e89b-12d3-a456-426614174000".
        if (deviceId == null) return null;
        String t = deviceId.trim();
        if (t.isEmpty()) return null;
        // Validate UUID format (returns null if invalid).
        try {
            UUID id = UUID.fromString(t);
            return id.toString(); // store in canonical lowercase UUID string form
        } catch (Exception ignore) {
            // The id is split at the first colon; no colon, or a colon at the start, rejects the
            // id.
            int suffixStart = t.indexOf(":");
            if (suffixStart <= 0) return null;
            String base = t.substring(0, suffixStart);
            String suffix = t.substring(suffixStart);
            // The "voip" part must be written in lower case, and an optional alphanumeric tag may
            // follow, as in "<uuid>:voip:Ab1".
            if (!suffix.matches(":voip(:[a-zA-Z0-9]+)?")) return null;
            try {
                // The UUID part is canonicalized and the suffix lowercased, so "<uuid>:voip:Ab1"
                // is stored as "<canonical uuid>:voip:ab1".
                return UUID.fromString(base).toString() + suffix.toLowerCase(Locale.ROOT);
            } catch (Exception nested) {
                return null;
            }
        }
    }

    /**
     * Walks the whole cause chain, since the driver or pool message is usually wrapped. A pool
     * that cannot hand out a connection also counts as busy here.
     */
    private static boolean isSqliteBusy(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message != null && (
                    message.contains("SQLITE_BUSY")
                            || message.contains("database is locked")
                            || message.contains("Connection is not available")
                            || message.contains("Unable to acquire JDBC Connection"))) {
                return true;
            }
        }
        return false;
    }
}
