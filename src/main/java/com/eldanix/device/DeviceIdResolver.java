package com.eldanix.device;

import java.util.UUID;

/** Resolves a device-id candidate to a UUID. */
public interface DeviceIdResolver {

    /** Resolve raw candidate to a UUID. */
    UUID resolve(String deviceIdCandidate);

    /** Convenience: resolve to the canonical UUID string. */
    default String resolveToString(String deviceIdCandidate) {
        // If resolve returns null, this throws NullPointerException.
        return resolve(deviceIdCandidate).toString();
    }
}
