/*
 * Body with one password that must be non-blank and match the PasswordRules pattern.
 */
package com.eldanix.payload.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class PasswordRequest {
    @NotBlank
    @Pattern(regexp = PasswordRules.PATTERN, message = PasswordRules.MESSAGE)
    private String password;
}
