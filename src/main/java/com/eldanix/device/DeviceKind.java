/*
 * Coarse device category that Jackson writes as its lowercase apiValue, so TABLET becomes
 * "tablet"; ClientKind maps both MOBILE and TABLET to its MOBILE.
 */
package com.eldanix.device;

import com.fasterxml.jackson.annotation.JsonValue;

/** Coarse device category. */
public enum DeviceKind {
    PC("pc"),
    MOBILE("mobile"),
    TABLET("tablet"),
    UNKNOWN("unknown");

    private final String apiValue;

    DeviceKind(String apiValue) {
        this.apiValue = apiValue;
    }

    @JsonValue
    public String getApiValue() {
        return apiValue;
    }
}
