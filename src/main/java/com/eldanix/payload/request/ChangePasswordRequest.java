/*
 * Request body for a password change that carries the current, new and confirmation values.
 */
package com.eldanix.payload.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public class ChangePasswordRequest {
    @NotBlank
    private String currentPassword;
    @NotBlank
    @Size(min = 6, max = 64)
    @Pattern(regexp = "^[\\p{Graph}]{6,64}$", message = "The password must contain 6–64 visible characters with no spaces.")
    private String newPassword;
    /**
     * Unannotated, so null values or values that differ from newPassword still pass this class's
     * validation.
     */
    private String confirmNewPassword;
}
