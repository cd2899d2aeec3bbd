/*
 * Immutable record of three boolean flags, carrying no key values.
 */
package com.eldanix.dto.user;

public record UserAiProfileDTO(boolean privileged, boolean hasOpenAiKey, boolean hasMcpSecretKey) {
}
