/*
 * Holds login credentials checked by Bean Validation, plus an optional server URL and contact
 * invite code.
 */
package com.eldanix.payload.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Setter
@Getter
public class LoginRequest {

    @NotBlank(message = "Email is required")
    @Size(max = 320)
    @Pattern(regexp = "^[^\\s()*\\x00]+$", message = "Invalid login format")
    private String email;

    @NotBlank
    @Size(max = 64)
    private String password;

    private String serverUrl;

    /** Код контактного приглашения. */
    @Size(max = 200)
    private String contactInvite;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

}
