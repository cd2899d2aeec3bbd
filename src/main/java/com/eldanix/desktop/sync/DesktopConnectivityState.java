/*
 * Connectivity outcomes for one server, each paired with the lowercase string that wireValue
 * exposes to DTOs and event logs.
 */
package com.eldanix.desktop.sync;

public enum DesktopConnectivityState {
    ONLINE("online"),
    OFFLINE("offline"),
    API_UNREACHABLE("api_unreachable"),
    AUTH_FAILED("auth_failed"),
    UNKNOWN("unknown");

    private final String wireValue;

    DesktopConnectivityState(String wireValue) {
        this.wireValue = wireValue;
    }

    public String wireValue() {
        return wireValue;
    }
}
