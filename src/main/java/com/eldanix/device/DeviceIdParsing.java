package com.eldanix.device;

import java.util.UUID;

/**
 * Reads a device id (a UUID) from untrusted text: null when blank or malformed.
 */
public final class DeviceIdParsing {

    private DeviceIdParsing() {
    }

    public static UUID tryParse(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
