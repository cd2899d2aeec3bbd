package com.eldanix.payload.request;

import jakarta.validation.constraints.Min;

import lombok.Data;

/**
 * All fields are optional: role defaults to the service's default role, maxUses null or 0 means
 * unlimited, and expiresAt is an ISO-8601 moment or null for no expiry.
 */
@Data
public class CreateWorkspaceInviteLinkRequest {
    private String role;
    @Min(value = 0, message = "maxUses must not be negative")
    private Integer maxUses;
    private String expiresAt;
}
