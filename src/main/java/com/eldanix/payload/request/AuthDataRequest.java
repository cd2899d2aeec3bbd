package com.eldanix.payload.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

/**
 * Desktop sign-in to a remote server: its URL and the user's login and password there.
 */
@Data
public class AuthDataRequest {
    @NotBlank(message = "Server URL is required")
    @Size(max = 2048)
    private String serverUrl;

    @NotBlank(message = "Login is required")
    @Size(max = 320)
    private String login;

    @NotBlank(message = "Password is required")
    @Size(max = 64)
    private String password;
}
