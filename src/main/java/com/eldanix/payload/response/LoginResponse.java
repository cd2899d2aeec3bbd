package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server's answer to login or refresh (JwtAuthenticationResp) as the desktop reads it.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {
    @JsonProperty("accessToken")
    @JsonAlias("token")
    private String token;
    private long expiresIn;
    private String expiresAt;
    private String refreshToken;
    private long refreshExpiresIn;
    private String refreshExpiresAt;
}
