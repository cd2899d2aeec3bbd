package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.eldanix.payload.ProfilePicture;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Public profile of a user (/v1/nickname, profile batches read by the desktop hydration).
 * createdAt is an ISO-8601 instant; the profile* fields come from the profile service.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileDTO {
    private String id;

    private String name;

    private String nickname;

    private String country;

    private String region;

    private String timeZone;

    private ProfilePicture profilePicture;

    private String createdAt;

    private boolean darkMode;

    private String metaData;

    private boolean twoFactorEnabled;

    private String totpSecret;

    private Long profileVersion;

    private String profileRef;

    private String displayName;

    private String username;

    private String usernameCanonical;

    private String primaryMediaId;

    private List<Map<String, Object>> profileMedia;
}
