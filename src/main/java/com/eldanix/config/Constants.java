/*
 * Holds one fixed UUID constant; the private constructor prevents instances.
 */
package com.eldanix.config;

import java.util.UUID;

public final class Constants {

    private Constants() {
    }

    public static final UUID DEFAULT_WS_UUID = UUID.fromString("00000000-0000-0000-0000-000000001234");
}
