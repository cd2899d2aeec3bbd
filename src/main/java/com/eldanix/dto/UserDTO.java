/*
 * Carries a user account with its profile settings, two-factor state, active workspace, group ids
 * and the sync version and soft-delete fields.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sync wire shape of a user account.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDTO {
    private UUID id;

    private String name;

    private String email;

    private boolean darkMode;

    private String metaData;

    private String nickname;

    private String mood;

    private String timeZone;

    private String country;

    private String region;

    private boolean twoFactorEnabled;

    /**
     * Jackson only reads this from incoming JSON and leaves it out whenever the DTO is written.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String totpSecret;

    private String profilePictureUrl;

    private String lang;

    private Date createdAt;

    private Date updatedAt;

    private boolean confirmed;

    private UUID activeWorkspaceId;

    private Long version;

    private boolean deleted;

    private Date deletedAt;

    private boolean accessDisabled;

    private Date accessDisabledAt;

    /**
     * Starts as an empty set, so a fresh DTO or JSON without groupIds gives an empty set.
     */
    private Set<UUID> groupIds = new HashSet<>();

    private UUID deviceId;
}
