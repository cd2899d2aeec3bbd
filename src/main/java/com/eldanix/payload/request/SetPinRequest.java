package com.eldanix.payload.request;

import jakarta.validation.constraints.Pattern;

/**
 * PIN for a public item: exactly 5 digits.
 */
public record SetPinRequest(
        @Pattern(regexp = "\\d{5}", message = "PIN must contain exactly 5 digits") String pin) {
}
