package com.eldanix.sync;

import com.eldanix.device.DeviceIdParsing;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.UUID;

/**
 * The key that sync rate limits, quarantine and device locks use for the calling device: the
 * {@code deviceId} request parameter (as the sync endpoints take it), then the {@code X-Device-Id}
 * header, both as canonical UUID text; without a valid id, the client's address.
 */
public final class SyncDeviceKeyResolver {

    private SyncDeviceKeyResolver() {
    }

    public static String resolveDeviceKey(HttpServletRequest request) {
        UUID deviceId = DeviceIdParsing.tryParse(request.getParameter("deviceId"));
        if (deviceId == null) {
            deviceId = DeviceIdParsing.tryParse(request.getHeader("X-Device-Id"));
        }
        if (deviceId != null) {
            return deviceId.toString();
        }
        String ip = ClientIpResolver.resolve(request);
        return "ip:" + (ip == null || ip.isBlank() ? "unknown" : ip);
    }
}
